/*
 * Keeps a table from LocaleMatcher.Level ordinals to switch case numbers (language 1, script 2,
 * region 3) and gives each instance Robolectric per-instance data. The static block only reports
 * class initialization to RobolectricInternals, so the table stays null until
 * __staticInitializer__ runs. The constructor calls $$robo$init, which links a call site through
 * InvokeDynamicSupport.bootstrapInit on first use and stores the result in __robo_data__. Linkage$
 * caches each resolved call site, handle or linkage failure in a fixed slot, and every later call
 * reuses that first outcome.
 */
package android.icu.util;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

public class LocaleMatcher$1 implements ShadowedObject {
    public transient Object __robo_data__;
    /**
     * Indexed by Level ordinal. An entry stays 0 when no case number was assigned, for example
     * when that constant is absent at runtime and the NoSuchFieldError below is swallowed.
     */
    static int[] $SwitchMap$com$ibm$icu$util$LocaleMatcher$Level;

    static {
        RobolectricInternals.classInitializing(LocaleMatcher$1.class);
    }

    // Run by Robolectric in place of the original static initializer.
    static void __staticInitializer__() {
        $SwitchMap$com$ibm$icu$util$LocaleMatcher$Level = new int[LocaleMatcher.Level.values().length];
        try {
            $SwitchMap$com$ibm$icu$util$LocaleMatcher$Level[LocaleMatcher.Level.language.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ibm$icu$util$LocaleMatcher$Level[LocaleMatcher.Level.script.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$com$ibm$icu$util$LocaleMatcher$Level[LocaleMatcher.Level.region.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }

    public LocaleMatcher$1() {
        $$robo$init();
    }



    protected void $$robo$init() {
        // The null check means a repeated call keeps the first data object and does not relink.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
    }





    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static Object invokeInit(LocaleMatcher$1 instance) {
        // Slot 0 holds the linked call site. It is built from bootstrapHandle, the name
        // "initializing" and the (LocaleMatcher$1)Object type. A LinkageError is cached in the
        // same slot, so later calls rethrow it and do not retry.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked =
                        Linkage$.keep(
                                0,
                                Linkage$.site(
                                        bootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
                                null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (LocaleMatcher$1)Object shape, hence the cast to Object.
            // Any throwable, checked or not, is rethrown unchanged through pass.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to InvokeDynamicSupport.bootstrapInit. failure turns reflective
        // exceptions into the matching LinkageError before it is cached.
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked =
                        Linkage$.keep(
                                1,
                                MethodHandles.lookup()
                                        .findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapType()),
                                null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initSiteType() {
        Class<?>[] parameters = {LocaleMatcher$1.class};
        return MethodType.methodType(Object.class, parameters);
    }






    private static final class Linkage$ {
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first stored outcome. A thread that loses the race
            // drops its own result and returns the winner's, so all callers see one handle or one
            // error.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                // arguments[2] is the requested MethodType. A target of any other type would break
                // the callers' invokeExact, so it is rejected here.
                if (!((CallSite) made).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as is. Otherwise the exception
            // type picks the subclass: a NoSuchMethodException with no cause becomes a
            // NoSuchMethodError whose cause is that exception.
            if (thrown.getCause() instanceof LinkageError)
                return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException)
                error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException)
                error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException)
                error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Erasure makes the cast to T unchecked, so checked throwables escape without
            // wrapping. The RuntimeException return type only lets callers write throw pass(...).
            throw (T) thrown;
        }
    }
}
