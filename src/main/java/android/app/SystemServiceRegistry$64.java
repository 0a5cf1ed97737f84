/*
 * Supplies a PersistentDataBlockManager for a StaticServiceFetcher, sending both construction and
 * createService through method-handle call sites instead of calling the private bodies directly.
 * The public constructor first fills __robo_data__ through invokeInit, then runs the private
 * constructor body through invokeConstructor. createService forwards to invokeCreateService. Each
 * invoke* and *Handle method resolves its CallSite or MethodHandle once into a fixed slot of
 * Linkage.cells (0 to 6) and reuses it, so only the first call per slot pays for the lookup. The
 * private createService body asks ServiceManager for the persistent data block binder and yields
 * null when no service interface comes back.
 */
package android.app;

import android.content.Context;
import android.os.IBinder;
import android.os.ServiceManager;
import android.service.persistentdata.IPersistentDataBlockService;
import android.service.persistentdata.PersistentDataBlockManager;

import com.google.errorprone.annotations.DoNotMock;

/**
 * @see SystemServiceRegistry.StaticServiceFetcher
 */
@DoNotMock(
    "This class is final. Consider either:"
        + "\n1. Using the real class."
        + "\n2. If it's a pure data class, adding a Robolectric Builder for it."
        + "\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SystemServiceRegistry$64
    extends SystemServiceRegistry.StaticServiceFetcher<PersistentDataBlockManager>
    implements org.robolectric.internal.bytecode.ShadowedObject {
  /**
   * Set by $$robo$init from the init call site and returned by $$robo$getData; transient, so Java
   * serialization skips it.
   */
  public transient java.lang.Object __robo_data__;
  private void $$robo$$android_app_SystemServiceRegistry_64$__constructor__() {
  }
  /**
   * Real service-building body, reached only through the handle that createServiceHandle finds. An
   * AIDL asInterface returns null for a null binder, so when getService has nothing under
   * PERSISTENT_DATA_BLOCK_SERVICE this returns null rather than throwing.
   */
  private final PersistentDataBlockManager $$robo$$android_app_SystemServiceRegistry_64$createService() {
    PersistentDataBlockManager manager;
    {
      IBinder b = ServiceManager.getService(Context.PERSISTENT_DATA_BLOCK_SERVICE);
      IPersistentDataBlockService persistentDataBlockService = IPersistentDataBlockService.Stub.asInterface(b);
      if (persistentDataBlockService != null) {
        manager = new PersistentDataBlockManager(persistentDataBlockService);
      } else {
        manager = null;
      }
    }
    return manager;
  }
  private void __constructor__() {
    $$robo$$android_app_SystemServiceRegistry_64$__constructor__();
  }
  /**
   * Order matters: $$robo$init fills __robo_data__ first, and only then does the constructor body
   * run through call site 0, with that data already in place.
   */
  SystemServiceRegistry$64() {
    $$robo$init();
    invokeConstructor(this);
  }
  @Override()
  public PersistentDataBlockManager createService() {
    // Dispatches through call site 3 rather than calling the private body, so whatever target the
    // bootstrap placed in the CallSite runs; the private body's handle is only handed to the
    // bootstrap as an argument.
    return invokeCreateService(this);
  }
  @Override()
  protected void $$robo$init() {
    // The null check makes init idempotent: a repeated call keeps the first result instead of
    // invoking the init site again.
    if (__robo_data__ == null) {
      __robo_data__ = invokeInit(this);
    }
  }
  @Override()
  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }
  /**
   * Lazily links slot 0 by calling InvokeDynamicSupport.bootstrap with the name "__constructor__",
   * the type (SystemServiceRegistry$64)void, the private constructor handle and 0, then invokes
   * the site's target on instance. A LinkageError raised while linking is stored in the slot, so
   * each later call rethrows that same error without retrying.
   */
  private static void invokeConstructor(android.app.SystemServiceRegistry$64 instance) {
    int hash = 0;
    java.lang.invoke.CallSite cs = null;
    Linkage linkage = Linkage.cells.get(hash);
    if (linkage == null) {
      java.lang.invoke.MethodType methodType = constructorType();
      try {
        linkage = Linkage.keep(hash, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", methodType, constructorHandle(), 0), null);
      } catch (java.lang.LinkageError error) {
        linkage = Linkage.keep(hash, null, error);
      }
    }
    java.lang.Throwable exception = null;
    try {
      // If the slot holds an error, get() throws it here; the catch below picks it up and pass
      // rethrows it unchanged.
      cs = (java.lang.invoke.CallSite) linkage.get();
      java.lang.invoke.MethodHandle target = cs.getTarget();
      // The cast fixes the static argument type so that invokeExact matches the site type exactly;
      // without it invokeExact would throw WrongMethodTypeException.
      target.invokeExact((android.app.SystemServiceRegistry$64) instance);
      return;
    } catch (java.lang.Throwable throwableLocal) {
      exception = throwableLocal;
    }
    throw Linkage.pass(exception);
  }
  /**
   * Slot 1 caches a static handle to InvokeDynamicSupport.bootstrap(Lookup, String, MethodType,
   * MethodHandle, int) returning CallSite, which the constructor and createService sites share.
   * Linkage.failure turns reflective failures into matching LinkageErrors before they are cached.
   */
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    int hash = 1;
    java.lang.invoke.MethodHandle bootstrap = null;
    Linkage linkage = Linkage.cells.get(hash);
    if (linkage == null) {
      try {
        java.lang.invoke.MethodHandle element = java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType());
        linkage = Linkage.keep(hash, element, null);
      } catch (java.lang.ReflectiveOperationException exception) {
        linkage = Linkage.keep(hash, null, Linkage.failure(exception));
      } catch (java.lang.LinkageError error) {
        linkage = Linkage.keep(hash, null, error);
      }
    }
    bootstrap = (java.lang.invoke.MethodHandle) linkage.get();
    return bootstrap;
  }
  private static java.lang.invoke.MethodType bootstrapType() {
    java.lang.Class<?>[] parameters = new java.lang.Class[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class};
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
  }
  private static java.lang.invoke.MethodType constructorType() {
    java.lang.Class<?>[] parameters = new java.lang.Class[]{android.app.SystemServiceRegistry$64.class};
    return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE, parameters);
  }
  /**
   * Slot 2: findSpecial with this class as the caller gives a non-virtual handle to the private
   * no-arg constructor body. Because the receiver is prepended, its type is
   * (SystemServiceRegistry$64)void, which equals constructorType.
   */
  private static java.lang.invoke.MethodHandle constructorHandle() {
    int hash = 2;
    java.lang.invoke.MethodHandle special = null;
    Linkage linkage = Linkage.cells.get(hash);
    if (linkage == null) {
      try {
        java.lang.Class clazz = android.app.SystemServiceRegistry$64.class;
        java.lang.invoke.MethodType methodType = roboConstructorType();
        java.lang.Class specialCaller = android.app.SystemServiceRegistry$64.class;
        java.lang.invoke.MethodHandle element = java.lang.invoke.MethodHandles.lookup().findSpecial(clazz, "$$robo$$android_app_SystemServiceRegistry_64$__constructor__", methodType, specialCaller);
        linkage = Linkage.keep(hash, element, null);
      } catch (java.lang.ReflectiveOperationException exception) {
        linkage = Linkage.keep(hash, null, Linkage.failure(exception));
      } catch (java.lang.LinkageError error) {
        linkage = Linkage.keep(hash, null, error);
      }
    }
    special = (java.lang.invoke.MethodHandle) linkage.get();
    return special;
  }
  private static java.lang.invoke.MethodType roboConstructorType() {
    java.lang.Class<?>[] parameters = new java.lang.Class[]{};
    return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE, parameters);
  }
  /**
   * Same pattern as invokeConstructor, on slot 3, with the site name "createService" and the type
   * (SystemServiceRegistry$64)PersistentDataBlockManager; the result is cast back from the exact
   * invocation.
   */
  private static android.service.persistentdata.PersistentDataBlockManager invokeCreateService(android.app.SystemServiceRegistry$64 instance) {
    int hash = 3;
    java.lang.invoke.CallSite cs = null;
    Linkage linkage = Linkage.cells.get(hash);
    if (linkage == null) {
      java.lang.invoke.MethodType methodType = createServiceSiteType();
      try {
        linkage = Linkage.keep(hash, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "createService", methodType, createServiceHandle(), 0), null);
      } catch (java.lang.LinkageError error) {
        linkage = Linkage.keep(hash, null, error);
      }
    }
    java.lang.Throwable exception = null;
    try {
      cs = (java.lang.invoke.CallSite) linkage.get();
      java.lang.invoke.MethodHandle target = cs.getTarget();
      return (android.service.persistentdata.PersistentDataBlockManager) target.invokeExact((android.app.SystemServiceRegistry$64) instance);
    } catch (java.lang.Throwable throwableLocal) {
      exception = throwableLocal;
    }
    throw Linkage.pass(exception);
  }
  private static java.lang.invoke.MethodType createServiceSiteType() {
    java.lang.Class<?>[] parameters = new java.lang.Class[]{android.app.SystemServiceRegistry$64.class};
    return java.lang.invoke.MethodType.methodType(android.service.persistentdata.PersistentDataBlockManager.class, parameters);
  }
  /**
   * Slot 4 holds the non-virtual handle to the private createService body, of type
   * (SystemServiceRegistry$64)PersistentDataBlockManager once the receiver is added.
   */
  private static java.lang.invoke.MethodHandle createServiceHandle() {
    int hash = 4;
    java.lang.invoke.MethodHandle special = null;
    Linkage linkage = Linkage.cells.get(hash);
    if (linkage == null) {
      try {
        java.lang.Class clazz = android.app.SystemServiceRegistry$64.class;
        java.lang.invoke.MethodType methodType = createServiceHandleType();
        java.lang.Class specialCaller = android.app.SystemServiceRegistry$64.class;
        java.lang.invoke.MethodHandle element = java.lang.invoke.MethodHandles.lookup().findSpecial(clazz, "$$robo$$android_app_SystemServiceRegistry_64$createService", methodType, specialCaller);
        linkage = Linkage.keep(hash, element, null);
      } catch (java.lang.ReflectiveOperationException exception) {
        linkage = Linkage.keep(hash, null, Linkage.failure(exception));
      } catch (java.lang.LinkageError error) {
        linkage = Linkage.keep(hash, null, error);
      }
    }
    special = (java.lang.invoke.MethodHandle) linkage.get();
    return special;
  }
  private static java.lang.invoke.MethodType createServiceHandleType() {
    java.lang.Class<?>[] parameters = new java.lang.Class[]{};
    return java.lang.invoke.MethodType.methodType(android.service.persistentdata.PersistentDataBlockManager.class, parameters);
  }
  /**
   * Slot 5 uses a different bootstrap, bootstrapInit, which receives only the lookup, the name
   * "initializing" and the type (SystemServiceRegistry$64)Object, with no target handle or int.
   * Its result becomes __robo_data__.
   */
  private static java.lang.Object invokeInit(android.app.SystemServiceRegistry$64 instance) {
    int hash = 5;
    java.lang.invoke.CallSite cs = null;
    Linkage linkage = Linkage.cells.get(hash);
    if (linkage == null) {
      java.lang.invoke.MethodType methodType = initSiteType();
      try {
        linkage = Linkage.keep(hash, Linkage.site(initBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", methodType), null);
      } catch (java.lang.LinkageError error) {
        linkage = Linkage.keep(hash, null, error);
      }
    }
    java.lang.Throwable exception = null;
    try {
      cs = (java.lang.invoke.CallSite) linkage.get();
      java.lang.invoke.MethodHandle target = cs.getTarget();
      return (java.lang.Object) target.invokeExact((android.app.SystemServiceRegistry$64) instance);
    } catch (java.lang.Throwable throwableLocal) {
      exception = throwableLocal;
    }
    throw Linkage.pass(exception);
  }
  /**
   * Slot 6 caches the static handle to InvokeDynamicSupport.bootstrapInit(Lookup, String,
   * MethodType) returning CallSite.
   */
  private static java.lang.invoke.MethodHandle initBootstrapHandle() {
    int hash = 6;
    java.lang.invoke.MethodHandle bootstrap = null;
    Linkage linkage = Linkage.cells.get(hash);
    if (linkage == null) {
      try {
        java.lang.invoke.MethodHandle element = java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType());
        linkage = Linkage.keep(hash, element, null);
      } catch (java.lang.ReflectiveOperationException exception) {
        linkage = Linkage.keep(hash, null, Linkage.failure(exception));
      } catch (java.lang.LinkageError error) {
        linkage = Linkage.keep(hash, null, error);
      }
    }
    bootstrap = (java.lang.invoke.MethodHandle) linkage.get();
    return bootstrap;
  }
  private static java.lang.invoke.MethodType initBootstrapType() {
    java.lang.Class<?>[] parameters = new java.lang.Class[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
  }
  private static java.lang.invoke.MethodType initSiteType() {
    java.lang.Class<?>[] parameters = new java.lang.Class[]{android.app.SystemServiceRegistry$64.class};
    return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
  }
  // One cell per call site or handle; a linkage failure is cached and rethrown on every use.
  private static final class Linkage {
    /**
     * Seven slots, matching the hash values 0 to 6 hard-coded above. A new site needs a larger
     * length, or get and compareAndSet throw IndexOutOfBoundsException.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray(7);
    final java.lang.Object value;
    final java.lang.LinkageError error;
    Linkage(java.lang.Object value, java.lang.LinkageError error) {
      this.value = value;
      this.error = error;
    }
    /**
     * compareAndSet lets only the first writer win in a race; the loser's new Linkage is dropped
     * and cells.get returns the winner, so all threads share one resolved value or one cached
     * error.
     */
    static Linkage keep(int index, java.lang.Object value, java.lang.LinkageError error) {
      Linkage linkage = new Linkage(value, error);
      cells.compareAndSet(index, null, linkage);
      return cells.get(index);
    }
    java.lang.Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }
    /**
     * Runs the bootstrap with (lookup, name, type, ...) and checks that the result is a CallSite
     * whose target type equals arguments[2], the requested MethodType. Errors pass through
     * unchanged. Any other throwable, including the ClassCastException and
     * WrongMethodTypeException thrown here, becomes a BootstrapMethodError, which is a
     * LinkageError, so the caller's catch caches it.
     */
    static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
      try {
        java.lang.Object cs = bootstrap.invokeWithArguments(arguments);
        if (!(cs instanceof java.lang.invoke.CallSite)) {
          throw new java.lang.ClassCastException();
        }
        if (!((java.lang.invoke.CallSite) cs).getTarget().type().equals(arguments[2])) {
          throw new java.lang.invoke.WrongMethodTypeException();
        }
        return cs;
      } catch (java.lang.Error error) {
        throw error;
      } catch (java.lang.Throwable t) {
        throw new java.lang.BootstrapMethodError(t);
      }
    }
    /**
     * Requires a bootstrap with at least two parameters, the first being Lookup, then runs it and
     * passes the result through an identity handle for the class in arguments[2], which casts it
     * to that type.
     */
    static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
          throw new java.lang.BootstrapMethodError();
        }
        return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (java.lang.Error error) {
        throw error;
      } catch (java.lang.Throwable t) {
        throw new java.lang.BootstrapMethodError(t);
      }
    }
    /**
     * A LinkageError cause is returned directly. Otherwise the mapping is: IllegalAccessException
     * to IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
     * NoSuchFieldError, and anything else to IncompatibleClassChangeError. The exception's cause,
     * or the exception itself when there is none, is attached.
     */
    static java.lang.LinkageError failure(java.lang.ReflectiveOperationException exception) {
      if (exception.getCause() instanceof java.lang.LinkageError) {
        return (java.lang.LinkageError) exception.getCause();
      }
      java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof java.lang.IllegalAccessException) {
        error = new java.lang.IllegalAccessError(exception.getMessage());
      }
      if (exception instanceof java.lang.NoSuchMethodException) {
        error = new java.lang.NoSuchMethodError(exception.getMessage());
      }
      if (exception instanceof java.lang.NoSuchFieldException) {
        error = new java.lang.NoSuchFieldError(exception.getMessage());
      }
      error.initCause(exception.getCause() == null ? exception : exception.getCause());
      return error;
    }
    // Rethrows any throwable without declaring it.
    static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable throwable) throws T {
      // Because of erasure the cast to T is unchecked and never fails, and the RuntimeException
      // return type lets callers write throw pass(...) so the compiler sees the method end.
      throw (T) throwable;
    }
  }
}
