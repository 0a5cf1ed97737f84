/*
 * Holds a table that maps each CursorJoiner.Result constant's ordinal to a case number, together
 * with lazy per-instance data. The static block reports class initialization to
 * RobolectricInternals, and __staticInitializer__ builds the table: BOTH maps to 1, LEFT to 2 and
 * RIGHT to 3. Each instance gets __robo_data__ from an "initializing" call site bootstrapped
 * through InvokeDynamicSupport.bootstrapInit, and that site is kept in the nested Linkage$ cells.
 */
package android.database;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

public class CursorJoiner$1
    implements ShadowedObject
{
    public transient Object __robo_data__;
    /**
     * Indexed by Result ordinal; each slot holds 1, 2 or 3 for BOTH, LEFT or RIGHT, and 0 for any
     * constant left unmapped. It is null until __staticInitializer__ runs.
     */
    static int[] $SwitchMap$android$database$CursorJoiner$Result;

    static {
        // Reports this class to RobolectricInternals when it is initialized; the table itself is
        // filled in __staticInitializer__.
        RobolectricInternals.classInitializing(CursorJoiner$1.class);
    }

    static void __staticInitializer__() {
        // Sized from values() so that every ordinal has a slot; constants not named below keep the
        // value 0.
        $SwitchMap$android$database$CursorJoiner$Result = new int[CursorJoiner.Result.values().length];
        // Each assignment is guarded on its own: a missing constant throws NoSuchFieldError, which
        // is ignored so that the remaining constants are still mapped.
        try {
            $SwitchMap$android$database$CursorJoiner$Result[CursorJoiner.Result.BOTH.ordinal()] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$android$database$CursorJoiner$Result[CursorJoiner.Result.LEFT.ordinal()] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            $SwitchMap$android$database$CursorJoiner$Result[CursorJoiner.Result.RIGHT.ordinal()] = 3;
        } catch (NoSuchFieldError e) {}
    }

    public CursorJoiner$1()
    {
        $$robo$init();
    }

    /**
     * Fills the data only while the field is null, so a repeated call keeps existing data, and a
     * null result lets a later call try again.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = site$0(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Links cell 0 once through bootstrapInit with a lookup, the name "initializing" and the type
     * (receiver) to Object. A LinkageError is stored and rethrown on later calls, and any
     * throwable from the target is rethrown unchanged by pass.
     */
    private static Object site$0(CursorJoiner$1 receiver) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "initializing", type$1()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Finds InvokeDynamicSupport.bootstrapInit with type$0 and caches it in cell 1; a reflective
     * failure is converted by failure and stored.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = {CursorJoiner$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Holds each linked call site or method handle, or the error met while linking it, one cell per site.
    private static final class Linkage$ {
        /**
         * Two cells: 0 for the call site and 1 for the bootstrap handle, shared by all instances.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first entry for a cell is kept, so concurrent callers all use the same result.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * Throws a stored error on every call instead of linking again.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Accepts only a CallSite whose target type equals the requested type in arguments[2];
         * Errors pass through, and other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Checks that the bootstrap takes a Lookup first and at least two parameters, then
         * converts its result to the class in arguments[2].
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Returns a LinkageError cause as is, or else the LinkageError matching the reflective
         * exception's kind, with its cause attached.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
