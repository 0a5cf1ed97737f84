/*
 * Rebuilds WifiScanner.ScanSettings objects from a Parcel and allocates arrays of them, serving as
 * the Parcelable creator for that type. The public constructor, createFromParcel and newArray do
 * no work themselves. Each fetches a CallSite from a shared static table of nine cells, links it
 * on first use through InvokeDynamicSupport, and invokes its target. Before the constructor call
 * site runs, $$robo$init fills the per-instance __robo_data__ slot through a separate init call
 * site. Link failures are cached per cell, so every later call through that cell throws the same
 * LinkageError.
 */
package android.net.wifi;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class WifiScanner$ScanSettings$1 implements Parcelable.Creator<WifiScanner.ScanSettings>, ShadowedObject {
    /**
     * Per-instance data returned by the init call site; transient keeps it out of Java
     * serialization, and $$robo$init sets it at most once.
     */
    public transient java.lang.Object __robo_data__;
    private void $$robo$$android_net_wifi_WifiScanner_ScanSettings_1$__constructor__() {
    }

    /**
     * Reads values in a fixed order that must mirror how they were written: five ints for band,
     * period, report events, BSSIDs per scan and scans to cache, then a channel count, then three
     * ints per channel. Example: a count of 2 followed by 2412, 100, 1, 2437, 0, 0 yields two
     * channel specs, the first passive with a 100 ms dwell and the second not passive with a dwell
     * of 0.
     */
    private final android.net.wifi.WifiScanner.ScanSettings $$robo$$android_net_wifi_WifiScanner_ScanSettings_1$createFromParcel(android.os.Parcel in) {
        android.net.wifi.WifiScanner.ScanSettings settings = new android.net.wifi.WifiScanner.ScanSettings();
        settings.band = in.readInt();
        settings.periodInMs = in.readInt();
        settings.reportEvents = in.readInt();
        settings.numBssidsPerScan = in.readInt();
        settings.maxScansToCache = in.readInt();
        int num_channels = in.readInt();
        // A negative count read from the parcel makes this allocation throw
        // NegativeArraySizeException.
        settings.channels = new android.net.wifi.WifiScanner.ChannelSpec[num_channels];
        for (int i = 0; i < num_channels; i++) {
            int frequency = in.readInt();
            android.net.wifi.WifiScanner.ChannelSpec spec = new android.net.wifi.WifiScanner.ChannelSpec(frequency);
            spec.dwellTimeMS = in.readInt();
            // Any value other than 1, such as 2 or -1, is read as not passive.
            spec.passive = (in.readInt() == 1);
            settings.channels[i] = spec;
        }

        return settings;
    }

    /**
     * Returns an array of nulls with the requested length; a negative size throws
     * NegativeArraySizeException.
     */
    private final android.net.wifi.WifiScanner.ScanSettings[] $$robo$$android_net_wifi_WifiScanner_ScanSettings_1$newArray(int size) {
        return new android.net.wifi.WifiScanner.ScanSettings[size];
    }
    private void __constructor__() { $$robo$$android_net_wifi_WifiScanner_ScanSettings_1$__constructor__(); }

    /**
     * Runs the init step first, so __robo_data__ is set before the constructor body is reached
     * through cell 0.
     */
    WifiScanner$ScanSettings$1() {
        $$robo$init();
        callConstructor(this);
    }

    @Override
    public android.net.wifi.WifiScanner.ScanSettings createFromParcel(android.os.Parcel parcel) {
        return callCreateFromParcel(this, parcel);
    }

    @Override
    public android.net.wifi.WifiScanner.ScanSettings[] newArray(int i) {
        return callNewArray(this, i);
    }

    /**
     * The null check makes init idempotent: a second call keeps the data already stored.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = callInit(this);
        }
    }

    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Links cell 0 on first call by passing the bootstrap handle a lookup, the name
     * __constructor__, the expected type (instance)void, the handle for the private constructor
     * body, and 0. Two threads may both link, but keep stores only the first result and both then
     * use it.
     */
    private static void callConstructor(WifiScanner$ScanSettings$1 instance) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // A cached linkage error thrown by get() inside this try goes through pass unchanged, as
        // do exceptions thrown by the target.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 1 holds the handle to InvokeDynamicSupport.bootstrap, which the constructor,
     * createFromParcel and newArray call sites share. failure turns reflective lookup failures
     * into LinkageErrors so they can be cached.
     */
    private static MethodHandle bootstrapMethod() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches bootstrap's signature: lookup, name, type, a target handle and an int, returning a
     * CallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }
    
    private static MethodType constructorType() {
        Class<?>[] parameters = {WifiScanner$ScanSettings$1.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with this class as caller binds the private method without virtual dispatch and
     * prepends the receiver. The ()void lookup type therefore becomes
     * (WifiScanner$ScanSettings$1)void, which is exactly constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(WifiScanner$ScanSettings$1.class, "$$robo$$android_net_wifi_WifiScanner_ScanSettings_1$__constructor__", noArgsVoidType(), WifiScanner$ScanSettings$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType noArgsVoidType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Example of the type check in site: the target must have type (WifiScanner$ScanSettings$1,
     * Parcel)ScanSettings. Otherwise WrongMethodTypeException is wrapped in a
     * BootstrapMethodError, caught below as a LinkageError, and cached in cell 3.
     */
    private static android.net.wifi.WifiScanner.ScanSettings callCreateFromParcel(WifiScanner$ScanSettings$1 instance, android.os.Parcel parcel) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            // The cast is part of the invokeExact call type. Without it the symbolic return type
            // would be Object and would not match the target.
            return (android.net.wifi.WifiScanner.ScanSettings) ((CallSite) linked.get()).getTarget().invokeExact(instance, parcel);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType createFromParcelType() {
        Class<?>[] parameters = {WifiScanner$ScanSettings$1.class, android.os.Parcel.class};
        return MethodType.methodType(android.net.wifi.WifiScanner.ScanSettings.class, parameters);
    }

    private static MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(WifiScanner$ScanSettings$1.class, "$$robo$$android_net_wifi_WifiScanner_ScanSettings_1$createFromParcel", parcelType(), WifiScanner$ScanSettings$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The type of the private createFromParcel body without its receiver; findSpecial prepends the
     * class to give createFromParcelType.
     */
    private static MethodType parcelType() {
        Class<?>[] parameters = {android.os.Parcel.class};
        return MethodType.methodType(android.net.wifi.WifiScanner.ScanSettings.class, parameters);
    }

    private static android.net.wifi.WifiScanner.ScanSettings[] callNewArray(WifiScanner$ScanSettings$1 instance, int size) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            // size stays a primitive int and the result is cast to the array type, so the exact
            // call type equals newArrayType.
            return (android.net.wifi.WifiScanner.ScanSettings[]) ((CallSite) linked.get()).getTarget().invokeExact(instance, size);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType newArrayType() {
        Class<?>[] parameters = {WifiScanner$ScanSettings$1.class, int.class};
        return MethodType.methodType(android.net.wifi.WifiScanner.ScanSettings[].class, parameters);
    }

    private static MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(WifiScanner$ScanSettings$1.class, "$$robo$$android_net_wifi_WifiScanner_ScanSettings_1$newArray", sizeType(), WifiScanner$ScanSettings$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType sizeType() {
        Class<?>[] parameters = {int.class};
        return MethodType.methodType(android.net.wifi.WifiScanner.ScanSettings[].class, parameters);
    }

    /**
     * Uses a different bootstrap, bootstrapInit, with only a lookup, the name initializing and a
     * type. No target handle is passed, so the bootstrap alone decides what runs.
     */
    private static java.lang.Object callInit(WifiScanner$ScanSettings$1 instance) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (java.lang.Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        Class<?>[] parameters = {WifiScanner$ScanSettings$1.class};
        return MethodType.methodType(java.lang.Object.class, parameters);
    }

    // Lazily linked call sites and method handles; each cell keeps either the linked value or the linkage error.
    private static final class Linkage {
        /**
         * Nine slots, indexed 0 to 8 by the methods above; a slot goes from null to a Linkage once
         * and is never cleared.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final java.lang.Object value;
        final LinkageError error;

        Linkage(java.lang.Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only succeeds on an empty slot, so a losing racer's value is dropped and
         * the winner's is returned, keeping every caller on one linkage.
         */
        static Linkage keep(int cell, java.lang.Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored error on every call rather than retrying the link.
         */
        java.lang.Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }

        /**
         * arguments[2] is the expected MethodType supplied by callers, and a bootstrap that
         * returns a non-CallSite or a target of another type is rejected. Errors pass through as
         * they are. Any other throwable, including those two exceptions, is wrapped in
         * BootstrapMethodError, so callers need catch only LinkageError.
         */
        static java.lang.Object site(MethodHandle bootstrap, java.lang.Object... arguments) {
            try {
                java.lang.Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }

                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static java.lang.Object constant(MethodHandle bootstrap, java.lang.Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps IllegalAccessException to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError, keeping the message. A LinkageError cause is returned
         * directly instead.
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

            // The new error's cause is the underlying exception when there is one, otherwise the
            // reflective exception itself.
            error.initCause(cause.getCause() == null
                    ? cause
                    : cause.getCause());

            return error;
        }

        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The cast to T is erased, so the throwable leaves unchanged; the declared
            // RuntimeException return lets callers write throw pass(t) so the compiler sees the
            // branch end.
            throw (T) t;
        }
    }
}
