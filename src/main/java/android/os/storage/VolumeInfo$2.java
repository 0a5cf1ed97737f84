/*
 * Builds VolumeInfo objects from a Parcel and allocates VolumeInfo arrays, serving as a
 * Parcelable.Creator. The constructor and both public methods each call a static helper that, on
 * first use, gets a CallSite from Robolectric's InvokeDynamicSupport.bootstrap aimed at the
 * matching private $$robo$$ method, then invokes its target exactly. Nine Linkage slots cache
 * handles, call sites or resolution errors per class, shared by all instances. The constructor
 * calls $$robo$init before invokeConstructor, so __robo_data__ exists before the routed
 * constructor body runs.
 */
package android.os.storage;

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
 * Instances hold only __robo_data__; all linking state is static and filled lazily on first use.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class VolumeInfo$2 implements Parcelable.Creator<VolumeInfo>, ShadowedObject {

    /**
     * Empty body that constructorHandle resolves and the slot 0 call site targets.
     */
    private void $$robo$$android_os_storage_VolumeInfo_2$__constructor__() {

    }

    /**
     * Everything read from the Parcel, and in what order, is left to the VolumeInfo Parcel
     * constructor.
     */
    private final VolumeInfo $$robo$$android_os_storage_VolumeInfo_2$createFromParcel(Parcel in) {
        return new VolumeInfo(in);
    }

    /**
     * Elements start null; zero gives an empty array and a negative size throws
     * NegativeArraySizeException.
     */
    private final VolumeInfo[] $$robo$$android_os_storage_VolumeInfo_2$newArray(int size) {
        return new VolumeInfo[size];
    }

    private void __constructor__() {
        $$robo$$android_os_storage_VolumeInfo_2$__constructor__();
    }

    /**
     * $$robo$init runs first so the instance data exists before the constructor call site is
     * invoked.
     */
    VolumeInfo$2() {
        $$robo$init();
        invokeConstructor(this);
    }

    @Override
    public VolumeInfo createFromParcel(Parcel parcel) {
        // The result comes from the slot 3 call site's target, chosen by InvokeDynamicSupport when
        // it bootstraps.
        return invokeCreateFromParcel(this, parcel);
    }

    @Override
    public VolumeInfo[] newArray(int size) {
        // The array comes from the slot 5 call site's target rather than from the body here.
        return invokeNewArray(this, size);
    }

    /**
     * Slot 0 holds the call site for "__constructor__" with type (VolumeInfo$2)void. A
     * LinkageError during bootstrap is stored in the slot, so each later construction rethrows
     * that same error without retrying.
     */
    private static void invokeConstructor(VolumeInfo$2 self) {
        MethodType type = MethodType.methodType(void.class, constructor0);
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", type, constructorHandle(), 0),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs exactly (VolumeInfo$2)void, which Linkage.site has already checked;
        // any throwable from the target leaves unchanged through pass.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>pass(throwable);
        }
    }

    /**
     * Slot 1 caches a static handle on InvokeDynamicSupport.bootstrap, shared by the constructor,
     * createFromParcel and newArray call sites.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                    MethodHandles.lookup()
                        .findStatic(InvokeDynamicSupport.class, "bootstrap", MethodType.methodType(CallSite.class, lookup0)),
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
     * Slot 2: findSpecial with this class as caller binds the private body directly and prepends
     * the receiver, so the handle is (VolumeInfo$2)void.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                    MethodHandles.lookup()
                        .findSpecial(VolumeInfo$2.class,
                            "$$robo$$android_os_storage_VolumeInfo_2$__constructor__",
                            MethodType.methodType(void.class, NO_ARGS), VolumeInfo$2.class),
                    null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Slot 3: call site "createFromParcel" typed (VolumeInfo$2, Parcel)VolumeInfo; the cast to
     * VolumeInfo makes invokeExact expect exactly that return type.
     */
    private static VolumeInfo invokeCreateFromParcel(VolumeInfo$2 self, Parcel parcel) {
        MethodType type = MethodType.methodType(VolumeInfo.class, createFromParcel0);
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", type, createFromParcelHandle(), 0),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return ((VolumeInfo)((CallSite) linked.get()).getTarget().invokeExact(self, parcel));
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>pass(throwable);
        }
    }

    /**
     * Slot 4: createFromParcel1 lists only Parcel because findSpecial adds the receiver, matching
     * the site type built from createFromParcel0.
     */
    private static MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                    MethodHandles.lookup()
                        .findSpecial(VolumeInfo$2.class,
                            "$$robo$$android_os_storage_VolumeInfo_2$createFromParcel",
                            MethodType.methodType(VolumeInfo.class, createFromParcel1), VolumeInfo$2.class),
                    null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Slot 5: call site "newArray" typed (VolumeInfo$2, int)VolumeInfo[]; size stays a primitive
     * int so the exact types match without boxing.
     */
    private static VolumeInfo[] invokeNewArray(VolumeInfo$2 self, int size) {
        MethodType type = MethodType.methodType(VolumeInfo[].class, newArray0);
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                    Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", type, newArrayHandle(), 0),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return ((VolumeInfo[])((CallSite) linked.get()).getTarget().invokeExact(self, size));
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>pass(throwable);
        }
    }

    /**
     * Slot 6: handle on the private newArray body, typed (VolumeInfo$2, int)VolumeInfo[] once the
     * receiver is prepended.
     */
    private static MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                    MethodHandles.lookup()
                        .findSpecial(VolumeInfo$2.class,
                            "$$robo$$android_os_storage_VolumeInfo_2$newArray",
                            MethodType.methodType(VolumeInfo[].class, newArray1), VolumeInfo$2.class),
                    null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Runs the init call site at most once per instance while the field stays null.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
    }

    /**
     * Per-instance data from the "initializing" call site; transient, so Java serialization skips
     * it.
     */
    public transient Object __robo_data__;

    public Object $$robo$getData() {return __robo_data__;}

    /**
     * Slot 7: the "initializing" call site, typed (VolumeInfo$2)Object, uses initBootstrapHandle
     * because it passes no target handle or int.
     */
    private static Object invokeInit(VolumeInfo$2 self) {
        MethodType type = MethodType.methodType(Object.class, init1);
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                    Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", type),
                    null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (Object)((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>pass(throwable);
        }
    }

    /**
     * Slot 8 caches a static handle on InvokeDynamicSupport.bootstrapInit, typed (Lookup, String,
     * MethodType)CallSite.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                    MethodHandles.lookup()
                        .findStatic(InvokeDynamicSupport.class, "bootstrapInit", MethodType.methodType(CallSite.class, initBootstrap0)),
                    null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static final Class<?>[] NO_ARGS = {
    };

    private static final Class<?>[] constructor0 = {
        VolumeInfo$2.class
    };

    /**
     * Parameter types of InvokeDynamicSupport.bootstrap; the trailing int receives the 0 passed
     * last in each site call.
     */
    private static final Class<?>[] lookup0 = {
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class,
        MethodHandle.class,
        int.class
    };

    private static final Class<?>[] createFromParcel0 = {
        VolumeInfo$2.class,
        Parcel.class
    };

    private static final Class<?>[] createFromParcel1 = {
        Parcel.class
    };

    private static final Class<?>[] newArray0 = {
        VolumeInfo$2.class,
        int.class
    };

    private static final Class<?>[] newArray1 = {
        int.class
    };

    private static final Class<?>[] init1 = {
        VolumeInfo$2.class
    };

    private static final Class<?>[] initBootstrap0 = {
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class
    };

    /** Caches each resolved handle or call site, or the error from resolving it, in a fixed slot. */
    private static final class Linkage {
        /**
         * Nine slots, indices 0 to 8, one per resolved item; each is set at most once and never
         * cleared.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets the first writer win a race; every caller then returns the
         * one stored Linkage.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * Returns the cached value or throws the cached error, so a failed resolution fails
         * identically on each call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the expected MethodType. A non-CallSite result or a target of another
         * type raises ClassCastException or WrongMethodTypeException, wrapped below in
         * BootstrapMethodError; Errors pass through unwrapped.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires at least two bootstrap parameters with Lookup first; the result is passed
         * through an identity handle on the class in arguments[2], casting or unboxing it to that
         * type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                    .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the reflective exception maps to
         * IllegalAccessError, NoSuchMethodError, NoSuchFieldError or, for any other type,
         * IncompatibleClassChangeError, keeping its message.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(error.getMessage());
            }
            // The cause is the original's own cause if present, else the exception itself.
            linkageError.initCause(error.getCause() != null ? error.getCause() : error);
            return linkageError;
        }

        /** Rethrows any throwable unchanged, checked or not. */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // T is erased, so the cast never checks and checked exceptions escape undeclared; the
            // return type lets callers write throw pass(...).
            throw (T) throwable;
        }
    }
}
