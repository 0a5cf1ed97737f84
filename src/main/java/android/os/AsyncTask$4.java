/*
 * Holds the table a switch on AsyncTask.Status reads, mapping each constant's ordinal to a case
 * number. Class initialization is passed to RobolectricInternals.classInitializing, and the table
 * is filled only in __staticInitializer__. Each instance gets its data from one init call site
 * linked through InvokeDynamicSupport.bootstrapInit, with the handle and site cached in a two-slot
 * Linkage table.
 */
package android.os;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

public class AsyncTask$4 implements ShadowedObject {
    /**
     * Set by $$robo$init and kept once non-null; transient, so Java serialization skips it.
     */
    public transient Object __robo_data__;
    /**
     * Indexed by Status ordinal; null until __staticInitializer__ runs.
     */
    static int[] $SwitchMap$android$os$AsyncTask$Status;

    static {
        // Class setup goes through RobolectricInternals instead of filling the switch map here.
        RobolectricInternals.classInitializing(AsyncTask$4.class);
    }

    // Maps AsyncTask.Status ordinals to switch case labels.
    static void __staticInitializer__() {
        // Sized by the Status constant count so every ordinal is in range; entries not set below
        // stay 0, which no case label uses. Example: if RUNNING has ordinal 1, slot 1 holds 1.
        $SwitchMap$android$os$AsyncTask$Status = new int[AsyncTask.Status.values().length];
        try {
            // A NoSuchFieldError means the loaded Status lacks this constant; only that entry is
            // skipped and the rest still fill.
            $SwitchMap$android$os$AsyncTask$Status[AsyncTask.Status.RUNNING.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$android$os$AsyncTask$Status[AsyncTask.Status.FINISHED.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
    }

    public AsyncTask$4() {
                $$robo$init();
                
    }

    /**
     * Runs the init call site only while __robo_data__ is null.
     */
    protected void $$robo$init() {
        if (AsyncTask$4.this.__robo_data__ == null) {
            AsyncTask$4.this.__robo_data__ = initSite(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }



    /**
     * Links on first use through bootstrapInit, caching the site or any LinkageError in slot 0,
     * then invokes the target with the instance.
     */
    private static Object initSite(AsyncTask$4 instance) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                MethodHandle handle = initHandle();
                linkage = Linkage.keep(0, Linkage.site(handle, MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }

        try {
            // The (Object) cast keeps the invokeExact descriptor equal to initType.
            return (Object) (((CallSite) linkage.get()).getTarget().invokeExact(instance));
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 1 caches the bootstrapInit handle or its lookup failure.
     */
    private static MethodHandle initHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(1,
                                MethodHandles.lookup()
                                        .findStatic(
                                                InvokeDynamicSupport.class,
                                                "bootstrapInit",
                                                initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] args =
                new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, args);
    }

    private static MethodType initType() {
        Class<?>[] args =
                new Class<?>[] {AsyncTask$4.class};
        return MethodType.methodType(Object.class, args);
    }
    private static final class Linkage {
        /**
         * Slot 0 holds the init call site and slot 1 the bootstrapInit handle.
         */
        static final AtomicReferenceArray<Linkage> cells =
                new AtomicReferenceArray<Linkage>(2);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first entry stored in a slot wins; racing callers get that entry back.
         */
        static Linkage keep(int number, Object value, LinkageError error) {
            cells.compareAndSet(number, null, new Linkage(value, error));
            return cells.get(number);
        }

        /**
         * Rethrows a cached link failure on every use.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Requires a CallSite whose target type equals args[2]; non-Error failures become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... args) {
            try {
                Object result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Checks the handle starts with Lookup, then passes the result through an identity handle
         * for the Class in args[2].
         */
        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2
                        || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> type = (Class<?>) args[2];
                Object result = handle.invokeWithArguments(args);
                return MethodHandles.identity(type).invoke(result);
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Picks the LinkageError matching the reflective failure and keeps the underlying cause.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Rethrows any throwable undeclared via an erased cast; it never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
