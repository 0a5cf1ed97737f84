/*
 * Builds an object whose only work is getting a Robolectric dispatcher at construction and handing
 * it out on request. The constructor calls $$robo$init, which asks the "initializing" call site
 * for this instance's data unless it is already set. That site is bootstrapped once through
 * InvokeDynamicSupport.bootstrapInit. It is cached with the bootstrap handle, or with any linking
 * error, in a two-cell Linkage array shared by all instances.
 */
package android.widget;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class RadialTimePickerView$1 implements ShadowedObject {
    /**
     * Set once by $$robo$init from the initializing site and returned by $$robo$getData; transient
     * keeps it out of serialized state.
     */
    public transient Object __robo_data__;

    public RadialTimePickerView$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check means a repeated call keeps the first dispatcher rather than fetching a
        // new one.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = getDispatcher(this);
        }
    }

    @Override // org.robolectric.internal.bytecode.ShadowedObject
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    private static Object getDispatcher(RadialTimePickerView$1 self) {
        // Cell 0 caches the initializing site, so only the first instance pays for bootstrapping.
        Linkage linked = Linkage.lambdas.get(0);
        if (linked == null) {
            try {
                // No target handle is passed here, unlike routed method calls; bootstrapInit takes
                // only Lookup, name and type.
                linked = Linkage.keep(0, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (LinkageError error) {
                // Caching the error means every later instance fails the same way from get()
                // without relinking.
                linked = Linkage.keep(0, null, error);
            }
        }

        try {
            // The Object cast and the RadialTimePickerView$1 argument give invokeExact the exact
            // signature declared by initSiteType.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        // Cell 1 caches the bootstrapInit handle; a reflective failure is stored as the matching
        // LinkageError.
        Linkage linked = Linkage.lambdas.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initSiteType() {
        // One parameter, the instance, returning the dispatcher as Object; Linkage.site rejects a
        // site whose target type differs.
        Class<?>[] parameters = new Class<?>[]{RadialTimePickerView$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or method handle, or the error raised while linking it.
    private static final class Linkage {
        /**
         * Two cells: 0 for the initializing site, 1 for the bootstrap handle; null means not yet
         * linked.
         */
        static final AtomicReferenceArray<RadialTimePickerView$1.Linkage> lambdas = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static RadialTimePickerView$1.Linkage keep(int cell, Object value, LinkageError error) {
            // When threads race, compareAndSet keeps the first entry, and the re-read returns it
            // to every caller.
            lambdas.compareAndSet(cell, null, new RadialTimePickerView$1.Linkage(value, error));
            return lambdas.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            // Only a CallSite of exactly the requested type is accepted; Errors pass through and
            // other throwables are wrapped in BootstrapMethodError.
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Needs a Lookup-first bootstrap with at least two parameters; the result is
                // converted to the class given in arguments[2].
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // An existing LinkageError cause is returned directly; otherwise the error type
            // follows the exception, defaulting to IncompatibleClassChangeError.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Throws the given Throwable unchecked through the generic type; it never returns
         * normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
