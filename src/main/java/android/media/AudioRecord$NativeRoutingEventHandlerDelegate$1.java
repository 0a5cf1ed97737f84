/*
 * Receives native routing-change messages for an AudioRecord on a given Looper and forwards them
 * to one OnRoutingChangedListener. Construction stores the delegate, both records and the
 * listener, sets up shadow data, and then runs the "__constructor__" call site; handleMessage
 * likewise goes through a call site, linked on first use, to the private $$robo$$ body. Linking
 * asks Robolectric's InvokeDynamicSupport bootstrap for a CallSite, checks its type, and keeps it,
 * or the error it produced, in the Linkage$ cells shared by all instances.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class AudioRecord$NativeRoutingEventHandlerDelegate$1 extends Handler
    implements ShadowedObject
{

    /**
     * Per-instance shadow data, created once by $$robo$init; transient keeps it out of
     * serialization.
     */
    public transient Object __robo_data__;
    AudioRecord outerRecord;
    /**
     * The record passed to the listener; while it is null, every message is ignored.
     */
    AudioRecord record;
    /**
     * May be null, in which case routing changes are dropped silently.
     */
    AudioRecord.OnRoutingChangedListener listener;
    AudioRecord.NativeRoutingEventHandlerDelegate delegate;
    /**
     * Empty body found by name in handle$1; its parameter list must match type$2 exactly or
     * linking fails with NoSuchMethodError.
     */
    private void $$robo$$android_media_AudioRecord_NativeRoutingEventHandlerDelegate_1$__constructor__(AudioRecord.NativeRoutingEventHandlerDelegate delegate, Looper looper, AudioRecord outerRecord, AudioRecord record, AudioRecord.OnRoutingChangedListener listener)
    {
    }

    private void __constructor__(AudioRecord.NativeRoutingEventHandlerDelegate delegate, Looper looper, AudioRecord outerRecord, AudioRecord record, AudioRecord.OnRoutingChangedListener listener)
    {
        $$robo$$android_media_AudioRecord_NativeRoutingEventHandlerDelegate_1$__constructor__(delegate, looper, outerRecord, record, listener);
    }

    AudioRecord$NativeRoutingEventHandlerDelegate$1(AudioRecord.NativeRoutingEventHandlerDelegate delegate, Looper looper, AudioRecord outerRecord, AudioRecord record, AudioRecord.OnRoutingChangedListener listener)
    {
        // Messages run on the thread of this Looper.
        super(looper);
        // All four fields are set before $$robo$init and site$0, so the hooks see a filled-in
        // instance.
        this.delegate = delegate;
        this.outerRecord = outerRecord;
        this.record = record;
        this.listener = listener;
        $$robo$init();
        // Passes every constructor argument to the linked call site in the order type$1 lists
        // them.
        site$0(this, delegate, looper, outerRecord, record, listener);
    }

    private final void $$robo$$android_media_AudioRecord_NativeRoutingEventHandlerDelegate_1$handleMessage(Message message)
    {
        // The null-record check comes first, so in that case even unknown codes are not logged.
        if(record == null)
            return;
        switch(message.what)
        {
        // Only routing-change events notify the listener, and they pass the record itself.
        case AudioSystem.NATIVE_EVENT_ROUTING_CHANGE:
            if(listener != null)
                listener.onRoutingChanged(record);
            break;

        default:
            // Any other code is logged through AudioRecord.loge and otherwise ignored.
            AudioRecord.loge("Unknown native event type: " + message.what);
            break;
        }
    }

    /**
     * Goes through site$1 rather than calling the body, so the body runs as the linked target.
     */
    @Override
    public void handleMessage(Message message)
    {
        site$1(this, message);
    }

    /**
     * Sets up shadow data only; every field stays null, so the handleMessage body returns at once
     * on its null-record check.
     */
    public AudioRecord$NativeRoutingEventHandlerDelegate$1()
    {
        $$robo$init();
    }

    @Override
    protected void $$robo$init()
    {
        // Only the first call stores data, and later calls keep it.
        if(__robo_data__ == null)
            __robo_data__ = site$2(this);
    }

    @Override
    public Object $$robo$getData()
    {
        return __robo_data__;
    }

    // Links the "__constructor__" call site on first use and invokes it.
    private static void site$0(AudioRecord$NativeRoutingEventHandlerDelegate$1 self, AudioRecord.NativeRoutingEventHandlerDelegate delegate, Looper looper, AudioRecord outerRecord, AudioRecord record, AudioRecord.OnRoutingChangedListener listener) {
        // Cell 0 holds the linked constructor site or the error from linking it.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // The expected type is type$1, the target handle is the empty body, and the final
                // int argument is 0.
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0), null);
            } catch (LinkageError error) {
                // The failure is cached, so later constructions rethrow it without trying to link
                // again.
                linked = Linkage$.keep(0, null, error);
            }
        }
        // invokeExact needs argument types that match type$1 exactly, including both AudioRecord
        // parameters; pass rethrows whatever the target throws.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, delegate, looper, outerRecord, record, listener);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$0() {
        // Cell 1 caches the bootstrap lookup for both the constructor and handleMessage sites.
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
            } catch (ReflectiveOperationException error) {
                // failure maps the reflective exception to the corresponding LinkageError.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        // The bootstrap must take Lookup, name, MethodType, MethodHandle and int, and return a
        // CallSite.
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
        MethodType type = MethodType.methodType(CallSite.class, parameters);
        return type;
    }

    private static MethodType type$1() {
        // The receiver comes first, then the five constructor arguments.
        Class<?>[] parameters = { AudioRecord$NativeRoutingEventHandlerDelegate$1.class, AudioRecord.NativeRoutingEventHandlerDelegate.class, Looper.class, AudioRecord.class, AudioRecord.class, AudioRecord.OnRoutingChangedListener.class };
        MethodType type = MethodType.methodType(void.class, parameters);
        return type;
    }

    private static MethodHandle handle$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial prepends this class as the receiver, so the handle's type equals
                // type$1.
                linked = Linkage$.keep(2, MethodHandles.lookup().findSpecial(AudioRecord$NativeRoutingEventHandlerDelegate$1.class, "$$robo$$android_media_AudioRecord_NativeRoutingEventHandlerDelegate_1$__constructor__", type$2(), AudioRecord$NativeRoutingEventHandlerDelegate$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$2() {
        Class<?>[] parameters = { AudioRecord.NativeRoutingEventHandlerDelegate.class, Looper.class, AudioRecord.class, AudioRecord.class, AudioRecord.OnRoutingChangedListener.class };
        MethodType type = MethodType.methodType(void.class, parameters);
        return type;
    }

    // Links the "handleMessage" call site on first use and invokes it.
    private static void site$1(AudioRecord$NativeRoutingEventHandlerDelegate$1 self, Message message) {
        // Cell 3 holds the handleMessage site.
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
        Class<?>[] parameters = { AudioRecord$NativeRoutingEventHandlerDelegate$1.class, Message.class };
        MethodType type = MethodType.methodType(void.class, parameters);
        return type;
    }

    private static MethodHandle handle$2() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                // Handle for the private body with type (this class, Message)void, which matches
                // type$3.
                linked = Linkage$.keep(4, MethodHandles.lookup().findSpecial(AudioRecord$NativeRoutingEventHandlerDelegate$1.class, "$$robo$$android_media_AudioRecord_NativeRoutingEventHandlerDelegate_1$handleMessage", type$4(), AudioRecord$NativeRoutingEventHandlerDelegate$1.class), null);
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
    private static Object site$2(AudioRecord$NativeRoutingEventHandlerDelegate$1 self) {
        // Cell 5 holds the init site, built by bootstrapInit from only the lookup, name and type.
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5, Linkage$.site(handle$3(), MethodHandles.lookup(), "initializing", type$6()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            // $$robo$init stores the result as __robo_data__.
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
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        MethodType type = MethodType.methodType(CallSite.class, parameters);
        return type;
    }

    private static MethodType type$6() {
        // Receiver only; the init site returns Object.
        Class<?>[] parameters = { AudioRecord$NativeRoutingEventHandlerDelegate$1.class };
        MethodType type = MethodType.methodType(Object.class, parameters);
        return type;
    }

    // Holds each lazily linked value, or the linkage error that replaced it, in a fixed cell.
    private static final class Linkage$ {
        /**
         * Cells 0, 3 and 5 hold call sites, 1 and 6 bootstrap handles, and 2 and 4 target handles;
         * being static, they are shared by every instance.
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
            // Only a null cell is filled, and a losing thread reads back the winner's entry.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            // An error entry throws on every get.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // Bootstrap arguments are the lookup, the name, the expected type and any extras.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the expected type; a mismatch is rejected here instead of at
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
                // Rejects a bootstrap that does not take a leading Lookup and a name.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for the Class in arguments[2] casts the bootstrap result to
                // that type.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // An existing LinkageError cause is reused directly.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Falls back to IncompatibleClassChangeError unless a more specific check below
            // matches; for example, IllegalAccessException gives IllegalAccessError.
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
            // Keeps the root cause when one exists.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Declared to return RuntimeException so that callers can write throw pass(...),
            // though it never actually returns.
            throw (T) thrown;
        }
    }

}
