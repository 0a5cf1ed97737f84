/*
 * Receives new-session binder calls for the enclosing VoiceInteractionSessionService and turns
 * each one into a MSG_NEW_SESSION message queued on the service's mHandlerCaller. The constructor
 * and newSession do not run their bodies directly. Each goes through a CallSite built by
 * Robolectric's InvokeDynamicSupport.bootstrap, which receives a handle to the matching private
 * $$robo$$ body and returns the target that is actually invoked. Per-instance data comes from a
 * separate bootstrapInit call site and is held in __robo_data__. The nested Linkage class keeps
 * every looked-up handle and call site, or the error from building it, in a static seven-slot
 * array, and the first entry stored in a slot is the one all later calls use.
 */
package android.service.voice;

import android.os.Bundle;
import android.os.IBinder;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class VoiceInteractionSessionService$1 extends IVoiceInteractionSessionService.Stub implements ShadowedObject {
    /**
     * Filled once by $$robo$init from the initializing call site and returned unchanged by
     * $$robo$getData. Being transient, Java serialization skips it.
     */
    public transient Object __robo_data__;

    /**
     * Enclosing service, set only by the one-argument constructor. The newSession body reads its
     * mHandlerCaller.
     */
    VoiceInteractionSessionService this$0;

    private void __constructor__(VoiceInteractionSessionService service) {
        $$robo$$android_service_voice_VoiceInteractionSessionService_1$__constructor__(service);
    }

    /**
     * Has no statements, because the constructor itself stores this$0. This is the method that
     * constructorHandle binds and hands to the bootstrap for the __constructor__ call site.
     */
    private void $$robo$$android_service_voice_VoiceInteractionSessionService_1$__constructor__(VoiceInteractionSessionService service) {
    }

    /**
     * Order matters here: this$0 is stored first, then per-instance data is created, and only then
     * does the constructor call site run, so both are in place before its target receives this
     * object.
     */
    VoiceInteractionSessionService$1(VoiceInteractionSessionService service) {
        this$0 = service;
        $$robo$init();
        invokeConstructor(this, service);
    }

    @Override
    public void newSession(IBinder token, Bundle args, int startFlags) {
        // Routes through the call site in slot 3 instead of calling the body directly, so the
        // target chosen by bootstrap decides what happens. The body below is the handle bootstrap
        // is given.
        invokeNewSession(this, token, args, startFlags);
    }

    private final void $$robo$$android_service_voice_VoiceInteractionSessionService_1$newSession(IBinder token, Bundle args, int startFlags) {
        // Packs startFlags as the int and token and args as the two objects of a MSG_NEW_SESSION
        // message, then queues it rather than starting the session here.
        // VoiceInteractionSessionService$2.executeMessage reads them back from argi1, arg1 and
        // arg2 and calls doNewSession.
        this$0.mHandlerCaller.sendMessage(
                this$0.mHandlerCaller.obtainMessageIOO(VoiceInteractionSessionService.MSG_NEW_SESSION, startFlags, token, args));
    }

    /**
     * Creates per-instance data but leaves this$0 null and skips the constructor call site, so the
     * newSession body would throw NullPointerException on an instance built this way.
     */
    public VoiceInteractionSessionService$1() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check makes repeat calls harmless once data exists. If the call site returns
        // null, the next call tries again.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static void invokeConstructor(VoiceInteractionSessionService$1 receiver, VoiceInteractionSessionService service) {
        // Slot 0 is linked on first use. Bootstrap gets the lookup, the name __constructor__, the
        // expected type and the body handle, and a LinkageError raised while linking is stored in
        // the slot, so every later construction rethrows that same error instead of retrying.
        Linkage boot = Linkage.cells.get(0);
        if (boot == null) {
            try {
                boot = Linkage.keep(0, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                boot = Linkage.keep(0, null, error);
            }
        }
        try {
            MethodHandle bound = ((CallSite) boot.get()).getTarget();
            // invokeExact needs the call's static types to match the target exactly. Here they are
            // (VoiceInteractionSessionService$1, VoiceInteractionSessionService) with a void
            // result, which is the same as constructorType, and Linkage.callSite has already
            // checked the target against it.
            bound.invokeExact(receiver, service);
        } catch (Throwable t) {
            // Rethrows whatever the target threw, checked or not, without wrapping it.
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the bootstrap handle shared by the constructor and newSession call sites. A
        // failed findStatic is turned into a LinkageError by Linkage.failure and cached just like
        // a success.
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException cause) {
                cell = Linkage.keep(1, null, Linkage.failure(cause));
            } catch (LinkageError error) {
                cell = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] paramTypes = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, paramTypes);
    }

    private static MethodType constructorType() {
        Class<?>[] paramTypes = {VoiceInteractionSessionService$1.class, VoiceInteractionSessionService.class};
        return MethodType.methodType(void.class, paramTypes);
    }

    private static MethodHandle constructorHandle() {
        // findSpecial with this class as the caller binds the private body without virtual
        // dispatch, and adds the receiver as a leading parameter. For example,
        // (VoiceInteractionSessionService)void becomes (VoiceInteractionSessionService$1,
        // VoiceInteractionSessionService)void, which equals constructorType.
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
            try {
                cell = Linkage.keep(2, MethodHandles.lookup().findSpecial(VoiceInteractionSessionService$1.class, "$$robo$$android_service_voice_VoiceInteractionSessionService_1$__constructor__", constructorBodyType(), VoiceInteractionSessionService$1.class), null);
            } catch (ReflectiveOperationException cause) {
                cell = Linkage.keep(2, null, Linkage.failure(cause));
            } catch (LinkageError error) {
                cell = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType constructorBodyType() {
        Class<?>[] paramTypes = {VoiceInteractionSessionService.class};
        return MethodType.methodType(void.class, paramTypes);
    }

    private static void invokeNewSession(VoiceInteractionSessionService$1 receiver, IBinder token, Bundle args, int startFlags) {
        // Uses the same linking scheme as invokeConstructor, on slots 3 and 4. The checked type is
        // newSessionType, which is newSessionBodyType with the receiver prepended.
        Linkage boot = Linkage.cells.get(3);
        if (boot == null) {
            try {
                boot = Linkage.keep(3, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "newSession", newSessionType(), newSessionBodyHandle(), 0), null);
            } catch (LinkageError error) {
                boot = Linkage.keep(3, null, error);
            }
        }
        try {
            MethodHandle bound = ((CallSite) boot.get()).getTarget();
            bound.invokeExact(receiver, token, args, startFlags);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType newSessionType() {
        Class<?>[] paramTypes = {VoiceInteractionSessionService$1.class, IBinder.class, Bundle.class, int.class};
        return MethodType.methodType(void.class, paramTypes);
    }

    private static MethodHandle newSessionBodyHandle() {
        Linkage cell = Linkage.cells.get(4);
        if (cell == null) {
            try {
                cell = Linkage.keep(4, MethodHandles.lookup().findSpecial(VoiceInteractionSessionService$1.class, "$$robo$$android_service_voice_VoiceInteractionSessionService_1$newSession", newSessionBodyType(), VoiceInteractionSessionService$1.class), null);
            } catch (ReflectiveOperationException cause) {
                cell = Linkage.keep(4, null, Linkage.failure(cause));
            } catch (LinkageError error) {
                cell = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType newSessionBodyType() {
        Class<?>[] paramTypes = {IBinder.class, Bundle.class, int.class};
        return MethodType.methodType(void.class, paramTypes);
    }

    private static Object invokeInitializing(VoiceInteractionSessionService$1 receiver) {
        Linkage boot = Linkage.cells.get(5);
        if (boot == null) {
            try {
                // The init bootstrap takes only a lookup, a name and a type, so args[2] inside
                // callSite is still initType, and the target must be
                // (VoiceInteractionSessionService$1)Object.
                boot = Linkage.keep(5, Linkage.callSite(initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError error) {
                boot = Linkage.keep(5, null, error);
            }
        }
        try {
            MethodHandle bound = ((CallSite) boot.get()).getTarget();
            // The cast fixes the call's symbolic return type to Object, matching initType as
            // invokeExact requires.
            return (Object) bound.invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle initHandle() {
        Linkage cell = Linkage.cells.get(6);
        if (cell == null) {
            try {
                cell = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException cause) {
                cell = Linkage.keep(6, null, Linkage.failure(cause));
            } catch (LinkageError error) {
                cell = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] paramTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, paramTypes);
    }

    private static MethodType initType() {
        Class<?>[] paramTypes = {VoiceInteractionSessionService$1.class};
        return MethodType.methodType(Object.class, paramTypes);
    }

    private static final class Linkage {
        /**
         * The slots are used as follows: 0 is the constructor call site, 1 the bootstrap handle, 2
         * the constructor body handle, 3 the newSession call site, 4 the newSession body handle, 5
         * the initializing call site and 6 the init bootstrap handle. The array is static, so all
         * instances share it.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        /**
         * get returns value only while this is null. Otherwise it throws this stored error on
         * every call.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet fills only an empty slot. When threads race, the first entry stored
            // wins and each caller returns that stored entry rather than its own.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object callSite(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args begin with (lookup, name, type), so args[2] is the MethodType the target
                // must have. A result that is not a CallSite, or a target of another type, raises
                // an exception that is not an Error, so it is wrapped in BootstrapMethodError
                // below, while Errors thrown by bootstrap pass through unchanged.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // Maps a reflective lookup failure onto a LinkageError. A LinkageError cause is
            // returned as is. Otherwise IllegalAccessException becomes IllegalAccessError,
            // NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
            // NoSuchFieldError, and anything else becomes IncompatibleClassChangeError, each
            // keeping the message.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                result = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(cause.getMessage());
            }
            // Attaches the inner cause when there is one, and otherwise the reflective exception
            // itself.
            result.initCause(cause.getCause() == null ? cause : cause.getCause());
            return result;
        }

        /**
         * The unchecked cast lets a checked Throwable leave methods that do not declare it. The
         * RuntimeException return type exists only so callers can write throw pass(t), since the
         * method never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
