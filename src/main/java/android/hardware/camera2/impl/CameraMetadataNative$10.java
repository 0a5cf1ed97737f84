/*
 * Implements a GetCommand whose getValue returns cmn.getMaxNumOutputs(key), routed under
 * Robolectric through a call site linked by InvokeDynamicSupport.bootstrap. Each entry point
 * forwards to a static helper that links its call site on first use and then invokes the site's
 * target with the receiver first. Sites, handles or linking errors are cached in the seven-slot
 * Linkage table. The constructor fills __robo_data__ through a site from bootstrapInit before
 * running the constructor site.
 */
package android.hardware.camera2.impl;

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
public class CameraMetadataNative$10 implements GetCommand, ShadowedObject {
    /**
     * Set once by $$robo$init from the initializing call site and read by $$robo$getData;
     * transient, so Java serialization skips it.
     */
    public transient Object __robo_data__;

    @Override
    public <T> T getValue(CameraMetadataNative cmn, CameraMetadataNative.Key<T> key) {
        // The Object from the call site is cast to T unchecked, so a wrong type shows up only
        // where the caller uses the result.
        return (T) invokeGetValue(this, cmn, key);
    }

    private void $$robo$$android_hardware_camera2_impl_CameraMetadataNative_10$__constructor__() {
    }

    private final <T> Object $$robo$$android_hardware_camera2_impl_CameraMetadataNative_10$getValue(CameraMetadataNative cmn, CameraMetadataNative.Key<T> key) {
        // Passes both arguments straight to the metadata object; nothing here checks the key's
        // type parameter.
        return cmn.getMaxNumOutputs(key);
    }


    /**
     * Slot 0 holds the constructor call site or its LinkageError; once an error is stored, every
     * later construction throws it without relinking.
     */
    private static void invokeConstructor(CameraMetadataNative$10 instance) {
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
            // get rethrows a stored error; otherwise the site's target is fetched on every call.
            target = ((CallSite) linked.get()).getTarget();
            target.invokeExact(instance);
        } catch (Throwable thrown) {
            // pass rethrows the throwable unchanged, checked ones included, without wrapping.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 caches InvokeDynamicSupport.bootstrap, which all sites except the initializing one
     * share.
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
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};

        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {CameraMetadataNative$10.class};

        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * findSpecial binds the private body directly and prepends the receiver, turning ()void into
     * (CameraMetadataNative$10)void to match constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(CameraMetadataNative$10.class, "$$robo$$android_hardware_camera2_impl_CameraMetadataNative_10$__constructor__", noArgType(), CameraMetadataNative$10.class), null);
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

    /**
     * The raw Key parameter keeps the invokeExact call type at CameraMetadataNative.Key, matching
     * getValueType.
     */
    private static Object invokeGetValue(CameraMetadataNative$10 instance, CameraMetadataNative cmn, CameraMetadataNative.Key key) {
        MethodHandle target;
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                // site checks the returned site's target against getValueType, passed as
                // arguments[2]; a mismatch becomes a BootstrapMethodError, cached in slot 3.
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getValue", getValueType(), getValueHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            target = ((CallSite) linked.get()).getTarget();

            // No cast is needed: getValueType already returns Object, so the call type matches the
            // target exactly.
            return target.invokeExact(instance, cmn, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType getValueType() {
        Class<?>[] parameters = {CameraMetadataNative$10.class, CameraMetadataNative.class, CameraMetadataNative.Key.class};

        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodHandle getValueHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // Receiver plus getValueNoStaticType gives (CameraMetadataNative$10,
                // CameraMetadataNative, Key)Object, equal to getValueType.
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(CameraMetadataNative$10.class, "$$robo$$android_hardware_camera2_impl_CameraMetadataNative_10$getValue", getValueNoStaticType(), CameraMetadataNative$10.class), null);
            } catch (ReflectiveOperationException exception) {
                linked = Linkage.keep(4, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType getValueNoStaticType() {
        Class<?>[] parameters = {CameraMetadataNative.class, CameraMetadataNative.Key.class};

        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Assigns only while the data is null, so repeated calls keep the first non-null value.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = invokeInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    private static Object invokeInitializing(CameraMetadataNative$10 instance) {
        MethodHandle target;
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                // bootstrapInit takes no target handle; the site must have type
                // (CameraMetadataNative$10)Object.
                linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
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
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException exception) {
                linked = Linkage.keep(6, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};

        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        Class<?>[] parameters = {CameraMetadataNative$10.class};

        return MethodType.methodType(Object.class, parameters);
    }

    private void __constructor__() {
        $$robo$$android_hardware_camera2_impl_CameraMetadataNative_10$__constructor__();
    }

    /**
     * Initialization runs before the constructor site so the data is present when that target sees
     * the instance.
     */
    CameraMetadataNative$10() {
        $$robo$init();
        invokeConstructor(this);
    }

    /**
     * Seven slots, 0 to 6, one per cached site or handle, each holding a value or a LinkageError.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError linkageError) {
            this.value = value;
            this.error = linkageError;
        }

        static Linkage keep(int index, Object value, LinkageError linkageError) {
            // Only the first stored entry survives; racing threads all read back that one.
            cells.compareAndSet(index, null, new Linkage(value, linkageError));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                // Failures stay cached and are rethrown on each use.
                throw this.error;
            }
            return this.value;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }

        static Object site(MethodHandle handle, Object... arguments) {
            try {
                // arguments is lookup, name, type, then any handle and int, so arguments[2] is the
                // expected type.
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

            // Rejects a bootstrap without a leading Lookup and at least two parameters, then
            // converts its result to the class in arguments[2] through an identity handle.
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
            // A LinkageError cause is returned as is rather than wrapped again.
            if (roe.getCause() instanceof LinkageError) {
                return (LinkageError) roe.getCause();
            }

            // Defaults to IncompatibleClassChangeError; the checks below pick a closer error type
            // for access, method and field lookups.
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
            // The cause is the exception's own cause if present, otherwise the exception itself.
            linkageError.initCause(roe.getCause() == null ? roe : roe.getCause());

            return linkageError;
        }
    }
}
