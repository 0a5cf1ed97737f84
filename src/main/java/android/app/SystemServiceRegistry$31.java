/*
 * Builds the StatusBarManager for a ContextImpl around that context's outer context, but never
 * runs that body directly. Both createService and the constructor call a CallSite returned by
 * Robolectric's InvokeDynamicSupport bootstrap, and the private body is handed to the bootstrap as
 * a MethodHandle. Each site and handle is resolved on first use and stored in one slot of the
 * static Linkage.cells array, so every instance of the class shares one linkage per slot. A failed
 * lookup is stored as a LinkageError in its slot and rethrown on every later use. The constructor
 * runs $$robo$init before linkConstructor, so __robo_data__ is set before the constructor site is
 * invoked.
 */
package android.app;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Fetcher that creates the StatusBarManager for a context; calls are routed through Robolectric's
 * invokedynamic bootstrap.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SystemServiceRegistry$31 extends SystemServiceRegistry.CachedServiceFetcher<StatusBarManager> implements ShadowedObject {
	/**
	 * Per-instance object returned by linkInit and read back through $$robo$getData. Being
	 * transient, it is skipped by default Java serialization.
	 */
	public transient java.lang.Object __robo_data__;

    private void $$robo$$android_app_SystemServiceRegistry_31$__constructor__() {}

    /**
     * Reached only through the call site in linkCreateService, via the handle from
     * createServiceHandle. It wraps the outer context rather than the ContextImpl itself.
     */
    private final StatusBarManager $$robo$$android_app_SystemServiceRegistry_31$createService(ContextImpl ctx) {
        return new StatusBarManager(ctx.getOuterContext());
    }

    @Override
    protected void $$robo$init() {
        // Repeated calls keep the first non-null value and skip linkInit. If linkInit returned
        // null, the next call runs it again.
        if (__robo_data__ == null) {
            __robo_data__ = ((java.lang.Object) linkInit(this));
        }
    }

    @Override
    public java.lang.Object $$robo$getData() {
        // Null until $$robo$init has stored a value.
        return (java.lang.Object) (__robo_data__);
    }

    SystemServiceRegistry$31() {
        // Fills __robo_data__ before linkConstructor invokes the constructor call site.
        $$robo$init();
        linkConstructor(this);
    }

    private static void linkConstructor(SystemServiceRegistry$31 _this) {
        // Slot 0 caches the constructor CallSite. Concurrent first callers may each bootstrap, but
        // keep stores only the first result, so all later calls use one site.
        Linkage site = Linkage.cells.get(0);
        if (site == null) {
            try {
                // The arguments match bootstrapType: the lookup, the name, the site type
                // (SystemServiceRegistry$31)void, the private no-argument body as a handle, and
                // the int 0.
                site = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError linkage) {
                // Caches the failure itself, so every later construction rethrows this
                // LinkageError from site.get() instead of bootstrapping again.
                site = Linkage.keep(0, null, linkage);
            }
        }
        // invokeExact needs the symbolic type to equal the site type exactly, hence the cast of
        // _this and the unused void result. A mismatch throws WrongMethodTypeException.
        try {
            ((CallSite) site.get()).getTarget().invokeExact((SystemServiceRegistry$31) _this);
        } catch (java.lang.Throwable thrown) {
            // pass always throws, so this throw never completes; it only lets the method end in a
            // throw statement.
            throw Linkage.<java.lang.RuntimeException>pass(thrown);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        // Slot 1 holds the shared InvokeDynamicSupport.bootstrap handle used by both
        // linkConstructor and linkCreateService.
        Linkage handle = Linkage.cells.get(1);
        if (handle == null) {
            try {
                // findStatic must match bootstrapType exactly. A missing or differently typed
                // method raises NoSuchMethodException, which failure turns into NoSuchMethodError.
                handle = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException linkage) {
                handle = Linkage.keep(1, null, Linkage.failure(linkage));
            } catch (LinkageError linkage) {
                handle = Linkage.keep(1, null, linkage);
            }
        }
        return (java.lang.invoke.MethodHandle) handle.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        // Five parameters, matching the five values passed after the handle in the Linkage.site
        // calls for slots 0 and 3.
        java.lang.Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }

    private static java.lang.invoke.MethodType constructorType() {
        java.lang.Class<?>[] parameters = {SystemServiceRegistry$31.class};
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }

    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage handle = Linkage.cells.get(2);
        if (handle == null) {
            try {
                // With this class as special caller, findSpecial binds the private body without
                // virtual dispatch. The receiver is prepended, giving
                // (SystemServiceRegistry$31)void, equal to constructorType.
                handle = Linkage.keep(2, MethodHandles.lookup().findSpecial(SystemServiceRegistry$31.class, "$$robo$$android_app_SystemServiceRegistry_31$__constructor__", noArgsType(), SystemServiceRegistry$31.class), null);
            } catch (ReflectiveOperationException linkage) {
                handle = Linkage.keep(2, null, Linkage.failure(linkage));
            } catch (LinkageError linkage) {
                handle = Linkage.keep(2, null, linkage);
            }
        }
        return (java.lang.invoke.MethodHandle) handle.get();
    }

    private static java.lang.invoke.MethodType noArgsType() {
        java.lang.Class<?>[] parameters = {};
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }

    private void __constructor__() {
        $$robo$$android_app_SystemServiceRegistry_31$__constructor__();
    }

    private static StatusBarManager linkCreateService(SystemServiceRegistry$31 _this, ContextImpl registry) {
        // Slot 3 holds the createService site and follows the same caching and failure rules as
        // slot 0.
        Linkage site = Linkage.cells.get(3);
        if (site == null) {
            try {
                site = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createService", createServiceSiteType(), createServiceHandle(), 0), null);
            } catch (LinkageError linkage) {
                site = Linkage.keep(3, null, linkage);
            }
        }
        try {
            return ((StatusBarManager) ((CallSite) site.get()).getTarget().invokeExact((SystemServiceRegistry$31) _this, (ContextImpl) registry));
        } catch (java.lang.Throwable thrown) {
            throw Linkage.<java.lang.RuntimeException>pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType createServiceSiteType() {
        // findSpecial prepends the receiver to createServiceType. So (ContextImpl)StatusBarManager
        // becomes (SystemServiceRegistry$31,ContextImpl)StatusBarManager, the type Linkage.site
        // checks the target against.
        java.lang.Class<?>[] parameters = {SystemServiceRegistry$31.class, ContextImpl.class};
        return java.lang.invoke.MethodType.methodType(StatusBarManager.class, parameters);
    }

    private static java.lang.invoke.MethodHandle createServiceHandle() {
        Linkage handle = Linkage.cells.get(4);
        if (handle == null) {
            try {
                handle = Linkage.keep(4, MethodHandles.lookup().findSpecial(SystemServiceRegistry$31.class, "$$robo$$android_app_SystemServiceRegistry_31$createService", createServiceType(), SystemServiceRegistry$31.class), null);
            } catch (ReflectiveOperationException linkage) {
                handle = Linkage.keep(4, null, Linkage.failure(linkage));
            } catch (LinkageError linkage) {
                handle = Linkage.keep(4, null, linkage);
            }
        }
        return (java.lang.invoke.MethodHandle) handle.get();
    }

    private static java.lang.invoke.MethodType createServiceType() {
        java.lang.Class<?>[] parameters = {ContextImpl.class};
        return java.lang.invoke.MethodType.methodType(StatusBarManager.class, parameters);
    }

    /**
     * Public entry point. A linkage failure surfaces here as the stored LinkageError, and any
     * Throwable from the target is rethrown unchanged by pass.
     */
    @Override
    public StatusBarManager createService(ContextImpl reg) {
        return linkCreateService(this, reg);
    }

    private static java.lang.Object linkInit(SystemServiceRegistry$31 _this) {
        // Slot 5 is built by bootstrapInit from only the lookup, name and type, matching the
        // three-parameter initBootstrapType.
        Linkage site = Linkage.cells.get(5);
        if (site == null) {
            try {
                site = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError linkage) {
                site = Linkage.keep(5, null, linkage);
            }
        }
        try {
            return ((java.lang.Object) ((CallSite) site.get()).getTarget().invokeExact((SystemServiceRegistry$31) _this));
        } catch (java.lang.Throwable thrown) {
            throw Linkage.<java.lang.RuntimeException>pass(thrown);
        }
    }

    private static java.lang.invoke.MethodHandle initBootstrapHandle() {
        Linkage handle = Linkage.cells.get(6);
        if (handle == null) {
            try {
                handle = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException linkage) {
                handle = Linkage.keep(6, null, Linkage.failure(linkage));
            } catch (LinkageError linkage) {
                handle = Linkage.keep(6, null, linkage);
            }
        }
        return (java.lang.invoke.MethodHandle) handle.get();
    }

    private static java.lang.invoke.MethodType initBootstrapType() {
        java.lang.Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }

    private static java.lang.invoke.MethodType initType() {
        java.lang.Class<?>[] parameters = {SystemServiceRegistry$31.class};
        // The site returns Object, which $$robo$init stores as __robo_data__.
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
    }

    /**
     * Each Linkage holds either a resolved value or the error from resolving it. The seven cells
     * are used as follows: 0, 3 and 5 for call sites, 1 and 6 for bootstrap handles, and 2 and 4
     * for target handles.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);
        final java.lang.Object value;
        final java.lang.LinkageError error;

        Linkage(java.lang.Object v, java.lang.LinkageError err) {
            value = v;
            error = err;
        }

        static Linkage keep(int index, java.lang.Object v, java.lang.LinkageError err) {
            // compareAndSet succeeds only on an empty slot. A losing thread drops its own Linkage
            // and returns the winner's, even when the winner holds an error and the loser
            // succeeded.
            cells.compareAndSet(index, null, new Linkage(v, err));
            return (Linkage) cells.<Linkage>get(index);
        }

        java.lang.Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static java.lang.Object site(java.lang.invoke.MethodHandle boot, java.lang.Object... args) {
            try {
                java.lang.Object out = boot.invokeWithArguments(args);
                // args is laid out as lookup, name, site type, then the extra bootstrap arguments,
                // so args[2] is the expected MethodType. Both exceptions thrown here are wrapped
                // below in BootstrapMethodError, while Errors pass through unchanged.
                if (out instanceof CallSite) {
                    if (((CallSite) out).getTarget().type().equals(args[2])) {
                        return out;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (java.lang.Error err) {
                throw err;
            } catch (java.lang.Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static java.lang.Object constant(java.lang.invoke.MethodHandle boot, java.lang.Object... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((java.lang.Class) args[2]).invoke(boot.invokeWithArguments(args));
            } catch (java.lang.Error err) {
                throw err;
            } catch (java.lang.Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static java.lang.LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError already wrapped by the reflective exception is returned as it is.
            if (cause.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) cause.getCause();
            }
            // Fallback for other reflective failures. The checks below replace it:
            // IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
            // NoSuchMethodError, and NoSuchFieldException gives NoSuchFieldError, each keeping the
            // message.
            java.lang.LinkageError err = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                err = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(cause.getMessage());
            }
            err.initCause(cause.getCause() == null ? cause : cause.getCause());
            return err;
        }

        /**
         * The unchecked cast to T lets a checked Throwable leave without a throws clause. The
         * method never returns normally.
         */
        static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
