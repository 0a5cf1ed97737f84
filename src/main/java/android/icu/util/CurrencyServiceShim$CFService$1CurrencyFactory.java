/*
 * Supplies the currency factory for a shimmed ICU currency service, with its constructor,
 * handleCreate and per-instance init each routed through a Robolectric call site. Each entry point
 * forwards to a static link method. On first use, that method builds a CallSite from an
 * InvokeDynamicSupport bootstrap, stores it in a shared Linkage cell, and then invokes its target
 * with exact types. The bodies for the constructor and handleCreate are private methods that are
 * reached through method handles given to the bootstrap. handleCreate's body builds a Currency
 * from the locale. The Linkage cells are static, so one linked site serves every instance and
 * thread.
 */
package android.icu.util;

import android.icu.impl.ICULocaleService;
import android.icu.impl.ICUService;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Implements ShadowedObject through $$robo$init and $$robo$getData, which keep one data object per
 * instance.
 */
public class CurrencyServiceShim$CFService$1CurrencyFactory extends ICULocaleService.ICUResourceBundleFactory implements ShadowedObject {

    /**
     * Leaves cfService null; only the per-instance data is set up.
     */
    public CurrencyServiceShim$CFService$1CurrencyFactory() {
        super();
        $$robo$init();
    }

    /**
     * Assigned only by the two-argument constructor, before the linked constructor site runs, so
     * that site sees it already set.
     */
    CurrencyServiceShim.CFService cfService;

    /**
     * __robo_data__ is set before the linked constructor call, so whatever that site reaches finds
     * the data in place.
     */
    CurrencyServiceShim$CFService$1CurrencyFactory(CurrencyServiceShim.CFService cfService) {
        super();
        this.cfService = cfService;
        $$robo$init();
        // Lets the instrumentation intercept the original constructor body.
        linkConstructor(this, cfService);
    }

    @Override
    protected Object handleCreate(ULocale loc, int kind, ICUService srvc) {
        // Every creation request goes through the site held in cell 3, which is built on the first
        // call and reused afterwards.
        return linkHandleCreate(this, loc, kind, srvc);
    }

    /**
     * Transient, so Java serialization skips it; it stays null until $$robo$init runs.
     */
    public transient Object __robo_data__;

    @Override
    protected void $$robo$init() {
        // The null check makes a repeat call keep the existing data object instead of linking
        // again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInit(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Cell 0 caches the constructor site, which is built from the bootstrap handle (cell 1) and
     * the body handle (cell 2). A LinkageError is stored in the cell, so every later call rethrows
     * it. invokeExact requires the static argument types to match (factory, CFService)void
     * exactly. pass rethrows any Throwable unchanged.
     */
    private static void linkConstructor(CurrencyServiceShim$CFService$1CurrencyFactory factory, CurrencyServiceShim.CFService service) { try { Linkage linked = Linkage.cells.get(0); if (linked == null) { try { linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null); } catch (LinkageError error) { linked = Linkage.keep(0, null, error); } } CallSite callSite = (CallSite) linked.get(); callSite.getTarget().invokeExact(factory, service); return; } catch (Throwable thrown) { throw Linkage.pass(thrown); } }

    private static MethodHandle bootstrapHandle() { Linkage linked = Linkage.cells.get(1); if (linked == null) { try { linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null); } catch (ReflectiveOperationException error) { linked = Linkage.keep(1, null, Linkage.failure(error)); } catch (LinkageError error) { linked = Linkage.keep(1, null, error); } } return (MethodHandle) linked.get(); }

    /**
     * Requests a bootstrap taking a lookup, a name, the requested type, a target handle and an
     * int, and returning a CallSite; findStatic fails if InvokeDynamicSupport.bootstrap differs.
     */
    private static MethodType bootstrapType() { Class<?> lookupType = MethodHandles.Lookup.class; Class<?> nameType = String.class; Class<?> methodTypeType = MethodType.class; Class<?> handleType = MethodHandle.class; Class<?> intType = Integer.TYPE; return MethodType.methodType(CallSite.class, lookupType, nameType, methodTypeType, handleType, intType); }

    private static MethodType constructorSiteType() { Class<?> factoryType = CurrencyServiceShim$CFService$1CurrencyFactory.class; Class<?> serviceType = CurrencyServiceShim.CFService.class; return MethodType.methodType(Void.TYPE, factoryType, serviceType); }

    /**
     * With this class as the special caller, findSpecial binds the private body without virtual
     * dispatch and prepends the receiver, so the handle's type becomes (factory, CFService)void,
     * matching constructorSiteType.
     */
    private static MethodHandle constructorHandle() { Linkage linked = Linkage.cells.get(2); if (linked == null) { try { linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(CurrencyServiceShim$CFService$1CurrencyFactory.class, "$$robo$$android_icu_util_CurrencyServiceShim_CFService_1CurrencyFactory$__constructor__", constructorHandleType(), CurrencyServiceShim$CFService$1CurrencyFactory.class), null); } catch (ReflectiveOperationException error) { linked = Linkage.keep(2, null, Linkage.failure(error)); } catch (LinkageError error) { linked = Linkage.keep(2, null, error); } } return (MethodHandle) linked.get(); }

    /**
     * The receiver is left out here because findSpecial adds it.
     */
    private static MethodType constructorHandleType() { Class<?> serviceType = CurrencyServiceShim.CFService.class; return MethodType.methodType(Void.TYPE, serviceType); }

    private void __constructor__(android.icu.util.CurrencyServiceShim.CFService cfService) { $$robo$$android_icu_util_CurrencyServiceShim_CFService_1CurrencyFactory$__constructor__(cfService); }

    /**
     * The body is empty; the constructor itself sets the only state before the site is invoked.
     */
    private void $$robo$$android_icu_util_CurrencyServiceShim_CFService_1CurrencyFactory$__constructor__(android.icu.util.CurrencyServiceShim.CFService cfService) { }

    /**
     * Follows the same pattern with cells 3 and 4. The (Object) cast is needed because invokeExact
     * checks the return type exactly as written.
     */
    private static Object linkHandleCreate(CurrencyServiceShim$CFService$1CurrencyFactory factory, android.icu.util.ULocale locale, int kind, android.icu.impl.ICUService service) { try { Linkage linked = Linkage.cells.get(3); if (linked == null) { try { linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "handleCreate", handleCreateSiteType(), handleCreateHandle(), 0), null); } catch (LinkageError error) { linked = Linkage.keep(3, null, error); } } CallSite callSite = (CallSite) linked.get(); Object result = (Object) callSite.getTarget().invokeExact(factory, locale, kind, service); return result; } catch (Throwable thrown) { throw Linkage.pass(thrown); } }

    private static MethodType handleCreateSiteType() { Class<?> factoryType = CurrencyServiceShim$CFService$1CurrencyFactory.class; Class<?> localeType = ULocale.class; Class<?> intType = Integer.TYPE; Class<?> serviceType = ICUService.class; return MethodType.methodType(Object.class, factoryType, localeType, intType, serviceType); }

    private static MethodHandle handleCreateHandle() { Linkage linked = Linkage.cells.get(4); if (linked == null) { try { linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(CurrencyServiceShim$CFService$1CurrencyFactory.class, "$$robo$$android_icu_util_CurrencyServiceShim_CFService_1CurrencyFactory$handleCreate", handleCreateHandleType(), CurrencyServiceShim$CFService$1CurrencyFactory.class), null); } catch (ReflectiveOperationException error) { linked = Linkage.keep(4, null, Linkage.failure(error)); } catch (LinkageError error) { linked = Linkage.keep(4, null, error); } } return (MethodHandle) linked.get(); }

    private static MethodType handleCreateHandleType() { Class<?> localeType = ULocale.class; Class<?> intType = Integer.TYPE; Class<?> serviceType = ICUService.class; return MethodType.methodType(Object.class, localeType, intType, serviceType); }

    /**
     * Ignores kind and service, so the result depends on the locale alone.
     */
    private final Object $$robo$$android_icu_util_CurrencyServiceShim_CFService_1CurrencyFactory$handleCreate(android.icu.util.ULocale locale, int kind, android.icu.impl.ICUService service) { return Currency.createCurrency(locale);
    }

    /**
     * Cell 5 holds the init site, built by bootstrapInit from only a lookup, the name
     * "initializing" and the type (factory)Object, with no target handle. Its result becomes
     * __robo_data__.
     */
    private static Object linkInit(CurrencyServiceShim$CFService$1CurrencyFactory factory) { try { Linkage linked = Linkage.cells.get(5); if (linked == null) { try { linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null); } catch (LinkageError error) { linked = Linkage.keep(5, null, error); } } CallSite callSite = (CallSite) linked.get(); Object result = (Object) callSite.getTarget().invokeExact(factory); return result; } catch (Throwable thrown) { throw Linkage.pass(thrown); } }

    /**
     * Cell 6; if bootstrapInit is missing or inaccessible, the error is mapped by failure and
     * cached.
     */
    private static MethodHandle initBootstrapHandle() { Linkage linked = Linkage.cells.get(6); if (linked == null) { try { linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null); } catch (ReflectiveOperationException error) { linked = Linkage.keep(6, null, Linkage.failure(error)); } catch (LinkageError error) { linked = Linkage.keep(6, null, error); } } return (MethodHandle) linked.get(); }

    private static MethodType initBootstrapType() { Class<?> lookupType = MethodHandles.Lookup.class; Class<?> nameType = String.class; Class<?> methodTypeType = MethodType.class; return MethodType.methodType(CallSite.class, lookupType, nameType, methodTypeType); }

    private static MethodType initSiteType() { Class<?> factoryType = CurrencyServiceShim$CFService$1CurrencyFactory.class; return MethodType.methodType(Object.class, factoryType); }

    // Lazily linked call sites and method handles, one cell per site; a linkage failure is cached and rethrown.
    private static final class Linkage {
        /**
         * Seven cells, from 0 to 6: constructor site, bootstrap handle, constructor body,
         * handleCreate site, handleCreate body, init site and init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        /**
         * Holds the linked CallSite or MethodHandle; null when error is set.
         */
        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // Only the first store into an empty cell takes effect. A thread that loses the race
            // discards its own result and returns the stored one, so all callers share one site or
            // one error.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // Throws the same cached error instance on every call, so a failed link is never
            // retried.
            if (error != null) { throw error; } return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args holds the lookup, the name, the requested MethodType and then any extra
                // values, so args[2] is the type the site must have.
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) { throw new ClassCastException(); }
                // Rejects a site whose target type differs from the requested one, for example
                // (factory)Object when (factory, CFService)void was asked for.
                if (!((CallSite) result).getTarget().type().equals(args[2])) { throw new WrongMethodTypeException(); }
                return result;
            } catch (Error err) {
                throw err;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) { throw new BootstrapMethodError(); }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError: IllegalAccessException becomes
         * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
         * NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            // If the cause is already a LinkageError, it is returned unchanged.
            if (cause.getCause() instanceof LinkageError) { return (LinkageError) cause.getCause(); }
            LinkageError linkageError = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) { linkageError = new IllegalAccessError(cause.getMessage()); }
            if (cause instanceof NoSuchMethodException) { linkageError = new NoSuchMethodError(cause.getMessage()); }
            if (cause instanceof NoSuchFieldException) { linkageError = new NoSuchFieldError(cause.getMessage()); }
            // The cause is the underlying cause when there is one, otherwise the exception itself;
            // for example, a bare NoSuchMethodException becomes a NoSuchMethodError caused by it.
            linkageError.initCause(cause.getCause() == null ? cause : cause.getCause());
            return linkageError;
        }

        /**
         * T is inferred as RuntimeException at each caller, so the unchecked cast lets checked
         * exceptions escape unwrapped. The method never returns; its return type only lets callers
         * write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
