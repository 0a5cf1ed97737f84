/*
 * Checks whether a remote ITextToSpeechService supports a given Locale. run converts the locale to
 * its three-letter ISO language and country codes and returns LANG_NOT_SUPPORTED if either
 * conversion fails. Otherwise it returns the service's isLanguageAvailable code for that language,
 * country and variant. The constructor records the TextToSpeech and Locale, creates per-instance
 * data through an init call site, then forwards to an empty private body through a constructor
 * call site; run likewise forwards through a call site whose target is the private prefixed run.
 * All sites and bootstrap handles are linked lazily through the nested Linkage cache, a static
 * array holding one entry per slot for all instances.
 */
package android.speech.tts;

import android.os.RemoteException;
import android.util.Log;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TextToSpeech$16 implements TextToSpeech.Action<Integer>, ShadowedObject {
    public transient Object __robo_data__;
    /**
     * Locale checked by run; set only by the two-argument constructor.
     */
    Locale loc;
    TextToSpeech tts;

    /**
     * Empty target of the constructor call site; tts and loc are assigned in the constructor
     * itself before this is reached.
     */
    private void $$robo$$android_speech_tts_TextToSpeech_16$__constructor__(TextToSpeech speech, Locale locale) {
    }

    /**
     * Returns the service's availability code unchanged, or LANG_NOT_SUPPORTED when the locale
     * lacks a three-letter code; a RemoteException from the service propagates.
     */
    private final Integer $$robo$$android_speech_tts_TextToSpeech_16$run(ITextToSpeechService service) throws RemoteException {
        String language = null;
        String country = null;
        // getISO3Language throws MissingResourceException when the language has no ISO 639-2/T
        // code; that is reported as unsupported rather than propagated.
        try {
            language = this.loc.getISO3Language();
        } catch (MissingResourceException e) {
            Log.w("TextToSpeech", "Couldn't retrieve ISO 639-2/T language code for locale: " + this.loc, e);
            return TextToSpeech.LANG_NOT_SUPPORTED;
        }
        // Same for the country: a region without an ISO 3166 alpha-3 code ends the check with
        // LANG_NOT_SUPPORTED before the service is called.
        try {
            country = this.loc.getISO3Country();
        } catch (MissingResourceException e) {
            Log.w("TextToSpeech", "Couldn't retrieve ISO 3166 country code for locale: " + this.loc, e);
            return TextToSpeech.LANG_NOT_SUPPORTED;
        }
        // For example Locale.US gives eng and USA with an empty variant; the variant is passed
        // exactly as the locale holds it, with no conversion.
        return service.isLanguageAvailable(language, country, this.loc.getVariant());
    }

    private void __constructor__(TextToSpeech speech, Locale locale) {
        $$robo$$android_speech_tts_TextToSpeech_16$__constructor__(speech, locale);
    }

    /**
     * Both fields are set before $$robo$init and the constructor call site run, so they are in
     * place before either call site executes.
     */
    TextToSpeech$16(TextToSpeech speech, Locale locale) {
        this.tts = speech;
        this.loc = locale;
        $$robo$init();
        siteConstructor(this, speech, locale);
    }

    /**
     * Dispatches through siteRun; the result is the boxed code returned by the linked target.
     */
    @Override // android.speech.tts.TextToSpeech.Action
    public Integer run(ITextToSpeechService service) throws RemoteException {
        return siteRun(this, service);
    }

    /**
     * Leaves tts and loc null and skips the constructor call site; only the per-instance data is
     * created.
     */
    public TextToSpeech$16() {
        $$robo$init();
    }

    /**
     * Runs the init site only while __robo_data__ is null; a non-null value from an earlier call
     * is kept.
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
     * Slot 0 holds the constructor site; its type (TextToSpeech$16, TextToSpeech, Locale)void must
     * equal the invokeExact call shape, which Linkage.site verifies once at link time.
     */
    private static void siteConstructor(TextToSpeech$16 self, TextToSpeech speech, Locale locale) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Bootstrap arguments: caller lookup, site name, site type, direct handle to the
                // empty constructor body, and an int for the bootstrap's final parameter.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                // Stored failure: later calls throw it from linked.get() without linking again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, speech, locale);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw, including checked exceptions, without
            // wrapping.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once into slot 1; both the constructor and run sites
     * link through it.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Converted into a LinkageError so the failure fits the cached error field.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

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
     * Receiver first, then the constructor arguments, matching the handle findSpecial yields for
     * the private body.
     */
    private static MethodType constructorSiteType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = TextToSpeech$16.class;
        parameters[1] = TextToSpeech.class;
        parameters[2] = Locale.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Slot 2: a non-virtual handle to the private constructor body, looked up with this class as
     * the special caller.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(TextToSpeech$16.class, "$$robo$$android_speech_tts_TextToSpeech_16$__constructor__", constructorHandleType(), TextToSpeech$16.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Parameter list without the receiver; findSpecial adds it, giving (TextToSpeech$16,
     * TextToSpeech, Locale)void.
     */
    private static MethodType constructorHandleType() {
        Class<?>[] parameters = new Class[2];
        parameters[0] = TextToSpeech.class;
        parameters[1] = Locale.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Slots 3 and 4 back the run site; the Integer cast makes the invokeExact return type match
     * runSiteType exactly.
     */
    private static Integer siteRun(TextToSpeech$16 self, ITextToSpeechService service) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runSiteType(), runHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(self, service);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType runSiteType() {
        Class<?>[] parameters = new Class[2];
        parameters[0] = TextToSpeech$16.class;
        parameters[1] = ITextToSpeechService.class;
        return MethodType.methodType(Integer.class, parameters);
    }

    /**
     * Slot 4: direct handle to the private prefixed run, passed to the bootstrap as the site's
     * implementation.
     */
    private static MethodHandle runHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(TextToSpeech$16.class, "$$robo$$android_speech_tts_TextToSpeech_16$run", runHandleType(), TextToSpeech$16.class), null);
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
        return MethodType.methodType(Integer.class, parameters);
    }

    /**
     * Slot 5 links through bootstrapInit with only lookup, name and type; $$robo$init stores the
     * target's Object result as __robo_data__.
     */
    private static Object siteInit(TextToSpeech$16 self) {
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

    /**
     * Slot 6 caches the bootstrapInit handle, whose three-parameter type comes from
     * initBootstrapType.
     */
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
        parameters[0] = TextToSpeech$16.class;
        return MethodType.methodType(Object.class, parameters);
    }

    // Per-slot cache of linked call sites and method handles, or the error linking produced.
    private static final class Linkage {
        /**
         * Size matches the seven indices used above, 0 through 6; a slot's entry is not replaced
         * once set.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only a null slot is replaced, so the first stored entry wins; returning cells.get rather
         * than entry gives every racing caller the same object.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            Linkage entry = new Linkage(value, error);
            cells.compareAndSet(cell, null, entry);
            return cells.get(cell);
        }

        /**
         * On success returns the cached handle or site; a stored error is thrown again on each
         * call.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with all args and accepts only a CallSite whose target type equals
         * args[2]. Checked failures become BootstrapMethodError, while Errors escape as they are.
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
         * Checks that the bootstrap has at least two parameters with a Lookup first, then converts
         * its result to the class in args[2] through an identity handle.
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
         * Maps a reflective failure to a LinkageError by its kind, defaulting to
         * IncompatibleClassChangeError; an IllegalAccessException with no cause becomes an
         * IllegalAccessError carrying its message and chained to it.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            // An existing LinkageError cause is reused rather than wrapped.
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
            // Chains the reflective exception's own cause when it has one, otherwise the exception
            // itself.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Erasure makes the cast do nothing at run time, letting checked exceptions escape
            // undeclared; callers write throw pass(...) so the calling method is seen to end
            // there.
            throw (T) thrown;
        }
    }
}
