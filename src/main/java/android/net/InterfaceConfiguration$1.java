/*
 * Implements the Parcelable creator for InterfaceConfiguration under Robolectric. The constructor,
 * createFromParcel and newArray each forward to a static site$ method, which links a CallSite
 * through InvokeDynamicSupport.bootstrap on first use and then invokes its target. The bootstrap
 * is handed the matching private $$robo$$ method, which holds the real logic, as its original
 * target. Method handles, call sites and any linkage error live in the nine slots of
 * Linkage$.cells and are shared by every instance and thread. The constructor fills __robo_data__
 * through the "initializing" call site before it runs the constructor site.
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
public class InterfaceConfiguration$1 implements Parcelable.Creator<InterfaceConfiguration>, ShadowedObject {
    /**
     * Per-instance data returned by the initializing call site. It is transient, so Java
     * serialization skips it, and $$robo$init writes it only while it is still null.
     */
    public transient Object __robo_data__;

    /**
     * Empty body, since the creator keeps no state of its own. The constructor call site built in
     * site$0 targets this method through the handle in cell 2.
     */
    private void $$robo$$android_net_InterfaceConfiguration_1$__constructor__() {}

    /**
     * Reads in a fixed order: the hardware address string, a presence byte, the LinkAddress when
     * that byte is 1, then a count and that many flag strings. Example: a parcel holding "aa",
     * byte 0, int 2, "up", "running" yields mHwAddr "aa", mAddr left as constructed, and two flags
     * added in that order.
     */
    private final InterfaceConfiguration $$robo$$android_net_InterfaceConfiguration_1$createFromParcel(Parcel in) {
        InterfaceConfiguration info = new InterfaceConfiguration();
        info.mHwAddr = in.readString();
        // Any byte other than 1, including 0, means no address follows, so nothing is read for it
        // and the next read is the flag count.
        if (in.readByte() == 1) {
            // With a null class loader, Parcel uses its default loader to create the LinkAddress.
            info.mAddr = (LinkAddress) in.readParcelable(null);
        }
        // A count of zero or below skips the loop, which leaves mFlags exactly as the new object
        // starts.
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            info.mFlags.add(in.readString());
        }
        return info;
    }

    /**
     * Returns an array of nulls of the requested length. A negative size throws
     * NegativeArraySizeException.
     */
    private final InterfaceConfiguration[] $$robo$$android_net_InterfaceConfiguration_1$newArray(int size) {
        return new InterfaceConfiguration[size];
    }

    /**
     * Delegates straight to the empty original constructor body.
     */
    private void __constructor__() {
        $$robo$$android_net_InterfaceConfiguration_1$__constructor__();
    }

    /**
     * Runs $$robo$init first, so __robo_data__ is assigned before site$0 dispatches the
     * constructor body through its call site.
     */
    InterfaceConfiguration$1() {
        $$robo$init();
        site$0(this);
    }

    @Override
    public InterfaceConfiguration createFromParcel(Parcel parcel) {
        return site$1(this, parcel);
    }

    @Override
    public InterfaceConfiguration[] newArray(int i) {
        return site$2(this, i);
    }

    /**
     * Protected and guarded by a null check, so a second call after construction leaves the
     * existing data untouched.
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
     * Cell 0. The first call builds the constructor site from the name "__constructor__", the type
     * (InterfaceConfiguration$1)void, the handle to the private empty body and the flag 0. A
     * LinkageError raised while linking is stored, so every later call rethrows that same error
     * instead of retrying.
     */
    private static void site$0(InterfaceConfiguration$1 receiver) {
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
        // invokeExact needs the static argument and return types to match the site type exactly,
        // which Linkage$.site already checked at link time. Any throwable from the target, checked
        // ones included, escapes unwrapped through Linkage$.pass.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the shared handle to InvokeDynamicSupport.bootstrap, used by the constructor,
     * createFromParcel and newArray sites.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
            } catch (ReflectiveOperationException error) {
                // A failed reflective lookup is turned into the matching LinkageError, so it can
                // be cached and rethrown like a JVM linkage error.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The bootstrap signature takes a lookup, a method name, the call site type, the original
     * method handle and an int flag, and returns a CallSite.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = {InterfaceConfiguration$1.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Cell 2. findSpecial, with this class as the special caller, yields a handle to the private
     * method that takes the receiver first, so its type (InterfaceConfiguration$1)void matches
     * type$1.
     */
    private static MethodHandle handle$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(InterfaceConfiguration$1.class,
                        "$$robo$$android_net_InterfaceConfiguration_1$__constructor__", type$2(),
                        InterfaceConfiguration$1.class), null);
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
     * Cell 3 links createFromParcel the same way. Its site type (InterfaceConfiguration$1,
     * Parcel)InterfaceConfiguration is the private method's (Parcel)InterfaceConfiguration with
     * the receiver prepended by findSpecial.
     */
    private static InterfaceConfiguration site$1(InterfaceConfiguration$1 receiver, Parcel parcel) {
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
            return (InterfaceConfiguration) ((CallSite) linked.get()).getTarget().invokeExact(receiver, parcel);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$3() {
        Class<?>[] parameters = {InterfaceConfiguration$1.class, Parcel.class};
        return MethodType.methodType(InterfaceConfiguration.class, parameters);
    }

    private static MethodHandle handle$2() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(InterfaceConfiguration$1.class,
                        "$$robo$$android_net_InterfaceConfiguration_1$createFromParcel", type$4(),
                        InterfaceConfiguration$1.class), null);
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
        return MethodType.methodType(InterfaceConfiguration.class, parameters);
    }

    /**
     * Cell 5 links newArray with the type (InterfaceConfiguration$1, int)InterfaceConfiguration[]
     * and the handle from cell 6. The int size is passed to the target unchanged.
     */
    private static InterfaceConfiguration[] site$2(InterfaceConfiguration$1 receiver, int size) {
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
            return (InterfaceConfiguration[]) ((CallSite) linked.get()).getTarget().invokeExact(receiver, size);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$5() {
        Class<?>[] parameters = {InterfaceConfiguration$1.class, int.class};
        return MethodType.methodType(InterfaceConfiguration[].class, parameters);
    }

    private static MethodHandle handle$3() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(InterfaceConfiguration$1.class,
                        "$$robo$$android_net_InterfaceConfiguration_1$newArray", type$6(),
                        InterfaceConfiguration$1.class), null);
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
        return MethodType.methodType(InterfaceConfiguration[].class, parameters);
    }

    /**
     * Cell 7. The "initializing" site uses bootstrapInit, which takes only a lookup, a name and a
     * type, so no target handle or flag is passed. Its result becomes __robo_data__.
     */
    private static Object site$3(InterfaceConfiguration$1 receiver) {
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
     * Cell 8 gets its own slot because bootstrapInit has a different signature (type$7) from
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
        Class<?>[] parameters = {InterfaceConfiguration$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily resolved call sites and method handles, cached per cell together with any linkage failure.
    private static final class Linkage$ {
        /**
         * Nine slots, one for each cell index from 0 to 8 used above. Adding a site needs a new
         * index and a larger array.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first writer wins: compareAndSet stores only while the slot is still null. The slot
         * is then read back, so racing threads all return the same entry, which may hold an error.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown as the same LinkageError object on every call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap and rejects a result that is not a CallSite, or whose target type
         * differs from arguments[2], the requested site type. An Error passes through as is, and
         * any other throwable is wrapped in BootstrapMethodError.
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
         * Requires a bootstrap that takes at least two parameters with a Lookup first. It then
         * casts the bootstrap's result to the class in arguments[2] through an identity handle,
         * and splits failures into Error and BootstrapMethodError as site does.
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
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError. Example: a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
         * exception.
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
            // The unchecked cast lets checked throwables escape without wrapping. The
            // RuntimeException return type lets callers write throw Linkage$.pass(...) so their
            // branch ends there.
            throw (T) thrown;
        }
    }
}
