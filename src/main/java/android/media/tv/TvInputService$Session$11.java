/*
 * Runnable that hands a time-shift start position in milliseconds to the session's callback,
 * routing construction, run() and per-instance setup through lazily linked call sites. run()
 * reaches the private body only via runSite, which links a site once from the bootstrap handle and
 * the body handle and invokes its target. The two-argument constructor assigns session and timeMs,
 * then runs initSite to fill __robo_data__, then constructorSite. Handles and sites are cached in
 * the static Linkage cells shared by all instances, with a failed link kept and rethrown.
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

public class TvInputService$Session$11 implements Runnable, ShadowedObject {
  /**
   * Result of the init call site for this instance, null until $$robo$init stores a non-null
   * value; transient keeps it out of Java serialization.
   */
  public transient Object __robo_data__;
  TvInputService.Session session;
  long timeMs;

  /**
   * Leaves session null and timeMs 0 and skips the constructor site; only the init step runs.
   */
  public TvInputService$Session$11() {
    $$robo$init();
  }

  /**
   * Empty target of constructorHandle; the fields hold their values before the site invokes it.
   */
  private void $$robo$$android_media_tv_TvInputService_Session_11$__constructor__(
      TvInputService.Session session, long timeMs
  ) {
  }

  /**
   * With no session callback the position is dropped; a RemoteException from the callback is
   * logged as a warning and swallowed, so run() returns normally.
   */
  private final void $$robo$$android_media_tv_TvInputService_Session_11$run() {
    try {
      if (this.session.mSessionCallback != null) {
        this.session.mSessionCallback.onTimeShiftStartPositionChanged(this.timeMs);
      }
    }
    catch (RemoteException e) {
      Log.w("TvInputService", "error in notifyTimeShiftStartPositionChanged", e);
    }
  }

  private void __constructor__(TvInputService.Session session, long timeMs) {
    $$robo$$android_media_tv_TvInputService_Session_11$__constructor__(session, timeMs);
  }

  /**
   * Assigning fields before both sites means any target they reach already sees session and
   * timeMs.
   */
  TvInputService$Session$11(TvInputService.Session session, long timeMs) {
    this.session = session;
    this.timeMs = timeMs;
    $$robo$init();
    constructorSite(this, session, timeMs);
  }

  /**
   * Once the init site returns non-null, later calls skip it and keep the stored value.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Cell 0 caches the site built from bootstrapHandle, lookup, "__constructor__", constructorType,
   * the body handle and 0. invokeExact needs the static types (TvInputService$Session$11, Session,
   * long) to equal constructorType; passing timeMs as an int would not match.
   */
  private static void constructorSite(final TvInputService$Session$11 instance, final TvInputService.Session session, final long timeMs) {
    Linkage site = Linkage.cells.get(0);
    if (site == null) {
      try {
        site = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError error) {
        // Caching the error makes every later call rethrow it from site.get() without retrying the
        // bootstrap.
        site = Linkage.keep(0, null, error);
      }
    }
    try {
      CallSite callsite = (CallSite) site.get();
      MethodHandle target = callsite.getTarget();
      target.invokeExact(instance, session, timeMs);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }
  /**
   * Cell 1: the InvokeDynamicSupport.bootstrap handle used by both the constructor and run sites.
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
   * Matches the five arguments passed to Linkage.site: lookup, name, type, body handle and an int.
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
    thisAndArgumentTypes[0] = TvInputService$Session$11.class;
    thisAndArgumentTypes[1] = TvInputService.Session.class;
    thisAndArgumentTypes[2] = long.class;
    return MethodType.methodType(Void.TYPE, thisAndArgumentTypes);
  }
  /**
   * findSpecial with this class as caller binds the private body directly and prepends the
   * receiver, so (Session, long)void becomes (TvInputService$Session$11, Session, long)void, equal
   * to constructorType.
   */
  private static MethodHandle constructorHandle() {
    Linkage result = Linkage.cells.get(2);
    if (result == null) {
      try {
        result = Linkage.keep(2, MethodHandles.lookup().findSpecial(TvInputService$Session$11.class, "$$robo$$android_media_tv_TvInputService_Session_11$__constructor__", robolectricConstructorType(), TvInputService$Session$11.class), null);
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
    argumentTypes[1] = long.class;
    return MethodType.methodType(Void.TYPE, argumentTypes);
  }
  @Override
  public void run() {
    runSite(this);
  }
  /**
   * Cells 3 and 4 follow the constructorSite pattern; the linked target must have runType,
   * (TvInputService$Session$11)void.
   */
  private static void runSite(final TvInputService$Session$11 instance) {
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
    thisAndArgumentTypes[0] = TvInputService$Session$11.class;
    return MethodType.methodType(Void.TYPE, thisAndArgumentTypes);
  }
  private static MethodHandle robolectricRunHandle() {
    Linkage result = Linkage.cells.get(4);
    if (result == null) {
      try {
        result = Linkage.keep(4, MethodHandles.lookup().findSpecial(TvInputService$Session$11.class, "$$robo$$android_media_tv_TvInputService_Session_11$run", robolectricRunType(), TvInputService$Session$11.class), null);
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
   * Uses cells 5 and 6 and a three-argument bootstrap with lookup, "initializing" and initType.
   */
  private static Object initSite(final TvInputService$Session$11 instance) {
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
      // The (Object) cast fixes the call type at (TvInputService$Session$11)Object so invokeExact
      // matches initType.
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
    thisAndArgumentTypes[0] = TvInputService$Session$11.class;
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
     * Only the first compareAndSet from null succeeds; racing threads all return the entry that
     * won, so a cell never changes once filled.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * Throws the stored LinkageError on each call, so a failed cell keeps failing the same way.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Rejects a non-CallSite result or a target whose type differs from arguments[2], the
     * MethodType; those RuntimeExceptions are wrapped in BootstrapMethodError, while Errors are
     * rethrown unchanged.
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
     * A LinkageError cause is returned directly; otherwise IllegalAccessException,
     * NoSuchMethodException and NoSuchFieldException map to the matching Error, others to
     * IncompatibleClassChangeError, each keeping the message and the underlying cause.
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
      // With T inferred as RuntimeException the compiler accepts the cast, and the original
      // throwable, even a checked one, propagates unwrapped.
      throw (T) thrown;
    }
  }
}
