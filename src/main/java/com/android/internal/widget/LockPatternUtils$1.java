/*
 * Runs a background task that asks the mount service, reached through a stored binder, to change
 * the encryption password, with each call routed through Robolectric dispatch. The constructor
 * stores the outer object, binder, type and password, then calls $$robo$init, then sends a
 * constructor call through constructorSite. doInBackground likewise goes through
 * doInBackgroundSite. Each site links a CallSite on first use by calling
 * InvokeDynamicSupport.bootstrap with a private $$robo$$ method as the offered target, and keeps
 * it in a static Linkage cell, so later calls on any instance reuse the same link.
 */
package com.android.internal.widget;

import android.os.AsyncTask;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.storage.IMountService;
import android.util.Log;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class LockPatternUtils$1 extends AsyncTask<Void, Void, Void> implements ShadowedObject {

    /**
     * Per-instance data from the init call site. It is transient, so Java serialization leaves it
     * out, and $$robo$init fills it at most once per instance.
     */
    public transient Object __robo_data__;
    /**
     * Binder, encryption type and password, read by the $$robo$$ doInBackground body when the task
     * runs.
     */
    IBinder service;
    int type;
    String password;
    LockPatternUtils outer;

	/**
	 * Handle offered to the bootstrap for the constructor site. Its body is empty, so the fields
	 * are set by the constructor itself, not here.
	 */
	private void $$robo$$com_android_internal_widget_LockPatternUtils_1$__constructor__(
			LockPatternUtils outer, IBinder service, int type, String password) {
	}

	/**
	 * Wraps the binder as IMountService and asks it to change the encryption password for the
	 * stored type. A RemoteException is logged under the LockPatternUtils tag and not rethrown, so
	 * that failure still ends the task with null.
	 */
	private final Void $$robo$$com_android_internal_widget_LockPatternUtils_1$doInBackground(Void... dummy) {
        IMountService mountService = IMountService.Stub.asInterface(service);
        try {
            mountService.changeEncryptionPassword(type, password);
        } catch (RemoteException e) {
            Log.e("LockPatternUtils", "Error changing encryption password", e);
        }
        return null;
    }

	/**
	 * Forwards to the $$robo$$ constructor body. constructorHandle binds that $$robo$$ method
	 * directly, not this one.
	 */
	private void __constructor__(
			LockPatternUtils outer, IBinder service, int type, String password) {
		$$robo$$com_android_internal_widget_LockPatternUtils_1$__constructor__(outer, service, type, password);
	}

    /**
     * Fields are assigned before constructorSite, so any target the site reaches sees them set.
     * $$robo$init runs first so that __robo_data__ is ready before dispatch.
     */
    LockPatternUtils$1(LockPatternUtils outer, IBinder ibinder, int type, String password) {
        super();
        this.outer = outer;
        this.service = ibinder;
        this.type = type;
        this.password = password;
        $$robo$init();
        constructorSite(this, outer, ibinder, type, password);
    }

    @Override
    protected Void doInBackground(Void... dummy) {
        // Dispatch goes through the linked call site, so the target returned by the bootstrap
        // decides what runs. The handle offered to it is the $$robo$$ body above.
        return doInBackgroundSite(this, dummy);
    }

    /**
     * This form leaves outer, service, type and password at null or zero. Running the task then
     * hands a null binder to asInterface.
     */
    public LockPatternUtils$1() {
        $$robo$init();
    }

	@Override
    protected void $$robo$init() {
        // The null check keeps the first data, even if init is reached more than once.
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

	@Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

	/**
	 * Links cell 0 on first use by calling the bootstrap with the name __constructor__, the full
	 * type with receiver, the $$robo$$ constructor handle and 0. A LinkageError is cached, so each
	 * later call rethrows it instead of retrying.
	 */
	private static void constructorSite(
			LockPatternUtils$1 instance, LockPatternUtils outer, IBinder service, int type, String password) {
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
		// invokeExact needs the exact static types of constructorType, so these argument types
		// must match it.
		try {
			((CallSite) linked.get()).getTarget().invokeExact(instance, outer, service, type, password);
		} catch (final Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	/**
	 * Cell 1 holds the handle to InvokeDynamicSupport.bootstrap, which cells 0 and 3 share.
	 * Reflective failures are turned into LinkageErrors by failure so they can be cached.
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
	 * Target type of the constructor site: the receiver first, then the four constructor
	 * arguments. Linkage.site compares the bootstrap's site against it.
	 */
	private static MethodType constructorType() {
		return MethodType.methodType(void.class, LockPatternUtils$1.class, LockPatternUtils.class, IBinder.class, int.class, String.class);
	}

	/**
	 * findSpecial with this class as caller binds the private $$robo$$ constructor body without
	 * virtual dispatch. Its listed type omits the receiver, which findSpecial prepends.
	 */
	private static MethodHandle constructorHandle() {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2,
						MethodHandles.lookup()
						.findSpecial(LockPatternUtils$1.class,
						"$$robo$$com_android_internal_widget_LockPatternUtils_1$__constructor__", constructorParamsType(),
						LockPatternUtils$1.class), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(2, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType constructorParamsType() {
		return MethodType.methodType(void.class, LockPatternUtils.class, IBinder.class, int.class, String.class);
	}

	/**
	 * Links in the same way as constructorSite, but in cell 3, for a target that takes
	 * (LockPatternUtils$1, Void[]) and returns Void.
	 */
	private static Void doInBackgroundSite(
			LockPatternUtils$1 instance, Void[] params) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "doInBackground", doInBackgroundType(), doInBackgroundHandle(), 0),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			return (Void) ((CallSite) linked.get()).getTarget().invokeExact(instance, params);
		} catch (final Throwable throwable) {
			throw Linkage.pass(throwable);
		}
	}

	private static MethodType doInBackgroundType() {
		return MethodType.methodType(Void.class, LockPatternUtils$1.class, Void[].class);
	}

	private static MethodHandle doInBackgroundHandle() {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4,
						MethodHandles.lookup()
						.findSpecial(LockPatternUtils$1.class,
						"$$robo$$com_android_internal_widget_LockPatternUtils_1$doInBackground", doInBackgroundParamsType(),
						LockPatternUtils$1.class), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(4, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType doInBackgroundParamsType() {
		return MethodType.methodType(Void.class, Void[].class);
	}

	/**
	 * Cell 5 links the init site through bootstrapInit with only the lookup, the name initializing
	 * and the type, and no target handle. The value it returns becomes __robo_data__.
	 */
	private static Object initSite(
			LockPatternUtils$1 instance) {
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
		return MethodType.methodType(Object.class, LockPatternUtils$1.class);
	}

	// Lazily linked call sites and method handles, one cell per slot; a failed link is cached as its error.
	private static final class Linkage {
		/**
		 * Seven slots, indices 0 to 6, as used by the site and handle methods. Being static, each
		 * link is shared by all instances.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet lets only the first store win. A thread that loses a race gets the Linkage
		 * already stored, so all callers see one result per cell.
		 */
		static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		/**
		 * Rethrows a cached link failure on every use; otherwise returns the handle or call site.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * arguments[2] is the expected MethodType. A result that is not a CallSite, or whose
		 * target type differs, is rejected. Failures that are not Errors are wrapped as
		 * BootstrapMethodError.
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
		 * Requires a bootstrap with at least two parameters and a Lookup first. Its result is
		 * passed through an identity handle for the class in arguments[2].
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
		 * A LinkageError cause is returned as is; otherwise the matching error is built. For
		 * example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause
		 * is that exception. Unmatched types become IncompatibleClassChangeError.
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
			// The cast to T is erased, so checked exceptions pass through undeclared. The
			// RuntimeException return type lets callers write throw pass(...) to satisfy Java's
			// flow rules.
			throw (T) thrown;
		}
	}
}
