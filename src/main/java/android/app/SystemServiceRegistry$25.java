/*
 * Builds a NetworkPolicyManager around an INetworkPolicyManager proxy for the binder that
 * ServiceManager returns under Context.NETWORK_POLICY_SERVICE. Construction and createService both
 * dispatch through call sites that Robolectric's InvokeDynamicSupport creates from handles to the
 * $$robo$$ private methods. Each handle and site is linked lazily into one slot of the shared
 * Linkage table, and a link failure is kept there and rethrown on later calls. The constructor
 * sets __robo_data__ through the "initializing" site before dispatching its own site.
 */
package android.app;

import android.content.Context;
import android.net.INetworkPolicyManager;
import android.net.NetworkPolicyManager;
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

@DoNotMock("This class is final. Consider either:\n"+"1. Using the real class.\n"+"2. If it's a pure data class, adding a Robolectric Builder for it.\n"+"3. If it cannot function on the JVM, adding or enhancing a Robolectric"
    + " Shadow for it")
public class SystemServiceRegistry$25 extends SystemServiceRegistry.CachedServiceFetcher<NetworkPolicyManager>
    implements ShadowedObject {
  /**
   * Receives the object produced by the "initializing" site; marked transient, so Java
   * serialization skips it.
   */
  public transient java.lang.Object __robo_data__;

  /**
   * Used as the target handle for the constructor call site; its body does nothing.
   */
  private void $$robo$$android_app_SystemServiceRegistry_25$__constructor__() {}

  /**
   * Target handle for the createService site; the binder from ServiceManager is wrapped by
   * Stub.asInterface before being passed to the manager.
   */
  private final NetworkPolicyManager $$robo$$android_app_SystemServiceRegistry_25$createService(ContextImpl ctx) {
    return new NetworkPolicyManager(ctx,
            INetworkPolicyManager.Stub.asInterface(
              ServiceManager.getService(Context.NETWORK_POLICY_SERVICE)));
  }

  private void __constructor__() {
    $$robo$$android_app_SystemServiceRegistry_25$__constructor__();
  }

  /**
   * Init comes before linkConstructor so that the per-instance data is in place when the
   * constructor site's target runs.
   */
  SystemServiceRegistry$25() {
    $$robo$init();
    linkConstructor( this );
  }

  /**
   * Delegates to the slot 3 call site with this as the first argument.
   */
  @Override
  public NetworkPolicyManager createService(ContextImpl impl) {
    return
        linkCreateService( this, impl );
  }

  /**
   * Only the first call that gets a non-null value from linkInit stores it; later calls skip the
   * site.
   */
  @Override
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = linkInit( this );
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Slot 0 is built from the bootstrap handle, the name "__constructor__", the site type
   * (SystemServiceRegistry$25)void, the private body's handle and the int 0. If linking throws a
   * LinkageError, that error is cached and thrown by every later call.
   */
  private static void linkConstructor(SystemServiceRegistry$25 self) {
    Linkage                 linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(0,     Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0),     null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(0, null, e);
      }
    }
    // The exact invocation depends on self being declared as SystemServiceRegistry$25, matching
    // constructorSiteType.
    try { ((CallSite) linkage.get()).getTarget().invokeExact( self ); } catch (Throwable thrown) {throw Linkage.pass(thrown);}
  }

  /**
   * Looks up the static InvokeDynamicSupport.bootstrap once; both the constructor and
   * createService sites reuse it from slot 1.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage                 linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(1,     MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),     null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * Parameters (Lookup, String, MethodType, MethodHandle, int), matching the arguments that site
   * gives the bootstrap.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class });
  }

  private static MethodType constructorSiteType() {
    return MethodType.methodType(Void.TYPE, new Class[] { SystemServiceRegistry$25.class });
  }

  /**
   * findSpecial with this class as the caller reaches the private method without virtual dispatch;
   * reflective failures are mapped to LinkageErrors before caching in slot 2.
   */
  private static MethodHandle constructorHandle() {
    Linkage                 linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(2,     MethodHandles.lookup().findSpecial(SystemServiceRegistry$25.class, "$$robo$$android_app_SystemServiceRegistry_25$__constructor__", noArgVoidType(),     SystemServiceRegistry$25.class),     null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType noArgVoidType() {
    return MethodType.methodType(Void.TYPE, new Class[0] );
  }

  /**
   * Links slot 3 with site type (SystemServiceRegistry$25, ContextImpl)NetworkPolicyManager; its
   * leading receiver parameter is what createServiceType lacks.
   */
  private static NetworkPolicyManager linkCreateService(
      SystemServiceRegistry$25 self, ContextImpl ctx) {
    Linkage                 linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3,     Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createService", createServiceSiteType(), createServiceHandle(), 0),     null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(3, null, e);
      }
    }
    // The cast is part of the invokeExact signature, so it must name NetworkPolicyManager exactly.
    try { return (NetworkPolicyManager) ((CallSite) linkage.get()).getTarget().invokeExact( self, ctx ); } catch (Throwable thrown) {throw Linkage.pass(thrown);}
  }

  private static MethodType createServiceSiteType() {
    return MethodType.methodType(NetworkPolicyManager.class, new Class[] { SystemServiceRegistry$25.class, ContextImpl.class });
  }

  private static MethodHandle createServiceHandle() {
    Linkage                 linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4,     MethodHandles.lookup().findSpecial(SystemServiceRegistry$25.class, "$$robo$$android_app_SystemServiceRegistry_25$createService", createServiceType(),     SystemServiceRegistry$25.class),     null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType createServiceType() {
    return MethodType.methodType(NetworkPolicyManager.class, new Class[] { ContextImpl.class });
  }

  /**
   * Slot 5's site comes from bootstrapInit with no target handle or int argument.
   */
  private static java.lang.Object linkInit(SystemServiceRegistry$25 self) {
    Linkage                 linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5,     Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initSiteType()),     null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(5, null, e);
      }
    }
    try { return (java.lang.Object) ((CallSite) linkage.get()).getTarget().invokeExact( self ); } catch (Throwable thrown) {throw Linkage.pass(thrown);}
  }

  private static MethodHandle initHandle() {
    Linkage                 linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(6,     MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),     null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapInitType() {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }

  private static MethodType initSiteType() {
    return MethodType.methodType(java.lang.Object.class, new Class[] { SystemServiceRegistry$25.class });
  }

  /**
   * Each entry carries either a resolved value or the LinkageError met while resolving it.
   */
  private static final class Linkage {
    /**
     * Fixed slots: 0 and 3 are call sites, 2 and 4 their targets, 1 and 6 bootstrap handles, 5 the
     * init site.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }

    /**
     * Only the first entry stored into a slot is kept; if threads race, each one returns that
     * stored entry.
     */
    static Linkage keep(int cell, Object value, LinkageError error) { cells.compareAndSet(cell, null, new Linkage(value, error)); return cells.get(cell); }

    /**
     * A cached failure is rethrown on every access.
     */
    Object get() { if (error != null) throw error; else return value; }

    /**
     * Calls the bootstrap after checking it takes at least two parameters with a Lookup first,
     * then converts its result to the Class in args[2].
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
    }

    /**
     * Verifies that the bootstrap returned a CallSite whose target type equals args[2]; non-Error
     * throwables, including WrongMethodTypeException, become BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
        return result;
      } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
    }

    /**
     * Maps IllegalAccessException, NoSuchMethodException and NoSuchFieldException to their
     * LinkageError counterparts, with IncompatibleClassChangeError for anything else, keeping the
     * underlying cause.
     */
    static LinkageError failure(ReflectiveOperationException reflective) {
      if (reflective.getCause() instanceof LinkageError) return (LinkageError) reflective.getCause();
      LinkageError failure = new IncompatibleClassChangeError(reflective.getMessage());
      if (reflective instanceof IllegalAccessException) failure = new IllegalAccessError(reflective.getMessage());
      if (reflective instanceof NoSuchMethodException) failure = new NoSuchMethodError(reflective.getMessage());
      if (reflective instanceof NoSuchFieldException) failure = new NoSuchFieldError(reflective.getMessage());
      failure.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
      return failure;
    }

    /**
     * Throws fail without wrapping: the unchecked cast lets checked exceptions escape undeclared,
     * and the return type lets a caller write throw pass(...).
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable fail) throws T { throw (T) fail; }
  }
}
