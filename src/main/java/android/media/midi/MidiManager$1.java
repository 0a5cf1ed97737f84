/*
 * Wraps delivery of an opened MIDI device to its OnDeviceOpenedListener as a Runnable, with calls
 * routed through Robolectric's invokedynamic support. The constructor stores the manager, listener
 * and device, and fills per-instance data through _robo_init. It then sends the constructor call
 * to a call site. run likewise forwards to a call site bootstrapped with a handle to the private
 * body, which calls listener.onDeviceOpened(device). Call sites and the handles they need are
 * resolved on first use and cached, together with any linkage failure, in a seven-slot array
 * shared by every instance, so later calls reuse the same outcome.
 */
package android.media.midi;

import android.media.midi.MidiManager.OnDeviceOpenedListener;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class MidiManager$1 implements Runnable, ShadowedObject {
    /**
     * Assigned in the constructor before $$robo$init and the constructor call site run; the run
     * body reads listener and device.
     */
    MidiDevice device;
    OnDeviceOpenedListener listener;
    MidiManager manager;

    /**
     * Target bound into the constructor call site through the handle in cell 2; its body is empty
     * because the real constructor has already assigned the fields.
     */
    private void $$robo$$android_media_midi_MidiManager_1$__constructor__(MidiManager manager, OnDeviceOpenedListener listener, MidiDevice device) {
    }

    /**
     * Body behind run(), reached through the call site in cell 3 by way of the handle from
     * runHandle.
     */
    private final void $$robo$$android_media_midi_MidiManager_1$run() {
        this.listener.onDeviceOpened(this.device);
    }

    private void __constructor__(MidiManager midiManager, OnDeviceOpenedListener onDeviceOpenedListener, MidiDevice midiDevice) {
        $$robo$$android_media_midi_MidiManager_1$__constructor__(midiManager, onDeviceOpenedListener, midiDevice);
    }

    MidiManager$1(MidiManager midiManager, OnDeviceOpenedListener onDeviceOpenedListener, MidiDevice midiDevice) {
        this.manager = midiManager;
        this.listener = onDeviceOpenedListener;
        this.device = midiDevice;
        // Runs before invokeConstructor, so __robo_data__ is already set when the constructor call
        // site is invoked.
        $$robo$init();
        invokeConstructor(this, midiManager, onDeviceOpenedListener, midiDevice);
    }

    /**
     * Dispatches through the call site in cell 3 rather than running the body directly; any
     * throwable from the target propagates unchanged through Linkage$.pass.
     */
    public void run() {
        invokeRun(this);
    }

    /**
     * Holds the per-instance object returned by the initializing call site and stays null until
     * $$robo$init fills it; transient, so Java serialization skips it.
     */
    public transient Object __robo_data__;

    /**
     * Only initialises per-instance data, so manager, listener and device stay null.
     */
    public MidiManager$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check means _robo_init runs at most once per instance, unless it returns null,
        // in which case the next call tries again.
        if (__robo_data__ == null) __robo_data__ = _robo_init(this);
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    // Lazily links the call sites and method handles below, caching each in its own cell.
    private static final class Linkage$ {
        /**
         * Slots: 0 constructor call site, 1 bootstrap handle, 2 constructor body handle, 3 run
         * call site, 4 run body handle, 5 initializing call site, 6 init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(7);
        final Object value;
        /**
         * Non-null when linking failed; get() then rethrows this same error on every call instead
         * of retrying the link.
         */
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first store into an empty cell wins, so concurrent linkers all receive one
         * shared outcome. For example, thread A stores a call site, thread B's compareAndSet
         * fails, and B returns A's entry.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Arguments are laid out as lookup, name, type, and so on, so arguments[2] is the expected
         * MethodType. A result that is not a CallSite, or whose target type differs, is rejected;
         * Errors pass through, and other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (made instanceof CallSite) {
                    CallSite callSite = (CallSite) made;
                    if (!callSite.getTarget().type().equals(arguments[2])) {
                        throw new WrongMethodTypeException();
                    }
                    return callSite;
                }
                throw new ClassCastException();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                int parameterCount = bootstrap.type().parameterCount();
                if (parameterCount >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective lookup failure to the matching LinkageError: IllegalAccessException to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError. A cause that is
         * already a LinkageError is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
            // Keeps the underlying cause, or the exception itself when it has none, in the chain
            // for the stack trace.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Links cell 0 on the first call, using the name __constructor__, the constructor type, the
     * body handle and a trailing int 0; a LinkageError is cached so later constructions fail the
     * same way without relinking.
     */
    private static void invokeConstructor(MidiManager$1 self, MidiManager manager, OnDeviceOpenedListener listener, MidiDevice device) {
        try {
            Linkage$ linked;
            if (Linkage$.cells.get(0) == null) {
                try {
                    // bootstrapHandle and constructorHandle can themselves throw a cached
                    // LinkageError, which the catch below then stores in cell 0 as well.
                    linked = Linkage$.keep(0, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
                } catch (LinkageError error) {
                    linked = Linkage$.keep(0, null, error);
                }
            } else {
                linked = Linkage$.cells.get(0);
            }
            ((CallSite) linked.get()).getTarget().invokeExact(self, manager, listener, device);
        } catch (Throwable thrown) {
            // Rethrows the original throwable, checked or not, without wrapping it.
            Linkage$.pass(thrown);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once into cell 1; failure converts reflective
     * exceptions, so a failed cell holds a LinkageError rather than a checked exception.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage$ linked;
        if (Linkage$.cells.get(1) == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        } else {
            linked = Linkage$.cells.get(1);
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE});
    }

    /**
     * Call-site type with the instance first and then the three constructor arguments; site()
     * compares the target's type against this.
     */
    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, new Class[]{MidiManager$1.class, MidiManager.class, OnDeviceOpenedListener.class, MidiDevice.class});
    }

    /**
     * findSpecial with MidiManager$1 as the caller binds the private body non-virtually, and the
     * resulting handle takes the receiver first, matching constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage$ linked;
        if (Linkage$.cells.get(2) == null) {
            try {
                linked = Linkage$.keep(2, MethodHandles.lookup().findSpecial(MidiManager$1.class, "$$robo$$android_media_midi_MidiManager_1$__constructor__", constructorImplType(), MidiManager$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        } else {
            linked = Linkage$.cells.get(2);
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Declared without a receiver because findSpecial prepends it.
     */
    private static MethodType constructorImplType() {
        return MethodType.methodType(Void.TYPE, new Class[]{MidiManager.class, OnDeviceOpenedListener.class, MidiDevice.class});
    }

    /**
     * Same scheme as invokeConstructor, using cell 3 and the name run.
     */
    private static void invokeRun(MidiManager$1 self) {
        try {
            Linkage$ linked;
            if (Linkage$.cells.get(3) == null) {
                try {
                    linked = Linkage$.keep(3, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), null);
                } catch (LinkageError error) {
                    linked = Linkage$.keep(3, null, error);
                }
            } else {
                linked = Linkage$.cells.get(3);
            }
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            Linkage$.pass(thrown);
        }
    }

    private static MethodType runType() {
        return MethodType.methodType(Void.TYPE, new Class[]{MidiManager$1.class});
    }

    /**
     * Caches in cell 4 a handle to the run body, typed (MidiManager$1)void once findSpecial adds
     * the receiver.
     */
    private static MethodHandle runHandle() {
        Linkage$ linked;
        if (Linkage$.cells.get(4) == null) {
            try {
                linked = Linkage$.keep(4, MethodHandles.lookup().findSpecial(MidiManager$1.class, "$$robo$$android_media_midi_MidiManager_1$run", runImplType(), MidiManager$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        } else {
            linked = Linkage$.cells.get(4);
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType runImplType() {
        return MethodType.methodType(Void.TYPE, new Class[0]);
    }

    /**
     * Bootstraps with only lookup, the name initializing and initType, so arguments[2] is
     * initType; it returns whatever object the target yields for this instance.
     */
    private static Object _robo_init(MidiManager$1 self) {
        try {
            Linkage$ linked;
            if (Linkage$.cells.get(5) == null) {
                try {
                    linked = Linkage$.keep(5, Linkage$.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
                } catch (LinkageError error) {
                    linked = Linkage$.keep(5, null, error);
                }
            } else {
                linked = Linkage$.cells.get(5);
            }
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            // The throw keeps the compiler satisfied because the method returns a value; pass
            // itself never returns normally.
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrapInit into cell 6, using the three-argument bootstrap
     * type below.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage$ linked;
        if (Linkage$.cells.get(6) == null) {
            try {
                linked = Linkage$.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(6, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        } else {
            linked = Linkage$.cells.get(6);
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, new Class[]{MidiManager$1.class});
    }
}
