/*
 * Adapts animator-end callbacks so that, when the background animation ends, the coordinator's
 * background animator is cleared and, unless the transition was canceled, the background is marked
 * ready and completion is signalled. The constructor and onAnimationEnd both route through static
 * site methods that link a CallSite through Robolectric's InvokeDynamicSupport on first use and
 * cache it in a slot of the shared cells array. Bootstrap handles and findSpecial handles to the
 * private $$robo$$ bodies are cached in further slots, and a failed link is cached and rethrown on
 * every later call.
 */
package android.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ExitTransitionCoordinator$8 extends AnimatorListenerAdapter implements ShadowedObject {
  /**
   * Per-instance shadow data; null until $$robo$init stores the result of the initializing call
   * site.
   */
  public transient Object __robo_data__;
  /**
   * Set before the constructor call site runs; the no-argument constructor never sets it, and the
   * onAnimationEnd body reads it.
   */
  ExitTransitionCoordinator coordinator;

  /**
   * Default constructor body behind the __constructor__ call site; it adds no work.
   */
  private void $$robo$$android_app_ExitTransitionCoordinator_8$__constructor__(ExitTransitionCoordinator coordinator) {
    // don't do anything by default
  }

  /**
   * The animator is cleared even on cancel, so no stale reference remains; only a non-canceled run
   * marks the background ready and calls notifyComplete.
   */
  private final void $$robo$$android_app_ExitTransitionCoordinator_8$onAnimationEnd(Animator animation) {
    coordinator.mBackgroundAnimator = null;
    if (!coordinator.mIsCanceled) {
      coordinator.mIsBackgroundReady = true;
      coordinator.notifyComplete();
    }
  }

  private void __constructor__(ExitTransitionCoordinator coordinator) {
    $$robo$$android_app_ExitTransitionCoordinator_8$__constructor__(coordinator);
  }

  /**
   * The field is stored, then shadow data is created, then the constructor call site runs, so each
   * step sees the state of the one before.
   */
  ExitTransitionCoordinator$8(ExitTransitionCoordinator coordinator) {
        super();
    this.coordinator = coordinator;
    $$robo$init();
    site$0(this, coordinator);
  }

  @Override
  public void onAnimationEnd(Animator animation) {
    // Delegates to the slot-3 call site, whose bootstrap received the private onAnimationEnd body
    // as its handle.
    site$1(this, animation);
  }

  public ExitTransitionCoordinator$8() {
    $$robo$init();
  }

  // Creates the shadow data once, on first use.
  @Override
  protected void $$robo$init() {
    // Guarded by null so the initializing call site runs at most once per instance, unless it
    // returns null.
    if (__robo_data__ == null) {
      __robo_data__ = site$2(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Slot 0: bootstrap arguments are the lookup, "__constructor__", the type
   * (ExitTransitionCoordinator$8, ExitTransitionCoordinator)void, the default body handle and 0.
   */
  private static void site$0(ExitTransitionCoordinator$8 receiver, ExitTransitionCoordinator coordinator) {
    Linkage$ linked = Linkage$.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage$.keep(0,
            Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0),
            null);
      } catch (LinkageError error) {
        // The failure is stored so later constructions rethrow it rather than linking again.
        linked = Linkage$.keep(0, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(receiver, coordinator);
    } catch (Throwable thrown) {
      // Rethrows the target's throwable unchanged, without wrapping checked ones.
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * Slot 1, shared by both site methods that take a body handle.
   */
  private static MethodHandle handle$0() {
    Linkage$ linked = Linkage$.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage$.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
      } catch (ReflectiveOperationException error) {
        // Converted to a LinkageError so every cached failure has one type.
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
    Class<?>[] parameters = {ExitTransitionCoordinator$8.class, ExitTransitionCoordinator.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Slot 2: the private constructor body found with findSpecial, typed
   * (ExitTransitionCoordinator)void; the handle adds the receiver as its first parameter.
   */
  private static MethodHandle handle$1() {
    Linkage$ linked = Linkage$.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage$.keep(2,
            MethodHandles.lookup()
                .findSpecial(ExitTransitionCoordinator$8.class,
                    "$$robo$$android_app_ExitTransitionCoordinator_8$__constructor__", type$2(),
                    ExitTransitionCoordinator$8.class), null);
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
   * Slot 3: like site$0, but named "onAnimationEnd" and typed (ExitTransitionCoordinator$8,
   * Animator)void, forwarding the animation argument.
   */
  private static void site$1(ExitTransitionCoordinator$8 receiver, Animator animation) {
    Linkage$ linked = Linkage$.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage$.keep(3,
            Linkage$.site(handle$0(), MethodHandles.lookup(), "onAnimationEnd", type$3(), handle$2(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(3, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(receiver, animation);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static MethodType type$3() {
    Class<?>[] parameters = {ExitTransitionCoordinator$8.class, Animator.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Slot 4: findSpecial handle to the private onAnimationEnd body, typed (Animator)void before the
   * receiver is prepended.
   */
  private static MethodHandle handle$2() {
    Linkage$ linked = Linkage$.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage$.keep(4,
            MethodHandles.lookup()
                .findSpecial(ExitTransitionCoordinator$8.class,
                    "$$robo$$android_app_ExitTransitionCoordinator_8$onAnimationEnd", type$4(),
                    ExitTransitionCoordinator$8.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(4, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType type$4() {
    Class<?>[] parameters = {Animator.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Slot 5: links via bootstrapInit with the lookup, "initializing" and
   * (ExitTransitionCoordinator$8)Object only; its result becomes the shadow data.
   */
  private static Object site$2(ExitTransitionCoordinator$8 receiver) {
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
    Class<?>[] parameters = {ExitTransitionCoordinator$8.class};
    return MethodType.methodType(Object.class, parameters);
  }

  // Holds each linked call site or handle, or the error raised while linking it.
  private static final class Linkage$ {
    /**
     * One slot per accessor, indices 0 to 6; empty slots mean not yet linked.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * The first stored entry wins; a later keep on the same slot returns that entry and drops its
     * own value or error.
     */
    static Linkage$ keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return cells.get(cell);
    }

    /**
     * Returns the cached call site or handle, or throws the cached error each time.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * The returned object must be a CallSite whose target type equals the MethodType at
     * arguments[2], the one callers use with invokeExact.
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
        // Non-Error throwables from the bootstrap become BootstrapMethodError; Errors keep their
        // type.
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Rejects a bootstrap with fewer than two parameters or without a leading Lookup, then runs it
     * and passes the result through an identity handle for the class at arguments[2].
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
     * Maps reflection exceptions to their error counterparts: IllegalAccessException to
     * IllegalAccessError, NoSuchFieldException to NoSuchFieldError, and any other to
     * IncompatibleClassChangeError unless its cause is already a LinkageError.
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

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // T is erased at run time, so the original throwable escapes with its own type.
      throw (T) thrown;
    }
  }
}
