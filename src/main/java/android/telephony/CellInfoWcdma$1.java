/*
 * Provides the Parcelable.Creator for CellInfoWcdma, with the constructor, createFromParcel and
 * newArray each running through a CallSite obtained from Robolectric's InvokeDynamicSupport rather
 * than calling their private bodies directly. A public method passes its receiver and arguments to
 * a static link method that, on first use, builds the site and stores it in a nine-slot Linkage
 * table shared by all instances. Later calls reuse the stored site or rethrow its stored error.
 * The private $$robo$$ methods carry the real work and are handed to the bootstrap as special
 * method handles. Construction runs $$robo$init before the constructor site.
 */
package android.telephony;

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
public class CellInfoWcdma$1 implements Parcelable.Creator<CellInfoWcdma>, ShadowedObject {
    /**
     * Finds InvokeDynamicSupport.bootstrap once and keeps it in slot 1; a failed lookup is cached
     * too, so every later call rethrows the same error instead of looking up again.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // ReflectiveOperationException is converted to a LinkageError by Linkage.failure,
                // so a signature mismatch with bootstrapType surfaces as NoSuchMethodError.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match the bootstrap's declared parameter list exactly for findStatic to succeed:
     * lookup, site name, site type, a target handle and an int.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
    }

    /**
     * On first use builds the slot 0 site typed (CellInfoWcdma$1)void, supplying constructorHandle
     * and 0 as the extra bootstrap arguments.
     */
    private static void linkConstructor(CellInfoWcdma$1 receiver) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                // BootstrapMethodError from Linkage.site is a LinkageError, so this single catch
                // covers every failure that building the site can raise.
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact succeeds only because the site's target was verified to be
        // (CellInfoWcdma$1)void; whatever the target throws leaves unwrapped through Linkage.pass.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * findSpecial with this class as the special caller reaches the private empty body without
     * virtual dispatch; prepending the receiver gives type (CellInfoWcdma$1)void, equal to
     * constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(CellInfoWcdma$1.class, "$$robo$$android_telephony_CellInfoWcdma_1$__constructor__",
                        noArgsType(), CellInfoWcdma$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType noArgsType() {
        return MethodType.methodType(void.class);
    }

    private static MethodType constructorType() {
        return MethodType.methodType(void.class, CellInfoWcdma$1.class);
    }

    private void __constructor__() {
        this.$$robo$$android_telephony_CellInfoWcdma_1$__constructor__();
    }

    private void $$robo$$android_telephony_CellInfoWcdma_1$__constructor__() {}

    /**
     * $$robo$init must come first so __robo_data__ is filled through the init site before the
     * constructor site runs with this receiver.
     */
    CellInfoWcdma$1() {
        $$robo$init();
        linkConstructor(this);
    }

    /**
     * Uses slot 3. The cast fixes the return type that invokeExact checks; the full call type
     * (CellInfoWcdma$1, Parcel)CellInfoWcdma must equal createFromParcelSiteType or the call
     * throws WrongMethodTypeException.
     */
    private static CellInfoWcdma linkCreateFromParcel(CellInfoWcdma$1 receiver, Parcel parcel) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (CellInfoWcdma) ((CallSite) linked.get()).getTarget().invokeExact(receiver, parcel);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 4 holds the handle to the private createFromParcel body; its type with the receiver in
     * front is (CellInfoWcdma$1, Parcel)CellInfoWcdma.
     */
    private static MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(CellInfoWcdma$1.class,
                        "$$robo$$android_telephony_CellInfoWcdma_1$createFromParcel", createFromParcelType(), CellInfoWcdma$1.class),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType createFromParcelType() {
        return MethodType.methodType(CellInfoWcdma.class, Parcel.class);
    }

    private static MethodType createFromParcelSiteType() {
        return MethodType.methodType(CellInfoWcdma.class, CellInfoWcdma$1.class, Parcel.class);
    }

    @Override
    public CellInfoWcdma createFromParcel(Parcel parcel) {
        return linkCreateFromParcel(this, parcel);
    }

    /**
     * Reading the int moves the parcel forward by one int, so this expects the parcel to be
     * positioned on that marker; called on a parcel already past it, createFromParcelBody would
     * begin one int late.
     */
    private final CellInfoWcdma $$robo$$android_telephony_CellInfoWcdma_1$createFromParcel(Parcel in) {
        // Skip the cell type marker written ahead of the body
        in.readInt();
        return CellInfoWcdma.createFromParcelBody(in);
    }

    /**
     * Mirrors linkCreateFromParcel with slots 5 and 6; keeping size as a primitive int makes the
     * call type exactly (CellInfoWcdma$1, int)CellInfoWcdma[].
     */
    private static CellInfoWcdma[] linkNewArray(CellInfoWcdma$1 receiver, int size) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (CellInfoWcdma[]) ((CallSite) linked.get()).getTarget().invokeExact(receiver, size);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(CellInfoWcdma$1.class, "$$robo$$android_telephony_CellInfoWcdma_1$newArray",
                        newArrayType(), CellInfoWcdma$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType newArrayType() {
        return MethodType.methodType(CellInfoWcdma[].class, int.class);
    }

    private static MethodType newArraySiteType() {
        return MethodType.methodType(CellInfoWcdma[].class, CellInfoWcdma$1.class, int.class);
    }

    @Override
    public CellInfoWcdma[] newArray(int size) {
        return linkNewArray(this, size);
    }

    /**
     * Every element starts as null; a size of 0 yields an empty array and a negative size throws
     * NegativeArraySizeException.
     */
    private final CellInfoWcdma[] $$robo$$android_telephony_CellInfoWcdma_1$newArray(int size) {
        return new CellInfoWcdma[size];
    }

    /**
     * Transient, so Java serialization leaves it out; a null value means init has not supplied
     * data yet.
     */
    public transient Object __robo_data__;

    /**
     * Only a null field triggers linkInit, so a second call keeps the first non-null value; a null
     * result from the init site means it runs again next time.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = linkInit(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * The init site comes from a different bootstrap in slot 8 that takes just lookup, name and
     * type, so no target handle is given and the site is typed (CellInfoWcdma$1)Object.
     */
    private static Object linkInit(CellInfoWcdma$1 receiver) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, CellInfoWcdma$1.class);
    }

    // Caches each linked call site or handle, or the error from linking it, once per slot
    private static final class Linkage {
        /**
         * Index per link: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 and 4
         * createFromParcel site and handle, 5 and 6 newArray site and handle, 7 init site, 8 init
         * bootstrap. Static, so shared by every instance.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot; when threads race, whichever entry landed
         * first is returned to all of them, success or failure alike.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored error on each call when linking failed, so a broken link fails the
         * same way every time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The expected MethodType sits at arguments[2]; for createFromParcel it is
         * (CellInfoWcdma$1, Parcel)CellInfoWcdma, and a site with any other target type is refused
         * here rather than at invokeExact.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error caught) {
                // Errors are rethrown as they are; other throwables, including the
                // ClassCastException and WrongMethodTypeException thrown above, are wrapped in
                // BootstrapMethodError.
                throw caught;
            } catch (Throwable caught) {
                throw new BootstrapMethodError(caught);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error caught) {
                throw caught;
            } catch (Throwable caught) {
                throw new BootstrapMethodError(caught);
            }
        }

        /**
         * A LinkageError cause is returned directly; otherwise the exception kind picks the error:
         * IllegalAccessException to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException caught) {
            if (caught.getCause() instanceof LinkageError) {
                return (LinkageError) caught.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(caught.getMessage());
            if (caught instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(caught.getMessage());
            }
            if (caught instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(caught.getMessage());
            }
            if (caught instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(caught.getMessage());
            }
            // The new error's cause is the exception's own cause when it has one, else the
            // exception itself; an IllegalAccessException without a cause becomes an
            // IllegalAccessError caused by it.
            linkageError.initCause(caught.getCause() == null ? caught : caught.getCause());
            return linkageError;
        }

        /**
         * Throws the given throwable unwrapped: T is inferred as RuntimeException where it is
         * called, and the erased cast performs no runtime check, so checked exceptions pass
         * straight through; the RuntimeException return type allows the throw Linkage.pass(...)
         * form at call sites.
         */
        static <T extends Throwable> RuntimeException pass(Throwable caught) throws T {
            throw (T) caught;
        }
    }
}
