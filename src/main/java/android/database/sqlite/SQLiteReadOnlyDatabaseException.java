/*
 * Defines the SQLite exception for read-only databases, whose two constructors run the superclass
 * constructor, set up per-instance Robolectric data, and then pass the new object to a dynamically
 * linked constructor call site. Each link target is resolved on first use through
 * InvokeDynamicSupport bootstrap methods found by MethodHandles lookups. The result is stored in a
 * shared seven-slot array so later calls reuse it. A failure while resolving is cached in the same
 * slot and rethrown on every later use. Both constructors call $$robo$init before their call site,
 * so the data exists when the target runs.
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
 * Implements ShadowedObject so Robolectric can read the per-instance data through $$robo$getData.
 */
public class SQLiteReadOnlyDatabaseException extends SQLiteException implements ShadowedObject {
    /**
     * Holds the object returned by the initialization call site; transient, so default Java
     * serialization of the exception leaves it out.
     */
    public transient Object __robo_data__;

    /**
     * Empty body: a special handle to this method is passed to the bootstrap when slot 0 is
     * linked.
     */
    private void $$robo$$android_database_sqlite_SQLiteReadOnlyDatabaseException$__constructor__() {
    }

    private void __constructor__() {
        $$robo$$android_database_sqlite_SQLiteReadOnlyDatabaseException$__constructor__();
    }

    public SQLiteReadOnlyDatabaseException() {
        // Runs before constructNoArg so the data field is already set when the call site target
        // receives the object.
        $$robo$init();
        constructNoArg(this);
    }

    private void $$robo$$android_database_sqlite_SQLiteReadOnlyDatabaseException$__constructor__(String error) {
    }

    private void __constructor__(String error) {
        $$robo$$android_database_sqlite_SQLiteReadOnlyDatabaseException$__constructor__(error);
    }

    public SQLiteReadOnlyDatabaseException(String error) {
        // The message reaches both the superclass and, through constructWithMessage, the call site
        // target.
        super(error);
        $$robo$init();
        constructWithMessage(this, error);
    }

    @Override
    protected void $$robo$init() {
        // The null check keeps the first value if this runs more than once, so initialization
        // happens at most once per instance.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initializeData(this);
        }
    }

    @Override // org.robolectric.internal.bytecode.ShadowedObject
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /** Lazily linked call sites and method handles, one per cell; a linkage failure is cached and rethrown. */
    private static final class Linkage {
        /**
         * Slots: 0 no-arg constructor site, 1 bootstrap handle, 2 no-arg target handle, 3 message
         * constructor site, 4 message target handle, 5 initialization site, 6 initialization
         * bootstrap handle; an empty slot means not yet linked.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        /**
         * Every keep call passes either a value with a null error or a null value with an error.
         */
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet only fills an empty slot, so when two threads link at once the first
            // stored result wins and the other is dropped; the read after it returns whichever was
            // stored, so all callers share one handle or one error.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached failure is rethrown as the same LinkageError object each time, so linking
            // is never retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments are lookup, name and type followed by any extras; arguments[2] must be the
         * MethodType the caller later uses with invokeExact.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                // Rejects a bootstrap that returns something other than a CallSite, or whose
                // target type differs from the requested type; the type check is what lets the
                // later invokeExact calls match.
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite site = (CallSite) result;
                if (!site.getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                // Errors pass through unchanged so the callers' LinkageError catch can cache them;
                // any other throwable is wrapped in BootstrapMethodError, which is itself a
                // LinkageError.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective lookup failure onto a LinkageError: a LinkageError cause is returned
         * as is, IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
         * NoSuchMethodError, NoSuchFieldException NoSuchFieldError, and anything else
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            LinkageError thrown;
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError thrown2 = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                thrown = new IllegalAccessError(error.getMessage());
            } else {
                thrown = thrown2;
            }
            if (error instanceof NoSuchMethodException) {
                thrown = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                thrown = new NoSuchFieldError(error.getMessage());
            }
            // Example: a NoSuchMethodException with no cause yields a NoSuchMethodError with the
            // same message whose cause is that exception.
            thrown.initCause(error.getCause() == null ? error : error.getCause());
            return thrown;
        }

        /**
         * Rethrows any throwable, checked ones included, without wrapping; erasure makes the cast
         * to T a no-op, and the RuntimeException return type only lets callers write throw
         * pass(...).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Links slot 0 on first use: the bootstrap receives this class's lookup, the name
     * __constructor__, type (SQLiteReadOnlyDatabaseException)void, the special handle from slot 2,
     * and 0.
     */
    private static void constructNoArg(SQLiteReadOnlyDatabaseException receiver) {
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) {
            try {
                cell = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", noArgConstructorType(), noArgConstructorHandle(), 0), null);
            } catch (LinkageError error) {
                // Only LinkageError is caught here; that covers the BootstrapMethodError from site
                // and the errors rethrown from slots 1 and 2.
                cell = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the call's static type to match the target type exactly; site has
        // already checked that it equals noArgConstructorType.
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(receiver);
        } catch (Throwable throwable) {
            // Throwables from the target, checked or not, reach the constructor's caller
            // unchanged.
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Finds the static InvokeDynamicSupport.bootstrap method of type (Lookup, String, MethodType,
     * MethodHandle, int)CallSite; both constructor sites share it.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cell = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error2) {
                cell = Linkage.keep(1, null, error2);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = MethodHandle.class;
        // Integer.TYPE is primitive int, matching the trailing 0 that the constructor links pass.
        parameters[4] = Integer.TYPE;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType noArgConstructorType() {
        Class<?>[] parameters = new Class[1];
        parameters[0] = SQLiteReadOnlyDatabaseException.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * findSpecial with this class as caller gives a handle to the private method without virtual
     * dispatch; the receiver is added as the first parameter, so its type is
     * (SQLiteReadOnlyDatabaseException)void.
     */
    private static MethodHandle noArgConstructorHandle() {
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
            try {
                cell = Linkage.keep(2, MethodHandles.lookup().findSpecial(SQLiteReadOnlyDatabaseException.class, "$$robo$$android_database_sqlite_SQLiteReadOnlyDatabaseException$__constructor__", noArgSpecialType(), SQLiteReadOnlyDatabaseException.class), null);
            } catch (ReflectiveOperationException error) {
                cell = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error2) {
                cell = Linkage.keep(2, null, error2);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType noArgSpecialType() {
        Class<?>[] parameters = new Class[0];
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Same scheme as constructNoArg, using slots 3 and 4 and type
     * (SQLiteReadOnlyDatabaseException, String)void, so the message is forwarded to the target.
     */
    private static void constructWithMessage(SQLiteReadOnlyDatabaseException receiver, String error) {
        Linkage cell = Linkage.cells.get(3);
        if (cell == null) {
            try {
                cell = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", messageConstructorType(), messageConstructorHandle(), 0), null);
            } catch (LinkageError linkageError) {
                cell = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            ((CallSite) cell.get()).getTarget().invokeExact(receiver, error);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType messageConstructorType() {
        Class<?>[] parameters = new Class[2];
        parameters[0] = SQLiteReadOnlyDatabaseException.class;
        parameters[1] = String.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Selects the String overload of the empty private method through its type (String)void.
     */
    private static MethodHandle messageConstructorHandle() {
        Linkage cell = Linkage.cells.get(4);
        if (cell == null) {
            try {
                cell = Linkage.keep(4, MethodHandles.lookup().findSpecial(SQLiteReadOnlyDatabaseException.class, "$$robo$$android_database_sqlite_SQLiteReadOnlyDatabaseException$__constructor__", messageSpecialType(), SQLiteReadOnlyDatabaseException.class), null);
            } catch (ReflectiveOperationException error) {
                cell = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error2) {
                cell = Linkage.keep(4, null, error2);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType messageSpecialType() {
        Class<?>[] parameters = new Class[1];
        parameters[0] = String.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Links slot 5 through bootstrapInit with the name initializing and type
     * (SQLiteReadOnlyDatabaseException)Object, with no extra arguments, and returns what the
     * target produces for this instance; $$robo$init stores that value.
     */
    private static Object initializeData(SQLiteReadOnlyDatabaseException receiver) {
        Linkage cell = Linkage.cells.get(5);
        if (cell == null) {
            try {
                cell = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError linkageError) {
                cell = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            // The (Object) cast makes the call's return type exactly Object, as invokeExact
            // requires.
            return (Object) ((CallSite) cell.get()).getTarget().invokeExact(receiver);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Looks up the three-parameter bootstrap (Lookup, String, MethodType)CallSite, which matches
     * the three arguments initializeData passes to site.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage cell = Linkage.cells.get(6);
        if (cell == null) {
            try {
                cell = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cell = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error2) {
                cell = Linkage.keep(6, null, error2);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        Class<?>[] parameters = new Class[1];
        parameters[0] = SQLiteReadOnlyDatabaseException.class;
        return MethodType.methodType(Object.class, parameters);
    }
}
