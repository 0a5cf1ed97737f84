/*
 * Forwarding listener for the overflow menu button. When forwarding starts it shows the overflow
 * menu, and when it stops it hides the menu unless an open request is still posted. getPopup
 * returns the overflow popup's ListPopupWindow, or null when there is none. Each of these bodies
 * reaches the presenter through outer.this$0. Every public method and the four-argument
 * constructor go through a static invoke helper that links a CallSite once via
 * InvokeDynamicSupport and calls its target, a handle to the matching private $$robo$$ body. The
 * eleven-slot Linkage table caches the linked handles, the sites and any failures, and $$robo$init
 * runs before the constructor dispatch.
 */
package android.widget;

import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ActionMenuPresenter$OverflowMenuButton$1 extends ListPopupWindow.ForwardingListener implements ShadowedObject {
  /**
   * Per-instance data from the init call site. $$robo$init sets it once and $$robo$getData returns
   * it.
   */
  public transient Object __robo_data__;

  ActionMenuPresenter presenter;

  /**
   * Button whose this$0 every body reads. It stays null after the no-argument constructor, so the
   * bodies need an instance built with the four-argument one.
   */
  ActionMenuPresenter.OverflowMenuButton outer;

  private void $$robo$$android_widget_ActionMenuPresenter_OverflowMenuButton_1$__constructor__(final android.widget.ActionMenuPresenter.OverflowMenuButton button, final android.view.View view, final android.widget.ActionMenuPresenter presenter) {}

  /**
   * Returns null while the presenter has no mOverflowPopup. That check guards the getPopup call on
   * the next line.
   */
  private final android.widget.ListPopupWindow $$robo$$android_widget_ActionMenuPresenter_OverflowMenuButton_1$getPopup() {
    if (outer.this$0.mOverflowPopup == null) return null;

    return outer.this$0.mOverflowPopup.getPopup();
  }

  /**
   * Always reports forwarding as started after asking the presenter to show its overflow menu.
   */
  private final boolean $$robo$$android_widget_ActionMenuPresenter_OverflowMenuButton_1$onForwardingStarted() {
    outer.this$0.showOverflowMenu();
    return true;
  }

  private final boolean $$robo$$android_widget_ActionMenuPresenter_OverflowMenuButton_1$onForwardingStopped() {
    // Keep forwarding while an open request is still posted.
    if (outer.this$0.mPostedOpenRunnable != null) return false;

    // With no open request pending, the menu is hidden and forwarding is reported as stopped.
    outer.this$0.hideOverflowMenu();
    return true;
  }

  private void __constructor__(final android.widget.ActionMenuPresenter.OverflowMenuButton button, final android.view.View view, final android.widget.ActionMenuPresenter presenter) {
    $$robo$$android_widget_ActionMenuPresenter_OverflowMenuButton_1$__constructor__(button, view, presenter);
  }

  ActionMenuPresenter$OverflowMenuButton$1(final android.widget.ActionMenuPresenter.OverflowMenuButton button, final android.view.View view, final android.widget.ActionMenuPresenter presenter) {
    // The view goes to the ForwardingListener constructor. outer and presenter are assigned before
    // $$robo$init and the dispatched constructor body run.
    super(view);
    outer = button;
    this.presenter = presenter;
    $$robo$init();
    invokeConstructor(this, button, view, presenter);
  }

  /**
   * Goes through the call site in slot 3, which targets the handle in slot 4.
   */
  @Override
  public ListPopupWindow getPopup() { return invokeGetPopup(this); }

  /**
   * Goes through slot 5, which targets the handle in slot 6.
   */
  @Override
  public boolean onForwardingStarted() { return invokeOnForwardingStarted(this); }

  /**
   * Goes through slot 7, which targets the handle in slot 8.
   */
  @Override
  public boolean onForwardingStopped() { return invokeOnForwardingStopped(this); }

  /**
   * Leaves outer and presenter null and only sets the per-instance data.
   */
  public ActionMenuPresenter$OverflowMenuButton$1() {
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
   * Links slot 0 on first use with ctorSig, (instance, button, view, presenter)void, and the slot
   * 2 target. After that, each call fetches the site's current target and invokes it with exactly
   * those four static types. A cached LinkageError is rethrown instead.
   */
  private static void invokeConstructor(ActionMenuPresenter$OverflowMenuButton$1 instance, ActionMenuPresenter.OverflowMenuButton button, View view, ActionMenuPresenter presenter) {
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
      target.invokeExact(instance, button, view, presenter);
    } catch (Throwable t) {
      throw Linkage.softly(t);
    }
  }

  /**
   * Resolves InvokeDynamicSupport.bootstrap once into slot 1. Its (Lookup, String, MethodType,
   * MethodHandle, int) parameters line up with the arguments each site call passes.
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
    return MethodType.methodType(void.class, ActionMenuPresenter$OverflowMenuButton$1.class, android.widget.ActionMenuPresenter.OverflowMenuButton.class, android.view.View.class, android.widget.ActionMenuPresenter.class);
  }

  private static java.lang.invoke.MethodHandle c$__constructor__() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial prepends the receiver to (OverflowMenuButton, View,
        // ActionMenuPresenter)void. The result equals ctorSig, which site checks against the
        // returned target.
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ActionMenuPresenter$OverflowMenuButton$1.class, "$$robo$$android_widget_ActionMenuPresenter_OverflowMenuButton_1$__constructor__", MethodType.methodType(void.class, android.widget.ActionMenuPresenter.OverflowMenuButton.class, android.view.View.class, android.widget.ActionMenuPresenter.class), ActionMenuPresenter$OverflowMenuButton$1.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    }

    return (MethodHandle) linked.get();
  }

  private static android.widget.ListPopupWindow invokeGetPopup(ActionMenuPresenter$OverflowMenuButton$1 instance) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrap(), MethodHandles.lookup(), "getPopup", getPopupSig(), c$getPopup(), 0), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(3, null, e);
      }
    }

    try {
      MethodHandle target = ((CallSite) linked.get()).getTarget();
      // The cast fixes the invokeExact call type at (instance)ListPopupWindow. That must match
      // getPopupSig, or invokeExact throws WrongMethodTypeException, which softly passes on.
      return (android.widget.ListPopupWindow) target.invokeExact(instance);
    } catch (Throwable t) {
      throw Linkage.softly(t);
    }
  }

  private static java.lang.invoke.MethodType getPopupSig() {
    return MethodType.methodType(android.widget.ListPopupWindow.class, ActionMenuPresenter$OverflowMenuButton$1.class);
  }

  private static java.lang.invoke.MethodHandle c$getPopup() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        // The handle type ()ListPopupWindow becomes (instance)ListPopupWindow once the receiver is
        // prepended, which matches getPopupSig.
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ActionMenuPresenter$OverflowMenuButton$1.class, "$$robo$$android_widget_ActionMenuPresenter_OverflowMenuButton_1$getPopup", MethodType.methodType(android.widget.ListPopupWindow.class), ActionMenuPresenter$OverflowMenuButton$1.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(4, null, e);
      }
    }

    return (MethodHandle) linked.get();
  }

  private static boolean invokeOnForwardingStarted(ActionMenuPresenter$OverflowMenuButton$1 instance) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrap(), MethodHandles.lookup(), "onForwardingStarted", forwardingSig(), c$onForwardingStarted(), 0), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(5, null, e);
      }
    }

    try {
      MethodHandle target = ((CallSite) linked.get()).getTarget();
      // The (boolean) cast keeps the call type at (instance)boolean, matching forwardingSig.
      return (boolean) target.invokeExact(instance);
    } catch (Throwable t) {
      throw Linkage.softly(t);
    }
  }

  /**
   * Shared by onForwardingStarted and onForwardingStopped, since both bodies take only the
   * receiver and return boolean.
   */
  private static java.lang.invoke.MethodType forwardingSig() {
    return MethodType.methodType(boolean.class, ActionMenuPresenter$OverflowMenuButton$1.class);
  }

  private static java.lang.invoke.MethodHandle c$onForwardingStarted() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(ActionMenuPresenter$OverflowMenuButton$1.class, "$$robo$$android_widget_ActionMenuPresenter_OverflowMenuButton_1$onForwardingStarted", MethodType.methodType(boolean.class), ActionMenuPresenter$OverflowMenuButton$1.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(6, null, e);
      }
    }

    return (MethodHandle) linked.get();
  }

  private static boolean invokeOnForwardingStopped(ActionMenuPresenter$OverflowMenuButton$1 instance) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        // Same as onForwardingStarted apart from the slot numbers (7 and 8) and the target method.
        linked = Linkage.keep(7, Linkage.site(bootstrap(), MethodHandles.lookup(), "onForwardingStopped", forwardingSig(), c$onForwardingStopped(), 0), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(7, null, e);
      }
    }

    try {
      MethodHandle target = ((CallSite) linked.get()).getTarget();
      return (boolean) target.invokeExact(instance);
    } catch (Throwable t) {
      throw Linkage.softly(t);
    }
  }

  private static java.lang.invoke.MethodHandle c$onForwardingStopped() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        // The handle type ()boolean gains the receiver and so matches forwardingSig.
        linked = Linkage.keep(8, MethodHandles.lookup().findSpecial(ActionMenuPresenter$OverflowMenuButton$1.class, "$$robo$$android_widget_ActionMenuPresenter_OverflowMenuButton_1$onForwardingStopped", MethodType.methodType(boolean.class), ActionMenuPresenter$OverflowMenuButton$1.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(8, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(8, null, e);
      }
    }

    return (MethodHandle) linked.get();
  }

  private static java.lang.Object initializeData(ActionMenuPresenter$OverflowMenuButton$1 instance) {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        // The init site gets only the lookup, name and type. The args[2] that site compares
        // against is initializingSig.
        linked = Linkage.keep(9, Linkage.site(bootstrapInit(), MethodHandles.lookup(), "initializing", initializingSig()), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(9, null, e);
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
   * Slot 10 holds the three-parameter bootstrap variant, used only by initializeData.
   */
  private static MethodHandle bootstrapInit() {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try {
        linked = Linkage.keep(10, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class)), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(10, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(10, null, e);
      }
    }

    return (MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType initializingSig() {
    return MethodType.methodType(java.lang.Object.class, ActionMenuPresenter$OverflowMenuButton$1.class);
  }

  /**
   * Slot table filled on demand: 0 is the constructor site, 1 the bootstrap handle and 2 the
   * constructor target. 3 and 4 are the getPopup site and target, 5 and 6 the onForwardingStarted
   * pair, and 7 and 8 the onForwardingStopped pair. 9 is the init site and 10 the init bootstrap
   * handle. Each slot holds a value or the LinkageError raised while linking it.
   */
  private final static class Linkage {
    final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(11);

    final Object value;

    final LinkageError t;

    Linkage(Object value, LinkageError t) {
      this.value = value;
      this.t = t;
    }

    static Linkage keep(int i, Object v, LinkageError t) {
      // When threads race, the first Linkage stored wins and every caller gets that stored entry
      // back, so a slot never changes once set.
      cells.compareAndSet(i, null, new Linkage(v, t));
      return cells.get(i);
    }

    Object get() {
      if (t != null) {
        // Rethrowing the cached error means a slot whose linking failed is never retried.
        throw t;
      }

      return value;
    }

    /**
     * Accepts only a CallSite whose target type equals args[2]. Errors propagate unchanged, and
     * any other throwable, including the ClassCastException and WrongMethodTypeException raised
     * here, becomes a BootstrapMethodError, which callers cache as a LinkageError.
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
     * Converts a reflective exception into a LinkageError. An existing LinkageError cause is
     * returned as is. Otherwise the exception type picks IllegalAccessError, NoSuchMethodError or
     * NoSuchFieldError, with IncompatibleClassChangeError for any other type.
     */
    static LinkageError failure(ReflectiveOperationException t) {
      if (t.getCause() instanceof LinkageError) {
        return (LinkageError) t.getCause();
      }

      LinkageError e = new IncompatibleClassChangeError(t.getMessage());
      if (t instanceof IllegalAccessException) e = new IllegalAccessError(t.getMessage());
      if (t instanceof NoSuchMethodException) e = new NoSuchMethodError(t.getMessage());
      if (t instanceof NoSuchFieldException) e = new NoSuchFieldError(t.getMessage());

      // The new error's cause is the original cause when present, else the reflective exception
      // itself.
      e.initCause(t.getCause() != null ? t.getCause() : t);
      return e;
    }

    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException softly(Throwable t) throws T {
      // Returning RuntimeException lets callers write throw Linkage.softly(t). The method itself
      // never returns.
      throw (T) t;
    }
  }
}
