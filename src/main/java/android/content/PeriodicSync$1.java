/*
 * Creates PeriodicSync objects from a Parcel and sized PeriodicSync arrays, with both public
 * methods and the constructor routed through call sites linked at run time by Robolectric's
 * InvokeDynamicSupport. Each public entry delegates to a static call helper. On first use, the
 * helper links a CallSite by passing the bootstrap handle, the expected method type and a
 * findSpecial handle to the private $$robo$$ implementation, then invokes the site's target
 * exactly. Linked sites, handles and linkage errors are cached in nine Linkage cells shared by all
 * instances. Instance data is set by $$robo$init before the constructor call site runs.
 */
package android.content;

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
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow"
        + " for it")
public class PeriodicSync$1 implements Parcelable.Creator<PeriodicSync>, ShadowedObject {
	/**
	 * Per-instance data produced by the initializing call site; null until $$robo$init fills it,
	 * and transient so Java serialization leaves it out.
	 */
	public transient Object __robo_data__;

	private void __constructor__() {
		$$robo$$android_content_PeriodicSync_1$__constructor__();
	}
	/**
	 * Runs $$robo$init before callConstructor, so __robo_data__ is already set when the
	 * constructor call site receives this object.
	 */
	PeriodicSync$1() {
		$$robo$init();
		callConstructor(this);
	}
	@Override
	public PeriodicSync createFromParcel(Parcel source) { return callCreateFromParcel(this, source); }
	@Override
	public PeriodicSync[] newArray(int size) { return callNewArray(this, size); }
	/**
	 * Decodes by handing the parcel to a PeriodicSync constructor with null as its second
	 * argument; within this class it is reached only through the handle built in
	 * createFromParcelHandle.
	 */
	private final PeriodicSync $$robo$$android_content_PeriodicSync_1$createFromParcel(Parcel source) { return new PeriodicSync(source, null); }
	/**
	 * Returns an array of nulls; a negative size throws NegativeArraySizeException as plain Java
	 * does.
	 */
	private final PeriodicSync[] $$robo$$android_content_PeriodicSync_1$newArray(int size) { return new PeriodicSync[size]; }
	private void $$robo$$android_content_PeriodicSync_1$__constructor__() { }
	/**
	 * Cell 0 holds the constructor call site. A LinkageError while linking is cached and rethrown
	 * by link.get() on this and every later call, so a failed link is never retried.
	 */
	private static void callConstructor(PeriodicSync$1 recv) {
		Linkage link = Linkage.cells.get(0);
		if (link == null) {
			try {
				link = Linkage.keep(0, Linkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
						constructorType(), constructorHandle(), 0), null);
			} catch (LinkageError e) {
				link = Linkage.keep(0, null, e);
			}
		}
		// invokeExact needs the exact (PeriodicSync$1)void type, which linkSite already checked
		// against the site's target; any throwable from the target is rethrown unchanged through
		// Linkage.pass.
		try { ((CallSite) link.get()).getTarget().invokeExact(recv); } catch (Throwable t) { throw Linkage.pass(t); }
	}
	/**
	 * Cell 1 caches the static InvokeDynamicSupport.bootstrap handle shared by the three method
	 * call sites here; a ReflectiveOperationException from the lookup becomes the matching
	 * LinkageError via Linkage.failure.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage link = Linkage.cells.get(1);
		if (link == null) {
			try {
				link = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
			} catch (ReflectiveOperationException e) {
				link = Linkage.keep(1, null, Linkage.failure(e));
			} catch (LinkageError e) {
				link = Linkage.keep(1, null, e);
			}
		}
		return (MethodHandle) link.get();
	}
	/**
	 * Bootstrap parameters are lookup, name, call-site type, implementation handle and an int, in
	 * the order linkSite passes them.
	 */
	private static java.lang.invoke.MethodType bootstrapType() { return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class); }
	private static java.lang.invoke.MethodType constructorType() { return MethodType.methodType(void.class, PeriodicSync$1.class); }
	/**
	 * Cell 2: findSpecial binds the private constructor body without virtual dispatch; its type is
	 * ()void, and the receiver added as leading parameter gives the (PeriodicSync$1)void shape of
	 * constructorType.
	 */
	private static MethodHandle constructorHandle() {
		Linkage link = Linkage.cells.get(2);
		if (link == null) {
			try {
				link = Linkage.keep(2, MethodHandles.lookup().findSpecial(PeriodicSync$1.class,
						"$$robo$$android_content_PeriodicSync_1$__constructor__", constructorMethodType(), PeriodicSync$1.class), null);
			} catch (ReflectiveOperationException e) {
				link = Linkage.keep(2, null, Linkage.failure(e));
			} catch (LinkageError e) {
				link = Linkage.keep(2, null, e);
			}
		}
		return (MethodHandle) link.get();
	}
	private static java.lang.invoke.MethodType constructorMethodType() { return MethodType.methodType(void.class); }
	/**
	 * Same pattern as callConstructor, on cell 3 with the implementation handle from cell 4; the
	 * (PeriodicSync) cast sets the symbolic return type, which invokeExact requires to match the
	 * target exactly.
	 */
	private static PeriodicSync callCreateFromParcel(PeriodicSync$1 recv, Parcel source) {
		Linkage link = Linkage.cells.get(3);
		if (link == null) {
			try {
				link = Linkage.keep(3, Linkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel",
						createFromParcelType(), createFromParcelHandle(), 0), null);
			} catch (LinkageError e) {
				link = Linkage.keep(3, null, e);
			}
		}
		try { return (PeriodicSync) ((CallSite) link.get()).getTarget().invokeExact(recv, source); } catch (Throwable t) { throw Linkage.pass(t); }
	}
	private static java.lang.invoke.MethodType createFromParcelType() { return MethodType.methodType(PeriodicSync.class, PeriodicSync$1.class, Parcel.class); }
	private static MethodHandle createFromParcelHandle() {
		Linkage link = Linkage.cells.get(4);
		if (link == null) {
			try {
				link = Linkage.keep(4, MethodHandles.lookup().findSpecial(PeriodicSync$1.class,
						"$$robo$$android_content_PeriodicSync_1$createFromParcel", createFromParcelMethodType(), PeriodicSync$1.class), null);
			} catch (ReflectiveOperationException e) {
				link = Linkage.keep(4, null, Linkage.failure(e));
			} catch (LinkageError e) {
				link = Linkage.keep(4, null, e);
			}
		}
		return (MethodHandle) link.get();
	}
	private static java.lang.invoke.MethodType createFromParcelMethodType() { return MethodType.methodType(PeriodicSync.class, Parcel.class); }
	/**
	 * Cell 5 holds the newArray site and cell 6 its implementation handle; size stays an unboxed
	 * int so the (PeriodicSync$1,int)PeriodicSync[] type matches exactly.
	 */
	private static PeriodicSync[] callNewArray(PeriodicSync$1 recv, int size) {
		Linkage link = Linkage.cells.get(5);
		if (link == null) {
			try {
				link = Linkage.keep(5, Linkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "newArray",
						newArrayType(), newArrayHandle(), 0), null);
			} catch (LinkageError e) {
				link = Linkage.keep(5, null, e);
			}
		}
		try { return (PeriodicSync[]) ((CallSite) link.get()).getTarget().invokeExact(recv, size); } catch (Throwable t) { throw Linkage.pass(t); }
	}
	private static java.lang.invoke.MethodType newArrayType() { return MethodType.methodType(PeriodicSync[].class, PeriodicSync$1.class, int.class); }
	private static MethodHandle newArrayHandle() {
		Linkage link = Linkage.cells.get(6);
		if (link == null) {
			try {
				link = Linkage.keep(6, MethodHandles.lookup().findSpecial(PeriodicSync$1.class,
						"$$robo$$android_content_PeriodicSync_1$newArray", newArrayMethodType(), PeriodicSync$1.class), null);
			} catch (ReflectiveOperationException e) {
				link = Linkage.keep(6, null, Linkage.failure(e));
			} catch (LinkageError e) {
				link = Linkage.keep(6, null, e);
			}
		}
		return (MethodHandle) link.get();
	}
	private static java.lang.invoke.MethodType newArrayMethodType() { return MethodType.methodType(PeriodicSync[].class, int.class); }
	public Object $$robo$getData() { return __robo_data__; }
	/**
	 * Invokes the initializing site only while __robo_data__ is null, so later calls keep the
	 * first non-null value; a null result means the next call invokes the site again.
	 */
	protected void $$robo$init() {
		if (__robo_data__ == null) {
			__robo_data__ = callInitializing(this);
		}
	}
	/**
	 * Cell 7 links through bootstrapInit, which takes only lookup, name and type, so no
	 * implementation handle is passed.
	 */
	private static Object callInitializing(PeriodicSync$1 recv) {
		Linkage link = Linkage.cells.get(7);
		if (link == null) {
			try {
				link = Linkage.keep(7, Linkage.linkSite(bootstrapInitHandle(), MethodHandles.lookup(), "initializing",
						initializingType()), null);
			} catch (LinkageError e) {
				link = Linkage.keep(7, null, e);
			}
		}
		try { return (Object) ((CallSite) link.get()).getTarget().invokeExact(recv); } catch (Throwable t) { throw Linkage.pass(t); }
	}
	private static MethodHandle bootstrapInitHandle() {
		Linkage link = Linkage.cells.get(8);
		if (link == null) {
			try {
				link = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
			} catch (ReflectiveOperationException e) {
				link = Linkage.keep(8, null, Linkage.failure(e));
			} catch (LinkageError e) {
				link = Linkage.keep(8, null, e);
			}
		}
		return (MethodHandle) link.get();
	}
	private static java.lang.invoke.MethodType bootstrapInitType() { return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class); }
	private static java.lang.invoke.MethodType initializingType() { return MethodType.methodType(Object.class, PeriodicSync$1.class); }

	/** Links each call site or handle once and caches the result, or the linkage error, in its cell. */
	private static final class Linkage {
		/**
		 * Nine slots, indices 0 to 8, one per linked item in this class; an empty slot means not
		 * yet linked.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Only the first compareAndSet into an empty slot wins; a thread that loses the race
		 * discards its own result and returns what the winner stored, so all callers share one
		 * linkage or one error.
		 */
		static Linkage keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}

		/**
		 * A cached error is thrown again on every call, as the same LinkageError object.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * args are lookup, name, type and any extra bootstrap arguments, so args[2] is the
		 * requested MethodType and a site whose target has another type is rejected. Errors pass
		 * through as they are, while any other throwable, including the ClassCastException and
		 * WrongMethodTypeException thrown here, becomes the cause of a BootstrapMethodError.
		 */
		static Object linkSite(MethodHandle bootstrap, Object... args) {
			try {
				Object site = bootstrap.invokeWithArguments(args);
				if (!(site instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) site).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return site;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Requires a bootstrap whose first of at least two parameters is a Lookup, then converts
		 * its result to the class in args[2] through an identity handle; failures are wrapped as
		 * in linkSite.
		 */
		static Object linkConstant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * A cause that is already a LinkageError is returned as is. Otherwise the error kind
		 * follows the exception: a NoSuchMethodException with no cause, for example, becomes a
		 * NoSuchMethodError with the same message and that exception as its cause, and unlisted
		 * kinds become IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException e) {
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
			error.initCause(e.getCause() != null ? e.getCause() : e);
			return error;
		}

		/**
		 * With T inferred as an unchecked type at the call sites, any throwable, checked or not,
		 * is rethrown unwrapped without a throws clause; it never returns, and the
		 * RuntimeException return type only lets callers write throw.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}
}
