/*
 * Supplies a ConnectivityManager for the service registry, built from the connectivity binder that
 * ServiceManager returns. Both construction and createService are routed through call sites that
 * Robolectric's InvokeDynamicSupport bootstraps, so the test runtime decides what actually runs.
 * The constructor first fills __robo_data__ through the "initializing" site, then dispatches the
 * empty constructor body through its own site. createService dispatches its real body the same
 * way. Each site, bootstrap handle and direct handle is linked once and kept in a slot of
 * Linkage.cells for reuse, and a failed link is kept too and rethrown every time.
 */
package android.app;

import android.content.Context;
import android.net.IConnectivityManager;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.MethodHandles;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/** Class interception wrapper */
@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for"
        + " it")
public class SystemServiceRegistry$11
    extends android.app.SystemServiceRegistry.StaticOuterContextServiceFetcher<android.net.ConnectivityManager>
    implements ShadowedObject {
  /**
   * Per-instance data from the "initializing" call site; transient so Java serialization skips it,
   * and set at most once by $$robo$init while still null.
   */
  public transient java.lang.Object __robo_data__;

  /**
   * constructorHandle binds this body by its exact name, so renaming it breaks linking of slot 2.
   */
  private void $$robo$$android_app_SystemServiceRegistry_11$__constructor__() {}

  /**
   * Direct body of createService, reached through the handle in slot 4 and whatever target the
   * bootstrap installs at the createService site.
   */
  private final android.net.ConnectivityManager $$robo$$android_app_SystemServiceRegistry_11$createService(
      android.content.Context ctx) {
    // Looks the binder up under the Context.CONNECTIVITY_SERVICE name in the platform service
    // table.
    android.os.IBinder b = android.os.ServiceManager.getService(Context.CONNECTIVITY_SERVICE);
    // Turns the raw binder into the IConnectivityManager interface the manager is built on.
    android.net.IConnectivityManager service = IConnectivityManager.Stub.asInterface(b);
    return new android.net.ConnectivityManager(ctx, service);
  }

  private void __constructor__() {
    $$robo$$android_app_SystemServiceRegistry_11$__constructor__();
  }

  /**
   * $$robo$init must run before constructorSite so the instance data already exists when the
   * constructor site's target runs.
   */
  SystemServiceRegistry$11() {
    $$robo$init();
    constructorSite(this);
  }

  @Override
  public android.net.ConnectivityManager createService(android.content.Context ctx) {
    // Goes through the linked site rather than calling the body, so the target chosen by
    // InvokeDynamicSupport.bootstrap decides the result.
    return createServiceSite(this, ctx);
  }

  @Override
  protected void $$robo$init() {
    // The null check keeps the first value, so a repeated call does not run the initializing site
    // again.
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * On first use, links slot 0 by passing bootstrap the lookup, the name "__constructor__", the
   * type (SystemServiceRegistry$11)void, the direct handle to the empty body and a trailing int.
   * It then invokes the cached site's current target with this instance.
   */
  private static void constructorSite(SystemServiceRegistry$11 self) {
    Linkage cached = Linkage.cells.get(0);
    if (cached == null) {
      try {
        cached =
            Linkage.keep(
                0,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "__constructor__",
                    constructorType(),
                    constructorHandle(),
                    0),
                null);
      } catch (LinkageError err) {
        // A LinkageError from bootstrapping is cached in slot 0, so every later construction
        // rethrows that same error instead of retrying.
        cached = Linkage.keep(0, null, err);
      }
    }

    try {
      java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) cached.get();
      java.lang.invoke.MethodHandle handle = site.getTarget();
      // invokeExact requires the call's static type to be exactly (SystemServiceRegistry$11)void,
      // which matches constructorType.
      handle.invokeExact(self);
    } catch (Throwable t) {
      // pass rethrows t unchanged, including checked exceptions; the throw statement only tells
      // Java that control ends here.
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Resolves InvokeDynamicSupport.bootstrap as a static handle of type (Lookup, String,
   * MethodType, MethodHandle, int)CallSite and caches it in slot 1. Both the constructor site and
   * the createService site share it.
   */
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    Linkage cached = Linkage.cells.get(1);
    if (cached == null) {
      try {
        cached =
            Linkage.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                null);
      } catch (ReflectiveOperationException e) {
        // failure turns reflective exceptions into the matching LinkageError, so a missing
        // bootstrap method surfaces as NoSuchMethodError and is cached like any other link error.
        cached = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError err) {
        cached = Linkage.keep(1, null, err);
      }
    }
    // get throws the cached error if linking failed; otherwise it returns the handle.
    return (java.lang.invoke.MethodHandle) cached.get();
  }

  private static java.lang.invoke.MethodType bootstrapType() {
    java.lang.Class<?>[] types =
        new java.lang.Class<?>[] {
          java.lang.invoke.MethodHandles.Lookup.class,
          java.lang.String.class,
          java.lang.invoke.MethodType.class,
          java.lang.invoke.MethodHandle.class,
          int.class
        };
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, types);
  }

  private static java.lang.invoke.MethodType constructorType() {
    java.lang.Class<?>[] types =
        new java.lang.Class<?>[] {android.app.SystemServiceRegistry$11.class};
    return java.lang.invoke.MethodType.methodType(void.class, types);
  }

  /**
   * findSpecial with this class as caller binds the private body without virtual dispatch. The
   * lookup is created inside this class, which gives it private access.
   */
  private static java.lang.invoke.MethodHandle constructorHandle() {
    Linkage cached = Linkage.cells.get(2);
    if (cached == null) {
      try {
        cached =
            Linkage.keep(
                2,
                MethodHandles.lookup()
                    .findSpecial(
                        android.app.SystemServiceRegistry$11.class,
                        "$$robo$$android_app_SystemServiceRegistry_11$__constructor__",
                        noArgVoidType(),
                        android.app.SystemServiceRegistry$11.class),
                null);
      } catch (ReflectiveOperationException e) {
        cached = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError err) {
        cached = Linkage.keep(2, null, err);
      }
    }
    return (java.lang.invoke.MethodHandle) cached.get();
  }

  private static java.lang.invoke.MethodType noArgVoidType() {
    java.lang.Class<?>[] types = new java.lang.Class<?>[] {};
    return java.lang.invoke.MethodType.methodType(void.class, types);
  }

  /**
   * Links slot 3 in the same way, using site type (SystemServiceRegistry$11,
   * Context)ConnectivityManager and the body handle from slot 4.
   */
  private static android.net.ConnectivityManager createServiceSite(SystemServiceRegistry$11 self, android.content.Context ctx) {
    Linkage cached = Linkage.cells.get(3);
    if (cached == null) {
      try {
        cached =
            Linkage.keep(
                3,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "createService",
                    createServiceSiteType(),
                    createServiceHandle(),
                    0),
                null);
      } catch (LinkageError err) {
        cached = Linkage.keep(3, null, err);
      }
    }

    try {
      java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) cached.get();
      java.lang.invoke.MethodHandle handle = site.getTarget();
      // The cast is needed because invokeExact's return type must match the site type exactly.
      return (android.net.ConnectivityManager) handle.invokeExact(self, ctx);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * The site type lists the receiver first; createServiceType below leaves it out because
   * findSpecial adds the receiver itself.
   */
  private static java.lang.invoke.MethodType createServiceSiteType() {
    java.lang.Class<?>[] types =
        new java.lang.Class<?>[] {android.app.SystemServiceRegistry$11.class, android.content.Context.class};
    return java.lang.invoke.MethodType.methodType(android.net.ConnectivityManager.class, types);
  }

  private static java.lang.invoke.MethodHandle createServiceHandle() {
    Linkage cached = Linkage.cells.get(4);
    if (cached == null) {
      try {
        cached =
            Linkage.keep(
                4,
                MethodHandles.lookup()
                    .findSpecial(
                        android.app.SystemServiceRegistry$11.class,
                        "$$robo$$android_app_SystemServiceRegistry_11$createService",
                        createServiceType(),
                        android.app.SystemServiceRegistry$11.class),
                null);
      } catch (ReflectiveOperationException e) {
        cached = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError err) {
        cached = Linkage.keep(4, null, err);
      }
    }
    return (java.lang.invoke.MethodHandle) cached.get();
  }

  private static java.lang.invoke.MethodType createServiceType() {
    java.lang.Class<?>[] types =
        new java.lang.Class<?>[] {android.content.Context.class};
    return java.lang.invoke.MethodType.methodType(android.net.ConnectivityManager.class, types);
  }

  /**
   * Links slot 5 with InvokeDynamicSupport.bootstrapInit under the name "initializing" and type
   * (SystemServiceRegistry$11)Object, passing only the three arguments that bootstrapInitType
   * declares.
   */
  private static java.lang.Object initSite(SystemServiceRegistry$11 self) {
    Linkage cached = Linkage.cells.get(5);
    if (cached == null) {
      try {
        cached =
            Linkage.keep(
                5,
                Linkage.site(
                    bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
                null);
      } catch (LinkageError err) {
        cached = Linkage.keep(5, null, err);
      }
    }

    try {
      java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) cached.get();
      java.lang.invoke.MethodHandle handle = site.getTarget();
      return (java.lang.Object) handle.invokeExact(self);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
    Linkage cached = Linkage.cells.get(6);
    if (cached == null) {
      try {
        cached =
            Linkage.keep(
                6,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
                null);
      } catch (ReflectiveOperationException e) {
        cached = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError err) {
        cached = Linkage.keep(6, null, err);
      }
    }
    return (java.lang.invoke.MethodHandle) cached.get();
  }

  private static java.lang.invoke.MethodType bootstrapInitType() {
    java.lang.Class<?>[] types =
        new java.lang.Class<?>[] {
          java.lang.invoke.MethodHandles.Lookup.class,
          java.lang.String.class,
          java.lang.invoke.MethodType.class
        };
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, types);
  }

  private static java.lang.invoke.MethodType initSiteType() {
    java.lang.Class<?>[] types = new java.lang.Class<?>[] {android.app.SystemServiceRegistry$11.class};
    return java.lang.invoke.MethodType.methodType(java.lang.Object.class, types);
  }

  /**
   * Thread-safe slot cache of linked values. Slots 0 to 6 hold, in order: the constructor site,
   * the bootstrap handle, the constructor body handle, the createService site, its body handle,
   * the initializing site and the bootstrapInit handle.
   */
  private static final class Linkage {
    /**
     * Seven slots, one per cached item; any index outside 0 to 6 throws IndexOutOfBoundsException.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
        new java.util.concurrent.atomic.AtomicReferenceArray<>(7);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet stores only into an empty slot. If two threads link at once, the first stored
     * Linkage wins and both callers return it, and the other result is dropped.
     */
    static Linkage keep(int n, Object value, LinkageError error) {
      cells.compareAndSet(n, null, new Linkage(value, error));
      return Linkage.cells.get(n);
    }

    /**
     * Callers here set value or error, never both, so a stored error is rethrown on every call.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * arguments[2] is the expected MethodType. A target of another type raises
     * WrongMethodTypeException and a non-CallSite result raises ClassCastException, and both are
     * wrapped in BootstrapMethodError.
     */
    static Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
      try {
        Object callsite = bootstrap.invokeWithArguments(arguments);
        if (callsite instanceof java.lang.invoke.CallSite) {
          java.lang.invoke.CallSite cs = (java.lang.invoke.CallSite) callsite;
          if (cs.getTarget().type().equals(arguments[2])) {
            return callsite;
          } else {
            throw new java.lang.invoke.WrongMethodTypeException();
          }
        } else {
          throw new java.lang.ClassCastException();
        }
      } catch (Error error) {
        // Errors such as a LinkageError from the bootstrap pass through unwrapped.
        throw (error);
      } catch (java.lang.Throwable t) {
        throw new java.lang.BootstrapMethodError(t);
      }
    }

    static Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
          throw new java.lang.BootstrapMethodError();
        }
        java.lang.invoke.MethodHandle identity =
            java.lang.invoke.MethodHandles.identity((java.lang.Class) arguments[2]);
        return (Object) identity.invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw (error);
      } catch (java.lang.Throwable t) {
        throw new java.lang.BootstrapMethodError(t);
      }
    }

    /**
     * A LinkageError cause is returned as is. Otherwise IllegalAccessException becomes
     * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException
     * becomes NoSuchFieldError, and any other exception becomes IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      } else {
        LinkageError err = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof java.lang.IllegalAccessException) {
          err = new IllegalAccessError(e.getMessage());
        }
        if (e instanceof java.lang.NoSuchMethodException) {
          err = new NoSuchMethodError(e.getMessage());
        }
        if (e instanceof java.lang.NoSuchFieldException) {
          err = new NoSuchFieldError(e.getMessage());
        }
        // The cause is the original cause when there is one, else the exception itself. For
        // example, a bare NoSuchMethodException yields a NoSuchMethodError caused by it.
        err.initCause(e.getCause() == null ? e : e.getCause());
        return err;
      }
    }

    /**
     * T is inferred as RuntimeException at each call and the cast is erased, so any Throwable,
     * checked or not, is rethrown unchanged.
     */
    @java.lang.SuppressWarnings({"unchecked", "TypeParameterUnusedInFormals"})
    static <T extends java.lang.Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }
}
