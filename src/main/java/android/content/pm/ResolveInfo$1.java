/*
 * Implements Parcelable.Creator for ResolveInfo under Robolectric, but createFromParcel and
 * newArray hold no work themselves: each forwards to a private $$robo$$ body through a call site
 * that InvokeDynamicSupport's bootstrap builds, so the linked target decides what runs. Every call
 * site and method handle is built on first use and stored in one slot of the shared Linkage.cells
 * array. A link failure is stored in its slot as well and rethrown on each later call.
 * Construction must first run the init call site, which fills __robo_data__, and only then the
 * constructor call site, which runs the empty private constructor body.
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
public class ResolveInfo$1 implements Parcelable.Creator<ResolveInfo>, ShadowedObject {

	/**
	 * Per-instance data returned by the init call site; transient, so Java serialization leaves it
	 * out. $$robo$init writes it only while it is still null.
	 */
	public transient java.lang.Object __robo_data__;

	private void $$robo$$android_content_pm_ResolveInfo_1$__constructor__() {
	}

	private final ResolveInfo $$robo$$android_content_pm_ResolveInfo_1$createFromParcel(Parcel source) {
		// Parcel-reading body, given to the bootstrap as the target handle by
		// linkCreateFromParcel; it passes null as the second ResolveInfo constructor argument.
		return new ResolveInfo(source, null);
	}

	private final ResolveInfo[] $$robo$$android_content_pm_ResolveInfo_1$newArray(int size) {
		// A negative size throws NegativeArraySizeException, which linkNewArray rethrows
		// unchanged; a size of 0 gives an empty array.
		return new ResolveInfo[size];
	}

	private void __constructor__() {
		// delegate call
		$$robo$$android_content_pm_ResolveInfo_1$__constructor__();
	}

	/**
	 * Order matters: $$robo$init sets __robo_data__ before runConstructor dispatches the
	 * constructor body, so the data is already in place while that body runs.
	 */
	ResolveInfo$1() {
		$$robo$init();
		runConstructor(this);
	}

	@java.lang.Override
	public ResolveInfo createFromParcel(Parcel parcel) {
		// Goes through the call site in slot 3 rather than calling the private body directly, so
		// the target chosen by the bootstrap produces the result.
		return linkCreateFromParcel(this, parcel);
	}

	@java.lang.Override
	public ResolveInfo[] newArray(int i) {
		return linkNewArray(this, i);
	}

	/**
	 * The null guard makes a repeated call keep the first value instead of asking the init call
	 * site again.
	 */
	protected void $$robo$init() {
		if (__robo_data__ == null) {
			__robo_data__ = linkInit(this);
		}
	}

	public java.lang.Object $$robo$getData() {
		return __robo_data__;
	}

	/**
	 * Slot 0 holds the constructor call site. On first use it asks the bootstrap from slot 1 for a
	 * CallSite named __constructor__ of type (ResolveInfo$1)void, passing the private body's
	 * handle from slot 2 and the int 0 as extra arguments.
	 */
	private static void runConstructor(ResolveInfo$1 self) {
		java.lang.invoke.MethodHandle target;

		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				// A LinkageError here, including a BootstrapMethodError from Linkage.site or an
				// error cached in slot 1 or 2, is stored in slot 0, so every later construction
				// fails the same way without relinking.
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
			} catch (LinkageError caught) {
				linked = Linkage.keep(0, null, caught);
			}
		}

		try {
			// The target is read from the call site on each call, so a retargeted call site takes
			// effect on the next call; invokeExact needs the static argument types to match
			// constructorType exactly.
			target = ((CallSite) linked.get()).getTarget();
			target.invokeExact(self);
		} catch (Throwable thrown) {
			// pass rethrows any Throwable, checked or not, without wrapping, so callers see the
			// target's own exception.
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Slot 1 caches a handle to InvokeDynamicSupport.bootstrap of type (Lookup, String,
	 * MethodType, MethodHandle, int)CallSite; the constructor, createFromParcel and newArray
	 * linking steps all share it.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);

		if (linked == null) {
			try {
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
			} catch (ReflectiveOperationException captured) {
				// A missing or inaccessible method shows up as a ReflectiveOperationException;
				// failure turns it into the matching LinkageError, so the slot stores only that
				// type.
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
	 * The site type includes the receiver as the leading parameter, and Linkage.site checks the
	 * bootstrap's target against it.
	 */
	private static java.lang.invoke.MethodType constructorType() {
		Class<?>[] classes = new Class<?>[] { ResolveInfo$1.class };
		return java.lang.invoke.MethodType.methodType(Void.TYPE, classes);
	}

	private static MethodHandle constructorHandle() {
		Linkage linked = Linkage.cells.get(2);

		if (linked == null) {
			try {
				// findSpecial with ResolveInfo$1 as the special caller gives a (ResolveInfo$1)void
				// handle that calls the private body without virtual dispatch; the lookup is
				// created inside this class, which gives it access to private members.
				linked = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(ResolveInfo$1.class, "$$robo$$android_content_pm_ResolveInfo_1$__constructor__", noArgVoidType(), ResolveInfo$1.class), null);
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
	 * Same scheme as runConstructor on slots 3 and 4: the site type is (ResolveInfo$1,
	 * Parcel)ResolveInfo and the target is the private parcel-reading body.
	 */
	private static ResolveInfo linkCreateFromParcel(ResolveInfo$1 self, Parcel parcel) {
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
			// The (ResolveInfo) cast and the static argument types make up the exact call type for
			// invokeExact; widening either one makes the call throw WrongMethodTypeException.
			return (ResolveInfo) target.invokeExact(self, parcel);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static java.lang.invoke.MethodType createFromParcelType() {
		Class<?>[] classes = new Class<?>[] { ResolveInfo$1.class, Parcel.class };
		return java.lang.invoke.MethodType.methodType(ResolveInfo.class, classes);
	}

	private static MethodHandle createFromParcelHandle() {
		Linkage linked = Linkage.cells.get(4);

		if (linked == null) {
			try {
				linked = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(ResolveInfo$1.class, "$$robo$$android_content_pm_ResolveInfo_1$createFromParcel", createFromParcelHandleType(), ResolveInfo$1.class), null);
			} catch (ReflectiveOperationException captured) {
				linked = Linkage.keep(4, null, Linkage.failure(captured));
			} catch (LinkageError failed) {
				linked = Linkage.keep(4, null, failed);
			}
		}

		return (MethodHandle) linked.get();
	}

	/**
	 * Leaves out the receiver because findSpecial prepends ResolveInfo$1, which makes the handle's
	 * type equal createFromParcelType.
	 */
	private static java.lang.invoke.MethodType createFromParcelHandleType() {
		Class<?>[] classes = new Class<?>[] { Parcel.class };
		return java.lang.invoke.MethodType.methodType(ResolveInfo.class, classes);
	}

	/**
	 * Slots 5 and 6, same scheme; size stays an unboxed int to match (ResolveInfo$1,
	 * int)ResolveInfo[].
	 */
	private static ResolveInfo[] linkNewArray(ResolveInfo$1 self, int size) {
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
			return (ResolveInfo[]) target.invokeExact(self, size);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static java.lang.invoke.MethodType newArrayType() {
		Class<?>[] classes = new Class<?>[] { ResolveInfo$1.class, Integer.TYPE };
		return java.lang.invoke.MethodType.methodType(ResolveInfo[].class, classes);
	}

	private static MethodHandle newArrayHandle() {
		Linkage linked = Linkage.cells.get(6);

		if (linked == null) {
			try {
				linked = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findSpecial(ResolveInfo$1.class, "$$robo$$android_content_pm_ResolveInfo_1$newArray", newArrayHandleType(), ResolveInfo$1.class), null);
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
		return java.lang.invoke.MethodType.methodType(ResolveInfo[].class, classes);
	}

	/**
	 * Slots 7 and 8 link the init call site, named initializing and typed (ResolveInfo$1)Object,
	 * through bootstrapInit; that bootstrap takes only a Lookup, a name and a type, so no target
	 * handle or int follows.
	 */
	private static java.lang.Object linkInit(ResolveInfo$1 self) {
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

	private static java.lang.invoke.MethodType bootstrapInitType() {
		Class<?>[] classes = new Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class };
		return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, classes);
	}

	private static java.lang.invoke.MethodType initType() {
		Class<?>[] classes = new Class<?>[] { ResolveInfo$1.class };
		return java.lang.invoke.MethodType.methodType(java.lang.Object.class, classes);
	}

	// Lazily linked call sites and handles, cached once per slot
	private static final class Linkage {

		/**
		 * Nine slots, indexed 0 to 8 by the methods above. A null slot means not yet linked, and
		 * keep only ever fills a null slot, so a filled slot never changes.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

		final Object value;
		/**
		 * Each keep call passes either a value with a null error or a null value with an error.
		 */
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			// Because compareAndSet succeeds only from null, the first thread to finish linking
			// wins. A losing thread drops its own result and returns the stored one, so racing
			// callers all end up with one call site or one error.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			// A cached failure is thrown again on every get, so a broken link keeps failing the
			// same way.
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			final Object made;
			try {
				// invokeWithArguments spreads the array: index 0 is the Lookup, 1 the name, 2 the
				// expected MethodType, followed by any extras such as the target handle and 0.
				made = bootstrap.invokeWithArguments(arguments);
				if (!CallSite.class.isInstance(made)) throw new ClassCastException();
				// Rejects a call site whose target type differs from the requested one, for
				// example an (ResolveInfo$1, Parcel)Object target for createFromParcel. The
				// resulting WrongMethodTypeException, like the ClassCastException above, is
				// wrapped in a BootstrapMethodError below.
				if (!CallSite.class.cast(made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable failed) {
				throw new BootstrapMethodError(failed);
			}
		}

		/**
		 * Requires a bootstrap with at least two parameters, the first a Lookup. It runs the
		 * bootstrap and passes the result through an identity handle on the class in arguments[2],
		 * which casts it to that class; a mismatch ends as a BootstrapMethodError.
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
			// A LinkageError cause is returned as it is. Otherwise the default
			// IncompatibleClassChangeError is replaced by the closest match: a
			// NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
			// exception.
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
