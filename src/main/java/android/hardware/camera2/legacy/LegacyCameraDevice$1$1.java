/*
 * Reports a camera device error from a Runnable: the real run body passes errorCode and extras to
 * outer.this$0.mDeviceCallbacks.onDeviceError and rethrows a RemoteException as
 * IllegalStateException. Construction and run both go through Robolectric InvokeDynamicSupport
 * call sites rather than calling those bodies directly. The constructor stores its arguments,
 * creates per-instance data through the initializing site, then calls the constructor site. Sites
 * and handles are linked on first use and cached in the static Linkage cells, which all instances
 * share.
 */
package android.hardware.camera2.legacy;

import android.hardware.camera2.impl.CaptureResultExtras;
import android.os.RemoteException;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class LegacyCameraDevice$1$1 implements java.lang.Runnable, org.robolectric.internal.bytecode.ShadowedObject {
  /**
   * Enclosing instance; run reaches the callback target through its this$0, so it must be non-null
   * whenever the real run body executes.
   */
  LegacyCameraDevice$1 outer;

  RequestHolder holder;

  int errorCode;

  CaptureResultExtras extras;

  private void $$robo$$android_hardware_camera2_legacy_LegacyCameraDevice_1_1$__constructor__(LegacyCameraDevice$1 outer, RequestHolder holder, int errorCode, CaptureResultExtras extras) {
  }

  /**
   * Reached only through the run call site. Runnable.run cannot declare checked exceptions, so a
   * RemoteException from the callback is wrapped in IllegalStateException with it as cause.
   */
  private final void $$robo$$android_hardware_camera2_legacy_LegacyCameraDevice_1_1$run() {
    try {
      outer.this$0.mDeviceCallbacks.onDeviceError(errorCode, extras);
    } catch (RemoteException e) {
      throw new IllegalStateException("Received remote exception during onCameraError callback: ", e);
    }
  }

  private void __constructor__(LegacyCameraDevice$1 outer, RequestHolder holder, int errorCode, CaptureResultExtras extras) {
    $$robo$$android_hardware_camera2_legacy_LegacyCameraDevice_1_1$__constructor__(outer, holder, errorCode, extras);
  }

  @Override
  public void run() {
    // Never runs the body directly; the cached run site's target comes from the bootstrap, so a
    // shadow can stand in for it.
    invokeRun(this);
  }

  /**
   * Only creates the per-instance data; all four fields keep their defaults, so the real run body
   * would fail with NullPointerException at outer on an instance built this way.
   */
  public LegacyCameraDevice$1$1() {
    $$robo$init();
  }

  /**
   * Per-instance data returned by $$robo$getData and filled once by $$robo$init; transient, so
   * Java serialization skips it.
   */
  public transient java.lang.Object __robo_data__;

  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = initializeData(this);
    }
  }

  @Override
  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  LegacyCameraDevice$1$1(LegacyCameraDevice$1 outer, RequestHolder holder, int errorCode, CaptureResultExtras extras) {
    // Fields are assigned first, so the data initializer and the intercepted constructor both see
    // the final values.
    this.outer = outer;
    this.holder = holder;
    this.errorCode = errorCode;
    this.extras = extras;
    $$robo$init();
    invokeConstructor(this, outer, holder, errorCode, extras);
  }

  // The constructor body is dispatched through Robolectric's bootstrap so shadows can intercept it.
  private static void invokeConstructor(LegacyCameraDevice$1$1 self, LegacyCameraDevice$1 outer, RequestHolder holder, int errorCode,
      CaptureResultExtras extras) {
    // Cell 0 holds the constructor site; it is built once from the bootstrap handle (cell 1) with
    // the lookup, the name __constructor__, the site type, the target handle (cell 2) and 0.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0),
            null);
      } catch (LinkageError error) {
        // The failure is cached, so every later construction rethrows this same error instead of
        // relinking.
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, outer, holder, errorCode, extras);
    } catch (Throwable thrown) {
      // pass rethrows whatever the target threw, checked or not, without wrapping it.
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorSiteType() {
    Class<?>[] parameters = {LegacyCameraDevice$1$1.class, LegacyCameraDevice$1.class, RequestHolder.class, int.class,
        CaptureResultExtras.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle constructorHandle() {
    // Cell 2: findSpecial binds the private body with this class as caller and prepends the
    // receiver, so constructorType (outer, holder, int, extras)void becomes exactly
    // constructorSiteType, which site requires.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            MethodHandles.lookup().findSpecial(LegacyCameraDevice$1$1.class,
                "$$robo$$android_hardware_camera2_legacy_LegacyCameraDevice_1_1$__constructor__", constructorType(),
                LegacyCameraDevice$1$1.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType constructorType() {
    Class<?>[] parameters = {LegacyCameraDevice$1.class, RequestHolder.class, int.class, CaptureResultExtras.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static void invokeRun(LegacyCameraDevice$1$1 self) {
    // Cell 3 links the run site the same way, with the name run and the target from cell 4.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runSiteType(), runHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType runSiteType() {
    Class<?>[] parameters = {LegacyCameraDevice$1$1.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle runHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            MethodHandles.lookup().findSpecial(LegacyCameraDevice$1$1.class,
                "$$robo$$android_hardware_camera2_legacy_LegacyCameraDevice_1_1$run", runType(),
                LegacyCameraDevice$1$1.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType runType() {
    Class<?>[] parameters = {};
    return MethodType.methodType(void.class, parameters);
  }

  private static Object initializeData(LegacyCameraDevice$1$1 self) {
    // Cell 5 links the initializing site; bootstrapInit takes only lookup, name and type, so no
    // target handle or int is passed, and the site maps self to an Object.
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initSiteType() {
    Class<?>[] parameters = {LegacyCameraDevice$1$1.class};
    return MethodType.methodType(Object.class, parameters);
  }

  // Lazily linked call sites and handles, one cell per slot; a link failure is cached and rethrown on every use.
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet keeps the first Linkage stored; a thread that loses a race reads back the
      // winner's, so all callers share one site or handle per cell, including a cached failure.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // arguments[2] is the requested MethodType; a target of any other type would make the
        // caller's invokeExact fail, so the mismatch is reported as a link error here.
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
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
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Maps a reflective lookup failure to the LinkageError the callers cache: a LinkageError cause
     * is returned as is, otherwise IllegalAccessException gives IllegalAccessError,
     * NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError,
     * and anything else gives IncompatibleClassChangeError.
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
      // For example, a NoSuchMethodException without a cause yields a NoSuchMethodError whose
      // cause is that exception.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable without wrapping it.
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
