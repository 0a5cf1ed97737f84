/*
 * Runnable that, when run, calls onAnimationStarted on the listener held by the ActivityOptions$1
 * it was built with. Neither the constructor nor run does its work directly: each forwards through
 * a call site that Robolectric's InvokeDynamicSupport.bootstrap links on first use, and that site
 * is given a handle to the private $$robo$$ method holding the body. Construction also calls
 * $$robo$init, which asks a separate bootstrapInit site for the per-instance value kept in
 * __robo_data__. The nested Linkage class caches each handle and call site in one of seven atomic
 * cells, so each is resolved once per class.
 */
package android.app;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ActivityOptions$1$1 implements Runnable, ShadowedObject {

    /**
     * Per-instance value returned by the init call site; transient, so Java serialization leaves
     * it out, and null until $$robo$init fills it.
     */
    public transient Object __robo_data__;
    /**
     * Outer callback whose val$finalListener the run body reads; the public no-argument
     * constructor leaves it null, and the run body would then throw NullPointerException if
     * reached.
     */
    ActivityOptions$1 this$1;

    /**
     * Empty body targeted by the constructor call site; the field assignment happens in the
     * constructor itself, before that site is invoked.
     */
    private void $$robo$$android_app_ActivityOptions_1_1$__constructor__(ActivityOptions$1 callback) {
    }

    /**
     * Body of run, reached through the handle built in runHandle; it dereferences this$1 and the
     * listener without null checks.
     */
    private final void $$robo$$android_app_ActivityOptions_1_1$run() {
        this$1.val$finalListener.onAnimationStarted();
    }

    private void __constructor__(ActivityOptions$1 callback) {
        $$robo$$android_app_ActivityOptions_1_1$__constructor__(callback);
    }

    /**
     * Stores the outer callback before $$robo$init and the constructor site run, so anything their
     * targets reach already sees this$1 set.
     */
    ActivityOptions$1$1(ActivityOptions$1 callback) {
        this$1 = callback;
        $$robo$init();
        constructorSite(this, callback);
    }

    @Override
    public void run() {
        runSite(this);
    }

    /**
     * Builds an instance with no outer callback: only the per-instance data is set up, and no
     * constructor call site runs.
     */
    public ActivityOptions$1$1() {
        $$robo$init();
    }

    /**
     * The null check keeps the first value if this is called more than once.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Cell 0 links lazily, naming the site __constructor__ with type (ActivityOptions$1$1,
     * ActivityOptions$1)void and passing the cell 2 handle plus a trailing 0 to the bootstrap. A
     * linkage failure is stored as well, so later calls rethrow the same error instead of
     * retrying.
     */
    private static void constructorSite(ActivityOptions$1$1 instance, ActivityOptions$1 callback) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact requires the static argument types to match the site type exactly;
        // Linkage.site has already checked the target's type against constructorSiteType.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance, callback);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds a static handle to InvokeDynamicSupport.bootstrap; Linkage.failure turns a
     * reflective lookup failure into the matching LinkageError, which is then cached.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error2) {
                linked = Linkage.keep(1, null, error2);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Lookup, name, type, target handle and int, in the order that Linkage.site passes its
        // arguments.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
    }

    private static MethodType constructorSiteType() {
        return MethodType.methodType(void.class, ActivityOptions$1$1.class, ActivityOptions$1.class);
    }

    /**
     * findSpecial binds the private body non-virtually, and the handle gets the receiver
     * prepended, giving (ActivityOptions$1$1, ActivityOptions$1)void to match the constructor site
     * type.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ActivityOptions$1$1.class, "$$robo$$android_app_ActivityOptions_1_1$__constructor__", constructorHandleType(), ActivityOptions$1$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error2) {
                linked = Linkage.keep(2, null, error2);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorHandleType() {
        return MethodType.methodType(void.class, ActivityOptions$1.class);
    }

    /**
     * Cells 3 and 4 repeat the constructor pair for run: the site type (ActivityOptions$1$1)void
     * equals the no-argument body's handle type once the receiver is prepended.
     */
    private static void runSite(ActivityOptions$1$1 instance) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runSiteType(), runHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType runSiteType() {
        return MethodType.methodType(void.class, ActivityOptions$1$1.class);
    }

    private static MethodHandle runHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ActivityOptions$1$1.class, "$$robo$$android_app_ActivityOptions_1_1$run", runHandleType(), ActivityOptions$1$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error2) {
                linked = Linkage.keep(4, null, error2);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType runHandleType() {
        return MethodType.methodType(void.class);
    }

    /**
     * Cell 5 uses the three-argument bootstrapInit from cell 6, with no target handle, and returns
     * whatever Object the linked target yields for this instance.
     */
    private static Object initSite(ActivityOptions$1$1 instance) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error2) {
                linked = Linkage.keep(6, null, error2);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType initSiteType() {
        return MethodType.methodType(Object.class, ActivityOptions$1$1.class);
    }

    // Lazily linked call sites and method handles, kept once per cell.
    private static final class Linkage {
        /**
         * Indexed 0 to 6 by the cell numbers used above; an empty slot means that entry is not yet
         * linked.
         */
        static final AtomicReferenceArray<Linkage> cells;
        /**
         * keep receives either a result with a null error or a null result with an error, so get
         * can decide by the error alone.
         */
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet installs only the first entry for a cell; a thread that loses a race reads
         * back the winner's entry, so all callers share one call site or one cached error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        /**
         * Rethrows the stored LinkageError on every call, so a failed link fails the same way each
         * time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * arguments[2] is the requested MethodType, because the arguments begin with the lookup
         * and the name; a result that is not a CallSite, or whose target type differs, is
         * rejected. Errors pass through unchanged, and any other throwable is wrapped in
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
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
         * A LinkageError cause is returned as is; otherwise the exception type is mapped, for
         * example NoSuchMethodException to NoSuchMethodError, with IncompatibleClassChangeError as
         * the default.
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
            // The cause is the original cause when there is one, otherwise the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }
        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased, so a checked exception from invokeExact escapes without
            // being declared; callers write throw pass(...) only so the compiler treats the branch
            // as ending.
            throw (T) thrown;
        }
        static {
            // 7 linkage cells.
            cells = new AtomicReferenceArray<Linkage>(7);
        }
    }
}
