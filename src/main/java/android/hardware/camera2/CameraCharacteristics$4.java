/*
 * Builds a TypeReference<Range<Long>> whose per-instance setup and constructor body run through
 * call sites linked lazily from InvokeDynamicSupport. The constructor first fills __robo_data__
 * through invokeInitializing, then calls invokeConstructor, which runs the empty private
 * constructor body through a call site. Each lookup result lives in one slot of the shared cells
 * array: slots 1, 2 and 4 hold method handles, and slots 0 and 3 hold call sites built from them.
 * A slot is written once, with either the linked value or the LinkageError met while linking, so
 * later calls reuse the same site or rethrow the same error.
 */
package android.hardware.camera2;

import android.hardware.camera2.utils.TypeReference;
import android.util.Range;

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
    "This class is final. Consider either:\n1. Using the real class.\n2. "
        + "If it's a pure data class, adding a Robolectric Builder for it."
        + "\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class CameraCharacteristics$4 extends TypeReference<Range<Long>> implements ShadowedObject {
    @Override
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    @Override
    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Per-instance object returned by invokeInitializing and handed out by $$robo$getData; being
     * transient, Java serialization leaves it out.
     */
    public transient Object __robo_data__;

    private void $$robo$$android_hardware_camera2_CameraCharacteristics_4$__constructor__() { /* empty */ }

    private void __constructor__() {
        $$robo$$android_hardware_camera2_CameraCharacteristics_4$__constructor__();
    }

    /**
     * The order matters: the data field is set before the constructor site is invoked.
     */
    CameraCharacteristics$4() {
        $$robo$init();
        invokeConstructor(this);
    }

    /**
     * Slot 0 caches the constructor call site. A LinkageError raised while building it is stored
     * in its place and rethrown by get() on this and every later call, including one thrown by
     * bootstrap() or constructorImpl() while the arguments are evaluated.
     */
    private static void invokeConstructor(CameraCharacteristics$4 instance) {
        Linker linker;
        linker = cells.get(0);
        if (linker == null) {
            try {
                // The third argument, the (CameraCharacteristics$4)void type, is what site()
                // compares with the returned target's type. CALL_TYPE_SUPER fills the trailing int
                // parameter of the bootstrap handle's type.
                linker = Linker.keep(0, Linker.site(bootstrap(), MethodHandles.lookup(), "__constructor__", MethodType.methodType(void.class, CameraCharacteristics$4.class), constructorImpl(), CALL_TYPE_SUPER), null);
            } catch (LinkageError e) {
                linker = Linker.keep(0, null, e);
            }
        }
        // invokeExact needs exactly the (CameraCharacteristics$4)void type
        // that site() checked.
        try {
            ((CallSite) linker.get()).getTarget().invokeExact(instance);
        } catch (Throwable t) {
            // Because get() sits inside the try, a cached linking error also leaves here
            // unchanged, as does any exception thrown by the target.
            throw Linker.pass(t);
        }
    }

    static private final int CALL_TYPE_SUPER = 0;

    /**
     * There is one slot per lazily linked item: 0 constructor site, 1 bootstrap handle, 2
     * constructor body handle, 3 initializing site, 4 initBootstrap handle. Slots start null.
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
            // compareAndSet succeeds only while the slot is still null. When two threads link at
            // once, the first stored Linker wins, both callers return it, and the other result is
            // dropped.
            cells.compareAndSet(i, null, new Linker(value, error));
            return cells.get(i);
        }

        /**
         * Throws the stored error again, the same instance each time, or else returns the linked
         * value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Accepts the bootstrap result only if it is a CallSite whose target type equals args[2].
         * WrongMethodTypeException and ClassCastException are not Errors, so they reach the
         * Throwable handler and leave as BootstrapMethodError. Errors raised inside pass through
         * as they are.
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
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and any other type to IncompatibleClassChangeError, each keeping the
         * message. The new error's cause is the exception's own cause if it has one, else the
         * exception itself.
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
            // The cast to T is erased, so t is thrown unchanged. The RuntimeException return type
            // only lets callers write throw pass(t).
            throw (T) t;
        }
    }

    /**
     * Slot 1 caches a handle to InvokeDynamicSupport.bootstrap typed (Lookup, String, MethodType,
     * MethodHandle, int)CallSite. A failed lookup is converted by failure() and cached just as a
     * success would be.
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
     * the special caller. invokeConstructor passes it to the bootstrap as the MethodHandle
     * argument.
     */
    private static MethodHandle constructorImpl() {
        Linker linker;

        linker = cells.get(2);
        if (linker == null) {
            try {

                linker = Linker.keep(2, MethodHandles
                                .lookup()
                                .findSpecial(CameraCharacteristics$4.class, "$$robo$$android_hardware_camera2_CameraCharacteristics_4$__constructor__", MethodType.methodType(void.class), CameraCharacteristics$4.class),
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
     * Slot 3 caches the initializing site built by initBootstrap, whose target must be typed
     * (CameraCharacteristics$4)Object. The (Object) cast keeps the invokeExact call at exactly
     * that type, and the result becomes __robo_data__.
     */
    private static Object invokeInitializing(CameraCharacteristics$4 instance) {
        Linker linker;
        linker = cells.get(3);

        if (linker == null) {
            try {
                linker = Linker.keep(3, Linker.site(initBootstrap(), MethodHandles.lookup(), "initializing", MethodType.methodType(Object.class, CameraCharacteristics$4.class)),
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
     * Slot 4 caches a handle to InvokeDynamicSupport.bootstrapInit typed (Lookup, String,
     * MethodType)CallSite; only invokeInitializing uses it.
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
}
