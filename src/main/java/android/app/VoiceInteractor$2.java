/*
 * Receives voice-interaction result callbacks through the IVoiceInteractorCallback binder stub and
 * turns each one into a message queued on the outer VoiceInteractor's mHandlerCaller. A public
 * deliver method does not queue the message itself: it calls a static link helper, which builds a
 * CallSite once through InvokeDynamicSupport.bootstrap and then invokes its target. That target
 * may be the private $$robo$$ body, bound with findSpecial. Every call site and handle is cached
 * in one slot of the shared Linkage.cells array, and a linkage failure is cached there too.
 * Construction sets interactor, then obtains __robo_data__ through the initializing call site,
 * then runs the constructor call site.
 */
package android.app;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.internal.app.IVoiceInteractorCallback;
import com.android.internal.app.IVoiceInteractorRequest;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Robolectric reaches per-instance data through the ShadowedObject contract, which $$robo$getData
 * fulfils by returning __robo_data__.
 */
public class VoiceInteractor$2 extends IVoiceInteractorCallback.Stub
    implements ShadowedObject
{

    /**
     * Wraps the given interactor so that the callbacks it receives are posted to that interactor's
     * handler caller.
     */
    VoiceInteractor$2(VoiceInteractor outer)
    {
        super();
        // Set before $$robo$init and the constructor call site run, so anything they dispatch to
        // already sees the outer interactor.
        interactor = outer;
        // Fills __robo_data__ before the constructor call site runs, because that site receives
        // this object as its first argument.
        $$robo$init();
        // Runs the constructor logic through call-site cell 0; the bootstrap may bind it to the
        // empty $$robo$$ constructor body below.
        linkConstructor(this, outer);
    }

    /**
     * Forwards straight to the $$robo$$ constructor body with the same argument.
     */
    private void __constructor__(VoiceInteractor outer)
    {
        $$robo$$android_app_VoiceInteractor_2$__constructor__(outer);
    }

    /**
     * This empty body is the handle that cell 2 binds, so linking the constructor through it adds
     * no work beyond the field set in the constructor.
     */
    private void $$robo$$android_app_VoiceInteractor_2$__constructor__(VoiceInteractor outer)
    {
    }

    /**
     * Packs finished as 1 or 0 with the request and bundle under MSG_CONFIRMATION_RESULT; nothing
     * is done to the request here beyond queuing it.
     */
    private final void $$robo$$android_app_VoiceInteractor_2$deliverConfirmationResult(IVoiceInteractorRequest request, boolean finished, Bundle bundle)
    {
        interactor.mHandlerCaller.sendMessage(interactor.mHandlerCaller.obtainMessageIOO(VoiceInteractor.MSG_CONFIRMATION_RESULT, finished ? 1 : 0, request, bundle));
    }

    /**
     * Entry point for the binder callback; the call goes through call-site cell 3 rather than
     * straight to the private body.
     */
    public void deliverConfirmationResult(IVoiceInteractorRequest request, boolean finished, Bundle bundle)
    {
        linkDeliverConfirmationResult(this, request, finished, bundle);
    }

    /**
     * Same pattern as confirmation, but the message also carries the options array, with the flag
     * as 1 or 0.
     */
    private final void $$robo$$android_app_VoiceInteractor_2$deliverPickOptionResult(IVoiceInteractorRequest request, boolean finished, VoiceInteractor.PickOptionRequest.Option options[], Bundle bundle)
    {
        interactor.mHandlerCaller.sendMessage(interactor.mHandlerCaller.obtainMessageIOOO(VoiceInteractor.MSG_PICK_OPTION_RESULT, finished ? 1 : 0, request, options, bundle));
    }

    /**
     * Dispatches through call-site cell 5.
     */
    public void deliverPickOptionResult(IVoiceInteractorRequest request, boolean finished, VoiceInteractor.PickOptionRequest.Option options[], Bundle bundle)
    {
        linkDeliverPickOptionResult(this, request, finished, options, bundle);
    }

    /**
     * No flag is sent, so only the request and bundle travel with MSG_COMPLETE_VOICE_RESULT.
     */
    private final void $$robo$$android_app_VoiceInteractor_2$deliverCompleteVoiceResult(IVoiceInteractorRequest request, Bundle bundle)
    {
        interactor.mHandlerCaller.sendMessage(interactor.mHandlerCaller.obtainMessageOO(VoiceInteractor.MSG_COMPLETE_VOICE_RESULT, request, bundle));
    }

    /**
     * Dispatches through call-site cell 7.
     */
    public void deliverCompleteVoiceResult(IVoiceInteractorRequest request, Bundle bundle)
    {
        linkDeliverCompleteVoiceResult(this, request, bundle);
    }

    /**
     * Posts MSG_ABORT_VOICE_RESULT with the request and bundle; it shares its method types with
     * the complete-voice path.
     */
    private final void $$robo$$android_app_VoiceInteractor_2$deliverAbortVoiceResult(IVoiceInteractorRequest request, Bundle bundle)
    {
        interactor.mHandlerCaller.sendMessage(interactor.mHandlerCaller.obtainMessageOO(VoiceInteractor.MSG_ABORT_VOICE_RESULT, request, bundle));
    }

    /**
     * Dispatches through call-site cell 9.
     */
    public void deliverAbortVoiceResult(IVoiceInteractorRequest request, Bundle bundle)
    {
        linkDeliverAbortVoiceResult(this, request, bundle);
    }

    /**
     * The complete flag becomes 1 or 0 in the message, exactly as finished does in the
     * confirmation path.
     */
    private final void $$robo$$android_app_VoiceInteractor_2$deliverCommandResult(IVoiceInteractorRequest request, boolean complete, Bundle bundle)
    {
        interactor.mHandlerCaller.sendMessage(interactor.mHandlerCaller.obtainMessageIOO(VoiceInteractor.MSG_COMMAND_RESULT, complete ? 1 : 0, request, bundle));
    }

    /**
     * Dispatches through call-site cell 11.
     */
    public void deliverCommandResult(IVoiceInteractorRequest request, boolean complete, Bundle bundle)
    {
        linkDeliverCommandResult(this, request, complete, bundle);
    }

    /**
     * Cancel carries no payload, so null fills the second object slot of MSG_CANCEL_RESULT.
     */
    private final void $$robo$$android_app_VoiceInteractor_2$deliverCancel(IVoiceInteractorRequest request)
        throws RemoteException
    {
        interactor.mHandlerCaller.sendMessage(interactor.mHandlerCaller.obtainMessageOO(VoiceInteractor.MSG_CANCEL_RESULT, request, null));
    }

    /**
     * linkDeliverCancel declares no exception, yet a RemoteException raised by the target still
     * reaches the caller, because Linkage.rethrow throws it unchecked.
     */
    public void deliverCancel(IVoiceInteractorRequest request)
        throws RemoteException
    {
        linkDeliverCancel(this, request);
    }

    /**
     * The outer interactor whose mHandlerCaller receives every message; every private body reads
     * it.
     */
    VoiceInteractor interactor;
    /**
     * Holds whatever the initializing call site returned. It is transient, so it is excluded from
     * Java serialization.
     */
    public transient Object __robo_data__;

    /**
     * Sets only the per-instance data; interactor stays null and no constructor call site runs.
     */
    public VoiceInteractor$2()
    {
        $$robo$init();
    }

    /**
     * Guarded so that repeated calls keep the first value; both constructors call it.
     */
    protected void $$robo$init()
    {
        if(__robo_data__ == null)
            __robo_data__ = linkInitializing(this);
    }

    /**
     * Returns the per-instance data without initializing it, so it is null if $$robo$init has not
     * run.
     */
    public Object $$robo$getData()
    {
        return __robo_data__;
    }

    /**
     * Links on first use, then invokes with exact types (VoiceInteractor$2, VoiceInteractor)void.
     * A linkage failure is kept in cell 0 and thrown again on every later construction.
     */
    private static void linkConstructor(VoiceInteractor$2 callback, VoiceInteractor outer)
    {
        Linkage linkage = Linkage.cells.get(0);
        // A null cell means not yet linked; after keep, the cell holds either a value or an error
        // and is never reset.
        if(linkage == null)
            try
            {
                // The varargs passed on to bootstrap are lookup, name, site type, implementation
                // handle and 0. Linkage.callSite compares the target against the third of these,
                // the site type.
                linkage = Linkage.keep(0, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorImplHandle(), Integer.valueOf(0)), null);
            }
            catch(LinkageError error)
            {
                // Also catches a failure from bootstrapHandle or constructorImplHandle, since
                // their get() throws the LinkageError they cached, which is then stored here as
                // well.
                linkage = Linkage.keep(0, null, error);
            }
        // invokeExact requires the static argument types at the call to match the target type
        // exactly.
        try
        {
            ((CallSite)linkage.get()).getTarget().invokeExact(callback, outer);
        }
        catch(Throwable throwable)
        {
            // Throwables from the target, checked ones included, leave unchanged; the throw
            // keyword only tells the compiler the method ends here.
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once into cell 1; every call site except the
     * initializing one reuses this handle.
     */
    private static MethodHandle bootstrapHandle()
    {
        Linkage linkage = Linkage.cells.get(1);
        if(linkage == null)
            try
            {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            }
            catch(ReflectiveOperationException exception)
            {
                linkage = Linkage.keep(1, null, Linkage.failure(exception));
            }
            catch(LinkageError error)
            {
                linkage = Linkage.keep(1, null, error);
            }
        return (MethodHandle)linkage.get();
    }

    /**
     * (Lookup, String, MethodType, MethodHandle, int)CallSite. invokeWithArguments unboxes the
     * Integer argument into the final int parameter.
     */
    private static MethodType bootstrapType()
    {
        Class parameters[] = new Class[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = MethodHandle.class;
        parameters[4] = Integer.TYPE;
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The site type carries the receiver first, followed by the constructor argument.
     */
    private static MethodType constructorType()
    {
        Class parameters[] = new Class[2];
        parameters[0] = VoiceInteractor$2.class;
        parameters[1] = VoiceInteractor.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Binds the private constructor body with findSpecial into cell 2; a reflective failure is
     * cached as the matching LinkageError.
     */
    private static MethodHandle constructorImplHandle()
    {
        Linkage linkage = Linkage.cells.get(2);
        if(linkage == null)
            try
            {
                // findSpecial prepends the receiver, so a (VoiceInteractor)void body becomes
                // (VoiceInteractor$2, VoiceInteractor)void, which is exactly constructorType.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(VoiceInteractor$2.class, "$$robo$$android_app_VoiceInteractor_2$__constructor__", constructorImplType(), VoiceInteractor$2.class), null);
            }
            catch(ReflectiveOperationException exception)
            {
                linkage = Linkage.keep(2, null, Linkage.failure(exception));
            }
            catch(LinkageError error)
            {
                linkage = Linkage.keep(2, null, error);
            }
        return (MethodHandle)linkage.get();
    }

    /**
     * Declared without a receiver because findSpecial adds it.
     */
    private static MethodType constructorImplType()
    {
        Class parameters[] = new Class[1];
        parameters[0] = VoiceInteractor.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cells 3 and 4 hold this site and its handle; flag and bundle pass through unchanged.
     */
    private static void linkDeliverConfirmationResult(VoiceInteractor$2 callback, IVoiceInteractorRequest request, boolean finished, Bundle bundle)
    {
        Linkage linkage = Linkage.cells.get(3);
        if(linkage == null)
            try
            {
                // Uses requestFlagBundleType, the same site type as the command result.
                linkage = Linkage.keep(3, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "deliverConfirmationResult", requestFlagBundleType(), confirmationImplHandle(), Integer.valueOf(0)), null);
            }
            catch(LinkageError error)
            {
                linkage = Linkage.keep(3, null, error);
            }
        try
        {
            ((CallSite)linkage.get()).getTarget().invokeExact(callback, request, finished, bundle);
        }
        catch(Throwable throwable)
        {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * (VoiceInteractor$2, IVoiceInteractorRequest, boolean, Bundle)void; it must equal the
     * target's type or linking fails with WrongMethodTypeException wrapped in
     * BootstrapMethodError.
     */
    private static MethodType requestFlagBundleType()
    {
        Class parameters[] = new Class[4];
        parameters[0] = VoiceInteractor$2.class;
        parameters[1] = IVoiceInteractorRequest.class;
        parameters[2] = Boolean.TYPE;
        parameters[3] = Bundle.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cached in cell 4; a failure here surfaces when cell 3 is linked.
     */
    private static MethodHandle confirmationImplHandle()
    {
        Linkage linkage = Linkage.cells.get(4);
        if(linkage == null)
            try
            {
                // With the receiver prepended, the handle's type becomes requestFlagBundleType.
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(VoiceInteractor$2.class, "$$robo$$android_app_VoiceInteractor_2$deliverConfirmationResult", requestFlagBundleImplType(), VoiceInteractor$2.class), null);
            }
            catch(ReflectiveOperationException exception)
            {
                linkage = Linkage.keep(4, null, Linkage.failure(exception));
            }
            catch(LinkageError error)
            {
                linkage = Linkage.keep(4, null, error);
            }
        return (MethodHandle)linkage.get();
    }

    /**
     * The impl type is the site type minus its leading receiver; the command handle uses it too.
     */
    private static MethodType requestFlagBundleImplType()
    {
        Class parameters[] = new Class[3];
        parameters[0] = IVoiceInteractorRequest.class;
        parameters[1] = Boolean.TYPE;
        parameters[2] = Bundle.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cells 5 and 6; the options array is passed in the fourth position.
     */
    private static void linkDeliverPickOptionResult(VoiceInteractor$2 callback, IVoiceInteractorRequest request, boolean finished, VoiceInteractor.PickOptionRequest.Option options[], Bundle bundle)
    {
        Linkage linkage = Linkage.cells.get(5);
        if(linkage == null)
            try
            {
                linkage = Linkage.keep(5, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "deliverPickOptionResult", pickOptionType(), pickOptionImplHandle(), Integer.valueOf(0)), null);
            }
            catch(LinkageError error)
            {
                linkage = Linkage.keep(5, null, error);
            }
        try
        {
            ((CallSite)linkage.get()).getTarget().invokeExact(callback, request, finished, options, bundle);
        }
        catch(Throwable throwable)
        {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Declares the array type Option[], so a call with any other static array type would not match
     * invokeExact.
     */
    private static MethodType pickOptionType()
    {
        Class parameters[] = new Class[5];
        parameters[0] = VoiceInteractor$2.class;
        parameters[1] = IVoiceInteractorRequest.class;
        parameters[2] = Boolean.TYPE;
        parameters[3] = VoiceInteractor.PickOptionRequest.Option[].class;
        parameters[4] = Bundle.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Binds the private pick-option body into cell 6.
     */
    private static MethodHandle pickOptionImplHandle()
    {
        Linkage linkage = Linkage.cells.get(6);
        if(linkage == null)
            try
            {
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(VoiceInteractor$2.class, "$$robo$$android_app_VoiceInteractor_2$deliverPickOptionResult", pickOptionImplType(), VoiceInteractor$2.class), null);
            }
            catch(ReflectiveOperationException exception)
            {
                linkage = Linkage.keep(6, null, Linkage.failure(exception));
            }
            catch(LinkageError error)
            {
                linkage = Linkage.keep(6, null, error);
            }
        return (MethodHandle)linkage.get();
    }

    /**
     * Receiver-free form of pickOptionType.
     */
    private static MethodType pickOptionImplType()
    {
        Class parameters[] = new Class[4];
        parameters[0] = IVoiceInteractorRequest.class;
        parameters[1] = Boolean.TYPE;
        parameters[2] = VoiceInteractor.PickOptionRequest.Option[].class;
        parameters[3] = Bundle.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cells 7 and 8; this path has no flag argument.
     */
    private static void linkDeliverCompleteVoiceResult(VoiceInteractor$2 callback, IVoiceInteractorRequest request, Bundle bundle)
    {
        Linkage linkage = Linkage.cells.get(7);
        if(linkage == null)
            try
            {
                linkage = Linkage.keep(7, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "deliverCompleteVoiceResult", requestBundleType(), completeVoiceImplHandle(), Integer.valueOf(0)), null);
            }
            catch(LinkageError error)
            {
                linkage = Linkage.keep(7, null, error);
            }
        try
        {
            ((CallSite)linkage.get()).getTarget().invokeExact(callback, request, bundle);
        }
        catch(Throwable throwable)
        {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Shared by the complete-voice and abort-voice sites.
     */
    private static MethodType requestBundleType()
    {
        Class parameters[] = new Class[3];
        parameters[0] = VoiceInteractor$2.class;
        parameters[1] = IVoiceInteractorRequest.class;
        parameters[2] = Bundle.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cell 8, bound to the private complete-voice body.
     */
    private static MethodHandle completeVoiceImplHandle()
    {
        Linkage linkage = Linkage.cells.get(8);
        if(linkage == null)
            try
            {
                linkage = Linkage.keep(8, MethodHandles.lookup().findSpecial(VoiceInteractor$2.class, "$$robo$$android_app_VoiceInteractor_2$deliverCompleteVoiceResult", requestBundleImplType(), VoiceInteractor$2.class), null);
            }
            catch(ReflectiveOperationException exception)
            {
                linkage = Linkage.keep(8, null, Linkage.failure(exception));
            }
            catch(LinkageError error)
            {
                linkage = Linkage.keep(8, null, error);
            }
        return (MethodHandle)linkage.get();
    }

    /**
     * Shared by the complete-voice and abort-voice handles.
     */
    private static MethodType requestBundleImplType()
    {
        Class parameters[] = new Class[2];
        parameters[0] = IVoiceInteractorRequest.class;
        parameters[1] = Bundle.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cells 9 and 10; same shape as the complete-voice path.
     */
    private static void linkDeliverAbortVoiceResult(VoiceInteractor$2 callback, IVoiceInteractorRequest request, Bundle bundle)
    {
        Linkage linkage = Linkage.cells.get(9);
        if(linkage == null)
            try
            {
                linkage = Linkage.keep(9, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "deliverAbortVoiceResult", requestBundleType(), abortVoiceImplHandle(), Integer.valueOf(0)), null);
            }
            catch(LinkageError error)
            {
                linkage = Linkage.keep(9, null, error);
            }
        try
        {
            ((CallSite)linkage.get()).getTarget().invokeExact(callback, request, bundle);
        }
        catch(Throwable throwable)
        {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Cell 10, bound to the private abort-voice body.
     */
    private static MethodHandle abortVoiceImplHandle()
    {
        Linkage linkage = Linkage.cells.get(10);
        if(linkage == null)
            try
            {
                linkage = Linkage.keep(10, MethodHandles.lookup().findSpecial(VoiceInteractor$2.class, "$$robo$$android_app_VoiceInteractor_2$deliverAbortVoiceResult", requestBundleImplType(), VoiceInteractor$2.class), null);
            }
            catch(ReflectiveOperationException exception)
            {
                linkage = Linkage.keep(10, null, Linkage.failure(exception));
            }
            catch(LinkageError error)
            {
                linkage = Linkage.keep(10, null, error);
            }
        return (MethodHandle)linkage.get();
    }

    /**
     * Cells 11 and 12; the complete flag takes the boolean position.
     */
    private static void linkDeliverCommandResult(VoiceInteractor$2 callback, IVoiceInteractorRequest request, boolean complete, Bundle bundle)
    {
        Linkage linkage = Linkage.cells.get(11);
        if(linkage == null)
            try
            {
                linkage = Linkage.keep(11, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "deliverCommandResult", requestFlagBundleType(), commandImplHandle(), Integer.valueOf(0)), null);
            }
            catch(LinkageError error)
            {
                linkage = Linkage.keep(11, null, error);
            }
        try
        {
            ((CallSite)linkage.get()).getTarget().invokeExact(callback, request, complete, bundle);
        }
        catch(Throwable throwable)
        {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Cell 12 reuses requestFlagBundleImplType, the same type as the confirmation handle.
     */
    private static MethodHandle commandImplHandle()
    {
        Linkage linkage = Linkage.cells.get(12);
        if(linkage == null)
            try
            {
                linkage = Linkage.keep(12, MethodHandles.lookup().findSpecial(VoiceInteractor$2.class, "$$robo$$android_app_VoiceInteractor_2$deliverCommandResult", requestFlagBundleImplType(), VoiceInteractor$2.class), null);
            }
            catch(ReflectiveOperationException exception)
            {
                linkage = Linkage.keep(12, null, Linkage.failure(exception));
            }
            catch(LinkageError error)
            {
                linkage = Linkage.keep(12, null, error);
            }
        return (MethodHandle)linkage.get();
    }

    /**
     * Cells 13 and 14; only the receiver and request are passed.
     */
    private static void linkDeliverCancel(VoiceInteractor$2 callback, IVoiceInteractorRequest request)
    {
        Linkage linkage = Linkage.cells.get(13);
        if(linkage == null)
            try
            {
                linkage = Linkage.keep(13, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "deliverCancel", cancelType(), cancelImplHandle(), Integer.valueOf(0)), null);
            }
            catch(LinkageError error)
            {
                linkage = Linkage.keep(13, null, error);
            }
        try
        {
            ((CallSite)linkage.get()).getTarget().invokeExact(callback, request);
        }
        catch(Throwable throwable)
        {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * (VoiceInteractor$2, IVoiceInteractorRequest)void.
     */
    private static MethodType cancelType()
    {
        Class parameters[] = new Class[2];
        parameters[0] = VoiceInteractor$2.class;
        parameters[1] = IVoiceInteractorRequest.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cell 14, bound to the private cancel body.
     */
    private static MethodHandle cancelImplHandle()
    {
        Linkage linkage = Linkage.cells.get(14);
        if(linkage == null)
            try
            {
                linkage = Linkage.keep(14, MethodHandles.lookup().findSpecial(VoiceInteractor$2.class, "$$robo$$android_app_VoiceInteractor_2$deliverCancel", cancelImplType(), VoiceInteractor$2.class), null);
            }
            catch(ReflectiveOperationException exception)
            {
                linkage = Linkage.keep(14, null, Linkage.failure(exception));
            }
            catch(LinkageError error)
            {
                linkage = Linkage.keep(14, null, error);
            }
        return (MethodHandle)linkage.get();
    }

    /**
     * Receiver-free form of cancelType.
     */
    private static MethodType cancelImplType()
    {
        Class parameters[] = new Class[1];
        parameters[0] = IVoiceInteractorRequest.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Links the initializing site in cell 15 and returns the object it produces for this instance.
     */
    private static Object linkInitializing(VoiceInteractor$2 callback)
    {
        Linkage linkage = Linkage.cells.get(15);
        if(linkage == null)
            try
            {
                // Passes no implementation handle or int; the bootstrap here is bootstrapInit with
                // three parameters.
                linkage = Linkage.keep(15, Linkage.callSite(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            }
            catch(LinkageError error)
            {
                linkage = Linkage.keep(15, null, error);
            }
        try
        {
            // The (Object) cast keeps the call's return type at Object, so it matches the
            // (VoiceInteractor$2)Object target for invokeExact.
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(callback);
        }
        catch(Throwable throwable)
        {
            throw Linkage.rethrow(throwable);
        }
    }

    /**
     * Cell 16, holding InvokeDynamicSupport.bootstrapInit.
     */
    private static MethodHandle bootstrapInitHandle()
    {
        Linkage linkage = Linkage.cells.get(16);
        if(linkage == null)
            try
            {
                linkage = Linkage.keep(16, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            }
            catch(ReflectiveOperationException exception)
            {
                linkage = Linkage.keep(16, null, Linkage.failure(exception));
            }
            catch(LinkageError error)
            {
                linkage = Linkage.keep(16, null, error);
            }
        return (MethodHandle)linkage.get();
    }

    /**
     * (Lookup, String, MethodType)CallSite; this matches the three arguments passed at cell 15.
     */
    private static MethodType bootstrapInitType()
    {
        Class parameters[] = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The site returns Object for the given receiver; $$robo$init stores that value.
     */
    private static MethodType initializingType()
    {
        Class parameters[] = new Class[1];
        parameters[0] = VoiceInteractor$2.class;
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily links call sites and method handles, caching each result (or linkage error) per cell.
    private static final class Linkage
    {

        /**
         * Invokes the bootstrap with the given arguments and checks the result before it is
         * cached.
         */
        static Object callSite(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                Object made = bootstrap.invokeWithArguments(arguments);
                // A non-CallSite result throws ClassCastException; since that is not an Error, the
                // catch below wraps it in BootstrapMethodError.
                if(!(made instanceof CallSite))
                    throw new ClassCastException();
                // arguments[2] is the requested MethodType; a target of any other type is
                // rejected.
                if(!((CallSite)made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return made;
            }
            catch(Error error)
            {
                // Errors, LinkageErrors included, pass through as thrown.
                throw error;
            }
            catch(Throwable throwable)
            {
                // Wrapping makes every failure a LinkageError, which the link helpers catch and
                // cache.
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Runs the bootstrap and converts its result to the class given in arguments[2], by way of
         * an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments)
        {
            try
            {
                // Requires at least two parameters, the first a Lookup; otherwise it throws
                // BootstrapMethodError, which the Error catch rethrows.
                if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                else
                    return java.lang.invoke.MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch(Error error)
            {
                throw error;
            }
            catch(Throwable throwable)
            {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective lookup failure to the LinkageError that normal linking would throw.
         */
        static LinkageError failure(ReflectiveOperationException exception)
        {
            // A cause that is already a LinkageError is returned as is, without wrapping.
            if(exception.getCause() instanceof LinkageError)
                return (LinkageError)exception.getCause();
            // IncompatibleClassChangeError is the fallback; the checks below replace it with a
            // more specific subtype when one applies.
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if(exception instanceof IllegalAccessException)
                error = new IllegalAccessError(exception.getMessage());
            if(exception instanceof NoSuchMethodException)
                error = new NoSuchMethodError(exception.getMessage());
            if(exception instanceof NoSuchFieldException)
                error = new NoSuchFieldError(exception.getMessage());
            // For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError with
            // the same message, whose cause is that exception.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        // Rethrows any throwable unchanged without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrow(Throwable throwable)
            throws T
        {
            // Erasure turns the cast into Throwable, so the original object is thrown unchecked
            // and the method never returns.
            throw (T)throwable;
        }

        /**
         * A cached failure is thrown again on every read, so a cell that once failed stays failed.
         */
        Object get()
        {
            if(error != null)
                throw error;
            else
                return value;
        }

        /**
         * Only the first keep for a cell stores anything; racing threads read back that same
         * stored Linkage and drop their own.
         */
        static Linkage keep(int cell, Object value, LinkageError error)
        {
            // compareAndSet succeeds only while the slot is null.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * The linked CallSite or MethodHandle, or null when error is set.
         */
        final Object value;
        final LinkageError error;
        /**
         * 17 slots, indices 0 to 16: cells 0 to 14 cover the constructor and the six callbacks in
         * site and handle pairs, plus the shared bootstrap in 1; cells 15 and 16 cover
         * initialization.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(17);

        /**
         * Exactly one of value and error is meant to be non-null; get checks error first.
         */
        Linkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }
    }

}
