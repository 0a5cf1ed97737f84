/*
 * Tracks a backup destination and a running byte total, and routes every public constructor and
 * method through a Robolectric call site before it reaches the private body that holds the real
 * logic. Each public entry calls a static invoke helper. The helper lazily links a CallSite
 * through InvokeDynamicSupport, passing a direct handle to the matching private body, then invokes
 * the site's current target with exact types. Links and handles are cached in Linkage's shared
 * 13-slot table, so each slot is resolved at most once, and a linkage failure is remembered and
 * rethrown. Constructors call $$robo$init first, so per-instance Robolectric data exists before
 * the body is dispatched.
 */
package android.app.backup;

import android.os.ParcelFileDescriptor;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class FullBackupDataOutput
implements ShadowedObject {
    /**
     * Null after the no-argument constructor; the descriptor constructor wraps the descriptor's
     * FileDescriptor in a BackupDataOutput.
     */
    private BackupDataOutput mData;
    /**
     * Running total of bytes reported through addSize; it starts at 0 and only grows.
     */
    private long mSize;
    /**
     * Per-instance data returned by the "initializing" call site; $$robo$init fills it once, and
     * $$robo$getData exposes it.
     */
    public transient Object __robo_data__;

    /**
     * Body of the no-argument constructor, reached through the slot 0 call site; it leaves the
     * instance with no data sink and a zero total.
     */
    private void $$robo$$android_app_backup_FullBackupDataOutput$__constructor__() {
        this.mData = null;
        this.mSize = 0L;
    }

    /**
     * Body of the descriptor constructor; a null fd fails here with NullPointerException, and
     * mSize keeps its default of 0.
     */
    private void $$robo$$android_app_backup_FullBackupDataOutput$__constructor__(ParcelFileDescriptor fd) {
        this.mData = new BackupDataOutput(fd.getFileDescriptor());
    }

    private final BackupDataOutput $$robo$$android_app_backup_FullBackupDataOutput$getData() {
        return this.mData;
    }

    private final void $$robo$$android_app_backup_FullBackupDataOutput$addSize(long numBytes) {
        // Zero and negative counts are ignored, so addSize(100) then addSize(-5) leaves mSize at
        // 100; the sum is not checked for long overflow.
        if (numBytes > 0L) {
            this.mSize += numBytes;
        }
    }

    private final long $$robo$$android_app_backup_FullBackupDataOutput$getSize() {
        return this.mSize;
    }

    private void __constructor__() {
        $$robo$$android_app_backup_FullBackupDataOutput$__constructor__();
    }

    // Public members dispatch through Robolectric call sites so shadows can intercept them.
    public FullBackupDataOutput() {
        // The init runs before invokeConstructor so that __robo_data__ is already set when the
        // site's target sees the instance.
        this.$$robo$init();
        invokeConstructor(this);
    }

    private void __constructor__(ParcelFileDescriptor fd) {
        $$robo$$android_app_backup_FullBackupDataOutput$__constructor__(fd);
    }

    public FullBackupDataOutput(ParcelFileDescriptor fd) {
        this.$$robo$init();
        // Same order as the no-argument constructor: per-instance data first, then the body for fd
        // through call slot 3.
        invokeConstructorWithDescriptor(this, fd);
    }

    public BackupDataOutput getData() {
        // The result is whatever the target held by the getData call site returns.
        return invokeGetData(this);
    }

    public void addSize(long numBytes) {
        invokeAddSize(this, numBytes);
    }

    public long getSize() {
        return invokeGetSize(this);
    }

    /**
     * Guarded so that repeated calls keep the first value; invokeInitializing runs only while the
     * field is still null.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = invokeInitializing(this);
        }
    }

    /**
     * Answers ShadowedObject with the data set by $$robo$init; the field is null before that call.
     */
    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Slot 0 caches the constructor call site. On first use it links the site through the
     * bootstrap, passing the name "__constructor__", the site type (FullBackupDataOutput)void and
     * a handle to the private no-argument body. A LinkageError thrown during linking, including
     * one rethrown from slot 1 or 2, is stored in slot 0, so later calls rethrow it instead of
     * retrying.
     */
    private static void invokeConstructor(FullBackupDataOutput self) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                        constructorSiteType(), constructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the target's type to equal (FullBackupDataOutput)void exactly, which
        // Linkage.site checked when linking. Any throwable from the body or from get() leaves
        // unchanged through Linkage.pass.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 resolves the static InvokeDynamicSupport.bootstrap once and shares it among the four
     * method and constructor sites. A ReflectiveOperationException is turned into the matching
     * LinkageError and cached, so every site that needs this handle then fails with that error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches bootstrap(Lookup, String, MethodType, MethodHandle, int) returning CallSite; each
     * invoke helper passes its five arguments to Linkage.site in this order.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorSiteType() {
        Class<?>[] parameters = {FullBackupDataOutput.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 2 uses findSpecial with this class as caller, which binds directly to the private
     * no-argument body. The handle's type is therefore (FullBackupDataOutput)void: the receiver
     * followed by constructorType's empty list, equal to constructorSiteType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(FullBackupDataOutput.class,
                        "$$robo$$android_app_backup_FullBackupDataOutput$__constructor__", constructorType(),
                        FullBackupDataOutput.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Uses the same scheme as invokeConstructor, with slots 3 and 4 and the site type
     * (FullBackupDataOutput, ParcelFileDescriptor)void.
     */
    private static void invokeConstructorWithDescriptor(FullBackupDataOutput self, ParcelFileDescriptor fd) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                        descriptorConstructorSiteType(), descriptorConstructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, fd);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType descriptorConstructorSiteType() {
        Class<?>[] parameters = {FullBackupDataOutput.class, ParcelFileDescriptor.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * The handle type is the receiver plus ParcelFileDescriptor, which matches
     * descriptorConstructorSiteType.
     */
    private static MethodHandle descriptorConstructorHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(FullBackupDataOutput.class,
                        "$$robo$$android_app_backup_FullBackupDataOutput$__constructor__",
                        descriptorConstructorType(), FullBackupDataOutput.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType descriptorConstructorType() {
        Class<?>[] parameters = {ParcelFileDescriptor.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 5 caches the getData site and slot 6 caches the handle to its private body; both have
     * the type (FullBackupDataOutput)BackupDataOutput.
     */
    private static BackupDataOutput invokeGetData(FullBackupDataOutput self) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getData", getDataSiteType(),
                        getDataHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            // The cast belongs to invokeExact's call signature: it keeps the symbolic return type
            // BackupDataOutput so the call matches getDataSiteType.
            return (BackupDataOutput) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType getDataSiteType() {
        Class<?>[] parameters = {FullBackupDataOutput.class};
        return MethodType.methodType(BackupDataOutput.class, parameters);
    }

    private static MethodHandle getDataHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(FullBackupDataOutput.class,
                        "$$robo$$android_app_backup_FullBackupDataOutput$getData", getDataType(),
                        FullBackupDataOutput.class),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType getDataType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(BackupDataOutput.class, parameters);
    }

    /**
     * Slot 7 caches the addSize site and slot 8 its handle. numBytes stays a primitive long
     * through the site, so the exact type (FullBackupDataOutput, long)void matches without boxing.
     */
    private static void invokeAddSize(FullBackupDataOutput self, long numBytes) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "addSize", addSizeSiteType(),
                        addSizeHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, numBytes);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType addSizeSiteType() {
        Class<?>[] parameters = {FullBackupDataOutput.class, long.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle addSizeHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        MethodHandles.lookup()
                        .findSpecial(FullBackupDataOutput.class,
                        "$$robo$$android_app_backup_FullBackupDataOutput$addSize", addSizeType(),
                        FullBackupDataOutput.class),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType addSizeType() {
        Class<?>[] parameters = {long.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 9 caches the getSize site and slot 10 its handle.
     */
    private static long invokeGetSize(FullBackupDataOutput self) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getSize", getSizeSiteType(),
                        getSizeHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            // The primitive (long) cast keeps the symbolic return type long; a boxed Long here
            // would not match getSizeSiteType under invokeExact.
            return (long) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType getSizeSiteType() {
        Class<?>[] parameters = {FullBackupDataOutput.class};
        return MethodType.methodType(long.class, parameters);
    }

    private static MethodHandle getSizeHandle() {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                        MethodHandles.lookup()
                        .findSpecial(FullBackupDataOutput.class,
                        "$$robo$$android_app_backup_FullBackupDataOutput$getSize", getSizeType(),
                        FullBackupDataOutput.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(10, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType getSizeType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(long.class, parameters);
    }

    /**
     * Slot 11 links "initializing" through the three-argument bootstrapInit, with no target
     * handle. The result of the (FullBackupDataOutput)Object site becomes __robo_data__.
     */
    private static Object invokeInitializing(FullBackupDataOutput self) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11,
                        Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing",
                        initializingSiteType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            // The (Object) cast gives invokeExact the symbolic return type Object that
            // initializingSiteType declares.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 12 is kept separate from slot 1 because bootstrapInit has its own signature, given by
     * bootstrapInitType.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                        bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(12, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingSiteType() {
        Class<?>[] parameters = {FullBackupDataOutput.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily linked call sites and handles, cached once per slot (including linkage failures).
    private static final class Linkage {
        /**
         * One slot per cached item, indices 0 through 12; a null slot means it has not been linked
         * yet. Racing threads may each try to link a slot, but keep lets only the first entry
         * stay.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(13);
        /**
         * Holds the resolved CallSite or MethodHandle; when error is set, error takes precedence
         * over this value.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null makes the first stored entry permanent, whether it records a
         * success or a failure. A thread that loses the race drops its own entry and returns the
         * winner's, so every caller of a slot sees the same object.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the same cached error instance on every call, so a slot that failed once fails
         * the same way each later time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the requested MethodType, placed after the lookup and the name. A
         * bootstrap result that is not a CallSite, or whose target has another type, raises
         * ClassCastException or WrongMethodTypeException, and the catch wraps it in
         * BootstrapMethodError. Errors thrown by the bootstrap itself pass through unwrapped.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective lookup failure to a LinkageError; for example,
         * NoSuchMethodException("x") becomes NoSuchMethodError("x"). A cause that is already a
         * LinkageError is returned as is, and other exception kinds fall back to
         * IncompatibleClassChangeError.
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
            // The cause is set to the underlying cause when there is one, and otherwise to the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The RuntimeException return type lets each catch block end in a throw statement;
            // pass itself never returns.
            throw (T) thrown;
        }
    }
}
