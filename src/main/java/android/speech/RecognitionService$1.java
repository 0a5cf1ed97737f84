/*
 * Routes a Handler's messages for a RecognitionService, and its own construction, through call
 * sites linked at run time with Robolectric's InvokeDynamicSupport. The public handleMessage and
 * the constructor call static invoke helpers; each helper links a CallSite once from a bootstrap
 * handle plus a findSpecial handle to a private $$robo$$ method, caches it in Linkage.cells, then
 * calls the site's target. The $$robo$$ handleMessage body maps msg.what to the service's dispatch
 * methods. Linkage.cells is static and shared by all instances, so each site is bootstrapped once
 * per class and reused.
 */
package android.speech;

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

public class RecognitionService$1 extends Handler implements ShadowedObject {
    public transient Object __robo_data__;
    /**
     * Target of every dispatch in handleMessage; set only by the one-argument constructor.
     */
    RecognitionService recognitionService;

    /**
     * Body reached through the constructor call site; it is empty, so construction's only state
     * change here is the field assignment in the constructor.
     */
    private void $$robo$$android_speech_RecognitionService_1$__constructor__(RecognitionService service) {
    }

    private void __constructor__(RecognitionService service) {
        $$robo$$android_speech_RecognitionService_1$__constructor__(service);
    }

    /**
     * Reached only through the handleMessage call site. Each known what value casts msg.obj to the
     * type its dispatch needs: START_LISTENING expects StartListeningArgs, STOP_LISTENING and
     * CANCEL expect an IRecognitionListener, and RESET ignores obj. Any other what falls to
     * default and is dropped without effect.
     */
    private final void $$robo$$android_speech_RecognitionService_1$handleMessage(Message msg) {
        switch (msg.what) {
            case RecognitionService.MSG_START_LISTENING:
                // A wrong obj type here throws ClassCastException, which reaches the caller of
                // handleMessage unchanged through Linkage.pass.
                RecognitionService.StartListeningArgs args = (RecognitionService.StartListeningArgs)msg.obj;
                this.recognitionService.dispatchStartListening(args.mIntent, args.mListener, args.mCallingUid);
                break;
            case RecognitionService.MSG_STOP_LISTENING:
                this.recognitionService.dispatchStopListening(((IRecognitionListener)msg.obj));
                break;
            case RecognitionService.MSG_CANCEL:
                this.recognitionService.dispatchCancel(((IRecognitionListener)msg.obj));
                break;
            case RecognitionService.MSG_RESET:
                this.recognitionService.dispatchClearCallback();
                break;
            default: 
                break;
        }
    }

    @Override
    public void handleMessage(Message message) {
        RecognitionService$1.invokeHandleMessage(this, message);
    }

    /**
     * Cell 0 holds the constructor site. On the first call it is built from the bootstrap handle
     * (cell 1) and the constructor body handle (cell 2); later calls skip straight to invokeExact.
     * If two threads race, keep stores only the first result and both use it.
     */
    private static void invokeConstructor(RecognitionService$1 roboReceiver, RecognitionService service) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(RecognitionService$1.bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                                RecognitionService$1.constructorType(), RecognitionService$1.roboConstructorHandle(),
                                Integer.valueOf(0)),
                        null);
            } catch (LinkageError error) {
                // A failed link is cached as well, so every later call rethrows the same error
                // through get() instead of trying to link again.
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the static types to match (RecognitionService$1,
        // RecognitionService)void exactly; site has already checked that the target has
        // constructorType. Any throwable, including a cached LinkageError, is rethrown unchanged.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(roboReceiver, service);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle to InvokeDynamicSupport.bootstrap, which both the constructor and
     * handleMessage sites share.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap",
                        RecognitionService$1.bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup failure is turned into a LinkageError so that it fits in the
                // error slot of the cache.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, name, call-site type, target handle and an int flag: the same order in which
        // site passes its args to this handle.
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class[] parameters = new Class[]{RecognitionService$1.class, RecognitionService.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * findSpecial prepends the receiver, so the stored handle has type (RecognitionService$1,
     * RecognitionService)void, which matches constructorType. This is why roboConstructorType
     * lists only RecognitionService.
     */
    private static MethodHandle roboConstructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(RecognitionService$1.class,
                        "$$robo$$android_speech_RecognitionService_1$__constructor__",
                        RecognitionService$1.roboConstructorType(), RecognitionService$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType roboConstructorType() {
        Class[] parameters = new Class[]{RecognitionService.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cell 3 caches the handleMessage site; it links like invokeConstructor but with the
     * handleMessage name and types.
     */
    private static void invokeHandleMessage(RecognitionService$1 roboReceiver, Message message) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(RecognitionService$1.bootstrapHandle(), MethodHandles.lookup(), "handleMessage",
                                RecognitionService$1.handleMessageType(), RecognitionService$1.roboHandleMessageHandle(),
                                Integer.valueOf(0)),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(roboReceiver, message);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType handleMessageType() {
        Class[] parameters = new Class[]{RecognitionService$1.class, Message.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cell 4 caches the private handleMessage body handle; with the receiver prepended its type
     * becomes (RecognitionService$1, Message)void, the same as handleMessageType.
     */
    private static MethodHandle roboHandleMessageHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(RecognitionService$1.class,
                        "$$robo$$android_speech_RecognitionService_1$handleMessage",
                        RecognitionService$1.roboHandleMessageType(), RecognitionService$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType roboHandleMessageType() {
        Class[] parameters = new Class[]{Message.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cell 5 holds the initializing site, bootstrapped with the three-argument bootstrapInit (cell
     * 6) and no target handle. Its target takes the instance and returns the object stored in
     * __robo_data__.
     */
    private static Object invokeInitializing(RecognitionService$1 roboReceiver) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(RecognitionService$1.bootstrapInitHandle(), MethodHandles.lookup(),
                        "initializing", RecognitionService$1.initializingType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }

        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(roboReceiver);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                        RecognitionService$1.bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        Class[] parameters = new Class[]{RecognitionService$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Runs initializing only while __robo_data__ is null. A null result therefore leaves the field
     * empty, and the next call tries again.
     */
    @Override protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = RecognitionService$1.invokeInitializing(this);
        }
    }

    @Override public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * The field is assigned before $$robo$init and the constructor site run, so recognitionService
     * is already set when either of them sees this instance.
     */
    RecognitionService$1(RecognitionService service) {
        this.recognitionService = service;
        this.$$robo$init();
        RecognitionService$1.invokeConstructor(this, service);
    }

    /**
     * Leaves recognitionService null; handleMessage with any of the four known what values would
     * then throw NullPointerException.
     */
    public RecognitionService$1() {
        this.$$robo$init();
    }

    // Caches the linked call sites and method handles, or the error raised while linking them.
    private static final class Linkage {
        /**
         * Seven slots, indices 0 to 6, one for each site or handle this class links; they are
         * static, so they belong to this class only and not to RecognitionService$2.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first stored entry. The re-read returns whichever entry won, so
         * every racing caller ends up with the same entry.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            Linkage.cells.compareAndSet(index, null, new Linkage(value, error));
            return Linkage.cells.get(index);
        }

        /**
         * Each entry holds either a value or an error; the error is thrown on every read, never
         * just the first.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }

            return this.value;
        }

        /**
         * args[2] is the expected MethodType. For example, the handleMessage site needs a target
         * of type (RecognitionService$1, Message)void or it is rejected. Errors pass through
         * unchanged, and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity(((Class<?>) args[2])).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception maps to the matching
         * error type: IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
         * becomes NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything
         * else becomes IncompatibleClassChangeError. The cause is set to the exception's own cause
         * if it has one, or else to the exception.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }

            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }

            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }

            error.initCause((e.getCause() == null ? e : e.getCause()));
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            // The RuntimeException return type lets callers write throw pass(e), which satisfies
            // the compiler; the method itself always throws and never returns.
            throw (T) e;
        }
    }
}
