/*
 * Builds Point objects from a Parcel and allocates Point arrays, but every public entry point runs
 * through a lazily linked call site obtained from Robolectric's InvokeDynamicSupport instead of
 * running its body directly. The constructor first stores per-instance data from the
 * "initializing" bootstrap and then invokes the "__constructor__" site. createFromParcel and
 * newArray each go through their own site, and the bootstrap is handed a handle to the matching
 * $$robo$$-prefixed method. The nested Linkage class keeps one shared slot per call site or
 * bootstrap handle, fills each slot once and caches any failure, so later calls fail the same way.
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
public class Point$1 implements Parcelable.Creator<Point>, org.robolectric.internal.bytecode.ShadowedObject {

    /**
     * Body handed to the "__constructor__" call site. It is empty, so construction adds no state
     * beyond what $$robo$init stores.
     */
    private void $$robo$$android_graphics_Point_1$__constructor__() {

}

/**
 * Body handed to the createFromParcel site: it makes a default Point, lets its readFromParcel fill
 * it from in, and returns that new instance on each call.
 */
private final android.graphics.Point $$robo$$android_graphics_Point_1$createFromParcel(android.os.Parcel in) {
        Point r = new Point();
        r.readFromParcel(in);
        return r;
    }

/**
 * Body handed to the newArray site: it returns an array of the given length with every element
 * null, and a negative size throws NegativeArraySizeException.
 */
private final android.graphics.Point[] $$robo$$android_graphics_Point_1$newArray(int size) {
        return new Point[size];
    }

private void __constructor__() {
$$robo$$android_graphics_Point_1$__constructor__();
}

    /**
     * $$robo$init runs before the constructor call site, so __robo_data__ is already set when that
     * site is invoked.
     */
    Point$1() {
        $$robo$init();
        callConstructor(this);
    }

    @Override
    public Point createFromParcel(android.os.Parcel in) {
        // Goes through the call site in slot 3, so the result comes from whatever target the
        // bootstrap linked rather than from the $$robo$$ body directly.
        return callCreateFromParcel(this, in);
    }

    @Override
    public Point[] newArray(int size) {
        // Uses slot 5 in the same way, and exceptions from the target reach the caller unwrapped
        // through Linkage.pass.
        return callNewArray(this, size);
    }

    /**
     * Holds the per-instance result of the "initializing" call site, where null means not yet
     * initialized. It is transient, so Java serialization skips it.
     */
    public transient java.lang.Object __robo_data__;

    /**
     * Runs the initializing site only while the field is null. A null result leaves it null, and a
     * later call would run the site again.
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
     * Links slot 0 on first use by building a "__constructor__" site of type (Point$1)void,
     * passing the $$robo$$ constructor handle and a trailing 0 as extra bootstrap arguments. Any
     * LinkageError is stored in the slot instead, including a BootstrapMethodError from
     * Linkage.site or a cached error rethrown by bootstrapHandle. Every later construction then
     * rethrows that same error without retrying.
     */
    private static void callConstructor(Point$1 instance) {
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
        // invokeExact is used as a statement, so its call type is (Point$1)void and must equal
        // constructorType(); Linkage.site already checked the target type when linking.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 1 caches the handle to InvokeDynamicSupport.bootstrap, which the constructor,
     * createFromParcel and newArray sites all share. A lookup failure becomes a LinkageError
     * through Linkage.failure and is cached, and get() throws it to every caller.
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
     * Lists the parameters Linkage.site passes: lookup, site name and site type, then the body
     * handle and the int. findStatic fails unless the static method has exactly this type.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class,
            MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
    }

    private static MethodType constructorType() {
        return MethodType.methodType(void.class, Point$1.class);
    }

    /**
     * findSpecial with Point$1 as the caller binds the private constructor body without virtual
     * dispatch. The receiver is prepended, so the handle's type becomes (Point$1)void. The handle
     * is cached in slot 2.
     */
    private static MethodHandle robotConstructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2,
                    MethodHandles.lookup().findSpecial(Point$1.class,
                        "$$robo$$android_graphics_Point_1$__constructor__", robotConstructorType(),
                        Point$1.class),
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
     * Slot 3 is linked the same way for a site named "createFromParcel" of type (Point$1,
     * Parcel)Point. The (Point) cast on invokeExact makes the call type match that exactly,
     * otherwise invokeExact would throw WrongMethodTypeException.
     */
    private static Point callCreateFromParcel(Point$1 instance, android.os.Parcel in) {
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
            return (Point) ((CallSite) linkage.get()).getTarget().invokeExact(instance, in);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType createFromParcelSiteType() {
        return MethodType.methodType(Point.class, Point$1.class, android.os.Parcel.class);
    }

    /**
     * Slot 4 holds the handle to the private createFromParcel body, whose type is (Point$1,
     * Parcel)Point once the receiver is prepended to robotCreateFromParcelType().
     */
    private static MethodHandle robotCreateFromParcelHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4,
                    MethodHandles.lookup().findSpecial(Point$1.class,
                        "$$robo$$android_graphics_Point_1$createFromParcel",
                        robotCreateFromParcelType(), Point$1.class),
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
        return MethodType.methodType(Point.class, android.os.Parcel.class);
    }

    /**
     * Slot 5 holds the newArray site. size stays a primitive int because both the site type and
     * the invokeExact call use int, along with the (Point[]) cast.
     */
    private static Point[] callNewArray(Point$1 instance, int size) {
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
            return (Point[]) ((CallSite) linkage.get()).getTarget().invokeExact(instance, size);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType newArraySiteType() {
        return MethodType.methodType(Point[].class, Point$1.class, int.class);
    }

    /**
     * Slot 6 holds the handle to the newArray body, whose type is (Point$1, int)Point[] after the
     * receiver is prepended.
     */
    private static MethodHandle robotNewArrayHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6,
                    MethodHandles.lookup().findSpecial(Point$1.class,
                        "$$robo$$android_graphics_Point_1$newArray", robotNewArrayType(), Point$1.class),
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
        return MethodType.methodType(Point[].class, int.class);
    }

    /**
     * Slot 7 differs from the other sites: it uses bootstrapInit and receives only the lookup, the
     * name "initializing" and the type (Point$1)Object, with no body handle. Its result becomes
     * __robo_data__.
     */
    private static Object callInit(Point$1 instance) {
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
     * Slot 8 caches the handle to InvokeDynamicSupport.bootstrapInit, looked up with the
     * three-parameter type from bootstrapInitType().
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
        return MethodType.methodType(Object.class, Point$1.class);
    }

    // Lazily linked call sites and handles, one slot each; a linkage failure is kept and rethrown on every use.
    private static final class Linkage {
        /**
         * Has nine slots, indices 0 to 8, one per site or handle above. Each index is fixed by its
         * caller and shared by all instances.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first writer wins: compareAndSet stores only into an empty slot, and the method
         * returns whatever the slot holds afterwards. Threads racing to link the same slot
         * therefore all use one result, and a stored error is never replaced by a later retry.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * Returns the linked value or throws the stored error. The callers store a null value only
         * alongside an error.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with args, where args[2] is the expected MethodType. The result must
         * be a CallSite whose target type equals args[2]; for example, a createFromParcel target
         * typed (Point$1, Parcel)Object would be rejected. ClassCastException and
         * WrongMethodTypeException are not Errors, so the last catch wraps them in
         * BootstrapMethodError, which callers cache as a LinkageError.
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
         * Maps a reflective lookup failure to a LinkageError. A LinkageError cause is returned as
         * is. Otherwise IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
         * becomes NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything
         * else becomes IncompatibleClassChangeError.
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
            // Keeps the chain by using the underlying cause when there is one, otherwise the
            // reflective exception itself. For example, a NoSuchMethodException with no cause
            // yields a NoSuchMethodError with its message and that exception as cause.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        // Rethrows any throwable without wrapping it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // T is inferred as RuntimeException at each call, so checked exceptions escape without
            // a throws clause. The RuntimeException return type lets callers write throw
            // Linkage.pass(t), so the compiler sees the path end.
            throw (T) t;
        }
    }
}
