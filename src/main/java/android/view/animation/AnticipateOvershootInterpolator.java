/*
 * Computes an anticipate-then-overshoot easing curve from a single tension value, and routes every
 * public constructor and both interpolator methods through lazily linked java.lang.invoke call
 * sites. Each public constructor first runs $$robo$init, which fills __robo_data__ once, and then
 * calls a static invoke* helper. On first use, that helper links a CallSite through an
 * InvokeDynamicSupport bootstrap and then invokes the site's target with the same arguments. The
 * targets handed to the bootstraps are the private $$robo$$ bodies: the constructor bodies set
 * mTension, and the getInterpolation body evaluates the curve from it. Linked sites, method
 * handles and link failures are cached per slot in Linkage.cells, and each slot is written at most
 * once.
 */
package android.view.animation;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.android.internal.R;
import com.android.internal.view.animation.HasNativeInterpolator;
import com.android.internal.view.animation.NativeInterpolatorFactory;
import com.android.internal.view.animation.NativeInterpolatorFactoryHelper;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * An interpolator where the change first moves backward, then flings forward,
 * overshoots the target value and finally comes back to it.
 */
@HasNativeInterpolator
public class AnticipateOvershootInterpolator extends BaseInterpolator
        implements NativeInterpolatorFactory, ShadowedObject {
    /**
     * Single curve parameter, read by getInterpolation and passed to the native factory. Each
     * constructor body stores the product of its inputs here, so the default 3.0f equals the 2 ×
     * 1.5 product that the attribute constructor falls back to.
     */
    private float mTension;

    // ===== Injected Robolectric instrumentation =====
    public transient Object __robo_data__;

    @Override
    protected void $$robo$init() {
        // The null check makes repeated calls harmless. The Context constructor reaches this
        // through the Resources constructor and then calls it again, but only the first call
        // invokes the initializing site.
        if (__robo_data__ == null) {
            __robo_data__ = AnticipateOvershootInterpolator.invokeInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        // Returns whatever $$robo$init stored, or null if it has not run on this instance.
        return __robo_data__;
    }

    /**
     * Immutable record of one link attempt: either a resolved value (a CallSite or MethodHandle)
     * or the LinkageError raised while resolving it. A stored record is never replaced, because
     * keep only writes into an empty slot.
     */
    private static final class Linkage {
        /**
         * Twenty-two slots, one per lazily resolved item; each index from 0 to 21 is used by
         * exactly one helper below. Adding a site therefore means enlarging this array and using a
         * new index.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(22);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet from null means the first thread to store a result wins. A thread that
            // lost the race drops its own result and returns the stored one, so all callers share
            // the same CallSite or the same error.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            // Rethrows the cached error on every call, so a slot that failed to link fails the
            // same way each time instead of retrying.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap whose args are lookup, name, expected MethodType and, for some sites,
         * more values. The result is accepted only if it is a CallSite whose target type equals
         * args[2] exactly.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) value).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Converts a reflective lookup failure into a LinkageError so it can be cached in a slot.
         * A cause that already is a LinkageError is returned as is; otherwise the exception type
         * picks the subclass, defaulting to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reflective) {
            if (reflective.getCause() instanceof LinkageError) return (LinkageError) reflective.getCause();
            LinkageError error = new IncompatibleClassChangeError(reflective.getMessage());
            // The later checks overwrite the default. For example, a NoSuchMethodException from
            // findSpecial becomes a NoSuchMethodError carrying the same message.
            if (reflective instanceof IllegalAccessException) error = new IllegalAccessError(reflective.getMessage());
            if (reflective instanceof NoSuchMethodException) error = new NoSuchMethodError(reflective.getMessage());
            if (reflective instanceof NoSuchFieldException) error = new NoSuchFieldError(reflective.getMessage());
            // Chains the underlying cause when there is one, else the reflective exception itself,
            // so the lookup's stack trace stays reachable.
            error.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
            return error;
        }

        /**
         * Throws any throwable, checked or not, without wrapping, because the cast to T is erased.
         * It never returns; the RuntimeException return type only lets callers write throw
         * pass(...) so the compiler sees the catch block end.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private void $$robo$$android_view_animation_AnticipateOvershootInterpolator$__constructor__() {
        // Default tension, the same value the single-float body gives for tension 2 (2 × 1.5).
        mTension = 3.0f;
    }

    /**
     * Scales the given tension by 1.5, so tension 2 gives 3 and tension 0 gives 0. With 0, both
     * curve halves reduce to plain cubics t³ with no dip or overshoot.
     */
    private void $$robo$$android_view_animation_AnticipateOvershootInterpolator$__constructor__(float tension) {
        mTension = tension * 1.5f;
    }

    private void $$robo$$android_view_animation_AnticipateOvershootInterpolator$__constructor__(float tension, float extraTension) {
        // Stores the product directly. For example, 2 and 1.5 give 3, the same curve as the
        // no-argument constructor.
        mTension = tension * extraTension;
    }

    /**
     * Empty, because the public Context constructor has already delegated to the Resources
     * constructor, whose body set mTension.
     */
    private void $$robo$$android_view_animation_AnticipateOvershootInterpolator$__constructor__(Context context, AttributeSet attrs) {
    }

    private void $$robo$$android_view_animation_AnticipateOvershootInterpolator$__constructor__(Resources res, Resources.Theme theme, AttributeSet attrs) {
        TypedArray a;
        // With a theme, attributes are resolved through it. Without one, res.obtainAttributes
        // reads them unthemed, so a null theme is accepted but res must then be non-null.
        if (theme != null) {
            a = theme.obtainStyledAttributes(attrs, R.styleable.AnticipateOvershootInterpolator, 0, 0);
        } else {
            a = res.obtainAttributes(attrs, R.styleable.AnticipateOvershootInterpolator);
        }
        // Multiplies the first two styleable entries. With neither attribute set, the defaults
        // give 2 × 1.5 = 3, the same as the no-argument constructor.
        mTension = a.getFloat(0, 2f) * a.getFloat(1, 1.5f);
        // Copies the attributes' changing configurations before recycle, since the TypedArray must
        // not be read after it is recycled.
        setChangingConfiguration((a.getChangingConfigurations()));
        a.recycle();
    }

    private static final float $$robo$$android_view_animation_AnticipateOvershootInterpolator$a(float t, float s) {
        // Cubic t²((s + 1)t − s), used on t in [0, 1]. It is 0 at 0 and 1 at 1, and for s > 0 it
        // dips below 0 in between; for example a(0.5, 3) = 0.25 × (2 − 3) = −0.25.
        return t * t * ((s + 1) * t - s);
    }

    private static final float $$robo$$android_view_animation_AnticipateOvershootInterpolator$o(float t, float s) {
        // Cubic t²((s + 1)t + s), used on t in [−1, 0]. o(0, s) = 0 and o(−1, s) = −1, and for s >
        // 0 it rises above 0 in between; for example o(−0.5, 3) = 0.25 × (−2 + 3) = 0.25.
        return t * t * ((s + 1) * t + s);
    }

    /**
     * Halves meet at 0.5. With mTension 3: t = 0.25 gives 0.5 × a(0.5) = −0.125 (backward), t =
     * 0.5 gives 0.5 × (o(−1) + 2) = 0.5, t = 0.75 gives 0.5 × (0.25 + 2) = 1.125 (overshoot), and
     * t = 1 gives 1. Inputs are not clamped, so values outside 0 to 1 follow the cubics outward.
     */
    private final float $$robo$$android_view_animation_AnticipateOvershootInterpolator$getInterpolation(float t) {
        // a(t, s) = t * t * ((s + 1) * t - s)
        // o(t, s) = t * t * ((s + 1) * t + s)
        // f(t) = 0.5 * a(t * 2, tension * extraTension), when t < 0.5
        // f(t) = 0.5 * (o(t * 2 - 2, tension * extraTension) + 2), when t <= 1.0
        if (t < 0.5f) return 0.5f * a(t * 2f, mTension);
        else return 0.5f * (o(t * 2f - 2f, mTension) + 2f);
    }

    private final long $$robo$$android_view_animation_AnticipateOvershootInterpolator$createNativeInterpolator() {
        // Passes only mTension to the factory helper and returns its long result unchanged.
        return NativeInterpolatorFactoryHelper.createAnticipateOvershootInterpolator(mTension);
    }

    private void __constructor__() {
        // Forwards to the no-argument body. The call sites below bind the $$robo$$ bodies by name
        // and type, not this method.
        $$robo$$android_view_animation_AnticipateOvershootInterpolator$__constructor__();
    }

    public AnticipateOvershootInterpolator() {
        super();
        // Sets __robo_data__ before the constructor body is dispatched, so the data already exists
        // while mTension is assigned.
        this.$$robo$init();
        // Dispatches through site slot 0 to the no-argument body.
        AnticipateOvershootInterpolator.invokeNoArgConstructor(this);
    }

    private void __constructor__(float tension) {
        $$robo$$android_view_animation_AnticipateOvershootInterpolator$__constructor__(tension);
    }

    /**
     * @param tension Amount of anticipation/overshoot. When tension equals 0.0f,
     *                there is no anticipation/overshoot and the interpolator becomes
     *                a simple acceleration/deceleration interpolator.
     */
    public AnticipateOvershootInterpolator(float tension) {
        super();
        this.$$robo$init();
        // Dispatches through site slot 3 to the single-float body.
        AnticipateOvershootInterpolator.invokeFloatConstructor(this, tension);
    }

    private void __constructor__(float tension, float extraTension) {
        $$robo$$android_view_animation_AnticipateOvershootInterpolator$__constructor__(tension, extraTension);
    }

    /**
     * @param tension Amount of anticipation/overshoot.
     * @param extraTension Amount by which to multiply the tension.
     */
    public AnticipateOvershootInterpolator(float tension, float extraTension) {
        super();
        this.$$robo$init();
        // Dispatches through site slot 5 to the two-float body.
        AnticipateOvershootInterpolator.invokeFloatFloatConstructor(this, tension, extraTension);
    }

    private void __constructor__(Context context, AttributeSet attrs) {
        $$robo$$android_view_animation_AnticipateOvershootInterpolator$__constructor__(context, attrs);
    }

    public AnticipateOvershootInterpolator(Context context, AttributeSet attrs) {
        // context must be non-null, since both getters dereference it. Delegating runs super(),
        // $$robo$init and the attribute read first; the $$robo$init call below then finds
        // __robo_data__ already set.
        this(context.getResources(), context.getTheme(), attrs);
        this.$$robo$init();
        // Reaches the empty Context body through site slot 7, so mTension keeps the value read
        // from the attributes.
        AnticipateOvershootInterpolator.invokeContextConstructor(this, context, attrs);
    }

    private void __constructor__(Resources res, Resources.Theme theme, AttributeSet attrs) {
        $$robo$$android_view_animation_AnticipateOvershootInterpolator$__constructor__(res, theme, attrs);
    }

    /** @hide */
    public AnticipateOvershootInterpolator(Resources res, Resources.Theme theme, AttributeSet attrs) {
        super();
        this.$$robo$init();
        // Dispatches through site slot 9. theme may be null here, and the body picks themed or
        // unthemed reading.
        AnticipateOvershootInterpolator.invokeResourcesConstructor(this, res, theme, attrs);
    }

    private static float a(float t, float s) {
        // Static curve helpers also go through call sites. These use the bootstrapStatic method
        // instead of bootstrap and resolve to the $$robo$$ a body.
        return AnticipateOvershootInterpolator.invokeAccelerate(t, s);
    }

    private static float o(float t, float s) {
        // Same static routing as a, resolving to the $$robo$$ o body through slots 14 and 15.
        return AnticipateOvershootInterpolator.invokeOvershoot(t, s);
    }

    @Override
    public float getInterpolation(float t) {
        // Routes through slot 16 to the private getInterpolation body. The curve itself then
        // reaches a and o through their own sites.
        return AnticipateOvershootInterpolator.invokeGetInterpolation(this, t);
    }

    /** @hide */
    @Override
    public long createNativeInterpolator() {
        // Routes through slot 18 to the private body that calls the native factory helper.
        return AnticipateOvershootInterpolator.invokeCreateNativeInterpolator(this);
    }

    /**
     * Links slot 0 on first use. The bootstrap receives the lookup, the name __constructor__, the
     * site type (instance) → void, the body handle and a trailing 0. A LinkageError from linking
     * is stored in this slot too, including one rethrown from the bootstrap or handle slot, so
     * later constructions rethrow it without retrying.
     */
    private static void invokeNoArgConstructor(AnticipateOvershootInterpolator instance) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(AnticipateOvershootInterpolator.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", AnticipateOvershootInterpolator.noArgConstructorSiteType(), AnticipateOvershootInterpolator.noArgConstructorHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        // invokeExact requires the static argument types to match the site type exactly, so
        // instance must stay typed as AnticipateOvershootInterpolator.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable throwable) {
            // Any exception from the body, checked or not, propagates unchanged through pass.
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Caches in slot 1 the InvokeDynamicSupport.bootstrap handle. It is shared by the five
     * constructor sites and the getInterpolation and createNativeInterpolator sites.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", AnticipateOvershootInterpolator.bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // The same five parameters are used to find bootstrapStatic in slot 12. findStatic
        // succeeds only if each bootstrap has exactly this signature.
        Class<?>[] args = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, args);
    }

    private static MethodType noArgConstructorSiteType() {
        // The receiver comes first because a findSpecial handle for a private instance method
        // takes the instance as its leading argument.
        Class<?>[] args = {AnticipateOvershootInterpolator.class};
        return MethodType.methodType(Void.TYPE, args);
    }

    private static MethodHandle noArgConstructorHandle() {
        // findSpecial with this class as the special caller binds the private body without virtual
        // dispatch. The handle type () → void gains the receiver, becoming
        // (AnticipateOvershootInterpolator) → void to match the site type.
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(AnticipateOvershootInterpolator.class, "$$robo$$android_view_animation_AnticipateOvershootInterpolator$__constructor__", AnticipateOvershootInterpolator.noArgConstructorHandleType(), AnticipateOvershootInterpolator.class), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType noArgConstructorHandleType() {
        Class<?>[] args = {};
        return MethodType.methodType(Void.TYPE, args);
    }

    /**
     * Same link-then-invoke sequence as the no-argument case, using site slot 3 and handle slot 4.
     * tension is passed through invokeExact as a primitive, so its static type must stay float.
     */
    private static void invokeFloatConstructor(AnticipateOvershootInterpolator instance, float tension) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(AnticipateOvershootInterpolator.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", AnticipateOvershootInterpolator.floatConstructorSiteType(), AnticipateOvershootInterpolator.floatConstructorHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance, tension);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType floatConstructorSiteType() {
        Class<?>[] args = {AnticipateOvershootInterpolator.class, float.class};
        return MethodType.methodType(Void.TYPE, args);
    }

    private static MethodHandle floatConstructorHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                // The (float) → void type selects this overload among the overloaded $$robo$$
                // constructor bodies of the same name.
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(AnticipateOvershootInterpolator.class, "$$robo$$android_view_animation_AnticipateOvershootInterpolator$__constructor__", AnticipateOvershootInterpolator.floatConstructorHandleType(), AnticipateOvershootInterpolator.class), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType floatConstructorHandleType() {
        Class<?>[] args = {float.class};
        return MethodType.methodType(Void.TYPE, args);
    }

    /**
     * Same sequence as the other constructors, using site slot 5 and handle slot 6.
     */
    private static void invokeFloatFloatConstructor(AnticipateOvershootInterpolator instance, float tension, float extraTension) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(AnticipateOvershootInterpolator.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", AnticipateOvershootInterpolator.floatFloatConstructorSiteType(), AnticipateOvershootInterpolator.floatFloatConstructorHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance, tension, extraTension);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType floatFloatConstructorSiteType() {
        Class<?>[] args = {AnticipateOvershootInterpolator.class, float.class, float.class};
        return MethodType.methodType(Void.TYPE, args);
    }

    private static MethodHandle floatFloatConstructorHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                // The (float, float) → void type selects the two-argument overload.
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(AnticipateOvershootInterpolator.class, "$$robo$$android_view_animation_AnticipateOvershootInterpolator$__constructor__", AnticipateOvershootInterpolator.floatFloatConstructorHandleType(), AnticipateOvershootInterpolator.class), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType floatFloatConstructorHandleType() {
        Class<?>[] args = {float.class, float.class};
        return MethodType.methodType(Void.TYPE, args);
    }

    /**
     * Same sequence, using site slot 7 and handle slot 8.
     */
    private static void invokeContextConstructor(AnticipateOvershootInterpolator instance, Context context, AttributeSet attributeSet) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(AnticipateOvershootInterpolator.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", AnticipateOvershootInterpolator.contextConstructorSiteType(), AnticipateOvershootInterpolator.contextConstructorHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(7, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance, context, attributeSet);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType contextConstructorSiteType() {
        Class<?>[] args = {AnticipateOvershootInterpolator.class, Context.class, AttributeSet.class};
        return MethodType.methodType(Void.TYPE, args);
    }

    private static MethodHandle contextConstructorHandle() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                // Resolves the empty (Context, AttributeSet) body.
                linkage = Linkage.keep(8, MethodHandles.lookup().findSpecial(AnticipateOvershootInterpolator.class, "$$robo$$android_view_animation_AnticipateOvershootInterpolator$__constructor__", AnticipateOvershootInterpolator.contextConstructorHandleType(), AnticipateOvershootInterpolator.class), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType contextConstructorHandleType() {
        Class<?>[] args = {Context.class, AttributeSet.class};
        return MethodType.methodType(Void.TYPE, args);
    }

    /**
     * Same sequence, using site slot 9 and handle slot 10. A null theme is passed through
     * unchanged.
     */
    private static void invokeResourcesConstructor(AnticipateOvershootInterpolator instance, Resources resources, Resources.Theme theme, AttributeSet attributeSet) {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(9, Linkage.site(AnticipateOvershootInterpolator.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", AnticipateOvershootInterpolator.resourcesConstructorSiteType(), AnticipateOvershootInterpolator.resourcesConstructorHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(9, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance, resources, theme, attributeSet);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType resourcesConstructorSiteType() {
        Class<?>[] args = {AnticipateOvershootInterpolator.class, Resources.class, Resources.Theme.class, AttributeSet.class};
        return MethodType.methodType(Void.TYPE, args);
    }

    private static MethodHandle resourcesConstructorHandle() {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                // The (Resources, Theme, AttributeSet) → void type selects the attribute-reading
                // body.
                linkage = Linkage.keep(10, MethodHandles.lookup().findSpecial(AnticipateOvershootInterpolator.class, "$$robo$$android_view_animation_AnticipateOvershootInterpolator$__constructor__", AnticipateOvershootInterpolator.resourcesConstructorHandleType(), AnticipateOvershootInterpolator.class), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(10, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(10, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType resourcesConstructorHandleType() {
        Class<?>[] args = {Resources.class, Resources.Theme.class, AttributeSet.class};
        return MethodType.methodType(Void.TYPE, args);
    }

    /**
     * Links slot 11 with the static bootstrap and the name a. site requires the returned target to
     * have exactly floatPairType.
     */
    private static float invokeAccelerate(float t, float s) {
        Linkage linkage = Linkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(11, Linkage.site(AnticipateOvershootInterpolator.staticBootstrapHandle(), MethodHandles.lookup(), "a", AnticipateOvershootInterpolator.floatPairType(), AnticipateOvershootInterpolator.accelerateHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(11, null, error);
            }
        }
        try {
            // The float cast fixes the return type that invokeExact checks; without it the call
            // would not match (float, float) → float.
            return (float) ((CallSite) linkage.get()).getTarget().invokeExact(t, s);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Caches in slot 12 the bootstrapStatic handle, which is used only by the a and o sites.
     */
    private static MethodHandle staticBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(12, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapStatic", AnticipateOvershootInterpolator.bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(12, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(12, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType floatPairType() {
        // Serves both as the site type and as the handle type for a and o, because static methods
        // take no receiver.
        Class<?>[] args = {float.class, float.class};
        return MethodType.methodType(float.class, args);
    }

    /**
     * Slot 13 holds a findStatic handle to the static a body.
     */
    private static MethodHandle accelerateHandle() {
        Linkage linkage = Linkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(13, MethodHandles.lookup().findStatic(AnticipateOvershootInterpolator.class, "$$robo$$android_view_animation_AnticipateOvershootInterpolator$a", AnticipateOvershootInterpolator.floatPairType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(13, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(13, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Same as invokeAccelerate, using site slot 14, the name o and handle slot 15.
     */
    private static float invokeOvershoot(float t, float s) {
        Linkage linkage = Linkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(14, Linkage.site(AnticipateOvershootInterpolator.staticBootstrapHandle(), MethodHandles.lookup(), "o", AnticipateOvershootInterpolator.floatPairType(), AnticipateOvershootInterpolator.overshootHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(14, null, error);
            }
        }
        try {
            return (float) ((CallSite) linkage.get()).getTarget().invokeExact(t, s);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 15 holds a findStatic handle to the static o body.
     */
    private static MethodHandle overshootHandle() {
        Linkage linkage = Linkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(15, MethodHandles.lookup().findStatic(AnticipateOvershootInterpolator.class, "$$robo$$android_view_animation_AnticipateOvershootInterpolator$o", AnticipateOvershootInterpolator.floatPairType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(15, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(15, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Links slot 16 to the getInterpolation body. After linking, each call costs one
     * AtomicReferenceArray read plus an invokeExact, with no further resolution.
     */
    private static float invokeGetInterpolation(AnticipateOvershootInterpolator instance, float t) {
        Linkage linkage = Linkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(16, Linkage.site(AnticipateOvershootInterpolator.bootstrapHandle(), MethodHandles.lookup(), "getInterpolation", AnticipateOvershootInterpolator.getInterpolationSiteType(), AnticipateOvershootInterpolator.getInterpolationHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(16, null, error);
            }
        }
        try {
            return (float) ((CallSite) linkage.get()).getTarget().invokeExact(instance, t);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType getInterpolationSiteType() {
        // (instance, float) → float, the receiver-first form of the body's (float) → float handle.
        Class<?>[] args = {AnticipateOvershootInterpolator.class, float.class};
        return MethodType.methodType(float.class, args);
    }

    /**
     * Slot 17 holds a findSpecial handle to the private getInterpolation body.
     */
    private static MethodHandle getInterpolationHandle() {
        Linkage linkage = Linkage.cells.get(17);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(17, MethodHandles.lookup().findSpecial(AnticipateOvershootInterpolator.class, "$$robo$$android_view_animation_AnticipateOvershootInterpolator$getInterpolation", AnticipateOvershootInterpolator.getInterpolationHandleType(), AnticipateOvershootInterpolator.class), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(17, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(17, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType getInterpolationHandleType() {
        Class<?>[] args = {float.class};
        return MethodType.methodType(float.class, args);
    }

    /**
     * Links slot 18. The long cast on the result is needed for invokeExact to match the long
     * return type.
     */
    private static long invokeCreateNativeInterpolator(AnticipateOvershootInterpolator instance) {
        Linkage linkage = Linkage.cells.get(18);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(18, Linkage.site(AnticipateOvershootInterpolator.bootstrapHandle(), MethodHandles.lookup(), "createNativeInterpolator", AnticipateOvershootInterpolator.createNativeInterpolatorSiteType(), AnticipateOvershootInterpolator.createNativeInterpolatorHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(18, null, error);
            }
        }
        try {
            return (long) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType createNativeInterpolatorSiteType() {
        Class<?>[] args = {AnticipateOvershootInterpolator.class};
        // Long.TYPE is the primitive long class, matching the body's long return type.
        return MethodType.methodType(Long.TYPE, args);
    }

    /**
     * Slot 19 holds a findSpecial handle to the private createNativeInterpolator body.
     */
    private static MethodHandle createNativeInterpolatorHandle() {
        Linkage linkage = Linkage.cells.get(19);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(19, MethodHandles.lookup().findSpecial(AnticipateOvershootInterpolator.class, "$$robo$$android_view_animation_AnticipateOvershootInterpolator$createNativeInterpolator", AnticipateOvershootInterpolator.createNativeInterpolatorHandleType(), AnticipateOvershootInterpolator.class), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(19, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(19, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType createNativeInterpolatorHandleType() {
        Class<?>[] args = {};
        return MethodType.methodType(Long.TYPE, args);
    }

    /**
     * Links slot 20 with bootstrapInit, passing only lookup, name and type, with no target handle
     * or trailing int. The Object returned by the target becomes __robo_data__.
     */
    private static Object invokeInitializing(AnticipateOvershootInterpolator instance) {
        Linkage linkage = Linkage.cells.get(20);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(20, Linkage.site(AnticipateOvershootInterpolator.bootstrapInitHandle(), MethodHandles.lookup(), "initializing", AnticipateOvershootInterpolator.initializingSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(20, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Caches in slot 21 the bootstrapInit handle, found with the three-parameter
     * bootstrapInitType.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linkage = Linkage.cells.get(21);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(21, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", AnticipateOvershootInterpolator.bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(21, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(21, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] args = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, args);
    }

    private static MethodType initializingSiteType() {
        // (instance) → Object, matching the (Object) cast on the invokeExact result in
        // invokeInitializing.
        Class<?>[] args = {AnticipateOvershootInterpolator.class};
        return MethodType.methodType(Object.class, args);
    }
}
