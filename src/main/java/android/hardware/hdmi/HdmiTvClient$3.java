/*
 * Adapts an HdmiRecordListener to the IHdmiRecordListener binder stub, handing each incoming call
 * to the listener. Every public override goes through a static invoke helper that links a call
 * site on first use through Robolectric's InvokeDynamicSupport. That call site wraps a special
 * handle to a private body, and the body is what finally calls the listener. Each linked site,
 * handle or linking error is cached in a fixed cell of Linkage.cells, numbered 0 to 12, and shared
 * by all instances. The one-argument constructor stores the listener first, then fetches
 * per-instance data through the initializing site, then runs the constructor site.
 */
package android.hardware.hdmi;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import libcore.util.EmptyArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * The Error Prone DoNotMock annotation makes its checker report any mock of this type, showing the
 * given message text.
 */
@DoNotMock(
   value =
       "This class is final. Consider either:\n"
           + "1. Using the real class.\n"
           + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
           + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it"
)
public class HdmiTvClient$3 extends IHdmiRecordListener.Stub implements ShadowedObject {
   /**
    * The listener that each private body forwards to. It is assigned before any call site runs, so
    * the bodies see it from their first call.
    */
   HdmiRecordListener callback;
   /**
    * Per-instance object returned by the initializing call site. It stays null until $$robo$init
    * runs, and being transient keeps it out of Java serialization.
    */
   public transient Object __robo_data__;

   private void $$robo$$android_hardware_hdmi_HdmiTvClient_3$__constructor__(HdmiRecordListener callback) {
   }

   /**
    * Asks the listener for a record source for recorderAddress and serializes it. The array is
    * sized by getDataSize(true) and filled by toByteArray(true, data, 0), so its length matches
    * what is written starting at offset 0.
    */
   private final byte[] $$robo$$android_hardware_hdmi_HdmiTvClient_3$getOneTouchRecordSource(int recorderAddress) {
      HdmiRecordSources.RecordSource source = this.callback.onOneTouchRecordSourceRequested(recorderAddress);
      // A null source gives the shared zero-length array, so callers always receive a non-null
      // array.
      if (source == null) {
         return EmptyArray.BYTE;
      } else {
         byte[] data = new byte[source.getDataSize(true)];
         source.toByteArray(true, data, 0);
         return data;
      }
   }

   private final void $$robo$$android_hardware_hdmi_HdmiTvClient_3$onOneTouchRecordResult(int recorderAddress, int result) {
      this.callback.onOneTouchRecordResult(recorderAddress, result);
   }

   private final void $$robo$$android_hardware_hdmi_HdmiTvClient_3$onTimerRecordingResult(int recorderAddress, int result) {
      // The raw int result is turned into TimerStatusData by parseFrom before it reaches the
      // listener. The one-touch and clear-timer results pass their int through unchanged.
      this.callback.onTimerRecordingResult(recorderAddress, HdmiRecordListener.TimerStatusData.parseFrom(result));
   }

   private final void $$robo$$android_hardware_hdmi_HdmiTvClient_3$onClearTimerRecordingResult(int recorderAddress, int result) {
      this.callback.onClearTimerRecordingResult(recorderAddress, result);
   }

   /**
    * Calls the private constructor body directly rather than through a call site.
    */
   private void __constructor__(HdmiRecordListener listener) {
      this.$$robo$$android_hardware_hdmi_HdmiTvClient_3$__constructor__(listener);
   }

   HdmiTvClient$3(HdmiRecordListener listener) {
      this.callback = listener;
      // Initialization data must exist before the constructor call site runs, so this call comes
      // before invokeConstructor.
      this.$$robo$init();
      invokeConstructor(this, listener);
   }

   @Override
   public byte[] getOneTouchRecordSource(int recorderAddress) {
      return invokeGetOneTouchRecordSource(this, recorderAddress);
   }

   @Override
   public void onOneTouchRecordResult(int recorderAddress, int result) {
      invokeOnOneTouchRecordResult(this, recorderAddress, result);
   }

   @Override
   public void onTimerRecordingResult(int recorderAddress, int result) {
      invokeOnTimerRecordingResult(this, recorderAddress, result);
   }

   @Override
   public void onClearTimerRecordingResult(int recorderAddress, int result) {
      invokeOnClearTimerRecordingResult(this, recorderAddress, result);
   }

   /**
    * Only initialization data is set up here; callback keeps its default null.
    */
   public HdmiTvClient$3() {
      this.$$robo$init();
   }

   @Override
   protected void $$robo$init() {
      // The null guard keeps the first data object if $$robo$init is called again on the same
      // instance.
      if (this.__robo_data__ == null) {
         this.__robo_data__ = invokeInitializing(this);
      }
   }

   @Override
   public Object $$robo$getData() {
      return this.__robo_data__;
   }

   /**
    * Links cell 0 with the name __constructor__, the site type (HdmiTvClient$3,
    * HdmiRecordListener)void and the special constructor handle, passing 0 as the final int that
    * bootstrapType declares.
    */
   private static void invokeConstructor(HdmiTvClient$3 instance, HdmiRecordListener listener) {
      Linkage linked = (Linkage)Linkage.cells.get(0);
      // Two threads can both find the cell empty and both link. keep stores only the first result,
      // and each thread uses the value keep returns.
      if (linked == null) {
         try {
            linked = Linkage.keep(
               0,
               Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", MethodType.methodType(void.class, HdmiTvClient$3.class, HdmiRecordListener.class), constructorHandle(), 0),
               null
            );
         } catch (LinkageError error) {
            // The error is stored in the cell, so every later call rethrows the same error from
            // get() and linking is never retried.
            linked = Linkage.keep(0, null, error);
         }
      }

      // invokeExact needs the static argument and return types to match the site type exactly.
      // pass rethrows any Throwable, checked or not, without wrapping it.
      try {
         ((CallSite)linked.get()).getTarget().invokeExact(instance, listener);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Caches in cell 1 a handle to the static InvokeDynamicSupport.bootstrap with the type from
    * bootstrapType. The constructor site and all four method sites share this handle.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = (Linkage)Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // failure maps the reflective exception to the matching LinkageError before it is
            // cached.
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});
   }

   /**
    * findSpecial with HdmiTvClient$3 as the special caller gives a handle whose first parameter is
    * the receiver. Its type therefore becomes (HdmiTvClient$3, HdmiRecordListener)void, which
    * matches the site type used in invokeConstructor.
    */
   private static MethodHandle constructorHandle() {
      Linkage linked = (Linkage)Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               2,
               MethodHandles.lookup().findSpecial(HdmiTvClient$3.class, "$$robo$$android_hardware_hdmi_HdmiTvClient_3$__constructor__", constructorType(), HdmiTvClient$3.class),
               null
            );
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(2, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * The receiver is left out here because findSpecial adds it.
    */
   private static MethodType constructorType() {
      return MethodType.methodType(void.class, new Class[]{HdmiRecordListener.class});
   }

   /**
    * Links cell 3 with the handle cached in cell 4, following the same first-writer-wins caching
    * as invokeConstructor.
    */
   private static byte[] invokeGetOneTouchRecordSource(HdmiTvClient$3 instance, int recorderAddress) {
      Linkage linked = (Linkage)Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               3,
               Linkage.site(
                  bootstrapHandle(), MethodHandles.lookup(), "getOneTouchRecordSource", getOneTouchRecordSourceSiteType(), getOneTouchRecordSourceHandle(), 0
               ),
               null
            );
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }

      try {
         // The byte[] cast makes the call's return type match the site type, as invokeExact
         // requires. Without the cast the call would be typed as returning Object and fail with
         // WrongMethodTypeException.
         return (byte[])((CallSite)linked.get()).getTarget().invokeExact(instance, recorderAddress);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * The site type includes the receiver, while getOneTouchRecordSourceType below does not, since
    * findSpecial prepends it to the handle.
    */
   private static MethodType getOneTouchRecordSourceSiteType() {
      return MethodType.methodType(byte[].class, new Class[]{HdmiTvClient$3.class, int.class});
   }

   private static MethodHandle getOneTouchRecordSourceHandle() {
      Linkage linked = (Linkage)Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               4,
               MethodHandles.lookup().findSpecial(HdmiTvClient$3.class, "$$robo$$android_hardware_hdmi_HdmiTvClient_3$getOneTouchRecordSource", getOneTouchRecordSourceType(), HdmiTvClient$3.class),
               null
            );
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(4, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType getOneTouchRecordSourceType() {
      return MethodType.methodType(byte[].class, new Class[]{int.class});
   }

   /**
    * Uses cell 5 for the site and cell 6 for its handle.
    */
   private static void invokeOnOneTouchRecordResult(HdmiTvClient$3 instance, int recorderAddress, int result) {
      Linkage linked = (Linkage)Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               5,
               Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onOneTouchRecordResult", resultSiteType(), onOneTouchRecordResultHandle(), 0),
               null
            );
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }

      try {
         ((CallSite)linked.get()).getTarget().invokeExact(instance, recorderAddress, result);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Shared by all three result sites, since each takes the receiver and two ints and returns
    * void.
    */
   private static MethodType resultSiteType() {
      return MethodType.methodType(void.class, new Class[]{HdmiTvClient$3.class, int.class, int.class});
   }

   private static MethodHandle onOneTouchRecordResultHandle() {
      Linkage linked = (Linkage)Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               6,
               MethodHandles.lookup().findSpecial(HdmiTvClient$3.class, "$$robo$$android_hardware_hdmi_HdmiTvClient_3$onOneTouchRecordResult", resultType(), HdmiTvClient$3.class),
               null
            );
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(6, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * The handle type without the receiver, shared by the three result handles.
    */
   private static MethodType resultType() {
      return MethodType.methodType(void.class, new Class[]{int.class, int.class});
   }

   /**
    * Uses cell 7 for the site and cell 8 for its handle. The site takes the raw int, and parsing
    * happens inside the private body.
    */
   private static void invokeOnTimerRecordingResult(HdmiTvClient$3 instance, int recorderAddress, int result) {
      Linkage linked = (Linkage)Linkage.cells.get(7);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               7,
               Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onTimerRecordingResult", resultSiteType(), onTimerRecordingResultHandle(), 0),
               null
            );
         } catch (LinkageError error) {
            linked = Linkage.keep(7, null, error);
         }
      }

      try {
         ((CallSite)linked.get()).getTarget().invokeExact(instance, recorderAddress, result);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle onTimerRecordingResultHandle() {
      Linkage linked = (Linkage)Linkage.cells.get(8);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               8,
               MethodHandles.lookup().findSpecial(HdmiTvClient$3.class, "$$robo$$android_hardware_hdmi_HdmiTvClient_3$onTimerRecordingResult", resultType(), HdmiTvClient$3.class),
               null
            );
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(8, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(8, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Uses cell 9 for the site and cell 10 for its handle.
    */
   private static void invokeOnClearTimerRecordingResult(HdmiTvClient$3 instance, int recorderAddress, int result) {
      Linkage linked = (Linkage)Linkage.cells.get(9);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               9,
               Linkage.site(
                  bootstrapHandle(), MethodHandles.lookup(), "onClearTimerRecordingResult", resultSiteType(), onClearTimerRecordingResultHandle(), 0
               ),
               null
            );
         } catch (LinkageError error) {
            linked = Linkage.keep(9, null, error);
         }
      }

      try {
         ((CallSite)linked.get()).getTarget().invokeExact(instance, recorderAddress, result);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle onClearTimerRecordingResultHandle() {
      Linkage linked = (Linkage)Linkage.cells.get(10);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               10,
               MethodHandles.lookup().findSpecial(HdmiTvClient$3.class, "$$robo$$android_hardware_hdmi_HdmiTvClient_3$onClearTimerRecordingResult", resultType(), HdmiTvClient$3.class),
               null
            );
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(10, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(10, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Links cell 11 through bootstrapInit, which receives only the lookup, the name and the type,
    * with no target handle. The (Object) cast keeps the invokeExact return type equal to the
    * site's Object.
    */
   private static Object invokeInitializing(HdmiTvClient$3 instance) {
      Linkage linked = (Linkage)Linkage.cells.get(11);
      if (linked == null) {
         try {
            linked = Linkage.keep(11, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(11, null, error);
         }
      }

      try {
         return (Object)((CallSite)linked.get()).getTarget().invokeExact(instance);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Caches in cell 12 a handle to InvokeDynamicSupport.bootstrapInit, typed by bootstrapInitType.
    */
   private static MethodHandle bootstrapInitHandle() {
      Linkage linked = (Linkage)Linkage.cells.get(12);
      if (linked == null) {
         try {
            linked = Linkage.keep(12, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(12, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(12, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapInitType() {
      return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   private static MethodType initializingSiteType() {
      return MethodType.methodType(Object.class, new Class[]{HdmiTvClient$3.class});
   }

   // Caches each linked call site or method handle, or the error from linking it, in its own cell.
   private static final class Linkage {
      /**
       * Thirteen cells, indexed 0 to 12, one per cached site, handle or error. A null cell means
       * that entry has not been linked yet.
       */
      static final AtomicReferenceArray cells = new AtomicReferenceArray(13);
      final Object value;
      /**
       * When error is set, value is null and get() throws instead of returning it.
       */
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet writes only into an empty cell. The returned Linkage may therefore come from
       * another thread that linked first, and this call's result is dropped.
       */
      static Linkage keep(int cell, Object constant, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(constant, error));
         return (Linkage)cells.get(cell);
      }

      /**
       * Throws the cached error on every call, so a failed link fails the same way each time.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Calls the bootstrap with the lookup, name, type and any extra arguments. arguments[2] is
       * the requested MethodType, so for getOneTouchRecordSource the result must be a CallSite
       * whose target type equals (HdmiTvClient$3, int)byte[]. Errors pass through unchanged; any
       * other Throwable is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2
               && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Reuses the cause's own cause when it is already a LinkageError. Otherwise it defaults to
       * IncompatibleClassChangeError, replaced by IllegalAccessError, NoSuchMethodError or
       * NoSuchFieldError for the matching exception type. For example, a NoSuchMethodException
       * with no cause becomes a NoSuchMethodError whose cause is that exception.
       */
      static LinkageError failure(ReflectiveOperationException cause) {
         LinkageError error;
         if (cause.getCause() instanceof LinkageError) {
            error = (LinkageError)cause.getCause();
         } else {
            error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
               error = new IllegalAccessError(cause.getMessage());
            }

            if (cause instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(cause.getMessage());
            }

            if (cause instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(cause.getMessage());
            }

            // Attaches the underlying cause when there is one, otherwise the reflective exception
            // itself, so the original stack trace is kept.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
         }

         return error;
      }

      /**
       * The unchecked cast to T lets the throw rethrow any Throwable without declaring it. The
       * method never returns; its RuntimeException return type only lets callers write throw
       * pass(...).
       */
      static <T extends Throwable> RuntimeException pass(Throwable value) throws T {
         throw (T)value;
      }
   }
}
