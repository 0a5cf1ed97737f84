/*
 * Runnable whose work, ending the flush of a SynthHandler's speech items, is reached through call
 * sites that Robolectric's InvokeDynamicSupport links, not by a direct call. The constructor
 * stores the handler, fetches per-instance data once through an "initializing" site, then
 * dispatches "__constructor__"; run() dispatches "run". Each site is linked on first use by
 * calling a bootstrap method with a lookup, a name, the expected MethodType and, for the two
 * dispatch sites, a handle to the matching private $$robo$$ method that holds the body. Linked
 * sites, handles and linkage errors are cached in the static Linkage.cells array, so later calls
 * reuse the first stored result.
 */
package android.speech.tts;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TextToSpeechService$SynthHandler$3 implements Runnable, ShadowedObject {

    /**
     * Per-instance data returned by the initializing call site; transient, so serialization skips
     * it, and handed out through $$robo$getData.
     */
    public transient Object __robo_data__;
    /**
     * SynthHandler whose endFlushingSpeechItems(null) the run body calls; assigned before any call
     * site runs, so the dispatched body sees it.
     */
    TextToSpeechService.SynthHandler handler;


    private void $$robo$$android_speech_tts_TextToSpeechService_SynthHandler_3$__constructor__(TextToSpeechService.SynthHandler synthHandler) {
	}


	private final void $$robo$$android_speech_tts_TextToSpeechService_SynthHandler_3$run() {
        handler.endFlushingSpeechItems(null);
	}

	private void __constructor__(TextToSpeechService.SynthHandler synthHandler) {
		$$robo$$android_speech_tts_TextToSpeechService_SynthHandler_3$__constructor__(synthHandler);
	}

	/**
	 * Order matters: handler is set first, then $$robo$init fills __robo_data__, and only then is
	 * the constructor site dispatched with the same handler.
	 */
	TextToSpeechService$SynthHandler$3(TextToSpeechService.SynthHandler handler) {
		this.handler = handler;
		$$robo$init();
		constructorSite(this, handler);
	}

	@Override
	public void run() {
		runSite(this);
	}
	/**
	 * Only fetches the per-instance data: no constructor site is dispatched and handler stays
	 * null.
	 */
	public TextToSpeechService$SynthHandler$3() {
		super();
		$$robo$init();
	}

	protected void $$robo$init() {
		// The null check keeps the init site from running again if this is called a second time on
		// the same instance.
		if ((__robo_data__) == null) {
			__robo_data__ = initSite(this);
		}
	}

	public Object $$robo$getData() {
		return __robo_data__;
	}
	/**
	 * Keeps the result of linking each call site, or the error it failed with,
	 * in its own slot of cells.
	 */

	@SuppressWarnings("unused")
	private static final class Linkage {
		/**
		 * keep is called either with a value and a null error or with a null value and an error,
		 * so get() either returns the linked object or throws.
		 */
		final Object value;
		final LinkageError error;
		/**
		 * Seven slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 run site, 4
		 * run handle, 5 init site, 6 bootstrapInit handle.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int index, Object value, LinkageError error) {
			// compareAndSet writes only into an empty slot, so when threads race the first result
			// wins and every caller gets that same Linkage back.
			cells.compareAndSet(index, null, new Linkage(value, error));
			return cells.get(index);
		}

		Object get() {
			// A cached failure is rethrown on each use instead of retrying the lookup.
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object site = bootstrap.invokeWithArguments(args);
				if (!(site instanceof CallSite)) {
					throw new ClassCastException();
				}
				// args run lookup, name, MethodType, then extras, so args[2] is the caller's type;
				// because sites are called with invokeExact, a target differing even in return
				// type is rejected here.
				if (!((CallSite) site).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return site;
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error e) {
				throw e;
			} catch (Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * Maps a reflective failure to a LinkageError: one already wrapped is returned as is;
		 * otherwise a NoSuchMethodException with message m becomes NoSuchMethodError(m), and an
		 * unmatched kind falls back to IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException cause) {
			if (cause.getCause() instanceof LinkageError) {
				return (LinkageError) cause.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException) {
				error =new IllegalAccessError(cause.getMessage());
			}
			if (cause instanceof NoSuchMethodException) {
				error =new NoSuchMethodError(cause.getMessage());
			}
			if (cause instanceof NoSuchFieldException) {
				error =new NoSuchFieldError(cause.getMessage());
			}
			error.initCause(cause.getCause() != null ? cause.getCause() : cause);
			return error;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

	private static Object initSite(TextToSpeechService$SynthHandler$3 instance) {
		// Site entry
		Linkage linked = Linkage.cells.get(5);
		if (linked == null) {
			try {
				linked = Linkage.keep(5,
						Linkage.site(
								bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()),
						null);
			} catch (LinkageError err) {
				// Link errors are cached too, so linked.get() below throws them now and on every
				// later call.
				linked = Linkage.keep(5, null, err);
			}
		}
		try {
			CallSite site = (CallSite) linked.get();
			// The (Object) cast makes the call's type exactly (SynthHandler$3) -> Object, as
			// invokeExact requires.
			return (Object) site.getTarget().invokeExact(instance);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle bootstrapInitHandle() {
		// bootstrap method handle
		Linkage linked = Linkage.cells.get(6);
		if (linked == null) {
			try {
				linked = Linkage.keep(6,
						MethodHandles.lookup()
								.findStatic(InvokeDynamicSupport.class,
								"bootstrapInit", bootstrapInitType()),
						null);
			} catch (ReflectiveOperationException err) {
				// A failed findStatic is converted by failure, for example NoSuchMethodException
				// into NoSuchMethodError, before caching.
				linked = Linkage.keep(6, null, Linkage.failure(err));
			} catch (LinkageError err) {
				linked = Linkage.keep(6, null, err);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapInitType() {
		// bootstrapInit must take exactly these three parameters and return CallSite, or
		// findStatic fails.
		Class<?>[] parameterTypes = new Class<?>[] {
				MethodHandles.Lookup.class,
				String.class,
				MethodType.class };
		// bootstrap linker arguments
		return MethodType.methodType(CallSite.class, parameterTypes);
	}

	private static MethodType initType() {
		Class<?>[] parameterTypes = new Class<?>[] {
				TextToSpeechService$SynthHandler$3.class };
		// caller linker arguments
		return MethodType.methodType(Object.class, parameterTypes);
	}

	private static void constructorSite(TextToSpeechService$SynthHandler$3 instance, TextToSpeechService.SynthHandler handler) {
		// Site entry
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				// Links "__constructor__" through the shared bootstrap, passing the handle to the
				// private constructor body and the int 0 as extra arguments.
				linked = Linkage.keep(0,
						Linkage.site(
								bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0),
						null);
			} catch (LinkageError err) {
				linked = Linkage.keep(0, null, err);
			}
		}
		try {
			CallSite site = (CallSite) linked.get();
			site.getTarget().invokeExact(instance, handler);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		// bootstrap method handle
		Linkage linked = Linkage.cells.get(1);
		// Slot 1 is shared by the constructor and run sites, so the bootstrap method is looked up
		// once for both.
		if (linked == null) {
			try {
				linked = Linkage.keep(1,
						MethodHandles.lookup()
								.findStatic(InvokeDynamicSupport.class,
								"bootstrap", bootstrapType()),
						null);
			} catch (ReflectiveOperationException err) {
				linked = Linkage.keep(1, null, Linkage.failure(err));
			} catch (LinkageError err) {
				linked = Linkage.keep(1, null, err);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		// Matches the five arguments constructorSite and runSite pass: lookup, name, site type,
		// target handle and an int.
		Class<?>[] parameterTypes = new Class<?>[] {
				MethodHandles.Lookup.class,
				String.class,
				MethodType.class,
				MethodHandle.class,
				int.class };
		// bootstrap linker arguments
		return MethodType.methodType(CallSite.class, parameterTypes);
	}

	private static MethodType constructorType() {
		Class<?>[] parameterTypes = new Class<?>[] {
				TextToSpeechService$SynthHandler$3.class,
				TextToSpeechService.SynthHandler.class };
		// caller linker arguments
		return MethodType.methodType(void.class, parameterTypes);
	}

	/**
	 * findSpecial with this class as caller reaches the private method and prepends the receiver,
	 * so the handle type becomes (SynthHandler$3, SynthHandler) -> void, equal to constructorType
	 * as Linkage.site demands.
	 */
	private static MethodHandle constructorHandle() {
		// handle to the __robo$$ method
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2,
						MethodHandles.lookup()
								.findSpecial(TextToSpeechService$SynthHandler$3.class, "$$robo$$android_speech_tts_TextToSpeechService_SynthHandler_3$__constructor__", superConstructorType(),
										TextToSpeechService$SynthHandler$3.class),
						null);
			} catch (ReflectiveOperationException err) {
				linked = Linkage.keep(2, null, Linkage.failure(err));
			} catch (LinkageError err) {
				linked = Linkage.keep(2, null, err);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType superConstructorType() {
		Class<?>[] parameterTypes = new Class<?>[] {
				TextToSpeechService.SynthHandler.class };
		// special-call linker arguments
		return MethodType.methodType(void.class, parameterTypes);
	}

	/**
	 * Same pattern as constructorSite, in slot 3, with runHandle as the target.
	 */
	private static void runSite(TextToSpeechService$SynthHandler$3 instance) {
		// Site entry
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3,
						Linkage.site(
								bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0),
						null);
			} catch (LinkageError err) {
				linked = Linkage.keep(3, null, err);
			}
		}
		try {
			CallSite site = (CallSite) linked.get();
			site.getTarget().invokeExact(instance);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodType runType() {
		Class<?>[] parameterTypes = new Class<?>[] {
				TextToSpeechService$SynthHandler$3.class };
		// caller linker arguments
		return MethodType.methodType(void.class, parameterTypes);
	}

	private static MethodHandle runHandle() {
		// handle to the __robo$$ method
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				// The () -> void of runSpecialType becomes (SynthHandler$3) -> void once the
				// receiver is prepended, matching runType.
				linked = Linkage.keep(4,
						MethodHandles.lookup()
								.findSpecial(TextToSpeechService$SynthHandler$3.class, "$$robo$$android_speech_tts_TextToSpeechService_SynthHandler_3$run", runSpecialType(),
										TextToSpeechService$SynthHandler$3.class),
						null);
			} catch (ReflectiveOperationException err) {
				linked = Linkage.keep(4, null, Linkage.failure(err));
			} catch (LinkageError err) {
				linked = Linkage.keep(4, null, err);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType runSpecialType() {
		Class<?>[] parameterTypes = new Class<?>[] {};
		// special-call linker arguments
		return MethodType.methodType(void.class, parameterTypes);
	}
}
