/*
 * Gives each thread its own SQLiteSession. As a ThreadLocal, initialValue runs on a thread's first
 * get and returns outer.createSession(). Neither the constructor body nor initialValue runs
 * directly. Each goes through a call site built by Robolectric's InvokeDynamicSupport.bootstrap,
 * whose target is a findSpecial handle on the matching private $$robo$$ method. The constructor
 * also attaches per-instance data through a separate bootstrapInit call site. The nested Linkage
 * class keeps every bootstrap handle, target handle, call site and linkage failure in seven fixed
 * slots of an atomic array, so each is linked once and shared by all instances and threads.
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

public class SQLiteDatabase$1 extends ThreadLocal<SQLiteSession> implements ShadowedObject {
    public transient Object __robo_data__;
    /**
     * The database whose createSession supplies each thread's session; the one-argument
     * constructor sets it before any call site runs.
     */
    SQLiteDatabase outer;
    /**
     * Empty body: outer is already assigned by the constructor before this runs through the call
     * site.
     */
    private void $$robo$$android_database_sqlite_SQLiteDatabase_1$__constructor__(SQLiteDatabase outer) {
    }
    private final SQLiteSession $$robo$$android_database_sqlite_SQLiteDatabase_1$initialValue() {
        // Runs once per thread through the initialValue call site; each thread gets a separate
        // session from the same database.
        return outer.createSession();
    }

    private void __constructor__(SQLiteDatabase outer) {
        $$robo$$android_database_sqlite_SQLiteDatabase_1$__constructor__(outer);
    }

    SQLiteDatabase$1(SQLiteDatabase outer) {
        super();
        // Assigned first so the session-creating method can read it whenever a thread first calls
        // get.
        this.outer = outer;
        // Data is attached before the constructor call site runs, so the constructor target always
        // sees an initialized instance.
        $$robo$init();
        invokeConstructor(this, outer);
    }

    @Override
    protected SQLiteSession initialValue() {
        // ThreadLocal calls this when a thread has no value yet, i.e. on its first get or after
        // remove.
        return invokeInitialValue(this);
    }
    
    /**
     * Leaves outer null and skips the constructor call site; only per-instance data is attached.
     */
    public SQLiteDatabase$1() {
        $$robo$init();
    }
    protected void $$robo$init() {
        // Only runs initData while the field is null, so repeated calls keep the first non-null
        // data.
        if (__robo_data__ == null) {
            __robo_data__ = initData(this);
        }
    }
    public Object $$robo$getData() {
        return __robo_data__;
    }
    private static void invokeConstructor(SQLiteDatabase$1 receiver$, SQLiteDatabase database) {
        try {
            // Slot 0 holds the constructor call site, separate from the initialValue site in slot
            // 3.
            Linkage linked = Linkage.cells.get(0);
            if (linked == null) {
                try {
                    // bootstrap receives the name, the call-site type, the handle of the private
                    // constructor body and the int 0; site then checks that the returned target
                    // has the call-site type.
                    linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(0, null, error);
                }
            }
            ((CallSite)linked.get()).getTarget().invokeExact(receiver$, database);
        } catch (Throwable thrown) {
            // Rethrows the caught throwable unchanged, whether checked or not.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the bootstrap handle shared by the constructor and initialValue sites.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is turned into a LinkageError and cached, so later calls
                // rethrow it without a new lookup.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
        return MethodType.methodType(CallSite.class, params);
    }

    private static MethodType constructorSiteType() {
        // The receiver comes first because the findSpecial handle takes it as an extra leading
        // argument.
        Class<?>[] params = { SQLiteDatabase$1.class, SQLiteDatabase.class };
        return MethodType.methodType(void.class, params);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as special caller binds the private method without
                // virtual dispatch; its type is the receiver followed by privateConstructorType's
                // parameters, which equals constructorSiteType.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(SQLiteDatabase$1.class, "$$robo$$android_database_sqlite_SQLiteDatabase_1$__constructor__", privateConstructorType(), SQLiteDatabase$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType privateConstructorType() {
        // No receiver here; findSpecial prepends it.
        Class<?>[] params = { SQLiteDatabase.class };
        return MethodType.methodType(void.class, params);
    }

    private static SQLiteSession invokeInitialValue(SQLiteDatabase$1 receiver$) {
        try {
            // Slot 3 holds the initialValue call site and slot 4 its target handle.
            Linkage linked = Linkage.cells.get(3);
            if (linked == null) {
                try {
                    linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "initialValue", initialValueSiteType(), initialValueHandle(), 0), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(3, null, error);
                }
            }
            // The exact type (SQLiteDatabase$1)SQLiteSession must match initialValueSiteType,
            // which site already checked.
            SQLiteSession result = (SQLiteSession) ((CallSite)linked.get()).getTarget().invokeExact(receiver$);
            return result;
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    private static MethodType initialValueSiteType() {
        Class<?>[] params = { SQLiteDatabase$1.class };
        return MethodType.methodType(SQLiteSession.class, params);
    }

    private static MethodHandle initialValueHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(SQLiteDatabase$1.class, "$$robo$$android_database_sqlite_SQLiteDatabase_1$initialValue", privateInitialValueType(), SQLiteDatabase$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType privateInitialValueType() {
        // Empty parameter list: the method takes only the receiver that findSpecial prepends.
        Class<?>[] params = {  };
        return MethodType.methodType(SQLiteSession.class, params);
    }

    private static Object initData(SQLiteDatabase$1 instance) {
        try {
            // Slots 5 and 6 hold the data-attaching call site and the bootstrapInit handle, apart
            // from the slots of the other call sites.
            Linkage linked = Linkage.cells.get(5);
            if (linked == null) {
                try {
                    linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initDataType()), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(5, null, error);
                }
            }
            Object result = (Object) ((CallSite)linked.get()).getTarget().invokeExact(instance);
            return result;
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] params = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(CallSite.class, params);
    }

    private static MethodType initDataType() {
        Class<?>[] params = { SQLiteDatabase$1.class };
        return MethodType.methodType(Object.class, params);
    }

    private static final class Linkage {
        /**
         * Seven slots, indexes 0 through 6, one per item linked by the methods above.
         */
        private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        private final Object value;
        private final LinkageError error;

        private Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int i, Object value, LinkageError error) {
            // If several threads link the same slot, only the first store wins and all get that
            // entry back, so a cached failure is never retried.
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        Object get() {
            // A stored linkage error is rethrown on every get, so a call site that failed to link
            // fails the same way each time.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site;
                // args[2] is the call-site MethodType. The ClassCastException and
                // WrongMethodTypeException thrown here are wrapped in BootstrapMethodError by the
                // last catch, while Errors pass through as they are.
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
                // Needs a bootstrap that takes at least two parameters with a Lookup first; its
                // result is converted to the class in args[2], and a failed conversion is wrapped
                // in BootstrapMethodError.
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
            // A LinkageError already carried as the cause is returned as is.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }

            // Defaults to IncompatibleClassChangeError, then narrows by exception kind, e.g.
            // IllegalAccessException gives IllegalAccessError.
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
            // Keeps the underlying cause, or the reflective exception when it has none, as the new
            // error's cause.
            linkageError.initCause(error.getCause() == null ? error : error.getCause());
            return linkageError;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            throw (T) cause;
        }
    }
}
