/*
 * Gives each instance a per-object data slot and exposes it through ShadowedObject; the slot's
 * value comes from a call site built by Robolectric's InvokeDynamicSupport.bootstrapInit. The
 * constructor runs $$robo$init, which asks initializingSite for a value only while the slot is
 * null. initializingSite and initBootstrapHandle resolve the call site and its bootstrap handle
 * once and keep them in the shared Linkage.cells array. If resolving fails, the error is kept
 * there instead, so later instances reuse the same link and a failed link fails the same way every
 * time.
 */
package android.media.audiofx;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class Virtualizer$1 implements ShadowedObject {
    /**
     * Stays null until $$robo$init sets it; transient keeps it out of default Java serialization.
     */
    public transient Object __robo_data__;

    public Virtualizer$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check keeps a value already set, so calling $$robo$init again does not replace
        // it.
        if (__robo_data__ == null) {
            __robo_data__ = initializingSite(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Reads cell 0 first; if it is empty, bootstraps with the lookup, the name "initializing" and
     * the type (Virtualizer$1)Object, then keeps the result. Two threads may both bootstrap, but
     * keep stores only the first result, so both use the same site. A LinkageError is kept in
     * place of the site and rethrown by get on this and every later call.
     */
    private static Object initializingSite(Virtualizer$1 self) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError thrown) {
                linked = Linkage.keep(0, null, thrown);
            }
        }
        try {
            // invokeExact needs the call's type to match the target exactly; site has already
            // checked the target against initializingType, and the cast to Object makes the call
            // type (Virtualizer$1)Object too.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            // Any Throwable from the target, checked ones included, is rethrown unchanged rather
            // than wrapped.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the handle to bootstrapInit, typed (Lookup, String, MethodType)CallSite. A
     * reflective lookup failure is turned into a LinkageError by failure and kept, so each later
     * call throws it again.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException thrown) {
                linked = Linkage.keep(1, null, Linkage.failure(thrown));
            } catch (LinkageError thrown) {
                linked = Linkage.keep(1, null, thrown);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] arguments = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, arguments);
    }

    private static MethodType initializingType() {
        Class<?>[] arguments = new Class<?>[]{Virtualizer$1.class};
        return MethodType.methodType(Object.class, arguments);
    }

    /**
     * Holds one resolved value or the LinkageError hit while resolving it; cells has one slot per
     * link, 0 for the call site and 1 for the bootstrap handle.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int idx, Object value, LinkageError error) {
            // compareAndSet from null means the first stored Linkage wins and is never replaced;
            // returning cells.get instead of the new object gives every racing caller that winner.
            cells.compareAndSet(idx, null, new Linkage(value, error));
            return cells.get(idx);
        }

        Object get() {
            LinkageError error = this.error;
            if (error == null) {
                return this.value;
            }
            throw error;
        }

        /**
         * Runs the bootstrap with the given arguments, where linkage[2] must be the expected
         * MethodType. A result that is not a CallSite, or whose target has another type, raises a
         * runtime exception that the catch below wraps in BootstrapMethodError. Errors pass
         * through as they are, so callers only need to catch LinkageError.
         */
        static Object site(MethodHandle handle, Object... linkage) {
            try {
                Object callSite = handle.invokeWithArguments(linkage);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(linkage[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle handle, Object... linkage) {
            try {
                if (handle.type().parameterCount() < 2
                        || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) linkage[2])
                        .invoke(handle.invokeWithArguments(linkage));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns a LinkageError cause as it is. Otherwise it maps NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, IllegalAccessException to
         * IllegalAccessError, and anything else to IncompatibleClassChangeError. The exception's
         * cause is attached, or the exception itself when it has no cause.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError thrown =
                    new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                thrown = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                thrown = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                thrown = new NoSuchFieldError(exception.getMessage());
            }
            thrown.initCause(
                    exception.getCause() == null ? exception : exception.getCause());
            return thrown;
        }

        /**
         * The cast to T is erased at run time, so the original Throwable is thrown as it is; the
         * RuntimeException return type only lets callers write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
