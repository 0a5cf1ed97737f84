/*
 * Turns each IConnectionServiceAdapter.Stub callback into one Android Message posted to the
 * mHandler of the ConnectionServiceAdapterServant held in servant, so the work runs later on that
 * handler's looper thread rather than on the caller's. A call flows from a public override into a
 * static link method. That method reads, or lazily fills, a slot in the shared static
 * Linkage.cells array with a call site from Robolectric's InvokeDynamicSupport, then invokes the
 * site's target with this and the arguments. Each site is created with a findSpecial handle to the
 * matching private $$robo$$ body, which packs the arguments into the message. Instances share only
 * the cell cache; each holds its own servant and __robo_data__, and servant must be set before any
 * body runs.
 */
package android.telecom;

import com.android.internal.os.SomeArgs;
import com.android.internal.telecom.IConnectionServiceAdapter;
import com.android.internal.telecom.RemoteServiceCallback;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Each of the 24 interface methods is split in three: a public override, a static link method that
 * resolves and caches a call site, and a private body whose name starts with $$robo$$ and posts to
 * servant.mHandler. Beyond that, an instance carries the servant reference and the __robo_data__
 * object handed out through $$robo$getData for ShadowedObject.
 */
public class ConnectionServiceAdapterServant$2 extends IConnectionServiceAdapter.Stub implements ShadowedObject{
/**
 * Empty body reached through the call site in linkConstructor. The package-private constructor
 * stores servant before that link runs, so nothing here has to assign it.
 */
private void $$robo$$android_telecom_ConnectionServiceAdapterServant_2$__constructor__(ConnectionServiceAdapterServant servant){
}
/**
 * Three values do not fit the single obj slot of a Message, so they travel in a SomeArgs: arg1 the
 * id, arg2 the ConnectionRequest, arg3 the ParcelableConnection. The method returns as soon as the
 * message is queued. The handling happens later on the looper thread behind servant.mHandler,
 * after messages this adapter posted earlier.
 */
private final void $$robo$$android_telecom_ConnectionServiceAdapterServant_2$handleCreateConnectionComplete(java.lang.String id,android.telecom.ConnectionRequest request,android.telecom.ParcelableConnection connection){

                 // The holder is filled and handed over inside the message, and this method keeps
                 // no reference to it after sendToTarget.
                 SomeArgs args = SomeArgs.obtain();
                 args.arg1 = id;
                 args.arg2 = request;
                 args.arg3 = connection;
                 servant.mHandler.obtainMessage(ConnectionServiceAdapterServant.MSG_HANDLE_CREATE_CONNECTION_COMPLETE, args).sendToTarget();
         
}
/**
 * A single id fits the Message's obj slot directly, so no SomeArgs is built, and arg1 and arg2
 * keep their default 0. setRinging, setDialing, setOnHold and removeCall use this same shape and
 * differ only in the what code.
 */
private final void $$robo$$android_telecom_ConnectionServiceAdapterServant_2$setActive(java.lang.String connectionId){

                 servant.mHandler.obtainMessage(ConnectionServiceAdapterServant.MSG_SET_ACTIVE, connectionId).sendToTarget();
         
}
/**
 * Same single-id layout as setActive; the handler can tell the two apart only by the
 * MSG_SET_RINGING what code.
 */
private final void $$robo$$android_telecom_ConnectionServiceAdapterServant_2$setRinging(java.lang.String connectionId){

                 servant.mHandler.obtainMessage(ConnectionServiceAdapterServant.MSG_SET_RINGING, connectionId).sendToTarget();
         
}
/**
 * Single-id message tagged MSG_SET_DIALING; a null connectionId is queued as given, because
 * nothing here checks it.
 */
private final void $$robo$$android_telecom_ConnectionServiceAdapterServant_2$setDialing(java.lang.String connectionId){

                 servant.mHandler.obtainMessage(ConnectionServiceAdapterServant.MSG_SET_DIALING, connectionId).sendToTarget();
         
}
/**
 * The id and the DisconnectCause ride together in SomeArgs (arg1, arg2) because obj holds one
 * reference. A null disconnectCause is stored as received.
 */
private final void $$robo$$android_telecom_ConnectionServiceAdapterServant_2$setDisconnected(java.lang.String connectionId,android.telecom.DisconnectCause disconnectCause){

                 SomeArgs args = SomeArgs.obtain();
                 args.arg1 = connectionId;
                 args.arg2 = disconnectCause;
                 servant.mHandler.obtainMessage(ConnectionServiceAdapterServant.MSG_SET_DISCONNECTED, args).sendToTarget();
         
}
/**
 * Single-id message tagged MSG_SET_ON_HOLD, with obj set to connectionId.
 */
private final void $$robo$$android_telecom_ConnectionServiceAdapterServant_2$setOnHold(java.lang.String connectionId){

                 servant.mHandler.obtainMessage(ConnectionServiceAdapterServant.MSG_SET_ON_HOLD, connectionId).sendToTarget();
         
}
/**
 * The boolean is packed into the Message's int arg1 as 1 or 0, with arg2 fixed at 0 and the id in
 * obj. For example, setRingbackRequested("c1", true) queues what=MSG_SET_RINGBACK_REQUESTED,
 * arg1=1, arg2=0, obj="c1", and false gives arg1=0. The reader recovers the flag from arg1.
 */
private final void $$robo$$android_telecom_ConnectionServiceAdapterServant_2$setRingbackRequested(java.lang.String connectionId,boolean ringback){

                 servant.mHandler.obtainMessage(ConnectionServiceAdapterServant.MSG_SET_RINGBACK_REQUESTED, ringback ? 1 : 0, 0, connectionId)
                         .sendToTarget();
         
}
/**
 * The capability mask goes into arg1 unchanged, so all 32 bits, including a negative value, reach
 * the handler. arg2 is 0 and obj is the id. A mask of 0x3 for id "c1" arrives as arg1=3, obj="c1".
 */
private final void $$robo$$android_telecom_ConnectionServiceAdapterServant_2$setConnectionCapabilities(java.lang.String connectionId,int connectionCapabilities){

                 servant.mHandler.obtainMessage(ConnectionServiceAdapterServant.MSG_SET_CONNECTION_CAPABILITIES, connectionCapabilities, 0,
                         connectionId).sendToTarget();
         
}
/**
 * Unlike the single-id methods, callId is wrapped in SomeArgs even though it is the only value.
 * The shape of obj must therefore stay paired with whatever reads MSG_SET_CONFERENCE_MERGE_FAILED;
 * posting the bare String instead would hand that reader a different type.
 */
private final void $$robo$$android_telecom_ConnectionServiceAdapterServant_2$setConferenceMergeFailed(java.lang.String callId){

                 SomeArgs args = SomeArgs.obtain();
                 args.arg1 = callId;
                 servant.mHandler
                         .obtainMessage(ConnectionServiceAdapterServant.MSG_SET_CONFERENCE_MERGE_FAILED, args).sendToTarget();
         
}
/**
 * arg1 holds callId and arg2 holds conferenceCallId. Neither is checked here, so a null in either
 * is forwarded.
 */
private final void $$robo$$android_telecom_ConnectionServiceAdapterServant_2$setIsConferenced(java.lang.String callId,java.lang.String conferenceCallId){

                 SomeArgs args = SomeArgs.obtain();
                 args.arg1 = callId;
                 args.arg2 = conferenceCallId;
                 servant.mHandler.obtainMessage(ConnectionServiceAdapterServant.MSG_SET_IS_CONFERENCED, args).sendToTarget();
         
}
/**
 * callId and the ParcelableConference are placed in SomeArgs by reference; this method makes no
 * copy of the conference.
 */
private final void $$robo$$android_telecom_ConnectionServiceAdapterServant_2$addConferenceCall(java.lang.String callId,android.telecom.ParcelableConference parcelableConference){

                 SomeArgs args = SomeArgs.obtain();
                 args.arg1 = callId;
                 args.arg2 = parcelableConference;
                 servant.mHandler.obtainMessage(ConnectionServiceAdapterServant.MSG_ADD_CONFERENCE_CALL, args).sendToTarget();
         
}
/**
 * Single-id message tagged MSG_REMOVE_CALL; it uses the same obj-only layout as setActive.
 */
private final void $$robo$$android_telecom_ConnectionServiceAdapterServant_2$removeCall(java.lang.String connectionId){

                 servant.mHandler.obtainMessage(ConnectionServiceAdapterServant.MSG_REMOVE_CALL, connectionId).sendToTarget();
         
}
/**
 * remainingDigits sits in arg2 beside the id in arg1. An empty string is forwarded like any other
 * value.
 */
private final void $$robo$$android_telecom_ConnectionServiceAdapterServant_2$onPostDialWait(java.lang.String connectionId,java.lang.String remainingDigits){

                 SomeArgs args = SomeArgs.obtain();
                 args.arg1 = connectionId;
                 args.arg2 = remainingDigits;
                 servant.mHandler.obtainMessage(ConnectionServiceAdapterServant.MSG_ON_POST_DIAL_WAIT, args).sendToTarget();
         
}
/**
 * nextChar is widened into the int field argi1, so the reader gets its UTF-16 code rather than a
 * char; '5' arrives as 53 and '#' as 35. The reader must cast argi1 back to char to get the digit.
 */
private final void $$robo$$android_telecom_ConnectionServiceAdapterServant_2$onPostDialChar(java.lang.String connectionId,char nextChar){

                final SomeArgs args = SomeArgs.obtain();
                args.arg1 = connectionId;
                args.argi1 = nextChar;
                servant.mHandler.obtainMessage(ConnectionServiceAdapterServant.MSG_ON_POST_DIAL_CHAR, args).sendToTarget();
         
}
/**
 * The callback object itself becomes obj, and no connection id is involved. Any reply through that
 * callback comes from the code that handles MSG_QUERY_REMOTE_CALL_SERVICES, not from here.
 */
private final void $$robo$$android_telecom_ConnectionServiceAdapterServant_2$queryRemoteConnectionServices(RemoteServiceCallback callback){

                 servant.mHandler.obtainMessage(ConnectionServiceAdapterServant.MSG_QUERY_REMOTE_CALL_SERVICES, callback).sendToTarget();
         
}
/**
 * videoState goes in arg1 with arg2 at 0, the same layout as setConnectionCapabilities. The two
 * messages are distinguished only by their what codes.
 */
private final void $$robo$$android_telecom_ConnectionServiceAdapterServant_2$setVideoState(java.lang.String connectionId,int videoState){

                 servant.mHandler.obtainMessage(ConnectionServiceAdapterServant.MSG_SET_VIDEO_STATE, videoState, 0, connectionId).sendToTarget();
         
}
/**
 * The IVideoProvider reference is stored in arg2 exactly as received; a null provider is forwarded
 * without a check.
 */
private final void $$robo$$android_telecom_ConnectionServiceAdapterServant_2$setVideoProvider(java.lang.String connectionId,com.android.internal.telecom.IVideoProvider videoProvider){

                 SomeArgs args = SomeArgs.obtain();
                 args.arg1 = connectionId;
                 args.arg2 = videoProvider;
                 servant.mHandler.obtainMessage(ConnectionServiceAdapterServant.MSG_SET_VIDEO_CALL_PROVIDER, args)
                         .sendToTarget();
         
}
/**
 * Encodes isVoip as arg1 1 or 0, the same scheme as setRingbackRequested. setIsVoipAudioMode("c2",
 * false) queues arg1=0, arg2=0, obj="c2".
 */
private final void $$robo$$android_telecom_ConnectionServiceAdapterServant_2$setIsVoipAudioMode(java.lang.String connectionId,boolean isVoip){

                 servant.mHandler.obtainMessage(ConnectionServiceAdapterServant.MSG_SET_IS_VOIP_AUDIO_MODE, isVoip ? 1 : 0, 0, connectionId)
                         .sendToTarget();
         
}
/**
 * Id and StatusHints are bundled in SomeArgs as arg1 and arg2.
 */
private final void $$robo$$android_telecom_ConnectionServiceAdapterServant_2$setStatusHints(java.lang.String connectionId,android.telecom.StatusHints statusHints){

                 SomeArgs args = SomeArgs.obtain();
                 args.arg1 = connectionId;
                 args.arg2 = statusHints;
                 servant.mHandler.obtainMessage(ConnectionServiceAdapterServant.MSG_SET_STATUS_HINTS, args).sendToTarget();
         
}
/**
 * Three values are sent, two references and an int. The Uri goes in arg2 and presentation in the
 * SomeArgs int field argi1, not in the Message's own arg1, so the reader finds all three inside
 * the SomeArgs.
 */
private final void $$robo$$android_telecom_ConnectionServiceAdapterServant_2$setAddress(java.lang.String connectionId,android.net.Uri address,int presentation){

                 SomeArgs args = SomeArgs.obtain();
                 args.arg1 = connectionId;
                 args.arg2 = address;
                 args.argi1 = presentation;
                 servant.mHandler.obtainMessage(ConnectionServiceAdapterServant.MSG_SET_ADDRESS, args).sendToTarget();
         
}
/**
 * Same layout as setAddress, with the display-name String in arg2 in place of the Uri: arg1 is the
 * id, arg2 the name, argi1 the presentation.
 */
private final void $$robo$$android_telecom_ConnectionServiceAdapterServant_2$setCallerDisplayName(java.lang.String connectionId,java.lang.String callerDisplayName,int presentation){

                 SomeArgs args = SomeArgs.obtain();
                 args.arg1 = connectionId;
                 args.arg2 = callerDisplayName;
                 args.argi1 = presentation;
                 servant.mHandler.obtainMessage(ConnectionServiceAdapterServant.MSG_SET_CALLER_DISPLAY_NAME, args).sendToTarget();
         
}
/**
 * The list is stored in arg2 by reference, not copied. An empty list is forwarded as is, and a
 * null list is not checked here.
 */
private final void $$robo$$android_telecom_ConnectionServiceAdapterServant_2$setConferenceableConnections(java.lang.String connectionId,java.util.List<java.lang.String> conferenceableConnectionIds){

                 SomeArgs args = SomeArgs.obtain();
                 args.arg1 = connectionId;
                 args.arg2 = conferenceableConnectionIds;
                 servant.mHandler
                         .obtainMessage(ConnectionServiceAdapterServant.MSG_SET_CONFERENCEABLE_CONNECTIONS, args).sendToTarget();
         
}
/**
 * Id and ParcelableConnection are packed as arg1 and arg2 under MSG_ADD_EXISTING_CONNECTION.
 */
private final void $$robo$$android_telecom_ConnectionServiceAdapterServant_2$addExistingConnection(java.lang.String connectionId,android.telecom.ParcelableConnection connection){

                 SomeArgs args = SomeArgs.obtain();
                 args.arg1 = connectionId;
                 args.arg2 = connection;
                 servant.mHandler.obtainMessage(ConnectionServiceAdapterServant.MSG_ADD_EXISTING_CONNECTION, args).sendToTarget();
         
}
/**
 * The Bundle is passed by reference in arg2; this method neither copies it nor reads it.
 */
private final void $$robo$$android_telecom_ConnectionServiceAdapterServant_2$setExtras(java.lang.String connectionId,android.os.Bundle extras){

                 SomeArgs args = SomeArgs.obtain();
                 args.arg1 = connectionId;
                 args.arg2 = extras;
                 servant.mHandler.obtainMessage(ConnectionServiceAdapterServant.MSG_SET_EXTRAS, args).sendToTarget();
         
}
/**
 * Delegates straight to the $$robo$$ constructor body with the same servant argument, without
 * going through a call site.
 */
private void __constructor__(ConnectionServiceAdapterServant servant)
{
    $$robo$$android_telecom_ConnectionServiceAdapterServant_2$__constructor__(servant);
}

    /**
     * Order matters here. servant is stored before $$robo$init and linkConstructor run, so
     * anything reached through the constructor call site already sees it. __robo_data__ is also
     * filled before linkConstructor, so that site receives a receiver whose data is set.
     */
    ConnectionServiceAdapterServant$2(ConnectionServiceAdapterServant servant) {
        super();
        this.servant = servant;
        $$robo$init();
        linkConstructor(this, servant);
    }

/**
 * Each public override forwards this and its arguments to a static link method, so what the
 * interface call does is whatever target the cached call site holds. This one uses cell 3 for the
 * site and cell 4 for the handle to its private body.
 */
@Override
public void handleCreateConnectionComplete(java.lang.String id,android.telecom.ConnectionRequest request,android.telecom.ParcelableConnection connection)
{
    linkHandleCreateConnectionComplete(this, id, request, connection);
}
/**
 * Links through cell 5 for the site and cell 6 for the handle; the first call pays the lookup and
 * bootstrap cost, and later calls reuse the cached site.
 */
@Override
public void setActive(java.lang.String connectionId)
{
    linkSetActive(this, connectionId);
}
@Override
public void setRinging(java.lang.String connectionId)
{
    linkSetRinging(this, connectionId);
}
@Override
public void setDialing(java.lang.String connectionId)
{
    linkSetDialing(this, connectionId);
}
/**
 * Forwards to linkSetDisconnected, whose site in cell 11 has the type
 * (ConnectionServiceAdapterServant$2, String, DisconnectCause) returning void.
 */
@Override
public void setDisconnected(java.lang.String connectionId,android.telecom.DisconnectCause disconnectCause)
{
    linkSetDisconnected(this, connectionId, disconnectCause);
}
@Override
public void setOnHold(java.lang.String connectionId)
{
    linkSetOnHold(this, connectionId);
}
/**
 * The primitive boolean is passed unboxed through the call site, matching idBooleanSiteType
 * exactly as invokeExact requires.
 */
@Override
public void setRingbackRequested(java.lang.String connectionId,boolean ringback)
{
    linkSetRingbackRequested(this, connectionId, ringback);
}
@Override
public void setConnectionCapabilities(java.lang.String connectionId,int connectionCapabilities)
{
    linkSetConnectionCapabilities(this, connectionId, connectionCapabilities);
}
@Override
public void setConferenceMergeFailed(java.lang.String callId)
{
    linkSetConferenceMergeFailed(this, callId);
}
@Override
public void setIsConferenced(java.lang.String callId,java.lang.String conferenceCallId)
{
    linkSetIsConferenced(this, callId, conferenceCallId);
}
@Override
public void addConferenceCall(java.lang.String callId,android.telecom.ParcelableConference parcelableConference)
{
    linkAddConferenceCall(this, callId, parcelableConference);
}
@Override
public void removeCall(java.lang.String connectionId)
{
    linkRemoveCall(this, connectionId);
}
@Override
public void onPostDialWait(java.lang.String connectionId,java.lang.String remainingDigits)
{
    linkOnPostDialWait(this, connectionId, remainingDigits);
}
/**
 * The char parameter keeps its type up to the private body; only there is it widened to int.
 */
@Override
public void onPostDialChar(java.lang.String connectionId,char nextChar)
{
    linkOnPostDialChar(this, connectionId, nextChar);
}
@Override
public void queryRemoteConnectionServices(RemoteServiceCallback callback)
{
    // Linked through cells 31 and 32, the only site whose sole payload parameter is a
    // RemoteServiceCallback.
    linkQueryRemoteConnectionServices(this, callback);
}
@Override
public void setVideoState(java.lang.String connectionId,int videoState)
{
    linkSetVideoState(this, connectionId, videoState);
}
@Override
public void setVideoProvider(java.lang.String connectionId,com.android.internal.telecom.IVideoProvider videoProvider)
{
    linkSetVideoProvider(this, connectionId, videoProvider);
}
@Override
public void setIsVoipAudioMode(java.lang.String connectionId,boolean isVoip)
{
    linkSetIsVoipAudioMode(this, connectionId, isVoip);
}
@Override
public void setStatusHints(java.lang.String connectionId,android.telecom.StatusHints statusHints)
{
    linkSetStatusHints(this, connectionId, statusHints);
}
/**
 * Takes four values counting this; its site type idUriIntSiteType lists them in this exact order.
 */
@Override
public void setAddress(java.lang.String connectionId,android.net.Uri address,int presentation)
{
    linkSetAddress(this, connectionId, address, presentation);
}
@Override
public void setCallerDisplayName(java.lang.String connectionId,java.lang.String callerDisplayName,int presentation)
{
    linkSetCallerDisplayName(this, connectionId, callerDisplayName, presentation);
}
/**
 * The generic List<String> is erased to List, so the link method and its site type use the raw
 * java.util.List.
 */
@Override
public void setConferenceableConnections(java.lang.String connectionId,java.util.List<java.lang.String> conferenceableConnectionIds)
{
    linkSetConferenceableConnections(this, connectionId, conferenceableConnectionIds);
}
@Override
public void addExistingConnection(java.lang.String connectionId,android.telecom.ParcelableConnection connection)
{
    linkAddExistingConnection(this, connectionId, connection);
}
@Override
public void setExtras(java.lang.String connectionId,android.os.Bundle extras)
{
    // Last of the 24 overrides; its site and handle take cells 49 and 50, the highest pair before
    // the initializing slots.
    linkSetExtras(this, connectionId, extras);
}

    /**
     * This constructor only prepares __robo_data__. servant stays null and linkConstructor is not
     * called, so a private body reached on such an instance throws NullPointerException at
     * servant.mHandler.
     */
    public ConnectionServiceAdapterServant$2() {
        $$robo$init();
    }

    /**
     * The null test makes this idempotent: a second call keeps the existing data instead of
     * calling linkInitializing again.
     */
    @Override
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = linkInitializing(this);
        }
    }

    /**
     * Returns whatever linkInitializing produced, or null if $$robo$init has not yet run on this
     * instance.
     */
    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Per-instance object returned by linkInitializing; transient, so Java serialization leaves it
     * out.
     */
    public transient Object __robo_data__;
    
    /**
     * The ConnectionServiceAdapterServant whose mHandler every private body posts to. It is
     * package-private, not final, and null on instances built with the no-argument constructor.
     */
    ConnectionServiceAdapterServant servant;

    /**
     * Cell 0 holds the constructor call site. On first use it builds the site from the bootstrap
     * handle with the name __constructor__, constructorSiteType and the findSpecial handle, then
     * stores either the site or the LinkageError raised. Later calls reuse that cell, so a failure
     * is rethrown each time instead of retried.
     */
    private static void linkConstructor(ConnectionServiceAdapterServant$2 receiver, ConnectionServiceAdapterServant servant) {
        Linkage cell = Linkage.cells.get(0); if (cell == null) { try { cell = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null); } catch (LinkageError e) { cell = Linkage.keep  (0, null, e); } }
        
        // The target is read from the site on every call, so a call site whose target is later
        // changed is honoured. invokeExact needs the static argument types to equal the site type
        // exactly, and Linkage.site checked that type when the site was built. Anything the target
        // throws is rethrown unchanged by Linkage.pass.
        try { final MethodHandle target = ((java.lang.invoke.CallSite) cell.get()).getTarget();
            target.invokeExact(receiver, servant);
        } catch (Throwable t) { throw Linkage.pass(t); }
                
    }

    /**
     * Cell 1 caches a handle to the static InvokeDynamicSupport.bootstrap, found through this
     * class's lookup; failure turns a ReflectiveOperationException into the matching LinkageError.
     * Each link method calls this inside its own try, so a stored error here is caught again there
     * and recorded in that method's cell as well.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage cell = Linkage.cells.get(1); if (cell == null) { try { cell = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null); } catch (ReflectiveOperationException e) { cell = Linkage.keep(1, null, Linkage.failure(e)); } catch (LinkageError e) { cell = Linkage.keep(1, null, e); } }
        return (MethodHandle)cell.get();
    }

    /**
     * The type (Lookup, String, MethodType, MethodHandle, int) returning CallSite. It must match
     * the five arguments each link method hands to Linkage.site, in that order, or findStatic
     * fails.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] p = { MethodHandles.Lookup.class, java.lang.String.class, MethodType.class, MethodHandle.class, int.class };
        return MethodType.methodType(java.lang.invoke.CallSite.class, p);
    }

    /**
     * The constructor body's type from constructorMethodType with the receiver class prepended:
     * (ConnectionServiceAdapterServant$2, ConnectionServiceAdapterServant) returning void.
     */
    private static MethodType constructorSiteType() {
        final Class<?>[] p = { ConnectionServiceAdapterServant$2.class, ConnectionServiceAdapterServant.class };
                return MethodType.methodType(void.class, p);
    }

    /**
     * findSpecial with this class as special caller binds the private body directly and adds the
     * receiver as the first parameter. That gives the handle the same type as constructorSiteType,
     * which is the type Linkage.site demands of the resulting call site.
     */
    private static MethodHandle constructorHandle() {
        Linkage cell = Linkage.cells.get(2); if (cell == null) { try { cell = Linkage.keep(2, MethodHandles.lookup().findSpecial(ConnectionServiceAdapterServant$2.class, "$$robo$$android_telecom_ConnectionServiceAdapterServant_2$__constructor__", constructorMethodType(), ConnectionServiceAdapterServant$2.class), null); } catch (ReflectiveOperationException  e) { cell = Linkage.keep(2, null, Linkage.failure(e)); } catch (LinkageError e) { cell = Linkage.keep(2, null, e); } }
        return (MethodHandle)cell.get();

    }

    /**
     * Receiver-less type of the private constructor body, (ConnectionServiceAdapterServant)
     * returning void.
     */
    private static MethodType constructorMethodType() {
        final Class<?>[] p = { ConnectionServiceAdapterServant.class };
        return MethodType.methodType(void.class, p);
    }

    /**
     * Same lazy link as linkConstructor, on cell 3, with the private handle built in cell 4. The
     * trailing 0 is passed to bootstrap as its int argument.
     */
    private static void linkHandleCreateConnectionComplete(ConnectionServiceAdapterServant$2 receiver, java.lang.String id,android.telecom.ConnectionRequest request,android.telecom.ParcelableConnection connection) {
        Linkage cell = Linkage.cells.get(3); if (cell == null) { try { cell = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "handleCreateConnectionComplete", handleCreateSiteType(), handleCreateConnectionCompleteHandle(), 0), null); } catch (LinkageError e) { cell = Linkage.keep  (3, null, e); } }
        try { final MethodHandle target = ((java.lang.invoke.CallSite) cell.get()).getTarget();
            target.invokeExact(receiver, id, request, connection);
        } catch (Throwable t) { throw Linkage.pass(t); }
                
    }

    /**
     * Site type for the only call with a String followed by a ConnectionRequest and a
     * ParcelableConnection; no other link method uses it.
     */
    private static MethodType handleCreateSiteType() {
        final Class<?>[] p = { ConnectionServiceAdapterServant$2.class, java.lang.String.class, android.telecom.ConnectionRequest.class, android.telecom.ParcelableConnection.class };
                return MethodType.methodType(void.class, p);
    }

    /**
     * If the private body's name or parameter types change, findSpecial raises
     * NoSuchMethodException. failure turns that into NoSuchMethodError, which is kept in cell 4
     * and thrown again on each lookup.
     */
    private static MethodHandle handleCreateConnectionCompleteHandle() {
        Linkage cell = Linkage.cells.get(4); if (cell == null) { try { cell = Linkage.keep(4, MethodHandles.lookup().findSpecial(ConnectionServiceAdapterServant$2.class, "$$robo$$android_telecom_ConnectionServiceAdapterServant_2$handleCreateConnectionComplete", handleCreateMethodType(), ConnectionServiceAdapterServant$2.class), null); } catch (ReflectiveOperationException  e) { cell = Linkage.keep(4, null, Linkage.failure(e)); } catch (LinkageError e) { cell = Linkage.keep(4, null, e); } }
        return (MethodHandle)cell.get();

    }

    private static MethodType handleCreateMethodType() {
        final Class<?>[] p = { java.lang.String.class, android.telecom.ConnectionRequest.class, android.telecom.ParcelableConnection.class };
        return MethodType.methodType(void.class, p);
    }

    /**
     * Cell 5 caches the setActive site; six link methods share idSiteType, so the type itself is
     * not per method.
     */
    private static void linkSetActive(ConnectionServiceAdapterServant$2 receiver, java.lang.String connectionId) {
        Linkage cell = Linkage.cells.get(5); if (cell == null) { try { cell = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setActive", idSiteType(), setActiveHandle(), 0), null); } catch (LinkageError e) { cell = Linkage.keep  (5, null, e); } }
        try { final MethodHandle target = ((java.lang.invoke.CallSite) cell.get()).getTarget();
            target.invokeExact(receiver, connectionId);
        } catch (Throwable t) { throw Linkage.pass(t); }
                
    }

    /**
     * Shared by setActive, setRinging, setDialing, setOnHold, setConferenceMergeFailed and
     * removeCall. Changing it changes what Linkage.site accepts for all six.
     */
    private static MethodType idSiteType() {
        final Class<?>[] p = { ConnectionServiceAdapterServant$2.class, java.lang.String.class };
                return MethodType.methodType(void.class, p);
    }

    /**
     * Cell 6; the handle's type is idMethodType with the receiver prepended, which equals
     * idSiteType.
     */
    private static MethodHandle setActiveHandle() {
        Linkage cell = Linkage.cells.get(6); if (cell == null) { try { cell = Linkage.keep(6, MethodHandles.lookup().findSpecial(ConnectionServiceAdapterServant$2.class, "$$robo$$android_telecom_ConnectionServiceAdapterServant_2$setActive", idMethodType(), ConnectionServiceAdapterServant$2.class), null); } catch (ReflectiveOperationException  e) { cell = Linkage.keep(6, null, Linkage.failure(e)); } catch (LinkageError e) { cell = Linkage.keep(6, null, e); } }
        return (MethodHandle)cell.get();

    }

    /**
     * Body type (String) returning void, shared by the same six single-id methods as idSiteType.
     */
    private static MethodType idMethodType() {
        final Class<?>[] p = { java.lang.String.class };
        return MethodType.methodType(void.class, p);
    }

    /**
     * Cells 7 and 8; the same structure as linkSetActive with a different name and body.
     */
    private static void linkSetRinging(ConnectionServiceAdapterServant$2 receiver, java.lang.String connectionId) {
        Linkage cell = Linkage.cells.get(7); if (cell == null) { try { cell = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setRinging", idSiteType(), setRingingHandle(), 0), null); } catch (LinkageError e) { cell = Linkage.keep  (7, null, e); } }
        try { final MethodHandle target = ((java.lang.invoke.CallSite) cell.get()).getTarget();
            target.invokeExact(receiver, connectionId);
        } catch (Throwable t) { throw Linkage.pass(t); }
                
    }

    private static MethodHandle setRingingHandle() {
        Linkage cell = Linkage.cells.get(8); if (cell == null) { try { cell = Linkage.keep(8, MethodHandles.lookup().findSpecial(ConnectionServiceAdapterServant$2.class, "$$robo$$android_telecom_ConnectionServiceAdapterServant_2$setRinging", idMethodType(), ConnectionServiceAdapterServant$2.class), null); } catch (ReflectiveOperationException  e) { cell = Linkage.keep(8, null, Linkage.failure(e)); } catch (LinkageError e) { cell = Linkage.keep(8, null, e); } }
        return (MethodHandle)cell.get();

    }

    /**
     * Cells 9 and 10. The name "setDialing" is what bootstrap receives as the call site's name.
     */
    private static void linkSetDialing(ConnectionServiceAdapterServant$2 receiver, java.lang.String connectionId) {
        Linkage cell = Linkage.cells.get(9); if (cell == null) { try { cell = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setDialing", idSiteType(), setDialingHandle(), 0), null); } catch (LinkageError e) { cell = Linkage.keep  (9, null, e); } }
        try { final MethodHandle target = ((java.lang.invoke.CallSite) cell.get()).getTarget();
            target.invokeExact(receiver, connectionId);
        } catch (Throwable t) { throw Linkage.pass(t); }
                
    }

    private static MethodHandle setDialingHandle() {
        Linkage cell = Linkage.cells.get(10); if (cell == null) { try { cell = Linkage.keep(10, MethodHandles.lookup().findSpecial(ConnectionServiceAdapterServant$2.class, "$$robo$$android_telecom_ConnectionServiceAdapterServant_2$setDialing", idMethodType(), ConnectionServiceAdapterServant$2.class), null); } catch (ReflectiveOperationException  e) { cell = Linkage.keep(10, null, Linkage.failure(e)); } catch (LinkageError e) { cell = Linkage.keep(10, null, e); } }
        return (MethodHandle)cell.get();

    }

    /**
     * Cells 11 and 12; the only link method using the DisconnectCause site type.
     */
    private static void linkSetDisconnected(ConnectionServiceAdapterServant$2 receiver, java.lang.String connectionId,android.telecom.DisconnectCause disconnectCause) {
        Linkage cell = Linkage.cells.get(11); if (cell == null) { try { cell = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setDisconnected", idDisconnectSiteType(), setDisconnectedHandle(), 0), null); } catch (LinkageError e) { cell = Linkage.keep  (11, null, e); } }
        try { final MethodHandle target = ((java.lang.invoke.CallSite) cell.get()).getTarget();
            target.invokeExact(receiver, connectionId, disconnectCause);
        } catch (Throwable t) { throw Linkage.pass(t); }
                
    }

    private static MethodType idDisconnectSiteType() {
        final Class<?>[] p = { ConnectionServiceAdapterServant$2.class, java.lang.String.class, android.telecom.DisconnectCause.class };
                return MethodType.methodType(void.class, p);
    }

    /**
     * Resolves the setDisconnected body against idDisconnectMethodType; a mismatch between that
     * type and the body's signature ends in NoSuchMethodError here.
     */
    private static MethodHandle setDisconnectedHandle() {
        Linkage cell = Linkage.cells.get(12); if (cell == null) { try { cell = Linkage.keep(12, MethodHandles.lookup().findSpecial(ConnectionServiceAdapterServant$2.class, "$$robo$$android_telecom_ConnectionServiceAdapterServant_2$setDisconnected", idDisconnectMethodType(), ConnectionServiceAdapterServant$2.class), null); } catch (ReflectiveOperationException  e) { cell = Linkage.keep(12, null, Linkage.failure(e)); } catch (LinkageError e) { cell = Linkage.keep(12, null, e); } }
        return (MethodHandle)cell.get();

    }

    private static MethodType idDisconnectMethodType() {
        final Class<?>[] p = { java.lang.String.class, android.telecom.DisconnectCause.class };
        return MethodType.methodType(void.class, p);
    }

    /**
     * Cells 13 and 14, reusing idSiteType and idMethodType.
     */
    private static void linkSetOnHold(ConnectionServiceAdapterServant$2 receiver, java.lang.String connectionId) {
        Linkage cell = Linkage.cells.get(13); if (cell == null) { try { cell = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setOnHold", idSiteType(), setOnHoldHandle(), 0), null); } catch (LinkageError e) { cell = Linkage.keep  (13, null, e); } }
        try { final MethodHandle target = ((java.lang.invoke.CallSite) cell.get()).getTarget();
            target.invokeExact(receiver, connectionId);
        } catch (Throwable t) { throw Linkage.pass(t); }
                
    }

    private static MethodHandle setOnHoldHandle() {
        Linkage cell = Linkage.cells.get(14); if (cell == null) { try { cell = Linkage.keep(14, MethodHandles.lookup().findSpecial(ConnectionServiceAdapterServant$2.class, "$$robo$$android_telecom_ConnectionServiceAdapterServant_2$setOnHold", idMethodType(), ConnectionServiceAdapterServant$2.class), null); } catch (ReflectiveOperationException  e) { cell = Linkage.keep(14, null, Linkage.failure(e)); } catch (LinkageError e) { cell = Linkage.keep(14, null, e); } }
        return (MethodHandle)cell.get();

    }

    /**
     * Cells 15 and 16. The boolean reaches the body unboxed, because idBooleanSiteType declares
     * boolean.class, not Boolean.
     */
    private static void linkSetRingbackRequested(ConnectionServiceAdapterServant$2 receiver, java.lang.String connectionId,boolean ringback) {
        Linkage cell = Linkage.cells.get(15); if (cell == null) { try { cell = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setRingbackRequested", idBooleanSiteType(), setRingbackRequestedHandle(), 0), null); } catch (LinkageError e) { cell = Linkage.keep  (15, null, e); } }
        try { final MethodHandle target = ((java.lang.invoke.CallSite) cell.get()).getTarget();
            target.invokeExact(receiver, connectionId, ringback);
        } catch (Throwable t) { throw Linkage.pass(t); }
                
    }

    /**
     * Shared by setRingbackRequested and setIsVoipAudioMode.
     */
    private static MethodType idBooleanSiteType() {
        final Class<?>[] p = { ConnectionServiceAdapterServant$2.class, java.lang.String.class, boolean.class };
                return MethodType.methodType(void.class, p);
    }

    private static MethodHandle setRingbackRequestedHandle() {
        Linkage cell = Linkage.cells.get(16); if (cell == null) { try { cell = Linkage.keep(16, MethodHandles.lookup().findSpecial(ConnectionServiceAdapterServant$2.class, "$$robo$$android_telecom_ConnectionServiceAdapterServant_2$setRingbackRequested", idBooleanMethodType(), ConnectionServiceAdapterServant$2.class), null); } catch (ReflectiveOperationException  e) { cell = Linkage.keep(16, null, Linkage.failure(e)); } catch (LinkageError e) { cell = Linkage.keep(16, null, e); } }
        return (MethodHandle)cell.get();

    }

    private static MethodType idBooleanMethodType() {
        final Class<?>[] p = { java.lang.String.class, boolean.class };
        return MethodType.methodType(void.class, p);
    }

    /**
     * Cells 17 and 18; the capability mask is passed as a primitive int through idIntSiteType.
     */
    private static void linkSetConnectionCapabilities(ConnectionServiceAdapterServant$2 receiver, java.lang.String connectionId,int connectionCapabilities) {
        Linkage cell = Linkage.cells.get(17); if (cell == null) { try { cell = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setConnectionCapabilities", idIntSiteType(), setConnectionCapabilitiesHandle(), 0), null); } catch (LinkageError e) { cell = Linkage.keep  (17, null, e); } }
        try { final MethodHandle target = ((java.lang.invoke.CallSite) cell.get()).getTarget();
            target.invokeExact(receiver, connectionId, connectionCapabilities);
        } catch (Throwable t) { throw Linkage.pass(t); }
                
    }

    /**
     * Shared by setConnectionCapabilities and setVideoState.
     */
    private static MethodType idIntSiteType() {
        final Class<?>[] p = { ConnectionServiceAdapterServant$2.class, java.lang.String.class, int.class };
                return MethodType.methodType(void.class, p);
    }

    private static MethodHandle setConnectionCapabilitiesHandle() {
        Linkage cell = Linkage.cells.get(18); if (cell == null) { try { cell = Linkage.keep(18, MethodHandles.lookup().findSpecial(ConnectionServiceAdapterServant$2.class, "$$robo$$android_telecom_ConnectionServiceAdapterServant_2$setConnectionCapabilities", idIntMethodType(), ConnectionServiceAdapterServant$2.class), null); } catch (ReflectiveOperationException  e) { cell = Linkage.keep(18, null, Linkage.failure(e)); } catch (LinkageError e) { cell = Linkage.keep(18, null, e); } }
        return (MethodHandle)cell.get();

    }

    private static MethodType idIntMethodType() {
        final Class<?>[] p = { java.lang.String.class, int.class };
        return MethodType.methodType(void.class, p);
    }

    /**
     * Cells 19 and 20. callId travels as a String under idSiteType, the same type the single
     * connection-id methods use.
     */
    private static void linkSetConferenceMergeFailed(ConnectionServiceAdapterServant$2 receiver, java.lang.String callId) {
        Linkage cell = Linkage.cells.get(19); if (cell == null) { try { cell = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setConferenceMergeFailed", idSiteType(), setConferenceMergeFailedHandle(), 0), null); } catch (LinkageError e) { cell = Linkage.keep  (19, null, e); } }
        try { final MethodHandle target = ((java.lang.invoke.CallSite) cell.get()).getTarget();
            target.invokeExact(receiver, callId);
        } catch (Throwable t) { throw Linkage.pass(t); }
                
    }

    private static MethodHandle setConferenceMergeFailedHandle() {
        Linkage cell = Linkage.cells.get(20); if (cell == null) { try { cell = Linkage.keep(20, MethodHandles.lookup().findSpecial(ConnectionServiceAdapterServant$2.class, "$$robo$$android_telecom_ConnectionServiceAdapterServant_2$setConferenceMergeFailed", idMethodType(), ConnectionServiceAdapterServant$2.class), null); } catch (ReflectiveOperationException  e) { cell = Linkage.keep(20, null, Linkage.failure(e)); } catch (LinkageError e) { cell = Linkage.keep(20, null, e); } }
        return (MethodHandle)cell.get();

    }

    /**
     * Cells 21 and 22, with both Strings in order: callId first, then conferenceCallId.
     */
    private static void linkSetIsConferenced(ConnectionServiceAdapterServant$2 receiver, java.lang.String callId,java.lang.String conferenceCallId) {
        Linkage cell = Linkage.cells.get(21); if (cell == null) { try { cell = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setIsConferenced", idIdSiteType(), setIsConferencedHandle(), 0), null); } catch (LinkageError e) { cell = Linkage.keep  (21, null, e); } }
        try { final MethodHandle target = ((java.lang.invoke.CallSite) cell.get()).getTarget();
            target.invokeExact(receiver, callId, conferenceCallId);
        } catch (Throwable t) { throw Linkage.pass(t); }
                
    }

    /**
     * Shared by setIsConferenced and onPostDialWait, both (receiver, String, String) returning
     * void.
     */
    private static MethodType idIdSiteType() {
        final Class<?>[] p = { ConnectionServiceAdapterServant$2.class, java.lang.String.class, java.lang.String.class };
                return MethodType.methodType(void.class, p);
    }

    private static MethodHandle setIsConferencedHandle() {
        Linkage cell = Linkage.cells.get(22); if (cell == null) { try { cell = Linkage.keep(22, MethodHandles.lookup().findSpecial(ConnectionServiceAdapterServant$2.class, "$$robo$$android_telecom_ConnectionServiceAdapterServant_2$setIsConferenced", idIdMethodType(), ConnectionServiceAdapterServant$2.class), null); } catch (ReflectiveOperationException  e) { cell = Linkage.keep(22, null, Linkage.failure(e)); } catch (LinkageError e) { cell = Linkage.keep(22, null, e); } }
        return (MethodHandle)cell.get();

    }

    private static MethodType idIdMethodType() {
        final Class<?>[] p = { java.lang.String.class, java.lang.String.class };
        return MethodType.methodType(void.class, p);
    }

    /**
     * Cells 23 and 24; the only link method taking a ParcelableConference.
     */
    private static void linkAddConferenceCall(ConnectionServiceAdapterServant$2 receiver, java.lang.String callId,android.telecom.ParcelableConference parcelableConference) {
        Linkage cell = Linkage.cells.get(23); if (cell == null) { try { cell = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "addConferenceCall", idConferenceSiteType(), addConferenceCallHandle(), 0), null); } catch (LinkageError e) { cell = Linkage.keep  (23, null, e); } }
        try { final MethodHandle target = ((java.lang.invoke.CallSite) cell.get()).getTarget();
            target.invokeExact(receiver, callId, parcelableConference);
        } catch (Throwable t) { throw Linkage.pass(t); }
                
    }

    private static MethodType idConferenceSiteType() {
        final Class<?>[] p = { ConnectionServiceAdapterServant$2.class, java.lang.String.class, android.telecom.ParcelableConference.class };
                return MethodType.methodType(void.class, p);
    }

    private static MethodHandle addConferenceCallHandle() {
        Linkage cell = Linkage.cells.get(24); if (cell == null) { try { cell = Linkage.keep(24, MethodHandles.lookup().findSpecial(ConnectionServiceAdapterServant$2.class, "$$robo$$android_telecom_ConnectionServiceAdapterServant_2$addConferenceCall", idConferenceMethodType(), ConnectionServiceAdapterServant$2.class), null); } catch (ReflectiveOperationException  e) { cell = Linkage.keep(24, null, Linkage.failure(e)); } catch (LinkageError e) { cell = Linkage.keep(24, null, e); } }
        return (MethodHandle)cell.get();

    }

    private static MethodType idConferenceMethodType() {
        final Class<?>[] p = { java.lang.String.class, android.telecom.ParcelableConference.class };
                return MethodType.methodType(void.class, p);
    }

    /**
     * Cells 25 and 26, on the shared single-id types.
     */
    private static void linkRemoveCall(ConnectionServiceAdapterServant$2 receiver, java.lang.String connectionId) {
        Linkage cell = Linkage.cells.get(25); if (cell == null) { try { cell = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "removeCall", idSiteType(), removeCallHandle(), 0), null); } catch (LinkageError e) { cell = Linkage.keep  (25, null, e); } }
        try { final MethodHandle target = ((java.lang.invoke.CallSite) cell.get()).getTarget();
            target.invokeExact(receiver, connectionId);
        } catch (Throwable t) { throw Linkage.pass(t); }
                
    }

    private static MethodHandle removeCallHandle() {
        Linkage cell = Linkage.cells.get(26); if (cell == null) { try { cell = Linkage.keep(26, MethodHandles.lookup().findSpecial(ConnectionServiceAdapterServant$2.class, "$$robo$$android_telecom_ConnectionServiceAdapterServant_2$removeCall", idMethodType(), ConnectionServiceAdapterServant$2.class), null); } catch (ReflectiveOperationException  e) { cell = Linkage.keep(26, null, Linkage.failure(e)); } catch (LinkageError e) { cell = Linkage.keep(26, null, e); } }
        return (MethodHandle)cell.get();

    }

    /**
     * Cells 27 and 28; reuses idIdSiteType because the remaining digits are a String.
     */
    private static void linkOnPostDialWait(ConnectionServiceAdapterServant$2 receiver, java.lang.String connectionId,java.lang.String remainingDigits) {
        Linkage cell = Linkage.cells.get(27); if (cell == null) { try { cell = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onPostDialWait", idIdSiteType(), onPostDialWaitHandle(), 0), null); } catch (LinkageError e) { cell = Linkage.keep  (27, null, e); } }
        try { final MethodHandle target = ((java.lang.invoke.CallSite) cell.get()).getTarget();
            target.invokeExact(receiver, connectionId, remainingDigits);
        } catch (Throwable t) { throw Linkage.pass(t); }
                
    }

    private static MethodHandle onPostDialWaitHandle() {
        Linkage cell = Linkage.cells.get(28); if (cell == null) { try { cell = Linkage.keep(28, MethodHandles.lookup().findSpecial(ConnectionServiceAdapterServant$2.class, "$$robo$$android_telecom_ConnectionServiceAdapterServant_2$onPostDialWait", idIdMethodType(), ConnectionServiceAdapterServant$2.class), null); } catch (ReflectiveOperationException  e) { cell = Linkage.keep(28, null, Linkage.failure(e)); } catch (LinkageError e) { cell = Linkage.keep(28, null, e); } }
        return (MethodHandle)cell.get();

    }

    /**
     * Cells 29 and 30. char.class in idCharSiteType keeps the argument a char until the body
     * widens it.
     */
    private static void linkOnPostDialChar(ConnectionServiceAdapterServant$2 receiver, java.lang.String connectionId,char nextChar) {
        Linkage cell = Linkage.cells.get(29); if (cell == null) { try { cell = Linkage.keep(29, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onPostDialChar", idCharSiteType(), onPostDialCharHandle(), 0), null); } catch (LinkageError e) { cell = Linkage.keep  (29, null, e); } }
        try { final MethodHandle target = ((java.lang.invoke.CallSite) cell.get()).getTarget();
            target.invokeExact(receiver, connectionId, nextChar);
        } catch (Throwable t) { throw Linkage.pass(t); }
                
    }

    private static MethodType idCharSiteType() {
        final Class<?>[] p = { ConnectionServiceAdapterServant$2.class, java.lang.String.class, char.class };
                return MethodType.methodType(void.class, p);
    }

    private static MethodHandle onPostDialCharHandle() {
        Linkage cell = Linkage.cells.get(30); if (cell == null) { try { cell = Linkage.keep(30, MethodHandles.lookup().findSpecial(ConnectionServiceAdapterServant$2.class, "$$robo$$android_telecom_ConnectionServiceAdapterServant_2$onPostDialChar", idCharMethodType(), ConnectionServiceAdapterServant$2.class), null); } catch (ReflectiveOperationException  e) { cell = Linkage.keep(30, null, Linkage.failure(e)); } catch (LinkageError e) { cell = Linkage.keep(30, null, e); } }
        return (MethodHandle)cell.get();

    }

    private static MethodType idCharMethodType() {
        final Class<?>[] p = { java.lang.String.class, char.class };
        return MethodType.methodType(void.class, p);
    }

    /**
     * Cells 31 and 32. The site type has no String id, only the receiver and the
     * RemoteServiceCallback.
     */
    private static void linkQueryRemoteConnectionServices(ConnectionServiceAdapterServant$2 receiver, RemoteServiceCallback callback) {
        Linkage cell = Linkage.cells.get(31); if (cell == null) { try { cell = Linkage.keep(31, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "queryRemoteConnectionServices", callbackSiteType(), queryRemoteConnectionServicesHandle(), 0), null); } catch (LinkageError e) { cell = Linkage.keep  (31, null, e); } }
        try { final MethodHandle target = ((java.lang.invoke.CallSite) cell.get()).getTarget();
            target.invokeExact(receiver, callback);
        } catch (Throwable t) { throw Linkage.pass(t); }
                
    }

    private static MethodType callbackSiteType() {
        final Class<?>[] p = { ConnectionServiceAdapterServant$2.class, RemoteServiceCallback.class };
                return MethodType.methodType(void.class, p);
    }

    private static MethodHandle queryRemoteConnectionServicesHandle() {
        Linkage cell = Linkage.cells.get(32); if (cell == null) { try { cell = Linkage.keep(32, MethodHandles.lookup().findSpecial(ConnectionServiceAdapterServant$2.class, "$$robo$$android_telecom_ConnectionServiceAdapterServant_2$queryRemoteConnectionServices", callbackMethodType(), ConnectionServiceAdapterServant$2.class), null); } catch (ReflectiveOperationException  e) { cell = Linkage.keep(32, null, Linkage.failure(e)); } catch (LinkageError e) { cell = Linkage.keep(32, null, e); } }
        return (MethodHandle)cell.get();

    }

    private static MethodType callbackMethodType() {
        final Class<?>[] p = { RemoteServiceCallback.class };
        return MethodType.methodType(void.class, p);
    }

    /**
     * Cells 33 and 34, reusing the int site type built for setConnectionCapabilities.
     */
    private static void linkSetVideoState(ConnectionServiceAdapterServant$2 receiver, java.lang.String connectionId,int videoState) {
        Linkage cell = Linkage.cells.get(33); if (cell == null) { try { cell = Linkage.keep(33, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setVideoState", idIntSiteType(), setVideoStateHandle(), 0), null); } catch (LinkageError e) { cell = Linkage.keep  (33, null, e); } }
        try { final MethodHandle target = ((java.lang.invoke.CallSite) cell.get()).getTarget();
            target.invokeExact(receiver, connectionId, videoState);
        } catch (Throwable t) { throw Linkage.pass(t); }
                
    }

    private static MethodHandle setVideoStateHandle() {
        Linkage cell = Linkage.cells.get(34); if (cell == null) { try { cell = Linkage.keep(34, MethodHandles.lookup().findSpecial(ConnectionServiceAdapterServant$2.class, "$$robo$$android_telecom_ConnectionServiceAdapterServant_2$setVideoState", idIntMethodType(), ConnectionServiceAdapterServant$2.class), null); } catch (ReflectiveOperationException  e) { cell = Linkage.keep(34, null, Linkage.failure(e)); } catch (LinkageError e) { cell = Linkage.keep(34, null, e); } }
        return (MethodHandle)cell.get();

    }

    /**
     * Cells 35 and 36, typed with the IVideoProvider interface class.
     */
    private static void linkSetVideoProvider(ConnectionServiceAdapterServant$2 receiver, java.lang.String connectionId,com.android.internal.telecom.IVideoProvider videoProvider) {
        Linkage cell = Linkage.cells.get(35); if (cell == null) { try { cell = Linkage.keep(35, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setVideoProvider", idVideoProviderSiteType(), setVideoProviderHandle(), 0), null); } catch (LinkageError e) { cell = Linkage.keep  (35, null, e); } }
        try { final MethodHandle target = ((java.lang.invoke.CallSite) cell.get()).getTarget();
            target.invokeExact(receiver, connectionId, videoProvider);
        } catch (Throwable t) { throw Linkage.pass(t); }
                
    }

    private static MethodType idVideoProviderSiteType() {
        final Class<?>[] p = { ConnectionServiceAdapterServant$2.class, java.lang.String.class, com.android.internal.telecom.IVideoProvider.class };
                return MethodType.methodType(void.class, p);
    }

    private static MethodHandle setVideoProviderHandle() {
        Linkage cell = Linkage.cells.get(36); if (cell == null) { try { cell = Linkage.keep(36, MethodHandles.lookup().findSpecial(ConnectionServiceAdapterServant$2.class, "$$robo$$android_telecom_ConnectionServiceAdapterServant_2$setVideoProvider", idVideoProviderMethodType(), ConnectionServiceAdapterServant$2.class), null); } catch (ReflectiveOperationException  e) { cell = Linkage.keep(36, null, Linkage.failure(e)); } catch (LinkageError e) { cell = Linkage.keep(36, null, e); } }
        return (MethodHandle)cell.get();

    }

    private static MethodType idVideoProviderMethodType() {
        final Class<?>[] p = { java.lang.String.class, com.android.internal.telecom.IVideoProvider.class };
        return MethodType.methodType(void.class, p);
    }

    /**
     * Cells 37 and 38, reusing the boolean types made for setRingbackRequested.
     */
    private static void linkSetIsVoipAudioMode(ConnectionServiceAdapterServant$2 receiver, java.lang.String connectionId,boolean isVoip) {
        Linkage cell = Linkage.cells.get(37); if (cell == null) { try { cell = Linkage.keep(37, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setIsVoipAudioMode", idBooleanSiteType(), setIsVoipAudioModeHandle(), 0), null); } catch (LinkageError e) { cell = Linkage.keep  (37, null, e); } }
        try { final MethodHandle target = ((java.lang.invoke.CallSite) cell.get()).getTarget();
            target.invokeExact(receiver, connectionId, isVoip);
        } catch (Throwable t) { throw Linkage.pass(t); }
                
    }

    private static MethodHandle setIsVoipAudioModeHandle() {
        Linkage cell = Linkage.cells.get(38); if (cell == null) { try { cell = Linkage.keep(38, MethodHandles.lookup().findSpecial(ConnectionServiceAdapterServant$2.class, "$$robo$$android_telecom_ConnectionServiceAdapterServant_2$setIsVoipAudioMode", idBooleanMethodType(), ConnectionServiceAdapterServant$2.class), null); } catch (ReflectiveOperationException  e) { cell = Linkage.keep(38, null, Linkage.failure(e)); } catch (LinkageError e) { cell = Linkage.keep(38, null, e); } }
        return (MethodHandle)cell.get();

    }

    /**
     * Cells 39 and 40, with StatusHints as the second payload parameter.
     */
    private static void linkSetStatusHints(ConnectionServiceAdapterServant$2 receiver, java.lang.String connectionId,android.telecom.StatusHints statusHints) {
        Linkage cell = Linkage.cells.get(39); if (cell == null) { try { cell = Linkage.keep(39, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setStatusHints", idStatusHintsSiteType(), setStatusHintsHandle(), 0), null); } catch (LinkageError e) { cell = Linkage.keep  (39, null, e); } }
        try { final MethodHandle target = ((java.lang.invoke.CallSite) cell.get()).getTarget();
            target.invokeExact(receiver, connectionId, statusHints);
        } catch (Throwable t) { throw Linkage.pass(t); }
                
    }

    private static MethodType idStatusHintsSiteType() {
        final Class<?>[] p = { ConnectionServiceAdapterServant$2.class, java.lang.String.class, android.telecom.StatusHints.class };
                return MethodType.methodType(void.class, p);
    }

    private static MethodHandle setStatusHintsHandle() {
        Linkage cell = Linkage.cells.get(40); if (cell == null) { try { cell = Linkage.keep(40, MethodHandles.lookup().findSpecial(ConnectionServiceAdapterServant$2.class, "$$robo$$android_telecom_ConnectionServiceAdapterServant_2$setStatusHints", idStatusHintsMethodType(), ConnectionServiceAdapterServant$2.class), null); } catch (ReflectiveOperationException  e) { cell = Linkage.keep(40, null, Linkage.failure(e)); } catch (LinkageError e) { cell = Linkage.keep(40, null, e); } }
        return (MethodHandle)cell.get();

    }

    private static MethodType idStatusHintsMethodType() {
        final Class<?>[] p = { java.lang.String.class, android.telecom.StatusHints.class };
        return MethodType.methodType(void.class, p);
    }

    /**
     * Cells 41 and 42. The argument order id, Uri, int must match idUriIntSiteType, or invokeExact
     * throws WrongMethodTypeException.
     */
    private static void linkSetAddress(ConnectionServiceAdapterServant$2 receiver, java.lang.String connectionId,android.net.Uri address,int presentation) {
        Linkage cell = Linkage.cells.get(41); if (cell == null) { try { cell = Linkage.keep(41, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setAddress", idUriIntSiteType(), setAddressHandle(), 0), null); } catch (LinkageError e) { cell = Linkage.keep  (41, null, e); } }
        try { final MethodHandle target = ((java.lang.invoke.CallSite) cell.get()).getTarget();
            target.invokeExact(receiver, connectionId, address, presentation);
        } catch (Throwable t) { throw Linkage.pass(t); }
                
    }

    private static MethodType idUriIntSiteType() {
        final Class<?>[] p = { ConnectionServiceAdapterServant$2.class, java.lang.String.class, android.net.Uri.class, int.class };
                return MethodType.methodType(void.class, p);
    }

    private static MethodHandle setAddressHandle() {
        Linkage cell = Linkage.cells.get(42); if (cell == null) { try { cell = Linkage.keep(42, MethodHandles.lookup().findSpecial(ConnectionServiceAdapterServant$2.class, "$$robo$$android_telecom_ConnectionServiceAdapterServant_2$setAddress", idUriIntMethodType(), ConnectionServiceAdapterServant$2.class), null); } catch (ReflectiveOperationException  e) { cell = Linkage.keep(42, null, Linkage.failure(e)); } catch (LinkageError e) { cell = Linkage.keep(42, null, e); } }
        return (MethodHandle)cell.get();

    }

    private static MethodType idUriIntMethodType() {
        final Class<?>[] p = { java.lang.String.class, android.net.Uri.class, int.class };
        return MethodType.methodType(void.class, p);
    }

    /**
     * Cells 43 and 44; two Strings then an int, the only site of that shape.
     */
    private static void linkSetCallerDisplayName(ConnectionServiceAdapterServant$2 receiver, java.lang.String connectionId,java.lang.String callerDisplayName,int presentation) {
        Linkage cell = Linkage.cells.get(43); if (cell == null) { try { cell = Linkage.keep(43, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setCallerDisplayName", idTwoStringIntSiteType(), setCallerDisplayNameHandle(), 0), null); } catch (LinkageError e) { cell = Linkage.keep  (43, null, e); } }
        try { final MethodHandle target = ((java.lang.invoke.CallSite) cell.get()).getTarget();
            target.invokeExact(receiver, connectionId, callerDisplayName, presentation);
        } catch (Throwable t) { throw Linkage.pass(t); }
                
    }

    private static MethodType idTwoStringIntSiteType() {
        final Class<?>[] p = { ConnectionServiceAdapterServant$2.class, java.lang.String.class, java.lang.String.class, int.class };
                return MethodType.methodType(void.class, p);
    }

    private static MethodHandle setCallerDisplayNameHandle() {
        Linkage cell = Linkage.cells.get(44); if (cell == null) { try { cell = Linkage.keep(44, MethodHandles.lookup().findSpecial(ConnectionServiceAdapterServant$2.class, "$$robo$$android_telecom_ConnectionServiceAdapterServant_2$setCallerDisplayName", idTwoStringIntMethodType(), ConnectionServiceAdapterServant$2.class), null); } catch (ReflectiveOperationException  e) { cell = Linkage.keep(44, null, Linkage.failure(e)); } catch (LinkageError e) { cell = Linkage.keep(44, null, e); } }
        return (MethodHandle)cell.get();

    }

    private static MethodType idTwoStringIntMethodType() {
        final Class<?>[] p = { java.lang.String.class, java.lang.String.class, int.class };
        return MethodType.methodType(void.class, p);
    }

    /**
     * Cells 45 and 46. The parameter is the raw List so its static type matches List.class in
     * idListSiteType for invokeExact.
     */
    private static void linkSetConferenceableConnections(ConnectionServiceAdapterServant$2 receiver, java.lang.String connectionId,java.util.List conferenceableConnectionIds) {
        Linkage cell = Linkage.cells.get(45); if (cell == null) { try { cell = Linkage.keep(45, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setConferenceableConnections", idListSiteType(), setConferenceableConnectionsHandle(), 0), null); } catch (LinkageError e) { cell = Linkage.keep  (45, null, e); } }
        try { final MethodHandle target = ((java.lang.invoke.CallSite) cell.get()).getTarget();
            target.invokeExact(receiver, connectionId, conferenceableConnectionIds);
        } catch (Throwable t) { throw Linkage.pass(t); }
                
    }

    private static MethodType idListSiteType() {
        final Class<?>[] p = { ConnectionServiceAdapterServant$2.class, java.lang.String.class, java.util.List.class };
                return MethodType.methodType(void.class, p);
    }

    private static MethodHandle setConferenceableConnectionsHandle() {
        Linkage cell = Linkage.cells.get(46); if (cell == null) { try { cell = Linkage.keep(46, MethodHandles.lookup().findSpecial(ConnectionServiceAdapterServant$2.class, "$$robo$$android_telecom_ConnectionServiceAdapterServant_2$setConferenceableConnections", idListMethodType(), ConnectionServiceAdapterServant$2.class), null); } catch (ReflectiveOperationException  e) { cell = Linkage.keep(46, null, Linkage.failure(e)); } catch (LinkageError e) { cell = Linkage.keep(46, null, e); } }
        return (MethodHandle)cell.get();

    }

    private static MethodType idListMethodType() {
        final Class<?>[] p = { java.lang.String.class, java.util.List.class };
        return MethodType.methodType(void.class, p);
    }

    /**
     * Cells 47 and 48, typed with ParcelableConnection after the id.
     */
    private static void linkAddExistingConnection(ConnectionServiceAdapterServant$2 receiver, java.lang.String connectionId,android.telecom.ParcelableConnection connection) {
        Linkage cell = Linkage.cells.get(47); if (cell == null) { try { cell = Linkage.keep(47, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "addExistingConnection", idParcelableConnectionSiteType(), addExistingConnectionHandle(), 0), null); } catch (LinkageError e) { cell = Linkage.keep  (47, null, e); } }
        try { final MethodHandle target = ((java.lang.invoke.CallSite) cell.get()).getTarget();
            target.invokeExact(receiver, connectionId, connection);
        } catch (Throwable t) { throw Linkage.pass(t); }
                
    }

    private static MethodType idParcelableConnectionSiteType() {
        final Class<?>[] p = { ConnectionServiceAdapterServant$2.class, java.lang.String.class, android.telecom.ParcelableConnection.class };
                return MethodType.methodType(void.class, p);
    }

    private static MethodHandle addExistingConnectionHandle() {
        Linkage cell = Linkage.cells.get(48); if (cell == null) { try { cell = Linkage.keep(48, MethodHandles.lookup().findSpecial(ConnectionServiceAdapterServant$2.class, "$$robo$$android_telecom_ConnectionServiceAdapterServant_2$addExistingConnection", idParcelableConnectionMethodType(), ConnectionServiceAdapterServant$2.class), null); } catch (ReflectiveOperationException  e) { cell = Linkage.keep(48, null, Linkage.failure(e)); } catch (LinkageError e) { cell = Linkage.keep(48, null, e); } }
        return (MethodHandle)cell.get();

    }

    private static MethodType idParcelableConnectionMethodType() {
        final Class<?>[] p = { java.lang.String.class, android.telecom.ParcelableConnection.class };
        return MethodType.methodType(void.class, p);
    }

    /**
     * Cells 49 and 50, the last site and handle pair.
     */
    private static void linkSetExtras(ConnectionServiceAdapterServant$2 receiver, java.lang.String connectionId,android.os.Bundle extras) {
        Linkage cell = Linkage.cells.get(49); if (cell == null) { try { cell = Linkage.keep(49, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setExtras", idBundleSiteType(), setExtrasHandle(), 0), null); } catch (LinkageError e) { cell = Linkage.keep  (49, null, e); } }
        try { final MethodHandle target = ((java.lang.invoke.CallSite) cell.get()).getTarget();
            target.invokeExact(receiver, connectionId, extras);
        } catch (Throwable t) { throw Linkage.pass(t); }
                
    }

    private static MethodType idBundleSiteType() {
        final Class<?>[] p = { ConnectionServiceAdapterServant$2.class, java.lang.String.class, android.os.Bundle.class };
                return MethodType.methodType(void.class, p);
    }

    private static MethodHandle setExtrasHandle() {
        Linkage cell = Linkage.cells.get(50); if (cell == null) { try { cell = Linkage.keep(50, MethodHandles.lookup().findSpecial(ConnectionServiceAdapterServant$2.class, "$$robo$$android_telecom_ConnectionServiceAdapterServant_2$setExtras", idBundleMethodType(), ConnectionServiceAdapterServant$2.class), null); } catch (ReflectiveOperationException  e) { cell = Linkage.keep(50, null, Linkage.failure(e)); } catch (LinkageError e) { cell = Linkage.keep(50, null, e); } }
        return (MethodHandle)cell.get();

    }

    private static MethodType idBundleMethodType() {
        final Class<?>[] p = { java.lang.String.class, android.os.Bundle.class };
        return MethodType.methodType(void.class, p);
    }

    /**
     * Cell 51. Unlike the other sites, this one is built from the bootstrapInit handle with only a
     * name and a type, and no private body handle. Its target returns the Object that becomes
     * __robo_data__. The (Object) cast gives invokeExact the exact return type Object, and the
     * throw in the catch lets the method end without a trailing return.
     */
    private static Object linkInitializing(ConnectionServiceAdapterServant$2 receiver) {
        Linkage cell = Linkage.cells.get(51); if (cell == null) { try { cell = Linkage.keep(51, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null); } catch (LinkageError e) { cell = Linkage.keep  (51, null, e); } }
        try { final MethodHandle target = ((java.lang.invoke.CallSite) cell.get()).getTarget();
            return (Object)target.invokeExact(receiver);
        } catch (Throwable t) { throw Linkage.pass(t); }
                
    }

    /**
     * Cell 52 caches InvokeDynamicSupport.bootstrapInit. It is separate from bootstrapHandle
     * because its type takes three parameters, not five.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage cell = Linkage.cells.get(52); if (cell == null) { try { cell = Linkage.keep(52, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null); } catch (ReflectiveOperationException  e) { cell = Linkage.keep(52, null, Linkage.failure(e)); } catch (LinkageError e) { cell = Linkage.keep(52, null, e); } }
        return (MethodHandle)cell.get();

    }

    /**
     * (Lookup, String, MethodType) returning CallSite, matching the three arguments
     * linkInitializing passes to Linkage.site.
     */
    private static MethodType bootstrapInitType() {
        final Class<?>[] p = { MethodHandles.Lookup.class, java.lang.String.class, MethodType.class };
        return MethodType.methodType(java.lang.invoke.CallSite.class, p);
    }

    /**
     * The initializing site takes only the receiver and returns Object.
     */
    private static MethodType initSiteType() {
        final Class<?>[] p = { ConnectionServiceAdapterServant$2.class };
                return MethodType.methodType(java.lang.Object.class, p);
    }

    // Lazily linked call sites and method handles, one cell per slot; a failed link is kept and rethrown.
    private static final class Linkage {
        /**
         * 53 slots, indexed 0 to 52. Slots 0 to 2 hold the constructor site and the two handles, 3
         * to 50 hold site and handle pairs for the 24 interface methods, and 51 and 52 hold the
         * initializing site and its bootstrap. Adding a link needs a fresh index and a larger
         * array.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(53);
        /**
         * Each Linkage is stored by keep with either a value and a null error, or a null value and
         * an error, so get returns the one that was set.
         */
        final Object value; final LinkageError error;
        
        Linkage(Object value, LinkageError error) {
            this.value = value; this.error = error;
        }
        
        /**
         * compareAndSet only writes into an empty slot, and the slot is read back afterwards. If
         * two threads link at once, both get whichever Linkage was stored first, and the loser's
         * result is dropped.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error)); return cells.get(cell);
        }
        
        /**
         * Rethrows the same stored LinkageError instance on every call, so one failed link keeps
         * failing the same way.
         */
        Object get() { if (error != null) { throw error; } return value; }
            
        /**
         * Runs the bootstrap with the given arguments and requires a CallSite whose target type
         * equals arguments[2], the MethodType each caller passes third. Errors propagate as they
         * are; anything else, including the ClassCastException and WrongMethodTypeException raised
         * here, is wrapped in a BootstrapMethodError. For example, a setActive site returning
         * Object instead of void ends as a BootstrapMethodError stored in cell 5.
         */
        static Object site(MethodHandle bootstrap, Object...arguments) {
            try { final Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                // This check lets the later invokeExact calls rely on the site type without a
                // per-call check.
                if (!((java.lang.invoke.CallSite)result).getTarget().type().equals(arguments[2])) { throw new WrongMethodTypeException(); }
                return result;
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
                
        /**
         * Requires a bootstrap whose first parameter is Lookup and which takes at least two
         * parameters, or throws BootstrapMethodError. It then runs the bootstrap and passes the
         * result through MethodHandles.identity for the class in arguments[2]; invoke casts the
         * value to that class, and a failed cast is wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object...arguments) {
            try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
            
        /**
         * Maps a reflective failure to the matching LinkageError. A LinkageError cause is returned
         * as is. IllegalAccessException becomes IllegalAccessError, NoSuchMethodException becomes
         * NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything else
         * becomes IncompatibleClassChangeError. For example, a NoSuchMethodException without a
         * cause yields a NoSuchMethodError with the same message whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause()); return error;
        }
                
        /**
         * Rethrows t unchanged through an unchecked cast. At each call site T is inferred as
         * RuntimeException, so checked throwables pass through without a throws clause. The
         * RuntimeException return type only lets callers write throw, which keeps the compiler's
         * flow checks satisfied.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T)t; }
    }
}
