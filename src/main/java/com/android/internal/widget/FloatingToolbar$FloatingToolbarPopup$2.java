/*
 * Animation listener whose three callbacks do not run their bodies directly: each public callback
 * passes the listener and the animation to a static link method, which builds a CallSite through
 * Robolectric's InvokeDynamicSupport on first use and calls its target with invokeExact. A handle
 * to the matching private body is given to the bootstrap along with the name and type. The only
 * private body that does work is the end callback's, which switches the popup to its main panel
 * and fades that panel in. The nested Linkage class caches each lookup or call site, or the error
 * it raised, in one slot of a shared atomic array.
 */
package com.android.internal.widget;

import android.view.animation.Animation;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class FloatingToolbar$FloatingToolbarPopup$2 implements Animation.AnimationListener, ShadowedObject {
  
  /** Caches linked call sites and method handles, one cell per dynamic call. */
  private static final class Linkage {
    /**
     * Eleven slots. Slots 0, 3, 5, 7 and 9 hold the constructor, start, end, repeat and init call
     * sites. Slots 1 and 10 hold the two bootstrap handles, and slots 2, 4, 6 and 8 hold handles
     * to the private bodies. A slot stays null until its first use.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
    
    /**
     * Only one of value and error is used: get throws error when it is set and otherwise returns
     * value.
     */
    final Object value;
    
    final LinkageError error;
    
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    /**
     * Publishes with compareAndSet, so only the first writer for a slot wins and a thread that
     * lost the race gets the winner's entry back. Errors are cached the same way, so a failed link
     * is rethrown on later calls and never retried.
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
     * Arguments are (lookup, name, type, ...). The result is accepted only if it is a CallSite
     * whose target type equals arguments[2], the requested type, which keeps the callers'
     * invokeExact from mismatching. Errors pass through unchanged; any other throwable is wrapped
     * in BootstrapMethodError.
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
     * Maps a reflective failure to the matching LinkageError. For example, a NoSuchMethodException
     * with message m becomes NoSuchMethodError(m), with the exception, or its own cause if it has
     * one, as the cause. A cause that is already a LinkageError is returned as it is.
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
     * Rethrows any throwable as it is, through an unchecked generic cast. It never returns; the
     * RuntimeException return type only lets callers write throw Linkage.pass(t).
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T)thrown;
    }
  }
  
  /**
   * The popup that the end body acts on; it stays null when the no-argument constructor is used.
   */
  FloatingToolbar.FloatingToolbarPopup popup;
  
  /**
   * Per-instance value produced by the init call site and returned by $$robo$getData.
   */
  public transient Object __robo_data__;
  
  public void onAnimationStart(Animation animation) {
    linkAnimationStart(this, animation);
  }
  
  private final void $$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarPopup_2$onAnimationStart(Animation animation) {}
  
  public void onAnimationEnd(Animation animation) {
    linkAnimationEnd(this, animation);
  }
  
  /**
   * Sets the popup's content to the main panel before fading that panel in.
   */
  private final void $$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarPopup_2$onAnimationEnd(Animation animation) {
    this.popup.setMainPanelAsContent();
    this.popup.mMainPanel.fadeIn(true);
  }
  
  public void onAnimationRepeat(Animation animation) {
    linkAnimationRepeat(this, animation);
  }
  
  private final void $$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarPopup_2$onAnimationRepeat(Animation animation) {}
  
  /**
   * The null check skips the init site once it has stored a non-null result, so both constructors
   * can call this safely more than once.
   */
  protected void $$robo$init() {
    if (this.__robo_data__ == null)
      this.__robo_data__ = linkInit(this); 
  }
  
  public Object $$robo$getData() {
    return this.__robo_data__;
  }
  
  /**
   * Cell 0 caches the site. findSpecial finds the private constructor body with type
   * (FloatingToolbarPopup)void and adds the receiver in front, giving (listener, popup)void. That
   * equals constructorType, so the site check passes and invokeExact matches.
   */
  private static void linkConstructor(FloatingToolbar$FloatingToolbarPopup$2 listener, FloatingToolbar.FloatingToolbarPopup popup) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null)
      try {
        linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError linkageError) {
        // Caching the failure makes every later construction rethrow this same error.
        linkage = Linkage.keep(0, null, linkageError);
      }  
    try {
      ((CallSite)linkage.get()).getTarget().invokeExact(listener, popup);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    } 
  }
  
  /**
   * Same pattern as linkConstructor, with cell 3 for the site and cell 4 for the handle. The site
   * type (listener, Animation)void matches the two values passed to invokeExact.
   */
  private static void linkAnimationStart(FloatingToolbar$FloatingToolbarPopup$2 listener, Animation animation) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null)
      try {
        linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationStart", animationListenerType(), startHandle(), 0), null);
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(3, null, linkageError);
      }  
    try {
      ((CallSite)linkage.get()).getTarget().invokeExact(listener, animation);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    } 
  }
  
  /**
   * Cell 5 holds the site and cell 6 the handle to the end body, the one that acts on the popup.
   */
  private static void linkAnimationEnd(FloatingToolbar$FloatingToolbarPopup$2 listener, Animation animation) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null)
      try {
        linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationEnd", animationListenerType(), endHandle(), 0), null);
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(5, null, linkageError);
      }  
    try {
      ((CallSite)linkage.get()).getTarget().invokeExact(listener, animation);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    } 
  }
  
  private static void linkAnimationRepeat(FloatingToolbar$FloatingToolbarPopup$2 listener, Animation animation) {
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null)
      try {
        linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationRepeat", animationListenerType(), repeatHandle(), 0), null);
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(7, null, linkageError);
      }  
    try {
      ((CallSite)linkage.get()).getTarget().invokeExact(listener, animation);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    } 
  }
  
  /**
   * Uses the second bootstrap, bootstrapInit, with only lookup, name and type, so no body handle
   * is passed. The (listener)Object target returns the value kept in __robo_data__.
   */
  private static Object linkInit(FloatingToolbar$FloatingToolbarPopup$2 listener) {
    Linkage linkage = Linkage.cells.get(9);
    if (linkage == null)
      try {
        linkage = Linkage.keep(9, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(9, null, linkageError);
      }  
    try {
      return (Object)((CallSite)linkage.get()).getTarget().invokeExact(listener);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    } 
  }
  
  /**
   * Found once and shared through cell 1 by every site except init. Reflective failures go through
   * Linkage.failure before they are cached.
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
    // Must match InvokeDynamicSupport.bootstrap exactly, because findStatic matches the full type.
    // It also mirrors the five values passed in each site call.
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
    return MethodType.methodType(CallSite.class, parameters);
  }
  
  private static MethodType constructorType() {
    Class<?>[] parameters = { FloatingToolbar$FloatingToolbarPopup$2.class, FloatingToolbar.FloatingToolbarPopup.class };
    return MethodType.methodType(void.class, parameters);
  }
  
  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null)
      try {
        // Passing this class as the special caller gives a non-virtual handle, so this exact
        // private method is called.
        linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(FloatingToolbar$FloatingToolbarPopup$2.class, "$$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarPopup_2$__constructor__", popupVoidType(), FloatingToolbar$FloatingToolbarPopup$2.class), null);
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
    Class<?>[] parameters = { FloatingToolbar$FloatingToolbarPopup$2.class };
    return MethodType.methodType(Object.class, parameters);
  }
  
  private static MethodHandle startHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null)
      try {
        linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(FloatingToolbar$FloatingToolbarPopup$2.class, "$$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarPopup_2$onAnimationStart", animationType(), FloatingToolbar$FloatingToolbarPopup$2.class), null);
      } catch (ReflectiveOperationException exception) {
        linkage = Linkage.keep(4, null, Linkage.failure(exception));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(4, null, linkageError);
      }  
    return (MethodHandle)linkage.get();
  }
  
  private static MethodType animationType() {
    Class<?>[] parameters = { Animation.class };
    return MethodType.methodType(void.class, parameters);
  }
  
  private static MethodHandle endHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null)
      try {
        linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(FloatingToolbar$FloatingToolbarPopup$2.class, "$$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarPopup_2$onAnimationEnd", animationType(), FloatingToolbar$FloatingToolbarPopup$2.class), null);
      } catch (ReflectiveOperationException exception) {
        linkage = Linkage.keep(6, null, Linkage.failure(exception));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(6, null, linkageError);
      }  
    return (MethodHandle)linkage.get();
  }
  
  private static MethodType animationListenerType() {
    Class<?>[] parameters = { FloatingToolbar$FloatingToolbarPopup$2.class, Animation.class };
    return MethodType.methodType(void.class, parameters);
  }
  
  private static MethodHandle repeatHandle() {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null)
      try {
        linkage = Linkage.keep(8, MethodHandles.lookup().findSpecial(FloatingToolbar$FloatingToolbarPopup$2.class, "$$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarPopup_2$onAnimationRepeat", animationType(), FloatingToolbar$FloatingToolbarPopup$2.class), null);
      } catch (ReflectiveOperationException exception) {
        linkage = Linkage.keep(8, null, Linkage.failure(exception));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(8, null, linkageError);
      }  
    return (MethodHandle)linkage.get();
  }
  
  private static MethodHandle bootstrapInitHandle() {
    Linkage linkage = Linkage.cells.get(10);
    if (linkage == null)
      try {
        linkage = Linkage.keep(10, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException exception) {
        linkage = Linkage.keep(10, null, Linkage.failure(exception));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(10, null, linkageError);
      }  
    return (MethodHandle)linkage.get();
  }
  
  private static MethodType bootstrapInitType() {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, parameters);
  }
  
  /**
   * Order matters: popup is assigned first, then the per-instance data is set up, then the
   * constructor site runs with the same popup.
   */
  FloatingToolbar$FloatingToolbarPopup$2(FloatingToolbar.FloatingToolbarPopup popup) {
    this.popup = popup;
    $$robo$init();
    linkConstructor(this, popup);
  }
  
  private void __constructor__(FloatingToolbar.FloatingToolbarPopup popup) {
    $$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarPopup_2$__constructor__(popup);
  }
  
  private void $$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarPopup_2$__constructor__(FloatingToolbar.FloatingToolbarPopup popup) {}
  
  /**
   * Runs only the init site; popup stays null and the constructor site is not called.
   */
  public FloatingToolbar$FloatingToolbarPopup$2() {
    $$robo$init();
  }
}
