/*
 * Rebuilds WifiChannel objects from a Parcel and allocates WifiChannel arrays, with each public
 * entry point routed through a method-handle call site instead of running its body directly. The
 * constructor, createFromParcel and newArray each call a static link method that, on first use,
 * asks InvokeDynamicSupport's bootstrap for a CallSite aimed at the matching private $$robo$$
 * body, then invokes that site's current target. Bound sites, looked-up handles and linkage
 * failures share one nine-slot array; each slot is stored at most once, and a stored failure is
 * rethrown on every later call. Per-instance data from InvokeDynamicSupport.bootstrapInit lands in
 * __robo_data__ before the constructor call site runs.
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

@DoNotMock(value="This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class WifiChannel$1 implements Parcelable.Creator<WifiChannel>, ShadowedObject {

    private void __constructor__() { $$robo$$android_net_wifi_WifiChannel_1$__constructor__(); }

    /**
     * $$robo$init runs first so __robo_data__ is set before the constructor call site fires and
     * runs its target.
     */
    WifiChannel$1() {
        $$robo$init();
        linkConstructor(this);
    }

    /**
     * Delegates to linkCreateFromParcel, which dispatches through the call site in slot 3.
     */
    @Override
    public WifiChannel createFromParcel(Parcel parcel) { return linkCreateFromParcel(this, parcel); }

    private void $$robo$$android_net_wifi_WifiChannel_1$__constructor__() { }

    /**
     * Reads three ints in a fixed order. For example, a parcel holding 5180, 36, 1 yields freqMHz
     * 5180, channelNum 36 and isDFS true. A parcel written in another order gives swapped fields,
     * not an error.
     */
    private final WifiChannel $$robo$$android_net_wifi_WifiChannel_1$createFromParcel(Parcel in) {
        WifiChannel channel = new WifiChannel();
        channel.freqMHz = in.readInt();
        channel.channelNum = in.readInt();
        // Any nonzero int gives true, so both 1 and -1 mean DFS, and only 0 means false.
        channel.isDFS = (in.readInt() != 0);
        return channel;
    }

    @Override
    public WifiChannel[] newArray(int size) { return linkNewArray(this, size); }

    private final WifiChannel[] $$robo$$android_net_wifi_WifiChannel_1$newArray(int size) {
        // A negative size throws NegativeArraySizeException, and 0 gives an empty array.
        return new WifiChannel[size];
    }

    /**
     * Transient, so it is not serialized, and it stays null until $$robo$init fills it.
     */
    public transient java.lang.Object __robo_data__;

protected void $$robo$init() {
        // The null check stops linkInit from running a second time on the same instance.
        if (__robo_data__ == null) {
            __robo_data__ = linkInit(this);
        }
}

public java.lang.Object $$robo$getData() { return __robo_data__; }

    /**
     * Uses slot 0. When the slot is empty it builds the site. A LinkageError from building it,
     * including one rethrown from the bootstrap or target handle lookups, is stored in the slot
     * instead.
     */
    private static void linkConstructor(WifiChannel$1 instance) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives lookup, name, site type, target handle and a trailing 0.
                // Linkage.site checks the returned target against the third argument, the site
                // type.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorTargetHandle(), 0), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(0, null, linkageError);
            }
        }
        // invokeExact needs the call's static types to match the site type (WifiChannel$1)void
        // exactly, which the single instance argument does.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            // pass rethrows the target's exception unchanged, so failures inside the body reach
            // the caller unwrapped.
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 1 holds the bootstrap handle that the constructor, createFromParcel and newArray sites
     * all share.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linked = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType bootstrapType() {
        // These types must match InvokeDynamicSupport.bootstrap exactly. Otherwise findStatic
        // throws NoSuchMethodException, which failure turns into NoSuchMethodError.
        Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
        return MethodType.methodType(CallSite.class, types);
    }
    private static MethodType constructorSiteType() {
        Class<?>[] types = {WifiChannel$1.class };
        return MethodType.methodType(void.class, types);
    }
    private static MethodHandle constructorTargetHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with WifiChannel$1 as caller binds to this exact private method
                // without virtual dispatch. It also prepends the receiver, so the handle type
                // becomes (WifiChannel$1)void.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(WifiChannel$1.class, "$$robo$$android_net_wifi_WifiChannel_1$__constructor__", constructorTargetType(), WifiChannel$1.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linked = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType constructorTargetType() {
        // Empty because findSpecial adds the receiver parameter itself.
        Class<?>[] types = {};
        return MethodType.methodType(void.class, types);
    }
    private static WifiChannel linkCreateFromParcel(WifiChannel$1 instance, Parcel parcel) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelTargetHandle(), 0), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            // The WifiChannel cast is part of the invokeExact signature. Without it the call type
            // would not equal the site type, and a WrongMethodTypeException would follow.
            return (WifiChannel) ((CallSite) linked.get()).getTarget().invokeExact(instance, parcel);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    private static MethodType createFromParcelSiteType() {
        Class<?>[] types = {WifiChannel$1.class, Parcel.class };
        return MethodType.methodType(WifiChannel.class, types);
    }
    private static MethodHandle createFromParcelTargetHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(WifiChannel$1.class, "$$robo$$android_net_wifi_WifiChannel_1$createFromParcel", createFromParcelTargetType(), WifiChannel$1.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linked = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType createFromParcelTargetType() {
        Class<?>[] types = {Parcel.class };
        return MethodType.methodType(WifiChannel.class, types);
    }
    private static WifiChannel[] linkNewArray(WifiChannel$1 instance, int size) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayTargetHandle(), 0), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            // size is passed as a primitive int, so the call type matches
            // (WifiChannel$1,int)WifiChannel[] with no boxing.
            return (WifiChannel[]) ((CallSite) linked.get()).getTarget().invokeExact(instance, size);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    private static MethodType newArraySiteType() {
        Class<?>[] types = {WifiChannel$1.class, int.class };
        return MethodType.methodType(WifiChannel[].class, types);
    }
    private static MethodHandle newArrayTargetHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(WifiChannel$1.class, "$$robo$$android_net_wifi_WifiChannel_1$newArray", newArrayTargetType(), WifiChannel$1.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linked = Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(6, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType newArrayTargetType() {
        Class<?>[] types = {int.class };
        return MethodType.methodType(WifiChannel[].class, types);
    }
    /**
     * Slot 7 uses bootstrapInit, which takes only lookup, name and type and has no target handle
     * or int.
     */
    private static Object linkInit(WifiChannel$1 instance) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(7, null, linkageError);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
    /**
     * Slot 8 is separate from slot 1 because bootstrapInit has a shorter signature than bootstrap.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linked = Linkage.keep(8, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(8, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType bootstrapInitType() {
        Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, types);
    }
    private static MethodType initSiteType() {
        Class<?>[] types = {WifiChannel$1.class };
        return MethodType.methodType(Object.class, types);
    }
    /**
     * Holds either a resolved value or the LinkageError met while resolving it, so a failed lookup
     * is not retried.
     */
    private static final class Linkage {
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * Slot map: 0 constructor site, 1 bootstrap handle, 2 constructor target, 3
         * createFromParcel site, 4 its target, 5 newArray site, 6 its target, 7 init site, 8
         * bootstrapInit handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);
        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored Linkage. Reading the slot back gives racing
            // threads the winner, so all callers share one site or one error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        Object get() {
            // A stored error is thrown on every call, so a slot that failed once fails the same
            // way each time.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        /**
         * arguments[0] is the Lookup, [1] the name and [2] the expected MethodType that the target
         * must equal.
         */
        static Object site(MethodHandle constructor, Object... arguments) {
            try {
                Object result = constructor.invokeWithArguments(arguments);
                // A bootstrap that returns null or a non-CallSite fails here, and the
                // ClassCastException is wrapped below.
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        static Object constant(MethodHandle constructor, Object... arguments) {
            try
            {
                if (constructor.type().parameterCount() < 2 || constructor.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(constructor.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        /**
         * A LinkageError cause is returned as is. Otherwise IncompatibleClassChangeError is the
         * default, replaced by IllegalAccessError, NoSuchMethodError or NoSuchFieldError to match
         * the exception type.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The cause chain points at the underlying cause when there is one, else at the
            // reflective exception itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
        /**
         * The RuntimeException return type lets callers write throw Linkage.pass(...), so javac
         * sees the path end. The method itself never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Rethrows any throwable unchanged; javac treats T as unchecked here.
            throw (T) thrown;
        }
    }
}
