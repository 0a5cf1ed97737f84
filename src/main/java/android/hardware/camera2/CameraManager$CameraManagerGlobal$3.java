/*
 * Implements a Runnable that holds a torch callback, a camera id and a status, and when run tells
 * the callback whether the torch is on. Both construction and run go through call sites built
 * lazily by Robolectric's InvokeDynamicSupport bootstrap, which receives direct handles to the
 * private bodies. A per-instance data object comes from a separate init call site. The nested
 * Linkage class keeps each resolved site, handle or resolution error in one of seven static cells,
 * so each later call reuses the first stored result.
 */
package android.hardware.camera2;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@SuppressWarnings({"UnusedDeclaration"})
public class CameraManager$CameraManagerGlobal$3 implements Runnable, ShadowedObject {
  // run calls this callback with no null check, so it must be set through the four-argument
  // constructor before run is called.
  CameraManager.TorchCallback val$callback;
  String val$id;
  int val$status;
  CameraManager.CameraManagerGlobal this$0;
  // Holds the object returned by the init call site; it stays null until $$robo$init fills it.
  public transient java.lang.Object __robo_data__;

  // The body is empty, so the constructor call site's target gets no work from it beyond the field
  // stores already done by the constructor.
  private void $$robo$$android_hardware_camera2_CameraManager_CameraManagerGlobal_3$__constructor__(CameraManager.CameraManagerGlobal global, CameraManager.TorchCallback callback, String id, int status) {
  }

  private final void $$robo$$android_hardware_camera2_CameraManager_CameraManagerGlobal_3$run() {
    // The callback receives true only when the captured status is TORCH_STATUS_AVAILABLE_ON. Any
    // other status, including unknown ones, reports false.
    val$callback.onTorchModeChanged(val$id, (val$status == CameraManager.CameraManagerGlobal.TORCH_STATUS_AVAILABLE_ON));
  }

  private void __constructor__(CameraManager.CameraManagerGlobal global, CameraManager.TorchCallback callback, String id, int status) {
    $$robo$$android_hardware_camera2_CameraManager_CameraManagerGlobal_3$__constructor__(global, callback, id, status);
  }

  // The captured values are stored before $$robo$init and linkConstructor, so the data object and
  // all fields are already set when the constructor call site runs.
  CameraManager$CameraManagerGlobal$3(final CameraManager.CameraManagerGlobal global, final CameraManager.TorchCallback callback, final String id, final int status) {
    this.this$0 = global;
    this.val$callback = callback;
    this.val$id = id;
    this.val$status = status;
    this.$$robo$init();
    linkConstructor(this, global, callback, id, status);
  }

  @Override()
  public void run() {
    // The call site's target decides what runs; it is built from a handle to the private run body,
    // which is not called directly here.
    linkRun(this);
  }

  // This constructor leaves all captured fields null and only sets up the data object.
  public CameraManager$CameraManagerGlobal$3() {
    this.$$robo$init();
  }

  protected void $$robo$init() {
    // The null check makes repeated calls reuse the first data object instead of linking a new
    // one.
    if (__robo_data__ == null) {
      __robo_data__ = linkInit(this);
    }
  }

  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  private static void linkConstructor(final CameraManager$CameraManagerGlobal$3 self, final CameraManager.CameraManagerGlobal global, final CameraManager.TorchCallback callback, final String id, final int status) {
    Linkage $linkage = Linkage.cells.get(0);
    if ($linkage == null) {
      try {
        // The arguments match bootstrapType in order: lookup, name, call type, implementation
        // handle and an int, supplied here as 0.
        $linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError $error) {
        // Caching the error means every later construction rethrows it at get() without trying to
        // link again.
        $linkage = Linkage.keep(0, null, $error);
      }
    }
    // invokeExact needs the static argument types to equal constructorType exactly; Linkage.site
    // has already checked that the target has that type.
    try {
      ((CallSite) $linkage.get()).getTarget().invokeExact(self, global, callback, id, status);
    } catch (Throwable $throwable) {
      // Any throwable from the target, checked or not, is rethrown unchanged rather than wrapped.
      throw Linkage.pass($throwable);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage $linkage = Linkage.cells.get(1);
    if ($linkage == null) {
      try {
        // Cell 1 holds the bootstrap handle shared by the constructor and run call sites.
        $linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException $error) {
        $linkage = Linkage.keep(1, null, Linkage.failure($error));
      } catch (LinkageError $error) {
        $linkage = Linkage.keep(1, null, $error);
      }
    }
    return (MethodHandle) $linkage.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});
  }

  private static MethodType constructorType() {
    return MethodType.methodType(void.class, new Class[]{CameraManager$CameraManagerGlobal$3.class, CameraManager.CameraManagerGlobal.class, CameraManager.TorchCallback.class, String.class, int.class});
  }

  private static MethodHandle constructorHandle() {
    Linkage $linkage = Linkage.cells.get(2);
    if ($linkage == null) {
      try {
        // findSpecial with this class as caller gives a non-virtual handle to the private body
        // with the receiver added first, so (Global, TorchCallback, String, int)void becomes
        // exactly constructorType.
        $linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(CameraManager$CameraManagerGlobal$3.class, "$$robo$$android_hardware_camera2_CameraManager_CameraManagerGlobal_3$__constructor__", constructorImplType(), CameraManager$CameraManagerGlobal$3.class), null);
      } catch (ReflectiveOperationException $error) {
        $linkage = Linkage.keep(2, null, Linkage.failure($error));
      } catch (LinkageError $error) {
        $linkage = Linkage.keep(2, null, $error);
      }
    }
    return (MethodHandle) $linkage.get();
  }

  private static MethodType constructorImplType() {
    return MethodType.methodType(void.class, new Class[]{CameraManager.CameraManagerGlobal.class, CameraManager.TorchCallback.class, String.class, int.class});
  }

  private static void linkRun(final CameraManager$CameraManagerGlobal$3 self) {
    Linkage $linkage = Linkage.cells.get(3);
    if ($linkage == null) {
      try {
        // Cell 3 caches the run site, built from the shared bootstrap and the run body handle in
        // cell 4.
        $linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), null);
      } catch (LinkageError $error) {
        $linkage = Linkage.keep(3, null, $error);
      }
    }
    try {
      ((CallSite) $linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable $throwable) {
      throw Linkage.pass($throwable);
    }
  }

  private static MethodType runType() {
    return MethodType.methodType(void.class, new Class[]{CameraManager$CameraManagerGlobal$3.class});
  }

  private static MethodHandle runHandle() {
    Linkage $linkage = Linkage.cells.get(4);
    if ($linkage == null) {
      try {
        $linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(CameraManager$CameraManagerGlobal$3.class, "$$robo$$android_hardware_camera2_CameraManager_CameraManagerGlobal_3$run", runImplType(), CameraManager$CameraManagerGlobal$3.class), null);
      } catch (ReflectiveOperationException $error) {
        $linkage = Linkage.keep(4, null, Linkage.failure($error));
      } catch (LinkageError $error) {
        $linkage = Linkage.keep(4, null, $error);
      }
    }
    return (MethodHandle) $linkage.get();
  }

  private static MethodType runImplType() {
    return MethodType.methodType(void.class, new Class[]{});
  }

  private static java.lang.Object linkInit(final CameraManager$CameraManagerGlobal$3 self) {
    Linkage $linkage = Linkage.cells.get(5);
    if ($linkage == null) {
      try {
        // Cell 5 uses a separate bootstrap from cell 6 that takes only lookup, name and type, with
        // no implementation handle.
        $linkage = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError $error) {
        $linkage = Linkage.keep(5, null, $error);
      }
    }
    try {
      final Object $result = ((CallSite) $linkage.get()).getTarget().invokeExact(self);
      return $result;
    } catch (Throwable $throwable) {
      throw Linkage.pass($throwable);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage $linkage = Linkage.cells.get(6);
    if ($linkage == null) {
      try {
        $linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException $error) {
        $linkage = Linkage.keep(6, null, Linkage.failure($error));
      } catch (LinkageError $error) {
        $linkage = Linkage.keep(6, null, $error);
      }
    }
    return (MethodHandle) $linkage.get();
  }

  private static MethodType initBootstrapType() {
    return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  private static MethodType initType() {
    return MethodType.methodType(java.lang.Object.class, new Class[]{CameraManager$CameraManagerGlobal$3.class});
  }

  // Caches each resolved call site or handle, or the error raised while resolving it.
  private static final class Linkage {
    /**
     * Cells 0 to 2 serve construction, 3 and 4 serve run, and 5 and 6 serve init.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet writes only into an empty cell; if another thread stored first, the new
      // entry is dropped and that thread's entry is returned, so all callers share one result per
      // cell.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) throw error;
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object result = bootstrap.invokeWithArguments(arguments);
        if (!(result instanceof CallSite)) throw new ClassCastException();
        // arguments[2] is the requested MethodType, so a target of any other type is rejected
        // before it is cached.
        if (!((CallSite) result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable cause) {
        // Errors pass through as they are; any other throwable from the bootstrap is wrapped in
        // BootstrapMethodError.
        throw new BootstrapMethodError(cause);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // Requires a bootstrap taking at least two parameters with a Lookup first, then converts
        // its result to the Class at arguments[2] through an identity handle.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable cause) {
        throw new BootstrapMethodError(cause);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError with the
      // same message and that exception as its cause; a cause that is already a LinkageError is
      // returned as is.
      if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // The unchecked cast lets a checked exception escape without being declared; the
      // RuntimeException return type only lets callers write throw pass(t), since this method
      // never returns.
      throw (T) t;
    }
  }
}
