/*
 * Handles clicks on a day picker's previous and next buttons by moving its view pager one page
 * back or forward, animating only while accessibility is off. The constructor and onClick do not
 * run this logic directly: each calls a static helper that links a CallSite through Robolectric's
 * InvokeDynamicSupport bootstrap and invokes that site's target, which may dispatch to the private
 * $$robo$$ method holding the behavior. Linked sites, handles and any linkage failure are cached
 * in the shared Linkage cell array, one fixed slot per target. Per-instance data comes from
 * $$robo$init, which both constructors call.
 */
package android.widget;

import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/** Moves the view pager to the previous or next page when a navigation button is clicked. */
public class DayPickerView$3 implements View.OnClickListener, ShadowedObject {

	/**
	 * Holds the object returned by the init call site; it is set only while null and is read back
	 * through $$robo$getData.
	 */
	public transient java.lang.Object __robo_data__;


	/**
	 * Compares the clicked view by identity with the owner's two buttons. The previous button
	 * gives -1, the next button gives +1, and any other view returns without touching the pager.
	 * For example, a click on next while on page 4 asks for page 5.
	 */
	private final void $$robo$$android_widget_DayPickerView_3$onClick(final View view) {
		final int direction;
		if (view == owner.mPrevButton) {
			direction = -1;
		} else if (view == owner.mNextButton) {
			direction = 1;
		} else {
			return;
		}

		// While the accessibility manager reports enabled, animation is turned off and the page
		// switch is immediate.
		final boolean animate = !owner.mAccessibilityManager.isEnabled();
		final int nextItem = owner.mViewPager.getCurrentItem() + direction;
		owner.mViewPager.setCurrentItem(nextItem, animate);
	}

	/**
	 * The day picker whose buttons, pager and accessibility manager this listener reads. The
	 * one-argument constructor sets it before any dispatch.
	 */
	DayPickerView owner;

	private void $$robo$$android_widget_DayPickerView_3$__constructor__(DayPickerView owner) {
	}

	private void __constructor__(DayPickerView owner) {
		$$robo$$android_widget_DayPickerView_3$__constructor__(owner);
	}

	/**
	 * Assigns owner before init and before dispatch, so the constructor call site already sees the
	 * owner.
	 */
	DayPickerView$3(final DayPickerView dayPickerView) {
		owner = dayPickerView;
		$$robo$init();
		
		constructor(this, dayPickerView);
	}

	/**
	 * Delegates to the static onClick helper, whose linked call site receives this listener and
	 * the clicked view.
	 */
	@Override
	public void onClick(final android.view.View view) {
		
		onClick(this, view);
	}

	public DayPickerView$3() {
		$$robo$init();
		
	}

	/**
	 * Fetches the per-instance data only once; a later call keeps the value already stored.
	 */
	protected void $$robo$init() {
		if ((__robo_data__ == null)) {
			__robo_data__ = $$bridge$init(this);
		}
	}

	public java.lang.Object $$robo$getData() {
		return __robo_data__;
	}

	/**
	 * Slot 0 caches the constructor call site. A LinkageError during linking is stored in that
	 * slot, so later calls rethrow the same error from get instead of linking again.
	 */
	final private static void constructor(final DayPickerView$3 shadowedObject, final DayPickerView dayPickerView) {
		Linkage linkage = Linkage.cells.get(0);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(0, null, e);
			}
		}
		try {
			((CallSite) linkage.get()).getTarget().invokeExact(shadowedObject, dayPickerView);
		} catch (java.lang.Throwable e) {
			// Linkage.pass rethrows the throwable unchanged, checked or not, so callers see the
			// target's own exception.
			throw Linkage.pass(e);
		}
	}

	/**
	 * Slot 1 caches the handle to InvokeDynamicSupport.bootstrap, which the constructor and
	 * onClick sites share.
	 */
	final private static java.lang.invoke.MethodHandle bootstrapHandle() {
		Linkage linkage = Linkage.cells.get(1);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
			} catch (java.lang.ReflectiveOperationException e) {
				// Converts a reflective lookup failure into the matching LinkageError before
				// caching it.
				linkage = Linkage.keep(1, null, Linkage.failure(e));
			} catch (LinkageError e) {
				linkage = Linkage.keep(1, null, e);
			}
		}
		return (java.lang.invoke.MethodHandle) linkage.get();
	}

	final private static java.lang.invoke.MethodType bootstrapType() {
		// The bootstrap takes a lookup, a name, the site type, a target handle and an int; both
		// sites pass 0 for the int.
		return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});
	}

	final private static java.lang.invoke.MethodType constructorType() {
		return MethodType.methodType(void.class, new Class<?>[] {DayPickerView$3.class, DayPickerView.class});
	}

	final private static java.lang.invoke.MethodHandle constructorHandle() {
		Linkage linkage = Linkage.cells.get(2);
		if (linkage == null) {
			try {
				// findSpecial binds the private constructor body without virtual dispatch and
				// takes the receiver as its first parameter. That is why constructorType lists
				// DayPickerView$3 before DayPickerView.
				linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(DayPickerView$3.class, "$$robo$$android_widget_DayPickerView_3$__constructor__", constructorImplType(), DayPickerView$3.class), null);
			} catch (java.lang.ReflectiveOperationException e) {
				linkage = Linkage.keep(2, null, Linkage.failure(e));
			} catch (LinkageError e) {
				linkage = Linkage.keep(2, null, e);
			}
		}
		return (java.lang.invoke.MethodHandle) linkage.get();
	}

	final private static java.lang.invoke.MethodType constructorImplType() {
		return MethodType.methodType(void.class, new Class<?>[] {DayPickerView.class});
	}

	/**
	 * Follows the same pattern as constructor, with slot 3 for the site and slot 4 for its target
	 * handle.
	 */
	final private static void onClick(final DayPickerView$3 shadowedObject, final android.view.View view) {
		Linkage linkage = Linkage.cells.get(3);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onClick", onClickType(), onClickHandle(), 0), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(3, null, e);
			}
		}
		try {
			((CallSite) linkage.get()).getTarget().invokeExact(shadowedObject, view);
		} catch (java.lang.Throwable e) {
			throw Linkage.pass(e);
		}
	}

	final private static java.lang.invoke.MethodType onClickType() {
		return MethodType.methodType(void.class, new Class<?>[] {DayPickerView$3.class, View.class});
	}

	final private static java.lang.invoke.MethodHandle onClickHandle() {
		Linkage linkage = Linkage.cells.get(4);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(DayPickerView$3.class, "$$robo$$android_widget_DayPickerView_3$onClick", onClickImplType(), DayPickerView$3.class), null);
			} catch (java.lang.ReflectiveOperationException e) {
				linkage = Linkage.keep(4, null, Linkage.failure(e));
			} catch (LinkageError e) {
				linkage = Linkage.keep(4, null, e);
			}
		}
		return (java.lang.invoke.MethodHandle) linkage.get();
	}

	final private static java.lang.invoke.MethodType onClickImplType() {
		return MethodType.methodType(void.class, new Class<?>[] {View.class});
	}

	/**
	 * Slot 5 links the init site through bootstrapInit without a target handle, and the site's
	 * result becomes __robo_data__.
	 */
	final private static java.lang.Object $$bridge$init(final DayPickerView$3 shadowedObject) {
		Linkage linkage = Linkage.cells.get(5);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
			} catch (LinkageError e) {
				linkage = Linkage.keep(5, null, e);
			}
		}
		try {
			return (java.lang.Object) ((CallSite) linkage.get()).getTarget().invokeExact(shadowedObject);
		} catch (java.lang.Throwable e) {
			throw Linkage.pass(e);
		}
	}

	final private static java.lang.invoke.MethodHandle initHandle() {
		Linkage linkage = Linkage.cells.get(6);
		if (linkage == null) {
			try {
				linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
			} catch (java.lang.ReflectiveOperationException e) {
				linkage = Linkage.keep(6, null, Linkage.failure(e));
			} catch (LinkageError e) {
				linkage = Linkage.keep(6, null, e);
			}
		}
		return (java.lang.invoke.MethodHandle) linkage.get();
	}

	final private static java.lang.invoke.MethodType initBootstrapType() {
		return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
	}

	final private static java.lang.invoke.MethodType initType() {
		return MethodType.methodType(java.lang.Object.class, new Class<?>[] {DayPickerView$3.class});
	}

	/** Lazily resolved call sites and method handles, cached once per slot together with any linkage failure. */
	private static final class Linkage {

		/**
		 * Holds seven slots, indices 0 to 6, and keep fills each slot at most once.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
		final java.lang.Object value;
		final LinkageError error;

		Linkage(final java.lang.Object o, final LinkageError e) {
			value = o;
			error = e;
		}

		static Linkage keep(final int n, final java.lang.Object value, final LinkageError e) {
			// compareAndSet lets only the first writer win. A racing thread discards its own
			// result and returns the stored one, so every caller uses the same site or error.
			cells.compareAndSet(n, null, new Linkage(value, e));
			return cells.get(n);
		}

		/**
		 * Rethrows a cached linkage failure on every use instead of retrying the link.
		 */
		java.lang.Object get() {
			if ((error != null)) {
				throw error;
			} else {
				return value;
			}
		}

		static java.lang.Object constant(final java.lang.invoke.MethodHandle methodHandle, final java.lang.Object... args) {
			try {
				// Rejects handles with fewer than two parameters or with a first parameter that is
				// not a Lookup. Otherwise it invokes the handle with args and passes the result
				// through an identity of the class in args[2], which checks the result against
				// that type.
				if (((methodHandle.type().parameterCount() < 2) || (methodHandle.type().parameterType(0) != MethodHandles.Lookup.class))) {
					throw new BootstrapMethodError();
				} else {
					return MethodHandles.identity((Class<?>) args[2]).invoke(methodHandle.invokeWithArguments(args));
				}
			} catch (java.lang.Error e) {
				throw e;
			} catch (java.lang.Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * Invokes the bootstrap with args, where args[2] is the requested MethodType. The result
		 * must be a CallSite whose target type equals that type; otherwise the ClassCastException
		 * or WrongMethodTypeException is wrapped in a BootstrapMethodError.
		 */
		static java.lang.Object site(final java.lang.invoke.MethodHandle methodHandle, final java.lang.Object... args) {
			try {
				final java.lang.Object result = methodHandle.invokeWithArguments(args);
				if (!((result instanceof CallSite))) {
					throw new ClassCastException();
				} else if (!((CallSite) result).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			} catch (java.lang.Error e) {
				throw e;
			} catch (java.lang.Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * Returns a cause that is already a LinkageError as it is. Otherwise the exception type
		 * selects IllegalAccessError, NoSuchMethodError, NoSuchFieldError or, by default,
		 * IncompatibleClassChangeError, with the cause attached.
		 */
		static LinkageError failure(final java.lang.ReflectiveOperationException e) {
			if ((e.getCause() instanceof LinkageError)) {
				return (LinkageError) e.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(e.getMessage());
			if ((e instanceof IllegalAccessException)) {
				error = new IllegalAccessError(e.getMessage());
			}
			if ((e instanceof NoSuchMethodException)) {
				error = new NoSuchMethodError(e.getMessage());
			}
			if ((e instanceof NoSuchFieldException)) {
				error = new NoSuchFieldError(e.getMessage());
			}
			error.initCause(((e.getCause() == null) ? e : e.getCause()));
			return error;
		}

		/**
		 * The unchecked cast to T erases to Throwable, so checked exceptions escape without
		 * wrapping, and the method never returns normally.
		 */
		static <T extends java.lang.Throwable> RuntimeException pass(final java.lang.Throwable t) throws T {
			throw (T) t;
		}
	}
}
