/*
 * Parcelable.Creator for Toolbar.SavedState: createFromParcel builds a SavedState from a Parcel,
 * and newArray allocates a typed array of null entries. Construction and both creator methods run
 * through CallSites linked by Robolectric's InvokeDynamicSupport bootstrap methods, whose targets
 * reach the private $$robo$$ bodies. The static Linkage table caches each site, handle or linking
 * failure in one of nine slots, filled on first use and never replaced. A new instance first fills
 * __robo_data__ through the initializing site, then runs the constructor site.
 */
package android.widget;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Error Prone's DoNotMock marks this type as one not to mock; its message lists what to use
 * instead.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class Toolbar$SavedState$1 implements Parcelable.Creator<Toolbar.SavedState>, ShadowedObject
{
	private void __constructor__() {
		$$robo$$android_widget_Toolbar_SavedState_1$__constructor__();
	}
	private void $$robo$$android_widget_Toolbar_SavedState_1$__constructor__() {
	}

	@Override
	public Toolbar.SavedState createFromParcel(
			Parcel parcel) {
		// Routed through the site in slot 3, so the result is whatever that site's target returns,
		// typed as Toolbar.SavedState.
		return invokeCreateFromParcel(this, parcel);
	}
	private final Toolbar.SavedState $$robo$$android_widget_Toolbar_SavedState_1$createFromParcel(
			Parcel source) {
		// All reading of the parcel happens in the SavedState(Parcel) constructor; this body adds
		// nothing around it.
		return new Toolbar.SavedState(source);
	}

	@Override
	public Toolbar.SavedState[] newArray(int size) {
		// Routed through the site in slot 5, with its target handle in slot 6.
		return invokeNewArray(this, size);
	}
	private final Toolbar.SavedState[] $$robo$$android_widget_Toolbar_SavedState_1$newArray(
			int size) {
		// Elements start as null; for example, newArray(3) gives three null entries. A negative
		// size throws NegativeArraySizeException.
		return new Toolbar.SavedState[size];
	}

	/**
	 * Per-instance data from the initializing site; transient, so Java serialization skips it.
	 */
	public transient java.lang.Object __robo_data__;

	Toolbar$SavedState$1() {
		// Init runs before the constructor site, so __robo_data__ is already set when that target
		// runs.
		$$robo$init();
		invokeConstructor(this);
	}

	protected void $$robo$init() {
		// The null check keeps a value already set, so repeated calls do not relink or rerun the
		// initializing site.
		if (__robo_data__ == null)
			__robo_data__ = invokeInitializing(this);
	}
	public java.lang.Object $$robo$getData() {
		return __robo_data__;
	}

	private static void invokeConstructor(Toolbar$SavedState$1 instance) {
		Linkage cell = Linkage.cells.get(0);
		// The site type (Toolbar$SavedState$1)void holds only the receiver, because the private
		// body takes no arguments. A linking failure is cached, so every later construction
		// rethrows it.
		if ((cell == null)) {
			try {
				cell = Linkage.keep(0, Linkage.bootstrapCallSite(bootstrapHandle(), MethodHandles.lookup(),
							"__constructor__",
							constructorSiteType(), constructorHandle(), 0), null);
			} catch (LinkageError error) {
				cell = Linkage.keep(0, null, error);
			}
		}
		try {
			((CallSite) (cell.get())).getTarget().invokeExact(instance);
		} catch (Throwable thrown) {
			throw Linkage.rethrow(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		Linkage cell = Linkage.cells.get(1);
		// Shared by the constructor, createFromParcel and newArray sites, so one lookup of
		// InvokeDynamicSupport.bootstrap in slot 1 serves all three.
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
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType constructorSiteType() {
		Class<?>[] parameters = {Toolbar$SavedState$1.class};
		return MethodType.methodType(void.class, parameters);
	}

	private static MethodHandle constructorHandle() {
		Linkage cell = Linkage.cells.get(2);
		if ((cell == null)) {
			try {
				// The empty parameter list from constructorType plus the receiver that findSpecial
				// puts first gives (Toolbar$SavedState$1)void, matching constructorSiteType.
				cell = Linkage.keep(2, MethodHandles.lookup().findSpecial(Toolbar$SavedState$1.class,
							"$$robo$$android_widget_Toolbar_SavedState_1$__constructor__",
							constructorType(),
							Toolbar$SavedState$1.class), null);
			} catch (ReflectiveOperationException error) {
				cell = Linkage.keep(2, null, Linkage.toLinkageError(error));
			} catch (LinkageError error) {
				cell = Linkage.keep(2, null, error);
			}
		}
		return ((MethodHandle) (cell.get()));
	}

	private static MethodType constructorType() {
		Class<?>[] parameters = {};
		return MethodType.methodType(void.class, parameters);
	}

	private static Toolbar.SavedState invokeCreateFromParcel(
			Toolbar$SavedState$1 instance, Parcel parcel) {
		Linkage cell = Linkage.cells.get(3);
		// Links on first call: slot 3 gets the site, and its target handle is resolved into slot 4
		// along the way.
		if ((cell == null)) {
			try {
				cell = Linkage.keep(3, Linkage.bootstrapCallSite(bootstrapHandle(), MethodHandles.lookup(),
							"createFromParcel",
							createFromParcelSiteType(), createFromParcelHandle(), 0), null);
			} catch (LinkageError error) {
				cell = Linkage.keep(3, null, error);
			}
		}
		try {
			// The cast is part of the invokeExact call shape: it sets the expected return type so
			// the call matches (Toolbar$SavedState$1, Parcel)SavedState exactly.
			return (Toolbar.SavedState) ((CallSite) (cell.get())).getTarget().invokeExact(instance, parcel);
		} catch (Throwable thrown) {
			throw Linkage.rethrow(thrown);
		}
	}

	private static MethodType createFromParcelSiteType() {
		Class<?>[] parameters = {Toolbar$SavedState$1.class, Parcel.class};
		return MethodType.methodType(Toolbar.SavedState.class, parameters);
	}

	private static MethodHandle createFromParcelHandle() {
		Linkage cell = Linkage.cells.get(4);
		if ((cell == null)) {
			try {
				cell = Linkage.keep(4, MethodHandles.lookup().findSpecial(Toolbar$SavedState$1.class,
							"$$robo$$android_widget_Toolbar_SavedState_1$createFromParcel",
							createFromParcelType(),
							Toolbar$SavedState$1.class), null);
			} catch (ReflectiveOperationException error) {
				cell = Linkage.keep(4, null, Linkage.toLinkageError(error));
			} catch (LinkageError error) {
				cell = Linkage.keep(4, null, error);
			}
		}
		return ((MethodHandle) (cell.get()));
	}

	private static MethodType createFromParcelType() {
		Class<?>[] parameters = {Parcel.class};
		return MethodType.methodType(Toolbar.SavedState.class, parameters);
	}

	private static Toolbar.SavedState[] invokeNewArray(
			Toolbar$SavedState$1 instance, int size) {
		Linkage cell = Linkage.cells.get(5);
		// Same linking as createFromParcel, using slot 5 for the site and slot 6 for the handle.
		if ((cell == null)) {
			try {
				cell = Linkage.keep(5, Linkage.bootstrapCallSite(bootstrapHandle(), MethodHandles.lookup(),
							"newArray",
							newArraySiteType(), newArrayHandle(), 0), null);
			} catch (LinkageError error) {
				cell = Linkage.keep(5, null, error);
			}
		}
		try {
			// The int stays primitive in the site type, so the size is passed without boxing. Any
			// exception from the target, such as NegativeArraySizeException, reaches the caller
			// through rethrow unchanged.
			return (Toolbar.SavedState[]) ((CallSite) (cell.get())).getTarget().invokeExact(instance, size);
		} catch (Throwable thrown) {
			throw Linkage.rethrow(thrown);
		}
	}

	private static MethodType newArraySiteType() {
		Class<?>[] parameters = {Toolbar$SavedState$1.class, int.class};
		return MethodType.methodType(Toolbar.SavedState[].class, parameters);
	}

	private static MethodHandle newArrayHandle() {
		Linkage cell = Linkage.cells.get(6);
		if ((cell == null)) {
			try {
				cell = Linkage.keep(6, MethodHandles.lookup().findSpecial(Toolbar$SavedState$1.class,
							"$$robo$$android_widget_Toolbar_SavedState_1$newArray",
							newArrayType(),
							Toolbar$SavedState$1.class), null);
			} catch (ReflectiveOperationException error) {
				cell = Linkage.keep(6, null, Linkage.toLinkageError(error));
			} catch (LinkageError error) {
				cell = Linkage.keep(6, null, error);
			}
		}
		return ((MethodHandle) (cell.get()));
	}

	private static MethodType newArrayType() {
		Class<?>[] parameters = {int.class};
		return MethodType.methodType(Toolbar.SavedState[].class, parameters);
	}

	private static java.lang.Object invokeInitializing(Toolbar$SavedState$1 instance) {
		Linkage cell = Linkage.cells.get(7);
		// Slot 7 holds this site. It is bootstrapped by bootstrapInit from slot 8 with only
		// lookup, name and type, so no target handle is involved.
		if ((cell == null)) {
			try {
				cell = Linkage.keep(7, Linkage.bootstrapCallSite(bootstrapInitHandle(), MethodHandles.lookup(),
							"initializing",
							initializingSiteType()), null);
			} catch (LinkageError error) {
				cell = Linkage.keep(7, null, error);
			}
		}
		try {
			return (java.lang.Object) ((CallSite) (cell.get())).getTarget().invokeExact(instance);
		} catch (Throwable thrown) {
			throw Linkage.rethrow(thrown);
		}
	}

	private static MethodHandle bootstrapInitHandle() {
		Linkage cell = Linkage.cells.get(8);
		if ((cell == null)) {
			try {
				cell = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
							"bootstrapInit",
							bootstrapInitType()), null);
			} catch (ReflectiveOperationException error) {
				cell = Linkage.keep(8, null, Linkage.toLinkageError(error));
			} catch (LinkageError error) {
				cell = Linkage.keep(8, null, error);
			}
		}
		return ((MethodHandle) (cell.get()));
	}

	private static MethodType bootstrapInitType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType initializingSiteType() {
		Class<?>[] parameters = {Toolbar$SavedState$1.class};
		return MethodType.methodType(java.lang.Object.class, parameters);
	}

	// Holds each linked call site or handle by slot, or the error raised while linking it.
	private static final class Linkage {
		/**
		 * Slots: 0 constructor site, 1 bootstrap, 2 constructor target, 3 createFromParcel site, 4
		 * its target, 5 newArray site, 6 its target, 7 initializing site, 8 bootstrapInit.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
		final java.lang.Object value;
		final LinkageError error;

		java.lang.Object get() {
			// An entry holding a linking error throws that same error on every use, never a null
			// value.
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
				// For the newArray site the arguments are lookup, "newArray",
				// (Toolbar$SavedState$1, int)SavedState[], the handle and an int. So arguments[2]
				// is the type the returned target must equal exactly.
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
			// T is inferred at each call as an unchecked type, so no throws clause is forced on
			// callers; the RuntimeException return type exists only so callers can write throw
			// rethrow(...).
			throw (T) thrown;
		}

		static LinkageError toLinkageError(ReflectiveOperationException thrown) {
			LinkageError error;
			// Example: an IllegalAccessException with no cause becomes an IllegalAccessError with
			// the same message and that exception as its cause.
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
			error.initCause(
					((thrown.getCause() == null) ? thrown : thrown.getCause()));
			return error;
		}

		static Linkage keep(int cell, java.lang.Object value,
							LinkageError error) {
			// A slot once set is never overwritten: a failed compareAndSet leaves the earlier
			// entry, which the next line then returns.
			cells.compareAndSet(cell, null, (new Linkage(value, error)));
			return cells.get(cell);
		}

		static java.lang.Object bootstrapConstant(MethodHandle bootstrap,
												  java.lang.Object... arguments) {
			try {
				// Any bootstrap with fewer than two parameters, or without a Lookup first, gets a
				// BootstrapMethodError. Failures other than Errors are wrapped the same way.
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
