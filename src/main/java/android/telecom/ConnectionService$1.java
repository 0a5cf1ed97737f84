/*
 * Receives the IConnectionService binder calls for a ConnectionService and turns each one into a
 * message posted on that service's mHandler, so the work runs later on the handler's thread
 * instead of on the calling thread. No public interface method runs its body directly. Each calls
 * a static link method, which on first use builds a CallSite through Robolectric's
 * InvokeDynamicSupport.bootstrap, giving it a handle to the private method that holds the
 * message-posting body, and then invokes that call site's current target. Bootstrap handles,
 * method handles, call sites and any LinkageError met while making them are cached once per slot
 * in the shared Linkage.cells array, so a cached failure is rethrown on every later call. Both
 * constructors first fill __robo_data__ through a similar site made by
 * InvokeDynamicSupport.bootstrapInit.
 */
package android.telecom;

import com.android.internal.os.SomeArgs;
import com.android.internal.telecom.IConnectionService;
import com.android.internal.telecom.IConnectionServiceAdapter;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Extending the AIDL stub makes incoming binder transactions land on the overrides below.
 * Implementing ShadowedObject exposes the per-instance data through $$robo$getData.
 */
public class ConnectionService$1 extends IConnectionService.Stub implements ShadowedObject {
    /**
     * Holds whatever the initializing call site returns. It stays null until $$robo$init runs, and
     * transient keeps it out of Java serialization.
     */
    public transient Object __robo_data__;
    /**
     * Every body method dereferences this to reach mHandler. Only the one-argument constructor
     * sets it, so after the no-argument constructor it is null and any body that is reached would
     * throw NullPointerException.
     */
    ConnectionService connectionService;

    /**
     * Forwards to the empty body method, so calling it has no effect beyond that call.
     */
    private void __constructor__(ConnectionService connectionService) {
        $$robo$$android_telecom_ConnectionService_1$__constructor__(connectionService);
    }

    /**
     * obtainMessage takes a Message from Android's pool with the adapter as its obj, and
     * sendToTarget queues it on mHandler. The method therefore returns before the adapter has been
     * handled.
     */
    private final void $$robo$$android_telecom_ConnectionService_1$addConnectionServiceAdapter(IConnectionServiceAdapter adapter) {
        this.connectionService.mHandler.obtainMessage(ConnectionService.MSG_ADD_CONNECTION_SERVICE_ADAPTER, adapter).sendToTarget();
    }

    /**
     * Mirrors the add method with a different message code. Both go onto the same handler queue,
     * so an add followed by a remove sent from one thread are delivered in that order.
     */
    private final void $$robo$$android_telecom_ConnectionService_1$removeConnectionServiceAdapter(IConnectionServiceAdapter adapter) {
        this.connectionService.mHandler.obtainMessage(ConnectionService.MSG_REMOVE_CONNECTION_SERVICE_ADAPTER, adapter).sendToTarget();
    }

    /**
     * A Message carries only one object and two ints, so the five values are packed into one
     * pooled SomeArgs that becomes the message obj. args is not recycled here.
     */
    private final void $$robo$$android_telecom_ConnectionService_1$createConnection(PhoneAccountHandle phoneAccountHandle, String id, ConnectionRequest request, boolean isIncoming, boolean isUnknown) {
        SomeArgs args = SomeArgs.obtain();
        args.arg1 = phoneAccountHandle;
        args.arg2 = id;
        args.arg3 = request;
        // The two booleans travel as ints. For example, an incoming call that is not unknown gives
        // argi1 = 1 and argi2 = 0.
        args.argi1 = isIncoming ? 1 : 0;
        args.argi2 = isUnknown ? 1 : 0;
        this.connectionService.mHandler.obtainMessage(ConnectionService.MSG_CREATE_CONNECTION, args).sendToTarget();
    }

    /**
     * A single call id fits in the message obj, so no SomeArgs is needed. The same holds for the
     * other one-string methods below.
     */
    private final void $$robo$$android_telecom_ConnectionService_1$abort(String callId) {
        this.connectionService.mHandler.obtainMessage(ConnectionService.MSG_ABORT, callId).sendToTarget();
    }

    /**
     * Both the call id and the video state must reach the handler, so a SomeArgs carries them.
     * videoState is copied into argi1 unchanged.
     */
    private final void $$robo$$android_telecom_ConnectionService_1$answerVideo(String callId, int videoState) {
        SomeArgs args = SomeArgs.obtain();
        args.arg1 = callId;
        args.argi1 = videoState;
        this.connectionService.mHandler.obtainMessage(ConnectionService.MSG_ANSWER_VIDEO, args).sendToTarget();
    }

    /**
     * Differs from answerVideo only in message code and in carrying no video state: the call id
     * alone is the obj.
     */
    private final void $$robo$$android_telecom_ConnectionService_1$answer(String callId) {
        this.connectionService.mHandler.obtainMessage(ConnectionService.MSG_ANSWER, callId).sendToTarget();
    }

    /**
     * Same one-string pattern with MSG_REJECT. The handler sees only the call id.
     */
    private final void $$robo$$android_telecom_ConnectionService_1$reject(String callId) {
        this.connectionService.mHandler.obtainMessage(ConnectionService.MSG_REJECT, callId).sendToTarget();
    }

    /**
     * Posts MSG_DISCONNECT. The method returns as soon as the message is queued, not once the call
     * has ended.
     */
    private final void $$robo$$android_telecom_ConnectionService_1$disconnect(String callId) {
        this.connectionService.mHandler.obtainMessage(ConnectionService.MSG_DISCONNECT, callId).sendToTarget();
    }

    /**
     * Hold and unhold are separate message codes that carry the same payload shape, a bare call
     * id.
     */
    private final void $$robo$$android_telecom_ConnectionService_1$hold(String callId) {
        this.connectionService.mHandler.obtainMessage(ConnectionService.MSG_HOLD, callId).sendToTarget();
    }

    private final void $$robo$$android_telecom_ConnectionService_1$unhold(String callId) {
        this.connectionService.mHandler.obtainMessage(ConnectionService.MSG_UNHOLD, callId).sendToTarget();
    }

    /**
     * The call id and the new audio state are paired in one SomeArgs, so the handler receives both
     * in a single message.
     */
    private final void $$robo$$android_telecom_ConnectionService_1$onCallAudioStateChanged(String callId, CallAudioState callAudioState) {
        SomeArgs args = SomeArgs.obtain();
        args.arg1 = callId;
        args.arg2 = callAudioState;
        this.connectionService.mHandler.obtainMessage(ConnectionService.MSG_ON_CALL_AUDIO_STATE_CHANGED, args).sendToTarget();
    }

    /**
     * No SomeArgs is needed here: the char is widened to an int in the message's arg1, arg2 is
     * fixed at 0, and the call id goes in obj. For example, digit '5' is sent as arg1 = 53.
     */
    private final void $$robo$$android_telecom_ConnectionService_1$playDtmfTone(String callId, char digit) {
        this.connectionService.mHandler.obtainMessage(ConnectionService.MSG_PLAY_DTMF_TONE, digit, 0, callId).sendToTarget();
    }

    /**
     * Only the call id is sent, because stopping a tone needs no digit.
     */
    private final void $$robo$$android_telecom_ConnectionService_1$stopDtmfTone(String callId) {
        this.connectionService.mHandler.obtainMessage(ConnectionService.MSG_STOP_DTMF_TONE, callId).sendToTarget();
    }

    /**
     * The two ids keep their order: callId1 is in arg1 and callId2 is in arg2.
     */
    private final void $$robo$$android_telecom_ConnectionService_1$conference(String callId1, String callId2) {
        SomeArgs args = SomeArgs.obtain();
        args.arg1 = callId1;
        args.arg2 = callId2;
        this.connectionService.mHandler.obtainMessage(ConnectionService.MSG_CONFERENCE, args).sendToTarget();
    }

    /**
     * One-string post with MSG_SPLIT_FROM_CONFERENCE.
     */
    private final void $$robo$$android_telecom_ConnectionService_1$splitFromConference(String callId) {
        this.connectionService.mHandler.obtainMessage(ConnectionService.MSG_SPLIT_FROM_CONFERENCE, callId).sendToTarget();
    }

    /**
     * One-string post with MSG_MERGE_CONFERENCE.
     */
    private final void $$robo$$android_telecom_ConnectionService_1$mergeConference(String callId) {
        this.connectionService.mHandler.obtainMessage(ConnectionService.MSG_MERGE_CONFERENCE, callId).sendToTarget();
    }

    /**
     * One-string post with MSG_SWAP_CONFERENCE.
     */
    private final void $$robo$$android_telecom_ConnectionService_1$swapConference(String callId) {
        this.connectionService.mHandler.obtainMessage(ConnectionService.MSG_SWAP_CONFERENCE, callId).sendToTarget();
    }

    /**
     * proceed becomes 1 or 0 in argi1, with the call id in arg1.
     */
    private final void $$robo$$android_telecom_ConnectionService_1$onPostDialContinue(String callId, boolean proceed) {
        SomeArgs args = SomeArgs.obtain();
        args.arg1 = callId;
        args.argi1 = proceed ? 1 : 0;
        this.connectionService.mHandler.obtainMessage(ConnectionService.MSG_ON_POST_DIAL_CONTINUE, args).sendToTarget();
    }

    /**
     * Empty body that constructorHandle points at. Whatever the constructor call site runs, this
     * method itself does nothing.
     */
    private void $$robo$$android_telecom_ConnectionService_1$__constructor__(ConnectionService connectionService) {
    }

    /**
     * The order is fixed: the service field is stored first, then __robo_data__ is filled, then
     * the constructor call site runs. Both later steps therefore see a non-null connectionService.
     */
    ConnectionService$1(ConnectionService connectionService) {
        this.connectionService = connectionService;
        $$robo$init();
        linkConstructor(this, connectionService);
    }

    /**
     * Does no work itself. The link method resolves the call site on first use and invokes its
     * target with this and the adapter. Anything the target throws, including checked exceptions,
     * propagates unchanged through Linkage.pass.
     */
    @Override // com.android.internal.telecom.IConnectionService
    public void addConnectionServiceAdapter(IConnectionServiceAdapter adapter) {
        linkAddConnectionServiceAdapter(this, adapter);
    }

    @Override // com.android.internal.telecom.IConnectionService
    public void removeConnectionServiceAdapter(IConnectionServiceAdapter adapter) {
        // Uses a separate cache slot from add, although both share one site type.
        linkRemoveConnectionServiceAdapter(this, adapter);
    }

    @Override // com.android.internal.telecom.IConnectionService
    public void createConnection(PhoneAccountHandle phoneAccountHandle, String id, ConnectionRequest request, boolean isIncoming, boolean isUnknown) {
        // The argument order and primitive types must match createConnectionSiteType exactly, or
        // invokeExact inside the link method throws WrongMethodTypeException.
        linkCreateConnection(this, phoneAccountHandle, id, request, isIncoming, isUnknown);
    }

    @Override // com.android.internal.telecom.IConnectionService
    public void abort(String callId) {
        // Routed through its own cache slots (9 and 10), even though its site type is shared with
        // nine other one-string methods.
        linkAbort(this, callId);
    }

    @Override // com.android.internal.telecom.IConnectionService
    public void answerVideo(String callId, int videoState) {
        // videoState stays an int, matching Integer.TYPE in answerVideoSiteType.
        linkAnswerVideo(this, callId, videoState);
    }

    @Override // com.android.internal.telecom.IConnectionService
    public void answer(String callId) {
        linkAnswer(this, callId);
    }

    @Override // com.android.internal.telecom.IConnectionService
    public void reject(String callId) {
        linkReject(this, callId);
    }

    @Override // com.android.internal.telecom.IConnectionService
    public void disconnect(String callId) {
        linkDisconnect(this, callId);
    }

    @Override // com.android.internal.telecom.IConnectionService
    public void hold(String callId) {
        linkHold(this, callId);
    }

    @Override // com.android.internal.telecom.IConnectionService
    public void unhold(String callId) {
        linkUnhold(this, callId);
    }

    @Override // com.android.internal.telecom.IConnectionService
    public void onCallAudioStateChanged(String callId, CallAudioState callAudioState) {
        linkOnCallAudioStateChanged(this, callId, callAudioState);
    }

    @Override // com.android.internal.telecom.IConnectionService
    public void playDtmfTone(String callId, char digit) {
        // digit stays a char here. Widening it to int before the link call would break the exact
        // type match with Character.TYPE.
        linkPlayDtmfTone(this, callId, digit);
    }

    @Override // com.android.internal.telecom.IConnectionService
    public void stopDtmfTone(String callId) {
        linkStopDtmfTone(this, callId);
    }

    @Override // com.android.internal.telecom.IConnectionService
    public void conference(String callId1, String callId2) {
        // Both ids are passed in order. Swapping them would swap arg1 and arg2 in the posted
        // message.
        linkConference(this, callId1, callId2);
    }

    @Override // com.android.internal.telecom.IConnectionService
    public void splitFromConference(String callId) {
        linkSplitFromConference(this, callId);
    }

    @Override // com.android.internal.telecom.IConnectionService
    public void mergeConference(String callId) {
        linkMergeConference(this, callId);
    }

    @Override // com.android.internal.telecom.IConnectionService
    public void swapConference(String callId) {
        linkSwapConference(this, callId);
    }

    @Override // com.android.internal.telecom.IConnectionService
    public void onPostDialContinue(String callId, boolean proceed) {
        // proceed stays a primitive boolean to match Boolean.TYPE in the site type.
        linkOnPostDialContinue(this, callId, proceed);
    }

    /**
     * Only initializes __robo_data__. connectionService stays null and the constructor call site
     * is never run.
     */
    public ConnectionService$1() {
        $$robo$init();
    }

    /**
     * Overrides the superclass hook. The null check makes repeated calls harmless, because only
     * the first call fetches and stores data.
     */
    @Override
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInitializing(this);
        }
    }

    /**
     * Returns the stored data, which is null if $$robo$init has not yet run.
     */
    @Override // org.robolectric.internal.bytecode.ShadowedObject
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Slot 0 caches the constructor call site. It is built from the shared bootstrap handle, this
     * class's lookup, the name "__constructor__", the site type and the body handle from slot 2.
     * The trailing 0 fills the int parameter in bootstrapType.
     */
    private static void linkConstructor(ConnectionService$1 receiver, ConnectionService connectionService) {
        Linkage linkage = Linkage.cells.get(0);
        // Two threads may both find the slot empty and build a site. keep stores only the first
        // one, and both threads continue with whichever was stored.
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
            } catch (LinkageError e) {
                // site wraps non-Error failures in BootstrapMethodError, which is a LinkageError,
                // so every bootstrap failure lands here and is cached. Later calls rethrow it from
                // get without rebuilding.
                linkage = Linkage.keep(0, null, e);
            }
        }
        // get rethrows a cached error. getTarget is read on every call, so if the call site is
        // retargeted, later calls follow the new target.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver, connectionService);
        } catch (Throwable th) {
            // pass rethrows the throwable unchanged, so a checked exception from the target
            // escapes even though this method declares none.
            throw Linkage.pass(th);
        }
    }

    /**
     * Slot 1 holds the one bootstrap handle shared by all nineteen member call sites. The
     * initializing site uses its own handle in slot 40.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // findStatic needs the exact bootstrapType. A lookup failure is turned into the
                // matching LinkageError by failure and then cached.
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        // Returns the cached handle or throws the cached error. Each link method calls this only
        // while building its own site.
        return (MethodHandle) linkage.get();
    }

    /**
     * The five parameter types match, in order, the five values each link method passes to site:
     * lookup, name, site type, body handle and the int 0.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Receiver first, then the constructor argument, with a void return. site requires the
     * returned target to have exactly this type.
     */
    private static MethodType constructorSiteType() {
        Class<?>[] parameters = {ConnectionService$1.class, ConnectionService.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * findSpecial with ConnectionService$1 as the special caller gives a handle that calls this
     * class's private body directly, without virtual dispatch. The handle's type gains the
     * receiver in front, so (ConnectionService)void becomes
     * (ConnectionService$1,ConnectionService)void, which matches constructorSiteType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(ConnectionService$1.class, "$$robo$$android_telecom_ConnectionService_1$__constructor__", constructorType(), ConnectionService$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Receiver-free type for the body lookup. findSpecial adds the receiver itself.
     */
    private static MethodType constructorType() {
        Class<?>[] parameters = {ConnectionService.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Slot 3 caches the call site and slot 4 the body handle. Every member method follows the same
     * pattern: an even-numbered site slot paired with the next slot for its handle.
     */
    private static void linkAddConnectionServiceAdapter(ConnectionService$1 receiver, IConnectionServiceAdapter adapter) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "addConnectionServiceAdapter", adapterSiteType(), addConnectionServiceAdapterHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver, adapter);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Shared by the add and remove adapter sites, since both take the receiver plus one
     * IConnectionServiceAdapter.
     */
    private static MethodType adapterSiteType() {
        Class<?>[] parameters = {ConnectionService$1.class, IConnectionServiceAdapter.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Resolves the private add body. A missing or inaccessible method is cached as a
     * NoSuchMethodError or IllegalAccessError.
     */
    private static MethodHandle addConnectionServiceAdapterHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(ConnectionService$1.class, "$$robo$$android_telecom_ConnectionService_1$addConnectionServiceAdapter", adapterType(), ConnectionService$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Shared body type for the add and remove handles.
     */
    private static MethodType adapterType() {
        Class<?>[] parameters = {IConnectionServiceAdapter.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Uses slots 5 and 6. It reuses adapterSiteType, but its own handle points at the remove body.
     */
    private static void linkRemoveConnectionServiceAdapter(ConnectionService$1 receiver, IConnectionServiceAdapter adapter) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "removeConnectionServiceAdapter", adapterSiteType(), removeConnectionServiceAdapterHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver, adapter);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Resolves the private remove body into slot 6.
     */
    private static MethodHandle removeConnectionServiceAdapterHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(ConnectionService$1.class, "$$robo$$android_telecom_ConnectionService_1$removeConnectionServiceAdapter", adapterType(), ConnectionService$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Slots 7 and 8. All six values are forwarded in declared order to the target.
     */
    private static void linkCreateConnection(ConnectionService$1 receiver, PhoneAccountHandle phoneAccountHandle, String id, ConnectionRequest request, boolean isIncoming, boolean isUnknown) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createConnection", createConnectionSiteType(), createConnectionHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(7, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver, phoneAccountHandle, id, request, isIncoming, isUnknown);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Boolean.TYPE is the primitive boolean class, so the site expects unboxed booleans.
     */
    private static MethodType createConnectionSiteType() {
        Class<?>[] parameters = {ConnectionService$1.class, PhoneAccountHandle.class, String.class, ConnectionRequest.class, Boolean.TYPE, Boolean.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Resolves the private createConnection body into slot 8.
     */
    private static MethodHandle createConnectionHandle() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, MethodHandles.lookup().findSpecial(ConnectionService$1.class, "$$robo$$android_telecom_ConnectionService_1$createConnection", createConnectionType(), ConnectionService$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(8, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * The same five parameters as the site type, without the receiver.
     */
    private static MethodType createConnectionType() {
        Class<?>[] parameters = {PhoneAccountHandle.class, String.class, ConnectionRequest.class, Boolean.TYPE, Boolean.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Slots 9 and 10. The site name "abort" and the shared one-string site type are passed to the
     * bootstrap.
     */
    private static void linkAbort(ConnectionService$1 receiver, String callId) {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "abort", stringSiteType(), abortHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(9, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver, callId);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Used by ten sites: abort, answer, reject, disconnect, hold, unhold, stopDtmfTone,
     * splitFromConference, mergeConference and swapConference.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {ConnectionService$1.class, String.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Resolves the abort body into slot 10.
     */
    private static MethodHandle abortHandle() {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(10, MethodHandles.lookup().findSpecial(ConnectionService$1.class, "$$robo$$android_telecom_ConnectionService_1$abort", stringType(), ConnectionService$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(10, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(10, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Shared receiver-free type for the same ten body handles.
     */
    private static MethodType stringType() {
        Class<?>[] parameters = {String.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Slots 11 and 12, with an int forwarded after the call id.
     */
    private static void linkAnswerVideo(ConnectionService$1 receiver, String callId, int videoState) {
        Linkage linkage = Linkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "answerVideo", answerVideoSiteType(), answerVideoHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(11, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver, callId, videoState);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Integer.TYPE is the primitive int, matching the videoState parameter.
     */
    private static MethodType answerVideoSiteType() {
        Class<?>[] parameters = {ConnectionService$1.class, String.class, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Resolves the answerVideo body into slot 12.
     */
    private static MethodHandle answerVideoHandle() {
        Linkage linkage = Linkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(12, MethodHandles.lookup().findSpecial(ConnectionService$1.class, "$$robo$$android_telecom_ConnectionService_1$answerVideo", answerVideoType(), ConnectionService$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(12, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(12, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * The body's own parameters, without the receiver.
     */
    private static MethodType answerVideoType() {
        Class<?>[] parameters = {String.class, Integer.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Slots 13 and 14.
     */
    private static void linkAnswer(ConnectionService$1 receiver, String callId) {
        Linkage linkage = Linkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "answer", stringSiteType(), answerHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(13, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver, callId);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Resolves the answer body into slot 14.
     */
    private static MethodHandle answerHandle() {
        Linkage linkage = Linkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(14, MethodHandles.lookup().findSpecial(ConnectionService$1.class, "$$robo$$android_telecom_ConnectionService_1$answer", stringType(), ConnectionService$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(14, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(14, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Slots 15 and 16.
     */
    private static void linkReject(ConnectionService$1 receiver, String callId) {
        Linkage linkage = Linkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "reject", stringSiteType(), rejectHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(15, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver, callId);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Resolves the reject body into slot 16.
     */
    private static MethodHandle rejectHandle() {
        Linkage linkage = Linkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(16, MethodHandles.lookup().findSpecial(ConnectionService$1.class, "$$robo$$android_telecom_ConnectionService_1$reject", stringType(), ConnectionService$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(16, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(16, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Slots 17 and 18.
     */
    private static void linkDisconnect(ConnectionService$1 receiver, String callId) {
        Linkage linkage = Linkage.cells.get(17);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "disconnect", stringSiteType(), disconnectHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(17, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver, callId);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Resolves the disconnect body into slot 18.
     */
    private static MethodHandle disconnectHandle() {
        Linkage linkage = Linkage.cells.get(18);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(18, MethodHandles.lookup().findSpecial(ConnectionService$1.class, "$$robo$$android_telecom_ConnectionService_1$disconnect", stringType(), ConnectionService$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(18, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(18, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Slots 19 and 20.
     */
    private static void linkHold(ConnectionService$1 receiver, String callId) {
        Linkage linkage = Linkage.cells.get(19);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "hold", stringSiteType(), holdHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(19, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver, callId);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Resolves the hold body into slot 20.
     */
    private static MethodHandle holdHandle() {
        Linkage linkage = Linkage.cells.get(20);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(20, MethodHandles.lookup().findSpecial(ConnectionService$1.class, "$$robo$$android_telecom_ConnectionService_1$hold", stringType(), ConnectionService$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(20, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(20, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Slots 21 and 22.
     */
    private static void linkUnhold(ConnectionService$1 receiver, String callId) {
        Linkage linkage = Linkage.cells.get(21);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "unhold", stringSiteType(), unholdHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(21, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver, callId);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Resolves the unhold body into slot 22.
     */
    private static MethodHandle unholdHandle() {
        Linkage linkage = Linkage.cells.get(22);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(22, MethodHandles.lookup().findSpecial(ConnectionService$1.class, "$$robo$$android_telecom_ConnectionService_1$unhold", stringType(), ConnectionService$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(22, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(22, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Slots 23 and 24, forwarding the call id and the audio state.
     */
    private static void linkOnCallAudioStateChanged(ConnectionService$1 receiver, String callId, CallAudioState callAudioState) {
        Linkage linkage = Linkage.cells.get(23);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onCallAudioStateChanged", onCallAudioStateChangedSiteType(), onCallAudioStateChangedHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(23, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver, callId, callAudioState);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Receiver, String and CallAudioState, in the order the override passes them.
     */
    private static MethodType onCallAudioStateChangedSiteType() {
        Class<?>[] parameters = {ConnectionService$1.class, String.class, CallAudioState.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Resolves the onCallAudioStateChanged body into slot 24.
     */
    private static MethodHandle onCallAudioStateChangedHandle() {
        Linkage linkage = Linkage.cells.get(24);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(24, MethodHandles.lookup().findSpecial(ConnectionService$1.class, "$$robo$$android_telecom_ConnectionService_1$onCallAudioStateChanged", onCallAudioStateChangedType(), ConnectionService$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(24, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(24, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * The body's own parameters, without the receiver.
     */
    private static MethodType onCallAudioStateChangedType() {
        Class<?>[] parameters = {String.class, CallAudioState.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Slots 25 and 26. digit is forwarded as a char.
     */
    private static void linkPlayDtmfTone(ConnectionService$1 receiver, String callId, char digit) {
        Linkage linkage = Linkage.cells.get(25);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "playDtmfTone", playDtmfToneSiteType(), playDtmfToneHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(25, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver, callId, digit);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Character.TYPE is the primitive char, so the digit is never boxed on the way to the body.
     */
    private static MethodType playDtmfToneSiteType() {
        Class<?>[] parameters = {ConnectionService$1.class, String.class, Character.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Resolves the playDtmfTone body into slot 26.
     */
    private static MethodHandle playDtmfToneHandle() {
        Linkage linkage = Linkage.cells.get(26);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(26, MethodHandles.lookup().findSpecial(ConnectionService$1.class, "$$robo$$android_telecom_ConnectionService_1$playDtmfTone", playDtmfToneType(), ConnectionService$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(26, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(26, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * The body's own parameters, without the receiver.
     */
    private static MethodType playDtmfToneType() {
        Class<?>[] parameters = {String.class, Character.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Slots 27 and 28, reusing the shared one-string site type.
     */
    private static void linkStopDtmfTone(ConnectionService$1 receiver, String callId) {
        Linkage linkage = Linkage.cells.get(27);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "stopDtmfTone", stringSiteType(), stopDtmfToneHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(27, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver, callId);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Resolves the stopDtmfTone body into slot 28.
     */
    private static MethodHandle stopDtmfToneHandle() {
        Linkage linkage = Linkage.cells.get(28);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(28, MethodHandles.lookup().findSpecial(ConnectionService$1.class, "$$robo$$android_telecom_ConnectionService_1$stopDtmfTone", stringType(), ConnectionService$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(28, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(28, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Slots 29 and 30, forwarding two call ids.
     */
    private static void linkConference(ConnectionService$1 receiver, String callId1, String callId2) {
        Linkage linkage = Linkage.cells.get(29);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(29, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "conference", conferenceSiteType(), conferenceHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(29, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver, callId1, callId2);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Two String parameters after the receiver, so this cannot share stringSiteType.
     */
    private static MethodType conferenceSiteType() {
        Class<?>[] parameters = {ConnectionService$1.class, String.class, String.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Resolves the conference body into slot 30.
     */
    private static MethodHandle conferenceHandle() {
        Linkage linkage = Linkage.cells.get(30);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(30, MethodHandles.lookup().findSpecial(ConnectionService$1.class, "$$robo$$android_telecom_ConnectionService_1$conference", conferenceType(), ConnectionService$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(30, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(30, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * The body's own parameters, without the receiver.
     */
    private static MethodType conferenceType() {
        Class<?>[] parameters = {String.class, String.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Slots 31 and 32.
     */
    private static void linkSplitFromConference(ConnectionService$1 receiver, String callId) {
        Linkage linkage = Linkage.cells.get(31);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(31, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "splitFromConference", stringSiteType(), splitFromConferenceHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(31, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver, callId);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Resolves the splitFromConference body into slot 32.
     */
    private static MethodHandle splitFromConferenceHandle() {
        Linkage linkage = Linkage.cells.get(32);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(32, MethodHandles.lookup().findSpecial(ConnectionService$1.class, "$$robo$$android_telecom_ConnectionService_1$splitFromConference", stringType(), ConnectionService$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(32, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(32, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Slots 33 and 34.
     */
    private static void linkMergeConference(ConnectionService$1 receiver, String callId) {
        Linkage linkage = Linkage.cells.get(33);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(33, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "mergeConference", stringSiteType(), mergeConferenceHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(33, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver, callId);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Resolves the mergeConference body into slot 34.
     */
    private static MethodHandle mergeConferenceHandle() {
        Linkage linkage = Linkage.cells.get(34);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(34, MethodHandles.lookup().findSpecial(ConnectionService$1.class, "$$robo$$android_telecom_ConnectionService_1$mergeConference", stringType(), ConnectionService$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(34, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(34, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Slots 35 and 36.
     */
    private static void linkSwapConference(ConnectionService$1 receiver, String callId) {
        Linkage linkage = Linkage.cells.get(35);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(35, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "swapConference", stringSiteType(), swapConferenceHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(35, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver, callId);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Resolves the swapConference body into slot 36.
     */
    private static MethodHandle swapConferenceHandle() {
        Linkage linkage = Linkage.cells.get(36);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(36, MethodHandles.lookup().findSpecial(ConnectionService$1.class, "$$robo$$android_telecom_ConnectionService_1$swapConference", stringType(), ConnectionService$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(36, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(36, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Slots 37 and 38, forwarding a primitive boolean after the call id.
     */
    private static void linkOnPostDialContinue(ConnectionService$1 receiver, String callId, boolean proceed) {
        Linkage linkage = Linkage.cells.get(37);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(37, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onPostDialContinue", onPostDialContinueSiteType(), onPostDialContinueHandle(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(37, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(receiver, callId, proceed);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Receiver, String and primitive boolean.
     */
    private static MethodType onPostDialContinueSiteType() {
        Class<?>[] parameters = {ConnectionService$1.class, String.class, Boolean.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Resolves the onPostDialContinue body into slot 38.
     */
    private static MethodHandle onPostDialContinueHandle() {
        Linkage linkage = Linkage.cells.get(38);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(38, MethodHandles.lookup().findSpecial(ConnectionService$1.class, "$$robo$$android_telecom_ConnectionService_1$onPostDialContinue", onPostDialContinueType(), ConnectionService$1.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(38, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(38, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * The body's own parameters, without the receiver.
     */
    private static MethodType onPostDialContinueType() {
        Class<?>[] parameters = {String.class, Boolean.TYPE};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Slot 39. Unlike the member sites, this site is built from the separate init bootstrap and
     * only three arguments, with no body handle. site's arguments[2] check still reads the site
     * type, because the lookup and the name come first.
     */
    private static Object linkInitializing(ConnectionService$1 receiver) {
        Linkage linkage = Linkage.cells.get(39);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(39, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingSiteType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(39, null, e);
            }
        }
        try {
            // The (Object) cast makes the call's return type Object, as invokeExact requires to
            // match initializingSiteType.
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Slot 40 holds the bootstrapInit handle, used only by linkInitializing.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(40);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(40, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(40, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(40, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Three parameters, matching the lookup, name and type that linkInitializing passes.
     */
    private static MethodType initBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The receiver is the only argument, and the Object result becomes __robo_data__.
     */
    private static MethodType initializingSiteType() {
        Class<?>[] parameters = {ConnectionService$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Each instance holds either a value or an error. Every keep call here passes null in one of
     * the two slots.
     */
    private static final class Linkage {
        /**
         * 41 slots, indexes 0 to 40: two per member method (38), the shared bootstrap handle in
         * slot 1, and the initializing site and its bootstrap in slots 39 and 40.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(41);
        final LinkageError error;
        final Object value;

        /**
         * No validation: both fields are taken as given and never change.
         */
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs the new entry only if the slot is still null, and the read-back
         * returns whichever entry won. If thread A stored a site first, thread B's freshly built
         * site is dropped and B uses A's. A failure stored first likewise beats a later success.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached error on every call, so a failed link fails the same way each time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * The first element of arguments goes to the bootstrap as its Lookup, then the name and
         * the requested type, then any extra values. For abort, arguments is [lookup, "abort",
         * (ConnectionService$1,String)void, abortHandle, 0], and the returned site's target must
         * have exactly that third element's type.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // A bootstrap returning something other than a CallSite is rejected here. The
                // ClassCastException is then wrapped below.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Enforces the exact type match. Without it, a mismatched target would fail later,
                // at invokeExact in the link method.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Rejects a bootstrap with fewer than two parameters or one whose first parameter is not a
         * Lookup, then invokes it with arguments.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // invoke on identity(arguments[2]) adapts the bootstrap's result to that class.
                // For example, with int.class, an Integer 7 passes through as 7, while an
                // incompatible value throws ClassCastException, which is wrapped below.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Maps a reflective lookup failure to the LinkageError that a direct call would raise, so
         * cached failures are always LinkageErrors.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            LinkageError error;
            // A cause that is already a LinkageError, such as a class-loading error during lookup,
            // is returned as is.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            IncompatibleClassChangeError fallback = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            // IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
            // NoSuchMethodError and NoSuchFieldException to NoSuchFieldError. Anything else gets
            // the IncompatibleClassChangeError built just above, and each keeps the original
            // message.
            if (reflectiveOperationException instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflectiveOperationException.getMessage());
            } else if (reflectiveOperationException instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflectiveOperationException.getMessage());
            } else {
                error = reflectiveOperationException instanceof NoSuchFieldException ? new NoSuchFieldError(reflectiveOperationException.getMessage()) : fallback;
            }
            // The new error's cause is the underlying cause if there is one, otherwise the
            // reflective exception itself.
            error.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return error;
        }

        /**
         * The unchecked cast to T is erased, so any throwable, checked or not, is thrown as is.
         * The method never returns, and its RuntimeException return type only lets callers write
         * "throw pass(th)".
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            throw (T) th;
        }
    }
}
