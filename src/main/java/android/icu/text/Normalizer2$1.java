/*
 * Holds a table that maps each Normalizer2.Mode ordinal to a case number from 1 to 4, filled by
 * __staticInitializer__, while the static block only reports class initialization to
 * RobolectricInternals. Each instance gets per-object data in __robo_data__ when it is
 * constructed. $$robo$init calls initializeSite, which resolves a CallSite named "initializing"
 * through InvokeDynamicSupport.bootstrapInit and invokes its target with the instance. The nested
 * Linkage cache stores each resolved site, handle or failure per slot, so later instances reuse
 * the same site or rethrow the same error.
 */
package android.icu.text;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

public class Normalizer2$1 implements ShadowedObject {

    public transient java.lang.Object __robo_data__;
    /**
     * Indexed by Normalizer2.Mode ordinal: the entries for COMPOSE, DECOMPOSE, FCD and
     * COMPOSE_CONTIGUOUS hold 1, 2, 3 and 4, and any other ordinal stays 0. The field is static
     * and not final, so it stays null until __staticInitializer__ runs.
     */
    static int[] $SwitchMap$com$ibm$icu$text$Normalizer2$Mode;

    static {
        RobolectricInternals.classInitializing(Normalizer2$1.class);
    }

    static void __staticInitializer__() {
        // Sizing the array by values().length keeps every ordinal of the enum loaded at run time
        // in range, so a lookup with any Mode stays inside the array.
        $SwitchMap$com$ibm$icu$text$Normalizer2$Mode = new int[Normalizer2.Mode.values().length];
        // Each assignment has its own try block. If a constant is missing from the Mode class
        // present at run time, only that entry fails with NoSuchFieldError and keeps 0, and the
        // other entries are still filled.
        try {
            $SwitchMap$com$ibm$icu$text$Normalizer2$Mode[Normalizer2.Mode.COMPOSE.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ibm$icu$text$Normalizer2$Mode[Normalizer2.Mode.DECOMPOSE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ibm$icu$text$Normalizer2$Mode[Normalizer2.Mode.FCD.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ibm$icu$text$Normalizer2$Mode[Normalizer2.Mode.COMPOSE_CONTIGUOUS.ordinal()] = 4;
        } catch (NoSuchFieldError e) {}
    }

    public Normalizer2$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check means a second call on the same instance keeps the first data object
        // instead of resolving a new one.
        if (__robo_data__ == null) {
            __robo_data__ = Normalizer2$1.initializeSite(this);
        }
    }

    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    private static java.lang.Object initializeSite(Normalizer2$1 instance) {
        // Slot 0 holds the resolved call site. The first caller builds it from the bootstrap
        // handle, a lookup on this class, the name "initializing" and the (Normalizer2$1)Object
        // type.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage =
                    Linkage
                        .keep(
                            0,
                            Linkage
                                .site(
                                    bootstrapHandle(),
                                    MethodHandles.lookup(),
                                    "initializing",
                                    initializeType()),
                            null);
            } catch (LinkageError error) {
                // A failed resolution is stored too, so each later call rethrows the same
                // LinkageError instead of running the bootstrap again.
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact static signature, which is why the result is cast to
            // Object to match initializeType.
            return (java.lang.Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to InvokeDynamicSupport.bootstrapInit, looked up with the
        // (Lookup, String, MethodType)CallSite shape from bootstrapType.
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage =
                    Linkage
                        .keep(
                            1,
                            MethodHandles.lookup().findStatic(
                                             InvokeDynamicSupport.class,
                                             "bootstrapInit",
                                             bootstrapType()),
                            null);
            } catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(1, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        java.lang.Class<?>[] classes = new java.lang.Class<?>[] {MethodHandles.Lookup.class,
                                                                 java.lang.String.class,
                                                                 MethodType.class};
        return MethodType.methodType(CallSite.class, classes);
    }

    private static MethodType initializeType() {
        java.lang.Class<?>[] classes = new java.lang.Class<?>[] {Normalizer2$1.class};
        return MethodType.methodType(java.lang.Object.class, classes);
    }

    /** Caches each resolved call site or method handle, or the error raised while resolving it, per slot. */
    private static final class Linkage {
        /**
         * There are two slots: 0 holds the initializing call site and 1 holds the bootstrap
         * handle.
         */
        final static java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object v, LinkageError e) {
            value = v;
            error = e;
        }

        static Linkage keep(int i, Object v, LinkageError e) {
            // compareAndSet fills only an empty slot. When threads race, the first stored Linkage
            // wins, and every caller gets that one back, whatever it computed itself.
            cells.compareAndSet(i, null, new Linkage(v, e));
            return cells.get(i);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object v = bootstrap.invokeWithArguments(args);
                if (!(v instanceof CallSite)) throw new ClassCastException();
                // args[2] is the expected MethodType, so a site whose target has any other type is
                // rejected before it is used.
                if (!((CallSite) v).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return v;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as it is. Otherwise the exception
            // type picks the error: IllegalAccessException gives IllegalAccessError,
            // NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException gives
            // NoSuchFieldError, and anything else gives IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError e2 = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) e2 = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) e2 = new NoSuchMethodError(e.getMessage());
            if (e instanceof java.lang.NoSuchFieldException)
                e2 = new java.lang.NoSuchFieldError(e.getMessage());
            // The new error's cause is the original cause if there is one, and otherwise the
            // reflective exception itself.
            e2.initCause(e.getCause() == null ? e : e.getCause());
            return e2;
        }

        static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable e) throws T {
            throw (T) e;
        }
    }
}
