/*
 * Creates PackageInfo objects from a Parcel and makes PackageInfo arrays, with each public entry
 * point and the constructor routed through a call site built by Robolectric's
 * InvokeDynamicSupport, which is handed a handle to the matching private $$robo$$ body. Each site
 * and handle is resolved on first use and cached in a slot of Linkage.cells; compareAndSet keeps
 * only the first entry stored, so racing threads end up with the same one. A failed resolution is
 * cached as a LinkageError and rethrown on every later use.
 */
package android.content.pm;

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

@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class PackageInfo$1 implements Parcelable.Creator<PackageInfo>, ShadowedObject {
  /**
   * Per-instance data from the initializing site; transient, so Java serialization leaves it out.
   */
  public transient Object __robo_data__;

  PackageInfo$1() {
    // Runs before constructSite so the per-instance data exists before the constructor call site
    // is invoked.
    $$robo$init();
    constructSite(this);
  }

  /**
   * Goes through the site in cell 3, whose target takes this object and the parcel; the private
   * createFromParcel body is the handle given to the bootstrap.
   */
  @Override
  public PackageInfo createFromParcel(Parcel source) {return createFromParcelSite(this, source);}

  /**
   * Same routing as createFromParcel, through the site in cell 5.
   */
  @Override
  public PackageInfo[] newArray(int size) {return newArraySite(this, size);}

  private void $$robo$$android_content_pm_PackageInfo_1$__constructor__() {
    return;
  }

  /**
   * Calls the empty body directly, bypassing constructSite.
   */
  private void __constructor__() {
    $$robo$$android_content_pm_PackageInfo_1$__constructor__();
  }

  protected void $$robo$init() {
    // The null check keeps the first data object instead of asking the site again on a repeat
    // call.
    if(__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Cell 0: bootstrap gets the lookup, the name __constructor__, the type (PackageInfo$1)void, the
   * empty body's handle and 0. Throwables from the target leave through Linkage.pass, which
   * rethrows them unchanged, checked ones included; its RuntimeException return type only lets the
   * caller write throw.
   */
  private static void constructSite(PackageInfo$1 shadowedObject) {Linkage linked=Linkage.cells.get(0);if(linked==null){try{linked=Linkage.keep(0,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"__constructor__",constructorType(),constructorHandle(),0),null);}catch(LinkageError error){linked=Linkage.keep(0,null,error);}}try{((CallSite) linked.get()).getTarget().invokeExact(shadowedObject);}catch(Throwable error){throw  Linkage.pass(error);}}

  /**
   * Cell 1, shared by the constructor, createFromParcel and newArray sites. Linkage.failure turns
   * a ReflectiveOperationException into a LinkageError, NoSuchMethodException into
   * NoSuchMethodError for example, or reuses its cause if that already is one.
   */
  private static MethodHandle bootstrapHandle() {Linkage linked=Linkage.cells.get(1);if(linked==null){try{linked=Linkage.keep(1,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrap",bootstrapType()),null);}catch(ReflectiveOperationException cause){linked=Linkage.keep(1,null,Linkage.failure(cause));}catch(LinkageError error){linked=Linkage.keep(1,null,error);}}return (MethodHandle) linked.get();}

  /**
   * findStatic matches by exact type, so this must equal bootstrap's signature.
   */
  private static MethodType bootstrapType() {final Class<?>[] parameters={MethodHandles.Lookup.class,String.class,MethodType.class,MethodHandle.class,int.class,};return MethodType.methodType(CallSite.class,parameters);}

  private static MethodType constructorType() {final Class<?>[] parameters={PackageInfo$1.class,};return MethodType.methodType(void.class,parameters);}

  /**
   * Cell 2: findSpecial with this class as caller binds the private body without virtual dispatch
   * and prepends the receiver, giving type (PackageInfo$1)void to match constructorType.
   */
  private static MethodHandle constructorHandle() {Linkage linked=Linkage.cells.get(2);if(linked==null){try{linked=Linkage.keep(2,MethodHandles.lookup().findSpecial(PackageInfo$1.class,"$$robo$$android_content_pm_PackageInfo_1$__constructor__",noArgType(),PackageInfo$1.class),null);}catch(ReflectiveOperationException cause){linked=Linkage.keep(2,null,Linkage.failure(cause));}catch(LinkageError error){linked=Linkage.keep(2,null,error);}}return (MethodHandle) linked.get();}

  private static MethodType noArgType() {final Class<?>[] parameters={};return MethodType.methodType(void.class,parameters);}

  /**
   * Cell 3: the cast to PackageInfo is needed because invokeExact requires the call's static type
   * to equal the site type (PackageInfo$1, Parcel)PackageInfo, else WrongMethodTypeException.
   */
  private static PackageInfo createFromParcelSite(PackageInfo$1 shadowedObject,
      Parcel source) {Linkage linked=Linkage.cells.get(3);if(linked==null){try{linked=Linkage.keep(3,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"createFromParcel",createFromParcelSiteType(),createFromParcelHandle(),0),null);}catch(LinkageError error){linked=Linkage.keep(3,null,error);}}try{return (PackageInfo)((CallSite) linked.get()).getTarget().invokeExact(shadowedObject,source);}catch(Throwable error){throw  Linkage.pass(error);}}

  private static MethodType createFromParcelSiteType() {final Class<?>[] parameters={PackageInfo$1.class,Parcel.class,};return MethodType.methodType(PackageInfo.class,parameters);}

  /**
   * Cell 4: with the receiver prepended this handle has createFromParcelSiteType's type.
   */
  private static MethodHandle createFromParcelHandle() {Linkage linked=Linkage.cells.get(4);if(linked==null){try{linked=Linkage.keep(4,MethodHandles.lookup().findSpecial(PackageInfo$1.class,"$$robo$$android_content_pm_PackageInfo_1$createFromParcel",createFromParcelType(),PackageInfo$1.class),null);}catch(ReflectiveOperationException cause){linked=Linkage.keep(4,null,Linkage.failure(cause));}catch(LinkageError error){linked=Linkage.keep(4,null,error);}}return (MethodHandle) linked.get();}

  private static MethodType createFromParcelType() {final Class<?>[] parameters={Parcel.class,};return MethodType.methodType(PackageInfo.class,parameters);}

  /**
   * Cell 5: same pattern, site type (PackageInfo$1, int)PackageInfo[], target handle from cell 6.
   */
  private static PackageInfo[] newArraySite(PackageInfo$1 shadowedObject, int size) {Linkage linked=Linkage.cells.get(5);if(linked==null){try{linked=Linkage.keep(5,Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"newArray",newArraySiteType(),newArrayHandle(),0),null);}catch(LinkageError error){linked=Linkage.keep(5,null,error);}}try{return (PackageInfo[])((CallSite) linked.get()).getTarget().invokeExact(shadowedObject,size);}catch(Throwable error){throw  Linkage.pass(error);}}

  private static MethodType newArraySiteType() {final Class<?>[] parameters={PackageInfo$1.class,int.class,};return MethodType.methodType(PackageInfo[].class,parameters);}

  private static MethodHandle newArrayHandle() {Linkage linked=Linkage.cells.get(6);if(linked==null){try{linked=Linkage.keep(6,MethodHandles.lookup().findSpecial(PackageInfo$1.class,"$$robo$$android_content_pm_PackageInfo_1$newArray",newArrayType(),PackageInfo$1.class),null);}catch(ReflectiveOperationException cause){linked=Linkage.keep(6,null,Linkage.failure(cause));}catch(LinkageError error){linked=Linkage.keep(6,null,error);}}return (MethodHandle) linked.get();}

  private static MethodType newArrayType() {final Class<?>[] parameters={int.class,};return MethodType.methodType(PackageInfo[].class,parameters);}

  private final PackageInfo $$robo$$android_content_pm_PackageInfo_1$createFromParcel(
      Parcel source) {
    return new PackageInfo(source, null);
  }

  /**
   * For size 3 this returns three null slots; a negative size throws NegativeArraySizeException.
   */
  private final PackageInfo[] $$robo$$android_content_pm_PackageInfo_1$newArray(int size) {
    return new PackageInfo[size];
  }

  private static MethodType initSiteType() {final Class<?>[] parameters={PackageInfo$1.class,};return MethodType.methodType(Object.class,parameters);}

  /**
   * Cell 8: bootstrapInit takes only lookup, name and type, unlike the five-argument bootstrap in
   * cell 1.
   */
  private static MethodHandle initBootstrapHandle() {Linkage linked=Linkage.cells.get(8);if(linked==null){try{linked=Linkage.keep(8,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrapInit",initBootstrapType()),null);}catch(ReflectiveOperationException cause){linked=Linkage.keep(8,null,Linkage.failure(cause));}catch(LinkageError error){linked=Linkage.keep(8,null,error);}}return (MethodHandle) linked.get();}

  private static MethodType initBootstrapType() {final Class<?>[] parameters={MethodHandles.Lookup.class,String.class,MethodType.class,};return MethodType.methodType(CallSite.class,parameters);}

  /**
   * Cell 7: the one site built with bootstrapInit; its Object result becomes __robo_data__.
   */
  private static Object initSite(PackageInfo$1 shadowedObject) {Linkage linked=Linkage.cells.get(7);if(linked==null){try{linked=Linkage.keep(7,Linkage.site(initBootstrapHandle(),MethodHandles.lookup(),"initializing",initSiteType()),null);}catch(LinkageError error){linked=Linkage.keep(7,null,error);}}try{return (Object)((CallSite) linked.get()).getTarget().invokeExact(shadowedObject);}catch(Throwable error){throw  Linkage.pass(error);}}

  // Lazily resolved call sites and handles, cached once per cell.
  private static final class Linkage {final static AtomicReferenceArray<Linkage> cells=new AtomicReferenceArray<>(9);static Linkage keep(int i,Object value,LinkageError cause){cells.compareAndSet(i,null,new Linkage(value,cause));return cells.get(i);}final Object value;final LinkageError error;Linkage(Object value,LinkageError error){this.value=value;this.error=error;}Object get(){if(error!=null){throw  error;}return value;}static Object site(MethodHandle bootstrap,Object... args){try{Object site=bootstrap.invokeWithArguments(args);if(!(site instanceof CallSite)){throw  new ClassCastException();}if(!((CallSite) site).getTarget().type().equals(args[2])){throw  new WrongMethodTypeException();}return site;}catch(Error error){throw error;}catch(Throwable error){throw  new BootstrapMethodError(error);}}static Object constant(MethodHandle bootstrap,Object... args){try{if(bootstrap.type().parameterCount()<2||bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class){throw  new BootstrapMethodError();}return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));}catch(Error error){throw error;}catch(Throwable error){throw  new BootstrapMethodError(error);}}static LinkageError failure(ReflectiveOperationException cause){if(cause.getCause()instanceof LinkageError){return (LinkageError)cause.getCause();}LinkageError error=new IncompatibleClassChangeError(cause.getMessage());if(cause instanceof IllegalAccessException){error= new IllegalAccessError(cause.getMessage());}if(cause instanceof NoSuchMethodException){error= new NoSuchMethodError(cause.getMessage());}if(cause instanceof NoSuchFieldException){error= new NoSuchFieldError(cause.getMessage());}error.initCause(cause.getCause()==null ? cause:cause.getCause());return  error;}static <T extends Throwable>RuntimeException pass(Throwable error)throws T{throw (T)error;}}
}
