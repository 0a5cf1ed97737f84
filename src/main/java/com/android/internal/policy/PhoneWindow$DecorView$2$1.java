/*
 * Listens to an animation of the decor view's primary action-mode view. On start it makes that
 * view visible; on end it restores full opacity and clears the stored fade animator reference.
 * Each Animator callback, and the constructor that takes the outer object, does not run its body
 * directly. Instead it goes through a lazily linked java.lang.invoke call site, bootstrapped by
 * Robolectric's InvokeDynamicSupport and given a direct handle to the matching private body.
 * Linked call sites, method handles and linking errors are cached per slot in Linkage.cells, so
 * each slot is resolved once and reused.
 */
package com.android.internal.policy;

import android.animation.Animator;
import android.view.View;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class PhoneWindow$DecorView$2$1 implements Animator.AnimatorListener, ShadowedObject {

      /**
       * Enclosing object whose this$1 field leads to mPrimaryActionModeView and mFadeAnim; if it
       * is null, the start and end bodies throw NullPointerException.
       */
      PhoneWindow$DecorView$2 outer;

    /**
     * outer is assigned before the call-site constructor runs, so the callback bodies can reach
     * outer.this$1 however the call is routed.
     */
    PhoneWindow$DecorView$2$1(PhoneWindow$DecorView$2 aThis){
        outer = aThis;
        // Per-instance data is fetched before the constructor call site runs, so whatever that
        // site reaches already finds __robo_data__ set.
        $$robo$init();
        // Runs the constructor body through call-site slot 0. That body is empty, so the visible
        // work of construction is the two lines above.
        invokeConstructor(this, aThis);
    }

    private void $$robo$$com_android_internal_policy_PhoneWindow_DecorView_2_1$__constructor__(PhoneWindow$DecorView$2 aThis) {
    }

    private void __constructor__(PhoneWindow$DecorView$2 aThis) {
        $$robo$$com_android_internal_policy_PhoneWindow_DecorView_2_1$__constructor__(aThis);
    }

    
        @Override
    public void onAnimationStart(Animator animation) {
        // Dispatches through call-site slot 3 rather than calling the private body directly. The
        // bootstrap receives the body's handle and supplies the target, whose type must be
        // (PhoneWindow$DecorView$2$1, Animator)void.
        callOnAnimationStart(this , animation);}

    private final void $$robo$$com_android_internal_policy_PhoneWindow_DecorView_2_1$onAnimationStart(Animator animation) {
        // Makes the view visible when the animation begins, so the animated change is seen from
        // its first frame rather than only after it ends.
        outer.this$1.mPrimaryActionModeView.setVisibility(View.VISIBLE);
    }

    

        @Override
    public void onAnimationEnd(Animator animation) {
        // Dispatches through call-site slot 5, linked the same way as the start callback.
        callOnAnimationEnd(this , animation);}

    private final void $$robo$$com_android_internal_policy_PhoneWindow_DecorView_2_1$onAnimationEnd(Animator animation) {
        // Forces full opacity whatever alpha the animator last applied. Android's Animator also
        // calls onAnimationEnd after onAnimationCancel, so a cancelled animation still leaves the
        // view opaque.
        outer.this$1.mPrimaryActionModeView.setAlpha(1f);
        // Clears the stored animator reference once the animation is over, on normal end and after
        // cancel alike.
        outer.this$1.mFadeAnim = null;
    }

    

        @Override
    public void onAnimationCancel(Animator animation) {
        // Dispatches through call-site slot 7; the body is empty, so cleanup for a cancel happens
        // in the end callback.
        callOnAnimationCancel(this , animation);}

    private final void $$robo$$com_android_internal_policy_PhoneWindow_DecorView_2_1$onAnimationCancel(Animator animation) {
    }

    

        @Override
    public void onAnimationRepeat(Animator animation) {
        // Dispatches through call-site slot 9; the body is empty, so repeats change nothing.
        callOnAnimationRepeat(this , animation);}

    private final void $$robo$$com_android_internal_policy_PhoneWindow_DecorView_2_1$onAnimationRepeat(Animator animation) {
    }

      
    /**
     * Holds what the initializing call site returned for this instance. It is transient, so Java
     * serialization skips it; null means not yet initialized.
     */
    public transient java.lang.Object __robo_data__;
    public PhoneWindow$DecorView$2$1() {
        // Only per-instance data is set here. This constructor neither assigns outer nor passes
        // through the constructor call site, so outer stays null.
        $$robo$init();
    }

    protected void $$robo$init() {
    // The null check makes repeated calls harmless: later calls keep the first result. If the call
    // site returned null, the next call tries again.
    if (__robo_data__ == null) {
    __robo_data__ = callInitializing(this);
    }
}
    /**
     * Returns the object stored by $$robo$init, as ShadowedObject requires; it is null if
     * initialization has not run or returned null.
     */
    public java.lang.Object $$robo$getData() {
    return __robo_data__;
}
    /**
     * Cached result for one call-site or handle slot: either the linked value or the LinkageError
     * that linking raised.
     */
    private final static class Linkage {
        /**
         * Thirteen slots, indexes 0 to 12, one per call site or method handle resolved below; each
         * slot is filled at most once.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(13);
        final java.lang.Object value;
        final LinkageError error;
        Linkage(java.lang.Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static Linkage keep(int cell, java.lang.Object value, LinkageError error) {
            // compareAndSet fills only an empty slot. When two threads link the same slot at once,
            // the first stored Linkage wins and both get it back, so every caller uses the same
            // call site.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        java.lang.Object get() {
            // A cached linking failure is rethrown on every later use, so a broken slot fails the
            // same way each time instead of relinking.
            if (error != null) { throw error; }
            return value;
        }
        /**
         * Calls the bootstrap with args laid out as lookup, name, MethodType, then any extras. The
         * result must be a CallSite whose target type equals args[2] exactly, because callers
         * invoke it with invokeExact.
         */
        static java.lang.Object link(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
            try {
                 final java.lang.Object result;
                 result = bootstrap.invokeWithArguments(args);
                 if ( ! (result instanceof java.lang.invoke.CallSite) ) {
                     throw new java.lang.ClassCastException();
                }
                 if ( ! ((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2]) ) {
                     throw new java.lang.invoke.WrongMethodTypeException();
                }
                 return result;
            } catch (final java.lang.Error e) {
                                 // Errors, including any LinkageError, pass through unchanged so
                                 // callers can cache them as they are.
                                 throw e;
            } catch (final java.lang.Throwable e) {
                                 // Any other throwable is wrapped in BootstrapMethodError, a
                                 // LinkageError that the callers' catch blocks store in the slot.
                                 throw new java.lang.BootstrapMethodError(e);
            }
        }
        static java.lang.Object linkConstant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
            try {
                 if ( bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class ) {
                     throw new java.lang.BootstrapMethodError();
                }
                 return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (final java.lang.Error e) {
                 throw e;
            } catch (final java.lang.Throwable e) {
                 throw new java.lang.BootstrapMethodError(e);
            }
        }
        /**
         * Maps a reflective lookup failure to the matching LinkageError. For example, a
         * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
         * exception. An exception whose cause is already a LinkageError yields that cause as is.
         */
        static LinkageError failure(final java.lang.ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            // IncompatibleClassChangeError is the default for any other
            // ReflectiveOperationException; the checks below replace it for three specific
            // subtypes.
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
            // The new error's cause is the exception's own cause when present, otherwise the
            // exception itself, so the lookup detail is kept.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable e) throws T  {
            throw (T) e;
        }
    }
      private static void invokeConstructor(final PhoneWindow$DecorView$2$1 aThis, final PhoneWindow$DecorView$2 aParam) {
        // A slot already filled is used as it is; only an empty slot triggers linking.
        Linkage l = Linkage.cells.get(0);
        if (l == null) {
          try {
            // The bootstrap gets the name __constructor__, the type (this class,
            // PhoneWindow$DecorView$2)void, the empty body's handle and the int 0. Failures from
            // bootstrapHandle or constructorHandle surface as LinkageError and are cached here as
            // well.
            l = Linkage.keep(0, Linkage.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), Integer.valueOf("0")), null);
          } catch (final LinkageError ex) {
            l = Linkage.keep(0, null, ex);
          }
        }
        // invokeExact needs static argument types that match the target exactly. aThis and aParam
        // have the classes named in constructorType, and link has already checked the target
        // against that type.
        try {
          ((java.lang.invoke.CallSite) l.get()).getTarget().invokeExact(aThis, aParam);
        } catch (final java.lang.Throwable ex) {
          // Rethrows whatever the target threw, checked or not, without wrapping it.
          throw Linkage.<java.lang.RuntimeException>pass(ex);
        }
      }
      /**
       * Resolves InvokeDynamicSupport.bootstrap once into slot 1; the constructor and all four
       * callback sites share it.
       */
      private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage l = Linkage.cells.get(1);
        if (l == null) {
          try {
            l = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
          } catch (final java.lang.ReflectiveOperationException ex) {
            // Lookup failures are converted by failure, so the slot always caches a LinkageError.
            l = Linkage.keep(1, null, Linkage.failure(ex));
          } catch (final LinkageError ex) {
            l = Linkage.keep(1, null, ex);
          }
        }
        return ((java.lang.invoke.MethodHandle) l.get());
      }
      /**
       * Signature of bootstrap, (Lookup, String, MethodType, MethodHandle, int)CallSite, matching
       * the five arguments each link call passes.
       */
      private static java.lang.invoke.MethodType bootstrapType() {
        final java.lang.Class<?>[] t = new java.lang.Class<?>[5];
        t[0] = java.lang.invoke.MethodHandles.Lookup.class;
        t[1] = java.lang.String.class;
        t[2] = java.lang.invoke.MethodType.class;
        t[3] = java.lang.invoke.MethodHandle.class;
        t[4] = int.class;
        return (java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, t));
      }
      private static java.lang.invoke.MethodType constructorType() {
        final java.lang.Class<?>[] t = new java.lang.Class<?>[2];
        t[0] = PhoneWindow$DecorView$2$1.class;
        t[1] = PhoneWindow$DecorView$2.class;
        return (java.lang.invoke.MethodType.methodType(void.class, t));
      }
      /**
       * findSpecial, with this class as special caller, gives a handle that calls the private body
       * without virtual dispatch. It prepends the receiver, so the resulting type equals
       * constructorType even though constructorImplType omits it.
       */
      private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage l = Linkage.cells.get(2);
        if (l == null) {
          try {
            l = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(PhoneWindow$DecorView$2$1.class, "$$robo$$com_android_internal_policy_PhoneWindow_DecorView_2_1$__constructor__", constructorImplType(), PhoneWindow$DecorView$2$1.class), null);
          } catch (final java.lang.ReflectiveOperationException ex) {
            l = Linkage.keep(2, null, Linkage.failure(ex));
          } catch (final LinkageError ex) {
            l = Linkage.keep(2, null, ex);
          }
        }
        return ((java.lang.invoke.MethodHandle) l.get());
      }
      /**
       * The body's parameters without the receiver; adding the receiver yields constructorType.
       */
      private static java.lang.invoke.MethodType constructorImplType() {
        final java.lang.Class<?>[] t = new java.lang.Class<?>[1];
        t[0] = PhoneWindow$DecorView$2.class;
        return (java.lang.invoke.MethodType.methodType(void.class, t));
      }
      private static void callOnAnimationStart(final PhoneWindow$DecorView$2$1 aThis, final Animator animation) {
        Linkage l = Linkage.cells.get(3);
        if (l == null) {
          try {
            // Same linking as the constructor site, but named onAnimationStart and using the start
            // body's handle.
            l = Linkage.keep(3, Linkage.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "onAnimationStart", animatorCallbackType(), onAnimationStartHandle(), Integer.valueOf("0")), null);
          } catch (final LinkageError ex) {
            l = Linkage.keep(3, null, ex);
          }
        }
        try {
          ((java.lang.invoke.CallSite) l.get()).getTarget().invokeExact(aThis, animation);
        } catch (final java.lang.Throwable ex) {
          throw Linkage.<java.lang.RuntimeException>pass(ex);
        }
      }
      /**
       * Call-site type shared by the four callbacks, with the receiver first. Each body handle
       * from animatorType plus findSpecial's receiver has exactly this type, which link verifies.
       */
      private static java.lang.invoke.MethodType animatorCallbackType() {
        final java.lang.Class<?>[] t = new java.lang.Class<?>[2];
        t[0] = PhoneWindow$DecorView$2$1.class;
        t[1] = Animator.class;
        return (java.lang.invoke.MethodType.methodType(void.class, t));
      }
      /**
       * Direct handle to the private start body, cached in slot 4.
       */
      private static java.lang.invoke.MethodHandle onAnimationStartHandle() {
        Linkage l = Linkage.cells.get(4);
        if (l == null) {
          try {
            l = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(PhoneWindow$DecorView$2$1.class, "$$robo$$com_android_internal_policy_PhoneWindow_DecorView_2_1$onAnimationStart", animatorType(), PhoneWindow$DecorView$2$1.class), null);
          } catch (final java.lang.ReflectiveOperationException ex) {
            l = Linkage.keep(4, null, Linkage.failure(ex));
          } catch (final LinkageError ex) {
            l = Linkage.keep(4, null, ex);
          }
        }
        return ((java.lang.invoke.MethodHandle) l.get());
      }
      /**
       * Body parameters without the receiver, used for all four animator bodies.
       */
      private static java.lang.invoke.MethodType animatorType() {
        final java.lang.Class<?>[] t = new java.lang.Class<?>[1];
        t[0] = Animator.class;
        return (java.lang.invoke.MethodType.methodType(void.class, t));
      }
      private static void callOnAnimationEnd(final PhoneWindow$DecorView$2$1 aThis, final Animator animation) {
        Linkage l = Linkage.cells.get(5);
        if (l == null) {
          try {
            // Same linking as the start site, for the end body.
            l = Linkage.keep(5, Linkage.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "onAnimationEnd", animatorCallbackType(), onAnimationEndHandle(), Integer.valueOf("0")), null);
          } catch (final LinkageError ex) {
            l = Linkage.keep(5, null, ex);
          }
        }
        try {
          ((java.lang.invoke.CallSite) l.get()).getTarget().invokeExact(aThis, animation);
        } catch (final java.lang.Throwable ex) {
          throw Linkage.<java.lang.RuntimeException>pass(ex);
        }
      }
      /**
       * Direct handle to the private end body, cached in slot 6.
       */
      private static java.lang.invoke.MethodHandle onAnimationEndHandle() {
        Linkage l = Linkage.cells.get(6);
        if (l == null) {
          try {
            l = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findSpecial(PhoneWindow$DecorView$2$1.class, "$$robo$$com_android_internal_policy_PhoneWindow_DecorView_2_1$onAnimationEnd", animatorType(), PhoneWindow$DecorView$2$1.class), null);
          } catch (final java.lang.ReflectiveOperationException ex) {
            l = Linkage.keep(6, null, Linkage.failure(ex));
          } catch (final LinkageError ex) {
            l = Linkage.keep(6, null, ex);
          }
        }
        return ((java.lang.invoke.MethodHandle) l.get());
      }
      private static void callOnAnimationCancel(final PhoneWindow$DecorView$2$1 aThis, final Animator animation) {
        Linkage l = Linkage.cells.get(7);
        if (l == null) {
          try {
            // Links the cancel site the same way, with the empty cancel body's handle.
            l = Linkage.keep(7, Linkage.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "onAnimationCancel", animatorCallbackType(), onAnimationCancelHandle(), Integer.valueOf("0")), null);
          } catch (final LinkageError ex) {
            l = Linkage.keep(7, null, ex);
          }
        }
        try {
          ((java.lang.invoke.CallSite) l.get()).getTarget().invokeExact(aThis, animation);
        } catch (final java.lang.Throwable ex) {
          throw Linkage.<java.lang.RuntimeException>pass(ex);
        }
      }
      /**
       * Direct handle to the empty cancel body, cached in slot 8.
       */
      private static java.lang.invoke.MethodHandle onAnimationCancelHandle() {
        Linkage l = Linkage.cells.get(8);
        if (l == null) {
          try {
            l = Linkage.keep(8, java.lang.invoke.MethodHandles.lookup().findSpecial(PhoneWindow$DecorView$2$1.class, "$$robo$$com_android_internal_policy_PhoneWindow_DecorView_2_1$onAnimationCancel", animatorType(), PhoneWindow$DecorView$2$1.class), null);
          } catch (final java.lang.ReflectiveOperationException ex) {
            l = Linkage.keep(8, null, Linkage.failure(ex));
          } catch (final LinkageError ex) {
            l = Linkage.keep(8, null, ex);
          }
        }
        return ((java.lang.invoke.MethodHandle) l.get());
      }
      private static void callOnAnimationRepeat(final PhoneWindow$DecorView$2$1 aThis, final Animator animation) {
        Linkage l = Linkage.cells.get(9);
        if (l == null) {
          try {
            // Links the repeat site the same way, with the empty repeat body's handle.
            l = Linkage.keep(9, Linkage.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "onAnimationRepeat", animatorCallbackType(), onAnimationRepeatHandle(), Integer.valueOf("0")), null);
          } catch (final LinkageError ex) {
            l = Linkage.keep(9, null, ex);
          }
        }
        try {
          ((java.lang.invoke.CallSite) l.get()).getTarget().invokeExact(aThis, animation);
        } catch (final java.lang.Throwable ex) {
          throw Linkage.<java.lang.RuntimeException>pass(ex);
        }
      }
      /**
       * Direct handle to the empty repeat body, cached in slot 10.
       */
      private static java.lang.invoke.MethodHandle onAnimationRepeatHandle() {
        Linkage l = Linkage.cells.get(10);
        if (l == null) {
          try {
            l = Linkage.keep(10, java.lang.invoke.MethodHandles.lookup().findSpecial(PhoneWindow$DecorView$2$1.class, "$$robo$$com_android_internal_policy_PhoneWindow_DecorView_2_1$onAnimationRepeat", animatorType(), PhoneWindow$DecorView$2$1.class), null);
          } catch (final java.lang.ReflectiveOperationException ex) {
            l = Linkage.keep(10, null, Linkage.failure(ex));
          } catch (final LinkageError ex) {
            l = Linkage.keep(10, null, ex);
          }
        }
        return ((java.lang.invoke.MethodHandle) l.get());
      }
      /**
       * Uses slot 11 and the separate bootstrapInit, which takes only lookup, name and type, with
       * no handle or int. Here link receives three arguments, and args[2] is initializingType.
       */
      private static java.lang.Object callInitializing(final PhoneWindow$DecorView$2$1 aThis) {
        Linkage l = Linkage.cells.get(11);
        if (l == null) {
          try {
            l = Linkage.keep(11, Linkage.link(bootstrapInitHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initializingType()), null);
          } catch (final LinkageError ex) {
            l = Linkage.keep(11, null, ex);
          }
        }
        try {
          // The cast to Object makes the invokeExact return type match initializingType's Object
          // return; without it the exact call would fail.
          return (java.lang.Object) ((java.lang.invoke.CallSite) l.get()).getTarget().invokeExact(aThis);
        } catch (final java.lang.Throwable ex) {
          throw Linkage.<java.lang.RuntimeException>pass(ex);
        }
      }
      /**
       * Resolves InvokeDynamicSupport.bootstrapInit once into slot 12; only callInitializing uses
       * it.
       */
      private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
        Linkage l = Linkage.cells.get(12);
        if (l == null) {
          try {
            l = Linkage.keep(12, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
          } catch (final java.lang.ReflectiveOperationException ex) {
            l = Linkage.keep(12, null, Linkage.failure(ex));
          } catch (final LinkageError ex) {
            l = Linkage.keep(12, null, ex);
          }
        }
        return ((java.lang.invoke.MethodHandle) l.get());
      }
      /**
       * Signature of bootstrapInit: (Lookup, String, MethodType)CallSite.
       */
      private static java.lang.invoke.MethodType bootstrapInitType() {
        final java.lang.Class<?>[] t = new java.lang.Class<?>[3];
        t[0] = java.lang.invoke.MethodHandles.Lookup.class;
        t[1] = java.lang.String.class;
        t[2] = java.lang.invoke.MethodType.class;
        return (java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, t));
      }
      /**
       * Type of the initializing call site: takes the instance and returns its data object.
       */
      private static java.lang.invoke.MethodType initializingType() {
        final java.lang.Class<?>[] t = new java.lang.Class<?>[1];
        t[0] = PhoneWindow$DecorView$2$1.class;
        return (java.lang.invoke.MethodType.methodType(Object.class, t));
      }
}
