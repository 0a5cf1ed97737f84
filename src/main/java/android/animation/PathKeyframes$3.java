/*
 * Produces an integer animation value for each fraction by asking a PathKeyframes for the PointF
 * at that fraction and rounding its x coordinate. The one-argument constructor and getIntValue do
 * not run their logic directly. Each goes through a CallSite that Robolectric's
 * InvokeDynamicSupport bootstrap methods build on first use, given a method handle to the private
 * $$robo$$ method that holds the logic. The nested Linkage class keeps every handle and call site
 * in one of seven shared static cells. The first stored result is reused, and a stored linkage
 * failure is rethrown on every later call.
 */
package android.animation;

import android.graphics.PointF;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class PathKeyframes$3 extends PathKeyframes.IntKeyframesBase implements ShadowedObject
{
	/**
	 * Empty target that the constructor call site is linked to; the keyframes field is already
	 * assigned in the constructor before this is reached.
	 */
	private void $$robo$$android_animation_PathKeyframes_3$__constructor__(PathKeyframes keyframes)
	{
	}
	/**
	 * Source of the point for each fraction; the one-argument constructor sets it, and the
	 * no-argument constructor leaves it null.
	 */
	PathKeyframes keyframes;
	/**
	 * Holds the value logic: Math.round rounds x half up, so x = 2.5 gives 3 and x = -2.5 gives
	 * -2. It needs keyframes to be set and to return a PointF for this fraction, or the cast
	 * fails.
	 */
	private final int $$robo$$android_animation_PathKeyframes_3$getIntValue(float fraction)
	{
	      PointF pointF = (PointF)keyframes.getValue(fraction);
              return Math.round(pointF.x);
	}
	private void __constructor__(PathKeyframes keyframes)
	{
		$$robo$$android_animation_PathKeyframes_3$__constructor__(keyframes);
	}

	PathKeyframes$3(PathKeyframes keyframes)
	{
		// The superclass receives null; values are read through the keyframes field assigned next.
		super(null);
		this.keyframes = keyframes;
		// Runs before callConstructor, so __robo_data__ is already filled when the constructor
		// call site is invoked.
		$$robo$init();
		callConstructor(this, keyframes);
	}

	@Override
	public int getIntValue(float fraction)
	{
		// Returns whatever the linked site's target returns; the bootstrap builds that target from
		// the handle to the private getIntValue method.
		return getIntValueSite(this,fraction);
	}

	/**
	 * Sets up only __robo_data__; keyframes is not assigned here.
	 */
	public PathKeyframes$3()
	{
		$$robo$init();
	}

	/**
	 * Per-instance value produced by the init call site; transient keeps it out of default Java
	 * serialization.
	 */
	public transient Object __robo_data__;

	@Override
	protected void $$robo$init()
	{
		// The null check keeps the first value, so initSite runs at most once per instance unless
		// it returned null.
		if (__robo_data__ == null)
		{
			__robo_data__ = initSite(this);
		}
	}

	@Override
	public Object $$robo$getData()
	{
		return __robo_data__;
	}

	/**
	 * Links cell 0 on first use. If threads race, Linkage.keep hands all of them the first stored
	 * result. A LinkageError is stored, so every later construction rethrows it, while any other
	 * Error leaves the cell empty and linking is tried again.
	 */
	private static void callConstructor(PathKeyframes$3 self, PathKeyframes outer)
	{
		Linkage linked = Linkage.cells.get(0);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
			}
			catch (LinkageError error)
			{
				linked = Linkage.keep(0, null, error);
			}
		}
		try
		{
			((CallSite)linked.get()).getTarget().invokeExact(self, outer);
		}
		catch (Throwable thrown)
		{
			// The target's throwable, checked or not, leaves unchanged.
			throw Linkage.<RuntimeException>pass(thrown);
		}
	}

	/**
	 * Looks up the static InvokeDynamicSupport.bootstrap once and keeps it in cell 1, shared by
	 * the constructor and getIntValue sites.
	 */
	private static MethodHandle bootstrapHandle()
	{
		Linkage linked = Linkage.cells.get(1);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrap",bootstrapType()), null);
			}
			catch (ReflectiveOperationException error)
			{
				linked = Linkage.keep(1, null, Linkage.failure(error));
			}
			catch (LinkageError error)
			{
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle)linked.get();
	}

	/**
	 * Bootstrap signature (Lookup, String, MethodType, MethodHandle, int) returning CallSite; the
	 * last two slots take the implementation handle and the 0 that callers pass.
	 */
	private static MethodType bootstrapType()
	{
		Class<?>[] parameters;
		parameters = new Class<?>[5];
		parameters[0] = MethodHandles.Lookup.class;
		parameters[1] = String.class;
		parameters[2] = MethodType.class;
		parameters[3] = MethodHandle.class;
		parameters[4] = int.class;
		return MethodType.methodType(CallSite.class, parameters);
	}

	/**
	 * Type the constructor site's target must have, with the receiver first; Linkage.site compares
	 * the built target against it.
	 */
	private static MethodType constructorType()
	{
		Class<?>[] parameters;
		parameters = new Class<?>[2];
		parameters[0] = PathKeyframes$3.class;
		parameters[1] = PathKeyframes.class;
		return MethodType.methodType(void.class, parameters);
	}

	/**
	 * findSpecial with this class as caller binds the private method itself without virtual
	 * dispatch and prepends the receiver, so the handle type is (PathKeyframes$3,
	 * PathKeyframes)void, equal to constructorType.
	 */
	private static MethodHandle constructorHandle()
	{
		Linkage linked = Linkage.cells.get(2);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(PathKeyframes$3.class,"$$robo$$android_animation_PathKeyframes_3$__constructor__",superConstructorType(),PathKeyframes$3.class), null);
			}
			catch (ReflectiveOperationException error)
			{
				linked = Linkage.keep(2, null, Linkage.failure(error));
			}
			catch (LinkageError error)
			{
				linked = Linkage.keep(2, null, error);
			}
		}
		return (MethodHandle)linked.get();
	}

	/**
	 * Lookup type without the receiver, as findSpecial expects.
	 */
	private static MethodType superConstructorType()
	{
		Class<?>[] parameters;
		parameters = new Class<?>[1];
		parameters[0] = PathKeyframes.class;
		return MethodType.methodType(void.class, parameters);
	}

	/**
	 * Same caching pattern as callConstructor, using cells 3 and 4. The int cast fixes the exact
	 * call type (PathKeyframes$3, float)int that invokeExact must match.
	 */
	private static int getIntValueSite(PathKeyframes$3 self, float fraction)
	{
		Linkage linked = Linkage.cells.get(3);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getIntValue",getIntValueType(), getIntValueHandle(), 0), null);
			}
			catch (LinkageError error)
			{
				linked = Linkage.keep(3, null, error);
			}
		}
		try
		{
			return (int)((CallSite)linked.get()).getTarget().invokeExact(self, fraction);
		}
		catch (Throwable thrown)
		{
			throw Linkage.<RuntimeException>pass(thrown);
		}
	}

	private static MethodType getIntValueType()
	{
		Class<?>[] parameters;
		parameters = new Class<?>[2];
		parameters[0] = PathKeyframes$3.class;
		parameters[1] = float.class;
		return MethodType.methodType(int.class, parameters);
	}

	private static MethodHandle getIntValueHandle()
	{
		Linkage linked = Linkage.cells.get(4);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(PathKeyframes$3.class, "$$robo$$android_animation_PathKeyframes_3$getIntValue", getIntValueImplType(), PathKeyframes$3.class), null);
			}
			catch (ReflectiveOperationException error)
			{
				linked = Linkage.keep(4, null, Linkage.failure(error));
			}
			catch (LinkageError error)
			{
				linked = Linkage.keep(4, null, error);
			}
		}
		return (MethodHandle)linked.get();
	}

	/**
	 * Receiver-less (float)int; findSpecial adds the receiver, giving (PathKeyframes$3, float)int,
	 * the same as getIntValueType.
	 */
	private static MethodType getIntValueImplType()
	{
		Class<?>[] parameters;
		parameters = new Class<?>[1];
		parameters[0] = float.class;
		return MethodType.methodType(int.class, parameters);
	}

	/**
	 * Links cell 5 through bootstrapInit with only lookup, name and type, then returns what its
	 * target produces for this instance.
	 */
	private static Object initSite(PathKeyframes$3 self)
	{
		Linkage linked = Linkage.cells.get(5);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
			}
			catch (LinkageError error)
			{
				linked = Linkage.keep(5, null, error);
			}
		}
		try
		{
			return (Object)((CallSite)linked.get()).getTarget().invokeExact(self);
		}
		catch (Throwable thrown)
		{
			throw Linkage.<RuntimeException>pass(thrown);
		}
	}

	/**
	 * Cached in cell 6 and used only by initSite.
	 */
	private static MethodHandle bootstrapInitHandle()
	{
		Linkage linked = Linkage.cells.get(6);
		if (linked == null)
		{
			try
			{
				linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrapInit",bootstrapInitType()), null);
			}
			catch (ReflectiveOperationException error)
			{
				linked = Linkage.keep(6, null, Linkage.failure(error));
			}
			catch (LinkageError error)
			{
				linked = Linkage.keep(6, null, error);
			}
		}
		return (MethodHandle)linked.get();
	}

	private static MethodType bootstrapInitType()
	{
		Class<?>[] parameters;
		parameters = new Class<?>[3];
		parameters[0] = MethodHandles.Lookup.class;
		parameters[1] = String.class;
		parameters[2] = MethodType.class;
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType initType()
	{
		Class<?>[] parameters;
		parameters = new Class<?>[1];
		parameters[0] = PathKeyframes$3.class;
		return MethodType.methodType(Object.class, parameters);
	}

	// Lazily linked call sites and handles; each cell keeps either the linked value or the linkage error.
	private final static class Linkage
	{
		/**
		 * Seven slots for indexes 0 to 6 used by the static helpers; a null slot means not linked
		 * yet.
		 */
		final static AtomicReferenceArray<Linkage> cells;
		final Object value;
		final LinkageError error;

		static
		{
			cells = new AtomicReferenceArray<Linkage>(7);
		}

		Linkage(Object value, LinkageError error)
		{
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet fills only an empty slot, so the Linkage returned may be another thread's,
		 * and the new one is then dropped.
		 */
		static Linkage keep(int cell, Object value, LinkageError error)
		{
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get()
		{
			// A stored failure is rethrown on every access instead of linking again.
			if (error != null)
			{
				throw error;
			}
			return value;
		}

		/**
		 * arguments[2] is the expected MethodType, since callers pass lookup, name and type first.
		 * A non-CallSite result or a target of another type becomes a BootstrapMethodError, while
		 * Errors pass through as they are.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments)
		{
			try
			{
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite))
				{
					throw new ClassCastException();
				}
				if (!((CallSite)made).getTarget().type().equals(arguments[2]))
				{
					throw new WrongMethodTypeException();
				}
				return made;
			}
			catch (Error error)
			{
				throw error;
			}
			catch (Throwable thrown)
			{
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Requires a bootstrap taking at least two parameters with a Lookup first. It converts the
		 * bootstrap's result to the class in arguments[2] through an identity handle, so a
		 * mismatch throws ClassCastException, which is wrapped in BootstrapMethodError.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments)
		{
			try
			{
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
				{
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			}
			catch (Error error)
			{
				throw error;
			}
			catch (Throwable thrown)
			{
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Maps a reflective failure to the LinkageError it stands for. A LinkageError cause is
		 * returned as is. Otherwise IllegalAccessException becomes IllegalAccessError,
		 * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
		 * NoSuchFieldError, and anything else becomes IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException thrown)
		{
			if (thrown.getCause() instanceof LinkageError)
			{
				return (LinkageError)thrown.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException)
			{
				error = new IllegalAccessError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchMethodException)
			{
				error = new NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException)
			{
				error = new NoSuchFieldError(thrown.getMessage());
			}
			// The cause is the exception's own cause when present, else the exception itself.
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		// Rethrows any throwable without declaring it.
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
		{
			// The cast to T is unchecked, so the same object is thrown; callers write throw
			// pass(...) so no return is needed after it.
			throw (T)thrown;
		}
	}
}
