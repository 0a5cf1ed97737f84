/*
 * Runnable that, when run, reads the owning CameraDeviceImpl's remote device and session callback
 * under that device's interface lock and, if both are set, reports onUnconfigured to the callback
 * after leaving the lock. The public constructor and run do not hold this logic; each hands off to
 * a static helper that links a CallSite once through an InvokeDynamicSupport bootstrap and invokes
 * its target. The bootstrap is given a handle to the matching private $$robo$$ method. $$robo$init
 * fills __robo_data__ through a third call site. All linked sites, handles and linking errors sit
 * in the static Linkage slots, so every instance of the class shares them.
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

public class CameraDeviceImpl$2
    implements Runnable, ShadowedObject
{
    /**
     * Holds the object returned by the initializing call site; $$robo$init only assigns it while
     * it is still null.
     */
    public transient Object __robo_data__;
    /**
     * Owning device whose lock and fields the run body reads; the constructor sets it before any
     * call site runs, so the constructor target already sees it.
     */
    CameraDeviceImpl cameraDevice;
    
    /**
     * Empty body, so invoking it through the constructor call site has no effect beyond the field
     * set in the Java constructor.
     */
    private void $$robo$$android_hardware_camera2_impl_CameraDeviceImpl_2$__constructor__(CameraDeviceImpl cameraDeviceImpl) {
    }
    
    /**
     * The callback is called after the synchronized block ends, so mInterfaceLock is not held
     * while onUnconfigured runs.
     */
    private final void $$robo$$android_hardware_camera2_impl_CameraDeviceImpl_2$run() {
        CameraDeviceImpl.StateCallbackKK sessionCallback;
        synchronized (this.cameraDevice.mInterfaceLock) {
            // A null mRemoteDevice ends the run with no callback.
            if (this.cameraDevice.mRemoteDevice == null) {
                return;
            }
            // The callback is read into a local under the lock, so the object called later is the
            // one that passed this null check even if the field changes afterwards.
            if ((sessionCallback = this.cameraDevice.mSessionStateCallback) == null) {
                return;
            }
        }
        // sessionCallback is non-null here, because both null cases returned inside the lock.
        sessionCallback.onUnconfigured(this.cameraDevice);
    }
    
    /**
     * Forwards to the private $$robo$$ constructor body with the same argument.
     */
    private void __constructor__(final CameraDeviceImpl cameraDeviceImpl) {
        this.$$robo$$android_hardware_camera2_impl_CameraDeviceImpl_2$__constructor__(
        cameraDeviceImpl); }
    
    /**
     * Order matters: the field is set first, then per-instance data is created, then the
     * constructor call site is invoked with this instance as the receiver.
     */
    CameraDeviceImpl$2(final CameraDeviceImpl cameraDeviceImpl) {
        this.cameraDevice = cameraDeviceImpl;
        this.$$robo$init();
        invokeConstructor(this, cameraDeviceImpl);
    }
    
    @Override
    public void run() {
        invokeRun(this);
    }
    
    /**
     * Leaves cameraDevice null and only creates the per-instance data.
     */
    public CameraDeviceImpl$2() {
        this.$$robo$init();
    }
    
    protected void $$robo$init() {
        // Only the first call creates data; later calls keep the stored object.
        if (__robo_data__ == null) {
            __robo_data__= (java.lang.Object)
            invokeInitializing(this);
        }
    }
    
    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }
    /**
     * Uses slot 0: the first call bootstraps the site and stores it, and later calls reuse it. If
     * linking throws a LinkageError, that error is stored instead and get rethrows it on every
     * later call.
     */
    private static void invokeConstructor(final CameraDeviceImpl$2 host, final CameraDeviceImpl cameraDeviceImpl) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The five arguments after the bootstrap match bootstrapType: lookup, name, site
                // type, target handle and 0. site checks that the target's type equals the third
                // of them.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(host, cameraDeviceImpl);
        } catch (Throwable throwable) {
            // pass rethrows the throwable unchanged, checked ones included; its declared return
            // value only lets this line be written as a throw.
            throw Linkage.<RuntimeException>pass(throwable);
        }
    }
    
    /**
     * Slot 1: InvokeDynamicSupport.bootstrap is looked up once. A ReflectiveOperationException is
     * turned into the matching LinkageError before it is stored.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linked = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }
    
    private static MethodType bootstrapType() {
        // Bootstrap signature (Lookup, String, MethodType, MethodHandle, int) returning CallSite.
        return MethodType.methodType(CallSite.class, new Class[]{ MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE });
    }
    
    private static MethodType constructorSiteType() {
        // The receiver is the first parameter because the site target is invoked with the host
        // passed in explicitly.
        return MethodType.methodType(Void.TYPE, new Class[]{ CameraDeviceImpl$2.class, CameraDeviceImpl.class });
    }
    
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as the special caller binds the private method
                // without virtual dispatch and prepends the receiver. So (CameraDeviceImpl)void
                // becomes (CameraDeviceImpl$2, CameraDeviceImpl)void, which equals
                // constructorSiteType.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(CameraDeviceImpl$2.class, "$$robo$$android_hardware_camera2_impl_CameraDeviceImpl_2$__constructor__", constructorImplType(), android.hardware.camera2.impl.CameraDeviceImpl$2.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linked = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }
    
    private static MethodType constructorImplType() {
        return MethodType.methodType(Void.TYPE, new Class[]{ CameraDeviceImpl.class });
    }
    
    /**
     * Same caching as invokeConstructor, using slot 3 and the site type (CameraDeviceImpl$2)void.
     */
    private static void invokeRun(final CameraDeviceImpl$2 host) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runSiteType(), runHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(host);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>pass(throwable);
        }
    }
    
    private static MethodType runSiteType() {
        return MethodType.methodType(Void.TYPE, new Class[]{ CameraDeviceImpl$2.class });
    }
    
    private static MethodHandle runHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // The no-argument void type plus the prepended receiver gives
                // (CameraDeviceImpl$2)void, which equals runSiteType.
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(CameraDeviceImpl$2.class, "$$robo$$android_hardware_camera2_impl_CameraDeviceImpl_2$run", noArgsVoidType(), android.hardware.camera2.impl.CameraDeviceImpl$2.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linked = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }
    
    private static MethodType noArgsVoidType() {
        return MethodType.methodType(Void.TYPE, new Class[0]);
    }
    
    /**
     * Slot 5 links through bootstrapInit, which takes only lookup, name and type, with no target
     * handle.
     */
    private static Object invokeInitializing(final CameraDeviceImpl$2 host) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            // invokeExact needs the call's types to match the site type exactly, so the result is
            // cast to Object to match the (CameraDeviceImpl$2)Object site.
            return (java.lang.Object) ((CallSite) linked.get()).getTarget().invokeExact(host);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>pass(throwable);
        }
    }
    
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linked = Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }
    
    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{ MethodHandles.Lookup.class, String.class, MethodType.class });
    }
    
    private static MethodType initSiteType() {
        return MethodType.methodType(Object.class, new Class[]{ CameraDeviceImpl$2.class });
    }
    
    // Per-slot cache of a resolved call site or method handle, or the error that resolving it raised.
    private static final class Linkage {
        /**
         * Seven slots: 0 constructor site, 1 bootstrap, 2 constructor target, 3 run site, 4 run
         * target, 5 initializing site, 6 init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;
        
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet fills only an empty slot, so when two threads link at once both get
            // back the first stored entry and the other result is dropped.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        
        /**
         * Entries that hold an error rethrow that same error object each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the site MethodType, because arguments[0] is the lookup and
                // arguments[1] the name.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a bootstrap with at least two parameters whose first is Lookup. The
                // result is passed through an identity handle for the class in arguments[2], which
                // converts it to that type.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        
        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is. Otherwise the error type follows the
            // exception type: for example, NoSuchMethodException("m") becomes
            // NoSuchMethodError("m"), and any unlisted kind becomes IncompatibleClassChangeError.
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
            // The cause is the exception's own cause when it has one, and otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }
        
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
