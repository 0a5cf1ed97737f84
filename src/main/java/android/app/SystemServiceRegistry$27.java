/*
 * Supplies the NsdManager for a ContextImpl. createService goes through a call site that is linked
 * once to the private builder, which looks up the binder registered as servicediscovery, wraps it
 * as an INsdManager and pairs it with the outer context. Construction runs the linked init step
 * first and then the linked empty constructor body. Call sites, bootstrap handles and target
 * handles are each cached in a fixed slot of Linkage.cells on first use. A cached link failure is
 * rethrown on every later use.
 */
package android.app;

import android.net.nsd.INsdManager;
import android.net.nsd.NsdManager;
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

@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SystemServiceRegistry$27 extends SystemServiceRegistry.CachedServiceFetcher<NsdManager>
    implements ShadowedObject {
  public transient Object __robo_data__;

  @Override
  public android.net.nsd.NsdManager createService(final ContextImpl ctx) {
    // Goes through slot 3's call site, so the result is whatever its linked target returns.
    return createSite(this, ctx);
  }

  private void $$robo$$android_app_SystemServiceRegistry_27$__constructor__() {}

  private final NsdManager $$robo$$android_app_SystemServiceRegistry_27$createService(final ContextImpl ctx) {
    // Fetches the raw binder that ServiceManager has registered under the name servicediscovery.
    IBinder b = ServiceManager.getService("servicediscovery");
    // Stub.asInterface gives the INsdManager view of that binder, which the manager calls through.
    INsdManager service = INsdManager.Stub.asInterface(b);
    return new NsdManager(ctx.getOuterContext(), service);
  }

  private void __constructor__() {
    $$robo$$android_app_SystemServiceRegistry_27$__constructor__();
  }


  /**
   * The init data is created before the constructor site runs, so the linked body sees
   * __robo_data__ already set.
   */
  SystemServiceRegistry$27() {
    $$robo$init();
    constructorSite(this);
  }

  @Override
  protected void $$robo$init() {
    // Skips initSite when data is already present, so each instance keeps a single data object.
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static void constructorSite(final SystemServiceRegistry$27 instance) {
    // Slot 0 is linked with the name __constructor__ and the type (SystemServiceRegistry$27)void,
    // and its target is the handle in slot 2.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                0,
                Linkage.site(
                    bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0),
                null);
      } catch (LinkageError e) {
        // Caching the error means the bootstrap is attempted once, and later constructions fail
        // fast with the same LinkageError.
        linked = Linkage.keep(0, null, e);
      }
    }
    // No cast is needed because the exact type here has a void return and one receiver argument.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // The bootstrap handle type (Lookup, String, MethodType, MethodHandle, int)CallSite must match
    // InvokeDynamicSupport.bootstrap exactly.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrap",
                        bootstrapType()),
                null);
      } catch (ReflectiveOperationException e) {
        // findStatic failures are reflective exceptions, and failure converts them into a
        // LinkageError that can be cached.
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(
        CallSite.class,
        new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});
  }

  private static MethodType constructorSiteType() {
    return MethodType.methodType(void.class, new Class<?>[] {SystemServiceRegistry$27.class});
  }

  private static MethodHandle constructorHandle() {
    // Binds the private empty constructor body to this exact class through findSpecial. The
    // receiver becomes its first parameter.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                2,
                MethodHandles.lookup()
                    .findSpecial(SystemServiceRegistry$27.class, "$$robo$$android_app_SystemServiceRegistry_27$__constructor__", noArgVoidType(),
                        SystemServiceRegistry$27.class),
                null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType noArgVoidType() {
    return MethodType.methodType(void.class, new Class<?>[] {});
  }

  private static android.net.nsd.NsdManager createSite(final SystemServiceRegistry$27 instance, final ContextImpl ctx) {
    // The createService site gets the trailing extras, the handle from slot 4 and the int 0, which
    // bootstrapType declares as its last two parameters.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                3,
                Linkage.site(
                    bootstrapHandle(), MethodHandles.lookup(), "createService", createSiteType(), createHandle(), 0),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(3, null, e);
      }
    }
    try {
      // The cast to NsdManager makes the call's exact type (SystemServiceRegistry$27,
      // ContextImpl)NsdManager, which matches createSiteType.
      return (android.net.nsd.NsdManager) ((CallSite) linked.get()).getTarget().invokeExact(instance, ctx);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType createSiteType() {
    return MethodType.methodType(
        android.net.nsd.NsdManager.class,
        new Class<?>[] {SystemServiceRegistry$27.class, ContextImpl.class});
  }

  private static MethodHandle createHandle() {
    // The handle declared as (ContextImpl)NsdManager gains the receiver, so its type equals
    // createSiteType and passes the check in Linkage.site.
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                4,
                MethodHandles.lookup()
                    .findSpecial(SystemServiceRegistry$27.class, "$$robo$$android_app_SystemServiceRegistry_27$createService", createHandleType(),
                        SystemServiceRegistry$27.class),
                null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType createHandleType() {
    return MethodType.methodType(
        android.net.nsd.NsdManager.class,
        new Class<?>[] {ContextImpl.class});
  }

  private static Object initSite(final SystemServiceRegistry$27 instance) {
    // The init site is bootstrapped through bootstrapInit with only three arguments, and args[2]
    // is initSiteType, (SystemServiceRegistry$27)Object.
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                5,
                Linkage.site(
                    initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
                null);
      } catch (LinkageError e) {
        linked = Linkage.keep(5, null, e);
      }
    }
    try {
      // The Object cast is required so that the exact invocation type matches initSiteType's
      // return type.
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    // bootstrapInit must have the type (Lookup, String, MethodType)CallSite, or findStatic fails
    // and the error is cached in slot 6.
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                6,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                        initBootstrapType()),
                null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType initBootstrapType() {
    return MethodType.methodType(
        CallSite.class,
        new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  private static MethodType initSiteType() {
    return MethodType.methodType(Object.class, new Class<?>[] {SystemServiceRegistry$27.class});
  }

  private static final class Linkage {
    /**
     * Static and shared by all instances. Seven slots cover the three call sites, two bootstrap
     * handles and two target handles.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only a null slot is written, so a later success never replaces a cached error, and a
     * repeated link attempt never replaces a stored handle.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * Rethrows the stored error on every call, so a slot that failed to link fails the same way
     * each time.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Both checks throw inside the try block, so their ClassCastException or
     * WrongMethodTypeException is wrapped in BootstrapMethodError, while Errors from the bootstrap
     * pass through unchanged.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * If the reflective exception already wraps a LinkageError, that error is returned. Otherwise
     * its kind picks the error class, for example IllegalAccessException becomes
     * IllegalAccessError, and the fallback is IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError) cause.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) {
        error = new IllegalAccessError(cause.getMessage());
      }
      if (cause instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(cause.getMessage());
      }
      if (cause instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(cause.getMessage());
      }
      // Keeps the deepest cause available, falling back to the reflective exception itself.
      error.initCause(cause.getCause() == null ? cause : cause.getCause());
      return error;
    }

    /**
     * Rethrows the given Throwable unchanged; the generic cast only lets it pass the compiler's
     * check for checked exceptions.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
