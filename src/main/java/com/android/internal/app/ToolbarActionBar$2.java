/*
 * A Toolbar menu-item click listener that passes each clicked item to the ToolbarActionBar's
 * window callback as an options-panel selection and returns the callback's boolean. The
 * one-argument constructor and onMenuItemClick do not run their bodies directly. Each calls a
 * static helper that links, once per class, a CallSite from Robolectric's InvokeDynamicSupport
 * whose default target is a private method, then invokes it with invokeExact. The static Linkage
 * cells share those sites, the bootstrap handles and any link errors across instances.
 * Construction sets actionBar, fills __robo_data__ from the initializing site, and then runs the
 * constructor site.
 */
package com.android.internal.app;

import android.view.MenuItem;
import android.widget.Toolbar;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.ShadowedObject;

public class ToolbarActionBar$2 implements Toolbar.OnMenuItemClickListener, ShadowedObject {
  /**
   * Object produced by the initializing call site for this instance and returned by
   * $$robo$getData; transient, so serialization leaves it out.
   */
  public transient Object __robo_data__;
  /**
   * Read by the click body to reach mWindowCallback; stays null when the no-argument constructor
   * is used.
   */
  ToolbarActionBar actionBar;

  /**
   * Empty default target of the constructor site; the field is assigned in the constructor, not
   * here.
   */
  private void $$robo$$com_android_internal_app_ToolbarActionBar_2$__constructor__(ToolbarActionBar actionBar) {};

  /**
   * Bound by clickHandle through findSpecial; with the receiver prepended, its type is
   * (ToolbarActionBar$2, MenuItem)boolean, matching clickType.
   */
  private final boolean $$robo$$com_android_internal_app_ToolbarActionBar_2$onMenuItemClick(MenuItem item) {
    // The options panel feature id is passed to onMenuItemSelected together with the clicked item.
    return this.actionBar.mWindowCallback.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, item);
  };
  private void __constructor__(ToolbarActionBar actionBar) {
    $$robo$$com_android_internal_app_ToolbarActionBar_2$__constructor__(actionBar);
  };

  /**
   * actionBar is assigned before both call sites run, so each receives a fully set instance.
   */
  ToolbarActionBar$2(ToolbarActionBar actionBar) {
    this.actionBar = actionBar;

    $$robo$init();
    linkConstructor(this, actionBar);
  };
  /**
   * Routed through clickSite, so the linked site's current target decides the returned boolean.
   */
  public boolean onMenuItemClick(MenuItem item) {
    return clickSite(this, item);
  }

  /**
   * Runs only the per-instance init; no constructor site is linked and actionBar stays null.
   */
  public ToolbarActionBar$2() {
    $$robo$init();
  }

  protected void $$robo$init() {
    // Only a null field triggers the init site, so repeat calls keep the first non-null object.
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }    
  }

  public Object $$robo$getData() {
    return __robo_data__;
  } 

  // Caches each linked call site or method handle (or its linkage error) in its own cell.
  private static final class Linkage {
    /**
     * Slot use: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 click site, 4
     * click handle, 5 init site, 6 init bootstrap handle. A filled slot is never cleared.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);
    final Object value;

    /**
     * Set only for a failed link, in which case value is null.
     */
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value; this.error = error;
    }

    /**
     * Only the first entry stored in a slot counts. A caller whose compareAndSet fails gets the
     * winner's entry back, so concurrent linkers agree on one result.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }
    
    /**
     * Throws the stored error again on each call, so a failed slot keeps failing without
     * relinking.
     */
    Object get() throws LinkageError {
      if (this.error != null)
        throw this.error;
      return this.value;
    }
    
    /**
     * The returned object must be a CallSite whose target type equals args[2], the requested
     * MethodType, because invokeExact needs an exact match. A non-CallSite or a mismatch is
     * wrapped as BootstrapMethodError; Errors raised by the bootstrap propagate as they are.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
    	Object object = bootstrap.invokeWithArguments(args);
    	if (!(object instanceof java.lang.invoke.CallSite)) {
    	  throw new ClassCastException();
    	}
    	CallSite callSite = (CallSite)object;
    	MethodHandle methodHandle = callSite.getTarget();
    	MethodType methodType = methodHandle.type();
    	if (!methodType.equals(args[2])) {
    	  throw new WrongMethodTypeException();
    	}
    	return object;
    	  } catch (Error error) {
    	    throw error;
    	  } catch (Throwable throwable) {
    	    throw new BootstrapMethodError(throwable);
    	  } 
    	}
    
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
    	MethodType methodType = bootstrap.type();
    	if (methodType.parameterCount() < 2 || methodType.parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
    	  throw new BootstrapMethodError();
    	}
    	Class<?> clazz = (Class)args[2];
    	MethodHandle methodHandle = MethodHandles.identity(clazz);
    	Object object = bootstrap.invokeWithArguments(args);
    	return methodHandle.invoke(object);
      } catch (Error error) {
    	throw error;
      } catch (Throwable throwable) {
    	throw new BootstrapMethodError(throwable);
      } 
    }
    
    /**
     * Maps a reflective failure to a LinkageError. An existing LinkageError cause is reused;
     * IllegalAccessException, NoSuchMethodException and NoSuchFieldException become their Error
     * counterparts; anything else becomes IncompatibleClassChangeError. The cause is the
     * exception's cause, or the exception when it has none.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError)
        return (LinkageError)e.getCause(); 
      java.lang.IncompatibleClassChangeError incompatibleClassChangeError = new java.lang.IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException)
        incompatibleClassChangeError = new java.lang.IllegalAccessError(e.getMessage()); 
          if (e instanceof java.lang.NoSuchMethodException) {
    	    incompatibleClassChangeError = new java.lang.NoSuchMethodError(e.getMessage());
          }
          if (e instanceof java.lang.NoSuchFieldException)
            incompatibleClassChangeError = new java.lang.NoSuchFieldError(e.getMessage()); 
              incompatibleClassChangeError.initCause((e.getCause() == null) ? e : e.getCause());
              return incompatibleClassChangeError;
    }
    
    /**
     * Throws t unchanged, checked or not, via the unchecked cast. The declared return lets callers
     * write throw pass(t).
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T)t;
    }
  }  private static void linkConstructor(ToolbarActionBar$2 self, ToolbarActionBar actionBar) {
    // Links, on first use, the site named __constructor__ with type (ToolbarActionBar$2,
    // ToolbarActionBar)void, the empty private body as target and extra argument 0, then invokes
    // it with the instance and its action bar.
    Linkage linkage = Linkage.cells.get(0);
    
    if (linkage == null) {
      try {
        linkage = Linkage.keep(0, 
        Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), Integer.valueOf(0)), null);
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(0, null, linkageError);
      } 
    }
    
    try {
    	((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(self, actionBar);
    } catch (Throwable throwable) {
    	throw Linkage.pass(throwable);
    } 
  }
  
  /**
   * Resolves InvokeDynamicSupport.bootstrap once; the constructor and click sites both use it.
   */
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(1, null, linkageError);
      } 
    } 
    return (MethodHandle)linkage.get();
  }
  
  private static java.lang.invoke.MethodType bootstrapType() {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
    return MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
  }
  
  private static java.lang.invoke.MethodType constructorType() {
    Class<?>[] parameters = { ToolbarActionBar$2.class, ToolbarActionBar.class };
    return MethodType.methodType(void.class, parameters);
  }
  
  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(ToolbarActionBar$2.class, "$$robo$$com_android_internal_app_ToolbarActionBar_2$__constructor__", constructorHandleType(), ToolbarActionBar$2.class), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(2, null, linkageError);
      } 
    } 
    return (MethodHandle)linkage.get();
  }
  
  /**
   * Omits the receiver, which findSpecial adds, giving (ToolbarActionBar$2, ToolbarActionBar)void.
   */
  private static java.lang.invoke.MethodType constructorHandleType() {
    Class<?>[] parameters = { ToolbarActionBar.class };
    return MethodType.methodType(void.class, parameters);
  }
  
  /**
   * Same linking steps as linkConstructor, on slots 3 and 4, for the site named onMenuItemClick.
   */
  private static boolean clickSite(ToolbarActionBar$2 self, MenuItem item) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, 
        Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "onMenuItemClick", clickType(), clickHandle(), Integer.valueOf(0)), null);
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(3, null, linkageError);
      } 
    }
    
    try {
    	// The (boolean) cast makes the invokeExact call type (ToolbarActionBar$2,
    	// MenuItem)boolean, matching the checked site type; without it invokeExact would throw
    	// WrongMethodTypeException.
    	return (boolean) ((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(self, item);
    } catch (Throwable throwable) {
    	throw Linkage.pass(throwable);
    } 
  }
  
  private static java.lang.invoke.MethodType clickType() {
    Class<?>[] parameters = { ToolbarActionBar$2.class, MenuItem.class };
    return MethodType.methodType(boolean.class, parameters);
  }
  
  private static MethodHandle clickHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(ToolbarActionBar$2.class, "$$robo$$com_android_internal_app_ToolbarActionBar_2$onMenuItemClick", clickHandleType(), ToolbarActionBar$2.class), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(4, null, linkageError);
      } 
    } 
    return (MethodHandle)linkage.get();
  }
  
  /**
   * Receiver left out because findSpecial prepends ToolbarActionBar$2.
   */
  private static java.lang.invoke.MethodType clickHandleType() {
    Class<?>[] parameters = { MenuItem.class };
    return MethodType.methodType(boolean.class, parameters);
  }
  
  /**
   * Links through bootstrapInit with only lookup, the name initializing and type
   * (ToolbarActionBar$2)Object; the (Object) cast below keeps invokeExact's return type matching.
   */
  private static Object initSite(ToolbarActionBar$2 self) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5, 
        Linkage.site(initBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(5, null, linkageError);
      } 
    }
    
    try {
    	return (Object) ((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
    	throw Linkage.pass(throwable);
    } 
  }
  
  /**
   * Cached in its own slot because bootstrapInit takes three parameters, while bootstrap in slot 1
   * takes five.
   */
  private static java.lang.invoke.MethodHandle initBootstrapHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage = Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(6, null, linkageError);
      } 
    } 
    return (MethodHandle)linkage.get();
  }
  
  private static java.lang.invoke.MethodType initBootstrapType() {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
  }
  
  private static java.lang.invoke.MethodType initType() {
    Class<?>[] parameters = { ToolbarActionBar$2.class };
    return MethodType.methodType(Object.class, parameters);
  }
}
