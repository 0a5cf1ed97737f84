/*
 * Synthesizes text into a file through a text-to-speech service and returns the service's integer
 * result, or TextToSpeech.ERROR when the file can't be written, opened or closed. The constructor
 * stores its five arguments, and run later reads them to open the file and call
 * synthesizeToFileDescriptor. Both reach their private bodies through call sites built by
 * Robolectric's InvokeDynamicSupport bootstrap methods, each given a handle to the matching body.
 * The nested Linkage class caches every linked site, handle or linking error in a shared static
 * array, so each is resolved at most once per class.
 */
package android.speech.tts;

import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TextToSpeech$17 implements TextToSpeech.Action<Integer>, ShadowedObject {


   /**
    * These fields carry the call's inputs to run: speech supplies the caller identity and the
    * final params, and the others go to the file open and the service call as they are.
    */
   TextToSpeech speech;
   File file;
   CharSequence text;
   Bundle params;
   String utteranceId;
   /**
    * Per-instance data produced by the init call site; filled once by $$robo$init, returned by
    * $$robo$getData, and transient so serialization skips it.
    */
   public transient Object __robo_data__;


   // The fields are already assigned by the real constructor.
   private void $$robo$$android_speech_tts_TextToSpeech_17$__constructor__(TextToSpeech speech, File file, CharSequence text, Bundle params, String utteranceId) {
   }

   /**
    * The file check and the open both happen before the service is contacted, so a file problem
    * yields TextToSpeech.ERROR without any service call.
    */
   private final Integer $$robo$$android_speech_tts_TextToSpeech_17$run(ITextToSpeechService service) throws RemoteException {
      try {
         // Only an existing file that can't be written is rejected here; a missing file passes,
         // since exists() is false, and MODE_CREATE below creates it.
         if(this.file.exists() && !this.file.canWrite()) {
            Log.e("TextToSpeech", "Can\'t write to " + this.file);
            return Integer.valueOf(TextToSpeech.ERROR);
         } else {
            // MODE_TRUNCATE clears earlier content, so a file holding 10 KB from a past run starts
            // again at zero length; a failed open throws FileNotFoundException, handled below.
            ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(this.file, ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
            // The service gets the descriptor, the params as returned by speech.getParams, and the
            // utterance id; its int reply is boxed as the result.
            Integer result = Integer.valueOf(service.synthesizeToFileDescriptor(this.speech.getCallerIdentity(), this.text, fileDescriptor, this.speech.getParams(this.params), this.utteranceId));
            // Closing happens after the service returns; if close throws, the IOException handler
            // replaces the service's result with ERROR.
            fileDescriptor.close();
            return result;
         }
      } catch (FileNotFoundException e) {
         // This handler has to come before the IOException one, since Java rejects a catch of a
         // subclass placed after its superclass.
         Log.e("TextToSpeech", "Opening file " + this.file + " failed", e);
         return Integer.valueOf(TextToSpeech.ERROR);
      } catch (IOException e) {
         // ParcelFileDescriptor.open declares only FileNotFoundException, so an IOException
         // reaching this handler comes from close.
         Log.e("TextToSpeech", "Closing file " + this.file + " failed", e);
         return Integer.valueOf(TextToSpeech.ERROR);
      }
   }

   private void __constructor__(TextToSpeech speech, File file, CharSequence text, Bundle params, String utteranceId) {
      this.$$robo$$android_speech_tts_TextToSpeech_17$__constructor__(speech, file, text, params, utteranceId);
   }

   /**
    * Fields are assigned first so the linked constructor body, which assigns nothing, finds them
    * set; $$robo$init runs before bootstrapConstructor so __robo_data__ exists when the linked
    * target runs.
    */
   TextToSpeech$17(TextToSpeech speech, File file, CharSequence text, Bundle params, String utteranceId) {
      this.speech = speech;
      this.file = file;
      this.text = text;
      this.params = params;
      this.utteranceId = utteranceId;
      this.$$robo$init();
      bootstrapConstructor(this, speech, file, text, params, utteranceId);
   }

   @Override
   public Integer run(ITextToSpeechService service) throws RemoteException {
      return runSite(this, service);
   }

   /**
    * Only sets up __robo_data__; all five fields stay null.
    */
   public TextToSpeech$17() {
      this.$$robo$init();
   }

   /**
    * The null check keeps an existing value, so a repeated call does not ask initSite again.
    */
   protected void $$robo$init() {
      if(this.__robo_data__ == null) {
         this.__robo_data__ = initSite(this);
      }

   }

   public Object $$robo$getData() {
      return this.__robo_data__;
   }

   /**
    * Links cell 0 on first use and then invokes its target; a LinkageError while linking is stored
    * in the cell, so this and every later construction rethrow that same error.
    */
   private static void bootstrapConstructor(TextToSpeech$17 target, TextToSpeech speech, File file, CharSequence text, Bundle params, String utteranceId) {
      Object linked = Linkage.cells.get(0);
      if(linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), Integer.valueOf(0)), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, (Object)null, error);
         }
      }

      // invokeExact needs these static argument types to equal constructorType exactly:
      // (TextToSpeech$17, TextToSpeech, File, CharSequence, Bundle, String) returning void.
      try {
         ((CallSite)((Linkage)linked).get()).getTarget().invokeExact(target, speech, file, text, params, utteranceId);
      } catch (Throwable thrown) {
         throw Linkage.<RuntimeException>pass(thrown);
      }
   }

   /**
    * Cell 1 holds the bootstrap handle shared by the constructor and run sites; a reflective
    * failure is turned into the matching LinkageError by Linkage.failure before being cached.
    */
   private static MethodHandle bootstrapHandle() {
      Object linked = Linkage.cells.get(1);
      if(linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, (Object)null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)((Linkage)linked).get();
   }

   /**
    * The bootstrap takes a lookup, a name, a call type, a target handle and an int; the
    * Integer.valueOf(0) passed with the site arguments fills that int slot.
    */
   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType constructorType() {
      Class[] parameters = new Class[]{TextToSpeech$17.class, TextToSpeech.class, File.class, CharSequence.class, Bundle.class, String.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * findSpecial with this class as special caller binds the private body with no virtual dispatch
    * and adds the receiver as the handle's first parameter, which is why constructorImplType omits
    * it.
    */
   private static MethodHandle constructorHandle() {
      Object linked = Linkage.cells.get(2);
      if(linked == null) {
         try {
            linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(TextToSpeech$17.class, "$$robo$$android_speech_tts_TextToSpeech_17$__constructor__", constructorImplType(), TextToSpeech$17.class), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(2, (Object)null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(2, (Object)null, error);
         }
      }

      return (MethodHandle)((Linkage)linked).get();
   }

   private static MethodType constructorImplType() {
      Class[] parameters = new Class[]{TextToSpeech.class, File.class, CharSequence.class, Bundle.class, String.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * Same pattern for cell 3: the run site is linked once with the run body handle, then invoked
    * as (TextToSpeech$17, ITextToSpeechService) returning Integer.
    */
   private static Integer runSite(TextToSpeech$17 target, ITextToSpeechService service) {
      Object linked = Linkage.cells.get(3);
      if(linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runImplHandle(), Integer.valueOf(0)), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, (Object)null, error);
         }
      }

      try {
         return (Integer)((CallSite)((Linkage)linked).get()).getTarget().invokeExact(target, service);
      } catch (Throwable thrown) {
         throw Linkage.<RuntimeException>pass(thrown);
      }
   }

   private static MethodType runType() {
      Class[] parameters = new Class[]{TextToSpeech$17.class, ITextToSpeechService.class};
      return MethodType.methodType(Integer.class, parameters);
   }

   private static MethodHandle runImplHandle() {
      Object linked = Linkage.cells.get(4);
      if(linked == null) {
         try {
            linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(TextToSpeech$17.class, "$$robo$$android_speech_tts_TextToSpeech_17$run", runImplType(), TextToSpeech$17.class), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(4, (Object)null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(4, (Object)null, error);
         }
      }

      return (MethodHandle)((Linkage)linked).get();
   }

   private static MethodType runImplType() {
      Class[] parameters = new Class[]{ITextToSpeechService.class};
      return MethodType.methodType(Integer.class, parameters);
   }

   /**
    * Links cell 5 through the three-argument init bootstrap in cell 6, with no target handle, and
    * returns what the site's target gives for this instance.
    */
   private static Object initSite(TextToSpeech$17 target) {
      Object linked = Linkage.cells.get(5);
      if(linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, (Object)null, error);
         }
      }

      try {
         return (Object)((CallSite)((Linkage)linked).get()).getTarget().invokeExact(target);
      } catch (Throwable thrown) {
         throw Linkage.<RuntimeException>pass(thrown);
      }
   }

   private static MethodHandle initBootstrapHandle() {
      Object linked = Linkage.cells.get(6);
      if(linked == null) {
         try {
            linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(6, (Object)null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(6, (Object)null, error);
         }
      }

      return (MethodHandle)((Linkage)linked).get();
   }

   private static MethodType initBootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType initType() {
      Class[] parameters = new Class[]{TextToSpeech$17.class};
      return MethodType.methodType(Object.class, parameters);
   }

   // Caches each linked call site or handle, or the error from linking it, once per cell.
   private static final class Linkage {

      final Object value;
      final LinkageError error;
      /**
       * Seven cells, indices 0 to 6: constructor site, bootstrap handle, constructor body, run
       * site, run body, init site and init bootstrap.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);


      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet lets only the first writer fill a cell; when threads race, each loser
       * re-reads the winner's entry, so all callers share one linkage per cell.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * A cell holding an error rethrows that same error object on each call, so a link that
       * failed once keeps failing the same way.
       */
      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Calls the bootstrap with the arguments, where arguments[2] is the expected call type, and
       * accepts only a CallSite whose target type equals it; Errors pass out as they are, other
       * throwables are wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            }

            if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }

            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }

            return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A LinkageError cause is returned as it is; otherwise, for example, NoSuchMethodException
       * becomes NoSuchMethodError with the same message, unmatched kinds become
       * IncompatibleClassChangeError, and the cause is set to the exception's own cause or to the
       * exception itself.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         Throwable cause = thrown.getCause();
         if(cause instanceof LinkageError) {
            return (LinkageError)cause;
         } else {

            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
            return error;
         }
      }

      // Rethrows any throwable without declaring it.
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // The cast to T is erased, so the throwable leaves unchanged; the RuntimeException return
         // type only lets callers write throw in front of the call.
         throw (T) thrown;
      }
   }
}
