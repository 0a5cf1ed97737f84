/*
 * Adapts a SendMultipartSmsResult to the ICarrierMessagingCallback it was built with:
 * onReceiveResult passes the result's send status and message references to
 * onSendMultipartSmsComplete. The two-argument constructor and onReceiveResult do not run their
 * bodies directly. Each calls a static helper that, on first use, links a java.lang.invoke call
 * site through InvokeDynamicSupport.bootstrap, handing it a handle to the matching private
 * $$robo$$ method, and then invokes the site's target. The __robo_data__ object comes from a
 * separate site linked through InvokeDynamicSupport.bootstrapInit. Every handle and site, or the
 * LinkageError met while making it, is stored once in the nested Linkage cells and reused by later
 * calls.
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
 * Implementation of {@link CarrierMessagingService.ResultCallback} for {@code SendMultipartSmsResult} that
 * calls {@link ICarrierMessagingCallback#onSendMultipartSmsComplete(int, int[])} on a result.
 */
public class CarrierMessagingService$ICarrierMessagingWrapper$4 implements CarrierMessagingService.ResultCallback<CarrierMessagingService.SendMultipartSmsResult>, ShadowedObject {
   /**
    * Holds what the initializing call site returned for this instance, and $$robo$getData hands it
    * back; transient, so Java serialization leaves it out.
    */
   public transient Object __robo_data__;
   /**
    * Receives each result; the two-argument constructor sets it, and after the no-argument
    * constructor it stays null.
    */
   ICarrierMessagingCallback callback;
   CarrierMessagingService.ICarrierMessagingWrapper wrapper;

   /**
    * Empty, so the constructor call site ends at a method that changes nothing; the fields are
    * already assigned in the constructor before that call.
    */
   private void $$robo$$android_service_carrier_CarrierMessagingService_ICarrierMessagingWrapper_4$__constructor__(CarrierMessagingService.ICarrierMessagingWrapper wrapper, ICarrierMessagingCallback callback) {
   }

   /**
    * Target handle for the onReceiveResult site; a RemoteException thrown by the callback reaches
    * the public onReceiveResult unchanged because Linkage.pass rethrows it without wrapping.
    */
   private final void $$robo$$android_service_carrier_CarrierMessagingService_ICarrierMessagingWrapper_4$onReceiveResult(CarrierMessagingService.SendMultipartSmsResult result) throws RemoteException {
      this.callback.onSendMultipartSmsComplete(result.getSendStatus(), result.getMessageRefs());
   }

   /**
    * Instance form of the constructor hook; the constructor calls the static three-argument
    * overload instead, which reaches the same empty body through a handle.
    */
   private void __constructor__(CarrierMessagingService.ICarrierMessagingWrapper wrapper, ICarrierMessagingCallback callback) {
      $$robo$$android_service_carrier_CarrierMessagingService_ICarrierMessagingWrapper_4$__constructor__(wrapper, callback);
   }

   /**
    * Order matters: fields first, then $$robo$init fills __robo_data__, then the constructor site
    * runs, so anything it reaches already sees wrapper, callback and the data object.
    */
   CarrierMessagingService$ICarrierMessagingWrapper$4(final CarrierMessagingService.ICarrierMessagingWrapper wrapper, final ICarrierMessagingCallback callback) {
      this.wrapper = wrapper;
      this.callback = callback;
      $$robo$init();
      __constructor__(this, wrapper, callback);
   }

   /**
    * Passes this explicitly because the site's type takes the instance as its first parameter.
    */
   @Override
   public void onReceiveResult(CarrierMessagingService.SendMultipartSmsResult result)
         throws RemoteException {
      onReceiveResult(this, result);
   }

   /**
    * Sets up only the data object; wrapper and callback stay null.
    */
   public CarrierMessagingService$ICarrierMessagingWrapper$4() { $$robo$init(); }

   /**
    * Both constructors call this; the null check means a non-null data object is never replaced,
    * while a null return lets a later call try again.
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
   private static void __constructor__(final CarrierMessagingService$ICarrierMessagingWrapper$4 receiver, final CarrierMessagingService.ICarrierMessagingWrapper wrapper, final ICarrierMessagingCallback callback) {
      // Once cell 0 holds a Linkage, later constructions skip the bootstrap entirely.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            // bootstrapHandle() and constructorHandle() rethrow their own cached LinkageErrors,
            // and the catch below stores that error in cell 0 too, so one failed lookup makes
            // every later construction fail with the same error.
            linked = Linkage.keep(0,
                  Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0),
                  null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      // invokeExact needs the static argument types to equal the site type ($4,
      // ICarrierMessagingWrapper, ICarrierMessagingCallback)void, which Linkage.site checked when
      // the site was linked.
      try {
         ((CallSite) linked.get()).getTarget().invokeExact(receiver, wrapper, callback);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * The bootstrap handle is kept in cell 1 and shared by the constructor and onReceiveResult
    * sites.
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
    * sites pass 0 for the trailing int.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
            int.class };
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType constructorSiteType() {
      Class<?>[] parameters = { CarrierMessagingService$ICarrierMessagingWrapper$4.class,
            CarrierMessagingService.ICarrierMessagingWrapper.class, ICarrierMessagingCallback.class };
      return MethodType.methodType(void.class, parameters);
   }

   /**
    * findSpecial with this class as caller adds the receiver in front, so
    * (ICarrierMessagingWrapper, ICarrierMessagingCallback)void from constructorType becomes ($4,
    * ICarrierMessagingWrapper, ICarrierMessagingCallback)void, equal to constructorSiteType.
    */
   private static MethodHandle constructorHandle() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2,
                  MethodHandles.lookup()
                  .findSpecial(CarrierMessagingService$ICarrierMessagingWrapper$4.class,
                  "$$robo$$android_service_carrier_CarrierMessagingService_ICarrierMessagingWrapper_4$__constructor__",
                  constructorType(), CarrierMessagingService$ICarrierMessagingWrapper$4.class), null);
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
    * Same linking scheme as the static __constructor__, using cells 3 and 4 and sharing cell 1.
    */
   private static void onReceiveResult(final CarrierMessagingService$ICarrierMessagingWrapper$4 receiver, final CarrierMessagingService.SendMultipartSmsResult result) {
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
      Class<?>[] parameters = { CarrierMessagingService$ICarrierMessagingWrapper$4.class,
            CarrierMessagingService.SendMultipartSmsResult.class };
      return MethodType.methodType(void.class, parameters);
   }

   /**
    * The lookup type (SendMultipartSmsResult)void gains the receiver and becomes ($4,
    * SendMultipartSmsResult)void, which equals onReceiveResultSiteType.
    */
   private static MethodHandle onReceiveResultHandle() {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4,
                  MethodHandles.lookup()
                  .findSpecial(CarrierMessagingService$ICarrierMessagingWrapper$4.class,
                  "$$robo$$android_service_carrier_CarrierMessagingService_ICarrierMessagingWrapper_4$onReceiveResult",
                  onReceiveResultType(), CarrierMessagingService$ICarrierMessagingWrapper$4.class), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(4, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType onReceiveResultType() {
      Class<?>[] parameters = { CarrierMessagingService.SendMultipartSmsResult.class };
      return MethodType.methodType(void.class, parameters);
   }

   /**
    * Links the per-instance data site in cell 5; unlike the other two sites it gets no target
    * handle, and its target returns Object.
    */
   private static Object initializing(final CarrierMessagingService$ICarrierMessagingWrapper$4 receiver) {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            // Only lookup, name and type are passed, matching the three parameters of
            // bootstrapInitType.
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
      Class<?>[] parameters = { CarrierMessagingService$ICarrierMessagingWrapper$4.class };
      return MethodType.methodType(Object.class, parameters);
   }

   // Caches each linked value, or the linkage error, once per cell.
   private static final class Linkage {
      /**
       * Seven slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3
       * onReceiveResult site, 4 its handle, 5 initializing site, 6 bootstrapInit handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
      /**
       * Null whenever error is set, because every failed link is kept with a null value.
       */
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet fills only an empty cell, so if two threads link at once, the first stored
       * Linkage wins and both get it back; a stored value is never replaced by a later error.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * A stored error is thrown again on every call, the same instance each time.
       */
      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      /**
       * arguments[0] is the Lookup, [1] the name and [2] the expected MethodType; the result is
       * rejected unless it is a CallSite whose target type equals arguments[2].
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
       * Requires a bootstrap taking at least two parameters with Lookup first, invokes it, and
       * passes the result through an identity handle for the class in arguments[2], which casts it
       * to that type.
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
       * A LinkageError cause is returned as is; otherwise IllegalAccessException maps to
       * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
       * NoSuchFieldError, and anything else to IncompatibleClassChangeError.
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
         // The new error's cause is the original cause if there is one, else the exception itself;
         // e.g. a NoSuchMethodException with no cause becomes a NoSuchMethodError caused by that
         // exception.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * The unchecked cast to T lets a checked exception leave without a throws clause; the method
       * never returns, and its RuntimeException return type lets callers write throw
       * Linkage.pass(...).
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
