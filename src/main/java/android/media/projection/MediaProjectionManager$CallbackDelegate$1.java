/*
 * Wraps one call to onStart on the callback held by a MediaProjectionManager.CallbackDelegate,
 * passing the stored MediaProjectionInfo, as a Runnable. Construction, run and per-object data
 * setup each go through a call site returned by a Robolectric InvokeDynamicSupport bootstrap
 * method, which is handed the handle of a private body method. Each site and each handle is linked
 * lazily on first use and cached in one slot of the shared Linkage$.cells array, so later calls
 * skip linking. The two-argument constructor stores both fields before site$0 runs, because the
 * run body reads them.
 */
package android.media.projection;

import org.robolectric.internal.bytecode.ShadowedObject;

public class MediaProjectionManager$CallbackDelegate$1 implements Runnable, ShadowedObject
{

  /**
   * Per-object data filled in once by $$robo$init from the "initializing" call site and returned
   * by $$robo$getData; being transient, Java serialization skips it.
   */
  @SuppressWarnings({"UnusedDeclaration"})
  public transient java.lang.Object __robo_data__;

  /**
   * Projection info passed to onStart when run executes; set only by the two-argument constructor.
   */
  MediaProjectionInfo info;

  /**
   * Delegate whose mCallback receives onStart; if this is null, the run body throws
   * NullPointerException.
   */
  MediaProjectionManager.CallbackDelegate callbackDelegate;

  /**
   * Body that the handle from original$0 points at; it does nothing because the constructor has
   * already assigned both fields before site$0 is reached.
   */
  private void $$robo$$android_media_projection_MediaProjectionManager_CallbackDelegate_1$__constructor__(MediaProjectionManager.CallbackDelegate callbackDelegate, MediaProjectionInfo info) {}
;

  /**
   * Body that the handle from original$1 points at; mCallback is read at call time, so whichever
   * callback is in place when run executes is notified.
   */
  private final void $$robo$$android_media_projection_MediaProjectionManager_CallbackDelegate_1$run() {
    callbackDelegate.mCallback.onStart(info);
  }

  private void __constructor__(MediaProjectionManager.CallbackDelegate callbackDelegate, MediaProjectionInfo info) {
    $$robo$$android_media_projection_MediaProjectionManager_CallbackDelegate_1$__constructor__(callbackDelegate, info);

  }

  /**
   * Fields are assigned first, then the data slot is set up, then the constructor call site runs,
   * so any target reached through site$0 sees both fields and an initialized __robo_data__.
   */
  MediaProjectionManager$CallbackDelegate$1(MediaProjectionManager.CallbackDelegate callbackDelegate, MediaProjectionInfo info) {
    this.callbackDelegate = callbackDelegate;
    this.info = info;
    $$robo$init();
    site$0(this, callbackDelegate, info);
  }

  /**
   * Dispatches through the call site named "run" in cell 3 instead of calling the body directly.
   */
  public void run() {
site$1(this);  }


  /**
   * Leaves both fields null and skips the constructor call site; only the data slot is set up.
   */
  public MediaProjectionManager$CallbackDelegate$1() {
$$robo$init();
  }


  /**
   * The null check makes repeated calls keep the first value rather than querying the call site
   * again.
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
   * Links cell 0 on first use by calling the bootstrap from bootstrap$0 with the lookup, the name
   * "__constructor__", the type from type$1, the handle from original$0 and the flag 0, then
   * invokes the resulting target with exactly typed arguments.
   */
  private static void site$0(MediaProjectionManager$CallbackDelegate$1 instance, MediaProjectionManager.CallbackDelegate callbackDelegate, MediaProjectionInfo info) {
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
        // The failure is stored in the cell, so every later construction rethrows the same error
        // instead of retrying the link.
        linked = Linkage$.keep(0, null, error);
      }
    }

    try {
      ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance, callbackDelegate, info);
    } catch (Throwable thrown) {
      // Whatever the target throws, checked or not, is rethrown unchanged through pass.
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * Resolves InvokeDynamicSupport.bootstrap once and caches either the handle or the LinkageError
   * explaining why it could not be found in cell 1; the "__constructor__" and "run" sites share
   * it.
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
    // Shape the bootstrap must have: lookup, name, call-site type, target handle and an int flag,
    // returning a CallSite.
    Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class};
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
  }

  private static java.lang.invoke.MethodType type$1() {
    // Call-site type for construction, receiver first; Linkage$.site rejects a CallSite whose
    // target type differs from this.
    Class<?>[] parameters = {MediaProjectionManager$CallbackDelegate$1.class, MediaProjectionManager.CallbackDelegate.class, MediaProjectionInfo.class};
    return java.lang.invoke.MethodType.methodType(void.class, parameters);
  }

  /**
   * findSpecial with this class as caller binds the private body with no virtual dispatch and
   * prepends the receiver, so type$2 (CallbackDelegate, MediaProjectionInfo)void becomes (this
   * class, CallbackDelegate, MediaProjectionInfo)void, equal to type$1.
   */
  private static java.lang.invoke.MethodHandle original$0() {
    Linkage$ linked = Linkage$.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage$.keep(
          2,
            java.lang.invoke.MethodHandles.lookup().findSpecial(
                        MediaProjectionManager$CallbackDelegate$1.class,
                        "$$robo$$android_media_projection_MediaProjectionManager_CallbackDelegate_1$__constructor__",
            type$2(),
            MediaProjectionManager$CallbackDelegate$1.class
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
   * Same linking scheme as site$0, for cell 3 with the name "run", the type from type$3 and the
   * handle from original$1.
   */
  private static void site$1(MediaProjectionManager$CallbackDelegate$1 instance) {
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
    Class<?>[] parameters = {MediaProjectionManager$CallbackDelegate$1.class};
    return java.lang.invoke.MethodType.methodType(void.class, parameters);
  }

  /**
   * Cell 4 caches the private run body's handle; type$4 has no parameters, and the receiver added
   * by findSpecial yields (this class)void, matching type$3.
   */
  private static java.lang.invoke.MethodHandle original$1() {
    Linkage$ linked = Linkage$.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage$.keep(
          4,
            java.lang.invoke.MethodHandles.lookup().findSpecial(
                        MediaProjectionManager$CallbackDelegate$1.class,
                        "$$robo$$android_media_projection_MediaProjectionManager_CallbackDelegate_1$run",
            type$4(),
            MediaProjectionManager$CallbackDelegate$1.class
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
   * Uses the other bootstrap, bootstrapInit, given only the lookup, the name "initializing" and
   * type$6; the target is called with this object and its result becomes __robo_data__.
   */
  private static java.lang.Object site$2(MediaProjectionManager$CallbackDelegate$1 instance) {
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
      // The cast to Object keeps the call's static type equal to type$6, which invokeExact
      // requires.
      return (java.lang.Object) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * Cell 6 caches the handle of InvokeDynamicSupport.bootstrapInit, whose three-parameter shape
   * comes from type$5.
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
    Class<?>[] parameters = {MediaProjectionManager$CallbackDelegate$1.class};
    return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
  }

  /**
   * Seven slots, indexes 0 to 6, each holding either a linked value or the LinkageError from
   * linking it; the array is static, so all instances share the links.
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
     * compareAndSet writes only into an empty slot, so when two threads link the same cell at once
     * the first stored result wins and both get it back.
     */
    static Linkage$ keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return cells.get(cell);
    }

    /**
     * Rethrows a cached linking error on every access, so a failed link stays failed.
     */
    Object get() {
      if (error != null) {
        throw error;
      }

      return value;
    }

    /**
     * arguments[2] is the call-site type at every use here, so a CallSite of another type fails
     * with WrongMethodTypeException; non-Error throwables are wrapped in BootstrapMethodError, a
     * LinkageError that callers catch and cache.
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
     * Checks that the bootstrap takes at least two parameters with a Lookup first, invokes it,
     * then passes the result through an identity handle for the Class in arguments[2], which casts
     * or converts it to that class.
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
     * A LinkageError already wrapped by the reflective failure is returned as is; otherwise, for
     * example, a NoSuchMethodException becomes a NoSuchMethodError with the same message, and an
     * unlisted kind becomes an IncompatibleClassChangeError.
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
    // The new error's cause is the wrapped cause when present, else the reflective exception
    // itself.
    error.initCause(cause.getCause() == null ? cause : cause.getCause());
    return error;
  }

  /**
   * Throws the given throwable unchanged; type inference picks an unchecked T, so checked
   * exceptions escape undeclared, and the RuntimeException return type only lets callers write
   * throw pass(...).
   */
  @SuppressWarnings("unchecked")
  static <T extends Throwable>
    RuntimeException pass(Throwable throwable) throws T {
    throw (T) throwable;
  }
  }
}
