/*
 * Wraps one GpsNavigationMessageEvent as a LocalListenerHelper.ListenerOperation whose execute
 * body passes that event to a listener's onGpsNavigationMessageReceived. Both the constructor and
 * execute go through call sites linked by Robolectric's InvokeDynamicSupport.bootstrap, which
 * receives a findSpecial handle to the matching $$robo$$ method and the int 0. The "initializing"
 * site, linked through bootstrapInit, supplies __robo_data__. Seven Linkage cells cache these
 * three sites, the two bootstrap handles and the two target handles. Each cell is filled once, and
 * a failure stored in a cell is rethrown on every later use.
 */
package android.location;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;

/** anonymous inner class */
public class GpsNavigationMessageListenerTransport$ListenerTransport$1 implements android.location.LocalListenerHelper.ListenerOperation<android.location.GpsNavigationMessageEvent.Listener>, org.robolectric.internal.bytecode.ShadowedObject {
    /**
     * Per-instance value from the initializing site; transient, so default Java serialization
     * skips it.
     */
    public transient Object __robo_data__;
    android.location.GpsNavigationMessageListenerTransport.ListenerTransport transport;
    /**
     * Event handed to each listener the operation runs on; it stays null when the no-argument
     * constructor made this instance.
     */
    android.location.GpsNavigationMessageEvent event;

    /**
     * Target of the __constructor__ call site, reached through constructorHandle; its body is
     * empty, because the constructor assigns both fields directly.
     */
    private void $$robo$$android_location_GpsNavigationMessageListenerTransport_ListenerTransport_1$__constructor__(android.location.GpsNavigationMessageListenerTransport.ListenerTransport _transport_, android.location.GpsNavigationMessageEvent _event_) {
    }

    /**
     * Target of the execute call site, reached through executeHandle; it reads the event field, so
     * it passes null when event was never set.
     */
    private final void $$robo$$android_location_GpsNavigationMessageListenerTransport_ListenerTransport_1$execute(android.location.GpsNavigationMessageEvent.Listener listener) throws android.os.RemoteException {
        listener.onGpsNavigationMessageReceived(event);
    }

    /**
     * Calls the constructor body directly, without going through any call site.
     */
    private void __constructor__(android.location.GpsNavigationMessageListenerTransport.ListenerTransport _transport_, android.location.GpsNavigationMessageEvent _event_) {
        $$robo$$android_location_GpsNavigationMessageListenerTransport_ListenerTransport_1$__constructor__(_transport_, _event_);
    }

    GpsNavigationMessageListenerTransport$ListenerTransport$1(android.location.GpsNavigationMessageListenerTransport.ListenerTransport _transport_, android.location.GpsNavigationMessageEvent _event_) {
        this.transport = _transport_;
        this.event = _event_;
        // The fields are assigned first, so both are already set when $$robo$init and the
        // constructor call site receive this instance.
        this.$$robo$init();
        callConstructor(this, _transport_, _event_);
    }

    @java.lang.Override
    public void execute(android.location.GpsNavigationMessageEvent.Listener listener) throws android.os.RemoteException {
        // Runs through the execute call site rather than the body, so the target bound at link
        // time decides what happens; a RemoteException from the target still reaches the caller by
        // way of Linkage.pass.
        callExecute(this, listener);
    }

    /**
     * Leaves transport and event null and initializes only the data value.
     */
    public GpsNavigationMessageListenerTransport$ListenerTransport$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = callInitialize(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * On first use this links cell 0: the bootstrap handle from cell 1 is called with a lookup,
     * the name "__constructor__", the site type, the target handle from cell 2 and the int 0.
     */
    private static void callConstructor(GpsNavigationMessageListenerTransport$ListenerTransport$1 _self_, android.location.GpsNavigationMessageListenerTransport.ListenerTransport _transport_, android.location.GpsNavigationMessageEvent _event_) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // A LinkageError raised while building these arguments, such as a failure cached
                // in cell 1 or 2, is caught below and stored in cell 0, so the site is never
                // retried.
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(),
                                constructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(_self_, _transport_, _event_);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the InvokeDynamicSupport.bootstrap handle, which the constructor and execute
     * sites share.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // The three standard bootstrap arguments, then the target handle and an int, in the order
        // callConstructor and callExecute pass them.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorSiteType() {
        // The receiver comes first here, while constructorType leaves it out. findSpecial prepends
        // the receiver, so the handle's type becomes (ListenerTransport$1, ListenerTransport,
        // GpsNavigationMessageEvent)void, which equals this site type.
        Class<?>[] parameters = {GpsNavigationMessageListenerTransport$ListenerTransport$1.class,
                GpsNavigationMessageListenerTransport.ListenerTransport.class, GpsNavigationMessageEvent.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial, with this class as the special caller, binds the private method without virtual
     * dispatch; the lookup is created inside this class, so it may access private members.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(GpsNavigationMessageListenerTransport$ListenerTransport$1.class,
                        "$$robo$$android_location_GpsNavigationMessageListenerTransport_ListenerTransport_1$__constructor__",
                        constructorType(), GpsNavigationMessageListenerTransport$ListenerTransport$1.class), null);
            } catch (ReflectiveOperationException error) {
                // Lookup exceptions become the matching LinkageError, e.g. IllegalAccessException
                // becomes IllegalAccessError.
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {GpsNavigationMessageListenerTransport.ListenerTransport.class,
                GpsNavigationMessageEvent.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static void callExecute(GpsNavigationMessageListenerTransport$ListenerTransport$1 _self_, android.location.GpsNavigationMessageEvent.Listener listener) {
        // Links the same way as callConstructor, with cell 3 for the site, cell 1 for the
        // bootstrap and cell 4 for the target.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "execute", executeSiteType(),
                                executeHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(_self_, listener);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType executeSiteType() {
        // (ListenerTransport$1, Listener)void equals executeHandle's type once findSpecial
        // prepends the receiver, and invokeExact below must match it exactly.
        Class<?>[] parameters = {GpsNavigationMessageListenerTransport$ListenerTransport$1.class,
                GpsNavigationMessageEvent.Listener.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle executeHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(GpsNavigationMessageListenerTransport$ListenerTransport$1.class,
                        "$$robo$$android_location_GpsNavigationMessageListenerTransport_ListenerTransport_1$execute",
                        executeType(), GpsNavigationMessageListenerTransport$ListenerTransport$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType executeType() {
        Class<?>[] parameters = {GpsNavigationMessageEvent.Listener.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static Object callInitialize(GpsNavigationMessageListenerTransport$ListenerTransport$1 _self_) {
        // Unlike the two sites above, cell 5 uses the three-argument bootstrapInit from cell 6 and
        // passes no target handle.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            // The cast to Object makes the call type (ListenerTransport$1)Object, matching
            // initializingType as invokeExact requires.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(_self_);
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
                                initBootstrapType()), null);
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

    private static MethodType initializingType() {
        Class<?>[] parameters = {GpsNavigationMessageListenerTransport$ListenerTransport$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /** Caches a resolved call site or method handle, or the error from resolving it, per slot. */
    private static final class Linkage {
        /**
         * Slots: 0 constructor site, 1 bootstrap, 2 constructor target, 3 execute site, 4 execute
         * target, 5 initializing site, 6 init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first store into an empty slot wins; every caller gets that stored Linkage
            // back, even when it passed a different value or error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on every call, so a failed link fails each use in the same
         * way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the site type, e.g. constructorSiteType(); the target must have
                // exactly this type or the callers' invokeExact would fail. Both checks throw
                // inside the try and come out wrapped in BootstrapMethodError.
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
                // The bootstrap's result is cast to the class in arguments[2] through an adapted
                // identity handle, after a check that the bootstrap takes a Lookup first.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned unchanged.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the fallback for any other reflective exception; the
            // checks below replace it for the three specific kinds.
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
            // The cause becomes the exception's own cause when it has one, otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /** Rethrows any throwable without declaring it. */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // T is erased, so the cast is unchecked and the original throwable propagates
            // unwrapped.
            throw (T) thrown;
        }
    }
}
