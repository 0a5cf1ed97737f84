/*
 * Binder callback that takes strong-auth changes and posts each one as a message to the handler of
 * the tracker it was built with, with calls routed through Robolectric dispatch. The constructor
 * stores the tracker, calls $$robo$init, then sends a constructor call through constructorSite.
 * onStrongAuthRequiredChanged goes through strongAuthRequiredChangedSite. Each site links a
 * CallSite lazily through InvokeDynamicSupport, offering a private $$robo$$ method as target, and
 * keeps it in a static Linkage cell that all instances share.
 */
package com.android.internal.widget;

import android.app.trust.IStrongAuthTracker;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class LockPatternUtils$StrongAuthTracker$1 extends IStrongAuthTracker.Stub implements ShadowedObject {

	/**
	 * Per-instance data from the init call site, filled at most once by $$robo$init and left out
	 * of serialization.
	 */
	public transient Object __robo_data__;
	/**
	 * Tracker whose mHandler receives the posted messages. It must be set before any callback
	 * arrives.
	 */
	LockPatternUtils.StrongAuthTracker outer;

	/**
	 * Handle offered to the bootstrap for the constructor site. Its body is empty, so outer is set
	 * in the constructor.
	 */
	private void $$robo$$com_android_internal_widget_LockPatternUtils_StrongAuthTracker_1$__constructor__(LockPatternUtils.StrongAuthTracker tracker) {
	}

	/**
	 * Builds a MSG_ON_STRONG_AUTH_REQUIRED_CHANGED message on the tracker's handler and sends it.
	 * The work then runs on that handler's thread, not the binder thread that called in.
	 */
	private final void $$robo$$com_android_internal_widget_LockPatternUtils_StrongAuthTracker_1$onStrongAuthRequiredChanged(int strongAuthFlags,
			int userId) {
		// arg1 carries the flags and arg2 the user id.
		this.outer.mHandler.obtainMessage(LockPatternUtils.StrongAuthTracker.H.MSG_ON_STRONG_AUTH_REQUIRED_CHANGED, strongAuthFlags, userId).sendToTarget();
    }

	/**
	 * Forwards to the empty $$robo$$ constructor body. The handle lookup binds that $$robo$$
	 * method directly.
	 */
	private void __constructor__(LockPatternUtils.StrongAuthTracker tracker) {
		$$robo$$com_android_internal_widget_LockPatternUtils_StrongAuthTracker_1$__constructor__(tracker);
	}

    /**
     * outer is assigned before constructorSite so a dispatched target sees it. init comes first so
     * __robo_data__ exists before dispatch.
     */
    LockPatternUtils$StrongAuthTracker$1(LockPatternUtils.StrongAuthTracker tracker) {
        super();
        this.outer = tracker;
        $$robo$init();
        constructorSite(this, tracker);
    }

    @Override
    public void onStrongAuthRequiredChanged(int strongAuthFlags, int userId) {
        // Dispatch goes through the linked site, so the bootstrap's target decides what runs. The
        // handle offered to it posts the message.
        strongAuthRequiredChangedSite(this, strongAuthFlags, userId);
    }

    /**
     * This form leaves outer null. A callback reaching the $$robo$$ body would then dereference a
     * null tracker.
     */
    public LockPatternUtils$StrongAuthTracker$1() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check keeps the first data if init is reached again.
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

	/**
	 * Links cell 0 once by calling the bootstrap with the name __constructor__, the type with
	 * receiver, the $$robo$$ constructor handle and 0. A LinkageError is kept so later calls
	 * rethrow it.
	 */
	private static void constructorSite(
			LockPatternUtils$StrongAuthTracker$1 instance, LockPatternUtils.StrongAuthTracker tracker) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(instance, tracker);
		} catch (final Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	/**
	 * Cell 1 holds the bootstrap handle shared by cells 0 and 3. Reflective failures become cached
	 * LinkageErrors.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1,
						MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
	}

	/**
	 * Receiver first, then the tracker. Linkage.site checks the returned site's target against
	 * this type.
	 */
	private static MethodType constructorType() {
		return MethodType.methodType(void.class, LockPatternUtils$StrongAuthTracker$1.class, LockPatternUtils.StrongAuthTracker.class);
	}

	/**
	 * findSpecial binds the private $$robo$$ constructor body for this exact class. The receiver
	 * is prepended to the listed parameter type.
	 */
	private static MethodHandle constructorHandle() {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2,
						MethodHandles.lookup()
						.findSpecial(LockPatternUtils$StrongAuthTracker$1.class,
						"$$robo$$com_android_internal_widget_LockPatternUtils_StrongAuthTracker_1$__constructor__",
						constructorParamsType(), LockPatternUtils$StrongAuthTracker$1.class), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(2, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType constructorParamsType() {
		return MethodType.methodType(void.class, LockPatternUtils.StrongAuthTracker.class);
	}

	/**
	 * Cell 3 links the callback site. invokeExact here needs (instance, int, int) with a void
	 * result, matching strongAuthRequiredChangedType.
	 */
	private static void strongAuthRequiredChangedSite(
			LockPatternUtils$StrongAuthTracker$1 instance, int strongAuthFlags, int userId) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onStrongAuthRequiredChanged", strongAuthRequiredChangedType(),
						strongAuthRequiredChangedHandle(), 0), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(instance, strongAuthFlags, userId);
		} catch (final Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	private static MethodType strongAuthRequiredChangedType() {
		return MethodType.methodType(void.class, LockPatternUtils$StrongAuthTracker$1.class, int.class, int.class);
	}

	/**
	 * Cell 4 binds the private $$robo$$ callback body that posts to the handler.
	 */
	private static MethodHandle strongAuthRequiredChangedHandle() {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4,
						MethodHandles.lookup()
						.findSpecial(LockPatternUtils$StrongAuthTracker$1.class,
						"$$robo$$com_android_internal_widget_LockPatternUtils_StrongAuthTracker_1$onStrongAuthRequiredChanged",
						strongAuthRequiredChangedParamsType(), LockPatternUtils$StrongAuthTracker$1.class), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(4, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType strongAuthRequiredChangedParamsType() {
		return MethodType.methodType(void.class, int.class, int.class);
	}

	/**
	 * Cell 5 links the init site through bootstrapInit with no target handle. The returned object
	 * becomes __robo_data__.
	 */
	private static Object initSite(
			LockPatternUtils$StrongAuthTracker$1 instance) {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(5, null, error);
			}
		}
		try {
			return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
		} catch (final Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	private static MethodHandle initHandle() {
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage.keep(6,
						MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(6, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(6, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType initBootstrapType() {
		return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
	}

	private static MethodType initType() {
		return MethodType.methodType(Object.class, LockPatternUtils$StrongAuthTracker$1.class);
	}

	// Lazily linked call sites and method handles, one cell per slot; a failed link is cached as its error.
	private static final class Linkage {
		/**
		 * Seven slots, indices 0 to 6, one per site or handle above.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Only the first compareAndSet stores a value. Losing threads read back the winner, so
		 * each cell settles on one result.
		 */
		static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		/**
		 * Each read of a failed cell rethrows the same cached error.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Invokes the bootstrap and returns the site only if it is a CallSite whose target type
		 * equals arguments[2]. Non-Error failures become BootstrapMethodError.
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
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Rejects a bootstrap with fewer than two parameters or no leading Lookup, then converts
		 * its result through an identity handle for the class in arguments[2].
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * For example, an IllegalAccessException with no cause becomes an IllegalAccessError
		 * caused by it. A LinkageError cause is returned unchanged.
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

		// Rethrows any throwable unchecked.
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			// Erasure of T lets a checked exception escape undeclared. Callers write throw
			// pass(...) so each path visibly ends.
			throw (T) thrown;
		}
	}
}
