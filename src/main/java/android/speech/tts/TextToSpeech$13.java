/*
 * Wraps one voice-selection request as an action run against a text-to-speech service. On success,
 * run asks the service to load the chosen voice and records the voice name and its locale's
 * language, country and variant in the owning TextToSpeech's mParams. The constructor body and run
 * are not called directly. They go through call sites that Robolectric's InvokeDynamicSupport
 * bootstraps on first use, so the test runtime picks the code that runs. Each call site and method
 * handle is built once and cached in the seven Linkage$ slots, which all instances share; a link
 * failure is cached too and rethrown on every later call.
 */
package android.speech.tts;

import android.os.RemoteException;
import android.util.Log;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.MissingResourceException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TextToSpeech$13
  implements TextToSpeech.Action<Integer>, ShadowedObject
{
  /**
   * Per-instance data from the "initializing" call site; $$robo$init fills it only while it is
   * null, and being transient keeps it out of Java serialization.
   */
  public transient Object __robo_data__;
  Voice voice;
  TextToSpeech tts;
  
  /**
   * Target of the constructor call site; its body is empty because the constructor assigns tts and
   * voice itself before dispatching.
   */
  private void $$robo$$android_speech_tts_TextToSpeech_13$__constructor__(TextToSpeech speech, Voice newVoice)
  {
  }
  
  private void __constructor__(TextToSpeech speech, Voice newVoice)
  {
    $$robo$$android_speech_tts_TextToSpeech_13$__constructor__(speech, newVoice);
  }
  
  TextToSpeech$13(TextToSpeech speech, Voice newVoice)
  {
    // Fields are set before $$robo$init and site$0 so that whatever the call site runs already
    // sees them.
    tts = speech;
    voice = newVoice;
    $$robo$init();
    site$0(this, speech, newVoice);
  }
  
  /**
   * Target of the run call site; returns the service's status code unchanged, whether or not it is
   * SUCCESS.
   */
  private final Integer $$robo$$android_speech_tts_TextToSpeech_13$run(ITextToSpeechService service)
    throws RemoteException
  {
    int result = service.loadVoice(tts.getCallerIdentity(), voice.getName());
    // Any other status leaves mParams untouched, so the voice and locale stored earlier stay in
    // place.
    if (result == TextToSpeech.SUCCESS)
    {
      tts.mParams.putString("voiceName", voice.getName());
      // The empty string is kept as the stored value when the locale has no three-letter code, so
      // the key is written on every success.
      String language = "";
      try
      {
        // For example, a locale of en_US gives "eng" here and "USA" below; a locale with no ISO
        // 639-2 form throws MissingResourceException, which is logged and not rethrown.
        language = voice.getLocale().getISO3Language();
      }
      catch (MissingResourceException e)
      {
        Log.w("TextToSpeech", "Couldn't retrieve ISO 639-2/T language code for locale: " + voice.getLocale(), e);
      }
      String country = "";
      try
      {
        country = voice.getLocale().getISO3Country();
      }
      catch (MissingResourceException e)
      {
        Log.w("TextToSpeech", "Couldn't retrieve ISO 3166 country code for locale: " + voice.getLocale(), e);
      }
      tts.mParams.putString("language", language);
      tts.mParams.putString("country", country);
      // Variant needs no fallback; Locale.getVariant returns an empty string when none is set.
      tts.mParams.putString("variant", voice.getLocale().getVariant());
    }
    return Integer.valueOf(result);
  }
  
  @Override
  public Integer run(ITextToSpeechService service)
    throws RemoteException
  {
    // Routed through site$1 so the bootstrapped call site, not this class, decides which code
    // handles the call.
    return site$1(this, service);
  }
  
  /**
   * Leaves tts and voice null; only the shadow data is set up.
   */
  public TextToSpeech$13()
  {
    $$robo$init();
  }
  
  protected void $$robo$init()
  {
    if (__robo_data__ == null) {
      __robo_data__ = site$2(this);
    }
  }
  
  public Object $$robo$getData()
  {
    return __robo_data__;
  }
  
  // Dispatches the constructor body through a Robolectric-bootstrapped call site.
  private static void site$0(TextToSpeech$13 self, TextToSpeech speech, Voice newVoice)
  {
    // Slot 0 holds the constructor call site; it is linked on the first construction and reused
    // after that.
    Linkage$ linked = Linkage$.cells.get(0);
    if (linked == null)
    {
      try
      {
        // Bootstrap arguments are the lookup, the call name, the call type with the receiver
        // first, the handle of the private body, and the flag 0.
        linked = Linkage$.keep(0,
            Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0),
            null);
      }
      catch (LinkageError error)
      {
        // A link error is stored instead of a site, so every later construction rethrows that same
        // error from linked.get().
        linked = Linkage$.keep(0, null, error);
      }
    }
    try
    {
      ((CallSite) linked.get()).getTarget().invokeExact(self, speech, newVoice);
    }
    catch (Throwable thrown)
    {
      // Rethrows whatever the target threw, checked or not, without wrapping.
      throw Linkage$.pass(thrown);
    }
  }
  
  private static MethodHandle handle$0()
  {
    // Slot 1 holds the bootstrap handle and is shared by the constructor and run sites, so it is
    // looked up once per class.
    Linkage$ linked = Linkage$.cells.get(1);
    if (linked == null)
    {
      try
      {
        linked = Linkage$.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
      }
      catch (ReflectiveOperationException error)
      {
        // Reflective lookup failures are turned into the matching LinkageError before caching.
        linked = Linkage$.keep(1, null, Linkage$.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage$.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }
  
  private static MethodType type$0()
  {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
        int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }
  
  private static MethodType type$1()
  {
    Class<?>[] parameters = {TextToSpeech$13.class, TextToSpeech.class, Voice.class};
    return MethodType.methodType(void.class, parameters);
  }
  
  private static MethodHandle handle$1()
  {
    Linkage$ linked = Linkage$.cells.get(2);
    if (linked == null)
    {
      try
      {
        // findSpecial binds the private method on this exact class, so no override can redirect
        // it.
        linked = Linkage$.keep(2,
            MethodHandles.lookup()
            .findSpecial(TextToSpeech$13.class,
            "$$robo$$android_speech_tts_TextToSpeech_13$__constructor__", type$2(), TextToSpeech$13.class),
            null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = Linkage$.keep(2, null, Linkage$.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage$.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }
  
  private static MethodType type$2()
  {
    Class<?>[] parameters = {TextToSpeech.class, Voice.class};
    return MethodType.methodType(void.class, parameters);
  }
  
  // Dispatches run() through a Robolectric-bootstrapped call site.
  private static Integer site$1(TextToSpeech$13 self, ITextToSpeechService service)
  {
    // Slot 3 caches the run call site, linked on the first run and shared by all instances.
    Linkage$ linked = Linkage$.cells.get(3);
    if (linked == null)
    {
      try
      {
        linked = Linkage$.keep(3,
            Linkage$.site(handle$0(), MethodHandles.lookup(), "run", type$3(), handle$2(), 0), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage$.keep(3, null, error);
      }
    }
    try
    {
      return (Integer) ((CallSite) linked.get()).getTarget().invokeExact(self, service);
    }
    catch (Throwable thrown)
    {
      throw Linkage$.pass(thrown);
    }
  }
  
  private static MethodType type$3()
  {
    Class<?>[] parameters = {TextToSpeech$13.class, ITextToSpeechService.class};
    return MethodType.methodType(Integer.class, parameters);
  }
  
  private static MethodHandle handle$2()
  {
    Linkage$ linked = Linkage$.cells.get(4);
    if (linked == null)
    {
      try
      {
        linked = Linkage$.keep(4,
            MethodHandles.lookup()
            .findSpecial(TextToSpeech$13.class, "$$robo$$android_speech_tts_TextToSpeech_13$run", type$4(),
            TextToSpeech$13.class), null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = Linkage$.keep(4, null, Linkage$.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage$.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }
  
  private static MethodType type$4()
  {
    Class<?>[] parameters = {ITextToSpeechService.class};
    // The handle from findSpecial gains the receiver as its first parameter, so
    // (ITextToSpeechService)Integer here becomes (TextToSpeech$13, ITextToSpeechService)Integer,
    // which is type$3 and passes the check in Linkage$.site.
    return MethodType.methodType(Integer.class, parameters);
  }
  
  // Obtains the shadow data for a new instance.
  private static Object site$2(TextToSpeech$13 self)
  {
    Linkage$ linked = Linkage$.cells.get(5);
    if (linked == null)
    {
      try
      {
        // The initializing site takes only lookup, name and type, since bootstrapInit has no
        // target handle or flag.
        linked = Linkage$.keep(5, Linkage$.site(handle$3(), MethodHandles.lookup(), "initializing", type$6()),
            null);
      }
      catch (LinkageError error)
      {
        linked = Linkage$.keep(5, null, error);
      }
    }
    try
    {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
    }
    catch (Throwable thrown)
    {
      throw Linkage$.pass(thrown);
    }
  }
  
  private static MethodHandle handle$3()
  {
    Linkage$ linked = Linkage$.cells.get(6);
    if (linked == null)
    {
      try
      {
        linked = Linkage$.keep(6,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$5()), null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = Linkage$.keep(6, null, Linkage$.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage$.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }
  
  private static MethodType type$5()
  {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }
  
  private static MethodType type$6()
  {
    Class<?>[] parameters = {TextToSpeech$13.class};
    return MethodType.methodType(Object.class, parameters);
  }
  
  // Caches one linked value or link error per slot; a cached error is rethrown on every use.
  private static final class Linkage$
  {
    /**
     * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3 run site, 4 run body, 5
     * initializing site, 6 bootstrapInit handle.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;
    
    Linkage$(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }
    
    static Linkage$ keep(int cell, Object value, LinkageError error)
    {
      // If two threads link the same slot at once, only the first stored entry is kept and both
      // get that entry back.
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return cells.get(cell);
    }
    
    Object get()
    {
      if (error != null) {
        throw error;
      }
      return value;
    }
    
    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // arguments[2] is the expected call type; a site whose target type differs is rejected,
        // and the rejection surfaces as a BootstrapMethodError that the caller caches.
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      }
      catch (Error error)
      {
        // Errors such as LinkageError pass through as they are; any other throwable from the
        // bootstrap is wrapped in BootstrapMethodError.
        throw error;
      }
      catch (Throwable thrown)
      {
        throw new BootstrapMethodError(thrown);
      }
    }
    
    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      }
      catch (Error error)
      {
        throw error;
      }
      catch (Throwable thrown)
      {
        throw new BootstrapMethodError(thrown);
      }
    }
    
    static LinkageError failure(ReflectiveOperationException thrown)
    {
      // A LinkageError cause is returned as it is; otherwise the exception type picks the error,
      // so NoSuchMethodException becomes NoSuchMethodError and unlisted types become
      // IncompatibleClassChangeError.
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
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
      // The cause chain keeps the underlying cause, or the reflective exception itself when it has
      // none.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }
    
    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
    {
      // The unchecked cast to T lets a checked exception such as RemoteException escape; the
      // RuntimeException return type only lets callers write throw at the call site.
      throw (T) thrown;
    }
  }
}
