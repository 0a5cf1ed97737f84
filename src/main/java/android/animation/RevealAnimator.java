/*
 * RevealAnimator routes its constructor body and its onFinished override through call sites that
 * Robolectric's InvokeDynamicSupport bootstrap builds. The real work sits in the private $$robo$$
 * methods, which run when the linked call-site target reaches them. Each invoke helper resolves
 * its call site through the nested Linkage table, which fills seven cells on demand with either
 * the resolved value or the LinkageError met while linking. It then calls the site's target with
 * invokeExact. The public constructor runs $$robo$init before invokeConstructor, and $$robo$init
 * fills __robo_data__ at most once per instance.
 */
package android.animation;

import android.view.RenderNodeAnimator;
import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class RevealAnimator extends RenderNodeAnimator implements ShadowedObject {
    /**
     * Holds the object returned by the init call site. Transient keeps it out of Java
     * serialization, and $$robo$getData hands it out.
     */
    public transient Object __robo_data__;
    /**
     * The view whose reveal clip this animator drives; the constructor body sets it and the
     * onFinished body resets its clip.
     */
    private View mClipView;

    /**
     * Constructor body, reached through call-site cell 0. Only clipView is kept here; the center
     * and radii have already gone to the superclass constructor.
     */
    private void $$robo$$android_animation_RevealAnimator$__constructor__(View clipView, int centerX, int centerY,
            float startRadius, float endRadius) {
        mClipView = clipView;
        // Makes the clip view the animation target, so the render-node animation applies to it.
        setTarget(mClipView);
    }

    /**
     * Runs through call-site cell 3. It turns the reveal clip off, with zero center and radius,
     * before calling super.onFinished, so the view is unclipped once the animation has ended.
     */
    private final void $$robo$$android_animation_RevealAnimator$onFinished() {
        mClipView.setRevealClip(false, 0f, 0f, 0f);
        super.onFinished();
    }

    /**
     * Forwards its arguments unchanged to the $$robo$$ constructor body.
     */
    private void __constructor__(View clipView, int centerX, int centerY, float startRadius, float endRadius) {
        $$robo$$android_animation_RevealAnimator$__constructor__(clipView, centerX, centerY, startRadius, endRadius);
    }

    public RevealAnimator(View clipView, int centerX, int centerY, float startRadius, float endRadius) {
        super(centerX, centerY, startRadius, endRadius);
        // $$robo$init runs before the linked constructor body, so __robo_data__ is already filled
        // when the call-site target receives this instance.
        $$robo$init();
        invokeConstructor(this, clipView, centerX, centerY, startRadius, endRadius);
    }

    @Override
    protected void onFinished() {
        // Delegates to the call site in cell 3 instead of running the body directly.
        invokeOnFinished(this);
    }

    public RevealAnimator() {
        // Creates only the per-instance data and leaves mClipView unset.
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check limits init to one call per instance, even when more than one path
        // reaches here.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Links cell 0 on first use. It passes the bootstrap handle, this class's lookup, the name
     * "__constructor__", the expected site type, the target handle and a trailing 0 to
     * Linkage.site. A LinkageError raised while linking is stored instead, so every later call
     * rethrows that same error.
     */
    private static void invokeConstructor(RevealAnimator target, View clipView, int centerX, int centerY,
            float startRadius, float endRadius) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(),
                        constructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the static types at this call to match constructorType exactly: the
        // target, a View, two ints, two floats and a void result.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, clipView, centerX, centerY, startRadius,
                    endRadius);
        } catch (Throwable thrown) {
            // Linkage.pass rethrows whatever the target threw, checked or not, without wrapping
            // it.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once into cell 1. Linkage.failure turns a
     * ReflectiveOperationException into the matching LinkageError, so both kinds of failure are
     * cached the same way.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // get rethrows a stored error, so a failed lookup fails again on every call.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        // The leading RevealAnimator parameter is the receiver. findSpecial adds it to
        // robolectricConstructorType, which turns (View,int,int,float,float)void into exactly this
        // type, and Linkage.site checks that match.
        Class<?>[] parameters = {RevealAnimator.class, View.class, int.class, int.class, float.class, float.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with RevealAnimator.class as the special caller binds the private body directly,
     * without virtual dispatch, and the result is stored in cell 2.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(RevealAnimator.class, "$$robo$$android_animation_RevealAnimator$__constructor__",
                        robolectricConstructorType(), RevealAnimator.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType robolectricConstructorType() {
        Class<?>[] parameters = {View.class, int.class, int.class, float.class, float.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Follows the same linking steps as invokeConstructor, using cells 3 and 4 and the name
     * "onFinished". The site type (RevealAnimator)void is the receiver plus the empty parameter
     * list from robolectricOnFinishedType.
     */
    private static void invokeOnFinished(RevealAnimator target) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onFinished", onFinishedType(),
                        onFinishedHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType onFinishedType() {
        Class<?>[] parameters = {RevealAnimator.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle onFinishedHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(RevealAnimator.class, "$$robo$$android_animation_RevealAnimator$onFinished",
                        robolectricOnFinishedType(), RevealAnimator.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType robolectricOnFinishedType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Links cell 5 through bootstrapInit, which takes only the lookup, the name "initializing" and
     * the type, with no target handle and no trailing int.
     */
    private static Object invokeInit(RevealAnimator target) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            // invokeExact needs the (Object) cast so that the call's return type matches
            // initType's Object result.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                        bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        Class<?>[] parameters = {RevealAnimator.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /** Lazily resolved call sites and method handles, one cell each, keeping either the value or the link error. */
    private static final class Linkage {
        /**
         * Seven slots, indexed 0 to 6: constructor site, bootstrap handle, constructor handle,
         * onFinished site, onFinished handle, init site and init handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        /**
         * The resolved call site or method handle; every call to keep in this file passes null
         * here when it stores an error.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets the first thread to store a cell win. A racing thread drops its own
         * result and returns the stored one, so all callers share one outcome per cell.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the expected MethodType, coming after the lookup and the name. A result
         * that is not a CallSite, or whose target type differs, raises a runtime exception that
         * the Throwable branch wraps in BootstrapMethodError. Errors thrown by the bootstrap pass
         * through unchanged.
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

        /**
         * Requires the bootstrap to take at least two parameters with Lookup first. It then passes
         * the bootstrap result through an identity handle of the Class in arguments[2], which
         * converts it to that type or fails into BootstrapMethodError.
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

        /**
         * A LinkageError cause is returned as it is. Otherwise later checks override earlier ones:
         * a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
         * exception, and an unmatched type becomes IncompatibleClassChangeError.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Generic erasure lets any Throwable leave here unchecked and unwrapped. The
         * RuntimeException result is never produced; it only lets callers write throw
         * Linkage.pass(...) so the compiler sees the path end.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
