/*
 * Creates ZenModeConfig.ZenRule objects from a Parcel and allocates ZenRule arrays for the
 * Parcelable.Creator contract, dispatching each public call through a lazily linked call site. The
 * constructor, createFromParcel and newArray each delegate to a static helper. Each helper asks
 * InvokeDynamicSupport.bootstrap for a CallSite, stores the result or the failure in the shared
 * Linkage table, and invokes the target with the instance first. The private $$robo$$ methods
 * carry the actual bodies and are handed to the bootstrap as method handles. Construction runs
 * $$robo$init, which links a separate initializing site, before the constructor site.
 */
package android.service.notification;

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

@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ZenModeConfig$ZenRule$1 implements Parcelable.Creator<ZenModeConfig.ZenRule>, ShadowedObject {

    private void __constructor__() {
        $$robo$$android_service_notification_ZenModeConfig_ZenRule_1$__constructor__();
    }

    /**
     * Empty body that constructorHandle locates by its literal name; if the name changes, slot 2
     * caches a NoSuchMethodError and every construction fails with it.
     */
    private void $$robo$$android_service_notification_ZenModeConfig_ZenRule_1$__constructor__() {
    }

    /**
     * $$robo$init runs first so __robo_data__ is set before the constructor call site in slot 0 is
     * linked or invoked.
     */
    ZenModeConfig$ZenRule$1() {
        $$robo$init();
        invokeConstructor(this);
    }

    /**
     * Forwards to the static overload with this as the explicit receiver required by the call-site
     * type.
     */
    @Override
    public android.service.notification.ZenModeConfig.ZenRule createFromParcel(
            android.os.Parcel parcel) {
        return createFromParcel(this, parcel);
    }

    /**
     * Actual parsing step: it constructs a ZenRule from the parcel, and the parsing logic lives in
     * that constructor. Only the findSpecial handle in slot 4 calls this method.
     */
    private final android.service.notification.ZenModeConfig.ZenRule $$robo$$android_service_notification_ZenModeConfig_ZenRule_1$createFromParcel(
            android.os.Parcel parcel) {
        return new android.service.notification.ZenModeConfig.ZenRule(parcel);
    }

    /**
     * Forwards to the static overload backed by slot 5, in the same way as createFromParcel.
     */
    @Override
    public android.service.notification.ZenModeConfig.ZenRule[] newArray(int i) {
        return newArray(this, i);
    }

    /**
     * i is the array length: 0 gives an empty array, while a negative value throws
     * NegativeArraySizeException, and pass lets that reach the caller unwrapped.
     */
    private final android.service.notification.ZenModeConfig.ZenRule[] $$robo$$android_service_notification_ZenModeConfig_ZenRule_1$newArray(
            int i) {
        return new android.service.notification.ZenModeConfig.ZenRule[i];
    }

    /**
     * Holds whatever the initializing site returns for this instance; it is transient, so Java
     * serialization skips it, and it is null until $$robo$init sets it.
     */
    public transient Object __robo_data__;

    /**
     * Guarded by the null check, so calling it again leaves the existing value and does not invoke
     * the site in slot 7 a second time.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = ZenModeConfig$ZenRule$1.initializing(this);
        }
    }

    /**
     * Null if read before $$robo$init has stored a value.
     */
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * On first use this links slot 0. It passes the bootstrap the lookup, "__constructor__", the
     * type (ZenModeConfig$ZenRule$1)void, the handle from constructorHandle and an int. If linking
     * throws a LinkageError, that error is stored in slot 0, so each later constructor call throws
     * it again without another link attempt.
     */
    private static void invokeConstructor(ZenModeConfig$ZenRule$1 realObject) {
        ZenModeConfig$ZenRule$1.Linkage linkage = ZenModeConfig$ZenRule$1.Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage =
                    ZenModeConfig$ZenRule$1.Linkage.keep(
                        0,
                        ZenModeConfig$ZenRule$1.Linkage.site(
                            ZenModeConfig$ZenRule$1.bootstrapHandle(),
                            MethodHandles.lookup(),
                            "__constructor__",
                            ZenModeConfig$ZenRule$1.constructorType(),
                            ZenModeConfig$ZenRule$1.constructorHandle(),
                            0),
                        null);
            } catch (LinkageError error) {
                linkage = ZenModeConfig$ZenRule$1.Linkage.keep(0, null, error);
            }
        }
        // The uncast invokeExact call has type (ZenModeConfig$ZenRule$1)void, which must equal
        // constructorType; pass rethrows any failure from the target as it is.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(realObject);
        } catch (Throwable thrown) {
            throw ZenModeConfig$ZenRule$1.Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the handle to InvokeDynamicSupport.bootstrap, shared by the sites in slots 0,
     * 3 and 5.
     */
    private static MethodHandle bootstrapHandle() {
        ZenModeConfig$ZenRule$1.Linkage linkage = ZenModeConfig$ZenRule$1.Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage =
                    ZenModeConfig$ZenRule$1.Linkage.keep(
                        1,
                        MethodHandles.lookup().findStatic(
                            InvokeDynamicSupport.class,
                            "bootstrap",
                            ZenModeConfig$ZenRule$1.bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                // failure converts the reflective exception into a LinkageError, so the cached
                // entry can later be thrown from get() without a checked declaration.
                linkage =
                    ZenModeConfig$ZenRule$1.Linkage.keep(
                        1, null, ZenModeConfig$ZenRule$1.Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = ZenModeConfig$ZenRule$1.Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * The bootstrap takes a lookup, name and type followed by a MethodHandle and an int, which is
     * the order in which site forwards its arguments.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class,
            MethodHandle.class,
            int.class
        };
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The single parameter is the instance, which the handle built in constructorHandle expects as
     * its explicit first argument.
     */
    private static MethodType constructorType() {
        Class<?>[] parameters = {ZenModeConfig$ZenRule$1.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with this class as the special caller gives a non-virtual handle to the private
     * body. Its type is (ZenModeConfig$ZenRule$1)void: the receiver is added ahead of the empty
     * parameter list from voidNoArgsType.
     */
    private static MethodHandle constructorHandle() {
        ZenModeConfig$ZenRule$1.Linkage linkage = ZenModeConfig$ZenRule$1.Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage =
                    ZenModeConfig$ZenRule$1.Linkage.keep(
                        2,
                        MethodHandles.lookup().findSpecial(
                            ZenModeConfig$ZenRule$1.class,
                            "$$robo$$android_service_notification_ZenModeConfig_ZenRule_1$__constructor__",
                            ZenModeConfig$ZenRule$1.voidNoArgsType(),
                            ZenModeConfig$ZenRule$1.class),
                        null);
            } catch (ReflectiveOperationException e) {
                linkage =
                    ZenModeConfig$ZenRule$1.Linkage.keep(
                        2, null, ZenModeConfig$ZenRule$1.Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = ZenModeConfig$ZenRule$1.Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType voidNoArgsType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Links slot 3 with the name "createFromParcel" and the type (ZenModeConfig$ZenRule$1,
     * Parcel)ZenRule, caching either the site or the LinkageError.
     */
    private static android.service.notification.ZenModeConfig.ZenRule createFromParcel(
            ZenModeConfig$ZenRule$1 realObject, android.os.Parcel parcel) {
        ZenModeConfig$ZenRule$1.Linkage linkage =
            ZenModeConfig$ZenRule$1.Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage =
                    ZenModeConfig$ZenRule$1.Linkage.keep(
                        3,
                        ZenModeConfig$ZenRule$1.Linkage.site(
                            ZenModeConfig$ZenRule$1.bootstrapHandle(),
                            MethodHandles.lookup(),
                            "createFromParcel",
                            ZenModeConfig$ZenRule$1.createFromParcelType(),
                            ZenModeConfig$ZenRule$1.createFromParcelHandle(),
                            0),
                        null);
            } catch (LinkageError error) {
                linkage = ZenModeConfig$ZenRule$1.Linkage.keep(3, null, error);
            }
        }
        try {
            // invokeExact takes its return type from this cast; it must stay ZenRule exactly, or
            // the call type no longer matches the target and WrongMethodTypeException is thrown.
            return (android.service.notification.ZenModeConfig.ZenRule)
                ((CallSite) linkage.get()).getTarget().invokeExact(realObject, parcel);
        } catch (Throwable thrown) {
            throw ZenModeConfig$ZenRule$1.Linkage.pass(thrown);
        }
    }

    /**
     * Passed as args[2] to site, which rejects any call site whose target type is not identical to
     * this one.
     */
    private static MethodType createFromParcelType() {
        Class<?>[] parameters = {ZenModeConfig$ZenRule$1.class, android.os.Parcel.class};
        return MethodType.methodType(
            android.service.notification.ZenModeConfig.ZenRule.class, parameters);
    }

    /**
     * Slot 4 stores the handle for the private createFromParcel body, which becomes the
     * bootstrap's MethodHandle argument.
     */
    private static MethodHandle createFromParcelHandle() {
        ZenModeConfig$ZenRule$1.Linkage linkage = ZenModeConfig$ZenRule$1.Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage =
                    ZenModeConfig$ZenRule$1.Linkage.keep(
                        4,
                        MethodHandles.lookup().findSpecial(
                            ZenModeConfig$ZenRule$1.class,
                            "$$robo$$android_service_notification_ZenModeConfig_ZenRule_1$createFromParcel",
                            ZenModeConfig$ZenRule$1.createFromParcelImplType(),
                            ZenModeConfig$ZenRule$1.class),
                        null);
            } catch (ReflectiveOperationException e) {
                linkage =
                    ZenModeConfig$ZenRule$1.Linkage.keep(
                        4, null, ZenModeConfig$ZenRule$1.Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = ZenModeConfig$ZenRule$1.Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Receiver-free type of the private body; with the receiver added by findSpecial it equals
     * createFromParcelType, (ZenModeConfig$ZenRule$1, Parcel)ZenRule.
     */
    private static MethodType createFromParcelImplType() {
        Class<?>[] parameters = {android.os.Parcel.class};
        return MethodType.methodType(
            android.service.notification.ZenModeConfig.ZenRule.class, parameters);
    }

    /**
     * Links slot 5 for newArray; the int length is passed unboxed, as the declared site type
     * requires.
     */
    private static android.service.notification.ZenModeConfig.ZenRule[] newArray(
            ZenModeConfig$ZenRule$1 realObject, int i) {
        ZenModeConfig$ZenRule$1.Linkage linkage =
            ZenModeConfig$ZenRule$1.Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage =
                    ZenModeConfig$ZenRule$1.Linkage.keep(
                        5,
                        ZenModeConfig$ZenRule$1.Linkage.site(
                            ZenModeConfig$ZenRule$1.bootstrapHandle(),
                            MethodHandles.lookup(),
                            "newArray",
                            ZenModeConfig$ZenRule$1.newArrayType(),
                            ZenModeConfig$ZenRule$1.newArrayHandle(),
                            0),
                        null);
            } catch (LinkageError error) {
                linkage = ZenModeConfig$ZenRule$1.Linkage.keep(5, null, error);
            }
        }
        try {
            // The ZenRule[] cast fixes the exact return type that invokeExact checks against the
            // target.
            return (android.service.notification.ZenModeConfig.ZenRule[])
                ((CallSite) linkage.get()).getTarget().invokeExact(realObject, i);
        } catch (Throwable thrown) {
            throw ZenModeConfig$ZenRule$1.Linkage.pass(thrown);
        }
    }

    private static MethodType newArrayType() {
        Class<?>[] parameters = {ZenModeConfig$ZenRule$1.class, int.class};
        return MethodType.methodType(
            android.service.notification.ZenModeConfig.ZenRule[].class, parameters);
    }

    /**
     * Slot 6 caches the non-virtual handle to the private newArray body, typed
     * (ZenModeConfig$ZenRule$1, int)ZenRule[].
     */
    private static MethodHandle newArrayHandle() {
        ZenModeConfig$ZenRule$1.Linkage linkage = ZenModeConfig$ZenRule$1.Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage =
                    ZenModeConfig$ZenRule$1.Linkage.keep(
                        6,
                        MethodHandles.lookup().findSpecial(
                            ZenModeConfig$ZenRule$1.class,
                            "$$robo$$android_service_notification_ZenModeConfig_ZenRule_1$newArray",
                            ZenModeConfig$ZenRule$1.newArrayImplType(),
                            ZenModeConfig$ZenRule$1.class),
                        null);
            } catch (ReflectiveOperationException e) {
                linkage =
                    ZenModeConfig$ZenRule$1.Linkage.keep(
                        6, null, ZenModeConfig$ZenRule$1.Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = ZenModeConfig$ZenRule$1.Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Declared without the receiver; findSpecial inserts the instance in front to reach the site's
     * full type.
     */
    private static MethodType newArrayImplType() {
        Class<?>[] parameters = {int.class};
        return MethodType.methodType(
            android.service.notification.ZenModeConfig.ZenRule[].class, parameters);
    }

    /**
     * Unlike the other sites, this one is linked through bootstrapInit with just lookup, name and
     * type. The result, or a LinkageError, is cached in slot 7.
     */
    private static Object initializing(ZenModeConfig$ZenRule$1 realObject) {
        ZenModeConfig$ZenRule$1.Linkage linkage = ZenModeConfig$ZenRule$1.Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage =
                    ZenModeConfig$ZenRule$1.Linkage.keep(
                        7,
                        ZenModeConfig$ZenRule$1.Linkage.site(
                            ZenModeConfig$ZenRule$1.bootstrapInitHandle(),
                            MethodHandles.lookup(),
                            "initializing",
                            ZenModeConfig$ZenRule$1.initializingType()),
                        null);
            } catch (LinkageError error) {
                linkage = ZenModeConfig$ZenRule$1.Linkage.keep(7, null, error);
            }
        }
        try {
            // Casting to Object makes the invokeExact return type Object, which is what
            // initializingType declares.
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(realObject);
        } catch (Throwable thrown) {
            throw ZenModeConfig$ZenRule$1.Linkage.pass(thrown);
        }
    }

    /**
     * Slot 8 holds the handle to InvokeDynamicSupport.bootstrapInit, which only the initializing
     * site in slot 7 uses.
     */
    private static MethodHandle bootstrapInitHandle() {
        ZenModeConfig$ZenRule$1.Linkage linkage = ZenModeConfig$ZenRule$1.Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage =
                    ZenModeConfig$ZenRule$1.Linkage.keep(
                        8,
                        MethodHandles.lookup().findStatic(
                            InvokeDynamicSupport.class,
                            "bootstrapInit",
                            ZenModeConfig$ZenRule$1.bootstrapInitType()),
                        null);
            } catch (ReflectiveOperationException e) {
                linkage =
                    ZenModeConfig$ZenRule$1.Linkage.keep(
                        8, null, ZenModeConfig$ZenRule$1.Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = ZenModeConfig$ZenRule$1.Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Only three parameters, because the initializing site is linked without the extra handle and
     * int used by the other sites.
     */
    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        Class<?>[] parameters = {ZenModeConfig$ZenRule$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or handle, or the error raised while linking it.
    private static final class Linkage {
        /**
         * One slot per index used in this class, 0 through 8. Call sites sit at 0, 3, 5 and 7,
         * bootstrap handles at 1 and 8, and handles to the private bodies at 2, 4 and 6.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        /**
         * The linked site or handle; keep stores null here when the entry records an error.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first Linkage written to an empty slot is kept, and the stored entry is
         * returned to every caller. A thread that lost a race therefore uses the winner's site and
         * drops its own.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * If the entry recorded an error, this throws that same error object on every call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The bootstrap's result must be a CallSite whose target type equals args[2], the declared
         * MethodType. A failed check is wrapped in a BootstrapMethodError, as is any non-Error
         * throwable. An Error thrown by the bootstrap passes through unchanged.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(
                    bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Returns the cause directly if it is already a LinkageError. Otherwise it builds
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError for the matching exception
         * type, and IncompatibleClassChangeError for any other type, each with the same message.
         * For example, an IllegalAccessException("m") without a cause yields
         * IllegalAccessError("m") caused by that exception.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the exception's own cause if it has one, else the
            // exception, so the lookup failure stays visible in traces.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            // Because T is inferred as RuntimeException at the call sites, the compiler treats
            // this throw as unchecked. The declared RuntimeException return lets callers write
            // throw pass(thrown) so the method body still ends in a throw.
            throw (T) e;
        }
    }
}
