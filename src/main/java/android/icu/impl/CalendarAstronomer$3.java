/*
 * Supplies the moon's age as an angle function for CalendarAstronomer, with every real step routed
 * through lazily linked method-handle call sites instead of direct calls. The constructor and eval
 * each go through a call site that Robolectric's InvokeDynamicSupport.bootstrap builds from a
 * handle to a private prefixed body, while $$robo$init fills __robo_data__ through a separate site
 * from bootstrapInit. Handles and sites are resolved on first use and cached in the seven cells of
 * the nested Linkage table, which all instances share, so later calls reuse the first outcome, a
 * failure included.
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

public class CalendarAstronomer$3 implements CalendarAstronomer.AngleFunc, ShadowedObject {
    /**
     * Filled at most once, by $$robo$init, with whatever the init call site returns; transient
     * keeps it out of Java serialization.
     */
    public transient Object __robo_data__;
    /**
     * Enclosing astronomer read by the eval body; it stays null when the no-argument constructor
     * is used.
     */
    CalendarAstronomer this$0;

    /**
     * Empty body, reached only through the constructor call site via the handle from
     * constructorHandle.
     */
    private void $$robo$$android_icu_impl_CalendarAstronomer_3$__constructor__(CalendarAstronomer outer) {
    }

    /**
     * Reached only through the eval call site; it reads the moon age from the enclosing astronomer
     * on each call, so the result follows that object's current state.
     */
    private final double $$robo$$android_icu_impl_CalendarAstronomer_3$eval() {
        return this.this$0.getMoonAge();
    }

    private void __constructor__(CalendarAstronomer outer) {
        $$robo$$android_icu_impl_CalendarAstronomer_3$__constructor__(outer);
    }

    /**
     * this$0 is set first, so the outer reference exists before either call site runs, and init
     * runs before the constructor site so __robo_data__ is already present then.
     */
    CalendarAstronomer$3(CalendarAstronomer outer) {
        this.this$0 = outer;
        $$robo$init();
        linkConstructor(this, outer);
    }

    @Override
    public double eval() {
        // The returned value is whatever the target that the bootstrap installed produces, not a
        // direct call of the private body.
        return evalSite(this);
    }

    /**
     * Only __robo_data__ is set up here: this$0 stays null and the constructor call site is not
     * run.
     */
    public CalendarAstronomer$3() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check means a repeated call keeps the first value instead of running the init
        // site again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Runs the constructor call site, linking it into cell 0 on first use; a LinkageError from
     * bootstrapping is stored in that cell instead and thrown on every later use.
     */
    private static void linkConstructor(CalendarAstronomer$3 thisObject, CalendarAstronomer outer) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The five bootstrap arguments match bootstrapType: lookup, the name
                // "__constructor__", the expected type, the body handle and the int 0.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), (LinkageError) null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, (Object) null, e);
            }
        }
        // invokeExact demands the exact type (CalendarAstronomer$3, CalendarAstronomer)void, which
        // site() already checked against constructorType.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(thisObject, outer);
        } catch (Throwable t) {
            // pass never returns; the throw keyword only satisfies the compiler, and the target's
            // throwable leaves unchanged.
            throw Linkage.pass(t);
        }
    }

    /**
     * Resolves the static InvokeDynamicSupport.bootstrap once into cell 1; a reflective failure is
     * converted by failure() and cached in its place.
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
        return MethodType.methodType(Void.TYPE, new Class[]{CalendarAstronomer$3.class, CalendarAstronomer.class});
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as caller reaches the private body and prepends the
                // receiver, so constructorImplType's (CalendarAstronomer)void becomes
                // (CalendarAstronomer$3, CalendarAstronomer)void, equal to constructorType.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(CalendarAstronomer$3.class, "$$robo$$android_icu_impl_CalendarAstronomer_3$__constructor__", constructorImplType(), CalendarAstronomer$3.class), null);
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
     * Same pattern as linkConstructor for eval, using cell 3 for the site and cell 4 for the body
     * handle.
     */
    private static double evalSite(CalendarAstronomer$3 thisObject) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "eval", evalType(), evalHandle(), 0), (LinkageError) null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, (Object) null, e);
            }
        }
        try {
            // The double cast fixes the invokeExact type at (CalendarAstronomer$3)double, matching
            // evalType; any other cast would make invokeExact throw WrongMethodTypeException.
            return (double) ((CallSite) linked.get()).getTarget().invokeExact(thisObject);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType evalType() {
        return MethodType.methodType(Double.TYPE, new Class[]{CalendarAstronomer$3.class});
    }

    private static MethodHandle evalHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(CalendarAstronomer$3.class, "$$robo$$android_icu_impl_CalendarAstronomer_3$eval", evalImplType(), CalendarAstronomer$3.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linked = Linkage.keep(4, null, e2);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType evalImplType() {
        return MethodType.methodType(Double.TYPE, new Class[0]);
    }

    /**
     * Produces the __robo_data__ value through a site cached in cell 5; its bootstrap gets only
     * the lookup, the name "initializing" and initType, with no body handle.
     */
    private static Object initSite(CalendarAstronomer$3 thisObject) {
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

    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                // Kept apart from bootstrapHandle in cell 6 because this bootstrap takes three
                // arguments, not five.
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
        return MethodType.methodType(Object.class, new Class[]{CalendarAstronomer$3.class});
    }

    /* Lazily linked call sites and handles, one cell each; a link failure is kept and rethrown on every use. */
    private static final class Linkage {
        /**
         * Slots 0 to 6: constructor site, bootstrap, constructor body, eval site, eval body, init
         * site, init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only into an empty slot, so when two threads link at once both
            // get back the entry that won.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A failed entry has a null value, so it throws its stored error instead of returning.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is always the expected MethodType; a result that is not a CallSite, or
         * whose target type differs, is rejected. Errors pass through and any other throwable is
         * wrapped in BootstrapMethodError.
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
         * A LinkageError cause is returned as is; otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their matching errors, and any
         * other exception to IncompatibleClassChangeError.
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
            // The cause is the exception's own cause when present, else the exception itself, so
            // the lookup failure stays in the stack trace.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /* Rethrows any throwable without declaring it. */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased, so nothing is checked at run time and the compiler needs no
            // throws clause.
            throw (T) thrown;
        }
    }
}
