/*
 * Supplies the Parcelable.Creator that rebuilds BluetoothClass values from a Parcel and allocates
 * arrays of them, routing every entry point through Robolectric's invokedynamic support. The
 * constructor and each public method call a static invoke helper. That helper builds a CallSite on
 * first use by running a bootstrap handle from InvokeDynamicSupport, then calls the site's current
 * target with exactly matching types. Call sites, direct handles to the private $$robo$$ bodies
 * and bootstrap handles are all cached in the shared nine-slot Linkage.cells table. Construction
 * sets __robo_data__ through the init call site before the constructor call site runs.
 */
package android.bluetooth;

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
public class BluetoothClass$1 implements Parcelable.Creator <BluetoothClass>, ShadowedObject {

    /**
     * Per-instance data returned by the init call site, stored at most once by $$robo$init and
     * exposed through $$robo$getData; transient keeps it out of default Java serialization.
     */
    public transient java.lang.Object __robo_data__;

    private void $$robo$$android_bluetooth_BluetoothClass_1$__constructor__() {
    }

    private final BluetoothClass $$robo$$android_bluetooth_BluetoothClass_1$createFromParcel(Parcel in) {
        // Reads a single int from the parcel's current position, which advances the parcel by one
        // int, and builds the BluetoothClass from that value.
        return new BluetoothClass(in.readInt());
    }

    private final BluetoothClass[] $$robo$$android_bluetooth_BluetoothClass_1$newArray(int size) {
        // Elements start as null; a negative size throws NegativeArraySizeException.
        return new BluetoothClass[size];
    }

    private void __constructor__() {
        $$robo$$android_bluetooth_BluetoothClass_1$__constructor__();
    }

    /**
     * Init runs first, so __robo_data__ is in place before the constructor call site is linked and
     * invoked.
     */
    BluetoothClass$1() { $$robo$init(); invokeConstructor(this); }

    public BluetoothClass createFromParcel(Parcel in) {
        // Goes through the cached call site rather than the private body, so whatever target the
        // bootstrap installed produces the result.
        return invokeCreateFromParcel(this, in);
    }

    public BluetoothClass[] newArray(int size) {
        return invokeNewArray(this, size);
    }

    protected void $$robo$init() {
        // The null check means a second call leaves the existing data untouched.
        if ( __robo_data__ == null ) __robo_data__ = invokeInit(this);
    }

    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    private static MethodType constructorType() {
        // The receiver is the only parameter. This matches the type findSpecial gives the
        // no-argument private body once the receiver is prepended, and Linkage.site refuses a site
        // whose target type differs.
        return MethodType.methodType(void.class, new Class[]{BluetoothClass$1.class});
    }

    private static MethodHandle constructorHandle() {
        // Slot map: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 and 4
        // createFromParcel site and handle, 5 and 6 newArray site and handle, 7 init site, 8 init
        // bootstrap handle.
        Linkage<MethodHandle> link = (Linkage<MethodHandle>) Linkage.cells.get(2);
        if (link == null)
            try {
                // Using this class as the special caller binds the private method without virtual
                // dispatch; the handle's type is (BluetoothClass$1)void.
                link = Linkage.keep(2, MethodHandles.lookup().findSpecial(BluetoothClass$1.class, "$$robo$$android_bluetooth_BluetoothClass_1$__constructor__", MethodType.methodType(void.class, new Class[]{}), BluetoothClass$1.class), null);
            } catch (LinkageError error) {
                // Failures are cached as well, so later calls rethrow the same error from get()
                // instead of retrying the lookup.
                link = Linkage.keep(2, null, error);
            } catch (ReflectiveOperationException e) {
                // Reflective exceptions are converted to the matching LinkageError subtype before
                // caching.
                link = Linkage.keep(2, null, Linkage.failure(e));
            }
        return link.get();
    }

    private static MethodType createFromParcelType() {
        return MethodType.methodType(BluetoothClass.class, new Class[]{Parcel.class});
    }

    private static MethodHandle createFromParcelHandle() {
        Linkage<MethodHandle> link = (Linkage<MethodHandle>) Linkage.cells.get(4);
        if (link == null)
            try {
                link = Linkage.keep(4, MethodHandles.lookup().findSpecial(BluetoothClass$1.class, "$$robo$$android_bluetooth_BluetoothClass_1$createFromParcel", createFromParcelType(), BluetoothClass$1.class), null);
            } catch (LinkageError error) {
                link = Linkage.keep(4, null, error);
            } catch (ReflectiveOperationException e) {
                link = Linkage.keep(4, null, Linkage.failure(e));
            }
        return link.get();
    }

    private static MethodType newArrayType() {
        return MethodType.methodType(BluetoothClass[].class, new Class[]{int.class});
    }

    private static MethodHandle newArrayHandle() {
        Linkage<MethodHandle> link = (Linkage<MethodHandle>) Linkage.cells.get(6);
        if (link == null)
            try {
                link = Linkage.keep(6, MethodHandles.lookup().findSpecial(BluetoothClass$1.class, "$$robo$$android_bluetooth_BluetoothClass_1$newArray", newArrayType(), BluetoothClass$1.class), null);
            } catch (LinkageError error) {
                link = Linkage.keep(6, null, error);
            } catch (ReflectiveOperationException e) {
                link = Linkage.keep(6, null, Linkage.failure(e));
            }
        return link.get();
    }

    private static MethodType initType() {
        // The init site takes only the receiver and returns its data object.
        return MethodType.methodType(java.lang.Object.class, new Class[]{BluetoothClass$1.class});
    }

    private static void invokeConstructor(BluetoothClass$1 receiver) {
        Linkage<CallSite> link = (Linkage<CallSite>) Linkage.cells.get(0);
        if (link == null)
            try {
                // The arguments are lookup, name, type, direct handle and a trailing 0, which
                // matches the five-parameter bootstrap signature found in bootstrapHandle. A
                // LinkageError is stored here and rethrown by link.get() below.
                link = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                link = Linkage.keep(0, null, error);
            }
        try {
            // The target is read on every call, so a changed target on a mutable call site takes
            // effect at the next invocation.
            MethodHandle target = link.get().getTarget();
            // invokeExact requires the call shape to equal the target type exactly, here
            // (BluetoothClass$1)void.
            target.invokeExact(receiver);
        } catch (Throwable t) {
            // Rethrows any throwable unchanged, checked ones included; the throw keyword only
            // satisfies the compiler, since pass never returns.
            throw Linkage.pass(t);
        }
    }

    private static BluetoothClass invokeCreateFromParcel(BluetoothClass$1 receiver, Parcel in) {
        Linkage<CallSite> link = (Linkage<CallSite>) Linkage.cells.get(3);
        if (link == null)
            try {
                link = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", MethodType.methodType(BluetoothClass.class, new Class[]{BluetoothClass$1.class, Parcel.class}), createFromParcelHandle(), 0), null);
            } catch (LinkageError error) {
                link = Linkage.keep(3, null, error);
            }
        try {
            MethodHandle target = link.get().getTarget();
            // The cast fixes the call's return type so that invokeExact matches the target type
            // (BluetoothClass$1,Parcel)BluetoothClass.
            BluetoothClass result = (BluetoothClass) target.invokeExact(receiver, in);
            return result;
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static BluetoothClass[] invokeNewArray(BluetoothClass$1 receiver, int size) {
        Linkage<CallSite> link = (Linkage<CallSite>) Linkage.cells.get(5);
        if (link == null)
            try {
                link = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", MethodType.methodType(BluetoothClass[].class, new Class[]{BluetoothClass$1.class, int.class}), newArrayHandle(), 0), null);
            } catch (LinkageError error) {
                link = Linkage.keep(5, null, error);
            }
        try {
            MethodHandle target = link.get().getTarget();
            BluetoothClass[] result = (BluetoothClass[]) target.invokeExact(receiver, size);
            return result;
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static Object invokeInit(BluetoothClass$1 receiver) {
        Linkage<CallSite> link = (Linkage<CallSite>) Linkage.cells.get(7);
        if (link == null)
            try {
                // Unlike the other sites, this bootstrap takes only lookup, name and type, with no
                // direct handle and no trailing int.
                link = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError error) {
                link = Linkage.keep(7, null, error);
            }
        try {
            MethodHandle target = link.get().getTarget();
            java.lang.Object result = (Object) target.invokeExact(receiver);
            return result;
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage<MethodHandle> link = (Linkage<MethodHandle>) Linkage.cells.get(1);
        if (link == null)
            try {
                // The handle has the signature (Lookup, String, MethodType, MethodHandle,
                // int)CallSite and is shared by the constructor, createFromParcel and newArray
                // sites.
                link = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class})), null);
            } catch (LinkageError error) {
                link = Linkage.keep(1, null, error);
            } catch (ReflectiveOperationException e) {
                link = Linkage.keep(1, null, Linkage.failure(e));
            }
        return link.get();
    }

    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage<MethodHandle> link = (Linkage<MethodHandle>) Linkage.cells.get(8);
        if (link == null)
            try {
                link = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (LinkageError error) {
                link = Linkage.keep(8, null, error);
            } catch (ReflectiveOperationException e) {
                link = Linkage.keep(8, null, Linkage.failure(e));
            }
        return link.get();
    }

    // Lazily linked call sites and method handles, cached per cell index.
    private static final class Linkage<E> {
        /**
         * One slot per linked item; the atomic array lets concurrent threads publish entries
         * without locking.
         */
        static final AtomicReferenceArray<Linkage<?>> cells = new AtomicReferenceArray<>(9);

        final E value;

        /**
         * Non-null when linking failed, in which case value is null.
         */
        final LinkageError error;

        Linkage(E value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        @SuppressWarnings("unchecked")
        static <E> Linkage<E> keep(int i, E value, LinkageError error) {
            // compareAndSet lets only the first entry for a slot stick, and a thread that loses
            // the race returns the stored entry. For example, if two threads both link slot 4,
            // both build a handle but both return whichever was stored first.
            cells.compareAndSet(i, null, new Linkage<>(value, error));
            return (Linkage<E>) cells.get(i);
        }

        E get() {
            // A cached failure is rethrown on every get.
            if (error != null)
                throw error;
            return value;
        }

        static CallSite site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (result instanceof CallSite) {
                    CallSite site = (CallSite) result;
                    // args[2] is the MethodType, since the arguments run lookup, name, type, then
                    // extras; a target of any other type is refused with WrongMethodTypeException.
                    if (site.getTarget().type().equals(args[2]))
                        return site;
                    else
                        throw new WrongMethodTypeException();
                } else
                    throw new ClassCastException();
            } catch (Error error) {
                // Errors propagate as they are, while other throwables, including the
                // WrongMethodTypeException and ClassCastException raised above, are wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static <T> T constant(MethodHandle bootstrap, Object... args) {
            try {
                // Only bootstraps with at least two parameters and a leading Lookup run; the
                // result passes through an identity handle of the class in args[2], which casts it
                // to that class.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)
                    return (T) MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                else
                    throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            LinkageError error;
            // A cause that is already a LinkageError is reused directly.
            if (e.getCause() instanceof LinkageError) {
                error = (LinkageError) e.getCause();
            } else {
                // This is the default, which the checks below override. For example,
                // NoSuchMethodException("x") becomes NoSuchMethodError("x");
                // IllegalAccessException and NoSuchFieldException map to their Error counterparts
                // the same way.
                error = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException)
                    error = new IllegalAccessError(e.getMessage());
                if (e instanceof NoSuchMethodException)
                    error = new NoSuchMethodError(e.getMessage());
                if (e instanceof NoSuchFieldException)
                    error = new NoSuchFieldError(e.getMessage());
                // The new error's cause is e's own cause when present, otherwise e itself.
                error.initCause(e.getCause() == null ? e : e.getCause());
            }
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The erased generic cast is not checked at run time, so t is thrown as it is, even
            // when it is a checked exception.
            throw (T) t;
        }
    }
}
