/*
 * Handles one client connection attempt for a media browser service. The run body drops any record
 * already stored under the client's binder, then asks the outer service's onGetRoot for a root. It
 * then either reports failure to the client, or stores a new ConnectionRecord and sends the client
 * the root id, session and extras. The constructor copies the client details into fields before
 * anything else, because the body reads them later. Both construction and run are dispatched
 * through call sites bootstrapped by Robolectric's InvokeDynamicSupport, and each lookup outcome
 * is cached in Linkage.cells on first use.
 */
package android.service.media;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class MediaBrowserService$ServiceBinder$1 implements Runnable, ShadowedObject {
    /**
     * Per-instance data returned by the initializing call site; $$robo$init fills it only while it
     * is still null, and $$robo$getData exposes it.
     */
    public transient Object __robo_data__;
    /**
     * Client details captured at construction; the binder of callbacks is the key under which the
     * connection is tracked in mConnections.
     */
    IMediaBrowserServiceCallbacks callbacks;
    String pkg;
    Bundle rootHints;
    int uid;
    MediaBrowserService.ServiceBinder serviceBinder;

    /**
     * Private body reached through the "run" call site, whose candidate target runHandle looks up
     * by this exact name.
     */
    private final void $$robo$$android_service_media_MediaBrowserService_ServiceBinder_1$run() {
        IBinder b = this.callbacks.asBinder();
        // Removing first means a client reconnecting with the same callbacks loses its old record,
        // and a null root below leaves nothing stale behind for this binder.
        this.serviceBinder.this$0.mConnections.remove(b);
        MediaBrowserService.ConnectionRecord connection = this.serviceBinder.this$0.new ConnectionRecord(null);
        connection.pkg = this.pkg;
        connection.rootHints = this.rootHints;
        connection.callbacks = this.callbacks;
        // onGetRoot decides acceptance: a null root rejects the client, any other root admits it.
        connection.root = this.serviceBinder.this$0.onGetRoot(this.pkg, this.uid, this.rootHints);
        if (connection.root == null) {
            Log.i("MediaBrowserService", "No root for client " + this.pkg + " from service " + getClass().getName());
            try {
                // Nothing was stored for this binder, so a RemoteException here needs no undo and
                // is only logged.
                this.callbacks.onConnectFailed();
            } catch (RemoteException e) {
                Log.w("MediaBrowserService", "Calling onConnectFailed() failed. Ignoring. pkg=" + this.pkg);
            }
        } else {
            try {
                // The record is stored before onConnect so it already exists when the client hears
                // it is connected; if that call throws, the catch removes it again.
                this.serviceBinder.this$0.mConnections.put(b, connection);
                // With no session set, the record is kept but the client gets no onConnect call.
                if (this.serviceBinder.this$0.mSession != null) {
                    this.callbacks.onConnect(connection.root.getRootId(), this.serviceBinder.this$0.mSession, connection.root.getExtras());
                }
            } catch (RemoteException e2) {
                Log.w("MediaBrowserService", "Calling onConnect() failed. Dropping client. pkg=" + this.pkg);
                this.serviceBinder.this$0.mConnections.remove(b);
            }
        }
    }

    /**
     * The fields are set before $$robo$init and linkConstructor so that code reached through those
     * call sites, and the later run, sees them; linkConstructor forwards the same five arguments.
     */
    MediaBrowserService$ServiceBinder$1(MediaBrowserService.ServiceBinder serviceBinder, IMediaBrowserServiceCallbacks callbacks, String pkg, Bundle rootHints, int uid) {
        this.serviceBinder = serviceBinder;
        this.callbacks = callbacks;
        this.pkg = pkg;
        this.rootHints = rootHints;
        this.uid = uid;
        $$robo$init();
        linkConstructor(this, serviceBinder, callbacks, pkg, rootHints, uid);
    }

    @Override
    public void run() {
        // Dispatches through the call site cached in slot 3 rather than calling the private body
        // directly.
        linkRun(this);
    }

    /**
     * Leaves all client fields null or zero and only prepares the per-instance data.
     */
    public MediaBrowserService$ServiceBinder$1() {
        $$robo$init();
    }

    /**
     * Repeated calls keep existing data once it is non-null.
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
     * Forwards its arguments unchanged to the prefixed constructor body that constructorHandle
     * looks up.
     */
    private void __constructor__(MediaBrowserService.ServiceBinder binder, IMediaBrowserServiceCallbacks callbacks, String pkg, Bundle rootHints, int uid) {
        $$robo$$android_service_media_MediaBrowserService_ServiceBinder_1$__constructor__(binder, callbacks, pkg, rootHints, uid);
    }

    private void $$robo$$android_service_media_MediaBrowserService_ServiceBinder_1$__constructor__(MediaBrowserService.ServiceBinder binder, IMediaBrowserServiceCallbacks callbacks, String pkg, Bundle rootHints, int uid) {
    }

    /**
     * One cached outcome of a lookup or bootstrap: either a value or the LinkageError it raised.
     * The seven cells are used as follows: 0 constructor call site, 1 bootstrap handle, 2
     * constructor body handle, 3 run call site, 4 run body handle, 5 init call site, 6 init
     * bootstrap handle.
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
            // compareAndSet fills only an empty slot, so when threads race, the first stored
            // outcome wins and every caller gets that same one back, cached errors included.
            cells.compareAndSet(index, null, new Linkage(value, linkageError));
            return (Linkage) cells.get(index);
        }

        /**
         * A cached failure is rethrown on every later use instead of the lookup being retried.
         */
        Object get() {
            if (this.error == null) {
                return this.value;
            }
            throw this.error;
        }

        /**
         * args is laid out as lookup, name, type, then any extra bootstrap arguments, so args[2]
         * is the expected MethodType. The ClassCastException and WrongMethodTypeException thrown
         * inside the try are caught by it and surface as BootstrapMethodError, while Errors pass
         * through unchanged.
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
         * Requires a bootstrap with at least two parameters whose first is a Lookup; the result is
         * passed through identity for the class in args[2], so a value of another type fails
         * there.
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
         * Maps a reflective failure onto a LinkageError. A LinkageError cause is returned as it
         * is. Otherwise IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
         * becomes NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything
         * else becomes IncompatibleClassChangeError, with the cause set to the original cause or
         * the exception itself.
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
     * Slot 0. The bootstrap receives the name "__constructor__", the full type with receiver, the
     * private body handle and 0; a LinkageError while linking is cached, so later constructions
     * fail the same way.
     */
    private static void linkConstructor(MediaBrowserService$ServiceBinder$1 receiver, MediaBrowserService.ServiceBinder binder, IMediaBrowserServiceCallbacks callbacks, String pkg, Bundle rootHints, int uid) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), Integer.valueOf(0)), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        // invokeExact needs the static argument types to equal constructorType exactly, which the
        // typed parameters of this method provide; any throwable is rethrown unchecked via pass.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, binder, callbacks, pkg, rootHints, uid);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Slot 1, shared by linkConstructor and linkRun; the bootstrap is resolved once for both.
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

    private static MethodType bootstrapType() {
        // Must match the arguments site passes: lookup, name, type, target handle and an int.
        return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class });
    }

    /**
     * Has the receiver as first parameter, unlike constructorTargetType, because the call site is
     * invoked with the receiver as an explicit argument.
     */
    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, new Class<?>[] { MediaBrowserService$ServiceBinder$1.class, MediaBrowserService.ServiceBinder.class, IMediaBrowserServiceCallbacks.class, String.class, Bundle.class, int.class });
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as caller gives a non-virtual handle to the private
                // method whose type gains the receiver in front, matching constructorType.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(MediaBrowserService$ServiceBinder$1.class, "$$robo$$android_service_media_MediaBrowserService_ServiceBinder_1$__constructor__", constructorTargetType(), MediaBrowserService$ServiceBinder$1.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorTargetType() {
        return MethodType.methodType(Void.TYPE, new Class<?>[] { MediaBrowserService.ServiceBinder.class, IMediaBrowserServiceCallbacks.class, String.class, Bundle.class, int.class });
    }

    /**
     * Slot 3; same pattern as linkConstructor, with the name "run" and a type holding only the
     * receiver.
     */
    private static void linkRun(MediaBrowserService$ServiceBinder$1 receiver) {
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
        MethodType methodType = MethodType.methodType(Void.TYPE, MediaBrowserService$ServiceBinder$1.class);
        return methodType;
    }

    private static MethodHandle runHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // Slot 4; the handle has type (receiver)void, which is the runType that site
                // checks the call site target against.
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(MediaBrowserService$ServiceBinder$1.class, "$$robo$$android_service_media_MediaBrowserService_ServiceBinder_1$run", runTargetType(), MediaBrowserService$ServiceBinder$1.class), null);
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
     * Slot 5. bootstrapInit takes only lookup, name and type, so site gets three arguments and
     * args[2] is initType; the returned object becomes __robo_data__.
     */
    private static Object linkInit(MediaBrowserService$ServiceBinder$1 receiver) {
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
     * Slot 6, used only by linkInit.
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
        MethodType methodType = MethodType.methodType(Object.class, MediaBrowserService$ServiceBinder$1.class);
        return methodType;
    }
}
