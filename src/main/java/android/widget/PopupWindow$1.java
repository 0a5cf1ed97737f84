/*
 * Repositions a PopupWindow against its anchor view whenever a scroll change is reported. The
 * constructor and the listener method do not run their bodies directly. Static helpers link call
 * sites through Robolectric's InvokeDynamicSupport, passing handles to the private $$robo$$
 * methods, and then invoke those sites exactly. The nested Linkage class keeps static atomic cells
 * shared by every instance, so each site or handle is linked once per class and any linkage
 * failure is cached. Each instance also gets a __robo_data__ value, filled once by $$robo$init.
 */
package android.widget;

import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class PopupWindow$1 implements ViewTreeObserver.OnScrollChangedListener, ShadowedObject {
/**
 * Holds the result of the init call site and is transient, so it is left out of serialization;
 * $$robo$getData returns it for ShadowedObject.
 */
public transient java.lang.Object __robo_data__; public java.lang.Object $$robo$getData(){return __robo_data__;}

        private void $$robo$$android_widget_PopupWindow_1$__constructor__(PopupWindow outer) {

        }

        /**
         * Stops unless mAnchor is non-null, its get() returns a view and a decor view exists. The
         * result of findDropDownPosition goes to updateAboveAnchor. update reads p.x and p.y only
         * after findDropDownPosition has received p, so any position that call stores in p is the
         * one applied.
         */
        private final void $$robo$$android_widget_PopupWindow_1$onScrollChanged() {
            View anchor = outer.mAnchor != null ? (View)outer.mAnchor.get() : null;
            if (anchor != null && outer.mDecorView != null) {
                WindowManager.LayoutParams p =
                        (WindowManager.LayoutParams)outer.mDecorView.getLayoutParams();
                outer.updateAboveAnchor(outer.findDropDownPosition(anchor, p, outer.mAnchorXoff,
                        outer.mAnchorYoff, outer.mAnchoredGravity));
                outer.update(p.x, p.y, -1, -1, true);
            }
        }

// Robolectric constructor generated method.
private void __constructor__(PopupWindow outer) { $$robo$$android_widget_PopupWindow_1$__constructor__(outer); }



        /**
         * Sets outer before $$robo$init and the constructor call site run, so both already see it.
         * Init runs first, so __robo_data__ is set before the $$robo$$ constructor body is
         * reached.
         */
        PopupWindow$1(PopupWindow outer) {
            this.outer = outer;
            $$robo$init();
            PopupWindow$1.invokeConstructor(this, outer);
        }

/**
 * Does no positioning itself; it passes the receiver to the scroll call site.
 */
@Override
public void onScrollChanged() {
 PopupWindow$1.invokeOnScrollChanged(this); }



 /**
  * Set only by the one-argument constructor; the no-argument constructor leaves it null.
  */
 PopupWindow outer;
public PopupWindow$1 () { super(); $$robo$init(); }
 /**
  * The null check means a second call keeps the first value instead of linking or invoking again.
  */
 protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__ = PopupWindow$1.invokeInit(this); } } 

/**
 * Links cell 0 on first use by passing the lookup, name, site type, target handle and an int to
 * the bootstrap. Only LinkageError needs catching, because callSite turns other failures into
 * BootstrapMethodError, which is a LinkageError.
 */
private static  void invokeConstructor(PopupWindow$1 receiver, PopupWindow outer) { 
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.store(0,
            Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                constructorSiteType(), constructorHandle(), 0),
            null);
      } catch (LinkageError e) {
        linked = Linkage.store(0, null, e);
      }
    }
    // invokeExact needs the static argument types to equal constructorSiteType, which callSite has
    // checked against the target. Anything thrown leaves unchanged through rethrow.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(receiver, outer);
    } catch (Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  /**
   * Resolves InvokeDynamicSupport.bootstrap into cell 1, which the constructor and scroll sites
   * share. A ReflectiveOperationException is converted so it can be stored like any LinkageError.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.store(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.store(1, null, Linkage.toLinkageError(e));
      } catch (LinkageError e) {
        linked = Linkage.store(1, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * The parameter order matches the arguments callSite forwards: lookup, name, site type, handle,
   * int.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
        int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  /**
   * The receiver comes first here but is absent from constructorType, because findSpecial prepends
   * the caller class; both end up as (PopupWindow$1, PopupWindow)void.
   */
  private static MethodType constructorSiteType() {
    Class<?>[] parameters = {PopupWindow$1.class, PopupWindow.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Cell 2 holds a non-virtual handle to the private body; it resolves because lookup() is created
   * inside this class.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.store(2,
            MethodHandles.lookup()
                .findSpecial(PopupWindow$1.class, "$$robo$$android_widget_PopupWindow_1$__constructor__",
                    constructorType(), PopupWindow$1.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.store(2, null, Linkage.toLinkageError(e));
      } catch (LinkageError e) {
        linked = Linkage.store(2, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorType() {
    Class<?>[] parameters = {PopupWindow.class};
    return MethodType.methodType(void.class, parameters);
  }


/**
 * Uses the same scheme as invokeConstructor, on cells 3 and 4 under the name onScrollChanged, with
 * the receiver as the only argument.
 */
private static  void invokeOnScrollChanged(PopupWindow$1 receiver) { 
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.store(3,
            Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "onScrollChanged",
                scrollSiteType(), scrollHandle(), 0),
            null);
      } catch (LinkageError e) {
        linked = Linkage.store(3, null, e);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    } catch (Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static MethodType scrollSiteType() {
    Class<?>[] parameters = {PopupWindow$1.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle scrollHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.store(4,
            MethodHandles.lookup()
                .findSpecial(PopupWindow$1.class, "$$robo$$android_widget_PopupWindow_1$onScrollChanged",
                    scrollType(), PopupWindow$1.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.store(4, null, Linkage.toLinkageError(e));
      } catch (LinkageError e) {
        linked = Linkage.store(4, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType scrollType() {
    Class<?>[] parameters = {};
    return MethodType.methodType(void.class, parameters);
  }


/**
 * Uses bootstrapInit with only lookup, name and site type and no target handle; the Object it
 * returns becomes __robo_data__.
 */
private static  java.lang.Object invokeInit(PopupWindow$1 instance) { 
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.store(5,
            Linkage.callSite(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
            null);
      } catch (LinkageError e) {
        linked = Linkage.store(5, null, e);
      }
    }
    try {
      return (java.lang.Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.store(6,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
            null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.store(6, null, Linkage.toLinkageError(e));
      } catch (LinkageError e) {
        linked = Linkage.store(6, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType initBootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initSiteType() {
    Class<?>[] parameters = {PopupWindow$1.class};
    return MethodType.methodType(Object.class, parameters);
  }

  // Lazily linked call sites and handles, one cell each; a linkage failure is kept and rethrown on every use.
  private static final class Linkage {

    /**
     * Fixed slots: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 scroll site, 4 scroll
     * handle, 5 init site, 6 init bootstrap.
     */
    static final AtomicReferenceArray<Linkage> cells =
        new AtomicReferenceArray<>(7);
    final java.lang.Object value;
    final java.lang.LinkageError error;

    Linkage(java.lang.Object value, java.lang.LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only the first compareAndSet on an empty cell succeeds, and reading the cell back returns
     * the winner. If two threads link cell 3 at once, both build a site but both return the stored
     * one.
     */
    static Linkage store(int which, java.lang.Object value, java.lang.LinkageError error) {
      cells.compareAndSet(which, null, new Linkage(value, error));
      return cells.get(which);
    }

    /**
     * A stored error is thrown on each call and never cleared, so a failed link is not retried.
     */
    java.lang.Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * args[2] is the site type. A non-CallSite result or a mismatched target type raises a
     * RuntimeException inside the try, which gets wrapped in BootstrapMethodError; Errors pass
     * through as they are.
     */
    static java.lang.Object callSite(MethodHandle bootstrap, java.lang.Object... args) {
      try {
        java.lang.Object callSite = bootstrap.invokeWithArguments(args);
        if (!(callSite instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite)callSite).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        } else {
          return callSite;
        }
      } catch (java.lang.Error e) {
        throw e;
      } catch (java.lang.Throwable t) {
        throw new java.lang.BootstrapMethodError(t);
      }
    }

    static java.lang.Object constantValue(MethodHandle bootstrap, java.lang.Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0)
                != MethodHandles.Lookup.class) {
          throw new java.lang.BootstrapMethodError();
        }
        java.lang.Object rawValue = bootstrap.invokeWithArguments(args);
        return MethodHandles.identity((Class<?>)args[2]).invoke(rawValue);
      } catch (java.lang.Error e) {
        throw e;
      } catch (java.lang.Throwable t) {
        throw new java.lang.BootstrapMethodError(t);
      }
    }

    /**
     * A cause that is already a LinkageError is returned as is. Otherwise a NoSuchMethodException
     * without a cause becomes a NoSuchMethodError caused by it, and unmatched types become
     * IncompatibleClassChangeError.
     */
    static java.lang.LinkageError toLinkageError(java.lang.ReflectiveOperationException e) {
      if (e.getCause() instanceof java.lang.LinkageError) {
        return (java.lang.LinkageError) e.getCause();
      }

      java.lang.LinkageError err =
          new java.lang.IncompatibleClassChangeError(e.getMessage());

      if (e instanceof java.lang.IllegalAccessException) {
        err = new java.lang.IllegalAccessError(e.getMessage());
      }
      if (e instanceof java.lang.NoSuchMethodException) {
        err = new java.lang.NoSuchMethodError(e.getMessage());
      }
      if (e instanceof java.lang.NoSuchFieldException) {
        err = new java.lang.NoSuchFieldError(e.getMessage());
      }

      err.initCause(e.getCause() == null ? e : e.getCause());
      return err;
    }

    /**
     * The cast to T is erased, so any Throwable, checked or not, is thrown unchanged. The
     * RuntimeException return type lets callers write throw to end the path.
     */
    @java.lang.SuppressWarnings("unchecked")
    static <T extends java.lang.Throwable>
        java.lang.RuntimeException rethrow(java.lang.Throwable t) throws T {
      throw (T) t;
    }
  }
 }
