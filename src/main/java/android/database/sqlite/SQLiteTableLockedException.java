/*
 * Constructs SQLiteTableLockedException objects, a SQLiteException subclass, through lazily linked
 * call sites in place of direct constructor bodies. Both public constructors first run
 * $$robo$init, which stores the result of an "initializing" call site in __robo_data__. They then
 * dispatch to a "__constructor__" call site whose target wraps one of two empty private bodies,
 * chosen by argument list. Linked sites, handles and any linkage failure live in seven static
 * Linkage cells: 0 and 1 for the no-argument site and the shared bootstrap handle, 2 for its body,
 * 3 and 4 for the String site and body, and 5 and 6 for init.
 */
package android.database.sqlite;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@SuppressWarnings({"UnusedDeclaration", "UnnecessaryInterfaceModifier"})
public class SQLiteTableLockedException extends SQLiteException implements ShadowedObject {
    // Set by $$robo$init and read back by $$robo$getData; transient, so Java serialization of the
    // exception skips it.
    public transient java.lang.Object __robo_data__;

    // Both overloads share one name and differ only by parameters; the handle lookups pick one by
    // MethodType, () or (String), so changing either signature breaks only that constructor's
    // linking.
    private void $$robo$$android_database_sqlite_SQLiteTableLockedException$__constructor__() {
    }

    private void $$robo$$android_database_sqlite_SQLiteTableLockedException$__constructor__(java.lang.String error) {
    }

    private void __constructor__() {
        $$robo$$android_database_sqlite_SQLiteTableLockedException$__constructor__();
    }

    // No explicit super call, so SQLiteException's no-argument constructor runs first; then init,
    // then dispatch through cell 0.
    public SQLiteTableLockedException() {
        $$robo$init();
        invokeNoArgConstructor(this);
    }

    private void __constructor__(java.lang.String error) {
        $$robo$$android_database_sqlite_SQLiteTableLockedException$__constructor__(error);
    }

    // super(error) runs before init and dispatch because Java requires it first; the same message
    // string is then passed on to the String call site in cell 3.
    public SQLiteTableLockedException(java.lang.String error) {
        super(error);
        $$robo$init();
        invokeStringConstructor(this, error);
    }

    // Overrides the inherited hook; the null check keeps an already stored value from being
    // replaced by a second init call.
    @Override
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
    }

    @Override
    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    // Cell 0 holds either the linked site or the LinkageError from linking; bootstrap receives the
    // name "__constructor__", the type (SQLiteTableLockedException)void, the no-argument body
    // handle and 0, and a cached error is rethrown on every later call.
    private static void invokeNoArgConstructor(SQLiteTableLockedException instance) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", noArgInvokeType(), noArgConstructorHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Cell 1 is shared: both constructor sites link through this one bootstrap handle, so a
    // failure to find InvokeDynamicSupport.bootstrap breaks both constructors.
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

    private static MethodType noArgInvokeType() {
        java.lang.Class<?>[] parameters = { SQLiteTableLockedException.class };
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }

    // Cell 2: findSpecial resolves the private body non-virtually with this class as caller; the
    // receiver is prepended, so the handle type becomes (SQLiteTableLockedException)void, the type
    // noArgInvokeType asks for.
    private static MethodHandle noArgConstructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(SQLiteTableLockedException.class, "$$robo$$android_database_sqlite_SQLiteTableLockedException$__constructor__", noArgConstructorType(), SQLiteTableLockedException.class), null);
            } catch (java.lang.ReflectiveOperationException cause) {
                linkage = Linkage.keep(2, null, Linkage.failure(cause));
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static MethodType noArgConstructorType() {
        java.lang.Class<?>[] parameters = {};
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }

    // Same scheme as the no-argument path but on cell 3, with site type
    // (SQLiteTableLockedException,String)void; the message is forwarded to the target as its
    // second argument, and null passes through without checks here.
    private static void invokeStringConstructor(SQLiteTableLockedException instance, java.lang.String message) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", stringInvokeType(), stringConstructorHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        // The arguments must have exactly the static types SQLiteTableLockedException and String
        // for invokeExact to match the linked type.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance, message);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType stringInvokeType() {
        java.lang.Class<?>[] parameters = { SQLiteTableLockedException.class, java.lang.String.class };
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }

    // Cell 4: the String body's handle, of type (SQLiteTableLockedException,String)void once the
    // receiver is prepended to stringConstructorType's (String)void.
    private static MethodHandle stringConstructorHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(SQLiteTableLockedException.class, "$$robo$$android_database_sqlite_SQLiteTableLockedException$__constructor__", stringConstructorType(), SQLiteTableLockedException.class), null);
            } catch (java.lang.ReflectiveOperationException cause) {
                linkage = Linkage.keep(4, null, Linkage.failure(cause));
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static MethodType stringConstructorType() {
        java.lang.Class<?>[] parameters = { java.lang.String.class };
        return java.lang.invoke.MethodType.methodType(void.class, parameters);
    }

    // Cells 5 and 6: init links through bootstrapInit with only the lookup, the name
    // "initializing" and the type (SQLiteTableLockedException)Object, and its result becomes
    // __robo_data__.
    private static java.lang.Object invokeInit(SQLiteTableLockedException instance) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            return (java.lang.Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (java.lang.Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException cause) {
                linkage = Linkage.keep(6, null, Linkage.failure(cause));
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    private static MethodType initBootstrapType() {
        java.lang.Class<?>[] parameters = { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class };
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }

    private static MethodType initType() {
        java.lang.Class<?>[] parameters = { SQLiteTableLockedException.class };
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
    }

    // Seven-slot cache of link results for this class alone; slots are only written when empty and
    // never cleared, so a linkage error stays for the life of the class.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);
        final java.lang.Object value;
        final java.lang.LinkageError error;

        Linkage(java.lang.Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Set only if empty and then re-read, so racing callers agree on the first stored Linkage.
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
         * Rejects a bootstrap result that is not a CallSite or whose target type differs from
         * args[2], so the later invokeExact calls cannot meet an unexpected type. Errors propagate
         * unchanged, and other throwables become BootstrapMethodError.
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
         * Turns a reflective failure into a LinkageError: an inner LinkageError wins; otherwise,
         * for example, an IllegalAccessException with no cause becomes an IllegalAccessError with
         * its message, caused by that exception, and unmatched types become
         * IncompatibleClassChangeError.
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
         * Rethrows any throwable, checked ones included, without wrapping; callers write throw
         * pass(...) only so flow analysis sees the method end.
         */
        static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable cause) throws T {
            throw (T)cause;
        }
    }
}
