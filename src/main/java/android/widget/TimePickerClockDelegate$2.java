/*
 * Listens for key events on a time picker view and hands each key release to the owning
 * TimePickerClockDelegate's processKeyUp, returning its result as whether the event was consumed.
 * The public onKey and the package constructor reach their private $$robo$$ bodies only through
 * call sites. A static link method creates each call site on first use from InvokeDynamicSupport's
 * bootstrap and stores it in the Linkage table. Construction sets owner, fills __robo_data__
 * through linkInit, and then runs the linked constructor.
 */
package android.widget;

import android.view.KeyEvent;
import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@SuppressWarnings("unused")
public class TimePickerClockDelegate$2 implements View.OnKeyListener, ShadowedObject {
	/**
	 * Delegate that receives key releases. It stays null when the public no-argument constructor
	 * is used.
	 */
	TimePickerClockDelegate owner;

	private void __constructor__(TimePickerClockDelegate owner) { $$robo$$android_widget_TimePickerClockDelegate_2$__constructor__(owner); }

	private void $$robo$$android_widget_TimePickerClockDelegate_2$__constructor__(TimePickerClockDelegate owner) {
	}
	
	/**
	 * Private body, reached only through the call site built from onKeyHandle. The view argument
	 * is ignored, and only the key code goes to the delegate.
	 */
	private final boolean $$robo$$android_widget_TimePickerClockDelegate_2$onKey(View v,int keyCode,KeyEvent event) {
	
		// Only ACTION_UP events are forwarded. A key press and its release therefore produce at
		// most one processKeyUp call.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			
			return owner.processKeyUp(keyCode);
			
		}
		
		// Any other action, such as ACTION_DOWN, returns false, so the listener reports the event
		// as not consumed.
		return false;
		
	}

	
	/**
	 * owner is set before $$robo$init and linkConstructor, so the linked constructor target
	 * already sees it. The private constructor body does nothing.
	 */
	TimePickerClockDelegate$2(TimePickerClockDelegate owner) { this.owner = owner; $$robo$init(); linkConstructor(this, owner); }
	
	/**
	 * Initializes __robo_data__ without linking a constructor call site and without setting owner.
	 */
	public TimePickerClockDelegate$2() { 
	$$robo$init();
	}
	
	/**
	 * Returns whatever the onKey call site's target returns, not necessarily the private body's
	 * result.
	 */
	public boolean onKey(View v,int keyCode,KeyEvent event) { return TimePickerClockDelegate$2.linkOnKey(this,v,keyCode,event); }
	
	/**
	 * Per-instance value from the initializing call site. Being transient, it is left out of
	 * default Java serialization.
	 */
	public transient Object __robo_data__;
	
	/**
	 * linkInit runs only while __robo_data__ is null, so a non-null result is computed once per
	 * instance.
	 */
	protected void $$robo$init() {
	if (__robo_data__ == null) { __robo_data__ = TimePickerClockDelegate$2.linkInit(this); }
	}
	
	public Object $$robo$getData() {
	return __robo_data__;
	}
	
	/**
	 * Uses cell 0. It links "__constructor__" of type (TimePickerClockDelegate$2,
	 * TimePickerClockDelegate)void, giving the bootstrap constructorHandle and 0. A linking
	 * failure is cached, so later constructions throw the same LinkageError.
	 */
	private static void linkConstructor(TimePickerClockDelegate$2 object, TimePickerClockDelegate owner){Object value;LinkageError error;Linkage cell=Linkage.cells.get(0);if(cell==null){try{value=Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"__constructor__",constructorType(),constructorHandle(),0);error=null;}catch(LinkageError e){value=null;error=e;}cell=Linkage.keep(0,value,error);}try{((CallSite)cell.get()).getTarget().invokeExact(object,owner);}catch(Throwable t){throw Linkage.pass(t);}}
	/**
	 * Uses cell 1. It looks up the five-argument InvokeDynamicSupport.bootstrap. A
	 * ReflectiveOperationException is converted by Linkage.failure before it is cached.
	 */
	private static MethodHandle bootstrapHandle(){Object value;LinkageError error;Linkage cell=Linkage.cells.get(1);if(cell==null){try{value=MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrap",bootstrapType());error=null;}catch(ReflectiveOperationException e){value=null;error=Linkage.failure(e);}catch(LinkageError e){value=null;error=e;}cell=Linkage.keep(1,value,error);}return (MethodHandle)cell.get();}
	private static MethodType bootstrapType(){return MethodType.methodType(CallSite.class,new Class<?>[]{MethodHandles.Lookup.class,String.class,MethodType.class,MethodHandle.class,int.class});}
	private static MethodType constructorType(){return MethodType.methodType(void.class,new Class<?>[]{TimePickerClockDelegate$2.class,TimePickerClockDelegate.class});}
	/**
	 * Uses cell 2. findSpecial, with this class as the special caller, can reach the private
	 * constructor body. The receiver becomes the handle's first parameter.
	 */
	private static MethodHandle constructorHandle(){Object value;LinkageError error;Linkage cell=Linkage.cells.get(2);if(cell==null){try{value=MethodHandles.lookup().findSpecial(TimePickerClockDelegate$2.class,"$$robo$$android_widget_TimePickerClockDelegate_2$__constructor__",constructorImplType(),TimePickerClockDelegate$2.class);error=null;}catch(ReflectiveOperationException e){value=null;error=Linkage.failure(e);}catch(LinkageError e){value=null;error=e;}cell=Linkage.keep(2,value,error);}return (MethodHandle)cell.get();}
	private static MethodType constructorImplType(){return MethodType.methodType(void.class,new Class<?>[]{TimePickerClockDelegate.class});}
	/**
	 * Uses cell 3. The (boolean) cast fixes the return type that invokeExact checks. With the call
	 * site's type (TimePickerClockDelegate$2, View, int, KeyEvent)boolean, any other cast fails
	 * with WrongMethodTypeException.
	 */
	private static boolean linkOnKey(TimePickerClockDelegate$2 object, View v, int keyCode, KeyEvent event){Object value;LinkageError error;Linkage cell=Linkage.cells.get(3);if(cell==null){try{value=Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"onKey",onKeyType(),onKeyHandle(),0);error=null;}catch(LinkageError e){value=null;error=e;}cell=Linkage.keep(3,value,error);}try{return (boolean)((CallSite)cell.get()).getTarget().invokeExact(object,v,keyCode,event);}catch(Throwable t){throw Linkage.pass(t);}}
	private static MethodType onKeyType(){return MethodType.methodType(boolean.class,new Class<?>[]{TimePickerClockDelegate$2.class,View.class,int.class,KeyEvent.class});}
	/**
	 * Uses cell 4. It returns a handle to the private onKey body whose type, with the receiver
	 * first, equals onKeyType.
	 */
	private static MethodHandle onKeyHandle(){Object value;LinkageError error;Linkage cell=Linkage.cells.get(4);if(cell==null){try{value=MethodHandles.lookup().findSpecial(TimePickerClockDelegate$2.class,"$$robo$$android_widget_TimePickerClockDelegate_2$onKey",onKeyImplType(),TimePickerClockDelegate$2.class);error=null;}catch(ReflectiveOperationException e){value=null;error=Linkage.failure(e);}catch(LinkageError e){value=null;error=e;}cell=Linkage.keep(4,value,error);}return (MethodHandle)cell.get();}
	private static MethodType onKeyImplType(){return MethodType.methodType(boolean.class,new Class<?>[]{View.class,int.class,KeyEvent.class});}
	/**
	 * Uses cell 5. It links "initializing" through bootstrapInit without a target handle. The
	 * target takes this instance and returns the data kept in __robo_data__.
	 */
	private static Object linkInit(TimePickerClockDelegate$2 object){Object value;LinkageError error;Linkage cell=Linkage.cells.get(5);if(cell==null){try{value=Linkage.site(initBootstrapHandle(),MethodHandles.lookup(),"initializing",initType());error=null;}catch(LinkageError e){value=null;error=e;}cell=Linkage.keep(5,value,error);}try{return (Object)((CallSite)cell.get()).getTarget().invokeExact(object);}catch(Throwable t){throw Linkage.pass(t);}}
	/**
	 * Uses cell 6. It resolves bootstrapInit with type (Lookup, String, MethodType)CallSite and
	 * caches either the handle or the LinkageError.
	 */
	private static MethodHandle initBootstrapHandle(){Object value;LinkageError error;Linkage cell=Linkage.cells.get(6);if(cell==null){try{value=MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrapInit",initBootstrapType());error=null;}catch(ReflectiveOperationException e){value=null;error=Linkage.failure(e);}catch(LinkageError e){value=null;error=e;}cell=Linkage.keep(6,value,error);}return (MethodHandle)cell.get();}
	private static MethodType initBootstrapType(){return MethodType.methodType(CallSite.class,new Class<?>[]{MethodHandles.Lookup.class,String.class,MethodType.class});}
	private static MethodType initType(){return MethodType.methodType(Object.class,new Class<?>[]{TimePickerClockDelegate$2.class});}
	/**
	 * Has one cell for each of the seven link and handle methods, indexes 0 to 6. keep stores only
	 * if the cell is still empty and then returns whatever the cell holds, so racing threads share
	 * one result. get rethrows a cached error on every call. site accepts only a CallSite whose
	 * target type equals the requested MethodType. failure turns, for example, an
	 * IllegalAccessException into an IllegalAccessError that keeps the cause. pass throws the
	 * original Throwable without wrapping it.
	 */
	private static final class Linkage{static final AtomicReferenceArray<Linkage> cells=new AtomicReferenceArray<Linkage>(7);final Object value;final LinkageError error;Linkage(Object value,LinkageError error){this.value=value;this.error=error;}static Linkage keep(int index,Object value,LinkageError error){cells.compareAndSet(index,null,new Linkage(value,error));return cells.get(index);}Object get(){if(error!=null){throw error;}return value;}static Object site(MethodHandle bootstrap,Object...args){try{Object result=bootstrap.invokeWithArguments(args);if(!(result instanceof CallSite)){throw new ClassCastException();}if(!((CallSite)result).getTarget().type().equals(args[2])){throw new WrongMethodTypeException();}return result;}catch(Error e){throw e;}catch(Throwable t){throw new BootstrapMethodError(t);}}static Object constant(MethodHandle bootstrap,Object...args){try{if(bootstrap.type().parameterCount()<2||bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class){throw new BootstrapMethodError();}return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));}catch(Error e){throw e;}catch(Throwable t){throw new BootstrapMethodError(t);}}static LinkageError failure(ReflectiveOperationException e){if(e.getCause() instanceof LinkageError){return (LinkageError)e.getCause();}LinkageError error=new IncompatibleClassChangeError(e.getMessage());if(e instanceof IllegalAccessException){error=new IllegalAccessError(e.getMessage());}if(e instanceof NoSuchMethodException){error=new NoSuchMethodError(e.getMessage());}if(e instanceof NoSuchFieldException){error=new NoSuchFieldError(e.getMessage());}error.initCause(e.getCause()==null?e:e.getCause());return error;}@SuppressWarnings("unchecked")static <T extends Throwable> RuntimeException pass(Throwable throwable)throws T{throw (T)throwable;}}
}
