/*
 * Holds one public mutable double, and routes its construction through call sites built by
 * Robolectric's InvokeDynamicSupport instead of assigning the field directly. Both constructors
 * first call $$robo$init, which gets a per-instance data object through a call site built by
 * bootstrapInit and stores it in __robo_data__. The one-argument constructor then passes the
 * receiver and the value through a second call site built by bootstrap. That site is bootstrapped
 * with a handle to the private method that writes value. Handles and call sites are resolved on
 * first use and kept in five static Linkage cells shared by all instances, and a failed resolution
 * is cached and rethrown.
 */
package android.util;

import com.google.errorprone.annotations.DoNotMock;

import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Mutable holder for a single double value.
 */
@DoNotMock("This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class MutableDouble implements ShadowedObject {
    public transient java.lang.Object __robo_data__;
    /**
     * The value held in the container.
     */
    public double value;
    /**
     * Handle target for the constructor call site: constructorHandle finds it by this exact name
     * and (double) parameter, so renaming it makes every later construction fail with
     * NoSuchMethodError.
     */
    private void $$robo$$android_util_MutableDouble$__constructor__(double value) {
        this.value = value;
    }
    private void __constructor__(double value) {
        $$robo$$android_util_MutableDouble$__constructor__(value);
    }
    /**
     * $$robo$init runs before the constructor site so __robo_data__ is already set. For new
     * MutableDouble(2.5), the value 2.5 is passed on to the site's target.
     */
    public MutableDouble(double value) {
        this.$$robo$init();
        constructorSite(this, value);
    }
    /**
     * Only sets __robo_data__; value keeps the default 0.0 and cell 0 is never touched.
     */
    public MutableDouble() {
        this.$$robo$init();
    }
    /**
     * The null check means only the first call, or a call after initSite returned null, reaches
     * the call site.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }
    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }
    /**
     * Lazily resolved call sites and method handles, cached per index together with any linkage error.
     */
    private static final class Linkage {
        /**
         * Slot indexes: 0 constructor call site, 1 bootstrap handle, 2 setter handle, 3 init call
         * site, 4 init bootstrap handle; static, so one cache serves every instance.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet lets only the first writer fill a slot; a thread that loses a race gets
         * the winner's entry back, so all threads share one call site or one error.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }
        /**
         * A cached failure is thrown again on each use, so a broken lookup is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * arguments[2] must be the requested MethodType, as both callers pass it; the site is
         * rejected unless its target has exactly that type, since callers use invokeExact. Errors
         * pass through unchanged, while anything else, including the ClassCastException and
         * WrongMethodTypeException thrown here, becomes a BootstrapMethodError that callers catch
         * as a LinkageError.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }
        static Object constant(java.lang.invoke.MethodHandle condy, Object... arguments) {
            try {
                if (condy.type().parameterCount() < 2 || condy.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                java.lang.invoke.MethodHandle identity = java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2]);
                return identity.invoke(condy.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }
        /**
         * A LinkageError cause is returned as is; otherwise NoSuchMethodException maps to
         * NoSuchMethodError, IllegalAccessException to IllegalAccessError, NoSuchFieldException to
         * NoSuchFieldError, and any other exception to IncompatibleClassChangeError, with the
         * original cause, or the exception itself, attached.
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
        // Rethrows any throwable without declaring it.
        static <X extends Throwable> RuntimeException pass(Throwable e) throws X {
            throw (X) e;
        }
    }
    /**
     * On first use, calls bootstrap with the lookup, the name __constructor__, the type
     * (MutableDouble, double)void, the setter handle and 0. Any LinkageError, including one
     * already cached in cell 1 or 2, is stored in cell 0.
     */
    private static void constructorSite(MutableDouble receiver, double value) {
        Linkage link;
        java.lang.invoke.MethodHandle bootstrap;
        java.lang.invoke.MethodHandles.Lookup lookup;
        link = Linkage.cells.get(0);
        if (link == null) {
            try {
                bootstrap = bootstrapHandle();
                lookup = java.lang.invoke.MethodHandles.lookup();
                link = Linkage.keep(0, Linkage.site(bootstrap, lookup, "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError e) {
                link = Linkage.keep(0, null, e);
            }
        }
        try {
            java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) link.get();
            // invokeExact needs these static types to equal constructorType(), which site()
            // already checked; pass rethrows target exceptions and cached errors unchanged.
            site.getTarget().invokeExact(receiver, value);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }
    /**
     * ReflectiveOperationException goes through failure so it can be cached as a LinkageError like
     * any other lookup failure.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage link;
        link = Linkage.cells.get(1);
        if (link == null) {
            try {
                link = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class,"bootstrap",bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException e){
                link = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                link = Linkage.keep(1, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) link.get();
    }
    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] types = {
            java.lang.invoke.MethodHandles.Lookup.class,
            java.lang.String.class,
            java.lang.invoke.MethodType.class,
            java.lang.invoke.MethodHandle.class,
            int.class
        };
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, types);
    }
    private static java.lang.invoke.MethodType constructorType() {
        java.lang.Class<?>[] types = {
            MutableDouble.class,
            double.class
        };
        return java.lang.invoke.MethodType.methodType(void.class, types);
    }
    /**
     * findSpecial with MutableDouble as caller gives a handle to the private setter with the
     * receiver first, so its type, (MutableDouble, double)void, matches constructorType.
     */
    private static java.lang.invoke.MethodHandle constructorHandle() {
        Linkage link;
        link = Linkage.cells.get(2);
        if (link == null) {
            try {
                link = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(MutableDouble.class, "$$robo$$android_util_MutableDouble$__constructor__", constructorParamType(), MutableDouble.class), null);
            } catch (java.lang.ReflectiveOperationException e){
                link = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                link = Linkage.keep(2, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) link.get();
    }
    private static java.lang.invoke.MethodType constructorParamType() {
        java.lang.Class<?>[] types = {
            double.class
        };
        return java.lang.invoke.MethodType.methodType(void.class, types);
    }
    /**
     * Same caching pattern as constructorSite, with the name initializing, type
     * (MutableDouble)Object and no extra arguments; the Object cast keeps invokeExact's return
     * type equal to initType.
     */
    private static java.lang.Object initSite(MutableDouble receiver) {
        Linkage link;
        java.lang.invoke.MethodHandle bootstrap;
        java.lang.invoke.MethodHandles.Lookup lookup;
        link = Linkage.cells.get(3);
        if (link == null) {
            try {
                bootstrap = initBootstrapHandle();
                lookup = java.lang.invoke.MethodHandles.lookup();
                link = Linkage.keep(3, Linkage.site(bootstrap, lookup, "initializing", initType()), null);
            } catch (LinkageError e) {
                link = Linkage.keep(3, null, e);
            }
        }
        try {
            java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) link.get();
            return (java.lang.Object) site.getTarget().invokeExact(receiver);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }
    /**
     * bootstrapInit takes only the three standard bootstrap parameters, so it has its own cell and
     * type, separate from cell 1.
     */
    private static java.lang.invoke.MethodHandle initBootstrapHandle() {
        Linkage link;
        link = Linkage.cells.get(4);
        if (link == null) {
            try {
                link = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class,"bootstrapInit",initBootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException e){
                link = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                link = Linkage.keep(4, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) link.get();
    }
    private static java.lang.invoke.MethodType initBootstrapType() {
        Class<?>[] types = {
            java.lang.invoke.MethodHandles.Lookup.class,
            java.lang.String.class,
            java.lang.invoke.MethodType.class
        };
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, types);
    }
    private static java.lang.invoke.MethodType initType() {
        java.lang.Class<?>[] types = {
            MutableDouble.class
        };
        return java.lang.invoke.MethodType.methodType(Object.class, types);
    }
}
