/*
 * Pairs a start Date with a DateRule in two public fields, set through the two-argument
 * constructor. Construction first fills per-instance data through an "initializing" call site. It
 * then runs the private constructor body through a second call site, which Robolectric's
 * InvokeDynamicSupport.bootstrap links once, with the result cached in Linkage$.cells. The
 * no-argument constructor sets up only the per-instance data and leaves both fields null.
 */
package android.icu.util;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class Range implements ShadowedObject {
    public transient Object __robo_data__;
    /**
     * Assigned as given by the constructor body, null included, and left null by the no-argument
     * constructor.
     */
    public Date start;
    public DateRule rule;

    /**
     * Plain field assignment, reached through the cell 0 call site rather than called directly by
     * the public constructor.
     */
    private void $$robo$$android_icu_util_Range$__constructor__(Date start, DateRule rule) {
        this.start = start;
        this.rule  = rule;
    }

    private void __constructor__(Date start, DateRule rule) {
        $$robo$$android_icu_util_Range$__constructor__(start, rule);
    }

    public Range(Date start, DateRule rule) {
        // Runs before the body, so __robo_data__ is in place before start and rule are assigned.
        $$robo$init();
        site$0(this, start, rule);
    }

    public Range() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null guard makes setup run at most once per instance even if called again.
        if (__robo_data__ == null) {
            __robo_data__ = site$1(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    // Each call site is linked once through Robolectric's bootstrap and cached in Linkage$.cells.
    private static void site$0(Range self, Date start, DateRule rule) {
        // Cell 0 caches the constructor call site or its LinkageError; only the first construction
        // links.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // Bootstrap arguments: lookup, the name "__constructor__", the site type with
                // Range as leading parameter, the private body handle and an int 0.
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, start, rule);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$0() {
        // Cell 1 holds the handle to InvokeDynamicSupport.bootstrap, resolved once, with any
        // resolution failure rethrown from the cache.
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = {Range.class, Date.class, DateRule.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle handle$1() {
        // findSpecial bound to Range yields a direct handle to the private body; its type is
        // type$2 with the receiver prepended, which is exactly type$1.
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(Range.class, "$$robo$$android_icu_util_Range$__constructor__", type$2(),
                        Range.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$2() {
        Class<?>[] parameters = {Date.class, DateRule.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static Object site$1(Range self) {
        // Cells 3 and 4 link the "initializing" site through bootstrapInit, which takes only a
        // lookup, a name and a type; the object it returns becomes __robo_data__.
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(handle$2(), MethodHandles.lookup(), "initializing", type$4()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$2() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$3()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$3() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$4() {
        Class<?>[] parameters = {Range.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Link results for this class alone: five cells, one per site$ or handle$ method.
     */
    private static final class Linkage$ {
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // The first writer wins through compareAndSet, and losing threads read back the
            // winner, so every thread uses one entry per cell.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown on every use instead of the link being retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Accepts the bootstrap's result only as a CallSite whose target type equals arguments[2].
         * Failures of these checks, like any non-Error throwable, come out wrapped in
         * BootstrapMethodError.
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is reused directly. Otherwise IllegalAccessException,
            // NoSuchMethodException and NoSuchFieldException map to IllegalAccessError,
            // NoSuchMethodError and NoSuchFieldError, and anything else maps to
            // IncompatibleClassChangeError. The cause attached is the exception's own cause, or
            // the exception itself when it has none.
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

        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The erased generic cast lets checked exceptions through without declaring them; the
            // method never returns normally.
            throw (T) thrown;
        }
    }
}
