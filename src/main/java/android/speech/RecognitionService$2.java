/*
 * Watches an IRecognitionListener's binder and, when it dies, asks the RecognitionService to
 * cancel that listener's session. The public binderDied and the constructor call static invoke
 * helpers that link a CallSite once, through Robolectric's InvokeDynamicSupport, to a private
 * $$robo$$ method, and then call its target. Linked sites and handles, or their linking errors,
 * sit in the static Linkage.cells array, which every instance of this class shares. The $$robo$$
 * binderDied body posts MSG_CANCEL with the stored listener to the service's mHandler.
 */
package android.speech;

import android.os.IBinder;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class RecognitionService$2 implements IBinder.DeathRecipient, ShadowedObject {
    public transient Object __robo_data__;
    /**
     * Owner whose mHandler receives the cancel message; set only by the two-argument constructor.
     */
    RecognitionService recognitionService;
    /**
     * Sent as the message obj, so the handler knows which listener's session to cancel.
     */
    IRecognitionListener listener;

    /**
     * Body reached through the constructor call site; it is empty, so the field assignments in the
     * constructor are the only state this construction sets.
     */
    private void $$robo$$android_speech_RecognitionService_2$__constructor__(RecognitionService service,
            IRecognitionListener listener) {
    }

    private void __constructor__(RecognitionService service, IRecognitionListener listener) {
        $$robo$$android_speech_RecognitionService_2$__constructor__(service, listener);
    }

    /**
     * Sends a message rather than calling a dispatch method directly, so the cancel runs later on
     * mHandler's thread and not on the thread that reported the death. RecognitionService$1 maps
     * MSG_CANCEL to dispatchCancel with obj cast to IRecognitionListener.
     */
    private final void $$robo$$android_speech_RecognitionService_2$binderDied() {
        this.recognitionService.mHandler.sendMessage(this.recognitionService.mHandler.obtainMessage(RecognitionService.MSG_CANCEL, this.listener));
    }

    @Override
    public void binderDied() {
        RecognitionService$2.invokeBinderDied(this);
    }

    /**
     * Cell 0 caches the constructor site, built on first use from the bootstrap handle (cell 1)
     * and the constructor body handle (cell 2). A LinkageError raised while linking is cached too
     * and rethrown on every later call.
     */
    private static void invokeConstructor(RecognitionService$2 roboReceiver, RecognitionService service, IRecognitionListener listener) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(RecognitionService$2.bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                                RecognitionService$2.constructorType(), RecognitionService$2.roboConstructorHandle(),
                                Integer.valueOf(0)),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        // The exact call type (RecognitionService$2, RecognitionService, IRecognitionListener)void
        // must equal constructorType, which site checked when it linked; throwables are rethrown
        // unchanged through pass.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(roboReceiver, service, listener);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the InvokeDynamicSupport.bootstrap handle, which both the constructor and
     * binderDied sites share.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap",
                        RecognitionService$2.bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // failure converts the reflective exception into a LinkageError so it can be
                // cached and rethrown like any other linking error.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class[] parameters = new Class[]{RecognitionService$2.class, RecognitionService.class, IRecognitionListener.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * With the receiver prepended by findSpecial, the handle's type is (RecognitionService$2,
     * RecognitionService, IRecognitionListener)void, which matches constructorType.
     */
    private static MethodHandle roboConstructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(RecognitionService$2.class,
                        "$$robo$$android_speech_RecognitionService_2$__constructor__",
                        RecognitionService$2.roboConstructorType(), RecognitionService$2.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType roboConstructorType() {
        Class[] parameters = new Class[]{RecognitionService.class, IRecognitionListener.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cell 3 caches the binderDied site; its target takes only the receiver, matching
     * binderDiedType.
     */
    private static void invokeBinderDied(RecognitionService$2 roboReceiver) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(RecognitionService$2.bootstrapHandle(), MethodHandles.lookup(), "binderDied",
                                RecognitionService$2.binderDiedType(), RecognitionService$2.roboBinderDiedHandle(),
                                Integer.valueOf(0)),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }

        try {
            ((CallSite) linked.get()).getTarget().invokeExact(roboReceiver);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType binderDiedType() {
        Class[] parameters = new Class[]{RecognitionService$2.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cell 4 caches the private binderDied body handle. roboBinderDiedType has no parameters, and
     * findSpecial adds the receiver, giving (RecognitionService$2)void.
     */
    private static MethodHandle roboBinderDiedHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(RecognitionService$2.class,
                        "$$robo$$android_speech_RecognitionService_2$binderDied",
                        RecognitionService$2.roboBinderDiedType(), RecognitionService$2.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType roboBinderDiedType() {
        Class[] parameters = new Class[0];
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cell 5 caches the initializing site, bootstrapped through bootstrapInit (cell 6) with only
     * lookup, name and type. Its target maps the instance to the object stored in __robo_data__.
     */
    private static Object invokeInitializing(RecognitionService$2 roboReceiver) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(RecognitionService$2.bootstrapInitHandle(), MethodHandles.lookup(),
                        "initializing", RecognitionService$2.initializingType()), null);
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
                        RecognitionService$2.bootstrapInitType()), null);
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
        Class[] parameters = new Class[]{RecognitionService$2.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Fills __robo_data__ only while it is null, so a null result from initializing is retried on
     * the next call.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = RecognitionService$2.invokeInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Both fields are set before $$robo$init and the constructor site run, so either of them sees
     * an instance that is already filled in.
     */
    RecognitionService$2(RecognitionService service, IRecognitionListener listener) {
        this.recognitionService = service;
        this.listener = listener;
        this.$$robo$init();
        RecognitionService$2.invokeConstructor(this, service, listener);
    }

    /**
     * Leaves recognitionService and listener null; binderDied would then throw
     * NullPointerException when it reads mHandler.
     */
    public RecognitionService$2() {
        this.$$robo$init();
    }

    // Caches the linked call sites and method handles, or the error raised while linking them.
    private static final class Linkage {
        /**
         * Seven static slots, indices 0 to 6, one per linked item; separate from the cells of
         * RecognitionService$1, so equal indices do not collide.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first entry stored at an index survives; racing callers all read back that same
         * entry.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            Linkage.cells.compareAndSet(index, null, new Linkage(value, error));
            return Linkage.cells.get(index);
        }

        /**
         * An entry that recorded a linking error throws it on every read.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }

            return this.value;
        }

        /**
         * The bootstrap result must be a CallSite whose target type equals args[2]; for binderDied
         * that is (RecognitionService$2)void. Errors propagate unchanged, and other throwables
         * become BootstrapMethodError.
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
         * Returns a LinkageError cause unchanged; otherwise it picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by exception type, or IncompatibleClassChangeError
         * for any other type, and attaches the underlying cause.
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
            // Unchecked cast that lets a checked throwable leave without being declared; the
            // RuntimeException return type exists only so callers can write throw pass(e).
            throw (T) e;
        }
    }
}
