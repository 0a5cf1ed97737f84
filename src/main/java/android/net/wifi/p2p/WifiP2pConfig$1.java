/*
 * Turns a Parcel back into a WifiP2pConfig and allocates WifiP2pConfig arrays, acting as the
 * Parcelable.Creator for that type. No public method runs its logic directly. Each hands the
 * instance and its arguments to a static site method, which links a CallSite through Robolectric's
 * InvokeDynamicSupport on first use and then calls that site's target. The private $$robo$$
 * methods that hold the real reading and allocation are passed to the bootstrap as method handles.
 * The nested Linkage class caches each linked handle or call site, or the error linking raised, in
 * one of nine shared slots, so only the first stored result per slot is ever used.
 */
package android.net.wifi.p2p;

import android.net.wifi.WpsInfo;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class WifiP2pConfig$1 implements Parcelable.Creator<WifiP2pConfig>, ShadowedObject {
   /**
    * Holds the object returned by the "initializing" call site; transient, so Java serialization
    * skips it, and $$robo$init fills it only while it is still null.
    */
   public transient Object __robo_data__;

   /**
    * Empty constructor body; its handle is what the "__constructor__" call site is bootstrapped
    * with.
    */
   private void $$robo$$android_net_wifi_p2p_WifiP2pConfig_1$__constructor__() {
   }

   /**
    * Reads the fields in a fixed order: device address string, WpsInfo parcelable, group-owner
    * intent int, network id int. Parcel data is positional, so this order must match the order the
    * fields were written; swapping the two int reads would silently exchange groupOwnerIntent and
    * netId rather than fail.
    */
   private final WifiP2pConfig $$robo$$android_net_wifi_p2p_WifiP2pConfig_1$createFromParcel(Parcel in) {
      WifiP2pConfig config;
      (config = new WifiP2pConfig()).deviceAddress = in.readString();
      // A null class loader makes readParcelable use its default loader to instantiate the
      // WpsInfo.
      config.wps = (WpsInfo)in.readParcelable((ClassLoader)null);
      config.groupOwnerIntent = in.readInt();
      config.netId = in.readInt();
      return config;
   }

   /**
    * Backs newArray; a size of 0 gives an empty array and a negative size throws
    * NegativeArraySizeException.
    */
   private final WifiP2pConfig[] $$robo$$android_net_wifi_p2p_WifiP2pConfig_1$newArray(int size) {
      return new WifiP2pConfig[size];
   }

   private void __constructor__() {
      this.$$robo$$android_net_wifi_p2p_WifiP2pConfig_1$__constructor__();
   }

   /**
    * $$robo$init runs first so __robo_data__ is set before the constructor call site executes with
    * this instance.
    */
   WifiP2pConfig$1() {
      this.$$robo$init();
      siteConstructor(this);
   }

   /**
    * Only delegates; the result is whatever the linked call site's target returns for this
    * instance and parcel.
    */
   public WifiP2pConfig createFromParcel(Parcel parcel) {
      return siteCreateFromParcel(this, parcel);
   }

   public WifiP2pConfig[] newArray(int size) {
      return siteNewArray(this, size);
   }

   /**
    * The null check makes repeated calls keep the existing data object instead of asking the call
    * site again.
    */
   protected void $$robo$init() {
      if(this.__robo_data__ == null) {
         this.__robo_data__ = siteInit(this);
      }

   }

   public Object $$robo$getData() {
      return this.__robo_data__;
   }

   /**
    * Links slot 0 on first use. The bootstrap gets the lookup, the name "__constructor__", the
    * site type (WifiP2pConfig$1)void, the handle of the private empty body and the int 0, matching
    * the five parameters in bootstrapType. A LinkageError during linking is stored in the slot, so
    * every later call rethrows that same error instead of retrying.
    */
   private static void siteConstructor(WifiP2pConfig$1 creator) {
      Linkage linked;
      if((linked = (Linkage)Linkage.cells.get(0)) == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      // invokeExact needs the call's static types to match the target exactly; as a statement with
      // one WifiP2pConfig$1 argument it matches (WifiP2pConfig$1)void. Anything the target throws
      // goes through pass, so callers see it unwrapped.
      try {
         ((CallSite)linked.get()).getTarget().invokeExact(creator);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Looks up InvokeDynamicSupport.bootstrap once and caches it in slot 1; a failed lookup is
    * converted by failure into a LinkageError and cached, so each site method needing the
    * bootstrap fails the same way.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked;
      if((linked = (Linkage)Linkage.cells.get(1)) == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters;
      return MethodType.methodType(CallSite.class, parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE});
   }

   private static MethodType constructorType() {
      Class[] parameters;
      return MethodType.methodType(Void.TYPE, parameters = new Class[]{WifiP2pConfig$1.class});
   }

   /**
    * findSpecial with this class as the special caller binds the private method without virtual
    * dispatch and prepends the receiver, so the no-argument void type becomes
    * (WifiP2pConfig$1)void, the type the site checks against.
    */
   private static MethodHandle constructorHandle() {
      Linkage linked;
      if((linked = (Linkage)Linkage.cells.get(2)) == null) {
         try {
            linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(WifiP2pConfig$1.class, "$$robo$$android_net_wifi_p2p_WifiP2pConfig_1$__constructor__", noArgsType(), WifiP2pConfig$1.class), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(2, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType noArgsType() {
      Class[] parameters;
      return MethodType.methodType(Void.TYPE, parameters = new Class[0]);
   }

   /**
    * Same pattern as siteConstructor, using slot 3 for the site and slot 4 for its handle.
    */
   private static WifiP2pConfig siteCreateFromParcel(WifiP2pConfig$1 creator, Parcel parcel) {
      Linkage linked;
      if((linked = (Linkage)Linkage.cells.get(3)) == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }

      try {
         // The cast is part of the invokeExact signature: without it the call would be typed as
         // returning Object and would not match (WifiP2pConfig$1, Parcel)WifiP2pConfig.
         return (WifiP2pConfig)((CallSite)linked.get()).getTarget().invokeExact(creator, parcel);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType createFromParcelSiteType() {
      Class[] parameters;
      return MethodType.methodType(WifiP2pConfig.class, parameters = new Class[]{WifiP2pConfig$1.class, Parcel.class});
   }

   /**
    * Example: createFromParcelType is (Parcel)WifiP2pConfig; findSpecial adds the WifiP2pConfig$1
    * receiver, giving (WifiP2pConfig$1, Parcel)WifiP2pConfig, which equals
    * createFromParcelSiteType and so passes the type check in Linkage.site.
    */
   private static MethodHandle createFromParcelHandle() {
      Linkage linked;
      if((linked = (Linkage)Linkage.cells.get(4)) == null) {
         try {
            linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(WifiP2pConfig$1.class, "$$robo$$android_net_wifi_p2p_WifiP2pConfig_1$createFromParcel", createFromParcelType(), WifiP2pConfig$1.class), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(4, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType createFromParcelType() {
      Class[] parameters;
      return MethodType.methodType(WifiP2pConfig.class, parameters = new Class[]{Parcel.class});
   }

   /**
    * Uses slot 5 for the site and slot 6 for the handle; size stays an unboxed int so the exact
    * type (WifiP2pConfig$1, int)WifiP2pConfig[] matches.
    */
   private static WifiP2pConfig[] siteNewArray(WifiP2pConfig$1 creator, int size) {
      Linkage linked;
      if((linked = (Linkage)Linkage.cells.get(5)) == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }

      try {
         return (WifiP2pConfig[])((CallSite)linked.get()).getTarget().invokeExact(creator, size);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType newArraySiteType() {
      Class[] parameters;
      return MethodType.methodType(WifiP2pConfig[].class, parameters = new Class[]{WifiP2pConfig$1.class, Integer.TYPE});
   }

   private static MethodHandle newArrayHandle() {
      Linkage linked;
      if((linked = (Linkage)Linkage.cells.get(6)) == null) {
         try {
            linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(WifiP2pConfig$1.class, "$$robo$$android_net_wifi_p2p_WifiP2pConfig_1$newArray", newArrayType(), WifiP2pConfig$1.class), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(6, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType newArrayType() {
      Class[] parameters;
      return MethodType.methodType(WifiP2pConfig[].class, parameters = new Class[]{Integer.TYPE});
   }

   /**
    * Links slot 7 through bootstrapInit, which takes only lookup, name and type, with no handle;
    * the result becomes __robo_data__.
    */
   private static Object siteInit(WifiP2pConfig$1 creator) {
      Linkage linked;
      if((linked = (Linkage)Linkage.cells.get(7)) == null) {
         try {
            linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(7, null, error);
         }
      }

      try {
         return ((CallSite)linked.get()).getTarget().invokeExact(creator);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapInitHandle() {
      Linkage linked;
      if((linked = (Linkage)Linkage.cells.get(8)) == null) {
         try {
            linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(8, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(8, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapInitType() {
      Class[] parameters;
      return MethodType.methodType(CallSite.class, parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   private static MethodType initType() {
      Class[] parameters;
      return MethodType.methodType(Object.class, parameters = new Class[]{WifiP2pConfig$1.class});
   }

   /**
    * Slot map: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 and 4
    * createFromParcel site and handle, 5 and 6 newArray site and handle, 7 init site, 8
    * bootstrapInit handle. Each slot holds either a value or the LinkageError that linking
    * produced.
    */
   private static final class Linkage {
      /**
       * Static, so shared by all instances of the outer class; one slot for each index 0 through
       * 8.
       */
      static final AtomicReferenceArray cells = new AtomicReferenceArray(9);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet from null means the first stored Linkage wins; if two threads link the same
       * slot at once, both return whichever was stored first.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return (Linkage)cells.get(cell);
      }

      /**
       * Throwing the cached error makes a failed link fail identically on every use.
       */
      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * The arguments are lookup, name, type and extras, so arguments[2] is the expected
       * MethodType. A result that is not a CallSite, or whose target has another type, is
       * rejected. Errors pass through as thrown; any other throwable is wrapped in
       * BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made;
            if(!((made = bootstrap.invokeWithArguments(arguments)) instanceof CallSite)) {
               throw new ClassCastException();
            }

            if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }

            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A LinkageError cause is returned as is. Otherwise IllegalAccessException,
       * NoSuchMethodException and NoSuchFieldException map to their error counterparts and
       * anything else to IncompatibleClassChangeError. The cause is set to the original cause or,
       * if there is none, to the exception itself.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if(thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }
            if(thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }
            if(thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
            return error;
         }
      }

      // Rethrows any throwable unchecked, without wrapping it.
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
