/*
 * Parcelable creator for WifiScanner.HotlistSettings whose construction, createFromParcel and
 * newArray each run through a call site from Robolectric's InvokeDynamicSupport bootstrap instead
 * of running their bodies directly. Each public entry calls a static helper that links its call
 * site, caches it in a Linkage cell, and invokes the site's target with the receiver and
 * arguments. The bootstrap is handed a handle to the matching private $$robo$$ method that holds
 * the actual logic. The __robo_data__ slot is filled by a separate initializing site before the
 * constructor site runs. Linkage keeps one cell per index, so the first stored handle or site, or
 * a cached linkage error, is shared by later calls on every instance and thread.
 */
package android.net.wifi;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n" +
    "1. Using the real class.\n" +
    "2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
    "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class WifiScanner$HotlistSettings$1 implements Parcelable.Creator<WifiScanner.HotlistSettings>, ShadowedObject {
  /**
   * Fills __robo_data__ first, then dispatches the constructor body through its call site, passing
   * this already-initialized instance.
   */
  WifiScanner$HotlistSettings$1() {
    $$robo$init();
    constructorSite(this);
  }

  @Override
  public WifiScanner.HotlistSettings createFromParcel(Parcel parcel) {
    // Delegates to the static overload, which invokes the linked site's target with this receiver
    // and the parcel.
    return createFromParcel(this, parcel);

  }

  @Override
  public WifiScanner.HotlistSettings[] newArray(int i) {
    return newArray(this, i);

  }

  protected void $$robo$init() {
    // Only the first call stores a value, so repeated init calls keep the original data object.
    if (__robo_data__ == null) {
      __robo_data__ = initializingSite(this);
    }
    
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Holds the object returned by the initializing site and exposed by $$robo$getData. It is
   * transient, so Java serialization skips it.
   */
  public transient Object __robo_data__;

  private void $$robo$$android_net_wifi_WifiScanner_HotlistSettings_1$__constructor__() {
    /* no-op */
  }

  private void __constructor__() {
    $$robo$$android_net_wifi_WifiScanner_HotlistSettings_1$__constructor__();
  }

  /**
   * Cell 0 caches the linked site; the site's target must have type
   * (WifiScanner$HotlistSettings$1)void, which Linkage.site checks against constructorType.
   */
  private static void constructorSite(WifiScanner$HotlistSettings$1 self) {
    Object result = Linkage.constant(0, () -> Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
        "__constructor__", constructorType(), constructorHandle(), 0));
    try {
      ((java.lang.invoke.CallSite) result).getTarget().invokeExact(self);
    } catch (Throwable t) {
      // Rethrows whatever the target threw unchanged, including checked exceptions, without
      // wrapping.
      throw Linkage.pass(t);
    }
  }

  /**
   * Resolves InvokeDynamicSupport.bootstrap once into cell 1; every non-init site in this class
   * reuses it.
   */
  private static MethodHandle bootstrapHandle() {
    return (MethodHandle) Linkage.constant(1,
        () -> {
          try {
            return MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType());
          } catch (ReflectiveOperationException e) {
            throw Linkage.failure(e);
          }
        });
  }

  private static MethodType bootstrapType() {
    // Bootstrap signature: lookup, method name, expected site type, implementation handle and an
    // int flag. The sites here pass 0 for the flag.
    return MethodType.methodType(java.lang.invoke.CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
  }

  private static MethodType constructorType() {
    return MethodType.methodType(void.class, WifiScanner$HotlistSettings$1.class);
  }

  private static MethodHandle constructorHandle() {
    return (MethodHandle) Linkage.constant(2,
        () -> {
          try {
            // findSpecial with this class as the special caller binds the exact private method,
            // with no virtual dispatch.
            return MethodHandles.lookup().findSpecial(WifiScanner$HotlistSettings$1.class, "$$robo$$android_net_wifi_WifiScanner_HotlistSettings_1$__constructor__", MethodType.methodType(void.class), WifiScanner$HotlistSettings$1.class);
          } catch (ReflectiveOperationException e) {
            throw Linkage.failure(e);
          }
        });
  }

  /**
   * Reads fields in a fixed order: apLostThreshold, an entry count, then for each entry bssid,
   * low, high and frequencyHint. For example, a count of 2 consumes two ints, then two groups of
   * one string and three ints.
   */
  private final WifiScanner.HotlistSettings $$robo$$android_net_wifi_WifiScanner_HotlistSettings_1$createFromParcel(Parcel in) {
    WifiScanner.HotlistSettings hotlistSettings = new WifiScanner.HotlistSettings();

    hotlistSettings.apLostThreshold = in.readInt();

    // The array length comes straight from the parcel; a negative count makes array creation throw
    // NegativeArraySizeException.
    hotlistSettings.bssidInfos = new WifiScanner.BssidInfo[in.readInt()];
    for (int i = 0; i < hotlistSettings.bssidInfos.length; i++) {
        WifiScanner.BssidInfo info = new WifiScanner.BssidInfo();
        info.bssid = in.readString();
        info.low = in.readInt();
        info.high = in.readInt();
        info.frequencyHint = in.readInt();
        hotlistSettings.bssidInfos[i] = info;
    }
    return hotlistSettings;
  }

  private static WifiScanner.HotlistSettings createFromParcel(WifiScanner$HotlistSettings$1 self, Parcel parcel) {
    Object result = Linkage.constant(3, () -> Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
        "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0));
    try {
      return (WifiScanner.HotlistSettings) ((java.lang.invoke.CallSite) result).getTarget().invokeExact(self, parcel);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType createFromParcelType() {
    return MethodType.methodType(WifiScanner.HotlistSettings.class, WifiScanner$HotlistSettings$1.class, Parcel.class);
  }

  private static MethodHandle createFromParcelHandle() {
    return (MethodHandle) Linkage.constant(4,
        () -> {
          try {
            return MethodHandles.lookup().findSpecial(WifiScanner$HotlistSettings$1.class, "$$robo$$android_net_wifi_WifiScanner_HotlistSettings_1$createFromParcel", MethodType.methodType(WifiScanner.HotlistSettings.class, Parcel.class), WifiScanner$HotlistSettings$1.class);
          } catch (ReflectiveOperationException e) {
            throw Linkage.failure(e);
          }
        });
  }

  /**
   * Returns an array of nulls of the requested size; a negative size throws
   * NegativeArraySizeException.
   */
  private final WifiScanner.HotlistSettings[] $$robo$$android_net_wifi_WifiScanner_HotlistSettings_1$newArray(int size) {
    return new WifiScanner.HotlistSettings[size];
  }

  private static WifiScanner.HotlistSettings[] newArray(WifiScanner$HotlistSettings$1 self, int size) {
    Object result = Linkage.constant(5, () -> Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
        "newArray", newArrayType(), newArrayHandle(), 0));
    try {
      return (WifiScanner.HotlistSettings[]) ((java.lang.invoke.CallSite) result).getTarget().invokeExact(self, size);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType newArrayType() {
    return MethodType.methodType(WifiScanner.HotlistSettings[].class, WifiScanner$HotlistSettings$1.class, int.class);
  }

  private static MethodHandle newArrayHandle() {
    return (MethodHandle) Linkage.constant(6,
        () -> {
          try {
            return MethodHandles.lookup().findSpecial(WifiScanner$HotlistSettings$1.class, "$$robo$$android_net_wifi_WifiScanner_HotlistSettings_1$newArray", MethodType.methodType(WifiScanner.HotlistSettings[].class, int.class), WifiScanner$HotlistSettings$1.class);
          } catch (ReflectiveOperationException e) {
            throw Linkage.failure(e);
          }
        });
  }

  /**
   * Uses the separate bootstrapInit bootstrap, whose three-argument signature has no
   * implementation handle or flag. Its site is cached in cell 7.
   */
  private static Object initializingSite(WifiScanner$HotlistSettings$1 self) {
    Object result = Linkage.constant(7, () -> Linkage.site(initHandle(), MethodHandles.lookup(),
        "initializing", initializingType()));
    try {
      return (Object) ((java.lang.invoke.CallSite) result).getTarget().invokeExact(self);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle initHandle() {
    return (MethodHandle) Linkage.constant(8,
        () -> {
          try {
            return MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType());
          } catch (ReflectiveOperationException e) {
            throw Linkage.failure(e);
          }
        });
  }

  private static MethodType initBootstrapType() {
    return MethodType.methodType(java.lang.invoke.CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }

  private static MethodType initializingType() {
    return MethodType.methodType(Object.class, WifiScanner$HotlistSettings$1.class);
  }

  /** Links call sites and method handles once and caches the result, or the linkage error, per cell. */
  private static final class Linkage {
    /**
     * Matches the indices 0 through 8 used by the constant calls in this class.
     */
    private static final int CELLS = 9;
    private static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(CELLS);
    private final java.lang.Object value;
    private final java.lang.LinkageError error;

    private Linkage(java.lang.Object value, java.lang.LinkageError error) {
      this.value = value;
      this.error = error;
    }

    private static Linkage keep(int site, java.lang.Object value, java.lang.LinkageError error) {
      // compareAndSet from null means the first thread to finish wins. A racing thread discards
      // its own result and returns the winner's cell.
      cells.compareAndSet(site, null, new Linkage(value, error));
      return cells.get(site);
    }

    private java.lang.Object get() {
      // A cached failure is rethrown as the same error object on every later lookup of that cell.
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * args[2] is the expected MethodType, since callers pass lookup, name and type in that order.
     */
    private static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object ... args) {
      try {
        java.lang.Object value = bootstrap.invokeWithArguments(args);
        if (!(value instanceof java.lang.invoke.CallSite)) {
          throw new ClassCastException();
        }
        // Rejects a site whose target type differs from the requested one, so the invokeExact
        // calls above cannot fail on a type mismatch.
        if (!((java.lang.invoke.CallSite) value).getTarget().type().equals(args[2])) {
          throw new java.lang.invoke.WrongMethodTypeException();
        }
        return value;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    private static java.lang.Object constant(int site, java.util.function.Supplier<java.lang.Object> linkage) {
      Linkage cell = cells.get(site);
      // Only a LinkageError is cached; any other exception from the supplier escapes without
      // filling the cell, so the next call retries.
      if (cell == null) {
        try {
          cell = keep(site, linkage.get(), null);
        } catch (LinkageError e) {
          cell = keep(site, null, e);
        }
      }
      return cell.get();
    }

    private static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object ... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * The unchecked cast to T lets a checked Throwable be thrown from a method that declares none.
     * The declared return type lets callers write throw pass(t).
     */
    private static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable t) throws T {
      throw (T) t;
    }

    private static java.lang.LinkageError failure(java.lang.ReflectiveOperationException e) {
      // An existing LinkageError cause is returned directly rather than wrapped.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      // Defaults to IncompatibleClassChangeError. The later checks replace it for access,
      // missing-method and missing-field cases, so the last matching check wins.
      LinkageError error = new java.lang.IncompatibleClassChangeError(e.getMessage());
      if (e instanceof java.lang.IllegalAccessException) {
        error = new java.lang.IllegalAccessError(e.getMessage());
      }
      if (e instanceof java.lang.NoSuchMethodException) {
        error = new java.lang.NoSuchMethodError(e.getMessage());
      }
      if (e instanceof java.lang.NoSuchFieldException) {
        error = new java.lang.NoSuchFieldError(e.getMessage());
      }
      // Chains the underlying cause when there is one, otherwise the reflective exception itself.
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }
  }
}
