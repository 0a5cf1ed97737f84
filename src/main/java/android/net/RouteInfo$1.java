/*
 * Rebuilds RouteInfo objects from a Parcel and allocates RouteInfo arrays, as a Parcelable.Creator
 * prepared to run under Robolectric. The constructor, createFromParcel and newArray each hand off
 * to a static call* helper. That helper links a CallSite through InvokeDynamicSupport on first use
 * and calls its target with invokeExact. The targets are the private $$robo$$ methods, found with
 * findSpecial, which hold the actual logic. Every linked site, handle or linking error is stored
 * in one static nine-slot array inside Linkage and reused afterwards. The constructor must run
 * $$robo$init before its constructor call site so that __robo_data__ is set first.
 */
package android.net;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Parcelable.Creator for RouteInfo that also implements ShadowedObject, so Robolectric can reach
 * its per-instance data through $$robo$getData.
 */
@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class RouteInfo$1 implements Parcelable.Creator<RouteInfo>,
        ShadowedObject {
  /**
   * Holds whatever the init call site returned; $$robo$init writes it only while it is still null,
   * and being transient it is skipped by Java serialization.
   */
  public transient Object __robo_data__;

  private void $$robo$$android_net_RouteInfo_1$__constructor__() {

  }

  /**
   * Reads the values in a fixed order: prefix, raw address bytes, interface name, route type. It
   * only works on a parcel written in that same order, since reading out of order shifts every
   * later value.
   */
  private final RouteInfo $$robo$$android_net_RouteInfo_1$createFromParcel(Parcel in) {
    IpPrefix dest = in.readParcelable(null);

    byte[] addr = in.createByteArray();

    // The gateway stays null when the bytes are not a valid address. getByAddress throws
    // UnknownHostException for any length other than 4 (IPv4) or 16 (IPv6), and the catch swallows
    // it, so the RouteInfo is built without a gateway.
    InetAddress gateway = null;
    try {
      gateway = InetAddress.getByAddress(addr);
    } catch (UnknownHostException e) {
      /* ignore */
    }
    String iface = in.readString();

    int type = in.readInt();

    return new RouteInfo(dest, gateway, iface, type);
  }

  /**
   * Only allocates, with every slot starting null: size 3 gives {null, null, null}, size 0 gives
   * an empty array, and a negative size throws NegativeArraySizeException.
   */
  private final RouteInfo[] $$robo$$android_net_RouteInfo_1$newArray(int size) {
    return new RouteInfo[size];
  }

  private void __constructor__() {
    $$robo$$android_net_RouteInfo_1$__constructor__();
  }

  /**
   * $$robo$init must come first so __robo_data__ is filled before the constructor body runs
   * through its call site.
   */
  RouteInfo$1() {
    $$robo$init();
    callConstructor(this);
  }

  @Override
  public RouteInfo createFromParcel(Parcel in) {
    // Goes through callCreateFromParcel rather than the private body, so the target the bootstrap
    // linked decides the result.
    return callCreateFromParcel(this, in);
  }

  @Override
  public RouteInfo[] newArray(int size) {
    return callNewArray(this, size);
  }

  /**
   * The null check means that once the init site has returned a non-null value, later calls do
   * nothing.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = callInit(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Links cell 0 on first use with (lookup, "__constructor__", (RouteInfo$1)void, target from cell
   * 2, 0). It caches either the call site or the LinkageError, so a failed link is rethrown on
   * every later construction instead of being retried.
   */
  private static void callConstructor(RouteInfo$1 instance) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0),
            null);
      } catch (LinkageError failure) {
        linked = Linkage.keep(0, null, failure);
      }
    }
    // get() rethrows a cached linkage error; invokeExact needs the call shape to be exactly
    // (RouteInfo$1)void, which site() has already checked against the target.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable failure) {
      // Throwables from the target, checked or not, are rethrown as they are, not wrapped.
      throw Linkage.pass(failure);
    }
  }

  /**
   * Cell 1 holds the bootstrap handle shared by the constructor, createFromParcel and newArray
   * sites; a reflective failure is converted to the matching LinkageError before caching.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
            null);
      } catch (ReflectiveOperationException failure) {
        linked = Linkage.keep(1, null, Linkage.failure(failure));
      } catch (LinkageError failure) {
        linked = Linkage.keep(1, null, failure);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Must match the signature of InvokeDynamicSupport.bootstrap exactly, or findStatic fails with
   * NoSuchMethodException, which Linkage.failure turns into NoSuchMethodError.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorType() {
    Class<?>[] parameters = {RouteInfo$1.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * findSpecial with RouteInfo$1 as caller binds the private body without virtual dispatch and
   * adds the receiver as first parameter, so ()void becomes (RouteInfo$1)void, matching
   * constructorType.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            MethodHandles.lookup().findSpecial(RouteInfo$1.class, "$$robo$$android_net_RouteInfo_1$__constructor__", noArgVoidType(), RouteInfo$1.class),
            null);
      } catch (ReflectiveOperationException failure) {
        linked = Linkage.keep(2, null, Linkage.failure(failure));
      } catch (LinkageError failure) {
        linked = Linkage.keep(2, null, failure);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType noArgVoidType() {
    Class<?>[] parameters = {};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Same pattern as callConstructor, on cells 3 and 4; site() rejects a call site whose target
   * type is not (RouteInfo$1, Parcel)RouteInfo.
   */
  private static RouteInfo callCreateFromParcel(RouteInfo$1 instance, Parcel in) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0),
            null);
      } catch (LinkageError failure) {
        linked = Linkage.keep(3, null, failure);
      }
    }
    try {
      // The (RouteInfo) cast is part of the invokeExact call type; without it the return type
      // would be Object and the call would throw WrongMethodTypeException.
      return (RouteInfo) ((CallSite) linked.get()).getTarget().invokeExact(instance, in);
    } catch (Throwable failure) {
      throw Linkage.<RuntimeException>pass(failure);
    }
  }

  private static MethodType createFromParcelType() {
    Class<?>[] parameters = {RouteInfo$1.class, Parcel.class};
    return MethodType.methodType(RouteInfo.class, parameters);
  }

  /**
   * Looks up the private parsing body: (Parcel)RouteInfo plus the receiver gives (RouteInfo$1,
   * Parcel)RouteInfo.
   */
  private static MethodHandle createFromParcelHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            MethodHandles.lookup().findSpecial(RouteInfo$1.class, "$$robo$$android_net_RouteInfo_1$createFromParcel", parcelToRouteInfoType(), RouteInfo$1.class),
            null);
      } catch (ReflectiveOperationException failure) {
        linked = Linkage.keep(4, null, Linkage.failure(failure));
      } catch (LinkageError failure) {
        linked = Linkage.keep(4, null, failure);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType parcelToRouteInfoType() {
    Class<?>[] parameters = {Parcel.class};
    return MethodType.methodType(RouteInfo.class, parameters);
  }

  /**
   * Cells 5 and 6 hold the newArray site and its target; size is passed as a primitive int so the
   * call type stays (RouteInfo$1, int)RouteInfo[].
   */
  private static RouteInfo[] callNewArray(RouteInfo$1 instance, int size) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0),
            null);
      } catch (LinkageError failure) {
        linked = Linkage.keep(5, null, failure);
      }
    }
    try {
      return (RouteInfo[]) ((CallSite) linked.get()).getTarget().invokeExact(instance, size);
    } catch (Throwable failure) {
      throw Linkage.<RuntimeException>pass(failure);
    }
  }

  private static MethodType newArrayType() {
    Class<?>[] parameters = {RouteInfo$1.class, int.class};
    return MethodType.methodType(RouteInfo[].class, parameters);
  }

  private static MethodHandle newArrayHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            MethodHandles.lookup().findSpecial(RouteInfo$1.class, "$$robo$$android_net_RouteInfo_1$newArray", intToArrayType(), RouteInfo$1.class),
            null);
      } catch (ReflectiveOperationException failure) {
        linked = Linkage.keep(6, null, Linkage.failure(failure));
      } catch (LinkageError failure) {
        linked = Linkage.keep(6, null, failure);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType intToArrayType() {
    Class<?>[] parameters = {int.class};
    return MethodType.methodType(RouteInfo[].class, parameters);
  }

  /**
   * Links cell 7 through bootstrapInit, which takes only lookup, name and type, with no target
   * handle and no trailing int; the site's result becomes __robo_data__.
   */
  private static Object callInit(RouteInfo$1 instance) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7,
            Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()),
            null);
      } catch (LinkageError failure) {
        linked = Linkage.keep(7, null, failure);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable failure) {
      throw Linkage.pass(failure);
    }
  }

  /**
   * Cell 8 keeps the bootstrapInit handle apart from cell 1 because its type, (Lookup, String,
   * MethodType)CallSite, differs.
   */
  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
            null);
      } catch (ReflectiveOperationException failure) {
        linked = Linkage.keep(8, null, Linkage.failure(failure));
      } catch (LinkageError failure) {
        linked = Linkage.keep(8, null, failure);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initType() {
    Class<?>[] parameters = {RouteInfo$1.class};
    return MethodType.methodType(Object.class, parameters);
  }

  // Lazily links call sites and method handles once and caches the result or the linkage failure per cell.
  private static final class Linkage {
    /**
     * One slot per linked item: 0 constructor site, 1 bootstrap, 2 constructor target, 3 and 4
     * createFromParcel site and target, 5 and 6 newArray site and target, 7 init site, 8
     * bootstrapInit. The array is static, so every instance shares it.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet stores only into an empty slot, so when two threads link the same cell at once
     * the first result wins and both go on with the stored one.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * Either returns the linked value or throws the cached error; exactly one of the two is meant
     * to be set per slot.
     */
    Object get() {
      if (error != null) throw error;
      return value;
    }

    /**
     * meta is (lookup, name, type, ...), so meta[2] is the expected MethodType, and the result
     * must be a CallSite whose target has exactly that type. Errors pass through, and any other
     * throwable is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... meta) {
      try {
        Object made = bootstrap.invokeWithArguments(meta);
        if (!(made instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) made).getTarget().type().equals(meta[2])) throw new WrongMethodTypeException();
        return made;
      } catch (Error failure) {
        throw failure;
      } catch (Throwable failure) {
        throw new BootstrapMethodError(failure);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... meta) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) meta[2]).invoke(bootstrap.invokeWithArguments(meta));
      } catch (Error failure) {
        throw failure;
      } catch (Throwable failure) {
        throw new BootstrapMethodError(failure);
      }
    }

    /**
     * Maps a reflective exception to the matching LinkageError with the same message, e.g.
     * IllegalAccessException to IllegalAccessError, and anything else to
     * IncompatibleClassChangeError. A cause that is already a LinkageError is returned as it is.
     */
    static LinkageError failure(ReflectiveOperationException failure) {
      if (failure.getCause() instanceof LinkageError) return (LinkageError) failure.getCause();
      LinkageError turned = new IncompatibleClassChangeError(failure.getMessage());
      if (failure instanceof IllegalAccessException) turned = new IllegalAccessError(failure.getMessage());
      if (failure instanceof NoSuchMethodException) turned = new NoSuchMethodError(failure.getMessage());
      if (failure instanceof NoSuchFieldException) turned = new NoSuchFieldError(failure.getMessage());
      turned.initCause(failure.getCause() == null ? (Throwable) failure : failure.getCause());
      return turned;
    }

    /**
     * The unchecked cast to T lets any Throwable, checked ones included, leave without a throws
     * clause. It never returns; the RuntimeException return type only lets callers write throw.
     */
    static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
      throw (T) failure;
    }
  }
}
