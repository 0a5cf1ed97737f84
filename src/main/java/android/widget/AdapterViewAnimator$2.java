/*
 * Runnable bound to an AdapterViewAnimator that brings the animator back in line after its data
 * changes. When run, it handles the change, resets or re-shows the current child, refreshes the
 * children and requests a layout. The constructor and run do not execute their bodies directly.
 * Each dispatches through a call site built on first use from Robolectric's InvokeDynamicSupport
 * bootstrap, whose default target is a findSpecial handle on the matching private $$robo$$ method.
 * Sites, handles and linking errors are cached in static Linkage$ slots, so each is resolved once
 * per class and shared by every instance.
 */
package android.widget;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Implements ShadowedObject so Robolectric can read the per-object data through $$robo$getData.
 */
public class AdapterViewAnimator$2 implements Runnable, ShadowedObject {
	/**
	 * Holds the result of the init site. It is transient, so Java serialization skips it, and it
	 * stays null until $$robo$init stores a value.
	 */
	public transient Object __robo_data__;
	/**
	 * The owning animator whose state the run body reads and updates.
	 */
	AdapterViewAnimator this$0;

	private void $$robo$$android_widget_AdapterViewAnimator_2$__constructor__(AdapterViewAnimator animator) {
	}

	/**
	 * Private body of run, reached through runSite. After handleDataChanged, an index at or past
	 * the window size is reset. For example, with a window size of 3 and mWhichChild 3, the index
	 * becomes 0 and showOnly(0, false) runs. With mWhichChild 1, mOldItemCount 5 and getCount 4,
	 * showOnly(1, false) re-shows the same index. With equal counts and an index in range, neither
	 * call happens. refreshChildren and requestLayout run in every case.
	 */
	private final void $$robo$$android_widget_AdapterViewAnimator_2$run() {
		this$0.handleDataChanged();
		if (this$0.mWhichChild >= this$0.getWindowSize()) {
			this$0.mWhichChild = 0;
			this$0.showOnly(this$0.mWhichChild, false);
		} else if (this$0.mOldItemCount != this$0.getCount()) {
			this$0.showOnly(this$0.mWhichChild, false);
		}
		this$0.refreshChildren();
		this$0.requestLayout();
	}

	private void __constructor__(AdapterViewAnimator animator) {
		$$robo$$android_widget_AdapterViewAnimator_2$__constructor__(animator);
	}

	/**
	 * Stores the animator before any dispatch, so whatever the constructor site reaches already
	 * sees this$0 set.
	 */
	AdapterViewAnimator$2(AdapterViewAnimator animator) {
		this$0 = animator;
		$$robo$init();
		constructorSite(this, animator);
	}

	@Override
	public void run() {
		// Goes through runSite, so what executes is the linked target, by default the private body
		// above.
		runSite(this);
	}

	public AdapterViewAnimator$2() {
		$$robo$init();
	}

	/**
	 * The null check keeps existing data from being replaced on a repeat call. If the init site
	 * returns null, a later call tries again.
	 */
	protected void $$robo$init() {
		if (__robo_data__ == null) {
			__robo_data__ = initSite(this);
		}
	}

	public Object $$robo$getData() {
		return __robo_data__;
	}

	/**
	 * Slot 0. On first use, this builds the site named __constructor__ with type
	 * (AdapterViewAnimator$2, AdapterViewAnimator)void, then calls its current target. A failed
	 * link is cached, so later calls rethrow the same error without retrying.
	 */
	private static void constructorSite(AdapterViewAnimator$2 target, AdapterViewAnimator animator) {
		Linkage$ linked = Linkage$.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage$.keep(0,
						Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(),
								constructorHandle(), 0),
						null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(0, null, error);
			}
		}
		// invokeExact needs the static argument types to equal the site type exactly, which target
		// and animator do. Any Throwable from the target, checked or not, is rethrown unchanged by
		// pass.
		try {
			((CallSite) linked.get()).getTarget().invokeExact(target, animator);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	/**
	 * Slot 1. Resolves InvokeDynamicSupport.bootstrap once. A failed reflective lookup is turned
	 * into a LinkageError by failure and cached.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage$ linked = Linkage$.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage$.keep(1,
						MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage$.keep(1, null, Linkage$.failure(error));
			} catch (LinkageError error) {
				linked = Linkage$.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Matches the five values site passes: lookup, name, site type, target handle and the trailing
	 * int 0.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
				int.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType constructorSiteType() {
		Class<?>[] parameters = {AdapterViewAnimator$2.class, AdapterViewAnimator.class};
		return MethodType.methodType(void.class, parameters);
	}

	/**
	 * Slot 2. findSpecial with this class as caller binds the private method without virtual
	 * dispatch and adds the receiver as the first parameter. The handle's type therefore becomes
	 * (AdapterViewAnimator$2, AdapterViewAnimator)void, which equals constructorSiteType, so the
	 * type check in site passes.
	 */
	private static MethodHandle constructorHandle() {
		Linkage$ linked = Linkage$.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage$.keep(2,
						MethodHandles.lookup()
								.findSpecial(AdapterViewAnimator$2.class,
										"$$robo$$android_widget_AdapterViewAnimator_2$__constructor__", constructorType(),
										AdapterViewAnimator$2.class), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage$.keep(2, null, Linkage$.failure(error));
			} catch (LinkageError error) {
				linked = Linkage$.keep(2, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType constructorType() {
		Class<?>[] parameters = {AdapterViewAnimator.class};
		return MethodType.methodType(void.class, parameters);
	}

	/**
	 * Slot 3. Follows the same steps as constructorSite for run, with slot 4 supplying the target
	 * handle.
	 */
	private static void runSite(AdapterViewAnimator$2 target) {
		Linkage$ linked = Linkage$.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage$.keep(3,
						Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "run", runSiteType(), runHandle(), 0),
						null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(3, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(target);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType runSiteType() {
		Class<?>[] parameters = {AdapterViewAnimator$2.class};
		return MethodType.methodType(void.class, parameters);
	}

	private static MethodHandle runHandle() {
		Linkage$ linked = Linkage$.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage$.keep(4,
						MethodHandles.lookup()
								.findSpecial(AdapterViewAnimator$2.class, "$$robo$$android_widget_AdapterViewAnimator_2$run",
										runType(), AdapterViewAnimator$2.class), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage$.keep(4, null, Linkage$.failure(error));
			} catch (LinkageError error) {
				linked = Linkage$.keep(4, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType runType() {
		// The parameter list is empty because findSpecial adds the receiver itself, giving the
		// handle the runSiteType shape.
		Class<?>[] parameters = {};
		return MethodType.methodType(void.class, parameters);
	}

	/**
	 * Slots 5 and 6. Uses the three-argument bootstrapInit under the name initializing, and the
	 * Object the site returns becomes this object's __robo_data__.
	 */
	private static Object initSite(AdapterViewAnimator$2 target) {
		Linkage$ linked = Linkage$.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage$.keep(5,
						Linkage$.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(5, null, error);
			}
		}
		try {
			return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodHandle bootstrapInitHandle() {
		Linkage$ linked = Linkage$.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage$.keep(6,
						MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
						null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage$.keep(6, null, Linkage$.failure(error));
			} catch (LinkageError error) {
				linked = Linkage$.keep(6, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapInitType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType initType() {
		Class<?>[] parameters = {AdapterViewAnimator$2.class};
		return MethodType.methodType(Object.class, parameters);
	}

	// Caches each linked call site or handle, or the error raised while linking it, once per slot.
	private static final class Linkage$ {
		/**
		 * Seven slots, indexes 0 to 6, one for each site or handle above. A null slot means no
		 * link has been attempted yet.
		 */
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
		final Object value;
		final LinkageError error;

		Linkage$(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage$ keep(int cell, Object value, LinkageError error) {
			// compareAndSet keeps the first entry stored. A thread that loses a race gets the
			// winner's entry back, so all callers share one site or one error per slot.
			cells.compareAndSet(cell, null, new Linkage$(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				// A cached linkage error is rethrown on every call rather than returning a null
				// value.
				throw error;
			}
			return value;
		}

		/**
		 * In every call above, arguments[2] is the expected MethodType, so a site whose target
		 * type differs is rejected. Errors pass through as they are. Any other throwable,
		 * including the ClassCastException or WrongMethodTypeException raised here, is wrapped in
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Returns a LinkageError cause unchanged. Otherwise it maps the exception type to the
		 * matching error, falling back to IncompatibleClassChangeError. For example, a
		 * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
		 * exception.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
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

		/**
		 * Rethrows any Throwable without wrapping by casting it to an inferred unchecked type. It
		 * never returns; the RuntimeException return type only lets callers write throw.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
