/*
 * Runnable that reports a completed capture sequence. Unless the outer device is closed, it calls
 * onCaptureSequenceCompleted on the holder's callback, passing the device, the stored request id
 * and the last frame number from the frame-number holder. The constructor stores all four values
 * in fields before any linking, and run reads them later. Construction, run and init are each
 * dispatched through a call site built lazily by an InvokeDynamicSupport bootstrap method and
 * cached in a static seven-slot Linkage array shared by every instance. The first result or error
 * stored in a slot is reused from then on.
 */
package android.hardware.camera2.impl;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class CameraDeviceImpl$10 implements Runnable, ShadowedObject {
  /**
   * Body reached through the constructor call site. It is empty because the constructor at 298 has
   * already copied every argument into the fields.
   */
  private void  $$robo$$android_hardware_camera2_impl_CameraDeviceImpl_10$__constructor__(android.hardware.camera2.impl.CameraDeviceImpl outer, int id, android.hardware.camera2.impl.CameraDeviceImpl.CaptureCallbackHolder callbackHolder, android.hardware.camera2.impl.CameraDeviceImpl.RequestLastFrameNumbersHolder lastFrameNumbers) {
  }

  private final void  $$robo$$android_hardware_camera2_impl_CameraDeviceImpl_10$run() {
      // No callback once the device is closed.
      if (this$0.isClosed()) {
          return;
      }
      // getLastFrameNumber() is read when run executes, not when the Runnable is built, so it
      // reflects the holder's state at that moment.
      this.holder.getCallback()
      .onCaptureSequenceCompleted(this$0, this.requestId,
              this.requestLastFrameNumbers.getLastFrameNumber());
  }

 private void  __constructor__(CameraDeviceImpl outer, int id, CameraDeviceImpl.CaptureCallbackHolder callbackHolder, CameraDeviceImpl.RequestLastFrameNumbersHolder lastFrameNumbers) {$$robo$$android_hardware_camera2_impl_CameraDeviceImpl_10$__constructor__(outer, id, callbackHolder, lastFrameNumbers);} 
  public transient java.lang.Object __robo_data__;
  /**
   * The request id passed as the sequence id in the completion callback.
   */
  int requestId;
  /**
   * Gives run the callback through getCallback(). It must be non-null when run passes the closed
   * check.
   */
  CameraDeviceImpl.CaptureCallbackHolder holder;
  CameraDeviceImpl.RequestLastFrameNumbersHolder requestLastFrameNumbers;
  CameraDeviceImpl this$0;
 /**
  * The fields are assigned before $$robo$init and linkConstructor, so the linked body and any
  * later run see them already populated.
  */
 CameraDeviceImpl$10(CameraDeviceImpl outer, int id, CameraDeviceImpl.CaptureCallbackHolder callbackHolder, CameraDeviceImpl.RequestLastFrameNumbersHolder lastFrameNumbers){ this$0 = outer; requestId = id; holder = callbackHolder; requestLastFrameNumbers = lastFrameNumbers; $$robo$init();linkConstructor(this, outer, id, callbackHolder, lastFrameNumbers);} 
  /**
   * Every run goes through the call site in cell 3.
   */
  public void run(){ linkRun(this);} 
  /**
   * The no-argument form only runs init and leaves all four fields at their defaults.
   */
  public CameraDeviceImpl$10 (){super();

$$robo$init();}
  /**
   * The null check makes init run once per instance, even if it is called again.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = linkInit(this);
    }
  }
  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

    /**
     * Cell 0 caches the constructor call site. invokeExact needs the static types
     * (CameraDeviceImpl$10, CameraDeviceImpl, int, CaptureCallbackHolder,
     * RequestLastFrameNumbersHolder)void exactly, and id stays a primitive int.
     */
    private static void linkConstructor(CameraDeviceImpl$10 instance, CameraDeviceImpl outer, int id, CameraDeviceImpl.CaptureCallbackHolder callbackHolder, CameraDeviceImpl.RequestLastFrameNumbersHolder lastFrameNumbers) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The trailing 0 fills the int parameter in the bootstrap signature. The
                // constructor handle is the target that the bootstrap receives.
                linked = Linkage.keep(0, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                // The linking error is cached, so each later construction rethrows it without
                // retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite)linked.get();
            MethodHandle handle = callSite.getTarget();
            handle.invokeExact(instance, outer, id, callbackHolder, lastFrameNumbers);
        } catch (Throwable throwable) {
            // Throwables from the target, checked ones included, leave unwrapped.
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 1 caches the handle to InvokeDynamicSupport.bootstrap. Reflective failures are
     * converted by failure() before they are stored.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] paramTypes = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        MethodType type = MethodType.methodType(CallSite.class, paramTypes);
        return type;
    }

    private static MethodType constructorType() {
        // Integer.TYPE is the primitive int. Using Integer.class here would fail the equality
        // check in createCallSite against a target that takes int.
        Class<?>[] paramTypes = {CameraDeviceImpl$10.class, CameraDeviceImpl.class, Integer.TYPE, CameraDeviceImpl.CaptureCallbackHolder.class, CameraDeviceImpl.RequestLastFrameNumbersHolder.class};
        MethodType type = MethodType.methodType(Void.TYPE, paramTypes);
        return type;
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // A non-virtual handle to the private body. findSpecial prepends the receiver, so
                // its type matches constructorType.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(CameraDeviceImpl$10.class, "$$robo$$android_hardware_camera2_impl_CameraDeviceImpl_10$__constructor__", specialConstructorType(), CameraDeviceImpl$10.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType specialConstructorType() {
        // The receiver is left out here because findSpecial adds it.
        Class<?>[] paramTypes = {CameraDeviceImpl.class, Integer.TYPE, CameraDeviceImpl.CaptureCallbackHolder.class, CameraDeviceImpl.RequestLastFrameNumbersHolder.class};
        MethodType type = MethodType.methodType(Void.TYPE, paramTypes);
        return type;
    }

    /**
     * Follows the same pattern as linkConstructor, but for run, using cell 3.
     */
    private static void linkRun(CameraDeviceImpl$10 instance) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "run", runSiteType(), runHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite)linked.get();
            MethodHandle handle = callSite.getTarget();
            handle.invokeExact(instance);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType runSiteType() {
        Class<?>[] paramTypes = {CameraDeviceImpl$10.class};
        MethodType type = MethodType.methodType(Void.TYPE, paramTypes);
        return type;
    }

    /**
     * Cell 4 caches the handle to the private run body.
     */
    private static MethodHandle runHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(CameraDeviceImpl$10.class, "$$robo$$android_hardware_camera2_impl_CameraDeviceImpl_10$run", robotRunType(), CameraDeviceImpl$10.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType robotRunType() {
        // An empty parameter list. After findSpecial adds the receiver, the handle is
        // (CameraDeviceImpl$10)void.
        Class<?>[] paramTypes = {};
        MethodType type = MethodType.methodType(Void.TYPE, paramTypes);
        return type;
    }

    /**
     * Cell 5 holds the init call site. Its target returns the object kept in __robo_data__.
     */
    private static Object linkInit(CameraDeviceImpl$10 instance) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                // This bootstrap takes only the lookup, the name and the type, with no target
                // handle or int.
                linked = Linkage.keep(5, Linkage.createCallSite(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite)linked.get();
            MethodHandle handle = callSite.getTarget();
            return (Object)handle.invokeExact(instance);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 6 caches the handle to InvokeDynamicSupport.bootstrapInit.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] paramTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        MethodType type = MethodType.methodType(CallSite.class, paramTypes);
        return type;
    }

    private static MethodType initSiteType() {
        Class<?>[] paramTypes = {CameraDeviceImpl$10.class};
        MethodType type = MethodType.methodType(Object.class, paramTypes);
        return type;
    }

    // Lazily linked call sites and handles, one cell each; the first stored result or error wins.
    private static final class Linkage {
        /**
         * Static and shared by every instance. Slots 0, 3 and 5 hold call sites, and the rest hold
         * method handles.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first entry stored in a slot survives. Each caller gets back whatever is in the
         * slot, which may be another thread's value or error.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return (Linkage)cells.get(index);
        }

        /**
         * A cached error is thrown on every access, never cleared.
         */
        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }

        /**
         * Fails with ClassCastException if the bootstrap does not return a CallSite, and with
         * WrongMethodTypeException if the target type differs from args[2]. Non-Error throwables
         * become BootstrapMethodError.
         */
        static Object createCallSite(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object createConstant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take at least two parameters, with Lookup first.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                Class<?> type = (Class<?>)args[2];
                MethodHandle identity = MethodHandles.identity(type);
                Object result = bootstrap.invokeWithArguments(args);
                // Running the result through the identity of the class in args[2] forces a cast to
                // that class. A mismatch surfaces as BootstrapMethodError.
                return identity.invoke(result);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // An existing LinkageError cause is returned as it is instead of being wrapped.
            if (cause.getCause() instanceof LinkageError) return (LinkageError)cause.getCause();
            LinkageError err = new IncompatibleClassChangeError(cause.getMessage());
            // Maps IllegalAccessException to IllegalAccessError, NoSuchMethodException to
            // NoSuchMethodError and NoSuchFieldException to NoSuchFieldError, with
            // IncompatibleClassChangeError for any other type.
            if (cause instanceof IllegalAccessException) err = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) err = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) err = new NoSuchFieldError(cause.getMessage());
            // The error keeps the deepest available cause: the inner cause if present, else the
            // reflective exception.
            err.initCause(cause.getCause() == null ? (Throwable)cause : cause.getCause());
            return err;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Because T is erased, no cast happens at runtime, and the throwable escapes as its
            // own type.
            throw (T) throwable;
        }
    }

}
