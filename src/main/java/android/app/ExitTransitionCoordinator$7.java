/*
 * Wraps a Runnable whose body calls startExitTransition on the stored coordinator, but reaches
 * that body only through call sites linked at run time by Robolectric's InvokeDynamicSupport. The
 * constructor and run each go through a static site method that, on first use, builds a CallSite
 * with Linkage$.site, stores it in one slot of the shared cells array, and then invokes its
 * target. Handles to the bootstrap methods and to the private $$robo$$ bodies are looked up lazily
 * and cached in other slots, so each slot is linked once per class. A linking failure is cached as
 * well and rethrown on every later call.
 */
package android.app;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ExitTransitionCoordinator$7 implements Runnable, ShadowedObject {
  /**
   * Shadow data for this instance; it stays null until $$robo$init fills it from the initializing
   * call site, and $$robo$getData returns it as is.
   */
  public transient Object __robo_data__;
  /**
   * Assigned before $$robo$init and site$0 run, so both the call sites and the run body see it;
   * the no-argument constructor leaves it null.
   */
  ExitTransitionCoordinator coordinator;

  /**
   * Default constructor body, passed to the bootstrap as the handle behind the __constructor__
   * call site; it does no work of its own.
   */
  private void $$robo$$android_app_ExitTransitionCoordinator_7$__constructor__(ExitTransitionCoordinator coordinator) {
    // don't do anything by default
  }

  /**
   * Reached through handle$2 by findSpecial; it needs coordinator to be set, which only the
   * one-argument constructor does.
   */
  private final void $$robo$$android_app_ExitTransitionCoordinator_7$run() {
    coordinator.startExitTransition();
  }

  private void __constructor__(ExitTransitionCoordinator coordinator) {
    $$robo$$android_app_ExitTransitionCoordinator_7$__constructor__(coordinator);
  }

  /**
   * Order matters: the field is stored first, then shadow data is created, and only then does the
   * __constructor__ call site run with both in place.
   */
  ExitTransitionCoordinator$7(ExitTransitionCoordinator coordinator) {
        super();
    this.coordinator = coordinator;
    $$robo$init();
    site$0(this, coordinator);
  }

  @Override
  public void run() {
    // Runs whatever target the slot-3 call site holds; the bootstrap was given the private run
    // body as its handle.
    site$1(this);
  }

  public ExitTransitionCoordinator$7() {
    $$robo$init();
  }

  // Creates the shadow data once, on first use.
  protected void $$robo$init() {
    // The null check makes repeated calls create the shadow data only once.
    if (__robo_data__ == null) {
      __robo_data__ = site$2(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Slot 0 caches the call site; bootstrap arguments are the lookup, the name "__constructor__",
   * the type (ExitTransitionCoordinator$7, ExitTransitionCoordinator)void, the default body handle
   * and 0.
   */
  private static void site$0(ExitTransitionCoordinator$7 receiver, ExitTransitionCoordinator coordinator) {
    Linkage$ linked = Linkage$.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage$.keep(0,
            Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0),
            null);
      } catch (LinkageError error) {
        // Caching the error makes every later construction rethrow the same LinkageError instead
        // of trying to link again.
        linked = Linkage$.keep(0, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(receiver, coordinator);
    } catch (Throwable thrown) {
      // Whatever the target throws, checked or not, propagates unchanged.
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * Slot 1 holds the static handle to InvokeDynamicSupport.bootstrap, shared by site$0 and site$1.
   */
  private static MethodHandle handle$0() {
    Linkage$ linked = Linkage$.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage$.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
      } catch (ReflectiveOperationException error) {
        // A reflective failure is turned into the matching LinkageError before it is cached.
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
    Class<?>[] parameters = {ExitTransitionCoordinator$7.class, ExitTransitionCoordinator.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Slot 2: findSpecial yields a handle that calls the private body without virtual dispatch; its
   * type gets the receiver prepended, giving the same shape as type$1.
   */
  private static MethodHandle handle$1() {
    Linkage$ linked = Linkage$.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage$.keep(2,
            MethodHandles.lookup()
                .findSpecial(ExitTransitionCoordinator$7.class,
                    "$$robo$$android_app_ExitTransitionCoordinator_7$__constructor__", type$2(),
                    ExitTransitionCoordinator$7.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(2, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType type$2() {
    Class<?>[] parameters = {ExitTransitionCoordinator.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Same scheme as site$0, using slot 3, the name "run" and the private run body.
   */
  private static void site$1(ExitTransitionCoordinator$7 receiver) {
    Linkage$ linked = Linkage$.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage$.keep(3,
            Linkage$.site(handle$0(), MethodHandles.lookup(), "run", type$3(), handle$2(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(3, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static MethodType type$3() {
    Class<?>[] parameters = {ExitTransitionCoordinator$7.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Slot 4 holds the findSpecial handle to the private run body, typed ()void plus the receiver.
   */
  private static MethodHandle handle$2() {
    Linkage$ linked = Linkage$.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage$.keep(4,
            MethodHandles.lookup()
                .findSpecial(ExitTransitionCoordinator$7.class,
                    "$$robo$$android_app_ExitTransitionCoordinator_7$run", type$4(),
                    ExitTransitionCoordinator$7.class), null);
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
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Slot 5: linked through bootstrapInit with only the lookup, the name "initializing" and the
   * type (receiver)Object, and no body handle.
   */
  private static Object site$2(ExitTransitionCoordinator$7 receiver) {
    Linkage$ linked = Linkage$.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage$.keep(5, Linkage$.site(handle$3(), MethodHandles.lookup(), "initializing", type$6()),
            null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(5, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * Slot 6 holds the static handle to InvokeDynamicSupport.bootstrapInit.
   */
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

  private static MethodType type$6() {
    Class<?>[] parameters = {ExitTransitionCoordinator$7.class};
    return MethodType.methodType(Object.class, parameters);
  }

  // Holds each linked call site or handle, or the error raised while linking it.
  private static final class Linkage$ {
    /**
     * Seven slots, indices 0 to 6, each owned by exactly one of the site or handle accessors
     * above.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet lets only the first writer win; a thread that loses the race returns the
     * stored entry, so all threads share one call site or one error.
     */
    static Linkage$ keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        // A cached failure is rethrown on every access, never retried.
        throw error;
      }
      return value;
    }

    /**
     * arguments[2] is the MethodType passed after the lookup and name; the target must match it
     * exactly, so the callers' invokeExact cannot fail on type.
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
        // Errors pass through as is; any other throwable is wrapped in BootstrapMethodError.
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Requires a bootstrap taking a Lookup first and at least two parameters, then returns its
     * result passed through an identity handle for the class in arguments[2].
     */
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
     * A LinkageError cause is returned directly; otherwise, for example, a NoSuchMethodException
     * becomes a NoSuchMethodError with the same message.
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
      // The cause is the exception's own cause when present, else the exception itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // The cast to T is unchecked, so the throwable leaves as is; the RuntimeException return
      // type lets callers write throw pass(...).
      throw (T) thrown;
    }
  }
}
