/*
 * Adapts a ConnectivityManager.OnNetworkActiveListener to the INetworkActivityListener binder stub
 * while routing calls through Robolectric's InvokeDynamicSupport. The constructor and the public
 * onNetworkActive each pass the receiver and their arguments to a lazily linked call site. Each
 * site is built with a handle to the private $$robo$$ method that holds the real body, and for
 * onNetworkActive that body forwards to the stored listener. The static Linkage cells are shared
 * by all instances, so each site is linked once per class.
 */
package android.net;

import android.os.INetworkActivityListener;
import android.os.RemoteException;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ConnectivityManager$1
        extends INetworkActivityListener.Stub implements ShadowedObject {
/**
 * Set from the initializing call site and written at most once per instance, since $$robo$init
 * only stores into it while it is null.
 */
public transient java.lang.Object __robo_data__;
ConnectivityManager.OnNetworkActiveListener listener;
ConnectivityManager connectivityManager;

/**
 * Empty: the real constructor already assigns both fields, so this method serves only as the
 * target handle in cell 2 that is passed to the constructor site.
 */
private void $$robo$$android_net_ConnectivityManager_1$__constructor__(ConnectivityManager connectivityManager, ConnectivityManager.OnNetworkActiveListener listener){}

/**
 * Holds the actual callback body, bound by the handle in cell 4; whatever the listener throws
 * reaches the caller unwrapped, because linkOnNetworkActive rethrows through Linkage.pass.
 */
private final void $$robo$$android_net_ConnectivityManager_1$onNetworkActive()
                    throws RemoteException {listener.onNetworkActive();}

private void __constructor__(ConnectivityManager connectivityManager, ConnectivityManager.OnNetworkActiveListener listener){$$robo$$android_net_ConnectivityManager_1$__constructor__(connectivityManager, listener);}

/**
 * Both fields are set before $$robo$init and the constructor site run, so whatever either site
 * reaches already finds them populated.
 */
ConnectivityManager$1(ConnectivityManager connectivityManager,ConnectivityManager.OnNetworkActiveListener listener){
    {
        this.connectivityManager = connectivityManager;
        this.listener = listener;
        $$robo$init();
        linkConstructor(this, connectivityManager, listener);
    }
}

@Override
public void onNetworkActive()
					throws RemoteException {
	
		linkOnNetworkActive(this);
	}

/**
 * Leaves both fields null and never runs the constructor site; only __robo_data__ gets filled.
 */
public ConnectivityManager$1() {
    $$robo$init();
}

@Override
protected void $$robo$init() {
    if (__robo_data__ == null) {
        __robo_data__ = linkInitializing(this);
    }
}
@Override
public java.lang.Object $$robo$getData() {
    return __robo_data__;
}

	/**
	 * Cell 0 keeps the constructor site, linked on first call from the bootstrap in cell 1, the
	 * exact site type and the target handle in cell 2. A LinkageError raised while linking,
	 * including one already cached in cell 1 or 2, is stored in cell 0 and rethrown on every later
	 * call.
	 */
	private static void linkConstructor(ConnectivityManager$1 self, ConnectivityManager connectivityManager, ConnectivityManager.OnNetworkActiveListener listener) {
		Linkage result = Linkage.cells.get(0);
		if (result == null) {
			try {
				result = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
			} catch (LinkageError e) {
				result = Linkage.keep(0, null, e);
			}
		}
		// invokeExact as a bare statement has a void return, and these argument types match
		// constructorType exactly, as the signature-polymorphic call requires; any throwable
		// leaves unwrapped through Linkage.pass.
		try {
			((CallSite) result.get()).getTarget().invokeExact(self, connectivityManager, listener);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}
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
		Class<?>[] parameterTypes = new Class<?>[]{ConnectivityManager$1.class, ConnectivityManager.class, ConnectivityManager.OnNetworkActiveListener.class};
		return MethodType.methodType(void.class, parameterTypes);
	}
	private static MethodHandle constructorHandle() {
		Linkage result = Linkage.cells.get(2);
		if (result == null) {
			try {
				// findSpecial with this class as special caller binds exactly this private method
				// and prepends the receiver, so (ConnectivityManager, OnNetworkActiveListener)void
				// becomes (ConnectivityManager$1, ConnectivityManager,
				// OnNetworkActiveListener)void, equal to constructorType as Linkage.site demands.
				result = Linkage.keep(2, MethodHandles.lookup().findSpecial(ConnectivityManager$1.class, "$$robo$$android_net_ConnectivityManager_1$__constructor__", constructorTargetType(), ConnectivityManager$1.class), null);
			} catch (ReflectiveOperationException e) {
				result = Linkage.keep(2, null, Linkage.failure(e));
			} catch (LinkageError e) {
				result = Linkage.keep(2, null, e);
			}
		}
		return (MethodHandle) result.get();
	}
	private static MethodType constructorTargetType() {
		Class<?>[] parameterTypes = new Class<?>[]{ConnectivityManager.class, ConnectivityManager.OnNetworkActiveListener.class};
		return MethodType.methodType(void.class, parameterTypes);
	}

	private static void linkOnNetworkActive(ConnectivityManager$1 self) {
		Linkage result = Linkage.cells.get(3);
		if (result == null) {
			try {
				// The site type includes the receiver, (ConnectivityManager$1)void, while
				// the target handle's lookup type is ()void.
				result = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onNetworkActive", onNetworkActiveType(), onNetworkActiveHandle(), 0), null);
			} catch (LinkageError e) {
				result = Linkage.keep(3, null, e);
			}
		}
		try {
			((CallSite) result.get()).getTarget().invokeExact(self);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}
	private static MethodType onNetworkActiveType() {
		Class<?>[] parameterTypes = new Class<?>[]{ConnectivityManager$1.class};
		return MethodType.methodType(void.class, parameterTypes);
	}
	private static MethodHandle onNetworkActiveHandle() {
		Linkage result = Linkage.cells.get(4);
		if (result == null) {
			try {
				result = Linkage.keep(4, MethodHandles.lookup().findSpecial(ConnectivityManager$1.class, "$$robo$$android_net_ConnectivityManager_1$onNetworkActive", noArgVoidType(), ConnectivityManager$1.class), null);
			} catch (ReflectiveOperationException e) {
				result = Linkage.keep(4, null, Linkage.failure(e));
			} catch (LinkageError e) {
				result = Linkage.keep(4, null, e);
			}
		}
		return (MethodHandle) result.get();
	}
	private static MethodType noArgVoidType() {
		Class<?>[] parameterTypes = new Class<?>[]{};
		return MethodType.methodType(void.class, parameterTypes);
	}

private static java.lang.Object linkInitializing(ConnectivityManager$1 self) {
		Linkage result = Linkage.cells.get(5);
		if (result == null) {
			try {
				result = Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
			} catch (LinkageError e) {
				result = Linkage.keep(5, null, e);
			}
		}
		try {
			// The cast sets the symbolic return type of invokeExact to Object; without it the call
			// type would differ from (ConnectivityManager$1)Object and the call would throw
			// WrongMethodTypeException.
			return (java.lang.Object) ((CallSite) result.get()).getTarget().invokeExact(self);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}
	private static MethodHandle initHandle() {
		Linkage result = Linkage.cells.get(6);
		if (result == null) {
			try {
				result = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
			} catch (ReflectiveOperationException e) {
				result = Linkage.keep(6, null, Linkage.failure(e));
			} catch (LinkageError e) {
				result = Linkage.keep(6, null, e);
			}
		}
		return (MethodHandle) result.get();
	}
	private static MethodType bootstrapInitType() {
		Class<?>[] parameterTypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameterTypes);
	}
	private static MethodType initializingType() {
		Class<?>[] parameterTypes = new Class<?>[]{ConnectivityManager$1.class};
		return MethodType.methodType(java.lang.Object.class, parameterTypes);
	}

// Lazily linked call sites and method handles, one cell each; a link failure is kept and rethrown.
private static final class Linkage {
		/**
		 * Indices 0 to 6 are the constructor site, bootstrap handle, constructor handle,
		 * onNetworkActive site and handle, initializing site, and its bootstrap; only keep writes
		 * a slot.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);
		final Object value;
		final LinkageError error;
		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}
		static Linkage keep(int i, Object value, LinkageError error) {
			// The first compareAndSet from null wins; a thread that loses the race returns the
			// winner's entry, so all callers share one site or one cached error per slot.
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
				Object result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof CallSite)) throw new ClassCastException();
				// args[2] is the requested MethodType. WrongMethodTypeException and
				// ClassCastException are not Errors, so the Throwable catch wraps them in
				// BootstrapMethodError, which callers then cache as a LinkageError.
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
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				Object result = bootstrap.invokeWithArguments(args);
				return MethodHandles.identity((Class<?>) args[2]).invoke(result);
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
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
			// The chain keeps the underlying reason: the exception's own cause if present,
			// otherwise the exception itself.
			failure.initCause(e.getCause() == null ? e : e.getCause());
			return failure;
		}
		/**
		 * T is inferred as RuntimeException, so checked throwables escape without a throws clause;
		 * the return type lets callers write throw pass(t) as a statement that ends the path.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}
}
