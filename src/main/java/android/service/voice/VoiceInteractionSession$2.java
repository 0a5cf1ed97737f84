/*
 * Implements the IVoiceInteractionSession binder stub by turning each incoming call into work for
 * the outer VoiceInteractionSession. Most private bodies obtain a Message from
 * session.mHandlerCaller with a MSG_ constant and send it. handleAssist instead starts a
 * VoiceInteractionSession$2$1 retriever. None of the nine public binder methods calls its body
 * directly: each goes through a static call helper that links a CallSite on first use via
 * InvokeDynamicSupport and then invokes that site's current target, which is bound to the matching
 * private body. All link results, failures included, are cached by slot index in the shared static
 * Linkage.cells array, so linking happens at most once per slot per class.
 */
package android.service.voice;

import android.app.assist.AssistContent;
import android.app.assist.AssistStructure;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;

import com.android.internal.app.IVoiceInteractionSessionShowCallback;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Binder-side endpoint for one session; ShadowedObject exposes the per-instance data filled in
 * during construction.
 */
public class VoiceInteractionSession$2 extends IVoiceInteractionSession.Stub implements ShadowedObject {
    /**
     * Filled once by $$robo$init from the "initializing" call site and returned by $$robo$getData;
     * transient, so Java serialization skips it.
     */
    public transient Object __robo_data__;
    /**
     * Outer session whose mHandlerCaller receives every posted message; only the one-argument
     * constructor assigns it.
     */
    VoiceInteractionSession session;
    
    /**
     * Empty on purpose: the constructor has already stored outer in session before its call site
     * reaches this body.
     */
    private void $$robo$$android_service_voice_VoiceInteractionSession_2$__constructor__ (VoiceInteractionSession outer)
    {
    }
    
    /**
     * Queues MSG_SHOW with flags as the int argument and the bundle and callback as object
     * arguments, so the show work runs on the handler's thread rather than the binder thread.
     */
    private final void $$robo$$android_service_voice_VoiceInteractionSession_2$show (Bundle sessionArgs, int flags, IVoiceInteractionSessionShowCallback showCallback)
    {
        Message message;
        // Each message is freshly obtained, so two quick show calls queue two separate messages in
        // call order.
        message = session.mHandlerCaller.obtainMessageIOO(VoiceInteractionSession.MSG_SHOW, flags, sessionArgs, showCallback);
        session.mHandlerCaller.sendMessage(message);
        return;
    }
    
    /**
     * Posts MSG_HIDE with no payload; the same pattern serves closeSystemDialogs,
     * onLockscreenShown and destroy with their own codes.
     */
    private final void $$robo$$android_service_voice_VoiceInteractionSession_2$hide ()
    {
        Message message;
        message = session.mHandlerCaller.obtainMessage(VoiceInteractionSession.MSG_HIDE);
        session.mHandlerCaller.sendMessage(message);
        return;
    }
    
    /**
     * Unlike the other calls, this does not post a message; it passes the data, structure and
     * content to a VoiceInteractionSession$2$1 and starts it.
     */
    private final void $$robo$$android_service_voice_VoiceInteractionSession_2$handleAssist (Bundle data, AssistStructure structure, AssistContent content)
    {
        VoiceInteractionSession$2$1 retriever;
        // The label "AssistStructure retriever" is passed along with this stub instance, so the
        // retriever can reach back to the session.
        retriever = new VoiceInteractionSession$2$1(this, "AssistStructure retriever", structure, data, content);
        retriever.start();
        return;
    }
    
    /**
     * Posts MSG_HANDLE_SCREENSHOT with the bitmap as the single object argument; a null bitmap is
     * passed through unchanged.
     */
    private final void $$robo$$android_service_voice_VoiceInteractionSession_2$handleScreenshot (Bitmap screenshot)
    {
        Message message;
        message = session.mHandlerCaller.obtainMessageO(VoiceInteractionSession.MSG_HANDLE_SCREENSHOT, screenshot);
        session.mHandlerCaller.sendMessage(message);
        return;
    }
    
    /**
     * taskId goes in the int slot and the intent in the object slot; taskFinished uses the same
     * layout with MSG_TASK_FINISHED.
     */
    private final void $$robo$$android_service_voice_VoiceInteractionSession_2$taskStarted (Intent intent, int taskId)
    {
        Message message;
        // Sent order matches call order, so a start and finish for the same taskId reach the
        // handler as started then finished.
        message = session.mHandlerCaller.obtainMessageIO(VoiceInteractionSession.MSG_TASK_STARTED, taskId, intent);
        session.mHandlerCaller.sendMessage(message);
        return;
    }
    
    /**
     * Mirrors taskStarted, differing only in the message code.
     */
    private final void $$robo$$android_service_voice_VoiceInteractionSession_2$taskFinished (Intent intent, int taskId)
    {
        Message message;
        message = session.mHandlerCaller.obtainMessageIO(VoiceInteractionSession.MSG_TASK_FINISHED, taskId, intent);
        session.mHandlerCaller.sendMessage(message);
        return;
    }
    
    /**
     * Posts MSG_CLOSE_SYSTEM_DIALOGS with no arguments.
     */
    private final void $$robo$$android_service_voice_VoiceInteractionSession_2$closeSystemDialogs ()
    {
        Message message;
        message = session.mHandlerCaller.obtainMessage(VoiceInteractionSession.MSG_CLOSE_SYSTEM_DIALOGS);
        session.mHandlerCaller.sendMessage(message);
        return;
    }
    
    /**
     * Posts MSG_ON_LOCKSCREEN_SHOWN with no arguments.
     */
    private final void $$robo$$android_service_voice_VoiceInteractionSession_2$onLockscreenShown ()
    {
        Message message;
        message = session.mHandlerCaller.obtainMessage(VoiceInteractionSession.MSG_ON_LOCKSCREEN_SHOWN);
        session.mHandlerCaller.sendMessage(message);
        return;
    }
    
    /**
     * Posts MSG_DESTROY; later binder calls still post messages, since nothing here marks the stub
     * as finished.
     */
    private final void $$robo$$android_service_voice_VoiceInteractionSession_2$destroy ()
    {
        Message message;
        message = session.mHandlerCaller.obtainMessage(VoiceInteractionSession.MSG_DESTROY);
        session.mHandlerCaller.sendMessage(message);
        return;
    }
    
    /**
     * Reaches the empty constructor body directly, bypassing call site slot 0.
     */
    private void __constructor__(VoiceInteractionSession outer){
        $$robo$$android_service_voice_VoiceInteractionSession_2$__constructor__(outer);
    }
    /**
     * Like the other eight binder methods below, it only forwards to its static call helper, which
     * picks the body through a linked call site.
     */
    public void show(Bundle bundle, int flags, IVoiceInteractionSessionShowCallback callback){
        callShow(this, bundle, flags, callback);
        return;
    }
    public void hide(){
        callHide(this);
        return;
    }
    public void handleAssist(Bundle bundle, AssistStructure structure, AssistContent content){
        callHandleAssist(this, bundle, structure, content);
        return;
    }
    public void handleScreenshot(Bitmap bitmap){
        callHandleScreenshot(this, bitmap);
        return;
    }
    public void taskStarted(Intent intent, int taskId){
        callTaskStarted(this, intent, taskId);
        return;
    }
    public void taskFinished(Intent intent, int taskId){
        callTaskFinished(this, intent, taskId);
        return;
    }
    public void closeSystemDialogs(){
        callCloseSystemDialogs(this);
        return;
    }
    public void onLockscreenShown(){
        callOnLockscreenShown(this);
        return;
    }
    public void destroy(){
        callDestroy(this);
        return;
    }
/**
 * Order matters: session is set first, then the per-instance data, then the constructor call site,
 * so code reached through either site already sees the outer session.
 */
VoiceInteractionSession$2(VoiceInteractionSession outer)
    {
        session = outer;
        // Must run before callConstructor so __robo_data__ is ready when the constructor target
        // runs.
        $$robo$init();
        // Goes through call site slot 0, which ends at the empty private constructor body.
        callConstructor(this, outer);
    }
    /**
     * No-argument form: initializes __robo_data__ but never assigns session and never reaches the
     * constructor call site.
     */
    public VoiceInteractionSession$2()
    {
        $$robo$init();
    }
    /**
     * Idempotent: the null check means a second call, for example from a subclass, keeps the first
     * value.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = callInitializing(this);
        }
    }
    /**
     * Returns whatever the initializing call site produced, or null if $$robo$init has not run.
     */
    public Object $$robo$getData() { return __robo_data__; }
    /**
     * Links call site slot 0 on first use, then invokes it with this instance and outer.
     */
    private static void callConstructor(VoiceInteractionSession$2 instance, VoiceInteractionSession outer) {
        final AtomicReferenceArray<Linkage> cells = Linkage.cells;
        // A null slot means not yet linked; two threads may both link, but keep stores only the
        // first result and both use it.
        Linkage linked = cells.get(0);
        if (linked == null) {
            try {
                // Bootstrap arguments line up with bootstrapType: lookup, name, constructorType,
                // the private body's handle, and an int 0.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorImplHandle(), 0), null);
            } catch (LinkageError error) {
                // A link failure is cached, so every later construction rethrows the same error
                // instead of retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // get() rethrows a cached LinkageError inside this try, so it leaves through pass
            // unchanged.
            final MethodHandle handle = ((CallSite) linked.get()).getTarget();
            // invokeExact requires the static types here, (VoiceInteractionSession$2,
            // VoiceInteractionSession)void, to equal the target type, which site already checked
            // against constructorType.
            handle.invokeExact(instance, outer);
        }
        catch (Throwable t) {
            // pass rethrows the original throwable, checked or not, without wrapping; the throw
            // only satisfies flow analysis.
            throw Linkage.<RuntimeException>pass(t);
        }
        return;
    }
    /**
     * Resolves InvokeDynamicSupport.bootstrap once into slot 1 and shares it with every call
     * helper except the initializing one.
     */
    private static MethodHandle bootstrapHandle() {
        final AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linked = cells.get(1);
        if (linked == null) {
            try {
                // A missing or mistyped bootstrap method raises a ReflectiveOperationException
                // here, which failure turns into a LinkageError.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Cached failures rethrow from get() below, and that throw is outside any try.
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // Throws the cached LinkageError if linking failed; otherwise returns the handle.
        final MethodHandle handle = (MethodHandle) linked.get();
        return handle;
    }
    /**
     * Bootstrap signature: (Lookup, String, MethodType, MethodHandle, int) returning CallSite.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
    }
    /**
     * Call-site type for the constructor: receiver plus outer session, void result.
     */
    private static MethodType constructorType() {
        return MethodType.methodType(void.class, VoiceInteractionSession$2.class, VoiceInteractionSession.class);
    }
    /**
     * Slot 2 holds a findSpecial handle to the private constructor body.
     */
    private static MethodHandle constructorImplHandle() {
        final AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linked = cells.get(2);
        if (linked == null) {
            try {
                // findSpecial on a private method prepends the receiver, so constructorImplType
                // (VoiceInteractionSession)void becomes (VoiceInteractionSession$2,
                // VoiceInteractionSession)void, matching constructorType.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(VoiceInteractionSession$2.class, "$$robo$$android_service_voice_VoiceInteractionSession_2$__constructor__", constructorImplType(), VoiceInteractionSession$2.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        final MethodHandle handle = (MethodHandle) linked.get();
        return handle;
    }
    /**
     * Declared without the receiver; findSpecial adds it.
     */
    private static MethodType constructorImplType() {
        return MethodType.methodType(void.class, VoiceInteractionSession.class);
    }
    /**
     * Slots 3 and 4; same link-once-then-invoke flow as callConstructor.
     */
    private static void callShow(VoiceInteractionSession$2 instance, Bundle bundle, int flags, IVoiceInteractionSessionShowCallback callback) {
        final AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linked = cells.get(3);
        if (linked == null) {
            try {
                // showImplHandle() runs before site, so a failure to find the body is cached in
                // slot 3 as well as slot 4.
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "show", showType(), showImplHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            final MethodHandle handle = ((CallSite) linked.get()).getTarget();
            handle.invokeExact(instance, bundle, flags, callback);
        }
        catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
        return;
    }
    /**
     * Must equal showImplType with the receiver added, or site throws WrongMethodTypeException.
     */
    private static MethodType showType() {
        return MethodType.methodType(void.class, VoiceInteractionSession$2.class, Bundle.class, int.class, IVoiceInteractionSessionShowCallback.class);
    }
    /**
     * Slot 4 holds the direct handle to the private show body, passed to the bootstrap as its
     * target.
     */
    private static MethodHandle showImplHandle() {
        final AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linked = cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(VoiceInteractionSession$2.class, "$$robo$$android_service_voice_VoiceInteractionSession_2$show", showImplType(), VoiceInteractionSession$2.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        final MethodHandle handle = (MethodHandle) linked.get();
        return handle;
    }
    /**
     * Example: (Bundle, int, callback)void plus receiver gives (VoiceInteractionSession$2, Bundle,
     * int, callback)void, equal to showType.
     */
    private static MethodType showImplType() {
        return MethodType.methodType(void.class, Bundle.class, int.class, IVoiceInteractionSessionShowCallback.class);
    }
    /**
     * Slots 5 and 6; the instance is the only argument.
     */
    private static void callHide(VoiceInteractionSession$2 instance) {
        final AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linked = cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "hide", sessionVoidType(), hideImplHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            final MethodHandle handle = ((CallSite) linked.get()).getTarget();
            handle.invokeExact(instance);
        }
        catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
        return;
    }
    /**
     * Shared by hide, closeSystemDialogs, onLockscreenShown and destroy, all of which take only
     * the receiver.
     */
    private static MethodType sessionVoidType() {
        return MethodType.methodType(void.class, VoiceInteractionSession$2.class);
    }
    private static MethodHandle hideImplHandle() {
        final AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linked = cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(VoiceInteractionSession$2.class, "$$robo$$android_service_voice_VoiceInteractionSession_2$hide", voidNoArgsType(), VoiceInteractionSession$2.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        final MethodHandle handle = (MethodHandle) linked.get();
        return handle;
    }
    /**
     * No parameters, since findSpecial supplies the receiver; shared by the four argument-free
     * bodies.
     */
    private static MethodType voidNoArgsType() {
        return MethodType.methodType(void.class);
    }
    /**
     * Slots 7 and 8; reaches the private handleAssist body with bundle, structure and content.
     */
    private static void callHandleAssist(VoiceInteractionSession$2 instance, Bundle bundle, AssistStructure structure, AssistContent content) {
        final AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linked = cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "handleAssist", handleAssistType(), handleAssistImplHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            final MethodHandle handle = ((CallSite) linked.get()).getTarget();
            handle.invokeExact(instance, bundle, structure, content);
        }
        catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
        return;
    }
    private static MethodType handleAssistType() {
        return MethodType.methodType(void.class, VoiceInteractionSession$2.class, Bundle.class, AssistStructure.class, AssistContent.class);
    }
    private static MethodHandle handleAssistImplHandle() {
        final AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linked = cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, MethodHandles.lookup().findSpecial(VoiceInteractionSession$2.class, "$$robo$$android_service_voice_VoiceInteractionSession_2$handleAssist", handleAssistImplType(), VoiceInteractionSession$2.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        final MethodHandle handle = (MethodHandle) linked.get();
        return handle;
    }
    private static MethodType handleAssistImplType() {
        return MethodType.methodType(void.class, Bundle.class, AssistStructure.class, AssistContent.class);
    }
    /**
     * Slots 9 and 10; reaches the private handleScreenshot body.
     */
    private static void callHandleScreenshot(VoiceInteractionSession$2 instance, Bitmap bitmap) {
        final AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linked = cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "handleScreenshot", handleScreenshotType(), handleScreenshotImplHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            final MethodHandle handle = ((CallSite) linked.get()).getTarget();
            handle.invokeExact(instance, bitmap);
        }
        catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
        return;
    }
    private static MethodType handleScreenshotType() {
        return MethodType.methodType(void.class, VoiceInteractionSession$2.class, Bitmap.class);
    }
    private static MethodHandle handleScreenshotImplHandle() {
        final AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linked = cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, MethodHandles.lookup().findSpecial(VoiceInteractionSession$2.class, "$$robo$$android_service_voice_VoiceInteractionSession_2$handleScreenshot", handleScreenshotImplType(), VoiceInteractionSession$2.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(10, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        final MethodHandle handle = (MethodHandle) linked.get();
        return handle;
    }
    private static MethodType handleScreenshotImplType() {
        return MethodType.methodType(void.class, Bitmap.class);
    }
    /**
     * Slots 11 and 12; taskType and taskImplType are shared with taskFinished.
     */
    private static void callTaskStarted(VoiceInteractionSession$2 instance, Intent intent, int taskId) {
        final AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linked = cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "taskStarted", taskType(), taskStartedImplHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            final MethodHandle handle = ((CallSite) linked.get()).getTarget();
            handle.invokeExact(instance, intent, taskId);
        }
        catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
        return;
    }
    /**
     * (VoiceInteractionSession$2, Intent, int)void; Intent comes before the int, matching the
     * public signature.
     */
    private static MethodType taskType() {
        return MethodType.methodType(void.class, VoiceInteractionSession$2.class, Intent.class, int.class);
    }
    private static MethodHandle taskStartedImplHandle() {
        final AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linked = cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, MethodHandles.lookup().findSpecial(VoiceInteractionSession$2.class, "$$robo$$android_service_voice_VoiceInteractionSession_2$taskStarted", taskImplType(), VoiceInteractionSession$2.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(12, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        final MethodHandle handle = (MethodHandle) linked.get();
        return handle;
    }
    /**
     * Receiver-less form of taskType, used for both task bodies.
     */
    private static MethodType taskImplType() {
        return MethodType.methodType(void.class, Intent.class, int.class);
    }
    /**
     * Slots 13 and 14; same types as callTaskStarted but bound to the taskFinished body.
     */
    private static void callTaskFinished(VoiceInteractionSession$2 instance, Intent intent, int taskId) {
        final AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linked = cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "taskFinished", taskType(), taskFinishedImplHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            final MethodHandle handle = ((CallSite) linked.get()).getTarget();
            handle.invokeExact(instance, intent, taskId);
        }
        catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
        return;
    }
    private static MethodHandle taskFinishedImplHandle() {
        final AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linked = cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, MethodHandles.lookup().findSpecial(VoiceInteractionSession$2.class, "$$robo$$android_service_voice_VoiceInteractionSession_2$taskFinished", taskImplType(), VoiceInteractionSession$2.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(14, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        final MethodHandle handle = (MethodHandle) linked.get();
        return handle;
    }
    /**
     * Slots 15 and 16.
     */
    private static void callCloseSystemDialogs(VoiceInteractionSession$2 instance) {
        final AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linked = cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "closeSystemDialogs", sessionVoidType(), closeSystemDialogsImplHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            final MethodHandle handle = ((CallSite) linked.get()).getTarget();
            handle.invokeExact(instance);
        }
        catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
        return;
    }
    private static MethodHandle closeSystemDialogsImplHandle() {
        final AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linked = cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, MethodHandles.lookup().findSpecial(VoiceInteractionSession$2.class, "$$robo$$android_service_voice_VoiceInteractionSession_2$closeSystemDialogs", voidNoArgsType(), VoiceInteractionSession$2.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(16, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        final MethodHandle handle = (MethodHandle) linked.get();
        return handle;
    }
    /**
     * Slots 17 and 18.
     */
    private static void callOnLockscreenShown(VoiceInteractionSession$2 instance) {
        final AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linked = cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onLockscreenShown", sessionVoidType(), onLockscreenShownImplHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            final MethodHandle handle = ((CallSite) linked.get()).getTarget();
            handle.invokeExact(instance);
        }
        catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
        return;
    }
    private static MethodHandle onLockscreenShownImplHandle() {
        final AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linked = cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, MethodHandles.lookup().findSpecial(VoiceInteractionSession$2.class, "$$robo$$android_service_voice_VoiceInteractionSession_2$onLockscreenShown", voidNoArgsType(), VoiceInteractionSession$2.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(18, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        final MethodHandle handle = (MethodHandle) linked.get();
        return handle;
    }
    /**
     * Slots 19 and 20, the last pair used by the binder methods.
     */
    private static void callDestroy(VoiceInteractionSession$2 instance) {
        final AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linked = cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "destroy", sessionVoidType(), destroyImplHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            final MethodHandle handle = ((CallSite) linked.get()).getTarget();
            handle.invokeExact(instance);
        }
        catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
        return;
    }
    private static MethodHandle destroyImplHandle() {
        final AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linked = cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, MethodHandles.lookup().findSpecial(VoiceInteractionSession$2.class, "$$robo$$android_service_voice_VoiceInteractionSession_2$destroy", voidNoArgsType(), VoiceInteractionSession$2.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(20, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        final MethodHandle handle = (MethodHandle) linked.get();
        return handle;
    }
    /**
     * Slot 21 links the initializing site with its own bootstrap; unlike the others, it passes no
     * target handle and returns a value.
     */
    private static Object callInitializing(VoiceInteractionSession$2 instance) {
        final AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linked = cells.get(21);
        if (linked == null) {
            try {
                // Three bootstrap arguments only, so args[2] inside site is initType.
                linked = Linkage.keep(21, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        try {
            final MethodHandle handle = ((CallSite) linked.get()).getTarget();
            // The cast gives invokeExact an Object return type, which must match initType's return
            // exactly.
            return (Object) handle.invokeExact(instance);
        }
        catch (Throwable t) {
            throw Linkage.<RuntimeException>pass(t);
        }
    }
    /**
     * Slot 22 holds InvokeDynamicSupport.bootstrapInit, resolved once like slot 1.
     */
    private static MethodHandle initBootstrapHandle() {
        final AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linked = cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(22, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        final MethodHandle handle = (MethodHandle) linked.get();
        return handle;
    }
    /**
     * (Lookup, String, MethodType) returning CallSite; no target handle or int.
     */
    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }
    /**
     * Takes the instance and returns the object stored in __robo_data__.
     */
    private static MethodType initType() {
        return MethodType.methodType(Object.class, VoiceInteractionSession$2.class);
    }
    
    // Lazily linked call sites and method handles, one cell per index; a link failure is kept and rethrown on use.
    private static final class Linkage
    {
        /**
         * The linked CallSite or MethodHandle; null when linking failed.
         */
        final Object value;
        
        /**
         * Non-null only on failure, and then value is null.
         */
        final LinkageError error;
        
        /**
         * Must hold more slots than the highest index used: slots 0 through 22 need 23.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(23);
        
        Linkage(Object value0, LinkageError error0)
            {
                value = value0;
                error = error0;
            }
        
        /**
         * compareAndSet keeps only the first Linkage for a slot; a losing thread gets the winner's
         * entry back, even if it computed a different outcome.
         */
        static Linkage keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new Linkage(value, error));
            return cells.get(id);
        }
        
        /**
         * Throws the stored error every time it is called on a failed link, so failures never
         * reset.
         */
        Object get()
            {
                if (error != null) { throw error; }
                return value;
            }
        
        /**
         * Calls the bootstrap with args and checks its result before it is cached.
         */
        static Object site(MethodHandle handle, Object... args) {
            try {
                // invokeWithArguments adapts the arguments, so the int 0 is unboxed to match the
                // bootstrap's int parameter.
                final Object result = handle.invokeWithArguments(args);
                // A bootstrap returning a non-CallSite is rejected here.
                if (!(result instanceof CallSite)) { throw new ClassCastException(); }
                // args[2] is the requested MethodType; a target whose type differs, even in the
                // receiver position, is rejected so the later invokeExact cannot mismatch.
                if (!((CallSite)result).getTarget().type().equals(args[2])) { throw new WrongMethodTypeException(); }
                return result;
            }
            catch (Error t) { throw t; } 
            catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        
        /**
         * Runs a bootstrap and passes its result through an identity handle of the type given in
         * args[2].
         */
        static Object constant(MethodHandle handle, Object... args) {
            try {
                // Accepts only handles with at least two parameters whose first is a Lookup.
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) { throw new BootstrapMethodError(); }
                // The identity handle checks the bootstrap result against the class in args[2], so
                // a mismatch throws a ClassCastException, which the catch below wraps as
                // BootstrapMethodError.
                return MethodHandles.identity((Class<?>)args[2]).invoke(handle.invokeWithArguments(args));
            }
            catch (Error t) { throw t; } 
            catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        
        /**
         * Converts a reflective lookup failure into the LinkageError that keep stores.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError cause is returned as is, so a nested error is not wrapped twice.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError)exception.getCause();
            } else {
                // Default mapping; the three checks below narrow it. For example,
                // NoSuchMethodException becomes NoSuchMethodError and IllegalAccessException
                // becomes IllegalAccessError.
                LinkageError goodException = new IncompatibleClassChangeError(exception.getMessage());
                if (exception instanceof IllegalAccessException) {
                    goodException = new IllegalAccessError(exception.getMessage());
                }
                if (exception instanceof NoSuchMethodException) {
                    goodException = new NoSuchMethodError(exception.getMessage());
                }
                if (exception instanceof NoSuchFieldException) {
                    goodException = new NoSuchFieldError(exception.getMessage());
                }
                // Chains the original cause, or the exception itself when it has none, so the
                // stack trace is kept.
                goodException.initCause(exception.getCause() == null ? exception : exception.getCause());
                return goodException;
            }
        }
        
        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }
}
