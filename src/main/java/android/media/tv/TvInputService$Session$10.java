/*
 * Runnable that hands a time-shift status to the session's callback, with construction, run() and
 * per-instance setup each sent through a lazily linked call site rather than called directly.
 * run() goes to runSite, which builds a call site once from the bootstrap handle and the private
 * body handle, then invokes its target on this instance. The two-argument constructor stores the
 * session and status, fills __robo_data__ through initSite, then passes its arguments to
 * constructorSite. All handles and sites live in the static Linkage cells, shared by every
 * instance and filled once each, failures included.
 */
package android.media.tv;

import android.os.RemoteException;
import android.util.Log;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TvInputService$Session$10 implements Runnable, ShadowedObject {
  /**
   * Holds the result of the init call site; stays null until $$robo$init gets a non-null value,
   * and transient keeps it out of Java serialization.
   */
  public transient Object __robo_data__;
  TvInputService.Session session;
  int status;

  /**
   * Leaves session null and status 0 and skips the constructor site; only the init step runs.
   */
  public TvInputService$Session$10() {
    $$robo$init();
  }

  /**
   * Empty body that constructorHandle binds to; the fields are already assigned by the constructor
   * before the site reaches it.
   */
  private void $$robo$$android_media_tv_TvInputService_Session_10$__constructor__(
      TvInputService.Session session, int status
  ) {
  }

  /**
   * Body reached through runSite: with no session callback the status is dropped, and a
   * RemoteException from the callback is logged as a warning, not thrown, so run() does not fail
   * on it.
   */
  private final void $$robo$$android_media_tv_TvInputService_Session_10$run() {
      try {
          if (this.session.mSessionCallback != null) {
              this.session.mSessionCallback.onTimeShiftStatusChanged(this.status);
          }
      }
      catch (RemoteException e) {
          Log.w("TvInputService", "error in notifyTimeShiftStatusChanged", e);
      }
  }

  private void __constructor__(TvInputService.Session session, int status) {
    $$robo$$android_media_tv_TvInputService_Session_10$__constructor__(session, status);
  }

  /**
   * Fields are set before the init and constructor sites run, so any target they resolve to
   * already sees session and status.
   */
  TvInputService$Session$10(TvInputService.Session session, int status) {
    this.session = session;
    this.status = status;
    $$robo$init();
    constructorSite(this, session, status);
  }

  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Cell 0 caches the site, built once from bootstrapHandle with lookup, the name
   * "__constructor__", constructorType, the body handle and 0. invokeExact needs the static
   * argument types (TvInputService$Session$10, Session, int) to equal constructorType exactly.
   */
  private static void constructorSite(final TvInputService$Session$10 instance, final TvInputService.Session session, final int status) {
    Linkage site = Linkage.cells.get(0);
    if (site == null) {
      try {
        site = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError error) {
        // The failure is cached too, so later calls rethrow the same error from site.get() instead
        // of bootstrapping again.
        site = Linkage.keep(0, null, error);
      }
    }
    try {
      CallSite callsite = (CallSite) site.get();
      MethodHandle target = callsite.getTarget();
      target.invokeExact(instance, session, status);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }
  /**
   * Cell 1 holds the static InvokeDynamicSupport.bootstrap handle shared by the constructor and
   * run sites; reflective failures become LinkageErrors through failure and are cached like
   * successes.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage result = Linkage.cells.get(1);
    if (result == null) {
      try {
        result = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException roe) {
        result = Linkage.keep(1, null, Linkage.failure(roe));
      } catch (LinkageError error) {
        result = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) result.get();
  }
  /**
   * Five parameters matching the five arguments constructorSite and runSite pass to Linkage.site.
   */
  private static MethodType bootstrapType() {
    Class<?>[] paramTypes = new Class<?>[5];
    paramTypes[0] = MethodHandles.Lookup.class;
    paramTypes[1] = String.class;
    paramTypes[2] = MethodType.class;
    paramTypes[3] = MethodHandle.class;
    paramTypes[4] = int.class;
    return MethodType.methodType(CallSite.class, paramTypes);
  }
  private static MethodType constructorType() {
    final Class<?>[] thisAndArgumentTypes = new Class<?>[3];
    thisAndArgumentTypes[0] = TvInputService$Session$10.class;
    thisAndArgumentTypes[1] = TvInputService.Session.class;
    thisAndArgumentTypes[2] = int.class;
    return MethodType.methodType(Void.TYPE, thisAndArgumentTypes);
  }
  /**
   * findSpecial with this class as caller binds the private body without virtual dispatch and
   * prepends the receiver, turning (Session, int)void into (TvInputService$Session$10, Session,
   * int)void, equal to constructorType.
   */
  private static MethodHandle constructorHandle() {
    Linkage result = Linkage.cells.get(2);
    if (result == null) {
      try {
        result = Linkage.keep(2, MethodHandles.lookup().findSpecial(TvInputService$Session$10.class, "$$robo$$android_media_tv_TvInputService_Session_10$__constructor__", robolectricConstructorType(), TvInputService$Session$10.class), null);
      } catch (ReflectiveOperationException roe) {
        result = Linkage.keep(2, null, Linkage.failure(roe));
      } catch (LinkageError error) {
        result = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) result.get();
  }
  private static MethodType robolectricConstructorType() {
    Class<?>[] argumentTypes = new Class<?>[2];
    argumentTypes[0] = TvInputService.Session.class;
    argumentTypes[1] = int.class;
    return MethodType.methodType(Void.TYPE, argumentTypes);
  }
  @Override
  public void run() {
    runSite(this);
  }
  /**
   * Same pattern with cells 3 and 4; here the site's target must match runType,
   * (TvInputService$Session$10)void.
   */
  private static void runSite(final TvInputService$Session$10 instance) {
    Linkage site = Linkage.cells.get(3);
    if (site == null) {
      try {
        site = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), robolectricRunHandle(), 0), null);
      } catch (LinkageError error) {
        site = Linkage.keep(3, null, error);
      }
    }
    try {
      CallSite callsite = (CallSite) site.get();
      MethodHandle target = callsite.getTarget();
      target.invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }
  private static MethodType runType() {
    final Class<?>[] thisAndArgumentTypes = new Class<?>[1];
    thisAndArgumentTypes[0] = TvInputService$Session$10.class;
    return MethodType.methodType(Void.TYPE, thisAndArgumentTypes);
  }
  private static MethodHandle robolectricRunHandle() {
    Linkage result = Linkage.cells.get(4);
    if (result == null) {
      try {
        result = Linkage.keep(4, MethodHandles.lookup().findSpecial(TvInputService$Session$10.class, "$$robo$$android_media_tv_TvInputService_Session_10$run", robolectricRunType(), TvInputService$Session$10.class), null);
      } catch (ReflectiveOperationException roe) {
        result = Linkage.keep(4, null, Linkage.failure(roe));
      } catch (LinkageError error) {
        result = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) result.get();
  }
  private static MethodType robolectricRunType() {
    Class<?>[] argumentTypes = new Class<?>[0];
    return MethodType.methodType(Void.TYPE, argumentTypes);
  }
  /**
   * Cells 5 and 6; the init bootstrap takes only lookup, the name "initializing" and initType,
   * with no body handle.
   */
  private static Object initSite(final TvInputService$Session$10 instance) {
    Linkage site = Linkage.cells.get(5);
    if (site == null) {
      try {
        site = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError error) {
        site = Linkage.keep(5, null, error);
      }
    }
    try {
      CallSite callsite = (CallSite) site.get();
      MethodHandle target = callsite.getTarget();
      // The (Object) cast makes the invokeExact call type (TvInputService$Session$10)Object,
      // matching initType; without it the exact match would fail.
      return (Object) target.invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }
  private static MethodHandle initBootstrapHandle() {
    Linkage result = Linkage.cells.get(6);
    if (result == null) {
      try {
        result = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException roe) {
        result = Linkage.keep(6, null, Linkage.failure(roe));
      } catch (LinkageError error) {
        result = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) result.get();
  }
  private static MethodType initBootstrapType() {
    Class<?>[] paramTypes = new Class<?>[3];
    paramTypes[0] = MethodHandles.Lookup.class;
    paramTypes[1] = String.class;
    paramTypes[2] = MethodType.class;
    return MethodType.methodType(CallSite.class, paramTypes);
  }
  private static MethodType initType() {
    final Class<?>[] thisAndArgumentTypes = new Class<?>[1];
    thisAndArgumentTypes[0] = TvInputService$Session$10.class;
    return MethodType.methodType(Object.class, thisAndArgumentTypes);
  }

  /** Lazily resolved call sites and method handles, one cell each, kept with any linkage failure. */
  private static final class Linkage {
    /**
     * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3 run site, 4 run
     * body handle, 5 init site, 6 init bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet from null lets the first writer win; a thread losing the race gets the stored
     * entry back, so all callers share one value or one error per cell.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * A cell that failed once rethrows the same LinkageError on every later call.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * arguments[2] is the MethodType passed after lookup and name. A non-CallSite result or a
     * target of another type raises a RuntimeException, which the catch wraps in
     * BootstrapMethodError; Errors pass through unchanged.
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
     * A LinkageError cause is returned as is; otherwise the exception type picks the error, e.g.
     * NoSuchMethodException becomes NoSuchMethodError with its message, defaulting to
     * IncompatibleClassChangeError, with the cause set to the underlying cause or the exception
     * itself.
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

    // Rethrows any throwable unchecked.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // T is inferred as RuntimeException at each call, so the cast passes the compiler while the
      // original throwable, checked or not, is rethrown; the return type only lets callers write
      // throw.
      throw (T) thrown;
    }
  }
}
