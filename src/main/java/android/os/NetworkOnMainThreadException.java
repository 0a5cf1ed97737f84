/*
 * Defines a no-argument RuntimeException whose constructor reaches its empty body only through a
 * call site linked on first use. The constructor first fills __robo_data__ from a site linked
 * through InvokeDynamicSupport.bootstrapInit. It then runs __constructor__, which links a site
 * through InvokeDynamicSupport.bootstrap with a handle on the private body and invokes it. Sites,
 * handles and linking errors are cached in the five-slot Linkage.cells array, one index per static
 * helper.
 */
package android.os;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class NetworkOnMainThreadException extends RuntimeException implements ShadowedObject {
    /**
     * Filled once during construction by the initializing site and exposed through $$robo$getData.
     * Transient, so serialization leaves it out.
     */
    public transient Object __robo_data__;

    private void $$robo$$android_os_NetworkOnMainThreadException$__constructor__() {
    }

    private void __constructor__() {
        $$robo$$android_os_NetworkOnMainThreadException$__constructor__();
    }

    /**
     * The implicit RuntimeException() call runs first, leaving the message null, then data setup,
     * then the linked body.
     */
    public NetworkOnMainThreadException() {
        $$robo$init();
        __constructor__(this);
    }

    /**
     * The null check means only the first call stores the initializing result.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initializing(this);
        }
    }

    @Override // org.robolectric.internal.bytecode.ShadowedObject
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Cell 0 holds the site, or the LinkageError from linking it, which is then rethrown by every
     * later construction. Throwables from the body come back unchanged through Linkage.pass.
     */
    private static void __constructor__(NetworkOnMainThreadException _this) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrap(), MethodHandles.lookup(), "__constructor__", constructorType(), constructor$mh(), 0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(_this);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle. Reflection failures are turned into LinkageError so that
     * get can throw them.
     */
    private static MethodHandle bootstrap() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandle findStatic = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
                linkage = Linkage.keep(1, findStatic, null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(1, null, e2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Five parameters ending in int, matching the trailing 0 that __constructor__ passes to
     * Linkage.site.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[5];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        parameters[3] = MethodHandle.class;
        parameters[4] = Integer.TYPE;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = new Class[1];
        parameters[0] = NetworkOnMainThreadException.class;
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * findSpecial with this class as caller reaches the private empty body. It prepends the
     * receiver, turning ()void into (NetworkOnMainThreadException)void, the constructorType that
     * site verifies.
     */
    private static MethodHandle constructor$mh() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                MethodHandle findSpecial = MethodHandles.lookup().findSpecial(NetworkOnMainThreadException.class, "$$robo$$android_os_NetworkOnMainThreadException$__constructor__", noArgumentsType(), NetworkOnMainThreadException.class);
                linkage = Linkage.keep(2, findSpecial, null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(2, null, e2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType noArgumentsType() {
        Class<?>[] parameters = new Class[0];
        return MethodType.methodType(Void.TYPE, parameters);
    }

    /**
     * Cell 3 is linked via bootstrapInit, with only lookup, name and
     * (NetworkOnMainThreadException)Object. The target's result becomes __robo_data__.
     */
    private static Object initializing(NetworkOnMainThreadException _this) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                Object site = Linkage.site(bootstrapInit(), MethodHandles.lookup(), "initializing", initializingType());
                linkage = Linkage.keep(3, site, null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            Object result = ((CallSite) linkage.get()).getTarget().invokeExact(_this);
            return result;
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
    }

    /**
     * Cell 4, the last of the five slots. It uses a three-parameter bootstrap instead of the
     * five-parameter one.
     */
    private static MethodHandle bootstrapInit() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                MethodHandle findStatic = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType());
                linkage = Linkage.keep(4, findStatic, null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(4, null, e2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        Class<?>[] parameters = new Class[1];
        parameters[0] = NetworkOnMainThreadException.class;
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each lazily linked call site or method handle, or the error met while linking it.
    private static final class Linkage {
        /**
         * Indices 0 to 4 each belong to one helper, so the size must grow with any new helper.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first compareAndSet from null wins. Racing threads get the stored entry back,
         * so a cell never changes once set, even when it records a failure.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            LinkageError linkageError = this.error;
            if (linkageError != null) {
                throw linkageError;
            }
            return this.value;
        }

        /**
         * args[2] is the expected MethodType. A CallSite whose target differs would make
         * invokeExact fail later, so it is rejected here, and non-Error throwables are wrapped in
         * BootstrapMethodError.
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
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2) {
                    throw new BootstrapMethodError();
                }
                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their matching errors, with
         * IncompatibleClassChangeError as the default and the cause, or e itself, attached.
         */
        static LinkageError failure(ReflectiveOperationException e) {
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

        // Rethrows the throwable unchanged without declaring it as checked.
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The declared RuntimeException return lets callers write throw pass(t), but the
            // method always throws.
            throw (T) t;
        }
    }
}
