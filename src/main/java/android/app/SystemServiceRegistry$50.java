/*
 * Supplies an AppOpsManager to the service registry, with its constructor body, per-instance setup
 * and createService all reached through method-handle call sites from Robolectric's
 * InvokeDynamicSupport bootstrap methods. Call sites and the handles they need are resolved lazily
 * into seven slots of CallSiteLink.cells, which all instances share. A stored link is reused on
 * later calls, and a stored resolution error is rethrown on every later call. Construction runs
 * $$robo$init first and then invokes the constructor body through slot 0; createService runs
 * through slot 3 to the private method that builds the manager.
 */
package android.app;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.WrongMethodTypeException;

@DoNotMock("This class is final. Consider either:\n" +
          "1. Using the real class.\n" +
          "2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
          "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SystemServiceRegistry$50 extends android.app.SystemServiceRegistry.CachedServiceFetcher<android.app.AppOpsManager> implements org.robolectric.internal.bytecode.ShadowedObject {
private void __constructor__() {$$robo$$android_app_SystemServiceRegistry_50$__constructor__(); }
/**
 * Target of the slot 2 handle; with an empty body, running it through the call site changes no
 * fields here.
 */
private void $$robo$$android_app_SystemServiceRegistry_50$__constructor__() {
    }

/**
 * Wraps one resolved value or the LinkageError from resolving it, so a failed lookup is replayed
 * instead of repeated.
 */
private static final class CallSiteLink {
  /**
   * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3 createService
   * site, 4 createService body handle, 5 init site, 6 init bootstrap handle.
   */
  final static java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLink> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);
  final Object value;
  final LinkageError error;
  CallSiteLink(Object value, LinkageError error) {
    this.value = value; this.error = error;
  }

  /**
   * compareAndSet against null means only the first link stored in a slot survives, and reading
   * the slot back hands every racing thread that same link. Example: if two threads resolve slot 0
   * together, the loser's link is dropped and it returns the winner's.
   */
  static CallSiteLink keep(int index, Object value, LinkageError error) {
    CallSiteLink caught = new CallSiteLink(value, error);
    cells.compareAndSet(index, null, caught);
    return cells.get(index);
  }

  /**
   * A stored error is thrown again each time the link is read, so the slot keeps failing the same
   * way.
   */
  Object get() {
    if (this.error != null) {
      throw error;
    }
    return this.value;
  }

  /**
   * Runs the bootstrap with lookup, name and MethodType first in args, then checks that the result
   * is a CallSite whose target type equals args[2], which keeps later invokeExact calls valid.
   * Errors escape unchanged; any other throwable becomes a BootstrapMethodError, which is a
   * LinkageError that callers can store.
   */
  static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
    try {
      Object site = bootstrap.invokeWithArguments(args);
      if (!(site instanceof java.lang.invoke.CallSite)) {
        throw new ClassCastException();
      }
      if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) {
        throw new WrongMethodTypeException();
      }
      return site;
    } catch (Error e) {
      throw e;
    } catch (Throwable failure) {
      throw new BootstrapMethodError(failure);
    }
  }

  /**
   * Requires a bootstrap whose first of at least two parameters is a Lookup. It then feeds the
   * bootstrap's result through an identity handle for the Class in args[2], so a value of the
   * wrong type fails there.
   */
  static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
    try {
      boolean illegal = bootstrap.type().parameterCount() < 2 || (bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class);
      if (illegal) {
        throw new BootstrapMethodError();
      }
      return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
    } catch (Error e) {
      throw e;
    } catch (Throwable failure) {
      throw new BootstrapMethodError(failure);
    }
  }

  /**
   * Maps a reflective failure onto a LinkageError: a LinkageError cause is returned unchanged, the
   * three named exception types become their matching Error, and anything else becomes
   * IncompatibleClassChangeError. Example: an IllegalAccessException with no cause becomes an
   * IllegalAccessError with the same message, whose cause is the exception itself.
   */
  static LinkageError failure(ReflectiveOperationException e) {
    if (e.getCause() instanceof LinkageError) {
      return (LinkageError) e.getCause();
    }
    LinkageError caught = new IncompatibleClassChangeError(e.getMessage());
    if (e instanceof IllegalAccessException) {
      caught = new IllegalAccessError(e.getMessage());
    }
    if (e instanceof NoSuchMethodException) {
      caught = new NoSuchMethodError(e.getMessage());
    }
    if (e instanceof NoSuchFieldException) {
      caught = new NoSuchFieldError(e.getMessage());
    }
    caught.initCause(e.getCause() == null ? e : e.getCause());
    return caught;
  }

  /**
   * Casting to the unchecked T lets a checked throwable escape without being declared. The
   * RuntimeException return type exists only so callers can write throw pass(t); the method itself
   * always throws.
   */
  static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
    throw (T) throwable;
  }
}

  /**
   * On first use, builds slot 0 from the slot 1 bootstrap with the name __constructor__, the type
   * (SystemServiceRegistry$50)void, the slot 2 handle and 0, then invokes it on the instance.
   * Errors other than LinkageError are not stored, so slot 0 stays empty and the next call tries
   * again.
   */
  private static void bindConstructor(SystemServiceRegistry$50 instance) {
    CallSiteLink callSite = CallSiteLink.cells.get(0);
    if (callSite == null) {
      try {
        callSite = CallSiteLink.keep(0, CallSiteLink.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError error) {
        callSite = CallSiteLink.keep(0, null, error);
      }
    }
    try {
      ((java.lang.invoke.CallSite) callSite.get()).getTarget().invokeExact(instance);
    } catch (Throwable throwable) {
      throw CallSiteLink.pass(throwable);
    }
  }

  /**
   * Slot 1 is shared by both the constructor site and the createService site; failure converts a
   * reflective lookup error so it can be stored and replayed.
   */
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    CallSiteLink constant = CallSiteLink.cells.get(1);
    if (constant == null) {
      try {
        constant = CallSiteLink.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException failure) {
        constant = CallSiteLink.keep(1, null, CallSiteLink.failure(failure));
      } catch (LinkageError error) {
        constant = CallSiteLink.keep(1, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) constant.get();
  }

  private static java.lang.invoke.MethodType bootstrapType() {
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class });
  }

  private static java.lang.invoke.MethodType constructorType() {
    return java.lang.invoke.MethodType.methodType(void.class, new Class<?>[] {SystemServiceRegistry$50.class });
  }

  /**
   * findSpecial with this class as caller binds the private body directly and adds the receiver,
   * turning ()void into (SystemServiceRegistry$50)void, which matches constructorType.
   */
  private static java.lang.invoke.MethodHandle constructorHandle() {
    CallSiteLink constant = CallSiteLink.cells.get(2);
    if (constant == null) {
      try {
        constant = CallSiteLink.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(SystemServiceRegistry$50.class, "$$robo$$android_app_SystemServiceRegistry_50$__constructor__", noArgsType(), SystemServiceRegistry$50.class), null);
      } catch (ReflectiveOperationException failure) {
        constant = CallSiteLink.keep(2, null, CallSiteLink.failure(failure));
      } catch (LinkageError error) {
        constant = CallSiteLink.keep(2, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) constant.get();
  }

  private static java.lang.invoke.MethodType noArgsType() {
    return java.lang.invoke.MethodType.methodType(void.class, new Class<?>[] {  });
  }

/**
 * Always goes through the shared slot 3 call site rather than calling the private body.
 */
@Override
public android.app.AppOpsManager createService(ContextImpl ctx) {return bindCreateService(this, ctx); }
/**
 * Looks up the binder under Context.APP_OPS_SERVICE, turns it into an IAppOpsService proxy with
 * Stub.asInterface, and returns a new AppOpsManager built from the context and that proxy, in that
 * order.
 */
private final android.app.AppOpsManager $$robo$$android_app_SystemServiceRegistry_50$createService(ContextImpl ctx) {
    android.os.IBinder b = android.os.ServiceManager.getService(android.content.Context.APP_OPS_SERVICE);
    com.android.internal.app.IAppOpsService service = com.android.internal.app.IAppOpsService.Stub.asInterface(b);
    return new android.app.AppOpsManager(ctx, service);
  }

  /**
   * Resolves slot 3 like slot 0, using the name createService, the slot 4 handle and the type
   * (SystemServiceRegistry$50, ContextImpl)AppOpsManager. The cast before invokeExact makes the
   * call's return type match that type exactly.
   */
  private static android.app.AppOpsManager bindCreateService(SystemServiceRegistry$50 instance, ContextImpl ctx) {
    CallSiteLink callSite = CallSiteLink.cells.get(3);
    if (callSite == null) {
      try {
        callSite = CallSiteLink.keep(3, CallSiteLink.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "createService", createServiceSiteType(), createServiceHandle(), 0), null);
      } catch (LinkageError error) {
        callSite = CallSiteLink.keep(3, null, error);
      }
    }
    try {
      return (android.app.AppOpsManager) ((java.lang.invoke.CallSite) callSite.get()).getTarget().invokeExact(instance, ctx);
    } catch (Throwable throwable) {
      throw CallSiteLink.pass(throwable);
    }
  }

  private static java.lang.invoke.MethodType createServiceSiteType() {
    return java.lang.invoke.MethodType.methodType(android.app.AppOpsManager.class, new Class<?>[] {SystemServiceRegistry$50.class, ContextImpl.class });
  }

  /**
   * Adding the receiver to createServiceType yields (SystemServiceRegistry$50,
   * ContextImpl)AppOpsManager, the type the slot 3 site is checked against.
   */
  private static java.lang.invoke.MethodHandle createServiceHandle() {
    CallSiteLink constant = CallSiteLink.cells.get(4);
    if (constant == null) {
      try {
        constant = CallSiteLink.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(SystemServiceRegistry$50.class, "$$robo$$android_app_SystemServiceRegistry_50$createService", createServiceType(), SystemServiceRegistry$50.class), null);
      } catch (ReflectiveOperationException failure) {
        constant = CallSiteLink.keep(4, null, CallSiteLink.failure(failure));
      } catch (LinkageError error) {
        constant = CallSiteLink.keep(4, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) constant.get();
  }

  private static java.lang.invoke.MethodType createServiceType() {
    return java.lang.invoke.MethodType.methodType(android.app.AppOpsManager.class, new Class<?>[] {ContextImpl.class });
  }

  /**
   * Only a null __robo_data__ is filled, so repeated calls keep the first object.
   */
  @Override
  protected void $$robo$init() {
    if (this.__robo_data__ == null) {
      this.__robo_data__ = bindInit(this);
    }
  }

  /**
   * Slot 5 is built from bootstrapInit with just the lookup, the name initializing and
   * (SystemServiceRegistry$50)Object, with no handle and no int. The object its target returns
   * becomes __robo_data__.
   */
  private static Object bindInit(SystemServiceRegistry$50 instance) {
    CallSiteLink constant = CallSiteLink.cells.get(5);
    if (constant == null) {
      try {
        constant = CallSiteLink.keep(5, CallSiteLink.site(bootstrapInitHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initSiteType()), null);
      } catch (LinkageError error) {
        constant = CallSiteLink.keep(5, null, error);
      }
    }
    try {
      return (Object) ((java.lang.invoke.CallSite) constant.get()).getTarget().invokeExact(instance);
    } catch (Throwable throwable) {
      throw CallSiteLink.pass(throwable);
    }
  }

  /**
   * Slot 6 holds InvokeDynamicSupport.bootstrapInit, found with the three-parameter type from
   * bootstrapInitType, or the error from finding it.
   */
  private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
    CallSiteLink constant = CallSiteLink.cells.get(6);
    if (constant == null) {
      try {
        constant = CallSiteLink.keep(6, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException failure) {
        constant = CallSiteLink.keep(6, null, CallSiteLink.failure(failure));
      } catch (LinkageError error) {
        constant = CallSiteLink.keep(6, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) constant.get();
  }

  private static java.lang.invoke.MethodType bootstrapInitType() {
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class });
  }

  private static java.lang.invoke.MethodType initSiteType() {
    return java.lang.invoke.MethodType.methodType(Object.class, new Class<?>[] {SystemServiceRegistry$50.class });
  }

/**
 * Set once per instance by $$robo$init and exposed by $$robo$getData; transient excludes it from
 * Java serialization.
 */
public transient Object __robo_data__;
@Override
public Object $$robo$getData() {
  return __robo_data__;
}

/**
 * $$robo$init runs before bindConstructor, so __robo_data__ exists before the constructor body
 * runs through slot 0.
 */
SystemServiceRegistry$50()  { $$robo$init(); bindConstructor(this); }
}
