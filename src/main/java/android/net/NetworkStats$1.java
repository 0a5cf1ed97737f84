/*
 * Provides the Parcelable.Creator for NetworkStats under Robolectric: createFromParcel passes the
 * whole parcel to the NetworkStats(Parcel) constructor, and newArray allocates a NetworkStats
 * array. The public entry points and the constructor reach the private $$robo$$ bodies only
 * through call sites produced by InvokeDynamicSupport. Each site is built lazily and stored in a
 * slot of the static Linkage.cells array. Once a slot holds a site, a handle or a LinkageError it
 * is never replaced, so failures stick. $$robo$init fills the per-instance data before the
 * constructor body site runs.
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
public class NetworkStats$1 implements Parcelable.Creator<NetworkStats>, ShadowedObject {

  /**
   * No-op body; it runs only as the target behind the cell 0 call site.
   */
  private void $$robo$$android_net_NetworkStats_1$__constructor__() {
  }

  /**
   * All decoding is left to the NetworkStats(Parcel) constructor, so the read layout is whatever
   * that constructor defines; this body adds no checks of its own.
   */
  private final NetworkStats $$robo$$android_net_NetworkStats_1$createFromParcel(Parcel in) {
    return new NetworkStats(in);
  }

  /**
   * The new array holds size null entries; a negative size raises NegativeArraySizeException.
   */
  private final NetworkStats[] $$robo$$android_net_NetworkStats_1$newArray(int size) {
    return new NetworkStats[size];
  }

  /**
   * Goes straight to the $$robo$$ body, skipping the call-site path used by the real constructor.
   */
  private void __constructor__() {
    $$robo$$android_net_NetworkStats_1$__constructor__();
  }

  /**
   * Initialization must precede bindConstructor so that __robo_data__ exists by the time the body
   * site is invoked.
   */
  NetworkStats$1() {
    $$robo$init();
    bindConstructor(this);
  }

  /**
   * Dispatch goes through the cached call site in cell 3, not the private body, so the bootstrap's
   * chosen target does the parsing.
   */
  @Override public NetworkStats createFromParcel(Parcel parcel) {
    return bindCreateFromParcel(this, parcel);
  }

  @Override public NetworkStats[] newArray(int i) {
    return bindNewArray(this, i);
  }

  /**
   * Filled once by $$robo$init from the initializing site; transient keeps it out of Java
   * serialization.
   */
  public transient Object __robo_data__;

  /**
   * The null check makes this idempotent: only the first call invokes the initializing site.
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
   * Links the __constructor__ site once, passing the (NetworkStats$1)void site type, the body
   * handle and the int 0 to the bootstrap. A LinkageError is cached in cell 0, so each later
   * construction fails the same way.
   */
  private static void bindConstructor(NetworkStats$1 self) {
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
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self);
    }
    catch (Throwable err) {
        // Rethrows whatever the target threw, checked or not; pass never returns, so the cast is
        // never evaluated.
        throw (RuntimeException) Linkage.<RuntimeException>pass(err);
    }
  }

  /**
   * Cell 1 keeps the InvokeDynamicSupport.bootstrap handle used by all three body sites;
   * reflective failures are translated by Linkage.failure before caching.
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
   * Parameter order mirrors the arguments given to Linkage.site: lookup, name, site type, body
   * handle, int.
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
    Class<?>[] parameters = { NetworkStats$1.class };
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Example: the ()void body type, with the receiver prepended by findSpecial, becomes
   * (NetworkStats$1)void, equal to constructorSiteType.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(
            2,
            MethodHandles.lookup()
                .findSpecial(
                    NetworkStats$1.class,
                    "$$robo$$android_net_NetworkStats_1$__constructor__",
                    constructorSpecialType(), NetworkStats$1.class),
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
   * Cell 3 caches the createFromParcel site; building it pulls in the body handle from cell 4.
   */
  private static NetworkStats bindCreateFromParcel(NetworkStats$1 self, Parcel parcel) {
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
      // The cast is part of the exact call type (NetworkStats$1, Parcel)NetworkStats that
      // invokeExact checks.
      return (NetworkStats) ((CallSite) linked.get()).getTarget().invokeExact(self, parcel);
    }
    catch (Throwable err) {
        throw (RuntimeException) Linkage.<RuntimeException>pass(err);
    }
  }

  private static MethodType createFromParcelSiteType() {
    Class<?>[] parameters = { NetworkStats$1.class, Parcel.class };
    return MethodType.methodType(NetworkStats.class, parameters);
  }

  /**
   * (Parcel)NetworkStats plus the leading receiver gives (NetworkStats$1, Parcel)NetworkStats,
   * matching createFromParcelSiteType.
   */
  private static MethodHandle createFromParcelHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(
            4,
            MethodHandles.lookup()
                .findSpecial(
                    NetworkStats$1.class,
                    "$$robo$$android_net_NetworkStats_1$createFromParcel",
                    createFromParcelSpecialType(), NetworkStats$1.class),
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
    return MethodType.methodType(NetworkStats.class, parameters);
  }

  /**
   * Same scheme on cell 5, with site type (NetworkStats$1, int)NetworkStats[] and the body handle
   * in cell 6.
   */
  private static NetworkStats[] bindNewArray(NetworkStats$1 self, int size) {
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
      return (NetworkStats[]) ((CallSite) linked.get()).getTarget().invokeExact(self, size);
    }
    catch (Throwable err) {
        throw (RuntimeException) Linkage.<RuntimeException>pass(err);
    }
  }

  private static MethodType newArraySiteType() {
    Class<?>[] parameters = { NetworkStats$1.class, int.class };
    return MethodType.methodType(NetworkStats[].class, parameters);
  }

  private static MethodHandle newArrayHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(
            6,
            MethodHandles.lookup()
                .findSpecial(
                    NetworkStats$1.class,
                    "$$robo$$android_net_NetworkStats_1$newArray",
                    newArraySpecialType(), NetworkStats$1.class),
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
    return MethodType.methodType(NetworkStats[].class, parameters);
  }

  /**
   * Uses bootstrapInit with only lookup, name and type, so no body handle is passed; the returned
   * Object is stored in __robo_data__.
   */
  private static Object bindInitializing(NetworkStats$1 self) {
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
   * Cell 8 caches the bootstrapInit handle, with the same failure conversion as cell 1.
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
    Class<?>[] parameters = { NetworkStats$1.class };
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Per-slot store of a linked value or its failure, with nine slots indexed as in the bind and
   * handle methods above.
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
     * The first compareAndSet wins; a racing thread discards its own Linkage and returns the
     * stored one.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * A stored error wins over any value and is thrown again on each access.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Rejects a non-CallSite result and a target whose type differs from arguments[2]. Non-Error
     * throwables are wrapped in BootstrapMethodError, so callers only ever catch LinkageError.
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
     * Throws t as the inferred unchecked type, letting checked exceptions pass through undeclared.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }

    /**
     * An existing LinkageError cause is reused; otherwise the exception kind picks the error,
     * falling back to IncompatibleClassChangeError. The cause is set to the exception's cause, or
     * to the exception when it has none.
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
      translated.initCause(err.getCause() == null ? err : err.getCause());
      return translated;
    }
  }
}
