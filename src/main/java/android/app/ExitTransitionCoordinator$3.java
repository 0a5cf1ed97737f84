/*
 * Implements a one-shot pre-draw listener. When the view tree is about to draw, it detaches itself
 * from the decor view's observer and asks the enclosing coordinator to apply shared-element state
 * from its exit bundle and the captured snapshots. Neither the constructor nor onPreDraw runs its
 * body directly: each goes through a call site built by Robolectric's InvokeDynamicSupport
 * bootstrap, which is handed a handle to the private $$robo$$ method that holds the real body. The
 * nested Linkage class caches each call site, handle or linking failure in a fixed slot of a
 * static array, and the first stored result wins. Each constructor fills __robo_data__ through a
 * separate initializing call site before any other dispatch.
 */
package android.app;

import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

import org.robolectric.internal.bytecode.ShadowedObject;

public class ExitTransitionCoordinator$3 implements ViewTreeObserver.OnPreDrawListener, ShadowedObject {

  /**
   * Per-instance data produced by the initializing call site and returned by $$robo$getData; being
   * transient, it is skipped by Java serialization.
   */
  public transient Object __robo_data__;
  ViewGroup val$decorView;
  ArrayList val$sharedElementSnapshots;
  ExitTransitionCoordinator this$0;

  /**
   * Assigns only while the field is still null, so a second call never replaces a value that is
   * already set.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  /** Lazily links call sites and method handles, caching each result or failure in its own cell. */
  private static final class Linkage {
    /**
     * Seven slots shared by every instance: 0 constructor site, 1 bootstrap handle, 2 constructor
     * body handle, 3 onPreDraw site, 4 onPreDraw body handle, 5 initializing site, 6 init
     * bootstrap handle; null means the slot is not yet linked.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
        new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(7);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Stores the candidate only if the slot is still empty, then returns whatever the slot holds,
     * so two threads that link at the same time both use the first stored Linkage.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      Linkage candidate = new Linkage(value, error);
      cells.compareAndSet(cell, null, candidate);
      return cells.get(cell);
    }

    /**
     * Throws the same cached error every time, so a slot that failed once keeps failing without
     * retrying the lookup.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Expects args as lookup, name, MethodType, then extras, so args[2] is the expected type. The
     * result must be a CallSite whose target type equals that type exactly, because callers use
     * invokeExact. Errors pass through unchanged; any other throwable is wrapped in
     * BootstrapMethodError.
     */
    static Object site(
        java.lang.invoke.MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof java.lang.invoke.CallSite)) {
          throw new ClassCastException();
        }
        if (!((java.lang.invoke.CallSite) result).getTarget()
            .type().equals(args[2])) {
          throw new java.lang.invoke.WrongMethodTypeException();
        }
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new java.lang.BootstrapMethodError(e);
      }
    }

    /**
     * Requires a bootstrap that takes at least two parameters and has Lookup as its first; its
     * result goes through an identity handle for the class in args[2], which casts it to that
     * class.
     */
    static Object constant(
        java.lang.invoke.MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0)
                != java.lang.invoke.MethodHandles.Lookup.class) {
          throw new java.lang.BootstrapMethodError();
        }
        return java.lang.invoke.MethodHandles
            .identity((Class<?>) args[2]).invoke(bootstrap
                .invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new java.lang.BootstrapMethodError(e);
      }
    }

    /**
     * A LinkageError cause is returned as is. Otherwise IllegalAccessException maps to
     * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
     * NoSuchFieldError, and anything else to IncompatibleClassChangeError. The cause is the
     * original cause, or the exception itself when it has none.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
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

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // The cast is erased, so the throwable leaves unchanged; the RuntimeException return type
      // lets callers write throw pass(t).
      throw (T) t;
    }
  }

  /**
   * Leaves the coordinator, decor view and snapshots null; only the per-instance data is set.
   */
  public ExitTransitionCoordinator$3() {
    $$robo$init();
  }

  @Override
  public boolean onPreDraw() {
    return onPreDrawSite(this);
  }

  /**
   * The captured values are assigned before $$robo$init and the constructor site run, so both
   * already see them.
   */
  ExitTransitionCoordinator$3(ExitTransitionCoordinator coordinator, android.view.ViewGroup decorView, java.util.ArrayList sharedElementSnapshots) {
    this$0 = coordinator;
    val$decorView = decorView;
    val$sharedElementSnapshots = sharedElementSnapshots;
    $$robo$init();
    constructorSite(this, coordinator, decorView, sharedElementSnapshots);
  }

  private void $$robo$$android_app_ExitTransitionCoordinator_3$__constructor__(ExitTransitionCoordinator coordinator,
      android.view.ViewGroup decorView, java.util.ArrayList sharedElementSnapshots) {
  }

  /**
   * Removing itself first means one registration triggers the body only once; returning true lets
   * the pending draw proceed.
   */
  private final boolean $$robo$$android_app_ExitTransitionCoordinator_3$onPreDraw() {
    val$decorView.getViewTreeObserver().removeOnPreDrawListener(this);
    this$0.setSharedElementState(this$0.mExitSharedElementBundle, val$sharedElementSnapshots);
    return true;
  }

  private void __constructor__(ExitTransitionCoordinator coordinator, android.view.ViewGroup decorView,
      java.util.ArrayList sharedElementSnapshots) {
    $$robo$$android_app_ExitTransitionCoordinator_3$__constructor__(coordinator, decorView, sharedElementSnapshots);
  }

  private static void constructorSite(
      ExitTransitionCoordinator$3 instance, ExitTransitionCoordinator coordinator,
      android.view.ViewGroup decorView, java.util.ArrayList sharedElementSnapshots) {
    // Links slot 0 once, passing the bootstrap this class's lookup, the name __constructor__, the
    // four-argument site type, the handle to the empty body and a trailing 0; a LinkageError is
    // cached so later constructions fail the same way.
    Linkage constructor = Linkage.cells.get(0);
    if (constructor == null) {
      try {
        constructor = Linkage.keep(0, Linkage.site(
            bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
            "__constructor__", constructorType(),
            constructorHandle(), 0), null);
      } catch (LinkageError e) {
        constructor = Linkage.keep(0, null, e);
      }
    }
    // invokeExact needs the static argument types to match constructorType exactly: this class,
    // coordinator, ViewGroup, ArrayList, returning void.
    try {
      ((java.lang.invoke.CallSite) constructor.get())
          .getTarget().invokeExact(instance, coordinator, decorView, sharedElementSnapshots);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Finds InvokeDynamicSupport.bootstrap once and caches it in slot 1; a reflective failure is
   * converted by Linkage.failure before it is cached.
   */
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    Linkage bootstrap = Linkage.cells.get(1);
    if (bootstrap == null) {
      try {
        bootstrap = Linkage.keep(1,
            java.lang.invoke.MethodHandles.lookup().findStatic(
                org.robolectric.internal.bytecode.InvokeDynamicSupport.class,
                "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        bootstrap = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        bootstrap = Linkage.keep(1, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) bootstrap.get();
  }

  private static java.lang.invoke.MethodType bootstrapType() {
    return java.lang.invoke.MethodType.methodType(
        java.lang.invoke.CallSite.class, new Class<?>[] {
            java.lang.invoke.MethodHandles.Lookup.class, String.class,
            java.lang.invoke.MethodType.class,
            java.lang.invoke.MethodHandle.class, int.class });
  }

  private static java.lang.invoke.MethodType constructorType() {
    return java.lang.invoke.MethodType.methodType(void.class,
        new Class<?>[] { ExitTransitionCoordinator$3.class, ExitTransitionCoordinator.class,
            android.view.ViewGroup.class, java.util.ArrayList.class });
  }

  /**
   * findSpecial with this class as caller gives a handle to the private body that takes the
   * receiver as an extra leading argument, which is why constructorType has one more parameter
   * than constructorImplType.
   */
  private static java.lang.invoke.MethodHandle constructorHandle() {
    Linkage handle = Linkage.cells.get(2);
    if (handle == null) {
      try {
        handle = Linkage.keep(2,
            java.lang.invoke.MethodHandles.lookup().findSpecial(
                ExitTransitionCoordinator$3.class,
                "$$robo$$android_app_ExitTransitionCoordinator_3$__constructor__",
                constructorImplType(), ExitTransitionCoordinator$3.class),
            null);
      } catch (ReflectiveOperationException e) {
        handle = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        handle = Linkage.keep(2, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) handle.get();
  }

  private static java.lang.invoke.MethodType constructorImplType() {
    return java.lang.invoke.MethodType.methodType(void.class,
        new Class<?>[] { ExitTransitionCoordinator.class,
            android.view.ViewGroup.class, java.util.ArrayList.class });
  }

  /**
   * Links slot 3 in the same way as constructorSite, under the name onPreDraw, and returns the
   * body's boolean result.
   */
  private static boolean onPreDrawSite(
      ExitTransitionCoordinator$3 instance) {
    Linkage dispatcher = Linkage.cells.get(3);
    if (dispatcher == null) {
      try {
        dispatcher = Linkage.keep(3, Linkage.site(
            bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
            "onPreDraw", onPreDrawSiteType(), onPreDrawHandle(), 0), null);
      } catch (LinkageError e) {
        dispatcher = Linkage.keep(3, null, e);
      }
    }
    try {
      return (boolean) ((java.lang.invoke.CallSite) dispatcher.get())
          .getTarget().invokeExact(instance);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static java.lang.invoke.MethodType onPreDrawSiteType() {
    return java.lang.invoke.MethodType.methodType(boolean.class,
        new Class<?>[] { ExitTransitionCoordinator$3.class });
  }

  private static java.lang.invoke.MethodHandle onPreDrawHandle() {
    Linkage handle = Linkage.cells.get(4);
    if (handle == null) {
      try {
        handle = Linkage.keep(4,
            java.lang.invoke.MethodHandles.lookup().findSpecial(
                ExitTransitionCoordinator$3.class,
                "$$robo$$android_app_ExitTransitionCoordinator_3$onPreDraw",
                onPreDrawImplType(), ExitTransitionCoordinator$3.class),
            null);
      } catch (ReflectiveOperationException e) {
        handle = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        handle = Linkage.keep(4, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) handle.get();
  }

  private static java.lang.invoke.MethodType onPreDrawImplType() {
    return java.lang.invoke.MethodType.methodType(boolean.class,
        new Class<?>[] {});
  }

  /**
   * Uses the separate bootstrapInit handle from slot 6, with only lookup, the name initializing
   * and the type, and no body handle; the target maps an instance to the object stored in
   * __robo_data__.
   */
  private static Object initSite(
      ExitTransitionCoordinator$3 instance) {
    Linkage initializer = Linkage.cells.get(5);
    if (initializer == null) {
      try {
        initializer = Linkage.keep(5, Linkage.site(
            initBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
            "initializing", initSiteType()), null);
      } catch (LinkageError e) {
        initializer = Linkage.keep(5, null, e);
      }
    }
    try {
      return (Object) ((java.lang.invoke.CallSite) initializer.get())
          .getTarget().invokeExact(instance);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static java.lang.invoke.MethodHandle initBootstrapHandle() {
    Linkage bootstrap = Linkage.cells.get(6);
    if (bootstrap == null) {
      try {
        bootstrap = Linkage.keep(6,
            java.lang.invoke.MethodHandles.lookup().findStatic(
                org.robolectric.internal.bytecode.InvokeDynamicSupport.class,
                "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        bootstrap = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        bootstrap = Linkage.keep(6, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) bootstrap.get();
  }

  private static java.lang.invoke.MethodType initBootstrapType() {
    return java.lang.invoke.MethodType.methodType(
        java.lang.invoke.CallSite.class, new Class<?>[] {
            java.lang.invoke.MethodHandles.Lookup.class, String.class,
            java.lang.invoke.MethodType.class });
  }

  private static java.lang.invoke.MethodType initSiteType() {
    return java.lang.invoke.MethodType.methodType(Object.class,
        new Class<?>[] { ExitTransitionCoordinator$3.class });
  }
}
