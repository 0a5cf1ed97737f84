/*
 * Sends one utterance to a text-to-speech service and returns its integer status. The constructor
 * stores the text, queue mode, params and utterance id; run looks the text up in
 * speech.mUtterances and, when a Uri is found, asks the service to play that audio, otherwise to
 * speak the text. Constructor and run reach their private bodies through call sites linked by
 * Robolectric's InvokeDynamicSupport bootstrap methods. The nested Linkage class caches each
 * linked site, handle or linking error in a shared static array, so each is resolved at most once
 * per class.
 */
package android.speech.tts;

import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TextToSpeech$2 implements TextToSpeech.Action<Integer>, ShadowedObject {


   /**
    * These fields carry the request to run: speech supplies the utterance map, caller identity and
    * final params; queueMode, params and utteranceId go to whichever service call is chosen.
    */
   TextToSpeech speech;
   CharSequence text;
   int queueMode;
   Bundle params;
   String utteranceId;
   /**
    * Per-instance data produced by the init call site; filled once by $$robo$init, returned by
    * $$robo$getData, and transient so serialization skips it.
    */
   public transient Object __robo_data__;


   // The fields are already assigned by the real constructor.
   private void $$robo$$android_speech_tts_TextToSpeech_2$__constructor__(TextToSpeech speech, CharSequence text, int queueMode, Bundle params, String utteranceId) {
   }

   /**
    * Both branches pass the same caller identity, queue mode, params from speech.getParams and
    * utterance id; only the second argument differs, and the service's int reply is boxed.
    */
   private final Integer $$robo$$android_speech_tts_TextToSpeech_2$run(ITextToSpeechService service) throws RemoteException {
      // The text itself is the lookup key; a null result selects the speak branch.
      Uri utteranceUri = this.speech.mUtterances.get(this.text);
      // For example, with "hello" mapped to a sound Uri, speaking "hello" plays that Uri and no
      // text is sent, while "goodbye" with no entry goes to speak.
      return utteranceUri != null?Integer.valueOf(service.playAudio(this.speech.getCallerIdentity(), utteranceUri, this.queueMode, this.speech.getParams(this.params), this.utteranceId)):Integer.valueOf(service.speak(this.speech.getCallerIdentity(), this.text, this.queueMode, this.speech.getParams(this.params), this.utteranceId));
   }

   private void __constructor__(TextToSpeech speech, CharSequence text, int queueMode, Bundle params, String utteranceId) {
      this.$$robo$$android_speech_tts_TextToSpeech_2$__constructor__(speech, text, queueMode, params, utteranceId);
   }

   /**
    * Fields are assigned first so the linked constructor body, which assigns nothing, finds them
    * set; $$robo$init runs before bootstrapConstructor so __robo_data__ exists when the linked
    * target runs.
    */
   TextToSpeech$2(TextToSpeech speech, CharSequence text, int queueMode, Bundle params, String utteranceId) {
      this.speech = speech;
      this.text = text;
      this.queueMode = queueMode;
      this.params = params;
      this.utteranceId = utteranceId;
      this.$$robo$init();
      bootstrapConstructor(this, speech, text, queueMode, params, utteranceId);
   }

   @Override
   public Integer run(ITextToSpeechService service) throws RemoteException {
      return runSite(this, service);
   }

   /**
    * Only sets up __robo_data__; the fields stay null and queueMode stays 0.
    */
   public TextToSpeech$2() {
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
    * Links cell 0 on first use and invokes its target; a LinkageError while linking is stored, so
    * every later construction rethrows that same error.
    */
   private static void bootstrapConstructor(TextToSpeech$2 target, TextToSpeech speech, CharSequence text, int queueMode, Bundle params, String utteranceId) {
      Object linked = Linkage.cells.get(0);
      if(linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), Integer.valueOf(0)), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, (Object)null, error);
         }
      }

      // invokeExact needs queueMode as a primitive int, matching Integer.TYPE in constructorType;
      // a boxed Integer here would fail the exact type check.
      try {
         ((CallSite)((Linkage)linked).get()).getTarget().invokeExact(target, speech, text, queueMode, params, utteranceId);
      } catch (Throwable thrown) {
         throw Linkage.<RuntimeException>pass(thrown);
      }
   }

   /**
    * Cell 1 holds the bootstrap handle shared by the constructor and run sites; a reflective
    * failure becomes the matching LinkageError through Linkage.failure before being cached.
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
    * Integer.valueOf(0) among the site arguments fills that int slot.
    */
   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType constructorType() {
      Class[] parameters = new Class[]{TextToSpeech$2.class, TextToSpeech.class, CharSequence.class, Integer.TYPE, Bundle.class, String.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * findSpecial with this class as special caller binds the private body with no virtual dispatch
    * and adds the receiver as the first parameter, which is why constructorImplType omits it.
    */
   private static MethodHandle constructorHandle() {
      Object linked = Linkage.cells.get(2);
      if(linked == null) {
         try {
            linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(TextToSpeech$2.class, "$$robo$$android_speech_tts_TextToSpeech_2$__constructor__", constructorImplType(), TextToSpeech$2.class), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(2, (Object)null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(2, (Object)null, error);
         }
      }

      return (MethodHandle)((Linkage)linked).get();
   }

   private static MethodType constructorImplType() {
      Class[] parameters = new Class[]{TextToSpeech.class, CharSequence.class, Integer.TYPE, Bundle.class, String.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * Same pattern for cell 3: linked once with the run body handle, then invoked as
    * (TextToSpeech$2, ITextToSpeechService) returning Integer.
    */
   private static Integer runSite(TextToSpeech$2 target, ITextToSpeechService service) {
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
      Class[] parameters = new Class[]{TextToSpeech$2.class, ITextToSpeechService.class};
      return MethodType.methodType(Integer.class, parameters);
   }

   private static MethodHandle runImplHandle() {
      Object linked = Linkage.cells.get(4);
      if(linked == null) {
         try {
            linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(TextToSpeech$2.class, "$$robo$$android_speech_tts_TextToSpeech_2$run", runImplType(), TextToSpeech$2.class), (LinkageError)null);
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
   private static Object initSite(TextToSpeech$2 target) {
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
      Class[] parameters = new Class[]{TextToSpeech$2.class};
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
       * compareAndSet lets only the first writer fill a cell; racing threads re-read the winner's
       * entry, so all callers share one linkage per cell.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * A cell holding an error rethrows that same error object on each call.
       */
      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * arguments[2] is the expected call type; only a CallSite whose target type equals it is
       * returned, Errors pass out as they are, and other throwables are wrapped in
       * BootstrapMethodError.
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
       * A LinkageError cause is returned as it is; otherwise, for example, IllegalAccessException
       * becomes IllegalAccessError with the same message, unmatched kinds become
       * IncompatibleClassChangeError, and the cause is set to the exception's own cause or the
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
         // The cast to T is erased, so the throwable leaves unchanged; the return type only lets
         // callers write throw before the call.
         throw (T) thrown;
      }
   }
}
