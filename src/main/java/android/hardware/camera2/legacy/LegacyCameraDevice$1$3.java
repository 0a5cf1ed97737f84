/*
 * Packages a capture-started notification as a Runnable whose constructor and run work are reached
 * through method-handle call sites instead of direct calls. The four-argument constructor stores
 * its arguments, runs $$robo$init to fetch per-object data from a site bootstrapped by
 * InvokeDynamicSupport.bootstrapInit, then passes itself and the same arguments through
 * constructorSite. run() goes through runSite to a private body that calls onCaptureStarted on the
 * owner's device callbacks. Every site and handle is linked lazily and cached in one of seven
 * static Linkage cells, so linking, or its failure, happens once per class and is shared by all
 * instances.
 */
package android.hardware.camera2.legacy;

import android.hardware.camera2.impl.CaptureResultExtras;
import android.os.RemoteException;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class LegacyCameraDevice$1$3 implements Runnable, ShadowedObject {
/**
 * Its handle, found in constructorHandle, is given to the bootstrap along with the site's name and
 * type; the body is empty, so the fields hold only what the constructor assigned itself.
 */
private void $$robo$$android_hardware_camera2_legacy_LegacyCameraDevice_1_3$__constructor__(final LegacyCameraDevice$1 owner, final RequestHolder holder, final CaptureResultExtras extras, final long timestamp){
}

/**
 * Reaches the device callbacks through owner.this$0 and reports the capture start with the stored
 * extras and timestamp; a RemoteException is rethrown as an unchecked IllegalStateException with
 * the original as cause, so run() needs no throws clause.
 */
private final void $$robo$$android_hardware_camera2_legacy_LegacyCameraDevice_1_3$run(){try {

            owner.this$0.mDeviceCallbacks.onCaptureStarted(extras, timestamp);
        } catch (RemoteException e) {

            throw new IllegalStateException("Received remote exception during onCameraError callback: ", e);
        }}

    /**
     * Forwards its four arguments unchanged, in the same order, to the $$robo$$ constructor body.
     */
    private void __constructor__(LegacyCameraDevice$1 owner, RequestHolder holder, CaptureResultExtras extras, long timestamp) {
        $$robo$$android_hardware_camera2_legacy_LegacyCameraDevice_1_3$__constructor__(owner, holder, extras, timestamp);
    }

   /**
    * Called from both constructors; the null test means initSite is consulted only while
    * __robo_data__ is still null, so a non-null result is fetched once per object.
    */
   protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }
    
    /**
     * Returns whatever $$robo$init stored, which is null if initSite returned null.
     */
    public Object $$robo$getData() {
		return __robo_data__;
	}
	    
    /**
     * Transient, so Java serialization leaves this per-object data out.
     */
    public transient Object __robo_data__;

    
    /**
     * Fields are assigned before $$robo$init and constructorSite run, so both already see the
     * stored values on the target they receive.
     */
    LegacyCameraDevice$1$3(LegacyCameraDevice$1 owner, RequestHolder holder, CaptureResultExtras extras, long timestamp) {
    	this.owner = owner;
		this.holder = holder;
		this.extras = extras;
		this.timestamp = timestamp;
		$$robo$init();
        // The static argument types here match constructorType() exactly, as invokeExact inside
        // constructorSite requires; declaring any of them as a wider type would make that call
        // throw WrongMethodTypeException.
        constructorSite(this, owner, holder, extras, timestamp);
    }

    @Override
    public void run() {
        // The private body is not called directly; control goes through the call site cached in
        // cell 3, whose target the bootstrap decides.
        runSite(this);
    }

        /**
         * On first use cell 0 is linked through InvokeDynamicSupport.bootstrap with this class's
         * lookup, the name "__constructor__", constructorType(), constructorHandle() and a
         * trailing 0 for its int parameter. A LinkageError is cached too, so later constructions
         * rethrow it from linked.get() without retrying.
         */
        private static void constructorSite(LegacyCameraDevice$1$3 target, final LegacyCameraDevice$1 owner, final RequestHolder holder, final CaptureResultExtras extras, final long timestamp) {
		// The call site is linked once and cached in its cell
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0,
						Linkage.site(
								bootstrapHandle(),
								MethodHandles.lookup(),
								"__constructor__",
								constructorType(),
								constructorHandle(),
								0),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(target, owner, holder, extras, timestamp);
		} catch (Throwable thrown) {
			// pass rethrows whatever the target threw, checked or not, without wrapping; the throw
			// keyword only satisfies the compiler because pass never returns.
			throw Linkage.pass(thrown);
		}
	}
	
	/**
	 * Cell 1 is shared by constructorSite and runSite, so the bootstrap method is looked up once
	 * for both; a ReflectiveOperationException from findStatic is first turned into the matching
	 * LinkageError by failure().
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1,
						MethodHandles.lookup().findStatic(
								InvokeDynamicSupport.class,
								"bootstrap",
								bootstrapType()),
						null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}
	
	/**
	 * Must match bootstrap's signature (lookup, name, site type, target handle, int, returning
	 * CallSite), or findStatic fails and the failure is cached in cell 1.
	 */
	private static MethodType bootstrapType() {
	    Class<?>[] parameters = {
	      	java.lang.invoke.MethodHandles.Lookup.class,
	      	java.lang.String.class,
	      	java.lang.invoke.MethodType.class,
	      	java.lang.invoke.MethodHandle.class,
	      	java.lang.Integer.TYPE
	    };
	    return java.lang.invoke.MethodType.methodType(
	    		java.lang.invoke.CallSite.class,
	    		parameters);
	}
	    
    /**
     * Starts with the receiver type because a findSpecial handle for an instance method takes the
     * receiver first; Linkage.site compares the site's target type against this value.
     */
    private static MethodType constructorType() {
		Class<?>[] parameters = {
        	LegacyCameraDevice$1$3.class,
            LegacyCameraDevice$1.class,
            RequestHolder.class,
            CaptureResultExtras.class,
            Long.TYPE };
        return java.lang.invoke.MethodType.methodType(
        		Void.TYPE,
        		parameters);
    }
	    
	/**
	 * findSpecial with this class as special caller binds the private method without virtual
	 * dispatch; the lookup created inside this class is what grants access to a private member.
	 */
	private static MethodHandle constructorHandle() {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2,
						MethodHandles.lookup().findSpecial(
								LegacyCameraDevice$1$3.class,
								"$$robo$$android_hardware_camera2_legacy_LegacyCameraDevice_1_3$__constructor__",
								constructorImplType(),
								LegacyCameraDevice$1$3.class),
						null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(2, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Lists only declared parameters; findSpecial prepends the receiver, turning this into
	 * constructorType().
	 */
	private static MethodType constructorImplType() {
		Class<?>[] parameters = {
			LegacyCameraDevice$1.class,
			android.hardware.camera2.legacy.RequestHolder.class,
			android.hardware.camera2.impl.CaptureResultExtras.class,
			Long.TYPE };
		return java.lang.invoke.MethodType.methodType(
				Void.TYPE,
				parameters);
	}
	
	/**
	 * Same lazy linking as constructorSite but for cell 3, with name "run", the receiver-only type
	 * and the run body handle from cell 4, reusing the bootstrap from cell 1.
	 */
	private static void runSite(LegacyCameraDevice$1$3 target) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3,
						Linkage.site(
								bootstrapHandle(),
								MethodHandles.lookup(),
								"run",
								runType(),
								runHandle(),
								0),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(target);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
    private static MethodType runType() {
		Class<?>[] parameters = {
        	LegacyCameraDevice$1$3.class};
        return java.lang.invoke.MethodType.methodType(
        		Void.TYPE,
        		parameters);
    }

	    
	private static MethodHandle runHandle() {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4,
						MethodHandles.lookup().findSpecial(
								LegacyCameraDevice$1$3.class,
								"$$robo$$android_hardware_camera2_legacy_LegacyCameraDevice_1_3$run",
								runImplType(),
								LegacyCameraDevice$1$3.class),
						null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(4, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}
	
	/**
	 * Empty parameter list: with the receiver added by findSpecial the handle type becomes
	 * (LegacyCameraDevice$1$3)void, equal to runType().
	 */
	private static MethodType runImplType() {
			Class<?>[] parameters = {};
			return java.lang.invoke.MethodType.methodType(
					Void.TYPE,
					parameters);
	}
	
	
	/**
	 * Uses bootstrapInit, which takes only lookup, name and type, so Linkage.site gets three
	 * arguments and arguments[2] is still the type it checks. The (Object) cast on the result
	 * makes invokeExact's call type return Object, as initType() does.
	 */
	private static Object initSite(LegacyCameraDevice$1$3 target) {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(5,
						Linkage.site(
								initBootstrapHandle(),
								MethodHandles.lookup(),
								"initializing",
								initType()),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(5, null, error);
			}
		}
		try {
			return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	private static MethodHandle initBootstrapHandle() {
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage.keep(6,
						MethodHandles.lookup().findStatic(
								InvokeDynamicSupport.class,
								"bootstrapInit",
								initBootstrapType()),
						null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(6, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(6, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}
	
	private static MethodType initBootstrapType() {
	    Class<?>[] parameters = {
	      	java.lang.invoke.MethodHandles.Lookup.class,
	      	java.lang.String.class,
	      	java.lang.invoke.MethodType.class
	    };
	    return java.lang.invoke.MethodType.methodType(
	    		java.lang.invoke.CallSite.class,
	    		parameters);
	}
	
    private static MethodType initType() {
		Class<?>[] parameters = {
        	LegacyCameraDevice$1$3.class
        };
        return java.lang.invoke.MethodType.methodType(Object.class, parameters);
    }
    
	// Holds either a linked value or the error raised while linking it
	private static final class Linkage {
		/**
		 * Cell indices: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3 run
		 * site, 4 run body handle, 5 init site, 6 init bootstrap handle; the length 7 must cover
		 * every index used.
		 */
		static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
				new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(7);
		final Object value;
		final LinkageError error;
		
		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		
		/**
		 * compareAndSet stores only into an empty cell and the cell's content is returned, so when
		 * two threads link at once both use the first stored Linkage; a cached failure is never
		 * replaced.
		 */
		static Linkage keep(int cell, Object value, LinkageError error) {
			Linkage.cells.compareAndSet(
					cell,
					null,
					new Linkage(value, error));
			return Linkage.cells.get(cell);
		}
		
		/**
		 * Replays the stored linking error on every call; value is returned only when no error was
		 * recorded.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}
		
		/**
		 * arguments go to the bootstrap in order: [0] lookup, [1] name, [2] expected MethodType. A
		 * non-CallSite result or a target type differing from [2] raises an exception that the
		 * catch below wraps in BootstrapMethodError, like any other non-Error throwable; Errors
		 * pass through unwrapped.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof java.lang.invoke.CallSite)) {
					throw new ClassCastException();
				}
				if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new java.lang.invoke.WrongMethodTypeException();
				}
				return made;
			}
			catch (Error error) { throw error; }
			catch (Throwable thrown) { throw new BootstrapMethodError(thrown); }
		}
		
		/**
		 * Requires a bootstrap with at least two parameters and Lookup first, else
		 * BootstrapMethodError; the bootstrap's result is then passed through an identity handle
		 * for the class in arguments[2], converting it to that type.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 ||
						bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2])
						.invoke(bootstrap.invokeWithArguments(arguments));
			}
			catch (Error error) { throw error; }
			catch (Throwable thrown) { throw new BootstrapMethodError(thrown); }
		}
		
		/**
		 * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError with the same
		 * message and that exception as cause; if the cause is already a LinkageError, that cause
		 * is returned itself. Unmatched types stay IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(
					thrown.getMessage());
			if (thrown instanceof IllegalAccessException) {
				error = new IllegalAccessError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(thrown.getMessage());
			}
			error.initCause((thrown.getCause() != null) ?
					thrown.getCause() :
					thrown);
			return error;
		}
		
		/**
		 * The cast to T is unchecked under erasure, so any Throwable, checked ones included,
		 * leaves through callers that declare none; the RuntimeException return type only lets
		 * callers write throw pass(...).
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown)
				throws T {
			throw (T) thrown;
		}
	}
    

    /**
     * Runs $$robo$init only: owner, holder and extras stay null, timestamp stays 0, and
     * constructorSite is never reached.
     */
    public LegacyCameraDevice$1$3() {
        $$robo$init();
    }
    /**
     * Its this$0 leads to the mDeviceCallbacks that the run body notifies.
     */
    LegacyCameraDevice$1 owner;
    
    
    RequestHolder holder;
    
    
    CaptureResultExtras extras;
    
    
    /**
     * Passed unchanged as the second argument of onCaptureStarted.
     */
    long timestamp;
}
