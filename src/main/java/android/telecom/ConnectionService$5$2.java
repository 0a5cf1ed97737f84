/*
 * A Runnable whose only effect is to set mAreAccountsInitialized to true on the service reached
 * through the enclosing ConnectionService$5. Construction and run both go through call sites built
 * by Robolectric's InvokeDynamicSupport, and each is given a handle to the matching private
 * $$robo$$ method as its target. The nested Linkage class holds those call sites and handles in
 * seven fixed slots. It links each one on first use and rethrows a cached LinkageError on every
 * later use.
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

public class ConnectionService$5$2 implements Runnable, ShadowedObject {

    /**
     * Enclosing instance used by run; it is null when the no-argument constructor is used, and run
     * then throws NullPointerException.
     */
    ConnectionService$5 outer;

    // constructor

    private void $$robo$$android_telecom_ConnectionService_5_2$__constructor__(ConnectionService$5 outer) {
    }

    // actual methods

    private final void $$robo$$android_telecom_ConnectionService_5_2$run() {
        // Sets the flag directly on the service and does nothing else, so running it more than
        // once leaves the flag true.
        outer.this$0.mAreAccountsInitialized = true;
    }

    private void __constructor__(ConnectionService$5 outer) {
        $$robo$$android_telecom_ConnectionService_5_2$__constructor__(outer);
    }

    @Override
    public void run() {
        // Goes through the slot 3 call site, so the linked target, not this method body, performs
        // the work.
        invokeRun(this);
    }

    // framework methods

    ConnectionService$5$2(ConnectionService$5 outer) {
        // outer is assigned before $$robo$init and the constructor call site run, so the linked
        // constructor target already sees it.
        this.outer = outer;
        $$robo$init();
        invokeConstructor(this, outer);
    }

    /**
     * Sets up only the data slot and leaves outer null.
     */
    public ConnectionService$5$2() {
        $$robo$init();
    }

    /**
     * Initialises __robo_data__ only while it is null, so calling this again keeps the first data
     * object.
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
     * Slot 0 caches the constructor call site, bootstrapped with the handles from slots 1 and 2; a
     * LinkageError from linking is cached in its place.
     */
    private static void invokeConstructor(final ConnectionService$5$2 instance, final ConnectionService$5 outer) {
        Object linked = Linkage.cells.get(0);
        if ( linked == null ) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch ( final LinkageError error ) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact requires exactly the (instance, outer)void type from constructorType; any
        // throwable from the target is rethrown unchanged by Linkage.pass.
        try {
            ((CallSite) ((Linkage) linked).get()).getTarget().invokeExact(instance, outer);
        } catch ( final Throwable thrown ) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap once into slot 1; a failed reflective lookup is
     * converted into a LinkageError and cached in the same slot.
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
        return MethodType.methodType(Void.TYPE, ConnectionService$5$2.class, ConnectionService$5.class);
    }

    /**
     * findSpecial binds the private constructor body for this exact class and stores the handle in
     * slot 2.
     */
    private static MethodHandle constructorHandle() {
        Object linked = Linkage.cells.get(2);
        if ( linked == null ) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ConnectionService$5$2.class, "$$robo$$android_telecom_ConnectionService_5_2$__constructor__", robolectricConstructorType(), ConnectionService$5$2.class), null);
            } catch ( final ReflectiveOperationException thrown ) {
                linked = Linkage.keep(2, null, Linkage.failure(thrown));
            } catch ( final LinkageError error ) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) (((Linkage) linked).get());
    }

    private static MethodType robolectricConstructorType() {
        return MethodType.methodType(Void.TYPE, ConnectionService$5.class);
    }

    /**
     * Mirrors invokeConstructor for run: slot 3 holds the call site, linked from the bootstrap
     * handle and the private run handle in slot 4.
     */
    private static void invokeRun(final ConnectionService$5$2 instance) {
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
        return MethodType.methodType(Void.TYPE, ConnectionService$5$2.class);
    }

    /**
     * Binds the private run body with findSpecial and caches it in slot 4; lookup failures are
     * cached as LinkageErrors.
     */
    private static MethodHandle runHandle() {
        Object linked = Linkage.cells.get(4);
        if ( linked == null ) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ConnectionService$5$2.class, "$$robo$$android_telecom_ConnectionService_5_2$run", robolectricRunType(), ConnectionService$5$2.class), null);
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
     * Links through bootstrapInit with only a name and type, without a default target handle; slot
     * 5 keeps the site and slot 6 the bootstrap handle.
     */
    private static Object initData(final ConnectionService$5$2 instance) {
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
        return MethodType.methodType(Object.class, ConnectionService$5$2.class);
    }

    // Lazily linked call sites and handles, one cached slot each; a linkage failure is cached and rethrown.
    private static final class Linkage {

        /**
         * One slot per cached item, indexes 0 to 6; a null entry means that item has not been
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
         * Only the first Linkage stored in a slot survives compareAndSet, and every caller gets
         * that stored object back.
         */
        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
            return (Linkage) Linkage.cells.get(cell);
        }

        /**
         * A cached error is rethrown on each call, so a slot that failed to link stays failed.
         */
        Object get() {
            if ( this.error != null ) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Rejects a bootstrap result that is not a CallSite, or whose target type differs from the
         * MethodType in args[2]. Errors are rethrown as they are, and other throwables are wrapped
         * in BootstrapMethodError.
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
         * Checks that the bootstrap takes a Lookup first and has at least two parameters, then
         * converts its result to the class at args[2] through an identity handle.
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
         * Uses a LinkageError cause as it is; otherwise picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by exception kind, defaulting to
         * IncompatibleClassChangeError, and chains the original cause.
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
         * Throws the given throwable through an unchecked cast to T, so checked exceptions escape
         * without being declared; the return type only lets callers write throw pass(x).
         */
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
