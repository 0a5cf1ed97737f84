/*
 * Declares a RuntimeException with one constructor, whose Throwable message is a fixed text about
 * an unclosed cursor or database object. Construction sets per-instance data through an init call
 * site and then invokes a constructor call site; both come from InvokeDynamicSupport bootstraps.
 * Sites and handles are linked lazily, once, into the nested Linkage's five shared slots. Any
 * linking error is cached and rethrown on every later construction.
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

/**
 * Exposes __robo_data__ through $$robo$getData as its ShadowedObject implementation.
 */
public class DatabaseObjectNotClosedException extends RuntimeException implements ShadowedObject {

    /**
     * Set by $$robo$init when null. It is transient, so it is null after Java deserialization.
     */
    public transient Object __robo_data__;

    private static String message = "Application did not close the cursor or database object that was opened here";

    private void __constructor__() {
        $$robo$$android_database_sqlite_DatabaseObjectNotClosedException$__constructor__();
    }

    /**
     * Empty body; constructorHandle binds it as the target handle passed to the bootstrap.
     */
    private void $$robo$$android_database_sqlite_DatabaseObjectNotClosedException$__constructor__() {
    }

    /**
     * Calls linkInit only while the field is null, so repeated calls keep the first non-null
     * result.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = linkInit(this);
        }
    }

    @Override // org.robolectric.internal.bytecode.ShadowedObject
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Uses slot 0 for the site and, through its argument helpers, slots 1 and 2. Because the
     * helpers run before Linkage.site, an error they throw is also stored in slot 0.
     */
    private static void linkConstructor(DatabaseObjectNotClosedException self) {
        Object site;
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                site = Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0);
                linked = Linkage.keep(0, site, null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        CallSite callSite = (CallSite) linked.get();
        try {
            MethodHandle exact = callSite.getTarget();
            // The exact call type (DatabaseObjectNotClosedException)void equals constructorType,
            // which Linkage.site checked before the site was stored.
            exact.invokeExact(self);
        } catch (Throwable thrown) {
            // Rethrows the target's throwable unchanged; the throw null is never reached.
            Linkage.pass(thrown);
            throw null;
        }
    }

    /**
     * Slot 1. Reflective lookup failures are converted by failure before being cached.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
                linked = Linkage.keep(1, handle, null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = MethodHandle.class;
        parameters[4] = Integer.TYPE;
        MethodType methodType = MethodType.methodType(CallSite.class, parameters);
        return methodType;
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = DatabaseObjectNotClosedException.class;
        MethodType methodType = MethodType.methodType(Void.TYPE, parameters);
        return methodType;
    }

    /**
     * Slot 2. The receiver added by findSpecial turns the empty noArgVoidType into the handle type
     * (DatabaseObjectNotClosedException)void.
     */
    private static MethodHandle constructorHandle() {
        Object handle;
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                handle = lookup.findSpecial(DatabaseObjectNotClosedException.class, "$$robo$$android_database_sqlite_DatabaseObjectNotClosedException$__constructor__", noArgVoidType(), DatabaseObjectNotClosedException.class);
                linked = Linkage.keep(2, handle, null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType noArgVoidType() {
        Class<?>[] parameters = new Class<?>[0];
        MethodType methodType = MethodType.methodType(Void.TYPE, parameters);
        return methodType;
    }

    /**
     * Slot 3 holds the init site, built with the three-argument bootstrapInit from slot 4. The
     * target's return value becomes __robo_data__.
     */
    private static Object linkInit(DatabaseObjectNotClosedException self) {
        Object result;
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                result = Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType());
                linked = Linkage.keep(3, result, null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        CallSite callSite = (CallSite) linked.get();
        try {
            MethodHandle exact = callSite.getTarget();
            // Typed (DatabaseObjectNotClosedException)Object because the result is assigned, which
            // matches initType.
            result = exact.invokeExact(self);
        } catch (Throwable thrown) {
            Linkage.pass(thrown);
            throw null;
        }
        return result;
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType());
                linked = Linkage.keep(4, handle, null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        MethodType methodType = MethodType.methodType(CallSite.class, parameters);
        return methodType;
    }

    private static MethodType initType() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = DatabaseObjectNotClosedException.class;
        MethodType methodType = MethodType.methodType(Object.class, parameters);
        return methodType;
    }

    /**
     * The steps run in a fixed order: super with the fixed message, then $$robo$init, then the
     * constructor site.
     */
    public DatabaseObjectNotClosedException() {
        super("Application did not close the cursor or database object that was opened here");
        $$robo$init();
        linkConstructor(this);
    }

    private static final class Linkage {
        /**
         * Five slots: 0 holds the constructor site, 1 and 4 bootstrap handles, 2 the target
         * handle, and 3 the init site.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object object;
        final LinkageError problem;

        Linkage(Object object, LinkageError problem) {
            this.object = object;
            this.problem = problem;
        }

        /**
         * The first stored value wins, and racing callers all receive the slot's stored Linkage.
         */
        static Linkage keep(int cell, Object object, LinkageError problem) {
            cells.compareAndSet(cell, null, new Linkage(object, problem));
            return cells.get(cell);
        }

        /**
         * Throws the cached error instead of returning the object.
         */
        Object get() {
            if (this.problem != null) {
                throw this.problem;
            } else {
                return object;
            }
        }

        /**
         * Checks the site against args[2], the expected MethodType. A mismatch's
         * WrongMethodTypeException and a non-CallSite's ClassCastException are both wrapped in
         * BootstrapMethodError, while Errors pass through unchanged.
         */
        static Object site(MethodHandle bootstrap, Object... args)  {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof  CallSite)) {
                    throw new ClassCastException();
                }
                Object expectType = args[2];
                if (!((CallSite) result).getTarget().type().equals(expectType)) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> expectType = (Class<?>) args[2];
                Object result = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity(expectType).invoke(result);
            } catch(Error error) {
                throw error;
            } catch(Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        // Convert ReflectiveOperationException to corresponding LinkageError.
        static LinkageError failure(ReflectiveOperationException cause) {
            // For example, an IllegalAccessException without a cause becomes an IllegalAccessError
            // caused by that exception. A type not listed keeps IncompatibleClassChangeError.
            if(cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if(cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if(cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if(cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        // Write "throws throwable" without "throws".
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The erased, unchecked cast lets the throwable leave without wrapping, whatever its
            // kind.
            throw (T) throwable;
        }
    }
}
