/*
 * Forwards HDMI vendor-command callbacks from the IHdmiVendorCommandListener.Stub binder side to
 * the HdmiControlManager.VendorCommandListener held in listener. The constructor and both
 * callbacks do not call their private $$robo$$ bodies directly; each goes through a static invoke
 * helper that links a Robolectric invokedynamic CallSite once and then invokes its target with
 * exactly typed arguments. Each helper links its site through InvokeDynamicSupport.bootstrap,
 * passing a findSpecial handle to the matching private body. Linkage caches each linked site,
 * handle or linking error in a shared AtomicReferenceArray cell, so the first stored result is
 * reused and a cached failure is rethrown on later calls. $$robo$init fills __robo_data__ through
 * a separate bootstrapInit site, and it runs before the constructor call site.
 */
package android.hardware.hdmi;

import com.google.errorprone.annotations.DoNotMock;

import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Adapter class to convert {@link android.hardware.hdmi.HdmiControlManager.VendorCommandListener}
 * into {@link android.hardware.hdmi.IHdmiVendorCommandListener}.
 */
@DoNotMock(
    "This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data"
        + " class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM,"
        + " adding or enhancing a Robolectric Shadow for it")
public class HdmiClient$1
  extends IHdmiVendorCommandListener.Stub
  implements ShadowedObject
{
  /**
   * Per-instance data slot, filled lazily by $$robo$init from the "initializing" call site and
   * returned by $$robo$getData. It is transient, so Java serialization skips it.
   */
  public transient java.lang.Object __robo_data__;

  /**
   * Delegate that receives both forwarded callbacks. The listener constructor assigns it before
   * any call site runs, and the no-arg constructor leaves it null.
   */
  HdmiControlManager.VendorCommandListener listener;

  /**
   * Bound by constructorHandle with findSpecial; its (VendorCommandListener)void type with the
   * receiver prepended is constructorType. The body is empty because the Java constructor has
   * already stored listener.
   */
  private void $$robo$$android_hardware_hdmi_HdmiClient_1$__constructor__(HdmiControlManager.VendorCommandListener listener) {
  }

/**
 * Bound by onReceivedHandle. It passes all four values to listener unchanged, so a null listener
 * here throws NullPointerException.
 */
private final void $$robo$$android_hardware_hdmi_HdmiClient_1$onReceived(int srcAddress, int destAddress, byte[] params, boolean hasVendorId) {
     listener.onReceived(srcAddress, destAddress, params, hasVendorId);
  }

/**
 * Bound by onControlStateChangedHandle. It passes enabled and reason through to listener as they
 * are.
 */
private final void $$robo$$android_hardware_hdmi_HdmiClient_1$onControlStateChanged(boolean enabled, int reason) {
     listener.onControlStateChanged(enabled, reason);
  }

private void __constructor__(HdmiControlManager.VendorCommandListener listener){  $$robo$$android_hardware_hdmi_HdmiClient_1$__constructor__(listener);}

  /**
   * The order matters here: listener is stored first, then $$robo$init fills __robo_data__, and
   * only then does the constructor call site in cell 0 run. Anything it reaches therefore sees
   * both fields set.
   */
  HdmiClient$1(HdmiControlManager.VendorCommandListener listener) {
    super();
    this.listener = listener;
    $$robo$init();
    invokeConstructor(this, listener);
  }

  /**
   * Binder-facing entry point. It routes through the call site in cell 3 rather than calling the
   * private body.
   */
  public void onReceived(int srcAddress, int destAddress, byte[] params, boolean hasVendorId) {
    invokeOnReceived(this, srcAddress, destAddress, params, hasVendorId);
  }

  /**
   * Routes through the call site in cell 5, keeping the private body's argument order.
   */
  public void onControlStateChanged(boolean enabled, int reason) {
    invokeOnControlStateChanged(this, enabled, reason);
  }

  /**
   * Initializes only the instance data; listener stays null.
   */
  public HdmiClient$1() {
    $$robo$init();
  }

  @Override
  protected void $$robo$init() {
    // The null check keeps the first data object, so the later call from either constructor does
    // not replace it.
    if (__robo_data__ == null) __robo_data__ = initializeData(this);
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }


/* Lazily links call sites and method handles once per cell and caches the outcome. */
private static final class Linkage {
	/**
	 * Nine cells, one per linked item: 0 is the constructor site, 1 the bootstrap handle, and 2
	 * the constructor handle. Cells 3 and 4 hold the onReceived site and handle, and 5 and 6 the
	 * onControlStateChanged site and handle. Cell 7 is the init site and 8 the bootstrapInit
	 * handle.
	 */
	static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray(9);
	final java.lang.Object value;
	/**
	 * When this is non-null, get throws this same instance instead of returning value.
	 */
	final LinkageError error;
	Linkage(java.lang.Object value, LinkageError error) {
		this.value = value;
		this.error = error;
	}
	static Linkage keep(int index, java.lang.Object value, LinkageError error) {
		// compareAndSet installs only into an empty cell. When two threads link the same index at
		// once, the first Linkage stored wins, both callers get it from the re-read, and the
		// loser's result is dropped.
		cells.compareAndSet(index, null, new Linkage(value, error));
		return cells.get(index);
	}
	java.lang.Object get() {
		if (error == null) return value;
		// Rethrowing the cached error means a failed link is never retried; each later call fails
		// the same way.
		throw error;
	}
	/**
	 * Callers pass (lookup, name, type, ...), so metadata[2] is the MethodType the site's target
	 * must have.
	 */
	static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap,
			java.lang.Object... metadata) {
		try {
			java.lang.Object result = bootstrap.invokeWithArguments(metadata);
			if (!(result instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
			// invokeExact needs the target type to match the call exactly. For example, the
			// onReceived site must be (HdmiClient$1,int,int,byte[],boolean)void, or this throws
			// WrongMethodTypeException.
			if (!((java.lang.invoke.CallSite)result).getTarget().type().equals(metadata[2]))
				throw new java.lang.invoke.WrongMethodTypeException();
			return result;
		} catch (Error e) {
			throw e;
		} catch (java.lang.Throwable t) {
			throw new BootstrapMethodError(t);
		}
	}
	/**
	 * Requires a bootstrap with at least two parameters whose first is a Lookup. Its result is
	 * passed through an identity handle of the class in metadata[2], which casts it to that class.
	 * A mismatch raises ClassCastException, which the catch below wraps.
	 */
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
	/**
	 * Maps a reflective lookup failure to a LinkageError. For example, a NoSuchMethodException
	 * with message m from findSpecial becomes a NoSuchMethodError with message m and the exception
	 * as its cause. A cause that is already a LinkageError is returned as it is. Other kinds, such
	 * as ClassNotFoundException, fall back to IncompatibleClassChangeError.
	 */
	static LinkageError failure(ReflectiveOperationException e) {
		if (e.getCause() instanceof LinkageError) return (LinkageError)e.getCause();
		LinkageError result = new IncompatibleClassChangeError(e.getMessage());
		if (e instanceof IllegalAccessException) result = new IllegalAccessError(e.getMessage());
		if (e instanceof NoSuchMethodException) result = new NoSuchMethodError(e.getMessage());
		if (e instanceof NoSuchFieldException) result = new NoSuchFieldError(e.getMessage());
		result.initCause(e.getCause() == null ? e : e.getCause());
		return result;
	}
	/**
	 * The cast to T is erased, so t is rethrown unwrapped even when it is checked. The
	 * RuntimeException return type only lets callers write throw, which is never reached.
	 */
	static <T extends Throwable> RuntimeException pass(java.lang.Throwable t) throws T {
		throw (T)t;
	}
}
/**
 * On first use this links cell 0 by calling bootstrap with the lookup, "__constructor__",
 * constructorType, the private body's handle and 0. It then invokes the site's target with self
 * and listener.
 */
private static void invokeConstructor(HdmiClient$1 self,
		HdmiControlManager.VendorCommandListener listener) {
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
			// This also catches a LinkageError already cached by bootstrapHandle or
			// constructorHandle, so cell 0 records that same failure.
			linkage = Linkage.keep(0, null, e);
		}
	}
	try {
		((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(
			self,
			listener);
	} catch (java.lang.Throwable t) {
		// Exceptions from the target propagate unchanged, checked ones included.
		throw Linkage.pass(t);
	}
}
/**
 * Finds the static InvokeDynamicSupport.bootstrap. The handle cached in cell 1 is shared by the
 * sites in cells 0, 3 and 5.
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
			// A reflective failure such as NoSuchMethodException is converted by failure before it
			// is cached.
			linkage = Linkage.keep(1, null, Linkage.failure(e));
		} catch (LinkageError e) {
			linkage = Linkage.keep(1, null, e);
		}
	}
	return (java.lang.invoke.MethodHandle)linkage.get();
}
/**
 * (Lookup, String, MethodType, MethodHandle, int)CallSite, matching the five arguments passed to
 * site.
 */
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
 * This is constructorImplType with HdmiClient$1 prepended, which is the type findSpecial gives a
 * handle to the private body.
 */
private static java.lang.invoke.MethodType constructorType() {
	java.lang.Class<?>[] types = new java.lang.Class<?>[2];
	types[0] = HdmiClient$1.class;
	types[1] = HdmiControlManager.VendorCommandListener.class;
	return java.lang.invoke.MethodType.methodType(void.class, types);
}
/**
 * findSpecial with this class as the caller binds the private body without virtual dispatch.
 */
private static java.lang.invoke.MethodHandle constructorHandle() {
	Linkage linkage = Linkage.cells.get(2);
	if (linkage == null) {
		try {
			linkage = Linkage.keep(2, 
				java.lang.invoke.MethodHandles.lookup().findSpecial(
					HdmiClient$1.class,
					"$$robo$$android_hardware_hdmi_HdmiClient_1$__constructor__",
					constructorImplType(),
					HdmiClient$1.class),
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
	java.lang.Class<?>[] types = new java.lang.Class<?>[1];
	types[0] = HdmiControlManager.VendorCommandListener.class;
	return java.lang.invoke.MethodType.methodType(void.class, types);
}
/**
 * Links cell 3 the same way as invokeConstructor. The params array is passed on as the same
 * reference.
 */
private static void invokeOnReceived(HdmiClient$1 self,
		int srcAddress, int destAddress, byte[] params,
		boolean hasVendorId) {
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
			srcAddress,
			destAddress,
			params,
			hasVendorId);
	} catch (java.lang.Throwable t) {
		throw Linkage.pass(t);
	}
}
/**
 * Must equal onReceivedImplType with the receiver prepended, or site rejects the linked target.
 */
private static java.lang.invoke.MethodType onReceivedType() {
	java.lang.Class<?>[] types = new java.lang.Class<?>[5];
	types[0] = HdmiClient$1.class;
	types[1] = int.class;
	types[2] = int.class;
	types[3] = byte[].class;
	types[4] = boolean.class;
	return java.lang.invoke.MethodType.methodType(void.class, types);
}
private static java.lang.invoke.MethodHandle onReceivedHandle() {
	Linkage linkage = Linkage.cells.get(4);
	if (linkage == null) {
		try {
			linkage = Linkage.keep(4, 
				java.lang.invoke.MethodHandles.lookup().findSpecial(
					HdmiClient$1.class,
					"$$robo$$android_hardware_hdmi_HdmiClient_1$onReceived",
					onReceivedImplType(),
					HdmiClient$1.class),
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
	java.lang.Class<?>[] types = new java.lang.Class<?>[4];
	types[0] = int.class;
	types[1] = int.class;
	types[2] = byte[].class;
	types[3] = boolean.class;
	return java.lang.invoke.MethodType.methodType(void.class, types);
}
/**
 * Links cell 5 through the shared bootstrap handle and the handle cached in cell 6.
 */
private static void invokeOnControlStateChanged(HdmiClient$1 self,
		boolean enabled, int reason) {
	Linkage linkage = Linkage.cells.get(5);
	if (linkage == null) {
		try {
			linkage = Linkage.keep(5, 
				Linkage.site(
					bootstrapHandle(),
					java.lang.invoke.MethodHandles.lookup(),
					"onControlStateChanged",
					onControlStateChangedType(),
					onControlStateChangedHandle(),
					0),
				null);
		} catch (LinkageError e) {
			linkage = Linkage.keep(5, null, e);
		}
	}
	try {
		((java.lang.invoke.CallSite)linkage.get()).getTarget().invokeExact(
			self,
			enabled,
			reason);
	} catch (java.lang.Throwable t) {
		throw Linkage.pass(t);
	}
}
private static java.lang.invoke.MethodType onControlStateChangedType() {
	java.lang.Class<?>[] types = new java.lang.Class<?>[3];
	types[0] = HdmiClient$1.class;
	types[1] = boolean.class;
	types[2] = int.class;
	return java.lang.invoke.MethodType.methodType(void.class, types);
}
private static java.lang.invoke.MethodHandle onControlStateChangedHandle() {
	Linkage linkage = Linkage.cells.get(6);
	if (linkage == null) {
		try {
			linkage = Linkage.keep(6, 
				java.lang.invoke.MethodHandles.lookup().findSpecial(
					HdmiClient$1.class,
					"$$robo$$android_hardware_hdmi_HdmiClient_1$onControlStateChanged",
					onControlStateChangedImplType(),
					HdmiClient$1.class),
				null);
		} catch (ReflectiveOperationException e) {
			linkage = Linkage.keep(6, null, Linkage.failure(e));
		} catch (LinkageError e) {
			linkage = Linkage.keep(6, null, e);
		}
	}
	return (java.lang.invoke.MethodHandle)linkage.get();
}
private static java.lang.invoke.MethodType onControlStateChangedImplType() {
	java.lang.Class<?>[] types = new java.lang.Class<?>[2];
	types[0] = boolean.class;
	types[1] = int.class;
	return java.lang.invoke.MethodType.methodType(void.class, types);
}
/**
 * Uses bootstrapInit with only the lookup, "initializing" and initializingType, so site checks
 * that the target is (HdmiClient$1)Object.
 */
private static java.lang.Object initializeData(HdmiClient$1 self) {
	Linkage linkage = Linkage.cells.get(7);
	if (linkage == null) {
		try {
			linkage = Linkage.keep(7, 
				Linkage.site(
					bootstrapInitHandle(),
					java.lang.invoke.MethodHandles.lookup(),
					"initializing",
					initializingType()),
				null);
		} catch (LinkageError e) {
			linkage = Linkage.keep(7, null, e);
		}
	}
	try {
		// The (Object) cast fixes the call's return type to Object, which invokeExact needs to
		// match initializingType.
		return (java.lang.Object) ((java.lang.invoke.CallSite)linkage.get()).getTarget().
			invokeExact(self);
	} catch (java.lang.Throwable t) {
		throw Linkage.pass(t);
	}
}
/**
 * Finds InvokeDynamicSupport.bootstrapInit and caches the handle, or the failure, in cell 8.
 */
private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
	Linkage linkage = Linkage.cells.get(8);
	if (linkage == null) {
		try {
			linkage = Linkage.keep(8, 
				java.lang.invoke.MethodHandles.lookup().findStatic(
					org.robolectric.internal.bytecode.InvokeDynamicSupport.class,
					"bootstrapInit",
					bootstrapInitType()),
				null);
		} catch (ReflectiveOperationException e) {
			linkage = Linkage.keep(8, null, Linkage.failure(e));
		} catch (LinkageError e) {
			linkage = Linkage.keep(8, null, e);
		}
	}
	return (java.lang.invoke.MethodHandle)linkage.get();
}
/**
 * Three parameters, matching the three arguments passed when linking the init site.
 */
private static java.lang.invoke.MethodType bootstrapInitType() {
	java.lang.Class<?>[] types = new java.lang.Class<?>[3];
	types[0] = java.lang.invoke.MethodHandles.Lookup.class;
	types[1] = String.class;
	types[2] = java.lang.invoke.MethodType.class;
	return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, types);
}
private static java.lang.invoke.MethodType initializingType() {
	java.lang.Class<?>[] types = new java.lang.Class<?>[1];
	types[0] = HdmiClient$1.class;
	return java.lang.invoke.MethodType.methodType(java.lang.Object.class, types);
}
}
