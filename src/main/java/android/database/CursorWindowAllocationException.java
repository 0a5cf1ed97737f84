/*
 * Defines the RuntimeException CursorWindowAllocationException, whose description constructor
 * dispatches through a call site linked by Robolectric's InvokeDynamicSupport to a private, empty
 * body. Both constructors first run $$robo$init, which fills __robo_data__ from an "initializing"
 * call site. Only the description constructor also invokes the constructor site, after
 * super(description) and $$robo$init. Five Linkage cells cache the sites and handles, building
 * each on first use; a link failure is stored and rethrown on each later use.
 */
package android.database;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * The message comes from RuntimeException through super, not from the linked constructor body;
 * ShadowedObject exposes the per-instance data.
 */
public class CursorWindowAllocationException extends RuntimeException implements ShadowedObject {
    /**
     * Assigned only while null by $$robo$init and excluded from Java serialization, which applies
     * here because every Throwable is Serializable.
     */
    public transient Object __robo_data__;

    private void $$robo$$android_database_CursorWindowAllocationException$__constructor__(String description) {
    }

    private void __constructor__(String description) {
        $$robo$$android_database_CursorWindowAllocationException$__constructor__(description);
    }

    /**
     * Java requires super(description) first; $$robo$init then precedes the constructor site so
     * the data is in place when that site runs.
     */
    public CursorWindowAllocationException(String description) {
        super(description);
        $$robo$init();
        linkConstructor(this, description);
    }

    /**
     * Leaves the message null and never invokes the constructor call site, so this path links only
     * the init site.
     */
    public CursorWindowAllocationException() {
        $$robo$init();
    }

    /**
     * A null result from the init site leaves the field null, and the next call invokes the site
     * again.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = linkInit(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Links cell 0 from the bootstrap (cell 1) and the private body (cell 2) with site type
     * (CursorWindowAllocationException, String)void, then passes this object and the description,
     * null included.
     */
    private static void linkConstructor(CursorWindowAllocationException self, String description) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                0,
                                Linkage.site(
                                        bootstrapHandle(),
                                        MethodHandles.lookup(),
                                        "__constructor__",
                                        constructorSiteType(),
                                        constructorHandle(),
                                        0),
                                null);
            } catch (LinkageError failure) {
                // Cached for good: later constructions rethrow this error without retrying the
                // bootstrap.
                linkage = Linkage.keep(0, null, failure);
            }
        }
        // The statement form keeps the exact call type void; pass rethrows whatever the target
        // throws without wrapping it.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(self, description);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                1,
                                MethodHandles.lookup()
                                        .findStatic(
                                                InvokeDynamicSupport.class,
                                                "bootstrap",
                                                bootstrapType()),
                                null);
            } catch (ReflectiveOperationException failure) {
                linkage = Linkage.keep(1, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                linkage = Linkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class[] p = {
            MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class
        };
        return MethodType.methodType(CallSite.class, p);
    }

    private static MethodType constructorSiteType() {
        Class[] p = {CursorWindowAllocationException.class, String.class};
        return MethodType.methodType(Void.TYPE, p);
    }

    /**
     * findSpecial puts the receiver in front of the String parameter, so the target type equals
     * constructorSiteType and passes the check in Linkage.site.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                2,
                                MethodHandles.lookup()
                                        .findSpecial(
                                                CursorWindowAllocationException.class,
                                                "$$robo$$android_database_CursorWindowAllocationException$__constructor__",
                                                constructorTargetType(),
                                                CursorWindowAllocationException.class),
                                null);
            } catch (ReflectiveOperationException failure) {
                linkage = Linkage.keep(2, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                linkage = Linkage.keep(2, null, failure);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorTargetType() {
        Class[] p = {String.class};
        return MethodType.methodType(Void.TYPE, p);
    }

    /**
     * Uses cells 3 and 4; the bootstrapInit site has no target handle, so its result depends only
     * on the bootstrap.
     */
    private static Object linkInit(CursorWindowAllocationException self) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                3,
                                Linkage.site(
                                        bootstrapInitHandle(),
                                        MethodHandles.lookup(),
                                        "initializing",
                                        initType()),
                                null);
            } catch (LinkageError failure) {
                linkage = Linkage.keep(3, null, failure);
            }
        }
        try {
            Object result = ((CallSite) linkage.get()).getTarget().invokeExact(self);
            return result;
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                4,
                                MethodHandles.lookup()
                                        .findStatic(
                                                InvokeDynamicSupport.class,
                                                "bootstrapInit",
                                                bootstrapInitType()),
                                null);
            } catch (ReflectiveOperationException failure) {
                linkage = Linkage.keep(4, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                linkage = Linkage.keep(4, null, failure);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapInitType() {
        Class[] p = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, p);
    }

    private static MethodType initType() {
        Class[] p = {CursorWindowAllocationException.class};
        return MethodType.methodType(Object.class, p);
    }

    /** Caches the linked value or linkage failure of each call site, one cell per site. */
    private static final class Linkage {
        /**
         * Five cells: 0 and 3 hold call sites, 1 and 4 bootstrap handles, and 2 the handle of the
         * constructor body.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first entry; a thread that loses a linking race returns the
         * winner's entry, so all callers share one call site per cell.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            LinkageError pending = this.error;
            if (pending != null) {
                throw pending;
            }
            return this.value;
        }

        /**
         * Accepts only a CallSite whose target type equals arguments[2], the site type, so the
         * caller's invokeExact cannot mismatch; throwables that are not Errors become
         * BootstrapMethodError, a LinkageError the callers cache.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            Object result;
            try {
                result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (((CallSite) result).getTarget().type().equals(arguments[2])) {
                    return result;
                }
                throw new WrongMethodTypeException();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object result = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity((Class) arguments[2]).invoke(result);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps IllegalAccessException, NoSuchMethodException and NoSuchFieldException to their
         * Error counterparts and any other lookup exception to IncompatibleClassChangeError; an
         * IllegalAccessException without a cause, for example, becomes an IllegalAccessError
         * caused by it.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error =
                    new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /** Rethrows any throwable unchecked; the return type only lets callers write {@code throw}. */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
