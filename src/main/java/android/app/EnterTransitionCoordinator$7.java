/*
 * Listens for an enter-views transition on behalf of an EnterTransitionCoordinator. At start it
 * records the transition on the coordinator, and at end it clears it. Construction, both listener
 * callbacks and per-object initialization each go through a static site method. That method links
 * a CallSite once through the InvokeDynamicSupport bootstrap, handing it a handle to the matching
 * private $$robo$$ method, then calls the site's target with invokeExact. Linked sites, handles
 * and any linkage failure are kept in nine shared Linkage cells, so each is resolved once per
 * class rather than once per call.
 */
package android.app;

import android.transition.Transition;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class EnterTransitionCoordinator$7 extends ActivityTransitionCoordinator.ContinueTransitionListener implements ShadowedObject {
  /**
   * Per-object data returned by initializingSite. It is transient, so it is not serialized, and
   * $$robo$init fills it at most once.
   */
  public transient Object __robo_data__;
  /**
   * Views passed to showViews at transition start. It may be null, in which case that step is
   * skipped.
   */
  ArrayList transitioningViews;
  /**
   * Coordinator whose mEnterViewsTransition, showViews and viewsTransitionComplete the callbacks
   * use. Only the two-argument constructor sets it; the no-argument constructor leaves it null.
   */
  EnterTransitionCoordinator outer;

  /**
   * Empty body. constructorHandle binds it as the target given to the constructor site's
   * bootstrap, so its signature must match constructorImplType.
   */
  private void $$robo$$android_app_EnterTransitionCoordinator_7$__constructor__(final EnterTransitionCoordinator coordinator, final ArrayList views) 
  {
  }

  private void __constructor__(final EnterTransitionCoordinator coordinator, final ArrayList views) 
  {
    $$robo$$android_app_EnterTransitionCoordinator_7$__constructor__(coordinator, views);
  }

  /** Binding of onTransitionStart. */
  @Override
  public void onTransitionStart(final Transition transition) 
  {
    // Dispatch goes through the linked call site rather than straight to the private body, so the
    // bootstrap's target decides what finally runs.
    onTransitionStartSite(this, transition);
  }

  private final void $$robo$$android_app_EnterTransitionCoordinator_7$onTransitionStart(final Transition transition) 
  {
    // Set first, so the coordinator already holds this transition when showViews and the
    // superclass callback run.
    outer.mEnterViewsTransition = transition;
    // With no views list, only the field assignment and the superclass callback run.
    if (transitioningViews != null)
    {
      outer.showViews(transitioningViews, false);
    }
    super.onTransitionStart(transition);
  }

  /** Binding of onTransitionEnd. */
  @Override
  public void onTransitionEnd(final Transition transition) 
  {
    onTransitionEndSite(this, transition);
  }

  private final void $$robo$$android_app_EnterTransitionCoordinator_7$onTransitionEnd(final Transition transition) 
  {
    // Cleared before completion is reported, so viewsTransitionComplete sees no running
    // enter-views transition.
    outer.mEnterViewsTransition = null;
    // Detaches this listener, so later runs of the same Transition object no longer call back into
    // it.
    transition.removeListener(this);
    outer.viewsTransitionComplete();
    super.onTransitionEnd(transition);
  }

  public EnterTransitionCoordinator$7() 
  {
    // The superclass is an inner class, so a blank coordinator stands in for its outer instance.
    new EnterTransitionCoordinator().super();
    // Fills the per-object data; outer and transitioningViews stay null on this path.
    $$robo$init();
  }

  @Override
  protected void $$robo$init() {
    // The guard makes repeated calls harmless, because the first non-null result of
    // initializingSite is kept.
    if (__robo_data__ == null) {
      __robo_data__ = initializingSite(this);
    }
  }

  /** Binding of constructor. */
  EnterTransitionCoordinator$7(final EnterTransitionCoordinator coordinator, final ArrayList views) 
  {
    // The qualified super call makes coordinator the enclosing instance of the inner superclass,
    // so a null coordinator throws NullPointerException here.
    coordinator.super();
    this.outer = coordinator;
    this.transitioningViews = views;
    // Runs after both fields are assigned and before siteConstructor, so per-object data exists
    // when the linked constructor target runs.
    $$robo$init();
    siteConstructor(this, coordinator, views);
  }

  @Override
  public Object $$robo$getData() {
    return this.__robo_data__;
  }

  /** Constructor linkage site, linked once and cached. */
  private static void siteConstructor(final EnterTransitionCoordinator$7 thiz, final EnterTransitionCoordinator coordinator, final ArrayList views) 
  {
    // Fast path: once cell 0 is filled, later constructions skip linking and reuse the cached site
    // or rethrow its cached error.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // The arguments follow bootstrapType: a lookup, a name, the expected type
        // (EnterTransitionCoordinator$7, EnterTransitionCoordinator, ArrayList)void, the target
        // handle and an int.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError error) {
        // A linking failure is stored in the cell, so every later construction rethrows that same
        // error instead of retrying.
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(thiz, coordinator, views);
    } catch (Throwable thrown) {
      // pass rethrows any Throwable unchanged without wrapping, including the checked Throwable
      // that invokeExact declares.
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        // All three bootstrap-based sites share this one handle, cached in cell 1.
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // A reflective exception is first turned into the matching LinkageError by failure, so the
        // cell only ever caches an Error.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // Five parameters, matching the five arguments each Linkage.site call passes.
    return MethodType.methodType(CallSite.class, (Class<?>[]) new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class });
  }

  private static MethodType constructorType() {
    return MethodType.methodType(void.class, (Class<?>[]) new Class<?>[] { EnterTransitionCoordinator$7.class, EnterTransitionCoordinator.class, ArrayList.class });
  }

  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial with this class as caller binds the private method without virtual dispatch.
        // The handle gains the receiver as its first parameter, giving
        // (EnterTransitionCoordinator$7, EnterTransitionCoordinator, ArrayList)void, which equals
        // constructorType as the check in Linkage.site requires.
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(EnterTransitionCoordinator$7.class, "$$robo$$android_app_EnterTransitionCoordinator_7$__constructor__", constructorImplType(), EnterTransitionCoordinator$7.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorImplType() {
    return MethodType.methodType(void.class, (Class<?>[]) new Class<?>[] { EnterTransitionCoordinator.class, ArrayList.class });
  }

  /** Listener linkage site, one per Transition.TransitionListener method. */
  private static void onTransitionStartSite(final EnterTransitionCoordinator$7 thiz, final Transition transition) 
  {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        // Cell 3 holds the onTransitionStart site. onTransitionEnd uses cells 5 and 6 the same
        // way, and both sites share listenerCallType.
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onTransitionStart", listenerCallType(), onTransitionStartHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(thiz, transition);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType listenerCallType() {
    return MethodType.methodType(void.class, (Class<?>[]) new Class<?>[] { EnterTransitionCoordinator$7.class, Transition.class });
  }

  private static MethodHandle onTransitionStartHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        // (Transition)void plus the prepended receiver gives exactly listenerCallType, so the type
        // check in Linkage.site passes.
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(EnterTransitionCoordinator$7.class, "$$robo$$android_app_EnterTransitionCoordinator_7$onTransitionStart", transitionVoidType(), EnterTransitionCoordinator$7.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType transitionVoidType() {
    return MethodType.methodType(void.class, (Class<?>[]) new Class<?>[] { Transition.class });
  }

  private static void onTransitionEndSite(final EnterTransitionCoordinator$7 thiz, final Transition transition) 
  {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onTransitionEnd", listenerCallType(), onTransitionEndHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(thiz, transition);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle onTransitionEndHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(EnterTransitionCoordinator$7.class, "$$robo$$android_app_EnterTransitionCoordinator_7$onTransitionEnd", transitionVoidType(), EnterTransitionCoordinator$7.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static Object initializingSite(final EnterTransitionCoordinator$7 thiz) 
  {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        // Uses the three-argument bootstrapInit with no target handle, unlike the other sites.
        linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try {
      // The (Object) cast fixes the call's return type to Object, because invokeExact needs an
      // exact match with initializingType.
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(thiz);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(8, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    return MethodType.methodType(CallSite.class, (Class<?>[]) new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }

  private static MethodType initializingType() {
    return MethodType.methodType(Object.class, (Class<?>[]) new Class<?>[] { EnterTransitionCoordinator$7.class });
  }

  /** Cache of linked call sites and handles; each cell is set once, keeping either a value or its linkage error. */
  private static final class Linkage {
    /**
     * Nine cells: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 and 4 start site and
     * handle, 5 and 6 end site and handle, 7 initializing site, 8 bootstrapInit.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    /**
     * Linked CallSite or MethodHandle; it is null when error is set.
     */
    final Object value;

    final LinkageError error;

    private Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet only stores into an empty cell. When two threads link at once, the first
      // store wins, the loser's result is dropped, and both callers return the stored entry.
      Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
      return Linkage.cells.get(cell);
    }

    Object get() {
      if (error != null) {
        // A cached error is rethrown as the same object on every call.
        throw error;
      }
      return value;
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      // A cause that is already a LinkageError is returned as is, without wrapping.
      if (thrown.getCause() instanceof LinkageError) {
        return ((LinkageError) thrown.getCause());
      }
      // The default is IncompatibleClassChangeError. For example, a NoSuchMethodException with no
      // cause becomes a NoSuchMethodError whose cause is that exception, while a
      // ClassNotFoundException stays IncompatibleClassChangeError.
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
      error.initCause((thrown.getCause()) == null ? thrown : thrown.getCause());
      return error;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // arguments[2] is the expected MethodType, because the arguments start with the lookup and
        // the name; a target of any other type is rejected.
        if (!(((CallSite) made).getTarget().type().equals(arguments[2]))) {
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
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T{
      // The unchecked cast to T lets a checked Throwable be thrown without being declared. The
      // RuntimeException return type lets callers write throw, though the method never returns
      // normally.
      throw ((T) (thrown));
    }
  }
}
