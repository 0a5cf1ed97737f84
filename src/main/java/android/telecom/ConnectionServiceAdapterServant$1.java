/*
 * Dispatches Handler messages to the delegate held by a ConnectionServiceAdapterServant, and sends
 * every entry point through call sites built by Robolectric's InvokeDynamicSupport. The
 * constructor, handleMessage and internalHandleMessage each forward to a static invoke helper. On
 * first use, that helper bootstraps a CallSite with a findSpecial handle to the matching private
 * $$robo$$ body, then invokes the site's target with the receiver and arguments. The handleMessage
 * body calls internalHandleMessage, so a message crosses two call sites before the switch runs.
 * Linkage results, failures included, are cached in one static nine-slot array shared by all
 * instances.
 */
package android.telecom;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;

import com.android.internal.os.SomeArgs;
import com.android.internal.telecom.IVideoProvider;
import com.android.internal.telecom.RemoteServiceCallback;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Implements ShadowedObject so the Robolectric runtime can read the per-instance data returned by
 * $$robo$getData.
 */
public class ConnectionServiceAdapterServant$1 extends Handler implements ShadowedObject {
  /**
   * Holds whatever the initializing call site returns; null until $$robo$init runs, and not
   * serialized.
   */
  public transient Object __robo_data__;

  /**
   * Reached only through invokeConstructor; by then the public constructor has already assigned
   * the servant field.
   */
  private void $$robo$$android_telecom_ConnectionServiceAdapterServant_1$__constructor__(ConnectionServiceAdapterServant servant) {
  }

  private final void $$robo$$android_telecom_ConnectionServiceAdapterServant_1$handleMessage(Message msg) {
    try {
      // Goes through internalHandleMessage's call site rather than the private body directly. A
      // RemoteException from the delegate is caught below and dropped, so it never leaves the
      // Handler's dispatch.
      internalHandleMessage(msg);
    } catch (RemoteException e) {
    }
  }

  private final void $$robo$$android_telecom_ConnectionServiceAdapterServant_1$internalHandleMessage(Message msg)
      throws RemoteException {
    // Single-id cases carry the call id in msg.obj, with a flag or int in arg1; multi-value cases
    // carry a pooled SomeArgs instead.
    switch (msg.what) {
      case ConnectionServiceAdapterServant.MSG_HANDLE_CREATE_CONNECTION_COMPLETE: {
        // The finally block recycles args whether the delegate returns or throws, returning it to
        // the pool; args must not be read after recycle.
        SomeArgs args = (SomeArgs) msg.obj;
        try {
          servant.mDelegate.handleCreateConnectionComplete(
              (String) args.arg1,
              (ConnectionRequest) args.arg2,
              (ParcelableConnection) args.arg3);
        } finally {
          args.recycle();
        }
        break;
      }
      case ConnectionServiceAdapterServant.MSG_SET_ACTIVE: {
        servant.mDelegate.setActive((String) msg.obj);
        break;
      }
      case ConnectionServiceAdapterServant.MSG_SET_RINGING: {
        servant.mDelegate.setRinging((String) msg.obj);
        break;
      }
      case ConnectionServiceAdapterServant.MSG_SET_DIALING: {
        servant.mDelegate.setDialing((String) msg.obj);
        break;
      }
      case ConnectionServiceAdapterServant.MSG_SET_DISCONNECTED: {
        SomeArgs args = (SomeArgs) msg.obj;
        try {
          servant.mDelegate.setDisconnected((String) args.arg1, (DisconnectCause) args.arg2);
        } finally {
          args.recycle();
        }
        break;
      }
      case ConnectionServiceAdapterServant.MSG_SET_ON_HOLD: {
        servant.mDelegate.setOnHold((String) msg.obj);
        break;
      }
      case ConnectionServiceAdapterServant.MSG_SET_RINGBACK_REQUESTED: {
        // Only arg1 == 1 means true; 0, 2 or any other value gives false.
        servant.mDelegate.setRingbackRequested((String) msg.obj, msg.arg1 == 1);
        break;
      }
      case ConnectionServiceAdapterServant.MSG_SET_CONNECTION_CAPABILITIES: {
        // The capability bits pass through as the raw int from arg1.
        servant.mDelegate.setConnectionCapabilities((String) msg.obj, msg.arg1);
        break;
      }
      case ConnectionServiceAdapterServant.MSG_SET_IS_CONFERENCED: {
        SomeArgs args = (SomeArgs) msg.obj;
        try {
          servant.mDelegate.setIsConferenced((String) args.arg1, (String) args.arg2);
        } finally {
          args.recycle();
        }
        break;
      }
      case ConnectionServiceAdapterServant.MSG_ADD_CONFERENCE_CALL: {
        SomeArgs args = (SomeArgs) msg.obj;
        try {
          servant.mDelegate.addConferenceCall((String) args.arg1,
              (ParcelableConference) args.arg2);
        } finally {
          args.recycle();
        }
        break;
      }
      case ConnectionServiceAdapterServant.MSG_REMOVE_CALL: {
        servant.mDelegate.removeCall((String) msg.obj);
        break;
      }
      case ConnectionServiceAdapterServant.MSG_ON_POST_DIAL_WAIT: {
        SomeArgs args = (SomeArgs) msg.obj;
        try {
          servant.mDelegate.onPostDialWait((String) args.arg1, (String) args.arg2);
        } finally {
          args.recycle();
        }
        break;
      }
      case ConnectionServiceAdapterServant.MSG_QUERY_REMOTE_CALL_SERVICES: {
        // msg.obj is the callback itself, not a SomeArgs, so there is nothing to recycle here.
        servant.mDelegate.queryRemoteConnectionServices((RemoteServiceCallback) msg.obj);
        break;
      }
      case ConnectionServiceAdapterServant.MSG_SET_VIDEO_STATE: {
        servant.mDelegate.setVideoState((String) msg.obj, msg.arg1);
        break;
      }
      case ConnectionServiceAdapterServant.MSG_SET_VIDEO_CALL_PROVIDER: {
        SomeArgs args = (SomeArgs) msg.obj;
        try {
          servant.mDelegate.setVideoProvider((String) args.arg1,
              (IVideoProvider) args.arg2);
        } finally {
          args.recycle();
        }
        break;
      }
      case ConnectionServiceAdapterServant.MSG_SET_IS_VOIP_AUDIO_MODE: {
        // Same flag encoding as ringback: arg1 must be exactly 1 for true.
        servant.mDelegate.setIsVoipAudioMode((String) msg.obj, msg.arg1 == 1);
        break;
      }
      case ConnectionServiceAdapterServant.MSG_SET_STATUS_HINTS: {
        SomeArgs args = (SomeArgs) msg.obj;
        try {
          servant.mDelegate.setStatusHints((String) args.arg1,
              (StatusHints) args.arg2);
        } finally {
          args.recycle();
        }
        break;
      }
      case ConnectionServiceAdapterServant.MSG_SET_ADDRESS: {
        SomeArgs args = (SomeArgs) msg.obj;
        try {
          // The third delegate argument comes from the SomeArgs int slot argi1, not from msg.arg1.
          servant.mDelegate.setAddress((String) args.arg1,
              (Uri) args.arg2, args.argi1);
        } finally {
          args.recycle();
        }
        break;
      }
      case ConnectionServiceAdapterServant.MSG_SET_CALLER_DISPLAY_NAME: {
        SomeArgs args = (SomeArgs) msg.obj;
        try {
          servant.mDelegate.setCallerDisplayName((String) args.arg1,
              (String) args.arg2, args.argi1);
        } finally {
          args.recycle();
        }
        break;
      }
      case ConnectionServiceAdapterServant.MSG_SET_CONFERENCEABLE_CONNECTIONS: {
        SomeArgs args = (SomeArgs) msg.obj;
        try {
          // Unchecked cast: element types are not verified here, so a wrong element type only
          // fails when the delegate reads an element.
          servant.mDelegate.setConferenceableConnections((String) args.arg1,
              (List<String>) args.arg2);
        } finally {
          args.recycle();
        }
        break;
      }
      case ConnectionServiceAdapterServant.MSG_ADD_EXISTING_CONNECTION: {
        SomeArgs args = (SomeArgs) msg.obj;
        try {
          servant.mDelegate.addExistingConnection((String) args.arg1,
              (ParcelableConnection) args.arg2);
        } finally {
          args.recycle();
        }
        break;
      }
      case ConnectionServiceAdapterServant.MSG_ON_POST_DIAL_CHAR: {
        SomeArgs args = (SomeArgs) msg.obj;
        try {
          // The cast keeps the low 16 bits of argi1; for example 0x10041 becomes 'A' (0x41).
          servant.mDelegate.onPostDialChar((String) args.arg1, (char) args.argi1);
        } finally {
          args.recycle();
        }
        break;
      }
      case ConnectionServiceAdapterServant.MSG_SET_CONFERENCE_MERGE_FAILED: {
        SomeArgs args = (SomeArgs) msg.obj;
        try {
          // Only arg1 is read, but the SomeArgs is still recycled like the others.
          servant.mDelegate.setConferenceMergeFailed((String) args.arg1);
        } finally {
          args.recycle();
        }
        break;
      }
      case ConnectionServiceAdapterServant.MSG_SET_EXTRAS: {
        SomeArgs args = (SomeArgs) msg.obj;
        try {
          servant.mDelegate.setExtras((String) args.arg1, (Bundle) args.arg2);
        } finally {
          args.recycle();
        }
        break;
      }
      // Unrecognised what codes are ignored without calling the delegate.
      default:
        break;
    }
  }

  /**
   * Read on every message as servant.mDelegate, so each dispatch uses whatever delegate the
   * servant holds at that moment.
   */
  ConnectionServiceAdapterServant servant;

  private void __constructor__(ConnectionServiceAdapterServant servant) {
    $$robo$$android_telecom_ConnectionServiceAdapterServant_1$__constructor__(servant);
  }

  /**
   * Order matters: servant is assigned first, then __robo_data__ is filled, and only then does the
   * constructor body run through its call site.
   */
  ConnectionServiceAdapterServant$1(ConnectionServiceAdapterServant servant) {
    super();
    this.servant = servant;
    $$robo$init();
    invokeConstructor(this, servant);
  }

  @Override
  public void handleMessage(Message msg) {
    // Called by the Handler's dispatch; it uses call-site slot 3 instead of running the switch
    // directly.
    invokeHandleMessage(this, msg);
  }

  private void internalHandleMessage(Message msg) throws RemoteException {
    // Uses call-site slot 5; any RemoteException from the body is rethrown through Linkage.pass.
    invokeInternalHandleMessage(this, msg);
  }

  public ConnectionServiceAdapterServant$1() {
    // Runs only $$robo$init and does not pass through the constructor call site.
    $$robo$init();
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  @Override
  protected void $$robo$init() {
    // The null check makes this idempotent: a second call returns without touching the
    // initializing call site.
    if (__robo_data__ == null) {
      __robo_data__ = invokeInitializing(this);
    }
  }

  private static void invokeConstructor(ConnectionServiceAdapterServant$1 self, ConnectionServiceAdapterServant servant) {
    // Slot 0. Every invoke helper follows the same pattern: read the cell, and if it is empty,
    // link once and keep the result.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(),
                constructorHandle(), 0),
            null);
      } catch (LinkageError error) {
        // The error is cached, so every later construction rethrows the same error from get()
        // without retrying the link.
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, servant);
    } catch (Throwable thrown) {
      // pass rethrows the throwable unchanged, checked exceptions included, without wrapping.
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Slot 1 holds the bootstrap shared by the constructor, handleMessage and
    // internalHandleMessage sites.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // A reflective lookup failure is converted to the matching LinkageError before caching, so
        // get() can throw it unchecked.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // Must match InvokeDynamicSupport.bootstrap exactly; otherwise findStatic throws
    // NoSuchMethodException, which failure turns into NoSuchMethodError.
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
        int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorSiteType() {
    // The receiver comes first, then the constructor argument; the bootstrapped target's type must
    // equal this.
    Class<?>[] parameters = {ConnectionServiceAdapterServant$1.class, ConnectionServiceAdapterServant.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle constructorHandle() {
    // Slot 2. findSpecial, with this class as the caller, binds the private body without virtual
    // dispatch and prepends the receiver to constructorType.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            MethodHandles.lookup()
                .findSpecial(ConnectionServiceAdapterServant$1.class,
                    "$$robo$$android_telecom_ConnectionServiceAdapterServant_1$__constructor__", constructorType(),
                    ConnectionServiceAdapterServant$1.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorType() {
    // The receiver is omitted here because findSpecial adds it, which yields the same shape as
    // constructorSiteType.
    Class<?>[] parameters = {ConnectionServiceAdapterServant.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static void invokeHandleMessage(ConnectionServiceAdapterServant$1 self, Message msg) {
    // Slot 3 caches the handleMessage call site; it is linked on the first message and reused
    // afterwards.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "handleMessage", messageSiteType(),
                handleMessageHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, msg);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType messageSiteType() {
    // Shared by the handleMessage and internalHandleMessage sites, since both take the receiver
    // and a Message.
    Class<?>[] parameters = {ConnectionServiceAdapterServant$1.class, Message.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle handleMessageHandle() {
    // Slot 4 holds the special handle to the private handleMessage body, which becomes the
    // bootstrap's handle argument.
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            MethodHandles.lookup()
                .findSpecial(ConnectionServiceAdapterServant$1.class,
                    "$$robo$$android_telecom_ConnectionServiceAdapterServant_1$handleMessage", messageType(),
                    ConnectionServiceAdapterServant$1.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType messageType() {
    Class<?>[] parameters = {Message.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static void invokeInternalHandleMessage(ConnectionServiceAdapterServant$1 self, Message msg) {
    // Slot 5 caches the internalHandleMessage call site, linked on the first message that reaches
    // the handleMessage body.
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "internalHandleMessage", messageSiteType(),
                internalHandleMessageHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, msg);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle internalHandleMessageHandle() {
    // Slot 6 holds the special handle to the private switch body.
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            MethodHandles.lookup()
                .findSpecial(ConnectionServiceAdapterServant$1.class,
                    "$$robo$$android_telecom_ConnectionServiceAdapterServant_1$internalHandleMessage", messageType(),
                    ConnectionServiceAdapterServant$1.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static Object invokeInitializing(ConnectionServiceAdapterServant$1 self) {
    // Slot 7. This site uses bootstrapInit, which takes no body handle; its Object result becomes
    // __robo_data__.
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7,
            Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    // Slot 8 holds bootstrapInit, whose signature is only (Lookup, String, MethodType).
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(8, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initSiteType() {
    Class<?>[] parameters = {ConnectionServiceAdapterServant$1.class};
    // Takes just the receiver and returns Object, matching the cast in invokeInitializing.
    return MethodType.methodType(Object.class, parameters);
  }

  // Lazily linked call sites and handles, each resolved once and cached with any linkage failure.
  private static final class Linkage {
    /**
     * Nine slots, indexed 0 to 8 as used above; static, so linkage happens once per class, not
     * once per instance.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet installs only into an empty slot; if two threads race, the loser's result is
      // discarded and both return the winner's Linkage.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A cached failure is rethrown on every call, so a broken link fails consistently rather
      // than relinking.
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // arguments[0] is the Lookup, [1] the name and [2] the expected MethodType, which the
        // check below compares with the target's type.
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      // A LinkageError cause is returned directly. Otherwise IllegalAccessException maps to
      // IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
      // NoSuchFieldError, and anything else to IncompatibleClassChangeError.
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
      // The cause is the reflective exception's own cause when present, otherwise the exception
      // itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable unchecked.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // Erasure removes the cast at runtime, so the throwable propagates unchanged; callers write
      // throw pass(...) so the compiler sees that the path ends.
      throw (T) thrown;
    }
  }
}
