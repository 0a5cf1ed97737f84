/*
 * Serves as the Parcelable.Creator for AssetFileDescriptor, routing its constructor,
 * createFromParcel and newArray through cached CallSites instead of calling the private $$robo$$
 * bodies by name. On first use, each site is obtained from InvokeDynamicSupport.bootstrap, given a
 * lookup, a name, the site type, the body's special handle and 0, and site verifies its target
 * type. Results and LinkageErrors alike go into Linkage.cells, one slot per handle or site, where
 * the first stored entry wins. Construction runs the "initializing" site first, storing its result
 * in __robo_data__, and then the constructor site.
 */
package android.content.res;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Error Prone's DoNotMock annotation; its checker reports this text when a mock of this type is
 * created.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class AssetFileDescriptor$1 implements Parcelable.Creator<AssetFileDescriptor>, ShadowedObject {
    /**
     * Per-instance data from the initializing site, set once by $$robo$init and returned by
     * $$robo$getData for ShadowedObject; transient keeps it out of Java serialization.
     */
    public transient Object __robo_data__;

    /**
     * Empty body that constructorHandle resolves into cell 2 for the constructor site;
     * __constructor__ also calls it directly.
     */
    private void $$robo$$android_content_res_AssetFileDescriptor_1$__constructor__() {
    }

    /**
     * Body given to the createFromParcel site; it reads the descriptor through
     * AssetFileDescriptor's Parcel constructor.
     */
    private final AssetFileDescriptor $$robo$$android_content_res_AssetFileDescriptor_1$createFromParcel(Parcel in) {
        return new AssetFileDescriptor(in);
    }

    /**
     * Body for newArray: the slots start as null, and a negative size throws
     * NegativeArraySizeException.
     */
    private final AssetFileDescriptor[] $$robo$$android_content_res_AssetFileDescriptor_1$newArray(int size) {
        return new AssetFileDescriptor[size];
    }

    /**
     * Direct call to the empty body, with no call site involved.
     */
    private void __constructor__() {
        $$robo$$android_content_res_AssetFileDescriptor_1$__constructor__();
    }

    /**
     * __robo_data__ is filled before the constructor site is invoked, so the initializing site
     * always runs first for a new instance.
     */
    AssetFileDescriptor$1() {
        $$robo$init();
        invokeConstructor(this);
    }

    @Override
    public AssetFileDescriptor createFromParcel(Parcel in) {
        // Passes this as the receiver, since the site type is (AssetFileDescriptor$1,
        // Parcel)AssetFileDescriptor.
        return invokeCreateFromParcel(this, in);
    }

    @Override
    public AssetFileDescriptor[] newArray(int size) {
        // Same routing, through the newArray site in cell 5.
        return invokeNewArray(this, size);
    }

    /**
     * Skips the initializing site when data is already present, so repeated calls keep the first
     * result.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = invokeInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Cell 0 is built on first use from the bootstrap handle (cell 1) and the constructor body's
     * handle (cell 2); afterwards the cached CallSite is reused.
     */
    private static void invokeConstructor(final AssetFileDescriptor$1 instance) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                Lookup lookup = MethodHandles.lookup();
                MethodHandle fallback = bootstrapHandle();
                // site passes these values to the bootstrap in parameter order, with 0 for its int
                // parameter, then requires the target type to be (AssetFileDescriptor$1)void.
                linked = Linkage.keep(0, Linkage.site(fallback, lookup, "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
            } catch (LinkageError e) {
                // Caches the LinkageError, BootstrapMethodError included, so each later
                // construction rethrows it rather than retrying.
                linked = Linkage.keep(0, null, e);
            }
        }
        // The void site type means invokeExact is used as a statement; adding a cast would change
        // the call's type and fail.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable t) {
            // Rethrows the target's throwable unchanged; writing throw lets the compiler treat the
            // path as ending.
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle that all three method sites share.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Resolution fails unless InvokeDynamicSupport.bootstrap has exactly the signature
                // from bootstrapType.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                // Reflective failures are converted to LinkageErrors so they fit in a cell; for
                // example, IllegalAccessException becomes IllegalAccessError.
                linked = Linkage.keep(1, null, Linkage.failure(failure));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType, MethodHandle, int)CallSite, in the order site passes its
     * arguments.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[5];
        parameters[0] = Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = MethodHandle.class;
        parameters[4] = Integer.TYPE;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorSiteType() {
        return MethodType.methodType(Void.TYPE, new Class[]{AssetFileDescriptor$1.class});
    }

    /**
     * Using this class as the special caller lets the lookup reach the private body and yields
     * (AssetFileDescriptor$1)void once the receiver is prepended.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(AssetFileDescriptor$1.class, "$$robo$$android_content_res_AssetFileDescriptor_1$__constructor__", constructorType(), AssetFileDescriptor$1.class), null);
            } catch (ReflectiveOperationException failure) {
                linked = Linkage.keep(2, null, Linkage.failure(failure));
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * No parameters; the receiver is added by findSpecial.
     */
    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, new Class[0]);
    }

    /**
     * Cell 3 caches the site and cell 4 the body handle, built the same way as the constructor
     * site.
     */
    private static AssetFileDescriptor invokeCreateFromParcel(final AssetFileDescriptor$1 instance, Parcel in) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                Lookup lookup = MethodHandles.lookup();
                MethodHandle fallback = bootstrapHandle();
                linked = Linkage.keep(3, Linkage.site(fallback, lookup, "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            // invokeExact requires the call shape (AssetFileDescriptor$1,
            // Parcel)AssetFileDescriptor exactly; the cast supplies the return type, and a
            // different cast raises WrongMethodTypeException.
            return (AssetFileDescriptor) ((CallSite) linked.get()).getTarget().invokeExact(instance, in);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Equals createFromParcelType plus the leading receiver; any mismatch makes site throw.
     */
    private static MethodType createFromParcelSiteType() {
        return MethodType.methodType(AssetFileDescriptor.class, new Class[]{AssetFileDescriptor$1.class, Parcel.class});
    }

    /**
     * Cell 4 caches the special handle to the private createFromParcel body.
     */
    private static MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(AssetFileDescriptor$1.class, "$$robo$$android_content_res_AssetFileDescriptor_1$createFromParcel", createFromParcelType(), AssetFileDescriptor$1.class), null);
            } catch (ReflectiveOperationException failure) {
                linked = Linkage.keep(4, null, Linkage.failure(failure));
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType createFromParcelType() {
        return MethodType.methodType(AssetFileDescriptor.class, new Class[]{Parcel.class});
    }

    /**
     * Cells 5 and 6 mirror cells 3 and 4 for newArray; size stays an int primitive to match
     * newArraySiteType.
     */
    private static AssetFileDescriptor[] invokeNewArray(final AssetFileDescriptor$1 instance, int size) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                Lookup lookup = MethodHandles.lookup();
                MethodHandle fallback = bootstrapHandle();
                linked = Linkage.keep(5, Linkage.site(fallback, lookup, "newArray", newArraySiteType(), newArrayHandle(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            return (AssetFileDescriptor[]) ((CallSite) linked.get()).getTarget().invokeExact(instance, size);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType newArraySiteType() {
        return MethodType.methodType(AssetFileDescriptor[].class, new Class[]{AssetFileDescriptor$1.class, Integer.TYPE});
    }

    /**
     * After findSpecial adds the receiver, the handle type is (AssetFileDescriptor$1,
     * int)AssetFileDescriptor[].
     */
    private static MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(AssetFileDescriptor$1.class, "$$robo$$android_content_res_AssetFileDescriptor_1$newArray", newArrayType(), AssetFileDescriptor$1.class), null);
            } catch (ReflectiveOperationException failure) {
                linked = Linkage.keep(6, null, Linkage.failure(failure));
            } catch (LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType newArrayType() {
        return MethodType.methodType(AssetFileDescriptor[].class, new Class[]{Integer.TYPE});
    }

    /**
     * Uses bootstrapInit (cell 8) with only a lookup, a name and a type, so neither a body handle
     * nor 0 is passed; site compares the target type with initializingType.
     */
    private static Object invokeInitializing(final AssetFileDescriptor$1 instance) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(7, null, e);
            }
        }
        try {
            // Casting to Object keeps invokeExact's return type equal to the site's Object.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 8 caches InvokeDynamicSupport.bootstrapInit, which must match bootstrapInitType.
     */
    private static MethodHandle initHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException failure) {
                linked = Linkage.keep(8, null, Linkage.failure(failure));
            } catch (LinkageError e) {
                linked = Linkage.keep(8, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType)CallSite, three parameters shorter than bootstrapType.
     */
    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        return MethodType.methodType(Object.class, new Class[]{AssetFileDescriptor$1.class});
    }

    /**
     * Holds a class-wide cache where each entry wraps either a resolved handle or site, or the
     * LinkageError raised while resolving it.
     */
    private static final class Linkage {
        /**
         * Nine slots: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3 and 4
         * createFromParcel site and body, 5 and 6 newArray site and body, 7 initializing site, 8
         * bootstrapInit handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first compareAndSet on an empty cell succeeds; every caller then reads back
         * that stored entry, so racing threads end up with the same site or the same error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            Linkage linkage = new Linkage(value, error);
            cells.compareAndSet(cell, null, linkage);
            return cells.get(cell);
        }

        /**
         * A non-null error is thrown on every call, so one failed resolution fails all uses of
         * that cell alike.
         */
        Object get() {
            if (this.error == null) {
                return this.value;
            }
            throw this.error;
        }

        /**
         * args[2] is the site's MethodType because args follow the bootstrap parameter order; a
         * non-CallSite result or a mismatched target type throws within the try.
         */
        static Object site(MethodHandle fn, final Object... args) {
            try {
                Object value = fn.invokeWithArguments(args);
                if (value instanceof CallSite) {
                    if (((CallSite) value).getTarget().type().equals(args[2])) {
                        return value;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                // BootstrapMethodError extends LinkageError, so the callers cache it.
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle fn, final Object... args) {
            try {
                if (fn.type().parameterCount() < 2 || fn.type().parameterType(0) != Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(fn.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns a LinkageError cause directly; otherwise NoSuchMethodException maps to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, IllegalAccessException to
         * IllegalAccessError, and other exceptions to IncompatibleClassChangeError, keeping the
         * message.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError ex = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                ex = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                ex = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                ex = new NoSuchFieldError(failure.getMessage());
            }
            // The cause becomes the original cause if present, else the exception itself; for
            // example, a causeless NoSuchMethodException becomes the cause of its
            // NoSuchMethodError.
            ex.initCause(failure.getCause() == null ? failure : failure.getCause());
            return ex;
        }

        /**
         * T is erased, so the unchecked cast does no run-time check and t escapes as is; the
         * declared RuntimeException return exists only so callers can write throw pass(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
