/*
 * Parcelable creator for SmsCbCmasInfo in which the constructor, createFromParcel and newArray
 * each reach their private $$robo$$-prefixed body only through a CallSite built by Robolectric's
 * InvokeDynamicSupport. Linking is lazy: the first call of each static invoke* helper asks the
 * bootstrap for a site, checks its type, and stores it (or the LinkageError that stopped it) in
 * the static Linkage.cells array that all instances share. The bootstrap and target handles the
 * sites need are cached the same way in their own slots. Construction first fills __robo_data__
 * via the initializing site and then runs the constructor site.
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

/**
 * DoNotMock is an Error Prone annotation whose message is shown to tests that try to mock this
 * type; ShadowedObject is satisfied by $$robo$getData.
 */
@DoNotMock("This class is final. Consider either:\n" +
      "1. Using the real class.\n" +
      "2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
      "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SmsCbCmasInfo$1 implements Parcelable.Creator<SmsCbCmasInfo>, ShadowedObject {
    /**
     * Holds what the initializing call site returned for this instance; being transient, Java
     * serialization skips it.
     */
    public transient Object __robo_data__;
    /**
     * No-op body reached only through the handle in slot 2 and the constructor site in slot 0.
     */
    private void $$robo$$android_telephony_SmsCbCmasInfo_1$__constructor__() {
    }

    /**
     * Hands the whole parcel to the SmsCbCmasInfo constructor, which does the reading, so how far
     * the parcel advances is decided there.
     */
    private final SmsCbCmasInfo $$robo$$android_telephony_SmsCbCmasInfo_1$createFromParcel(Parcel in) {
        return new SmsCbCmasInfo(in);
    }

    /**
     * Body behind the newArray site; size 0 yields an empty array, and a negative size throws
     * NegativeArraySizeException up through Linkage.pass.
     */
    private final SmsCbCmasInfo[] $$robo$$android_telephony_SmsCbCmasInfo_1$newArray(int size) {
        return new SmsCbCmasInfo[size];
    }

    private void __constructor__() {
        $$robo$$android_telephony_SmsCbCmasInfo_1$__constructor__();
    }

    /**
     * $$robo$init comes before invokeConstructor, so the data field is set before the constructor
     * site runs its target.
     */
    SmsCbCmasInfo$1() {
        $$robo$init();
        invokeConstructor(this);
    }

    /**
     * Goes through slot 3's call site; the private body runs only as that site's target.
     */
    @Override
    public SmsCbCmasInfo createFromParcel(Parcel parcel) {
        return invokeCreateFromParcel(this, parcel);
    }

    @Override
    public SmsCbCmasInfo[] newArray(int size) {
        return invokeNewArray(this, size);
    }

    /**
     * Guarded by a null check, so the initializing site runs at most once per instance unless it
     * returned null.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * First call links slot 0: site gets the bootstrap handle, a lookup, the name __constructor__,
     * the expected type (SmsCbCmasInfo$1)void, the no-op body's handle and 0 for the bootstrap's
     * int parameter. A LinkageError here, including one cached earlier in slot 1 or 2 and rethrown
     * by get, is itself cached in slot 0, so later constructions fail at once with that error;
     * other Errors leave slot 0 empty for a retry.
     */
    private static void invokeConstructor(SmsCbCmasInfo$1 instance) {
        Linkage entry = Linkage.cells.get(0);
        if (entry == null) {
            try {
                entry = Linkage
                    .keep(
                        0,
                        Linkage.site(bootstrapHandle(),
                            MethodHandles.lookup(),
                            "__constructor__",
                            constructorType(),
                            constructorHandle(),
                            0),
                        null);
            } catch (LinkageError failure) {
                entry = Linkage.keep(0, null, failure);
            }
        }
        // Called as a statement so the invokeExact type is (SmsCbCmasInfo$1)void, exactly the
        // target's type; any throwable comes out through pass unchanged.
        try {
            ((CallSite) entry.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Finds InvokeDynamicSupport.bootstrap once into slot 1 for the three bootstrap-built sites;
     * reflective failures are converted by failure before caching.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage entry = Linkage.cells.get(1);
        if (entry == null) {
            try {
                entry = Linkage
                    .keep(
                        1,
                        MethodHandles
                            .lookup()
                            .findStatic(
                                InvokeDynamicSupport.class,
                                "bootstrap",
                                bootstrapType()),
                        null);
            } catch (ReflectiveOperationException failure) {
                entry = Linkage.keep(1, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                entry = Linkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) entry.get();
    }

    /**
     * The parameters follow what the JVM gives every bootstrap (lookup, name, type) plus the
     * target handle and an int; a mismatch makes findStatic fail, and the slot then caches a
     * NoSuchMethodError.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class,
            MethodHandle.class,
            int.class
        };
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class[] parameters = new Class[]{SmsCbCmasInfo$1.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with SmsCbCmasInfo$1 as the special caller reaches the private method directly;
     * the receiver becomes the first parameter, turning ()void into (SmsCbCmasInfo$1)void, the
     * type constructorType describes.
     */
    private static MethodHandle constructorHandle() {
        Linkage entry = Linkage.cells.get(2);
        if (entry == null) {
            try {
                entry = Linkage
                    .keep(
                        2,
                        MethodHandles
                            .lookup()
                            .findSpecial(
                                SmsCbCmasInfo$1.class,
                                "$$robo$$android_telephony_SmsCbCmasInfo_1$__constructor__",
                                noArgVoidType(),
                                SmsCbCmasInfo$1.class),
                        null);
            } catch (ReflectiveOperationException failure) {
                entry = Linkage.keep(2, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                entry = Linkage.keep(2, null, failure);
            }
        }
        return (MethodHandle) entry.get();
    }

    private static MethodType noArgVoidType() {
        Class[] parameters = new Class[]{};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Links slot 3 like invokeConstructor. For example, createFromParcelType is
     * (Parcel)SmsCbCmasInfo, findSpecial prepends the receiver to give (SmsCbCmasInfo$1,
     * Parcel)SmsCbCmasInfo, and site rejects a returned site whose target type is anything else.
     */
    private static SmsCbCmasInfo invokeCreateFromParcel(SmsCbCmasInfo$1 instance, Parcel in) {
        Linkage entry = Linkage.cells.get(3);
        if (entry == null) {
            try {
                entry = Linkage
                    .keep(
                        3,
                        Linkage.site(bootstrapHandle(),
                            MethodHandles.lookup(),
                            "createFromParcel",
                            createFromParcelSiteType(),
                            createFromParcelHandle(),
                            0),
                        null);
            } catch (LinkageError failure) {
                entry = Linkage.keep(3, null, failure);
            }
        }
        // The SmsCbCmasInfo cast sets the return type in the invokeExact call type; without it the
        // call would be typed as returning Object and fail with WrongMethodTypeException.
        try {
            return (SmsCbCmasInfo) ((CallSite) entry.get()).getTarget().invokeExact(instance, in);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType createFromParcelSiteType() {
        Class[] parameters = new Class[]{SmsCbCmasInfo$1.class, Parcel.class};
        return MethodType.methodType(SmsCbCmasInfo.class, parameters);
    }

    private static MethodHandle createFromParcelHandle() {
        Linkage entry = Linkage.cells.get(4);
        if (entry == null) {
            try {
                entry = Linkage
                    .keep(
                        4,
                        MethodHandles
                            .lookup()
                            .findSpecial(
                                SmsCbCmasInfo$1.class,
                                "$$robo$$android_telephony_SmsCbCmasInfo_1$createFromParcel",
                                createFromParcelType(),
                                SmsCbCmasInfo$1.class),
                        null);
            } catch (ReflectiveOperationException failure) {
                entry = Linkage.keep(4, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                entry = Linkage.keep(4, null, failure);
            }
        }
        return (MethodHandle) entry.get();
    }

    private static MethodType createFromParcelType() {
        Class[] parameters = new Class[]{Parcel.class};
        return MethodType.methodType(SmsCbCmasInfo.class, parameters);
    }

    /**
     * Slot 5 is linked as in invokeCreateFromParcel, naming newArray and using the handle in slot
     * 6.
     */
    private static SmsCbCmasInfo[] invokeNewArray(SmsCbCmasInfo$1 instance, int size) {
        Linkage entry = Linkage.cells.get(5);
        if (entry == null) {
            try {
                entry = Linkage
                    .keep(
                        5,
                        Linkage.site(bootstrapHandle(),
                            MethodHandles.lookup(),
                            "newArray",
                            newArraySiteType(),
                            newArrayHandle(),
                            0),
                        null);
            } catch (LinkageError failure) {
                entry = Linkage.keep(5, null, failure);
            }
        }
        // size is passed as a primitive int, so the call type is (SmsCbCmasInfo$1,
        // int)SmsCbCmasInfo[], matching newArraySiteType.
        try {
            return (SmsCbCmasInfo[]) ((CallSite) entry.get()).getTarget().invokeExact(instance,
                    size);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType newArraySiteType() {
        Class[] parameters = new Class[]{SmsCbCmasInfo$1.class, int.class};
        return MethodType.methodType(SmsCbCmasInfo[].class, parameters);
    }

    private static MethodHandle newArrayHandle() {
        Linkage entry = Linkage.cells.get(6);
        if (entry == null) {
            try {
                entry = Linkage
                    .keep(
                        6,
                        MethodHandles
                            .lookup()
                            .findSpecial(
                                SmsCbCmasInfo$1.class,
                                "$$robo$$android_telephony_SmsCbCmasInfo_1$newArray",
                                newArrayType(),
                                SmsCbCmasInfo$1.class),
                        null);
            } catch (ReflectiveOperationException failure) {
                entry = Linkage.keep(6, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                entry = Linkage.keep(6, null, failure);
            }
        }
        return (MethodHandle) entry.get();
    }

    private static MethodType newArrayType() {
        Class[] parameters = new Class[]{int.class};
        return MethodType.methodType(SmsCbCmasInfo[].class, parameters);
    }

    /**
     * Slot 7 uses bootstrapInit, which receives only the lookup, the name initializing and the
     * type (SmsCbCmasInfo$1)Object; no target handle or int is passed.
     */
    private static Object invokeInitializing(SmsCbCmasInfo$1 instance) {
        Linkage entry = Linkage.cells.get(7);
        if (entry == null) {
            try {
                entry = Linkage
                    .keep(
                        7,
                        Linkage
                            .site(bootstrapInitHandle(),
                                MethodHandles.lookup(),
                                "initializing",
                                initializingType()),
                        null);
            } catch (LinkageError failure) {
                entry = Linkage.keep(7, null, failure);
            }
        }
        try {
            return (Object) ((CallSite) entry.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Caches InvokeDynamicSupport.bootstrapInit in slot 8; lookup failures are cached as
     * LinkageErrors exactly as in slot 1.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage entry = Linkage.cells.get(8);
        if (entry == null) {
            try {
                entry = Linkage
                    .keep(8,
                        MethodHandles.lookup()
                            .findStatic(
                                InvokeDynamicSupport.class,
                                "bootstrapInit",
                                bootstrapInitType()),
                        null);
            } catch (ReflectiveOperationException failure) {
                entry = Linkage.keep(8, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                entry = Linkage.keep(8, null, failure);
            }
        }
        return (MethodHandle) entry.get();
    }

    private static MethodType bootstrapInitType() {
        Class[] parameters = new Class[]{
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class
        };
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        Class[] parameters = new Class[]{SmsCbCmasInfo$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /** Caches, per cell, either a resolved call site or handle, or the error raised while linking it. */
    private static final class Linkage {
        /**
         * Indices 0 to 8 hold call sites in 0, 3, 5 and 7, bootstrap handles in 1 and 8, and body
         * handles in 2, 4 and 6. A null slot is not yet linked; once filled, a slot never changes,
         * since keep only writes into null.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

        final Object value;

        /**
         * Set when linking failed, in which case get throws it.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * A slot already filled by another thread is left alone and that thread's entry is
         * returned, so all racing callers agree on one site or one error.
         */
        static Linkage keep(int at, Object value, LinkageError error) {
            cells.compareAndSet(at, null, new Linkage(value, error));
            return (Linkage) Linkage.cells.get(at);
        }

        /**
         * The cached error is thrown as the same object each time, keeping the stack trace of the
         * first failed link.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Validates the bootstrap result against arguments[2], the requested site type.
         * ClassCastException and WrongMethodTypeException from those checks, and checked
         * exceptions from the bootstrap, become BootstrapMethodError, a LinkageError the callers
         * cache; Errors are rethrown untouched.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles
                    .identity((Class) arguments[2])
                    .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Converts a ReflectiveOperationException into a LinkageError for caching. A LinkageError
         * cause wins; otherwise the later checks override the IncompatibleClassChangeError
         * default, so a NoSuchMethodException, for example, becomes NoSuchMethodError with the
         * same message. Its cause is the original cause, or the exception itself if there is none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError mapped = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                mapped = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                mapped = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                mapped = new NoSuchFieldError(thrown.getMessage());
            }
            mapped.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return mapped;
        }

        /**
         * The cast to the erased T is not checked, so checked throwables from invokeExact leave
         * unwrapped; the RuntimeException return type exists only so callers can write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
