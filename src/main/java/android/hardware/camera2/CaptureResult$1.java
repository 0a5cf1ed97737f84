/*
 * Captures the generic type Range<Integer> in a TypeReference subclass whose construction runs two
 * lazily linked call sites built through Robolectric's InvokeDynamicSupport. The constructor first
 * calls $$robo$init, which links an "initializing" call site and stores its result in
 * __robo_data__. It then calls linkConstructor, which links a "__constructor__" call site around
 * the empty private body method and invokes it on the new object. Every handle and call site is
 * resolved once and kept in Linkage.cells, shared by all instances, and a failed link is kept and
 * rethrown on each later use.
 */
package android.hardware.camera2;

import android.hardware.camera2.utils.TypeReference;
import android.util.Range;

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
public class CaptureResult$1 extends TypeReference<Range<Integer>>
    implements ShadowedObject {
  /**
   * Per-instance object returned by the init call site and handed out by $$robo$getData;
   * transient, so Java serialization skips it.
   */
  public transient Object __robo_data__;

  private void __constructor__() {
    $$robo$$android_hardware_camera2_CaptureResult_1$__constructor__();
  }

  private void $$robo$$android_hardware_camera2_CaptureResult_1$__constructor__() {}

  /**
   * Init runs first, so __robo_data__ is already set when the __constructor__ call site is
   * invoked.
   */
  CaptureResult$1() {
    $$robo$init();
    linkConstructor(this);
  }

  @Override
  protected void $$robo$init() {
    // The null check keeps the first data object if this runs again, rather than linking and
    // calling the init site a second time.
    if (__robo_data__ == null) {
      __robo_data__ = linkInit(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Slot 0 is linked on first use; the target is then called with invokeExact, whose type must be
   * exactly (CaptureResult$1)void, the type constructorType builds.
   */
  private static void linkConstructor(CaptureResult$1 self) {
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
        // The error is cached in slot 0 instead of thrown here; linkage.get() below throws it, and
        // every later construction gets the same error without retrying.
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
   * Slot 1 holds the static handle to InvokeDynamicSupport.bootstrap, whose parameters are lookup,
   * name, type, handle and int, in the order linkConstructor passes them.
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
    Class<?>[] pTypes = {CaptureResult$1.class};
    return MethodType.methodType(void.class, pTypes);
  }

  /**
   * findSpecial with this class as caller reaches the private empty method and adds the receiver
   * as first parameter, giving type (CaptureResult$1)void for slot 2.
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
                        CaptureResult$1.class,
                        "$$robo$$android_hardware_camera2_CaptureResult_1$__constructor__",
                        noArgsVoidType(),
                        CaptureResult$1.class),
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
   * Follows linkConstructor's pattern on slot 3, but bootstrapInit takes only lookup, name and
   * type, and the target returns an Object that becomes __robo_data__.
   */
  private static Object linkInit(CaptureResult$1 self) {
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
    Class<?>[] pTypes = {CaptureResult$1.class};
    return MethodType.methodType(Object.class, pTypes);
  }

  private static final class Linkage {
    /**
     * Slot 0 holds the constructor call site, 1 the bootstrap handle, 2 the body handle, 3 the
     * init call site and 4 the bootstrapInit handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError e) {
      this.value = value;
      this.error = e;
    }

    static Linkage keep(int idx, Object value, LinkageError e) {
      // compareAndSet fills only an empty slot, so when two threads link at once both get the
      // first stored Linkage and the other result is dropped.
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
     * The result must be a CallSite whose target type equals args[2], the requested MethodType. An
     * Error passes through unchanged; anything else, such as the ClassCastException for a
     * non-CallSite result, is wrapped in BootstrapMethodError.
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
     * A LinkageError already set as the cause is reused. Otherwise, for example,
     * NoSuchMethodException becomes NoSuchMethodError with the same message, and any unlisted
     * exception type becomes IncompatibleClassChangeError.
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
     * Throws any Throwable, checked or not, unwrapped and never returns; callers write throw
     * pass(e) only so Java's flow rules see the block end.
     */
    static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
      throw (T) error;
    }
  }
}
