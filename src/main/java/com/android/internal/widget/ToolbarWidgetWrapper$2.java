/*
 * Listens to an animation and sets the wrapper's toolbar to GONE when it ends, unless it was
 * canceled first. The constructor, onAnimationEnd and onAnimationCancel each forward to a static
 * Site method, which links a CallSite once through InvokeDynamicSupport.bootstrap and invokes its
 * target. Each target is built with findSpecial from a private body method. Linked sites and
 * handles live in static Linkage slots 0 to 8 shared by all instances, while mCanceled belongs to
 * each instance. Android's Animator reports a cancel before the end, so a canceled run leaves the
 * toolbar's visibility untouched.
 */
package com.android.internal.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ToolbarWidgetWrapper$2 extends AnimatorListenerAdapter implements ShadowedObject {
    /**
     * Enclosing wrapper, set before the constructor body runs; the end body reads its toolbar.
     */
    ToolbarWidgetWrapper outer;

    /**
     * Constructor body: it only clears mCanceled, and its parameter is unused.
     */
    private void $$robo$$com_android_internal_widget_ToolbarWidgetWrapper_2$__constructor__(ToolbarWidgetWrapper toolbarWidgetWrapper) {
        mCanceled = false;
    }

    /**
     * End body: the toolbar is hidden with View.GONE only if this instance has seen no cancel.
     */
    private final void $$robo$$com_android_internal_widget_ToolbarWidgetWrapper_2$onAnimationEnd(Animator animator) {
        if (!mCanceled) {
            outer.mToolbar.setVisibility(android.view.View.GONE);
        }
    }

    /**
     * Cancel body: it only records the cancel, so the end callback that follows skips hiding.
     */
    private final void $$robo$$com_android_internal_widget_ToolbarWidgetWrapper_2$onAnimationCancel(Animator animator) {
        mCanceled = true;
    }

    /**
     * outer is set before constructorSite so later bodies can use it, and $$robo$init runs first
     * so __robo_data__ is ready before any body executes.
     */
    ToolbarWidgetWrapper$2(ToolbarWidgetWrapper wrapper) {
        super();
        outer = wrapper;
        $$robo$init();
        constructorSite(this, wrapper);
    }

    /**
     * Per-instance value from initSite; transient, so Java serialization leaves it out.
     */
    public transient Object __robo_data__;
    /**
     * Set only by the cancel body and cleared only by the constructor body, so after one cancel
     * this instance never hides the toolbar again.
     */
    private boolean mCanceled;

    /**
     * Delegates to onAnimationEndSite; what runs is the target of the linked site.
     */
    @Override
    public void onAnimationEnd(Animator animator) {
        onAnimationEndSite(this, animator);
    }

    /**
     * Delegates to onAnimationCancelSite in the same way.
     */
    @Override
    public void onAnimationCancel(Animator animation) {
        onAnimationCancelSite(this, animation);
    }

    /**
     * Runs only the data setup and no constructor body, so outer stays null.
     */
    public ToolbarWidgetWrapper$2() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check keeps the first value when this runs more than once.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    private void __constructor__(ToolbarWidgetWrapper outer) {
        $$robo$$com_android_internal_widget_ToolbarWidgetWrapper_2$__constructor__(outer);
    }

    private static void constructorSite(ToolbarWidgetWrapper$2 self, ToolbarWidgetWrapper toolbarWidgetWrapper) {
        // Slot 0 holds the constructor site, linked with the bootstrap from slot 1 and the body
        // handle from slot 2, plus the trailing int 0.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError e) {
                // The failure is cached, so each later construction rethrows this same error
                // without relinking.
                linked = Linkage.keep(0, null, e);
            }
        }
        // invokeExact needs the static types to equal the site type (ToolbarWidgetWrapper$2,
        // ToolbarWidgetWrapper)void exactly.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, toolbarWidgetWrapper);
        } catch (Throwable th) {
            // pass rethrows whatever the body threw, without wrapping it.
            throw Linkage.pass(th);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once and caches the handle or the mapped error in
     * slot 1.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE);
    }

    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, ToolbarWidgetWrapper$2.class, ToolbarWidgetWrapper.class);
    }

    /**
     * findSpecial prepends the receiver to (ToolbarWidgetWrapper)void, so the handle's type
     * matches constructorType and the private body is called without virtual dispatch.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ToolbarWidgetWrapper$2.class, "$$robo$$com_android_internal_widget_ToolbarWidgetWrapper_2$__constructor__", constructorImplType(), ToolbarWidgetWrapper$2.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorImplType() {
        return MethodType.methodType(Void.TYPE, ToolbarWidgetWrapper.class);
    }

    private static void onAnimationEndSite(ToolbarWidgetWrapper$2 self, Animator animator) {
        // Slot 3 holds the end site and slot 4 its handle; link checks the site against
        // animatorType, that is (ToolbarWidgetWrapper$2, Animator)void.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "onAnimationEnd", animatorType(), onAnimationEndHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        // The exact call passes this listener and the animator unchanged to the end body.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, animator);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Shared by the end and cancel sites, since both take the listener and an Animator and return
     * void.
     */
    private static MethodType animatorType() {
        return MethodType.methodType(Void.TYPE, ToolbarWidgetWrapper$2.class, Animator.class);
    }

    /**
     * The handle's type is animatorImplType with the receiver prepended, which gives animatorType.
     */
    private static MethodHandle onAnimationEndHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ToolbarWidgetWrapper$2.class, "$$robo$$com_android_internal_widget_ToolbarWidgetWrapper_2$onAnimationEnd", animatorImplType(), ToolbarWidgetWrapper$2.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType animatorImplType() {
        return MethodType.methodType(Void.TYPE, Animator.class);
    }

    private static void onAnimationCancelSite(ToolbarWidgetWrapper$2 self, Animator animator) {
        // Slot 5 holds the cancel site and slot 6 its handle; it reuses animatorType and the
        // shared bootstrap.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "onAnimationCancel", animatorType(), onAnimationCancelHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, animator);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Both animation handles share animatorImplType but name different body methods.
     */
    private static MethodHandle onAnimationCancelHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(ToolbarWidgetWrapper$2.class, "$$robo$$com_android_internal_widget_ToolbarWidgetWrapper_2$onAnimationCancel", animatorImplType(), ToolbarWidgetWrapper$2.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static Object initSite(ToolbarWidgetWrapper$2 self) {
        // Slots 7 and 8 hold the init site and its bootstrap; the target returns the Object kept
        // in __robo_data__.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.link(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(7, null, e);
            }
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * bootstrapInit takes only lookup, name and type, as initBootstrapType states, unlike the
     * five-argument bootstrap.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(8, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, ToolbarWidgetWrapper$2.class);
    }

    // Caches each linked call site or handle (or its linkage failure) in a fixed slot.
    private static final class Linkage {
        /**
         * One slot per cached item, indices 0 to 8; a new site or handle needs a larger size and
         * an unused index.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first entry stored in a slot is kept; a thread that loses the race gets the
         * winner back and drops its own.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            Linkage linked = new Linkage(value, error);
            cells.compareAndSet(index, null, linked);
            return cells.get(index);
        }

        /**
         * A stored error is thrown again on every call, so a failed link stays failed for this
         * class.
         */
        Object get() {
            LinkageError linkageError = this.error;
            if (linkageError == null) {
                return this.value;
            }
            throw linkageError;
        }

        /**
         * args[2] is the site type passed by the caller; a bootstrap result that is not a
         * CallSite, or whose target type differs, is rejected.
         */
        static Object link(MethodHandle boot, Object... args) {
            try {
                Object value = boot.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (((CallSite) value).getTarget().type().equals(args[2])) {
                    return value;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object linkConstant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Example: an IllegalAccessException without a cause becomes an IllegalAccessError with
         * its message and with that exception as the cause; a LinkageError cause is returned
         * directly.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        // Rethrows any throwable without the caller having to declare it.
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            // Unchecked, erased cast: e is thrown as is, and the declared RuntimeException is
            // never returned.
            throw (T) e;
        }
    }
}
