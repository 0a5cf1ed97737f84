/*
 * Implements a Runnable that holds a torch callback and a camera id, and when run tells the
 * callback that torch mode is unavailable for that id. Its constructor and run method forward to
 * call sites that Robolectric's InvokeDynamicSupport bootstrap links on first use, passing handles
 * to the private bodies. A separate init call site supplies the per-instance data object kept in
 * __robo_data__. Seven static Linkage cells keep the resolved sites, handles or errors, and each
 * later call reuses the first stored result.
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
public class CameraManager$CameraManagerGlobal$4 implements Runnable, ShadowedObject {
  // Dereferenced by run with no null check; only the three-argument constructor sets it.
  CameraManager.TorchCallback val$callback;
  String val$id;
  CameraManager.CameraManagerGlobal this$0;
  // Filled once by $$robo$init from the init call site and returned by $$robo$getData; it is null
  // before that.
  public transient java.lang.Object __robo_data__;

  private void $$robo$$android_hardware_camera2_CameraManager_CameraManagerGlobal_4$__constructor__(CameraManager.CameraManagerGlobal global, CameraManager.TorchCallback callback, String id) {
  }

  private final void $$robo$$android_hardware_camera2_CameraManager_CameraManagerGlobal_4$run() {
    // Passes only the id; no status is captured by this class.
    val$callback.onTorchModeUnavailable(val$id);
  }

  private void __constructor__(CameraManager.CameraManagerGlobal global, CameraManager.TorchCallback callback, String id) {
    $$robo$$android_hardware_camera2_CameraManager_CameraManagerGlobal_4$__constructor__(global, callback, id);
  }

  // Fields are assigned before $$robo$init and linkConstructor run, so the linked constructor
  // target sees a fully populated instance.
  CameraManager$CameraManagerGlobal$4(final CameraManager.CameraManagerGlobal global, final CameraManager.TorchCallback callback, final String id) {
    this.this$0 = global;
    this.val$callback = callback;
    this.val$id = id;
    this.$$robo$init();
    linkConstructor(this, global, callback, id);
  }

  @Override()
  public void run() {
    // Forwards through the cached run call site; the private run body is reached only through that
    // site's target.
    linkRun(this);
  }

  // Captured fields stay null here; only the data object is set up.
  public CameraManager$CameraManagerGlobal$4() {
    this.$$robo$init();
  }

  protected void $$robo$init() {
    // A second call finds the field already set and skips linking, so the first data object is
    // kept.
    if (__robo_data__ == null) {
      __robo_data__ = linkInit(this);
    }
  }

  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  private static void linkConstructor(final CameraManager$CameraManagerGlobal$4 self, final CameraManager.CameraManagerGlobal global, final CameraManager.TorchCallback callback, final String id) {
    Linkage $linkage = Linkage.cells.get(0);
    if ($linkage == null) {
      try {
        // The trailing 0 fills the int parameter that bootstrapType declares after the
        // implementation handle.
        $linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError $error) {
        // The cached error is rethrown by get() on every later construction, with no retry.
        $linkage = Linkage.keep(0, null, $error);
      }
    }
    // The arguments must match constructorType exactly, receiver first, or invokeExact fails.
    try {
      ((CallSite) $linkage.get()).getTarget().invokeExact(self, global, callback, id);
    } catch (Throwable $throwable) {
      // Checked exceptions from the target escape unchanged.
      throw Linkage.pass($throwable);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage $linkage = Linkage.cells.get(1);
    if ($linkage == null) {
      try {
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
    // The bootstrap takes a Lookup, a name, the call type, the implementation handle and an int.
    return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});
  }

  private static MethodType constructorType() {
    return MethodType.methodType(void.class, new Class[]{CameraManager$CameraManagerGlobal$4.class, CameraManager.CameraManagerGlobal.class, CameraManager.TorchCallback.class, String.class});
  }

  private static MethodHandle constructorHandle() {
    Linkage $linkage = Linkage.cells.get(2);
    if ($linkage == null) {
      try {
        // With this class as special caller, findSpecial binds the private body non-virtually and
        // adds the receiver first, turning (Global, TorchCallback, String)void into
        // constructorType.
        $linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(CameraManager$CameraManagerGlobal$4.class, "$$robo$$android_hardware_camera2_CameraManager_CameraManagerGlobal_4$__constructor__", constructorImplType(), CameraManager$CameraManagerGlobal$4.class), null);
      } catch (ReflectiveOperationException $error) {
        $linkage = Linkage.keep(2, null, Linkage.failure($error));
      } catch (LinkageError $error) {
        $linkage = Linkage.keep(2, null, $error);
      }
    }
    return (MethodHandle) $linkage.get();
  }

  private static MethodType constructorImplType() {
    return MethodType.methodType(void.class, new Class[]{CameraManager.CameraManagerGlobal.class, CameraManager.TorchCallback.class, String.class});
  }

  private static void linkRun(final CameraManager$CameraManagerGlobal$4 self) {
    Linkage $linkage = Linkage.cells.get(3);
    if ($linkage == null) {
      try {
        // Cell 3 holds the run site; its handle comes from cell 4 and its bootstrap from cell 1.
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
    return MethodType.methodType(void.class, new Class[]{CameraManager$CameraManagerGlobal$4.class});
  }

  private static MethodHandle runHandle() {
    Linkage $linkage = Linkage.cells.get(4);
    if ($linkage == null) {
      try {
        // runImplType has no parameters; the added receiver makes the handle's type equal runType,
        // which Linkage.site checks.
        $linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(CameraManager$CameraManagerGlobal$4.class, "$$robo$$android_hardware_camera2_CameraManager_CameraManagerGlobal_4$run", runImplType(), CameraManager$CameraManagerGlobal$4.class), null);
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

  private static java.lang.Object linkInit(final CameraManager$CameraManagerGlobal$4 self) {
    Linkage $linkage = Linkage.cells.get(5);
    if ($linkage == null) {
      try {
        // Uses the bootstrap from cell 6 with just lookup, name and type; the target's return
        // value becomes __robo_data__.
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
    return MethodType.methodType(java.lang.Object.class, new Class[]{CameraManager$CameraManagerGlobal$4.class});
  }

  // Caches each resolved call site or handle, or the error raised while resolving it.
  private static final class Linkage {
    /**
     * Indices 0 to 2 are for construction, 3 and 4 for run, and 5 and 6 for init.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // Only the first store into an empty cell wins; racing callers all get back that winning
      // entry.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A cached failure is rethrown on each access, never cleared.
      if (error != null) throw error;
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object result = bootstrap.invokeWithArguments(arguments);
        // The bootstrap must return a CallSite whose target type equals arguments[2], the
        // requested MethodType; otherwise nothing is returned.
        if (!(result instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable cause) {
        // Errors are rethrown as they are; any other throwable is wrapped in BootstrapMethodError.
        throw new BootstrapMethodError(cause);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // Rejects a bootstrap with fewer than two parameters or without a leading Lookup, then
        // converts its result to the Class at arguments[2].
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable cause) {
        throw new BootstrapMethodError(cause);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // A LinkageError cause is returned directly; otherwise the exception type picks the error,
      // for example IllegalAccessException gives IllegalAccessError, and unlisted types give
      // IncompatibleClassChangeError.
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
      // The unchecked generic cast rethrows any throwable without declaring it; the method never
      // returns normally.
      throw (T) t;
    }
  }
}
