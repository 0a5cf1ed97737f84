/*
 * Receives remote TV input service calls and hands them to the enclosing TvInputService. Callback
 * registration and removal go straight to its mCallbacks, while session creation and hardware and
 * HDMI device changes are packed into messages for its mServiceHandler. No public method runs its
 * body directly: each calls a static invoke helper that links a call site through
 * InvokeDynamicSupport.bootstrap, passing the method name, the exact call type and a handle to the
 * matching private $$robo$$ body, and then invokes whatever target that call site returns.
 * Construction sets outer, then fills __robo_data__ through a call site from bootstrapInit, then
 * routes the constructor body the same way. Every linked call site, method handle and linking
 * error is stored in the shared static Linkage.cells array, one fixed slot per item, so each slot
 * is filled at most once across all instances and threads.
 */
package android.media.tv;

import android.hardware.hdmi.HdmiDeviceInfo;
import android.view.InputChannel;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Extends ITvInputService.Stub, so the public methods below are the entry points for remote calls;
 * the ShadowedObject side is met through $$robo$getData.
 */
public class TvInputService$1 extends ITvInputService.Stub implements ShadowedObject {
    /**
     * The enclosing service whose mCallbacks and mServiceHandler the private bodies use; only the
     * one-argument constructor assigns it.
     */
    TvInputService    outer;
    /**
     * Per-instance data returned by the init call site; transient keeps it out of Java
     * serialization, and $$robo$init fills it only while it is null.
     */
    public transient java.lang.Object __robo_data__;
    
    /**
     * Handle target for the constructor call site; it has nothing to do, because the real
     * constructor sets outer and __robo_data__ before invokeConstructor runs.
     */
    private void $$robo$$android_media_tv_TvInputService_1$__constructor__(android.media.tv.TvInputService tvInputService) {
    }
    
    /**
     * Body for registerCallback: a null callback is ignored rather than passed to
     * mCallbacks.register.
     */
    private final void $$robo$$android_media_tv_TvInputService_1$registerCallback(android.media.tv.ITvInputServiceCallback iTvInputServiceCallback) {
        if (iTvInputServiceCallback != null) {
            outer.mCallbacks.register(iTvInputServiceCallback);
        }
    }
    
    /**
     * Mirror of registerCallback: null is ignored, and any other callback is removed from
     * outer.mCallbacks.
     */
    private final void $$robo$$android_media_tv_TvInputService_1$unregisterCallback(android.media.tv.ITvInputServiceCallback iTvInputServiceCallback) {
        if (iTvInputServiceCallback != null) {
            outer.mCallbacks.unregister(iTvInputServiceCallback);
        }
    }
    
    /**
     * Body for createSession: no session work happens here; the three arguments are only queued
     * for the service handler, so the session is built later on that handler's thread.
     */
    private final void $$robo$$android_media_tv_TvInputService_1$createSession(android.view.InputChannel inputChannel, android.media.tv.ITvInputSessionCallback iTvInputSessionCallback, java.lang.String inputId) {
        // A missing input channel is tolerated: it only logs a warning, and the request is still
        // queued with arg1 null.
        if (inputChannel == null) {
            android.util.Log.w("TvInputService", "Creating session without input channel");
        }
        // Without a session callback the request is dropped before a SomeArgs is obtained, so
        // nothing is queued.
        if (iTvInputSessionCallback == null) {
            return;
         }

        // SomeArgs carries all three values inside one Message object; whichever side handles
        // DO_CREATE_SESSION has to read them back from the same arg1, arg2 and arg3 fields.
        com.android.internal.os.SomeArgs someArgs
            = com.android.internal.os.SomeArgs.obtain();
        someArgs.arg1 = inputChannel;
        someArgs.arg2 = iTvInputSessionCallback;
        someArgs.arg3 = inputId;
        // obtainMessage pairs the code with the SomeArgs, and sendToTarget enqueues it on
        // mServiceHandler; this method returns before the message is handled.
        outer.mServiceHandler
            .obtainMessage(TvInputService.ServiceHandler.DO_CREATE_SESSION, someArgs)
            .sendToTarget();
    }
    
    /**
     * Posts the hardware info as the message object under DO_ADD_HARDWARE_TV_INPUT; unlike the
     * callback methods there is no null check, so a null info is queued as is.
     */
    private final void $$robo$$android_media_tv_TvInputService_1$notifyHardwareAdded(android.media.tv.TvInputHardwareInfo tvInputHardwareInfo) {
        outer.mServiceHandler
            .obtainMessage(TvInputService.ServiceHandler.DO_ADD_HARDWARE_TV_INPUT, tvInputHardwareInfo)
            .sendToTarget();
    }
    
    /**
     * Same as notifyHardwareAdded but under DO_REMOVE_HARDWARE_TV_INPUT.
     */
    private final void $$robo$$android_media_tv_TvInputService_1$notifyHardwareRemoved(android.media.tv.TvInputHardwareInfo tvInputHardwareInfo) {
        outer.mServiceHandler
            .obtainMessage(TvInputService.ServiceHandler.DO_REMOVE_HARDWARE_TV_INPUT, tvInputHardwareInfo)
            .sendToTarget();
    }
    
    /**
     * Posts the HDMI device info under DO_ADD_HDMI_TV_INPUT, null included.
     */
    private final void $$robo$$android_media_tv_TvInputService_1$notifyHdmiDeviceAdded(android.hardware.hdmi.HdmiDeviceInfo hdmiDeviceInfo) {
        outer.mServiceHandler.obtainMessage(TvInputService.ServiceHandler.DO_ADD_HDMI_TV_INPUT, hdmiDeviceInfo)
            .sendToTarget();
    }
    
    /**
     * Posts the HDMI device info under DO_REMOVE_HDMI_TV_INPUT, null included.
     */
    private final void $$robo$$android_media_tv_TvInputService_1$notifyHdmiDeviceRemoved(android.hardware.hdmi.HdmiDeviceInfo hdmiDeviceInfo) {
        outer.mServiceHandler
            .obtainMessage(TvInputService.ServiceHandler.DO_REMOVE_HDMI_TV_INPUT, hdmiDeviceInfo)
            .sendToTarget();
    }
    
    /**
     * Only forwards to the empty $$robo$$ constructor body.
     */
    private void __constructor__(android.media.tv.TvInputService tvInputService) {
        $$robo$$android_media_tv_TvInputService_1$__constructor__(tvInputService);
    }
    
    /**
     * Order matters: outer is assigned first, then __robo_data__ is filled, and only then does
     * invokeConstructor run, so whatever the constructor call site targets sees both fields
     * already set.
     */
    TvInputService$1(TvInputService tvInputService) {
        super();
        outer = tvInputService;
        $$robo$init();
        invokeConstructor(this, tvInputService);
    }
    
    /**
     * Each public method does nothing but pass this and its arguments to its static invoke helper;
     * the null handling lives in the private bodies.
     */
    public void registerCallback(ITvInputServiceCallback iTvInputServiceCallback) {
        invokeRegisterCallback(this, iTvInputServiceCallback);
    }
    
    public void unregisterCallback(ITvInputServiceCallback iTvInputServiceCallback) {
        invokeUnregisterCallback(this, iTvInputServiceCallback);
    }
    
    /**
     * All three arguments are forwarded untouched, nulls included.
     */
    public void createSession(InputChannel inputChannel, ITvInputSessionCallback iTvInputSessionCallback, String inputId) {
        invokeCreateSession(this, inputChannel, iTvInputSessionCallback, inputId);
    }
    
    public void notifyHardwareAdded(TvInputHardwareInfo tvInputHardwareInfo) {
        invokeNotifyHardwareAdded(this, tvInputHardwareInfo);
    }
    
    public void notifyHardwareRemoved(TvInputHardwareInfo tvInputHardwareInfo) {
        invokeNotifyHardwareRemoved(this, tvInputHardwareInfo);
    }
    
    public void notifyHdmiDeviceAdded(HdmiDeviceInfo hdmiDeviceInfo) {
        invokeNotifyHdmiDeviceAdded(this, hdmiDeviceInfo);
    }
    
    public void notifyHdmiDeviceRemoved(HdmiDeviceInfo hdmiDeviceInfo) {
        invokeNotifyHdmiDeviceRemoved(this, hdmiDeviceInfo);
    }
    
    /**
     * No-argument constructor: it fills __robo_data__ but leaves outer null and runs no
     * constructor call site.
     */
    public TvInputService$1() {
        $$robo$init();
    }
    
    /**
     * Per-instance and lazy: callInitializing runs only while __robo_data__ is null, so a repeat
     * call after success does nothing, while a null result is tried again on the next call.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null)
            __robo_data__ = callInitializing(this);
    }
    
    /**
     * Returns the data set by $$robo$init, or null before that has run.
     */
    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }
    
    /**
     * Links slot 0 on first use. The bootstrap receives the lookup, the name "__constructor__",
     * the exact call type (TvInputService$1, TvInputService)void, the handle to the private
     * constructor body and the int 0; later calls reuse the cached CallSite.
     */
    private static final void invokeConstructor
        (android.media.tv.TvInputService$1 self, android.media.tv.TvInputService tvInputService) {
        Linkage linkage = Linkage.cells.get(0);
        // Null means no thread has stored this slot yet. Two threads can both reach this point and
        // both link, but keep stores only the first result, and both then use that one.
        if (linkage == null) {
            try {
                // bootstrapHandle() and constructorHandle() throw their own cached LinkageError
                // through get(). The catch below then records it in slot 0 as well, so a failed
                // lookup makes this call site fail the same way every time.
                linkage = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                        "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (java.lang.LinkageError e) {
                // Because the error is cached, linking is not retried: every later constructor
                // call rethrows this same error object from linkage.get().
                linkage = Linkage.keep(0, null, e);
            }
    
        }
    
        // get() either returns the stored CallSite or throws the stored error, so past this line
        // linking has succeeded.
        java.lang.invoke.CallSite callsite
            = (java.lang.invoke.CallSite) linkage.get();
        try {
            // invokeExact needs the target's type to be exactly (TvInputService$1,
            // TvInputService)void. Linkage.site already checked that at link time, so a mismatch
            // surfaces as a linking error, not here.
            callsite.getTarget().invokeExact(self, tvInputService);
            return;
        } catch (java.lang.Throwable throwable) {
            // Any throwable from the target, checked or not, is rethrown unchanged; pass throws it
            // itself, so the throw in front of it is never reached.
            throw Linkage.pass(throwable);
        }
    }
    
    /**
     * Resolves InvokeDynamicSupport.bootstrap with the five-parameter type from bootstrapType and
     * caches it in slot 1; all eight method and constructor call sites share this handle.
     */
    private static final java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1,
                        java.lang.invoke.MethodHandles.lookup().findStatic(
                                InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null);
            } catch (java.lang.ReflectiveOperationException le) {
                // A reflective failure, such as the method not existing or not being accessible,
                // is turned into the matching LinkageError by failure before it is cached.
                linkage = Linkage.keep(1, null, Linkage.failure(le));
            } catch (java.lang.LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
    
        }
    
        return
            (java.lang.invoke.MethodHandle) linkage.get();
    }
    
    private static final java.lang.invoke.MethodType bootstrapType() {
        // Parameters follow the order in which Linkage.site passes them: lookup, method name, call
        // type, target handle, int; the return type must be CallSite.
        java.lang.Class[] classes = new java.lang.Class[] { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, Integer.TYPE };
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, classes);
    }
    
    /**
     * Call type for the constructor site: the receiver plus the outer service, returning void.
     */
    private static final java.lang.invoke.MethodType constructorType() {
        java.lang.Class[] classes = new java.lang.Class[] { android.media.tv.TvInputService$1.class, android.media.tv.TvInputService.class };
        return java.lang.invoke.MethodType.methodType(Void.TYPE, classes);
    }
    
    /**
     * findSpecial with this class as the special caller gives a non-virtual handle to the private
     * constructor body. Its type gains the receiver in front, so superConstructorType's
     * (TvInputService)void becomes (TvInputService$1, TvInputService)void, equal to
     * constructorType.
     */
    private static final java.lang.invoke.MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2,
                        java.lang.invoke.MethodHandles.lookup().findSpecial
                            (android.media.tv.TvInputService$1.class,
                            "$$robo$$android_media_tv_TvInputService_1$__constructor__",
                            superConstructorType(), android.media.tv.TvInputService$1.class),
                        null);
            } catch (java.lang.ReflectiveOperationException le) {
                linkage = Linkage.keep(2, null, Linkage.failure(le));
            } catch (java.lang.LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
    
        }
    
        return
            (java.lang.invoke.MethodHandle) linkage.get();
    }
    
    /**
     * Target type without the receiver, the form findSpecial expects.
     */
    private static final java.lang.invoke.MethodType superConstructorType() {
        java.lang.Class[] classes = new java.lang.Class[] { android.media.tv.TvInputService.class };
        return java.lang.invoke.MethodType.methodType(Void.TYPE, classes);
    }
    
    /**
     * Same linking pattern in slots 3 and 4: the "registerCallback" call site is linked with
     * callbackType and a handle to the private registerCallback body.
     */
    private static final void invokeRegisterCallback
        (android.media.tv.TvInputService$1 self, android.media.tv.ITvInputServiceCallback iTvInputServiceCallback) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                        "registerCallback", callbackType(), registerCallbackHandle(), 0), null);
            } catch (java.lang.LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
    
        }
    
        java.lang.invoke.CallSite callsite
            = (java.lang.invoke.CallSite) linkage.get();
        try {
            callsite.getTarget().invokeExact(self, iTvInputServiceCallback);
            return;
        } catch (java.lang.Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }
    
    /**
     * Shared by the register and unregister call sites, since both take the receiver and one
     * ITvInputServiceCallback.
     */
    private static final java.lang.invoke.MethodType callbackType() {
        java.lang.Class[] classes = new java.lang.Class[] { android.media.tv.TvInputService$1.class, android.media.tv.ITvInputServiceCallback.class };
        return java.lang.invoke.MethodType.methodType(Void.TYPE, classes);
    }
    
    /**
     * Slot 4 holds the handle to the private registerCallback body; callbackTargetType
     * (ITvInputServiceCallback)void plus the receiver gives callbackType.
     */
    private static final java.lang.invoke.MethodHandle registerCallbackHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4,
                        java.lang.invoke.MethodHandles.lookup().findSpecial
                            (android.media.tv.TvInputService$1.class,
                            "$$robo$$android_media_tv_TvInputService_1$registerCallback",
                            callbackTargetType(), android.media.tv.TvInputService$1.class),
                        null);
            } catch (java.lang.ReflectiveOperationException le) {
                linkage = Linkage.keep(4, null, Linkage.failure(le));
            } catch (java.lang.LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
    
        }
    
        return
            (java.lang.invoke.MethodHandle) linkage.get();
    }
    
    /**
     * Receiver-free form of callbackType, used by both the register and the unregister handle
     * lookups.
     */
    private static final java.lang.invoke.MethodType callbackTargetType() {
        java.lang.Class[] classes = new java.lang.Class[] { android.media.tv.ITvInputServiceCallback.class };
        return java.lang.invoke.MethodType.methodType(Void.TYPE, classes);
    }
    
    /**
     * Slots 5 and 6 follow the registerCallback pattern, with the name "unregisterCallback" and a
     * handle to its private body. They reuse callbackType and callbackTargetType because the
     * signatures are identical.
     */
    private static final void invokeUnregisterCallback
        (android.media.tv.TvInputService$1 self, android.media.tv.ITvInputServiceCallback iTvInputServiceCallback) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                        "unregisterCallback", callbackType(), unregisterCallbackHandle(), 0), null);
            } catch (java.lang.LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
    
        }
    
        java.lang.invoke.CallSite callsite
            = (java.lang.invoke.CallSite) linkage.get();
        try {
            callsite.getTarget().invokeExact(self, iTvInputServiceCallback);
            return;
        } catch (java.lang.Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }
    
    /**
     * Slot 6 holds this handle; a failure here is cached in slot 6 and then again in slot 5 when
     * the call site links.
     */
    private static final java.lang.invoke.MethodHandle unregisterCallbackHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6,
                        java.lang.invoke.MethodHandles.lookup().findSpecial
                            (android.media.tv.TvInputService$1.class,
                            "$$robo$$android_media_tv_TvInputService_1$unregisterCallback",
                            callbackTargetType(), android.media.tv.TvInputService$1.class),
                        null);
            } catch (java.lang.ReflectiveOperationException le) {
                linkage = Linkage.keep(6, null, Linkage.failure(le));
            } catch (java.lang.LinkageError e) {
                linkage = Linkage.keep(6, null, e);
            }
    
        }
    
        return
            (java.lang.invoke.MethodHandle) linkage.get();
    }
    
    /**
     * Slots 7 and 8 hold the only call site with three arguments besides the receiver, so its
     * exact type is (TvInputService$1, InputChannel, ITvInputSessionCallback, String)void.
     */
    private static final void invokeCreateSession
        (android.media.tv.TvInputService$1 self, android.view.InputChannel inputChannel,
         android.media.tv.ITvInputSessionCallback iTvInputSessionCallback, java.lang.String inputId) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7,
                        Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                        "createSession", createSessionType(), createSessionHandle(), 0), null);
            } catch (java.lang.LinkageError e) {
                linkage = Linkage.keep(7, null, e);
            }
    
        }
    
        java.lang.invoke.CallSite callsite
            = (java.lang.invoke.CallSite) linkage.get();
        try {
            // Null arguments pass through unchanged; invokeExact checks only types, not values.
            callsite.getTarget().invokeExact(self, inputChannel, iTvInputSessionCallback, inputId);
            return;
        } catch (java.lang.Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }
    
    /**
     * Parameter order must match the argument order of the invokeExact call above, because
     * invokeExact requires the target's type to match exactly.
     */
    private static final java.lang.invoke.MethodType createSessionType() {
        java.lang.Class[] classes = new java.lang.Class[] { android.media.tv.TvInputService$1.class, android.view.InputChannel.class, android.media.tv.ITvInputSessionCallback.class, java.lang.String.class };
        return java.lang.invoke.MethodType.methodType(Void.TYPE, classes);
    }
    
    /**
     * Slot 8 holds the handle to the private createSession body; createSessionTargetType plus the
     * receiver equals createSessionType.
     */
    private static final java.lang.invoke.MethodHandle createSessionHandle() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8,
                        java.lang.invoke.MethodHandles.lookup().findSpecial
                            (android.media.tv.TvInputService$1.class,
                            "$$robo$$android_media_tv_TvInputService_1$createSession",
                            createSessionTargetType(), android.media.tv.TvInputService$1.class),
                        null);
            } catch (java.lang.ReflectiveOperationException le) {
                linkage = Linkage.keep(8, null, Linkage.failure(le));
            } catch (java.lang.LinkageError e) {
                linkage = Linkage.keep(8, null, e);
            }
    
        }
    
        return
            (java.lang.invoke.MethodHandle) linkage.get();
    }
    
    private static final java.lang.invoke.MethodType createSessionTargetType() {
        java.lang.Class[] classes = new java.lang.Class[] { android.view.InputChannel.class, android.media.tv.ITvInputSessionCallback.class, java.lang.String.class };
        return java.lang.invoke.MethodType.methodType(Void.TYPE, classes);
    }
    
    /**
     * Slots 9 and 10 link "notifyHardwareAdded"; the type pair hardwareType and hardwareTargetType
     * is shared with notifyHardwareRemoved.
     */
    private static final void invokeNotifyHardwareAdded
        (android.media.tv.TvInputService$1 self, android.media.tv.TvInputHardwareInfo tvInputHardwareInfo) {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(9,
                        Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                        "notifyHardwareAdded", hardwareType(), notifyHardwareAddedHandle(), 0), null);
            } catch (java.lang.LinkageError e) {
                linkage = Linkage.keep(9, null, e);
            }
    
        }
    
        java.lang.invoke.CallSite callsite
            = (java.lang.invoke.CallSite) linkage.get();
        try {
            callsite.getTarget().invokeExact(self, tvInputHardwareInfo);
            return;
        } catch (java.lang.Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }
    
    /**
     * The receiver plus TvInputHardwareInfo, returning void; used by both hardware call sites.
     */
    private static final java.lang.invoke.MethodType hardwareType() {
        java.lang.Class[] classes = new java.lang.Class[] { android.media.tv.TvInputService$1.class, android.media.tv.TvInputHardwareInfo.class };
        return java.lang.invoke.MethodType.methodType(Void.TYPE, classes);
    }
    
    /**
     * Slot 10 holds the handle to the private notifyHardwareAdded body.
     */
    private static final java.lang.invoke.MethodHandle notifyHardwareAddedHandle() {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(10, java.lang.invoke.MethodHandles.lookup().findSpecial(android.media.tv.TvInputService$1.class, "$$robo$$android_media_tv_TvInputService_1$notifyHardwareAdded", hardwareTargetType(), android.media.tv.TvInputService$1.class), null);
            } catch (java.lang.ReflectiveOperationException le) {
                linkage = Linkage.keep(10, null, Linkage.failure(le));
            } catch (java.lang.LinkageError e) {
                linkage = Linkage.keep(10, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }
    
    private static final java.lang.invoke.MethodType hardwareTargetType() {
        java.lang.Class[] classes = new java.lang.Class[] { android.media.tv.TvInputHardwareInfo.class };
        return java.lang.invoke.MethodType.methodType(Void.TYPE, classes);
    }
    
    /**
     * Slots 11 and 12 repeat the added case with the name "notifyHardwareRemoved".
     */
    private static final void invokeNotifyHardwareRemoved
        (android.media.tv.TvInputService$1 self, android.media.tv.TvInputHardwareInfo tvInputHardwareInfo) {
        Linkage linkage = Linkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(11,
                        Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                        "notifyHardwareRemoved", hardwareType(), notifyHardwareRemovedHandle(), 0), null);
            } catch (java.lang.LinkageError e) {
                linkage = Linkage.keep(11, null, e);
            }
    
        }
    
        java.lang.invoke.CallSite callsite
            = (java.lang.invoke.CallSite) linkage.get();
        try {
            callsite.getTarget().invokeExact(self, tvInputHardwareInfo);
            return;
        } catch (java.lang.Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }
    
    private static final java.lang.invoke.MethodHandle notifyHardwareRemovedHandle() {
        Linkage linkage = Linkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(12,
                        java.lang.invoke.MethodHandles.lookup().findSpecial
                            (android.media.tv.TvInputService$1.class,
                            "$$robo$$android_media_tv_TvInputService_1$notifyHardwareRemoved",
                            hardwareTargetType(), android.media.tv.TvInputService$1.class),
                        null);
            } catch (java.lang.ReflectiveOperationException le) {
                linkage = Linkage.keep(12, null, Linkage.failure(le));
            } catch (java.lang.LinkageError e) {
                linkage = Linkage.keep(12, null, e);
            }
    
        }
    
        return
            (java.lang.invoke.MethodHandle) linkage.get();
    }
    
    /**
     * Slots 13 and 14 link "notifyHdmiDeviceAdded" with hdmiType; slots 15 and 16 below do the
     * same for the removed case.
     */
    private static final void invokeNotifyHdmiDeviceAdded
        (android.media.tv.TvInputService$1 self, android.hardware.hdmi.HdmiDeviceInfo hdmiDeviceInfo) {
        Linkage linkage = Linkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(13,
                        Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                        "notifyHdmiDeviceAdded", hdmiType(), notifyHdmiDeviceAddedHandle(), 0), null);
            } catch (java.lang.LinkageError e) {
                linkage = Linkage.keep(13, null, e);
            }
    
        }
    
        java.lang.invoke.CallSite callsite
            = (java.lang.invoke.CallSite) linkage.get();
        try {
            callsite.getTarget().invokeExact(self, hdmiDeviceInfo);
            return;
        } catch (java.lang.Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }
    
    /**
     * The receiver plus HdmiDeviceInfo, returning void; shared by both HDMI call sites.
     */
    private static final java.lang.invoke.MethodType hdmiType() {
        java.lang.Class[] classes = new java.lang.Class[] { android.media.tv.TvInputService$1.class, android.hardware.hdmi.HdmiDeviceInfo.class };
        return java.lang.invoke.MethodType.methodType(Void.TYPE, classes);
    }
    
    private static final java.lang.invoke.MethodHandle notifyHdmiDeviceAddedHandle() {
        Linkage linkage = Linkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(14,
                        java.lang.invoke.MethodHandles.lookup().findSpecial
                            (android.media.tv.TvInputService$1.class,
                            "$$robo$$android_media_tv_TvInputService_1$notifyHdmiDeviceAdded",
                            hdmiTargetType(), android.media.tv.TvInputService$1.class),
                        null);
            } catch (java.lang.ReflectiveOperationException le) {
                linkage = Linkage.keep(14, null, Linkage.failure(le));
            } catch (java.lang.LinkageError e) {
                linkage = Linkage.keep(14, null, e);
            }
    
        }
    
        return
            (java.lang.invoke.MethodHandle) linkage.get();
    }
    
    private static final java.lang.invoke.MethodType hdmiTargetType() {
        java.lang.Class[] classes = new java.lang.Class[] { android.hardware.hdmi.HdmiDeviceInfo.class };
        return java.lang.invoke.MethodType.methodType(Void.TYPE, classes);
    }
    
    /**
     * Slots 15 and 16 serve "notifyHdmiDeviceRemoved".
     */
    private static final void invokeNotifyHdmiDeviceRemoved
        (android.media.tv.TvInputService$1 self, android.hardware.hdmi.HdmiDeviceInfo hdmiDeviceInfo) {
        Linkage linkage = Linkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(15,
                        Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                        "notifyHdmiDeviceRemoved", hdmiType(), notifyHdmiDeviceRemovedHandle(), 0),
                        null);
            } catch (java.lang.LinkageError e) {
                linkage = Linkage.keep(15, null, e);
            }
    
        }
    
        java.lang.invoke.CallSite callsite
            = (java.lang.invoke.CallSite) linkage.get();
        try {
            callsite.getTarget().invokeExact(self, hdmiDeviceInfo);
            return;
        } catch (java.lang.Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }
    
    private static final java.lang.invoke.MethodHandle notifyHdmiDeviceRemovedHandle() {
        Linkage linkage = Linkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(16,
                        java.lang.invoke.MethodHandles.lookup().findSpecial
                            (android.media.tv.TvInputService$1.class,
                            "$$robo$$android_media_tv_TvInputService_1$notifyHdmiDeviceRemoved",
                            hdmiTargetType(), android.media.tv.TvInputService$1.class),
                        null);
            } catch (java.lang.ReflectiveOperationException le) {
                linkage = Linkage.keep(16, null, Linkage.failure(le));
            } catch (java.lang.LinkageError e) {
                linkage = Linkage.keep(16, null, e);
            }
    
        }
    
        return
            (java.lang.invoke.MethodHandle) linkage.get();
    }
    
    /**
     * Links slot 17 through bootstrapInit, which receives only the lookup, the name "initializing"
     * and the type (TvInputService$1)Object, with no target handle and no int. The call site's
     * result is what $$robo$init stores in __robo_data__.
     */
    private static final java.lang.Object callInitializing
        (android.media.tv.TvInputService$1 self) {
        Linkage linkage = Linkage.cells.get(17);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(17,
                        Linkage.site(initBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                        "initializing", initType()), null);
            } catch (java.lang.LinkageError e) {
                linkage = Linkage.keep(17, null, e);
            }
    
        }
    
        java.lang.invoke.CallSite callsite
            = (java.lang.invoke.CallSite) linkage.get();
        try {
            // The cast to Object matches the call type's Object return; a cast to a narrower type
            // would make invokeExact fail.
            return
                (java.lang.Object) callsite.getTarget().invokeExact(self);
        } catch (java.lang.Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }
    
    /**
     * Slot 18 holds InvokeDynamicSupport.bootstrapInit, resolved with the three-parameter type
     * from initBootstrapType.
     */
    private static final java.lang.invoke.MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(18);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(18,
                        java.lang.invoke.MethodHandles.lookup().findStatic(
                                InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
                        null);
            } catch (java.lang.ReflectiveOperationException le) {
                linkage = Linkage.keep(18, null, Linkage.failure(le));
            } catch (java.lang.LinkageError e) {
                linkage = Linkage.keep(18, null, e);
            }
    
        }
    
        return
            (java.lang.invoke.MethodHandle) linkage.get();
    }
    
    /**
     * Matches the three arguments that Linkage.site receives in callInitializing.
     */
    private static final java.lang.invoke.MethodType initBootstrapType() {
        java.lang.Class[] classes = new java.lang.Class[] { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class };
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, classes);
    }
    
    private static final java.lang.invoke.MethodType initType() {
        java.lang.Class[] classes = new java.lang.Class[] { android.media.tv.TvInputService$1.class };
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, classes);
    }
    
    // Caches each linked call site or method handle, or the error from linking it, in a fixed slot.
    private static final class Linkage {
        /**
         * The linked CallSite or MethodHandle; null when error is set.
         */
        final java.lang.Object         value;
        /**
         * Set when linking failed, in which case get() throws it instead of returning value.
         */
        final java.lang.LinkageError   error;
        /**
         * Nineteen slots, ids 0 to 18, one for each call site or handle in this class;
         * AtomicReferenceArray makes the first write to a slot visible to every thread.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells
            = new java.util.concurrent.atomic.AtomicReferenceArray<>(19);
        
        Linkage(java.lang.Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * Publishes a result for slot id only if that slot is still empty, then returns whatever
         * the slot holds. For example, if two threads race on slot 3, the first compareAndSet wins
         * and the second fails, and both return the winner's Linkage, so only one CallSite is ever
         * used.
         */
        static Linkage keep(int id, java.lang.Object value, java.lang.LinkageError error) {
            cells.compareAndSet(id, null, new Linkage(value, error));
            return cells.get(id);
        }
        
        /**
         * Rethrows the same stored error on each call, so one linking failure surfaces identically
         * for every later caller.
         */
        java.lang.Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }
        
        /**
         * arguments[0] is the lookup, [1] the name, [2] the expected MethodType, and the rest are
         * extra bootstrap arguments; invokeWithArguments spreads them over the bootstrap's
         * parameters.
         */
        static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
            try {
                java.lang.Object callsite = bootstrap.invokeWithArguments(arguments);
                // A result that is not a CallSite is reported as a ClassCastException, which the
                // catch below wraps in BootstrapMethodError.
                if (!(callsite instanceof java.lang.invoke.CallSite))
                    throw new java.lang.ClassCastException();

                // For "createSession", for example, the target must be (TvInputService$1,
                // InputChannel, ITvInputSessionCallback, String)void; any other type throws
                // WrongMethodTypeException, which is also wrapped. This check is what lets the
                // invoke helpers rely on invokeExact.
                if (!((java.lang.invoke.CallSite) callsite).getTarget().type().equals(arguments[2]))
                    throw new java.lang.invoke.WrongMethodTypeException();
                return callsite;
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }
        
        /**
         * Variant for a bootstrap that yields a constant value instead of a call site.
         */
        static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
            try {
                // The bootstrap must take at least a lookup and a name, with the lookup first;
                // otherwise linking fails at once.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
                    throw new java.lang.BootstrapMethodError();

                // identity over the class in arguments[2] casts the bootstrap's result to that
                // type, so a value of the wrong type fails with ClassCastException, which becomes
                // a BootstrapMethodError.
                return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) arguments[2]).
                    invoke(bootstrap.invokeWithArguments(arguments));
            } catch (java.lang.Error e) {
                throw e;
            } catch (java.lang.Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }
        
        /**
         * Converts a reflective lookup failure into the LinkageError a direct link would have
         * thrown.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException rfe) {
            // A cause that is already a LinkageError is returned as is.
            if (rfe.getCause() instanceof java.lang.LinkageError)
                return (java.lang.LinkageError)rfe.getCause();
            // Default for other reflective exceptions; the three checks below replace it in the
            // access, method and field cases. For example, a NoSuchMethodException from
            // findSpecial becomes a NoSuchMethodError with the same message.
            java.lang.LinkageError le = new java.lang.IncompatibleClassChangeError(rfe.getMessage());
            if (rfe instanceof java.lang.IllegalAccessException)
                le = new java.lang.IllegalAccessError(rfe.getMessage());
            if (rfe instanceof java.lang.NoSuchMethodException)
                le = new java.lang.NoSuchMethodError(rfe.getMessage());
            if (rfe instanceof java.lang.NoSuchFieldException)
                le = new java.lang.NoSuchFieldError(rfe.getMessage());
            // The cause is rfe's own cause when it has one, otherwise rfe itself, so the trace of
            // the reflective failure is kept.
            le.initCause(rfe.getCause() == null ?rfe :rfe.getCause());
            return le;
        }
        
        /**
         * Throws t unchanged, checked or not: the cast to the type variable T is unchecked, so no
         * wrapping and no throws clause are needed. The RuntimeException return type only lets
         * callers write throw pass(t).
         */
        static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable t )throws T {
            throw (T) t;
        }
    }
}
