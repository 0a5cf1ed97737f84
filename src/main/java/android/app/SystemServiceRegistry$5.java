/*
 * Supplies an AlarmManager to the service registry by sending its constructor body, its
 * per-instance setup and createService through method-handle call sites built by Robolectric's
 * InvokeDynamicSupport bootstrap methods. Each call site, and each handle a call site needs, is
 * resolved on first use and stored in one of seven slots of CallSiteLink.cells, which every
 * instance shares. Later calls reuse the stored link, and a resolution failure is stored too and
 * rethrown on every later use. Construction runs $$robo$init first and then invokes the
 * constructor body through slot 0; createService goes through slot 3 to the private method that
 * builds the manager.
 */
package android.app;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.WrongMethodTypeException;

@DoNotMock("This class is final. Consider either:\n" +
          "1. Using the real class.\n" +
          "2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
          "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SystemServiceRegistry$5 extends android.app.SystemServiceRegistry.CachedServiceFetcher<android.app.AlarmManager> implements org.robolectric.internal.bytecode.ShadowedObject {
private void __constructor__() {$$robo$$android_app_SystemServiceRegistry_5$__constructor__(); }
/**
 * Target of the slot 2 handle; the body is empty, so invoking it changes no fields of this object.
 */
private void $$robo$$android_app_SystemServiceRegistry_5$__constructor__() {
    }

/**
 * Holds either one resolved value or the LinkageError that resolving it raised, so a failed lookup
 * is remembered and rethrown instead of being tried again.
 */
private static final class CallSiteLink {
  /**
   * Slot map: 0 constructor call site, 1 bootstrap handle, 2 constructor body handle, 3
   * createService call site, 4 createService body handle, 5 init call site, 6 init bootstrap
   * handle.
   */
  final static java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLink> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);
  final Object value;
  final LinkageError error;
  CallSiteLink(Object value, LinkageError error) {
    this.value = value; this.error = error;
  }

  /**
   * Stores the link only if the slot is still empty and then reads the slot back, so the first
   * writer wins and every thread ends up with the same link. Example: threads A and B both resolve
   * slot 3; A's compareAndSet lands first, B's fails, and B returns A's link and drops its own.
   */
  static CallSiteLink keep(int index, Object value, LinkageError error) {
    CallSiteLink caught = new CallSiteLink(value, error);
    cells.compareAndSet(index, null, caught);
    return cells.get(index);
  }

  /**
   * A stored error is thrown again on each read, so a slot that failed once fails the same way on
   * every later call.
   */
  Object get() {
    if (this.error != null) {
      throw error;
    }
    return this.value;
  }

  /**
   * Calls the bootstrap with args ordered as lookup, name, MethodType and any extras, then
   * requires a CallSite whose target type equals args[2]; that check lets callers use invokeExact
   * with a fixed signature. Errors pass through unchanged, and any other throwable is wrapped in
   * BootstrapMethodError, a LinkageError, so callers can store it with keep.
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
   * Rejects a bootstrap with fewer than two parameters or whose first parameter is not a Lookup.
   * It then runs the bootstrap and passes the result through an identity handle typed by the Class
   * in args[2], which fails if the value does not fit that type.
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
   * Turns a reflective lookup failure into a LinkageError. A LinkageError cause is returned as is;
   * the three named exception types map to the matching Error, and any other exception maps to
   * IncompatibleClassChangeError. Example: a NoSuchMethodException with no cause becomes a
   * NoSuchMethodError with the same message whose cause is that exception.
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
   * The unchecked cast to T lets a checked throwable leave methods that declare none. It never
   * returns; the RuntimeException return type only lets callers write throw pass(t) so the path
   * visibly ends.
   */
  static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
    throw (T) throwable;
  }
}

  /**
   * On first call, asks the slot 1 bootstrap for a call site named __constructor__ of type
   * (SystemServiceRegistry$5)void, aimed at the slot 2 handle with a trailing 0, and then invokes
   * that site on the instance. Only a LinkageError is stored; any other Error from resolution
   * propagates, leaves slot 0 empty and is retried on the next call.
   */
  private static void bindConstructor(SystemServiceRegistry$5 instance) {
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
   * Slot 1 is shared by the constructor site and the createService site; a missing or inaccessible
   * bootstrap method is converted by failure and stored.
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
    return java.lang.invoke.MethodType.methodType(void.class, new Class<?>[] {SystemServiceRegistry$5.class });
  }

  /**
   * findSpecial with this class as caller binds the private body without virtual dispatch and
   * prepends the receiver, so ()void becomes (SystemServiceRegistry$5)void, equal to
   * constructorType.
   */
  private static java.lang.invoke.MethodHandle constructorHandle() {
    CallSiteLink constant = CallSiteLink.cells.get(2);
    if (constant == null) {
      try {
        constant = CallSiteLink.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(SystemServiceRegistry$5.class, "$$robo$$android_app_SystemServiceRegistry_5$__constructor__", noArgsType(), SystemServiceRegistry$5.class), null);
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
 * Each call, on any instance, goes through the shared slot 3 call site instead of calling the
 * private body directly.
 */
@Override
public android.app.AlarmManager createService(ContextImpl ctx) {return bindCreateService(this, ctx); }
/**
 * Fetches the binder registered under Context.ALARM_SERVICE, wraps it in an IAlarmManager proxy
 * with Stub.asInterface, and builds a new AlarmManager from the proxy and the context.
 */
private final android.app.AlarmManager $$robo$$android_app_SystemServiceRegistry_5$createService(ContextImpl ctx) {
    android.os.IBinder b = android.os.ServiceManager.getService(android.content.Context.ALARM_SERVICE);
    android.app.IAlarmManager service = android.app.IAlarmManager.Stub.asInterface(b);
    return new android.app.AlarmManager(service, ctx);
  }

  /**
   * Builds slot 3 the same way as slot 0, with the name createService, the slot 4 handle and the
   * site type (SystemServiceRegistry$5, ContextImpl)AlarmManager. The cast before invokeExact
   * gives the call that exact return type.
   */
  private static android.app.AlarmManager bindCreateService(SystemServiceRegistry$5 instance, ContextImpl ctx) {
    CallSiteLink callSite = CallSiteLink.cells.get(3);
    if (callSite == null) {
      try {
        callSite = CallSiteLink.keep(3, CallSiteLink.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "createService", createServiceSiteType(), createServiceHandle(), 0), null);
      } catch (LinkageError error) {
        callSite = CallSiteLink.keep(3, null, error);
      }
    }
    try {
      return (android.app.AlarmManager) ((java.lang.invoke.CallSite) callSite.get()).getTarget().invokeExact(instance, ctx);
    } catch (Throwable throwable) {
      throw CallSiteLink.pass(throwable);
    }
  }

  private static java.lang.invoke.MethodType createServiceSiteType() {
    return java.lang.invoke.MethodType.methodType(android.app.AlarmManager.class, new Class<?>[] {SystemServiceRegistry$5.class, ContextImpl.class });
  }

  /**
   * With the receiver prepended, createServiceType becomes (SystemServiceRegistry$5,
   * ContextImpl)AlarmManager, which is what createServiceSiteType requires.
   */
  private static java.lang.invoke.MethodHandle createServiceHandle() {
    CallSiteLink constant = CallSiteLink.cells.get(4);
    if (constant == null) {
      try {
        constant = CallSiteLink.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(SystemServiceRegistry$5.class, "$$robo$$android_app_SystemServiceRegistry_5$createService", createServiceType(), SystemServiceRegistry$5.class), null);
      } catch (ReflectiveOperationException failure) {
        constant = CallSiteLink.keep(4, null, CallSiteLink.failure(failure));
      } catch (LinkageError error) {
        constant = CallSiteLink.keep(4, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) constant.get();
  }

  private static java.lang.invoke.MethodType createServiceType() {
    return java.lang.invoke.MethodType.methodType(android.app.AlarmManager.class, new Class<?>[] {ContextImpl.class });
  }

  /**
   * Fills __robo_data__ only while it is null, so a second call keeps the first object instead of
   * replacing it.
   */
  @Override
  protected void $$robo$init() {
    if (this.__robo_data__ == null) {
      this.__robo_data__ = bindInit(this);
    }
  }

  /**
   * Slot 5 uses bootstrapInit with only the lookup, the name initializing and the type
   * (SystemServiceRegistry$5)Object, with no target handle and no int. The object the target
   * returns becomes __robo_data__.
   */
  private static Object bindInit(SystemServiceRegistry$5 instance) {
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
   * bootstrapInitType, or the failure from looking it up.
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
    return java.lang.invoke.MethodType.methodType(Object.class, new Class<?>[] {SystemServiceRegistry$5.class });
  }

/**
 * Per-instance value set by $$robo$init and returned by $$robo$getData; transient keeps it out of
 * Java serialization.
 */
public transient Object __robo_data__;
@Override
public Object $$robo$getData() {
  return __robo_data__;
}

/**
 * $$robo$init runs before bindConstructor, so __robo_data__ is already set when the constructor
 * body runs through its call site.
 */
SystemServiceRegistry$5()  { $$robo$init(); bindConstructor(this); }
}
