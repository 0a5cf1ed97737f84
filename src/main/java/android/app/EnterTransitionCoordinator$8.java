/*
 * Animator listener that makes its EnterTransitionCoordinator opaque when an animation ends.
 * Construction, onAnimationEnd and per-object initialization each go through a static site method.
 * That method links a CallSite once through the InvokeDynamicSupport bootstrap, caches it in one
 * of seven shared Linkage cells, and calls its target with invokeExact. Only the one-argument
 * constructor sets outer, which onAnimationEnd relies on.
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

public class EnterTransitionCoordinator$8 extends AnimatorListenerAdapter implements ShadowedObject {
  /**
   * Per-object data returned by initializingSite, set at most once by $$robo$init.
   */
  public transient Object __robo_data__;
  /**
   * Coordinator made opaque at animation end; it stays null after the no-argument constructor.
   */
  EnterTransitionCoordinator outer;

  /**
   * Empty body, bound by constructorHandle as the target of the constructor site; its signature
   * must match constructorImplType.
   */
  private void $$robo$$android_app_EnterTransitionCoordinator_8$__constructor__(final EnterTransitionCoordinator coordinator) 
  {
  }

  private void __constructor__(final EnterTransitionCoordinator coordinator) 
  {
    $$robo$$android_app_EnterTransitionCoordinator_8$__constructor__(coordinator);
  }

  /** Binding of onAnimationEnd. */
  @Override
  public void onAnimationEnd(final Animator animation) 
  {
    // Routed through the linked site, so the bootstrap's target decides what runs.
    onAnimationEndSite(this, animation);
  }

  private final void $$robo$$android_app_EnterTransitionCoordinator_8$onAnimationEnd(final Animator animation) 
  {
    // The animation argument is not used; only outer is touched.
    outer.makeOpaque();
  }

  public EnterTransitionCoordinator$8() 
  {
    // No coordinator is stored here, so outer stays null.
    $$robo$init();
  }

  @Override
  protected void $$robo$init() {
    // The guard keeps the first result, so repeated calls do not relink or replace the data.
    if (__robo_data__ == null) {
      __robo_data__ = initializingSite(this);
    }
  }

  /** Binding of constructor. */
  EnterTransitionCoordinator$8(final EnterTransitionCoordinator coordinator) 
  {
    // AnimatorListenerAdapter is a top-level class, so a plain super() suffices and a null
    // coordinator is not rejected here.
    super();
    this.outer = coordinator;
    // Runs before siteConstructor, so per-object data exists when the linked constructor target
    // runs.
    $$robo$init();
    siteConstructor(this, coordinator);
  }

  @Override
  public Object $$robo$getData() {
    return this.__robo_data__;
  }

  /** Constructor linkage site, linked once and cached. */
  private static void siteConstructor(final EnterTransitionCoordinator$8 thiz, final EnterTransitionCoordinator coordinator) 
  {
    // Fast path: once cell 0 is filled, later constructions reuse the cached site or rethrow its
    // cached error.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // The arguments follow bootstrapType: a lookup, a name, the expected type
        // (EnterTransitionCoordinator$8, EnterTransitionCoordinator)void, the target handle and an
        // int.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError error) {
        // The failure is cached, so every later construction rethrows the same error rather than
        // retrying.
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(thiz, coordinator);
    } catch (Throwable thrown) {
      // Rethrows whatever the target threw, checked or not, without wrapping.
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        // Both bootstrap-based sites share this handle in cell 1.
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // Converted by failure, so only an Error is ever cached.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, (Class<?>[]) new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class });
  }

  private static MethodType constructorType() {
    return MethodType.methodType(void.class, (Class<?>[]) new Class<?>[] { EnterTransitionCoordinator$8.class, EnterTransitionCoordinator.class });
  }

  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial prepends the receiver, turning (EnterTransitionCoordinator)void into
        // (EnterTransitionCoordinator$8, EnterTransitionCoordinator)void, which equals
        // constructorType as Linkage.site checks.
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(EnterTransitionCoordinator$8.class, "$$robo$$android_app_EnterTransitionCoordinator_8$__constructor__", constructorImplType(), EnterTransitionCoordinator$8.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorImplType() {
    return MethodType.methodType(void.class, (Class<?>[]) new Class<?>[] { EnterTransitionCoordinator.class });
  }

  /** Listener linkage site for onAnimationEnd. */
  private static void onAnimationEndSite(final EnterTransitionCoordinator$8 thiz, final Animator animation) 
  {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        // Cell 3 holds the onAnimationEnd site, built from the handle in cell 4.
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationEnd", animationEndType(), onAnimationEndHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(thiz, animation);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType animationEndType() {
    // The receiver comes first, then the Animator, matching the argument order of the invokeExact
    // call.
    return MethodType.methodType(void.class, (Class<?>[]) new Class<?>[] { EnterTransitionCoordinator$8.class, Animator.class });
  }

  private static MethodHandle onAnimationEndHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        // (Animator)void plus the receiver equals animationEndType, so the type check in
        // Linkage.site passes.
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(EnterTransitionCoordinator$8.class, "$$robo$$android_app_EnterTransitionCoordinator_8$onAnimationEnd", animatorVoidType(), EnterTransitionCoordinator$8.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType animatorVoidType() {
    return MethodType.methodType(void.class, (Class<?>[]) new Class<?>[] { Animator.class });
  }

  private static Object initializingSite(final EnterTransitionCoordinator$8 thiz) 
  {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        // Uses the three-argument bootstrapInit with no target handle.
        linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      // The cast fixes the call's return type to Object, because invokeExact needs an exact match
      // with initializingType.
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(thiz);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    return MethodType.methodType(CallSite.class, (Class<?>[]) new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }

  private static MethodType initializingType() {
    return MethodType.methodType(Object.class, (Class<?>[]) new Class<?>[] { EnterTransitionCoordinator$8.class });
  }

  /** Cache of linked call sites and handles; each cell is set once, keeping either a value or its linkage error. */
  private static final class Linkage {
    /**
     * Seven cells: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 and 4 end site and
     * handle, 5 initializing site, 6 bootstrapInit.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    final Object value;

    final LinkageError error;

    private Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // Only an empty cell is written. With concurrent linking, the first store wins and every
      // caller gets that stored entry.
      Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
      return Linkage.cells.get(cell);
    }

    Object get() {
      if (error != null) {
        // The same cached error object is thrown on each call.
        throw error;
      }
      return value;
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return ((LinkageError) thrown.getCause());
      }
      // The default is IncompatibleClassChangeError. For example, an IllegalAccessException with
      // no cause becomes an IllegalAccessError caused by that exception.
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
        // arguments[2] is the expected MethodType, after the lookup and the name; a site whose
        // target has another type is rejected.
        if (!(((CallSite) made).getTarget().type().equals(arguments[2]))) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        // Errors pass through unchanged; other throwables become a BootstrapMethodError.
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
      // The unchecked cast lets a checked Throwable escape without being declared; the method
      // never returns normally.
      throw ((T) (thrown));
    }
  }
}
