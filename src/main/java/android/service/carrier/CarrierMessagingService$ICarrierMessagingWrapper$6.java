/*
 * Forwards an Integer result to callback.onDownloadMmsComplete, but routes each constructor call,
 * each onReceiveResult call and per-instance setup through call sites linked on first use. The
 * bootstrap methods of InvokeDynamicSupport build these sites, and the $$robo$$ methods serve as
 * their targets. All sites, handles and link failures live in the static Linkage cells, so every
 * instance shares them and each is linked at most once. On construction the fields are set first,
 * then $$robo$init runs the initializing site, and only then does the constructor site run.
 */
package android.service.carrier;

import android.os.RemoteException;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class CarrierMessagingService$ICarrierMessagingWrapper$6
        implements CarrierMessagingService.ResultCallback<Integer>, ShadowedObject {
	/**
	 * Holds whatever the initializing call site returns, filled once by $$robo$init and read back
	 * by $$robo$getData; being transient, Java serialization skips it.
	 */
	public transient Object __robo_data__;
	
	CarrierMessagingService.ICarrierMessagingWrapper wrapper;
	ICarrierMessagingCallback callback;

/* constructor */
	CarrierMessagingService$ICarrierMessagingWrapper$6(CarrierMessagingService.ICarrierMessagingWrapper wrapper, ICarrierMessagingCallback callback) {
        // The fields are assigned before $$robo$init and the constructor site run, so anything
        // those calls reach already sees them set.
        this.wrapper = wrapper;
        this.callback = callback;
        $$robo$init();
        invokeConstructor(this, wrapper, callback);
    }

    /**
     * Leaves wrapper and callback null and only fills the per-instance data.
     */
    public CarrierMessagingService$ICarrierMessagingWrapper$6() {
        $$robo$init();
    }

	/**
	 * Target of the constructor call site, found by this exact name in constructorTargetHandle;
	 * renaming it makes that lookup fail with NoSuchMethodError.
	 */
	private void $$robo$$android_service_carrier_CarrierMessagingService_ICarrierMessagingWrapper_6$__constructor__(CarrierMessagingService.ICarrierMessagingWrapper wrapper, ICarrierMessagingCallback callback) {
	}

	/**
	 * Target of the onReceiveResult site: the result goes to onDownloadMmsComplete unchanged, null
	 * included.
	 */
	private final void $$robo$$android_service_carrier_CarrierMessagingService_ICarrierMessagingWrapper_6$onReceiveResult(Integer result) throws RemoteException {
		callback.onDownloadMmsComplete(result);
	}

    protected void $$robo$init() {
        // Both constructors call this, and the null check keeps repeated calls from running the
        // initializing site twice for one object.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = invokeInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

	private static void invokeConstructor(CarrierMessagingService$ICarrierMessagingWrapper$6 thisObj, CarrierMessagingService.ICarrierMessagingWrapper wrapper, ICarrierMessagingCallback callback) {
		// Cell 0 holds the constructor site. Two threads may both build it, but keep stores only
		// the first and both then use that stored cell.
		Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // The trailing handle and 0 fill the MethodHandle and int slots of bootstrapType.
                linkage = Linkage.keep(0, Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "__constructor__",
                    constructorType(),
                    constructorTargetHandle(), 0
                ), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        // invokeExact needs the exact type (this class, wrapper, callback)void; Linkage.site has
        // already checked that the target has this type.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(thisObj, wrapper, callback);
        } catch (Throwable t) {
            // Anything the target throws is rethrown as is, not wrapped.
            throw Linkage.pass(t);
        }
	}

    private void __constructor__(CarrierMessagingService.ICarrierMessagingWrapper wrapper, ICarrierMessagingCallback callback) {
		$$robo$$android_service_carrier_CarrierMessagingService_ICarrierMessagingWrapper_6$__constructor__(wrapper, callback);
    }
    
	private static MethodHandle bootstrapHandle() {
		// Cell 1 caches the bootstrap handle, which the constructor and onReceiveResult sites both
		// use.
		Linkage linkage = Linkage.cells.get(1);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(
                        1,
                        MethodHandles.lookup().findStatic(
								InvokeDynamicSupport.class, "bootstrap", bootstrapType()
                        ),
                        null
                );
			} catch (ReflectiveOperationException e) {
				// Lookup failures become LinkageErrors, for example NoSuchMethodException becomes
				// NoSuchMethodError, so the cell can store them.
				linkage = Linkage.keep(1, null, Linkage.failure(e));
			} catch (LinkageError e) {
				linkage = Linkage.keep(1, null, e);
			}
		}
		return (MethodHandle) linkage.get();
	}

	private static MethodType bootstrapType() {
		// Mirrors the five arguments the sites pass: lookup, name, site type, target handle and
		// int.
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
		return MethodType.methodType(
				CallSite.class,
				parameters
		);
	}

/* constructor site: descriptor type */
	
	private static MethodType constructorType() {
		// The receiver comes first here, because the site is invoked with (thisObj, wrapper,
		// callback).
		Class<?>[] parameters = {CarrierMessagingService$ICarrierMessagingWrapper$6.class, CarrierMessagingService.ICarrierMessagingWrapper.class, ICarrierMessagingCallback.class};
		return MethodType.methodType(
				void.class,
				parameters
		);
	}

/* constructor site: target handle */
	
	private static MethodHandle constructorTargetHandle() {
		// Cell 2; findSpecial with this class as caller binds the private method without virtual
		// dispatch and puts the receiver first, so the handle type equals constructorType.
		Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
				linkage = Linkage.keep(2, MethodHandles.lookup()
							.findSpecial(
									CarrierMessagingService$ICarrierMessagingWrapper$6.class, "$$robo$$android_service_carrier_CarrierMessagingService_ICarrierMessagingWrapper_6$__constructor__",
									constructorTargetType(), CarrierMessagingService$ICarrierMessagingWrapper$6.class
							), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
	    return (MethodHandle) linkage.get();
    }

/* constructor site: target type */
	
	private static MethodType constructorTargetType() {
		// No receiver here, because findSpecial adds it.
		Class<?>[] parameters = {CarrierMessagingService.ICarrierMessagingWrapper.class, ICarrierMessagingCallback.class};
		return MethodType.methodType(
				void.class,
				parameters
		);
	}

	private static void invokeOnReceiveResult(CarrierMessagingService$ICarrierMessagingWrapper$6 thisObj, Integer result) {
		// Cell 3 holds the onReceiveResult site, linked the same way as the constructor site.
		Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "onReceiveResult",
                    onReceiveResultType(),
                    onReceiveResultTargetHandle(), 0
                ), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(thisObj, result);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
	}

    /**
     * A RemoteException from onDownloadMmsComplete still reaches the caller, because Linkage.pass
     * rethrows it unchecked.
     */
    @Override
    public void onReceiveResult(Integer result) throws RemoteException {
		invokeOnReceiveResult(this, result);
    }

/* descriptor type */
	private static MethodType onReceiveResultType() {
		// This must equal the target type of the site, or Linkage.site throws
		// WrongMethodTypeException.
		Class<?>[] parameters = {CarrierMessagingService$ICarrierMessagingWrapper$6.class, Integer.class};
		return MethodType.methodType(
				void.class,
				parameters
		);
	}

	private static MethodHandle onReceiveResultTargetHandle() {
		// Cell 4 caches the handle to the private onReceiveResult body.
		Linkage linkage = Linkage.cells.get(4);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(
						4,
						MethodHandles.lookup().findSpecial(
								CarrierMessagingService$ICarrierMessagingWrapper$6.class,
								"$$robo$$android_service_carrier_CarrierMessagingService_ICarrierMessagingWrapper_6$onReceiveResult",
								onReceiveResultTargetType(),
								CarrierMessagingService$ICarrierMessagingWrapper$6.class
						),
						null
				);
			} catch (ReflectiveOperationException e) {
				linkage = Linkage.keep(4, null, Linkage.failure(e));
			} catch (LinkageError e) {
				linkage = Linkage.keep(4, null, e);
			}
		}
		return (MethodHandle) linkage.get();
	}

	private static MethodType onReceiveResultTargetType() {
		Class<?>[] parameters = {Integer.class};
		return MethodType.methodType(
				void.class,
				parameters
		);
	}

	private static Object invokeInitializing(CarrierMessagingService$ICarrierMessagingWrapper$6 thisObj) {
		// Cell 5; this site takes only the three standard bootstrap arguments and no target
		// handle, and its result becomes __robo_data__.
		Linkage linkage = Linkage.cells.get(5);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(5, null, e);
			}
		}
		try {
			return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(thisObj);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodHandle bootstrapInitHandle() {
		// Cell 6 caches the bootstrapInit handle used only for the initializing site.
		Linkage linkage = Linkage.cells.get(6);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(
						6,
						MethodHandles.lookup().findStatic(
								InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()
						),
						null
				);
			} catch (ReflectiveOperationException e) {
				linkage = Linkage.keep(6, null, Linkage.failure(e));
			} catch (LinkageError e) {
				linkage = Linkage.keep(6, null, e);
			}
		}
		return (MethodHandle) linkage.get();
	}

	private static MethodType bootstrapInitType() {
		// Matches the lookup, name and type passed in invokeInitializing.
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(
				CallSite.class,
				parameters
		);
	}

	private static MethodType initializingType() {
		// Returns Object so that the (Object) cast in invokeInitializing meets invokeExact's
		// exact-type rule.
		Class<?>[] parameters = {CarrierMessagingService$ICarrierMessagingWrapper$6.class};
		return MethodType.methodType(
				Object.class,
				parameters
		);
	}

	/** Lazily linked call sites and handles, one cell each; a linkage failure is kept and rethrown. */
	private static final class Linkage {
		/**
		 * Seven static slots: 0 constructor site, 1 bootstrap, 2 constructor target, 3
		 * onReceiveResult site, 4 its target, 5 initializing site, 6 bootstrapInit.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int index, Object value, LinkageError error) {
			// Only the first writer wins. A losing thread drops its own value and returns the
			// stored one, so all threads see one outcome.
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}

		Object get() {
			// A stored failure is rethrown on each use without retrying, so a failed lookup in
			// cell 4 makes every later onReceiveResult throw the same error.
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				// arguments[2] is always the site's MethodType, because every caller passes
				// lookup, name and type first.
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				// For example, a site whose target has type (Object)void instead of (this class,
				// Integer)void is rejected here.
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

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static LinkageError failure(ReflectiveOperationException e) {
			// A LinkageError already present as the cause is returned as is. Otherwise the error
			// is chosen by exception type, and IncompatibleClassChangeError covers any type not
			// listed.
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}
			LinkageError normalized = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				normalized = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				normalized = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				normalized = new NoSuchFieldError(e.getMessage());
			}
			// Keeps the original exception's cause if it has one, else the exception itself, as
			// the new error's cause.
			normalized.initCause(e.getCause() == null ? e : e.getCause());
			return normalized;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			throw (T) throwable;
		}
	}
}
