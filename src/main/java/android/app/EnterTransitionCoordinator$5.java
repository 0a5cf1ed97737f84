package android.app;

import android.os.Bundle;
import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/** Instrumented anonymous listener from {@code EnterTransitionCoordinator}; calls are dispatched through Robolectric invokedynamic sites. */
public class EnterTransitionCoordinator$5 implements SharedElementCallback.OnSharedElementsReadyListener, ShadowedObject {

    /**
     * Shadow data for this instance. It is set once by $$robo$init and is transient, so
     * serialization skips it.
     */
    public transient Object __robo_data__;

    Bundle sharedElementState;

    EnterTransitionCoordinator coordinator;

    /** Creates an instance without captured state. */
    public EnterTransitionCoordinator$5() {
        $$robo$init();
    }

    /** Stores the captured coordinator and state, then runs the constructor body through Robolectric. */
    EnterTransitionCoordinator$5(EnterTransitionCoordinator coordinator, Bundle bundle) {
        // The fields are assigned before $$robo$init and invokeConstructor, so both already see
        // the captured coordinator and bundle.
        this.coordinator = coordinator;
        sharedElementState = bundle;
        $$robo$init();
        invokeConstructor(this, coordinator, bundle);
    }

    /**
     * Call-site name "__constructor__" that the dispatch bootstrap resolves. It forwards to the
     * empty constructor body.
     */
    private void __constructor__(EnterTransitionCoordinator coordinator, Bundle bundle) {
        $$robo$$android_app_EnterTransitionCoordinator_5$__constructor__(coordinator, bundle);
    }

    /** Dispatches to the original body through Robolectric. */
    @Override
    public void onSharedElementsReady() {
        invokeReady(this);
    }

    /** Creates the Robolectric shadow data once. */
    protected void $$robo$init() {
        // The null check lets $$robo$init be called more than once, from either constructor or a
        // subclass, without replacing existing shadow data.
        if (__robo_data__ == null) {
            __robo_data__ = initializeData(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /** Obtains the shadow data through the {@code initializing} call site. */
    private static Object initializeData(EnterTransitionCoordinator$5 self) {
        // Cells 5 and 6 hold the shadow-initializer links. Cells 0 to 4 hold the constructor and
        // onSharedElementsReady links. That is why the array has 7 cells.
        Linkage site = Linkage.cells.get(5);
        if (site == null) try {
            site = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
        } catch (LinkageError error) {
            // A failed bootstrap is stored in the cell, so later calls rethrow the same error
            // instead of retrying.
            site = Linkage.keep(5, null, error);
        }

        // The (Object) cast makes the call's type (EnterTransitionCoordinator$5)Object, which
        // invokeExact requires to match the target exactly.
        try { return (Object) ((CallSite) site.get()).getTarget().invokeExact(self); } catch (Throwable error) { throw Linkage.pass(error); }
    }

    /** Looks up {@code InvokeDynamicSupport.bootstrapInit}. */
    private static MethodHandle initBootstrapHandle() {
        Linkage site = Linkage.cells.get(6);
        if (site == null) try {
            // This lookup has no bootstrap of its own. It is resolved by plain reflection and
            // cached in cell 6.
            site = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
        } catch (ReflectiveOperationException error) {
            // Reflective lookup failures are turned into LinkageErrors, because a cell can only
            // hold a LinkageError.
            site = Linkage.keep(6, null, Linkage.failure(error));
        } catch (LinkageError error) {
            site = Linkage.keep(6, null, error);
        }

        return (MethodHandle) site.get();
    }

    /** Describes the shadow initializer bootstrap method type. */
    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[]{ MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    /** Describes the {@code initializing} call site type. */
    private static MethodType initType() {
        return MethodType.methodType(Object.class, new Class<?>[]{ EnterTransitionCoordinator$5.class });
    }

    /** Runs the original constructor body through the {@code __constructor__} call site. */
    private static void invokeConstructor(EnterTransitionCoordinator$5 self, EnterTransitionCoordinator coordinator, Bundle bundle) {
        Linkage site = Linkage.cells.get(0);
        if (site == null) try {
            // The bootstrap arguments are the lookup, the name, the call-site type, the target
            // handle and an int. Linkage.site reads the type at index 2.
            site = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
        } catch (LinkageError error) {
            site = Linkage.keep(0, null, error);
        }

        // The argument types here must exactly match constructorType().
        try { ((CallSite) site.get()).getTarget().invokeExact(self, coordinator, bundle); } catch (Throwable error) { throw Linkage.pass(error); }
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
        return MethodType.methodType(void.class, new Class<?>[]{ EnterTransitionCoordinator$5.class, EnterTransitionCoordinator.class, Bundle.class });
    }

    /** Finds the original constructor body in this class. */
    private static MethodHandle constructorHandle() {
        Linkage site = Linkage.cells.get(2);
        if (site == null) try {
            // findSpecial with this class as the caller binds directly to the private body, with
            // no virtual dispatch. The resulting handle takes the receiver first, giving
            // (EnterTransitionCoordinator$5, EnterTransitionCoordinator, Bundle)void to match
            // constructorType().
            site = Linkage.keep(2, MethodHandles.lookup().findSpecial(EnterTransitionCoordinator$5.class, "$$robo$$android_app_EnterTransitionCoordinator_5$__constructor__", constructorTargetType(), EnterTransitionCoordinator$5.class), null);
        } catch (ReflectiveOperationException error) {
            site = Linkage.keep(2, null, Linkage.failure(error));
        } catch (LinkageError error) {
            site = Linkage.keep(2, null, error);
        }

        return (MethodHandle) site.get();
    }

    /** Describes the original constructor body's type. */
    private static MethodType constructorTargetType() {
        return MethodType.methodType(void.class, new Class<?>[]{ EnterTransitionCoordinator.class, Bundle.class });
    }

    /** Runs the original body through the {@code onSharedElementsReady} call site. */
    private static void invokeReady(EnterTransitionCoordinator$5 self) {
        Linkage site = Linkage.cells.get(3);
        if (site == null) try {
            site = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onSharedElementsReady", readyType(), readyTargetHandle(), 0), null);
        } catch (LinkageError error) {
            site = Linkage.keep(3, null, error);
        }

        try { ((CallSite) site.get()).getTarget().invokeExact(self); } catch (Throwable error) { throw Linkage.pass(error); }
    }

    /** Describes the {@code onSharedElementsReady} call site type. */
    private static MethodType readyType() {
        return MethodType.methodType(void.class, new Class<?>[]{ EnterTransitionCoordinator$5.class });
    }

    /** Finds the original {@code onSharedElementsReady} body in this class. */
    private static MethodHandle readyTargetHandle() {
        Linkage site = Linkage.cells.get(4);
        if (site == null) try {
            // The receiver is prepended to readyTargetType(), so the handle's type is
            // (EnterTransitionCoordinator$5)void, which equals readyType().
            site = Linkage.keep(4, MethodHandles.lookup().findSpecial(EnterTransitionCoordinator$5.class, "$$robo$$android_app_EnterTransitionCoordinator_5$onSharedElementsReady", readyTargetType(), EnterTransitionCoordinator$5.class), null);
        } catch (ReflectiveOperationException error) {
            site = Linkage.keep(4, null, Linkage.failure(error));
        } catch (LinkageError error) {
            site = Linkage.keep(4, null, error);
        }

        return (MethodHandle) site.get();
    }

    /** Describes the original {@code onSharedElementsReady} body's type. */
    private static MethodType readyTargetType() {
        return MethodType.methodType(void.class, new Class<?>[]{  });
    }

    /** Original constructor body. */
    private void $$robo$$android_app_EnterTransitionCoordinator_5$__constructor__(EnterTransitionCoordinator coordinator, Bundle bundle) {
    }

    /** Original body: registers a pre-draw listener on the decor view and invalidates it. */
    private final void $$robo$$android_app_EnterTransitionCoordinator_5$onSharedElementsReady() {
        // With no decor view nothing is registered. A null decor is a silent no-op.
        View decor = coordinator.getDecor();
        if (decor != null) {
            // invalidate() schedules a draw, so the pre-draw listener registered here gets a
            // chance to run.
            decor.getViewTreeObserver().addOnPreDrawListener(new EnterTransitionCoordinator$5$1(this, decor));
            decor.invalidate();
        }
    }

    /** Lazily resolved links; a failed resolution is kept and rethrown on each use. */
    private static final class Linkage {
        /** One cell per call site or looked-up handle. */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        /**
         * Exactly one of value and error is meaningful. get() checks error first.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /** Stores the first link for a cell and returns the one stored. */
        static Linkage keep(int source, Object value, LinkageError error) {
            // When threads race, only the first Linkage stored for a cell wins. Every caller
            // returns the stored one, so all of them share the same link or the same error.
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
                // type. A mismatch is rejected here, before the site is cached.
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
            // A LinkageError already carried as the cause is returned as is rather than wrapped
            // again.
            if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            // The checks run in order, and a later match replaces the earlier error. Any other
            // exception type stays IncompatibleClassChangeError.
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
