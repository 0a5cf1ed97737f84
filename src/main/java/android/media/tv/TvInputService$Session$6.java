/*
 * Runnable that tells a session's callback that video is available, and logs a RemoteException
 * instead of letting it escape. Neither the constructor nor run() executes its body directly. Each
 * calls a static *Site method, which links a CallSite once through InvokeDynamicSupport.bootstrap,
 * caches it in a shared cell array and invokes its target. The bootstrap is handed a findSpecial
 * handle to the private $$robo$$ method that holds the body. $$robo$init fills __robo_data__
 * through a separate bootstrapInit site, and a linking failure is cached like a success, so later
 * calls rethrow the same error.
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

public class TvInputService$Session$6 implements Runnable, ShadowedObject {
/**
 * The session field is set before $$robo$init and the constructor site run, so any target the site
 * reaches already sees it; the site also receives the same session as an argument.
 */
TvInputService$Session$6(TvInputService.Session session) {
    this.session = session;
    $$robo$init();
    TvInputService$Session$6.constructorSite(this, session);}

  /**
   * Forwards to the empty $$robo$$ constructor body with the same session.
   */
  private void __constructor__(TvInputService.Session session){
    $$robo$$android_media_tv_TvInputService_Session_6$__constructor__(session);
  }

  /**
   * Target of constructorHandle; the body is empty, so the assignment in the constructor is the
   * only field work done on construction.
   */
  private void $$robo$$android_media_tv_TvInputService_Session_6$__constructor__(TvInputService.Session session) {}

  /**
   * Session whose callback run() notifies; only the one-argument constructor sets it.
   */
  TvInputService.Session session ;

  /**
   * Whether the notification body runs is decided by the target that runSite links, not by this
   * method.
   */
  @Override
  public void run() {TvInputService$Session$6.runSite(this);
  }
  /**
   * Body reached through superRunHandle, whose findSpecial handle calls it non-virtually.
   */
  private final void $$robo$$android_media_tv_TvInputService_Session_6$run() {
        try {
            // A null callback means nothing is reported and run() returns quietly.
            if (session.mSessionCallback != null) {
                session.mSessionCallback.onVideoAvailable();
            }
        } catch (RemoteException e) {
            Log.w("TvInputService", "error in notifyVideoAvailable", e);
        }
    }
/**
 * Leaves session null and only sets up __robo_data__; no constructor site is invoked.
 */
public TvInputService$Session$6() {    $$robo$init();
  }
  /**
   * Per-instance value returned by the init site; transient, so Java serialization skips it.
   */
  public transient java.lang.Object __robo_data__;
  /**
   * Calls the init site only while __robo_data__ is null, so it runs once per instance unless that
   * site returns null.
   */
  protected void $$robo$init() {
    if (this.__robo_data__ == null) {
      this.__robo_data__ = TvInputService$Session$6.initSite(this);
    }
  }
  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }
  /**
   * Static cells shared by every instance: 0 constructor site, 1 bootstrap handle, 2 constructor
   * body handle, 3 run site, 4 run body handle, 5 init site, 6 init bootstrap handle. Each stays
   * null until first linked.
   */
  private static final AtomicReferenceArray<Linkage> __LINKAGE_CELLS__ = new AtomicReferenceArray<Linkage>(7);
  /** A linked call site or method handle, or the error raised while linking it. */
  private static final class Linkage {
    Linkage(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }
    /**
     * compareAndSet lets only the first Linkage into an empty cell; a racing thread that loses
     * gets the stored winner back, so all callers share one result.
     */
    static Linkage keep(int cell, final Object value, final LinkageError error) {
      __LINKAGE_CELLS__.compareAndSet(cell, null, new Linkage(value, error));
      return __LINKAGE_CELLS__.get(cell);
    }
    /**
     * A cached failure is rethrown as the same error object on every call.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }
    /**
     * params[2] is the requested MethodType, and the linked target must have exactly that type,
     * for example (TvInputService$Session$6)void for run, or WrongMethodTypeException is thrown.
     * Errors pass through unchanged and other throwables become BootstrapMethodError.
     */
    static Object site(MethodHandle handle, Object... params) {
      try {
        Object result = handle.invokeWithArguments(params);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(params[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error ex) {
        throw ex;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }
    /**
     * Requires a handle with at least two parameters and a Lookup first. It then casts the
     * bootstrap result to the Class in params[2] by passing it through an identity handle of that
     * type.
     */
    static Object constant(MethodHandle handle, Object... params) {
      try {
        if (handle.type().parameterCount() < 2
            || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) params[2]).invoke(handle.invokeWithArguments(params));
      } catch (Error ex) {
        throw ex;
      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }
    /**
     * Maps a reflective lookup failure to the matching LinkageError. For example,
     * NoSuchMethodException "x" becomes NoSuchMethodError "x" with the exception as its cause.
     * Unlisted kinds become IncompatibleClassChangeError, and an existing LinkageError cause is
     * returned as is.
     */
    static LinkageError failure(ReflectiveOperationException ex) {
      if (ex.getCause() instanceof LinkageError) {
        return (LinkageError) ex.getCause();
      }
      LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
      if (ex instanceof IllegalAccessException) {
        err = new IllegalAccessError(ex.getMessage());
      }
      if (ex instanceof NoSuchMethodException) {
        err = new NoSuchMethodError(ex.getMessage());
      }
      if (ex instanceof NoSuchFieldException) {
        err = new NoSuchFieldError(ex.getMessage());
      } 
      err.initCause(ex.getCause() == null ? ex : ex.getCause());
      return err;
    }
    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(final Throwable ex) throws T {
      // The cast to T is erased, so ex is thrown unchanged; the RuntimeException return type only
      // lets callers write throw.
      throw (T) ex;
    }
    private final Object value;
    private final LinkageError error;
  }
  /**
   * Links cell 0 with the name __constructor__, constructorType and the empty body handle, then
   * invokes it.
   */
  private static void constructorSite(TvInputService$Session$6 instance, TvInputService.Session session) {
    Linkage linkage = __LINKAGE_CELLS__.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(0, Linkage.site(TvInputService$Session$6.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", TvInputService$Session$6.constructorType(), TvInputService$Session$6.constructorHandle(), 0), null);
      } catch (LinkageError err) {
        linkage = Linkage.keep(0, null, err);
      }
    }
    // invokeExact needs the static argument types to match (TvInputService$Session$6,
    // TvInputService.Session)void exactly; site() has already checked the target against that
    // type.
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(instance, session);
    } catch (Throwable ex) {
      throw Linkage.pass(ex);
    }
  }
  /**
   * Handle to InvokeDynamicSupport.bootstrap, cached in cell 1 and shared by the constructor and
   * run sites.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linkage = __LINKAGE_CELLS__.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", TvInputService$Session$6.bootstrapType()), null);
      } catch (ReflectiveOperationException err) {
        linkage = Linkage.keep(1, null, Linkage.failure(err));
      } catch (LinkageError err) {
        linkage = Linkage.keep(1, null, err);
      }
    }
    return (MethodHandle) linkage.get();
  }
  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, new Class[]  {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});
  }
  private static MethodType constructorType() {
    return MethodType.methodType(void.class, new Class[]  {TvInputService$Session$6.class, TvInputService.Session.class});
  }
  /**
   * findSpecial with this class as caller adds the receiver, turning superConstructorType into the
   * (this, Session)void type that constructorType names.
   */
  private static MethodHandle constructorHandle() {
    Linkage linkage = __LINKAGE_CELLS__.get(2);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(TvInputService$Session$6.class, "$$robo$$android_media_tv_TvInputService_Session_6$__constructor__", TvInputService$Session$6.superConstructorType(), TvInputService$Session$6.class), null);
      } catch (ReflectiveOperationException err) {
        linkage = Linkage.keep(2, null, Linkage.failure(err));
      } catch (LinkageError err) {
        linkage = Linkage.keep(2, null, err);
      }
    }
    return (MethodHandle) linkage.get();
  }
  /**
   * The receiver is left out here because findSpecial prepends it.
   */
  private static MethodType superConstructorType() {
    return MethodType.methodType(void.class, new Class[]  {TvInputService.Session.class});
  }
  /**
   * Same pattern as constructorSite, using cell 3, the name run and the run body handle.
   */
  private static void runSite(TvInputService$Session$6 instance) {
    Linkage linkage = __LINKAGE_CELLS__.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, Linkage.site(TvInputService$Session$6.bootstrapHandle(), MethodHandles.lookup(), "run", TvInputService$Session$6.runType(), TvInputService$Session$6.superRunHandle(), 0), null);
      } catch (LinkageError err) {
        linkage = Linkage.keep(3, null, err);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable ex) {
      throw Linkage.pass(ex);
    }
  }
  private static MethodType runType() {
    return MethodType.methodType(void.class, new Class[]  {TvInputService$Session$6.class});
  }
  private static MethodHandle superRunHandle() {
    Linkage linkage = __LINKAGE_CELLS__.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(TvInputService$Session$6.class, "$$robo$$android_media_tv_TvInputService_Session_6$run", TvInputService$Session$6.superRunType(), TvInputService$Session$6.class), null);
      } catch (ReflectiveOperationException err) {
        linkage = Linkage.keep(4, null, Linkage.failure(err));
      } catch (LinkageError err) {
        linkage = Linkage.keep(4, null, err);
      }
    }
    return (MethodHandle) linkage.get();
  }
  /**
   * Empty parameter list; findSpecial supplies the receiver, which gives runType.
   */
  private static MethodType superRunType() {
    return MethodType.methodType(void.class, new Class[]  {});
  }
  /**
   * Uses the three-argument bootstrapInit with the name initializing. No body handle or int is
   * passed, and the target returns the per-instance data object.
   */
  private static java.lang.Object initSite(TvInputService$Session$6 instance) {
    Linkage linkage = __LINKAGE_CELLS__.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5, Linkage.site(TvInputService$Session$6.initBootstrapHandle(), MethodHandles.lookup(), "initializing", TvInputService$Session$6.initType()), null);
      } catch (LinkageError err) {
        linkage = Linkage.keep(5, null, err);
      }
    }
    try {
      return (java.lang.Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
    } catch (Throwable ex) {
      throw Linkage.pass(ex);
    }
  }
  /**
   * Cached in cell 6, apart from the cell 1 bootstrap, because its signature takes only Lookup,
   * String and MethodType.
   */
  private static MethodHandle initBootstrapHandle() {
    Linkage linkage = __LINKAGE_CELLS__.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", TvInputService$Session$6.initBootstrapType()), null);
      } catch (ReflectiveOperationException err) {
        linkage = Linkage.keep(6, null, Linkage.failure(err));
      } catch (LinkageError err) {
        linkage = Linkage.keep(6, null, err);
      }
    }
    return (MethodHandle) linkage.get();
  }
  private static MethodType initBootstrapType() {
    return MethodType.methodType(CallSite.class, new Class[]  {MethodHandles.Lookup.class, String.class, MethodType.class});
  }
  private static MethodType initType() {
    return MethodType.methodType(java.lang.Object.class, new Class[]  {TvInputService$Session$6.class});
  }
}
