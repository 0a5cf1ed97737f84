/*
 * Implements the listener that fills a ViewTreeObserver.InternalInsetsInfo from a
 * FloatingToolbarPopup, with calls routed through call sites bootstrapped by Robolectric's
 * InvokeDynamicSupport. onComputeInternalInsets and the one-argument constructor each call a site
 * method. That method links its CallSite once, caches it in a cell of the nested Linkage table and
 * invokes it with invokeExact. The call sites target private $$robo$$-prefixed bodies through
 * findSpecial handles. $$robo$init separately links an initializing site whose result fills
 * __robo_data__.
 */
package com.android.internal.widget;

import android.view.ViewTreeObserver;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Listener for computing the insets of the floating toolbar.
 */
public class FloatingToolbar$FloatingToolbarPopup$5 implements ViewTreeObserver.OnComputeInternalInsetsListener, ShadowedObject
{
    /**
     * Empty target of the constructor site; the Java constructor has already stored popup before
     * this runs.
     */
    private void $$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarPopup_5$__constructor__(FloatingToolbar.FloatingToolbarPopup popup) {}

    /**
     * Clears the content and visible insets and copies the popup's touchable region into info. It
     * then selects TOUCHABLE_INSETS_REGION, so that region, rather than inset rectangles,
     * describes the touchable area. popup must be non-null.
     */
    private final void $$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarPopup_5$onComputeInternalInsets(ViewTreeObserver.InternalInsetsInfo info) {
        info.contentInsets.setEmpty();
        info.visibleInsets.setEmpty();
        // Copies the region's contents into info's own Region object, so later changes to
        // popup.mTouchableRegion do not alter this result.
        info.touchableRegion.set(popup.mTouchableRegion);
        info.setTouchableInsets(ViewTreeObserver.InternalInsetsInfo.TOUCHABLE_INSETS_REGION);
    }
    private void __constructor__(FloatingToolbar.FloatingToolbarPopup popup) {
        $$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarPopup_5$__constructor__(popup);
    }

    /**
     * Links the constructor site in cell 0. Unlike the invocation below, the linking loop sits
     * outside any try, so a LinkageError from bootstrapHandle or constructorHandle is caught only
     * by the inner catch and cached in cell 0.
     */
    private static void siteConstructor(FloatingToolbar$FloatingToolbarPopup$5 listener,FloatingToolbar.FloatingToolbarPopup popup) {
        Linkage linked = Linkage.cells.get(0);
        while (linked == null) {
            try {
                linked = Linkage.keep(0,Linkage.linkSite(bootstrapHandle(),MethodHandles.lookup(),
                    "__constructor__",constructorType(),constructorHandle(),0),null);
            } catch (LinkageError error){
                linked = Linkage.keep(0,null,error);
            }
        }

        // get() rethrows a cached LinkageError, and any throwable from the target leaves unchanged
        // through pass.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(listener,popup);
        }catch (Throwable err){
            throw Linkage.pass(err);
        }
    }
    /**
     * Caches the InvokeDynamicSupport.bootstrap handle in cell 1, shared by the constructor and
     * insets sites. A reflective failure is mapped to a LinkageError first, so only unchecked
     * errors are cached.
     */
    private static MethodHandle bootstrapHandle(){
        Linkage linked = Linkage.cells.get(1);
        while (linked == null) {
            try {
                linked = Linkage.keep(1,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
                        "bootstrap",bootstrapMethodType()),null);
            }
            catch (ReflectiveOperationException err) {
                linked = Linkage.keep(1,null,Linkage.failure(err));
            }
            catch (LinkageError err) {
                linked = Linkage.keep(1,null,err);
            }
        }
        return (MethodHandle)linked.get();
    }
    private static MethodType bootstrapMethodType(){
        // Matches the five bootstrap arguments passed through linkSite: lookup, name, site type,
        // target handle and the int 0.
        MethodType type = MethodType.methodType(CallSite.class,new Class<?>[]{MethodHandles.Lookup.class,String.class,
        MethodType.class,MethodHandle.class,int.class});
        return type;
    }
    private static MethodType constructorType(){
        MethodType type = MethodType.methodType(Void.TYPE,new Class<?>[]{FloatingToolbar$FloatingToolbarPopup$5.class,
                FloatingToolbar.FloatingToolbarPopup.class});
        return type;
    }
    /**
     * Caches in cell 2 a findSpecial handle to the empty constructor body. Its type
     * (FloatingToolbarPopup)void gains the receiver and becomes
     * (FloatingToolbar$FloatingToolbarPopup$5, FloatingToolbarPopup)void, equal to constructorType
     * as linkSite requires.
     */
    private static MethodHandle constructorHandle(){
        Linkage linked = Linkage.cells.get(2);
        while (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findSpecial(FloatingToolbar$FloatingToolbarPopup$5.class,
        "$$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarPopup_5$__constructor__",
        constructorSuperType(),FloatingToolbar$FloatingToolbarPopup$5.class);
                linked = Linkage.keep(2,handle,null);
            } catch(ReflectiveOperationException err) {
                linked = Linkage.keep(2,null,Linkage.failure(err));
            } catch(LinkageError err) {
                linked = Linkage.keep(2,null,err);
            }
        }
        try {
            return (MethodHandle) linked.get();
        }catch (Throwable err){
            throw Linkage.pass(err);
        }
    }
    private static MethodType constructorSuperType(){
        MethodType type = MethodType.methodType(Void.TYPE,new Class<?>[]{FloatingToolbar.FloatingToolbarPopup.class});
        return type;
    }
    /**
     * Links the insets site in cell 3 and invokes it with the listener and info. A failed link is
     * cached, so later insets passes rethrow the same error without linking again.
     */
    private static void siteOnComputeInternalInsets(FloatingToolbar$FloatingToolbarPopup$5 listener,ViewTreeObserver.InternalInsetsInfo info) {
        Linkage linked = Linkage.cells.get(3);
        while (linked == null) {
            try {
                linked = Linkage.keep(3,Linkage.linkSite(bootstrapHandle(),MethodHandles.lookup(),
                        "onComputeInternalInsets",onComputeInternalInsetsType(),onComputeInternalInsetsHandle(),0),null);
            } catch (LinkageError err){
                linked = Linkage.keep(3,null,err);
            }
        }

        try {
            ((CallSite)linked.get()).getTarget().invokeExact(listener,info);
        }catch(Throwable err){
            throw Linkage.pass(err);
        }
    }
    private static MethodType onComputeInternalInsetsType(){
        // Receiver plus InternalInsetsInfo, returning void; it must equal the target type of the
        // site the bootstrap returns.
        MethodType type = MethodType.methodType(Void.TYPE,new Class<?>[]{FloatingToolbar$FloatingToolbarPopup$5.class,
                ViewTreeObserver.InternalInsetsInfo.class});
        return type;
    }
    /**
     * Caches in cell 4 the handle to the private insets body. (InternalInsetsInfo)void becomes
     * (FloatingToolbar$FloatingToolbarPopup$5, InternalInsetsInfo)void once findSpecial adds the
     * receiver.
     */
    private static MethodHandle onComputeInternalInsetsHandle(){
        Linkage linked = Linkage.cells.get(4);
        while (linked == null) {
            try {
                linked = Linkage.keep(4,MethodHandles.lookup().findSpecial(
                        FloatingToolbar$FloatingToolbarPopup$5.class,"$$robo$$com_android_internal_widget_FloatingToolbar_FloatingToolbarPopup_5" +
                                "$onComputeInternalInsets",
                        onComputeInternalInsetsSuperType(),FloatingToolbar$FloatingToolbarPopup$5.class),
                        null);
            } catch(ReflectiveOperationException err){
                linked = Linkage.keep(4,null,Linkage.failure(err));
            } catch(LinkageError err){
                linked = Linkage.keep(4,null,err);
            }
        }
        try {
            return (MethodHandle) linked.get();
        }catch (Throwable err) {
            throw Linkage.pass(err);
        }
    }
    private static MethodType onComputeInternalInsetsSuperType(){
        MethodType type = MethodType.methodType(Void.TYPE,new Class<?>[]{ViewTreeObserver.InternalInsetsInfo.class});
        return type;
    }
    /**
     * Links the initializing site in cell 5 with only lookup, name and type, so there is no target
     * handle. The Object it returns becomes __robo_data__.
     */
    private static Object siteInit(FloatingToolbar$FloatingToolbarPopup$5 listener) {
        Linkage linked = Linkage.cells.get(5);
        while (linked == null) {
            try {
                linked = Linkage.keep(5,Linkage.linkSite(bootstrapInitHandle(),MethodHandles.lookup(),
                        "initializing",initType()),null);
            } catch(LinkageError err){
                linked = Linkage.keep(5,null,err);
            }
        }
        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(listener);
        }catch (Throwable err){
            throw Linkage.pass(err);
        }
    }
    /**
     * Caches the InvokeDynamicSupport.bootstrapInit handle, or its mapped failure, in cell 6.
     */
    private static MethodHandle bootstrapInitHandle(){
        Linkage linked = Linkage.cells.get(6);
        while (linked == null) {
            try {
                linked = Linkage.keep(6,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
                        "bootstrapInit",bootstrapInitType()),null);
            }
            catch (ReflectiveOperationException err){
                linked = Linkage.keep(6,null,Linkage.failure(err));
            }
            catch (LinkageError err) {
                linked = Linkage.keep(6,null,err);
            }
        }

        try {
            return (MethodHandle) linked.get();
        }catch (Throwable err){
            throw Linkage.pass(err);
        }
    }
    private static MethodType bootstrapInitType(){
        MethodType type = MethodType.methodType(CallSite.class,new Class<?>[]{MethodHandles.Lookup.class,
                String.class,MethodType.class});
        return type;
    }
    private static MethodType initType(){
        MethodType type = MethodType.methodType(Object.class,new Class<?>[]{FloatingToolbar$FloatingToolbarPopup$5.class});
        return type;
    }
	 
  /**
   * Stores popup before initializing and before the constructor site runs, so both already see it.
   */
  FloatingToolbar$FloatingToolbarPopup$5(FloatingToolbar.FloatingToolbarPopup popup) {
        this.popup = popup;
        this.$$robo$init();
        siteConstructor(this,popup);
  }
	
	 
  FloatingToolbar.FloatingToolbarPopup popup;
	
	 
  /**
   * Each insets pass goes through the linked site rather than straight to the private body.
   */
  public void onComputeInternalInsets(ViewTreeObserver.InternalInsetsInfo info) {
    
    siteOnComputeInternalInsets(this,info);
  
  }
	
	 
  /**
   * Only initializes instance data; popup stays null and the constructor site is skipped.
   */
  public FloatingToolbar$FloatingToolbarPopup$5() {
    this.$$robo$init();
  }
	
	 
  /**
   * Runs the initializing site only while the data is still null.
   */
  protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = siteInit(this);
        }
  }
	
	 
  public Object $$robo$getData() {
        return this.__robo_data__;
  }
	
	 /**
	  * Transient, so plain Java serialization skips this per-instance data.
	  */
	 transient public Object __robo_data__;
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    /**
     * Compare-and-set stores a result only into an empty cell, then returns the cell's content. A
     * thread that loses a race therefore adopts the winner's result, and the returned value is
     * never null.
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
     * A cell holding an error throws it on every read instead of returning a value.
     */
    Object get() {
        if (error != null) throw error;
        return value;
    }

    /**
     * Invokes the bootstrap and checks the result before returning it. Any non-Error throwable,
     * including the ClassCastException and WrongMethodTypeException raised here, is wrapped in
     * BootstrapMethodError.
     */
    static Object linkSite(MethodHandle bootstrap, Object ...arguments) {
        try {
            Object callSite = bootstrap.invokeWithArguments(arguments);
            if (!(callSite instanceof CallSite)) throw new ClassCastException();
            // arguments[2] is the requested MethodType, since the arguments begin with lookup and
            // name.
            if (!((CallSite)callSite).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
            return callSite;
        } catch (Error err) {
            throw err;
        } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
        }
    }
    /**
     * Rejects a bootstrap that has fewer than two parameters or does not take Lookup first. It
     * then casts the bootstrap's result to the class in arguments[2] through an identity handle.
     */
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
     * Returns a LinkageError cause unchanged; otherwise it picks the matching error, for example
     * NoSuchFieldException to NoSuchFieldError, with IncompatibleClassChangeError for any other
     * kind.
     */
    static LinkageError failure(ReflectiveOperationException re) {
        if (re.getCause() instanceof LinkageError) return (LinkageError)re.getCause();
        LinkageError coded = new IncompatibleClassChangeError(re.getMessage());
        if (re instanceof IllegalAccessException) coded = new IllegalAccessError(re.getMessage());
        if (re instanceof NoSuchMethodException) coded = new NoSuchMethodError(re.getMessage());
        if (re instanceof NoSuchFieldException) coded = new NoSuchFieldError(re.getMessage());
        // The cause is the exception's own cause, or the exception itself when it has none.
        coded.initCause(re.getCause() == null ? re : re.getCause());
        return coded;
    }
    /**
     * Rethrows any throwable without wrapping it and without a throws clause for checked types.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T { throw (T)throwable; }
}
	 
  
}
