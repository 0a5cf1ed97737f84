/*
 * Handles audio-port messages on a Looper thread and fans each one out to the listeners registered
 * in the enclosing AudioPortEventHandler. The constructor and handleMessage do not run their logic
 * directly: each calls a static site method that, on first use, asks Robolectric's
 * InvokeDynamicSupport bootstrap for a CallSite and then invokes its target, handing the bootstrap
 * a handle to the class's own $$robo$$ method. Linkage$ keeps each handle, type-checked call site
 * or linkage error in one of seven atomic cells, so each cell is linked at most once and a failure
 * is rethrown on every later call. The real message logic lives in the private handleMessage body,
 * which reads the outer listener list, refreshes the AudioManager port cache and calls the
 * listener callbacks.
 */
package android.media;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class AudioPortEventHandler$1 extends Handler
    implements ShadowedObject
{

    /**
     * Shadow data for this instance, filled lazily by $$robo$init through the "initializing" call
     * site; transient keeps it out of serialization.
     */
    public transient Object __robo_data__;
    /**
     * Enclosing handler whose mListeners list is read on every message; the two-argument
     * constructor sets it before the Robolectric hooks run.
     */
    AudioPortEventHandler outer;
    /**
     * Empty target for the "__constructor__" call site, found by this exact name and an
     * (AudioPortEventHandler, Looper) signature in handle$1; renaming it makes linking fail with
     * NoSuchMethodError.
     */
    private void $$robo$$android_media_AudioPortEventHandler_1$__constructor__(AudioPortEventHandler handler, Looper looper)
    {
    }

    private void __constructor__(AudioPortEventHandler handler, Looper looper)
    {
        $$robo$$android_media_AudioPortEventHandler_1$__constructor__(handler, looper);
    }

    AudioPortEventHandler$1(AudioPortEventHandler handler, Looper looper)
    {
        // The Looper given to Handler decides which thread runs handleMessage.
        super(looper);
        // Assigned before $$robo$init and site$0, so the hooks see an instance whose outer field
        // is already set.
        outer = handler;
        // Shadow data is created before the constructor call site is linked and invoked.
        $$robo$init();
        site$0(this, handler, looper);
    }

    /**
     * Body that the handleMessage call site targets through handle$2, looked up by this exact name
     * and a (Message) signature.
     */
    private final void $$robo$$android_media_AudioPortEventHandler_1$handleMessage(Message message)
    {
        ArrayList<AudioManager.OnAudioPortUpdateListener> listeners;
        // The listener set is chosen under this handler's lock; a new-listener message gets a
        // one-element list, while other messages use the shared outer list itself after the lock
        // is released.
        synchronized (this)
        {
            // A NEW_LISTENER message carries the listener in obj, and it is notified only if it is
            // still in mListeners; one removed before the message ran gets nothing.
            if(message.what == AudioPortEventHandler.AUDIOPORT_EVENT_NEW_LISTENER)
            {
                listeners = new ArrayList<>();
                if(outer.mListeners.contains(message.obj))
                    listeners.add((AudioManager.OnAudioPortUpdateListener)message.obj);
            } else
            {
                listeners = outer.mListeners;
            }
        }
        // The port generation is reset for list changes and service death even when there are no
        // listeners, which is why this comes before the empty check.
        if(message.what == AudioPortEventHandler.AUDIOPORT_EVENT_PORT_LIST_UPDATED || message.what == AudioPortEventHandler.AUDIOPORT_EVENT_PATCH_LIST_UPDATED || message.what == AudioPortEventHandler.AUDIOPORT_EVENT_SERVICE_DIED)
            AudioManager.resetAudioPortGeneration();
        // With no listeners, the cache refresh below is skipped entirely.
        if(listeners.isEmpty())
            return;
        ArrayList<AudioPort> ports = new ArrayList<>();
        ArrayList<AudioPatch> patches = new ArrayList<>();
        // After service death the cache is not refreshed, so ports and patches stay empty.
        if(message.what != AudioPortEventHandler.AUDIOPORT_EVENT_SERVICE_DIED)
        {
            // Fills ports and patches from AudioManager, passing null as the third argument; any
            // status other than SUCCESS drops the message without notifying anyone.
            int status = AudioManager.updateAudioPortCache(ports, patches, null);
            if(status != AudioManager.SUCCESS)
                return;
        }
        // Example: NEW_LISTENER delivers the port list, skips the break and falls through to
        // deliver the patch list as well; PORT_LIST_UPDATED delivers only ports.
        switch(message.what)
        {
        case AudioPortEventHandler.AUDIOPORT_EVENT_PORT_LIST_UPDATED:
        case AudioPortEventHandler.AUDIOPORT_EVENT_NEW_LISTENER:
            {
                // One array is built and handed to every listener in this pass.
                AudioPort[] portList = ports.toArray(new AudioPort[0]);
                for(int i = 0; i < listeners.size(); i++)
                    listeners.get(i).onAudioPortListUpdate(portList);

                // Only the new-listener case continues into the patch branch.
                if(message.what == AudioPortEventHandler.AUDIOPORT_EVENT_PORT_LIST_UPDATED)
                    break;
            }
            /* fall through */
        case AudioPortEventHandler.AUDIOPORT_EVENT_PATCH_LIST_UPDATED:
            {
                AudioPatch[] patchList = patches.toArray(new AudioPatch[0]);
                for(int i = 0; i < listeners.size(); i++)
                    listeners.get(i).onAudioPatchListUpdate(patchList);

                break;
            }

        // Service death needs no cache data; listeners only receive onServiceDied.
        case AudioPortEventHandler.AUDIOPORT_EVENT_SERVICE_DIED:
            for(int i = 0; i < listeners.size(); i++)
                listeners.get(i).onServiceDied();

            break;

        // Unknown codes reach this point after the cache refresh and notify no one.
        default:
            break;
        }
    }

    /**
     * Dispatches through the linked handleMessage call site instead of calling the body directly.
     */
    @Override
    public void handleMessage(Message message)
    {
        site$1(this, message);
    }

    /**
     * Sets up shadow data only; outer stays null with this constructor.
     */
    public AudioPortEventHandler$1()
    {
        $$robo$init();
    }

    @Override
    protected void $$robo$init()
    {
        // Guarded so that repeated calls keep the first shadow data.
        if(__robo_data__ == null)
            __robo_data__ = site$2(this);
    }

    @Override
    public Object $$robo$getData()
    {
        // Returns the data stored by $$robo$init; it is null only before that has run.
        return __robo_data__;
    }

    // Links the "__constructor__" call site on first use and invokes it.
    private static void site$0(AudioPortEventHandler$1 self, AudioPortEventHandler handler, Looper looper) {
        // Cell 0 holds the linked constructor call site or the error from linking it.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // Bootstrap arguments are the lookup, the name, the expected type (receiver plus
                // the two constructor arguments), the empty body's handle and 0.
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0), null);
            } catch (LinkageError error) {
                // The failure is cached, so each later construction rethrows the same error
                // instead of linking again.
                linked = Linkage$.keep(0, null, error);
            }
        }
        // invokeExact needs the exact static types listed in type$1; anything the target throws is
        // rethrown unchanged through pass.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, handler, looper);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Looks up InvokeDynamicSupport.bootstrap once and keeps it in cell 1, shared by the
     * constructor and handleMessage sites.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError by failure.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        // Signature the bootstrap must have: Lookup, name, MethodType, MethodHandle and int,
        // returning a CallSite.
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
        MethodType type = MethodType.methodType(CallSite.class, parameters);
        return type;
    }

    private static MethodType type$1() {
        // The receiver comes first because the target is invoked with self as its first argument.
        Class<?>[] parameters = { AudioPortEventHandler$1.class, AudioPortEventHandler.class, Looper.class };
        MethodType type = MethodType.methodType(void.class, parameters);
        return type;
    }

    private static MethodHandle handle$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as caller binds the private method without virtual
                // dispatch and prepends the receiver, so the handle's type is type$1.
                linked = Linkage$.keep(2, MethodHandles.lookup().findSpecial(AudioPortEventHandler$1.class, "$$robo$$android_media_AudioPortEventHandler_1$__constructor__", type$2(), AudioPortEventHandler$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$2() {
        Class<?>[] parameters = { AudioPortEventHandler.class, Looper.class };
        MethodType type = MethodType.methodType(void.class, parameters);
        return type;
    }

    // Links the "handleMessage" call site on first use and invokes it.
    private static void site$1(AudioPortEventHandler$1 self, Message message) {
        // Cell 3 holds the handleMessage call site.
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "handleMessage", type$3(), handle$2(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, message);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$3() {
        Class<?>[] parameters = { AudioPortEventHandler$1.class, Message.class };
        MethodType type = MethodType.methodType(void.class, parameters);
        return type;
    }

    private static MethodHandle handle$2() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                // The resulting handle has type (AudioPortEventHandler$1, Message)void, the same
                // as type$3.
                linked = Linkage$.keep(4, MethodHandles.lookup().findSpecial(AudioPortEventHandler$1.class, "$$robo$$android_media_AudioPortEventHandler_1$handleMessage", type$4(), AudioPortEventHandler$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$4() {
        Class<?>[] parameters = { Message.class };
        MethodType type = MethodType.methodType(void.class, parameters);
        return type;
    }

    // Links the "initializing" call site on first use and returns the shadow data it produces.
    private static Object site$2(AudioPortEventHandler$1 self) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                // The init site uses bootstrapInit, which takes only lookup, name and type, with
                // type (self)Object.
                linked = Linkage$.keep(5, Linkage$.site(handle$3(), MethodHandles.lookup(), "initializing", type$6()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            // The returned object becomes __robo_data__.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$3() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$5()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(6, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$5() {
        // Three-argument bootstrap signature used for the init site.
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        MethodType type = MethodType.methodType(CallSite.class, parameters);
        return type;
    }

    private static MethodType type$6() {
        Class<?>[] parameters = { AudioPortEventHandler$1.class };
        MethodType type = MethodType.methodType(Object.class, parameters);
        return type;
    }

    // Holds each lazily linked value, or the linkage error that replaced it, in a fixed cell.
    private static final class Linkage$ {
        /**
         * Static, so shared by every instance: cells 0, 3 and 5 hold call sites, 1 and 6 bootstrap
         * handles, and 2 and 4 target handles.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        // The first stored result wins; later ones are discarded.
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null drops a racing thread's entry, and the winner's entry is
            // read back.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown on every access, so a failed link is never retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments[2] is the expected MethodType supplied by the site methods.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // A call site whose target type differs is rejected here rather than at
                // invokeExact.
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
                // Requires a bootstrap taking at least a Lookup and a name; its result is passed
                // through the identity handle for the Class in arguments[2], which casts it to
                // that type.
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
            // A cause that is already a LinkageError is returned as is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Defaults to IncompatibleClassChangeError, and the checks below replace it; for
            // example, NoSuchMethodException becomes NoSuchMethodError.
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
            // The cause is the exception's own cause when it has one, and otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The unchecked cast lets checked exceptions escape, and callers write throw pass(...)
            // so that the compiler sees the branch end.
            throw (T) thrown;
        }
    }

}
