/*
 * Interpolates two float arrays element by element for a TypeEvaluator, and sends construction,
 * shadow-data setup and evaluate through method-handle call sites linked with Robolectric's
 * InvokeDynamicSupport bootstraps. Each entry point reads its linked call site from a fixed slot
 * of Linkage.cells, links it on first use, then calls its target with invokeExact. The bootstrap
 * receives a direct handle to the private $$robo$$ method that holds the real logic. Linked sites
 * and linking errors sit in that static array and are shared by all instances and threads.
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
 * Each instance holds only mArray and __robo_data__. All linkage state is static, so the first
 * instance pays the linking cost for every later one.
 */
public class FloatArrayEvaluator implements TypeEvaluator<float[]>, ShadowedObject {
    /** Container for per-instance shadow “data”. */
    public transient Object __robo_data__;

    /* ───── Original ctor / method renamed with $$robo$$ prefix ───── */
    private void $$robo$$android_animation_FloatArrayEvaluator$__constructor__() {
        // no-op
    }

    /**
     * Keeps the caller's array by reference. Later evaluate calls write into that same array, so
     * the caller sees its contents change.
     */
    private void $$robo$$android_animation_FloatArrayEvaluator$__constructor__(float[] reuseArray) {
        mArray = reuseArray;
    }

    private final float[] $$robo$$android_animation_FloatArrayEvaluator$evaluate(
            float fraction, float[] startValue, float[] endValue) {
        // With a reuse array, every call returns the same object and overwrites the previous
        // result. Without one, each call allocates a fresh array of startValue.length.
        float[] array = mArray;
        if (array == null) {
            array = new float[startValue.length];
        }
        // The loop bound is the output length, so startValue and endValue need at least that many
        // elements or an ArrayIndexOutOfBoundsException follows; extra elements are ignored.
        // Example: fraction 0.25, start {0, 10}, end {4, 30} gives {1, 15}.
        for (int i = 0; i < array.length; i++) {
            final float start = startValue[i];
            final float end = endValue[i];
            // result = start + t * (end - start)
            final float range = end - start;
            // fraction is not clamped, so values outside 0..1 extrapolate: fraction 2 with start 0
            // and end 4 gives 8.
            array[i] = start + (fraction * range);
        }
        return array;
    }

    /**
     * Stays null unless the array constructor supplied one; evaluate reads it on every call.
     */
    private float[] mArray;

    private void __constructor__() {
        $$robo$$android_animation_FloatArrayEvaluator$__constructor__();
    }

    private void __constructor__(float[] reuseArray) {
        $$robo$$android_animation_FloatArrayEvaluator$__constructor__(reuseArray);
    }

    /* ───── Public entry points dispatch through bootstrapped call sites ───── */
    public FloatArrayEvaluator() {
        // Shadow data is requested before the constructor call site is invoked, so it is already
        // stored when that target runs.
        $$robo$init();
        callConstructor(this);
    }

    public FloatArrayEvaluator(float[] reuseArray) {
        $$robo$init();
        callConstructorWithArray(this, reuseArray);
    }

    @Override
    public float[] evaluate(float fraction, float[] startValue, float[] endValue) {
        return callEvaluate(this, fraction, startValue, endValue);
    }

    protected void $$robo$init() {
        // Only the first call on an instance reaches callInitializing; later calls keep the stored
        // value. A null result would be requested again next time.
        if (__robo_data__ == null)
            __robo_data__ = callInitializing(this);
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static void callConstructor(FloatArrayEvaluator instance) {
        // Slot 0 belongs to this site. If two threads link at once, keep lets only the first
        // result stick and both then use it. A failure is cached too, so later calls rethrow the
        // same error instead of retrying.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The arguments follow bootstrapType after the handle itself: lookup, name, site
                // type, implementation handle and an int.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the static argument and return types here to equal the site type
        // exactly; site checks that type when linking.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable t) {
            // Rethrows whatever the target threw, checked or not, without wrapping it.
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Slot 1 is shared by all three call sites that use this bootstrap, so a lookup failure here
     * breaks all of them.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                // findStatic reports missing or inaccessible methods as checked exceptions;
                // failure turns them into the matching LinkageError so they fit the cache.
                linked = Linkage.keep(1, null, Linkage.failure(ex));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Must match the declared signature of InvokeDynamicSupport.bootstrap exactly, because
        // findStatic matches on type.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
    }

    private static MethodType constructorType() {
        return MethodType.methodType(void.class, FloatArrayEvaluator.class);
    }

    /**
     * findSpecial with this class as caller binds to this exact private body with no virtual
     * dispatch. The no-argument type picks this overload.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(FloatArrayEvaluator.class, "$$robo$$android_animation_FloatArrayEvaluator$__constructor__", noArgsVoidType(), FloatArrayEvaluator.class), null);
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
     * Same pattern as callConstructor, using slot 3 for the call site and slot 4 for its
     * implementation handle.
     */
    private static void callConstructorWithArray(FloatArrayEvaluator instance, float[] reuseArray) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorWithArrayType(), constructorWithArrayHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, reuseArray);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType constructorWithArrayType() {
        return MethodType.methodType(void.class, FloatArrayEvaluator.class, float[].class);
    }

    private static MethodHandle constructorWithArrayHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // arrayArgVoidType picks the float[] overload of the private constructor body.
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(FloatArrayEvaluator.class, "$$robo$$android_animation_FloatArrayEvaluator$__constructor__", arrayArgVoidType(), FloatArrayEvaluator.class), null);
            } catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(4, null, Linkage.failure(ex));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType arrayArgVoidType() {
        return MethodType.methodType(void.class, float[].class);
    }

    /**
     * Slot 5 caches the site. The cast to float[] must match the site's return type, or
     * invokeExact fails.
     */
    private static float[] callEvaluate(FloatArrayEvaluator instance, float fraction, float[] startValue, float[] endValue) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "evaluate", evaluateSiteType(), evaluateHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (float[]) ((CallSite) linked.get()).getTarget().invokeExact(instance, fraction, startValue, endValue);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Adds the receiver as the first parameter. findSpecial prepends the receiver to evaluateType,
     * so the handle type matches this one.
     */
    private static MethodType evaluateSiteType() {
        return MethodType.methodType(float[].class, FloatArrayEvaluator.class, float.class, float[].class, float[].class);
    }

    private static MethodHandle evaluateHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(FloatArrayEvaluator.class, "$$robo$$android_animation_FloatArrayEvaluator$evaluate", evaluateType(), FloatArrayEvaluator.class), null);
            } catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(6, null, Linkage.failure(ex));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType evaluateType() {
        return MethodType.methodType(float[].class, float.class, float[].class, float[].class);
    }

    /**
     * This site uses bootstrapInit with only lookup, name and type, and passes no implementation
     * handle.
     */
    private static Object callInitializing(FloatArrayEvaluator instance) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Slot 8 holds the handle for bootstrapInit.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(8, null, Linkage.failure(ex));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType initializingType() {
        return MethodType.methodType(Object.class, FloatArrayEvaluator.class);
    }

    /** Caches, per slot, a linked call site or handle, or the error that linking raised. */
    private static final class Linkage {
        /**
         * The size 9 covers slots 0 to 8. A new call site needs its own index and a larger array.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

        final Object value;
        final LinkageError error;

        private Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int n, Object value, LinkageError error) {
            // compareAndSet stores only into an empty slot. The get that follows returns the
            // winner, which may be another thread's entry and not the one just built.
            cells.compareAndSet(n, null, new Linkage(value, error));
            return cells.get(n);
        }

        /**
         * A cached error is thrown again on every use, so one failed link fails every later call
         * through that slot.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args is passed straight to the bootstrap: index 0 the lookup, 1 the name, 2 the expected
         * MethodType.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Rejects a site whose target type differs from the requested one, since
                // invokeExact at the call site would fail on it anyway.
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                // Errors pass through unchanged. Other throwables become BootstrapMethodError, a
                // LinkageError, so callers' catch blocks can cache them.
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
         * A LinkageError cause is returned as is. Otherwise the error type follows the exception:
         * IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
         * NoSuchMethodError, NoSuchFieldException NoSuchFieldError, and any other
         * IncompatibleClassChangeError.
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
            // The new error's cause keeps the exception's own cause, or the exception itself.
            error.initCause(ex.getCause() != null ? ex.getCause() : ex);
            return error;
        }

        /**
         * T is inferred as RuntimeException at each call site, and the cast is erased, so the
         * original throwable leaves unchanged and the compiler asks for no throws clause.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
