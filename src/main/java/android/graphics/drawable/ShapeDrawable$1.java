package android.graphics.drawable;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Each instance gets its shadow data from a call site that is linked once per class and shared by
 * all instances.
 */
public class ShapeDrawable$1 implements ShadowedObject {

    /**
     * Stays null until the constructor links it, and is transient, so serialization leaves it out.
     */
    public transient Object __robo_data__;

    
    public ShapeDrawable$1() {
    // make sure $$robo$init() is called if it hasn't already been called
    $$robo$init();

    }

    
    protected void $$robo$init() {
    // The null check lets this run more than once without replacing data that is already set.
    if (__robo_data__ == null) {
        __robo_data__ = linkInit(this);
    }
    }

    public Object $$robo$getData() {
    return __robo_data__;
    }

    // Links the "initializing" call site once and invokes it to create the shadow data
    private static Object linkInit(ShapeDrawable$1 self) {
        // Slot 0 holds the linked call site and slot 1 holds the bootstrap handle.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            // No call site cached yet; link it
            try {
                // Racing threads may each link here, but keep() makes all of them use the first
                // stored entry.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError e) {
                // The failure is cached, so every later instance rethrows this same error without
                // relinking.
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact type (ShapeDrawable$1)Object from initType(), so the
            // Object cast is required.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable e) {
            // Checked throwables from the target are rethrown unchanged, not wrapped.
            throw Linkage.pass(e);
        }
    }

    // Looks up InvokeDynamicSupport.bootstrapInit once and caches the handle
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // A failed lookup is turned into a LinkageError so it can be cached like the other
                // failures.
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        // A cached lookup error is thrown from here, and linkInit then stores it in slot 0 as
        // well.
        return (MethodHandle) linked.get();
    }

    // Type of the bootstrap method
    private static MethodType bootstrapType() {
        return MethodType.methodType(
                CallSite.class,
                new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class}
        );
    }

    // Type of the "initializing" call site
    private static MethodType initType() {
        return MethodType.methodType(Object.class, new Class<?>[] {ShapeDrawable$1.class});
    }

    private static final class Linkage {

        // Linked values, one slot per call site or handle
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

        // A failed link stores its error instead of a value; get() rethrows it

        final Object value;
        final LinkageError error;

        Linkage(Object v, LinkageError e) {
            value = v;
            error = e;
        }

        // Stores the entry in this slot unless one is already there, and returns what the slot holds
        static Linkage keep(int n, Object v, LinkageError e) {
            // Only the first writer wins, so a value and an error never replace each other once a
            // slot is set.
            cells.compareAndSet(n, null, new Linkage(v, e));
            return cells.get(n);
        }

        // Rethrows the stored error, or returns the value
        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        // Invokes the bootstrap method and checks that it returns a CallSite of the requested type
        static Object site(MethodHandle mh, Object... args) {
            try {
                Object result = mh.invokeWithArguments(args);
                // args[2] is the requested MethodType; the site's target must match it exactly.
                if (result instanceof CallSite && ((CallSite) result).getTarget().type().equals(args[2])) {
                    return result;
                } else {
                    // Neither of these is an Error, so the catch below wraps it in a
                    // BootstrapMethodError.
                    throw result instanceof CallSite ? new WrongMethodTypeException() : new ClassCastException();
                }
            } catch (Error _e) {
                // Errors, including LinkageErrors, pass through unwrapped.
                throw _e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        // Resolves a dynamic constant through the bootstrap method
        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if ((bsm.type().parameterCount() >= 2) && bsm.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));    // Assert appropriate type
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error _e) {
                throw _e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        // Maps a reflective lookup failure to the matching LinkageError
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            } else {
                // This is the fallback; a later matching check replaces it, so the order of the
                // checks decides the result.
                LinkageError e = new IncompatibleClassChangeError(cause.getMessage());
                if (cause instanceof IllegalAccessException) {
                    e = new IllegalAccessError(cause.getMessage());
                }
                if (cause instanceof NoSuchMethodException) {
                    e = new NoSuchMethodError(cause.getMessage());
                }
                if (cause instanceof NoSuchFieldException) {
                    e = new NoSuchFieldError(cause.getMessage());
                }
                // The cause of the wrapped exception is used when there is one, otherwise the
                // exception itself.
                e.initCause(cause.getCause() == null ? cause : cause.getCause());
                return e;
            }
        }

        // Rethrows any throwable without declaring it as checked
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            // Generic erasure lets a checked throwable escape without being declared; the return
            // type only lets callers write throw.
            throw (T) e;
        }
    }

}
