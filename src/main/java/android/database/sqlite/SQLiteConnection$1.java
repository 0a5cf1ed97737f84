/*
 * Attaches per-instance data to each SQLiteConnection$1 object by calling a call site that
 * Robolectric's InvokeDynamicSupport.bootstrapInit builds. The constructor runs $$robo$init, which
 * calls initData while __robo_data__ is still null. On first use initData links the call site,
 * then invokes its target with the instance. The nested Linkage class keeps each linked handle,
 * call site or linkage failure in a fixed slot of a shared atomic array: slot 0 holds the call
 * site and slot 1 the bootstrap handle. Each slot is therefore filled once, and every later call
 * reuses it.
 */
package android.database.sqlite;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class SQLiteConnection$1 implements ShadowedObject {
    /**
     * Holds whatever the bootstrap target returned for this instance; being transient, Java
     * serialization skips it.
     */
    public transient Object __robo_data__;
    public SQLiteConnection$1() {
        $$robo$init();
    }
    /**
     * Only fills the field while it is null, so a second call keeps the first data; if the target
     * returned null, the next call links nothing new and simply asks the target again.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initData(this);
        }
    }
    public Object $$robo$getData() {
        return __robo_data__;
    }
    private static Object initData(SQLiteConnection$1 instance) {
        try {
            // A null slot means nothing has been linked yet; once filled, the slot is reused by
            // every instance.
            Linkage linked = Linkage.cells.get(0);
            if (linked == null) {
                try {
                    // If bootstrapInitHandle rethrows the LinkageError cached in slot 1, the catch
                    // below stores that same error in slot 0, so later calls fail without
                    // retrying.
                    linked = Linkage.keep(0, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initDataType()), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(0, null, error);
                }
            }
            // invokeExact needs the exact (SQLiteConnection$1)Object type, which site already
            // compared with initDataType before the call site was kept.
            Object result = (Object) ((CallSite)linked.get()).getTarget().invokeExact(instance);
            return result;
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * A reflective failure of the lookup is converted by failure and cached, so each later call
     * rethrows the same LinkageError instead of looking up again.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] params = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, params);
    }

    private static MethodType initDataType() {
        Class<?>[] params = { SQLiteConnection$1.class };
        return MethodType.methodType(Object.class, params);
    }

    private static final class Linkage {
        /**
         * Two slots, indexes 0 and 1, match the two items linked above.
         */
        private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        private final Object value;
        private final LinkageError error;

        private Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int i, Object value, LinkageError error) {
            // When threads race, only the first store into an empty slot wins, and every caller
            // gets back that winning entry, so all threads share one value or one error.
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site;
                // args[2] is the MethodType given after the lookup and name. The
                // ClassCastException and WrongMethodTypeException thrown here are not Errors, so
                // the last catch wraps them in BootstrapMethodError.
                if (!((site = bootstrap.invokeWithArguments(args)) instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires a bootstrap that takes at least two parameters with a Lookup first; its
                // result is then converted to the class in args[2] by an identity handle, which
                // throws if the conversion fails.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }

            // IllegalAccessException becomes IllegalAccessError, NoSuchMethodException becomes
            // NoSuchMethodError and NoSuchFieldException becomes NoSuchFieldError; any other kind
            // stays IncompatibleClassChangeError, e.g. a missing bootstrapInit gives
            // NoSuchMethodError.
            LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(error.getMessage());
            }
            // The cause is the exception's own cause when it has one, else the exception itself,
            // so the original trace stays reachable.
            linkageError.initCause(error.getCause() == null ? error : error.getCause());
            return linkageError;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            // The cast to T is erased, so the throwable leaves unchanged; the RuntimeException
            // return type only lets callers write throw Linkage.pass(...).
            throw (T) cause;
        }
    }
}
