/*
 * Builds the RestrictionsManager for a context: ServiceManager gives the binder registered under
 * Context.RESTRICTIONS_SERVICE, IRestrictionsManager.Stub.asInterface wraps it, and the manager is
 * created around the given ContextImpl. Construction, createService and shadow-data setup do not
 * run their bodies directly. Each goes through a CallSite that InvokeDynamicSupport bootstraps on
 * first use, and the bodies themselves live in the private $$robo$$-prefixed methods. Handles,
 * call sites and link failures sit in the seven static slots of Linkage.cells, which all instances
 * share, and each slot keeps the first result stored in it. The constructor must set __robo_data__
 * before it sends the object through the constructor call site.
 */
package android.app;

import android.content.Context;
import android.content.IRestrictionsManager;
import android.content.RestrictionsManager;
import android.os.IBinder;
import android.os.ServiceManager;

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
 * Each instance carries its own __robo_data__, while linkage state is static and shared; callers
 * reach the service body only through the createService override.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SystemServiceRegistry$53 extends SystemServiceRegistry.CachedServiceFetcher<RestrictionsManager>
    implements ShadowedObject {
  /**
   * The empty body gives constructorImplHandle a private target to bind; the superclass
   * constructor has already run by the time it is reached.
   */
  private void $$robo$$android_app_SystemServiceRegistry_53$__constructor__() {}

  /**
   * This body is referenced only by name string in createServiceImplHandle, so renaming it or
   * changing its signature breaks linking at runtime rather than at compile time.
   */
  private final RestrictionsManager $$robo$$android_app_SystemServiceRegistry_53$createService(ContextImpl ctx) {
    IBinder b = ServiceManager.getService(Context.RESTRICTIONS_SERVICE);
    IRestrictionsManager service = IRestrictionsManager.Stub.asInterface(b);
    // A new manager is built on every call, and this method keeps no reference to it.
    return new RestrictionsManager(ctx, service);
  }

  private void __constructor__() {
    $$robo$$android_app_SystemServiceRegistry_53$__constructor__();
  }

  /**
   * $$robo$init runs first so that the shadow data already exists when invokeConstructor passes
   * this object to the constructor call site.
   */
  SystemServiceRegistry$53() {$$robo$init(); invokeConstructor(this);}

  /**
   * On first use it links slot 0 by calling the bootstrap with the lookup, the name
   * "__constructor__", the type (SystemServiceRegistry$53)void, the handle to the empty body and
   * 0, which matches the five parameters declared in bootstrapType.
   */
  private static void invokeConstructor(final SystemServiceRegistry$53 fetcher) {
    // Lazy linkage
    Linkage linked = Linkage.cells.get(0);

    if (linked == null) {
      try {
        // A failure in bootstrapHandle or constructorImplHandle surfaces here as a LinkageError,
        // and site wraps any other throwable in BootstrapMethodError, so the catch below receives
        // every failure.
        Object linkageResult = Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"__constructor__",constructorType(),constructorImplHandle(),0);
        // keep may hand back a Linkage that a racing thread stored first, so linked is taken from
        // its result and both threads end up invoking the same CallSite.
        linked = Linkage.keep(0,linkageResult,null);

      } catch (LinkageError ex) {
        // Storing the error makes the failure permanent: each later call finds slot 0 filled and
        // rethrows the same error from get() without linking again.
        linked = Linkage.keep(0,null,ex);
      }
    }

    // Invocation
    try {
      ((CallSite)linked.get()).getTarget()
                               .invokeExact(fetcher);

    } catch (Throwable ex) {
      // pass rethrows ex as it is, checked or not, and its RuntimeException return type lets this
      // line be written as a throw.
      throw Linkage.pass(ex);
    }
  }

  /**
   * Looks up InvokeDynamicSupport.bootstrap once and keeps it in slot 1; the constructor site and
   * the createService site both use this one handle.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);

    if (linked == null) {
      try {
        MethodHandle methodHandle =
            MethodHandles.lookup()
                         .findStatic(InvokeDynamicSupport.class,"bootstrap",bootstrapType());

        linked = Linkage.keep(1,methodHandle,null);

      } catch (ReflectiveOperationException ex) {
        // failure converts the reflective exception into the matching LinkageError so that it can
        // be stored the same way a linkage error is.
        linked = Linkage.keep(1,null,Linkage.failure(ex));

      } catch (LinkageError ex) {
        linked = Linkage.keep(1,null,ex);
      }
    }

    return (MethodHandle)linked.get();
  }

  /**
   * findStatic matches exactly, so this list (Lookup, String, MethodType, MethodHandle, int)
   * returning CallSite must equal bootstrap's declaration, or it fails with NoSuchMethodException.
   */
  private static MethodType bootstrapType() {
    Class[] paramVec = new Class[5];
    paramVec[0] = MethodHandles.Lookup.class;
    paramVec[1] = String.class;
    paramVec[2] = MethodType.class;
    paramVec[3] = MethodHandle.class;
    paramVec[4] = int.class;

    return MethodType.methodType(CallSite.class,paramVec);
  }

  /**
   * The receiver becomes an explicit leading parameter, so the type is
   * (SystemServiceRegistry$53)void; site compares the returned target against this type, and
   * invokeExact is called with it.
   */
  private static MethodType constructorType() {
    Class[] paramVec = new Class[1];
    paramVec[0] = SystemServiceRegistry$53.class;

    return MethodType.methodType(void.class,paramVec);
  }

  /**
   * findSpecial, with this class as caller, binds the private body with no virtual dispatch; the
   * handle prepends the receiver to the ()void lookup type, giving (SystemServiceRegistry$53)void.
   */
  private static MethodHandle constructorImplHandle() {
    Linkage linked = Linkage.cells.get(2);

    if (linked == null) {
      try {
        MethodHandle methodHandle =
            MethodHandles.lookup()
                         .findSpecial(SystemServiceRegistry$53.class,"$$robo$$android_app_SystemServiceRegistry_53$__constructor__",noArgType(),SystemServiceRegistry$53.class);

        linked = Linkage.keep(2,methodHandle,null);

      } catch (ReflectiveOperationException ex) {
        linked = Linkage.keep(2,null,Linkage.failure(ex));

      } catch (LinkageError ex) {
        linked = Linkage.keep(2,null,ex);
      }
    }

    return (MethodHandle)linked.get();
  }

  private static MethodType noArgType() {
    Class[] paramVec = new Class[0];

    return MethodType.methodType(void.class,paramVec);
  }

  /**
   * The result is whatever target the bootstrap installs in the slot-3 call site.
   */
  @Override
  public RestrictionsManager createService(
      final ContextImpl ctx
  ) {
    // Invocation
    return invokeCreateService(this,ctx);
  }

  /**
   * Slot 3 follows the same link-once pattern as invokeConstructor, using the createService name
   * and types.
   */
  private static RestrictionsManager invokeCreateService(
      final SystemServiceRegistry$53 fetcher,
      final ContextImpl ctx
  ) {
    // Lazy linkage
    Linkage linked = Linkage.cells.get(3);

    if (linked == null) {
      try {
        Object linkageResult = Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"createService",createServiceSiteType(),createServiceImplHandle(),0);
        linked = Linkage.keep(3,linkageResult,null);

      } catch (LinkageError ex) {
        linked = Linkage.keep(3,null,ex);
      }
    }

    // Invocation
    try {
      // invokeExact demands an exact static type, (SystemServiceRegistry$53,
      // ContextImpl)RestrictionsManager, which is why the cast sits directly on the call; any
      // other type throws WrongMethodTypeException.
      return (RestrictionsManager)((CallSite)linked.get()).getTarget()
                                                           .invokeExact(fetcher,ctx);

    } catch (Throwable ex) {
      throw Linkage.pass(ex);
    }
  }

  private static MethodType createServiceSiteType() {
    Class[] paramVec = new Class[2];
    paramVec[0] = SystemServiceRegistry$53.class;
    paramVec[1] = ContextImpl.class;

    return MethodType.methodType(RestrictionsManager.class,paramVec);
  }

  private static MethodHandle createServiceImplHandle() {
    Linkage linked = Linkage.cells.get(4);

    if (linked == null) {
      try {
        MethodHandle methodHandle =
            MethodHandles.lookup()
                         .findSpecial(SystemServiceRegistry$53.class,"$$robo$$android_app_SystemServiceRegistry_53$createService",createServiceType(),SystemServiceRegistry$53.class);

        linked = Linkage.keep(4,methodHandle,null);

      } catch (ReflectiveOperationException ex) {
        linked = Linkage.keep(4,null,Linkage.failure(ex));

      } catch (LinkageError ex) {
        linked = Linkage.keep(4,null,ex);
      }
    }

    return (MethodHandle)linked.get();
  }

  /**
   * The receiver is left out because findSpecial adds it, and the bound handle then matches
   * createServiceSiteType.
   */
  private static MethodType createServiceType() {
    Class[] paramVec = new Class[1];
    paramVec[0] = ContextImpl.class;

    return MethodType.methodType(RestrictionsManager.class,paramVec);
  }

  /** Shadow container data */
  public transient Object __robo_data__;

  /**
   * Lazy initialization for __robo_data__
   */
  @Override
  protected void $$robo$init() {
    // The null check makes this idempotent: once the constructor has set the data, running it
    // again changes nothing.
    if (__robo_data__ == null) {
      __robo_data__ = invokeInitializing(this);
    }
  }

  /**
   * Accessor for __robo_data__
   */
  @Override
  public Object $$robo$getData() {
    // Returns null until $$robo$init has run.
    return __robo_data__;
  }

  /**
   * Links slot 5 through bootstrapInit using only the lookup, the name "initializing" and the type
   * (SystemServiceRegistry$53)Object, three arguments as in initBootstrapType; the target's result
   * becomes __robo_data__.
   */
  private static Object invokeInitializing(
      final SystemServiceRegistry$53 fetcher
  ) {
    // Lazy linkage
    Linkage linked = Linkage.cells.get(5);

    if (linked == null) {
      try {
        Object linkageResult = Linkage.site(initHandle(),MethodHandles.lookup(),"initializing",initType());
        linked = Linkage.keep(5,linkageResult,null);

      } catch (LinkageError ex) {
        linked = Linkage.keep(5,null,ex);
      }
    }

    // Invocation
    try {
      return (Object)((CallSite)linked.get()).getTarget()
                                              .invokeExact(fetcher);

    } catch (Throwable ex) {
      throw Linkage.pass(ex);
    }
  }

  /**
   * This handle has its own slot 6 because bootstrapInit takes three parameters where bootstrap
   * takes five.
   */
  private static MethodHandle initHandle() {
    Linkage linked = Linkage.cells.get(6);

    if (linked == null) {
      try {
        MethodHandle methodHandle =
            MethodHandles.lookup()
                         .findStatic(InvokeDynamicSupport.class,"bootstrapInit",initBootstrapType());

        linked = Linkage.keep(6,methodHandle,null);

      } catch (ReflectiveOperationException ex) {
        linked = Linkage.keep(6,null,Linkage.failure(ex));

      } catch (LinkageError ex) {
        linked = Linkage.keep(6,null,ex);
      }
    }

    return (MethodHandle)linked.get();
  }

  private static MethodType initBootstrapType() {
    Class[] paramVec = new Class[3];
    paramVec[0] = MethodHandles.Lookup.class;
    paramVec[1] = String.class;
    paramVec[2] = MethodType.class;

    return MethodType.methodType(CallSite.class,paramVec);
  }

  private static MethodType initType() {
    Class[] paramVec = new Class[1];
    paramVec[0] = SystemServiceRegistry$53.class;

    return MethodType.methodType(Object.class,paramVec);
  }
  /**
   * Slots hold: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3 createService
   * site, 4 createService body handle, 5 init site, 6 bootstrapInit handle.
   */
  private static final class Linkage {
    /**
     * The length 7 covers indices 0 to 6; any other index throws IndexOutOfBoundsException.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);

    final Object value;

    final LinkageError error;

    Linkage(Object value,LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet writes only into an empty slot, so the first Linkage stored wins; reading the
     * slot back, rather than returning the new object, gives every caller that winner.
     */
    static Linkage keep(int serial,Object value,LinkageError error) {
      cells.compareAndSet(serial,null,new Linkage(value,error));

      return cells.get(serial);
    }

    /**
     * A stored error is thrown on every read, so a failed link never yields its value.
     */
    Object get() {
      if (error != null) throw error;

      return value;
    }

    /**
     * In each call here args[2] is the expected MethodType, and the target's type must equal it;
     * for createService that type is (SystemServiceRegistry$53, ContextImpl)RestrictionsManager.
     */
    static Object site(final MethodHandle bootstrap,final Object... args) {
      try {
        Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof CallSite)) throw new ClassCastException();

        if (!((CallSite)site).getTarget()
                             .type()
                             .equals(args[2])) throw new WrongMethodTypeException();

        return site;

      } catch (Error ex) {
        throw ex;

      } catch (Throwable ex) {
        // Anything not an Error, including the ClassCastException and WrongMethodTypeException
        // thrown above, becomes a BootstrapMethodError, a LinkageError that callers then store.
        throw new BootstrapMethodError(ex);
      }
    }

    static Object constant(final MethodHandle bootstrap,final Object... args) {
      try {
        if (bootstrap.type()
                     .parameterCount() < 2 || bootstrap.type()
                                                       .parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();

        MethodHandle identity = MethodHandles.identity((Class)args[2]);

        return identity.invoke(bootstrap.invokeWithArguments(args));

      } catch (Error ex) {
        throw ex;

      } catch (Throwable ex) {
        throw new BootstrapMethodError(ex);
      }
    }

    /**
     * A cause that is already a LinkageError is returned unchanged. Otherwise the last matching
     * check wins: IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
     * NoSuchMethodError, and anything else gives IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException ex) {
      if (ex.getCause() instanceof LinkageError) return (LinkageError)ex.getCause();

      LinkageError err = new IncompatibleClassChangeError(ex.getMessage());

      if (ex instanceof IllegalAccessException) err = new IllegalAccessError(ex.getMessage());

      if (ex instanceof NoSuchMethodException) err = new NoSuchMethodError(ex.getMessage());

      if (ex instanceof NoSuchFieldException) err = new NoSuchFieldError(ex.getMessage());

      // The cause is chained to ex's own cause when it has one, and otherwise to ex.
      err.initCause((ex.getCause() == null) ? ex : ex.getCause());

      return err;
    }

    /**
     * The compiler infers T as RuntimeException at each call, so no throws clause is needed, while
     * the real throwable propagates untouched.
     */
    static <T extends java.lang.Throwable>
    RuntimeException pass(Throwable ex) throws T {
      throw (T)ex;
    }
  }
}
