/*
 * Wraps a Runnable that acts when the held ActivityThread's mSomeActivitiesChanged flag is set and
 * used heap exceeds three quarters of the maximum: it clears the flag and asks the held
 * IActivityManager to release some activities. Construction and run both go through call sites
 * linked on first use. Each invoke method fills a slot in Linkage.cells with a site that
 * InvokeDynamicSupport.bootstrap builds around a private implementation handle, then calls its
 * target with invokeExact. The slots are static, so each item links once per class, and a linking
 * failure is cached and rethrown on later calls.
 */
package android.app;

import android.os.RemoteException;

public class ActivityThread$2 implements Runnable, org.robolectric.internal.bytecode.ShadowedObject {
	/**
	 * Set from the initializing site by $$robo$init and handed out by $$robo$getData; being
	 * transient keeps it out of serialization.
	 */
	public transient Object __robo_data__;

	private void $$robo$$android_app_ActivityThread_2$__constructor__(ActivityThread thread, IActivityManager manager) {

	}

	/**
	 * Reached through the handle that runHandle builds rather than called by run.
	 */
	private final void $$robo$$android_app_ActivityThread_2$run() {
		if (!this$0.mSomeActivitiesChanged) {
			return;
		}
		Runtime runtime = Runtime.getRuntime();
		long dalvikMax = runtime.maxMemory();
		long dalvikUsed = runtime.totalMemory() - runtime.freeMemory();
		// Used heap is total minus free. With a maxMemory of 256 MiB the limit is (3 * 256) / 4 =
		// 192 MiB, so 200 MiB used triggers a release and 150 MiB does not. Multiplying before
		// dividing keeps precision; for a max of 10 it gives 7 where 3 * (10 / 4) would give 6.
		if (dalvikUsed > ((3 * dalvikMax) / 4)) {
			// The flag is cleared before the remote call, so a failed call is not retried on the
			// next run, and the check stays idle until the flag is set again. A RemoteException is
			// ignored, and run returns normally either way.
			this$0.mSomeActivitiesChanged = false;
			try {
				this.val$mgr.releaseSomeActivities(this$0.mAppThread);
			} catch (RemoteException e) {
			}
		}
	}

	private void __constructor__ (ActivityThread thread, IActivityManager manager) {
        $$robo$$android_app_ActivityThread_2$__constructor__(thread, manager);
	}

	 /**
	  * Both captured values are stored and __robo_data__ is initialised before the constructor
	  * site runs, so its target sees them.
	  */
	 ActivityThread$2 (ActivityThread thread, IActivityManager manager) {
		super();
		this.this$0 = thread;
		this.val$mgr = manager;
		$$robo$init();
		invokeConstructor(this, thread, manager);
	}

	/**
	 * Calls the slot 3 site; whether the private body runs depends on the target the bootstrap
	 * returned.
	 */
	public void run () {
		invokeRun(this);
	}

	/**
	 * Leaves this$0 and val$mgr null and only prepares __robo_data__.
	 */
	public ActivityThread$2 () {
		$$robo$init();
	}

	/**
	 * Skips the initializing site once __robo_data__ is non-null.
	 */
	protected void $$robo$init() {
		if (__robo_data__ == null) {
			__robo_data__ = invokeInitializing(this);
		}
	}

	public Object $$robo$getData() {
		return __robo_data__;
	}

	/**
	 * Slot 0 holds the constructor site. If threads race, compareAndSet in keep stores the first
	 * result and every caller uses it. A LinkageError is stored in its place and rethrown by get
	 * on each later call.
	 */
	private static void invokeConstructor(ActivityThread$2 recv, ActivityThread thread, IActivityManager manager) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
						"__constructor__", constructorType(), constructorHandle(), 0), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(recv, thread, manager);
		} catch (Throwable t__) {
			// pass rethrows whatever the target threw, checked exceptions included, without
			// wrapping.
			throw Linkage.pass(t__);
		}
	}

	/**
	 * Slot 1 caches the bootstrap handle that the constructor and run sites both use. failure
	 * converts reflective lookup errors into a LinkageError that can be cached.
	 */
	private static java.lang.invoke.MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(
						org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (java.lang.invoke.MethodHandle) linked.get();
	}

	/**
	 * findStatic needs this exact shape: a CallSite returned from a Lookup, a String, a
	 * MethodType, a MethodHandle and an int.
	 */
	private static java.lang.invoke.MethodType bootstrapType() {
		return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class,
				new Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class });
	}

	private static java.lang.invoke.MethodType constructorType() {
		return java.lang.invoke.MethodType.methodType(void.class, new Class<?>[] { ActivityThread$2.class, ActivityThread.class, IActivityManager.class });
	}

	/**
	 * findSpecial prepends the receiver, so (ActivityThread, IActivityManager)void becomes
	 * (ActivityThread$2, ActivityThread, IActivityManager)void. That equals constructorType, which
	 * site compares with the target's type.
	 */
	private static java.lang.invoke.MethodHandle constructorHandle() {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(ActivityThread$2.class,
						"$$robo$$android_app_ActivityThread_2$__constructor__", constructorHandleType(),
						ActivityThread$2.class), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(2, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		return (java.lang.invoke.MethodHandle) linked.get();
	}

	private static java.lang.invoke.MethodType constructorHandleType() {
		return java.lang.invoke.MethodType.methodType(void.class, new Class<?>[] { ActivityThread.class, IActivityManager.class });
	}

	/**
	 * Slots 3 and 4 follow the constructor pattern; invokeExact passes only the receiver, matching
	 * runType.
	 */
	private static void invokeRun(ActivityThread$2 recv) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
						"run", runType(), runHandle(), 0), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(recv);
		} catch (Throwable t__) {
			throw Linkage.pass(t__);
		}
	}

	private static java.lang.invoke.MethodType runType() {
		return java.lang.invoke.MethodType.methodType(void.class, new Class<?>[] { ActivityThread$2.class });
	}

	/**
	 * noArgsType ()void plus the prepended receiver yields runType.
	 */
	private static java.lang.invoke.MethodHandle runHandle() {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(ActivityThread$2.class,
						"$$robo$$android_app_ActivityThread_2$run", noArgsType(), ActivityThread$2.class), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(4, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}
		return (java.lang.invoke.MethodHandle) linked.get();
	}

	private static java.lang.invoke.MethodType noArgsType() {
		return java.lang.invoke.MethodType.methodType(void.class, new Class<?>[] {  });
	}

	/**
	 * Slot 5 is built with bootstrapInit, whose shape has no implementation handle or int. The
	 * site's target takes the receiver and returns the Object that $$robo$init stores in
	 * __robo_data__.
	 */
	private static Object invokeInitializing(ActivityThread$2 recv) {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(5, Linkage.site(initHandle(), java.lang.invoke.MethodHandles.lookup(),
						"initializing", initializingType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(5, null, error);
			}
		}
		try {
			return (Object) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(recv);
		} catch (Throwable t__) {
			throw Linkage.pass(t__);
		}
	}

	/**
	 * Slot 6 holds the static bootstrapInit handle, looked up with bootstrapInitType.
	 */
	private static java.lang.invoke.MethodHandle initHandle() {
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findStatic(
						org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(6, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(6, null, error);
			}
		}
		return (java.lang.invoke.MethodHandle) linked.get();
	}

	private static java.lang.invoke.MethodType bootstrapInitType() {
		return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class,
				new Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class });
	}

	private static java.lang.invoke.MethodType initializingType() {
		return java.lang.invoke.MethodType.methodType(Object.class, new Class<?>[] { ActivityThread$2.class });
	}

	// Lazily links call sites and method handles, caching each result or failure in its slot.
	private static final class Linkage {
		/**
		 * Seven slots, 0 to 6 as indexed above; null means not linked yet.
		 */
		static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(
				7);

		/**
		 * Either value is set with a null error or error is set with a null value, as the callers
		 * of keep pass them.
		 */
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * The returned entry may belong to another thread if that thread filled the slot first; in
		 * that case the one built here is discarded.
		 */
		static Linkage keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}

		/**
		 * Throws the cached LinkageError, the same object each time, instead of returning a value.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * args[2] is the expected MethodType, since args run lookup, name, type and then extras.
		 * The bootstrap must return a CallSite whose target has that type, for example
		 * (ActivityThread$2)void for run, or linking fails. Error subclasses pass as they are;
		 * other Throwables become BootstrapMethodError so callers can cache them.
		 */
		static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
			try {
				final Object result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof java.lang.invoke.CallSite)) {
					throw new ClassCastException();
				}
				if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2])) {
					throw new java.lang.invoke.WrongMethodTypeException();
				}
				return result;
			} catch (Error error) {
				throw error;
			} catch (Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error error) {
				throw error;
			} catch (Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		/**
		 * An existing LinkageError cause is returned directly. Otherwise the exception type picks
		 * the error: IllegalAccessError, NoSuchMethodError or NoSuchFieldError for the matching
		 * exception, and IncompatibleClassChangeError for anything else. Each keeps the message
		 * and chains the cause, or the exception itself if there is none.
		 */
		static LinkageError failure(ReflectiveOperationException cause) {
			if (cause.getCause() instanceof LinkageError) {
				return (LinkageError) cause.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException) {
				error = new IllegalAccessError(cause.getMessage());
			}
			if (cause instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(cause.getMessage());
			}
			if (cause instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(cause.getMessage());
			}
			error.initCause(cause.getCause() == null ? cause : cause.getCause());
			return error;
		}

		/**
		 * The unchecked cast to T lets a checked Throwable escape without a throws clause. The
		 * declared RuntimeException return lets callers write throw pass(t).
		 */
		@SuppressWarnings("all")
		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			throw (T) throwable;
		}
	}

	 /**
	  * Outer instance that run reads for mSomeActivitiesChanged and mAppThread; it is assigned
	  * only in the two-argument constructor.
	  */
	 ActivityThread this$0;
	 /**
	  * Manager that run asks to release activities; it is assigned only in the two-argument
	  * constructor.
	  */
	 IActivityManager val$mgr;
}
