/*
 * Responds to the death of a remote binder by marking every tracked remote connection and
 * conference destroyed, clearing the service's connection, conference and pending collections, and
 * unlinking the service's death recipient. The constructor, binderDied and $$robo$init do no work
 * directly; each calls a static helper that links a CallSite through InvokeDynamicSupport on first
 * use and invokes its target. The nested Linkage class keeps one lazily filled cell per call site
 * or handle, shared across instances. Only the first stored result per cell is kept, and a failed
 * link is rethrown on each later call.
 */
package android.telecom;

import android.os.IBinder;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class RemoteConnectionService$2 implements IBinder.DeathRecipient, ShadowedObject {
    /**
     * Per-instance object from the initializing call site; null until $$robo$init fills it, and
     * excluded from serialization.
     */
    public transient Object __robo_data__;
    /**
     * Service whose collections and binder binderDied tears down.
     */
    RemoteConnectionService service;

    /**
     * Body linked by constructorSite; it is empty, so the only construction state is the service
     * field set in the constructor.
     */
    private void $$robo$$android_telecom_RemoteConnectionService_2$__constructor__(RemoteConnectionService service) {}

    /**
     * Body reached only through the call site in cell 3.
     */
    private final void $$robo$$android_telecom_RemoteConnectionService_2$binderDied() {
        // Connections and conferences are each marked destroyed while their maps still hold them;
        // clearing first would leave nothing to iterate.
        for (RemoteConnection c : service.mConnectionById.values()) {
            c.setDestroyed();
        }
        for (RemoteConference c : service.mConferenceById.values()) {
            c.setDestroyed();
        }
        // All three collections are emptied only after both loops finish.
        service.mConnectionById.clear();
        service.mConferenceById.clear();
        service.mPendingConnections.clear();
        // Unlinks the service's mDeathRecipient from the outgoing RPC binder with flags 0.
        service.mOutgoingConnectionServiceRpc.asBinder().unlinkToDeath(service.mDeathRecipient, 0);
    }

    private void __constructor__(RemoteConnectionService service) {
        $$robo$$android_telecom_RemoteConnectionService_2$__constructor__(service);
    }

    RemoteConnectionService$2(RemoteConnectionService service) {
        // The service field is assigned before $$robo$init and constructorSite, so the linked site
        // already sees it.
        this.service = service;
        $$robo$init();
        constructorSite(this, service);
    }

    @Override
    public void binderDied() {
        // The call site's target, installed by InvokeDynamicSupport.bootstrap, decides what runs;
        // the private body is only the handle it was given.
        binderDiedSite(this);
    }

    /**
     * Only initializes the data object; the service field stays null.
     */
    public RemoteConnectionService$2() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // Guarded by null so only the first call sets __robo_data__.
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * First call fills cell 0 with a CallSite named __constructor__ of type
     * (RemoteConnectionService$2, RemoteConnectionService)void, built from the bootstrap handle,
     * the private body's handle and 0. Each call then invokes its target exactly.
     */
    private static void constructorSite(RemoteConnectionService$2 self, RemoteConnectionService service) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(),
                                constructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                // The stored error makes every later call rethrow it through get rather than retry
                // linking.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, service);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw, checked or not, without wrapping.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds InvokeDynamicSupport.bootstrap, shared by constructorSite and
        // binderDiedSite.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Converts the reflective failure to a LinkageError so get can throw it unchecked.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Mirrors the argument order given to site: lookup, name, call type, implementation handle
        // and the int 0.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {RemoteConnectionService$2.class, RemoteConnectionService.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as caller binds the private body directly and adds
                // the receiver as the first parameter. (RemoteConnectionService)void thereby
                // becomes (RemoteConnectionService$2, RemoteConnectionService)void, equal to
                // constructorType.
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(RemoteConnectionService$2.class,
                        "$$robo$$android_telecom_RemoteConnectionService_2$__constructor__", constructorImplType(),
                        RemoteConnectionService$2.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorImplType() {
        Class<?>[] parameters = {RemoteConnectionService.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Uses cells 3 and 4 as constructorSite uses 0 and 2. The impl type ()void with the receiver
     * prepended is (RemoteConnectionService$2)void, which site checks against binderDiedType.
     */
    private static void binderDiedSite(RemoteConnectionService$2 self) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "binderDied", binderDiedType(),
                                binderDiedHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType binderDiedType() {
        Class<?>[] parameters = {RemoteConnectionService$2.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle binderDiedHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(RemoteConnectionService$2.class,
                        "$$robo$$android_telecom_RemoteConnectionService_2$binderDied", binderDiedImplType(),
                        RemoteConnectionService$2.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType binderDiedImplType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    private static Object initSite(RemoteConnectionService$2 self) {
        // Cell 5 holds a CallSite from InvokeDynamicSupport.bootstrapInit, linked with no
        // implementation handle. Its target turns the instance into the object stored in
        // __robo_data__.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                                initBootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        Class<?>[] parameters = {RemoteConnectionService$2.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily resolved call sites and method handles, one cell each; a failed link is kept and rethrown.
    private static final class Linkage {
        /**
         * One slot per site or handle, indexes 0 to 6; an empty slot means not yet linked.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first value stored in a slot survives. A thread that loses a race discards its
         * own result and returns the stored one, so every caller shares the same CallSite, handle
         * or error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown on every call, so a failed link fails the same way each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The bootstrap receives lookup, name, type and any extras. Its result must be a CallSite
         * whose target type equals arguments[2]. A ClassCastException or WrongMethodTypeException
         * from these checks, like any other non-Error throwable, becomes a BootstrapMethodError;
         * Errors propagate as they are.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns a cause that is already a LinkageError directly. Otherwise it maps
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException to the matching
         * error, and anything else to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // Example: an IllegalAccessException with no cause yields an IllegalAccessError
            // carrying its message, with that exception as the cause.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The erased cast lets a checked throwable escape unchanged. Callers write throw
            // pass(...) only to satisfy flow analysis, since the method never returns.
            throw (T) thrown;
        }
    }
}
