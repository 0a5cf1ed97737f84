/*
 * Receives video-call callbacks through the IVideoCallback binder stub and turns each one into a
 * Message on the owning VideoCallbackServant's mHandler, so the work is handed to that handler.
 * The public callbacks and the one-argument constructor hold no logic of their own. Each calls a
 * static site$N helper, which lazily links a CallSite through InvokeDynamicSupport. It passes the
 * callback's name, its MethodType and a handle to the matching private $$robo$$ method, then
 * invokes the site's target with the same arguments. Every link result, good or failed, is stored
 * in the shared Linkage$.cells array, one slot per site or handle. The first stored result wins,
 * and a stored failure is rethrown on each later call. __robo_data__ is filled once per instance
 * by $$robo$init, through a separate call site.
 */
package android.telecom;

import android.os.RemoteException;

import com.android.internal.os.SomeArgs;
import com.android.internal.telecom.IVideoCallback;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Binder stub whose private callback bodies all post to servant.mHandler. As a ShadowedObject it
 * exposes __robo_data__ through $$robo$getData.
 */
public class VideoCallbackServant$2 extends IVideoCallback.Stub implements ShadowedObject
{
    /**
     * Holds the Object returned by the site$8 "initializing" call site. It is assigned only while
     * null, and transient keeps it out of Java serialization.
     */
    public transient Object __robo_data__;
    /**
     * Owner whose mHandler receives every message. Only the one-argument constructor sets it.
     * After the no-argument constructor it stays null, and the private callback bodies dereference
     * it.
     */
    VideoCallbackServant servant;
    
    /**
     * Reached only through site$0, which links with handle$1 pointing here. The body is empty
     * because the real constructor has already assigned servant before site$0 runs.
     */
    private void $$robo$$android_telecom_VideoCallbackServant_2$__constructor__(final VideoCallbackServant servant) {
    }
    
    /**
     * Sends the profile itself as msg.obj under what code 0. A single object needs no SomeArgs
     * wrapper.
     */
    private final void $$robo$$android_telecom_VideoCallbackServant_2$receiveSessionModifyRequest(final VideoProfile videoProfile) throws RemoteException {
        this.servant.mHandler.obtainMessage(0, videoProfile).sendToTarget();
    }
    
    /**
     * Packs three values into one SomeArgs so they fit in a single Message: status in argi1, the
     * requested profile in arg1 and the response profile in arg2, sent with what code 1. The
     * handler for code 1 must read them back from those same fields.
     */
    private final void $$robo$$android_telecom_VideoCallbackServant_2$receiveSessionModifyResponse(final int status, final VideoProfile requestedProfile, final VideoProfile responseProfile) throws RemoteException {
        final SomeArgs args = SomeArgs.obtain();
        args.argi1 = status;
        args.arg1 = requestedProfile;
        args.arg2 = responseProfile;
        this.servant.mHandler.obtainMessage(1, args).sendToTarget();
    }
    
    /**
     * Puts the event in SomeArgs.argi1 under code 2, not in Message.arg1 as changeVideoQuality
     * does. The handlers for codes 2 and 6 therefore read their int from different places.
     */
    private final void $$robo$$android_telecom_VideoCallbackServant_2$handleCallSessionEvent(final int event) throws RemoteException {
        final SomeArgs args = SomeArgs.obtain();
        args.argi1 = event;
        this.servant.mHandler.obtainMessage(2, args).sendToTarget();
    }
    
    /**
     * Width goes to argi1 and height to argi2 under code 3. For example, 640 by 480 arrives as
     * argi1=640 and argi2=480.
     */
    private final void $$robo$$android_telecom_VideoCallbackServant_2$changePeerDimensions(final int width, final int height) throws RemoteException {
        final SomeArgs args = SomeArgs.obtain();
        args.argi1 = width;
        args.argi2 = height;
        this.servant.mHandler.obtainMessage(3, args).sendToTarget();
    }
    
    /**
     * The long is autoboxed to a Long in arg1 because the int fields argi1 and argi2 cannot hold
     * 64 bits. It is sent under code 4.
     */
    private final void $$robo$$android_telecom_VideoCallbackServant_2$changeCallDataUsage(final long dataUsage) throws RemoteException {
        final SomeArgs args = SomeArgs.obtain();
        args.arg1 = dataUsage;
        this.servant.mHandler.obtainMessage(4, args).sendToTarget();
    }
    
    /**
     * Camera capabilities travel as msg.obj under code 5, the same way the code 0 profile does.
     */
    private final void $$robo$$android_telecom_VideoCallbackServant_2$changeCameraCapabilities(final VideoProfile.CameraCapabilities cameraCapabilities) throws RemoteException {
        this.servant.mHandler.obtainMessage(5, cameraCapabilities).sendToTarget();
    }
    
    /**
     * Uses the obtainMessage(what, arg1, arg2) overload. videoQuality lands in Message.arg1 and
     * arg2 is a fixed 0, with code 6 and no obj or SomeArgs.
     */
    private final void $$robo$$android_telecom_VideoCallbackServant_2$changeVideoQuality(final int videoQuality) throws RemoteException {
        this.servant.mHandler.obtainMessage(6, videoQuality, 0).sendToTarget();
    }
    
    private void __constructor__(final VideoCallbackServant videoCallbackServant) {
        $$robo$$android_telecom_VideoCallbackServant_2$__constructor__(videoCallbackServant);
    }
    
    /**
     * Assigns servant first, then $$robo$init, then site$0. This way __robo_data__ is already set
     * when the constructor call site is linked and run.
     */
    VideoCallbackServant$2(final VideoCallbackServant videoCallbackServant) {
        super();
        this.servant = videoCallbackServant;
        this.$$robo$init();
        site$0(this, videoCallbackServant);
    }
    
    @Override
    public void receiveSessionModifyRequest(final VideoProfile videoProfile) throws RemoteException {
        // Forwards through site$1, which links cell 3 with a handle to the private
        // receiveSessionModifyRequest body and then invokes the site's target.
        site$1(this, videoProfile);
    }
    
    @Override
    public void receiveSessionModifyResponse(final int status, final VideoProfile requestedProfile, final VideoProfile responseProfile) throws RemoteException {
        // Forwards all three arguments unchanged to site$2. Their order must match type$5:
        // receiver, int, VideoProfile, VideoProfile.
        site$2(this, status, requestedProfile, responseProfile);
    }
    
    @Override
    public void handleCallSessionEvent(final int event) throws RemoteException {
        // Forwards through site$3, whose site type is (VideoCallbackServant$2, int)void.
        site$3(this, event);
    }
    
    @Override
    public void changePeerDimensions(final int width, final int height) throws RemoteException {
        // Forwards width then height to site$4. Swapping them would still match the (int, int)
        // site type, so only the order protects the meaning.
        site$4(this, width, height);
    }
    
    @Override
    public void changeCallDataUsage(final long dataUsage) throws RemoteException {
        // Forwards the primitive long to site$5 without boxing, which is what the long-typed site
        // and invokeExact expect.
        site$5(this, dataUsage);
    }
    
    @Override
    public void changeCameraCapabilities(final VideoProfile.CameraCapabilities cameraCapabilities) throws RemoteException {
        // Forwards through site$6, which links cell 13 with a handle to the private
        // changeCameraCapabilities body.
        site$6(this, cameraCapabilities);
    }
    
    @Override
    public void changeVideoQuality(final int videoQuality) throws RemoteException {
        // Forwards through site$7. It shares the type$7 signature with handleCallSessionEvent but
        // links its own cell 15.
        site$7(this, videoQuality);
    }
    
    /**
     * Leaves servant null and skips site$0; only $$robo$init runs here.
     */
    public VideoCallbackServant$2() {
        this.$$robo$init();
    }
    
    @Override
    protected void $$robo$init() {
        // The null check means a repeated $$robo$init call keeps the first value rather than
        // linking or storing a new one.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = site$8(this);
        }
    }
    
    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }
    
    /**
     * Links cell 0 on first use, then invokes the site's target on each call. Every later site$N
     * helper follows this same pattern with its own cell.
     */
    private static void site$0(final VideoCallbackServant$2 videoCallbackServant$2, final VideoCallbackServant videoCallbackServant) {
        Linkage$ keep = Linkage$.cells.get(0);
        if (keep == null) {
            try {
                // The bootstrap receives the lookup, the name "__constructor__", type$1 (receiver
                // plus servant) and handle$1. The trailing 0 fills the int parameter that type$0
                // declares.
                keep = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0), null);
            }
            catch (LinkageError linkageError) {
                // The failure is stored as well, so each later call rethrows this same
                // LinkageError from get() instead of linking again.
                keep = Linkage$.keep(0, null, linkageError);
            }
        }
        // invokeExact needs the target type to be exactly (VideoCallbackServant$2,
        // VideoCallbackServant)void. Linkage$.site checks that at link time.
        try {
            ((CallSite)keep.get()).getTarget().invokeExact(videoCallbackServant$2, videoCallbackServant);
        }
        catch (Throwable t) {
            // pass rethrows any Throwable unchanged, checked or not. The throw in front only
            // satisfies Java's reachability rules, since pass never returns.
            throw Linkage$.pass(t);
        }
    }
    
    /**
     * Cell 1 caches the InvokeDynamicSupport.bootstrap handle shared by site$0 through site$7, so
     * one lookup serves all eight sites.
     */
    private static MethodHandle handle$0() {
        Linkage$ keep = Linkage$.cells.get(1);
        if (keep == null) {
            try {
                keep = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
            }
            catch (ReflectiveOperationException ex) {
                // failure turns the reflective exception into the matching LinkageError. A missing
                // bootstrap method, for example, becomes NoSuchMethodError.
                keep = Linkage$.keep(1, null, Linkage$.failure(ex));
            }
            catch (LinkageError linkageError) {
                keep = Linkage$.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)keep.get();
    }
    
    /**
     * The signature (Lookup, String, MethodType, MethodHandle, int)CallSite must match bootstrap's
     * declaration. If it does not, findStatic throws NoSuchMethodException.
     */
    private static MethodType type$0() {
        final Class<?>[] array = new Class<?>[5];
        array[0] = MethodHandles.Lookup.class;
        array[1] = String.class;
        array[2] = MethodType.class;
        array[3] = MethodHandle.class;
        array[4] = Integer.TYPE;
        return MethodType.methodType(CallSite.class, array);
    }
    
    /**
     * Site type for the constructor path: receiver first, then the servant argument, returning
     * void.
     */
    private static MethodType type$1() {
        final Class<?>[] array = new Class<?>[2];
        array[0] = VideoCallbackServant$2.class;
        array[1] = VideoCallbackServant.class;
        return MethodType.methodType(Void.TYPE, array);
    }
    
    /**
     * findSpecial with this class as the special caller gives a handle to this class's own private
     * method without virtual dispatch. It prepends the receiver to type$2, yielding the same shape
     * as type$1.
     */
    private static MethodHandle handle$1() {
        Linkage$ keep = Linkage$.cells.get(2);
        if (keep == null) {
            try {
                keep = Linkage$.keep(2, MethodHandles.lookup().findSpecial(VideoCallbackServant$2.class, "$$robo$$android_telecom_VideoCallbackServant_2$__constructor__", type$2(), VideoCallbackServant$2.class), null);
            }
            catch (ReflectiveOperationException ex) {
                keep = Linkage$.keep(2, null, Linkage$.failure(ex));
            }
            catch (LinkageError linkageError) {
                keep = Linkage$.keep(2, null, linkageError);
            }
        }
        return (MethodHandle)keep.get();
    }
    
    private static MethodType type$2() {
        return MethodType.methodType(Void.TYPE, VideoCallbackServant.class);
    }
    
    /**
     * Same link-then-invoke pattern, using cell 3 and the name "receiveSessionModifyRequest".
     */
    private static void site$1(final VideoCallbackServant$2 videoCallbackServant$2, final VideoProfile videoProfile) {
        Linkage$ keep = Linkage$.cells.get(3);
        if (keep == null) {
            try {
                keep = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "receiveSessionModifyRequest", type$3(), handle$2(), 0), null);
            }
            catch (LinkageError linkageError) {
                keep = Linkage$.keep(3, null, linkageError);
            }
        }
        try {
            ((CallSite)keep.get()).getTarget().invokeExact(videoCallbackServant$2, videoProfile);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    /**
     * (VideoCallbackServant$2, VideoProfile)void, matching the arguments site$1 passes to
     * invokeExact.
     */
    private static MethodType type$3() {
        return MethodType.methodType(Void.TYPE, VideoCallbackServant$2.class, VideoProfile.class);
    }
    
    /**
     * Cell 4 caches the special handle to the private receiveSessionModifyRequest body. Cell 3
     * holds the site built from it.
     */
    private static MethodHandle handle$2() {
        Linkage$ keep = Linkage$.cells.get(4);
        if (keep == null) {
            try {
                keep = Linkage$.keep(4, MethodHandles.lookup().findSpecial(VideoCallbackServant$2.class, "$$robo$$android_telecom_VideoCallbackServant_2$receiveSessionModifyRequest", type$4(), VideoCallbackServant$2.class), null);
            }
            catch (ReflectiveOperationException ex) {
                keep = Linkage$.keep(4, null, Linkage$.failure(ex));
            }
            catch (LinkageError linkageError) {
                keep = Linkage$.keep(4, null, linkageError);
            }
        }
        return (MethodHandle)keep.get();
    }
    
    private static MethodType type$4() {
        return MethodType.methodType(Void.TYPE, VideoProfile.class);
    }
    
    /**
     * Uses cell 5 for the site and cell 6, through handle$3, for the private
     * receiveSessionModifyResponse handle.
     */
    private static void site$2(final VideoCallbackServant$2 videoCallbackServant$2, final int status, final VideoProfile requestedProfile, final VideoProfile responseProfile) {
        Linkage$ keep = Linkage$.cells.get(5);
        if (keep == null) {
            try {
                keep = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "receiveSessionModifyResponse", type$5(), handle$3(), 0), null);
            }
            catch (LinkageError linkageError) {
                keep = Linkage$.keep(5, null, linkageError);
            }
        }
        try {
            ((CallSite)keep.get()).getTarget().invokeExact(videoCallbackServant$2, status, requestedProfile, responseProfile);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    /**
     * The receiver comes first and status is primitive int. Using Integer.class instead would make
     * the site type check fail.
     */
    private static MethodType type$5() {
        final Class<?>[] array = new Class<?>[4];
        array[0] = VideoCallbackServant$2.class;
        array[1] = Integer.TYPE;
        array[2] = VideoProfile.class;
        array[3] = VideoProfile.class;
        return MethodType.methodType(Void.TYPE, array);
    }
    
    /**
     * The lookup type type$6 leaves out the receiver because findSpecial adds it.
     */
    private static MethodHandle handle$3() {
        Linkage$ keep = Linkage$.cells.get(6);
        if (keep == null) {
            try {
                keep = Linkage$.keep(6, MethodHandles.lookup().findSpecial(VideoCallbackServant$2.class, "$$robo$$android_telecom_VideoCallbackServant_2$receiveSessionModifyResponse", type$6(), VideoCallbackServant$2.class), null);
            }
            catch (ReflectiveOperationException ex) {
                keep = Linkage$.keep(6, null, Linkage$.failure(ex));
            }
            catch (LinkageError linkageError) {
                keep = Linkage$.keep(6, null, linkageError);
            }
        }
        return (MethodHandle)keep.get();
    }
    
    /**
     * Parameters of the private receiveSessionModifyResponse body, without the receiver.
     */
    private static MethodType type$6() {
        final Class<?>[] array = new Class<?>[3];
        array[0] = Integer.TYPE;
        array[1] = VideoProfile.class;
        array[2] = VideoProfile.class;
        return MethodType.methodType(Void.TYPE, array);
    }
    
    /**
     * Cell 7 for the site, cell 8 for the handle to the private handleCallSessionEvent body.
     */
    private static void site$3(final VideoCallbackServant$2 videoCallbackServant$2, final int event) {
        Linkage$ keep = Linkage$.cells.get(7);
        if (keep == null) {
            try {
                keep = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "handleCallSessionEvent", type$7(), handle$4(), 0), null);
            }
            catch (LinkageError linkageError) {
                keep = Linkage$.keep(7, null, linkageError);
            }
        }
        try {
            ((CallSite)keep.get()).getTarget().invokeExact(videoCallbackServant$2, event);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    /**
     * (VideoCallbackServant$2, int)void. site$7 reuses it because changeVideoQuality has the same
     * shape.
     */
    private static MethodType type$7() {
        return MethodType.methodType(Void.TYPE, VideoCallbackServant$2.class, Integer.TYPE);
    }
    
    /**
     * Uses type$8, (int)void, which handle$8 also reuses for changeVideoQuality.
     */
    private static MethodHandle handle$4() {
        Linkage$ keep = Linkage$.cells.get(8);
        if (keep == null) {
            try {
                keep = Linkage$.keep(8, MethodHandles.lookup().findSpecial(VideoCallbackServant$2.class, "$$robo$$android_telecom_VideoCallbackServant_2$handleCallSessionEvent", type$8(), VideoCallbackServant$2.class), null);
            }
            catch (ReflectiveOperationException ex) {
                keep = Linkage$.keep(8, null, Linkage$.failure(ex));
            }
            catch (LinkageError linkageError) {
                keep = Linkage$.keep(8, null, linkageError);
            }
        }
        return (MethodHandle)keep.get();
    }
    
    /**
     * Lookup type for a private method taking one int. It serves both handleCallSessionEvent and
     * changeVideoQuality.
     */
    private static MethodType type$8() {
        final Class<?>[] array = new Class<?>[1];
        array[0] = Integer.TYPE;
        return MethodType.methodType(Void.TYPE, array);
    }
    
    /**
     * Cell 9 for the site, cell 10 for the handle to the private changePeerDimensions body.
     */
    private static void site$4(final VideoCallbackServant$2 videoCallbackServant$2, final int width, final int height) {
        Linkage$ keep = Linkage$.cells.get(9);
        if (keep == null) {
            try {
                keep = Linkage$.keep(9, Linkage$.site(handle$0(), MethodHandles.lookup(), "changePeerDimensions", type$9(), handle$5(), 0), null);
            }
            catch (LinkageError linkageError) {
                keep = Linkage$.keep(9, null, linkageError);
            }
        }
        try {
            ((CallSite)keep.get()).getTarget().invokeExact(videoCallbackServant$2, width, height);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    /**
     * The receiver plus two ints, in width-then-height order as passed to invokeExact.
     */
    private static MethodType type$9() {
        return MethodType.methodType(Void.TYPE, VideoCallbackServant$2.class, Integer.TYPE, Integer.TYPE);
    }
    
    /**
     * findSpecial prepends the receiver to type$10, giving the same type as type$9.
     */
    private static MethodHandle handle$5() {
        Linkage$ keep = Linkage$.cells.get(10);
        if (keep == null) {
            try {
                keep = Linkage$.keep(10, MethodHandles.lookup().findSpecial(VideoCallbackServant$2.class, "$$robo$$android_telecom_VideoCallbackServant_2$changePeerDimensions", type$10(), VideoCallbackServant$2.class), null);
            }
            catch (ReflectiveOperationException ex) {
                keep = Linkage$.keep(10, null, Linkage$.failure(ex));
            }
            catch (LinkageError linkageError) {
                keep = Linkage$.keep(10, null, linkageError);
            }
        }
        return (MethodHandle)keep.get();
    }
    
    /**
     * Two primitive ints with no receiver, matching the private changePeerDimensions parameters.
     */
    private static MethodType type$10() {
        final Class<?>[] array = new Class<?>[2];
        array[0] = Integer.TYPE;
        array[1] = Integer.TYPE;
        return MethodType.methodType(Void.TYPE, array);
    }
    
    /**
     * Cell 11 for the site, cell 12 for the handle to the private changeCallDataUsage body.
     */
    private static void site$5(final VideoCallbackServant$2 videoCallbackServant$2, final long dataUsage) {
        Linkage$ keep = Linkage$.cells.get(11);
        if (keep == null) {
            try {
                keep = Linkage$.keep(11, Linkage$.site(handle$0(), MethodHandles.lookup(), "changeCallDataUsage", type$11(), handle$6(), 0), null);
            }
            catch (LinkageError linkageError) {
                keep = Linkage$.keep(11, null, linkageError);
            }
        }
        try {
            ((CallSite)keep.get()).getTarget().invokeExact(videoCallbackServant$2, dataUsage);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    /**
     * Long.TYPE is primitive long and matches the unboxed dataUsage passed to invokeExact.
     * Long.class would fail the site type check.
     */
    private static MethodType type$11() {
        return MethodType.methodType(Void.TYPE, VideoCallbackServant$2.class, Long.TYPE);
    }
    
    /**
     * Caches the private changeCallDataUsage handle in cell 12, looked up with type$12.
     */
    private static MethodHandle handle$6() {
        Linkage$ keep = Linkage$.cells.get(12);
        if (keep == null) {
            try {
                keep = Linkage$.keep(12, MethodHandles.lookup().findSpecial(VideoCallbackServant$2.class, "$$robo$$android_telecom_VideoCallbackServant_2$changeCallDataUsage", type$12(), VideoCallbackServant$2.class), null);
            }
            catch (ReflectiveOperationException ex) {
                keep = Linkage$.keep(12, null, Linkage$.failure(ex));
            }
            catch (LinkageError linkageError) {
                keep = Linkage$.keep(12, null, linkageError);
            }
        }
        return (MethodHandle)keep.get();
    }
    
    /**
     * One primitive long with no receiver.
     */
    private static MethodType type$12() {
        final Class<?>[] array = new Class<?>[1];
        array[0] = Long.TYPE;
        return MethodType.methodType(Void.TYPE, array);
    }
    
    /**
     * Cell 13 for the site, cell 14 for the handle to the private changeCameraCapabilities body.
     */
    private static void site$6(final VideoCallbackServant$2 videoCallbackServant$2, final VideoProfile.CameraCapabilities cameraCapabilities) {
        Linkage$ keep = Linkage$.cells.get(13);
        if (keep == null) {
            try {
                keep = Linkage$.keep(13, Linkage$.site(handle$0(), MethodHandles.lookup(), "changeCameraCapabilities", type$13(), handle$7(), 0), null);
            }
            catch (LinkageError linkageError) {
                keep = Linkage$.keep(13, null, linkageError);
            }
        }
        try {
            ((CallSite)keep.get()).getTarget().invokeExact(videoCallbackServant$2, cameraCapabilities);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    /**
     * The receiver plus the nested VideoProfile.CameraCapabilities type.
     */
    private static MethodType type$13() {
        return MethodType.methodType(Void.TYPE, VideoCallbackServant$2.class, VideoProfile.CameraCapabilities.class);
    }
    
    /**
     * Caches the private changeCameraCapabilities handle in cell 14.
     */
    private static MethodHandle handle$7() {
        Linkage$ keep = Linkage$.cells.get(14);
        if (keep == null) {
            try {
                keep = Linkage$.keep(14, MethodHandles.lookup().findSpecial(VideoCallbackServant$2.class, "$$robo$$android_telecom_VideoCallbackServant_2$changeCameraCapabilities", type$14(), VideoCallbackServant$2.class), null);
            }
            catch (ReflectiveOperationException ex) {
                keep = Linkage$.keep(14, null, Linkage$.failure(ex));
            }
            catch (LinkageError linkageError) {
                keep = Linkage$.keep(14, null, linkageError);
            }
        }
        return (MethodHandle)keep.get();
    }
    
    /**
     * One CameraCapabilities parameter with no receiver.
     */
    private static MethodType type$14() {
        return MethodType.methodType(Void.TYPE, VideoProfile.CameraCapabilities.class);
    }
    
    /**
     * Cell 15 for the site, cell 16 for the handle. Both types are borrowed from
     * handleCallSessionEvent's path.
     */
    private static void site$7(final VideoCallbackServant$2 videoCallbackServant$2, final int videoQuality) {
        Linkage$ keep = Linkage$.cells.get(15);
        if (keep == null) {
            try {
                // Passing type$7 here is valid because changeVideoQuality's site shape equals
                // handleCallSessionEvent's.
                keep = Linkage$.keep(15, Linkage$.site(handle$0(), MethodHandles.lookup(), "changeVideoQuality", type$7(), handle$8(), 0), null);
            }
            catch (LinkageError linkageError) {
                keep = Linkage$.keep(15, null, linkageError);
            }
        }
        try {
            ((CallSite)keep.get()).getTarget().invokeExact(videoCallbackServant$2, videoQuality);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    /**
     * Looks up the private changeVideoQuality body with type$8, the same (int)void type handle$4
     * uses.
     */
    private static MethodHandle handle$8() {
        Linkage$ keep = Linkage$.cells.get(16);
        if (keep == null) {
            try {
                keep = Linkage$.keep(16, MethodHandles.lookup().findSpecial(VideoCallbackServant$2.class, "$$robo$$android_telecom_VideoCallbackServant_2$changeVideoQuality", type$8(), VideoCallbackServant$2.class), null);
            }
            catch (ReflectiveOperationException ex) {
                keep = Linkage$.keep(16, null, Linkage$.failure(ex));
            }
            catch (LinkageError linkageError) {
                keep = Linkage$.keep(16, null, linkageError);
            }
        }
        return (MethodHandle)keep.get();
    }
    
    /**
     * Unlike the other sites, this one links through bootstrapInit with only the lookup, the name
     * "initializing" and type$16. It passes no method handle or int. It returns the Object the
     * target produces, which $$robo$init stores.
     */
    private static Object site$8(final VideoCallbackServant$2 videoCallbackServant$2) {
        Linkage$ keep = Linkage$.cells.get(17);
        if (keep == null) {
            try {
                keep = Linkage$.keep(17, Linkage$.site(handle$9(), MethodHandles.lookup(), "initializing", type$16()), null);
            }
            catch (LinkageError linkageError) {
                keep = Linkage$.keep(17, null, linkageError);
            }
        }
        try {
            // The cast to Object makes invokeExact's expected return type Object, matching
            // type$16. Without it the call would not match the site type.
            return (Object)((CallSite)keep.get()).getTarget().invokeExact(videoCallbackServant$2);
        }
        catch (Throwable t) {
            throw Linkage$.pass(t);
        }
    }
    
    /**
     * Cell 18 caches the bootstrapInit handle used only by site$8.
     */
    private static MethodHandle handle$9() {
        Linkage$ keep = Linkage$.cells.get(18);
        if (keep == null) {
            try {
                keep = Linkage$.keep(18, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$15()), null);
            }
            catch (ReflectiveOperationException ex) {
                keep = Linkage$.keep(18, null, Linkage$.failure(ex));
            }
            catch (LinkageError linkageError) {
                keep = Linkage$.keep(18, null, linkageError);
            }
        }
        return (MethodHandle)keep.get();
    }
    
    /**
     * (Lookup, String, MethodType)CallSite is the three-argument bootstrap shape that
     * bootstrapInit must declare.
     */
    private static MethodType type$15() {
        final Class<?>[] array = new Class<?>[3];
        array[0] = MethodHandles.Lookup.class;
        array[1] = String.class;
        array[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, array);
    }
    
    /**
     * (VideoCallbackServant$2)Object is the init site type: it takes the instance and returns its
     * data object.
     */
    private static MethodType type$16() {
        return MethodType.methodType(Object.class, VideoCallbackServant$2.class);
    }
    
    /**
     * Immutable link result holding either a value (a CallSite or MethodHandle) or the
     * LinkageError raised while producing it.
     */
    private static final class Linkage$
    {
        /**
         * 19 slots, indexes 0 through 18, one per site or handle used above. Each slot is written
         * once and never cleared.
         */
        static final AtomicReferenceArray<Linkage$> cells;
        final Object value;
        final LinkageError error;
        
        Linkage$(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet from null means only the first store into a slot sticks. A thread that
         * loses a race discards its own result and returns the stored one, so two threads linking
         * cell 3 at once both invoke the winner's CallSite.
         */
        static Linkage$ keep(final int cell, final Object value, final LinkageError linkageError) {
            Linkage$.cells.compareAndSet(cell, null, new Linkage$(value, linkageError));
            return Linkage$.cells.get(cell);
        }
        
        /**
         * Rethrows the stored error on every call, so a failed link stays failed for the life of
         * the class.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Runs a bootstrap handle with the given arguments and checks that the result is a usable
         * CallSite before returning it.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object bootstrap = methodHandle.invokeWithArguments(array);
                // This ClassCastException is caught below and wrapped in BootstrapMethodError, so
                // the caller's LinkageError catch still stores it.
                if (!(bootstrap instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // array[2] is the MethodType argument, third after the lookup and the name. A
                // mismatch fails here at link time rather than later inside invokeExact.
                if (!((CallSite)bootstrap).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return bootstrap;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                // Any other Throwable becomes a BootstrapMethodError, which is a LinkageError, so
                // every site$N catch block can store it.
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Maps a reflective lookup failure to the LinkageError a direct call would raise. If the
         * cause is already a LinkageError, that cause is returned as is.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            final String message = ex.getMessage();
            // IncompatibleClassChangeError is the default. The three checks below replace it for
            // the disjoint subclasses, so a NoSuchFieldException becomes NoSuchFieldError.
            LinkageError linkageError = new IncompatibleClassChangeError(message);
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(message);
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(message);
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(message);
            }
            // Chains the original cause when there is one, otherwise the exception itself, so the
            // reflective details stay visible in stack traces.
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }
        
        /**
         * Declared to return RuntimeException so callers can write throw pass(t). The unchecked
         * cast to T lets checked exceptions leave without being declared.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
        
        static {
            // The array length must cover the highest cell index in use, 18. A larger index would
            // make get or compareAndSet throw IndexOutOfBoundsException.
            cells = new AtomicReferenceArray<Linkage$>(19);
        }
    }
}
