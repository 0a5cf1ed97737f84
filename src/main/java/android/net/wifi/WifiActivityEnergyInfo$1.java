/*
 * Implements the Parcelable creator for WifiActivityEnergyInfo, with every call routed through
 * method handles linked once at run time by Robolectric's InvokeDynamicSupport. The constructor,
 * createFromParcel and newArray each call a static invoke helper, which builds a CallSite from a
 * bootstrap handle and a direct handle to a private body method, then calls the site's target. A
 * new instance first sets up __robo_data__ through a separate bootstrapInit site and only then
 * dispatches its constructor body. Linked sites, handles and linking errors live in a shared
 * nine-slot Linkage$ array, so all instances and threads reuse them.
 */
package android.net.wifi;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Implement the Parcelable interface
 */
@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class WifiActivityEnergyInfo$1 implements Parcelable.Creator<WifiActivityEnergyInfo>, ShadowedObject {
    WifiActivityEnergyInfo$1() {
        // Runs before the constructor dispatch, so __robo_data__ is already filled when the
        // constructor call goes through its call site.
        $$robo$init();
        invokeConstructor(this);
    }

    /**
     * Only forwards to invokeCreateFromParcel; the real parsing is in the private createFromParcel
     * body below.
     */
    @Override
    public WifiActivityEnergyInfo createFromParcel(Parcel in) { return invokeCreateFromParcel(this, in); }

    @Override
    public WifiActivityEnergyInfo[] newArray(int size) { return invokeNewArray(this, size); }

    /**
     * Empty constructor body, reached only through the handle built in $$robo$constructorHandle.
     */
    private void $$robo$$android_net_wifi_WifiActivityEnergyInfo_1$__constructor__() { }

    private final WifiActivityEnergyInfo $$robo$$android_net_wifi_WifiActivityEnergyInfo_1$createFromParcel(Parcel in) {
        WifiActivityEnergyInfo objectMethodReturn = null;

        long timestamp = 0;
        // Reads must follow the writer's order exactly: long timestamp, int stack state, then four
        // longs for tx, rx, idle and energy. Swapping the int read with a long would shift every
        // later field.
        timestamp = in.readLong();
        int stackState = 0;
        stackState = in.readInt();
        long txTime = 0;
        txTime = in.readLong();
        long rxTime = 0;
        rxTime = in.readLong();
        long idleTime = 0;
        idleTime = in.readLong();
        long energyUsed = 0;
        energyUsed = in.readLong();
        // new WifiActivityEnergyInfo(timestamp, stack state, tx time, rx time, idle time, energy used)
        objectMethodReturn = new WifiActivityEnergyInfo(
                timestamp,
                stackState,
                txTime,
                rxTime,
                idleTime,
                energyUsed);
        return objectMethodReturn;
    }

    /**
     * A size of 0 gives an empty array, a negative size throws NegativeArraySizeException, and
     * every slot starts as null.
     */
    private final WifiActivityEnergyInfo[] $$robo$$android_net_wifi_WifiActivityEnergyInfo_1$newArray(int size) {
        WifiActivityEnergyInfo[] objectMethodReturn = null;

        objectMethodReturn = new WifiActivityEnergyInfo[size];
        return objectMethodReturn;
    }

    private void __constructor__() {
        $$robo$$android_net_wifi_WifiActivityEnergyInfo_1$__constructor__();
    }

    /**
     * Guarded by the null check, so repeated calls on one instance link and run the init site only
     * the first time.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
    }

    /**
     * Transient, so Java serialization skips it; it is set once by $$robo$init from the init call
     * site's result.
     */
    public transient Object __robo_data__;

    public Object $$robo$getData() {
        return __robo_data__;
    }

    // Each call site and method handle is linked once and cached in its own cell of Linkage$.cells.
    private static void invokeConstructor(WifiActivityEnergyInfo$1 shadowInstance) {
        // Cell 0 holds this helper's linked CallSite; a null cell means no thread has linked it
        // yet.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // Builds the site with lookup, name and type, the constructor handle, and a
                // trailing 0, matching the five-parameter bootstrap signature found in cell 1.
                linked = Linkage$.keep(0,
                        Linkage$.site($$robo$bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                                MethodType.methodType(void.class, WifiActivityEnergyInfo$1.class),
                                $$robo$constructorHandle(), 0),
                        null);
            } catch (LinkageError e) {
                // The linking error is cached in the cell, so each later construction rethrows the
                // same error instead of retrying the link.
                linked = Linkage$.keep(0, null, e);
            }
        }
        // invokeExact needs the argument's static type to match the site type
        // (WifiActivityEnergyInfo$1)void exactly, or it throws WrongMethodTypeException.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(shadowInstance);
        } catch (Throwable e) {
            // Rethrows the target's throwable unchanged, including checked ones, through
            // Linkage$.pass.
            throw Linkage$.pass(e);
        }
    }

    private static final MethodHandle $$robo$bootstrapHandle() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                // Resolves the static InvokeDynamicSupport.bootstrap(Lookup, String, MethodType,
                // MethodHandle, int) that returns a CallSite; every non-init site here shares this
                // handle.
                linked = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap",
                                MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class,
                                        MethodType.class, MethodHandle.class, int.class)),
                        null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage$.keep(1, null, Linkage$.failure(e));
            } catch (LinkageError e) {
                linked = Linkage$.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static final MethodHandle $$robo$constructorHandle() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as caller binds the private body directly, with no
                // virtual dispatch, and yields a handle whose first parameter is the receiver.
                linked = Linkage$.keep(2,
                        MethodHandles.lookup().findSpecial(WifiActivityEnergyInfo$1.class,
                                "$$robo$$android_net_wifi_WifiActivityEnergyInfo_1$__constructor__",
                                MethodType.methodType(void.class), WifiActivityEnergyInfo$1.class),
                        null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage$.keep(2, null, Linkage$.failure(e));
            } catch (LinkageError e) {
                linked = Linkage$.keep(2, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Cell 3 caches the site; its type (WifiActivityEnergyInfo$1, Parcel)WifiActivityEnergyInfo
     * matches the receiver-first handle from cell 4, which Linkage$.site checks.
     */
    private static WifiActivityEnergyInfo invokeCreateFromParcel(WifiActivityEnergyInfo$1 shadowInstance, Parcel in) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site($$robo$bootstrapHandle(), MethodHandles.lookup(), "createFromParcel",
                                MethodType.methodType(WifiActivityEnergyInfo.class, WifiActivityEnergyInfo$1.class,
                                        Parcel.class),
                                $$robo$createFromParcelHandle(), 0),
                        null);
            } catch (LinkageError e) {
                linked = Linkage$.keep(3, null, e);
            }
        }
        try {
            // The cast to WifiActivityEnergyInfo is part of the exact call signature, and removing
            // it would break invokeExact.
            return (WifiActivityEnergyInfo) ((CallSite) linked.get()).getTarget().invokeExact(shadowInstance, in);
        } catch (Throwable e) {
            throw Linkage$.pass(e);
        }
    }

    private static final MethodHandle $$robo$createFromParcelHandle() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        MethodHandles.lookup().findSpecial(WifiActivityEnergyInfo$1.class,
                                "$$robo$$android_net_wifi_WifiActivityEnergyInfo_1$createFromParcel",
                                MethodType.methodType(WifiActivityEnergyInfo.class, Parcel.class),
                                WifiActivityEnergyInfo$1.class),
                        null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage$.keep(4, null, Linkage$.failure(e));
            } catch (LinkageError e) {
                linked = Linkage$.keep(4, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Cell 5 caches the site, linked to the private newArray body through the handle in cell 6.
     */
    private static WifiActivityEnergyInfo[] invokeNewArray(WifiActivityEnergyInfo$1 shadowInstance, int size) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5,
                        Linkage$.site($$robo$bootstrapHandle(), MethodHandles.lookup(), "newArray",
                                MethodType.methodType(WifiActivityEnergyInfo[].class, WifiActivityEnergyInfo$1.class,
                                        int.class),
                                $$robo$newArrayHandle(), 0),
                        null);
            } catch (LinkageError e) {
                linked = Linkage$.keep(5, null, e);
            }
        }
        try {
            // The int size passes unboxed, so the site type must use int.class rather than
            // Integer.
            return (WifiActivityEnergyInfo[]) ((CallSite) linked.get()).getTarget().invokeExact(shadowInstance, size);
        } catch (Throwable e) {
            throw Linkage$.pass(e);
        }
    }

    private static final MethodHandle $$robo$newArrayHandle() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        MethodHandles.lookup().findSpecial(WifiActivityEnergyInfo$1.class,
                                "$$robo$$android_net_wifi_WifiActivityEnergyInfo_1$newArray",
                                MethodType.methodType(WifiActivityEnergyInfo[].class, int.class),
                                WifiActivityEnergyInfo$1.class),
                        null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage$.keep(6, null, Linkage$.failure(e));
            } catch (LinkageError e) {
                linked = Linkage$.keep(6, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Uses the three-argument init bootstrap from cell 8, so no body handle or trailing int is
     * passed, and the site returns the Object stored in __robo_data__.
     */
    private static Object invokeInit(WifiActivityEnergyInfo$1 shadowInstance) {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7,
                        Linkage$.site($$robo$bootstrapHandleForInit(), MethodHandles.lookup(), "initializing",
                                MethodType.methodType(Object.class, WifiActivityEnergyInfo$1.class)),
                        null);
            } catch (LinkageError e) {
                linked = Linkage$.keep(7, null, e);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(shadowInstance);
        } catch (Throwable e) {
            throw Linkage$.pass(e);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrapInit(Lookup, String, MethodType), which returns the
     * CallSite used by invokeInit.
     */
    private static final MethodHandle $$robo$bootstrapHandleForInit() {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                                MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class,
                                        MethodType.class)),
                        null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage$.keep(8, null, Linkage$.failure(e));
            } catch (LinkageError e) {
                linked = Linkage$.keep(8, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Each cell holds either a linked value or the LinkageError raised while linking it, never
     * replaced once set.
     */
    private static final class Linkage$ {
        /**
         * Nine slots: 0, 3, 5 and 7 hold call sites; 1 and 8 hold bootstrap handles; 2, 4 and 6
         * hold body handles.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage$> cells =
            new java.util.concurrent.atomic.AtomicReferenceArray<>(9);

        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int i, Object value, LinkageError error) {
            // compareAndSet stores only into an empty cell, so when two threads link at once the
            // first writer wins, and re-reading the cell returns that winner to both. A loser's
            // newly built site is dropped.
            cells.compareAndSet(i, null, new Linkage$(value, error));
            return cells.get(i);
        }

        /**
         * Throws the cached error on every access, so a failed link fails the same way on each
         * call.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * arguments are lookup, name, type and then any extras, passed in that order to the
         * bootstrap method.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                // arguments[2] is the expected MethodType, and a site whose target type differs is
                // rejected before it is cached. Any non-Error failure is wrapped in
                // BootstrapMethodError.
                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(arguments[2]))
                    throw new java.lang.invoke.WrongMethodTypeException();
                return site;
            } catch (Error e) { throw e; } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) { throw e; } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Converts a reflective lookup failure into the matching LinkageError so it can be cached
         * and rethrown like other link failures.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            // An existing LinkageError cause is returned as it is, without wrapping.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            // Chooses the subtype first: IllegalAccessException gives IllegalAccessError,
            // NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException gives
            // NoSuchFieldError, and anything else gives IncompatibleClassChangeError. The cause is
            // then set to the exception's own cause, or to the exception itself when it has none.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * The unchecked cast to T is erased, so any Throwable, checked or not, escapes without
         * wrapping. The RuntimeException return type only lets callers write throw pass(e), since
         * the method never returns normally.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }

}
