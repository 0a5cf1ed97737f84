/*
 * Defines the exception thrown when an operation is canceled, with a fixed default message, and
 * routes each constructor and its per-object setup through Robolectric's InvokeDynamicSupport
 * bootstrap methods instead of calling them directly. Each public constructor runs the superclass
 * constructor. It then runs $$robo$init, which fills __robo_data__ once from an "initializing"
 * call site. Last, it runs a "__constructor__" call site that is handed a handle to an empty
 * private method. Call sites and method handles are linked lazily into the nested Linkage slots,
 * so every later call reuses the first result or rethrows the first linkage error.
 */
package android.os;

import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Implements ShadowedObject so the data produced during initialization can be read back through
 * $$robo$getData.
 */
public class OperationCanceledException extends RuntimeException implements ShadowedObject {
    /**
     * Set by $$robo$init and null until the first initialization call returns; transient, so it is
     * left out when the exception is serialized.
     */
    public transient Object __robo_data__;
    /**
     * Empty body; constructorHandle looks this method up with findSpecial and passes that handle
     * to the no-argument call site's bootstrap.
     */
    private void $$robo$$android_os_OperationCanceledException$__constructor__() {
    }

    /**
     * Empty body; stringConstructorHandle looks this method up with findSpecial and passes that
     * handle to the String call site's bootstrap.
     */
    private void $$robo$$android_os_OperationCanceledException$__constructor__(String str) {
    }

    private void __constructor__() {

        this.$$robo$$android_os_OperationCanceledException$__constructor__();

    }

    /**
     * Delegates to the String constructor with null, which already runs $$robo$init and the String
     * call site with a null argument; the $$robo$init call here then finds __robo_data__ set and
     * does nothing, so only the no-argument call site runs in addition.
     */
    public OperationCanceledException() {

        this(null);
        $$robo$init();
        OperationCanceledException.callNoArgConstructor(this);

    }

    private void __constructor__(String str) {

        this.$$robo$$android_os_OperationCanceledException$__constructor__(str);

    }

    public OperationCanceledException(String str) {

        // A null message is replaced by the fixed default text, so both new
        // OperationCanceledException() and new OperationCanceledException(null) report it, while
        // callStringConstructor still receives the null.
        super(((str != null) ? str : java.lang.String.valueOf("The operation has been canceled.")));
        $$robo$init();
        OperationCanceledException.callStringConstructor(this, str);

    }

    protected void $$robo$init() {
        // The null check keeps setup to one run per object even though the no-argument path
        // reaches this method twice.
        if (__robo_data__ == null) {
            __robo_data__ = OperationCanceledException.callInit(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static void callNoArgConstructor(OperationCanceledException receiver) {
        OperationCanceledException.Linkage linked = OperationCanceledException.Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Builds the call site from the bootstrap handle with lookup, name, expected type,
                // target handle and a trailing 0; a LinkageError from any helper here, including
                // one rethrown from an already failed slot, is cached in slot 0 too.
                linked = OperationCanceledException.Linkage.keep(0, OperationCanceledException.Linkage.bootstrapCallSite(OperationCanceledException.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", OperationCanceledException.receiverVoidType(), OperationCanceledException.constructorHandle(), 0), null);
            } catch (java.lang.LinkageError __robo_link_error) {
                linked = OperationCanceledException.Linkage.keep(0, null, __robo_link_error);
            }
        }
        // get rethrows a cached error before invokeExact runs; invokeExact needs the target type
        // to be exactly (OperationCanceledException)void, which bootstrapCallSite has already
        // checked.
        try {
            ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (java.lang.Throwable __robo_throwable) {
            // pass rethrows the throwable unchanged, checked or not, so exceptions raised by the
            // target reach the constructor's caller unwrapped.
            throw OperationCanceledException.Linkage.<java.lang.RuntimeException>pass(__robo_throwable);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        OperationCanceledException.Linkage linked = OperationCanceledException.Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Resolves InvokeDynamicSupport.bootstrap with the five-parameter bootstrapType;
                // the handle is cached in slot 1 and shared by both constructor call sites.
                linked = OperationCanceledException.Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", OperationCanceledException.bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException __robo_bootstrap_error) {
                // failure turns a reflective lookup failure into a LinkageError so it fits the
                // Linkage error field and is rethrown by get on every later call.
                linked = OperationCanceledException.Linkage.keep(1, null, OperationCanceledException.Linkage.failure(__robo_bootstrap_error));
            } catch (java.lang.LinkageError __robo_link_error) {
                linked = OperationCanceledException.Linkage.keep(1, null, __robo_link_error);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        // Matches the arguments bootstrapCallSite passes: lookup, name, site type, target handle
        // and an int.
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class);
    }

    private static java.lang.invoke.MethodType receiverVoidType() {
        return java.lang.invoke.MethodType.methodType(void.class, android.os.OperationCanceledException.class);
    }

    private static java.lang.invoke.MethodHandle constructorHandle() {
        OperationCanceledException.Linkage linked = OperationCanceledException.Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with the class itself as special caller gives a handle taking the
                // receiver first, so its type is (OperationCanceledException)void, equal to
                // receiverVoidType.
                linked = OperationCanceledException.Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(android.os.OperationCanceledException.class, "$$robo$$android_os_OperationCanceledException$__constructor__", OperationCanceledException.voidNoArgType(), android.os.OperationCanceledException.class), null);
            } catch (java.lang.ReflectiveOperationException __robo_bootstrap_error) {
                linked = OperationCanceledException.Linkage.keep(2, null, OperationCanceledException.Linkage.failure(__robo_bootstrap_error));
            } catch (java.lang.LinkageError __robo_link_error) {
                linked = OperationCanceledException.Linkage.keep(2, null, __robo_link_error);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType voidNoArgType() {
        return java.lang.invoke.MethodType.methodType(void.class);
    }

    private static void callStringConstructor(OperationCanceledException receiver, String first) {
        OperationCanceledException.Linkage linked = OperationCanceledException.Linkage.cells.get(3);
        if (linked == null) {
            try {
                // Same linking as the no-argument site, but with the
                // (OperationCanceledException,String)void site type and the String target handle,
                // cached in slot 3.
                linked = OperationCanceledException.Linkage.keep(3, OperationCanceledException.Linkage.bootstrapCallSite(OperationCanceledException.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", OperationCanceledException.stringConstructorSiteType(), OperationCanceledException.stringConstructorHandle(), 0), null);
            } catch (java.lang.LinkageError __robo_link_error) {
                linked = OperationCanceledException.Linkage.keep(3, null, __robo_link_error);
            }
        }
        try {
            ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(receiver, first);
        } catch (java.lang.Throwable __robo_throwable) {
            throw OperationCanceledException.Linkage.<java.lang.RuntimeException>pass(__robo_throwable);
        }
    }

    private static java.lang.invoke.MethodType stringConstructorSiteType() {
        return java.lang.invoke.MethodType.methodType(void.class, android.os.OperationCanceledException.class, java.lang.String.class);
    }

    private static java.lang.invoke.MethodHandle stringConstructorHandle() {
        OperationCanceledException.Linkage linked = OperationCanceledException.Linkage.cells.get(4);
        if (linked == null) {
            try {
                // The receiver is prepended to stringVoidType, giving
                // (OperationCanceledException,String)void to match stringConstructorSiteType.
                linked = OperationCanceledException.Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(android.os.OperationCanceledException.class, "$$robo$$android_os_OperationCanceledException$__constructor__", OperationCanceledException.stringVoidType(), android.os.OperationCanceledException.class), null);
            } catch (java.lang.ReflectiveOperationException __robo_bootstrap_error) {
                linked = OperationCanceledException.Linkage.keep(4, null, OperationCanceledException.Linkage.failure(__robo_bootstrap_error));
            } catch (java.lang.LinkageError __robo_link_error) {
                linked = OperationCanceledException.Linkage.keep(4, null, __robo_link_error);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType stringVoidType() {
        return java.lang.invoke.MethodType.methodType(void.class, java.lang.String.class);
    }

    private static java.lang.Object callInit(OperationCanceledException receiver) {
        OperationCanceledException.Linkage linked = OperationCanceledException.Linkage.cells.get(5);
        if (linked == null) {
            try {
                // The init bootstrap takes only lookup, name and type, so no target handle or int
                // is passed; the site is named initializing and cached in slot 5.
                linked = OperationCanceledException.Linkage.keep(5, OperationCanceledException.Linkage.bootstrapCallSite(OperationCanceledException.initBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", OperationCanceledException.initSiteType()), null);
            } catch (java.lang.LinkageError __robo_link_error) {
                linked = OperationCanceledException.Linkage.keep(5, null, __robo_link_error);
            }
        }
        try {
            // The cast to Object makes the call's symbolic type
            // (OperationCanceledException)Object, which invokeExact requires to match the target
            // exactly.
            return (java.lang.Object) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (java.lang.Throwable __robo_throwable) {
            throw OperationCanceledException.Linkage.<java.lang.RuntimeException>pass(__robo_throwable);
        }
    }

    private static java.lang.invoke.MethodHandle initBootstrapHandle() {
        OperationCanceledException.Linkage linked = OperationCanceledException.Linkage.cells.get(6);
        if (linked == null) {
            try {
                // Resolved from bootstrapInit with the three-parameter initBootstrapType, kept
                // apart from the constructor bootstrap in slot 1.
                linked = OperationCanceledException.Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", OperationCanceledException.initBootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException __robo_bootstrap_error) {
                linked = OperationCanceledException.Linkage.keep(6, null, OperationCanceledException.Linkage.failure(__robo_bootstrap_error));
            } catch (java.lang.LinkageError __robo_link_error) {
                linked = OperationCanceledException.Linkage.keep(6, null, __robo_link_error);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static java.lang.invoke.MethodType initBootstrapType() {
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class);
    }

    private static java.lang.invoke.MethodType initSiteType() {
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, android.os.OperationCanceledException.class);
    }

    // Caches each linked call site or handle, or the linkage error that occurred, once per slot.
    private static final class Linkage {
        /**
         * Seven slots: 0 and 3 hold the constructor call sites, 5 the init call site, 1 and 6 the
         * bootstrap handles, 2 and 4 the empty-method handles.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<OperationCanceledException.Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);
        final java.lang.Object value;
        final java.lang.LinkageError error;

        Linkage(java.lang.Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static OperationCanceledException.Linkage keep(int cell, java.lang.Object value, java.lang.LinkageError error) {
            // compareAndSet stores only into an empty slot, so when threads race the first Linkage
            // wins and every caller gets back that stored entry rather than its own.
            cells.compareAndSet(cell, null, new OperationCanceledException.Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Callers store either a value or an error; a stored error is thrown again on each access,
         * so a failed link is never retried.
         */
        java.lang.Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static java.lang.Object bootstrapCallSite(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
            try {
                // args[0] is the lookup and args[2] the expected site type, so the checks below
                // compare the target's type with the type the caller will use in invokeExact.
                java.lang.Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    // This and the WrongMethodTypeException below are RuntimeExceptions, so they
                    // reach the last catch and leave as BootstrapMethodError, a LinkageError that
                    // the calling slot caches.
                    throw new java.lang.ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            } catch (java.lang.Error __robo_error) {
                // Errors, LinkageErrors among them, pass through unchanged.
                throw __robo_error;
            } catch (java.lang.Throwable __robo_throwable) {
                throw new java.lang.BootstrapMethodError(__robo_throwable);
            }
        }

        static java.lang.Object constantValue(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (java.lang.Error __robo_error) {
                throw __robo_error;
            } catch (java.lang.Throwable __robo_throwable) {
                throw new java.lang.BootstrapMethodError(__robo_throwable);
            }
        }

        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException reflective) {
            // A LinkageError cause is returned as is; otherwise IllegalAccessException gives
            // IllegalAccessError, NoSuchMethodException gives NoSuchMethodError,
            // NoSuchFieldException gives NoSuchFieldError, and any other type keeps
            // IncompatibleClassChangeError.
            if (reflective.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) reflective.getCause();
            }
            java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(reflective.getMessage());
            if (reflective instanceof java.lang.IllegalAccessException) {
                error = new java.lang.IllegalAccessError(reflective.getMessage());
            }
            if (reflective instanceof java.lang.NoSuchMethodException) {
                error = new java.lang.NoSuchMethodError(reflective.getMessage());
            }
            if (reflective instanceof java.lang.NoSuchFieldException) {
                error = new java.lang.NoSuchFieldError(reflective.getMessage());
            }
            // The cause is the underlying cause when present, else the reflective exception
            // itself, so the lookup failure stays reachable from the error.
            error.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
            return error;
        }

        static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable __robo_throwable) throws T {
            // The cast to T is unchecked and erased, so this throws the given throwable as is; the
            // RuntimeException return type only lets callers write throw pass(...) and is never
            // returned.
            throw (T) __robo_throwable;
        }
    }
}
