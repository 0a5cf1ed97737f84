/*
 * Supplies a KeyguardManager through a static service fetcher, but runs both its constructor body
 * and createService through call sites that Robolectric's InvokeDynamicSupport links at run time,
 * so the linked target decides what actually executes. The constructor first fills __robo_data__
 * through the "initializing" site, then invokes the "__constructor__" site. createService invokes
 * the "createService" site. Each site or method handle is resolved lazily on first use and cached
 * in one of seven Linkage cells shared by every instance. A linking error is cached in the same
 * cell and rethrown on every later use instead of being retried.
 */
package android.app;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SystemServiceRegistry$22 extends SystemServiceRegistry.StaticServiceFetcher<KeyguardManager> implements ShadowedObject {
	 /**
	  * Holds whatever the "initializing" site returned for this instance; null until $$robo$init
	  * runs, and skipped by Java serialization because it is transient.
	  */
	 public transient java.lang.Object __robo_data__;

	/**
	 * Empty original constructor body; constructorHandle looks it up by this exact name, so
	 * renaming it makes linking fail with NoSuchMethodError.
	 */
	private void $$robo$$android_app_SystemServiceRegistry_22$__constructor__() {}

	/**
	 * Original service body, building a new KeyguardManager on each call; it is reached only
	 * through the handle in cell 4 that is handed to the bootstrap, and the returned site may or
	 * may not call it.
	 */
	private final KeyguardManager $$robo$$android_app_SystemServiceRegistry_22$createService() {
		return new KeyguardManager();
	}

	private void __constructor__() {
		$$robo$$android_app_SystemServiceRegistry_22$__constructor__();
	}

	/**
	 * Data is initialized before the constructor site runs, so any target the site chooses can
	 * already read __robo_data__.
	 */
	SystemServiceRegistry$22() {
		$$robo$init();
		linkConstructor(this);
	}

	@Override
	public KeyguardManager createService() {
		return linkCreateService(this);
	}

	@Override
	protected void $$robo$init() {
		// The null check keeps a second call from replacing data that is already set.
		if (__robo_data__ == null) {
			__robo_data__ = linkInitializing(this);
		}
	}

	@Override
	public Object $$robo$getData() {
		return __robo_data__;
	}

	/**
	 * Uses cell 0. On first use it asks the bootstrap for a site given the lookup, the name
	 * "__constructor__", the type (SystemServiceRegistry$22)void, the handle from cell 2 and the
	 * int 0. A LinkageError is cached, so later constructions rethrow that same error.
	 */
	private static void linkConstructor(SystemServiceRegistry$22 instance) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
			} catch (LinkageError failure) {
				linked = Linkage.keep(0, null, failure);
			}
		}

		// invokeExact needs the call's static types to equal the site type exactly, which
		// Linkage.site has already checked; any throwable, checked or not, leaves through pass
		// unchanged.
		try {
			((CallSite) linked.get()).getTarget().invokeExact(instance);
		} catch (Throwable failure) {
			throw Linkage.pass(failure);
		}
	}

	/**
	 * Cell 1 is shared by the constructor and createService sites. A ReflectiveOperationException
	 * is mapped to a LinkageError, so every cached failure has the one type that get rethrows.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
			} catch (ReflectiveOperationException failure) {
				linked = Linkage.keep(1, null, Linkage.failure(failure));
			} catch (LinkageError failure) {
				linked = Linkage.keep(1, null, failure);
			}
		}

		return (MethodHandle) linked.get();
	}

	/**
	 * Must match InvokeDynamicSupport.bootstrap exactly, (Lookup, String, MethodType,
	 * MethodHandle, int)CallSite; otherwise findStatic fails and the cell caches a
	 * NoSuchMethodError.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType constructorType() {
		Class<?>[] parameters = new Class<?>[] { SystemServiceRegistry$22.class };
		return MethodType.methodType(void.class, parameters);
	}

	/**
	 * findSpecial with this class as the caller gives a handle that calls the private method
	 * directly. Its type is (SystemServiceRegistry$22)void, the receiver prepended to
	 * noArgsVoidType, which matches constructorType.
	 */
	private static MethodHandle constructorHandle() {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(SystemServiceRegistry$22.class, "$$robo$$android_app_SystemServiceRegistry_22$__constructor__", noArgsVoidType(), SystemServiceRegistry$22.class), null);
			} catch (ReflectiveOperationException failure) {
				linked = Linkage.keep(2, null, Linkage.failure(failure));
			} catch (LinkageError failure) {
				linked = Linkage.keep(2, null, failure);
			}
		}

		return (MethodHandle) linked.get();
	}

	private static MethodType noArgsVoidType() {
		Class<?>[] parameters = new Class<?>[] {};
		return MethodType.methodType(void.class, parameters);
	}

	/**
	 * Same pattern on cell 3. The site type (SystemServiceRegistry$22)KeyguardManager is the
	 * ()KeyguardManager of createServiceType with the receiver prepended, as returned by the cell
	 * 4 handle.
	 */
	private static KeyguardManager linkCreateService(SystemServiceRegistry$22 instance) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createService", createServiceSiteType(), createServiceHandle(), 0), null);
			} catch (LinkageError failure) {
				linked = Linkage.keep(3, null, failure);
			}
		}

		try {
			// The cast makes the call's return type exactly KeyguardManager, as invokeExact
			// requires.
			return (KeyguardManager) ((CallSite) linked.get()).getTarget().invokeExact(instance);
		} catch (Throwable failure) {
			throw Linkage.pass(failure);
		}
	}

	private static MethodType createServiceSiteType() {
		Class<?>[] parameters = new Class<?>[] { SystemServiceRegistry$22.class };
		return MethodType.methodType(KeyguardManager.class, parameters);
	}

	private static MethodHandle createServiceHandle() {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(SystemServiceRegistry$22.class, "$$robo$$android_app_SystemServiceRegistry_22$createService", createServiceType(), SystemServiceRegistry$22.class), null);
			} catch (ReflectiveOperationException failure) {
				linked = Linkage.keep(4, null, Linkage.failure(failure));
			} catch (LinkageError failure) {
				linked = Linkage.keep(4, null, failure);
			}
		}

		return (MethodHandle) linked.get();
	}

	private static MethodType createServiceType() {
		Class<?>[] parameters = new Class<?>[] {};
		return MethodType.methodType(KeyguardManager.class, parameters);
	}

	/**
	 * Uses cell 5 and the bootstrapInit handle from cell 6, passing only the lookup, the name
	 * "initializing" and (SystemServiceRegistry$22)Object, with no target handle.
	 */
	private static Object linkInitializing(SystemServiceRegistry$22 instance) {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
			} catch (LinkageError failure) {
				linked = Linkage.keep(5, null, failure);
			}
		}

		try {
			return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
		} catch (Throwable failure) {
			throw Linkage.pass(failure);
		}
	}

	private static MethodHandle initHandle() {
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
			} catch (ReflectiveOperationException failure) {
				linked = Linkage.keep(6, null, Linkage.failure(failure));
			} catch (LinkageError failure) {
				linked = Linkage.keep(6, null, failure);
			}
		}

		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapInitType() {
		Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType initSiteType() {
		Class<?>[] parameters = new Class<?>[] { SystemServiceRegistry$22.class };
		return MethodType.methodType(Object.class, parameters);
	}

	// Caches each linked call site or handle, or the error raised while linking it.
	private static final class Linkage {
		/**
		 * Indexes 0 to 6: constructor site, bootstrap, constructor handle, createService site,
		 * createService handle, init site, bootstrapInit handle.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet stores only into an empty cell. When two threads link at once, the first
		 * stored result wins, both return it, and the other result is dropped.
		 */
		static Linkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		/**
		 * A cached error is thrown as the same instance each time, so repeated calls report an
		 * identical failure.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * arguments[2] is the caller's expected MethodType. A bootstrap result that is not a
		 * CallSite, or whose target has another type, is rejected. Errors pass through unchanged
		 * and other throwables become BootstrapMethodError, a LinkageError that callers then
		 * cache.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object site = bootstrap.invokeWithArguments(arguments);
				if (!(site instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return site;
			} catch (Error failure) {
				throw failure;
			} catch (Throwable failure) {
				throw new BootstrapMethodError(failure);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error failure) {
				throw failure;
			} catch (Throwable failure) {
				throw new BootstrapMethodError(failure);
			}
		}

		/**
		 * A LinkageError cause is returned as is. Otherwise the default
		 * IncompatibleClassChangeError is replaced by a closer match; for example
		 * NoSuchMethodException "m" becomes NoSuchMethodError "m", whose cause is the exception
		 * itself when it has no cause.
		 */
		static LinkageError failure(ReflectiveOperationException failure) {
			if (failure.getCause() instanceof LinkageError) {
				return (LinkageError) failure.getCause();
			}
			LinkageError mapped = new IncompatibleClassChangeError(failure.getMessage());
			if (failure instanceof IllegalAccessException) {
				mapped = new IllegalAccessError(failure.getMessage());
			}
			if (failure instanceof NoSuchMethodException) {
				mapped = new NoSuchMethodError(failure.getMessage());
			}
			if (failure instanceof NoSuchFieldException) {
				mapped = new NoSuchFieldError(failure.getMessage());
			}
			mapped.initCause((failure.getCause() == null) ? failure : failure.getCause());
			return mapped;
		}

		/**
		 * The cast to T is erased, so the original throwable, even a checked one, is rethrown
		 * unwrapped. The RuntimeException return type only lets callers write "throw
		 * Linkage.pass(...)".
		 */
		static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
			throw (T) failure;
		}
	}
}
