/*
 * Listens for the end of an animation, then removes a BitmapDrawable from a scene root's overlay
 * and restores a view's transition alpha. The scene root, drawable, view, alpha and owning
 * ChangeBounds are stored in fields by the constructor. The onAnimationEnd body reads them after
 * being reached through a call site. Each public entry point calls a static invoke method, which
 * links a CallSite through InvokeDynamicSupport on first use, passing a handle to the matching
 * private $$robo$$ body, and then calls its target. The nested Linkage caches every linked site,
 * handle or linking error in one of seven cells, keeping only the first result stored.
 */
package android.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ChangeBounds$10 extends AnimatorListenerAdapter implements ShadowedObject {
    /**
     * Object returned by the init call site. It is set only while null and returned by
     * $$robo$getData.
     */
    public transient Object __robo_data__;
    /**
     * Captured values are assigned directly in the constructor, not in the private constructor
     * body, which is empty. They therefore hold their values whatever that body does.
     */
    ViewGroup val$sceneRoot;
    BitmapDrawable val$drawable;
    View val$view;
    /**
     * Alpha restored on the view when the animation ends. For example, 1.0f makes the view fully
     * opaque again for transitions.
     */
    float val$transitionAlpha;
    ChangeBounds this$0;

    private void $$robo$$android_transition_ChangeBounds_10$__constructor__(ChangeBounds bounds, ViewGroup group,
            BitmapDrawable drawable, View view, float transitionAlpha) {}

    private final void $$robo$$android_transition_ChangeBounds_10$onAnimationEnd(Animator animation) {
        // Removes the temporary drawable from the scene root's overlay first, then puts the view's
        // transition alpha back to the stored value.
        val$sceneRoot.getOverlay().remove(val$drawable);
        val$view.setTransitionAlpha(val$transitionAlpha);
    }

    private void __constructor__(ChangeBounds bounds, ViewGroup group, BitmapDrawable drawable, View view,
            float transitionAlpha) {
        $$robo$$android_transition_ChangeBounds_10$__constructor__(bounds, group, drawable, view, transitionAlpha);
    }

    /**
     * The fields are filled before $$robo$init and the constructor call site run, so both already
     * see the captured values.
     */
    ChangeBounds$10(ChangeBounds bounds, ViewGroup group, BitmapDrawable drawable, View view, float transitionAlpha) {
        super();
        this$0 = bounds;
        val$sceneRoot = group;
        val$drawable = drawable;
        val$view = view;
        val$transitionAlpha = transitionAlpha;
        $$robo$init();
        invokeConstructor(this, bounds, group, drawable, view, transitionAlpha);
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // The end callback goes through the call site in cell 3, whose target is chosen by the
        // bootstrap.
        invokeOnAnimationEnd(this, animator);
    }

    /**
     * Only sets up __robo_data__; every captured field keeps its default, null references and 0f
     * alpha.
     */
    public ChangeBounds$10() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check means the init site runs at most once per instance, even though both
        // constructors call this hook.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static void invokeConstructor(ChangeBounds$10 self, ChangeBounds bounds, ViewGroup group,
            BitmapDrawable drawable, View view, float transitionAlpha) {
        // Cell 0 caches the constructor site; later constructions skip linking and reuse it.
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
            ((CallSite) linked.get()).getTarget().invokeExact(self, bounds, group, drawable, view, transitionAlpha);
        } catch (Throwable thrown) {
            // Exceptions from the target are rethrown as they are, with no wrapping.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle shared by the constructor and onAnimationEnd sites.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // A lookup failure is turned into a LinkageError and cached, so later calls throw
                // it without repeating the lookup.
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

    private static MethodType constructorSiteType() {
        // The receiver comes first, followed by the five constructor parameters. This is the type
        // a special handle to the private body has once its receiver is added.
        Class<?>[] parameters = {ChangeBounds$10.class, ChangeBounds.class, ViewGroup.class, BitmapDrawable.class,
                View.class, float.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as the caller binds exactly the private method named
                // here, with no virtual dispatch.
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(ChangeBounds$10.class,
                        "$$robo$$android_transition_ChangeBounds_10$__constructor__", constructorType(),
                        ChangeBounds$10.class),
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
        Class<?>[] parameters = {ChangeBounds.class, ViewGroup.class, BitmapDrawable.class, View.class, float.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static void invokeOnAnimationEnd(ChangeBounds$10 self, Animator animator) {
        // Cells 3 and 4 hold the onAnimationEnd site and the handle to its private body.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationEnd",
                        onAnimationEndSiteType(), onAnimationEndHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, animator);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType onAnimationEndSiteType() {
        Class<?>[] parameters = {ChangeBounds$10.class, Animator.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle onAnimationEndHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(ChangeBounds$10.class, "$$robo$$android_transition_ChangeBounds_10$onAnimationEnd",
                        onAnimationEndType(), ChangeBounds$10.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType onAnimationEndType() {
        Class<?>[] parameters = {Animator.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static Object invokeInit(ChangeBounds$10 self) {
        // The init site uses cell 5 and its bootstrap uses cell 6. Only the lookup, the name and
        // the site type are passed, with no implementation handle.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            // The Object cast keeps the call's return type equal to initSiteType's Object, as
            // invokeExact requires.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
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

    private static MethodType initSiteType() {
        Class<?>[] parameters = {ChangeBounds$10.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or handle, or the error raised while linking it, once per cell.
    private static final class Linkage {
        /**
         * Seven cells: constructor site, bootstrap, constructor handle, onAnimationEnd site,
         * onAnimationEnd handle, init site, init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only an empty cell is filled; reading it back gives every racing thread the same
            // stored Linkage.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error wins over the value and is thrown on every call.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The site's target must have exactly the requested type in arguments[2]; a
                // mismatch raises WrongMethodTypeException before anything is cached as linked.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                // Non-Error throwables from the bootstrap become BootstrapMethodError, which
                // callers cache as a LinkageError.
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take a Lookup first and at least two parameters. Its result
                // is then adapted to the Class given in arguments[2] through an identity handle.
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
            // An existing LinkageError cause is reused directly instead of being wrapped.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the default. Access, missing-method and
            // missing-field exceptions replace it with their matching error types.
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
            // Chains the underlying cause when there is one, otherwise the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Because T is erased, this unchecked cast lets checked throwables leave methods that
            // do not declare them.
            throw (T) thrown;
        }
    }
}
