/*
 * Handles clicks on the time picker's AM and PM labels and on its hours and minutes views by
 * forwarding each click to the owning TimePickerClockDelegate, then asking the delegate to
 * vibrate. The public onClick and the package constructor do not run their bodies directly. Each
 * goes through a static link method. On first use, that method asks InvokeDynamicSupport's
 * bootstrap for a CallSite built around a handle to the private $$robo$$ method, caches it in the
 * Linkage table and invokes its target. Construction sets owner, fills __robo_data__ once through
 * linkInit, and then runs the linked constructor.
 */
package android.widget;

import android.view.View;

import com.android.internal.R;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@SuppressWarnings("unused")
public class TimePickerClockDelegate$1 implements View.OnClickListener, ShadowedObject {
	/**
	 * Delegate that every click is forwarded to. Only the package-private constructor sets it, so
	 * it stays null after the public no-argument constructor.
	 */
	TimePickerClockDelegate owner;

	private void __constructor__(TimePickerClockDelegate owner) { $$robo$$android_widget_TimePickerClockDelegate_1$__constructor__(owner); }

	private void $$robo$$android_widget_TimePickerClockDelegate_1$__constructor__(TimePickerClockDelegate owner) {
	}
	
	/**
	 * Private body, reached only through the call site built from onClickHandle. It dispatches on
	 * the clicked view's id. An id that matches none of the four cases does nothing, and no
	 * vibration happens.
	 */
	private final void $$robo$$android_widget_TimePickerClockDelegate_1$onClick(View v) {
	
		switch (v.getId()) {
		
		// The AM label passes 0 to setAmOrPm and the PM label below passes 1. Both then call
		// tryVibrate.
		case R.id.am_label:
		
			owner.setAmOrPm(0);
			
			owner.tryVibrate();
			
			break;
		case R.id.pm_label:
		
			owner.setAmOrPm(1);
			
			owner.tryVibrate();
			
			break;
			
		// The hours view passes 0 and the minutes view passes 1 as the first argument of
		// setCurrentItemShowing, with the same two true flags.
		case R.id.hours: 
		
			owner.setCurrentItemShowing(0, true, true);
			
			owner.tryVibrate();
			
			break;
			
		case R.id.minutes: 
		
			owner.setCurrentItemShowing(1, true, true);
			
			owner.tryVibrate();
			
			break;
			
		}
	
	}

	
	/**
	 * Order matters here. owner is assigned before $$robo$init and linkConstructor, so whatever
	 * target the constructor call site runs already sees it. The private constructor body itself
	 * is empty.
	 */
	TimePickerClockDelegate$1(TimePickerClockDelegate owner) { this.owner = owner; $$robo$init(); linkConstructor(this, owner); }
	
	/**
	 * Only sets up __robo_data__. No constructor call site is linked, and owner stays null.
	 */
	public TimePickerClockDelegate$1() { 
	$$robo$init();
	}
	
	/**
	 * Routes through linkOnClick instead of calling the private body, so the target chosen by the
	 * bootstrap decides what runs.
	 */
	public void onClick(View v) { TimePickerClockDelegate$1.linkOnClick(this,v); }
	
	/**
	 * Per-instance value returned by the initializing call site. It is transient, so default Java
	 * serialization skips it.
	 */
	public transient Object __robo_data__;
	
	/**
	 * Fills __robo_data__ once per instance, because later calls find it non-null and return. If
	 * linkInit returned null, the next call runs it again.
	 */
	protected void $$robo$init() {
	if (__robo_data__ == null) { __robo_data__ = TimePickerClockDelegate$1.linkInit(this); }
	}
	
	public Object $$robo$getData() {
	return __robo_data__;
	}
	
	/**
	 * Uses cell 0. On the first call it builds the call site named __constructor__ with type
	 * (TimePickerClockDelegate$1, TimePickerClockDelegate)void, passing constructorHandle and the
	 * int 0 to the bootstrap. A LinkageError during linking is stored rather than thrown, so every
	 * later call rethrows the same error from cell.get(). invokeExact needs the exact argument
	 * types, which is why object and owner keep their declared types.
	 */
	private static void linkConstructor(TimePickerClockDelegate$1 object, TimePickerClockDelegate owner){Object value;LinkageError error;Linkage cell=Linkage.cells.get(0);if(cell==null){try{value=Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"__constructor__",constructorType(),constructorHandle(),0);error=null;}catch(LinkageError e){value=null;error=e;}cell=Linkage.keep(0,value,error);}try{((CallSite)cell.get()).getTarget().invokeExact(object,owner);}catch(Throwable t){throw Linkage.pass(t);}}
	/**
	 * Uses cell 1. It resolves InvokeDynamicSupport.bootstrap with type (Lookup, String,
	 * MethodType, MethodHandle, int)CallSite. Linkage.failure turns reflective failures into
	 * LinkageErrors, and they are cached just like a successful handle.
	 */
	private static MethodHandle bootstrapHandle(){Object value;LinkageError error;Linkage cell=Linkage.cells.get(1);if(cell==null){try{value=MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrap",bootstrapType());error=null;}catch(ReflectiveOperationException e){value=null;error=Linkage.failure(e);}catch(LinkageError e){value=null;error=e;}cell=Linkage.keep(1,value,error);}return (MethodHandle)cell.get();}
	private static MethodType bootstrapType(){return MethodType.methodType(CallSite.class,new Class<?>[]{MethodHandles.Lookup.class,String.class,MethodType.class,MethodHandle.class,int.class});}
	private static MethodType constructorType(){return MethodType.methodType(void.class,new Class<?>[]{TimePickerClockDelegate$1.class,TimePickerClockDelegate.class});}
	/**
	 * Uses cell 2. findSpecial with this class as the caller gives a handle to the private
	 * constructor body with the receiver as its first parameter, so the handle's type matches
	 * constructorType.
	 */
	private static MethodHandle constructorHandle(){Object value;LinkageError error;Linkage cell=Linkage.cells.get(2);if(cell==null){try{value=MethodHandles.lookup().findSpecial(TimePickerClockDelegate$1.class,"$$robo$$android_widget_TimePickerClockDelegate_1$__constructor__",constructorImplType(),TimePickerClockDelegate$1.class);error=null;}catch(ReflectiveOperationException e){value=null;error=Linkage.failure(e);}catch(LinkageError e){value=null;error=e;}cell=Linkage.keep(2,value,error);}return (MethodHandle)cell.get();}
	private static MethodType constructorImplType(){return MethodType.methodType(void.class,new Class<?>[]{TimePickerClockDelegate.class});}
	/**
	 * Uses cell 3 and follows the same pattern as linkConstructor, but for onClick. invokeExact
	 * must match onClickType, (TimePickerClockDelegate$1, View)void.
	 */
	private static void linkOnClick(TimePickerClockDelegate$1 object, View v){Object value;LinkageError error;Linkage cell=Linkage.cells.get(3);if(cell==null){try{value=Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"onClick",onClickType(),onClickHandle(),0);error=null;}catch(LinkageError e){value=null;error=e;}cell=Linkage.keep(3,value,error);}try{((CallSite)cell.get()).getTarget().invokeExact(object,v);}catch(Throwable t){throw Linkage.pass(t);}}
	private static MethodType onClickType(){return MethodType.methodType(void.class,new Class<?>[]{TimePickerClockDelegate$1.class,View.class});}
	private static MethodHandle onClickHandle(){Object value;LinkageError error;Linkage cell=Linkage.cells.get(4);if(cell==null){try{value=MethodHandles.lookup().findSpecial(TimePickerClockDelegate$1.class,"$$robo$$android_widget_TimePickerClockDelegate_1$onClick",onClickImplType(),TimePickerClockDelegate$1.class);error=null;}catch(ReflectiveOperationException e){value=null;error=Linkage.failure(e);}catch(LinkageError e){value=null;error=e;}cell=Linkage.keep(4,value,error);}return (MethodHandle)cell.get();}
	private static MethodType onClickImplType(){return MethodType.methodType(void.class,new Class<?>[]{View.class});}
	/**
	 * Uses cell 5. It calls the three-argument bootstrapInit with the name "initializing" and no
	 * target handle. The target returns an Object, and that value is stored in __robo_data__.
	 */
	private static Object linkInit(TimePickerClockDelegate$1 object){Object value;LinkageError error;Linkage cell=Linkage.cells.get(5);if(cell==null){try{value=Linkage.site(initBootstrapHandle(),MethodHandles.lookup(),"initializing",initType());error=null;}catch(LinkageError e){value=null;error=e;}cell=Linkage.keep(5,value,error);}try{return (Object)((CallSite)cell.get()).getTarget().invokeExact(object);}catch(Throwable t){throw Linkage.pass(t);}}
	private static MethodHandle initBootstrapHandle(){Object value;LinkageError error;Linkage cell=Linkage.cells.get(6);if(cell==null){try{value=MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrapInit",initBootstrapType());error=null;}catch(ReflectiveOperationException e){value=null;error=Linkage.failure(e);}catch(LinkageError e){value=null;error=e;}cell=Linkage.keep(6,value,error);}return (MethodHandle)cell.get();}
	private static MethodType initBootstrapType(){return MethodType.methodType(CallSite.class,new Class<?>[]{MethodHandles.Lookup.class,String.class,MethodType.class});}
	private static MethodType initType(){return MethodType.methodType(Object.class,new Class<?>[]{TimePickerClockDelegate$1.class});}
	/**
	 * Holds seven cells, indexes 0 to 6, one for each link or handle method above. keep uses
	 * compareAndSet, so when threads race, the first stored Linkage wins and every caller uses it.
	 * site rejects a bootstrap result that is not a CallSite or whose target type differs from
	 * args[2], the requested MethodType, and wraps any non-Error throwable in
	 * BootstrapMethodError. failure maps each reflective exception to the matching LinkageError
	 * subtype, for example NoSuchMethodException to NoSuchMethodError. pass rethrows any Throwable
	 * unchecked and unwrapped.
	 */
	private static final class Linkage{static final AtomicReferenceArray<Linkage> cells=new AtomicReferenceArray<Linkage>(7);final Object value;final LinkageError error;Linkage(Object value,LinkageError error){this.value=value;this.error=error;}static Linkage keep(int index,Object value,LinkageError error){cells.compareAndSet(index,null,new Linkage(value,error));return cells.get(index);}Object get(){if(error!=null){throw error;}return value;}static Object site(MethodHandle bootstrap,Object...args){try{Object result=bootstrap.invokeWithArguments(args);if(!(result instanceof CallSite)){throw new ClassCastException();}if(!((CallSite)result).getTarget().type().equals(args[2])){throw new WrongMethodTypeException();}return result;}catch(Error e){throw e;}catch(Throwable t){throw new BootstrapMethodError(t);}}static Object constant(MethodHandle bootstrap,Object...args){try{if(bootstrap.type().parameterCount()<2||bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class){throw new BootstrapMethodError();}return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));}catch(Error e){throw e;}catch(Throwable t){throw new BootstrapMethodError(t);}}static LinkageError failure(ReflectiveOperationException e){if(e.getCause() instanceof LinkageError){return (LinkageError)e.getCause();}LinkageError error=new IncompatibleClassChangeError(e.getMessage());if(e instanceof IllegalAccessException){error=new IllegalAccessError(e.getMessage());}if(e instanceof NoSuchMethodException){error=new NoSuchMethodError(e.getMessage());}if(e instanceof NoSuchFieldException){error=new NoSuchFieldError(e.getMessage());}error.initCause(e.getCause()==null?e:e.getCause());return error;}@SuppressWarnings("unchecked")static <T extends Throwable> RuntimeException pass(Throwable throwable)throws T{throw (T)throwable;}}
}
