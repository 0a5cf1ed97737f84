/*
 * Supplies the fetcher whose createService yields a BatteryManager without any context argument,
 * but no member body is called directly. The constructor and createService go through call sites
 * built on first use by InvokeDynamicSupport.bootstrap, which is given a name, the expected site
 * type and a findSpecial handle to the matching private body. The constructor fills __robo_data__
 * through the separate "initializing" site before running its own site. Every lookup result is
 * stored once in a shared static slot array, and so is any LinkageError. Later calls from any
 * instance therefore reuse the same site or rethrow the same error.
 */
package android.app;

import android.os.BatteryManager;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Extends StaticServiceFetcher typed to BatteryManager and implements ShadowedObject, whose
 * $$robo$getData hands out the per-instance __robo_data__.
 */
@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SystemServiceRegistry$15 extends SystemServiceRegistry.StaticServiceFetcher<android.os.BatteryManager> implements ShadowedObject {
    /**
     * $$robo$init runs before invokeConstructor, so __robo_data__ is already set when the
     * constructor site's target runs.
     */
    SystemServiceRegistry$15() { $$robo$init();
        invokeConstructor(this);
    }

    /**
     * The result is whatever the slot-3 call site's target returns, and that target was produced
     * by the bootstrap from the handle to the private body below.
     */
    @Override
    public android.os.BatteryManager createService() {
        return invokeCreateService(this);
    }

    /**
     * Holds the value returned by the init site and stays null until $$robo$init runs; transient
     * keeps it out of Java serialization.
     */
    public transient java.lang.Object __robo_data__;

    @Override
    protected void $$robo$init() {
        // The null check makes init run once per instance, but if the init site returns null the
        // next call invokes it again.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
    }

    @Override
    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    /** Linkage result (value or error) cached once per call-site slot. */
    private static final class Linkage {
        /**
         * Seven slots, one per lookup: 0 constructor site, 1 bootstrap handle, 2 constructor body
         * handle, 3 createService site, 4 createService body handle, 5 init site, 6 init bootstrap
         * handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot, so when two threads link at once the first
         * writer wins and both return that stored Linkage, with the loser's result dropped.
         */
        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
    
        /**
         * A cached error is rethrown on every call, so a failed link fails the same way each time
         * instead of being retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
    
        /**
         * args go to the bootstrap as given (lookup, name, MethodType, then extras), so args[2] is
         * the site type; e.g. for createService the target type must equal exactly
         * (SystemServiceRegistry$15)BatteryManager.
         */
        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (final Error t) {
                throw t;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
    
        /**
         * Requires a bootstrap taking a Lookup first and at least two parameters, then passes its
         * result through an identity handle for the class in args[2], which converts it to that
         * type.
         */
        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (final Error t) {
                throw t;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
    
        /**
         * A LinkageError cause is returned as is; otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException become the matching Error, and anything
         * else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(final ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // Chains the original cause when there is one, else the reflective exception itself,
            // so the failed lookup's trace is kept.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
    
        /**
         * The cast to T is erased, so any Throwable, checked ones included, is rethrown unwrapped;
         * the RuntimeException return type only lets callers write throw pass(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T{
            throw (T) t;
        }
    }

    /**
     * Empty constructor body, reached only through the slot-2 findSpecial handle.
     */
    private void $$robo$$android_app_SystemServiceRegistry_15$__constructor__() {
    }

    private void __constructor__() {
        $$robo$$android_app_SystemServiceRegistry_15$__constructor__();
    }

    /**
     * Links slot 0 with lookup, name, type (SystemServiceRegistry$15)void, the body handle and 0;
     * a LinkageError while linking is cached as well.
     */
    private static void invokeConstructor(final SystemServiceRegistry$15 that) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", SystemServiceRegistry$15.constructorType(), SystemServiceRegistry$15.constructorHandle(), 0), null);
          } catch (final LinkageError e) {
            linkage = Linkage.keep(0, null, e);
        }}
        // invokeExact demands that the call's static types match the site type exactly: one
        // SystemServiceRegistry$15 argument and a void result.
        try {
          ((CallSite) linkage.get()).getTarget().invokeExact(that);
        } catch (final Throwable t) {
          throw Linkage.pass(t);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap with the five-parameter type below; a reflective
     * failure is converted by failure and kept in slot 1.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", SystemServiceRegistry$15.bootstrapType()), null);
            } catch (final ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (final LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
    }

    private static MethodType constructorType() {
        return MethodType.methodType(void.class, SystemServiceRegistry$15.class);
    }

    /**
     * findSpecial with this class as caller binds the private body without virtual dispatch, and
     * the receiver becomes the first parameter, giving (SystemServiceRegistry$15)void as
     * constructorType expects.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(SystemServiceRegistry$15.class, "$$robo$$android_app_SystemServiceRegistry_15$__constructor__", SystemServiceRegistry$15.voidNoArgsType(), SystemServiceRegistry$15.class), null);
            } catch (final ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (final LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType voidNoArgsType() {
        return MethodType.methodType(void.class);
    }

    /**
     * Same linking pattern on slot 3, with createServiceHandle as the target handed to the
     * bootstrap.
     */
    private static android.os.BatteryManager invokeCreateService(final SystemServiceRegistry$15 that) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createService", SystemServiceRegistry$15.createServiceSiteType(), SystemServiceRegistry$15.createServiceHandle(), 0), null);
          } catch (final LinkageError e) {
            linkage = Linkage.keep(3, null, e);
        }}
        try {
          // The cast fixes the call's return type so it matches createServiceSiteType, which
          // invokeExact requires.
          return (android.os.BatteryManager) ((CallSite) linkage.get()).getTarget().invokeExact(that);
        } catch (final Throwable t) {
          throw Linkage.pass(t);
        }
    }

    private static MethodType createServiceSiteType() {
        return MethodType.methodType(android.os.BatteryManager.class, SystemServiceRegistry$15.class);
    }

    /**
     * Gives (SystemServiceRegistry$15)BatteryManager once the receiver is added, the type site
     * checks against.
     */
    private static MethodHandle createServiceHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(SystemServiceRegistry$15.class, "$$robo$$android_app_SystemServiceRegistry_15$createService", SystemServiceRegistry$15.createServiceType(), SystemServiceRegistry$15.class), null);
            } catch (final ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (final LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType createServiceType() {
        return MethodType.methodType(android.os.BatteryManager.class);
    }

    /**
     * Target body for the createService site: each call builds a new BatteryManager.
     */
    private final android.os.BatteryManager $$robo$$android_app_SystemServiceRegistry_15$createService() {
        return new android.os.BatteryManager();
    }

    /**
     * Unlike the other two sites, this one is linked by bootstrapInit with only lookup, name and
     * type and no target handle; the site must take the instance and return Object.
     */
    private static java.lang.Object invokeInit(final SystemServiceRegistry$15 that) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", SystemServiceRegistry$15.initSiteType()), null);
          } catch (final LinkageError e) {
            linkage = Linkage.keep(5, null, e);
        }}
        try {
          return (java.lang.Object) ((CallSite) linkage.get()).getTarget().invokeExact(that);
        } catch (final Throwable t) {
          throw Linkage.pass(t);
        }
    }

    /**
     * Resolves the three-parameter bootstrapInit and caches the handle or its error in slot 6.
     */
    private static MethodHandle initHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", SystemServiceRegistry$15.initBootstrapType()), null);
            } catch (final ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (final LinkageError e) {
                linkage = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType initSiteType() {
        return MethodType.methodType(java.lang.Object.class, SystemServiceRegistry$15.class);
    }

}
