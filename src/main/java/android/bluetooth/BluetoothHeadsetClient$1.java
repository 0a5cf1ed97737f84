/*
 * Reacts to Bluetooth adapter state changes for the enclosing BluetoothHeadsetClient. When the
 * adapter goes down it clears the outer mService and unbinds mConnection; when it comes up with no
 * service held it calls the outer doBind. The constructor and onBluetoothStateChange do not run
 * their logic directly. Each one gets a call site from Robolectric's InvokeDynamicSupport
 * bootstrap, passes it a handle to the matching $$robo$$ body, and invokes the site's target.
 * Linked call sites, method handles and linkage errors are cached once per class in the Linkage
 * cells, so the first call links and later calls reuse the result.
 */
package android.bluetooth;

import android.content.Intent;
import android.util.Log;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Keeps the outer client in this$0 and a per-instance Robolectric data object in __robo_data__,
 * which $$robo$getData returns for ShadowedObject.
 */
public class BluetoothHeadsetClient$1
extends IBluetoothStateChangeCallback.Stub
implements ShadowedObject {
   /**
    * Set by $$robo$init from the init call site. Being transient, it is left out of Java
    * serialization.
    */
   public transient Object __robo_data__;
   /**
    * Outer client whose mConnection lock, mService, mContext and doBind the state callback uses.
    */
   BluetoothHeadsetClient this$0;

   private void __constructor__(BluetoothHeadsetClient outer) {
      this.$$robo$$android_bluetooth_BluetoothHeadsetClient_1$__constructor__(outer);
   }

   private void $$robo$$android_bluetooth_BluetoothHeadsetClient_1$__constructor__(BluetoothHeadsetClient outer) {
   }

   /**
    * this$0 and __robo_data__ are both set before the constructor call site runs, so its target
    * gets a fully set-up object.
    */
   BluetoothHeadsetClient$1(BluetoothHeadsetClient outer) {
      this.this$0 = outer;
      $$robo$init();
      constructSite(this, outer);
   }

   /**
    * Runs the constructor body through cell 0. On first use it asks the bootstrap for a site typed
    * (BluetoothHeadsetClient$1, BluetoothHeadsetClient)void, passing the handle of the $$robo$$
    * constructor and 0. If linking throws a LinkageError, that error is cached instead, so every
    * later call rethrows it.
    */
   private static void constructSite(BluetoothHeadsetClient$1 self, BluetoothHeadsetClient outer) {
      Linkage linked = Linkage.cells.get(0);
      if(linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      // invokeExact needs exactly (self, outer) with a void result, matching constructorType. Any
      // Throwable from the target is rethrown unchanged through pass.
      try {
         ((CallSite)linked.get()).getTarget().invokeExact(self, outer);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Finds the static InvokeDynamicSupport.bootstrap method, cached in cell 1 and shared by the
    * constructor and state-change sites. A reflective failure is cached as the matching
    * LinkageError from failure.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if(linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      // Lookup, name, call type, target handle and int, in the order site passes them.
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType constructorType() {
      Class[] parameters = new Class[]{BluetoothHeadsetClient$1.class, BluetoothHeadsetClient.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * findSpecial with this class as caller binds the private body without virtual dispatch. The
    * handle gains a leading receiver, so it is typed (BluetoothHeadsetClient$1,
    * BluetoothHeadsetClient)void.
    */
   private static MethodHandle constructorHandle() {
      Linkage linked = Linkage.cells.get(2);
      if(linked == null) {
         try {
            linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(BluetoothHeadsetClient$1.class, "$$robo$$android_bluetooth_BluetoothHeadsetClient_1$__constructor__", constructorImplType(), BluetoothHeadsetClient$1.class), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(2, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType constructorImplType() {
      Class[] parameters = new Class[]{BluetoothHeadsetClient.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * Follows the constructSite pattern for onBluetoothStateChange, using cell 3 for the site and
    * cell 4 for the body handle.
    */
   private static void stateChangeSite(BluetoothHeadsetClient$1 self, boolean up) {
      Linkage linked = Linkage.cells.get(3);
      if(linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onBluetoothStateChange", stateChangeType(), stateChangeHandle(), 0), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }

      try {
         ((CallSite)linked.get()).getTarget().invokeExact(self, up);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType stateChangeType() {
      Class[] parameters = new Class[]{BluetoothHeadsetClient$1.class, Boolean.TYPE};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   private static MethodHandle stateChangeHandle() {
      Linkage linked = Linkage.cells.get(4);
      if(linked == null) {
         try {
            linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(BluetoothHeadsetClient$1.class, "$$robo$$android_bluetooth_BluetoothHeadsetClient_1$onBluetoothStateChange", stateChangeImplType(), BluetoothHeadsetClient$1.class), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(4, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType stateChangeImplType() {
      Class[] parameters = new Class[]{Boolean.TYPE};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * Links the "initializing" site in cell 5 through bootstrapInit. Its three-argument form takes
    * no target handle. The method returns whatever Object the target gives for this instance.
    */
   private static Object initSite(BluetoothHeadsetClient$1 self) {
      Linkage linked = Linkage.cells.get(5);
      if(linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }

      try {
         return ((CallSite)linked.get()).getTarget().invokeExact(self);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle initBootstrapHandle() {
      Linkage linked = Linkage.cells.get(6);
      if(linked == null) {
         try {
            linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(6, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType initBootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType initType() {
      Class[] parameters = new Class[]{BluetoothHeadsetClient$1.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Both branches lock on the outer mConnection and log any Exception instead of throwing it, so
    * a failed unbind or bind never reaches the caller.
    */
   private final void $$robo$$android_bluetooth_BluetoothHeadsetClient_1$onBluetoothStateChange(boolean on) {
      Log.d("BluetoothHeadsetClient", "onBluetoothStateChange: up=" + on);
      // Adapter down: mService is cleared before unbinding, so the outer client holds no service
      // even if unbindService throws.
      if(!on) {
         synchronized(this.this$0.mConnection) {
            try {
               this.this$0.mService = null;
               this.this$0.mContext.unbindService(this.this$0.mConnection);
            } catch (Exception e) {
               Log.e("BluetoothHeadsetClient", "", e);
            }
         }
      } else {
         synchronized(this.this$0.mConnection) {
            try {
               // Adapter up: it binds only when no service is held, so a repeated up event while
               // connected does nothing.
               if(this.this$0.mService == null) {
                  Intent i = new Intent(IBluetoothHeadsetClient.class.getName());
                  this.this$0.doBind();
               }
            } catch (Exception e) {
               Log.e("BluetoothHeadsetClient", "", e);
            }
         }
      }

   }

   /**
    * Called on each state change. It routes through the call site rather than calling the body
    * directly.
    */
   public void onBluetoothStateChange(boolean on) {
      stateChangeSite(this, on);
   }

   public Object $$robo$getData() {
      return this.__robo_data__;
   }

   /**
    * Only sets up __robo_data__. this$0 stays null and no constructor call site runs.
    */
   public BluetoothHeadsetClient$1() {
      this.$$robo$init();
   }

   /**
    * The null check keeps the first data object if this is called again.
    */
   protected void $$robo$init() {
      if(this.__robo_data__ == null) {
         this.__robo_data__ = initSite(this);
      }

   }

   // Caches each linked call site or method handle, or the error linking it, per cell.
   private static final class Linkage {
      /**
       * The seven cells hold: 0 and 3 the named call sites, 1 and 6 the bootstrap handles, 2 and 4
       * the body handles, and 5 the init call site.
       */
      final Object value;
      final LinkageError error;
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet from null lets only the first of racing threads store an entry. Every caller
       * then returns that stored entry, so all threads share one value or one error.
       */
      static Linkage keep(int n, Object value, LinkageError error) {
         cells.compareAndSet(n, null, new Linkage(value, error));
         return cells.get(n);
      }

      /**
       * Rethrows a cached error on every call, so a failed link is never retried.
       */
      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Invokes the bootstrap with args. The result must be a CallSite whose target type equals
       * args[2], the declared call type; for the state-change site that is
       * (BluetoothHeadsetClient$1, boolean)void. Errors propagate as they are, and any other
       * throwable is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object site = bootstrap.invokeWithArguments(args);
            if(!(site instanceof CallSite)) {
               throw new ClassCastException();
            } else if(!((CallSite)site).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return site;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A LinkageError cause is returned as is. Otherwise NoSuchMethodException becomes
       * NoSuchMethodError, IllegalAccessException becomes IllegalAccessError, NoSuchFieldException
       * becomes NoSuchFieldError, and anything else becomes IncompatibleClassChangeError, keeping
       * the cause or the exception itself.
       */
      static LinkageError failure(ReflectiveOperationException e) {
         if(e.getCause() instanceof LinkageError) {
            return (LinkageError)e.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if(e instanceof IllegalAccessException) {
               error = new IllegalAccessError(e.getMessage());
            }

            if(e instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(e.getMessage());
            }

            if(e instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(e.getMessage());
            }

            error.initCause(e.getCause() == null?e:e.getCause());
            return error;
         }
      }

      /**
       * Throws e unchanged while Java's type checks treat it as unchecked. T is erased, so the
       * cast does nothing at run time, and callers write throw pass(e) only to end the flow.
       */
      static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
         throw (T)e;
      }
   }
}
