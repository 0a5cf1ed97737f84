/*
 * Wraps one call to onStop on the callback held by a MediaProjectionManager.CallbackDelegate,
 * passing the stored MediaProjectionInfo, as a Runnable. Construction, run and data setup are each
 * routed through a call site produced by a Robolectric InvokeDynamicSupport bootstrap method,
 * which receives the handle of a private body method. Sites and handles are linked on first use
 * and cached in the shared Linkage$.cells array, one slot each. The constructor sets both fields
 * before site$0 runs, since the run body depends on them.
 */
package android.media.projection;

import org.robolectric.internal.bytecode.ShadowedObject;

public class MediaProjectionManager$CallbackDelegate$2 implements Runnable, ShadowedObject
{

  /**
   * Filled once by $$robo$init with the result of the "initializing" call site and read back
   * through $$robo$getData; transient, so serialization leaves it out.
   */
  @SuppressWarnings({"UnusedDeclaration"})
  public transient java.lang.Object __robo_data__;

  /**
   * Info passed to onStop when run executes; only the two-argument constructor sets it.
   */
  MediaProjectionInfo info;

  /**
   * Its mCallback receives onStop; a null delegate makes the run body throw NullPointerException.
   */
  MediaProjectionManager.CallbackDelegate callbackDelegate;

  /**
   * Target of the handle from original$0; empty because the constructor has already stored both
   * fields before site$0.
   */
  private void $$robo$$android_media_projection_MediaProjectionManager_CallbackDelegate_2$__constructor__(MediaProjectionManager.CallbackDelegate callbackDelegate, MediaProjectionInfo info) {}
;

  /**
   * Target of the handle from original$1; mCallback is read when run executes, not when this
   * object is built.
   */
  private final void $$robo$$android_media_projection_MediaProjectionManager_CallbackDelegate_2$run() {
    callbackDelegate.mCallback.onStop(info);
  }

  private void __constructor__(MediaProjectionManager.CallbackDelegate callbackDelegate, MediaProjectionInfo info) {
    $$robo$$android_media_projection_MediaProjectionManager_CallbackDelegate_2$__constructor__(callbackDelegate, info);

  }

  /**
   * Order matters: fields, then the data slot, then the constructor call site, so whatever site$0
   * reaches sees a fully set object.
   */
  MediaProjectionManager$CallbackDelegate$2(MediaProjectionManager.CallbackDelegate callbackDelegate, MediaProjectionInfo info) {
    this.callbackDelegate = callbackDelegate;
    this.info = info;
    $$robo$init();
    site$0(this, callbackDelegate, info);
  }

  /**
   * Goes through the "run" call site in cell 3 rather than the body directly.
   */
  public void run() {
site$1(this);  }


  /**
   * Both fields stay null and the constructor call site is skipped; only __robo_data__ is set up.
   */
  public MediaProjectionManager$CallbackDelegate$2() {
$$robo$init();
  }


  /**
   * Because of the null check, only the first call asks the call site for data.
   */
  protected void $$robo$init() {
if ( __robo_data__ == null) {
__robo_data__ = site$2(this);
}
  }

  public java.lang.Object $$robo$getData() {
return __robo_data__;
  }


  /**
   * On first use, calls the bootstrap from bootstrap$0 with the lookup, "__constructor__", type$1,
   * the handle from original$0 and flag 0, caches the CallSite in cell 0, then invokes its target
   * with exactly typed arguments.
   */
  private static void site$0(MediaProjectionManager$CallbackDelegate$2 instance, MediaProjectionManager.CallbackDelegate callbackDelegate, MediaProjectionInfo info) {
    Linkage$ linked = Linkage$.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage$.keep(
          0,
          Linkage$.site(
            bootstrap$0(),
            java.lang.invoke.MethodHandles.lookup(),
            "__constructor__",
            type$1(),
            original$0(),
            0
          ),
          null
        );
      } catch (LinkageError error) {
        // Caching the failure makes every later construction throw the same error without
        // relinking.
        linked = Linkage$.keep(0, null, error);
      }
    }

    try {
      ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance, callbackDelegate, info);
    } catch (Throwable thrown) {
      // Any throwable from the target, checked or not, leaves unchanged through pass.
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * Cell 1 holds the InvokeDynamicSupport.bootstrap handle, or the LinkageError from looking it
   * up, shared by the "__constructor__" and "run" sites.
   */
  private static java.lang.invoke.MethodHandle bootstrap$0() {
    Linkage$ linked = Linkage$.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage$.keep(
          1,
            java.lang.invoke.MethodHandles.lookup().findStatic(
                        org.robolectric.internal.bytecode.InvokeDynamicSupport.class,
                        "bootstrap",
            type$0()
          ), null
        );
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(1, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(1, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) (linked.get());
  }

  private static java.lang.invoke.MethodType type$0() {
    Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class};
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
  }

  private static java.lang.invoke.MethodType type$1() {
    // Receiver first, then the two constructor arguments; Linkage$.site compares the CallSite
    // target type against this.
    Class<?>[] parameters = {MediaProjectionManager$CallbackDelegate$2.class, MediaProjectionManager.CallbackDelegate.class, MediaProjectionInfo.class};
    return java.lang.invoke.MethodType.methodType(void.class, parameters);
  }

  /**
   * findSpecial binds the private body without virtual dispatch and adds the receiver, turning
   * type$2 into (this class, CallbackDelegate, MediaProjectionInfo)void, equal to type$1.
   */
  private static java.lang.invoke.MethodHandle original$0() {
    Linkage$ linked = Linkage$.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage$.keep(
          2,
            java.lang.invoke.MethodHandles.lookup().findSpecial(
                        MediaProjectionManager$CallbackDelegate$2.class,
                        "$$robo$$android_media_projection_MediaProjectionManager_CallbackDelegate_2$__constructor__",
            type$2(),
            MediaProjectionManager$CallbackDelegate$2.class
          ), null
        );
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(2, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(2, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) (linked.get());
  }

  private static java.lang.invoke.MethodType type$2() {
    Class<?>[] parameters = {MediaProjectionManager.CallbackDelegate.class, MediaProjectionInfo.class};
    return java.lang.invoke.MethodType.methodType(void.class, parameters);
  }

  /**
   * Links cell 3 like site$0, using "run", type$3 and the handle from original$1.
   */
  private static void site$1(MediaProjectionManager$CallbackDelegate$2 instance) {
    Linkage$ linked = Linkage$.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage$.keep(
          3,
          Linkage$.site(
            bootstrap$0(),
            java.lang.invoke.MethodHandles.lookup(),
            "run",
            type$3(),
            original$1(),
            0
          ),
          null
        );
      } catch (LinkageError error) {
        linked = Linkage$.keep(3, null, error);
      }
    }

    try {
      ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static java.lang.invoke.MethodType type$3() {
    Class<?>[] parameters = {MediaProjectionManager$CallbackDelegate$2.class};
    return java.lang.invoke.MethodType.methodType(void.class, parameters);
  }

  /**
   * The receiver added by findSpecial turns the empty type$4 into (this class)void, matching
   * type$3; cached in cell 4.
   */
  private static java.lang.invoke.MethodHandle original$1() {
    Linkage$ linked = Linkage$.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage$.keep(
          4,
            java.lang.invoke.MethodHandles.lookup().findSpecial(
                        MediaProjectionManager$CallbackDelegate$2.class,
                        "$$robo$$android_media_projection_MediaProjectionManager_CallbackDelegate_2$run",
            type$4(),
            MediaProjectionManager$CallbackDelegate$2.class
          ), null
        );
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(4, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(4, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) (linked.get());
  }

  private static java.lang.invoke.MethodType type$4() {
    Class<?>[] parameters = {};
    return java.lang.invoke.MethodType.methodType(void.class, parameters);
  }

  /**
   * Uses bootstrapInit with just the lookup, "initializing" and type$6; the target's result for
   * this object becomes __robo_data__.
   */
  private static java.lang.Object site$2(MediaProjectionManager$CallbackDelegate$2 instance) {
    Linkage$ linked = Linkage$.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage$.keep(
          5,
          Linkage$.site(
            bootstrap$1(),
            java.lang.invoke.MethodHandles.lookup(),
            "initializing",
            type$6()
          ),
          null
        );
      } catch (LinkageError error) {
        linked = Linkage$.keep(5, null, error);
      }
    }

    try {
      // The Object cast keeps the static call type equal to type$6, as invokeExact demands.
      return (java.lang.Object) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * Cell 6 holds the handle of InvokeDynamicSupport.bootstrapInit, shaped by type$5.
   */
  private static java.lang.invoke.MethodHandle bootstrap$1() {
    Linkage$ linked = Linkage$.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage$.keep(
          6,
            java.lang.invoke.MethodHandles.lookup().findStatic(
                        org.robolectric.internal.bytecode.InvokeDynamicSupport.class,
                        "bootstrapInit",
            type$5()
          ), null
        );
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(6, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(6, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) (linked.get());
  }

  private static java.lang.invoke.MethodType type$5() {
    Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class};
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
  }

  private static java.lang.invoke.MethodType type$6() {
    Class<?>[] parameters = {MediaProjectionManager$CallbackDelegate$2.class};
    return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
  }

  /**
   * Seven static slots, indexes 0 to 6, each caching a linked value or its LinkageError for all
   * instances.
   */
  private static final class Linkage$ {
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage$> cells =
      new java.util.concurrent.atomic.AtomicReferenceArray<Linkage$>(7);

    final Object value;
    final LinkageError error;

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only an empty slot is written, so concurrent linkers of one cell all end up returning the
     * first stored result.
     */
    static Linkage$ keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return cells.get(cell);
    }

    /**
     * A cached error is thrown on each access instead of returning a value.
     */
    Object get() {
      if (error != null) {
        throw error;
      }

      return value;
    }

    /**
     * Fails with WrongMethodTypeException when the CallSite target type differs from arguments[2],
     * the call-site type; non-Error throwables become BootstrapMethodError, which callers catch as
     * LinkageError.
     */
    static Object site(
      java.lang.invoke.MethodHandle bootstrap,
      Object... arguments
    ) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);

        if (!(made instanceof java.lang.invoke.CallSite)) {
          throw new ClassCastException();
        }

        if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new java.lang.invoke.WrongMethodTypeException();
        }

        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Requires a bootstrap with at least two parameters and a leading Lookup, then casts or
     * converts its result to the Class in arguments[2] through an identity handle.
     */
    static Object constant(
      java.lang.invoke.MethodHandle bootstrap,
      Object... arguments
    ) {
      try {
        if (bootstrap.type().parameterCount() < 2 ||
          bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }

        return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Returns a wrapped LinkageError directly; otherwise maps the exception kind, e.g.
     * IllegalAccessException to IllegalAccessError, defaulting to IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException cause) {
    if (cause.getCause() instanceof LinkageError)
      return (LinkageError) cause.getCause();

    LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
    if (cause instanceof IllegalAccessException)
      error = new IllegalAccessError(cause.getMessage());
    if (cause instanceof NoSuchMethodException)
      error = new NoSuchMethodError(cause.getMessage());
    if (cause instanceof NoSuchFieldException)
      error = new NoSuchFieldError(cause.getMessage());
    // Chains the wrapped cause if there is one, else the reflective exception.
    error.initCause(cause.getCause() == null ? cause : cause.getCause());
    return error;
  }

  /**
   * Rethrows the throwable unchanged with an inferred unchecked T; the return type only allows
   * writing throw pass(...).
   */
  @SuppressWarnings("unchecked")
  static <T extends Throwable>
    RuntimeException pass(Throwable throwable) throws T {
    throw (T) throwable;
  }
  }
}
