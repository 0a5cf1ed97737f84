/*
 * Receives the result of a MIDI device open request as an IMidiDeviceOpenCallback stub and hands
 * it to the manager, with calls routed through Robolectric's invokedynamic support. The
 * constructor stores the manager, device info, listener and handler, fills per-instance data, then
 * sends the constructor call to a call site. onDeviceOpened forwards to a call site bootstrapped
 * with the private body. When the server is non-null, that body builds a MidiDevice from the
 * server and token, then passes it, or null, to manager.sendOpenDeviceResponse along with the
 * listener and handler. Linked call sites and handles, or their linkage errors, are cached in a
 * seven-slot array shared by every instance.
 */
package android.media.midi;

import android.media.midi.MidiManager.OnDeviceOpenedListener;
import android.os.Handler;
import android.os.IBinder;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class MidiManager$2 extends IMidiDeviceOpenCallback.Stub implements ShadowedObject {
    /**
     * Assigned in the constructor before the call sites run; the onDeviceOpened body reads all
     * four.
     */
    MidiDeviceInfo deviceInfo;
    Handler handler;
    OnDeviceOpenedListener listener;
    MidiManager manager;

    /**
     * Bound into the constructor call site through cell 2; it has no body because the fields are
     * set beforehand.
     */
    private void $$robo$$android_media_midi_MidiManager_2$__constructor__(MidiManager midiManager, MidiDeviceInfo midiDeviceInfo, OnDeviceOpenedListener onDeviceOpenedListener, Handler handler) {
    }

    /**
     * A null server yields a null device, which is still passed to sendOpenDeviceResponse, so a
     * response is sent either way.
     */
    private final void $$robo$$android_media_midi_MidiManager_2$onDeviceOpened(IMidiDeviceServer server, IBinder deviceToken) {
        MidiDevice device = null;
        if (server != null) {
            // Combines the stored device info and the manager's mService and mToken with the
            // server and token supplied for this open.
            device = new MidiDevice(this.deviceInfo, server, this.manager.mService, this.manager.mToken, deviceToken);
        }
        this.manager.sendOpenDeviceResponse(device, this.listener, this.handler);
    }

    private void __constructor__(MidiManager midiManager, MidiDeviceInfo midiDeviceInfo, OnDeviceOpenedListener onDeviceOpenedListener, Handler handler) {
        $$robo$$android_media_midi_MidiManager_2$__constructor__(midiManager, midiDeviceInfo, onDeviceOpenedListener, handler);
    }

    MidiManager$2(MidiManager midiManager, MidiDeviceInfo midiDeviceInfo, OnDeviceOpenedListener onDeviceOpenedListener, Handler handler) {
        super();
        this.manager = midiManager;
        this.deviceInfo = midiDeviceInfo;
        this.listener = onDeviceOpenedListener;
        this.handler = handler;
        // Fills __robo_data__ before invokeConstructor, so it is present when the constructor call
        // site is invoked.
        $$robo$init();
        invokeConstructor(this, midiManager, midiDeviceInfo, onDeviceOpenedListener, handler);
    }

    /**
     * Entry point for the open result; it goes through the call site in cell 3, and any throwable
     * from the target propagates unchanged.
     */
    public void onDeviceOpened(IMidiDeviceServer server, IBinder deviceToken) {
        invokeOnDeviceOpened(this, server, deviceToken);
    }

    /**
     * Null until $$robo$init stores the object from the initializing call site; transient, so
     * serialization skips it.
     */
    public transient Object __robo_data__;

    /**
     * Leaves all four fields null and sets up only per-instance data.
     */
    public MidiManager$2() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // Skips _robo_init when data is already present, so repeated calls do not replace it.
        if (__robo_data__ == null) __robo_data__ = _robo_init(this);
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    // Lazily links the call sites and method handles below, caching each in its own cell.
    private static final class Linkage$ {
        /**
         * Slots: 0 constructor call site, 1 bootstrap handle, 2 constructor body handle, 3
         * onDeviceOpened call site, 4 onDeviceOpened body handle, 5 initializing call site, 6 init
         * bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(7);
        final Object value;
        /**
         * When set, get() throws it on every access, so a failed link is never retried.
         */
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets only the first result in, and re-reading the cell returns
         * that winner even to a thread whose own result was discarded.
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
         * Requires a CallSite whose target type equals arguments[2], the requested MethodType.
         * Errors are rethrown as they are, and any other throwable is wrapped in
         * BootstrapMethodError.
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
         * Returns the cause directly when it is already a LinkageError; otherwise it picks the
         * error class by exception type, with IncompatibleClassChangeError as the default.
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
            // Chains the root cause if there is one, otherwise the reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * On first use, builds the cell 0 call site from the name __constructor__, the five-parameter
     * constructor type, the body handle and int 0. A LinkageError from any step is cached so later
     * constructions rethrow it.
     */
    private static void invokeConstructor(MidiManager$2 self, MidiManager manager, MidiDeviceInfo deviceInfo, OnDeviceOpenedListener listener, Handler handler) {
        try {
            Linkage$ linked;
            if (Linkage$.cells.get(0) == null) {
                try {
                    linked = Linkage$.keep(0, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
                } catch (LinkageError error) {
                    linked = Linkage$.keep(0, null, error);
                }
            } else {
                linked = Linkage$.cells.get(0);
            }
            ((CallSite) linked.get()).getTarget().invokeExact(self, manager, deviceInfo, listener, handler);
        } catch (Throwable thrown) {
            // pass rethrows the throwable as it is, including checked exceptions, so callers see
            // the target's own exception.
            Linkage$.pass(thrown);
        }
    }

    /**
     * Looks up InvokeDynamicSupport.bootstrap once for cell 1 and stores either the handle or the
     * converted LinkageError.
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

    /**
     * Parameters of the five-argument bootstrap: lookup, name, call-site type, body handle and an
     * int, matching the values passed to site().
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE});
    }

    /**
     * Receiver first, then manager, device info, listener and handler, which must match the target
     * type of the constructor call site.
     */
    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, new Class[]{MidiManager$2.class, MidiManager.class, MidiDeviceInfo.class, OnDeviceOpenedListener.class, Handler.class});
    }

    /**
     * Binds the private constructor body with findSpecial for cell 2; the handle gains
     * MidiManager$2 as its first parameter.
     */
    private static MethodHandle constructorHandle() {
        Linkage$ linked;
        if (Linkage$.cells.get(2) == null) {
            try {
                linked = Linkage$.keep(2, MethodHandles.lookup().findSpecial(MidiManager$2.class, "$$robo$$android_media_midi_MidiManager_2$__constructor__", constructorImplType(), MidiManager$2.class), null);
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
     * Leaves out the receiver, which findSpecial adds.
     */
    private static MethodType constructorImplType() {
        return MethodType.methodType(Void.TYPE, new Class[]{MidiManager.class, MidiDeviceInfo.class, OnDeviceOpenedListener.class, Handler.class});
    }

    /**
     * Links cell 3 with the name onDeviceOpened and the body handle from cell 4, then invokes its
     * target with the instance, server and token.
     */
    private static void invokeOnDeviceOpened(MidiManager$2 self, IMidiDeviceServer server, IBinder deviceToken) {
        try {
            Linkage$ linked;
            if (Linkage$.cells.get(3) == null) {
                try {
                    linked = Linkage$.keep(3, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "onDeviceOpened", onDeviceOpenedType(), onDeviceOpenedHandle(), 0), null);
                } catch (LinkageError error) {
                    linked = Linkage$.keep(3, null, error);
                }
            } else {
                linked = Linkage$.cells.get(3);
            }
            ((CallSite) linked.get()).getTarget().invokeExact(self, server, deviceToken);
        } catch (Throwable thrown) {
            Linkage$.pass(thrown);
        }
    }

    /**
     * The site() check requires the target to be exactly (MidiManager$2, IMidiDeviceServer,
     * IBinder)void.
     */
    private static MethodType onDeviceOpenedType() {
        return MethodType.methodType(Void.TYPE, new Class[]{MidiManager$2.class, IMidiDeviceServer.class, IBinder.class});
    }

    /**
     * Caches the private onDeviceOpened body handle in cell 4, or the LinkageError raised while
     * finding it.
     */
    private static MethodHandle onDeviceOpenedHandle() {
        Linkage$ linked;
        if (Linkage$.cells.get(4) == null) {
            try {
                linked = Linkage$.keep(4, MethodHandles.lookup().findSpecial(MidiManager$2.class, "$$robo$$android_media_midi_MidiManager_2$onDeviceOpened", onDeviceOpenedImplType(), MidiManager$2.class), null);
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

    private static MethodType onDeviceOpenedImplType() {
        return MethodType.methodType(Void.TYPE, new Class[]{IMidiDeviceServer.class, IBinder.class});
    }

    /**
     * Unlike the other call sites, this one passes no handle or int, and initType is checked as
     * arguments[2]; it returns the target's result for this instance.
     */
    private static Object _robo_init(MidiManager$2 self) {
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
            // The throw satisfies the compiler's need for a return value; pass always throws
            // first.
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Finds InvokeDynamicSupport.bootstrapInit for cell 6 with the three-parameter type below.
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
        return MethodType.methodType(Object.class, new Class[]{MidiManager$2.class});
    }
}
