/*
 * Builds a Runnable whose run applies a captured set of layout parameters to a captured view
 * through setLayoutParams. Its constructor and run body are invoked only through call sites
 * obtained from InvokeDynamicSupport bootstraps. Each site is linked lazily: the bootstrap
 * receives a lookup, a name, the required method type and a handle to a private implementation
 * method. The resulting CallSite target is then invoked exactly. Linked results and failures are
 * cached in the static Linkage cells shared by every instance, and $$robo$init must fill
 * __robo_data__ before the constructor site runs.
 */
package android.view;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
      "This class is final. Consider either:\n"
          + "1. Using the real class.\n"
          + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
          + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for"
          + " it")
public class ViewDebug$10
  implements Runnable, ShadowedObject
{
  /**
   * Target view for the run body. It is null when the no-argument constructor is used.
   */
  View val$view;
  /**
   * Layout parameters that run hands to setLayoutParams. They are stored as given, without any
   * check for null.
   */
  ViewGroup.LayoutParams val$p;
  
  ViewDebug$10(View view, ViewGroup.LayoutParams params)
  {
    // Both fields are assigned before $$robo$init and the constructor site run, so code reached
    // through those calls sees the captured values.
    val$view = view;
    val$p = params;
    $$robo$init();
    // Passes the same two arguments on, so the site target receives them along with the receiver.
    callConstructor(this, view, params);
  }
  
  /**
   * Goes through the run call site in cell 3 rather than calling the private body directly.
   */
  public void run() {
    callRun(this);
  }
  
  /**
   * Initializes only the per-object data, leaving both captured fields null.
   */
  public ViewDebug$10() {
    $$robo$init();
  }
  
  /**
   * Per-object data returned by the "initializing" call site. It is null until $$robo$init runs,
   * and as a transient field it is skipped by Java serialization.
   */
  public transient Object __robo_data__;
  
  /**
   * Asks the init site only while the data is null, so calling this twice keeps the first non-null
   * result.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = callInit(this);
    }
  }
  
  public Object $$robo$getData() {
    return __robo_data__;
  }
  
  private void __constructor__(View view, ViewGroup.LayoutParams params) {
    $$robo$$android_view_ViewDebug_10$__constructor__(view, params);
  }
  
  private void $$robo$$android_view_ViewDebug_10$__constructor__(View view, ViewGroup.LayoutParams params) {}
  
  /**
   * Real run body, bound by runHandle and handed to the bootstrap of cell 3.
   */
  private final void $$robo$$android_view_ViewDebug_10$run() {
    val$view.setLayoutParams(val$p);
  }
  
  /**
   * Links cell 0 on first use. The expected type passed as arguments[2] is (ViewDebug$10, View,
   * ViewGroup.LayoutParams)void, and the bootstrap's site must match it exactly.
   */
  private static void callConstructor(ViewDebug$10 self, View view, ViewGroup.LayoutParams params) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(
            bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0),
            null);
      } catch (LinkageError error) {
        // A stored LinkageError makes later constructions fail with that same error without
        // linking again.
        linked = Linkage.keep(0, null, error);
      }
    }
    // invokeExact checks the static argument types against the site type, so self, view and params
    // must keep their declared types here.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, view, params);
    } catch (Throwable thrown) {
      // Any throwable from the target, checked ones included, is rethrown unchanged.
      throw Linkage.pass(thrown);
    }
  }
  
  /**
   * Cell 1 caches the handle to InvokeDynamicSupport.bootstrap, which is reused for both the
   * constructor site and the run site.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // The reflective exception becomes a LinkageError through failure, because only that kind
        // of error can be cached.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }
  
  private static MethodType bootstrapType() {
    // Matches the arguments site forwards: lookup, name, type, implementation handle and the int
    // 0.
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE });
  }
  
  private static MethodType constructorType() {
    return MethodType.methodType(Void.TYPE, new Class[] { ViewDebug$10.class, View.class, ViewGroup.LayoutParams.class });
  }
  
  /**
   * findSpecial with ViewDebug$10 as the caller reaches the private body without virtual dispatch.
   * Adding the receiver turns (View, LayoutParams)void into the constructorType shape.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ViewDebug$10.class,
            "$$robo$$android_view_ViewDebug_10$__constructor__", constructorImplType(), ViewDebug$10.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }
  
  private static MethodType constructorImplType() {
    return MethodType.methodType(Void.TYPE, new Class[] { View.class, ViewGroup.LayoutParams.class });
  }
  
  /**
   * Links cell 3 the same way as the constructor site, with the site type (ViewDebug$10)void.
   */
  private static void callRun(ViewDebug$10 self) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(
            bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodType runType() {
    return MethodType.methodType(Void.TYPE, new Class[] { ViewDebug$10.class });
  }
  
  /**
   * Cell 4 holds the bound run body. The receiver turns its ()void type into (ViewDebug$10)void,
   * matching runType.
   */
  private static MethodHandle runHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ViewDebug$10.class,
            "$$robo$$android_view_ViewDebug_10$run", runImplType(), ViewDebug$10.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }
  
  private static MethodType runImplType() {
    return MethodType.methodType(Void.TYPE, new Class[0]);
  }
  
  /** Caches each linked call site or method handle, or the error raised while linking it. */
  private static final class Linkage {
    /**
     * Slots by index: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3 run site, 4
     * run body, 5 init site, 6 init bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);
    final Object value;
    final LinkageError error;
    
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    /**
     * Only the first Linkage stored in a slot survives. Each caller gets back that stored
     * instance, so racing threads agree on one result even when they linked differently.
     */
    static Linkage keep(int cell, Object value, LinkageError error)
    {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }
    
    /**
     * Rethrows a cached failure on each call. Otherwise it returns the linked value.
     */
    Object get() {
      if (error != null) { throw error;
      }
      return value;
    }
    
    /**
     * The bootstrap result must be a CallSite whose target type equals arguments[2]. A mismatch
     * raises WrongMethodTypeException, which, not being an Error, is rethrown wrapped in
     * BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) { throw new ClassCastException();
        }
        if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      }
      catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }
    
    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
      try {
        if ((bootstrap.type().parameterCount() >= 2) && 
        
          (bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)) {
          return MethodHandles.identity((Class<?>)arguments[2])
          
            .invoke(bootstrap.invokeWithArguments(arguments));
        }
        throw new BootstrapMethodError();
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }
    
    /**
     * A LinkageError cause is returned directly. Otherwise the exception type picks the error:
     * IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
     * NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and any other type gives
     * IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if ((thrown.getCause() instanceof LinkageError)) {
        return (LinkageError)thrown.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if ((thrown instanceof IllegalAccessException)) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if ((thrown instanceof NoSuchMethodException)) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if ((thrown instanceof NoSuchFieldException)) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      // The new error's cause is the original cause when there is one, and otherwise the
      // reflective exception itself, so the lookup failure stays visible.
      error
        .initCause(thrown
        .getCause() != null ? thrown
        .getCause() : thrown);
      return error;
    }
    
    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T)thrown;
    }
  }
  
  /**
   * Cell 5 holds the init site, linked through bootstrapInit with only a lookup, the name
   * "initializing" and initType.
   */
  private static Object callInit(ViewDebug$10 self) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(
            initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      // Casting to Object makes invokeExact's symbolic type (ViewDebug$10)Object, which equals
      // initType.
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }
  
  /**
   * Cell 6 caches the handle to InvokeDynamicSupport.bootstrapInit, which only callInit uses.
   */
  private static MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }
  
  private static MethodType initBootstrapType() {
    // Three parameters, matching the lookup, name and type passed from callInit.
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }
  
  private static MethodType initType() {
    return MethodType.methodType(Object.class, new Class[] { ViewDebug$10.class });
  }
}
