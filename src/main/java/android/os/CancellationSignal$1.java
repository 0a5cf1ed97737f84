/*
 * Gives each new object a data slot filled by a call site linked through
 * InvokeDynamicSupport.bootstrapInit. The constructor calls $$robo$init, which runs initializeData
 * only while __robo_data__ is null. initializeData takes the bootstrap handle from
 * bootstrapInitHandle and links the site through Linkage.site. Linkage's two static cells are
 * shared by all instances: cell 0 holds the call site and cell 1 holds the bootstrap handle. A
 * value or error, once stored, is reused on every later call.
 */
package android.os;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class CancellationSignal$1 implements ShadowedObject {
    /**
     * Null until $$robo$init stores the call site's result. Transient, so Java serialization skips
     * it.
     */
    public transient Object __robo_data__;

    public CancellationSignal$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check means a repeat call keeps the stored value and does not call the site
        // again.
        if (__robo_data__ == null) {
            __robo_data__ = initializeData(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * The first caller links with the name "initializing" and the type
     * (CancellationSignal$1)Object. If linking throws a LinkageError, cell 0 keeps that error and
     * every later call rethrows it.
     */
    private static Object initializeData(CancellationSignal$1 self) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // The Object cast keeps the call at the exact (CancellationSignal$1)Object type that
            // invokeExact needs.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Linkage.failure converts a lookup failure into the matching LinkageError, for example
     * NoSuchMethodError when bootstrapInit is absent. The error stays cached in cell 1.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                                bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        Class<?>[] parameters = {CancellationSignal$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /** Lazily linked call sites and method handles, each cached once in its own cell. */
    private static final class Linkage {
        /**
         * Index 0 is the initializing site and index 1 is the bootstrap handle. A null entry means
         * not yet linked.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only an empty cell is filled, so racing threads all return the first stored Linkage.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on each call as the same instance.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are lookup, name, type and extras. The result must be a CallSite whose
         * target type equals arguments[2], here (CancellationSignal$1)Object.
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
                // Errors pass through. The ClassCastException and WrongMethodTypeException above
                // are not Errors, so they are wrapped in BootstrapMethodError, which callers cache
                // as a LinkageError.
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
         * Returns a LinkageError cause unchanged. Otherwise it picks IllegalAccessError,
         * NoSuchMethodError, NoSuchFieldError or IncompatibleClassChangeError by exception kind,
         * keeping the message.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /** Rethrows any throwable without wrapping it. */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased, so checked exceptions escape unwrapped. The return type
            // lets callers write throw pass(...).
            throw (T) thrown;
        }
    }
}
