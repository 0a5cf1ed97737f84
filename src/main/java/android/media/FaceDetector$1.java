/*
 * Gives each FaceDetector$1 instance a data slot filled at construction by an "initializing" call
 * site that InvokeDynamicSupport.bootstrapInit builds. The call site and the bootstrap handle are
 * each resolved once and cached, success or failure, in the two slots of Linkage.cells, so later
 * instances reuse them or rethrow the same error. Linkage checks bootstrap results and turns
 * reflective lookup failures into linkage errors.
 */
package android.media;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class FaceDetector$1 implements ShadowedObject {
  /**
   * Holds whatever the initializing site returned for this instance; null only before $$robo$init
   * runs.
   */
  public transient Object __robo_data__;

  public FaceDetector$1() {
    $$robo$init();
  }

  /**
   * Fills the slot only while it is null, so a second call leaves the first value in place.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static Object initSite(FaceDetector$1 instance) {
    Object site;
    // Slot 0 caches the call site; Linkage.site compares its target type to args[2], the
    // (FaceDetector$1)Object type from initSiteType.
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        site = Linkage.site(initBootstrap(), MethodHandles.lookup(), "initializing",
            initSiteType());
        linkage = Linkage.keep(0, site, null);
      } catch (LinkageError thrown) {
        // A failure is cached, so each later instance rethrows the same LinkageError.
        linkage = Linkage.keep(0, null, thrown);
      }
    }
    // The cast keeps the exact invocation type (FaceDetector$1)Object; anything thrown escapes
    // unchanged through Linkage.pass.
    try {
      return ((Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance));
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle initBootstrap() {
    // Slot 1 caches the handle to bootstrapInit, which must have the (Lookup, String,
    // MethodType)CallSite type.
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        MethodHandle method =
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
            initBootstrapType());
        linkage = Linkage.keep(1, method, null);
      } catch (ReflectiveOperationException thrown) {
        linkage = Linkage.keep(1, null, Linkage.failure(thrown));
      } catch (LinkageError thrown) {
        linkage = Linkage.keep(1, null, thrown);
      }
    }
    return ((MethodHandle) linkage.get());
  }

  private static MethodType initBootstrapType() {
    Class<?>[] types = new Class<?>[]{
      MethodHandles.Lookup.class,
      String.class,
      MethodType.class
    };
    return MethodType.methodType(CallSite.class, types);
  }

  private static MethodType initSiteType() {
    Class<?>[] types = new Class<?>[]{
      FaceDetector$1.class
    };
    return MethodType.methodType(Object.class, types);
  }

  private static final class Linkage {
    /**
     * Two slots: 0 for the call site, 1 for the bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only an empty slot is written; racing callers all get back whichever record landed first.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Rejects a bootstrap result that is not a CallSite or whose target type differs from args[2];
     * non-Error failures become BootstrapMethodError.
     */
    static Object site(MethodHandle method, Object... args) {
      try {
        Object result = method.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error ex) {
        throw ex;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle method, Object... args) {
      try {
        if (method.type().parameterCount() < 2 || method.type()
            .parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity(Class.class.cast(args[2]))
            .invoke(method.invokeWithArguments(args));
      } catch (Error ex) {
        throw ex;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Turns a reflective lookup failure into the matching LinkageError, returning the cause
     * directly when it already is one.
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
     * Rethrows the Throwable unwrapped, even a checked one.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
