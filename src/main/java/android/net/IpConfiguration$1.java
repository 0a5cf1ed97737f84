/*
 * Builds IpConfiguration objects from a Parcel under Robolectric. The constructor,
 * createFromParcel and newArray each reach their private $$robo$$ body only through a CallSite,
 * which is linked lazily by InvokeDynamicSupport. Linked sites, bootstrap handles and linkage
 * errors are cached in the nine shared slots of Linkage$.cells, so linking happens once per slot
 * for all instances. Construction first fills __robo_data__ through the "initializing" site, then
 * runs the constructor site.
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

@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class IpConfiguration$1 implements Parcelable.Creator<IpConfiguration>, ShadowedObject {
    /**
     * Holds the object returned by the initializing call site. $$robo$init sets it only when it is
     * null, and ShadowedObject callers read it through $$robo$getData.
     */
    public transient Object __robo_data__;

    /**
     * Holds no logic. The constructor site reaches it through the special handle cached in cell 2.
     */
    private void $$robo$$android_net_IpConfiguration_1$__constructor__() {}

    /**
     * Reads the assignment name, the proxy-settings name, the static IP configuration and then the
     * proxy, in that order, which must match how the parcel was written. Enum.valueOf throws
     * IllegalArgumentException for an unknown name and NullPointerException for a null string, so
     * a bad parcel fails before any Parcelable is read.
     */
    private final IpConfiguration $$robo$$android_net_IpConfiguration_1$createFromParcel(Parcel in) {
        IpConfiguration config = new IpConfiguration();
        config.ipAssignment = IpConfiguration.IpAssignment.valueOf(in.readString());
        config.proxySettings = IpConfiguration.ProxySettings.valueOf(in.readString());
        // readParcelable returns null when a null was written, so staticIpConfiguration and
        // httpProxy may both end up null. The null loader makes Parcel fall back to its default
        // class loader.
        config.staticIpConfiguration = (StaticIpConfiguration) in.readParcelable(null);
        config.httpProxy = (ProxyInfo) in.readParcelable(null);
        return config;
    }

    /**
     * Allocates an array of length size filled with nulls. A negative size throws
     * NegativeArraySizeException.
     */
    private final IpConfiguration[] $$robo$$android_net_IpConfiguration_1$newArray(int size) {
        return new IpConfiguration[size];
    }

    /**
     * Forwards to the empty original constructor body.
     */
    private void __constructor__() {
        $$robo$$android_net_IpConfiguration_1$__constructor__();
    }

    /**
     * The order matters: $$robo$init assigns __robo_data__ before site$0 runs the constructor body
     * through its call site.
     */
    IpConfiguration$1() {
        $$robo$init();
        site$0(this);
    }

    @Override
    public IpConfiguration createFromParcel(Parcel parcel) {
        return site$1(this, parcel);
    }

    @Override
    public IpConfiguration[] newArray(int i) {
        return site$2(this, i);
    }

    /**
     * The null check makes repeated calls harmless, since data already present is never replaced.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = site$3(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Cell 0 is linked on first use with the name "__constructor__", the type
     * (IpConfiguration$1)void, the private body's handle and the flag 0. A LinkageError is cached
     * in place of the site, so later calls rethrow it without relinking.
     */
    private static void site$0(IpConfiguration$1 receiver) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        // The site's target type was verified at link time, so invokeExact with one
        // IpConfiguration$1 argument and a void result matches. Throwables leave through
        // Linkage$.pass without wrapping.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle to InvokeDynamicSupport.bootstrap, which all three method sites
     * share.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are mapped to a LinkageError, so the cached entry rethrows a
                // JVM-style error.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The type of bootstrap: (Lookup, String, MethodType, MethodHandle, int)CallSite.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = {IpConfiguration$1.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 2. findSpecial on the private constructor body, with this class as the special caller,
     * returns a handle whose first parameter is the receiver, giving (IpConfiguration$1)void.
     */
    private static MethodHandle handle$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(IpConfiguration$1.class, "$$robo$$android_net_IpConfiguration_1$__constructor__",
                        type$2(), IpConfiguration$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$2() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 3 binds createFromParcel. The private (Parcel)IpConfiguration becomes
     * (IpConfiguration$1, Parcel)IpConfiguration once the receiver is prepended, which matches
     * type$3.
     */
    private static IpConfiguration site$1(IpConfiguration$1 receiver, Parcel parcel) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "createFromParcel", type$3(), handle$2(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (IpConfiguration) ((CallSite) linked.get()).getTarget().invokeExact(receiver, parcel);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$3() {
        Class<?>[] parameters = {IpConfiguration$1.class, Parcel.class};
        return MethodType.methodType(IpConfiguration.class, parameters);
    }

    /**
     * Cell 4 caches the special handle to the private parsing body.
     */
    private static MethodHandle handle$2() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(IpConfiguration$1.class, "$$robo$$android_net_IpConfiguration_1$createFromParcel",
                        type$4(), IpConfiguration$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$4() {
        Class<?>[] parameters = {Parcel.class};
        return MethodType.methodType(IpConfiguration.class, parameters);
    }

    /**
     * Cell 5 binds newArray with the type (IpConfiguration$1, int)IpConfiguration[], using the
     * handle from cell 6.
     */
    private static IpConfiguration[] site$2(IpConfiguration$1 receiver, int size) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "newArray", type$5(), handle$3(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            return (IpConfiguration[]) ((CallSite) linked.get()).getTarget().invokeExact(receiver, size);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$5() {
        Class<?>[] parameters = {IpConfiguration$1.class, int.class};
        return MethodType.methodType(IpConfiguration[].class, parameters);
    }

    private static MethodHandle handle$3() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(IpConfiguration$1.class, "$$robo$$android_net_IpConfiguration_1$newArray",
                        type$6(), IpConfiguration$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(6, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$6() {
        Class<?>[] parameters = {int.class};
        return MethodType.methodType(IpConfiguration[].class, parameters);
    }

    /**
     * Cell 7. bootstrapInit receives only a lookup, the name "initializing" and the type
     * (IpConfiguration$1)Object, with no original handle or flag. Whatever it links supplies
     * __robo_data__.
     */
    private static Object site$3(IpConfiguration$1 receiver) {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7, Linkage$.site(handle$4(), MethodHandles.lookup(), "initializing", type$8()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 8 holds bootstrapInit, whose three-parameter type$7 differs from the five-parameter
     * bootstrap.
     */
    private static MethodHandle handle$4() {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$7()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(8, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$7() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$8() {
        Class<?>[] parameters = {IpConfiguration$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily resolved call sites and method handles, cached per cell together with any linkage failure.
    private static final class Linkage$ {
        /**
         * One slot per index from 0 to 8. Every new site or handle needs its own index and a
         * longer array.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty slot. The value read back afterwards is what callers
         * use, so concurrent linkers agree on one entry even when their own attempt lost.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * Returns the cached site or handle, or throws the stored LinkageError each time it is
         * asked.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with a lookup, a name, a type and any extra arguments. It fails
         * with ClassCastException when the result is not a CallSite, and with
         * WrongMethodTypeException when the target type differs from arguments[2]. Any non-Error
         * throwable is rethrown wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Rejects a bootstrap with fewer than two parameters or without a leading Lookup.
         * Otherwise it invokes the bootstrap and converts the result to the class in arguments[2]
         * through MethodHandles.identity.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A cause that is already a LinkageError wins. Otherwise the exception type picks the
         * error, defaulting to IncompatibleClassChangeError, and the cause is set to the
         * exception's own cause when one exists, or else to the exception. Example: an
         * IllegalAccessException caused by X becomes an IllegalAccessError caused by X.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Throws the given throwable unchanged through an unchecked generic cast. Its declared
            // RuntimeException result exists only so callers can write it after throw.
            throw (T) thrown;
        }
    }
}
