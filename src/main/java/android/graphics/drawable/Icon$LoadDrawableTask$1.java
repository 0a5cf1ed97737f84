/*
 * A Runnable that hands the Drawable held in a LoadDrawableTask's message to an
 * OnDrawableLoadedListener. The three-argument constructor stores the task, icon and listener
 * before it calls $$robo$init and the constructor call site. run forwards to a call site bound to
 * the private body that reads task.mMessage.obj. Call sites and handles are linked lazily through
 * InvokeDynamicSupport bootstrap methods and cached, failures included, in seven Linkage$.cells
 * slots.
 */
package android.graphics.drawable;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class Icon$LoadDrawableTask$1 implements Runnable, ShadowedObject {
  /**
   * Set once from the "initializing" site by $$robo$init and returned by $$robo$getData;
   * transient, so serialization leaves it out.
   */
  public transient Object __robo_data__;

  Icon icon;

  /**
   * Receives the loaded Drawable in the run body; it is not checked for null before the call.
   */
  Icon.OnDrawableLoadedListener listener;

  /**
   * Supplies the message whose obj field run hands to the listener.
   */
  Icon.LoadDrawableTask task;

  private void $$robo$$android_graphics_drawable_Icon_LoadDrawableTask_1$__constructor__(Icon.LoadDrawableTask task,
      Icon icon, Icon.OnDrawableLoadedListener listener) {
  }

  private final void $$robo$$android_graphics_drawable_Icon_LoadDrawableTask_1$run() {
    // The cast throws ClassCastException if obj is not a Drawable; a null obj reaches the listener
    // as null.
    listener.onDrawableLoaded((Drawable) task.mMessage.obj);
  }

  private void __constructor__(Icon.LoadDrawableTask task, Icon icon, Icon.OnDrawableLoadedListener listener) {
    $$robo$$android_graphics_drawable_Icon_LoadDrawableTask_1$__constructor__(task, icon, listener);
  }

  Icon$LoadDrawableTask$1(Icon.LoadDrawableTask task, Icon icon, Icon.OnDrawableLoadedListener listener) {
    // The fields are assigned before $$robo$init and the linked constructor call, so they are
    // already in place when either runs.
    this.task = task;
    this.icon = icon;
    this.listener = listener;
    $$robo$init();
    site$0(this, task, icon, listener);
  }

  @Override
  public void run() {
    site$1(this);
  }

  /**
   * Runs only the per-instance setup, so task, icon and listener stay null.
   */
  public Icon$LoadDrawableTask$1() {
    $$robo$init();
  }

  protected void $$robo$init() {
    // Only the first call links and invokes the init site; later calls keep the stored object.
    if (__robo_data__ == null) {
      __robo_data__ = site$2(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Cell 0 caches a site typed (Icon$LoadDrawableTask$1, LoadDrawableTask, Icon,
   * OnDrawableLoadedListener)void. The argument order must match type$1 exactly, with the receiver
   * first.
   */
  private static void site$0(Icon$LoadDrawableTask$1 runnable, Icon.LoadDrawableTask task, Icon icon,
      Icon.OnDrawableLoadedListener listener) {
    Linkage$ linked = Linkage$.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage$.keep(0,
            Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0),
            null);
      } catch (LinkageError error) {
        // The failure is stored, so every later construction rethrows it instead of linking again.
        linked = Linkage$.keep(0, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(runnable, task, icon, listener);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * Cell 1 holds the bootstrap handle that the constructor and run sites share. A reflective
   * lookup failure is turned into the matching LinkageError before it is kept.
   */
  private static MethodHandle handle$0() {
    Linkage$ linked = Linkage$.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage$.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(1, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType type$0() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
        int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType type$1() {
    Class<?>[] parameters = {Icon$LoadDrawableTask$1.class, Icon.LoadDrawableTask.class, Icon.class,
        Icon.OnDrawableLoadedListener.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * The findSpecial handle adds the receiver as a leading parameter to type$2, which gives the
   * four-parameter type$1 the site must report.
   */
  private static MethodHandle handle$1() {
    Linkage$ linked = Linkage$.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage$.keep(2,
            MethodHandles.lookup()
                .findSpecial(Icon$LoadDrawableTask$1.class,
                    "$$robo$$android_graphics_drawable_Icon_LoadDrawableTask_1$__constructor__", type$2(),
                    Icon$LoadDrawableTask$1.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(2, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType type$2() {
    Class<?>[] parameters = {Icon.LoadDrawableTask.class, Icon.class, Icon.OnDrawableLoadedListener.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Cell 3 caches the run site, and cell 4 supplies the body handle passed to the bootstrap.
   */
  private static void site$1(Icon$LoadDrawableTask$1 runnable) {
    Linkage$ linked = Linkage$.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage$.keep(3,
            Linkage$.site(handle$0(), MethodHandles.lookup(), "run", type$3(), handle$2(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(3, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(runnable);
    } catch (Throwable thrown) {
      // Exceptions from the target, including checked ones, leave run unchanged through pass.
      throw Linkage$.pass(thrown);
    }
  }

  private static MethodType type$3() {
    Class<?>[] parameters = {Icon$LoadDrawableTask$1.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle handle$2() {
    Linkage$ linked = Linkage$.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage$.keep(4,
            MethodHandles.lookup()
                .findSpecial(Icon$LoadDrawableTask$1.class,
                    "$$robo$$android_graphics_drawable_Icon_LoadDrawableTask_1$run", type$4(),
                    Icon$LoadDrawableTask$1.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(4, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType type$4() {
    Class<?>[] parameters = {};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Cell 5 caches the init site built by bootstrapInit from cell 6, which takes only lookup, name
   * and type, with no body handle.
   */
  private static Object site$2(Icon$LoadDrawableTask$1 runnable) {
    Linkage$ linked = Linkage$.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage$.keep(5, Linkage$.site(handle$3(), MethodHandles.lookup(), "initializing", type$6()),
            null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(5, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(runnable);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static MethodHandle handle$3() {
    Linkage$ linked = Linkage$.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage$.keep(6,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$5()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(6, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType type$5() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType type$6() {
    Class<?>[] parameters = {Icon$LoadDrawableTask$1.class};
    return MethodType.methodType(Object.class, parameters);
  }

  // Lazily linked call sites and method handles, one cell per slot; a linkage failure is kept and rethrown.
  private static final class Linkage$ {
    /**
     * Seven slots: 0 to 2 are the constructor site, shared bootstrap and constructor body, 3 and 4
     * are run, and 5 and 6 are init.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage$ keep(int cell, Object value, LinkageError error) {
      // If another thread stored first, its entry is returned and the one built here is dropped,
      // so all callers use the same linkage result.
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // The target type must equal the requested type exactly; a compatible but different type
        // still fails with WrongMethodTypeException.
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * The bootstrap must have Lookup as its first parameter and at least two parameters; its
     * result is converted to the class in arguments[2] through an identity handle.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      // A cause that is already a LinkageError is returned unchanged. Otherwise the exception kind
      // picks IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
      // IncompatibleClassChangeError as the default.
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
      // The cause is the original exception's cause when there is one, else the exception itself;
      // example: an IllegalAccessException without a cause becomes an IllegalAccessError caused by
      // it.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable unchecked.
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // Because of erasure no cast happens at run time. The declared RuntimeException return
      // exists only so call sites can say throw.
      throw (T) thrown;
    }
  }
}
