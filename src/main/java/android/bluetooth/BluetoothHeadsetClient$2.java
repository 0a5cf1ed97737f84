/*
 * Serves as the ServiceConnection for the enclosing BluetoothHeadsetClient. On connect it wraps
 * the binder with IBluetoothHeadsetClient.Stub.asInterface, stores it in the outer mService and
 * notifies the outer mServiceListener. On disconnect it clears mService and notifies the listener
 * as well. As in the state callback, each public method reaches its $$robo$$ body only through a
 * call site from the InvokeDynamicSupport bootstrap, linked on first use. Nine Linkage cells cache
 * the results: call sites in 0, 3, 5 and 7, bootstrap handles in 1 and 8, and body handles in 2, 4
 * and 6.
 */
package android.bluetooth;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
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
 * this$0 is the client whose mService and mServiceListener the callbacks update. __robo_data__
 * carries the Robolectric data that $$robo$getData returns.
 */
public class BluetoothHeadsetClient$2
implements ServiceConnection,
ShadowedObject {
   /**
    * Filled once by $$robo$init through the init site in cell 7. It is transient, so Java
    * serialization skips it.
    */
   public transient Object __robo_data__;
   BluetoothHeadsetClient this$0;

   private void __constructor__(BluetoothHeadsetClient outer) {
      this.$$robo$$android_bluetooth_BluetoothHeadsetClient_2$__constructor__(outer);
   }

   private void $$robo$$android_bluetooth_BluetoothHeadsetClient_2$__constructor__(BluetoothHeadsetClient outer) {
   }

   /**
    * The outer reference and the data object are set first, so the constructor site's target runs
    * on an object that already has both.
    */
   BluetoothHeadsetClient$2(BluetoothHeadsetClient outer) {
      this.this$0 = outer;
      $$robo$init();
      constructSite(this, outer);
   }

   /**
    * Links cell 0 on first use from the bootstrap, the type (BluetoothHeadsetClient$2,
    * BluetoothHeadsetClient)void and the constructor body handle. A LinkageError raised while
    * linking is stored in the cell and thrown again on every later construction.
    */
   private static void constructSite(BluetoothHeadsetClient$2 self, BluetoothHeadsetClient outer) {
      Linkage linked = Linkage.cells.get(0);
      if(linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         ((CallSite)linked.get()).getTarget().invokeExact(self, outer);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 1 holds the static bootstrap handle used by the constructor, connect and disconnect
    * sites. Lookup failures are stored as LinkageErrors through failure.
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
      // These five parameter types must match what site passes: lookup, method name, call type,
      // body handle and the int 0.
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType constructorType() {
      Class[] parameters = new Class[]{BluetoothHeadsetClient$2.class, BluetoothHeadsetClient.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * findSpecial with this class as caller reaches the private constructor body directly. The
    * resulting handle adds the receiver, so it is typed (BluetoothHeadsetClient$2,
    * BluetoothHeadsetClient)void.
    */
   private static MethodHandle constructorHandle() {
      Linkage linked = Linkage.cells.get(2);
      if(linked == null) {
         try {
            linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(BluetoothHeadsetClient$2.class, "$$robo$$android_bluetooth_BluetoothHeadsetClient_2$__constructor__", constructorImplType(), BluetoothHeadsetClient$2.class), null);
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
    * Connect path. Cell 3 caches the site and cell 4 the body handle, and the call type puts the
    * receiver before the ComponentName and IBinder.
    */
   private static void connectedSite(BluetoothHeadsetClient$2 self, ComponentName className, IBinder service) {
      Linkage linked = Linkage.cells.get(3);
      if(linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onServiceConnected", connectedType(), connectedHandle(), 0), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }

      // The exact argument and return types must equal connectedType, or invokeExact throws.
      // Whatever the target throws passes through pass unchanged.
      try {
         ((CallSite)linked.get()).getTarget().invokeExact(self, className, service);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType connectedType() {
      Class[] parameters = new Class[]{BluetoothHeadsetClient$2.class, ComponentName.class, IBinder.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * Binds the private onServiceConnected body. Its two-parameter type becomes three with the
    * leading receiver, matching connectedType.
    */
   private static MethodHandle connectedHandle() {
      Linkage linked = Linkage.cells.get(4);
      if(linked == null) {
         try {
            linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(BluetoothHeadsetClient$2.class, "$$robo$$android_bluetooth_BluetoothHeadsetClient_2$onServiceConnected", connectedImplType(), BluetoothHeadsetClient$2.class), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(4, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType connectedImplType() {
      Class[] parameters = new Class[]{ComponentName.class, IBinder.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * Disconnect path. Cell 5 caches the site and cell 6 the body handle, typed
    * (BluetoothHeadsetClient$2, ComponentName)void.
    */
   private static void disconnectedSite(BluetoothHeadsetClient$2 self, ComponentName className) {
      Linkage linked = Linkage.cells.get(5);
      if(linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onServiceDisconnected", disconnectedType(), disconnectedHandle(), 0), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }

      // Any exception from the disconnect body reaches the caller unwrapped.
      try {
         ((CallSite)linked.get()).getTarget().invokeExact(self, className);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType disconnectedType() {
      Class[] parameters = new Class[]{BluetoothHeadsetClient$2.class, ComponentName.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * Reflective failures here become NoSuchMethodError or IllegalAccessError as appropriate,
    * through failure.
    */
   private static MethodHandle disconnectedHandle() {
      Linkage linked = Linkage.cells.get(6);
      if(linked == null) {
         try {
            linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(BluetoothHeadsetClient$2.class, "$$robo$$android_bluetooth_BluetoothHeadsetClient_2$onServiceDisconnected", disconnectedImplType(), BluetoothHeadsetClient$2.class), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(6, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType disconnectedImplType() {
      Class[] parameters = new Class[]{ComponentName.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * The init site lives in cell 7 and is built by bootstrapInit from cell 8 with no body handle.
    * The Object its target returns becomes __robo_data__.
    */
   private static Object initSite(BluetoothHeadsetClient$2 self) {
      Linkage linked = Linkage.cells.get(7);
      if(linked == null) {
         try {
            linked = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(7, null, error);
         }
      }

      try {
         return ((CallSite)linked.get()).getTarget().invokeExact(self);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * The bootstrapInit lookup is cached separately from bootstrap because it takes only three
    * parameters: lookup, name and type.
    */
   private static MethodHandle initBootstrapHandle() {
      Linkage linked = Linkage.cells.get(8);
      if(linked == null) {
         try {
            linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(8, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(8, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType initBootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType initType() {
      Class[] parameters = new Class[]{BluetoothHeadsetClient$2.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * The binder is adapted through the Stub before the listener hears about it, so the listener
    * can use the outer client's service right away.
    */
   private final void $$robo$$android_bluetooth_BluetoothHeadsetClient_2$onServiceConnected(ComponentName className, IBinder service) {
      Log.d("BluetoothHeadsetClient", "Proxy object connected");
      this.this$0.mService = IBluetoothHeadsetClient.Stub.asInterface(service);
      // A null listener means nothing is notified, but mService is still set.
      if(this.this$0.mServiceListener != null) {
         // The listener gets the HEADSET_CLIENT profile id, here and on disconnect.
         this.this$0.mServiceListener.onServiceConnected(BluetoothProfile.HEADSET_CLIENT, this.this$0);
      }

   }

   /**
    * Called when the bind completes. It forwards to the connect call site.
    */
   public void onServiceConnected(ComponentName className, IBinder service) {
      connectedSite(this, className, service);
   }

   /**
    * mService is cleared before the listener is told, so during that callback the outer client
    * holds no service.
    */
   private final void $$robo$$android_bluetooth_BluetoothHeadsetClient_2$onServiceDisconnected(ComponentName className) {
      Log.d("BluetoothHeadsetClient", "Proxy object disconnected");
      this.this$0.mService = null;
      if(this.this$0.mServiceListener != null) {
         this.this$0.mServiceListener.onServiceDisconnected(BluetoothProfile.HEADSET_CLIENT);
      }

   }

   /**
    * Called when the service drops. It forwards to the disconnect call site.
    */
   public void onServiceDisconnected(ComponentName className) {
      disconnectedSite(this, className);
   }

   public Object $$robo$getData() {
      return this.__robo_data__;
   }

   /**
    * Leaves this$0 null and runs only the data setup.
    */
   public BluetoothHeadsetClient$2() {
      this.$$robo$init();
   }

   /**
    * A non-null __robo_data__ is kept, so repeat calls do no further linking.
    */
   protected void $$robo$init() {
      if(this.__robo_data__ == null) {
         this.__robo_data__ = initSite(this);
      }

   }

   // Caches each linked call site or method handle, or the error linking it, per cell.
   private static final class Linkage {
      final Object value;
      final LinkageError error;
      /**
       * Holds nine slots, one for each site or handle this class links.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(9);

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * Only the first store into an empty slot wins. Each caller gets back whatever the slot
       * holds afterwards, so all threads agree on one entry.
       */
      static Linkage keep(int n, Object value, LinkageError error) {
         cells.compareAndSet(n, null, new Linkage(value, error));
         return cells.get(n);
      }

      /**
       * An entry that holds an error throws it each time instead of returning a value.
       */
      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Rejects a bootstrap result that is not a CallSite with ClassCastException, and one whose
       * target type differs from args[2] with WrongMethodTypeException. Both are then wrapped in
       * BootstrapMethodError; Errors pass through as they are.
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
       * Prefers a LinkageError cause. Otherwise it picks the Error matching the reflective
       * exception type, falling back to IncompatibleClassChangeError, and chains the original
       * cause.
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
       * The erased cast lets any Throwable, checked or not, leave unchanged, while callers still
       * satisfy Java's checks by writing throw.
       */
      static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
         throw (T)e;
      }
   }
}
