/*
 * Runnable that, when run, reports a blocked content rating to the owning TvInputService.Session's
 * mSessionCallback by passing rating.flattenToString() to onContentBlocked. It logs a
 * RemoteException instead of throwing it. Construction and run are routed through linkConstructor
 * and linkRun, which build a CallSite with Robolectric's InvokeDynamicSupport.bootstrap and
 * invokeExact its target. The bootstrap receives findSpecial handles to the private $$robo$$
 * methods. The static Linkage cells, shared by every instance, resolve each handle or call site
 * once and reuse the stored value or LinkageError. Each constructor obtains __robo_data__ from
 * linkInit first.
 */
package android.media.tv;

import android.os.RemoteException;
import android.util.Log;

import org.robolectric.internal.bytecode.ShadowedObject;

public class TvInputService$Session$9 implements Runnable, ShadowedObject
{
	/**
	 * Target handle for the constructor call site (cell 2); it does nothing, so session9_this and
	 * rating come only from the two-argument constructor's assignments.
	 */
	private void $$robo$$android_media_tv_TvInputService_Session_9$__constructor__( TvInputService.Session session9_this, TvContentRating rating ) {
	}

	/**
	 * Target of the run call site via runHandle (cell 4); both the callback and rating are read
	 * when it runs, not when it is built.
	 */
	final private void $$robo$$android_media_tv_TvInputService_Session_9$run( ){
		try {
			// rating is dereferenced only when a callback is present; with no callback nothing is
			// sent or logged.
			if( session9_this.mSessionCallback != null ) {
				// The callback receives the rating in its flattened string form, not the
				// TvContentRating object.
				session9_this.mSessionCallback.onContentBlocked( rating.flattenToString( ) );
			}
		} catch( RemoteException e ) {
			// A RemoteException is logged under the TvInputService tag and swallowed, so run
			// completes normally.
			Log.w( "TvInputService", "error in notifyContentBlocked", e );
		}
	}

    
    private void __constructor__( TvInputService.Session session9_this, TvContentRating rating ) { $$robo$$android_media_tv_TvInputService_Session_9$__constructor__( session9_this, rating ); }
    /**
     * Outer session whose callback run notifies; null for an instance made with the no-argument
     * constructor.
     */
    TvInputService.Session session9_this;
    /**
     * Rating reported by run; stored as given, with no check.
     */
    TvContentRating rating;
    TvInputService$Session$9(TvInputService.Session session, TvContentRating rating) {
        // Both fields are assigned before init and the linked constructor run, so both see them
        // set.
        this.session9_this = session;
        this.rating = rating;
        // __robo_data__ starts null because it has no initializer, so each new instance runs
        // $$robo$init once here.
        if (__robo_data__ == null) {
            $$robo$init();
        }
		// Runs the constructor body through call site cell 0; a Throwable from its target reaches
		// the caller unchanged via Linkage.pass.
		linkConstructor(this, session, rating);
    }

    /**
     * Dispatches through call site cell 3 instead of calling the private run method.
     */
    public void run() { linkRun(this); }
    /**
     * Per-instance data from the init call site; transient, so Java serialization skips it.
     */
    public transient java.lang.Object __robo_data__;

    /**
     * Performs only the init step; neither field is set and linkConstructor is not called.
     */
    public TvInputService$Session$9() {
        if (__robo_data__ == null) {
            $$robo$init();
        }
    }

    /**
     * Guarded by the null check, so linkInit is reached at most once per instance via this method.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = linkInit(this);
        }
    }

    /**
     * Returns the stored data without triggering init.
     */
    public java.lang.Object $$robo$getData() {
        return this.__robo_data__;
    }
	 
	/**
	 * Caches, in write-once cells, each resolved method handle or call site or the LinkageError
	 * that resolving it raised.
	 */
	private final static class Linkage {
		
		/**
		 * Seven slots: 0 and 3 hold the constructor and run call sites, 2 and 4 their targets, 1
		 * and 6 the bootstrap handles, 5 the init call site.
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
			// Only the first thread to see the cell empty stores its Linkage; later attempts leave
			// the cell unchanged.
			cells.compareAndSet(cellIndex, null, new Linkage(value, error));
			// The value read back is whatever won, so a thread that lost the race still gets the
			// shared result.
			return cells.get(cellIndex);
		}

		/**
		 * Returns the value of the linked site or constant, if linking succeeded,
		 * and throws the appropriate LinkageError otherwise.
		 */
		java.lang.Object get() {
			// Errors are cached as well as values: every later get rethrows the same LinkageError.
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
				// ClassCastException thrown here is caught by the Throwable branch and wrapped in
				// a BootstrapMethodError.
				if (!(callSite instanceof java.lang.invoke.CallSite)) {
					throw new java.lang.ClassCastException();
				}
				// Sanity-check that the bootstrap's type matches the call site's type.
				if (!((java.lang.invoke.CallSite) callSite).getTarget().type().equals(args[2])) {
					throw new java.lang.invoke.WrongMethodTypeException();
				}
				return callSite;
			} catch (java.lang.Error e) {
				// Errors are rethrown as they are, so linkage failures keep their original type.
				throw e;
			} catch (java.lang.Throwable t) {
				// Every other throwable is wrapped; the wrapper is a LinkageError that the link
				// methods cache.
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
			// A cause that is already a LinkageError is returned directly.
			if (e.getCause() instanceof java.lang.LinkageError) {
				return (java.lang.LinkageError) e.getCause();
			}
			// Default mapping; e.g. IllegalAccessException "x" is replaced below by
			// IllegalAccessError "x".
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
			// Cause is set to the original cause if any, else to the exception itself.
			result.initCause((e.getCause() == null) ? e : e.getCause());
			return result;
		}

		/** Return type lets us use this method in {@code throw Linkage.pass(t);}. */
		@SuppressWarnings("unused")
		static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable throwable) throws T { throw (T) throwable; }
	}

	/**
	 * On first use, bootstraps "__constructor__" with constructorType and constructorHandle plus
	 * the int 0, and caches the result in cell 0.
	 */
	private static void linkConstructor(TvInputService$Session$9 receiver, TvInputService.Session session, TvContentRating rating) {
		Linkage linkage = Linkage.cells.get(0);
		if (linkage == null) {
			try {
				// A LinkageError from bootstrapHandle, constructorHandle or site is caught below
				// and cached in cell 0.
				linkage = Linkage.keep(0, Linkage.site(
						bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__",
						constructorType(), constructorHandle(), 0), null);
			} catch (java.lang.LinkageError e) {
				linkage = Linkage.keep(0, null, e);
			}
		}
		// The three arguments and the void result must exactly match constructorType (receiver,
		// session, rating) for invokeExact.
		try {
			((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(receiver, session, rating);
		} catch (java.lang.Throwable t) {
			// pass rethrows the Throwable as it is, checked or not, with no wrapping.
			throw Linkage.pass(t);
		}
	}

	/**
	 * Cell 1: InvokeDynamicSupport.bootstrap handle used by both the constructor and run links.
	 */
	private static java.lang.invoke.MethodHandle bootstrapHandle() {
		Linkage linkage = Linkage.cells.get(1);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup()
						.findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class,
								"bootstrap", bootstrapType()), null);
			} catch (java.lang.ReflectiveOperationException e) {
				// Reflective lookup failures are mapped to LinkageErrors before caching.
				linkage = Linkage.keep(1, null, Linkage.failure(e));
			} catch (java.lang.LinkageError e) {
				linkage = Linkage.keep(1, null, e);
			}
		}
		return (java.lang.invoke.MethodHandle) linkage.get();
	}

	private static java.lang.invoke.MethodType bootstrapType() {
		// Parameters line up with site's arguments: lookup, name, type, target handle, int.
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
		// Receiver, then session, then rating; the bootstrapped target must have exactly this
		// type.
		java.lang.Class<?>[] par = {  TvInputService$Session$9.class, TvInputService.Session.class, TvContentRating.class,  };
		return java.lang.invoke.MethodType.methodType(Void.TYPE, par);
	}

	/**
	 * Cell 2: findSpecial handle to the private constructor body, with the receiver prepended to
	 * its parameters.
	 */
	private static java.lang.invoke.MethodHandle constructorHandle() {
		Linkage linkage = Linkage.cells.get(2);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup()
						.findSpecial( TvInputService$Session$9.class, "$$robo$$android_media_tv_TvInputService_Session_9$__constructor__",
								superConstructorType(), TvInputService$Session$9.class), null);
			} catch (java.lang.ReflectiveOperationException e) {
				linkage = Linkage.keep(2, null, Linkage.failure(e));
			} catch (java.lang.LinkageError e) {
				linkage = Linkage.keep(2, null, e);
			}
		}
		return (java.lang.invoke.MethodHandle) linkage.get();
	}

	private static java.lang.invoke.MethodType superConstructorType() {
		// Without the receiver; after findSpecial adds it, the handle's type equals
		// constructorType.
		java.lang.Class<?>[] par = {  TvInputService.Session.class, TvContentRating.class,  };
		return java.lang.invoke.MethodType.methodType(Void.TYPE, par);
	}

	/**
	 * Cell 3: call site "run" of type runType, targeting runHandle, built like the constructor
	 * link.
	 */
	private static void linkRun(TvInputService$Session$9 receiver) {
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
		// One receiver argument, no result, as runType requires.
		try {
			((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(receiver);
		} catch (java.lang.Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static java.lang.invoke.MethodType runType() {
		java.lang.Class<?>[] par = {  TvInputService$Session$9.class,  };
		return java.lang.invoke.MethodType.methodType(Void.TYPE, par);
	}

	/**
	 * Cell 4: findSpecial handle to the private run body.
	 */
	private static java.lang.invoke.MethodHandle runHandle() {
		Linkage linkage = Linkage.cells.get(4);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup()
						.findSpecial( TvInputService$Session$9.class, "$$robo$$android_media_tv_TvInputService_Session_9$run",
								superRunType(), TvInputService$Session$9.class), null);
			} catch (java.lang.ReflectiveOperationException e) {
				linkage = Linkage.keep(4, null, Linkage.failure(e));
			} catch (java.lang.LinkageError e) {
				linkage = Linkage.keep(4, null, e);
			}
		}
		return (java.lang.invoke.MethodHandle) linkage.get();
	}

	private static java.lang.invoke.MethodType superRunType() {
		// Empty list: the receiver added by findSpecial is the only parameter.
		java.lang.Class<?>[] par = {  };
		return java.lang.invoke.MethodType.methodType(Void.TYPE, par);
	}

	/**
	 * Cell 5: call site "initializing" from bootstrapInit, built from lookup, name and initType
	 * only.
	 */
	private static java.lang.Object linkInit(TvInputService$Session$9 receiver) {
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
			// Casting the result to Object gives invokeExact the Object return type that initType
			// declares.
			return ((java.lang.Object) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(receiver));
		} catch (java.lang.Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * Cell 6: bootstrapInit handle, resolved and cached like bootstrapHandle.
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
		// Three parameters (lookup, name, type), with no target handle or int.
		java.lang.Class<?>[] par = {
			java.lang.invoke.MethodHandles.Lookup.class,
			java.lang.String.class,
			java.lang.invoke.MethodType.class,
		};
		return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, par);
	}

	private static java.lang.invoke.MethodType initType() {
		// Instance in, Object out; the result becomes __robo_data__.
		java.lang.Class<?>[] par = {  TvInputService$Session$9.class,  };
		return java.lang.invoke.MethodType.methodType(java.lang.Object.class, par);
	}

}
