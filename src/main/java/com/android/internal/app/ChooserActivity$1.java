/*
 * Handles two kinds of ChooserActivity messages: a result from a chooser target service, and a
 * watchdog timeout. Construction, handleMessage and per-instance data setup do not run their
 * bodies directly. Each goes through a static site method, which links a CallSite once through a
 * bootstrap MethodHandle on InvokeDynamicSupport, caches it in a fixed slot of Linkage.cells and
 * then invokes its target. The call sites are built from the private $$robo$$ bodies, which are
 * looked up with findSpecial. The activity field is set before any site runs, and __robo_data__ is
 * filled at most once per instance.
 */
package com.android.internal.app;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ChooserActivity$1
  extends Handler
  implements ShadowedObject
{
  /**
   * Holds whatever the initializing call site returns. It is assigned only while null, so later
   * calls to $$robo$init keep the first value.
   */
  public transient Object __robo_data__;
  /**
   * The activity whose state the handler reads and changes. The one-argument constructor sets it
   * and the no-argument constructor leaves it null.
   */
  ChooserActivity activity;
  
  /**
   * Intentionally empty, because the real constructor has already stored the activity before the
   * constructor call site reaches this body.
   */
  private void $$robo$$com_android_internal_app_ChooserActivity_1$__constructor__(ChooserActivity chooserActivity) {}
  
  /**
   * Reached only through handleMessageSite, and dispatches on message.what.
   */
  private final void $$robo$$com_android_internal_app_ChooserActivity_1$handleMessage(Message message)
  {
    switch (message.what)
    {
    case ChooserActivity.CHOOSER_TARGET_SERVICE_RESULT: 
    {
      // If the activity is destroyed, the result is dropped without unbinding or removing its
      // connection.
      if (activity.isDestroyed()) {
        return;
      }
      ChooserActivity.ServiceResultInfo serviceResultInfo = (ChooserActivity.ServiceResultInfo)message.obj;
      // A connection missing from mServiceConnections was already removed, for example by the
      // watchdog. A late result from it is logged and ignored.
      if (!activity.mServiceConnections.contains(serviceResultInfo.connection))
      {
        Log.w("ChooserActivity", "ChooserTargetServiceConnection " + serviceResultInfo.connection + " returned after being removed from active connections. Have you considered returning results faster?");
        return;
      }
      // A null target list adds nothing, but the connection is still unbound, destroyed and
      // removed below.
      if (serviceResultInfo.resultTargets != null) {
        activity.mChooserListAdapter.addServiceResults(serviceResultInfo.originalTarget, serviceResultInfo.resultTargets);
      }
      // Removal comes after unbinding so that the isEmpty check sees the set without this
      // connection. With two pending connections, the first result leaves one and sends nothing.
      // The second leaves zero, cancels the watchdog and sends voice choices.
      activity.unbindService(serviceResultInfo.connection);
      serviceResultInfo.connection.destroy();
      activity.mServiceConnections.remove(serviceResultInfo.connection);
      if (activity.mServiceConnections.isEmpty())
      {
        // Once every connection has answered, a pending watchdog timeout is cancelled so voice
        // choices are not sent twice.
        activity.mChooserHandler.removeMessages(ChooserActivity.CHOOSER_TARGET_SERVICE_WATCHDOG_TIMEOUT);
        activity.sendVoiceChoicesIfNeeded();
      }
      return;
    }
    // The watchdog timeout unbinds whatever connections remain and sends voice choices without
    // waiting for them.
    case ChooserActivity.CHOOSER_TARGET_SERVICE_WATCHDOG_TIMEOUT: 
      activity.unbindRemainingServices();
      activity.sendVoiceChoicesIfNeeded();
      return;
    default: 
      // Any other what code falls through to Handler's default handling.
      super.handleMessage(message);
      return;
    }
  }
  
  private void __constructor__(ChooserActivity chooserActivity)
  {
    $$robo$$com_android_internal_app_ChooserActivity_1$__constructor__(chooserActivity);
  }
  
  /**
   * The activity is assigned before $$robo$init and the constructor site run, so both see the
   * field already set.
   */
  ChooserActivity$1(ChooserActivity chooserActivity)
  {
    activity = chooserActivity;
    $$robo$init();
    constructorSite(this, chooserActivity);
  }
  
  @Override
  public void handleMessage(Message message)
  {
    // Every message goes through the linked call site instead of calling the private body
    // directly.
    handleMessageSite(this, message);
  }
  
  /**
   * Only initializes the instance data, and never assigns the activity.
   */
  public ChooserActivity$1()
  {
    $$robo$init();
  }
  
  @Override
  protected void $$robo$init()
  {
    // The null check makes initialization idempotent across repeated calls.
    if (__robo_data__ == null) {
      __robo_data__ = initializingSite(this);
    }
  }
  
  @Override
  public Object $$robo$getData()
  {
    return __robo_data__;
  }
  
  /**
   * Uses slot 0. The first caller links the site, and a LinkageError is cached so every later call
   * rethrows the same error.
   */
  private static void constructorSite(ChooserActivity$1 handler, ChooserActivity chooserActivity)
  {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try
      {
        // Linkage.site receives lookup, name, type, handle and 0 as its argument array. It then
        // checks that the target's type equals constructorSiteType, which is arguments[2].
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(0, null, error);
      }
    }
    // invokeExact needs the exact static types (ChooserActivity$1, ChooserActivity)void; if either
    // type differs, a WrongMethodTypeException is thrown. Throwables from the target are rethrown
    // unchanged by pass.
    try
    {
      ((CallSite)linked.get()).getTarget().invokeExact(handler, chooserActivity);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }
  
  /**
   * Slot 1 is shared by the constructor and handleMessage sites. Reflective failures are turned
   * into LinkageErrors so they are cached like the others.
   */
  private static MethodHandle bootstrapHandle()
  {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  private static MethodType bootstrapType()
  {
    // Must match InvokeDynamicSupport.bootstrap: Lookup, name, MethodType, implementation handle
    // and int flag, returning CallSite.
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
    return MethodType.methodType(CallSite.class, parameters);
  }
  
  private static MethodType constructorSiteType()
  {
    Class<?>[] parameters = { ChooserActivity$1.class, ChooserActivity.class };
    return MethodType.methodType(void.class, parameters);
  }
  
  private static MethodHandle constructorHandle()
  {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try
      {
        // findSpecial with this class as caller binds the private body non-virtually and prepends
        // the receiver. The resulting handle type is (ChooserActivity$1, ChooserActivity)void,
        // which equals constructorSiteType.
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ChooserActivity$1.class, "$$robo$$com_android_internal_app_ChooserActivity_1$__constructor__", constructorType(), ChooserActivity$1.class), null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  private static MethodType constructorType()
  {
    Class<?>[] parameters = { ChooserActivity.class };
    return MethodType.methodType(void.class, parameters);
  }
  
  /**
   * Same linking pattern as constructorSite, but using slot 3 and the handleMessage body from slot
   * 4.
   */
  private static void handleMessageSite(ChooserActivity$1 handler, Message message)
  {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "handleMessage", handleMessageSiteType(), handleMessageHandle(), 0), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(3, null, error);
      }
    }
    try
    {
      ((CallSite)linked.get()).getTarget().invokeExact(handler, message);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodType handleMessageSiteType()
  {
    Class<?>[] parameters = { ChooserActivity$1.class, Message.class };
    return MethodType.methodType(void.class, parameters);
  }
  
  private static MethodHandle handleMessageHandle()
  {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try
      {
        // The bound handle has type (ChooserActivity$1, Message)void, matching
        // handleMessageSiteType.
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ChooserActivity$1.class, "$$robo$$com_android_internal_app_ChooserActivity_1$handleMessage", handleMessageType(), ChooserActivity$1.class), null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  private static MethodType handleMessageType()
  {
    Class<?>[] parameters = { Message.class };
    return MethodType.methodType(void.class, parameters);
  }
  
  /**
   * Slot 5 links through bootstrapInit, which takes only lookup, name and type, with no
   * implementation handle.
   */
  private static Object initializingSite(ChooserActivity$1 handler)
  {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingSiteType()), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(5, null, error);
      }
    }
    try
    {
      // The (Object) cast keeps the invokeExact call type at (ChooserActivity$1)Object, which
      // matches initializingSiteType.
      return (Object)((CallSite)linked.get()).getTarget().invokeExact(handler);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodHandle bootstrapInitHandle()
  {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try
      {
        linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }
  
  private static MethodType bootstrapInitType()
  {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, parameters);
  }
  
  private static MethodType initializingSiteType()
  {
    Class<?>[] parameters = { ChooserActivity$1.class };
    return MethodType.methodType(Object.class, parameters);
  }
  
  // Lazily linked call sites and method handles, cached per slot together with any linkage failure.
  private static final class Linkage
  {
    /**
     * There are seven slots, indexed 0 to 6, one for each cached site or handle above. Each slot
     * changes from null at most once.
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
     * Only the first writer wins, and losing racers get the stored entry instead. A failure stored
     * first therefore stays even if a later attempt would succeed.
     */
    static Linkage keep(int cell, Object value, LinkageError error)
    {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }
    
    /**
     * Rethrows the cached error on every call, so a failed link never retries.
     */
    Object get()
    {
      if (error != null) {
        throw error;
      }
      return value;
    }
    
    /**
     * The call site is checked against the requested type before it is returned.
     */
    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        Object made = bootstrap.invokeWithArguments(arguments);
        // The bootstrap result must be a CallSite whose target type equals the requested type in
        // arguments[2].
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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
    
    /**
     * The bootstrap must take at least two parameters with a Lookup first. Its result is passed
     * through an identity handle for the class in arguments[2], which checks or converts it to
     * that type.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        Object made = bootstrap.invokeWithArguments(arguments);
        return MethodHandles.identity((Class)arguments[2]).invoke(made);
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
    
    /**
     * A cause that is already a LinkageError is returned as is. Otherwise the exception type picks
     * the error, and IncompatibleClassChangeError is the default. For example, a
     * NoSuchMethodException without a cause becomes a NoSuchMethodError whose cause is that
     * exception.
     */
    static LinkageError failure(ReflectiveOperationException thrown)
    {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError)thrown.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if ((thrown instanceof IllegalAccessException)) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if ((thrown instanceof NoSuchMethodException)) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if ((thrown instanceof NoSuchFieldException)) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }
    
    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable thrown)
      throws T
    {
      throw (T)thrown;
    }
  }
}
