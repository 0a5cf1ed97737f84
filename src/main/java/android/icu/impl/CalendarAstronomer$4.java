/*
 * Supplies the moon's equatorial position as a coordinate function for CalendarAstronomer, sending
 * each step through lazily linked call sites rather than direct calls. Construction and eval both
 * invoke a site that Robolectric's InvokeDynamicSupport.bootstrap creates from a handle to a
 * private prefixed body, and $$robo$init obtains __robo_data__ from another site made by
 * bootstrapInit. Everything is resolved on first use and cached in the nested Linkage table of
 * seven cells shared by all instances, so every later call reuses that first result, or its
 * failure.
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

public class CalendarAstronomer$4 implements CalendarAstronomer.CoordFunc, ShadowedObject {
    /**
     * Set once by $$robo$init from the init call site; transient, so Java serialization skips it.
     */
    public transient Object __robo_data__;
    /**
     * Outer astronomer whose getMoonPosition the eval body calls; null after the no-argument
     * constructor.
     */
    CalendarAstronomer this$0;

    /**
     * Does nothing; reached only through the constructor call site, using the handle from
     * constructorHandle.
     */
    private void $$robo$$android_icu_impl_CalendarAstronomer_4$__constructor__(CalendarAstronomer outer) {
    }

    /**
     * Target of the eval call site; it asks the outer astronomer for a fresh position on every
     * call.
     */
    private final CalendarAstronomer.Equatorial $$robo$$android_icu_impl_CalendarAstronomer_4$eval() {
        return this.this$0.getMoonPosition();
    }

    private void __constructor__(CalendarAstronomer outer) {
        $$robo$$android_icu_impl_CalendarAstronomer_4$__constructor__(outer);
    }

    /**
     * Assigning this$0 first means the outer object is set before the init and constructor sites
     * run, and init runs first so __robo_data__ is present for the constructor site.
     */
    CalendarAstronomer$4(CalendarAstronomer outer) {
        this.this$0 = outer;
        $$robo$init();
        linkConstructor(this, outer);
    }

    @Override
    public CalendarAstronomer.Equatorial eval() {
        // Delegates to evalSite, so the value comes from the target the bootstrap installed rather
        // than a direct call of the private body.
        return evalSite(this);
    }

    /**
     * Initializes only __robo_data__; this$0 is left null and the constructor site is skipped.
     */
    public CalendarAstronomer$4() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // With this check a second call leaves the first value in place and skips the init site.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Links the constructor site into cell 0 on first call, or caches the LinkageError that
     * bootstrapping threw, which every later call then rethrows.
     */
    private static void linkConstructor(CalendarAstronomer$4 thisObject, CalendarAstronomer outer) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Arguments line up with bootstrapType: lookup, "__constructor__", expected type,
                // body handle, then the int 0.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), (LinkageError) null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, (Object) null, e);
            }
        }
        // The exact type here, (CalendarAstronomer$4, CalendarAstronomer)void, must equal the
        // target type, which site() verified against constructorType.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(thisObject, outer);
        } catch (Throwable t) {
            // Since pass never returns, the throw only satisfies the compiler; the original
            // throwable propagates as is.
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 1 caches the static bootstrap handle, or a LinkageError that failure() made from a
     * reflective exception.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linked = Linkage.keep(1, null, e2);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE});
    }

    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, new Class[]{CalendarAstronomer$4.class, CalendarAstronomer.class});
    }

    /**
     * Cell 2 caches the private body handle; findSpecial prepends the receiver, so
     * (CalendarAstronomer)void from constructorImplType becomes (CalendarAstronomer$4,
     * CalendarAstronomer)void, matching constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(CalendarAstronomer$4.class, "$$robo$$android_icu_impl_CalendarAstronomer_4$__constructor__", constructorImplType(), CalendarAstronomer$4.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linked = Linkage.keep(2, null, e2);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorImplType() {
        return MethodType.methodType(Void.TYPE, new Class[]{CalendarAstronomer.class});
    }

    /**
     * Mirrors linkConstructor for eval: cell 3 holds the site and cell 4 the body handle it wraps.
     */
    private static CalendarAstronomer.Equatorial evalSite(CalendarAstronomer$4 thisObject) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "eval", evalType(), evalHandle(), 0), (LinkageError) null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, (Object) null, e);
            }
        }
        try {
            // Casting to Equatorial sets the invokeExact type to (CalendarAstronomer$4)Equatorial,
            // as evalType requires; a different cast would throw WrongMethodTypeException.
            return (CalendarAstronomer.Equatorial) ((CallSite) linked.get()).getTarget().invokeExact(thisObject);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType evalType() {
        return MethodType.methodType(CalendarAstronomer.Equatorial.class, new Class[]{CalendarAstronomer$4.class});
    }

    private static MethodHandle evalHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(CalendarAstronomer$4.class, "$$robo$$android_icu_impl_CalendarAstronomer_4$eval", evalImplType(), CalendarAstronomer$4.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linked = Linkage.keep(4, null, e2);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType evalImplType() {
        // Empty parameter list because findSpecial adds the receiver, giving
        // (CalendarAstronomer$4)Equatorial.
        return MethodType.methodType(CalendarAstronomer.Equatorial.class, new Class[0]);
    }

    /**
     * Cell 5 holds the site that yields __robo_data__; its bootstrap receives just the lookup,
     * "initializing" and initType.
     */
    private static Object initSite(CalendarAstronomer$4 thisObject) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), (LinkageError) null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, (Object) null, e);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(thisObject);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Cell 6 keeps bootstrapInit separate from the five-argument bootstrap because its type takes
     * three arguments.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linked = Linkage.keep(6, null, e2);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, new Class[]{CalendarAstronomer$4.class});
    }

    /* Lazily linked call sites and handles, one cell each; a link failure is kept and rethrown on every use. */
    private static final class Linkage {
        /**
         * Index map: 0 constructor site, 1 bootstrap, 2 constructor body, 3 eval site, 4 eval
         * body, 5 init site, 6 init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only an empty slot is written, so racing threads both read back the same winning
            // entry and the other value is dropped.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Returns the cached handle or site, or throws the stored error when the value is null
         * because linking failed.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The bootstrap's result must be a CallSite whose target type equals arguments[2], the
         * expected MethodType. Errors are rethrown unchanged and other throwables become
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
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Returns a LinkageError cause directly; otherwise it maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to the matching error and falls back to
         * IncompatibleClassChangeError.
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
            // Chains the exception's cause, or the exception itself when it has none, so the
            // reflective failure is kept.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /* Rethrows any throwable without declaring it. */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // T is erased, so the cast is not checked and no throws clause is needed.
            throw (T) thrown;
        }
    }
}
