/*
 * Supplies the Parcelable.Creator for WifiKey, building a WifiKey from a Parcel or an array of a
 * given size, but never running that work directly. Each public entry point goes through a static
 * link method that lazily gets a CallSite from Robolectric's InvokeDynamicSupport, handing it a
 * method handle for the matching private $$robo$$ body, and then invokes whatever target that call
 * site holds. The constructor first fills __robo_data__ through an initializing call site and only
 * then runs its own linked body. All handles, call sites and linking errors sit in the static
 * Linkage cells, so each is kept once and shared by every instance and thread.
 */
package android.net;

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
 * Each public method and the constructor delegate to a static link method rather than to the
 * private bodies, so the call site's target decides what actually runs.
 */
@DoNotMock(
        "This class is final. "
                + "Consider either:\n"
                + "1. Using the real class.\n"
                + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
                + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow "
                + "for it")
public class WifiKey$1 implements Parcelable.Creator<WifiKey>, ShadowedObject {
    /**
     * Holds the object returned by the initializing call site and is read back through
     * $$robo$getData; it is assigned only while it is still null.
     */
    public transient java.lang.Object __robo_data__;

    /**
     * The body is empty, so the constructor call site linked in cell 0 reaches a no-op through
     * this handle.
     */
    private void $$robo$$android_net_WifiKey_1$__constructor__() {
    }

    private final WifiKey $$robo$$android_net_WifiKey_1$createFromParcel(final Parcel in) {
        // Reads a WifiKey through its two-argument constructor, passing null as the second
        // argument.
        return new WifiKey(in, null);
    }

    private final WifiKey[] $$robo$$android_net_WifiKey_1$newArray(final int size) {
        // A negative size throws NegativeArraySizeException, and a size of zero gives an empty
        // array.
        return new WifiKey[size];
    }

    private void __constructor__() {
        $$robo$$android_net_WifiKey_1$__constructor__();
    }

    /**
     * $$robo$init must run before linkConstructor so that __robo_data__ is already set when the
     * linked constructor body runs.
     */
    WifiKey$1() {
        this.$$robo$init();
        linkConstructor(this);
    }

    @Override
    public WifiKey createFromParcel(final Parcel parcel) {
        return linkCreateFromParcel(this, parcel);
    }

    @Override
    public WifiKey[] newArray(final int size) {
        return linkNewArray(this, size);
    }

    protected void $$robo$init() {
        // The null check means a repeated call keeps the existing data and does not run the
        // initializing call site again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInitializing(this);
        }
    }

    public java.lang.Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Cell 0 caches the constructor call site, whose bootstrap receives the lookup, the name, the
     * type (WifiKey$1)void, the target handle and the int 0.
     */
    private static void linkConstructor(WifiKey$1 instance) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.makeCallSite(bootstrapHandle(),
                                MethodHandles.lookup(), "__constructor__", constructorType(),
                                constructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                // Caching the error means every later construction rethrows the same LinkageError
                // instead of trying to link again.
                linkage = Linkage.keep(0, null, error);
            }
        }
        // makeCallSite has already checked that the target's type equals constructorType, so
        // invokeExact does not fail on a type mismatch.
        try {
            ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable t) {
            // pass rethrows t unchanged, checked exceptions included, so the failure of a linked
            // target reaches the caller as thrown.
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Cell 1 holds the handle to InvokeDynamicSupport.bootstrap, and the createFromParcel,
     * newArray and constructor call sites all share it.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup()
                        .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A lookup failure is turned into the matching LinkageError so that it can be
                // cached and rethrown like any other linking error.
                linkage = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class,
                new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class,
                        MethodHandle.class, int.class});
    }

    private static java.lang.invoke.MethodType constructorType() {
        return MethodType.methodType(Void.TYPE,
                new Class<?>[]{WifiKey$1.class});
    }

    /**
     * findSpecial with WifiKey$1 as the caller binds the private method without virtual dispatch
     * and adds the receiver as the first parameter. The declared ()void type therefore becomes
     * (WifiKey$1)void, which matches constructorType.
     */
    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(WifiKey$1.class,
                                "$$robo$$android_net_WifiKey_1$__constructor__", noArgsVoidType(),
                                WifiKey$1.class),
                        null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType noArgsVoidType() {
        return MethodType.methodType(Void.TYPE, new Class<?>[]{});
    }

    /**
     * Cell 3 caches this call site, and the parcel is passed on untouched, null included, to
     * whatever target the call site holds.
     */
    private static WifiKey linkCreateFromParcel(WifiKey$1 instance,
            android.os.Parcel parcel) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.makeCallSite(bootstrapHandle(),
                                MethodHandles.lookup(), "createFromParcel",
                                createFromParcelType(), createFromParcelHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            return (WifiKey) ((java.lang.invoke.CallSite) linkage.get()).getTarget()
                    .invokeExact(instance, parcel);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static java.lang.invoke.MethodType createFromParcelType() {
        return MethodType.methodType(WifiKey.class,
                new Class<?>[]{WifiKey$1.class, Parcel.class});
    }

    /**
     * Cell 4 holds this handle, and findSpecial makes its type (WifiKey$1, Parcel)WifiKey, which
     * matches createFromParcelType.
     */
    private static java.lang.invoke.MethodHandle createFromParcelHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(WifiKey$1.class,
                                "$$robo$$android_net_WifiKey_1$createFromParcel", parcelToWifiKeyType(),
                                WifiKey$1.class),
                        null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType parcelToWifiKeyType() {
        return MethodType.methodType(WifiKey.class, new Class<?>[]{Parcel.class});
    }

    /**
     * Cell 5 caches the newArray call site, and size reaches the target as it is given.
     */
    private static WifiKey[] linkNewArray(WifiKey$1 instance, int size) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.makeCallSite(bootstrapHandle(),
                                MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(),
                                0),
                        null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            return (WifiKey[]) ((java.lang.invoke.CallSite) linkage.get()).getTarget()
                    .invokeExact(instance, size);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    private static java.lang.invoke.MethodType newArrayType() {
        return MethodType.methodType(WifiKey[].class,
                new Class<?>[]{WifiKey$1.class, int.class});
    }

    /**
     * Cell 6 holds a handle of type (WifiKey$1, int)WifiKey[], once the receiver has been added to
     * intToArrayType.
     */
    private static java.lang.invoke.MethodHandle newArrayHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(WifiKey$1.class,
                                "$$robo$$android_net_WifiKey_1$newArray", intToArrayType(),
                                WifiKey$1.class),
                        null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType intToArrayType() {
        return MethodType.methodType(WifiKey[].class, new Class<?>[]{int.class});
    }

    /**
     * Cell 7 holds the initializing call site, and its bootstrap receives only the lookup, the
     * name and the type, with no target handle or int.
     */
    private static java.lang.Object linkInitializing(WifiKey$1 instance) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.makeCallSite(initBootstrapHandle(),
                                MethodHandles.lookup(), "initializing", initializingType()),
                        null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(7, null, error);
            }
        }
        try {
            return (java.lang.Object) ((java.lang.invoke.CallSite) linkage.get()).getTarget()
                    .invokeExact(instance);
        } catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }

    /**
     * Cell 8 holds the handle to InvokeDynamicSupport.bootstrapInit, whose three parameters match
     * the arguments passed in linkInitializing.
     */
    private static java.lang.invoke.MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, MethodHandles.lookup()
                        .findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(8, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static java.lang.invoke.MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class,
                new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static java.lang.invoke.MethodType initializingType() {
        return MethodType.methodType(Object.class,
                new Class<?>[]{WifiKey$1.class});
    }

    /** Caches each linked handle or call site, or the error hit while linking it. */
    private static final class Linkage {
        /**
         * Cells 0 to 8 are used as follows: the constructor site, the bootstrap handle, the
         * constructor handle, the createFromParcel site and handle, the newArray site and handle,
         * the initializing site and the init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int i, Object value, LinkageError error) {
            // compareAndSet lets only the first writer win. If two threads both link cell 3, both
            // get back the first stored Linkage, and the other result is thrown away.
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        Object get() {
            // A cached error is thrown again, as the same instance, on every call that reads this
            // cell.
            if (error != null) throw error;
            return value;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

        /**
         * A NoSuchMethodException with no cause becomes a NoSuchMethodError with the same message,
         * whose cause is the exception itself. If the cause is already a LinkageError, that cause
         * is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException roe) {
            if (roe.getCause() instanceof LinkageError) {
                return (LinkageError) roe.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(roe.getMessage());
            if (roe instanceof IllegalAccessException) error = new IllegalAccessError(roe.getMessage());
            if (roe instanceof NoSuchMethodException) error = new NoSuchMethodError(roe.getMessage());
            if (roe instanceof NoSuchFieldException) error = new NoSuchFieldError(roe.getMessage());
            error.initCause(roe.getCause() == null ? roe : roe.getCause());
            return error;
        }

        /**
         * bootstrapArgs[2] is always the expected MethodType, following the lookup and the name. A
         * result that is not a CallSite, or whose target type differs, raises an exception that is
         * wrapped in BootstrapMethodError.
         */
        static Object makeCallSite(MethodHandle bootstrap, Object... bootstrapArgs) {
            try {
                Object value = bootstrap.invokeWithArguments(bootstrapArgs);
                if (!(value instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) value).getTarget().type().equals(bootstrapArgs[2])) throw new WrongMethodTypeException();
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * The bootstrap must take a Lookup first and at least two parameters. Its result is passed
         * through an identity handle of the class given at bootstrapArgs[2], so a value of the
         * wrong type raises ClassCastException, which is wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... bootstrapArgs) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) bootstrapArgs[2]).invoke(bootstrap.invokeWithArguments(bootstrapArgs));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
    }
}
