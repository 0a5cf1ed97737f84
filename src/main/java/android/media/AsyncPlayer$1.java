/*
 * Gives each instance a lazily filled data slot, as Robolectric's ShadowedObject contract
 * requires. The constructor calls $$robo$init, which asks initSite for a value while __robo_data__
 * is still null. initSite links a call site once by running InvokeDynamicSupport.bootstrapInit
 * with the name "initializing" and an (AsyncPlayer$1)Object type. It then invokes that site's
 * target with the instance. Cell 0 of the shared array caches the site and cell 1 caches the
 * bootstrap handle; $$robo$getData returns the stored slot.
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

public class AsyncPlayer$1 implements ShadowedObject {

  /**
   * Holds the value returned by the init call site; it is null until $$robo$init runs, and
   * transient keeps it out of Java serialization.
   */
  public transient Object __robo_data__;
  public AsyncPlayer$1() {
    $$robo$init();
  }

  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static Object initSite(AsyncPlayer$1 self) {
    // Two threads may both link at once, but keep() publishes only the first result and both use
    // it; a stored LinkageError is rethrown by get() on every later call instead of linking again.
    CallLinkage linked = CallLinkage.cells.get(0);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(
            0,
            CallLinkage.site(
                bootstrapInitHandle(),
                MethodHandles.lookup(),
                "initializing",
                initType()),
            null);
      } catch (LinkageError error) {
        linked = CallLinkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact demands the exact (AsyncPlayer$1)Object type, which site() has already checked
      // against initType(); the Object cast keeps the call's type matching.
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable thrown) {
      throw CallLinkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    CallLinkage linked = CallLinkage.cells.get(1);
    if (linked == null) {
      try {
        linked = CallLinkage.keep(
            1,
            MethodHandles.lookup()
                .findStatic(
                    InvokeDynamicSupport.class,
                    "bootstrapInit",
                    bootstrapInitType()),
            null);
      } catch (ReflectiveOperationException error) {
        // failure() turns the reflective exception into a LinkageError so the cell can store it.
        linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
      } catch (LinkageError error) {
        linked = CallLinkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] parameters = {
      MethodHandles.Lookup.class,
      String.class,
      MethodType.class,
    };
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initType() {
    Class<?>[] parameters = {
      AsyncPlayer$1.class,
    };
    return MethodType.methodType(Object.class, parameters);
  }

  private static final class CallLinkage {
    static final AtomicReferenceArray<CallLinkage> cells =
        new AtomicReferenceArray<CallLinkage>(2);
    final Object value;
    final LinkageError error;

    CallLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet from null lets only the first writer fill a cell, and nothing else writes to
     * it; a losing caller reads back and uses the winner's result, not its own.
     */
    static CallLinkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new CallLinkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Calls the bootstrap as (lookup, name, type, extras...), then requires a CallSite whose
     * target type equals arguments[2]; Errors pass through unchanged and other throwables are
     * wrapped in BootstrapMethodError.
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
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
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
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * A cause that is already a LinkageError is returned as is; otherwise the access, method and
     * field exceptions map to the matching Error, anything else becomes
     * IncompatibleClassChangeError, and each is chained to the cause or to the exception itself.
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

    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
