/*
 * Supplies the Parcelable.Creator for CarrierIdentifier: it builds an instance from a Parcel, or
 * returns an empty array of a given size. Each public entry point reaches its private
 * implementation only through a CallSite produced by Robolectric's InvokeDynamicSupport bootstrap
 * methods. Construction first fills the per-object data through an "initializing" call site and
 * then runs the constructor call site. createFromParcel and newArray each delegate to a link
 * helper in the same way. Every helper caches its call site or method handle in one slot of the
 * shared Linkage.cells array, so the first stored result, success or failure, is reused by every
 * later call.
 */
package android.service.carrier;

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

/**
 * Implements both the Creator contract and ShadowedObject. The per-instance data that
 * $$robo$getData returns is filled in by $$robo$init during construction.
 */
@DoNotMock(
        "This class is final. Consider either:\n"
                + "1. Using the real class.\n"
                + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
                + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow"
                + " for it")
public class CarrierIdentifier$1
        implements Parcelable.Creator<CarrierIdentifier>, ShadowedObject {
    /**
     * Holds whatever object the "initializing" call site returns. It is null until $$robo$init
     * runs and then stays set; transient keeps it out of Java serialization.
     */
    public transient Object __robo_data__;
    /**
     * The empty body is the target that constructorHandle looks up, so the constructor call site
     * links to a method that itself does nothing.
     */
    private void $$robo$$android_service_carrier_CarrierIdentifier_1$__constructor__() {}

    /**
     * Reached through the handle built in createFromParcelHandle, it reads the Parcel by
     * delegating to the CarrierIdentifier(Parcel) constructor.
     */
    private final CarrierIdentifier $$robo$$android_service_carrier_CarrierIdentifier_1$createFromParcel(Parcel parcel) {
        return new CarrierIdentifier(parcel);
    }

    /**
     * Returns an array of size nulls. A negative size makes the allocation throw
     * NegativeArraySizeException, which reaches newArray's caller unchanged through Linkage.pass.
     */
    private final CarrierIdentifier[] $$robo$$android_service_carrier_CarrierIdentifier_1$newArray(int size) {
        return new CarrierIdentifier[size];
    }

    private void __constructor__() {
        $$robo$$android_service_carrier_CarrierIdentifier_1$__constructor__();
    }

    /**
     * Initializes __robo_data__ before the constructor call site runs, so that call site's target
     * sees this object's data already set.
     */
    CarrierIdentifier$1() {
     $$robo$init();
    linkConstructor(this);
    }

    @Override()
    public CarrierIdentifier createFromParcel(Parcel parcel) {
        // Routes through the cached call site in slot 3 rather than calling the private
        // implementation directly, so the result is whatever that call site's target returns.
        return linkCreateFromParcel(this,
                parcel);
    }

    @Override()
    public CarrierIdentifier[] newArray(int size) {
        // Same routing as createFromParcel, through the call site cached in slot 5.
        return linkNewArray(this, size);
    }

    protected void $$robo$init() {
        // The null check means repeated calls keep the first data object instead of asking the
        // call site again.
        if (__robo_data__ == null) {
            __robo_data__ = linkInit(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Caches one linkage result per slot of cells, either a resolved value or the LinkageError
     * raised while resolving it. A failed link therefore fails the same way on every later call,
     * without retrying.
     */
    private final static class Linkage {
        /**
         * Nine slots, indexed 0 to 8. Slots 0, 3, 5 and 7 hold the call sites for the constructor,
         * createFromParcel, newArray and init; 1 and 8 hold the two bootstrap handles; 2, 4 and 6
         * hold the target handles.
         */
        final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
         this.value = value;
    this.error = error;
        }

        /**
         * compareAndSet only writes into an empty slot, and the slot is then re-read. When two
         * threads link at once, both use whichever Linkage was stored first, and the other result
         * is discarded.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(
                cell,
                null,
                new Linkage(value, error));
    return cells.get(cell);
        }

        /**
         * Rethrows the cached error as is, so every caller after a failed link sees the same
         * LinkageError instance.
         */
        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /**
         * arguments follow the bootstrap's parameter order, so arguments[2] is the expected
         * MethodType. A call site whose target type differs is rejected here, because the later
         * invokeExact calls would otherwise fail on each use.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) site).getTarget().type().equals(
                        arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return site;
                }
            } catch(Error ex) {
                // Errors, including LinkageErrors, pass through untouched. Any other Throwable,
                // such as the ClassCastException or WrongMethodTypeException thrown above, is
                // wrapped in BootstrapMethodError, a LinkageError, so the callers'
                // catch(LinkageError) blocks can cache it.
                throw ex;
            } catch(Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2) {
                    throw new BootstrapMethodError();
                } else if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity(
                            (Class<?>) arguments[2]).invoke(
                            bootstrap.invokeWithArguments(arguments));
                }
            } catch(Error ex) {
                throw ex;
            } catch(Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Turns a reflective lookup failure into the matching LinkageError. A LinkageError cause
         * is returned as is; otherwise IncompatibleClassChangeError is the default, replaced by
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError for that exception type. For
         * example, a NoSuchMethodException with no cause becomes a NoSuchMethodError with the same
         * message, whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            } else {
                LinkageError result = new IncompatibleClassChangeError(ex.getMessage());
                if ((ex instanceof IllegalAccessException)) {
                    result = new IllegalAccessError(ex.getMessage());
                }
                if ((ex instanceof NoSuchMethodException)) {
                    result = new NoSuchMethodError(ex.getMessage());
                }
                if ((ex instanceof NoSuchFieldException)) {
                    result = new NoSuchFieldError(ex.getMessage());
                }
                result.initCause(ex.getCause() == null ? ex : ex.getCause());
                return result;
            }
        }

        /**
         * Rethrows any Throwable without declaring it, because the cast to T is erased, so checked
         * exceptions from invokeExact escape unchanged. The RuntimeException return type lets
         * callers write throw Linkage.pass(error), so the compiler sees that path end.
         */
        static <T extends Throwable> RuntimeException pass(
                Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
    private static void linkConstructor(CarrierIdentifier$1 instance) {
        // Slot 0 is linked lazily on first construction. bootstrapHandle and constructorHandle are
        // evaluated as arguments, so a LinkageError they rethrow from their own slots is also
        // caught below and cached in slot 0.
        Linkage entry = Linkage.cells.get(0);
        if ((entry) == (null)) {
            try {
                entry = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "__constructor__",
                                constructorType(),
                                constructorHandle(),
                                0),
                        null);
            } catch(LinkageError ex) {
                entry = Linkage.keep(0,
                        null,
                        ex);
            }
        }
        // invokeExact needs the call's symbolic type to match exactly. One CarrierIdentifier$1
        // argument and no used result give (CarrierIdentifier$1)void, the same constructorType
        // that Linkage.site checked.
        try {
         ((CallSite) entry.get()).getTarget().invokeExact(instance);
        } catch(Throwable error) {
        throw Linkage.pass(error);
        }
    }
    /**
     * Looks up InvokeDynamicSupport.bootstrap and caches it in slot 1. A missing or inaccessible
     * method is converted by Linkage.failure and cached, so every later link attempt rethrows it.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage entry = Linkage.cells.get(1);
        if ((entry) == (null)) {
            try {
                entry = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(
                                InvokeDynamicSupport.class,
                                "bootstrap",
                                bootstrapType()),
                        null);
            } catch(ReflectiveOperationException ex) {
                entry = Linkage.keep(1,
                        null,
                        Linkage.failure(ex));
            } catch(LinkageError ex) {
                entry = Linkage.keep(1,
                        null,
                        ex);
            }
        }
        return (MethodHandle) entry.get();
    }
    /**
     * Lists the same parameters, in the same order, as the arguments passed to Linkage.site by the
     * three non-init link helpers: lookup, name, type, target handle and an int.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(
                /* rtype */ CallSite.class,
                /* ptypes */ new Class<?>[] {MethodHandles.Lookup.class,
                        String.class,
                        MethodType.class,
                        MethodHandle.class,
                        int.class});
    }
    private static MethodType constructorType() {
        return MethodType.methodType(
                /* rtype */ void.class,
                /* ptypes */ new Class<?>[] {CarrierIdentifier$1.class});
    }
    /**
     * findSpecial with this class as special caller binds to the private method itself without
     * virtual dispatch. It prepends the receiver, so the handle type becomes
     * (CarrierIdentifier$1)void, matching constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage entry = Linkage.cells.get(2);
        if ((entry) == (null)) {
            try {
                entry = Linkage.keep(2,
                        MethodHandles.lookup().findSpecial(CarrierIdentifier$1.class,
                                "$$robo$$android_service_carrier_CarrierIdentifier_1$__constructor__",
                                noArgType(),
                                CarrierIdentifier$1.class),
                        null);
            } catch(ReflectiveOperationException ex) {
                entry = Linkage.keep(2,
                        null,
                        Linkage.failure(ex));
            } catch(LinkageError ex) {
                entry = Linkage.keep(2,
                        null,
                        ex);
            }
        }
        return (MethodHandle) entry.get();
    }
    private static MethodType noArgType() {
        return MethodType.methodType(
                /* rtype */ void.class,
                /* ptypes */ new Class<?>[] {});
    }
    private static CarrierIdentifier linkCreateFromParcel(CarrierIdentifier$1 instance, Parcel parcel) {
        Linkage entry = Linkage.cells.get(3);
        if ((entry) == (null)) {
            try {
                entry = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "createFromParcel",
                                createFromParcelType(),
                                createFromParcelHandle(),
                                0),
                        null);
            } catch(LinkageError ex) {
                entry = Linkage.keep(3,
                        null,
                        ex);
            }
        }
        try {
            // The cast to CarrierIdentifier and the two arguments fix the invokeExact type at
            // (CarrierIdentifier$1, Parcel)CarrierIdentifier. Exceptions from the target, checked
            // or not, are rethrown unchanged by Linkage.pass.
            return (CarrierIdentifier) ((CallSite) entry.get()).getTarget().invokeExact(instance,
                    parcel);
        } catch(Throwable error) {
        throw Linkage.pass(error);
        }
    }
    private static MethodType createFromParcelType() {
        return MethodType.methodType(
                /* rtype */ CarrierIdentifier.class,
                /* ptypes */ new Class<?>[] {CarrierIdentifier$1.class, Parcel.class});
    }
    /**
     * The target's type (Parcel)CarrierIdentifier becomes (CarrierIdentifier$1,
     * Parcel)CarrierIdentifier once findSpecial adds the receiver. That equals
     * createFromParcelType, so the handle passes the type check in Linkage.site.
     */
    private static MethodHandle createFromParcelHandle() {
        Linkage entry = Linkage.cells.get(4);
        if ((entry) == (null)) {
            try {
                entry = Linkage.keep(4,
                        MethodHandles.lookup().findSpecial(CarrierIdentifier$1.class,
                                "$$robo$$android_service_carrier_CarrierIdentifier_1$createFromParcel",
                                createFromParcelTargetType(),
                                CarrierIdentifier$1.class),
                        null);
            } catch(ReflectiveOperationException ex) {
                entry = Linkage.keep(4,
                        null,
                        Linkage.failure(ex));
            } catch(LinkageError ex) {
                entry = Linkage.keep(4,
                        null,
                        ex);
            }
        }
        return (MethodHandle) entry.get();
    }
    private static MethodType createFromParcelTargetType() {
        return MethodType.methodType(
                /* rtype */ CarrierIdentifier.class,
                /* ptypes */ new Class<?>[] {Parcel.class});
    }
    /**
     * Links slot 5 the same way slot 3 is linked, pairing newArrayType with the handle cached in
     * slot 6.
     */
    private static CarrierIdentifier[] linkNewArray(CarrierIdentifier$1 instance, int size) {
        Linkage entry = Linkage.cells.get(5);
        if ((entry) == (null)) {
            try {
                entry = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(),
                                MethodHandles.lookup(),
                                "newArray",
                                newArrayType(),
                                newArrayHandle(),
                                0),
                        null);
            } catch(LinkageError ex) {
                entry = Linkage.keep(5,
                        null,
                        ex);
            }
        }
        try {
            // The invokeExact type here is (CarrierIdentifier$1, int)CarrierIdentifier[]; the size
            // must stay an unboxed int or invokeExact would reject the call.
            return (CarrierIdentifier[]) ((CallSite) entry.get()).getTarget().invokeExact(instance,
                    size);
        } catch(Throwable error) {
        throw Linkage.pass(error);
        }
    }
    private static MethodType newArrayType() {
        return MethodType.methodType(
                /* rtype */ CarrierIdentifier[].class,
                /* ptypes */ new Class<?>[] {CarrierIdentifier$1.class, int.class});
    }
    /**
     * Caches in slot 6 a handle of type (CarrierIdentifier$1, int)CarrierIdentifier[], which
     * equals newArrayType once the receiver is prepended.
     */
    private static MethodHandle newArrayHandle() {
        Linkage entry = Linkage.cells.get(6);
        if ((entry) == (null)) {
            try {
                entry = Linkage.keep(6,
                        MethodHandles.lookup().findSpecial(CarrierIdentifier$1.class,
                                "$$robo$$android_service_carrier_CarrierIdentifier_1$newArray",
                                newArrayTargetType(),
                                CarrierIdentifier$1.class),
                        null);
            } catch(ReflectiveOperationException ex) {
                entry = Linkage.keep(6,
                        null,
                        Linkage.failure(ex));
            } catch(LinkageError ex) {
                entry = Linkage.keep(6,
                        null,
                        ex);
            }
        }
        return (MethodHandle) entry.get();
    }
    private static MethodType newArrayTargetType() {
        return MethodType.methodType(
                /* rtype */ CarrierIdentifier[].class,
                /* ptypes */ new Class<?>[] {int.class});
    }
    /**
     * Unlike the other call sites, this one uses the three-argument bootstrapInit, so no target
     * handle or trailing int is passed. arguments[2] is still the MethodType that Linkage.site
     * checks against.
     */
    private static Object linkInit(CarrierIdentifier$1 instance) {
        Linkage entry = Linkage.cells.get(7);
        if ((entry) == (null)) {
            try {
                entry = Linkage.keep(7,
                        Linkage.site(bootstrapInitHandle(),
                                MethodHandles.lookup(),
                                "initializing",
                                initType()),
                        null);
            } catch(LinkageError ex) {
                entry = Linkage.keep(7,
                        null,
                        ex);
            }
        }
        try {
            // The (Object) cast sets the invokeExact return type to Object, matching initType;
            // without it the call would not match exactly.
            return (Object) ((CallSite) entry.get()).getTarget().invokeExact(instance);
        } catch(Throwable error) {
        throw Linkage.pass(error);
        }
    }
    /**
     * Caches InvokeDynamicSupport.bootstrapInit in slot 8, with the same failure handling as
     * bootstrapHandle.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage entry = Linkage.cells.get(8);
        if ((entry) == (null)) {
            try {
                entry = Linkage.keep(8,
                        MethodHandles.lookup().findStatic(
                                InvokeDynamicSupport.class,
                                "bootstrapInit",
                                bootstrapInitType()),
                        null);
            } catch(ReflectiveOperationException ex) {
                entry = Linkage.keep(8,
                        null,
                        Linkage.failure(ex));
            } catch(LinkageError ex) {
                entry = Linkage.keep(8,
                        null,
                        ex);
            }
        }
        return (MethodHandle) entry.get();
    }
    /**
     * Three parameters only, matching the lookup, name and type that linkInit passes.
     */
    private static MethodType bootstrapInitType() {
        return MethodType.methodType(
                /* rtype */ CallSite.class,
                /* ptypes */ new Class<?>[] {MethodHandles.Lookup.class,
                        String.class,
                        MethodType.class});
    }
    /**
     * Takes the instance and returns Object, which becomes the value stored in __robo_data__.
     */
    private static MethodType initType() {
        return MethodType.methodType(
                /* rtype */ Object.class,
                /* ptypes */ new Class<?>[] {CarrierIdentifier$1.class});
    }
}
