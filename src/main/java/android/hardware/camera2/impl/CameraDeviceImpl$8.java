/*
 * Delivers one camera device status callback as a Runnable. The three-argument constructor stores
 * the device, an error flag and a code. run() then reports to the device's mDeviceCallback:
 * onError with that code, or onDisconnected. Neither the constructor nor run() executes its body
 * directly. Each goes through a call site built on first use by a bootstrap method from
 * Robolectric's InvokeDynamicSupport and cached in the seven-slot Linkage$.cells array; the site
 * is handed the matching $$robo$$ method as its target. Construction also fills __robo_data__
 * once, through a third call site named "initializing".
 */
package android.hardware.camera2.impl;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class CameraDeviceImpl$8 implements Runnable, ShadowedObject {
    /**
     * Holds the value returned by the "initializing" call site. $$robo$init sets it at most once
     * and $$robo$getData hands it out.
     */
    public transient Object __robo_data__;
    /**
     * When true, run() reports onError with code; when false, it reports onDisconnected and code
     * is not used.
     */
    boolean isError;
    int code;
    CameraDeviceImpl cameraDevice;

    private void $$robo$$android_hardware_camera2_impl_CameraDeviceImpl_8$__constructor__(CameraDeviceImpl impl, boolean error, int errorCode) {
    }

    /**
     * This body is reached through the "run" call site via handle$2. For example, isError true and
     * code 3 give onError(cameraDevice, 3).
     */
    private final void $$robo$$android_hardware_camera2_impl_CameraDeviceImpl_8$run() {
        if (isError) {
            cameraDevice.mDeviceCallback.onError(cameraDevice, code);
        } else {
            cameraDevice.mDeviceCallback.onDisconnected(cameraDevice);
        }
    }

    private void __constructor__(CameraDeviceImpl impl, boolean error, int errorCode) {
        $$robo$$android_hardware_camera2_impl_CameraDeviceImpl_8$__constructor__(impl, error, errorCode);
    }

    /**
     * The fields are assigned before $$robo$init and site$0, so any target those call sites reach
     * already sees the device, flag and code.
     */
    CameraDeviceImpl$8(CameraDeviceImpl cameraDeviceImpl, boolean error, int errorCode) {
        this.cameraDevice = cameraDeviceImpl;
        this.isError = error;
        this.code = errorCode;
        $$robo$init();
        site$0(this, cameraDeviceImpl, error, errorCode);
    }

    public void run() {
        site$1(this);
    }

    /**
     * Sets up only __robo_data__; isError, code and cameraDevice keep their defaults of false, 0
     * and null.
     */
    public CameraDeviceImpl$8() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check makes a repeated call keep the first value instead of asking the call
        // site again.
        if (__robo_data__ == null) {
            __robo_data__ = site$2(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Slot 0 holds the "__constructor__" site. It is built from the bootstrap in handle$0, this
     * class's lookup, the type from type$1, the target from handle$1 and the int 0.
     */
    private static void site$0(CameraDeviceImpl$8 self, CameraDeviceImpl impl, boolean error, int errorCode) {
        Linkage$ cell = Linkage$.cells.get(0);
        if (cell == null) {
            try {
                // A LinkageError is cached in slot 0, so every later construction rethrows it from
                // cell.get() instead of retrying.
                cell = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0), null);
            } catch (LinkageError linkageError) {
                cell = Linkage$.keep(0, null, linkageError);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(self, impl, error, errorCode);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw, checked or not, without wrapping it.
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the handle to InvokeDynamicSupport.bootstrap; both the constructor site and
     * the run site use it.
     */
    private static MethodHandle handle$0() {
        Linkage$ cell = Linkage$.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
            } catch (ReflectiveOperationException reflectiveError) {
                cell = Linkage$.keep(1, null, Linkage$.failure(reflectiveError));
            } catch (LinkageError linkageError) {
                cell = Linkage$.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType type$0() {
        Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, types);
    }

    private static MethodType type$1() {
        Class<?>[] types = {CameraDeviceImpl$8.class, CameraDeviceImpl.class, Boolean.TYPE, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, types);
    }

    /**
     * findSpecial with this class as caller yields a direct, non-virtual handle to the private
     * constructor body, with the receiver added as first parameter.
     */
    private static MethodHandle handle$1() {
        Linkage$ cell = Linkage$.cells.get(2);
        if (cell == null) {
            try {
                cell = Linkage$.keep(2, MethodHandles.lookup().findSpecial(CameraDeviceImpl$8.class, "$$robo$$android_hardware_camera2_impl_CameraDeviceImpl_8$__constructor__", type$2(), CameraDeviceImpl$8.class), null);
            } catch (ReflectiveOperationException reflectiveError) {
                cell = Linkage$.keep(2, null, Linkage$.failure(reflectiveError));
            } catch (LinkageError linkageError) {
                cell = Linkage$.keep(2, null, linkageError);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType type$2() {
        Class<?>[] types = {CameraDeviceImpl.class, Boolean.TYPE, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, types);
    }

    /**
     * Slot 3 holds the "run" site. It is linked like site$0, but with type$3 and the run body from
     * handle$2, which is cached in slot 4.
     */
    private static void site$1(CameraDeviceImpl$8 self) {
        Linkage$ cell = Linkage$.cells.get(3);
        if (cell == null) {
            try {
                cell = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "run", type$3(), handle$2(), 0), null);
            } catch (LinkageError linkageError) {
                cell = Linkage$.keep(3, null, linkageError);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$3() {
        Class<?>[] types = {CameraDeviceImpl$8.class};
        return MethodType.methodType(Void.TYPE, types);
    }

    private static MethodHandle handle$2() {
        Linkage$ cell = Linkage$.cells.get(4);
        if (cell == null) {
            try {
                cell = Linkage$.keep(4, MethodHandles.lookup().findSpecial(CameraDeviceImpl$8.class, "$$robo$$android_hardware_camera2_impl_CameraDeviceImpl_8$run", type$4(), CameraDeviceImpl$8.class), null);
            } catch (ReflectiveOperationException reflectiveError) {
                cell = Linkage$.keep(4, null, Linkage$.failure(reflectiveError));
            } catch (LinkageError linkageError) {
                cell = Linkage$.keep(4, null, linkageError);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType type$4() {
        Class<?>[] types = {};
        return MethodType.methodType(Void.TYPE, types);
    }

    /**
     * Slot 5 holds the "initializing" site. It is bootstrapped through handle$3 with only a
     * lookup, a name and a type, and no target handle; its target maps this object to the value
     * kept in __robo_data__.
     */
    private static Object site$2(CameraDeviceImpl$8 self) {
        Linkage$ cell = Linkage$.cells.get(5);
        if (cell == null) {
            try {
                cell = Linkage$.keep(5, Linkage$.site(handle$3(), MethodHandles.lookup(), "initializing", type$6()), null);
            } catch (LinkageError linkageError) {
                cell = Linkage$.keep(5, null, linkageError);
            }
        }
        try {
            return (Object) ((CallSite) cell.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$3() {
        Linkage$ cell = Linkage$.cells.get(6);
        if (cell == null) {
            try {
                cell = Linkage$.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$5()), null);
            } catch (ReflectiveOperationException reflectiveError) {
                cell = Linkage$.keep(6, null, Linkage$.failure(reflectiveError));
            } catch (LinkageError linkageError) {
                cell = Linkage$.keep(6, null, linkageError);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType type$5() {
        Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, types);
    }

    private static MethodType type$6() {
        Class<?>[] types = {CameraDeviceImpl$8.class};
        return MethodType.methodType(Object.class, types);
    }

    private static final class Linkage$ {
        final Object value;
        final LinkageError error;
        /**
         * Slots 0 to 6 hold, in order: the constructor site, the bootstrap handle, the constructor
         * body handle, the run site, the run body handle, the initializing site and the
         * bootstrapInit handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets the first writer win. A racing thread drops its own entry
         * and returns the winner's, so all callers share one entry per slot.
         */
        static Linkage$ keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new Linkage$(value, error));
            return cells.get(i);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are the lookup, the name, the type and any extra arguments, so args[2] is the
         * expected MethodType. For the run site that is (CameraDeviceImpl$8)void; a target of any
         * other type is rejected.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                // The ClassCastException and WrongMethodTypeException above are not Errors, so
                // they end up here. They are wrapped in BootstrapMethodError, a LinkageError that
                // the site$ callers can cache.
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective lookup failure to the LinkageError that direct linking would raise. A
         * LinkageError cause is returned as is. Otherwise IllegalAccessException becomes
         * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
         * NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError t = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                t = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                t = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                t = new NoSuchFieldError(e.getMessage());
            }
            // For example, a NoSuchMethodException without a cause becomes a NoSuchMethodError
            // whose cause is that exception.
            t.initCause(e.getCause() == null ? e : e.getCause());
            return t;
        }

        /**
         * The unchecked cast to T lets a checked exception escape undeclared. The RuntimeException
         * return type lets callers write throw pass(...), though the method never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }
}
