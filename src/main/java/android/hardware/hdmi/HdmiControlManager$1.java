/*
 * Forwards hotplug events from the IHdmiHotplugEventListener.Stub binder side to the
 * HdmiControlManager.HotplugEventListener stored in listener. The constructor and onReceived each
 * enter through a Robolectric invokedynamic call site instead of calling their private $$robo$$
 * bodies. Each invoke helper links its CallSite once through InvokeDynamicSupport.bootstrap,
 * giving it a findSpecial handle to the matching body, then invokes the target with exactly typed
 * arguments. Linkage keeps each site, handle or linking error in one of seven shared cells, so the
 * first stored result is reused and a cached failure is rethrown. $$robo$init fills __robo_data__
 * through a bootstrapInit site before the constructor call site runs.
 */
package android.hardware.hdmi;

import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Adapter class to convert {@link android.hardware.hdmi.HdmiControlManager.HotplugEventListener}
 * into {@link android.hardware.hdmi.IHdmiHotplugEventListener}.
 */
public class HdmiControlManager$1
  extends IHdmiHotplugEventListener.Stub
  implements ShadowedObject
{
  /**
   * Lazily filled by $$robo$init and exposed through $$robo$getData. It is transient, so Java
   * serialization skips it.
   */
  public transient java.lang.Object __robo_data__;

  /**
   * Target of every forwarded hotplug event. It is null after the no-arg constructor.
   */
  HdmiControlManager.HotplugEventListener listener;

  /**
   * Stored next to listener and passed to the constructor call site along with it.
   */
  HdmiControlManager manager;

  /**
   * Bound by constructorHandle; with the receiver prepended, its (HdmiControlManager,
   * HotplugEventListener)void type is constructorType. The Java constructor has already assigned
   * both fields.
   */
  private void $$robo$$android_hardware_hdmi_HdmiControlManager_1$__constructor__(HdmiControlManager manager, HdmiControlManager.HotplugEventListener listener) {
  }

private final void $$robo$$android_hardware_hdmi_HdmiControlManager_1$onReceived(HdmiHotplugEvent event) {
            // Qualified this is the same instance, so this forwards the event object unchanged to
            // listener.
            HdmiControlManager$1.this.listener.onReceived(event);
  }

private void __constructor__(HdmiControlManager manager, HdmiControlManager.HotplugEventListener listener){  $$robo$$android_hardware_hdmi_HdmiControlManager_1$__constructor__(manager,listener);}

  /**
   * Both fields are assigned before $$robo$init, and the data is set before the cell 0 call site
   * runs, so that site sees a fully populated instance.
   */
  HdmiControlManager$1(HdmiControlManager manager, HdmiControlManager.HotplugEventListener listener) {
    super();
    this.manager = manager;

    this.listener = listener;
    $$robo$init();
    invokeConstructor(this, manager, listener);
  }

  /**
   * Routes through the call site in cell 3 rather than calling the private body.
   */
  public void onReceived(HdmiHotplugEvent event) {
    invokeOnReceived(this, event);
  }

  /**
   * Sets up only the instance data; manager and listener stay null.
   */
  public HdmiControlManager$1() {
    $$robo$init();
  }

  @Override
  protected void $$robo$init() {
    // Runs once per instance in effect: a second call finds the slot filled and keeps it.
    if (__robo_data__ == null) __robo_data__ = initializeData(this);
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }


/* Lazily links call sites and method handles once per cell and caches the outcome. */
private static final class Linkage {
	/**
	 * Seven cells: 0 is the constructor site, 1 the bootstrap handle, and 2 the constructor
	 * handle. Cells 3 and 4 hold the onReceived site and handle, 5 is the init site and 6 the
	 * bootstrapInit handle.
	 */
	static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray(7);
	final java.lang.Object value;
	final LinkageError error;
	Linkage(java.lang.Object value, LinkageError error) {
		this.value = value;
		this.error = error;
	}
	static Linkage keep(int index, java.lang.Object value, LinkageError error) {
		// Only an empty cell is written, so a racing thread's later result is discarded and every
		// caller returns whatever was stored first.
		cells.compareAndSet(index, null, new Linkage(value, error));
		return cells.get(index);
	}
	java.lang.Object get() {
		if (error == null) return value;
		throw error;
	}
	static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap,
			java.lang.Object... metadata) {
		try {
			// For the sites here, metadata[2] is the MethodType given at the call, and the checks
			// below require the target to match it exactly.
			java.lang.Object result = bootstrap.invokeWithArguments(metadata);
			if (!(result instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
			if (!((java.lang.invoke.CallSite)result).getTarget().type().equals(metadata[2]))
				throw new java.lang.invoke.WrongMethodTypeException();
			return result;
		} catch (Error e) {
			throw e;
		} catch (java.lang.Throwable t) {
			// Non-Error failures become BootstrapMethodError, a LinkageError, which the helpers'
			// catch blocks cache.
			throw new BootstrapMethodError(t);
		}
	}
	static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap,
			java.lang.Object... metadata) {
		try {
			if (bootstrap.type().parameterCount() < 2
				|| bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
				throw new BootstrapMethodError();
			return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>)metadata[2])
				.invoke(bootstrap.invokeWithArguments(metadata));
		} catch (Error e) {
			throw e;
		} catch (java.lang.Throwable t) {
			throw new BootstrapMethodError(t);
		}
	}
	static LinkageError failure(ReflectiveOperationException e) {
		// A LinkageError cause is reused directly. Otherwise an IllegalAccessException, for
		// example, becomes an IllegalAccessError carrying the same message.
		if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
		LinkageError result = new IncompatibleClassChangeError(e.getMessage());
		if (e instanceof IllegalAccessException) result = new IllegalAccessError(e.getMessage());
		if (e instanceof NoSuchMethodException) result = new NoSuchMethodError(e.getMessage());
		if (e instanceof NoSuchFieldException) result = new NoSuchFieldError(e.getMessage());
		result.initCause(e.getCause() == null ? e : e.getCause());
		return result;
	}
	static <T extends Throwable> RuntimeException pass(java.lang.Throwable t) throws T {
		// Erasure turns the cast into a no-op, so any throwable, checked or not, escapes
		// unwrapped.
		throw (T)t;
	}
}
/**
 * Links cell 0 with "__constructor__", constructorType and the private body's handle. It then
 * invokes the target with self, manager and listener in that order.
 */
private static void invokeConstructor(HdmiControlManager$1 self,
		HdmiControlManager manager, HdmiControlManager.HotplugEventListener listener) {
	Linkage linkage = Linkage.cells.get(0);
	if (linkage == null) {
		try {
			linkage = Linkage.keep(0, 
				Linkage.site(
					bootstrapHandle(),
					java.lang.invoke.MethodHandles.lookup(),
					"__constructor__",
					constructorType(),
					constructorHandle(),
					0),
				null);
		} catch (LinkageError e) {
			// This also receives failures cached in cells 1 or 2, so cell 0 repeats them.
			linkage = Linkage.keep(0, null, e);
		}
	}
	try {
		((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(
			self,
			manager,
			listener);
	} catch (java.lang.Throwable t) {
		throw Linkage.pass(t);
	}
}
/**
 * Handle to InvokeDynamicSupport.bootstrap, shared by the sites in cells 0 and 3.
 */
private static java.lang.invoke.MethodHandle bootstrapHandle() {
	Linkage linkage = Linkage.cells.get(1);
	if (linkage == null) {
		try {
			linkage = Linkage.keep(1, 
				java.lang.invoke.MethodHandles.lookup().findStatic(
					org.robolectric.internal.bytecode.InvokeDynamicSupport.class,
					"bootstrap",
					bootstrapType()),
				null);
		} catch (ReflectiveOperationException e) {
			linkage = Linkage.keep(1, null, Linkage.failure(e));
		} catch (LinkageError e) {
			linkage = Linkage.keep(1, null, e);
		}
	}
	return (java.lang.invoke.MethodHandle)linkage.get();
}
private static java.lang.invoke.MethodType bootstrapType() {
	java.lang.Class<?>[] types = new java.lang.Class<?>[5];
	types[0] = java.lang.invoke.MethodHandles.Lookup.class;
	types[1] = String.class;
	types[2] = java.lang.invoke.MethodType.class;
	types[3] = java.lang.invoke.MethodHandle.class;
	types[4] = int.class;
	return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, types);
}
/**
 * Receiver, then manager, then listener: exactly the argument order of the invokeExact call in
 * invokeConstructor.
 */
private static java.lang.invoke.MethodType constructorType() {
	java.lang.Class<?>[] types = new java.lang.Class<?>[3];
	types[0] = HdmiControlManager$1.class;
	types[1] = HdmiControlManager.class;
	types[2] = HdmiControlManager.HotplugEventListener.class;
	return java.lang.invoke.MethodType.methodType(void.class, types);
}
/**
 * findSpecial resolves the private constructor body against this class. A missing method is mapped
 * to NoSuchMethodError by failure.
 */
private static java.lang.invoke.MethodHandle constructorHandle() {
	Linkage linkage = Linkage.cells.get(2);
	if (linkage == null) {
		try {
			linkage = Linkage.keep(2, 
				java.lang.invoke.MethodHandles.lookup().findSpecial(
					HdmiControlManager$1.class,
					"$$robo$$android_hardware_hdmi_HdmiControlManager_1$__constructor__",
					constructorImplType(),
					HdmiControlManager$1.class),
				null);
		} catch (ReflectiveOperationException e) {
			linkage = Linkage.keep(2, null, Linkage.failure(e));
		} catch (LinkageError e) {
			linkage = Linkage.keep(2, null, e);
		}
	}
	return (java.lang.invoke.MethodHandle)linkage.get();
}
private static java.lang.invoke.MethodType constructorImplType() {
	java.lang.Class<?>[] types = new java.lang.Class<?>[2];
	types[0] = HdmiControlManager.class;
	types[1] = HdmiControlManager.HotplugEventListener.class;
	return java.lang.invoke.MethodType.methodType(void.class, types);
}
/**
 * Links cell 3 on first use; the event reference is passed along as it is.
 */
private static void invokeOnReceived(HdmiControlManager$1 self,
		HdmiHotplugEvent event) {
	Linkage linkage = Linkage.cells.get(3);
	if (linkage == null) {
		try {
			linkage = Linkage.keep(3, 
				Linkage.site(
					bootstrapHandle(),
					java.lang.invoke.MethodHandles.lookup(),
					"onReceived",
					onReceivedType(),
					onReceivedHandle(),
					0),
				null);
		} catch (LinkageError e) {
			linkage = Linkage.keep(3, null, e);
		}
	}
	try {
		((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(
			self,
			event);
	} catch (java.lang.Throwable t) {
		throw Linkage.pass(t);
	}
}
/**
 * Equals onReceivedImplType plus the receiver, (HdmiControlManager$1, HdmiHotplugEvent)void, which
 * site checks.
 */
private static java.lang.invoke.MethodType onReceivedType() {
	java.lang.Class<?>[] types = new java.lang.Class<?>[2];
	types[0] = HdmiControlManager$1.class;
	types[1] = HdmiHotplugEvent.class;
	return java.lang.invoke.MethodType.methodType(void.class, types);
}
private static java.lang.invoke.MethodHandle onReceivedHandle() {
	Linkage linkage = Linkage.cells.get(4);
	if (linkage == null) {
		try {
			linkage = Linkage.keep(4, 
				java.lang.invoke.MethodHandles.lookup().findSpecial(
					HdmiControlManager$1.class,
					"$$robo$$android_hardware_hdmi_HdmiControlManager_1$onReceived",
					onReceivedImplType(),
					HdmiControlManager$1.class),
				null);
		} catch (ReflectiveOperationException e) {
			linkage = Linkage.keep(4, null, Linkage.failure(e));
		} catch (LinkageError e) {
			linkage = Linkage.keep(4, null, e);
		}
	}
	return (java.lang.invoke.MethodHandle)linkage.get();
}
private static java.lang.invoke.MethodType onReceivedImplType() {
	java.lang.Class<?>[] types = new java.lang.Class<?>[1];
	types[0] = HdmiHotplugEvent.class;
	return java.lang.invoke.MethodType.methodType(void.class, types);
}
/**
 * Links cell 5 through bootstrapInit with only the lookup, name and type. The site's target must
 * then be (HdmiControlManager$1)Object.
 */
private static java.lang.Object initializeData(HdmiControlManager$1 self) {
	Linkage linkage = Linkage.cells.get(5);
	if (linkage == null) {
		try {
			linkage = Linkage.keep(5, 
				Linkage.site(
					bootstrapInitHandle(),
					java.lang.invoke.MethodHandles.lookup(),
					"initializing",
					initializingType()),
				null);
		} catch (LinkageError e) {
			linkage = Linkage.keep(5, null, e);
		}
	}
	try {
		// Casting to Object makes the invocation's return type match initializingType, as
		// invokeExact requires.
		return (java.lang.Object) ((java.lang.invoke.CallSite)linkage.get()).getTarget().
			invokeExact(self);
	} catch (java.lang.Throwable t) {
		throw Linkage.pass(t);
	}
}
/**
 * Caches the bootstrapInit handle, or its lookup failure, in cell 6.
 */
private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
	Linkage linkage = Linkage.cells.get(6);
	if (linkage == null) {
		try {
			linkage = Linkage.keep(6, 
				java.lang.invoke.MethodHandles.lookup().findStatic(
					org.robolectric.internal.bytecode.InvokeDynamicSupport.class,
					"bootstrapInit",
					bootstrapInitType()),
				null);
		} catch (ReflectiveOperationException e) {
			linkage = Linkage.keep(6, null, Linkage.failure(e));
		} catch (LinkageError e) {
			linkage = Linkage.keep(6, null, e);
		}
	}
	return (java.lang.invoke.MethodHandle)linkage.get();
}
private static java.lang.invoke.MethodType bootstrapInitType() {
	java.lang.Class<?>[] types = new java.lang.Class<?>[3];
	types[0] = java.lang.invoke.MethodHandles.Lookup.class;
	types[1] = String.class;
	types[2] = java.lang.invoke.MethodType.class;
	return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, types);
}
/**
 * A single receiver parameter returning Object, the shape initializeData invokes.
 */
private static java.lang.invoke.MethodType initializingType() {
	java.lang.Class<?>[] types = new java.lang.Class<?>[1];
	types[0] = HdmiControlManager$1.class;
	return java.lang.invoke.MethodType.methodType(java.lang.Object.class, types);
}
}
