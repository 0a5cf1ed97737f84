/*
 * Routes the MediaSession.Callback seek and rating events of a RemoteControlClient through lazily
 * linked method-handle call sites and forwards them to that client. Each public entry point (the
 * client-taking constructor, onSeekTo, onSetRating) calls a static link helper. On first use, that
 * helper asks an InvokeDynamicSupport bootstrap for a CallSite whose target is the matching
 * private $$robo$$ method, then invokes that target. Handles, call sites and linking errors are
 * cached in LinkageSupport's shared cells array, one fixed slot per item, so later calls and
 * instances reuse them. $$robo$init fills __robo_data__ through a separate bootstrapInit call
 * site.
 */
package android.media;

import android.media.session.MediaSession;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class RemoteControlClient$1 extends MediaSession.Callback implements ShadowedObject
{

	/**
	 * Per-instance data produced by the init call site; $$robo$init sets it only while it is still
	 * null, and $$robo$getData returns it.
	 */
	public transient Object __robo_data__;

    /**
     * Receiver of the forwarded events, assigned by the client-taking constructor before any
     * linking runs.
     */
    RemoteControlClient client;

    private void $$robo$$android_media_RemoteControlClient_1$__constructor__(RemoteControlClient client)
    {
    }

    private final void $$robo$$android_media_RemoteControlClient_1$onSeekTo(long pos)
    {
        client.onSeekTo(client.mCurrentClientGenId, pos);
    }

    private final void $$robo$$android_media_RemoteControlClient_1$onSetRating(Rating rating)
    {
        // Rating events are dropped unless the FLAG_KEY_MEDIA_RATING bit is set in the client's
        // transport flags; when it is set, the rating goes to the client as a metadata update
        // under RATING_KEY_BY_USER, tagged with the current generation id.
        if((client.mTransportControlFlags & RemoteControlClient.FLAG_KEY_MEDIA_RATING) != 0)
        {
            client.onUpdateMetadata(client.mCurrentClientGenId, MediaMetadataEditor.RATING_KEY_BY_USER, rating);
        }
    }

	private void __constructor__(RemoteControlClient client){
		$$robo$$android_media_RemoteControlClient_1$__constructor__(client);
	}

    /**
     * Steps run in this order: super() runs the MediaSession.Callback constructor, the client
     * field is stored, per-instance data is initialized, and only then is the constructor hook
     * dispatched through call site cell 0 with the same client.
     */
    RemoteControlClient$1(RemoteControlClient client)
    {
        super();
        this.client = client;
    	$$robo$init();
    	linkConstructor(this, client);
    }

    /**
     * The private body is reached only through linkOnSeekTo, which dispatches via the call site in
     * cell 3 and links it on first use.
     */
    @Override
	public void onSeekTo(long pos){
    	linkOnSeekTo(this, pos);
	}

	/**
	 * Dispatches through the call site in cell 5, so the flag check in the private body runs only
	 * if that site links.
	 */
	@Override
	public void onSetRating(Rating rating){
    	linkOnSetRating(this, rating);
	}

	public RemoteControlClient$1()
	{
		$$robo$init();
	}

	@Override
	protected void $$robo$init() {
		// The null check stops the init call site from running again if $$robo$init is reached
		// more than once for one object.
		if(__robo_data__ == null){
			__robo_data__ = linkInit(this);
		}
	}

	@Override
	public Object $$robo$getData() {
		return __robo_data__;
	}

	/**
	 * Cell 0 caches the constructor call site or the LinkageError from building it; only the first
	 * stored result is kept, so a failed link rethrows that same error on every later call.
	 */
	private static void linkConstructor(RemoteControlClient$1 self, RemoteControlClient client)
	{
		LinkageSupport linked = LinkageSupport.cells.get(0);
		if (linked == null) {
			try {
				// Bootstrap arguments are the lookup, the name, the site type
				// (RemoteControlClient$1, RemoteControlClient)void, the target handle and the int
				// 0, in the order bootstrapType declares.
				linked = LinkageSupport.keep(0,
						LinkageSupport.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0),
						null);
			} catch (LinkageError error) {
				linked = LinkageSupport.keep(0, null, error);
			}
		}
		// invokeExact needs the static argument types to equal the site type exactly; any
		// throwable from the target, checked or not, is rethrown unchanged by pass.
		try {
			((CallSite) linked.get()).getTarget().invokeExact(self, client);
		} catch (Throwable thrown) {
			throw LinkageSupport.pass(thrown);
		}
	}

	/**
	 * Cell 1 holds the handle to InvokeDynamicSupport.bootstrap, which all three link helpers
	 * share; a failed lookup is turned into a LinkageError by failure and cached.
	 */
	private static MethodHandle bootstrapHandle() {
		LinkageSupport linked = LinkageSupport.cells.get(1);
		if (linked == null) {
			try {
				linked = LinkageSupport.keep(1,
						MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = LinkageSupport.keep(1, null, LinkageSupport.failure(error));
			} catch (LinkageError error) {
				linked = LinkageSupport.keep(1, null, error);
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
		Class<?>[] parameters = {RemoteControlClient$1.class, RemoteControlClient.class};
		return MethodType.methodType(void.class, parameters);
	}

	/**
	 * findSpecial binds the private method without virtual dispatch and prepends the receiver, so
	 * constructorType (RemoteControlClient)void becomes (RemoteControlClient$1,
	 * RemoteControlClient)void, which equals the site type that site checks against.
	 */
	private static MethodHandle constructorHandle() {
		LinkageSupport linked = LinkageSupport.cells.get(2);
		if (linked == null) {
			try {
				linked = LinkageSupport.keep(2,
						MethodHandles.lookup()
						.findSpecial(RemoteControlClient$1.class,
						"$$robo$$android_media_RemoteControlClient_1$__constructor__", constructorType(),
						RemoteControlClient$1.class), null);
			} catch (ReflectiveOperationException error) {
				linked = LinkageSupport.keep(2, null, LinkageSupport.failure(error));
			} catch (LinkageError error) {
				linked = LinkageSupport.keep(2, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType constructorType() {
		Class<?>[] parameters = {RemoteControlClient.class};
		return MethodType.methodType(void.class, parameters);
	}

	/**
	 * Same pattern as linkConstructor, with cell 3 for the site and cell 4 for its target handle;
	 * the position stays a primitive long, so invokeExact needs no boxing.
	 */
	private static void linkOnSeekTo(RemoteControlClient$1 self, long pos) {
		LinkageSupport linked = LinkageSupport.cells.get(3);
		if (linked == null) {
			try {
				linked = LinkageSupport.keep(3,
						LinkageSupport.site(bootstrapHandle(), MethodHandles.lookup(), "onSeekTo", onSeekToSiteType(), onSeekToHandle(), 0), null);
			} catch (LinkageError error) {
				linked = LinkageSupport.keep(3, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(self, pos);
		} catch (Throwable thrown) {
			throw LinkageSupport.pass(thrown);
		}
	}

	private static MethodType onSeekToSiteType() {
		Class<?>[] parameters = {RemoteControlClient$1.class, long.class};
		return MethodType.methodType(void.class, parameters);
	}

	private static MethodHandle onSeekToHandle() {
		LinkageSupport linked = LinkageSupport.cells.get(4);
		if (linked == null) {
			try {
				linked = LinkageSupport.keep(4,
						MethodHandles.lookup()
						.findSpecial(RemoteControlClient$1.class,
						"$$robo$$android_media_RemoteControlClient_1$onSeekTo", onSeekToType(), RemoteControlClient$1.class),
						null);
			} catch (ReflectiveOperationException error) {
				linked = LinkageSupport.keep(4, null, LinkageSupport.failure(error));
			} catch (LinkageError error) {
				linked = LinkageSupport.keep(4, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType onSeekToType() {
		Class<?>[] parameters = {long.class};
		return MethodType.methodType(void.class, parameters);
	}

	/**
	 * Cells 5 and 6 hold the rating site and its target handle, built the same way as for
	 * onSeekTo.
	 */
	private static void linkOnSetRating(RemoteControlClient$1 self, Rating rating)
	{
		LinkageSupport linked = LinkageSupport.cells.get(5);
		if (linked == null) {
			try {
				linked = LinkageSupport.keep(5,
						LinkageSupport.site(bootstrapHandle(), MethodHandles.lookup(), "onSetRating", onSetRatingSiteType(), onSetRatingHandle(), 0), null);
			} catch (LinkageError error) {
				linked = LinkageSupport.keep(5, null, error);
			}
		}
		try {
			((CallSite) linked.get()).getTarget().invokeExact(self, rating);
		} catch (Throwable thrown) {
			throw LinkageSupport.pass(thrown);
		}
	}

	private static MethodType onSetRatingSiteType() {
		Class<?>[] parameters = {RemoteControlClient$1.class, Rating.class};
		return MethodType.methodType(void.class, parameters);
	}

	private static MethodHandle onSetRatingHandle() {
		LinkageSupport linked = LinkageSupport.cells.get(6);
		if (linked == null) {
			try {
				linked = LinkageSupport.keep(6,
						MethodHandles.lookup()
						.findSpecial(RemoteControlClient$1.class,
						"$$robo$$android_media_RemoteControlClient_1$onSetRating", onSetRatingType(),
						RemoteControlClient$1.class), null);
			} catch (ReflectiveOperationException error) {
				linked = LinkageSupport.keep(6, null, LinkageSupport.failure(error));
			} catch (LinkageError error) {
				linked = LinkageSupport.keep(6, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType onSetRatingType() {
		Class<?>[] parameters = {Rating.class};
		return MethodType.methodType(void.class, parameters);
	}

	/**
	 * bootstrapInit takes only a lookup, a name and a type, so this site gets no target handle;
	 * the (Object) cast makes the invokeExact return type match initType's Object result.
	 */
	private static Object linkInit(RemoteControlClient$1 self)
	{
		LinkageSupport linked = LinkageSupport.cells.get(7);
		if (linked == null) {
			try {
				linked = LinkageSupport.keep(7, LinkageSupport.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()),
						null);
			} catch (LinkageError error) {
				linked = LinkageSupport.keep(7, null, error);
			}
		}
		try {
			return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
		} catch (Throwable thrown) {
			throw LinkageSupport.pass(thrown);
		}
	}

	/**
	 * Cell 8 caches the bootstrapInit handle, kept apart from cell 1 because its type has three
	 * parameters instead of five.
	 */
	private static MethodHandle initBootstrapHandle() {
		LinkageSupport linked = LinkageSupport.cells.get(8);
		if (linked == null) {
			try {
				linked = LinkageSupport.keep(8,
						MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initCallSiteType()), null);
			} catch (ReflectiveOperationException error) {
				linked = LinkageSupport.keep(8, null, LinkageSupport.failure(error));
			} catch (LinkageError error) {
				linked = LinkageSupport.keep(8, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType initCallSiteType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(CallSite.class, parameters);
	}

	private static MethodType initType() {
		Class<?>[] parameters = {RemoteControlClient$1.class};
		return MethodType.methodType(Object.class, parameters);
	}

	// Holds, per cell, either the linked value or the error that linking raised.
	private static final class LinkageSupport {
		/**
		 * Nine slots, indexed 0 to 8 by the link helpers above; a null slot means that item has
		 * not been linked yet.
		 */
		static final AtomicReferenceArray<LinkageSupport> cells = new AtomicReferenceArray<>(9);
		final Object value;
		final LinkageError error;

		LinkageSupport(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet writes only into an empty slot, so when threads race, the first result
		 * wins, and every caller gets back that stored entry rather than its own.
		 */
		static LinkageSupport keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new LinkageSupport(value, error));
			return cells.get(cell);
		}

		/**
		 * A cached error is rethrown as the same object on each call; otherwise the linked value
		 * is returned.
		 */
		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * arguments[2] is the requested site type; a result that is not a CallSite, or whose
		 * target type differs, fails. Errors pass through unchanged, and any other throwable is
		 * wrapped in BootstrapMethodError.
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
		 * Maps reflective failures to the matching LinkageError. For example, a
		 * NoSuchMethodException without a cause becomes a NoSuchMethodError with that exception as
		 * its cause. An existing LinkageError cause is returned directly, and other types become
		 * IncompatibleClassChangeError.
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
		 * The cast to T is erased, so any throwable is rethrown without wrapping; the
		 * RuntimeException return type only lets callers write throw pass(...), and the method
		 * never returns normally.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
