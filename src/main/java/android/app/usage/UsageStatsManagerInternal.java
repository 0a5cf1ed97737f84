/*
 * Declares the abstract contract of an internal usage-stats service (reporting component,
 * configuration and content-provider events, answering app-idle queries, and managing idle-state
 * listeners) together with a nested listener type, and hooks both into Robolectric. Each
 * constructor first runs $$robo$init, which fills __robo_data__ once through an "initializing"
 * call site. It then runs a "__constructor__" call site, which InvokeDynamicSupport.bootstrap
 * links with a handle to a private empty constructor body. Linkage$ caches each looked-up handle
 * and call site in one shared ten-cell array: cells 0–4 serve the outer class and cells 5–9 the
 * listener. A lookup failure is cached as a LinkageError and rethrown on every later use.
 */
package android.app.usage;

import android.content.ComponentName;
import android.content.res.Configuration;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public abstract class UsageStatsManagerInternal implements ShadowedObject {
  public UsageStatsManagerInternal() {
    // The data slot is filled before the constructor call site runs, so it is already set when
    // that site's target executes.
    $$robo$init();
    constructorSite(this);
  }

  public abstract static class AppIdleStateChangeListener implements ShadowedObject {
    /**
     * Per-instance object returned by the init call site; it stays null until $$robo$init runs,
     * and being transient it is skipped by Java serialization.
     */
    public transient Object __robo_data__;

    /**
     * Empty body that constructorHandle resolves with findSpecial; it is the method handle passed
     * to the bootstrap as the constructor target.
     */
    private void $$robo$$android_app_usage_UsageStatsManagerInternal_AppIdleStateChangeListener$__constructor__() {
    }

    public abstract void onAppIdleStateChanged(String packageName, int userId, boolean idle);

    public abstract void onParoleStateChanged(boolean isParoleOn);

    /* constructor */
    private void __constructor__() {
      $$robo$$android_app_usage_UsageStatsManagerInternal_AppIdleStateChangeListener$__constructor__();
    }

    public AppIdleStateChangeListener() {
      $$robo$init();
      constructorSite(this);
    }

    protected void $$robo$init() {
      // The null check makes repeated calls harmless: a second call keeps the data from the first
      // instead of running the init site again.
      if (__robo_data__ == null) {
        __robo_data__ = initSite(this);
      }
    }

    public Object $$robo$getData() {
      return __robo_data__;
    }

    private static void constructorSite(AppIdleStateChangeListener instance) {
      Linkage$ linkage$;
      // Cell 5 holds the listener's constructor call site; it is linked on first use and read from
      // the cache afterwards.
      linkage$ = Linkage$.cells.get(5);
      if (linkage$ == null) {
        try {
          // Bootstrap arguments are the lookup, the name "__constructor__", the site type
          // (AppIdleStateChangeListener)void, the empty-body handle and 0. site() checks the
          // returned target against the site type.
          linkage$ = Linkage$.keep(5, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
        } catch (LinkageError failure) {
          // A failed link is stored as well, so later constructions rethrow the same error instead
          // of trying to link again.
          linkage$ = Linkage$.keep(5, null, failure);
        }
      }
      try {
        ((CallSite) linkage$.get()).getTarget().invokeExact(instance);
      } catch (Throwable throwable) {
        // pass rethrows the throwable unchanged, checked or not, so the caller sees the target's
        // own exception and not a wrapper.
        throw Linkage$.pass(throwable);
      }
    }

    private static MethodHandle bootstrapHandle() {
      Linkage$ linkage$;
      // Cell 6 caches the static InvokeDynamicSupport.bootstrap handle that all listener
      // constructor sites share.
      linkage$ = Linkage$.cells.get(6);
      if (linkage$ == null) {
        try {
          linkage$ = Linkage$.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
        } catch (ReflectiveOperationException failure) {
          // A reflective lookup failure becomes the matching LinkageError before it is cached, so
          // get() can throw it without a checked exception.
          linkage$ = Linkage$.keep(6, null, Linkage$.failure(failure));
        } catch (LinkageError failure) {
          linkage$ = Linkage$.keep(6, null, failure);
        }
      }
      return (MethodHandle) linkage$.get();
    }

    private static MethodType bootstrapType() {
      Class<?>[] arguments;
      // These parameter types must match bootstrap's declared signature exactly, or findStatic
      // fails with NoSuchMethodException.
      arguments = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
      return MethodType.methodType(CallSite.class, arguments);
    }

    private static MethodType constructorSiteType() {
      Class<?>[] arguments;
      arguments = new Class[]{AppIdleStateChangeListener.class};
      return MethodType.methodType(void.class, arguments);
    }

    private static MethodHandle constructorHandle() {
      Linkage$ linkage$;
      linkage$ = Linkage$.cells.get(7);
      if (linkage$ == null) {
        try {
          // findSpecial with this class as caller reaches the private method directly, with no
          // virtual dispatch to a subclass.
          linkage$ = Linkage$.keep(7, MethodHandles.lookup().findSpecial(AppIdleStateChangeListener.class, "$$robo$$android_app_usage_UsageStatsManagerInternal_AppIdleStateChangeListener$__constructor__", constructorType(), AppIdleStateChangeListener.class), null);
        } catch (ReflectiveOperationException failure) {
          linkage$ = Linkage$.keep(7, null, Linkage$.failure(failure));
        } catch (LinkageError failure) {
          linkage$ = Linkage$.keep(7, null, failure);
        }
      }
      return (MethodHandle) linkage$.get();
    }

    private static MethodType constructorType() {
      Class<?>[] arguments;
      arguments = new Class[]{};
      return MethodType.methodType(void.class, arguments);
    }

    private static Object initSite(AppIdleStateChangeListener instance) {
      Linkage$ linkage$;
      // Cell 8 holds the listener's "initializing" call site. Its type
      // (AppIdleStateChangeListener)Object fixes the return as the data object.
      linkage$ = Linkage$.cells.get(8);
      if (linkage$ == null) {
        try {
          linkage$ = Linkage$.keep(8, Linkage$.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
        } catch (LinkageError failure) {
          linkage$ = Linkage$.keep(8, null, failure);
        }
      }
      try {
        return (Object) ((CallSite) linkage$.get()).getTarget().invokeExact(instance);
      } catch (Throwable throwable) {
        throw Linkage$.pass(throwable);
      }
    }

    private static MethodHandle bootstrapInitHandle() {
      Linkage$ linkage$;
      // Cell 9 caches the bootstrapInit handle. It takes only lookup, name and type, with no extra
      // arguments.
      linkage$ = Linkage$.cells.get(9);
      if (linkage$ == null) {
        try {
          linkage$ = Linkage$.keep(9, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
        } catch (ReflectiveOperationException failure) {
          linkage$ = Linkage$.keep(9, null, Linkage$.failure(failure));
        } catch (LinkageError failure) {
          linkage$ = Linkage$.keep(9, null, failure);
        }
      }
      return (MethodHandle) linkage$.get();
    }

    private static MethodType bootstrapInitType() {
      Class<?>[] arguments;
      arguments = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, arguments);
    }

    private static MethodType initSiteType() {
      Class<?>[] arguments;
      arguments = new Class[]{AppIdleStateChangeListener.class};
      return MethodType.methodType(Object.class, arguments);
    }
  }

  public abstract void reportEvent(ComponentName componentName, int userId, int event);

  public abstract void reportEvent(String packageName, int userId, int event);

  public abstract void reportConfigurationChange(Configuration config, int userId);

  public abstract void reportContentProviderUsage(String authority, String providerPkgName, int userId);

  public abstract void prepareShutdown();

  public abstract boolean isAppIdle(String packageName, int uidForAppId, int userId);

  public abstract int[] getIdleUidsForUser(int userId);

  public abstract boolean isAppIdleParoleOn();

  public abstract void addAppIdleStateChangeListener(AppIdleStateChangeListener listener);

  public abstract void removeAppIdleStateChangeListener(AppIdleStateChangeListener listener);

  /**
   * Same per-instance data slot as in the listener. It is filled by this class's own init site in
   * cell 3.
   */
  public transient Object __robo_data__;

  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Empty body that cell 2's handle points at; the constructor call site invokes it through the
   * bootstrap-linked target.
   */
  private void $$robo$$android_app_usage_UsageStatsManagerInternal$__constructor__() {
  }

  /* constructor */
  private void __constructor__() {
    $$robo$$android_app_usage_UsageStatsManagerInternal$__constructor__();
  }

  /* Lazily linked call sites and method handles, one cell each. */
  private static final class Linkage$ {
    /**
     * Exactly one of value and error is meant to be set: keep is called either with a result and
     * null or with null and a failure.
     */
    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Object site(MethodHandle handle, Object... arguments) {
      try {
        // arguments[0..2] are lookup, name and site type. For the outer constructor site,
        // arguments[2] is (UsageStatsManagerInternal)void, and the target must have exactly that
        // type for invokeExact to work.
        final Object result = handle.invokeWithArguments(arguments);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error linkage) {
        throw linkage;
      } catch (Throwable failure) {
        throw new BootstrapMethodError(failure);
      }
    }

    Object get() {
      // A cached failure is thrown on every read, so each later use of that cell fails the same
      // way.
      if (error != null) {
        throw error;
      }
      return value;
    }

    final Object value;

    final LinkageError error;

    /**
     * Ten cells, indices 0–9, one per lazily linked value across both classes; a cell stays null
     * until its first keep.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(10);

    static LinkageError failure(ReflectiveOperationException failure) {
      // A reflective exception that already wraps a LinkageError yields that error itself.
      if (failure.getCause() instanceof LinkageError) {
        return (LinkageError) failure.getCause();
      }
      // Checks run in order and later matches replace earlier ones. For example, an
      // IllegalAccessException becomes an IllegalAccessError, and a NoSuchMethodException becomes
      // a NoSuchMethodError; other kinds stay IncompatibleClassChangeError.
      LinkageError linkage = new IncompatibleClassChangeError(failure.getMessage());
      if (failure instanceof IllegalAccessException) {
        linkage = new IllegalAccessError(failure.getMessage());
      }
      if (failure instanceof NoSuchMethodException) {
        linkage = new NoSuchMethodError(failure.getMessage());
      }
      if (failure instanceof NoSuchFieldException) {
        linkage = new NoSuchFieldError(failure.getMessage());
      }
      // The cause is the wrapped cause when one exists, otherwise the reflective exception itself,
      // so the original trace is kept.
      linkage.initCause(failure.getCause() == null ? failure : failure.getCause());
      return linkage;
    }

    /**
     * The cast to T is erased, so the original throwable is thrown unchanged. The declared
     * RuntimeException return type lets callers write throw pass(...) so the compiler sees the
     * branch end.
     */
    static <T extends Throwable> RuntimeException pass(Throwable linkage) throws T {
      throw (T) linkage;
    }

    static Object constant(MethodHandle handle, Object... arguments) {
      try {
        // The handle must take a Lookup first and at least two parameters; otherwise a
        // BootstrapMethodError is thrown before invoking.
        if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // The result is passed through identity on the class in arguments[2], which casts it to
        // that type.
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(handle.invokeWithArguments(arguments));
      } catch (Error linkage) {
        throw linkage;
      } catch (Throwable failure) {
        throw new BootstrapMethodError(failure);
      }
    }

    static Linkage$ keep(int cell, Object value, LinkageError error) {
      // compareAndSet stores only into an empty cell. If two threads link the same cell at once,
      // the first stored entry wins, and both get it back from cells.get.
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return cells.get(cell);
    }
  }

  private static void constructorSite(UsageStatsManagerInternal instance) {
    Linkage$ linkage$;
    // Cell 0 holds the outer class's constructor call site, linked on first construction.
    linkage$ = Linkage$.cells.get(0);
    if (linkage$ == null) {
      try {
        linkage$ = Linkage$.keep(0, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
      } catch (LinkageError failure) {
        linkage$ = Linkage$.keep(0, null, failure);
      }
    }
    try {
      ((CallSite) linkage$.get()).getTarget().invokeExact(instance);
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage$ linkage$;
    // Cell 1 caches the bootstrap handle for the outer class, separate from the listener's cell 6.
    linkage$ = Linkage$.cells.get(1);
    if (linkage$ == null) {
      try {
        linkage$ = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException failure) {
        linkage$ = Linkage$.keep(1, null, Linkage$.failure(failure));
      } catch (LinkageError failure) {
        linkage$ = Linkage$.keep(1, null, failure);
      }
    }
    return (MethodHandle) linkage$.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] arguments;
    arguments = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, arguments);
  }

  private static MethodType constructorSiteType() {
    Class<?>[] arguments;
    arguments = new Class[]{UsageStatsManagerInternal.class};
    return MethodType.methodType(void.class, arguments);
  }

  private static MethodHandle constructorHandle() {
    Linkage$ linkage$;
    linkage$ = Linkage$.cells.get(2);
    if (linkage$ == null) {
      try {
        // Resolves the outer class's private empty body without virtual dispatch; the result is
        // cached in cell 2.
        linkage$ = Linkage$.keep(2, MethodHandles.lookup().findSpecial(UsageStatsManagerInternal.class, "$$robo$$android_app_usage_UsageStatsManagerInternal$__constructor__", constructorType(), UsageStatsManagerInternal.class), null);
      } catch (ReflectiveOperationException failure) {
        linkage$ = Linkage$.keep(2, null, Linkage$.failure(failure));
      } catch (LinkageError failure) {
        linkage$ = Linkage$.keep(2, null, failure);
      }
    }
    return (MethodHandle) linkage$.get();
  }

  private static MethodType constructorType() {
    Class<?>[] arguments;
    arguments = new Class[]{};
    return MethodType.methodType(void.class, arguments);
  }

  private static Object initSite(UsageStatsManagerInternal instance) {
    Linkage$ linkage$;
    // Cell 3 holds the outer "initializing" site, whose target returns the object stored in
    // __robo_data__.
    linkage$ = Linkage$.cells.get(3);
    if (linkage$ == null) {
      try {
        linkage$ = Linkage$.keep(3, Linkage$.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
      } catch (LinkageError failure) {
        linkage$ = Linkage$.keep(3, null, failure);
      }
    }
    try {
      return (Object) ((CallSite) linkage$.get()).getTarget().invokeExact(instance);
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage$ linkage$;
    // Cell 4 caches the bootstrapInit handle used to link cell 3.
    linkage$ = Linkage$.cells.get(4);
    if (linkage$ == null) {
      try {
        linkage$ = Linkage$.keep(4, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException failure) {
        linkage$ = Linkage$.keep(4, null, Linkage$.failure(failure));
      } catch (LinkageError failure) {
        linkage$ = Linkage$.keep(4, null, failure);
      }
    }
    return (MethodHandle) linkage$.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] arguments;
    arguments = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, arguments);
  }

  private static MethodType initSiteType() {
    Class<?>[] arguments;
    arguments = new Class[]{UsageStatsManagerInternal.class};
    return MethodType.methodType(Object.class, arguments);
  }
}
