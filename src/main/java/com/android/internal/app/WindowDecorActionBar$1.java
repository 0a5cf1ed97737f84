/*
 * Listens for the end of an animation on the owning action bar: it resets the content and
 * container translations, hides the container (and the split view in split context mode), drops
 * the current animation and finishes any deferred action-mode teardown. Calls are not run in
 * place. onAnimationEnd and the outer-taking constructor each fetch or build a CallSite held in a
 * static slot of Linkage, then invoke its target, with the private $$robo$$ body handed to the
 * bootstrap as a handle. Building a call site first resolves the bootstrap handle and the body
 * handle, each cached in its own slot. The constructor must set outer and fill __robo_data__
 * before it dispatches.
 */
package com.android.internal.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class WindowDecorActionBar$1 extends AnimatorListenerAdapter implements ShadowedObject {

  @Override
  public void onAnimationEnd(final Animator animator) {
    // The body is not called directly. The target of the slot 3 call site decides what runs for
    // this event.
    callOnAnimationEnd(this, animator);
  }

  private void __constructor__(WindowDecorActionBar outer) {
    $$robo$$com_android_internal_app_WindowDecorActionBar_1$__constructor__(outer);
  }

  private void $$robo$$com_android_internal_app_WindowDecorActionBar_1$__constructor__(
      WindowDecorActionBar outer) {}

  /**
   * Reads outer's fields, so outer must already be set. mContainerView is used unchecked, while
   * mContentView, mSplitView and mOverlayLayout are null-checked.
   */
  private final void $$robo$$com_android_internal_app_WindowDecorActionBar_1$onAnimationEnd(
      final Animator animation) {
    // Both translations are reset only when content animations are on and a content view exists.
    // With content animations off, the container keeps whatever translation the animation left.
    if (outer.mContentAnimations && outer.mContentView != null) {
      outer.mContentView.setTranslationY(0);
      outer.mContainerView.setTranslationY(0);
    }

    // The split view is hidden only in the split context display mode; in any other mode it is
    // left as it is.
    if (outer.mSplitView != null && outer.mContextDisplayMode == WindowDecorActionBar.CONTEXT_DISPLAY_SPLIT) {
      outer.mSplitView.setVisibility(View.GONE);
    }
    // Runs after the split-view check in every display mode, so the container always ends GONE and
    // no longer transitioning.
    outer.mContainerView.setVisibility(View.GONE);
    outer.mContainerView.setTransitioning(false);
    // Cleared before completeDeferredDestroyActionMode runs, so the outer bar no longer references
    // this finished animation during that call.
    outer.mCurrentShowAnim = null;
    outer.completeDeferredDestroyActionMode();
    // Insets are requested again only when an overlay layout is attached.
    if (outer.mOverlayLayout != null) {
      outer.mOverlayLayout.requestApplyInsets();
    }
  }
  /**
   * Order matters here. outer is stored first because the body reads it, $$robo$init then fills
   * __robo_data__ through slot 5, and only then is the slot 0 constructor call site invoked.
   */
  WindowDecorActionBar$1(WindowDecorActionBar outer) {
  super();
    this.outer = outer;
    $$robo$init();
  callConstructor(this, outer);
  }
WindowDecorActionBar outer;
/**
 * Sets up only the per-instance data. outer stays null and the constructor call site is not
 * invoked.
 */
public WindowDecorActionBar$1() {
    $$robo$init();
  }

  /**
   * Holds what the slot 5 init call site returned for this instance. It is transient, so Java
   * serialization skips it.
   */
  public transient Object __robo_data__;

  @Override
  protected void $$robo$init() {
    // The null check keeps data from an earlier call, so running init twice from the two
    // constructor paths is harmless.
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }
    /**
     * The first caller builds the call site from the bootstrap handle, the name __constructor__,
     * the target type and the body handle. A LinkageError raised while building is cached in slot
     * 0, so each later call rethrows that same error instead of retrying.
     */
    private static void callConstructor(WindowDecorActionBar$1 instance, WindowDecorActionBar bar) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                    0,
                    Linkage.site(
                        WindowDecorActionBar$1.bootstrapHandle(),
                        MethodHandles.lookup(),
                        "__constructor__",
                        WindowDecorActionBar$1.constructorType(),
                        WindowDecorActionBar$1.constructorHandle(),
                        0),
                    null);
            } catch (LinkageError err) {
                linked = Linkage.keep(0, null, err);
            }
        }

        // invokeExact needs the static argument types to match the target type exactly, which site
        // has already checked. Any throwable from the target passes through pass unchanged,
        // without being wrapped.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, bar);
        } catch (Throwable err) {
            throw Linkage.pass(err);
        }
    }

    /**
     * Resolves the static bootstrap method of InvokeDynamicSupport once. Slots 0 and 3 both depend
     * on it. A reflective failure is converted to a LinkageError by failure and cached, so both
     * slots see the same failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                    1,
                    MethodHandles.lookup().findStatic(
                        InvokeDynamicSupport.class,
                        "bootstrap",
                        WindowDecorActionBar$1.bootstrapType()
                    ),
                    null);
            } catch (ReflectiveOperationException err) {
                linked = Linkage.keep(
                    1,
                    null,
                    Linkage.failure(err)
                );
            } catch (LinkageError err) {
                linked = Linkage.keep(1, null, err);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Lookup, name, type, body handle and an int, returning a CallSite. This must match the five
     * arguments that callers pass to site, or the invocation fails.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = MethodHandle.class;
        parameters[4] = Integer.TYPE;
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The receiver comes first, then the outer bar. site compares the returned target's type
     * against this value.
     */
    private static MethodType constructorType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = WindowDecorActionBar$1.class;
        parameters[1] = WindowDecorActionBar.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * findSpecial with this class as the special caller binds the private body without virtual
     * dispatch. The handle's type gains the receiver, giving (WindowDecorActionBar$1,
     * WindowDecorActionBar)void, which equals constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                    2,
                    MethodHandles.lookup().findSpecial(
                        WindowDecorActionBar$1.class,
                        "$$robo$$com_android_internal_app_WindowDecorActionBar_1$__constructor__",
                        WindowDecorActionBar$1.constructorSpecialType(),
                        WindowDecorActionBar$1.class
                    ),
                    null);
            } catch (ReflectiveOperationException err) {
                linked = Linkage.keep(
                    2,
                    null,
                    Linkage.failure(err)
                );
            } catch (LinkageError err) {
                linked = Linkage.keep(2, null, err);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType constructorSpecialType() {
        return MethodType.methodType(Void.TYPE, WindowDecorActionBar.class);
    }

    /**
     * Follows the callConstructor pattern on slot 3, pairing the onAnimationEnd name with its own
     * target type and body handle.
     */
    private static void callOnAnimationEnd(WindowDecorActionBar$1 instance, Animator animator) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                    3,
                    Linkage.site(
                        WindowDecorActionBar$1.bootstrapHandle(),
                        MethodHandles.lookup(),
                        "onAnimationEnd",
                        WindowDecorActionBar$1.onAnimationEndType(),
                        WindowDecorActionBar$1.onAnimationEndHandle(),
                        0),
                    null);
            } catch (LinkageError err) {
                linked = Linkage.keep(3, null, err);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, animator);
        } catch (Throwable err) {
            throw Linkage.pass(err);
        }
    }

    private static MethodType onAnimationEndType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = WindowDecorActionBar$1.class;
        parameters[1] = Animator.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Slot 4 binds the private onAnimationEnd body. Adding the receiver to animatorType gives
     * exactly onAnimationEndType.
     */
    private static MethodHandle onAnimationEndHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                    4,
                    MethodHandles.lookup().findSpecial(
                        WindowDecorActionBar$1.class,
                        "$$robo$$com_android_internal_app_WindowDecorActionBar_1$onAnimationEnd",
                        WindowDecorActionBar$1.animatorType(),
                        WindowDecorActionBar$1.class
                    ),
                    null);
            } catch (ReflectiveOperationException err) {
                linked = Linkage.keep(
                    4,
                    null,
                    Linkage.failure(err)
                );
            } catch (LinkageError err) {
                linked = Linkage.keep(4, null, err);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType animatorType() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = Animator.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Slot 5 uses the three-argument bootstrapInit with no body handle. Its target takes only the
     * instance and returns the Object that $$robo$init stores.
     */
    private static Object initSite(WindowDecorActionBar$1 instance) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                    5,
                    Linkage.site(
                        WindowDecorActionBar$1.bootstrapInitHandle(),
                        MethodHandles.lookup(),
                        "initializing",
                        WindowDecorActionBar$1.initingType()),
                    null);
            } catch (LinkageError err) {
                linked = Linkage.keep(5, null, err);
            }
        }

        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable err) {
            throw Linkage.pass(err);
        }
    }

    /**
     * Resolves bootstrapInit once into slot 6, with the same error conversion as bootstrapHandle.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                    6,
                    MethodHandles.lookup().findStatic(
                        InvokeDynamicSupport.class,
                        "bootstrapInit",
                        WindowDecorActionBar$1.bootstrapInitType()
                    ),
                    null);
            } catch (ReflectiveOperationException err) {
                linked = Linkage.keep(
                    6,
                    null,
                    Linkage.failure(err)
                );
            } catch (LinkageError err) {
                linked = Linkage.keep(6, null, err);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The target receives the instance and returns Object, matching the cast and invokeExact in
     * initSite.
     */
    private static MethodType initingType() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = WindowDecorActionBar$1.class;
        return MethodType.methodType(Object.class, parameters);
    }

    // Per-slot cache of resolved call sites, handles, or the linkage error that resolving them raised.
    private static final class Linkage {

        /**
         * There are seven slots, 0 to 6, one per cached item above. A slot is null until its first
         * resolution and never changes after that.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty slot. When two threads race, the later result
         * is dropped and both return the entry stored first, so a cached error also outlasts any
         * later success.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the stored error on every call, so a failed resolution fails the same way each
         * time the slot is used.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * args are lookup, name, type and so on, so args[2] is the expected MethodType. A result
         * that is not a CallSite, or a target of another type, is rejected. The ClassCastException
         * or WrongMethodTypeException thrown here is caught below and wrapped in a
         * BootstrapMethodError, which callers cache because it is a LinkageError.
         */
        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object made = bsm.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else {
                    CallSite callSite = (CallSite) made;
                    if (!callSite.getTarget().type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                    } else {
                        return made;
                    }
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2
                    || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    MethodHandle identity = MethodHandles.identity((Class<?>) args[2]);
                    Object result = identity.invoke(bsm.invokeWithArguments(args));
                    return result;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned unchanged. Otherwise the exception type picks the
         * error: NoSuchMethodException becomes NoSuchMethodError, and an unmatched type stays
         * IncompatibleClassChangeError. The cause is the exception's own cause, or the exception
         * itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException err) {
            if (err.getCause() instanceof LinkageError) {
                return (LinkageError) err.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(err.getMessage());
                if (err instanceof IllegalAccessException) {
                    error = new IllegalAccessError(err.getMessage());
                }

                if (err instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(err.getMessage());
                }

                if (err instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(err.getMessage());
                }

                error.initCause(err.getCause() == null ? err : err.getCause());
                return error;
            }
        }

        // Rethrows any throwable without the caller having to declare it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable err) throws T {
            // T is inferred as RuntimeException at each call, so checked throwables escape
            // undeclared. The RuntimeException return type lets callers write throw pass(err), a
            // line that never completes normally.
            throw (T) err;
        }
    }
}
