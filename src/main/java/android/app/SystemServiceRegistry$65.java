/*
 * Builds a MediaProjectionManager for a given ContextImpl as a CachedServiceFetcher, sending
 * construction and createService through method-handle call sites. The public constructor runs
 * $$robo$init before invokeConstructor. createService passes its ContextImpl along to
 * invokeCreateService, whose two-argument site reaches the private body. The private Linkage class
 * caches each resolved CallSite, MethodHandle or linkage error in one of seven atomic slots, so
 * resolution happens once per slot and a failed slot fails the same way on every later call.
 */
package android.app;

import android.media.projection.MediaProjectionManager;

import com.google.errorprone.annotations.DoNotMock;

@DoNotMock(
    "This class is final. Consider either:"
        + "\n1. Using the real class."
        + "\n2. If it's a pure data class, adding a Robolectric Builder for it."
        + "\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SystemServiceRegistry$65
    extends SystemServiceRegistry.CachedServiceFetcher<MediaProjectionManager>
    implements org.robolectric.internal.bytecode.ShadowedObject {
  /**
   * Holds the object returned by the "initializing" call site; read back through $$robo$getData
   * and skipped by Java serialization.
   */
  public transient java.lang.Object __robo_data__;
  private void $$robo$$android_app_SystemServiceRegistry_65$__constructor__() {
  }
  /**
   * Each time this body runs it wraps ctx in a new MediaProjectionManager. It has no null branch
   * of its own and is reached only through slot 4's handle.
   */
  private final MediaProjectionManager $$robo$$android_app_SystemServiceRegistry_65$createService(ContextImpl ctx) {
    MediaProjectionManager manager;
    {
      manager = new MediaProjectionManager(ctx);
    }
    return manager;
  }
  private void __constructor__() {
    $$robo$$android_app_SystemServiceRegistry_65$__constructor__();
  }
  /**
   * $$robo$init runs first so that __robo_data__ is set before the constructor body executes
   * through call site 0.
   */
  SystemServiceRegistry$65() {
    $$robo$init();
    invokeConstructor(this);
  }
  @Override()
  public MediaProjectionManager createService(ContextImpl impl) {
    // impl is forwarded untouched; its static type must be ContextImpl so that invokeExact matches
    // createServiceSiteType.
    return invokeCreateService(this, impl);
  }
  @Override()
  protected void $$robo$init() {
    // Init runs at most once per instance unless the init site returns null, in which case a later
    // call tries again.
    if (__robo_data__ == null) {
      __robo_data__ = invokeInit(this);
    }
  }
  @Override()
  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }
  /**
   * Resolves slot 0 on first use from the shared bootstrap, the name "__constructor__", the type
   * (SystemServiceRegistry$65)void, the private body handle and 0. Any throwable from get or from
   * the target reaches the caller unchanged through pass.
   */
  private static void invokeConstructor(android.app.SystemServiceRegistry$65 instance) {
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
      cs = (java.lang.invoke.CallSite) linkage.get();
      java.lang.invoke.MethodHandle target = cs.getTarget();
      target.invokeExact((android.app.SystemServiceRegistry$65) instance);
      return;
    } catch (java.lang.Throwable throwableLocal) {
      exception = throwableLocal;
    }
    throw Linkage.pass(exception);
  }
  /**
   * Slot 1: a static handle to InvokeDynamicSupport.bootstrap, typed by bootstrapType. A
   * reflective failure is stored as a LinkageError, so every dependent site fails with that same
   * error.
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
    java.lang.Class<?>[] parameters = new java.lang.Class[]{android.app.SystemServiceRegistry$65.class};
    return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE, parameters);
  }
  /**
   * Slot 2: findSpecial on this class with itself as the caller binds the private constructor body
   * non-virtually. Its type ()void gains the receiver and becomes (SystemServiceRegistry$65)void.
   */
  private static java.lang.invoke.MethodHandle constructorHandle() {
    int hash = 2;
    java.lang.invoke.MethodHandle special = null;
    Linkage linkage = Linkage.cells.get(hash);
    if (linkage == null) {
      try {
        java.lang.Class clazz = android.app.SystemServiceRegistry$65.class;
        java.lang.invoke.MethodType methodType = roboConstructorType();
        java.lang.Class specialCaller = android.app.SystemServiceRegistry$65.class;
        java.lang.invoke.MethodHandle element = java.lang.invoke.MethodHandles.lookup().findSpecial(clazz, "$$robo$$android_app_SystemServiceRegistry_65$__constructor__", methodType, specialCaller);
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
   * Two-argument site on slot 3, of type (SystemServiceRegistry$65,
   * ContextImpl)MediaProjectionManager. Linkage.site rejects a returned CallSite whose target type
   * differs from this.
   */
  private static android.media.projection.MediaProjectionManager invokeCreateService(android.app.SystemServiceRegistry$65 instance, android.app.ContextImpl impl) {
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
      // Both arguments must be cast or typed exactly as in createServiceSiteType; any mismatch
      // makes invokeExact throw WrongMethodTypeException.
      return (android.media.projection.MediaProjectionManager) target.invokeExact((android.app.SystemServiceRegistry$65) instance, impl);
    } catch (java.lang.Throwable throwableLocal) {
      exception = throwableLocal;
    }
    throw Linkage.pass(exception);
  }
  private static java.lang.invoke.MethodType createServiceSiteType() {
    java.lang.Class<?>[] parameters = new java.lang.Class[]{android.app.SystemServiceRegistry$65.class, android.app.ContextImpl.class};
    return java.lang.invoke.MethodType.methodType(android.media.projection.MediaProjectionManager.class, parameters);
  }
  /**
   * Slot 4 binds the private createService body. Its (ContextImpl)MediaProjectionManager type
   * gains the receiver and matches createServiceSiteType.
   */
  private static java.lang.invoke.MethodHandle createServiceHandle() {
    int hash = 4;
    java.lang.invoke.MethodHandle special = null;
    Linkage linkage = Linkage.cells.get(hash);
    if (linkage == null) {
      try {
        java.lang.Class clazz = android.app.SystemServiceRegistry$65.class;
        java.lang.invoke.MethodType methodType = createServiceHandleType();
        java.lang.Class specialCaller = android.app.SystemServiceRegistry$65.class;
        java.lang.invoke.MethodHandle element = java.lang.invoke.MethodHandles.lookup().findSpecial(clazz, "$$robo$$android_app_SystemServiceRegistry_65$createService", methodType, specialCaller);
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
    java.lang.Class<?>[] parameters = new java.lang.Class[]{android.app.ContextImpl.class};
    return java.lang.invoke.MethodType.methodType(android.media.projection.MediaProjectionManager.class, parameters);
  }
  /**
   * Slot 5 links through bootstrapInit with only the lookup, "initializing" and
   * (SystemServiceRegistry$65)Object. Its result is stored by $$robo$init.
   */
  private static java.lang.Object invokeInit(android.app.SystemServiceRegistry$65 instance) {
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
      return (java.lang.Object) target.invokeExact((android.app.SystemServiceRegistry$65) instance);
    } catch (java.lang.Throwable throwableLocal) {
      exception = throwableLocal;
    }
    throw Linkage.pass(exception);
  }
  /**
   * Slot 6 caches the handle to bootstrapInit(Lookup, String, MethodType) returning CallSite,
   * which only invokeInit uses.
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
    java.lang.Class<?>[] parameters = new java.lang.Class[]{android.app.SystemServiceRegistry$65.class};
    return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
  }
  // One cell per call site or handle; a linkage failure is cached and rethrown on every use.
  private static final class Linkage {
    /**
     * The length of 7 must cover the highest hash, 6, used by the accessors above.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray(7);
    final java.lang.Object value;
    final java.lang.LinkageError error;
    Linkage(java.lang.Object value, java.lang.LinkageError error) {
      this.value = value;
      this.error = error;
    }
    /**
     * The first Linkage stored for an index is permanent; later keep calls return it and discard
     * their own.
     */
    static Linkage keep(int index, java.lang.Object value, java.lang.LinkageError error) {
      Linkage linkage = new Linkage(value, error);
      cells.compareAndSet(index, null, linkage);
      return cells.get(index);
    }
    /**
     * A cached error is thrown again on each get, so a site that failed to link never reaches its
     * target.
     */
    java.lang.Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }
    /**
     * arguments[2] is always the requested MethodType in the calls above. Non-Error throwables,
     * including the type checks' own exceptions, are wrapped in BootstrapMethodError.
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
     * Checks that the bootstrap starts with a Lookup parameter and takes at least two parameters,
     * then casts its result through an identity handle for the class in arguments[2].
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
     * A LinkageError cause is returned directly. Otherwise the reflective exception becomes the
     * matching Error subtype, IncompatibleClassChangeError by default, with the original cause, or
     * the exception itself, attached.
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
      // The unchecked cast to T compiles, so a checked throwable escapes without a throws clause
      // on the callers.
      throw (T) throwable;
    }
  }
}
