/*
 * Dispatches SpeechRecognizer's start, stop, cancel and listener-change messages to handler
 * methods on the enclosing recognizer. Both construction and message handling are routed through
 * call sites linked lazily from Robolectric's InvokeDynamicSupport. The public constructor and
 * handleMessage do no work themselves: each forwards to a static invoke method, which links a
 * CallSite once, caches it in a shared Linkage cell and calls its target. The bootstrap receives a
 * handle to the matching private $$robo$$ method, so the call site's target decides whether that
 * body runs. The constructor fills the per-instance data slot before it invokes the constructor
 * call site.
 */
package android.speech;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class SpeechRecognizer$1 extends Handler implements ShadowedObject {
    /**
     * Holds whatever the initializing call site returns. It is transient, so Java serialization
     * leaves it out, and $$robo$init fills it only while it is null.
     */
    public transient Object __robo_data__;
    /**
     * Recognizer that receives every dispatched call. The one-argument constructor assigns it
     * before $$robo$init and the constructor call site run, so routed code already sees it.
     */
    SpeechRecognizer outer;

    /**
     * Empty body that the constructor call site's handle points at, so all field setup lives in
     * the real constructor.
     */
    private void $$robo$$android_speech_SpeechRecognizer_1$__constructor__(SpeechRecognizer outer) {
    }

    /**
     * Reached through the handleMessage call site via the handle built in handleMessageHandle.
     * MSG_START expects an Intent in obj and MSG_CHANGE_LISTENER a RecognitionListener; any other
     * type raises ClassCastException. An unmatched what value falls out of the switch and is
     * ignored.
     */
    private final void $$robo$$android_speech_SpeechRecognizer_1$handleMessage(Message message) {
        switch (message.what) {
            case SpeechRecognizer.MSG_START:
                outer.handleStartListening((Intent) message.obj);
                break;
            case SpeechRecognizer.MSG_STOP:
                outer.handleStopMessage();
                break;
            case SpeechRecognizer.MSG_CANCEL:
                outer.handleCancelMessage();
                break;
            case SpeechRecognizer.MSG_CHANGE_LISTENER:
                outer.handleChangeListener((RecognitionListener) message.obj);
                break;
        }
    }

    private void __constructor__(SpeechRecognizer outer) {
        $$robo$$android_speech_SpeechRecognizer_1$__constructor__(outer);
    }

    SpeechRecognizer$1(SpeechRecognizer outer) {
        super();
        this.outer = outer;
        // Order matters here: the data slot is set first, then the constructor call site runs with
        // the instance already initialised.
        $$robo$init();
        invokeConstructor(this, outer);
    }

    /**
     * Every message goes through the handleMessage call site rather than running the switch
     * directly.
     */
    public void handleMessage(Message message) {
        invokeHandleMessage(this, message);
    }

    /**
     * This path fills the data slot but never invokes the constructor call site and never assigns
     * outer.
     */
    public SpeechRecognizer$1() {
        $$robo$init();
    }

    /**
     * The initializing site is called only while the slot is null. If it returns null, a later
     * call tries again.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    // Lazily linked call sites and method handles, one cell per site.
    private static final class Linkage {
        /**
         * Seven cells, shared by all instances: 0 constructor site, 1 bootstrap handle, 2
         * constructor body handle, 3 handleMessage site, 4 handleMessage body handle, 5
         * initializing site, 6 bootstrapInit handle.
         */
        private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        private final Object value;
        /**
         * A non-null error means linking failed. In that case get rethrows this same object on
         * every use.
         */
        private final LinkageError error;

        private Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * First writer wins: compareAndSet fills only an empty cell, and the re-read returns
         * whatever is stored. Threads that link concurrently therefore all share one result, even
         * when one thread got an error and another got a value.
         */
        private static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * A cached failure is replayed instead of retried, so a site that failed once throws the
         * same LinkageError forever.
         */
        private Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type, …) and checks that the result is a
         * CallSite whose target type equals args[2], the expected MethodType. Errors pass through
         * unchanged, and any other Throwable, including the ClassCastException thrown here, is
         * wrapped in BootstrapMethodError. Callers therefore only need to catch LinkageError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2
                        && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object value = bootstrap.invokeWithArguments(args);
                    return MethodHandles.identity((Class<?>) args[2]).invoke(value);
                }
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned unchanged. Otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError, with the underlying
         * cause attached.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() != null ? cause.getCause() : cause);
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable t) throws T { throw (T) t;}
    }

    /**
     * On first use, cell 0 is linked from the bootstrap handle, the lookup, the name
     * __constructor__, the (SpeechRecognizer$1, SpeechRecognizer)void type, the body handle and 0.
     * A LinkageError from any of these is cached, so later constructions fail the same way.
     */
    private static void invokeConstructor(SpeechRecognizer$1 self, SpeechRecognizer outer) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"__constructor__",constructorType(),constructorHandle(),0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs static argument types (SpeechRecognizer$1, SpeechRecognizer) and a
        // void result, exactly matching constructorType. pass rethrows whatever the target throws
        // without wrapping it.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, outer);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1. If InvokeDynamicSupport.bootstrap is missing or inaccessible, failure converts the
     * lookup exception into a LinkageError, which is cached and rethrown on each later call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrap",bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must equal InvokeDynamicSupport.bootstrap's signature for findStatic to succeed.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class<?>[]{ MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE };
        return MethodType.methodType(CallSite.class, parameterTypes);
    }

    private static MethodType constructorType() {
        Class<?>[] parameterTypes = new Class<?>[]{ SpeechRecognizer$1.class, SpeechRecognizer.class };
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    /**
     * findSpecial with this class as caller binds the private body without virtual dispatch. The
     * handle takes the receiver first, so its type becomes (SpeechRecognizer$1,
     * SpeechRecognizer)void even though superConstructorType lists only SpeechRecognizer.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(SpeechRecognizer$1.class,"$$robo$$android_speech_SpeechRecognizer_1$__constructor__",superConstructorType(),SpeechRecognizer$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType superConstructorType() {
        Class<?>[] parameterTypes = new Class<?>[]{ SpeechRecognizer.class };
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    /**
     * Same scheme as invokeConstructor, using cell 3, the name handleMessage and the body handle
     * from cell 4.
     */
    private static void invokeHandleMessage(SpeechRecognizer$1 self, Message message) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(),MethodHandles.lookup(),"handleMessage",handleMessageType(),handleMessageHandle(),0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, message);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType handleMessageType() {
        Class<?>[] parameterTypes = new Class<?>[]{ SpeechRecognizer$1.class, Message.class };
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    private static MethodHandle handleMessageHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(SpeechRecognizer$1.class,"$$robo$$android_speech_SpeechRecognizer_1$handleMessage",superHandleMessageType(),SpeechRecognizer$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType superHandleMessageType() {
        Class<?>[] parameterTypes = new Class<?>[]{ Message.class };
        return MethodType.methodType(Void.TYPE, parameterTypes);
    }

    /**
     * Cell 5 is linked through bootstrapInit with only lookup, name and type, so no body handle or
     * int is passed. site checks that the target type is (SpeechRecognizer$1)Object.
     */
    private static Object invokeInitializing(SpeechRecognizer$1 self) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(),MethodHandles.lookup(),"initializing",initializingType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6. Lookup failures are converted and cached here exactly as they are for cell 1.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,"bootstrapInit",bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameterTypes = new Class<?>[]{ MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, parameterTypes);
    }

    private static MethodType initializingType() {
        Class<?>[] parameterTypes = new Class<?>[]{ SpeechRecognizer$1.class };
        return MethodType.methodType(Object.class, parameterTypes);
    }
}
