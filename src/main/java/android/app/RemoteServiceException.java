/*
 * Declares RemoteServiceException as an AndroidRuntimeException. Its message constructor calls
 * super, fills per-instance data through a linked initializing call site, and then runs a linked
 * __constructor__ call site with the message. The no-argument constructor only fills the data.
 * Call sites and bootstrap handles are linked lazily into the shared Linkage table, once per cell,
 * and any LinkageError is kept and rethrown on later use. The scheme is the same one the
 * RemoteInput creator uses, with five cells instead of nine.
 */
package android.app;

import android.util.AndroidRuntimeException;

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
public class RemoteServiceException extends AndroidRuntimeException implements ShadowedObject {
  /**
   * Filled once by $$robo$init and read by $$robo$getData; transient, so Java serialization of the
   * exception skips it.
   */
  public transient Object __robo_data__;

  /**
   * Empty, so invoking the handle that initHandle binds to it does nothing with msg.
   */
  private void $$robo$$android_app_RemoteServiceException$__constructor__(String msg) {
  }

  private void __constructor__(String msg) {
    $$robo$$android_app_RemoteServiceException$__constructor__(msg);
  }

  /**
   * super(msg) sets the message first; the data field is filled next, and only then does the
   * __constructor__ site run with the same msg.
   */
  public RemoteServiceException(java.lang.String msg) {
    super(msg);
    $$robo$init();
    invokeInit(this, msg);
  }

  /**
   * Unlike the message constructor, this one never runs the __constructor__ site; it only fills
   * the data field.
   */
  public RemoteServiceException() {
    $$robo$init();
  }

  @Override
  protected void $$robo$init() {
    // The null check keeps the first data if $$robo$init is called again on the same instance.
    if (__robo_data__ == null) {
      __robo_data__ = invokeInitializing(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Links cell 0 on first use with the name "__constructor__", the site type
   * (RemoteServiceException, String)void, the handle from initHandle and 0. A stored LinkageError
   * is rethrown on every later call, and target exceptions pass through unchecked.
   */
  private static void invokeInit(RemoteServiceException instance, java.lang.String msg) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", initType(), initHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance, msg);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.linkageError(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Has to equal the signature of InvokeDynamicSupport.bootstrap, because findStatic matches on
   * it.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(
        CallSite.class,
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class,
        MethodHandle.class,
        int.class);
  }

  private static MethodType initType() {
    return MethodType.methodType(
        void.class,
        RemoteServiceException.class,
        String.class);
  }

  /**
   * findSpecial binds the private String-taking body without virtual dispatch; prepending the
   * receiver gives (RemoteServiceException, String)void, matching initType.
   */
  private static MethodHandle initHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            MethodHandles.lookup()
                .findSpecial(RemoteServiceException.class,
                    "$$robo$$android_app_RemoteServiceException$__constructor__", stringArgType(),
                    RemoteServiceException.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.linkageError(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType stringArgType() {
    return MethodType.methodType(
        void.class,
        String.class);
  }

  /**
   * Uses bootstrapInit, which takes no target handle; the Object result becomes __robo_data__.
   */
  private static Object invokeInitializing(RemoteServiceException instance) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.linkageError(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    return MethodType.methodType(
        CallSite.class,
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class);
  }

  private static MethodType initializingType() {
    return MethodType.methodType(
        Object.class,
        RemoteServiceException.class);
  }

  // Lazily linked call sites and method handles, one cell per link; a failed link keeps its error.
  private static final class Linkage {
    /**
     * Five slots: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 initializing site, 4
     * bootstrapInit.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only the first value stored in an empty slot survives, and racing callers all get that entry
     * back.
     */
    static Linkage keep(int i, Object value, LinkageError error) {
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
     * Non-CallSite results and target types other than args[2] throw inside the try, so they reach
     * callers wrapped in BootstrapMethodError; Errors from the bootstrap itself pass through.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = (Object) bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }

        if (!((CallSite) result).getTarget()
            .type()
            .equals(args[2])) {
          throw new WrongMethodTypeException();
        }

        return result;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }

        return MethodHandles.identity((Class) args[2]).invoke(
            bootstrap.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Example: an IllegalAccessException without a cause maps to an IllegalAccessError with its
     * message and itself as cause; a LinkageError cause is returned unchanged.
     */
    static LinkageError linkageError(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return ((LinkageError) e.getCause());
      }
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        error = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(e.getMessage());
      }
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    // Rethrows any throwable unchecked.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // The unchecked cast is erased, so checked throwables escape too; callers throw the
      // RuntimeException-typed result, though nothing is ever returned.
      throw (T) t;
    }
  }
}
