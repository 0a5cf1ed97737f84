/*
 * Builds a FingerprintManager for a given ContextImpl from the "fingerprint" system service,
 * routing each call through a lazily linked java.lang.invoke call site rather than calling
 * directly. createService passes the fetcher and context to invokeCreateService. That method
 * bootstraps a call site through InvokeDynamicSupport.bootstrap, with a handle on the private
 * method that converts the binder and builds the manager. Construction first stores the result of
 * an "initializing" call site in __robo_data__, then runs an empty body through a
 * "__constructor__" call site. Sites and handles live in seven static Linkage cells shared by all
 * instances, and the first value stored in a cell is the one kept.
 */
package android.app;

import android.hardware.fingerprint.FingerprintManager;
import android.hardware.fingerprint.IFingerprintService;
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

/**
 * As a CachedServiceFetcher, its createService receives a ContextImpl to build the manager
 * against.
 */
@DoNotMock(value="This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SystemServiceRegistry$58 extends SystemServiceRegistry.CachedServiceFetcher<FingerprintManager> implements ShadowedObject {
    /**
     * Holds what the "initializing" call site returned for this object; written by $$robo$init and
     * read back by $$robo$getData, and transient so Java serialization skips it.
     */
    public transient Object __robo_data__;

    /**
     * Both the fetcher and the context are forwarded, so the call site target decides the result;
     * it is linked to the private method below.
     */
    @Override
    public FingerprintManager createService(ContextImpl impl) {
        return SystemServiceRegistry$58.invokeCreateService(this, impl);
    }

    /**
     * Turns the "fingerprint" binder into an IFingerprintService with Stub.asInterface and builds
     * the manager on ctx's outer context rather than on ctx itself.
     */
    private final FingerprintManager $$robo$$android_app_SystemServiceRegistry_58$createService(ContextImpl ctx) {
        IBinder binder = ServiceManager.getService("fingerprint");
        IFingerprintService service = IFingerprintService.Stub.asInterface(binder);
        return new FingerprintManager(ctx.getOuterContext(), service);
    }

    /**
     * __robo_data__ is filled before the "__constructor__" call site runs, because $$robo$init is
     * called first.
     */
    SystemServiceRegistry$58() {
        this.$$robo$init();
        SystemServiceRegistry$58.invokeConstructor(this);
    }

    private void __constructor__() {
        this.$$robo$$android_app_SystemServiceRegistry_58$__constructor__();
    }

    /**
     * Empty body; the handle in cell 2 binds it as the constructor call site's target.
     */
    private void $$robo$$android_app_SystemServiceRegistry_58$__constructor__() {
    }

    @Override
    protected void $$robo$init() {
        // A non-null __robo_data__ stops the initializing call site from running again for this
        // object.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = SystemServiceRegistry$58.invokeInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * On first use, cell 0 is linked by calling the cell 1 bootstrap with a lookup on this class,
     * "__constructor__", the type (SystemServiceRegistry$58)void, the cell 2 handle and the int 0.
     * A LinkageError is kept in the cell, so later constructions rethrow it rather than linking
     * again.
     */
    private static void invokeConstructor(SystemServiceRegistry$58 fetcher) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(SystemServiceRegistry$58.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", SystemServiceRegistry$58.constructorType(), SystemServiceRegistry$58.constructorHandle(), 0), null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        // The result is discarded, giving invokeExact the symbolic type
        // (SystemServiceRegistry$58)void, the same type site verified; a mismatch would raise
        // WrongMethodTypeException.
        try {
            ((CallSite)linkage.get()).getTarget().invokeExact(fetcher);
        }
        catch (Throwable thrown) {
            // Any throwable from the target, checked or unchecked, propagates unchanged through
            // pass.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves the static InvokeDynamicSupport.bootstrap with the five-parameter type from
     * bootstrapType; both cell 0 and cell 3 are linked through it. A reflective failure is
     * converted by failure and stored, so get rethrows it every time.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", SystemServiceRegistry$58.bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE});
    }

    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, new Class[]{SystemServiceRegistry$58.class});
    }

    /**
     * findSpecial with this class as caller binds the private body non-virtually and adds the
     * receiver, turning ()void into (SystemServiceRegistry$58)void, as constructorType expects.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(SystemServiceRegistry$58.class, "$$robo$$android_app_SystemServiceRegistry_58$__constructor__", SystemServiceRegistry$58.noArgVoidType(), SystemServiceRegistry$58.class), null);
            }
            catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(2, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType noArgVoidType() {
        return MethodType.methodType(Void.TYPE, new Class[0]);
    }

    /**
     * Links cell 3 from cells 1 and 4 the way cell 0 is linked. The cast to FingerprintManager and
     * the two arguments give invokeExact the symbolic type (SystemServiceRegistry$58,
     * ContextImpl)FingerprintManager, which equals createServiceType.
     */
    private static FingerprintManager invokeCreateService(SystemServiceRegistry$58 fetcher, ContextImpl impl) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(SystemServiceRegistry$58.bootstrapHandle(), MethodHandles.lookup(), "createService", SystemServiceRegistry$58.createServiceType(), SystemServiceRegistry$58.createServiceHandle(), 0), null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            return (FingerprintManager)((CallSite)linkage.get()).getTarget().invokeExact(fetcher, impl);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType createServiceType() {
        return MethodType.methodType(FingerprintManager.class, new Class[]{SystemServiceRegistry$58.class, ContextImpl.class});
    }

    /**
     * Example: (ContextImpl)FingerprintManager from createServiceImplType, with the receiver
     * prepended by findSpecial, becomes (SystemServiceRegistry$58, ContextImpl)FingerprintManager.
     */
    private static MethodHandle createServiceHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(SystemServiceRegistry$58.class, "$$robo$$android_app_SystemServiceRegistry_58$createService", SystemServiceRegistry$58.createServiceImplType(), SystemServiceRegistry$58.class), null);
            }
            catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(4, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType createServiceImplType() {
        return MethodType.methodType(FingerprintManager.class, new Class[]{ContextImpl.class});
    }

    /**
     * Cell 5 goes through the three-parameter bootstrapInit held in cell 6, so it passes only the
     * lookup, name and type, with no target handle or int; the Object returned is what $$robo$init
     * stores.
     */
    private static Object invokeInitializing(SystemServiceRegistry$58 fetcher) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(SystemServiceRegistry$58.initBootstrapHandle(), MethodHandles.lookup(), "initializing", SystemServiceRegistry$58.initializingType()), null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            return ((CallSite)linkage.get()).getTarget().invokeExact(fetcher);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", SystemServiceRegistry$58.initBootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(6, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initializingType() {
        return MethodType.methodType(Object.class, new Class[]{SystemServiceRegistry$58.class});
    }

    // Lazily linked call sites and handles, one cell each; a failed link is kept and rethrown on every use.
    private static final class Linkage {
        /**
         * Cells 0 to 6 hold, in order, the constructor site, bootstrap handle, constructor target,
         * createService site, its target, initializing site and bootstrapInit handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet writes only into an empty cell and the cell is then re-read, so racing
         * threads all end up with the first Linkage stored, even if that is a failure.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Either throws the kept LinkageError or returns the value, which callers cast to CallSite
         * or MethodHandle depending on the cell.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * arguments[0] is the lookup, [1] the name and [2] the expected MethodType. The target
         * type must equal [2] so the invokeExact callers match exactly. Errors are rethrown as
         * they are, and other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A cause that is already a LinkageError is returned directly. Otherwise the error type
         * follows the exception: IllegalAccessException gives IllegalAccessError,
         * NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException gives
         * NoSuchFieldError, and anything else gives IncompatibleClassChangeError. Example: an
         * IllegalAccessException with no cause becomes an IllegalAccessError with its message and
         * that exception as its cause.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchecked; the return type only lets callers write "throw".
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Because T is erased, the cast is never checked at runtime, which lets a checked
            // exception leave callers that do not declare it.
            throw (T) thrown;
        }
    }
}
