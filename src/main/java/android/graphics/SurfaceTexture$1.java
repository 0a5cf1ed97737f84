/*
 * Handler subclass that hands each message it handles to a
 * SurfaceTexture.OnFrameAvailableListener, passing the stored SurfaceTexture. The five-argument
 * constructor passes looper, callback and async to Handler and stores texture and listener. It
 * then runs $$robo$init to fill __robo_data__ and invokes the constructor call site, whose default
 * target body is empty. handleMessage goes through a second call site with
 * $$robo$$android_graphics_SurfaceTexture_1$handleMessage as its default, and Robolectric's
 * InvokeDynamicSupport bootstrap decides which target runs. Each call site and handle is linked on
 * first use and cached, together with any LinkageError, in a slot of the shared Linkage$.cells.
 */
package android.graphics;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class SurfaceTexture$1 extends Handler implements ShadowedObject {
  public transient java.lang.Object __robo_data__;
  /**
   * Set by the constructor before any call site runs; the default handleMessage body calls it, so
   * a null listener throws NullPointerException on the first handled message.
   */
  SurfaceTexture.OnFrameAvailableListener listener;

  /**
   * Passed unchanged to onFrameAvailable; it is null if the constructor received null.
   */
  SurfaceTexture surfaceTexture;

  /**
   * Empty default target: the constructor has already assigned the fields itself, so running this
   * changes nothing.
   */
  private void $$robo$$android_graphics_SurfaceTexture_1$__constructor__(SurfaceTexture texture, Looper looper, Handler.Callback callback, boolean async, SurfaceTexture.OnFrameAvailableListener listener) {
  }

  /**
   * Ignores the message contents: every message, whatever its fields, produces one
   * onFrameAvailable call.
   */
  private final void $$robo$$android_graphics_SurfaceTexture_1$handleMessage(Message message) {
    listener.onFrameAvailable(surfaceTexture);
  }

  private void __constructor__(SurfaceTexture texture, Looper looper, Handler.Callback callback, boolean async, SurfaceTexture.OnFrameAvailableListener listener) {
    $$robo$$android_graphics_SurfaceTexture_1$__constructor__(texture, looper, callback, async, listener);
  }

  /**
   * The order matters: super must come first, and the fields are set before site$0, so a target
   * reached through it already sees them.
   */
  SurfaceTexture$1(SurfaceTexture texture, Looper looper, Handler.Callback callback, boolean async, SurfaceTexture.OnFrameAvailableListener listener) {
    super(looper, callback, async);
    surfaceTexture = texture;
    this.listener = listener;
    $$robo$init();
    site$0(this, texture, looper, callback, async, listener);
  }

  /**
   * Every message is routed through site$1, so this override never calls Handler's own
   * handleMessage.
   */
  @Override
  public void handleMessage(Message message) {
    site$1(this, message);
  }

  /**
   * Runs only the per-object setup; listener and surfaceTexture stay null, so the default
   * handleMessage body would throw on its first message.
   */
  public SurfaceTexture$1() {
    $$robo$init();
  }

  /**
   * Keeps the first value: once __robo_data__ is set, later calls do nothing.
   */
  @Override
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = site$2(this);
    }
  }

  @Override
  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Slot 0 caches the constructor site. type$1 lists the receiver first and async as a primitive
   * boolean, and invokeExact needs these exact static types.
   */
  private static void site$0(SurfaceTexture$1 self, SurfaceTexture texture, Looper looper, Handler.Callback callback, boolean async, SurfaceTexture.OnFrameAvailableListener listener) {
    Linkage$ linked = Linkage$.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(0, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, texture, looper, callback, async, listener);
    } catch (Throwable error) {
      throw Linkage$.<RuntimeException>pass(error);
    }
  }

  /**
   * Shared by both instance sites: site$0 and site$1 each pass this bootstrap handle from slot 1,
   * each with its own default target.
   */
  private static MethodHandle handle$0() {
    Linkage$ linked = Linkage$.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(1, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType type$0() {
    java.lang.Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  /**
   * Receiver-first form of type$2, in the shape findSpecial returns.
   */
  private static MethodType type$1() {
    java.lang.Class<?>[] parameters = {SurfaceTexture$1.class, SurfaceTexture.class, Looper.class, Handler.Callback.class, boolean.class, SurfaceTexture.OnFrameAvailableListener.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * findSpecial, with this class as the caller, reaches the private body and prepends the
   * receiver, turning type$2 into type$1.
   */
  private static MethodHandle handle$1() {
    Linkage$ linked = Linkage$.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage$.keep(2, MethodHandles.lookup().findSpecial(SurfaceTexture$1.class, "$$robo$$android_graphics_SurfaceTexture_1$__constructor__", type$2(), SurfaceTexture$1.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(2, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType type$2() {
    java.lang.Class<?>[] parameters = {SurfaceTexture.class, Looper.class, Handler.Callback.class, boolean.class, SurfaceTexture.OnFrameAvailableListener.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Slot 3 links handleMessage with default handle$2 and trailing int 0, the same int the
   * constructor site uses; a link failure is cached and rethrown on every later message.
   */
  private static void site$1(SurfaceTexture$1 self, Message message) {
    Linkage$ linked = Linkage$.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "handleMessage", type$3(), handle$2(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(3, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, message);
    } catch (Throwable error) {
      throw Linkage$.<RuntimeException>pass(error);
    }
  }

  private static MethodType type$3() {
    java.lang.Class<?>[] parameters = {SurfaceTexture$1.class, Message.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Slot 4; type$4, (Message)void, becomes (SurfaceTexture$1, Message)void once findSpecial adds
   * the receiver, which matches type$3.
   */
  private static MethodHandle handle$2() {
    Linkage$ linked = Linkage$.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage$.keep(4, MethodHandles.lookup().findSpecial(SurfaceTexture$1.class, "$$robo$$android_graphics_SurfaceTexture_1$handleMessage", type$4(), SurfaceTexture$1.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(4, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType type$4() {
    java.lang.Class<?>[] parameters = {Message.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Slot 5 links "initializing" via bootstrapInit, whose three-parameter type$5 carries no default
   * handle; $$robo$init stores the result in __robo_data__.
   */
  private static java.lang.Object site$2(SurfaceTexture$1 self) {
    Linkage$ linked = Linkage$.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage$.keep(5, Linkage$.site(handle$3(), MethodHandles.lookup(), "initializing", type$6()), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(5, null, error);
      }
    }
    try {
      return (java.lang.Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable error) {
      throw Linkage$.<RuntimeException>pass(error);
    }
  }

  private static MethodHandle handle$3() {
    Linkage$ linked = Linkage$.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage$.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$5()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(6, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType type$5() {
    java.lang.Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType type$6() {
    java.lang.Class<?>[] parameters = {SurfaceTexture$1.class};
    return MethodType.methodType(java.lang.Object.class, parameters);
  }

  /**
   * Cached link result for one slot: a call site or handle, or the LinkageError that linking
   * threw.
   */
  private static final class Linkage$ {
    /**
     * Seven slots, matching cells 0 to 6 used above.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * The first write wins through compareAndSet; racing threads all return the stored entry, so
     * each slot ends up with a single shared object.
     */
    static Linkage$ keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return cells.get(cell);
    }

    /**
     * Rethrows the same cached error on each call; slots are never reset, so a failed link is not
     * retried.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Rejects a result that is not a CallSite, or whose target type differs from arguments[2], the
     * requested MethodType. Those rejections and any other non-Error throwable become
     * BootstrapMethodError, itself a LinkageError that callers cache.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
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
      } catch (Throwable error) {
        throw new BootstrapMethodError(error);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable error) {
        throw new BootstrapMethodError(error);
      }
    }

    /**
     * Maps reflective lookup failures to LinkageErrors. For example, an IllegalAccessException
     * from findSpecial becomes an IllegalAccessError, with its cause, or the exception itself,
     * attached; a LinkageError cause is returned directly.
     */
    static LinkageError failure(ReflectiveOperationException error) {
      if (error.getCause() instanceof LinkageError) {
        return (LinkageError) error.getCause();
      }
      LinkageError result = new IncompatibleClassChangeError(error.getMessage());
      if (error instanceof IllegalAccessException) {
        result = new java.lang.IllegalAccessError(error.getMessage());
      }
      if (error instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(error.getMessage());
      }
      if (error instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(error.getMessage());
      }
      result.initCause(error.getCause() == null ? error : error.getCause());
      return result;
    }

    /**
     * The erased, unchecked cast lets checked throwables escape unchanged; the return type exists
     * only so callers can write throw.
     */
    static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
      throw (T) error;
    }
  }
}
