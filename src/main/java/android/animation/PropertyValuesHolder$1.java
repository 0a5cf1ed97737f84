/*
 * Constructing an instance asks an "initializing" call site, bootstrapped through
 * InvokeDynamicSupport.bootstrapInit, for per-instance data and stores it in __robo_data__, where
 * $$robo$getData returns it. Cell 0 caches the call site and cell 1 the bootstrap handle. Both are
 * linked lazily the first time an instance is built and are then shared by all instances.
 */
package android.animation;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public
 class PropertyValuesHolder$1  implements ShadowedObject {
	/**
	 * Transient, so Java serialization skips it. It is set by $$robo$init and read only through
	 * $$robo$getData.
	 */
	public transient Object
             __robo_data__
	;
	 public PropertyValuesHolder$1() {
		super();
		$$robo$init();
	}
	protected  void $$robo$init() {
		 // initialize runs only while the field is still null. A null result leaves it null, so a
		 // later call would ask again.
		 if(__robo_data__ == null) {
			__robo_data__ = initialize(this);
		}
	}
	public  Object $$robo$getData(){
		return __robo_data__;

        } private static Object initialize(final PropertyValuesHolder$1 self) {
		Linkage linked0;
		// The first caller links the call site. keep stores only the first Linkage, so threads
		// that race all end up using the same one.
		if ((linked0 = Linkage.cells.get(0))==null) {
			try {
				linked0 = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "initializing", initializeType()),null);
			} catch(LinkageError e) {
				// The failure is cached, so every later construction rethrows it without linking
				// again.
				linked0 = Linkage.keep(0, null, e);
			}
		}
		try {
			// The (Object) cast makes the call match initializeType exactly, as invokeExact
			// requires. Any throwable from the target is rethrown unchanged through pass.
			return (Object)((CallSite)linked0.get()).getTarget().invokeExact(self);
		} catch(Throwable $shadowed$thrown) {
			throw Linkage.<RuntimeException>pass($shadowed$thrown);
		}
	}
	private static MethodHandle bootstrapHandle() {
		Linkage linked1;
		if ((linked1 = Linkage.cells.get(1))==null) {
			try {
				// A reflective failure is mapped by failure to the matching LinkageError and
				// cached in cell 1.
				linked1 = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapType()), null);
			} catch(java.lang.ReflectiveOperationException $ex) {
				linked1 = Linkage.keep(1, null, Linkage.failure($ex));
			} catch(LinkageError e) {
				linked1 = Linkage.keep(1, null, e);
			}
		}
		return (MethodHandle)linked1.get();
	}
	private static MethodType bootstrapType() {
		// This bootstrap takes only lookup, name and type, the three arguments initialize passes
		// to site.
		return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
	}
	private static MethodType initializeType() {
		return MethodType.methodType(Object.class, new Class<?>[]{PropertyValuesHolder$1.class});
	}
	// Lazily linked call sites and handles, each kept once in its own cell together with any linkage failure.
	private static final class Linkage {
		/**
		 * There are two cells: 0 for the call site and 1 for the bootstrap handle.
		 */
		final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(2);
		final Object value;
		final LinkageError error;
		Linkage(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}
		static Linkage keep(final int cell, final Object value, final LinkageError error) {
			// Only an empty cell is written. The read-back returns the winning value or error.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}
		static Object site(final java.lang.invoke.MethodHandle bootstrap, final Object... arguments) {
			try {
				final Object site = bootstrap.invokeWithArguments(arguments);
				if (!(site instanceof CallSite)) throw new ClassCastException();
				// The target must have exactly initializeType, otherwise the
				// WrongMethodTypeException is wrapped as BootstrapMethodError.
				if (!((CallSite)site).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
				return site;
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		static Object constant(final java.lang.invoke.MethodHandle bootstrap, final Object... arguments) {
			try {
				// Requires a Lookup-first bootstrap with at least two parameters, and converts its
				// result to the class in arguments[2].
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error e) {
				throw e;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}
		static LinkageError failure(final ReflectiveOperationException t) {
			final Throwable cause = t.getCause();
			if (cause instanceof LinkageError) {
				return (LinkageError)cause;
			}
			// Each exception type maps to its own error, for example NoSuchMethodException to
			// NoSuchMethodError. Anything unmatched becomes IncompatibleClassChangeError.
			final LinkageError fallback = new IncompatibleClassChangeError(t.getMessage()), accessError = (t instanceof IllegalAccessException) ? new IllegalAccessError(t.getMessage()) : fallback, methodError = (t instanceof NoSuchMethodException) ? new NoSuchMethodError(t.getMessage()) : accessError, error = (t instanceof NoSuchFieldException) ? new NoSuchFieldError(t.getMessage()) : methodError;
			error.initCause((cause == null) ? t : cause);
			return error;
		}
		static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
			// Throws t unchecked, with T inferred as RuntimeException at the caller. It never
			// returns.
			throw (T)(Throwable)t;
		}
	}
}
