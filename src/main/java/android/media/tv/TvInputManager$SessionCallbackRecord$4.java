/*
 * Wraps a deferred onTracksChanged notification as a Runnable that holds the outer
 * SessionCallbackRecord and a track list. Neither construction nor run() calls its body directly:
 * each goes through a CallSite that InvokeDynamicSupport's bootstrap methods build once and that
 * is cached, together with any linkage error, in the seven cells of the nested Linkage class. The
 * private $$robo$$ methods hold the bodies and are handed to the bootstrap as method handles. The
 * data object from the "initializing" site is stored in __robo_data__ before the constructor site
 * runs.
 */
package android.media.tv;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TvInputManager$SessionCallbackRecord$4
implements Runnable, ShadowedObject {

	/**
	 * Holds the object returned by the "initializing" call site; $$robo$init sets it at most once
	 * per instance, and $$robo$getData returns it.
	 */
	public transient Object __robo_data__;
	List val$tracks;
	TvInputManager.SessionCallbackRecord this$0;

	/**
	 * The body is empty; its handle, from constructorHandle, is what the constructor call site is
	 * bootstrapped with.
	 */
	private void $$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_4$__constructor__(TvInputManager.SessionCallbackRecord outer,
			List tracks) {
	}

	/**
	 * Body of run: passes the saved track list, with the outer record's session, to that record's
	 * session callback.
	 */
	private final void $$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_4$run() {
		this$0.mSessionCallback.onTracksChanged(this$0.mSession, val$tracks);
	}

	private void __constructor__(TvInputManager.SessionCallbackRecord outer,
			List tracks) {
		$$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_4$__constructor__(outer, tracks);
	}

	/**
	 * The captured fields are set first, then the data object, then the constructor call site is
	 * dispatched, so both fields are in place before any linked code sees the instance.
	 */
	TvInputManager$SessionCallbackRecord$4(TvInputManager.SessionCallbackRecord outer,
			List tracks) {
		this$0 = outer;
		val$tracks = tracks;
		$$robo$init();
		linkConstructor(this, outer, tracks);
	}

	/**
	 * Delegates to the call site cached in cell 3 instead of calling the private body directly.
	 */
	@Override
	public void run() {
		linkRun(this);
	}

	protected void $$robo$init() {
		// The null check keeps a data object that is already present, so a second call leaves
		// __robo_data__ unchanged.
		if (__robo_data__ == null) {
			__robo_data__ = linkInit(this);
		}
	}

	public Object $$robo$getData() {
		return __robo_data__;
	}

	private static void linkConstructor(TvInputManager$SessionCallbackRecord$4 instance,
			TvInputManager.SessionCallbackRecord outer,
			List tracks) {
		try {
			final AtomicReferenceArray<Linkage> cells = Linkage.cells;
			Linkage linked;
			// Cell 0 is filled only on the first construction: it resolves the bootstrap handle
			// (cell 1) and the body handle (cell 2), asks the bootstrap for a site typed by
			// constructorType, and caches that site; later constructions read the cell directly.
			if (null == (linked = cells.get(0))) {
				try {
					linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
				} catch (LinkageError e) {
					// A linkage failure is cached as well, so every later construction rethrows
					// the same error from get().
					linked = Linkage.keep(0, null, e);
				}
			}
			((CallSite) linked.get()).getTarget().invokeExact(instance, outer, tracks);
		} catch(final Throwable t) {
			// pass rethrows any Throwable unchecked, so checked exceptions from invokeExact leave
			// this void method without being wrapped.
			throw Linkage.pass(t);
		}
	}

	private static MethodHandle bootstrapHandle() {
		try {
			final AtomicReferenceArray<Linkage> cells = Linkage.cells;
			final Linkage linked;
			// Looks up InvokeDynamicSupport.bootstrap on first use with the five-parameter type
			// from bootstrapType and caches it in cell 1; if two threads race, keep returns
			// whichever value was stored first.
			return null != (linked = cells.get(1)) ? (MethodHandle) linked.get() : (MethodHandle) Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null).get();
		} catch(final ReflectiveOperationException e) {
			// failure converts reflective failures to the matching LinkageError, which is cached
			// so that get() throws it now and on every later call.
			return ((MethodHandle) Linkage.keep(1, null, Linkage.failure(e)).get());
		} catch(final LinkageError e) {
			return ((MethodHandle) Linkage.keep(1, null, e).get());
		}
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class });
	}

	private static MethodType constructorType() {
		return MethodType.methodType(void.class, new Class<?>[] { TvInputManager$SessionCallbackRecord$4.class, TvInputManager.SessionCallbackRecord.class, List.class });
	}

	private static MethodHandle constructorHandle() {
		try {
			final AtomicReferenceArray<Linkage> cells = Linkage.cells;
			final Linkage linked;
			// findSpecial binds the private body without virtual dispatch; the handle prepends the
			// receiver to constructorImplType, which gives exactly constructorType.
			return null != (linked = cells.get(2)) ? (MethodHandle) linked.get() : (MethodHandle) Linkage.keep(2, MethodHandles.lookup().findSpecial(TvInputManager$SessionCallbackRecord$4.class, "$$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_4$__constructor__", constructorImplType(), TvInputManager$SessionCallbackRecord$4.class), null).get();
		} catch(final ReflectiveOperationException e) {
			return ((MethodHandle) Linkage.keep(2, null, Linkage.failure(e)).get());
		} catch(final LinkageError e) {
			return ((MethodHandle) Linkage.keep(2, null, e).get());
		}
	}

	private static MethodType constructorImplType() {
		return MethodType.methodType(void.class, new Class<?>[] { TvInputManager.SessionCallbackRecord.class, List.class });
	}

	private static void linkRun(TvInputManager$SessionCallbackRecord$4 instance) {
		try {
			final AtomicReferenceArray<Linkage> cells = Linkage.cells;
			Linkage linked;
			// Follows the pattern of linkConstructor with cells 3 and 4: the first run() fills
			// cell 4 and cell 3 (and cell 1 if no construction has), and each later run() only
			// reads cell 3.
			if (null == (linked = cells.get(3))) {
				try {
					linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", linkRunType(), runHandle(), 0), null);
				} catch (LinkageError e) {
					linked = Linkage.keep(3, null, e);
				}
			}
			((CallSite) linked.get()).getTarget().invokeExact(instance);
		} catch(final Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodType linkRunType() {
		return MethodType.methodType(void.class, new Class<?>[] { TvInputManager$SessionCallbackRecord$4.class });
	}

	private static MethodHandle runHandle() {
		try {
			final AtomicReferenceArray<Linkage> cells = Linkage.cells;
			final Linkage linked;
			return null != (linked = cells.get(4)) ? (MethodHandle) linked.get() : (MethodHandle) Linkage.keep(4, MethodHandles.lookup().findSpecial(TvInputManager$SessionCallbackRecord$4.class, "$$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_4$run", runImplType(), TvInputManager$SessionCallbackRecord$4.class), null).get();
		} catch(final ReflectiveOperationException e) {
			return ((MethodHandle) Linkage.keep(4, null, Linkage.failure(e)).get());
		} catch(final LinkageError e) {
			return ((MethodHandle) Linkage.keep(4, null, e).get());
		}
	}

	private static MethodType runImplType() {
		return MethodType.methodType(void.class, new Class<?>[] {  });
	}

	private static Object linkInit(TvInputManager$SessionCallbackRecord$4 instance) {
		try {
			final AtomicReferenceArray<Linkage> cells = Linkage.cells;
			Linkage linked;
			// Uses the separate bootstrapInit handle from cell 6 with no extra arguments; per
			// initType, the site must return an Object for the instance.
			if (null == (linked = cells.get(5))) {
				try {
					linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
				} catch (LinkageError e) {
					linked = Linkage.keep(5, null, e);
				}
			}
			return ((Object) ((CallSite) linked.get()).getTarget().invokeExact(instance));
		} catch(final Throwable t) {
			throw Linkage.pass(t);
		}
	}

	private static MethodHandle initBootstrapHandle() {
		try {
			final AtomicReferenceArray<Linkage> cells = Linkage.cells;
			final Linkage linked;
			return null != (linked = cells.get(6)) ? (MethodHandle) linked.get() : (MethodHandle) Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null).get();
		} catch(final ReflectiveOperationException e) {
			return ((MethodHandle) Linkage.keep(6, null, Linkage.failure(e)).get());
		} catch(final LinkageError e) {
			return ((MethodHandle) Linkage.keep(6, null, e).get());
		}
	}

	private static MethodType initBootstrapType() {
		return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
	}

	private static MethodType initType() {
		return MethodType.methodType(Object.class, new Class<?>[] { TvInputManager$SessionCallbackRecord$4.class });
	}

	// Caches linked call sites and handles, or the linkage error met while resolving them.
	private static final class Linkage {
		/**
		 * Cell map: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3 run site,
		 * 4 run body handle, 5 init site, 6 init bootstrap handle.
		 */
		final static AtomicReferenceArray<Linkage> cells;
		final Object value;
		final LinkageError error;

		static {
			cells = new AtomicReferenceArray<>(7);
		}

		/**
		 * Rethrows the cached error if linkage failed; otherwise returns the cached site or
		 * handle.
		 */
		Object get() {
			if (null != error) {
				throw error;
			}
			return value;
		}

		Linkage(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Object site(final MethodHandle bootstrap, final Object... args) {
			try {
				final Object result;
				// args is laid out as lookup, name, type and then extras, so args[2] is the
				// expected MethodType; a result that is not a CallSite, or a target of another
				// type, is rejected, and any failure that is not an Error is wrapped in
				// BootstrapMethodError.
				if (!((result = bootstrap.invokeWithArguments(args)) instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (((CallSite) result).getTarget().type().equals(args[2])) {
					return result;
				}
				throw new WrongMethodTypeException();
			} catch(final Error e) {
				throw e;
			} catch (final Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		static Object constant(final MethodHandle bootstrap, final Object... args) {
			try {
			if ((bootstrap.type().parameterCount() >= 2) && (bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)) {
				return MethodHandles.identity(((Class<?>) args[2])).invoke(bootstrap.invokeWithArguments(args));
			}
			throw new BootstrapMethodError();
			} catch(final Error e) {
				throw e;
			} catch (final Throwable cause) {
				throw new BootstrapMethodError(cause);
			}
		}

		static <T extends Throwable> RuntimeException pass(final Throwable failure) throws T {
			throw (T) failure;
		}

		static Linkage keep(final int cell, final Object value, final LinkageError error) {
			// compareAndSet stores only into an empty cell, so the first result wins and the entry
			// returned may be another thread's rather than the one built here.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		static LinkageError failure(final ReflectiveOperationException cause) {
			// For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError with
			// the same message and that exception as its cause; a cause that is already a
			// LinkageError is returned unchanged.
			if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
			LinkageError e = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException) e = new IllegalAccessError(cause.getMessage());
			if (cause instanceof NoSuchMethodException) e = new NoSuchMethodError(cause.getMessage());
			if (cause instanceof NoSuchFieldException) e = new NoSuchFieldError(cause.getMessage());
			e.initCause(cause.getCause() == null ? cause : cause.getCause());
			return e;
		}
	}

	/**
	 * Leaves this$0 and val$tracks null and skips the constructor call site; only the data object
	 * is set up.
	 */
	public TvInputManager$SessionCallbackRecord$4() {
		$$robo$init();
	}
}
