/*
 * Carries one sensor reading: a values array sized when the event is built, the sensor, an
 * accuracy and a timestamp. The sizing constructor sets up per-object data, then runs its body
 * through a call site linked by an InvokeDynamicSupport bootstrap. Linked sites, handles and
 * linking failures are cached in numbered Linkage.cells slots and reused on later calls.
 */
package android.hardware;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class SensorEvent implements ShadowedObject {
    /**
     * Set once by $$robo$init from initSite; transient, so Java serialization skips it.
     */
    public transient Object __robo_data__;
    /**
     * Allocated by the sizing constructor's body; stays null when the no-arg constructor is used.
     */
    public float[] values;
    public Sensor sensor;
    public int accuracy;
    public long timestamp;

    /**
     * A valueSize of 0 gives an empty array. A negative size throws NegativeArraySizeException,
     * which reaches the caller unchanged.
     */
    private void $$robo$$android_hardware_SensorEvent$__constructor__(int valueSize) {
        this.values = new float[valueSize];
    }

    private void __constructor__(int valueSize) {
        this.$$robo$$android_hardware_SensorEvent$__constructor__(valueSize);
    }

    /**
     * Data setup runs before the constructor site, so the linked target sees an object whose data
     * already exists.
     */
    SensorEvent(int valueSize) {
        this.$$robo$init();
        constructorSite(this, valueSize);
    }

    /**
     * Allocates no values array; values, sensor, accuracy and timestamp keep their defaults.
     */
    public SensorEvent() {
        this.$$robo$init();
    }

    protected void $$robo$init() {
        // A non-null value is never replaced, so repeated calls do nothing.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }

    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    private static void constructorSite(SensorEvent target, int valueSize) {
        // Cell 0 holds the constructor site. The bootstrap receives the lookup, the name, the type
        // (SensorEvent, int) -> void, the body handle and an int of 0.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // A cached LinkageError rethrown by bootstrapHandle or constructorHandle is caught
                // here and stored in cell 0.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, valueSize);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // The reflective exception is turned into a matching LinkageError, so it can be
                // cached.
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
        Class[] parameters = new Class[]{SensorEvent.class, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial prepends the receiver, so (int) -> void becomes (SensorEvent, int)
                // -> void, which matches constructorType.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(SensorEvent.class, "$$robo$$android_hardware_SensorEvent$__constructor__", superConstructorType(), SensorEvent.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType superConstructorType() {
        Class[] parameters = new Class[]{Integer.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    private static Object initSite(SensorEvent target) {
        // Cell 3 holds the init site built by bootstrapInit; its type is (SensorEvent) -> Object.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }

        try {
            // The cast to Object keeps the call's type identical to the site's, as invokeExact
            // requires.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        Class[] parameters = new Class[]{SensorEvent.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or handle (or the error from linking it) by index, linking at most once.
    private static final class Linkage {
        /**
         * Five slots, indices 0 to 4, one per cached link.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only a null slot is written, so the first result wins, and every thread returns that
            // same stored entry.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A failed link throws the same stored error on every later use.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments[2] is the expected type. A non-CallSite result, or a target of another
                // type, raises an exception that is then wrapped in BootstrapMethodError. Errors
                // pass through unwrapped.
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
                // Requires a Lookup first parameter and at least two parameters; the result is
                // cast to the class in arguments[2].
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
            // A LinkageError cause is returned directly. Otherwise each reflective exception maps
            // to its matching Error subclass, with IncompatibleClassChangeError as the fallback.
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

            // The cause is the original cause if there is one, otherwise the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchecked; never returns.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // T is inferred as RuntimeException at call sites; the erased cast lets checked
            // throwables escape unwrapped.
            throw (T) thrown;
        }
    }
}
