/*
 * Packages delivery of a capture result and its extras as a Runnable whose construction and
 * execution are routed through method-handle call sites. The four-argument constructor records
 * owner, holder, result and extras, runs $$robo$init so InvokeDynamicSupport.bootstrapInit can
 * supply per-object data, then calls constructorSite with the same values. run() goes through
 * runSite to a private body that hands result and extras to onResultReceived on the owner's device
 * callbacks. Sites and handles are linked on first use and cached in seven static Linkage cells
 * shared by every instance, so a successful link or a linking error is computed only once per
 * class.
 */
package android.hardware.camera2.legacy;

import android.hardware.camera2.impl.CameraMetadataNative;
import android.hardware.camera2.impl.CaptureResultExtras;
import android.os.RemoteException;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class LegacyCameraDevice$1$4 implements Runnable, ShadowedObject {
/**
 * Serves as the default target handed to the constructor bootstrap via constructorHandle(); with
 * an empty body, all field state comes from the assignments in the four-argument constructor.
 */
private void $$robo$$android_hardware_camera2_legacy_LegacyCameraDevice_1_4$__constructor__(final LegacyCameraDevice$1 owner, final RequestHolder holder, final CameraMetadataNative result, final CaptureResultExtras extras){
}

/**
 * Follows owner.this$0 to mDeviceCallbacks and delivers result and extras through
 * onResultReceived; a RemoteException is wrapped in an IllegalStateException that keeps it as
 * cause, since run() may not throw checked exceptions.
 */
private final void $$robo$$android_hardware_camera2_legacy_LegacyCameraDevice_1_4$run(){try {

            owner.this$0.mDeviceCallbacks.onResultReceived(result, extras);
        } catch (RemoteException e) {

            throw new IllegalStateException("Received remote exception during onCameraError callback: ", e);
        }}

    /**
     * Passes owner, holder, result and extras straight on to the $$robo$$ constructor body in the
     * same order.
     */
    private void __constructor__(LegacyCameraDevice$1 owner, RequestHolder holder, CameraMetadataNative result, CaptureResultExtras extras) {
        $$robo$$android_hardware_camera2_legacy_LegacyCameraDevice_1_4$__constructor__(owner, holder, result, extras);
    }

   /**
    * Invoked by both constructors; initSite runs only while __robo_data__ is null, so once it
    * yields a non-null object that object is kept for the life of this instance.
    */
   protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }
    
    /**
     * Returns the object stored by $$robo$init, or null if initSite returned null.
     */
    public Object $$robo$getData() {
		return __robo_data__;
	}
	    
    /**
     * Marked transient, so Java serialization skips it.
     */
    public transient Object __robo_data__;

    
    /**
     * Assignments come first so the data fetched by $$robo$init and the constructor site both run
     * against a fully populated target.
     */
    LegacyCameraDevice$1$4(LegacyCameraDevice$1 owner, RequestHolder holder, CameraMetadataNative result, CaptureResultExtras extras) {
    	this.owner = owner;
		this.holder = holder;
		this.result = result;
		this.extras = extras;
		$$robo$init();
        // Each argument's declared type equals the matching entry of constructorType(), which the
        // invokeExact in constructorSite needs; a wider declared type would fail with
        // WrongMethodTypeException at that call.
        constructorSite(this, owner, holder, result, extras);
    }

    @Override
    public void run() {
        // Execution is delegated to the site in cell 3 rather than to the private body, so the
        // bootstrap decides which handle actually runs.
        runSite(this);
    }

        /**
         * The first call links cell 0 by calling InvokeDynamicSupport.bootstrap with this class's
         * lookup, "__constructor__", constructorType(), constructorHandle() and 0; a LinkageError
         * raised while linking is stored in the cell instead, so each later construction rethrows
         * that same error.
         */
        private static void constructorSite(LegacyCameraDevice$1$4 target, final LegacyCameraDevice$1 owner, final RequestHolder requestHolder, final CameraMetadataNative cameraMetadataNative, final CaptureResultExtras captureResultExtras) {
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
			((CallSite) linked.get()).getTarget().invokeExact(target, owner, requestHolder, cameraMetadataNative, captureResultExtras);
		} catch (Throwable thrown) {
			// Whatever the site target throws is rethrown as is through pass, so checked
			// exceptions are not wrapped; pass never returns, and throw is there for the compiler.
			throw Linkage.pass(thrown);
		}
	}
	
	/**
	 * Shared by constructorSite and runSite through cell 1; findStatic's
	 * ReflectiveOperationException is mapped by failure() to the corresponding LinkageError before
	 * it is cached.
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
	 * Mirrors bootstrap's expected shape: Lookup, String, MethodType, MethodHandle and int,
	 * returning CallSite; any mismatch makes the findStatic lookup in bootstrapHandle fail.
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
     * Begins with the receiver because findSpecial handles for instance methods take it as the
     * first argument; Linkage.site rejects a site whose target type differs from this.
     */
    private static MethodType constructorType() {
		Class<?>[] parameters = {
        	LegacyCameraDevice$1$4.class,
            LegacyCameraDevice$1.class,
            RequestHolder.class,
            CameraMetadataNative.class,
            CaptureResultExtras.class
        };
        return java.lang.invoke.MethodType.methodType(
        		Void.TYPE,
        		parameters);
    }
	    
	/**
	 * Binding with findSpecial and this class as special caller gives a non-virtual handle to the
	 * private body; access to that private member comes from the lookup being created in this
	 * class.
	 */
	private static MethodHandle constructorHandle() {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2,
						MethodHandles.lookup().findSpecial(
								LegacyCameraDevice$1$4.class,
								"$$robo$$android_hardware_camera2_legacy_LegacyCameraDevice_1_4$__constructor__",
								constructorImplType(),
								LegacyCameraDevice$1$4.class),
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
	 * Omits the receiver, which findSpecial adds, giving exactly constructorType().
	 */
	private static MethodType constructorImplType() {
		Class<?>[] parameters = {
			LegacyCameraDevice$1.class,
			android.hardware.camera2.legacy.RequestHolder.class,
			android.hardware.camera2.impl.CameraMetadataNative.class,
			android.hardware.camera2.impl.CaptureResultExtras.class
        };
		return java.lang.invoke.MethodType.methodType(
				Void.TYPE,
				parameters);
	}
	
	/**
	 * Links cell 3 the way constructorSite links cell 0, but with the name "run", runType() and
	 * the handle from cell 4; the bootstrap handle in cell 1 is reused.
	 */
	private static void runSite(LegacyCameraDevice$1$4 target) {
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
	
    /**
     * Only the receiver, since the run body takes no arguments.
     */
    private static MethodType runType() {
		Class<?>[] parameters = {
        	LegacyCameraDevice$1$4.class};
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
								LegacyCameraDevice$1$4.class,
								"$$robo$$android_hardware_camera2_legacy_LegacyCameraDevice_1_4$run",
								runImplType(),
								LegacyCameraDevice$1$4.class),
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
	 * No parameters; the receiver that findSpecial adds yields (LegacyCameraDevice$1$4)void, which
	 * equals runType().
	 */
	private static MethodType runImplType() {
			Class<?>[] parameters = {};
			return java.lang.invoke.MethodType.methodType(
					Void.TYPE,
					parameters);
	}
	
	
	/**
	 * Linked through bootstrapInit, whose three parameters are lookup, name and type, so
	 * Linkage.site still finds the type to check at arguments[2].
	 */
	private static Object initSite(LegacyCameraDevice$1$4 target) {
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
			// Casting to Object gives invokeExact a call type of (LegacyCameraDevice$1$4)Object,
			// matching initType(); without the cast the exact-type check would not match.
			return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
	
	/**
	 * Cell 6 caches bootstrapInit the same way cell 1 caches bootstrap, mapping reflective
	 * failures through failure().
	 */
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
        	LegacyCameraDevice$1$4.class
        };
        return java.lang.invoke.MethodType.methodType(Object.class, parameters);
    }
    
	// Holds either a linked value or the error raised while linking it
	private static final class Linkage {
		/**
		 * One slot per cached link: 0 constructor site, 1 bootstrap, 2 constructor body, 3 run
		 * site, 4 run body, 5 init site, 6 bootstrapInit; adding a site needs a larger array.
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
		 * Only the first compareAndSet into an empty cell succeeds; returning the cell's content
		 * makes racing callers agree on that first Linkage, whether it holds a value or an error.
		 */
		static Linkage keep(int cell, Object value, LinkageError error) {
			Linkage.cells.compareAndSet(
					cell,
					null,
					new Linkage(value, error));
			return Linkage.cells.get(cell);
		}
		
		/**
		 * A recorded error is thrown each time; otherwise the linked value is returned.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}
		
		/**
		 * Calls the bootstrap with arguments as given ([0] lookup, [1] name, [2] MethodType) and
		 * insists on a CallSite whose target type equals arguments[2]. The ClassCastException or
		 * WrongMethodTypeException raised otherwise, and any other non-Error throwable, end up
		 * wrapped in BootstrapMethodError; Errors are rethrown directly.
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
		 * Rejects a bootstrap whose first of at least two parameters is not Lookup; otherwise
		 * converts the bootstrap's result to the class in arguments[2] through an identity handle.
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
		 * Example: an IllegalAccessException without cause yields an IllegalAccessError carrying
		 * its message, with the exception as cause; a cause that is already a LinkageError is
		 * returned as is, and unmatched types give IncompatibleClassChangeError.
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
		 * Unchecked cast under erasure lets any Throwable escape without a throws clause; the
		 * RuntimeException return type exists so call sites can use throw pass(...).
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown)
				throws T {
			throw (T) thrown;
		}
	}

    /**
     * Only $$robo$init runs here: owner, holder, result and extras remain null and constructorSite
     * is skipped.
     */
    public LegacyCameraDevice$1$4() {
        $$robo$init();
    }
    
    /**
     * Its this$0 supplies the mDeviceCallbacks that receive the result.
     */
    LegacyCameraDevice$1 owner;
    
    
    RequestHolder holder;
    
    
    /**
     * First argument passed to onResultReceived, unchanged.
     */
    CameraMetadataNative result;
    
    
    CaptureResultExtras extras;
}
