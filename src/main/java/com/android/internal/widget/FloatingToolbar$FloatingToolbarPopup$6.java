/*
 * Listens for an animation's end and then dismisses the outer popup's window and removes every
 * view from its content container. The constructor and onAnimationEnd both reach their real bodies
 * through call sites linked by Robolectric's InvokeDynamicSupport. Construction stores the outer
 * popup first, then $$robo$init fetches per-instance data from the "initializing" call site, then
 * callConstructor runs the empty private constructor body. onAnimationEnd forwards to
 * callOnAnimationEnd, whose call site is bootstrapped with a special handle to the private method
 * holding the dismiss logic. Each resolved handle, call site or linkage error sits in one slot (0
 * to 6) of the static Linkage.cells array, shared by all instances.
 */
package com.android.internal.widget;

import android.animation.Animator;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;

public class FloatingToolbar$FloatingToolbarPopup$6 extends android.animation.AnimatorListenerAdapter implements org.robolectric.internal.bytecode.ShadowedObject {
  /**
   * Popup acted on when the animation ends; the no-argument constructor leaves it null.
   */
  FloatingToolbar.FloatingToolbarPopup outer;



  /**
   * Data from the "initializing" call site; transient, so Java serialization skips it.
   */
  public transient java.lang.Object __robo_data__;
  /**
   * outer is assigned before $$robo$init and the dispatched constructor body run, so both already
   * see it.
   */
  FloatingToolbar$FloatingToolbarPopup$6(FloatingToolbar.FloatingToolbarPopup outer) {
    super();
    this.outer = outer;
    $$robo$init();
    callConstructor(this, outer);
  }

  /**
   * Sets up only the per-instance data: outer stays null and the dispatched constructor body is
   * not run.
   */
  public FloatingToolbar$FloatingToolbarPopup$6() {
    $$robo$init();
  }

  @Override
  public void onAnimationEnd(Animator animator) {
    callOnAnimationEnd(this, animator);
  }

  @Override
  protected void $$robo$init() {
    // The null check means a second call, from either constructor path, keeps the data obtained
    // first.
    if (__robo_data__ == null) __robo_data__ = callInit(this);
  }

  @Override public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }
  /**
   * Slot 0 is linked lazily on first use; a LinkageError is stored rather than retried, so every
   * later construction rethrows that same error. The trailing 0 fills the int parameter that
   * bootstrapType declares last.
   */
  private static void callConstructor(FloatingToolbar$FloatingToolbarPopup$6 receiver, final FloatingToolbar.FloatingToolbarPopup outer) {
  Linkage linkage = Linkage.cells.get(0);if (linkage == null)
  try {
  linkage = Linkage.store(0, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
  } catch (LinkageError error) {
  linkage = Linkage.store(0, null, error);
  }
  try {
  // get() throws any stored linkage error; getTarget is read on every call, so a retargeted call
  // site takes effect.
  final MethodHandle handle = ((CallSite)linkage.get()).getTarget();
  handle.invokeExact(receiver, outer);
  }  catch (Throwable t) {
    // rethrow throws any Throwable unchanged, checked ones included, without wrapping; its return
    // type only lets this line be written as a throw.
    throw Linkage.rethrow(t);
  }
}



/**
 * Slot 1: resolves the static InvokeDynamicSupport.bootstrap; a reflective failure becomes a
 * stored LinkageError via toLinkageError.
 */
private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);

    if (linkage == null) {
      try {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        MethodType methodType = bootstrapType();

        linkage = Linkage.store(1, lookup.findStatic(InvokeDynamicSupport.class, "bootstrap", methodType), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.store(1, null, Linkage.toLinkageError(e));
      } catch (LinkageError e) {
        linkage = Linkage.store(1, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapType() {
    // Order matches the arguments callConstructor and callOnAnimationEnd pass to createCallSite:
    // lookup, name, type, target handle, int.
    Class[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class, };
    return MethodType.methodType(CallSite.class, parameterTypes);
  }

  /**
   * The receiver is the first parameter because the call site is invoked with the instance passed
   * explicitly; createCallSite requires the linked target to have exactly this type.
   */
  private static MethodType constructorType() {
    Class[] parameterTypes = {FloatingToolbar$FloatingToolbarPopup$6.class, FloatingToolbar.FloatingToolbarPopup.class, };
    return MethodType.methodType(void.class, parameterTypes);
  }

  private void __constructor__(FloatingToolbar.FloatingToolbarPopup outer) {
    $$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarPopup_6$__constructor__(outer);
  }

  private void $$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarPopup_6$__constructor__(FloatingToolbar.FloatingToolbarPopup outer) {
  }

  /**
   * Slot 2: findSpecial with this class as caller binds the private body without virtual dispatch
   * and prepends the receiver, giving (Popup$6, FloatingToolbarPopup)void to match
   * constructorType.
   */
  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);

    if (linkage == null) {
      try {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        MethodType methodType = specialConstructorType();

        linkage = Linkage.store(2, lookup.findSpecial(FloatingToolbar$FloatingToolbarPopup$6.class, "$$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarPopup_6$__constructor__", methodType, FloatingToolbar$FloatingToolbarPopup$6.class), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.store(2, null, Linkage.toLinkageError(e));
      } catch (LinkageError e) {
        linkage = Linkage.store(2, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * Leaves out the receiver because findSpecial adds it to the resolved handle's type.
   */
  private static MethodType specialConstructorType() {
    Class[] parameterTypes = {FloatingToolbar.FloatingToolbarPopup.class, };
    return MethodType.methodType(void.class, parameterTypes);
  }


    /**
     * Same lazy-link-then-invoke pattern as callConstructor, using slot 3 and the onAnimationEnd
     * handle.
     */
    private static void callOnAnimationEnd(FloatingToolbar$FloatingToolbarPopup$6 receiver, final android.animation.Animator  animator) {
    Linkage linkage = Linkage.cells.get(3);if (linkage == null)
    try {
    linkage = Linkage.store(3, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "onAnimationEnd", onAnimationEndType(), onAnimationEndHandle(), 0), null);
    } catch (LinkageError error) {
    linkage = Linkage.store(3, null, error);
    }
    try {
    final MethodHandle handle = ((CallSite)linkage.get()).getTarget();
    handle.invokeExact(receiver, animator);
    }  catch (Throwable t) {
    throw Linkage.rethrow(t);
    }
    }






  private static MethodType onAnimationEndType() {
    Class[] parameterTypes = {FloatingToolbar$FloatingToolbarPopup$6.class, android.animation.Animator.class, };
    return MethodType.methodType(void.class, parameterTypes);
  }

  /**
   * Real listener body, reached only through slot 3's call site: the window is dismissed first and
   * its content container is emptied after. Throws NullPointerException if outer is null.
   */
  private final void $$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarPopup_6$onAnimationEnd(android.animation.Animator  animation) {
      this.outer.mPopupWindow.dismiss();
      this.outer.mContentContainer.removeAllViews();
  }

  /**
   * Slot 4: special handle to the private body above, typed (Popup$6, Animator)void once
   * findSpecial adds the receiver.
   */
  private static MethodHandle onAnimationEndHandle() {
    Linkage linkage = Linkage.cells.get(4);

    if (linkage == null) {
      try {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        MethodType methodType = specialOnAnimationEndType();

        linkage = Linkage.store(4, lookup.findSpecial(FloatingToolbar$FloatingToolbarPopup$6.class, "$$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarPopup_6$onAnimationEnd", methodType, FloatingToolbar$FloatingToolbarPopup$6.class), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.store(4, null, Linkage.toLinkageError(e));
      } catch (LinkageError e) {
        linkage = Linkage.store(4, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType specialOnAnimationEndType() {
    Class[] parameterTypes = {android.animation.Animator.class, };
    return MethodType.methodType(void.class, parameterTypes);
  }

  /**
   * Slot 5: bootstrapped by bootstrapInit with only lookup, name and type, so args[2] in
   * createCallSite is initType. The returned object becomes __robo_data__.
   */
  private static java.lang.Object callInit(FloatingToolbar$FloatingToolbarPopup$6 receiver) {
    final MethodType methodType = initType();
    Linkage linkage = Linkage.cells.get(5);

    if (linkage == null) {
      try {
        linkage = Linkage.store(5, Linkage.createCallSite(initHandle(), MethodHandles.lookup(), "initializing", methodType), null);
      } catch (LinkageError error) {
        linkage = Linkage.store(5, null, error);
      }
    }
    try {
      final MethodHandle handle = ((CallSite) linkage.get()).getTarget();
      return (java.lang.Object) handle.invokeExact(receiver);
    } catch (Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  /**
   * Slot 6: resolves InvokeDynamicSupport.bootstrapInit with the three-parameter type from
   * bootstrapInitType.
   */
  private static MethodHandle initHandle() {
    Linkage linkage = Linkage.cells.get(6);

    if (linkage == null) {
      try {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        MethodType methodType = bootstrapInitType();

        linkage = Linkage.store(6, lookup.findStatic(InvokeDynamicSupport.class, "bootstrapInit", methodType), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.store(6, null, Linkage.toLinkageError(e));
      } catch (LinkageError e) {
        linkage = Linkage.store(6, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapInitType() {
    Class[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class, };
    return MethodType.methodType(CallSite.class, parameterTypes);
  }

  private static MethodType initType() {
    Class[] parameterTypes = {FloatingToolbar$FloatingToolbarPopup$6.class, };
    return MethodType.methodType(java.lang.Object.class, parameterTypes);
  }


    // Caches each linked call site or handle, or the linkage error, once per slot.
    private static final class Linkage {
    /**
     * Seven slots, indexes 0 to 6, one per handle or call site used above.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray(7);

    final java.lang.Object value;

    final java.lang.LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet installs only into an empty slot and the slot's current content is returned.
     * For example, if two threads both link slot 3, the first store wins and the second thread
     * gets and uses the first one's Linkage, dropping its own.
     */
    static Linkage store(int index, java.lang.Object value, java.lang.LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));

      return cells.get(index);
    }

    /**
     * Replays a cached failure on every call instead of relinking.
     */
    java.lang.Object get() {
      if (error != null) { throw error; }

      return value;
    }

    /**
     * Invokes the bootstrap with args and requires a CallSite whose target type equals args[2].
     * Errors pass through as they are; any other Throwable, including the ClassCastException and
     * WrongMethodTypeException thrown here, becomes a BootstrapMethodError.
     */
    static java.lang.Object createCallSite(MethodHandle bsm, java.lang.Object... args) {
      try {
        java.lang.Object cs = bsm.invokeWithArguments(args);

        if (!(cs instanceof CallSite)) { throw new ClassCastException(); }

        if (!((CallSite) cs).getTarget().type().equals(args[2])) { throw new WrongMethodTypeException(); }

          return cs;
      } catch (java.lang.Error e) {
        throw e;
      } catch (java.lang.Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Rejects a bootstrap with fewer than two parameters or whose first is not a Lookup. The
     * result passes through an identity handle of class args[2], so a value of the wrong type
     * throws ClassCastException, wrapped in BootstrapMethodError.
     */
    static java.lang.Object createConstant(MethodHandle bsm, java.lang.Object... args) {
      try {
        if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }

        java.lang.Object value = bsm.invokeWithArguments(args);
        return MethodHandles.identity((java.lang.Class) args[2]).invoke(value);
      } catch (java.lang.Error e) {
        throw e;
      } catch (java.lang.Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Returns e's cause if it is already a LinkageError. Otherwise maps IllegalAccessException,
     * NoSuchMethodException and NoSuchFieldException to the matching Error, or to
     * IncompatibleClassChangeError. The cause is set to e's cause, or to e when that is null.
     */
    static java.lang.LinkageError toLinkageError(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }

      LinkageError result = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        result = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(e.getMessage());
      }
      result.initCause(e.getCause() == null ? e : e.getCause());
      return result;
    }

    static <T extends java.lang.Throwable> java.lang.RuntimeException rethrow(java.lang.Throwable t) throws T {
      throw (T) t;
    }
  }
}
