/*
 * Handles a client disconnect for a media browser service: its run body removes the connection
 * record stored under the client callbacks' binder in the outer service's mConnections. The
 * constructor stores the outer binder and the callbacks first, then prepares per-instance data and
 * dispatches to a constructor call site. Construction, run and data initialization each go through
 * call sites bootstrapped by Robolectric's InvokeDynamicSupport, with every lookup outcome,
 * failure or success, cached once per slot in Linkage.cells.
 */
package android.service.media;

import android.os.IBinder;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class MediaBrowserService$ServiceBinder$2 implements Runnable, ShadowedObject {
    /**
     * Holds whatever the initializing call site returned for this instance; $$robo$init sets it
     * only while it is null.
     */
    public transient Object __robo_data__;
    /**
     * Client callbacks whose binder identifies the connection record to drop.
     */
    IMediaBrowserServiceCallbacks callbacks;
    MediaBrowserService.ServiceBinder serviceBinder;

    /**
     * Private body that the "run" call site can target through runHandle, which finds it by this
     * exact name.
     */
    private final void $$robo$$android_service_media_MediaBrowserService_ServiceBinder_2$run() {
        IBinder b = this.callbacks.asBinder();
        // The key is the callbacks' binder, the same key the connect path uses when it stores a
        // record.
        MediaBrowserService.ConnectionRecord old = (MediaBrowserService.ConnectionRecord) this.serviceBinder.this$0.mConnections.remove(b);
    }

    /**
     * Fields are assigned before $$robo$init and linkConstructor so that run and any code behind
     * the call sites see them.
     */
    MediaBrowserService$ServiceBinder$2(MediaBrowserService.ServiceBinder serviceBinder, IMediaBrowserServiceCallbacks callbacks) {
        this.serviceBinder = serviceBinder;
        this.callbacks = callbacks;
        $$robo$init();
        linkConstructor(this, serviceBinder, callbacks);
    }

    @Override
    public void run() {
        // Goes through the call site in slot 3 instead of calling the body directly.
        linkRun(this);
    }

    /**
     * Leaves callbacks and serviceBinder null; only the per-instance data is prepared.
     */
    public MediaBrowserService$ServiceBinder$2() {
        $$robo$init();
    }

    /**
     * Once data is non-null, later calls leave it as it is.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInit(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Passes both arguments unchanged to the prefixed constructor body that constructorHandle
     * resolves.
     */
    private void __constructor__(MediaBrowserService.ServiceBinder binder, IMediaBrowserServiceCallbacks callbacks) {
        $$robo$$android_service_media_MediaBrowserService_ServiceBinder_2$__constructor__(binder, callbacks);
    }

    private void $$robo$$android_service_media_MediaBrowserService_ServiceBinder_2$__constructor__(MediaBrowserService.ServiceBinder binder, IMediaBrowserServiceCallbacks callbacks) {
    }

    /**
     * Cache entry holding either a resolved value or the LinkageError hit while resolving it.
     * Slots 0 to 6 hold the constructor call site, bootstrap handle, constructor body handle, run
     * call site, run body handle, init call site and init bootstrap handle.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError linkageError) {
            this.value = value;
            this.error = linkageError;
        }

        static Linkage keep(int index, Object value, LinkageError linkageError) {
            // Only an empty slot is filled, so under a race every thread ends up with the first
            // outcome stored.
            cells.compareAndSet(index, null, new Linkage(value, linkageError));
            return (Linkage) cells.get(index);
        }

        /**
         * A stored error is thrown again on each call; the failed lookup is never retried.
         */
        Object get() {
            if (this.error == null) {
                return this.value;
            }
            throw this.error;
        }

        /**
         * The bootstrap result must be a CallSite whose target type equals args[2]; otherwise the
         * exception thrown inside the try is caught and wrapped in BootstrapMethodError, while any
         * Error is rethrown as is.
         */
        static Object site(MethodHandle method, Object... args) {
            try {
                Object site = method.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (((CallSite) site).getTarget().type().equals(args[2])) {
                    return site;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Throwable e) {
                if (e instanceof Error) {
                    throw ((Error) e);
                }
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Rejects a bootstrap with fewer than two parameters or without a leading Lookup; the
         * value is then cast through identity for the class given in args[2].
         */
        static Object constant(MethodHandle method, Object... args) {
            try {
                if (method.type().parameterCount() < 2 || method.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return (Object) MethodHandles.identity((Class) args[2]).invoke(method.invokeWithArguments(args));
            } catch (Throwable e) {
                if (e instanceof Error) {
                    throw ((Error) e);
                }
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Converts a reflective exception to the matching LinkageError subtype, defaulting to
         * IncompatibleClassChangeError, unless its cause is already a LinkageError.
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
            error.initCause(e.getCause() != null ? e.getCause() : e);
            return error;
        }

        // Rethrows any throwable without the compiler requiring it to be declared.
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Slot 0. Linking passes "__constructor__", constructorType, the private body handle and 0 to
     * the bootstrap; a LinkageError is cached so every later construction fails alike.
     */
    private static void linkConstructor(MediaBrowserService$ServiceBinder$2 receiver, MediaBrowserService.ServiceBinder binder, IMediaBrowserServiceCallbacks callbacks) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), Integer.valueOf(0)), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        // invokeExact requires the static types here to equal constructorType; the typed
        // parameters of this method ensure that, and any throwable leaves unchecked.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, binder, callbacks);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Slot 1; linkConstructor and linkRun both use this one bootstrap handle.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Lists what site passes to the bootstrap: lookup, name, type, target handle and an int.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class });
    }

    /**
     * Starts with the receiver because the call site takes it as an explicit first argument,
     * unlike constructorTargetType.
     */
    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, new Class<?>[] { MediaBrowserService$ServiceBinder$2.class, MediaBrowserService.ServiceBinder.class, IMediaBrowserServiceCallbacks.class });
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as caller binds non-virtually to the private body;
                // the resulting handle type is the receiver followed by both arguments.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(MediaBrowserService$ServiceBinder$2.class, "$$robo$$android_service_media_MediaBrowserService_ServiceBinder_2$__constructor__", constructorTargetType(), MediaBrowserService$ServiceBinder$2.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorTargetType() {
        return MethodType.methodType(Void.TYPE, new Class<?>[] { MediaBrowserService.ServiceBinder.class, IMediaBrowserServiceCallbacks.class });
    }

    /**
     * Slot 3; linked with the name "run", runType and runHandle, then invoked with just the
     * receiver.
     */
    private static void linkRun(MediaBrowserService$ServiceBinder$2 receiver) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), Integer.valueOf(0)), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    private static MethodType runType() {
        MethodType methodType = MethodType.methodType(Void.TYPE, MediaBrowserService$ServiceBinder$2.class);
        return methodType;
    }

    private static MethodHandle runHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // Slot 4; the handle type becomes (receiver)void, the type site compares the call
                // site target with.
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(MediaBrowserService$ServiceBinder$2.class, "$$robo$$android_service_media_MediaBrowserService_ServiceBinder_2$run", runTargetType(), MediaBrowserService$ServiceBinder$2.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType runTargetType() {
        return MethodType.methodType(Void.TYPE);
    }

    /**
     * Slot 5. Its bootstrap takes only three arguments, so args[2] is initType, and the call
     * returns the object kept in __robo_data__.
     */
    private static Object linkInit(MediaBrowserService$ServiceBinder$2 receiver) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Slot 6; resolved only for linkInit.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        MethodType methodType = MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
        return methodType;
    }

    private static MethodType initType() {
        MethodType methodType = MethodType.methodType(Object.class, MediaBrowserService$ServiceBinder$2.class);
        return methodType;
    }
}
