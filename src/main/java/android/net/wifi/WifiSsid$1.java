/*
 * Rebuilds WifiSsid objects from a Parcel and allocates WifiSsid arrays, acting as their
 * Parcelable.Creator. The constructor, createFromParcel and newArray each delegate to a static
 * helper that links a CallSite through Robolectric's InvokeDynamicSupport bootstrap and invokes
 * its target, which for the shown links is a private $$robo$$ method with the actual body. Each
 * CallSite, MethodHandle or LinkageError is created on first need and cached in a shared nine-slot
 * atomic array, so a link happens once and a failed link fails identically on every later call.
 * The constructor sets __robo_data__ before its body runs.
 */
package android.net.wifi;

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

@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class WifiSsid$1 implements Parcelable.Creator<WifiSsid>, ShadowedObject
{
  private void __constructor__() {
    $$robo$$android_net_wifi_WifiSsid_1$__constructor__();
  }

  private void $$robo$$android_net_wifi_WifiSsid_1$__constructor__() {
  }

  @Override
  public WifiSsid createFromParcel(Parcel in) {
    // Dispatches through the call site rather than calling the private body directly.
    return invokeCreateFromParcel(this, in);
  }

  private final WifiSsid $$robo$$android_net_wifi_WifiSsid_1$createFromParcel(Parcel in) {
    // Starts from an SSID built with null, then fills octets from the parcel.
    WifiSsid ssid = new WifiSsid(null);
    // An int count precedes the bytes. Zero yields an empty SSID body; a negative count makes the
    // allocation throw NegativeArraySizeException.
    int length = in.readInt();
    byte[] b = new byte[length];
    // Parcel.readByteArray(byte[]) reads its own length prefix and fails if it differs from
    // b.length, so the stream must carry a matching array after the count.
    in.readByteArray(b);
    // Copies all length bytes, e.g. a count of 4 writes b[0..3] into octets.
    ssid.octets.write(b, 0, length);
    return ssid;
  }

  @Override
  public WifiSsid[] newArray(int size) {
    return invokeNewArray(this, size);
  }

  /**
   * A negative size throws NegativeArraySizeException; every slot starts null.
   */
  private final WifiSsid[] $$robo$$android_net_wifi_WifiSsid_1$newArray(int size) {
    return new WifiSsid[size];
  }

  /**
   * Set once from the initializing call site; transient excludes it from Java serialization.
   */
  public transient Object __robo_data__;

  /**
   * Initialization must precede the constructor call so __robo_data__ exists while the constructor
   * target runs.
   */
  WifiSsid$1() {
    $$robo$init();
    invokeConstructor(this);
  }
        protected void $$robo$init() {
    // Skips relinking if the field is already set, so repeated $$robo$init calls keep the first
    // value.
    if(__robo_data__ == null) {
    __robo_data__ = invokeInitializing(this);
    }
    }
            public Object $$robo$getData() {
    return __robo_data__;
    }

  /**
   * Cell 0 holds the constructor site or its link error; a stored error is rethrown by get() on
   * every construction.
   */
  private static void invokeConstructor(WifiSsid$1 self) {
  CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
  if(linked == null) try {
  linked = CallSiteLinkage.keep(0
        , CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
  }catch(LinkageError error) {
  linked = CallSiteLinkage.keep(0, null, error);
  }
   try {
   ((CallSite)linked.get()).getTarget().invokeExact(self);
   }catch(Throwable thrown) {
   // Exceptions from the target are rethrown as is, with checked ones passed through unchecked.
   throw CallSiteLinkage.<RuntimeException>pass(thrown);
   }
  }
           /**
            * Cell 1; a failed findStatic is mapped to a LinkageError and cached, so the lookup is
            * never retried.
            */
           private static MethodHandle bootstrapHandle() {
   CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
   if(linked == null) try {
   linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
   }catch(ReflectiveOperationException error) {
   linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
   }catch(LinkageError error) {
   linked = CallSiteLinkage.keep(1, null, error);
   }
   return (MethodHandle) linked.get();
   }

  /**
   * Five parameters, matching the five values handed to site after the bootstrap handle.
   */
  private static MethodType bootstrapType() {
  final Class<?>[] parameter = {
  /*0*/MethodHandles.Lookup.class,/*1*/String.class,/*2*/MethodType.class,/*3*/MethodHandle.class,/*4*/int.class
  };
   return MethodType.methodType(CallSite.class, parameter);
   }

  /**
   * Includes the receiver type, because site requires the target handle's type to equal it
   * exactly.
   */
  private static MethodType constructorSiteType() {
  final Class<?>[] parameter = new Class<?>[1];
   parameter[0] = WifiSsid$1.class;
   return MethodType.methodType(void.class, parameter);
   }

  /**
   * findSpecial with this class as the caller binds to this exact private method; cell 2 caches
   * the handle.
   */
  private static MethodHandle constructorHandle() {
  CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
  if(linked == null) try {
   linked = CallSiteLinkage.keep(2
        , MethodHandles.lookup().findSpecial(WifiSsid$1.class, "$$robo$$android_net_wifi_WifiSsid_1$__constructor__", noArgsType(), WifiSsid$1.class), null);
  }catch(ReflectiveOperationException error) {
  linked = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(error));
  }catch(LinkageError error) {
  linked = CallSiteLinkage.keep(2, null, error);
  }
  return (MethodHandle) linked.get();
  }

  private static MethodType noArgsType() {
  final Class<?>[] parameter = new Class<?>[0];
   return MethodType.methodType(void.class, parameter);
   }

  /**
   * Cell 3 holds the site, whose target handle comes from cell 4.
   */
  private static WifiSsid invokeCreateFromParcel(WifiSsid$1 self, Parcel in) {
  CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
  if(linked == null) try {
  linked = CallSiteLinkage.keep(3
        , CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
  }catch(LinkageError error) {
  linked = CallSiteLinkage.keep(3, null, error);
  }
   try {
   // The cast gives invokeExact the exact return type WifiSsid it needs to match the site type.
   return (WifiSsid) ((CallSite)linked.get()).getTarget().invokeExact(self, in);
   }catch(Throwable thrown) {
   throw CallSiteLinkage.<RuntimeException>pass(thrown);
   }
  }

  private static MethodType createFromParcelSiteType() {
  final Class<?>[] parameter = new Class<?>[2];
   parameter[0] = WifiSsid$1.class;
   parameter[1] = Parcel.class;
   return MethodType.methodType(WifiSsid.class, parameter);
   }

  private static MethodHandle createFromParcelHandle() {
  CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
  if(linked == null) try {
   linked = CallSiteLinkage.keep(4
        , MethodHandles.lookup().findSpecial(WifiSsid$1.class, "$$robo$$android_net_wifi_WifiSsid_1$createFromParcel", createFromParcelType(), WifiSsid$1.class), null);
  }catch(ReflectiveOperationException error) {
  linked = CallSiteLinkage.keep(4, null, CallSiteLinkage.failure(error));
  }catch(LinkageError error) {
  linked = CallSiteLinkage.keep(4, null, error);
  }
  return (MethodHandle) linked.get();
  }

  /**
   * No receiver here; findSpecial prepends WifiSsid$1, giving the type createFromParcelSiteType
   * expects.
   */
  private static MethodType createFromParcelType() {
  final Class<?>[] parameter = new Class<?>[1];
   parameter[0] = Parcel.class;
   return MethodType.methodType(WifiSsid.class, parameter);
   }

  /**
   * Mirrors invokeCreateFromParcel with cell 5 for the site and cell 6 for the handle.
   */
  private static WifiSsid[] invokeNewArray(WifiSsid$1 self, int size) {
  CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
  if(linked == null) try {
  linked = CallSiteLinkage.keep(5
        , CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
  }catch(LinkageError error) {
  linked = CallSiteLinkage.keep(5, null, error);
  }
   try {
   return (WifiSsid[]) ((CallSite)linked.get()).getTarget().invokeExact(self, size);
   }catch(Throwable thrown) {
   throw CallSiteLinkage.<RuntimeException>pass(thrown);
   }
  }

  private static MethodType newArraySiteType() {
  final Class<?>[] parameter = new Class<?>[2];
   parameter[0] = WifiSsid$1.class;
   parameter[1] = int.class;
   return MethodType.methodType(WifiSsid[].class, parameter);
   }

  private static MethodHandle newArrayHandle() {
  CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
  if(linked == null) try {
   linked = CallSiteLinkage.keep(6
        , MethodHandles.lookup().findSpecial(WifiSsid$1.class, "$$robo$$android_net_wifi_WifiSsid_1$newArray", newArrayType(), WifiSsid$1.class), null);
  }catch(ReflectiveOperationException error) {
  linked = CallSiteLinkage.keep(6, null, CallSiteLinkage.failure(error));
  }catch(LinkageError error) {
  linked = CallSiteLinkage.keep(6, null, error);
  }
  return (MethodHandle) linked.get();
  }

  private static MethodType newArrayType() {
  final Class<?>[] parameter = new Class<?>[1];
   parameter[0] = int.class;
   return MethodType.methodType(WifiSsid[].class, parameter);
   }

  /**
   * Cell 7; bootstrapInit takes only three arguments, so this site is linked without a target
   * handle.
   */
  private static Object invokeInitializing(WifiSsid$1 self) {
  CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
  if(linked == null) try {
  linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
  }catch(LinkageError error) {
  linked = CallSiteLinkage.keep(7, null, error);
  }
   try {
   return (Object) ((CallSite)linked.get()).getTarget().invokeExact(self);
   }catch(Throwable thrown) {
   throw CallSiteLinkage.<RuntimeException>pass(thrown);
   }
  }
           /**
            * Cell 8 caches the bootstrapInit handle or its lookup failure.
            */
           private static MethodHandle initBootstrapHandle() {
   CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
   if(linked == null) try {
   linked = CallSiteLinkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
   }catch(ReflectiveOperationException error) {
   linked = CallSiteLinkage.keep(8, null, CallSiteLinkage.failure(error));
   }catch(LinkageError error) {
   linked = CallSiteLinkage.keep(8, null, error);
   }
   return (MethodHandle) linked.get();
   }

  private static MethodType initBootstrapType() {
  final Class<?>[] parameter = {
  /*0*/MethodHandles.Lookup.class,/*1*/String.class,/*2*/MethodType.class
  };
   return MethodType.methodType(CallSite.class, parameter);
   }

  private static MethodType initSiteType() {
  final Class<?>[] parameter = new Class<?>[1];
   parameter[0] = WifiSsid$1.class;
   return MethodType.methodType(Object.class, parameter);
   }

    /**
     * One cached link result per slot: 0 constructor site, 1 bootstrap handle, 2 constructor
     * handle, 3 and 4 createFromParcel, 5 and 6 newArray, 7 initializing site, 8 bootstrapInit
     * handle.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells =
                new AtomicReferenceArray<CallSiteLinkage>(9);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // Only the first store into an empty slot succeeds; racing threads all read back that
            // winner, so they never use different sites.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored error if one exists, so a failed link surfaces on each access.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Checks that the bootstrap returned a CallSite whose target type equals the requested
         * site type, arguments[2]. Errors pass through; other throwables become
         * BootstrapMethodError, which callers catch as LinkageError and cache.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object v = bootstrap.invokeWithArguments(arguments);
                if (!(v instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) v).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return v;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                Object v = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(v);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Uses a LinkageError cause directly; otherwise picks the LinkageError that matches the
         * exception kind, with IncompatibleClassChangeError as the default, and keeps the original
         * as the cause.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            return (LinkageError) error.initCause(e.getCause() == null ? e : e.getCause());
        }

        /**
         * Relies on erasure of T to throw any Throwable unchecked; callers write throw pass(...)
         * so the compiler sees the path end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
