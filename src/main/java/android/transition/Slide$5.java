/*
 * Computes the off-screen X position a view slides to: its current X translation moved by the
 * scene root's width, leftward when the root is laid out right-to-left and rightward otherwise.
 * The constructor and getGoneX do not run their bodies directly; each routes through a call site
 * that Robolectric's InvokeDynamicSupport bootstraps on first use, with the private $$robo$$
 * method as the target handle. Linked call sites, bootstrap handles and target handles are cached
 * in one static cell array shared by every instance. Construction sets up per-instance data
 * through $$robo$init before the constructor body is dispatched.
 */
package android.transition;

import android.view.View;
import android.view.ViewGroup;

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
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class Slide$5 extends Slide.CalculateSlideHorizontal implements ShadowedObject {private void $$robo$$android_transition_Slide_5$__constructor__() {
}


/**
 * Returns translationX plus the root width, or minus it under right-to-left layout, so the view
 * ends a full scene width past the edge it leaves. For example, translationX 10 and width 500 give
 * 510 left-to-right and -490 right-to-left.
 */
private final float $$robo$$android_transition_Slide_5$getGoneX(ViewGroup sceneRoot, View view) {
var isRtl = (sceneRoot.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
return isRtl ? (view.getTranslationX() - sceneRoot.getWidth()) : (view.getTranslationX() + sceneRoot.getWidth());
}

private void __constructor__() {
{$$robo$$android_transition_Slide_5$__constructor__();
}
}
/**
 * Runs $$robo$init first so __robo_data__ is filled, then dispatches the empty constructor body
 * through the call site in cell 0.
 */
Slide$5(){super(null);$$robo$init();invokeConstructor(this);}
@Override
public float getGoneX(ViewGroup sceneRoot, View view){return invokeGetGoneX(this,sceneRoot,view);}
/**
 * Per-instance data returned by the initializing call site; transient, so Java serialization skips
 * it.
 */
public transient java.lang.Object __robo_data__;
@Override
protected void $$robo$init() {if(__robo_data__==null){__robo_data__=invokeInitializing(this);}}
@Override
public java.lang.Object $$robo$getData() { return __robo_data__; }
/**
 * Links cell 0 on first use by calling the bootstrap with the lookup, the name, the site type, the
 * target handle and a trailing 0; a LinkageError raised while linking is stored, so later calls
 * rethrow it. invokeExact needs the call to match the site type void(Slide$5) exactly, which
 * Linkage.site checks.
 */
private static void invokeConstructor(Slide$5 self){ 
Linkage linked=Linkage.cells.get(0);
if(linked==null){
try{linked=Linkage.keep(0,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"__constructor__",constructorType(),constructorHandle(),0),null);}
catch(LinkageError e){linked=Linkage.keep(0,null,e);}
}
try {((CallSite)linked.get()).getTarget().invokeExact(self);}
catch(Throwable t){throw Linkage.pass(t);}
}


/**
 * Resolves InvokeDynamicSupport.bootstrap into cell 1; reflective failures are turned into a
 * LinkageError by failure() and cached like any other error.
 */
private static MethodHandle bootstrapHandle(){
Linkage linked=Linkage.cells.get(1);
if(linked==null){
try{
linked=Linkage.keep(1,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
"bootstrap",bootstrapType()),null);}
catch(ReflectiveOperationException e){linked=Linkage.keep(1,null,Linkage.failure(e));}
catch(LinkageError e){linked=Linkage.keep(1,null,e);}
}
return (MethodHandle)linked.get();
}


private static MethodType bootstrapType(){
// The parameter order must match the argument list passed to Linkage.site: lookup, name, type,
// target handle, int.
return MethodType.methodType(CallSite.class,java.lang.invoke.MethodHandles.Lookup.class,String.class,MethodType.class,MethodHandle.class,int.class);
}


private static MethodType constructorType(){
return MethodType.methodType(void.class,Slide$5.class);
}


/**
 * findSpecial with Slide$5 as caller binds the private body itself with no virtual dispatch; the
 * receiver becomes the handle's first parameter, giving void(Slide$5) to match constructorType().
 */
private static MethodHandle constructorHandle(){
Linkage linked=Linkage.cells.get(2);
if(linked==null){
try{
linked=Linkage.keep(2,MethodHandles.lookup().findSpecial(Slide$5.class,"$$robo$$android_transition_Slide_5$__constructor__",noArgsType(),Slide$5.class),null);
}catch(ReflectiveOperationException e){linked=Linkage.keep(2,null,Linkage.failure(e));}
catch(LinkageError e){linked=Linkage.keep(2,null,e);}
}
return (MethodHandle)linked.get();
}


private static MethodType noArgsType(){
return MethodType.methodType(void.class);
}


/**
 * Same lazy linking as invokeConstructor, but for cell 3; the (float) cast gives invokeExact the
 * exact type float(Slide$5,ViewGroup,View), and pass() rethrows any exception from the target
 * unchanged.
 */
private static float invokeGetGoneX(Slide$5 self,ViewGroup sceneRoot,View view){ 
Linkage linked=Linkage.cells.get(3);
if(linked==null){
try{linked=Linkage.keep(3,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"getGoneX",getGoneXSiteType(),getGoneXHandle(),0),null);}
catch(LinkageError e){linked=Linkage.keep(3,null,e);}
}
try {return (float)((CallSite)linked.get()).getTarget().invokeExact(self,sceneRoot,view);}
catch(Throwable t){throw Linkage.pass(t);}
}


private static MethodType getGoneXSiteType(){
return MethodType.methodType(float.class,Slide$5.class,ViewGroup.class,View.class);
}


private static MethodHandle getGoneXHandle(){
Linkage linked=Linkage.cells.get(4);
if(linked==null){
try{
// The implementation type float(ViewGroup,View) plus the bound receiver yields the site type that
// Linkage.site compares against.
linked=Linkage.keep(4,MethodHandles.lookup().findSpecial(Slide$5.class,"$$robo$$android_transition_Slide_5$getGoneX",getGoneXImplType(),Slide$5.class),null);
}catch(ReflectiveOperationException e){linked=Linkage.keep(4,null,Linkage.failure(e));}
catch(LinkageError e){linked=Linkage.keep(4,null,e);}
}
return (MethodHandle)linked.get();
}


private static MethodType getGoneXImplType(){
return MethodType.methodType(float.class,ViewGroup.class,View.class);
}


/**
 * Links cell 5 through bootstrapInit, which takes only lookup, name and type, so no target handle
 * or int is passed; the result becomes __robo_data__.
 */
private static Object invokeInitializing(Slide$5 self){ 
Linkage linked=Linkage.cells.get(5);
if(linked==null){
try{linked=Linkage.keep(5,Linkage.site(initBootstrapHandle(),MethodHandles.lookup(),"initializing",initSiteType()),null);}
catch(LinkageError e){linked=Linkage.keep(5,null,e);}
}
try {return (Object)((CallSite)linked.get()).getTarget().invokeExact(self);}
catch(Throwable t){throw Linkage.pass(t);}
}


private static MethodHandle initBootstrapHandle(){
Linkage linked=Linkage.cells.get(6);
if(linked==null){
try{
linked=Linkage.keep(6,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
"bootstrapInit",initBootstrapType()),null);}
catch(ReflectiveOperationException e){linked=Linkage.keep(6,null,Linkage.failure(e));}
catch(LinkageError e){linked=Linkage.keep(6,null,e);}
}
return (MethodHandle)linked.get();
}


private static MethodType initBootstrapType(){
return MethodType.methodType(CallSite.class,java.lang.invoke.MethodHandles.Lookup.class,String.class,MethodType.class);
}


private static MethodType initSiteType(){
return MethodType.methodType(Object.class,Slide$5.class);
}


// Lazily linked call sites and handles, one cell each; a linkage failure is kept and rethrown on every use.
private static final class Linkage{
/**
 * Seven slots, indexed by the constant each accessor uses: 0 constructor site, 1 bootstrap, 2
 * constructor body, 3 getGoneX site, 4 getGoneX body, 5 initializing site, 6 init bootstrap.
 */
static final AtomicReferenceArray<Linkage> cells=new AtomicReferenceArray<>(7);
final Object value;
final LinkageError error;
Linkage(Object value,LinkageError error){this.value=value;this.error=error;}
static Linkage keep(int i,Object value,LinkageError error){
// compareAndSet keeps the first entry stored; a thread that loses a race gets the winner's entry
// back, so every caller sees the same linkage or the same error.
cells.compareAndSet(i,null,new Linkage(value,error));return cells.get(i);}
/**
 * Rethrows the cached error on each call, so a failed link fails every later use the same way.
 */
Object get(){if(error!=null)throw error;return value;}
/**
 * Invokes the bootstrap, then requires a CallSite whose target type equals args[2], the requested
 * site type; any non-Error failure is wrapped in BootstrapMethodError.
 */
static Object site(MethodHandle bootstrap,Object... args){
try{Object site=bootstrap.invokeWithArguments(args);
if(!(site instanceof CallSite cs))throw new ClassCastException();
if(!cs.getTarget().type().equals(args[2]))throw new WrongMethodTypeException();
return site;}
catch(Error e){throw e;}catch(Throwable t){throw new BootstrapMethodError(t);}
}
static Object constant(MethodHandle bootstrap,Object... args){
try{if(bootstrap.type().parameterCount()<2||bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class)throw new BootstrapMethodError();
return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));}
catch(Error e){throw e;}catch(Throwable t){throw new BootstrapMethodError(t);}
}
/**
 * Maps reflective exceptions to linkage errors: a LinkageError cause is returned as it is,
 * IllegalAccessException becomes IllegalAccessError, NoSuchMethodException NoSuchMethodError,
 * NoSuchFieldException NoSuchFieldError, anything else IncompatibleClassChangeError; the new
 * error's cause is the exception's cause, or the exception itself if it has none.
 */
static LinkageError failure(ReflectiveOperationException e){
if(e.getCause() instanceof LinkageError le)return le;
LinkageError out=new IncompatibleClassChangeError(e.getMessage());
if(e instanceof IllegalAccessException)out=new IllegalAccessError(e.getMessage());
if(e instanceof NoSuchMethodException)out=new NoSuchMethodError(e.getMessage());
if(e instanceof NoSuchFieldException)out=new NoSuchFieldError(e.getMessage());
out.initCause(e.getCause()==null?e:e.getCause());return out;}
/**
 * Throws t unchecked through an erased generic cast, so checked exceptions from a target pass
 * through unwrapped; the RuntimeException return type only lets callers write throw.
 */
static <T extends Throwable>RuntimeException pass(Throwable t)throws T{throw(T)t;}
}

}
