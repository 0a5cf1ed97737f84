/*
 * Builds RemoteDisplayState.RemoteDisplayInfo objects from a Parcel and allocates arrays of them
 * for Parcelable.Creator, with every public entry point running through a cached CallSite. Each
 * public method passes this to a static call* helper. The helper links a CallSite once through an
 * InvokeDynamicSupport bootstrap, stores it in a fixed cell of the static Linkage array, and
 * invokes its target, which is a private $$robo$$ method of this class. Construction needs
 * $$robo$init to fill __robo_data__ before callConstructor. Success and failure are both cached,
 * so each cell is linked at most once per class.
 */
package android.media;

import com.google.errorprone.annotations.DoNotMock;

import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Error Prone rejects mocks of this creator; the message names what to do instead.
 */
@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class RemoteDisplayState$RemoteDisplayInfo$1 implements android.os.Parcelable.Creator<android.media.RemoteDisplayState.RemoteDisplayInfo>, ShadowedObject {

    /**
     * No-op body that serves as the constructor site's target, resolved and cached in cell 2.
     */
    private void $$robo$$android_media_RemoteDisplayState_RemoteDisplayInfo_1$__constructor__() {
    }

    /**
     * Target of the createFromParcel site; it leaves all parcel reading to the
     * RemoteDisplayInfo(Parcel) constructor.
     */
    private final android.media.RemoteDisplayState.RemoteDisplayInfo $$robo$$android_media_RemoteDisplayState_RemoteDisplayInfo_1$createFromParcel(android.os.Parcel in) {
        return new RemoteDisplayState.RemoteDisplayInfo(in);
    }

    /**
     * Yields an array of size null references; a negative size throws NegativeArraySizeException.
     */
    private final android.media.RemoteDisplayState.RemoteDisplayInfo[] $$robo$$android_media_RemoteDisplayState_RemoteDisplayInfo_1$newArray(int size) {
        return new RemoteDisplayState.RemoteDisplayInfo[size];
    }

    private void __constructor__() {
        $$robo$$android_media_RemoteDisplayState_RemoteDisplayInfo_1$__constructor__();
    }

    /**
     * Swapping these two calls would run the constructor site while __robo_data__ is still null.
     */
    RemoteDisplayState$RemoteDisplayInfo$1() {
        $$robo$init();
        callConstructor(this);
    }

    /**
     * Goes through the site in cell 3; exceptions from its target reach the caller unwrapped.
     */
    public android.media.RemoteDisplayState.RemoteDisplayInfo createFromParcel(android.os.Parcel parcel) {
        return callCreateFromParcel(this, parcel);
    }

    /**
     * Goes through the site in cell 5 and returns whatever array its target produces.
     */
    public android.media.RemoteDisplayState.RemoteDisplayInfo[] newArray(int i) {
        return callNewArray(this, i);
    }

    /**
     * Filled once per instance by the initializing site; $$robo$getData returns null until then.
     */
    public transient java.lang.Object __robo_data__;
    protected void $$robo$init() {
        // Only a non-null value ends initialization, so a null result is looked up again on the
        // next call.
        if (__robo_data__ != null) return;

        __robo_data__ = callInitializing(this);
    }
    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Holds one link result per cell, shared by all instances because cells is static.
     */
    private static final class Linkage {
        /**
         * Nine is exactly enough for indices 0 to 8: three sites with their targets, the
         * constructor site, both bootstrap handles and the initializing site.
         */
        private static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(9);
        final java.lang.Object value;
        final java.lang.LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Example: two threads both find cell 3 empty and each build a site. A's compareAndSet
         * succeeds and B's fails, so both read back and use A's Linkage.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * With a cached error, every use throws the same LinkageError instance.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }
        /**
         * arguments[2] is always the expected site type, so a bootstrap that returns a CallSite of
         * another shape is caught here. A non-CallSite result throws ClassCastException instead.
         */
        static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof java.lang.invoke.CallSite)) throw new java.lang.ClassCastException();
                if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(arguments[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return made;
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable thrown) {
                // Checked exceptions from the bootstrap become BootstrapMethodError, a
                // LinkageError, so the call* helpers can cache them.
                throw new java.lang.BootstrapMethodError(thrown);
            }
        }

        static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new java.lang.BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable thrown) {
                throw new java.lang.BootstrapMethodError(thrown);
            }
        }

        /**
         * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError carrying the
         * same message, and its cause is that exception. IllegalAccessException maps to
         * IllegalAccessError, NoSuchFieldException maps to NoSuchFieldError, and other types
         * become IncompatibleClassChangeError.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException e) {
            if (e.getCause() instanceof java.lang.LinkageError) return (java.lang.LinkageError) e.getCause();
            java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(e.getMessage());
            if (e instanceof java.lang.IllegalAccessException) error = new java.lang.IllegalAccessError(e.getMessage());
            if (e instanceof java.lang.NoSuchMethodException) error = new java.lang.NoSuchMethodError(e.getMessage());
            if (e instanceof java.lang.NoSuchFieldException) error = new java.lang.NoSuchFieldError(e.getMessage());
            // Attaches the deeper cause when there is one, so stack traces show the real lookup
            // failure.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Throws the given Throwable as is; the unchecked cast lets checked exceptions escape
         * without being declared. The return type only lets callers write throw Linkage.pass(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> java.lang.RuntimeException pass(java.lang.Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Links cell 0 on first use with the name "__constructor__", site type
     * (RemoteDisplayState$RemoteDisplayInfo$1)void, the handle from cell 2 and a trailing 0.
     */
    private static void callConstructor(android.media.RemoteDisplayState$RemoteDisplayInfo$1 instance) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (java.lang.Throwable t) {
            // The target's exceptions pass through unwrapped, so constructor failures keep their
            // own type.
            throw Linkage.pass(t);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once into cell 1. A reflective failure is turned
     * into a LinkageError first, so the failed result can be cached like any other.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    /**
     * Five parameters, matching what the call* helpers pass to site: lookup, name, site type,
     * target handle and an int.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        java.lang.Class<?>[] parameters = {
            java.lang.invoke.MethodHandles.Lookup.class,
            java.lang.String.class,
            java.lang.invoke.MethodType.class,
            java.lang.invoke.MethodHandle.class,
            int.class
        };
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }

    /**
     * The receiver is the first parameter, so invokeExact in callConstructor passes exactly one
     * argument.
     */
    private static java.lang.invoke.MethodType constructorType() {
        java.lang.Class<?>[] parameters = {
            android.media.RemoteDisplayState$RemoteDisplayInfo$1.class
        };
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial, with this class as the special caller, binds the private body without virtual
     * dispatch and prepends the receiver to noArgsType.
     */
    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(android.media.RemoteDisplayState$RemoteDisplayInfo$1.class, "$$robo$$android_media_RemoteDisplayState_RemoteDisplayInfo_1$__constructor__", noArgsType(), android.media.RemoteDisplayState$RemoteDisplayInfo$1.class), null);
            } catch (java.lang.ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType noArgsType() {
        java.lang.Class<?>[] parameters = {
    
        };
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }

    /**
     * Uses cells 3 and 4. The cast matches the site's RemoteDisplayInfo return type exactly, which
     * invokeExact requires.
     */
    private static android.media.RemoteDisplayState.RemoteDisplayInfo callCreateFromParcel(android.media.RemoteDisplayState$RemoteDisplayInfo$1 instance, android.os.Parcel parcel) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            return (android.media.RemoteDisplayState.RemoteDisplayInfo) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance, parcel);
        } catch (java.lang.Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static java.lang.invoke.MethodType createFromParcelSiteType() {
        java.lang.Class<?>[] parameters = {
            android.media.RemoteDisplayState$RemoteDisplayInfo$1.class,
            android.os.Parcel.class
        };
        return java.lang.invoke.MethodType.methodType(android.media.RemoteDisplayState.RemoteDisplayInfo.class, parameters);
    }

    private static java.lang.invoke.MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(android.media.RemoteDisplayState$RemoteDisplayInfo$1.class, "$$robo$$android_media_RemoteDisplayState_RemoteDisplayInfo_1$createFromParcel", createFromParcelType(), android.media.RemoteDisplayState$RemoteDisplayInfo$1.class), null);
            } catch (java.lang.ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    /**
     * The target's own type (Parcel)RemoteDisplayInfo; findSpecial adds the receiver to give
     * createFromParcelSiteType.
     */
    private static java.lang.invoke.MethodType createFromParcelType() {
        java.lang.Class<?>[] parameters = {
            android.os.Parcel.class
        };
        return java.lang.invoke.MethodType.methodType(android.media.RemoteDisplayState.RemoteDisplayInfo.class, parameters);
    }

    /**
     * Uses cells 5 and 6. size stays a primitive int because invokeExact will not box it to fit
     * the site type.
     */
    private static android.media.RemoteDisplayState.RemoteDisplayInfo[] callNewArray(android.media.RemoteDisplayState$RemoteDisplayInfo$1 instance, int size) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            return (android.media.RemoteDisplayState.RemoteDisplayInfo[]) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance, size);
        } catch (java.lang.Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static java.lang.invoke.MethodType newArraySiteType() {
        java.lang.Class<?>[] parameters = {
            android.media.RemoteDisplayState$RemoteDisplayInfo$1.class,
            int.class
        };
        return java.lang.invoke.MethodType.methodType(android.media.RemoteDisplayState.RemoteDisplayInfo[].class, parameters);
    }

    private static java.lang.invoke.MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findSpecial(android.media.RemoteDisplayState$RemoteDisplayInfo$1.class, "$$robo$$android_media_RemoteDisplayState_RemoteDisplayInfo_1$newArray", newArrayType(), android.media.RemoteDisplayState$RemoteDisplayInfo$1.class), null);
            } catch (java.lang.ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType newArrayType() {
        java.lang.Class<?>[] parameters = {
            int.class
        };
        return java.lang.invoke.MethodType.methodType(android.media.RemoteDisplayState.RemoteDisplayInfo[].class, parameters);
    }

    /**
     * Unlike the other sites, this one is built by bootstrapInit with only three arguments, so no
     * target handle or int is given; it is cached in cell 7.
     */
    private static java.lang.Object callInitializing(android.media.RemoteDisplayState$RemoteDisplayInfo$1 instance) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(7, null, e);
            }
        }
        try {
            return (java.lang.Object) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (java.lang.Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 8 holds bootstrapInit, resolved with the three-parameter (Lookup, String,
     * MethodType)CallSite type.
     */
    private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (java.lang.ReflectiveOperationException e) {
                linked = Linkage.keep(8, null, Linkage.failure(e));
            } catch (java.lang.LinkageError e) {
                linked = Linkage.keep(8, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType bootstrapInitType() {
        java.lang.Class<?>[] parameters = {
            java.lang.invoke.MethodHandles.Lookup.class,
            java.lang.String.class,
            java.lang.invoke.MethodType.class
        };
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }

    private static java.lang.invoke.MethodType initializingType() {
        java.lang.Class<?>[] parameters = {
            android.media.RemoteDisplayState$RemoteDisplayInfo$1.class
        };
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
    }
}
