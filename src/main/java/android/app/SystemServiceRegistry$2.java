/*
 * Supplies the cached fetcher that creates a CaptioningManager for a ContextImpl, with every
 * construction and createService call routed through lazily linked CallSites. Static helpers look
 * up InvokeDynamicSupport bootstrap methods and private target methods. Linkage caches the
 * results, or the linkage failures, in seven static slots that all instances share. Each new
 * instance first fetches its data object from the init site and then runs the constructor site.
 * createService runs a site whose target is chosen by the bootstrap.
 */
package android.app;

import android.view.accessibility.CaptioningManager;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. " + "Consider either:\n"
  + "1. Using the real class.\n"
  + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
  + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SystemServiceRegistry$2 extends SystemServiceRegistry.CachedServiceFetcher<CaptioningManager> implements ShadowedObject
{
	/**
	 * Holds the per-instance object produced by the init site, written once in $$robo$init and
	 * read by $$robo$getData. Being transient, it is excluded from Java serialization.
	 */
	public transient java.lang.Object __robo_data__;

	/**
	 * Creates the manager from the ContextImpl itself, not its outer context. As a private method
	 * it is reached in the shown code only through the findSpecial handle in cell 4.
	 */
	private final CaptioningManager $$robo$$android_app_SystemServiceRegistry_2$createService(ContextImpl context)
	{
		return new CaptioningManager(context);
	}

	/**
	 * Empty body that cell 2 binds as the constructor site's target.
	 */
	private void $$robo$$android_app_SystemServiceRegistry_2$__constructor__()
	{
	}

	private void __constructor__()
	{
		$$robo$$android_app_SystemServiceRegistry_2$__constructor__();
	}

	@Override()
	public CaptioningManager createService(ContextImpl context)
	{
		// Returns whatever the cell 3 site's target yields, rather than calling the private body
		// directly.
		return invokeCreateService(this, context);
	}

	SystemServiceRegistry$2()
	{
		// Init must come first so __robo_data__ exists before the constructor site runs.
		$$robo$init();
		invokeConstructor(this);
	}

	public java.lang.Object $$robo$getData()
	{
		return __robo_data__;
	}

	protected void $$robo$init()
	{
		// Skips work when data is already present, so repeated calls are harmless.
		if (__robo_data__ == null)
		{
			__robo_data__ = invokeInit(this);
		}
	}

	/* __robo__ private static methods dispatching @*/

	private static void invokeConstructor(SystemServiceRegistry$2 instance)
	{
		// Cell 0 caches the constructor site, linked on the first construction and reused
		// afterwards.
		Linkage linked = Linkage.cells.get(0);

		if (linked == null)
		{
			try
			{
				// Passes lookup, name, the site type (SystemServiceRegistry$2)void, the target
				// handle and a trailing 0, matching bootstrapType.
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
			}
			catch (java.lang.LinkageError error)
			{
				// The cached failure means later constructions rethrow this error rather than
				// attempting to link again.
				linked = Linkage.keep(0, null, error);
			}
		}

		try
		{
			((CallSite) linked.get()).getTarget().invokeExact(instance);
		}
		catch (java.lang.Throwable error)
		{
			// Rethrows whatever the target threw, checked or not, without wrapping.
			throw Linkage.pass(error);
		}
	}

	private static java.lang.invoke.MethodHandle bootstrapHandle()
	{
		// Cell 1 caches the bootstrap handle that both the constructor and createService sites
		// use.
		Linkage linked = Linkage.cells.get(1);

		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
			}
			catch (java.lang.ReflectiveOperationException error)
			{
				// The reflective exception is converted to a LinkageError so it caches and
				// rethrows like one.
				linked = Linkage.keep(1, null, Linkage.failure(error));
			}
			catch (java.lang.LinkageError error)
			{
				linked = Linkage.keep(1, null, error);
			}
		}

		return (java.lang.invoke.MethodHandle) linked.get();
	}

	private static java.lang.invoke.MethodType bootstrapType()
	{
		// Must match bootstrap's signature exactly, or findStatic fails with
		// NoSuchMethodException.
		java.lang.Class<?>[] parameters = { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class };
		return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
	}

	private static java.lang.invoke.MethodType constructorType()
	{
		java.lang.Class<?>[] parameters = { SystemServiceRegistry$2.class };
		return java.lang.invoke.MethodType.methodType(void.class, parameters);
	}

	private static java.lang.invoke.MethodHandle constructorHandle()
	{
		Linkage result = Linkage.cells.get(2);

		if (result == null)
		{
			try
			{
				// findSpecial binds the private body non-virtually; adding the receiver to ()void
				// gives (SystemServiceRegistry$2)void, the site type.
				result = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(SystemServiceRegistry$2.class, "$$robo$$android_app_SystemServiceRegistry_2$__constructor__", noArgsType(), SystemServiceRegistry$2.class), null);
			}
			catch (java.lang.ReflectiveOperationException error)
			{
				result = Linkage.keep(2, null, Linkage.failure(error));
			}
			catch (java.lang.LinkageError error)
			{
				result = Linkage.keep(2, null, error);
			}
		}

		return (java.lang.invoke.MethodHandle) result.get();
	}

	private static java.lang.invoke.MethodType noArgsType()
	{
		java.lang.Class<?>[] result = {  };
		return java.lang.invoke.MethodType.methodType(void.class, result);
	}

	private static CaptioningManager invokeCreateService(SystemServiceRegistry$2 instance, ContextImpl context)
	{
		Linkage linked = Linkage.cells.get(3);

		if (linked == null)
		{
			try
			{
				// The first call links cell 3 with the private creation handle as the bootstrap's
				// target.
				linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createService", createServiceSiteType(), createServiceHandle(), 0), null);
			}
			catch (java.lang.LinkageError error)
			{
				linked = Linkage.keep(3, null, error);
			}
		}

		try
		{
			// The cast fixes the return type so invokeExact matches (SystemServiceRegistry$2,
			// ContextImpl)CaptioningManager, which site checked.
			return (CaptioningManager) ((CallSite) linked.get()).getTarget().invokeExact(instance, context);
		}
		catch (java.lang.Throwable error)
		{
			throw Linkage.pass(error);
		}
	}

	private static java.lang.invoke.MethodType createServiceSiteType()
	{
		java.lang.Class<?>[] parameters = { SystemServiceRegistry$2.class, ContextImpl.class };
		return java.lang.invoke.MethodType.methodType(CaptioningManager.class, parameters);
	}

	private static java.lang.invoke.MethodHandle createServiceHandle()
	{
		Linkage handle = Linkage.cells.get(4);

		if (handle == null)
		{
			try
			{
				handle = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(SystemServiceRegistry$2.class, "$$robo$$android_app_SystemServiceRegistry_2$createService", createServiceType(), SystemServiceRegistry$2.class), null);
			}
			catch (java.lang.ReflectiveOperationException error)
			{
				handle = Linkage.keep(4, null, Linkage.failure(error));
			}
			catch (java.lang.LinkageError error)
			{
				handle = Linkage.keep(4, null, error);
			}
		}

		return (java.lang.invoke.MethodHandle) handle.get();
	}

	private static java.lang.invoke.MethodType createServiceType()
	{
		// Lacks the receiver; findSpecial adds SystemServiceRegistry$2 in front, matching
		// createServiceSiteType.
		java.lang.Class<?>[] result = { ContextImpl.class };
		return java.lang.invoke.MethodType.methodType(CaptioningManager.class, result);
	}

	private static java.lang.Object invokeInit(SystemServiceRegistry$2 instance)
	{
		Linkage init = Linkage.cells.get(5);

		if (init == null)
		{
			try
			{
				// bootstrapInit takes only lookup, name and type, so unlike the other sites no
				// target handle is supplied.
				init = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initSiteType()), null);
			}
			catch (java.lang.LinkageError error)
			{
				init = Linkage.keep(5, null, error);
			}
		}

		try
		{
			// A null result leaves __robo_data__ unset, so a later $$robo$init would call this
			// site again.
			return (java.lang.Object) ((CallSite) init.get()).getTarget().invokeExact(instance);
		}
		catch (java.lang.Throwable error)
		{
			throw Linkage.pass(error);
		}
	}

	private static java.lang.invoke.MethodHandle bootstrapInitHandle()
	{
		// Cell 6 caches the bootstrapInit handle, which only the init site uses.
		Linkage linked = Linkage.cells.get(6);

		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
			}
			catch (java.lang.ReflectiveOperationException error)
			{
				linked = Linkage.keep(6, null, Linkage.failure(error));
			}
			catch (java.lang.LinkageError error)
			{
				linked = Linkage.keep(6, null, error);
			}
		}

		return (java.lang.invoke.MethodHandle) linked.get();
	}

	private static java.lang.invoke.MethodType bootstrapInitType()
	{
		java.lang.Class<?>[] parameters = { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class };
		return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
	}

	private static java.lang.invoke.MethodType initSiteType()
	{
		java.lang.Class<?>[] descriptor = { SystemServiceRegistry$2.class };
		return java.lang.invoke.MethodType.methodType(java.lang.Object.class, descriptor);
	}

	/* Support classes for __robo__ -dispatching @*/

	private static final class Linkage
	{
		/**
		 * Has seven slots indexed 0 to 6, one per cached item; null means not linked yet.
		 */
		static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(7);
		/**
		 * After a success error is null; after a failure value is null and error is set.
		 */
		final java.lang.Object value;
		final java.lang.LinkageError error;

		Linkage(java.lang.Object value, java.lang.LinkageError error)
		{
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int index, java.lang.Object configuration, java.lang.LinkageError value)
		{
			// The first compareAndSet wins; a losing thread returns the stored entry, so every
			// caller sees the same site or failure.
			cells.compareAndSet(index, null, new Linkage(configuration, value));
			return cells.get(index);
		}

		java.lang.Object get()
		{
			// A stored error is rethrown on every access, and the slot is never cleared for
			// another attempt.
			if (error != null)
			{
				throw error;
			}

			return value;
		}

		static java.lang.Object site(java.lang.invoke.MethodHandle specializer, java.lang.Object... configuration)
		{
			try
			{
				// The varargs array becomes the bootstrap's arguments in order: lookup, name,
				// expected type, then extras.
				java.lang.Object site = specializer.invokeWithArguments(configuration);

				if (!(site instanceof java.lang.invoke.CallSite))
				{
					throw new java.lang.ClassCastException();
				}

				// The target must have exactly the expected type held in configuration[2], or the
				// later invokeExact would fail.
				if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(configuration[2]))
				{
					throw new java.lang.invoke.WrongMethodTypeException();
				}

				return site;
			}
			catch (java.lang.Error error)
			{
				// Errors are rethrown as is, while any other throwable is wrapped in
				// BootstrapMethodError, a LinkageError that callers can cache.
				throw error;
			}
			catch (java.lang.Throwable error)
			{
				throw new java.lang.BootstrapMethodError(error);
			}
		}

		static java.lang.Object constant(java.lang.invoke.MethodHandle specializer, java.lang.Object... configuration)
		{
			try
			{
				if (specializer.type().parameterCount() < 2 || specializer.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
				{
					throw new java.lang.BootstrapMethodError();
				}

				return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) configuration[2]).invoke(specializer.invokeWithArguments(configuration));
			}
			catch (java.lang.Error error)
			{
				throw error;
			}
			catch (java.lang.Throwable error)
			{
				throw new java.lang.BootstrapMethodError(error);
			}
		}

		static java.lang.LinkageError failure(java.lang.ReflectiveOperationException cause)
		{
			// An existing LinkageError cause is reused directly.
			if (cause.getCause() instanceof java.lang.LinkageError)
			{
				return (java.lang.LinkageError) cause.getCause();
			}

			// Starts general and narrows by exception type. For example, an IllegalAccessException
			// becomes IllegalAccessError carrying the same message.
			java.lang.LinkageError cast = new java.lang.IncompatibleClassChangeError(cause.getMessage());

			if (cause instanceof java.lang.IllegalAccessException)
			{
				cast = new java.lang.IllegalAccessError(cause.getMessage());
			}

			if (cause instanceof java.lang.NoSuchMethodException)
			{
				cast = new java.lang.NoSuchMethodError(cause.getMessage());
			}

			if (cause instanceof java.lang.NoSuchFieldException)
			{
				cast = new java.lang.NoSuchFieldError(cause.getMessage());
			}

			// The cause is the inner cause when present, otherwise the reflective exception.
			cast.initCause(cause.getCause() == null ? cause : cause.getCause());
			return cast;
		}

		static <T extends Throwable> RuntimeException pass(java.lang.Throwable error) throws T
		{
			// Erasure makes the cast to T a no-op, so any Throwable is thrown unwrapped; the
			// RuntimeException return type only lets callers write throw.
			throw (T) error;
		}
	}
}
