/*
 * A Runnable that, when run, tells a RemoteConference.Callback that the conferenceable connections
 * changed, passing the conference it was built with and the owner's unmodifiable list as read at
 * run time. Construction stores the owner, callback and conference, prepares per-object data once,
 * then sends a constructor call through a lazily linked call site. run is routed through a second
 * call site whose handle targets the private body that makes the callback. Sites and handles are
 * produced by Robolectric's InvokeDynamicSupport bootstrap methods and cached in seven static
 * cells shared by all instances. The first stored result per cell wins, and a linking failure is
 * kept and rethrown on later calls instead of being retried.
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
 * Notifies the callback that the conferenceable connections for the conference call have changed.
 */
public class RemoteConference$6 implements Runnable, ShadowedObject {
	/**
	 * Owner whose mUnmodifiableConferenceableConnections is read when run executes, not captured
	 * at construction.
	 */
	RemoteConference outer;
	RemoteConference.Callback callback;
	RemoteConference conference;

	private void $$robo$$android_telecom_RemoteConference_6$__constructor__(RemoteConference outer, RemoteConference.Callback callback, RemoteConference conference) {
	}

	/**
	 * Target of the handle in cell 4; the connections field is read at call time, so the callback
	 * receives the owner's reference current at that moment.
	 */
	private final void $$robo$$android_telecom_RemoteConference_6$run() {
		callback.onConferenceableConnectionsChanged(conference, outer.mUnmodifiableConferenceableConnections);
	}

	private void __constructor__(RemoteConference outer, RemoteConference.Callback callback, RemoteConference conference) {
		$$robo$$android_telecom_RemoteConference_6$__constructor__(outer, callback, conference);
	}

	/**
	 * Fields are set before $$robo$init and the linked constructor call, so neither receives an
	 * object with unset references.
	 */
	RemoteConference$6(RemoteConference outer, RemoteConference.Callback callback, RemoteConference conference) {
		this.outer = outer;
		this.callback = callback;
		this.conference = conference;
		$$robo$init();
		invokeConstructor(this, outer, callback, conference);
	}

	@Override
	public void run() {
		// Dispatches through the call site in cell 3 rather than calling the private body
		// directly.
		invokeRun(this);
	}

	/**
	 * outer, callback and conference stay null here; only the per-object data is prepared.
	 */
	public RemoteConference$6() {
		$$robo$init();
	}

	public transient java.lang.Object __robo_data__;
	/**
	 * Guarded by the null check so the data is obtained only once per object; transient keeps it
	 * out of serialized form.
	 */
	protected void $$robo$init() {
		if (__robo_data__ == null) {
			__robo_data__ = invokeInitializing(this);
		}
	}
	public java.lang.Object $$robo$getData() { return this.__robo_data__; }

	/**
	 * Cell 0 caches the constructor call site, built on first use from the bootstrap handle in
	 * cell 1 and the constructor handle in cell 2; a LinkageError while linking is stored so later
	 * calls rethrow it.
	 */
	private static void invokeConstructor(final RemoteConference$6 receiver, final RemoteConference outer, final RemoteConference.Callback callback, final RemoteConference conference) {
		Linkage$ linkage$;
		final AtomicReferenceArray<Linkage$> linkage$Cells$ = Linkage$.cells;
		if ((linkage$ = linkage$Cells$.get(0)) != null) {
		}  else {
			try {
				linkage$ = Linkage$.keep(0, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
			}  catch (final java.lang.LinkageError linkage$Error$) {
				linkage$ = Linkage$.keep(0, null, linkage$Error$);
			} 
		} 

		// invokeExact requires the static argument types to equal constructorSiteType; whatever
		// the target throws, including checked throwables, is rethrown unchanged through pass.
		try {
			((CallSite) linkage$.get()).getTarget().invokeExact(receiver, outer, callback, conference);
		}  catch (final java.lang.Throwable linkage$Throwable$) {
			throw Linkage$.pass(linkage$Throwable$);
		} 

	}
	/**
	 * Cell 1 caches a static handle to InvokeDynamicSupport.bootstrap; a reflective failure is
	 * converted by failure into a LinkageError and cached, so every get rethrows it.
	 */
	private static java.lang.invoke.MethodHandle bootstrapHandle() {
		Linkage$ linkage$;
		final AtomicReferenceArray<Linkage$> linkage$Cells$ = Linkage$.cells;
		if ((linkage$ = linkage$Cells$.get(1)) != null) {
		}  else {
			try {
				linkage$ = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
			}  catch (final java.lang.ReflectiveOperationException linkage$ReflectE$) {
				linkage$ = Linkage$.keep(1, null, Linkage$.failure(linkage$ReflectE$));
			}  catch (final java.lang.LinkageError linkage$Error$) {
				linkage$ = Linkage$.keep(1, null, linkage$Error$);
			} 
		} 
		return (MethodHandle) linkage$.get();
	}

	private static java.lang.invoke.MethodType bootstrapType() {
		// Lines up with the five values given to site: lookup, name, site type, target handle and
		// 0.
		return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});
	}

	private static java.lang.invoke.MethodType constructorSiteType() {
		return MethodType.methodType(void.class, new Class[]{RemoteConference$6.class, RemoteConference.class, RemoteConference.Callback.class, RemoteConference.class});
	}

	/**
	 * findSpecial with this class as special caller binds the private method without virtual
	 * dispatch and adds the receiver as first parameter, turning the three-parameter type into
	 * (RemoteConference$6, RemoteConference, Callback, RemoteConference)void, which equals
	 * constructorSiteType as site requires.
	 */
	private static java.lang.invoke.MethodHandle constructorHandle() {
		Linkage$ linkage$;
		final AtomicReferenceArray<Linkage$> linkage$Cells$ = Linkage$.cells;
		if ((linkage$ = linkage$Cells$.get(2)) != null) {
		}  else {
			try {
				linkage$ = Linkage$.keep(2, MethodHandles.lookup().findSpecial(RemoteConference$6.class, "$$robo$$android_telecom_RemoteConference_6$__constructor__", constructorHandleType(), RemoteConference$6.class), null);
			}  catch (final java.lang.ReflectiveOperationException linkage$ReflectE$) {
				linkage$ = Linkage$.keep(2, null, Linkage$.failure(linkage$ReflectE$));
			}  catch (final java.lang.LinkageError linkage$Error$) {
				linkage$ = Linkage$.keep(2, null, linkage$Error$);
			} 
		} 
		return (MethodHandle) linkage$.get();
	}

	private static java.lang.invoke.MethodType constructorHandleType() {
		return MethodType.methodType(void.class, new Class[]{RemoteConference.class, RemoteConference.Callback.class, RemoteConference.class});
	}

	/**
	 * Mirrors invokeConstructor, with cell 3 holding the call site and cell 4 the handle to the
	 * private run body.
	 */
	private static void invokeRun(final RemoteConference$6 receiver) {
		Linkage$ linkage$;
		final AtomicReferenceArray<Linkage$> linkage$Cells$ = Linkage$.cells;
		if ((linkage$ = linkage$Cells$.get(3)) != null) {
		}  else {
			try {
				linkage$ = Linkage$.keep(3, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "run", runSiteType(), runHandle(), 0), null);
			}  catch (final java.lang.LinkageError linkage$Error$) {
				linkage$ = Linkage$.keep(3, null, linkage$Error$);
			} 
		} 

		try {
			((CallSite) linkage$.get()).getTarget().invokeExact(receiver);
		}  catch (final java.lang.Throwable linkage$Throwable$) {
			throw Linkage$.pass(linkage$Throwable$);
		} 

	}
	private static java.lang.invoke.MethodType runSiteType() {
		return MethodType.methodType(void.class, new Class[]{RemoteConference$6.class});
	}

	private static java.lang.invoke.MethodHandle runHandle() {
		Linkage$ linkage$;
		final AtomicReferenceArray<Linkage$> linkage$Cells$ = Linkage$.cells;
		if ((linkage$ = linkage$Cells$.get(4)) != null) {
		}  else {
			try {
				linkage$ = Linkage$.keep(4, MethodHandles.lookup().findSpecial(RemoteConference$6.class, "$$robo$$android_telecom_RemoteConference_6$run", runHandleType(), RemoteConference$6.class), null);
			}  catch (final java.lang.ReflectiveOperationException linkage$ReflectE$) {
				linkage$ = Linkage$.keep(4, null, Linkage$.failure(linkage$ReflectE$));
			}  catch (final java.lang.LinkageError linkage$Error$) {
				linkage$ = Linkage$.keep(4, null, linkage$Error$);
			} 
		} 
		return (MethodHandle) linkage$.get();
	}

	private static java.lang.invoke.MethodType runHandleType() {
		return MethodType.methodType(void.class, new Class[]{});
	}

	/**
	 * Links through the three-argument bootstrapInit in cell 6, which takes no target handle; the
	 * Object cast is needed because invokeExact compares the return type exactly with
	 * initSiteType.
	 */
	private static java.lang.Object invokeInitializing(final RemoteConference$6 receiver) {
		Linkage$ linkage$;
		final AtomicReferenceArray<Linkage$> linkage$Cells$ = Linkage$.cells;
		if ((linkage$ = linkage$Cells$.get(5)) != null) {
		}  else {
			try {
				linkage$ = Linkage$.keep(5, Linkage$.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
			}  catch (final java.lang.LinkageError linkage$Error$) {
				linkage$ = Linkage$.keep(5, null, linkage$Error$);
			} 
		} 

		try {
			return (java.lang.Object) ((CallSite) linkage$.get()).getTarget().invokeExact(receiver);
		}  catch (final java.lang.Throwable linkage$Throwable$) {
			throw Linkage$.pass(linkage$Throwable$);
		} 

	}
	private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
		Linkage$ linkage$;
		final AtomicReferenceArray<Linkage$> linkage$Cells$ = Linkage$.cells;
		if ((linkage$ = linkage$Cells$.get(6)) != null) {
		}  else {
			try {
				linkage$ = Linkage$.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
			}  catch (final java.lang.ReflectiveOperationException linkage$ReflectE$) {
				linkage$ = Linkage$.keep(6, null, Linkage$.failure(linkage$ReflectE$));
			}  catch (final java.lang.LinkageError linkage$Error$) {
				linkage$ = Linkage$.keep(6, null, linkage$Error$);
			} 
		} 
		return (MethodHandle) linkage$.get();
	}

	private static java.lang.invoke.MethodType bootstrapInitType() {
		return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
	}

	private static java.lang.invoke.MethodType initSiteType() {
		return MethodType.methodType(java.lang.Object.class, new Class[]{RemoteConference$6.class});
	}

	/** Lazily linked call sites and method handles, kept once per cell together with any linkage failure. */
	private static final class Linkage$ {
		Linkage$(final java.lang.Object value, final java.lang.LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet against null keeps only the first entry; a thread that lost a race to link
		 * the same cell receives the stored winner, so all callers see one site or one error.
		 */
		static Linkage$ keep(final int cell, final java.lang.Object value, final java.lang.LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage$(value, error));
			return cells.get(cell);
		}

		/**
		 * Throws the stored error on each call, so a failed cell never returns its null value.
		 */
		java.lang.Object get() {
			if (this.error != null) {
				throw this.error;
			} 
			return this.value;
		}

		/**
		 * arguments[2] holds the expected MethodType; the bootstrap result must be a CallSite
		 * whose target has exactly that type. Errors are rethrown as is, and every other
		 * throwable, including the ClassCastException and WrongMethodTypeException raised here, is
		 * wrapped in BootstrapMethodError.
		 */
		static java.lang.Object site(final java.lang.invoke.MethodHandle bootstrap, final java.lang.Object... arguments) {
			try {
				java.lang.Object result;
				if ((!((result = bootstrap.invokeWithArguments(arguments)) instanceof CallSite))) {
					throw new java.lang.ClassCastException();
				} 
				if ((!((CallSite) result).getTarget().type().equals(arguments[2]))) {
					throw new WrongMethodTypeException();
				} 
				return result;
			}  catch (final java.lang.Error boot$Error$) {
				throw boot$Error$;
			}  catch (final java.lang.Throwable boot$Throwable$) {
				throw new java.lang.BootstrapMethodError(boot$Throwable$);
			} 
		}

		static java.lang.Object constant(final java.lang.invoke.MethodHandle bootstrap, final java.lang.Object... arguments) {
			try {
				if (((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))) {
					throw new java.lang.BootstrapMethodError();
				} 
				return MethodHandles.identity((Class<? extends java.lang.Object>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			}  catch (final java.lang.Error boot$Error$) {
				throw boot$Error$;
			}  catch (final java.lang.Throwable boot$Throwable$) {
				throw new java.lang.BootstrapMethodError(boot$Throwable$);
			} 
		}

		/**
		 * Reuses a LinkageError cause directly. Otherwise the exception type selects the error,
		 * for example IllegalAccessException becomes IllegalAccessError with the same message,
		 * whose cause is the original cause or else the exception itself; any other type yields
		 * IncompatibleClassChangeError.
		 */
		static java.lang.LinkageError failure(final java.lang.ReflectiveOperationException thrown) {
			LinkageError error;
			if ((thrown.getCause() instanceof java.lang.LinkageError)) {
				error = (java.lang.LinkageError) thrown.getCause();
			}  else {
				error = new java.lang.IncompatibleClassChangeError(thrown.getMessage());
				if ((thrown instanceof java.lang.IllegalAccessException)) {
					error = new java.lang.IllegalAccessError(thrown.getMessage());
				} 
				if ((thrown instanceof java.lang.NoSuchMethodException)) {
					error = new java.lang.NoSuchMethodError(thrown.getMessage());
				} 
				if ((thrown instanceof java.lang.NoSuchFieldException)) {
					error = new java.lang.NoSuchFieldError(thrown.getMessage());
				} 
				error.initCause(((thrown.getCause() != null) ? thrown.getCause() : thrown));
			} 
			return error;
		}

		/**
		 * Casting to the inferred T lets checked throwables leave without wrapping or a throws
		 * clause; the return type is only there so callers can write throw pass(...).
		 */
		static <T extends java.lang.Throwable> java.lang.RuntimeException pass(final java.lang.Throwable thrown) throws T {
			throw (T) thrown;
		}

		final java.lang.Object value;
		final java.lang.LinkageError error;
		/**
		 * Seven slots, indices 0 to 6, one for each site or handle above, shared statically by
		 * every instance.
		 */
		final static AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<Linkage$>(7);
	}
}
