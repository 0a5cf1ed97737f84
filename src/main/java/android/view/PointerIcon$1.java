/*
 * Supplies the Parcelable.Creator for PointerIcon: it decodes an icon from a parcel as the null
 * icon, a system icon identified by a resource id, or a custom bitmap icon, and it creates empty
 * arrays. Each public method hands its arguments to a static link method, which builds a CallSite
 * once through InvokeDynamicSupport.bootstrap, passing a handle to the matching private $$robo$$
 * method, and then invokes that site's target. The nested Linkage class keeps handles, sites and
 * linkage errors in nine atomic slots that later calls reuse. The constructor creates
 * __robo_data__ through a bootstrapInit site before the constructor body is reached.
 */
package android.view;

import android.graphics.Bitmap;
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
 * Acts as both the parcel creator and a ShadowedObject, whose data accessor returns __robo_data__.
 */
@DoNotMock(value = "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class PointerIcon$1 implements Parcelable.Creator<PointerIcon>, ShadowedObject {
    /**
     * Filled once by $$robo$init from the init call site; it is transient, so Java serialization
     * leaves it out.
     */
    public transient Object __robo_data__;

    private void $$robo$$android_view_PointerIcon_1$__constructor__() {
    }

    /**
     * Reads an int type first; 0 yields PointerIcon.getNullIcon() and nothing more is read.
     * Otherwise a second int is read: a non-zero id, for example type 1000 with id 42, gives a
     * PointerIcon of type 1000 with a null second argument and only mSystemIconResourceId set to
     * 42. An id of 0 means a custom icon follows in the parcel.
     */
    private final PointerIcon $$robo$$android_view_PointerIcon_1$createFromParcel(Parcel in) {
        int type = in.readInt();
        if (type == 0) {
            return PointerIcon.getNullIcon();
        }
        int systemIconResourceId = in.readInt();
        if (systemIconResourceId != 0) {
            PointerIcon result = new PointerIcon(type, null);
            result.mSystemIconResourceId = systemIconResourceId;
            return result;
        }
        // Java evaluates arguments left to right, so the bitmap is read before the two floats, and
        // the first float read becomes the first float argument. Changing this order would read
        // the parcel's fields in the wrong sequence.
        return PointerIcon.createCustomIcon(Bitmap.CREATOR.createFromParcel(in), in.readFloat(), in.readFloat());
    }

    /**
     * Returns a null-filled array of the given length; a negative size throws
     * NegativeArraySizeException, which reaches the caller through linkNewArray.
     */
    private final PointerIcon[] $$robo$$android_view_PointerIcon_1$newArray(int size) {
        return new PointerIcon[size];
    }

    private void __constructor__() {
        $$robo$$android_view_PointerIcon_1$__constructor__();
    }

    /**
     * Setting __robo_data__ comes first, so the data object exists before the constructor-body
     * site in slot 0 runs.
     */
    PointerIcon$1() {
        $$robo$init();
        linkConstructor(this);
    }

    @Override
    public PointerIcon createFromParcel(Parcel parcel) {
        // Goes through the call site cached in slot 3; the decoding rules live in the private
        // createFromParcel body.
        return linkCreateFromParcel(this, parcel);
    }

    @Override
    public PointerIcon[] newArray(int size) {
        // Goes through the call site cached in slot 5. In this class the slot numbers differ from
        // those in the MagnificationSpec creator.
        return linkNewArray(this, size);
    }

    /**
     * The null guard keeps the first data object and skips the init site on any later call.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInit(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Slot 0 holds the constructor-body site. Its five arguments match bootstrapType in order: the
     * lookup, "__constructor__", the site type, the private handle and the int 0. A LinkageError
     * raised while linking is cached, so every later construction rethrows it.
     */
    private static void linkConstructor(PointerIcon$1 self) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        // The exact call type (void, taking this class) equals constructorSiteType, which site()
        // checked, so invokeExact does not throw WrongMethodTypeException.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(self);
        } catch (Throwable th) {
            // pass rethrows the target's throwable unchanged, checked or not; the surrounding
            // throw only ends the control flow.
            throw Linkage.pass(th);
        }
    }

    /**
     * Slot 1 is the bootstrap handle that the constructor, createFromParcel and newArray sites
     * share, so a failed lookup here makes all three fail with the same cached error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException ref) {
                linkage = Linkage.keep(1, null, Linkage.failure(ref));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * This must match InvokeDynamicSupport.bootstrap exactly. A mismatch makes findStatic fail,
     * and failure turns that into a cached NoSuchMethodError.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = MethodHandle.class;
        parameters[4] = Integer.TYPE;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorSiteType() {
        return MethodType.methodType(Void.TYPE, PointerIcon$1.class);
    }

    /**
     * Slot 2: findSpecial resolves the private constructor body on this exact class, and the
     * lookup created in this class is what permits the private access.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(PointerIcon$1.class, "$$robo$$android_view_PointerIcon_1$__constructor__", noArgsType(), PointerIcon$1.class), null);
            } catch (ReflectiveOperationException ref) {
                linkage = Linkage.keep(2, null, Linkage.failure(ref));
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType noArgsType() {
        return MethodType.methodType(Void.TYPE, new Class[0]);
    }

    /**
     * Slots 3 and 4 back createFromParcel. The (PointerIcon) cast makes the invokeExact type
     * (PointerIcon$1,Parcel)PointerIcon, equal to createFromParcelSiteType; without the cast the
     * call would fail with WrongMethodTypeException.
     */
    private static PointerIcon linkCreateFromParcel(PointerIcon$1 self, Parcel parcel) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            return (PointerIcon) ((CallSite) linkage.get()).getTarget().invokeExact(self, parcel);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * The receiver is first, as in the handle findSpecial builds from createFromParcelType.
     */
    private static MethodType createFromParcelSiteType() {
        return MethodType.methodType(PointerIcon.class, PointerIcon$1.class, Parcel.class);
    }

    /**
     * Slot 4: a failed lookup here is cached by way of failure, so every later decode rethrows the
     * same LinkageError.
     */
    private static MethodHandle createFromParcelHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(PointerIcon$1.class, "$$robo$$android_view_PointerIcon_1$createFromParcel", createFromParcelType(), PointerIcon$1.class), null);
            } catch (ReflectiveOperationException ref) {
                linkage = Linkage.keep(4, null, Linkage.failure(ref));
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType createFromParcelType() {
        return MethodType.methodType(PointerIcon.class, new Class[]{Parcel.class});
    }

    /**
     * Slots 5 and 6 back newArray. The (PointerIcon[]) cast keeps the exact call type equal to
     * newArraySiteType.
     */
    private static PointerIcon[] linkNewArray(PointerIcon$1 self, int size) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            return (PointerIcon[]) ((CallSite) linkage.get()).getTarget().invokeExact(self, size);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodType newArraySiteType() {
        return MethodType.methodType(PointerIcon[].class, PointerIcon$1.class, Integer.TYPE);
    }

    private static MethodHandle newArrayHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(PointerIcon$1.class, "$$robo$$android_view_PointerIcon_1$newArray", newArrayType(), PointerIcon$1.class), null);
            } catch (ReflectiveOperationException ref) {
                linkage = Linkage.keep(6, null, Linkage.failure(ref));
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType newArrayType() {
        return MethodType.methodType(PointerIcon[].class, new Class[]{Integer.TYPE});
    }

    /**
     * Slot 7 links the data site through bootstrapInit with three arguments (the lookup,
     * "initializing" and the site type) and no target handle; the target returns the Object kept
     * in __robo_data__.
     */
    private static Object linkInit(PointerIcon$1 self) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(7, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(self);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Kept apart from slot 1 because bootstrapInit takes three parameters rather than five.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException ref) {
                linkage = Linkage.keep(8, null, Linkage.failure(ref));
            } catch (LinkageError error) {
                linkage = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType initSiteType() {
        return MethodType.methodType(Object.class, PointerIcon$1.class);
    }

    /**
     * Each cell records either a linked object or the LinkageError that took its place.
     */
    private static final class Linkage {
        /**
         * Indices 0 to 8 are each assigned to one link above; the length must grow with any new
         * index.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError err) {
            this.value = value;
            this.error = err;
        }

        /**
         * compareAndSet lets only the first result into an empty slot. Reading the slot back
         * afterwards makes a losing thread adopt the winner's value or error.
         */
        static Linkage keep(int i, Object value, LinkageError err) {
            Linkage.cells.compareAndSet(i, null, new Linkage(value, err));
            return Linkage.cells.get(i);
        }

        /**
         * A cached error is thrown again on every use, so a link that failed once keeps failing
         * the same way.
         */
        Object get() {
            LinkageError linkageError = this.error;
            if (linkageError != null) {
                throw linkageError;
            }
            return this.value;
        }

        /**
         * args[2] is the expected site type. A non-CallSite result or a target of another type is
         * rejected, and because those exceptions are then wrapped in BootstrapMethodError, the
         * link methods cache them like any other LinkageError; Errors from the bootstrap pass
         * through as they are.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error bootstrapMethodError) {
                throw bootstrapMethodError;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            Object value;
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                value = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(value);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Returns a LinkageError cause directly. Otherwise it picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by exception type, falling back to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException ref) {
            LinkageError error;
            if (ref.getCause() instanceof LinkageError) {
                return (LinkageError) ref.getCause();
            }
            error = new IncompatibleClassChangeError(ref.getMessage());
            if (ref instanceof IllegalAccessException) {
                error = new IllegalAccessError(ref.getMessage());
            }
            if (ref instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ref.getMessage());
            }
            if (ref instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ref.getMessage());
            }
            // The chained cause is the exception's own cause when present, else the exception
            // itself.
            error.initCause(ref.getCause() == null ? ref : ref.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it as checked.
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // T is inferred as RuntimeException at the callers and the cast is erased, so this
            // simply throws t as it is.
            throw (T) t;
        }
    }
}
