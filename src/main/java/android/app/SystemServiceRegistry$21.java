/*
 * Supplies the TextServicesManager by returning TextServicesManager.getInstance(), with
 * construction and createService each run through a dynamically linked call site instead of a
 * direct call. The constructor first stores __robo_data__ from the init call site, then runs the
 * empty constructor body through another call site; createService resolves a call site whose
 * target is the private method holding the real body. Every call site and method handle is
 * resolved lazily once and cached in the Linkage cell table shared by all instances, and linking
 * failures are cached as well, so later calls rethrow them.
 */
package android.app;

import android.view.textservice.TextServicesManager;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Extends StaticServiceFetcher, so the service comes from createService; $$robo$getData overrides
 * the ShadowedObject member and returns __robo_data__.
 */
@DoNotMock(
    value =
        "This class is final. Consider either:\n"
            + "1. Using the real class.\n"
            + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
            + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SystemServiceRegistry$21 extends SystemServiceRegistry.StaticServiceFetcher<TextServicesManager>
        implements ShadowedObject {
    /**
     * Per-instance data produced by the init call site; stays null until $$robo$init runs, and
     * transient keeps it out of Java serialization.
     */
    public transient Object __robo_data__;

    /**
     * Empty constructor body reached through the handle in cell 2; constructorHandle finds it by
     * this exact name, so renaming it makes linking fail with NoSuchMethodError.
     */
    private void $$robo$$android_app_SystemServiceRegistry_21$__constructor__() {
    }

    /**
     * Real service body, reached via the findSpecial handle in cell 4 without virtual dispatch;
     * createServiceHandle looks it up by this exact name.
     */
    private final TextServicesManager $$robo$$android_app_SystemServiceRegistry_21$createService() {
      return TextServicesManager.getInstance();
    }

    private void __constructor__() {
        $$robo$$android_app_SystemServiceRegistry_21$__constructor__();
    }

    /**
     * $$robo$init must run before invokeConstructor, so __robo_data__ is set before the body is
     * reached through its call site.
     */
    SystemServiceRegistry$21() {
        $$robo$init();
        invokeConstructor(this);
    }

    @Override
    public TextServicesManager createService() {
        return invokeCreateService(this);
    }

    @Override
    protected void $$robo$init() {
        // Running init only while the field is null limits it to once per instance; a null result
        // from the init call site leads to another attempt on the next call.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * First use links cell 0 with the lookup, the name "__constructor__", the type
     * (SystemServiceRegistry$21)void, the direct handle to the empty body and the int 0;
     * invokeExact with self then requires the target type to equal constructorType.
     */
    private static void invokeConstructor(SystemServiceRegistry$21 self) {
        Linkage ref = Linkage.cells.get(0);
        if (ref == null) {
            try {
                ref = Linkage.keep(0, Linkage.site(SystemServiceRegistry$21.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", SystemServiceRegistry$21.constructorType(), SystemServiceRegistry$21.constructorHandle(), 0), null);
            }
            catch (LinkageError error) {
                // Caching the linking error in cell 0 means each later construction rethrows it
                // rather than retrying the link.
                ref = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite)ref.get()).getTarget().invokeExact(self);
        }
        catch (Throwable thrown) {
            // pass rethrows whatever the target threw, checked exceptions included, without
            // wrapping.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle used by both call sites in cells 0 and 3; it is the static
     * bootstrap method of InvokeDynamicSupport with the type from bootstrapType.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage ref = Linkage.cells.get(1);
        if (ref == null) {
            try {
                ref = Linkage.keep(1, (Object)MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", SystemServiceRegistry$21.bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                // failure converts the reflective exception into a LinkageError, such as
                // IllegalAccessException into IllegalAccessError, which get then rethrows.
                ref = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                ref = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)ref.get();
    }

    /**
     * Builds (Lookup, String, MethodType, MethodHandle, int)CallSite, matching the order of
     * arguments that Linkage.site passes after the handle.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] args = new Class[5];
        args[0] = MethodHandles.Lookup.class;
        args[1] = String.class;
        args[2] = MethodType.class;
        args[3] = MethodHandle.class;
        args[4] = Integer.TYPE;
        return MethodType.methodType(CallSite.class, args);
    }

    /**
     * Only the instance is a parameter, since the call site target receives self as receiver.
     */
    private static MethodType constructorType() {
        final Class<?>[] args = new Class[1];
        args[0] = SystemServiceRegistry$21.class;
        return MethodType.methodType(Void.TYPE, args);
    }

    /**
     * findSpecial with this class as special caller returns a handle to the private body taking
     * the instance first, the same shape as constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage ref = Linkage.cells.get(2);
        if (ref == null) {
            try {
                ref = Linkage.keep(2, (Object)MethodHandles.lookup().findSpecial(SystemServiceRegistry$21.class, "$$robo$$android_app_SystemServiceRegistry_21$__constructor__", SystemServiceRegistry$21.noArgVoidType(), SystemServiceRegistry$21.class), null);
            }
            catch (ReflectiveOperationException error) {
                ref = Linkage.keep(2, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                ref = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle)ref.get();
    }

    private static MethodType noArgVoidType() {
        final Class<?>[] args = new Class[0];
        return MethodType.methodType(Void.TYPE, args);
    }

    /**
     * Same steps as invokeConstructor with cells 3 and 4; the exact
     * (SystemServiceRegistry$21)TextServicesManager call's result is cast back to
     * TextServicesManager.
     */
    private static TextServicesManager invokeCreateService(SystemServiceRegistry$21 self) {
        Linkage ref = Linkage.cells.get(3);
        if (ref == null) {
            try {
                ref = Linkage.keep(3, Linkage.site(SystemServiceRegistry$21.bootstrapHandle(), MethodHandles.lookup(), "createService", SystemServiceRegistry$21.createServiceSiteType(), SystemServiceRegistry$21.createServiceHandle(), 0), null);
            }
            catch (LinkageError error) {
                ref = Linkage.keep(3, null, error);
            }
        }
        try {
            return (TextServicesManager)((CallSite)ref.get()).getTarget().invokeExact(self);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType createServiceSiteType() {
        final Class<?>[] args = new Class[1];
        args[0] = SystemServiceRegistry$21.class;
        return MethodType.methodType(TextServicesManager.class, args);
    }

    private static MethodHandle createServiceHandle() {
        Linkage ref = Linkage.cells.get(4);
        if (ref == null) {
            try {
                ref = Linkage.keep(4, (Object)MethodHandles.lookup().findSpecial(SystemServiceRegistry$21.class, "$$robo$$android_app_SystemServiceRegistry_21$createService", createServiceType(), SystemServiceRegistry$21.class), null);
            }
            catch (ReflectiveOperationException error) {
                ref = Linkage.keep(4, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                ref = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle)ref.get();
    }

    private static MethodType createServiceType() {
        final Class<?>[] args = new Class[0];
        return MethodType.methodType(TextServicesManager.class, args);
    }

    /**
     * Links through bootstrapInit with only the lookup, the name "initializing" and the type, and
     * no direct handle, so the call site alone supplies the data object; cells 5 and 6 cache the
     * links.
     */
    private static Object invokeInit(SystemServiceRegistry$21 self) {
        Linkage ref = Linkage.cells.get(5);
        if (ref == null) {
            try {
                ref = Linkage.keep(5, Linkage.site(SystemServiceRegistry$21.initBootstrapHandle(), MethodHandles.lookup(), "initializing", SystemServiceRegistry$21.initSiteType()), null);
            }
            catch (LinkageError error) {
                ref = Linkage.keep(5, null, error);
            }
        }
        try {
            return ((CallSite)ref.get()).getTarget().invokeExact(self);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage ref = Linkage.cells.get(6);
        if (ref == null) {
            try {
                ref = Linkage.keep(6, (Object)MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", SystemServiceRegistry$21.initBootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                ref = Linkage.keep(6, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                ref = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle)ref.get();
    }

    private static MethodType initBootstrapType() {
        final Class<?>[] args = new Class[3];
        args[0] = MethodHandles.Lookup.class;
        args[1] = String.class;
        args[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, args);
    }

    private static MethodType initSiteType() {
        final Class<?>[] args = new Class[1];
        args[0] = SystemServiceRegistry$21.class;
        return MethodType.methodType(Object.class, args);
    }

    /**
     * Per-cell cache of a linked value or the LinkageError to rethrow: cells 0 and 3 are the
     * constructor and createService call sites, 1 the bootstrap handle, 2 and 4 the direct
     * handles, 5 the init call site, 6 the init bootstrap handle.
     */
    private static final class Linkage
    {
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;
        
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet stores only into an empty cell; a thread that loses the race returns the
         * entry already stored, so every thread uses the same Linkage.
         */
        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
            return Linkage.cells.get(cell);
        }
        
        /**
         * A cell holding an error rethrows it on each call and never returns a value.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * args[2] is the requested MethodType, and the bootstrap result must be a CallSite whose
         * target type equals it, e.g. (SystemServiceRegistry$21)TextServicesManager for
         * createService. Otherwise a ClassCastException or WrongMethodTypeException is raised and
         * wrapped in BootstrapMethodError; Errors are rethrown as they are.
         */
        static Object site(final MethodHandle bootstrapMethod, final Object... args) {
            try {
                final Object made = bootstrapMethod.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        static Object constant(final MethodHandle bootstrapMethod, final Object... args) {
            try {
                if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrapMethod.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        /**
         * A LinkageError cause is returned directly; otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException become the matching Error, and any other
         * exception IncompatibleClassChangeError, with the cause set to the underlying cause or to
         * the exception itself.
         */
        static LinkageError failure(final ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause((thrown.getCause() == null) ? thrown : thrown.getCause());
            return error;
        }
        
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }
        
        static {
            // Seven slots, one for each of cells 0 through 6 used above; any other index throws
            // IndexOutOfBoundsException.
            cells = new AtomicReferenceArray<Linkage>(7);
        }
    }
}
