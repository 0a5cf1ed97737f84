/*
 * Receives the result or error callback of a remote service lookup for its enclosing
 * ConnectionService and hands each one to that service's handler as a posted task. The constructor
 * and each public entry point do not run their bodies directly. Each goes through a static helper
 * that links a CallSite once via the InvokeDynamicSupport bootstrap, passing a findSpecial handle
 * on the private $$robo$$ method that holds the real body. Linked sites, handles and any linking
 * error are cached per slot in the shared Linkage cells, so later calls on every instance reuse
 * them. Per-instance state is this$0 and the lazily created __robo_data__.
 */
package android.telecom;

import android.content.ComponentName;
import android.os.IBinder;

import com.android.internal.telecom.RemoteServiceCallback;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ConnectionService$5 extends RemoteServiceCallback.Stub implements ShadowedObject {
    private void __constructor__(ConnectionService service)
    {
        $$robo$$android_telecom_ConnectionService_5$__constructor__(service);
    }

    /**
     * Assigns this$0 before $$robo$init and the constructor call site, so the enclosing service is
     * already set when the routed constructor body runs.
     */
    ConnectionService$5(ConnectionService connectionService) {
        super();
        this$0 = connectionService;
        $$robo$init();
        constructorSite(this, connectionService);
    }

    /**
     * Only initializes per-instance data: this$0 stays null and the constructor call site is not
     * used.
     */
    public ConnectionService$5() {
        $$robo$init();
    }

    private void $$robo$$android_telecom_ConnectionService_5$__constructor__(ConnectionService service) {
    }

    @Override
    public void onResult(final List<ComponentName> componentNames, final List<IBinder> services) {
        // Calls the target of the CallSite returned by the bootstrap, which was given the private
        // method below as its handle argument, instead of calling that body directly.
        onResultSite(this, componentNames, services);
    }

    private final void $$robo$$android_telecom_ConnectionService_5$onResult(final List<ComponentName> componentNames, final List<IBinder> services) {
        // No work happens on the calling thread: both lists are captured by a
        // ConnectionService$5$1 task that runs later on the enclosing service's mHandler.
        this$0.mHandler.post(new ConnectionService$5$1(this, componentNames, services));
    }

    @Override
    public void onError() {
        onErrorSite(this);
    }

    private final void $$robo$$android_telecom_ConnectionService_5$onError() {
        // Posts a ConnectionService$5$2 task to the same handler, so errors and results reach the
        // handler's thread in posting order.
        this$0.mHandler.post(new ConnectionService$5$2(this));
    }

    ConnectionService this$0;

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    @Override
    protected void $$robo$init() {
        // The null check makes repeated calls keep the data created first, so initSite runs at
        // most once per instance.
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    /**
     * Transient, so Java serialization skips it; it holds whatever the init call site returned for
     * this instance.
     */
    public transient Object __robo_data__;

    private static void constructorSite(ConnectionService$5 target, ConnectionService service) {
        // Cell 0 caches the linked constructor site. The first caller links it, and later callers
        // reuse the cached Linkage, including a cached failure, which get() rethrows on every
        // call.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The argument order (lookup, name, type, handle, 0) must match bootstrapType, and
                // the type at index 2 is what Linkage.site compares against the returned target's
                // type.
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the static argument types to equal the site type (ConnectionService$5,
        // ConnectionService)void exactly; any mismatch throws WrongMethodTypeException.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, service);
        } catch (Throwable thrown) {
            // pass rethrows the target's throwable unchanged, checked or not. The throw keyword
            // only satisfies the compiler, since pass never returns.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // This must be the parameter list of InvokeDynamicSupport.bootstrap. If it does not match,
        // findStatic raises NoSuchMethodException, which Linkage.failure turns into a
        // NoSuchMethodError.
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, params);
    }

    private static MethodType constructorSiteType() {
        Class<?>[] params = {ConnectionService$5.class, ConnectionService.class};
        return MethodType.methodType(void.class, params);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as caller binds the private body without virtual
                // dispatch. The receiver becomes the handle's first parameter, giving
                // (ConnectionService$5, ConnectionService)void to match the site type.
                linked = Linkage.keep(2,
                        MethodHandles.lookup().findSpecial(ConnectionService$5.class, "$$robo$$android_telecom_ConnectionService_5$__constructor__", constructorTargetType(), ConnectionService$5.class),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorTargetType() {
        Class<?>[] params = {ConnectionService.class};
        return MethodType.methodType(void.class, params);
    }

    /**
     * The lists are raw List so the call matches the site type (ConnectionService$5, List,
     * List)void exactly, as invokeExact requires.
     */
    private static void onResultSite(ConnectionService$5 target, List componentNames, List services) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onResult", onResultSiteType(), onResultHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, componentNames, services);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType onResultSiteType() {
        Class<?>[] params = {ConnectionService$5.class, List.class, List.class};
        return MethodType.methodType(void.class, params);
    }

    private static MethodHandle onResultHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup().findSpecial(ConnectionService$5.class, "$$robo$$android_telecom_ConnectionService_5$onResult", onResultTargetType(), ConnectionService$5.class),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType onResultTargetType() {
        Class<?>[] params = {List.class, List.class};
        return MethodType.methodType(void.class, params);
    }

    private static void onErrorSite(ConnectionService$5 target) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onError", onErrorSiteType(), onErrorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType onErrorSiteType() {
        Class<?>[] params = {ConnectionService$5.class};
        return MethodType.methodType(void.class, params);
    }

    private static MethodHandle onErrorHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup().findSpecial(ConnectionService$5.class, "$$robo$$android_telecom_ConnectionService_5$onError", onErrorTargetType(), ConnectionService$5.class),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType onErrorTargetType() {
        Class<?>[] params = {};
        return MethodType.methodType(void.class, params);
    }

    private static Object initSite(ConnectionService$5 target) {
        // Cell 7 uses bootstrapInit, which takes only lookup, name and type. Its site returns the
        // Object stored into __robo_data__.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, params);
    }

    private static MethodType initSiteType() {
        Class<?>[] params = {ConnectionService$5.class};
        return MethodType.methodType(Object.class, params);
    }

    // Caches each linked call site or handle, or the error that linking it raised, in its own cell.
    private static final class Linkage {
        /**
         * Nine cells, one for each slot 0 to 8 used by the helpers above. Each helper's index is
         * fixed and must stay unique.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first Linkage into an empty cell. A thread that loses
            // the race gets the winner's entry back, so all callers share one result per cell.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached error is thrown again on each access, so a failed link keeps failing
            // instead of retrying.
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
                // arguments[2] is the requested MethodType. For onResult, for example, the target
                // must be (ConnectionService$5, List, List)void, or WrongMethodTypeException is
                // raised and wrapped below.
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // The default IncompatibleClassChangeError is replaced for the three exception types
            // checked below. For example, a NoSuchMethodException with no cause becomes a
            // NoSuchMethodError whose cause is that exception.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
