/*
 * Runnable that, when run, calls the owning LockPatternView's startRadiusAnimation on the captured
 * cell state. It passes half of mDotSizeActivated, half of mDotSize, the constant 192L, the view's
 * mFastOutSlowInInterpolator and null. Under Robolectric, run and the constructor go through
 * static *Site helpers. Each helper links a CallSite once through InvokeDynamicSupport, caches it
 * in Linkage.cells and invokes its target, which wraps the private $$robo$$ method holding the
 * real body. The per-instance __robo_data__ comes from a separate initializing site and is set
 * before the constructor hook runs.
 */
package com.android.internal.widget;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * The view and cell state captured at construction are read each time run is called;
 * $$robo$getData exposes __robo_data__ for ShadowedObject.
 */
public class LockPatternView$4 implements Runnable, ShadowedObject {
    /**
     * Stays null until $$robo$init stores the initializing site's result; it is transient, so Java
     * serialization skips it.
     */
    public transient Object __robo_data__;
    LockPatternView.CellState val$cellState;
    LockPatternView this$0;

    /**
     * Empty body: the constructor call site's target does nothing beyond what the
     * bootstrap-returned site adds.
     */
    private void $$robo$$com_android_internal_widget_LockPatternView_4$__constructor__(LockPatternView view,
            LockPatternView.CellState state) {
    }

    /**
     * Real run body, bound by findSpecial as a private method and reached only through the run
     * call site.
     */
    private final void $$robo$$com_android_internal_widget_LockPatternView_4$run() {
        // The view's fields are read when run is called, not at construction, so a size or
        // interpolator changed after this Runnable was created is the one used.
        this$0.startRadiusAnimation(this$0.mDotSizeActivated / 2, this$0.mDotSize / 2, 192L,
                this$0.mFastOutSlowInInterpolator, val$cellState, null);
    }

    private void __constructor__(LockPatternView view, LockPatternView.CellState state) {
        $$robo$$com_android_internal_widget_LockPatternView_4$__constructor__(view, state);
    }

    /**
     * The captured fields are set before $$robo$init and constructorSite, so both the data
     * initializer and the constructor hook receive the populated instance.
     */
    LockPatternView$4(LockPatternView view, LockPatternView.CellState state) {
        this$0 = view;
        val$cellState = state;
        // Runs before the constructor hook so that __robo_data__ already exists when the hook is
        // called.
        $$robo$init();
        // Invokes the CallSite in cell 0, which wraps the empty private constructor body.
        constructorSite(this, view, state);
    }

    @Override
    public void run() {
        // The CallSite cached in cell 3 is reused after the first call.
        runSite(this);
    }

    /**
     * This path fills only __robo_data__; the view and cell state stay null and no constructor
     * hook runs.
     */
    public LockPatternView$4() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The first stored value wins; later calls leave __robo_data__ unchanged.
        if (__robo_data__ == null) {
            __robo_data__ = initializingSite(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static void constructorSite(final LockPatternView$4 self, final LockPatternView view,
            final LockPatternView.CellState state) {
        // Cell 0 caches the constructor CallSite, so linking happens only once.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Arguments follow bootstrapType: lookup, name, site type, target handle, then an
                // int; site() requires the target type to equal constructorSiteType.
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "__constructor__",
                                constructorSiteType(),
                                constructorTargetHandle(),
                                0),
                        null);
            } catch (LinkageError error) {
                // The failure is cached, so every later construction rethrows the same error
                // without bootstrapping again.
                linked = Linkage.keep(0,
                        null,
                        error);
            }
        }
        // The static argument types (LockPatternView$4, LockPatternView, CellState) returning void
        // form the exact call type that the target must have.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, view, state);
        } catch (Throwable t) {
            // Checked and unchecked throwables from the target both propagate unchanged.
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the InvokeDynamicSupport.bootstrap handle, which constructorSite and
        // runSite share.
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
                // The reflective exception is converted by failure() to a LinkageError before it
                // is stored.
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
        // The signature must match bootstrap's declaration exactly for findStatic to find it.
        Class<?>[] ptypes = { MethodHandles.Lookup.class,
                String.class,
                MethodType.class,
                MethodHandle.class,
                int.class };
        return MethodType.methodType(CallSite.class, ptypes);
    }

    private static MethodType constructorSiteType() {
        Class<?>[] ptypes = { LockPatternView$4.class,
                LockPatternView.class,
                LockPatternView.CellState.class };
        return MethodType.methodType(void.class, ptypes);
    }

    private static MethodHandle constructorTargetHandle() {
        // Cell 2 caches the constructor target: the receiver added by findSpecial turns
        // (LockPatternView, CellState)void into (LockPatternView$4, LockPatternView,
        // CellState)void, equal to constructorSiteType.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked =
                        Linkage.keep(2,
                                MethodHandles.lookup()
                                        .findSpecial(
                                                LockPatternView$4.class,
                                                "$$robo$$com_android_internal_widget_LockPatternView_4$__constructor__",
                                                constructorTargetType(),
                                                LockPatternView$4.class),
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
                LockPatternView.CellState.class };
        return MethodType.methodType(void.class, ptypes);
    }

    private static void runSite(final LockPatternView$4 self) {
        // Cell 3 caches the run CallSite, whose site type is (LockPatternView$4)void.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "run",
                                runSiteType(),
                                runTargetHandle(),
                                0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3,
                        null,
                        error);
            }
        }
        // Used as a statement, so the call type returns void, matching runSiteType.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodType runSiteType() {
        Class<?>[] ptypes = { LockPatternView$4.class };
        return MethodType.methodType(void.class, ptypes);
    }

    private static MethodHandle runTargetHandle() {
        // Cell 4 caches the handle bound to the private run body.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked =
                        Linkage.keep(4,
                                MethodHandles.lookup()
                                        .findSpecial(
                                                LockPatternView$4.class,
                                                "$$robo$$com_android_internal_widget_LockPatternView_4$run",
                                                runTargetType(),
                                                LockPatternView$4.class),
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

    private static MethodType runTargetType() {
        // An empty parameter list gives ()void; with the receiver added by findSpecial, it becomes
        // (LockPatternView$4)void, equal to runSiteType.
        Class<?>[] ptypes = new Class[0];
        return MethodType.methodType(void.class, ptypes);
    }

    private static Object initializingSite(final LockPatternView$4 self) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                // Linked through bootstrapInit with only lookup, name and type; the target must
                // have type (LockPatternView$4)Object.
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
            // In a return context without a cast, invokeExact is typed as returning Object,
            // matching initializingSiteType.
            return
                    ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        // Cell 6 caches the InvokeDynamicSupport.bootstrapInit handle.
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
        Class<?>[] ptypes = { LockPatternView$4.class };
        return MethodType.methodType(Object.class, ptypes);
    }

    /** Caches each linked call site or method handle once, along with any linkage failure. */
    private static final class Linkage {
        /**
         * Seven cells, one for each site or handle used above; a null entry means not linked yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first Linkage stored in a cell survives; racing threads all return that
            // one.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is thrown again on every call.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... parameter) {
            try {
                Object ret = bootstrap.invokeWithArguments(parameter);
                // Both checks throw inside the try, so a wrong result type or a target type
                // differing from parameter[2] surfaces as BootstrapMethodError, while Errors from
                // the bootstrap pass through unwrapped.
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
                // The bootstrap is rejected unless it has at least two parameters and takes Lookup
                // first; the result is then converted through identity of the class in
                // parameter[2].
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) parameter[2]).invoke(bootstrap.invokeWithArguments(parameter));
            } catch (Error e) {
                throw e;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as is. Otherwise, for example, an
            // IllegalAccessException becomes an IllegalAccessError with the same message, caused
            // by the exception's own cause, or by the exception itself if it has none.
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
            // Erasure makes this cast a no-op, so t is thrown unchanged.
            throw (T) t;
        }
    }
}
