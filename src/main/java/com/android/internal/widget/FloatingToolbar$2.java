/*
 * Implements component callbacks for a FloatingToolbar. On a configuration change, if the
 * toolbar's popup is showing and its viewport has changed, it marks the width as changed and asks
 * the toolbar to update its layout; low-memory notices do nothing. Neither callback nor the
 * one-argument constructor body is called directly. Each goes through a call site linked by
 * Robolectric's InvokeDynamicSupport, whose target is the matching private $$robo$$ method. Call
 * sites and bootstrap handles are linked on first use and cached in the shared static Linkage
 * cells 0 to 8, and a link failure is kept and rethrown later. Both constructors fill the
 * per-instance data slot through the "initializing" call site.
 */
package com.android.internal.widget;

import android.content.ComponentCallbacks;
import android.content.res.Configuration;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class FloatingToolbar$2 implements ComponentCallbacks, ShadowedObject {
  public transient Object __robo_data__;

  /**
   * onConfigurationChanged dereferences this field, so it must be non-null before that callback
   * runs; only the one-argument constructor sets it.
   */
  FloatingToolbar toolbar;

  private final void $$robo$$com_android_internal_widget_FloatingToolbar_2$onConfigurationChanged(Configuration newConfig) {
    // Both checks must pass, so a hidden popup or an unchanged viewport leaves the toolbar
    // untouched. mWidthChanged is set first, so it is already true when updateLayout runs.
    if (toolbar.mPopup.isShowing() && toolbar.mPopup.viewPortHasChanged()) {
      toolbar.mWidthChanged = true;
      toolbar.updateLayout();
    }
  }

  /**
   * The call site in cell 5 still routes to this body, even though it does nothing.
   */
  private final void $$robo$$com_android_internal_widget_FloatingToolbar_2$onLowMemory() {
  }

  private void $$robo$$com_android_internal_widget_FloatingToolbar_2$__constructor__(FloatingToolbar toolbar) {
  }

  private void __constructor__(FloatingToolbar toolbar) {
    $$robo$$com_android_internal_widget_FloatingToolbar_2$__constructor__(toolbar);
  }

  /**
   * The field is assigned directly, before init and the routed constructor, because the private
   * constructor body that call site reaches takes the toolbar but stores nothing.
   */
  FloatingToolbar$2(FloatingToolbar toolbar) {
    this.toolbar = toolbar;
    $$robo$init();
    invokeConstructor(this, toolbar);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    invokeOnConfigurationChanged(this, newConfig);
  }

  @Override
  public void onLowMemory() {
    invokeOnLowMemory(this);
  }

  /**
   * Fills only the data slot: it neither sets toolbar nor invokes the constructor call site.
   */
  public FloatingToolbar$2() {
    $$robo$init();
  }

  protected void $$robo$init() {
    // Guarding on null keeps the first data value if this runs again, and skips a second init
    // call.
    if (this.__robo_data__ == null) {
      this.__robo_data__ = initializeData(this);
    }
  }

  public Object $$robo$getData() {
    return this.__robo_data__;
  }

  private static void invokeConstructor(FloatingToolbar$2 instance, FloatingToolbar toolbar) {
    // Cell 0 caches the constructor call site of type (FloatingToolbar$2, FloatingToolbar)void,
    // linked once and reused by every later construction.
    Linkage linkage =
        Linkage.cells.get(0);
    if (null == linkage) {
      try {
        linkage = Linkage.keep(
          0,
          Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0),
          null
        );
      } catch (LinkageError error) {
        // The cached error makes a failed link permanent: later constructions rethrow it without
        // calling the bootstrap again.
        linkage = Linkage.keep(0, null, error);
      }
    }
    // invokeExact requires the static argument types to equal the site type exactly, so instance
    // and toolbar are passed with their declared types and no result is taken.
    try {
      ((CallSite) linkage.get()).getTarget() .invokeExact(instance, toolbar);
    } catch (Throwable e) {
      // pass() never returns; it throws e unchanged, so checked exceptions from the target escape
      // unwrapped.
      throw Linkage.<RuntimeException>pass(e);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linkage =
        Linkage.cells.get(1);
    if (null == linkage) {
      try {
        linkage = Linkage.keep(
          1,
          MethodHandles.lookup()
            .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
          null
        );
      } catch (ReflectiveOperationException e) {
        // The reflective exception is mapped to the matching LinkageError, for example
        // IllegalAccessException to IllegalAccessError, before it is cached.
        linkage = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError error) {
        linkage = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameterClasses = {MethodHandles.Lookup.class,String.class,MethodType.class,MethodHandle.class,int.class};
    return MethodType.methodType(CallSite.class, parameterClasses);
  }

  private static MethodType constructorType() {
    // The receiver type comes first, then the toolbar parameter. This is the shape findSpecial
    // gives the private constructor body whose type is (FloatingToolbar)void.
    Class<?>[] parameterClasses = {FloatingToolbar$2 .class,FloatingToolbar.class};
    return MethodType.methodType(void.class, parameterClasses);
  }

  private static MethodHandle constructorHandle() {
    Linkage linkage =
        Linkage.cells.get(2);
    if (null == linkage) {
      try {
        // Cell 2 holds a findSpecial handle to the private constructor body, typed by toolbarType
        // and invoked without virtual dispatch.
        linkage = Linkage.keep(
          2,
          MethodHandles.lookup().findSpecial(FloatingToolbar$2 .class, "$$robo$$com_android_internal_widget_FloatingToolbar_2$__constructor__", toolbarType(), FloatingToolbar$2 .class),
          null
        );
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError error) {
        linkage = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType toolbarType() {
    Class<?>[] parameterClasses = {FloatingToolbar.class};
    return MethodType.methodType(void.class, parameterClasses);
  }

  private static void invokeOnConfigurationChanged(FloatingToolbar$2 instance,
      Configuration newConfig) {
    // Cell 3 caches the configuration call site, and its target handle comes from cell 4. A
    // failure in either lookup surfaces here as a LinkageError and is kept in cell 3.
    Linkage linkage =
        Linkage.cells.get(3);
    if (null == linkage) {
      try {
        linkage = Linkage.keep(
          3,
          Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onConfigurationChanged", onConfigurationChangedSiteType(), onConfigurationChangedHandle(), 0),
          null
        );
      } catch (LinkageError error) {
        linkage = Linkage.keep(3, null, error);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget() .invokeExact(instance, newConfig);
    } catch (Throwable e) {
      throw Linkage.<RuntimeException>pass(e);
    }
  }

  private static MethodType onConfigurationChangedSiteType() {
    Class<?>[] parameterClasses = {FloatingToolbar$2 .class,Configuration.class};
    return MethodType.methodType(void.class, parameterClasses);
  }

  private static MethodHandle onConfigurationChangedHandle() {
    Linkage linkage =
        Linkage.cells.get(4);
    if (null == linkage) {
      try {
        linkage = Linkage.keep(
          4,
          MethodHandles.lookup().findSpecial(FloatingToolbar$2 .class, "$$robo$$com_android_internal_widget_FloatingToolbar_2$onConfigurationChanged", onConfigurationChangedType(), FloatingToolbar$2 .class),
          null
        );
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError error) {
        linkage = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType onConfigurationChangedType() {
    Class<?>[] parameterClasses = {Configuration.class};
    return MethodType.methodType(void.class, parameterClasses);
  }

  private static void invokeOnLowMemory(FloatingToolbar$2 instance) {
    // Cell 5 caches the low-memory call site of type (FloatingToolbar$2)void, whose target handle
    // comes from cell 6.
    Linkage linkage =
        Linkage.cells.get(5);
    if (null == linkage) {
      try {
        linkage = Linkage.keep(
          5,
          Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onLowMemory", onLowMemorySiteType(), onLowMemoryHandle(), 0),
          null
        );
      } catch (LinkageError error) {
        linkage = Linkage.keep(5, null, error);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget() .invokeExact(instance);
    } catch (Throwable e) {
      throw Linkage.<RuntimeException>pass(e);
    }
  }

  private static MethodType onLowMemorySiteType() {
    Class<?>[] parameterClasses = {FloatingToolbar$2 .class};
    return MethodType.methodType(void.class, parameterClasses);
  }

  private static MethodHandle onLowMemoryHandle() {
    Linkage linkage =
        Linkage.cells.get(6);
    if (null == linkage) {
      try {
        linkage = Linkage.keep(
          6,
          MethodHandles.lookup().findSpecial(FloatingToolbar$2 .class, "$$robo$$com_android_internal_widget_FloatingToolbar_2$onLowMemory", noArgVoidType(), FloatingToolbar$2 .class),
          null
        );
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError error) {
        linkage = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType noArgVoidType() {
    Class<?>[] parameterClasses = {};
    return MethodType.methodType(void.class, parameterClasses);
  }

  private static Object initializeData(FloatingToolbar$2 instance) {
    // Cell 7 is linked through bootstrapInit with lookup, name and the type
    // (FloatingToolbar$2)Object only; the returned object becomes __robo_data__.
    Linkage linkage =
        Linkage.cells.get(7);
    if (null == linkage) {
      try {
        linkage = Linkage.keep(
          7,
          Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
          null
        );
      } catch (LinkageError error) {
        linkage = Linkage.keep(7, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linkage.get()).getTarget() .invokeExact(instance);
    } catch (Throwable e) {
      throw Linkage.<RuntimeException>pass(e);
    }
  }

  private static MethodHandle initHandle() {
    Linkage linkage =
        Linkage.cells.get(8);
    if (null == linkage) {
      try {
        // Looks up InvokeDynamicSupport.bootstrapInit(Lookup, String, MethodType) returning
        // CallSite, the three-argument bootstrap used only for the init site.
        linkage = Linkage.keep(
          8,
          MethodHandles.lookup()
            .findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
          null
        );
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(8, null, Linkage.failure(e));
      } catch (LinkageError error) {
        linkage = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType initBootstrapType() {
    Class<?>[] parameterClasses = {MethodHandles.Lookup.class,String.class,MethodType.class};
    return MethodType.methodType(CallSite.class, parameterClasses);
  }

  private static MethodType initSiteType() {
    Class<?>[] parameterClasses = {FloatingToolbar$2 .class};
    return MethodType.methodType(Object.class, parameterClasses);
  }

  /** Lazily resolved call sites and method handles, one per cell, with any linkage failure kept. */
  private static final class Linkage {
    /**
     * The nine cells are: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 and 4
     * configuration site and handle, 5 and 6 low-memory site and handle, 7 init site, 8 init
     * handle.
     */
    static final AtomicReferenceArray<Linkage> cells =
        new AtomicReferenceArray<Linkage>(9);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // Only a null cell is replaced, so concurrent linkers agree on the first stored result and
      // the losers' results are discarded.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A stored error is thrown on every call, so a cell that failed stays failed for the life of
      // the class.
      if (null != error) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object ...arguments) {
      try {
        Object site = bootstrap.invokeWithArguments(arguments);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        // The returned site's target must have exactly the requested type at arguments[2];
        // otherwise WrongMethodTypeException is thrown and wrapped below.
        if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static Object constant(MethodHandle bootstrap, Object ...arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // A LinkageError cause is reused directly. Otherwise NoSuchFieldException becomes
      // NoSuchFieldError, and an exception type without a specific match stays
      // IncompatibleClassChangeError.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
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
      // The new error's cause is the exception's own cause when present, otherwise the exception
      // itself.
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    /**
     * Declaring the return type RuntimeException lets callers write throw pass(e); the method
     * never returns, because it throws t as is.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
