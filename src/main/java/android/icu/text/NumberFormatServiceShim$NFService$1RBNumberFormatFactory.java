/*
 * Acts as an ICU resource-bundle factory whose handleCreate produces a NumberFormat for a locale
 * and kind. Both its constructor body and handleCreate go through call sites that
 * InvokeDynamicSupport.bootstrap supplies. Each dispatcher resolves its CallSite once, passing the
 * bootstrap a findSpecial handle to the matching private $$robo$$ method plus the int 0, and then
 * invokes the site's target with the receiver and arguments. A separate "initializing" site, built
 * by bootstrapInit, gives every instance its per-object data in __robo_data__. The nested Linkage
 * cache keeps seven slots of resolved sites, handles or errors, shared by all instances.
 */
package android.icu.text;

import android.icu.impl.ICULocaleService;
import android.icu.impl.ICUService;
import android.icu.util.ULocale;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class NumberFormatServiceShim$NFService$1RBNumberFormatFactory extends ICULocaleService.ICUResourceBundleFactory implements ShadowedObject {

    public transient java.lang.Object __robo_data__;


    /**
     * Set only by the one-argument constructor; the public no-argument constructor leaves it null.
     */
    NumberFormatServiceShim.NFService nfService;

    private void $$robo$$android_icu_text_NumberFormatServiceShim_NFService_1RBNumberFormatFactory$__constructor__(NumberFormatServiceShim.NFService nfService) {
    }

    /**
     * Reached through handleCreateSite by way of the handle from handleCreateImplHandle. It builds
     * the format with NumberFormat.createInstance from the locale and kind.
     */
    private final java.lang.Object $$robo$$android_icu_text_NumberFormatServiceShim_NFService_1RBNumberFormatFactory$handleCreate(ULocale loc, int kind, ICUService s) {
        return NumberFormat.createInstance(loc, kind);
    }

    private void __constructor__(NumberFormatServiceShim.NFService nfService) {
        $$robo$$android_icu_text_NumberFormatServiceShim_NFService_1RBNumberFormatFactory$__constructor__(nfService);
    }

    NumberFormatServiceShim$NFService$1RBNumberFormatFactory(NumberFormatServiceShim.NFService nfService) {
        super();
        this.nfService = nfService;
        // $$robo$init runs before constructorSite, so __robo_data__ is already set when the
        // __constructor__ call site is entered with this instance and nfService.
        $$robo$init();
        constructorSite(this, nfService);
    }

    @Override
    protected java.lang.Object handleCreate(ULocale loc, int kind, ICUService service) {
        // The override does no work of its own: the locale, kind and service go through the
        // handleCreate call site, and the result of that site's target is returned.
        return handleCreateSite(this, loc, kind, service);
    }

    /**
     * Builds an instance without an NFService: only the per-instance data is set up, and the
     * __constructor__ site is never entered.
     */
    public NumberFormatServiceShim$NFService$1RBNumberFormatFactory() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // Resolves the data only while the field is null, so repeated calls on one instance keep
        // the first object.
        if (__robo_data__ == null) {
            __robo_data__ = initializeSite(this);
        }
    }

    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    private static void constructorSite(NumberFormatServiceShim$NFService$1RBNumberFormatFactory factory, NumberFormatServiceShim.NFService nfService) {
        // Slot 0 caches the __constructor__ site. The bootstrap receives the lookup, the name, the
        // (factory, NFService)void type, the handle to the private constructor body and 0.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(0,
                Linkage.site(bootstrapHandle(),
                MethodHandles.lookup(),
                "__constructor__",
                constructorType(),
                constructorImplHandle(),
                0),
              null);
          } catch (LinkageError e) {
            // A failed resolution is cached, so every later construction rethrows the same error.
            linkage = Linkage.keep(0, null, e);
          }
        }
        // For invokeExact the arguments must be exactly (factory, NFService) with no result,
        // matching constructorType.
        try {
          ((CallSite) linkage.get()).getTarget().invokeExact(factory, nfService);
        } catch (Throwable throwable) {
          throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the handle to InvokeDynamicSupport.bootstrap. Its five-parameter shape from
        // bootstrapType matches the five arguments that constructorSite and handleCreateSite pass
        // to Linkage.site.
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
                                "bootstrap",
                                bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        java.lang.Class<?>[] types = new java.lang.Class<?>[] {MethodHandles.Lookup.class, java.lang.String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, types);
    }

    private static MethodType constructorType() {
        java.lang.Class<?>[] types = new java.lang.Class<?>[] {NumberFormatServiceShim$NFService$1RBNumberFormatFactory.class, NumberFormatServiceShim.NFService.class};
        return MethodType.methodType(void.class, types);
    }

    private static MethodHandle constructorImplHandle() {
        // Slot 2: findSpecial with this class as the caller binds directly to the private
        // constructor body and puts the receiver first. The handle's type is therefore (factory,
        // NFService)void, the same as constructorType.
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2,
                        MethodHandles.lookup().findSpecial(NumberFormatServiceShim$NFService$1RBNumberFormatFactory.class,
                                "$$robo$$android_icu_text_NumberFormatServiceShim_NFService_1RBNumberFormatFactory$__constructor__",
                                constructorImplType(),
                                NumberFormatServiceShim$NFService$1RBNumberFormatFactory.class),
                        null);
            } catch (ReflectiveOperationException e) {
                // A reflective lookup failure becomes the matching LinkageError before it is
                // cached.
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType constructorImplType() {
        java.lang.Class<?>[] types = new java.lang.Class<?>[] {NumberFormatServiceShim.NFService.class};
        return MethodType.methodType(void.class, types);
    }

    private static java.lang.Object handleCreateSite(NumberFormatServiceShim$NFService$1RBNumberFormatFactory factory, ULocale loc, int kind, ICUService service) {
        // Slot 3 caches the handleCreate site. It is built like the constructor site, but with the
        // (factory, ULocale, int, ICUService)Object type and the handle from
        // handleCreateImplHandle.
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(3,
                Linkage.site(bootstrapHandle(),
                MethodHandles.lookup(),
                "handleCreate",
                handleCreateType(),
                handleCreateImplHandle(),
                0),
              null);
          } catch (LinkageError e) {
            linkage = Linkage.keep(3, null, e);
          }
        }
        try {
          // The argument and return types must match handleCreateType exactly, so kind stays a
          // primitive int and the result is cast to Object.
          return (java.lang.Object) ((CallSite) linkage.get()).getTarget().invokeExact(factory, loc, kind, service);
        } catch (Throwable throwable) {
          throw Linkage.pass(throwable);
        }
    }

    private static MethodType handleCreateType() {
        java.lang.Class<?>[] types = new java.lang.Class<?>[] {NumberFormatServiceShim$NFService$1RBNumberFormatFactory.class, ULocale.class, int.class, ICUService.class};
        return MethodType.methodType(java.lang.Object.class, types);
    }

    private static MethodHandle handleCreateImplHandle() {
        // Slot 4 holds the findSpecial handle to the private handleCreate body, with the receiver
        // placed before handleCreateImplType's three parameters.
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4,
                        MethodHandles.lookup().findSpecial(NumberFormatServiceShim$NFService$1RBNumberFormatFactory.class,
                                "$$robo$$android_icu_text_NumberFormatServiceShim_NFService_1RBNumberFormatFactory$handleCreate",
                                handleCreateImplType(),
                                NumberFormatServiceShim$NFService$1RBNumberFormatFactory.class),
                        null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType handleCreateImplType() {
        java.lang.Class<?>[] types = new java.lang.Class<?>[] {ULocale.class, int.class, ICUService.class};
        return MethodType.methodType(java.lang.Object.class, types);
    }

    private static java.lang.Object initializeSite(NumberFormatServiceShim$NFService$1RBNumberFormatFactory factory) {
        // Slot 5 holds the "initializing" site. Unlike the two dispatch sites, it uses the
        // three-argument bootstrapInit and gets no implementation handle.
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5,
                        Linkage.site(bootstrapInitHandle(),
                                MethodHandles.lookup(),
                                "initializing",
                                initializeType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        try {
            return (java.lang.Object) ((CallSite) linkage.get()).getTarget().invokeExact(factory);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        // Slot 6 caches the bootstrapInit handle apart from the bootstrap handle in slot 1,
        // because the two methods have different parameter lists.
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
                                "bootstrapInit",
                                bootstrapInitType()),
                        null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapInitType() {
        java.lang.Class<?>[] types = new java.lang.Class<?>[] {MethodHandles.Lookup.class, java.lang.String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, types);
    }

    private static MethodType initializeType() {
        java.lang.Class<?>[] types = new java.lang.Class<?>[] {NumberFormatServiceShim$NFService$1RBNumberFormatFactory.class};
        return MethodType.methodType(java.lang.Object.class, types);
    }


    /** Caches each resolved call site or method handle, or the error raised while resolving it, per slot. */
    private static final class Linkage {
        /**
         * Seven slots, each resolved lazily: 0 and 3 hold the dispatch sites, 1 and 6 the
         * bootstrap handles, 2 and 4 the implementation handles, and 5 the initializing site.
         */
        final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object v, LinkageError e) {
            value = v;
            error = e;
        }

        static Linkage keep(int i, Object v, LinkageError e) {
            // Only the first Linkage stored in a slot stays there. Racing threads that resolved
            // their own value all return the winner from cells.get.
            cells.compareAndSet(i, null, new Linkage(v, e));
            return cells.get(i);
        }

        Object get() {
            // A cached failure is rethrown on every lookup, so a slot whose resolution failed
            // fails the same way each time.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object v = bootstrap.invokeWithArguments(args);
                if (!(v instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the MethodType the caller expects, so a bootstrap that returns a site
                // of any other type is refused here rather than failing later in invokeExact.
                if (!((CallSite) v).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return v;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                // Errors pass through unchanged, and any other throwable from the bootstrap is
                // wrapped in BootstrapMethodError.
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                  .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // For example, a NoSuchMethodException without a cause becomes a NoSuchMethodError
            // with the same message and the exception as its cause. A cause that is already a
            // LinkageError is returned as it is.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError e2 = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                e2 = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                e2 = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                e2 = new NoSuchFieldError(e.getMessage());
            }
            e2.initCause(e.getCause() == null ? e : e.getCause());
            return e2;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The cast to T is unchecked and erases to Throwable, so the original throwable,
            // checked or not, is rethrown unchanged, and the declared RuntimeException is never
            // returned.
            throw (T) t;
        }
    }
}
