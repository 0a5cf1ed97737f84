/*
 * Stores a view's target clip rectangle and edge positions, and applies them to the view when an
 * animation ends without having been canceled; a cancel only sets a flag that skips that final
 * step. The constructor and both listener callbacks do not run their bodies directly. Each goes
 * through a call site that Robolectric's InvokeDynamicSupport bootstrap links on first use, whose
 * default target is the matching private $$robo$$ method, so a shadow can replace the behavior.
 * The nested Linkage table caches the linked sites, handles and any linkage errors per slot, so
 * later calls reuse the first stored result.
 */
package android.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Rect;
import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ChangeBounds$8 extends AnimatorListenerAdapter implements ShadowedObject {
    int endBottom;
    /**
     * Only onAnimationCancel sets this, and nothing resets it, so once a cancel arrives this
     * listener never applies the end bounds.
     */
    private boolean mIsCanceled;
    int endRight;
    int endTop;
    int endLeft;
    Rect finalClip;
    View view;
    ChangeBounds changeBounds;
    /**
     * Per-instance data returned by the initializing call site; $$robo$init fills it and
     * $$robo$getData exposes it.
     */
    public transient Object __robo_data__;

    /**
     * The body is empty because the real constructor assigns the fields itself, so the default
     * constructor target adds no further work.
     */
    private void $$robo$$android_transition_ChangeBounds_8$__constructor__(ChangeBounds changeBounds, View view, Rect rect, int left, int top, int right, int bottom) {
    }

    private void __constructor__(ChangeBounds changeBounds, View view, Rect rect, int left, int top, int right, int bottom) {
        $$robo$$android_transition_ChangeBounds_8$__constructor__(changeBounds, view, rect, left, top, right, bottom);
    }

    ChangeBounds$8(ChangeBounds changeBounds, View view, Rect rect, int left, int top, int right, int bottom) {
        this.changeBounds = changeBounds;
        this.view = view;
        this.finalClip = rect;
        this.endLeft = left;
        this.endTop = top;
        this.endRight = right;
        this.endBottom = bottom;
        // The fields are set first, then the instance data, then the constructor call site runs,
        // so that site sees a fully populated object.
        $$robo$init();
        invokeConstructor(this, changeBounds, view, rect, left, top, right, bottom);
    }

    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public void onAnimationCancel(Animator animator) {
        // The call site in cell 3 decides what runs; by default it reaches the private method that
        // sets mIsCanceled.
        invokeOnAnimationCancel(this, animator);
    }

    private final void $$robo$$android_transition_ChangeBounds_8$onAnimationCancel(Animator animator) {
        this.mIsCanceled = true;
    }

    @Override // android.animation.AnimatorListenerAdapter, android.animation.Animator.AnimatorListener
    public void onAnimationEnd(Animator animator) {
        invokeOnAnimationEnd(this, animator);
    }

    private final void $$robo$$android_transition_ChangeBounds_8$onAnimationEnd(Animator animator) {
        // A canceled animation leaves the view's clip and bounds as they are instead of snapping
        // them to the end values.
        if (this.mIsCanceled) {
            return;
        }
        this.view.setClipBounds(this.finalClip);
        this.view.setLeftTopRightBottom(this.endLeft, this.endTop, this.endRight, this.endBottom);
    }

    @Override // android.animation.AnimatorListenerAdapter
    protected void $$robo$init() {
        // The null check keeps the first data if this runs more than once.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = invokeInitializing(this);
        }
    }

    @Override // org.robolectric.internal.bytecode.ShadowedObject
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    public ChangeBounds$8() {
        // Used without arguments, the view, clip and edge fields keep their defaults (null and
        // zero), and only the instance data is set up.
        $$robo$init();
    }

    // The call sites below are linked lazily through Robolectric's bootstrap methods so that shadows can intercept them.
    private static void invokeConstructor(ChangeBounds$8 listener, ChangeBounds bounds, View view, Rect clip, int left, int top, int right, int bottom) {
        // Cell 0 holds the constructor call site; a null cell means no thread has linked it yet.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives five values (lookup, name, site type, target handle, 0),
                // which matches the five parameters in bootstrapType.
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                // A link failure is cached too, so every later construction rethrows this same
                // error from get() instead of linking again.
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the argument types here to equal constructorSiteType exactly:
        // receiver, ChangeBounds, View, Rect and four ints, returning void.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(listener, bounds, view, clip, left, top, right, bottom);
        } catch (Throwable thrown) {
            // pass rethrows the throwable unchanged, so errors from the target reach the caller
            // unwrapped.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // The reflective exception is turned into a matching LinkageError so it can be
                // cached like any other link failure.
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
        // The receiver type comes first because the call site takes the instance as an explicit
        // argument.
        Class<?>[] parameters = {ChangeBounds$8.class, ChangeBounds.class, View.class, Rect.class, int.class, int.class,
                int.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as the special caller binds the private method
                // without virtual dispatch and puts a ChangeBounds$8 receiver in front of the
                // parameters.
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(ChangeBounds$8.class, "$$robo$$android_transition_ChangeBounds_8$__constructor__",
                        constructorType(), ChangeBounds$8.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorType() {
        // These seven parameters plus the receiver added by findSpecial give eight, which equals
        // constructorSiteType; site() rejects the link if the two types differ.
        Class<?>[] parameters = {ChangeBounds.class, View.class, Rect.class, int.class, int.class, int.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static void invokeOnAnimationCancel(ChangeBounds$8 listener, Animator animator) {
        // Cell 3 holds the cancel site and cell 4 its target handle.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationCancel", listenerSiteType(), cancelHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(listener, animator);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType listenerSiteType() {
        // Both listener call sites share this type: the instance followed by the Animator.
        Class<?>[] parameters = {ChangeBounds$8.class, Animator.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle cancelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(ChangeBounds$8.class,
                        "$$robo$$android_transition_ChangeBounds_8$onAnimationCancel", listenerType(), ChangeBounds$8.class),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType listenerType() {
        Class<?>[] parameters = {Animator.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static void invokeOnAnimationEnd(ChangeBounds$8 listener, Animator animator) {
        // Cell 5 holds the end site and cell 6 its target handle, in the same way as the cancel
        // pair.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationEnd", listenerSiteType(), endHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(listener, animator);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle endHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(ChangeBounds$8.class, "$$robo$$android_transition_ChangeBounds_8$onAnimationEnd",
                        listenerType(), ChangeBounds$8.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static Object invokeInitializing(ChangeBounds$8 listener) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                // This site uses bootstrapInit with only lookup, name and type, and no target
                // handle, which matches the three parameters in bootstrapInitType.
                linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            // The cast to Object makes the call's return type Object, which invokeExact needs to
            // match initSiteType.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(listener);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initSiteType() {
        Class<?>[] parameters = {ChangeBounds$8.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static final class Linkage {
        /**
         * Nine slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 and 4 cancel
         * site and handle, 5 and 6 end site and handle, 7 init site, 8 init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only into an empty slot, so when two threads link together the
            // first stored result wins and both return it.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is thrown again on every access instead of returning a value.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments[0] is the Lookup, [1] the name and [2] the expected MethodType.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The target's type must equal the requested site type, or invokeExact at the call
                // point would fail.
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
                // The bootstrap must take at least two parameters, the first being a Lookup, or a
                // BootstrapMethodError is thrown.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The bootstrap result is passed through an identity handle for the class in
                // arguments[2], which casts it to that type.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the default, replaced by IllegalAccessError,
            // NoSuchMethodError or NoSuchFieldError for the matching reflective exception.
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
            // The cause is the original's cause if it has one, otherwise the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
