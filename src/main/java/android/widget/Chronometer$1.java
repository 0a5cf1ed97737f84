/*
 * A Handler bound to a Chronometer that, while the chronometer is running, refreshes its text,
 * calls its tick dispatch and queues the next tick message one second later. The constructor and
 * handleMessage don't run that logic inline. Each calls a static site method that links a CallSite
 * through InvokeDynamicSupport.bootstrap on first use, hands it a special handle to the matching
 * private $$robo$$ body, and then invokes that site's target. Every linked site, looked-up handle
 * or linkage error is cached in one slot of Linkage$.cells, so later calls reuse it and a failed
 * link fails the same way each time. $$robo$init fills __robo_data__ through a separate
 * bootstrapInit site before the constructor site is invoked.
 */
package android.widget;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class Chronometer$1 extends Handler implements ShadowedObject
{
    /**
     * Read on every tick: its mRunning flag decides whether ticking goes on, and its display is
     * refreshed. Only the one-argument constructor assigns it.
     */
    Chronometer chronometer;

    /**
     * Constructor body reached through site$0. It does nothing, because the constructor has
     * already stored the chronometer field by the time the site is invoked.
     */
    private void $$robo$$android_widget_Chronometer_1$__constructor__(Chronometer chronometer) {
      
    }

    /**
     * Tick body, reached through site$1 when the linked target calls it. Example: with mRunning
     * true at an elapsed time of 5000 ms, the text is updated for 5000, dispatchChronometerTick
     * runs and a TICK_WHAT message is queued for about 6000. Once mRunning is false, nothing is
     * queued and the chain of ticks ends.
     */
    private final void $$robo$$android_widget_Chronometer_1$handleMessage(final Message m) {
      
      // Update the text and reschedule the next tick once a second while running.
      if (chronometer.mRunning) {
        // The clock is read when the message is handled, not when it was posted, so the text shows
        // the actual handling time.
        chronometer.updateText(SystemClock.elapsedRealtime());
        chronometer.dispatchChronometerTick();
        // Message.obtain targets this handler, so the next tick returns here. The 1000 ms delay
        // counts from now, so any lag in handling adds to the interval instead of being made up.
        sendMessageDelayed(Message.obtain(this, Chronometer.TICK_WHAT), 1000);
      }
    }

    private void __constructor__(Chronometer chronometer) {
      $$robo$$android_widget_Chronometer_1$__constructor__(chronometer);
    }

    /**
     * Order matters. The field is set first, then $$robo$init fills __robo_data__, and only then
     * does site$0 invoke the linked constructor target.
     */
    Chronometer$1(Chronometer chronometer) {
      super();
      this.chronometer = chronometer;
      $$robo$init();
      site$0(this, chronometer);
    }

    /**
     * Every delivered message goes through site$1 whatever its what code, and the body does not
     * check that code.
     */
    @Override
    public void handleMessage(Message message) {
      site$1(this, message);
    }

    /**
     * Runs only $$robo$init: chronometer stays null and the constructor site is never invoked.
     */
    public Chronometer$1() {
      super();
      $$robo$init();
    }

  /**
   * Per-instance value returned by the bootstrapInit site. Being transient, Java serialization
   * skips it.
   */
  public transient Object __robo_data__;

  /**
   * The null check turns repeat calls into no-ops, so the init site runs at most once per instance
   * as long as it returned non-null.
   */
  @Override
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = site$2(this);
    }
  }
  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  // Links the call site on first use and caches it, or the linkage error.
  private static void site$0(Chronometer$1 instance, Chronometer chronometer)
  {
    Linkage$ linkage$;
    // Slot 0 holds the constructor site. Two threads may both find it empty and link at once, and
    // keep hands both of them whichever result was stored first.
    if ((linkage$ = Linkage$.cells.get(0)) == null) {
      try {
        // Linking here also resolves slot 1 (the bootstrap handle) and slot 2 (the body handle).
        // The trailing 0 is passed to the bootstrap as its int argument.
        linkage$ = Linkage$.keep(0, Linkage$.site(bootstrap(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
      } catch (LinkageError linkageError) {
        // A failed link is stored like a success, so every later call rethrows the same error
        // without retrying.
        linkage$ = Linkage$.keep(0, null, linkageError);
      }
    }
    // invokeExact needs the call's static types to match the target type exactly, which site()
    // already checked against constructorSiteType. get() throws the cached error instead when
    // linking failed.
    try {
      ((CallSite) (Object) linkage$.get()).getTarget().invokeExact(instance, chronometer);
    } catch (Throwable throwable) {
      // Throwables from the target, checked ones included, reach the caller unwrapped. The throw
      // only ends the branch, since pass never returns normally.
      throw Linkage$.pass(throwable);
    }
  }

  /**
   * Looks up InvokeDynamicSupport.bootstrap once and caches it in slot 1. Reflective failures are
   * turned into LinkageErrors by failure, so they can be cached and thrown like the JVM's own link
   * errors.
   */
  private static MethodHandle bootstrap()
  {
    Linkage$ linkage$;
    if ((linkage$ = Linkage$.cells.get(1)) == null) {
      try {
        linkage$ = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage$ = Linkage$.keep(1, null, Linkage$.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        linkage$ = Linkage$.keep(1, null, linkageError);
      }
    }
    return (MethodHandle) linkage$.get();
  }

  /**
   * The signature (Lookup, String, MethodType, MethodHandle, int)CallSite must match the static
   * method exactly, or findStatic fails.
   */
  private static MethodType bootstrapType()
  {
    Class<?>[] parameters = new Class[5];
    parameters[0] = MethodHandles.Lookup.class;
    parameters[1] = String.class;
    parameters[2] = MethodType.class;
    parameters[3] = MethodHandle.class;
    parameters[4] = int.class;
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorSiteType()
  {
    Class<?>[] parameters = new Class[2];
    parameters[0] = Chronometer$1.class;
    parameters[1] = Chronometer.class;
    return MethodType.methodType(Void.TYPE, parameters);
  }

  /**
   * findSpecial with this class as caller binds to this class's private body with no virtual
   * dispatch. The result is cached in slot 2.
   */
  private static MethodHandle constructorHandle()
  {
    Linkage$ linkage$;
    if ((linkage$ = Linkage$.cells.get(2)) == null) {
      try {
        linkage$ = Linkage$.keep(2, MethodHandles.lookup().findSpecial(Chronometer$1.class, "$$robo$$android_widget_Chronometer_1$__constructor__", constructorType(), Chronometer$1.class), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage$ = Linkage$.keep(2, null, Linkage$.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        linkage$ = Linkage$.keep(2, null, linkageError);
      }
    }
    return (MethodHandle) linkage$.get();
  }

  /**
   * Lists only Chronometer. findSpecial prepends the receiver, so the handle's type becomes
   * (Chronometer$1, Chronometer)void, which equals constructorSiteType.
   */
  private static MethodType constructorType()
  {
    Class<?>[] parameters = new Class[1];
    parameters[0] = Chronometer.class;
    return MethodType.methodType(Void.TYPE, parameters);
  }

  /**
   * Same scheme as site$0, with slot 3 for the site and slot 4 for the handle to the private tick
   * body.
   */
  private static void site$1(Chronometer$1 instance, Message message)
  {
    Linkage$ linkage$;
    if ((linkage$ = Linkage$.cells.get(3)) == null) {
      try {
        linkage$ = Linkage$.keep(3, Linkage$.site(bootstrap(), MethodHandles.lookup(), "handleMessage", handleMessageSiteType(), handleMessageHandle(), 0), null);
      } catch (LinkageError linkageError) {
        linkage$ = Linkage$.keep(3, null, linkageError);
      }
    }
    try {
      ((CallSite) (Object) linkage$.get()).getTarget().invokeExact(instance, message);
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    }
  }

  private static MethodType handleMessageSiteType()
  {
    Class<?>[] parameters = new Class[2];
    parameters[0] = Chronometer$1.class;
    parameters[1] = Message.class;
    return MethodType.methodType(Void.TYPE, parameters);
  }

  private static MethodHandle handleMessageHandle()
  {
    Linkage$ linkage$;
    if ((linkage$ = Linkage$.cells.get(4)) == null) {
      try {
        linkage$ = Linkage$.keep(4, MethodHandles.lookup().findSpecial(Chronometer$1.class, "$$robo$$android_widget_Chronometer_1$handleMessage", handleMessageType(), Chronometer$1.class), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage$ = Linkage$.keep(4, null, Linkage$.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        linkage$ = Linkage$.keep(4, null, linkageError);
      }
    }
    return (MethodHandle) linkage$.get();
  }

  private static MethodType handleMessageType()
  {
    Class<?>[] parameters = new Class[1];
    parameters[0] = Message.class;
    return MethodType.methodType(Void.TYPE, parameters);
  }

  /**
   * Uses bootstrapInit with only lookup, name and type, so there is no body handle and no int
   * argument. Slot 5 holds the site and slot 6 holds the bootstrapInit handle.
   */
  private static Object site$2(Chronometer$1 instance)
  {
    Linkage$ linkage$;
    if ((linkage$ = Linkage$.cells.get(5)) == null) {
      try {
        linkage$ = Linkage$.keep(5, Linkage$.site(initBootstrap(), MethodHandles.lookup(), "initializing", initSiteType()), null);
      } catch (LinkageError linkageError) {
        linkage$ = Linkage$.keep(5, null, linkageError);
      }
    }
    try {
      // The return type Object matches initSiteType exactly, so invokeExact needs no cast here.
      return ((CallSite) (Object) linkage$.get()).getTarget().invokeExact(instance);
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    }
  }

  private static MethodHandle initBootstrap()
  {
    Linkage$ linkage$;
    if ((linkage$ = Linkage$.cells.get(6)) == null) {
      try {
        linkage$ = Linkage$.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        linkage$ = Linkage$.keep(6, null, Linkage$.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        linkage$ = Linkage$.keep(6, null, linkageError);
      }
    }
    return (MethodHandle) linkage$.get();
  }

  private static MethodType initBootstrapType()
  {
    Class<?>[] parameters = new Class[3];
    parameters[0] = MethodHandles.Lookup.class;
    parameters[1] = String.class;
    parameters[2] = MethodType.class;
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initSiteType()
  {
    Class<?>[] parameters = new Class[1];
    parameters[0] = Chronometer$1.class;
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Each cell is written only through keep and then holds either a value or an error. It is never
   * replaced afterwards.
   */
  private static final class Linkage$
  {
    static final AtomicReferenceArray<Linkage$> cells;
    final Object value;
    final LinkageError error;

    static 
    {
      // Seven slots cover indices 0 to 6: two forwarded methods each need a site and a handle,
      // plus the bootstrap, the init site and bootstrapInit.
      cells = new AtomicReferenceArray<Linkage$>(7);
    }

    Linkage$(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    // Stores the first result for a cell; later calls keep the one already stored.
    static Linkage$ keep(int i, Object value, LinkageError error)
    {
      Linkage$.cells.compareAndSet(i, null, new Linkage$(value, error));
      return Linkage$.cells.get(i);
    }

    Object get()
    {
      // Throwing the stored error here makes every use of a failed slot fail identically.
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Invokes the bootstrap and accepts the result only if it is a CallSite whose target type
     * equals args[2], the expected site type. Errors pass through unchanged. The
     * ClassCastException, the WrongMethodTypeException and any other throwable are wrapped in
     * BootstrapMethodError, which is a LinkageError, so callers can cache it.
     */
    static Object site(MethodHandle bootstrapMethod, Object... args)
    {
      try {
        Object value;
        if (!((value = bootstrapMethod.invokeWithArguments(args)) instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) value).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return value;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static Object constant(MethodHandle bootstrapMethod, Object... args)
    {
      try {
        if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrapMethod.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    // Maps a reflective lookup failure to the matching linkage error.
    static LinkageError failure(ReflectiveOperationException reflectiveOperationException)
    {
      // A cause that is already a LinkageError is returned as is. Otherwise the exception's type
      // picks the error (NoSuchMethodException becomes NoSuchMethodError, for example), and any
      // unmatched type becomes IncompatibleClassChangeError.
      if (reflectiveOperationException.getCause() instanceof LinkageError) {
        return (LinkageError) reflectiveOperationException.getCause();
      }
      LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
      if (reflectiveOperationException instanceof IllegalAccessException) {
        linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
      }
      if (reflectiveOperationException instanceof NoSuchMethodException) {
        linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
      }
      if (reflectiveOperationException instanceof NoSuchFieldException) {
        linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
      }
      // The cause is the exception's own cause when there is one, and the exception itself
      // otherwise, so the original report stays reachable.
      linkageError.initCause(reflectiveOperationException.getCause() != null ? reflectiveOperationException.getCause() : reflectiveOperationException);
      return linkageError;
    }

    // Rethrows any throwable unchanged, checked or not.
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T
    {
      // T is inferred as RuntimeException at the calls, so the unchecked cast lets checked
      // throwables out without a throws clause. The return type only lets callers write throw
      // pass(...).
      throw (T) throwable;
    }
  }
}
