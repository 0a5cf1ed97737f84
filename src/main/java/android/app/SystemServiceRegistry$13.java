/*
 * Supplies a DevicePolicyManager for a context, with every call routed through lazily linked call
 * sites from Robolectric's InvokeDynamicSupport. Neither createService nor the constructor does
 * its work directly. Each hands the instance to a static helper that, on first use, builds a
 * CallSite around a private method holding the body, then invokes that site's current target. Each
 * linked site, handle or linking error is cached in the static Linkage.cells array, so all
 * instances share it. The constructor fills __robo_data__ through a separate bootstrapInit site
 * before its own body site runs.
 */
package android.app;

import android.app.admin.DevicePolicyManager;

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
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric "
        + "Shadow for it")
public class SystemServiceRegistry$13
    extends android.app.SystemServiceRegistry.CachedServiceFetcher<DevicePolicyManager>
    implements ShadowedObject {
  /**
   * Per-instance data produced by invokeInit; transient, so Java serialization skips it, and
   * assigned only while it is still null.
   */
  public transient Object __robo_data__;

  private void __constructor__() {
    $$robo$$android_app_SystemServiceRegistry_13$__constructor__();
  }

  /**
   * Has an empty body; constructorHandle binds cell 2's handle to this method, not to
   * __constructor__.
   */
  private void $$robo$$android_app_SystemServiceRegistry_13$__constructor__() {}

  @Override
  public DevicePolicyManager createService(ContextImpl ctx) {
    // Delegates to the call site in cell 3, which is linked by passing createServiceHandle to the
    // bootstrap method as the target.
    return invokeCreateService(this, ctx);
  }

  private final DevicePolicyManager $$robo$$android_app_SystemServiceRegistry_13$createService(
      ContextImpl ctx) {
    // Builds the manager from the context and the handler of its main thread; called through the
    // findSpecial handle cached in cell 4.
    return DevicePolicyManager.create(ctx, ctx.mMainThread.getHandler());
  }

  @Override
  protected void $$robo$init() {
    // The null check means a repeated call keeps the first result instead of invoking the init
    // site again.
    if (this.__robo_data__ == null) {
      this.__robo_data__ = invokeInit(this);
    }
  }

  @Override
  public java.lang.Object $$robo$getData() {
    return this.__robo_data__;
  }

  SystemServiceRegistry$13() {
    // Runs before invokeConstructor, so __robo_data__ is already set when the constructor call
    // site runs against this instance.
    $$robo$init();
    invokeConstructor(this);
  }

  /**
   * On first use this links cell 0. It fetches bootstrap() and constructorHandle(), which links
   * cells 1 and 2 if needed, and passes them to Linkage.site with the name, the type (taking this
   * class, returning void) and the int 0.
   */
  private static void invokeConstructor(SystemServiceRegistry$13 instance) {
    Linkage site = Linkage.cells.get(0);
    if (site == null) {
      try {
        site =
            Linkage.keep(
                0,
                Linkage.site(
                    bootstrap(),
                    MethodHandles.lookup(),
                    "__constructor__",
                    MethodType.methodType(void.class, SystemServiceRegistry$13.class),
                    constructorHandle(),
                    0),
                null);
      } catch (LinkageError err) {
        // Failures are cached too, including a LinkageError rethrown from cell 1 or 2. Every later
        // construction therefore rethrows the same error without linking again.
        site = Linkage.keep(0, null, err);
      }
    }
    try {
      ((CallSite) site.get()).getTarget().invokeExact(instance);
    } catch (Throwable e) {
      // pass rethrows any Throwable unchanged, checked ones included, and never returns normally,
      // so this throw is never reached.
      throw Linkage.pass(e);
    }
  }

  /**
   * Finds InvokeDynamicSupport.bootstrap with the signature (Lookup, String, MethodType,
   * MethodHandle, int) returning CallSite. A reflective lookup failure is turned into a
   * LinkageError by Linkage.failure before it is cached.
   */
  private static java.lang.invoke.MethodHandle bootstrap() {
    Linkage site = Linkage.cells.get(1);
    if (site == null) {
      try {
        site =
            Linkage.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(
                        InvokeDynamicSupport.class,
                        "bootstrap",
                        MethodType.methodType(
                            CallSite.class,
                            MethodHandles.Lookup.class,
                            String.class,
                            MethodType.class,
                            MethodHandle.class,
                            int.class)),
                null);
      } catch (ReflectiveOperationException ref) {
        site = Linkage.keep(1, null, Linkage.failure(ref));
      } catch (LinkageError err) {
        site = Linkage.keep(1, null, err);
      }
    }
    return (java.lang.invoke.MethodHandle) site.get();
  }

  /**
   * findSpecial, with this class as the special caller, binds straight to the private body method
   * without virtual dispatch. This works because the lookup is created inside this class.
   */
  private static MethodHandle constructorHandle() {
    Linkage site = Linkage.cells.get(2);
    if (site == null) {
      try {
        site =
            Linkage.keep(
                2,
                MethodHandles.lookup()
                    .findSpecial(
                        SystemServiceRegistry$13.class,
                        "$$robo$$android_app_SystemServiceRegistry_13$__constructor__",
                        MethodType.methodType(void.class),
                        SystemServiceRegistry$13.class),
                null);
      } catch (ReflectiveOperationException ref) {
        site = Linkage.keep(2, null, Linkage.failure(ref));
      } catch (LinkageError err) {
        site = Linkage.keep(2, null, err);
      }
    }
    return (MethodHandle) site.get();
  }

  private static DevicePolicyManager invokeCreateService(
      SystemServiceRegistry$13 instance, ContextImpl ctx) {
    // Follows the same steps as invokeConstructor. The site type (this class, ContextImpl)
    // returning DevicePolicyManager must equal the target's type exactly, or Linkage.site rejects
    // it.
    Linkage site = Linkage.cells.get(3);
    if (site == null) {
      try {
        site =
            Linkage.keep(
                3,
                Linkage.site(
                    bootstrap(),
                    MethodHandles.lookup(),
                    "createService",
                    MethodType.methodType(
                        DevicePolicyManager.class, SystemServiceRegistry$13.class, ContextImpl.class),
                    createServiceHandle(),
                    0),
                null);
      } catch (LinkageError err) {
        site = Linkage.keep(3, null, err);
      }
    }
    try {
      // The cast fixes the return type that invokeExact is called with. If it differed from the
      // site's type, the call would throw WrongMethodTypeException.
      return (DevicePolicyManager) ((CallSite) site.get()).getTarget().invokeExact(instance, ctx);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static MethodHandle createServiceHandle() {
    Linkage site = Linkage.cells.get(4);
    if (site == null) {
      try {
        site =
            Linkage.keep(
                4,
                MethodHandles.lookup()
                    .findSpecial(
                        SystemServiceRegistry$13.class,
                        "$$robo$$android_app_SystemServiceRegistry_13$createService",
                        MethodType.methodType(DevicePolicyManager.class, ContextImpl.class),
                        SystemServiceRegistry$13.class),
                null);
      } catch (ReflectiveOperationException ref) {
        site = Linkage.keep(4, null, Linkage.failure(ref));
      } catch (LinkageError err) {
        site = Linkage.keep(4, null, err);
      }
    }
    return (MethodHandle) site.get();
  }

  /**
   * Links cell 5 through bootstrapInit under the name initializing, with no handle or int
   * argument. The Object its target returns for this instance becomes __robo_data__.
   */
  private static java.lang.Object invokeInit(SystemServiceRegistry$13 instance) {
    Linkage site = Linkage.cells.get(5);
    if (site == null) {
      try {
        site =
            Linkage.keep(
                5,
                Linkage.site(
                    initBootstrap(),
                    MethodHandles.lookup(),
                    "initializing",
                    MethodType.methodType(java.lang.Object.class, SystemServiceRegistry$13.class)),
                null);
      } catch (LinkageError err) {
        site = Linkage.keep(5, null, err);
      }
    }
    try {
      return (java.lang.Object) ((CallSite) site.get()).getTarget().invokeExact(instance);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Resolves bootstrapInit with the shorter (Lookup, String, MethodType) signature that matches
   * the arguments given in invokeInit.
   */
  private static java.lang.invoke.MethodHandle initBootstrap() {
    Linkage site = Linkage.cells.get(6);
    if (site == null) {
      try {
        site =
            Linkage.keep(
                6,
                MethodHandles.lookup()
                    .findStatic(
                        InvokeDynamicSupport.class,
                        "bootstrapInit",
                        MethodType.methodType(
                            CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class)),
                null);
      } catch (ReflectiveOperationException ref) {
        site = Linkage.keep(6, null, Linkage.failure(ref));
      } catch (LinkageError err) {
        site = Linkage.keep(6, null, err);
      }
    }
    return (java.lang.invoke.MethodHandle) site.get();
  }

  /** Caches each linked call site or method handle by cell, or the error its linking raised. */
  private static final class Linkage {
    /**
     * Holds one slot per linkage. Slots 0 and 1 are the constructor site and bootstrap, 2 the
     * constructor handle, 3 and 4 the createService site and handle, and 5 and 6 the init site and
     * init bootstrap. Being static, the array is shared by all instances.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    /**
     * In every keep call shown, either value is given with a null error or value is null with an
     * error.
     */
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int idx, Object value, LinkageError error) {
      // compareAndSet lets only the first entry for a cell win. A thread that loses a race reads
      // the winner's entry below, so all threads use one site or one error.
      cells.compareAndSet(idx, null, new Linkage(value, error));
      return cells.get(idx);
    }

    /**
     * Rethrows the cached error on every call, so a failed link fails the same way each time and
     * is never retried.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * args[0] is the Lookup, args[1] the name and args[2] the expected MethodType; all args go to
     * the bootstrap unchanged.
     */
    static Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        // A non-CallSite result or a mismatched target type raises a RuntimeException. The catch
        // below wraps it in BootstrapMethodError, a LinkageError, which callers then cache.
        // Example: a target typed (Object)Object fails the equals check against an expected
        // (SystemServiceRegistry$13)Object.
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error err) {
        throw err;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Resolves a constant rather than a call site. The bootstrap must take at least two parameters
     * with a Lookup first. Its result goes through an identity handle of the class in args[2],
     * which casts it; a failed cast surfaces as BootstrapMethodError.
     */
    static Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        Object init = bootstrap.invokeWithArguments(args);
        return MethodHandles.identity((Class<?>) args[2]).invoke(init);
      } catch (Error err) {
        throw err;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Maps a reflective lookup failure to a LinkageError; a LinkageError cause is returned as it
     * is.
     */
    static LinkageError failure(ReflectiveOperationException ref) {
      if (ref.getCause() instanceof LinkageError) {
        return (LinkageError) ref.getCause();
      }
      // The later checks replace the default. NoSuchMethodException becomes NoSuchMethodError and
      // IllegalAccessException becomes IllegalAccessError, while anything else stays
      // IncompatibleClassChangeError; the message is kept in every case.
      LinkageError err = new IncompatibleClassChangeError(ref.getMessage());
      if (ref instanceof IllegalAccessException) {
        err = new IllegalAccessError(ref.getMessage());
      }
      if (ref instanceof java.lang.NoSuchMethodException) {
        err = new java.lang.NoSuchMethodError(ref.getMessage());
      }
      if (ref instanceof java.lang.NoSuchFieldException) {
        err = new java.lang.NoSuchFieldError(ref.getMessage());
      }
      // The cause is the underlying cause if there is one, else the exception itself, so the trace
      // still shows the lookup failure.
      err.initCause(ref.getCause() == null ? ref : ref.getCause());
      return err;
    }

    /**
     * The unchecked cast to T lets any Throwable leave a method that declares none; the return
     * type lets callers write throw pass(e).
     */
    static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
      throw (T) th;
    }
  }
}
