/*
 * Builds a GLWallpaperService whose construction runs through call sites that Robolectric's
 * InvokeDynamicSupport bootstraps link at run time. The constructor first fills the per-instance
 * data slot through the "initializing" site, then runs the constructor body through the
 * "__constructor__" site, which is given the empty private constructor method as its handle.
 * Bootstrap handles and linked call sites are resolved lazily and memoized in five shared Linkage
 * cells. A linkage failure is cached and rethrown on each later use, and errors raised by a target
 * escape unchecked through Linkage.pass.
 */
package android.opengl;

import org.robolectric.internal.bytecode.ShadowedObject;

public class GLWallpaperService implements ShadowedObject {
  /**
   * Set once by $$robo$init to whatever the "initializing" site returns, and read back through
   * $$robo$getData; transient keeps it out of Java serialization.
   */
  public transient java.lang.Object __robo_data__;
  /**
   * Empty body; constructorHandle resolves this method with findSpecial and hands it to the
   * constructor bootstrap.
   */
  private void $$robo$$android_opengl_GLWallpaperService$__constructor__(
      ) {
  }

  private void __constructor__(
      ) {
    $$robo$$android_opengl_GLWallpaperService$__constructor__();
  }

  GLWallpaperService(
      ) {
    // Runs before callConstructor, so the data slot is already filled when the constructor site's
    // target runs.
    $$robo$init();
    callConstructor(this);
  }

  protected void $$robo$init() {
    // The null check makes repeat calls keep the first object.
    if (__robo_data__ == null) {
      __robo_data__ = callInitializing(this);
    }
  }

  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  // Dispatches the constructor body through the "__constructor__" invokedynamic bootstrap.
  private static void callConstructor(GLWallpaperService self) {
    // Cell 0 holds the linked constructor call site, shared by every instance.
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        // The bootstrap receives lookup, name, the (GLWallpaperService)void type, the constructor
        // handle and 0; Linkage.site checks that the returned target has that type.
        linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (java.lang.LinkageError error) {
        // Caching the error means later constructions rethrow it without trying to link again.
        linkage = Linkage.keep(0, null, error);
      }
    }
    java.lang.invoke.CallSite site = (java.lang.invoke.CallSite)linkage.get();
    try {
      java.lang.invoke.MethodHandle target = site.getTarget();
      // invokeExact needs the exact (GLWallpaperService)void type that Linkage.site verified.
      target.invokeExact(self);
    } catch (java.lang.Throwable throwable) {
      // pass rethrows the original throwable, checked ones included, without wrapping; the throw
      // keyword only satisfies the compiler.
      throw Linkage.<java.lang.RuntimeException>pass(throwable);
    }
  }

  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    java.lang.invoke.MethodHandle resolved = null;
    // Cell 1 memoizes the static bootstrap handle, whose type is (Lookup, String, MethodType,
    // MethodHandle, int)CallSite.
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        resolved = java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType());
        linkage = Linkage.keep(1, resolved, null);
      } catch (java.lang.ReflectiveOperationException error) {
        // A reflective failure is turned into the matching LinkageError before caching.
        linkage = Linkage.keep(1, null, Linkage.failure(error));
      } catch (java.lang.LinkageError error) {
        linkage = Linkage.keep(1, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle)linkage.get();
  }

  private static java.lang.invoke.MethodType bootstrapType() {
    java.lang.Class<?>[] parameters = new java.lang.Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class  };
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
  }

  private static java.lang.invoke.MethodType constructorType() {
    java.lang.Class<?>[] parameters = new java.lang.Class<?>[] { GLWallpaperService.class };
    return java.lang.invoke.MethodType.methodType(void.class, parameters);
  }

  private static java.lang.invoke.MethodHandle constructorHandle() {
    java.lang.invoke.MethodHandle resolved = null;
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        // findSpecial with this class as caller binds the private method without virtual dispatch;
        // the receiver is prepended, giving type (GLWallpaperService)void.
        resolved = java.lang.invoke.MethodHandles.lookup().findSpecial(GLWallpaperService.class, "$$robo$$android_opengl_GLWallpaperService$__constructor__", noArgsVoidType(), GLWallpaperService.class);
        linkage = Linkage.keep(2, resolved, null);
      } catch (java.lang.ReflectiveOperationException error) {
        linkage = Linkage.keep(2, null, Linkage.failure(error));
      } catch (java.lang.LinkageError error) {
        linkage = Linkage.keep(2, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle)linkage.get();
  }

  private static java.lang.invoke.MethodType noArgsVoidType() {
    java.lang.Class<?>[] parameters = new java.lang.Class<?>[] {  };
    return java.lang.invoke.MethodType.methodType(void.class, parameters);
  }

  private static java.lang.Object callInitializing(GLWallpaperService self) {
    // Cell 3 holds the "initializing" site; unlike the constructor site, its bootstrap gets no
    // extra static arguments and its target returns Object.
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, Linkage.site(initBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initializingType()), null);
      } catch (java.lang.LinkageError error) {
        linkage = Linkage.keep(3, null, error);
      }
    }
    java.lang.invoke.CallSite site = (java.lang.invoke.CallSite)linkage.get();
    try {
      java.lang.invoke.MethodHandle target = site.getTarget();
      return (java.lang.Object) target.invokeExact(self);
    } catch (java.lang.Throwable throwable) {
      throw Linkage.<java.lang.RuntimeException>pass(throwable);
    }
  }

  private static java.lang.invoke.MethodHandle initBootstrapHandle() {
    java.lang.invoke.MethodHandle resolved = null;
    // Cell 4 memoizes bootstrapInit, which takes only lookup, name and type.
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        resolved = java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType());
        linkage = Linkage.keep(4, resolved, null);
      } catch (java.lang.ReflectiveOperationException error) {
        linkage = Linkage.keep(4, null, Linkage.failure(error));
      } catch (java.lang.LinkageError error) {
        linkage = Linkage.keep(4, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle)linkage.get();
  }

  private static java.lang.invoke.MethodType initBootstrapType() {
    java.lang.Class<?>[] parameters = new java.lang.Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class  };
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
  }

  private static java.lang.invoke.MethodType initializingType() {
    java.lang.Class<?>[] parameters = new java.lang.Class<?>[] { GLWallpaperService.class };
    return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
  }

  /**
   * Lock-free memo of one bootstrap result or its linkage error per cell.
   *
   * <p>Each cell is published once with {@code compareAndSet(null, ...)}; callers that lose the race
   * read the entry that won.</p>
   */
  private static final class Linkage {
    /**
     * Index use: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 initializing
     * site, 4 init bootstrap handle.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
        new java.util.concurrent.atomic.AtomicReferenceArray<>(5);

    final Object value;

    /** Null on success, otherwise the error to rethrow. */
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * The returned entry may hold another thread's value or error rather than the arguments passed
     * here.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(
          cell, null, new Linkage(value, error));
      return (Linkage) cells.get(cell);
    }

    /** Rethrows the cached error, otherwise returns the cached value. */
    Object get() {
      // The same error instance is thrown on every call after a failed link.
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * arguments[2] is the expected MethodType, e.g. (GLWallpaperService)void from callConstructor;
     * a non-CallSite result or a target of another type fails, Errors pass through unchanged and
     * any other throwable is wrapped in BootstrapMethodError.
     */
    static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof java.lang.invoke.CallSite)) {
          throw new ClassCastException();
        }
        if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new java.lang.invoke.WrongMethodTypeException();
        }
        return made;
      } catch (java.lang.Error thrown) {
        throw thrown;
      } catch (java.lang.Throwable thrown) {
        throw new java.lang.BootstrapMethodError(thrown);
      }
    }

    /**
     * Requires a bootstrap taking at least two parameters with Lookup first, then casts its result
     * through an identity handle on the Class found at arguments[2].
     */
    static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
          throw new java.lang.BootstrapMethodError();
        }
        return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (java.lang.Error thrown) {
        throw thrown;
      } catch (java.lang.Throwable thrown) {
        throw new java.lang.BootstrapMethodError(thrown);
      }
    }

    /**
     * A LinkageError cause is returned as is; otherwise the later checks override the
     * IncompatibleClassChangeError default, so a cause-less NoSuchMethodException becomes a
     * NoSuchMethodError with the same message, caused by that exception.
     */
    static LinkageError failure(java.lang.ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof java.lang.LinkageError) {
        return (java.lang.LinkageError) thrown.getCause();
      }
      java.lang.LinkageError error =
          new java.lang.IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof java.lang.IllegalAccessException) {
        error = new java.lang.IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof java.lang.NoSuchMethodException) {
        error = new java.lang.NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof java.lang.NoSuchFieldException) {
        error = new java.lang.NoSuchFieldError(thrown.getMessage());
      }
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * The cast to T is erased and checks nothing at run time; callers pick RuntimeException for T,
     * so checked exceptions escape without a throws clause.
     */
    @SuppressWarnings("unchecked")
    static <T extends java.lang.Throwable> java.lang.RuntimeException pass(
        java.lang.Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
