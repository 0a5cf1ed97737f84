/*
 * Reads WifiScanner.ScanData objects from a Parcel and makes arrays of them, but the constructor,
 * createFromParcel and newArray never run their private bodies directly. Each one calls through a
 * CallSite built by Robolectric's InvokeDynamicSupport bootstrap, and that bootstrap chooses the
 * final target. Call sites and method handles are resolved on first use and cached in the nine
 * slots of Linkage.cells. A resolution LinkageError is cached in the same slot, so every later
 * call fails the same way. The constructor fills __robo_data__ through the "initializing" call
 * site before it links its own body.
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

/**
  * Parcelable creator for WifiScanner.ScanData, with calls routed through Robolectric's
  * invokedynamic bootstrap.
  */
@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it"
)
public class WifiScanner$ScanData$1 implements Parcelable.Creator<WifiScanner.ScanData>, ShadowedObject{
  /**
   * Holds the object returned by the "initializing" call site. It is set at most once per instance
   * by $$robo$init and read back by $$robo$getData.
   */
  public transient java.lang.Object __robo_data__;
  private void $$robo$$android_net_wifi_WifiScanner_ScanData_1$__constructor__(){}
  private final WifiScanner.ScanData
      $$robo$$android_net_wifi_WifiScanner_ScanData_1$createFromParcel(Parcel in) {
    // The parcel is read in a fixed order: id, flags, a count, then that many ScanResults. Whoever
    // writes the parcel must use the same order, or the fields are misread.
    int id = in.readInt();
    int flags = in.readInt();
    int n = in.readInt();
    // A count of 0 gives an empty results array. A negative count makes this allocation throw
    // NegativeArraySizeException.
    android.net.wifi.ScanResult[] results = new android.net.wifi.ScanResult[n];
    for (int i = 0; i < n; i++) {
      results[i] = android.net.wifi.ScanResult.CREATOR.createFromParcel(in);
    }
    return (new WifiScanner.ScanData(id, flags, results));
  }
  private final WifiScanner.ScanData[]
      $$robo$$android_net_wifi_WifiScanner_ScanData_1$newArray(int size) {
    // The returned array has the requested length, and every element is null.
    return new WifiScanner.ScanData[size];
  }
  private void __constructor__() {
    $$robo$$android_net_wifi_WifiScanner_ScanData_1$__constructor__();
  }
  WifiScanner$ScanData$1() {
    // $$robo$init runs before linkConstructor, so __robo_data__ is already set when the
    // constructor body runs through its call site.
    $$robo$init();
    linkConstructor(this);
  }
  @Override
  public WifiScanner.ScanData createFromParcel(Parcel parcel) {
    // The call goes through the site cached in cell 3. Its target takes the receiver first, then
    // the parcel.
    return linkCreateFromParcel(this, parcel);
  }
  @Override
  public WifiScanner.ScanData[] newArray(int i) {
    return linkNewArray(this, i);
  }
  protected void $$robo$init(){
    // The null check makes a repeated call a no-op, so the stored data object is never replaced.
    if (__robo_data__ == null) {
      __robo_data__ = linkInit(this);
    }
  }
  public Object $$robo$getData(){
    return __robo_data__;
  }
  private static void linkConstructor(final WifiScanner$ScanData$1 callSiteReceiver) {
    // Each link method follows the same pattern. It reads its cell, and if the cell is empty it
    // builds the value and stores it with keep. If two threads race, both end up using whichever
    // Location was stored first.
    final Linkage.Location codeLocation = Linkage.cells.get(0);
    Linkage.Location linked = codeLocation;
    if (linked == null) {
      try {
        // The bootstrap gets the lookup, the name "__constructor__", the site type, the handle to
        // the private body, and 0. A LinkageError is cached in cell 0 so linking is not retried.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    final Linkage.Location callSite = linked;

    try {
      ((CallSite)callSite.get()).getTarget().invokeExact((WifiScanner$ScanData$1)callSiteReceiver);
    } catch (Throwable thrown) {
      // pass rethrows the target's Throwable unchanged, including checked exceptions. The throw
      // keyword is never reached, because pass always throws.
      throw Linkage.pass(thrown);
    }
  }
  private static MethodHandle bootstrapHandle() {
    final Linkage.Location codeLocation = Linkage.cells.get(1);
    Linkage.Location linked = codeLocation;
    if (linked == null) {
      try {
        // Cell 1 holds the InvokeDynamicSupport.bootstrap handle. The constructor,
        // createFromParcel and newArray sites all share it.
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // failure turns a reflective exception into the matching LinkageError, so it can be cached
        // like the other errors.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    // get rethrows a cached error on every call, so a failed lookup keeps failing the same way.
    return (MethodHandle)linked.get();
  }
  private static MethodType bootstrapType() {
    // The bootstrap signature is: lookup, name, site type, implementation handle, int.
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
  }
  private static MethodType constructorType() {
    return MethodType.methodType(void.class, android.net.wifi.WifiScanner$ScanData$1.class);
  }
  private static MethodHandle constructorHandle() {
    final Linkage.Location codeLocation = Linkage.cells.get(2);
    Linkage.Location linked = codeLocation;
    if (linked == null) {
      try {
        // findSpecial with this class as the caller binds to this exact private method, with no
        // virtual dispatch. The receiver is prepended, so the handle type is
        // (WifiScanner$ScanData$1)void, which equals constructorType().
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(android.net.wifi.WifiScanner$ScanData$1.class, "$$robo$$android_net_wifi_WifiScanner_ScanData_1$__constructor__", noArgsVoidType(), android.net.wifi.WifiScanner$ScanData$1.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  private static MethodType noArgsVoidType() {
    return MethodType.methodType(void.class);
  }
  private static WifiScanner.ScanData linkCreateFromParcel(final WifiScanner$ScanData$1
      callSiteReceiver, final Parcel parcel) {
    final Linkage.Location codeLocation = Linkage.cells.get(3);
    Linkage.Location linked = codeLocation;
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    final Linkage.Location callSite = linked;

    try {
      return (WifiScanner.ScanData)((CallSite)callSite.get()).getTarget().invokeExact((WifiScanner$ScanData$1)callSiteReceiver, (Parcel)parcel);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }
  private static MethodType createFromParcelSiteType() {
    // The site type includes the receiver. createFromParcelType leaves the receiver out, because
    // findSpecial prepends it and so makes the two types equal.
    return MethodType.methodType(WifiScanner.ScanData.class, android.net.wifi.WifiScanner$ScanData$1.class, android.os.Parcel.class);
  }
  private static MethodHandle createFromParcelHandle() {
    final Linkage.Location codeLocation = Linkage.cells.get(4);
    Linkage.Location linked = codeLocation;
    if (linked == null) {
      try {
        // This caches the handle to the private createFromParcel body in cell 4. If the lookup
        // fails, the error is cached in its place.
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(android.net.wifi.WifiScanner$ScanData$1.class, "$$robo$$android_net_wifi_WifiScanner_ScanData_1$createFromParcel", createFromParcelType(), android.net.wifi.WifiScanner$ScanData$1.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  private static MethodType createFromParcelType() {
    return MethodType.methodType(WifiScanner.ScanData.class, android.os.Parcel.class);
  }
  private static WifiScanner.ScanData[] linkNewArray(final WifiScanner$ScanData$1
      callSiteReceiver, final int size) {
    final Linkage.Location codeLocation = Linkage.cells.get(5);
    Linkage.Location linked = codeLocation;
    if (linked == null) {
      try {
        // The newArray site goes in cell 5 and follows the same pattern as the createFromParcel
        // site.
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    final Linkage.Location callSite = linked;

    try {
      return (WifiScanner.ScanData[])((CallSite)callSite.get()).getTarget().invokeExact((WifiScanner$ScanData$1)callSiteReceiver, (int)size);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }
  private static MethodType newArraySiteType() {
    return MethodType.methodType(WifiScanner.ScanData[].class, android.net.wifi.WifiScanner$ScanData$1.class, int.class);
  }
  private static MethodHandle newArrayHandle() {
    final Linkage.Location codeLocation = Linkage.cells.get(6);
    Linkage.Location linked = codeLocation;
    if (linked == null) {
      try {
        // This handle gets type (WifiScanner$ScanData$1, int)ScanData[], which matches
        // newArraySiteType().
        linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(android.net.wifi.WifiScanner$ScanData$1.class, "$$robo$$android_net_wifi_WifiScanner_ScanData_1$newArray", newArrayType(), android.net.wifi.WifiScanner$ScanData$1.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  private static MethodType newArrayType() {
    return MethodType.methodType(WifiScanner.ScanData[].class, int.class);
  }
  private static Object linkInit(final WifiScanner$ScanData$1 callSiteReceiver) {
    final Linkage.Location codeLocation = Linkage.cells.get(7);
    Linkage.Location linked = codeLocation;
    if (linked == null) {
      try {
        // The init site uses bootstrapInit, which has a three-argument signature and no
        // implementation handle.
        linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    final Linkage.Location callSite = linked;

    try {
      // Whatever the bootstrapInit target returns is stored by $$robo$init as __robo_data__.
      return (Object)((CallSite)callSite.get()).getTarget().invokeExact((WifiScanner$ScanData$1)callSiteReceiver);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }
  private static MethodHandle bootstrapInitHandle() {
    final Linkage.Location codeLocation = Linkage.cells.get(8);
    Linkage.Location linked = codeLocation;
    if (linked == null) {
      try {
        linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(8, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  private static MethodType bootstrapInitType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }
  private static MethodType initType() {
    return MethodType.methodType(Object.class, android.net.wifi.WifiScanner$ScanData$1.class);
  }
  private static final class Linkage {
    /**
     * The cells are used as follows: 0 constructor site, 1 bootstrap handle, 2 constructor handle,
     * 3 createFromParcel site, 4 its handle, 5 newArray site, 6 its handle, 7 init site, 8
     * bootstrapInit handle.
     */
    static final AtomicReferenceArray<Linkage.Location> cells =
        new AtomicReferenceArray<>(9);
    static final class Location {
      /**
       * A Location holds either a resolved value or the LinkageError raised while resolving it.
       * get throws the error if there is one.
       */
      final Object value;
      final LinkageError error;

      Location(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
      }

      Object get() {
        if (error != null) throw error;
        return value;
      }
    }

    static Linkage.Location keep(int cell, Object value, LinkageError error) {
      // compareAndSet only succeeds on an empty cell. Reading the cell afterwards returns the
      // stored Location, which may be another thread's.
      cells.compareAndSet(cell, null, new Linkage.Location(value, error));
      return cells.get(cell);
    }

    static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
      try {
        // arguments[2] is the requested MethodType. Checking it against the target's type ensures
        // the later invokeExact cast matches. Errors pass through unchanged, and any other
        // throwable is wrapped in BootstrapMethodError.
        Object result = bootstrap.invokeWithArguments(arguments);
        if (!(result instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite)result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
        return result;
      } catch (Error rethrown) {
        throw rethrown;
      } catch (Throwable fallback) {
        throw new BootstrapMethodError(fallback);
      }
    }

    static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
      try {
        // The bootstrap must take at least two parameters, and the first must be Lookup. Its
        // result is passed through an identity handle for the class in arguments[2], which casts
        // it to that class.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error rethrown) {
        throw rethrown;
      } catch (Throwable fallback) {
        throw new BootstrapMethodError(fallback);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // A LinkageError cause is returned as it is. Otherwise the mapping is:
      // IllegalAccessException to IllegalAccessError, NoSuchMethodException to NoSuchMethodError,
      // NoSuchFieldException to NoSuchFieldError, and anything else to
      // IncompatibleClassChangeError. The cause is set to the original cause, or to the exception
      // itself if it has none.
      if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // The cast to T is erased, so the throwable is rethrown as it is with no checked-exception
      // declaration. The RuntimeException return type lets callers write "throw pass(...)".
      throw (T)thrown;
    }
  }
}
