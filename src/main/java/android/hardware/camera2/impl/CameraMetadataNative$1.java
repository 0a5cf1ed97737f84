/*
 * Supplies the Parcelable.Creator for CameraMetadataNative under Robolectric. createFromParcel and
 * newArray each forward to a static helper. On first use the helper links a call site through
 * InvokeDynamicSupport.bootstrap, then it calls the site's target with the receiver as first
 * argument. The private $$robo$$ methods hold the actual work, building a metadata object from a
 * parcel or allocating an array, and reach the bootstrap as method handles. Linked handles, call
 * sites or linking errors are kept in the nested Linkage table, one slot each, and construction
 * fills __robo_data__ through bootstrapInit before the constructor call site runs.
 */
package android.hardware.camera2.impl;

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

@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it"
)
public class CameraMetadataNative$1 implements Parcelable.Creator<CameraMetadataNative>, ShadowedObject {
    /**
     * Holds what the initializing call site returned for this instance; set by $$robo$init and
     * read by $$robo$getData, and transient so Java serialization skips it.
     */
    public transient Object __robo_data__;

    @Override
    public CameraMetadataNative createFromParcel(Parcel in) {
        // Goes through the call site in slot 3 rather than straight to the private body, so
        // whatever target the bootstrap returned decides what runs.
        return invokeCreateFromParcel(this, in);
    }

    @Override
    public CameraMetadataNative[] newArray(int size) {
        // Routed through slot 5; size reaches the target unchanged.
        return invokeNewArray(this, size);
    }

    private void $$robo$$android_hardware_camera2_impl_CameraMetadataNative_1$__constructor__() {
    }

    private final CameraMetadataNative $$robo$$android_hardware_camera2_impl_CameraMetadataNative_1$createFromParcel(Parcel in) {
        // Starts from an empty metadata object and hands the parcel to readFromParcel before
        // returning it.
        CameraMetadataNative metadata = new CameraMetadataNative();
        metadata.readFromParcel(in);
        return metadata;
    }

    private final CameraMetadataNative[] $$robo$$android_hardware_camera2_impl_CameraMetadataNative_1$newArray(int size) {
        // A size of 0 gives an empty array; a negative size throws NegativeArraySizeException.
        return new CameraMetadataNative[size];
    }


    /**
     * Links slot 0 on first use by giving the bootstrap the lookup, the name, the expected type
     * (CameraMetadataNative$1)void, the handle to the empty constructor body and a trailing int 0
     * for its Integer.TYPE parameter; a LinkageError, including one rethrown by bootstrapHandle,
     * is stored so later constructions throw it again without relinking.
     */
    private static void invokeConstructor(CameraMetadataNative$1 instance) {
        MethodHandle target;
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // get rethrows a stored error; otherwise the target is read from the call site on
            // every call, not copied at link time.
            target = ((CallSite) linked.get()).getTarget();
            target.invokeExact(instance);
        } catch (Throwable thrown) {
            // pass rethrows the throwable unchanged, checked or not; the throw keyword only
            // satisfies the compiler, since pass never returns.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap into slot 1; a reflective failure is mapped to a
     * LinkageError by failure and cached, so each later caller gets that error from get.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                linked = Linkage.keep(1, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Order must match what site passes: Lookup, name, MethodType, target handle, int.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};

        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {CameraMetadataNative$1.class};

        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * findSpecial with this class as caller binds the private method without virtual dispatch and
     * prepends the receiver, so noArgType ()void becomes (CameraMetadataNative$1)void, equal to
     * constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(CameraMetadataNative$1.class, "$$robo$$android_hardware_camera2_impl_CameraMetadataNative_1$__constructor__", noArgType(), CameraMetadataNative$1.class), null);
            } catch (ReflectiveOperationException exception) {
                linked = Linkage.keep(2, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType noArgType() {
        Class<?>[] parameters = {};

        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static CameraMetadataNative invokeCreateFromParcel(CameraMetadataNative$1 instance, Parcel in) {
        MethodHandle target;
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                // Inside site, arguments[2] is createFromParcelType, so the returned site must
                // have exactly (CameraMetadataNative$1, Parcel)CameraMetadataNative or linking
                // fails with a WrongMethodTypeException wrapped in BootstrapMethodError.
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            target = ((CallSite) linked.get()).getTarget();

            // The cast is part of the invokeExact call's type; without it the call would return
            // Object, would not match the target, and invokeExact would throw
            // WrongMethodTypeException.
            return (CameraMetadataNative) target.invokeExact(instance, in);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType createFromParcelType() {
        Class<?>[] parameters = {CameraMetadataNative$1.class, Parcel.class};

        return MethodType.methodType(CameraMetadataNative.class, parameters);
    }

    private static MethodHandle createFromParcelHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // The receiver plus createFromParcelNoStaticType (Parcel)CameraMetadataNative
                // gives (CameraMetadataNative$1, Parcel)CameraMetadataNative, matching
                // createFromParcelType.
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(CameraMetadataNative$1.class, "$$robo$$android_hardware_camera2_impl_CameraMetadataNative_1$createFromParcel", createFromParcelNoStaticType(), CameraMetadataNative$1.class), null);
            } catch (ReflectiveOperationException exception) {
                linked = Linkage.keep(4, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType createFromParcelNoStaticType() {
        Class<?>[] parameters = {Parcel.class};

        return MethodType.methodType(CameraMetadataNative.class, parameters);
    }

    private static CameraMetadataNative[] invokeNewArray(CameraMetadataNative$1 instance, int size) {
        MethodHandle target;
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            target = ((CallSite) linked.get()).getTarget();

            // size stays a primitive int and the result is cast to the array type, so the call's
            // type equals newArrayType exactly.
            return (CameraMetadataNative[]) target.invokeExact(instance, size);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType newArrayType() {
        Class<?>[] parameters = {CameraMetadataNative$1.class, Integer.TYPE};

        return MethodType.methodType(CameraMetadataNative[].class, parameters);
    }

    private static MethodHandle newArrayHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(CameraMetadataNative$1.class, "$$robo$$android_hardware_camera2_impl_CameraMetadataNative_1$newArray", newArrayNoStaticType(), CameraMetadataNative$1.class), null);
            } catch (ReflectiveOperationException exception) {
                linked = Linkage.keep(6, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType newArrayNoStaticType() {
        Class<?>[] parameters = {Integer.TYPE};

        return MethodType.methodType(CameraMetadataNative[].class, parameters);
    }

    /**
     * Fills the data only while it is null, so a second call keeps the first value; a null result
     * leaves it to be filled on the next call.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = invokeInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    private static Object invokeInitializing(CameraMetadataNative$1 instance) {
        MethodHandle target;
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                // bootstrapInit gets only lookup, name and type, with no target handle; the site
                // it returns must have type (CameraMetadataNative$1)Object.
                linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            target = ((CallSite) linked.get()).getTarget();

            return target.invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException exception) {
                linked = Linkage.keep(8, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};

        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        Class<?>[] parameters = {CameraMetadataNative$1.class};

        return MethodType.methodType(Object.class, parameters);
    }

    private void __constructor__() {
        $$robo$$android_hardware_camera2_impl_CameraMetadataNative_1$__constructor__();
    }

    /**
     * $$robo$init runs first so __robo_data__ is already set when the constructor call site's
     * target receives the instance.
     */
    CameraMetadataNative$1() {
        $$robo$init();
        invokeConstructor(this);
    }

    /**
     * Caches link results in nine slots, 0 to 8, at the indices written into the helpers above;
     * each entry holds either a value or the LinkageError met while producing it.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError linkageError) {
            this.value = value;
            this.error = linkageError;
        }

        static Linkage keep(int index, Object value, LinkageError linkageError) {
            // compareAndSet keeps only the first entry stored; a thread that loses a race gets the
            // winner's entry back from the get, so all callers share one result per slot.
            cells.compareAndSet(index, null, new Linkage(value, linkageError));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                // A cached failure is rethrown on every use instead of retrying the lookup.
                throw this.error;
            }
            return this.value;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }

        static Object site(MethodHandle handle, Object... arguments) {
            try {
                // arguments is the bootstrap's full list, such as lookup, name, type, handle, 0,
                // so arguments[2] below is the expected MethodType.
                Object result = handle.invokeWithArguments(arguments);

                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }

                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle handle, Object... arguments) {

            // Needs a bootstrap whose first parameter is a Lookup and which takes at least two;
            // its result passes through an identity handle for the class in arguments[2], which
            // converts it to that type or throws.
            if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            try {
                return MethodHandles.identity((Class) arguments[2]).invoke(handle.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException roe) {
            LinkageError linkageError;
            // A LinkageError already carried as the cause is returned as is.
            if (roe.getCause() instanceof LinkageError) {
                return (LinkageError) roe.getCause();
            }

            // Defaults to IncompatibleClassChangeError, which the checks below replace; for
            // example, a missing private method gives NoSuchMethodError with the same message.
            linkageError = new IncompatibleClassChangeError(roe.getMessage());

            if (roe instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(roe.getMessage());
            }
            if (roe instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(roe.getMessage());
            }
            if (roe instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(roe.getMessage());
            }
            // The cause becomes the exception's own cause when there is one, otherwise the
            // exception itself.
            linkageError.initCause(roe.getCause() == null ? roe : roe.getCause());

            return linkageError;
        }
    }
}
