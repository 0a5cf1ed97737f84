/*
 * A Runnable that tells the owning CameraDeviceImpl's callbacks that the device has disconnected,
 * as long as it still has a remote device. The session state callback, when set, hears first, and
 * then the device callback. The constructor and run do not execute their bodies inline. They pass
 * through call sites built by Robolectric's InvokeDynamicSupport bootstrap from method handles to
 * the private body methods. These sites and handles are linked lazily into seven static Linkage
 * slots, which keep either the result or the LinkageError that linking raised. An "initializing"
 * call site supplies __robo_data__ the first time $$robo$init is called.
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

public class CameraDeviceImpl$7 implements Runnable, ShadowedObject {
    /**
     * Set once from the initializing call site; transient excludes it from Java serialization.
     */
    public transient java.lang.Object __robo_data__;
    /**
     * Only the one-argument constructor assigns this; it is read under the device's interface lock
     * and used for both callbacks.
     */
    CameraDeviceImpl cameraDevice;

    @Override
    public void run() {
        // Runs the body through the call site cached in slot 3.
        CameraDeviceImpl$7.linkRun(this);
    }

    private void $$robo$$android_hardware_camera2_impl_CameraDeviceImpl_7$__constructor__(CameraDeviceImpl impl) {
    }

    private final void $$robo$$android_hardware_camera2_impl_CameraDeviceImpl_7$run() {
        // The session callback is copied while holding mInterfaceLock, and both callbacks run
        // after the lock is released.
        CameraDeviceImpl.StateCallbackKK sessionCallback = null;
        synchronized(this.cameraDevice.mInterfaceLock) {
            // Without a remote device neither callback is told anything.
            if(this.cameraDevice.mRemoteDevice == null) {
                return;
            }

            sessionCallback = this.cameraDevice.mSessionStateCallback;
        }

        // A null session callback is skipped, but the device callback below is still notified.
        if(sessionCallback != null) {
            sessionCallback.onDisconnected(this.cameraDevice);
        }

        // Called with no null check, after the session callback, and outside the lock.
        this.cameraDevice.mDeviceCallback.onDisconnected(this.cameraDevice);
    }

    private void __constructor__(CameraDeviceImpl impl) {
        this.$$robo$$android_hardware_camera2_impl_CameraDeviceImpl_7$__constructor__(impl);
    }

    /**
     * Assigning cameraDevice before $$robo$init and linkConstructor lets both the data initializer
     * and the constructor target see the device.
     */
    CameraDeviceImpl$7(CameraDeviceImpl impl) {
        super();
        this.cameraDevice = impl;
        this.$$robo$init();
        CameraDeviceImpl$7.linkConstructor(this, impl);
    }

    public CameraDeviceImpl$7() {
        super();
        this.$$robo$init();
    }

    protected void $$robo$init() {
        // Guarded by null so repeated calls keep the first stored data.
        if(this.__robo_data__ == null) {
            this.__robo_data__ = CameraDeviceImpl$7.linkInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * The first call bootstraps slot 0 with "__constructor__", type (CameraDeviceImpl$7,
     * CameraDeviceImpl)void, the private constructor body handle and the int 0; every later
     * construction reuses that site.
     */
    private static void linkConstructor(CameraDeviceImpl$7 runnable, CameraDeviceImpl impl) {
        Linkage linked = Linkage.cells.get(0);
        if(linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(CameraDeviceImpl$7.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", CameraDeviceImpl$7.constructorType(), CameraDeviceImpl$7.constructorHandle(), 0), null);
            }
            catch(LinkageError error) {
                // Caching the failure makes later constructions throw the same LinkageError from
                // get() without retrying.
                linked = Linkage.keep(0, null, error);
            }
        }

        // invokeExact only works because site checked that the target type equals constructorType,
        // (CameraDeviceImpl$7, CameraDeviceImpl)void.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(runnable, impl);
        }
        catch(Throwable thrown) {
            // Rethrows any Throwable unchanged, so a checked exception from the target escapes
            // without being declared.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Looked up once into slot 1 and reused by both the constructor and the run call sites.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if(linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", CameraDeviceImpl$7.bootstrapType()), null);
            }
            catch(ReflectiveOperationException error) {
                // failure maps the reflective exception to a LinkageError so the slot can hold it.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch(LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // The parameter list must match the bootstrap method exactly; the final int parameter
        // takes the 0 passed by the link methods.
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = new Class[]{CameraDeviceImpl$7.class, CameraDeviceImpl.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * findSpecial with this class as caller binds the private body non-virtually and prepends the
     * receiver, so the handle type is (CameraDeviceImpl$7, CameraDeviceImpl)void.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if(linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(CameraDeviceImpl$7.class, "$$robo$$android_hardware_camera2_impl_CameraDeviceImpl_7$__constructor__", CameraDeviceImpl$7.constructorSpecialType(), CameraDeviceImpl$7.class), null);
            }
            catch(ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            }
            catch(LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType constructorSpecialType() {
        Class<?>[] parameters = new Class[]{CameraDeviceImpl.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Slot 3 caches the run call site and slot 4 the body handle it is built from, following the
     * constructor's pattern.
     */
    private static void linkRun(CameraDeviceImpl$7 runnable) {
        Linkage linked = Linkage.cells.get(3);
        if(linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(CameraDeviceImpl$7.bootstrapHandle(), MethodHandles.lookup(), "run", CameraDeviceImpl$7.runType(), CameraDeviceImpl$7.runHandle(), 0), null);
            }
            catch(LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(runnable);
        }
        catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType runType() {
        Class<?>[] parameters = new Class[]{CameraDeviceImpl$7.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Gives a handle of type (CameraDeviceImpl$7)void, the receiver prepended to runSpecialType's
     * empty list, which matches runType.
     */
    private static MethodHandle runHandle() {
        Linkage linked = Linkage.cells.get(4);
        if(linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(CameraDeviceImpl$7.class, "$$robo$$android_hardware_camera2_impl_CameraDeviceImpl_7$run", CameraDeviceImpl$7.runSpecialType(), CameraDeviceImpl$7.class), null);
            }
            catch(ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            }
            catch(LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType runSpecialType() {
        Class<?>[] parameters = new Class[0];
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Bootstraps through the three-argument bootstrapInit with no body handle, into slots 5 and 6;
     * the site's result becomes this object's __robo_data__.
     */
    private static Object linkInitializing(CameraDeviceImpl$7 runnable) {
        Linkage linked = Linkage.cells.get(5);
        if(linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(CameraDeviceImpl$7.bootstrapInitHandle(), MethodHandles.lookup(), "initializing", CameraDeviceImpl$7.initializingType()), null);
            }
            catch(LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }

        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(runnable);
        }
        catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(6);
        if(linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", CameraDeviceImpl$7.bootstrapInitType()), null);
            }
            catch(ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            }
            catch(LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        Class<?>[] parameters = new Class[]{CameraDeviceImpl$7.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches, per slot, either the resolved linkage target or the error raised while linking it.
    private static final class Linkage {
        /**
         * Slot use: 0 constructor site, 1 bootstrap, 2 constructor body, 3 run site, 4 run body, 5
         * initializing site, 6 bootstrapInit; shared by every instance.
         */
        static final AtomicReferenceArray<Linkage> cells;
        /**
         * A non-null error takes precedence: get() throws it instead of returning value.
         */
        final LinkageError error;
        final Object value;

        static {
            cells = new AtomicReferenceArray<>(7);
        }

        Linkage(Object value, LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            AtomicReferenceArray<Linkage> slots = Linkage.cells;
            // Only the first entry stored in a slot sticks; racing threads all return that one
            // entry, whether it holds a value or an error.
            slots.compareAndSet(cell, null, new Linkage(value, error));
            return slots.get(cell);
        }

        Object get() {
            if(this.error != null) {
                throw this.error;
            }

            return this.value;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }

        /**
         * arguments[2] is the expected MethodType, after the lookup and the name. The bootstrap
         * must return a CallSite with exactly that target type. Errors are rethrown unchanged, and
         * other throwables are wrapped in BootstrapMethodError.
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
            }
            catch(Error error) {
                throw error;
            }
            catch(Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }

                throw new BootstrapMethodError();
            }
            catch(Error error) {
                throw error;
            }
            catch(Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned directly. Otherwise the type maps to an error class:
         * IllegalAccessException becomes IllegalAccessError, NoSuchMethodException becomes
         * NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and the rest become
         * IncompatibleClassChangeError. Each keeps the message and takes the original cause, or
         * the exception itself when there is none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if((thrown.getCause() instanceof LinkageError)) {
                return (LinkageError) thrown.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }

            Throwable cause;
            if(thrown.getCause() == null) {
                cause = thrown;
            }
            else {
                cause = thrown.getCause();
            }

            error.initCause(cause);
            return error;
        }
    }
}
