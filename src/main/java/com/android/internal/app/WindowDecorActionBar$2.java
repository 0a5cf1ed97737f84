/*
 * Listens for the end of an animation on the owning action bar: it drops the bar's current
 * animation and asks the container view to lay out again. As in the other listeners, neither
 * onAnimationEnd nor the outer-taking constructor runs its body directly. Each looks up or builds
 * a CallSite in a static Linkage slot, built from a cached bootstrap handle and a cached handle to
 * the private $$robo$$ body, then invokes the site's target. The constructor stores outer and
 * fills __robo_data__ through the init call site before it dispatches, so the per-instance data
 * exists before any body runs.
 */
package com.android.internal.app;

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

public class WindowDecorActionBar$2 extends AnimatorListenerAdapter implements ShadowedObject {

  @Override
  public void onAnimationEnd(final Animator animator) {
    // Routed through the slot 3 call site. Whatever target the bootstrap produced for this event
    // is what runs.
    callOnAnimationEnd(this, animator);
  }

  private void __constructor__(WindowDecorActionBar outer) {
    $$robo$$com_android_internal_app_WindowDecorActionBar_2$__constructor__(outer);
  }

  private void $$robo$$com_android_internal_app_WindowDecorActionBar_2$__constructor__(
      WindowDecorActionBar outer) {}

  /**
   * Depends on outer being non-null and having a container view. Neither is checked here.
   */
  private final void $$robo$$com_android_internal_app_WindowDecorActionBar_2$onAnimationEnd(
      final Animator animation) {
    // Clearing the reference means the bar no longer treats this finished animation as current.
    // The layout request follows so the container is measured again once the animation is gone.
    outer.mCurrentShowAnim = null;
    outer.mContainerView.requestLayout();
  }
  /**
   * outer must be assigned before $$robo$init and the constructor dispatch, because the body reads
   * it. Init must also run first so __robo_data__ is ready when slot 0 is invoked.
   */
  WindowDecorActionBar$2(WindowDecorActionBar outer) {
  super();
    this.outer = outer;
    $$robo$init();
  callConstructor(this, outer);
  }
WindowDecorActionBar outer;
/**
 * Only the per-instance data is prepared. outer is left null and no constructor call site is used.
 */
public WindowDecorActionBar$2() {
    $$robo$init();
  }

  /**
   * Result of the slot 5 init call site for this instance. It is not serialized because it is
   * transient.
   */
  public transient Object __robo_data__;

  @Override
  protected void $$robo$init() {
    // Init is skipped once data is present, so a repeated $$robo$init keeps the first value.
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }
    /**
     * Slot 0 is built on first use from the bootstrap handle, the name __constructor__, the target
     * type, the body handle and an int argument. A LinkageError during building is stored in the
     * slot, so every later call rethrows it without another attempt.
     */
    private static void callConstructor(WindowDecorActionBar$2 instance, WindowDecorActionBar bar) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                    0,
                    Linkage.site(
                        WindowDecorActionBar$2.bootstrapHandle(),
                        MethodHandles.lookup(),
                        "__constructor__",
                        WindowDecorActionBar$2.constructorType(),
                        WindowDecorActionBar$2.constructorHandle(),
                        0),
                    null);
            } catch (LinkageError err) {
                linked = Linkage.keep(0, null, err);
            }
        }

        // The exact invocation relies on the (WindowDecorActionBar$2, WindowDecorActionBar)void
        // type that site verified. Throwables from the target are rethrown unchanged by pass.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, bar);
        } catch (Throwable err) {
            throw Linkage.pass(err);
        }
    }

    /**
     * Slot 1 caches the static bootstrap of InvokeDynamicSupport. Slots 0 and 3 both depend on it,
     * so a failure here makes both fail with the same cached error.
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
                        WindowDecorActionBar$2.bootstrapType()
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
     * These five parameters must line up with the five arguments given to site: lookup, name,
     * type, handle and an int.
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
     * Expected target type. site rejects a call site whose target has any other type.
     */
    private static MethodType constructorType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = WindowDecorActionBar$2.class;
        parameters[1] = WindowDecorActionBar.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * findSpecial on the private body, with this class as the special caller, yields a handle
     * whose type adds the receiver: (WindowDecorActionBar$2, WindowDecorActionBar)void, equal to
     * constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                    2,
                    MethodHandles.lookup().findSpecial(
                        WindowDecorActionBar$2.class,
                        "$$robo$$com_android_internal_app_WindowDecorActionBar_2$__constructor__",
                        WindowDecorActionBar$2.constructorSpecialType(),
                        WindowDecorActionBar$2.class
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
     * Same scheme as callConstructor but on slot 3, using the onAnimationEnd name, type and body
     * handle.
     */
    private static void callOnAnimationEnd(WindowDecorActionBar$2 instance, Animator animator) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                    3,
                    Linkage.site(
                        WindowDecorActionBar$2.bootstrapHandle(),
                        MethodHandles.lookup(),
                        "onAnimationEnd",
                        WindowDecorActionBar$2.onAnimationEndType(),
                        WindowDecorActionBar$2.onAnimationEndHandle(),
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
        parameters[0] = WindowDecorActionBar$2.class;
        parameters[1] = Animator.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Slot 4 caches the handle to the private onAnimationEnd body. Its type with the receiver
     * added matches onAnimationEndType.
     */
    private static MethodHandle onAnimationEndHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                    4,
                    MethodHandles.lookup().findSpecial(
                        WindowDecorActionBar$2.class,
                        "$$robo$$com_android_internal_app_WindowDecorActionBar_2$onAnimationEnd",
                        WindowDecorActionBar$2.animatorType(),
                        WindowDecorActionBar$2.class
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
     * Unlike slots 0 and 3, slot 5 is bootstrapped by bootstrapInit with only lookup, name and
     * type. Its target maps the instance to the Object returned here.
     */
    private static Object initSite(WindowDecorActionBar$2 instance) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                    5,
                    Linkage.site(
                        WindowDecorActionBar$2.bootstrapInitHandle(),
                        MethodHandles.lookup(),
                        "initializing",
                        WindowDecorActionBar$2.initingType()),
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
     * Slot 6 caches bootstrapInit, and reflective failures are converted by failure before being
     * cached.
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
                        WindowDecorActionBar$2.bootstrapInitType()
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
     * Instance in, Object out, which is the signature the invokeExact in initSite is written
     * against.
     */
    private static MethodType initingType() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = WindowDecorActionBar$2.class;
        return MethodType.methodType(Object.class, parameters);
    }

    // Per-slot cache of resolved call sites, handles, or the linkage error that resolving them raised.
    private static final class Linkage {

        /**
         * One slot per cached item, indexed 0 to 6. Once set, a slot keeps its first value for the
         * life of the class.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only an empty slot is written. The return value is read back from the slot, so a thread
         * that lost a race gets the winner's entry rather than its own.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * A cached failure is thrown again on every use, and a success returns the stored handle
         * or call site.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * args[2] holds the expected MethodType, because the order is lookup, name, type. A wrong
         * result class or target type raises an exception here, and the catch below wraps it in
         * BootstrapMethodError. Errors pass through unwrapped.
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
         * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause
         * is that exception. An IllegalAccessException becomes an IllegalAccessError. A
         * LinkageError cause is returned directly.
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
            // Because T is inferred as RuntimeException, checked throwables leave undeclared.
            // Callers write throw pass(err) to satisfy the compiler, although the method itself
            // always throws.
            throw (T) err;
        }
    }
}
