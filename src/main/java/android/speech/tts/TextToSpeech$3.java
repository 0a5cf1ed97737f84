/*
 * Queues playback of a registered earcon on a text-to-speech service as a TextToSpeech action
 * whose result is the service's integer status. The constructor and run do not run their logic
 * directly: each goes through a CallSite obtained from Robolectric's InvokeDynamicSupport
 * bootstrap, and the real bodies sit in the $$robo$$-prefixed private methods. The nested Linkage
 * class caches each call site, method handle or linking error in one of seven slots, and only the
 * first stored result is kept. Construction stores the fields, fills __robo_data__ through the
 * initializing site, then dispatches to the constructor site.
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

public class TextToSpeech$3
  implements TextToSpeech.Action<Integer>, ShadowedObject
{
  private void $$robo$$android_speech_tts_TextToSpeech_3$__constructor__(TextToSpeech tts, String earcon, int queueMode, Bundle params, String utteranceId) {}
  
  private final Integer $$robo$$android_speech_tts_TextToSpeech_3$run(ITextToSpeechService service)
    throws RemoteException
  {
    // Looks the earcon name up in the owning TextToSpeech's earcon map; a name never registered
    // there gives null.
    Uri earconUri = tts.mEarcons.get(earcon);
    // An unknown earcon returns TextToSpeech.ERROR without contacting the service at all.
    if (earconUri == null) {
      return Integer.valueOf(TextToSpeech.ERROR);
    }
    // The value playAudio returns becomes the result; params pass through tts.getParams first, and
    // a RemoteException propagates to the caller of run.
    return Integer.valueOf(service.playAudio(tts.getCallerIdentity(), earconUri, queueMode, tts.getParams(params), utteranceId));
  }
  
  /**
   * Holds the object returned by the initializing call site; $$robo$init fills it only while it is
   * null, and transient keeps it out of serialization.
   */
  public transient Object __robo_data__;
  /**
   * These fields are captured by the five-argument constructor and read by run when it calls the
   * service.
   */
  TextToSpeech tts;
  String earcon;
  int queueMode;
  Bundle params;
  String utteranceId;
  
  private void __constructor__(TextToSpeech tts, String earcon, int queueMode, Bundle params, String utteranceId)
  {
    $$robo$$android_speech_tts_TextToSpeech_3$__constructor__(tts, earcon, queueMode, params, utteranceId);
  }
  
  /**
   * Resolves InvokeDynamicSupport.bootstrap into slot 1; a ReflectiveOperationException is turned
   * into the matching LinkageError by Linkage.failure and cached, so each later call throws that
   * same error.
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
    // The bootstrap takes a lookup, a name, a site type, a target handle and an int, and returns a
    // CallSite; both invokeRun and invokeConstructor pass 0 as the int.
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class });
  }
  
  private static MethodType constructorSiteType()
  {
    // The receiver comes first, then the five constructor arguments, matching exactly the
    // invokeExact call in invokeConstructor.
    return MethodType.methodType(Void.TYPE, new Class[] { TextToSpeech$3.class, TextToSpeech.class, String.class, Integer.TYPE, Bundle.class, String.class });
  }
  
  /**
   * Binds the private constructor body into slot 2; findSpecial with this class as the caller
   * reaches the private method without virtual dispatch.
   */
  private static MethodHandle constructorHandle()
  {
    Linkage link = Linkage.cells.get(2);
    if (link == null) {
      try
      {
        link = Linkage.keep(2, MethodHandles.lookup().findSpecial(TextToSpeech$3.class, "$$robo$$android_speech_tts_TextToSpeech_3$__constructor__", 
          constructorMethodType(), TextToSpeech$3.class), null);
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
    return MethodType.methodType(Void.TYPE, new Class[] { TextToSpeech.class, String.class, Integer.TYPE, Bundle.class, String.class });
  }
  
  /**
   * Links the run site once into slot 3 from the bootstrap and run handles; only LinkageError is
   * caught because Linkage.site rethrows Errors and wraps every other throwable in
   * BootstrapMethodError, which is itself a LinkageError.
   */
  private static Integer invokeRun(TextToSpeech$3 instance, ITextToSpeechService service)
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
      // invokeExact needs the static types to match runSiteType exactly, which is why the result
      // is cast to Integer and the receiver is typed TextToSpeech$3.
      return (Integer)((CallSite)link.get()).getTarget().invokeExact(instance, service);
    }
    catch (Throwable t)
    {
      // pass rethrows whatever the target threw, including a RemoteException from playAudio,
      // unchanged; the throw keyword is only there because pass never returns normally.
      throw Linkage.pass(t);
    }
  }
  
  private static MethodType runSiteType()
  {
    return MethodType.methodType(Integer.class, new Class[] { TextToSpeech$3.class, ITextToSpeechService.class });
  }
  
  private static MethodHandle runHandle()
  {
    Linkage link = Linkage.cells.get(4);
    if (link == null) {
      try
      {
        link = Linkage.keep(4, MethodHandles.lookup().findSpecial(TextToSpeech$3.class, "$$robo$$android_speech_tts_TextToSpeech_3$run", 
          runMethodType(), TextToSpeech$3.class), null);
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
   * Unlike the run and constructor sites, this one uses bootstrapInit with the three-parameter
   * bootstrap type and no target handle, and caches the site in slot 5.
   */
  private static Object invokeInitializing(TextToSpeech$3 instance)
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
    return MethodType.methodType(Object.class, new Class[] { TextToSpeech$3.class });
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
     * compareAndSet installs the new entry only while the slot is empty, and the slot's current
     * content is returned, so if two threads link at once both use whichever result was stored
     * first.
     */
    static Linkage keep(int link, Object value, LinkageError error)
    {
      cells.compareAndSet(link, null, new Linkage(value, error));
      
      return cells.get(link);
    }
    
    /**
     * A cached error is thrown on every use instead of retrying the link.
     */
    Object get()
    {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }
    
    /**
     * cell[2] is the expected site type; for run, cell is lookup, "run", runSiteType(),
     * runHandle(), 0, and the returned site's target type must equal runSiteType() or
     * WrongMethodTypeException is thrown and wrapped.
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
     * Later checks override earlier ones; e.g. a NoSuchMethodException without a cause becomes a
     * NoSuchMethodError whose cause is that exception, while a cause that is already a
     * LinkageError is returned as is.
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
  
  TextToSpeech$3(TextToSpeech tts, String earcon, int queueMode, Bundle params, String utteranceId)
  {
    // The fields are assigned before the initializing and constructor sites run, so both receive
    // an instance whose fields are already populated.
    this.tts = tts;this.earcon = earcon;this.queueMode = queueMode;this.params = params;this.utteranceId = utteranceId;$$robo$init();invokeConstructor(this, tts, earcon, queueMode, params, utteranceId);
  }
  
  @Override
  public Integer run(ITextToSpeechService service)
    throws RemoteException
  {
    // Routing through invokeRun sends the call through the linked run site, which reaches the
    // earcon lookup body via runHandle.
    return invokeRun(this, service);
  }
  
  /**
   * Leaves every field at its default value and only fills __robo_data__.
   */
  public TextToSpeech$3()
  {
    $$robo$init();
  }
  
  protected void $$robo$init()
  {
    // The null check makes repeated calls from both constructors fill the data only once.
    if (this.__robo_data__ == null) {
      this.__robo_data__ = invokeInitializing(this);
    }
  }
  
  public Object $$robo$getData()
  {
    return this.__robo_data__;
  }
  
  /**
   * Links the constructor site into slot 0 on first use, then invokes it with the receiver and the
   * same five arguments the constructor received.
   */
  private static void invokeConstructor(TextToSpeech$3 instance, TextToSpeech tts, String earcon, int queueMode, Bundle params, String utteranceId)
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
      ((CallSite)link.get()).getTarget().invokeExact(instance, tts, earcon, queueMode, params, utteranceId);
    }
    catch (Throwable t)
    {
      throw Linkage.pass(t);
    }
  }
}
