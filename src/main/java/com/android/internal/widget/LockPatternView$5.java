/*
 * Animates a pattern cell's line end point. On each animator tick, the update blends the start and
 * target coordinates by the animated fraction, writes the result into the cell state and asks the
 * view to redraw. The constructor stores the view, the cell state and the four coordinates, sets
 * up the Robolectric per-object data, and then runs the empty constructor body through a call
 * site. The update callback also goes through a call site, which is bound to the private method
 * that does the interpolation. Call sites and method handles are resolved lazily into a static
 * slot array, and later calls reuse whatever result was stored first, success or failure.
 */
package com.android.internal.widget;

import android.animation.ValueAnimator;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class LockPatternView$5 implements ShadowedObject, ValueAnimator.AnimatorUpdateListener {
    /**
     * Per-object data created by initData; $$robo$init fills it only while it is still null.
     */
    public transient Object __robo_data__;
    float startY;
    float startX;
    float targetX;
    float targetY;
    LockPatternView.CellState state;
    LockPatternView lockPatternView;

    private void $$robo$$com_android_internal_widget_LockPatternView_5$__constructor__(final LockPatternView lockPatternView, final LockPatternView.CellState state, final float startX, final float targetX, final float startY, final float targetY) {
    }

    /** Original body, reached through the Robolectric call site. */
    private final void $$robo$$com_android_internal_widget_LockPatternView_5$onAnimationUpdate(ValueAnimator animation) {
        // Unboxes the animator's current value, so the animator must produce Float values; any
        // other type throws ClassCastException here.
        final float t = (float)animation.getAnimatedValue();
        // Linear blend: t = 0 gives startX and t = 1 gives targetX. For example, startX 10,
        // targetX 30 and t 0.25 give 0.75*10 + 0.25*30 = 15.
        this.state.lineEndX = (1f - t) * this.startX + t * this.targetX;
        this.state.lineEndY = (1f - t) * this.startY + t * this.targetY;
        // Without this the new end point written into the cell state would not be drawn until
        // something else triggered a redraw.
        this.lockPatternView.invalidate();
    }

    private void __constructor__(final LockPatternView lockPatternView, final LockPatternView.CellState state, final float startX, final float targetX, final float startY, final float targetY) {
        $$robo$$com_android_internal_widget_LockPatternView_5$__constructor__(lockPatternView, state, startX, targetX, startY, targetY);
    }

    /**
     * The fields are assigned before the call-site constructor body runs, so they already hold
     * their values whatever that body does.
     */
    LockPatternView$5(final LockPatternView lockPatternView, final LockPatternView.CellState state, final float startX, final float targetX, final float startY, final float targetY) {
        this.lockPatternView = lockPatternView;
        this.state = state;
        this.startX = startX;
        this.targetX = targetX;
        this.startY = startY;
        this.targetY = targetY;
        // Data setup comes before callConstructor so the per-object data exists when the call site
        // is first reached.
        $$robo$init();
        callConstructor(this, lockPatternView, state, startX, targetX, startY, targetY);
    }

    @Override
    public void onAnimationUpdate(final ValueAnimator animation) {
        // The interpolation is reached only through the call site, which targets the private
        // update method via the handle held in slot 4.
        callOnAnimationUpdate(this, animation);
    }

    /** No-argument constructor; only sets up the Robolectric data. */
    public LockPatternView$5() {
        super();
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check means the data is created only once per object, even though both
        // constructors call this.
        if (__robo_data__ == null) {
            __robo_data__ = initData(this);
        }
    }

    public Object $$robo$getData() {
        return (__robo_data__);
    }

    /** Compiled handle linkage for stable call-site reuse. */
    private static final class Linkage {
        /**
         * Slot map: 0 constructor call site, 1 bootstrap handle, 2 constructor body handle, 3
         * update call site, 4 update body handle, 5 init call site, 6 init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int id, Object value, LinkageError error) {
            // Only the first entry stored in a slot survives; a thread that loses the race gets
            // back the winner's entry, so every caller sees one shared result.
            cells.compareAndSet(id, null, new Linkage(value, error));
            return cells.get(id);
        }

        /**
         * A cached failure is rethrown on every use, so a link that failed once fails the same way
         * on each later call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args[2] must be the expected MethodType. The bootstrap result must be a CallSite whose
         * target has exactly that type. Errors pass through unchanged, and any other throwable
         * becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap handle is accepted only if it takes at least two parameters and
                // the first is a Lookup.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity over the class in args[2] casts the bootstrap result to that class, so
                // a mismatched result throws instead of being returned.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Turns a reflective lookup failure into the matching LinkageError. For example, a
         * NoSuchMethodException without a cause becomes a NoSuchMethodError whose cause is that
         * exception. A cause that is already a LinkageError is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Rethrows any throwable without wrapping by way of an unchecked generic cast; the
         * RuntimeException return type only lets callers write it after throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /** Compiled call-site entry points. */
    private static void callConstructor(LockPatternView$5 self, LockPatternView lockPatternView, LockPatternView.CellState state, float startX, float targetX, float startY, float targetY) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // Links slot 0 by passing the call-site name, the expected type, the handle to the
                // private constructor body and 0 to the bootstrap method. A LinkageError raised
                // here is cached in the slot instead of the call site.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) { linkage = Linkage.keep(0, null, error); }
        }
        // invokeExact needs the argument types to match constructorType exactly, including the
        // primitive floats, or it throws WrongMethodTypeException.
        try { ((CallSite) linkage.get()).getTarget().invokeExact(self, lockPatternView, state, startX, targetX, startY, targetY); } catch (Throwable t) { throw Linkage.pass(t); }
    }

    private static void callOnAnimationUpdate(LockPatternView$5 self, ValueAnimator animation) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                // Same linking as the constructor, but in slot 3 and bound to the private update
                // method, with the type (LockPatternView$5, ValueAnimator)void.
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationUpdate", onAnimationUpdateSiteType(), onAnimationUpdateHandle(), 0), null);
            } catch (LinkageError error) { linkage = Linkage.keep(3, null, error); }
        }
        try { ((CallSite) linkage.get()).getTarget().invokeExact(self, animation); } catch (Throwable t) { throw Linkage.pass(t); }
    }

    /** Standard bootstrap plumbing. */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // Reflective failures are mapped through failure so the cached entry always holds
                // a LinkageError.
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) { linkage = Linkage.keep(1, null, Linkage.failure(e)); }
              catch (LinkageError error) { linkage = Linkage.keep(1, null, error); }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class });
    }
    private static MethodType constructorType() {
        return MethodType.methodType(void.class, new Class<?>[] { LockPatternView$5.class, LockPatternView.class, LockPatternView.CellState.class, float.class, float.class, float.class, float.class });
    }
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial with this class as caller binds the private body without virtual
                // dispatch and adds the receiver as the first parameter, which gives
                // constructorType.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(LockPatternView$5.class, "$$robo$$com_android_internal_widget_LockPatternView_5$__constructor__", roboConstructorType(), LockPatternView$5.class), null);
            } catch (ReflectiveOperationException e) { linkage = Linkage.keep(2, null, Linkage.failure(e)); }
              catch (LinkageError error) { linkage = Linkage.keep(2, null, error); }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType roboConstructorType() {
        return MethodType.methodType(void.class, new Class<?>[] { LockPatternView.class, LockPatternView.CellState.class, float.class, float.class, float.class, float.class });
    }
    private static MethodType onAnimationUpdateSiteType() {
        return MethodType.methodType(void.class, new Class<?>[] { LockPatternView$5.class, ValueAnimator.class });
    }
    private static MethodHandle onAnimationUpdateHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(LockPatternView$5.class, "$$robo$$com_android_internal_widget_LockPatternView_5$onAnimationUpdate", onAnimationUpdateType(), LockPatternView$5.class), null);
            } catch (ReflectiveOperationException e) { linkage = Linkage.keep(4, null, Linkage.failure(e)); }
              catch (LinkageError error) { linkage = Linkage.keep(4, null, error); }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType onAnimationUpdateType() {
        return MethodType.methodType(void.class, new Class<?>[] { ValueAnimator.class });
    }
    private static Object initData(LockPatternView$5 self) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                // The init bootstrap takes only the lookup, the name and the type, with no target
                // handle or int, unlike the bootstrap in slot 1.
                linkage = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError error) { linkage = Linkage.keep(5, null, error); }
        }
        // Returns the data object produced by the init call site for this instance.
        try { return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(self); } catch (Throwable t) { throw Linkage.pass(t); }
    }
    private static MethodHandle bootstrapInitHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException e) { linkage = Linkage.keep(6, null, Linkage.failure(e)); }
              catch (LinkageError error) { linkage = Linkage.keep(6, null, error); }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }
    private static MethodType initType() {
        return MethodType.methodType(Object.class, new Class<?>[] { LockPatternView$5.class });
    }
}
