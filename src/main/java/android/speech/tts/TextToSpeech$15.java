/*
 * Resolves the default Voice for a text-to-speech client by querying a remote
 * ITextToSpeechService. The private run body reads the client's default language, country and
 * variant, trims country and variant to what the service reports as available, and asks for the
 * default voice name for that locale. It then returns the matching Voice from the service's voice
 * list, or null. The public run method and the constructor do not hold that logic themselves; each
 * forwards through a lazily linked CallSite from Robolectric's InvokeDynamicSupport, whose target
 * is a private method bound with findSpecial. The nested Linkage class caches each linked handle
 * or site, or the LinkageError from linking it, in a static seven-slot array, so every later call
 * reuses the first result stored for a slot.
 */
package android.speech.tts;

import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TextToSpeech$15 implements TextToSpeech.Action<Voice>, ShadowedObject {
    /**
     * Per-instance data produced by the init call site; filled by $$robo$init and returned by
     * $$robo$getData. Being transient, it is skipped by Java serialization.
     */
    public transient Object __robo_data__;
    /**
     * Set by the one-argument constructor before any call site runs; the no-argument constructor
     * leaves it null.
     */
    TextToSpeech tts;

    /**
     * Empty target of the constructor call site; the field assignment happens in the real
     * constructor, so nothing else runs here.
     */
    private void $$robo$$android_speech_tts_TextToSpeech_15$__constructor__(TextToSpeech speech) {
    }

    /**
     * Target of the run call site, reached through runHandle. Each case where no voice can be
     * determined returns null rather than throwing; a RemoteException from a service call
     * propagates to the caller.
     */
    private final Voice $$robo$$android_speech_tts_TextToSpeech_15$run(ITextToSpeechService service) throws RemoteException {
        String[] defaultLanguage = service.getClientDefaultLanguage();
        // A null or empty array means the service gave no default locale, so there is nothing to
        // resolve; the error is logged and null returned.
        if (defaultLanguage == null || defaultLanguage.length == 0) {
            Log.e("TextToSpeech", "service.getClientDefaultLanguage() returned empty array");
            return null;
        }
        // Elements are read by position: index 0 is the language, 1 the country, 2 the variant,
        // and missing trailing entries default to an empty string. For example {"eng", "USA"}
        // gives language eng, country USA and an empty variant.
        String language = defaultLanguage[0];
        String country = "";
        if (defaultLanguage.length > 1) {
            country = defaultLanguage[1];
        }
        String variant = "";
        if (defaultLanguage.length > 2) {
            variant = defaultLanguage[2];
        }
        int result = service.isLanguageAvailable(language, country, variant);
        // A negative result means the language itself is not supported, so no voice can be chosen.
        if (result < 0) {
            return null;
        }
        // Narrows the locale to what the service matched: a result below
        // LANG_COUNTRY_VAR_AVAILABLE means the variant was not matched and it is cleared, and a
        // result below LANG_COUNTRY_AVAILABLE clears the country as well, leaving only the
        // language. The narrowed triple is what the default-voice lookup receives.
        if (result < TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
            variant = "";
            if (result < TextToSpeech.LANG_COUNTRY_AVAILABLE) {
                country = "";
            }
        }
        // The service names the default voice for the narrowed locale; a null or empty name means
        // it has none.
        String voiceName = service.getDefaultVoiceNameFor(language, country, variant);
        if (TextUtils.isEmpty(voiceName)) {
            return null;
        }
        // The name is turned into a Voice object by scanning the service's full voice list; a null
        // list yields null.
        List<Voice> voices = service.getVoices();
        if (voices == null) {
            return null;
        }
        // Linear search that returns the first voice whose name equals voiceName exactly, case
        // included; if none matches, the method falls through to null.
        for (Voice voice : voices) {
            if (voice.getName().equals(voiceName)) {
                return voice;
            }
        }
        return null;
    }

    private void __constructor__(TextToSpeech speech) {
        $$robo$$android_speech_tts_TextToSpeech_15$__constructor__(speech);
    }

    /**
     * Stores the outer TextToSpeech, then runs $$robo$init before the constructor call site, so
     * __robo_data__ is in place before the linked constructor target executes.
     */
    TextToSpeech$15(TextToSpeech speech) {
        this.tts = speech;
        $$robo$init();
        siteConstructor(this, speech);
    }

    /**
     * Delegates to siteRun. The call site's target comes from InvokeDynamicSupport.bootstrap,
     * which is handed runHandle pointing at the private run body.
     */
    @Override // android.speech.tts.TextToSpeech.Action
    public Voice run(ITextToSpeechService service) throws RemoteException {
        return siteRun(this, service);
    }

    /**
     * Only sets up __robo_data__; tts stays null and the constructor call site is not invoked.
     */
    public TextToSpeech$15() {
        $$robo$init();
    }

    /**
     * Runs the init site only while __robo_data__ is still null, so a repeat call after a non-null
     * result does nothing.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = siteInit(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Links slot 0 on first use, then invokes its target with the new instance and the outer
     * object. invokeExact needs the call shape (TextToSpeech$15, TextToSpeech)void to equal the
     * target's type, which Linkage.site checks against constructorSiteType when linking.
     */
    private static void siteConstructor(TextToSpeech$15 self, TextToSpeech speech) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives the lookup, the site name, the site type, the direct
                // handle to the private constructor body, and an int that fills the last parameter
                // of bootstrapType.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                // A linking failure is cached too, so every later construction rethrows the same
                // error from linked.get() instead of retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, speech);
        } catch (Throwable thrown) {
            // Anything the target throws, checked or not, is rethrown unchanged through pass.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the handle to InvokeDynamicSupport.bootstrap, which both the constructor and
     * run sites link through.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup failure is turned into the matching LinkageError so it fits
                // the cached error field.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Type (Lookup, String, MethodType, MethodHandle, int) returning CallSite; it must match the
     * static bootstrap method exactly or findStatic fails.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = MethodHandle.class;
        parameters[4] = int.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The site type has the receiver as its first parameter, unlike constructorHandleType, because
     * findSpecial prepends the receiver to the handle it returns.
     */
    private static MethodType constructorSiteType() {
        Class<?>[] parameters = new Class[2];
        parameters[0] = TextToSpeech$15.class;
        parameters[1] = TextToSpeech.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * findSpecial with this class as the special caller binds the private method without virtual
     * dispatch; the result is resolved once into slot 2.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(TextToSpeech$15.class, "$$robo$$android_speech_tts_TextToSpeech_15$__constructor__", constructorHandleType(), TextToSpeech$15.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorHandleType() {
        Class<?>[] parameters = new Class[1];
        parameters[0] = TextToSpeech.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Same pattern as siteConstructor, using slots 3 and 4; the (Voice) cast fixes the invokeExact
     * return type so the call shape matches runSiteType.
     */
    private static Voice siteRun(TextToSpeech$15 self, ITextToSpeechService service) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runSiteType(), runHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (Voice) ((CallSite) linked.get()).getTarget().invokeExact(self, service);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType runSiteType() {
        Class<?>[] parameters = new Class[2];
        parameters[0] = TextToSpeech$15.class;
        parameters[1] = ITextToSpeechService.class;
        return MethodType.methodType(Voice.class, parameters);
    }

    private static MethodHandle runHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(TextToSpeech$15.class, "$$robo$$android_speech_tts_TextToSpeech_15$run", runHandleType(), TextToSpeech$15.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType runHandleType() {
        Class<?>[] parameters = new Class[1];
        parameters[0] = ITextToSpeechService.class;
        return MethodType.methodType(Voice.class, parameters);
    }

    /**
     * Slot 5 links the init site through bootstrapInit, which takes only lookup, name and type;
     * the Object the target returns becomes __robo_data__.
     */
    private static Object siteInit(TextToSpeech$15 self) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initSiteType() {
        Class<?>[] parameters = new Class[1];
        parameters[0] = TextToSpeech$15.class;
        return MethodType.methodType(Object.class, parameters);
    }

    // Per-slot cache of linked call sites and method handles, or the error linking produced.
    private static final class Linkage {
        /**
         * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 run site, 4 run
         * handle, 5 init site, 6 init bootstrap handle. Static, so shared by every instance of
         * this class.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        /**
         * When error is non-null, get() throws it and value is ignored.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only replaces a null slot, so the first entry stored wins; a thread that
         * loses a race gets back the winner's entry, and all callers use one linked result even if
         * linking ran twice.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            Linkage entry = new Linkage(value, error);
            cells.compareAndSet(cell, null, entry);
            return cells.get(cell);
        }

        /**
         * Throws the cached LinkageError on every call, so a slot that failed to link never
         * succeeds later.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args[2] is the expected MethodType. A bootstrap result that is not a CallSite, or whose
         * target type differs, is rejected here, since invokeExact would fail on it later. Errors
         * pass through and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return result;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap whose first of at least two parameters is a Lookup, then converts
         * its result through an identity handle for the class in args[2]; a result not convertible
         * to that class fails and is wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception's kind selects
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, defaulting to
         * IncompatibleClassChangeError; a NoSuchMethodException with no cause becomes a
         * NoSuchMethodError with the same message, caused by that exception.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // The new error's cause is the original exception's cause when present, otherwise the
            // exception itself, so the first failure stays in the chain.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased and so does nothing at run time, letting the throwable leave
            // unchanged without being declared. The RuntimeException return type lets callers
            // write throw pass(...).
            throw (T) thrown;
        }
    }
}
