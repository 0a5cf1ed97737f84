/*
 * Removes a finished animation from the outer presenter's mRunningItemAnimations list when that
 * animation ends. The public constructor and onAnimationEnd do not run their logic directly. Each
 * hands off to a static invoke helper that links a CallSite once through Robolectric's
 * InvokeDynamicSupport bootstrap and then calls that site's current target, which is given a
 * handle to the matching private $$robo$$ method. The nested Linkage table caches the resolved
 * handles, the call sites and any linkage failure, and keeps only the first stored result for each
 * slot. Construction runs $$robo$init before the dispatched constructor so __robo_data__ is set
 * first.
 */
package android.widget;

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

public class ActionMenuPresenter$5 extends AnimatorListenerAdapter implements ShadowedObject {
  /**
   * Per-instance data returned by the init call site. $$robo$init sets it once and $$robo$getData
   * returns it. Being transient keeps it out of Java serialization.
   */
  public transient Object __robo_data__;

  /**
   * Presenter whose running-animation list gets trimmed. The one-argument constructor sets it and
   * the no-argument constructor leaves it null, so onAnimationEnd needs an instance built with the
   * former.
   */
  ActionMenuPresenter outer;

  /**
   * Target of the constructor call site. Its body is empty because the constructor below assigns
   * outer before dispatching here.
   */
  private void $$robo$$android_widget_ActionMenuPresenter_5$__constructor__(final android.widget.ActionMenuPresenter presenter) {}

  /**
   * Body behind onAnimationEnd. It matches by reference identity, not equals, so only the
   * ItemAnimationInfo holding this exact Animator is dropped. If nothing matches, the list is left
   * unchanged.
   */
  private final void $$robo$$android_widget_ActionMenuPresenter_5$onAnimationEnd(final android.animation.Animator animator) {
    // Iterate over the list of animations
    for (int j = 0; j < outer.mRunningItemAnimations.size(); j++) {
      final ActionMenuPresenter.ItemAnimationInfo info = (ActionMenuPresenter.ItemAnimationInfo) outer.mRunningItemAnimations.get(j);
      if (info.animator == animator) {
        // Remove anim from list
        outer.mRunningItemAnimations.remove(j);
        // Stop after the first removal. remove(j) shifts later entries down, so at most one entry
        // is removed per call. Example: with entries [a, b, c] and b's animator ending, index 1 is
        // removed and [a, c] remains.
        break;
      }
    }
  }

  private void __constructor__(final android.widget.ActionMenuPresenter presenter) {
    $$robo$$android_widget_ActionMenuPresenter_5$__constructor__(presenter);
  }

  ActionMenuPresenter$5(final android.widget.ActionMenuPresenter presenter) {
    super();
    outer = presenter;
    // Runs before invokeConstructor so __robo_data__ is already set when the constructor call site
    // is linked and invoked.
    $$robo$init();
    invokeConstructor(this, presenter);
  }

  /**
   * Goes through the cached call site in slot 3 instead of running the removal loop inline.
   */
  @Override
  public void onAnimationEnd(final android.animation.Animator animator) { invokeOnAnimationEnd(this, animator); }

  /**
   * Leaves outer null and only initializes the per-instance data.
   */
  public ActionMenuPresenter$5() {
    $$robo$init();
  }

  @Override
  protected void $$robo$init() {
    // The null check keeps the first value if $$robo$init is called more than once.
    if (__robo_data__ == null) {
      __robo_data__ = initializeData(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * On first use, slot 0 is linked from the bootstrap handle (slot 1), the lookup, the name,
   * ctorSig, the target handle (slot 2) and a trailing 0. A LinkageError raised while linking is
   * cached, so every later call rethrows it through get.
   */
  private static void invokeConstructor(ActionMenuPresenter$5 instance, ActionMenuPresenter presenter) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrap(), MethodHandles.lookup(), "__constructor__", ctorSig(), c$__constructor__(), 0), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(0, null, e);
      }
    }

    try {
      MethodHandle target = ((CallSite) linked.get()).getTarget();
      // invokeExact needs the static types (ActionMenuPresenter$5, ActionMenuPresenter)void to
      // equal the target's type, which site has already checked against ctorSig. Anything the
      // target throws is rethrown unchanged by softly.
      target.invokeExact(instance, presenter);
    } catch (Throwable t) {
      throw Linkage.softly(t);
    }
  }

  /**
   * Resolves InvokeDynamicSupport.bootstrap once. Its parameters (Lookup, String, MethodType,
   * MethodHandle, int) match the order of the arguments passed to site. failure turns a reflective
   * error into the matching LinkageError, which is then cached.
   */
  private static MethodHandle bootstrap() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class)), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }

    return (MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType ctorSig() {
    return MethodType.methodType(void.class, ActionMenuPresenter$5.class, android.widget.ActionMenuPresenter.class);
  }

  private static java.lang.invoke.MethodHandle c$__constructor__() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // Using findSpecial with this class as caller binds the private method without virtual
        // dispatch and prepends the receiver. So (ActionMenuPresenter)void becomes
        // (ActionMenuPresenter$5, ActionMenuPresenter)void, which equals ctorSig.
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ActionMenuPresenter$5.class, "$$robo$$android_widget_ActionMenuPresenter_5$__constructor__", MethodType.methodType(void.class, android.widget.ActionMenuPresenter.class), ActionMenuPresenter$5.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    }

    return (MethodHandle) linked.get();
  }

  private static void invokeOnAnimationEnd(ActionMenuPresenter$5 instance, Animator animator) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        // Same linking steps as the constructor, using onAnimationEndSig and the handle from slot
        // 4.
        linked = Linkage.keep(3, Linkage.site(bootstrap(), MethodHandles.lookup(), "onAnimationEnd", onAnimationEndSig(), c$onAnimationEnd(), 0), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(3, null, e);
      }
    }

    try {
      MethodHandle target = ((CallSite) linked.get()).getTarget();
      target.invokeExact(instance, animator);
    } catch (Throwable t) {
      throw Linkage.softly(t);
    }
  }

  private static java.lang.invoke.MethodType onAnimationEndSig() {
    return MethodType.methodType(void.class, ActionMenuPresenter$5.class, Animator.class);
  }

  private static java.lang.invoke.MethodHandle c$onAnimationEnd() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ActionMenuPresenter$5.class, "$$robo$$android_widget_ActionMenuPresenter_5$onAnimationEnd", MethodType.methodType(void.class, Animator.class), ActionMenuPresenter$5.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(4, null, e);
      }
    }

    return (MethodHandle) linked.get();
  }

  private static java.lang.Object initializeData(ActionMenuPresenter$5 instance) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        // The init site gets only the lookup, name and type, so the args[2] that site checks is
        // initializingSig.
        linked = Linkage.keep(5, Linkage.site(bootstrapInit(), MethodHandles.lookup(), "initializing", initializingSig()), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(5, null, e);
      }
    }

    try {
      MethodHandle target = ((CallSite) linked.get()).getTarget();
      return (Object) target.invokeExact(instance);
    } catch (Throwable t) {
      throw Linkage.softly(t);
    }
  }

  /**
   * Slot 6 holds the three-parameter bootstrap variant, used only by initializeData.
   */
  private static MethodHandle bootstrapInit() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class)), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(6, null, e);
      }
    }

    return (MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType initializingSig() {
    return MethodType.methodType(java.lang.Object.class, ActionMenuPresenter$5.class);
  }

  /**
   * Slot table filled on demand. Indexes 0 to 6 hold, in order: the constructor site, the
   * bootstrap handle, the constructor target, the onAnimationEnd site, its target, the init site
   * and the init bootstrap handle. Each slot stores either a value or the LinkageError that
   * linking raised.
   */
  final private static class Linkage {
    final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);

    final Object value;

    final LinkageError t;

    Linkage(Object value, LinkageError t) {
      this.value = value;
      this.t = t;
    }

    static Linkage keep(int i, Object v, LinkageError t) {
      // compareAndSet keeps the first Linkage stored when threads race. A thread that loses
      // returns the winner's entry, so every caller sees one result per slot, whether success or
      // failure.
      cells.compareAndSet(i, null, new Linkage(v, t));
      return cells.get(i);
    }

    Object get() {
      if (t != null) {
        // A cached failure is rethrown on every access, so a slot that failed once is never linked
        // again.
        throw t;
      }

      return value;
    }

    /**
     * Runs a bootstrap handle and accepts only a CallSite whose target type equals args[2], the
     * requested MethodType. Errors pass through unchanged. Any other throwable is wrapped in
     * BootstrapMethodError, which is a LinkageError, so the callers catch and cache it.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }

        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }

        return result;
      } catch (Error t) {
        throw t;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }

        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error t) {
        throw t;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Maps a reflective lookup exception to a LinkageError. If the cause is already a LinkageError
     * it is returned. Otherwise NoSuchMethodException gives NoSuchMethodError,
     * IllegalAccessException gives IllegalAccessError, NoSuchFieldException gives
     * NoSuchFieldError, and anything else gives IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException t) {
      if (t.getCause() instanceof LinkageError) {
        return (LinkageError) t.getCause();
      }

      LinkageError e = new IncompatibleClassChangeError(t.getMessage());
      if (t instanceof IllegalAccessException) e = new IllegalAccessError(t.getMessage());
      if (t instanceof NoSuchMethodException) e = new NoSuchMethodError(t.getMessage());
      if (t instanceof NoSuchFieldException) e = new NoSuchFieldError(t.getMessage());

      // The new error's cause is the original cause when there is one, else the reflective
      // exception itself.
      e.initCause(t.getCause() != null ? t.getCause() : t);
      return e;
    }

    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException softly(Throwable t) throws T {
      // The RuntimeException return type lets callers write throw Linkage.softly(t). The method
      // itself never returns.
      throw (T) t;
    }
  }
}
