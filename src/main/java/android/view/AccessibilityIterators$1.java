/*
 * Gives AccessibilityIterators$1 Robolectric's per-instance data hook and no other behaviour. The
 * public no-argument constructor only calls $$robo$init, which on its first call links an
 * "initializing" call site through InvokeDynamicSupport.bootstrapInit and stores the result in
 * __robo_data__. The site and the bootstrap handle are cached in the two cells of Linkage.cells,
 * shared by all instances, so linking happens once per class.
 */
package android.view;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class AccessibilityIterators$1 implements ShadowedObject {
    /**
     * Receives the initializing site's result and is returned by $$robo$getData; transient, so
     * Java serialization omits it.
     */
    public transient Object __robo_data__;

    /**
     * Construction consists of filling __robo_data__ and nothing more.
     */
    public AccessibilityIterators$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check keeps init to one run per instance; a repeated call keeps the stored
        // value.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = invokeInitializing(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Cell 0: on first use links the site with bootstrapInit, the name "initializing" and the type
     * (AccessibilityIterators$1)Object.
     */
    private static Object invokeInitializing(final AccessibilityIterators$1 instance) {
        Linkage linked = (Linkage)Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        0,
                        Linkage.site(initializingBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()),
                        null
                );
            } catch (LinkageError error) {
                // The (Object)null only selects keep's value parameter; the cell then holds the
                // error, which is rethrown on every later construction.
                linked = Linkage.keep(0, (Object)null, error);
            }
        }

        try {
            // invokeExact needs the exact (AccessibilityIterators$1)Object type, already checked
            // by Linkage.site; target exceptions leave unchanged through pass.
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrapInit handle or the LinkageError that failure builds from a
     * reflective lookup error.
     */
    private static MethodHandle initializingBootstrapHandle() {
        Linkage linked = (Linkage)Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(
                        1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initializingBootstrapType()),
                        null
                );
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, (Object)null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, (Object)null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    /**
     * Must equal bootstrapInit's (Lookup,String,MethodType)CallSite signature, or findStatic fails
     * with NoSuchMethodException.
     */
    private static MethodType initializingBootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        Class[] parameters = new Class[]{AccessibilityIterators$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or handle, or the linkage error it failed with.
    private static final class Linkage {
        /**
         * Two cells: 0 initializing site, 1 bootstrapInit handle; null means not yet linked.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(2);
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first store into an empty cell wins, and the cell's current content is
         * returned, so racing threads share one entry.
         */
        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return (Linkage)cells.get(cell);
        }

        /**
         * A cached error is thrown on every call, so a failed link is never retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * A non-CallSite result or a target type other than arguments[2] is thrown inside the try
         * and surfaces wrapped in BootstrapMethodError; Errors pass through unchanged.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (made instanceof CallSite) {
                    if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                        throw new WrongMethodTypeException();
                    } else {
                        return made;
                    }
                } else {
                    throw new ClassCastException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps reflective exceptions to the matching LinkageError (IllegalAccessError,
         * NoSuchMethodError, NoSuchFieldError, else IncompatibleClassChangeError), returning a
         * LinkageError cause directly.
         */
        static LinkageError failure(final ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return (LinkageError)error;
            }
        }

        /**
         * Rethrows any Throwable unchanged because the cast to T is erased; the return type allows
         * throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
