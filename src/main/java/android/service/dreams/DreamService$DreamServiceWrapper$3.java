/*
 * Provides a Runnable whose run wakes the owning dream service by calling wakeUp(true) on the
 * outer instance of the wrapper it was built with. Construction and run each go through a call
 * site that Robolectric's InvokeDynamicSupport bootstrap links on first use; the site's target
 * type is checked, and then the target is called with the receiver and arguments, so the private
 * bodies are reached indirectly. All instances of the class share the Linkage cells, which hold
 * the linked sites, the body handles and any linking error, and each cell is filled at most once.
 * The constructor fills the data slot from the initializing site before it runs the constructor
 * site.
 */
package android.service.dreams;

import org.robolectric.internal.bytecode.ShadowedObject;

public class DreamService$DreamServiceWrapper$3 implements Runnable, ShadowedObject {
  /**
   * Outer wrapper whose this$0 service receives wakeUp(true); it stays null when the no-argument
   * constructor is used.
   */
  DreamService.DreamServiceWrapper wrapper;

  /**
   * The body is empty, so running a construction through the constructor site changes no field;
   * the wrapper is already stored by the caller.
   */
  private void $$robo$$android_service_dreams_DreamService_DreamServiceWrapper_3$__constructor__(DreamService.DreamServiceWrapper wrapper) {
  }

  /**
   * Reached through the run call site's target; it reads wrapper when run is called, so wrapper
   * must be set by then.
   */
  private final void $$robo$$android_service_dreams_DreamService_DreamServiceWrapper_3$run() {
    wrapper.this$0.wakeUp(true);
  }

  private void __constructor__(final DreamService.DreamServiceWrapper wrapper) {
    $$robo$$android_service_dreams_DreamService_DreamServiceWrapper_3$__constructor__(wrapper);
  }

  /**
   * Stores wrapper first, then fills the data slot, then runs the constructor site, so both the
   * field and the slot are set before the routed constructor body is called.
   */
  DreamService$DreamServiceWrapper$3(DreamService.DreamServiceWrapper wrapper) {
    this.wrapper = wrapper;
    $$robo$init();
    $$robo$$__constructor__site(this, wrapper);
  }

  /**
   * Delegates to the run call site instead of calling the body directly, so the linked target
   * decides what actually runs.
   */
  @Override public void run() {
    $$robo$$run$site(this);
  }

  /**
   * Fills only the data slot: wrapper stays null and the constructor site is never invoked.
   */
  public DreamService$DreamServiceWrapper$3() {
    $$robo$init();
  }

  /**
   * Per-instance value produced by the initializing site; being transient, Java serialization
   * leaves it out.
   */
  public transient java.lang.Object __robo_data__;

  /**
   * The null check makes repeated calls harmless, because a second call keeps the existing data
   * instead of asking the site again.
   */
  protected void $$robo$init() {
    if (this.__robo_data__ == null) {
      this.__robo_data__ = $$robo$$initializing$(this);
    }
  }

  @Override
  public java.lang.Object $$robo$getData() {
    return this.__robo_data__;
  }

  // Caches each linked call site or method handle, or the error raised while linking it, by slot index.
  private static final class Linkage {
    /**
     * Seven slots: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3 run site,
     * 4 run body handle, 5 initializing site, 6 init bootstrap handle.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);
    final java.lang.Object value;
    final java.lang.LinkageError error;
    Linkage(java.lang.Object value, java.lang.LinkageError error) {
      this.value = value;
      this.error = error;
    }
    /**
     * Only the first writer of a slot wins. A thread that loses the race gets the entry that is
     * already stored, so all callers share one site or one cached error, and a failed link is
     * never retried.
     */
    static Linkage keep(int cell, java.lang.Object value, java.lang.LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }
    /**
     * A cached failure is rethrown as the same error object every time the slot is used later.
     */
    java.lang.Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }
    /**
     * arguments[2] is the MethodType the caller asked for, for example
     * (DreamService$DreamServiceWrapper$3)void for run, and a site whose target type differs is
     * refused. Errors pass through unchanged, while any other throwable becomes a
     * BootstrapMethodError.
     */
    static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
      try {
        java.lang.Object made = (java.lang.Object) bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof java.lang.invoke.CallSite)) {
          throw new ClassCastException();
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
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
          throw new java.lang.BootstrapMethodError();
        }
        return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (java.lang.Error error) {
        throw error;
      } catch (java.lang.Throwable thrown) {
        throw new java.lang.BootstrapMethodError(thrown);
      }
    }
    /**
     * Turns a reflective lookup failure into the matching LinkageError and keeps its message. For
     * example, a NoSuchMethodException becomes a NoSuchMethodError whose cause is that exception,
     * and an unmatched type becomes an IncompatibleClassChangeError. A cause that is already a
     * LinkageError is returned as it is.
     */
    static java.lang.LinkageError failure(java.lang.ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof java.lang.LinkageError) {
        return (java.lang.LinkageError) thrown.getCause();
      }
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
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }
    /**
     * Rethrows any throwable without wrapping it, checked ones included; T is inferred as an
     * unchecked type at the call, and the declared return type lets callers write throw pass(...).
     */
    static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

  /**
   * Links slot 5 on first use, then calls its target with this object to produce the value stored
   * in the data slot.
   */
  private static java.lang.Object $$robo$$initializing$(final DreamService$DreamServiceWrapper$3 self) {
    Linkage linked;
    linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site($$robo$$bootstrapInit(), java.lang.invoke.MethodHandles.lookup(), "initializing", $$robo$$initializingType()), null);
      } catch (java.lang.LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      // invokeExact needs the exact static type (DreamService$DreamServiceWrapper$3)Object. The cast to Object is part
      // of that type, and dropping it would throw WrongMethodTypeException.
      return (java.lang.Object) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (java.lang.Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Finds the static bootstrapInit in InvokeDynamicSupport with type (Lookup, String,
   * MethodType)CallSite and caches it, or its failure, in slot 6.
   */
  private static java.lang.invoke.MethodHandle $$robo$$bootstrapInit() {
    Linkage linked;
    linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", $$robo$$bootstrapInitType()), null);
      } catch (java.lang.ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (java.lang.LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType $$robo$$bootstrapInitType() {
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class);
  }

  private static java.lang.invoke.MethodType $$robo$$initializingType() {
    return java.lang.invoke.MethodType.methodType(java.lang.Object.class, DreamService$DreamServiceWrapper$3.class);
  }

  /**
   * Works like the init bootstrap lookup, but for bootstrap, whose extra MethodHandle and int
   * parameters receive the body handle and the 0 that each site passes; the result is cached in
   * slot 1.
   */
  private static java.lang.invoke.MethodHandle $$robo$$bootstrap() {
    Linkage linked;
    linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", $$robo$$bootstrapType()), null);
      } catch (java.lang.ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (java.lang.LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType $$robo$$bootstrapType() {
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class);
  }

  private static java.lang.invoke.MethodHandle $$robo$$__constructor__() {
    Linkage linked;
    linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial with this class as the caller binds the private method without virtual
        // dispatch. Adding the receiver turns the declared type (DreamServiceWrapper)void into
        // (DreamService$DreamServiceWrapper$3, DreamServiceWrapper)void, which matches the constructor site type.
        linked = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(DreamService$DreamServiceWrapper$3.class, "$$robo$$android_service_dreams_DreamService_DreamServiceWrapper_3$__constructor__", $$robo$$__constructor__handleType(), DreamService$DreamServiceWrapper$3.class), null);
      } catch (java.lang.ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (java.lang.LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType $$robo$$__constructor__type() {
    return java.lang.invoke.MethodType.methodType(void.class, DreamService$DreamServiceWrapper$3.class, DreamService.DreamServiceWrapper.class);
  }

  /**
   * Links slot 0 from the bootstrap with the name __constructor__, the site type and the
   * constructor body handle, then calls the target with receiver and wrapper; a link failure is
   * cached and rethrown on every call.
   */
  private static void $$robo$$__constructor__site(DreamService$DreamServiceWrapper$3 receiver, DreamService.DreamServiceWrapper wrapper) {
    Linkage linked;
    linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site($$robo$$bootstrap(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", $$robo$$__constructor__type(), $$robo$$__constructor__(), 0), null);
      } catch (java.lang.LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(receiver, wrapper);
    } catch (java.lang.Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static java.lang.invoke.MethodType $$robo$$__constructor__handleType() {
    return java.lang.invoke.MethodType.methodType(void.class, DreamService.DreamServiceWrapper.class);
  }

  /**
   * Binds the private run body into slot 4 in the same way as the constructor body.
   */
  private static java.lang.invoke.MethodHandle $$robo$$run() {
    Linkage linked;
    linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(DreamService$DreamServiceWrapper$3.class, "$$robo$$android_service_dreams_DreamService_DreamServiceWrapper_3$run", $$robo$$run$handle$type(), DreamService$DreamServiceWrapper$3.class), null);
      } catch (java.lang.ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (java.lang.LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType $$robo$$run$handle$type() {
    // The run body takes no arguments. With the receiver bound it becomes (DreamService$DreamServiceWrapper$3)void,
    // matching the run site type.
    return java.lang.invoke.MethodType.methodType(void.class);
  }

  /**
   * Links slot 3, then calls its target with the receiver; an exception thrown by the body reaches
   * the caller of run unchanged through pass.
   */
  private static void $$robo$$run$site(DreamService$DreamServiceWrapper$3 receiver) {
    Linkage linked;
    linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site($$robo$$bootstrap(), java.lang.invoke.MethodHandles.lookup(), "run", $$robo$$run$site$type(), $$robo$$run(), 0), null);
      } catch (java.lang.LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(receiver);
    } catch (java.lang.Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static java.lang.invoke.MethodType $$robo$$run$site$type() {
    return java.lang.invoke.MethodType.methodType(void.class, DreamService$DreamServiceWrapper$3.class);
  }
}
