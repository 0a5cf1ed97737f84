/*
 * A Runnable that carries a capture result's metadata and its request, and when run hands both to
 * onCaptureResult on the current listener of its device state. The constructor, run and
 * per-instance data setup do not run their bodies directly. Each goes through a CallSite that a
 * bootstrap method from Robolectric's InvokeDynamicSupport returns, with the private $$robo$$
 * method passed in as a handle. Sites and handles are resolved lazily into seven static Linkage$
 * cells shared by every instance. Whichever thread stores first wins, and a failed link stays
 * stored and is rethrown each time that call is made again.
 */
package android.hardware.camera2.legacy;

import android.hardware.camera2.impl.CameraMetadataNative;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class CameraDeviceState$2 implements Runnable, ShadowedObject{
	/**
	 * Holds whatever linkInitializing returns; $$robo$init leaves it alone once it is non-null,
	 * and $$robo$getData exposes it.
	 */
	public transient Object __robo_data__;
	CameraMetadataNative result;
	RequestHolder request;
	CameraDeviceState deviceState;
	private void $$robo$$android_hardware_camera2_legacy_CameraDeviceState_2$__constructor__(CameraDeviceState deviceState, CameraMetadataNative result, RequestHolder request) {}
	/**
	 * mCurrentListener is looked up when run executes, so the listener installed by then receives
	 * the result, whatever it was at construction.
	 */
	private final void $$robo$$android_hardware_camera2_legacy_CameraDeviceState_2$run() {deviceState.mCurrentListener.onCaptureResult(result, request);}
	private void __constructor__(CameraDeviceState deviceState, CameraMetadataNative result, RequestHolder request) {$$robo$$android_hardware_camera2_legacy_CameraDeviceState_2$__constructor__(deviceState, result, request);}
	CameraDeviceState$2(CameraDeviceState deviceState, CameraMetadataNative result, RequestHolder request) {
		// The fields are assigned here because the body passed to the constructor site does
		// nothing with its arguments.
		this.deviceState = deviceState;
		this.result = result;
		this.request = request;
		$$robo$init();
		linkConstructor(this, deviceState, result, request);
	}
	@Override
	public void run() {linkRun(this);}
	/**
	 * Builds an empty instance: result and request stay null and only the data is set up.
	 */
	public CameraDeviceState$2() {
		$$robo$init();
	}
	protected void $$robo$init() {
		if (this.__robo_data__ == null) {
			this.__robo_data__ = linkInitializing(this);
		}
	}
	public Object $$robo$getData() {
		return this.__robo_data__;
	}
	/**
	 * Cell 0 holds the constructor site; the first caller links it, and keep hands every racing
	 * caller the same stored entry.
	 */
	private static void linkConstructor(CameraDeviceState$2 instance, CameraDeviceState deviceState, CameraMetadataNative result, RequestHolder request) {
		Linkage$ linked = Linkage$.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage$.keep(0, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
			} catch (LinkageError error) {
				// Caching the failure means the constructor site is never linked again; each later
				// construction rethrows it through get.
				linked = Linkage$.keep(0, null, error);
			}
		}
		try {
			((CallSite)linked.get()).getTarget().invokeExact(instance, deviceState, result, request);
		} catch (Throwable thrown) {
			// Because pass throws, control never reaches the throw keyword; the exception reaches
			// the caller unwrapped and unchecked.
			throw Linkage$.pass(thrown);
		}
	}
	/**
	 * Resolved once into cell 1 and reused by both the constructor site and the run site.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage$ linked = Linkage$.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage$.keep(1, null, Linkage$.failure(error));
			} catch (LinkageError error) {
				linked = Linkage$.keep(1, null, error);
			}
		}
		return (MethodHandle)linked.get();
	}
	private static MethodType bootstrapType() {
		// Lookup, name, call type, body handle and an int: the same order as the site arguments
		// built by linkConstructor and linkRun.
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
		return MethodType.methodType(CallSite.class, parameters);
	}
	private static MethodType constructorType() {
		Class<?>[] parameters = {CameraDeviceState$2.class, CameraDeviceState.class, CameraMetadataNative.class, RequestHolder.class};
		return MethodType.methodType(void.class, parameters);
	}
	private static MethodHandle constructorHandle() {
		Linkage$ linked = Linkage$.cells.get(2);
		if (linked == null) {
			try {
				// The caller class given to findSpecial is this class, so the private body is
				// reachable. The resulting handle takes the receiver first, which matches
				// constructorType.
				linked = Linkage$.keep(2, MethodHandles.lookup().findSpecial(CameraDeviceState$2.class, "$$robo$$android_hardware_camera2_legacy_CameraDeviceState_2$__constructor__", constructorHandleType(), CameraDeviceState$2.class), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage$.keep(2, null, Linkage$.failure(error));
			} catch (LinkageError error) {
				linked = Linkage$.keep(2, null, error);
			}
		}
		return (MethodHandle)linked.get();
	}
	private static MethodType constructorHandleType() {
		Class<?>[] parameters = {CameraDeviceState.class, CameraMetadataNative.class, RequestHolder.class};
		return MethodType.methodType(void.class, parameters);
	}
	/**
	 * Invokes the run site from cell 3, bootstrapped with the body handle from cell 4, the same
	 * way linkConstructor uses cells 0 and 2.
	 */
	private static void linkRun(CameraDeviceState$2 instance) {
		Linkage$ linked = Linkage$.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage$.keep(3, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(3, null, error);
			}
		}
		try {
			((CallSite)linked.get()).getTarget().invokeExact(instance);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}
	private static MethodType runType() {
		Class<?>[] parameters = {CameraDeviceState$2.class};
		return MethodType.methodType(void.class, parameters);
	}
	private static MethodHandle runHandle() {
		Linkage$ linked = Linkage$.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage$.keep(4, MethodHandles.lookup().findSpecial(CameraDeviceState$2.class, "$$robo$$android_hardware_camera2_legacy_CameraDeviceState_2$run", runHandleType(), CameraDeviceState$2.class), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage$.keep(4, null, Linkage$.failure(error));
			} catch (LinkageError error) {
				linked = Linkage$.keep(4, null, error);
			}
		}
		return (MethodHandle)linked.get();
	}
	private static MethodType runHandleType() {
		Class<?>[] parameters = {};
		return MethodType.methodType(void.class, parameters);
	}
	/**
	 * The initializing site in cell 5 comes from bootstrapInit, which gets just lookup, name and
	 * type; site checks that its target has initializingType.
	 */
	private static Object linkInitializing(CameraDeviceState$2 instance) {
		Linkage$ linked = Linkage$.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage$.keep(5, Linkage$.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(5, null, error);
			}
		}
		try {
			// The call type here is (CameraDeviceState$2)Object, which invokeExact requires to
			// equal the target's type exactly.
			return (Object)((CallSite)linked.get()).getTarget().invokeExact(instance);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}
	private static MethodHandle bootstrapInitHandle() {
		Linkage$ linked = Linkage$.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage$.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage$.keep(6, null, Linkage$.failure(error));
			} catch (LinkageError error) {
				linked = Linkage$.keep(6, null, error);
			}
		}
		return (MethodHandle)linked.get();
	}
	private static MethodType bootstrapInitType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}
	private static MethodType initializingType() {
		Class<?>[] parameters = {CameraDeviceState$2.class};
		return MethodType.methodType(Object.class, parameters);
	}
	// Caches each linked call site or handle, or the error from linking it, once per cell.
	private static final class Linkage$ {
		/**
		 * One cell per linked item, with indices 0 to 6; each stays null until it is first linked
		 * and then never changes.
		 */
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray(7);
		final Object value;
		final LinkageError error;
		Linkage$(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		static Linkage$ keep(int cell, Object value, LinkageError error) {
			// Losing compareAndSet does no harm: the newly built entry is dropped and the stored
			// one is returned instead.
			cells.compareAndSet(cell, null, new Linkage$(value, error));
			return cells.get(cell);
		}
		Object get() {
			// Errors are kept as the result of a failed link, so every get on that cell fails the
			// same way.
			if (this.error != null) {
				throw this.error;
			} else {
				return this.value;
			}
		}
		/**
		 * arguments is passed whole to the bootstrap, so index 2 is the MethodType the caller
		 * asked for.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				} else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
					// Example: if the constructor site came back with target type
					// (CameraDeviceState$2)void instead of constructorType, this throws, and the
					// catch below wraps it in a BootstrapMethodError.
					throw new WrongMethodTypeException();
				} else {
					return made;
				}
			} catch (Error error) {
				// An Error from the bootstrap, such as a LinkageError, is rethrown as it is rather
				// than wrapped.
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
					return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
				} else {
					throw new BootstrapMethodError();
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}
		/**
		 * Converts a lookup failure into a LinkageError so it can be cached and rethrown like any
		 * other link error.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError)thrown.getCause();
			} else {
				LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
				if (thrown instanceof IllegalAccessException) {
					error = new IllegalAccessError(thrown.getMessage());
				}
				// The checks run in turn and the last match wins; an exception of none of the
				// three kinds keeps the IncompatibleClassChangeError.
				if (thrown instanceof NoSuchMethodException) {
					error = new NoSuchMethodError(thrown.getMessage());
				}
				if (thrown instanceof NoSuchFieldException) {
					error = new NoSuchFieldError(thrown.getMessage());
				}
				// Attaching the exception, or its cause if there is one, keeps the underlying
				// failure visible in the stack trace.
				error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
				return error;
			}
		}
		// Rethrows any throwable unchecked.
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T)thrown;
		}
	}
}
