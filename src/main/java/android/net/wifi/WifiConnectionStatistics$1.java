/*
 * Serves as the Parcelable creator for WifiConnectionStatistics under Robolectric. The
 * constructor, createFromParcel and newArray each forward through a lazily linked CallSite built
 * by InvokeDynamicSupport.bootstrap, which is handed a handle to the matching private $$robo$$
 * method that holds the real body. Per-instance Robolectric state lives in __robo_data__ and is
 * filled once by $$robo$init through a separate site built by bootstrapInit. Sites, bootstrap
 * handles and linkage errors are cached in the nine shared Linkage$ cells, so later calls reuse
 * the first stored result and a failed link fails the same way each time.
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

@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class WifiConnectionStatistics$1 implements Parcelable.Creator<WifiConnectionStatistics>, ShadowedObject {
    /**
     * Opaque per-instance Robolectric data returned by $$robo$getData; transient so it is left out
     * of serialization, and null until $$robo$init stores the initializing site's result.
     */
    public transient Object __robo_data__;

    private void $$robo$$android_net_wifi_WifiConnectionStatistics_1$__constructor__() {}

    /**
     * The read order must match the writer: five counter ints, then an entry count n, then n
     * records of (key string, numConnection int, numUsage int). For example, n = 2 adds two
     * untrustedNetworkHistory entries, and a repeated key replaces the earlier entry through put.
     * A zero or negative count adds no entries because n-- > 0 is false at once.
     */
    private final WifiConnectionStatistics $$robo$$android_net_wifi_WifiConnectionStatistics_1$createFromParcel(Parcel in) {
        WifiConnectionStatistics stats = new WifiConnectionStatistics();
        stats.num24GhzConnected = in.readInt();
        stats.num5GhzConnected = in.readInt();
        stats.numAutoJoinAttempt = in.readInt();
        stats.numAutoRoamAttempt = in.readInt();
        stats.numWifiManagerJoinAttempt = in.readInt();
        int n = in.readInt();
        while (n-- > 0) {
            String Key = in.readString();
            int numConnection = in.readInt();
            int numUsage = in.readInt();
            WifiNetworkConnectionStatistics st =
                    new WifiNetworkConnectionStatistics(numConnection, numUsage);
            stats.untrustedNetworkHistory.put(Key, st);
        }
        return stats;
    }

    /**
     * The new array holds only nulls; a negative size throws NegativeArraySizeException.
     */
    private final WifiConnectionStatistics[] $$robo$$android_net_wifi_WifiConnectionStatistics_1$newArray(int size) {
        return new WifiConnectionStatistics[size];
    }

    private void __constructor__() {
        $$robo$$android_net_wifi_WifiConnectionStatistics_1$__constructor__();
    }

    /**
     * Fills __robo_data__ first, then dispatches the empty constructor body through call site 0.
     */
    WifiConnectionStatistics$1() {
        $$robo$init();
        site$0(this);
    }

    @Override
    public WifiConnectionStatistics createFromParcel(Parcel parcel) {
        // Delegates to call site 3, which was linked with a handle to the private createFromParcel
        // body.
        return site$1(this, parcel);
    }

    @Override
    public WifiConnectionStatistics[] newArray(int i) {
        return site$2(this, i);
    }

    protected void $$robo$init() {
        // Only the first call stores data, so running init again leaves it unchanged.
        if (__robo_data__ == null) {
            __robo_data__ = site$3(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    // Each site$N lazily links its call site once, caching either the site or the linkage error.
    private static void site$0(WifiConnectionStatistics$1 instance) {
        // Cell 0 caches this site, and a null cell means it is not linked yet. Concurrent first
        // calls may each link, but keep stores only the first result and returns it, so every
        // caller uses the same site or the same error.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // Bootstrap arguments are the lookup, the name, the call type (instance) -> void,
                // the private body handle and an int flag of 0; site checks that the returned
                // target has exactly type$1.
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        // get rethrows a cached LinkageError. Otherwise invokeExact needs the call to match the
        // site's type exactly, and pass rethrows anything the target throws unchanged.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$0() {
        // Sites 0, 3 and 5 share this bootstrap handle, cached in cell 1. A reflective lookup
        // failure is turned into the matching LinkageError and cached, so later calls fail the
        // same way.
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        // Matches the bootstrap signature (Lookup, String, MethodType, MethodHandle, int) ->
        // CallSite that findStatic looks up.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = {WifiConnectionStatistics$1.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle handle$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial binds the private body directly and adds the receiver as a leading
                // parameter, so the handle's type becomes (WifiConnectionStatistics$1) -> void.
                linked = Linkage$.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(WifiConnectionStatistics$1.class,
                        "$$robo$$android_net_wifi_WifiConnectionStatistics_1$__constructor__", type$2(),
                        WifiConnectionStatistics$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The parameter list is empty because findSpecial adds the receiver, so it is not listed here.
     */
    private static MethodType type$2() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    private static WifiConnectionStatistics site$1(WifiConnectionStatistics$1 instance, Parcel parcel) {
        // Cell 3 caches the createFromParcel site; linking follows site$0 but with type (instance,
        // Parcel) -> WifiConnectionStatistics.
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "createFromParcel", type$3(), handle$2(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            // The cast is needed because invokeExact's return type must match the site's declared
            // return type exactly.
            return (WifiConnectionStatistics) ((CallSite) linked.get()).getTarget().invokeExact(instance, parcel);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$3() {
        Class<?>[] parameters = {WifiConnectionStatistics$1.class, Parcel.class};
        return MethodType.methodType(WifiConnectionStatistics.class, parameters);
    }

    private static MethodHandle handle$2() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(WifiConnectionStatistics$1.class,
                        "$$robo$$android_net_wifi_WifiConnectionStatistics_1$createFromParcel", type$4(),
                        WifiConnectionStatistics$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$4() {
        Class<?>[] parameters = {Parcel.class};
        return MethodType.methodType(WifiConnectionStatistics.class, parameters);
    }

    private static WifiConnectionStatistics[] site$2(WifiConnectionStatistics$1 instance, int size) {
        // Cell 5 follows the same pattern for newArray, with type (instance, int) ->
        // WifiConnectionStatistics[].
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "newArray", type$5(), handle$3(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            return (WifiConnectionStatistics[]) ((CallSite) linked.get()).getTarget().invokeExact(instance, size);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$5() {
        Class<?>[] parameters = {WifiConnectionStatistics$1.class, int.class};
        return MethodType.methodType(WifiConnectionStatistics[].class, parameters);
    }

    private static MethodHandle handle$3() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(WifiConnectionStatistics$1.class,
                        "$$robo$$android_net_wifi_WifiConnectionStatistics_1$newArray", type$6(),
                        WifiConnectionStatistics$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(6, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$6() {
        Class<?>[] parameters = {int.class};
        return MethodType.methodType(WifiConnectionStatistics[].class, parameters);
    }

    private static Object site$3(WifiConnectionStatistics$1 instance) {
        // Cell 7 caches the initializing site. bootstrapInit receives only the lookup, name and
        // type, and the site's target maps the instance to the Object stored in __robo_data__.
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7, Linkage$.site(handle$4(), MethodHandles.lookup(), "initializing", type$8()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$4() {
        // Cell 8 caches the bootstrapInit handle apart from cell 1, because its signature (type$7)
        // differs from the bootstrap signature.
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$7()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(8, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$7() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$8() {
        Class<?>[] parameters = {WifiConnectionStatistics$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Holds one linked value or linkage error per cell; the first stored result wins.
    private static final class Linkage$ {
        /**
         * Nine cells: 0, 3, 5 and 7 hold call sites; 1 and 8 hold bootstrap handles; 2, 4 and 6
         * hold handles to the private bodies.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // Because compareAndSet only replaces null, a thread that loses the race discards its
            // own result, and reading the cell back returns the winner.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A cached error is rethrown on every access, so a failed link is never retried.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments[2] is the expected MethodType, so a result that is not a CallSite, or
                // a target of another type, is rejected. Errors pass through unchanged, while any
                // other throwable is wrapped in BootstrapMethodError.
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // Turns a reflective lookup failure into a LinkageError. A LinkageError cause is
            // returned as is. Otherwise IllegalAccessException becomes IllegalAccessError,
            // NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
            // NoSuchFieldError, and anything else becomes IncompatibleClassChangeError, with the
            // cause chained.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased at run time, so the given throwable is thrown unchanged,
            // checked or not; callers write throw pass(...) so the statement visibly ends control
            // flow.
            throw (T) thrown;
        }
    }
}
