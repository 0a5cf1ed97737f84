/*
 * Passes each send-SMS result given to this ICarrierMessagingWrapper callback on to the stored
 * ICarrierMessagingCallback, as onSendSmsComplete with the result's send status and message
 * reference. Construction and onReceiveResult run through call sites that Robolectric's
 * InvokeDynamicSupport bootstraps, and each call site targets a private method of this class. The
 * nested Linkage class keeps seven class-wide slots, filled lazily, so each handle or call site is
 * resolved once and shared by every instance. If resolution fails, the error is stored and thrown
 * again on each later attempt. The two-argument constructor assigns the fields, creates the
 * instance's data object, and then invokes the constructor call site.
 */
package android.service.carrier;

import android.os.RemoteException;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class CarrierMessagingService$ICarrierMessagingWrapper$3
   implements CarrierMessagingService.ResultCallback<CarrierMessagingService.SendSmsResult>, ShadowedObject
{


    android.service.carrier.CarrierMessagingService.ICarrierMessagingWrapper this$1;
    /**
     * Target of onSendSmsComplete; remains null after the no-argument constructor, because only
     * the two-argument constructor sets it.
     */
    android.service.carrier.ICarrierMessagingCallback val$callback;

    @Override
    public void onReceiveResult(CarrierMessagingService.SendSmsResult result)
        throws RemoteException
    {
        // Routes the call through call-site slot 3, so the target chosen by Robolectric's
        // bootstrap is what runs.
        invokeOnReceiveResult(this, result);
    }

    /**
     * Empty body reached through the handle in slot 2; by the time it runs the fields are already
     * set.
     */
    private void $$robo$$android_service_carrier_CarrierMessagingService_ICarrierMessagingWrapper_3$__constructor__(android.service.carrier.CarrierMessagingService.ICarrierMessagingWrapper wrapper, android.service.carrier.ICarrierMessagingCallback callback)
    {
    }

    private final void $$robo$$android_service_carrier_CarrierMessagingService_ICarrierMessagingWrapper_3$onReceiveResult(CarrierMessagingService.SendSmsResult result)
        throws RemoteException
    {
        // Example: send status 1 and message ref 42 produce callback.onSendSmsComplete(1, 42); a
        // RemoteException from the callback is propagated.
        val$callback.onSendSmsComplete(result.getSendStatus(), result.getMessageRef());
    }

    private void __constructor__(android.service.carrier.CarrierMessagingService.ICarrierMessagingWrapper wrapper, android.service.carrier.ICarrierMessagingCallback callback)
    {
        $$robo$$android_service_carrier_CarrierMessagingService_ICarrierMessagingWrapper_3$__constructor__(wrapper, callback);
    }

    CarrierMessagingService$ICarrierMessagingWrapper$3(android.service.carrier.CarrierMessagingService.ICarrierMessagingWrapper wrapper, android.service.carrier.ICarrierMessagingCallback callback)
    {
        // Assigned before the data object exists and before the bound constructor target receives
        // the instance.
        this.this$1 = wrapper;
        this.val$callback = callback;
        // Must come before invokeConstructor so the data object is present when the constructor
        // call site runs.
        this.$$robo$init();
        invokeConstructor(this, wrapper, callback);
    }

    public CarrierMessagingService$ICarrierMessagingWrapper$3()
    {
        // this$1 and val$callback stay null here; only the per-instance data is set.
        this.$$robo$init();
    }

    protected void $$robo$init()
    {


        // Skips initialization when data already exists, so a second call keeps the first object.
        if (__robo_data__ == null){
            __robo_data__ = invokeInitializing(this);
        }

    }
    public java.lang.Object $$robo$getData()
    {


        return __robo_data__;
    }
    /**
     * Excluded from Java serialization by transient; holds the value invokeInitializing returned.
     */
    public transient java.lang.Object __robo_data__;

    // Runs the original constructor body through Robolectric's dynamic dispatch.
    private static void invokeConstructor(CarrierMessagingService$ICarrierMessagingWrapper$3 instance, CarrierMessagingService.ICarrierMessagingWrapper wrapper, ICarrierMessagingCallback callback) {
    Linkage linkage;

    // Slot 0 is class-wide, so only the first construction links the call site.
    linkage = Linkage.cells.get(0);
    if (linkage == null)
      try {
        // Passes lookup, name, full type with the receiver, target handle and a trailing 0 in
        // bootstrapType's order. A LinkageError cached in slot 1 or 2 surfaces here and is cached
        // in slot 0 by the catch below.
        linkage = Linkage.keep(0, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError linkageError) {
        // The stored error makes every later construction fail the same way without relinking.
        linkage = Linkage.keep(0, null, linkageError);
      }  
    // invokeExact requires (instance, wrapper, callback) returning void to equal constructorType;
    // link has already verified the target's type.
    try {
      ((CallSite)linkage.get()).getTarget().invokeExact(instance, wrapper, callback);
    } catch (Throwable thrown) {
      // pass throws the original throwable unchanged; the IllegalAccessError type argument only
      // satisfies the compiler.
      throw Linkage.<IllegalAccessError>pass(thrown);
    } 
  }




    private static MethodHandle bootstrapHandle() {
    Linkage linkage;
    MethodHandle handle;
    
    // Slot 1 keeps the InvokeDynamicSupport.bootstrap handle, which the constructor and
    // onReceiveResult call sites both use.
    linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
        linkage = Linkage.keep(1, handle, null);
      } catch (ReflectiveOperationException reflectiveException) {
        // failure maps the reflective exception to a LinkageError so the slot can store it.
        linkage = Linkage.keep(1, null, Linkage.failure(reflectiveException));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(1, null, linkageError);
      } 
    }
    return (MethodHandle)linkage.get();
  }





  private static MethodType bootstrapType() {
    // Matches the order link supplies: Lookup, name, MethodType, target MethodHandle, int.
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class });
  }



  private static MethodType constructorType() {
    // Starts with the receiver because the call site is invoked with the instance as an explicit
    // argument; link checks the target's type against this.
    return MethodType.methodType(void.class, new Class[] { CarrierMessagingService$ICarrierMessagingWrapper$3.class, CarrierMessagingService.ICarrierMessagingWrapper.class, ICarrierMessagingCallback.class });
  }



  private static MethodHandle constructorHandle() {
    Linkage linkage;
    MethodHandle handle;

    linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        // findSpecial with this class as caller binds the private method directly, and the handle
        // gains a leading receiver parameter, giving constructorType.
        handle = MethodHandles.lookup().findSpecial(CarrierMessagingService$ICarrierMessagingWrapper$3.class, "$$robo$$android_service_carrier_CarrierMessagingService_ICarrierMessagingWrapper_3$__constructor__", constructorParamsType(), CarrierMessagingService$ICarrierMessagingWrapper$3.class);
        linkage = Linkage.keep(2, handle, null);
      } catch (ReflectiveOperationException reflectiveException) {
        linkage = Linkage.keep(2, null, Linkage.failure(reflectiveException));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(2, null, linkageError);
      }
    }
    return (MethodHandle)linkage.get();
  }

  private static MethodType constructorParamsType() {
    // The receiver is left out because findSpecial prepends it.
    return MethodType.methodType(void.class, new Class[] { CarrierMessagingService.ICarrierMessagingWrapper.class, ICarrierMessagingCallback.class });
  }


  private static void invokeOnReceiveResult(CarrierMessagingService$ICarrierMessagingWrapper$3 instance, CarrierMessagingService.SendSmsResult result) {
    Linkage linkage;
    // Slot 3 stores the onReceiveResult call site, and slot 4 stores its target handle.
    linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "onReceiveResult", onReceiveResultType(), onReceiveResultHandle(), 0), null);
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(3, null, linkageError);
      }
    }
    // The static argument types must exactly match onReceiveResultType; a checked RemoteException
    // from the callback passes through unchanged.
    try {
      ((CallSite)linkage.get()).getTarget().invokeExact(instance, result);
    } catch (Throwable thrown) {
      throw Linkage.<IllegalAccessError>pass(thrown);
    }
  }
  private static MethodType onReceiveResultType() {
    return MethodType.methodType(void.class, new Class[] { CarrierMessagingService$ICarrierMessagingWrapper$3.class, CarrierMessagingService.SendSmsResult.class });
  }

  private static MethodHandle onReceiveResultHandle() {
    MethodHandle handle = null;
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        // Binds the private forwarding method; with the receiver added, its type is (instance,
        // SendSmsResult)void.
        handle = MethodHandles.lookup().findSpecial(CarrierMessagingService$ICarrierMessagingWrapper$3.class, "$$robo$$android_service_carrier_CarrierMessagingService_ICarrierMessagingWrapper_3$onReceiveResult", onReceiveResultParamsType(), CarrierMessagingService$ICarrierMessagingWrapper$3.class);
        linkage = Linkage.keep(4, handle, null);
      } 
      catch (ReflectiveOperationException exception) {
        linkage = Linkage.keep(4, null, Linkage.failure(exception));
      } 
      catch (LinkageError exception) {
      linkage = Linkage.keep(4, null, exception);
      }

    }
    return (MethodHandle)linkage.get();
  }

  private static MethodType onReceiveResultParamsType() {
  return MethodType.methodType(void.class, new Class[] {CarrierMessagingService.SendSmsResult.class});
  }


  private static Object invokeInitializing(CarrierMessagingService$ICarrierMessagingWrapper$3 instance) {
    // Slot 5 stores the call site that creates each instance's data object.
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null)
      try {
        // bootstrapInit takes only lookup, name and type, so no target handle or trailing int is
        // passed.
        Object callSite = Linkage.link(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType());
        linkage = Linkage.keep(5, callSite, null);
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(5, null, linkageError);
      }  
    try {
      // The cast makes the invokeExact return type Object, as initializingType requires.
      return (Object)((CallSite)linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.<IllegalAccessError>pass(thrown);
    } 
  }

  private static MethodHandle bootstrapInitHandle() {
    MethodHandle handle = null;
    // Slot 6 stores the InvokeDynamicSupport.bootstrapInit handle.
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType());
        linkage = Linkage.keep(6, handle, null);
      } 
      catch (ReflectiveOperationException exception) {
        linkage = Linkage.keep(6, null, Linkage.failure(exception));
      } 
      catch (LinkageError exception) {
      linkage = Linkage.keep(6, null, exception);
      }

    }
    return (MethodHandle)linkage.get();
  }

  private static MethodType bootstrapInitType() {
  return MethodType.methodType(CallSite.class, new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  private static MethodType initializingType() {
  return MethodType.methodType(Object.class, new Class[] {CarrierMessagingService$ICarrierMessagingWrapper$3.class});
  }


  // Caches each linked call site or handle once per slot, remembering a linkage failure instead.
  private static final class Linkage {
    /**
     * Call sites live in slots 0, 3 and 5, bootstrap handles in 1 and 6, and target handles in 2
     * and 4; null means not linked yet.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7); final Object value; final LinkageError error;
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    static Linkage keep(int cell, Object value, LinkageError error) {
      // Only the first compareAndSet succeeds; every caller then reads the stored entry, so racing
      // threads all end up with the same value or error.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }
    Object get() {
      // Throwing the stored error on every get keeps a failed slot from being retried.
      if (this.error != null)
        throw this.error; 
      return this.value;
    }

    static Object link(MethodHandle bootstrap, Object... arguments) {
      Object object;
      try {
        object = bootstrap.invokeWithArguments(arguments);
        // A non-CallSite result is rejected, and the catch below wraps the exception in
        // BootstrapMethodError.
        if (!(object instanceof CallSite))
          throw new ClassCastException(); 
        // arguments[2] is the expected MethodType; a target of another type is refused so later
        // invokeExact calls match.
        if (!((CallSite)object).getTarget().type().equals(arguments[2]))
          throw new WrongMethodTypeException(); 
      } catch (Error error) {
        // Errors are rethrown as they are; other throwables are wrapped in BootstrapMethodError.
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      } 
      return object;
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // The bootstrap must take at least two parameters with Lookup first.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError(); 
        // An identity handle for the class in arguments[2] converts the bootstrap's result to that
        // type or throws.
        return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      } 
    }
    static LinkageError failure(ReflectiveOperationException thrown) {
      // A LinkageError cause is returned directly.
      if (thrown.getCause() instanceof LinkageError)
        return (LinkageError)thrown.getCause(); 
      // Starts as IncompatibleClassChangeError and is narrowed below. Example: an
      // IllegalAccessException with no cause becomes an IllegalAccessError with that exception as
      // its cause.
      LinkageError linkageError = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException)
        linkageError = new IllegalAccessError(thrown.getMessage()); 
      if (thrown instanceof NoSuchMethodException)
        linkageError = new NoSuchMethodError(thrown.getMessage()); 
      if (thrown instanceof NoSuchFieldException)
        linkageError = new NoSuchFieldError(thrown.getMessage()); 
      // Uses the exception's cause when it has one, otherwise the exception itself.
      linkageError.initCause((thrown.getCause() == null) ? thrown : thrown.getCause());
      return linkageError;
    }
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // The unchecked cast lets any throwable leave unchanged, so this method never returns
      // normally.
      throw (T)thrown;
    } }
}
