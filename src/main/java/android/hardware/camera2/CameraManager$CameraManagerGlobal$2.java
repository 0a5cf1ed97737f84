/*
 * A Runnable that, when run, reports one camera id as unavailable to a
 * CameraManager.AvailabilityCallback, with both its constructor and run reached through call sites
 * that Robolectric's InvokeDynamicSupport bootstraps on first use. The three-argument constructor
 * records the outer CameraManagerGlobal, the callback and the id, sets __robo_data__ through
 * $$robo$init, and then calls the __constructor__ site. run calls the run site, whose bootstrap
 * gets a handle to the private method that calls onCameraUnavailable. Sites and handles live in
 * the static Linkage cells, linked once per cell, with any failure stored and rethrown on later
 * use.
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

public class CameraManager$CameraManagerGlobal$2 implements Runnable, ShadowedObject {
    /**
     * Filled once per instance by the initializing call site and exposed through $$robo$getData;
     * transient, so Java serialization leaves it out.
     */
    public transient Object __robo_data__;
    /**
     * Set by the three-argument constructor before any call site is invoked; the no-argument
     * constructor leaves all three null.
     */
    CameraManager.AvailabilityCallback val$callback;
    String val$id;
    CameraManager.CameraManagerGlobal this$0;

    private void $$robo$$android_hardware_camera2_CameraManager_CameraManagerGlobal_2$__constructor__(CameraManager.CameraManagerGlobal cameraManagerGlobal, CameraManager.AvailabilityCallback availabilityCallback, String id) {
    }

    private final void $$robo$$android_hardware_camera2_CameraManager_CameraManagerGlobal_2$run() {
        // A null callback, as on an instance from the no-argument constructor, makes this throw
        // NullPointerException.
        this.val$callback.onCameraUnavailable(this.val$id);
    }

    private void __constructor__(CameraManager.CameraManagerGlobal cameraManagerGlobal, CameraManager.AvailabilityCallback availabilityCallback, String id) {
        $$robo$$android_hardware_camera2_CameraManager_CameraManagerGlobal_2$__constructor__(cameraManagerGlobal, availabilityCallback, id);
    }

    CameraManager$CameraManagerGlobal$2(CameraManager.CameraManagerGlobal cameraManagerGlobal, CameraManager.AvailabilityCallback availabilityCallback, String id) {
        // Fields are assigned, then the data object is created, then the constructor site runs, so
        // a linked target always sees a filled-in instance.
        this.this$0 = cameraManagerGlobal;
        this.val$callback = availabilityCallback;
        this.val$id = id;
        $$robo$init();
        site$0(this, cameraManagerGlobal, availabilityCallback, id);
    }

    @Override
    public void run() {
        site$1(this);
    }

    public CameraManager$CameraManagerGlobal$2() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // Guards against a second initializing call, since both constructors reach this method.
        if (__robo_data__ == null) {
            __robo_data__ = site$2(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static void site$0(CameraManager$CameraManagerGlobal$2 target, CameraManager.CameraManagerGlobal cameraManagerGlobal,
            CameraManager.AvailabilityCallback availabilityCallback, String id) {
        // Reads cell 0 first; a stored site or error is reused, and only an empty cell triggers
        // bootstrapping.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Bootstrap arguments in type$0 order: lookup, the name "__constructor__", type$1,
                // the private-body handle and the int 0.
                linked = Linkage.keep(0,
                        Linkage.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0),
                        null);
            } catch (LinkageError error) {
                // Recording the error stops repeated link attempts; each later construction
                // rethrows it.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, cameraManagerGlobal, availabilityCallback, id);
        } catch (Throwable thrown) {
            // Whatever the linked target throws leaves unchanged through Linkage.pass, with
            // checked exceptions undeclared.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle handle$0() {
        // Shared by the constructor and run sites through cell 1.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$1() {
        // Leads with the receiver, since the site takes the instance as an explicit argument; this
        // must equal the linked target's type or Linkage.site throws WrongMethodTypeException.
        Class<?>[] parameters = {CameraManager$CameraManagerGlobal$2.class, CameraManager.CameraManagerGlobal.class,
                CameraManager.AvailabilityCallback.class, String.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle handle$1() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial on the private body with this class as caller yields a handle whose
                // first parameter is the receiver, so its type equals type$1.
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(CameraManager$CameraManagerGlobal$2.class,
                        "$$robo$$android_hardware_camera2_CameraManager_CameraManagerGlobal_2$__constructor__",
                        type$2(), CameraManager$CameraManagerGlobal$2.class), null);
            } catch (ReflectiveOperationException error) {
                // Converted to the matching LinkageError before caching, so callers only ever see
                // errors.
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$2() {
        Class<?>[] parameters = {CameraManager.CameraManagerGlobal.class, CameraManager.AvailabilityCallback.class,
                String.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static void site$1(CameraManager$CameraManagerGlobal$2 target) {
        // Cell 3 holds the run site; after the first run, each call is one cache read plus
        // invokeExact.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(handle$0(), MethodHandles.lookup(), "run", type$3(), handle$2(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType type$3() {
        Class<?>[] parameters = {CameraManager$CameraManagerGlobal$2.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle handle$2() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(CameraManager$CameraManagerGlobal$2.class,
                        "$$robo$$android_hardware_camera2_CameraManager_CameraManagerGlobal_2$run", type$4(),
                        CameraManager$CameraManagerGlobal$2.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$4() {
        // No parameters here; findSpecial prepends the receiver, giving
        // (CameraManager$CameraManagerGlobal$2)void, equal to type$3.
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    private static Object site$2(CameraManager$CameraManagerGlobal$2 target) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                // Linked through bootstrapInit, which takes only lookup, name and type, with no
                // target handle.
                linked = Linkage.keep(5, Linkage.site(handle$3(), MethodHandles.lookup(), "initializing", type$6()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            // The cast to Object keeps the invokeExact call shape equal to type$6.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle handle$3() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$5()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$5() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$6() {
        Class<?>[] parameters = {CameraManager$CameraManagerGlobal$2.class};
        return MethodType.methodType(Object.class, parameters);
    }

  // One lazily linked value or linkage failure per cell.
  private static final class Linkage {
    /**
     * Indices 0 to 6 map one-to-one to site$0, handle$0, handle$1, site$1, handle$2, site$2 and
     * handle$3.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // Only the first entry stored in a cell survives; losing racers read it back, so concurrent
      // first calls agree on one site or one error.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        // args[2] is the expected MethodType, used below to check the returned site.
        Object candidate = bootstrap.invokeWithArguments(args);
        if (!(candidate instanceof CallSite)) {
          throw new ClassCastException();
        }
        // A site whose target type differs from the requested type is rejected here, before any
        // invokeExact could fail on it.
        if (!((CallSite)candidate).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return candidate;
      } catch (Error err) {
        throw err;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        // Requires a Lookup first parameter and at least two parameters; the bootstrap result is
        // then passed through identity for the Class in args[2].
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        Class<?> constantType = (Class<?>)args[2];
        return (Object)MethodHandles.identity(constantType).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error err) {
        throw err;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException linkageFailure) {
      // A LinkageError cause is returned directly rather than wrapped again.
      if (linkageFailure.getCause() instanceof LinkageError) {
        return (LinkageError)linkageFailure.getCause();
      }
      // Starts from IncompatibleClassChangeError and narrows by type: IllegalAccessException
      // becomes IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
      // NoSuchFieldException becomes NoSuchFieldError.
      LinkageError error = new IncompatibleClassChangeError(linkageFailure.getMessage());
      if (linkageFailure instanceof IllegalAccessException) {
        error = new IllegalAccessError(linkageFailure.getMessage());
      }
      if (linkageFailure instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(linkageFailure.getMessage());
      }
      if (linkageFailure instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(linkageFailure.getMessage());
      }
      // Uses the underlying cause if present, otherwise the reflective exception, so the trace
      // keeps the origin.
      error.initCause(linkageFailure.getCause() == null ? linkageFailure : linkageFailure.getCause());
      return error;
    }

    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
      // The erased cast lets any throwable out undeclared; callers write throw pass(...) so the
      // compiler treats the path as ending.
      throw (T)failure;
    }
  }
}
