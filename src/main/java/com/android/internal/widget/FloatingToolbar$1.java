/*
 * Implements a menu-item click listener whose own click body always returns false, but does not
 * call that body directly. Construction and each click go through java.lang.invoke call sites
 * linked by Robolectric's InvokeDynamicSupport, and each site's target is a private $$robo$$
 * method. The constructor first fills a per-instance data slot through an "initializing" call
 * site, then runs the private constructor body through a "__constructor__" call site. Each call
 * site and method handle is resolved on first use and cached in the shared static Linkage cells 0
 * to 6. A link failure is cached as well and rethrown on every later use.
 */
package com.android.internal.widget;

import android.view.MenuItem;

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
 * Tells Error Prone checks not to mock this type; the message text lists the alternatives to offer
 * instead.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class FloatingToolbar$1 implements MenuItem.OnMenuItemClickListener, ShadowedObject {
  /**
   * Holds the object returned by the "initializing" call site and is read back through
   * $$robo$getData; it is null until $$robo$init runs, and transient so Java serialization skips
   * it.
   */
  public transient Object __robo_data__;

  /**
   * Returning false reports the click as not consumed to the menu. This body is reached only
   * through the call site in invokeOnMenuItemClick, via a findSpecial handle.
   */
  private final boolean $$robo$$com_android_internal_widget_FloatingToolbar_1$onMenuItemClick(MenuItem menuItem) {
    return false;
  }

  private void $$robo$$com_android_internal_widget_FloatingToolbar_1$__constructor__() {
  }

  private void __constructor__() {
    $$robo$$com_android_internal_widget_FloatingToolbar_1$__constructor__();
  }

  /**
   * $$robo$init runs before the routed constructor body, so __robo_data__ is already set when that
   * body's call site is first linked and invoked.
   */
  FloatingToolbar$1() {
    $$robo$init();
    invokeConstructor(this);
  }

  @Override
  public boolean onMenuItemClick(MenuItem menuItem) {
    return invokeOnMenuItemClick(this, menuItem);
  }

  protected void $$robo$init() {
    // The null check makes repeated calls keep the first value without invoking the init call site
    // again.
    if (this.__robo_data__ == null) {
      this.__robo_data__ = initializeData(this);
    }
  }

  public Object $$robo$getData() {
    return this.__robo_data__;
  }

  private static void invokeConstructor(FloatingToolbar$1 instance) {
    // Cell 0 caches the constructor call site. A null cell means nothing is linked yet, so this
    // thread links it, and keep() returns whichever result reached the cell first.
    Linkage linkage =
        Linkage.cells.get(0);
    if (null == linkage) {
      try {
        // The bootstrap arguments are lookup, name, the site type (FloatingToolbar$1)void, the
        // target handle and 0; site() rejects a returned target whose type differs from that site
        // type.
        linkage = Linkage.keep(
          0,
          Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0),
          null
        );
      } catch (LinkageError error) {
        // Storing the error means later constructions rethrow the same failure instead of retrying
        // the bootstrap.
        linkage = Linkage.keep(0, null, error);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget() .invokeExact(instance);
    } catch (Throwable e) {
      // pass() rethrows any Throwable unchanged, checked ones included, without wrapping; it never
      // returns, so the throw keyword here only ends the method.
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
        // A reflective lookup failure is converted to a matching LinkageError subtype, so the cell
        // holds something get() can throw.
        linkage = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError error) {
        linkage = Linkage.keep(1, null, error);
      }
    }
    // get() throws the cached error, so the cast is reached only when the lookup succeeded.
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapType() {
    // This type matches InvokeDynamicSupport.bootstrap(Lookup, String, MethodType, MethodHandle,
    // int) returning CallSite; if no such static method exists, findStatic throws
    // NoSuchMethodException, which is then cached as NoSuchMethodError.
    Class<?>[] parameterClasses = {MethodHandles.Lookup.class,String.class,MethodType.class,MethodHandle.class,int.class};
    return MethodType.methodType(CallSite.class, parameterClasses);
  }

  private static MethodType constructorType() {
    Class<?>[] parameterClasses = {FloatingToolbar$1 .class};
    return MethodType.methodType(void.class, parameterClasses);
  }

  private static MethodHandle constructorHandle() {
    Linkage linkage =
        Linkage.cells.get(2);
    if (null == linkage) {
      try {
        // findSpecial binds to this class's private body without virtual dispatch and adds the
        // receiver as the first parameter. The result has type (FloatingToolbar$1)void, which
        // equals constructorType.
        linkage = Linkage.keep(
          2,
          MethodHandles.lookup().findSpecial(FloatingToolbar$1 .class, "$$robo$$com_android_internal_widget_FloatingToolbar_1$__constructor__", noArgVoidType(), FloatingToolbar$1 .class),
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

  private static MethodType noArgVoidType() {
    Class<?>[] parameterClasses = {};
    return MethodType.methodType(void.class, parameterClasses);
  }

  /**
   * Cells 3 and 4 hold the click call site and its target handle; linking follows the same
   * first-writer-wins caching as the constructor.
   */
  private static boolean invokeOnMenuItemClick(FloatingToolbar$1 instance, MenuItem menuItem) {
    Linkage linkage =
        Linkage.cells.get(3);
    if (null == linkage) {
      try {
        linkage = Linkage.keep(
          3,
          Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onMenuItemClick", onMenuItemClickSiteType(), onMenuItemClickHandle(), 0),
          null
        );
      } catch (LinkageError error) {
        linkage = Linkage.keep(3, null, error);
      }
    }
    try {
      // invokeExact needs the exact static types, hence the (boolean) cast and the arguments typed
      // FloatingToolbar$1 and MenuItem; any mismatch throws WrongMethodTypeException.
      return (boolean) ((CallSite) linkage.get()).getTarget()
          .invokeExact(instance, menuItem);
    } catch (Throwable e) {
      throw Linkage.<RuntimeException>pass(e);
    }
  }

  private static MethodType onMenuItemClickSiteType() {
    Class<?>[] parameterClasses = {FloatingToolbar$1 .class,MenuItem.class};
    return MethodType.methodType(boolean.class, parameterClasses);
  }

  private static MethodHandle onMenuItemClickHandle() {
    Linkage linkage =
        Linkage.cells.get(4);
    if (null == linkage) {
      try {
        linkage = Linkage.keep(
          4,
          MethodHandles.lookup().findSpecial(FloatingToolbar$1 .class, "$$robo$$com_android_internal_widget_FloatingToolbar_1$onMenuItemClick", onMenuItemClickType(), FloatingToolbar$1 .class),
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

  private static MethodType onMenuItemClickType() {
    Class<?>[] parameterClasses = {MenuItem.class};
    return MethodType.methodType(boolean.class, parameterClasses);
  }

  /**
   * Cell 5 is linked through bootstrapInit with only lookup, name and the type
   * (FloatingToolbar$1)Object, with no target handle; the object it returns becomes __robo_data__.
   */
  private static Object initializeData(FloatingToolbar$1 instance) {
    Linkage linkage =
        Linkage.cells.get(5);
    if (null == linkage) {
      try {
        linkage = Linkage.keep(
          5,
          Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
          null
        );
      } catch (LinkageError error) {
        linkage = Linkage.keep(5, null, error);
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
        Linkage.cells.get(6);
    if (null == linkage) {
      try {
        linkage = Linkage.keep(
          6,
          MethodHandles.lookup()
            .findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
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

  private static MethodType initBootstrapType() {
    Class<?>[] parameterClasses = {MethodHandles.Lookup.class,String.class,MethodType.class};
    return MethodType.methodType(CallSite.class, parameterClasses);
  }

  private static MethodType initSiteType() {
    Class<?>[] parameterClasses = {FloatingToolbar$1 .class};
    return MethodType.methodType(Object.class, parameterClasses);
  }

  /** Lazily resolved call sites and method handles, one per cell, with any linkage failure kept. */
  private static final class Linkage {
    /**
     * The seven cells are: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 click
     * site, 4 click handle, 5 init site, 6 init handle.
     */
    static final AtomicReferenceArray<Linkage> cells =
        new AtomicReferenceArray<Linkage>(7);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet from null lets only the first writer win. A thread that lost a race reads
      // back the winner, so all callers share one site or one error per cell.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (null != error) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object ...arguments) {
      try {
        Object site = bootstrap.invokeWithArguments(arguments);
        // arguments[2] is the requested MethodType, because the argument list starts with the
        // lookup and the name.
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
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
      // A cause that is already a LinkageError is returned as it is. Otherwise the default
      // IncompatibleClassChangeError is replaced by a more specific error: for example,
      // NoSuchMethodException("x") becomes NoSuchMethodError("x") with that exception as its
      // cause.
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
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    /**
     * The unchecked cast to T is erased, so no cast happens at run time and the original throwable
     * propagates with its own type.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
