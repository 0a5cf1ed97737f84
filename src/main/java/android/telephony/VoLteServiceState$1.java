/*
 * Parcelable.Creator for VoLteServiceState whose constructor, createFromParcel and newArray do not
 * run their bodies directly: each forwards through a lazily linked call site built by
 * InvokeDynamicSupport.bootstrap, given the matching private $$robo$$ method as its target handle.
 * Every call site and method handle is resolved once and cached, along with any LinkageError, in a
 * numbered slot of Linkage.cells, so later calls reuse the stored result. The constructor calls
 * $$robo$init before constructorSite, so __robo_data__ is filled through the bootstrapInit site
 * before the constructor body is dispatched.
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
 * Used by {@link android.os.Parcel} to create new instances of this class.
 */
@DoNotMock(
        "This class is final. "
                + "Consider either:\n"
                + "1. Using the real class.\n"
                + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
                + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for"
                + " it"
)
public class VoLteServiceState$1 implements Parcelable.Creator, ShadowedObject {
    /**
     * Per-instance data from the init call site; transient keeps it out of Java serialization.
     */
    public transient Object __robo_data__;

    /**
     * Constructor body, empty; it is handed to the bootstrap as the target handle held in slot 2.
     */
    private void $$robo$$android_telephony_VoLteServiceState_1$__constructor__() {
    }

    /**
     * createFromParcel body, building a VoLteServiceState from the parcel; its handle sits in slot
     * 4 and reaches callers through the site in slot 3.
     */
    private final VoLteServiceState $$robo$$android_telephony_VoLteServiceState_1$createFromParcel(Parcel in) {
        return new VoLteServiceState(in);
    }

    /**
     * Returns an array of size null entries; a negative size throws NegativeArraySizeException.
     */
    private final VoLteServiceState[] $$robo$$android_telephony_VoLteServiceState_1$newArray(int size) {
        return new VoLteServiceState[size];
    }

    /**
     * Runs the constructor body directly, without going through any call site.
     */
    private void __constructor__() {
        this.$$robo$$android_telephony_VoLteServiceState_1$__constructor__();
    }

    /**
     * Order matters: data is initialized first, then the constructor body is dispatched through
     * the slot 0 site.
     */
    VoLteServiceState$1() {
        this.$$robo$init();
        VoLteServiceState$1.constructorSite(this);
    }

    @Override
    public VoLteServiceState createFromParcel(Parcel parcel) {
        // Delegates to the call site in slot 3, passing this as the receiver.
        return VoLteServiceState$1.createFromParcelSite(this, parcel);
    }

    @Override
    public VoLteServiceState[] newArray(int size) {
        // Delegates to the call site in slot 5, passing this and size.
        return VoLteServiceState$1.newArraySite(this, size);
    }

    protected void $$robo$init() {
        if (__robo_data__ == null)
            __robo_data__ = initializeData(this);
    }

    @Override
    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Slot 0 caches the constructor site; a failed link is cached and rethrown on every later
     * construction.
     */
    private static void constructorSite(VoLteServiceState$1 caller) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Arguments reach the bootstrap as lookup, name, site type, target handle and 0;
                // because the type is args[2], Linkage.site can check the returned target against
                // (VoLteServiceState$1)void.
                java.lang.Object site = Linkage.site(VoLteServiceState$1.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", VoLteServiceState$1.constructorType(), VoLteServiceState$1.constructorTargetHandle(), 0);
                linked = Linkage.keep(0, site, null);
            } catch (LinkageError t) {
                linked = Linkage.keep(0, null, t);
            }
        }
        try {
            MethodHandle constructor = ((CallSite) linked.get()).getTarget();
            // invokeExact matches the void site type exactly, so no result is read.
            constructor.invokeExact(caller);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 1 caches the bootstrap handle, shared by the constructor, createFromParcel and newArray
     * sites.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                MethodType methodType = VoLteServiceState$1.bootstrapType();
                MethodHandle methodHandle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", methodType);
                linked = Linkage.keep(1, methodHandle, null);
            } catch (ReflectiveOperationException x) {
                linked = Linkage.keep(1, null, Linkage.failure(x));
            } catch (LinkageError t) {
                linked = Linkage.keep(1, null, t);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Must equal the signature of InvokeDynamicSupport.bootstrap or findStatic fails with
        // NoSuchMethodException, which failure turns into NoSuchMethodError.
        Class<?>[] ptypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, ptypes);
    }

    /**
     * The receiver is the first parameter because the site target is called with the instance as
     * its first argument.
     */
    private static MethodType constructorType() {
        Class<?>[] ptypes = new Class[]{VoLteServiceState$1.class};
        return MethodType.methodType(void.class, ptypes);
    }

    private static MethodHandle constructorTargetHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                MethodType methodType = VoLteServiceState$1.noArgConstructorType();
                // findSpecial with VoLteServiceState$1 as the special caller binds this private
                // method without virtual dispatch, and the handle's type gains the receiver,
                // giving (VoLteServiceState$1)void.
                MethodHandle methodHandle = MethodHandles.lookup().findSpecial(VoLteServiceState$1.class, "$$robo$$android_telephony_VoLteServiceState_1$__constructor__", methodType, VoLteServiceState$1.class);
                linked = Linkage.keep(2, methodHandle, null);
            } catch (ReflectiveOperationException x) {
                linked = Linkage.keep(2, null, Linkage.failure(x));
            } catch (LinkageError t) {
                linked = Linkage.keep(2, null, t);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Excludes the receiver; findSpecial adds it to the handle's type.
     */
    private static MethodType noArgConstructorType() {
        Class<?>[] ptypes = new Class[]{};
        return MethodType.methodType(void.class, ptypes);
    }

    private static VoLteServiceState createFromParcelSite(VoLteServiceState$1 caller, Parcel in) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                java.lang.Object site = Linkage.site(VoLteServiceState$1.bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", VoLteServiceState$1.createFromParcelSiteType(), VoLteServiceState$1.createFromParcelHandle(), 0);
                linked = Linkage.keep(3, site, null);
            } catch (LinkageError t) {
                linked = Linkage.keep(3, null, t);
            }
        }
        try {
            // The cast is needed because invokeExact requires the call's return type to equal the
            // site's VoLteServiceState exactly.
            return (VoLteServiceState) ((CallSite) linked.get()).getTarget().invokeExact(caller, in);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Receiver then Parcel, returning VoLteServiceState, so it matches the handle from
     * createFromParcelHandle after findSpecial adds the receiver.
     */
    private static MethodType createFromParcelSiteType() {
        Class<?>[] ptypes = new Class[]{VoLteServiceState$1.class, Parcel.class};
        return MethodType.methodType(VoLteServiceState.class, ptypes);
    }

    private static MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                MethodType methodType = VoLteServiceState$1.createFromParcelType();
                // Same lookup pattern as the constructor handle; a missing or inaccessible method
                // is cached in slot 4 as a LinkageError.
                MethodHandle methodHandle = MethodHandles.lookup().findSpecial(VoLteServiceState$1.class, "$$robo$$android_telephony_VoLteServiceState_1$createFromParcel", methodType, VoLteServiceState$1.class);
                linked = Linkage.keep(4, methodHandle, null);
            } catch (ReflectiveOperationException x) {
                linked = Linkage.keep(4, null, Linkage.failure(x));
            } catch (LinkageError t) {
                linked = Linkage.keep(4, null, t);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType createFromParcelType() {
        Class<?>[] ptypes = new Class[]{Parcel.class};
        return MethodType.methodType(VoLteServiceState.class, ptypes);
    }

    /**
     * Slot 5 caches the newArray site; size is passed as a primitive int so the exact type
     * (VoLteServiceState$1,int)VoLteServiceState[] matches.
     */
    private static VoLteServiceState[] newArraySite(VoLteServiceState$1 caller, int size) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                java.lang.Object site = Linkage.site(VoLteServiceState$1.bootstrapHandle(), MethodHandles.lookup(), "newArray", VoLteServiceState$1.newArraySiteType(), VoLteServiceState$1.newArrayHandle(), 0);
                linked = Linkage.keep(5, site, null);
            } catch (LinkageError t) {
                linked = Linkage.keep(5, null, t);
            }
        }
        try {
            return (VoLteServiceState[]) ((CallSite) linked.get()).getTarget().invokeExact(caller, size);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType newArraySiteType() {
        Class<?>[] ptypes = new Class[]{VoLteServiceState$1.class, int.class};
        return MethodType.methodType(VoLteServiceState[].class, ptypes);
    }

    /**
     * Slot 6 caches the handle to the newArray body, found the same way as the other target
     * handles.
     */
    private static MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                MethodType methodType = VoLteServiceState$1.newArrayType();
                MethodHandle methodHandle = MethodHandles.lookup().findSpecial(VoLteServiceState$1.class, "$$robo$$android_telephony_VoLteServiceState_1$newArray", methodType, VoLteServiceState$1.class);
                linked = Linkage.keep(6, methodHandle, null);
            } catch (ReflectiveOperationException x) {
                linked = Linkage.keep(6, null, Linkage.failure(x));
            } catch (LinkageError t) {
                linked = Linkage.keep(6, null, t);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType newArrayType() {
        Class<?>[] ptypes = new Class[]{int.class};
        return MethodType.methodType(VoLteServiceState[].class, ptypes);
    }

    /**
     * Slot 7 caches the init site; unlike the other sites it uses bootstrapInit, which takes no
     * target handle or int, only lookup, name and type.
     */
    private static java.lang.Object initializeData(VoLteServiceState$1 caller) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                java.lang.Object site = Linkage.site(VoLteServiceState$1.bootstrapInitHandle(), MethodHandles.lookup(), "initializing", VoLteServiceState$1.initDataType());
                linked = Linkage.keep(7, site, null);
            } catch (LinkageError t) {
                linked = Linkage.keep(7, null, t);
            }
        }
        try {
            return (java.lang.Object) ((CallSite) linked.get()).getTarget().invokeExact(caller);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 8 caches the bootstrapInit handle, whose type is three parameters returning CallSite.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                MethodType methodType = VoLteServiceState$1.bootstrapInitType();
                MethodHandle methodHandle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", methodType);
                linked = Linkage.keep(8, methodHandle, null);
            } catch (ReflectiveOperationException x) {
                linked = Linkage.keep(8, null, Linkage.failure(x));
            } catch (LinkageError t) {
                linked = Linkage.keep(8, null, t);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] ptypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, ptypes);
    }

    private static MethodType initDataType() {
        Class<?>[] ptypes = new Class[]{VoLteServiceState$1.class};
        return MethodType.methodType(java.lang.Object.class, ptypes);
    }

    private static final class Linkage {
        Linkage(java.lang.Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Errors from the bootstrap are rethrown as is; a non-CallSite result or one whose target
         * type differs from args[2] becomes a BootstrapMethodError wrapping the ClassCastException
         * or WrongMethodTypeException.
         */
        static Object site(MethodHandle bmh, java.lang.Object... args) {
            java.lang.Object bs;
            try {
                bs = bmh.invokeWithArguments(args);
                if (!(bs instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) bs).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return bs;
        }

        /**
         * Requires a bootstrap with at least two parameters and Lookup first, then passes its
         * result through an identity handle of class args[2], which throws if the result is not of
         * that class.
         */
        static Object constant(MethodHandle bmh, java.lang.Object... args) {
            try {
                if (bmh.type().parameterCount() < 2 || bmh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle identity = MethodHandles.identity((Class<?>) args[2]);
                java.lang.Object bs = bmh.invokeWithArguments(args);
                return identity.invoke(bs);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps reflective exceptions to the matching LinkageError subclass, using
         * IncompatibleClassChangeError when none fits and keeping the cause, or x itself when it
         * has none.
         */
        static LinkageError failure(ReflectiveOperationException x) {
            if (x.getCause() instanceof LinkageError e) {
                return e;
            } else {
                LinkageError e = new IncompatibleClassChangeError(x.getMessage());
                if (x instanceof IllegalAccessException) {
                    e = new IllegalAccessError(x.getMessage());
                }

                if (x instanceof NoSuchMethodException) {
                    e = new NoSuchMethodError(x.getMessage());
                }

                if (x instanceof NoSuchFieldException) {
                    e = new NoSuchFieldError(x.getMessage());
                }

                e.initCause(x.getCause() == null ? x : x.getCause());
                return e;
            }
        }

        /**
         * The cast to T is unchecked and erased, so t is thrown unchanged whatever its type, and
         * callers need not declare checked exceptions.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

        final java.lang.Object value;

        final LinkageError error;

        static final AtomicReferenceArray<Linkage> cells;

        /**
         * compareAndSet against null lets only the first Linkage into a slot; all callers then
         * read the stored one.
         */
        static Linkage keep(int i, java.lang.Object value, LinkageError error) {
            Linkage.cells.compareAndSet(i, null, new Linkage(value, error));
            return Linkage.cells.get(i);
        }

        /**
         * A failed link throws the same stored error object on every call.
         */
        java.lang.Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static {
            // Nine slots: 0 and 3 and 5 for the three method sites, 2 and 4 and 6 for their target
            // handles, 1 for bootstrap, 7 for the init site and 8 for bootstrapInit.
            cells = new AtomicReferenceArray<>(9);
        }
    }
}
