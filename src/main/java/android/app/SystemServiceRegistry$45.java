/*
 * Supplies a WifiScanner built from the binder that ServiceManager returns for "wifiscanner" and
 * from the caller's outer context. The constructor first runs $$robo$init, which fills
 * __robo_data__ through an "initializing" call site. It then runs the empty constructor body
 * through a call site. createService(ctx) forwards the receiver and ctx through another call site
 * to the private body method. Call sites and method handles are linked on first use by
 * InvokeDynamicSupport bootstrap methods and cached, with any link error, in seven Linkage cells
 * shared across all instances.
 */
package android.app;

import android.net.wifi.IWifiScanner;
import android.net.wifi.WifiScanner;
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

@DoNotMock(value = "This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SystemServiceRegistry$45 extends SystemServiceRegistry.CachedServiceFetcher<WifiScanner> implements ShadowedObject {
/**
 * Set once by $$robo$init from invokeInit and null before that; transient keeps it out of Java
 * serialization.
 */
public transient Object __robo_data__;

/**
 * The empty constructor body, used as the target of the constructor call site through
 * constructorHandle.
 */
private void $$robo$$android_app_SystemServiceRegistry_45$__constructor__() {
}

/**
 * The createService body: it wraps the "wifiscanner" binder with IWifiScanner.Stub.asInterface and
 * builds the scanner from ctx.getOuterContext() rather than ctx itself.
 */
private final WifiScanner $$robo$$android_app_SystemServiceRegistry_45$createService(
    ContextImpl ctx) {
  IBinder b = ServiceManager.getService("wifiscanner");
  IWifiScanner service = IWifiScanner.Stub.asInterface(b);
  return new WifiScanner(ctx.getOuterContext(), service);
}

private void __constructor__() {
  $$robo$$android_app_SystemServiceRegistry_45$__constructor__();
}

/**
 * Init comes before the constructor call site, so the object already has its data when that site
 * runs.
 */
SystemServiceRegistry$45() {
  $$robo$init();
  invokeConstructor(this);
}

@Override
public WifiScanner createService(ContextImpl ctx) {
  // The receiver and ctx both go through the cell 3 call site; a stored link error is rethrown on
  // each call.
  return invokeCreateService(this, ctx);
}

@Override
protected void $$robo$init() {
  // The null check runs init once per instance, unless invokeInit returned null.
  if (__robo_data__ == null) {
    __robo_data__ = invokeInit(this);
  }
}

@Override
public Object $$robo$getData() {
  return __robo_data__;
}

/**
 * Runs the original constructor body through a lazily bootstrapped call site.
 */
private static void invokeConstructor(SystemServiceRegistry$45 realObject) {
  // Cell 0 is linked once from the cell 1 bootstrap with the name, the site type
  // (SystemServiceRegistry$45)void, the cell 2 body handle and 0.
  Linkage linkage = Linkage.cells.get(0);
  if (linkage == null) {
    try {
      linkage = Linkage.keep(0, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
    } catch (LinkageError error) {
      // Caching the error means a failed link is never retried; each later call rethrows it.
      linkage = Linkage.keep(0, null, error);
    }
  }
  try {
    ((CallSite) linkage.get()).getTarget().invokeExact(realObject);
  } catch (Throwable t) {
    // Exceptions from the target reach the caller unchanged through pass.
    throw Linkage.pass(t);
  }
}

private static MethodHandle bootstrapHandle() {
  Linkage linkage = Linkage.cells.get(1);
  if (linkage == null) {
    try {
      // The bootstrap handle is shared by the constructor and createService sites, so a lookup
      // failure stored here fails both.
      linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
    } catch (ReflectiveOperationException e) {
      linkage = Linkage.keep(1, null, Linkage.failure(e));
    } catch (LinkageError error) {
      linkage = Linkage.keep(1, null, error);
    }
  }
  return (MethodHandle) linkage.get();
}

private static MethodType bootstrapType() {
  // Lookup, name, site type, target handle and int, in the order callSite passes them.
  return MethodType.methodType(CallSite.class, new Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class});
}

private static MethodType constructorType() {
  return MethodType.methodType(void.class, new Class<?>[] {SystemServiceRegistry$45.class});
}

private static MethodHandle constructorHandle() {
  Linkage linkage = Linkage.cells.get(2);
  if (linkage == null) {
    try {
      // With findSpecial the receiver is prepended, so () void becomes
      // (SystemServiceRegistry$45)void, the same as constructorType.
      linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(SystemServiceRegistry$45.class, "$$robo$$android_app_SystemServiceRegistry_45$__constructor__", noArgVoidType(), SystemServiceRegistry$45.class), null);
    } catch (ReflectiveOperationException e) {
      linkage = Linkage.keep(2, null, Linkage.failure(e));
    } catch (LinkageError error) {
      linkage = Linkage.keep(2, null, error);
    }
  }
  return (MethodHandle) linkage.get();
}

private static MethodType noArgVoidType() {
  return MethodType.methodType(void.class, new Class<?>[] {});
}

/**
 * Runs the original createService body through a lazily bootstrapped call site.
 */
private static WifiScanner invokeCreateService(SystemServiceRegistry$45 realObject,
    ContextImpl ctx) {
  Linkage linkage = Linkage.cells.get(3);
  if (linkage == null) {
    try {
      // The site type is (SystemServiceRegistry$45, ContextImpl)WifiScanner; callSite rejects a
      // target of any other type.
      linkage = Linkage.keep(3, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "createService", createServiceSiteType(), createServiceHandle(), 0), null);
    } catch (LinkageError error) {
      linkage = Linkage.keep(3, null, error);
    }
  }
  try {
    // invokeExact matches only when the argument and return types are exact, hence the WifiScanner
    // cast and the declared ContextImpl.
    return (WifiScanner) ((CallSite) linkage.get()).getTarget().invokeExact(realObject, ctx);
  } catch (Throwable t) {
    throw Linkage.pass(t);
  }
}

private static MethodType createServiceSiteType() {
  return MethodType.methodType(WifiScanner.class, new Class<?>[] {SystemServiceRegistry$45.class, ContextImpl.class});
}

private static MethodHandle createServiceHandle() {
  Linkage linkage = Linkage.cells.get(4);
  if (linkage == null) {
    try {
      // The handle type (ContextImpl)WifiScanner, with the receiver prepended by findSpecial,
      // equals createServiceSiteType.
      linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(SystemServiceRegistry$45.class, "$$robo$$android_app_SystemServiceRegistry_45$createService", createServiceType(), SystemServiceRegistry$45.class), null);
    } catch (ReflectiveOperationException e) {
      linkage = Linkage.keep(4, null, Linkage.failure(e));
    } catch (LinkageError error) {
      linkage = Linkage.keep(4, null, error);
    }
  }
  return (MethodHandle) linkage.get();
}

private static MethodType createServiceType() {
  return MethodType.methodType(WifiScanner.class, new Class<?>[] {ContextImpl.class});
}

private static Object invokeInit(SystemServiceRegistry$45 realObject) {
  Linkage linkage = Linkage.cells.get(5);
  if (linkage == null) {
    try {
      // Init uses the three-argument bootstrapInit from cell 6 with no target handle; its site
      // maps the object to an Object.
      linkage = Linkage.keep(5, Linkage.callSite(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
    } catch (LinkageError error) {
      linkage = Linkage.keep(5, null, error);
    }
  }
  try {
    // The (Object) cast is needed for invokeExact to match the site's return type.
    return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(realObject);
  } catch (Throwable t) {
    throw Linkage.pass(t);
  }
}

private static MethodHandle initBootstrapHandle() {
  Linkage linkage = Linkage.cells.get(6);
  if (linkage == null) {
    try {
      linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
    } catch (ReflectiveOperationException e) {
      linkage = Linkage.keep(6, null, Linkage.failure(e));
    } catch (LinkageError error) {
      linkage = Linkage.keep(6, null, error);
    }
  }
  return (MethodHandle) linkage.get();
}

private static MethodType initBootstrapType() {
  return MethodType.methodType(CallSite.class, new Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class});
}

private static MethodType initSiteType() {
  return MethodType.methodType(Object.class, new Class<?>[] {SystemServiceRegistry$45.class});
}

/**
 * Caches lazily linked call sites and method handles, or the error their linking raised.
 */
private static final class Linkage {
  /**
   * One slot per linked item, indexes 0 to 6; a slot goes from null to a Linkage once and then
   * stays.
   */
  static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);

  final Object value;
  final LinkageError error;

  Linkage(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
  }

  static Linkage keep(int index, Object value, LinkageError error) {
    Linkage linkage = new Linkage(value, error);
    // If another thread filled the slot first, its Linkage is returned and this one is dropped, so
    // all callers share one result.
    cells.compareAndSet(index, null, linkage);
    return cells.get(index);
  }

  Object get() {
    if (error != null) {
      // Throws the stored error on every call.
      throw error;
    } else {
      return value;
    }
  }

  /**
   * Invokes a bootstrap method and checks that it yields a call site of the requested type.
   */
  static Object callSite(MethodHandle bootstrap, Object... args) {
    try {
      Object value = bootstrap.invokeWithArguments(args);
      if (!(value instanceof CallSite)) {
        throw new ClassCastException();
      }
      // args[2] is the requested site type; both this check and the CallSite check raise
      // non-Errors, which the catch below wraps in BootstrapMethodError.
      if (!((CallSite) value).getTarget().type().equals(args[2])) {
        throw new WrongMethodTypeException();
      }
      return value;
    } catch (Error e) {
      // Errors are rethrown as is, so LinkageErrors reach the callers' catch blocks and get
      // cached.
      throw e;
    } catch (Throwable e) {
      throw new BootstrapMethodError(e);
    }
  }

  /**
   * Invokes a bootstrap method and converts its result to the requested constant type.
   */
  static Object constant(MethodHandle bootstrap, Object... args) {
    try {
      if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
        throw new BootstrapMethodError();
      }
      return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
    } catch (Error e) {
      throw e;
    } catch (Throwable e) {
      throw new BootstrapMethodError(e);
    }
  }

  /**
   * Maps a reflective lookup failure to the matching linkage error.
   */
  static LinkageError failure(ReflectiveOperationException t) {
    // An existing LinkageError cause is reused; otherwise IllegalAccessException,
    // NoSuchMethodException and NoSuchFieldException map to the matching Error, and anything else
    // becomes IncompatibleClassChangeError.
    if (t.getCause() instanceof LinkageError) {
      return (LinkageError) t.getCause();
    }
    LinkageError e = new IncompatibleClassChangeError(t.getMessage());
    if (t instanceof IllegalAccessException) {
      e = new IllegalAccessError(t.getMessage());
    }
    if (t instanceof NoSuchMethodException) {
      e = new NoSuchMethodError(t.getMessage());
    }
    if (t instanceof NoSuchFieldException) {
      e = new NoSuchFieldError(t.getMessage());
    }
    // The error's cause is the underlying cause if present, otherwise the reflective exception.
    e.initCause(t.getCause() == null ? t : t.getCause());
    return e;
  }

  /**
   * Generic trick to get the exception to be thrown directly
   */
  static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
    // The unchecked cast is erased, so a checked exception is thrown without wrapping; callers
    // write throw pass(t) so the compiler sees the branch end.
    throw (T) e;
  }
}
}
