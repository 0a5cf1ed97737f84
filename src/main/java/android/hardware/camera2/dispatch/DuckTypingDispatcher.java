/*
 * DuckTypingDispatcher forwards each dispatched Method call to a target by method name, routing
 * both its constructor body and dispatch through call sites linked on first use. The public
 * constructor and dispatch call static helpers that get a CallSite from
 * InvokeDynamicSupport.bootstrap, whose target is a special handle onto a private body method,
 * then invoke it exactly. Handles, sites and linkage failures are cached in a seven-slot static
 * array shared by all instances and threads, and the first result stored in a slot is kept.
 * Per-instance data from InvokeDynamicSupport.bootstrapInit is created by $$robo$init before the
 * constructor body runs.
 */
package android.hardware.camera2.dispatch;

import com.android.internal.util.Preconditions;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Implements dispatchable by dispatching inherently to method name.
 *
 * <p>It is a form of duck-typing, since no type-checking occurs.</p>
 */
public class DuckTypingDispatcher<TFrom, T> implements Dispatchable<TFrom>, ShadowedObject {

    /**
     * Set only by the two-argument constructor path; dispatch hands it each call's method name and
     * arguments.
     */
    private MethodNameInvoker<T> mDuck;

    /**
     * Create a new duck-typing dispatcher that invokes everything on target by method name
     * matching.
     *
     * @param target All methods will be invoked on this target.
     * @param targetClass The class of the target.
     */
    public DuckTypingDispatcher(Dispatchable<T> target, Class<T> targetClass) {
        // Per-instance data is set up before the linked constructor body runs, so init comes
        // first.
        $$robo$init();
        bootstrapConstructor(this, target, targetClass);
    }

    @Override
    public Object dispatch(Method method, Object[] args) {
        // Goes through the call site in cell 3 rather than calling the private body directly, so
        // whatever target the bootstrap installs decides what runs; the first call also links
        // cells 1 and 4.
        return dispatchSite(this, method, args);
    }

    private final Object $$robo$$android_hardware_camera2_dispatch_DuckTypingDispatcher$dispatch(Method method, Object[] args) {
        // Only the method's name is passed on, so methods sharing a name are not told apart at
        // this point.
        return mDuck.invoke(method.getName(), args);
    }

    private void __constructor__(Dispatchable<T> target, Class<T> targetClass) {
        $$robo$$android_hardware_camera2_dispatch_DuckTypingDispatcher$__constructor__(target, targetClass);
    }

    private void $$robo$$android_hardware_camera2_dispatch_DuckTypingDispatcher$__constructor__(Dispatchable<T> target, Class<T> targetClass) {
        // targetClass is checked first, so when both arguments are null the message names
        // targetClass.
        Preconditions.checkNotNull(targetClass, "targetClass must not be null");
        Preconditions.checkNotNull(target, "target must not be null");

        mDuck = new MethodNameInvoker<T>(target, targetClass);
    }

    /**
     * Runs only the data setup; no target is given, so mDuck stays null.
     */
    public DuckTypingDispatcher() {
        $$robo$init();
    }

    /**
     * transient keeps this data out of Java serialization.
     */
    public transient java.lang.Object __robo_data__;
    protected void $$robo$init() {
        // The null check makes repeated calls harmless, so the data is created once per instance.
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Cell 0 caches the constructor call site, built on first use from the bootstrap handle in
     * cell 1 and the body handle in cell 2; a LinkageError is stored so later constructions
     * rethrow it without relinking.
     */
    private static void bootstrapConstructor(DuckTypingDispatcher self, Dispatchable target, Class targetClass) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(getBootstrap(), MethodHandles.lookup(), "__constructor__", constructorType(),
                                constructorHandle(), 0),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, target, targetClass);
        } catch (Throwable throwable) {
            // pass rethrows any throwable, checked ones included, unchanged to the caller.
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 1 holds the handle to InvokeDynamicSupport.bootstrap, shared by the constructor and
     * dispatch sites.
     */
    private static MethodHandle getBootstrap() {
        Linkage linked = Linkage.cells.get(1);
                    if (linked == null) {
                        try {
                            linked = Linkage.keep(1,
                                MethodHandles.lookup().findStatic(
                                    InvokeDynamicSupport.class,
                                    "bootstrap",
                                    bootstrapType()),
                                null);
                        } catch (ReflectiveOperationException e) {
                            // The reflective exception is turned into the matching LinkageError so
                            // that get can rethrow the cached failure.
                            linked = Linkage.keep(1, null, Linkage.failure(e));
                        } catch (LinkageError e) {
                            linked = Linkage.keep(1, null, e);
                        }
                    }
        return (MethodHandle) linked.get();

    }

    /**
     * Five parameters: lookup, name, type, then the body handle and an int; the callers pass their
     * handle and 0 as the last two.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[] {
                    MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class
                };
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
                    Class<?>[] parameters = new Class<?>[] {
                            DuckTypingDispatcher.class, Dispatchable.class, Class.class
                        };
                    return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with this class as special caller binds the private body without virtual lookup
     * and prepends a receiver, so (Dispatchable, Class)void becomes (DuckTypingDispatcher,
     * Dispatchable, Class)void, equal to constructorType().
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
                            if (linked == null) {
                                try {
                                    linked = Linkage.keep(2,
                                        MethodHandles.lookup()
                                        .findSpecial(
                                            DuckTypingDispatcher.class,
                                            "$$robo$$android_hardware_camera2_dispatch_DuckTypingDispatcher$__constructor__",
                                            constructorTargetType(),
                                            DuckTypingDispatcher.class),
                                        null);
                                } catch (ReflectiveOperationException e) {
                                    linked = Linkage.keep(2, null, Linkage.failure(e));
                                } catch (LinkageError e) {
                                    linked = Linkage.keep(2, null, e);
                                }
                            }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorTargetType() {
                                Class<?>[] parameters = new Class<?>[] {
                                        Dispatchable.class, Class.class
                                    };
                                return MethodType.methodType(void.class, parameters);
    }

    /**
     * Same pattern as the constructor: cell 3 caches the dispatch site and cell 4 the body handle
     * it targets.
     */
    private static Object dispatchSite(DuckTypingDispatcher self, Method method, Object[] args) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(getBootstrap(), MethodHandles.lookup(), "dispatch", dispatchType(),
                                dispatchHandle(), 0),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            // The (Object) cast fixes the return type at Object, since invokeExact also matches
            // the return type.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self, method, args);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType dispatchType() {
        Class<?>[] parameters = new Class<?>[] {
                    DuckTypingDispatcher.class, Method.class, Object[].class
                };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The bound handle gains a leading receiver, turning (Method, Object[])Object into
     * dispatchType().
     */
    private static MethodHandle dispatchHandle() {
        Linkage linked = Linkage.cells.get(4);
                        if (linked == null) {
                            try {
                                linked = Linkage.keep(4,
                                    MethodHandles.lookup()
                                    .findSpecial(
                                        DuckTypingDispatcher.class,
                                        "$$robo$$android_hardware_camera2_dispatch_DuckTypingDispatcher$dispatch",
                                        dispatchTargetType(),
                                        DuckTypingDispatcher.class),
                                    null);
                            } catch (ReflectiveOperationException e) {
                                linked = Linkage.keep(4, null, Linkage.failure(e));
                            } catch (LinkageError e) {
                                linked = Linkage.keep(4, null, e);
                            }
                        }
        return (MethodHandle) linked.get();
    }

    private static MethodType dispatchTargetType() {
                            Class<?>[] parameters = new Class<?>[] {
                                    Method.class, Object[].class
                                };
                            return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cell 5's site comes from bootstrapInit with only lookup, the name "initializing" and the
     * type (DuckTypingDispatcher)Object, with no body handle.
     */
    private static Object initSite(DuckTypingDispatcher self) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()),
                        null);
            } catch (LinkageError e) {
                linked = Linkage.keep(5, null, e);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(6);
                        if (linked == null) {
                            try {
                                linked = Linkage.keep(6,
                                    MethodHandles.lookup().findStatic(
                                        InvokeDynamicSupport.class,
                                        "bootstrapInit",
                                        bootstrapInitType()),
                                    null);
                            } catch (ReflectiveOperationException e) {
                                linked = Linkage.keep(6, null, Linkage.failure(e));
                            } catch (LinkageError e) {
                                linked = Linkage.keep(6, null, e);
                            }
                        }
        return (MethodHandle) linked.get();
    }

    /**
     * Three parameters only, unlike bootstrapType, since the init site passes no handle or int.
     */
    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = new Class<?>[] {
                    MethodHandles.Lookup.class, String.class, MethodType.class
                };
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
                    Class<?>[] parameters = new Class<?>[] {
                            DuckTypingDispatcher.class
                        };
                    return MethodType.methodType(Object.class, parameters);
    }

    /**
     * A linkage site that can be atomically shared between instances and threads.
     */
    private static final class Linkage {

        /**
                 * Rethrows the given throwable without declaring it.
                 */
                static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
                    // The cast to the erased T is not checked, so the throwable leaves as is; the
                    // declared RuntimeException return lets callers write throw Linkage.pass(...)
                    // although it never returns.
                    throw (T) thrown;
                }

        static Object constant(MethodHandle bootstrap, Object... args) {
                            try {
                                if (bootstrap.type().parameterCount() < 2
                                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                                    throw new BootstrapMethodError();
                                }
                                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                            } catch (Error error) {
                                throw error;
                            } catch (Throwable thrown) {
                                throw new BootstrapMethodError(thrown);
                            }
                        }

        /**
         * One slot per linkage: 0 constructor site, 1 bootstrap handle, 2 constructor body handle,
         * 3 dispatch site, 4 dispatch body handle, 5 init site, 6 init bootstrap handle; a slot
         * stays null until first use.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

        static LinkageError failure(ReflectiveOperationException exception) {

                                // A cause that is already a LinkageError is returned as is.
                                if (exception.getCause() instanceof LinkageError) {
                                    return (LinkageError) exception.getCause();
                                }
                                LinkageError failure = new IncompatibleClassChangeError(exception.getMessage());
                                // The checks run in order and each may replace the default, so a
                                // NoSuchMethodException becomes NoSuchMethodError, while any other
                                // reflective exception stays an IncompatibleClassChangeError.
                                failure = exception instanceof IllegalAccessException ? new IllegalAccessError(exception.getMessage()) : failure;
                                failure = exception instanceof NoSuchMethodException ? new NoSuchMethodError(exception.getMessage()) : failure;
                                failure = exception instanceof NoSuchFieldException ? new NoSuchFieldError(exception.getMessage()) : failure;
                                // The cause is the original cause when there is one, else the
                                // exception itself.
                                failure.initCause(exception.getCause() != null ? exception.getCause() : exception);
                                return failure;
                            }

        final Object value;

        /**
         * Every keep call in this class passes either a value with a null error or a null value
         * with an error.
         */
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                // args[2] is the MethodType the caller passed; for dispatch that is
                // (DuckTypingDispatcher, Method, Object[])Object, and a site whose target type
                // differs is rejected.
                if (!(site instanceof CallSite) || !((CallSite) site).getTarget().type().equals(args[2])) {
                    // Neither exception is an Error, so the catch below wraps it in
                    // BootstrapMethodError.
                    throw ((site instanceof CallSite) ? new WrongMethodTypeException() : new ClassCastException());
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        final LinkageError error;

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet against null keeps only the first entry; a thread that loses the race
            // drops its own and returns the winner's, so all threads share one site per slot.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {

                                // A cached failure is thrown on every get, so a failed link is
                                // never retried.
                                if (error != null) {
                                    throw error;
                                }
                                return value;

        }
    }
}
