/*
 * Deserializes a WifiPasspointInfo from a Parcel and creates typed arrays of it. Fields are read
 * in a fixed order, and each optional part has a leading count or flag. The public constructor,
 * createFromParcel and newArray do not run this logic themselves. Each goes through a CallSite
 * that Robolectric's InvokeDynamicSupport builds from a bootstrap handle, a method type and a
 * handle to the matching private body. Call sites and handles are linked on first use and cached
 * in numbered slots of the shared Linkage table, along with any linking error, which later calls
 * rethrow.
 */
package android.net.wifi.passpoint;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class WifiPasspointInfo$1 implements Parcelable.Creator<WifiPasspointInfo>, ShadowedObject {

  /**
   * Per-instance value returned by the init call site. It is transient, so Java serialization
   * leaves it out, and it is set at most once because $$robo$init only assigns it while it is
   * null.
   */
  public transient Object __robo_data__;

  /**
   * Empty constructor body, passed as the target handle for the constructor call site, so
   * construction does no field setup here.
   */
  private void $$robo$$android_net_wifi_passpoint_WifiPasspointInfo_1$__constructor__() {}

  /**
   * Reads fields in the exact order the writer used; one mismatch shifts every later read. Each
   * list starts with an int count, and a count of zero or less leaves that list null rather than
   * empty. Example: counts 2 then 0 read two auth entries, then skip roaming consortia, leaving
   * roamingConsortiumList null.
   */
  private final WifiPasspointInfo $$robo$$android_net_wifi_passpoint_WifiPasspointInfo_1$createFromParcel(Parcel in) {
    WifiPasspointInfo wifiPasspointInfo = new WifiPasspointInfo();
    wifiPasspointInfo.bssid = in.readString();
    wifiPasspointInfo.venueName = in.readString();
    // Count of auth-type entries; each entry is an int type followed by a redirect URL string.
    int remaining = in.readInt();
    if (remaining > 0) {
      wifiPasspointInfo.networkAuthTypeList = new ArrayList<>();
      for (int i = 0; i < remaining; ++i) {
        WifiPasspointInfo.NetworkAuthType nat = new WifiPasspointInfo.NetworkAuthType();
        nat.type = in.readInt();
        nat.redirectUrl = in.readString();
        wifiPasspointInfo.networkAuthTypeList.add(nat);
      }
    }
    // remaining is reused for the roaming consortium count, and each entry is one string.
    remaining = in.readInt();
    if (remaining > 0) {
      wifiPasspointInfo.roamingConsortiumList = new ArrayList<>();
      for (int i = 0; i < remaining; ++i) {
        wifiPasspointInfo.roamingConsortiumList.add(in.readString());
      }
    }
    // Unlike the lists, this int is the availability value itself, and -1 means absent. Any other
    // value, including 0 or other negatives, creates an IpAddressType that holds it.
    remaining = in.readInt();
    if (remaining != -1) {
      wifiPasspointInfo.ipAddrTypeAvailability = new WifiPasspointInfo.IpAddressType();
      wifiPasspointInfo.ipAddrTypeAvailability.availability = remaining;
    }
    // NAI realm entries, each an int encoding followed by a string realm.
    remaining = in.readInt();
    if (remaining > 0) {
      wifiPasspointInfo.naiRealmList = new ArrayList<>();
      for (int i = 0; i < remaining; ++i) {
        WifiPasspointInfo.NaiRealm nr = new WifiPasspointInfo.NaiRealm();
        nr.encoding = in.readInt();
        nr.realm = in.readString();
        wifiPasspointInfo.naiRealmList.add(nr);
      }
    }
    // Each cellular network is two strings, mcc then mnc.
    remaining = in.readInt();
    if (remaining > 0) {
      wifiPasspointInfo.cellularNetworkList = new ArrayList<>();
      for (int i = 0; i < remaining; ++i) {
        WifiPasspointInfo.CellularNetwork cn = new WifiPasspointInfo.CellularNetwork();
        cn.mcc = in.readString();
        cn.mnc = in.readString();
        wifiPasspointInfo.cellularNetworkList.add(cn);
      }
    }
    remaining = in.readInt();
    if (remaining > 0) {
      wifiPasspointInfo.domainNameList = new ArrayList<>();
      for (int i = 0; i < remaining; ++i) {
        wifiPasspointInfo.domainNameList.add(in.readString());
      }
    }
    // The operator friendly name is a plain string with no count prefix. It sits between the
    // domain names and the WAN metrics flag.
    wifiPasspointInfo.operatorFriendlyName = in.readString();
    // Presence flag for WAN metrics. A positive value means six fields follow in int, long, long,
    // int, int, int order; zero or less means none are present and wanMetrics stays null.
    remaining = in.readInt();
    if (remaining > 0) {
      wifiPasspointInfo.wanMetrics = new WifiPasspointInfo.WanMetrics();
      wifiPasspointInfo.wanMetrics.wanInfo = in.readInt();
      wifiPasspointInfo.wanMetrics.downlinkSpeed = in.readLong();
      wifiPasspointInfo.wanMetrics.uplinkSpeed = in.readLong();
      wifiPasspointInfo.wanMetrics.downlinkLoad = in.readInt();
      wifiPasspointInfo.wanMetrics.uplinkLoad = in.readInt();
      wifiPasspointInfo.wanMetrics.lmd = in.readInt();
    }
    // Connection capabilities, each three ints: proto, port, status.
    remaining = in.readInt();
    if (remaining > 0) {
      wifiPasspointInfo.connectionCapabilityList = new ArrayList<>();
      for (int i = 0; i < remaining; ++i) {
        WifiPasspointInfo.IpProtoPort ipp = new WifiPasspointInfo.IpProtoPort();
        ipp.proto = in.readInt();
        ipp.port = in.readInt();
        ipp.status = in.readInt();
        wifiPasspointInfo.connectionCapabilityList.add(ipp);
      }
    }
    // OSU providers are parsed by WifiPasspointOsuProvider's own CREATOR, which reads from the
    // same parcel position. Its layout must match what that creator reads, or the parcel goes out
    // of step.
    remaining = in.readInt();
    if (remaining > 0) {
      wifiPasspointInfo.osuProviderList = new ArrayList<>();
      for (int i = 0; i < remaining; ++i) {
        WifiPasspointOsuProvider p = WifiPasspointOsuProvider.CREATOR.createFromParcel(in);
        wifiPasspointInfo.osuProviderList.add(p);
      }
    }
    return wifiPasspointInfo;
  }

  /**
   * Returns an array of nulls; a negative size throws NegativeArraySizeException.
   */
  private final WifiPasspointInfo[] $$robo$$android_net_wifi_passpoint_WifiPasspointInfo_1$newArray(int size) {
    return new WifiPasspointInfo[size];
  }

  /**
   * Runs the constructor body directly, without going through a call site.
   */
  private void __constructor__() {
    $$robo$$android_net_wifi_passpoint_WifiPasspointInfo_1$__constructor__();
  }

  /**
   * Fills __robo_data__ before the constructor body runs, so the init call site sees the instance
   * first. Both steps go through linked call sites.
   */
  WifiPasspointInfo$1() {
    $$robo$init();
    invokeConstructor(this);
  }

  @Override
  public WifiPasspointInfo createFromParcel(Parcel source) {
    // Dispatches through the call site in slot 3 instead of calling the private body directly.
    return invokeCreateFromParcel(this, source);
  }

  @Override
  public WifiPasspointInfo[] newArray(int size) {
    // Goes through the call site in slot 5, which receives this instance and size.
    return invokeNewArray(this, size);
  }

  /**
   * Calls the init site only while __robo_data__ is still null, so repeated calls keep the first
   * value.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = invokeInit(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Links slot 0 on first use. The call site comes from the shared bootstrap, is named
   * __constructor__ and typed (WifiPasspointInfo$1)void, and is given the constructor body handle
   * and 0. A LinkageError raised while linking is stored, so every later call rethrows it from
   * get().
   */
  private static void invokeConstructor(WifiPasspointInfo$1 instance) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0),
            null);
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(0, null, linkageError);
      }
    }
    // invokeExact needs the static argument types to match the call site type exactly.
    // Linkage.site has already checked the target type against constructorType.
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable t) {
      // Rethrows whatever the target threw, checked or not, without wrapping it.
      throw Linkage.pass(t);
    }
  }

  /**
   * Resolves InvokeDynamicSupport.bootstrap once and caches it in slot 1. Linkage.failure turns
   * reflective failures into LinkageErrors.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        final MethodHandles.Lookup lookup = MethodHandles.lookup();
        final MethodType methodType = bootstrapType();
        final MethodHandle handle = lookup.findStatic(InvokeDynamicSupport.class, "bootstrap", methodType);
        linkage = Linkage.keep(1, handle, null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(1, null, linkageError);
      }
    }
    // Throws the stored error if resolution failed, on this call and on every later one.
    return (MethodHandle) linkage.get();
  }

  /**
   * Matches the bootstrap signature: lookup, name, type, a target handle and an int, returning a
   * CallSite.
   */
  private static MethodType bootstrapType() {
    final Class<?>[] parameterTypes = new  Class<?>[]{ MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    final Class<?> returnType = CallSite.class;
    return MethodType.methodType(returnType, parameterTypes);
  }

  private static MethodType constructorType() {
    final Class<?>[] parameterTypes = new  Class<?>[]{ WifiPasspointInfo$1.class};
    final Class<?> returnType = void.class;
    return MethodType.methodType(returnType, parameterTypes);
  }

  /**
   * findSpecial with this class as the caller gives a handle to the private body that takes the
   * receiver as its first argument, so its type becomes (WifiPasspointInfo$1)void.
   */
  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        final MethodHandles.Lookup lookup = MethodHandles.lookup();
        final Class<?> specialCaller = WifiPasspointInfo$1.class;
        final String name = "$$robo$$android_net_wifi_passpoint_WifiPasspointInfo_1$__constructor__";
        final MethodType methodType = noArgsType();
        final MethodHandle methodHandle = lookup.findSpecial(WifiPasspointInfo$1.class, name, methodType, specialCaller);
        linkage = Linkage.keep(2, methodHandle, null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(2, null, linkageError);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * Type of the private body without the receiver; findSpecial adds the receiver, giving the same
   * shape as constructorType.
   */
  private static MethodType noArgsType() {
    final Class<?>[] parameterTypes = new  Class<?>[]{};
    final Class<?> returnType = void.class;
    return MethodType.methodType(returnType, parameterTypes);
  }

  /**
   * Same lazy scheme as invokeConstructor, with slot 3 for the call site and slot 4 for the body
   * handle.
   */
  private static WifiPasspointInfo invokeCreateFromParcel(WifiPasspointInfo$1 instance, Parcel parcel) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0),
            null);
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(3, null, linkageError);
      }
    }
    try {
      return (WifiPasspointInfo) ((CallSite) linkage.get()).getTarget().invokeExact(instance, parcel);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * The receiver is the first parameter, which is the shape the call site target must have to pass
   * the type check in Linkage.site.
   */
  private static MethodType createFromParcelType() {
    final Class<?>[] parameterTypes = new  Class<?>[]{ WifiPasspointInfo$1.class, Parcel.class};
    final Class<?> returnType = WifiPasspointInfo.class;
    return MethodType.methodType(returnType, parameterTypes);
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        final MethodHandles.Lookup lookup = MethodHandles.lookup();
        final Class<?> specialCaller = WifiPasspointInfo$1.class;
        final String name = "$$robo$$android_net_wifi_passpoint_WifiPasspointInfo_1$createFromParcel";
        final MethodType methodType = createFromParcelHandleType();
        final MethodHandle methodHandle = lookup.findSpecial(WifiPasspointInfo$1.class, name, methodType, specialCaller);
        linkage = Linkage.keep(4, methodHandle, null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(4, null, linkageError);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * Parcel-only type of the private body; findSpecial adds the receiver.
   */
  private static MethodType createFromParcelHandleType() {
    final Class<?>[] parameterTypes = new  Class<?>[]{ Parcel.class};
    final Class<?> returnType = WifiPasspointInfo.class;
    return MethodType.methodType(returnType, parameterTypes);
  }

  /**
   * Slot 5 holds the newArray call site and slot 6 its body handle.
   */
  private static WifiPasspointInfo[] invokeNewArray(WifiPasspointInfo$1 instance, int size) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0),
            null);
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(5, null, linkageError);
      }
    }
    try {
      // size is passed as an int, so invokeExact matches
      // (WifiPasspointInfo$1,int)WifiPasspointInfo[].
      return (WifiPasspointInfo[]) ((CallSite) linkage.get()).getTarget().invokeExact(instance, size);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType newArrayType() {
    final Class<?>[] parameterTypes = new  Class<?>[]{ WifiPasspointInfo$1.class, int.class};
    final Class<?> returnType = WifiPasspointInfo[].class;
    return MethodType.methodType(returnType, parameterTypes);
  }

  private static MethodHandle newArrayHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        final MethodHandles.Lookup lookup = MethodHandles.lookup();
        final Class<?> specialCaller = WifiPasspointInfo$1.class;
        final String name = "$$robo$$android_net_wifi_passpoint_WifiPasspointInfo_1$newArray";
        final MethodType methodType = newArrayHandleType();
        final MethodHandle methodHandle = lookup.findSpecial(WifiPasspointInfo$1.class, name, methodType, specialCaller);
        linkage = Linkage.keep(6, methodHandle, null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage = Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(6, null, linkageError);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType newArrayHandleType() {
    final Class<?>[] parameterTypes = new  Class<?>[]{ int.class};
    final Class<?> returnType = WifiPasspointInfo[].class;
    return MethodType.methodType(returnType, parameterTypes);
  }

  /**
   * Uses a separate bootstrap, bootstrapInit, with only lookup, name and type. No target handle is
   * passed, so the returned object comes entirely from that bootstrap.
   */
  private static Object invokeInit(WifiPasspointInfo$1 instance) {
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()),
            null);
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(7, null, linkageError);
      }
    }
    try {
      // The cast to Object keeps the invocation's return type equal to initType, as invokeExact
      // requires.
      return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 8 caches the bootstrapInit handle, resolved the same way as the main bootstrap in slot 1.
   */
  private static MethodHandle initBootstrapHandle() {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) {
      try {
        final MethodHandles.Lookup lookup = MethodHandles.lookup();
        final MethodType methodType = initBootstrapType();
        final MethodHandle handle = lookup.findStatic(InvokeDynamicSupport.class, "bootstrapInit", methodType);
        linkage = Linkage.keep(8, handle, null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage = Linkage.keep(8, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(8, null, linkageError);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * Three-argument bootstrap signature that returns a CallSite.
   */
  private static MethodType initBootstrapType() {
    final Class<?>[] parameterTypes = new  Class<?>[]{ MethodHandles.Lookup.class, String.class, MethodType.class};
    final Class<?> returnType = CallSite.class;
    return MethodType.methodType(returnType, parameterTypes);
  }

  private static MethodType initType() {
    final Class<?>[] parameterTypes = new  Class<?>[]{ WifiPasspointInfo$1.class};
    final Class<?> returnType = Object.class;
    return MethodType.methodType(returnType, parameterTypes);
  }

  // Per-slot cache of lazily linked call sites and method handles, or the error that linking raised.
  private static final class Linkage {
    /**
     * Nine slots, indices 0 to 8, one for each linked item this class uses. A null slot means that
     * item is not yet linked.
     */
    static final  AtomicReferenceArray<Linkage> cells = new  AtomicReferenceArray<>(9);
    /**
     * The linked CallSite or MethodHandle, or null when error is set.
     */
    final  Object value;
    final  LinkageError error;

    Linkage(final  Object value, final  LinkageError error){
      this.value = value;
      this.error = error;
    }

    // Stores the result only if the slot is still empty, then returns whatever the slot holds.
     static  Linkage keep(int cell, final  Object value, final  LinkageError error){
      // compareAndSet makes concurrent first calls agree. A thread that loses the race drops its
      // own result and returns the winner's entry, which may hold an error even if the loser
      // succeeded, or the reverse.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

     /**
      * Rethrows the cached error on every call, so a failed link fails the same way each time.
      */
     Object get(){
      if (error != null) {
        throw error;
      }
      return value;
    }

     static  Object constant(final  MethodHandle bootstrapMethod, final  Object... args){
      try {
        if (bootstrapMethod.type().parameterCount() >= 2 && bootstrapMethod.type().parameterType(0) == MethodHandles.Lookup.class) {
          MethodHandle identity = MethodHandles.identity((Class<?>) args[2]);
          return identity.invoke(bootstrapMethod.invokeWithArguments(args));
        }
        throw new BootstrapMethodError();
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

     /**
      * Runs the bootstrap with the given arguments. It accepts the result only if it is a CallSite
      * whose target type equals args[2], the requested MethodType, so invokeExact on it matches
      * the types callers pass. Errors pass through unchanged, and any other throwable is wrapped
      * in BootstrapMethodError.
      */
     static  Object site(final  MethodHandle bootstrapMethod, final  Object... args){
      try {
        Object site = bootstrapMethod.invokeWithArguments(args);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) site).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

     /**
      * Maps a reflective failure to the matching LinkageError. A LinkageError cause is returned as
      * is. Otherwise IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
      * becomes NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything else
      * becomes IncompatibleClassChangeError. The new error's cause is the original cause, or the
      * exception itself when it has none.
      */
     static  LinkageError failure(ReflectiveOperationException sourceReason){
      if (sourceReason.getCause() instanceof LinkageError) {
        return (LinkageError) sourceReason.getCause();
      }
      LinkageError result = new IncompatibleClassChangeError(sourceReason.getMessage());
      if (sourceReason instanceof IllegalAccessException) {
        result = new IllegalAccessError(sourceReason.getMessage());
      }
      if (sourceReason instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(sourceReason.getMessage());
      }
      if (sourceReason instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(sourceReason.getMessage());
      }
      result.initCause(sourceReason.getCause() == null ? sourceReason : sourceReason.getCause());
      return result;
    }

    // Rethrows any throwable unchanged without declaring it.
     static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
      // The cast to T is erased, so checked exceptions escape. The RuntimeException return type
      // only lets callers write throw pass(t).
      throw (T) t;
    }

  }
}
