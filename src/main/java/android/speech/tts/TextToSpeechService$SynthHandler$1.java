/*
 * Wraps one speech item as a Runnable. When run, it stops the item if its handler reports it
 * flushed; otherwise it marks the item as the handler's current item, plays it and clears the
 * mark. Neither the constructor's extra step nor run calls its private body directly: each goes
 * through a call site that Robolectric's InvokeDynamicSupport bootstraps, with the body's handle
 * as a bootstrap argument, and that is cached per class in Linkage cells. Construction assigns
 * both fields, then fills __robo_data__ through initSite, then invokes the constructor site.
 * Linkage failures are stored and rethrown on later calls.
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

public class TextToSpeechService$SynthHandler$1 implements Runnable, ShadowedObject {
    /**
     * Per-instance data returned by the init call site; transient, so Java serialization skips it.
     */
    public transient Object __robo_data__;
    TextToSpeechService.SpeechItem speechItem;
    /**
     * Empty body that the constructor site is linked to; the public constructor has already
     * assigned both fields.
     */
    private void $$robo$$android_speech_tts_TextToSpeechService_SynthHandler_1$__constructor__(TextToSpeechService.SynthHandler synthHandler, TextToSpeechService.SpeechItem speechItem){}

    /**
     * Body that the run site is linked to: a flushed item is stopped and never played, and an
     * unflushed one is the handler's current item only while play runs.
     */
    private final void $$robo$$android_speech_tts_TextToSpeechService_SynthHandler_1$run(){
		if (synthHandler.isFlushed(speechItem)) {
            speechItem.stop();
        } else {
            synthHandler.setCurrentSpeechItem(speechItem);
            speechItem.play();
            synthHandler.setCurrentSpeechItem(null);
        }
    }
    private void __constructor__(TextToSpeechService.SynthHandler synthHandler, TextToSpeechService.SpeechItem speechItem) {
        $$robo$$android_speech_tts_TextToSpeechService_SynthHandler_1$__constructor__(synthHandler, speechItem);
    }

    TextToSpeechService.SynthHandler synthHandler;
    /**
     * Fields are assigned before the init and constructor sites run, so either site's target can
     * read them.
     */
    TextToSpeechService$SynthHandler$1(TextToSpeechService.SynthHandler synthHandler, TextToSpeechService.SpeechItem speechItem)
    {
        this.synthHandler = synthHandler;
        this.speechItem = speechItem;
        this.$$robo$init();
        TextToSpeechService$SynthHandler$1.constructorSite(this, synthHandler, speechItem);
    }

    @Override
public void run() {
        // Each call goes through the run site, which is linked on the first call and reused from
        // cell 3 afterwards.
        runSite(this);
    }
    
    /**
     * Only fills __robo_data__; synthHandler and speechItem stay null.
     */
    public TextToSpeechService$SynthHandler$1() {
        this.$$robo$init();
    }

    protected void $$robo$init() {
        // The null check makes repeat calls no-ops, so the data object from the first call is
        // kept.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }
    
    /**
     * Cell 0 holds the constructor site; a null cell means it is not linked yet. Linking first
     * resolves the bootstrap handle in cell 1 and the body handle in cell 2. A LinkageError raised
     * while linking is stored in cell 0, so each later construction rethrows it instead of
     * retrying.
     */
    private static void constructorSite(TextToSpeechService$SynthHandler$1 self, TextToSpeechService.SynthHandler synthHandler, TextToSpeechService.SpeechItem speechItem) {
    java.util.concurrent.atomic.AtomicReferenceArray cells = Linkage.cells;
    Linkage linked = (Linkage)cells.get(0);
    if (linked == null) {
       try {
          linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), (LinkageError)null);
       } catch (LinkageError error) {
          linked = Linkage.keep(0, (Object)null, error);
       }
    }

    // invokeExact needs the static argument types to equal constructorType exactly; anything the
    // target throws is rethrown unchanged through pass.
    try {
       ((CallSite)linked.get()).getTarget().invokeExact(self, synthHandler, speechItem);
    } catch (Throwable thrown) {
       throw Linkage.pass(thrown);
    }
 }

 /**
  * Resolves InvokeDynamicSupport.bootstrap once into cell 1; a reflective failure is mapped to a
  * LinkageError by failure and cached, so get throws it on each call.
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
    // Matches the five arguments that site is given: lookup, name, call-site type, body handle and
    // an int.
    return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE});
 }

 private static MethodType constructorType() {
    return MethodType.methodType(Void.TYPE, new Class[]{TextToSpeechService$SynthHandler$1.class, TextToSpeechService.SynthHandler.class, TextToSpeechService.SpeechItem.class});
 }

 /**
  * findSpecial with this class as caller binds the private method without virtual dispatch and
  * prepends the receiver, so (SynthHandler, SpeechItem)void becomes (SynthHandler$1, SynthHandler,
  * SpeechItem)void, equal to constructorType.
  */
 private static MethodHandle constructorHandle() {
    java.util.concurrent.atomic.AtomicReferenceArray cells = Linkage.cells;
    Linkage linked = (Linkage)cells.get(2);
    if (linked == null) {
       try {
          linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(TextToSpeechService$SynthHandler$1.class, "$$robo$$android_speech_tts_TextToSpeechService_SynthHandler_1$__constructor__", constructorHandleType(), TextToSpeechService$SynthHandler$1.class), (LinkageError)null);
       } catch (ReflectiveOperationException error) {
          linked = Linkage.keep(2, (Object)null, Linkage.failure(error));
       } catch (LinkageError error) {
          linked = Linkage.keep(2, (Object)null, error);
       }
    }

    return (MethodHandle)linked.get();
 }

 private static MethodType constructorHandleType() {
    return MethodType.methodType(Void.TYPE, new Class[]{TextToSpeechService.SynthHandler.class, TextToSpeechService.SpeechItem.class});
 }

 /**
  * Same scheme as constructorSite with cells 3 and 4. Only a LinkageError during linking is
  * cached; a throwable from the target itself is rethrown and leaves the linked site in place.
  */
 private static void runSite(TextToSpeechService$SynthHandler$1 self) {
    java.util.concurrent.atomic.AtomicReferenceArray cells = Linkage.cells;
    Linkage linked = (Linkage)cells.get(3);
    if (linked == null) {
       try {
          linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), (LinkageError)null);
       } catch (LinkageError error) {
          linked = Linkage.keep(3, (Object)null, error);
       }
    }

    try {
       ((CallSite)linked.get()).getTarget().invokeExact(self);
    } catch (Throwable thrown) {
       throw Linkage.pass(thrown);
    }
 }

 private static MethodType runType() {
    return MethodType.methodType(Void.TYPE, new Class[]{TextToSpeechService$SynthHandler$1.class});
 }

 private static MethodHandle runHandle() {
    java.util.concurrent.atomic.AtomicReferenceArray cells = Linkage.cells;
    Linkage linked = (Linkage)cells.get(4);
    if (linked == null) {
       try {
          linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(TextToSpeechService$SynthHandler$1.class, "$$robo$$android_speech_tts_TextToSpeechService_SynthHandler_1$run", runHandleType(), TextToSpeechService$SynthHandler$1.class), (LinkageError)null);
       } catch (ReflectiveOperationException error) {
          linked = Linkage.keep(4, (Object)null, Linkage.failure(error));
       } catch (LinkageError error) {
          linked = Linkage.keep(4, (Object)null, error);
       }
    }

    return (MethodHandle)linked.get();
 }

 /**
  * The receiver added by findSpecial turns this ()void into (SynthHandler$1)void, matching
  * runType.
  */
 private static MethodType runHandleType() {
    return MethodType.methodType(Void.TYPE, new Class[0]);
 }

 /**
  * Links through InvokeDynamicSupport.bootstrapInit with only lookup, name and type, caching the
  * site in cell 5 and the bootstrap handle in cell 6.
  */
 private static Object initSite(TextToSpeechService$SynthHandler$1 self) {
    java.util.concurrent.atomic.AtomicReferenceArray cells = Linkage.cells;
    Linkage linked = (Linkage)cells.get(5);
    if (linked == null) {
       try {
          linked = Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), (LinkageError)null);
       } catch (LinkageError error) {
          linked = Linkage.keep(5, (Object)null, error);
       }
    }

    // The (Object) cast gives the call the type (SynthHandler$1)Object, which invokeExact needs in
    // order to match initType.
    try {
       return (Object)((CallSite)linked.get()).getTarget().invokeExact(self);
    } catch (Throwable thrown) {
       throw Linkage.pass(thrown);
    }
 }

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
    return MethodType.methodType(Object.class, new Class[]{TextToSpeechService$SynthHandler$1.class});
 }

 // Lazily linked call sites and handles, one cell each; a linkage failure is kept and rethrown on every use.
 private static final class Linkage {
    /**
     * Indexed 0 to 6 by the methods above; static, so all instances of this class share one
     * linkage.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
       this.value = value;
       this.error = error;
    }

    /**
     * compareAndSet writes only into an empty cell, so when threads race, the first stored Linkage
     * wins and every caller returns that one rather than its own.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
       cells.compareAndSet(cell, null, new Linkage(value, error));
       return (Linkage)cells.get(cell);
    }

    /**
     * A stored error is thrown as the same instance each time.
     */
    Object get() {
       if (this.error != null) {
          throw this.error;
       } else {
          return this.value;
       }
    }

    /**
     * arguments[2] is the expected call-site type. For run it is (SynthHandler$1)void, so a target
     * of any other type raises WrongMethodTypeException. That exception, like the
     * ClassCastException for a non-CallSite result, is wrapped in BootstrapMethodError, while
     * Errors pass through unwrapped.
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
     * Runs the bootstrap only if it has at least two parameters and the first is a Lookup, then
     * converts the result to the class in arguments[2] through an identity handle.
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
     * A LinkageError cause is returned as is. Otherwise IllegalAccessException maps to
     * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
     * NoSuchFieldError, and anything else to IncompatibleClassChangeError. The new error's cause
     * is the original cause, or the exception itself when it has none.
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
       // The cast to T is erased, so the throwable leaves unchanged, checked or not; callers write
       // throw pass(...) so the compiler treats the catch block as ending.
       throw (T)thrown;
    }
 }
}
