/*
 * A comparator that orders BatterySipper objects by their mobilemspp value, highest first, with
 * its compare call and its helper constructor routed through Robolectric call sites rather than
 * called directly. Each call site and method handle is linked on first use through
 * InvokeDynamicSupport bootstrap methods and cached in one of seven Linkage cells shared by all
 * instances. The cached sites end in the private $$robo$$ methods that hold the actual logic.
 * Construction stores the helper, runs $$robo$init to fill __robo_data__ through the initializing
 * site, then runs the constructor site.
 */
package com.android.internal.os;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class BatteryStatsHelper$1 implements Comparator<BatterySipper>, ShadowedObject {

	private void __constructor__(BatteryStatsHelper helper) {
		$$robo$$com_android_internal_os_BatteryStatsHelper_1$__constructor__(helper);
	}

	@Override
	public int compare(BatterySipper lhs, BatterySipper rhs) {
		return invokeShadowSite(this, lhs, rhs);
	}

	/**
	 * Per-instance value returned by the initializing call site; transient, so Java serialization
	 * skips it.
	 */
	public transient Object __robo_data__;

	// CHECKSTYLE:OFF
	protected void $$robo$init() {
		// The null check lets $$robo$init run more than once without replacing data already set.
		if (__robo_data__ == null) {
			__robo_data__ = invokeShadowSite(this);
		}
	}
	// CHECKSTYLE:ON

	public Object $$robo$getData() {
		return __robo_data__;
	}

	private static void invokeShadowSite(BatteryStatsHelper$1 self, BatteryStatsHelper helper) {
		// Cell 0 holds the linked constructor call site; a null cell means no thread has linked it
		// yet.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				// The bootstrap receives the lookup, the name, the site type, the target handle
				// and the int 0, in the order given by _bootstrapMt.
				linked = Linkage.keep(0, Linkage.site(_bootstrapMh(), MethodHandles.lookup(), "__constructor__", _constructorMt(), _constructorMh(), 0), null);
			} catch (LinkageError e) {
				// A failed link is stored too, so every later construction throws the same error
				// instead of linking again.
				linked = Linkage.keep(0, null, e);
			}
		}
		// invokeExact needs the target type to match (BatteryStatsHelper$1, BatteryStatsHelper)
		// returning void exactly; Linkage.site has already checked this.
		try {
			((CallSite) linked.get()).getTarget().invokeExact(self, helper);
		} catch (Throwable e1) {
			// Rethrows whatever the target threw, checked or not, without wrapping it.
			throw Linkage.pass(e1);
		}
	}

	private static MethodHandle _bootstrapMh() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				// Looks up the static bootstrap method that builds the call sites for the
				// constructor and compare.
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", _bootstrapMt()), null);
			} catch (ReflectiveOperationException e) {
				// Reflective lookup failures are turned into the matching LinkageError so they can
				// be cached like other link errors.
				linked = Linkage.keep(1, null, Linkage.failure(e));
			} catch (LinkageError e) {
				linked = Linkage.keep(1, null, e);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType _bootstrapMt() {
		return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class });
	}

	private static MethodType _constructorMt() {
		return MethodType.methodType(void.class, new Class<?>[] { BatteryStatsHelper$1.class, BatteryStatsHelper.class });
	}

	private static MethodHandle _constructorMh() {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				// findSpecial with this class as caller reaches the private method directly, with
				// no virtual dispatch.
				linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(BatteryStatsHelper$1.class, "$$robo$$com_android_internal_os_BatteryStatsHelper_1$__constructor__", _constructorTargetMt(), BatteryStatsHelper$1.class), null);
			} catch (ReflectiveOperationException e) {
				linked = Linkage.keep(2, null, Linkage.failure(e));
			} catch (LinkageError e) {
				linked = Linkage.keep(2, null, e);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType _constructorTargetMt() {
		return MethodType.methodType(void.class, new Class<?>[] { BatteryStatsHelper.class });
	}

	private static int invokeShadowSite(BatteryStatsHelper$1 self, BatterySipper lhs, BatterySipper rhs) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				// Links the compare site through the same bootstrap handle as the constructor,
				// held in cell 1.
				linked = Linkage.keep(3, Linkage.site(_bootstrapMh(), MethodHandles.lookup(), "compare", _compareSiteMt(), _compareMh(), 0), null);
			} catch (LinkageError e) {
				linked = Linkage.keep(3, null, e);
			}
		}
		try {
			// The (int) cast is needed so invokeExact's call type matches the site's int-returning
			// type.
			return (int) ((CallSite) linked.get()).getTarget().invokeExact(self, lhs, rhs);
		} catch (Throwable e1) {
			throw Linkage.pass(e1);
		}
	}

	private static MethodType _compareSiteMt() {
		return MethodType.methodType(int.class, new Class<?>[] { BatteryStatsHelper$1.class, BatterySipper.class, BatterySipper.class });
	}

	private static MethodHandle _compareMh() {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(BatteryStatsHelper$1.class, "$$robo$$com_android_internal_os_BatteryStatsHelper_1$compare", _compareType(), BatteryStatsHelper$1.class), null);
			} catch (ReflectiveOperationException e) {
				linked = Linkage.keep(4, null, Linkage.failure(e));
			} catch (LinkageError e) {
				linked = Linkage.keep(4, null, e);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType _compareType() {
		return MethodType.methodType(int.class, new Class<?>[] { BatterySipper.class, BatterySipper.class });
	}

	private static Object invokeShadowSite(BatteryStatsHelper$1 self) {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				// Uses the three-argument bootstrapInit handle, with no target handle and no int
				// argument.
				linked = Linkage.keep(5, Linkage.site(_initializingMh(), MethodHandles.lookup(), "initializing", _initializingMt()), null);
			} catch (LinkageError e) {
				linked = Linkage.keep(5, null, e);
			}
		}
		try {
			// The (Object) cast keeps the call type equal to _initializingMt for invokeExact.
			return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
		} catch (Throwable e1) {
			throw Linkage.pass(e1);
		}
	}

	private static MethodHandle _initializingMh() {
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", _bootstrapInitMt()), null);
			} catch (ReflectiveOperationException e) {
				linked = Linkage.keep(6, null, Linkage.failure(e));
			} catch (LinkageError e) {
				linked = Linkage.keep(6, null, e);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType _bootstrapInitMt() {
		return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
	}

	private static MethodType _initializingMt() {
		return MethodType.methodType(Object.class, new Class<?>[] { BatteryStatsHelper$1.class });
	}

	/**
	 * Leaves helper null; only the per-instance data is set up.
	 */
	public BatteryStatsHelper$1() {
		$$robo$init();
	}

	BatteryStatsHelper$1(BatteryStatsHelper helper) {
		// helper is assigned before $$robo$init and the constructor site run, so both already see
		// it.
		this.helper = helper;
		$$robo$init();
		invokeShadowSite(this, helper);
	}

	BatteryStatsHelper helper;

	/**
	 * The constructor's own body is empty, so the constructor site adds no work beyond what the
	 * bootstrap target does.
	 */
	private void $$robo$$com_android_internal_os_BatteryStatsHelper_1$__constructor__(BatteryStatsHelper helper) {
	}

	private final int $$robo$$com_android_internal_os_BatteryStatsHelper_1$compare(BatterySipper lhs, BatterySipper rhs) {
		// Arguments are swapped to sort in descending order: lhs 2.0 and rhs 5.0 give
		// Double.compare(5.0, 2.0) = 1, so lhs goes after rhs. Double.compare treats NaN as the
		// largest value, so NaN entries come first here, and 0.0 comes before -0.0.
		return Double.compare(rhs.mobilemspp, lhs.mobilemspp);
	}

	/** Lazily linked call sites and method handles, one cell per index; a link failure is cached and rethrown. */
	private static final class Linkage {
		/**
		 * Indices 0, 3 and 5 hold call sites; 1, 2, 4 and 6 hold method handles.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			// compareAndSet keeps the first stored result when threads race, and the read that
			// follows returns that winner, which may come from another thread.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				// Throwing the cached error on each get means a failed link is never retried.
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				// arguments[2] is the requested site type; a site whose target type differs is
				// rejected, and the resulting exception is wrapped as a BootstrapMethodError
				// below.
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error e1) {
				// Errors, including LinkageErrors from the bootstrap, pass through unwrapped.
				throw e1;
			} catch (Throwable e1) {
				throw new BootstrapMethodError(e1);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error e1) {
				throw e1;
			} catch (Throwable e1) {
				throw new BootstrapMethodError(e1);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
			// A LinkageError cause is returned as it is; otherwise, for example, a
			// NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
			// exception.
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) {
				error = new IllegalAccessError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(thrown.getMessage());
			}
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		// Rethrows any throwable unchecked.
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			// The declared RuntimeException return type lets callers write throw Linkage.pass(e);
			// the method itself never returns.
			throw (T) thrown;
		}
	}

}
