/*
 * Wraps a deferred onTrackSelected notification as a Runnable that keeps the outer
 * SessionCallbackRecord, a track type and a track id. The constructor and run() reach their bodies
 * only through CallSites produced by InvokeDynamicSupport's bootstrap and bootstrapInit handles.
 * The nested Linkage class caches each site, handle or linkage error in one of seven shared cells,
 * so resolution happens once per class. The "initializing" site supplies the object kept in
 * __robo_data__, and it is obtained before the constructor site runs.
 */
package android.media.tv;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TvInputManager$SessionCallbackRecord$5
implements Runnable, ShadowedObject {

	/**
	 * Filled once per instance from the "initializing" call site and returned by $$robo$getData.
	 */
	public transient Object __robo_data__;
	int val$type;
	String val$trackId;
	TvInputManager.SessionCallbackRecord this$0;

	/**
	 * The body is empty; constructorHandle binds this method as the target handed to the bootstrap
	 * for the constructor site.
	 */
	private void $$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_5$__constructor__(TvInputManager.SessionCallbackRecord outer,
			int type,
			String trackId) {
	}

	/**
	 * Body of run: reports the saved type and track id to the outer record's session callback,
	 * together with its session.
	 */
	private final void $$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_5$run() {
		this$0.mSessionCallback.onTrackSelected(this$0.mSession, val$type, val$trackId);
	}

	private void __constructor__(TvInputManager.SessionCallbackRecord outer,
			int type,
			String trackId) {
		$$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_5$__constructor__(outer, type, trackId);
	}

	/**
	 * The three fields are assigned before $$robo$init and linkConstructor, so they are already
	 * set when any linked code receives the instance.
	 */
	TvInputManager$SessionCallbackRecord$5(TvInputManager.SessionCallbackRecord outer,
			int type,
			String trackId) {
		this$0 = outer;
		val$type = type;
		val$trackId = trackId;
		$$robo$init();
		linkConstructor(this, outer, type, trackId);
	}

	/**
	 * Every call dispatches through the site cached in cell 3.
	 */
	@Override
	public void run() {
		linkRun(this);
	}

	protected void $$robo$init() {
		// An existing data object is never replaced; only the first call stores a value.
		if (__robo_data__ == null) {
			__robo_data__ = linkInit(this);
		}
	}

	public Object $$robo$getData() {
		return __robo_data__;
	}

	private static void linkConstructor(TvInputManager$SessionCallbackRecord$5 instance,
			TvInputManager.SessionCallbackRecord outer,
			int type,
			String trackId) {
		try {
			final AtomicReferenceArray<Linkage> cells = Linkage.cells;
			Linkage linked;
			// On the first construction only, the bootstrap (cell 1) is given the lookup, the name
			// "__constructor__", the type (Record$5, SessionCallbackRecord, int, String)void, the
			// body handle (cell 2) and 0; the resulting site goes into cell 0.
			if (null == (linked = cells.get(0))) {
				try {
					linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
				} catch (LinkageError e) {
					// A cached error makes every later construction fail the same way through
					// get().
					linked = Linkage.keep(0, null, e);
				}
			}
			((CallSite) linked.get()).getTarget().invokeExact(instance, outer, type, trackId);
		} catch(final Throwable t) {
			// Rethrows the original Throwable without wrapping, even a checked one.
			throw Linkage.pass(t);
		}
	}

	private static MethodHandle bootstrapHandle() {
		try {
			final AtomicReferenceArray<Linkage> cells = Linkage.cells;
			final Linkage linked;
			// Resolved on first use and shared with linkRun; keep ensures that all callers see the
			// same stored handle or error.
			return null != (linked = cells.get(1)) ? (MethodHandle) linked.get() : (MethodHandle) Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null).get();
		} catch(final ReflectiveOperationException e) {
			// The ReflectiveOperationException becomes the matching LinkageError, which is cached
			// and thrown at once by get().
			return ((MethodHandle) Linkage.keep(1, null, Linkage.failure(e)).get());
		} catch(final LinkageError e) {
			return ((MethodHandle) Linkage.keep(1, null, e).get());
		}
	}

	private static MethodType bootstrapType() {
		return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class });
	}

	private static MethodType constructorType() {
		return MethodType.methodType(void.class, new Class<?>[] { TvInputManager$SessionCallbackRecord$5.class, TvInputManager.SessionCallbackRecord.class, int.class, String.class });
	}

	private static MethodHandle constructorHandle() {
		try {
			final AtomicReferenceArray<Linkage> cells = Linkage.cells;
			final Linkage linked;
			// Through findSpecial, the receiver becomes the first parameter, so
			// constructorImplType plus the receiver equals constructorType.
			return null != (linked = cells.get(2)) ? (MethodHandle) linked.get() : (MethodHandle) Linkage.keep(2, MethodHandles.lookup().findSpecial(TvInputManager$SessionCallbackRecord$5.class, "$$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_5$__constructor__", constructorImplType(), TvInputManager$SessionCallbackRecord$5.class), null).get();
		} catch(final ReflectiveOperationException e) {
			return ((MethodHandle) Linkage.keep(2, null, Linkage.failure(e)).get());
		} catch(final LinkageError e) {
			return ((MethodHandle) Linkage.keep(2, null, e).get());
		}
	}

	private static MethodType constructorImplType() {
		return MethodType.methodType(void.class, new Class<?>[] { TvInputManager.SessionCallbackRecord.class, int.class, String.class });
	}

	private static void linkRun(TvInputManager$SessionCallbackRecord$5 instance) {
		try {
			final AtomicReferenceArray<Linkage> cells = Linkage.cells;
			Linkage linked;
			// Builds the run site once from cells 1 and 4 with linkRunType; if the bootstrap
			// returns a site whose target type differs, site throws WrongMethodTypeException, and
			// that error is cached here.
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
		return MethodType.methodType(void.class, new Class<?>[] { TvInputManager$SessionCallbackRecord$5.class });
	}

	private static MethodHandle runHandle() {
		try {
			final AtomicReferenceArray<Linkage> cells = Linkage.cells;
			final Linkage linked;
			return null != (linked = cells.get(4)) ? (MethodHandle) linked.get() : (MethodHandle) Linkage.keep(4, MethodHandles.lookup().findSpecial(TvInputManager$SessionCallbackRecord$5.class, "$$robo$$android_media_tv_TvInputManager_SessionCallbackRecord_5$run", runImplType(), TvInputManager$SessionCallbackRecord$5.class), null).get();
		} catch(final ReflectiveOperationException e) {
			return ((MethodHandle) Linkage.keep(4, null, Linkage.failure(e)).get());
		} catch(final LinkageError e) {
			return ((MethodHandle) Linkage.keep(4, null, e).get());
		}
	}

	private static MethodType runImplType() {
		return MethodType.methodType(void.class, new Class<?>[] {  });
	}

	private static Object linkInit(TvInputManager$SessionCallbackRecord$5 instance) {
		try {
			final AtomicReferenceArray<Linkage> cells = Linkage.cells;
			Linkage linked;
			// The init site is bootstrapped with only lookup, name and initType, and its target
			// returns the data object for the instance.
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
			// Cell 6 holds InvokeDynamicSupport.bootstrapInit, looked up with the three-parameter
			// initBootstrapType.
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
		return MethodType.methodType(Object.class, new Class<?>[] { TvInputManager$SessionCallbackRecord$5.class });
	}

	// Caches linked call sites and handles, or the linkage error met while resolving them.
	private static final class Linkage {
		/**
		 * Seven slots: constructor site, bootstrap, constructor body, run site, run body, init
		 * site and init bootstrap, in that order from 0 to 6.
		 */
		final static AtomicReferenceArray<Linkage> cells;
		final Object value;
		final LinkageError error;

		static {
			cells = new AtomicReferenceArray<>(7);
		}

		/**
		 * An entry holds either a value or an error; a stored error is thrown on every read.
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
				// args[2] is the MethodType passed by each caller, so the returned target must
				// match it exactly; Errors propagate as they are, and any other Throwable becomes
				// a BootstrapMethodError.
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
			// Only an empty cell is written, so concurrent first calls settle on a single entry,
			// and that stored entry is what gets returned.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		static LinkageError failure(final ReflectiveOperationException cause) {
			// Maps IllegalAccessException to IllegalAccessError, NoSuchMethodException to
			// NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
			// IncompatibleClassChangeError, keeping the message and the deepest available cause.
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
	 * Sets up only the data object; this$0 and val$trackId stay null, val$type stays 0, and no
	 * constructor site is invoked.
	 */
	public TvInputManager$SessionCallbackRecord$5() {
		$$robo$init();
	}
}
