/*
 * Serves as the Parcelable creator for SoundTrigger.ModuleProperties, but its constructor,
 * createFromParcel and newArray do not run their bodies directly. Each one calls a static link
 * method. That method lazily obtains a CallSite from InvokeDynamicSupport and invokes the site's
 * target with the receiver and arguments. The real bodies are the private $$robo$$-prefixed
 * methods, handed to the bootstrap as findSpecial handles. Every call site, handle or LinkageError
 * is cached in one slot of a shared nine-cell array, so each slot resolves once and later calls
 * reuse the value or rethrow the error.
 */
package android.hardware.soundtrigger;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Parcelable creator for {@link SoundTrigger.ModuleProperties}, with calls routed through
 * Robolectric's invokedynamic linkage.
 */
@DoNotMock("This class is final. Consider either:\n"
                + "1. Using the real class.\n"
                + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
                + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for"
                + " it")
public class SoundTrigger$ModuleProperties$1 implements Parcelable.Creator<SoundTrigger.ModuleProperties>,
        ShadowedObject {

    /**
     * Empty constructor body, reached through the slot 2 handle when the slot 0 call site
     * dispatches to it.
     */
    private void $$robo$$android_hardware_soundtrigger_SoundTrigger_ModuleProperties_1$__constructor__() {}

    /**
     * Decoding is left entirely to ModuleProperties.fromParcel; this body runs only if the slot 3
     * call site's target leads here.
     */
    private final SoundTrigger.ModuleProperties $$robo$$android_hardware_soundtrigger_SoundTrigger_ModuleProperties_1$createFromParcel(Parcel in) {
return SoundTrigger.ModuleProperties.fromParcel(in);
  }

    /**
     * A negative size throws NegativeArraySizeException, and the new array holds only nulls.
     */
    private final SoundTrigger.ModuleProperties[] $$robo$$android_hardware_soundtrigger_SoundTrigger_ModuleProperties_1$newArray(int size) {
return new SoundTrigger.ModuleProperties[size];
  }

/**
 * Calls the empty body directly, outside the cached call-site path.
 */
private void __constructor__() {
  $$robo$$android_hardware_soundtrigger_SoundTrigger_ModuleProperties_1$__constructor__();
}

/**
 * Per-instance data is set up by $$robo$init before the constructor body is dispatched through
 * slot 0.
 */
SoundTrigger$ModuleProperties$1() {
    $$robo$init();
    linkConstructor(this);
  }

/**
 * The result is whatever the slot 3 call site's target returns; the site is only checked to have
 * the matching method type.
 */
@Override public SoundTrigger.ModuleProperties createFromParcel(Parcel in) {
    return linkCreateFromParcel(this,in);
  }

/**
 * Dispatched through the slot 5 call site, with the same receiver-first calling shape as
 * createFromParcel.
 */
@Override public SoundTrigger.ModuleProperties[] newArray(int size) {
    return linkNewArray(this,size);
  }

    /**
     * The null check makes repeated calls keep the first data object instead of asking linkInit
     * again.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
        __robo_data__ = linkInit(this);
    }
      }

     /**
      * Transient, so Java serialization skips it; it is read back through $$robo$getData.
      */
     public transient Object __robo_data__;

     public Object $$robo$getData() { return __robo_data__; }

    /**
     * On first use this builds a call site from six arguments: bootstrap handle, lookup,
     * "__constructor__", constructorType, the empty-body handle and 0. A LinkageError is cached,
     * so every later call rethrows that same error. invokeExact needs the exact (instance)void
     * shape.
     */
    private static void linkConstructor(SoundTrigger$ModuleProperties$1 instance) {Linkage linkage=Linkage.cells.get(0);if(linkage==null){try{linkage=Linkage.keep(0,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"__constructor__",constructorType(),constructorHandle(),0),null);}catch(LinkageError err){linkage=Linkage.keep(0,null,err);}}try{((CallSite)linkage.get()).getTarget().invokeExact(instance);}catch(Throwable t){throw Linkage.pass(t);}}

    /**
     * Slot 1 holds the handle for InvokeDynamicSupport.bootstrap; a reflective failure is cached
     * as the matching LinkageError from Linkage.failure.
     */
    private static MethodHandle bootstrapHandle() {Linkage linkage=Linkage.cells.get(1);if(linkage==null){try{linkage=Linkage.keep(1,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrap",bootstrapType()),null);}catch(ReflectiveOperationException ex){linkage=Linkage.keep(1,null,Linkage.failure(ex));}catch(LinkageError err){linkage=Linkage.keep(1,null,err);}}return(MethodHandle)linkage.get();}

    /**
     * The five parameters line up with the arguments each site call passes after the handle:
     * lookup, name, type, implementation handle and the int 0.
     */
    private static MethodType bootstrapType() {return MethodType.methodType(CallSite.class,new Class<?>[]{MethodHandles.Lookup.class,String.class,MethodType.class,MethodHandle.class,int.class});}

    private static MethodType constructorType() {return MethodType.methodType(void.class,new Class<?>[]{SoundTrigger$ModuleProperties$1.class});}

    /**
     * findSpecial with this class as caller binds exactly this private method with no virtual
     * dispatch. The handle gains a leading receiver, so it becomes (instance)void, matching
     * constructorType.
     */
    private static MethodHandle constructorHandle() {Linkage linkage=Linkage.cells.get(2);if(linkage==null){try{linkage=Linkage.keep(2,MethodHandles.lookup().findSpecial(SoundTrigger$ModuleProperties$1.class,"$$robo$$android_hardware_soundtrigger_SoundTrigger_ModuleProperties_1$__constructor__",constructorSpecialType(),SoundTrigger$ModuleProperties$1.class),null);}catch(ReflectiveOperationException ex){linkage=Linkage.keep(2,null,Linkage.failure(ex));}catch(LinkageError err){linkage=Linkage.keep(2,null,err);}}return(MethodHandle)linkage.get();}

    /**
     * Empty because findSpecial supplies the receiver parameter itself.
     */
    private static MethodType constructorSpecialType() {return MethodType.methodType(void.class,new Class<?>[]{});}

    /**
     * Same lazy pattern on slot 3; the Object result of the target is cast back to
     * ModuleProperties.
     */
    private static SoundTrigger.ModuleProperties linkCreateFromParcel(SoundTrigger$ModuleProperties$1 instance,Parcel in) {Linkage linkage=Linkage.cells.get(3);if(linkage==null){try{linkage=Linkage.keep(3,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"createFromParcel",createFromParcelSiteType(),createFromParcelHandle(),0),null);}catch(LinkageError err){linkage=Linkage.keep(3,null,err);}}try{return(SoundTrigger.ModuleProperties)((CallSite)linkage.get()).getTarget().invokeExact(instance,in);}catch(Throwable t){throw Linkage.pass(t);}}

    private static MethodType createFromParcelSiteType() {return MethodType.methodType(SoundTrigger.ModuleProperties.class,new Class<?>[]{SoundTrigger$ModuleProperties$1.class,Parcel.class});}

    /**
     * Slot 4; the handle's type becomes (instance, Parcel)ModuleProperties once the receiver is
     * prepended.
     */
    private static MethodHandle createFromParcelHandle() {Linkage linkage=Linkage.cells.get(4);if(linkage==null){try{linkage=Linkage.keep(4,MethodHandles.lookup().findSpecial(SoundTrigger$ModuleProperties$1.class,"$$robo$$android_hardware_soundtrigger_SoundTrigger_ModuleProperties_1$createFromParcel",createFromParcelSpecialType(),SoundTrigger$ModuleProperties$1.class),null);}catch(ReflectiveOperationException ex){linkage=Linkage.keep(4,null,Linkage.failure(ex));}catch(LinkageError err){linkage=Linkage.keep(4,null,err);}}return(MethodHandle)linkage.get();}

    private static MethodType createFromParcelSpecialType() {return MethodType.methodType(SoundTrigger.ModuleProperties.class,new Class<?>[]{Parcel.class});}

    /**
     * Slot 5 call site; size stays a primitive int so the invokeExact shape matches
     * newArraySiteType exactly.
     */
    private static SoundTrigger.ModuleProperties[] linkNewArray(SoundTrigger$ModuleProperties$1 instance,int size) {Linkage linkage=Linkage.cells.get(5);if(linkage==null){try{linkage=Linkage.keep(5,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"newArray",newArraySiteType(),newArrayHandle(),0),null);}catch(LinkageError err){linkage=Linkage.keep(5,null,err);}}try{return(SoundTrigger.ModuleProperties[])((CallSite)linkage.get()).getTarget().invokeExact(instance,size);}catch(Throwable t){throw Linkage.pass(t);}}

    private static MethodType newArraySiteType() {return MethodType.methodType(SoundTrigger.ModuleProperties[].class,new Class<?>[]{SoundTrigger$ModuleProperties$1.class,int.class});}

    private static MethodHandle newArrayHandle() {Linkage linkage=Linkage.cells.get(6);if(linkage==null){try{linkage=Linkage.keep(6,MethodHandles.lookup().findSpecial(SoundTrigger$ModuleProperties$1.class,"$$robo$$android_hardware_soundtrigger_SoundTrigger_ModuleProperties_1$newArray",newArraySpecialType(),SoundTrigger$ModuleProperties$1.class),null);}catch(ReflectiveOperationException ex){linkage=Linkage.keep(6,null,Linkage.failure(ex));}catch(LinkageError err){linkage=Linkage.keep(6,null,err);}}return(MethodHandle)linkage.get();}

    private static MethodType newArraySpecialType() {return MethodType.methodType(SoundTrigger.ModuleProperties[].class,new Class<?>[]{int.class});}

    /**
     * Unlike the other sites, this one passes only three arguments, lookup, "initializing" and the
     * site type, to bootstrapInit, with no implementation handle.
     */
    private static Object linkInit(SoundTrigger$ModuleProperties$1 instance) {Linkage linkage=Linkage.cells.get(7);if(linkage==null){try{linkage=Linkage.keep(7,Linkage.site(initHandle(),MethodHandles.lookup(),"initializing",initSiteType()),null);}catch(LinkageError err){linkage=Linkage.keep(7,null,err);}}try{return(Object)((CallSite)linkage.get()).getTarget().invokeExact(instance);}catch(Throwable t){throw Linkage.pass(t);}}

    /**
     * Slot 8 holds the bootstrapInit handle, whose three-parameter type fits the call made in
     * linkInit.
     */
    private static MethodHandle initHandle() {Linkage linkage=Linkage.cells.get(8);if(linkage==null){try{linkage=Linkage.keep(8,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrapInit",bootstrapInitType()),null);}catch(ReflectiveOperationException ex){linkage=Linkage.keep(8,null,Linkage.failure(ex));}catch(LinkageError err){linkage=Linkage.keep(8,null,err);}}return(MethodHandle)linkage.get();}

    private static MethodType bootstrapInitType() {return MethodType.methodType(CallSite.class,new Class<?>[]{MethodHandles.Lookup.class,String.class,MethodType.class});}

    private static MethodType initSiteType() {return MethodType.methodType(Object.class,new Class<?>[]{SoundTrigger$ModuleProperties$1.class});}

    /**
     * Slots 0 through 8 each belong to one method above. keep uses compareAndSet, so when threads
     * race the first stored Linkage wins and every caller gets that one back. get rethrows a
     * stored error on each call, so linkage is never retried. site checks for a CallSite whose
     * target type equals args[2], lets Errors through and wraps anything else in
     * BootstrapMethodError. failure reuses a LinkageError cause, or maps an IllegalAccess,
     * NoSuchMethod or NoSuchField exception to its Error twin, otherwise
     * IncompatibleClassChangeError. pass rethrows any Throwable unchecked, and its return type
     * lets callers write throw pass(t).
     */
    private static final class Linkage {static final AtomicReferenceArray<Linkage>cells=new AtomicReferenceArray<>(9);final Object value;final LinkageError error;Linkage(Object value,LinkageError error){this.value=value;this.error=error;}static Linkage keep(int cell,Object value,LinkageError error){cells.compareAndSet(cell,null,new Linkage(value,error));return cells.get(cell);}Object get(){if(error!=null){throw error;}return value;}static Object site(MethodHandle bootstrap,Object...args){try{Object cs=bootstrap.invokeWithArguments(args);if(!(cs instanceof CallSite)){throw new ClassCastException();}if(!((CallSite)cs).getTarget().type().equals(args[2])){throw new WrongMethodTypeException();}return cs;}catch(Error e){throw e;}catch(Throwable t){throw new BootstrapMethodError(t);}}static Object constant(MethodHandle bootstrap,Object...args){try{if((bootstrap.type().parameterCount()<2)||(bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class)){throw new BootstrapMethodError();}return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));}catch(Error e){throw e;}catch(Throwable t){throw new BootstrapMethodError(t);}}static LinkageError failure(ReflectiveOperationException ex){if(ex.getCause()instanceof LinkageError){return(LinkageError)ex.getCause();}LinkageError res=new IncompatibleClassChangeError(ex.getMessage());if(ex instanceof IllegalAccessException){res=new IllegalAccessError(ex.getMessage());}if(ex instanceof NoSuchMethodException){res=new NoSuchMethodError(ex.getMessage());}if(ex instanceof NoSuchFieldException){res=new NoSuchFieldError(ex.getMessage());}res.initCause((ex.getCause()==null)?ex:ex.getCause());return res;}static<T extends Throwable>RuntimeException pass(Throwable err)throws T{throw(T)err;}}}
