/*
 * Takes connection-service messages on a Looper and turns each message code into one call on the
 * owning ConnectionService, unpacking the message fields or SomeArgs bundle each code carries. A
 * create-connection request that arrives before that service reports its accounts as initialized
 * is not run; it is wrapped in a ConnectionService$2$1 and added to the service's
 * pre-initialization request list. handleMessage does not hold the switch itself: it goes through
 * a call site that Robolectric's InvokeDynamicSupport links lazily, and the private method holding
 * the switch is that site's default target. Constructor, message and "initializing" call sites,
 * together with their handles, are cached in the nested Linkage$ cells and shared by every
 * instance.
 */
package android.telecom;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.android.internal.os.SomeArgs;
import com.android.internal.telecom.IConnectionServiceAdapter;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Extends android.os.Handler, so each message is delivered on the thread of the Looper given to
 * the constructor.
 */
public class ConnectionService$2 extends Handler implements ShadowedObject {

    public transient Object __robo_data__;

    /**
     * Owning service; every message branch reads or calls through it.
     */
    ConnectionService connectionService;

    private void $$robo$$android_telecom_ConnectionService_2$__constructor__(ConnectionService service, Looper looper) {
    }

  private void __constructor__(ConnectionService service, Looper looper) {
    $$robo$$android_telecom_ConnectionService_2$__constructor__(service, looper);
  }

  /**
   * super(looper) must come first, as Java requires; it fixes the thread on which handleMessage
   * runs.
   */
  ConnectionService$2(ConnectionService service, Looper looper) {
    super(looper);
    this.connectionService = service;
    this.$$robo$init();
    // The "__constructor__" call site receives the same service and looper, after the field is set
    // and the Robolectric data is initialized.
    site$0(this, service, looper);
  }

    /**
     * Body of handleMessage, reached through the call site in cell 3. A message code that matches
     * no case is ignored without error.
     */
    private final void $$robo$$android_telecom_ConnectionService_2$handleMessage(Message msg) {
        String callId;
        switch (msg.what) {
            case ConnectionService.MSG_ADD_CONNECTION_SERVICE_ADAPTER:
                // Registers the adapter carried in msg.obj first, then notifies the service that
                // an adapter is attached.
                this.connectionService.mAdapter.addAdapter((IConnectionServiceAdapter) msg.obj);
                this.connectionService.onAdapterAttached();
                break;
            case ConnectionService.MSG_CREATE_CONNECTION:
                SomeArgs args = (SomeArgs) msg.obj;
                try {
                    PhoneAccountHandle connectionManagerPhoneAccount = (PhoneAccountHandle) args.arg1;
                    String id = (String) args.arg2;
                    ConnectionRequest request = (ConnectionRequest) args.arg3;
                    // Integer flags are decoded by testing for 1. For example, argi1 = 1 gives
                    // isIncoming true, while 0 or any other value gives false.
                    boolean isIncoming = args.argi1 == 1;
                    boolean isUnknown = args.argi2 == 1;
                    // While accounts are not yet initialized, the request is wrapped in a Runnable
                    // holding the same five values plus this handler, rather than run now.
                    if (!this.connectionService.mAreAccountsInitialized) {
                        Log.d(this, "Enqueueing pre-init request %s", id);
                        this.connectionService.mPreInitializationConnectionRequests.add(new ConnectionService$2$1(this, connectionManagerPhoneAccount, id, request, isIncoming, isUnknown));
                    } else {
                        this.connectionService.createConnection(connectionManagerPhoneAccount, id, request, isIncoming, isUnknown);
                    }
                    // Leaving through break still runs the finally block, so the SomeArgs bundle
                    // is recycled whichever branch is taken.
                    break;
                } finally {
                    // Recycling happens after the five values are copied into locals, so nothing
                    // reads the bundle after it is released.
                    args.recycle();
                }
            case ConnectionService.MSG_ABORT:
                this.connectionService.abort((String) msg.obj);
                break;
            case ConnectionService.MSG_ANSWER:
                this.connectionService.answer((String) msg.obj);
                break;
            case ConnectionService.MSG_ANSWER_VIDEO:
                SomeArgs args2 = (SomeArgs) msg.obj;
                try {
                    // The video state is read from argi1 as a raw int, and the call id from arg1.
                    this.connectionService.answerVideo((String) args2.arg1, args2.argi1);
                    break;
                } finally {
                    args2.recycle();
                }
            case ConnectionService.MSG_MERGE_CONFERENCE:
                this.connectionService.mergeConference((String) msg.obj);
                break;
            case ConnectionService.MSG_SWAP_CONFERENCE:
                this.connectionService.swapConference((String) msg.obj);
                break;
            case ConnectionService.MSG_REJECT:
                this.connectionService.reject((String) msg.obj);
                break;
            case ConnectionService.MSG_DISCONNECT:
                this.connectionService.disconnect((String) msg.obj);
                break;
            case ConnectionService.MSG_HOLD:
                this.connectionService.hold((String) msg.obj);
                break;
            case ConnectionService.MSG_UNHOLD:
                this.connectionService.unhold((String) msg.obj);
                break;
            case ConnectionService.MSG_ON_CALL_AUDIO_STATE_CHANGED:
                SomeArgs args3 = (SomeArgs) msg.obj;
                try {
                    // A new CallAudioState is built from the one in arg2 before the call, and only
                    // then is the bundle recycled in finally.
                    this.connectionService.onCallAudioStateChanged((String) args3.arg1, new CallAudioState((CallAudioState) args3.arg2));
                    break;
                } finally {
                    args3.recycle();
                }
            case ConnectionService.MSG_PLAY_DTMF_TONE:
                // msg.arg1 is narrowed from int to char; for example, 49 becomes '1'.
                this.connectionService.playDtmfTone((String) msg.obj, (char) msg.arg1);
                break;
            case ConnectionService.MSG_STOP_DTMF_TONE:
                this.connectionService.stopDtmfTone((String) msg.obj);
                break;
            case ConnectionService.MSG_CONFERENCE:
                // A conference bundle carries two call ids, arg1 and arg2, passed to conference in
                // that order.
                SomeArgs args4 = (SomeArgs) msg.obj;
                try {
                    String callId1 = (String) args4.arg1;
                    callId = (String) args4.arg2;
                    this.connectionService.conference(callId1, callId);
                    break;
                } finally {
                    args4.recycle();
                }
            case ConnectionService.MSG_SPLIT_FROM_CONFERENCE:
                this.connectionService.splitFromConference((String) msg.obj);
                break;
            case ConnectionService.MSG_ON_POST_DIAL_CONTINUE:
                SomeArgs args5 = (SomeArgs) msg.obj;
                try {
                    callId = (String) args5.arg1;
                    boolean proceed = args5.argi1 == 1;
                    // proceed is true only when argi1 equals 1.
                    this.connectionService.onPostDialContinue((String) args5.arg1, proceed);
                    break;
                } finally {
                    args5.recycle();
                }
            case ConnectionService.MSG_REMOVE_CONNECTION_SERVICE_ADAPTER:
                // Removes the adapter in msg.obj without notifying the service, unlike the add
                // case.
                this.connectionService.mAdapter.removeAdapter((IConnectionServiceAdapter) msg.obj);
                break;
        }
    }

  @Override
  public void handleMessage(Message message) {
    // Every message goes through the cached call site, so the switch runs only when that site's
    // target reaches the private body.
    site$1(this, message);
    return;
  }
  
  /**
   * Leaves connectionService null and creates no Looper-bound handler state beyond what Handler's
   * no-argument constructor sets up.
   */
  public ConnectionService$2() {
    $$robo$init();
  }
  
  protected void $$robo$init() {
    // Initializes the data only once; a later call keeps whatever value is already stored.
    if(__robo_data__ == null) {
      __robo_data__ = site$2(this);
    }
  }
  
  public Object $$robo$getData() {
    return __robo_data__;
  }

  
  /**
   * Links the "__constructor__" site in cell 0 the first time any instance is built. A linking
   * failure is cached and rethrown for every later construction.
   */
  private static void site$0(final ConnectionService$2 __robo_receiver, final ConnectionService service, final Looper looper) {
    Linkage$ linkage = Linkage$.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0), null);
      } catch (LinkageError thrown) {
        linkage = Linkage$.keep(0, null, thrown);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(__robo_receiver, service, looper);
    } catch(Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  /**
   * Finds InvokeDynamicSupport.bootstrap once, in cell 1, for both the constructor and
   * handleMessage sites.
   */
  private static MethodHandle handle$0() {
    Linkage$ linkage = Linkage$.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
      } catch (ReflectiveOperationException thrown) {
        linkage = Linkage$.keep(1, null, Linkage$.failure(thrown));
      } catch (LinkageError thrown) {
        linkage = Linkage$.keep(1, null, thrown);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType type$0() {
    Class<?>[] components = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
    return MethodType.methodType(CallSite.class, components);
  }

  /**
   * Receiver first, then service and looper, returning void; invokeExact in site$0 uses exactly
   * this order.
   */
  private static MethodType type$1() {
    Class<?>[] components = new Class<?>[]{ConnectionService$2.class, ConnectionService.class, Looper.class};
    return MethodType.methodType(Void.TYPE, components);
  }

  private static MethodHandle handle$1() {
    Linkage$ linkage = Linkage$.cells.get(2);
    if (linkage == null) {
      try {
        // findSpecial adds the receiver as the leading parameter, so the two-parameter type$2
        // turns into type$1.
        linkage = Linkage$.keep(2, MethodHandles.lookup().findSpecial(ConnectionService$2.class, "$$robo$$android_telecom_ConnectionService_2$__constructor__", type$2(), ConnectionService$2.class), null);
      } catch (ReflectiveOperationException thrown) {
        linkage = Linkage$.keep(2, null, Linkage$.failure(thrown));
      } catch (LinkageError thrown) {
        linkage = Linkage$.keep(2, null, thrown);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType type$2() {
    Class<?>[] components = new Class<?>[]{ConnectionService.class, Looper.class};
    return MethodType.methodType(Void.TYPE, components);
  }

  /**
   * Links "handleMessage" in cell 3 through the shared bootstrap handle and the target from cell
   * 4, then calls it with the receiver and the message.
   */
  private static void site$1(final ConnectionService$2 __robo_receiver, final Message message) {
    Linkage$ linkage = Linkage$.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "handleMessage", type$3(), handle$2(), 0), null);
      } catch (LinkageError thrown) {
        linkage = Linkage$.keep(3, null, thrown);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(__robo_receiver, message);
    } catch(Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  /**
   * Must equal handle$2's type after findSpecial prepends the receiver, or Linkage$.site throws
   * WrongMethodTypeException.
   */
  private static MethodType type$3() {
    Class<?>[] components = new Class<?>[]{ConnectionService$2.class, Message.class};
    return MethodType.methodType(Void.TYPE, components);
  }

  private static MethodHandle handle$2() {
    Linkage$ linkage = Linkage$.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(4, MethodHandles.lookup().findSpecial(ConnectionService$2.class, "$$robo$$android_telecom_ConnectionService_2$handleMessage", type$4(), ConnectionService$2.class), null);
      } catch (ReflectiveOperationException thrown) {
        linkage = Linkage$.keep(4, null, Linkage$.failure(thrown));
      } catch (LinkageError thrown) {
        linkage = Linkage$.keep(4, null, thrown);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType type$4() {
    Class<?>[] components = new Class<?>[]{Message.class};
    return MethodType.methodType(Void.TYPE, components);
  }

  /**
   * Links "initializing" in cell 5 through bootstrapInit and returns the object that $$robo$init
   * stores.
   */
  private static Object site$2(final ConnectionService$2 __robo_receiver) {
    Linkage$ linkage = Linkage$.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(5, Linkage$.site(handle$3(), MethodHandles.lookup(), "initializing", type$6()), null);
      } catch (LinkageError thrown) {
        linkage = Linkage$.keep(5, null, thrown);
      }
    }
    try {
      return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(__robo_receiver);
    } catch(Throwable t) {
      throw Linkage$.pass(t);
    }
  }

  /**
   * Resolves InvokeDynamicSupport.bootstrapInit once, in cell 6; a reflective failure is first
   * turned into a LinkageError by failure.
   */
  private static MethodHandle handle$3() {
    Linkage$ linkage = Linkage$.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$5()), null);
      } catch (ReflectiveOperationException thrown) {
        linkage = Linkage$.keep(6, null, Linkage$.failure(thrown));
      } catch (LinkageError thrown) {
        linkage = Linkage$.keep(6, null, thrown);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType type$5() {
    Class<?>[] components = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, components);
  }

  /**
   * One receiver parameter returning Object, matching the cast in site$2.
   */
  private static MethodType type$6() {
    Class<?>[] components = new Class<?>[]{ConnectionService$2.class};
    return MethodType.methodType(Object.class, components);
  }

  // Caches lazily linked call sites and method handles, or the error raised while linking them.
  private static final class Linkage$ {

      /**
       * Static, so all handler instances share these seven cells and link each site only once per
       * class.
       */
      static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);

      final Object value;

      final LinkageError error;

      Linkage$(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
      }

      static Linkage$ keep(int cell, Object value, LinkageError error) {
        // compareAndSet only replaces null, so concurrent first calls agree on one entry and later
        // keep calls leave it unchanged.
        cells.compareAndSet(cell, null, new Linkage$(value, error));
        return cells.get(cell);
      }

      Object get() {
        if (error != null) {
          // Rethrowing the stored error makes a failed cell fail the same way on every call.
          throw error;
        }
        return value;
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
        try {
          // Arguments arrive in bootstrap order: lookup, name, MethodType, then any extra values,
          // such as the target handle and int 0.
          Object callsite = bootstrap.invokeWithArguments(arguments);
          if (!(callsite instanceof CallSite)) throw new ClassCastException();
          // The call site's type must equal the requested MethodType exactly, as the caller uses
          // invokeExact.
          if (!((CallSite) callsite).getTarget().type().equals(arguments[2]))
            throw new WrongMethodTypeException();
          return callsite;
        } catch (Error e) {
          throw e;
        } catch (Throwable t) {
          throw new BootstrapMethodError(t);
        }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
        try {
          if (bootstrap.type().parameterCount() < 2
              || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
            throw new BootstrapMethodError();
          }
          Class<?> constant = (Class<?>) arguments[2];
          return MethodHandles.identity(constant).invoke(bootstrap.invokeWithArguments(arguments));
        } catch (Error e) {
          throw e;
        } catch (Throwable t) {
          throw new BootstrapMethodError(t);
        }
      }

      /**
       * Maps a reflective lookup exception to the matching LinkageError subtype, with
       * IncompatibleClassChangeError as the fallback.
       */
      static LinkageError failure(ReflectiveOperationException e) {
        if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
        LinkageError error = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) {
          error = new IllegalAccessError(e.getMessage());
        }
        if (e instanceof NoSuchMethodException) {
          error = new NoSuchMethodError(e.getMessage());
        }
        if (e instanceof NoSuchFieldException) {
          error = new NoSuchFieldError(e.getMessage());
        }
        // The underlying cause is kept when there is one; otherwise the reflective exception
        // itself becomes the cause.
        error.initCause(e.getCause() == null ? e : e.getCause());
        return error;
      }

      static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
        // The cast is unchecked at runtime, so the original throwable, checked or not, reaches the
        // caller unwrapped.
        throw (T) t;
      }
    }
}
