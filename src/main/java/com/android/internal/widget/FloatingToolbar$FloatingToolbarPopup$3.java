/*
 * Runnable whose run does not execute its body directly: it goes through a call site built by
 * Robolectric's InvokeDynamicSupport on first use, and the private body it is linked to opens the
 * popup's overflow. The constructor and init steps are dispatched the same way. The nested Linkage
 * class caches each handle or call site, or the error it raised, in one slot of an atomic array
 * shared by all instances.
 */
package com.android.internal.widget;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class FloatingToolbar$FloatingToolbarPopup$3 implements Runnable, ShadowedObject {
  
  /** Caches linked call sites and method handles, one cell per dynamic call. */
  private static final class Linkage {
    /**
     * Seven slots. Slots 0, 3 and 5 are the constructor, run and init call sites; 1 and 6 are the
     * bootstrap handles; 2 and 4 are handles to the private constructor and run bodies.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    
    final Object value;
    
    final LinkageError error;
    
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    /**
     * The first compareAndSet for a slot wins, and every caller gets back the stored entry, so
     * racing threads share one result, including a cached error.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }
    
    Object get() {
      if (this.error != null)
        throw this.error; 
      return this.value;
    }
    
    /**
     * Rejects anything but a CallSite whose target type equals arguments[2], the requested type,
     * so the later invokeExact cannot mismatch. Throwables that are not Errors become
     * BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object object = bootstrap.invokeWithArguments(arguments);
        if (!(object instanceof CallSite))
          throw new ClassCastException(); 
        if (!((CallSite)object).getTarget().type().equals(arguments[2]))
          throw new WrongMethodTypeException(); 
        return object;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      } 
    }
    
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError(); 
        return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      } 
    }
    
    /**
     * For example, an IllegalAccessException with message m becomes IllegalAccessError(m), caused
     * by the exception or by its existing cause. A cause that is already a LinkageError is
     * returned directly.
     */
    static LinkageError failure(ReflectiveOperationException exception) {
      if (exception.getCause() instanceof LinkageError)
        return (LinkageError)exception.getCause(); 
      LinkageError linkageError = new IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof IllegalAccessException)
        linkageError = new IllegalAccessError(exception.getMessage()); 
      if (exception instanceof NoSuchMethodException)
        linkageError = new NoSuchMethodError(exception.getMessage()); 
      if (exception instanceof NoSuchFieldException)
        linkageError = new NoSuchFieldError(exception.getMessage()); 
      linkageError.initCause((exception.getCause() == null) ? exception : exception.getCause());
      return linkageError;
    }
    
    /**
     * Throws any throwable as it is, unchecked. The declared return value exists only so callers
     * can write throw Linkage.pass(t).
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T)thrown;
    }
  }
  
  /**
   * The popup that run opens the overflow on; it is null after the no-argument constructor.
   */
  FloatingToolbar.FloatingToolbarPopup popup;
  
  /**
   * Set once from the init call site and read back by $$robo$getData.
   */
  public transient Object __robo_data__;
  
  /**
   * Cell 0 caches the site, and a bootstrap failure is stored there too and rethrown on every
   * later construction. The target type (runnable, popup)void matches the two values passed here.
   */
  private static void linkConstructor(FloatingToolbar$FloatingToolbarPopup$3 runnable, FloatingToolbar.FloatingToolbarPopup popup) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null)
      try {
        linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(0, null, linkageError);
      }  
    try {
      ((CallSite)linkage.get()).getTarget().invokeExact(runnable, popup);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    } 
  }
  
  /**
   * Cell 3 caches the site and cell 4 the handle to the private run body. The site type
   * (runnable)void matches the single value passed to invokeExact.
   */
  private static void linkRun(FloatingToolbar$FloatingToolbarPopup$3 runnable) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null)
      try {
        linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), null);
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(3, null, linkageError);
      }  
    try {
      ((CallSite)linkage.get()).getTarget().invokeExact(runnable);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    } 
  }
  
  /**
   * Built with bootstrapInit and no body handle. Its (runnable)Object target produces the value
   * for __robo_data__.
   */
  private static Object linkInit(FloatingToolbar$FloatingToolbarPopup$3 runnable) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null)
      try {
        linkage = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(5, null, linkageError);
      }  
    try {
      return (Object)((CallSite)linkage.get()).getTarget().invokeExact(runnable);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    } 
  }
  
  /**
   * Cell 1 holds InvokeDynamicSupport.bootstrap for the constructor and run sites. Reflective
   * failures are converted by Linkage.failure before they are cached.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null)
      try {
        linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException exception) {
        linkage = Linkage.keep(1, null, Linkage.failure(exception));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(1, null, linkageError);
      }  
    return (MethodHandle)linkage.get();
  }
  
  private static MethodType bootstrapType() {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
    return MethodType.methodType(CallSite.class, parameters);
  }
  
  private static MethodType constructorType() {
    Class<?>[] parameters = { FloatingToolbar$FloatingToolbarPopup$3.class, FloatingToolbar.FloatingToolbarPopup.class };
    return MethodType.methodType(void.class, parameters);
  }
  
  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null)
      try {
        linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(FloatingToolbar$FloatingToolbarPopup$3.class, "$$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarPopup_3$__constructor__", popupVoidType(), FloatingToolbar$FloatingToolbarPopup$3.class), null);
      } catch (ReflectiveOperationException exception) {
        linkage = Linkage.keep(2, null, Linkage.failure(exception));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(2, null, linkageError);
      }  
    return (MethodHandle)linkage.get();
  }
  
  private static MethodType popupVoidType() {
    Class<?>[] parameters = { FloatingToolbar.FloatingToolbarPopup.class };
    return MethodType.methodType(void.class, parameters);
  }
  
  private static MethodType initializingType() {
    Class<?>[] parameters = { FloatingToolbar$FloatingToolbarPopup$3.class };
    return MethodType.methodType(Object.class, parameters);
  }
  
  /**
   * findSpecial adds the receiver to the handle type noArgsVoidType, ()void, giving
   * (runnable)void. That equals this type, so the site's type check succeeds.
   */
  private static MethodType runType() {
    Class<?>[] parameters = { FloatingToolbar$FloatingToolbarPopup$3.class };
    return MethodType.methodType(void.class, parameters);
  }
  
  private static MethodHandle runHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null)
      try {
        // Non-virtual lookup with this class as the caller, so the private run body is bound
        // exactly.
        linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(FloatingToolbar$FloatingToolbarPopup$3.class, "$$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarPopup_3$run", noArgsVoidType(), FloatingToolbar$FloatingToolbarPopup$3.class), null);
      } catch (ReflectiveOperationException exception) {
        linkage = Linkage.keep(4, null, Linkage.failure(exception));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(4, null, linkageError);
      }  
    return (MethodHandle)linkage.get();
  }
  
  private static MethodHandle bootstrapInitHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null)
      try {
        linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException exception) {
        linkage = Linkage.keep(6, null, Linkage.failure(exception));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(6, null, linkageError);
      }  
    return (MethodHandle)linkage.get();
  }
  
  private static MethodType bootstrapInitType() {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, parameters);
  }
  
  private static MethodType noArgsVoidType() {
    Class<?>[] parameters = {};
    return MethodType.methodType(void.class, parameters);
  }
  
  public void run() {
    linkRun(this);
  }
  
  /**
   * Requires popup to be set, which only the one-argument constructor does.
   */
  private final void $$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarPopup_3$run() {
    this.popup.openOverflow();
  }
  
  /**
   * Skips the init site once __robo_data__ is non-null, so repeated calls do not replace the data.
   */
  protected void $$robo$init() {
    if (this.__robo_data__ == null)
      this.__robo_data__ = linkInit(this); 
  }
  
  public Object $$robo$getData() {
    return this.__robo_data__;
  }
  
  /**
   * Order matters: popup is assigned before the init site runs, and the constructor site runs last
   * with the same popup.
   */
  FloatingToolbar$FloatingToolbarPopup$3(FloatingToolbar.FloatingToolbarPopup popup) {
    this.popup = popup;
    $$robo$init();
    linkConstructor(this, popup);
  }
  
  private void __constructor__(FloatingToolbar.FloatingToolbarPopup popup) {
    $$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarPopup_3$__constructor__(popup);
  }
  
  private void $$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarPopup_3$__constructor__(FloatingToolbar.FloatingToolbarPopup popup) {}
  
  /**
   * Runs only the init site; no popup is set and the constructor site is not called.
   */
  public FloatingToolbar$FloatingToolbarPopup$3() {
    $$robo$init();
  }
}
