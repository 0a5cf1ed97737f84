/*
 * Rebuilds a DisconnectCause from a Parcel and allocates DisconnectCause arrays, but each public
 * entry point does not run its body directly. The constructor, createFromParcel and newArray each
 * go through a CallSite obtained lazily from Robolectric's InvokeDynamicSupport bootstrap, which
 * receives a handle to the private $$robo$$ method holding the real body. The nested Linkage class
 * caches every bootstrap handle, target handle and call site in one of nine shared static cells.
 * When linking fails it stores the LinkageError instead, so later calls rethrow that same error.
 * Construction first fills __robo_data__ through the "initializing" site, then runs the
 * constructor site.
 */
package android.telecom;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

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
public class DisconnectCause$1 implements Parcelable.Creator<DisconnectCause>, ShadowedObject {
    private void $$robo$$android_telecom_DisconnectCause_1$__constructor__() {
    }

    /**
     * Parcel reads are positional, so this order (int code, label, description, reason string, int
     * tone) must match the order the writer used; swapping any two reads would misread every later
     * field.
     */
    private final android.telecom.DisconnectCause $$robo$$android_telecom_DisconnectCause_1$createFromParcel(Parcel in) {
        int code = in.readInt();
        // Label and description are read with the CharSequence creator, not readString, so they
        // pair with a CharSequence write of those fields.
        CharSequence label = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        CharSequence description = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        String reason = in.readString();
        int toneToPlay = in.readInt();

        return new DisconnectCause(code, label, description, reason, toneToPlay);
    }

    /**
     * Returns an array of nulls of the requested length, which the Parcelable.Creator contract
     * fills later; a negative size throws NegativeArraySizeException.
     */
    private final android.telecom.DisconnectCause[] $$robo$$android_telecom_DisconnectCause_1$newArray(int size) {
        return new DisconnectCause[size];
    }
    private void __constructor__() { $$robo$$android_telecom_DisconnectCause_1$__constructor__(); }
    /**
     * __robo_data__ is set by $$robo$init before constructSite dispatches the constructor body, so
     * the data exists before that call site runs.
     */
    DisconnectCause$1() { $$robo$init(); constructSite(this); }
    /**
     * Routes through the linked call site instead of calling the private body, so whatever target
     * the bootstrap returned decides what runs.
     */
    @Override public DisconnectCause createFromParcel(Parcel parcel) {
        return createFromParcelSite(this, parcel);
    }

    @Override public DisconnectCause[] newArray(int i) {
        return newArraySite(this, i);
    }

    /**
     * The null check means initializingSite is consulted only once per instance; a second call
     * keeps the first value.
     */
    protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__ = initializingSite(this); } }

    /**
     * Transient, so Java serialization skips it.
     */
    public transient java.lang.Object __robo_data__;

    public java.lang.Object $$robo$getData() { return __robo_data__; }

    /**
     * Uses cell 0, and on first use links a site named "__constructor__" whose bootstrap gets the
     * lookup, the site type, the private constructor handle and the flag 0. invokeExact needs the
     * target type to be exactly (DisconnectCause$1)void, which Linkage.site checks while linking.
     * Anything the target throws is rethrown unchanged through pass.
     */
    private static void constructSite(DisconnectCause$1 instance) {
        Linkage linkedSite;
        linkedSite = Linkage.cells.get(0);
        if (linkedSite == null) {
            try {
                // If two threads link at once, keep stores only the first Linkage into the cell
                // and both threads use it.
                linkedSite = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError linkageError) {
                linkedSite = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            ((CallSite)linkedSite.get()).getTarget().invokeExact(instance);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>pass(throwable);
        }
    }

    /**
     * Cell 1 holds the static bootstrap handle shared by the constructor, createFromParcel and
     * newArray sites. A ReflectiveOperationException is turned into the matching LinkageError by
     * failure, so every cell caches only LinkageErrors.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkedSite;
        linkedSite = Linkage.cells.get(1);
        if (linkedSite == null) {
            try {
                linkedSite = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkedSite = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkedSite = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkedSite.get();
    }

    /**
     * Mirrors the arguments that Linkage.site passes to this bootstrap: lookup, name, site type,
     * target handle and an int flag.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new java.lang.Class[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});
    }

    private static MethodType constructorType() {
        return MethodType.methodType(void.class, new java.lang.Class[] {DisconnectCause$1.class});
    }

    /**
     * findSpecial with this class as caller binds to the private method without virtual dispatch.
     * The handle takes the receiver as its first parameter, so its type becomes
     * (DisconnectCause$1)void and matches constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkedSite;
        linkedSite = Linkage.cells.get(2);
        if (linkedSite == null) {
            try {
                linkedSite = Linkage.keep(2, MethodHandles.lookup().findSpecial(DisconnectCause$1.class, "$$robo$$android_telecom_DisconnectCause_1$__constructor__", noArgsType(), DisconnectCause$1.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkedSite = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkedSite = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle)linkedSite.get();
    }

    private static MethodType noArgsType() {
        return MethodType.methodType(void.class, new java.lang.Class[] {});
    }

    /**
     * Same link-once-then-invoke pattern as constructSite, using cell 3 for the site and cell 4
     * for its target handle.
     */
    private static DisconnectCause createFromParcelSite(DisconnectCause$1 instance, Parcel arg) {
        Linkage linkedSite;
        linkedSite = Linkage.cells.get(3);
        if (linkedSite == null) {
            try {
                linkedSite = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError linkageError) {
                linkedSite = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            return (DisconnectCause)((CallSite)linkedSite.get()).getTarget().invokeExact(instance, arg);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>pass(throwable);
        }
    }

    /**
     * The site type includes the receiver; createFromParcelType leaves it out because findSpecial
     * adds the receiver to the handle's type.
     */
    private static MethodType createFromParcelSiteType() {
        return MethodType.methodType(DisconnectCause.class, new java.lang.Class[] {DisconnectCause$1.class, Parcel.class});
    }

    private static MethodHandle createFromParcelHandle() {
        Linkage linkedSite;
        linkedSite = Linkage.cells.get(4);
        if (linkedSite == null) {
            try {
                linkedSite = Linkage.keep(4, MethodHandles.lookup().findSpecial(DisconnectCause$1.class, "$$robo$$android_telecom_DisconnectCause_1$createFromParcel", createFromParcelType(), DisconnectCause$1.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkedSite = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkedSite = Linkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle)linkedSite.get();
    }

    private static MethodType createFromParcelType() {
        return MethodType.methodType(DisconnectCause.class, new java.lang.Class[] {Parcel.class});
    }

    /**
     * Same pattern with cell 5 for the site and cell 6 for the handle; the int argument is passed
     * through as the array length.
     */
    private static DisconnectCause[] newArraySite(DisconnectCause$1 instance, int arg) {
        Linkage linkedSite;
        linkedSite = Linkage.cells.get(5);
        if (linkedSite == null) {
            try {
                linkedSite = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
            } catch (LinkageError linkageError) {
                linkedSite = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            return (DisconnectCause[])((CallSite)linkedSite.get()).getTarget().invokeExact(instance, arg);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>pass(throwable);
        }
    }

    private static MethodType newArraySiteType() {
        return MethodType.methodType(DisconnectCause[].class, new java.lang.Class[] {DisconnectCause$1.class, int.class});
    }

    private static MethodHandle newArrayHandle() {
        Linkage linkedSite;
        linkedSite = Linkage.cells.get(6);
        if (linkedSite == null) {
            try {
                linkedSite = Linkage.keep(6, MethodHandles.lookup().findSpecial(DisconnectCause$1.class, "$$robo$$android_telecom_DisconnectCause_1$newArray", newArrayType(), DisconnectCause$1.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkedSite = Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkedSite = Linkage.keep(6, null, linkageError);
            }
        }
        return (MethodHandle)linkedSite.get();
    }

    private static MethodType newArrayType() {
        return MethodType.methodType(DisconnectCause[].class, new java.lang.Class[] {int.class});
    }

    /**
     * Unlike the other sites, this one is linked with bootstrapInitHandle and only three
     * arguments, with no target handle. It uses cell 7, and its result becomes __robo_data__.
     */
    private static java.lang.Object initializingSite(DisconnectCause$1 instance) {
        Linkage linkedSite;
        linkedSite = Linkage.cells.get(7);
        if (linkedSite == null) {
            try {
                linkedSite = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingSiteType()), null);
            } catch (LinkageError linkageError) {
                linkedSite = Linkage.keep(7, null, linkageError);
            }
        }
        try {
            return (java.lang.Object)((CallSite)linkedSite.get()).getTarget().invokeExact(instance);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>pass(throwable);
        }
    }

    /**
     * Cell 8 holds the handle to InvokeDynamicSupport.bootstrapInit, whose three-parameter type is
     * given by bootstrapInitType.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linkedSite;
        linkedSite = Linkage.cells.get(8);
        if (linkedSite == null) {
            try {
                linkedSite = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkedSite = Linkage.keep(8, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkedSite = Linkage.keep(8, null, linkageError);
            }
        }
        return (MethodHandle)linkedSite.get();
    }

    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, new java.lang.Class[] {MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initializingSiteType() {
        return MethodType.methodType(java.lang.Object.class, new java.lang.Class[] {DisconnectCause$1.class});
    }

    // Holds each lazily linked call site or handle, or the error raised while linking it.
    private static final class Linkage {
        /**
         * Nine slots, indices 0 to 8, each fixed to one site or handle. Once a slot is non-null it
         * is never replaced, so each link is attempted successfully at most once per slot.
         */
        static final AtomicReferenceArray<Linkage> cells;

        final java.lang.Object value;

        final LinkageError error;

        Linkage(java.lang.Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs the new Linkage only if the slot is still null. The method then
         * returns whatever the slot holds, so a thread that lost the race gets the winner's value
         * or error.
         */
        static Linkage keep(int cell, java.lang.Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is thrown on every access, so a failed link makes every later call fail
         * the same way without retrying.
         */
        java.lang.Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static {
            cells = new AtomicReferenceArray<>(9);
        }

        /**
         * arguments[2] is always the expected site type. For createFromParcel the arguments are
         * (lookup, "createFromParcel", (DisconnectCause$1,Parcel)DisconnectCause, handle, 0). The
         * bootstrap's result must be a CallSite whose target type equals that type exactly, or
         * linking fails. Errors pass through as they are, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static java.lang.Object site(MethodHandle bootstrap, java.lang.Object... arguments) {
            try {
                java.lang.Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (((CallSite)result).getTarget().type().equals(arguments[2])) return result;
                throw new WrongMethodTypeException();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Accepts only bootstraps with at least two parameters whose first is a Lookup. The
         * bootstrap's result is passed through an identity handle for the class in arguments[2],
         * so invoke checks or casts it to that class.
         */
        static java.lang.Object constant(MethodHandle bootstrap, java.lang.Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((java.lang.Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as it is. Otherwise
         * IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError. The new error's cause is the original cause, or the
         * exception itself when that is null.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) return (LinkageError)thrown.getCause();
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
            error.initCause((thrown.getCause() != null) ? thrown.getCause() : thrown);
            return error;
        }

        /**
         * The cast to T is erased, so any Throwable, checked ones included, leaves unchanged and
         * unwrapped. It never returns; the RuntimeException return type only lets callers write
         * "throw" so the compiler sees the branch end.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
