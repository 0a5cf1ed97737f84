/*
 * Receives process callbacks as an IProcessObserver.Stub and feeds them into an
 * AppImportanceMonitor. No callback calls its body directly. Each public callback hands its
 * arguments to a static site method. On first use that method asks InvokeDynamicSupport.bootstrap
 * for a CallSite built around a handle to the matching private body, caches it in Linkage.cells
 * and invokes its target. Process state changes and deaths become importance updates made while
 * holding the lock on the monitor's mApps. Construction sets the monitor, fills __robo_data__
 * once, then runs the constructor body through the same call-site mechanism.
 */
package android.app;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class AppImportanceMonitor$1 extends IProcessObserver.Stub implements ShadowedObject {
	/**
	 * Per-instance data taken from the init call site. $$robo$init sets it at most once with a
	 * non-null result, and $$robo$getData returns it. Being transient keeps it out of Java
	 * serialization.
	 */
	public transient Object __robo_data__;

	/**
	 * Receives both the state-change and the death updates; only the one-argument constructor
	 * assigns it.
	 */
	AppImportanceMonitor monitor;

	/**
	 * Empty constructor body, reached through the slot 0 call site after the real constructor has
	 * already assigned monitor.
	 */
	private void $$robo$$android_app_AppImportanceMonitor_1$__constructor__(AppImportanceMonitor monitor) {}

	/**
	 * Foreground-activity changes leave the monitor untouched, so only state changes and deaths
	 * affect importance.
	 */
	private final void $$robo$$android_app_AppImportanceMonitor_1$onForegroundActivitiesChanged(int pid, int uid, boolean foregroundActivities) {}

	/**
	 * Converts the raw process state to an importance value with procStateToImportance and passes
	 * it, with pid and uid, to updateImportanceLocked.
	 */
	private final void $$robo$$android_app_AppImportanceMonitor_1$onProcessStateChanged(int pid, int uid, int procState) {
		// Holding the lock on mApps serializes this update with onProcessDied below and with any
		// other block synchronized on the same object.
		synchronized (monitor.mApps) {
			monitor
				.updateImportanceLocked(
					pid,
					uid,
					ActivityManager.RunningAppProcessInfo.procStateToImportance(procState),
					true
				);
		}
	}

	/**
	 * A dead process is reported as IMPORTANCE_GONE through the same update path, under the same
	 * lock as state changes.
	 */
	private final void $$robo$$android_app_AppImportanceMonitor_1$onProcessDied(int pid, int uid) {
		synchronized (monitor.mApps) {
			monitor.updateImportanceLocked(pid, uid, ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE, true);
		}
	}

	private void __constructor__(AppImportanceMonitor monitor) {
		this.$$robo$$android_app_AppImportanceMonitor_1$__constructor__(monitor);
	}

	/**
	 * monitor is assigned before $$robo$init and constructorSite run, so both see it set. A
	 * linkage failure in either escapes the constructor unchanged through Linkage.pass.
	 */
	AppImportanceMonitor$1(AppImportanceMonitor monitor) {
		super();
		this.monitor = monitor;
		$$robo$init();
		constructorSite(this, monitor);
	}

	/**
	 * Each override forwards to its static site method, so what runs is the cached call site's
	 * target rather than a direct call to the private body.
	 */
	@Override
	public void onForegroundActivitiesChanged(int pid, int uid, boolean foregroundActivities) {
		foregroundActivitiesSite(this, pid, uid, foregroundActivities);
	}

	@Override
	public void onProcessStateChanged(int pid, int uid, int procState) {
		processStateSite(this, pid, uid, procState);
	}

	@Override
	public void onProcessDied(int pid, int uid) {
		processDiedSite(this, pid, uid);
	}

	/**
	 * Runs only $$robo$init, so monitor stays null and the constructor call site is never reached.
	 */
	public AppImportanceMonitor$1() {
		$$robo$init();
	}

	/**
	 * Both constructors call this, and the null check keeps the init site to one successful run
	 * per instance. A null result from initSite would let a later call try again.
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
	 * Slot 0 links, on first use, a __constructor__ call site of type (AppImportanceMonitor$1,
	 * AppImportanceMonitor)void. BootstrapMethodError is a LinkageError. So a failing bootstrap,
	 * or a cached error rethrown by bootstrapHandle or constructorImplHandle while the arguments
	 * are built, is stored here too and thrown on every later call.
	 */
	private static void constructorSite(AppImportanceMonitor$1 instance, AppImportanceMonitor monitor) {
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
			// invokeExact needs the exact static call type. Passing instance and monitor with
			// their declared types and using no result matches constructorType. Any mismatch
			// throws WrongMethodTypeException.
			callSite.getTarget().invokeExact(instance, monitor);
		} catch (Throwable thrown) {
			// Rethrows whatever the target, or a cached linkage error, threw, without wrapping it.
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Slot 1 holds a static handle to InvokeDynamicSupport.bootstrap and is shared by all four
	 * call sites. A ReflectiveOperationException from the lookup is turned into a LinkageError by
	 * failure and cached, so the lookup is never retried.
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
		// Matches the arguments that site passes to the bootstrap: lookup, name, call-site type,
		// implementation handle and the trailing 0.
		Class<?>[] classes = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
		return MethodType.methodType(CallSite.class, classes);
	}

	/**
	 * The receiver comes first because the static site methods pass the instance as an ordinary
	 * argument.
	 */
	private static MethodType constructorType() {
		Class<?>[] classes = { AppImportanceMonitor$1.class, AppImportanceMonitor.class };
		return MethodType.methodType(void.class, classes);
	}

	/**
	 * Slot 2 uses findSpecial with this class as special caller, which gives a non-virtual handle
	 * to the private body with the receiver prepended. So constructorImplType
	 * (AppImportanceMonitor)void becomes (AppImportanceMonitor$1, AppImportanceMonitor)void, the
	 * same as constructorType.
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
								AppImportanceMonitor$1.class,
								"$$robo$$android_app_AppImportanceMonitor_1$__constructor__",
								constructorImplType(),
								AppImportanceMonitor$1.class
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
		Class<?>[] classes = { AppImportanceMonitor.class };
		return MethodType.methodType(void.class, classes);
	}

	/**
	 * Slots 3 and 4 follow the constructor's pattern: link once, cache the call site or the error,
	 * then invokeExact with (instance, int, int, boolean).
	 */
	private static void foregroundActivitiesSite(AppImportanceMonitor$1 instance, int pid, int uid, boolean foregroundActivities) {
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
								"onForegroundActivitiesChanged",
								foregroundActivitiesType(),
								foregroundActivitiesImplHandle(),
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
			callSite.getTarget().invokeExact(instance, pid, uid, foregroundActivities);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType foregroundActivitiesType() {
		Class<?>[] classes = { AppImportanceMonitor$1.class, int.class, int.class, boolean.class };
		return MethodType.methodType(void.class, classes);
	}

	private static MethodHandle foregroundActivitiesImplHandle() {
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
								AppImportanceMonitor$1.class,
								"$$robo$$android_app_AppImportanceMonitor_1$onForegroundActivitiesChanged",
								foregroundActivitiesImplType(),
								AppImportanceMonitor$1.class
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

	private static MethodType foregroundActivitiesImplType() {
		Class<?>[] classes = { int.class, int.class, boolean.class };
		return MethodType.methodType(void.class, classes);
	}

	/**
	 * Slots 5 and 6. procState is passed through raw and becomes an importance only inside the
	 * private body.
	 */
	private static void processStateSite(AppImportanceMonitor$1 instance, int pid, int uid, int procState) {
		Linkage linkage = Linkage.cells.get(5);
		if (linkage == null) {
			try {
				linkage =
				Linkage
					.keep(
						5,
						Linkage
							.site(
								bootstrapHandle(),
								MethodHandles.lookup(),
								"onProcessStateChanged",
								processStateType(),
								processStateImplHandle(),
								0
							),
						null
					);
			} catch (LinkageError error) {
				linkage = Linkage.keep(5, null, error);
			}
		}
		try {
			CallSite callSite = (CallSite) linkage.get();
			callSite.getTarget().invokeExact(instance, pid, uid, procState);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType processStateType() {
		Class<?>[] classes = { AppImportanceMonitor$1.class, int.class, int.class, int.class };
		return MethodType.methodType(void.class, classes);
	}

	private static MethodHandle processStateImplHandle() {
		Linkage linkage = Linkage.cells.get(6);
		if (linkage == null) {
			try {
				linkage =
				Linkage
					.keep(
						6,
						MethodHandles
							.lookup()
							.findSpecial(
								AppImportanceMonitor$1.class,
								"$$robo$$android_app_AppImportanceMonitor_1$onProcessStateChanged",
								processStateImplType(),
								AppImportanceMonitor$1.class
							),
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

	private static MethodType processStateImplType() {
		Class<?>[] classes = { int.class, int.class, int.class };
		return MethodType.methodType(void.class, classes);
	}

	/**
	 * Slots 7 and 8. site rejects a call site whose target type differs from processDiedType,
	 * (AppImportanceMonitor$1, int, int)void.
	 */
	private static void processDiedSite(AppImportanceMonitor$1 instance, int pid, int uid) {
		Linkage linkage = Linkage.cells.get(7);
		if (linkage == null) {
			try {
				linkage =
				Linkage
					.keep(
						7,
						Linkage
							.site(
								bootstrapHandle(),
								MethodHandles.lookup(),
								"onProcessDied",
								processDiedType(),
								processDiedImplHandle(),
								0
							),
						null
					);
			} catch (LinkageError error) {
				linkage = Linkage.keep(7, null, error);
			}
		}
		try {
			CallSite callSite = (CallSite) linkage.get();
			callSite.getTarget().invokeExact(instance, pid, uid);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType processDiedType() {
		Class<?>[] classes = { AppImportanceMonitor$1.class, int.class, int.class };
		return MethodType.methodType(void.class, classes);
	}

	private static MethodHandle processDiedImplHandle() {
		Linkage linkage = Linkage.cells.get(8);
		if (linkage == null) {
			try {
				linkage =
				Linkage
					.keep(
						8,
						MethodHandles
							.lookup()
							.findSpecial(
								AppImportanceMonitor$1.class,
								"$$robo$$android_app_AppImportanceMonitor_1$onProcessDied",
								processDiedImplType(),
								AppImportanceMonitor$1.class
							),
						null
					);
			} catch (ReflectiveOperationException throwable) {
				linkage = Linkage.keep(8, null, Linkage.failure(throwable));
			} catch (LinkageError error) {
				linkage = Linkage.keep(8, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}

	private static MethodType processDiedImplType() {
		Class<?>[] classes = { int.class, int.class };
		return MethodType.methodType(void.class, classes);
	}

	/**
	 * Slot 9 links through bootstrapInit with no implementation handle. The target takes the
	 * instance and returns an Object, which $$robo$init stores.
	 */
	private static Object initSite(AppImportanceMonitor$1 instance) {
		Linkage linkage = Linkage.cells.get(9);
		if (linkage == null) {
			try {
				linkage =
				Linkage
					.keep(
						9,
						Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()),
						null
					);
			} catch (LinkageError error) {
				linkage = Linkage.keep(9, null, error);
			}
		}
		try {
			CallSite callSite = (CallSite) linkage.get();
			// The cast fixes the exact call's return type as Object, which initType declares.
			return (Object) callSite.getTarget().invokeExact(instance);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Slot 10 holds a handle to InvokeDynamicSupport.bootstrapInit. Its three-parameter type
	 * matches the lookup, name and type that initSite passes.
	 */
	private static MethodHandle initBootstrapHandle() {
		Linkage linkage = Linkage.cells.get(10);
		if (linkage == null) {
			try {
				linkage =
				Linkage
					.keep(
						10,
						MethodHandles
							.lookup()
							.findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
						null
					);
			} catch (ReflectiveOperationException throwable) {
				linkage = Linkage.keep(10, null, Linkage.failure(throwable));
			} catch (LinkageError error) {
				linkage = Linkage.keep(10, null, error);
			}
		}
		return (MethodHandle) linkage.get();
	}

	private static MethodType initBootstrapType() {
		Class<?>[] classes = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, classes);
	}

	private static MethodType initType() {
		Class<?>[] classes = { AppImportanceMonitor$1.class };
		return MethodType.methodType(Object.class, classes);
	}

	// Lazily resolved call sites and method handles, one slot each; a failed resolution is cached as its error.
	private static final class Linkage {
		/**
		 * Eleven slots, indexes 0 to 10, one per site or handle method above. keep writes a slot
		 * only while it is empty, so a slot is never replaced once set.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(11);

		final Object value;

		/**
		 * When non-null, get throws this instead of returning value.
		 */
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			super();
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet stores only into an empty slot. If two threads link the same slot, the
		 * first store wins and both callers return that stored Linkage, and the other result is
		 * dropped.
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
		 * args are the lookup, the name, the expected MethodType in args[2], and any extras. A
		 * result that is not a CallSite, or whose target type differs, is rejected. Those
		 * exceptions, like any other non-Error throwable, become a BootstrapMethodError, while
		 * Errors pass through unchanged.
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
		 * A cause that is already a LinkageError is returned as is. For example, a
		 * NoSuchMethodException without a cause becomes a NoSuchMethodError with the same message
		 * and the exception itself as cause. Reflective failures of other kinds become an
		 * IncompatibleClassChangeError.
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
			// The erased cast performs no check, so the original throwable propagates. The
			// RuntimeException return type lets callers write throw in front of the call to end
			// the path.
			throw (T) throwable;
		}
	}
}
