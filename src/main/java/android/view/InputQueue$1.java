/*
 * Gives each new instance its data object by calling, once, a call site built lazily from
 * InvokeDynamicSupport.bootstrapInit. The built site and the bootstrap handle live in the two
 * slots of Linkage.cells, which all instances share. A linking error is cached in place of a value
 * and rethrown on later constructions.
 */
package android.view;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class InputQueue$1 implements ShadowedObject {
  public transient Object __robo_data__;

  public InputQueue$1() {
    // The constructor's only work is to fill __robo_data__ through the initializing call site.
    $$robo$init();
  }

  protected void $$robo$init() {
    // The null check means an instance is initialized once; a repeated call keeps the stored
    // value.
    if (__robo_data__ == null) {
      __robo_data__ = linkInit(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static Object linkInit(InputQueue$1 self) {
    // Slot 0 holds the init call site; building it calls bootstrapInitHandle, which fills slot 1.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(0, null, e);
      }
    }
    try {
      // The cast to Object and the single InputQueue$1 argument form the exact type
      // (InputQueue$1)Object that Linkage.site checked the target against.
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
            null);
      } catch (ReflectiveOperationException e) {
        // Reflective lookup failures become the matching LinkageError so they can be cached like
        // other linking errors.
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] args =
        new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, args);
  }

  private static MethodType initType() {
    Class<?>[] args = new Class<?>[] {InputQueue$1.class};
    return MethodType.methodType(Object.class, args);
  }

  /** Caches each linked call site or method handle, or the error raised while linking it. */
  private static final class Linkage {
    /**
     * Two slots, for the indexes 0 and 1 used above.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int kind, Object value, LinkageError error) {
      // The first writer wins; a thread that loses the race gets the entry that is already stored.
      cells.compareAndSet(kind, null, new Linkage(value, error));
      return cells.get(kind);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object cs = bootstrap.invokeWithArguments(args);
        if (!(cs instanceof CallSite)) {
          throw new ClassCastException();
        }
        // args[2] is the site type passed by linkInit; a target of any other type is rejected
        // before it can be cached.
        if (!((CallSite) cs).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return cs;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException cause) {
      // An existing LinkageError cause is returned as is; otherwise the exception's type selects
      // the error class, with IncompatibleClassChangeError as the default.
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError) cause.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) {
        error = new IllegalAccessError(cause.getMessage());
      }
      if (cause instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(cause.getMessage());
      }
      if (cause instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(cause.getMessage());
      }
      error.initCause(cause.getCause() == null ? cause : cause.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // Rethrows the throwable unchanged despite the checked-exception rules, because the cast to
      // T is erased.
      throw (T) t;
    }
  }
}
