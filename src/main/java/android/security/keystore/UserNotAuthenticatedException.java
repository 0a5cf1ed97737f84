/*
 * Defines the keystore exception thrown when a key needs user authentication, with "User not
 * authenticated" as its default message, and routes each constructor through Robolectric's
 * InvokeDynamicSupport. Every constructor calls the superclass first. It then calls $$robo$init to
 * fill per-instance data from a call site bootstrapped by bootstrapInit. Last, it calls a run
 * helper that links a call site through bootstrap, passing the name "__constructor__" and a
 * special handle to the matching private body, and invokes that site's target. Handles, call sites
 * and link failures are cached in the shared slots of the nested Linkage class, and the first
 * entry stored in a slot is kept for good.
 */
package android.security.keystore;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.security.InvalidKeyException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public
class UserNotAuthenticatedException extends InvalidKeyException implements ShadowedObject {
    /**
     * Holds the object returned by the init call site, and is null until $$robo$init sets it.
     * Being transient, it is skipped when the exception is serialized.
     */
    public transient Object __robo_data__;

    /**
     * $$robo$init runs before runConstructor, so __robo_data__ is already set when the linked
     * constructor target is invoked.
     */
    public UserNotAuthenticatedException() {
        super("User not authenticated");
        $$robo$init();
        runConstructor(this);
    }

    /**
     * Same order as the no-arg constructor, with the caller's message passed both to the
     * superclass and to the linked body.
     */
    public UserNotAuthenticatedException(String message) {
        super(message);
        $$robo$init();
        runMessageConstructor(this, message);
    }

    /**
     * Same order again, with message and cause passed both to the superclass and to the linked
     * body.
     */
    public UserNotAuthenticatedException(String message, Throwable cause) {
        super(message, cause);
        $$robo$init();
        runCauseConstructor(this, message, cause);
    }

    /**
     * Slot 0 caches the call site. On first use it is built from bootstrapHandle with the name
     * "__constructor__", the expected type (UserNotAuthenticatedException)void, the handle to the
     * empty no-arg body and 0. A LinkageError raised while linking is stored in the slot instead,
     * so every later call rethrows that same error from get().
     */
    private static void runConstructor(UserNotAuthenticatedException target) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // If another thread filled slot 0 first, keep returns that thread's entry and the
                // site built here is dropped.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", targetConstructorType(), noArgConstructorHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // Any throwable from the target, checked or not, is rethrown unchanged by pass rather than
        // wrapped.
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the static handle to InvokeDynamicSupport.bootstrap, which all three
     * constructor sites share. failure turns reflective lookup errors into LinkageErrors, so they
     * can be cached and rethrown like the others.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }




    /**
     * (Lookup, String, MethodType, MethodHandle, int)CallSite is the exact signature findStatic
     * must find, and site passes its arguments in this order.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
        return MethodType.methodType(CallSite.class, parameterTypes);
    }

    /**
     * The instance is the only argument because a special handle takes its receiver as the first
     * parameter.
     */
    private static MethodType targetConstructorType() {
        Class<?>[] parameterTypes = new Class<?>[] { UserNotAuthenticatedException.class };
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    /**
     * Slot 2: findSpecial binds the private no-arg body non-virtually, with this class as caller.
     * The result has type (UserNotAuthenticatedException)void, which site checks against
     * targetConstructorType.
     */
    private static MethodHandle noArgConstructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(UserNotAuthenticatedException.class, "$$robo$$android_security_keystore_UserNotAuthenticatedException$__constructor__", noArgsType(), UserNotAuthenticatedException.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * This is the body's own type without the receiver; findSpecial adds the receiver itself.
     */
    private static MethodType noArgsType() {
        Class<?>[] parameterTypes = new Class<?>[0];
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    /**
     * Same pattern as runConstructor, using slots 3 and 4. The site type
     * (UserNotAuthenticatedException, String)void must equal the linked target's type, or site
     * throws WrongMethodTypeException, which it wraps in BootstrapMethodError.
     */
    private static void runMessageConstructor(UserNotAuthenticatedException target, String message) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", messageConstructorType(), messageConstructorHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(target, message);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType messageConstructorType() {
        Class<?>[] parameterTypes = new Class<?>[2];
        parameterTypes[0] = UserNotAuthenticatedException.class;
        parameterTypes[1] = String.class;
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    /**
     * Slot 4: special handle to the String body, of type (UserNotAuthenticatedException,
     * String)void once the receiver is added.
     */
    private static MethodHandle messageConstructorHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(UserNotAuthenticatedException.class, "$$robo$$android_security_keystore_UserNotAuthenticatedException$__constructor__", messageType(), UserNotAuthenticatedException.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType messageType() {
        Class<?>[] parameterTypes = new Class<?>[1];
        parameterTypes[0] = String.class;
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    /**
     * Same pattern for the message-and-cause constructor, using slots 5 and 6.
     */
    private static void runCauseConstructor(UserNotAuthenticatedException target, String message, Throwable cause) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", causeConstructorType(), causeConstructorHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(target, message, cause);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType causeConstructorType() {
        Class<?>[] parameterTypes = new Class<?>[3];
        parameterTypes[0] = UserNotAuthenticatedException.class;
        parameterTypes[1] = String.class;
        parameterTypes[2] = Throwable.class;
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    /**
     * Slot 6: special handle to the (String, Throwable) body.
     */
    private static MethodHandle causeConstructorHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(UserNotAuthenticatedException.class, "$$robo$$android_security_keystore_UserNotAuthenticatedException$__constructor__", causeType(), UserNotAuthenticatedException.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType causeType() {
        return MethodType.methodType(Void.TYPE, String.class, Throwable.class);
    }


    private void __constructor__() {
        $$robo$$android_security_keystore_UserNotAuthenticatedException$__constructor__();
    }

    private void __constructor__(String message) {
        $$robo$$android_security_keystore_UserNotAuthenticatedException$__constructor__(message);
    }

    private void __constructor__(String message, Throwable cause) {
        $$robo$$android_security_keystore_UserNotAuthenticatedException$__constructor__(message, cause);
    }


    /**
     * These bodies do nothing, so any construction work past the super call comes from the target
     * that the bootstrap puts in the call site.
     */
    private void $$robo$$android_security_keystore_UserNotAuthenticatedException$__constructor__() {}

    private void $$robo$$android_security_keystore_UserNotAuthenticatedException$__constructor__(String message) {}

    private void $$robo$$android_security_keystore_UserNotAuthenticatedException$__constructor__(String message,
            Throwable cause) {}

    /**
     * Slot 7 caches a call site from bootstrapInit, named "initializing", with type
     * (UserNotAuthenticatedException)Object. Unlike the constructor sites it receives no target
     * handle, so the bootstrap alone decides which value is returned.
     */
    private static Object initData(UserNotAuthenticatedException target) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return ((CallSite)linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 8 caches the static handle to InvokeDynamicSupport.bootstrapInit, looked up only while
     * slot 7 is still empty.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * (Lookup, String, MethodType)CallSite matches the three arguments that initData passes
     * through site.
     */
    private static MethodType initBootstrapType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, UserNotAuthenticatedException.class);
    }

    /** Lazily resolved call sites and handles, one cell each, remembering a linkage failure once it happens. */
    private static final class Linkage {
        /**
         * Nine slots, indices 0 to 8, one per cached value above. Each index must keep a single
         * meaning, because the first entry stored there is never replaced.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        /**
         * When non-null, the lookup failed and value is ignored.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError linkageError) {
            this.value = value;
            this.error = linkageError;
        }

        /**
         * compareAndSet fills only an empty slot, so threads racing on first use all get back
         * whichever entry won. A later failure never overwrites a success, and a later success
         * never overwrites a failure.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * Throws the cached error on every call, so a failed link stays failed instead of being
         * retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args[2] must be the expected MethodType. The bootstrap result must be a CallSite whose
         * target type equals it exactly. Errors pass through unchanged, while any other throwable,
         * including the ClassCastException and WrongMethodTypeException thrown here, is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (((CallSite) callSite).getTarget().type().equals(args[2])) {
                    return callSite;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first a Lookup. It then passes
         * the bootstrap's result through an identity handle for the class in args[2], which casts
         * it, and wraps failures as site does.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException becomes
         * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
         * NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
         * IncompatibleClassChangeError. The new error's cause is e's cause, or e itself when it
         * has none.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            LinkageError linkageError;
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            linkageError = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(e.getMessage());
            }
            Throwable cause = e.getCause();
            if (cause == null) {
                cause = e;
            }
            linkageError.initCause(cause);
            return linkageError;
        }

        /** Rethrows any throwable unchecked; the return type only lets callers write {@code throw}. */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased, so nothing is checked at run time and the original
            // throwable propagates as is.
            throw (T) thrown;
        }
    }


    /**
     * The null check stops a second call from replacing existing data. If the init site returns
     * null, though, the site is invoked again on every call.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initData(this);
        }
    }

    /**
     * Returns whatever $$robo$init stored, or null before it has run.
     */
    public Object $$robo$getData() {
        return this.__robo_data__;
    }
}
