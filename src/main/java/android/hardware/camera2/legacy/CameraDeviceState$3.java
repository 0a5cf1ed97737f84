/*
 * Runnable that, when run, calls onBusy() on the current listener of the CameraDeviceState it was
 * built with. Both construction and run() go through call sites made by Robolectric's
 * InvokeDynamicSupport. The constructor stores the owner, fills the per-instance data through the
 * "initializing" site, then hands the owner to the "__constructor__" site, whose implementation
 * handle is the empty private constructor body. run() goes through the "run" site, whose
 * implementation handle is the private method holding the real body. Each site and handle is
 * linked lazily once per class and cached, with any linking error, in seven static Linkage cells.
 */
package android.hardware.camera2.legacy;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class CameraDeviceState$3 implements Runnable, ShadowedObject {
    /**
     * Assigned before any call site runs, so the private run body and whatever target a call site
     * has both see it; the no-argument constructor leaves it null.
     */
    CameraDeviceState owner;

    private void $$robo$$android_hardware_camera2_legacy_CameraDeviceState_3$__constructor__(CameraDeviceState state) {
    }

    /**
     * Real body of run(). It reads mCurrentListener from the owner when it runs, not at
     * construction, so a listener set in between is the one notified. Within this class it is
     * reached only through the handle built in runImplHandle.
     */
    private final void $$robo$$android_hardware_camera2_legacy_CameraDeviceState_3$run() {
        this.owner.mCurrentListener.onBusy();
    }

    private void __constructor__(CameraDeviceState state) {
        $$robo$$android_hardware_camera2_legacy_CameraDeviceState_3$__constructor__(state);
    }

    /**
     * Order matters: owner is set first, then $$robo$init fills __robo_data__, and only then does
     * the constructor call site run, so its target sees an object with both already in place.
     */
    CameraDeviceState$3(CameraDeviceState state) {
        this.owner = state;
        $$robo$init();
        constructorSite(this, state);
    }

    /**
     * Dispatches through the cell-3 call site. What actually runs is the target that
     * InvokeDynamicSupport.bootstrap returned, and that bootstrap was given the handle to the
     * private run body.
     */
    public void run() {
        runSite(this);
    }

    /**
     * Per-instance data returned by the "initializing" call site; being transient keeps it out of
     * Java serialization.
     */
    public transient Object __robo_data__;

    /**
     * Fills the field only while it is null, so a second call keeps the first value.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    public CameraDeviceState$3() {
        $$robo$init();
    }

    /**
     * Links cell 0 on first use. The bootstrap receives the lookup, the name "__constructor__",
     * the type (CameraDeviceState$3, CameraDeviceState)void, the implementation handle and the int
     * 0. A LinkageError raised while linking is stored in the cell, so later calls rethrow it
     * instead of linking again.
     */
    private static void constructorSite(CameraDeviceState$3 self, CameraDeviceState state) {
        Linkage linked = Linkage.cells.get(0);
        if(linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorImplHandle(), 0), null);
            } catch(LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the call's static type to match exactly; written as a statement, the
        // call has a void return, which matches constructorType. Anything the target throws is
        // rethrown unchanged through pass.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, state);
                    return;
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Finds InvokeDynamicSupport.bootstrap once and caches it in cell 1; a reflective failure is
     * converted by failure into the matching LinkageError before it is cached.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if(linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch(ReflectiveOperationException throwable) {
                linked = Linkage.keep(1, null, Linkage.failure(throwable));
            } catch(LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});
    }

    private static MethodType constructorType() {
        return MethodType.methodType(void.class, new Class[] {CameraDeviceState$3.class, CameraDeviceState.class});
    }

    /**
     * findSpecial with this class as caller binds the private body and makes the receiver its
     * first parameter. (CameraDeviceState)void becomes (CameraDeviceState$3,
     * CameraDeviceState)void, equal to constructorType, which site checks.
     */
    private static MethodHandle constructorImplHandle() {
        Linkage linked = Linkage.cells.get(2);
        if(linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(CameraDeviceState$3.class, "$$robo$$android_hardware_camera2_legacy_CameraDeviceState_3$__constructor__", constructorImplType(), CameraDeviceState$3.class), null);
            } catch(ReflectiveOperationException throwable) {
                linked = Linkage.keep(2, null, Linkage.failure(throwable));
            } catch(LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorImplType() {
        return MethodType.methodType(void.class, CameraDeviceState.class);
    }

    private static void runSite(CameraDeviceState$3 self) {
        Linkage linked = Linkage.cells.get(3);
        if(linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runImplHandle(), 0), null);
            } catch(LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
                    return;
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType runType() {
        return MethodType.methodType(void.class, new Class[] {CameraDeviceState$3.class});
    }

    private static MethodHandle runImplHandle() {
        Linkage linked = Linkage.cells.get(4);
        if(linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(CameraDeviceState$3.class, "$$robo$$android_hardware_camera2_legacy_CameraDeviceState_3$run", runImplType(), CameraDeviceState$3.class), null);
            } catch(ReflectiveOperationException throwable) {
                linked = Linkage.keep(4, null, Linkage.failure(throwable));
            } catch(LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Declared without the receiver; findSpecial adds it, giving (CameraDeviceState$3)void, which
     * matches runType.
     */
    private static MethodType runImplType() {
        return MethodType.methodType(void.class, new Class[] {});
    }

    /**
     * Linked through bootstrapInit with only the lookup, the name "initializing" and the type, and
     * no implementation handle. The cast to Object on the invokeExact call gives it the return
     * type that initType declares.
     */
    private static Object initSite(CameraDeviceState$3 self) {
        Linkage linked = Linkage.cells.get(5);
        if(linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch(LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if(linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch(ReflectiveOperationException throwable) {
                linked = Linkage.keep(6, null, Linkage.failure(throwable));
            } catch(LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, new Class[] {CameraDeviceState$3.class});
    }

    /**
     * Holds, for one cell, either a linked value or the LinkageError from linking it. cells is
     * static, so all instances of this class share a single linking per cell.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer fill a cell. A thread that loses a race drops
         * its own result and returns the winner's, so every caller uses the same object.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return (Linkage) cells.get(cell);
        }

        /**
         * Rethrows the cached linking error on every call, so a failed link fails the same way
         * each time.
         */
        Object get() {
            if(error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the requested MethodType. Example: if the bootstrap returns a site typed
         * (CameraDeviceState$3)Object for the void runType, the check throws
         * WrongMethodTypeException. That is not an Error, so it is wrapped in
         * BootstrapMethodError; Errors pass through as they are.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if(!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if(!((CallSite) made).getTarget().type().equals(arguments[2])){
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch(Error error) {
                throw error;
            } catch(Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch(Error error) {
                throw error;
            } catch(Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. A cause that already is one is returned as
         * is. Otherwise IllegalAccessException gives IllegalAccessError, NoSuchMethodException
         * gives NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else
         * gives IncompatibleClassChangeError. The new error's cause is the exception's own cause,
         * or the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if(exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if(exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if(exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if(exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
                    return error;
        }

        /**
         * Rethrows any Throwable, checked ones included, without declaring it: T is inferred as
         * RuntimeException at each call, and the cast is unchecked. It never returns; callers
         * write throw only to end the control flow.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
