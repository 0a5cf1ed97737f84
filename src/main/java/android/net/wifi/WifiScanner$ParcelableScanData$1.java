/*
 * Supplies the Parcelable.Creator for WifiScanner.ParcelableScanData: createFromParcel reads a
 * count and then that many ScanData records into a ParcelableScanData, and newArray allocates an
 * array of the requested length. The constructor, createFromParcel and newArray each go through a
 * static site$N helper that links a CallSite through Robolectric's InvokeDynamicSupport bootstrap,
 * passing a handle to the matching private $$robo$$ method, and invokes the CallSite's target.
 * Linked call sites, method handles and link failures are each cached once per slot in
 * Linkage$.cells and reused by later calls. Construction fills __robo_data__ through $$robo$init
 * before the constructor call site runs.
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

@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class WifiScanner$ParcelableScanData$1 implements Parcelable.Creator<WifiScanner.ParcelableScanData>, ShadowedObject {

  /**
   * handle$1 finds this empty body by its exact name, so renaming it makes linking the constructor
   * site fail with a cached error.
   */
  private void $$robo$$android_net_wifi_WifiScanner_ParcelableScanData_1$__constructor__() {}

  private final WifiScanner.ParcelableScanData $$robo$$android_net_wifi_WifiScanner_ParcelableScanData_1$createFromParcel(Parcel in) {
    // The count comes first; a negative value throws NegativeArraySizeException before any entry
    // is read, and zero gives an empty array.
    int n = in.readInt();
    WifiScanner.ScanData[] results = new WifiScanner.ScanData[n];
    for (int i = 0; i < n; i++) {
      // Each ScanData.CREATOR call consumes its record from the same parcel in turn; for example,
      // a count of 2 reads the int 2 and then two ScanData records back to back, filling
      // results[0] and results[1].
      results[i] = WifiScanner.ScanData.CREATOR.createFromParcel(in);
    }
    return new WifiScanner.ParcelableScanData(results);
  }

  private final WifiScanner.ParcelableScanData[] $$robo$$android_net_wifi_WifiScanner_ParcelableScanData_1$newArray(int size) {
    // A negative size throws NegativeArraySizeException.
    return new WifiScanner.ParcelableScanData[size];
  }

  private void __constructor__() {
    $$robo$$android_net_wifi_WifiScanner_ParcelableScanData_1$__constructor__();
  }

  /**
   * $$robo$init runs first so that the instance holds __robo_data__ before site$0 invokes the
   * constructor call site.
   */
  WifiScanner$ParcelableScanData$1() {
    $$robo$init();
    site$0(this);
  }

  @Override
  public WifiScanner.ParcelableScanData createFromParcel(Parcel parcel) {
    // The result comes from the call site linked by site$1, not directly from the private body
    // above.
    return site$1(this, parcel);
  }

  @Override
  public WifiScanner.ParcelableScanData[] newArray(int size) {
    return site$2(this, size);
  }

  /**
   * Transient, so Java serialization skips it; it is set only while null and read back through
   * $$robo$getData.
   */
  public transient Object __robo_data__;

  protected void $$robo$init() {
    // Keeps the first non-null value; a null result leaves the field open to be filled on a later
    // call.
    if (__robo_data__ == null) {
      __robo_data__ = site$3(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Cell 0 holds the constructor call site, linked once with the name "__constructor__", the type
   * from type$1, handle$1 and the int 0; a LinkageError from linking is cached and rethrown on
   * every later call.
   */
  private static void site$0(WifiScanner$ParcelableScanData$1 instance) {
    Linkage$ linked = Linkage$.cells.get(0);
    if (linked == null) {
      try {
        Object callSite = Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0);
        linked = Linkage$.keep(0, callSite, null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(0, null, error);
      }
    }

    try {
      ((CallSite)linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      // Any exception from the target, checked ones included, is rethrown unwrapped.
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * Cell 1 holds the bootstrap handle shared by sites 0, 1 and 2; reflective failures are
   * converted by failure into LinkageErrors so they can be cached.
   */
  private static MethodHandle handle$0() {
    Linkage$ linked = Linkage$.cells.get(1);
    if (linked == null) {
      try {
        Class<?> owner = InvokeDynamicSupport.class;
        MethodHandle handle = MethodHandles.lookup().findStatic(owner, "bootstrap", type$0());
        linked = Linkage$.keep(1, handle, null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(1, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(1, null, error);
      }
    }

    return (MethodHandle)linked.get();
  }

  private static MethodType type$0() {
    // Must match the signature of InvokeDynamicSupport.bootstrap exactly, or findStatic fails and
    // NoSuchMethodError is cached.
    Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType type$1() {
    // The call site takes the receiver as its only argument, since the target is a no-argument
    // instance method.
    Class[] parameters = new Class[]{WifiScanner$ParcelableScanData$1.class};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  private static MethodHandle handle$1() {
    Linkage$ linked = Linkage$.cells.get(2);
    if (linked == null) {
      try {
        Class<?> owner = WifiScanner$ParcelableScanData$1.class;
        // findSpecial binds the private method without virtual dispatch; the handle gains the
        // receiver as its first parameter, matching type$1.
        MethodHandle handle = MethodHandles.lookup().findSpecial(owner, "$$robo$$android_net_wifi_WifiScanner_ParcelableScanData_1$__constructor__", type$2(), WifiScanner$ParcelableScanData$1.class);
        linked = Linkage$.keep(2, handle, null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(2, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(2, null, error);
      }
    }

    return (MethodHandle)linked.get();
  }

  private static MethodType type$2() {
    Class[] parameters = new Class[0];
    return MethodType.methodType(Void.TYPE, parameters);
  }

  private static WifiScanner.ParcelableScanData site$1(WifiScanner$ParcelableScanData$1 instance, Parcel parcel) {
    Linkage$ linked = Linkage$.cells.get(3);
    if (linked == null) {
      try {
        Object callSite = Linkage$.site(handle$0(), MethodHandles.lookup(), "createFromParcel", type$3(), handle$2(), 0);
        linked = Linkage$.keep(3, callSite, null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(3, null, error);
      }
    }

    try {
      // The cast sets the call's return type to WifiScanner.ParcelableScanData, which invokeExact
      // needs in order to match type$3.
      return (WifiScanner.ParcelableScanData)((CallSite)linked.get()).getTarget().invokeExact(instance, parcel);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static MethodType type$3() {
    Class[] parameters = new Class[]{WifiScanner$ParcelableScanData$1.class, Parcel.class};
    return MethodType.methodType(WifiScanner.ParcelableScanData.class, parameters);
  }

  /**
   * Cell 4 caches the handle to the private createFromParcel body.
   */
  private static MethodHandle handle$2() {
    Linkage$ linked = Linkage$.cells.get(4);
    if (linked == null) {
      try {
        Class<?> owner = WifiScanner$ParcelableScanData$1.class;
        MethodHandle handle = MethodHandles.lookup().findSpecial(owner, "$$robo$$android_net_wifi_WifiScanner_ParcelableScanData_1$createFromParcel", type$4(), WifiScanner$ParcelableScanData$1.class);
        linked = Linkage$.keep(4, handle, null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(4, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(4, null, error);
      }
    }

    return (MethodHandle)linked.get();
  }

  private static MethodType type$4() {
    Class[] parameters = new Class[]{Parcel.class};
    return MethodType.methodType(WifiScanner.ParcelableScanData.class, parameters);
  }

  private static WifiScanner.ParcelableScanData[] site$2(WifiScanner$ParcelableScanData$1 instance, int size) {
    Linkage$ linked = Linkage$.cells.get(5);
    if (linked == null) {
      try {
        Object callSite = Linkage$.site(handle$0(), MethodHandles.lookup(), "newArray", type$5(), handle$3(), 0);
        linked = Linkage$.keep(5, callSite, null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(5, null, error);
      }
    }

    try {
      // size is passed as a primitive int, because invokeExact would reject a boxed value against
      // the type from type$5.
      return (WifiScanner.ParcelableScanData[])((CallSite)linked.get()).getTarget().invokeExact(instance, size);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static MethodType type$5() {
    Class[] parameters = new Class[]{WifiScanner$ParcelableScanData$1.class, Integer.TYPE};
    return MethodType.methodType(WifiScanner.ParcelableScanData[].class, parameters);
  }

  private static MethodHandle handle$3() {
    Linkage$ linked = Linkage$.cells.get(6);
    if (linked == null) {
      try {
        Class<?> owner = WifiScanner$ParcelableScanData$1.class;
        MethodHandle handle = MethodHandles.lookup().findSpecial(owner, "$$robo$$android_net_wifi_WifiScanner_ParcelableScanData_1$newArray", type$6(), WifiScanner$ParcelableScanData$1.class);
        linked = Linkage$.keep(6, handle, null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(6, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(6, null, error);
      }
    }

    return (MethodHandle)linked.get();
  }

  private static MethodType type$6() {
    Class[] parameters = new Class[]{Integer.TYPE};
    return MethodType.methodType(WifiScanner.ParcelableScanData[].class, parameters);
  }

  /**
   * Uses bootstrapInit through handle$4, with only a lookup, the name "initializing" and the type
   * from type$8, unlike the other sites.
   */
  private static Object site$3(WifiScanner$ParcelableScanData$1 instance) {
    Linkage$ linked = Linkage$.cells.get(7);
    if (linked == null) {
      try {
        Object callSite = Linkage$.site(handle$4(), MethodHandles.lookup(), "initializing", type$8());
        linked = Linkage$.keep(7, callSite, null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(7, null, error);
      }
    }

    try {
      return (Object)((CallSite)linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * Cell 8 caches the bootstrapInit handle.
   */
  private static MethodHandle handle$4() {
    Linkage$ linked = Linkage$.cells.get(8);
    if (linked == null) {
      try {
        Class<?> owner = InvokeDynamicSupport.class;
        MethodHandle handle = MethodHandles.lookup().findStatic(owner, "bootstrapInit", type$7());
        linked = Linkage$.keep(8, handle, null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(8, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(8, null, error);
      }
    }

    return (MethodHandle)linked.get();
  }

  private static MethodType type$7() {
    // Lookup, name and type only, matching the three-argument call in site$3.
    Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType type$8() {
    // The Object return type matches __robo_data__.
    Class[] parameters = new Class[]{WifiScanner$ParcelableScanData$1.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * One immutable cache record per slot, holding either a value or a LinkageError. Slots 0, 3, 5
   * and 7 hold call sites, and 1, 2, 4, 6 and 8 hold handles, so the array size of nine must grow
   * with any new slot.
   */
  private static final class Linkage$ {

    final Object value;

    final LinkageError error;
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(9);

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage$ keep(int cell, Object value, LinkageError error) {
      // Only the first record stored in a slot survives; a thread that loses the race drops its
      // own record and returns the winner's, so all threads agree on one link result.
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return (Linkage$)cells.get(cell);
    }

    Object get() {
      if (this.error != null) {
        // A failure stays cached and is rethrown on each use.
        throw this.error;
      } else {
        return this.value;
      }
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // The bootstrap result must be a CallSite whose target type equals arguments[2], the
        // expected MethodType; otherwise ClassCastException or WrongMethodTypeException is raised
        // and then wrapped.
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        } else {
          return made;
        }
      } catch (Error error) {
        // Errors are rethrown as they are, and any other throwable becomes a BootstrapMethodError.
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // Requires a bootstrap whose first parameter is a Lookup; its result is converted to the
        // class given in arguments[2] through an identity handle.
        if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
          return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        } else {
          throw new BootstrapMethodError();
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // Returns a LinkageError cause directly; otherwise it picks the matching Error type for
      // access, missing-method and missing-field failures, with IncompatibleClassChangeError for
      // any other exception.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError)e.getCause();
      } else {
        LinkageError error = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) {
          error = new IllegalAccessError(e.getMessage());
        }

        if (e instanceof NoSuchMethodException) {
          error = new NoSuchMethodError(e.getMessage());
        }

        if (e instanceof NoSuchFieldException) {
          error = new NoSuchFieldError(e.getMessage());
        }

        // The new error has no cause yet, so initCause succeeds; it records the deepest available
        // reason.
        error.initCause(e.getCause() == null ? e : e.getCause());
        return error;
      }
    }

    /**
     * The unchecked cast to a type variable lets any Throwable be thrown without declaring it; the
     * method never returns normally.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T)thrown;
    }
  }
}
