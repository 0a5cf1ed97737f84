/*
 * A Parcelable creator for GpsClock whose public methods do not run their bodies directly: each
 * one goes through a call site linked on first use by Robolectric's InvokeDynamicSupport, and that
 * call site then reaches the matching private $$robo$$ method. Every path follows the same steps:
 * a public method calls a static invoke helper, which reads its slot in Linkage.cells. If the slot
 * is empty, the helper builds a call site from the bootstrap handle and a findSpecial handle to
 * the private body, then calls it with invokeExact. The slots are shared by all instances and also
 * store linking errors, so a failed link is rethrown on every later call. The constructor must run
 * $$robo$init before the constructor call site so that __robo_data__ is already set.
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

/** Parcelable-related methods.  Check {@link GpsClock} for more details. */
@DoNotMock("This class is final. Consider either:\n"
+ "1. Using the real class.\n"
+ "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
+ "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class GpsClock$1 implements Parcelable.Creator<GpsClock>, ShadowedObject {
    /**
     * Holds whatever the "initializing" call site returns; it stays null until $$robo$init runs,
     * which the constructor does first.
     */
    public transient Object __robo_data__;

    /**
     * Empty body that constructorHandle targets through slot 2, so running the constructor call
     * site has no effect on fields.
     */
    private void $$robo$$android_location_GpsClock_1$__constructor__() {}

    /**
     * Each read takes the next value from the parcel, so this sequence is the data layout:
     * reordering or dropping one read shifts every later field. The (short) casts keep only the
     * low 16 bits of the int, so 65537 becomes 1.
     */
    private final GpsClock $$robo$$android_location_GpsClock_1$createFromParcel(Parcel parcel) {
        GpsClock gpsClock = new GpsClock();
        gpsClock.mFlags = (short) parcel.readInt();
        gpsClock.mLeapSecond = (short) parcel.readInt();
        gpsClock.mType = parcel.readByte();
        gpsClock.mTimeInNs = parcel.readLong();
        gpsClock.mTimeUncertaintyInNs = parcel.readDouble();
        gpsClock.mFullBiasInNs = parcel.readLong();
        gpsClock.mBiasInNs = parcel.readDouble();
        gpsClock.mBiasUncertaintyInNs = parcel.readDouble();
        gpsClock.mDriftInNsPerSec = parcel.readDouble();
        gpsClock.mDriftUncertaintyInNsPerSec = parcel.readDouble();
        return gpsClock;
    }

    /**
     * Returns an array of nulls of the given length, for example three nulls for size 3; a
     * negative size throws NegativeArraySizeException.
     */
    private final GpsClock[] $$robo$$android_location_GpsClock_1$newArray(int size) {
        return new GpsClock[size];
    }

    private void __constructor__() {
        $$robo$$android_location_GpsClock_1$__constructor__();
    }

    /**
     * Initialization runs before the constructor call site, so the instance data is in place
     * before any linked body can run.
     */
    GpsClock$1() {
        $$robo$init();
        invokeConstructor(this);
    }

    @Override
    public GpsClock createFromParcel(Parcel parcel) {
        // Goes through slot 3, whose target is the private createFromParcel body.
        return invokeCreateFromParcel(this, parcel);
    }

    @Override
    public GpsClock[] newArray(int size) {
        // Goes through slot 5, whose target is the private newArray body.
        return invokeNewArray(this, size);
    }

    protected void $$robo$init() {
        // The null check makes repeated calls keep the first data instead of asking the init site
        // again.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
    }

    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    private static void invokeConstructor(GpsClock$1 creator) {
        // Slot 0 caches the constructor call site. It is built with the name "__constructor__",
        // the type (GpsClock$1)void, the target handle and the int 0, which together match
        // bootstrapType.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(),
                                constructorHandle(), 0),
                        null);
            } catch (LinkageError linkageError) {
                // A linking failure is stored instead of thrown here, so this call and every later
                // one rethrows that same error from linkage.get().
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(creator);
        } catch (Throwable thrown) {
            // pass rethrows the throwable unchanged, including checked exceptions, and does not
            // wrap it.
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        // Slot 1 caches the static InvokeDynamicSupport.bootstrap handle, which the constructor,
        // createFromParcel and newArray sites all share.
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective lookup failures are converted to the matching LinkageError so that
                // Linkage.get can throw them without a checked signature.
                linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        // These parameters match the arguments passed to Linkage.site in order: the lookup, the
        // name, the site type, the target handle and the int.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class,
                java.lang.invoke.MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static java.lang.invoke.MethodType constructorType() {
        Class<?>[] parameters = {GpsClock$1.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static java.lang.invoke.MethodHandle constructorHandle() {
        // findSpecial, with this class as the special caller, binds the private method without
        // virtual dispatch and prepends the receiver, so the handle type is (GpsClock$1)void.
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2,
                        MethodHandles.lookup().findSpecial(GpsClock$1.class,
                                "$$robo$$android_location_GpsClock_1$__constructor__", noArgVoidType(),
                                GpsClock$1.class),
                        null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(2, null, linkageError);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType noArgVoidType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static GpsClock invokeCreateFromParcel(GpsClock$1 creator, Parcel parcel) {
        // The same lazy pattern as invokeConstructor, using slot 3 for the call site.
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel",
                                createFromParcelSiteType(), createFromParcelHandle(), 0),
                        null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            return (GpsClock) ((CallSite) linkage.get()).getTarget().invokeExact(creator, parcel);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType createFromParcelSiteType() {
        // Linkage.site rejects the built site unless its target type equals this one exactly, and
        // invokeExact needs the same match.
        Class<?>[] parameters = {GpsClock$1.class, Parcel.class};
        return MethodType.methodType(GpsClock.class, parameters);
    }

    private static java.lang.invoke.MethodHandle createFromParcelHandle() {
        // Slot 4 caches the handle to the private createFromParcel body.
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4,
                        MethodHandles.lookup().findSpecial(GpsClock$1.class,
                                "$$robo$$android_location_GpsClock_1$createFromParcel", createFromParcelType(),
                                GpsClock$1.class),
                        null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(4, null, linkageError);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType createFromParcelType() {
        // The type has no receiver because findSpecial adds one, giving
        // (GpsClock$1,Parcel)GpsClock, which equals createFromParcelSiteType.
        Class<?>[] parameters = {Parcel.class};
        return MethodType.methodType(GpsClock.class, parameters);
    }

    private static GpsClock[] invokeNewArray(GpsClock$1 creator, int size) {
        // Slot 5 caches the newArray call site; the size is passed as a primitive int, as
        // newArraySiteType requires.
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(),
                                newArrayHandle(), 0),
                        null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            return (GpsClock[]) ((CallSite) linkage.get()).getTarget().invokeExact(creator, size);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodType newArraySiteType() {
        Class<?>[] parameters = {GpsClock$1.class, Integer.TYPE};
        return MethodType.methodType(GpsClock[].class, parameters);
    }

    private static java.lang.invoke.MethodHandle newArrayHandle() {
        // Slot 6 caches the handle to the private newArray body, typed (GpsClock$1,int)GpsClock[]
        // after the receiver is prepended.
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6,
                        MethodHandles.lookup().findSpecial(GpsClock$1.class,
                                "$$robo$$android_location_GpsClock_1$newArray", newArrayType(), GpsClock$1.class),
                        null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(6, null, linkageError);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType newArrayType() {
        Class<?>[] parameters = {Integer.TYPE};
        return MethodType.methodType(GpsClock[].class, parameters);
    }

    private static java.lang.Object invokeInit(GpsClock$1 creator) {
        // Slot 7 uses a different bootstrap, bootstrapInit, which takes only the lookup, the name
        // "initializing" and the site type, with no target handle.
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7,
                        Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
                        null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(7, null, linkageError);
            }
        }
        try {
            return (java.lang.Object) ((CallSite) linkage.get()).getTarget().invokeExact(creator);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static java.lang.invoke.MethodHandle initHandle() {
        // Slot 8 caches the bootstrapInit handle used by invokeInit.
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                                initBootstrapType()),
                        null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(8, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(8, null, linkageError);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType initBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static java.lang.invoke.MethodType initSiteType() {
        Class<?>[] parameters = {GpsClock$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /** Holds a linked call site or handle per cell, or the error raised while linking it. */
    private static final class Linkage {
        /**
         * Nine slots: 0 is the constructor site, 1 the bootstrap handle, 2 the constructor handle,
         * 3 and 4 the createFromParcel site and handle, 5 and 6 the newArray site and handle, 7
         * the init site and 8 the bootstrapInit handle.
         */
        final static AtomicReferenceArray<Linkage> cells;
        final Object value;
        /**
         * When this is non-null, get throws it and value is ignored.
         */
        final LinkageError error;

        static {
            AtomicReferenceArray<Linkage> atomicReferenceArray = new AtomicReferenceArray<>(9);
            cells = atomicReferenceArray;
        }

        Linkage(Object value, LinkageError linkageError) {
            this.value = value;
            error = linkageError;
        }

        // The first result stored in a cell wins; later callers get that one.
        static Linkage keep(int i, Object value, LinkageError linkageError) {
            // Two threads may both link the same slot, but only the first stored result stays, so
            // both end up calling the same object.
            cells.compareAndSet(i, null, new Linkage(value, linkageError));
            return cells.get(i);
        }

        Object get() {
            // The same error instance is thrown on every call.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[0] is the lookup, [1] the name and [2] the expected site type. The result must
         * be a CallSite whose target type equals that type. Errors pass through unchanged; any
         * other throwable, including the ClassCastException and WrongMethodTypeException raised
         * here, is wrapped in BootstrapMethodError, which callers store because it is a
         * LinkageError.
         */
        static Object site(java.lang.invoke.MethodHandle methodHandle, Object... arguments) {
            try {
                Object made = methodHandle.invokeWithArguments(arguments);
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

        /**
         * Requires a handle whose first parameter is a Lookup and that takes at least two
         * parameters. It invokes the handle, then passes the result through an identity handle of
         * the class in arguments[2], which converts the value to that class.
         */
        static Object constant(java.lang.invoke.MethodHandle methodHandle, Object... arguments) {
            try {
                if (methodHandle.type().parameterCount() < 2
                        || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(methodHandle.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // An existing LinkageError cause is returned as it is, not wrapped again.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            // IncompatibleClassChangeError is the fallback; the three checks below replace it for
            // access, missing method and missing field failures.
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if ((reflectiveOperationException instanceof IllegalAccessException)) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if ((reflectiveOperationException instanceof NoSuchMethodException)) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if ((reflectiveOperationException instanceof NoSuchFieldException)) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
            // cause is that exception.
            linkageError.initCause(reflectiveOperationException.getCause() == null
                    ? reflectiveOperationException
                    : reflectiveOperationException.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is unchecked and erased, so the original throwable escapes unchanged.
            // The declared RuntimeException return lets callers write throw pass(...) and need no
            // return after it.
            throw (T) thrown;
        }
    }
}
