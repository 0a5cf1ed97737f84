/*
 * Represents the generic array type Pair<Double, Double>[] as a TypeReference subclass; each new
 * instance runs two call sites linked through Robolectric's InvokeDynamicSupport. The constructor
 * first calls $$robo$init, which links an "initializing" call site and saves its result in
 * __robo_data__. Then linkConstructor links a "__constructor__" call site around the empty private
 * body method and calls it with the object. Linked handles and call sites are kept once in the
 * static Linkage.cells for all instances, and a link failure is kept and thrown again on each
 * later attempt.
 */
package android.hardware.camera2;

import android.hardware.camera2.utils.TypeReference;
import android.util.Pair;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class CaptureResult$3 extends TypeReference<Pair<Double, Double>[]>
    implements ShadowedObject {
  /**
   * Per-object data from the init call site, exposed through $$robo$getData and marked transient
   * so Java serialization omits it.
   */
  public transient Object __robo_data__;

  private void __constructor__() {
    $$robo$$android_hardware_camera2_CaptureResult_3$__constructor__();
  }

  private void $$robo$$android_hardware_camera2_CaptureResult_3$__constructor__() {}

  /**
   * Init comes first, so __robo_data__ is present before the __constructor__ call site is invoked.
   */
  CaptureResult$3() {
    $$robo$init();
    linkConstructor(this);
  }

  @Override
  protected void $$robo$init() {
    // Guarded by null, so repeated calls leave the first data object in place and do not relink.
    if (__robo_data__ == null) {
      __robo_data__ = linkInit(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * On first use slot 0 is linked; invokeExact then requires the target to have exactly type
   * (CaptureResult$3)void, as built by constructorType.
   */
  private static void linkConstructor(CaptureResult$3 self) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage =
            Linkage.keep(
                0,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "__constructor__",
                    constructorType(),
                    constructorHandle(),
                    0),
                null);
      } catch (LinkageError error) {
        // The error goes into slot 0 instead of propagating; linkage.get() throws it, and so does
        // every later construction, with no new attempt.
        linkage = Linkage.keep(0, null, error);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Slot 1 stores the static handle to InvokeDynamicSupport.bootstrap, typed by bootstrapType to
   * take lookup, name, type, handle and int.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage =
            Linkage.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] pTypes = {
      MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class
    };
    return MethodType.methodType(CallSite.class, pTypes);
  }

  private static MethodType constructorType() {
    Class<?>[] pTypes = {CaptureResult$3.class};
    return MethodType.methodType(void.class, pTypes);
  }

  /**
   * findSpecial with this class as caller can reach the private empty method; the receiver becomes
   * the first parameter, so slot 2 holds a (CaptureResult$3)void handle.
   */
  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage =
            Linkage.keep(
                2,
                MethodHandles.lookup()
                    .findSpecial(
                        CaptureResult$3.class,
                        "$$robo$$android_hardware_camera2_CaptureResult_3$__constructor__",
                        noArgsVoidType(),
                        CaptureResult$3.class),
                null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType noArgsVoidType() {
    Class<?>[] pTypes = {};
    return MethodType.methodType(void.class, pTypes);
  }

  /**
   * Like linkConstructor but on slot 3 with bootstrapInit (lookup, name, type only); the target
   * returns the Object stored in __robo_data__.
   */
  private static Object linkInit(CaptureResult$3 self) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage =
            Linkage.keep(
                3,
                Linkage.site(
                    bootstrapInitHandle(),
                    MethodHandles.lookup(),
                    "initializing",
                    initType()),
                null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(3, null, error);
      }
    }
    try {
      return ((CallSite) linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Slot 4 keeps the bootstrapInit handle; lookup failures are turned into LinkageErrors as in
   * bootstrapHandle.
   */
  private static MethodHandle bootstrapInitHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage =
            Linkage.keep(
                4,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
                null);
      } catch (ReflectiveOperationException error) {
        linkage = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linkage = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] pTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, pTypes);
  }

  private static MethodType initType() {
    Class<?>[] pTypes = {CaptureResult$3.class};
    return MethodType.methodType(Object.class, pTypes);
  }

  private static final class Linkage {
    /**
     * Slots: 0 constructor call site, 1 bootstrap handle, 2 body handle, 3 init call site, 4
     * bootstrapInit handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError e) {
      this.value = value;
      this.error = e;
    }

    static Linkage keep(int idx, Object value, LinkageError e) {
      // The compareAndSet writes only into a null slot, so concurrent linkers all get back the
      // first stored Linkage.
      Linkage.cells.compareAndSet(idx, null, new Linkage(value, e));
      return cells.get(idx);
    }

    Object get() {
      if (this.error != null) {
        throw this.error;
      } else {
        return this.value;
      }
    }

    /**
     * Accepts the bootstrap result only if it is a CallSite whose target type equals args[2];
     * Errors propagate unchanged, and other Throwables, such as a type mismatch, are wrapped in
     * BootstrapMethodError.
     */
    static Object site(MethodHandle handle, Object... args) {
      try {
        Object callSite = handle.invokeWithArguments(args);
        if (!(callSite instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return callSite;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle handle, Object... args) {
      try {
        if (handle.type().parameterCount() < 2
            || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * A LinkageError cause is returned directly. Otherwise the error type follows the exception,
     * such as NoSuchMethodException to NoSuchMethodError, defaulting to
     * IncompatibleClassChangeError, with the message kept.
     */
    static LinkageError failure(ReflectiveOperationException cause) {
      LinkageError error;
      if (cause.getCause() instanceof LinkageError) {
        error = (LinkageError) cause.getCause();
      } else {
        error = new IncompatibleClassChangeError(cause.getMessage());
        if (cause instanceof IllegalAccessException) {
          error = new IllegalAccessError(cause.getMessage());
        }

        if (cause instanceof NoSuchMethodException) {
          error = new NoSuchMethodError(cause.getMessage());
        }

        if (cause instanceof NoSuchFieldException) {
          error = new NoSuchFieldError(cause.getMessage());
        }

        error.initCause(cause.getCause() != null ? cause.getCause() : cause);
      }

      return error;
    }

    /**
     * Throws the given Throwable without wrapping, checked or not; it never returns, and the
     * return type only lets callers write throw pass(e).
     */
    static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
      throw (T) error;
    }
  }
}
