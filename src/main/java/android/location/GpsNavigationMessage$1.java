/*
 * Rebuilds GpsNavigationMessage objects from a Parcel and allocates arrays of them, acting as the
 * Parcelable.Creator for that type. The constructor, createFromParcel, newArray and the
 * per-instance setup in $$robo$init do not call their private bodies directly. Each one goes
 * through a CallSite returned by a bootstrap method in InvokeDynamicSupport, and most of them also
 * pass a direct handle to the matching private $$robo$$ method as a bootstrap argument. Every call
 * site and handle, or the error raised while linking it, is created on first use and cached in the
 * shared static Linkage.cells array, one slot per item. The constructor runs $$robo$init before
 * its own call site, so __robo_data__ is filled first.
 */
package android.location;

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

@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class GpsNavigationMessage$1 implements Parcelable.Creator<GpsNavigationMessage>, ShadowedObject {
    /**
     * Holds the object returned by the "initializing" call site; $$robo$init sets it once and
     * $$robo$getData exposes it.
     */
    public transient Object __robo_data__;

    private void $$robo$$android_location_GpsNavigationMessage_1$__constructor__() {}

    /**
     * Reads fields in a fixed order that must match the order they were written: type and PRN as
     * single bytes, message and submessage ids as full ints narrowed to short, an explicit length
     * followed by the data bytes, then an optional status. Narrowing keeps only the low 16 bits,
     * so an int of 70000 becomes 70000 - 65536 = 4464.
     */
    private final GpsNavigationMessage $$robo$$android_location_GpsNavigationMessage_1$createFromParcel(Parcel in) {
        GpsNavigationMessage navigationMessage = new GpsNavigationMessage();
        navigationMessage.setType(in.readByte());
        navigationMessage.setPrn(in.readByte());
        navigationMessage.setMessageId((short) in.readInt());
        navigationMessage.setSubmessageId((short) in.readInt());
        // The array is sized from this length before readByteArray fills it; a length of 0 gives
        // an empty array and a negative length throws NegativeArraySizeException here.
        int dataLength = in.readInt();
        byte[] data = new byte[dataLength];
        in.readByteArray(data);
        navigationMessage.setData(data);
        // The status is only read when enough data remains in the parcel.
        if (in.dataAvail() >= Integer.BYTES) {
            // The status is stored as a full int and narrowed like the ids; Integer.BYTES is 4, so
            // with exactly 4 bytes left it is read, while 3 or fewer take the else branch.
            short status = (short) in.readInt();
            navigationMessage.setStatus(status);
        } else {
            // Older parcels that end before the status field decode with STATUS_UNKNOWN instead of
            // failing.
            navigationMessage.setStatus(GpsNavigationMessage.STATUS_UNKNOWN);
        }
        return navigationMessage;
    }

    /**
     * Returns an array of size null entries; a negative size throws NegativeArraySizeException.
     */
    private final GpsNavigationMessage[] $$robo$$android_location_GpsNavigationMessage_1$newArray(int size) {
        return new GpsNavigationMessage[size];
    }

    private void __constructor__() {
        $$robo$$android_location_GpsNavigationMessage_1$__constructor__();
    }

    /**
     * $$robo$init must come first so __robo_data__ is already set when the constructor call site's
     * target runs.
     */
    GpsNavigationMessage$1() {
        $$robo$init();
        invokeConstructor(this);
    }

    /**
     * Goes through the call site cached in slot 3 rather than the private body; anything the
     * target throws reaches the caller unchanged through Linkage.pass.
     */
    @Override
    public GpsNavigationMessage createFromParcel(Parcel in) {
        return invokeCreateFromParcel(this, in);
    }

    /**
     * Same routing as createFromParcel, through the call site in slot 5.
     */
    @Override
    public GpsNavigationMessage[] newArray(int size) {
        return invokeNewArray(this, size);
    }

    /**
     * The null check means the "initializing" call site runs only while __robo_data__ is unset, so
     * a repeat call keeps the existing object; if the call site returned null, the next call would
     * run it again.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
    }

    /**
     * Returns the object stored by $$robo$init, which the constructor has already run.
     */
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * On first use, builds the call site from the bootstrap handle, the name "__constructor__",
     * the expected (GpsNavigationMessage$1)void type, the direct handle and the int 0, and stores
     * it in slot 0. A LinkageError raised while building is stored instead, so later calls rethrow
     * that error rather than retrying.
     */
    private static void invokeConstructor(GpsNavigationMessage$1 instance) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(),
                                constructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the target type to be exactly (GpsNavigationMessage$1)void, which
        // site() has already checked.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 caches a handle to the static InvokeDynamicSupport.bootstrap. The constructor,
     * createFromParcel and newArray call sites all share it. A ReflectiveOperationException from
     * the lookup is turned into a LinkageError by Linkage.failure so it can be stored and rethrown
     * like the others.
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
     * Lookup, name and call-site type come first, followed by the two extra arguments that
     * Linkage.site passes: the direct handle and an int.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class,
                MethodType.class, MethodHandle.class, int.class);
    }

    /** Obtains a {@link MethodType} for the call site of the constructor {@link #__constructor__()}. */
    private static MethodType constructorType() {
        return MethodType.methodType(void.class, GpsNavigationMessage$1.class);
    }

    /** Obtains a {@link MethodHandle} that represents the constructor {@link #__constructor__()}. */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as the caller gives a handle that runs the private
                // method without virtual dispatch. Its type gains the receiver as a first
                // parameter, (GpsNavigationMessage$1)void, which matches constructorType.
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                                .findSpecial(GpsNavigationMessage$1.class,
                                        "$$robo$$android_location_GpsNavigationMessage_1$__constructor__",
                                        constructorMethodType(), GpsNavigationMessage$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Type of the private body alone; findSpecial prepends the receiver.
     */
    private static MethodType constructorMethodType() {
        return MethodType.methodType(void.class);
    }

    /**
     * Follows the same lazy linking as invokeConstructor, with slot 3 for the call site and slot 4
     * for its direct handle.
     */
    private static GpsNavigationMessage invokeCreateFromParcel(GpsNavigationMessage$1 instance, Parcel in) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel",
                                createFromParcelType(), createFromParcelHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            // The cast is required: invokeExact matches the type written at this call, and without
            // it the return would be Object, so the type would differ from
            // (GpsNavigationMessage$1, Parcel)GpsNavigationMessage and the call would throw
            // WrongMethodTypeException.
            return (GpsNavigationMessage) ((CallSite) linked.get()).getTarget().invokeExact(instance, in);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /** Obtains a {@link MethodType} for the call site of the method {@link #createFromParcel}. */
    private static MethodType createFromParcelType() {
        return MethodType.methodType(GpsNavigationMessage.class, GpsNavigationMessage$1.class, Parcel.class);
    }

    /** Obtains a {@link MethodHandle} that represents the method {@link #createFromParcel}. */
    private static MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // A missing or inaccessible private method becomes NoSuchMethodError or
                // IllegalAccessError through Linkage.failure, unless its cause is already a
                // LinkageError.
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                                .findSpecial(GpsNavigationMessage$1.class,
                                        "$$robo$$android_location_GpsNavigationMessage_1$createFromParcel",
                                        createFromParcelMethodType(), GpsNavigationMessage$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType createFromParcelMethodType() {
        return MethodType.methodType(GpsNavigationMessage.class, Parcel.class);
    }

    /**
     * Uses slot 5 for the call site and slot 6 for the direct handle to the private newArray body.
     */
    private static GpsNavigationMessage[] invokeNewArray(GpsNavigationMessage$1 instance, int size) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(),
                                newArrayHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            // The array cast keeps the exact type (GpsNavigationMessage$1,
            // int)GpsNavigationMessage[] that invokeExact checks.
            return (GpsNavigationMessage[]) ((CallSite) linked.get()).getTarget().invokeExact(instance, size);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /** Obtains a {@link MethodType} for the call site of the method {@link #newArray}. */
    private static MethodType newArrayType() {
        return MethodType.methodType(GpsNavigationMessage[].class, GpsNavigationMessage$1.class, int.class);
    }

    /** Obtains a {@link MethodHandle} that represents the method {@link #newArray}. */
    private static MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup()
                                .findSpecial(GpsNavigationMessage$1.class,
                                        "$$robo$$android_location_GpsNavigationMessage_1$newArray",
                                        newArrayMethodType(), GpsNavigationMessage$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType newArrayMethodType() {
        return MethodType.methodType(GpsNavigationMessage[].class, int.class);
    }

    /**
     * Slot 7 holds a call site built with the separate bootstrapInit handle from slot 8, given
     * only the lookup, the name "initializing" and initType. Unlike the other sites it receives no
     * direct handle, so its target comes only from what that bootstrap returns.
     */
    private static Object invokeInit(GpsNavigationMessage$1 instance) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            // The Object cast keeps the exact type (GpsNavigationMessage$1)Object for invokeExact.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 8 caches InvokeDynamicSupport.bootstrapInit, whose three-parameter type takes no extra
     * arguments.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                                bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class,
                MethodType.class);
    }

    /** Obtains a {@link MethodType} for the "initializing" call site. */
    private static MethodType initType() {
        return MethodType.methodType(Object.class, GpsNavigationMessage$1.class);
    }

    /** Holds each lazily linked call site or method handle, or the error raised while linking it. */
    private static final class Linkage {
        /**
         * Nine slots, one per linked item: 0 constructor site, 1 bootstrap handle, 2 constructor
         * handle, 3 and 4 createFromParcel site and handle, 5 and 6 newArray site and handle, 7
         * init site, 8 bootstrapInit handle. Every index used above must stay below this length.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

        final Object value;
        /**
         * A non-null error marks a failed link, and value is then not used.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet writes only into an empty slot, so when threads race the first stored
         * entry wins. Each caller returns whatever the slot holds, which may be another thread's
         * result, and a stored error is never replaced.
         */
        static Linkage keep(int idx, Object value, LinkageError error) {
            cells.compareAndSet(idx, null, new Linkage(value, error));
            return cells.get(idx);
        }

        Object get() {
            // Throws the stored LinkageError on every call, so a failed link keeps failing the
            // same way.
            if (error != null) throw error;
            return value;
        }

        /** Runs a bootstrap method and checks that it returned a call site of the expected type. */
        static Object site(MethodHandle boot, Object... args) {
            // args[0] is the lookup, args[1] the name and args[2] the expected MethodType. A
            // result that is not a CallSite, or whose target type differs, ends as a
            // BootstrapMethodError wrapping ClassCastException or WrongMethodTypeException, while
            // Errors thrown by the bootstrap pass through unwrapped.
            try {
                Object site = boot.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /** Runs a bootstrap method and returns its result as a constant of the requested type. */
        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2
                        || boot.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(boot.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as is. Otherwise
            // IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
            // NoSuchMethodError, NoSuchFieldException to NoSuchFieldError and anything else to
            // IncompatibleClassChangeError, with the original cause, or the exception itself if it
            // has none, as the new cause.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError linkErr = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                linkErr = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) linkErr = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) linkErr = new NoSuchFieldError(e.getMessage());
            linkErr.initCause(e.getCause() == null ? e : e.getCause());
            return linkErr;
        }

        /**
         * Rethrows any Throwable, checked ones included, without wrapping, because the cast to T
         * is erased. The RuntimeException return type only lets callers write throw
         * Linkage.pass(...) so the compiler sees that path end.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; }
    }
}
