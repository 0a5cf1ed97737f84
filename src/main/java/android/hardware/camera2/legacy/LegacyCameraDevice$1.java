/*
 * Bridges camera device state events to the owning LegacyCameraDevice: idle, busy and some error
 * events open or close its mIdle gate, and error, idle, capture-started and capture-result events
 * are posted to its mResultHandler together with extras derived from the request. Each public
 * listener method hands off to a static helper that links a call site once, through
 * InvokeDynamicSupport.bootstrap, and invokes its target. The site's default target is a special
 * handle to the matching private $$robo$$ body. Linked sites, handles and linking errors are
 * cached in the shared Linkage.cells array, so every instance reuses the same linkage. A failure
 * stored there is rethrown on every later call.
 */
package android.hardware.camera2.legacy;

import android.hardware.camera2.impl.CameraDeviceImpl;
import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.impl.CaptureResultExtras;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class LegacyCameraDevice$1
    implements CameraDeviceState.CameraDeviceStateListener, ShadowedObject {
  /**
   * Set once by $$robo$init from the initializing call site and returned unchanged by
   * $$robo$getData; being transient, it is skipped by Java serialization.
   */
  public transient Object __robo_data__;
  /**
   * The owning device that every event body reads for mIdle, mResultHandler and
   * getExtrasFromRequest. It stays null when the object is built by the no-arg constructor.
   */
  LegacyCameraDevice this$0;

  /**
   * Empty body. The one-argument constructor assigns this$0 itself before this runs through the
   * constructor call site.
   */
  private void $$robo$$android_hardware_camera2_legacy_LegacyCameraDevice_1$__constructor__(
      LegacyCameraDevice device) {}

  private final void $$robo$$android_hardware_camera2_legacy_LegacyCameraDevice_1$onError(
      int errorCode, RequestHolder holder) {
    // Only disconnected, device and service errors reopen mIdle. Any other code leaves its state
    // as it was and still posts the error below.
    switch (errorCode) {
      case CameraDeviceImpl.CameraDeviceCallbacks.ERROR_CAMERA_DISCONNECTED:
      case CameraDeviceImpl.CameraDeviceCallbacks.ERROR_CAMERA_DEVICE:
      case CameraDeviceImpl.CameraDeviceCallbacks.ERROR_CAMERA_SERVICE:
        // The gate is opened before the error is posted, so its state changes on the calling
        // thread even though the error callback runs later.
        this$0.mIdle.open();
        break;
    }

    // Extras are computed now, on the thread that reported the event, and are captured by the
    // posted task together with holder and errorCode.
    CaptureResultExtras extras = this$0.getExtrasFromRequest(holder);
    this$0.mResultHandler.post(new LegacyCameraDevice$1$1(this, holder, errorCode, extras));
  }

  private final void $$robo$$android_hardware_camera2_legacy_LegacyCameraDevice_1$onConfiguring() {
    // Do nothing
  }

  private final void $$robo$$android_hardware_camera2_legacy_LegacyCameraDevice_1$onIdle() {
    // As in onError, the gate opens before the idle notification is queued. Anything that checks
    // mIdle after this call sees it open even if the posted task has not run yet.
    this$0.mIdle.open();
    this$0.mResultHandler.post(new LegacyCameraDevice$1$2(this));
  }

  private final void $$robo$$android_hardware_camera2_legacy_LegacyCameraDevice_1$onBusy() {
    // Only the gate changes here; nothing is posted for a busy event.
    this$0.mIdle.close();
  }

  private final void $$robo$$android_hardware_camera2_legacy_LegacyCameraDevice_1$onCaptureStarted(
      RequestHolder holder, long timestamp) {
    // The timestamp is handed over unchanged, with the extras computed on this thread.
    CaptureResultExtras extras = this$0.getExtrasFromRequest(holder);
    this$0.mResultHandler.post(new LegacyCameraDevice$1$3(this, holder, extras, timestamp));
  }

  private final void $$robo$$android_hardware_camera2_legacy_LegacyCameraDevice_1$onCaptureResult(
      CameraMetadataNative result, RequestHolder holder) {
    // The result metadata is captured as a reference and posted with the holder and the extras.
    CaptureResultExtras extras = this$0.getExtrasFromRequest(holder);
    this$0.mResultHandler.post(new LegacyCameraDevice$1$4(this, holder, result, extras));
  }

  private void __constructor__(LegacyCameraDevice device) {
    $$robo$$android_hardware_camera2_legacy_LegacyCameraDevice_1$__constructor__(device);
  }

  /**
   * Order matters: this$0 is set first, then $$robo$init fills __robo_data__, and only then does
   * callConstructor link cell 0 and run the constructor body through its call site.
   */
  LegacyCameraDevice$1(LegacyCameraDevice device) {
    this$0 = device;
    $$robo$init();
    callConstructor(this, device);
  }

  // Each listener call goes through a Robolectric call site that may redirect it to a shadow.
  @Override
  public void onError(int errorCode, RequestHolder holder) {
    callOnError(this, errorCode, holder);
  }

  @Override
  public void onConfiguring() {
    callOnConfiguring(this);
  }

  @Override
  public void onIdle() {
    callOnIdle(this);
  }

  @Override
  public void onBusy() {
    callOnBusy(this);
  }

  @Override
  public void onCaptureStarted(RequestHolder holder, long timestamp) {
    callOnCaptureStarted(this, holder, timestamp);
  }

  @Override
  public void onCaptureResult(CameraMetadataNative result, RequestHolder holder) {
    callOnCaptureResult(this, result, holder);
  }

  /**
   * This constructor runs only the data initialization, leaving this$0 null and skipping the
   * constructor call site.
   */
  public LegacyCameraDevice$1() {
    $$robo$init();
  }

  protected void $$robo$init() {
    // The null check makes repeated calls keep the first data object. A subclass that overrides
    // this method and calls it again does not relink anything.
    if (__robo_data__ == null) {
      __robo_data__ = callInitializing(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Links lazily. When cell 0 is empty, a site is built from the bootstrap handle (cell 1), the
   * name "__constructor__", the site type (self, device) -> void, the body handle (cell 2) and a
   * trailing int 0. A LinkageError from linking is stored, so later calls rethrow it instead of
   * relinking.
   */
  private static void callConstructor(LegacyCameraDevice$1 self, LegacyCameraDevice device) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                0,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "__constructor__",
                    constructorSiteType(),
                    constructorHandle(),
                    0),
                null);
      } catch (LinkageError error) {
        // Storing the error means a failed link is permanent for this class: every later
        // construction fails with this same error instance.
        linked = Linkage.keep(0, null, error);
      }
    }
    // invokeExact needs the call's static type to be exactly (LegacyCameraDevice$1,
    // LegacyCameraDevice)void. Linkage.site already checked that the target has the site type, so
    // the two match.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, device);
    } catch (Throwable thrown) {
      // Exceptions from the body propagate as they are, with no wrapping, because pass rethrows
      // the original throwable.
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 1 is shared by every listener site and the constructor site. A missing or inaccessible
   * bootstrap is turned into a LinkageError through failure and cached like any other error.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Matches the arguments that each site call supplies: lookup, name, site type, target handle and
   * the trailing int.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = {
      MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class
    };
    return MethodType.methodType(CallSite.class, parameters);
  }

  /**
   * The receiver is the first parameter here, while constructorType omits it; findSpecial adds the
   * receiver, so the handle in cell 2 ends up with this exact type.
   */
  private static MethodType constructorSiteType() {
    Class<?>[] parameters = {LegacyCameraDevice$1.class, LegacyCameraDevice.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * findSpecial with LegacyCameraDevice$1 as the special caller binds directly to this class's
   * private body without virtual dispatch. The resulting handle type is (LegacyCameraDevice$1,
   * LegacyCameraDevice)void.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                2,
                MethodHandles.lookup()
                    .findSpecial(
                        LegacyCameraDevice$1.class,
                        "$$robo$$android_hardware_camera2_legacy_LegacyCameraDevice_1$__constructor__",
                        constructorType(),
                        LegacyCameraDevice$1.class),
                null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorType() {
    Class<?>[] parameters = {LegacyCameraDevice.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Same pattern as callConstructor, using cell 3 for the site and cell 4 for the body handle.
   */
  private static void callOnError(LegacyCameraDevice$1 self, int errorCode, RequestHolder holder) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                3,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "onError",
                    onErrorSiteType(),
                    onErrorHandle(),
                    0),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    // errorCode must stay a primitive int here; passing an Integer would make invokeExact throw
    // WrongMethodTypeException.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, errorCode, holder);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType onErrorSiteType() {
    Class<?>[] parameters = {LegacyCameraDevice$1.class, int.class, RequestHolder.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle onErrorHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                4,
                MethodHandles.lookup()
                    .findSpecial(
                        LegacyCameraDevice$1.class,
                        "$$robo$$android_hardware_camera2_legacy_LegacyCameraDevice_1$onError",
                        onErrorType(),
                        LegacyCameraDevice$1.class),
                null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType onErrorType() {
    Class<?>[] parameters = {int.class, RequestHolder.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static void callOnConfiguring(LegacyCameraDevice$1 self) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                5,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "onConfiguring",
                    listenerSiteType(),
                    onConfiguringHandle(),
                    0),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Shared by the onConfiguring, onIdle and onBusy sites, each of which takes only the receiver.
   */
  private static MethodType listenerSiteType() {
    Class<?>[] parameters = {LegacyCameraDevice$1.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle onConfiguringHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                6,
                MethodHandles.lookup()
                    .findSpecial(
                        LegacyCameraDevice$1.class,
                        "$$robo$$android_hardware_camera2_legacy_LegacyCameraDevice_1$onConfiguring",
                        noArgType(),
                        LegacyCameraDevice$1.class),
                null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Shared by the three argument-free body handles. findSpecial prepends the receiver, so each
   * handle matches listenerSiteType.
   */
  private static MethodType noArgType() {
    Class<?>[] parameters = {};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Site in cell 7, body handle in cell 8.
   */
  private static void callOnIdle(LegacyCameraDevice$1 self) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                7,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "onIdle",
                    listenerSiteType(),
                    onIdleHandle(),
                    0),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle onIdleHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                8,
                MethodHandles.lookup()
                    .findSpecial(
                        LegacyCameraDevice$1.class,
                        "$$robo$$android_hardware_camera2_legacy_LegacyCameraDevice_1$onIdle",
                        noArgType(),
                        LegacyCameraDevice$1.class),
                null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(8, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Site in cell 9, body handle in cell 10.
   */
  private static void callOnBusy(LegacyCameraDevice$1 self) {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                9,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "onBusy",
                    listenerSiteType(),
                    onBusyHandle(),
                    0),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(9, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle onBusyHandle() {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                10,
                MethodHandles.lookup()
                    .findSpecial(
                        LegacyCameraDevice$1.class,
                        "$$robo$$android_hardware_camera2_legacy_LegacyCameraDevice_1$onBusy",
                        noArgType(),
                        LegacyCameraDevice$1.class),
                null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(10, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(10, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Site in cell 11, body handle in cell 12. The long timestamp is passed unboxed to match
   * onCaptureStartedSiteType.
   */
  private static void callOnCaptureStarted(
      LegacyCameraDevice$1 self, RequestHolder holder, long timestamp) {
    Linkage linked = Linkage.cells.get(11);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                11,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "onCaptureStarted",
                    onCaptureStartedSiteType(),
                    onCaptureStartedHandle(),
                    0),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(11, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, holder, timestamp);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType onCaptureStartedSiteType() {
    Class<?>[] parameters = {LegacyCameraDevice$1.class, RequestHolder.class, long.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle onCaptureStartedHandle() {
    Linkage linked = Linkage.cells.get(12);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                12,
                MethodHandles.lookup()
                    .findSpecial(
                        LegacyCameraDevice$1.class,
                        "$$robo$$android_hardware_camera2_legacy_LegacyCameraDevice_1$onCaptureStarted",
                        onCaptureStartedType(),
                        LegacyCameraDevice$1.class),
                null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(12, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(12, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType onCaptureStartedType() {
    Class<?>[] parameters = {RequestHolder.class, long.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Site in cell 13, body handle in cell 14. The argument order is (result, holder), unlike
   * onError's (code, holder).
   */
  private static void callOnCaptureResult(
      LegacyCameraDevice$1 self, CameraMetadataNative result, RequestHolder holder) {
    Linkage linked = Linkage.cells.get(13);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                13,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "onCaptureResult",
                    onCaptureResultSiteType(),
                    onCaptureResultHandle(),
                    0),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(13, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, result, holder);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType onCaptureResultSiteType() {
    Class<?>[] parameters = {
      LegacyCameraDevice$1.class, CameraMetadataNative.class, RequestHolder.class
    };
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle onCaptureResultHandle() {
    Linkage linked = Linkage.cells.get(14);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                14,
                MethodHandles.lookup()
                    .findSpecial(
                        LegacyCameraDevice$1.class,
                        "$$robo$$android_hardware_camera2_legacy_LegacyCameraDevice_1$onCaptureResult",
                        onCaptureResultType(),
                        LegacyCameraDevice$1.class),
                null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(14, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(14, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType onCaptureResultType() {
    Class<?>[] parameters = {CameraMetadataNative.class, RequestHolder.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Differs from the event helpers: it uses bootstrapInit (cell 16) with only lookup, name and
   * type, with no target handle or int, and its site returns an Object.
   */
  private static Object callInitializing(LegacyCameraDevice$1 self) {
    Linkage linked = Linkage.cells.get(15);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                15,
                Linkage.site(
                    bootstrapInitHandle(),
                    MethodHandles.lookup(),
                    "initializing",
                    initializingSiteType()),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(15, null, error);
      }
    }
    try {
      // The cast to Object makes the invokeExact call type (LegacyCameraDevice$1)Object, which is
      // what initializingSiteType declared.
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(16);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                16,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
                null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(16, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(16, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Three parameters, matching the three arguments that callInitializing passes after the handle.
   */
  private static MethodType bootstrapInitType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initializingSiteType() {
    Class<?>[] parameters = {LegacyCameraDevice$1.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /** Caches each linked call site or handle, or the error met while linking it. */
  private static final class Linkage {
    /**
     * Seventeen cells: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3/4 onError,
     * 5/6 onConfiguring, 7/8 onIdle, 9/10 onBusy, 11/12 onCaptureStarted, 13/14 onCaptureResult,
     * 15 initializing site, 16 init bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(17);
    final Object value;
    final LinkageError error;

    /**
     * Callers pass either a value with a null error or a null value with an error.
     */
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // Only the first store into an empty cell wins. A thread that loses the race gets the
      // winner's entry back, which may be a success even if its own attempt failed, or the
      // reverse.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * Rethrows the stored error instance on each call instead of returning null.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * The arguments array is laid out as lookup, name, site type and then any extras, so
     * arguments[2] is the expected type. A result that is not a CallSite, or that has the wrong
     * target type, raises an exception that is then wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * The bootstrap must take at least two parameters, the first being a Lookup. Its result goes
     * through an identity handle for the class in arguments[2], so the returned value is converted
     * to that class or fails.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * For example, a NoSuchMethodException with no cause from findSpecial becomes a
     * NoSuchMethodError with the same message, caused by that exception. A cause that is already a
     * LinkageError is returned as it is.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      // IncompatibleClassChangeError is the fallback for reflective exceptions that are not one of
      // the three kinds tested below.
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      // The chained cause is the underlying cause when there is one, otherwise the reflective
      // exception itself, so the first failure stays visible.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable unchecked.
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // T is inferred as RuntimeException at each call, so no checked exception has to be
      // declared. The RuntimeException return type lets callers write "throw Linkage.pass(...)",
      // which ends the branch for the compiler.
      throw (T) thrown;
    }
  }
}
