/*
 * Runnable that, when run, calls onContentAllowed on the owning TvInputService.Session's
 * mSessionCallback if one is set, and logs a RemoteException instead of propagating it. The
 * constructor and run do no work themselves: linkConstructor and linkRun get a CallSite from
 * Robolectric's InvokeDynamicSupport.bootstrap and invokeExact its target. They pass that
 * bootstrap a findSpecial handle to the matching private $$robo$$ method. Linkage keeps seven
 * static cells, shared by every instance; each handle or call site is resolved once, and its value
 * or LinkageError is cached. Each constructor fills __robo_data__ through linkInit first.
 */
package android.media.tv;

import android.os.RemoteException;
import android.util.Log;

import org.robolectric.internal.bytecode.ShadowedObject;

public class TvInputService$Session$8 implements Runnable, ShadowedObject
{
	/**
	 * Target handle for the constructor call site (cell 2); its body is empty, so all instance
	 * state comes from the assignment in the two-argument constructor.
	 */
	private void $$robo$$android_media_tv_TvInputService_Session_8$__constructor__( TvInputService.Session session8_this ) {
	}

	/**
	 * Target of the run call site, reached through runHandle (cell 4); it reads mSessionCallback
	 * at call time, so a callback set after construction is still notified.
	 */
	final private void $$robo$$android_media_tv_TvInputService_Session_8$run( ){
		try {
			// With no callback registered the notification is dropped without any log.
			if( session8_this.mSessionCallback != null ) {
				session8_this.mSessionCallback.onContentAllowed( );
			}
		} catch( RemoteException e ) {
			// The RemoteException is logged under the TvInputService tag and swallowed, so run
			// never fails because of it.
			Log.w( "TvInputService", "error in notifyContentAllowed", e );
		}
	}

    
    private void __constructor__( TvInputService.Session session8_this ) { $$robo$$android_media_tv_TvInputService_Session_8$__constructor__( session8_this ); }
    /**
     * Outer session whose callback run notifies; set by the two-argument constructor and left null
     * by the no-argument one.
     */
    TvInputService.Session session8_this;
    TvInputService$Session$8(TvInputService.Session session) {
        // Assigned before the init and linked-constructor steps, so the field is already set when
        // they run.
        this.session8_this = session;
        // __robo_data__ has no initializer, so it is null here and $$robo$init runs once for each
        // new instance.
        if (__robo_data__ == null) {
            $$robo$init();
        }
		// Runs the constructor body through the call site in cell 0; any Throwable from it is
		// rethrown unchanged by Linkage.pass.
		linkConstructor(this, session);
    }

    /**
     * Every run goes through the cached call site in cell 3 rather than calling the private run
     * method directly.
     */
    public void run() { linkRun(this); }
    /**
     * Per-instance data returned by the init call site; transient, so Java serialization skips it.
     */
    public transient java.lang.Object __robo_data__;

    public TvInputService$Session$8() {
        if (__robo_data__ == null) {
            $$robo$init();
        }
    }

    /**
     * The null check makes repeated calls harmless: only the first call for an instance reaches
     * linkInit.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = linkInit(this);
        }
    }

    public java.lang.Object $$robo$getData() {
        return this.__robo_data__;
    }
	 
	/**
	 * Write-once cells for this class's method handles and call sites; each cell holds either a
	 * value or the LinkageError met while resolving it.
	 */
	private final static class Linkage {
		
		/**
		 * Slots: 0 constructor call site, 1 bootstrap handle, 2 constructor target, 3 run call
		 * site, 4 run target, 5 init call site, 6 init bootstrap handle.
		 */
		static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);
		final java.lang.Object value;
		final java.lang.LinkageError error;

		Linkage(java.lang.Object value, java.lang.LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * If the cell has not already been set, set it to
		 * either {@code value} or {@code error}. One of them should be
		 * {@code null}. Returns the linkage now held by the cell.
		 */
		static Linkage keep(
				int cellIndex, java.lang.Object value, java.lang.LinkageError error) {
			// compareAndSet from null lets only the first of racing threads store its result; a
			// losing thread's new Linkage is discarded.
			cells.compareAndSet(cellIndex, null, new Linkage(value, error));
			// Reading the cell back makes every caller use the one stored Linkage, even after
			// losing the race.
			return cells.get(cellIndex);
		}

		/**
		 * Returns the value of the linked site or constant, if linking succeeded,
		 * and throws the appropriate LinkageError otherwise.
		 */
		java.lang.Object get() {
			// A failed link stays cached, so every later get rethrows the same error instead of
			// retrying the lookup.
			if (error != null) {
				throw error;
			}
			return value;
		}

		/** Calls the given bootstrap method and ensures it returned a valid CallSite. */
		static java.lang.Object site(
				java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
			try {
				java.lang.Object callSite = bootstrap.invokeWithArguments(args);
				// A non-CallSite result throws ClassCastException here; the Throwable catch below
				// wraps it in a BootstrapMethodError.
				if (!(callSite instanceof java.lang.invoke.CallSite)) {
					throw new java.lang.ClassCastException();
				}
				// Sanity-check that the bootstrap's type matches the call site's type.
				if (!((java.lang.invoke.CallSite) callSite).getTarget().type().equals(args[2])) {
					throw new java.lang.invoke.WrongMethodTypeException();
				}
				return callSite;
			} catch (java.lang.Error e) {
				// Errors, LinkageErrors included, pass through unwrapped so the link methods can
				// catch and cache them.
				throw e;
			} catch (java.lang.Throwable t) {
				// Other throwables, including the two thrown above, become BootstrapMethodError,
				// itself a LinkageError.
				throw new java.lang.BootstrapMethodError(t);
			}
		}

		/** Calls the given bootstrap method and returns the constant result. */
		static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
			try {
				// Sanity-check that the bootstrap can accept to be called with a non-null
				// MethodHandles.Lookup as its first parameter.
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
					throw new java.lang.BootstrapMethodError();
				}
				return java.lang.invoke.MethodHandles.identity((java.lang.Class) args[2])
						.invoke(bootstrap.invokeWithArguments(args));
			} catch (java.lang.Error e) {
				throw e;
			} catch (java.lang.Throwable t) {
				throw new java.lang.BootstrapMethodError(t);
			}
		}

		/** Converts the ReflectiveOperationException to a LinkageError. */
		static java.lang.LinkageError failure(java.lang.ReflectiveOperationException e) {
			if (e.getCause() instanceof java.lang.LinkageError) {
				return (java.lang.LinkageError) e.getCause();
			}
			// Fallback error; the checks below replace it for the matching subtype, e.g.
			// NoSuchMethodException "m" becomes NoSuchMethodError "m".
			java.lang.LinkageError result = new java.lang.IncompatibleClassChangeError(e.getMessage());
			if (e instanceof java.lang.IllegalAccessException) {
				result = new java.lang.IllegalAccessError(e.getMessage());
			}
			if (e instanceof java.lang.NoSuchMethodException) {
				result = new java.lang.NoSuchMethodError(e.getMessage());
			}
			if (e instanceof java.lang.NoSuchFieldException) {
				result = new java.lang.NoSuchFieldError(e.getMessage());
			}
			// The cause is the exception's own cause when present, otherwise the exception itself,
			// so the lookup detail is kept.
			result.initCause((e.getCause() == null) ? e : e.getCause());
			return result;
		}

		/** Return type lets us use this method in {@code throw Linkage.pass(t);}. */
		@SuppressWarnings("unused")
		static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable throwable) throws T { throw (T) throwable; }
	}

	/**
	 * On first use, fills cell 0 by bootstrapping "__constructor__" with type constructorType and
	 * target constructorHandle; the trailing 0 fills the int parameter of bootstrapType.
	 */
	private static void linkConstructor(TvInputService$Session$8 receiver, TvInputService.Session session) {
		Linkage linkage = Linkage.cells.get(0);
		if (linkage == null) {
			try {
				// A cached LinkageError thrown by bootstrapHandle or constructorHandle is caught
				// below and stored in cell 0 as well.
				linkage = Linkage.keep(0, Linkage.site(
						bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__",
						constructorType(), constructorHandle(), 0), null);
			} catch (java.lang.LinkageError e) {
				linkage = Linkage.keep(0, null, e);
			}
		}
		// invokeExact needs the static argument types (receiver, session) and the void result to
		// match constructorType exactly.
		try {
			((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(receiver, session);
		} catch (java.lang.Throwable t) {
			// pass rethrows any Throwable, checked or not, without wrapping; its RuntimeException
			// return type only satisfies the throw statement.
			throw Linkage.pass(t);
		}
	}

	/**
	 * Cell 1: handle to InvokeDynamicSupport.bootstrap, shared by the constructor and run links.
	 */
	private static java.lang.invoke.MethodHandle bootstrapHandle() {
		Linkage linkage = Linkage.cells.get(1);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup()
						.findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class,
								"bootstrap", bootstrapType()), null);
			} catch (java.lang.ReflectiveOperationException e) {
				// A lookup failure, such as a missing or inaccessible method, is converted to the
				// matching LinkageError and cached.
				linkage = Linkage.keep(1, null, Linkage.failure(e));
			} catch (java.lang.LinkageError e) {
				linkage = Linkage.keep(1, null, e);
			}
		}
		return (java.lang.invoke.MethodHandle) linkage.get();
	}

	private static java.lang.invoke.MethodType bootstrapType() {
		// Same order as the arguments given to Linkage.site: lookup, name, call site type, target
		// handle, int.
		java.lang.Class<?>[] par = {
			java.lang.invoke.MethodHandles.Lookup.class,
			java.lang.String.class,
			java.lang.invoke.MethodType.class,
			java.lang.invoke.MethodHandle.class,
			int.class,
		};
		return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, par);
	}

	private static java.lang.invoke.MethodType constructorType() {
		// Receiver first, then the outer session; site checks the returned target against exactly
		// this type.
		java.lang.Class<?>[] par = {  TvInputService$Session$8.class, TvInputService.Session.class,  };
		return java.lang.invoke.MethodType.methodType(Void.TYPE, par);
	}

	/**
	 * Cell 2: findSpecial handle to the private constructor body, with the receiver added as its
	 * first parameter.
	 */
	private static java.lang.invoke.MethodHandle constructorHandle() {
		Linkage linkage = Linkage.cells.get(2);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup()
						.findSpecial( TvInputService$Session$8.class, "$$robo$$android_media_tv_TvInputService_Session_8$__constructor__",
								superConstructorType(), TvInputService$Session$8.class), null);
			} catch (java.lang.ReflectiveOperationException e) {
				linkage = Linkage.keep(2, null, Linkage.failure(e));
			} catch (java.lang.LinkageError e) {
				linkage = Linkage.keep(2, null, e);
			}
		}
		return (java.lang.invoke.MethodHandle) linkage.get();
	}

	private static java.lang.invoke.MethodType superConstructorType() {
		// No receiver here; findSpecial prepends it, giving the handle the same type as
		// constructorType.
		java.lang.Class<?>[] par = {  TvInputService.Session.class, };
		return java.lang.invoke.MethodType.methodType(Void.TYPE, par);
	}

	/**
	 * Same pattern for cell 3: call site "run" of type runType, with runHandle as target.
	 */
	private static void linkRun(TvInputService$Session$8 receiver) {
		Linkage linkage = Linkage.cells.get(3);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(3, Linkage.site(
						bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "run",
						runType(), runHandle(), 0), null);
			} catch (java.lang.LinkageError e) {
				linkage = Linkage.keep(3, null, e);
			}
		}
		try {
			((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(receiver);
		} catch (java.lang.Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static java.lang.invoke.MethodType runType() {
		java.lang.Class<?>[] par = {  TvInputService$Session$8.class,  };
		return java.lang.invoke.MethodType.methodType(Void.TYPE, par);
	}

	private static java.lang.invoke.MethodHandle runHandle() {
		// Cell 4: findSpecial handle to the private run body.
		Linkage linkage = Linkage.cells.get(4);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup()
						.findSpecial( TvInputService$Session$8.class, "$$robo$$android_media_tv_TvInputService_Session_8$run",
								superRunType(), TvInputService$Session$8.class), null);
			} catch (java.lang.ReflectiveOperationException e) {
				linkage = Linkage.keep(4, null, Linkage.failure(e));
			} catch (java.lang.LinkageError e) {
				linkage = Linkage.keep(4, null, e);
			}
		}
		return (java.lang.invoke.MethodHandle) linkage.get();
	}

	private static java.lang.invoke.MethodType superRunType() {
		java.lang.Class<?>[] par = {  };
		return java.lang.invoke.MethodType.methodType(Void.TYPE, par);
	}

	/**
	 * Cell 5: call site "initializing" from bootstrapInit; only lookup, name and initType are
	 * passed, so args[2] is still the type that site checks.
	 */
	private static java.lang.Object linkInit(TvInputService$Session$8 receiver) {
		Linkage linkage = Linkage.cells.get(5);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(5, Linkage.site(
						initBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initType()), null);
			} catch (java.lang.LinkageError e) {
				linkage = Linkage.keep(5, null, e);
			}
		}
		try {
			// The (Object) cast gives invokeExact an Object return type, which must equal the
			// return type of initType.
			return ((java.lang.Object) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(receiver));
		} catch (java.lang.Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * Cell 6: handle to InvokeDynamicSupport.bootstrapInit, cached like bootstrapHandle.
	 */
	private static java.lang.invoke.MethodHandle initBootstrapHandle() {
		Linkage linkage = Linkage.cells.get(6);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup()
						.findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class,
								"bootstrapInit", initBootstrapType()), null);
			} catch (java.lang.ReflectiveOperationException e) {
				linkage = Linkage.keep(6, null, Linkage.failure(e));
			} catch (java.lang.LinkageError e) {
				linkage = Linkage.keep(6, null, e);
			}
		}
		return (java.lang.invoke.MethodHandle) linkage.get();
	}

	private static java.lang.invoke.MethodType initBootstrapType() {
		java.lang.Class<?>[] par = {
			java.lang.invoke.MethodHandles.Lookup.class,
			java.lang.String.class,
			java.lang.invoke.MethodType.class,
		};
		return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, par);
	}

	private static java.lang.invoke.MethodType initType() {
		// Takes the instance and returns the value stored in __robo_data__.
		java.lang.Class<?>[] par = {  TvInputService$Session$8.class,  };
		return java.lang.invoke.MethodType.methodType(java.lang.Object.class, par);
	}

}
