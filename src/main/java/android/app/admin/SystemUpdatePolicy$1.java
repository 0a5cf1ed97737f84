/*
 * Supplies the Parcelable.Creator for SystemUpdatePolicy. Each public entry point (the
 * constructor, createFromParcel and newArray) runs its private $$robo$$ body through a CallSite
 * obtained from InvokeDynamicSupport's bootstrap methods, rather than calling the body directly.
 * Every site and handle is built lazily and kept in a static nine-cell Linkage table shared by all
 * instances. Any LinkageError raised while building an entry is cached in that cell as well, so a
 * failed link keeps failing on every later call. The constructor runs $$robo$init before it
 * dispatches its own body.
 */
package android.app.admin;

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

@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it"
)
public class SystemUpdatePolicy$1
	implements Parcelable.Creator<SystemUpdatePolicy>, ShadowedObject 
{
	/**
	 * Filled at most once per instance by $$robo$init with what linkInit returns. Being transient,
	 * Java serialization skips it.
	 */
	public transient Object __robo_data__;

	/**
	 * Empty constructor body that constructorHandle looks up by this exact name and the ()void
	 * type. Renaming it surfaces as a NoSuchMethodError cached in cell 2.
	 */
	private void $$robo$$android_app_admin_SystemUpdatePolicy_1$__constructor__() {}
	private void __constructor__() {
		$$robo$$android_app_admin_SystemUpdatePolicy_1$__constructor__();
	}

	SystemUpdatePolicy$1(){
		// Init must come first so __robo_data__ is set before the constructor call site is
		// dispatched. Swapping the two calls would dispatch the body while the data is still null.
		$$robo$init();
		linkConstructor(this);
	}

	private final SystemUpdatePolicy $$robo$$android_app_admin_SystemUpdatePolicy_1$createFromParcel(Parcel source) {
		SystemUpdatePolicy policy = new SystemUpdatePolicy(null);
		// Reads three ints in a fixed order: policy type, then window start, then window end. A
		// parcel holding 1, 120, 240 yields type 1, start 120 and end 240. The writer must emit
		// them in this same order, or the values land in the wrong fields.
		policy.mPolicyType = source.readInt();
		policy.mMaintenanceWindowStart = source.readInt();
		policy.mMaintenanceWindowEnd = source.readInt();
		return policy; 
	}
	@Override public SystemUpdatePolicy createFromParcel(Parcel in) { return linkCreateFromParcel(this, in); }

	private final SystemUpdatePolicy[] $$robo$$android_app_admin_SystemUpdatePolicy_1$newArray(int size) {
		// A size of 0 gives an empty array. A negative size throws NegativeArraySizeException,
		// which reaches the newArray caller unwrapped through Linkage.pass.
		return new SystemUpdatePolicy[size]; 
	}
	@Override public SystemUpdatePolicy[] newArray(int size) { return linkNewArray(this, size); }

	protected void $$robo$init() { if(__robo_data__ == null) __robo_data__ = linkInit(this); }
	@Override public Object $$robo$getData() { return __robo_data__; }

	private static void linkConstructor(SystemUpdatePolicy$1 self) {
		// Cell 0 holds the constructor site. The bootstrap receives the lookup, the name, the site
		// type (SystemUpdatePolicy$1)void, the body handle and the int 0. A LinkageError from any
		// step, including one already cached in cell 1 or 2, is stored here too.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0),
						null);
			} catch (LinkageError e) {
				linked = Linkage.keep(0, null, e);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(self);
		} catch (Throwable i) {
			throw Linkage.pass(i);
		}
	}

	private static SystemUpdatePolicy linkCreateFromParcel(SystemUpdatePolicy$1 self, Parcel input) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0),
						null);
			} catch (LinkageError e) {
				linked = Linkage.keep(3, null, e);
			}
		}
		try {
			// The cast fixes the symbolic return type so that invokeExact sees
			// (SystemUpdatePolicy$1, Parcel)SystemUpdatePolicy. Without it the call would be typed
			// as returning Object and fail with WrongMethodTypeException.
			return (SystemUpdatePolicy) ((CallSite) linked.get()).getTarget().invokeExact(self, input);
		} catch (Throwable i) {
			throw Linkage.pass(i);
		}
	}

	private static SystemUpdatePolicy[] linkNewArray(SystemUpdatePolicy$1 self, int size) {
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(5,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
			} catch (LinkageError e) {
				linked = Linkage.keep(5, null, e);
			}
		}
		try {
			return (SystemUpdatePolicy[]) ((CallSite) linked.get()).getTarget().invokeExact(self, size);
		} catch (Throwable i) {
			throw Linkage.pass(i);
		}
	}

	private static Object linkInit(SystemUpdatePolicy$1 self) {
		Linkage linked = Linkage.cells.get(7);
		if (linked == null) {
			try {
				// Uses the three-argument bootstrapInit from cell 8 with site type
				// (SystemUpdatePolicy$1)Object, so no body handle or int is passed.
				linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()),
						null);
			} catch (LinkageError e) {
				linked = Linkage.keep(7, null, e);
			}
		}
		try {
			return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
		} catch (Throwable i) {
			throw Linkage.pass(i);
		}
	}

	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1,
						MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				// The error field admits only LinkageError, so reflective failures are converted
				// by failure before they are cached.
				linked = Linkage.keep(1, null, Linkage.failure(e));
			} catch (LinkageError e) {
				linked = Linkage.keep(1, null, e);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
				int.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType constructorSiteType() {
		Class<?>[] parameters = {SystemUpdatePolicy$1.class};
		return MethodType.methodType(void.class, parameters);
	}

	private static MethodHandle constructorHandle() {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				// findSpecial with this class as the caller binds the private body directly,
				// without virtual dispatch. It also prepends the receiver, so the handle's type
				// equals constructorSiteType.
				linked = Linkage.keep(2,
						MethodHandles.lookup()
							.findSpecial(SystemUpdatePolicy$1.class, "$$robo$$android_app_admin_SystemUpdatePolicy_1$__constructor__", constructorType(), SystemUpdatePolicy$1.class),
						null);
			} catch (ReflectiveOperationException e) {
				linked = Linkage.keep(2, null, Linkage.failure(e));
			} catch (LinkageError e) {
				linked = Linkage.keep(2, null, e);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType constructorType() {
		Class<?>[] parameters = {};
		return MethodType.methodType(void.class, parameters);
	}

	private static MethodType createFromParcelSiteType() {
		Class<?>[] parameters = {SystemUpdatePolicy$1.class, Parcel.class};
		return MethodType.methodType(SystemUpdatePolicy.class, parameters);
	}

	private static MethodHandle createFromParcelHandle() {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4,
						MethodHandles.lookup()
							.findSpecial(SystemUpdatePolicy$1.class, "$$robo$$android_app_admin_SystemUpdatePolicy_1$createFromParcel", createFromParcelType(), SystemUpdatePolicy$1.class),
						null);
			} catch (ReflectiveOperationException e) {
				linked = Linkage.keep(4, null, Linkage.failure(e));
			} catch (LinkageError e) {
				linked = Linkage.keep(4, null, e);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType createFromParcelType() {
		Class<?>[] parameters = {Parcel.class};
		return MethodType.methodType(SystemUpdatePolicy.class, parameters);
	}

	private static MethodType newArraySiteType() {
		Class<?>[] parameters = {SystemUpdatePolicy$1.class, int.class};
		return MethodType.methodType(SystemUpdatePolicy[].class, parameters);
	}

	private static MethodHandle newArrayHandle() {
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage.keep(6,
						MethodHandles.lookup()
							.findSpecial(SystemUpdatePolicy$1.class, "$$robo$$android_app_admin_SystemUpdatePolicy_1$newArray", newArrayType(), SystemUpdatePolicy$1.class),
						null);
			} catch (ReflectiveOperationException e) {
				linked = Linkage.keep(6, null, Linkage.failure(e));
			} catch (LinkageError e) {
				linked = Linkage.keep(6, null, e);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType newArrayType() {
		Class<?>[] parameters = {int.class};
		return MethodType.methodType(SystemUpdatePolicy[].class, parameters);
	}

	private static MethodHandle bootstrapInitHandle() {
		Linkage linked = Linkage.cells.get(8);
		if (linked == null) {
			try {
				linked = Linkage.keep(8,
						MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
			} catch (ReflectiveOperationException e) {
				linked = Linkage.keep(8, null, Linkage.failure(e));
			} catch (LinkageError e) {
				linked = Linkage.keep(8, null, e);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapInitType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType initType() {
		Class<?>[] parameters = {SystemUpdatePolicy$1.class};
		return MethodType.methodType(Object.class, parameters);
	}

	// Caches each linked call site or handle per cell, or the error raised while linking it.
	private static final class Linkage {
		/**
		 * Cell map: 0 constructor site, 1 bootstrap, 2 constructor body, 3 createFromParcel site,
		 * 4 its body, 5 newArray site, 6 its body, 7 init site, 8 bootstrapInit. Adding a cell
		 * requires growing the size past 9.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			// compareAndSet stores an entry only into an empty cell, so the first writer wins a
			// race. A losing thread returns the winner's entry, and every caller therefore sees
			// the same site or the same error.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) throw error;
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				final Object i = bootstrap.invokeWithArguments(args);
				if (!(i instanceof CallSite)) throw new ClassCastException();
				// args[2] is the caller's site type, for example (SystemUpdatePolicy$1,
				// int)SystemUpdatePolicy[] for newArray. A target of any other type is refused
				// here rather than later at invokeExact.
				if (!((CallSite) i).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return i;
			} catch (final Error e) {
				// Errors, LinkageErrors included, pass through unchanged. Any other throwable,
				// such as the ClassCastException or WrongMethodTypeException above, becomes a
				// BootstrapMethodError, which callers cache as a LinkageError.
				throw e;
			} catch (final Throwable i) {
				throw new BootstrapMethodError(i);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (final Error e) {
				throw e;
			} catch (final Throwable i) {
				throw new BootstrapMethodError(i);
			}
		}

		static LinkageError failure(ReflectiveOperationException e) {
			// A LinkageError already carried as the cause is returned as it is. Otherwise the
			// checks run in order and the last match wins, starting from
			// IncompatibleClassChangeError; for example, a NoSuchMethodException becomes a
			// NoSuchMethodError.
			if (e.getCause() instanceof LinkageError) {
				return (LinkageError) e.getCause();
			}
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
			error.initCause(e.getCause() == null ? e : e.getCause());
			return error;
		}

		// Rethrows any throwable without wrapping it.
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			// The cast to T is erased, so t leaves unchanged, checked exceptions included. The
			// declared RuntimeException result only lets callers write throw Linkage.pass(i), so
			// the compiler treats the catch branch as ending there.
			throw (T) t;
		}
	}

}
