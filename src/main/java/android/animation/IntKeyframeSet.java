/*
 * Computes integer animation values from a list of integer keyframes for a given fraction of
 * progress, and sends every public operation through a method-handle call site that is linked
 * lazily. Each public method calls a static invokeX helper. On first use, that helper asks
 * Robolectric's InvokeDynamicSupport.bootstrap for a CallSite built from a handle to a private
 * $$robo$$ method holding the real logic, then calls the site's target with invokeExact. What that
 * target finally runs is decided by the bootstrap. Link results and link errors are cached per
 * call site in the static Linkage cells, so all instances share one linkage. Per-instance state is
 * __robo_data__ plus a value cache for two-keyframe sets, which getIntValue fills and
 * invalidateCache clears.
 */
package android.animation;

import android.animation.Keyframe.IntKeyframe;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Serves both the integer keyframe contract and Robolectric's ShadowedObject contract; the latter
 * only reads __robo_data__ back through $$robo$getData.
 */
@SuppressWarnings("ALL")
public class IntKeyframeSet extends KeyframeSet implements Keyframes.IntKeyframes, ShadowedObject {
    /**
     * Filled once by the initializing call site in $$robo$init. Being transient, it is skipped by
     * Java serialization.
     */
    public transient Object __robo_data__;
    /**
     * Cache for the two-keyframe fast path in getIntValue. These three values are meaningful only
     * after a call has cleared firstTime; deltaValue is lastValue minus firstValue.
     */
    private int firstValue;
    private int lastValue;
    private int deltaValue;

    /**
     * True while the first and last values of a two-keyframe set still have to be cached.
     */
    private boolean firstTime;

    /**
     * Order matters here: super receives the keyframes first, then __robo_data__ is filled, and
     * only then does the constructor body run through call site 0.
     */
    public IntKeyframeSet(IntKeyframe... keyframes) {
        super(keyframes);
        $$robo$init();
        invokeConstructor(this, keyframes);
    }

    /**
     * Runs no constructor call site, so firstTime keeps its default value of false.
     */
    public IntKeyframeSet() {
        $$robo$init();
    }

    /**
     * Arms the cache flag, so the first getIntValue call on a two-keyframe set reads both keyframe
     * values.
     */
    private void $$robo$$android_animation_IntKeyframeSet$__constructor__(IntKeyframe... keyframes) {
        firstTime = true;
    }

    private void __constructor__(IntKeyframe... keyframes) {
        $$robo$$android_animation_IntKeyframeSet$__constructor__(keyframes);
    }

    /**
     * Dispatches through call site 3.
     */
    @Override
    public Object getValue(float fraction) {
        return invokeGetValue(this, fraction);
    }

    /**
     * Calls the public getIntValue, so one getValue call passes through two call sites and returns
     * the int boxed as an Integer.
     */
    private final Object $$robo$$android_animation_IntKeyframeSet$getValue(float fraction) {
        return getIntValue(fraction);
    }

    @Override
    public IntKeyframeSet clone() {
        return invokeClone(this);
    }

    /**
     * Clones each keyframe and casts it back to IntKeyframe, then builds a fresh set through the
     * varargs constructor. Only the copied keyframes are handed on, and the copy starts with its
     * own armed cache. A keyframe that is not an IntKeyframe makes the cast throw
     * ClassCastException.
     */
    private final IntKeyframeSet $$robo$$android_animation_IntKeyframeSet$clone() {
        List<Keyframe> keyframes = mKeyframes;
        int numKeyframes = mKeyframes.size();
        IntKeyframe[] newKeyframes = new IntKeyframe[numKeyframes];
        for (int i = 0; i < numKeyframes; ++i) {
            newKeyframes[i] = (IntKeyframe) keyframes.get(i).clone();
        }
        IntKeyframeSet newSet = new IntKeyframeSet(newKeyframes);
        return newSet;
    }

    @Override
    public void invalidateCache() {
        invokeInvalidateCache(this);
    }

    /**
     * Only re-arms the flag; the cached values are re-read from keyframes 0 and 1 on the next
     * two-keyframe lookup.
     */
    private final void $$robo$$android_animation_IntKeyframeSet$invalidateCache() {
        firstTime = true;
    }

    @Override
    public int getIntValue(float fraction) {
        return invokeGetIntValue(this, fraction);
    }

    /**
     * Maps a fraction to an int in one of four ways: the cached two-keyframe path, extrapolation
     * below 0 from the first pair, extrapolation at or above 1 from the last pair, or a search for
     * the surrounding pair. Without an evaluator, the result is prevValue plus the truncated
     * product of the fraction and the gap, so 10 to 20 at 0.66 gives 10 + (int)6.6 = 16. With an
     * evaluator, its result must be a Number.
     */
    private final int $$robo$$android_animation_IntKeyframeSet$getIntValue(float fraction) {
        // Any set of exactly two keyframes takes this path for every fraction, including ones
        // outside 0 to 1, so the extrapolation branches below apply only to three or more
        // keyframes.
        if (mNumKeyframes == 2) {
            // Reads both values once and reuses them until invalidateCache re-arms the flag.
            if (firstTime) {
                firstTime = false;
                firstValue = ((IntKeyframe) mKeyframes.get(0)).getIntValue();
                lastValue = ((IntKeyframe) mKeyframes.get(1)).getIntValue();
                deltaValue = lastValue - firstValue;
            }
            // The set-wide interpolator reshapes the overall fraction. The keyframes' own
            // interpolators are not consulted on this path.
            if (mInterpolator != null) {
                fraction = mInterpolator.getInterpolation(fraction);
            }
            // Example without an evaluator: values 10 and 30 at fraction 0.25 give 10 + (int)(0.25
            // * 20) = 15.
            if (mEvaluator == null) {
                return firstValue + (int)(fraction * deltaValue);
            } else {
                // The cached ints are autoboxed as the evaluator's start and end values, and its
                // result is narrowed with intValue.
                return ((Number)mEvaluator.evaluate(fraction, firstValue, lastValue)).intValue();
            }
        }
        // Extrapolates from the first two keyframes. Here the second keyframe's interpolator is
        // applied to the raw fraction before the interval is computed. Example: keyframes 0 (value
        // 0) and 0.5 (value 100) at fraction -0.5 give an interval of -1 and a result of -100.
        if (fraction <= 0f) {
            final IntKeyframe prevKeyframe = (IntKeyframe) mKeyframes.get(0);
            final IntKeyframe nextKeyframe = (IntKeyframe) mKeyframes.get(1);
            int prevValue = prevKeyframe.getIntValue();
            int nextValue = nextKeyframe.getIntValue();
            float prevFraction = prevKeyframe.getFraction();
            float nextFraction = nextKeyframe.getFraction();
            final TimeInterpolator interpolator = nextKeyframe.getInterpolator();
            if (interpolator != null) {
                fraction = interpolator.getInterpolation(fraction);
            }
            float intervalFraction = (fraction - prevFraction) / (nextFraction - prevFraction);
            return mEvaluator == null ?
                    prevValue + (int)(intervalFraction * (nextValue - prevValue)) :
                    ((Number)mEvaluator.evaluate(intervalFraction, prevValue, nextValue)).intValue();
        } else if (fraction >= 1f) {
            // Extrapolates from the last two keyframes. Example: keyframes 0.5 (value 100) and 1
            // (value 200) at fraction 1.5 give an interval of (1.5 - 0.5) / 0.5 = 2 and a result
            // of 100 + 200 = 300.
            final IntKeyframe prevKeyframe = (IntKeyframe) mKeyframes.get(mNumKeyframes - 2);
            final IntKeyframe nextKeyframe = (IntKeyframe) mKeyframes.get(mNumKeyframes - 1);
            int prevValue = prevKeyframe.getIntValue();
            int nextValue = nextKeyframe.getIntValue();
            float prevFraction = prevKeyframe.getFraction();
            float nextFraction = nextKeyframe.getFraction();
            final TimeInterpolator interpolator = nextKeyframe.getInterpolator();
            if (interpolator != null) {
                fraction = interpolator.getInterpolation(fraction);
            }
            float intervalFraction = (fraction - prevFraction) / (nextFraction - prevFraction);
            return mEvaluator == null ?
                    prevValue + (int)(intervalFraction * (nextValue - prevValue)) :
                    ((Number)mEvaluator.evaluate(intervalFraction, prevValue, nextValue)).intValue();
        }
        // Walks forward to the first keyframe whose fraction exceeds the input, keeping the one
        // before it as prev. Example: keyframes 0, 0.5 and 1 with values 0, 100 and 200 at 0.75
        // stop at index 2 with an interval of 0.5, giving 150.
        IntKeyframe prevKeyframe = (IntKeyframe) mKeyframes.get(0);
        for (int i = 1; i < mNumKeyframes; ++i) {
            IntKeyframe nextKeyframe = (IntKeyframe) mKeyframes.get(i);
            // The comparison is strict, so a fraction equal to a keyframe's fraction moves on to
            // the next pair and is computed from the start of that interval.
            if (fraction < nextKeyframe.getFraction()) {
                final TimeInterpolator interpolator = nextKeyframe.getInterpolator();
                float intervalFraction = (fraction - prevKeyframe.getFraction()) /
                        (nextKeyframe.getFraction() - prevKeyframe.getFraction());
                int prevValue = prevKeyframe.getIntValue();
                int nextValue = nextKeyframe.getIntValue();
                // Apply interpolator on the proportional duration.
                if (interpolator != null) {
                    intervalFraction = interpolator.getInterpolation(intervalFraction);
                }
                return mEvaluator == null ?
                        prevValue + (int)(intervalFraction * (nextValue - prevValue)) :
                        ((Number)mEvaluator.evaluate(intervalFraction, prevValue,
                                nextValue)).intValue();
            }
            // The loop runs out only when no keyframe fraction exceeds the input; the last
            // keyframe's value is then returned.
            prevKeyframe = nextKeyframe;
        }
        // shouldn't get here
        return ((Number)mKeyframes.get(mNumKeyframes - 1).getValue()).intValue();
    }

    @Override
    public Class getType() {
        return invokeGetType(this);
    }

    /**
     * The animated type is always Integer, matching the boxed values from getValue.
     */
    private final Class $$robo$$android_animation_IntKeyframeSet$getType() {
        return Integer.class;
    }

    /**
     * Fills __robo_data__ through call site 13 while it is null. Once it is non-null, later calls
     * do nothing; a null result leaves it open to another attempt.
     */
    @Override
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    // Each call site is linked once through Robolectric's bootstrap and cached in a Linkage cell.

    private static void invokeConstructor(IntKeyframeSet self, IntKeyframe[] keyframes) {
        // Cell 0 holds the constructor's CallSite, or the LinkageError that linking it produced.
        Linkage linked = Linkage.cells.get(0);
        // Building the site also resolves the bootstrap handle and the target handle. If either is
        // cached as an error, its get() throws a LinkageError, and that error is caught and stored
        // in this cell too.
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                                constructorSiteType(), constructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                // A failed link is stored, so every later construction rethrows the same error
                // instead of relinking. Errors that are not LinkageErrors escape without being
                // stored.
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact requires the call's symbolic type to equal the target type (IntKeyframeSet,
        // IntKeyframe[])void; a mismatch throws WrongMethodTypeException.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, keyframes);
        } catch (Throwable thrown) {
            // pass rethrows the exception unchanged; the throw is there only so the compiler sees
            // that the method ends.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once into cell 1, shared by the six call sites that
     * take a target handle.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Lookup failures such as NoSuchMethodException are converted by failure into the
                // matching LinkageError before being cached.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the arguments passed to site after the handle: a lookup, the site name, the site
     * type, the target handle and an int, which is 0 at every call here.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Carries the receiver as its first parameter, because the handle from findSpecial takes the
     * instance explicitly.
     */
    private static MethodType constructorSiteType() {
        Class<?>[] parameters = {IntKeyframeSet.class, IntKeyframe[].class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial binds the private method without virtual dispatch, so the handle's type is the
     * receiver followed by constructorType's parameters.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(IntKeyframeSet.class, "$$robo$$android_animation_IntKeyframeSet$__constructor__",
                        constructorType(), IntKeyframeSet.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Lists only the declared parameters; findSpecial adds the receiver.
     */
    private static MethodType constructorType() {
        Class<?>[] parameters = {IntKeyframe[].class};
        return MethodType.methodType(void.class, parameters);
    }

    private static Object invokeGetValue(IntKeyframeSet self, float fraction) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getValue", getValueSiteType(),
                                getValueHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            // The (Object) cast fixes the symbolic return type so invokeExact matches the site
            // type (IntKeyframeSet, float)Object.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self, fraction);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType getValueSiteType() {
        Class<?>[] parameters = {IntKeyframeSet.class, float.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodHandle getValueHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(IntKeyframeSet.class, "$$robo$$android_animation_IntKeyframeSet$getValue",
                        getValueType(), IntKeyframeSet.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType getValueType() {
        Class<?>[] parameters = {float.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static IntKeyframeSet invokeClone(IntKeyframeSet self) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "clone", cloneSiteType(),
                                cloneHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            // The cast to IntKeyframeSet is what makes this invokeExact match the site's return
            // type.
            return (IntKeyframeSet) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType cloneSiteType() {
        Class<?>[] parameters = {IntKeyframeSet.class};
        return MethodType.methodType(IntKeyframeSet.class, parameters);
    }

    private static MethodHandle cloneHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(IntKeyframeSet.class, "$$robo$$android_animation_IntKeyframeSet$clone",
                        cloneType(), IntKeyframeSet.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType cloneType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(IntKeyframeSet.class, parameters);
    }

    private static void invokeInvalidateCache(IntKeyframeSet self) {
        // Cells 7 and 8 follow the same scheme as 0 and 2: the site and its target handle are
        // cached separately.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "invalidateCache",
                                invalidateCacheSiteType(), invalidateCacheHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType invalidateCacheSiteType() {
        Class<?>[] parameters = {IntKeyframeSet.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle invalidateCacheHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        MethodHandles.lookup()
                        .findSpecial(IntKeyframeSet.class, "$$robo$$android_animation_IntKeyframeSet$invalidateCache",
                        invalidateCacheType(), IntKeyframeSet.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType invalidateCacheType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    private static int invokeGetIntValue(IntKeyframeSet self, float fraction) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getIntValue",
                                getIntValueSiteType(), getIntValueHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            // The (int) cast keeps the return primitive; casting to Integer instead would not
            // match the int-returning site and would throw WrongMethodTypeException.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(self, fraction);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType getIntValueSiteType() {
        Class<?>[] parameters = {IntKeyframeSet.class, float.class};
        return MethodType.methodType(int.class, parameters);
    }

    private static MethodHandle getIntValueHandle() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        MethodHandles.lookup()
                        .findSpecial(IntKeyframeSet.class, "$$robo$$android_animation_IntKeyframeSet$getIntValue",
                        getIntValueType(), IntKeyframeSet.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(10, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType getIntValueType() {
        Class<?>[] parameters = {float.class};
        return MethodType.methodType(int.class, parameters);
    }

    private static Class invokeGetType(IntKeyframeSet self) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getType", getTypeSiteType(),
                                getTypeHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            // Cells 11 and 12 serve getType the same way.
            return (Class) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType getTypeSiteType() {
        Class<?>[] parameters = {IntKeyframeSet.class};
        return MethodType.methodType(Class.class, parameters);
    }

    private static MethodHandle getTypeHandle() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        MethodHandles.lookup()
                        .findSpecial(IntKeyframeSet.class, "$$robo$$android_animation_IntKeyframeSet$getType",
                        getTypeType(), IntKeyframeSet.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(12, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType getTypeType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(Class.class, parameters);
    }

    /**
     * Uses a separate bootstrap that receives only a lookup, a name and a type, with no target
     * handle, so the target of this site comes entirely from bootstrapInit.
     */
    private static Object invokeInitializing(IntKeyframeSet self) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13,
                        Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing",
                                initializingSiteType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrapInit once into cell 14.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                                initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(14, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * These three parameters line up with the three arguments that invokeInitializing passes to
     * site.
     */
    private static MethodType initBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The site takes the instance and returns the object stored in __robo_data__.
     */
    private static MethodType initializingSiteType() {
        Class<?>[] parameters = {IntKeyframeSet.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Holds either a linked value or the linkage error, one cell per call site.
     */
    private static final class Linkage {
        /**
         * There are 15 cells. Even indices from 0 to 12 pair a call site with the target handle in
         * the next cell (for example 3 and 4 for getValue); cell 1 holds the shared bootstrap, 13
         * the initializing site and 14 its bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(15);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        // The first result stored in a cell wins.
        static Linkage keep(int cell, Object value, LinkageError error) {
            // When two threads link the same site at once, compareAndSet keeps the first stored
            // entry and both threads get that entry back, so all callers use one site.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored LinkageError on every call, which makes a failed link fail the same
         * way each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the requested MethodType in every call here, and the site's target must
         * have exactly that type. A non-CallSite result, a type mismatch or a checked exception is
         * wrapped in BootstrapMethodError; other Errors pass through unchanged.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Reuses a LinkageError cause as is. Otherwise it picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by exception type, with
         * IncompatibleClassChangeError for any other case.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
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
            // The new error's cause is the exception's own cause when there is one, otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The unchecked cast lets checked throwables escape without wrapping, because T is
            // inferred as RuntimeException at each call site.
            throw (T) thrown;
        }
    }
}
