/*
 * Clears a cell state's line animator reference when the animation it listens to ends. The
 * constructor stores the view and the cell state, sets up the Robolectric per-object data, and
 * then runs the empty constructor body through a call site. The end callback also goes through a
 * call site, which is bound to the private method that clears the field. Call sites and method
 * handles are resolved lazily into a static slot array, and later calls reuse whatever result was
 * stored first, success or failure.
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

public class LockPatternView$6 extends AnimatorListenerAdapter implements ShadowedObject {
    /**
     * Per-object data created by initData; $$robo$init fills it only while it is still null.
     */
    public transient Object __robo_data__;
    LockPatternView.CellState state;
    LockPatternView lockPatternView;

    private void $$robo$$com_android_internal_widget_LockPatternView_6$__constructor__(final LockPatternView lockPatternView, final LockPatternView.CellState state) {
    }

    /** Original body, reached through the Robolectric call site. */
    private final void $$robo$$com_android_internal_widget_LockPatternView_6$onAnimationEnd(Animator animation) {
        // After this, the cell state no longer refers to the animator that just finished.
        this.state.lineAnimator = null;
    }

    private void __constructor__(final LockPatternView lockPatternView, final LockPatternView.CellState state) {
        $$robo$$com_android_internal_widget_LockPatternView_6$__constructor__(lockPatternView, state);
    }

    /**
     * The fields are set before the call-site constructor body runs, and the data setup comes
     * before that call.
     */
    LockPatternView$6(final LockPatternView lockPatternView, final LockPatternView.CellState state) {
        super();
        this.lockPatternView = lockPatternView;
        this.state = state;
        $$robo$init();
        callConstructor(this, lockPatternView, state);
    }

    @Override
    public void onAnimationEnd(final Animator animation) {
        // Reached only through the call site, which targets the private end method via the handle
        // held in slot 4.
        callOnAnimationEnd(this, animation);
    }

    /** No-argument constructor; only sets up the Robolectric data. */
    public LockPatternView$6() {
        super();
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check means the data is created only once per object, even though both
        // constructors call this.
        if (__robo_data__ == null) {
            __robo_data__ = initData(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return (__robo_data__);
    }

    /** Compiled handle linkage for stable call-site reuse. */
    private static final class Linkage {
        /**
         * Slot map: 0 constructor call site, 1 bootstrap handle, 2 constructor body handle, 3 end
         * call site, 4 end body handle, 5 init call site, 6 init bootstrap handle.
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
            // back the winner's entry.
            cells.compareAndSet(id, null, new Linkage(value, error));
            return cells.get(id);
        }

        /**
         * A cached failure is rethrown on every use instead of the lookup being retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args[2] must be the expected MethodType, and the returned CallSite's target must have
         * exactly that type. Errors pass through, and other throwables are wrapped in a
         * BootstrapMethodError.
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
         * Maps reflective failures to the matching LinkageError. For example, an
         * IllegalAccessException becomes an IllegalAccessError, and an exception whose cause is
         * already a LinkageError yields that cause directly.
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
         * Rethrows without wrapping through an unchecked generic cast, so checked exceptions from
         * invokeExact reach the caller unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /** Compiled call-site entry points. */
    private static void callConstructor(LockPatternView$6 self, LockPatternView lockPatternView, LockPatternView.CellState state) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // Links slot 0 with the call-site name, the expected type, the private constructor
                // body handle and 0. A LinkageError is cached in place of the call site.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) { linkage = Linkage.keep(0, null, error); }
        }
        // The argument types must match constructorType exactly: (LockPatternView$6,
        // LockPatternView, CellState)void.
        try { ((CallSite) linkage.get()).getTarget().invokeExact(self, lockPatternView, state); } catch (Throwable t) { throw Linkage.pass(t); }
    }

    private static void callOnAnimationEnd(LockPatternView$6 self, Animator animation) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                // Same linking as the constructor, but in slot 3 and bound to the private end
                // method, with the type (LockPatternView$6, Animator)void.
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationEnd", onAnimationEndSiteType(), onAnimationEndHandle(), 0), null);
            } catch (LinkageError error) { linkage = Linkage.keep(3, null, error); }
        }
        try { ((CallSite) linkage.get()).getTarget().invokeExact(self, animation); } catch (Throwable t) { throw Linkage.pass(t); }
    }

    /** Standard bootstrap plumbing. */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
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
        return MethodType.methodType(void.class, new Class<?>[] { LockPatternView$6.class, LockPatternView.class, LockPatternView.CellState.class });
    }
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial with this class as caller binds the private body directly and adds
                // the receiver as the first parameter, which gives constructorType.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(LockPatternView$6.class, "$$robo$$com_android_internal_widget_LockPatternView_6$__constructor__", roboConstructorType(), LockPatternView$6.class), null);
            } catch (ReflectiveOperationException e) { linkage = Linkage.keep(2, null, Linkage.failure(e)); }
              catch (LinkageError error) { linkage = Linkage.keep(2, null, error); }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType roboConstructorType() {
        return MethodType.methodType(void.class, new Class<?>[] { LockPatternView.class, LockPatternView.CellState.class });
    }
    private static MethodType onAnimationEndSiteType() {
        return MethodType.methodType(void.class, new Class<?>[] { LockPatternView$6.class, Animator.class });
    }
    private static MethodHandle onAnimationEndHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(LockPatternView$6.class, "$$robo$$com_android_internal_widget_LockPatternView_6$onAnimationEnd", onAnimationEndType(), LockPatternView$6.class), null);
            } catch (ReflectiveOperationException e) { linkage = Linkage.keep(4, null, Linkage.failure(e)); }
              catch (LinkageError error) { linkage = Linkage.keep(4, null, error); }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType onAnimationEndType() {
        return MethodType.methodType(void.class, new Class<?>[] { Animator.class });
    }
    private static Object initData(LockPatternView$6 self) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                // The init bootstrap takes only the lookup, the name and the type, with no target
                // handle or int.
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
        return MethodType.methodType(Object.class, new Class<?>[] { LockPatternView$6.class });
    }
}
