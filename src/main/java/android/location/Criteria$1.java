/*
 * Rebuilds a Criteria from a Parcel and allocates Criteria arrays, acting as the
 * Parcelable.Creator for Criteria. Its constructor, createFromParcel and newArray each call a
 * static invoke helper. On first use the helper obtains a CallSite from
 * InvokeDynamicSupport.bootstrap, supplying a findSpecial handle to the private $$robo$$ body, and
 * then calls the site's target. Handles, sites and linkage failures are cached in nine Linkage
 * slots shared by all instances. Per-instance data is fetched once from
 * InvokeDynamicSupport.bootstrapInit into __robo_data__.
 */
package android.location;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Error Prone reports any attempt to mock this creator and shows the message to whoever tried.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class Criteria$1 implements Parcelable.Creator<Criteria>, ShadowedObject {
    /**
     * Filled once by $$robo$init from the bootstrapInit site and returned by $$robo$getData. Being
     * transient, it is skipped by Java serialization.
     */
    public transient Object __robo_data__;

    private void $$robo$$android_location_Criteria_1$__constructor__() {
    }
    /**
     * The reads consume exactly nine ints in a fixed order: four accuracies, the power
     * requirement, then four flags. A writer must emit the same ints in the same order, or every
     * later field shifts. Each flag is true for any nonzero int, so 2 and -1 both read as true and
     * only 0 reads as false.
     */
    private final Criteria $$robo$$android_location_Criteria_1$createFromParcel(Parcel in) {
        Criteria c = new Criteria();
        c.mHorizontalAccuracy = in.readInt();
        c.mVerticalAccuracy = in.readInt();
        c.mSpeedAccuracy = in.readInt();
        c.mBearingAccuracy = in.readInt();
        c.mPowerRequirement = in.readInt();
        c.mAltitudeRequired = in.readInt() != 0;
        c.mBearingRequired = in.readInt() != 0;
        c.mSpeedRequired = in.readInt() != 0;
        c.mCostAllowed = in.readInt() != 0;
        return c;
    }
    /**
     * Returns an array of nulls. A negative size throws NegativeArraySizeException.
     */
    private final Criteria[] $$robo$$android_location_Criteria_1$newArray(int size) {
        return new Criteria[size];
    }
    private void __constructor__() { $$robo$$android_location_Criteria_1$__constructor__(); }
    /**
     * Fills __robo_data__ before entering the constructor site, so a target run there already
     * finds the instance data.
     */
    Criteria$1() { super(); $$robo$init();invokeConstructor(Criteria$1.this);}
    /**
     * Both Creator methods route through call-site cells (3 for createFromParcel, 5 for newArray)
     * instead of calling the private bodies directly.
     */
    public Criteria createFromParcel(Parcel parcel) { return invokeCreateFromParcel(Criteria$1.this, parcel); }
    public Criteria[] newArray(int size) { return invokeNewArray(Criteria$1.this, size); }

protected void $$robo$init() {
    // Guards against a second bootstrapInit call, so the first stored data object is kept.
    if (__robo_data__ == null) {
        __robo_data__ = initializing(Criteria$1.this);
    }
}

public java.lang.Object $$robo$getData() {
    return __robo_data__;
}

    /**
     * Cell 0 caches the constructor site, or the LinkageError from building it, which is then
     * rethrown for every later construction.
     */
    private static void invokeConstructor(Criteria$1 receiver) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        // The receiver-only call matches constructorSiteType, void(Criteria$1), exactly as
        // invokeExact demands.
        try {
            ((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(receiver);
        } catch (java.lang.Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 1 is resolved once and reused by all three bootstrapped sites in this class.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle)linked.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }

    private static java.lang.invoke.MethodType constructorSiteType() {
        Class<?>[] parameters = new Class<?>[]{Criteria$1.class};
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }

    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial prepends the receiver, so the ()void body becomes (Criteria$1)void,
                // equal to constructorSiteType as Linkage.site requires.
                linked = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(Criteria$1.class, "$$robo$$android_location_Criteria_1$__constructor__", constructorHandleType(), Criteria$1.class), null);
            } catch (java.lang.ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle)linked.get();
    }

    private static java.lang.invoke.MethodType constructorHandleType() {
        Class<?>[] parameters = new Class<?>[]{};
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }

    /**
     * The (Criteria) cast sets invokeExact's return type. Without it the call would not match
     * createFromParcelSiteType and would throw WrongMethodTypeException.
     */
    private static Criteria invokeCreateFromParcel(Criteria$1 receiver, Parcel in) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                // The bootstrap receives lookup, "createFromParcel", the site type, the body
                // handle and 0. Cell 4 holds that body handle.
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            return (Criteria)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(receiver, in);
        } catch (java.lang.Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static java.lang.invoke.MethodType createFromParcelSiteType() {
        Class<?>[] parameters = new Class<?>[]{Criteria$1.class, Parcel.class};
        return java.lang.invoke.MethodType.methodType(Criteria.class, parameters);
    }

    private static java.lang.invoke.MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // Adding the receiver turns Criteria(Parcel) into Criteria(Criteria$1, Parcel),
                // matching createFromParcelSiteType.
                linked = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(Criteria$1.class, "$$robo$$android_location_Criteria_1$createFromParcel", createFromParcelHandleType(), Criteria$1.class), null);
            } catch (java.lang.ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle)linked.get();
    }

    private static java.lang.invoke.MethodType createFromParcelHandleType() {
        Class<?>[] parameters = new Class<?>[]{Parcel.class};
        return java.lang.invoke.MethodType.methodType(Criteria.class, parameters);
    }

    /**
     * The int size stays primitive in the exact call, matching the int parameter of
     * newArraySiteType. Cell 6 holds the body handle.
     */
    private static Criteria[] invokeNewArray(Criteria$1 receiver, int size) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            return (Criteria[])((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(receiver, size);
        } catch (java.lang.Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static java.lang.invoke.MethodType newArraySiteType() {
        Class<?>[] parameters = new Class<?>[]{Criteria$1.class, int.class};
        return java.lang.invoke.MethodType.methodType(Criteria[].class, parameters);
    }

    private static java.lang.invoke.MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findSpecial(Criteria$1.class, "$$robo$$android_location_Criteria_1$newArray", newArrayHandleType(), Criteria$1.class), null);
            } catch (java.lang.ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle)linked.get();
    }

    private static java.lang.invoke.MethodType newArrayHandleType() {
        Class<?>[] parameters = new Class<?>[]{int.class};
        return java.lang.invoke.MethodType.methodType(Criteria[].class, parameters);
    }

    /**
     * Cell 7 holds the site from bootstrapInit, built from only three arguments and with no body
     * handle. Its target must have type Object(Criteria$1).
     */
    private static Object initializing(Criteria$1 receiver) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(initHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(7, null, e);
            }
        }
        try {
            return (java.lang.Object)((java.lang.invoke.CallSite)linked.get()).getTarget().invokeExact(receiver);
        } catch (java.lang.Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static java.lang.invoke.MethodHandle initHandle() {
        // Cell 8 is the last of the nine slots, so the array size in Linkage must stay at least 9.
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException e) {
                linked = Linkage.keep(8, null, Linkage.failure(e));
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(8, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle)linked.get();
    }

    private static java.lang.invoke.MethodType initBootstrapType() {
        Class<?>[] parameters = new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }

    private static java.lang.invoke.MethodType initSiteType() {
        Class<?>[] parameters = new Class<?>[]{Criteria$1.class};
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
    }

    private static final class Linkage {
        /**
         * Nine slots: 0 to 2 for constructor site, bootstrap handle and constructor body; 3 to 6
         * for the createFromParcel and newArray sites and bodies; 7 and 8 for the init site and
         * bootstrapInit handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(9);
        final Object value;
        final java.lang.LinkageError error;

        Linkage(Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first Linkage stored in a slot survives. Later callers, including losers of a
         * race, get that stored one back.
         */
        static Linkage keep(int index, Object value, java.lang.LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * Once a slot holds an error, every read throws that error, so failed linkage is never
         * retried.
         */
        Object get() {
            if (error != null) {
              throw error;
            }
            return value;
        }

        /**
         * The third argument is the expected site type. For newArray, a returned target typed
         * anything other than Criteria[](Criteria$1, int) raises WrongMethodTypeException, which
         * is then wrapped as BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle handle, java.lang.Object... args) {
            try {
                final Object value = handle.invokeWithArguments(args);
                if (!(value instanceof java.lang.invoke.CallSite)) throw new java.lang.ClassCastException();
                if (!((java.lang.invoke.CallSite)value).getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return value;
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        /**
         * Fewer than two parameters, or a first parameter other than Lookup, throws
         * BootstrapMethodError. Otherwise the bootstrap result is cast through an identity handle
         * of type args[2].
         */
        static Object constant(java.lang.invoke.MethodHandle handle, java.lang.Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new java.lang.BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((Class<?>)args[2]).invoke(handle.invokeWithArguments(args));
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        /**
         * Converts lookup exceptions into the matching LinkageError, so Linkage can cache and
         * rethrow them as unchecked errors. A cause that is already a LinkageError is returned
         * directly.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException e) {
            if (e.getCause() instanceof java.lang.LinkageError) return (java.lang.LinkageError)e.getCause();
            java.lang.LinkageError le = new java.lang.IncompatibleClassChangeError(e.getMessage());
            if (e instanceof java.lang.IllegalAccessException) le = new java.lang.IllegalAccessError(e.getMessage());
            if (e instanceof java.lang.NoSuchMethodException) le = new java.lang.NoSuchMethodError(e.getMessage());
            if (e instanceof java.lang.NoSuchFieldException) le = new java.lang.NoSuchFieldError(e.getMessage());
            le.initCause(e.getCause() == null ? e : e.getCause());
            return le;
        }

        /**
         * Throws its argument unchanged through an erased generic cast. Callers write throw
         * pass(t) so the compiler accepts that the method never returns.
         */
        static <T extends Throwable> java.lang.RuntimeException pass(java.lang.Throwable throwable) throws T { throw (T)throwable; }
    }

}
