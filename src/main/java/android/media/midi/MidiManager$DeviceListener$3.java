/*
 * Runnable that hands its MidiDeviceStatus to onDeviceStatusChanged on the mCallback of the
 * DeviceListener it was built with. Construction, run() and the per-object data hook each invoke
 * the target of a CallSite produced by an InvokeDynamicSupport bootstrap method. Those call sites
 * and the method handles they need are resolved on first use and kept in the static Linkage$.cells
 * array, so each lookup runs once per class. A resolution failure is stored in its cell and
 * rethrown by every later call. __robo_data__ is set once per object from the "initializing" site
 * and exposed by $$robo$getData.
 */
package android.media.midi;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class MidiManager$DeviceListener$3 implements Runnable, ShadowedObject {
    /**
     * Listener whose mCallback gets the status; set only by the two-argument constructor.
     */
    MidiManager.DeviceListener outer;
    /**
     * Skipped by Java serialization because it is transient; written at most once by $$robo$init.
     */
    public transient java.lang.Object __robo_data__;
    /**
     * Status forwarded as is to onDeviceStatusChanged.
     */
    MidiDeviceStatus status;

    private void __constructor__(MidiManager.DeviceListener deviceListener, MidiDeviceStatus status) {
        $$robo$$android_media_midi_MidiManager_DeviceListener_3$__constructor__(deviceListener, status);
    }

    /**
     * Reached through handle$2. It needs outer and outer.mCallback to be non-null when it runs.
     */
    private final void $$robo$$android_media_midi_MidiManager_DeviceListener_3$run() {
        (this.outer.mCallback).onDeviceStatusChanged(this.status);
    }

    @Override
    public void run() {
        // Delegates to the call site in cell 3; the bootstrap receives handle$2 as the body and
        // decides the target.
        site$1(this);
    }

    private void $$robo$$android_media_midi_MidiManager_DeviceListener_3$__constructor__(MidiManager.DeviceListener deviceListener, MidiDeviceStatus status) {
    }


    MidiManager$DeviceListener$3(MidiManager.DeviceListener deviceListener, MidiDeviceStatus status) {
        // Fields are set before $$robo$init and site$0 run, so both see outer and status already
        // assigned.
        this.outer = deviceListener;
        this.status = status;
        $$robo$init();
        site$0(this, deviceListener, status);
    }

    /**
     * Leaves outer and status null and only prepares the data hook.
     */
    public MidiManager$DeviceListener$3() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // An existing value is kept, so repeated calls do not run the "initializing" site twice.
        if (__robo_data__ == null) {
            __robo_data__ = site$2(this);
        }
    }

    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Dispatches {@code __constructor__} through a bootstrapped call site.
     */
    private static void site$0(MidiManager$DeviceListener$3 target, MidiManager.DeviceListener listener, MidiDeviceStatus status) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // handle$0() runs inside this try, so a LinkageError raised while finding the
                // bootstrap is also stored in cell 0.
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0),
                        null);
            } catch (LinkageError error) {
                // Once stored, the error is rethrown by each later construction; linking is not
                // retried.
                linked = Linkage$.keep(0, null, error);
            }
        }
        // The static call type (MidiManager$DeviceListener$3, DeviceListener,
        // MidiDeviceStatus)void must equal the target type exactly, which Linkage$.site checked
        // against type$1.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, listener, status);
        } catch (Throwable thrown) {
            // Rethrows the target's throwable unchanged, even when it is checked.
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$0() {
        // Cell 1 caches the bootstrap handle used by both site$0 and site$1.
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
            } catch (ReflectiveOperationException error) {
                // The reflective exception is mapped to a LinkageError before it is stored.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        // Has to match the bootstrap method's declared parameters and CallSite return, or
        // findStatic fails and NoSuchMethodError is cached.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = {MidiManager$DeviceListener$3.class, MidiManager.DeviceListener.class,
                MidiDeviceStatus.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * @return {@code MethodHandle} to call {@link #$$robo$$android_media_midi_MidiManager_DeviceListener_3$__constructor__(android.media.midi.MidiManager.DeviceListener, android.media.midi.MidiDeviceStatus)}
     */
    private static MethodHandle handle$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial, with this class as the caller, binds the private method directly.
                // The returned handle takes the receiver first, giving
                // (MidiManager$DeviceListener$3, DeviceListener, MidiDeviceStatus)void, equal to
                // type$1.
                linked = Linkage$.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(MidiManager$DeviceListener$3.class,
                        "$$robo$$android_media_midi_MidiManager_DeviceListener_3$__constructor__", type$2(),
                        MidiManager$DeviceListener$3.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$2() {
        Class<?>[] parameters = {MidiManager.DeviceListener.class, MidiDeviceStatus.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Dispatches {@code run()} through a bootstrapped call site.
     */
    private static void site$1(MidiManager$DeviceListener$3 target) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                // Cell 3 stores the run site, built with the shared bootstrap from cell 1 and
                // handle$2 as the body.
                linked = Linkage$.keep(3,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "run", type$3(), handle$2(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$3() {
        Class<?>[] parameters = {MidiManager$DeviceListener$3.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * @return {@code MethodHandle} to call {@link #$$robo$$android_media_midi_MidiManager_DeviceListener_3$run()}
     */
    private static MethodHandle handle$2() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(MidiManager$DeviceListener$3.class,
                        "$$robo$$android_media_midi_MidiManager_DeviceListener_3$run", type$4(),
                        MidiManager$DeviceListener$3.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$4() {
        // No parameters because findSpecial prepends the receiver, so handle$2 ends up as
        // (MidiManager$DeviceListener$3)void, matching type$3.
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    private static Object site$2(MidiManager$DeviceListener$3 target) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                // bootstrapInit receives only the lookup, name and type$6, with no body handle.
                linked = Linkage$.keep(5, Linkage$.site(handle$3(), MethodHandles.lookup(), "initializing", type$6()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            // Casting to Object gives the exact call type (MidiManager$DeviceListener$3)Object
            // that invokeExact checks against type$6.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$3() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$5()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(6, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$5() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$6() {
        Class<?>[] parameters = {MidiManager$DeviceListener$3.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Caches each resolved call site or method handle, or the linkage error raised while resolving it.
     */
    private static final class Linkage$ {
        /**
         * Slots 0 to 6: constructor site, bootstrap handle, constructor body handle, run site, run
         * body handle, init site, bootstrapInit handle. Static, so every instance shares them.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
        /**
         * Exactly one of value and error is set by the callers of keep.
         */
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // Only an empty cell is filled. When two threads race on one slot, the first stored
            // entry stays and both get it back.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            // Rethrows the same stored error object every time.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments[2] is always the MethodType given by the caller. For the init site,
                // arguments is {lookup, "initializing", type$6()}, so the target must be
                // (MidiManager$DeviceListener$3)Object.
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
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // Returns an existing LinkageError cause directly rather than wrapping it.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Starts as IncompatibleClassChangeError; the checks below pick a narrower error. For
            // example, IllegalAccessException becomes IllegalAccessError carrying the same
            // message.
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
            // Chains the underlying cause when present, otherwise the reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast is unchecked after erasure, so the exact throwable escapes. Declaring a
            // RuntimeException return lets callers write throw pass(...) as the last statement of
            // a catch block.
            throw (T) thrown;
        }
    }
}
