/*
 * Abstract CameraCaptureSession subtype whose public constructor runs two lazily linked call sites
 * before any subclass constructor body continues. invokeInitializing fills __robo_data__ first,
 * then invokeConstructor runs the empty private constructor body through a site from
 * InvokeDynamicSupport.bootstrap. Handles and sites are cached in the five-slot cells array, and
 * each slot is written once with either the linked object or the LinkageError met while linking. A
 * linking failure is therefore replayed on every later construction. createHighSpeedRequestList is
 * left to subclasses.
 */
package android.hardware.camera2;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public abstract class CameraConstrainedHighSpeedCaptureSession
        extends CameraCaptureSession implements ShadowedObject {
    @Override
    protected void $$robo$init() {
        // Only a null __robo_data__ triggers the initializing site, so repeated calls keep the
        // first non-null result.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    @Override
    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Holds what invokeInitializing returned for this instance, read back by $$robo$getData;
     * transient keeps it out of Java serialization.
     */
    public transient Object __robo_data__;

    private void $$robo$$android_hardware_camera2_CameraConstrainedHighSpeedCaptureSession$__constructor__() { /* empty */ }

    private void __constructor__() {
        $$robo$$android_hardware_camera2_CameraConstrainedHighSpeedCaptureSession$__constructor__();
    }

    /**
     * Initialization comes first, so __robo_data__ is already set when the constructor site runs.
     */
    public CameraConstrainedHighSpeedCaptureSession() {
        $$robo$init();
        invokeConstructor(this);
    }

    /**
     * Slot 0 holds the constructor call site, or the LinkageError hit while building it. That
     * includes errors from bootstrap() or constructorImpl() raised during argument evaluation,
     * which every later construction then rethrows.
     */
    private static void invokeConstructor(CameraConstrainedHighSpeedCaptureSession instance) {
        Linker linker;
        linker = cells.get(0);
        if (linker == null) {
            try {
                // site() checks the returned target against the third argument, the
                // (CameraConstrainedHighSpeedCaptureSession)void type. CALL_TYPE_SUPER supplies
                // the bootstrap's trailing int.
                linker = Linker.keep(0, Linker.site(bootstrap(), MethodHandles.lookup(), "__constructor__", MethodType.methodType(void.class, CameraConstrainedHighSpeedCaptureSession.class), constructorImpl(), CALL_TYPE_SUPER), null);
            } catch (LinkageError e) {
                linker = Linker.keep(0, null, e);
            }
        }
        // invokeExact with a single argument and no result only matches a target typed exactly
        // (CameraConstrainedHighSpeedCaptureSession)void, which site() checked.
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(instance);
        } catch (Throwable t) {
            // Failures of the target and cached linking errors alike escape here unwrapped.
            throw Linker.pass(t);
        }
    }

    static private final int CALL_TYPE_SUPER = 0;

    /**
     * The five slots map to the constructor site (0), bootstrap handle (1), constructor body
     * handle (2), initializing site (3) and initBootstrap handle (4); each starts null.
     */
    private static final AtomicReferenceArray<Linker> cells = new AtomicReferenceArray<>(5);

    // Holds either a linked value or the error raised while linking it.
    static private final class Linker {
        final Object value;

        final LinkageError error;

        Linker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linker keep(int i, Object value, LinkageError error) {
            // Stores only into an empty slot, then returns whatever the slot holds, so racing
            // threads agree on the first Linker written.
            cells.compareAndSet(i, null, new Linker(value, error));
            return cells.get(i);
        }

        /**
         * A Linker with an error never yields its value: get() rethrows that same error instance
         * on every call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Returns the bootstrap result only when it is a CallSite typed as args[2]. A non-CallSite
         * result or a type mismatch raises an exception that the Throwable handler wraps in
         * BootstrapMethodError, while Errors escape unwrapped.
         */
        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object object = bsm.invokeWithArguments(args);

                if (object instanceof CallSite) {
                    if (((CallSite) object)
                            .getTarget().type().equals(args[2])) {
                        return object;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() >= 2
                        && bsm.type().parameterType(0)== MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2])
                            .invoke(bsm.invokeWithArguments(args));
                }
                throw new BootstrapMethodError();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is reused directly. Otherwise the exception type picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError for any other type. The cause is set to the original cause
         * when present, else to the exception.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError t = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                t = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                t = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                t = new NoSuchFieldError(e.getMessage());
            }
            t.initCause(e.getCause() == null ? e : e.getCause());
            return t;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // Erasure makes the cast unchecked, so any throwable is rethrown as is. The declared
            // RuntimeException result exists only so callers can write throw pass(t).
            throw (T) t;
        }
    }

    /**
     * Slot 1 caches the InvokeDynamicSupport.bootstrap handle typed (Lookup, String, MethodType,
     * MethodHandle, int)CallSite. A reflective failure is converted by failure() and cached in its
     * place.
     */
    private static MethodHandle bootstrap() {
        Linker linker;
        linker = cells.get(1);
        if (linker == null) {
            try {
                linker = Linker.keep(1, MethodHandles
                                .lookup()
                                .findStatic(
                                        InvokeDynamicSupport.class,
                                        "bootstrap",
                                        MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class)),
                        null);
            } catch (ReflectiveOperationException e) {
                linker = Linker.keep(1, null, Linker.failure(e));
            } catch (LinkageError e) {
                linker = Linker.keep(1, null, e);
            }
        }
        return (MethodHandle) linker.get();
    }

    /**
     * Slot 2 caches a findSpecial handle on the empty private constructor body, with this class as
     * the special caller; it is the MethodHandle argument of the constructor bootstrap.
     */
    private static MethodHandle constructorImpl() {
        Linker linker;

        linker = cells.get(2);
        if (linker == null) {
            try {

                linker = Linker.keep(2, MethodHandles
                                .lookup()
                                .findSpecial(CameraConstrainedHighSpeedCaptureSession.class, "$$robo$$android_hardware_camera2_CameraConstrainedHighSpeedCaptureSession$__constructor__", MethodType.methodType(void.class), CameraConstrainedHighSpeedCaptureSession.class),
                        null);
            } catch (ReflectiveOperationException e) {
                linker = Linker.keep(2, null, Linker.failure(e));
            } catch (LinkageError e) {
                linker = Linker.keep(2, null, e);
            }
        }

        return (MethodHandle) linker.get();
    }

    /**
     * Slot 3 caches the initializing site, whose target must be typed
     * (CameraConstrainedHighSpeedCaptureSession)Object. The (Object) cast keeps invokeExact at
     * that exact type.
     */
    private static Object invokeInitializing(CameraConstrainedHighSpeedCaptureSession instance) {
        Linker linker;
        linker = cells.get(3);

        if (linker == null) {
            try {
                linker = Linker.keep(3, Linker.site(initBootstrap(), MethodHandles.lookup(), "initializing", MethodType.methodType(Object.class, CameraConstrainedHighSpeedCaptureSession.class)),
                        null);
            } catch (LinkageError e) {
                linker = Linker.keep(3, null, e);
            }
        }
        try {
            return (Object) ((CallSite) linker.get()).getTarget().invokeExact(instance);
        } catch (Throwable t) {
            throw Linker.pass(t);
        }
    }

    /**
     * Slot 4 caches the InvokeDynamicSupport.bootstrapInit handle typed (Lookup, String,
     * MethodType)CallSite; invokeInitializing is its only caller.
     */
    private static MethodHandle initBootstrap() {
        Linker linker;
        linker = cells.get(4);
        if (linker == null) {
            try {
                linker = Linker.keep(4, MethodHandles.lookup().findStatic(
                        InvokeDynamicSupport.class,
                        "bootstrapInit",
                        MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class)
                ), null);
            } catch (ReflectiveOperationException e) {
                linker = Linker.keep(4, null, Linker.failure(e));
            } catch (LinkageError e) {
                linker = Linker.keep(4, null, e);
            }
        }
        return (MethodHandle) linker.get();
    }

    /**
     * Each concrete session supplies the list of CaptureRequest objects built from the given
     * request, and may signal failure with CameraAccessException.
     */
    public abstract List<CaptureRequest> createHighSpeedRequestList(
            CaptureRequest request)
            throws CameraAccessException;
}
