/*
 * Supplies a fixed epicenter Rect to a Transition: onGetEpicenter returns the rectangle stored at
 * construction and ignores the transition argument. The constructor and the callback do not run
 * their bodies directly. Static helpers link call sites through Robolectric's
 * InvokeDynamicSupport, using handles to private $$robo$$ methods, and invoke them exactly.
 * Linkage keeps one static cell per site or handle, so linking happens once per class and a
 * failure stays cached for later calls.
 */
package android.widget;

import android.graphics.Rect;
import android.transition.Transition;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class PopupWindow$2 extends Transition.EpicenterCallback implements ShadowedObject {
/**
 * Filled once by $$robo$init from the init call site and returned by $$robo$getData.
 */
public transient java.lang.Object __robo_data__; @Override public java.lang.Object $$robo$getData(){return __robo_data__;}

        private void $$robo$$android_widget_PopupWindow_2$__constructor__(PopupWindow outer, Rect epicenter) {

        }

        /**
         * Returns the stored field itself, so the transition gets the Rect given to the
         * constructor, or null after the no-argument constructor.
         */
        private final Rect $$robo$$android_widget_PopupWindow_2$onGetEpicenter(Transition transition) {
            return epicenter;
        }

// Robolectric constructor generated method.
private void __constructor__(PopupWindow outer, Rect epicenter) { $$robo$$android_widget_PopupWindow_2$__constructor__(outer, epicenter); }



        /**
         * super() runs first. Both fields are set before $$robo$init and the constructor call
         * site, so neither observes them unset.
         */
        PopupWindow$2(PopupWindow outer, Rect epicenter) {
            super();
            this.outer = outer;
            this.epicenter = epicenter;
            $$robo$init();
            PopupWindow$2.invokeConstructor(this, outer, epicenter);
        }

/**
 * Delegates to the epicenter call site; the Rect returned is whatever the linked target produces.
 */
@Override
public Rect onGetEpicenter(Transition transition) { return PopupWindow$2.invokeOnGetEpicenter(this, transition); }



 PopupWindow outer;
 /**
  * Set only by the two-argument constructor.
  */
 Rect epicenter;
/**
 * Skips the constructor call site, so outer and epicenter stay null.
 */
public PopupWindow$2 () { super(); $$robo$init(); }
 /**
  * Fills __robo_data__ only while it is null, so repeated calls keep the first value.
  */
 @Override
 protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__ = PopupWindow$2.invokeInit(this); } } 

/**
 * Cell 0 caches the call site. The exact invocation passes three values matching (PopupWindow$2,
 * PopupWindow, Rect)void, and a stored linking failure is rethrown on every later call.
 */
private static  void invokeConstructor(PopupWindow$2 receiver, PopupWindow outer, Rect epicenter) { 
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
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(receiver, outer, epicenter);
    } catch (Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  /**
   * Cell 1 is reused by the constructor and epicenter sites. Reflective lookup failures are stored
   * as a LinkageError through toLinkageError.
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

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
        int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  /**
   * Lists three parameters, receiver first; constructorType lists only the last two because
   * findSpecial prepends the receiver type.
   */
  private static MethodType constructorSiteType() {
    Class<?>[] parameters = {PopupWindow$2.class, PopupWindow.class, Rect.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Cell 2 holds a non-virtual handle to the private constructor body, resolvable because lookup()
   * is taken inside this class.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.store(2,
            MethodHandles.lookup()
                .findSpecial(PopupWindow$2.class, "$$robo$$android_widget_PopupWindow_2$__constructor__",
                    constructorType(), PopupWindow$2.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.store(2, null, Linkage.toLinkageError(e));
      } catch (LinkageError e) {
        linked = Linkage.store(2, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorType() {
    Class<?>[] parameters = {PopupWindow.class, Rect.class};
    return MethodType.methodType(void.class, parameters);
  }


/**
 * Links cells 3 and 4 under the name onGetEpicenter. The (Rect) cast must match the site's return
 * type for invokeExact to accept the call.
 */
private static  Rect invokeOnGetEpicenter(PopupWindow$2 receiver, Transition transition) { 
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.store(3,
            Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "onGetEpicenter",
                epicenterSiteType(), epicenterHandle(), 0),
            null);
      } catch (LinkageError e) {
        linked = Linkage.store(3, null, e);
      }
    }
    try {
      return (Rect) ((CallSite) linked.get()).getTarget().invokeExact(receiver, transition);
    } catch (Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static MethodType epicenterSiteType() {
    Class<?>[] parameters = {PopupWindow$2.class, Transition.class};
    return MethodType.methodType(Rect.class, parameters);
  }

  private static MethodHandle epicenterHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.store(4,
            MethodHandles.lookup()
                .findSpecial(PopupWindow$2.class, "$$robo$$android_widget_PopupWindow_2$onGetEpicenter",
                    epicenterType(), PopupWindow$2.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.store(4, null, Linkage.toLinkageError(e));
      } catch (LinkageError e) {
        linked = Linkage.store(4, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * With the receiver added by findSpecial, this gives (PopupWindow$2, Transition)Rect, the same
   * as epicenterSiteType, which callSite verifies.
   */
  private static MethodType epicenterType() {
    Class<?>[] parameters = {Transition.class};
    return MethodType.methodType(Rect.class, parameters);
  }


/**
 * Cell 5 is linked through bootstrapInit from cell 6, with no target handle; the Object it returns
 * is stored as __robo_data__.
 */
private static  java.lang.Object invokeInit(PopupWindow$2 instance) { 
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

  /**
   * Resolves InvokeDynamicSupport.bootstrapInit once, converting reflective failures the same way
   * as bootstrapHandle.
   */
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
    Class<?>[] parameters = {PopupWindow$2.class};
    return MethodType.methodType(Object.class, parameters);
  }

  // Lazily linked call sites and handles, one cell each; a linkage failure is kept and rethrown on every use.
  private static final class Linkage {

    /**
     * Indexes 0 to 6 are fixed per site or handle and shared by all instances; once a cell is
     * non-null it is never replaced.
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
     * Returns the cell's content rather than the new Linkage, so a thread that loses the race uses
     * the winner's value or error.
     */
    static Linkage store(int which, java.lang.Object value, java.lang.LinkageError error) {
      cells.compareAndSet(which, null, new Linkage(value, error));
      return cells.get(which);
    }

    /**
     * An error stored once is thrown on every call, with no retry.
     */
    java.lang.Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Arguments arrive as lookup, name, site type, then extras. The result must be a CallSite
     * whose target type equals args[2]; otherwise the failure is wrapped in BootstrapMethodError,
     * which the invoke helpers catch as a LinkageError.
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
     * An IllegalAccessException from findSpecial becomes an IllegalAccessError caused by it, while
     * one whose cause is already a LinkageError yields that cause. Other reflective failures
     * become IncompatibleClassChangeError.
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

      // The cause is the original exception's cause when present, otherwise the exception itself.
      // initCause is allowed because the message-only constructors leave the cause unset.
      err.initCause(e.getCause() == null ? e : e.getCause());
      return err;
    }

    /**
     * Throws t as it is through an unchecked cast. Declaring RuntimeException as the return type
     * lets call sites write throw to end the path without a throws clause.
     */
    @java.lang.SuppressWarnings("unchecked")
    static <T extends java.lang.Throwable>
        java.lang.RuntimeException rethrow(java.lang.Throwable t) throws T {
      throw (T) t;
    }
  }
 }
