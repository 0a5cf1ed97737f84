/*
 * Reports a terrible failure by passing the tag, the failure and the system flag to
 * RuntimeInit.wtf. The constructor and onTerribleFailure do not run their bodies directly. Each
 * one asks a link method for a CallSite, which is bootstrapped once through InvokeDynamicSupport
 * with a handle to the matching private $$robo$$ method, and then invokes that site's target.
 * Linkage keeps every resolved site, handle or linking error in one of seven shared cells, so each
 * lookup's result is reused on later calls. The constructor runs $$robo$init before
 * linkConstructor, so __robo_data__ is set before the constructor site is touched.
 */
package android.util;

import com.android.internal.os.RuntimeInit;
import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/** A handler that forwards terrible failures to {@link RuntimeInit#wtf}. */
@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class Log$1
    implements Log.TerribleFailureHandler, ShadowedObject {

  /**
   * Goes through the call site in cell 3 rather than the private body, so the body runs only if
   * that site's target leads to it.
   */
  @Override
  public void onTerribleFailure(String tag, Log.TerribleFailure what, boolean system) { linkTerribleFailure(this, tag, what, system); }

  /**
   * Forwards all three arguments unchanged to RuntimeInit.wtf. terribleFailureHandle finds this
   * method by its exact name and a (String, TerribleFailure, boolean) -> void type, so renaming it
   * or changing its parameters makes linking fail.
   */
  private final void $$robo$$android_util_Log_1$onTerribleFailure(String tag, Log.TerribleFailure what, boolean system) {
    RuntimeInit.wtf(tag, what, system);
  }

  private void __constructor__() { $$robo$$android_util_Log_1$__constructor__(); }

  /**
   * The order matters: $$robo$init fills __robo_data__ first, and then the constructor site runs
   * with the type (Log$1) -> void.
   */
  Log$1() {
    $$robo$init();
    linkConstructor(this);
  }

  private void $$robo$$android_util_Log_1$__constructor__() {
    // Do nothing.
  }

  /**
   * Holds the result of one link step: either a value (a CallSite or a MethodHandle) or the
   * LinkageError raised while producing it. Every caller here passes exactly one of the two, with
   * the other left null.
   */
  private static final class Linkage {
    /**
     * There are seven slots, indexed 0 to 6 by the link and handle methods below. Adding a new
     * linked member needs a larger size here.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    static Linkage keep(int cell, Object value, LinkageError error) {
      // Only the first writer wins. A result computed by a racing thread is dropped, and both
      // threads return the stored entry, so all callers share one value or one error.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }
    Object get() {
      // A stored failure is rethrown on every later use, so a failed link is never retried.
      if (error != null) throw error;
      return value;
    }
    /**
     * The arguments are the lookup, the name, the expected MethodType and then any extra bootstrap
     * arguments. arguments[2] is compared with the new site's target type, and a mismatch raises
     * WrongMethodTypeException. Errors pass through unchanged, while other throwables are wrapped
     * in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }
    /**
     * The bootstrap must take at least two parameters with Lookup first. Its result goes through
     * identity((Class) arguments[2]), so a value of the wrong class fails with a cast error that
     * ends up wrapped.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
     * Turns a reflective lookup failure into the matching linkage error. IllegalAccessException
     * becomes IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
     * NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
     * IncompatibleClassChangeError. A cause that is already a LinkageError is returned as it is.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
      if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
      if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

  /**
   * Cell 0 holds the constructor site. A LinkageError raised while building it is stored there, so
   * every later construction fails the same way.
   */
  private static void linkConstructor(Log$1 self) {
    Linkage link = Linkage.cells.get(0);
    if (link == null) {
      try {
        link = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError error) {
        link = Linkage.keep(0, null, error);
      }
    }
    // invokeExact needs the static call type (Log$1) -> void to equal constructorType exactly.
    try { ((CallSite) link.get()).getTarget().invokeExact(self); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
  }

  /**
   * Cell 1 holds the handle to InvokeDynamicSupport.bootstrap, which both the constructor site and
   * the onTerribleFailure site use.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage link = Linkage.cells.get(1);
    if (link == null) {
      try {
        link = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        link = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        link = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) link.get();
  }

  /**
   * The type is (Lookup, String, MethodType, MethodHandle, int) -> CallSite. The trailing 0 passed
   * by the site builders fills the int parameter.
   */
  private static MethodType bootstrapType() {
    Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, types);
  }

  private static MethodType constructorType() {
    Class<?>[] types = {Log$1.class};
    return MethodType.methodType(void.class, types);
  }

  private static MethodHandle constructorHandle() {
    Linkage link = Linkage.cells.get(2);
    if (link == null) {
      try {
        // findSpecial with Log$1 as the caller binds the private body without virtual dispatch.
        // The resulting handle gains a leading Log$1 receiver, giving (Log$1) -> void.
        link = Linkage.keep(2, MethodHandles.lookup().findSpecial(Log$1.class, "$$robo$$android_util_Log_1$__constructor__", noArgsVoidType(), Log$1.class), null);
      } catch (ReflectiveOperationException error) {
        link = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        link = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) link.get();
  }

  private static MethodType noArgsVoidType() {
    Class<?>[] types = {};
    return MethodType.methodType(void.class, types);
  }

  /**
   * Cells 3 and 4 hold the site and the target handle for onTerribleFailure, and both are resolved
   * on the first call.
   */
  private static void linkTerribleFailure(Log$1 self, String tag, Log.TerribleFailure what, boolean system) {
    Linkage link = Linkage.cells.get(3);
    if (link == null) {
      try {
        link = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onTerribleFailure", terribleFailureSiteType(), terribleFailureHandle(), 0), null);
      } catch (LinkageError error) {
        link = Linkage.keep(3, null, error);
      }
    }
    try { ((CallSite) link.get()).getTarget().invokeExact(self, tag, what, system); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
  }

  private static MethodType terribleFailureSiteType() {
    Class<?>[] types = {Log$1.class, String.class, Log.TerribleFailure.class, boolean.class};
    return MethodType.methodType(void.class, types);
  }

  private static MethodHandle terribleFailureHandle() {
    Linkage link = Linkage.cells.get(4);
    if (link == null) {
      try {
        // The receiver is added in front of the three parameters, giving (Log$1, String,
        // TerribleFailure, boolean) -> void, which matches terribleFailureSiteType.
        link = Linkage.keep(4, MethodHandles.lookup().findSpecial(Log$1.class, "$$robo$$android_util_Log_1$onTerribleFailure", terribleFailureType(), Log$1.class), null);
      } catch (ReflectiveOperationException error) {
        link = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        link = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) link.get();
  }

  private static MethodType terribleFailureType() {
    Class<?>[] types = {String.class, Log.TerribleFailure.class, boolean.class};
    return MethodType.methodType(void.class, types);
  }

  /**
   * Holds the per-instance object returned by the initializing call site. The field is transient,
   * so Java serialization skips it.
   */
  public transient Object __robo_data__;

  /**
   * The null guard means a second call keeps the first value and does not run linkInit again.
   */
  protected void $$robo$init() { if (__robo_data__ == null) __robo_data__ = linkInit(this); }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Cells 5 and 6 hold the init site and its bootstrapInit handle. This site gets no extra
   * bootstrap arguments, and its type must be (Log$1) -> Object.
   */
  private static Object linkInit(Log$1 self) {
    Linkage link = Linkage.cells.get(5);
    if (link == null) {
      try {
        link = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
      } catch (LinkageError error) {
        link = Linkage.keep(5, null, error);
      }
    }
    try { return (Object) ((CallSite) link.get()).getTarget().invokeExact(self); } catch (Throwable thrown) { throw Linkage.pass(thrown); }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage link = Linkage.cells.get(6);
    if (link == null) {
      try {
        link = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        link = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        link = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) link.get();
  }

  private static MethodType initBootstrapType() {
    Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, types);
  }

  private static MethodType initSiteType() {
    Class<?>[] types = {Log$1.class};
    return MethodType.methodType(Object.class, types);
  }
}
