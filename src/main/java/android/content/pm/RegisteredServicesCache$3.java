/*
 * Receives a broadcast, reads the user handle extra from the intent and tells the owning cache
 * that this user was removed. The cache-taking constructor, onReceive and the per-instance init do
 * not run their logic directly. Each calls a static *Site helper that binds a CallSite through a
 * bootstrap method in InvokeDynamicSupport on first use and then invokes its target. For the
 * constructor and onReceive, that target is a handle to the matching private $$robo$$ method.
 * Bound sites, handles and linkage failures are cached in the shared Linkage.cells array, one slot
 * per item, and every instance reuses them.
 */
package android.content.pm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class RegisteredServicesCache$3 extends BroadcastReceiver implements ShadowedObject {

    /**
     * Per-instance value produced by the init call site and stored at most once by $$robo$init;
     * being transient, Java serialization skips it.
     */
    public transient java.lang.Object __robo_data__;

    /**
     * Cache that receives user-removal notices; the one-argument constructor sets it before any
     * call site runs.
     */
    RegisteredServicesCache owner;

    // The outer reference is assigned in the constructor itself, so the original body is empty.
    private void $$robo$$android_content_pm_RegisteredServicesCache_3$__constructor__(RegisteredServicesCache cache) {
    }

    /**
     * Target of the onReceive call site, reached through onReceiveHandle; holds the receiver's
     * actual logic.
     */
    private final void $$robo$$android_content_pm_RegisteredServicesCache_3$onReceive(final Context context, final Intent intent) {
        // If the user-handle extra is absent, -1 is passed to onUserRemoved unchanged.
        final int userId = intent.getIntExtra("android.intent.extra.user_handle", -1);
        owner.onUserRemoved(userId);
    }

    private void __constructor__(RegisteredServicesCache cache) {
        $$robo$$android_content_pm_RegisteredServicesCache_3$__constructor__(cache);
    }

    /**
     * Order matters: owner is stored first, then per-instance data is initialized, then the
     * constructor call site runs, so both later steps run with owner already set.
     */
    RegisteredServicesCache$3(RegisteredServicesCache cache) {
        owner = cache;
        $$robo$init();
        constructorSite(this, cache);
    }

    @java.lang.Override
    public void onReceive(final Context context, final Intent intent) {
        // Every delivery goes through the bound call site rather than calling the private body, so
        // the target chosen at bootstrap decides what runs.
        onReceiveSite(this, context, intent);
    }

    /**
     * Runs only the per-instance init; owner stays null and the constructor call site is not
     * invoked.
     */
    public RegisteredServicesCache$3() {
        $$robo$init();
    }

    @java.lang.Override
    protected void $$robo$init() {
        // The null check makes init idempotent: a second call keeps the value already stored.
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    @java.lang.Override
    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Binds the constructor call site on first use (slot 0) and invokes it with the new instance
     * and the cache.
     */
    private static void constructorSite(RegisteredServicesCache$3 instance, RegisteredServicesCache cache) {
        // ---- Callsite hidden state ----
        Linkage link = Linkage.cells.get(0);
        // ---- Bootstrap and bind ----
        if (link == null) {
            try {
                // The bootstrap receives the lookup, name, expected type, target handle and an
                // int; Linkage.site rejects a result that is not a CallSite or whose target type
                // differs from constructorType().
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
            ((CallSite) link.get()).getTarget().invokeExact(instance, cache);
        } catch (Throwable err) {
            // invokeExact needs argument types exactly matching constructorType(); whatever the
            // target throws, checked or not, is rethrown unwrapped.
            throw Linkage.pass(err);
        }
    }
    /**
     * Looks up InvokeDynamicSupport.bootstrap once, caches it in slot 1, and shares it between the
     * constructor and onReceive sites.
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
                // Reflective failures are mapped to the matching LinkageError before caching, so
                // get() only ever throws LinkageErrors.
                link = Linkage.keep(1, null, Linkage.failure(err));
            } catch (LinkageError err) {
                link = Linkage.keep(1, null, err);
            }
        }
        // Throws the cached error if the lookup failed.
        return (MethodHandle) link.get();
    }
    private static MethodType bootstrapType() {
        // Must match the signature of InvokeDynamicSupport.bootstrap; otherwise findStatic raises
        // NoSuchMethodException, mapped to NoSuchMethodError.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
    }
    private static MethodType constructorType() {
        // Call-site type: the receiver first, followed by the constructor's argument.
        return MethodType.methodType(void.class, RegisteredServicesCache$3.class, RegisteredServicesCache.class);
    }
    /**
     * findSpecial with this class as caller yields a non-virtual handle to the private constructor
     * body; prepending the receiver to superConstructorType() gives exactly constructorType().
     * Cached in slot 2.
     */
    private static MethodHandle constructorHandle() {
        Linkage link = Linkage.cells.get(2);
        if (link == null) {
            try {
                link = Linkage.keep(2, MethodHandles.lookup().findSpecial(
                    RegisteredServicesCache$3.class,
                    "$$robo$$android_content_pm_RegisteredServicesCache_3$__constructor__",
                    superConstructorType(),
                    RegisteredServicesCache$3.class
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
        // Excludes the receiver, which findSpecial adds.
        return MethodType.methodType(void.class, RegisteredServicesCache.class);
    }
    /**
     * Same bind-then-invoke pattern as constructorSite, using slot 3 for the site and slot 4 for
     * its target; a cached LinkageError makes every later delivery rethrow it.
     */
    private static void onReceiveSite(RegisteredServicesCache$3 instance, Context context, Intent intent) {
        // ---- Callsite hidden state ----
        Linkage link = Linkage.cells.get(3);
        // ---- Bootstrap and bind ----
        if (link == null) {
            try {
                link = Linkage.keep(3, Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "onReceive",
                    onReceiveType(),
                    onReceiveHandle(),
                    0
                ), null);
            } catch (LinkageError err) {
                link = Linkage.keep(3, null, err);
            }
        }
        // ---- Invoke ----
        try {
            ((CallSite) link.get()).getTarget().invokeExact(instance, context, intent);
        } catch (Throwable err) {
            throw Linkage.pass(err);
        }
    }
    private static MethodType onReceiveType() {
        return MethodType.methodType(void.class, RegisteredServicesCache$3.class, Context.class, Intent.class);
    }
    /**
     * Non-virtual handle to the private onReceive body, cached in slot 4; with the receiver
     * prepended its type equals onReceiveType().
     */
    private static MethodHandle onReceiveHandle() {
        Linkage link = Linkage.cells.get(4);
        if (link == null) {
            try {
                link = Linkage.keep(4, MethodHandles.lookup().findSpecial(
                    RegisteredServicesCache$3.class,
                    "$$robo$$android_content_pm_RegisteredServicesCache_3$onReceive",
                    superOnReceiveType(),
                    RegisteredServicesCache$3.class
                ), null);
            } catch (ReflectiveOperationException err) {
                link = Linkage.keep(4, null, Linkage.failure(err));
            } catch (LinkageError err) {
                link = Linkage.keep(4, null, err);
            }
        }
        return (MethodHandle) link.get();
    }
    private static MethodType superOnReceiveType() {
        return MethodType.methodType(void.class, Context.class, Intent.class);
    }
    /**
     * Binds through bootstrapInit, which takes only lookup, name and type, so no target handle or
     * int is passed; the site is cached in slot 5.
     */
    private static java.lang.Object initSite(RegisteredServicesCache$3 instance) {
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
            // The Object cast fixes the return type that invokeExact checks, matching initType().
            return (java.lang.Object) ((CallSite) link.get()).getTarget().invokeExact(instance);
        } catch (Throwable err) {
            throw Linkage.pass(err);
        }
    }
    /**
     * Caches InvokeDynamicSupport.bootstrapInit in slot 6; failures are mapped and cached like the
     * other handles.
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
        return MethodType.methodType(java.lang.Object.class, RegisteredServicesCache$3.class);
    }

    /**
     * One lazily filled, thread-shared cell per linked item; the size 7 must cover every index
     * used above, 0 through 6.
     */
    private static final class Linkage {

        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        /**
         * Callers pass either a value with a null error or a null value with an error.
         */
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first Linkage stored at an index win; reading the cell back
         * makes racing threads use that winner even if their own attempt produced something else.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the cached failure on each call, so a failed link never recovers for the life
         * of the class.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args[2] is the expected MethodType, since callers pass lookup, name, type in that order.
         * Errors pass through unchanged; any other Throwable, including the ClassCastException or
         * WrongMethodTypeException raised here, is wrapped in BootstrapMethodError.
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
         * Maps a reflective failure to a LinkageError; a LinkageError cause is returned as is.
         * Example: a NoSuchMethodException with no cause becomes NoSuchMethodError with its
         * message and itself as cause; an unmatched type becomes IncompatibleClassChangeError.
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
            // Prefer the underlying cause when present so the real reason is linked directly.
            mapped.initCause(err.getCause() == null ? err : err.getCause());
            return mapped;
        }

        /**
         * The cast to T is unchecked under erasure, so checked throwables escape without wrapping;
         * the RuntimeException return type lets callers write throw pass(err) so the compiler sees
         * the path end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable err) throws T {
            throw (T) err;
        }
    }
}
