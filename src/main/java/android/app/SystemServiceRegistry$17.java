/*
 * Supplies the DropBoxManager for a static service fetcher, but neither the constructor nor
 * createService runs its body directly. Each goes through a call site that a bootstrap method from
 * InvokeDynamicSupport builds on first use, and that site's target is a private method holding the
 * real body. The constructor must first fill __robo_data__ through a third, init call site and
 * only then invoke the constructor site. Every link result, successful or failed, is cached in one
 * of the seven Linkage.cells slots, so later calls reuse the same outcome instead of linking
 * again.
 */
package android.app;

import android.os.DropBoxManager;
import android.os.IBinder;
import android.os.ServiceManager;

import com.android.internal.os.IDropBoxManagerService;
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
        "This class is final. Consider either:\n1. Using the real class.\n"
                + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
                + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SystemServiceRegistry$17 extends
        android.app.SystemServiceRegistry.StaticServiceFetcher<android.os.DropBoxManager>
        implements ShadowedObject {
  /**
   * Per-instance data produced by the init call site; it stays null until $$robo$init runs, and
   * because that method only writes it while it is null, the first value sticks.
   */
  public transient java.lang.Object __robo_data__;

  /**
   * Real body, reached through createServiceHandle: it fetches the "dropbox" binder and wraps it
   * as IDropBoxManagerService, and when that wrapping yields null it returns null instead of
   * building a manager.
   */
  private final android.os.DropBoxManager $$robo$$android_app_SystemServiceRegistry_17$createService(
      ) {
    IBinder b = ServiceManager.getService("dropbox");
    IDropBoxManagerService service = IDropBoxManagerService.Stub.asInterface(b);
    if (service == null) {
      return null;
    }
    return new DropBoxManager(service);
  }

  /**
   * Forwards to the empty body, the same method that constructorHandle binds.
   */
  private void __constructor__(
      ) {
    $$robo$$android_app_SystemServiceRegistry_17$__constructor__();
  }

  private void $$robo$$android_app_SystemServiceRegistry_17$__constructor__() {
  }

  /**
   * Order matters here: __robo_data__ is already set when the constructor call site is invoked.
   */
  SystemServiceRegistry$17() {
    this.$$robo$init();
    linkConstructor(this);
  }

  @Override
  public android.os.DropBoxManager createService() {
    return linkCreateService(this);
  }

  @Override
  protected void $$robo$init() {
    // The guard keeps the first data object, so a second call neither replaces it nor invokes
    // linkInit again.
    if(__robo_data__ == null ) {
      __robo_data__ = linkInit(this);
    }
  }

  @Override
  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Uses slot 0. If linking throws a LinkageError, that error is stored in place of a site, so
   * every later construction rethrows it without trying to link again.
   */
  private static void linkConstructor(
      android.app.SystemServiceRegistry$17  $$robo$$obj) {
    Object $$robo$$ret=null;
    Linkage $$robo$$linked = Linkage.cells.get(0);
    if ( $$robo$$linked == null ) {
      try {
        // The bootstrap receives lookup, name, type, target handle and 0; site then rejects the
        // result unless its target type equals the third argument, here
        // (SystemServiceRegistry$17)void.
        $$robo$$ret = Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"__constructor__",constructorType(),constructorHandle(),0);
        $$robo$$linked = Linkage.keep(0,$$robo$$ret,null);
      }
      catch ( LinkageError $$robo$$le ) {
        $$robo$$linked = Linkage.keep(0,null,$$robo$$le);
      }
    }
    // invokeExact needs the static call type (SystemServiceRegistry$17)void to match the target
    // exactly; any Throwable, checked or not, leaves unchanged through pass.
    try {
      ((CallSite) $$robo$$linked.get()).getTarget().invokeExact($$robo$$obj);
    }
    catch (java.lang.Throwable $$robo$t) {
      throw Linkage.pass($$robo$t);
    }
  }

  /**
   * Slot 1 caches the handle to InvokeDynamicSupport.bootstrap, which the constructor and
   * createService sites share; a reflective failure is converted by failure, cached, and rethrown
   * by get() on each call.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage $$robo$$linked = Linkage.cells.get(1);
    if ( $$robo$$linked == null ) {
      try {
        $$robo$$linked = Linkage.keep(1,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),null);
      }
      catch (ReflectiveOperationException e) {
        $$robo$$linked = Linkage.keep(1,null,Linkage.failure(e));
      }
      catch (LinkageError error) {
        $$robo$$linked = Linkage.keep(1,null,error);
      }
    }
    return (MethodHandle) $$robo$$linked.get();
  }

  /**
   * Must match the bootstrap's signature: Lookup, String, MethodType, MethodHandle and int in,
   * CallSite out.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class,new Class[]{MethodHandles.Lookup.class,String.class,MethodType.class,MethodHandle.class,int.class});
  }

  private static MethodType constructorType() {
    return MethodType.methodType(Void.TYPE,new Class[]{android.app.SystemServiceRegistry$17.class});
  }

  /**
   * Slot 2: findSpecial with this class as caller binds the private empty body without virtual
   * dispatch, and the resulting type (SystemServiceRegistry$17)void equals constructorType().
   */
  private static MethodHandle constructorHandle() {
    Linkage $$robo$$linked = Linkage.cells.get(2);
    if ( $$robo$$linked == null ) {
      try {
        $$robo$$linked = Linkage.keep(2,MethodHandles.lookup().findSpecial(android.app.SystemServiceRegistry$17.class, "$$robo$$android_app_SystemServiceRegistry_17$__constructor__", voidType(), android.app.SystemServiceRegistry$17.class),null);
      }
      catch (ReflectiveOperationException e) {
        $$robo$$linked = Linkage.keep(2,null,Linkage.failure(e));
      }
      catch (LinkageError error) {
        $$robo$$linked = Linkage.keep(2,null,error);
      }
    }
    return (MethodHandle) $$robo$$linked.get();
  }

  private static MethodType voidType() {
    return MethodType.methodType(Void.TYPE,new Class[]{});
  }

  /**
   * Same pattern as linkConstructor, on slot 3; the site's result is cast to DropBoxManager, and a
   * null from the body passes through that cast.
   */
  private static android.os.DropBoxManager linkCreateService(
      android.app.SystemServiceRegistry$17  $$robo$$obj) {
    Object $$robo$$ret=null;
    Linkage $$robo$$linked = Linkage.cells.get(3);
    if ( $$robo$$linked == null ) {
      try {
        $$robo$$ret = Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"createService",createServiceType(),createServiceHandle(),0);
        $$robo$$linked = Linkage.keep(3,$$robo$$ret,null);
      }
      catch ( LinkageError $$robo$$le ) {
        $$robo$$linked = Linkage.keep(3,null,$$robo$$le);
      }
    }
    try {
      return (android.os.DropBoxManager)  ((CallSite) $$robo$$linked.get()).getTarget().invokeExact($$robo$$obj);
    }
    catch (java.lang.Throwable $$robo$t) {
      throw Linkage.pass($$robo$t);
    }
  }

  private static MethodType createServiceType() {
    return MethodType.methodType(android.os.DropBoxManager.class,new Class[]{android.app.SystemServiceRegistry$17.class});
  }

  /**
   * Slot 4 holds the handle to the private createService body; prepending the receiver gives the
   * type (SystemServiceRegistry$17)DropBoxManager, which is what site compares against
   * createServiceType().
   */
  private static MethodHandle createServiceHandle() {
    Linkage $$robo$$linked = Linkage.cells.get(4);
    if ( $$robo$$linked == null ) {
      try {
        $$robo$$linked = Linkage.keep(4,MethodHandles.lookup().findSpecial(android.app.SystemServiceRegistry$17.class, "$$robo$$android_app_SystemServiceRegistry_17$createService", createServiceReturnType(), android.app.SystemServiceRegistry$17.class),null);
      }
      catch (ReflectiveOperationException e) {
        $$robo$$linked = Linkage.keep(4,null,Linkage.failure(e));
      }
      catch (LinkageError error) {
        $$robo$$linked = Linkage.keep(4,null,error);
      }
    }
    return (MethodHandle) $$robo$$linked.get();
  }

  private static MethodType createServiceReturnType() {
    return MethodType.methodType(android.os.DropBoxManager.class,new Class[]{});
  }

  /**
   * Slot 5: the init site uses the three-argument bootstrapInit with the name "initializing" and
   * no target handle, and its target maps the instance to the object kept in __robo_data__.
   */
  private static Object linkInit(
      android.app.SystemServiceRegistry$17  $$robo$$obj) {
    Object $$robo$$ret=null;
    Linkage $$robo$$linked = Linkage.cells.get(5);
    if ( $$robo$$linked == null ) {
      try {
        $$robo$$ret = Linkage.site(bootstrapInitHandle(),MethodHandles.lookup(),"initializing",initType());
        $$robo$$linked = Linkage.keep(5,$$robo$$ret,null);
      }
      catch ( LinkageError $$robo$$le ) {
        $$robo$$linked = Linkage.keep(5,null,$$robo$$le);
      }
    }
    try {
      return (java.lang.Object)  ((CallSite) $$robo$$linked.get()).getTarget().invokeExact($$robo$$obj);
    }
    catch (java.lang.Throwable $$robo$t) {
      throw Linkage.pass($$robo$t);
    }
  }

  /**
   * Slot 6 caches the bootstrapInit handle, whose type drops the target handle and int that
   * bootstrap takes.
   */
  private static MethodHandle bootstrapInitHandle() {
    Linkage $$robo$$linked = Linkage.cells.get(6);
    if ( $$robo$$linked == null ) {
      try {
        $$robo$$linked = Linkage.keep(6,MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),null);
      }
      catch (ReflectiveOperationException e) {
        $$robo$$linked = Linkage.keep(6,null,Linkage.failure(e));
      }
      catch (LinkageError error) {
        $$robo$$linked = Linkage.keep(6,null,error);
      }
    }
    return (MethodHandle) $$robo$$linked.get();
  }

  private static MethodType bootstrapInitType() {
    return MethodType.methodType(CallSite.class,new Class[]{MethodHandles.Lookup.class,String.class,MethodType.class});
  }

  private static MethodType initType() {
    return MethodType.methodType(java.lang.Object.class,new Class[]{android.app.SystemServiceRegistry$17.class});
  }

  /**
   * Holds one link outcome, a value or a LinkageError. cells has one slot for each link point, 0
   * through 6, and a filled slot is never replaced.
   */
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    final Object value;

    final LinkageError error;

    Linkage(Object value,LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet makes the first stored outcome win; a thread that loses the race gets the
     * winner's Linkage back, so all callers share one result per slot.
     */
    static Linkage keep(int index,Object value,LinkageError error) {
      cells.compareAndSet(index,null,new Linkage(value,error));
      return cells.get(index);
    }

    Object get() {
      if ( error != null ) {
        // A cached failure is thrown again on every call, so a broken link fails the same way each
        // time.
        throw error;
      }
      else {
        return value;
      }
    }

    /**
     * Calls a bootstrap and checks what it returns: the result must be a CallSite whose target
     * type equals args[2], the requested MethodType. Errors propagate unchanged, and any other
     * throwable is wrapped in BootstrapMethodError, which callers then cache as a LinkageError.
     */
    static Object site(MethodHandle  $$robo$$target,Object... $$robo$$args) {
      try {
        Object $$robo$$ret = $$robo$$target.invokeWithArguments($$robo$$args);
        if ( $$robo$$ret instanceof  CallSite == false ) {
          throw new ClassCastException();
        }
        else {
          CallSite $$robo$$site = (CallSite) $$robo$$ret;
          if ( $$robo$$site.getTarget().type().equals($$robo$$args[2]) == false ) {
            throw new WrongMethodTypeException();
          }
          else {
            return $$robo$$site;
          }
        }
      }
      catch (java.lang.Error $$robo$t) {
        throw ($$robo$t);
      }
      catch (java.lang.Throwable $$robo$t) {
        throw new BootstrapMethodError($$robo$t);
      }
    }

    static Object constant(MethodHandle  $$robo$$target,Object... $$robo$$args) {
      try {
        // Requires at least two parameters with a Lookup first; the result then goes through
        // identity for the class in args[2], which casts it to that type.
        if ( $$robo$$target.type().parameterCount() < 2 ||  $$robo$$target.type().parameterType(0) != MethodHandles.Lookup.class ) {
          throw new BootstrapMethodError();
        }
        else {
          return  MethodHandles.identity((Class<?>) $$robo$$args[2]).invoke($$robo$$target.invokeWithArguments($$robo$$args));
        }
      }
      catch (java.lang.Error $$robo$t) {
        throw ($$robo$t);
      }
      catch (java.lang.Throwable $$robo$t) {
        throw new BootstrapMethodError($$robo$t);
      }
    }

    /**
     * Example: a NoSuchMethodException without a cause becomes a NoSuchMethodError with the same
     * message whose cause is that exception. A cause that is already a LinkageError is returned as
     * is, and any other exception becomes IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException cause) {
      if ( cause.getCause() instanceof LinkageError ) {
        return ((LinkageError)  cause.getCause());
      }
      else {
        LinkageError lerror = new IncompatibleClassChangeError(cause.getMessage());
        if ( cause instanceof IllegalAccessException ) {
          lerror = new IllegalAccessError(cause.getMessage());
        }
        if ( cause instanceof NoSuchMethodException ) {
          lerror = new NoSuchMethodError(cause.getMessage());
        }
        if ( cause instanceof NoSuchFieldException ) {
          lerror = new NoSuchFieldError(cause.getMessage());
        }
        lerror.initCause(cause.getCause() != null ? cause.getCause() : cause);
        return lerror;
      }
    }

    /**
     * The cast to T is erased, so a checked exception leaves without being declared or wrapped;
     * the RuntimeException return type only lets callers write throw.
     */
    static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable cause) throws T {
      throw ((T) cause);
    }
  }
}
