/*
 * Maps animation progress onto a half cosine curve that starts and ends slowly and moves fastest
 * in the middle, and also supplies a long value from the native interpolator factory helper. No
 * public constructor or method runs its body directly: each one first ensures per-instance data
 * through $$robo$init, then calls a static helper that links a CallSite once through Robolectric's
 * InvokeDynamicSupport bootstrap and invokes that site's target with the receiver and arguments.
 * The bootstrap is given a direct handle to the matching private $$robo$$ method, which holds the
 * real body, so the linked site decides what finally runs. Resolved sites and handles are cached
 * in the static Linkage cells at fixed indexes, and so are linkage errors, so all instances share
 * them and a failed link fails the same way on every later call.
 */
package android.view.animation;

import android.content.Context;
import android.util.AttributeSet;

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
 * An interpolator where the rate of change starts and ends slowly but
 * accelerates through the middle.
 *
 */
@HasNativeInterpolator
public class AccelerateDecelerateInterpolator extends BaseInterpolator
        implements NativeInterpolatorFactory, ShadowedObject {
    /**
     * Real body of the no-argument constructor, which is empty; it is reached through the handle
     * stored in cell 2.
     */
    private void $$robo$$android_view_animation_AccelerateDecelerateInterpolator$__constructor__() {
    }

    private void $$robo$$android_view_animation_AccelerateDecelerateInterpolator$__constructor__(Context context,
            AttributeSet attrs) {
    }

    /**
     * cos((x+1)π)/2 + 0.5 gives 0 at x=0 (cos π = -1), 0.5 at x=0.5 (cos 1.5π = 0) and 1 at x=1
     * (cos 2π = 1); x=0.25 gives about 0.146, so progress is slow near both ends.
     */
    private final float $$robo$$android_view_animation_AccelerateDecelerateInterpolator$getInterpolation(float input) {
        return (float) (Math.cos((input + 1.0F) * Math.PI) / 2.0) + 0.5F;
    }

    /**
     * Reached through the handle in cell 8; it returns whatever value the helper creates for this
     * curve.
     */
    private final long $$robo$$android_view_animation_AccelerateDecelerateInterpolator$createNativeInterpolator() {
        return NativeInterpolatorFactoryHelper.createAccelerateDecelerateInterpolator();
    }

    private void __constructor__() {
        $$robo$$android_view_animation_AccelerateDecelerateInterpolator$__constructor__();
    }

    /**
     * $$robo$init must run before constructorSite so that __robo_data__ is set before the linked
     * constructor target sees the object.
     */
    public AccelerateDecelerateInterpolator() {
        $$robo$init();
        constructorSite(this);
    }

    private void __constructor__(Context context, AttributeSet attrs) {
        $$robo$$android_view_animation_AccelerateDecelerateInterpolator$__constructor__(context, attrs);
    }

    /**
     * Same order as the no-argument constructor, but the site in cell 3 also passes context and
     * attrs on to the target.
     */
    public AccelerateDecelerateInterpolator(Context context, AttributeSet attrs) {
        $$robo$init();
        constructorWithArgsSite(this, context, attrs);
    }

    @Override
    public float getInterpolation(float input) {
        // The result comes from the target linked in cell 5, so it matches the cosine curve only
        // when that target is the $$robo$$ body.
        return interpolationSite(this, input);
    }

    @Override
    public long createNativeInterpolator() {
        return nativeInterpolatorSite(this);
    }
    /**
     * Per-instance data returned by initSite; transient, so Java serialization skips it.
     */
    public transient Object __robo_data__;

    @Override
    protected void $$robo$init() {
        // The null check makes repeated calls, including calls from more than one constructor
        // path, keep the first value instead of linking and initializing again.
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Links cell 0 on first use and reads the cached result after that; a LinkageError thrown
     * while linking, including one rethrown from bootstrapHandle, is stored in the cell and thrown
     * again on every later call.
     */
    private static void constructorSite(AccelerateDecelerateInterpolator self) {
        var linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Bootstrap arguments are the lookup, the name, the site type, the direct body
                // handle and the int 0; Linkage.site checks the returned target against the site
                // type.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(0, null, failure);
            }
        }
        // invokeExact needs the call's static types to match constructorType exactly, receiver
        // included, or it throws WrongMethodTypeException.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable failure) {
            // Rethrows whatever the target threw, checked or not, without wrapping it.
            throw Linkage.pass(failure);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once into cell 1; a lookup failure is converted to
     * the matching LinkageError and cached, so every site that needs this handle fails the same
     * way.
     */
    private static MethodHandle bootstrapHandle() {
        var linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                linked = Linkage.keep(1, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                linked = Linkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match the static bootstrap method's signature exactly, or findStatic throws
     * NoSuchMethodException, which becomes a cached NoSuchMethodError.
     */
    private static MethodType bootstrapType() {
        var parameters = new Class<?>[] {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class,
            MethodHandle.class,
            int.class,
        };
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Site types list the receiver first, because the site's target takes the instance as an
     * explicit argument.
     */
    private static MethodType constructorType() {
        var parameters = new Class<?>[] {
            AccelerateDecelerateInterpolator.class,
        };
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with this class as the special caller binds the private body directly with no
     * virtual dispatch, and it adds the receiver as the handle's first parameter, so noArgsType
     * leaves it out.
     */
    private static MethodHandle constructorHandle() {
        var linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(AccelerateDecelerateInterpolator.class, "$$robo$$android_view_animation_AccelerateDecelerateInterpolator$__constructor__", noArgsType(), AccelerateDecelerateInterpolator.class), null);
            } catch (ReflectiveOperationException failure) {
                linked = Linkage.keep(2, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                linked = Linkage.keep(2, null, failure);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType noArgsType() {
        var parameters = new Class<?>[0];
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Same link-once, cache-and-invoke steps as constructorSite, using cells 3 and 4 and passing
     * context and attrs through unchanged.
     */
    private static void constructorWithArgsSite(AccelerateDecelerateInterpolator self, Context context, AttributeSet attrs) {
        var linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorWithArgsSiteType(), constructorWithArgsHandle(), 0), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(3, null, failure);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, context, attrs);
        } catch (Throwable failure) {
            throw Linkage.pass(failure);
        }
    }

    private static MethodType constructorWithArgsSiteType() {
        var parameters = new Class<?>[] {
            AccelerateDecelerateInterpolator.class,
            Context.class,
            AttributeSet.class,
        };
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorWithArgsHandle() {
        var linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(AccelerateDecelerateInterpolator.class, "$$robo$$android_view_animation_AccelerateDecelerateInterpolator$__constructor__", contextAttrsType(), AccelerateDecelerateInterpolator.class), null);
            } catch (ReflectiveOperationException failure) {
                linked = Linkage.keep(4, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                linked = Linkage.keep(4, null, failure);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType contextAttrsType() {
        var parameters = new Class<?>[] {
            Context.class,
            AttributeSet.class,
        };
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Links cell 5 for getInterpolation; its site type (receiver, float) → float must equal the
     * type of the target the bootstrap returns.
     */
    private static float interpolationSite(AccelerateDecelerateInterpolator self, float input) {
        var linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getInterpolation", interpolationSiteType(), interpolationHandle(), 0), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(5, null, failure);
            }
        }
        try {
            // The (float) cast sets the return type that invokeExact matches against, so dropping
            // it would make the call fail at run time.
            return (float) ((CallSite) linked.get()).getTarget().invokeExact(self, input);
        } catch (Throwable failure) {
            throw Linkage.pass(failure);
        }
    }

    private static MethodType interpolationSiteType() {
        var parameters = new Class<?>[] {
            AccelerateDecelerateInterpolator.class,
            float.class,
        };
        return MethodType.methodType(float.class, parameters);
    }

    private static MethodHandle interpolationHandle() {
        var linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(AccelerateDecelerateInterpolator.class, "$$robo$$android_view_animation_AccelerateDecelerateInterpolator$getInterpolation", interpolationType(), AccelerateDecelerateInterpolator.class), null);
            } catch (ReflectiveOperationException failure) {
                linked = Linkage.keep(6, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                linked = Linkage.keep(6, null, failure);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType interpolationType() {
        var parameters = new Class<?>[] {
            float.class,
        };
        return MethodType.methodType(float.class, parameters);
    }

    /**
     * Same pattern for createNativeInterpolator through cells 7 and 8; the (long) cast below plays
     * the same part as the float cast in interpolationSite.
     */
    private static long nativeInterpolatorSite(AccelerateDecelerateInterpolator self) {
        var linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createNativeInterpolator", nativeInterpolatorSiteType(), nativeInterpolatorHandle(), 0), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(7, null, failure);
            }
        }
        try {
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable failure) {
            throw Linkage.pass(failure);
        }
    }

    private static MethodType nativeInterpolatorSiteType() {
        var parameters = new Class<?>[] {
            AccelerateDecelerateInterpolator.class,
        };
        return MethodType.methodType(long.class, parameters);
    }

    private static MethodHandle nativeInterpolatorHandle() {
        var linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findSpecial(AccelerateDecelerateInterpolator.class, "$$robo$$android_view_animation_AccelerateDecelerateInterpolator$createNativeInterpolator", nativeInterpolatorType(), AccelerateDecelerateInterpolator.class), null);
            } catch (ReflectiveOperationException failure) {
                linked = Linkage.keep(8, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                linked = Linkage.keep(8, null, failure);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType nativeInterpolatorType() {
        var parameters = new Class<?>[0];
        return MethodType.methodType(long.class, parameters);
    }

    /**
     * Unlike the other sites, this one is linked through bootstrapInit with only a lookup, a name
     * and a type, and no body handle; its target maps the instance to the object stored in
     * __robo_data__.
     */
    private static Object initSite(AccelerateDecelerateInterpolator self) {
        var linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(9, null, failure);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable failure) {
            throw Linkage.pass(failure);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrapInit into cell 10, caching a converted error on
     * failure just as bootstrapHandle does.
     */
    private static MethodHandle initHandle() {
        var linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException failure) {
                linked = Linkage.keep(10, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                linked = Linkage.keep(10, null, failure);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        var parameters = new Class<?>[] {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class,
        };
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initSiteType() {
        var parameters = new Class<?>[] {
            AccelerateDecelerateInterpolator.class,
        };
        return MethodType.methodType(Object.class, parameters);
    }

    /** Caches call sites and handles resolved through Robolectric's invokedynamic bootstrap. */
    private static final class Linkage {
        /**
         * Eleven slots: even indexes 0, 3, 5, 7 and 9 hold sites, odd ones hold the handles or
         * bootstraps they use (1, 2, 4, 6, 8, 10); any new index must stay below the array length.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        private Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only the first result for an index, so when threads race each one
         * returns the same stored Linkage, even if it linked its own copy.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * A cell that holds an error throws that same error instance on each access rather than
         * trying to link again.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args[2] is the requested site type; a non-CallSite result or a target of any other type
         * ends in BootstrapMethodError, because those checks throw non-Error exceptions that the
         * catch below wraps.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                var result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup, then passes its result through
         * an identity handle for the class in args[2], which casts or unboxes it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * A LinkageError cause is reused as is; otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to the matching Error, and any other
         * exception becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            LinkageError error;
            if (failure.getCause() instanceof LinkageError) {
                error = (LinkageError) failure.getCause();
            } else {
                error = new IncompatibleClassChangeError(failure.getMessage());
                if (failure instanceof IllegalAccessException) {
                    error = new IllegalAccessError(failure.getMessage());
                }
                if (failure instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(failure.getMessage());
                }
                if (failure instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(failure.getMessage());
                }
                // The cause is the exception's own cause when there is one, and otherwise the
                // reflective exception itself.
                error.initCause(failure.getCause() == null ? failure : failure.getCause());
            }
            return error;
        }

        /**
         * T is inferred as RuntimeException at each call, so any Throwable leaves without a throws
         * clause; the RuntimeException return type lets callers write throw, although the method
         * never returns.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }
}
