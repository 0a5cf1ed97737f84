/*
 * A Runnable that reports a time-shift current position: when run, it passes a stored millisecond
 * value and the owning record's session to that record's callback through
 * onTimeShiftCurrentPositionChanged. Construction saves the record and time, obtains per-instance
 * data via callInit, and then invokes a call site produced by InvokeDynamicSupport.bootstrap whose
 * target is an empty private body. run() reaches the private run body through another bootstrapped
 * call site. Sites and handles are linked lazily into the static Linkage.cells array, and any
 * linkage error is cached there too.
 */
package android.media.tv;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TvInputManager$SessionCallbackRecord$15 implements Runnable, ShadowedObject {
  /**
   * Set once per instance from callInit and returned unchanged by $$robo$getData.
   */
  public transient Object __robo_data__;
  /**
   * Forwarded as-is to the callback; no range check or conversion is applied.
   */
  long val$timeMs;
  TvInputManager.SessionCallbackRecord this$0;

  /**
   * Target of constructorHandle; it does nothing because the two-argument constructor has already
   * stored both values.
   */
  private void $$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_15$__constructor__(
      TvInputManager.SessionCallbackRecord sessionCallbackRecord, long timeMs) { }

  /**
   * The session is fetched from the record when this runs, so it reflects mSession at that moment
   * rather than at creation.
   */
  private final void $$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_15$run() {
    final TvInputManager.SessionCallbackRecord sessionCallbackRecord = this.this$0;
    final long timeMs = this.val$timeMs;
    final TvInputManager.Session session;
    session = sessionCallbackRecord.mSession;
    sessionCallbackRecord.mSessionCallback.onTimeShiftCurrentPositionChanged(
        session, timeMs);
  }

  private void __constructor__(
      TvInputManager.SessionCallbackRecord sessionCallbackRecord, long timeMs) {
    $$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_15$__constructor__(sessionCallbackRecord, timeMs);
  }

  /**
   * Assigning fields first means both the init step and the constructor call site operate on an
   * instance whose captured values are already present.
   */
  TvInputManager$SessionCallbackRecord$15(
      TvInputManager.SessionCallbackRecord sessionCallbackRecord, long timeMs) {
    this$0 = sessionCallbackRecord;
    val$timeMs = timeMs;
    $$robo$init();
    callConstructor(this, sessionCallbackRecord, timeMs);
  }

  @Override
  public void run() {
    callRun(this);
  }

  /**
   * Only prepares per-instance data; this$0 stays null and val$timeMs stays 0.
   */
  public TvInputManager$SessionCallbackRecord$15() {
    $$robo$init();
  }

  /**
   * Guarded so data is fetched once per instance; a null result leaves the field unset and allows
   * another attempt.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = callInit(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Cell 0 is filled on first use with a site for "__constructor__". If bootstrapping throws a
   * LinkageError, that error is stored instead and rethrown on every later call. The exact
   * invocation type is (instance, record, long)void.
   */
  private static void callConstructor(TvInputManager$SessionCallbackRecord$15 receiver, TvInputManager.SessionCallbackRecord sessionCallbackRecord, long timeMs) {
    Linkage site = Linkage.cells.get(0);
    if (site == null) {
      try {
        site = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError error) {
        site = Linkage.keep(0, null, error);
      }
    }
    try {
      ((CallSite) site.get()).getTarget().invokeExact(receiver, sessionCallbackRecord, timeMs);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Cached in cell 1 and reused by both the constructor and run sites.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage handle = Linkage.cells.get(1);
    if (handle == null) {
      try {
        handle = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        handle = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        handle = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) handle.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, new Class<?>[] {
        MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class });
  }

  /**
   * Begins with the instance type because the findSpecial target expects the receiver as its first
   * argument.
   */
  private static MethodType constructorType() {
    return MethodType.methodType(void.class, new Class<?>[] {
        TvInputManager$SessionCallbackRecord$15.class, TvInputManager.SessionCallbackRecord.class, long.class });
  }

  /**
   * Stored in cell 2. Lookup failures are converted by Linkage.failure, so the cell always ends up
   * holding either a handle or a LinkageError.
   */
  private static MethodHandle constructorHandle() {
    Linkage handle = Linkage.cells.get(2);
    if (handle == null) {
      try {
        handle = Linkage.keep(2, MethodHandles.lookup().findSpecial(TvInputManager$SessionCallbackRecord$15.class, "$$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_15$__constructor__", superConstructorType(), TvInputManager$SessionCallbackRecord$15.class), null);
      } catch (ReflectiveOperationException error) {
        handle = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        handle = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) handle.get();
  }

  private static MethodType superConstructorType() {
    return MethodType.methodType(void.class, new Class<?>[] {
        TvInputManager.SessionCallbackRecord.class, long.class });
  }

  /**
   * Site in cell 3 and target handle in cell 4. A failed link in either is cached and rethrown on
   * each run.
   */
  private static void callRun(TvInputManager$SessionCallbackRecord$15 receiver) {
    Linkage site = Linkage.cells.get(3);
    if (site == null) {
      try {
        site = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), null);
      } catch (LinkageError error) {
        site = Linkage.keep(3, null, error);
      }
    }
    try {
      ((CallSite) site.get()).getTarget().invokeExact(receiver);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType runType() {
    return MethodType.methodType(void.class, new Class<?>[] {
        TvInputManager$SessionCallbackRecord$15.class });
  }

  /**
   * Binds non-virtually to the private run body, so no override can intercept it; the handle type
   * is (instance)void.
   */
  private static MethodHandle runHandle() {
    Linkage handle = Linkage.cells.get(4);
    if (handle == null) {
      try {
        handle = Linkage.keep(4, MethodHandles.lookup().findSpecial(TvInputManager$SessionCallbackRecord$15.class, "$$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_15$run", superRunType(), TvInputManager$SessionCallbackRecord$15.class), null);
      } catch (ReflectiveOperationException error) {
        handle = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        handle = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) handle.get();
  }

  private static MethodType superRunType() {
    return MethodType.methodType(void.class, new Class<?>[] { });
  }

  /**
   * Bootstraps with only lookup, name and type, with no target handle. The site in cell 5 returns
   * the Object stored as __robo_data__.
   */
  private static Object callInit(TvInputManager$SessionCallbackRecord$15 receiver) {
    Linkage site = Linkage.cells.get(5);
    if (site == null) {
      try {
        site = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError error) {
        site = Linkage.keep(5, null, error);
      }
    }
    try {
      return (Object) ((CallSite) site.get()).getTarget().invokeExact(receiver);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Kept in cell 6, separate from the main bootstrap handle in cell 1.
   */
  private static MethodHandle initBootstrapHandle() {
    Linkage handle = Linkage.cells.get(6);
    if (handle == null) {
      try {
        handle = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        handle = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        handle = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) handle.get();
  }

  private static MethodType initBootstrapType() {
    return MethodType.methodType(CallSite.class, new Class<?>[] {
        MethodHandles.Lookup.class, String.class, MethodType.class });
  }

  private static MethodType initType() {
    return MethodType.methodType(Object.class, new Class<?>[] {
        TvInputManager$SessionCallbackRecord$15.class });
  }

  /** Lazily linked call sites and method handles, each cached once per cell together with any linkage error. */
  private static final class Linkage {
    /**
     * Seven slots, one per lazily resolved item, shared by every instance of this class.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);
    
    final Object value;
    
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only the first stored Linkage for a cell survives. For example, if two threads both resolve
     * cell 3, each receives whichever entry compareAndSet installed first.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * Either returns the linked value or throws the stored error; it never returns null for a cell
     * that failed.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Verifies the bootstrap result: it must be a CallSite whose target type equals the requested
     * MethodType at arguments[2]. Non-Error throwables come out as BootstrapMethodError.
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
      } catch (Error thrown) {
        throw thrown;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error thrown) {
        throw thrown;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Maps IllegalAccessException, NoSuchMethodException and NoSuchFieldException to their Error
     * counterparts; any other reflective exception becomes IncompatibleClassChangeError. The
     * original cause is kept, unless a LinkageError was already wrapped, in which case that error
     * is returned directly.
     */
    static LinkageError failure(ReflectiveOperationException cause) {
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

    /**
     * Rethrows its argument unchanged through an unchecked generic cast, letting checked
     * exceptions escape without a throws clause; it never returns normally.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
