/*
 * Implements the IWindowFocusObserver stub for a WindowId.FocusObserver owner. focusGained and
 * focusLost look up the WindowId registered for the input token in owner.mRegistrations under that
 * map's lock. If owner.mHandler is set, they post a message with what 1 or 2 to it; if not, they
 * call owner.onFocusGained or onFocusLost directly. Each callback, and the owner-taking
 * constructor, routes through a call site that InvokeDynamicSupport.bootstrap builds once from a
 * handle to the private $$robo$$ body and caches in a static Linkage cell. Both constructors run
 * $$robo$init first, and only the one-argument constructor sets owner and links the constructor
 * body.
 */
package android.view;

import android.os.IBinder;
import android.os.Message;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class WindowId$FocusObserver$1 extends IWindowFocusObserver.Stub implements ShadowedObject {
  /**
   * Returns the object that $$robo$init stored, or null before it has run.
   */
  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Empty body. The Java constructor assigns owner before linking and running it, so the field is
   * already set by the time this runs.
   */
  private void $$robo$$android_view_WindowId_FocusObserver_1$__constructor__(WindowId.FocusObserver owner) {
  }

  private void __constructor__(WindowId.FocusObserver owner) {
  {
      $$robo$$android_view_WindowId_FocusObserver_1$__constructor__(owner);
      return;
    }
  }

  @Override
  public void focusGained(IBinder inputToken) {
    // Routes through the call site in cell 3 rather than calling the body directly.
    linkFocusGained(this, inputToken);
  }

  private final void $$robo$$android_view_WindowId_FocusObserver_1$focusGained(IBinder inputToken) {
    WindowId wi;
    // Only the map lookup is held under the owner.mRegistrations lock, and dispatch happens after
    // the lock is released. Whatever get returns for an unknown token is passed on unchanged.
    synchronized (owner.mRegistrations) {
      wi = owner.mRegistrations.get(inputToken);
    }
    if (owner.mHandler != null) {
      // obtainMessage(1, wi) sets what to 1 and obj to wi. The handler then delivers the callback
      // on its own thread instead of the binder caller's thread.
      final Message m = owner.mHandler.obtainMessage(1, wi);
      owner.mHandler.sendMessage(m);
    } else {
      // With no handler, the owner callback runs synchronously on the thread that delivered
      // focusGained.
      owner.onFocusGained(wi);
    }
  }

  @Override
  public void focusLost(IBinder inputToken) {
    linkFocusLost(this, inputToken);
  }

  /**
   * Mirrors focusGained, except that it uses message what 2 and the onFocusLost callback.
   */
  private final void $$robo$$android_view_WindowId_FocusObserver_1$focusLost(IBinder inputToken) {
    WindowId wi;
    synchronized (owner.mRegistrations) {
      wi = owner.mRegistrations.get(inputToken);
    }
    if (owner.mHandler != null) {
      final Message m = owner.mHandler.obtainMessage(2, wi);
      owner.mHandler.sendMessage(m);
    } else {
      owner.onFocusLost(wi);
    }
  }

  /**
   * Package-private back reference used by both callbacks. It is set only by the one-argument
   * constructor, before $$robo$init runs.
   */
  WindowId.FocusObserver owner;

  /**
   * Cell 0 caches the constructor site of type (WindowId$FocusObserver$1,FocusObserver)void. The
   * body handle is declared as (FocusObserver)void, and findSpecial prepends the receiver.
   */
  private static void linkConstructor(
      WindowId$FocusObserver$1 $instance, WindowId.FocusObserver owner) {
    Linkage $linkage = Linkage.cells.get(0);
    if ($linkage == null) {
      try {
        Object $caller = MethodHandles.lookup();
        String $name = "__constructor__";
        MethodType $methodType = constructorType();
        MethodHandle $metafactory = constructorHandle();
        MethodHandle $bootstrap = bootstrapHandle();
        Object $callsite = Linkage.site($bootstrap, $caller, $name, $methodType, $metafactory, 0);
        $linkage = Linkage.keep(0, $callsite, null);
      } catch (LinkageError $e) {
        $linkage = Linkage.keep(0, null, $e);
      }
    }
    try {
      CallSite $callsite = (CallSite) $linkage.get();
      // invokeExact needs the argument static types to equal the site type, so owner is passed
      // with its declared FocusObserver type.
      $callsite.getTarget().invokeExact($instance, owner);
    } catch (Throwable $t) {
      // Rethrows whatever the body or linking threw, unwrapped.
      throw Linkage.pass($t);
    }
  }

  /**
   * Cell 1 holds the handle to InvokeDynamicSupport.bootstrap, shared by the constructor and both
   * focus callbacks. Lookup failures are mapped to LinkageErrors and cached.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage $linkage = Linkage.cells.get(1);
    if ($linkage == null) {
      try {
        $linkage =
            Linkage.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                null);
      } catch (ReflectiveOperationException $e) {
        $linkage = Linkage.keep(1, null, Linkage.failure($e));
      } catch (LinkageError $e) {
        $linkage = Linkage.keep(1, null, $e);
      }
    }
    return (MethodHandle) $linkage.get();
  }

  /**
   * Must equal bootstrap's signature for findStatic to succeed. The trailing int receives the
   * boxed 0 passed by each link method.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(
        CallSite.class,
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class,
        MethodHandle.class,
        int.class);
  }

  private static MethodType constructorType() {
    return MethodType.methodType(void.class, WindowId$FocusObserver$1.class, WindowId.FocusObserver.class);
  }

  /**
   * Cell 2: findSpecial with this class as the special caller binds the private constructor body
   * directly.
   */
  private static MethodHandle constructorHandle() {
    Linkage $linkage = Linkage.cells.get(2);
    if ($linkage == null) {
      try {
        $linkage =
            Linkage.keep(
                2,
                MethodHandles.lookup()
                    .findSpecial(
                        WindowId$FocusObserver$1.class,
                        "$$robo$$android_view_WindowId_FocusObserver_1$__constructor__",
                        constructorParamType(),
                        WindowId$FocusObserver$1.class),
                null);
      } catch (ReflectiveOperationException $e) {
        $linkage = Linkage.keep(2, null, Linkage.failure($e));
      } catch (LinkageError $e) {
        $linkage = Linkage.keep(2, null, $e);
      }
    }
    return (MethodHandle) $linkage.get();
  }

  private static MethodType constructorParamType() {
    return MethodType.methodType(void.class, WindowId.FocusObserver.class);
  }

  /**
   * Cell 3 caches the focusGained site. On first use it gathers the bootstrap and body handles and
   * builds the site with Linkage.site. A LinkageError is cached, so later calls rethrow it from
   * get().
   */
  private static void linkFocusGained(WindowId$FocusObserver$1 $instance, IBinder inputToken) {
    Linkage $linkage = Linkage.cells.get(3);
    if ($linkage == null) {
      try {
        Object $caller = MethodHandles.lookup();
        String $name = "focusGained";
        MethodType $methodType = focusGainedSiteType();
        MethodHandle $metafactory = focusGainedHandle();
        MethodHandle $bootstrap = bootstrapHandle();
        Object $callsite =
            Linkage.site($bootstrap, $caller, $name, $methodType, $metafactory, ((Object) 0));
        $linkage = Linkage.keep(3, $callsite, null);
      } catch (LinkageError $e) {
        $linkage = Linkage.keep(3, null, $e);
      }
    }
    try {
      CallSite $callsite = (CallSite) $linkage.get();
      $callsite.getTarget().invokeExact($instance, inputToken);
    } catch (Throwable $t) {
      throw Linkage.pass($t);
    }
  }

  /**
   * Shared by both callbacks because each takes the receiver and an IBinder and returns void.
   */
  private static MethodType focusGainedSiteType() {
    return MethodType.methodType(void.class, WindowId$FocusObserver$1.class, IBinder.class);
  }

  /**
   * Cell 4 holds the handle to the private focusGained body.
   */
  private static MethodHandle focusGainedHandle() {
    Linkage $linkage = Linkage.cells.get(4);
    if ($linkage == null) {
      try {
        $linkage =
            Linkage.keep(
                4,
                MethodHandles.lookup()
                    .findSpecial(
                        WindowId$FocusObserver$1.class,
                        "$$robo$$android_view_WindowId_FocusObserver_1$focusGained",
                        focusGainedType(),
                        WindowId$FocusObserver$1.class),
                null);
      } catch (ReflectiveOperationException $e) {
        $linkage = Linkage.keep(4, null, Linkage.failure($e));
      } catch (LinkageError $e) {
        $linkage = Linkage.keep(4, null, $e);
      }
    }
    return (MethodHandle) $linkage.get();
  }

  private static MethodType focusGainedType() {
    return MethodType.methodType(void.class, IBinder.class);
  }

  /**
   * Cell 5 caches the focusLost site. It reuses focusGainedSiteType because the signatures are
   * identical, and only the name and body handle differ.
   */
  private static void linkFocusLost(WindowId$FocusObserver$1 $instance, IBinder inputToken) {
    Linkage $linkage = Linkage.cells.get(5);
    if ($linkage == null) {
      try {
        Object $caller = MethodHandles.lookup();
        String $name = "focusLost";
        MethodType $methodType = focusGainedSiteType();
        MethodHandle $metafactory = focusLostHandle();
        MethodHandle $bootstrap = bootstrapHandle();
        Object $callsite =
            Linkage.site($bootstrap, $caller, $name, $methodType, $metafactory, ((Object) 0));
        $linkage = Linkage.keep(5, $callsite, null);
      } catch (LinkageError $e) {
        $linkage = Linkage.keep(5, null, $e);
      }
    }
    try {
      CallSite $callsite = (CallSite) $linkage.get();
      $callsite.getTarget().invokeExact($instance, inputToken);
    } catch (Throwable $t) {
      throw Linkage.pass($t);
    }
  }

  /**
   * Cell 6 holds the handle to the private focusLost body, declared with the shared (IBinder)void
   * type.
   */
  private static MethodHandle focusLostHandle() {
    Linkage $linkage = Linkage.cells.get(6);
    if ($linkage == null) {
      try {
        $linkage =
            Linkage.keep(
                6,
                MethodHandles.lookup()
                    .findSpecial(
                        WindowId$FocusObserver$1.class,
                        "$$robo$$android_view_WindowId_FocusObserver_1$focusLost",
                        focusGainedType(),
                        WindowId$FocusObserver$1.class),
                null);
      } catch (ReflectiveOperationException $e) {
        $linkage = Linkage.keep(6, null, Linkage.failure($e));
      } catch (LinkageError $e) {
        $linkage = Linkage.keep(6, null, $e);
      }
    }
    return (MethodHandle) $linkage.get();
  }

  /**
   * Runs only while __robo_data__ is null, so a second call keeps the first value. Cell 7 caches a
   * site from bootstrapInit whose target maps this instance to its data object.
   */
  @Override protected void $$robo$init() {
    if (__robo_data__ == null) {
      Linkage $linkage = Linkage.cells.get(7);
      if ($linkage == null) {
        try {
          Object $caller = MethodHandles.lookup();
          String $name = "initializing";
          MethodType $methodType = initializingType();
          MethodHandle $bootstrap = bootstrapInitHandle();
          Object $callsite = Linkage.site($bootstrap, $caller, $name, $methodType);
          $linkage = Linkage.keep(7, $callsite, null);
        } catch (LinkageError $e) {
          $linkage = Linkage.keep(7, null, $e);
        }
      }
      try {
        CallSite $callsite = (CallSite) $linkage.get();
        __robo_data__ = (Object) $callsite.getTarget().invokeExact(this);
      } catch (Throwable $t) {
        throw Linkage.pass($t);
      }
    }
  }

  /**
   * Cell 8 holds the handle to InvokeDynamicSupport.bootstrapInit, used only by $$robo$init.
   */
  private static MethodHandle bootstrapInitHandle() {
    Linkage $linkage = Linkage.cells.get(8);
    if ($linkage == null) {
      try {
        $linkage =
            Linkage.keep(
                8,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
                null);
      } catch (ReflectiveOperationException $e) {
        $linkage = Linkage.keep(8, null, Linkage.failure($e));
      } catch (LinkageError $e) {
        $linkage = Linkage.keep(8, null, $e);
      }
    }
    return (MethodHandle) $linkage.get();
  }

  private static MethodType bootstrapInitType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }

  private static MethodType initializingType() {
    return MethodType.methodType(Object.class, WindowId$FocusObserver$1.class);
  }

  /**
   * The order is required: owner is assigned first, then __robo_data__ is filled, then the
   * constructor body is linked and run.
   */
  WindowId$FocusObserver$1(WindowId.FocusObserver owner) {
    this.owner = owner;
    $$robo$init();
    linkConstructor(this, owner);
  }

  /**
   * Runs only $$robo$init: no owner is assigned and the constructor body site is never invoked.
   */
  public WindowId$FocusObserver$1() {
    $$robo$init();
  }

  public transient Object __robo_data__;

  /** Lazily linked call sites and method handles, each cached once in its own cell. */
  private static final class Linkage {
    /**
     * Nine cells, indexes 0 to 8, and each index is used by exactly one method of the enclosing
     * class.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet stores only into an empty cell, so concurrent linkers all return the first
     * stored Linkage and later results are discarded.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * Throws the cached LinkageError on each call, or returns the stored site or handle.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * arguments[2] is the requested MethodType. A result that is not a CallSite, or whose target
     * type differs from it, is rejected. Errors propagate unchanged, and other throwables become
     * BootstrapMethodError.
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
      } catch (Error $e) {
        throw $e;
      } catch (Throwable $t) {
        throw new BootstrapMethodError($t);
      }
    }

    /**
     * Refuses a bootstrap whose type lacks a leading Lookup among at least two parameters. Its
     * result is passed through an identity handle of the class in arguments[2], which casts it to
     * that class.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error $e) {
        throw $e;
      } catch (Throwable $t) {
        throw new BootstrapMethodError($t);
      }
    }

    /**
     * Keeps a LinkageError cause as is. Otherwise it picks IllegalAccessError, NoSuchMethodError
     * or NoSuchFieldError to match the exception type, falling back to
     * IncompatibleClassChangeError. The cause is the original cause, or the exception itself when
     * it has none.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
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
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * Casting to the generic T lets checked throwables escape undeclared. The RuntimeException
     * return type allows throw Linkage.pass(t) at call sites.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
