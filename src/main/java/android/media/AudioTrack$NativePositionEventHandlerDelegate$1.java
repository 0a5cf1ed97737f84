/*
 * Dispatches AudioTrack playback-position events on a Looper, calling onMarkerReached or
 * onPeriodicNotification on the stored listener with the stored track, and logs any other message
 * code. Neither handleMessage nor the constructor runs its logic directly. Each goes through a
 * static helper that links an invokedynamic call site once per class from Robolectric's
 * InvokeDynamicSupport bootstrap, handing it a findSpecial handle to the matching private $$robo$$
 * method. Handles, call sites and linking errors are cached in the seven Linkage cells, so later
 * calls reuse the first outcome. A new instance builds its Handler, sets its fields, fetches
 * __robo_data__ and then enters the constructor call site.
 */
package android.media;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * handleMessage reads track and listener; outerTrack and outerDelegate are only stored. The
 * five-argument constructor sets all four before any Robolectric hook runs, while the no-argument
 * constructor leaves them null.
 */
public class AudioTrack$NativePositionEventHandlerDelegate$1 extends Handler implements ShadowedObject{AudioTrack outerTrack;AudioTrack track;AudioTrack.OnPlaybackPositionUpdateListener listener;AudioTrack.NativePositionEventHandlerDelegate outerDelegate;
  /**
   * constructorHandle binds this empty private body and hands it to the bootstrap; the real field
   * setup happens in the public constructor, not here.
   */
  private void $$robo$$android_media_AudioTrack_NativePositionEventHandlerDelegate_1$__constructor__(AudioTrack.NativePositionEventHandlerDelegate delegate, Looper looper, AudioTrack outer, AudioTrack eventTrack, AudioTrack.OnPlaybackPositionUpdateListener eventListener) {
  }
  
  /**
   * Event logic reached through handleMessageHandle; it reads only track, listener and msg.what.
   */
  private final void $$robo$$android_media_AudioTrack_NativePositionEventHandlerDelegate_1$handleMessage(Message msg) {
    // A null track, as left by the no-argument constructor, drops every message before its code is
    // examined, so even unknown codes are not logged.
    if (track == null) {
      return;
    }
    switch (msg.what) {
      case AudioTrack.NATIVE_EVENT_MARKER: // marker reached
        // With a null listener the marker event is consumed with no callback.
        if (listener != null) {
          listener.onMarkerReached(track);
        }
        break;
      case AudioTrack.NATIVE_EVENT_NEW_POS: // periodic position update
        // Same guard for periodic updates: a message whose what is NATIVE_EVENT_NEW_POS with no
        // listener simply breaks out.
        if (listener != null) {
          listener.onPeriodicNotification(track);
        }
        break;
      // Any code other than the two position events is logged through AudioTrack.loge and
      // otherwise ignored; nothing is thrown.
      default: 
        AudioTrack.loge("Unknown native event type: " + msg.what);
      
    }
  }
  
	private void __constructor__(AudioTrack.NativePositionEventHandlerDelegate delegate, Looper looper, AudioTrack outer, AudioTrack eventTrack, AudioTrack.OnPlaybackPositionUpdateListener eventListener) {
		$$robo$$android_media_AudioTrack_NativePositionEventHandlerDelegate_1$__constructor__(delegate, looper, outer, eventTrack, eventListener);
	}

	/**
	 * super(looper) binds the Handler to the looper first. The fields are then set before
	 * $$robo$init and callConstructor, so anything those calls reach already sees track and
	 * listener, and __robo_data__ is filled before the constructor call site receives this.
	 */
	AudioTrack$NativePositionEventHandlerDelegate$1(AudioTrack.NativePositionEventHandlerDelegate delegate, Looper looper, AudioTrack outer, AudioTrack eventTrack, AudioTrack.OnPlaybackPositionUpdateListener eventListener) {
		super(looper);
		this.outerDelegate = delegate;
		this.outerTrack = outer;
		this.track = eventTrack;
		this.listener = eventListener;
		$$robo$init();
		callConstructor(this, delegate, looper, outer, eventTrack, eventListener);
	}

	/**
	 * Sends the Handler callback to the handleMessage call site in cell 5 instead of running the
	 * switch here.
	 */
	public void handleMessage(Message msg) {
		callHandleMessage(this, msg);
	}
	/**
	 * Leaves every field null and only fills __robo_data__, so messages sent to such an instance
	 * are dropped by the track null check.
	 */
	public AudioTrack$NativePositionEventHandlerDelegate$1() {
		 $$robo$init();
	}
	/**
	 * Fetches data only while __robo_data__ is null, so a second call keeps the first value.
	 */
	protected void $$robo$init() {
    	if (__robo_data__ == null) {
			__robo_data__ = $$robo$getInitializing(this);
		}
	}
	public Object $$robo$getData() {
		return __robo_data__;
	}
	/**
	 * Transient, so Java serialization skips it; set by $$robo$init and returned by
	 * $$robo$getData.
	 */
	public transient Object __robo_data__;

    /**
     * Lazily links and caches handles and call sites, one per index, for this class; the array is
     * static, so every instance shares the seven slots.
     */
    private static final class Linkage {
        /**
         * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3 initializing
         * site, 4 bootstrapInit handle, 5 handleMessage site, 6 handleMessage body handle.
         */
        static final AtomicReferenceArray<Linkage> cells =
                new AtomicReferenceArray<Linkage>(7);

        /**
         * Callers store either a linked object with a null error or a null value with the error
         * that linking raised.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * First writer wins: if two threads link the same slot, compareAndSet keeps only the
         * earlier entry and both return what the array holds, so all callers share one site or one
         * error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached linking error is rethrown on every access, so a failed link fails the same way
         * each time instead of being retried.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * args follow the bootstrap's parameter order, so args[2] is the MethodType; for
         * handleMessage it is (AudioTrack$NativePositionEventHandlerDelegate$1, Message)void, and
         * a site whose target has any other type is rejected.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return site;
            } catch (Error failure) {
                // Errors pass unchanged; any other Throwable, including the ClassCastException and
                // WrongMethodTypeException above, is wrapped in BootstrapMethodError, a
                // LinkageError the callers cache.
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first, runs it, and
         * passes the result through an identity handle of the Class in args[2], which converts it
         * to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Maps a reflective lookup failure to a LinkageError: NoSuchMethodException becomes
         * NoSuchMethodError, IllegalAccessException becomes IllegalAccessError,
         * NoSuchFieldException becomes NoSuchFieldError, anything else
         * IncompatibleClassChangeError; a LinkageError cause is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError)
                return (LinkageError) failure.getCause();
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException)
                error = new IllegalAccessError(failure.getMessage());
            if (failure instanceof NoSuchMethodException)
                error = new NoSuchMethodError(failure.getMessage());
            if (failure instanceof NoSuchFieldException)
                error = new NoSuchFieldError(failure.getMessage());
            // Keeps the underlying cause when there is one, otherwise the reflective exception
            // itself.
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        /**
         * Throws any Throwable, checked or not, without wrapping, since the cast to T is erased;
         * the RuntimeException return type only lets callers write throw so the branch is known to
         * end.
         */
        static <T extends Throwable>
        RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }

    /* Routes the constructor call through Robolectric's invokedynamic bootstrap. */
    private static void callConstructor(AudioTrack$NativePositionEventHandlerDelegate$1 instance,
                                        AudioTrack.NativePositionEventHandlerDelegate delegate,
                                        Looper looper,
                                        AudioTrack outer,
                                        AudioTrack eventTrack,
                                        AudioTrack.OnPlaybackPositionUpdateListener eventListener) {
        // Links cell 0 on first use from the name __constructor__, constructorType,
        // constructorHandle and a trailing 0 for the bootstrap's int parameter; a LinkageError,
        // including one from those helpers, is cached so later constructions rethrow it.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "__constructor__",
                        constructorType(),
                        constructorHandle(),
                        0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs arguments matching the six-parameter constructorType exactly, which
        // this method's declared parameter types supply.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, delegate, looper, outer, eventTrack, eventListener);
        } catch (Throwable failure) {
            throw Linkage.<RuntimeException>pass(failure);
        }
    }

    /**
     * Looks up InvokeDynamicSupport.bootstrap once and caches the handle or error in cell 1; both
     * the constructor and handleMessage sites use it.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(
                        InvokeDynamicSupport.class,
                        "bootstrap",
                        bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Receiver first, then the five constructor arguments: the findSpecial handle of the
     * five-parameter constructorImplType gains the receiver as its leading parameter, giving these
     * six.
     */
    private static MethodType constructorType() {
        Class<?>[] parameters = {AudioTrack$NativePositionEventHandlerDelegate$1.class, android.media.AudioTrack.NativePositionEventHandlerDelegate.class, android.os.Looper.class, android.media.AudioTrack.class, android.media.AudioTrack.class, android.media.AudioTrack.OnPlaybackPositionUpdateListener.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with this class as special caller binds the private body without virtual
     * dispatch; the handle is cached in cell 2.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(AudioTrack$NativePositionEventHandlerDelegate$1.class, "$$robo$$android_media_AudioTrack_NativePositionEventHandlerDelegate_1$__constructor__", constructorImplType(), AudioTrack$NativePositionEventHandlerDelegate$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorImplType() {
        Class<?>[] parameters = {android.media.AudioTrack.NativePositionEventHandlerDelegate.class, android.os.Looper.class, android.media.AudioTrack.class, android.media.AudioTrack.class, android.media.AudioTrack.OnPlaybackPositionUpdateListener.class};
        return MethodType.methodType(void.class, parameters);
    }

    /* Obtains the instance's Robolectric data through the bootstrapInit call site. */
    private static Object $$robo$getInitializing(AudioTrack$NativePositionEventHandlerDelegate$1 instance) {
        // Cell 3 links through bootstrapInit with the name initializing and type (instance)Object;
        // no body handle or int is passed, matching bootstrapInitType's three parameters.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(
                        bootstrapInitHandle(),
                        MethodHandles.lookup(),
                        "initializing",
                        initializingType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            // The returned Object becomes __robo_data__ in $$robo$init.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable failure) {
            throw Linkage.<RuntimeException>pass(failure);
        }
    }

    /**
     * Same pattern as bootstrapHandle, cached in cell 4.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findStatic(
                        InvokeDynamicSupport.class,
                        "bootstrapInit",
                        bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        Class<?>[] parameters = {AudioTrack$NativePositionEventHandlerDelegate$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /* Routes handleMessage through Robolectric's invokedynamic bootstrap. */
    private static void callHandleMessage(AudioTrack$NativePositionEventHandlerDelegate$1 instance,
                                          android.os.Message msg) {
        // Links cell 5 with handleMessageHandle as the body; the trailing 0 fills the bootstrap's
        // int parameter as in callConstructor.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "handleMessage",
                        handleMessageType(),
                        handleMessageHandle(),
                        0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, msg);
        } catch (Throwable failure) {
            throw Linkage.<RuntimeException>pass(failure);
        }
    }

    /**
     * Receiver then Message, because findSpecial adds the receiver to the body's one-parameter
     * type.
     */
    private static MethodType handleMessageType() {
        Class<?>[] parameters = {AudioTrack$NativePositionEventHandlerDelegate$1.class, android.os.Message.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle handleMessageHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(AudioTrack$NativePositionEventHandlerDelegate$1.class, "$$robo$$android_media_AudioTrack_NativePositionEventHandlerDelegate_1$handleMessage", implHandleMessageType(), AudioTrack$NativePositionEventHandlerDelegate$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Only the Message; findSpecial supplies the receiver, giving handleMessageType's two
     * parameters.
     */
    private static MethodType implHandleMessageType() {
        Class<?>[] parameters = {android.os.Message.class};
        return MethodType.methodType(void.class, parameters);
    }
}
