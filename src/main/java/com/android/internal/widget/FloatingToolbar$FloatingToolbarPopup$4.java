/*
 * Implements a Runnable that closes a FloatingToolbarPopup's overflow menu, with each entry point
 * routed through call sites bootstrapped by Robolectric's InvokeDynamicSupport. run() and the
 * one-argument constructor each hand off to a site method. That method links its CallSite once,
 * caches it in a cell of the nested Linkage table, and invokes the target with invokeExact. The
 * targets are the private $$robo$$-prefixed bodies, reached through findSpecial handles.
 * $$robo$init links a separate initializing site to fill __robo_data__, and the one-argument
 * constructor runs it before the constructor site.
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

/**
 * Runnable to close the overflow menu.
 */
public class FloatingToolbar$FloatingToolbarPopup$4 implements java.lang.Runnable, ShadowedObject
{
    /**
     * Empty body that the constructor call site targets; the popup argument is not stored here,
     * because the Java constructor has already assigned the field.
     */
    private void $$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarPopup_4$__constructor__(FloatingToolbar.FloatingToolbarPopup popup) {}
	 
	  
	 /**
	  * Holds the actual close behaviour and needs popup to be set. It is reached through the
	  * handle built in runHandle and the site linked in siteRun, not called from run() directly.
	  */
	 private final void $$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarPopup_4$run()
	 {
	     popup.closeOverflow();
	 }
	 
	 private void __constructor__(FloatingToolbar.FloatingToolbarPopup popup) {
	     $$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarPopup_4$__constructor__(popup);
	 }
	 
	 
	 /**
	  * Delegates to siteRun, so whatever target the bootstrap installs on the run site decides
	  * what happens, rather than a direct call to the private body.
	  */
	 public void run() {
	     siteRun(this);
	 }

    /**
     * Links the constructor site once and invokes it with this instance and popup. Cell 0 holds
     * either the CallSite or the LinkageError met while linking. With a cached error, linked.get()
     * rethrows it on every call instead of retrying.
     */
    private static void siteConstructor(FloatingToolbar$FloatingToolbarPopup$4 runnable,FloatingToolbar.FloatingToolbarPopup popup) {
        Linkage linked = Linkage.cells.get(0);
        try {
            while(linked==null){
                try {
                    // The bootstrap arguments are lookup, name, site type, target handle and 0. An
                    // error already cached by bootstrapHandle or constructorHandle surfaces here
                    // as a LinkageError and is cached again in cell 0.
                    linked = Linkage.keep(0,Linkage.linkSite(bootstrapHandle(),MethodHandles.lookup(),
                        "__constructor__",constructorType(),constructorHandle(),0),null);
                } catch(LinkageError err){
                    linked = Linkage.keep(0,null,err);
                }
            }

            ((CallSite)linked.get()).getTarget().invokeExact(runnable,popup);
        }catch(Throwable err){
            // Rethrows the original throwable unchanged, checked or not, without wrapping it.
            throw Linkage.pass(err);
        }
    }
    /**
     * Looks up InvokeDynamicSupport.bootstrap once and caches the handle, or the mapped failure,
     * in cell 1; siteConstructor and siteRun share it.
     */
    private static MethodHandle bootstrapHandle(){
        Linkage linked = Linkage.cells.get(1);
       try {
           while(linked==null){
               try {
                   linked = Linkage.keep(1,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrap",
                           bootstrapMethodType()),null);
               } catch(ReflectiveOperationException err){
                   linked = Linkage.keep(1,null,Linkage.failure(err));
               } catch(LinkageError err){
                   linked = Linkage.keep(1,null,err);
               }
           }
           return (MethodHandle) linked.get();
       }catch(Throwable err){
           throw Linkage.pass(err);
       }
    }
    private static MethodType bootstrapMethodType(){
        MethodType type = MethodType.methodType(CallSite.class,new Class<?>[]{MethodHandles.Lookup.class,String.class,
                MethodType.class,MethodHandle.class,int.class});
        return type;
    }
    private static MethodType constructorType(){
        MethodType type = MethodType.methodType(void.class,new Class<?>[]{FloatingToolbar$FloatingToolbarPopup$4.class,
                FloatingToolbar.FloatingToolbarPopup.class});
        return type;
    }
    /**
     * Builds a findSpecial handle to the empty prefixed constructor body and caches it in cell 2.
     * findSpecial adds the receiver as the first parameter, so (FloatingToolbarPopup)void becomes
     * (FloatingToolbar$FloatingToolbarPopup$4, FloatingToolbarPopup)void, which equals
     * constructorType.
     */
    private static MethodHandle constructorHandle(){
        Linkage linked = Linkage.cells.get(2);
        try {
            while(linked==null){
                try {
                    MethodHandle handle = MethodHandles.lookup().findSpecial(FloatingToolbar$FloatingToolbarPopup$4.class,
                            "$$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarPopup_4$__constructor__",
                            constructorSuperType(),FloatingToolbar$FloatingToolbarPopup$4.class);
                    linked = Linkage.keep(2,handle,null);
                } catch(ReflectiveOperationException err) {
                    linked = Linkage.keep(2,null,Linkage.failure(err));
                } catch(LinkageError err) {
                    linked = Linkage.keep(2,null,err);
                }
            }

            return (MethodHandle) linked.get();
        }catch (LinkageError err){
            throw Linkage.pass(err);
        }
    }
    private static MethodType constructorSuperType(){
        MethodType type = MethodType.methodType(void.class,new Class<?>[]{FloatingToolbar.FloatingToolbarPopup.class});
        return type;
    }
    /**
     * Follows the same linking pattern as siteConstructor for run(), cached in cell 3 and invoked
     * with only the receiver.
     */
    private static void siteRun(FloatingToolbar$FloatingToolbarPopup$4 runnable) {
        Linkage linked = Linkage.cells.get(3);

        try {
            while(linked == null) {
                try {
                    linked = Linkage.keep(3, Linkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), (LinkageError)null);
                } catch (LinkageError err) {
                    linked = Linkage.keep(3, (Object)null, err);
                }
            }

            ((CallSite)linked.get()).getTarget().invokeExact(runnable);
        } catch (Throwable err) {
            throw Linkage.pass(err);
        }
    }
    private static MethodType runType() {
        MethodType type = MethodType.methodType(Void.TYPE, new Class[]{FloatingToolbar$FloatingToolbarPopup$4.class});
        return type;
    }
    /**
     * Handle to the private run body, cached in cell 4. The empty ()void runSuperType becomes
     * (FloatingToolbar$FloatingToolbarPopup$4)void once findSpecial adds the receiver, which
     * matches runType.
     */
    private static MethodHandle runHandle() {
        Linkage linked = Linkage.cells.get(4);

        try {
            while(linked == null) {
                try {
                    MethodHandle handle = MethodHandles.lookup().findSpecial(FloatingToolbar$FloatingToolbarPopup$4.class, "$$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarPopup_4$run", runSuperType(), FloatingToolbar$FloatingToolbarPopup$4.class);
                    linked = Linkage.keep(4, handle, (LinkageError)null);
                } catch (ReflectiveOperationException err) {
                    linked = Linkage.keep(4, (Object)null, Linkage.failure(err));
                } catch (LinkageError err) {
                    linked = Linkage.keep(4, (Object)null, err);
                }
            }

            return (MethodHandle)linked.get();
        } catch (LinkageError err) {
            throw Linkage.pass(err);
        }
    }
    private static MethodType runSuperType() {
        MethodType type = MethodType.methodType(Void.TYPE, new Class[0]);
        return type;
    }


    /**
     * Links the initializing site in cell 5 using bootstrapInit with only lookup, name and type,
     * so no target handle is passed. The returned Object becomes __robo_data__.
     */
    private static Object siteInit(FloatingToolbar$FloatingToolbarPopup$4 runnable) {
        Linkage linked = Linkage.cells.get(5);

        try {
            while(linked == null) {
                try {
                    linked = Linkage.keep(5, Linkage.linkSite(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), (LinkageError)null);
                } catch (LinkageError err) {
                    linked = Linkage.keep(5, (Object)null, err);
                }
            }

            return (Object)((CallSite)linked.get()).getTarget().invokeExact(runnable);
        } catch (Throwable err) {
            throw Linkage.pass(err);
        }
    }
    /**
     * Finds InvokeDynamicSupport.bootstrapInit once, caching the handle or the mapped failure in
     * cell 6.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(6);

        try {
            while(linked == null) {
                try {
                    MethodHandle handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType());
                    linked = Linkage.keep(6, handle, (LinkageError)null);
                } catch (ReflectiveOperationException err) {
                    linked = Linkage.keep(6, (Object)null, Linkage.failure(err));
                } catch (LinkageError err) {
                    linked = Linkage.keep(6, (Object)null, err);
                }
            }

            return (MethodHandle)linked.get();
        } catch (LinkageError err) {
            throw Linkage.pass(err);
        }
    }
    private static MethodType bootstrapInitType() {
        MethodType type = MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
        return type;
    }
    private static MethodType initType() {
        MethodType type = MethodType.methodType(Object.class, new Class[]{FloatingToolbar$FloatingToolbarPopup$4.class});
        return type;
    }

	 
  public Object $$robo$getData() {
        return this.__robo_data__;
  }
	
	 
  protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = siteInit(this);
        }
  }
  

	  transient public Object __robo_data__;
	  
	 
  /**
   * Runs only the init step: popup stays null and the constructor site is not invoked.
   */
  public FloatingToolbar$FloatingToolbarPopup$4() {
        this.$$robo$init();
  }
	
	 
  /**
   * Order matters here. popup is assigned first, then instance data is initialized, and only then
   * does the constructor site run with popup already set.
   */
  FloatingToolbar$FloatingToolbarPopup$4(FloatingToolbar.FloatingToolbarPopup popup) {
        this.popup = popup;
        this.$$robo$init();
        siteConstructor(this,popup);
  }
	
	 
  FloatingToolbar.FloatingToolbarPopup popup;
  
  private static final class Linkage {
    /**
     * Seven cells: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 run site, 4 run
     * handle, 5 init site, 6 init bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    /**
     * Stores a result only if the cell is still empty, then returns whatever the cell holds. Under
     * a race the first writer wins and all threads share that outcome. The return is never null,
     * so each caller's while loop ends after one pass.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
        cells.compareAndSet(cell, null, new Linkage(value,error));
        return cells.get(cell);
    }
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }
    /**
     * Rethrows the cached error on each call, so a failed link fails the same way every time.
     */
    Object get() {
        if (error != null) throw error;
        return value;
    }

    /**
     * Calls the bootstrap and checks that it returned a CallSite whose target type equals
     * arguments[2], the requested site type. Errors pass through as they are. Anything else,
     * including the ClassCastException and WrongMethodTypeException thrown here, is wrapped in
     * BootstrapMethodError.
     */
    static Object linkSite(MethodHandle bootstrap, Object ...arguments) {
        try {
            Object callSite = bootstrap.invokeWithArguments(arguments);
            if (!(callSite instanceof CallSite)) throw new ClassCastException();
            if (!((CallSite)callSite).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
            return callSite;
        } catch (Error err) {
            throw err;
        } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
        }
    }
    static Object linkConstant(MethodHandle bootstrap, Object ...arguments) {
        try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
            return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        } catch (Error err) {
            throw err;
        } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
        }
    }
    /**
     * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as is.
     * Otherwise NoSuchMethodException becomes NoSuchMethodError and IllegalAccessException becomes
     * IllegalAccessError; any other kind becomes IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException re) {
        if (re.getCause() instanceof LinkageError) return (LinkageError)re.getCause();
        LinkageError coded = new IncompatibleClassChangeError(re.getMessage());
        if (re instanceof IllegalAccessException) coded = new IllegalAccessError(re.getMessage());
        if (re instanceof NoSuchMethodException) coded = new NoSuchMethodError(re.getMessage());
        if (re instanceof NoSuchFieldException) coded = new NoSuchFieldError(re.getMessage());
        coded.initCause(re.getCause() == null ? re : re.getCause());
        return coded;
    }
    /**
     * Throws the given throwable unchecked by casting it to a type parameter. The RuntimeException
     * return type lets callers write throw pass(err).
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T { throw (T)throwable; }
}

  
}
