/*
 * Dispatches AudioTrack routing-change events on the Looper given at construction, calling
 * onRoutingChanged on the stored listener with the stored track and logging any other message
 * code. The constructor and handleMessage reach their private $$robo$$ bodies only through
 * invokedynamic call sites linked from Robolectric's InvokeDynamicSupport bootstrap. Each site and
 * lookup is built on first use and cached, success or failure, in one of the seven Linkage cells
 * shared by all instances. On construction the Handler is created, the fields are set,
 * __robo_data__ is fetched, and only then does the constructor call site run.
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
 * The five-argument constructor fills all four fields; handleMessage reads only track and
 * listener. The no-argument constructor leaves all four null.
 */
public class AudioTrack$NativeRoutingEventHandlerDelegate$1 extends Handler implements ShadowedObject{AudioTrack outerTrack;AudioTrack track;AudioTrack.OnRoutingChangedListener listener;AudioTrack.NativeRoutingEventHandlerDelegate outerDelegate;
  /**
   * Bound by constructorHandle and passed to the bootstrap; the body does nothing, so the fields
   * keep what the public constructor assigned.
   */
  private void $$robo$$android_media_AudioTrack_NativeRoutingEventHandlerDelegate_1$__constructor__(AudioTrack.NativeRoutingEventHandlerDelegate delegate, Looper looper, AudioTrack outer, AudioTrack eventTrack, AudioTrack.OnRoutingChangedListener eventListener) {
  }
  
  /**
   * Event logic that handleMessageHandle binds; it depends only on track, listener and msg.what.
   */
  private final void $$robo$$android_media_AudioTrack_NativeRoutingEventHandlerDelegate_1$handleMessage(Message msg) {
    // Without a track every message is dropped silently, before the code check and the log call.
    if (track == null) {
      return;
    }
    switch (msg.what) {
      // AudioSystem.NATIVE_EVENT_ROUTING_CHANGE is the only code handled.
      case AudioSystem.NATIVE_EVENT_ROUTING_CHANGE: // routing changed
        // A null listener makes a routing change a no-op.
        if (listener != null) {
          listener.onRoutingChanged(track);
        }
        break;
      // Any other code, say one of AudioTrack's position codes sent here, is logged through
      // AudioTrack.loge and otherwise ignored.
      default: 
        AudioTrack.loge("Unknown native event type: " + msg.what);
      
    }
  }
  
	private void __constructor__(AudioTrack.NativeRoutingEventHandlerDelegate delegate, Looper looper, AudioTrack outer, AudioTrack eventTrack, AudioTrack.OnRoutingChangedListener eventListener) {
		$$robo$$android_media_AudioTrack_NativeRoutingEventHandlerDelegate_1$__constructor__(delegate, looper, outer, eventTrack, eventListener);
	}

	/**
	 * The order matters: the looper goes to Handler first, the fields are assigned before
	 * $$robo$init and callConstructor so both see track and listener, and __robo_data__ is set
	 * before the constructor site receives this.
	 */
	AudioTrack$NativeRoutingEventHandlerDelegate$1(AudioTrack.NativeRoutingEventHandlerDelegate delegate, Looper looper, AudioTrack outer, AudioTrack eventTrack, AudioTrack.OnRoutingChangedListener eventListener) {
		super(looper);
		this.outerDelegate = delegate;
		this.outerTrack = outer;
		this.track = eventTrack;
		this.listener = eventListener;
		$$robo$init();
		callConstructor(this, delegate, looper, outer, eventTrack, eventListener);
	}

	/**
	 * Runs through the call site in cell 5 rather than the switch directly.
	 */
	public void handleMessage(Message msg) {
		callHandleMessage(this, msg);
	}
	/**
	 * Only the Robolectric data is filled; track stays null, so this instance ignores every
	 * message.
	 */
	public AudioTrack$NativeRoutingEventHandlerDelegate$1() {
		 $$robo$init();
	}
	/**
	 * The null check means __robo_data__ is fetched once; later calls keep it.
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
	 * Excluded from Java serialization; read back through $$robo$getData.
	 */
	public transient Object __robo_data__;

    /**
     * Per-class lazy linkage: the static cells array holds seven slots shared by every instance,
     * one per site or handle.
     */
    private static final class Linkage {
        /**
         * 0 constructor site, 1 bootstrap, 2 constructor body, 3 initializing site, 4
         * bootstrapInit, 5 handleMessage site, 6 handleMessage body.
         */
        static final AtomicReferenceArray<Linkage> cells =
                new AtomicReferenceArray<Linkage>(7);

        /**
         * Either the linked object with a null error or a null value with the error linking
         * raised.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty slot, so racing threads all get the first stored entry
         * back.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Failures stay cached: every later access throws the same error again.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * args[0] is the Lookup, args[1] the name and args[2] the MethodType; the returned site
         * must be a CallSite whose target type equals args[2], or linking fails.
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
                // Errors are rethrown; every other Throwable is wrapped in BootstrapMethodError so
                // callers can cache it as a LinkageError.
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Rejects a bootstrap with fewer than two parameters or no leading Lookup, then converts
         * its result to the Class in args[2] through an identity handle.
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
         * Turns a lookup failure into a LinkageError of the matching kind; for example
         * IllegalAccessException becomes IllegalAccessError, while an existing LinkageError cause
         * is returned unchanged.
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
            // The cause is the reflective exception's own cause if it has one, else the exception
            // itself.
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        /**
         * The erased cast lets a checked Throwable escape unwrapped; the return type exists only
         * so callers can write throw.
         */
        static <T extends Throwable>
        RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }

    /* Routes the constructor call through Robolectric's invokedynamic bootstrap. */
    private static void callConstructor(AudioTrack$NativeRoutingEventHandlerDelegate$1 instance,
                                        AudioTrack.NativeRoutingEventHandlerDelegate delegate,
                                        Looper looper,
                                        AudioTrack outer,
                                        AudioTrack eventTrack,
                                        AudioTrack.OnRoutingChangedListener eventListener) {
        // On first use, binds the bootstrap with the name __constructor__, constructorType,
        // constructorHandle and 0 into cell 0; a LinkageError from any step is stored instead.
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
        // Arguments must match constructorType exactly for invokeExact; the parameter types
        // declared here ensure that.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, delegate, looper, outer, eventTrack, eventListener);
        } catch (Throwable failure) {
            throw Linkage.<RuntimeException>pass(failure);
        }
    }

    /**
     * Cached lookup of InvokeDynamicSupport.bootstrap in cell 1, used by both the constructor and
     * handleMessage sites.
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

    /**
     * Lookup, name, type, body handle and int, the same five values the constructor and
     * handleMessage sites pass.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Six parameters: the receiver that findSpecial prepends, followed by the five of
     * constructorImplType.
     */
    private static MethodType constructorType() {
        Class<?>[] parameters = {AudioTrack$NativeRoutingEventHandlerDelegate$1.class, android.media.AudioTrack.NativeRoutingEventHandlerDelegate.class, android.os.Looper.class, android.media.AudioTrack.class, android.media.AudioTrack.class, android.media.AudioTrack.OnRoutingChangedListener.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with this class as special caller reaches the private body directly; the result
     * or error goes in cell 2.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(AudioTrack$NativeRoutingEventHandlerDelegate$1.class, "$$robo$$android_media_AudioTrack_NativeRoutingEventHandlerDelegate_1$__constructor__", constructorImplType(), AudioTrack$NativeRoutingEventHandlerDelegate$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorImplType() {
        Class<?>[] parameters = {android.media.AudioTrack.NativeRoutingEventHandlerDelegate.class, android.os.Looper.class, android.media.AudioTrack.class, android.media.AudioTrack.class, android.media.AudioTrack.OnRoutingChangedListener.class};
        return MethodType.methodType(void.class, parameters);
    }

    /* Obtains the instance's Robolectric data through the bootstrapInit call site. */
    private static Object $$robo$getInitializing(AudioTrack$NativeRoutingEventHandlerDelegate$1 instance) {
        // Built from bootstrapInit with just name and type, since bootstrapInitType takes only
        // three parameters.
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
            // The result is stored as __robo_data__ by $$robo$init.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable failure) {
            throw Linkage.<RuntimeException>pass(failure);
        }
    }

    /**
     * Looks up bootstrapInit once and keeps the handle or error in cell 4.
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
        Class<?>[] parameters = {AudioTrack$NativeRoutingEventHandlerDelegate$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /* Routes handleMessage through Robolectric's invokedynamic bootstrap. */
    private static void callHandleMessage(AudioTrack$NativeRoutingEventHandlerDelegate$1 instance,
                                          android.os.Message msg) {
        // Cell 5 pairs the handleMessage name and type with handleMessageHandle and the int 0.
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
     * The receiver comes first because the findSpecial handle adds it ahead of the Message.
     */
    private static MethodType handleMessageType() {
        Class<?>[] parameters = {AudioTrack$NativeRoutingEventHandlerDelegate$1.class, android.os.Message.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Binds the private handler through findSpecial and caches it in cell 6.
     */
    private static MethodHandle handleMessageHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(AudioTrack$NativeRoutingEventHandlerDelegate$1.class, "$$robo$$android_media_AudioTrack_NativeRoutingEventHandlerDelegate_1$handleMessage", implHandleMessageType(), AudioTrack$NativeRoutingEventHandlerDelegate$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The single Message parameter becomes two once findSpecial adds the receiver.
     */
    private static MethodType implHandleMessageType() {
        Class<?>[] parameters = {android.os.Message.class};
        return MethodType.methodType(void.class, parameters);
    }
}
