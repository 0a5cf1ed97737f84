/*
 * Supplies the Parcelable.Creator for MagnificationSpec: it builds a spec from
 * MagnificationSpec.obtain filled by initFromParcel, or an empty array of a requested size. The
 * public methods do not run that logic themselves. Each hands its arguments to a static link
 * method, which builds a CallSite once through InvokeDynamicSupport.bootstrap, passing a handle to
 * the matching private $$robo$$ method, and then invokes the site's target. The nested Linkage
 * class keeps every bootstrap handle, method handle and call site, or the LinkageError that
 * replaced it, in one of nine atomic slots that later calls reuse. The constructor fills
 * __robo_data__ through a separate bootstrapInit site before the constructor body is reached.
 */
package android.view;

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
 * Implements both the creator contract and ShadowedObject; the ShadowedObject side is served by
 * $$robo$getData, which exposes the per-instance __robo_data__ object.
 */
@DoNotMock(value = "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class MagnificationSpec$1 implements Parcelable.Creator<MagnificationSpec>, ShadowedObject {
    /**
     * Holds the object returned by the init call site. It is null until $$robo$init runs, and Java
     * serialization skips it because it is transient.
     */
    public transient Object __robo_data__;

    private void $$robo$$android_view_MagnificationSpec_1$__constructor__() {
    }

    /**
     * Returns an array of nulls of the given length. A negative size throws
     * NegativeArraySizeException here, and linkNewArray passes it on to the caller unchanged.
     */
    private final MagnificationSpec[] $$robo$$android_view_MagnificationSpec_1$newArray(int size) {
        return new MagnificationSpec[size];
    }

    /**
     * The instance comes from obtain rather than new, and initFromParcel fills it from the parcel
     * before it is returned.
     */
    private final MagnificationSpec $$robo$$android_view_MagnificationSpec_1$createFromParcel(Parcel parcel) {
        MagnificationSpec spec = MagnificationSpec.obtain();
        spec.initFromParcel(parcel);
        return spec;
    }

    private void __constructor__() {
        $$robo$$android_view_MagnificationSpec_1$__constructor__();
    }

    /**
     * $$robo$init runs first, so __robo_data__ already exists when the constructor body is reached
     * through the linked __constructor__ site.
     */
    MagnificationSpec$1() {
        $$robo$init();
        linkConstructor(this);
    }

    @Override
    public MagnificationSpec[] newArray(int size) {
        // Goes through the call site cached in slot 3 rather than calling the private body
        // directly; anything the target throws reaches the caller as is.
        return linkNewArray(this, size);
    }

    @Override
    public MagnificationSpec createFromParcel(Parcel parcel) {
        // Goes through the call site cached in slot 5; the parcel is handed to the private body
        // untouched.
        return linkCreateFromParcel(this, parcel);
    }

    /**
     * The null check makes repeated calls keep the first data object instead of invoking the init
     * site again and replacing it.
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
     * Slot 0 caches the constructor-body CallSite. The five site arguments line up with
     * bootstrapType: the lookup, the name "__constructor__", the site type (void, taking this
     * class), the handle from constructorHandle and the int 0. A LinkageError raised while linking
     * is cached, so every later construction rethrows that same error; any other Error escapes
     * without being cached.
     */
    private static void linkConstructor(MagnificationSpec$1 self) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the call's static type to match the target exactly. site() has already
        // checked that the target type equals constructorSiteType, and this void call with one
        // argument matches it.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(self);
        } catch (Throwable th) {
            // Any throwable from the target, checked or not, is rethrown unchanged by pass. The
            // throw keyword is there only to end the control flow, because pass never returns.
            throw Linkage.pass(th);
        }
    }

    /**
     * Slot 1 holds the handle to InvokeDynamicSupport.bootstrap, which the constructor, newArray
     * and createFromParcel sites share. A failed lookup is converted by failure and cached, so
     * each of those sites throws that same error.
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
     * Describes a static method that returns CallSite and takes (Lookup, String, MethodType,
     * MethodHandle, int). If bootstrap has a different signature, findStatic raises
     * NoSuchMethodException, which is stored as NoSuchMethodError.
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
        return MethodType.methodType(Void.TYPE, MagnificationSpec$1.class);
    }

    /**
     * Slot 2: findSpecial binds the private constructor body on this exact class, with no virtual
     * dispatch. The lookup is created inside this class, which is what grants access to the
     * private member.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(MagnificationSpec$1.class, "$$robo$$android_view_MagnificationSpec_1$__constructor__", noArgsType(), MagnificationSpec$1.class), null);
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
     * Follows the linkConstructor pattern with slots 3 and 4. The (MagnificationSpec[]) cast on
     * the invokeExact result is part of the exact call type; without it the call would be typed to
     * return Object, no longer match newArraySiteType, and fail with WrongMethodTypeException.
     */
    private static MagnificationSpec[] linkNewArray(MagnificationSpec$1 self, int size) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            return (MagnificationSpec[]) ((CallSite) linkage.get()).getTarget().invokeExact(self, size);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * The receiver comes first, then the size. This equals the type of the handle findSpecial
     * produces: (int)MagnificationSpec[] from newArrayType gains the leading MagnificationSpec$1
     * receiver and becomes (MagnificationSpec$1,int)MagnificationSpec[].
     */
    private static MethodType newArraySiteType() {
        return MethodType.methodType(MagnificationSpec[].class, MagnificationSpec$1.class, Integer.TYPE);
    }

    private static MethodHandle newArrayHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(MagnificationSpec$1.class, "$$robo$$android_view_MagnificationSpec_1$newArray", newArrayType(), MagnificationSpec$1.class), null);
            } catch (ReflectiveOperationException ref) {
                linkage = Linkage.keep(4, null, Linkage.failure(ref));
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType newArrayType() {
        return MethodType.methodType(MagnificationSpec[].class, new Class[]{Integer.TYPE});
    }

    /**
     * Slots 5 and 6 back createFromParcel. The cast to MagnificationSpec keeps the exact call type
     * equal to createFromParcelSiteType.
     */
    private static MagnificationSpec linkCreateFromParcel(MagnificationSpec$1 self, Parcel parcel) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            return (MagnificationSpec) ((CallSite) linkage.get()).getTarget().invokeExact(self, parcel);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodType createFromParcelSiteType() {
        return MethodType.methodType(MagnificationSpec.class, MagnificationSpec$1.class, Parcel.class);
    }

    private static MethodHandle createFromParcelHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(MagnificationSpec$1.class, "$$robo$$android_view_MagnificationSpec_1$createFromParcel", createFromParcelType(), MagnificationSpec$1.class), null);
            } catch (ReflectiveOperationException ref) {
                linkage = Linkage.keep(6, null, Linkage.failure(ref));
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType createFromParcelType() {
        return MethodType.methodType(MagnificationSpec.class, new Class[]{Parcel.class});
    }

    /**
     * Slot 7 links the per-instance data site through bootstrapInit with three arguments (the
     * lookup, "initializing" and the site type), matching initBootstrapType; no target handle is
     * supplied. The target takes the instance and returns the Object that $$robo$init stores.
     */
    private static Object linkInit(MagnificationSpec$1 self) {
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
     * This needs its own slot 8 because bootstrapInit has a different three-parameter signature
     * from the handle in slot 1.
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
        return MethodType.methodType(Object.class, MagnificationSpec$1.class);
    }

    /**
     * Pairs a linked value with the LinkageError that may have replaced it; get turns a stored
     * error back into a throw.
     */
    private static final class Linkage {
        /**
         * One slot per cached link, indexed 0 to 8 as used above. A new link needs an unused index
         * and a larger length; otherwise get and keep throw IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError err) {
            this.value = value;
            this.error = err;
        }

        /**
         * Stores a result only while the slot is still empty, then reads the slot back. If two
         * threads race, both return the winner's Linkage, so all callers share one handle, site or
         * error.
         */
        static Linkage keep(int i, Object value, LinkageError err) {
            Linkage.cells.compareAndSet(i, null, new Linkage(value, err));
            return Linkage.cells.get(i);
        }

        /**
         * Rethrows the same cached error instance on every call.
         */
        Object get() {
            LinkageError linkageError = this.error;
            if (linkageError != null) {
                throw linkageError;
            }
            return this.value;
        }

        /**
         * args[2] is the site MethodType because the arguments are ordered (lookup, name, type,
         * ...). A result that is not a CallSite, or a target whose type differs, is rejected.
         * Errors pass through as they are, while any other throwable, including these two
         * exceptions, becomes a BootstrapMethodError; that is a LinkageError, so the link methods
         * cache it.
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
         * Maps a reflective lookup failure to a LinkageError. A LinkageError cause is returned
         * directly. Otherwise IllegalAccessException becomes IllegalAccessError,
         * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
         * NoSuchFieldError, and any other exception becomes IncompatibleClassChangeError.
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
            // Chains the exception's own cause when there is one, else the exception itself, so
            // the reflective detail stays in the stack trace.
            error.initCause(ref.getCause() == null ? ref : ref.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it as checked.
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // At each throw Linkage.pass(th) site T is inferred as RuntimeException and the cast
            // is erased, so checked throwables from invokeExact escape without a throws clause.
            throw (T) t;
        }
    }
}
