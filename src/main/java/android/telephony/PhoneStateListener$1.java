/*
 * Provides the Handler that carries telephony events to a PhoneStateListener, turning each Message
 * into a call on the listener held in owner, in a form Robolectric can intercept. The public
 * handleMessage and the two-argument constructor do not run their bodies directly: each goes
 * through a call site that the InvokeDynamicSupport bootstrap builds around a handle for a private
 * $$robo$$ method. That method's switch picks the callback from msg.what and unpacks arg1, arg2 or
 * obj. Sites, handles and linking errors are cached in the static Linkage.cells slots shared by
 * all instances, each resolved at most once, and the instance data is set up before the
 * constructor body is dispatched.
 */
package android.telephony;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class PhoneStateListener$1
  extends Handler
  implements ShadowedObject
{
  /**
   * Only sets up the instance data: it sets no looper argument and leaves owner null.
   */
  public PhoneStateListener$1()
  {
    $$robo$init();
  }

  /**
   * Empty body; the Looper and listener are already used by the constructor before this runs.
   */
  private void $$robo$$android_telephony_PhoneStateListener_1$__constructor__(PhoneStateListener listener, Looper looper)
  {
  }

  private void __constructor__(PhoneStateListener listener, Looper looper)
  {
    $$robo$$android_telephony_PhoneStateListener_1$__constructor__(listener, looper);
  }

  /**
   * super(looper) must come first, binding message delivery to that looper; owner is then set
   * before the constructor body is dispatched, so it is already available when that body runs.
   */
  PhoneStateListener$1(PhoneStateListener listener, Looper looper)
  {
    super(looper);
    owner = listener;
    $$robo$init();
    callConstructor(this, listener, looper);
  }

  // Dispatches each event type to the matching listener callback.
  private final void $$robo$$android_telephony_PhoneStateListener_1$handleMessage(Message msg)
  {
    switch (msg.what) {
      case PhoneStateListener.LISTEN_SERVICE_STATE:
        owner.onServiceStateChanged((ServiceState) msg.obj);
        break;
      case PhoneStateListener.LISTEN_SIGNAL_STRENGTH:
        owner.onSignalStrengthChanged(msg.arg1);
        break;
      case PhoneStateListener.LISTEN_MESSAGE_WAITING_INDICATOR:
        owner.onMessageWaitingIndicatorChanged(msg.arg1 != 0);
        break;
      case PhoneStateListener.LISTEN_CALL_FORWARDING_INDICATOR:
        owner.onCallForwardingIndicatorChanged(msg.arg1 != 0);
        break;
      case PhoneStateListener.LISTEN_CELL_LOCATION:
        owner.onCellLocationChanged((CellLocation) msg.obj);
        break;
      case PhoneStateListener.LISTEN_CALL_STATE:
        owner.onCallStateChanged(msg.arg1, (String) msg.obj);
        break;
      case PhoneStateListener.LISTEN_DATA_CONNECTION_STATE:
        // Both the two-argument and one-argument callbacks run, in that order, so a listener
        // overriding either one still receives the state; arg2 reaches only the first.
        owner.onDataConnectionStateChanged(msg.arg1, msg.arg2);
        owner.onDataConnectionStateChanged(msg.arg1);
        break;
      case PhoneStateListener.LISTEN_DATA_ACTIVITY:
        owner.onDataActivity(msg.arg1);
        break;
      case PhoneStateListener.LISTEN_SIGNAL_STRENGTHS:
        owner.onSignalStrengthsChanged((SignalStrength) msg.obj);
        break;
      case PhoneStateListener.LISTEN_OTASP_CHANGED:
        owner.onOtaspChanged(msg.arg1);
        break;
      case PhoneStateListener.LISTEN_CELL_INFO:
        owner.onCellInfoChanged((List) msg.obj);
        break;
      case PhoneStateListener.LISTEN_PRECISE_CALL_STATE:
        owner.onPreciseCallStateChanged((PreciseCallState) msg.obj);
        break;
      case PhoneStateListener.LISTEN_PRECISE_DATA_CONNECTION_STATE:
        owner.onPreciseDataConnectionStateChanged((PreciseDataConnectionState) msg.obj);
        break;
      case PhoneStateListener.LISTEN_DATA_CONNECTION_REAL_TIME_INFO:
        owner.onDataConnectionRealTimeInfoChanged((DataConnectionRealTimeInfo) msg.obj);
        break;
      case PhoneStateListener.LISTEN_VOLTE_STATE:
        owner.onVoLteServiceStateChanged((VoLteServiceState) msg.obj);
        break;
      case PhoneStateListener.LISTEN_OEM_HOOK_RAW_EVENT:
        owner.onOemHookRawEvent((byte[]) msg.obj);
        break;
      case PhoneStateListener.LISTEN_CARRIER_NETWORK_CHANGE:
        owner.onCarrierNetworkChange((Boolean) msg.obj);
        break;
      default:
        break;
    }
  }

  public transient Object __robo_data__;
  /**
   * The listener every dispatched event goes to; only the two-argument constructor assigns it.
   */
  PhoneStateListener owner;
  protected void $$robo$init()
  {
    // Only the first call creates the data; later calls keep the value already stored.
    if (__robo_data__ == null)
      __robo_data__ = initializingSite(this);

  }

  public Object $$robo$getData() { return __robo_data__; }

  /**
   * Slot 0 caches the constructor call site, linked on the first call from the bootstrap handle
   * (slot 1) and the constructor handle (slot 2); a linking error is cached and thrown again on
   * each later call.
   */
  private static void callConstructor(PhoneStateListener$1 instance, PhoneStateListener listener, Looper looper)
  {
    CallSite callSite;
    {
      Linkage linkage = Linkage.cells.get(0);
      if (linkage == null) try {
        linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
      }
      catch (LinkageError error) {
        linkage = Linkage.keep(0, null, error);
      }
      callSite = (CallSite)linkage.get();
    }
    // invokeExact needs the instance, listener and looper to match constructorSiteType exactly;
    // Linkage.pass rethrows the target's throwable without wrapping it.
    try { callSite.getTarget().invokeExact(instance, listener, looper); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  /**
   * Slot 1 caches the static InvokeDynamicSupport.bootstrap handle used by the constructor and
   * handleMessage sites; a lookup failure is turned into a LinkageError and cached.
   */
  private static MethodHandle bootstrapHandle()
  {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) try {
      linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
    } catch (ReflectiveOperationException exception) {
      linkage = Linkage.keep(1, null, Linkage.failure(exception)); 
    }catch (LinkageError error) {
      linkage = Linkage.keep(1, null, error);
    }
    return (MethodHandle)linkage.get();
  }

  private static MethodType bootstrapType()
  {
    // Matches the arguments passed to Linkage.site: lookup, name, site type, implementation handle
    // and an int that is always 0 here.
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE });
  }

  private static MethodType constructorSiteType()
  {
    // The receiver is an explicit first parameter because the site is invoked from a static
    // helper.
    return MethodType.methodType(Void.TYPE, new Class[] { PhoneStateListener$1.class, PhoneStateListener.class, Looper.class });
  }

  private static MethodHandle constructorHandle()
  {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) try {
      // findSpecial with this class as caller binds the private method without virtual dispatch;
      // the returned handle adds the receiver as its first parameter.
      MethodHandle handle = MethodHandles.lookup().findSpecial(PhoneStateListener$1.class, "$$robo$$android_telephony_PhoneStateListener_1$__constructor__", constructorType(), PhoneStateListener$1.class);

      linkage = Linkage.keep(2, handle, null);
    } catch (ReflectiveOperationException exception) {
      linkage = Linkage.keep(2, null, Linkage.failure(exception)); 
    }catch (LinkageError error) {
      linkage = Linkage.keep(2, null, error);
    }
    return (MethodHandle)linkage.get();
  }

  private static MethodType constructorType()
  {
    return MethodType.methodType(Void.TYPE, new Class[] { PhoneStateListener.class, Looper.class });
  }

  public void handleMessage(Message msg)
  {
    callHandleMessage(this, msg);
  }

  /**
   * Slots 3 and 4 hold this method's call site and implementation handle, using the same lazy,
   * cache-the-error pattern as callConstructor.
   */
  private static void callHandleMessage(PhoneStateListener$1 instance, Message msg)
  {
    CallSite callSite;
    {
      Linkage linkage = Linkage.cells.get(3);
      if (linkage == null) try {
        linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "handleMessage", handleMessageSiteType(), handleMessageHandle(), 0), null);
      }
      catch (LinkageError error) {
        linkage = Linkage.keep(3, null, error);
      }
      callSite = (CallSite)linkage.get();
    }
    try { callSite.getTarget().invokeExact(instance, msg); } catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static MethodType handleMessageSiteType()
  {
    return MethodType.methodType(Void.TYPE, new Class[] { PhoneStateListener$1.class, Message.class });
  }

  private static MethodHandle handleMessageHandle()
  {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) try {
      MethodHandle handle = MethodHandles.lookup().findSpecial(PhoneStateListener$1.class, "$$robo$$android_telephony_PhoneStateListener_1$handleMessage", handleMessageType(), PhoneStateListener$1.class);

      linkage = Linkage.keep(4, handle, null);
    } catch (ReflectiveOperationException exception) {
      linkage = Linkage.keep(4, null, Linkage.failure(exception)); 
    }catch (LinkageError error) {
      linkage = Linkage.keep(4, null, error);
    }
    return (MethodHandle)linkage.get();
  }

  private static MethodType handleMessageType()
  {
    return MethodType.methodType(Void.TYPE, new Class[] { Message.class });
  }

  /**
   * Slot 5 caches a site linked through bootstrapInit (slot 6) with only lookup, name and type;
   * its target returns the object stored in __robo_data__.
   */
  private static Object initializingSite(PhoneStateListener$1 instance)
  {
    CallSite callSite;
    {
      Linkage linkage = Linkage.cells.get(5);
      if (linkage == null) try {
        linkage = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
      }
      catch (LinkageError error) {
        linkage = Linkage.keep(5, null, error);
      }
      callSite = (CallSite)linkage.get();
    }
    try { return (Object)callSite.getTarget().invokeExact(instance); }
    catch (Throwable t) { throw Linkage.pass(t); }
  }

  private static MethodHandle bootstrapInitHandle()
  {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) try {
      linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
    } catch (ReflectiveOperationException exception) {
      linkage = Linkage.keep(6, null, Linkage.failure(exception)); 
    }catch (LinkageError error) {
      linkage = Linkage.keep(6, null, error);
    }
    return (MethodHandle)linkage.get();
  }

  private static MethodType bootstrapInitType()
  {
    // Three parameters only, since this site has no implementation handle or int argument.
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }

  private static MethodType initializingType()
  {
    return MethodType.methodType(Object.class, new Class[] { PhoneStateListener$1.class });
  }

  // Caches each linked call site or handle, or the error that linking it raised, per slot.
  private static final class Linkage
  {
    /**
     * Seven slots: 0 and 3 are member call sites, 1 and 6 bootstrap handles, 2 and 4
     * implementation handles, 5 the initializing site.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet keeps only the first stored Linkage; a thread that loses the race gets the
     * winner back, so all callers share one site or one error.
     */
    static Linkage keep(int index, Object value, LinkageError error)
    {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index); }

    Object get() {
      // A cached error is thrown on every call, so a failed link is never retried.
      if (this.error != null) throw this.error;
      return this.value;
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) throw new ClassCastException();
        // args[2] is the requested site type; a site whose target has any other type is rejected
        // before caching.
        if (!((CallSite)result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
        return result;
      } catch (Error error) {
        throw error;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Requires a bootstrap with at least two parameters, the first a Lookup, and converts its
     * result to the class in args[2] through an identity handle.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        MethodType type = bootstrap.type();
        if ((type.parameterCount() < 2) || (type.parameterType(0) != MethodHandles.Lookup.class)) throw new BootstrapMethodError();
        MethodHandle identity = MethodHandles.identity((Class<?>)args[2]);
        return identity.invoke(bootstrap.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * For example, an IllegalAccessException with no cause becomes an IllegalAccessError whose
     * cause is that exception; a cause that is already a LinkageError is returned unchanged.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if ((e.getCause() instanceof LinkageError)) return (LinkageError)e.getCause();
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if ((e instanceof IllegalAccessException)) error = new IllegalAccessError(e.getMessage());
      if ((e instanceof NoSuchMethodException)) error = new NoSuchMethodError(e.getMessage());
      if ((e instanceof NoSuchFieldException)) error = new NoSuchFieldError(e.getMessage());
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    // Rethrows any throwable unchanged, checked or not.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
