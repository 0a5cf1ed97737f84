/*
 * Rebuilds Location objects from a Parcel and allocates Location arrays, acting as the
 * Parcelable.Creator for that type. Its constructor, its two creator methods and $$robo$init each
 * run through a CallSite obtained from an InvokeDynamicSupport bootstrap method instead of calling
 * the private $$robo$$ bodies directly. The nested Linkage class caches each call site and method
 * handle, or the error from linking it, in a static nine-slot array, so linking happens once per
 * slot. Construction first fills __robo_data__ through $$robo$init, then runs the constructor call
 * site.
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
public class Location$1 implements Parcelable.Creator<Location>, ShadowedObject {
    /**
     * Set once from the "initializing" call site and returned by $$robo$getData.
     */
    public transient Object __robo_data__;

    private void $$robo$$android_location_Location_1$__constructor__() {}

    /**
     * Reads the provider string first because the Location constructor needs it, then the
     * remaining fields in a fixed order that must match how they were written. That order is two
     * longs for the times, doubles for latitude and longitude, an int flag plus a value for each
     * of altitude, speed, bearing and accuracy, then the extras Bundle and a final mock-provider
     * flag.
     */
    private final Location $$robo$$android_location_Location_1$createFromParcel(Parcel in) {
        String provider = in.readString();
        Location l = new Location(provider);
        l.mTime = in.readLong();
        l.mElapsedRealtimeNanos = in.readLong();
        l.mLatitude = in.readDouble();
        l.mLongitude = in.readDouble();
        // Any nonzero int counts as true, so 1 and 2 both set the flag. The value that follows is
        // read even when the flag is false, which keeps every later field aligned.
        l.mHasAltitude = in.readInt() != 0;
        l.mAltitude = in.readDouble();
        l.mHasSpeed = in.readInt() != 0;
        l.mSpeed = in.readFloat();
        l.mHasBearing = in.readInt() != 0;
        l.mBearing = in.readFloat();
        l.mHasAccuracy = in.readInt() != 0;
        l.mAccuracy = in.readFloat();
        l.mExtras = in.readBundle();
        l.mIsFromMockProvider = in.readInt() != 0;
        return l;
    }

    /**
     * Gives size null slots; a negative size throws NegativeArraySizeException.
     */
    private final Location[] $$robo$$android_location_Location_1$newArray(int size) {
        return new Location[size];
    }

    private void __constructor__() {
        $$robo$$android_location_Location_1$__constructor__();
    }

    /**
     * Order matters: $$robo$init fills __robo_data__ before the constructor call site runs.
     */
    Location$1() {
        $$robo$init();
        invokeConstructor(this);
    }

    /**
     * Delegates through the call site kept in slot 3; exceptions from its target propagate
     * unchanged through Linkage.pass.
     */
    @Override
    public Location createFromParcel(Parcel in) {
        return invokeCreateFromParcel(this, in);
    }

    /**
     * Delegates through the call site kept in slot 5.
     */
    @Override
    public Location[] newArray(int size) {
        return invokeNewArray(this, size);
    }

    /**
     * Runs the "initializing" call site only while __robo_data__ is null, so later calls leave an
     * existing object in place.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * On first use, links slot 0 by passing the bootstrap handle the lookup, the name
     * "__constructor__", the type (Location$1)void, the direct handle and 0. A LinkageError raised
     * while linking is cached in the slot and rethrown by every later call.
     */
    private static void invokeConstructor(Location$1 instance) {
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
        // invokeExact succeeds only because site() confirmed the target type is exactly
        // (Location$1)void.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 holds the handle to InvokeDynamicSupport.bootstrap that three of the call sites
     * share. Reflective lookup failures are converted by Linkage.failure so they can be cached as
     * LinkageErrors.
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
     * The last two parameters receive the direct handle and the int that Linkage.site passes after
     * the lookup, name and type.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class,
                MethodType.class, MethodHandle.class, int.class);
    }

    /** Obtains a {@link MethodType} for the call site of the constructor {@link #__constructor__()}. */
    private static MethodType constructorType() {
        return MethodType.methodType(void.class, Location$1.class);
    }

    /** Obtains a {@link MethodHandle} that represents the constructor {@link #__constructor__()}. */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial, with Location$1 as the caller, binds the private body without
                // virtual dispatch and adds the receiver as a first parameter, giving
                // (Location$1)void as constructorType expects.
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                                .findSpecial(Location$1.class, "$$robo$$android_location_Location_1$__constructor__",
                                        constructorMethodType(), Location$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Receiver-free type of the private body; findSpecial adds the receiver.
     */
    private static MethodType constructorMethodType() {
        return MethodType.methodType(void.class);
    }

    /**
     * Links slot 3 from the bootstrap handle and the direct handle kept in slot 4, then caches
     * either the result or the error.
     */
    private static Location invokeCreateFromParcel(Location$1 instance, Parcel in) {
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
            // Without the Location cast the return type at this call would be Object and
            // invokeExact would reject the target type (Location$1, Parcel)Location.
            return (Location) ((CallSite) linked.get()).getTarget().invokeExact(instance, in);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /** Obtains a {@link MethodType} for the call site of the method {@link #createFromParcel}. */
    private static MethodType createFromParcelType() {
        return MethodType.methodType(Location.class, Location$1.class, Parcel.class);
    }

    /** Obtains a {@link MethodHandle} that represents the method {@link #createFromParcel}. */
    private static MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // Lookup failures become NoSuchMethodError or IllegalAccessError through
                // Linkage.failure, unless their cause is already a LinkageError.
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                                .findSpecial(Location$1.class, "$$robo$$android_location_Location_1$createFromParcel",
                                        createFromParcelMethodType(), Location$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType createFromParcelMethodType() {
        return MethodType.methodType(Location.class, Parcel.class);
    }

    /**
     * Links slot 5 from the bootstrap handle and the direct newArray handle kept in slot 6.
     */
    private static Location[] invokeNewArray(Location$1 instance, int size) {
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
            // The Location[] cast keeps the exact type (Location$1, int)Location[] that
            // invokeExact checks.
            return (Location[]) ((CallSite) linked.get()).getTarget().invokeExact(instance, size);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /** Obtains a {@link MethodType} for the call site of the method {@link #newArray}. */
    private static MethodType newArrayType() {
        return MethodType.methodType(Location[].class, Location$1.class, int.class);
    }

    /** Obtains a {@link MethodHandle} that represents the method {@link #newArray}. */
    private static MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup()
                                .findSpecial(Location$1.class, "$$robo$$android_location_Location_1$newArray",
                                        newArrayMethodType(), Location$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType newArrayMethodType() {
        return MethodType.methodType(Location[].class, int.class);
    }

    /**
     * Slot 7 uses the separate bootstrapInit handle from slot 8 and no direct handle, so its
     * target comes only from what that bootstrap returns.
     */
    private static Object invokeInit(Location$1 instance) {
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
            // Casting to Object keeps the exact type (Location$1)Object.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 8 holds InvokeDynamicSupport.bootstrapInit, whose type has only lookup, name and type
     * parameters.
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
        return MethodType.methodType(Object.class, Location$1.class);
    }

    /** Holds each lazily linked call site or method handle, or the error raised while linking it. */
    private static final class Linkage {
        /**
         * Slot indexes 0 through 8 cover three site-and-handle pairs, the two bootstrap handles
         * and the init site, so any new index must fit below this length.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

        final Object value;
        /**
         * When non-null, linking failed and value is ignored.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int idx, Object value, LinkageError error) {
            // Only an empty slot is written, so under a race the first stored entry wins and every
            // caller sees that same entry, including a cached error.
            cells.compareAndSet(idx, null, new Linkage(value, error));
            return cells.get(idx);
        }

        Object get() {
            // Each call rethrows the same stored error, so nothing is retried.
            if (error != null) throw error;
            return value;
        }

        /** Runs a bootstrap method and checks that it returned a call site of the expected type. */
        static Object site(MethodHandle boot, Object... args) {
            // The expected MethodType is args[2], after the lookup and name. Non-CallSite results
            // and mismatched target types are wrapped in BootstrapMethodError, while an Error from
            // the bootstrap is rethrown as is.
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
            // A LinkageError cause is returned directly. Other failures map by kind to
            // IllegalAccessError, NoSuchMethodError, NoSuchFieldError or, by default,
            // IncompatibleClassChangeError, keeping the original cause or the exception itself as
            // the cause.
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
         * The erased cast to T lets checked throwables escape unwrapped, and the RuntimeException
         * return type lets callers write throw Linkage.pass(...).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; }
    }
}
