/*
 * Defers a change of address and its presentation to a Runnable: the constructor stores the
 * callback, the connection, the status hints and the outer connection, and run() reports them
 * through callback.onStatusHintsChanged. Neither the constructor nor run() contains the behaviour
 * itself; each reaches a private $$robo$$ body through a call site that Robolectric's
 * InvokeDynamicSupport bootstraps. The nested Linkage class keeps each call site and method handle
 * in one of seven static cells shared by all instances, linking it on first use and remembering
 * any failure. Per-instance data comes from a separate initializing call site before the
 * constructor call site runs.
 */
package android.telecom;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Passes changed status hints of a remote connection on to its callback.
 */
public class RemoteConnection$11 implements Runnable, ShadowedObject {
/**
 * Per-instance data returned by the initializing call site, assigned at most once by $$robo$init;
 * transient keeps it out of Java serialization.
 */
public transient Object __robo_data__;
		/**
		 * Empty body that the constructor call site targets through constructorImplHandle; the
		 * fields are assigned before it is reached.
		 */
		private void $$robo$$android_telecom_RemoteConnection_11$__constructor__(RemoteConnection outer, RemoteConnection.Callback callback, RemoteConnection connection, StatusHints hints){
}

/**
 * Real body of run(), reached only through the run call site; it reads the fields set by the
 * four-argument constructor.
 */
private final void $$robo$$android_telecom_RemoteConnection_11$run() {
            callback.onStatusHintsChanged(connection, statusHints);
        }

private void __constructor__(RemoteConnection outer, RemoteConnection.Callback callback, RemoteConnection connection, StatusHints hints){
$$robo$$android_telecom_RemoteConnection_11$__constructor__(outer, callback, connection, hints);
}


RemoteConnection.Callback callback;
RemoteConnection connection;
StatusHints statusHints;
/**
 * Fields are assigned before $$robo$init and linkConstructor, so both the data hook and the
 * constructor call site see a populated object.
 */
RemoteConnection outer;RemoteConnection$11(RemoteConnection outer, RemoteConnection.Callback callback, RemoteConnection connection, StatusHints hints) {
this.outer = outer;
this.callback = callback;
this.connection = connection;
this.statusHints = hints;
$$robo$init();
// Runs after $$robo$init, so __robo_data__ is already set when the constructor call site's target
// runs.
linkConstructor(this, outer, callback, connection, hints);}

/**
 * Hands control to the run call site, whose body handle is the private method above.
 */
public void run(){
linkRun(this);
}

/**
 * Only sets up per-instance data; callback, connection and statusHints stay null.
 */
public RemoteConnection$11() {
$$robo$init();
}

    protected void $$robo$init(){
// The null check makes repeated calls keep the first data instead of linking again.
if(__robo_data__ == null) {
__robo_data__ = linkInitializing(this);
}
}

@Override
    public Object $$robo$getData(){
return __robo_data__;
}
	// Caches the call sites and method handles, each linked on first use.
	private static final class Linkage {
		/**
		 * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3 run site, 4
		 * run body handle, 5 initializing site, 6 bootstrapInit handle.
		 */
		final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
	
		final Object value;
		final LinkageError error;
	
		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
	
		/**
		 * compareAndSet lets only the first entry into an empty cell win; a thread that lost the
		 * race gets the winner back, so all callers share one handle or one error.
		 */
		static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}
	
		Object get() {
			// A cached failure is rethrown on every later call, with no retry.
			if (error != null) {
				throw error;
			}
			return value;
		}
	
		/**
		 * arguments are lookup, name and expected type, then extra bootstrap arguments; the result
		 * must be a CallSite whose target type equals arguments[2], for run exactly
		 * (RemoteConnection$11)void.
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
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
	
		/**
		 * Requires a bootstrap taking at least two parameters with Lookup first, then casts or
		 * unboxes its result to the class in arguments[2] through an identity handle; a mismatch
		 * surfaces as a wrapped ClassCastException.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if ((bootstrap.type().parameterCount() < 2)
						|| (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
	
		/**
		 * Maps a lookup exception to a LinkageError: a cause that already is one is returned as
		 * is; otherwise, for example, a NoSuchMethodException without a cause becomes a
		 * NoSuchMethodError caused by that exception.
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
	
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}

	/**
	 * Links cell 0 once from the bootstrap handle, constructorType, the body handle and trailing
	 * int 0, then invokes the site's current target.
	 */
	private static void linkConstructor(RemoteConnection$11 self, RemoteConnection outer, RemoteConnection.Callback callback, RemoteConnection connection, StatusHints hints) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorImplHandle(), 0), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		CallSite site = (CallSite) linked.get();
		MethodHandle target = site.getTarget();
		try {
			// invokeExact needs static argument types that match constructorType exactly, which
			// these parameter types give.
			target.invokeExact(self, outer, callback, connection, hints);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * Cell 1; a failed findStatic is converted by failure and cached like any other LinkageError.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
			} catch (ReflectiveOperationException cause) {
				linked = Linkage.keep(1, null, Linkage.failure(cause));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Order matches the arguments passed to site: lookup, name, type, body handle, int.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] parameters = new Class<?>[5];
		parameters[0] = MethodHandles.Lookup.class;
		parameters[1] = String.class;
		parameters[2] = MethodType.class;
		parameters[3] = MethodHandle.class;
		parameters[4] = int.class;
		return MethodType.methodType(CallSite.class, parameters);
	}

	/**
	 * Receiver first, then the four constructor arguments; site compares the target's type against
	 * this.
	 */
	private static MethodType constructorType() {
		Class<?>[] parameters = new Class<?>[5];
		parameters[0] = RemoteConnection$11.class;
		parameters[1] = RemoteConnection.class;
		parameters[2] = RemoteConnection.Callback.class;
		parameters[3] = RemoteConnection.class;
		parameters[4] = StatusHints.class;
		return MethodType.methodType(void.class, parameters);
	}

	private static MethodHandle constructorImplHandle() {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				// findSpecial with this class as caller binds the private body without virtual
				// dispatch and adds the receiver as first parameter, yielding constructorType.
				linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(RemoteConnection$11.class, "$$robo$$android_telecom_RemoteConnection_11$__constructor__", constructorImplType(), RemoteConnection$11.class), null);
			} catch (ReflectiveOperationException cause) {
				linked = Linkage.keep(2, null, Linkage.failure(cause));
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType constructorImplType() {
		Class<?>[] parameters = new Class<?>[4];
		parameters[0] = RemoteConnection.class;
		parameters[1] = RemoteConnection.Callback.class;
		parameters[2] = RemoteConnection.class;
		parameters[3] = StatusHints.class;
		return MethodType.methodType(void.class, parameters);
	}

	/**
	 * Same pattern as linkConstructor, using cell 3 for the site and cell 4 for the body handle.
	 */
	private static void linkRun(RemoteConnection$11 self) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runImplHandle(), 0), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		CallSite site = (CallSite) linked.get();
		MethodHandle target = site.getTarget();
		try {
			target.invokeExact(self);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodType runType() {
		Class<?>[] parameters = new Class<?>[1];
		parameters[0] = RemoteConnection$11.class;
		return MethodType.methodType(void.class, parameters);
	}

	private static MethodHandle runImplHandle() {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(RemoteConnection$11.class, "$$robo$$android_telecom_RemoteConnection_11$run", runImplType(), RemoteConnection$11.class), null);
			} catch (ReflectiveOperationException cause) {
				linked = Linkage.keep(4, null, Linkage.failure(cause));
			} catch (LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Empty because findSpecial prepends the receiver, which turns this into runType.
	 */
	private static MethodType runImplType() {
		Class<?>[] parameters = new Class<?>[0];
		return MethodType.methodType(void.class, parameters);
	}

	/**
	 * Cells 5 and 6; bootstrapInit gets only lookup, name and type, with no body handle.
	 */
	private static Object linkInitializing(RemoteConnection$11 self) {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(5, null, error);
			}
		}
		CallSite site = (CallSite) linked.get();
		MethodHandle target = site.getTarget();
		try {
			// The (Object) cast keeps invokeExact's return type equal to initializingType's
			// Object.
			return (Object) target.invokeExact(self);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodHandle bootstrapInitHandle() {
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
			} catch (ReflectiveOperationException cause) {
				linked = Linkage.keep(6, null, Linkage.failure(cause));
			} catch (LinkageError error) {
				linked = Linkage.keep(6, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Three parameters, matching the three arguments linkInitializing passes to site.
	 */
	private static MethodType bootstrapInitType() {
		Class<?>[] parameters = new Class<?>[3];
		parameters[0] = MethodHandles.Lookup.class;
		parameters[1] = String.class;
		parameters[2] = MethodType.class;
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType initializingType() {
		Class<?>[] parameters = new Class<?>[1];
		parameters[0] = RemoteConnection$11.class;
		return MethodType.methodType(Object.class, parameters);
	}
}
