/*
 * Handler that delivers audio device events to an AudioDeviceCallback on a chosen Looper. Its
 * constructor body, handleMessage and per-instance data setup are each reached through a CallSite
 * bootstrapped by Robolectric's InvokeDynamicSupport. Each public entry calls a static site$
 * helper, which on first use builds the call site from a bootstrap handle and a findSpecial handle
 * to the matching private $$robo$$ method, then invokes the site's target exactly. Call sites,
 * handles and linking errors live in the seven slots of Linkage$.cells, shared by all instances,
 * and the first value stored in a slot is kept for good.
 */
package android.media;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class AudioManager$NativeEventHandlerDelegate$1 extends Handler implements ShadowedObject {
      /**
       * The four-argument constructor sets all three fields; the no-argument constructor leaves
       * them null.
       */
      AudioManager.NativeEventHandlerDelegate delegate;;
      AudioManager manager;;
      /**
       * When null, both device-event cases in the handler drop the message without calling
       * anything.
       */
      AudioDeviceCallback callback;;

      /**
       * Only forwards to the empty private method below; the fields are assigned by the
       * constructor itself.
       */
      private void __constructor__(AudioManager.NativeEventHandlerDelegate delegate, Looper looper, AudioManager manager, AudioDeviceCallback callback) {
          $$robo$$android_media_AudioManager_NativeEventHandlerDelegate_1$__constructor__(delegate, looper, manager, callback);
      }
      private void $$robo$$android_media_AudioManager_NativeEventHandlerDelegate_1$__constructor__(AudioManager.NativeEventHandlerDelegate delegate, Looper looper, AudioManager manager, AudioDeviceCallback callback) {}

      AudioManager$NativeEventHandlerDelegate$1(AudioManager.NativeEventHandlerDelegate delegate, Looper looper, AudioManager manager, AudioDeviceCallback callback) {
        // Binding to the given looper makes queued messages reach handleMessage on that looper's
        // thread.
        super(looper);
        this.delegate = delegate;
        this.manager = manager;
        this.callback = callback;
        // The fields are assigned before $$robo$init and site$0 run, so any target reached from
        // them can already read delegate, manager and callback.
        $$robo$init();
        site$0(this, delegate, looper, manager, callback);
      }

      /**
       * Handler's no-argument constructor takes the current thread's looper, and callback stays
       * null, so no event from this instance reaches a callback.
       */
      public AudioManager$NativeEventHandlerDelegate$1() {
        $$robo$init();
      }

      @java.lang.Override
      public void handleMessage(Message msg) {
          // Dispatch goes through the linked call site rather than straight to the switch below,
          // so the site's target decides what runs.
          site$1(this, msg);
      }
      private final void $$robo$$android_media_AudioManager_NativeEventHandlerDelegate_1$handleMessage(Message msg) {
          switch(msg.what) {
              // Falls through on purpose, so a registration message is handled like an add and
              // reports msg.obj as newly added devices.
              case AudioManager.MSG_DEVICES_CALLBACK_REGISTERED: 
                  
              case AudioManager.MSG_DEVICES_DEVICES_ADDED: 
                  if (callback != null) {
                      // msg.obj must be an AudioDeviceInfo[] or null; any other type throws
                      // ClassCastException here.
                      callback.onAudioDevicesAdded((AudioDeviceInfo[]) msg.obj);
                  }
                  break;
              case AudioManager.MSG_DEVICES_DEVICES_REMOVED: 
                  if (callback != null) {
                      callback.onAudioDevicesRemoved((AudioDeviceInfo[]) msg.obj);
                  }
                  break;
              default: 
                  // Unrecognised what values are only logged, never rethrown.
                  android.util.Log.e(android.media.AudioManager.TAG, ("Unknown native event type: " + msg.what));
                  break;
          }
      } ;

    /**
     * Transient, so Java serialization skips it; a deserialized instance holds null until
     * $$robo$init runs.
     */
    public transient java.lang.Object __robo_data__;
    @java.lang.Override
    protected void $$robo$init() {
        // Guards against running the init site twice per instance; if site$2 returns null, the
        // next call tries again.
        if (__robo_data__ == null) {
            __robo_data__ = site$2(this);
        }
    }
    
    @java.lang.Override
    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }
    
    private static void site$0(AudioManager$NativeEventHandlerDelegate$1 receiver, AudioManager.NativeEventHandlerDelegate delegate, Looper looper, AudioManager manager, AudioDeviceCallback callback) {
        // Slot 0 caches the constructor call site; a linking failure is cached too, so get()
        // rethrows it on every later construction without relinking.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // InvokeDynamicSupport.bootstrap receives the lookup, the name, type$1, the handle
                // to the private constructor body and 0; only the target it returns is invoked.
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage$.keep(0, null, e);
            }
        }
        try {
            ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(receiver, delegate, looper, manager, callback);
        } catch (Throwable e) {
            // Rethrows whatever the target threw, checked exceptions included, without wrapping.
            throw Linkage$.pass(e);
        }
    }

    private static java.lang.invoke.MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        try {
            if (linked == null) {
                // findStatic succeeds only if bootstrap's signature matches type$0 exactly;
                // otherwise the NoSuchMethodException becomes a cached NoSuchMethodError.
                linked = Linkage$.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
            }
        } catch (ReflectiveOperationException e) {
            linked = Linkage$.keep(1, null, Linkage$.failure(e));
        } catch (LinkageError e) {
            linked = Linkage$.keep(1, null, e);
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType type$0() {
        // Bootstrap signature: (Lookup, String, MethodType, MethodHandle, int) returning CallSite.
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new Class[] { java.lang.invoke.MethodHandles.Lookup.class ,java.lang.String.class ,java.lang.invoke.MethodType.class ,java.lang.invoke.MethodHandle.class ,int.class });
    }

    private static java.lang.invoke.MethodType type$1() {
        // Starts with the receiver because the call site gets it as an explicit first argument;
        // type$2 omits it because a findSpecial handle adds the receiver itself.
        return java.lang.invoke.MethodType.methodType(void.class, new Class[] { android.media.AudioManager$NativeEventHandlerDelegate$1.class ,AudioManager.NativeEventHandlerDelegate.class ,Looper.class ,AudioManager.class ,AudioDeviceCallback.class });
    }

    private static java.lang.invoke.MethodHandle handle$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        try {
            if (linked == null) {
                // findSpecial with this class as caller yields a non-virtual handle to the private
                // method, whose type becomes (receiver, delegate, looper, manager, callback) ->
                // void.
                linked = Linkage$.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(AudioManager$NativeEventHandlerDelegate$1.class, "$$robo$$android_media_AudioManager_NativeEventHandlerDelegate_1$__constructor__", type$2(), AudioManager$NativeEventHandlerDelegate$1.class), null);
            }
        } catch (ReflectiveOperationException e) {
            linked = Linkage$.keep(2, null, Linkage$.failure(e));
        } catch (LinkageError e) {
            linked = Linkage$.keep(2, null, e);
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType type$2() {
        return java.lang.invoke.MethodType.methodType(void.class, new Class[] { AudioManager.NativeEventHandlerDelegate.class ,Looper.class ,AudioManager.class ,AudioDeviceCallback.class });
    }

    private static void site$1(AudioManager$NativeEventHandlerDelegate$1 receiver, Message msg) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                // Same pattern as site$0 in slots 3 and 4: type$3 is (receiver, Message) -> void,
                // matching handle$2 once its receiver is added.
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), java.lang.invoke.MethodHandles.lookup(), "handleMessage", type$3(), handle$2(), 0), null);
            } catch (LinkageError e) {
                linked = Linkage$.keep(3, null, e);
            }
        }
        try {
            ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(receiver, msg);
        } catch (Throwable e) {
            throw Linkage$.pass(e);
        }
    }

    private static java.lang.invoke.MethodType type$3() {
        return java.lang.invoke.MethodType.methodType(void.class, new Class[] { android.media.AudioManager$NativeEventHandlerDelegate$1.class ,Message.class });
    }

    private static java.lang.invoke.MethodHandle handle$2() {
        Linkage$ linked = Linkage$.cells.get(4);
        try {
            if (linked == null) {
                linked = Linkage$.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(AudioManager$NativeEventHandlerDelegate$1.class, "$$robo$$android_media_AudioManager_NativeEventHandlerDelegate_1$handleMessage", type$4(), AudioManager$NativeEventHandlerDelegate$1.class), null);
            }
        } catch (ReflectiveOperationException e) {
            linked = Linkage$.keep(4, null, Linkage$.failure(e));
        } catch (LinkageError e) {
            linked = Linkage$.keep(4, null, e);
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType type$4() {
        return java.lang.invoke.MethodType.methodType(void.class, new Class[] { Message.class });
    }

    private static java.lang.Object site$2(AudioManager$NativeEventHandlerDelegate$1 receiver) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                // Uses bootstrapInit with no extra arguments, so Linkage$.site checks the target
                // against type$6, (receiver) -> Object.
                linked = Linkage$.keep(5, Linkage$.site(handle$3(), java.lang.invoke.MethodHandles.lookup(), "initializing", type$6()), null);
            } catch (LinkageError e) {
                linked = Linkage$.keep(5, null, e);
            }
        }
        try {
            return (java.lang.Object) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable e) {
            throw Linkage$.pass(e);
        }
    }

    private static java.lang.invoke.MethodHandle handle$3() {
        Linkage$ linked = Linkage$.cells.get(6);
        try {
            if (linked == null) {
                linked = Linkage$.keep(6, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$5()), null);
            }
        } catch (ReflectiveOperationException e) {
            linked = Linkage$.keep(6, null, Linkage$.failure(e));
        } catch (LinkageError e) {
            linked = Linkage$.keep(6, null, e);
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType type$5() {
        // Three-parameter bootstrap signature, without the handle and int that type$0 adds.
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new Class[] { java.lang.invoke.MethodHandles.Lookup.class ,java.lang.String.class ,java.lang.invoke.MethodType.class });
    }

    private static java.lang.invoke.MethodType type$6() {
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, new Class[] { android.media.AudioManager$NativeEventHandlerDelegate$1.class });
    }

    // Caches each linked call site or method handle, or the error from linking it, per slot.
    private static final class Linkage$ {
        /**
         * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3
         * handleMessage site, 4 handleMessage body handle, 5 init site, 6 bootstrapInit handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage$> cells = new java.util.concurrent.atomic.AtomicReferenceArray(7);

        final Object value;
        
        /**
         * In every keep call here, value is null whenever error is set.
         */
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int location, Object value, LinkageError error) {
            // compareAndSet keeps the first entry; if two threads link the same slot at once, both
            // get back whichever was stored first.
            cells.compareAndSet(location, null, new Linkage$(value, error));
            return cells.get(location);
        }

        Object get() {
            // Rethrows the same cached error instance each time, so a failed slot is never linked
            // again.
            if (error != null) throw error;
            return value;
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                // args[2] is the MethodType passed by the caller (after lookup and name), so
                // invokeExact with that type will match the target.
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                // Requires a bootstrap taking at least two parameters with a Lookup first, then
                // casts its result through an identity handle for the class in args[2].
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned unchanged; otherwise the
            // exception is mapped by type, e.g. NoSuchMethodException("x") with no cause becomes
            // NoSuchMethodError("x") caused by that exception.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            // Falls back to the exception itself as cause when it has none, so the reflective
            // detail is never lost.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The unchecked cast to an erased T lets any Throwable escape unwrapped; the
            // RuntimeException return type only lets callers write throw pass(e).
            throw (T) throwable;
        }

    }

}
