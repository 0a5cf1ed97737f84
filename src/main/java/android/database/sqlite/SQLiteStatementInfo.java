/*
 * Constructs SQLiteStatementInfo objects by sending each constructor call through a lazily linked
 * call site instead of running a body directly. The public constructor first runs $$robo$init,
 * which links an "initializing" call site through InvokeDynamicSupport.bootstrapInit and stores
 * its result in __robo_data__. It then links a "__constructor__" call site through
 * InvokeDynamicSupport.bootstrap, passing a handle to the empty private body. Each call site and
 * handle is cached once in a static Linkage slot, and a linking failure is cached the same way so
 * later calls rethrow it.
 */
package android.database.sqlite;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
@SuppressWarnings({"UnusedDeclaration", "UnnecessaryInterfaceModifier"})
public class SQLiteStatementInfo implements ShadowedObject {
    // Public data fields with no logic here; the constructor never assigns them, so a new instance
    // holds null, 0 and false until a caller sets them.
    public String[] columnNames;
    public int numParameters;
    public boolean readOnly;
    // Holds the object returned by the "initializing" call site; transient keeps it out of Java
    // serialization, and $$robo$getData returns it as is.
    public transient java.lang.Object __robo_data__;

    // Empty body used as the constructor's target; constructorHandle looks it up by this exact
    // name, so renaming it makes every construction fail with NoSuchMethodError.
    private void $$robo$$android_database_sqlite_SQLiteStatementInfo$__constructor__() {
    }

    private void __constructor__() {
        $$robo$$android_database_sqlite_SQLiteStatementInfo$__constructor__();
    }

    // Runs init before dispatch so that __robo_data__ is already set when the "__constructor__"
    // call site is invoked with this instance.
    public SQLiteStatementInfo() {
        $$robo$init();
        invokeConstructor(this);
    }

    // Skips the init call once __robo_data__ is non-null; a null result from invokeInit leaves the
    // field null, so the next call runs it again.
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
    }

    @Override
    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    // Uses cell 0. On first use it calls bootstrap with the lookup, the name "__constructor__",
    // the type (SQLiteStatementInfo)void, the body handle and the int 0. A LinkageError from any
    // of these steps is stored instead, so every later construction rethrows that same error.
    private static void invokeConstructor(SQLiteStatementInfo instance) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the target type to be exactly (SQLiteStatementInfo)void, which
        // Linkage.site checks at link time; any throwable from the target is rethrown unchanged
        // through Linkage.pass.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException cause) {
                linkage = Linkage.keep(1, null, Linkage.failure(cause));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        java.lang.Class<?>[] parameters = { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class };
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        java.lang.Class<?>[] parameters = { SQLiteStatementInfo.class };
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }

    // Cell 2: findSpecial with this class as the special caller gives a non-virtual handle to the
    // private body, with the receiver prepended so its type is (SQLiteStatementInfo)void, matching
    // constructorType.
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(SQLiteStatementInfo.class, "$$robo$$android_database_sqlite_SQLiteStatementInfo$__constructor__", noArgType(), SQLiteStatementInfo.class), null);
            } catch (java.lang.ReflectiveOperationException cause) {
                linkage = Linkage.keep(2, null, Linkage.failure(cause));
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static MethodType noArgType() {
        java.lang.Class<?>[] parameters = {};
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }

    // Cells 3 and 4 mirror cells 0 and 1 for the init path, but bootstrapInit takes only the
    // lookup, the name "initializing" and the type (SQLiteStatementInfo)Object, with no
    // implementation handle.
    private static java.lang.Object invokeInit(SQLiteStatementInfo instance) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            return (java.lang.Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException cause) {
                linkage = Linkage.keep(4, null, Linkage.failure(cause));
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static MethodType initBootstrapType() {
        java.lang.Class<?>[] parameters = { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class };
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }

    private static MethodType initType() {
        java.lang.Class<?>[] parameters = { SQLiteStatementInfo.class };
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
    }

    // Per-class cache of link results: each slot holds either a value or a LinkageError, and get()
    // throws the error instead of returning the value.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(5);
        final java.lang.Object value;
        final java.lang.LinkageError error;

        Linkage(java.lang.Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet fills only an empty slot, and the re-read returns whatever is stored, so
         * when two threads race both use the first Linkage written and the other value is dropped.
         */
        static Linkage keep(int index, java.lang.Object value, java.lang.LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        java.lang.Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Accepts the bootstrap result only if it is a CallSite whose target type equals args[2],
         * the requested MethodType. Errors pass through as they are; any other throwable,
         * including the ClassCastException or WrongMethodTypeException raised here, is wrapped in
         * BootstrapMethodError.
         */
        static java.lang.Object site(java.lang.invoke.MethodHandle handle, java.lang.Object... args) {
            try {
                java.lang.Object result = handle.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new java.lang.ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable cause) {
                throw new java.lang.BootstrapMethodError(cause);
            }
        }

        static java.lang.Object constant(java.lang.invoke.MethodHandle handle, java.lang.Object... args) {
            try {
                if ((handle.type().parameterCount() < 2) || (handle.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)) {
                    throw new java.lang.BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>)args[2]).invoke(handle.invokeWithArguments(args));
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable cause) {
                throw new java.lang.BootstrapMethodError(cause);
            }
        }

        /**
         * Maps a reflective lookup failure to a LinkageError: an inner LinkageError is returned as
         * is; otherwise NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException gives
         * NoSuchFieldError, IllegalAccessException gives IllegalAccessError and anything else
         * IncompatibleClassChangeError. For example, a NoSuchMethodException with no cause yields
         * a NoSuchMethodError with the same message whose cause is that exception.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException cause) {
            if (cause.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError)cause.getCause();
            }
            java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof java.lang.IllegalAccessException) {
                error = new java.lang.IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof java.lang.NoSuchMethodException) {
                error = new java.lang.NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof java.lang.NoSuchFieldException) {
                error = new java.lang.NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * Throws the given throwable unchanged while javac sees no checked exception, since T is
         * erased; it never returns, and the RuntimeException return type only lets callers write
         * throw.
         */
        static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable cause) throws T {
            throw (T)cause;
        }
    }
}
