/*
 * Supplies a DownloadManager for a context, built from its content resolver and package name, with
 * calls routed through lazily linked call sites from Robolectric's InvokeDynamicSupport. The
 * constructor and createService each pass the instance to a static helper. On first use the helper
 * asks a bootstrap method for a CallSite wrapping a private body method, then invokes its target.
 * Sites, handles and linking errors live in the static Linkage.cells array, shared by all
 * instances. Construction first fills __robo_data__ via a bootstrapInit site, then runs the
 * constructor site.
 */
package android.app;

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
public class SystemServiceRegistry$14
    extends android.app.SystemServiceRegistry.CachedServiceFetcher<DownloadManager>
    implements ShadowedObject {
  /**
   * Instance data set once by $$robo$init from the init call site; transient, so serialization
   * leaves it out.
   */
  public transient Object __robo_data__;

  private void __constructor__() {
    $$robo$$android_app_SystemServiceRegistry_14$__constructor__();
  }

  /**
   * Has an empty body; the handle in cell 2 is bound to this method through findSpecial.
   */
  private void $$robo$$android_app_SystemServiceRegistry_14$__constructor__() {}

  @Override
  public DownloadManager createService(ContextImpl ctx) {
    // Delegates to the call site in cell 3; the body below is reached only through its linked
    // target.
    return invokeCreateService(this, ctx);
  }

  private final DownloadManager $$robo$$android_app_SystemServiceRegistry_14$createService(
      ContextImpl ctx) {
    // Creates a new DownloadManager on each call, using the context's content resolver and package
    // name.
    return new DownloadManager(ctx.getContentResolver(), ctx.getPackageName());
  }

  @Override
  protected void $$robo$init() {
    // Guards against a second init: once set, the data is never replaced.
    if (this.__robo_data__ == null) {
      this.__robo_data__ = invokeInit(this);
    }
  }

  @Override
  public java.lang.Object $$robo$getData() {
    return this.__robo_data__;
  }

  SystemServiceRegistry$14() {
    // Init comes first, so the data exists before the constructor call site runs on this instance.
    $$robo$init();
    invokeConstructor(this);
  }

  /**
   * Cell 0 is linked once. Linking fetches the bootstrap from cell 1 and the body handle from cell
   * 2, then checks that the returned site's target has type (SystemServiceRegistry$14) returning
   * void.
   */
  private static void invokeConstructor(SystemServiceRegistry$14 instance) {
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
                    MethodType.methodType(void.class, SystemServiceRegistry$14.class),
                    constructorHandle(),
                    0),
                null);
      } catch (LinkageError err) {
        // The error is stored in cell 0, so every later construction rethrows it instead of
        // relinking.
        site = Linkage.keep(0, null, err);
      }
    }
    try {
      ((CallSite) site.get()).getTarget().invokeExact(instance);
    } catch (Throwable e) {
      // Rethrows the target's Throwable as is, checked or not; pass never returns.
      throw Linkage.pass(e);
    }
  }

  /**
   * Looks up InvokeDynamicSupport.bootstrap, which takes a Lookup, name, type, handle and int and
   * returns a CallSite. A lookup exception is first converted into a LinkageError.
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
   * findSpecial needs this class as both the lookup's class and the special caller to reach the
   * private method without virtual dispatch.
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
                        SystemServiceRegistry$14.class,
                        "$$robo$$android_app_SystemServiceRegistry_14$__constructor__",
                        MethodType.methodType(void.class),
                        SystemServiceRegistry$14.class),
                null);
      } catch (ReflectiveOperationException ref) {
        site = Linkage.keep(2, null, Linkage.failure(ref));
      } catch (LinkageError err) {
        site = Linkage.keep(2, null, err);
      }
    }
    return (MethodHandle) site.get();
  }

  /**
   * Links cell 3 like cell 0, but with the name createService and the type (this class,
   * ContextImpl) returning DownloadManager, which the target must match exactly.
   */
  private static DownloadManager invokeCreateService(
      SystemServiceRegistry$14 instance, ContextImpl ctx) {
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
                        DownloadManager.class, SystemServiceRegistry$14.class, ContextImpl.class),
                    createServiceHandle(),
                    0),
                null);
      } catch (LinkageError err) {
        site = Linkage.keep(3, null, err);
      }
    }
    try {
      // The cast makes invokeExact's return type DownloadManager, matching the site type;
      // otherwise WrongMethodTypeException is thrown.
      return (DownloadManager) ((CallSite) site.get()).getTarget().invokeExact(instance, ctx);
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
                        SystemServiceRegistry$14.class,
                        "$$robo$$android_app_SystemServiceRegistry_14$createService",
                        MethodType.methodType(DownloadManager.class, ContextImpl.class),
                        SystemServiceRegistry$14.class),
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
   * Cell 5 uses bootstrapInit with only the name initializing and the type (this class) returning
   * Object; its target's result becomes the instance data.
   */
  private static java.lang.Object invokeInit(SystemServiceRegistry$14 instance) {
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
                    MethodType.methodType(java.lang.Object.class, SystemServiceRegistry$14.class)),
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
   * Resolves bootstrapInit with three parameters, matching the three arguments invokeInit
   * supplies.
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
     * Seven slots, one per linkage used in this class: constructor site 0, bootstrap 1,
     * constructor handle 2, createService site 3, its handle 4, init site 5 and init bootstrap 6.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    /**
     * Holds either a linked result or, with a null value, the error its linking raised.
     */
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int idx, Object value, LinkageError error) {
      // Only the first entry stored for a cell survives. A racing thread's entry is dropped, and
      // that thread reads back the stored one.
      cells.compareAndSet(idx, null, new Linkage(value, error));
      return cells.get(idx);
    }

    /**
     * Throws the cached error each time, so one failed link makes every later use of that cell
     * fail identically.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * The expected MethodType sits at args[2], after the Lookup and the name; it is compared with
     * the returned site's target type.
     */
    static Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        // Both rejections throw RuntimeExceptions, which become BootstrapMethodError below.
        // Example: a site of type (Object)void for expected (SystemServiceRegistry$14)void fails
        // the equals check.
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
     * Checks that the bootstrap takes at least two parameters with a Lookup first, invokes it,
     * then converts the result to the class in args[2] through an identity handle. A wrong type
     * ends up as BootstrapMethodError.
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
     * A LinkageError cause is returned directly; other failures get a new error carrying the same
     * message.
     */
    static LinkageError failure(ReflectiveOperationException ref) {
      if (ref.getCause() instanceof LinkageError) {
        return (LinkageError) ref.getCause();
      }
      // Each later match overrides this default, so NoSuchFieldException becomes NoSuchFieldError,
      // while an unmatched type stays IncompatibleClassChangeError.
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
      // Chains the underlying cause, or the exception itself when there is none.
      err.initCause(ref.getCause() == null ? ref : ref.getCause());
      return err;
    }

    /**
     * Throws th through an unchecked cast to T, so checked exceptions escape undeclared.
     */
    static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
      throw (T) th;
    }
  }
}
