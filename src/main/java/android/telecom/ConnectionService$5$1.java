/*
 * A Runnable that registers remote connection services with the enclosing service's
 * mRemoteConnectionManager, pairing each ComponentName with the IBinder at the same index, then
 * calls onAccountsInitialized and logs the service list. Its constructor and run do not execute
 * this logic directly: each goes through a call site built by Robolectric's InvokeDynamicSupport,
 * which is handed a handle to the matching private $$robo$$ method as the target. The nested
 * Linkage class caches each call site, bootstrap handle and method handle in a fixed slot. Each
 * slot is linked once, and a linkage failure is remembered and rethrown on every later call.
 */
package android.telecom;

import android.content.ComponentName;
import android.os.IBinder;

import com.android.internal.telecom.IConnectionService;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ConnectionService$5$1 implements Runnable, ShadowedObject {

    /**
     * Enclosing instance; run reaches the service through its this$0 field, so a null here, as
     * left by the no-argument constructor, makes run throw NullPointerException.
     */
    ConnectionService$5 outer;

    /**
     * Raw list matched by index with services: element i must be a ComponentName, and element i of
     * services an IBinder, or the casts in run throw ClassCastException.
     */
    List componentNames;
    List services;

    // constructor

    private void $$robo$$android_telecom_ConnectionService_5_1$__constructor__(ConnectionService$5 outer, List componentNames, List services) {
    }

    // actual methods

    private final void $$robo$$android_telecom_ConnectionService_5_1$run() {
        // Stops at the shorter list, so surplus entries in either are ignored; for example 3 names
        // and 2 binders register only indexes 0 and 1. Two empty lists register nothing but still
        // reach onAccountsInitialized.
        for (int i = 0;
                 i < componentNames.size() && i < services.size(); i++) {
            // IConnectionService.Stub.asInterface wraps the raw binder as the service interface,
            // and the name and binder at the same index form one registration.
            outer.this$0.mRemoteConnectionManager.addConnectionService(
                    (ComponentName) componentNames.get(i),
                    IConnectionService.Stub.asInterface((IBinder) services.get(i)));
        }
        // Runs only after every pair has been added, so the enclosing service has the full set of
        // remote services when it is told accounts are ready.
        outer.this$0.onAccountsInitialized();
        Log.d(this, "remote connection services found: " + services);
    }

    private void __constructor__(ConnectionService$5 outer, List componentNames, List services) {
        $$robo$$android_telecom_ConnectionService_5_1$__constructor__(outer, componentNames, services);
    }

    @Override
    public void run() {
        // Dispatches through the cached run call site instead of calling the private body, so the
        // target that InvokeDynamicSupport links decides what running does.
        invokeRun(this);
    }

    // framework methods

    ConnectionService$5$1(ConnectionService$5 outer, List componentNames, List services) {
        // Fields are set before $$robo$init and the constructor call site, so anything the linked
        // target does already sees the outer instance and both lists.
        this.outer = outer;
        this.componentNames = componentNames;
        this.services = services;
        $$robo$init();
        invokeConstructor(this, outer, componentNames, services);
    }

    /**
     * Leaves outer and both lists null; only the per-instance data slot is set up.
     */
    public ConnectionService$5$1() {
        $$robo$init();
    }

    /**
     * __robo_data__ is filled only while it is null, so repeated calls keep the first object that
     * initData returned.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initData(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    public transient Object __robo_data__;

    /**
     * Slot 0 holds the constructor call site, linked from the bootstrap handle in slot 1 and the
     * private constructor handle in slot 2. A LinkageError during linking is stored, so later
     * calls fail the same way without retrying.
     */
    private static void invokeConstructor(final ConnectionService$5$1 instance, final ConnectionService$5 outer, final List componentNames, final List services) {
        Object linked = Linkage.cells.get(0);
        if ( linked == null ) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch ( final LinkageError error ) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs exactly the (instance, outer, List, List)void shape that
        // constructorType declares; Linkage.pass rethrows any throwable unchanged, checked or not.
        try {
            ((CallSite) ((Linkage) linked).get()).getTarget().invokeExact(instance, outer, componentNames, services);
        } catch ( final Throwable thrown ) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Looks up InvokeDynamicSupport.bootstrap once and caches it in slot 1; a reflective lookup
     * failure is turned into the matching LinkageError and cached as well.
     */
    private static MethodHandle bootstrapHandle() {
        Object linked = Linkage.cells.get(1);
        if ( linked == null ) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch ( final ReflectiveOperationException thrown ) {
                linked = Linkage.keep(1, null, Linkage.failure(thrown));
            } catch ( final LinkageError error ) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) (((Linkage) linked).get());
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
    }

    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, ConnectionService$5$1.class, ConnectionService$5.class, List.class, List.class);
    }

    /**
     * findSpecial with this class as the caller binds the private body directly, without virtual
     * dispatch; the handle is cached in slot 2.
     */
    private static MethodHandle constructorHandle() {
        Object linked = Linkage.cells.get(2);
        if ( linked == null ) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ConnectionService$5$1.class, "$$robo$$android_telecom_ConnectionService_5_1$__constructor__", robolectricConstructorType(), ConnectionService$5$1.class), null);
            } catch ( final ReflectiveOperationException thrown ) {
                linked = Linkage.keep(2, null, Linkage.failure(thrown));
            } catch ( final LinkageError error ) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) (((Linkage) linked).get());
    }

    private static MethodType robolectricConstructorType() {
        return MethodType.methodType(Void.TYPE, ConnectionService$5.class, List.class, List.class);
    }

    /**
     * Same scheme as invokeConstructor, but for run: slot 3 caches the call site, which is linked
     * from the bootstrap handle and the private run handle in slot 4.
     */
    private static void invokeRun(final ConnectionService$5$1 instance) {
        Object linked = Linkage.cells.get(3);
        if ( linked == null ) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), null);
            } catch ( final LinkageError error ) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) ((Linkage) linked).get()).getTarget().invokeExact(instance);
        } catch ( final Throwable thrown ) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType runType() {
        return MethodType.methodType(Void.TYPE, ConnectionService$5$1.class);
    }

    private static MethodHandle runHandle() {
        Object linked = Linkage.cells.get(4);
        if ( linked == null ) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ConnectionService$5$1.class, "$$robo$$android_telecom_ConnectionService_5_1$run", robolectricRunType(), ConnectionService$5$1.class), null);
            } catch ( final ReflectiveOperationException thrown ) {
                linked = Linkage.keep(4, null, Linkage.failure(thrown));
            } catch ( final LinkageError error ) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) (((Linkage) linked).get());
    }

    private static MethodType robolectricRunType() {
        return MethodType.methodType(Void.TYPE);
    }

    /**
     * Uses the separate bootstrapInit entry, which has a three-argument type and no default
     * target; slot 5 caches the site and slot 6 its bootstrap handle.
     */
    private static Object initData(final ConnectionService$5$1 instance) {
        Object linked = Linkage.cells.get(5);
        if ( linked == null ) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch ( final LinkageError error ) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (Object) ((CallSite) ((Linkage) linked).get()).getTarget().invokeExact(instance);
        } catch ( final Throwable thrown ) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Object linked = Linkage.cells.get(6);
        if ( linked == null ) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch ( final ReflectiveOperationException thrown ) {
                linked = Linkage.keep(6, null, Linkage.failure(thrown));
            } catch ( final LinkageError error ) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) (((Linkage) linked).get());
    }

    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, ConnectionService$5$1.class);
    }

    // Lazily linked call sites and handles, one cached slot each; a linkage failure is cached and rethrown.
    private static final class Linkage {

        /**
         * Seven slots, indexes 0 to 6, one for each cached item; a null slot means it is not
         * linked yet.
         */
        static final AtomicReferenceArray cells;

        static {
            cells = new AtomicReferenceArray(7);
        }

        final Object value;

        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first Linkage stored in a slot. A thread that loses the
         * race gets the winner's object back, so all callers share one result.
         */
        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
            return (Linkage) Linkage.cells.get(cell);
        }

        /**
         * Returns the cached value, or throws the cached error on every call, so a failed link is
         * never retried.
         */
        Object get() {
            if ( this.error != null ) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args[2] is the expected MethodType, and the bootstrap result must be a CallSite whose
         * target has exactly that type. Errors pass through unchanged, and any other throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object site = bootstrap.invokeWithArguments(args);
                if ( !(site instanceof CallSite) ) {
                    throw new ClassCastException();
                }
                if ( !((CallSite) site).getTarget().type().equals(args[2]) ) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch ( final Error x ) {
                throw x;
            } catch ( final Throwable x ) {
                throw new BootstrapMethodError(x);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
         * parameters. Its result is then passed through an identity handle for the class at
         * args[2], which converts it to that type.
         */
        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if ( bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class ) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch ( final Error x ) {
                throw x;
            } catch ( final Throwable x ) {
                throw new BootstrapMethodError(x);
            }
        }

        /**
         * Returns a LinkageError cause as it is. Otherwise it maps the reflective exception to the
         * matching Error, for example NoSuchMethodException to NoSuchMethodError, falls back to
         * IncompatibleClassChangeError for other kinds, and keeps the cause chain.
         */
        static LinkageError failure(final ReflectiveOperationException thrown) {
            if ( thrown.getCause() instanceof LinkageError ) { return (LinkageError) thrown.getCause(); }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if ( thrown instanceof IllegalAccessException ) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if ( thrown instanceof NoSuchMethodException ) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if ( thrown instanceof NoSuchFieldException ) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The unchecked cast to T lets any throwable, checked ones included, leave a method that
         * declares none; the RuntimeException return type lets callers write throw pass(x).
         */
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
