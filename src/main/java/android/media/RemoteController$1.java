/*
 * Gives each RemoteController$1 object its per-instance data by running an init call site and
 * exposing the result through $$robo$getData. The constructor calls $$robo$init, which calls
 * linkInit only while __robo_data__ is null. On first use, linkInit links a CallSite from
 * InvokeDynamicSupport.bootstrapInit, then invokes its target with this object. The bootstrap
 * handle and the call site, or the LinkageError from building either, are cached in the two-slot
 * LinkageSupport cells array, so later objects reuse them.
 */
package android.media;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class RemoteController$1 implements ShadowedObject
{

	/**
	 * Holds whatever the init call site returned for this object, or null before $$robo$init has
	 * run.
	 */
	public transient Object __robo_data__;

	public RemoteController$1()
	{
		$$robo$init();
	}

	protected void $$robo$init() {
		// Guards against running the init site twice for one object.
		if (__robo_data__==null) {
			__robo_data__ = linkInit(this);
		}
	}

	public Object $$robo$getData() {
		return __robo_data__;
	}

	/**
	 * Cell 0 caches the init call site or its linking error; the (Object) cast makes invokeExact's
	 * return type match initType.
	 */
	private static Object linkInit(RemoteController$1 self) {
		LinkageSupport linked = LinkageSupport.cells.get(0);
		if (linked == null) {
			try {
				linked = LinkageSupport.keep(0, LinkageSupport.site(initCallSiteHandle(), MethodHandles.lookup(), "initializing", initType()),
						null);
			} catch (LinkageError error) {
				linked = LinkageSupport.keep(0, null, error);
			}
		}
		try {
			return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
		} catch (Throwable thrown) {
			throw LinkageSupport.pass(thrown);
		}
	}

	/**
	 * Cell 1 caches the bootstrapInit handle; a reflective failure is converted by failure before
	 * it is cached.
	 */
	private static MethodHandle initCallSiteHandle() {
		LinkageSupport linked = LinkageSupport.cells.get(1);
		if (linked == null) {
			try {
				linked = LinkageSupport.keep(1,
						MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initCallSiteType()), null);
			} catch (ReflectiveOperationException error) {
				linked = LinkageSupport.keep(1, null, LinkageSupport.failure(error));
			} catch (LinkageError error) {
				linked = LinkageSupport.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType initCallSiteType()
	{
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType initType()
	{
		Class<?>[] parameters = {RemoteController$1.class};
		return MethodType.methodType(Object.class, parameters);
	}

	// Holds, per cell, either the linked value or the error that linking raised.
	private static final class LinkageSupport {

		/**
		 * Slot 0 holds the call site and slot 1 holds the bootstrap handle; null means not linked
		 * yet.
		 */
		static final AtomicReferenceArray<LinkageSupport> cells = new AtomicReferenceArray<>(2);
		final Object value;
		final LinkageError error;

		LinkageSupport(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Only the first result stored into an empty slot is kept, and every racing caller
		 * receives that one.
		 */
		static LinkageSupport keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new LinkageSupport(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Fails unless the bootstrap returns a CallSite whose target type equals arguments[2];
		 * non-Error throwables are wrapped in BootstrapMethodError.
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
		 * An existing LinkageError cause is returned as it is; otherwise the exception type picks
		 * the LinkageError subclass, defaulting to IncompatibleClassChangeError.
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

		/**
		 * Rethrows any throwable unchanged because the cast is erased; it never returns normally.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
