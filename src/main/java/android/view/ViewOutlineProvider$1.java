/*
 * The class supplies the outline provider that copies its shape from the view's background
 * drawable, with the real work in the private method near the end of the class. getOutline does
 * not call that method directly: it goes through a call site built once by
 * InvokeDynamicSupport.bootstrap, which is given a handle to the private method. Construction runs
 * in a fixed order: __robo_data__ is filled by a second bootstrap, then the constructor call site
 * runs the empty constructor body. The nested Linkage class caches each call site, handle or
 * linking error in one of seven cells, so each is resolved at most once per class.
 */
package android.view;

import android.graphics.Outline;
import android.graphics.drawable.Drawable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Outline provider that takes its shape from the view's background drawable. Without a
 * background, the outline covers the view's bounds and is fully transparent.
 */
@DoNotMock(
        "This class is final. Consider either:\n"
                + "1. Using the real class.\n"
                + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
                + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for"
                + " it")
public
class ViewOutlineProvider$1 extends android.view.ViewOutlineProvider implements ShadowedObject {
  @Override
  public void getOutline(View view, Outline outline) {
    // Delegates to the static call site, so whatever target the bootstrap installed decides what
    // runs for this view and outline.
    getOutlineSite(this, view, outline);
  }

  private void __constructor__() {
    $$robo$$android_view_ViewOutlineProvider_1$__constructor__();
  }

  /**
   * The implicit super constructor runs first and, because $$robo$init is overridden, calls this
   * class's version, which fills this class's __robo_data__. The call here then finds the field
   * non-null and skips it, and only then does the constructor call site run.
   */
  ViewOutlineProvider$1() {
    $$robo$init();
    constructorSite(this);
  }

  /**
   * The null check makes repeated calls harmless, which matters because both this constructor and
   * the superclass constructor call it on the same object.
   */
  @Override
  protected void $$robo$init() {
      if (__robo_data__ == null) {
        __robo_data__ = initSite(this);
      }
    }

    @Override
    public Object $$robo$getData() {
      return __robo_data__;
    }

    /**
     * This field hides the superclass field of the same name, so for this class's instances only
     * this copy is set and read. Being transient, it is left out of Java serialization.
     */
    public transient Object __robo_data__;

    /**
     * Uses cell 0 and links on first use by passing the lookup, the name, the
     * void(ViewOutlineProvider$1) type, the handle to the empty body and 0 to the bootstrap. A
     * LinkageError is cached too, so later constructions rethrow the same error instead of linking
     * again.
     */
    private static void constructorSite(ViewOutlineProvider$1 recv) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
        try {
          linked = Linkage.keep(0, Linkage.site(bootstrapHandle(),
          MethodHandles.lookup(), "__constructor__",
          constructorType(), constructorHandle(), 0), null);
        } catch (LinkageError th) {
          linked = Linkage.keep(0, null, th);
        }
      }
      // invokeExact needs the call's static type to match exactly, and recv typed as
      // ViewOutlineProvider$1 with a void result matches constructorType().
      try {
        ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(recv);
      } catch (Throwable thr) {
        throw Linkage.<RuntimeException>pass(thr);
      }
    }

    /**
     * Cell 1 holds the bootstrap handle that both the constructor and getOutline sites use. A
     * reflective failure is turned into a LinkageError by failure() and cached like any other link
     * error.
     */
    private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
        try {
          linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
        } catch (ReflectiveOperationException e) {
          linked = Linkage.keep(1, null, Linkage.failure(e));
        } catch (LinkageError th) {
          linked = Linkage.keep(1, null, th);
        }
      }
      return (MethodHandle) linked.get();
    }

    /**
     * This must match the parameters of InvokeDynamicSupport.bootstrap exactly. Otherwise
     * findStatic throws NoSuchMethodException, which is cached as a NoSuchMethodError.
     */
    private static MethodType bootstrapType() {
      Class[] arr = new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
      return MethodType.methodType(CallSite.class, arr);
    }

    private static MethodType constructorType() {
      Class[] arr = new Class[] {ViewOutlineProvider$1.class};
      return MethodType.methodType(void.class, arr);
    }

    /**
     * findSpecial with this class as caller needs private access, which the lookup made inside
     * this class has. The resulting handle takes the receiver first, giving
     * (ViewOutlineProvider$1)void, which is what site() checks against constructorType().
     */
    private static MethodHandle constructorHandle() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
        try {
          linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(
          ViewOutlineProvider$1.class,"$$robo$$android_view_ViewOutlineProvider_1$__constructor__",
          noArgType(), ViewOutlineProvider$1.class), null);
        } catch (ReflectiveOperationException e) {
          linked = Linkage.keep(2, null, Linkage.failure(e));
        } catch (LinkageError th) {
          linked = Linkage.keep(2, null, th);
        }
      }
      return (MethodHandle) linked.get();
    }

    /**
     * This is the method's own type without the receiver; findSpecial adds the receiver itself.
     */
    private static MethodType noArgType() {
      Class[] arr = new Class[] {};
      return MethodType.methodType(void.class, arr);
    }

    /**
     * Uses cell 3 and follows the same pattern as constructorSite, with getOutlineType() as the
     * type the call site's target must match.
     */
    private static void getOutlineSite(ViewOutlineProvider$1 recv,
        View view, Outline outline) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
        try {
          linked = Linkage.keep(3, Linkage.site(bootstrapHandle(),
          MethodHandles.lookup(), "getOutline",
          getOutlineType(), getOutlineHandle(), 0), null);
        } catch (LinkageError th) {
          linked = Linkage.keep(3, null, th);
        }
      }
      try {
        ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(recv, view, outline);
      } catch (Throwable thr) {
        throw Linkage.<RuntimeException>pass(thr);
      }
    }

    /**
     * Receiver first, then view and outline, matching the invokeExact call in getOutlineSite.
     */
    private static MethodType getOutlineType() {
      Class[] arr = new Class[] {ViewOutlineProvider$1.class, View.class, Outline.class};
      return MethodType.methodType(void.class, arr);
    }

    /**
     * Cell 4 holds the handle to the private getOutline body.
     */
    private static MethodHandle getOutlineHandle() {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
        try {
          linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(
          ViewOutlineProvider$1.class,"$$robo$$android_view_ViewOutlineProvider_1$getOutline",
          outlineMethodType(), ViewOutlineProvider$1.class), null);
        } catch (ReflectiveOperationException e) {
          linked = Linkage.keep(4, null, Linkage.failure(e));
        } catch (LinkageError th) {
          linked = Linkage.keep(4, null, th);
        }
      }
      return (MethodHandle) linked.get();
    }

    private static MethodType outlineMethodType() {
      Class[] arr = new Class[] {View.class, Outline.class};
      return MethodType.methodType(void.class, arr);
    }

    /**
     * Uses cell 5 and a separate three-argument bootstrap, and passes no handle. The returned
     * Object becomes __robo_data__.
     */
    private static Object initSite(ViewOutlineProvider$1 recv) {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
        try {
          linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(),
          MethodHandles.lookup(), "initializing",
          initType()), null);
        } catch (LinkageError th) {
          linked = Linkage.keep(5, null, th);
        }
      }
      try {
        // The cast to Object makes the call's return type Object, which invokeExact needs to match
        // initType().
        return (Object)((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(recv);
      } catch (Throwable thr) {
        throw Linkage.<RuntimeException>pass(thr);
      }
    }

    /**
     * Cell 6 holds the bootstrapInit handle. Its type differs from the bootstrap handle in cell 1,
     * so it needs its own cell.
     */
    private static MethodHandle initBootstrapHandle() {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
        try {
          linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
        } catch (ReflectiveOperationException e) {
          linked = Linkage.keep(6, null, Linkage.failure(e));
        } catch (LinkageError th) {
          linked = Linkage.keep(6, null, th);
        }
      }
      return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
      Class[] arr = new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, arr);
    }

    private static MethodType initType() {
      Class[] arr = new Class[] {ViewOutlineProvider$1.class};
      return MethodType.methodType(Object.class, arr);
    }

    /**
     * Links call sites and method handles lazily, caching each result or failure in its own cell.
     */
    private static final class Linkage {
      final Object value;
      final LinkageError error;
      Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
      }
      /**
       * Seven cells: 0 constructor site, 1 bootstrap, 2 constructor body handle, 3 getOutline
       * site, 4 getOutline body handle, 5 init site, 6 init bootstrap.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);
      /**
       * compareAndSet lets only the first writer fill a cell, and the cell is read back so racing
       * threads all use that same stored result. A losing thread's value or error is discarded.
       */
      static Linkage keep(int index, Object value, LinkageError error) {
        cells.compareAndSet(index, null, new Linkage(value, error));
        return cells.get(index);
      }
      /**
       * A stored error is rethrown on every call, so a link failure stays permanent for the
       * class's lifetime.
       */
      Object get() {
        if (error != null) {
          throw error;
        } else {
          return value;
        }
      }
      /**
       * args[2] is always the requested MethodType, for example constructorType() for the
       * constructor site, and the target must have exactly that type. Errors pass through
       * unchanged. Anything else, including the ClassCastException and WrongMethodTypeException
       * thrown here, is wrapped in BootstrapMethodError, a LinkageError that callers then cache.
       */
      static Object site(MethodHandle boot, Object... args) {
        try {
          Object result = boot.invokeWithArguments(args);
          if (!(result instanceof CallSite)) {
            throw new ClassCastException();
          }
          if (!((CallSite)result).getTarget().type().equals(args[2])) {
            throw new WrongMethodTypeException();
          }
          return result;
        } catch (Error e) {
          throw e;
        } catch (Throwable th) {
          throw new BootstrapMethodError(th);
        }
      }
      /**
       * Requires a bootstrap taking at least two parameters with a Lookup first. Its result is
       * passed through an identity handle of type args[2], which converts it to that class or
       * fails with an exception that is wrapped as BootstrapMethodError.
       */
      static Object constant(MethodHandle boot, Object... args) {
        try {
          if (!(boot.type().parameterCount() >= 2) || !(boot.type().parameterType(0) == MethodHandles.Lookup.class)) {
            throw new BootstrapMethodError();
          }
          return MethodHandles.identity(((Class)args[2])).invoke(boot.invokeWithArguments(args));
        } catch (Error e) {
          throw e;
        } catch (Throwable th) {
          throw new BootstrapMethodError(th);
        }
      }
      /**
       * For example, NoSuchMethodException("x") becomes NoSuchMethodError("x") with the exception
       * as its cause. If the exception already wraps a LinkageError, that error is returned as is.
       * Any other reflective exception becomes IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException cause) {
        if (cause.getCause() instanceof LinkageError) {
          return (LinkageError)cause.getCause();
        }
        LinkageError err = new IncompatibleClassChangeError(cause.getMessage());
        if (cause instanceof IllegalAccessException) {
          err = new IllegalAccessError(cause.getMessage());
        }
        if (cause instanceof NoSuchMethodException) {
          err = new NoSuchMethodError(cause.getMessage());
        }
        if (cause instanceof NoSuchFieldException) {
          err = new NoSuchFieldError(cause.getMessage());
        }
        err.initCause((cause.getCause() == null) ? cause : cause.getCause());
        return err;
      }
      /**
       * The unchecked cast to T is erased, so the original throwable is rethrown unwrapped even if
       * checked. The declared return type only lets callers write throw, so the compiler knows the
       * path ends.
       */
      static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable error) throws T {
        throw (T) error;
      }
    }

  /**
   * With no background, the outline is the view's size placed at the origin, not at its left and
   * top. For example, a 100 by 50 view gives the rectangle (0,0,100,50) with alpha 0.
   */
  private final void $$robo$$android_view_ViewOutlineProvider_1$getOutline(View view,
      Outline outline) {
    final Drawable background = view.getBackground();
    if (background != null) {
      background.getOutline(outline);
    } else {
      outline.setRect(0, 0, view.getWidth(), view.getHeight());
      outline.setAlpha(0.0f);
    }
  }

  /**
   * The empty body that the constructor call site's handle points to.
   */
  private final void $$robo$$android_view_ViewOutlineProvider_1$__constructor__() {}
}
