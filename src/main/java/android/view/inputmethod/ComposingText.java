/*
 * Gives ComposingText, a NoCopySpan with no behaviour of its own, a construction path managed by
 * Robolectric. The package-private constructor first fills __robo_data__ through the bootstrapInit
 * "initializing" call site. It then invokes a constructor call site that
 * InvokeDynamicSupport.bootstrap builds around an empty private method. Sites, handles and any
 * linkage failures are cached on first use in the five-slot Linkage$ table.
 */
package android.view.inputmethod;

import android.text.NoCopySpan;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ComposingText implements NoCopySpan, ShadowedObject {
  /**
   * Set once from the "initializing" site and returned by $$robo$getData. Java serialization skips
   * it.
   */
  public transient Object __robo_data__;

  private void __constructor__() {
    $$robo$$android_view_inputmethod_ComposingText$__constructor__();
  }

  /**
   * The data field is filled before the constructor site is linked or invoked.
   */
  ComposingText() {
    $$robo$init();
    __constructor__(this);
  }

  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = __init__(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static MethodType __constructorTypeRefl() {
    return MethodType.methodType(
        void.class,
        new Class<?>[] { ComposingText.class });
  }

  /**
   * Cell 1 is used only by the constructor site in this class.
   */
  private static MethodHandle __bootstrapRefl() {
    Linkage$ linked = Linkage$.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(
            InvokeDynamicSupport.class,
            "bootstrap",
            MethodType.methodType(
                CallSite.class,
                new Class<?>[] {
                    MethodHandles.Lookup.class,
                    String.class,
                    MethodType.class,
                    MethodHandle.class,
                    int.class })), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage$.keep(1, null, Linkage$.failure(e));
      } catch (LinkageError e) {
        linked = Linkage$.keep(1, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Cell 4 holds the three-parameter bootstrapInit handle used by __init__.
   */
  private static MethodHandle __bootstrapInitRefl() {
    Linkage$ linked = Linkage$.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage$.keep(4, MethodHandles.lookup().findStatic(
            InvokeDynamicSupport.class,
            "bootstrapInit",
            MethodType.methodType(
                CallSite.class,
                new Class<?>[] {
                    MethodHandles.Lookup.class,
                    String.class,
                    MethodType.class })), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage$.keep(4, null, Linkage$.failure(e));
      } catch (LinkageError e) {
        linked = Linkage$.keep(4, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodHandle __constructorRefl() {
    Linkage$ linked = Linkage$.cells.get(2);
    if (linked == null) {
      try {
        // The handle's receiver-first type (ComposingText)void must equal __constructorTypeRefl,
        // or Linkage$.site rejects the site.
        linked = Linkage$.keep(2, MethodHandles.lookup().findSpecial(
            ComposingText.class,
            "$$robo$$android_view_inputmethod_ComposingText$__constructor__",
            MethodType.methodType(void.class),
            ComposingText.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage$.keep(2, null, Linkage$.failure(e));
      } catch (LinkageError e) {
        linked = Linkage$.keep(2, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * The constructor's own work is empty, and the handle in cell 2 points here.
   */
  private void $$robo$$android_view_inputmethod_ComposingText$__constructor__() {}

  private static void __constructor__(final ComposingText __self__) {
    Linkage$ linked = Linkage$.cells.get(0);
    if (linked == null) {
      try {
        // Cell 0 caches the site, or the LinkageError raised while building it.
        linked = Linkage$.keep(0, Linkage$.site(__bootstrapRefl(), MethodHandles.lookup(), "__constructor__", __constructorTypeRefl(), __constructorRefl(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(0, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(__self__);
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    }
  }

  private static Object __init__(final ComposingText __self__) {
    Linkage$ linked = Linkage$.cells.get(3);
    if (linked == null) {
      try {
        // Cell 3 caches the site with the type (ComposingText)Object.
        linked = Linkage$.keep(3, Linkage$.site(__bootstrapInitRefl(), MethodHandles.lookup(), "initializing", MethodType.methodType(Object.class, new Class<?>[] { ComposingText.class })), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(3, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(__self__);
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    }
  }

  // Lazily linked cells; each keeps either the linked value or the linkage failure.
  private static final class Linkage$ {
    /**
     * Slots: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 init site, 4 bootstrapInit.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(5);
    final Object value;
    final LinkageError error;

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage$ keep(int cell, Object value, LinkageError error) {
      // The first stored cell wins, so a cached failure stays and later calls rethrow the same
      // error.
      cells.compareAndSet(cell, null, new Linkage$(value, error));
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
        // The target type must equal the requested MethodType at arguments[2]. Otherwise the
        // RuntimeException is wrapped in BootstrapMethodError.
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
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
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      // A LinkageError cause is returned directly. Otherwise each exception kind is mapped to its
      // matching Error, and the cause is kept.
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
     * Rethrows checked and unchecked throwables unchanged. The return type exists only so callers
     * can write throw.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
