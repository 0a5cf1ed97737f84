/*
 * Creates PointF objects from a Parcel and allocates PointF arrays, sending the constructor and
 * both Parcelable.Creator methods through call sites linked on demand by Robolectric's
 * InvokeDynamicSupport. Construction first stores per-instance data from the "initializing"
 * bootstrap and then invokes the "__constructor__" site. createFromParcel and newArray each use
 * their own site, and the bootstrap receives a handle to the matching $$robo$$-prefixed body. The
 * nested Linkage class keeps one static slot per site or handle, writes each slot once and caches
 * linking failures so every later use rethrows them.
 */
package android.graphics;

import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

@DoNotMock("This class is final. Consider either:\n"
+ "1. Using the real class.\n"
+ "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
+ "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class PointF$1 implements Parcelable.Creator<PointF>, org.robolectric.internal.bytecode.ShadowedObject {

    /**
     * Constructor body given to the "__constructor__" site. It is empty, so the instance carries
     * only what $$robo$init stored.
     */
    private void $$robo$$android_graphics_PointF_1$__constructor__() {

}

/**
 * createFromParcel body: it builds a default PointF, lets its readFromParcel fill it from in, and
 * returns a new object on each call.
 */
private final android.graphics.PointF $$robo$$android_graphics_PointF_1$createFromParcel(android.os.Parcel in) {
        PointF r = new PointF();
        r.readFromParcel(in);
        return r;
    }

/**
 * newArray body: it returns an array of size nulls, and a negative size throws
 * NegativeArraySizeException.
 */
private final android.graphics.PointF[] $$robo$$android_graphics_PointF_1$newArray(int size) {
        return new PointF[size];
    }

private void __constructor__() {
$$robo$$android_graphics_PointF_1$__constructor__();
}

    /**
     * The init step comes first, so __robo_data__ is set before the constructor call site is
     * invoked.
     */
    PointF$1() {
        $$robo$init();
        callConstructor(this);
    }

    @Override
    public PointF createFromParcel(android.os.Parcel in) {
        // Dispatches through slot 3, so the PointF comes from the target the bootstrap linked, not
        // from the $$robo$$ body called directly.
        return callCreateFromParcel(this, in);
    }

    @Override
    public PointF[] newArray(int size) {
        // Dispatches through slot 5, and errors from the target are rethrown unchanged via
        // Linkage.pass.
        return callNewArray(this, size);
    }

    /**
     * Holds the result of the "initializing" site, where null means not yet set. It is transient,
     * so Java serialization leaves it out.
     */
    public transient java.lang.Object __robo_data__;

    /**
     * Calls the initializing site only while the field is null. If the site returns null, a later
     * call runs it again.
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
     * Links slot 0 the first time any instance is built, with site name "__constructor__", type
     * (PointF$1)void, the constructor body handle and 0 as extra arguments. A LinkageError raised
     * while linking, including BootstrapMethodError from Linkage.site, is cached in the slot, so
     * every later construction throws it again without relinking.
     */
    private static void callConstructor(PointF$1 instance) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "__constructor__", constructorType(), robotConstructorHandle(), 0),
                    null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        // The statement form of invokeExact has call type (PointF$1)void, which must match
        // constructorType() exactly; Linkage.site verified this when linking.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 1 caches the handle to InvokeDynamicSupport.bootstrap, used by the constructor,
     * createFromParcel and newArray sites. A failed lookup is mapped by Linkage.failure, cached,
     * and thrown by get() on every call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1,
                    MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class,
                        "bootstrap", bootstrapType()),
                    null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Parameter list of the bootstrap: lookup, name and site type, followed by the body handle and
     * the int that Linkage.site passes.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class,
            MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
    }

    private static MethodType constructorType() {
        return MethodType.methodType(void.class, PointF$1.class);
    }

    /**
     * findSpecial with PointF$1 as the caller reaches the private constructor body without virtual
     * dispatch. The receiver is prepended, giving type (PointF$1)void. The handle is cached in
     * slot 2.
     */
    private static MethodHandle robotConstructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2,
                    MethodHandles.lookup().findSpecial(PointF$1.class,
                        "$$robo$$android_graphics_PointF_1$__constructor__", robotConstructorType(),
                        PointF$1.class),
                    null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType robotConstructorType() {
        return MethodType.methodType(void.class);
    }

    /**
     * Slot 3 is linked the same way for "createFromParcel" with type (PointF$1, Parcel)PointF. The
     * (PointF) cast makes invokeExact's call type match that exactly, otherwise it would throw
     * WrongMethodTypeException.
     */
    private static PointF callCreateFromParcel(PointF$1 instance, android.os.Parcel in) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "createFromParcel", createFromParcelSiteType(),
                        robotCreateFromParcelHandle(), 0),
                    null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            return (PointF) ((CallSite) linkage.get()).getTarget().invokeExact(instance, in);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType createFromParcelSiteType() {
        return MethodType.methodType(PointF.class, PointF$1.class, android.os.Parcel.class);
    }

    /**
     * Slot 4 holds the private createFromParcel body handle, whose type is (PointF$1,
     * Parcel)PointF after the receiver is prepended.
     */
    private static MethodHandle robotCreateFromParcelHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4,
                    MethodHandles.lookup().findSpecial(PointF$1.class,
                        "$$robo$$android_graphics_PointF_1$createFromParcel",
                        robotCreateFromParcelType(), PointF$1.class),
                    null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType robotCreateFromParcelType() {
        return MethodType.methodType(PointF.class, android.os.Parcel.class);
    }

    /**
     * Slot 5 holds the newArray site. size stays a primitive int because the site type, the
     * invokeExact arguments and the (PointF[]) cast must all agree.
     */
    private static PointF[] callNewArray(PointF$1 instance, int size) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "newArray", newArraySiteType(),
                        robotNewArrayHandle(), 0),
                    null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        try {
            return (PointF[]) ((CallSite) linkage.get()).getTarget().invokeExact(instance, size);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType newArraySiteType() {
        return MethodType.methodType(PointF[].class, PointF$1.class, int.class);
    }

    /**
     * Slot 6 holds the newArray body handle, whose type is (PointF$1, int)PointF[] with the
     * receiver prepended.
     */
    private static MethodHandle robotNewArrayHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6,
                    MethodHandles.lookup().findSpecial(PointF$1.class,
                        "$$robo$$android_graphics_PointF_1$newArray", robotNewArrayType(), PointF$1.class),
                    null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType robotNewArrayType() {
        return MethodType.methodType(PointF[].class, int.class);
    }

    /**
     * Slot 7 uses bootstrapInit with only the lookup, the name "initializing" and the type
     * (PointF$1)Object, and passes no body handle. The returned object becomes __robo_data__.
     */
    private static Object callInit(PointF$1 instance) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7,
                    Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(),
                        "initializing", initSiteType()),
                    null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(7, null, e);
            }
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 8 caches the handle to InvokeDynamicSupport.bootstrapInit. findStatic needs the exact
     * three-parameter type from bootstrapInitType(), and a failure is cached like the others.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8,
                    MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class,
                        "bootstrapInit", bootstrapInitType()),
                    null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(8, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class,
            MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType initSiteType() {
        return MethodType.methodType(Object.class, PointF$1.class);
    }

    // Lazily linked call sites and handles, one slot each; a linkage failure is kept and rethrown on every use.
    private static final class Linkage {
        /**
         * Holds nine slots, indices 0 to 8, one per site or handle. The slots are static, so all
         * PointF$1 instances share one linking result per slot.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores only into an empty slot and returns what the slot holds afterwards. A thread that
         * loses the race therefore uses the winner's entry, and a cached error is never replaced.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * Throws the cached error if one is present, otherwise returns the linked value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with args, where args[2] is the expected MethodType. It checks
         * that the result is a CallSite whose target type equals that type; a newArray target
         * typed (PointF$1, int)Object, for example, fails. The two checks throw non-Error
         * exceptions, which the last catch wraps in BootstrapMethodError. Errors from the
         * bootstrap pass through unchanged.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                    .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Turns a reflective lookup failure into a LinkageError. A LinkageError cause is returned
         * directly. Otherwise the result is IllegalAccessError, NoSuchMethodError or
         * NoSuchFieldError for the matching exception type, and IncompatibleClassChangeError for
         * any other type.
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
            // Keeps the cause chain by using the underlying cause when present, otherwise the
            // reflective exception. For example, an IllegalAccessException with no cause becomes
            // an IllegalAccessError whose cause is that exception.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        // Rethrows any throwable without wrapping it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // T is inferred as RuntimeException at each call, so checked throwables escape
            // undeclared. The RuntimeException return type lets callers write throw
            // Linkage.pass(t), so the compiler sees the method ends there.
            throw (T) t;
        }
    }
}
