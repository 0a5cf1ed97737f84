/*
 * Carries a listener, a service type, a user id and a removed flag, and when run reports that
 * change through the listener's onServiceChanged. The constructor, run and per-instance init each
 * go through a static *Site helper that binds a CallSite via InvokeDynamicSupport on first use and
 * then invokes its target. For the constructor and run, that target is a handle to the private
 * $$robo$$ method holding the real body. Bound objects and linkage failures live in the shared
 * Linkage.cells array, one slot per item; after the first successful store, every instance reuses
 * them.
 */
package android.content.pm;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class RegisteredServicesCache$4 implements Runnable, ShadowedObject {

    /**
     * Per-instance value from the init call site, stored at most once by $$robo$init; transient,
     * so Java serialization skips it.
     */
    public transient java.lang.Object __robo_data__;

    /**
     * The listener, type, userId and isRemoved fields are set by the five-argument constructor and
     * passed unchanged to onServiceChanged on every run.
     */
    RegisteredServicesCacheListener listener;

    Object type;

    int userId;

    boolean isRemoved;

    /**
     * Enclosing cache, stored before any call site runs.
     */
    RegisteredServicesCache owner;

    // The captured values are assigned in the constructor itself, so the original body is empty.
    private void $$robo$$android_content_pm_RegisteredServicesCache_4$__constructor__(RegisteredServicesCache cache, RegisteredServicesCacheListener listener, Object type, int userId, boolean removed) {
    }

    /**
     * Target of the run call site, reached through runHandle; performs the actual notification.
     */
    private final void $$robo$$android_content_pm_RegisteredServicesCache_4$run() {
        listener.onServiceChanged(type, userId, isRemoved);
    }

    private void __constructor__(RegisteredServicesCache cache, RegisteredServicesCacheListener listener, Object type, int userId, boolean removed) {
        $$robo$$android_content_pm_RegisteredServicesCache_4$__constructor__(cache, listener, type, userId, removed);
    }

    /**
     * Fields are assigned first, then per-instance data is initialized, then the constructor call
     * site runs, so both later steps see every captured value already in place.
     */
    RegisteredServicesCache$4(RegisteredServicesCache cache, RegisteredServicesCacheListener listener, Object type, int userId, boolean removed) {
        owner = cache;
        this.listener = listener;
        this.type = type;
        this.userId = userId;
        this.isRemoved = removed;
        $$robo$init();
        // invokeExact requires these argument types to match constructorType() exactly, including
        // primitive int and boolean; boxing either would make the call throw
        // WrongMethodTypeException.
        constructorSite(this, cache, listener, type, userId, removed);
    }

    @java.lang.Override
    public void run() {
        // Each call goes through the bound call site rather than the private body, so the target
        // chosen at bootstrap decides what runs.
        runSite(this);
    }

    /**
     * Leaves all captured fields at their defaults (null, 0, false) and runs only the per-instance
     * init.
     */
    public RegisteredServicesCache$4() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // Makes init idempotent: a second call keeps the value already stored.
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Binds the constructor call site on first use in slot 0; Linkage.site rejects a bootstrap
     * result that is not a CallSite or whose target type differs from constructorType().
     */
    private static void constructorSite(RegisteredServicesCache$4 instance, RegisteredServicesCache cache, RegisteredServicesCacheListener listener, Object type, int userId, boolean removed) {
        // ---- Callsite hidden state ----
        Linkage link = Linkage.cells.get(0);
        // ---- Bootstrap and bind ----
        if (link == null) {
            try {
                link = Linkage.keep(0, Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "__constructor__",
                    constructorType(),
                    constructorHandle(),
                    0
                ), null);
            } catch (LinkageError err) {
                // A binding failure is cached in slot 0, so every later construction rethrows that
                // same LinkageError without retrying.
                link = Linkage.keep(0, null, err);
            }
        }
        // ---- Invoke ----
        try {
            ((CallSite) link.get()).getTarget().invokeExact(instance, cache, listener, type, userId, removed);
        } catch (Throwable err) {
            // Rethrows whatever the target threw, checked or not, without wrapping.
            throw Linkage.pass(err);
        }
    }
    /**
     * Looks up InvokeDynamicSupport.bootstrap once and caches it in slot 1; shared by the
     * constructor and run sites.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage link = Linkage.cells.get(1);
        if (link == null) {
            try {
                link = Linkage.keep(1, MethodHandles.lookup().findStatic(
                    InvokeDynamicSupport.class,
                    "bootstrap",
                    bootstrapType()
                ), null);
            } catch (ReflectiveOperationException err) {
                // Reflective failures become the matching LinkageError before caching, so get()
                // throws only LinkageErrors.
                link = Linkage.keep(1, null, Linkage.failure(err));
            } catch (LinkageError err) {
                link = Linkage.keep(1, null, err);
            }
        }
        return (MethodHandle) link.get();
    }
    private static MethodType bootstrapType() {
        // Must match the signature of InvokeDynamicSupport.bootstrap, or findStatic fails and a
        // NoSuchMethodError is cached.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
    }
    private static MethodType constructorType() {
        // The receiver first, then the five constructor arguments in declaration order.
        return MethodType.methodType(void.class, RegisteredServicesCache$4.class, RegisteredServicesCache.class, RegisteredServicesCacheListener.class, java.lang.Object.class, int.class, boolean.class);
    }
    /**
     * findSpecial with this class as caller gives a non-virtual handle to the private constructor
     * body; prepending the receiver to superConstructorType() yields exactly constructorType().
     * Cached in slot 2.
     */
    private static MethodHandle constructorHandle() {
        Linkage link = Linkage.cells.get(2);
        if (link == null) {
            try {
                link = Linkage.keep(2, MethodHandles.lookup().findSpecial(
                    RegisteredServicesCache$4.class,
                    "$$robo$$android_content_pm_RegisteredServicesCache_4$__constructor__",
                    superConstructorType(),
                    RegisteredServicesCache$4.class
                ), null);
            } catch (ReflectiveOperationException err) {
                link = Linkage.keep(2, null, Linkage.failure(err));
            } catch (LinkageError err) {
                link = Linkage.keep(2, null, err);
            }
        }
        return (MethodHandle) link.get();
    }
    private static MethodType superConstructorType() {
        return MethodType.methodType(void.class, RegisteredServicesCache.class, RegisteredServicesCacheListener.class, java.lang.Object.class, int.class, boolean.class);
    }
    /**
     * Same bind-then-invoke pattern as constructorSite, using slot 3 for the site and slot 4 for
     * its target; a cached failure makes every later run rethrow it.
     */
    private static void runSite(RegisteredServicesCache$4 instance) {
        // ---- Callsite hidden state ----
        Linkage link = Linkage.cells.get(3);
        // ---- Bootstrap and bind ----
        if (link == null) {
            try {
                link = Linkage.keep(3, Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "run",
                    runType(),
                    runHandle(),
                    0
                ), null);
            } catch (LinkageError err) {
                link = Linkage.keep(3, null, err);
            }
        }
        // ---- Invoke ----
        try {
            ((CallSite) link.get()).getTarget().invokeExact(instance);
        } catch (Throwable err) {
            throw Linkage.pass(err);
        }
    }
    private static MethodType runType() {
        return MethodType.methodType(void.class, RegisteredServicesCache$4.class);
    }
    /**
     * Non-virtual handle to the private run body, cached in slot 4.
     */
    private static MethodHandle runHandle() {
        Linkage link = Linkage.cells.get(4);
        if (link == null) {
            try {
                link = Linkage.keep(4, MethodHandles.lookup().findSpecial(
                    RegisteredServicesCache$4.class,
                    "$$robo$$android_content_pm_RegisteredServicesCache_4$run",
                    superRunType(),
                    RegisteredServicesCache$4.class
                ), null);
            } catch (ReflectiveOperationException err) {
                link = Linkage.keep(4, null, Linkage.failure(err));
            } catch (LinkageError err) {
                link = Linkage.keep(4, null, err);
            }
        }
        return (MethodHandle) link.get();
    }
    private static MethodType superRunType() {
        // No parameters; the receiver that findSpecial prepends gives runType().
        return MethodType.methodType(void.class);
    }
    /**
     * Binds through bootstrapInit, which takes only lookup, name and type, so no target handle or
     * int is passed; cached in slot 5.
     */
    private static java.lang.Object initSite(RegisteredServicesCache$4 instance) {
        // ---- Callsite hidden state ----
        Linkage link = Linkage.cells.get(5);
        // ---- Bootstrap and bind ----
        if (link == null) {
            try {
                link = Linkage.keep(5, Linkage.site(
                    bootstrapInitHandle(),
                    MethodHandles.lookup(),
                    "initializing",
                    initType()
                ), null);
            } catch (LinkageError err) {
                link = Linkage.keep(5, null, err);
            }
        }
        // ---- Invoke ----
        try {
            // The Object cast fixes the return type invokeExact checks, matching initType().
            return (java.lang.Object) ((CallSite) link.get()).getTarget().invokeExact(instance);
        } catch (Throwable err) {
            throw Linkage.pass(err);
        }
    }
    /**
     * Caches InvokeDynamicSupport.bootstrapInit in slot 6.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage link = Linkage.cells.get(6);
        if (link == null) {
            try {
                link = Linkage.keep(6, MethodHandles.lookup().findStatic(
                    InvokeDynamicSupport.class,
                    "bootstrapInit",
                    bootstrapInitType()
                ), null);
            } catch (ReflectiveOperationException err) {
                link = Linkage.keep(6, null, Linkage.failure(err));
            } catch (LinkageError err) {
                link = Linkage.keep(6, null, err);
            }
        }
        return (MethodHandle) link.get();
    }
    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }
    private static MethodType initType() {
        return MethodType.methodType(java.lang.Object.class, RegisteredServicesCache$4.class);
    }

    /**
     * Lazily filled, thread-shared cells, one per linked item; the size 7 must cover every index
     * used above, 0 through 6.
     */
    private static final class Linkage {

        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first Linkage stored at an index wins; reading the cell back makes racing
         * threads agree on that winner.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored failure is rethrown on every call, so a failed link stays failed for the life
         * of the class.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args[2] holds the expected MethodType given the lookup, name, type order. Errors
         * propagate as is; any other Throwable, including the checks' own exceptions, is wrapped
         * in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error err) {
                throw err;
            } catch (Throwable err) {
                throw new BootstrapMethodError(err);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                    bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable err) {
                throw new BootstrapMethodError(err);
            }
        }

        /**
         * A LinkageError cause is returned directly. Otherwise, for example, an
         * IllegalAccessException without a cause becomes IllegalAccessError carrying its message,
         * with itself as cause; unmatched types become IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException err) {
            if (err.getCause() instanceof LinkageError) {
                return (LinkageError) err.getCause();
            }
            LinkageError mapped;
            mapped = new IncompatibleClassChangeError(err.getMessage());
            if (err instanceof IllegalAccessException) {
                mapped = new IllegalAccessError(err.getMessage());
            }
            if (err instanceof NoSuchMethodException) {
                mapped = new NoSuchMethodError(err.getMessage());
            }
            if (err instanceof NoSuchFieldException) {
                mapped = new NoSuchFieldError(err.getMessage());
            }
            // Chains the underlying cause when present, otherwise the reflective exception itself.
            mapped.initCause(err.getCause() == null ? err : err.getCause());
            return mapped;
        }

        /**
         * The erased cast lets checked throwables escape unwrapped; the RuntimeException return
         * type lets callers write throw pass(err) so the compiler sees the path end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable err) throws T {
            throw (T) err;
        }
    }
}
