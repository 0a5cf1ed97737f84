/*
 * Adapts AccessibilityService.Callbacks to an AccessibilityService. Each public callback passes
 * its arguments to a static callX helper, which links a CallSite once through Robolectric's
 * InvokeDynamicSupport, caches it and invokes its target. The call sites are bootstrapped with
 * method handles to the private $$robo$$ methods, which forward to the held service. Linked sites,
 * method handles and link errors are shared by all instances in the seventeen slots of
 * Linkage.cells, and each helper owns a fixed slot. The per-instance __robo_data__ is filled
 * lazily by $$robo$init through a call site of its own.
 */
package android.accessibilityservice;

import android.os.IBinder;
import android.view.KeyEvent;
import android.view.WindowManagerImpl;
import android.view.accessibility.AccessibilityEvent;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class AccessibilityService$1 implements AccessibilityService.Callbacks, ShadowedObject{
	/**
	 * The public constructor assigns the service field before callConstructor runs, so this body
	 * has nothing to set.
	 */
	private void $$robo$$android_accessibilityservice_AccessibilityService_1$__constructor__(AccessibilityService service) { }
	/**
	 * These private methods do the actual forwarding to service. The matching xHandle helpers look
	 * them up by name string through findSpecial, so renaming one means changing that string too,
	 * or linking fails with NoSuchMethodError.
	 */
	private final void $$robo$$android_accessibilityservice_AccessibilityService_1$onServiceConnected() { service.onServiceConnected(); }
	private final void $$robo$$android_accessibilityservice_AccessibilityService_1$onInterrupt() { service.onInterrupt(); }
	private final void $$robo$$android_accessibilityservice_AccessibilityService_1$onAccessibilityEvent(AccessibilityEvent event) { service.onAccessibilityEvent(event); }
	/**
	 * The connection id and window token are stored on the service before the window manager is
	 * touched, so both fields are set even if the lookup below fails.
	 */
	private final void $$robo$$android_accessibilityservice_AccessibilityService_1$init(int connectionId, IBinder windowToken) {
        service.mConnectionId = connectionId;
        service.mWindowToken = windowToken;

        // The cast requires getSystemService("window") to return a WindowManagerImpl. Any other
        // type throws ClassCastException after both fields have been written.
        WindowManagerImpl wm = (WindowManagerImpl)service.getSystemService("window");
        // Set the window manager's default token.
        wm.setDefaultToken(windowToken);
    }
	private final boolean $$robo$$android_accessibilityservice_AccessibilityService_1$onGesture(int gestureId) { return service.onGesture(gestureId); }
	private final boolean $$robo$$android_accessibilityservice_AccessibilityService_1$onKeyEvent(KeyEvent event) { return service.onKeyEvent(event); }
	/**
	 * Every forwarding method dereferences this service reference. It stays null when the
	 * no-argument constructor is used.
	 */
	AccessibilityService service;

	private void __constructor__(AccessibilityService service) { $$robo$$android_accessibilityservice_AccessibilityService_1$__constructor__(service); }
	/**
	 * The order matters: service is assigned first so that $$robo$init and callConstructor already
	 * see it, then __robo_data__ is initialized, then the constructor call site runs with the same
	 * service.
	 */
	AccessibilityService$1(AccessibilityService service) { this.service = service; $$robo$init(); callConstructor(this, service); }
	@java.lang.Override()
	public void onServiceConnected() { callOnServiceConnected(this); }
	@java.lang.Override()
	public void onInterrupt() { callOnInterrupt(this); }
	@java.lang.Override()
	public void onAccessibilityEvent(AccessibilityEvent event) { callOnAccessibilityEvent(this, event); }
	@java.lang.Override()
	public void init(int connectionId, IBinder windowToken) { callInit(this, connectionId, windowToken); }
	@java.lang.Override()
	public boolean onGesture(int gestureId) { return callOnGesture(this, gestureId); }
	@java.lang.Override()
	public boolean onKeyEvent(KeyEvent event) { return callOnKeyEvent(this, event); }
	/**
	 * This form only initializes __robo_data__. It skips callConstructor and leaves service null.
	 */
	public AccessibilityService$1() {$$robo$init();}
	/**
	 * Transient, so it is not part of serialized state. It holds whatever the initializing call
	 * site returned.
	 */
	public transient java.lang.Object __robo_data__;
	/**
	 * callInitializing runs only while the field is null, so calling this from both constructors
	 * initializes once. If the call site returns null, the next call tries again.
	 */
	protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__ = callInitializing(this); } }
	/**
	 * Returns the stored value without triggering initialization, so it is null until $$robo$init
	 * has run.
	 */
	public java.lang.Object $$robo$getData() { return __robo_data__; }

  	// Caches linked call sites and method handles (or their link errors) by slot.
  	private static final class Linkage {
    	/**
    	 * Seventeen slots, each read and written by exactly one helper. Slots 0, 3, 5, 7, 9, 11,
    	 * 13 and 15 hold call sites, 1 and 16 hold bootstrap handles, and 2, 4, 6, 8, 10, 12 and
    	 * 14 hold implementation handles. A new helper needs a new index and a larger array.
    	 */
    	static final AtomicReferenceArray<Linkage> cells =
                new AtomicReferenceArray<>(17);
    	/**
    	 * In every Linkage created here exactly one of value and error is non-null, because each
    	 * keep call passes either a value with null or null with an error.
    	 */
    	final Object value;
    	final LinkageError error;
    	Linkage(Object value, LinkageError error) {
      		this.value = value;
      		this.error = error;
    	}

    	/**
    	 * Only the first store into an empty cell wins. A thread that loses the race drops its own
    	 * Linkage and returns the winner's, so every caller of a slot sees the same call site,
    	 * handle or error. Errors are cached the same way, so a slot that failed once throws that
    	 * error on every later use instead of relinking.
    	 */
    	static Linkage keep(int cell, Object value, LinkageError error) {
      		cells.compareAndSet(cell, null, new Linkage(value, error));
      		return cells.get(cell);
    	}

    	/**
    	 * Rethrows the cached LinkageError object itself, so repeated failures surface as one
    	 * exception with the stack trace of the first failure.
    	 */
    	Object get() {
      		if (error != null) {
				throw error;
      		}
      		return value;
    	}





    /**
     * The parameters are the bootstrap arguments in order: lookup, name and MethodType, then for
     * callback sites an implementation handle and 0. The result must be a CallSite whose target
     * type equals parameters[2]; for example, the init site must end up typed
     * (AccessibilityService$1, int, IBinder)void. Errors pass through unchanged, while every other
     * throwable, including the ClassCastException and WrongMethodTypeException raised here, is
     * wrapped in BootstrapMethodError.
     */
    static Object site(
        MethodHandle bootstrap, Object... parameters) {
      try {
        Object result = bootstrap.invokeWithArguments(parameters);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(parameters[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error thrown) {
        throw thrown;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

  

    static Object constant(
        MethodHandle bootstrap, Object... parameters) {
      try {
              if (bootstrap.type().parameterCount() < 2
              || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
           throw new BootstrapMethodError();
         }
        return MethodHandles.identity((Class<?>) parameters[2]).invoke(bootstrap.invokeWithArguments(parameters));
      } catch (Error thrown) {
        throw thrown;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }
    /**
     * A reflective failure that already wraps a LinkageError returns that cause unchanged.
     * Otherwise the exception type picks the error: IllegalAccessException gives
     * IllegalAccessError, NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException
     * gives NoSuchFieldError, and anything else, such as ClassNotFoundException, gives
     * IncompatibleClassChangeError, each keeping the message.
     */
    static LinkageError failure(final ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return ((LinkageError) thrown.getCause());
      }
      LinkageError link = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) {
        link = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        link = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        link = new NoSuchFieldError(thrown.getMessage());
      }
      // The cause is the reflective exception's own cause when it has one, otherwise the exception
      // itself. For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError
      // caused by that exception.
      link.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return link;
    }

    /**
     * Throws any Throwable without wrapping it. T is erased, so the cast is unchecked and checked
     * exceptions escape undeclared. The RuntimeException return type only lets callers write throw
     * pass(...); the method never returns normally.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
  /**
   * Links slot 0 on first use, then invokes its target with (instance, service), matching
   * constructorType. Throwables from the target reach the caller unwrapped through pass.
   */
  private static void callConstructor(AccessibilityService$1 instance,  AccessibilityService service) {
    Linkage link = Linkage.cells.get(0);
    if (link == null) {
      try {
        // Only LinkageError is caught while linking. This covers BootstrapMethodError from site
        // and errors from bootstrapHandle or constructorHandle, and caching it makes later calls
        // fail at once with the same error.
        link = Linkage.keep(
				0,
				Linkage.site(
					bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError thrown) {
        link = Linkage.keep(0, null, thrown);
      }
    }
    try {
      // link.get() sits inside this try, so a cached LinkageError is also rethrown unchanged
      // through pass.
      MethodHandle method = ((CallSite) link.get()).getTarget();
      method.invokeExact(instance, service);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }
  /**
   * Resolves InvokeDynamicSupport.bootstrap once and caches it in slot 1, where every callback
   * helper shares it. A missing or inaccessible method is converted by failure and cached as an
   * error.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage link = Linkage.cells.get(1);
    if (link == null) {
      try {
        link = Linkage.keep(
				1,
                MethodHandles.lookup()
						.findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), 
                null);
      } catch (ReflectiveOperationException thrown) {
        link = Linkage.keep(1, null, Linkage.failure(thrown));
      } catch (LinkageError thrown) {
        link = Linkage.keep(1, null, thrown);
      }
    }
    return (MethodHandle) link.get();
  }
  /**
   * Must match the arguments passed to site: lookup, name, call site type, implementation handle
   * and the int 0, returning CallSite.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = new Class<?>[]{
        MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
         int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }
  /**
   * The call site type carries the receiver as an explicit first parameter, so it has one more
   * parameter than constructorImplType.
   */
  private static MethodType constructorType() {
    Class<?>[] parameters = new Class<?>[]{
        AccessibilityService$1.class, AccessibilityService.class
    	};
    return MethodType.methodType(void.class, parameters);
  }
  /**
   * Using this class as both owner and special caller lets findSpecial bind the private method
   * without virtual dispatch. The returned handle prepends the receiver, turning
   * (AccessibilityService)void into (AccessibilityService$1, AccessibilityService)void, which
   * equals constructorType.
   */
  private static MethodHandle constructorHandle() {
    Linkage link = Linkage.cells.get(2);
    if (link == null) {
      try {
        link = Linkage.keep(
				2,
                MethodHandles.lookup()
						.findSpecial(	
								AccessibilityService$1.class, 										"$$robo$$android_accessibilityservice_AccessibilityService_1$__constructor__",
                                constructorImplType(),
                                AccessibilityService$1.class), 
                null);
      } catch (ReflectiveOperationException thrown) {
        link = Linkage.keep(2, null, Linkage.failure(thrown));
      } catch (LinkageError thrown) {
        link = Linkage.keep(2, null, thrown);
      }
    }
    return (MethodHandle) link.get();
  }
  private static MethodType constructorImplType() {
	Class<?>[] parameters = new Class<?>[]{
			AccessibilityService.class
		};
    return MethodType.methodType(void.class, parameters);
  }
  /**
   * Follows the same pattern as callConstructor, using slots 3 and 4. Its receiver-only type
   * voidSelfType is shared with callOnInterrupt.
   */
  private static void callOnServiceConnected(AccessibilityService$1 instance) {
    Linkage link = Linkage.cells.get(3);
    if (link == null) {
      try {
        link = Linkage.keep(
				3,
				Linkage.site(
					bootstrapHandle(), MethodHandles.lookup(), "onServiceConnected", voidSelfType(), onServiceConnectedHandle(), 0), null);
      } catch (LinkageError thrown) {
        link = Linkage.keep(3, null, thrown);
      }
    }
    try {
      MethodHandle method = ((CallSite) link.get()).getTarget();
      method.invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }
  /**
   * Shared by the onServiceConnected and onInterrupt sites, whose implementations take no
   * arguments.
   */
  private static MethodType voidSelfType() {
    Class<?>[] parameters = new Class<?>[]{
        AccessibilityService$1.class
    	};
    return MethodType.methodType(void.class, parameters);
  }
  private static MethodHandle onServiceConnectedHandle() {
    Linkage link = Linkage.cells.get(4);
    if (link == null) {
      try {
        link = Linkage.keep(
				4,
                MethodHandles.lookup()
						.findSpecial(	
								AccessibilityService$1.class, 										"$$robo$$android_accessibilityservice_AccessibilityService_1$onServiceConnected",
                                noArgVoidType(),
                                AccessibilityService$1.class), 
                null);
      } catch (ReflectiveOperationException thrown) {
        link = Linkage.keep(4, null, Linkage.failure(thrown));
      } catch (LinkageError thrown) {
        link = Linkage.keep(4, null, thrown);
      }
    }
    return (MethodHandle) link.get();
  }
  /**
   * An empty parameter list. findSpecial adds the receiver, giving (AccessibilityService$1)void to
   * match voidSelfType.
   */
  private static MethodType noArgVoidType() {
	Class<?>[] parameters = new Class<?>[]{
	};
    return MethodType.methodType(void.class, parameters);
  }
  /**
   * Uses slots 5 and 6. It reuses voidSelfType and noArgVoidType because onInterrupt has the same
   * shape as onServiceConnected.
   */
  private static void callOnInterrupt(AccessibilityService$1 instance) {
    Linkage link = Linkage.cells.get(5);
    if (link == null) {
      try {
        link = Linkage.keep(
				5,
				Linkage.site(
					bootstrapHandle(), MethodHandles.lookup(), "onInterrupt", voidSelfType(), onInterruptHandle(), 0), null);
      } catch (LinkageError thrown) {
        link = Linkage.keep(5, null, thrown);
      }
    }
    try {
      MethodHandle method = ((CallSite) link.get()).getTarget();
      method.invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }
  private static MethodHandle onInterruptHandle() {
    Linkage link = Linkage.cells.get(6);
    if (link == null) {
      try {
        link = Linkage.keep(
				6,
                MethodHandles.lookup()
						.findSpecial(	
								AccessibilityService$1.class, 										"$$robo$$android_accessibilityservice_AccessibilityService_1$onInterrupt",
                                noArgVoidType(),
                                AccessibilityService$1.class), 
                null);
      } catch (ReflectiveOperationException thrown) {
        link = Linkage.keep(6, null, Linkage.failure(thrown));
      } catch (LinkageError thrown) {
        link = Linkage.keep(6, null, thrown);
      }
    }
    return (MethodHandle) link.get();
  }
  /**
   * Uses slots 7 and 8. The event is passed on exactly as received.
   */
  private static void callOnAccessibilityEvent(AccessibilityService$1 instance,  AccessibilityEvent event) {
    Linkage link = Linkage.cells.get(7);
    if (link == null) {
      try {
        link = Linkage.keep(
				7,
				Linkage.site(
					bootstrapHandle(), MethodHandles.lookup(), "onAccessibilityEvent", eventVoidType(), onAccessibilityEventHandle(), 0), null);
      } catch (LinkageError thrown) {
        link = Linkage.keep(7, null, thrown);
      }
    }
    try {
      MethodHandle method = ((CallSite) link.get()).getTarget();
      method.invokeExact(instance, event);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }
  private static MethodType eventVoidType() {
    Class<?>[] parameters = new Class<?>[]{
        AccessibilityService$1.class, AccessibilityEvent.class
    	};
    return MethodType.methodType(void.class, parameters);
  }
  private static MethodHandle onAccessibilityEventHandle() {
    Linkage link = Linkage.cells.get(8);
    if (link == null) {
      try {
        link = Linkage.keep(
				8,
                MethodHandles.lookup()
						.findSpecial(	
								AccessibilityService$1.class, 										"$$robo$$android_accessibilityservice_AccessibilityService_1$onAccessibilityEvent",
                                eventParamVoidType(),
                                AccessibilityService$1.class), 
                null);
      } catch (ReflectiveOperationException thrown) {
        link = Linkage.keep(8, null, Linkage.failure(thrown));
      } catch (LinkageError thrown) {
        link = Linkage.keep(8, null, thrown);
      }
    }
    return (MethodHandle) link.get();
  }
  /**
   * The implementation type without the receiver. With the receiver added it equals eventVoidType,
   * which site checks against.
   */
  private static MethodType eventParamVoidType() {
	Class<?>[] parameters = new Class<?>[]{
			AccessibilityEvent.class
		};
    return MethodType.methodType(void.class, parameters);
  }
  /**
   * Uses slots 9 and 10. initImplType (int, IBinder)void plus the receiver becomes
   * (AccessibilityService$1, int, IBinder)void, which equals initType, so site accepts the call
   * site only if its target keeps that type.
   */
  private static void callInit(AccessibilityService$1 instance,  int connectionId,  IBinder windowToken) {
    Linkage link = Linkage.cells.get(9);
    if (link == null) {
      try {
        link = Linkage.keep(
				9,
				Linkage.site(
					bootstrapHandle(), MethodHandles.lookup(), "init", initType(), initHandle(), 0), null);
      } catch (LinkageError thrown) {
        link = Linkage.keep(9, null, thrown);
      }
    }
    try {
      MethodHandle method = ((CallSite) link.get()).getTarget();
      method.invokeExact(instance, connectionId, windowToken);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }
  private static MethodType initType() {
    Class<?>[] parameters = new Class<?>[]{
        AccessibilityService$1.class, int.class, IBinder.class
    	};
    return MethodType.methodType(void.class, parameters);
  }
  private static MethodHandle initHandle() {
    Linkage link = Linkage.cells.get(10);
    if (link == null) {
      try {
        link = Linkage.keep(
				10,
                MethodHandles.lookup()
						.findSpecial(	
								AccessibilityService$1.class, 										"$$robo$$android_accessibilityservice_AccessibilityService_1$init",
                                initImplType(),
                                AccessibilityService$1.class), 
                null);
      } catch (ReflectiveOperationException thrown) {
        link = Linkage.keep(10, null, Linkage.failure(thrown));
      } catch (LinkageError thrown) {
        link = Linkage.keep(10, null, thrown);
      }
    }
    return (MethodHandle) link.get();
  }
  private static MethodType initImplType() {
	Class<?>[] parameters = new Class<?>[]{
			int.class, IBinder.class
		};
    return MethodType.methodType(void.class, parameters);
  }
  /**
   * Uses slots 11 and 12. The (boolean) cast on invokeExact is part of the exact call type, so the
   * result must be declared boolean to match gestureType.
   */
  private static boolean callOnGesture(AccessibilityService$1 instance,  int gestureId) {
    Linkage link = Linkage.cells.get(11);
    if (link == null) {
      try {
        link = Linkage.keep(
				11,
				Linkage.site(
					bootstrapHandle(), MethodHandles.lookup(), "onGesture", gestureType(), onGestureHandle(), 0), null);
      } catch (LinkageError thrown) {
        link = Linkage.keep(11, null, thrown);
      }
    }
    try {
      MethodHandle method = ((CallSite) link.get()).getTarget();
      return (boolean) method.invokeExact(instance, gestureId);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }
  private static MethodType gestureType() {
    Class<?>[] parameters = new Class<?>[]{
        AccessibilityService$1.class, int.class
    	};
    return MethodType.methodType(boolean.class, parameters);
  }
  private static MethodHandle onGestureHandle() {
    Linkage link = Linkage.cells.get(12);
    if (link == null) {
      try {
        link = Linkage.keep(
				12,
                MethodHandles.lookup()
						.findSpecial(	
								AccessibilityService$1.class, 										"$$robo$$android_accessibilityservice_AccessibilityService_1$onGesture",
                                gestureImplType(),
                                AccessibilityService$1.class), 
                null);
      } catch (ReflectiveOperationException thrown) {
        link = Linkage.keep(12, null, Linkage.failure(thrown));
      } catch (LinkageError thrown) {
        link = Linkage.keep(12, null, thrown);
      }
    }
    return (MethodHandle) link.get();
  }
  private static MethodType gestureImplType() {
	Class<?>[] parameters = new Class<?>[]{
			int.class
		};
    return MethodType.methodType(boolean.class, parameters);
  }
  /**
   * Uses slots 13 and 14. Like callOnGesture, it returns the target's boolean result unchanged.
   */
  private static boolean callOnKeyEvent(AccessibilityService$1 instance,  KeyEvent event) {
    Linkage link = Linkage.cells.get(13);
    if (link == null) {
      try {
        link = Linkage.keep(
				13,
				Linkage.site(
					bootstrapHandle(), MethodHandles.lookup(), "onKeyEvent", keyEventType(), onKeyEventHandle(), 0), null);
      } catch (LinkageError thrown) {
        link = Linkage.keep(13, null, thrown);
      }
    }
    try {
      MethodHandle method = ((CallSite) link.get()).getTarget();
      return (boolean) method.invokeExact(instance, event);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }
  private static MethodType keyEventType() {
    Class<?>[] parameters = new Class<?>[]{
        AccessibilityService$1.class, KeyEvent.class
    	};
    return MethodType.methodType(boolean.class, parameters);
  }
  private static MethodHandle onKeyEventHandle() {
    Linkage link = Linkage.cells.get(14);
    if (link == null) {
      try {
        link = Linkage.keep(
				14,
                MethodHandles.lookup()
						.findSpecial(	
								AccessibilityService$1.class, 										"$$robo$$android_accessibilityservice_AccessibilityService_1$onKeyEvent",
                                keyEventImplType(),
                                AccessibilityService$1.class), 
                null);
      } catch (ReflectiveOperationException thrown) {
        link = Linkage.keep(14, null, Linkage.failure(thrown));
      } catch (LinkageError thrown) {
        link = Linkage.keep(14, null, thrown);
      }
    }
    return (MethodHandle) link.get();
  }
  private static MethodType keyEventImplType() {
	Class<?>[] parameters = new Class<?>[]{
			KeyEvent.class
		};
    return MethodType.methodType(boolean.class, parameters);
  }
  /**
   * Uses slots 15 and 16. Unlike the callback sites, this one is bootstrapped with only lookup,
   * name and type, so no implementation handle or 0 is passed. Its target takes the instance and
   * returns the Object that $$robo$init stores.
   */
  private static java.lang.Object callInitializing(AccessibilityService$1 instance) {
    Linkage link = Linkage.cells.get(15);
    if (link == null) {
      try {
        link = Linkage.keep(
				15,
				Linkage.site(
					initializingBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
      } catch (LinkageError thrown) {
        link = Linkage.keep(15, null, thrown);
      }
    }
    try {
      MethodHandle method = ((CallSite) link.get()).getTarget();
      return (java.lang.Object) method.invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }
  /**
   * Resolves InvokeDynamicSupport.bootstrapInit with the three-parameter type from
   * bootstrapInitType. Failures are cached in slot 16, just as bootstrapHandle caches its own in
   * slot 1.
   */
  private static MethodHandle initializingBootstrapHandle() {
    Linkage link = Linkage.cells.get(16);
    if (link == null) {
      try {
        link = Linkage.keep(
				16,
                MethodHandles.lookup()
						.findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), 
                null);
      } catch (ReflectiveOperationException thrown) {
        link = Linkage.keep(16, null, Linkage.failure(thrown));
      } catch (LinkageError thrown) {
        link = Linkage.keep(16, null, thrown);
      }
    }
    return (MethodHandle) link.get();
  }
  private static MethodType bootstrapInitType() {
    Class<?>[] parameters = new Class<?>[]{
        MethodHandles.Lookup.class, String.class, MethodType.class
    	};
    return MethodType.methodType(CallSite.class, parameters);
  }
  /**
   * Serves both as the call site type passed to site and as the type site compares the target
   * against.
   */
  private static MethodType initializingType() {
    Class<?>[] parameters = new Class<?>[]{
        AccessibilityService$1.class
    	};
    return MethodType.methodType(java.lang.Object.class, parameters);
  }
}
