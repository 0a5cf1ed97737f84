/*
 * Builds the PowerManager that SystemServiceRegistry caches for the power service, from the power
 * binder found through ServiceManager, the outer context and the main thread's handler. The
 * constructor and createService do not run their bodies directly. Each calls a call site
 * bootstrapped by InvokeDynamicSupport, which is given a handle to the $$robo$$-prefixed private
 * method holding the body. The nested Linkage class resolves each handle or call site once into
 * one of seven shared static cells, or stores the LinkageError raised while resolving it. The
 * initializing call site fills __robo_data__ before the constructor call site runs.
 */
package android.app;

import android.content.Context;
import android.os.IBinder;
import android.os.IPowerManager;
import android.os.PowerManager;
import android.os.ServiceManager;
import android.util.Log;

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
 * Gets the power service.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SystemServiceRegistry$28 extends SystemServiceRegistry.CachedServiceFetcher<PowerManager>
    implements ShadowedObject {
  /**
   * Set once by $$robo$init from the initializing call site and handed out by $$robo$getData;
   * transient, so Java serialization skips it.
   */
  public transient Object __robo_data__;

  private void $$robo$$android_app_SystemServiceRegistry_28$__constructor__() {}

  /**
   * Body reached through call site cell 3. If no power binder is registered, asInterface yields
   * null and Log.wtf reports it, but a PowerManager is still built around the null service instead
   * of throwing.
   */
  private final PowerManager $$robo$$android_app_SystemServiceRegistry_28$createService(ContextImpl reason) {
    IBinder b = ServiceManager.getService(Context.POWER_SERVICE);
    final IPowerManager service = IPowerManager.Stub.asInterface(b);
    if (service == null)  {
      Log.wtf("SystemServiceRegistry", "Failed to get power manager service.");
    }
    return new PowerManager(reason.getOuterContext(),
            service, reason.mMainThread.getHandler());
  }

  private void __constructor__() { $$robo$$android_app_SystemServiceRegistry_28$__constructor__(); }

  /**
   * $$robo$init must run first so __robo_data__ exists before the constructor call site is linked
   * and invoked.
   */
  SystemServiceRegistry$28() {
    $$robo$init();
    invokeConstructor(this);
  }

  @Override
  public PowerManager createService(ContextImpl reason) { return invokeCreateService(this, reason); }

  @Override
  protected void $$robo$init() {
    // The null check keeps a repeated call from replacing data that is already stored.
    if (__robo_data__ == null) {
      __robo_data__ = invokeInitializing(this);
    }
  }

  @Override
  public Object $$robo$getData() { return __robo_data__; }

  /**
   * Links cell 0 on first use, passing bindCallSite the lookup, the name __constructor__, the type
   * (SystemServiceRegistry$28)void, the target handle and 0. A LinkageError is cached too, so
   * every later construction rethrows it without relinking.
   */
  private static void invokeConstructor(SystemServiceRegistry$28 instance) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.cache(0, Linkage.bindCallSite(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorTargetHandle(), 0));
      } catch (LinkageError e) {
        linked = Linkage.cache(0, e);
      }
    }
    // invokeExact needs the call's own type to equal the site type; as a bare statement this call
    // is (SystemServiceRegistry$28)void. Whatever the target throws leaves unwrapped through
    // rethrow.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  /**
   * Cell 1 holds InvokeDynamicSupport.bootstrap; a ReflectiveOperationException is turned into a
   * LinkageError so get rethrows every failure in one form.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.cache(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()));
      } catch (ReflectiveOperationException e) {
        linked = Linkage.cache(1, Linkage.toLinkageError(e));
      } catch (LinkageError e) {
        linked = Linkage.cache(1, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] args = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
    return MethodType.methodType(CallSite.class, args);
  }

  private static MethodType constructorType() {
    Class<?>[] args = { SystemServiceRegistry$28.class };
    return MethodType.methodType(void.class, args);
  }

  /**
   * findSpecial binds the private body without virtual dispatch and adds the receiver as a first
   * parameter, so ()void becomes (SystemServiceRegistry$28)void, which equals constructorType.
   */
  private static MethodHandle constructorTargetHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.cache(2, MethodHandles.lookup().findSpecial(SystemServiceRegistry$28.class, "$$robo$$android_app_SystemServiceRegistry_28$__constructor__", constructorTargetType(), SystemServiceRegistry$28.class));
      } catch (ReflectiveOperationException e) {
        linked = Linkage.cache(2, Linkage.toLinkageError(e));
      } catch (LinkageError e) {
        linked = Linkage.cache(2, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorTargetType() {
    Class<?>[] args = {  };
    return MethodType.methodType(void.class, args);
  }

  /**
   * Uses cells 3 and 4 as invokeConstructor uses 0 and 2. Example: the target type
   * (ContextImpl)PowerManager gains the receiver and becomes (SystemServiceRegistry$28,
   * ContextImpl)PowerManager, which equals createServiceSiteType and passes bindCallSite's type
   * check.
   */
  private static PowerManager invokeCreateService(SystemServiceRegistry$28 instance, ContextImpl reason) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.cache(3, Linkage.bindCallSite(bootstrapHandle(), MethodHandles.lookup(), "createService", createServiceSiteType(), createServiceTargetHandle(), 0));
      } catch (LinkageError e) {
        linked = Linkage.cache(3, e);
      }
    }
    try {
      // The (PowerManager) cast sets the return type that invokeExact matches; dropping it would
      // type the call as returning Object and fail.
      return (PowerManager) ((CallSite) linked.get()).getTarget().invokeExact(instance, reason);
    } catch (Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static MethodType createServiceSiteType() {
    Class<?>[] args = { SystemServiceRegistry$28.class, ContextImpl.class };
    return MethodType.methodType(PowerManager.class, args);
  }

  private static MethodHandle createServiceTargetHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.cache(4, MethodHandles.lookup().findSpecial(SystemServiceRegistry$28.class, "$$robo$$android_app_SystemServiceRegistry_28$createService", createServiceTargetType(), SystemServiceRegistry$28.class));
      } catch (ReflectiveOperationException e) {
        linked = Linkage.cache(4, Linkage.toLinkageError(e));
      } catch (LinkageError e) {
        linked = Linkage.cache(4, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType createServiceTargetType() {
    Class<?>[] args = { ContextImpl.class };
    return MethodType.methodType(PowerManager.class, args);
  }

  /**
   * Cell 5 is linked through bootstrapInit with three arguments and no target handle; its result
   * becomes __robo_data__.
   */
  private static Object invokeInitializing(SystemServiceRegistry$28 instance) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.cache(5, Linkage.bindCallSite(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()));
      } catch (LinkageError e) {
        linked = Linkage.cache(5, e);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.cache(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()));
      } catch (ReflectiveOperationException e) {
        linked = Linkage.cache(6, Linkage.toLinkageError(e));
      } catch (LinkageError e) {
        linked = Linkage.cache(6, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] args = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, args);
  }

  private static MethodType initializingType() {
    Class<?>[] args = { SystemServiceRegistry$28.class };
    return MethodType.methodType(Object.class, args);
  }

  /**
   * Each cell starts null and, once set, keeps a value or a LinkageError for good.
   */
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage cache(int cell, Object value, LinkageError error) {
      // compareAndSet lets only the first writer fill a cell. A thread that loses the race reads
      // back the winner's Linkage, so all threads share one call site or one error.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    static Linkage cache(int cell, Object value) {
      return cache(cell, value, null);
    }

    static Linkage cache(int cell, LinkageError error) {
      return cache(cell, null, error);
    }

    Object get() {
      if (error != null) throw error;
      return value;
    }

    static Object bindCallSite(
        MethodHandle bootstrapMethod,
        Object... bootstrapArgs) {
      try {
        Object result = bootstrapMethod.invokeWithArguments(bootstrapArgs);
        // The bootstrap must return a CallSite whose target has the
        // requested method type (bootstrapArgs[2]).
        if (result instanceof CallSite) {
          CallSite cs = (CallSite) result;
          if (!(cs.getTarget().type().equals(bootstrapArgs[2]))) {
            throw new WrongMethodTypeException();
          }
        } else {
          throw new ClassCastException();
        }
        return result;
      } catch (Error e) {
        // Errors, LinkageErrors included, pass through as they are. Other throwables, such as the
        // two thrown above, are wrapped in BootstrapMethodError, which the callers catch and
        // cache.
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object bindConstant(
        MethodHandle bootstrapMethod,
        Object... bootstrapArgs) {
      try {
        if (bootstrapMethod.type().parameterCount() < 2
            || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)bootstrapArgs[2])
          .invoke(bootstrapMethod.invokeWithArguments(bootstrapArgs));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * An existing LinkageError cause is returned as is. Otherwise the checks run in order and the
     * last match wins over the IncompatibleClassChangeError default, e.g. NoSuchMethodException
     * from findSpecial becomes NoSuchMethodError with the same message.
     */
    static LinkageError toLinkageError(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        error = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(e.getMessage());
      }
      error.initCause(
          e.getCause() == null ? e : e.getCause());
      return error;
    }

    /**
     * The unchecked cast to T lets any Throwable, checked ones too, escape undeclared and
     * unwrapped; the RuntimeException return type only lets callers write throw rethrow(t).
     */
    static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
      throw (T) t;
    }
  }
}
