/*
 * Runnable that, when run, checks under the owning CameraDeviceImpl's interface lock that a remote
 * device is present, takes its session callback and, if that callback is non-null, reports
 * onActive to it outside the lock. The constructor and run reach their private $$robo$$ bodies
 * only through static helpers that link a CallSite once through InvokeDynamicSupport and then
 * invoke its target. A separate bootstrap supplies the per-instance object kept in __robo_data__.
 * The Linkage class keeps each linked site, handle or linking error in one of seven static slots,
 * and the first entry stored in a slot is reused by every instance and every later call.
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

public class CameraDeviceImpl$3
    implements Runnable, ShadowedObject
{
    /**
     * Per-instance object from the initializing call site, assigned by $$robo$init only while
     * null.
     */
    public transient Object __robo_data__;
    /**
     * Device whose lock, remote device and callback run reads; it is assigned before the
     * constructor call site runs.
     */
    CameraDeviceImpl cameraDevice;
    
    /**
     * Does nothing, so the constructor call site adds no work after the field assignment.
     */
    private void $$robo$$android_hardware_camera2_impl_CameraDeviceImpl_3$__constructor__(final CameraDeviceImpl cameraDevice) {
    }
    
    /**
     * Only the null test on mRemoteDevice needs the lock. The callback null test and the onActive
     * call happen after release, so the lock is not held during the callback.
     */
    private final void $$robo$$android_hardware_camera2_impl_CameraDeviceImpl_3$run() {
        CameraDeviceImpl.StateCallbackKK sessionCallback;
        synchronized (this.cameraDevice.mInterfaceLock) {
            if (this.cameraDevice.mRemoteDevice == null) {
                return;
            }
            // The local keeps the callback read under the lock, so a later change to the field
            // cannot swap the object called.
            sessionCallback = this.cameraDevice.mSessionStateCallback;
        }
        if (sessionCallback != null) {
            sessionCallback.onActive(this.cameraDevice);
        }
    }

    /**
     * Passes its argument straight to the private $$robo$$ constructor body.
     */
    private void __constructor__(final CameraDeviceImpl cameraDeviceImpl) {
        this.$$robo$$android_hardware_camera2_impl_CameraDeviceImpl_3$__constructor__(cameraDeviceImpl); }
    
    /**
     * The field is assigned before $$robo$init and the constructor site run, so both see a set
     * cameraDevice.
     */
    CameraDeviceImpl$3(final CameraDeviceImpl cameraDeviceImpl) {
        this.cameraDevice = cameraDeviceImpl;
        this.$$robo$init();
        invokeConstructor(this, cameraDeviceImpl);
    }
    
    @Override
    public void run() {
        invokeRun(this);
    }
    
    /**
     * Creates the per-instance data but leaves cameraDevice null.
     */
    public CameraDeviceImpl$3() {
        this.$$robo$init();
    }
    
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = invokeInitializing(this);
        }
    }
    
    public Object $$robo$getData() {
        return this.__robo_data__;
    }
    /**
     * Slot 0 caches the constructor site after the first link. A LinkageError from linking is
     * cached too and rethrown by get on every later call instead of relinking.
     */
    private static void invokeConstructor(final CameraDeviceImpl$3 host, final CameraDeviceImpl cameraDeviceImpl) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The arguments line up with bootstrapType's five parameters, ending in the target
                // handle and the int 0.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
            }
            catch (final LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(host, cameraDeviceImpl);
        }
        catch (final Throwable t) {
            // Rethrows whatever the target throws, without wrapping.
            throw Linkage.<RuntimeException>pass(t);
        }
    }
    
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Slot 1 keeps the bootstrap handle or, after a failed lookup, the LinkageError
                // made by failure.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            }
            catch (final ReflectiveOperationException ex) {
                linked = Linkage.keep(1, null, Linkage.failure(ex));
            }
            catch (final LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE });
    }
    
    /**
     * The host comes first because the target is invoked with it as an explicit argument.
     */
    private static MethodType constructorSiteType() {
        return MethodType.methodType(Void.TYPE, new Class[] { CameraDeviceImpl$3.class, CameraDeviceImpl.class });
    }
    
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // The handle from findSpecial gains the receiver type, giving (CameraDeviceImpl$3,
                // CameraDeviceImpl)void, the same as constructorSiteType, so site's type check
                // passes.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(CameraDeviceImpl$3.class, "$$robo$$android_hardware_camera2_impl_CameraDeviceImpl_3$__constructor__", constructorImplType(), android.hardware.camera2.impl.CameraDeviceImpl$3.class), null);
            }
            catch (final ReflectiveOperationException ex) {
                linked = Linkage.keep(2, null, Linkage.failure(ex));
            }
            catch (final LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType constructorImplType() {
        return MethodType.methodType(Void.TYPE, new Class[] { CameraDeviceImpl.class });
    }
    
    /**
     * Slot 3 caches the run site in the same way as slot 0 and invokes it with the host as the
     * only argument.
     */
    private static void invokeRun(final CameraDeviceImpl$3 host) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runSiteType(), runHandle(), 0), null);
            }
            catch (final LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(host);
        }
        catch (final Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }
    
    private static MethodType runSiteType() {
        return MethodType.methodType(Void.TYPE, new Class[] { CameraDeviceImpl$3.class });
    }
    
    private static MethodHandle runHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // The prepended receiver turns ()void into (CameraDeviceImpl$3)void, which equals
                // runSiteType.
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(CameraDeviceImpl$3.class, "$$robo$$android_hardware_camera2_impl_CameraDeviceImpl_3$run", noArgsVoidType(), android.hardware.camera2.impl.CameraDeviceImpl$3.class), null);
            }
            catch (final ReflectiveOperationException ex) {
                linked = Linkage.keep(4, null, Linkage.failure(ex));
            }
            catch (final LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType noArgsVoidType() {
        return MethodType.methodType(Void.TYPE, new Class[0]);
    }
    
    /**
     * Slot 5 uses the three-argument bootstrapInit, so no target handle or int is passed.
     */
    private static Object invokeInitializing(final CameraDeviceImpl$3 host) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            }
            catch (final LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            // The cast makes the invokeExact call type (CameraDeviceImpl$3)Object, matching
            // initSiteType exactly.
            return (java.lang.Object) ((CallSite)linked.get()).getTarget().invokeExact(host);
        }
        catch (final Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }
    
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            }
            catch (final ReflectiveOperationException ex) {
                linked = Linkage.keep(6, null, Linkage.failure(ex));
            }
            catch (final LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }
    
    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }
    
    private static MethodType initSiteType() {
        return MethodType.methodType(Object.class, new Class[] { CameraDeviceImpl$3.class });
    }
    
    // Per-slot cache of a resolved call site or method handle, or the error that resolving it raised.
    private static final class Linkage {
        /**
         * Slot indices are fixed by the helpers above, 0 to 6; a new call site needs an unused
         * index and a larger array.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;
        
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static Linkage keep(int cell, Object value, LinkageError error) {
            // A slot that is already set is never overwritten; the value returned is whatever the
            // slot holds after the attempt.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        
        /**
         * Returns the cached value, or rethrows the cached error so a failed link keeps failing
         * the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap result must be a CallSite whose target type equals the requested
                // site type, arguments[2]; otherwise an exception is thrown and wrapped below.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (final Error error) {
                throw error;
            }
            catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // A bootstrap with fewer than two parameters, or without Lookup first, is rejected
                // before it is invoked.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (final Error error) {
                throw error;
            }
            catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * A LinkageError cause is returned directly. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their Error twins, any other kind
         * maps to IncompatibleClassChangeError, and the message is kept.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The exception itself is the cause unless it already carries one.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }
        
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
