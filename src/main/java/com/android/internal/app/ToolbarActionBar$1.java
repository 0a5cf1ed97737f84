/*
 * A Runnable whose run() calls populateOptionsMenu on the ToolbarActionBar it was built with,
 * reaching that body through Robolectric call sites instead of a direct call. run() and the
 * one-argument constructor each hand off to a static helper. That helper links, once per class, a
 * CallSite from InvokeDynamicSupport whose default target is a private method, then calls the
 * target with invokeExact. Linked sites, bootstrap handles and any link errors are shared by all
 * instances in the seven Linkage cells. Construction fills __robo_data__ from the initializing
 * site before the constructor site runs.
 */
package com.android.internal.app;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.ShadowedObject;

public class ToolbarActionBar$1 implements Runnable, ShadowedObject {
  /**
   * Holds the object returned by the initializing call site, which $$robo$getData hands out for
   * the ShadowedObject interface; transient, so Java serialization skips it.
   */
  public transient Object __robo_data__;
  /**
   * Stays null for instances built with the no-argument constructor.
   */
  ToolbarActionBar actionBar;

  /**
   * Empty body that constructorHandle binds as the default target of the constructor site;
   * actionBar is assigned in the constructor itself, not here.
   */
  private void $$robo$$com_android_internal_app_ToolbarActionBar_1$__constructor__(ToolbarActionBar actionBar) {};

  /**
   * Holds the work of run(). runHandle binds it with findSpecial, which prepends the receiver, so
   * its ()void type becomes (ToolbarActionBar$1)void and matches runType.
   */
  private final void $$robo$$com_android_internal_app_ToolbarActionBar_1$run() {
    this.actionBar.populateOptionsMenu();
  };  private void __constructor__(ToolbarActionBar actionBar) {
    $$robo$$com_android_internal_app_ToolbarActionBar_1$__constructor__(actionBar);
  };

  /**
   * The field is set first, then __robo_data__ is filled, then the constructor site runs, so both
   * sites receive an instance whose actionBar is already assigned.
   */
  ToolbarActionBar$1(ToolbarActionBar actionBar) {
    this.actionBar = actionBar;

    $$robo$init();
    linkConstructor(this, actionBar);
  };
  /**
   * Goes through runSite rather than the private body, so the target held by the linked call site
   * decides what runs.
   */
  public void run() {
    runSite(this);
  }

  /**
   * Links no constructor site and leaves actionBar null; only the per-instance data is
   * initialised.
   */
  public ToolbarActionBar$1() {
    $$robo$init();
  }

  protected void $$robo$init() {
    // A second call keeps the first non-null result; if the init site returned null, the next call
    // asks it again.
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
     * Slot use: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 run site, 4 run
     * handle, 5 init site, 6 init bootstrap handle. A slot is null until first linked and is never
     * reset.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);
    final Object value;

    /**
     * Non-null marks a failed link, and value is then null.
     */
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value; this.error = error;
    }

    /**
     * Because compareAndSet only replaces null, the first thread to finish linking wins. A thread
     * that loses the race drops its own result and returns the stored entry, so all callers see
     * one handle or one error.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }
    
    /**
     * Rethrows the cached error on each later use, so a slot that failed to link is not retried.
     */
    Object get() throws LinkageError {
      if (this.error != null)
        throw this.error;
      return this.value;
    }
    
    /**
     * args follow the bootstrap layout: lookup, name, MethodType, then extras. The result must be
     * a CallSite whose target type equals args[2] exactly, because callers use invokeExact. A
     * wrong type ends in BootstrapMethodError through the Throwable catch, while Errors pass
     * through unchanged.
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
     * Converts a failed lookup into a LinkageError for caching. A LinkageError cause is returned
     * as is. Otherwise IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
     * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
     * IncompatibleClassChangeError, whose cause is set to the exception's cause, or to the
     * exception itself if it has none.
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
     * Rethrows any Throwable, checked or not, unwrapped, through the unchecked cast to T. Nothing
     * is ever returned; the RuntimeException type lets callers write throw pass(t) so that path
     * ends.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T)t;
    }
  }  private static void linkConstructor(ToolbarActionBar$1 self, ToolbarActionBar actionBar) {
    // On first use, links the site named __constructor__ with type (ToolbarActionBar$1,
    // ToolbarActionBar)void, the empty private body as target and extra argument 0. It then
    // invokes that target with the new instance and its action bar.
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
   * Looks up the static InvokeDynamicSupport.bootstrap once for both the constructor and the run
   * site.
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
    Class<?>[] parameters = { ToolbarActionBar$1.class, ToolbarActionBar.class };
    return MethodType.methodType(void.class, parameters);
  }
  
  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(ToolbarActionBar$1.class, "$$robo$$com_android_internal_app_ToolbarActionBar_1$__constructor__", constructorHandleType(), ToolbarActionBar$1.class), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(2, null, linkageError);
      } 
    } 
    return (MethodHandle)linkage.get();
  }
  
  /**
   * No receiver here: findSpecial prepends ToolbarActionBar$1, which gives the same type as
   * constructorType, the type that site checks.
   */
  private static java.lang.invoke.MethodType constructorHandleType() {
    Class<?>[] parameters = { ToolbarActionBar.class };
    return MethodType.methodType(void.class, parameters);
  }
  
  /**
   * Same linking steps as linkConstructor, on slots 3 and 4, for the site named run with type
   * (ToolbarActionBar$1)void.
   */
  private static void runSite(ToolbarActionBar$1 self) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, 
        Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "run", runType(), runHandle(), Integer.valueOf(0)), null);
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(3, null, linkageError);
      } 
    }
    
    try {
    	((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable throwable) {
    	throw Linkage.pass(throwable);
    } 
  }
  
  private static java.lang.invoke.MethodType runType() {
    Class<?>[] parameters = { ToolbarActionBar$1.class };
    return MethodType.methodType(void.class, parameters);
  }
  
  private static MethodHandle runHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(ToolbarActionBar$1.class, "$$robo$$com_android_internal_app_ToolbarActionBar_1$run", runHandleType(), ToolbarActionBar$1.class), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        linkage = Linkage.keep(4, null, linkageError);
      } 
    } 
    return (MethodHandle)linkage.get();
  }
  
  private static java.lang.invoke.MethodType runHandleType() {
    Class<?>[] parameters = new Class[0];
    return MethodType.methodType(void.class, parameters);
  }
  
  /**
   * Links through bootstrapInit with only lookup, the name initializing and type
   * (ToolbarActionBar$1)Object, with no target handle or extra argument. The (Object) cast keeps
   * the invokeExact return type equal to that type.
   */
  private static Object initSite(ToolbarActionBar$1 self) {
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
   * Kept apart from slot 1 because bootstrapInit takes three parameters, not five.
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
    Class<?>[] parameters = { ToolbarActionBar$1.class };
    return MethodType.methodType(Object.class, parameters);
  }
}
