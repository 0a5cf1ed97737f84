package android.app;

import android.transition.Transition;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/** Instrumented anonymous transition listener from {@code EnterTransitionCoordinator}; calls are dispatched through Robolectric invokedynamic sites. */
public class EnterTransitionCoordinator$6 extends Transition.TransitionListenerAdapter implements ShadowedObject {

    /**
     * Shadow data for this instance. It is set once by $$robo$init and is transient, so
     * serialization skips it.
     */
    public transient Object __robo_data__;

    EnterTransitionCoordinator coordinator;

    /** Creates an instance without captured state. */
    public EnterTransitionCoordinator$6() {
        $$robo$init();
    }

    /** Stores the captured coordinator, then runs the constructor body through Robolectric. */
    EnterTransitionCoordinator$6(EnterTransitionCoordinator coordinator) {
        // The coordinator is assigned before $$robo$init and invokeConstructor, so both already
        // see it.
        this.coordinator = coordinator;
        $$robo$init();
        invokeConstructor(this, coordinator);
    }

    /**
     * Call-site name "__constructor__" that the dispatch bootstrap resolves. It forwards to the
     * empty constructor body.
     */
    private void __constructor__(EnterTransitionCoordinator coordinator) {
        $$robo$$android_app_EnterTransitionCoordinator_6$__constructor__(coordinator);
    }

    /** Dispatches to the original body through Robolectric. */
    @Override
    public void onTransitionStart(Transition transition) {
        invokeTransitionStart(this, transition);
    }

    /** Dispatches to the original body through Robolectric. */
    @Override
    public void onTransitionEnd(Transition transition) {
        invokeTransitionEnd(this, transition);
    }

    /** Creates the Robolectric shadow data once. */
    @Override
    protected void $$robo$init() {
        // The null check lets $$robo$init be called more than once without replacing existing
        // shadow data.
        if (__robo_data__ == null) {
            __robo_data__ = initializeData(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /** Obtains the shadow data through the {@code initializing} call site. */
    private static Object initializeData(EnterTransitionCoordinator$6 self) {
        // Cells 7 and 8 hold the shadow-initializer links. Cells 0 to 6 hold the constructor and
        // the two transition callbacks. That is why the array has 9 cells.
        Linkage site = Linkage.cells.get(7);
        if (site == null) try {
            site = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
        } catch (LinkageError error) {
            // A failed bootstrap is stored in the cell, so later calls rethrow the same error
            // instead of retrying.
            site = Linkage.keep(7, null, error);
        }

        // The (Object) cast gives the exact type (EnterTransitionCoordinator$6)Object that
        // invokeExact needs.
        try { return (Object) ((CallSite) site.get()).getTarget().invokeExact(self); } catch (Throwable error) { throw Linkage.pass(error); }
    }

    /** Looks up {@code InvokeDynamicSupport.bootstrapInit}. */
    private static MethodHandle initBootstrapHandle() {
        Linkage site = Linkage.cells.get(8);
        if (site == null) try {
            // This lookup is resolved by plain reflection, not a bootstrap, and cached in cell 8.
            site = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
        } catch (ReflectiveOperationException error) {
            // Reflective lookup failures are turned into LinkageErrors, because a cell can only
            // hold a LinkageError.
            site = Linkage.keep(8, null, Linkage.failure(error));
        } catch (LinkageError error) {
            site = Linkage.keep(8, null, error);
        }

        return (MethodHandle) site.get();
    }

    /** Describes the shadow initializer bootstrap method type. */
    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{ MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    /** Describes the {@code initializing} call site type. */
    private static MethodType initType() {
        return MethodType.methodType(Object.class, new Class<?>[]{ EnterTransitionCoordinator$6.class });
    }

    /** Runs the original constructor body through the {@code __constructor__} call site. */
    private static void invokeConstructor(EnterTransitionCoordinator$6 self, EnterTransitionCoordinator coordinator) {
        Linkage site = Linkage.cells.get(0);
        if (site == null) try {
            // Linkage.site compares the built target against constructorType(), which is argument
            // index 2.
            site = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
        } catch (LinkageError error) {
            site = Linkage.keep(0, null, error);
        }

        // The argument types here must exactly match constructorType().
        try { ((CallSite) site.get()).getTarget().invokeExact(self, coordinator); } catch (Throwable error) { throw Linkage.pass(error); }
    }

    /** Looks up {@code InvokeDynamicSupport.bootstrap}. */
    private static MethodHandle bootstrapHandle() {
        Linkage site = Linkage.cells.get(1);
        if (site == null) try {
            site = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
        } catch (ReflectiveOperationException error) {
            site = Linkage.keep(1, null, Linkage.failure(error));
        } catch (LinkageError error) {
            site = Linkage.keep(1, null, error);
        }

        return (MethodHandle) site.get();
    }

    /** Describes the dispatch bootstrap method type. */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{ MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class });
    }

    /** Describes the {@code __constructor__} call site type. */
    private static MethodType constructorType() {
        return MethodType.methodType(void.class, new Class<?>[]{ EnterTransitionCoordinator$6.class, EnterTransitionCoordinator.class });
    }

    /** Finds the original constructor body in this class. */
    private static MethodHandle constructorHandle() {
        Linkage site = Linkage.cells.get(2);
        if (site == null) try {
            // findSpecial with this class as the caller binds to the private body without virtual
            // dispatch. The receiver is prepended, giving (EnterTransitionCoordinator$6,
            // EnterTransitionCoordinator)void.
            site = Linkage.keep(2, MethodHandles.lookup().findSpecial(EnterTransitionCoordinator$6.class, "$$robo$$android_app_EnterTransitionCoordinator_6$__constructor__", constructorTargetType(), EnterTransitionCoordinator$6.class), null);
        } catch (ReflectiveOperationException error) {
            site = Linkage.keep(2, null, Linkage.failure(error));
        } catch (LinkageError error) {
            site = Linkage.keep(2, null, error);
        }

        return (MethodHandle) site.get();
    }

    /** Describes the original constructor body's type. */
    private static MethodType constructorTargetType() {
        return MethodType.methodType(void.class, new Class<?>[]{ EnterTransitionCoordinator.class });
    }

    /** Runs the original body through the {@code onTransitionStart} call site. */
    private static void invokeTransitionStart(EnterTransitionCoordinator$6 self, Transition transition) {
        Linkage site = Linkage.cells.get(3);
        if (site == null) try {
            // onTransitionStart and onTransitionEnd share transitionType(), but each has its own
            // cell (3 and 5) and its own target handle.
            site = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onTransitionStart", transitionType(), transitionStartHandle(), 0), null);
        } catch (LinkageError error) {
            site = Linkage.keep(3, null, error);
        }

        // The argument types must exactly match transitionType().
        try { ((CallSite) site.get()).getTarget().invokeExact(self, transition); } catch (Throwable error) { throw Linkage.pass(error); }
    }

    /** Describes the transition callback call site type. */
    private static MethodType transitionType() {
        return MethodType.methodType(void.class, new Class<?>[]{ EnterTransitionCoordinator$6.class, Transition.class });
    }

    /** Finds the original {@code onTransitionStart} body in this class. */
    private static MethodHandle transitionStartHandle() {
        Linkage site = Linkage.cells.get(4);
        if (site == null) try {
            // Prepending the receiver to transitionTargetType() yields transitionType(), which
            // Linkage.site requires.
            site = Linkage.keep(4, MethodHandles.lookup().findSpecial(EnterTransitionCoordinator$6.class, "$$robo$$android_app_EnterTransitionCoordinator_6$onTransitionStart", transitionTargetType(), EnterTransitionCoordinator$6.class), null);
        } catch (ReflectiveOperationException error) {
            site = Linkage.keep(4, null, Linkage.failure(error));
        } catch (LinkageError error) {
            site = Linkage.keep(4, null, error);
        }

        return (MethodHandle) site.get();
    }

    /** Describes the original transition callback bodies' type. */
    private static MethodType transitionTargetType() {
        return MethodType.methodType(void.class, new Class<?>[]{ Transition.class });
    }

    /** Runs the original body through the {@code onTransitionEnd} call site. */
    private static void invokeTransitionEnd(EnterTransitionCoordinator$6 self, Transition transition) {
        Linkage site = Linkage.cells.get(5);
        if (site == null) try {
            site = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onTransitionEnd", transitionType(), transitionEndHandle(), 0), null);
        } catch (LinkageError error) {
            site = Linkage.keep(5, null, error);
        }

        try { ((CallSite) site.get()).getTarget().invokeExact(self, transition); } catch (Throwable error) { throw Linkage.pass(error); }
    }

    /** Finds the original {@code onTransitionEnd} body in this class. */
    private static MethodHandle transitionEndHandle() {
        Linkage site = Linkage.cells.get(6);
        if (site == null) try {
            // Same handle type as the start callback, but bound to the end body.
            site = Linkage.keep(6, MethodHandles.lookup().findSpecial(EnterTransitionCoordinator$6.class, "$$robo$$android_app_EnterTransitionCoordinator_6$onTransitionEnd", transitionTargetType(), EnterTransitionCoordinator$6.class), null);
        } catch (ReflectiveOperationException error) {
            site = Linkage.keep(6, null, Linkage.failure(error));
        } catch (LinkageError error) {
            site = Linkage.keep(6, null, error);
        }

        return (MethodHandle) site.get();
    }

    /** Original constructor body. */
    private void $$robo$$android_app_EnterTransitionCoordinator_6$__constructor__(EnterTransitionCoordinator coordinator) {
    }

    /** Original body: notifies the coordinator that the shared element transition started. */
    private final void $$robo$$android_app_EnterTransitionCoordinator_6$onTransitionStart(Transition transition) {
        // Called each time the transition reports a start. This listener keeps no state of its
        // own.
        coordinator.sharedElementTransitionStarted();
    }

    /** Original body: detaches this listener and notifies the coordinator that the transition completed. */
    private final void $$robo$$android_app_EnterTransitionCoordinator_6$onTransitionEnd(Transition transition) {
        // The listener is detached before the coordinator is notified. The transition therefore
        // stops calling it, even if the coordinator starts further work.
        transition.removeListener(this);
        coordinator.sharedElementTransitionComplete();
    }

    /** Lazily resolved links; a failed resolution is kept and rethrown on each use. */
    private static final class Linkage {
        /** One cell per call site or looked-up handle. */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /** Stores the first link for a cell and returns the one stored. */
        static Linkage keep(int source, Object value, LinkageError error) {
            // When threads race, only the first Linkage stored for a cell wins. Every caller
            // returns the stored one.
            cells.compareAndSet(source, null, new Linkage(value, error));
            return cells.get(source);
        }

        /** Returns the link, or throws the stored error. */
        Object get() { if (error != null) throw error; return value; }

        /** Runs a bootstrap and checks that it made a call site of the expected type. */
        static Object site(MethodHandle handle, Object... arguments) {
            try {
                Object value = handle.invokeWithArguments(arguments);
                // invokeExact is only valid on a call site whose target type equals the requested
                // type. A mismatch is rejected before caching.
                if (!(value instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) value).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return value;
            } catch (Error error) { throw error; } catch (Throwable error) { throw new BootstrapMethodError(error); }
        }

        /** Runs a constant bootstrap and converts its result to the requested type. */
        static Object constant(MethodHandle handle, Object... arguments) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(handle.invokeWithArguments(arguments));
            } catch (Error error) { throw error; } catch (Throwable error) { throw new BootstrapMethodError(error); }
        }

        /** Maps a reflective lookup failure to the matching LinkageError. */
        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError already carried as the cause is returned unwrapped.
            if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            // A later match replaces the earlier error. Any other exception type stays
            // IncompatibleClassChangeError.
            if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
            error.initCause(cause.getCause() != null ? cause.getCause() : cause);
            return error;
        }

        /** Rethrows any throwable without declaring it. */
        @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable cause) throws T { throw (T) cause; }
    }
}
