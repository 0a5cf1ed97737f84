/*
 * Defines an SQLiteException subclass whose two constructors first run the superclass constructor,
 * then fill __robo_data__ from an "initializing" call site, then pass this (and the message, if
 * any) to a "__constructor__" call site. Each call site and method handle is linked the first time
 * it is needed, from Robolectric's InvokeDynamicSupport bootstrap methods. The result goes into
 * one slot of the static Linkage.cells array, and every later call reuses that slot. A linking
 * failure is stored in the same slot and rethrown on each later call, with no retry. The call
 * sites are given handles to the empty private $$robo$$…$__constructor__ methods, and the
 * bootstrap methods decide which code the site targets run.
 */
package android.database.sqlite;

import java.lang.invoke.MethodHandles;

import org.robolectric.internal.bytecode.ShadowedObject;

public class SQLiteBindOrColumnIndexOutOfRangeException extends android.database.sqlite.SQLiteException implements ShadowedObject {
    /**
     * Set once by $$robo$init and returned by $$robo$getData. Because it is transient, Java
     * serialization of the exception leaves it out.
     */
    public transient Object __robo_data__;

    /**
     * The null check makes repeated calls keep the first value rather than calling the
     * initializing site again.
     */
    @Override
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = callInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Empty method that constructorHandle looks up with findSpecial. If its name or its ()void
     * signature changes, cell 2 caches a NoSuchMethodError and every no-arg construction fails.
     */
    private void $$robo$$android_database_sqlite_SQLiteBindOrColumnIndexOutOfRangeException$__constructor__() {
    }

    private void __constructor__() {
        $$robo$$android_database_sqlite_SQLiteBindOrColumnIndexOutOfRangeException$__constructor__();
    }
    /**
     * The implicit super() runs first, then $$robo$init, so __robo_data__ is already set when the
     * constructor call site receives this.
     */
    public SQLiteBindOrColumnIndexOutOfRangeException() {
        $$robo$init();
        callNoArgConstructor(this);
    }

    private void $$robo$$android_database_sqlite_SQLiteBindOrColumnIndexOutOfRangeException$__constructor__(java.lang.String s) {
    }

    private void __constructor__(java.lang.String s) {
        $$robo$$android_database_sqlite_SQLiteBindOrColumnIndexOutOfRangeException$__constructor__(s);
    }
    public SQLiteBindOrColumnIndexOutOfRangeException(java.lang.String s) {
        super(s);
        $$robo$init();
        callStringConstructor(this, s);
    }

    /**
     * On first use, links cell 0 by calling the bootstrap handle with (lookup, "__constructor__",
     * (this class)void, constructorHandle(), 0). These five arguments match bootstrapType. It then
     * invokes the site's current target with self.
     */
    private static void callNoArgConstructor(android.database.sqlite.SQLiteBindOrColumnIndexOutOfRangeException self) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // A LinkageError from bootstrapHandle or constructorHandle is stored in cell 0,
                // and so is the BootstrapMethodError that site wraps other failures in. get() then
                // rethrows it on every call without linking again.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", receiverConstructorType(), constructorHandle(), 0), null);
            } catch (LinkageError bootstrapError) {
                linked = Linkage.keep(0, null, bootstrapError);
            }
        }
        // The static call type (this class)void has to match the target exactly, which site has
        // already checked. Anything the target throws passes through pass unchanged.
        try {
            ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable _th) {
            throw Linkage.pass(_th);
        }
    }

    /**
     * Cell 1 holds a static handle to InvokeDynamicSupport.bootstrap, and both the no-arg and the
     * String call sites use it.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectionError) {
                // ReflectiveOperationException is a checked exception, so Linkage.failure turns it
                // into the matching LinkageError before it is cached.
                linked = Linkage.keep(1, null, Linkage.failure(reflectionError));
            } catch (LinkageError bootstrapError) {
                linked = Linkage.keep(1, null, bootstrapError);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] parameterTypes = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameterTypes);
    }

    private static java.lang.invoke.MethodType receiverConstructorType() {
        Class<?>[] parameterTypes = {android.database.sqlite.SQLiteBindOrColumnIndexOutOfRangeException.class};
        return java.lang.invoke.MethodType.methodType(void.class, parameterTypes);
    }

    /**
     * findSpecial with this class as the caller puts the receiver in front of the parameters. So
     * emptyVoidType ()void becomes (this class)void, the same type as receiverConstructorType,
     * which site compares the target against.
     */
    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(android.database.sqlite.SQLiteBindOrColumnIndexOutOfRangeException.class, "$$robo$$android_database_sqlite_SQLiteBindOrColumnIndexOutOfRangeException$__constructor__", emptyVoidType(), android.database.sqlite.SQLiteBindOrColumnIndexOutOfRangeException.class), null);
            } catch (ReflectiveOperationException reflectionError) {
                linked = Linkage.keep(2, null, Linkage.failure(reflectionError));
            } catch (LinkageError bootstrapError) {
                linked = Linkage.keep(2, null, bootstrapError);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType emptyVoidType() {
        Class<?>[] parameterTypes = {};
        return java.lang.invoke.MethodType.methodType(void.class, parameterTypes);
    }

    /**
     * Cell 3 is the one-String variant. Its type is (this class, String)void, so message must be
     * passed as a String for invokeExact.
     */
    private static void callStringConstructor(android.database.sqlite.SQLiteBindOrColumnIndexOutOfRangeException self, java.lang.String message) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", stringConstructorType(), stringConstructorHandle(), 0), null);
            } catch (LinkageError bootstrapError) {
                linked = Linkage.keep(3, null, bootstrapError);
            }
        }
        try {
            ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(self, message);
        } catch (Throwable _th) {
            throw Linkage.pass(_th);
        }
    }

    private static java.lang.invoke.MethodType stringConstructorType() {
        Class<?>[] parameterTypes = {android.database.sqlite.SQLiteBindOrColumnIndexOutOfRangeException.class, java.lang.String.class};
        return java.lang.invoke.MethodType.methodType(void.class, parameterTypes);
    }

    private static java.lang.invoke.MethodHandle stringConstructorHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // With stringVoidType (String)void, the handle's type becomes (this class,
                // String)void, equal to stringConstructorType.
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(android.database.sqlite.SQLiteBindOrColumnIndexOutOfRangeException.class, "$$robo$$android_database_sqlite_SQLiteBindOrColumnIndexOutOfRangeException$__constructor__", stringVoidType(), android.database.sqlite.SQLiteBindOrColumnIndexOutOfRangeException.class), null);
            } catch (ReflectiveOperationException reflectionError) {
                linked = Linkage.keep(4, null, Linkage.failure(reflectionError));
            } catch (LinkageError bootstrapError) {
                linked = Linkage.keep(4, null, bootstrapError);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType stringVoidType() {
        Class<?>[] parameterTypes = {java.lang.String.class};
        return java.lang.invoke.MethodType.methodType(void.class, parameterTypes);
    }

    /**
     * Links cell 5 through bootstrapInit with only three arguments, (lookup, "initializing", (this
     * class)Object), matching bootstrapInitType. No handle or int is passed here.
     */
    private static java.lang.Object callInitializing(android.database.sqlite.SQLiteBindOrColumnIndexOutOfRangeException self) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError bootstrapError) {
                linked = Linkage.keep(5, null, bootstrapError);
            }
        }
        try {
            // The (Object) cast gives the call an Object return type, so invokeExact matches the
            // (this class)Object target.
            return (java.lang.Object) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable _th) {
            throw Linkage.pass(_th);
        }
    }

    private static java.lang.invoke.MethodHandle initHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException reflectionError) {
                linked = Linkage.keep(6, null, Linkage.failure(reflectionError));
            } catch (LinkageError bootstrapError) {
                linked = Linkage.keep(6, null, bootstrapError);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType bootstrapInitType() {
        Class<?>[] parameterTypes = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameterTypes);
    }

    private static java.lang.invoke.MethodType initializingType() {
        Class<?>[] parameterTypes = {android.database.sqlite.SQLiteBindOrColumnIndexOutOfRangeException.class};
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameterTypes);
    }

    // Lazily linked call sites and handles, cached once per cell together with any linkage failure.
    private static final class Linkage {
        /**
         * There are seven slots, 0 to 6. The no-arg, String and initializing call sites use 0, 3
         * and 5, and the handles use 1, 2, 4 and 6.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);

        /**
         * get() returns value only while error is null.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet writes only into an empty slot. When threads race, the first Linkage
         * stored wins, and each caller gets back that stored cell, which may not be the one it
         * built.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args[2] is the requested MethodType. The result must be a CallSite whose target type
         * equals it, e.g. (this class)void for cell 0. An Error propagates as it is, while a
         * ClassCastException, a WrongMethodTypeException or any other non-Error is wrapped in
         * BootstrapMethodError, a LinkageError that the callers catch and cache.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object _site = bootstrap.invokeWithArguments(args);
                if (!(_site instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) _site).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return _site;
            } catch (Error _error) {
                throw _error;
            } catch (Throwable _th) {
                throw new BootstrapMethodError(_th);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first. It passes the
         * bootstrap's result through MethodHandles.identity for the class in args[2], so the value
         * is cast to that class or the call fails.
         */
        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error _error) {
                throw _error;
            } catch (Throwable _th) {
                throw new BootstrapMethodError(_th);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise the default is
         * IncompatibleClassChangeError, replaced according to the exception's type. For example,
         * NoSuchMethodException("m") with no cause becomes NoSuchMethodError("m"), caused by that
         * exception.
         */
        static LinkageError failure(ReflectiveOperationException reflectionError) {
            if (reflectionError.getCause() instanceof LinkageError) {
                return (LinkageError) reflectionError.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(reflectionError.getMessage());
            if (reflectionError instanceof IllegalAccessException) {
                failure = new IllegalAccessError(reflectionError.getMessage());
            }
            if (reflectionError instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(reflectionError.getMessage());
            }
            if (reflectionError instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(reflectionError.getMessage());
            }
            failure.initCause(reflectionError.getCause() == null ? reflectionError : reflectionError.getCause());
            return failure;
        }

        // Rethrows any throwable without it having to be declared.
        static <T extends Throwable> RuntimeException pass(Throwable _th) throws T {
            // Since T is erased, the cast does not check anything and the original throwable
            // leaves unchanged. The RuntimeException return type only lets callers write throw
            // pass(...); the method never returns normally.
            throw (T) _th;
        }
    }
}
