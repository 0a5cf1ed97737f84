/*
 * Adapts Bluetooth LE scan results to a BluetoothAdapter.LeScanCallback. Only
 * CALLBACK_TYPE_ALL_MATCHES results are forwarded, and only when the scan record advertises every
 * requested service UUID. The constructor, onScanResult and $$robo$init do not run their logic
 * directly. Each calls a static helper that lazily builds a CallSite through an
 * InvokeDynamicSupport bootstrap method and invokes its target; where a handle to a private
 * $$robo$$ method is supplied, that handle is the intended target. Linked sites and handles are
 * cached in one shared seven-slot atomic array, with a fixed slot per helper.
 */
package android.bluetooth;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.ParcelUuid;
import android.util.Log;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Implementing ShadowedObject lets Robolectric reach the per-instance object held in __robo_data__
 * through $$robo$getData.
 */
public class BluetoothAdapter$2 extends ScanCallback implements ShadowedObject
{
    /**
     * Receives forwarded matches; it is set only by the three-argument constructor.
     */
    BluetoothAdapter.LeScanCallback callback;

    BluetoothAdapter adapter;

    /**
     * Requested service UUIDs; when null, the UUID filter is skipped.
     */
    UUID[] serviceUuids;
    /**
     * Per-instance data returned by initSite, filled once by $$robo$init.
     */
    public transient Object __robo_data__;

    /**
     * Forwards to the private body, which is empty because the real constructor already assigns
     * the fields.
     */
    private void __constructor__(BluetoothAdapter receiver, UUID[] uuids, BluetoothAdapter.LeScanCallback callback)
    {
        $$robo$$android_bluetooth_BluetoothAdapter_2$__constructor__(receiver, uuids, callback);
    }

    private void $$robo$$android_bluetooth_BluetoothAdapter_2$__constructor__(BluetoothAdapter receiver, UUID[] uuids, BluetoothAdapter.LeScanCallback callback)
    {
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        // Routes through call site slot 3, so the bound target decides what runs;
        // onScanResultHandle supplies the private body below as that target.
        onScanResultSite(this, callbackType, result);
    }

    private final void $$robo$$android_bluetooth_BluetoothAdapter_2$onScanResult(int callbackType, ScanResult result)
    {
        // Results of any other callback type are logged and dropped without reaching the callback.
        if (callbackType != ScanSettings.CALLBACK_TYPE_ALL_MATCHES) {
            Log.e("BluetoothAdapter", "LE Scan has already started");
            return;
        }
        // A result without a scan record has no bytes to forward, so it is silently dropped.
        ScanRecord scanRecord = result.getScanRecord();
        if (scanRecord == null) {
            return;
        }

        // Without requested service UUIDs every result is reported
        if (serviceUuids != null) {
            // ScanRecord lists services as ParcelUuid, so the requested UUIDs are wrapped for
            // containsAll to compare like with like.
            List<ParcelUuid> scanServiceUuids = new ArrayList<ParcelUuid>();
            for (UUID uuid : serviceUuids) {
                scanServiceUuids.add(new ParcelUuid(uuid));
            }
            List<ParcelUuid> parcelUuids = scanRecord.getServiceUuids();
            // Every requested UUID must be advertised: requested {A, B} with advertised {A, B, C}
            // is reported, while advertised {A} or a null list is dropped.
            if (parcelUuids == null || !parcelUuids.containsAll(scanServiceUuids)) {
                Log.d("BluetoothAdapter", "uuids does not match");
                return;
            }
        }
        // Passes the device, signal strength and the raw advertisement bytes.
        callback.onLeScan(result.getDevice(), result.getRssi(),
                scanRecord.getBytes());
    }

    BluetoothAdapter$2(BluetoothAdapter receiver, UUID[] uuids, BluetoothAdapter.LeScanCallback callback)
    {
        super();
        // Fields are assigned before $$robo$init and the constructor site run, so both already see
        // a filled object.
        this.adapter = receiver;
        this.serviceUuids = uuids;
        this.callback = callback;
        $$robo$init();
        constructorSite(this, receiver, uuids, callback);
    }

    /**
     * Leaves callback, adapter and serviceUuids null; only the instance data is initialised.
     */
    public BluetoothAdapter$2()
    {
        $$robo$init();
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    @Override
    protected void $$robo$init() {
        // The null check makes repeat calls keep the first non-null data rather than linking
        // again.
        if ( __robo_data__ == null ) {
            __robo_data__ = initSite(this);
        }
    }

    /**
     * Uses slot 0 for the linked constructor site, passing the bootstrap handle, name, expected
     * type, the private body's handle and an int argument of 0.
     */
    private static void constructorSite(BluetoothAdapter$2 self, BluetoothAdapter adapter, UUID[] uuids, BluetoothAdapter.LeScanCallback callback) {
        AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linked = cells.get(0);
        if (linked == null) {
            Linkage kept = null;
            try {
                Object callSite = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), Integer.valueOf(0));
                // keep stores with compareAndSet, so threads racing here all end up using the
                // first stored site.
                kept = Linkage.keep(0, callSite, null);
            } catch (LinkageError error) {
                // A linkage failure is cached too, so every later construction rethrows the same
                // error from get.
                kept = Linkage.keep( 0, null, error);
            }

            linked = kept;
        }

        Object target = linked.get();

        // invokeExact needs the arguments to match constructorType exactly, with the instance
        // first.
        try {
            ((CallSite) target).getTarget().invokeExact(self, adapter, uuids, callback);
        } catch (Throwable thrown) {
            // pass rethrows the target's throwable unchanged, including checked ones.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 holds InvokeDynamicSupport.bootstrap, shared by the constructor and onScanResult
     * sites.
     */
    private static MethodHandle bootstrapHandle() {
        AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linked = cells.get(1);
        if (linked == null) {
            Linkage kept = null;

            try {
                Object handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
                kept = Linkage.keep(1, handle, null);
            } catch (ReflectiveOperationException error) {
                // Reflection exceptions are converted to the matching LinkageError before caching.
                kept = Linkage.keep( 1, null, Linkage.failure( error));
            } catch (LinkageError error) {
                kept = Linkage.keep( 1, null, error);
            }

            linked = kept;
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Signature (Lookup, String, MethodType, MethodHandle, int) returning CallSite, matching the
     * five arguments site receives.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Includes the receiver as the first parameter, unlike constructorTargetType, because a
     * findSpecial handle takes the instance as a leading argument.
     */
    private static java.lang.invoke.MethodType constructorType() {
        Class<?>[] parameters = new Class<?>[]{BluetoothAdapter$2.class, BluetoothAdapter.class, UUID[].class, BluetoothAdapter.LeScanCallback.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linked = cells.get(2);
        if (linked == null) {
            Linkage kept = null;

            try {
                java.lang.invoke.MethodType targetType = constructorTargetType();
                // findSpecial with this class as caller binds non-virtually to the private body;
                // the resulting handle type is constructorType.
                Object handle = MethodHandles.lookup().findSpecial(BluetoothAdapter$2.class, "$$robo$$android_bluetooth_BluetoothAdapter_2$__constructor__", targetType, BluetoothAdapter$2.class);
                kept = Linkage.keep(2, handle, null);
            } catch (ReflectiveOperationException error) {
                kept = Linkage.keep( 2, null, Linkage.failure( error));
            } catch (LinkageError error) {
                kept = Linkage.keep(2, null, error);
            }

            linked = kept;
        }

        return (MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType constructorTargetType() {
        Class<?>[] parameters = new Class<?>[]{BluetoothAdapter.class, UUID[].class, BluetoothAdapter.LeScanCallback.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Same lazy link-then-invoke steps as constructorSite, using slots 3 and 4.
     */
    private static void onScanResultSite(BluetoothAdapter$2 self, int callbackType, ScanResult result) {
        AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linked = cells.get(3);
        if (linked == null) {
            Linkage kept = null;

            try {
                // The site's target type must equal onScanResultType, or site throws
                // WrongMethodTypeException.
                Object callSite = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onScanResult", onScanResultType(), onScanResultHandle(), Integer.valueOf(0));
                kept = Linkage.keep( 3, callSite, null);
            } catch (LinkageError error) {
                kept = Linkage.keep( 3, null, error);
            }

            linked = kept;
        }

        Object target = linked.get();

        try {
            ((CallSite) target).getTarget().invokeExact(self, callbackType, result);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType onScanResultType() {
        Class<?>[] parameters = new Class<?>[]{BluetoothAdapter$2.class, Integer.TYPE, ScanResult.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Slot 4 caches the handle to the private onScanResult body, later passed as an argument to
     * the bootstrap method.
     */
    private static MethodHandle onScanResultHandle() {
        AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linked = cells.get(4);
        if (linked == null) {
            Linkage kept = null;

            try {
                java.lang.invoke.MethodType targetType = onScanResultTargetType();
                Object handle = MethodHandles.lookup().findSpecial(BluetoothAdapter$2.class, "$$robo$$android_bluetooth_BluetoothAdapter_2$onScanResult", targetType, BluetoothAdapter$2.class);
                kept = Linkage.keep(4, handle, null);
            } catch (ReflectiveOperationException error) {
                kept = Linkage.keep( 4, null, Linkage.failure( error));
            } catch (LinkageError error) {
                kept = Linkage.keep( 4, null, error);
            }

            linked = kept;
        }

        return (MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType onScanResultTargetType() {
        // Omits the receiver; findSpecial prepends it, giving (BluetoothAdapter$2, int,
        // ScanResult)void.
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, ScanResult.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Links slot 5 with bootstrapInit and only (lookup, name, type), then returns whatever object
     * the target produces for this instance.
     */
    private static Object initSite(BluetoothAdapter$2 self) {
        AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linked = cells.get(5);
        if (linked == null) {
            Linkage kept = null;

            try {
                // Here arguments[2] inside site is initType, so the linked target must have type
                // (BluetoothAdapter$2)Object.
                Object callSite = Linkage.site( initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType());
                kept = Linkage.keep( 5, callSite, null);
            } catch (LinkageError error) {
                kept = Linkage.keep( 5, null, error);
            }

            linked = kept;
        }

        Object target = linked.get();

        Object data;
        try {
            data = ((CallSite) target).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }

        return data;
    }

    /**
     * Slot 6 caches bootstrapInit, whose three-parameter shape differs from the bootstrap in slot
     * 1.
     */
    private static MethodHandle initBootstrapHandle() {
        AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linked = cells.get(6);
        if (linked == null) {
            Linkage kept = null;

            try {
                Object handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType());
                kept = Linkage.keep( 6, handle, null);
            } catch (ReflectiveOperationException error) {
                kept = Linkage.keep( 6, null, Linkage.failure( error));
            } catch (LinkageError error) {
                kept = Linkage.keep( 6, null, error);
            }

            linked = kept;
        }

        return (MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType initBootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static java.lang.invoke.MethodType initType() {
        Class<?>[] parameters = new Class<?>[]{BluetoothAdapter$2.class};
        // Object return type because the init target yields the instance data.
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily linked call sites and method handles, one cell per slot; a linkage failure is kept and rethrown on use.
    private static final class Linkage {
        /**
         * Seven slots, indexes 0 to 6, each written at most once because keep only fills an empty
         * slot.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Returns the slot's current value rather than the new object, so a losing thread adopts
         * the winner's entry.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is rethrown on every use rather than retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[0] is the Lookup and arguments[2] the requested MethodType; errors pass
         * through, and any other throwable is wrapped in BootstrapMethodError.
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
         * Keeps an existing LinkageError cause; otherwise maps, for example, NoSuchMethodException
         * to NoSuchMethodError and IllegalAccessException to IllegalAccessError, defaulting to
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
            // The cause is the reflection exception's own cause when present, otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchanged without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The declared return type lets callers write throw Linkage.pass(thrown), so each
            // catch block visibly ends the method.
            throw (T) thrown;
        }
    }
}
