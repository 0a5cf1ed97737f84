/*
 * Supplies a CountryDetector for the service registry by wrapping the binder that ServiceManager
 * returns for "country_detector". Construction and createService are both dispatched through call
 * sites bootstrapped by Robolectric's InvokeDynamicSupport. Construction first stores per-instance
 * data from the "initializing" site, then runs the constructor site. createService takes no
 * argument and goes through its own site, whose target decides which detector is returned. Linked
 * sites and handles live in the seven slots of Linkage.cells, filled once on first use, and a
 * failed link is stored and rethrown on each later call.
 */
package android.app;

import android.location.ICountryDetector;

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
public class SystemServiceRegistry$12
    extends android.app.SystemServiceRegistry.StaticServiceFetcher<android.location.CountryDetector>
    implements ShadowedObject {
  /**
   * Filled from the "initializing" site on construction and returned by $$robo$getData; transient,
   * so Java serialization leaves it out.
   */
  public transient java.lang.Object __robo_data__;

  /**
   * Bound by exact name in constructorHandle, slot 2.
   */
  private void $$robo$$android_app_SystemServiceRegistry_12$__constructor__() {}

  /**
   * Direct body of createService, reached through the handle in slot 4 and whatever target the
   * bootstrap installs at the createService site.
   */
  private final android.location.CountryDetector $$robo$$android_app_SystemServiceRegistry_12$createService() {
    // Fetches the binder registered under the "country_detector" name.
    android.os.IBinder b = android.os.ServiceManager.getService("country_detector");
    // Stub.asInterface adapts the binder to ICountryDetector before the detector wraps it.
    return new android.location.CountryDetector(ICountryDetector.Stub.asInterface(b));
  }

  private void __constructor__() {
    $$robo$$android_app_SystemServiceRegistry_12$__constructor__();
  }

  /**
   * The instance data is set before the constructor site runs, so its target can already read it.
   */
  SystemServiceRegistry$12() {
    $$robo$init();
    constructorSite(this);
  }

  @Override
  public android.location.CountryDetector createService() {
    // Delegates to the linked site, so InvokeDynamicSupport's chosen target, not necessarily the
    // body above, produces the detector.
    return createServiceSite(this);
  }

  @Override
  protected void $$robo$init() {
    // Leaves an existing value untouched; only the first call runs the initializing site.
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Links slot 0 once: bootstrap gets the lookup, "__constructor__", the type
   * (SystemServiceRegistry$12)void, the empty-body handle and a trailing int. Each construction
   * then invokes the site's current target with the new instance.
   */
  private static void constructorSite(SystemServiceRegistry$12 self) {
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
        // The error is stored in slot 0 and thrown again by cached.get on this and every later
        // construction.
        cached = Linkage.keep(0, null, err);
      }
    }

    try {
      java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) cached.get();
      java.lang.invoke.MethodHandle handle = site.getTarget();
      // The exact call type (SystemServiceRegistry$12)void must match the site, or invokeExact
      // throws WrongMethodTypeException.
      handle.invokeExact(self);
    } catch (Throwable t) {
      // Checked throwables from the target escape unwrapped through pass.
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Slot 1 caches the static handle to InvokeDynamicSupport.bootstrap, typed (Lookup, String,
   * MethodType, MethodHandle, int)CallSite and shared by slots 0 and 3.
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
        // Turns a reflective failure into its LinkageError form, for example
        // IllegalAccessException into IllegalAccessError, and caches that error.
        cached = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError err) {
        cached = Linkage.keep(1, null, err);
      }
    }
    // Throws the cached error when linking failed; otherwise returns the handle.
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
        new java.lang.Class<?>[] {android.app.SystemServiceRegistry$12.class};
    return java.lang.invoke.MethodType.methodType(void.class, types);
  }

  /**
   * findSpecial, called with a lookup made inside this class, reaches the private body and binds
   * it without virtual dispatch; the result is cached in slot 2.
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
                        android.app.SystemServiceRegistry$12.class,
                        "$$robo$$android_app_SystemServiceRegistry_12$__constructor__",
                        noArgVoidType(),
                        android.app.SystemServiceRegistry$12.class),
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
   * Same linking as constructorSite but in slot 3, using site type
   * (SystemServiceRegistry$12)CountryDetector and the body handle from slot 4.
   */
  private static android.location.CountryDetector createServiceSite(SystemServiceRegistry$12 self) {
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
      // The cast keeps the call's return type equal to the site type, which invokeExact requires.
      return (android.location.CountryDetector) handle.invokeExact(self);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Only the receiver appears here because this createService takes no arguments;
   * createServiceType omits even that, since findSpecial prepends it.
   */
  private static java.lang.invoke.MethodType createServiceSiteType() {
    java.lang.Class<?>[] types =
        new java.lang.Class<?>[] {android.app.SystemServiceRegistry$12.class};
    return java.lang.invoke.MethodType.methodType(android.location.CountryDetector.class, types);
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
                        android.app.SystemServiceRegistry$12.class,
                        "$$robo$$android_app_SystemServiceRegistry_12$createService",
                        createServiceType(),
                        android.app.SystemServiceRegistry$12.class),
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
    java.lang.Class<?>[] types = new java.lang.Class<?>[] {};
    return java.lang.invoke.MethodType.methodType(android.location.CountryDetector.class, types);
  }

  /**
   * Slot 5 holds the "initializing" site built by bootstrapInit with type
   * (SystemServiceRegistry$12)Object; whatever its target returns becomes __robo_data__.
   */
  private static java.lang.Object initSite(SystemServiceRegistry$12 self) {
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

  /**
   * Slot 6 caches the bootstrapInit handle, whose type (Lookup, String, MethodType)CallSite has no
   * extra arguments, unlike bootstrap.
   */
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
    java.lang.Class<?>[] types = new java.lang.Class<?>[] {android.app.SystemServiceRegistry$12.class};
    return java.lang.invoke.MethodType.methodType(java.lang.Object.class, types);
  }

  /**
   * Slot cache shared by all instances of this class, with one slot per linked site or handle,
   * indexed 0 to 6 as used by the methods above.
   */
  private static final class Linkage {
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
        new java.util.concurrent.atomic.AtomicReferenceArray<>(7);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * The compare-and-set writes only into an empty slot, so concurrent first calls settle on one
     * Linkage and each returns that stored one.
     */
    static Linkage keep(int n, Object value, LinkageError error) {
      cells.compareAndSet(n, null, new Linkage(value, error));
      return Linkage.cells.get(n);
    }

    /**
     * A cached failure is rethrown on every access rather than retried.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Accepts the CallSite only if its target type equals arguments[2], the MethodType passed
     * after lookup and name. Other outcomes, apart from Errors, are wrapped in
     * BootstrapMethodError.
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
        // Errors, including LinkageErrors from bootstrap, are rethrown as they are.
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
     * Reuses a LinkageError cause directly. Otherwise it picks IllegalAccessError,
     * NoSuchMethodError or NoSuchFieldError by exception type, falling back to
     * IncompatibleClassChangeError.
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
        // The cause is the inner cause when present, else the reflective exception itself.
        err.initCause(e.getCause() == null ? e : e.getCause());
        return err;
      }
    }

    /**
     * The cast to T is erased and T is inferred as RuntimeException, so any throwable leaves
     * unchanged and callers need no throws clause.
     */
    @java.lang.SuppressWarnings({"unchecked", "TypeParameterUnusedInFormals"})
    static <T extends java.lang.Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }
}
