/*
 * Reports that the camera device went idle: the real run body calls
 * outer.this$0.mDeviceCallbacks.onDeviceIdle and turns a RemoteException into
 * IllegalStateException. Construction, run and per-instance data setup each go through a call site
 * made by Robolectric's InvokeDynamicSupport bootstraps, never by calling the bodies directly. The
 * one-argument constructor sets outer, runs $$robo$init, then calls the constructor site; run()
 * uses the run site. Linked sites and handles live in the static Linkage cells, shared by every
 * instance and linked on first use.
 */
package android.hardware.camera2.legacy;

import android.os.RemoteException;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class LegacyCameraDevice$1$2 implements java.lang.Runnable, org.robolectric.internal.bytecode.ShadowedObject {
  /**
   * Only state; run reads this$0 from it, so it must be set before the real body runs.
   */
  LegacyCameraDevice$1 outer;

  private void $$robo$$android_hardware_camera2_legacy_LegacyCameraDevice_1_2$__constructor__(LegacyCameraDevice$1 outer) {
  }

  /**
   * Target of the run site, bound through findSpecial in runHandle. The callback's checked
   * RemoteException becomes IllegalStateException with it as cause, as Runnable.run allows no
   * checked exceptions.
   */
  private final void $$robo$$android_hardware_camera2_legacy_LegacyCameraDevice_1_2$run() {
    try {
      outer.this$0.mDeviceCallbacks.onDeviceIdle();
    } catch (RemoteException e) {
      throw new IllegalStateException("Received remote exception during onCameraIdle callback: ", e);
    }
  }

  private void __constructor__(LegacyCameraDevice$1 outer) {
    $$robo$$android_hardware_camera2_legacy_LegacyCameraDevice_1_2$__constructor__(outer);
  }

  @Override
  public void run() {
    invokeRun(this);
  }

  /**
   * Leaves outer null and only creates the per-instance data, so the real run body would throw
   * NullPointerException on such an instance.
   */
  public LegacyCameraDevice$1$2() {
    $$robo$init();
  }

  public transient java.lang.Object __robo_data__;

  protected void $$robo$init() {
    // The null check keeps initialization to once per object.
    if (__robo_data__ == null) {
      __robo_data__ = initializeData(this);
    }
  }

  @Override
  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  LegacyCameraDevice$1$2(LegacyCameraDevice$1 outer) {
    this.outer = outer;
    $$robo$init();
    // Runs after outer and the data are set, so the intercepted constructor body sees both.
    invokeConstructor(this, outer);
  }

  // The constructor body is dispatched through Robolectric's bootstrap so shadows can intercept it.
  private static void invokeConstructor(LegacyCameraDevice$1$2 self, LegacyCameraDevice$1 outer) {
    // Cell 0 holds the constructor site; its expected type (LegacyCameraDevice$1$2,
    // LegacyCameraDevice$1)void must match both the target handle and the exact argument types
    // passed below.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0),
            null);
      } catch (LinkageError error) {
        // Caching the error means a failed link is never retried for this class.
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, outer);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1: the five-argument bootstrap, looked up once and reused by the constructor and run
    // sites.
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
    Class<?>[] parameters = {LegacyCameraDevice$1$2.class, LegacyCameraDevice$1.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle constructorHandle() {
    // Cell 2: findSpecial adds the receiver, turning constructorType (LegacyCameraDevice$1)void
    // into the site type, and binds the private body without virtual dispatch.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            MethodHandles.lookup().findSpecial(LegacyCameraDevice$1$2.class,
                "$$robo$$android_hardware_camera2_legacy_LegacyCameraDevice_1_2$__constructor__", constructorType(),
                LegacyCameraDevice$1$2.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType constructorType() {
    Class<?>[] parameters = {LegacyCameraDevice$1.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static void invokeRun(LegacyCameraDevice$1$2 self) {
    // Cell 3: the run site, linked with the target handle from cell 4 and the extra int argument
    // 0.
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
    Class<?>[] parameters = {LegacyCameraDevice$1$2.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle runHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            MethodHandles.lookup().findSpecial(LegacyCameraDevice$1$2.class,
                "$$robo$$android_hardware_camera2_legacy_LegacyCameraDevice_1_2$run", runType(),
                LegacyCameraDevice$1$2.class), null);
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

  private static Object initializeData(LegacyCameraDevice$1$2 self) {
    // Cell 5: the initializing site from bootstrapInit (cell 6); its result is stored in
    // __robo_data__.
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
    Class<?>[] parameters = {LegacyCameraDevice$1$2.class};
    return MethodType.methodType(Object.class, parameters);
  }

  // Lazily linked call sites and handles, one cell per slot; a link failure is cached and rethrown on every use.
  private static final class Linkage {
    /**
     * Indices 0 to 6 match the cells used above, one per site or handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // Only the first Linkage stored in a cell is kept; returning cells.get rather than the new
      // object makes racing threads agree on one value.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A cached failure is rethrown on each call instead of yielding null.
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // The arguments are lookup, name and site type, then any bootstrap extras such as the
        // target handle and 0.
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        // Wrapping in BootstrapMethodError makes every non-Error failure a LinkageError, so
        // callers can cache it.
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

    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      // IncompatibleClassChangeError is the fallback when the exception is none of the three
      // specific kinds checked next.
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
      // Keeps the deepest available cause: an IllegalAccessException caused by some exception X
      // gives an IllegalAccessError also caused by X.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable without wrapping it.
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // T is inferred as RuntimeException where callers write throw pass(...), so no throws clause
      // is needed, while at runtime the cast is erased and any throwable leaves unchanged.
      throw (T) thrown;
    }
  }
}
