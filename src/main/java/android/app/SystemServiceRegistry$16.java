/*
 * Supplies the cached-service fetcher whose createService turns a ContextImpl into a new
 * NfcManager, reaching that body only through a call site. On first use each routed call fills a
 * slot in a shared static array. The constructor and createService slots hold CallSites made by
 * InvokeDynamicSupport.bootstrap from a name, a site type and a findSpecial handle to the private
 * body. Construction runs $$robo$init, which fills __robo_data__ from the "initializing" site, and
 * then the constructor site. Linking failures are cached like successes, so one failed lookup
 * makes every later call throw the same LinkageError.
 */
package android.app;

import android.nfc.NfcManager;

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
 * A CachedServiceFetcher typed to NfcManager that also implements ShadowedObject, exposing
 * __robo_data__ through $$robo$getData.
 */
@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SystemServiceRegistry$16 extends SystemServiceRegistry.CachedServiceFetcher<NfcManager> implements ShadowedObject {
    /**
     * Init comes before the constructor site, so per-instance data already exists when that site's
     * target runs.
     */
    SystemServiceRegistry$16() { $$robo$init();
        invokeConstructor(this);
    }

    /**
     * Passes the receiver and context on to the slot-3 site; the returned manager comes from that
     * site's target.
     */
    @Override
    public NfcManager createService(final ContextImpl context) {
        return invokeCreateService(this, context);
    }

    /**
     * Set once from the init site and left null until then; transient excludes it from Java
     * serialization.
     */
    public transient java.lang.Object __robo_data__;

    @Override
    protected void $$robo$init() {
        // Only a null value triggers the init site, so repeated calls keep the first non-null
        // result.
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
         * Slots 0, 3 and 5 hold CallSites; 1, 2, 4 and 6 hold MethodHandles; each is shared by all
         * instances of this class.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * If another thread filled the slot first, its Linkage is returned and the one built here
         * is discarded.
         */
        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
    
        /**
         * Rethrows the stored error rather than returning null, so callers never see an empty
         * value from a failed slot.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
    
        /**
         * args[2] must be the MethodType the site was requested with; e.g. createService needs a
         * target of type (SystemServiceRegistry$16,ContextImpl)NfcManager, or the call fails.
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
         * Runs the bootstrap only if its first parameter is a Lookup and it takes at least two,
         * then converts the result through an identity handle for the class in args[2].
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
         * e.g. a NoSuchMethodException with no cause becomes a NoSuchMethodError with the same
         * message and that exception as its cause.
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
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
    
        /**
         * Lets checked throwables from invokeExact escape as they are, without declaring them.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T{
            throw (T) t;
        }
    }

    /**
     * Empty body bound by slot 2 and run by the constructor site.
     */
    private void $$robo$$android_app_SystemServiceRegistry_16$__constructor__() {
    }

    private void __constructor__() {
        $$robo$$android_app_SystemServiceRegistry_16$__constructor__();
    }

    /**
     * On first construction links slot 0, giving the bootstrap the constructor handle and 0;
     * afterwards it only reads the slot.
     */
    private static void invokeConstructor(final SystemServiceRegistry$16 that) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", SystemServiceRegistry$16.constructorType(), SystemServiceRegistry$16.constructorHandle(), 0), null);
          } catch (final LinkageError e) {
            linkage = Linkage.keep(0, null, e);
        }}
        // One exact argument: a SystemServiceRegistry$16 and no result, matching constructorType.
        try {
          ((CallSite) linkage.get()).getTarget().invokeExact(that);
        } catch (final Throwable t) {
          throw Linkage.pass(t);
        }
    }

    /**
     * Any failure to find bootstrap is cached, so every site that needs it rethrows the same
     * error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", SystemServiceRegistry$16.bootstrapType()), null);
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
        return MethodType.methodType(void.class, SystemServiceRegistry$16.class);
    }

    /**
     * Binds the private empty constructor body with the receiver as its first parameter, giving
     * (SystemServiceRegistry$16)void.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(SystemServiceRegistry$16.class, "$$robo$$android_app_SystemServiceRegistry_16$__constructor__", SystemServiceRegistry$16.voidNoArgsType(), SystemServiceRegistry$16.class), null);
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
     * Links slot 3 on first call, then invokes the site with the receiver and context.
     */
    private static NfcManager invokeCreateService(final SystemServiceRegistry$16 that, final ContextImpl context) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createService", SystemServiceRegistry$16.createServiceSiteType(), SystemServiceRegistry$16.createServiceHandle(), 0), null);
          } catch (final LinkageError e) {
            linkage = Linkage.keep(3, null, e);
        }}
        try {
          // The cast and the two static argument types must match createServiceSiteType exactly or
          // invokeExact throws WrongMethodTypeException, which pass rethrows.
          return (NfcManager) ((CallSite) linkage.get()).getTarget().invokeExact(that, context);
        } catch (final Throwable t) {
          throw Linkage.pass(t);
        }
    }

    private static MethodType createServiceSiteType() {
        return MethodType.methodType(NfcManager.class, SystemServiceRegistry$16.class, ContextImpl.class);
    }

    /**
     * Receiver plus the ContextImpl parameter gives
     * (SystemServiceRegistry$16,ContextImpl)NfcManager, the type site checks.
     */
    private static MethodHandle createServiceHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(SystemServiceRegistry$16.class, "$$robo$$android_app_SystemServiceRegistry_16$createService", SystemServiceRegistry$16.createServiceType(), SystemServiceRegistry$16.class), null);
            } catch (final ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (final LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType createServiceType() {
        return MethodType.methodType(NfcManager.class, ContextImpl.class);
    }

    /**
     * Target of the createService site: passes the given context to a new NfcManager.
     */
    private final NfcManager $$robo$$android_app_SystemServiceRegistry_16$createService(final ContextImpl context) {
        return new NfcManager(context);
    }

    /**
     * Linked by bootstrapInit with only name and type, so this site carries no target handle; it
     * returns the Object kept in __robo_data__.
     */
    private static java.lang.Object invokeInit(final SystemServiceRegistry$16 that) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", SystemServiceRegistry$16.initSiteType()), null);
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
     * Resolves bootstrapInit with the three-parameter type below and caches it in slot 6.
     */
    private static MethodHandle initHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", SystemServiceRegistry$16.initBootstrapType()), null);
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
        return MethodType.methodType(java.lang.Object.class, SystemServiceRegistry$16.class);
    }

}
