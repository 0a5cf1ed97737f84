/*
 * Gives each PackageParser$1 instance per-object data from a Robolectric initializing call site,
 * and does nothing else. The constructor asks initSite once; initSite builds the site on first use
 * from InvokeDynamicSupport.bootstrapInit and caches it in cell 0 of Linkage.cells, with the
 * bootstrap handle in cell 1. Entries are stored by compareAndSet so the first one wins, and a
 * failed resolution is cached as a LinkageError that each later use rethrows.
 */
package android.content.pm;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class PackageParser$1 implements ShadowedObject {
  public transient Object __robo_data__;

  public PackageParser$1() {
    // The constructor's only work is setting the per-instance data.
    $$robo$init();
  }

  protected void $$robo$init() {
    // Keeps data already set, so a second call does nothing.
    if(__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static MethodType initSiteType() {final Class<?>[] parameters={PackageParser$1.class,};return MethodType.methodType(Object.class,parameters);}

  /**
   * Cell 1: a ReflectiveOperationException from findStatic becomes a LinkageError through
   * Linkage.failure, NoSuchMethodException as NoSuchMethodError for instance, and is cached just
   * like a success.
   */
  private static MethodHandle initBootstrapHandle() {Linkage linked=Linkage.cells.get(1);if(linked==null){try{linked=Linkage.keep(1,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrapInit",initBootstrapType()),null);}catch(ReflectiveOperationException cause){linked=Linkage.keep(1,null,Linkage.failure(cause));}catch(LinkageError error){linked=Linkage.keep(1,null,error);}}return (MethodHandle) linked.get();}

  /**
   * findStatic fails unless bootstrapInit has exactly this signature: lookup, name and type in,
   * CallSite out.
   */
  private static MethodType initBootstrapType() {final Class<?>[] parameters={MethodHandles.Lookup.class,String.class,MethodType.class,};return MethodType.methodType(CallSite.class,parameters);}

  /**
   * Cell 0: Linkage.site checks the bootstrap result is a CallSite whose target type equals
   * (PackageParser$1)Object, and wraps non-Error failures in BootstrapMethodError. Throwables from
   * the target leave through Linkage.pass unchanged, checked ones included.
   */
  private static Object initSite(PackageParser$1 shadowedObject) {Linkage linked=Linkage.cells.get(0);if(linked==null){try{linked=Linkage.keep(0,Linkage.site(initBootstrapHandle(),MethodHandles.lookup(),"initializing",initSiteType()),null);}catch(LinkageError error){linked=Linkage.keep(0,null,error);}}try{return (Object)((CallSite) linked.get()).getTarget().invokeExact(shadowedObject);}catch(Throwable error){throw  Linkage.pass(error);}}

  // Lazily resolved call sites and handles, cached once per cell.
  private static final class Linkage {final static AtomicReferenceArray<Linkage> cells=new AtomicReferenceArray<>(2);static Linkage keep(int i,Object value,LinkageError cause){cells.compareAndSet(i,null,new Linkage(value,cause));return cells.get(i);}final Object value;final LinkageError error;Linkage(Object value,LinkageError error){this.value=value;this.error=error;}Object get(){if(error!=null){throw  error;}return value;}static Object site(MethodHandle bootstrap,Object... args){try{Object site=bootstrap.invokeWithArguments(args);if(!(site instanceof CallSite)){throw  new ClassCastException();}if(!((CallSite) site).getTarget().type().equals(args[2])){throw  new WrongMethodTypeException();}return site;}catch(Error error){throw error;}catch(Throwable error){throw  new BootstrapMethodError(error);}}static Object constant(MethodHandle bootstrap,Object... args){try{if(bootstrap.type().parameterCount()<2||bootstrap.type().parameterType(0)!=MethodHandles.Lookup.class){throw  new BootstrapMethodError();}return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));}catch(Error error){throw error;}catch(Throwable error){throw  new BootstrapMethodError(error);}}static LinkageError failure(ReflectiveOperationException cause){if(cause.getCause()instanceof LinkageError){return (LinkageError)cause.getCause();}LinkageError error=new IncompatibleClassChangeError(cause.getMessage());if(cause instanceof IllegalAccessException){error= new IllegalAccessError(cause.getMessage());}if(cause instanceof NoSuchMethodException){error= new NoSuchMethodError(cause.getMessage());}if(cause instanceof NoSuchFieldException){error= new NoSuchFieldError(cause.getMessage());}error.initCause(cause.getCause()==null ? cause:cause.getCause());return  error;}static <T extends Throwable>RuntimeException pass(Throwable error)throws T{throw (T)error;}}
}
