/*
 * Builds ZenModeConfig objects from a Parcel and allocates ZenModeConfig arrays, as the
 * Parcelable.Creator for that type, but every public entry point runs through a cached call site
 * rather than calling its private body directly. Each public method hands off to a static helper.
 * The helper links a CallSite once through Robolectric's InvokeDynamicSupport, stores it in the
 * nine-slot Linkage table, and then invokes its target with the receiver as the first argument.
 * The private $$robo$$ methods hold the real bodies and reach the call sites only as bootstrap
 * arguments. The constructor must run $$robo$init before its own call site so that the per-object
 * data exists first.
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
public class ZenModeConfig$1 implements Parcelable.Creator<ZenModeConfig>, ShadowedObject {

    private void __constructor__() {
        $$robo$$android_service_notification_ZenModeConfig_1$__constructor__();
    }

    /**
     * Empty constructor body, bound by name in constructorHandle; renaming it turns the lookup
     * into a NoSuchMethodError that is cached in slot 2 and again in slot 0.
     */
    private void $$robo$$android_service_notification_ZenModeConfig_1$__constructor__() {
    }

    /**
     * Order matters: $$robo$init fills __robo_data__ first, and only then does invokeConstructor
     * link and run the constructor call site in slot 0.
     */
    ZenModeConfig$1() {
        $$robo$init();
        invokeConstructor(this);
    }

    /**
     * Passes this on as the receiver, because the call site's type lists the instance as its first
     * parameter.
     */
    @Override
    public android.service.notification.ZenModeConfig createFromParcel(android.os.Parcel parcel) {
        return createFromParcel(this, parcel);
    }

    /**
     * Real body of createFromParcel; reading the fields is left to the ZenModeConfig(Parcel)
     * constructor. It is reached only through the handle cached in slot 4, whose lookup names this
     * method by its exact string.
     */
    private final android.service.notification.ZenModeConfig $$robo$$android_service_notification_ZenModeConfig_1$createFromParcel(android.os.Parcel parcel) {
        return new android.service.notification.ZenModeConfig(parcel);
    }

    /**
     * Same hand-off as createFromParcel, but through the site in slot 5.
     */
    @Override
    public android.service.notification.ZenModeConfig[] newArray(int i) {
        return newArray(this, i);
    }

    /**
     * The length comes straight from i: 0 yields an empty array, and a negative value throws
     * NegativeArraySizeException, which pass rethrows unchanged to the caller of newArray.
     */
    private final android.service.notification.ZenModeConfig[] $$robo$$android_service_notification_ZenModeConfig_1$newArray(int i) {
        return new android.service.notification.ZenModeConfig[i];
    }

    /**
     * Per-object data produced by the initializing call site; transient keeps it out of Java
     * serialization, and it stays null until $$robo$init runs.
     */
    public transient Object __robo_data__;

    /**
     * The null check makes repeat calls harmless: a second call keeps the first value and does not
     * call initializing again.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = ZenModeConfig$1.initializing(this);
        }
    }

    /**
     * Returns null if read before $$robo$init has run.
     */
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Links slot 0 lazily. The bootstrap receives the lookup, the name "__constructor__", the type
     * (ZenModeConfig$1)void, the handle to the empty body and an int. site then checks that the
     * target has exactly that type. A LinkageError raised while linking is cached in slot 0 too,
     * so every later construction rethrows the same error instead of retrying.
     */
    private static void invokeConstructor(ZenModeConfig$1 realObject) {
        Linkage linkage = ZenModeConfig$1.Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = ZenModeConfig$1.Linkage.keep(
                    0,
                    ZenModeConfig$1.Linkage.site(
                        ZenModeConfig$1.bootstrapHandle(),
                        MethodHandles.lookup(),
                        "__constructor__",
                        ZenModeConfig$1.constructorType(),
                        ZenModeConfig$1.constructorHandle(),
                        0),
                    null);
            } catch (LinkageError error) {
                linkage = ZenModeConfig$1.Linkage.keep(0, null, error);
            }
        }
        // Without a cast, invokeExact expects (ZenModeConfig$1)void, matching constructorType;
        // anything the target throws, checked or not, escapes through pass without wrapping.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(realObject);
        } catch (Throwable thrown) {
            throw ZenModeConfig$1.Linkage.pass(thrown);
        }
    }

    /**
     * Looks up InvokeDynamicSupport.bootstrap once and shares it through slot 1 with the call
     * sites in slots 0, 3 and 5.
     */
    private static MethodHandle bootstrapHandle() {
        ZenModeConfig$1.Linkage linkage = ZenModeConfig$1.Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage =
                    ZenModeConfig$1.Linkage.keep(
                        1,
                        MethodHandles.lookup().findStatic(
                            InvokeDynamicSupport.class,
                            "bootstrap",
                            ZenModeConfig$1.bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                // A reflective failure such as NoSuchMethodException becomes the matching
                // LinkageError before caching, so get() can throw it unchecked.
                linkage =
                    ZenModeConfig$1.Linkage.keep(
                        1, null, ZenModeConfig$1.Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = ZenModeConfig$1.Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Must match the bootstrap's signature: lookup, name and call-site type, then the MethodHandle
     * and int that each site call passes after them.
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
     * The receiver is the only parameter because the handle from constructorHandle takes the
     * instance explicitly.
     */
    private static MethodType constructorType() {
        Class<?>[] parameters = {ZenModeConfig$1.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with ZenModeConfig$1 as the special caller binds the private body without
     * virtual dispatch. The handle's type is (ZenModeConfig$1)void, with the instance placed
     * before the declared ()void.
     */
    private static MethodHandle constructorHandle() {
        ZenModeConfig$1.Linkage linkage = ZenModeConfig$1.Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage =
                    ZenModeConfig$1.Linkage.keep(
                        2,
                        MethodHandles.lookup().findSpecial(
                            ZenModeConfig$1.class,
                            "$$robo$$android_service_notification_ZenModeConfig_1$__constructor__",
                            ZenModeConfig$1.voidNoArgsType(),
                            ZenModeConfig$1.class),
                        null);
            } catch (ReflectiveOperationException e) {
                linkage =
                    ZenModeConfig$1.Linkage.keep(
                        2, null, ZenModeConfig$1.Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = ZenModeConfig$1.Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType voidNoArgsType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 3 holds the linked site for createFromParcel, built like the one in invokeConstructor
     * but with type (ZenModeConfig$1, Parcel)ZenModeConfig.
     */
    private static android.service.notification.ZenModeConfig createFromParcel(
            ZenModeConfig$1 realObject, android.os.Parcel parcel) {
        ZenModeConfig$1.Linkage linkage =
            ZenModeConfig$1.Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage =
                    ZenModeConfig$1.Linkage.keep(
                        3,
                        ZenModeConfig$1.Linkage.site(
                            ZenModeConfig$1.bootstrapHandle(),
                            MethodHandles.lookup(),
                            "createFromParcel",
                            ZenModeConfig$1.createFromParcelType(),
                            ZenModeConfig$1.createFromParcelHandle(),
                            0),
                        null);
            } catch (LinkageError error) {
                linkage = ZenModeConfig$1.Linkage.keep(3, null, error);
            }
        }
        try {
            // The cast is part of the invokeExact call type; dropping or widening it makes the
            // call type differ from the target's and throws WrongMethodTypeException.
            return (android.service.notification.ZenModeConfig)
                ((CallSite) linkage.get()).getTarget().invokeExact(realObject, parcel);
        } catch (Throwable thrown) {
            throw ZenModeConfig$1.Linkage.pass(thrown);
        }
    }

    /**
     * This becomes args[2] in site, so the linked target must have exactly this type or linking
     * fails.
     */
    private static MethodType createFromParcelType() {
        Class<?>[] parameters = {ZenModeConfig$1.class, android.os.Parcel.class};
        return MethodType.methodType(android.service.notification.ZenModeConfig.class, parameters);
    }

    /**
     * Cached in slot 4 and passed to the bootstrap as the handle argument for the createFromParcel
     * site.
     */
    private static MethodHandle createFromParcelHandle() {
        ZenModeConfig$1.Linkage linkage = ZenModeConfig$1.Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage =
                    ZenModeConfig$1.Linkage.keep(
                        4,
                        MethodHandles.lookup().findSpecial(
                            ZenModeConfig$1.class,
                            "$$robo$$android_service_notification_ZenModeConfig_1$createFromParcel",
                            ZenModeConfig$1.createFromParcelImplType(),
                            ZenModeConfig$1.class),
                        null);
            } catch (ReflectiveOperationException e) {
                linkage =
                    ZenModeConfig$1.Linkage.keep(
                        4, null, ZenModeConfig$1.Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = ZenModeConfig$1.Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Declared type without the receiver; findSpecial prepends ZenModeConfig$1, giving
     * (ZenModeConfig$1, Parcel)ZenModeConfig to match createFromParcelType.
     */
    private static MethodType createFromParcelImplType() {
        Class<?>[] parameters = {android.os.Parcel.class};
        return MethodType.methodType(android.service.notification.ZenModeConfig.class, parameters);
    }

    /**
     * Slot 5 links newArray the same way; the length stays an unboxed int because the site type
     * declares int.
     */
    private static android.service.notification.ZenModeConfig[] newArray(
            ZenModeConfig$1 realObject, int i) {
        ZenModeConfig$1.Linkage linkage =
            ZenModeConfig$1.Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage =
                    ZenModeConfig$1.Linkage.keep(
                        5,
                        ZenModeConfig$1.Linkage.site(
                            ZenModeConfig$1.bootstrapHandle(),
                            MethodHandles.lookup(),
                            "newArray",
                            ZenModeConfig$1.newArrayType(),
                            ZenModeConfig$1.newArrayHandle(),
                            0),
                        null);
            } catch (LinkageError error) {
                linkage = ZenModeConfig$1.Linkage.keep(5, null, error);
            }
        }
        try {
            // As with createFromParcel, the array cast fixes the exact return type the call site
            // must have.
            return (android.service.notification.ZenModeConfig[])
                ((CallSite) linkage.get()).getTarget().invokeExact(realObject, i);
        } catch (Throwable thrown) {
            throw ZenModeConfig$1.Linkage.pass(thrown);
        }
    }

    private static MethodType newArrayType() {
        Class<?>[] parameters = {ZenModeConfig$1.class, int.class};
        return MethodType.methodType(
            android.service.notification.ZenModeConfig[].class, parameters);
    }

    /**
     * Cached in slot 6; the bound handle's type is (ZenModeConfig$1, int)ZenModeConfig[].
     */
    private static MethodHandle newArrayHandle() {
        ZenModeConfig$1.Linkage linkage = ZenModeConfig$1.Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage =
                    ZenModeConfig$1.Linkage.keep(
                        6,
                        MethodHandles.lookup().findSpecial(
                            ZenModeConfig$1.class,
                            "$$robo$$android_service_notification_ZenModeConfig_1$newArray",
                            ZenModeConfig$1.newArrayImplType(),
                            ZenModeConfig$1.class),
                        null);
            } catch (ReflectiveOperationException e) {
                linkage =
                    ZenModeConfig$1.Linkage.keep(
                        6, null, ZenModeConfig$1.Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = ZenModeConfig$1.Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType newArrayImplType() {
        Class<?>[] parameters = {int.class};
        return MethodType.methodType(
            android.service.notification.ZenModeConfig[].class, parameters);
    }

    /**
     * Uses bootstrapInit rather than bootstrap, passing only lookup, name and type, and caches the
     * site in slot 7.
     */
    private static Object initializing(ZenModeConfig$1 realObject) {
        ZenModeConfig$1.Linkage linkage = ZenModeConfig$1.Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage =
                    ZenModeConfig$1.Linkage.keep(
                        7,
                        ZenModeConfig$1.Linkage.site(
                            ZenModeConfig$1.bootstrapInitHandle(),
                            MethodHandles.lookup(),
                            "initializing",
                            ZenModeConfig$1.initializingType()),
                        null);
            } catch (LinkageError error) {
                linkage = ZenModeConfig$1.Linkage.keep(7, null, error);
            }
        }
        try {
            // The (Object) cast pins the invokeExact return type to Object, matching
            // initializingType.
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(realObject);
        } catch (Throwable thrown) {
            throw ZenModeConfig$1.Linkage.pass(thrown);
        }
    }

    /**
     * Kept in its own slot 8, apart from the bootstrap handle in slot 1; both are static methods
     * of InvokeDynamicSupport.
     */
    private static MethodHandle bootstrapInitHandle() {
        ZenModeConfig$1.Linkage linkage = ZenModeConfig$1.Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage =
                    ZenModeConfig$1.Linkage.keep(
                        8,
                        MethodHandles.lookup().findStatic(
                            InvokeDynamicSupport.class,
                            "bootstrapInit",
                            ZenModeConfig$1.bootstrapInitType()),
                        null);
            } catch (ReflectiveOperationException e) {
                linkage =
                    ZenModeConfig$1.Linkage.keep(
                        8, null, ZenModeConfig$1.Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = ZenModeConfig$1.Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Three parameters only, since the init site is linked with no extra arguments.
     */
    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        Class<?>[] parameters = {ZenModeConfig$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or handle, or the error raised while linking it.
    private static final class Linkage {
        /**
         * Nine slots, one for each index used above: 0, 3, 5 and 7 hold call sites, 1 and 8 hold
         * bootstrap handles, and 2, 4 and 6 hold handles to the private bodies.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets only the first of several racing threads store its Linkage.
         * The others drop theirs and return the stored one. For example, if two threads link slot
         * 3 at once, both build a site, one wins, and both invoke the winner's.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows a cached failure on every call rather than retrying the link.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args holds the lookup, the name, the MethodType and any extra arguments, and the target
         * check compares against args[2]. A non-CallSite result or a type mismatch becomes a
         * BootstrapMethodError wrapping the ClassCastException or WrongMethodTypeException. Errors
         * thrown by the bootstrap pass through unchanged, and callers cache them as LinkageErrors.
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
         * Turns a reflective lookup failure into an unchecked LinkageError. A LinkageError cause
         * is returned as is. Otherwise the three named exception kinds map to the error of the
         * same kind, anything else maps to IncompatibleClassChangeError, and the message is kept.
         * For example, NoSuchMethodException("x") with no cause gives NoSuchMethodError("x").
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
            // The exception itself, or its own cause if it has one, becomes the cause so that its
            // stack trace is kept.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            // T is inferred as RuntimeException where it is called, so this unchecked cast lets
            // checked exceptions escape; the RuntimeException return type only lets callers write
            // throw pass(e).
            throw (T) e;
        }
    }
}
