/*
 * Delivers one capture failure, when run, to the callback held by a capture-callback holder, and
 * skips delivery if the owning camera device reports that it is closed. The constructor stores the
 * callbacks object, the holder, the request and the failure before any dispatch. Each public entry
 * point does no work itself. The constructor, run and the per-instance data setup each go through
 * a call site that Robolectric's InvokeDynamicSupport bootstraps on first use. That call site is
 * cached in a shared static array of cells, and the real bodies sit in the private $$robo$$
 * methods that the call sites target. A failed link is cached as an error and rethrown on later
 * calls instead of being retried.
 */
package android.hardware.camera2.impl;

import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class CameraDeviceImpl$CameraDeviceCallbacks$5 implements Runnable, ShadowedObject {
  /**
   * Per-instance data returned by the "initializing" call site; transient, so it is left out of
   * default Java serialization.
   */
  public transient Object __robo_data__;
  CameraDeviceImpl.CaptureCallbackHolder holder;
  CaptureRequest request;
  CaptureFailure failure;
  CameraDeviceImpl.CameraDeviceCallbacks callbacks;

  /**
   * Empty because the public constructor assigns all four fields directly before dispatching here.
   */
  private void $$robo$$android_hardware_camera2_impl_CameraDeviceImpl_CameraDeviceCallbacks_5$__constructor__(CameraDeviceImpl.CameraDeviceCallbacks callbacks, CameraDeviceImpl.CaptureCallbackHolder holder, CaptureRequest request, CaptureFailure failure)      { }
  private final void $$robo$$android_hardware_camera2_impl_CameraDeviceImpl_CameraDeviceCallbacks_5$run()      {
            // The device is reached through the callbacks object's this$0 link; once it is closed,
            // the failure is dropped without calling the listener.
            if (callbacks.this$0.isClosed()) return;
            holder.getCallback().onCaptureFailed(callbacks.this$0, request, failure);
        }
  /**
   * Forwards to the $$robo$$ constructor body with the same four arguments.
   */
  private void __constructor__(CameraDeviceImpl.CameraDeviceCallbacks callbacks, CameraDeviceImpl.CaptureCallbackHolder holder, CaptureRequest request, CaptureFailure failure)      {
            $$robo$$android_hardware_camera2_impl_CameraDeviceImpl_CameraDeviceCallbacks_5$__constructor__(callbacks, holder, request, failure);
        }
  CameraDeviceImpl$CameraDeviceCallbacks$5(final CameraDeviceImpl.CameraDeviceCallbacks callbacks,
            final CameraDeviceImpl.CaptureCallbackHolder holder, final CaptureRequest request, final CaptureFailure failure) {
        // Fields are assigned before $$robo$init and site$0 run, so both already see a fully
        // populated instance.
        this.callbacks = callbacks;
        this.holder = holder;
        this.request = request;
        this.failure = failure;
        // Runs before site$0, so __robo_data__ is already set when the constructor call site is
        // linked and invoked.
        $$robo$init();
        site$0(this, callbacks, holder, request, failure);
    }
  public void run() {
        // Whether the $$robo$$ run body executes depends on the target that the bootstrap bound to
        // the "run" call site.
        site$1(this);
    }
  public CameraDeviceImpl$CameraDeviceCallbacks$5() {
        // Leaves all four fields null and creates only the per-instance data.
        $$robo$init();
    }
  protected void $$robo$init() {
        // The null check makes repeated calls keep the first data object.
        if (__robo_data__ == null) {
            __robo_data__ = site$2(this);
        }
  }
  public Object $$robo$getData() {
        return __robo_data__;
    }

  // Linkage and init support:

  private static final class Linkage$ {

    /**
     * A cell holds either the linked value or the error that linking produced, and get() reports
     * whichever one is present.
     */
    final Object value;
    final LinkageError error;

    Linkage$(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Seven slots: 0 and 3 hold the constructor and run call sites, 5 holds the init call site,
     * and 1, 2, 4 and 6 hold the method handles they are built from.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);

    static Linkage$ keep(final int cell,
        final Object value, final LinkageError error) {
      // compareAndSet lets the first writer win. If two threads link the same cell at once, both
      // return the stored entry, not their own.
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A cached error is thrown again on every later access, so a slot that failed to link stays
      // failed.
      if (error != null) throw error;
      return this.value;
    }

    /**
     * Calls the bootstrap with (lookup, name, type, extras...). The result must be a CallSite
     * whose target type equals args[2], the requested MethodType. Errors propagate as they are,
     * and any other throwable is wrapped in BootstrapMethodError.
     */
    static Object site(final MethodHandle bootstrap, final Object... args) {
      try {
        final Object made = bootstrap.invokeWithArguments(args);
        if (!(made instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) made).getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException();
        return made;
      } catch (final Error error) {
        throw error;
      } catch (final Throwable cause) {
        throw new BootstrapMethodError(cause);
      }
    }

    static Object constant(final MethodHandle bootstrap, final Object... args) {
      try {
        // The bootstrap must take at least two parameters, the first a Lookup. Its result is then
        // passed through an identity handle for the class in args[2], which acts as a typed cast.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0)
            != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (final Error error) {
        throw error;
      } catch (final Throwable cause) {
        throw new BootstrapMethodError(cause);
      }
    }

    /**
     * Turns a reflective lookup failure into the matching LinkageError. For example,
     * NoSuchMethodException becomes NoSuchMethodError, IllegalAccessException becomes
     * IllegalAccessError, and other exceptions become IncompatibleClassChangeError. A cause that
     * is already a LinkageError is returned unchanged.
     */
    static LinkageError failure(final ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError)
        return (LinkageError) cause.getCause();
      LinkageError error =
          new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException)
        error = new IllegalAccessError(cause.getMessage());
      if (cause instanceof NoSuchMethodException)
        error = new NoSuchMethodError(cause.getMessage());
      if (cause instanceof NoSuchFieldException)
        error = new NoSuchFieldError(cause.getMessage());
      // Chains the underlying cause when there is one, otherwise the reflective exception itself.
      error.initCause(cause.getCause() == null
          ? cause : cause.getCause());
      return error;
    }

    /**
     * Rethrows any throwable unchanged by casting to an erased type variable, so checked
     * exceptions from invokeExact escape unwrapped. The RuntimeException return type lets callers
     * write throw pass(t).
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable>
    RuntimeException pass(final Throwable e) throws T {
      throw (T) e;
    }

  }

  /**
   * Links slot 0 with name "__constructor__", the type$1 shape, the handle$1 target and the int 0,
   * then invokes it with the instance and the four constructor arguments.
   */
  private static void site$0(final CameraDeviceImpl$CameraDeviceCallbacks$5 self,
      final CameraDeviceImpl.CameraDeviceCallbacks callbacks,
      final CameraDeviceImpl.CaptureCallbackHolder holder, final CaptureRequest request, final CaptureFailure failure) {
    Linkage$ linkage = Linkage$.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(0, Linkage$.site(handle$0(),
            MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0), null);
      } catch (final LinkageError error) {
        // The error is stored in the slot, so later constructions fail the same way without
        // relinking.
        linkage = Linkage$.keep(0, null, error);
      }
    }
    // invokeExact needs the argument static types to match type$1 exactly: the receiver plus the
    // four fields, returning void.
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(self, callbacks, holder, request, failure);
    } catch (final Throwable t) { throw Linkage$.pass(t); }
  }

  /**
   * Resolves InvokeDynamicSupport.bootstrap once into slot 1; both the constructor and run call
   * sites use it.
   */
  private static MethodHandle handle$0() {
    Linkage$ linkage = Linkage$.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(1, MethodHandles.lookup()
          .findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
      } catch (final ReflectiveOperationException cause) {
        linkage = Linkage$.keep(1, null, Linkage$.failure(cause));
      } catch (final LinkageError error) {
        linkage = Linkage$.keep(1, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * Bootstrap shape: lookup, name, call-site type, target handle and an int.
   */
  private static MethodType type$0() {
    return MethodType.methodType(
        CallSite.class, new Class<?>[]{MethodHandles.Lookup.class,
        String.class, MethodType.class, MethodHandle.class, int.class});
  }

  private static MethodType type$1() {
    return MethodType.methodType(void.class, new Class<?>[]{
        CameraDeviceImpl$CameraDeviceCallbacks$5.class, CameraDeviceImpl.CameraDeviceCallbacks.class,
        CameraDeviceImpl.CaptureCallbackHolder.class, CaptureRequest.class, CaptureFailure.class});
  }

  /**
   * findSpecial with this class as the special caller binds the private constructor body without
   * virtual dispatch. The handle prepends the receiver, giving the type$1 shape.
   */
  private static MethodHandle handle$1() {
    Linkage$ linkage = Linkage$.cells.get(2);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(2, MethodHandles.lookup()
          .findSpecial(CameraDeviceImpl$CameraDeviceCallbacks$5.class, "$$robo$$android_hardware_camera2_impl_CameraDeviceImpl_CameraDeviceCallbacks_5$__constructor__", type$2(),
          CameraDeviceImpl$CameraDeviceCallbacks$5.class), null);
      } catch (final ReflectiveOperationException cause) {
        linkage = Linkage$.keep(2, null, Linkage$.failure(cause));
      } catch (final LinkageError error) {
        linkage = Linkage$.keep(2, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * Parameters without the receiver; findSpecial adds the receiver as the leading argument.
   */
  private static MethodType type$2() {
    return MethodType.methodType(void.class, new Class<?>[]{
        CameraDeviceImpl.CameraDeviceCallbacks.class, CameraDeviceImpl.CaptureCallbackHolder.class, CaptureRequest.class,
        CaptureFailure.class});
  }

  /**
   * Same pattern as site$0 for "run", using slot 3 and the handle$2 target.
   */
  private static void site$1(final CameraDeviceImpl$CameraDeviceCallbacks$5 self) {
    Linkage$ linkage = Linkage$.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(3, Linkage$.site(handle$0(),
            MethodHandles.lookup(), "run", type$3(), handle$2(), 0), null);
      } catch (final LinkageError error) {
        linkage = Linkage$.keep(3, null, error);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(self);
    } catch (final Throwable t) { throw Linkage$.pass(t); }
  }

  private static MethodType type$3() {
    return MethodType.methodType(void.class, new Class<?>[]{
        CameraDeviceImpl$CameraDeviceCallbacks$5.class});
  }

  /**
   * Binds the private run body into slot 4. With no parameters plus the receiver, it matches
   * type$3.
   */
  private static MethodHandle handle$2() {
    Linkage$ linkage = Linkage$.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(4, MethodHandles.lookup()
          .findSpecial(CameraDeviceImpl$CameraDeviceCallbacks$5.class, "$$robo$$android_hardware_camera2_impl_CameraDeviceImpl_CameraDeviceCallbacks_5$run", type$4(),
          CameraDeviceImpl$CameraDeviceCallbacks$5.class), null);
      } catch (final ReflectiveOperationException cause) {
        linkage = Linkage$.keep(4, null, Linkage$.failure(cause));
      } catch (final LinkageError error) {
        linkage = Linkage$.keep(4, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType type$4() {
    return MethodType.methodType(void.class, new Class<?>[]{
    });
  }

  /**
   * Links slot 5 through bootstrapInit with only lookup, name and type, with no target handle or
   * int. The object it returns becomes __robo_data__.
   */
  private static Object site$2(final CameraDeviceImpl$CameraDeviceCallbacks$5 self) {
    Linkage$ linkage = Linkage$.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(5, Linkage$.site(handle$3(),
            MethodHandles.lookup(), "initializing", type$6()), null);
      } catch (final LinkageError error) {
        linkage = Linkage$.keep(5, null, error);
      }
    }
    try {
      // The cast to Object makes the invokeExact return type match type$6.
      return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(self);
    } catch (final Throwable t) { throw Linkage$.pass(t); }
  }

  /**
   * Resolves InvokeDynamicSupport.bootstrapInit once into slot 6.
   */
  private static MethodHandle handle$3() {
    Linkage$ linkage = Linkage$.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(6, MethodHandles.lookup()
          .findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$5()), null);
      } catch (final ReflectiveOperationException cause) {
        linkage = Linkage$.keep(6, null, Linkage$.failure(cause));
      } catch (final LinkageError error) {
        linkage = Linkage$.keep(6, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * Three-parameter bootstrap shape, matching the three arguments passed in site$2.
   */
  private static MethodType type$5() {
    return MethodType.methodType(
        CallSite.class, new Class<?>[]{MethodHandles.Lookup.class,
        String.class, MethodType.class});
  }

  private static MethodType type$6() {
    return MethodType.methodType(Object.class, new Class<?>[]{
        CameraDeviceImpl$CameraDeviceCallbacks$5.class});
  }

}
