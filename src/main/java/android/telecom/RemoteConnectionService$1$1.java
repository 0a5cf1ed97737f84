/*
 * Handles the destruction of a remote conference by removing its entry, keyed by callId, from the
 * enclosing service's conference map and then calling that service's maybeDisconnectAdapter. The
 * two-argument constructor, onDestroyed and $$robo$init each reach their work only through a
 * static helper. On first use, that helper links a CallSite through InvokeDynamicSupport and then
 * invokes the site's target. The nested Linkage class holds one lazily filled cell per call site
 * or method handle, shared by every instance. Only the first result stored in a cell is kept, and
 * a stored failure is rethrown on later calls.
 */
package android.telecom;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class RemoteConnectionService$1$1 extends RemoteConference.Callback implements ShadowedObject {
    /**
     * Per-instance object produced by the initializing call site; it stays null until $$robo$init
     * fills it, and being transient it is skipped by serialization.
     */
    public transient Object __robo_data__;
    /**
     * Key that onDestroyed removes from the enclosing service's mConferenceById.
     */
    String callId;
    /**
     * Enclosing object; onDestroyed reaches the service through its this$0 field.
     */
    RemoteConnectionService$1 outer;

    /**
     * Body linked by constructorSite for the two-argument constructor; it is empty, so
     * construction state comes only from the field assignments in that constructor.
     */
    private void $$robo$$android_telecom_RemoteConnectionService_1_1$__constructor__(RemoteConnectionService$1 outer,
            String callId) {}

    /**
     * Body reached only through the call site in cell 3; the conference argument is not read. The
     * map entry is removed first, so this callId is gone from mConferenceById by the time
     * maybeDisconnectAdapter runs.
     */
    private final void $$robo$$android_telecom_RemoteConnectionService_1_1$onDestroyed(RemoteConference conference) {
        outer.this$0.mConferenceById.remove(callId);
        outer.this$0.maybeDisconnectAdapter();
    }

    private void __constructor__(RemoteConnectionService$1 outer, String callId) {
        $$robo$$android_telecom_RemoteConnectionService_1_1$__constructor__(outer, callId);
    }

    RemoteConnectionService$1$1(RemoteConnectionService$1 outer, String callId) {
        super();
        // Fields are assigned before $$robo$init and constructorSite run, so whatever the linked
        // site executes already finds outer and callId set.
        this.outer = outer;
        this.callId = callId;
        $$robo$init();
        constructorSite(this, outer, callId);
    }

    @Override
    public void onDestroyed(RemoteConference conference) {
        // The bootstrapped call site's target decides what runs here; the private body is only the
        // handle handed to InvokeDynamicSupport.bootstrap.
        onDestroyedSite(this, conference);
    }

    /**
     * Only initializes the data object; outer and callId stay null.
     */
    public RemoteConnectionService$1$1() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check means only the first call fills __robo_data__; later calls leave it
        // unchanged.
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * On first call, fills cell 0 with a CallSite from InvokeDynamicSupport.bootstrap named
     * __constructor__ of type (RemoteConnectionService$1$1, RemoteConnectionService$1,
     * String)void, passing the private body's handle and 0. It then invokes that target exactly
     * with self, outer and callId.
     */
    private static void constructorSite(RemoteConnectionService$1$1 self, RemoteConnectionService$1 outer,
            String callId) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(),
                                constructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                // The LinkageError is stored in the cell, so this call and every later one rethrow
                // it through get instead of linking again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, outer, callId);
        } catch (Throwable thrown) {
            // pass rethrows the target's throwable unchanged, checked or not.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle shared by constructorSite and onDestroyedSite.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // failure converts the reflective exception into a LinkageError so get can throw
                // it unchecked.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the arguments site passes: lookup, name, call type, implementation handle and
        // the int 0; index 2 is the call type that site compares with the target's type.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {RemoteConnectionService$1$1.class, RemoteConnectionService$1.class, String.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as caller binds the private body without virtual
                // dispatch and prepends the receiver. The (RemoteConnectionService$1, String)void
                // impl type thus becomes (RemoteConnectionService$1$1, RemoteConnectionService$1,
                // String)void, equal to constructorType.
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(RemoteConnectionService$1$1.class,
                        "$$robo$$android_telecom_RemoteConnectionService_1_1$__constructor__", constructorImplType(),
                        RemoteConnectionService$1$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorImplType() {
        Class<?>[] parameters = {RemoteConnectionService$1.class, String.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Same scheme as constructorSite on cells 3 and 4; the impl type (RemoteConference)void plus
     * the prepended receiver gives the call type (RemoteConnectionService$1$1,
     * RemoteConference)void.
     */
    private static void onDestroyedSite(RemoteConnectionService$1$1 self, RemoteConference conference) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onDestroyed", onDestroyedType(),
                                onDestroyedHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, conference);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType onDestroyedType() {
        Class<?>[] parameters = {RemoteConnectionService$1$1.class, RemoteConference.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle onDestroyedHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(RemoteConnectionService$1$1.class,
                        "$$robo$$android_telecom_RemoteConnectionService_1_1$onDestroyed", onDestroyedImplType(),
                        RemoteConnectionService$1$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType onDestroyedImplType() {
        Class<?>[] parameters = {RemoteConference.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static Object initSite(RemoteConnectionService$1$1 self) {
        // Cell 5 holds a CallSite from InvokeDynamicSupport.bootstrapInit, linked without an
        // implementation handle. Its target maps the instance to the object kept in __robo_data__.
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
        Class<?>[] parameters = {RemoteConnectionService$1$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Lazily resolved call sites and method handles, one cell each; a failed link is kept and rethrown.
    private static final class Linkage {
        /**
         * Seven slots, indexes 0 to 6, one per site or handle above; null means not linked yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot. A thread that loses a linking race
         * discards its own result and returns the winner's, so all callers share one CallSite,
         * handle or error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with lookup, name, type and any extra arguments. A non-CallSite
         * result, or a target whose type differs from arguments[2], is rejected. Errors propagate
         * unchanged, and any other throwable is wrapped in BootstrapMethodError.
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
         * A cause that is already a LinkageError is returned as is; otherwise the exception type
         * picks the error and IncompatibleClassChangeError is the default.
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
            // Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError with its
            // message, whose cause is that exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased, so the throwable leaves unchanged. The RuntimeException
            // return type only lets callers write throw pass(...); the method never returns.
            throw (T) thrown;
        }
    }
}
