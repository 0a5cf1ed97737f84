/*
 * Carries only Robolectric shadow data: the constructor calls $$robo$init, which fills
 * __robo_data__ through an initializing call site linked on first use. The site comes from
 * InvokeDynamicSupport.bootstrapInit. Both the site and the bootstrap handle are stored, together
 * with any linkage failure, in the two-slot Linkage$ cells array, so every instance shares one
 * link.
 */
package android.icu.text;

import java.lang.invoke.WrongMethodTypeException;

public class RelativeDateTimeFormatter$1 implements org.robolectric.internal.bytecode.ShadowedObject {

    protected void $$robo$init() {
        {
            // The null check keeps existing data, so a repeated call does not replace it.
            if (this.__robo_data__ == null) {
                this.__robo_data__ = initializeData(this);
            }
        }
    }

    @Override
public Object $$robo$getData() {
        {
            return this.__robo_data__;
        }
    }

    /**
     * Transient object used to store shadow data associated with this shadowed instance.
     */
    public transient Object __robo_data__;

    public RelativeDateTimeFormatter$1() {
        // No other construction work happens; shadow data is the only state set.
        $$robo$init();
    }

    private static Object initializeData(RelativeDateTimeFormatter$1 target) {
        // Cell 0 holds the site; if threads race, keep() returns whichever result was stored
        // first.
        Linkage$ cell = Linkage$.cells.get(0);
        if (cell == null) {
            try {
                Object site = Linkage$.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initializingSiteType());
                cell = Linkage$.keep(0, site, null);
            } catch (LinkageError e) {
                // A linking failure is stored, so every later instance rethrows the same
                // LinkageError instead of linking again.
                cell = Linkage$.keep(0, null, e);
            }
        }
        try {
            java.lang.invoke.CallSite site = ((java.lang.invoke.CallSite) cell.get());
            java.lang.invoke.MethodHandle target0 = site.getTarget();
            // Calls the site with the instance as its only argument, matching
            // (RelativeDateTimeFormatter$1)Object exactly.
            return target0.invokeExact(target);
        } catch (Throwable t) {
            Linkage$.<RuntimeException>pass(t);
            // Never reached, because pass always throws; it is present only as the method's
            // return.
            return null;
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        Linkage$ cell = Linkage$.cells.get(1);
        if (cell == null) {
            try {
                // Looks up bootstrapInit, the three-argument bootstrap, and stores it in cell 1.
                java.lang.invoke.MethodHandle handle = java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", bootstrapType());
                cell = Linkage$.keep(1, handle, null);
            } catch (ReflectiveOperationException reflective) {
                cell = Linkage$.keep(1, null, Linkage$.failure(reflective));
            } catch (LinkageError e) {
                cell = Linkage$.keep(1, null, e);
            }
        }
        return ((java.lang.invoke.MethodHandle) cell.get());
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }

    private static java.lang.invoke.MethodType initializingSiteType() {
        // Appends the class to an empty parameter list, giving
        // (RelativeDateTimeFormatter$1)Object.
        java.lang.invoke.MethodType type = java.lang.invoke.MethodType.methodType(Object.class, new Class<?>[0]);
        Class<?>[] parameters = type.parameterArray();
        parameters = java.util.Arrays.copyOf(parameters, parameters.length + 1);
        parameters[parameters.length - 1] = RelativeDateTimeFormatter$1.class;
        return java.lang.invoke.MethodType.methodType(Object.class, parameters);
    }

    private static final class Linkage$ {
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int index, Object value, LinkageError error) {
            // Only an empty slot is filled, so concurrent callers all end up with the first stored
            // cell.
            cells.compareAndSet(index, null, new Linkage$(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                java.lang.invoke.MethodHandle t = java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2]);
                return t.invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                // The site's target must have exactly the requested type, arguments[2]; otherwise
                // linking fails with a BootstrapMethodError that wraps WrongMethodTypeException.
                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // Turns a reflective lookup failure into the matching LinkageError and keeps the
            // cause.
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

        static <T extends Throwable>RuntimeException pass(Throwable t) throws T {
            // Rethrows any Throwable unwrapped, since the cast to T is erased.
            throw (T) t;
        }

        /**
         * Two slots: 0 for the initializing site and 1 for the bootstrap handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage$> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(2);
    }
}
