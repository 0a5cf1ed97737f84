/*
 * Implements Parcelable.Creator for VerificationParams under Robolectric: createFromParcel and
 * newArray do not read the parcel or allocate themselves but run whatever target
 * InvokeDynamicSupport's bootstrap links to the private $$robo$$ bodies. Call sites and method
 * handles are created lazily and kept in nine fixed slots of Linkage.cells; a slot holds either a
 * linked object or the LinkageError that linking raised, and neither is ever replaced. The
 * constructor depends on order: the init call site fills __robo_data__ first, then the constructor
 * call site runs the empty private constructor body.
 */
package android.content.pm;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n"
            + "1. Using the real class.\n"
            + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
            + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class VerificationParams$1 implements Parcelable.Creator<VerificationParams>, ShadowedObject {

	/**
	 * Holds whatever the init call site returns for this instance; transient, so Java
	 * serialization skips it, and set by $$robo$init only while it is null.
	 */
	public transient java.lang.Object __robo_data__;

	private void $$robo$$android_content_pm_VerificationParams_1$__constructor__() {
	}

	private final VerificationParams $$robo$$android_content_pm_VerificationParams_1$createFromParcel(Parcel source) {
		// Target body for the createFromParcel call site; it builds a VerificationParams from the
		// parcel, passing null as the constructor's second argument.
		return new VerificationParams(source, null);
	}

	private final VerificationParams[] $$robo$$android_content_pm_VerificationParams_1$newArray(int size) {
		// Allocation itself: size 0 yields an empty array, and a negative size throws
		// NegativeArraySizeException, which reaches the caller unchanged through Linkage.pass.
		return new VerificationParams[size];
	}

	private void __constructor__() {
		// delegate call
		$$robo$$android_content_pm_VerificationParams_1$__constructor__();
	}

	/**
	 * $$robo$init must come first so __robo_data__ is already set while the constructor body
	 * linked in slot 0 runs.
	 */
	VerificationParams$1() {
		$$robo$init();
		runConstructor(this);
	}

	@java.lang.Override
	public VerificationParams createFromParcel(Parcel parcel) {
		// Dispatches through the call site in slot 3, so the result comes from the target the
		// bootstrap linked.
		return linkCreateFromParcel(this, parcel);
	}

	@java.lang.Override
	public VerificationParams[] newArray(int i) {
		return linkNewArray(this, i);
	}

	/**
	 * The null guard keeps the first value if this is called again.
	 */
	protected void $$robo$init() {
		if (__robo_data__ == null) {
			__robo_data__ = linkInit(this);
		}
	}

	public java.lang.Object $$robo$getData() {
		// Returns the per-instance data set during construction, or null if $$robo$init has not
		// run yet.
		return __robo_data__;
	}

	/**
	 * Links slot 0 on first use. The bootstrap from slot 1 receives the lookup, the name
	 * __constructor__, the type (VerificationParams$1)void, the private body's handle from slot 2
	 * and 0, and must return a CallSite of that exact type.
	 */
	private static void runConstructor(VerificationParams$1 self) {
		java.lang.invoke.MethodHandle target;

		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				// Any LinkageError raised while linking, including errors already cached in slots
				// 1 or 2, is cached in slot 0 so construction keeps failing the same way instead
				// of retrying.
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
			} catch (LinkageError caught) {
				linked = Linkage.keep(0, null, caught);
			}
		}

		try {
			// Reading getTarget on each call picks up a retargeted call site; invokeExact fails
			// with WrongMethodTypeException unless the call type is exactly
			// (VerificationParams$1)void.
			target = ((CallSite) linked.get()).getTarget();
			target.invokeExact(self);
		} catch (Throwable thrown) {
			// Rethrows the target's exception as it is, checked exceptions included, without a
			// wrapper.
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Slot 1 caches the static handle to InvokeDynamicSupport.bootstrap, typed (Lookup, String,
	 * MethodType, MethodHandle, int)CallSite and shared by the constructor, createFromParcel and
	 * newArray sites.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);

		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
			} catch (ReflectiveOperationException captured) {
				// failure converts the reflective exception into the matching LinkageError, so
				// slots only ever store LinkageErrors.
				linked = Linkage.keep(1, null, Linkage.failure(captured));
			} catch (LinkageError failed) {
				linked = Linkage.keep(1, null, failed);
			}
		}

		return (MethodHandle) linked.get();
	}

	private static java.lang.invoke.MethodType bootstrapType() {
		Class<?>[] classes = new Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, Integer.TYPE };
		return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, classes);
	}

	/**
	 * The receiver leads the parameter list, since the site's target takes the instance
	 * explicitly.
	 */
	private static java.lang.invoke.MethodType constructorType() {
		Class<?>[] classes = new Class<?>[] { VerificationParams$1.class };
		return java.lang.invoke.MethodType.methodType(Void.TYPE, classes);
	}

	private static MethodHandle constructorHandle() {
		Linkage linked = Linkage.cells.get(2);

		if (linked == null) {
			try {
				// findSpecial with VerificationParams$1 as special caller yields a
				// (VerificationParams$1)void handle to the private body without virtual dispatch;
				// the lookup is created in this class, so private access is allowed.
				linked = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(VerificationParams$1.class, "$$robo$$android_content_pm_VerificationParams_1$__constructor__", noArgVoidType(), VerificationParams$1.class), null);
			} catch (ReflectiveOperationException captured) {
				linked = Linkage.keep(2, null, Linkage.failure(captured));
			} catch (LinkageError failed) {
				linked = Linkage.keep(2, null, failed);
			}
		}

		return (MethodHandle) linked.get();
	}

	private static java.lang.invoke.MethodType noArgVoidType() {
		Class<?>[] classes = new Class<?>[] {  };
		return java.lang.invoke.MethodType.methodType(Void.TYPE, classes);
	}

	/**
	 * Same pattern on slots 3 and 4, with site type (VerificationParams$1,
	 * Parcel)VerificationParams.
	 */
	private static VerificationParams linkCreateFromParcel(VerificationParams$1 self, Parcel parcel) {
		java.lang.invoke.MethodHandle target;

		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0), null);
			} catch (LinkageError caught) {
				linked = Linkage.keep(3, null, caught);
			}
		}

		try {
			target = ((CallSite) linked.get()).getTarget();
			// The cast to VerificationParams and the static types of self and parcel form the
			// exact invokeExact call type; widening any of them throws WrongMethodTypeException.
			return (VerificationParams) target.invokeExact(self, parcel);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static java.lang.invoke.MethodType createFromParcelType() {
		Class<?>[] classes = new Class<?>[] { VerificationParams$1.class, Parcel.class };
		return java.lang.invoke.MethodType.methodType(VerificationParams.class, classes);
	}

	private static MethodHandle createFromParcelHandle() {
		Linkage linked = Linkage.cells.get(4);

		if (linked == null) {
			try {
				linked = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(VerificationParams$1.class, "$$robo$$android_content_pm_VerificationParams_1$createFromParcel", createFromParcelHandleType(), VerificationParams$1.class), null);
			} catch (ReflectiveOperationException captured) {
				linked = Linkage.keep(4, null, Linkage.failure(captured));
			} catch (LinkageError failed) {
				linked = Linkage.keep(4, null, failed);
			}
		}

		return (MethodHandle) linked.get();
	}

	/**
	 * Omits the receiver; findSpecial prepends VerificationParams$1, giving (VerificationParams$1,
	 * Parcel)VerificationParams, which equals the site type.
	 */
	private static java.lang.invoke.MethodType createFromParcelHandleType() {
		Class<?>[] classes = new Class<?>[] { Parcel.class };
		return java.lang.invoke.MethodType.methodType(VerificationParams.class, classes);
	}

	/**
	 * Slots 5 and 6, same scheme with site type (VerificationParams$1, int)VerificationParams[];
	 * size is passed as an unboxed int to keep the call exact.
	 */
	private static VerificationParams[] linkNewArray(VerificationParams$1 self, int size) {
		java.lang.invoke.MethodHandle target;

		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0), null);
			} catch (LinkageError caught) {
				linked = Linkage.keep(5, null, caught);
			}
		}

		try {
			target = ((CallSite) linked.get()).getTarget();
			return (VerificationParams[]) target.invokeExact(self, size);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static java.lang.invoke.MethodType newArrayType() {
		Class<?>[] classes = new Class<?>[] { VerificationParams$1.class, Integer.TYPE };
		return java.lang.invoke.MethodType.methodType(VerificationParams[].class, classes);
	}

	private static MethodHandle newArrayHandle() {
		Linkage linked = Linkage.cells.get(6);

		if (linked == null) {
			try {
				linked = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findSpecial(VerificationParams$1.class, "$$robo$$android_content_pm_VerificationParams_1$newArray", newArrayHandleType(), VerificationParams$1.class), null);
			} catch (ReflectiveOperationException captured) {
				linked = Linkage.keep(6, null, Linkage.failure(captured));
			} catch (LinkageError failed) {
				linked = Linkage.keep(6, null, failed);
			}
		}

		return (MethodHandle) linked.get();
	}

	private static java.lang.invoke.MethodType newArrayHandleType() {
		Class<?>[] classes = new Class<?>[] { Integer.TYPE };
		return java.lang.invoke.MethodType.methodType(VerificationParams[].class, classes);
	}

	/**
	 * Slots 7 and 8 link the initializing site of type (VerificationParams$1)Object through
	 * bootstrapInit, which takes only a lookup, a name and a type, so no target handle or trailing
	 * int is passed.
	 */
	private static java.lang.Object linkInit(VerificationParams$1 self) {
		java.lang.invoke.MethodHandle target;

		Linkage linked = Linkage.cells.get(7);
		if (linked == null) {
			try {
				linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
			} catch (LinkageError caught) {
				linked = Linkage.keep(7, null, caught);
			}
		}

		try {
			target = ((CallSite) linked.get()).getTarget();
			return (java.lang.Object) target.invokeExact(self);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle bootstrapInitHandle() {
		Linkage linked = Linkage.cells.get(8);

		if (linked == null) {
			try {
				linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
			} catch (ReflectiveOperationException captured) {
				linked = Linkage.keep(8, null, Linkage.failure(captured));
			} catch (LinkageError failed) {
				linked = Linkage.keep(8, null, failed);
			}
		}

		return (MethodHandle) linked.get();
	}

	/**
	 * Three parameters, against five for bootstrap, which is why linkInit passes no extra
	 * arguments to Linkage.site.
	 */
	private static java.lang.invoke.MethodType bootstrapInitType() {
		Class<?>[] classes = new Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class };
		return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, classes);
	}

	private static java.lang.invoke.MethodType initType() {
		Class<?>[] classes = new Class<?>[] { VerificationParams$1.class };
		return java.lang.invoke.MethodType.methodType(java.lang.Object.class, classes);
	}

	// Lazily linked call sites and handles, cached once per slot
	private static final class Linkage {

		/**
		 * Fixed at nine slots, numbered 0 to 8; null means not yet linked, and since keep writes
		 * only into a null slot, a filled slot stays as it is.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

		final Object value;
		/**
		 * A Linkage carries a value with a null error on success, or a null value with the error
		 * on failure.
		 */
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			// compareAndSet from null lets the first finished link win: if two threads link slot 3
			// at once, the second's result is dropped and both get the first one's stored Linkage.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			// A cached failure is rethrown on every access.
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			final Object made;
			try {
				// The array is spread into the bootstrap's parameters: lookup, name, expected
				// MethodType at index 2, then any extra arguments.
				made = bootstrap.invokeWithArguments(arguments);
				if (!CallSite.class.isInstance(made)) throw new ClassCastException();
				// A target whose type differs from arguments[2] is rejected; this
				// WrongMethodTypeException and the ClassCastException above are wrapped as
				// BootstrapMethodError by the Throwable branch.
				if (!CallSite.class.cast(made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable failed) {
				throw new BootstrapMethodError(failed);
			}
		}

		/**
		 * Checks that the bootstrap takes at least two parameters with a Lookup first, then casts
		 * its result through an identity handle on the class in arguments[2]; a failed cast ends
		 * as a BootstrapMethodError.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
				    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable failed) {
				throw new BootstrapMethodError(failed);
			}
		}

		static LinkageError failure(ReflectiveOperationException captured) {
			// A cause that is already a LinkageError is returned directly. Otherwise
			// IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their
			// Error counterparts and anything else to IncompatibleClassChangeError, with the
			// cause, or the exception itself when it has none, attached.
			if (captured.getCause() instanceof LinkageError) return (LinkageError) captured.getCause();

			LinkageError made = new IncompatibleClassChangeError(captured.getMessage());
			if (captured instanceof IllegalAccessException) made = new IllegalAccessError(captured.getMessage());
			if (captured instanceof NoSuchMethodException) made = new NoSuchMethodError(captured.getMessage());
			if (captured instanceof NoSuchFieldException) made = new NoSuchFieldError(captured.getMessage());
			return (LinkageError) made.initCause(captured.getCause() == null ? captured : captured.getCause());
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
