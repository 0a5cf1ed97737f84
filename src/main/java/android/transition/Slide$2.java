/*
 * Computes where a view slides out to horizontally, adding the scene root's width to the view's
 * translationX for a right-to-left root and subtracting it otherwise. Each call goes through call
 * sites linked lazily with Robolectric's InvokeDynamicSupport. The constructor calls super, fills
 * per-instance data through the init site, and then runs the constructor site. getGoneX is
 * forwarded to a site whose default target is the private method with the direction check. All
 * linked sites and handles live in seven static cells of the nested Linkage class, shared by every
 * instance, and a link that failed with a LinkageError is rethrown on each later use.
 */
package android.transition;

import android.view.View;
import android.view.ViewGroup;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * ShadowedObject lets Robolectric fetch the per-instance data via $$robo$getData.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class Slide$2 extends Slide.CalculateSlideHorizontal implements ShadowedObject {
    /**
     * Forwards to callGoneX, so the call site's current target picks the implementation; the
     * default target is the private getGoneX further down.
     */
    @Override // android.transition.Slide.CalculateSlideHorizontal
    public float getGoneX(ViewGroup viewGroup, View view) {
        return callGoneX(this, viewGroup, view);
    }

    /**
     * Holds what the init call site returned for this instance; transient, so Java serialization
     * skips it, and null before $$robo$init first runs.
     */
    public transient Object __robo_data__;

    /**
     * Only the first call stores data; because of the null check, a second call leaves the
     * existing object in place.
     */
    @Override // android.transition.Slide.CalculateSlideHorizontal
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = callInit(this);
        }
    }

    @Override // org.robolectric.internal.bytecode.ShadowedObject
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * The init step must precede callConstructor, so the target of the constructor site sees
     * __robo_data__ already set.
     */
    Slide$2() {
        super(null);
        $$robo$init();
        callConstructor(this);
    }

    private void __constructor__() {
        $$robo$$android_transition_Slide_2$__constructor__();
    }

    /**
     * Has no body, so a constructor site that targets it adds nothing after the super call.
     */
    private void $$robo$$android_transition_Slide_2$__constructor__() {
    }

    private final float $$robo$$android_transition_Slide_2$getGoneX(ViewGroup sceneRoot, View view) {
        // In RTL the gone position lies one root width to the right, otherwise to the left. With
        // translationX 10 and width 300 this returns 310 or -290.
        boolean isRtl = sceneRoot.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        // Any layout direction other than LAYOUT_DIRECTION_RTL takes the subtraction branch; a
        // zero-width root leaves translationX unchanged either way.
        return isRtl ? view.getTranslationX() + sceneRoot.getWidth() : view.getTranslationX() - sceneRoot.getWidth();
    }

    /**
     * Fills cell 5 on first use by bootstrapping with the cell-6 handle, the name "initializing"
     * and the type (Slide$2)Object, then calls the resulting target with the instance. A
     * LinkageError during linking is cached, so later calls throw it again.
     */
    private static Object callInit(Slide$2 slide) {
        MethodHandle init;
        int cell = 5;
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                init = initHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linked = Linkage.keep(cell, Linkage.site(init, lookup, "initializing", initType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(cell, null, e);
            }
        }
        // The exact-invocation types here line up with initType(), which site() verified; pass
        // rethrows any target failure as is.
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(slide);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Looks up InvokeDynamicSupport.bootstrapInit once and caches it in cell 6; reflective errors
     * become the matching LinkageError through failure() and are cached too.
     */
    private static MethodHandle initHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                Class<InvokeDynamicSupport> supportClass = InvokeDynamicSupport.class;
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(supportClass, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Three parameters, matching lookup, name and type, the arguments callInit hands to site().
     */
    private static MethodType initBootstrapType() {
        Class[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        Class[] parameters = new Class[1];
        parameters[0] = Slide$2.class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Uses cell 3; unlike callInit, the bootstrap gets goneXHandle() as the default target plus a
     * final int 0, matching bootstrapType()'s five parameters. Only LinkageError is cached, so any
     * other Error thrown while linking leaves the cell empty for a retry.
     */
    private static float callGoneX(Slide$2 slide, ViewGroup sceneRoot, View view) {
        MethodHandle bootstrap;
        int cell = 3;
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linked = Linkage.keep(cell, Linkage.site(bootstrap, lookup, "getGoneX", goneXSiteType(), goneXHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(cell, null, e);
            }
        }
        try {
            // invokeExact only matches when the cast is float and the arguments are typed Slide$2,
            // ViewGroup and View, as goneXSiteType() states.
            return (float) ((CallSite) linked.get()).getTarget().invokeExact(slide, sceneRoot, view);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Carries the receiver first because findSpecial adds the instance before goneXHandleType()'s
     * parameters; site() throws if the target type is not equal to this.
     */
    private static MethodType goneXSiteType() {
        Class[] parameters = new Class[3];
        parameters[0] = Slide$2.class;
        parameters[1] = ViewGroup.class;
        parameters[2] = View.class;
        return MethodType.methodType(Float.TYPE, parameters);
    }

    private static MethodHandle goneXHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // Binding with findSpecial and Slide$2 as the caller reaches this private method
                // without virtual dispatch, giving the type (Slide$2, ViewGroup, View)float.
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(Slide$2.class, "$$robo$$android_transition_Slide_2$getGoneX", goneXHandleType(), Slide$2.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType goneXHandleType() {
        Class[] parameters = new Class[2];
        parameters[0] = ViewGroup.class;
        parameters[1] = View.class;
        return MethodType.methodType(Float.TYPE, parameters);
    }

    /**
     * Links cell 0 like callGoneX, with constructorHandle() as the fallback target, then runs the
     * void target on the fresh instance.
     */
    private static void callConstructor(Slide$2 slide) {
        MethodHandle bootstrap;
        int cell = 0;
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                linked = Linkage.keep(cell, Linkage.site(bootstrap, lookup, "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(cell, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(slide);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * The bootstrap handle in cell 1 serves both the constructor and getGoneX links, and only one
     * result is ever kept.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                Class<InvokeDynamicSupport> supportClass = InvokeDynamicSupport.class;
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(supportClass, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Builds (Lookup, String, MethodType, MethodHandle, int)CallSite, which fits the five
     * arguments from callGoneX and callConstructor.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = MethodHandle.class;
        parameters[4] = Integer.TYPE;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorSiteType() {
        Class[] parameters = new Class[1];
        parameters[0] = Slide$2.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(Slide$2.class, "$$robo$$android_transition_Slide_2$__constructor__", constructorHandleType(), Slide$2.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorHandleType() {
        Class[] parameters = new Class[0];
        return MethodType.methodType(Void.TYPE, parameters);
    }

    // Lazily linked call sites and handles, one cell each; a failed link is remembered and rethrown.
    private static final class Linkage {
        /**
         * Cells 0 to 6 are used by the methods above; each moves once from null to a Linkage and
         * is never reset.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        // The first result stored in a cell wins.
        static Linkage keep(int cell, Object value, LinkageError error) {
            // If another thread filled the cell first, compareAndSet fails, this Linkage is
            // discarded and the re-read returns the winner's.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown on every call, so a failed link never turns into a later
         * success; otherwise the cached object comes back.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap on the arguments; arguments[2] must be the call site type. A
         * non-CallSite result or a target of another type is caught with every other non-Error
         * throwable and rethrown as BootstrapMethodError, while Errors escape unwrapped.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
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
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Example: an IllegalAccessException with no cause maps to an IllegalAccessError with the
         * same message and the exception itself as cause. An existing LinkageError cause is
         * returned directly, and a reflective failure with no specific mapping becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                result = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(thrown.getMessage());
            }
            result.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return result;
        }

        // Rethrows any throwable unchanged, checked or not.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The unchecked cast lets checked throwables from invokeExact leave the call methods
            // without a throws clause; callers write throw pass(...) so the branch ends, and no
            // value is returned.
            throw (T) thrown;
        }
    }

}
