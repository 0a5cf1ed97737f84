/*
 * A Runnable that holds a capture error code and its request, and when run passes both to onError
 * on the current listener of the device state it was built with. The constructor, run and the
 * per-instance data setup each call through a CallSite made by a bootstrap method of Robolectric's
 * InvokeDynamicSupport. The private $$robo$$ methods carry the real bodies and are handed to that
 * bootstrap as method handles. Each site and handle is linked on first use and kept in the static
 * Linkage$ cells, which all instances share. A linking error is kept the same way and rethrown on
 * every later use.
 */
package android.hardware.camera2.legacy;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class CameraDeviceState$1 implements Runnable, ShadowedObject{
	public transient Object __robo_data__;
	/**
	 * These three fields are read only by the run body, and the constructor assigns them itself
	 * because the body it hands to the constructor site is empty.
	 */
	int captureError;
	RequestHolder request;
	CameraDeviceState deviceState;
	private void $$robo$$android_hardware_camera2_legacy_CameraDeviceState_1$__constructor__(CameraDeviceState deviceState, int captureError, RequestHolder request) {}
	/**
	 * mCurrentListener is read when run executes, not when the object is built, so the error goes
	 * to whichever listener the device state holds at that moment.
	 */
	private final void $$robo$$android_hardware_camera2_legacy_CameraDeviceState_1$run() {deviceState.mCurrentListener.onError(captureError, request);}
	private void __constructor__(CameraDeviceState deviceState, int captureError, RequestHolder request) {$$robo$$android_hardware_camera2_legacy_CameraDeviceState_1$__constructor__(deviceState, captureError, request);}
	CameraDeviceState$1(CameraDeviceState deviceState, int captureError, RequestHolder request) {
		this.deviceState = deviceState;
		this.captureError = captureError;
		this.request = request;
		// Data setup comes after the fields are set, so the constructor site is invoked with the
		// fields and __robo_data__ already filled.
		$$robo$init();
		linkConstructor(this, deviceState, captureError, request);
	}
	@Override
	public void run() {linkRun(this);}
	/**
	 * Leaves captureError at 0 and both references null; only __robo_data__ is set.
	 */
	public CameraDeviceState$1() {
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
	 * Invokes the constructor call site and links it into cell 0 on the first call; a thread that
	 * loses the race in keep uses the winner's site.
	 */
	private static void linkConstructor(CameraDeviceState$1 instance, CameraDeviceState deviceState, int captureError, RequestHolder request) {
		Linkage$ linked = Linkage$.cells.get(0);
		if (linked == null) {
			try {
				// The bootstrap arguments follow bootstrapType: lookup, name, call type, the body
				// handle and the int 0. site then checks that the returned target has
				// constructorType.
				linked = Linkage$.keep(0, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
			} catch (LinkageError error) {
				// The error is stored, so later calls rethrow it from get instead of linking
				// again.
				linked = Linkage$.keep(0, null, error);
			}
		}
		try {
			((CallSite)linked.get()).getTarget().invokeExact(instance, deviceState, captureError, request);
		} catch (Throwable thrown) {
			// pass always throws; the throw keyword only lets this path end without a return.
			throw Linkage$.pass(thrown);
		}
	}
	private static MethodHandle bootstrapHandle() {
		Linkage$ linked = Linkage$.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				// failure turns the reflective exception into a LinkageError, so one cached error
				// type covers both catch paths.
				linked = Linkage$.keep(1, null, Linkage$.failure(error));
			} catch (LinkageError error) {
				linked = Linkage$.keep(1, null, error);
			}
		}
		return (MethodHandle)linked.get();
	}
	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
		return MethodType.methodType(CallSite.class, parameters);
	}
	private static MethodType constructorType() {
		Class<?>[] parameters = {CameraDeviceState$1.class, CameraDeviceState.class, int.class, RequestHolder.class};
		return MethodType.methodType(void.class, parameters);
	}
	private static MethodHandle constructorHandle() {
		Linkage$ linked = Linkage$.cells.get(2);
		if (linked == null) {
			try {
				// findSpecial with this class as caller binds the private body directly, and the
				// handle gains the receiver as its first parameter. That turns
				// constructorHandleType into constructorType, which site requires.
				linked = Linkage$.keep(2, MethodHandles.lookup().findSpecial(CameraDeviceState$1.class, "$$robo$$android_hardware_camera2_legacy_CameraDeviceState_1$__constructor__", constructorHandleType(), CameraDeviceState$1.class), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage$.keep(2, null, Linkage$.failure(error));
			} catch (LinkageError error) {
				linked = Linkage$.keep(2, null, error);
			}
		}
		return (MethodHandle)linked.get();
	}
	private static MethodType constructorHandleType() {
		Class<?>[] parameters = {CameraDeviceState.class, int.class, RequestHolder.class};
		return MethodType.methodType(void.class, parameters);
	}
	private static void linkRun(CameraDeviceState$1 instance) {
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
		Class<?>[] parameters = {CameraDeviceState$1.class};
		return MethodType.methodType(void.class, parameters);
	}
	private static MethodHandle runHandle() {
		Linkage$ linked = Linkage$.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage$.keep(4, MethodHandles.lookup().findSpecial(CameraDeviceState$1.class, "$$robo$$android_hardware_camera2_legacy_CameraDeviceState_1$run", runHandleType(), CameraDeviceState$1.class), null);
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
	 * Uses cell 5 and a different bootstrap, bootstrapInit, which takes only lookup, name and
	 * type, so no body handle is passed.
	 */
	private static Object linkInitializing(CameraDeviceState$1 instance) {
		Linkage$ linked = Linkage$.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage$.keep(5, Linkage$.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(5, null, error);
			}
		}
		try {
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
		Class<?>[] parameters = {CameraDeviceState$1.class};
		return MethodType.methodType(Object.class, parameters);
	}
	// Caches each linked call site or handle, or the error from linking it, once per cell.
	private static final class Linkage$ {
		/**
		 * Seven cells: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3 run site, 4
		 * run body, 5 initializing site, 6 bootstrapInit handle.
		 */
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray(7);
		final Object value;
		final LinkageError error;
		Linkage$(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		static Linkage$ keep(int cell, Object value, LinkageError error) {
			// compareAndSet installs only into an empty cell, and the re-read returns whatever is
			// stored. Racing threads therefore all end up with the first result, whether value or
			// error.
			cells.compareAndSet(cell, null, new Linkage$(value, error));
			return cells.get(cell);
		}
		Object get() {
			if (this.error != null) {
				throw this.error;
			} else {
				return this.value;
			}
		}
		/**
		 * Runs the bootstrap and checks its result; arguments[2] is the call type, since the
		 * arguments start with lookup, name and type.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				} else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
					// For linkRun, arguments[2] is runType, (CameraDeviceState$1)void, so a target
					// of any other type is rejected here rather than at invokeExact.
					throw new WrongMethodTypeException();
				} else {
					return made;
				}
			} catch (Error error) {
				// Errors pass through as they are; other throwables, including the
				// ClassCastException and WrongMethodTypeException above, become a
				// BootstrapMethodError.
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
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError)thrown.getCause();
			} else {
				LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
				if (thrown instanceof IllegalAccessException) {
					error = new IllegalAccessError(thrown.getMessage());
				}
				// Example: a body name that findSpecial cannot find gives a NoSuchMethodException,
				// returned as a NoSuchMethodError with the same message.
				if (thrown instanceof NoSuchMethodException) {
					error = new NoSuchMethodError(thrown.getMessage());
				}
				if (thrown instanceof NoSuchFieldException) {
					error = new NoSuchFieldError(thrown.getMessage());
				}
				// The cause is the exception's own cause when it has one, else the exception
				// itself, so the reflective detail stays attached.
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
