/*
 * Implements the Parcelable creator for GeofenceHardwareMonitorEvent, rebuilding an event from
 * three ints and a Location read off a Parcel, and making empty arrays of events. The constructor
 * and both public creator methods don't run their bodies directly: each goes through a static
 * site$ helper that links a CallSite once, from a Robolectric InvokeDynamicSupport bootstrap
 * handed a special handle on the matching private $$robo$$ method, then invokes that site's target
 * exactly. Linked sites, handles and any linkage error are cached in the shared Linkage$ cells,
 * one slot per helper, so later calls reuse the first result. The constructor fills __robo_data__
 * through $$robo$init before it runs the linked constructor site.
 */
package android.hardware.location;

import android.location.Location;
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
public class GeofenceHardwareMonitorEvent$1 implements Parcelable.Creator<GeofenceHardwareMonitorEvent>, ShadowedObject {
    /**
     * Per-instance data returned by $$robo$getData for ShadowedObject; set at most once, by
     * $$robo$init.
     */
    public transient Object __robo_data__;

    private void $$robo$$android_hardware_location_GeofenceHardwareMonitorEvent_1$__constructor__() {}

    /**
     * Reads the parcel strictly in this order: monitoring type, monitoring status and source
     * technologies as ints, then a parcelable Location, so the parcel must hold exactly that
     * layout at its current position. The Location is resolved with GeofenceHardwareMonitorEvent's
     * class loader.
     */
    private final GeofenceHardwareMonitorEvent $$robo$$android_hardware_location_GeofenceHardwareMonitorEvent_1$createFromParcel(Parcel source) {
        ClassLoader classLoader = GeofenceHardwareMonitorEvent.class.getClassLoader();
        int monitoringType = source.readInt();
        int monitoringStatus = source.readInt();
        int sourceTechnologies = source.readInt();
        Location location = (Location) source.readParcelable(classLoader);
        return new GeofenceHardwareMonitorEvent(monitoringType, monitoringStatus, sourceTechnologies, location);
    }

    /**
     * Makes an array of the given length with every slot null, e.g. size 3 gives three null
     * entries; a negative size throws NegativeArraySizeException.
     */
    private final GeofenceHardwareMonitorEvent[] $$robo$$android_hardware_location_GeofenceHardwareMonitorEvent_1$newArray(int size) {
        return new GeofenceHardwareMonitorEvent[size];
    }

    private void __constructor__() {
        $$robo$$android_hardware_location_GeofenceHardwareMonitorEvent_1$__constructor__();
    }

    /**
     * Data is initialised before the linked constructor site runs, so anything that site reaches
     * already sees __robo_data__ set.
     */
    GeofenceHardwareMonitorEvent$1() {
        $$robo$init();
        site$0(this);
    }

    @Override
    public GeofenceHardwareMonitorEvent createFromParcel(Parcel parcel) {
        return site$1(this, parcel);
    }

    @Override
    public GeofenceHardwareMonitorEvent[] newArray(int size) {
        return site$2(this, size);
    }

    /**
     * The null check keeps the value from the first call, so calling this again never replaces
     * existing data.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = site$3(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Uses cell 0: links the "__constructor__" site with type (GeofenceHardwareMonitorEvent$1)void
     * and the private constructor body as its handle argument, caching a LinkageError if linking
     * fails. Errors that aren't LinkageErrors escape without being cached, so the next call tries
     * to link again.
     */
    private static void site$0(GeofenceHardwareMonitorEvent$1 self) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        // invokeExact needs the call's symbolic type to equal the target's type exactly, and
        // Linkage$.site has already checked the target against type$1.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the handle on the five-argument bootstrap, shared by the three sites that pass
     * a method handle and an int; a lookup failure is turned into a LinkageError and cached, so
     * every later get() throws it again.
     */
    private static MethodHandle handle$0() {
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
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = {GeofenceHardwareMonitorEvent$1.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with this class as special caller binds the private method without virtual
     * dispatch and puts the receiver first, so the zero-argument type$2 becomes
     * (GeofenceHardwareMonitorEvent$1)void, matching type$1.
     */
    private static MethodHandle handle$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(GeofenceHardwareMonitorEvent$1.class,
                        "$$robo$$android_hardware_location_GeofenceHardwareMonitorEvent_1$__constructor__", type$2(),
                        GeofenceHardwareMonitorEvent$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$2() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 3 caches the "createFromParcel" site, whose type$3 adds the receiver in front of the
     * Parcel parameter.
     */
    private static GeofenceHardwareMonitorEvent site$1(GeofenceHardwareMonitorEvent$1 self, Parcel parcel) {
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
            // The cast fixes the return type invokeExact is called with; without it the call would
            // be typed as returning Object and fail against the site's target type.
            return (GeofenceHardwareMonitorEvent) ((CallSite) linked.get()).getTarget().invokeExact(self, parcel);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$3() {
        Class<?>[] parameters = {GeofenceHardwareMonitorEvent$1.class, Parcel.class};
        return MethodType.methodType(GeofenceHardwareMonitorEvent.class, parameters);
    }

    /**
     * Cell 4: special handle on the private parcel reader; with the receiver prepended its type
     * becomes type$3.
     */
    private static MethodHandle handle$2() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(GeofenceHardwareMonitorEvent$1.class,
                        "$$robo$$android_hardware_location_GeofenceHardwareMonitorEvent_1$createFromParcel", type$4(),
                        GeofenceHardwareMonitorEvent$1.class), null);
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
        return MethodType.methodType(GeofenceHardwareMonitorEvent.class, parameters);
    }

    /**
     * Cell 5 caches the "newArray" site, linked the same way as the other two; cell 6 holds the
     * handle passed to it.
     */
    private static GeofenceHardwareMonitorEvent[] site$2(GeofenceHardwareMonitorEvent$1 self, int size) {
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
            return (GeofenceHardwareMonitorEvent[]) ((CallSite) linked.get()).getTarget().invokeExact(self, size);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$5() {
        Class<?>[] parameters = {GeofenceHardwareMonitorEvent$1.class, int.class};
        return MethodType.methodType(GeofenceHardwareMonitorEvent[].class, parameters);
    }

    private static MethodHandle handle$3() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(GeofenceHardwareMonitorEvent$1.class,
                        "$$robo$$android_hardware_location_GeofenceHardwareMonitorEvent_1$newArray", type$6(),
                        GeofenceHardwareMonitorEvent$1.class), null);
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
        return MethodType.methodType(GeofenceHardwareMonitorEvent[].class, parameters);
    }

    /**
     * Cell 7 caches the "initializing" site from bootstrapInit, which takes only lookup, name and
     * type, so no handle or int is passed; the site's target produces the object stored in
     * __robo_data__.
     */
    private static Object site$3(GeofenceHardwareMonitorEvent$1 self) {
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
            // The (Object) cast makes the symbolic return type Object, matching type$8, which
            // invokeExact requires.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 8 holds the three-argument bootstrapInit handle; failures are cached like the other
     * handle cells.
     */
    private static MethodHandle handle$4() {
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
        Class<?>[] parameters = {GeofenceHardwareMonitorEvent$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /** Lazily linked call sites and method handles, cached once per slot together with any linkage failure. */
    private static final class Linkage$ {
        /**
         * Nine slots, one for each lazily linked value: cells 0, 3, 5 and 7 hold call sites, and
         * 1, 2, 4, 6 and 8 hold method handles.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first entry stored in a slot; a thread that loses the race
         * drops its own result and returns the winner's, so all callers share one site or one
         * error.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the same cached error object on every call, so a failed link fails each later
         * call the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type, ...); arguments[2] is the requested
         * MethodType that the new site's target must equal exactly.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    // A ClassCastException or WrongMethodTypeException raised here is not an
                    // Error, so the catch below wraps it in BootstrapMethodError.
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

        /**
         * Checks that the bootstrap takes at least a Lookup and one more parameter, then passes
         * its result through an identity handle of the class at arguments[2], which casts or
         * unboxes it to that type.
         */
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
         * A cause that is already a LinkageError is returned as is; otherwise the error kind
         * follows the exception, e.g. NoSuchMethodException gives NoSuchMethodError, and any other
         * kind gives IncompatibleClassChangeError.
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
            // The cause is the exception's own cause when it has one, otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /** Rethrows the given throwable unchanged, checked or not. */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
