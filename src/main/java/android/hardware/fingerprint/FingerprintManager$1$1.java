/*
 * Runnable that delivers one lockout-reset notification to the callback held by its owner and then
 * releases the wake lock it was given, with the release in a finally block. The constructor, run
 * and the per-instance data hook do not run their bodies directly: each goes through a lazily
 * built call site, made by Robolectric's InvokeDynamicSupport bootstrap methods and holding a
 * direct handle to the matching private body. Every handle and call site is cached in the seven
 * slots of Linkage.cells, where the first stored result wins. A LinkageError met while linking is
 * cached too, and is rethrown on every later call instead of being retried.
 */
package android.hardware.fingerprint;

import android.os.PowerManager;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class FingerprintManager$1$1 implements Runnable, ShadowedObject {
    public transient java.lang.Object __robo_data__;
    PowerManager.WakeLock wakeLock;
    FingerprintManager$1 owner;

    private void $$robo$$android_hardware_fingerprint_FingerprintManager_1_1$__constructor__(FingerprintManager$1 owner,
            PowerManager.WakeLock wakeLock) {}

    /**
     * The finally block releases the lock even when onLockoutReset throws, so it balances the
     * acquire made in FingerprintManager$1.onLockoutReset before this runnable was posted.
     */
    private final void $$robo$$android_hardware_fingerprint_FingerprintManager_1_1$run() {
        try {
            owner.callback.onLockoutReset();
        } finally {
            wakeLock.release();
        }
    }

    private void __constructor__(FingerprintManager$1 owner, PowerManager.WakeLock wakeLock) {
        $$robo$$android_hardware_fingerprint_FingerprintManager_1_1$__constructor__(owner, wakeLock);
    }

    /**
     * The fields are assigned before $$robo$init and the linked constructor body run, so both
     * already see owner and wakeLock set.
     */
    FingerprintManager$1$1(FingerprintManager$1 owner, PowerManager.WakeLock wakeLock) {
        this.owner = owner;
        this.wakeLock = wakeLock;
        $$robo$init();
        linkConstructor(this, owner, wakeLock);
    }

    @Override public void run() {
        linkRun(this);
    }

    /**
     * Only the data hook runs here, so owner and wakeLock stay null.
     */
    public FingerprintManager$1$1() {
        $$robo$init();
    }

    /**
     * Because of the null check, linkInit runs again only while the field is still null, so a
     * non-null result is computed once per instance.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = linkInit(this);
        }
    }

    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Slot 0 holds the constructor call site. It is built from the bootstrap handle (slot 1) and
     * the direct body handle (slot 2), with the arguments lookup, name, type (self, owner,
     * wakeLock) to void, handle and 0.
     */
    private static void linkConstructor(FingerprintManager$1$1 self, FingerprintManager$1 owner,
            PowerManager.WakeLock wakeLock) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(0, null, failure);
            }
        }
        // invokeExact needs the static argument types to match constructorType exactly, and the
        // declared parameter types do. Linkage.pass rethrows whatever the target throws without
        // wrapping it.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, owner, wakeLock);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 holds the InvokeDynamicSupport.bootstrap handle, which the constructor site and the
     * run site share. A reflective failure is turned into the matching LinkageError before it is
     * cached.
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

    /**
     * This type must match the bootstrap signature. Linkage.site passes exactly these five values:
     * lookup, name, call type, target handle and 0.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = java.lang.String.class;
        parameters[2] = MethodType.class;
        parameters[3] = MethodHandle.class;
        parameters[4] = int.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = FingerprintManager$1$1.class;
        parameters[1] = FingerprintManager$1.class;
        parameters[2] = PowerManager.WakeLock.class;
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 2. findSpecial with this class as caller binds the private body without virtual
     * dispatch and puts the receiver first, so the (owner, wakeLock) to void type becomes
     * (FingerprintManager$1$1, owner, wakeLock) to void, which equals constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(FingerprintManager$1$1.class, "$$robo$$android_hardware_fingerprint_FingerprintManager_1_1$__constructor__", constructorSpecialType(), FingerprintManager$1$1.class), null);
            } catch (ReflectiveOperationException failure) {
                linked = Linkage.keep(2, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                linked = Linkage.keep(2, null, failure);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorSpecialType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = FingerprintManager$1.class;
        parameters[1] = PowerManager.WakeLock.class;
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 3 holds the run call site, built in the same way as the constructor site but with the
     * name "run" and the direct handle from slot 4.
     */
    private static void linkRun(FingerprintManager$1$1 self) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), null);
            } catch (LinkageError failure) {
                linked = Linkage.keep(3, null, failure);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType runType() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = FingerprintManager$1$1.class;
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle runHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(FingerprintManager$1$1.class, "$$robo$$android_hardware_fingerprint_FingerprintManager_1_1$run", runSpecialType(), FingerprintManager$1$1.class), null);
            } catch (ReflectiveOperationException failure) {
                linked = Linkage.keep(4, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                linked = Linkage.keep(4, null, failure);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * With no parameters, findSpecial's added receiver turns this into (FingerprintManager$1$1) to
     * void, which is runType.
     */
    private static MethodType runSpecialType() {
        Class<?>[] parameters = new Class<?>[0];
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 5 holds the init site. It uses bootstrapInit from slot 6 and gets only three arguments,
     * matching bootstrapInitType. The cast to Object must match initType's return for invokeExact
     * to accept the call.
     */
    private static java.lang.Object linkInit(FingerprintManager$1$1 self) {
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

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = java.lang.String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = FingerprintManager$1$1.class;
        return MethodType.methodType(java.lang.Object.class, parameters);
    }

    /**
     * Shared cache cell. It holds either a linked value or the LinkageError from trying to link
     * it, never both in any path shown.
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
         * compareAndSet stores the entry only if the slot is still empty. The method then returns
         * whatever the slot holds, so threads that race all use the first stored entry, whether
         * that is a success or an error.
         */
        static Linkage keep(int slot, java.lang.Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        java.lang.Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with args laid out as lookup, name, MethodType and so on, so args[2]
         * is the type the site must have. Errors pass through as they are. Any other throwable,
         * including the two checks here, becomes a BootstrapMethodError.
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
         * If the reflective exception already wraps a LinkageError, that error is returned.
         * Otherwise IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError. The cause is set to the inner cause if there is one, or
         * else to the exception itself.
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
         * The unchecked cast to the inferred T is erased, so the original throwable, checked or
         * not, is thrown unchanged. The declared return type lets callers write throw for flow
         * analysis.
         */
        static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable cause) throws T {
            throw (T) cause;
        }
    }
}
