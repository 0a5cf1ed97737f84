/*
 * Interpolates a float animation value from an ordered list of float keyframes for a given
 * fraction, and routes every public member through a lazily linked invokedynamic-style call site.
 * Each public method passes its arguments to a static invoke helper. That helper links a CallSite
 * once, using InvokeDynamicSupport.bootstrap and a handle to the matching private $$robo$$ body,
 * then calls the site's target. Linked sites, handles and linkage errors are cached per slot in
 * Linkage.cells and shared by all instances. Per instance, getFloatValue caches the two endpoint
 * values when there are exactly two keyframes; invalidateCache and the constructor body mark that
 * cache stale.
 */
package android.animation;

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
 * This class holds a collection of FloatKeyframe objects and calculates values between those
 * keyframes for a given animation fraction.
 */
public class FloatKeyframeSet extends KeyframeSet implements Keyframes.FloatKeyframes, ShadowedObject {
    /**
     * Holds the object returned by the "initializing" call site. It is set by $$robo$init only
     * while null and is handed out by $$robo$getData.
     */
    public transient Object __robo_data__;
    /**
     * Only the two-keyframe path of getFloatValue fills these three fields, with deltaValue kept
     * equal to lastValue minus firstValue.
     */
    private float firstValue;
    private float lastValue;
    private float deltaValue;
    /**
     * While true, the next two-keyframe getFloatValue call rereads both endpoint values before it
     * uses them.
     */
    private boolean firstTime;

    /**
     * Only marks the endpoint cache stale, because the public constructor has already passed the
     * keyframes to KeyframeSet.
     */
    private void $$robo$$android_animation_FloatKeyframeSet$__constructor__(Keyframe.FloatKeyframe... keyframes) {
        firstTime = true;
    }

    private final Object $$robo$$android_animation_FloatKeyframeSet$getValue(float fraction) {
        // Goes through the public getFloatValue, so the boxed result also passes through that call
        // site.
        return getFloatValue(fraction);
    }

    /**
     * Deep copy: each keyframe is cloned and cast back to FloatKeyframe, so a non-float element
     * would throw ClassCastException. The copy is built with the public constructor, so its
     * endpoint cache starts stale.
     */
    private final FloatKeyframeSet $$robo$$android_animation_FloatKeyframeSet$clone() {
        List<Keyframe> keyframes = mKeyframes;
        int numKeyframes = mKeyframes.size();
        Keyframe.FloatKeyframe[] newKeyframes = new Keyframe.FloatKeyframe[numKeyframes];
        for (int i = 0; i < numKeyframes; ++i) {
            newKeyframes[i] = (Keyframe.FloatKeyframe) keyframes.get(i).clone();
        }
        FloatKeyframeSet newSet = new FloatKeyframeSet(newKeyframes);
        return newSet;
    }

    /**
     * Needed after keyframe values change, because the two-keyframe path otherwise keeps returning
     * values computed from the old firstValue and lastValue.
     */
    private final void $$robo$$android_animation_FloatKeyframeSet$invalidateCache() {
        firstTime = true;
    }

    /**
     * Picks one of three paths: a cached fast path for exactly two keyframes, extrapolation from
     * the first or last interval for fractions outside (0, 1), and a linear scan for the interval
     * that holds the fraction.
     */
    private final float $$robo$$android_animation_FloatKeyframeSet$getFloatValue(float fraction) {
        // With two keyframes, the set-wide mInterpolator shapes the whole fraction and
        // per-keyframe interpolators are not consulted. Example: values 10 and 30 at fraction
        // 0.25, with no interpolator or evaluator, give 10 + 0.25 * 20 = 15.
        if (mNumKeyframes == 2) {
            if (firstTime) {
                firstTime = false;
                firstValue = ((Keyframe.FloatKeyframe) mKeyframes.get(0)).getFloatValue();
                lastValue = ((Keyframe.FloatKeyframe) mKeyframes.get(1)).getFloatValue();
                deltaValue = lastValue - firstValue;
            }
            if (mInterpolator != null) {
                fraction = mInterpolator.getInterpolation(fraction);
            }
            if (mEvaluator == null) {
                return firstValue + fraction * deltaValue;
            } else {
                // The evaluator gets the already interpolated fraction and the two cached
                // endpoints, and its result must be a Number.
                return ((Number) mEvaluator.evaluate(fraction, firstValue, lastValue)).
                        floatValue();
            }
        }
        // At or below zero, the first interval is extended backwards. The second keyframe's
        // interpolator acts on the raw fraction before normalising. Example: keyframes (0, value
        // 0) and (0.5, value 10) at fraction -0.1 give -0.1 / 0.5 = -0.2, so the result is -2.
        if (fraction <= 0f) {
            final Keyframe.FloatKeyframe prevKeyframe = (Keyframe.FloatKeyframe) mKeyframes.get(0);
            final Keyframe.FloatKeyframe nextKeyframe = (Keyframe.FloatKeyframe) mKeyframes.get(1);
            final float prevValue = prevKeyframe.getFloatValue();
            final float nextValue = nextKeyframe.getFloatValue();
            final float prevFraction = prevKeyframe.getFraction();
            final float nextFraction = nextKeyframe.getFraction();
            final TimeInterpolator interpolator = nextKeyframe.getInterpolator();
            if (interpolator != null) {
                fraction = interpolator.getInterpolation(fraction);
            }
            // If both keyframes share a fraction, the divisor is zero and float division yields
            // infinity or NaN instead of throwing.
            final float intervalFraction = (fraction - prevFraction) / (nextFraction - prevFraction);
            if (mEvaluator == null) {
                return prevValue + intervalFraction * (nextValue - prevValue);
            } else {
                return ((Number) mEvaluator.evaluate(intervalFraction, prevValue, nextValue)).floatValue();
            }
        } else if (fraction >= 1f) {
            // At or above one, the last interval is extended forwards. Example: keyframes (0.5,
            // value 10) and (1, value 20) at fraction 1.2 give (1.2 - 0.5) / 0.5 = 1.4, so the
            // result is 10 + 1.4 * 10 = 24; fraction 1 gives exactly 20.
            final Keyframe.FloatKeyframe prevKeyframe = (Keyframe.FloatKeyframe)
                    mKeyframes.get(mNumKeyframes - 2);
            final Keyframe.FloatKeyframe nextKeyframe = (Keyframe.FloatKeyframe)
                    mKeyframes.get(mNumKeyframes - 1);
            final float prevValue = prevKeyframe.getFloatValue();
            final float nextValue = nextKeyframe.getFloatValue();
            final float prevFraction = prevKeyframe.getFraction();
            final float nextFraction = nextKeyframe.getFraction();
            final TimeInterpolator interpolator = nextKeyframe.getInterpolator();
            if (interpolator != null) {
                fraction = interpolator.getInterpolation(fraction);
            }
            final float intervalFraction = (fraction - prevFraction) / (nextFraction - prevFraction);
            if (mEvaluator == null) {
                return prevValue + intervalFraction * (nextValue - prevValue);
            } else {
                return ((Number) mEvaluator.evaluate(intervalFraction, prevValue, nextValue)).floatValue();
            }
        }
        // The scan relies on keyframes being ordered by fraction. Example: keyframes at 0, 0.5 and
        // 1 with values 0, 10 and 30 at fraction 0.75 skip the first interval, then get an
        // interval fraction of 0.5 and return 10 + 0.5 * 20 = 20.
        Keyframe.FloatKeyframe prevKeyframe = (Keyframe.FloatKeyframe) mKeyframes.get(0);
        for (int i = 1; i < mNumKeyframes; ++i) {
            Keyframe.FloatKeyframe nextKeyframe = (Keyframe.FloatKeyframe) mKeyframes.get(i);
            // The comparison is strict, so a fraction equal to a keyframe's own fraction falls
            // into the following interval with interval fraction 0 and yields that keyframe's
            // value.
            if (fraction < nextKeyframe.getFraction()) {
                final TimeInterpolator interpolator = nextKeyframe.getInterpolator();
                final float intervalFraction = (fraction - prevKeyframe.getFraction()) /
                        (nextKeyframe.getFraction() - prevKeyframe.getFraction());
                final float prevValue = prevKeyframe.getFloatValue();
                final float nextValue = nextKeyframe.getFloatValue();
                // Apply interpolator on the proportional duration.
                if (interpolator != null) {
                    // Unlike the edge paths, here the interpolator shapes the normalised position
                    // inside the interval, not the overall fraction.
                    fraction = interpolator.getInterpolation(intervalFraction);
                } else {
                    fraction = intervalFraction;
                }
                if (mEvaluator == null) {
                    return prevValue + fraction * (nextValue - prevValue);
                } else {
                    return ((Number) mEvaluator.evaluate(fraction, prevValue, nextValue)).floatValue();
                }
            }
            prevKeyframe = nextKeyframe;
        }
        // shouldn't reach here
        return ((Number) mKeyframes.get(mNumKeyframes - 1).getValue()).floatValue();
    }

    /**
     * Always reports Float.class, whatever keyframes are held.
     */
    private final Class $$robo$$android_animation_FloatKeyframeSet$getType() {
        return Float.class;
    }

    private void __constructor__(Keyframe.FloatKeyframe... keyframes) {
        $$robo$$android_animation_FloatKeyframeSet$__constructor__(keyframes);
    }

    /**
     * The superclass stores the keyframes first, then $$robo$init sets __robo_data__, and only
     * then does the constructor body run through its call site.
     */
    public FloatKeyframeSet(Keyframe.FloatKeyframe... keyframes) {
        super(keyframes);
        $$robo$init();
        invokeConstructor(this, keyframes);
    }

    @Override
    public Object getValue(float fraction) {
        // All public overrides here delegate the same way, so their behaviour is whatever target
        // InvokeDynamicSupport.bootstrap binds, given the private body's handle.
        return invokeGetValue(this, fraction);
    }

    @Override
    public FloatKeyframeSet clone() {
        return invokeClone(this);
    }

    @Override
    public void invalidateCache() {
        invokeInvalidateCache(this);
    }

    @Override
    public float getFloatValue(float fraction) {
        return invokeGetFloatValue(this, fraction);
    }

    @Override
    public Class getType() {
        return invokeGetType(this);
    }

    /**
     * Sets up only the robo data. No keyframes are passed to the superclass and firstTime keeps
     * its default false.
     */
    public FloatKeyframeSet() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check keeps the first initializing result if this method runs more than once on
        // an instance.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    // Each public member is dispatched through a call site bound lazily by Robolectric's bootstrap.
    private static void invokeConstructor(FloatKeyframeSet self, Keyframe.FloatKeyframe[] keyframes) {
        // Linking pattern shared by every invoke helper: read the slot, link on a miss, and store
        // the outcome with keep. A linkage error is stored too, so every later call rethrows the
        // same error without linking again.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                                constructorSiteType(), constructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, keyframes);
        } catch (Throwable thrown) {
            // Any throwable from the target, checked or not, propagates unchanged because pass
            // rethrows it without wrapping.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 holds the static bootstrap handle shared by all member sites, with type (Lookup,
     * String, MethodType, MethodHandle, int) returning CallSite.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is turned into a LinkageError so it can be cached and later
                // thrown unchecked by get.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * A site type is the body type with the receiver prepended as the first parameter, compared
     * with constructorType.
     */
    private static MethodType constructorSiteType() {
        Class<?>[] parameters = {FloatKeyframeSet.class, Keyframe.FloatKeyframe[].class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with this class as caller binds the private body directly, without virtual
     * dispatch. Its receiver becomes the first parameter, so the handle type equals
     * constructorSiteType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(FloatKeyframeSet.class,
                        "$$robo$$android_animation_FloatKeyframeSet$__constructor__", constructorType(),
                        FloatKeyframeSet.class),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {Keyframe.FloatKeyframe[].class};
        return MethodType.methodType(void.class, parameters);
    }

    private static Object invokeGetValue(FloatKeyframeSet self, float fraction) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getValue", getValueSiteType(),
                                getValueHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            // The Object cast makes the invocation's return type match the site type exactly, as
            // invokeExact requires.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self, fraction);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType getValueSiteType() {
        Class<?>[] parameters = {FloatKeyframeSet.class, float.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodHandle getValueHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(FloatKeyframeSet.class, "$$robo$$android_animation_FloatKeyframeSet$getValue",
                        getValueType(), FloatKeyframeSet.class), null);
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

    private static FloatKeyframeSet invokeClone(FloatKeyframeSet self) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "clone", cloneSiteType(),
                                cloneHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (FloatKeyframeSet) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType cloneSiteType() {
        Class<?>[] parameters = {FloatKeyframeSet.class};
        return MethodType.methodType(FloatKeyframeSet.class, parameters);
    }

    private static MethodHandle cloneHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(FloatKeyframeSet.class, "$$robo$$android_animation_FloatKeyframeSet$clone",
                        cloneType(), FloatKeyframeSet.class), null);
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
        return MethodType.methodType(FloatKeyframeSet.class, parameters);
    }

    private static void invokeInvalidateCache(FloatKeyframeSet self) {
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
        Class<?>[] parameters = {FloatKeyframeSet.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle invalidateCacheHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        MethodHandles.lookup()
                        .findSpecial(FloatKeyframeSet.class,
                        "$$robo$$android_animation_FloatKeyframeSet$invalidateCache", invalidateCacheType(),
                        FloatKeyframeSet.class),
                        null);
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

    private static float invokeGetFloatValue(FloatKeyframeSet self, float fraction) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getFloatValue",
                                getFloatValueSiteType(), getFloatValueHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            // The primitive float cast is required so that invokeExact sees a float return type
            // rather than Object.
            return (float) ((CallSite) linked.get()).getTarget().invokeExact(self, fraction);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType getFloatValueSiteType() {
        Class<?>[] parameters = {FloatKeyframeSet.class, float.class};
        return MethodType.methodType(float.class, parameters);
    }

    private static MethodHandle getFloatValueHandle() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        MethodHandles.lookup()
                        .findSpecial(FloatKeyframeSet.class, "$$robo$$android_animation_FloatKeyframeSet$getFloatValue",
                        getFloatValueType(), FloatKeyframeSet.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(10, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType getFloatValueType() {
        Class<?>[] parameters = {float.class};
        return MethodType.methodType(float.class, parameters);
    }

    private static Class invokeGetType(FloatKeyframeSet self) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getType", getTypeSiteType(),
                                getTypeHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (Class) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType getTypeSiteType() {
        Class<?>[] parameters = {FloatKeyframeSet.class};
        return MethodType.methodType(Class.class, parameters);
    }

    private static MethodHandle getTypeHandle() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        MethodHandles.lookup()
                        .findSpecial(FloatKeyframeSet.class, "$$robo$$android_animation_FloatKeyframeSet$getType",
                        getTypeType(), FloatKeyframeSet.class), null);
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
     * Unlike the member sites, this one is linked with bootstrapInit and only lookup, name and
     * type, with no body handle. Its result becomes __robo_data__.
     */
    private static Object invokeInitializing(FloatKeyframeSet self) {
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

    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                                initBootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(14, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingSiteType() {
        Class<?>[] parameters = {FloatKeyframeSet.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /** Caches each linked call site, handle or linkage failure in its own cell. */
    private static final class Linkage {
        /**
         * Fifteen slots: 0 to 2 are the constructor site, the bootstrap and the constructor
         * handle. Pairs 3/4, 5/6, 7/8, 9/10 and 11/12 are the site and handle for getValue, clone,
         * invalidateCache, getFloatValue and getType. 13 and 14 are the initializing site and its
         * bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(15);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet writes only into an empty slot, and the slot is then reread, so threads
         * racing to link all use the first stored result and the losers' results are dropped.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A stored failure is rethrown on every call, so one failed link fails all later
                // uses of that slot.
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, site type, ...) and returns the CallSite only if
         * its target type equals arguments[2]. This mirrors the checks the JVM makes when it links
         * invokedynamic.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Without this check, a mismatched target would only surface later as a
                // WrongMethodTypeException from invokeExact.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through unchanged, while other throwables are wrapped in
                // BootstrapMethodError, a LinkageError that the callers' catch blocks cache.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is Lookup and that has at least two
         * parameters. It invokes the bootstrap and passes the result through an identity handle of
         * type arguments[2], which converts the value to that class or fails.
         */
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is reused as it stands.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // The later checks override this default. Example: a NoSuchMethodException with no
            // cause becomes a NoSuchMethodError whose cause is that exception.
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

        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // T is inferred as RuntimeException at each call site, so checked throwables escape
            // without a throws clause. The RuntimeException return type lets callers write "throw
            // pass(...)" to end control flow, though the method itself never returns.
            throw (T) thrown;
        }
    }
}
