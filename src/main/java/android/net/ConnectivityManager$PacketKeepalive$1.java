/*
 * Handles keepalive result messages for a ConnectivityManager.PacketKeepalive on a given Looper,
 * turning each result into onStarted, onStopped or onError on its callback. The constructor and
 * handleMessage do not run their bodies directly. Each goes through a CallSite built by an
 * InvokeDynamicSupport bootstrap method, whose target is a MethodHandle on a private method of
 * this class. Handles and call sites are looked up on first use and cached in the seven cells of
 * the nested Linkage class, together with any LinkageError, so later calls reuse them or rethrow
 * the same error. $$robo$init fills __robo_data__ once per instance through a third call site.
 */
package android.net;

import android.os.Handler;
import android.os.Looper;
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

/**
 * Extends Handler so that messages posted to the looper given at construction reach handleMessage
 * on that looper's thread.
 */
public class ConnectivityManager$PacketKeepalive$1 extends Handler implements ShadowedObject
{
  /**
   * Sets only __robo_data__, so packetKeepalive and connectivityManager stay null with this
   * constructor.
   */
  public ConnectivityManager$PacketKeepalive$1()
{
    this.$$robo$init();
  }

  /**
   * Target of the constructor call site; the handle cached in cell 2 points at this method.
   */
  private void $$robo$$android_net_ConnectivityManager_PacketKeepalive_1$__constructor__(ConnectivityManager.PacketKeepalive packetKeepalive, Looper looper, ConnectivityManager connectivityManager) {}
  
  /**
   * Passes the three constructor arguments on unchanged to the method the constructor call site
   * targets.
   */
  private void __constructor__(ConnectivityManager.PacketKeepalive packetKeepalive, Looper looper, ConnectivityManager connectivityManager) {
    $$robo$$android_net_ConnectivityManager_PacketKeepalive_1$__constructor__(packetKeepalive, looper, connectivityManager);
  }
  
  /**
   * Order matters here. super(looper) binds the handler before any message can arrive, and the
   * fields are set before $$robo$init and the call site run. siteConstructor then dispatches the
   * same three arguments through call site 0.
   */
  ConnectivityManager$PacketKeepalive$1(ConnectivityManager.PacketKeepalive packetKeepalive, Looper looper, ConnectivityManager connectivityManager) {
    super(looper);
    this.packetKeepalive = packetKeepalive;
    this.connectivityManager = connectivityManager;
    this.$$robo$init();
    siteConstructor(this, packetKeepalive, looper, connectivityManager);
}

  /**
   * Set only by the three-argument constructor; handleMessage reads the keepalive's mSlot and
   * mCallback and calls its stopLooper.
   */
  ConnectivityManager connectivityManager;
ConnectivityManager.PacketKeepalive packetKeepalive;

  /**
   * Reached only through the call site in siteHandleMessage. A null mSlot means no keepalive has
   * started yet, so the first SUCCESS counts as a start and a later SUCCESS as a stop.
   */
  private final void $$robo$$android_net_ConnectivityManager_PacketKeepalive_1$handleMessage(Message message) {
        switch (message.what) {
            case NetworkAgent.EVENT_PACKET_KEEPALIVE: { // keepalive result: arg1 is the slot, arg2 the error code
                int error = message.arg2;
                try {
                    // Example: with mSlot null, a message with arg1 = 3 and arg2 = SUCCESS stores
                    // slot 3 and calls onStarted; the next SUCCESS clears the slot, stops the
                    // looper and calls onStopped.
                    if (error == ConnectivityManager.PacketKeepalive.SUCCESS) {
                        if (packetKeepalive.mSlot == null) {
                            packetKeepalive.mSlot = message.arg1;
                            packetKeepalive.mCallback.onStarted();
                        } else {
                            packetKeepalive.mSlot = null;
                            packetKeepalive.stopLooper();
                            packetKeepalive.mCallback.onStopped();
                        }
                    } else {
                        // Any non-success code ends the keepalive, whether or not a slot was set:
                        // the looper is stopped before onError receives the code.
                        packetKeepalive.stopLooper();
                        packetKeepalive.mCallback.onError(error);
                    }
                } catch (Exception e) {
                    Log.e("PacketKeepalive", "Exception in keepalive callback(" + error + ")", e);
                }
                break;
            }
            default: {
                // The code is logged in hex; for example, message.what 255 appears as ff.
                Log.e("PacketKeepalive", "Unhandled message " + Integer.toHexString(message.what));
                break;
            }
        }
    }

  /**
   * Links call site 0 on the first call. The bootstrap gets the lookup, the name __constructor__,
   * the four-argument type, the target handle and 0. If linking fails, the LinkageError is cached
   * in the cell instead, so every later construction rethrows it.
   */
  private static void siteConstructor(ConnectivityManager$PacketKeepalive$1 that, ConnectivityManager.PacketKeepalive packetKeepalive, Looper looper, ConnectivityManager connectivityManager) {
    if (Linkage.cells.get(0) == null) {
      try {
        Linkage.keep(0, 
          Linkage.site(bootstrapHandle(), 
            MethodHandles.lookup(), 
            "__constructor__", 
            constructorType(), 
            constructorHandle(), 
            0), 
          null);
      } catch (LinkageError linkageError) {
        Linkage.keep(0, null, linkageError);
      }
    }
    // Any throwable from the target is rethrown unchanged by pass, including checked ones.
    try {
      ((CallSite) Linkage.cells.get(0).get()).getTarget().invokeExact(that, packetKeepalive, looper, connectivityManager);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Cached in cell 1 and shared by the constructor and handleMessage sites; reflective failures
   * are turned into LinkageErrors by failure before being cached.
   */
  private static MethodHandle bootstrapHandle() {
    if (Linkage.cells.get(1) == null) {
      try {
        Linkage.keep(1, 
          MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), 
          null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        Linkage.keep(1, null, linkageError);
      }
    }
    return (MethodHandle) Linkage.cells.get(1).get();
  }

  /**
   * Matches the five arguments that site passes after the handle: lookup, name, type, target
   * handle and an int.
   */
  private static MethodType bootstrapType() {
    return 
      MethodType.methodType(
        CallSite.class, 
        new Class[] {
          MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class });
  }

  private static MethodType constructorType() {
    return MethodType.methodType(void.class, new Class[] {ConnectivityManager$PacketKeepalive$1.class, ConnectivityManager.PacketKeepalive.class, Looper.class, ConnectivityManager.class});
  }

  /**
   * findSpecial with this class as caller gives a handle to the private method that takes the
   * receiver as its first argument. Its full type therefore equals constructorType, even though
   * constructorHandleType lists only the three declared parameters.
   */
  private static MethodHandle constructorHandle() {
    if (Linkage.cells.get(2) == null) {
      try {
        Linkage.keep(2, 
          MethodHandles.lookup().findSpecial(ConnectivityManager$PacketKeepalive$1.class, "$$robo$$android_net_ConnectivityManager_PacketKeepalive_1$__constructor__", 
            constructorHandleType(), 
            ConnectivityManager$PacketKeepalive$1.class), 
          null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        Linkage.keep(2, null, linkageError);
      }
    }
    return (MethodHandle) Linkage.cells.get(2).get();
  }

  private static MethodType constructorHandleType() {
    return 
      MethodType.methodType(
        void.class, 
        new Class[] {ConnectivityManager.PacketKeepalive.class, Looper.class, ConnectivityManager.class });
  }

  /**
   * Uses the same linking scheme as siteConstructor, with cell 3 for the site and cell 4 for the
   * target handle.
   */
  private static void siteHandleMessage(ConnectivityManager$PacketKeepalive$1 that, Message message) {
    if (Linkage.cells.get(3) == null) {
      try {
        Linkage.keep(3, 
          Linkage.site(bootstrapHandle(), 
            MethodHandles.lookup(), 
            "handleMessage", 
            handleMessageType(), 
            handleMessageHandle(), 
            0), 
          null);
      } catch (LinkageError linkageError) {
        Linkage.keep(3, null, linkageError);
      }
    }
    try {
      ((CallSite) Linkage.cells.get(3).get()).getTarget().invokeExact(that, message);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType handleMessageType() {
    return 
      MethodType.methodType(
        void.class, 
        new Class[] {ConnectivityManager$PacketKeepalive$1.class, Message.class });
  }

  private static MethodHandle handleMessageHandle() {
    if (Linkage.cells.get(4) == null) {
      try {
        Linkage.keep(4, 
          MethodHandles.lookup().findSpecial(ConnectivityManager$PacketKeepalive$1.class, "$$robo$$android_net_ConnectivityManager_PacketKeepalive_1$handleMessage", 
            handleMessageHandleType(), 
            ConnectivityManager$PacketKeepalive$1.class), 
          null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        Linkage.keep(4, null, linkageError);
      }
    }
    return (MethodHandle) Linkage.cells.get(4).get();
  }

  private static MethodType handleMessageHandleType() {
    return MethodType.methodType(void.class, new Class[] {Message.class});
  }

  /**
   * Holds the data returned by the initializing call site; transient keeps it out of Java
   * serialization.
   */
  public transient Object __robo_data__;

  /**
   * Every message goes through call site 3 rather than straight to the private handler.
   */
  public void handleMessage(Message message) {
    siteHandleMessage(this, message);
  }

  /**
   * Fills the data only while it is null, so repeat calls keep the first value.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = siteInitializing(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Uses cell 5 for the site and cell 6 for its bootstrap, which takes only lookup, name and type.
   */
  private static Object siteInitializing(ConnectivityManager$PacketKeepalive$1 that) {
    if (Linkage.cells.get(5) == null) {
      try {
        Linkage.keep(5, 
          Linkage.site(bootstrapInitHandle(), 
            MethodHandles.lookup(), 
            "initializing", 
            initializingType()), 
          null);
      } catch (LinkageError linkageError) {
        Linkage.keep(5, null, linkageError);
      }
    }
    try {
      return ((CallSite) Linkage.cells.get(5).get()).getTarget().invokeExact(that);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    if (Linkage.cells.get(6) == null) {
      try {
        Linkage.keep(6, 
          MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), 
          null);
      } catch (ReflectiveOperationException reflectiveOperationException) {
        Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
      } catch (LinkageError linkageError) {
        Linkage.keep(6, null, linkageError);
      }
    }
    return (MethodHandle) Linkage.cells.get(6).get();
  }

  private static MethodType bootstrapInitType() {
    return MethodType.methodType(CallSite.class, new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  private static MethodType initializingType() {
    return MethodType.methodType(Object.class, new Class[] {ConnectivityManager$PacketKeepalive$1.class});
  }

  /**
   * Caches one linked value, or the LinkageError met while linking it, per index: 0 constructor
   * site, 1 bootstrap handle, 2 constructor handle, 3 handleMessage site, 4 handleMessage handle,
   * 5 init site, 6 init bootstrap handle.
   */
  private static final class Linkage {
    final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet keeps only the first entry stored at an index, so when threads race, every
     * caller gets the same winner back.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * A cached failure is rethrown on every access rather than retrying the lookup.
     */
    Object get() {
      if (error != null) {
        throw error;
      }

      return value;
    }

    /**
     * arguments[2] is the requested MethodType, and a site whose target type differs from it is
     * refused. Non-Error throwables from the bootstrap are wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object site = bootstrap.invokeWithArguments(arguments);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }

        if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }

        return site;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Requires a bootstrap with at least two parameters whose first is a Lookup. It then passes
     * the bootstrap's result through an identity handle for the class in arguments[2], which casts
     * the result to that type.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }

        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is
     * that exception. An exception whose cause is already a LinkageError yields that cause itself.
     */
    static LinkageError failure(ReflectiveOperationException roe) {
      if (roe.getCause() instanceof LinkageError) {
        return (LinkageError) roe.getCause();
      }

      LinkageError error = new IncompatibleClassChangeError(roe.getMessage());
      if (roe instanceof IllegalAccessException) {
        error = new IllegalAccessError(roe.getMessage());
      }

      if (roe instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(roe.getMessage());
      }

      if (roe instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(roe.getMessage());
      }

      error.initCause(roe.getCause() == null ? roe : roe.getCause());
      return error;
    }

    /**
     * Throws the given throwable as-is, checked or not; the RuntimeException return type only lets
     * callers write throw pass(...).
     */
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }
}
