/*
 * Supplies a function object whose eval returns the enclosing CalendarAstronomer's sun longitude,
 * but sends per-instance data setup, construction and each eval call through call sites built by
 * Robolectric's InvokeDynamicSupport bootstrap methods instead of running its own bodies directly.
 * Each route links its call site lazily on first use and stores it, or the LinkageError met while
 * linking, in one of seven shared slots of the nested Linkage cache, so later calls reuse that
 * outcome. The bootstrap is handed a handle to a private method that holds the real body. The
 * one-argument constructor sets the enclosing reference, then fills the data, then runs the
 * constructor call site, in that order.
 */
package android.icu.impl;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class CalendarAstronomer$1 implements CalendarAstronomer.AngleFunc, ShadowedObject
{
	/**
	 * Enclosing astronomer that eval reads; only the one-argument constructor assigns it, so it
	 * stays null after the public no-argument one.
	 */
	CalendarAstronomer this$0;

    /**
     * Per-instance data returned by the initializing call site; transient, so Java serialization
     * skips it.
     */
    public transient Object __robo_data__;

    @Override
    public Object $$robo$getData()
    {
        return __robo_data__;
    }

    protected void $$robo$init()
    {
        // Fills the data only once, so a repeated call keeps the first value.
        if (__robo_data__ == null)
        {
            __robo_data__ = initData(this);
        }
    }

    private static Object initData(CalendarAstronomer$1 instance) {
        // Slot 5 holds the initializing call site and slot 6 holds its bootstrap handle.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                // Only lookup, name and type are passed, matching the three-parameter
                // bootstrapInit signature from initBootstrapType.
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()),
                        null);
            } catch (LinkageError error) {
                // A failed link is cached as well, so every later construction rethrows the same
                // error instead of retrying.
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            // The (Object) cast gives the call the exact type (CalendarAstronomer$1)Object that
            // initType declares; invokeExact rejects any other.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A lookup failure such as NoSuchMethodException is mapped to the matching
                // LinkageError so it fits the cache.
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        Class<?>[] parameters = {CalendarAstronomer$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    public CalendarAstronomer$1()
    {
        $$robo$init();
    }

    CalendarAstronomer$1(CalendarAstronomer astronomer)
    {
        // Stored before any call site runs, so a target that reaches eval already sees the
        // astronomer.
        this$0 = astronomer;
        $$robo$init();
        // Runs after the data setup, so the constructor call site finds __robo_data__ already
        // assigned.
        linkConstructor(this, astronomer);
    }

    private static void linkConstructor(CalendarAstronomer$1 instance, CalendarAstronomer astronomer) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, astronomer);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {CalendarAstronomer$1.class, CalendarAstronomer.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as caller binds the private body without virtual
                // dispatch and prepends the receiver, turning (CalendarAstronomer)void into
                // (CalendarAstronomer$1, CalendarAstronomer)void, the same as constructorType.
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(CalendarAstronomer$1.class,
                        "$$robo$$android_icu_impl_CalendarAstronomer_1$__constructor__", constructorSpecialType(),
                        CalendarAstronomer$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorSpecialType() {
        Class<?>[] parameters = {CalendarAstronomer.class};
        return MethodType.methodType(void.class, parameters);
    }

    private void $$robo$$android_icu_impl_CalendarAstronomer_1$__constructor__(CalendarAstronomer astronomer)
    {
    }

    private void __constructor__(CalendarAstronomer astronomer)
    {
        $$robo$$android_icu_impl_CalendarAstronomer_1$__constructor__(astronomer);
    }

    @Override
    public double eval()
    {
        // Every eval goes through the slot 3 call site rather than straight to getSunLongitude.
        return callEval(this);
    }

    private static double callEval(CalendarAstronomer$1 instance) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "eval", evalType(), evalHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            // The (double) cast fixes the return type so the exact call matches evalType,
            // (CalendarAstronomer$1)double.
            return (double) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // One handle shared by the constructor and eval sites; its five parameters are
                // listed in bootstrapType.
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType evalType() {
        Class<?>[] parameters = {CalendarAstronomer$1.class};
        return MethodType.methodType(double.class, parameters);
    }

    private static MethodHandle evalHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(CalendarAstronomer$1.class, "$$robo$$android_icu_impl_CalendarAstronomer_1$eval",
                        evalSpecialType(), CalendarAstronomer$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType evalSpecialType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(double.class, parameters);
    }

    private final double $$robo$$android_icu_impl_CalendarAstronomer_1$eval()
    {
        // The actual angle: the enclosing astronomer's current sun longitude.
        return this$0.getSunLongitude();
    }

    // Caches, per slot, either a linked value or the error raised while linking it.
    private static final class Linkage
    {
        /**
         * Slots 0 to 6, one per linked value; a null slot means not yet linked.
         */
        static final AtomicReferenceArray<Linkage> cells;

        final Object value;

        /**
         * Non-null only when linking failed, in which case value is null.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error)
        {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int key, Object value, LinkageError error) {
            // compareAndSet stores only into an empty slot, so when two threads link at once the
            // first store wins and both return that same entry.
            cells.compareAndSet(key, null, new Linkage(value, error));
            return cells.get(key);
        }

        Object get()
        {
            // A cached failure is thrown again on every use, for example on each eval once its
            // link has failed.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args are lookup, name, call type and any extra bootstrap arguments, so args[2]
                // is the expected MethodType.
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                // A target whose type differs, say (CalendarAstronomer$1)Object where
                // (CalendarAstronomer$1)double was wanted, is rejected here before invokeExact is
                // tried.
                if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2])
                    .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static LinkageError failure(ReflectiveOperationException original) {
            // A LinkageError already carried as the cause is reused unchanged.
            if (original.getCause() instanceof LinkageError) return (LinkageError) original.getCause();
            LinkageError e = new IncompatibleClassChangeError(original.getMessage());
            if (original instanceof IllegalAccessException) e = new IllegalAccessError(original.getMessage());
            if (original instanceof NoSuchMethodException) e = new NoSuchMethodError(original.getMessage());
            if (original instanceof NoSuchFieldException) e = new NoSuchFieldError(original.getMessage());
            // Example: a NoSuchMethodException without a cause becomes a NoSuchMethodError whose
            // cause is that exception; other reflective exceptions fall back to
            // IncompatibleClassChangeError.
            e.initCause(original.getCause() != null ? original.getCause() : original);
            return e;
        }

        // Rethrows any throwable unchanged, checked or not.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            // The cast to T is not checked at run time, so the throwable leaves unchanged; the
            // RuntimeException return type only lets callers write throw pass(t) and is never
            // produced.
            throw (T) cause;
        }

        static {
            // Seven cells cover slots 0 through 6; all start null.
            cells = new AtomicReferenceArray<>(7);
        }
    }
}
