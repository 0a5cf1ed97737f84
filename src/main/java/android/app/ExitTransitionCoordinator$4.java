/*
 * Implements a Runnable that tells the enclosing coordinator to begin its transitions. Both the
 * constructor and run dispatch through call sites from Robolectric's InvokeDynamicSupport
 * bootstrap, which is handed a handle to the private $$robo$$ method holding the real body. The
 * nested Linkage class keeps each call site, handle or linking failure in one of seven slots of a
 * static array shared by all instances, keeping whichever result is stored first. Each constructor
 * initializes __robo_data__ through a separate initializing call site before dispatching
 * construction.
 */
package android.app;

import org.robolectric.internal.bytecode.ShadowedObject;

public class ExitTransitionCoordinator$4 implements Runnable, ShadowedObject {

  /**
   * Holds the object returned by the initializing call site and is read back by $$robo$getData;
   * transient, so Java serialization leaves it out.
   */
  public transient Object __robo_data__;
  ExitTransitionCoordinator this$0;

  /**
   * The null check keeps an existing value, so running this more than once per instance makes no
   * second initializing call.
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
     * Slot layout: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3 run site,
     * 4 run body handle, 5 initializing site, 6 init bootstrap handle; an empty slot has not been
     * linked yet.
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
     * compareAndSet from null means a losing thread discards its own result and returns the one
     * already stored, so every caller ends up with the same Linkage.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      Linkage candidate = new Linkage(value, error);
      cells.compareAndSet(cell, null, candidate);
      return cells.get(cell);
    }

    /**
     * A cached failure is rethrown on every access instead of retrying the lookup.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * args[2] holds the expected MethodType, and the returned site's target must have exactly that
     * type for the later invokeExact to work. Non-Error throwables become BootstrapMethodError so
     * callers only need to catch LinkageError.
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
     * Rejects bootstraps that take fewer than two parameters or do not take Lookup first, then
     * casts the bootstrap's result to the class in args[2] through an identity handle.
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
     * Picks the LinkageError subtype matching the reflective exception, falling back to
     * IncompatibleClassChangeError. A cause that is already a LinkageError is returned directly.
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
      // Because of erasure this throws t unchanged, checked or not, while callers can still write
      // it as throw.
      throw (T) t;
    }
  }

  /**
   * Creates an instance with no coordinator; only the per-instance data is initialized.
   */
  public ExitTransitionCoordinator$4() {
    $$robo$init();
  }

  @Override
  public void run() {
    runSite(this);
  }

  /**
   * this$0 is assigned before the initializer and the constructor site run, so neither sees it
   * null.
   */
  ExitTransitionCoordinator$4(ExitTransitionCoordinator coordinator) {
    this$0 = coordinator;
    $$robo$init();
    constructorSite(this, coordinator);
  }

  private void $$robo$$android_app_ExitTransitionCoordinator_4$__constructor__(ExitTransitionCoordinator coordinator) {
  }

  /**
   * Holds the body that the run call site dispatches to once linked.
   */
  private final void $$robo$$android_app_ExitTransitionCoordinator_4$run() {
    this$0.beginTransitions();
  }

  private void __constructor__(ExitTransitionCoordinator coordinator) {
    $$robo$$android_app_ExitTransitionCoordinator_4$__constructor__(coordinator);
  }

  /**
   * Links slot 0 once with the name __constructor__, the two-argument site type, the empty body
   * handle and a trailing 0; any LinkageError is cached and rethrown on later constructions.
   */
  private static void constructorSite(
      ExitTransitionCoordinator$4 instance, ExitTransitionCoordinator coordinator) {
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
    // The arguments must statically match constructorType, this class then the coordinator
    // returning void, or invokeExact fails.
    try {
      ((java.lang.invoke.CallSite) constructor.get())
          .getTarget().invokeExact(instance, coordinator);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Resolves InvokeDynamicSupport.bootstrap once into slot 1, storing either the handle or the
   * converted failure.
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
        new Class<?>[] { ExitTransitionCoordinator$4.class, ExitTransitionCoordinator.class });
  }

  /**
   * The findSpecial handle to the private constructor body takes the receiver as its first
   * argument, giving the site type one more parameter than constructorImplType.
   */
  private static java.lang.invoke.MethodHandle constructorHandle() {
    Linkage handle = Linkage.cells.get(2);
    if (handle == null) {
      try {
        handle = Linkage.keep(2,
            java.lang.invoke.MethodHandles.lookup().findSpecial(
                ExitTransitionCoordinator$4.class,
                "$$robo$$android_app_ExitTransitionCoordinator_4$__constructor__",
                constructorImplType(), ExitTransitionCoordinator$4.class),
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
        new Class<?>[] { ExitTransitionCoordinator.class });
  }

  /**
   * Links slot 3 under the name run with the same bootstrap, then invokes the target with only the
   * instance.
   */
  private static void runSite(ExitTransitionCoordinator$4 instance) {
    Linkage dispatcher = Linkage.cells.get(3);
    if (dispatcher == null) {
      try {
        dispatcher = Linkage.keep(3, Linkage.site(
            bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
            "run", runSiteType(), runHandle(), 0), null);
      } catch (LinkageError e) {
        dispatcher = Linkage.keep(3, null, e);
      }
    }
    try {
      ((java.lang.invoke.CallSite) dispatcher.get())
          .getTarget().invokeExact(instance);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static java.lang.invoke.MethodType runSiteType() {
    return java.lang.invoke.MethodType.methodType(void.class,
        new Class<?>[] { ExitTransitionCoordinator$4.class });
  }

  private static java.lang.invoke.MethodHandle runHandle() {
    Linkage handle = Linkage.cells.get(4);
    if (handle == null) {
      try {
        handle = Linkage.keep(4,
            java.lang.invoke.MethodHandles.lookup().findSpecial(
                ExitTransitionCoordinator$4.class,
                "$$robo$$android_app_ExitTransitionCoordinator_4$run",
                runImplType(), ExitTransitionCoordinator$4.class),
            null);
      } catch (ReflectiveOperationException e) {
        handle = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        handle = Linkage.keep(4, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) handle.get();
  }

  private static java.lang.invoke.MethodType runImplType() {
    return java.lang.invoke.MethodType.methodType(void.class, new Class<?>[] {});
  }

  /**
   * Links slot 5 with the bootstrapInit handle, passing only lookup, the name initializing and the
   * type; the target turns an instance into its per-instance data object.
   */
  private static Object initSite(
      ExitTransitionCoordinator$4 instance) {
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

  /**
   * Resolves InvokeDynamicSupport.bootstrapInit once into slot 6, which is separate from the
   * bootstrap in slot 1.
   */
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
        new Class<?>[] { ExitTransitionCoordinator$4.class });
  }
}
