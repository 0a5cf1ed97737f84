/*
 * Runnable that, when run, reports the owner's current error and request to the owner's current
 * listener through onError. Construction and run() are both routed through call sites from
 * Robolectric's InvokeDynamicSupport. The constructor records the owner, sets up per-instance data
 * through the "initializing" site, then passes the owner to the "__constructor__" site, which is
 * bound to an empty private body. run() goes through the "run" site, which is bound to the private
 * method that makes the onError call. Sites and handles are linked on first use, once per class,
 * and cached along with any linking error in seven static Linkage cells.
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

public class CameraDeviceState$4 implements Runnable, ShadowedObject {
    /**
     * Set before any call site runs, so the private run body and any call-site target can read it;
     * the no-argument constructor leaves it null.
     */
    CameraDeviceState owner;

    private void $$robo$$android_hardware_camera2_legacy_CameraDeviceState_4$__constructor__(CameraDeviceState state) {
    }

    private final void $$robo$$android_hardware_camera2_legacy_CameraDeviceState_4$run() {
        // Listener, error and request are all read from the owner when this runs, not when the
        // object was built, so they reflect the owner's state at that moment. Within this class it
        // is reached only through the handle from runImplHandle.
        this.owner.mCurrentListener.onError(this.owner.mCurrentError, this.owner.mCurrentRequest);
    }

    private void __constructor__(CameraDeviceState state) {
        $$robo$$android_hardware_camera2_legacy_CameraDeviceState_4$__constructor__(state);
    }

    /**
     * The owner is assigned, then $$robo$init sets __robo_data__, and only after both does the
     * constructor call site run, so its target sees them set.
     */
    CameraDeviceState$4(CameraDeviceState state) {
        this.owner = state;
        $$robo$init();
        constructorSite(this, state);
    }

    /**
     * Goes through the cell-3 call site. The code that runs is the target
     * InvokeDynamicSupport.bootstrap returned after receiving the handle to the private run body.
     */
    public void run() {
        runSite(this);
    }

    /**
     * Per-instance data from the "initializing" call site; transient, so Java serialization skips
     * it.
     */
    public transient Object __robo_data__;

    /**
     * Assigns only while the field is null, so repeated calls keep the first value.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    public CameraDeviceState$4() {
        $$robo$init();
    }

    /**
     * Links cell 0 on first use by calling the bootstrap with the lookup, "__constructor__", the
     * type (CameraDeviceState$4, CameraDeviceState)void, the implementation handle and 0. A
     * LinkageError during linking is cached in the cell and rethrown by every later call.
     */
    private static void constructorSite(CameraDeviceState$4 self, CameraDeviceState state) {
        Linkage linked = Linkage.cells.get(0);
        if(linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorImplHandle(), 0), null);
            } catch(LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact requires an exact type match; as a statement the call returns void, matching
        // constructorType. Throwables from the target pass through unchanged via pass.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, state);
                    return;
        } catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once into cell 1; a reflective failure becomes the
     * matching LinkageError through failure and is cached in its place.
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
        return MethodType.methodType(void.class, new Class[] {CameraDeviceState$4.class, CameraDeviceState.class});
    }

    /**
     * findSpecial with this class as caller binds the private body with the receiver as its
     * leading parameter, turning (CameraDeviceState)void into (CameraDeviceState$4,
     * CameraDeviceState)void, the constructorType that site compares against.
     */
    private static MethodHandle constructorImplHandle() {
        Linkage linked = Linkage.cells.get(2);
        if(linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(CameraDeviceState$4.class, "$$robo$$android_hardware_camera2_legacy_CameraDeviceState_4$__constructor__", constructorImplType(), CameraDeviceState$4.class), null);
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

    private static void runSite(CameraDeviceState$4 self) {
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
        return MethodType.methodType(void.class, new Class[] {CameraDeviceState$4.class});
    }

    private static MethodHandle runImplHandle() {
        Linkage linked = Linkage.cells.get(4);
        if(linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(CameraDeviceState$4.class, "$$robo$$android_hardware_camera2_legacy_CameraDeviceState_4$run", runImplType(), CameraDeviceState$4.class), null);
            } catch(ReflectiveOperationException throwable) {
                linked = Linkage.keep(4, null, Linkage.failure(throwable));
            } catch(LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Has no receiver; findSpecial prepends it, giving (CameraDeviceState$4)void to match runType.
     */
    private static MethodType runImplType() {
        return MethodType.methodType(void.class, new Class[] {});
    }

    /**
     * Uses bootstrapInit with just the lookup, the name "initializing" and the type. The (Object)
     * cast on invokeExact makes the call's return type match initType.
     */
    private static Object initSite(CameraDeviceState$4 self) {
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
        return MethodType.methodType(Object.class, new Class[] {CameraDeviceState$4.class});
    }

    /**
     * Per-cell holder of either a linked value or the LinkageError from linking it. cells is
     * static, so every instance of this class shares one linking per cell.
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
         * Only the first compareAndSet fills a cell. A thread that loses a race throws its own
         * result away and returns the stored one, so all callers end up with the same object.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return (Linkage) cells.get(cell);
        }

        /**
         * Throws the cached linking error on each call, so a failed link keeps failing the same
         * way.
         */
        Object get() {
            if(error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the requested MethodType. Example: a site typed
         * (CameraDeviceState$4)Object returned for the void runType fails the check with
         * WrongMethodTypeException. Being no Error, that is wrapped in BootstrapMethodError, while
         * Errors are rethrown as they are.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if(!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if(!((CallSite) made).getTarget().type().equals(arguments[2])) {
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
         * Turns a reflective failure into a LinkageError. A cause that is already a LinkageError
         * is returned directly. Otherwise IllegalAccessException maps to IllegalAccessError,
         * NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to NoSuchFieldError,
         * and the rest to IncompatibleClassChangeError. The cause is set to the exception's cause,
         * or to the exception itself when it has none.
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
         * Throws any Throwable, checked ones too, without declaring it: T is inferred as
         * RuntimeException at each call, and the cast is unchecked. It never returns, so the
         * callers' throw only closes the control flow.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
