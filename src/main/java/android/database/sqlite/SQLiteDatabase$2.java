/*
 * Filters files by name, accepting those whose name starts with prefix. The constructor and accept
 * don't run their bodies directly. Each goes through a call site built by Robolectric's
 * InvokeDynamicSupport.bootstrap, whose target is a findSpecial handle on the matching private
 * $$robo$$ method. The constructor also attaches per-instance data through a separate
 * bootstrapInit call site. The nested Linkage class keeps every bootstrap handle, target handle,
 * call site and linkage failure in seven fixed slots of an atomic array, so each is linked once
 * and shared by all instances and threads.
 */
package android.database.sqlite;

import com.google.errorprone.annotations.DoNotMock;

import java.io.File;
import java.io.FileFilter;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Marks the type for Error Prone's DoNotMock check, whose message lists alternatives to mocking
 * it.
 */
@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SQLiteDatabase$2 implements FileFilter, ShadowedObject {
    public transient Object __robo_data__;
    /**
     * The name prefix that accept tests; the one-argument constructor sets it before any call site
     * runs.
     */
    String prefix;

    /**
     * Empty body: prefix is already assigned by the constructor before this runs through the call
     * site.
     */
    private void $$robo$$android_database_sqlite_SQLiteDatabase_2$__constructor__(String prefix) {
    }

    private final boolean $$robo$$android_database_sqlite_SQLiteDatabase_2$accept(File candidate) {
      // Case-sensitive prefix test on the file's name, not its path; with prefix "abc", "abcd.txt"
      // passes and "xabc" fails, and an empty prefix accepts every name.
      return candidate.getName().startsWith(prefix);
    }

    private void __constructor__(String prefix) {
        $$robo$$android_database_sqlite_SQLiteDatabase_2$__constructor__(prefix);
    }

    SQLiteDatabase$2(String prefix) {
        // Assigned first so accept can read it as soon as construction ends.
        this.prefix = prefix;
        // Data is attached before the constructor call site runs, so the constructor target sees
        // an initialized instance.
        $$robo$init();
        invokeConstructor(this, prefix);
    }

    @Override
    public boolean accept(File file) {
        // Routed through call site slot 3 and its target in slot 4; the result is whatever the
        // private accept method returns.
        return invokeAccept(this, file);
    }
    
    public SQLiteDatabase$2() {
        // Leaves prefix null and skips the constructor call site; only per-instance data is
        // attached.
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
    private static void invokeConstructor(SQLiteDatabase$2 receiver$, String prefix) {
        try {
            // Slot 0 holds the constructor call site.
            Linkage linked = Linkage.cells.get(0);
            if (linked == null) {
                try {
                    // bootstrap receives the name, the call-site type, the handle of the private
                    // constructor body and the int 0; site checks that the returned target has
                    // exactly the call-site type.
                    linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(0, null, error);
                }
            }
            ((CallSite)linked.get()).getTarget().invokeExact(receiver$, prefix);
        } catch (Throwable thrown) {
            // Rethrows the caught throwable unchanged, whether checked or not.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the bootstrap handle shared by the constructor and accept sites.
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
        Class<?>[] params = { SQLiteDatabase$2.class, String.class };
        return MethodType.methodType(void.class, params);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as special caller binds the private method without
                // virtual dispatch; its type is the receiver followed by privateConstructorType's
                // parameters, which equals constructorSiteType.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(SQLiteDatabase$2.class, "$$robo$$android_database_sqlite_SQLiteDatabase_2$__constructor__", privateConstructorType(), SQLiteDatabase$2.class), null);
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
        Class<?>[] params = { String.class };
        return MethodType.methodType(void.class, params);
    }

    private static boolean invokeAccept(SQLiteDatabase$2 receiver$, File file) {
        try {
            // A null slot means the accept call site has not been linked yet.
            Linkage linked = Linkage.cells.get(3);
            if (linked == null) {
                try {
                    linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "accept", acceptSiteType(), acceptHandle(), 0), null);
                } catch (LinkageError error) {
                    linked = Linkage.keep(3, null, error);
                }
            }
            // The exact type (SQLiteDatabase$2, File)boolean must match acceptSiteType; the
            // primitive boolean return avoids boxing.
            boolean result = (boolean) ((CallSite)linked.get()).getTarget().invokeExact(receiver$, file);
            return result;
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    private static MethodType acceptSiteType() {
        Class<?>[] params = { SQLiteDatabase$2.class, File.class };
        return MethodType.methodType(boolean.class, params);
    }

    private static MethodHandle acceptHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // The resulting handle has type (SQLiteDatabase$2, File)boolean, the receiver plus
                // privateAcceptType's parameter, which equals acceptSiteType.
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(SQLiteDatabase$2.class, "$$robo$$android_database_sqlite_SQLiteDatabase_2$accept", privateAcceptType(), SQLiteDatabase$2.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType privateAcceptType() {
        Class<?>[] params = { File.class };
        return MethodType.methodType(boolean.class, params);
    }

    private static Object initData(SQLiteDatabase$2 instance) {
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
            // The target must have the exact type (SQLiteDatabase$2)Object given by initDataType.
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
        Class<?>[] params = { SQLiteDatabase$2.class };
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
            // Only the first store into an empty slot wins, and every racing caller gets back that
            // same entry.
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        Object get() {
            // A stored linkage error is rethrown on every get, so a failed link is never retried.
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
            // NoSuchMethodException gives NoSuchMethodError.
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
            // The cast to T is erased, so the throwable leaves unchanged; the RuntimeException
            // return type only lets callers write throw Linkage.pass(...).
            throw (T) cause;
        }
    }
}
