/*
 * Implements GetCommand so that getValue returns metadata.getFaces() cast to the caller's type.
 * The call does not run that body directly; it goes through a CallSite obtained from Robolectric's
 * InvokeDynamicSupport. Construction runs in a fixed order: $$robo$init first fills __robo_data__
 * from a site bootstrapped by bootstrapInit, then constructSite dispatches the empty constructor
 * body through a site from bootstrap. Each site and bootstrap handle is resolved lazily once and
 * cached in the seven-slot Linkage.cells array shared by all instances. Link failures are cached
 * too and rethrown on every later use.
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

@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class CameraMetadataNative$3 implements GetCommand, ShadowedObject {
    /**
     * Per-instance data from the init call site, set once by $$robo$init and read back by
     * $$robo$getData; transient, so Java serialization skips it.
     */
    public transient Object __robo_data__;

    private void $$robo$$android_hardware_camera2_impl_CameraMetadataNative_3$__constructor__() {
    }

    @Override
    public <T> T getValue(CameraMetadataNative metadata, CameraMetadataNative.Key<T> key) {
        // Delegates to the cached getValue call site with this instance as receiver; the cast to T
        // is unchecked under erasure, so a type mismatch only surfaces where the caller uses the
        // result.
        return (T) getValueSite(this, metadata, key);
    }

    /**
     * Body that the getValue call site is linked to via getValueHandle; it returns the faces from
     * metadata and does not consult key.
     */
    private final <T> T $$robo$$android_hardware_camera2_impl_CameraMetadataNative_3$getValue(CameraMetadataNative metadata, CameraMetadataNative.Key<T> key) {
        return (T) metadata.getFaces();
    }

    private void __constructor__() {
        $$robo$$android_hardware_camera2_impl_CameraMetadataNative_3$__constructor__();
    }

    CameraMetadataNative$3() {
        // Runs before constructSite so that __robo_data__ is already set when the constructor body
        // is dispatched.
        $$robo$init();
        constructSite(this);
    }

    protected void $$robo$init() {
        // The null check means repeated calls keep the first value instead of invoking the init
        // site again.
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }
    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static void constructSite(CameraMetadataNative$3 instance) {
        // Cell 0 caches the constructor call site; on a miss it is linked once, and a LinkageError
        // from bootstrapping is stored so every later construction rethrows that same error
        // instead of retrying.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // The arguments after the bootstrap handle are lookup, name, expected type, target
                // handle and 0, matching the five parameters declared in bootstrapType.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the exact static type (CameraMetadataNative$3)void, which equals
        // constructorType; pass rethrows any Throwable unchanged, checked ones included.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the handle to InvokeDynamicSupport.bootstrap; reflective lookup failures
        // are turned into LinkageErrors by failure and cached like any other result.
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(1, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE});
    }

    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, new Class[]{CameraMetadataNative$3.class});
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial with this class as caller binds the private no-arg body without
                // virtual dispatch; the handle gains the receiver as its first parameter, giving
                // (CameraMetadataNative$3)void to match constructorType.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(CameraMetadataNative$3.class, "$$robo$$android_hardware_camera2_impl_CameraMetadataNative_3$__constructor__", noArgsVoidType(), CameraMetadataNative$3.class), null);
            } catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(2, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType noArgsVoidType() {
        return MethodType.methodType(Void.TYPE, new Class[0]);
    }

    private static Object getValueSite(CameraMetadataNative$3 instance, CameraMetadataNative metadata, CameraMetadataNative.Key key) {
        // Cell 3 caches the getValue call site; Linkage.site rejects it unless its target type
        // equals getValueSiteType.
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getValue", getValueSiteType(), getValueHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            // The Object cast and getValueSite's parameter types make the invokeExact signature
            // (CameraMetadataNative$3, CameraMetadataNative, Key)Object, exactly the site type;
            // any difference would throw WrongMethodTypeException.
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance, metadata, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType getValueSiteType() {
        return MethodType.methodType(Object.class, new Class[]{CameraMetadataNative$3.class, CameraMetadataNative.class, CameraMetadataNative.Key.class});
    }

    private static MethodHandle getValueHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                // The lookup type lists only metadata and key; findSpecial prepends the receiver,
                // so the handle is (CameraMetadataNative$3, CameraMetadataNative, Key)Object, the
                // same as getValueSiteType.
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(CameraMetadataNative$3.class, "$$robo$$android_hardware_camera2_impl_CameraMetadataNative_3$getValue", getValueHandleType(), CameraMetadataNative$3.class), null);
            } catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(4, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType getValueHandleType() {
        return MethodType.methodType(Object.class, new Class[]{CameraMetadataNative.class, CameraMetadataNative.Key.class});
    }

    private static Object initSite(CameraMetadataNative$3 instance) {
        // Cell 5 caches the init site, which bootstrapInit builds from just lookup, name and type,
        // with no target handle.
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(6, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initSiteType() {
        return MethodType.methodType(Object.class, new Class[]{CameraMetadataNative$3.class});
    }

    // One cell per linked call site or handle; the first stored result (value or error) wins.
    private static final class Linkage {
        /**
         * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 getValue site, 4
         * getValue handle, 5 init site, 6 bootstrapInit handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int item, Object value, LinkageError error) {
            // A losing racer's freshly built Linkage is discarded and the winner's is read back,
            // so concurrent first calls all end up using one value.
            cells.compareAndSet(item, null, new Linkage(value, error));
            return cells.get(item);
        }

        Object get() {
            // Rethrows a cached link failure on each call; otherwise returns the cached site or
            // handle.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args[2] is the expected MethodType, for example getValueSiteType. A bootstrap
                // result that is not a CallSite, or whose target type differs, is rejected. Any
                // non-Error throwable is wrapped in BootstrapMethodError, while Errors pass
                // through unchanged.
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (((CallSite) callSite).getTarget().type().equals(args[2])) {
                    return callSite;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle identity = MethodHandles.identity((Class<?>) args[2]);
                return identity.invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            LinkageError error;
            // Maps a reflective failure to a LinkageError. A LinkageError cause is returned as is.
            // Otherwise IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
            // becomes NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and
            // anything else becomes IncompatibleClassChangeError. Example: findSpecial throwing
            // NoSuchMethodException with no cause yields a NoSuchMethodError whose cause is that
            // exception.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            Throwable cause = exception;
            if (exception.getCause() != null) {
                cause = exception.getCause();
            }
            error.initCause(cause);
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Throws its argument as is; the unchecked cast to T lets checked exceptions escape
            // callers without a throws clause, and the RuntimeException return type only lets
            // callers write throw pass(...).
            throw (T) thrown;
        }
    }
}
