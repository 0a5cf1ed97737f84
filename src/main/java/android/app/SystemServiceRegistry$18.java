/*
 * Supplies the InputManager for a static service fetcher by routing construction and createService
 * through call sites that are linked lazily and cached. The constructor first fills __robo_data__
 * from the init site and only then invokes the constructor site. createService dispatches through
 * its own site, whose target is the private body that returns InputManager.getInstance().
 * Bootstrap handles, target handles and the sites themselves share the seven Linkage.cells slots,
 * and a failed link is stored there too, so it is thrown again on each later use.
 */
package android.app;

import android.hardware.input.InputManager;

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
public class SystemServiceRegistry$18 extends
        android.app.SystemServiceRegistry.StaticServiceFetcher<android.hardware.input.InputManager>
        implements ShadowedObject {
  /**
   * Filled once by $$robo$init from the init call site and left null before that; $$robo$getData
   * returns it as is.
   */
  public transient java.lang.Object __robo_data__;

  /**
   * Private body bound by createServiceHandle; it returns whatever InputManager.getInstance()
   * yields, with no null check.
   */
  private final android.hardware.input.InputManager $$robo$$android_app_SystemServiceRegistry_18$createService(
      ) {
    return InputManager.getInstance();
  }

  /**
   * Calls the empty body that constructorHandle targets.
   */
  private void __constructor__(
      ) {
    $$robo$$android_app_SystemServiceRegistry_18$__constructor__();
  }

  private void $$robo$$android_app_SystemServiceRegistry_18$__constructor__() {
  }

  /**
   * The data field is set before the constructor site is invoked, so that site never runs on an
   * instance whose data has not been initialised.
   */
  SystemServiceRegistry$18() {
    this.$$robo$init();
    linkConstructor(this);
  }

  @Override
  public android.hardware.input.InputManager createService() {
    return linkCreateService(this);
  }

  @Override
  protected void $$robo$init() {
    // Only a null field triggers linkInit, so repeated calls keep the first data object.
    if(__robo_data__ == null ) {
      __robo_data__ = linkInit(this);
    }
  }

  @Override
  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Slot 0 caches the constructor call site. A LinkageError raised while linking is stored
   * instead, and every later construction rethrows it.
   */
  private static void linkConstructor(
      android.app.SystemServiceRegistry$18  $$robo$$obj) {
    Object $$robo$$ret=null;
    Linkage $$robo$$linked = Linkage.cells.get(0);
    if ( $$robo$$linked == null ) {
      try {
        // The bootstrap gets lookup, the name "__constructor__", the type
        // (SystemServiceRegistry$18)void, the private body handle and 0; site then insists that
        // the returned target has exactly that type.
        $$robo$$ret = Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"__constructor__",constructorType(),constructorHandle(),0);
        $$robo$$linked = Linkage.keep(0,$$robo$$ret,null);
      }
      catch ( LinkageError $$robo$$le ) {
        $$robo$$linked = Linkage.keep(0,null,$$robo$$le);
      }
    }
    // The target type must match the static call type (SystemServiceRegistry$18)void for
    // invokeExact; whatever it throws is rethrown unchanged by pass.
    try {
      ((CallSite) $$robo$$linked.get()).getTarget().invokeExact($$robo$$obj);
    }
    catch (java.lang.Throwable $$robo$t) {
      throw Linkage.pass($$robo$t);
    }
  }

  /**
   * Slot 1 holds the handle to InvokeDynamicSupport.bootstrap, reused by both two-argument link
   * points; reflective failures are mapped by failure and cached like any other outcome.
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
   * Parameter list the bootstrap must declare: Lookup, String, MethodType, MethodHandle and int,
   * returning CallSite.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class,new Class[]{MethodHandles.Lookup.class,String.class,MethodType.class,MethodHandle.class,int.class});
  }

  private static MethodType constructorType() {
    return MethodType.methodType(Void.TYPE,new Class[]{android.app.SystemServiceRegistry$18.class});
  }

  /**
   * Slot 2: findSpecial with this class as the caller reaches the private empty body directly, and
   * its type (SystemServiceRegistry$18)void equals constructorType().
   */
  private static MethodHandle constructorHandle() {
    Linkage $$robo$$linked = Linkage.cells.get(2);
    if ( $$robo$$linked == null ) {
      try {
        $$robo$$linked = Linkage.keep(2,MethodHandles.lookup().findSpecial(android.app.SystemServiceRegistry$18.class, "$$robo$$android_app_SystemServiceRegistry_18$__constructor__", voidType(), android.app.SystemServiceRegistry$18.class),null);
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
   * Slot 3; the same link-then-invoke steps as linkConstructor, with the site's result cast to
   * InputManager.
   */
  private static android.hardware.input.InputManager linkCreateService(
      android.app.SystemServiceRegistry$18  $$robo$$obj) {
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
      return (android.hardware.input.InputManager)  ((CallSite) $$robo$$linked.get()).getTarget().invokeExact($$robo$$obj);
    }
    catch (java.lang.Throwable $$robo$t) {
      throw Linkage.pass($$robo$t);
    }
  }

  private static MethodType createServiceType() {
    return MethodType.methodType(android.hardware.input.InputManager.class,new Class[]{android.app.SystemServiceRegistry$18.class});
  }

  /**
   * Slot 4 binds the private createService body; with the receiver prepended its type becomes
   * (SystemServiceRegistry$18)InputManager, the type that site checks.
   */
  private static MethodHandle createServiceHandle() {
    Linkage $$robo$$linked = Linkage.cells.get(4);
    if ( $$robo$$linked == null ) {
      try {
        $$robo$$linked = Linkage.keep(4,MethodHandles.lookup().findSpecial(android.app.SystemServiceRegistry$18.class, "$$robo$$android_app_SystemServiceRegistry_18$createService", createServiceReturnType(), android.app.SystemServiceRegistry$18.class),null);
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
    return MethodType.methodType(android.hardware.input.InputManager.class,new Class[]{});
  }

  /**
   * Slot 5 links the site named "initializing" through bootstrapInit, passing only lookup, name
   * and type; its target turns the instance into the value stored in __robo_data__.
   */
  private static Object linkInit(
      android.app.SystemServiceRegistry$18  $$robo$$obj) {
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
   * Slot 6 caches bootstrapInit, found with the shorter three-parameter type.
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
    return MethodType.methodType(java.lang.Object.class,new Class[]{android.app.SystemServiceRegistry$18.class});
  }

  /**
   * One cached outcome per link point: a value or a LinkageError, never replaced once it is stored
   * in cells.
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
     * Only the first compareAndSet on an empty slot succeeds; every caller, including a thread
     * that lost the race, returns the stored Linkage.
     */
    static Linkage keep(int index,Object value,LinkageError error) {
      cells.compareAndSet(index,null,new Linkage(value,error));
      return cells.get(index);
    }

    Object get() {
      if ( error != null ) {
        // Stored failures are rethrown on each access, so linking is never retried.
        throw error;
      }
      else {
        return value;
      }
    }

    /**
     * Checks the bootstrap result: anything that is not a CallSite is a ClassCastException, and a
     * site whose target type differs from args[2] is a WrongMethodTypeException. Both, like any
     * other non-Error, end up wrapped in BootstrapMethodError.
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
        // Needs a Lookup-first bootstrap with two or more parameters; identity of the class in
        // args[2] then casts the returned value to that class.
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
     * Maps a reflective failure to the matching LinkageError. Example: an IllegalAccessException
     * without a cause becomes an IllegalAccessError carrying its message and having that exception
     * as its cause.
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
     * The erased cast lets any Throwable escape unchecked; callers write throw only to satisfy the
     * compiler, since this method never returns.
     */
    static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable cause) throws T {
      throw ((T) cause);
    }
  }
}
