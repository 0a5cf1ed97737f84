/*
 * Builds a path effect from two others, routing its constructor body, its native call and its
 * per-object setup through call sites that Robolectric's InvokeDynamicSupport bootstraps. The
 * public two-argument constructor first runs $$robo$init, which fills __robo_data__ via site$2. It
 * then calls site$0, which invokes whatever target the bootstrap returned, with
 * $$robo$$android_graphics_SumPathEffect$__constructor__ passed as the default. Each site$ and
 * handle$ method links on first use and caches its call site, handle or LinkageError in a numbered
 * slot of Linkage$.cells, which all threads share. nativeCreate likewise goes through site$1 to a
 * static default body that returns 0.
 */
package android.graphics;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class SumPathEffect extends PathEffect implements ShadowedObject {
  /**
   * Holds the per-object data returned by the "initializing" call site; it is transient, so
   * serialization skips it, and $$robo$init writes it only while it is null.
   */
  public transient java.lang.Object __robo_data__;
  /**
   * When this body is the linked target, it reads native_instance from both arguments, so neither
   * may be null, and it stores the combined handle in the inherited native_instance field.
   */
  private void $$robo$$android_graphics_SumPathEffect$__constructor__(PathEffect first, PathEffect second) {
    native_instance = nativeCreate(first.native_instance, second.native_instance);
  }

  /**
   * Static default target for nativeCreate; it returns 0 whatever the two handles are.
   */
  private static final long $$robo$$android_graphics_SumPathEffect$nativeCreate(long first, long second) {
    return 0;
  }

  /**
   * Private entry named __constructor__ that forwards its arguments unchanged to the $$robo$$
   * body.
   */
  private void __constructor__(PathEffect first, PathEffect second) {
    $$robo$$android_graphics_SumPathEffect$__constructor__(first, second);
  }

  /**
   * Setup runs before site$0, so __robo_data__ is already set when the call site target executes.
   */
  public SumPathEffect(PathEffect first, PathEffect second) {
    $$robo$init();
    site$0(this, first, second);
  }

  private static final native long $$robo$$nativeCreate$nativeBinding(long first, long second);

  /**
   * Goes through site$1, so the result is whatever the linked target returns; with the default
   * target that is 0.
   */
  private static long nativeCreate(long first, long second) {
    return site$1(first, second);
  }

  /**
   * Runs only the per-object setup; no constructor call site is invoked.
   */
  public SumPathEffect() {
    $$robo$init();
  }

  @Override
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = site$2(this);
    }
  }

  @Override
  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Slot 0 caches the constructor call site, whose type type$1 puts the receiver first:
   * (SumPathEffect, PathEffect, PathEffect)void. A failed link is cached as an error, and
   * linked.get() rethrows it on every later call.
   */
  private static void site$0(SumPathEffect self, PathEffect first, PathEffect second) {
    Linkage$ linked = Linkage$.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(0, null, error);
      }
    }
    // invokeExact needs the static argument types to match the site type exactly; any throwable
    // from the target is rethrown unchanged through pass.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, first, second);
    } catch (Throwable error) {
      throw Linkage$.<RuntimeException>pass(error);
    }
  }

  /**
   * Slot 1 holds the handle to InvokeDynamicSupport.bootstrap, looked up with signature type$0;
   * failure turns reflective lookup errors into LinkageErrors, which are cached so the lookup is
   * not retried.
   */
  private static MethodHandle handle$0() {
    Linkage$ linked = Linkage$.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(1, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Bootstrap signature (Lookup, String, MethodType, MethodHandle, int) returning CallSite; site$0
   * and site$1 supply the last two as a default target handle and an int (0 for the constructor, 1
   * for nativeCreate).
   */
  private static MethodType type$0() {
    java.lang.Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType type$1() {
    java.lang.Class<?>[] parameters = {SumPathEffect.class, PathEffect.class, PathEffect.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * findSpecial, with SumPathEffect as the caller, gives a handle to the private body with the
   * receiver prepended. Its type is therefore (SumPathEffect, PathEffect, PathEffect)void, equal
   * to type$1, even though type$2 lists only the two arguments.
   */
  private static MethodHandle handle$1() {
    Linkage$ linked = Linkage$.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage$.keep(2, MethodHandles.lookup().findSpecial(SumPathEffect.class, "$$robo$$android_graphics_SumPathEffect$__constructor__", type$2(), SumPathEffect.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(2, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType type$2() {
    java.lang.Class<?>[] parameters = {PathEffect.class, PathEffect.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Slot 3 links nativeCreate using bootstrapStatic (handle$2) and the static default handle$3,
   * with trailing int 1. The (long) cast makes invokeExact see return type long, which matches
   * type$3.
   */
  private static long site$1(long first, long second) {
    Linkage$ linked = Linkage$.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage$.keep(3, Linkage$.site(handle$2(), MethodHandles.lookup(), "nativeCreate", type$3(), handle$3(), 1), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(3, null, error);
      }
    }
    try {
      return (long) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
    } catch (Throwable error) {
      throw Linkage$.<RuntimeException>pass(error);
    }
  }

  private static MethodHandle handle$2() {
    Linkage$ linked = Linkage$.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage$.keep(4, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapStatic", type$0()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(4, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType type$3() {
    java.lang.Class<?>[] parameters = {long.class, long.class};
    return MethodType.methodType(long.class, parameters);
  }

  private static MethodHandle handle$3() {
    Linkage$ linked = Linkage$.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage$.keep(5, MethodHandles.lookup().findStatic(SumPathEffect.class, "$$robo$$android_graphics_SumPathEffect$nativeCreate", type$3()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(5, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(5, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Slot 6 links the "initializing" site with bootstrapInit, which takes no default target or int,
   * hence the shorter type$4; the target takes the object and returns its data.
   */
  private static java.lang.Object site$2(SumPathEffect self) {
    Linkage$ linked = Linkage$.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage$.keep(6, Linkage$.site(handle$4(), MethodHandles.lookup(), "initializing", type$5()), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(6, null, error);
      }
    }
    try {
      return (java.lang.Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable error) {
      throw Linkage$.<RuntimeException>pass(error);
    }
  }

  private static MethodHandle handle$4() {
    Linkage$ linked = Linkage$.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage$.keep(7, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$4()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(7, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(7, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType type$4() {
    java.lang.Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType type$5() {
    java.lang.Class<?>[] parameters = {SumPathEffect.class};
    return MethodType.methodType(java.lang.Object.class, parameters);
  }

  /**
   * Link result for one slot: either a value (a call site or method handle) or the LinkageError
   * that stopped linking.
   */
  private static final class Linkage$ {
    /**
     * Eight slots, one for each of cells 0 to 7 used above.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(8);
    final Object value;
    final LinkageError error;

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet writes only into an empty slot, so when threads race, the first result wins
     * and every caller returns the stored entry, even if it computed a different one.
     */
    static Linkage$ keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * arguments[2] is the requested MethodType; a result that is not a CallSite, or whose target
     * type differs, is rejected. Errors pass through as they are. Any other throwable, including
     * those two rejections, becomes a BootstrapMethodError, which callers catch as a LinkageError
     * and cache.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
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
      } catch (Throwable error) {
        throw new BootstrapMethodError(error);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable error) {
        throw new BootstrapMethodError(error);
      }
    }

    /**
     * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is
     * the exception itself. If the cause is already a LinkageError, it is returned as is, and
     * unmatched kinds fall back to IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException error) {
      if (error.getCause() instanceof LinkageError) {
        return (LinkageError) error.getCause();
      }
      LinkageError result = new IncompatibleClassChangeError(error.getMessage());
      if (error instanceof IllegalAccessException) {
        result = new java.lang.IllegalAccessError(error.getMessage());
      }
      if (error instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(error.getMessage());
      }
      if (error instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(error.getMessage());
      }
      result.initCause(error.getCause() == null ? error : error.getCause());
      return result;
    }

    /**
     * The cast to T is unchecked and erased, so any Throwable, checked or not, is rethrown
     * unchanged; the RuntimeException return type only lets callers write throw pass(...).
     */
    static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
      throw (T) error;
    }
  }
}
