/*
 * Supplies the Parcelable.Creator for CellInfoCdma, routing each entry point through
 * java.lang.invoke call sites that are linked lazily rather than calling the body directly.
 * createFromParcel, newArray and the constructor each call a static site method. On first use,
 * that method asks Robolectric's InvokeDynamicSupport bootstrap for a CallSite, passing a
 * findSpecial handle to the matching private $$robo$$ body, and then invokes the site's target
 * exactly. The constructor first fills __robo_data__ through a separate bootstrapInit site and
 * only then runs the constructor site. Linked sites, handles and linking errors are shared per
 * class in Linkage.cells, where the first stored result for a slot wins and failures stay cached.
 */
package android.telephony;

/**
 * Error Prone's DoNotMock marks this type as one tests should not mock; the message lists the
 * alternatives to use instead.
 */
@com.google.errorprone.annotations.DoNotMock(value = "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class CellInfoCdma$1
        implements android.os.Parcelable.Creator<android.telephony.CellInfoCdma>,
                org.robolectric.internal.bytecode.ShadowedObject {
    /**
     * Empty body reached through constructorHandle, which looks it up by this exact name with a
     * ()void type. Renaming it or changing its signature makes findSpecial throw
     * NoSuchMethodException, which failure() turns into a NoSuchMethodError. That error is then
     * cached in cell 2 and again in cell 0, so every later construction throws it.
     */
    private void $$robo$$android_telephony_CellInfoCdma_1$__constructor__() {
    }

    /**
     * Decoding body named by createFromParcelHandle. It consumes one leading int and discards it,
     * then leaves the rest of the read to CellInfoCdma.createFromParcelBody, so the parcel must be
     * positioned on that int when this runs.
     */
    private final CellInfoCdma $$robo$$android_telephony_CellInfoCdma_1$createFromParcel(
            android.os.Parcel in) {
        // Without this read, createFromParcelBody would start at this int instead of at the value
        // after it.
        in.readInt();
        return CellInfoCdma.createFromParcelBody(in);
    }

    /**
     * Body named by newArrayHandle: a size of 0 yields an empty array, and a negative size throws
     * NegativeArraySizeException here.
     */
    private final android.telephony.CellInfoCdma[] $$robo$$android_telephony_CellInfoCdma_1$newArray(
            int size) {
        return new CellInfoCdma[size];
    }

    private void __constructor__() {
        $$robo$$android_telephony_CellInfoCdma_1$__constructor__();
    }

    /**
     * The order matters: $$robo$init runs first so that __robo_data__ is set from the init call
     * site before siteConstructor invokes the constructor call site on this same instance.
     */
    CellInfoCdma$1() {
        $$robo$init();
        siteConstructor(this);
    }

    /**
     * Hands this creator and the parcel to siteCreateFromParcel. Any throwable from the linked
     * target, checked or not, surfaces here unwrapped because Linkage.pass rethrows it as is.
     */
    @Override
    public android.telephony.CellInfoCdma createFromParcel(android.os.Parcel parcel) {
        return siteCreateFromParcel(this, parcel);
    }

    /**
     * Same routing as createFromParcel, through the call site in cell 5 with the size passed as a
     * primitive int.
     */
    @Override
    public android.telephony.CellInfoCdma[] newArray(int size) {
        return siteNewArray(this, size);
    }

    /**
     * Fills __robo_data__ at most once per instance: the null check keeps the first non-null
     * value. If siteInit returns null, the field stays null, and a later call invokes the init
     * site again without relinking it.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = siteInit(this);
        }
    }

    /**
     * Returns whatever $$robo$init stored, or null if it has not run or produced null.
     */
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Per-instance data returned by the init call site; transient keeps it out of Java
     * serialization.
     */
    public transient java.lang.Object __robo_data__;

    /**
     * Links call site 0 on first use and invokes it with the new instance. A null cell means no
     * attempt has finished yet. Two threads may both build a site, but Linkage.keep stores only
     * the first one and returns that stored result to both.
     */
    private static void siteConstructor(CellInfoCdma$1 receiver) {
        Linkage __robo_link =
                Linkage.cells.get(0);
        if (__robo_link == null) {
            try {
                // These arguments line up with bootstrapType: the lookup, the name,
                // constructorType as the site type, the handle to the private no-arg body and a
                // trailing 0. site() then checks that the target type equals args[2], which is
                // constructorType.
                __robo_link = Linkage.keep(0,
                        Linkage.site(
                                bootstrapHandle(),
                                java.lang.invoke.MethodHandles.lookup(),
                                "__constructor__",
                                constructorType(),
                                constructorHandle(),
                                0),
                        null);
            } catch (java.lang.LinkageError error) {
                // A LinkageError from resolving either handle or from site() is cached in cell 0,
                // so each later construction rethrows that same error from get() without retrying
                // the link.
                __robo_link = Linkage.keep(0,
                        null,
                        error);
            }
        }
        // invokeExact requires the call's static type, (CellInfoCdma$1)void, to equal the target
        // type exactly; site() has already checked this against constructorType.
        try {
            ((java.lang.invoke.CallSite) __robo_link.get()).getTarget().invokeExact(receiver);
            return;
        } catch (java.lang.Throwable throwable) {
            // Any throwable from get() or from the target, checked ones included, is rethrown
            // unchanged, not wrapped.
            throw Linkage.<java.lang.RuntimeException>pass(
                    throwable);
        }
    }

    /**
     * Resolves a static handle to InvokeDynamicSupport.bootstrap once per class and caches it in
     * cell 1. It is shared by the three site methods that pass an extra handle and int, namely the
     * constructor, createFromParcel and newArray sites.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage __robo_link =
                Linkage.cells.get(1);
        if (__robo_link == null) {
            try {
                __robo_link = Linkage.keep(1,
                        java.lang.invoke.MethodHandles.lookup().findStatic(
                                org.robolectric.internal.bytecode.InvokeDynamicSupport.class,
                                "bootstrap",
                                bootstrapType()),
                        null);
            } catch (java.lang.ReflectiveOperationException error) {
                // failure() converts a reflective exception into a LinkageError so it fits the
                // error field. For example, a missing bootstrap method becomes NoSuchMethodError.
                __robo_link = Linkage.keep(1,
                        null,
                        Linkage.failure(error));
            } catch (java.lang.LinkageError error) {
                __robo_link = Linkage.keep(1,
                        null,
                        error);
            }
        }
        // Throws the cached error if linking failed. The caller's own catch of LinkageError then
        // records it in that site's cell as well.
        return (java.lang.invoke.MethodHandle) __robo_link.get();
    }

    /**
     * (Lookup, String, MethodType, MethodHandle, int)CallSite. site() calls the handle with
     * invokeWithArguments, so the count and order of arguments passed there must match these five
     * types.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        final java.lang.Class<?>[] __args = {java.lang.invoke.MethodHandles.Lookup.class,
                java.lang.String.class,
                java.lang.invoke.MethodType.class,
                java.lang.invoke.MethodHandle.class,
                int.class};
        return java.lang.invoke.MethodType.methodType(
                java.lang.invoke.CallSite.class,
                __args);
    }

    /**
     * (CellInfoCdma$1)void: the site type with the receiver as its only parameter, and the type
     * site() compares the target against.
     */
    private static java.lang.invoke.MethodType constructorType() {
        final java.lang.Class<?>[] __args = {CellInfoCdma$1.class};
        return java.lang.invoke.MethodType.methodType(void.class,
                __args);
    }

    /**
     * findSpecial with this class as the special caller gives a handle that calls the private body
     * without virtual dispatch. It prepends the receiver, so noArgVoidType ()void becomes
     * (CellInfoCdma$1)void, matching constructorType. The lookup created inside this class has the
     * private access this requires.
     */
    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage __robo_link =
                Linkage.cells.get(2);
        if (__robo_link == null) {
            try {
                __robo_link = Linkage.keep(2,
                        java.lang.invoke.MethodHandles.lookup().findSpecial(
                                CellInfoCdma$1.class,
                                "$$robo$$android_telephony_CellInfoCdma_1$__constructor__",
                                noArgVoidType(),
                                CellInfoCdma$1.class),
                        null);
            } catch (java.lang.ReflectiveOperationException error) {
                __robo_link = Linkage.keep(2,
                        null,
                        Linkage.failure(error));
            } catch (java.lang.LinkageError error) {
                __robo_link = Linkage.keep(2,
                        null,
                        error);
            }
        }
        return (java.lang.invoke.MethodHandle) __robo_link.get();
    }

    /**
     * The private body's own type without the receiver; findSpecial adds the receiver as the first
     * parameter.
     */
    private static java.lang.invoke.MethodType noArgVoidType() {
        final java.lang.Class<?>[] __args = {};
        return java.lang.invoke.MethodType.methodType(void.class,
                __args);
    }

    /**
     * Same lazy pattern on cell 3, linked with the shared bootstrap, the site type
     * (CellInfoCdma$1, Parcel)CellInfoCdma and the handle cached in cell 4.
     */
    private static android.telephony.CellInfoCdma siteCreateFromParcel(
            CellInfoCdma$1 receiver, android.os.Parcel parcel) {
        Linkage __robo_link =
                Linkage.cells.get(3);
        if (__robo_link == null) {
            try {
                __robo_link = Linkage.keep(3,
                        Linkage.site(
                                bootstrapHandle(),
                                java.lang.invoke.MethodHandles.lookup(),
                                "createFromParcel",
                                createFromParcelSiteType(),
                                createFromParcelHandle(),
                                0),
                        null);
            } catch (java.lang.LinkageError error) {
                __robo_link = Linkage.keep(3,
                        null,
                        error);
            }
        }
        try {
            // The cast to CellInfoCdma is part of the exact call type. Together with the receiver
            // and parcel arguments, it forms (CellInfoCdma$1, Parcel)CellInfoCdma, which must
            // equal the target type or invokeExact throws WrongMethodTypeException.
            return (android.telephony.CellInfoCdma) ((java.lang.invoke.CallSite) __robo_link.get())
                    .getTarget()
                    .invokeExact(receiver,
                            parcel);
        } catch (java.lang.Throwable throwable) {
            throw Linkage.<java.lang.RuntimeException>pass(
                    throwable);
        }
    }

    /**
     * Site type for createFromParcel: receiver, then parcel, returning CellInfoCdma.
     */
    private static java.lang.invoke.MethodType createFromParcelSiteType() {
        final java.lang.Class<?>[] __args = {CellInfoCdma$1.class,
                android.os.Parcel.class};
        return java.lang.invoke.MethodType.methodType(
                android.telephony.CellInfoCdma.class,
                __args);
    }

    /**
     * Cell 4: findSpecial prepends the receiver to createFromParcelType (Parcel)CellInfoCdma,
     * giving (CellInfoCdma$1, Parcel)CellInfoCdma, the same as createFromParcelSiteType.
     */
    private static java.lang.invoke.MethodHandle createFromParcelHandle() {
        Linkage __robo_link =
                Linkage.cells.get(4);
        if (__robo_link == null) {
            try {
                __robo_link = Linkage.keep(4,
                        java.lang.invoke.MethodHandles.lookup().findSpecial(
                                CellInfoCdma$1.class,
                                "$$robo$$android_telephony_CellInfoCdma_1$createFromParcel",
                                createFromParcelType(),
                                CellInfoCdma$1.class),
                        null);
            } catch (java.lang.ReflectiveOperationException error) {
                __robo_link = Linkage.keep(4,
                        null,
                        Linkage.failure(error));
            } catch (java.lang.LinkageError error) {
                __robo_link = Linkage.keep(4,
                        null,
                        error);
            }
        }
        return (java.lang.invoke.MethodHandle) __robo_link.get();
    }

    private static java.lang.invoke.MethodType createFromParcelType() {
        final java.lang.Class<?>[] __args = {android.os.Parcel.class};
        return java.lang.invoke.MethodType.methodType(
                android.telephony.CellInfoCdma.class,
                __args);
    }

    /**
     * Cell 5 holds the newArray site and cell 6 its handle. The exact call type is
     * (CellInfoCdma$1, int)CellInfoCdma[], so size must reach invokeExact as a primitive int.
     */
    private static android.telephony.CellInfoCdma[] siteNewArray(
            CellInfoCdma$1 receiver, int size) {
        Linkage __robo_link =
                Linkage.cells.get(5);
        if (__robo_link == null) {
            try {
                __robo_link = Linkage.keep(5,
                        Linkage.site(
                                bootstrapHandle(),
                                java.lang.invoke.MethodHandles.lookup(),
                                "newArray",
                                newArraySiteType(),
                                newArrayHandle(),
                                0),
                        null);
            } catch (java.lang.LinkageError error) {
                __robo_link = Linkage.keep(5,
                        null,
                        error);
            }
        }
        try {
            return (android.telephony.CellInfoCdma[]) ((java.lang.invoke.CallSite) __robo_link.get())
                    .getTarget()
                    .invokeExact(receiver,
                            size);
        } catch (java.lang.Throwable throwable) {
            throw Linkage.<java.lang.RuntimeException>pass(
                    throwable);
        }
    }

    private static java.lang.invoke.MethodType newArraySiteType() {
        final java.lang.Class<?>[] __args = {CellInfoCdma$1.class,
                int.class};
        return java.lang.invoke.MethodType.methodType(
                android.telephony.CellInfoCdma[].class,
                __args);
    }

    /**
     * Cell 6: handle to the private newArray body, typed (CellInfoCdma$1, int)CellInfoCdma[] once
     * findSpecial adds the receiver.
     */
    private static java.lang.invoke.MethodHandle newArrayHandle() {
        Linkage __robo_link =
                Linkage.cells.get(6);
        if (__robo_link == null) {
            try {
                __robo_link = Linkage.keep(6,
                        java.lang.invoke.MethodHandles.lookup().findSpecial(
                                CellInfoCdma$1.class,
                                "$$robo$$android_telephony_CellInfoCdma_1$newArray",
                                newArrayType(),
                                CellInfoCdma$1.class),
                        null);
            } catch (java.lang.ReflectiveOperationException error) {
                __robo_link = Linkage.keep(6,
                        null,
                        Linkage.failure(error));
            } catch (java.lang.LinkageError error) {
                __robo_link = Linkage.keep(6,
                        null,
                        error);
            }
        }
        return (java.lang.invoke.MethodHandle) __robo_link.get();
    }

    private static java.lang.invoke.MethodType newArrayType() {
        final java.lang.Class<?>[] __args = {int.class};
        return java.lang.invoke.MethodType.methodType(
                android.telephony.CellInfoCdma[].class,
                __args);
    }

    /**
     * Links cell 7 through bootstrapInit instead of bootstrap, passing only the lookup, the name
     * "initializing" and (CellInfoCdma$1)Object. No body handle is passed, and the Object the
     * target returns becomes __robo_data__.
     */
    private static java.lang.Object siteInit(CellInfoCdma$1 receiver) {
        Linkage __robo_link =
                Linkage.cells.get(7);
        if (__robo_link == null) {
            try {
                __robo_link = Linkage.keep(7,
                        Linkage.site(
                                bootstrapInitHandle(),
                                java.lang.invoke.MethodHandles.lookup(),
                                "initializing",
                                initSiteType()),
                        null);
            } catch (java.lang.LinkageError error) {
                __robo_link = Linkage.keep(7,
                        null,
                        error);
            }
        }
        try {
            return (java.lang.Object) ((java.lang.invoke.CallSite) __robo_link.get())
                    .getTarget()
                    .invokeExact(receiver);
        } catch (java.lang.Throwable throwable) {
            throw Linkage.<java.lang.RuntimeException>pass(
                    throwable);
        }
    }

    /**
     * Cell 8: static handle to InvokeDynamicSupport.bootstrapInit, used only by siteInit.
     */
    private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
        Linkage __robo_link =
                Linkage.cells.get(8);
        if (__robo_link == null) {
            try {
                __robo_link = Linkage.keep(8,
                        java.lang.invoke.MethodHandles.lookup().findStatic(
                                org.robolectric.internal.bytecode.InvokeDynamicSupport.class,
                                "bootstrapInit",
                                bootstrapInitType()),
                        null);
            } catch (java.lang.ReflectiveOperationException error) {
                __robo_link = Linkage.keep(8,
                        null,
                        Linkage.failure(error));
            } catch (java.lang.LinkageError error) {
                __robo_link = Linkage.keep(8,
                        null,
                        error);
            }
        }
        return (java.lang.invoke.MethodHandle) __robo_link.get();
    }

    /**
     * Three parameters, matching the three arguments siteInit passes to site().
     */
    private static java.lang.invoke.MethodType bootstrapInitType() {
        final java.lang.Class<?>[] __args = {java.lang.invoke.MethodHandles.Lookup.class,
                java.lang.String.class,
                java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(
                java.lang.invoke.CallSite.class,
                __args);
    }

    /**
     * (CellInfoCdma$1)Object: the init site takes the receiver and returns the value stored as
     * __robo_data__.
     */
    private static java.lang.invoke.MethodType initSiteType() {
        final java.lang.Class<?>[] __args = {CellInfoCdma$1.class};
        return java.lang.invoke.MethodType.methodType(
                java.lang.Object.class,
                __args);
    }

    // Caches each linked call site or method handle, or the error from linking it, by cell index.
    private static final class Linkage {
        /**
         * Nine slots for indices 0 through 8. Indices 0, 3, 5 and 7 hold call sites, and 1, 2, 4,
         * 6 and 8 hold method handles. A slot is written at most once, since keep only sets an
         * empty slot.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(
                        9);

        /**
         * Every keep call in this class passes exactly one of value and error as non-null.
         */
        final java.lang.Object value;

        final java.lang.LinkageError error;

        Linkage(java.lang.Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet succeeds only on an empty slot, so the first result stored for index i
         * wins. The re-read returns that winner, which may be a success even when this caller's
         * attempt failed, or the reverse.
         */
        static Linkage keep(int i, java.lang.Object value,
                java.lang.LinkageError error) {
            cells.compareAndSet(i,
                    null,
                    new Linkage(value,
                            error));
            return cells.get(i);
        }

        /**
         * Throws the same cached error instance on every call, so its stack trace shows where it
         * was first created, not the current caller.
         */
        java.lang.Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap handle with args laid out as lookup, name, site type and then any
         * extras. It accepts only a CallSite whose target type equals args[2]. For example, a
         * target typed (CellInfoCdma$1)Object would fail the check against constructorType
         * (CellInfoCdma$1)void.
         */
        static java.lang.Object site(
                final java.lang.invoke.MethodHandle handle, Object... args) {
            try {
                final java.lang.Object result = handle.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    // Neither this exception nor the one below is an Error, so the Throwable catch
                    // wraps each in BootstrapMethodError, a LinkageError that callers cache.
                    throw new java.lang.ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            } catch (java.lang.Error error) {
                // Errors pass through unwrapped. Callers cache those that are LinkageErrors, while
                // any other Error propagates and leaves the cell empty, so the next call tries to
                // link again.
                throw error;
            } catch (java.lang.Throwable throwable) {
                throw new java.lang.BootstrapMethodError(throwable);
            }
        }

        static java.lang.Object constant(
                final java.lang.invoke.MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2
                        || handle.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                final java.lang.invoke.MethodHandle typed = java.lang.invoke.MethodHandles.identity(
                        (java.lang.Class<?>) args[2]);
                return typed.invoke(handle.invokeWithArguments(args));
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable throwable) {
                throw new java.lang.BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective lookup failure to the matching LinkageError. A LinkageError cause is
         * returned as is. Otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException map to IllegalAccessError, NoSuchMethodError and NoSuchFieldError,
         * and anything else becomes IncompatibleClassChangeError, each keeping the message.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException error) {
            if (error.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) error.getCause();
            }
            java.lang.LinkageError e = new java.lang.IncompatibleClassChangeError(error.getMessage());
            if (error instanceof java.lang.IllegalAccessException) {
                e = new java.lang.IllegalAccessError(error.getMessage());
            }
            if (error instanceof java.lang.NoSuchMethodException) {
                e = new java.lang.NoSuchMethodError(error.getMessage());
            }
            if (error instanceof java.lang.NoSuchFieldException) {
                e = new java.lang.NoSuchFieldError(error.getMessage());
            }
            // The cause is the reflective exception's own cause when it has one, otherwise the
            // exception itself. For example, a NoSuchMethodException with no cause becomes a
            // NoSuchMethodError caused by that exception.
            e.initCause(error.getCause() == null ? error : error.getCause());
            return e;
        }

        // Rethrows any throwable unchecked.
        static <T extends java.lang.Throwable> java.lang.RuntimeException pass(
                java.lang.Throwable t) throws T {
            // The cast to T is erased, so no check runs and checked throwables get through.
            // Callers fix T as RuntimeException and write throw before the call so the compiler
            // sees that path end.
            throw (T) t;
        }
    }
}
