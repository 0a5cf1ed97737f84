/*
 * Supplies a TvInputManager to the service registry, and routes each call into its own logic
 * through dynamically linked call sites. The constructor first fills __robo_data__ through
 * $$robo$init and then runs the static __constructor__. createService forwards to
 * invokeCreateService. Each of these paths links a CallSite through an InvokeDynamicSupport
 * bootstrap method and invokes that site's target with exact types. The private $$robo$$ methods
 * hold the real bodies and are handed to the bootstrap as method handles, so the linked target
 * decides what runs. Linkage results, whether successes or errors, are cached per class in
 * CallSiteLinkage.cells and shared by every instance.
 */
package android.app;

import android.media.tv.TvInputManager;

import com.google.errorprone.annotations.DoNotMock;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
        "This class is final. " + "Consider either:\n"
                + "1. Using the real class.\n"
                + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
                + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for"
                + " it")
public class SystemServiceRegistry$59
        extends SystemServiceRegistry.StaticServiceFetcher<TvInputManager>
        implements ShadowedObject {
    /**
     * Empty body that call site 0 reaches through constructorHandle, which looks it up by this
     * exact name with a no-argument void type.
     */
    private void $$robo$$android_app_SystemServiceRegistry_59$__constructor__() {
    }

    /**
     * Body behind call site 3. It asks ServiceManager for the TV input binder, wraps that binder
     * as an ITvInputManager proxy with Stub.asInterface, and builds the manager for the calling
     * process's user id. Renaming it or changing its return type breaks the lookup in
     * createServiceHandle.
     */
    private final android.media.tv.TvInputManager $$robo$$android_app_SystemServiceRegistry_59$createService() {
        android.os.IBinder iBinder = android.os.ServiceManager.getService (
                android.content.Context.TV_INPUT_SERVICE);
        android.media.tv.ITvInputManager service = android.media.tv.ITvInputManager.Stub.asInterface (iBinder);
        return new android.media.tv.TvInputManager (service, android.os.UserHandle.myUserId());
    }

    private void __constructor__() {
        $$robo$$android_app_SystemServiceRegistry_59$__constructor__();
    }

    /**
     * Per-instance value produced by invokeInit and returned by $$robo$getData; transient keeps it
     * out of Java serialization.
     */
    public transient Object __robo_data__;
    /**
     * The order matters: $$robo$init sets __robo_data__ before the linked constructor target first
     * sees this instance.
     */
    SystemServiceRegistry$59() {
        $$robo$init();
        __constructor__(this);
    }
    @Override
    public TvInputManager createService() {
        // Goes through call site 3 instead of calling the body directly, so the result is whatever
        // the linked target returns.
        return invokeCreateService(this);
    }
    @Override
    protected void $$robo$init() {
        // The null check means a stored value is never replaced; if invokeInit returns null, the
        // next call asks again.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
        return;
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }
    private static void __constructor__(final SystemServiceRegistry$59 instance) {
        // Links call site 0 on first use, passing the bootstrap this class's lookup, the name, the
        // type (SystemServiceRegistry$59)void, the handle to the empty body and the int 0. A
        // LinkageError is cached, so every later construction rethrows it.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) linked.get();
            // The statement form of invokeExact matches the void return of constructorType; any
            // Throwable, checked or not, leaves through pass unwrapped.
            site.getTarget().invokeExact(instance);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        // Cell 1 holds the handle to InvokeDynamicSupport.bootstrap, which sites 0 and 3 share. A
        // reflective failure is turned into the matching LinkageError and cached, so get rethrows
        // it on each call.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    private static java.lang.invoke.MethodType bootstrapType() {
        // The parameter list (Lookup, String, MethodType, MethodHandle, int) must match
        // bootstrap's declared signature exactly. Otherwise findStatic throws
        // NoSuchMethodException, which failure turns into NoSuchMethodError.
        Class<?>[] carry = new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, carry);
    }
    private static java.lang.invoke.MethodType constructorType() {
        Class<?>[] carry = new Class<?>[]{SystemServiceRegistry$59.class};
        return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE, carry);
    }
    private static java.lang.invoke.MethodHandle constructorHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial, with this class as both owner and caller, binds the private body
                // without virtual dispatch and prepends the receiver. The result is
                // (SystemServiceRegistry$59)void, the type the site's target is checked against.
                linked = CallSiteLinkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(SystemServiceRegistry$59.class, "$$robo$$android_app_SystemServiceRegistry_59$__constructor__", voidNoArgType(), SystemServiceRegistry$59.class), null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(e));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    private static java.lang.invoke.MethodType voidNoArgType() {
        Class<?>[] carry = new Class<?>[]{};
        return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE, carry);
    }
    private static TvInputManager invokeCreateService(final SystemServiceRegistry$59 instance) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "createService", createServiceSiteType(), createServiceHandle(), 0), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        TvInputManager result;
        try {
            java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) linked.get();
            // The TvInputManager cast is part of invokeExact's call type. Without it the call
            // would be typed to return Object and would fail with WrongMethodTypeException against
            // the (SystemServiceRegistry$59)TvInputManager target.
            result = (TvInputManager) site.getTarget().invokeExact(instance);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
        return result;
    }
    private static java.lang.invoke.MethodType createServiceSiteType() {
        Class<?>[] carry = new Class<?>[]{SystemServiceRegistry$59.class};
        return java.lang.invoke.MethodType.methodType(TvInputManager.class, carry);
    }
    private static java.lang.invoke.MethodHandle createServiceHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(SystemServiceRegistry$59.class, "$$robo$$android_app_SystemServiceRegistry_59$createService", createServiceType(), SystemServiceRegistry$59.class), null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteLinkage.keep(4, null, CallSiteLinkage.failure(e));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    private static java.lang.invoke.MethodType createServiceType() {
        Class<?>[] carry = new Class<?>[]{};
        return java.lang.invoke.MethodType.methodType(TvInputManager.class, carry);
    }
    private static Object invokeInit(final SystemServiceRegistry$59 instance) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                // The init site uses bootstrapInit with only the lookup, the name "initializing"
                // and the type, and passes no handle or int; its target must have the type
                // (SystemServiceRegistry$59)Object.
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapInitHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        Object result;
        try {
            java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) linked.get();
            result = (Object) site.getTarget().invokeExact(instance);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
        return result;
    }
    private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteLinkage.keep(6, null, CallSiteLinkage.failure(e));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    private static java.lang.invoke.MethodType bootstrapInitType() {
        Class<?>[] carry = new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, carry);
    }
    private static java.lang.invoke.MethodType initSiteType() {
        Class<?>[] carry = new Class<?>[]{SystemServiceRegistry$59.class};
        return java.lang.invoke.MethodType.methodType(Object.class, carry);
    }

    /**
     * Caches one linkage result per slot of cells: slots 0, 3 and 5 hold call sites, 1 and 6 hold
     * bootstrap handles, and 2 and 4 hold body handles. Each entry holds either a value or the
     * LinkageError raised while producing it.
     */
    private static final class CallSiteLinkage {

        /**
         * The length of 7 covers slots 0 to 6 exactly, so a new slot needs a larger array.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet lets only the first entry per slot win. A thread that lost a race gets
            // the stored entry back, so all callers share one call site and one outcome.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached failure is thrown again on every use, so a slot that failed to link keeps
            // failing and never retries.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... carry) {
            try {
                // carry[2] is the caller's MethodType; a result that is not a CallSite, or whose
                // target has another type, is rejected. Errors pass through unchanged, and any
                // other throwable is wrapped in BootstrapMethodError.
                Object site = bootstrap.invokeWithArguments(carry);
                if (!(site instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                } else if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(carry[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                } else {
                    return site;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... carry) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return java.lang.invoke.MethodHandles.identity((Class<?>) carry[2]).invoke(bootstrap.invokeWithArguments(carry));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            // A LinkageError cause is returned as is. Otherwise the default
            // IncompatibleClassChangeError is replaced by type: NoSuchMethodException with no
            // cause gives NoSuchMethodError, whose cause is that exception.
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
                if (failure instanceof IllegalAccessException) {
                    error = new IllegalAccessError(failure.getMessage());
                }

                if (failure instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(failure.getMessage());
                }

                if (failure instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(failure.getMessage());
                }

                error.initCause(failure.getCause() == null ? failure : failure.getCause());
                return error;
            }
        }

        /**
         * The unchecked cast to T lets any Throwable, including checked ones from invokeExact, be
         * rethrown without wrapping. The RuntimeException return type lets callers write throw
         * pass(e).
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
