/*
 * Supplies a cached service fetcher whose createService builds a WifiPasspointManager from the
 * binder registered under "wifipasspoint", using the caller context's outer context. Construction,
 * createService and the per-object data setup each dispatch through a CallSite that a bootstrap
 * method in InvokeDynamicSupport builds lazily. Those sites and the method handles behind them
 * live in the seven static slots of Linkage.cells, which every instance shares. The constructor
 * sets __robo_data__ through $$robo$init before it dispatches to the empty constructor body. A
 * failure to resolve a handle or site is cached as a LinkageError and rethrown on each later call.
 */
package android.app;

import android.net.wifi.passpoint.IWifiPasspointManager;
import android.net.wifi.passpoint.WifiPasspointManager;
import android.os.IBinder;
import android.os.ServiceManager;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(value="This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SystemServiceRegistry$43
extends SystemServiceRegistry.CachedServiceFetcher<WifiPasspointManager>
implements ShadowedObject {
    /**
     * Per-object data returned by the init site; it is written only while null and exposed through
     * $$robo$getData.
     */
    public transient Object __robo_data__;

    /**
     * Empty body; it is the direct handle that constructorHandle passes to the bootstrap for the
     * constructor site.
     */
    private void $$robo$$android_app_SystemServiceRegistry_43$__constructor__() {
    }

    /**
     * Fetches the "wifipasspoint" binder, adapts it to IWifiPasspointManager with
     * Stub.asInterface, and wraps it with the outer context. It is reached through the
     * createService site, whose target handle is kept in cell 4.
     */
    private final WifiPasspointManager $$robo$$android_app_SystemServiceRegistry_43$createService(ContextImpl contextImpl) {
        IBinder iBinder = ServiceManager.getService("wifipasspoint");
        IWifiPasspointManager service = IWifiPasspointManager.Stub.asInterface(iBinder);
        return new WifiPasspointManager(contextImpl.getOuterContext(), service);
    }

    private void __constructor__() {
        this.$$robo$$android_app_SystemServiceRegistry_43$__constructor__();
    }

    /**
     * $$robo$init comes first, so __robo_data__ is set before the constructor site is linked and
     * invoked.
     */
    SystemServiceRegistry$43() {
        this.$$robo$init();
        SystemServiceRegistry$43.linkConstructor((SystemServiceRegistry$43)this);
    }

    /**
     * Cell 0 caches the constructor site. On the first call the bootstrap gets the lookup,
     * "__constructor__", type (SystemServiceRegistry$43)void, the body handle and 0. When threads
     * race, keep keeps only the first stored Linkage, and every caller uses it.
     */
    private static void linkConstructor(SystemServiceRegistry$43 self) {
        Linkage cachedLinkage = Linkage.cells.get(0);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = Linkage.keep(0, Linkage.site(SystemServiceRegistry$43.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", SystemServiceRegistry$43.constructorType(), SystemServiceRegistry$43.constructorHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                // The failure is cached in cell 0, so each later construction rethrows it without
                // linking again.
                cachedLinkage = Linkage.keep(0, null, linkageError);
            }
        }
        // invokeExact requires exactly (SystemServiceRegistry$43)void, which site has already
        // checked against constructorType; throwables from the target are rethrown unchanged
        // through pass.
        try {
            ((CallSite)cachedLinkage.get()).getTarget().invokeExact(self);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once into cell 1. A reflective failure is turned
     * into a LinkageError by failure; for example, an IllegalAccessException is cached as an
     * IllegalAccessError.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage cachedLinkage = Linkage.cells.get(1);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", SystemServiceRegistry$43.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                cachedLinkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                cachedLinkage = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)cachedLinkage.get();
    }

    /**
     * Parameters follow the order of the constants passed to site: lookup, name, site type, target
     * handle, and an int (0 at both sites here).
     */
    private static MethodType bootstrapType() {
        Class[] classArray = new Class[5];
        classArray[0] = MethodHandles.Lookup.class;
        classArray[1] = String.class;
        classArray[2] = MethodType.class;
        classArray[3] = MethodHandle.class;
        classArray[4] = Integer.TYPE;
        return MethodType.methodType(CallSite.class, classArray);
    }

    private static MethodType constructorType() {
        Class[] classArray = new Class[]{SystemServiceRegistry$43.class};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    /**
     * findSpecial with this class as the caller gives a non-virtual handle to the private body,
     * with the receiver put in front, so its type is (SystemServiceRegistry$43)void, the same as
     * constructorType. The handle is cached in cell 2.
     */
    private static MethodHandle constructorHandle() {
        Linkage cachedLinkage = Linkage.cells.get(2);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(SystemServiceRegistry$43.class, "$$robo$$android_app_SystemServiceRegistry_43$__constructor__", SystemServiceRegistry$43.noArgsType(), SystemServiceRegistry$43.class), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                cachedLinkage = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                cachedLinkage = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle)cachedLinkage.get();
    }

    private static MethodType noArgsType() {
        Class[] classArray = new Class[]{};
        return MethodType.methodType(Void.TYPE, classArray);
    }

    /**
     * The public fetcher method does no lookup itself; it hands this and the context to the call
     * site in cell 3.
     */
    public WifiPasspointManager createService(ContextImpl contextImpl) {
        return SystemServiceRegistry$43.linkCreateService((SystemServiceRegistry$43)this, contextImpl);
    }

    /**
     * Follows linkConstructor's pattern on cell 3: name "createService", site type
     * (SystemServiceRegistry$43, ContextImpl)WifiPasspointManager, and the target from
     * createServiceHandle.
     */
    private static WifiPasspointManager linkCreateService(SystemServiceRegistry$43 self, ContextImpl contextImpl) {
        Linkage cachedLinkage = Linkage.cells.get(3);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = Linkage.keep(3, Linkage.site(SystemServiceRegistry$43.bootstrapHandle(), MethodHandles.lookup(), "createService", SystemServiceRegistry$43.createServiceSiteType(), SystemServiceRegistry$43.createServiceHandle(), 0), null);
            }
            catch (LinkageError linkageError) {
                cachedLinkage = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            // The cast makes the symbolic return type WifiPasspointManager, so invokeExact matches
            // the site type exactly; otherwise WrongMethodTypeException would be thrown.
            return (WifiPasspointManager)((CallSite)cachedLinkage.get()).getTarget().invokeExact(self, contextImpl);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType createServiceSiteType() {
        Class[] classArray = new Class[]{SystemServiceRegistry$43.class, ContextImpl.class};
        return MethodType.methodType(WifiPasspointManager.class, classArray);
    }

    /**
     * Cell 4 holds a special handle to the private service-building method. Putting the receiver
     * in front of (ContextImpl)WifiPasspointManager makes it match createServiceSiteType.
     */
    private static MethodHandle createServiceHandle() {
        Linkage cachedLinkage = Linkage.cells.get(4);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(SystemServiceRegistry$43.class, "$$robo$$android_app_SystemServiceRegistry_43$createService", SystemServiceRegistry$43.createServiceType(), SystemServiceRegistry$43.class), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                cachedLinkage = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                cachedLinkage = Linkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle)cachedLinkage.get();
    }

    private static MethodType createServiceType() {
        Class[] classArray = new Class[]{ContextImpl.class};
        return MethodType.methodType(WifiPasspointManager.class, classArray);
    }

    /**
     * The init site runs only while the field is null. The first non-null result is kept, and a
     * null result means a later call runs the site again.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = SystemServiceRegistry$43.linkInit((SystemServiceRegistry$43)this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Cell 5 holds the "initializing" site with type (SystemServiceRegistry$43)Object.
     * bootstrapInit builds it from three constants, with no target handle.
     */
    private static Object linkInit(SystemServiceRegistry$43 self) {
        Linkage cachedLinkage = Linkage.cells.get(5);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = Linkage.keep(5, Linkage.site(SystemServiceRegistry$43.bootstrapInitHandle(), MethodHandles.lookup(), "initializing", SystemServiceRegistry$43.initSiteType()), null);
            }
            catch (LinkageError linkageError) {
                cachedLinkage = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            return (Object)((CallSite)cachedLinkage.get()).getTarget().invokeExact(self);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrapInit into cell 6 and converts reflective failures as
     * bootstrapHandle does.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage cachedLinkage = Linkage.cells.get(6);
        if (cachedLinkage == null) {
            try {
                cachedLinkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", SystemServiceRegistry$43.bootstrapInitType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                cachedLinkage = Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                cachedLinkage = Linkage.keep(6, null, linkageError);
            }
        }
        return (MethodHandle)cachedLinkage.get();
    }

    private static MethodType bootstrapInitType() {
        Class[] classArray = new Class[3];
        classArray[0] = MethodHandles.Lookup.class;
        classArray[1] = String.class;
        classArray[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, classArray);
    }

    private static MethodType initSiteType() {
        Class[] classArray = new Class[]{SystemServiceRegistry$43.class};
        return MethodType.methodType(Object.class, classArray);
    }

    /**
     * Holds either a resolved value or a cached LinkageError. The cells are static, so linking
     * happens once for all instances.
     */
    private static final class Linkage {
        final Object value;
        final LinkageError error;
        /**
         * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3
         * createService site, 4 createService body handle, 5 init site, 6 init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);

        Linkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        /**
         * compareAndSet writes only into an empty slot, and the read after it returns the winning
         * Linkage. A thread that loses discards what it produced, even an error, in favour of the
         * first stored entry.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the cached error every time, so a failed slot stays failed.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * The constants become the bootstrap arguments, so constants[2] is the expected site type.
         * Errors propagate unchanged. Other throwables are wrapped in BootstrapMethodError,
         * including the ClassCastException and WrongMethodTypeException raised here for a
         * non-CallSite result or a mismatched target type.
         */
        static Object site(MethodHandle bootstrap, Object... constants) {
            try {
                Object callSite = bootstrap.invokeWithArguments(constants);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)callSite).getTarget().type().equals(constants[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is Lookup. It invokes that
         * bootstrap and converts the result through identity on the class in constants[2].
         */
        static Object constant(MethodHandle bootstrap, Object... constants) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)constants[2]).invoke(bootstrap.invokeWithArguments(constants));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Returns a wrapped LinkageError cause directly. Otherwise it chooses IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError to match the exception type, and
         * IncompatibleClassChangeError for any other type. The new error's cause is the inner
         * cause when present, else the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        // Rethrows any throwable without the compiler requiring it to be declared.
        static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
            // It never returns normally; the RuntimeException return type lets callers write throw
            // pass(t).
            throw (T)exception;
        }
    }
}
