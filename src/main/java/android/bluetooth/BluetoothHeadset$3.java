/*
 * Handles headset service messages on a given Looper: a MESSAGE_HEADSET_SERVICE_CONNECTED message
 * calls the outer BluetoothHeadset's listener with onServiceConnected(HEADSET, outer), and a
 * DISCONNECTED message calls onServiceDisconnected(HEADSET). The public handleMessage and the
 * two-argument constructor do not run these bodies directly; they go through call sites
 * bootstrapped by InvokeDynamicSupport, each given a direct handle to the matching private body.
 * Each call site and handle is linked on first use and cached in a shared seven-slot Linkage
 * array, so later calls reuse it.
 */
package android.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class BluetoothHeadset$3 extends Handler implements ShadowedObject {
   private void $$robo$$android_bluetooth_BluetoothHeadset_3$__constructor__(BluetoothHeadset outer, Looper looper) {
    }

   /**
    * Both branches return without doing anything when mServiceListener is null, so a message that
    * arrives before a listener is set is dropped, not queued. For example, a message whose what is
    * MESSAGE_HEADSET_SERVICE_DISCONNECTED, with a listener set, leads to exactly one
    * onServiceDisconnected(BluetoothProfile.HEADSET) call.
    */
   private final void $$robo$$android_bluetooth_BluetoothHeadset_3$handleMessage(Message message) {
        // Any other what value is ignored.
        switch (message.what) {
            case BluetoothHeadset.MESSAGE_HEADSET_SERVICE_CONNECTED:
                if (this.outer.mServiceListener != null) {
                    // The listener receives outer, the BluetoothHeadset, as the proxy, not this
                    // handler.
                    this.outer.mServiceListener.onServiceConnected(BluetoothProfile.HEADSET, this.outer);
                    return;
                }
                return;
            case BluetoothHeadset.MESSAGE_HEADSET_SERVICE_DISCONNECTED:
                if (this.outer.mServiceListener != null) {
                    this.outer.mServiceListener.onServiceDisconnected(BluetoothProfile.HEADSET);
                    return;
                }
                return;
            default:
                return;
        }
    }

   /**
    * Enclosing BluetoothHeadset whose mServiceListener receives the callbacks; only the
    * two-argument constructor assigns it.
    */
   BluetoothHeadset outer;
   /**
    * Holds the object returned by initSite; transient, so Java serialization skips it.
    */
   public transient Object __robo_data__;

   private void __constructor__(BluetoothHeadset headset, Looper looper) {
      $$robo$$android_bluetooth_BluetoothHeadset_3$__constructor__(headset, looper);
   }

    @Override // android.os.Handler
    public void handleMessage(Message message) {
        // Goes through the handleMessage call site rather than calling the private body, so the
        // target linked by the bootstrap decides what runs.
        handleMessageSite(this, message);
    }

   /**
    * outer is assigned before $$robo$init and the constructor site run, so both receive an
    * instance whose outer is already set.
    */
   BluetoothHeadset$3(BluetoothHeadset headset, Looper looper) {
      super(looper);
      this.outer = headset;
      this.$$robo$init();
      constructorSite(this, headset, looper);
   }

    /**
     * Creates the per-instance data only; outer stays null and no constructor call site is
     * invoked.
     */
    public BluetoothHeadset$3() {
        this.$$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check makes initialization happen once: a repeated call keeps the first data
        // object.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

   // Links and invokes the Robolectric call site for the constructor body.
   private static void constructorSite(BluetoothHeadset$3 receiver, BluetoothHeadset headset, Looper looper) {
      // A null cell means this site is not linked yet. If two threads link at once, keep stores
      // only the first Linkage and both use it.
      Linkage $robo$site = Linkage.cells.get(0);
      if($robo$site == null) {
         try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            // The bootstrap receives the lookup, the name, the expected type (receiver,
            // BluetoothHeadset, Looper)void, the handle to the private body and the int 0.
            $robo$site = Linkage.keep(0, Linkage.site(bootstrapHandle(), lookup, "__constructor__", constructorType(), constructorHandle(), Integer.valueOf(0)), null);
         } catch (LinkageError linkageError) {
            // The failure is cached, so every later call rethrows the same error from get()
            // instead of linking again.
            $robo$site = Linkage.keep(0, null, linkageError);
         }
      }

      // invokeExact needs the argument types to equal constructorType exactly; Linkage.site has
      // already checked that the target has that type.
      try {
         ((CallSite)$robo$site.get()).getTarget().invokeExact(receiver, headset, looper);
      } catch (Throwable throwable) {
         // pass never returns; it rethrows the original throwable unchanged, checked ones
         // included.
         throw Linkage.pass(throwable);
      }
   }

   private static MethodHandle bootstrapHandle() {
      Linkage $robo$site = Linkage.cells.get(1);
      if($robo$site == null) {
         try {
            // Looks up the static bootstrap whose signature (Lookup, String, MethodType,
            // MethodHandle, int) returning CallSite is given by bootstrapType.
            MethodHandle mh = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
            $robo$site = Linkage.keep(1, mh, null);
         } catch (ReflectiveOperationException reflectiveError) {
            // Reflective exceptions are turned into a LinkageError by failure so they fit the
            // Linkage.error field and can be cached.
            $robo$site = Linkage.keep(1, null, Linkage.failure(reflectiveError));
         } catch (LinkageError linkageError) {
            $robo$site = Linkage.keep(1, null, linkageError);
         }
      }

      return (MethodHandle)$robo$site.get();
   }

   private static MethodType bootstrapType() {
      return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE);
   }

   private static MethodType constructorType() {
      return MethodType.methodType(Void.TYPE, BluetoothHeadset$3.class, BluetoothHeadset.class, Looper.class);
   }

   private static MethodHandle constructorHandle() {
      Linkage $robo$site = Linkage.cells.get(2);
      if($robo$site == null) {
         try {
            // findSpecial with this class as caller binds the private body without virtual
            // dispatch and prepends the receiver, so the handle's type is (BluetoothHeadset$3,
            // BluetoothHeadset, Looper)void, equal to constructorType.
            MethodHandle mh = MethodHandles.lookup().findSpecial(BluetoothHeadset$3.class, "$$robo$$android_bluetooth_BluetoothHeadset_3$__constructor__", superConstructorType(), BluetoothHeadset$3.class);
            $robo$site = Linkage.keep(2, mh, null);
         } catch (ReflectiveOperationException reflectiveError) {
            $robo$site = Linkage.keep(2, null, Linkage.failure(reflectiveError));
         } catch (LinkageError linkageError) {
            $robo$site = Linkage.keep(2, null, linkageError);
         }
      }

      return (MethodHandle)$robo$site.get();
   }

   /**
    * Parameter list of the private constructor body without the receiver, which findSpecial adds.
    */
   private static MethodType superConstructorType() {
      return MethodType.methodType(Void.TYPE, BluetoothHeadset.class, Looper.class);
   }

   // Links and invokes the Robolectric call site for handleMessage.
   private static void handleMessageSite(BluetoothHeadset$3 receiver, Message message) {
      Linkage $robo$site = Linkage.cells.get(3);
      if($robo$site == null) {
         try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            // Same linking steps as the constructor site, with cell 3 and the handle to the
            // private handleMessage body.
            $robo$site = Linkage.keep(3, Linkage.site(bootstrapHandle(), lookup, "handleMessage", handleMessageType(), robolectricHandleMessageHandle(), Integer.valueOf(0)), null);
         } catch (LinkageError linkageError) {
            $robo$site = Linkage.keep(3, null, linkageError);
         }
      }

      try {
         ((CallSite)$robo$site.get()).getTarget().invokeExact(receiver, message);
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   private static MethodType handleMessageType() {
      return MethodType.methodType(Void.TYPE, BluetoothHeadset$3.class, Message.class);
   }

   private static MethodHandle robolectricHandleMessageHandle() {
      Linkage $robo$site = Linkage.cells.get(4);
      if($robo$site == null) {
         try {
            // Gives a handle of type (BluetoothHeadset$3, Message)void, which equals
            // handleMessageType.
            MethodHandle mh = MethodHandles.lookup().findSpecial(BluetoothHeadset$3.class, "$$robo$$android_bluetooth_BluetoothHeadset_3$handleMessage", robolectricHandleMessageType(), BluetoothHeadset$3.class);
            $robo$site = Linkage.keep(4, mh, null);
         } catch (ReflectiveOperationException reflectiveError) {
            $robo$site = Linkage.keep(4, null, Linkage.failure(reflectiveError));
         } catch (LinkageError linkageError) {
            $robo$site = Linkage.keep(4, null, linkageError);
         }
      }

      return (MethodHandle)$robo$site.get();
   }

   private static MethodType robolectricHandleMessageType() {
      return MethodType.methodType(Void.TYPE, Message.class);
   }

   // Links and invokes the Robolectric call site that creates the shadow data.
   private static Object initSite(BluetoothHeadset$3 receiver) {
      Linkage $robo$site = Linkage.cells.get(5);
      if($robo$site == null) {
         try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            // Uses bootstrapInit with only the lookup, the name "initializing" and the type; no
            // target handle is passed.
            $robo$site = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), lookup, "initializing", initType()), null);
         } catch (LinkageError linkageError) {
            $robo$site = Linkage.keep(5, null, linkageError);
         }
      }

      try {
         // The cast to Object makes the call's return type match initType, as invokeExact
         // requires.
         Object result = (Object)((CallSite)$robo$site.get()).getTarget().invokeExact(receiver);
         return result;
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   private static MethodHandle bootstrapInitHandle() {
      Linkage $robo$site = Linkage.cells.get(6);
      if($robo$site == null) {
         try {
            MethodHandle mh = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType());
            $robo$site = Linkage.keep(6, mh, null);
         } catch (ReflectiveOperationException reflectiveError) {
            $robo$site = Linkage.keep(6, null, Linkage.failure(reflectiveError));
         } catch (LinkageError linkageError) {
            $robo$site = Linkage.keep(6, null, linkageError);
         }
      }

      return (MethodHandle)$robo$site.get();
   }

   private static MethodType bootstrapInitType() {
      return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
   }

   private static MethodType initType() {
      return MethodType.methodType(Object.class, BluetoothHeadset$3.class);
   }

   // Caches each linked call site or method handle, or the error raised while linking it.
   private static final class Linkage {
      final Object value;
      final LinkageError error;
      /**
       * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3 handleMessage
       * site, 4 handleMessage body handle, 5 init site, 6 bootstrapInit handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

      Linkage(Object value, LinkageError e) {
         this.value = value;
         this.error = e;
      }

      static Linkage keep(int index, Object value, LinkageError e) {
         // compareAndSet stores only into an empty slot, so a second Linkage built by a racing
         // thread is discarded and the stored one is returned.
         cells.compareAndSet(index, null, new Linkage(value, e));
         return cells.get(index);
      }

      /**
       * Throws the cached error on every call when linking failed; otherwise returns the linked
       * value.
       */
      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object made = bootstrap.invokeWithArguments(args);
            // Rejects a bootstrap result that is not a CallSite, or whose target type differs from
            // args[2], the expected MethodType.
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if(!((CallSite)made).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            // Errors pass through unchanged; any other throwable is wrapped in a
            // BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap with at least two parameters whose first is a Lookup; the bootstrap's
       * result is then passed through an identity handle for the class in args[2].
       */
      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException e) {
         Object error;
         // A cause that is already a LinkageError is reused as is. Otherwise the base
         // IncompatibleClassChangeError is replaced by a more specific error for the three
         // exception kinds; for example, a NoSuchMethodException with no cause becomes a
         // NoSuchMethodError whose cause is that exception.
         if(e.getCause() instanceof LinkageError) {
            error = (LinkageError)e.getCause();
         } else {
            error = new IncompatibleClassChangeError(e.getMessage());
            if(e instanceof IllegalAccessException) {
               error = new IllegalAccessError(e.getMessage());
            }

            if(e instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(e.getMessage());
            }

            if(e instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(e.getMessage());
            }

            ((LinkageError)error).initCause(e.getCause() == null?e:e.getCause());
         }

         return (LinkageError)error;
      }

      // Rethrows any throwable without declaring it.
      static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
         // T is inferred as RuntimeException at the call sites, so checked throwables escape
         // without being declared; the RuntimeException return type lets callers write throw
         // pass(e).
         throw (T) e;
      }
   }
}
