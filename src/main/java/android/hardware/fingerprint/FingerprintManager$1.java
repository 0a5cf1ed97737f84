/*
 * Binder callback stub for lockout reset. When the service reports a reset, it takes a partial
 * wake lock and posts a FingerprintManager$1$1 to the manager's handler, and that runnable calls
 * the stored LockoutResetCallback and then releases the lock. The constructor, onLockoutReset and
 * the data hook reach their private bodies through call sites built by Robolectric's
 * InvokeDynamicSupport. These are cached in the seven-slot Linkage.cells array with
 * first-writer-wins storage, and linkage errors are cached and rethrown on each later call.
 */
package android.hardware.fingerprint;

import android.os.PowerManager;
import android.os.RemoteException;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class FingerprintManager$1 extends IFingerprintServiceLockoutResetCallback.Stub implements ShadowedObject {
    public transient java.lang.Object __robo_data__;
    PowerManager powerManager;
    FingerprintManager.LockoutResetCallback callback;
    FingerprintManager manager;

    private void $$robo$$android_hardware_fingerprint_FingerprintManager_1$__constructor__(FingerprintManager manager,
            PowerManager powerManager, FingerprintManager.LockoutResetCallback callback) {}

    /**
     * deviceId does not affect anything here. Each call creates a new lock and a new runnable, so
     * overlapping resets each hold and release their own lock.
     */
    private final void $$robo$$android_hardware_fingerprint_FingerprintManager_1$onLockoutReset(long deviceId) throws
            RemoteException {
        // The lock is acquired before the post, so it is held from this binder call until the
        // runnable's finally releases it. Ownership of the lock passes to the runnable.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lockoutResetCallback");
        wakeLock.acquire();
        // post returns at once, and the callback runs later on the handler's thread, not on the
        // binder thread that delivered the reset.
        manager.mHandler.post(new FingerprintManager$1$1(this, wakeLock));
    }

    private void __constructor__(FingerprintManager manager, PowerManager powerManager,
            FingerprintManager.LockoutResetCallback callback) {
        $$robo$$android_hardware_fingerprint_FingerprintManager_1$__constructor__(manager, powerManager, callback);
    }

    /**
     * The fields are set after the Stub constructor and before the data hook and the linked body
     * run, so both see them filled in.
     */
    FingerprintManager$1(FingerprintManager manager, PowerManager powerManager,
            FingerprintManager.LockoutResetCallback callback) {
        super();
        this.manager = manager;
        this.powerManager = powerManager;
        this.callback = callback;
        $$robo$init();
        linkConstructor(this, manager, powerManager, callback);
    }

    @Override public void onLockoutReset(long deviceId) throws RemoteException {
        linkOnLockoutReset(this, deviceId);
    }

    /**
     * Only the data hook runs here. manager, powerManager and callback stay null.
     */
    public FingerprintManager$1() {
        $$robo$init();
    }

    /**
     * Reentrant-safe for a single instance: linkInit is called only while the data field is null,
     * so a second call after a non-null result does nothing.
     */
    @Override
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = linkInit(this);
        }
    }

    @Override
    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Slot 0: the constructor site, built from bootstrap (slot 1) and the private body's handle
     * (slot 2), with the type (self, manager, powerManager, callback) to void and a final argument
     * of 0.
     */
    private static void linkConstructor(FingerprintManager$1 self, FingerprintManager manager,
            PowerManager powerManager, FingerprintManager.LockoutResetCallback callback) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(0, null, failure);
            }
        }
        // The four static argument types match constructorType exactly, as invokeExact needs.
        // Linkage.pass rethrows any failure from the target as it is.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, manager, powerManager, callback);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1: the bootstrap handle shared by the constructor and onLockoutReset sites.
     * ReflectiveOperationExceptions are turned into LinkageErrors so the same cached-error path
     * covers them.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                linked = Linkage.keep(1, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                linked = Linkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = java.lang.String.class;
        parameters[2] = MethodType.class;
        parameters[3] = MethodHandle.class;
        parameters[4] = int.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The receiver comes first because the linked target is a handle whose first argument is the
     * instance.
     */
    private static MethodType constructorType() {
        Class<?>[] parameters = new Class<?>[4];
        parameters[0] = FingerprintManager$1.class;
        parameters[1] = FingerprintManager.class;
        parameters[2] = PowerManager.class;
        parameters[3] = FingerprintManager.LockoutResetCallback.class;
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 2. findSpecial with this class as caller targets the private method directly and
     * prepends the receiver, so (FingerprintManager, PowerManager, LockoutResetCallback) to void
     * becomes exactly constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(FingerprintManager$1.class, "$$robo$$android_hardware_fingerprint_FingerprintManager_1$__constructor__", constructorSpecialType(), FingerprintManager$1.class), null);
            } catch (ReflectiveOperationException failure) {
                linked = Linkage.keep(2, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                linked = Linkage.keep(2, null, failure);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorSpecialType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = FingerprintManager.class;
        parameters[1] = PowerManager.class;
        parameters[2] = FingerprintManager.LockoutResetCallback.class;
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 3: the onLockoutReset site, using the name "onLockoutReset" and the handle from slot 4.
     * deviceId must reach invokeExact as a long to match onLockoutResetType.
     */
    private static void linkOnLockoutReset(FingerprintManager$1 self, long deviceId) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onLockoutReset", onLockoutResetType(), onLockoutResetHandle(), 0), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(3, null, failure);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, deviceId);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType onLockoutResetType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = FingerprintManager$1.class;
        parameters[1] = long.class;
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 4. The special type (long) to void plus the prepended receiver gives
     * (FingerprintManager$1, long) to void, which is the site type checked in Linkage.site.
     */
    private static MethodHandle onLockoutResetHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(FingerprintManager$1.class, "$$robo$$android_hardware_fingerprint_FingerprintManager_1$onLockoutReset", onLockoutResetSpecialType(), FingerprintManager$1.class), null);
            } catch (ReflectiveOperationException failure) {
                linked = Linkage.keep(4, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                linked = Linkage.keep(4, null, failure);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType onLockoutResetSpecialType() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = long.class;
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 5: the init site, made by bootstrapInit (slot 6) from three arguments only: lookup,
     * "initializing" and initType. Its Object result becomes __robo_data__.
     */
    private static java.lang.Object linkInit(FingerprintManager$1 self) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(5, null, failure);
            }
        }
        try {
            return (java.lang.Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException failure) {
                linked = Linkage.keep(6, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                linked = Linkage.keep(6, null, failure);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match bootstrapInit's signature for findStatic in initHandle: (Lookup, String,
     * MethodType) to CallSite.
     */
    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = java.lang.String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = FingerprintManager$1.class;
        return MethodType.methodType(java.lang.Object.class, parameters);
    }

    /**
     * Cache cell storing a linked handle or call site, or else the LinkageError that linking
     * raised. Both fields are final, so an entry never changes once it is published.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final java.lang.Object value;
        final LinkageError error;

        Linkage(java.lang.Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first compareAndSet on an empty slot succeeds. Later callers get the stored
         * entry back, so a value built by a losing thread is discarded.
         */
        static Linkage keep(int slot, java.lang.Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        /**
         * A cached error is thrown again as the same instance on every use, so one linking failure
         * makes each later call fail the same way.
         */
        java.lang.Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args[2] is the requested MethodType. A result that is not a CallSite, or whose target
         * type differs, is rejected, and that rejection is wrapped as a BootstrapMethodError,
         * while Errors propagate as they are.
         */
        static java.lang.Object site(MethodHandle bootstrap, java.lang.Object... args) {
            try {
                java.lang.Object produced = bootstrap.invokeWithArguments(args);
                if (!(produced instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) produced).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return produced;
            } catch (Error fatal) {
                throw fatal;
            } catch (java.lang.Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static java.lang.Object constant(MethodHandle bootstrap, java.lang.Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error fatal) {
                throw fatal;
            } catch (java.lang.Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * At most one instanceof test matches, since the three exception classes are distinct. For
         * example, a NoSuchMethodException with no cause becomes a NoSuchMethodError with the same
         * message, whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * Because of erasure, the cast does nothing at run time, so the throwable leaves unwrapped
         * even when it is a checked RemoteException from onLockoutReset.
         */
        static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable cause) throws T {
            throw (T) cause;
        }
    }
}
