/*
 * Wraps a Runnable whose own body calls ensureJitEnabled on the ActivityThread it holds. Both
 * construction and run go through call sites that are linked on first use. Each invoke method
 * fills a slot in Linkage.cells with a site built by InvokeDynamicSupport.bootstrap from a lookup,
 * a name, a type and the private implementation handle, then calls the site's target with
 * invokeExact. The seven slots are static and shared by every instance, so each item links once
 * per class, and a linking failure is cached and rethrown on later calls.
 */
package android.app;

public class ActivityThread$1 implements Runnable, org.robolectric.internal.bytecode.ShadowedObject {
	/**
	 * Filled by $$robo$init from the initializing call site and returned by $$robo$getData; being
	 * transient, it is left out of Java serialization.
	 */
	public transient Object __robo_data__;

	private void $$robo$$android_app_ActivityThread_1$__constructor__(ActivityThread thread) {
	}

	/**
	 * Reached through the handle that runHandle builds; run does not call it directly.
	 */
	private final void $$robo$$android_app_ActivityThread_1$run() {
		this$0.ensureJitEnabled();
	}

	private void __constructor__ (ActivityThread thread) {
        $$robo$$android_app_ActivityThread_1$__constructor__(thread);
	}

	 /**
	  * Order matters here: the outer reference is stored and __robo_data__ initialised before
	  * invokeConstructor, so whatever target the constructor site has sees both.
	  */
	 ActivityThread$1 (ActivityThread thread) {
		super();
		this.this$0 = thread;
		$$robo$init();
		invokeConstructor(this, thread);
	}

	/**
	 * Delegates to the call site in slot 3; whether the private body runs depends on the target
	 * the bootstrap returned.
	 */
	public void run () {
		invokeRun(this);
	}

	/**
	 * Only prepares __robo_data__, and this$0 stays null.
	 */
	public ActivityThread$1 () {
		$$robo$init();
	}

	/**
	 * The null check means that once a value is stored, later calls skip the initializing site.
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
	 * Slot 0 caches the constructor call site. Two threads may both build a site, but
	 * compareAndSet in keep stores only the first, and each caller then uses the stored one. A
	 * LinkageError raised while linking is stored in its place, so every later call rethrows it
	 * from get.
	 */
	private static void invokeConstructor(ActivityThread$1 recv, ActivityThread thread) {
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
			((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(recv, thread);
		} catch (Throwable t__) {
			// Checked exceptions from the target pass through unwrapped, because pass throws them
			// itself and its return value is never reached.
			throw Linkage.pass(t__);
		}
	}

	/**
	 * Slot 1 holds the static bootstrap handle, which the constructor and run sites share. A
	 * ReflectiveOperationException is turned into a LinkageError by failure, so it can be cached
	 * and rethrown like any other linking error.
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
	 * Must match the signature of bootstrap exactly or findStatic fails: a Lookup, a String, a
	 * MethodType, a MethodHandle and an int, returning a CallSite.
	 */
	private static java.lang.invoke.MethodType bootstrapType() {
		return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class,
				new Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class });
	}

	private static java.lang.invoke.MethodType constructorType() {
		return java.lang.invoke.MethodType.methodType(void.class, new Class<?>[] { ActivityThread$1.class, ActivityThread.class });
	}

	/**
	 * Using findSpecial with this class as the special caller binds the private body without
	 * virtual dispatch and prepends the receiver. (ActivityThread)void becomes (ActivityThread$1,
	 * ActivityThread)void, which equals constructorType, the type site checks the target against.
	 */
	private static java.lang.invoke.MethodHandle constructorHandle() {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(ActivityThread$1.class,
						"$$robo$$android_app_ActivityThread_1$__constructor__", constructorHandleType(),
						ActivityThread$1.class), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(2, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		return (java.lang.invoke.MethodHandle) linked.get();
	}

	private static java.lang.invoke.MethodType constructorHandleType() {
		return java.lang.invoke.MethodType.methodType(void.class, new Class<?>[] { ActivityThread.class });
	}

	/**
	 * Follows the invokeConstructor pattern on slots 3 and 4; the site type is
	 * (ActivityThread$1)void, so invokeExact passes exactly one receiver argument.
	 */
	private static void invokeRun(ActivityThread$1 recv) {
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
		return java.lang.invoke.MethodType.methodType(void.class, new Class<?>[] { ActivityThread$1.class });
	}

	/**
	 * noArgsType is ()void, and findSpecial prepends the receiver, giving runType's
	 * (ActivityThread$1)void.
	 */
	private static java.lang.invoke.MethodHandle runHandle() {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(ActivityThread$1.class,
						"$$robo$$android_app_ActivityThread_1$run", noArgsType(), ActivityThread$1.class), null);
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
	 * Slot 5 uses bootstrapInit, which takes only a lookup, a name and a type, so no
	 * implementation handle or int is passed. The (Object) cast gives the call the Object return
	 * type that initializingType declares.
	 */
	private static Object invokeInitializing(ActivityThread$1 recv) {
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
		return java.lang.invoke.MethodType.methodType(Object.class, new Class<?>[] { ActivityThread$1.class });
	}

	// Lazily links call sites and method handles, caching each result or failure in its slot.
	private static final class Linkage {
		/**
		 * One slot per linked item, indexed 0 to 6 as used above; a null slot means the item is
		 * not linked yet.
		 */
		static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(
				7);

		/**
		 * Callers of keep pass either a value with a null error or a null value with an error.
		 */
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Returns the stored entry, which is not necessarily the one just built: if another thread
		 * filled the slot first, its entry wins and this one is dropped.
		 */
		static Linkage keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}

		/**
		 * A cached failure is rethrown as the same LinkageError object on every call.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * args are the lookup, the name, the type and any extras, so args[2] is the expected
		 * MethodType. For run that type is (ActivityThread$1)void, and a site whose target has
		 * another type is refused with WrongMethodTypeException. Errors pass unchanged, and any
		 * other Throwable is wrapped in BootstrapMethodError, a LinkageError that callers cache.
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
		 * Returns the exception's own cause when that cause is already a LinkageError. Otherwise
		 * the exception type picks the error, for example NoSuchMethodException gives
		 * NoSuchMethodError with the same message, and other kinds fall back to
		 * IncompatibleClassChangeError. The new error's cause is the exception's cause, or the
		 * exception itself when it has none.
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
		 * The cast to T is unchecked under erasure, so any Throwable, checked or not, is thrown as
		 * it is while the compiler sees no checked exception. The RuntimeException return type
		 * lets callers write throw pass(t).
		 */
		@SuppressWarnings("all")
		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			throw (T) throwable;
		}
	}

	 /**
	  * Outer instance used by the private run body; it is assigned only in the one-argument
	  * constructor.
	  */
	 ActivityThread this$0;
}
