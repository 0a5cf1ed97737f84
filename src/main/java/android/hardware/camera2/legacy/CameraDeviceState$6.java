/*
 * Wraps a single action, calling onIdle() on deviceState.mCurrentListener, in a Runnable whose
 * construction and run() are both dispatched through CallSites that Robolectric's
 * InvokeDynamicSupport bootstraps. Each resolved bootstrap handle, method handle and call site is
 * kept in a shared seven-slot array in the nested Linkage class, keyed by a fixed index. Failed
 * resolutions are kept too. A ShadowedObject data value is created once per instance through a
 * separate bootstrapInit call site.
 */
package android.hardware.camera2.legacy;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class CameraDeviceState$6 implements Runnable, ShadowedObject {
  /**
   * Null when the public no-argument constructor is used, since only the package-private
   * constructor assigns it.
   */
  CameraDeviceState deviceState;

  private void $$robo$$android_hardware_camera2_legacy_CameraDeviceState_6$__constructor__(final CameraDeviceState deviceState) {

  }

  private final void $$robo$$android_hardware_camera2_legacy_CameraDeviceState_6$run() {
      // Dereferences two references with no null check. A missing state object or a null listener
      // raises NullPointerException from inside the call site's target.
      deviceState.mCurrentListener.onIdle();
    }
  private void __constructor__(CameraDeviceState deviceState) {
    $$robo$$android_hardware_camera2_legacy_CameraDeviceState_6$__constructor__(deviceState);
  }
  /**
   * The field is written first, then per-instance data is created, and only then does the
   * constructor call site run.
   */
  CameraDeviceState$6(CameraDeviceState deviceState){this.deviceState = deviceState; $$robo$init(); constructorSite(this, deviceState);}

    @Override public void run() {
    // Dispatches through slot 3's call site, passing only this instance as the receiver.
    runSite(this);
  }

  public CameraDeviceState$6() { $$robo$init(); }

  protected void $$robo$init() {
    // Idempotent: data already present is kept, so either constructor may call this without
    // creating a second object.
    if (__robo_data__ == null)
      __robo_data__ = initializingSite(this);
  }

  public Object $$robo$getData() { return __robo_data__; }

  transient public Object __robo_data__;

  /**
   * Reads slot 0. On a miss it builds the site, stores it, and uses whatever ended up in the slot.
   * On a hit it skips linking entirely.
   */
  private static void constructorSite(CameraDeviceState$6 self, CameraDeviceState deviceState) {
    Linkage linked;
    Linkage cached = Linkage.cells.get(0);
    if (cached == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(
          bootstrapHandle(), 
          MethodHandles.lookup(),
          "__constructor__",
          constructorType(),
          constructorHandle(),
          0),
          null);
      } catch(LinkageError e) {
        linked = Linkage.keep(0, null, e);
      }
    } else {
      linked = cached;
    }
    try {
      // A cached LinkageError surfaces here on every call. The type check done when the site was
      // made allows the exact two-argument invokeExact.
      MethodHandle target = ((CallSite) linked.get()).getTarget();
      target.invokeExact(self, deviceState);
    } catch(Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }
  /**
   * Slot 1 holds the five-argument bootstrap handle that both call sites use.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked;
    Linkage cached = Linkage.cells.get(1);
    if (cached == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
          "bootstrap",
          bootstrapType()),
          null);
      } catch(ReflectiveOperationException e) {
        // A reflective failure is stored as a LinkageError, so every later bootstrapHandle call
        // throws it again instead of retrying the lookup.
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch(LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    } else {
      linked = cached;
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {
      MethodHandles.Lookup.class,
      String.class,
      MethodType.class,
      MethodHandle.class,
      int.class
    };
    return MethodType.methodType(CallSite.class, parameters);
  }
  private static MethodType constructorType() {
    Class<?>[] parameters = {
      CameraDeviceState$6.class,
      CameraDeviceState.class
    };
    return MethodType.methodType(void.class, parameters);
  }
  /**
   * Slot 2 holds a special handle to the empty private constructor body, found through this class
   * as the special caller.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked;
    Linkage cached = Linkage.cells.get(2);
    if (cached == null) {
      try {
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(
          CameraDeviceState$6.class,
          "$$robo$$android_hardware_camera2_legacy_CameraDeviceState_6$__constructor__",
          superConstructorType(),
          CameraDeviceState$6.class),
          null);
      } catch(ReflectiveOperationException e) {
        linked = Linkage.keep(2, null, Linkage.failure(e));
      } catch(LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    } else {
      linked = cached;
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType superConstructorType() {
    Class<?>[] parameters = {
      CameraDeviceState.class
    };
    // Only the declared argument is listed. The handle from findSpecial prepends the receiver,
    // which makes its type (CameraDeviceState$6, CameraDeviceState)void.
    return MethodType.methodType(void.class, parameters);
  }
  /**
   * Mirrors constructorSite for run(). It links through bootstrapHandle with runType and
   * runHandle's handle, and a LinkageError is stored in slot 3.
   */
  private static void runSite(CameraDeviceState$6 self) {
    Linkage linked;
    Linkage cached = Linkage.cells.get(3);
    if (cached == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(
          bootstrapHandle(), 
          MethodHandles.lookup(),
          "run",
          runType(),
          runHandle(),
          0),
          null);
      } catch(LinkageError e) {
        linked = Linkage.keep(3, null, e);
      }
    } else {
      linked = cached;
    }
    try {
      MethodHandle target = ((CallSite) linked.get()).getTarget();
      target.invokeExact(self);
    } catch(Throwable thrown) {
      // The caught throwable is rethrown without wrapping, so a NullPointerException from onIdle
      // reaches run()'s caller unchanged.
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }
  private static MethodType runType() {
    Class<?>[] parameters = {
      CameraDeviceState$6.class
    };
    return MethodType.methodType(void.class, parameters);
  }
  /**
   * Slot 4 holds the private run body, bound without virtual dispatch. Its handle type is
   * (CameraDeviceState$6)void.
   */
  private static MethodHandle runHandle() {
    Linkage linked;
    Linkage cached = Linkage.cells.get(4);
    if (cached == null) {
      try {
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(
          CameraDeviceState$6.class,
          "$$robo$$android_hardware_camera2_legacy_CameraDeviceState_6$run",
          superRunType(),
          CameraDeviceState$6.class),
          null);
      } catch(ReflectiveOperationException e) {
        linked = Linkage.keep(4, null, Linkage.failure(e));
      } catch(LinkageError e) {
        linked = Linkage.keep(4, null, e);
      }
    } else {
      linked = cached;
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType superRunType() {
    Class<?>[] parameters = {

    };
    return MethodType.methodType(void.class, parameters);
  }
  /**
   * Slot 5 links through bootstrapInit with three arguments. The cast on the invokeExact result
   * keeps the call type (CameraDeviceState$6)Object, matching initializingType.
   */
  private static Object initializingSite(CameraDeviceState$6 self) {
    Linkage linked;
    Linkage cached = Linkage.cells.get(5);
    if (cached == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(
          bootstrapInitHandle(), 
          MethodHandles.lookup(),
          "initializing",
          initializingType()),
          null);
      } catch(LinkageError e) {
        linked = Linkage.keep(5, null, e);
      }
    } else {
      linked = cached;
    }
    try {
      MethodHandle target = ((CallSite) linked.get()).getTarget();
      return (Object) target.invokeExact(self);
    } catch(Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }
  /**
   * Slot 6 resolves InvokeDynamicSupport.bootstrapInit with (Lookup, String, MethodType)CallSite.
   * A mismatch is stored as a NoSuchMethodError through failure.
   */
  private static MethodHandle bootstrapInitHandle() {
    Linkage linked;
    Linkage cached = Linkage.cells.get(6);
    if (cached == null) {
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
          "bootstrapInit",
          bootstrapInitType()),
          null);
      } catch(ReflectiveOperationException e) {
        linked = Linkage.keep(6, null, Linkage.failure(e));
      } catch(LinkageError e) {
        linked = Linkage.keep(6, null, e);
      }
    } else {
      linked = cached;
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] parameters = {
      MethodHandles.Lookup.class,
      String.class,
      MethodType.class
    };
    return MethodType.methodType(CallSite.class, parameters);
  }
  private static MethodType initializingType() {
    Class<?>[] parameters = {
      CameraDeviceState$6.class
    };
    return MethodType.methodType(Object.class, parameters);
  }
  private final static class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;

    /**
     * Exactly one of value and error is meaningful. error, when set, takes precedence in get().
     */
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int i, Object value, LinkageError error) {
      // Racing threads each build a Linkage, but only the first is stored. Each caller returns the
      // stored one, so they all agree.
      cells.compareAndSet(i, null, new Linkage(value, error));
      return cells.get(i);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Two checks: the bootstrap must return a CallSite, and its target type must equal args[2].
     * For initializingSite, args is (lookup, "initializing", initializingType), so args[2] is
     * (CameraDeviceState$6)Object.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object made = bootstrap.invokeWithArguments(args);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!(((CallSite) made).getTarget().type().equals(args[2]))) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        // Non-Error throwables from the bootstrap are wrapped in BootstrapMethodError, a
        // LinkageError, so the catch blocks in the site methods can store them.
        throw new BootstrapMethodError(e);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 ||
          bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * Later checks override earlier ones. The default is IncompatibleClassChangeError, and
     * IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their matching
     * Error types. The cause is the original cause if present, otherwise the exception itself.
     */
    static LinkageError failure(ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError) cause.getCause();
      }
      LinkageError e = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) {
        e = new IllegalAccessError(cause.getMessage());
      }
      if (cause instanceof NoSuchMethodException) {
        e = new NoSuchMethodError(cause.getMessage());
      }
      if (cause instanceof NoSuchFieldException) {
        e = new NoSuchFieldError(cause.getMessage());
      }
      e.initCause(cause.getCause() == null ? cause : cause.getCause());
      return e;
    }

    /**
     * The unchecked cast to T never checks anything at run time, so any throwable leaves unchanged
     * while callers see only RuntimeException.
     */
    static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
      throw (T) cause;
    }
  }
}
