/*
 * Packages a conferenceable-connections change as a Runnable: when run, it hands the stored
 * connection and the owner's mUnmodifiableconferenceableConnections to the stored callback's
 * onConferenceableConnectionsChanged. The owner's field is read when run executes, not when the
 * object is built, so the callback sees that field's value at that moment. Construction, run and
 * per-instance initialization each go through a call site that is linked lazily via
 * InvokeDynamicSupport and that targets a private method of this class. Linkage keeps the handles,
 * call sites and failures in seven static slots shared by all instances, and the constructor sets
 * its fields and __robo_data__ before it invokes the constructor site.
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

public class RemoteConnection$14 implements Runnable, ShadowedObject {

    /**
     * Filled once per instance by $$robo$init from the initializing call site, and read back
     * through $$robo$getData.
     */
    public transient Object __robo_data__;
    RemoteConnection.Callback callback;
    RemoteConnection connection;
    /**
     * Besides being passed as the outer argument, this is the object whose conferenceable list run
     * reads.
     */
    RemoteConnection owner;

    /**
     * Empty body; constructorHandle binds to it, and the bootstrap receives that handle as the
     * constructor site's target.
     */
    private void $$robo$$android_telecom_RemoteConnection_14$__constructor__(RemoteConnection outer, RemoteConnection.Callback callback, RemoteConnection connection) {
    }

    private final void $$robo$$android_telecom_RemoteConnection_14$run() {
        // owner is dereferenced here, at run time, so a null owner or callback throws
        // NullPointerException, and invokeRun rethrows it through pass.
        callback.onConferenceableConnectionsChanged(connection, owner.mUnmodifiableconferenceableConnections);
    }

    /**
     * Passes its three arguments unchanged to the empty constructor body.
     */
    private void __constructor__(RemoteConnection outer, RemoteConnection.Callback callback, RemoteConnection connection) {
        $$robo$$android_telecom_RemoteConnection_14$__constructor__(outer, callback, connection);
    }

    /**
     * The assignments come first so that code reached from $$robo$init or from the constructor
     * site already finds the captured values; $$robo$init must run before invokeConstructor.
     */
    RemoteConnection$14(RemoteConnection outer, RemoteConnection.Callback callback, RemoteConnection connection) {
        this.owner = outer;
        this.callback = callback;
        this.connection = connection;
        $$robo$init();
        invokeConstructor(this, outer, callback, connection);
    }

    @Override
    public void run() {
        // The private body is always reached through the call site linked in slot 3, never called
        // directly.
        invokeRun(this);
    }

    /**
     * Only initializes per-instance data; owner, callback and connection stay null.
     */
    public RemoteConnection$14() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // Skips the initializing call once __robo_data__ is non-null, so the two constructors do
        // not repeat the call for the same instance.
        if(__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Links slot 0 the first time, with the site type having four parameters: the receiver plus
     * the three declared constructor arguments.
     */
    private static void invokeConstructor(RemoteConnection$14 self, RemoteConnection outer, RemoteConnection.Callback callback,
            RemoteConnection connection) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                // Keeping the error in the slot means later constructions rethrow it from
                // linked.get instead of trying to link again.
                linked = Linkage.keep(0, null, error);
            }
        }
        // The runtime argument types must equal constructorSiteType exactly for invokeExact;
        // whatever the target throws is rethrown unwrapped via pass.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, outer, callback, connection);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the bootstrap handle that the constructor site and the run site share.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // failure maps the reflective exception to a LinkageError, for example
                // NoSuchMethodException to NoSuchMethodError.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * This is constructorType with the receiver prepended, the shape that a findSpecial handle for
     * an instance method has.
     */
    private static MethodType constructorSiteType() {
        Class<?>[] parameters = {RemoteConnection$14.class, RemoteConnection.class, RemoteConnection.Callback.class,
                RemoteConnection.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // The special caller is this class, which allows the lookup to reach the private
                // method and bind it directly without virtual dispatch.
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(RemoteConnection$14.class,
                        "$$robo$$android_telecom_RemoteConnection_14$__constructor__", constructorType(),
                        RemoteConnection$14.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {RemoteConnection.class, RemoteConnection.Callback.class, RemoteConnection.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Uses slot 3 for the call site and slot 4 for the run-body handle, following the same
     * link-then-invoke order as invokeConstructor.
     */
    private static void invokeRun(RemoteConnection$14 self) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runSiteType(), runHandle(), 0), null);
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

    private static MethodType runSiteType() {
        Class<?>[] parameters = {RemoteConnection$14.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle runHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(RemoteConnection$14.class, "$$robo$$android_telecom_RemoteConnection_14$run",
                        runType(), RemoteConnection$14.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType runType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * The initializing site is linked via bootstrapInit, whose three parameters are lookup, name
     * and type, and the cast fixes invokeExact's return type as Object.
     */
    private static Object invokeInitializing(RemoteConnection$14 self) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingSiteType()),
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

    private static MethodHandle bootstrapInitHandle() {
        // Slot 6 caches bootstrapInit, which the initializing site alone uses; lookup failures are
        // stored the same way as in the other slots.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingSiteType() {
        Class<?>[] parameters = {RemoteConnection$14.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches the result (or failure) of each link step in a fixed slot, first writer wins.
    private static final class Linkage {
        /**
         * Seven cells, indexed 0 to 6 in the order used above; each cell is written at most once,
         * by keep.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet only succeeds on an empty cell, so a concurrent second result is
            // discarded and its caller receives the first one.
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
         * Both argument lists put the lookup, name and MethodType at indexes 0, 1 and 2, which is
         * why the type check reads arguments[2].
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

        /**
         * Checks that the bootstrap takes a Lookup first and has at least two parameters, then
         * adapts its result to the class in arguments[2] through an identity handle.
         */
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is rather than wrapped in another error.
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
            // The cause becomes the reflective exception's own cause when it has one, else the
            // exception itself, so the original failure stays in the chain.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchecked.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
