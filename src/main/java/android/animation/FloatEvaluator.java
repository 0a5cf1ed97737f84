/*
 * Linearly interpolates two Numbers as floats for a TypeEvaluator, sending construction,
 * shadow-data setup and evaluate through method-handle call sites linked with Robolectric's
 * InvokeDynamicSupport bootstraps. Each public method first links, or reuses, the call site in its
 * fixed slot of Linkage.cells, then calls its target with invokeExact. Construction requests
 * shadow data before dispatching the constructor. Every linked site or linking error is cached
 * once in static slots shared by all instances and threads.
 */
package android.animation;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Holds no interpolation state, so one instance can serve any number of evaluate calls.
 */
public class FloatEvaluator implements TypeEvaluator<Number>, ShadowedObject {
    /** Container for per-instance shadow “data”. */
    public transient Object __robo_data__;

    /* ───── Original ctor / method renamed with $$robo$$ prefix ───── */
    private void $$robo$$android_animation_FloatEvaluator$__constructor__() {
        // no-op
    }

    private final Float $$robo$$android_animation_FloatEvaluator$evaluate(
            float fraction, Number startValue, Number endValue) {
        // Any Number works, since both ends are read as float. Integer 1 to Long 3 at fraction
        // 0.25 gives 1.5. A null argument throws NullPointerException.
        float start = startValue.floatValue();
        // Example: fraction 0.5, start 2, end 6 gives 2 + 0.5 * 4 = 4.0, boxed to Float. fraction
        // is not clamped, so 1.5 gives 8.0.
        return start + (fraction * (endValue.floatValue() - start));
    }

    private void __constructor__() {
        $$robo$$android_animation_FloatEvaluator$__constructor__();
    }

    /* ───── Public entry points dispatch through bootstrapped call sites ───── */
    public FloatEvaluator() {
        // Shadow data is requested before the constructor site is invoked.
        $$robo$init();
        callConstructor(this);
    }

    @Override
    public Float evaluate(float fraction, Number startValue, Number endValue) {
        // The result comes from the linked target. It is not computed here.
        return callEvaluate(this, fraction, startValue, endValue);
    }

    protected void $$robo$init() {
        // callInitializing is reached only while the field is null, so a stored non-null value is
        // never replaced.
        if (__robo_data__ == null)
            __robo_data__ = callInitializing(this);
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static void callConstructor(FloatEvaluator instance) {
        // Slot 0 caches this site. Threads racing at first use all end up with the first value
        // kept. A cached failure is rethrown on each later call.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The arguments follow bootstrapType after the handle: lookup, name, site type,
                // implementation handle and an int.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the types used here to match the site type, which site has already
        // checked.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Slot 1 is shared by both constructor and evaluate sites.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(1, null, Linkage.failure(ex));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match InvokeDynamicSupport.bootstrap's declared signature exactly for findStatic to
     * find it.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
    }

    private static MethodType constructorType() {
        return MethodType.methodType(void.class, FloatEvaluator.class);
    }

    /**
     * findSpecial binds this exact private body, with no virtual dispatch.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(FloatEvaluator.class, "$$robo$$android_animation_FloatEvaluator$__constructor__", noArgsVoidType(), FloatEvaluator.class), null);
            } catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(2, null, Linkage.failure(ex));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType noArgsVoidType() {
        return MethodType.methodType(void.class);
    }

    /**
     * Slot 3 caches the site and slot 4 its implementation handle. The Float cast must equal the
     * site's return type.
     */
    private static Float callEvaluate(FloatEvaluator instance, float fraction, Number startValue, Number endValue) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "evaluate", evaluateSiteType(), evaluateHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (Float) ((CallSite) linked.get()).getTarget().invokeExact(instance, fraction, startValue, endValue);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Equals evaluateType with the receiver prepended, the type findSpecial gives the handle.
     */
    private static MethodType evaluateSiteType() {
        return MethodType.methodType(Float.class, FloatEvaluator.class, float.class, Number.class, Number.class);
    }

    private static MethodHandle evaluateHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(FloatEvaluator.class, "$$robo$$android_animation_FloatEvaluator$evaluate", evaluateType(), FloatEvaluator.class), null);
            } catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(4, null, Linkage.failure(ex));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType evaluateType() {
        return MethodType.methodType(Float.class, float.class, Number.class, Number.class);
    }

    /**
     * Links with bootstrapInit and no implementation handle; slot 5 caches it, slot 6 the
     * bootstrap handle.
     */
    private static Object callInitializing(FloatEvaluator instance) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(6, null, Linkage.failure(ex));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType initializingType() {
        return MethodType.methodType(Object.class, FloatEvaluator.class);
    }

    /** Caches, per slot, a linked call site or handle, or the error that linking raised. */
    private static final class Linkage {
        /**
         * The size 7 covers slots 0 to 6. A new site needs a new index and a larger array.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        private Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first entry stored into a slot sticks; callers get whatever the slot holds
         * afterwards.
         */
        static Linkage keep(int n, Object value, LinkageError error) {
            cells.compareAndSet(n, null, new Linkage(value, error));
            return cells.get(n);
        }

        /**
         * Throws the cached error on each use, so linking is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType; a target of a different type is rejected
                // here.
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                // BootstrapMethodError is a LinkageError, so the wrapping lets callers cache the
                // failure.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps each reflective exception to its LinkageError counterpart, reusing a LinkageError
         * cause when one exists.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException)
                error = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException)
                error = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException)
                error = new NoSuchFieldError(ex.getMessage());
            // Keeps the underlying cause, or the exception itself, for diagnosis.
            error.initCause(ex.getCause() != null ? ex.getCause() : ex);
            return error;
        }

        /**
         * The unchecked cast lets any throwable escape as if unchecked, without wrapping.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
