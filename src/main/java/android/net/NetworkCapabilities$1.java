/*
 * Acts as the Parcelable.Creator that rebuilds NetworkCapabilities objects from a Parcel and
 * allocates NetworkCapabilities arrays, set up to run under Robolectric. The real bodies are the
 * private $$robo$$-prefixed methods. The constructor, createFromParcel and newArray never call
 * them directly; they go through call sites that InvokeDynamicSupport bootstrap methods build from
 * a handle to each body. Each site and handle is built on first use and cached in one slot of the
 * static Linkage.cells array, and a linkage failure is cached too and rethrown on later calls. The
 * constructor runs $$robo$init before its own body site, so per-instance data exists first.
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

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
    value =
        ""
            + "This class is final. Consider either:\n"
            + "1. Using the real class.\n"
            + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
            + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class NetworkCapabilities$1 implements Parcelable.Creator<NetworkCapabilities>, ShadowedObject {

  /**
   * Empty constructor body, reached only through the call site that bindConstructor links via
   * constructorHandle.
   */
  private void $$robo$$android_net_NetworkCapabilities_1$__constructor__() {
  }

  /**
   * Fields are read in a fixed order: two longs (capabilities, transport types), two ints (up and
   * down bandwidth in kbps), a string (specifier), then an int (signal strength). That order is
   * the wire layout, so whatever filled the parcel must have written in exactly this order, or
   * every later field gets a shifted value.
   */
  private final NetworkCapabilities $$robo$$android_net_NetworkCapabilities_1$createFromParcel(Parcel in) {
    NetworkCapabilities netCap = new NetworkCapabilities();
    netCap.mNetworkCapabilities = in.readLong();
    netCap.mTransportTypes = in.readLong();
    netCap.mLinkUpBandwidthKbps = in.readInt();
    netCap.mLinkDownBandwidthKbps = in.readInt();
    netCap.mNetworkSpecifier = in.readString();
    netCap.mSignalStrength = in.readInt();
    return netCap;
  }

  /**
   * Returns an array of size null slots; a negative size throws NegativeArraySizeException.
   */
  private final NetworkCapabilities[] $$robo$$android_net_NetworkCapabilities_1$newArray(int size) {
    return new NetworkCapabilities[size];
  }

  /**
   * Calls the $$robo$$ constructor body directly, not through the call site that the real
   * constructor uses.
   */
  private void __constructor__() {
    $$robo$$android_net_NetworkCapabilities_1$__constructor__();
  }

  /**
   * $$robo$init comes first so that __robo_data__ is already set when the constructor body's call
   * site runs.
   */
  NetworkCapabilities$1() {
    $$robo$init();
    bindConstructor(this);
  }

  /**
   * Routes through the call site in cell 3 rather than the private body, so the target chosen by
   * the bootstrap is what reads the parcel.
   */
  @Override public NetworkCapabilities createFromParcel(Parcel parcel) {
    return bindCreateFromParcel(this, parcel);
  }

  /**
   * Routes through the newArray call site in cell 5, in the same way as createFromParcel.
   */
  @Override public NetworkCapabilities[] newArray(int i) {
    return bindNewArray(this, i);
  }

  /**
   * Per-instance data returned by the initializing call site. It is null until $$robo$init fills
   * it, and transient so that Java serialization skips it.
   */
  public transient Object __robo_data__;

  /**
   * Fills the field only while it is null, so a repeated call keeps the first value and does not
   * run the initializing site again.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = bindInitializing(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * On first use this builds the constructor site. The bootstrap receives the lookup, the name
   * __constructor__, the site type (NetworkCapabilities$1)void, the private body handle and the
   * int 0. A LinkageError thrown while building is stored in cell 0 in place of the site, so every
   * later construction rethrows it.
   */
  private static void bindConstructor(NetworkCapabilities$1 self) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(
            0,
            Linkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "__constructor__", constructorSiteType(), constructorHandle(), 0),
            null);
      } catch (LinkageError err) {
        linked = Linkage.keep(0, null, err);
      }
    }
    // linked.get() throws any cached error; invokeExact needs the exact type
    // (NetworkCapabilities$1)void, which Linkage.site already checked against the target.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self);
    }
    catch (Throwable err) {
        // pass always throws, rethrowing the target's Throwable unchanged, checked ones included;
        // the cast and throw only give the statement a throw for Java's flow rules.
        throw (RuntimeException) Linkage.<RuntimeException>pass(err);
    }
  }

  /**
   * Looks up InvokeDynamicSupport.bootstrap once and caches it in cell 1, shared by the
   * constructor, createFromParcel and newArray sites. A ReflectiveOperationException goes through
   * Linkage.failure so that get() can rethrow it as an unchecked LinkageError.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(
            1,
            MethodHandles.lookup()
                .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
            null);
      } catch (ReflectiveOperationException err) {
        linked = Linkage.keep(1, null, Linkage.failure(err));
      } catch (LinkageError err) {
        linked = Linkage.keep(1, null, err);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Must match what Linkage.site passes: the Lookup, the name String, the site MethodType, the
   * body MethodHandle and the int, returning a CallSite.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = {
        java.lang.invoke.MethodHandles.Lookup.class,
        java.lang.String.class,
        java.lang.invoke.MethodType.class,
        java.lang.invoke.MethodHandle.class,
        int.class
    };
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorSiteType() {
    Class<?>[] parameters = { NetworkCapabilities$1.class };
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * findSpecial with this class as special caller binds the private body without virtual dispatch.
   * The receiver becomes a leading parameter, so the ()void from constructorSpecialType becomes
   * (NetworkCapabilities$1)void, which equals constructorSiteType.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(
            2,
            MethodHandles.lookup()
                .findSpecial(
                    NetworkCapabilities$1.class,
                    "$$robo$$android_net_NetworkCapabilities_1$__constructor__",
                    constructorSpecialType(), NetworkCapabilities$1.class),
            null);
      } catch (ReflectiveOperationException err) {
        linked = Linkage.keep(2, null, Linkage.failure(err));
      } catch (LinkageError err) {
        linked = Linkage.keep(2, null, err);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorSpecialType() {
    Class<?>[] parameters = { };
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Same lazy pattern as bindConstructor, using cell 3; building the site also resolves the body
   * handle cached in cell 4.
   */
  private static NetworkCapabilities bindCreateFromParcel(NetworkCapabilities$1 self, Parcel parcel) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(
            3,
            Linkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0),
            null);
      } catch (LinkageError err) {
        linked = Linkage.keep(3, null, err);
      }
    }
    try {
      // The cast sits directly on invokeExact so that the call is typed exactly
      // (NetworkCapabilities$1, Parcel)NetworkCapabilities, as invokeExact requires.
      return (NetworkCapabilities) ((CallSite) linked.get()).getTarget().invokeExact(self, parcel);
    }
    catch (Throwable err) {
        throw (RuntimeException) Linkage.<RuntimeException>pass(err);
    }
  }

  private static MethodType createFromParcelSiteType() {
    Class<?>[] parameters = { NetworkCapabilities$1.class, Parcel.class };
    return MethodType.methodType(NetworkCapabilities.class, parameters);
  }

  /**
   * Example: the body type from createFromParcelSpecialType is (Parcel)NetworkCapabilities.
   * findSpecial prepends the receiver, giving (NetworkCapabilities$1, Parcel)NetworkCapabilities,
   * the same as createFromParcelSiteType.
   */
  private static MethodHandle createFromParcelHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(
            4,
            MethodHandles.lookup()
                .findSpecial(
                    NetworkCapabilities$1.class,
                    "$$robo$$android_net_NetworkCapabilities_1$createFromParcel",
                    createFromParcelSpecialType(), NetworkCapabilities$1.class),
            null);
      } catch (ReflectiveOperationException err) {
        linked = Linkage.keep(4, null, Linkage.failure(err));
      } catch (LinkageError err) {
        linked = Linkage.keep(4, null, err);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType createFromParcelSpecialType() {
    Class<?>[] parameters = { Parcel.class };
    return MethodType.methodType(NetworkCapabilities.class, parameters);
  }

  /**
   * Cell 5 holds the site typed (NetworkCapabilities$1, int)NetworkCapabilities[]; its body handle
   * is cached separately in cell 6.
   */
  private static NetworkCapabilities[] bindNewArray(NetworkCapabilities$1 self, int size) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(
            5,
            Linkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "newArray", newArraySiteType(), newArrayHandle(), 0),
            null);
      } catch (LinkageError err) {
        linked = Linkage.keep(5, null, err);
      }
    }
    try {
      return (NetworkCapabilities[]) ((CallSite) linked.get()).getTarget().invokeExact(self, size);
    }
    catch (Throwable err) {
        throw (RuntimeException) Linkage.<RuntimeException>pass(err);
    }
  }

  private static MethodType newArraySiteType() {
    Class<?>[] parameters = { NetworkCapabilities$1.class, int.class };
    return MethodType.methodType(NetworkCapabilities[].class, parameters);
  }

  private static MethodHandle newArrayHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(
            6,
            MethodHandles.lookup()
                .findSpecial(
                    NetworkCapabilities$1.class,
                    "$$robo$$android_net_NetworkCapabilities_1$newArray",
                    newArraySpecialType(), NetworkCapabilities$1.class),
            null);
      } catch (ReflectiveOperationException err) {
        linked = Linkage.keep(6, null, Linkage.failure(err));
      } catch (LinkageError err) {
        linked = Linkage.keep(6, null, err);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType newArraySpecialType() {
    Class<?>[] parameters = { int.class };
    return MethodType.methodType(NetworkCapabilities[].class, parameters);
  }

  /**
   * Unlike the other sites, this one uses bootstrapInit and passes only the lookup, name and type,
   * with no body handle or int, matching the three-parameter bootstrapInitType. Its Object result
   * becomes __robo_data__.
   */
  private static Object bindInitializing(NetworkCapabilities$1 self) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(
            7,
            Linkage.site(
                bootstrapInitHandle(),
                MethodHandles.lookup(),
                "initializing", initializingSiteType()),
            null);
      } catch (LinkageError err) {
        linked = Linkage.keep(7, null, err);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
    }
    catch (Throwable err) {
        throw (RuntimeException) Linkage.<RuntimeException>pass(err);
    }
  }

  /**
   * Caches InvokeDynamicSupport.bootstrapInit in cell 8, converting and caching failures as
   * bootstrapHandle does.
   */
  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(
            8,
            MethodHandles.lookup()
                .findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
            null);
      } catch (ReflectiveOperationException err) {
        linked = Linkage.keep(8, null, Linkage.failure(err));
      } catch (LinkageError err) {
        linked = Linkage.keep(8, null, err);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] parameters = {
        java.lang.invoke.MethodHandles.Lookup.class,
        java.lang.String.class,
        java.lang.invoke.MethodType.class
    };
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initializingSiteType() {
    Class<?>[] parameters = { NetworkCapabilities$1.class };
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Holds one linked value or one linkage failure per slot. The cells are: 0 constructor site, 1
   * bootstrap handle, 2 constructor body handle, 3 and 4 createFromParcel site and body, 5 and 6
   * newArray site and body, 7 initializing site, 8 bootstrapInit handle.
   */
  private static final class Linkage {
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray(9);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet lets only the first writer fill a slot. If two threads race, the loser's
     * Linkage is dropped and both return the stored one, so every caller sees the same site or the
     * same error.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * A cached error is rethrown on every call, so a failed link is never retried.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Runs the bootstrap on (lookup, name, type, ...) and requires a CallSite whose target type
     * equals arguments[2], the site type, so a mismatch fails here rather than at invokeExact.
     * Errors pass through unchanged; any other Throwable is wrapped in BootstrapMethodError, a
     * LinkageError that callers cache.
     */
    static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return java.lang.invoke.MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * T is inferred as RuntimeException at the call sites, so a checked Throwable escapes without
     * being declared or wrapped.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }

    /**
     * Maps a reflective lookup failure to a LinkageError. A LinkageError cause is returned as is.
     * Otherwise NoSuchMethodException becomes NoSuchMethodError, IllegalAccessException becomes
     * IllegalAccessError, NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
     * IncompatibleClassChangeError. For example, a missing body method yields a NoSuchMethodError
     * whose cause is the NoSuchMethodException.
     */
    static LinkageError failure(ReflectiveOperationException err) {
      if (err.getCause() instanceof LinkageError) {
        return (LinkageError) err.getCause();
      }
      LinkageError translated = new IncompatibleClassChangeError(err.getMessage());
      if (err instanceof IllegalAccessException) {
        translated = new IllegalAccessError(err.getMessage());
      }
      if (err instanceof NoSuchMethodException) {
        translated = new NoSuchMethodError(err.getMessage());
      }
      if (err instanceof NoSuchFieldException) {
        translated = new NoSuchFieldError(err.getMessage());
      }
      // Uses the exception's own cause when it has one, otherwise the exception itself.
      translated.initCause(err.getCause() == null ? err : err.getCause());
      return translated;
    }
  }
}
