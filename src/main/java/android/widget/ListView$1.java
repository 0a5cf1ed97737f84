/*
 * Gives instances Robolectric shadow data and nothing else. The constructor calls $$robo$init,
 * which asks a call site built from InvokeDynamicSupport.bootstrapInit for the instance's data,
 * stores it in __robo_data__ and lets $$robo$getData read it back. The call site, or its link
 * failure, is cached in Linkage slot 0 and reused by every later instance.
 */
package android.widget;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ListView$1 implements ShadowedObject {

    /**
     * Caches the link result for the initializing site: either the CallSite or the LinkageError
     * raised while linking.
     */
    private static final class Linkage {
        /**
         * Only slot 0 is filled by the code here; a null slot means the site has not been linked
         * yet.
         */
        private static final AtomicReferenceArray<Linkage> cells =
            new AtomicReferenceArray<Linkage>(2);

        /**
         * compareAndSet keeps the first stored result, so racing constructors all end up with the
         * same CallSite or error.
         */
        private static Linkage keep(int i, Object site, LinkageError error) {
            cells.compareAndSet(i, null, new Linkage(site, error));
            return cells.get(i);
        }

        /**
         * Rejects a bootstrap result that is not a CallSite, or whose target type differs from
         * args[2], the requested type, so the invokeExact below can rely on that type.
         */
        static Object bootstrapSite(MethodHandle bootstrap, Object... args) {
            try {
                final Object r = bootstrap.invokeWithArguments(args);
                if (!(r instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) r).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return r;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object bootstrapConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return ((MethodHandle) MethodHandles.identity((Class<?>) args[2]))
                           .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Rethrows without a throws clause: the erased cast lets a checked Throwable escape, and
         * the method never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

        /**
         * For example, an IllegalAccessException without a cause becomes an IllegalAccessError
         * caused by that exception.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof java.lang.NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof java.lang.NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        private final Object value;
        private final LinkageError error;

        private Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * A cached failure is thrown again each time an instance is created.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }
    }

    /**
     * Fills __robo_data__ at construction. The field's declaration at the end of the class does
     * not matter, because it has no initializer to run after this.
     */
    public ListView$1() {
        $$robo$init();
    }

    /**
     * Obtains the shadow data for an instance; called from {@link #$$robo$init()}.
     */
    private static Object invokeInitializing(ListView$1 receiver) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                MethodHandle bootstrapMethod = MethodHandles.lookup().findStatic(
                    InvokeDynamicSupport.class,
                    "bootstrapInit",
                    MethodType.methodType(
                        CallSite.class,
                        Lookup.class,
                        String.class,
                        MethodType.class));
                // The requested type takes the receiver and returns Object, matching the
                // invokeExact call and its (Object) cast below.
                Object site = Linkage.bootstrapSite(bootstrapMethod, MethodHandles.lookup(),
                    "initializing", MethodType.methodType(Object.class, ListView$1.class));
                linkage = Linkage.keep(0, site, null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(0, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        try {
            final MethodHandle mh;
            mh = ((CallSite) linkage.get()).getTarget();
            return (Object) mh.invokeExact(receiver);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    protected void $$robo$init() {
        // Only the first non-null result is kept.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Being transient keeps it out of Java serialization.
     */
    public transient Object __robo_data__;
}
