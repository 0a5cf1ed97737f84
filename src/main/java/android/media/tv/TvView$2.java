/*
 * Handles input events that a TvView's session reports as finished but not handled. Such an event
 * is offered first to TvView.dispatchUnhandledInputEvent and, if that declines it, to the view
 * root when one is attached. The constructor body and onFinishedInputEvent run through call sites
 * that are built once, using Robolectric's InvokeDynamicSupport bootstrap and a findSpecial handle
 * to the matching private $$robo$$ method. Linkage keeps these call sites, handles and any linkage
 * failure in seven shared cells, and the first stored result wins. The constructor assigns tvView,
 * then creates the per-instance data, then runs the linked body.
 */
package android.media.tv;

import android.view.InputEvent;
import android.view.ViewRootImpl;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TvView$2 implements TvInputManager.Session.FinishedInputEventCallback, ShadowedObject {

  public transient Object __robo_data__;

  /**
   * The TvView that receives unhandled events; only the one-argument constructor assigns it.
   */
  TvView tvView;

  private void $$robo$$android_media_tv_TvView_2$__constructor__(TvView view) {
  }

  /**
   * Returns at once when the session handled the event. Otherwise the token is cast to InputEvent,
   * so a token of another type throws ClassCastException, while a null token passes through as
   * null.
   */
  private final void $$robo$$android_media_tv_TvView_2$onFinishedInputEvent(
      Object token, boolean handled) {
    if (handled) {
      return;
    }
    InputEvent event = (InputEvent) token;
    // True means TvView consumed the event, so the view root never sees it.
    if (tvView.dispatchUnhandledInputEvent(event)) {
      return;
    }
    // Null when no view root is available, in which case the unhandled event goes nowhere further.
    ViewRootImpl viewRootImpl = tvView.getViewRootImpl();
    if (viewRootImpl != null) {
      viewRootImpl.dispatchUnhandledInputEvent(event);
    }
  }
  private void __constructor__(TvView view) {
    $$robo$$android_media_tv_TvView_2$__constructor__(view);
  }
  /**
   * tvView is assigned before linking, and the data is created before linkConstructor, so the body
   * runs on a fully set-up instance.
   */
  TvView$2(TvView view) {
    this.tvView = view;
    $$robo$init();
      linkConstructor(this,view);
  }
  @Override
  public void onFinishedInputEvent(Object event, boolean handled) {
    // Goes through call site 3; handled is passed as a primitive because the requested type
    // declares boolean.class.
    linkOnFinishedInputEvent(this,event,handled);
  }
  /**
   * Leaves tvView null, so onFinishedInputEvent needs an instance built with the TvView
   * constructor unless handled is true.
   */
  public TvView$2() {
    $$robo$init();
  }
  /**
   * The null check keeps an instance from being initialized more than once.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = initializeData(this);
    }
  }
  public Object $$robo$getData() {
    return __robo_data__;
  }
  /**
   * Cell 0: bootstraps "__constructor__" with type (TvView$2, TvView)void. A LinkageError is
   * cached, and each later construction rethrows it.
   */
  private static void linkConstructor(TvView$2 instance, TvView view) {
    Linkage site = Linkage.cells.get(0);
    if (site == null) {
      try {
        site = Linkage.keep(0, Linkage.site(TvView$2.bootstrapHandle(),MethodHandles.lookup(),"__constructor__",TvView$2.constructorType(),TvView$2.constructorHandle(),0), null);
      } catch (LinkageError error) {
        site = Linkage.keep(0, null, error);
      }
    }
    try {
      ((CallSite) site.get()).getTarget().invokeExact(instance,view);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }
  /**
   * Cell 1: the bootstrap handle, shared by the call sites in cells 0 and 3.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage link = Linkage.cells.get(1);
    if (link == null) {
      try {
        link = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrap",TvView$2.bootstrapType()), null);
      } catch (ReflectiveOperationException fault) {
        link = Linkage.keep(1, null, Linkage.failure(fault));
      } catch (LinkageError error) {
        link = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) link.get();
  }
  private static MethodType bootstrapType() {
    Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, types);
  }
  private static MethodType constructorType() {
    Class<?>[] types = {TvView$2.class, TvView.class};
    return MethodType.methodType(void.class, types);
  }
  /**
   * Cell 2: findSpecial prepends the receiver to (TvView)void, which yields constructorType
   * exactly.
   */
  private static MethodHandle constructorHandle() {
    Linkage link = Linkage.cells.get(2);
    if (link == null) {
      try {
        link = Linkage.keep(2, MethodHandles.lookup().findSpecial(TvView$2.class,"$$robo$$android_media_tv_TvView_2$__constructor__",TvView$2.constructorImplType(),TvView$2.class), null);
      } catch (ReflectiveOperationException fault) {
        link = Linkage.keep(2, null, Linkage.failure(fault));
      } catch (LinkageError error) {
        link = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) link.get();
  }
  private static MethodType constructorImplType() {
    Class<?>[] types = {TvView.class};
    return MethodType.methodType(void.class, types);
  }
  /**
   * Cell 3: the requested type (TvView$2, Object, boolean)void must equal the type of the cell 4
   * handle, or Linkage.site throws.
   */
  private static void linkOnFinishedInputEvent(TvView$2 instance, Object event, boolean handled) {
    Linkage site = Linkage.cells.get(3);
    if (site == null) {
      try {
        site = Linkage.keep(3, Linkage.site(TvView$2.bootstrapHandle(),MethodHandles.lookup(),"onFinishedInputEvent",TvView$2.onFinishedInputEventType(),TvView$2.onFinishedInputEventHandle(),0), null);
      } catch (LinkageError error) {
        site = Linkage.keep(3, null, error);
      }
    }
    try {
      ((CallSite) site.get()).getTarget().invokeExact(instance,event,handled);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }
  private static MethodType onFinishedInputEventType() {
    Class<?>[] types = {TvView$2.class, Object.class, boolean.class};
    return MethodType.methodType(void.class, types);
  }
  private static MethodHandle onFinishedInputEventHandle() {
    Linkage link = Linkage.cells.get(4);
    if (link == null) {
      try {
        link = Linkage.keep(4, MethodHandles.lookup().findSpecial(TvView$2.class,"$$robo$$android_media_tv_TvView_2$onFinishedInputEvent",TvView$2.onFinishedInputEventImplType(),TvView$2.class), null);
      } catch (ReflectiveOperationException fault) {
        link = Linkage.keep(4, null, Linkage.failure(fault));
      } catch (LinkageError error) {
        link = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) link.get();
  }
  private static MethodType onFinishedInputEventImplType() {
    Class<?>[] types = {Object.class, boolean.class};
    return MethodType.methodType(void.class, types);
  }
  /**
   * Cell 5: the "initializing" call site from bootstrapInit; its result is stored as
   * __robo_data__.
   */
  private static Object initializeData(TvView$2 instance) {
    Linkage site = Linkage.cells.get(5);
    if (site == null) {
      try {
        site = Linkage.keep(5, Linkage.site(TvView$2.bootstrapInitHandle(),MethodHandles.lookup(),"initializing", TvView$2.initializeType()), null);
      } catch (LinkageError error) {
        site = Linkage.keep(5, null, error);
      }
    }
    try {
      return (Object) ((CallSite) site.get()).getTarget().invokeExact(instance);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }
  /**
   * Cell 6, the last of seven: the bootstrapInit handle.
   */
  private static MethodHandle bootstrapInitHandle() {
    Linkage link = Linkage.cells.get(6);
    if (link == null) {
      try {
        link = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrapInit",TvView$2.bootstrapInitType()), null);
      } catch (ReflectiveOperationException fault) {
        link = Linkage.keep(6, null, Linkage.failure(fault));
      } catch (LinkageError error) {
        link = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) link.get();
  }
  private static MethodType bootstrapInitType() {
    Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, types);
  }
  private static MethodType initializeType() {
    Class<?>[] types = {TvView$2.class};
    return MethodType.methodType(Object.class, types);
  }
  // Lazily linked call sites and method handles, cached per cell along with any linkage failure.
  private static final class Linkage {
    /**
     * One slot for each index from 0 to 6; a null slot means not yet linked.
     */
    final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);
    final Object value;
    final LinkageError error;
    private Linkage(Object value, LinkageError linkageError) {
      this.value = value;
      this.error = linkageError;
    }
    /**
     * Only the first Linkage stored at pos sticks, so racing threads all return the same outcome.
     */
    static Linkage keep(int pos, Object value, LinkageError linkageError) {
      Linkage.cells.compareAndSet(pos, null, new Linkage(value,linkageError));
      return Linkage.cells.get(pos);
    }
    /**
     * A cached failure is rethrown on every call.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return this.value;
    }
    /**
     * Checks that the bootstrap returned a CallSite whose target type equals arguments[2]. Errors
     * pass through unchanged, and anything else is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle mh, Object... arguments) {
      try {
        Object result = mh.invokeWithArguments(arguments);
        if ((result instanceof CallSite) == false) {
          throw new ClassCastException();
        }
        if (((CallSite) result).getTarget().type().equals(arguments[2]) == false) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error fault) {
        throw fault;
      } catch (Throwable fault) {
        throw new BootstrapMethodError(fault);
      }
    }
    /**
     * Requires a Lookup as the first of at least two parameters, then casts the handle's result to
     * the class in arguments[2].
     */
    static Object constant(MethodHandle mh, Object... arguments) {
      try {
        if ((mh.type().parameterCount() < 2) || (mh.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(mh.invokeWithArguments(arguments));
      } catch (Error fault) {
        throw fault;
      } catch (Throwable fault) {
        throw new BootstrapMethodError(fault);
      }
    }
    /**
     * Converts a reflective lookup failure into the matching LinkageError subclass, with
     * IncompatibleClassChangeError as the default, and returns an existing LinkageError cause
     * unchanged.
     */
    static LinkageError failure(ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError) cause.getCause();
      }
      LinkageError linkage = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) {
        linkage = new IllegalAccessError(cause.getMessage());
      }
      if (cause instanceof NoSuchMethodException) {
        linkage = new NoSuchMethodError(cause.getMessage());
      }
      if (cause instanceof NoSuchFieldException) {
        linkage = new NoSuchFieldError(cause.getMessage());
      }
      linkage.initCause(cause.getCause() == null ? cause : cause.getCause());
      return linkage;
    }
    /**
     * Rethrows any Throwable unchecked. It is declared to return RuntimeException only so that
     * callers can write throw.
     */
    static <T extends Throwable> RuntimeException pass(Throwable fault) throws T {
      throw (T) fault;
    }
  }
}
