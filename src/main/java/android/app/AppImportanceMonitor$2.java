/*
 * Handles messages on a caller-supplied Looper for an AppImportanceMonitor, unpacking
 * importance-change messages into a call to onImportanceChanged. Neither handleMessage nor the
 * constructor body runs directly. Each goes through a static site method that links a CallSite
 * once via InvokeDynamicSupport.bootstrap, around a findSpecial handle to the private body. The
 * method caches that call site in Linkage.cells and invokes its target. Construction gives the
 * looper to Handler, sets the monitor, fills __robo_data__ through the init site, then runs the
 * constructor body. A failed link is cached and rethrown on every later use of that slot.
 */
package android.app;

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

public class AppImportanceMonitor$2 extends Handler implements ShadowedObject {
	/**
	 * Filled at most once with a non-null result of the init call site by $$robo$init and returned
	 * by $$robo$getData.
	 */
	public transient Object __robo_data__;

	/**
	 * Receives every message with code 1; only the two-argument constructor assigns it.
	 */
	AppImportanceMonitor monitor;

	private void $$robo$$android_app_AppImportanceMonitor_2$__constructor__(AppImportanceMonitor monitor, Looper looper) {}

	/**
	 * Code 1 calls onImportanceChanged with arg1 unchanged, and any other code goes to Handler's
	 * own handleMessage.
	 */
	private final void $$robo$$android_app_AppImportanceMonitor_2$handleMessage(Message msg) {
		switch (msg.what) {
			// Example: arg2 = 0x00640012 gives 0x0012 = 18 from the mask and 0x0064 = 100 from the
			// shift. The shift is signed, so a set top bit makes the high half negative:
			// 0xFFFF0001 gives 1 and -1.
			case 1:
				// arg2 carries two 16-bit values: the low half and the high half
				monitor.onImportanceChanged(msg.arg1, msg.arg2 & 0xFFFF, msg.arg2 >> 16);
				break;
			default:
				super.handleMessage(msg);
				break;
		}
	}

	private void __constructor__(AppImportanceMonitor monitor, Looper looper) {
		this.$$robo$$android_app_AppImportanceMonitor_2$__constructor__(monitor, looper);
	}

	/**
	 * super(looper) binds the handler to that looper first. monitor is then set before $$robo$init
	 * and constructorSite run, and a linkage failure in either escapes unchanged.
	 */
	AppImportanceMonitor$2(AppImportanceMonitor monitor, Looper looper) {
		super(looper);
		this.monitor = monitor;
		$$robo$init();
		constructorSite(this, monitor, looper);
	}

	/**
	 * Forwards to the call site in slot 3, so the message is handled by that site's target.
	 */
	@Override
	public void handleMessage(Message message) {
		handleMessageSite(this, message);
	}

	/**
	 * Runs only $$robo$init through Handler's no-argument constructor. monitor stays null and the
	 * constructor call site is never reached.
	 */
	public AppImportanceMonitor$2() {
		$$robo$init();
	}

	/**
	 * The null check keeps the init site to one successful run per instance, although both
	 * constructors call this.
	 */
	protected void $$robo$init() {
		if (__robo_data__ == null) {
			__robo_data__ = initSite(this);
		}
	}

	public Object $$robo$getData() {
		return __robo_data__;
	}

	/**
	 * Slot 0 links, on first use, a __constructor__ call site of type (AppImportanceMonitor$2,
	 * AppImportanceMonitor, Looper)void. A LinkageError is cached instead and rethrown each time,
	 * including a BootstrapMethodError from site or a cached error from the handle helpers.
	 */
	private static void constructorSite(AppImportanceMonitor$2 instance, AppImportanceMonitor monitor, Looper looper) {
		Linkage linkage = Linkage.cells.get(0);
		if (linkage == null) {
			try {
				linkage =
				Linkage
					.keep(
						0,
						Linkage
							.site(
								bootstrapHandle(),
								MethodHandles.lookup(),
								"__constructor__",
								constructorType(),
								constructorImplHandle(),
								0
							),
						null
					);
			} catch (LinkageError error) {
				linkage = Linkage.keep(0, null, error);
			}
		}
		try {
			CallSite callSite = (CallSite) linkage.get();
			// The argument types and the missing result must match constructorType exactly, or
			// invokeExact throws WrongMethodTypeException.
			callSite.getTarget().invokeExact(instance, monitor, looper);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Slot 1 holds the bootstrap handle, shared by the constructor and handleMessage sites; a
	 * lookup failure is converted by failure and cached.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linkage = Linkage.cells.get(1);
		if (linkage == null) {
			try {
				linkage =
				Linkage
					.keep(
						1,
						MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
						null
					);
			} catch (ReflectiveOperationException throwable) {
				linkage = Linkage.keep(1, null, Linkage.failure(throwable));
			} catch (LinkageError error) {
				linkage = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] classes = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
		return MethodType.methodType(CallSite.class, classes);
	}

	private static MethodType constructorType() {
		Class<?>[] classes = { AppImportanceMonitor$2.class, AppImportanceMonitor.class, Looper.class };
		return MethodType.methodType(void.class, classes);
	}

	/**
	 * Slot 2: findSpecial prepends the receiver, so (AppImportanceMonitor, Looper)void becomes
	 * (AppImportanceMonitor$2, AppImportanceMonitor, Looper)void, the type constructorType
	 * expects.
	 */
	private static MethodHandle constructorImplHandle() {
		Linkage linkage = Linkage.cells.get(2);
		if (linkage == null) {
			try {
				linkage =
				Linkage
					.keep(
						2,
						MethodHandles
							.lookup()
							.findSpecial(
								AppImportanceMonitor$2.class,
								"$$robo$$android_app_AppImportanceMonitor_2$__constructor__",
								constructorImplType(),
								AppImportanceMonitor$2.class
							),
						null
					);
			} catch (ReflectiveOperationException throwable) {
				linkage = Linkage.keep(2, null, Linkage.failure(throwable));
			} catch (LinkageError error) {
				linkage = Linkage.keep(2, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}

	private static MethodType constructorImplType() {
		Class<?>[] classes = { AppImportanceMonitor.class, Looper.class };
		return MethodType.methodType(void.class, classes);
	}

	/**
	 * Slots 3 and 4 follow the same pattern. site checks that the target type equals
	 * (AppImportanceMonitor$2, Message)void before the call site is cached.
	 */
	private static void handleMessageSite(AppImportanceMonitor$2 instance, Message msg) {
		Linkage linkage = Linkage.cells.get(3);
		if (linkage == null) {
			try {
				linkage =
				Linkage
					.keep(
						3,
						Linkage
							.site(
								bootstrapHandle(),
								MethodHandles.lookup(),
								"handleMessage",
								handleMessageType(),
								handleMessageImplHandle(),
								0
							),
						null
					);
			} catch (LinkageError error) {
				linkage = Linkage.keep(3, null, error);
			}
		}
		try {
			CallSite callSite = (CallSite) linkage.get();
			callSite.getTarget().invokeExact(instance, msg);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType handleMessageType() {
		Class<?>[] classes = { AppImportanceMonitor$2.class, Message.class };
		return MethodType.methodType(void.class, classes);
	}

	private static MethodHandle handleMessageImplHandle() {
		Linkage linkage = Linkage.cells.get(4);
		if (linkage == null) {
			try {
				linkage =
				Linkage
					.keep(
						4,
						MethodHandles
							.lookup()
							.findSpecial(
								AppImportanceMonitor$2.class,
								"$$robo$$android_app_AppImportanceMonitor_2$handleMessage",
								handleMessageImplType(),
								AppImportanceMonitor$2.class
							),
						null
					);
			} catch (ReflectiveOperationException throwable) {
				linkage = Linkage.keep(4, null, Linkage.failure(throwable));
			} catch (LinkageError error) {
				linkage = Linkage.keep(4, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}

	private static MethodType handleMessageImplType() {
		Class<?>[] classes = { Message.class };
		return MethodType.methodType(void.class, classes);
	}

	/**
	 * Slot 5 links through bootstrapInit with no implementation handle; the target returns the
	 * instance's data object.
	 */
	private static Object initSite(AppImportanceMonitor$2 instance) {
		Linkage linkage = Linkage.cells.get(5);
		if (linkage == null) {
			try {
				linkage =
				Linkage
					.keep(
						5,
						Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()),
						null
					);
			} catch (LinkageError error) {
				linkage = Linkage.keep(5, null, error);
			}
		}
		try {
			CallSite callSite = (CallSite) linkage.get();
			return (Object) callSite.getTarget().invokeExact(instance);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Slot 6 holds the bootstrapInit handle used only by initSite.
	 */
	private static MethodHandle initBootstrapHandle() {
		Linkage linkage = Linkage.cells.get(6);
		if (linkage == null) {
			try {
				linkage =
				Linkage
					.keep(
						6,
						MethodHandles
							.lookup()
							.findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
						null
					);
			} catch (ReflectiveOperationException throwable) {
				linkage = Linkage.keep(6, null, Linkage.failure(throwable));
			} catch (LinkageError error) {
				linkage = Linkage.keep(6, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}

	private static MethodType initBootstrapType() {
		Class<?>[] classes = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, classes);
	}

	private static MethodType initType() {
		Class<?>[] classes = { AppImportanceMonitor$2.class };
		return MethodType.methodType(Object.class, classes);
	}

	// Lazily resolved call sites and method handles, one slot each; a failed resolution is cached as its error.
	private static final class Linkage {
		/**
		 * Seven slots, indexes 0 to 6, each written at most once by keep.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);

		final Object value;

		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			super();
			this.value = value;
			this.error = error;
		}

		/**
		 * The first stored Linkage wins a race, and every caller returns the stored one.
		 */
		static Linkage keep(int idx, Object value, LinkageError error) {
			cells.compareAndSet(idx, null, new Linkage(value, error));
			return cells.get(idx);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * args[2] is the expected MethodType. A non-CallSite result or a target type mismatch is
		 * wrapped in a BootstrapMethodError, while Errors propagate as they are.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object callSite = bootstrap.invokeWithArguments(args);
				if (!(callSite instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return callSite;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap
					.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				Object object = bootstrap.invokeWithArguments(args);
				return MethodHandles.identity((Class<?>) args[2]).invoke(object);
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		/**
		 * Example: an IllegalAccessException without a cause becomes an IllegalAccessError
		 * carrying the exception as its cause. A LinkageError cause is returned directly.
		 */
		static LinkageError failure(ReflectiveOperationException exception) {
			if (exception.getCause() instanceof LinkageError)
				return (LinkageError) exception.getCause();
			LinkageError linkageError = new IncompatibleClassChangeError(exception.getMessage());
			if (exception instanceof IllegalAccessException)
				linkageError = new IllegalAccessError(exception.getMessage());
			if (exception instanceof NoSuchMethodException)
				linkageError = new NoSuchMethodError(exception.getMessage());
			if (exception instanceof NoSuchFieldException)
				linkageError = new NoSuchFieldError(exception.getMessage());
			linkageError
				.initCause(((exception.getCause() != null) ? exception.getCause() : exception));
			return linkageError;
		}

		// Rethrows any throwable without declaring it.
		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			// The unchecked, erased cast rethrows the original throwable. The return type exists
			// only so callers can write throw before the call.
			throw (T) throwable;
		}
	}
}
