/*
 * Lets rotation callbacks reach the static LegacySensorManager.onRotationChanged, but the
 * constructor body, onRotationChanged and the per-object data setup are reached only through call
 * sites built by InvokeDynamicSupport bootstrap methods. Each entry point calls a static *Site
 * helper. On first use, that helper links its call site through Linkage.site and caches it in a
 * numbered slot of Linkage.cells. Later calls reuse the cached site. A linking failure is also
 * cached, and it is rethrown on every later call.
 */
package android.hardware;

import android.view.IRotationWatcher;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class LegacySensorManager$1 extends IRotationWatcher.Stub implements ShadowedObject {
    /**
     * Filled once by $$robo$init from initSite and returned by $$robo$getData; transient, so Java
     * serialization skips it.
     */
    public transient Object __robo_data__;
    LegacySensorManager manager;

    /**
     * Target handle for the constructor call site; its body is empty, so the manager field is
     * assigned only by the constructor itself.
     */
    private void $$robo$$android_hardware_LegacySensorManager_1$__constructor__(LegacySensorManager manager) {
    }

    /**
     * Handed to the bootstrap through rotationHandle; forwards the rotation value to the static
     * LegacySensorManager method and never reads the manager field.
     */
    private final void $$robo$$android_hardware_LegacySensorManager_1$onRotationChanged(int rotation) {
        LegacySensorManager.onRotationChanged(rotation);
    }

    private void __constructor__(LegacySensorManager manager) {
        this.$$robo$$android_hardware_LegacySensorManager_1$__constructor__(manager);
    }

    /**
     * Order matters: manager is assigned and __robo_data__ is set before constructorSite runs, so
     * the linked constructor target sees an object whose data already exists.
     */
    LegacySensorManager$1(LegacySensorManager manager) {
        super();
        this.manager = manager;
        this.$$robo$init();
        constructorSite(this, manager);
    }

    @Override
    public void onRotationChanged(int rotation) {
        // Goes through the site cached in cell 3 instead of calling the private implementation;
        // anything the target throws is rethrown unchanged.
        rotationSite(this, rotation);
    }

    /**
     * Leaves manager null; only the per-object data is set up.
     */
    public LegacySensorManager$1() {
        this.$$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // Both constructors call this, and a non-null value is never replaced, so repeated calls
        // are harmless.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }

    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    private static void constructorSite(LegacySensorManager$1 target, LegacySensorManager manager) {
        // Cell 0 holds the constructor site. The bootstrap receives the lookup, the name, the
        // expected type (LegacySensorManager$1, LegacySensorManager) -> void, the implementation
        // handle and an int of 0.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // bootstrapHandle and constructorHandle may rethrow a cached LinkageError; it is
                // caught here and stored in cell 0 as well.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, manager);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the shared bootstrap handle that both constructorSite and rotationSite use.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // The reflective exception is turned into a matching LinkageError, so it can be
                // cached and rethrown like any other link failure.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class[] parameters = new Class[]{LegacySensorManager$1.class, LegacySensorManager.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as caller gives a non-virtual handle to the private
                // method, with the receiver prepended. For example, (LegacySensorManager) -> void
                // becomes (LegacySensorManager$1, LegacySensorManager) -> void, which matches
                // constructorType.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(LegacySensorManager$1.class, "$$robo$$android_hardware_LegacySensorManager_1$__constructor__", superConstructorType(), LegacySensorManager$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Type of the private constructor-body method without its receiver; findSpecial adds the
     * receiver.
     */
    private static MethodType superConstructorType() {
        Class[] parameters = new Class[]{LegacySensorManager.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static void rotationSite(LegacySensorManager$1 target, int rotation) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                // Cell 3 holds the rotation site; its expected type (LegacySensorManager$1, int)
                // -> void must match the findSpecial handle from cell 4.
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onRotationChanged", rotationType(), rotationHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, rotation);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType rotationType() {
        Class[] parameters = new Class[]{LegacySensorManager$1.class, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle rotationHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(LegacySensorManager$1.class, "$$robo$$android_hardware_LegacySensorManager_1$onRotationChanged", rotationImplType(), LegacySensorManager$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType rotationImplType() {
        Class[] parameters = new Class[]{Integer.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static Object initSite(LegacySensorManager$1 target) {
        // Cell 5 uses the separate bootstrapInit, which takes only the lookup, the name and the
        // type (LegacySensorManager$1) -> Object.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }

        try {
            // The cast to Object makes the call's type match the site's Object return exactly, as
            // invokeExact requires.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        // Cell 6 holds the init bootstrap handle.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        Class[] parameters = new Class[]{LegacySensorManager$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or handle (or the error from linking it) by index, linking at most once.
    private static final class Linkage {
        /**
         * Seven slots, indices 0 to 6, one per cached link; an index used above 6 would throw
         * IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only a null slot is written, so the first result wins. A losing thread's value is
            // dropped, and it gets the stored entry, so all callers share one link.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A failed link fails again the same way on every use, without another attempt to
            // link.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments[2] is the expected MethodType. The result must be a CallSite whose
                // target type equals it exactly. Otherwise ClassCastException or
                // WrongMethodTypeException is raised and then wrapped in BootstrapMethodError.
                // Errors pass through unwrapped.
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Accepts only bootstraps with at least two parameters whose first parameter is a
                // Lookup; identity of the class in arguments[2] casts the bootstrap's result to
                // that class.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is. Otherwise: IllegalAccessException maps to
            // IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException
            // to NoSuchFieldError, and any other case to IncompatibleClassChangeError.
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

            // For example, a missing method with no cause yields a NoSuchMethodError whose cause
            // is the NoSuchMethodException itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchecked; never returns.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // T is inferred as RuntimeException at each call site, so callers need no throws
            // clause. The cast is erased, so the real throwable, checked or not, is thrown as is.
            throw (T) thrown;
        }
    }
}
