/*
 * A Runnable that reports the owning CameraDeviceImpl as idle to its session state callback, but
 * only while the device still has a remote device. Neither the public run nor the package-private
 * constructor runs its body directly. Each goes through a call site built by Robolectric's
 * InvokeDynamicSupport bootstrap, which is given a method handle to the matching private body
 * method. Call sites, bootstrap handles and body handles are resolved on first use and cached in
 * seven static Linkage slots. A LinkageError hit while linking is cached too, so later uses of
 * that slot rethrow it instead of retrying. The per-object __robo_data__ comes from a separate
 * "initializing" call site the first time $$robo$init runs.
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

public class CameraDeviceImpl$6 implements Runnable, ShadowedObject {
    /**
     * Holds whatever the initializing call site returned for this object; transient keeps it out
     * of Java serialization.
     */
    public transient java.lang.Object __robo_data__;
    /**
     * Set by the one-argument constructor before $$robo$init and the linked constructor run; the
     * no-argument constructor leaves it null. The run body reads it under its interface lock.
     */
    CameraDeviceImpl cameraDevice;

    @Override
    public void run() {
        // Dispatches through the cached call site in slot 3 rather than calling the body itself.
        CameraDeviceImpl$6.linkRun(this);
    }

    private void $$robo$$android_hardware_camera2_impl_CameraDeviceImpl_6$__constructor__(CameraDeviceImpl impl) {
    }

    private final void $$robo$$android_hardware_camera2_impl_CameraDeviceImpl_6$run() {
        // The callback is read under mInterfaceLock but invoked after the lock is released, so
        // onIdle never runs while this thread holds the device's lock.
        CameraDeviceImpl.StateCallbackKK sessionCallback = null;
        synchronized(this.cameraDevice.mInterfaceLock) {
            // With no remote device nothing is reported, and the lock is released on return.
            if(this.cameraDevice.mRemoteDevice == null) {
                return;
            }

            sessionCallback = this.cameraDevice.mSessionStateCallback;
        }

        // An unset session callback makes the whole run a no-op.
        if(sessionCallback != null) {
            sessionCallback.onIdle(this.cameraDevice);
        }
    }

    private void __constructor__(CameraDeviceImpl impl) {
        this.$$robo$$android_hardware_camera2_impl_CameraDeviceImpl_6$__constructor__(impl);
    }

    /**
     * cameraDevice is assigned first so that the data initializer and the linked constructor
     * target can both already see the device.
     */
    CameraDeviceImpl$6(CameraDeviceImpl impl) {
        super();
        this.cameraDevice = impl;
        this.$$robo$init();
        CameraDeviceImpl$6.linkConstructor(this, impl);
    }

    public CameraDeviceImpl$6() {
        super();
        this.$$robo$init();
    }

    protected void $$robo$init() {
        // The null check makes initialization happen once per object; a second call keeps the
        // first value.
        if(this.__robo_data__ == null) {
            this.__robo_data__ = CameraDeviceImpl$6.linkInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * On first use slot 0 is empty, so a call site is bootstrapped with name "__constructor__",
     * type (CameraDeviceImpl$6, CameraDeviceImpl)void, the handle to the private constructor body
     * and the int 0; later constructions reuse the stored site.
     */
    private static void linkConstructor(CameraDeviceImpl$6 runnable, CameraDeviceImpl impl) {
        Linkage linked = Linkage.cells.get(0);
        if(linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(CameraDeviceImpl$6.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", CameraDeviceImpl$6.constructorType(), CameraDeviceImpl$6.constructorHandle(), 0), null);
            }
            catch(LinkageError error) {
                // Storing the error means every later construction rethrows this same LinkageError
                // from get() without bootstrapping again.
                linked = Linkage.keep(0, null, error);
            }
        }

        // invokeExact needs the target type to be exactly (CameraDeviceImpl$6,
        // CameraDeviceImpl)void; site already rejected any call site whose target type differs
        // from constructorType.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(runnable, impl);
        }
        catch(Throwable thrown) {
            // pass rethrows the caught Throwable unchanged, checked or not; the throw keyword only
            // satisfies the compiler, since pass never returns.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 is shared by the constructor and run sites, so the static bootstrap method is looked
     * up once for both.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if(linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", CameraDeviceImpl$6.bootstrapType()), null);
            }
            catch(ReflectiveOperationException error) {
                // A reflective lookup failure is turned into the matching LinkageError before
                // caching, so get() can throw it without a checked exception.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch(LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // findStatic needs this exact parameter list; the trailing int parameter receives the 0
        // that the link methods pass last.
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = new Class[]{CameraDeviceImpl$6.class, CameraDeviceImpl.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * findSpecial with this class as caller yields a non-virtual handle to the private body, and
     * its type gains the receiver, giving (CameraDeviceImpl$6, CameraDeviceImpl)void, equal to
     * constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if(linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(CameraDeviceImpl$6.class, "$$robo$$android_hardware_camera2_impl_CameraDeviceImpl_6$__constructor__", CameraDeviceImpl$6.constructorSpecialType(), CameraDeviceImpl$6.class), null);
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
     * Same lazy pattern as linkConstructor, using slot 3 for the site and slot 4 for the body
     * handle.
     */
    private static void linkRun(CameraDeviceImpl$6 runnable) {
        Linkage linked = Linkage.cells.get(3);
        if(linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(CameraDeviceImpl$6.bootstrapHandle(), MethodHandles.lookup(), "run", CameraDeviceImpl$6.runType(), CameraDeviceImpl$6.runHandle(), 0), null);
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
        Class<?>[] parameters = new Class[]{CameraDeviceImpl$6.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * The resulting handle has type (CameraDeviceImpl$6)void, because findSpecial prepends the
     * receiver to the empty runSpecialType.
     */
    private static MethodHandle runHandle() {
        Linkage linked = Linkage.cells.get(4);
        if(linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(CameraDeviceImpl$6.class, "$$robo$$android_hardware_camera2_impl_CameraDeviceImpl_6$run", CameraDeviceImpl$6.runSpecialType(), CameraDeviceImpl$6.class), null);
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
     * Uses the three-argument bootstrapInit with no body handle; its call site maps this object to
     * the value stored in __robo_data__.
     */
    private static Object linkInitializing(CameraDeviceImpl$6 runnable) {
        Linkage linked = Linkage.cells.get(5);
        if(linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(CameraDeviceImpl$6.bootstrapInitHandle(), MethodHandles.lookup(), "initializing", CameraDeviceImpl$6.initializingType()), null);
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
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", CameraDeviceImpl$6.bootstrapInitType()), null);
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
        Class<?>[] parameters = new Class[]{CameraDeviceImpl$6.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches, per slot, either the resolved linkage target or the error raised while linking it.
    private static final class Linkage {
        /**
         * Slots: 0 constructor site, 1 bootstrap, 2 constructor body, 3 run site, 4 run body, 5
         * initializing site, 6 bootstrapInit. Static, so all instances share them.
         */
        static final AtomicReferenceArray<Linkage> cells;
        /**
         * When error is non-null, get() throws it and value is ignored.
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
            // compareAndSet makes the first stored entry win; a thread that loses a race returns
            // the winner's entry, even when it holds an error and the loser had a value.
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
         * arguments[0] is the lookup, [1] the name and [2] the expected MethodType. The result
         * must be a CallSite whose target type equals arguments[2]. Errors pass through unchanged
         * and any other Throwable is wrapped in BootstrapMethodError.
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
         * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError with the same
         * message and the exception itself as its cause; a cause that is already a LinkageError is
         * returned as is.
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
