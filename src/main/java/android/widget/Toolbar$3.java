/*
 * Click listener tied to one Toolbar: a click asks that toolbar to collapse its action view.
 * Neither construction nor onClick runs its body directly. Each goes through a CallSite built by
 * Robolectric's InvokeDynamicSupport bootstrap methods, and that site's target leads to the
 * private $$robo$$ method holding the body. Every call site, method handle and linking error is
 * made on first use and cached in a fixed slot of the static Linkage table, so each slot is linked
 * at most once for the class. Construction runs in a set order: store the toolbar, fill
 * __robo_data__ through the initializing site, then run the constructor site.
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

/**
 * Meets ShadowedObject by handing out __robo_data__ through $$robo$getData.
 */
public class Toolbar$3 implements View.OnClickListener, ShadowedObject
{
	private void __constructor__(Toolbar toolbar) {
		$$robo$$android_widget_Toolbar_3$__constructor__(toolbar);
	}
	private void $$robo$$android_widget_Toolbar_3$__constructor__(Toolbar toolbar) {
	}

	@Override
	public void onClick(View view) {
		// Every click goes through slot 3: the first click links the site and later clicks reuse
		// it. Any exception from the target, checked or not, reaches the caller unchanged.
		invokeOnClick(this, view);
	}
	private final void $$robo$$android_widget_Toolbar_3$onClick(View view) {
		// Relies on the toolbar field set by the one-argument constructor.
		toolbar.collapseActionView();
	}

	/**
	 * Per-instance data returned by the initializing call site; transient, so Java serialization
	 * skips it.
	 */
	public transient java.lang.Object __robo_data__;
	Toolbar toolbar;

	Toolbar$3(Toolbar toolbar) {
		// Assigned before init and the constructor call site run, so both already see the toolbar.
		this.toolbar = toolbar;
		$$robo$init();
		invokeConstructor(this, toolbar);
	}

	/**
	 * Only fills __robo_data__; toolbar stays null and no constructor call site runs.
	 */
	public Toolbar$3() {
		$$robo$init();
	}

	protected void $$robo$init() {
		// The null check keeps a value already set, so a second call does not run the initializing
		// site again.
		if (__robo_data__ == null)
			__robo_data__ = invokeInitializing(this);
	}
	public java.lang.Object $$robo$getData() {
		return __robo_data__;
	}

	private static void invokeConstructor(Toolbar$3 instance, Toolbar toolbar) {
		Linkage cell = Linkage.cells.get(0);
		// First use links the site by passing lookup, name, site type (Toolbar$3, Toolbar)void and
		// the target handle to the bootstrap. A LinkageError is cached in the slot too, so later
		// calls rethrow it instead of linking again.
		if ((cell == null)) {
			try {
				cell = Linkage.keep(0, Linkage.bootstrapCallSite(bootstrapHandle(), MethodHandles.lookup(),
							"__constructor__",
							constructorSiteType(), constructorHandle(), 0), null);
			} catch (LinkageError error) {
				cell = Linkage.keep(0, null, error);
			}
		}
		// invokeExact needs the target's type to be exactly (Toolbar$3, Toolbar)void;
		// bootstrapCallSite has already checked this.
		try {
			((CallSite) (cell.get())).getTarget().invokeExact(instance, toolbar);
		} catch (Throwable thrown) {
			throw Linkage.rethrow(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		Linkage cell = Linkage.cells.get(1);
		// Resolves InvokeDynamicSupport.bootstrap once into slot 1. A lookup failure becomes a
		// LinkageError that get() rethrows on every later call.
		if ((cell == null)) {
			try {
				cell = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
							"bootstrap",
							bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				cell = Linkage.keep(1, null, Linkage.toLinkageError(error));
			} catch (LinkageError error) {
				cell = Linkage.keep(1, null, error);
			}
		}
		return ((MethodHandle) (cell.get()));
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
				int.class};
		// Must match the bootstrap's signature: lookup, name, site type, target handle and an int,
		// returning a CallSite.
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType constructorSiteType() {
		Class<?>[] parameters = {Toolbar$3.class, Toolbar.class};
		return MethodType.methodType(void.class, parameters);
	}

	private static MethodHandle constructorHandle() {
		Linkage cell = Linkage.cells.get(2);
		if ((cell == null)) {
			try {
				// findSpecial with Toolbar$3 as caller binds the private body with no virtual
				// dispatch and puts the receiver first. So (Toolbar)void from constructorType
				// becomes (Toolbar$3, Toolbar)void, the constructor site type.
				cell = Linkage.keep(2, MethodHandles.lookup().findSpecial(Toolbar$3.class,
							"$$robo$$android_widget_Toolbar_3$__constructor__",
							constructorType(),
							Toolbar$3.class), null);
			} catch (ReflectiveOperationException error) {
				cell = Linkage.keep(2, null, Linkage.toLinkageError(error));
			} catch (LinkageError error) {
				cell = Linkage.keep(2, null, error);
			}
		}
		return ((MethodHandle) (cell.get()));
	}

	private static MethodType constructorType() {
		Class<?>[] parameters = {Toolbar.class};
		return MethodType.methodType(void.class, parameters);
	}

	private static void invokeOnClick(Toolbar$3 instance, View view) {
		Linkage cell = Linkage.cells.get(3);
		// Follows the invokeConstructor pattern, with slot 3 for the site and slot 4 for the
		// handle to the private onClick body.
		if ((cell == null)) {
			try {
				cell = Linkage.keep(3, Linkage.bootstrapCallSite(bootstrapHandle(), MethodHandles.lookup(),
							"onClick",
							onClickSiteType(), onClickHandle(), 0), null);
			} catch (LinkageError error) {
				cell = Linkage.keep(3, null, error);
			}
		}
		try {
			((CallSite) (cell.get())).getTarget().invokeExact(instance, view);
		} catch (Throwable thrown) {
			throw Linkage.rethrow(thrown);
		}
	}

	private static MethodType onClickSiteType() {
		Class<?>[] parameters = {Toolbar$3.class, View.class};
		return MethodType.methodType(void.class, parameters);
	}

	private static MethodHandle onClickHandle() {
		Linkage cell = Linkage.cells.get(4);
		if ((cell == null)) {
			try {
				cell = Linkage.keep(4, MethodHandles.lookup().findSpecial(Toolbar$3.class,
							"$$robo$$android_widget_Toolbar_3$onClick",
							onClickType(),
							Toolbar$3.class), null);
			} catch (ReflectiveOperationException error) {
				cell = Linkage.keep(4, null, Linkage.toLinkageError(error));
			} catch (LinkageError error) {
				cell = Linkage.keep(4, null, error);
			}
		}
		return ((MethodHandle) (cell.get()));
	}

	private static MethodType onClickType() {
		Class<?>[] parameters = {View.class};
		return MethodType.methodType(void.class, parameters);
	}

	private static java.lang.Object invokeInitializing(Toolbar$3 instance) {
		Linkage cell = Linkage.cells.get(5);
		if ((cell == null)) {
			try {
				// Uses the three-argument bootstrapInit, so no target handle is passed; the site
				// it returns must have type (Toolbar$3)Object.
				cell = Linkage.keep(5, Linkage.bootstrapCallSite(bootstrapInitHandle(), MethodHandles.lookup(),
							"initializing",
							initializingSiteType()), null);
			} catch (LinkageError error) {
				cell = Linkage.keep(5, null, error);
			}
		}
		try {
			return (java.lang.Object) ((CallSite) (cell.get())).getTarget().invokeExact(instance);
		} catch (Throwable thrown) {
			throw Linkage.rethrow(thrown);
		}
	}

	private static MethodHandle bootstrapInitHandle() {
		Linkage cell = Linkage.cells.get(6);
		if ((cell == null)) {
			try {
				cell = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
							"bootstrapInit",
							bootstrapInitType()), null);
			} catch (ReflectiveOperationException error) {
				cell = Linkage.keep(6, null, Linkage.toLinkageError(error));
			} catch (LinkageError error) {
				cell = Linkage.keep(6, null, error);
			}
		}
		return ((MethodHandle) (cell.get()));
	}

	private static MethodType bootstrapInitType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType initializingSiteType() {
		Class<?>[] parameters = {Toolbar$3.class};
		return MethodType.methodType(java.lang.Object.class, parameters);
	}

	// Holds each linked call site or handle by slot, or the error raised while linking it.
	private static final class Linkage {
		/**
		 * Slots: 0 constructor site, 1 bootstrap, 2 constructor target, 3 onClick site, 4 onClick
		 * target, 5 initializing site, 6 bootstrapInit. Each starts null and is set once.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
		final java.lang.Object value;
		final LinkageError error;

		java.lang.Object get() {
			// A slot holding an error throws that same error object on every access rather than
			// returning null.
			if (error != null) {
				throw error;
			}
			return value;
		}

		Linkage(java.lang.Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static java.lang.Object bootstrapCallSite(MethodHandle bootstrap,
												  java.lang.Object... arguments) {
			try {
				java.lang.Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				}
				// arguments[2] is the site type, since the arguments begin with lookup and name. A
				// result that is not a CallSite, or whose target has another type, raises an
				// exception that is wrapped in BootstrapMethodError. Errors from the bootstrap
				// pass through unwrapped.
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

		// Rethrows the throwable unchanged, checked or not.
		static <T extends Throwable> RuntimeException rethrow(
				Throwable thrown) throws T {
			// The unchecked cast lets a checked Throwable escape without a throws clause. Callers
			// write throw rethrow(...) so that Java's flow analysis sees the branch end.
			throw (T) thrown;
		}

		static LinkageError toLinkageError(ReflectiveOperationException thrown) {
			LinkageError error;
			// A LinkageError cause is returned as it is. Otherwise the checks below run in order
			// and the last match wins: for example, NoSuchMethodException becomes
			// NoSuchMethodError, and any other type stays IncompatibleClassChangeError.
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) (thrown.getCause());
			}
			error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) {
				error = new IllegalAccessError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(thrown.getMessage());
			}
			// The cause is the exception's own cause if it has one, else the exception itself.
			error.initCause(
					((thrown.getCause() == null) ? thrown : thrown.getCause()));
			return error;
		}

		static Linkage keep(int cell, java.lang.Object value,
							LinkageError error) {
			// compareAndSet from null means the first stored Linkage wins. A thread that lost the
			// race reads back the winner's entry, so all callers share one value or error per
			// slot.
			cells.compareAndSet(cell, null, (new Linkage(value, error)));
			return cells.get(cell);
		}

		static java.lang.Object bootstrapConstant(MethodHandle bootstrap,
												  java.lang.Object... arguments) {
			try {
				// Takes only bootstraps with at least two parameters and a Lookup first. The
				// result goes through an identity handle for arguments[2] taken as a Class, which
				// converts it to that type or fails.
				if ((bootstrap.type()
						.parameterCount() >= 2) && (bootstrap.type()
						.parameterType(0) == MethodHandles.Lookup.class)) {
					return MethodHandles.identity(((Class<?>) (arguments[2]))).invoke(
							bootstrap.invokeWithArguments(arguments));
				}
				throw new BootstrapMethodError();
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

	}

}
