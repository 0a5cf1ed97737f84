/*
 * An exception whose message constructor and instance data are routed through run-time linked call
 * sites from Robolectric's InvokeDynamicSupport. The message constructor passes the message to the
 * superclass, initializes __robo_data__ through the initializing site, then invokes the
 * constructor site linked with a handle to the empty private body. The no-argument constructor
 * only initializes instance data. Five Linkage cells, shared by all instances, cache each linked
 * site, handle or linkage error.
 */
package android.content;

import android.util.AndroidRuntimeException;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ReceiverCallNotAllowedException extends AndroidRuntimeException implements ShadowedObject {
	/**
	 * Null until $$robo$init assigns it; transient, so Java serialization of the exception leaves
	 * it out.
	 */
	public transient Object __robo_data__;

	private void __constructor__(String message) {
		$$robo$$android_content_ReceiverCallNotAllowedException$__constructor__(message);
	}
	private void $$robo$$android_content_ReceiverCallNotAllowedException$__constructor__(String message) {
	}
	/**
	 * Cell 0 caches the constructor site for the (ReceiverCallNotAllowedException,String)void
	 * type; a LinkageError while linking is stored and rethrown on each later call.
	 */
	private static void callConstructor(ReceiverCallNotAllowedException recv, java.lang.String message) {
		Linkage link = Linkage.cells.get(0);
		if (link == null) {
			try {
				link = Linkage.keep(0, Linkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
						constructorType(), constructorHandle(), 0), null);
			} catch (LinkageError e) {
				link = Linkage.keep(0, null, e);
			}
		}
		try { ((CallSite) link.get()).getTarget().invokeExact(recv, message); } catch (Throwable t) { throw Linkage.pass(t); }
	}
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
	private static java.lang.invoke.MethodType bootstrapType() { return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class); }
	private static java.lang.invoke.MethodType constructorType() { return MethodType.methodType(void.class, ReceiverCallNotAllowedException.class, java.lang.String.class); }
	/**
	 * Cell 2: findSpecial with type (String)void yields a handle whose leading receiver parameter
	 * makes it match constructorType.
	 */
	private static MethodHandle constructorHandle() {
		Linkage link = Linkage.cells.get(2);
		if (link == null) {
			try {
				link = Linkage.keep(2, MethodHandles.lookup().findSpecial(ReceiverCallNotAllowedException.class,
						"$$robo$$android_content_ReceiverCallNotAllowedException$__constructor__", stringParameterType(), ReceiverCallNotAllowedException.class), null);
			} catch (ReflectiveOperationException e) {
				link = Linkage.keep(2, null, Linkage.failure(e));
			} catch (LinkageError e) {
				link = Linkage.keep(2, null, e);
			}
		}
		return (MethodHandle) link.get();
	}
	private static java.lang.invoke.MethodType stringParameterType() { return MethodType.methodType(void.class, java.lang.String.class); }
	/**
	 * Java requires super(message) first, so the superclass constructor gets the message before
	 * instance data and the constructor site run.
	 */
	public ReceiverCallNotAllowedException(String message) {
		super(message);
		$$robo$init();
		callConstructor(this, message);
	}
	/**
	 * Unlike the message constructor, no constructor call site is invoked here.
	 */
	public ReceiverCallNotAllowedException() {
		$$robo$init();
	}
	@Override
	protected void $$robo$init() {
		if (__robo_data__ == null) {
			__robo_data__ = callInitializing(this);
		}
	}
	@Override
	public Object $$robo$getData() { return __robo_data__; }
	/**
	 * Cell 3 links through bootstrapInit, whose shorter (Lookup,String,MethodType) signature takes
	 * no implementation handle; that bootstrap handle itself is cached in cell 4.
	 */
	private static Object callInitializing(ReceiverCallNotAllowedException recv) {
		Linkage link = Linkage.cells.get(3);
		if (link == null) {
			try {
				link = Linkage.keep(3, Linkage.linkSite(bootstrapInitHandle(), MethodHandles.lookup(), "initializing",
						initializingType()), null);
			} catch (LinkageError e) {
				link = Linkage.keep(3, null, e);
			}
		}
		try { return (Object) ((CallSite) link.get()).getTarget().invokeExact(recv); } catch (Throwable t) { throw Linkage.pass(t); }
	}
	private static MethodHandle bootstrapInitHandle() {
		Linkage link = Linkage.cells.get(4);
		if (link == null) {
			try {
				link = Linkage.keep(4, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
			} catch (ReflectiveOperationException e) {
				link = Linkage.keep(4, null, Linkage.failure(e));
			} catch (LinkageError e) {
				link = Linkage.keep(4, null, e);
			}
		}
		return (MethodHandle) link.get();
	}
	private static java.lang.invoke.MethodType bootstrapInitType() { return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class); }
	private static java.lang.invoke.MethodType initializingType() { return MethodType.methodType(Object.class, ReceiverCallNotAllowedException.class); }

	/** Links each call site or handle once and caches the result, or the linkage error, in its cell. */
	private static final class Linkage {
		/**
		 * Five slots, 0 to 4: constructor site, bootstrap handle, constructor handle, initializing
		 * site and bootstrapInit handle.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(5);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet keeps the first stored linkage; a losing thread returns the winner's
		 * entry, so every caller sees the same result.
		 */
		static Linkage keep(int index, Object value, LinkageError error) {
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * args[2] is the requested MethodType; a non-CallSite result or one whose target type
		 * differs is rejected, and any non-Error throwable, those two included, is wrapped in a
		 * BootstrapMethodError.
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
		 * Returns a LinkageError cause unchanged. Otherwise it maps IllegalAccessException,
		 * NoSuchMethodException and NoSuchFieldException to the matching Error and anything else
		 * to IncompatibleClassChangeError, attaching the original cause or, failing that, the
		 * exception itself.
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
		 * Rethrows t without wrapping or a throws clause, by an unchecked cast to the inferred T;
		 * the return type exists only so callers can write throw.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
			throw (T) t;
		}
	}
}
