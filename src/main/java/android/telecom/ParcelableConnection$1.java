/*
 * Implements the Parcelable.Creator for ParcelableConnection, but its public methods never run
 * their logic directly: each goes through a lazily linked CallSite built by Robolectric's
 * InvokeDynamicSupport bootstrap, which is handed a handle to the matching private $$robo$$
 * method. That private createFromParcel reads sixteen values from a Parcel in a fixed order and
 * passes them to the ParcelableConnection constructor. Bootstrap handles, target handles and call
 * sites are cached in nine numbered Linkage$2 cells, each written at most once, so a linkage
 * failure is stored and rethrown on every later use. The constructor must run $$robo$init before
 * constructorSite so per-instance data exists before the constructor body is dispatched.
 */
package android.telecom;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ParcelableConnection$1 implements android.os.Parcelable.Creator<android.telecom.ParcelableConnection>, ShadowedObject {
    /**
     * Holds whatever the "initializing" call site returns; set at most once by $$robo$init while
     * still null and read back through $$robo$getData. Being transient, it is skipped by Java
     * serialization.
     */
    public transient java.lang.Object __robo_data__;

    ParcelableConnection$1() {
        // Runs first so __robo_data__ is already filled when the constructor site's target
        // executes on this instance.
        $$robo$init();
        constructorSite(this);
    }

    private void __constructor__() {
        this.$$robo$$android_telecom_ParcelableConnection_1$__constructor__();
    }

    @java.lang.Override
    public android.telecom.ParcelableConnection createFromParcel(android.os.Parcel in) {
        // Passes this as the first argument because the call site's type is
        // (ParcelableConnection$1, Parcel) returning ParcelableConnection.
        return this.createFromParcelSite(this, in);
    }

    @java.lang.Override
    public android.telecom.ParcelableConnection[] newArray(int size) {
        return this.newArraySite(this, size);
    }

    /**
     * Empty body; constructorHandle binds to it, so the constructor call site dispatches here when
     * its target is this handle.
     */
    private void $$robo$$android_telecom_ParcelableConnection_1$__constructor__() {
    }

    private final android.telecom.ParcelableConnection $$robo$$android_telecom_ParcelableConnection_1$createFromParcel(android.os.Parcel in) {
        // The same class loader is used for every nested Parcelable and for the Bundle below.
        ClassLoader classLoader = android.telecom.ParcelableConnection.class.getClassLoader();
        // Reads must follow the exact order in which the Parcel was written; reading one value out
        // of place shifts every later read onto the wrong bytes.
        android.telecom.PhoneAccountHandle phoneAccount = in.readParcelable(classLoader);
        int state = in.readInt();
        int capabilities = in.readInt();
        android.net.Uri address = in.readParcelable(classLoader);
        int addressPresentation = in.readInt();
        java.lang.String callerDisplayName = in.readString();
        int callerDisplayNamePresentation = in.readInt();
        com.android.internal.telecom.IVideoProvider videoCallProvider = com.android.internal.telecom.IVideoProvider.Stub.asInterface(in.readStrongBinder());
        int videoState = in.readInt();
        // Booleans travel as single bytes and only the value 1 counts as true; 0 or any other byte
        // gives false.
        boolean ringbackRequested = in.readByte() == 1;
        boolean audioModeIsVoip = in.readByte() == 1;
        long connectTimeMillis = in.readLong();
        android.telecom.StatusHints statusHints = in.readParcelable(classLoader);
        android.telecom.DisconnectCause disconnectCause = in.readParcelable(classLoader);
        // readStringList fills a list it is given rather than returning one, so an empty list is
        // allocated first.
        java.util.List<java.lang.String> conferenceableConnectionIds = new java.util.ArrayList<>();
        in.readStringList(conferenceableConnectionIds);
        android.os.Bundle extras = in.readBundle(classLoader);
        android.telecom.ParcelableConnection connection = new android.telecom.ParcelableConnection(phoneAccount, state, capabilities, address, addressPresentation, callerDisplayName, callerDisplayNamePresentation, videoCallProvider, videoState, ringbackRequested, audioModeIsVoip, connectTimeMillis, statusHints, disconnectCause, conferenceableConnectionIds, extras);
        return connection;
    }

    private final android.telecom.ParcelableConnection[] $$robo$$android_telecom_ParcelableConnection_1$newArray(int size) {
        // The size goes straight to the array; a negative size throws NegativeArraySizeException.
        return new android.telecom.ParcelableConnection[size];
    }

    /**
     * Uses cell 0: builds the site from bootstrapHandle with name "__constructor__", type
     * (ParcelableConnection$1) returning void, the target from constructorHandle and a trailing 0.
     * A LinkageError is cached instead, so later constructions rethrow it without retrying.
     */
    private static void constructorSite(android.telecom.ParcelableConnection$1 instance) {
        Linkage$2 result = Linkage$2.cells.get(0);
        if (result == null) {
            try {
                result = Linkage$2.keep(0, Linkage$2.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                result = Linkage$2.keep(0, null, error);
            }
        }
        try {
            ((java.lang.invoke.CallSite) result.get()).getTarget().invokeExact(instance);
            return;
        } catch (Throwable throwable) {
            // result.get() sits inside the try, so a cached LinkageError also passes through here
            // and is rethrown unchanged.
            throw Linkage$2.pass(throwable);
        }
    }

    /**
     * Uses cell 1: looks up the static InvokeDynamicSupport.bootstrap once; a
     * ReflectiveOperationException is turned into a LinkageError by failure before being cached.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage$2 result = Linkage$2.cells.get(1);
        if (result == null) {
            try {
                result = Linkage$2.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                result = Linkage$2.keep(1, null, Linkage$2.failure(error));
            } catch (LinkageError error) {
                result = Linkage$2.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) result.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        // Parameter order must match the arguments handed to Linkage$2.site after the handle:
        // lookup, name, site type, target handle and the int 0.
        Class[] args = new Class[] { java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class };
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, args);
    }

    private static java.lang.invoke.MethodType constructorType() {
        Class[] args = new Class[] { android.telecom.ParcelableConnection$1.class };
        return java.lang.invoke.MethodType.methodType(void.class, args);
    }

    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage$2 result = Linkage$2.cells.get(2);
        if (result == null) {
            try {
                // findSpecial with this class as the special caller binds the private method
                // without virtual dispatch and prepends the receiver, so noArgsType () returning
                // void yields a handle of type (ParcelableConnection$1) returning void, matching
                // constructorType.
                result = Linkage$2.keep(2, MethodHandles.lookup().findSpecial(android.telecom.ParcelableConnection$1.class, "$$robo$$android_telecom_ParcelableConnection_1$__constructor__", noArgsType(), android.telecom.ParcelableConnection$1.class), null);
            } catch (ReflectiveOperationException error) {
                result = Linkage$2.keep(2, null, Linkage$2.failure(error));
            } catch (LinkageError error) {
                result = Linkage$2.keep(2, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) result.get();
    }

    private static java.lang.invoke.MethodType noArgsType() {
        Class[] args = new Class[] {  };
        return java.lang.invoke.MethodType.methodType(void.class, args);
    }

    private static android.telecom.ParcelableConnection createFromParcelSite(android.telecom.ParcelableConnection$1 instance, android.os.Parcel in) {
        Linkage$2 result = Linkage$2.cells.get(3);
        if (result == null) {
            try {
                result = Linkage$2.keep(3, Linkage$2.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError error) {
                result = Linkage$2.keep(3, null, error);
            }
        }
        try {
            // The cast fixes the invokeExact return type to ParcelableConnection; together with
            // the argument types this must equal the target type exactly or
            // WrongMethodTypeException is thrown.
            return (android.telecom.ParcelableConnection) ((java.lang.invoke.CallSite) result.get()).getTarget().invokeExact(instance, in);
        } catch (Throwable throwable) {
            throw Linkage$2.pass(throwable);
        }
    }

    private static java.lang.invoke.MethodType createFromParcelSiteType() {
        // Includes the receiver as first parameter, whereas createFromParcelType omits it because
        // findSpecial adds it to the handle.
        Class[] args = new Class[] { android.telecom.ParcelableConnection$1.class, android.os.Parcel.class };
        return java.lang.invoke.MethodType.methodType(android.telecom.ParcelableConnection.class, args);
    }

    private static java.lang.invoke.MethodHandle createFromParcelHandle() {
        Linkage$2 result = Linkage$2.cells.get(4);
        if (result == null) {
            try {
                // Uses cell 4; the handle is shared by every call to createFromParcelSite once
                // stored.
                result = Linkage$2.keep(4, MethodHandles.lookup().findSpecial(android.telecom.ParcelableConnection$1.class, "$$robo$$android_telecom_ParcelableConnection_1$createFromParcel", createFromParcelType(), android.telecom.ParcelableConnection$1.class), null);
            } catch (ReflectiveOperationException error) {
                result = Linkage$2.keep(4, null, Linkage$2.failure(error));
            } catch (LinkageError error) {
                result = Linkage$2.keep(4, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) result.get();
    }

    private static java.lang.invoke.MethodType createFromParcelType() {
        Class[] args = new Class[] { android.os.Parcel.class };
        return java.lang.invoke.MethodType.methodType(android.telecom.ParcelableConnection.class, args);
    }

    private static android.telecom.ParcelableConnection[] newArraySite(android.telecom.ParcelableConnection$1 instance, int size) {
        Linkage$2 result = Linkage$2.cells.get(5);
        if (result == null) {
            try {
                // Uses cell 5 and the shared bootstrap from cell 1, with newArrayHandle as the
                // target.
                result = Linkage$2.keep(5, Linkage$2.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
            } catch (LinkageError error) {
                result = Linkage$2.keep(5, null, error);
            }
        }
        try {
            // size stays an int so the exact call type is (ParcelableConnection$1, int) returning
            // ParcelableConnection[].
            return (android.telecom.ParcelableConnection[]) ((java.lang.invoke.CallSite) result.get()).getTarget().invokeExact(instance, size);
        } catch (Throwable throwable) {
            throw Linkage$2.pass(throwable);
        }
    }

    private static java.lang.invoke.MethodType newArraySiteType() {
        Class[] args = new Class[] { android.telecom.ParcelableConnection$1.class, int.class };
        return java.lang.invoke.MethodType.methodType(android.telecom.ParcelableConnection[].class, args);
    }

    private static java.lang.invoke.MethodHandle newArrayHandle() {
        Linkage$2 result = Linkage$2.cells.get(6);
        if (result == null) {
            try {
                result = Linkage$2.keep(6, MethodHandles.lookup().findSpecial(android.telecom.ParcelableConnection$1.class, "$$robo$$android_telecom_ParcelableConnection_1$newArray", newArrayType(), android.telecom.ParcelableConnection$1.class), null);
            } catch (ReflectiveOperationException error) {
                result = Linkage$2.keep(6, null, Linkage$2.failure(error));
            } catch (LinkageError error) {
                result = Linkage$2.keep(6, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) result.get();
    }

    private static java.lang.invoke.MethodType newArrayType() {
        Class[] args = new Class[] { int.class };
        return java.lang.invoke.MethodType.methodType(android.telecom.ParcelableConnection[].class, args);
    }

    /**
     * Uses cell 7 with a different bootstrap, bootstrapInit, which gets only lookup, name
     * "initializing" and type (ParcelableConnection$1) returning Object, with no target handle;
     * the returned object becomes __robo_data__.
     */
    private static java.lang.Object initSite(android.telecom.ParcelableConnection$1 instance) {
        Linkage$2 result = Linkage$2.cells.get(7);
        if (result == null) {
            try {
                result = Linkage$2.keep(7, Linkage$2.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (LinkageError error) {
                result = Linkage$2.keep(7, null, error);
            }
        }
        try {
            return (java.lang.Object) ((java.lang.invoke.CallSite) result.get()).getTarget().invokeExact(instance);
        } catch (Throwable throwable) {
            throw Linkage$2.pass(throwable);
        }
    }

    /**
     * Uses cell 8, the last of the nine cells.
     */
    private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
        Linkage$2 result = Linkage$2.cells.get(8);
        if (result == null) {
            try {
                result = Linkage$2.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                result = Linkage$2.keep(8, null, Linkage$2.failure(error));
            } catch (LinkageError error) {
                result = Linkage$2.keep(8, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) result.get();
    }

    private static java.lang.invoke.MethodType bootstrapInitType() {
        // Three parameters, matching the three arguments initSite passes to Linkage$2.site.
        Class[] args = new Class[] { java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class };
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, args);
    }

    private static java.lang.invoke.MethodType initSiteType() {
        Class[] args = new Class[] { android.telecom.ParcelableConnection$1.class };
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, args);
    }

    /**
     * The null check means repeated calls, such as from a subclass constructor, reuse the first
     * result instead of running the init site again.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    /**
     * Returns null until $$robo$init has run.
     */
    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Each cell holds either a linked value or the error from linking, never both, and is never
     * replaced once set.
     */
    private static final class Linkage$2 {
        /**
         * Cell indices: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 createFromParcel
         * site, 4 its handle, 5 newArray site, 6 its handle, 7 init site, 8 init bootstrap.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage$2> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(9);
        final java.lang.Object value;
        final java.lang.LinkageError error;

        Linkage$2(java.lang.Object value, java.lang.LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }

        static android.telecom.ParcelableConnection$1.Linkage$2 keep(int cell, java.lang.Object value, java.lang.LinkageError error) {
            // compareAndSet from null lets the first writer win under a race; the loser's object
            // is dropped and the stored one is read back. If two threads link cell 3 at once, both
            // build a CallSite but both return the same stored one.
            cells.compareAndSet(cell, null, new android.telecom.ParcelableConnection$1.Linkage$2(value, error));
            return ((android.telecom.ParcelableConnection$1.Linkage$2) cells.get(cell));
        }

        java.lang.Object get() {
            // A stored error is thrown on every access, so a failed link fails each later call the
            // same way.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args[2] is always the requested MethodType, so the check compares the site's target type
         * with it; for createFromParcel that is (ParcelableConnection$1, Parcel) returning
         * ParcelableConnection.
         */
        static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
            try {
                java.lang.Object dynamic = bootstrap.invokeWithArguments(args);
                if (!(dynamic instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The ClassCastException above and the WrongMethodTypeException here are not
                // Errors, so the outer catch wraps them in BootstrapMethodError.
                if (!((CallSite) dynamic).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return dynamic;
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with Lookup first; its result is
         * passed through an identity handle of the class in args[2], so a value of the wrong class
         * fails and is wrapped in BootstrapMethodError.
         */
        static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a lookup failure to the matching LinkageError: a LinkageError cause is returned as
         * is; otherwise IllegalAccessException gives IllegalAccessError, NoSuchMethodException
         * gives NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else
         * IncompatibleClassChangeError. A findSpecial NoSuchMethodException thus becomes a
         * NoSuchMethodError.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (java.lang.LinkageError) exception.getCause();
            }
            java.lang.LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // The cause is the exception's own cause when present, otherwise the exception itself,
            // so the reflective failure stays in the chain.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        // Rethrows any throwable unchecked; the return type only lets callers write "throw pass(...)".
        @SuppressWarnings("unchecked")
        static <T extends Throwable> java.lang.RuntimeException pass(java.lang.Throwable exception) throws T {
            throw (T) exception;
        }
    }
}
