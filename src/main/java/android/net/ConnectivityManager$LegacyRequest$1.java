/*
 * Implements a NetworkCallback for a ConnectivityManager.LegacyRequest, recording the network it
 * receives and dropping the request's DNS binding when that network is lost. onAvailable and
 * onLost each pass the receiver and the network to their own lazily linked call site from
 * InvokeDynamicSupport. Each site's target argument is a handle to the matching private $$robo$$
 * method holding the body. Construction stores the request, fills __robo_data__ through the
 * initializing site, then runs the constructor site. Nine static Linkage cells are shared by every
 * instance.
 */
package android.net;

import android.util.Log;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ConnectivityManager$LegacyRequest$1 extends ConnectivityManager.NetworkCallback
        implements ShadowedObject {
public transient java.lang.Object __robo_data__;
 /**
  * Read and written by the private callback bodies through currentNetwork; the no-arg constructor
  * leaves it null, and those bodies would then throw NullPointerException.
  */
 ConnectivityManager.LegacyRequest request;

private void $$robo$$android_net_ConnectivityManager_LegacyRequest_1$__constructor__(ConnectivityManager.LegacyRequest legacyRequest){}

/**
 * Stores the network on the request before making it the process default for host resolution, so a
 * later onLost for the same network matches currentNetwork.
 */
private final void $$robo$$android_net_ConnectivityManager_LegacyRequest_1$onAvailable(Network network) {
                        request.currentNetwork = network;
                        Log.d("ConnectivityManager", "startUsingNetworkFeature got Network:" + network);

                        ConnectivityManager.setProcessDefaultNetworkForHostResolution(network);
                    }
/**
 * For example, after onAvailable(A), onLost(B) only logs while onLost(A) also clears the binding;
 * a null network throws NullPointerException from equals before the log line.
 */
private final void $$robo$$android_net_ConnectivityManager_LegacyRequest_1$onLost(Network network) {
						if (network.equals(request.currentNetwork)) request.clearDnsBinding();
                        Log.d("ConnectivityManager", "startUsingNetworkFeature lost Network:" + network);
                    }

private void __constructor__(ConnectivityManager.LegacyRequest legacyRequest){$$robo$$android_net_ConnectivityManager_LegacyRequest_1$__constructor__(legacyRequest);}

/**
 * request is assigned before either hook runs, so anything reached through the initializing or
 * constructor site already finds it set.
 */
ConnectivityManager$LegacyRequest$1(ConnectivityManager.LegacyRequest legacyRequest){
    {
        this.request = legacyRequest;
        $$robo$init();
        linkConstructor(this, legacyRequest);
    }
}

@Override
public void onAvailable(Network network) {
	
		// Runs the site in cell 3 with this as first argument, matching networkVoidType.
		linkOnAvailable(this, network);
	}

@Override
public void onLost(Network network) {
	
		// Same route, through cell 5, to the onLost body.
		linkOnLost(this, network);
	}

public ConnectivityManager$LegacyRequest$1() {
    $$robo$init();
}

@Override
protected void $$robo$init() {
    // The null check keeps the first data object if the hook is called again.
    if (__robo_data__ == null) {
        __robo_data__ = linkInitializing(this);
    }
}
@Override
public java.lang.Object $$robo$getData() {
    return __robo_data__;
}

	/**
	 * Cell 0 holds the constructor site; its type (this class, LegacyRequest)void must equal the
	 * target handle's, and any LinkageError from linking, cached bootstrap failures included, is
	 * stored and rethrown on each later call.
	 */
	private static void linkConstructor(ConnectivityManager$LegacyRequest$1 self, ConnectivityManager.LegacyRequest legacyRequest) {
		Linkage result = Linkage.cells.get(0);
		if (result == null) {
			try {
				result = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
			} catch (LinkageError e) {
				result = Linkage.keep(0, null, e);
			}
		}
		try {
			((CallSite) result.get()).getTarget().invokeExact(self, legacyRequest);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}
	/**
	 * Cell 1 serves the constructor, onAvailable and onLost sites, so a lookup failure cached here
	 * makes each of them fail when first linked.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage result = Linkage.cells.get(1);
		if (result == null) {
			try {
				result = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				result = Linkage.keep(1, null, Linkage.failure(e));
			} catch (LinkageError e) {
				result = Linkage.keep(1, null, e);
			}
		}
		return (MethodHandle) result.get();
	}
	private static MethodType bootstrapType() {
		Class<?>[] parameterTypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
		return MethodType.methodType(CallSite.class, parameterTypes);
	}
	private static MethodType constructorType() {
		Class<?>[] parameterTypes = new Class<?>[]{ConnectivityManager$LegacyRequest$1.class, ConnectivityManager.LegacyRequest.class};
		return MethodType.methodType(void.class, parameterTypes);
	}
	private static MethodHandle constructorHandle() {
		Linkage result = Linkage.cells.get(2);
		if (result == null) {
			try {
				// The receiver is prepended by findSpecial: (LegacyRequest)void becomes
				// (ConnectivityManager$LegacyRequest$1, LegacyRequest)void, matching
				// constructorType.
				result = Linkage.keep(2, MethodHandles.lookup().findSpecial(ConnectivityManager$LegacyRequest$1.class, "$$robo$$android_net_ConnectivityManager_LegacyRequest_1$__constructor__", constructorTargetType(), ConnectivityManager$LegacyRequest$1.class), null);
			} catch (ReflectiveOperationException e) {
				result = Linkage.keep(2, null, Linkage.failure(e));
			} catch (LinkageError e) {
				result = Linkage.keep(2, null, e);
			}
		}
		return (MethodHandle) result.get();
	}
	private static MethodType constructorTargetType() {
		Class<?>[] parameterTypes = new Class<?>[]{ConnectivityManager.LegacyRequest.class};
		return MethodType.methodType(void.class, parameterTypes);
	}

	private static void linkOnAvailable(ConnectivityManager$LegacyRequest$1 self, Network network) {
		Linkage result = Linkage.cells.get(3);
		if (result == null) {
			try {
				// The site type carries the receiver, (this class, Network)void, while the handle
				// is looked up as (Network)void and gains the receiver from findSpecial, so the
				// two agree.
				result = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAvailable", networkVoidType(), onAvailableHandle(), 0), null);
			} catch (LinkageError e) {
				result = Linkage.keep(3, null, e);
			}
		}
		try {
			((CallSite) result.get()).getTarget().invokeExact(self, network);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}
	private static MethodType networkVoidType() {
		Class<?>[] parameterTypes = new Class<?>[]{ConnectivityManager$LegacyRequest$1.class, Network.class};
		return MethodType.methodType(void.class, parameterTypes);
	}
	private static MethodHandle onAvailableHandle() {
		Linkage result = Linkage.cells.get(4);
		if (result == null) {
			try {
				result = Linkage.keep(4, MethodHandles.lookup().findSpecial(ConnectivityManager$LegacyRequest$1.class, "$$robo$$android_net_ConnectivityManager_LegacyRequest_1$onAvailable", networkParamVoidType(), ConnectivityManager$LegacyRequest$1.class), null);
			} catch (ReflectiveOperationException e) {
				result = Linkage.keep(4, null, Linkage.failure(e));
			} catch (LinkageError e) {
				result = Linkage.keep(4, null, e);
			}
		}
		return (MethodHandle) result.get();
	}
	private static MethodType networkParamVoidType() {
		Class<?>[] parameterTypes = new Class<?>[]{Network.class};
		return MethodType.methodType(void.class, parameterTypes);
	}

	private static void linkOnLost(ConnectivityManager$LegacyRequest$1 self, Network network) {
		Linkage result = Linkage.cells.get(5);
		if (result == null) {
			try {
				// Uses the same site type as onAvailable; only the name, cell 5 and the handle in
				// cell 6 set the two sites apart.
				result = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onLost", networkVoidType(), onLostHandle(), 0), null);
			} catch (LinkageError e) {
				result = Linkage.keep(5, null, e);
			}
		}
		try {
			((CallSite) result.get()).getTarget().invokeExact(self, network);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}
	private static MethodHandle onLostHandle() {
		Linkage result = Linkage.cells.get(6);
		if (result == null) {
			try {
				result = Linkage.keep(6, MethodHandles.lookup().findSpecial(ConnectivityManager$LegacyRequest$1.class, "$$robo$$android_net_ConnectivityManager_LegacyRequest_1$onLost", networkParamVoidType(), ConnectivityManager$LegacyRequest$1.class), null);
			} catch (ReflectiveOperationException e) {
				result = Linkage.keep(6, null, Linkage.failure(e));
			} catch (LinkageError e) {
				result = Linkage.keep(6, null, e);
			}
		}
		return (MethodHandle) result.get();
	}

private static java.lang.Object linkInitializing(ConnectivityManager$LegacyRequest$1 self) {
		Linkage result = Linkage.cells.get(7);
		if (result == null) {
			try {
				result = Linkage.keep(7, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
			} catch (LinkageError e) {
				result = Linkage.keep(7, null, e);
			}
		}
		try {
			// The Object cast fixes the invokeExact return type so the call type equals
			// initializingType exactly.
			return (java.lang.Object) ((CallSite) result.get()).getTarget().invokeExact(self);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}
	private static MethodHandle initHandle() {
		Linkage result = Linkage.cells.get(8);
		if (result == null) {
			try {
				// bootstrapInit takes only lookup, name and type, so the initializing site gets no
				// target handle, unlike the method sites.
				result = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
			} catch (ReflectiveOperationException e) {
				result = Linkage.keep(8, null, Linkage.failure(e));
			} catch (LinkageError e) {
				result = Linkage.keep(8, null, e);
			}
		}
		return (MethodHandle) result.get();
	}
	private static MethodType bootstrapInitType() {
		Class<?>[] parameterTypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameterTypes);
	}
	private static MethodType initializingType() {
		Class<?>[] parameterTypes = new Class<?>[]{ConnectivityManager$LegacyRequest$1.class};
		return MethodType.methodType(java.lang.Object.class, parameterTypes);
	}

// Lazily linked call sites and method handles, one cell each; a link failure is kept and rethrown.
private static final class Linkage {
		/**
		 * Indices 0 to 8 are the constructor site, bootstrap, constructor handle, onAvailable site
		 * and handle, onLost site and handle, initializing site, and its bootstrap.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);
		final Object value;
		final LinkageError error;
		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		static Linkage keep(int i, Object value, LinkageError error) {
			// Whichever thread installs first wins, and every caller reads back that single entry
			// for the slot.
			cells.compareAndSet(i, null, new Linkage(value, error));
			return cells.get(i);
		}
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				// Runs the bootstrap with args in order; an Error it throws passes through
				// unchanged, while other throwables come out as BootstrapMethodError.
				Object result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite) result).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				// Rejects a bootstrap with fewer than two parameters or without Lookup first, then
				// converts its result to the Class in args[2] through an identity handle of that
				// type.
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				Object result = bootstrap.invokeWithArguments(args);
				return MethodHandles.identity((Class<?>) args[2]).invoke(result);
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		/**
		 * For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError caused by
		 * it, and a cause that is already a LinkageError is returned as is. The three type checks
		 * are disjoint, so at most one replaces the IncompatibleClassChangeError default.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}
			LinkageError failure;
			failure = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				failure = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				failure = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				failure = new NoSuchFieldError(e.getMessage());
			}
			failure.initCause(e.getCause() == null ? e : e.getCause());
			return failure;
		}
		/**
		 * The unchecked cast erases to Throwable, so the original exception object is thrown
		 * unchanged.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}
}
