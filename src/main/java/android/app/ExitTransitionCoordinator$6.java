/*
 * A listener that, once a translucent conversion completes, asks the held
 * ExitTransitionCoordinator to fade out its background unless its mIsCanceled flag is set. The
 * Handler in ExitTransitionCoordinator$5 sets that flag, so a cancel message handled first
 * suppresses the fade. The constructor, onTranslucentConversionComplete and the init hook are not
 * run in place: each is routed through a CallSite linked on first use by Robolectric's
 * InvokeDynamicSupport and invoked with invokeExact. The private static Linkage class keeps each
 * linked site, bootstrap handle or linkage error in one of seven slots shared by all instances.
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

public class ExitTransitionCoordinator$6 implements Activity.TranslucentConversionListener, ShadowedObject {
    /**
     * Read by the completion body for its cancel flag and its fade call; it is set before any call
     * site runs.
     */
    ExitTransitionCoordinator coordinator;

    private void $$robo$$android_app_ExitTransitionCoordinator_6$__constructor__(ExitTransitionCoordinator coordinator) {}

    /**
     * Body reached through cell 3. drawComplete is not consulted; only the coordinator's cancel
     * flag decides whether fadeOutBackground runs. For example, once the $5 handler has set
     * mIsCanceled to true, a completion with drawComplete true does nothing.
     */
    private final void $$robo$$android_app_ExitTransitionCoordinator_6$onTranslucentConversionComplete(boolean drawComplete) {
        if (!coordinator.mIsCanceled) {
            coordinator.fadeOutBackground();
        }
    }

    private void __constructor__(ExitTransitionCoordinator coordinator) { $$robo$$android_app_ExitTransitionCoordinator_6$__constructor__(coordinator); }
    /**
     * Order matters here: coordinator is assigned and __robo_data__ filled before the constructor
     * call site, whose body is empty, is invoked.
     */
    ExitTransitionCoordinator$6(ExitTransitionCoordinator coordinator) { this.coordinator = coordinator; $$robo$init(); bindConstructor(this, coordinator); }
    /**
     * Delegates to the call site so the private body runs through its linked target, with the
     * boolean passed as a primitive.
     */
    public void onTranslucentConversionComplete(boolean drawComplete) { bindTranslucentConversionComplete(this, drawComplete); }

    /**
     * Runs only the init step; it stores no coordinator and invokes no constructor call site.
     */
    public ExitTransitionCoordinator$6() { $$robo$init(); }

    protected void $$robo$init() {
        // bindInit is reached only while no data is stored, so this path calls the init site at
        // most once per instance.
        if (__robo_data__ == null) {
            __robo_data__ = bindInit(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Per-instance data from the init call site, exposed by $$robo$getData. Being transient, it is
     * skipped by Java serialization.
     */
    public transient Object __robo_data__;

    /**
     * Reads cell 0 once into a local. If it is unset, links the "__constructor__" site with the
     * shared bootstrap handle and the private body handle and stores it, or stores the
     * LinkageError from a failed link so that every later call rethrows that same error.
     */
    private static void bindConstructor(ExitTransitionCoordinator$6 recv, ExitTransitionCoordinator coordinator) {
        final Linkage cell = Linkage.cells.get(0);
        Linkage linked = cell;
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(0, null, linkageError);
            }
        }
        // Linkage.site has checked that the site type is (ExitTransitionCoordinator$6,
        // ExitTransitionCoordinator)void, so this exact invocation with those static types
        // matches.
        try {
            ((CallSite) linked.get())
                    .getTarget().invokeExact(recv, coordinator);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>pass(throwable);
        }
    }

    /**
     * Cell 1 caches the handle to InvokeDynamicSupport.bootstrap for both body-carrying sites in
     * this class. Reflective failures are converted by Linkage.failure before they are stored.
     */
    private static MethodHandle bootstrapHandle() {
        final Linkage cell = Linkage.cells.get(1);
        Linkage linked = cell;
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap",
                        bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linked = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linked
                .get();
    }

    /**
     * The parameter list mirrors the five values passed to Linkage.site after the handle: lookup,
     * name, type, body handle and the int 0.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class,
                        MethodType.class, MethodHandle.class, int.class });
    }

    private static MethodType constructorType() {
        return MethodType.methodType(void.class, new Class<?>[] { ExitTransitionCoordinator$6.class, ExitTransitionCoordinator.class
                });
    }

    /**
     * findSpecial binds the private constructor body with the receiver prepended. This turns
     * (ExitTransitionCoordinator)void into (ExitTransitionCoordinator$6,
     * ExitTransitionCoordinator)void, which lines up with constructorType.
     */
    private static MethodHandle constructorHandle() {
        final Linkage cell = Linkage.cells.get(2);
        Linkage linked = cell;
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ExitTransitionCoordinator$6.class,
                        "$$robo$$android_app_ExitTransitionCoordinator_6$__constructor__",
                        constructorImplType(), ExitTransitionCoordinator$6.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linked = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle) linked
                .get();
    }

    private static MethodType constructorImplType() {
        return MethodType.methodType(void.class, new Class<?>[] { ExitTransitionCoordinator.class });
    }

    /**
     * Links cell 3 with the name "onTranslucentConversionComplete" and the type
     * (ExitTransitionCoordinator$6, boolean)void. The argument must stay a primitive boolean here,
     * since invokeExact would reject a Boolean.
     */
    private static void bindTranslucentConversionComplete(ExitTransitionCoordinator$6 recv, boolean drawComplete) {
        final Linkage cell = Linkage.cells.get(3);
        Linkage linked = cell;
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "onTranslucentConversionComplete", translucentConversionCompleteType(),
                        translucentConversionCompleteHandle(), 0), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            ((CallSite) linked.get())
                    .getTarget().invokeExact(recv, drawComplete);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>pass(throwable);
        }
    }

    private static MethodType translucentConversionCompleteType() {
        return MethodType.methodType(void.class, new Class<?>[] { ExitTransitionCoordinator$6.class, boolean.class
                });
    }

    /**
     * Cell 4 holds the body handle. Its impl type (boolean)void gains the receiver as first
     * parameter, matching translucentConversionCompleteType.
     */
    private static MethodHandle translucentConversionCompleteHandle() {
        final Linkage cell = Linkage.cells.get(4);
        Linkage linked = cell;
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ExitTransitionCoordinator$6.class,
                        "$$robo$$android_app_ExitTransitionCoordinator_6$onTranslucentConversionComplete",
                        translucentConversionCompleteImplType(), ExitTransitionCoordinator$6.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linked = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle) linked
                .get();
    }

    private static MethodType translucentConversionCompleteImplType() {
        return MethodType.methodType(void.class, new Class<?>[] { boolean.class });
    }

    /**
     * The init site in cell 5 uses bootstrapInit with only the lookup, name and type, and no body
     * handle. Its result becomes __robo_data__.
     */
    private static Object bindInit(ExitTransitionCoordinator$6 recv) {
        final Linkage cell = Linkage.cells.get(5);
        Linkage linked = cell;
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(),
                        MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            // Casting to Object keeps the invocation's return type identical to initType, which
            // invokeExact requires.
            return (Object)
                    ((CallSite) linked.get())
                    .getTarget().invokeExact(recv);
        } catch (Throwable throwable) {
            throw Linkage.<RuntimeException>pass(throwable);
        }
    }

    /**
     * Cell 6 caches InvokeDynamicSupport.bootstrapInit, whose three-parameter type is given by
     * initBootstrapType.
     */
    private static MethodHandle initBootstrapHandle() {
        final Linkage cell = Linkage.cells.get(6);
        Linkage linked = cell;
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                        initBootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linked = Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(6, null, linkageError);
            }
        }
        return (MethodHandle) linked
                .get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] { MethodHandles.Lookup.class, String.class,
                        MethodType.class });
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, new Class<?>[] { ExitTransitionCoordinator$6.class });
    }

    // One lazily linked cell per call site; a linkage failure is kept and rethrown on each use.
    private static final class Linkage {
        /**
         * Slots 0 to 6 follow the order used by the bind and handle methods above, and the static
         * initializer sizes the array to exactly those seven.
         */
        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet succeeds only on an empty slot, and the slot is read back rather than the
         * new Linkage returned. Threads that race therefore agree on whichever Linkage landed
         * first, success or failure.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
            return Linkage.cells.get(cell);
        }

        /**
         * Returns the linked object or throws the stored LinkageError; the same error instance is
         * thrown on every call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * info[2] is the expected site type. A non-CallSite result or a target of another type is
         * rejected; those exceptions, like any non-Error throwable from the bootstrap, are wrapped
         * in BootstrapMethodError, while Errors propagate unchanged. Either way callers get a
         * LinkageError they can keep.
         */
        static Object site(MethodHandle bootstrap, Object... info) {
            try {
                final Object site = bootstrap.invokeWithArguments(info);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(info[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... info) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type()
                        .parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) info[2])
                        .invoke(bootstrap.invokeWithArguments(info));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a lookup failure to a LinkageError. If it already wraps one, that cause is used
         * directly; otherwise the error type follows the exception, so an IllegalAccessException
         * from findSpecial gives IllegalAccessError, and any unmatched kind gives
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // initCause keeps the underlying cause when there is one, else the exception itself,
            // so the trace of the failed lookup stays reachable.
            error.initCause((exception.getCause() == null) ? exception : exception.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

        static {
            cells = new AtomicReferenceArray<>(7);
        }
    }
}
