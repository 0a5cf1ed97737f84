/*
 * Adapts a SendMmsResult to the ICarrierMessagingCallback given at construction: onReceiveResult
 * hands the result's send status and send-conf PDU bytes to onSendMmsComplete. The two-argument
 * constructor and onReceiveResult each delegate to a static helper. On first use that helper links
 * a java.lang.invoke call site through InvokeDynamicSupport.bootstrap, supplying a handle to the
 * matching private $$robo$$ method, and then invokes the site's target. $$robo$init fills
 * __robo_data__ from a third site linked through InvokeDynamicSupport.bootstrapInit. Each handle
 * and site, or the LinkageError raised while building it, is cached once in the nested Linkage
 * cells and reused by later calls.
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

/**
 * Implementation of {@link CarrierMessagingService.ResultCallback} for {@code SendMmsResult} that calls
 * {@link ICarrierMessagingCallback#onSendMmsComplete(int, byte[])} on a result.
 */
public class CarrierMessagingService$ICarrierMessagingWrapper$5 implements CarrierMessagingService.ResultCallback<CarrierMessagingService.SendMmsResult>, ShadowedObject {
   /**
    * Holds the value the initializing call site returned for this instance; $$robo$getData returns
    * it, and transient keeps it out of Java serialization.
    */
   public transient Object __robo_data__;
   /**
    * Target of every result; the no-argument constructor leaves it null.
    */
   ICarrierMessagingCallback callback;
   CarrierMessagingService.ICarrierMessagingWrapper wrapper;

   /**
    * Has no body, so the constructor call site reaches a method that does nothing; wrapper and
    * callback are assigned in the constructor before that call.
    */
   private void $$robo$$android_service_carrier_CarrierMessagingService_ICarrierMessagingWrapper_5$__constructor__(CarrierMessagingService.ICarrierMessagingWrapper wrapper, ICarrierMessagingCallback callback) {
   }

   /**
    * Target handle for the onReceiveResult site; a RemoteException from the callback passes
    * through Linkage.pass and reaches the public onReceiveResult unwrapped.
    */
   private final void $$robo$$android_service_carrier_CarrierMessagingService_ICarrierMessagingWrapper_5$onReceiveResult(CarrierMessagingService.SendMmsResult result) throws RemoteException {
      this.callback.onSendMmsComplete(result.getSendStatus(), result.getSendConfPdu());
   }

   /**
    * Instance constructor hook; the constructor uses the static overload, which reaches the same
    * empty body through constructorHandle.
    */
   private void __constructor__(CarrierMessagingService.ICarrierMessagingWrapper wrapper, ICarrierMessagingCallback callback) {
      $$robo$$android_service_carrier_CarrierMessagingService_ICarrierMessagingWrapper_5$__constructor__(wrapper, callback);
   }

   /**
    * Fields are set, then $$robo$init creates the data object, then the constructor site runs, so
    * whatever it reaches sees all three already in place.
    */
   CarrierMessagingService$ICarrierMessagingWrapper$5(final CarrierMessagingService.ICarrierMessagingWrapper wrapper, final ICarrierMessagingCallback callback) {
      this.wrapper = wrapper;
      this.callback = callback;
      $$robo$init();
      __constructor__(this, wrapper, callback);
   }

   /**
    * The instance goes in as the first argument because the site's type begins with the receiver.
    */
   @Override
   public void onReceiveResult(CarrierMessagingService.SendMmsResult result)
         throws RemoteException {
      onReceiveResult(this, result);
   }

   /**
    * Creates only the data object; wrapper and callback remain null.
    */
   public CarrierMessagingService$ICarrierMessagingWrapper$5() { $$robo$init(); }

   /**
    * A non-null __robo_data__ is never replaced, so repeated calls are harmless; if initializing
    * returned null, the next call tries again.
    */
   protected void $$robo$init() {
      if (__robo_data__ == null) {
         __robo_data__ = initializing(this);
      }
   }

   @Override
   public Object $$robo$getData() {
      return __robo_data__;
   }

   // Dispatches the constructor body through a lazily bootstrapped call site.
   private static void __constructor__(final CarrierMessagingService$ICarrierMessagingWrapper$5 receiver, final CarrierMessagingService.ICarrierMessagingWrapper wrapper, final ICarrierMessagingCallback callback) {
      // After cell 0 is filled, no later construction bootstraps again.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            // A cached LinkageError rethrown by bootstrapHandle() or constructorHandle() is caught
            // below and stored in cell 0 as well, so every later construction fails with that same
            // error.
            linked = Linkage.keep(0,
                  Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0),
                  null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      // invokeExact needs the static argument types to equal ($5, ICarrierMessagingWrapper,
      // ICarrierMessagingCallback)void, which Linkage.site verified against the target type.
      try {
         ((CallSite) linked.get()).getTarget().invokeExact(receiver, wrapper, callback);
      } catch (Throwable thrown) {
         // Any Throwable, checked or not, leaves without being wrapped.
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 1 holds this handle, shared by the constructor and onReceiveResult sites.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1,
                  MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   /**
    * Matches bootstrap(Lookup, String, MethodType, MethodHandle, int) returning CallSite; both
    * sites pass 0 as the int.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
            int.class };
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType constructorSiteType() {
      Class<?>[] parameters = { CarrierMessagingService$ICarrierMessagingWrapper$5.class,
            CarrierMessagingService.ICarrierMessagingWrapper.class, ICarrierMessagingCallback.class };
      return MethodType.methodType(void.class, parameters);
   }

   /**
    * Because findSpecial uses this class as caller, the receiver is added first:
    * (ICarrierMessagingWrapper, ICarrierMessagingCallback)void becomes ($5,
    * ICarrierMessagingWrapper, ICarrierMessagingCallback)void, matching constructorSiteType.
    */
   private static MethodHandle constructorHandle() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2,
                  MethodHandles.lookup()
                  .findSpecial(CarrierMessagingService$ICarrierMessagingWrapper$5.class,
                  "$$robo$$android_service_carrier_CarrierMessagingService_ICarrierMessagingWrapper_5$__constructor__",
                  constructorType(), CarrierMessagingService$ICarrierMessagingWrapper$5.class), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(2, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType constructorType() {
      Class<?>[] parameters = { CarrierMessagingService.ICarrierMessagingWrapper.class,
            ICarrierMessagingCallback.class };
      return MethodType.methodType(void.class, parameters);
   }

   /**
    * Links like the static __constructor__, but uses cells 3 and 4 and shares cell 1.
    */
   private static void onReceiveResult(final CarrierMessagingService$ICarrierMessagingWrapper$5 receiver, final CarrierMessagingService.SendMmsResult result) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3,
                  Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onReceiveResult", onReceiveResultSiteType(), onReceiveResultHandle(), 0),
                  null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }
      try {
         ((CallSite) linked.get()).getTarget().invokeExact(receiver, result);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType onReceiveResultSiteType() {
      Class<?>[] parameters = { CarrierMessagingService$ICarrierMessagingWrapper$5.class,
            CarrierMessagingService.SendMmsResult.class };
      return MethodType.methodType(void.class, parameters);
   }

   /**
    * The lookup type (SendMmsResult)void gains the receiver and becomes ($5, SendMmsResult)void,
    * the same as onReceiveResultSiteType.
    */
   private static MethodHandle onReceiveResultHandle() {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4,
                  MethodHandles.lookup()
                  .findSpecial(CarrierMessagingService$ICarrierMessagingWrapper$5.class,
                  "$$robo$$android_service_carrier_CarrierMessagingService_ICarrierMessagingWrapper_5$onReceiveResult",
                  onReceiveResultType(), CarrierMessagingService$ICarrierMessagingWrapper$5.class), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(4, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType onReceiveResultType() {
      Class<?>[] parameters = { CarrierMessagingService.SendMmsResult.class };
      return MethodType.methodType(void.class, parameters);
   }

   /**
    * Cell 5 caches the data site, which takes no target handle and whose target returns Object.
    */
   private static Object initializing(final CarrierMessagingService$ICarrierMessagingWrapper$5 receiver) {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            // Lookup, name and type are all that is passed, as bootstrapInitType expects.
            linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingSiteType()),
                  null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }
      try {
         return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapInitHandle() {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6,
                  MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(6, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapInitType() {
      Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType initializingSiteType() {
      Class<?>[] parameters = { CarrierMessagingService$ICarrierMessagingWrapper$5.class };
      return MethodType.methodType(Object.class, parameters);
   }

   // Caches each linked value, or the linkage error, once per cell.
   private static final class Linkage {
      /**
       * One slot per cached item: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3
       * onReceiveResult site, 4 its handle, 5 initializing site, 6 bootstrapInit handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
      /**
       * Null whenever error is set, since every failed link is stored with a null value.
       */
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * Only an empty cell is filled, so among racing threads the first stored Linkage is returned
       * to all of them and is never overwritten.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * Once an error is stored, every call throws that same instance again.
       */
      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      /**
       * arguments[2] holds the expected MethodType; the bootstrap's result must be a CallSite
       * whose target type equals it, or linking fails.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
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

      /**
       * Rejects a bootstrap with fewer than two parameters or without Lookup first, then casts its
       * result to the class in arguments[2] through an identity handle.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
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

      /**
       * A LinkageError cause is returned directly; otherwise the exception type selects
       * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
       * IncompatibleClassChangeError for anything else.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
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
         // Example: an IllegalAccessException with no cause yields an IllegalAccessError whose
         // cause is that exception; if the exception has a cause, that cause is used instead.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * Casting to the unchecked T lets checked exceptions escape undeclared; the method never
       * returns, and its RuntimeException return type permits the throw Linkage.pass(...) form.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
