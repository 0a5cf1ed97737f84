/*
 * Wraps one session event as a Runnable: the constructor stores a session record, an event type
 * string and a Bundle, and run() later calls the record's mSessionCallback.onSessionEvent with the
 * record's mSession and those two values. Neither run() nor the constructor body runs directly;
 * each goes through a Robolectric invokedynamic call site that InvokeDynamicSupport.bootstrap
 * builds around a private $$robo$$ method. Construction stores the fields, then fills
 * __robo_data__ through a separate bootstrapInit site, then dispatches the empty constructor body.
 * All call sites, handles and linking errors are cached in one static seven-slot array shared by
 * every instance.
 */
package android.media.tv;

import android.os.Bundle;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Runnable lets the session record hand the event off to run later; the ShadowedObject side is
 * served by $$robo$getData returning __robo_data__.
 */
public class TvInputManager$SessionCallbackRecord$12 implements Runnable, ShadowedObject {
  /**
   * Set only by the three-argument constructor; the public no-arg constructor leaves it null, and
   * run() then throws NullPointerException if its call site reaches the private body.
   */
  TvInputManager.SessionCallbackRecord sessionRecord;
  String eventType;
  /**
   * Passed to onSessionEvent unchanged, null included; nothing here checks or copies it.
   */
  Bundle eventArgs;


  @Override
  public void run() {
    // invokeRun reads slot 3 and, on first use, links a site named "run" from the bootstrap handle
    // (slot 1) and a findSpecial handle on the private body (slot 4). Linkage.site rejects any
    // target whose type differs from (TvInputManager$SessionCallbackRecord$12)void: a target typed
    // (Object)void raises WrongMethodTypeException, which is wrapped as BootstrapMethodError,
    // cached in slot 3 and rethrown by every later run(). Exceptions thrown by the target, checked
    // ones included, leave run() unwrapped through Linkage.pass.
    invokeRun(this);
  }

  private final void $$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_12$run()  {
    // mSessionCallback and mSession are read from the record when run() executes, not at
    // construction, so changes made to the record in between are seen.
    this.sessionRecord.mSessionCallback.onSessionEvent(this.sessionRecord.mSession, this.eventType, this.eventArgs);
  }

  /**
   * Empty body used as the target handle in slot 2 for the constructor call site, so
   * construction's visible effect comes from the field stores made before it plus whatever the
   * bootstrap's target adds.
   */
  private void $$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_12$__constructor__(final TvInputManager.SessionCallbackRecord sessionRecord, final String eventType, final Bundle eventArgs)  {
  }

  /**
   * Forwards its arguments unchanged to the empty $$robo$$ constructor body.
   */
  private void __constructor__(final TvInputManager.SessionCallbackRecord sessionRecord, final String eventType, final Bundle eventArgs)  {
    $$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_12$__constructor__(sessionRecord, eventType, eventArgs);
  }


  /**
   * Holds the value returned by the init call site; written only while still null, by $$robo$init.
   */
  public transient Object __robo_data__;

  /**
   * Fields are stored before $$robo$init and invokeConstructor, so both the init target and the
   * constructor target receive a fully populated object.
   */
  TvInputManager$SessionCallbackRecord$12(TvInputManager.SessionCallbackRecord sessionRecord, String eventType, Bundle eventArgs)  {
    this.sessionRecord = sessionRecord;
    this.eventType = eventType;
    this.eventArgs = eventArgs;
    $$robo$init();
    // Links slot 0 on first use with a site named "__constructor__" typed (this class,
    // SessionCallbackRecord, String, Bundle)void; a linking failure is cached and rethrown by
    // every later construction.
    invokeConstructor(this, sessionRecord, eventType, eventArgs);
  }

  /**
   * Runs only the init step; all three fields stay null and the constructor call site in slot 0 is
   * never touched.
   */
  public TvInputManager$SessionCallbackRecord$12()  {
    $$robo$init();
  }

  protected void $$robo$init() {
    // The null guard keeps the first stored value when init is reached twice. invokeInit links
    // slot 5 through InvokeDynamicSupport.bootstrapInit (handle cached in slot 6) under the name
    // "initializing" with type (TvInputManager$SessionCallbackRecord$12)Object. If that target
    // returns null, the field stays null and the next call dispatches again through the same
    // cached site.
    if (__robo_data__ == null) __robo_data__ = invokeInit(this);
  }


  /**
   * Returns exactly what $$robo$init stored, which is null if the init target returned null.
   */
  public Object $$robo$getData() {
    return __robo_data__;
  }


  // Call sites are linked lazily through Robolectric's invokedynamic bootstrap methods and cached per slot.
  private static void invokeConstructor(final TvInputManager$SessionCallbackRecord$12 __robo_this__, final TvInputManager.SessionCallbackRecord sessionRecord, final String eventType, final Bundle eventArgs) {Linkage __robo_result__=Linkage.cells.get(0);if(__robo_result__==null){try{__robo_result__=Linkage.keep(0,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"__constructor__",constructorType(),constructorHandle(),0),null);}catch(LinkageError failure){__robo_result__=Linkage.keep(0,null,failure);}}try{((CallSite)__robo_result__.get()).getTarget().invokeExact(__robo_this__,sessionRecord,eventType,eventArgs);}catch(Throwable throwable){throw Linkage.pass(throwable);}}private static MethodHandle bootstrapHandle(){Linkage __robo_result__=Linkage.cells.get(1);if(__robo_result__==null){try{__robo_result__=Linkage.keep(1,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrap",bootstrapType()),null);}catch(ReflectiveOperationException throwable){__robo_result__=Linkage.keep(1,null,Linkage.failure(throwable));}catch(LinkageError failure){__robo_result__=Linkage.keep(1,null,failure);}}return (MethodHandle)__robo_result__.get();}private static MethodType bootstrapType(){Class<?>[] parameterClasses=new Class[5];parameterClasses[0]=MethodHandles.Lookup.class;parameterClasses[1]=String.class;parameterClasses[2]=MethodType.class;parameterClasses[3]=MethodHandle.class;parameterClasses[4]=int.class;return MethodType.methodType(CallSite.class,parameterClasses);}private static MethodType constructorType(){Class<?>[] parameterClasses=new Class[4];parameterClasses[0]=TvInputManager$SessionCallbackRecord$12.class;parameterClasses[1]=TvInputManager.SessionCallbackRecord.class;parameterClasses[2]=String.class;parameterClasses[3]=Bundle.class;return MethodType.methodType(Void.TYPE,parameterClasses);}private static MethodHandle constructorHandle(){Linkage __robo_result__=Linkage.cells.get(2);if(__robo_result__==null){try{__robo_result__=Linkage.keep(2,MethodHandles.lookup().findSpecial(TvInputManager$SessionCallbackRecord$12.class,"$$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_12$__constructor__",constructorSpecialType(),TvInputManager$SessionCallbackRecord$12.class),null);}catch(ReflectiveOperationException throwable){__robo_result__=Linkage.keep(2,null,Linkage.failure(throwable));}catch(LinkageError failure){__robo_result__=Linkage.keep(2,null,failure);}}return (MethodHandle)__robo_result__.get();}private static MethodType constructorSpecialType(){Class<?>[] parameterClasses=new Class[3];parameterClasses[0]=TvInputManager.SessionCallbackRecord.class;parameterClasses[1]=String.class;parameterClasses[2]=Bundle.class;return MethodType.methodType(Void.TYPE,parameterClasses);}private static void invokeRun(final TvInputManager$SessionCallbackRecord$12 __robo_this__) {Linkage __robo_result__=Linkage.cells.get(3);if(__robo_result__==null){try{__robo_result__=Linkage.keep(3,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"run",runType(),runHandle(),0),null);}catch(LinkageError failure){__robo_result__=Linkage.keep(3,null,failure);}}try{((CallSite)__robo_result__.get()).getTarget().invokeExact(__robo_this__);}catch(Throwable throwable){throw Linkage.pass(throwable);}}private static MethodType runType(){Class<?>[] parameterClasses=new Class[1];parameterClasses[0]=TvInputManager$SessionCallbackRecord$12.class;return MethodType.methodType(Void.TYPE,parameterClasses);}private static MethodHandle runHandle(){Linkage __robo_result__=Linkage.cells.get(4);if(__robo_result__==null){try{__robo_result__=Linkage.keep(4,MethodHandles.lookup().findSpecial(TvInputManager$SessionCallbackRecord$12.class,"$$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_12$run",runSpecialType(),TvInputManager$SessionCallbackRecord$12.class),null);}catch(ReflectiveOperationException throwable){__robo_result__=Linkage.keep(4,null,Linkage.failure(throwable));}catch(LinkageError failure){__robo_result__=Linkage.keep(4,null,failure);}}return (MethodHandle)__robo_result__.get();}private static MethodType runSpecialType(){Class<?>[] parameterClasses=new Class[0];return MethodType.methodType(Void.TYPE,parameterClasses);}private static Object invokeInit(final TvInputManager$SessionCallbackRecord$12 __robo_this__) {Linkage __robo_result__=Linkage.cells.get(5);if(__robo_result__==null){try{__robo_result__=Linkage.keep(5,Linkage.site(initBootstrapHandle(),MethodHandles.lookup(),"initializing",initType()),null);}catch(LinkageError failure){__robo_result__=Linkage.keep(5,null,failure);}}try{return (Object)((CallSite)__robo_result__.get()).getTarget().invokeExact(__robo_this__);}catch(Throwable throwable){throw Linkage.pass(throwable);}}private static MethodHandle initBootstrapHandle(){Linkage __robo_result__=Linkage.cells.get(6);if(__robo_result__==null){try{__robo_result__=Linkage.keep(6,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrapInit",initBootstrapType()),null);}catch(ReflectiveOperationException throwable){__robo_result__=Linkage.keep(6,null,Linkage.failure(throwable));}catch(LinkageError failure){__robo_result__=Linkage.keep(6,null,failure);}}return (MethodHandle)__robo_result__.get();}private static MethodType initBootstrapType(){Class<?>[] parameterClasses=new Class[3];parameterClasses[0]=MethodHandles.Lookup.class;parameterClasses[1]=String.class;parameterClasses[2]=MethodType.class;return MethodType.methodType(CallSite.class,parameterClasses);}private static MethodType initType(){Class<?>[] parameterClasses=new Class[1];parameterClasses[0]=TvInputManager$SessionCallbackRecord$12.class;return MethodType.methodType(Object.class,parameterClasses);}@SuppressWarnings("unused")private static final class Linkage{static final AtomicReferenceArray<Linkage> cells=new AtomicReferenceArray<>(7);final Object value;final LinkageError error;Linkage(Object value,LinkageError error){this.value=value;this.error=error;}static Linkage keep(int index,Object value,LinkageError error){Linkage.cells.compareAndSet(index,null,new Linkage(value,error));return Linkage.cells.get(index);}Object get(){if(this.error!=null){throw this.error;}return this.value;}static Object site(MethodHandle bootstrap,Object... args){try{Object result=bootstrap.invokeWithArguments(args);if(!(result instanceof CallSite)){throw new ClassCastException();}if(!((CallSite)result).getTarget().type().equals(args[2])){throw new WrongMethodTypeException();}return result;}catch(Error error){throw error;}catch(Throwable throwable){throw new BootstrapMethodError(throwable);}}static Object constant(MethodHandle bootstrap,Object... args){try{if(!(bootstrap.type().parameterCount()<2||bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class)){return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));}throw new BootstrapMethodError();}catch(Error error){throw error;}catch(Throwable throwable){throw new BootstrapMethodError(throwable);}}static LinkageError failure(ReflectiveOperationException exception){if(exception.getCause() instanceof LinkageError){return (LinkageError)exception.getCause();}LinkageError failure=new IncompatibleClassChangeError(exception.getMessage());if(exception instanceof IllegalAccessException){failure=new IllegalAccessError(exception.getMessage());}if(exception instanceof NoSuchMethodException){failure=new NoSuchMethodError(exception.getMessage());}if(exception instanceof NoSuchFieldException){failure=new NoSuchFieldError(exception.getMessage());}failure.initCause((exception.getCause()==null)?exception:exception.getCause());return failure;}@SuppressWarnings("unchecked")static <T extends Throwable>RuntimeException pass(Throwable throwable)throws T{throw (T)throwable;}}}
