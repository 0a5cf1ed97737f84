/*
 * An idle handler that, once its message queue has no pending work, opens the outer thread's mIdle
 * condition and returns false, so each registration fires it once. Neither the constructor body
 * nor queueIdle runs directly: each call goes through a call site built by a bootstrap method in
 * InvokeDynamicSupport. The nested Linkage class caches every call site, method handle or linkage
 * failure in a fixed slot, so lookup happens at most once per slot. The real constructor must
 * store outer before it calls $$robo$init and linkConstructor, because the linked bodies read it.
 */
package android.hardware.camera2.legacy;

import android.os.MessageQueue;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class RequestHandlerThread$1 implements MessageQueue.IdleHandler, ShadowedObject {
    /**
     * Holds the object returned by the "initializing" call site. It is null until $$robo$init
     * first runs and is never reset, so later calls keep the first value; transient keeps it out
     * of serialization.
     */
    public transient java.lang.Object __robo_data__;
    /**
     * The thread whose mIdle condition queueIdle opens; the body dereferences it without a null
     * check.
     */
    RequestHandlerThread outer;
    /**
     * Empty because the only constructor work, storing outer, is done in the real constructor
     * before linking.
     */
    private void $$robo$$android_hardware_camera2_legacy_RequestHandlerThread_1$__constructor__(RequestHandlerThread outer) {

    }
    
    /**
     * Returning false tells MessageQueue to drop this handler after the call, so mIdle is opened
     * once per addIdleHandler.
     */
    private final boolean $$robo$$android_hardware_camera2_legacy_RequestHandlerThread_1$queueIdle() {
        outer.mIdle.open();
        return false;
    }
    private void __constructor__(RequestHandlerThread outer) {
        $$robo$$android_hardware_camera2_legacy_RequestHandlerThread_1$__constructor__(outer);
    }
    /**
     * Order matters: outer is set first, then the per-instance data, then linkConstructor
     * dispatches to whatever target the bootstrap chose for "__constructor__".
     */
    RequestHandlerThread$1(final RequestHandlerThread outer) {
        this.outer = outer;
        $$robo$init();
        linkConstructor(this,outer);
    }
    
    @Override
    public boolean queueIdle() {
        // The result comes from the bootstrap-chosen target of the "queueIdle" site, which was
        // built with the private body as its default handle.
        return linkQueueIdle(this);
    }

    /**
     * Leaves outer null and only sets up per-instance data.
     */
    public RequestHandlerThread$1() {
        $$robo$init();
    }
    protected void $$robo$init() {
        // The null check makes repeated calls harmless: the first stored value wins.
        if (__robo_data__ == null) {
            __robo_data__ = linkInitializing(this);
        }
    }
    public java.lang.Object $$robo$getData() {
        return this.__robo_data__;
    }
    private static void linkConstructor(android.hardware.camera2.legacy.RequestHandlerThread$1 self, android.hardware.camera2.legacy.RequestHandlerThread outer) {
        // Slot 0 caches the constructor call site. The first call builds it from lookup, name,
        // type, the private-body handle and flag 0; a LinkageError is cached as well, so later
        // calls rethrow that same error instead of retrying.
        Linkage result = Linkage.cells.get(0);
        if (result == null) {
            try {
                result = Linkage.keep(0, Linkage.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),"__constructor__",linkConstructorType(),constructorHandle(),0), null);
            } catch (LinkageError e) {
                result = Linkage.keep(0, null, e);
            }
        }
        try {
            ((java.lang.invoke.CallSite) result.get()).getTarget().invokeExact(self, outer);
        } catch (Throwable t) {
            // pass rethrows any Throwable, checked ones included, without wrapping it; the throw
            // keyword only satisfies the compiler.
            throw Linkage.<RuntimeException>pass(t);
        }
    }
    
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        // Slot 1 holds the shared handle to InvokeDynamicSupport.bootstrap, used by both the
        // constructor and the queueIdle sites.
        Linkage result = Linkage.cells.get(1);
        if (result == null) {
            try {
                result = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
                        "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures become the matching LinkageError, so every cached failure
                // has one type.
                result = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                result = Linkage.keep(1, null, e);
            }
        }
        // Throws the cached error if linking failed; otherwise it returns the handle.
        return (java.lang.invoke.MethodHandle) result.get();
    }
    
    private static java.lang.invoke.MethodType bootstrapType() {
        // The five parameters match the arguments site passes: lookup, name, call type, target
        // handle and the int flag.
        java.lang.Class[] types = new java.lang.Class[] { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class };
        return MethodType.methodType(java.lang.invoke.CallSite.class, types);
    }
    
    private static java.lang.invoke.MethodType linkConstructorType() {
        // The receiver comes first, then outer, to match invokeExact(self, outer); invokeExact
        // fails unless the site's type matches exactly.
        java.lang.Class[] types = new java.lang.Class[] { RequestHandlerThread$1.class, android.hardware.camera2.legacy.RequestHandlerThread.class };
        return MethodType.methodType(void.class, types);
    }
    
    private static java.lang.invoke.MethodHandle constructorHandle() {
        // findSpecial with this class as caller reaches the private body without virtual dispatch.
        // The handle type gains the receiver in front, giving (RequestHandlerThread$1,
        // RequestHandlerThread)void, the same as linkConstructorType.
        Linkage result = Linkage.cells.get(2);
        if (result == null) {
            try {
                result = Linkage.keep(2, MethodHandles.lookup().findSpecial(RequestHandlerThread$1.class,
                        "$$robo$$" + "android_hardware_camera2_legacy_RequestHandlerThread_1$__constructor__", constructorHandleType(), RequestHandlerThread$1.class), null);
            } catch (ReflectiveOperationException e) {
                result = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                result = Linkage.keep(2, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) result.get();
    }
    
    private static java.lang.invoke.MethodType constructorHandleType() {
        // Lists only outer; findSpecial adds the receiver.
        java.lang.Class[] types = new java.lang.Class[] { android.hardware.camera2.legacy.RequestHandlerThread.class };
        return MethodType.methodType(void.class, types);
    }
    
    private static boolean linkQueueIdle(android.hardware.camera2.legacy.RequestHandlerThread$1 self) {
        // Same caching pattern in slot 3. The call site's type (RequestHandlerThread$1)boolean
        // must match the boolean cast on invokeExact.
        Linkage result = Linkage.cells.get(3);
        if (result == null) {
            try {
                result = Linkage.keep(3, Linkage.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),"queueIdle",linkQueueIdleType(),queueIdleHandle(),0), null);
            } catch (LinkageError e) {
                result = Linkage.keep(3, null, e);
            }
        }
        try {
            return (boolean) ((java.lang.invoke.CallSite) result.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }

    }
    
    private static java.lang.invoke.MethodType linkQueueIdleType() {
        java.lang.Class[] types = new java.lang.Class[] { RequestHandlerThread$1.class };
        return MethodType.methodType(boolean.class, types);
    }
    
    private static java.lang.invoke.MethodHandle queueIdleHandle() {
        // Slot 4 caches the handle to the private queueIdle body.
        Linkage result = Linkage.cells.get(4);
        if (result == null) {
            try {
                result = Linkage.keep(4, MethodHandles.lookup().findSpecial(RequestHandlerThread$1.class,
                        "$$robo$$" + "android_hardware_camera2_legacy_RequestHandlerThread_1$queueIdle", queueIdleHandleType(), RequestHandlerThread$1.class), null);
            } catch (ReflectiveOperationException e) {
                result = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                result = Linkage.keep(4, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) result.get();
    }
    
    private static java.lang.invoke.MethodType queueIdleHandleType() {
        // Empty because the body takes no arguments; findSpecial supplies the receiver.
        java.lang.Class[] types = new java.lang.Class[] {};
        return MethodType.methodType(boolean.class, types);
    }
    
    private static java.lang.Object linkInitializing(android.hardware.camera2.legacy.RequestHandlerThread$1 self) {
        // Slot 5 caches the "initializing" site. Unlike the other sites it gets only lookup, name
        // and type, because its bootstrap, bootstrapInit, takes three parameters.
        Linkage result = Linkage.cells.get(5);
        if (result == null) {
            try {
                result = Linkage.keep(5, Linkage.site(initializingBootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),"initializing",linkInitializingType()), null);
            } catch (LinkageError e) {
                result = Linkage.keep(5, null, e);
            }
        }
        try {
            return (java.lang.Object) ((java.lang.invoke.CallSite) result.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }
    
    private static java.lang.invoke.MethodHandle initializingBootstrapHandle() {
        // Slot 6 holds the bootstrapInit handle, kept apart from the slot 1 bootstrap because the
        // two have different signatures.
        Linkage result = Linkage.cells.get(6);
        if (result == null) {
            try {
                result = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
                        "bootstrapInit", initializingBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                result = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                result = Linkage.keep(6, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) result.get();
    }
    
    private static java.lang.invoke.MethodType initializingBootstrapType() {
        java.lang.Class[] types = new java.lang.Class[] { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class };
        return MethodType.methodType(java.lang.invoke.CallSite.class, types);
    }
    
    private static java.lang.invoke.MethodType linkInitializingType() {
        java.lang.Class[] types = new java.lang.Class[] { RequestHandlerThread$1.class };
        return MethodType.methodType(java.lang.Object.class, types);
    }

    private static final class Linkage {
        /**
         * Seven slots, indices 0 to 6, one for each cached item above; a null slot means not yet
         * linked.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<android.hardware.camera2.legacy.RequestHandlerThread$1.Linkage> cells = new AtomicReferenceArray<>(7);
        final java.lang.Object value;
        final LinkageError error;
        Linkage(final java.lang.Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static android.hardware.camera2.legacy.RequestHandlerThread$1.Linkage keep(final int index, final java.lang.Object value, final LinkageError error) {
            // compareAndSet lets only the first writer fill a slot. A thread that loses the race
            // drops its own result and returns the stored one, so all callers share one site or
            // one error.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }
        
        java.lang.Object get() {
            // A cached failure is rethrown on every use, not just the first.
            if (error != null) {
                throw error;
            }
            return value;
        }
        
        static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object ... args) {
            try {
                // The args are lookup, name, type and so on, so args[2] is the expected
                // MethodType. A bootstrap that returns a non-CallSite, or a target of another
                // type, is rejected. Errors pass through unchanged; any other Throwable is wrapped
                // in BootstrapMethodError.
                java.lang.Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new java.lang.ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }
        
        static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object ... args) {
            try {
                // Requires a bootstrap whose first parameter is a Lookup and that takes at least
                // two parameters. The result is passed through an identity handle for the class in
                // args[2], which checks the value against that class.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((java.lang.Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }
        
        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError already inside the exception is returned unchanged. Otherwise the
            // error type is chosen by exception class and defaults to
            // IncompatibleClassChangeError; for example, NoSuchMethodException "x" becomes
            // NoSuchMethodError "x", whose cause is the exception's own cause if it has one, else
            // the exception itself.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new java.lang.IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new java.lang.IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new java.lang.NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new java.lang.NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }
        
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The cast to T is erased, so no check happens at runtime and the original Throwable
            // leaves as is.
            throw (T) t;
        }
    }
}
