/*
 * Rebuilds a WifiP2pDeviceList from a Parcel and allocates WifiP2pDeviceList arrays for
 * Parcelable.Creator. The public createFromParcel and newArray, and the constructor, only forward
 * to static site methods. Those methods link a CallSite once through InvokeDynamicSupport, passing
 * it a handle to the private $$robo$$ method with the real logic, then invoke the site's target
 * exactly. The nested Linkage class keeps each linked site or handle, or the LinkageError from
 * linking it, in nine static slots shared by every instance. The first result stored in a slot is
 * the one every later call uses.
 */
package android.net.wifi.p2p;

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
public class WifiP2pDeviceList$1 implements Parcelable.Creator<WifiP2pDeviceList>, ShadowedObject {
   /**
    * Set from the "initializing" call site during construction and returned by $$robo$getData;
    * transient, so Java serialization leaves it out.
    */
   public transient Object __robo_data__;

   /**
    * Body for the "__constructor__" call site; it does nothing itself.
    */
   private void $$robo$$android_net_wifi_p2p_WifiP2pDeviceList_1$__constructor__() {
   }

   /**
    * Reads an int count, then that many WifiP2pDevice parcelables, passing each to
    * deviceList.update in parcel order. A count of zero or less never enters the loop and yields
    * an empty list. Reads are positional, so the count must come before the devices exactly as
    * they were written.
    */
   private final WifiP2pDeviceList $$robo$$android_net_wifi_p2p_WifiP2pDeviceList_1$createFromParcel(Parcel in) {
      WifiP2pDeviceList deviceList = new WifiP2pDeviceList();
      int deviceCount = in.readInt();

      for(int i = 0; i < deviceCount; ++i) {
         // Passing null as the class loader makes readParcelable fall back to its default loader.
         deviceList.update((WifiP2pDevice)in.readParcelable((ClassLoader)null));
      }

      return deviceList;
   }

   /**
    * Negative sizes throw NegativeArraySizeException; zero gives an empty array.
    */
   private final WifiP2pDeviceList[] $$robo$$android_net_wifi_p2p_WifiP2pDeviceList_1$newArray(int size) {
      return new WifiP2pDeviceList[size];
   }

   private void __constructor__() {
      this.$$robo$$android_net_wifi_p2p_WifiP2pDeviceList_1$__constructor__();
   }

   /**
    * Order matters: __robo_data__ is filled by $$robo$init before the constructor site runs
    * against this instance.
    */
   WifiP2pDeviceList$1() {
      this.$$robo$init();
      siteConstructor(this);
   }

   /**
    * The returned list comes from the target of the call site linked in slot 3, called with this
    * creator and the parcel.
    */
   public WifiP2pDeviceList createFromParcel(Parcel parcel) {
      return siteCreateFromParcel(this, parcel);
   }

   public WifiP2pDeviceList[] newArray(int size) {
      return siteNewArray(this, size);
   }

   /**
    * Only a null field triggers siteInit, so an already-set data object is never replaced.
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
    * On the first call, slot 0 is linked by calling the bootstrap with lookup, "__constructor__",
    * (WifiP2pDeviceList$1)void, the empty-body handle and 0, the five values bootstrapType
    * expects. A LinkageError is cached in the slot, so later calls rethrow it rather than link
    * again.
    */
   private static void siteConstructor(WifiP2pDeviceList$1 creator) {
      Linkage linked;
      if((linked = (Linkage)Linkage.cells.get(0)) == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      // The statement form with one WifiP2pDeviceList$1 argument gives invokeExact the exact type
      // (WifiP2pDeviceList$1)void. Throwables are rethrown through pass unchanged.
      try {
         ((CallSite)linked.get()).getTarget().invokeExact(creator);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Slot 1 caches the static bootstrap handle. A reflective failure becomes a LinkageError via
    * failure and is cached, so all sites depending on it fail alike.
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
      return MethodType.methodType(Void.TYPE, parameters = new Class[]{WifiP2pDeviceList$1.class});
   }

   /**
    * findSpecial, with this class as caller, reaches the private body directly and adds the
    * receiver as the first parameter. Example: ()void becomes (WifiP2pDeviceList$1)void, equal to
    * constructorType.
    */
   private static MethodHandle constructorHandle() {
      Linkage linked;
      if((linked = (Linkage)Linkage.cells.get(2)) == null) {
         try {
            linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(WifiP2pDeviceList$1.class, "$$robo$$android_net_wifi_p2p_WifiP2pDeviceList_1$__constructor__", noArgsType(), WifiP2pDeviceList$1.class), (LinkageError)null);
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
    * Same pattern on slot 3, with its handle from slot 4.
    */
   private static WifiP2pDeviceList siteCreateFromParcel(WifiP2pDeviceList$1 creator, Parcel parcel) {
      Linkage linked;
      if((linked = (Linkage)Linkage.cells.get(3)) == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }

      try {
         // Without the cast the exact call would be typed as returning Object and fail to match
         // (WifiP2pDeviceList$1, Parcel)WifiP2pDeviceList.
         return (WifiP2pDeviceList)((CallSite)linked.get()).getTarget().invokeExact(creator, parcel);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType createFromParcelSiteType() {
      Class[] parameters;
      return MethodType.methodType(WifiP2pDeviceList.class, parameters = new Class[]{WifiP2pDeviceList$1.class, Parcel.class});
   }

   /**
    * The handle type (WifiP2pDeviceList$1, Parcel)WifiP2pDeviceList results from
    * createFromParcelType plus the receiver, which is what Linkage.site compares against
    * createFromParcelSiteType.
    */
   private static MethodHandle createFromParcelHandle() {
      Linkage linked;
      if((linked = (Linkage)Linkage.cells.get(4)) == null) {
         try {
            linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(WifiP2pDeviceList$1.class, "$$robo$$android_net_wifi_p2p_WifiP2pDeviceList_1$createFromParcel", createFromParcelType(), WifiP2pDeviceList$1.class), (LinkageError)null);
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
      return MethodType.methodType(WifiP2pDeviceList.class, parameters = new Class[]{Parcel.class});
   }

   /**
    * Slot 5 holds the site and slot 6 its handle. Keeping size as a primitive int matches
    * (WifiP2pDeviceList$1, int)WifiP2pDeviceList[].
    */
   private static WifiP2pDeviceList[] siteNewArray(WifiP2pDeviceList$1 creator, int size) {
      Linkage linked;
      if((linked = (Linkage)Linkage.cells.get(5)) == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }

      try {
         return (WifiP2pDeviceList[])((CallSite)linked.get()).getTarget().invokeExact(creator, size);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType newArraySiteType() {
      Class[] parameters;
      return MethodType.methodType(WifiP2pDeviceList[].class, parameters = new Class[]{WifiP2pDeviceList$1.class, Integer.TYPE});
   }

   private static MethodHandle newArrayHandle() {
      Linkage linked;
      if((linked = (Linkage)Linkage.cells.get(6)) == null) {
         try {
            linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(WifiP2pDeviceList$1.class, "$$robo$$android_net_wifi_p2p_WifiP2pDeviceList_1$newArray", newArrayType(), WifiP2pDeviceList$1.class), (LinkageError)null);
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
      return MethodType.methodType(WifiP2pDeviceList[].class, parameters = new Class[]{Integer.TYPE});
   }

   /**
    * Slot 7 is linked through bootstrapInit with three arguments only (lookup, "initializing",
    * initType). The Object its target returns is stored in __robo_data__.
    */
   private static Object siteInit(WifiP2pDeviceList$1 creator) {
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

   /**
    * Slot 8 caches the bootstrapInit handle, or the converted lookup error.
    */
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
      return MethodType.methodType(Object.class, parameters = new Class[]{WifiP2pDeviceList$1.class});
   }

   /**
    * Slots 0 to 2 serve the constructor, 3 and 4 createFromParcel, 5 and 6 newArray, and 7 and 8
    * initialisation. A filled slot carries either its value or the error that linking hit.
    */
   private static final class Linkage {
      /**
       * One array per class load, reused by every instance.
       */
      static final AtomicReferenceArray cells = new AtomicReferenceArray(9);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet only replaces null, so a losing thread discards its own Linkage and returns
       * the stored one.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return (Linkage)cells.get(cell);
      }

      /**
       * Because the error is cached, a slot that failed once throws the same error on every later
       * access.
       */
      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Checks that the bootstrap produced a CallSite whose target type equals arguments[2], the
       * requested MethodType. Errors propagate unchanged; other throwables become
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
       * Example: a NoSuchMethodException without a cause becomes a NoSuchMethodError whose cause
       * is that exception. A LinkageError cause is returned directly, and unmatched exceptions map
       * to IncompatibleClassChangeError.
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
