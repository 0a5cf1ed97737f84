/*
 * Gives each new object a data slot, filled by a call site that InvokeDynamicSupport.bootstrapInit
 * links. The constructor runs $$robo$init, which calls initializeData only while __robo_data__ is
 * null. initializeData gets the bootstrap handle from bootstrapInitHandle and links the site
 * through Linkage.site. Linkage keeps two static cells shared by every instance: cell 0 holds the
 * call site and cell 1 holds the bootstrap handle. Once a cell holds a value or an error, no
 * further linking is tried for it.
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

public class Broadcaster$1 implements ShadowedObject {
    /**
     * Null until $$robo$init stores the call site's result. Being transient, it is skipped by Java
     * serialization.
     */
    public transient Object __robo_data__;

    public Broadcaster$1() {
        $$robo$init();
    }

    /**
     * A second call leaves a stored value in place and does not invoke the call site again.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initializeData(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * The first caller links the site from the bootstrap handle, a lookup on this class, the name
     * "initializing" and the type (Broadcaster$1)Object. A LinkageError raised while linking is
     * stored in cell 0 instead, so later calls rethrow that same error.
     */
    private static Object initializeData(Broadcaster$1 self) {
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
            // invokeExact needs the exact (Broadcaster$1)Object shape, which is why the result is
            // cast to Object. Linkage.site has already checked the target's type against
            // initializingType.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * A failed lookup is turned into the matching LinkageError by Linkage.failure, so a missing
     * method shows up as NoSuchMethodError. That error stays cached in cell 1.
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
        Class<?>[] parameters = {Broadcaster$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /** Lazily linked call sites and method handles, each cached once in its own cell. */
    private static final class Linkage {
        /**
         * A null entry means the cell is not linked yet. Index 0 is the initializing site and
         * index 1 is the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet only fills an empty cell. If two threads link at once, the first
            // stored Linkage wins and both threads return it.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Callers store either a value or an error. A stored error is rethrown as the same
         * instance on every call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are lookup, name, type, then any extras. The bootstrap must return a
         * CallSite whose target type equals arguments[2]; a target typed (Object)Object would fail
         * here against (Broadcaster$1)Object.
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
                // Errors pass through unchanged. The ClassCastException and
                // WrongMethodTypeException above are not Errors, so they get wrapped in
                // BootstrapMethodError, a LinkageError that the callers cache.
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
         * A LinkageError cause is returned as is. Otherwise the exception kind picks
         * IllegalAccessError, NoSuchMethodError, NoSuchFieldError or, for any other kind,
         * IncompatibleClassChangeError, keeping the message.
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
            // The cast to T is erased, so checked exceptions escape without wrapping. The
            // RuntimeException return type lets callers write throw pass(...).
            throw (T) thrown;
        }
    }
}
