/*
 * Handles messages dispatched by the VoiceInteractionSessionService's HandlerCaller. A
 * MSG_NEW_SESSION message is unpacked from its SomeArgs and passed to the service's doNewSession,
 * and any other what value is ignored, which makes this the consumer of the message that
 * VoiceInteractionSessionService$1.newSession queues. Construction and executeMessage both run
 * through call sites returned by Robolectric's InvokeDynamicSupport.bootstrap, each given a handle
 * to a private $$robo$$ body. Per-instance data comes from a bootstrapInit call site into
 * __robo_data__. The nested Linkage class caches handles, call sites and linking errors in a
 * static seven-slot array, and the first entry stored in each slot is kept.
 */
package android.service.voice;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;

import com.android.internal.os.HandlerCaller;
import com.android.internal.os.SomeArgs;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class VoiceInteractionSessionService$2 implements HandlerCaller.Callback, ShadowedObject {
    /**
     * Set by $$robo$init from the initializing call site and exposed through $$robo$getData. Java
     * serialization leaves it out because it is transient.
     */
    public transient Object __robo_data__;

    /**
     * Service whose doNewSession receives unpacked messages. It is assigned only by the
     * one-argument constructor.
     */
    VoiceInteractionSessionService this$0;

    private void __constructor__(VoiceInteractionSessionService service) {
        $$robo$$android_service_voice_VoiceInteractionSessionService_2$__constructor__(service);
    }

    /**
     * Empty, because the constructor stores this$0 itself. constructorHandle binds this method as
     * the body for the __constructor__ call site.
     */
    private void $$robo$$android_service_voice_VoiceInteractionSessionService_2$__constructor__(VoiceInteractionSessionService service) {
    }

    /**
     * this$0 and the per-instance data are both set before the constructor call site runs, so its
     * target gets a fully prepared receiver.
     */
    VoiceInteractionSessionService$2(VoiceInteractionSessionService service) {
        this$0 = service;
        $$robo$init();
        invokeConstructor(this, service);
    }

    @Override
    public void executeMessage(Message msg) {
        // Goes through the call site in slot 3. The private body below is the handle passed to
        // bootstrap, and the returned target decides whether and how it runs.
        invokeExecuteMessage(this, msg);
    }

    private final void $$robo$$android_service_voice_VoiceInteractionSessionService_2$executeMessage(Message msg) {
        // The cast happens before the switch, so a message whose obj is not a SomeArgs throws
        // ClassCastException whatever its what. A null obj passes the cast and only fails, with
        // NullPointerException, in the MSG_NEW_SESSION case.
        SomeArgs args = (SomeArgs) msg.obj;
        switch (msg.what) {
            case VoiceInteractionSessionService.MSG_NEW_SESSION:
                // Reads arg1 as the token, arg2 as the Bundle and argi1 as the start flags, the
                // same three values newSession in VoiceInteractionSessionService$1 puts into the
                // message.
                this$0.doNewSession((IBinder) args.arg1, (Bundle) args.arg2, args.argi1);
                return;
        }
    }

    /**
     * Runs only the init step. this$0 stays null and the constructor call site is skipped, so a
     * MSG_NEW_SESSION handled by such an instance would throw NullPointerException.
     */
    public VoiceInteractionSessionService$2() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // Creates data only while the field is null, so calling this again does nothing once a
        // non-null value is stored.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static void invokeConstructor(VoiceInteractionSessionService$2 receiver, VoiceInteractionSessionService service) {
        // On first use, slot 0 is linked by calling bootstrap with the lookup, the name
        // __constructor__, constructorType and the body handle. A LinkageError is cached in the
        // slot and rethrown by get on every later construction.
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
            // The arguments' static types, (VoiceInteractionSessionService$2,
            // VoiceInteractionSessionService) returning void, must equal the target type exactly,
            // and callSite has already verified that type against constructorType.
            bound.invokeExact(receiver, service);
        } catch (Throwable t) {
            // Any throwable from the target, checked or unchecked, escapes unwrapped.
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 is the bootstrap handle reused by both the constructor and executeMessage call
        // sites, so one failed lookup makes both fail with the same cached error.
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
        Class<?>[] paramTypes = {VoiceInteractionSessionService$2.class, VoiceInteractionSessionService.class};
        return MethodType.methodType(void.class, paramTypes);
    }

    private static MethodHandle constructorHandle() {
        // findSpecial with this class as the caller reaches the private body and puts the receiver
        // first. (VoiceInteractionSessionService)void turns into
        // (VoiceInteractionSessionService$2, VoiceInteractionSessionService)void, which matches
        // constructorType.
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
            try {
                cell = Linkage.keep(2, MethodHandles.lookup().findSpecial(VoiceInteractionSessionService$2.class, "$$robo$$android_service_voice_VoiceInteractionSessionService_2$__constructor__", constructorBodyType(), VoiceInteractionSessionService$2.class), null);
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

    private static void invokeExecuteMessage(VoiceInteractionSessionService$2 receiver, Message msg) {
        // Mirrors invokeConstructor on slots 3 and 4. The target must have executeMessageType,
        // which is (VoiceInteractionSessionService$2, Message)void.
        Linkage boot = Linkage.cells.get(3);
        if (boot == null) {
            try {
                boot = Linkage.keep(3, Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "executeMessage", executeMessageType(), executeMessageBodyHandle(), 0), null);
            } catch (LinkageError error) {
                boot = Linkage.keep(3, null, error);
            }
        }
        try {
            MethodHandle bound = ((CallSite) boot.get()).getTarget();
            bound.invokeExact(receiver, msg);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType executeMessageType() {
        Class<?>[] paramTypes = {VoiceInteractionSessionService$2.class, Message.class};
        return MethodType.methodType(void.class, paramTypes);
    }

    private static MethodHandle executeMessageBodyHandle() {
        Linkage cell = Linkage.cells.get(4);
        if (cell == null) {
            try {
                cell = Linkage.keep(4, MethodHandles.lookup().findSpecial(VoiceInteractionSessionService$2.class, "$$robo$$android_service_voice_VoiceInteractionSessionService_2$executeMessage", executeMessageBodyType(), VoiceInteractionSessionService$2.class), null);
            } catch (ReflectiveOperationException cause) {
                cell = Linkage.keep(4, null, Linkage.failure(cause));
            } catch (LinkageError error) {
                cell = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType executeMessageBodyType() {
        Class<?>[] paramTypes = {Message.class};
        return MethodType.methodType(void.class, paramTypes);
    }

    private static Object invokeInitializing(VoiceInteractionSessionService$2 receiver) {
        Linkage boot = Linkage.cells.get(5);
        if (boot == null) {
            try {
                // bootstrapInit takes only a lookup, a name and a type, and initType sits at
                // args[2] as callSite expects.
                boot = Linkage.keep(5, Linkage.callSite(initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError error) {
                boot = Linkage.keep(5, null, error);
            }
        }
        try {
            MethodHandle bound = ((CallSite) boot.get()).getTarget();
            // Casting to Object makes the call's symbolic return type match initType, as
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
        Class<?>[] paramTypes = {VoiceInteractionSessionService$2.class};
        return MethodType.methodType(Object.class, paramTypes);
    }

    private static final class Linkage {
        /**
         * Index use: 0 constructor call site, 1 bootstrap handle, 2 constructor body handle, 3
         * executeMessage call site, 4 executeMessage body handle, 5 initializing call site, 6 init
         * bootstrap handle. The array is shared across all instances.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // A slot is written only while it is still null. Racing threads may each build an
            // entry, but all of them return whichever entry was stored first.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored error takes precedence, so a slot that failed once keeps failing the same
            // way.
            if (error != null) throw error;
            return value;
        }

        static Object callSite(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType because args start with lookup, name and
                // type. A wrong result kind or a mismatched target type ends up as
                // BootstrapMethodError, while Errors raised by bootstrap itself are rethrown as
                // they are.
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
            // A LinkageError cause is returned directly. Otherwise the reflective exception is
            // converted by kind: IllegalAccessException to IllegalAccessError,
            // NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
            // NoSuchFieldError, and any other kind to IncompatibleClassChangeError.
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
            // The new error's cause is the inner cause if present, and otherwise the reflective
            // exception.
            result.initCause(cause.getCause() == null ? cause : cause.getCause());
            return result;
        }

        /**
         * Throws t through an unchecked cast so checked exceptions need no declaration. The
         * declared RuntimeException result only lets call sites be written as throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
