/*
 * Wraps a request for the currently chosen voice as an action run against a text-to-speech
 * service. run reads the "voiceName" entry of the owning TextToSpeech's mParams, the same key
 * TextToSpeech$13 writes after a voice loads. It asks TextToSpeech.getVoice for that voice, or
 * returns null when no name is stored. As in TextToSpeech$13, the constructor body and run are
 * reached only through call sites that Robolectric's InvokeDynamicSupport bootstraps lazily. The
 * sites, handles and any link errors are kept in this class's own Linkage$ slots.
 */
package android.speech.tts;

import android.os.RemoteException;
import android.text.TextUtils;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TextToSpeech$14
  implements TextToSpeech.Action<Voice>, ShadowedObject
{
  /**
   * Per-instance data; filled once by $$robo$init from the initializing call site and skipped by
   * Java serialization.
   */
  public transient Object __robo_data__;
  /**
   * Owning TextToSpeech whose mParams run reads; null when the no-argument constructor is used.
   */
  TextToSpeech tts;
  
  /**
   * Empty target of the constructor call site; tts is already assigned before dispatch.
   */
  private void $$robo$$android_speech_tts_TextToSpeech_14$__constructor__(TextToSpeech speech)
  {
  }
  
  private void __constructor__(TextToSpeech speech)
  {
    $$robo$$android_speech_tts_TextToSpeech_14$__constructor__(speech);
  }
  
  TextToSpeech$14(TextToSpeech speech)
  {
    // The assignment comes before $$robo$init and site$0 so the call-site target sees the owner.
    tts = speech;
    $$robo$init();
    site$0(this, speech);
  }
  
  /**
   * Target of the run call site; makes no service call when no voice name is stored.
   */
  private final Voice $$robo$$android_speech_tts_TextToSpeech_14$run(ITextToSpeechService service)
    throws RemoteException
  {
    // The default "" means a missing key and an empty stored name both lead to the null return
    // below.
    String voiceName = tts.mParams.getString("voiceName", "");
    if (TextUtils.isEmpty(voiceName)) {
      return null;
    }
    return tts.getVoice(service, voiceName);
  }
  
  @Override
  public Voice run(ITextToSpeechService service)
    throws RemoteException
  {
    // Goes through site$1, so the linked call site chooses the code that answers.
    return site$1(this, service);
  }
  
  /**
   * Only sets up shadow data; tts stays null.
   */
  public TextToSpeech$14()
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
  private static void site$0(TextToSpeech$14 self, TextToSpeech speech)
  {
    // Slot 0 holds the constructor call site, linked on the first construction; a cached link
    // error is rethrown by linked.get() on every later attempt.
    Linkage$ linked = Linkage$.cells.get(0);
    if (linked == null)
    {
      try
      {
        // The call type here is (TextToSpeech$14, TextToSpeech)void from type$1, which must equal
        // the type of the target the bootstrap returns.
        linked = Linkage$.keep(0,
            Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0),
            null);
      }
      catch (LinkageError error)
      {
        linked = Linkage$.keep(0, null, error);
      }
    }
    try
    {
      ((CallSite) linked.get()).getTarget().invokeExact(self, speech);
    }
    catch (Throwable thrown)
    {
      // pass rethrows the target's throwable unchanged.
      throw Linkage$.pass(thrown);
    }
  }
  
  private static MethodHandle handle$0()
  {
    // Slot 1 holds the InvokeDynamicSupport.bootstrap handle, shared by the constructor and run
    // sites.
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
    // Matches the bootstrap signature: lookup, name, call type, target handle and an int flag,
    // returning a CallSite.
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
        int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }
  
  private static MethodType type$1()
  {
    Class<?>[] parameters = {TextToSpeech$14.class, TextToSpeech.class};
    return MethodType.methodType(void.class, parameters);
  }
  
  private static MethodHandle handle$1()
  {
    Linkage$ linked = Linkage$.cells.get(2);
    if (linked == null)
    {
      try
      {
        // findSpecial with this class as caller binds the private body directly, without virtual
        // dispatch.
        linked = Linkage$.keep(2,
            MethodHandles.lookup()
            .findSpecial(TextToSpeech$14.class,
            "$$robo$$android_speech_tts_TextToSpeech_14$__constructor__", type$2(), TextToSpeech$14.class),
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
    Class<?>[] parameters = {TextToSpeech.class};
    return MethodType.methodType(void.class, parameters);
  }
  
  // Dispatches run() through a Robolectric-bootstrapped call site.
  private static Voice site$1(TextToSpeech$14 self, ITextToSpeechService service)
  {
    // Slot 3 holds the run call site, shared across instances once linked.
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
      return (Voice) ((CallSite) linked.get()).getTarget().invokeExact(self, service);
    }
    catch (Throwable thrown)
    {
      throw Linkage$.pass(thrown);
    }
  }
  
  private static MethodType type$3()
  {
    Class<?>[] parameters = {TextToSpeech$14.class, ITextToSpeechService.class};
    return MethodType.methodType(Voice.class, parameters);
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
            .findSpecial(TextToSpeech$14.class, "$$robo$$android_speech_tts_TextToSpeech_14$run", type$4(),
            TextToSpeech$14.class), null);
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
    // findSpecial adds the receiver, turning (ITextToSpeechService)Voice into type$3's
    // (TextToSpeech$14, ITextToSpeechService)Voice.
    return MethodType.methodType(Voice.class, parameters);
  }
  
  // Obtains the shadow data for a new instance.
  private static Object site$2(TextToSpeech$14 self)
  {
    Linkage$ linked = Linkage$.cells.get(5);
    if (linked == null)
    {
      try
      {
        // bootstrapInit takes just lookup, name and type; the site returns the Object stored as
        // __robo_data__.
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
    Class<?>[] parameters = {TextToSpeech$14.class};
    return MethodType.methodType(Object.class, parameters);
  }
  
  // Caches one linked value or link error per slot; a cached error is rethrown on every use.
  private static final class Linkage$
  {
    /**
     * Seven slots with the same layout as in TextToSpeech$13 but in a separate array, so the two
     * classes link independently.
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
      // compareAndSet keeps the first entry written; a thread that loses the race returns the
      // winner's entry.
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return cells.get(cell);
    }
    
    Object get()
    {
      // For a cached failure, the same LinkageError instance is thrown on each use of the slot.
      if (error != null) {
        throw error;
      }
      return value;
    }
    
    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        // Non-Error throwables from the bootstrap become BootstrapMethodError, including the
        // exceptions thrown below when the result is not a CallSite or has the wrong target type.
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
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
      // For example, an IllegalAccessException with no cause becomes an IllegalAccessError whose
      // cause is that exception.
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
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }
    
    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
    {
      // The cast to the type variable is unchecked, so checked exceptions leave methods that do
      // not declare them.
      throw (T) thrown;
    }
  }
}
