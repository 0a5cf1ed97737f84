/*
 * Builds the cached WallpaperManager for a ContextImpl from that context's outer context and its
 * main thread's handler. Construction and createService both go through CallSites made by the
 * InvokeDynamicSupport bootstrap, and each call site's target is a private $$robo$$ method with
 * the real body. The constructor first sets __robo_data__ through a separate bootstrapInit call
 * site and only then runs the constructor call site. Every call site and handle is looked up once
 * and kept in a static Linkage cell together with any failure. After that, all instances share the
 * result.
 */
package android.app;

import com.google.errorprone.annotations.DoNotMock;

import org.robolectric.internal.bytecode.ShadowedObject;

@SuppressWarnings({
    "UnusedDeclaration",
    "deprecation",
    "SelfAssignment",
    "UnnecessaryBoxing",
    "UnusedVariable",
    "WeakerAccess",
})
@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SystemServiceRegistry$41
    extends SystemServiceRegistry.CachedServiceFetcher<android.app.WallpaperManager> implements ShadowedObject {

  // Empty constructor body. constructorHandle resolves it by this name and a ()void type, and a
  // mismatch is cached as NoSuchMethodError in cell 2.
  private void $$robo$$android_app_SystemServiceRegistry_41$__constructor__() {
  }

  // Real body of createService, run only through the call site built in linkCreateService. Its
  // name and the (ContextImpl)WallpaperManager type must match createServiceHandle's lookup.
  private final android.app.WallpaperManager $$robo$$android_app_SystemServiceRegistry_41$createService(
      android.app.ContextImpl ctx) {
      // Reads the mMainThread field directly. A ContextImpl whose mMainThread is null makes this
      // throw NullPointerException.
      return new android.app.WallpaperManager(ctx.getOuterContext(),
        ctx.mMainThread.getHandler());
  }

  // Value returned by the initializing call site for this instance. It is set once by $$robo$init
  // and exposed by $$robo$getData, and Java serialization skips it because it is transient.
  public transient java.lang.Object __robo_data__;

  private void __constructor__() {
    $$robo$$android_app_SystemServiceRegistry_41$__constructor__();
  }

  // Initialization comes first, so __robo_data__ is non-null when the constructor call site runs,
  // unless the initializing call site returned null.
  SystemServiceRegistry$41() {
    $$robo$init();
    linkConstructor(this);
  }

  @Override
  public android.app.WallpaperManager createService(android.app.ContextImpl ctx) {
    // If cell 3 holds a cached failure, every call rethrows the same error instead of retrying the
    // lookup.
    return linkCreateService(this, ctx);
  }

  @Override
  protected void $$robo$init() {
    // A repeated call keeps the existing data. A null result leaves the field empty, so the next
    // call runs the call site again.
    if (__robo_data__ == null) {
      __robo_data__ = linkInitializing(this);
    }
  }

  @java.lang.Override
  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  // Lazily resolved call sites and method handles, cached one per cell together with any linkage failure.
  private static final class Linkage {
    /**
     * Linked handle or call site. It is null when error holds the cached failure instead.
     */
    final java.lang.Object value;
    final java.lang.LinkageError error;
    /**
     * Cell indices: 0 constructor call site, 1 bootstrap, 2 constructor body, 3 createService call
     * site, 4 createService body, 5 initializing call site, 6 bootstrapInit. The array size must
     * cover every index in use.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<SystemServiceRegistry$41.Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);

    Linkage(java.lang.Object value, java.lang.LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet only fills an empty cell. A thread that loses the race gets back the winner's
     * Linkage, so all threads end up with one shared handle or one shared error.
     */
    static SystemServiceRegistry$41.Linkage keep(int cell, java.lang.Object value, java.lang.LinkageError error) {
      cells.compareAndSet(cell, null, new SystemServiceRegistry$41.Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * A cached failure is thrown again as the same error object each time.
     */
    java.lang.Object get() {
      if (error != null) { throw error; }
      return value;
    }

    /**
     * The bootstrap must return a CallSite, and its target type must equal arguments[2], the
     * MethodType the caller passed. Errors pass through unchanged. Other throwables, including the
     * two raised by these checks, become a BootstrapMethodError with the original as its cause.
     */
    static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
      try {
        java.lang.Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof java.lang.invoke.CallSite)) {
          throw new java.lang.ClassCastException();
        }
        if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new java.lang.invoke.WrongMethodTypeException();
        }
        return made;
      } catch (java.lang.Error error) {
        throw error;
      } catch (java.lang.Throwable thrown) {
        throw new java.lang.BootstrapMethodError(thrown);
      }
    }

    static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
          throw new java.lang.BootstrapMethodError();
        }
        return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (java.lang.Error error) {
        throw error;
      } catch (java.lang.Throwable thrown) {
        throw new java.lang.BootstrapMethodError(thrown);
      }
    }

    /**
     * Converts a reflective lookup exception into a LinkageError. For example, an
     * IllegalAccessException without a cause becomes an IllegalAccessError caused by it. A
     * LinkageError found as the cause is returned unchanged.
     */
    static java.lang.LinkageError failure(java.lang.ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof java.lang.LinkageError) {
        return (java.lang.LinkageError) thrown.getCause();
      }
      // Default for ReflectiveOperationException subtypes not checked below.
      java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof java.lang.IllegalAccessException) {
        error = new java.lang.IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof java.lang.NoSuchMethodException) {
        error = new java.lang.NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof java.lang.NoSuchFieldException) {
        error = new java.lang.NoSuchFieldError(thrown.getMessage());
      }
      // Keeps the deeper cause when present, so the trace points at the underlying problem rather
      // than the wrapper.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable unchanged, checked or not.
    @SuppressWarnings("unchecked")
    static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable thrown) throws T {
      // Returning RuntimeException lets callers use "throw pass(x)" so the compiler sees the
      // branch end. The unchecked cast lets checked exceptions leave without being declared.
      throw (T) thrown;
    }
  }

  // Resolves cell 0 once: a "__constructor__" call site of type (SystemServiceRegistry$41)void
  // wrapped around constructorHandle, with 0 as the trailing int. It then invokes that call site
  // on self.
  private static void linkConstructor(SystemServiceRegistry$41 self) {
    SystemServiceRegistry$41.Linkage linked = SystemServiceRegistry$41.Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = SystemServiceRegistry$41.Linkage.keep(0, SystemServiceRegistry$41.Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (java.lang.LinkageError error) {
        // LinkageErrors from bootstrapHandle or constructorHandle also land here, so cell 0 can
        // cache a failure that started in cell 1 or 2.
        linked = SystemServiceRegistry$41.Linkage.keep(0, null, error);
      }
    }
    // As a statement, invokeExact(self) has type (SystemServiceRegistry$41)void. That must equal
    // the target type site already checked, or the call throws WrongMethodTypeException.
    try {
      ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (java.lang.Throwable thrown) {
      throw SystemServiceRegistry$41.Linkage.pass(thrown);
    }
  }

  // Looks up the static InvokeDynamicSupport.bootstrap once. The constructor call site and the
  // createService call site share it.
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    SystemServiceRegistry$41.Linkage linked = SystemServiceRegistry$41.Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = SystemServiceRegistry$41.Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (java.lang.ReflectiveOperationException error) {
        // failure turns the reflective exception into a LinkageError so the cached value can be
        // rethrown by get().
        linked = SystemServiceRegistry$41.Linkage.keep(1, null, SystemServiceRegistry$41.Linkage.failure(error));
      } catch (java.lang.LinkageError error) {
        linked = SystemServiceRegistry$41.Linkage.keep(1, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  // Must equal bootstrap's declared type, (Lookup, String, MethodType, MethodHandle, int)CallSite,
  // for findStatic to find it. The site calls pass arguments in this order.
  private static java.lang.invoke.MethodType bootstrapType() {
    java.lang.Class<?>[] parameters = new java.lang.Class[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class};
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
  }

  private static java.lang.invoke.MethodType constructorType() {
    java.lang.Class<?>[] parameters = new java.lang.Class[]{android.app.SystemServiceRegistry$41.class};
    return java.lang.invoke.MethodType.methodType(void.class, parameters);
  }

  // findSpecial with this class as the caller gives access to the private body and prepends the
  // receiver. The handle type becomes (SystemServiceRegistry$41)void, the same as constructorType.
  private static java.lang.invoke.MethodHandle constructorHandle() {
    SystemServiceRegistry$41.Linkage linked = SystemServiceRegistry$41.Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = SystemServiceRegistry$41.Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(android.app.SystemServiceRegistry$41.class, "$$robo$$android_app_SystemServiceRegistry_41$__constructor__", noArgVoidType(), android.app.SystemServiceRegistry$41.class), null);
      } catch (java.lang.ReflectiveOperationException error) {
        linked = SystemServiceRegistry$41.Linkage.keep(2, null, SystemServiceRegistry$41.Linkage.failure(error));
      } catch (java.lang.LinkageError error) {
        linked = SystemServiceRegistry$41.Linkage.keep(2, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType noArgVoidType() {
    java.lang.Class<?>[] parameters = new java.lang.Class[]{};
    return java.lang.invoke.MethodType.methodType(void.class, parameters);
  }

  // Resolves cell 3 once to a "createService" call site of type (SystemServiceRegistry$41,
  // ContextImpl)WallpaperManager around createServiceHandle, then invokes it with self and ctx.
  private static android.app.WallpaperManager linkCreateService(SystemServiceRegistry$41 self, android.app.ContextImpl ctx) {
    SystemServiceRegistry$41.Linkage linked = SystemServiceRegistry$41.Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = SystemServiceRegistry$41.Linkage.keep(3, SystemServiceRegistry$41.Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "createService", createServiceSiteType(), createServiceHandle(), 0), null);
      } catch (java.lang.LinkageError error) {
        linked = SystemServiceRegistry$41.Linkage.keep(3, null, error);
      }
    }
    try {
      // The WallpaperManager cast fixes the invokeExact call type to createServiceSiteType.
      // Changing it throws WrongMethodTypeException.
      return (android.app.WallpaperManager) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(self, ctx);
    } catch (java.lang.Throwable thrown) {
      throw SystemServiceRegistry$41.Linkage.pass(thrown);
    }
  }

  // Receiver then context. createServiceHandle has the same type after findSpecial adds the
  // receiver to createServiceType.
  private static java.lang.invoke.MethodType createServiceSiteType() {
    java.lang.Class<?>[] parameters = new java.lang.Class[]{android.app.SystemServiceRegistry$41.class, android.app.ContextImpl.class};
    return java.lang.invoke.MethodType.methodType(android.app.WallpaperManager.class, parameters);
  }

  private static java.lang.invoke.MethodHandle createServiceHandle() {
    SystemServiceRegistry$41.Linkage linked = SystemServiceRegistry$41.Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = SystemServiceRegistry$41.Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(android.app.SystemServiceRegistry$41.class, "$$robo$$android_app_SystemServiceRegistry_41$createService", createServiceType(), android.app.SystemServiceRegistry$41.class), null);
      } catch (java.lang.ReflectiveOperationException error) {
        linked = SystemServiceRegistry$41.Linkage.keep(4, null, SystemServiceRegistry$41.Linkage.failure(error));
      } catch (java.lang.LinkageError error) {
        linked = SystemServiceRegistry$41.Linkage.keep(4, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType createServiceType() {
    java.lang.Class<?>[] parameters = new java.lang.Class[]{android.app.ContextImpl.class};
    return java.lang.invoke.MethodType.methodType(android.app.WallpaperManager.class, parameters);
  }

  // Uses bootstrapInit with only lookup, name and type, so there is no body handle or int. The
  // Object cast keeps the call type (SystemServiceRegistry$41)Object.
  private static java.lang.Object linkInitializing(SystemServiceRegistry$41 self) {
    SystemServiceRegistry$41.Linkage linked = SystemServiceRegistry$41.Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = SystemServiceRegistry$41.Linkage.keep(5, SystemServiceRegistry$41.Linkage.site(bootstrapInitHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initializingType()), null);
      } catch (java.lang.LinkageError error) {
        linked = SystemServiceRegistry$41.Linkage.keep(5, null, error);
      }
    }
    try {
      return (java.lang.Object) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (java.lang.Throwable thrown) {
      throw SystemServiceRegistry$41.Linkage.pass(thrown);
    }
  }

  // Resolves the static InvokeDynamicSupport.bootstrapInit once into cell 6. Only linkInitializing
  // uses it.
  private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
    SystemServiceRegistry$41.Linkage linked = SystemServiceRegistry$41.Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = SystemServiceRegistry$41.Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (java.lang.ReflectiveOperationException error) {
        linked = SystemServiceRegistry$41.Linkage.keep(6, null, SystemServiceRegistry$41.Linkage.failure(error));
      } catch (java.lang.LinkageError error) {
        linked = SystemServiceRegistry$41.Linkage.keep(6, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  // (Lookup, String, MethodType)CallSite, which must equal bootstrapInit's signature exactly for
  // findStatic.
  private static java.lang.invoke.MethodType bootstrapInitType() {
    java.lang.Class<?>[] parameters = new java.lang.Class[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
  }

  // Call type for the initializing call site: it takes the instance and returns the value stored
  // in __robo_data__.
  private static java.lang.invoke.MethodType initializingType() {
    java.lang.Class<?>[] parameters = new java.lang.Class[]{android.app.SystemServiceRegistry$41.class};
    return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
  }
}
