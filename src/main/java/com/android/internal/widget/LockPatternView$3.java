/*
 * Animator listener that, when an animation ends, sets the captured cell state's hwAnimating flag
 * to false and then runs the captured finish runnable if one was given. Under Robolectric, the
 * constructor and onAnimationEnd do not run their bodies directly. Each calls a static *Site
 * helper, which links a CallSite once through InvokeDynamicSupport, caches it in Linkage.cells and
 * calls its target with invokeExact. That target wraps the matching private $$robo$$ method, which
 * holds the real body. The per-instance __robo_data__ is filled from a separate initializing call
 * site before the constructor hook runs, and a failed link is cached so later calls rethrow the
 * same error.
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

/**
 * ShadowedObject is satisfied by $$robo$getData, which exposes __robo_data__; the val$ and this$
 * fields hold the cell state, runnable and view given to the constructor.
 */
public class LockPatternView$3 extends AnimatorListenerAdapter implements ShadowedObject {
    /**
     * Holds whatever the initializing call site returns; it is null until $$robo$init fills it,
     * and transient so Java serialization skips it.
     */
    public transient Object __robo_data__;
    LockPatternView.CellState val$cellState;
    Runnable val$finishRunnable;
    LockPatternView this$0;

    /**
     * Empty body, so the constructor hook does no work here; any effect comes from the target of
     * the call site the bootstrap returns.
     */
    private void $$robo$$com_android_internal_widget_LockPatternView_3$__constructor__(LockPatternView view,
            LockPatternView.CellState state, Runnable runnable) {
    }

    /**
     * Real listener body, reached through the handle bound in onAnimationEndTargetHandle; being
     * private lets findSpecial bind it without virtual dispatch.
     */
    private final void $$robo$$com_android_internal_widget_LockPatternView_3$onAnimationEnd(Animator animation) {
        // The flag is cleared before the runnable runs, so the runnable already sees hwAnimating
        // as false.
        val$cellState.hwAnimating = false;
        // A null runnable is accepted; the flag is still cleared.
        if (val$finishRunnable != null) {
            val$finishRunnable.run();
        }
    }

    private void __constructor__(LockPatternView view, LockPatternView.CellState state, Runnable runnable) {
        $$robo$$com_android_internal_widget_LockPatternView_3$__constructor__(view, state, runnable);
    }

    /**
     * The fields are assigned before $$robo$init and constructorSite, so both the data initializer
     * and the constructor hook receive an instance whose captured values are already set.
     */
    LockPatternView$3(LockPatternView view, LockPatternView.CellState state, Runnable runnable) {
        super();
        this$0 = view;
        val$cellState = state;
        val$finishRunnable = runnable;
        // Must run before constructorSite so that __robo_data__ is set when the constructor hook
        // sees the instance.
        $$robo$init();
        // Goes through the CallSite cached in cell 0, whose target is the empty private
        // constructor body.
        constructorSite(this, view, state, runnable);
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Uses the CallSite in cell 3; after the first call, the cached site is reused without
        // linking again.
        onAnimationEndSite(this, animation);
    }

    /**
     * Only fills __robo_data__; the captured fields stay null and the constructor call site is not
     * invoked.
     */
    public LockPatternView$3() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check keeps the first value, so calling this again never replaces the data.
        if (__robo_data__ == null) {
            __robo_data__ = initializingSite(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static void constructorSite(final LockPatternView$3 self, final LockPatternView view,
            final LockPatternView.CellState state, final Runnable runnable) {
        // Cell 0 holds the constructor CallSite; only the first call links it.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap arguments are lookup, name, site type, target handle and an int,
                // matching the five parameters in bootstrapType; site() rejects a result whose
                // target type is not constructorSiteType.
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "__constructor__",
                                constructorSiteType(),
                                constructorTargetHandle(),
                                0),
                        null);
            } catch (LinkageError error) {
                // The error is cached, so every later construction rethrows it from linked.get()
                // instead of retrying the bootstrap.
                linked = Linkage.keep(0,
                        null,
                        error);
            }
        }
        // invokeExact takes its call type from the static argument types, which here are
        // (LockPatternView$3, LockPatternView, CellState, Runnable) returning void; this must
        // equal the target type exactly, or WrongMethodTypeException is thrown.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, view, state, runnable);
        } catch (Throwable t) {
            // A throwable from the target, checked or not, is rethrown unchanged instead of being
            // wrapped.
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the InvokeDynamicSupport.bootstrap handle, which constructorSite and
        // onAnimationEndSite share.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked =
                        Linkage.keep(1,
                                MethodHandles.lookup()
                                        .findStatic(
                                                InvokeDynamicSupport.class,
                                                "bootstrap",
                                                bootstrapType()),
                                null);
            } catch (ReflectiveOperationException e) {
                // A reflective lookup failure is converted to the matching LinkageError before it
                // is cached.
                linked = Linkage.keep(1,
                        null,
                        Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(1,
                        null,
                        error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // findStatic matches this type exactly, so a bootstrap method declared with any other
        // signature fails with NoSuchMethodException.
        Class<?>[] ptypes = { MethodHandles.Lookup.class,
                String.class,
                MethodType.class,
                MethodHandle.class,
                int.class };
        return MethodType.methodType(CallSite.class, ptypes);
    }

    private static MethodType constructorSiteType() {
        Class<?>[] ptypes = { LockPatternView$3.class,
                LockPatternView.class,
                LockPatternView.CellState.class,
                Runnable.class };
        return MethodType.methodType(void.class, ptypes);
    }

    private static MethodHandle constructorTargetHandle() {
        // Cell 2 holds the constructor target: findSpecial adds the receiver as the first
        // parameter, so (LockPatternView, CellState, Runnable)void becomes (LockPatternView$3,
        // LockPatternView, CellState, Runnable)void, which is exactly constructorSiteType.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked =
                        Linkage.keep(2,
                                MethodHandles.lookup()
                                        .findSpecial(
                                                LockPatternView$3.class,
                                                "$$robo$$com_android_internal_widget_LockPatternView_3$__constructor__",
                                                constructorTargetType(),
                                                LockPatternView$3.class),
                                null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2,
                        null,
                        Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(2,
                        null,
                        error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorTargetType() {
        Class<?>[] ptypes = { LockPatternView.class,
                LockPatternView.CellState.class,
                Runnable.class };
        return MethodType.methodType(void.class, ptypes);
    }

    private static void onAnimationEndSite(final LockPatternView$3 self, final Animator animation) {
        // Cell 3 holds the CallSite for onAnimationEnd, linked in the same way as constructorSite
        // but with site type (LockPatternView$3, Animator)void.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "onAnimationEnd",
                                onAnimationEndSiteType(),
                                onAnimationEndTargetHandle(),
                                0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3,
                        null,
                        error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, animation);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType onAnimationEndSiteType() {
        Class<?>[] ptypes = { LockPatternView$3.class,
                Animator.class };
        return MethodType.methodType(void.class, ptypes);
    }

    private static MethodHandle onAnimationEndTargetHandle() {
        // Cell 4 holds the handle for the private body; with the receiver added, (Animator)void
        // becomes (LockPatternView$3, Animator)void, the type that site() checks.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked =
                        Linkage.keep(4,
                                MethodHandles.lookup()
                                        .findSpecial(
                                                LockPatternView$3.class,
                                                "$$robo$$com_android_internal_widget_LockPatternView_3$onAnimationEnd",
                                                onAnimationEndTargetType(),
                                                LockPatternView$3.class),
                                null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4,
                        null,
                        Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(4,
                        null,
                        error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType onAnimationEndTargetType() {
        Class<?>[] ptypes = { Animator.class };
        return MethodType.methodType(void.class, ptypes);
    }

    private static Object initializingSite(final LockPatternView$3 self) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                // Uses bootstrapInit with only lookup, name and type, and no target handle; the
                // returned target must have type (LockPatternView$3)Object.
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapInitHandle(),
                                MethodHandles.lookup(),
                                "initializing",
                                initializingSiteType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5,
                        null,
                        error);
            }
        }
        try {
            // With no cast, invokeExact here is typed as returning Object, which matches
            // initializingSiteType.
            return
                    ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        // Cell 6 holds the InvokeDynamicSupport.bootstrapInit handle, used only by
        // initializingSite.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked =
                        Linkage.keep(6,
                                MethodHandles.lookup()
                                        .findStatic(
                                                InvokeDynamicSupport.class,
                                                "bootstrapInit",
                                                bootstrapInitType()),
                                null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(6,
                        null,
                        Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(6,
                        null,
                        error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] ptypes = { MethodHandles.Lookup.class,
                String.class,
                MethodType.class };
        return MethodType.methodType(CallSite.class, ptypes);
    }

    private static MethodType initializingSiteType() {
        Class<?>[] ptypes = { LockPatternView$3.class };
        return MethodType.methodType(Object.class, ptypes);
    }

    /** Caches each linked call site or method handle once, along with any linkage failure. */
    private static final class Linkage {
        /**
         * There are seven cells, indexed 0 to 6, one for each site or handle above; null means the
         * cell is not linked yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only the first Linkage for a cell; a thread that loses the race
         * drops its own and returns the winner's, so all callers share one CallSite or one cached
         * error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * The cached error is rethrown on every call, so a failed link fails the same way each
         * time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * In every caller, parameter[2] is the site MethodType.
         */
        static Object site(MethodHandle bootstrap, Object... parameter) {
            try {
                Object ret = bootstrap.invokeWithArguments(parameter);
                // These two checks throw inside the try, so a non-CallSite result or a mismatched
                // target type reaches the caller as BootstrapMethodError; Errors raised by the
                // bootstrap itself pass through unwrapped.
                if (!(ret instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) ret).getTarget().type().equals(parameter[2])) {
                    throw new WrongMethodTypeException();
                }
                return ret;
            } catch (Error e) {
                throw e;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... parameter) {
            try {
                // The bootstrap must take at least two parameters, with Lookup first.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity of the class in parameter[2] converts it to
                // that class; a value of the wrong type fails with ClassCastException, which is
                // wrapped as BootstrapMethodError.
                return MethodHandles.identity((Class<?>) parameter[2]).invoke(bootstrap.invokeWithArguments(parameter));
            } catch (Error e) {
                throw e;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // If the cause is already a LinkageError, it is returned as is. Otherwise, for
            // example, a NoSuchMethodException with no cause becomes a NoSuchMethodError with the
            // same message and the exception itself as its cause; an unmatched subtype becomes
            // IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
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
            error.initCause((e.getCause() == null) ? e : e.getCause());
            return error;
        }

        /** Rethrows any throwable without the compiler requiring it to be declared. */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The cast to T is erased, so t is thrown as it is; the RuntimeException return type
            // only lets callers write throw pass(t).
            throw (T) t;
        }
    }
}
