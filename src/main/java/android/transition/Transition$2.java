/*
 * Listens for animator events and keeps a transition's animator collections current. On start, the
 * animator is added to transition.mCurrentAnimators. On end, it is removed from both
 * runningAnimators and mCurrentAnimators. Each listener method and the two-argument constructor go
 * through a static helper. On first use, the helper links an invokedynamic call site via
 * InvokeDynamicSupport.bootstrap against a private method with the real body, then invokes the
 * site's target. Per-instance data is fetched from a bootstrapInit site before constructor
 * dispatch. Handles, sites and linking errors are cached in Linkage.cells, slots 0 to 8.
 */
package android.transition;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.util.ArrayMap;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class Transition$2 extends AnimatorListenerAdapter implements ShadowedObject {
  public transient Object __robo_data__;

  /**
   * Owner of mCurrentAnimators. The private start and end bodies read it, so it must be non-null
   * before any animator event arrives.
   */
  Transition transition;

  /**
   * Map keyed by animator. The private end body removes the finished animator from it.
   */
  ArrayMap runningAnimators;

  /**
   * Empty real constructor body. The fields are assigned by the public constructor, not here.
   */
  private void $$robo$$android_transition_Transition_2$__constructor__(android.transition.Transition transition, android.util.ArrayMap runningAnimators) {}

  /**
   * Adds the animator to the transition's current set when it starts.
   */
  private final void $$robo$$android_transition_Transition_2$onAnimationStart(android.animation.Animator animation) {
    transition.mCurrentAnimators.add(animation);
  }

  /**
   * Removes the finished animator from the running map first and then from the transition's
   * current set.
   */
  private final void $$robo$$android_transition_Transition_2$onAnimationEnd(android.animation.Animator animation) {
    runningAnimators.remove(animation);
    transition.mCurrentAnimators.remove(animation);
  }

  private void __constructor__(android.transition.Transition transition, android.util.ArrayMap runningAnimators) {
    $$robo$$android_transition_Transition_2$__constructor__(transition, runningAnimators);
  }

  /**
   * Fields are assigned before $$robo$init and the dispatched constructor call, so they are set
   * whatever the linked target does.
   */
  Transition$2(android.transition.Transition transition, android.util.ArrayMap runningAnimators) {
    super();
    this.transition = transition;
    this.runningAnimators = runningAnimators;
    $$robo$init();
    invokeConstructor(this, transition, runningAnimators);
  }

  @Override
  public void onAnimationStart(android.animation.Animator animation) {
    invokeOnAnimationStart(this, animation);
  }

  @Override
  public void onAnimationEnd(android.animation.Animator animation) {
    invokeOnAnimationEnd(this, animation);
  }

  /**
   * Runs only the per-instance init. transition and runningAnimators stay null, and no constructor
   * call is dispatched.
   */
  public Transition$2() {
    $$robo$init();
  }

  @Override
  protected void $$robo$init() {
    // Only the first call stores data; later calls keep what is there.
    if (__robo_data__ == null) {
      __robo_data__ = invokeInitializing(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Links the constructor site into cell 0 on first use. A LinkageError is cached there, so later
   * constructions rethrow it rather than linking again.
   */
  private static void invokeConstructor(
      Transition$2 self, Transition transition, ArrayMap runningAnimators) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                constructorSiteType(), constructorHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    // The exact type (Transition$2, Transition, ArrayMap)void must match constructorSiteType, or
    // invokeExact throws WrongMethodTypeException.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, transition, runningAnimators);
    } catch (Throwable thrown) {
      // The target's throwable is passed on unchanged.
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 1 holds the bootstrap handle, shared by the constructor, start and end sites.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Matches the argument order callers give Linkage.site: lookup, name, site type, target handle,
   * 0.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class,
        MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  /**
   * Receiver first, then the two constructor arguments. This equals constructorType once
   * findSpecial prepends the receiver.
   */
  private static MethodType constructorSiteType() {
    Class<?>[] parameters = {Transition$2.class, Transition.class, ArrayMap.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * findSpecial with Transition$2 as the special caller binds the private constructor body without
   * virtual dispatch. The handle is cached in cell 2.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            MethodHandles.lookup()
                .findSpecial(
                    Transition$2.class,
                    "$$robo$$android_transition_Transition_2$__constructor__",
                    constructorType(),
                    Transition$2.class),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorType() {
    Class<?>[] parameters = {Transition.class, ArrayMap.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Cell 3 holds the start site. Its target receives the listener and the animator.
   */
  private static void invokeOnAnimationStart(Transition$2 self, Animator animation) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationStart",
                animationSiteType(), onAnimationStartHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, animation);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * One site type serves both the start and end sites, because both take the receiver and an
   * Animator and return void.
   */
  private static MethodType animationSiteType() {
    Class<?>[] parameters = {Transition$2.class, Animator.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Cell 4 holds the handle for the private start body, found by its exact name.
   */
  private static MethodHandle onAnimationStartHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            MethodHandles.lookup()
                .findSpecial(Transition$2.class,
                    "$$robo$$android_transition_Transition_2$onAnimationStart",
                    animationType(),
                    Transition$2.class),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * The private handle type without the receiver. Shared by the start and end handles.
   */
  private static MethodType animationType() {
    Class<?>[] parameters = {Animator.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Cell 5 holds the end site. It is linked separately from the start site, though both use the
   * same site type.
   */
  private static void invokeOnAnimationEnd(Transition$2 self, Animator animation) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationEnd",
                animationSiteType(), onAnimationEndHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, animation);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 6 holds the handle for the private end body.
   */
  private static MethodHandle onAnimationEndHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            MethodHandles.lookup()
                .findSpecial(Transition$2.class,
                    "$$robo$$android_transition_Transition_2$onAnimationEnd",
                    animationType(),
                    Transition$2.class),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Cell 7 holds this site. It is linked through bootstrapInit with only lookup, name and type.
   */
  private static Object invokeInitializing(Transition$2 self) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7,
            Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing",
                initializingType()),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 8 holds the bootstrapInit handle.
   */
  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                bootstrapInitType()),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(8, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initializingType() {
    Class<?>[] parameters = {Transition$2.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /** Holds each linked call site or method handle once, or the error raised while linking it. */
  private static final class Linkage {
    /**
     * Nine slots: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 and 4 start site and
     * handle, 5 and 6 end site and handle, 7 initializing site, 8 bootstrapInit. Null means the
     * slot is not linked yet.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    final Object value;

    /**
     * When set, the cached failure; get throws it each time.
     */
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only an empty slot is written. Under a race, the first stored Linkage is what every caller
     * gets back.
     */
    static Linkage keep(
        int cell,
        Object value,
        LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * arguments[2] is the expected site MethodType. A site whose target type differs is rejected
     * with WrongMethodTypeException. Errors propagate as they are; other throwables are wrapped in
     * BootstrapMethodError.
     */
    static java.lang.invoke.CallSite site(java.lang.invoke.MethodHandle bootstrap,
        java.lang.Object... arguments) {
      try {
        java.lang.Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof java.lang.invoke.CallSite)) {
          throw new ClassCastException();
        }
        if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new java.lang.invoke.WrongMethodTypeException();
        }
        return (java.lang.invoke.CallSite) made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * The bootstrap must take Lookup as its first of at least two parameters. Its result is cast
     * through the identity handle of the Class in arguments[2].
     */
    static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap,
        java.lang.Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * For example, an IllegalAccessException with no cause becomes an IllegalAccessError with the
     * same message, caused by the exception itself. A cause that is already a LinkageError is
     * returned unchanged.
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

    /**
     * The erased cast lets a checked throwable escape undeclared. This never returns normally, and
     * the RuntimeException type only lets callers write throw.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
