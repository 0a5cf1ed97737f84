/*
 * Keeps a TvView's surface fields in step with SurfaceHolder callbacks. When a surface is created,
 * its Surface is stored and handed to the session; when it changes, format and size are recorded,
 * the changed flag is set and the values are dispatched; when it is destroyed, both are cleared
 * and the session surface is detached. The constructor body and each public callback run
 * indirectly: a static link method builds a CallSite through Robolectric's InvokeDynamicSupport
 * bootstrap, passing a findSpecial handle to the matching private $$robo$$ method, and invokes its
 * target. Linkage keeps each call site, handle or linkage failure in a numbered cell that all
 * instances share, so later calls reuse the first stored result.
 */
package android.media.tv;

import android.view.SurfaceHolder;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TvView$1 implements SurfaceHolder.Callback, ShadowedObject {

  /**
   * Per-instance data returned by the bootstrapInit call site, set by $$robo$init and returned by
   * $$robo$getData; being transient, Java serialization skips it.
   */
  public transient Object __robo_data__;

  /**
   * The TvView whose surface fields every handler reads and writes; only the one-argument
   * constructor assigns it.
   */
  TvView tvView;

  /**
   * Empty body, reached through the cell 2 handle after tvView and __robo_data__ are already set.
   */
  private void $$robo$$android_media_tv_TvView_1$__constructor__(TvView view) {
  }

  private final void $$robo$$android_media_tv_TvView_1$surfaceChanged(
      SurfaceHolder surfaceHolder, int format, int width, int height) {
    // Stores the new format and size before dispatching them, so TvView holds the same values it
    // passes on; for example a 1920x1080 change is stored as width 1920 and height 1080, then
    // dispatched with those fields.
    tvView.mSurfaceFormat = format;
    tvView.mSurfaceWidth = width;
    tvView.mSurfaceHeight = height;
    tvView.mSurfaceChanged = true;
    tvView.dispatchSurfaceChanged(tvView.mSurfaceFormat, tvView.mSurfaceWidth, tvView.mSurfaceHeight);
  }

  private final void $$robo$$android_media_tv_TvView_1$surfaceCreated(SurfaceHolder surfaceHolder) {
    // Stores the surface first, so TvView.mSurface and the session surface are the same object.
    tvView.mSurface = surfaceHolder.getSurface();
    tvView.setSessionSurface(tvView.mSurface);
  }

  private final void $$robo$$android_media_tv_TvView_1$surfaceDestroyed(
      SurfaceHolder surfaceHolder) {
    // Clears the surface and the changed flag together before detaching the session, so no stale
    // size is treated as current until surfaceChanged runs again.
    tvView.mSurface = null;
    tvView.mSurfaceChanged = false;
    tvView.setSessionSurface(null);
  }
  /**
   * Not on the linked path: constructorHandle binds the $$robo$$ method directly, so this wrapper
   * is never the call site's target.
   */
  private void __constructor__(TvView view) {
    $$robo$$android_media_tv_TvView_1$__constructor__(view);
  }
  /**
   * Order matters: tvView is assigned before linking so the constructor body and later callbacks
   * see it, and $$robo$init runs before linkConstructor so per-instance data exists before the
   * body runs.
   */
  TvView$1(TvView view) {
    this.tvView = view;
    $$robo$init();
      linkConstructor(this,view);
  }
  @Override
  public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    // Goes through call site 3 rather than calling the private body, so whatever target the
    // bootstrap returned decides what runs.
    linkSurfaceChanged(this,surfaceHolder,format,width,height);
  }
  @Override
  public void surfaceCreated(SurfaceHolder surfaceHolder) {
    linkSurfaceCreated(this,surfaceHolder);
  }
  @Override
  public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    linkSurfaceDestroyed(this,surfaceHolder);
  }
  /**
   * Sets only the per-instance data and leaves tvView null, so the surface handlers need an
   * instance built with the TvView constructor.
   */
  public TvView$1() {
    $$robo$init();
  }
  /**
   * The null check keeps repeated calls, from either constructor or a subclass, from initializing
   * an instance more than once.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = initializeData(this);
    }
  }
  public Object $$robo$getData() {
    return __robo_data__;
  }
  /**
   * Cell 0: on first use, bootstraps a call site for "__constructor__" with type (TvView$1,
   * TvView)void. A LinkageError during bootstrapping is cached, so every later construction
   * rethrows it instead of retrying.
   */
  private static void linkConstructor(TvView$1 instance, TvView view) {
    Linkage site = Linkage.cells.get(0);
    if (site == null) {
      try {
        site = Linkage.keep(0, Linkage.site(TvView$1.bootstrapHandle(),MethodHandles.lookup(),"__constructor__",TvView$1.constructorType(),TvView$1.constructorHandle(),0), null);
      } catch (LinkageError error) {
        site = Linkage.keep(0, null, error);
      }
    }
    // invokeExact needs the argument types to match the target type exactly, which Linkage.site
    // checked when the call site was built; any Throwable is rethrown unchanged through pass.
    try {
      ((CallSite) site.get()).getTarget().invokeExact(instance,view);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }
  /**
   * Cell 1: the handle to InvokeDynamicSupport.bootstrap, shared by the call sites for the
   * constructor and the three callbacks. A failed lookup is cached as a LinkageError and rethrown
   * by get.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage link = Linkage.cells.get(1);
    if (link == null) {
      try {
        link = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrap",TvView$1.bootstrapType()), null);
      } catch (ReflectiveOperationException fault) {
        link = Linkage.keep(1, null, Linkage.failure(fault));
      } catch (LinkageError error) {
        link = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) link.get();
  }
  /**
   * Fits bootstrap's signature: lookup, name, requested type, implementation handle and an int,
   * which each link call fills with a trailing 0.
   */
  private static MethodType bootstrapType() {
    Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, types);
  }
  private static MethodType constructorType() {
    Class<?>[] types = {TvView$1.class, TvView.class};
    return MethodType.methodType(void.class, types);
  }
  /**
   * Cell 2: findSpecial with TvView$1 as the caller binds exactly the private body, with no
   * virtual dispatch. The receiver is prepended, so the handle type (TvView$1, TvView)void equals
   * constructorType.
   */
  private static MethodHandle constructorHandle() {
    Linkage link = Linkage.cells.get(2);
    if (link == null) {
      try {
        link = Linkage.keep(2, MethodHandles.lookup().findSpecial(TvView$1.class,"$$robo$$android_media_tv_TvView_1$__constructor__",TvView$1.constructorImplType(),TvView$1.class), null);
      } catch (ReflectiveOperationException fault) {
        link = Linkage.keep(2, null, Linkage.failure(fault));
      } catch (LinkageError error) {
        link = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) link.get();
  }
  private static MethodType constructorImplType() {
    Class<?>[] types = {TvView.class};
    return MethodType.methodType(void.class, types);
  }
  /**
   * Cell 3: follows the same pattern as linkConstructor. Both the requested type and the handle
   * from cell 4 take receiver, holder and three ints, which is what Linkage.site requires to
   * match.
   */
  private static void linkSurfaceChanged(TvView$1 instance, SurfaceHolder surfaceHolder, int format, int width, int height) {
    Linkage site = Linkage.cells.get(3);
    if (site == null) {
      try {
        site = Linkage.keep(3, Linkage.site(TvView$1.bootstrapHandle(),MethodHandles.lookup(),"surfaceChanged",TvView$1.surfaceChangedType(),TvView$1.surfaceChangedHandle(),0), null);
      } catch (LinkageError error) {
        site = Linkage.keep(3, null, error);
      }
    }
    try {
      ((CallSite) site.get()).getTarget().invokeExact(instance,surfaceHolder,format,width,height);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }
  private static MethodType surfaceChangedType() {
    Class<?>[] types = {TvView$1.class, SurfaceHolder.class, int.class, int.class, int.class};
    return MethodType.methodType(void.class, types);
  }
  /**
   * Cell 4: the lookup type is surfaceChangedImplType, and findSpecial prepends TvView$1 to give
   * (TvView$1, SurfaceHolder, int, int, int)void.
   */
  private static MethodHandle surfaceChangedHandle() {
    Linkage link = Linkage.cells.get(4);
    if (link == null) {
      try {
        link = Linkage.keep(4, MethodHandles.lookup().findSpecial(TvView$1.class,"$$robo$$android_media_tv_TvView_1$surfaceChanged",TvView$1.surfaceChangedImplType(),TvView$1.class), null);
      } catch (ReflectiveOperationException fault) {
        link = Linkage.keep(4, null, Linkage.failure(fault));
      } catch (LinkageError error) {
        link = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) link.get();
  }
  private static MethodType surfaceChangedImplType() {
    Class<?>[] types = {SurfaceHolder.class, int.class, int.class, int.class};
    return MethodType.methodType(void.class, types);
  }
  /**
   * Cell 5: surfaceCreated and surfaceDestroyed share surfaceCallbackType because both take only
   * the holder, but each has its own cell and implementation handle.
   */
  private static void linkSurfaceCreated(TvView$1 instance, SurfaceHolder surfaceHolder) {
    Linkage site = Linkage.cells.get(5);
    if (site == null) {
      try {
        site = Linkage.keep(5, Linkage.site(TvView$1.bootstrapHandle(),MethodHandles.lookup(),"surfaceCreated",TvView$1.surfaceCallbackType(),TvView$1.surfaceCreatedHandle(),0), null);
      } catch (LinkageError error) {
        site = Linkage.keep(5, null, error);
      }
    }
    try {
      ((CallSite) site.get()).getTarget().invokeExact(instance,surfaceHolder);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }
  private static MethodType surfaceCallbackType() {
    Class<?>[] types = {TvView$1.class, SurfaceHolder.class};
    return MethodType.methodType(void.class, types);
  }
  private static MethodHandle surfaceCreatedHandle() {
    Linkage link = Linkage.cells.get(6);
    if (link == null) {
      try {
        link = Linkage.keep(6, MethodHandles.lookup().findSpecial(TvView$1.class,"$$robo$$android_media_tv_TvView_1$surfaceCreated",TvView$1.surfaceImplType(),TvView$1.class), null);
      } catch (ReflectiveOperationException fault) {
        link = Linkage.keep(6, null, Linkage.failure(fault));
      } catch (LinkageError error) {
        link = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) link.get();
  }
  private static MethodType surfaceImplType() {
    Class<?>[] types = {SurfaceHolder.class};
    return MethodType.methodType(void.class, types);
  }
  private static void linkSurfaceDestroyed(TvView$1 instance, SurfaceHolder surfaceHolder) {
    Linkage site = Linkage.cells.get(7);
    if (site == null) {
      try {
        site = Linkage.keep(7, Linkage.site(TvView$1.bootstrapHandle(),MethodHandles.lookup(),"surfaceDestroyed",TvView$1.surfaceCallbackType(),TvView$1.surfaceDestroyedHandle(),0), null);
      } catch (LinkageError error) {
        site = Linkage.keep(7, null, error);
      }
    }
    try {
      ((CallSite) site.get()).getTarget().invokeExact(instance,surfaceHolder);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }
  /**
   * Cell 8: like cell 6 it uses surfaceImplType; only the method name differs.
   */
  private static MethodHandle surfaceDestroyedHandle() {
    Linkage link = Linkage.cells.get(8);
    if (link == null) {
      try {
        link = Linkage.keep(8, MethodHandles.lookup().findSpecial(TvView$1.class,"$$robo$$android_media_tv_TvView_1$surfaceDestroyed",TvView$1.surfaceImplType(),TvView$1.class), null);
      } catch (ReflectiveOperationException fault) {
        link = Linkage.keep(8, null, Linkage.failure(fault));
      } catch (LinkageError error) {
        link = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle) link.get();
  }
  /**
   * Cell 9: builds the "initializing" call site from bootstrapInit with type (TvView$1)Object, and
   * passes no implementation handle. Its target's result becomes __robo_data__.
   */
  private static Object initializeData(TvView$1 instance) {
    Linkage site = Linkage.cells.get(9);
    if (site == null) {
      try {
        site = Linkage.keep(9, Linkage.site(TvView$1.bootstrapInitHandle(),MethodHandles.lookup(),"initializing", TvView$1.initializeType()), null);
      } catch (LinkageError error) {
        site = Linkage.keep(9, null, error);
      }
    }
    try {
      return (Object) ((CallSite) site.get()).getTarget().invokeExact(instance);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }
  /**
   * Cell 10, the last of eleven: the handle to bootstrapInit, whose three-parameter type lacks the
   * handle and int that bootstrap takes.
   */
  private static MethodHandle bootstrapInitHandle() {
    Linkage link = Linkage.cells.get(10);
    if (link == null) {
      try {
        link = Linkage.keep(10, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrapInit",TvView$1.bootstrapInitType()), null);
      } catch (ReflectiveOperationException fault) {
        link = Linkage.keep(10, null, Linkage.failure(fault));
      } catch (LinkageError error) {
        link = Linkage.keep(10, null, error);
      }
    }
    return (MethodHandle) link.get();
  }
  private static MethodType bootstrapInitType() {
    Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, types);
  }
  private static MethodType initializeType() {
    Class<?>[] types = {TvView$1.class};
    return MethodType.methodType(Object.class, types);
  }
  // Lazily linked call sites and method handles, cached per cell along with any linkage failure.
  private static final class Linkage {
    /**
     * One slot for each index from 0 to 10; a null slot means that index has not been linked yet.
     */
    final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(11);
    final Object value;
    final LinkageError error;
    private Linkage(Object value, LinkageError linkageError) {
      this.value = value;
      this.error = linkageError;
    }
    /**
     * compareAndSet stores only the first Linkage at pos. A thread that loses a race drops its own
     * and returns the winner, so all callers share one outcome, whether success or failure.
     */
    static Linkage keep(int pos, Object value, LinkageError linkageError) {
      Linkage.cells.compareAndSet(pos, null, new Linkage(value,linkageError));
      return Linkage.cells.get(pos);
    }
    /**
     * Rethrows a cached failure on every call, so a cell that failed once never yields a value.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return this.value;
    }
    /**
     * arguments[2] is the requested MethodType. The result must be a CallSite whose target has
     * exactly that type, or a ClassCastException or WrongMethodTypeException is raised. Those and
     * any other non-Error are wrapped in BootstrapMethodError, while Errors pass through as they
     * are.
     */
    static Object site(MethodHandle mh, Object... arguments) {
      try {
        Object result = mh.invokeWithArguments(arguments);
        if ((result instanceof CallSite) == false) {
          throw new ClassCastException();
        }
        if (((CallSite) result).getTarget().type().equals(arguments[2]) == false) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error fault) {
        throw fault;
      } catch (Throwable fault) {
        throw new BootstrapMethodError(fault);
      }
    }
    /**
     * Requires at least two parameters with a Lookup first. It invokes the handle and passes the
     * result through identity of the class in arguments[2], which casts it to that type.
     */
    static Object constant(MethodHandle mh, Object... arguments) {
      try {
        if ((mh.type().parameterCount() < 2) || (mh.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(mh.invokeWithArguments(arguments));
      } catch (Error fault) {
        throw fault;
      } catch (Throwable fault) {
        throw new BootstrapMethodError(fault);
      }
    }
    /**
     * Maps a reflective lookup failure to a LinkageError: IllegalAccessException becomes
     * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException
     * becomes NoSuchFieldError, and anything else becomes IncompatibleClassChangeError. A cause
     * that is already a LinkageError is returned unchanged.
     */
    static LinkageError failure(ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError) cause.getCause();
      }
      LinkageError linkage = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) {
        linkage = new IllegalAccessError(cause.getMessage());
      }
      if (cause instanceof NoSuchMethodException) {
        linkage = new NoSuchMethodError(cause.getMessage());
      }
      if (cause instanceof NoSuchFieldException) {
        linkage = new NoSuchFieldError(cause.getMessage());
      }
      // Chains the underlying cause when there is one, otherwise the reflective exception itself,
      // so the lookup detail stays in the trace.
      linkage.initCause(cause.getCause() == null ? cause : cause.getCause());
      return linkage;
    }
    /**
     * The unchecked cast to the inferred T lets a checked Throwable escape without a throws
     * clause. The RuntimeException return type lets callers write throw, although this method
     * always throws.
     */
    static <T extends Throwable> RuntimeException pass(Throwable fault) throws T {
      throw (T) fault;
    }
  }
}
