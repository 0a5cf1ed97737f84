/*
 * Acts as the Parcelable.Creator for AppOpsManager.PackageOps: it reads one from a Parcel or
 * allocates a typed array, and the constructor and both Creator methods reach their private
 * $$robo$$ bodies only through lazily linked call sites. Each public entry passes the receiver and
 * arguments to a static helper. On first use the helper looks up a static bootstrap in
 * Robolectric's InvokeDynamicSupport, builds a findSpecial handle to the matching private body,
 * asks the bootstrap for a CallSite and calls its target with invokeExact. Handles, sites and link
 * failures are cached in the static Linkage table, which all instances share. Construction fills
 * __robo_data__ through a separate bootstrapInit site before it runs the constructor site.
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
 * Implements ShadowedObject by keeping per-object data in __robo_data__ and returning it from
 * $$robo$getData. The public createFromParcel and newArray reach the private bodies below only
 * through the targets of the call sites linked in this class.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class AppOpsManager$PackageOps$1
        implements
                Parcelable.Creator<android.app.AppOpsManager.PackageOps>,
                ShadowedObject {
    /**
     * Empty constructor body. constructorHandle binds to it by exact name and by the ()void type,
     * so renaming it or adding parameters makes linking fail with NoSuchMethodError, which is then
     * cached.
     */
    private void $$robo$$android_app_AppOpsManager_PackageOps_1$__constructor__() {}

    /**
     * Body reached through the createFromParcel call site; it builds the result with the
     * PackageOps(Parcel) constructor, passing the parcel straight through.
     */
    private final android.app.AppOpsManager.PackageOps $$robo$$android_app_AppOpsManager_PackageOps_1$createFromParcel(
            android.os.Parcel in) {
        return new android.app.AppOpsManager.PackageOps(in);
    }

    /**
     * Body reached through the newArray call site: size 0 gives an empty array, every slot starts
     * null, and a negative size throws NegativeArraySizeException.
     */
    private final android.app.AppOpsManager.PackageOps[] $$robo$$android_app_AppOpsManager_PackageOps_1$newArray(
            int size) {
        return new android.app.AppOpsManager.PackageOps[size];
    }

    /**
     * Transient, so Java serialization skips it. A null value means initialization has not
     * produced data yet, and $$robo$init will try again on its next call.
     */
    public transient Object __robo_data__;

    private void __constructor__() {
        $$robo$$android_app_AppOpsManager_PackageOps_1$__constructor__();
    }

    AppOpsManager$PackageOps$1() {
        // The data must be filled before runConstructor links and invokes the constructor site, so
        // these two calls have to stay in this order.
        $$robo$init();
        runConstructor(this);
    }

    public android.app.AppOpsManager.PackageOps createFromParcel(android.os.Parcel in) {
        // The helper takes this as its leading argument because the linked site type is
        // (AppOpsManager$PackageOps$1, Parcel)PackageOps, not the instance-method shape.
        return invokeCreateFromParcel(this, in);
    }

    public android.app.AppOpsManager.PackageOps[] newArray(int size) {
        return invokeNewArray(this, size);
    }

    protected void $$robo$init() {
        // Checking for null makes repeated calls cheap. The initializing site runs only while the
        // field is empty, so a target that returns null is called again on the next call.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    public Object $$robo$getData() {
        // Returns null if called before $$robo$init has stored a value, or if the initializing
        // target returned null.
        return __robo_data__;
    }

    private static void runConstructor(AppOpsManager$PackageOps$1 receiver$) {
        // Slot 0 caches the constructor call site. It is linked on the first construction, and
        // later constructions reuse it, or rethrow the stored error, without linking again.
        Linkage linkage$ = Linkage.cells.get(0);
        if (linkage$ == null) {
            try {
                // The arguments must match bootstrapType in order: lookup, name, site type, target
                // handle, then the int. Linkage.site checks the returned site's target type
                // against the third argument, (AppOpsManager$PackageOps$1)void.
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
                // Also catches a LinkageError rethrown by bootstrapHandle or constructorHandle. A
                // failure in either of those is then cached in slot 0 as well, so this path never
                // retries.
                linkage$ = Linkage.keep(0, null, error$);
            }
        }
        // invokeExact requires the call's static type to be exactly
        // (AppOpsManager$PackageOps$1)void, which the receiver$ parameter type and the unused
        // result give. Anything the target throws is rethrown unchanged through pass.
        try {
            ((java.lang.invoke.CallSite) linkage$.get()).getTarget().invokeExact(receiver$);
        } catch (java.lang.Throwable thrown$) {
            throw Linkage.pass(thrown$);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        // Slot 1 holds the bootstrap handle that the constructor, createFromParcel and newArray
        // sites (slots 0, 3 and 5) share, so it is looked up only once.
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
                // findStatic reports problems as reflective exceptions. failure turns them into
                // LinkageErrors so that keep can store them. For example, a missing bootstrap
                // method gives NoSuchMethodException, which is stored as NoSuchMethodError.
                linkage$ = Linkage.keep(1, null, Linkage.failure(exception$));
            } catch (LinkageError error$) {
                linkage$ = Linkage.keep(1, null, error$);
            }
        }
        // If an error was stored in this slot, get throws that same error object on this call and
        // on every later one.
        return (java.lang.invoke.MethodHandle) linkage$.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        java.lang.Class lookupClass = java.lang.invoke.MethodHandles.Lookup.class;
        java.lang.Class nameClass = java.lang.String.class;
        java.lang.Class typeClass = java.lang.invoke.MethodType.class;
        java.lang.Class handleClass = java.lang.invoke.MethodHandle.class;
        java.lang.Class indexClass = java.lang.Integer.TYPE;
        // Builds (Lookup, String, MethodType, MethodHandle, int)CallSite. findStatic needs an
        // exact match, so this must agree with the bootstrap's declared parameters and with the
        // five arguments passed to Linkage.site.
        java.lang.Class[] types$ = new java.lang.Class[] {lookupClass, nameClass, typeClass, handleClass, indexClass};
        java.lang.invoke.MethodType methodType =
                java.lang.invoke.MethodType.methodType(
                        java.lang.invoke.CallSite.class,
                        types$);
        return methodType;
    }

    private static java.lang.invoke.MethodType constructorSiteType() {
        java.lang.Class receiverClass = AppOpsManager$PackageOps$1.class;
        java.lang.Class returnClass = void.class;
        // The receiver is the only parameter because a findSpecial handle for an instance method
        // takes the receiver first. Adding it to ()void gives this site type.
        java.lang.Class[] types$ = new java.lang.Class[] {receiverClass};
        java.lang.invoke.MethodType methodType =
                java.lang.invoke.MethodType.methodType(
                        returnClass,
                        types$);
        return methodType;
    }

    private static java.lang.invoke.MethodHandle constructorHandle() {
        // findSpecial with this class as the special caller binds directly to the private body,
        // with no virtual dispatch. The resulting handle type is noArgVoidType with the receiver
        // added in front, matching constructorSiteType.
        Linkage linkage$ = Linkage.cells.get(2);
        if (linkage$ == null) {
            try {
                linkage$ =
                        Linkage.keep(
                                2,
                                (java.lang.invoke.MethodHandle)
                                        java.lang.invoke.MethodHandles.lookup()
                                                        .findSpecial(
                                                                AppOpsManager$PackageOps$1.class,
                                                                "$$robo$$android_app_AppOpsManager_PackageOps_1$__constructor__",
                                                                noArgVoidType(),
                                                                AppOpsManager$PackageOps$1.class)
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
        // ()void is the declared shape of the empty constructor body, without its receiver.
        java.lang.Class[] types$ = new java.lang.Class[] {};
        java.lang.Class returnClass = void.class;
        java.lang.invoke.MethodType methodType =
                java.lang.invoke.MethodType.methodType(
                        returnClass,
                        types$);
        return methodType;
    }

    private static android.app.AppOpsManager.PackageOps invokeCreateFromParcel(
            AppOpsManager$PackageOps$1 receiver$,
            android.os.Parcel parcel) {
        // Slots 3 and 4 hold the createFromParcel site and its target handle. The flow is the same
        // as in runConstructor, with one extra Parcel argument passed through.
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
            // The cast sets the symbolic return type of invokeExact to PackageOps. Because the
            // call type must equal the site type exactly, a different cast would throw
            // WrongMethodTypeException.
            return (android.app.AppOpsManager.PackageOps)
                    ((java.lang.invoke.CallSite) linkage$.get())
                            .getTarget()
                            .invokeExact(receiver$, parcel);
        } catch (java.lang.Throwable thrown$) {
            throw Linkage.pass(thrown$);
        }
    }

    private static java.lang.invoke.MethodType createFromParcelSiteType() {
        java.lang.Class receiverClass = AppOpsManager$PackageOps$1.class;
        java.lang.Class returnClass = android.app.AppOpsManager.PackageOps.class;
        java.lang.Class parcelClass = android.os.Parcel.class;
        // Site type (AppOpsManager$PackageOps$1, Parcel)PackageOps: the receiver comes first, then
        // the private body's one parameter.
        java.lang.Class[] types$ = new java.lang.Class[] {receiverClass, parcelClass};
        java.lang.invoke.MethodType methodType =
                java.lang.invoke.MethodType.methodType(
                        returnClass,
                        types$);
        return methodType;
    }

    private static java.lang.invoke.MethodHandle createFromParcelHandle() {
        // Worked example: findSpecial on createFromParcelType, (Parcel)PackageOps, returns a
        // handle of type (AppOpsManager$PackageOps$1, Parcel)PackageOps, which is exactly what
        // createFromParcelSiteType asks for.
        Linkage linkage$ = Linkage.cells.get(4);
        if (linkage$ == null) {
            try {
                linkage$ =
                        Linkage.keep(
                                4,
                                (java.lang.invoke.MethodHandle)
                                        java.lang.invoke.MethodHandles.lookup()
                                                        .findSpecial(
                                                                AppOpsManager$PackageOps$1.class,
                                                                "$$robo$$android_app_AppOpsManager_PackageOps_1$createFromParcel",
                                                                createFromParcelType(),
                                                                AppOpsManager$PackageOps$1.class)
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
        // Describes the private body as declared, without the receiver; findSpecial adds the
        // receiver itself.
        java.lang.Class<?>[] types$ = new java.lang.Class<?>[] {parcelClass};
        java.lang.invoke.MethodType methodType =
                java.lang.invoke.MethodType.methodType(
                        android.app.AppOpsManager.PackageOps.class,
                        types$);
        return methodType;
    }

    private static android.app.AppOpsManager.PackageOps[] invokeNewArray(
            AppOpsManager$PackageOps$1 receiver$,
            int size) {
        // Slots 5 and 6 hold the newArray site and handle. size stays a primitive int all the way
        // through, because boxing it to Integer would make the invokeExact type mismatch.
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
            return (android.app.AppOpsManager.PackageOps[])
                    ((java.lang.invoke.CallSite) linkage$.get())
                            .getTarget()
                            .invokeExact(receiver$, size);
        } catch (java.lang.Throwable thrown$) {
            throw Linkage.pass(thrown$);
        }
    }

    private static java.lang.invoke.MethodType newArraySiteType() {
        java.lang.Class receiverClass = AppOpsManager$PackageOps$1.class;
        java.lang.Class returnClass = android.app.AppOpsManager.PackageOps[].class;
        java.lang.Class sizeClass = java.lang.Integer.TYPE;
        // Site type (AppOpsManager$PackageOps$1, int)PackageOps[]; Integer.TYPE stands for the
        // primitive int, not the boxed class.
        java.lang.Class[] types$ = new java.lang.Class[] {receiverClass, sizeClass};
        java.lang.invoke.MethodType methodType =
                java.lang.invoke.MethodType.methodType(
                        returnClass,
                        types$);
        return methodType;
    }

    private static java.lang.invoke.MethodHandle newArrayHandle() {
        // Worked example: newArrayType, (int)PackageOps[], gains the receiver through findSpecial
        // and becomes (AppOpsManager$PackageOps$1, int)PackageOps[], matching newArraySiteType.
        Linkage linkage$ = Linkage.cells.get(6);
        if (linkage$ == null) {
            try {
                linkage$ =
                        Linkage.keep(
                                6,
                                (java.lang.invoke.MethodHandle)
                                        java.lang.invoke.MethodHandles.lookup()
                                                        .findSpecial(
                                                                AppOpsManager$PackageOps$1.class,
                                                                "$$robo$$android_app_AppOpsManager_PackageOps_1$newArray",
                                                                newArrayType(),
                                                                AppOpsManager$PackageOps$1.class)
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
        java.lang.Class returnClass = android.app.AppOpsManager.PackageOps[].class;
        java.lang.invoke.MethodType methodType =
                java.lang.invoke.MethodType.methodType(
                        returnClass,
                        types$);
        return methodType;
    }

    private static Object invokeInitializing(AppOpsManager$PackageOps$1 receiver$) {
        // Slots 7 and 8 use a separate bootstrap, bootstrapInit. It gets only lookup, name and
        // type, with no target handle and no int, and its site type is
        // (AppOpsManager$PackageOps$1)Object.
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
            // The Object cast matches the Object return in initializingType, as invokeExact
            // requires. Whatever the target returns becomes __robo_data__.
            return (java.lang.Object) ((java.lang.invoke.CallSite) linkage$.get()).getTarget()
                    .invokeExact(receiver$);
        } catch (java.lang.Throwable thrown$) {
            throw Linkage.pass(thrown$);
        }
    }

    private static java.lang.invoke.MethodHandle initHandle() {
        // Slot 8 is looked up independently of slot 1, so a missing bootstrapInit breaks only
        // initialization and never the other three sites.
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
        // (Lookup, String, MethodType)CallSite, matching the three arguments that
        // invokeInitializing passes to Linkage.site.
        java.lang.Class[] types$ = new java.lang.Class[] {lookupClass, nameClass, typeClass};
        java.lang.invoke.MethodType methodType =
                java.lang.invoke.MethodType.methodType(
                        java.lang.invoke.CallSite.class,
                        types$);
        return methodType;
    }

    private static java.lang.invoke.MethodType initializingType() {
        java.lang.Class receiverClass = AppOpsManager$PackageOps$1.class;
        java.lang.Class returnClass = java.lang.Object.class;
        java.lang.Class[] types$ = new java.lang.Class[] {receiverClass};
        java.lang.invoke.MethodType methodType =
                java.lang.invoke.MethodType.methodType(
                        returnClass,
                        types$);
        return methodType;
    }

    /**
     * Each cell holds either a linked value or the LinkageError from linking it. The table is
     * static, so every instance of the outer class shares one set of cells.
     */
    private static final class Linkage {
        /**
         * The length of 9 covers slots 0 through 8 used above. Any new slot needs a larger array.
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
            // compareAndSet installs a cell only into an empty slot. A thread that loses a race
            // gets the winner's cell from the get that follows, so all callers see one handle or
            // one error even if their own attempts differed.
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
                // The arguments are lookup, name and site type, with an optional handle and int
                // after them. Errors, including LinkageErrors, pass through as they are. Any other
                // throwable is wrapped in BootstrapMethodError, which is itself a LinkageError, so
                // the callers' catch stores it.
                Object linked = bootstrap.invokeWithArguments(arguments);
                if (!(linked instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Compares the target type with arguments[2]. A bootstrap that returns a site of
                // any other shape is rejected here rather than failing later inside invokeExact.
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
            // A LinkageError already present as the cause is returned as it is, not wrapped again.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error =
                    new java.lang.IncompatibleClassChangeError(exception.getMessage());
            // The three mappings are separate ifs, but these exception types are unrelated, so at
            // most one applies. Any other reflective exception stays an
            // IncompatibleClassChangeError.
            if (exception instanceof IllegalAccessException) {
                error = new java.lang.IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new java.lang.NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new java.lang.NoSuchFieldError(exception.getMessage());
            }
            // The cause chain skips one level when possible: it points at the exception's own
            // cause if there is one, otherwise at the exception.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * The cast to T is erased, so the throwable, checked or not, is rethrown unchanged. The
         * RuntimeException return type only lets callers write throw Linkage.pass(...), and the
         * method never returns.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
