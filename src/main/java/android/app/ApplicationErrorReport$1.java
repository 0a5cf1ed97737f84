/*
 * Acts as the Parcelable.Creator for ApplicationErrorReport, building one from a Parcel or
 * allocating a typed array. Construction and both Creator methods run their private $$robo$$
 * bodies only through call sites linked on first use. A static invoke helper gets a shared
 * bootstrap handle from Robolectric's InvokeDynamicSupport and a findSpecial handle to the body,
 * links a CallSite through Linkage.site and then calls its target with invokeExact. The nested
 * Linkage table stores each slot's first result or failure for all instances, so a failure keeps
 * being rethrown. __robo_data__ is filled through a bootstrapInit site before the constructor site
 * runs.
 */
package android.app;

import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Keeps per-object data in __robo_data__ for the ShadowedObject accessor. The public Creator
 * methods reach the private bodies only through the linked call-site targets.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ApplicationErrorReport$1
        implements
                Parcelable.Creator<android.app.ApplicationErrorReport>,
                ShadowedObject {
    /**
     * Empty constructor body, found by constructorHandle under this exact name and the ()void
     * type. Changing either makes the lookup fail, and that failure is cached in slots 2 and 0.
     */
    private void $$robo$$android_app_ApplicationErrorReport_1$__constructor__() {}

    /**
     * Reached through the createFromParcel site; it passes the parcel to the
     * ApplicationErrorReport(Parcel) constructor.
     */
    private final android.app.ApplicationErrorReport $$robo$$android_app_ApplicationErrorReport_1$createFromParcel(
            android.os.Parcel in) {
        return new android.app.ApplicationErrorReport(in);
    }

    /**
     * Reached through the newArray site. It returns an array of null slots; size 0 gives an empty
     * array and a negative size throws NegativeArraySizeException.
     */
    private final android.app.ApplicationErrorReport[] $$robo$$android_app_ApplicationErrorReport_1$newArray(
            int size) {
        return new android.app.ApplicationErrorReport[size];
    }

    /**
     * Java serialization skips this transient field. While it is null, each $$robo$init call runs
     * the initializing site again.
     */
    public transient Object __robo_data__;

    private void __constructor__() {
        $$robo$$android_app_ApplicationErrorReport_1$__constructor__();
    }

    ApplicationErrorReport$1() {
        // Initialization has to come first, so that the data exists before the constructor site in
        // slot 0 is linked and called.
        $$robo$init();
        runConstructor(this);
    }

    public android.app.ApplicationErrorReport createFromParcel(android.os.Parcel in) {
        // The static helper receives this explicitly because the site type starts with the
        // receiver: (ApplicationErrorReport$1, Parcel)ApplicationErrorReport.
        return invokeCreateFromParcel(this, in);
    }

    public android.app.ApplicationErrorReport[] newArray(int size) {
        return invokeNewArray(this, size);
    }

    protected void $$robo$init() {
        // The null check guards the initializing call: once a non-null value is stored, further
        // calls do nothing.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    public Object $$robo$getData() {
        // Gives null before initialization, or when the initializing target produced null.
        return __robo_data__;
    }

    private static void runConstructor(ApplicationErrorReport$1 receiver$) {
        // Slot 0 stores the constructor site after the first construction. Later instances skip
        // linking and either invoke the stored site or rethrow the stored error.
        Linkage linkage$ = Linkage.cells.get(0);
        if (linkage$ == null) {
            try {
                // The argument order follows bootstrapType. Linkage.site then requires the
                // resulting target to have the type passed third, (ApplicationErrorReport$1)void.
                linkage$ =
                        Linkage.keep(
                                0,
                                Linkage.site(
                                        bootstrapHandle(),
                                        MethodHandles.lookup(),
                                        "__constructor__",
                                        constructorSiteType(),
                                        constructorHandle(),
                                        0),
                                null);
            } catch (LinkageError error$) {
                // Catches BootstrapMethodError from site and LinkageErrors rethrown by the handle
                // getters alike, and stores them in slot 0 so that no later construction retries.
                linkage$ = Linkage.keep(0, null, error$);
            }
        }
        // The receiver$ type and the discarded result make the symbolic type exactly
        // (ApplicationErrorReport$1)void, as invokeExact demands. Any throwable, checked or not,
        // leaves unchanged through pass.
        try {
            ((java.lang.invoke.CallSite) linkage$.get()).getTarget().invokeExact(receiver$);
        } catch (java.lang.Throwable thrown$) {
            throw Linkage.pass(thrown$);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        // Slot 1 is the single bootstrap handle shared by the constructor, createFromParcel and
        // newArray sites.
        Linkage linkage$ = Linkage.cells.get(1);
        if (linkage$ == null) {
            try {
                linkage$ =
                        Linkage.keep(
                                1,
                                (java.lang.invoke.MethodHandle)
                                        java.lang.invoke.MethodHandles.lookup()
                                                        .findStatic(
                                                                org.robolectric.internal.bytecode
                                                                        .InvokeDynamicSupport.class,
                                                                "bootstrap",
                                                                bootstrapType())
                                                ,
                                null);
            } catch (ReflectiveOperationException exception$) {
                // Reflective lookup failures become LinkageErrors through failure. For example,
                // IllegalAccessException becomes IllegalAccessError, so they can be cached like
                // any other link failure.
                linkage$ = Linkage.keep(1, null, Linkage.failure(exception$));
            } catch (LinkageError error$) {
                linkage$ = Linkage.keep(1, null, error$);
            }
        }
        // Returns the cached handle, or throws the cached error again; every call after a failure
        // throws the same error instance.
        return (java.lang.invoke.MethodHandle) linkage$.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        java.lang.Class lookupClass = java.lang.invoke.MethodHandles.Lookup.class;
        java.lang.Class nameClass = java.lang.String.class;
        java.lang.Class typeClass = java.lang.invoke.MethodType.class;
        java.lang.Class handleClass = java.lang.invoke.MethodHandle.class;
        java.lang.Class indexClass = java.lang.Integer.TYPE;
        // The five parameter types must match both the static bootstrap's declaration, which
        // findStatic checks exactly, and the five arguments handed to Linkage.site.
        java.lang.Class[] types$ = new java.lang.Class[] {lookupClass, nameClass, typeClass, handleClass, indexClass};
        java.lang.invoke.MethodType methodType =
                java.lang.invoke.MethodType.methodType(
                        java.lang.invoke.CallSite.class,
                        types$);
        return methodType;
    }

    private static java.lang.invoke.MethodType constructorSiteType() {
        java.lang.Class receiverClass = ApplicationErrorReport$1.class;
        java.lang.Class returnClass = void.class;
        // A lone receiver parameter, because the findSpecial handle for the instance body takes
        // the receiver ahead of its declared ()void parameters.
        java.lang.Class[] types$ = new java.lang.Class[] {receiverClass};
        java.lang.invoke.MethodType methodType =
                java.lang.invoke.MethodType.methodType(
                        returnClass,
                        types$);
        return methodType;
    }

    private static java.lang.invoke.MethodHandle constructorHandle() {
        // Slot 2: with this class as the special caller, findSpecial binds straight to the private
        // body, and the handle type becomes (ApplicationErrorReport$1)void.
        Linkage linkage$ = Linkage.cells.get(2);
        if (linkage$ == null) {
            try {
                linkage$ =
                        Linkage.keep(
                                2,
                                (java.lang.invoke.MethodHandle)
                                        java.lang.invoke.MethodHandles.lookup()
                                                        .findSpecial(
                                                                ApplicationErrorReport$1.class,
                                                                "$$robo$$android_app_ApplicationErrorReport_1$__constructor__",
                                                                noArgVoidType(),
                                                                ApplicationErrorReport$1.class)
                                                ,
                                null);
            } catch (ReflectiveOperationException exception$) {
                linkage$ = Linkage.keep(2, null, Linkage.failure(exception$));
            } catch (LinkageError error$) {
                linkage$ = Linkage.keep(2, null, error$);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage$.get();
    }

    private static java.lang.invoke.MethodType noArgVoidType() {
        // The empty parameter list is the private constructor body's declared shape before the
        // receiver is added.
        java.lang.Class[] types$ = new java.lang.Class[] {};
        java.lang.Class returnClass = void.class;
        java.lang.invoke.MethodType methodType =
                java.lang.invoke.MethodType.methodType(
                        returnClass,
                        types$);
        return methodType;
    }

    private static android.app.ApplicationErrorReport invokeCreateFromParcel(
            ApplicationErrorReport$1 receiver$,
            android.os.Parcel parcel) {
        // Slots 3 and 4 serve createFromParcel; linking, caching and rethrowing follow the same
        // pattern as the constructor site.
        Linkage linkage$ = Linkage.cells.get(3);
        if (linkage$ == null) {
            try {
                linkage$ =
                        Linkage.keep(
                                3,
                                Linkage.site(
                                        bootstrapHandle(),
                                        MethodHandles.lookup(),
                                        "createFromParcel",
                                        createFromParcelSiteType(),
                                        createFromParcelHandle(),
                                        0),
                                null);
            } catch (LinkageError error$) {
                linkage$ = Linkage.keep(3, null, error$);
            }
        }
        try {
            // invokeExact takes its return type from this cast, so it must stay
            // ApplicationErrorReport to equal the site type. Another type would throw
            // WrongMethodTypeException.
            return (android.app.ApplicationErrorReport)
                    ((java.lang.invoke.CallSite) linkage$.get())
                            .getTarget()
                            .invokeExact(receiver$, parcel);
        } catch (java.lang.Throwable thrown$) {
            throw Linkage.pass(thrown$);
        }
    }

    private static java.lang.invoke.MethodType createFromParcelSiteType() {
        java.lang.Class receiverClass = ApplicationErrorReport$1.class;
        java.lang.Class returnClass = android.app.ApplicationErrorReport.class;
        java.lang.Class parcelClass = android.os.Parcel.class;
        // (ApplicationErrorReport$1, Parcel)ApplicationErrorReport: the receiver is first and the
        // parcel second.
        java.lang.Class[] types$ = new java.lang.Class[] {receiverClass, parcelClass};
        java.lang.invoke.MethodType methodType =
                java.lang.invoke.MethodType.methodType(
                        returnClass,
                        types$);
        return methodType;
    }

    private static java.lang.invoke.MethodHandle createFromParcelHandle() {
        // Worked example: (Parcel)ApplicationErrorReport from createFromParcelType gains the
        // receiver and becomes (ApplicationErrorReport$1, Parcel)ApplicationErrorReport, the type
        // Linkage.site checks.
        Linkage linkage$ = Linkage.cells.get(4);
        if (linkage$ == null) {
            try {
                linkage$ =
                        Linkage.keep(
                                4,
                                (java.lang.invoke.MethodHandle)
                                        java.lang.invoke.MethodHandles.lookup()
                                                        .findSpecial(
                                                                ApplicationErrorReport$1.class,
                                                                "$$robo$$android_app_ApplicationErrorReport_1$createFromParcel",
                                                                createFromParcelType(),
                                                                ApplicationErrorReport$1
                                                                        .class)
                                                ,
                                null);
            } catch (ReflectiveOperationException exception$) {
                linkage$ = Linkage.keep(4, null, Linkage.failure(exception$));
            } catch (LinkageError error$) {
                linkage$ = Linkage.keep(4, null, error$);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage$.get();
    }

    private static java.lang.invoke.MethodType createFromParcelType() {
        java.lang.Class<?> parcelClass = android.os.Parcel.class;
        // The declared type of the private body, without the receiver that findSpecial adds.
        java.lang.Class<?>[] types$ = new java.lang.Class<?>[] {parcelClass};
        java.lang.invoke.MethodType methodType =
                java.lang.invoke.MethodType.methodType(
                        android.app.ApplicationErrorReport.class,
                        types$);
        return methodType;
    }

    private static android.app.ApplicationErrorReport[] invokeNewArray(
            ApplicationErrorReport$1 receiver$,
            int size) {
        // Slots 5 and 6 serve newArray. The primitive int is kept unboxed, because the site type
        // uses int and invokeExact allows no conversion.
        Linkage linkage$ = Linkage.cells.get(5);
        if (linkage$ == null) {
            try {
                linkage$ =
                        Linkage.keep(
                                5,
                                Linkage.site(
                                        bootstrapHandle(),
                                        MethodHandles.lookup(),
                                        "newArray",
                                        newArraySiteType(),
                                        newArrayHandle(),
                                        0),
                                null);
            } catch (LinkageError error$) {
                linkage$ = Linkage.keep(5, null, error$);
            }
        }
        try {
            return (android.app.ApplicationErrorReport[])
                    ((java.lang.invoke.CallSite) linkage$.get())
                            .getTarget()
                            .invokeExact(receiver$, size);
        } catch (java.lang.Throwable thrown$) {
            throw Linkage.pass(thrown$);
        }
    }

    private static java.lang.invoke.MethodType newArraySiteType() {
        java.lang.Class receiverClass = ApplicationErrorReport$1.class;
        java.lang.Class returnClass = android.app.ApplicationErrorReport[].class;
        java.lang.Class sizeClass = java.lang.Integer.TYPE;
        // Integer.TYPE here is primitive int, giving (ApplicationErrorReport$1,
        // int)ApplicationErrorReport[].
        java.lang.Class[] types$ = new java.lang.Class[] {receiverClass, sizeClass};
        java.lang.invoke.MethodType methodType =
                java.lang.invoke.MethodType.methodType(
                        returnClass,
                        types$);
        return methodType;
    }

    private static java.lang.invoke.MethodHandle newArrayHandle() {
        // Worked example: findSpecial turns (int)ApplicationErrorReport[] into
        // (ApplicationErrorReport$1, int)ApplicationErrorReport[], which equals newArraySiteType.
        Linkage linkage$ = Linkage.cells.get(6);
        if (linkage$ == null) {
            try {
                linkage$ =
                        Linkage.keep(
                                6,
                                (java.lang.invoke.MethodHandle)
                                        java.lang.invoke.MethodHandles.lookup()
                                                        .findSpecial(
                                                                ApplicationErrorReport$1.class,
                                                                "$$robo$$android_app_ApplicationErrorReport_1$newArray",
                                                                newArrayType(),
                                                                ApplicationErrorReport$1
                                                                        .class)
                                                ,
                                null);
            } catch (ReflectiveOperationException exception$) {
                linkage$ = Linkage.keep(6, null, Linkage.failure(exception$));
            } catch (LinkageError error$) {
                linkage$ = Linkage.keep(6, null, error$);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage$.get();
    }

    private static java.lang.invoke.MethodType newArrayType() {
        java.lang.Class sizeClass = java.lang.Integer.TYPE;
        java.lang.Class[] types$ = new java.lang.Class[] {sizeClass};
        java.lang.Class returnClass = android.app.ApplicationErrorReport[].class;
        java.lang.invoke.MethodType methodType =
                java.lang.invoke.MethodType.methodType(
                        returnClass,
                        types$);
        return methodType;
    }

    private static Object invokeInitializing(ApplicationErrorReport$1 receiver$) {
        // Slot 7 is linked through initHandle rather than bootstrapHandle, with only three
        // arguments: lookup, name and (ApplicationErrorReport$1)Object.
        Linkage linkage$ = Linkage.cells.get(7);
        if (linkage$ == null) {
            try {
                linkage$ =
                        Linkage.keep(
                                7,
                                Linkage.site(
                                        initHandle(),
                                        MethodHandles.lookup(),
                                        "initializing",
                                        initializingType()),
                                null);
            } catch (LinkageError error$) {
                linkage$ = Linkage.keep(7, null, error$);
            }
        }
        try {
            // The result is cast to Object to match the site's return type exactly. The caller
            // stores it in __robo_data__.
            return (java.lang.Object) ((java.lang.invoke.CallSite) linkage$.get()).getTarget()
                    .invokeExact(receiver$);
        } catch (java.lang.Throwable thrown$) {
            throw Linkage.pass(thrown$);
        }
    }

    private static java.lang.invoke.MethodHandle initHandle() {
        // Slot 8 keeps its own lookup, so a failure to find bootstrapInit is cached apart from
        // slot 1 and does not affect the other sites.
        Linkage linkage$ = Linkage.cells.get(8);
        if (linkage$ == null) {
            try {
                linkage$ =
                        Linkage.keep(
                                8,
                                (java.lang.invoke.MethodHandle)
                                        java.lang.invoke.MethodHandles.lookup()
                                                .findStatic(
                                                        org.robolectric.internal.bytecode
                                                                .InvokeDynamicSupport.class,
                                                        "bootstrapInit",
                                                        bootstrapInitType())
                                        ,
                                null);
            } catch (ReflectiveOperationException exception$) {
                linkage$ = Linkage.keep(8, null, Linkage.failure(exception$));
            } catch (LinkageError error$) {
                linkage$ = Linkage.keep(8, null, error$);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage$.get();
    }

    private static java.lang.invoke.MethodType bootstrapInitType() {
        java.lang.Class lookupClass = java.lang.invoke.MethodHandles.Lookup.class;
        java.lang.Class nameClass = java.lang.String.class;
        java.lang.Class typeClass = java.lang.invoke.MethodType.class;
        // Three parameters, (Lookup, String, MethodType)CallSite, matching the arguments
        // invokeInitializing supplies.
        java.lang.Class[] types$ = new java.lang.Class[] {lookupClass, nameClass, typeClass};
        java.lang.invoke.MethodType methodType =
                java.lang.invoke.MethodType.methodType(
                        java.lang.invoke.CallSite.class,
                        types$);
        return methodType;
    }

    private static java.lang.invoke.MethodType initializingType() {
        java.lang.Class receiverClass = ApplicationErrorReport$1.class;
        java.lang.Class returnClass = java.lang.Object.class;
        java.lang.Class[] types$ = new java.lang.Class[] {receiverClass};
        java.lang.invoke.MethodType methodType =
                java.lang.invoke.MethodType.methodType(
                        returnClass,
                        types$);
        return methodType;
    }

    /**
     * Each cell stores either a linked value or the LinkageError raised while linking it. The
     * cells are static and shared by every instance of the outer class.
     */
    private static final class Linkage {
        /**
         * Nine cells, one for each slot from 0 to 8 used by the helpers above.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

        final Object value;

        final java.lang.LinkageError error;

        Linkage(Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /** Stores a cell, ignoring racing losers, and returns the stored cell. */
        static Linkage keep(int index, Object value, java.lang.LinkageError error) {
            // Only the first cell stored in a slot survives. A thread that loses the compareAndSet
            // race reads back and returns the winning cell instead of its own.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs an invokedynamic bootstrap and checks that it yields a call site of the requested
         * type (the third argument).
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments[0] is the lookup, [1] the name and [2] the site type. Errors propagate
                // unchanged, while other throwables become BootstrapMethodError, a LinkageError
                // that callers store in their slot.
                Object linked = bootstrap.invokeWithArguments(arguments);
                if (!(linked instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // A non-CallSite result or a target of the wrong type is rejected, so invokeExact
                // later sees only the expected type.
                if (!((CallSite) linked).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return linked;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new java.lang.BootstrapMethodError(thrown);
            }
        }

        /** Runs a constant bootstrap and passes its result through the requested type (the third argument). */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new java.lang.BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError found as the cause is reused directly.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error =
                    new java.lang.IncompatibleClassChangeError(exception.getMessage());
            // The ifs test unrelated exception types, so at most one replaces the
            // IncompatibleClassChangeError default.
            if (exception instanceof IllegalAccessException) {
                error = new java.lang.IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new java.lang.NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new java.lang.NoSuchFieldError(exception.getMessage());
            }
            // The new error's cause is the inner cause when one exists, otherwise the reflective
            // exception itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Generic erasure makes this cast a no-op, so the throwable is rethrown as it is. The
         * RuntimeException return type exists only so that callers can write throw.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
