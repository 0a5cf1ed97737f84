/*
 * Rebuilds NdefRecord objects from a Parcel and allocates NdefRecord arrays for
 * Parcelable.Creator. The public methods and the constructor do not call the private $$robo$$
 * implementations directly: each goes through a CallSite built on first use by
 * InvokeDynamicSupport.bootstrap, which receives the method name, the expected site type and a
 * method handle to the matching private method. Every call site and handle is cached in static
 * Linkage slots shared by all instances. The constructor must call $$robo$init before
 * invokeConstructor, so per-instance data from InvokeDynamicSupport.bootstrapInit is in place
 * before any dispatched code runs.
 */
package android.nfc;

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

@DoNotMock("This class is final. Consider either:\n"
      + "1. Using the real class.\n"
      + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
      + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class NdefRecord$1 implements Parcelable.Creator<NdefRecord>, ShadowedObject {
    /**
     * Per-instance data returned by the init call site; transient, so Java serialization skips it,
     * and $$robo$init only assigns it while it is still null.
     */
    public transient Object __robo_data__;

    private void $$robo$$android_nfc_NdefRecord_1$__constructor__() {}

    /**
     * Reads fields in the order the writer must have used: tnf as an int, then for each of type,
     * id and data an int length followed by that many bytes. A negative length throws
     * NegativeArraySizeException at the allocation. The tnf int is narrowed to short, so only its
     * low 16 bits survive; for example 65537 becomes 1.
     */
    private final NdefRecord $$robo$$android_nfc_NdefRecord_1$createFromParcel(Parcel in) {
        short tnf = (short) in.readInt();
        byte[] type = new byte[in.readInt()];
        in.readByteArray(type);
        byte[] id = new byte[in.readInt()];
        in.readByteArray(id);
        byte[] data = new byte[in.readInt()];
        in.readByteArray(data);

        return new NdefRecord(tnf, type, id, data);
    }

    /**
     * A negative size throws NegativeArraySizeException; a size of zero yields an empty array, and
     * elements of a larger array start as null.
     */
    private final NdefRecord[] $$robo$$android_nfc_NdefRecord_1$newArray(int size) {
        return new NdefRecord[size];
    }

    private void __constructor__() {
        $$robo$$android_nfc_NdefRecord_1$__constructor__();
    }

    /**
     * Package-private, so only code in android.nfc can construct it. $$robo$init runs first so
     * __robo_data__ is set before the constructor call site is invoked.
     */
    NdefRecord$1() {
        $$robo$init();
        invokeConstructor(this);
    }

    /**
     * Goes through the cached createFromParcel call site; what its target runs is decided by
     * InvokeDynamicSupport.bootstrap, not by this class.
     */
    @Override
    public NdefRecord createFromParcel(Parcel in) {
        return invokeCreateFromParcel(this, in);
    }

    @Override
    public NdefRecord[] newArray(int size) {
        return invokeNewArray(this, size);
    }

    /**
     * Only a call that finds the data still null reaches the init call site; later calls keep the
     * existing value.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = __robo_init__(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /** Caches resolved call sites and method handles per slot, keeping any linkage error to rethrow. */
    private static final class Linkage {
        /**
         * One slot per linked item: 0 constructor site, 1 bootstrap handle, 2 constructor handle,
         * 3 and 4 createFromParcel site and handle, 5 and 6 newArray site and handle, 7 init site,
         * 8 init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);
        final Object value;
        /**
         * Non-null only when linking failed; value is then null and get rethrows this same error
         * object on every call.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot, so when two threads link at once the first
         * stored result wins and both return it from cells.get. Failures are stored too, so a
         * failed link is never retried.
         */
        static Linkage keep(int n, Object value, LinkageError error) {
            cells.compareAndSet(n, null, new Linkage(value, error));
            return cells.get(n);
        }

        Object get() {
            if (error != null) throw error; else return value;
        }

        /**
         * args[2] must be the expected MethodType; a call site whose target type differs is
         * rejected with WrongMethodTypeException.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            // args[0] to args[2] are the lookup, name and site type, matching the leading
            // parameters of the bootstrap type. The ClassCastException and
            // WrongMethodTypeException thrown here are not Errors, so they reach the Throwable
            // branch and leave as BootstrapMethodError; Errors from the bootstrap pass through
            // unchanged.
            try {
                final Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                // This check lets callers use invokeExact, which demands the exact site type, for
                // example (NdefRecord$1,Parcel)NdefRecord for createFromParcel.
                if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective lookup failure to a LinkageError so it can be cached and rethrown:
         * IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
         * NoSuchMethodError, NoSuchFieldException NoSuchFieldError, and any other
         * IncompatibleClassChangeError. A cause that is already a LinkageError is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException roe) {
            if (roe.getCause() instanceof LinkageError) return (LinkageError) roe.getCause();

            LinkageError error = new IncompatibleClassChangeError(roe.getMessage());
            if (roe instanceof IllegalAccessException) error = new IllegalAccessError(roe.getMessage());
            if (roe instanceof NoSuchMethodException) error = new NoSuchMethodError(roe.getMessage());
            if (roe instanceof NoSuchFieldException) error = new NoSuchFieldError(roe.getMessage());

            // Keeps the underlying cause, or the reflective exception itself when it has none, so
            // the trace shows where the lookup failed.
            error.initCause(roe.getCause() == null ? roe : roe.getCause());

            return error;
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked") static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Links slot 0 on first use, then invokes the site's current target with this instance. A
     * LinkageError from either handle lookup or from site is cached in slot 0 as well, so later
     * calls rethrow it without relinking. Any throwable from the target, checked or not, is
     * rethrown unchanged through pass.
     */
    private static void invokeConstructor(NdefRecord$1 self) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Looks up InvokeDynamicSupport.bootstrap once, using the five-parameter type from
     * bootstrapType; a reflective failure is converted by failure and cached, so each later call
     * throws that same error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorSiteType() {
        Class<?>[] parameters = {NdefRecord$1.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial with this class as caller yields a handle to the private method
                // whose type gains the receiver, (NdefRecord$1)void, which equals the constructor
                // site type.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(NdefRecord$1.class, "$$robo$$android_nfc_NdefRecord_1$__constructor__", noArgsType(), NdefRecord$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType noArgsType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Same linking pattern as invokeConstructor, using slots 3 and 4; the cast to NdefRecord
     * matches the site's return type so invokeExact accepts the call.
     */
    private static NdefRecord invokeCreateFromParcel(NdefRecord$1 self, Parcel in) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            return (NdefRecord) ((CallSite) linkage.get()).getTarget().invokeExact(self, in);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType createFromParcelSiteType() {
        Class<?>[] parameters = {NdefRecord$1.class, Parcel.class};
        return MethodType.methodType(NdefRecord.class, parameters);
    }

    private static MethodHandle createFromParcelHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(NdefRecord$1.class, "$$robo$$android_nfc_NdefRecord_1$createFromParcel", createFromParcelType(), NdefRecord$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType createFromParcelType() {
        Class<?>[] parameters = {Parcel.class};
        return MethodType.methodType(NdefRecord.class, parameters);
    }

    /**
     * Same linking pattern using slots 5 and 6; size is passed through unchanged and the array
     * cast matches the site's return type.
     */
    private static NdefRecord[] invokeNewArray(NdefRecord$1 self, int size) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        try {
            return (NdefRecord[]) ((CallSite) linkage.get()).getTarget().invokeExact(self, size);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType newArraySiteType() {
        Class<?>[] parameters = {NdefRecord$1.class, int.class};
        return MethodType.methodType(NdefRecord[].class, parameters);
    }

    private static MethodHandle newArrayHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(NdefRecord$1.class, "$$robo$$android_nfc_NdefRecord_1$newArray", newArrayType(), NdefRecord$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType newArrayType() {
        Class<?>[] parameters = {int.class};
        return MethodType.methodType(NdefRecord[].class, parameters);
    }

    /**
     * Links slot 7 through InvokeDynamicSupport.bootstrapInit, which takes only lookup, name and
     * type, so no implementation handle is passed. The site type (NdefRecord$1)Object lets
     * invokeExact return the value stored in __robo_data__.
     */
    private static Object __robo_init__(NdefRecord$1 instance) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(7, null, e);
            }
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initHandle() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(8, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initSiteType() {
        Class<?>[] parameters = {NdefRecord$1.class};
        return MethodType.methodType(Object.class, parameters);
    }
}
