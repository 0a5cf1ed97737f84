/*
 * Builds the cached android.os.Vibrator for a ContextImpl by wrapping that context in a new
 * SystemVibrator. Neither the constructor nor createService runs its body directly. Each call goes
 * through a CallSite made by the InvokeDynamicSupport bootstrap, and that call site's target is
 * the private $$robo$$ method holding the real body. Construction first fills __robo_data__
 * through the bootstrapInit call site and then runs the constructor call site. Each call site,
 * bootstrap handle and body handle is resolved on first use and stored in its own static cell of
 * Linkage.cells, so every later call and every instance reuses it.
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
public class SystemServiceRegistry$40
    extends SystemServiceRegistry.CachedServiceFetcher<android.os.Vibrator> implements ShadowedObject {

  // Body of the constructor, which is empty. constructorHandle looks it up by this exact name and
  // a ()void type. A rename or a new parameter makes that lookup fail, and the failure is cached
  // in cell 2.
  private void $$robo$$android_app_SystemServiceRegistry_40$__constructor__() {
  }

  // Real body of createService, reached only through the call site built in linkCreateService.
  // createServiceHandle finds it by this name and the (ContextImpl)Vibrator type.
  private final android.os.Vibrator $$robo$$android_app_SystemServiceRegistry_40$createService(
      android.app.ContextImpl ctx) {
      return new android.os.SystemVibrator(ctx);
  }

  // Holds what the initializing call site returned for this instance. It is written by $$robo$init
  // and read by $$robo$getData. Being transient, it is skipped by Java serialization.
  public transient java.lang.Object __robo_data__;

  private void __constructor__() {
    $$robo$$android_app_SystemServiceRegistry_40$__constructor__();
  }

  // $$robo$init runs before linkConstructor, so __robo_data__ is already set when the constructor
  // call site runs.
  SystemServiceRegistry$40() {
    $$robo$init();
    linkConstructor(this);
  }

  @Override
  public android.os.Vibrator createService(android.app.ContextImpl ctx) {
    // A linkage failure cached in cell 3 is rethrown here on every call, not only the first.
    return linkCreateService(this, ctx);
  }

  @Override
  protected void $$robo$init() {
    // The null check turns a second call into a no-op that keeps the first result. If the call
    // site returned null, the next call asks it again.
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
     * Resolved handle or call site. It is null exactly when error is set, because keep is only
     * called with one of the two.
     */
    final java.lang.Object value;
    final java.lang.LinkageError error;
    /**
     * Seven cells: 0 constructor call site, 1 bootstrap handle, 2 constructor body handle, 3
     * createService call site, 4 createService body handle, 5 initializing call site, 6
     * bootstrapInit handle. A new linked item needs a new index and a larger size.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<SystemServiceRegistry$40.Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);

    Linkage(java.lang.Object value, java.lang.LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * First writer wins. If two threads race, compareAndSet keeps the earlier Linkage and both get
     * that same one back. A cell never returns to null, so a cached failure is never retried.
     */
    static SystemServiceRegistry$40.Linkage keep(int cell, java.lang.Object value, java.lang.LinkageError error) {
      cells.compareAndSet(cell, null, new SystemServiceRegistry$40.Linkage(value, error));
      return cells.get(cell);
    }

    java.lang.Object get() {
      if (error != null) { throw error; }
      return value;
    }

    /**
     * Calls the bootstrap with (lookup, name, type, extras…) and accepts only a CallSite whose
     * target type equals arguments[2], the MethodType that was passed in. Errors from the
     * bootstrap pass through unchanged. Any other throwable is wrapped in BootstrapMethodError,
     * including the ClassCastException and WrongMethodTypeException raised here.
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
     * Maps a lookup exception to a LinkageError so callers handle one kind of failure. For
     * example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is
     * that exception. A cause that is already a LinkageError is returned as it is.
     */
    static java.lang.LinkageError failure(java.lang.ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof java.lang.LinkageError) {
        return (java.lang.LinkageError) thrown.getCause();
      }
      // Fallback for any other ReflectiveOperationException, such as ClassNotFoundException. The
      // three checks below replace it for the known subtypes.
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
      // Chains the underlying cause when there is one, otherwise the exception itself, so the
      // stack trace of the lookup is kept.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable unchanged, checked or not.
    @SuppressWarnings("unchecked")
    static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable thrown) throws T {
      // The RuntimeException return type lets callers write "throw pass(x)", which the compiler
      // accepts as ending the branch. The cast to T is unchecked, so nothing is converted.
      throw (T) thrown;
    }
  }

  // On first use, asks the bootstrap for a "__constructor__" call site of type
  // (SystemServiceRegistry$40)void built around constructorHandle, with 0 as the int argument. It
  // stores that call site in cell 0 and then invokes it on self.
  private static void linkConstructor(SystemServiceRegistry$40 self) {
    SystemServiceRegistry$40.Linkage linked = SystemServiceRegistry$40.Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = SystemServiceRegistry$40.Linkage.keep(0, SystemServiceRegistry$40.Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (java.lang.LinkageError error) {
        // This also catches LinkageErrors thrown by bootstrapHandle or constructorHandle, so a
        // failure in cell 1 or 2 is cached in cell 0 too.
        linked = SystemServiceRegistry$40.Linkage.keep(0, null, error);
      }
    }
    // invokeExact needs the call's own type to match the target exactly. Written as a statement
    // with only self, it is (SystemServiceRegistry$40)void, the type site already checked.
    try {
      ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (java.lang.Throwable thrown) {
      throw SystemServiceRegistry$40.Linkage.pass(thrown);
    }
  }

  // Resolves the static InvokeDynamicSupport.bootstrap once. Both the constructor call site and
  // the createService call site use it.
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    SystemServiceRegistry$40.Linkage linked = SystemServiceRegistry$40.Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = SystemServiceRegistry$40.Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (java.lang.ReflectiveOperationException error) {
        // findStatic reports failures as ReflectiveOperationException, so failure turns them into
        // a LinkageError before caching. This keeps get() throwing only LinkageErrors.
        linked = SystemServiceRegistry$40.Linkage.keep(1, null, SystemServiceRegistry$40.Linkage.failure(error));
      } catch (java.lang.LinkageError error) {
        linked = SystemServiceRegistry$40.Linkage.keep(1, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  // findStatic matches on the exact type, so this must stay (Lookup, String, MethodType,
  // MethodHandle, int)CallSite. It must also match the order in which the site calls pass their
  // arguments.
  private static java.lang.invoke.MethodType bootstrapType() {
    java.lang.Class<?>[] parameters = new java.lang.Class[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class};
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
  }

  private static java.lang.invoke.MethodType constructorType() {
    java.lang.Class<?>[] parameters = new java.lang.Class[]{android.app.SystemServiceRegistry$40.class};
    return java.lang.invoke.MethodType.methodType(void.class, parameters);
  }

  // findSpecial, with this class as the caller, yields a handle to the private body with the
  // receiver prepended. That turns noArgVoidType into (SystemServiceRegistry$40)void, which equals
  // constructorType.
  private static java.lang.invoke.MethodHandle constructorHandle() {
    SystemServiceRegistry$40.Linkage linked = SystemServiceRegistry$40.Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = SystemServiceRegistry$40.Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(android.app.SystemServiceRegistry$40.class, "$$robo$$android_app_SystemServiceRegistry_40$__constructor__", noArgVoidType(), android.app.SystemServiceRegistry$40.class), null);
      } catch (java.lang.ReflectiveOperationException error) {
        linked = SystemServiceRegistry$40.Linkage.keep(2, null, SystemServiceRegistry$40.Linkage.failure(error));
      } catch (java.lang.LinkageError error) {
        linked = SystemServiceRegistry$40.Linkage.keep(2, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType noArgVoidType() {
    java.lang.Class<?>[] parameters = new java.lang.Class[]{};
    return java.lang.invoke.MethodType.methodType(void.class, parameters);
  }

  private static android.os.Vibrator linkCreateService(SystemServiceRegistry$40 self, android.app.ContextImpl ctx) {
    SystemServiceRegistry$40.Linkage linked = SystemServiceRegistry$40.Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = SystemServiceRegistry$40.Linkage.keep(3, SystemServiceRegistry$40.Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "createService", createServiceSiteType(), createServiceHandle(), 0), null);
      } catch (java.lang.LinkageError error) {
        linked = SystemServiceRegistry$40.Linkage.keep(3, null, error);
      }
    }
    try {
      // The cast to Vibrator is part of the call's type: (SystemServiceRegistry$40,
      // ContextImpl)Vibrator, matching createServiceSiteType. Changing or dropping it makes
      // invokeExact throw WrongMethodTypeException.
      return (android.os.Vibrator) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(self, ctx);
    } catch (java.lang.Throwable thrown) {
      throw SystemServiceRegistry$40.Linkage.pass(thrown);
    }
  }

  // Receiver first, then the context. createServiceHandle produces this same type once findSpecial
  // prepends the receiver to createServiceType.
  private static java.lang.invoke.MethodType createServiceSiteType() {
    java.lang.Class<?>[] parameters = new java.lang.Class[]{android.app.SystemServiceRegistry$40.class, android.app.ContextImpl.class};
    return java.lang.invoke.MethodType.methodType(android.os.Vibrator.class, parameters);
  }

  private static java.lang.invoke.MethodHandle createServiceHandle() {
    SystemServiceRegistry$40.Linkage linked = SystemServiceRegistry$40.Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = SystemServiceRegistry$40.Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(android.app.SystemServiceRegistry$40.class, "$$robo$$android_app_SystemServiceRegistry_40$createService", createServiceType(), android.app.SystemServiceRegistry$40.class), null);
      } catch (java.lang.ReflectiveOperationException error) {
        linked = SystemServiceRegistry$40.Linkage.keep(4, null, SystemServiceRegistry$40.Linkage.failure(error));
      } catch (java.lang.LinkageError error) {
        linked = SystemServiceRegistry$40.Linkage.keep(4, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType createServiceType() {
    java.lang.Class<?>[] parameters = new java.lang.Class[]{android.app.ContextImpl.class};
    return java.lang.invoke.MethodType.methodType(android.os.Vibrator.class, parameters);
  }

  // Unlike the other two call sites, this one uses bootstrapInit and passes only lookup, name and
  // type, with no body handle and no int. The Object cast keeps the exact call type
  // (SystemServiceRegistry$40)Object.
  private static java.lang.Object linkInitializing(SystemServiceRegistry$40 self) {
    SystemServiceRegistry$40.Linkage linked = SystemServiceRegistry$40.Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = SystemServiceRegistry$40.Linkage.keep(5, SystemServiceRegistry$40.Linkage.site(bootstrapInitHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initializingType()), null);
      } catch (java.lang.LinkageError error) {
        linked = SystemServiceRegistry$40.Linkage.keep(5, null, error);
      }
    }
    try {
      return (java.lang.Object) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (java.lang.Throwable thrown) {
      throw SystemServiceRegistry$40.Linkage.pass(thrown);
    }
  }

  // Resolves the static InvokeDynamicSupport.bootstrapInit once into cell 6. Only linkInitializing
  // uses it.
  private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
    SystemServiceRegistry$40.Linkage linked = SystemServiceRegistry$40.Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = SystemServiceRegistry$40.Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (java.lang.ReflectiveOperationException error) {
        linked = SystemServiceRegistry$40.Linkage.keep(6, null, SystemServiceRegistry$40.Linkage.failure(error));
      } catch (java.lang.LinkageError error) {
        linked = SystemServiceRegistry$40.Linkage.keep(6, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  // Three-parameter signature (Lookup, String, MethodType)CallSite. It must match bootstrapInit
  // exactly for findStatic to succeed.
  private static java.lang.invoke.MethodType bootstrapInitType() {
    java.lang.Class<?>[] parameters = new java.lang.Class[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
  }

  private static java.lang.invoke.MethodType initializingType() {
    java.lang.Class<?>[] parameters = new java.lang.Class[]{android.app.SystemServiceRegistry$40.class};
    return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
  }
}
