/*
 * Runs the background step of the AsyncTask held in asyncTask. call() sets the flag object
 * returned by access$200 to true, lowers the thread to background priority, runs doInBackground on
 * the inherited mParams, flushes pending Binder commands and returns what postResult gives back.
 * As in the thread factory, the constructor body and call are routed through Robolectric call
 * sites, each linked once through InvokeDynamicSupport and cached in this class's own Linkage$
 * cells. __robo_data__ is filled by $$robo$init before the constructor site runs.
 */
package android.os;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * A WorkerRunnable bound to one AsyncTask; the work and the result hand-off all happen inside
 * call.
 */
public class AsyncTask$2 extends AsyncTask.WorkerRunnable implements ShadowedObject {
  public transient Object __robo_data__;
  /**
   * Assigned directly by the one-argument constructor, because the routed constructor body is
   * empty.
   */
  AsyncTask asyncTask;

  private void $$robo$$android_os_AsyncTask_2$__constructor__(AsyncTask task) {
  }

  @SuppressWarnings("unchecked")
  private final Object $$robo$$android_os_AsyncTask_2$call() throws Exception {
    // The flag is set before any work runs, so it is already true even when doInBackground later
    // throws.
    AsyncTask.access$200(asyncTask).set(true);

    // Priority is lowered on the thread running call, before doInBackground starts.
    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

    // An exception from doInBackground propagates out of call, so the flush and postResult below
    // are skipped.
    Object result = asyncTask.doInBackground(mParams);

    // Pending Binder commands are flushed after the work and before the result is posted.
    Binder.flushPendingCommands();

    // call returns whatever postResult returns, not the raw doInBackground result.
    return asyncTask.postResult(result);
  }

  private void __constructor__(AsyncTask task) {
    $$robo$$android_os_AsyncTask_2$__constructor__(task);
  }

  AsyncTask$2(AsyncTask task) {
    // The field is set before $$robo$init and the constructor site, so both see the task.
    super(null);
    asyncTask = task;
    $$robo$init();
    site$0(this, task);
  }

  @Override
  public Object call() throws Exception {
    // The work runs only if the target linked at cell 3 invokes the private call body.
    return site$1(this);
  }

  /**
   * This constructor runs only $$robo$init; it skips the constructor site and leaves asyncTask
   * null.
   */
  public AsyncTask$2() {
    $$robo$init();
  }

  @Override
  protected void $$robo$init() {
    // The check keeps the first data object if $$robo$init runs more than once.
    if (__robo_data__ == null) {
      __robo_data__ = site$2(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  // Dispatches the constructor body through Robolectric's bootstrap.
  private static void site$0(AsyncTask$2 self, AsyncTask task) {
    // Cell 0 holds the constructor site; the call type (AsyncTask$2,AsyncTask)void must match
    // invokeExact below.
    Linkage$ linked = Linkage$.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage$.keep(0,
            Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0),
            null);
      } catch (LinkageError error) {
        // A linking error is stored, so every later construction rethrows it.
        linked = Linkage$.keep(0, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, task);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static MethodHandle handle$0() {
    // Cell 1 holds the bootstrap handle, which site$0 and site$1 share.
    Linkage$ linked = Linkage$.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage$.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(1, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType type$0() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
        int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType type$1() {
    // Receiver first and then the task, matching both the invokeExact call in site$0 and the
    // findSpecial handle with its receiver prepended.
    Class<?>[] parameters = {AsyncTask$2.class, AsyncTask.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle handle$1() {
    Linkage$ linked = Linkage$.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial calls the private body directly, without virtual dispatch, so a subclass
        // cannot override it.
        linked = Linkage$.keep(2,
            MethodHandles.lookup()
                .findSpecial(AsyncTask$2.class, "$$robo$$android_os_AsyncTask_2$__constructor__", type$2(),
                    AsyncTask$2.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(2, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType type$2() {
    Class<?>[] parameters = {AsyncTask.class};
    return MethodType.methodType(void.class, parameters);
  }

  // Dispatches call through Robolectric's bootstrap.
  private static Object site$1(AsyncTask$2 self) {
    // Cell 3 holds the call site, linked with type$3 and the handle to the real call body.
    Linkage$ linked = Linkage$.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage$.keep(3,
            Linkage$.site(handle$0(), MethodHandles.lookup(), "call", type$3(), handle$2(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(3, null, error);
      }
    }
    try {
      // The Object cast keeps the call type exactly (AsyncTask$2)Object.
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static MethodType type$3() {
    Class<?>[] parameters = {AsyncTask$2.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodHandle handle$2() {
    Linkage$ linked = Linkage$.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage$.keep(4,
            MethodHandles.lookup()
                .findSpecial(AsyncTask$2.class, "$$robo$$android_os_AsyncTask_2$call", type$4(),
                    AsyncTask$2.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(4, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType type$4() {
    Class<?>[] parameters = {};
    return MethodType.methodType(Object.class, parameters);
  }

  // Obtains the shadow data for a new instance.
  private static Object site$2(AsyncTask$2 self) {
    // Cell 5 holds the "initializing" site; it reuses type$3, since both take the instance and
    // return Object.
    Linkage$ linked = Linkage$.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage$.keep(5, Linkage$.site(handle$3(), MethodHandles.lookup(), "initializing", type$3()),
            null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(5, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static MethodHandle handle$3() {
    Linkage$ linked = Linkage$.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage$.keep(6,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$5()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(6, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType type$5() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  // Caches each linked call site or method handle, or the error raised while linking it.
  private static final class Linkage$ {
    /**
     * Cell indices follow the same plan as the thread factory's; this array is separate, so the
     * two classes never share links.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage$ keep(int cell, Object value, LinkageError error) {
      // Only the first value stored wins a race; the losers discard their own result and use the
      // stored one.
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
        // This rejects a call site whose target type differs from the requested MethodType at
        // arguments[2].
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        // A checked exception or RuntimeException from the bootstrap arrives here as a
        // BootstrapMethodError.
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

    static LinkageError failure(ReflectiveOperationException thrown) {
      // A cause that is already a LinkageError is returned directly.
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
      // The cause chain keeps the underlying failure, or the reflective exception itself if it has
      // no cause.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // Lets site methods rethrow checked exceptions from targets without declaring them.
      throw (T) thrown;
    }
  }
}
