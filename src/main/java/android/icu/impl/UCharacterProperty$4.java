/*
 * Implements a binary Unicode property whose contains(c) answers
 * UBiDiProps.INSTANCE.isJoinControl(c). The property test, the two-argument constructor and the
 * per-instance init step are each reached through a call site from Robolectric's
 * InvokeDynamicSupport bootstraps, with the site wired to a private method that holds the real
 * body. The nested Linkage class keeps the linked sites and method handles in seven static cells
 * shared across instances. The first result stored in a cell wins, and a cached linking error is
 * rethrown on each later call.
 */
package android.icu.impl;

import org.robolectric.internal.bytecode.ShadowedObject;

public class UCharacterProperty$4 extends UCharacterProperty.BinaryProperty implements ShadowedObject {
  /**
   * Enclosing property given to the two-argument constructor.
   */
  UCharacterProperty this$0;

  /**
   * Forwards to callContains, which links cell 3 once and then invokes that site's target with
   * this object and c.
   */
  @Override
  boolean contains(int c) {
    return callContains(this, c);
  }

  /**
   * The inner-class base constructor must run first. $$robo$init then sets __robo_data__ before
   * callConstructor invokes the constructor call site.
   */
  UCharacterProperty$4(android.icu.impl.UCharacterProperty property,
      int i) {
    property.super(i);
    this$0 = property;
    $$robo$init();
    callConstructor(this, property, i);
  }

  /**
   * No-argument constructor builds the base on UCharacterProperty.INSTANCE with SRC_NONE, then
   * runs only the init step; this$0 stays null.
   */
  public UCharacterProperty$4() {
    UCharacterProperty.INSTANCE.super(UCharacterProperty.SRC_NONE);
    $$robo$init();
  }

  /**
   * Data returned by the init call site, null until $$robo$init stores it; transient keeps it out
   * of Java serialization.
   */
  public transient java.lang.Object __robo_data__;

  @Override
  protected void $$robo$init() {
    // Fetches the data only while the field is null, so a second call does nothing. A null result
    // from callInit leaves the field open to another attempt.
    if (__robo_data__ == null) {
      __robo_data__ = callInit(this);
    }
  }

  @Override
  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  private void __constructor__(android.icu.impl.UCharacterProperty property, int i) {
    $$robo$$android_icu_impl_UCharacterProperty_4$__constructor__(property, i);
  }

  /**
   * Empty body that the constructor call site's handle points at; it leaves the object unchanged.
   */
  private void $$robo$$android_icu_impl_UCharacterProperty_4$__constructor__(android.icu.impl.UCharacterProperty property, int i) {}

  /**
   * Real property test, bound by containsHandle into the call site in cell 3. It reads the shared
   * UBiDiProps instance directly and keeps no state of its own.
   */
  private final boolean $$robo$$android_icu_impl_UCharacterProperty_4$contains(int c) {
    return UBiDiProps.INSTANCE.isJoinControl(c);
  }

  /**
   * Links cell 0 on first use from the bootstrap in cell 1, the lookup, the name
   * "__constructor__", the exact site type from constructorType, the empty-body handle from cell 2
   * and 0. The invokeExact arguments must keep those static types.
   */
  private static void callConstructor(UCharacterProperty$4 instance,
      android.icu.impl.UCharacterProperty property, int i) {
    int cell = 0;
    Linkage linkage = Linkage.cells.get(cell);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(cell, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError e) {
        // Caches the LinkageError in the cell, so later constructions rethrow it at once instead
        // of relinking.
        linkage = Linkage.keep(cell, null, e);
      }
    }
    try { 
      ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(instance, property, i);
    } catch (java.lang.Throwable throwable) { 
      // pass rethrows the target's throwable unchanged, including checked ones that invokeExact
      // declares; the throw only satisfies the compiler.
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Cell 1 holds the static InvokeDynamicSupport.bootstrap handle shared by the constructor and
   * contains sites. A lookup failure is turned into a LinkageError and stored there.
   */
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    int i = 1;
    Linkage linkage = Linkage.cells.get(i);
    if (linkage == null) {
      try {
        java.lang.invoke.MethodHandle bootstrap = java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap",
            bootstrapType());
        linkage = Linkage.keep(i, bootstrap, null);
      } catch (java.lang.ReflectiveOperationException e) {
        linkage = Linkage.keep(i, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(i, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) linkage.get();
  }

  /**
   * (Lookup, String, MethodType, MethodHandle, int) returning CallSite, matching the order of the
   * arguments that the site calls pass.
   */
  private static java.lang.invoke.MethodType bootstrapType() {
    java.lang.Class<?>[] parameterTypes = new java.lang.Class[] { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class };
    java.lang.invoke.MethodType methodType = java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameterTypes);
    return methodType;
  }

  private static java.lang.invoke.MethodType constructorType() {
    java.lang.Class<?>[] parameterTypes = new java.lang.Class[] { android.icu.impl.UCharacterProperty$4.class, android.icu.impl.UCharacterProperty.class, int.class };
    java.lang.invoke.MethodType methodType = java.lang.invoke.MethodType.methodType(void.class, parameterTypes);
    return methodType;
  }

  /**
   * Cell 2 binds the private empty body through findSpecial, with this class as the special
   * caller, so there is no virtual dispatch. The handle gains the receiver as its first parameter,
   * so (property, int) to void becomes constructorType's (instance, property, int) to void.
   */
  private static java.lang.invoke.MethodHandle constructorHandle() {
    int i = 2;
    Linkage linkage = Linkage.cells.get(i);
    if (linkage == null) {
      try {
        java.lang.String name = "$$robo$$android_icu_impl_UCharacterProperty_4$__constructor__";
        java.lang.invoke.MethodType methodType = superConstructorType();
        java.lang.Class<?> clazz = android.icu.impl.UCharacterProperty$4.class;
        java.lang.invoke.MethodHandle special = java.lang.invoke.MethodHandles.lookup().findSpecial(clazz, name, methodType, clazz);
        linkage = Linkage.keep(i, special, null);
      } catch (java.lang.ReflectiveOperationException e) {
        linkage = Linkage.keep(i, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(i, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) linkage.get();
  }

  private static java.lang.invoke.MethodType superConstructorType() {
    java.lang.Class<?>[] parameterTypes = new java.lang.Class[] { android.icu.impl.UCharacterProperty.class, int.class };
    java.lang.invoke.MethodType methodType = java.lang.invoke.MethodType.methodType(void.class, parameterTypes);
    return methodType;
  }

  /**
   * Links cell 3 with the name "contains", site type (instance, int) to boolean and the handle
   * from cell 4. The (boolean) cast keeps invokeExact's return type exact.
   */
  private static boolean callContains(UCharacterProperty$4 instance,
      int c) {
    int i = 3;
    Linkage linkage = Linkage.cells.get(i);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(i, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "contains", containsSiteType(), containsHandle(), 0), null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(i, null, e);
      }
    }
    try { 
      return (boolean) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(instance, c);
    } catch (java.lang.Throwable throwable) { 
      throw Linkage.pass(throwable);
    }
  }

  private static java.lang.invoke.MethodType containsSiteType() {
    java.lang.Class<?>[] parameterTypes = new java.lang.Class[] { android.icu.impl.UCharacterProperty$4.class, int.class };
    java.lang.invoke.MethodType methodType = java.lang.invoke.MethodType.methodType(boolean.class, parameterTypes);
    return methodType;
  }

  /**
   * Cell 4 binds the private contains body. findSpecial adds the receiver, turning (int) to
   * boolean into containsSiteType.
   */
  private static java.lang.invoke.MethodHandle containsHandle() {
    int i = 4;
    Linkage linkage = Linkage.cells.get(i);
    if (linkage == null) {
      try {
        java.lang.String name = "$$robo$$android_icu_impl_UCharacterProperty_4$contains";
        java.lang.invoke.MethodType methodType = containsType();
        java.lang.Class<?> clazz = android.icu.impl.UCharacterProperty$4.class;
        java.lang.invoke.MethodHandle special = java.lang.invoke.MethodHandles.lookup().findSpecial(clazz, name, methodType, clazz);
        linkage = Linkage.keep(i, special, null);
      } catch (java.lang.ReflectiveOperationException e) {
        linkage = Linkage.keep(i, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(i, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) linkage.get();
  }

  private static java.lang.invoke.MethodType containsType() {
    java.lang.Class<?>[] parameterTypes = new java.lang.Class[] { int.class };
    java.lang.invoke.MethodType methodType = java.lang.invoke.MethodType.methodType(boolean.class, parameterTypes);
    return methodType;
  }

  /**
   * Cell 5 holds the init site, linked by bootstrapInit from cell 6 with the lookup, the name
   * "initializing" and the type (instance) to Object, and no target handle.
   */
  private static java.lang.Object callInit(UCharacterProperty$4 instance) {
    int i = 5;
    Linkage linkage = Linkage.cells.get(i);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(i, Linkage.site(initBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initSiteType()), null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(i, null, e);
      }
    }
    try { 
      return (java.lang.Object) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(instance);
    } catch (java.lang.Throwable throwable) { 
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Cell 6 caches InvokeDynamicSupport.bootstrapInit, looked up with initBootstrapType's three
   * parameters.
   */
  private static java.lang.invoke.MethodHandle initBootstrapHandle() {
    int i = 6;
    Linkage linkage = Linkage.cells.get(i);
    if (linkage == null) {
      try {
        java.lang.invoke.MethodHandle bootstrap = java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit",
            initBootstrapType());
        linkage = Linkage.keep(i, bootstrap, null);
      } catch (java.lang.ReflectiveOperationException e) {
        linkage = Linkage.keep(i, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(i, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) linkage.get();
  }

  private static java.lang.invoke.MethodType initBootstrapType() {
    java.lang.Class<?>[] parameterTypes = new java.lang.Class[] { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class };
    java.lang.invoke.MethodType methodType = java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameterTypes);
    return methodType;
  }

  private static java.lang.invoke.MethodType initSiteType() {
    java.lang.Class<?>[] parameterTypes = new java.lang.Class[] { android.icu.impl.UCharacterProperty$4.class };
    java.lang.invoke.MethodType methodType = java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameterTypes);
    return methodType;
  }

  // Lazily linked call sites and method handles, one cell each; a cell may hold the linking error instead.
  private static final class Linkage {
    /**
     * Cells 0 to 6 serve the methods above; being static and atomic, they are shared by every
     * instance and settle on one entry each, even under concurrent first use.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);

    final java.lang.Object value;

    final java.lang.LinkageError error;

    Linkage(java.lang.Object value, java.lang.LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet fills only an empty cell, and the read-back returns the winner, so racing
     * threads all continue with the same Linkage.
     */
    static Linkage keep(int cellIndex, java.lang.Object value,
        java.lang.LinkageError linkageError) {
      cells.compareAndSet(cellIndex, null, new Linkage(value, linkageError));
      return cells.get(cellIndex);
    }

    /**
     * Rethrows the stored error each time if there is one, else returns the stored value.
     */
    java.lang.Object get() {
      if (error != null) {
        throw error;
      } else {
        return value;
      }
    }

    /**
     * Runs the bootstrap and checks that it returned a CallSite whose target type equals args[2],
     * the requested site type. For example, a target of (instance, long) to boolean against
     * (instance, int) to boolean throws WrongMethodTypeException.
     */
    static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
      try {
        java.lang.Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof java.lang.invoke.CallSite)) {
          throw new java.lang.ClassCastException();
        }
        if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) {
          throw new java.lang.invoke.WrongMethodTypeException();
        }
        return site;
      } catch (java.lang.Error e) {
        // Errors propagate as they are; any other throwable is wrapped in BootstrapMethodError, a
        // LinkageError that the callers then cache.
        throw e;
      } catch (java.lang.Throwable t) {
        throw new java.lang.BootstrapMethodError(t);
      }
    }

    static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
          throw new java.lang.BootstrapMethodError();
        }
        return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (java.lang.Error e) {
        throw e;
      } catch (java.lang.Throwable t) {
        throw new java.lang.BootstrapMethodError(t);
      }
    }

    /**
     * Converts a reflective failure into a LinkageError. An existing LinkageError cause is
     * returned directly; otherwise the exception kind picks IllegalAccessError, NoSuchMethodError
     * or NoSuchFieldError, with IncompatibleClassChangeError for any other kind.
     */
    static java.lang.LinkageError failure(java.lang.ReflectiveOperationException e) {
      if (e.getCause() instanceof java.lang.LinkageError) {
        return (java.lang.LinkageError) e.getCause();
      }
      java.lang.LinkageError cause = new java.lang.IncompatibleClassChangeError(e.getMessage());
      if (e instanceof java.lang.IllegalAccessException) {
        cause = new java.lang.IllegalAccessError(e.getMessage());
      }
      if (e instanceof java.lang.NoSuchMethodException) {
        cause = new java.lang.NoSuchMethodError(e.getMessage());
      }
      if (e instanceof java.lang.NoSuchFieldException) {
        cause = new java.lang.NoSuchFieldError(e.getMessage());
      }
      // Chains the cause of the exception when it has one, else the exception itself. For example,
      // an IllegalAccessException with no cause yields an IllegalAccessError caused by it.
      cause.initCause(e.getCause() == null ? e : e.getCause());
      return cause;
    }

    // Rethrows any throwable without declaring it.
    static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable t) throws T {
      throw (T) t;
    }
  }
}
