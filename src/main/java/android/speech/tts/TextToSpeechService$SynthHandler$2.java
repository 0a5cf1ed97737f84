/*
 * Wraps a caller identity as a Runnable whose run asks the handler to end flushing of speech items
 * for that identity. The constructor's extra step, the per-instance data and run are each reached
 * through a call site that Robolectric's InvokeDynamicSupport bootstraps. Each site is linked on
 * first use and kept in a static seven-cell Linkage table shared by all instances. The constructor
 * sets both fields before __robo_data__ is filled and before the constructor site runs, so targets
 * see them set. A linkage failure is cached and rethrown on every later use.
 */
package android.speech.tts;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TextToSpeechService$SynthHandler$2 implements Runnable, ShadowedObject {
    /**
     * Filled once by the init site and returned by $$robo$getData; transient, so Java
     * serialization skips it.
     */
    public transient Object __robo_data__;
    /**
     * Any object; run hands it unchanged to endFlushingSpeechItems.
     */
    Object callerIdentity;
    /**
     * Empty body that the constructor site targets; the fields are already set by the caller.
     */
    private void $$robo$$android_speech_tts_TextToSpeechService_SynthHandler_2$__constructor__(TextToSpeechService.SynthHandler synthHandler, Object callerIdentity) {}

    /**
     * Body that the run site targets: one call to the handler with the stored identity.
     */
    private final void $$robo$$android_speech_tts_TextToSpeechService_SynthHandler_2$run() {
        synthHandler.endFlushingSpeechItems(callerIdentity);
    }

    private void __constructor__(TextToSpeechService.SynthHandler synthHandler, Object callerIdentity) {
        $$robo$$android_speech_tts_TextToSpeechService_SynthHandler_2$__constructor__(synthHandler, callerIdentity);
    }


    TextToSpeechService.SynthHandler synthHandler;
    /**
     * Assigning fields first matters because the init and constructor sites may run code that
     * reads them.
     */
    TextToSpeechService$SynthHandler$2(TextToSpeechService.SynthHandler synthHandler, Object callerIdentity) {super();
        this.synthHandler = synthHandler;
        this.callerIdentity = callerIdentity;
        this.$$robo$init();
        constructorSite(this, synthHandler, callerIdentity);
    }


    @Override
public void run() {
        // Dispatches through the run site rather than calling the body, so the bootstrap decides
        // the target.
        runSite(this);
    }
    
    /**
     * Leaves synthHandler and callerIdentity null; only the data field is filled.
     */
    public TextToSpeechService$SynthHandler$2() {
        this.$$robo$init();
    }

 /**
     * robo-generated: initialise shadow.
     */
    protected void $$robo$init() {
        // Filled only when null, so a second call keeps the first data object.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }
    }

   
    /**
     * robo-generated: get shadow data
     * @return shadow object
     */
    public Object $$robo$getData() {
        return this.__robo_data__;
    }
    
    /**
     * Cell 0 caches the linked constructor site; the first call builds it from the bootstrap
     * handle (cell 1) and body handle (cell 2). A LinkageError at that point is stored, and each
     * later construction throws it again rather than relinking.
     */
    private static void constructorSite(TextToSpeechService$SynthHandler$2 self, TextToSpeechService.SynthHandler synthHandler, Object callerIdentity) {
      AtomicReferenceArray cells = Linkage.cells;
      Linkage linked = (Linkage)cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, (Object)null, error);
         }
      }

      // invokeExact needs the exact types of constructorType, (SynthHandler$2, SynthHandler,
      // Object)void; target exceptions leave unchanged through pass.
      try {
         ((CallSite)linked.get()).getTarget().invokeExact(self, synthHandler, callerIdentity);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Looks up InvokeDynamicSupport.bootstrap once; a ReflectiveOperationException becomes the
    * matching LinkageError through failure and is cached like any other linkage error.
    */
   private static MethodHandle bootstrapHandle() {
      java.util.concurrent.atomic.AtomicReferenceArray cells = Linkage.cells;
      Linkage linked = (Linkage)cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, (Object)null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      // Must agree with site's arguments: lookup, name, type, body handle, int.
      return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE});
   }

   private static MethodType constructorType() {
      return MethodType.methodType(Void.TYPE, new Class[]{TextToSpeechService$SynthHandler$2.class, TextToSpeechService.SynthHandler.class, Object.class});
   }

   /**
    * findSpecial with this class as caller gives a non-virtual handle to the private body with the
    * receiver prepended: (SynthHandler, Object)void becomes (SynthHandler$2, SynthHandler,
    * Object)void, equal to constructorType as site requires.
    */
   private static MethodHandle constructorHandle() {
      java.util.concurrent.atomic.AtomicReferenceArray cells = Linkage.cells;
      Linkage linked = (Linkage)cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(TextToSpeechService$SynthHandler$2.class, "$$robo$$android_speech_tts_TextToSpeechService_SynthHandler_2$__constructor__", constructorHandleType(), TextToSpeechService$SynthHandler$2.class), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(2, (Object)null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(2, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType constructorHandleType() {
      return MethodType.methodType(Void.TYPE, new Class[]{TextToSpeechService.SynthHandler.class, Object.class});
   }

   /**
    * Uses cells 3 and 4 the same way; an exception thrown by the body while running is rethrown
    * but not cached, so the next run calls the same linked target again.
    */
   private static void runSite(TextToSpeechService$SynthHandler$2 self) {
      java.util.concurrent.atomic.AtomicReferenceArray cells = Linkage.cells;
      Linkage linked = (Linkage)cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, (Object)null, error);
         }
      }

      // The single receiver argument matches runType, (SynthHandler$2)void.
      try {
         ((CallSite)linked.get()).getTarget().invokeExact(self);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType runType() {
      return MethodType.methodType(Void.TYPE, new Class[]{TextToSpeechService$SynthHandler$2.class});
   }

   /**
    * Cell 4 caches the handle to the private run body; a failed lookup is cached as an error.
    */
   private static MethodHandle runHandle() {
      java.util.concurrent.atomic.AtomicReferenceArray cells = Linkage.cells;
      Linkage linked = (Linkage)cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(TextToSpeechService$SynthHandler$2.class, "$$robo$$android_speech_tts_TextToSpeechService_SynthHandler_2$run", runHandleType(), TextToSpeechService$SynthHandler$2.class), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(4, (Object)null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(4, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * No parameters; findSpecial prepends the receiver, giving (SynthHandler$2)void, which site
    * compares with runType.
    */
   private static MethodType runHandleType() {
      return MethodType.methodType(Void.TYPE, new Class[0]);
   }

   /**
    * Links with InvokeDynamicSupport.bootstrapInit through site, passing lookup, name and
    * initType, and keeps the site in cell 5.
    */
   private static Object initSite(TextToSpeechService$SynthHandler$2 self) {
      java.util.concurrent.atomic.AtomicReferenceArray cells = Linkage.cells;
      Linkage linked = (Linkage)cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, (Object)null, error);
         }
      }

      // Casting the result to Object fixes the call type to (SynthHandler$2)Object, which
      // invokeExact requires to match initType.
      try {
         return (Object)((CallSite)linked.get()).getTarget().invokeExact(self);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 6 caches the bootstrapInit handle, whose three-parameter type comes from
    * initBootstrapType.
    */
   private static MethodHandle initHandle() {
      java.util.concurrent.atomic.AtomicReferenceArray cells = Linkage.cells;
      Linkage linked = (Linkage)cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(6, (Object)null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(6, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType initBootstrapType() {
      return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   private static MethodType initType() {
      return MethodType.methodType(Object.class, new Class[]{TextToSpeechService$SynthHandler$2.class});
   }

 // Lazily linked call sites and handles, one cell each; a linkage failure is kept and rethrown on every use.
 private static final class Linkage {
      /**
       * One slot per cached item, 0 to 6; static, so every instance reuses the same linked sites.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet fills only an empty cell, so concurrent linkers all end up returning the
       * first Linkage stored.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return (Linkage)cells.get(cell);
      }

      /**
       * A cached error is rethrown as the same instance on every call.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * arguments[2] holds the expected type; a non-CallSite result or a target of another type is
       * reported as BootstrapMethodError, while an Error from the bootstrap passes through
       * unwrapped.
       */
      static Object site(MethodHandle bootstrap, Object ... arguments) {
         Object made;
         try {
            made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }

            if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }

         return made;
      }

      /**
       * Rejects a bootstrap with fewer than two parameters or no leading Lookup; otherwise its
       * result is converted to the class in arguments[2] by an identity handle.
       */
      static Object constant(MethodHandle bootstrap, Object ... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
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
       * A LinkageError cause is returned directly. Otherwise the exception type picks
       * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
       * IncompatibleClassChangeError for anything else. The cause is the original cause, or the
       * exception itself when there is none.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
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

            ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return (LinkageError)error;
         }
      }

      // Rethrows any throwable without declaring it.
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // Erasure makes the cast a no-op, so the throwable propagates as is; the RuntimeException
         // return type lets callers write throw pass(...).
         throw (T)thrown;
      }
   }
}
