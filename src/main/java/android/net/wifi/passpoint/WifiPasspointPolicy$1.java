/*
 * Supplies the Parcelable creator for WifiPasspointPolicy, routing construction, createFromParcel
 * and newArray through call sites built by Robolectric's InvokeDynamicSupport bootstrap. Each
 * site's target is a handle to one of the private $$robo$$ methods. The nested Linkage class keeps
 * these sites and handles, or the error from linking them, in nine shared static cells that are
 * filled on first use. Creating an instance runs $$robo$init before the constructor body, and the
 * parcel path returns a policy without reading anything.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Robolectric-instrumented Parcelable creator for {@link WifiPasspointPolicy}.
 */
@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class WifiPasspointPolicy$1 implements Parcelable.Creator<WifiPasspointPolicy>, ShadowedObject {
  /**
   * Set once per instance by $$robo$init; transient, so Java serialization skips it.
   */
  public transient Object __robo_data__;

  /**
   * Calls the empty constructor body directly, outside the linked call site.
   */
  private void __constructor__() {
    $$robo$$android_net_wifi_passpoint_WifiPasspointPolicy_1$__constructor__();
  }

  /**
   * $$robo$init runs before linkConstructor, so the init data exists before the constructor body
   * is dispatched.
   */
  WifiPasspointPolicy$1() {
    $$robo$init();
    linkConstructor(this);
  }

  @Override
  public WifiPasspointPolicy createFromParcel(Parcel in) {
    // Dispatches through cell 3's call site, built around the handle to the private body.
    return linkCreateFromParcel(this, in);
  }

  @Override
  public WifiPasspointPolicy[] newArray(int size) {
    // Dispatches through cell 5's call site; the int stays primitive to match the exact site type.
    return linkNewArray(this, size);
  }

  // Reading a policy from a parcel is not supported; always yields null.
  private final WifiPasspointPolicy $$robo$$android_net_wifi_passpoint_WifiPasspointPolicy_1$createFromParcel(Parcel in) {
    // The Parcel is not touched, so its read position stays where the caller left it.
    return null;
  }

  private final WifiPasspointPolicy[] $$robo$$android_net_wifi_passpoint_WifiPasspointPolicy_1$newArray(int size) {
    // Elements are all null; a negative size throws NegativeArraySizeException.
    return new WifiPasspointPolicy[size];
  }

  private void $$robo$$android_net_wifi_passpoint_WifiPasspointPolicy_1$__constructor__() {
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Links and stores the init data only while the slot is still null.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = linkInit(this);
    }
  }

  /**
   * Cell 0 holds either the built constructor site or the LinkageError from building it; a stored
   * error is rethrown on every later call.
   */
  private static void linkConstructor(WifiPasspointPolicy$1 self) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // The five values after the bootstrap match bootstrapType's parameters in order, and the
        // trailing 0 fills its int parameter.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError ERROR) {
        linked = Linkage.keep(0, null, ERROR);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable PASS) {
      // pass lets checked throwables from the target leave without wrapping.
      throw Linkage.pass(PASS);
    }
  }

  /**
   * Cell 1 caches the single bootstrap handle used by all three call sites.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException FAILURE) {
        linked = Linkage.keep(1, null, Linkage.failure(FAILURE));
      } catch (LinkageError ERROR) {
        linked = Linkage.keep(1, null, ERROR);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});
  }

  private static MethodType constructorType() {
    return MethodType.methodType(void.class, new Class<?>[] {WifiPasspointPolicy$1.class});
  }

  /**
   * findSpecial prepends the receiver, turning ()void into (WifiPasspointPolicy$1)void so it
   * matches constructorType.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(WifiPasspointPolicy$1.class, "$$robo$$android_net_wifi_passpoint_WifiPasspointPolicy_1$__constructor__", noArgsType(), WifiPasspointPolicy$1.class), null);
      } catch (ReflectiveOperationException FAILURE) {
        linked = Linkage.keep(2, null, Linkage.failure(FAILURE));
      } catch (LinkageError ERROR) {
        linked = Linkage.keep(2, null, ERROR);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType noArgsType() {
    return MethodType.methodType(void.class, new Class<?>[] {});
  }

  private static WifiPasspointPolicy linkCreateFromParcel(WifiPasspointPolicy$1 self, Parcel in) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
      } catch (LinkageError ERROR) {
        linked = Linkage.keep(3, null, ERROR);
      }
    }
    try {
      return (WifiPasspointPolicy) ((CallSite) linked.get()).getTarget().invokeExact(self, in);
    } catch (Throwable PASS) {
      throw Linkage.pass(PASS);
    }
  }

  /**
   * Includes the receiver type, which createFromParcelType leaves out and findSpecial adds back.
   */
  private static MethodType createFromParcelSiteType() {
    return MethodType.methodType(WifiPasspointPolicy.class, new Class<?>[] {WifiPasspointPolicy$1.class, Parcel.class});
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(WifiPasspointPolicy$1.class, "$$robo$$android_net_wifi_passpoint_WifiPasspointPolicy_1$createFromParcel", createFromParcelType(), WifiPasspointPolicy$1.class), null);
      } catch (ReflectiveOperationException FAILURE) {
        linked = Linkage.keep(4, null, Linkage.failure(FAILURE));
      } catch (LinkageError ERROR) {
        linked = Linkage.keep(4, null, ERROR);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType createFromParcelType() {
    return MethodType.methodType(WifiPasspointPolicy.class, new Class<?>[] {Parcel.class});
  }

  /**
   * Cell 5 holds the site and cell 6 the handle it wraps.
   */
  private static WifiPasspointPolicy[] linkNewArray(WifiPasspointPolicy$1 self, int size) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
      } catch (LinkageError ERROR) {
        linked = Linkage.keep(5, null, ERROR);
      }
    }
    try {
      return (WifiPasspointPolicy[]) ((CallSite) linked.get()).getTarget().invokeExact(self, size);
    } catch (Throwable PASS) {
      throw Linkage.pass(PASS);
    }
  }

  private static MethodType newArraySiteType() {
    return MethodType.methodType(WifiPasspointPolicy[].class, new Class<?>[] {WifiPasspointPolicy$1.class, int.class});
  }

  private static MethodHandle newArrayHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(WifiPasspointPolicy$1.class, "$$robo$$android_net_wifi_passpoint_WifiPasspointPolicy_1$newArray", newArrayType(), WifiPasspointPolicy$1.class), null);
      } catch (ReflectiveOperationException FAILURE) {
        linked = Linkage.keep(6, null, Linkage.failure(FAILURE));
      } catch (LinkageError ERROR) {
        linked = Linkage.keep(6, null, ERROR);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType newArrayType() {
    return MethodType.methodType(WifiPasspointPolicy[].class, new Class<?>[] {int.class});
  }

  /**
   * bootstrapInit takes only lookup, name and type, so this site is built without a target handle.
   */
  private static Object linkInit(WifiPasspointPolicy$1 self) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
      } catch (LinkageError ERROR) {
        linked = Linkage.keep(7, null, ERROR);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable PASS) {
      throw Linkage.pass(PASS);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException FAILURE) {
        linked = Linkage.keep(8, null, Linkage.failure(FAILURE));
      } catch (LinkageError ERROR) {
        linked = Linkage.keep(8, null, ERROR);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  private static MethodType initSiteType() {
    return MethodType.methodType(Object.class, new Class<?>[] {WifiPasspointPolicy$1.class});
  }

  // Lazily links call sites and method handles, caching each result or linkage failure in its own cell.
  private static final class Linkage {
    /**
     * Indices 0 to 8 hold, in turn: constructor site, bootstrap, constructor handle,
     * createFromParcel site and handle, newArray site and handle, init site, and bootstrapInit.
     */
    static final AtomicReferenceArray<Linkage> cells;
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    /**
     * The first compareAndSet wins. Later or racing callers get whatever entry is already in the
     * cell, so a failure stored first is never replaced by a success.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }
    /**
     * A stored error is thrown on every get, so a failed link stays failed for the life of the
     * class.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }
    /**
     * Checks the bootstrap result against arguments[2], the requested type. Errors are rethrown as
     * they are, and other throwables become BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error ERROR) {
        throw ERROR;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }
    /**
     * Rejects a bootstrap whose first parameter is not a Lookup or that takes fewer than two
     * parameters. The identity handle on arguments[2] then converts the result to that class.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error ERROR) {
        throw ERROR;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }
    /**
     * Maps IllegalAccessException, NoSuchMethodException and NoSuchFieldException to the matching
     * Error, and anything else to IncompatibleClassChangeError. A LinkageError cause is returned
     * directly.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }
    /**
     * The unchecked cast is erased, so the original throwable propagates. The declared return type
     * exists only so call sites can write throw.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
    static {
      // Sized to the nine cell indices used in this class.
      cells = new AtomicReferenceArray<>(9);
    }
  }
}
