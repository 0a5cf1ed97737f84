/*
 * Acts as the Parcelable creator for DiskInfo: it rebuilds a DiskInfo from a Parcel and allocates
 * DiskInfo arrays, but every public entry point is routed through a Robolectric call site instead
 * of running the body directly. Each public method forwards to a static site$ helper. That helper
 * asks an InvokeDynamicSupport bootstrap, once, for a CallSite whose fallback target is the
 * matching private $$robo$$ method, then invokes that site's target. The nested Linkage keeps each
 * resolved bootstrap handle, call site or linkage failure in a nine-slot atomic array, one slot
 * per helper, so later calls reuse the stored outcome. Construction runs $$robo$init before the
 * __constructor__ call site.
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
 * Error Prone's DoNotMock check reports any attempt to mock this type and shows the concatenated
 * string as its message.
 */
@DoNotMock("This class is final. Consider either:\n" +
        "1. Using the real class.\n" +
        "2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
        "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class DiskInfo$1 implements Parcelable.Creator<DiskInfo>, ShadowedObject {
    /**
     * Empty body of the constructor behaviour; handle$1 binds this method as the fallback target
     * of the __constructor__ call site, so code added here runs whenever that site falls back.
     */
    private void $$robo$$android_os_storage_DiskInfo_1$__constructor__() {
    }

    /**
     * Fallback for site$1; it delegates wholly to the DiskInfo(Parcel) constructor, so the order
     * in which fields are read is set there.
     */
    private final DiskInfo $$robo$$android_os_storage_DiskInfo_1$createFromParcel(Parcel in) {
        return new DiskInfo(in);
    }

    /**
     * Fallback for site$2; size 0 gives an empty array and a negative size makes array creation
     * throw NegativeArraySizeException.
     */
    private final DiskInfo[] $$robo$$android_os_storage_DiskInfo_1$newArray(int size) {
        return new DiskInfo[size];
    }

    private void __constructor__() {
        $$robo$$android_os_storage_DiskInfo_1$__constructor__();
    }

    /**
     * Order matters: $$robo$init fills __robo_data__ before site$0 dispatches __constructor__, so
     * the instance data already exists when that call site's target runs.
     */
    DiskInfo$1() {
        $$robo$init();
        site$0(this);
    }

    @Override
    public DiskInfo createFromParcel(Parcel parcel) {
        // Dispatches through the call site cached in slot 3, so whatever target the bootstrap
        // installed decides the returned DiskInfo.
        return site$1(this, parcel);
    }

    @Override
    public DiskInfo[] newArray(int i) {
        // Dispatches through the call site cached in slot 5; the int is passed through unchanged.
        return site$2(this, i);
    }

    /**
     * Per-instance value produced by the "initializing" call site and returned by $$robo$getData;
     * transient, so Java serialization skips it.
     */
    public transient Object __robo_data__;

    /**
     * The null check makes this idempotent: a second call keeps the first value instead of running
     * site$3 again.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = site$3(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    // synthesized
    private static void site$0(DiskInfo$1 creator) {
        // Slot 0 holds the __constructor__ call site; null means no thread has resolved it yet.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Bootstrap arguments are the lookup, the name, the expected type
                // (DiskInfo$1)void, the fallback handle and the int 0; Linkage.site rejects the
                // result unless its target type equals (DiskInfo$1)void.
                Object callSite = Linkage.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0);
                linked = Linkage.keep(0, callSite, null);
            } catch (LinkageError error) {
                // A failure is cached as well, including a LinkageError rethrown from handle$0 or
                // handle$1, so every later construction rethrows the same error and resolution is
                // never retried.
                linked = Linkage.keep(0, null, error);
            }
        }

        // get throws the cached error if resolution failed; invokeExact needs the target type to
        // be exactly (DiskInfo$1)void, and the statement form plus the argument type supply that.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(creator);
        } catch (Throwable thrown) {
            // pass rethrows any Throwable unchanged, checked exceptions included, without wrapping
            // it.
            throw Linkage.pass(thrown);
        }
    }

    // synthesized
    private static MethodHandle handle$0() {
        // Slot 1 holds the bootstrap handle shared by all three dispatch sites.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Static handle to InvokeDynamicSupport.bootstrap with type (Lookup, String,
                // MethodType, MethodHandle, int)CallSite.
                MethodHandle handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0());
                linked = Linkage.keep(1, handle, null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure becomes the matching LinkageError, because the site$
                // callers catch only LinkageError and can then cache it.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    // synthesized
    private static MethodType type$0() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, parameters);
    }

    // synthesized
    private static MethodType type$1() {
        Class<?>[] parameters = new Class[]{DiskInfo$1.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    // synthesized
    private static MethodHandle handle$1() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with DiskInfo$1 as the special caller binds the private method with
                // no virtual dispatch; the receiver is prepended to type$2's (), giving
                // (DiskInfo$1)void.
                MethodHandle handle = MethodHandles.lookup().findSpecial(DiskInfo$1.class, "$$robo$$android_os_storage_DiskInfo_1$__constructor__", type$2(), DiskInfo$1.class);
                linked = Linkage.keep(2, handle, null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    // synthesized
    private static MethodType type$2() {
        Class<?>[] parameters = new Class[0];
        return MethodType.methodType(Void.TYPE, parameters);
    }

    // synthesized
    private static DiskInfo site$1(DiskInfo$1 creator, Parcel parcel) {
        // Slot 3 holds the createFromParcel site; type$3 is (DiskInfo$1, Parcel)DiskInfo, which
        // matches handle$2 once its receiver is prepended.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                Object callSite = Linkage.site(handle$0(), MethodHandles.lookup(), "createFromParcel", type$3(), handle$2(), 0);
                linked = Linkage.keep(3, callSite, null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }

        try {
            // The cast makes the symbolic return type DiskInfo, so invokeExact sees exactly
            // type$3.
            DiskInfo result = (DiskInfo) ((CallSite) linked.get()).getTarget().invokeExact(creator, parcel);
            return result;
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // synthesized
    private static MethodType type$3() {
        Class<?>[] parameters = new Class[]{DiskInfo$1.class, Parcel.class};
        return MethodType.methodType(DiskInfo.class, parameters);
    }

    // synthesized
    private static MethodHandle handle$2() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findSpecial(DiskInfo$1.class, "$$robo$$android_os_storage_DiskInfo_1$createFromParcel", type$4(), DiskInfo$1.class);
                linked = Linkage.keep(4, handle, null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    // synthesized
    private static MethodType type$4() {
        Class<?>[] parameters = new Class[]{Parcel.class};
        return MethodType.methodType(DiskInfo.class, parameters);
    }

    // synthesized
    private static DiskInfo[] site$2(DiskInfo$1 creator, int size) {
        // Slot 5 holds the newArray site, checked against (DiskInfo$1, int)DiskInfo[].
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                Object callSite = Linkage.site(handle$0(), MethodHandles.lookup(), "newArray", type$5(), handle$3(), 0);
                linked = Linkage.keep(5, callSite, null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }

        try {
            // The DiskInfo[] cast and the primitive int argument make the invocation type exactly
            // match type$5.
            DiskInfo[] result = (DiskInfo[]) ((CallSite) linked.get()).getTarget().invokeExact(creator, size);
            return result;
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // synthesized
    private static MethodType type$5() {
        Class<?>[] parameters = new Class[]{DiskInfo$1.class, Integer.TYPE};
        return MethodType.methodType(DiskInfo[].class, parameters);
    }

    // synthesized
    private static MethodHandle handle$3() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findSpecial(DiskInfo$1.class, "$$robo$$android_os_storage_DiskInfo_1$newArray", type$6(), DiskInfo$1.class);
                linked = Linkage.keep(6, handle, null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    // synthesized
    private static MethodType type$6() {
        Class<?>[] parameters = new Class[]{Integer.TYPE};
        return MethodType.methodType(DiskInfo[].class, parameters);
    }

    // synthesized
    private static Object site$3(DiskInfo$1 creator) {
        // Slot 7 uses bootstrapInit with only lookup, the name "initializing" and the type
        // (DiskInfo$1)Object; arguments[2] is still the type that Linkage.site checks.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                Object callSite = Linkage.site(handle$4(), MethodHandles.lookup(), "initializing", type$8());
                linked = Linkage.keep(7, callSite, null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }

        try {
            Object result = ((CallSite) linked.get()).getTarget().invokeExact(creator);
            return result;
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // synthesized
    private static MethodHandle handle$4() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$7());
                linked = Linkage.keep(8, handle, null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    // synthesized
    private static MethodType type$7() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    // synthesized
    private static MethodType type$8() {
        Class<?>[] parameters = new Class[]{DiskInfo$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static final class Linkage {
        /**
         * Nine slots, indices 0 to 8, each written by exactly one helper; the atomic array makes a
         * slot written by one thread visible to the others.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null means the first writer wins; a thread that loses the race drops
         * its own result and returns the stored one, so every caller of a slot sees the same site
         * or error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return (Linkage) cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Errors pass through as they are; any other Throwable, including the ClassCastException
         * or WrongMethodTypeException raised here, is wrapped in BootstrapMethodError, which
         * callers catch as a LinkageError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Accepts only bootstraps with at least two parameters and Lookup first; it invokes the
         * bootstrap and passes the result through an identity handle of the class in arguments[2],
         * which converts it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError with the same
         * message, and that exception becomes its cause; an existing LinkageError cause is
         * returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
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

                error.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
                return error;
            }
        }

        /**
         * Because of erasure the cast to T is unchecked, so any Throwable is thrown as it is; the
         * return type lets callers write throw pass(...) and end the method.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
