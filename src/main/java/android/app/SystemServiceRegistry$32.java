/*
 * Creates a StorageManager for a ContextImpl, bound to the looper of the handler of that context's
 * mMainThread. The constructor and createService both reach their private bodies only through
 * CallSites produced by Robolectric's InvokeDynamicSupport. Each site and handle is looked up
 * lazily and kept in a slot of the static Linkage.cells array, shared by all instances of the
 * class. The first stored outcome of a slot, success or LinkageError, is final. Construction first
 * sets __robo_data__ through linkInit, then invokes the constructor site.
 */
package android.app;

import android.os.storage.StorageManager;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Fetcher that creates the StorageManager for a context; calls are routed through Robolectric's
 * invokedynamic bootstrap.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SystemServiceRegistry$32 extends SystemServiceRegistry.CachedServiceFetcher<StorageManager> implements ShadowedObject {
	/**
	 * Set once per instance by $$robo$init from the object linkInit returns. Because it is
	 * transient, default serialization leaves it out.
	 */
	public transient java.lang.Object __robo_data__;

    private void $$robo$$android_app_SystemServiceRegistry_32$__constructor__() {}

    private final StorageManager $$robo$$android_app_SystemServiceRegistry_32$createService(ContextImpl ctx) {
        // Reads ctx.mMainThread directly, so a ContextImpl whose mMainThread is null fails here
        // with NullPointerException. pass rethrows that to the caller of createService unchanged.
        return new StorageManager(ctx, ctx.mMainThread.getHandler().getLooper());
    }

    @Override
    protected void $$robo$init() {
        // Guards against replacing an existing value. A null result from linkInit leaves the field
        // null, and the next call asks again.
        if (__robo_data__ == null) {
            __robo_data__ = ((java.lang.Object) linkInit(this));
        }
    }

    @Override
    public java.lang.Object $$robo$getData() {
        // Gives null if $$robo$init has not yet stored anything.
        return (java.lang.Object) (__robo_data__);
    }

    SystemServiceRegistry$32() {
        // Must precede linkConstructor so the per-instance data exists before the constructor site
        // runs.
        $$robo$init();
        linkConstructor(this);
    }

    private static void linkConstructor(SystemServiceRegistry$32 _this) {
        // Slot 0: the constructor site. An empty slot means this class has not linked it yet;
        // after that, every construction reuses the stored site or rethrows the stored error.
        Linkage site = Linkage.cells.get(0);
        if (site == null) {
            try {
                // Passes the lookup, the site name, the site type (SystemServiceRegistry$32)void,
                // the private empty body as a handle, and 0, in the order bootstrapType expects.
                site = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError linkage) {
                site = Linkage.keep(0, null, linkage);
            }
        }
        // The cast pins the symbolic type of invokeExact to constructorType. Without it the call
        // would throw WrongMethodTypeException.
        try {
            ((CallSite) site.get()).getTarget().invokeExact((SystemServiceRegistry$32) _this);
        } catch (java.lang.Throwable thrown) {
            // The throw keyword only closes the method, since pass itself always throws.
            throw Linkage.<java.lang.RuntimeException>pass(thrown);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage handle = Linkage.cells.get(1);
        if (handle == null) {
            try {
                // Slot 1 is shared by both sites that use InvokeDynamicSupport.bootstrap. Once a
                // result is stored, no further lookup happens.
                handle = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException linkage) {
                // failure maps the reflective exception to a matching LinkageError, so callers see
                // the same error kinds as a direct lookup failure.
                handle = Linkage.keep(1, null, Linkage.failure(linkage));
            } catch (LinkageError linkage) {
                handle = Linkage.keep(1, null, linkage);
            }
        }
        return (java.lang.invoke.MethodHandle) handle.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        java.lang.Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }

    private static java.lang.invoke.MethodType constructorType() {
        java.lang.Class<?>[] parameters = {SystemServiceRegistry$32.class};
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }

    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage handle = Linkage.cells.get(2);
        if (handle == null) {
            try {
                // findSpecial with this class as special caller reaches the private method
                // directly and adds the receiver, so the handle type is
                // (SystemServiceRegistry$32)void.
                handle = Linkage.keep(2, MethodHandles.lookup().findSpecial(SystemServiceRegistry$32.class, "$$robo$$android_app_SystemServiceRegistry_32$__constructor__", noArgsType(), SystemServiceRegistry$32.class), null);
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
        $$robo$$android_app_SystemServiceRegistry_32$__constructor__();
    }

    private static StorageManager linkCreateService(SystemServiceRegistry$32 _this, ContextImpl ctx) {
        // Slot 3: the createService site, cached and failing the same way as slot 0.
        Linkage site = Linkage.cells.get(3);
        if (site == null) {
            try {
                site = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createService", createServiceSiteType(), createServiceHandle(), 0), null);
            } catch (LinkageError linkage) {
                site = Linkage.keep(3, null, linkage);
            }
        }
        try {
            // Exact casts on both arguments and the StorageManager result keep the invocation type
            // equal to createServiceSiteType.
            return ((StorageManager) ((CallSite) site.get()).getTarget().invokeExact((SystemServiceRegistry$32) _this, (ContextImpl) ctx));
        } catch (java.lang.Throwable thrown) {
            throw Linkage.<java.lang.RuntimeException>pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType createServiceSiteType() {
        // Includes the receiver first because findSpecial prepends it to createServiceType.
        // Example: (ContextImpl)StorageManager becomes
        // (SystemServiceRegistry$32,ContextImpl)StorageManager.
        java.lang.Class<?>[] parameters = {SystemServiceRegistry$32.class, ContextImpl.class};
        return java.lang.invoke.MethodType.methodType(StorageManager.class, parameters);
    }

    private static java.lang.invoke.MethodHandle createServiceHandle() {
        Linkage handle = Linkage.cells.get(4);
        if (handle == null) {
            try {
                handle = Linkage.keep(4, MethodHandles.lookup().findSpecial(SystemServiceRegistry$32.class, "$$robo$$android_app_SystemServiceRegistry_32$createService", createServiceType(), SystemServiceRegistry$32.class), null);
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
        return java.lang.invoke.MethodType.methodType(StorageManager.class, parameters);
    }

    /**
     * Each call runs through the linked site with this fetcher and ctx. A failed linkage makes
     * every call throw the same stored LinkageError.
     */
    @Override
    public StorageManager createService(ContextImpl ctx) {
        return linkCreateService(this, ctx);
    }

    private static java.lang.Object linkInit(SystemServiceRegistry$32 _this) {
        // Slot 5 uses bootstrapInit, whose three-parameter type takes no target handle or int.
        Linkage site = Linkage.cells.get(5);
        if (site == null) {
            try {
                site = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError linkage) {
                site = Linkage.keep(5, null, linkage);
            }
        }
        try {
            return ((java.lang.Object) ((CallSite) site.get()).getTarget().invokeExact((SystemServiceRegistry$32) _this));
        } catch (java.lang.Throwable thrown) {
            throw Linkage.<java.lang.RuntimeException>pass(thrown);
        }
    }

    private static java.lang.invoke.MethodHandle initBootstrapHandle() {
        // Slot 6 holds the bootstrapInit handle, needed only by linkInit.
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
        java.lang.Class<?>[] parameters = {SystemServiceRegistry$32.class};
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
    }

    /**
     * Pairs a resolved value with the error from resolving it; get rethrows the error if set.
     * Seven slots: sites at 0, 3 and 5, bootstrap handles at 1 and 6, and target handles at 2 and
     * 4.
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
            // Only the first Linkage stored in a slot survives. Every caller, including those that
            // lost the race, gets that one back from cells.get.
            cells.compareAndSet(index, null, new Linkage(v, err));
            return (Linkage) cells.<Linkage>get(index);
        }

        java.lang.Object get() {
            // Makes a cached failure permanent: every later use throws the same error object.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static java.lang.Object site(java.lang.invoke.MethodHandle boot, java.lang.Object... args) {
            try {
                java.lang.Object out = boot.invokeWithArguments(args);
                if (out instanceof CallSite) {
                    // args[2] is the site type, since the layout is lookup, name, type, then
                    // extras. A target of another type throws WrongMethodTypeException, and a
                    // non-CallSite result throws ClassCastException; both become
                    // BootstrapMethodError, while Errors pass through.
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
            // Returns a wrapped LinkageError directly rather than building a new one.
            if (cause.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) cause.getCause();
            }
            // Starts from IncompatibleClassChangeError, then narrows to IllegalAccessError,
            // NoSuchMethodError or NoSuchFieldError by the exception's class, keeping its message.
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
            // Chains the deepest cause available, the wrapped cause or else the reflective
            // exception, so the failing lookup stays visible.
            err.initCause(cause.getCause() == null ? cause : cause.getCause());
            return err;
        }

        /**
         * The unchecked cast to T lets any Throwable, checked or not, escape unchanged without a
         * throws clause. The method never returns normally.
         */
        static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
