/*
 * Queues a stretch of silence on a text-to-speech service as a TextToSpeech action whose result is
 * the service's integer status. The constructor and run reach their logic only through CallSites
 * from Robolectric's InvokeDynamicSupport bootstrap, with the real bodies in the $$robo$$-prefixed
 * private methods. The nested Linkage class holds seven slots, each caching a call site, method
 * handle or linking error, and keeps only the first result stored per slot. Construction stores
 * the fields, fills __robo_data__ through the initializing site, then dispatches to the
 * constructor site.
 */
package android.speech.tts;

import android.os.RemoteException;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TextToSpeech$4
  implements TextToSpeech.Action<Integer>, ShadowedObject
{
  private void $$robo$$android_speech_tts_TextToSpeech_4$__constructor__(TextToSpeech tts, long durationInMs, int queueMode, String utteranceId) {}
  
  private final Integer $$robo$$android_speech_tts_TextToSpeech_4$run(ITextToSpeechService service)
    throws RemoteException
  {
    // The service is asked for durationInMs of silence in queueMode under utteranceId; its return
    // value becomes the result, and a RemoteException propagates to the caller of run.
    return Integer.valueOf(service.playSilence(tts.getCallerIdentity(), durationInMs, queueMode, utteranceId));
  }
  
  /**
   * Filled by $$robo$init from the initializing site only while null; transient keeps it out of
   * serialization.
   */
  public transient Object __robo_data__;
  /**
   * Captured by the four-argument constructor and read by run; durationInMs is a long, so the site
   * and method types use Long.TYPE.
   */
  TextToSpeech tts;
  long durationInMs;
  int queueMode;
  String utteranceId;
  
  private void __constructor__(TextToSpeech tts, long durationInMs, int queueMode, String utteranceId)
  {
    $$robo$$android_speech_tts_TextToSpeech_4$__constructor__(tts, durationInMs, queueMode, utteranceId);
  }
  
  /**
   * Finds InvokeDynamicSupport.bootstrap and caches it in slot 1; a reflective failure is cached
   * as a LinkageError that every later call rethrows.
   */
  private static MethodHandle bootstrapHandle()
  {
    Linkage link = Linkage.cells.get(1);
    if (link == null) {
      try
      {
        link = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", 
          bootstrapType()), null);
      }
      catch (ReflectiveOperationException e)
      {
        link = Linkage.keep(1, null, Linkage.failure(e));
      }
      catch (LinkageError e)
      {
        link = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle)link.get();
  }
  
  private static MethodType bootstrapType()
  {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class });
  }
  
  private static MethodType constructorSiteType()
  {
    // The receiver comes first, then tts, the long duration, the queue mode and the utterance id,
    // matching the invokeExact call in invokeConstructor exactly.
    return MethodType.methodType(Void.TYPE, new Class[] { TextToSpeech$4.class, TextToSpeech.class, Long.TYPE, Integer.TYPE, String.class });
  }
  
  /**
   * findSpecial with this class as the caller binds the private constructor body into slot 2
   * without virtual dispatch.
   */
  private static MethodHandle constructorHandle()
  {
    Linkage link = Linkage.cells.get(2);
    if (link == null) {
      try
      {
        link = Linkage.keep(2, MethodHandles.lookup().findSpecial(TextToSpeech$4.class, "$$robo$$android_speech_tts_TextToSpeech_4$__constructor__", 
          constructorMethodType(), TextToSpeech$4.class), null);
      }
      catch (ReflectiveOperationException e)
      {
        link = Linkage.keep(2, null, Linkage.failure(e));
      }
      catch (LinkageError e)
      {
        link = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle)link.get();
  }
  
  private static MethodType constructorMethodType()
  {
    return MethodType.methodType(Void.TYPE, new Class[] { TextToSpeech.class, Long.TYPE, Integer.TYPE, String.class });
  }
  
  /**
   * Links the run site once into slot 3; catching only LinkageError is enough since Linkage.site
   * rethrows Errors and wraps anything else in BootstrapMethodError.
   */
  private static Integer invokeRun(TextToSpeech$4 instance, ITextToSpeechService service)
  {
    Linkage link = Linkage.cells.get(3);
    if (link == null)
    {
      try
      {
        link = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", 
          runSiteType(), runHandle(), Integer.valueOf(0)), null);
      }
      catch (LinkageError e)
      {
        link = Linkage.keep(3, null, e);
      }
    }
    try
    {
      // The Integer cast and the TextToSpeech$4 receiver type keep the call's static type equal to
      // runSiteType, as invokeExact requires.
      return (Integer)((CallSite)link.get()).getTarget().invokeExact(instance, service);
    }
    catch (Throwable t)
    {
      // Any throwable from the target, a RemoteException included, is rethrown unchanged by pass.
      throw Linkage.pass(t);
    }
  }
  
  private static MethodType runSiteType()
  {
    return MethodType.methodType(Integer.class, new Class[] { TextToSpeech$4.class, ITextToSpeechService.class });
  }
  
  private static MethodHandle runHandle()
  {
    Linkage link = Linkage.cells.get(4);
    if (link == null) {
      try
      {
        link = Linkage.keep(4, MethodHandles.lookup().findSpecial(TextToSpeech$4.class, "$$robo$$android_speech_tts_TextToSpeech_4$run", 
          runMethodType(), TextToSpeech$4.class), null);
      }
      catch (ReflectiveOperationException e)
      {
        link = Linkage.keep(4, null, Linkage.failure(e));
      }
      catch (LinkageError e)
      {
        link = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle)link.get();
  }
  
  private static MethodType runMethodType()
  {
    return MethodType.methodType(Integer.class, new Class[] { ITextToSpeechService.class });
  }
  
  /**
   * Uses bootstrapInit with only a lookup, a name and a site type, with no target handle, and
   * caches the resulting site in slot 5.
   */
  private static Object invokeInitializing(TextToSpeech$4 instance)
  {
    Linkage link = Linkage.cells.get(5);
    if (link == null)
    {
      try
      {
        link = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", 
          initSiteType()), null);
      }
      catch (LinkageError e)
      {
        link = Linkage.keep(5, null, e);
      }
    }
    try
    {
      return (Object)((CallSite)link.get()).getTarget().invokeExact(instance);
    }
    catch (Throwable t)
    {
      throw Linkage.pass(t);
    }
  }
  
  private static MethodHandle initBootstrapHandle()
  {
    Linkage link = Linkage.cells.get(6);
    if (link == null) {
      try
      {
        link = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", 
          initBootstrapType()), null);
      }
      catch (ReflectiveOperationException e)
      {
        link = Linkage.keep(6, null, Linkage.failure(e));
      }
      catch (LinkageError e)
      {
        link = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle)link.get();
  }
  
  private static MethodType initBootstrapType()
  {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }
  
  private static MethodType initSiteType()
  {
    return MethodType.methodType(Object.class, new Class[] { TextToSpeech$4.class });
  }
  
  // Per-slot cache of linked call sites and handles, or the error met while linking them
  private static final class Linkage
  {
    /**
     * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 run site, 4 run
     * handle, 5 initializing site, 6 init bootstrap handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);
    final Object value;
    final LinkageError error;
    
    Linkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }
    
    /**
     * The entry is installed only if the slot is still empty, and the slot is reread, so racing
     * threads all end up with the first stored entry.
     */
    static Linkage keep(int link, Object value, LinkageError error)
    {
      cells.compareAndSet(link, null, new Linkage(value, error));
      
      return cells.get(link);
    }
    
    /**
     * Rethrows the cached linking error on each call rather than attempting the link again.
     */
    Object get()
    {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }
    
    /**
     * The site's target type must equal cell[2]; e.g. for the constructor site it must be
     * (TextToSpeech$4, TextToSpeech, long, int, String)void.
     */
    static Object site(MethodHandle bootstrap, final Object... cell)
    {
      try
      {
        Object value = bootstrap.invokeWithArguments(cell);
        if (!(value instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)value).getTarget().type().equals(cell[2])) {
          throw new WrongMethodTypeException();
        }
        return value;
      }
      catch (Error e)
      {
        throw e;
      }
      catch (Throwable e)
      {
        throw new BootstrapMethodError(e);
      }
    }
    
    static Object constant(MethodHandle bootstrap, final Object... cell)
    {
      try
      {
        if ((bootstrap.type().parameterCount() < 2) || 
          (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class)cell[2]).invoke(bootstrap.invokeWithArguments(cell));
      }
      catch (Error e)
      {
        throw e;
      }
      catch (Throwable e)
      {
        throw new BootstrapMethodError(e);
      }
    }
    
    /**
     * Each later instanceof check overrides the previous choice, starting from
     * IncompatibleClassChangeError; an IllegalAccessException, for example, becomes an
     * IllegalAccessError.
     */
    static LinkageError failure(ReflectiveOperationException exception)
    {
      if ((exception.getCause() instanceof LinkageError)) {
        return (LinkageError)exception.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
      if ((exception instanceof IllegalAccessException)) {
        error = new IllegalAccessError(exception.getMessage());
      }
      if ((exception instanceof NoSuchMethodException)) {
        error = new NoSuchMethodError(exception.getMessage());
      }
      if ((exception instanceof NoSuchFieldException)) {
        error = new NoSuchFieldError(exception.getMessage());
      }
      error.initCause(exception.getCause() == null ? exception : exception.getCause());
      return error;
    }
    
    // Rethrows any throwable as is, without checked-exception wrapping
    static <T extends Throwable> RuntimeException pass(Throwable t)
      throws T
    {
      throw (T) t;
    }
  }
  
  TextToSpeech$4(TextToSpeech tts, long durationInMs, int queueMode, String utteranceId)
  {
    // Fields are set before $$robo$init and the constructor site so both receive an already
    // populated instance.
    this.tts = tts;this.durationInMs = durationInMs;this.queueMode = queueMode;this.utteranceId = utteranceId;$$robo$init();invokeConstructor(this, tts, durationInMs, queueMode, utteranceId);
  }
  
  @Override
  public Integer run(ITextToSpeechService service)
    throws RemoteException
  {
    // Goes through the linked run site instead of calling the silence body directly.
    return invokeRun(this, service);
  }
  
  /**
   * Leaves the fields at their defaults and only fills __robo_data__.
   */
  public TextToSpeech$4()
  {
    $$robo$init();
  }
  
  protected void $$robo$init()
  {
    // The null check means the initializing site is invoked only while no data has been stored
    // yet.
    if (this.__robo_data__ == null) {
      this.__robo_data__ = invokeInitializing(this);
    }
  }
  
  public Object $$robo$getData()
  {
    return this.__robo_data__;
  }
  
  /**
   * Links the constructor site into slot 0 on first use, then passes the receiver plus the four
   * constructor arguments to its target.
   */
  private static void invokeConstructor(TextToSpeech$4 instance, TextToSpeech tts, long durationInMs, int queueMode, String utteranceId)
  {
    Linkage link = Linkage.cells.get(0);
    if (link == null)
    {
      try
      {
        link = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", 
          constructorSiteType(), constructorHandle(), Integer.valueOf(0)), null);
      }
      catch (LinkageError e)
      {
        link = Linkage.keep(0, null, e);
      }
    }
    try
    {
      ((CallSite)link.get()).getTarget().invokeExact(instance, tts, durationInMs, queueMode, utteranceId);
    }
    catch (Throwable t)
    {
      throw Linkage.pass(t);
    }
  }
}
