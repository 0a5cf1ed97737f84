/*
 * Defines an SQLiteException subclass with no-arg and String constructors. After the superclass
 * constructor, each one stores the result of an "initializing" call site in __robo_data__, then
 * calls a "__constructor__" call site with this and any message. The nested Linkage class lazily
 * builds each call site or method handle and keeps it in a fixed slot of a shared
 * AtomicReferenceArray, together with any LinkageError raised while building it. Rebuilding never
 * happens, so the first outcome stored in each slot, success or failure, lasts for the life of the
 * class.
 */
package android.database.sqlite;

import java.lang.invoke.MethodHandles;

import org.robolectric.internal.bytecode.ShadowedObject;

public class SQLiteBlobTooBigException extends android.database.sqlite.SQLiteException implements ShadowedObject {
    /**
     * Holds the object from the initializing call site, and $$robo$getData hands it out. It is
     * transient, so it is not written when the exception is serialized.
     */
    public transient Object __robo_data__;

    @Override
    protected void $$robo$init() {
        // The call happens only while the field is null, so the initializing site runs at most
        // once per object unless it returns null.
        if (__robo_data__ == null) {
            __robo_data__ = callInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Target of the findSpecial lookup in constructorHandle. The lookup needs exactly this name
     * and a ()void signature, otherwise slot 2 caches a NoSuchMethodError.
     */
    private void $$robo$$android_database_sqlite_SQLiteBlobTooBigException$__constructor__() {
    }

    private void __constructor__() {
        $$robo$$android_database_sqlite_SQLiteBlobTooBigException$__constructor__();
    }
    /**
     * $$robo$init comes before callNoArgConstructor, so the data is already in place when the
     * constructor site target is handed this.
     */
    public SQLiteBlobTooBigException() {
        $$robo$init();
        callNoArgConstructor(this);
    }

    private void $$robo$$android_database_sqlite_SQLiteBlobTooBigException$__constructor__(java.lang.String s) {
    }

    private void __constructor__(java.lang.String s) {
        $$robo$$android_database_sqlite_SQLiteBlobTooBigException$__constructor__(s);
    }
    public SQLiteBlobTooBigException(java.lang.String s) {
        super(s);
        // Same order as the no-arg constructor, but after super(s) has stored the message.
        $$robo$init();
        callStringConstructor(this, s);
    }

    /**
     * Slot 0 is built from the bootstrap handle (slot 1) and the private no-arg handle (slot 2). A
     * failure while getting either one is caught as LinkageError and cached in slot 0 too.
     */
    private static void callNoArgConstructor(android.database.sqlite.SQLiteBlobTooBigException self) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", receiverConstructorType(), constructorHandle(), 0), null);
            } catch (LinkageError bootstrapError) {
                linked = Linkage.keep(0, null, bootstrapError);
            }
        }
        // invokeExact calls the current target of the cached site. This fails before linking only
        // if slot 0 holds an error, which get() throws.
        try {
            ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable _th) {
            throw Linkage.pass(_th);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // The lookup asks for a static method with type (Lookup, String, MethodType,
                // MethodHandle, int)CallSite, the five values passed by both constructor call
                // sites.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectionError) {
                // NoSuchMethodException or IllegalAccessException from findStatic becomes
                // NoSuchMethodError or IllegalAccessError here, so that one LinkageError type
                // covers every cached failure.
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
        Class<?>[] parameterTypes = {android.database.sqlite.SQLiteBlobTooBigException.class};
        return java.lang.invoke.MethodType.methodType(void.class, parameterTypes);
    }

    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial reaches the private method with this class as the receiver type,
                // producing (SQLiteBlobTooBigException)void from the empty ()void.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(android.database.sqlite.SQLiteBlobTooBigException.class, "$$robo$$android_database_sqlite_SQLiteBlobTooBigException$__constructor__", emptyVoidType(), android.database.sqlite.SQLiteBlobTooBigException.class), null);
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
     * Uses slot 3 for the call site and slot 4 for the handle, so the String constructor never
     * reuses the no-arg site in slot 0.
     */
    private static void callStringConstructor(android.database.sqlite.SQLiteBlobTooBigException self, java.lang.String message) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", stringConstructorType(), stringConstructorHandle(), 0), null);
            } catch (LinkageError bootstrapError) {
                linked = Linkage.keep(3, null, bootstrapError);
            }
        }
        // self and message are passed with their declared types, which the
        // (SQLiteBlobTooBigException, String)void target requires.
        try {
            ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(self, message);
        } catch (Throwable _th) {
            throw Linkage.pass(_th);
        }
    }

    private static java.lang.invoke.MethodType stringConstructorType() {
        Class<?>[] parameterTypes = {android.database.sqlite.SQLiteBlobTooBigException.class, java.lang.String.class};
        return java.lang.invoke.MethodType.methodType(void.class, parameterTypes);
    }

    private static java.lang.invoke.MethodHandle stringConstructorHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // With stringVoidType, the resulting handle type is (SQLiteBlobTooBigException,
                // String)void, which is what site checks against args[2].
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(android.database.sqlite.SQLiteBlobTooBigException.class, "$$robo$$android_database_sqlite_SQLiteBlobTooBigException$__constructor__", stringVoidType(), android.database.sqlite.SQLiteBlobTooBigException.class), null);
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
     * Slot 5 is linked with bootstrapInit from slot 6, using only a lookup, the name
     * "initializing" and the type (SQLiteBlobTooBigException)Object.
     */
    private static java.lang.Object callInitializing(android.database.sqlite.SQLiteBlobTooBigException self) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError bootstrapError) {
                linked = Linkage.keep(5, null, bootstrapError);
            }
        }
        try {
            // The cast to Object keeps the invokeExact call type at
            // (SQLiteBlobTooBigException)Object, so it matches the linked target.
            return (java.lang.Object) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable _th) {
            throw Linkage.pass(_th);
        }
    }

    private static java.lang.invoke.MethodHandle initHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                // The bootstrapInit type is (Lookup, String, MethodType)CallSite, with no trailing
                // handle or int, unlike bootstrap in slot 1.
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
        Class<?>[] parameterTypes = {android.database.sqlite.SQLiteBlobTooBigException.class};
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameterTypes);
    }

    // Lazily linked call sites and handles, cached once per cell together with any linkage failure.
    private static final class Linkage {
        /**
         * Indices run from 0 to 6: 0, 3 and 5 are call sites, 1 and 6 are bootstrap handles, and 2
         * and 4 are private constructor handles.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // A new Linkage is stored only if the slot is still null. Reading the slot back makes
            // every racing thread use the same winner.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * Throwing the stored error means a failed link fails the same way on each call.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object _site = bootstrap.invokeWithArguments(args);
                if (!(_site instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is always the MethodType passed by the caller, such as
                // stringConstructorType for slot 3. A target of any other type is rejected.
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
         * Calls the bootstrap only if it takes a Lookup first and at least two parameters, then
         * casts its result to the class given in args[2] through an identity handle.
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
         * The specific error types are tested in order after the IncompatibleClassChangeError
         * default, so an exception matching none of them, e.g. InstantiationException, keeps that
         * default.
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
            // The reflective exception becomes the cause when it has none, so its message and
            // stack are still reachable.
            failure.initCause(reflectionError.getCause() == null ? reflectionError : reflectionError.getCause());
            return failure;
        }

        // Rethrows any throwable without it having to be declared.
        static <T extends Throwable> RuntimeException pass(Throwable _th) throws T {
            // The unchecked cast lets a checked exception escape from methods that declare none.
            // Callers write throw Linkage.pass(...) so the compiler sees the branch end.
            throw (T) _th;
        }
    }
}
