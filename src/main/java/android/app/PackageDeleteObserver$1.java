/*
 * Implements the IPackageDeleteObserver2 binder stub for a PackageDeleteObserver and forwards both
 * callbacks to that owner, without calling its own forwarding bodies directly. Each callback and
 * the one-argument constructor go through a static helper that links a CallSite once through
 * InvokeDynamicSupport's bootstrap methods, hands it a handle to the matching private $$robo$$
 * body, and then invokes whatever target that site holds. Linked sites, handles and any link error
 * are cached per slot in Linkage.cells, which all instances share. Per-instance data comes from
 * the init call site and is stored in __robo_data__ before the constructor site runs.
 */
package android.app;

import android.content.Intent;
import android.content.pm.IPackageDeleteObserver2;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class PackageDeleteObserver$1 extends IPackageDeleteObserver2.Stub implements ShadowedObject {
	/**
	 * Target of both forwarding bodies; it is set only by the one-argument constructor, so an
	 * instance built with the no-argument constructor keeps it null.
	 */
	PackageDeleteObserver owner;

	public PackageDeleteObserver$1() {
		$$robo$init();
	}

	/**
	 * Reached only through the handle that onUserActionRequiredHandle binds into slot 4, not by a
	 * direct call from onUserActionRequired.
	 */
	private final void $$robo$$android_app_PackageDeleteObserver_1$onUserActionRequired(Intent intent) {
		owner.onUserActionRequired(intent);
	}

	private final void $$robo$$android_app_PackageDeleteObserver_1$onPackageDeleted(String basePackageName,
			int returnCode, String msg) {
		owner.onPackageDeleted(basePackageName, returnCode, msg);
	}

	/**
	 * Empty body that the constructor call site may route to; the owner field is already assigned
	 * before that site is invoked.
	 */
	private void $$robo$$android_app_PackageDeleteObserver_1$__constructor__(PackageDeleteObserver owner) {
	}

	/**
	 * Holds the object returned by the init call site; transient so it is left out of Java
	 * serialization.
	 */
	public transient Object __robo_data__;

	@Override
	protected void $$robo$init() {
		// The null check makes initialization run at most once per instance, even if $$robo$init
		// is called again after construction.
		if (this.__robo_data__ == null) {
			this.__robo_data__ = callInit(this);
		}
	}

	@Override
	public Object $$robo$getData() {
		return this.__robo_data__;
	}

	private void __constructor__(PackageDeleteObserver owner) {
		$$robo$$android_app_PackageDeleteObserver_1$__constructor__(owner);
	}

	PackageDeleteObserver$1(PackageDeleteObserver owner) {
		// Assigning owner first means the forwarding bodies can reach it no matter what target the
		// constructor site installs.
		this.owner = owner;
		// Init must come before callConstructor so __robo_data__ is already populated when the
		// routed constructor runs.
		$$robo$init();
		callConstructor(this, owner);
	}

	@Override
	public void onUserActionRequired(Intent intent) {
		// All dispatch, including the call into the owner, is decided by the call site in slot 3.
		callOnUserActionRequired(this, intent);
	}

	@Override
	public void onPackageDeleted(String basePackageName, int returnCode, String msg) {
		callOnPackageDeleted(this, basePackageName, returnCode, msg);
	}

	/**
	 * Slot 0 caches the constructor call site; if linking throws a LinkageError, that error is
	 * stored and rethrown on every later construction.
	 */
	private static void callConstructor(PackageDeleteObserver$1 instance, PackageDeleteObserver owner) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(),
								constructorHandle(), 0),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		// invokeExact needs the target type to be exactly (PackageDeleteObserver$1,
		// PackageDeleteObserver)void, which Linkage.site checked against constructorType when
		// linking.
		try {
			((CallSite) linked.get()).getTarget().invokeExact(instance, owner);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	/**
	 * Slot 1 is shared by the constructor and both callback sites, so the bootstrap method is
	 * looked up only once for all three.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1,
						MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
						null);
			} catch (ReflectiveOperationException e) {
				linked = Linkage.keep(1, null, Linkage.failure(e));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Matches the bootstrap arguments passed by Linkage.site: lookup, name, call type, the private
	 * body's handle and the int 0.
	 */
	private static MethodType bootstrapType() {
		return MethodType.methodType(java.lang.invoke.CallSite.class, MethodHandles.Lookup.class, String.class,
				MethodType.class, MethodHandle.class, Integer.TYPE);
	}

	private static MethodType constructorType() {
		return MethodType.methodType(void.class, PackageDeleteObserver$1.class, PackageDeleteObserver.class);
	}

	/**
	 * findSpecial adds the receiver in front of superConstructorType, so the handle's type is
	 * (PackageDeleteObserver$1, PackageDeleteObserver)void, the same shape as constructorType.
	 */
	private static MethodHandle constructorHandle() {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2,
						MethodHandles.lookup().findSpecial(PackageDeleteObserver$1.class,
								"$$robo$$android_app_PackageDeleteObserver_1$__constructor__", superConstructorType(),
								PackageDeleteObserver$1.class),
						null);
			} catch (ReflectiveOperationException e) {
				linked = Linkage.keep(2, null, Linkage.failure(e));
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType superConstructorType() {
		return MethodType.methodType(void.class, PackageDeleteObserver.class);
	}

	private static void callOnUserActionRequired(PackageDeleteObserver$1 instance, Intent intent) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onUserActionRequired",
								onUserActionRequiredType(), onUserActionRequiredHandle(), 0),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(instance, intent);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodType onUserActionRequiredType() {
		return MethodType.methodType(void.class, PackageDeleteObserver$1.class, Intent.class);
	}

	/**
	 * Slot 4; the target type omits the receiver, which findSpecial adds, giving
	 * (PackageDeleteObserver$1, Intent)void to match onUserActionRequiredType.
	 */
	private static MethodHandle onUserActionRequiredHandle() {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4,
						MethodHandles.lookup().findSpecial(PackageDeleteObserver$1.class,
								"$$robo$$android_app_PackageDeleteObserver_1$onUserActionRequired",
								onUserActionRequiredTargetType(), PackageDeleteObserver$1.class),
						null);
			} catch (ReflectiveOperationException e) {
				linked = Linkage.keep(4, null, Linkage.failure(e));
			} catch (LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType onUserActionRequiredTargetType() {
		return MethodType.methodType(void.class, Intent.class);
	}

	private static void callOnPackageDeleted(PackageDeleteObserver$1 instance, String basePackageName,
			int returnCode, String msg) {
		// Slots 5 and 6 follow the same pattern as 3 and 4, with the int returnCode carried as the
		// primitive Integer.TYPE so invokeExact matches.
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(5,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onPackageDeleted",
								onPackageDeletedType(), onPackageDeletedHandle(), 0),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(5, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(instance, basePackageName, returnCode, msg);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodType onPackageDeletedType() {
		return MethodType.methodType(void.class, PackageDeleteObserver$1.class, String.class, Integer.TYPE,
				String.class);
	}

	private static MethodHandle onPackageDeletedHandle() {
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage.keep(6,
						MethodHandles.lookup().findSpecial(PackageDeleteObserver$1.class,
								"$$robo$$android_app_PackageDeleteObserver_1$onPackageDeleted",
								onPackageDeletedTargetType(), PackageDeleteObserver$1.class),
						null);
			} catch (ReflectiveOperationException e) {
				linked = Linkage.keep(6, null, Linkage.failure(e));
			} catch (LinkageError error) {
				linked = Linkage.keep(6, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType onPackageDeletedTargetType() {
		return MethodType.methodType(void.class, String.class, Integer.TYPE, String.class);
	}

	/**
	 * Slot 7 links the init site through the three-argument bootstrapInit handle in slot 8, with
	 * no body handle and no extra int.
	 */
	private static Object callInit(PackageDeleteObserver$1 instance) {
		Linkage linked = Linkage.cells.get(7);
		if (linked == null) {
			try {
				linked = Linkage.keep(7,
						Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()),
						null);
			} catch (LinkageError error) {
				linked = Linkage.keep(7, null, error);
			}
		}
		try {
			// The (Object) cast is required so the invokeExact call type returns Object, matching
			// initType.
			return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
		} catch (Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodHandle initHandle() {
		Linkage linked = Linkage.cells.get(8);
		if (linked == null) {
			try {
				linked = Linkage.keep(8,
						MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
								bootstrapInitType()),
						null);
			} catch (ReflectiveOperationException e) {
				linked = Linkage.keep(8, null, Linkage.failure(e));
			} catch (LinkageError error) {
				linked = Linkage.keep(8, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapInitType() {
		return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
	}

	private static MethodType initType() {
		return MethodType.methodType(Object.class, PackageDeleteObserver$1.class);
	}

	// Lazily linked call sites and method handles, one cell per link; a failed link keeps its error.
	private static final class Linkage {
		/**
		 * Nine slots, one per helper that caches a link: 0, 3, 5 and 7 hold call sites, and 1, 2,
		 * 4, 6 and 8 hold method handles.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int index, Object value, LinkageError error) {
			// Only the first writer wins; a thread that loses the race discards its own result and
			// returns the stored cell, so every thread sees the same site or error.
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}

		/**
		 * A failed link is permanent: every later use rethrows the same stored LinkageError
		 * instead of retrying.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... parameters) {
			// Index 2 is the MethodType, because parameters are ordered lookup, name, type and
			// then any extra bootstrap arguments.
			int callSiteIndex = 2;
			try {
				Object callSite = bootstrap.invokeWithArguments(parameters);
				if (!(callSite instanceof CallSite)) {
					throw new ClassCastException();
				}
				// Rejecting a target whose type differs from the requested type keeps the callers'
				// invokeExact calls from failing with a type mismatch.
				if (!((CallSite) callSite).getTarget().type().equals(parameters[callSiteIndex])) {
					throw new WrongMethodTypeException();
				}
				return callSite;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... parameters) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) parameters[2]).invoke(bootstrap.invokeWithArguments(parameters));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Turns a reflective lookup failure into a LinkageError that can be stored in a cell; for
		 * example, a NoSuchMethodException without a cause becomes a NoSuchMethodError with that
		 * exception as its cause.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}
			// IncompatibleClassChangeError is the fallback for any ReflectiveOperationException
			// not matched by the three checks below.
			LinkageError error = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				error = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(e.getMessage());
			}
			// Uses the exception's own cause when it has one, otherwise the exception itself, so
			// the original failure stays reachable.
			error.initCause(e.getCause() == null ? e : e.getCause());
			return error;
		}

		// Rethrows any throwable without declaring it.
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			// The declared RuntimeException return type lets callers write throw Linkage.pass(t),
			// which satisfies the compiler's flow checks even though nothing is ever returned.
			throw (T) t;
		}
	}
}
