/*
 * StateListAnimator$1 is an animator listener whose construction and onAnimationEnd both go
 * through call sites linked by Robolectric's InvokeDynamicSupport. The real end handling sits in
 * its $$robo$$ onAnimationEnd method, which detaches the ended animator's target and drops that
 * animator from the owning StateListAnimator when it is still the owner's running animator. A
 * private Linkage table of seven cells caches each call site and handle, or the error that stopped
 * it from linking, and keeps one outcome per cell.
 */
package android.animation;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/** The listener that clears the owner's running animator when it ends. */
public class StateListAnimator$1 extends AnimatorListenerAdapter implements
        ShadowedObject {
  /**
   * Per-instance object from the init call site, set once by $$robo$init.
   */
  public transient java.lang.Object __robo_data__;
  /**
   * Package-private link back to the StateListAnimator whose running animator this listener
   * clears; the one-argument constructor assigns it directly.
   */
  StateListAnimator owner;

  /**
   * Empty body: the Java constructor has already stored the owner before this runs through
   * call-site cell 0.
   */
  private void $$robo$$android_animation_StateListAnimator_1$__constructor__(StateListAnimator owner) {

    }

  /**
   * Runs through cell 3. The target is detached for every ended animator, but the owner's field is
   * cleared only on a match. If mRunningAnimator already points at a newer animator B when an
   * older animator A ends, B stays in place.
   */
  private final void $$robo$$android_animation_StateListAnimator_1$onAnimationEnd(Animator animator) {
    animator.setTarget(null);
    if (owner.mRunningAnimator == animator) {
        owner.mRunningAnimator = null;
    }
    }

  private void __constructor__(StateListAnimator owner) {
    $$robo$$android_animation_StateListAnimator_1$__constructor__(owner);
  }

  StateListAnimator$1(StateListAnimator owner) {
    super();
    // The owner is stored before $$robo$init and the linked constructor, so it is already set when
    // those receive this instance.
    this.owner = owner;
    $$robo$init();
    invokeConstructor(this, owner);
  }

  @java.lang.Override
  public void onAnimationEnd(Animator animator) {
    // Delegates to the cell-3 call site.
    invokeOnAnimationEnd(this, animator);
  }

  public StateListAnimator$1() {
    // The no-argument form creates only the per-instance data and leaves owner null.
    $$robo$init();
  }

  @java.lang.Override
  protected void $$robo$init() {
    // The null check makes init run once even if this is reached again.
    if (__robo_data__ == null) {
      __robo_data__ = invokeInit(this);
    }
  }

  @java.lang.Override
  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Links cell 0 on first call, from the bootstrap handle, this class's lookup, the name
   * "__constructor__", the site type (StateListAnimator$1, StateListAnimator)void, the constructor
   * handle and a trailing 0. A LinkageError met here is cached in place of the site.
   */
  private static void invokeConstructor(StateListAnimator$1 target, StateListAnimator owner) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(),
                constructorHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(target, owner);
    } catch (Throwable t) {
      // Rethrows the target's throwable unchanged, checked ones included.
      throw Linkage.pass(t);
    }
  }

  /**
   * Cell 1 holds InvokeDynamicSupport.bootstrap, looked up as (Lookup, String, MethodType,
   * MethodHandle, int)CallSite. Reflective failures are mapped through Linkage.failure before they
   * are cached.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, new java.lang.Class<?>[] { MethodHandles.Lookup.class, java.lang.String.class, MethodType.class, MethodHandle.class, int.class });
  }

  private static MethodType constructorType() {
    return MethodType.methodType(void.class, new java.lang.Class<?>[] { StateListAnimator$1.class, StateListAnimator.class });
  }

  /**
   * findSpecial with this class as the caller binds the private constructor body without virtual
   * dispatch. The added receiver turns (StateListAnimator)void into the site type
   * (StateListAnimator$1, StateListAnimator)void.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            MethodHandles.lookup().findSpecial(
                StateListAnimator$1.class,
                "$$robo$$android_animation_StateListAnimator_1$__constructor__",
                robolectricConstructorType(),
                StateListAnimator$1.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType robolectricConstructorType() {
    return MethodType.methodType(void.class, new java.lang.Class<?>[] { StateListAnimator.class });
  }

  /**
   * Uses the same steps with cells 3 and 4; invokeExact demands that the call's static types be
   * exactly (StateListAnimator$1, Animator)void.
   */
  private static void invokeOnAnimationEnd(StateListAnimator$1 target, Animator animator) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationEnd", onAnimationEndType(),
                onAnimationEndHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(target, animator);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType onAnimationEndType() {
    return MethodType.methodType(void.class, new java.lang.Class<?>[] { StateListAnimator$1.class, Animator.class });
  }

  private static MethodHandle onAnimationEndHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            MethodHandles.lookup().findSpecial(
                StateListAnimator$1.class,
                "$$robo$$android_animation_StateListAnimator_1$onAnimationEnd",
                robolectricOnAnimationEndType(),
                StateListAnimator$1.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType robolectricOnAnimationEndType() {
    return MethodType.methodType(void.class, new java.lang.Class<?>[] { Animator.class });
  }

  /**
   * Cell 5 is linked through the bootstrapInit handle with only the lookup, name and type. The
   * Object cast keeps invokeExact's return type equal to initType's.
   */
  private static java.lang.Object invokeInit(StateListAnimator$1 target) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      return (java.lang.Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Cell 6 caches InvokeDynamicSupport.bootstrapInit or its link error, so a failed lookup is
   * rethrown by every later get.
   */
  private static MethodHandle initHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    return MethodType.methodType(CallSite.class, new java.lang.Class<?>[] { MethodHandles.Lookup.class, java.lang.String.class, MethodType.class });
  }

  private static MethodType initType() {
    return MethodType.methodType(java.lang.Object.class, new java.lang.Class<?>[] { StateListAnimator$1.class });
  }

  /** Lazily resolved call sites and method handles, one cell each, keeping either the value or the link error. */
  private static final class Linkage {
    /**
     * One slot per linked item, indexed 0 to 6, matching the seven indexes used above.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);

    final java.lang.Object value;

    final java.lang.LinkageError error;

    Linkage(java.lang.Object value, java.lang.LinkageError e) {
      this.value = value;
      this.error = e;
    }

    /**
     * compareAndSet from null keeps the first stored outcome. A losing racer returns the winner's
     * cell, so one index never holds both a success and a failure.
     */
    static Linkage keep(int cell, java.lang.Object v, java.lang.LinkageError e) {
      cells.compareAndSet(cell, null, new Linkage(v, e));
      return cells.get(cell);
    }

    /**
     * A stored error is rethrown on every call, so link failures are not retried.
     */
    java.lang.Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * A result that is not a CallSite throws ClassCastException, and one whose target type differs
     * from arguments[2], the expected MethodType, throws WrongMethodTypeException. Both are
     * runtime exceptions, so the Throwable branch wraps them as BootstrapMethodError.
     */
    static java.lang.Object site(MethodHandle bootstrap, java.lang.Object... arguments) {
      try {
        java.lang.Object result = bootstrap.invokeWithArguments(arguments);
        if (result instanceof CallSite) {
            if (((CallSite) result).getTarget().type().equals(arguments[2])) {
                return result;
            }
            throw new WrongMethodTypeException();
        }
        throw new java.lang.ClassCastException();
      } catch (java.lang.Error ex) {
        throw ex;
      } catch (java.lang.Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    /**
     * Checks that the bootstrap has Lookup as the first of at least two parameters, then converts
     * its result to the Class in arguments[2] through an identity handle. A mismatched result
     * fails that conversion and becomes a BootstrapMethodError.
     */
    static java.lang.Object constant(MethodHandle bootstrap, java.lang.Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
            throw new BootstrapMethodError();
        }
        return MethodHandles.identity((java.lang.Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (java.lang.Error ex) {
        throw ex;
      } catch (java.lang.Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    /**
     * Later checks override earlier ones, so for example a NoSuchFieldException yields a
     * NoSuchFieldError. The new error's cause is e's cause when there is one, otherwise e itself.
     */
    static java.lang.LinkageError failure(java.lang.ReflectiveOperationException e) {
      if (e.getCause() instanceof java.lang.LinkageError) {
        return (java.lang.LinkageError) e.getCause();
      }
      java.lang.LinkageError linkageError = new java.lang.IncompatibleClassChangeError(e.getMessage());
      if (e instanceof java.lang.IllegalAccessException) {
        linkageError = new java.lang.IllegalAccessError(e.getMessage());
      }
      if (e instanceof java.lang.NoSuchMethodException) {
        linkageError = new java.lang.NoSuchMethodError(e.getMessage());
      }
      if (e instanceof java.lang.NoSuchFieldException) {
        linkageError = new java.lang.NoSuchFieldError(e.getMessage());
      }
      linkageError.initCause(e.getCause() == null ? e : e.getCause());
      return linkageError;
    }

    /**
     * The cast to T is erased at runtime, so the throwable leaves unchanged and unchecked. The
     * declared RuntimeException result only lets callers write throw Linkage.pass(t).
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
