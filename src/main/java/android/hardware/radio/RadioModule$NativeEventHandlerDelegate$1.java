/*
 * Turns radio module events, arriving as Message objects on a given Looper, into
 * RadioTuner.Callback calls. Construction, message handling and per-instance data setup all run
 * through Robolectric call sites. The public handleMessage passes each message to a lazily linked
 * call site whose bootstrap receives a handle to the private dispatch method. The constructor and
 * $$robo$init work the same way for the private constructor body and the data initializer. Links
 * are built on first use and kept in the shared static Linkage$ cells, so later calls on any
 * instance reuse them, and a failed link is stored and rethrown on each later use.
 */
package android.hardware.radio;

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

public class RadioModule$NativeEventHandlerDelegate$1 extends Handler implements ShadowedObject {
    /**
     * Per-instance Robolectric data, set at most once by $$robo$init and returned by
     * $$robo$getData; it is transient, so Java serialization skips it.
     */
    public transient Object __robo_data__;
    /* synthetic */ RadioModule val$this$0;
    /* synthetic */ RadioTuner.Callback val$callback;
    /* synthetic */ RadioModule.NativeEventHandlerDelegate this$1;

    /**
     * Left empty. The Handler(looper) call and the three field stores happen in the public
     * constructor, which links a call site and hands a handle to this method to its bootstrap.
     */
    private void $$robo$$android_hardware_radio_RadioModule_NativeEventHandlerDelegate_1$__constructor__(
            RadioModule.NativeEventHandlerDelegate nativeEventHandlerDelegate, Looper looper, RadioModule radioModule,
            RadioTuner.Callback callback) {
    }

    /**
     * Dispatches on msg.what and makes at most one callback call per message. When the callback is
     * null every event is dropped, and an unknown what value is ignored. Boolean events read
     * msg.arg2, and only 1 means true; for example, EVENT_ANTENNA with arg2 = 2 calls
     * onAntennaState(false).
     */
    private final void $$robo$$android_hardware_radio_RadioModule_NativeEventHandlerDelegate_1$handleMessage(Message msg) {
        switch (msg.what) {
            case RadioModule.EVENT_HW_FAILURE:
                if (this.val$callback != null) {
                    this.val$callback.onError(RadioTuner.ERROR_HARDWARE_FAILURE);
                    return;
                }
                return;
            case RadioModule.EVENT_CONFIG:
                // The cast happens before the status check, so an obj that is not a BandConfig
                // throws ClassCastException even when arg1 would have turned the event into an
                // error.
                RadioManager.BandConfig config = (RadioManager.BandConfig) msg.obj;
                // Only STATUS_OK delivers the configuration. Any other value becomes ERROR_CONFIG
                // and the config is discarded.
                switch (msg.arg1) {
                    case RadioManager.STATUS_OK:
                        if (this.val$callback != null) {
                            this.val$callback.onConfigurationChanged(config);
                            return;
                        }
                        return;
                    default:
                        if (this.val$callback != null) {
                            this.val$callback.onError(RadioTuner.ERROR_CONFIG);
                            return;
                        }
                        return;
                }
            case RadioModule.EVENT_ANTENNA:
                if (this.val$callback != null) {
                    // Reads arg2, not arg1, so any value other than 1, such as 0 or 2, passes
                    // false.
                    this.val$callback.onAntennaState(msg.arg2 == 1);
                    return;
                }
                return;
            // EVENT_TUNED and EVENT_AF_SWITCH share one path. STATUS_OK delivers the program info,
            // STATUS_TIMED_OUT becomes ERROR_SCAN_TIMEOUT, and any other value becomes ERROR_CANCELLED.
            case RadioModule.EVENT_TUNED:
            case RadioModule.EVENT_AF_SWITCH:
                // Cast before arg1 is examined, so a wrong obj type fails even on the timeout and
                // cancelled paths.
                RadioManager.ProgramInfo info = (RadioManager.ProgramInfo) msg.obj;
                int error = msg.arg1;
                switch (error) {
                    case RadioManager.STATUS_OK:
                        if (this.val$callback != null) {
                            this.val$callback.onProgramInfoChanged(info);
                            return;
                        }
                        return;
                    case RadioManager.STATUS_TIMED_OUT:
                        if (this.val$callback != null) {
                            this.val$callback.onError(RadioTuner.ERROR_SCAN_TIMEOUT);
                            return;
                        }
                        return;
                    default:
                        if (this.val$callback != null) {
                            this.val$callback.onError(RadioTuner.ERROR_CANCELLED);
                            return;
                        }
                        return;
                }
            case RadioModule.EVENT_METADATA:
                RadioMetadata metaData = (RadioMetadata) msg.obj;
                if (this.val$callback != null) {
                    this.val$callback.onMetadataChanged(metaData);
                    return;
                }
                return;
            case RadioModule.EVENT_TA:
                if (this.val$callback != null) {
                    this.val$callback.onTrafficAnnouncement(msg.arg2 == 1);
                    return;
                }
                return;
            case RadioModule.EVENT_CONTROL:
                if (this.val$callback != null) {
                    this.val$callback.onControlChanged(msg.arg2 == 1);
                    return;
                }
                return;
            // Reported only as an error code; no state in this class changes.
            case RadioModule.EVENT_SERVER_DIED:
                if (this.val$callback != null) {
                    this.val$callback.onError(RadioTuner.ERROR_SERVER_DIED);
                    return;
                }
                return;
            default:
                return;
        }
    }

    /**
     * Calls the prefixed constructor body directly, without going through a call site.
     */
    private void __constructor__(RadioModule.NativeEventHandlerDelegate nativeEventHandlerDelegate, Looper looper,
            RadioModule radioModule, RadioTuner.Callback callback) {
        $$robo$$android_hardware_radio_RadioModule_NativeEventHandlerDelegate_1$__constructor__(
                nativeEventHandlerDelegate, looper, radioModule, callback);
    }

    /**
     * The fields are stored before $$robo$init and the constructor call site run, so anything
     * those reach already sees the callback and outer references. Handler(looper) makes
     * handleMessage run on that looper's thread.
     */
    RadioModule$NativeEventHandlerDelegate$1(RadioModule.NativeEventHandlerDelegate nativeEventHandlerDelegate,
            Looper looper, RadioModule radioModule, RadioTuner.Callback callback) {
        super(looper);
        this.this$1 = nativeEventHandlerDelegate;
        this.val$this$0 = radioModule;
        this.val$callback = callback;
        $$robo$init();
        constructorSite(this, nativeEventHandlerDelegate, looper, radioModule, callback);
    }

    // Dispatched through Robolectric so a shadow can intercept the call.
    @Override
    public void handleMessage(Message msg) {
        handleMessageSite(this, msg);
    }

    /**
     * Leaves all three reference fields null, so an instance built this way drops every event in
     * handleMessage; only the Robolectric data is set up.
     */
    public RadioModule$NativeEventHandlerDelegate$1() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check turns repeated calls into no-ops once the data is set.
        if (__robo_data__ == null) {
            __robo_data__ = initializingSite(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static void constructorSite(RadioModule$NativeEventHandlerDelegate$1 handler,
            RadioModule.NativeEventHandlerDelegate nativeEventHandlerDelegate, Looper looper, RadioModule radioModule,
            RadioTuner.Callback callback) {
        // Cell 0 holds the constructor call site. Its bootstrap gets the lookup, the name
        // __constructor__, the site type (the handler plus the four constructor arguments), a
        // handle to the private body, and 0.
        Linkage$ linked = Linkage$.cells.get(0);
        // Two threads may both see null and both link. keep lets only the first result stand and
        // returns it to both.
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                                constructorSiteType(), constructorHandle(), 0),
                        null);
            } catch (LinkageError e) {
                // A failed link is cached, so every later construction rethrows the same error
                // without trying again.
                linked = Linkage$.keep(0, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(handler, nativeEventHandlerDelegate, looper,
                    radioModule, callback);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, checked or not, unchanged.
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the handle to InvokeDynamicSupport.bootstrap, which the constructor and
        // handleMessage sites share.
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                // A reflective lookup failure is turned into the matching LinkageError so it can
                // be cached like a link error.
                linked = Linkage$.keep(1, null, Linkage$.failure(e));
            } catch (LinkageError e) {
                linked = Linkage$.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Must match the argument list that constructorSite and handleMessageSite pass to
        // Linkage$.site: lookup, name, site type, target handle and int.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorSiteType() {
        Class<?>[] parameters = {RadioModule$NativeEventHandlerDelegate$1.class,
                RadioModule.NativeEventHandlerDelegate.class, Looper.class, RadioModule.class,
                RadioTuner.Callback.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorHandle() {
        // Cell 2. findSpecial with this class as caller yields a handle that calls the private
        // body without virtual dispatch. constructorType omits the receiver, but the handle takes
        // it as its first parameter, which matches constructorSiteType.
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        MethodHandles.lookup()
                                .findSpecial(RadioModule$NativeEventHandlerDelegate$1.class,
                                        "$$robo$$android_hardware_radio_RadioModule_NativeEventHandlerDelegate_1$__constructor__",
                                        constructorType(), RadioModule$NativeEventHandlerDelegate$1.class),
                        null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage$.keep(2, null, Linkage$.failure(e));
            } catch (LinkageError e) {
                linked = Linkage$.keep(2, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {RadioModule.NativeEventHandlerDelegate.class, Looper.class, RadioModule.class,
                RadioTuner.Callback.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static void handleMessageSite(RadioModule$NativeEventHandlerDelegate$1 handler, Message msg) {
        // Cell 3, built like constructorSite but with the name handleMessage and the site type
        // (handler, Message) returning void.
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "handleMessage",
                                handleMessageSiteType(), handleMessageHandle(), 0),
                        null);
            } catch (LinkageError e) {
                linked = Linkage$.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(handler, msg);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType handleMessageSiteType() {
        Class<?>[] parameters = {RadioModule$NativeEventHandlerDelegate$1.class, Message.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle handleMessageHandle() {
        // Cell 4 holds the handle to the private dispatch method. Its type gains the receiver as
        // first parameter, which gives handleMessageSiteType.
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        MethodHandles.lookup()
                                .findSpecial(RadioModule$NativeEventHandlerDelegate$1.class,
                                        "$$robo$$android_hardware_radio_RadioModule_NativeEventHandlerDelegate_1$handleMessage",
                                        handleMessageType(), RadioModule$NativeEventHandlerDelegate$1.class),
                        null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage$.keep(4, null, Linkage$.failure(e));
            } catch (LinkageError e) {
                linked = Linkage$.keep(4, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType handleMessageType() {
        Class<?>[] parameters = {Message.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static Object initializingSite(RadioModule$NativeEventHandlerDelegate$1 handler) {
        // Cell 5. Unlike the other two sites, it uses bootstrapInit with only lookup, name and
        // type, and its target returns the Object that is stored in __robo_data__.
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5,
                        Linkage$.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing",
                                initializingSiteType()),
                        null);
            } catch (LinkageError e) {
                linked = Linkage$.keep(5, null, e);
            }
        }
        try {
            // The call's symbolic type, handler to Object, must equal the site type exactly, or
            // invokeExact throws WrongMethodTypeException.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(handler);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        // Cell 6 holds the handle to InvokeDynamicSupport.bootstrapInit, used only by
        // initializingSite.
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                                bootstrapInitType()),
                        null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage$.keep(6, null, Linkage$.failure(e));
            } catch (LinkageError e) {
                linked = Linkage$.keep(6, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        // Three parameters, matching the three arguments initializingSite passes to Linkage$.site.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingSiteType() {
        Class<?>[] parameters = {RadioModule$NativeEventHandlerDelegate$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily linked call sites and method handles, one cell per link; a failed link is cached as its error.
    private static final class Linkage$ {
        /**
         * Seven cells, indexed 0 to 6, one per link above; a null cell means that link has not
         * been attempted yet.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // compareAndSet only writes into an empty cell, and the re-read returns whichever
            // entry won, so a racing caller's own result may be discarded.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            // Throws the cached error on every call, so a failed link fails each use in the same
            // way.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments[2] is the expected MethodType. For handleMessage that is
                // (RadioModule$NativeEventHandlerDelegate$1, Message)void, and the result is
                // rejected unless it is a CallSite whose target type equals it exactly.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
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
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is preferred as is. Otherwise the error type follows the
            // exception type and defaults to IncompatibleClassChangeError; for example,
            // NoSuchMethodException becomes NoSuchMethodError with the same message.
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
            // The cause is the exception's own cause if it has one, else the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
