/*
 * Parcelable.Creator for AdapterViewAnimator.SavedState. createFromParcel builds a state by
 * calling the SavedState(Parcel, null) constructor, and newArray allocates an array of the
 * requested size. The constructor and both creator methods do not run their bodies directly. Each
 * dispatches through a call site linked on first use from InvokeDynamicSupport's bootstrap, whose
 * default target is a findSpecial handle on the private $$robo$$ method of the same name. Sites,
 * handles and linking errors sit in nine static Linkage$ slots, so linking happens once per class
 * and every instance shares the result.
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
 * Error Prone's DoNotMock check reads this message and shows it when a test tries to mock the
 * type.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class AdapterViewAnimator$SavedState$1 implements Parcelable.Creator<AdapterViewAnimator.SavedState>,
		ShadowedObject {
	/**
	 * Per-object data from the init site. It is transient and stays null until $$robo$init fills
	 * it.
	 */
	public transient Object __robo_data__;

	/**
	 * Default target of the constructor site. Its body is empty.
	 */
	private void $$robo$$android_widget_AdapterViewAnimator_SavedState_1$__constructor__() {
	}

	/**
	 * Passes null as the second SavedState constructor argument, so createFromParcel(p) yields new
	 * SavedState(p, null).
	 */
	private final AdapterViewAnimator.SavedState $$robo$$android_widget_AdapterViewAnimator_SavedState_1$createFromParcel(Parcel source) {
		return new AdapterViewAnimator.SavedState(source, null);
	}

	/**
	 * Elements start as null, so newArray(3) gives three null entries. A negative size throws
	 * NegativeArraySizeException, as the language requires.
	 */
	private final AdapterViewAnimator.SavedState[] $$robo$$android_widget_AdapterViewAnimator_SavedState_1$newArray(int size) {
		return new AdapterViewAnimator.SavedState[size];
	}

	private void __constructor__() {
		$$robo$$android_widget_AdapterViewAnimator_SavedState_1$__constructor__();
	}

	/**
	 * Fills __robo_data__ first, then dispatches the constructor site with the receiver as its
	 * only argument.
	 */
	AdapterViewAnimator$SavedState$1() {
		$$robo$init();
		constructorSite(this);
	}

	@Override
	public AdapterViewAnimator.SavedState createFromParcel(Parcel source) {
		// The result is whatever the linked target returns, by default the private body that
		// builds from the parcel.
		return createFromParcelSite(this, source);
	}

	@Override
	public AdapterViewAnimator.SavedState[] newArray(int size) {
		// The size passes through newArraySite unchanged, as an int.
		return newArraySite(this, size);
	}

	protected void $$robo$init() {
		// Skips initSite once data is set. A null result from the site leaves the field null, so
		// the next call runs the site again.
		if (__robo_data__ == null) {
			__robo_data__ = initSite(this);
		}
	}

	/**
	 * Returns the object stored by $$robo$init. It can be null if that call has not stored a value
	 * yet.
	 */
	public Object $$robo$getData() {
		return __robo_data__;
	}

	/**
	 * Slot 0. The site type (AdapterViewAnimator$SavedState$1)void holds only the receiver,
	 * because the private constructor body takes no parameters. A failed link is cached, so every
	 * later construction rethrows it.
	 */
	private static void constructorSite(AdapterViewAnimator$SavedState$1 target) {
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
		try {
			((CallSite) linked.get()).getTarget().invokeExact(target);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	/**
	 * Slot 1. The bootstrap handle is looked up once and reused by all three non-init sites.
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
	 * Five parameters match what site passes: lookup, name, site type, target handle and the
	 * trailing int 0.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
				int.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType constructorSiteType() {
		Class<?>[] parameters = {AdapterViewAnimator$SavedState$1.class};
		return MethodType.methodType(void.class, parameters);
	}

	/**
	 * Slot 2. findSpecial adds the receiver to the empty constructorType, producing the
	 * receiver-only type that constructorSiteType expects.
	 */
	private static MethodHandle constructorHandle() {
		Linkage$ linked = Linkage$.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage$.keep(2,
						MethodHandles.lookup()
								.findSpecial(AdapterViewAnimator$SavedState$1.class,
										"$$robo$$android_widget_AdapterViewAnimator_SavedState_1$__constructor__",
										constructorType(), AdapterViewAnimator$SavedState$1.class), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage$.keep(2, null, Linkage$.failure(error));
			} catch (LinkageError error) {
				linked = Linkage$.keep(2, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType constructorType() {
		Class<?>[] parameters = {};
		return MethodType.methodType(void.class, parameters);
	}

	/**
	 * Slots 3 and 4. The cast keeps the call's return type equal to the site's SavedState return
	 * type, as invokeExact demands. A target with a different type never gets here, because site
	 * rejects it while linking.
	 */
	private static AdapterViewAnimator.SavedState createFromParcelSite(AdapterViewAnimator$SavedState$1 target,
			Parcel source) {
		Linkage$ linked = Linkage$.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage$.keep(3,
						Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel",
								createFromParcelSiteType(), createFromParcelHandle(), 0),
						null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(3, null, error);
			}
		}
		try {
			// The cast is to SavedState rather than Object because invokeExact compares the
			// declared return type too.
			return (AdapterViewAnimator.SavedState) ((CallSite) linked.get()).getTarget().invokeExact(target, source);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType createFromParcelSiteType() {
		Class<?>[] parameters = {AdapterViewAnimator$SavedState$1.class, Parcel.class};
		return MethodType.methodType(AdapterViewAnimator.SavedState.class, parameters);
	}

	/**
	 * findSpecial turns the one-parameter createFromParcelType into
	 * (AdapterViewAnimator$SavedState$1, Parcel)SavedState, which is the type in
	 * createFromParcelSiteType.
	 */
	private static MethodHandle createFromParcelHandle() {
		Linkage$ linked = Linkage$.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage$.keep(4,
						MethodHandles.lookup()
								.findSpecial(AdapterViewAnimator$SavedState$1.class,
										"$$robo$$android_widget_AdapterViewAnimator_SavedState_1$createFromParcel",
										createFromParcelType(), AdapterViewAnimator$SavedState$1.class), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage$.keep(4, null, Linkage$.failure(error));
			} catch (LinkageError error) {
				linked = Linkage$.keep(4, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType createFromParcelType() {
		Class<?>[] parameters = {Parcel.class};
		return MethodType.methodType(AdapterViewAnimator.SavedState.class, parameters);
	}

	/**
	 * Slots 5 and 6. The size stays an unboxed int, because the site type declares int and
	 * invokeExact allows no boxing.
	 */
	private static AdapterViewAnimator.SavedState[] newArraySite(AdapterViewAnimator$SavedState$1 target, int size) {
		Linkage$ linked = Linkage$.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage$.keep(5,
						Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(),
								newArrayHandle(), 0),
						null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(5, null, error);
			}
		}
		try {
			return (AdapterViewAnimator.SavedState[]) ((CallSite) linked.get()).getTarget().invokeExact(target, size);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodType newArraySiteType() {
		Class<?>[] parameters = {AdapterViewAnimator$SavedState$1.class, int.class};
		return MethodType.methodType(AdapterViewAnimator.SavedState[].class, parameters);
	}

	/**
	 * Slot 6. This is the private newArray body bound to this class, with the receiver added as
	 * the first parameter.
	 */
	private static MethodHandle newArrayHandle() {
		Linkage$ linked = Linkage$.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage$.keep(6,
						MethodHandles.lookup()
								.findSpecial(AdapterViewAnimator$SavedState$1.class,
										"$$robo$$android_widget_AdapterViewAnimator_SavedState_1$newArray", newArrayType(),
										AdapterViewAnimator$SavedState$1.class), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage$.keep(6, null, Linkage$.failure(error));
			} catch (LinkageError error) {
				linked = Linkage$.keep(6, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType newArrayType() {
		Class<?>[] parameters = {int.class};
		return MethodType.methodType(AdapterViewAnimator.SavedState[].class, parameters);
	}

	/**
	 * Slots 7 and 8. The init site uses bootstrapInit under the name initializing and returns the
	 * Object that becomes __robo_data__.
	 */
	private static Object initSite(AdapterViewAnimator$SavedState$1 target) {
		Linkage$ linked = Linkage$.cells.get(7);
		if (linked == null) {
			try {
				linked = Linkage$.keep(7,
						Linkage$.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
			} catch (LinkageError error) {
				linked = Linkage$.keep(7, null, error);
			}
		}
		try {
			return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
		} catch (Throwable thrown) {
			throw Linkage$.pass(thrown);
		}
	}

	private static MethodHandle bootstrapInitHandle() {
		// Slot 8. Unlike bootstrapHandle, this resolves the three-argument bootstrapInit.
		Linkage$ linked = Linkage$.cells.get(8);
		if (linked == null) {
			try {
				linked = Linkage$.keep(8,
						MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
						null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage$.keep(8, null, Linkage$.failure(error));
			} catch (LinkageError error) {
				linked = Linkage$.keep(8, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapInitType() {
		// The init bootstrap takes only lookup, name and type, with no target handle or trailing
		// int.
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType initType() {
		Class<?>[] parameters = {AdapterViewAnimator$SavedState$1.class};
		return MethodType.methodType(Object.class, parameters);
	}

	// Caches each linked call site or handle, or the error raised while linking it, once per slot.
	private static final class Linkage$ {
		/**
		 * Nine slots, indexes 0 to 8, each used by exactly one method above.
		 */
		static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(9);
		/**
		 * An entry holds either the linked object with a null error, or a null value with the
		 * error raised while linking.
		 */
		final Object value;
		final LinkageError error;

		Linkage$(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage$ keep(int cell, Object value, LinkageError error) {
			// Only the first stored entry survives, so threads racing on one slot all receive the
			// same site or the same error.
			cells.compareAndSet(cell, null, new Linkage$(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Invokes the bootstrap with the lookup, name and site type, followed by the target handle
		 * and 0 for the non-init sites. Index 2 of the arguments is therefore the expected type in
		 * every call.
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
		 * At most one of the three instanceof checks can match, since those exception types are
		 * distinct. The cause attached is the underlying cause when there is one, otherwise the
		 * exception itself.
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

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
