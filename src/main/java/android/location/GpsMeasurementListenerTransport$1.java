/*
 * Gives each instance a per-object data slot, filled at construction from a call site that
 * Robolectric's InvokeDynamicSupport.bootstrapInit links the first time one is needed. The static
 * helpers look up that bootstrap method, build a call site named "initializing" of type
 * (GpsMeasurementListenerTransport$1)Object, and cache both in a two-slot array shared by all
 * instances and threads. A link failure is cached as its error and thrown again on each later use,
 * so the bootstrap is not retried.
 */
package android.location;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class GpsMeasurementListenerTransport$1 implements ShadowedObject {
    /**
     * Holds whatever the initializer call site returns for this instance; stays null until
     * $$robo$init has run, and transient keeps it out of Java serialization.
     */
    public transient Object __robo_data__;

    public GpsMeasurementListenerTransport$1() {
        $$robo$init();
    }

    /**
     * The null check means a second call does nothing once the slot holds a non-null result.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = linkInitializer(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Slot 0 caches the call site, so only the first call runs the bootstrap. Site wraps any
     * non-Error failure in BootstrapMethodError, a LinkageError, so the single catch stores every
     * bootstrap failure.
     */
    private static Object linkInitializer(GpsMeasurementListenerTransport$1 self) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                                 Linkage.site(initBootstrapHandle(),
                                              MethodHandles.lookup(),
                                              "initializing",
                                              initializerType()),
                                 null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            // The (Object) cast and the single self argument give the exact type
            // (GpsMeasurementListenerTransport$1)Object that invokeExact needs. Otherwise it
            // throws WrongMethodTypeException. A cached error thrown by get() lands in the catch
            // below too.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            // Pass never returns, so this throw only satisfies the compiler; the original
            // throwable, checked or not, leaves unchanged.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the handle. A failed findStatic is turned into the matching LinkageError by
     * failure, so callers only meet errors.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                                 MethodHandles.lookup()
                                              .findStatic(InvokeDynamicSupport.class,
                                                          "bootstrapInit",
                                                          bootstrapInitType()),
                                 null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The standard three-argument bootstrap shape: lookup, site name and site type in, CallSite
     * out.
     */
    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class,
                                     new Class<?>[] {MethodHandles.Lookup.class,
                                                     String.class,
                                                     MethodType.class});
    }

    private static MethodType initializerType() {
        return MethodType.methodType(Object.class,
                                     new Class<?>[] {GpsMeasurementListenerTransport$1.class});
    }

    /** Lazily linked call sites and method handles, cached per index; a failed link is cached as its error. */
    private static final class Linkage {
        /**
         * Index 0 holds the initializer call site and index 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first compareAndSet into an empty slot wins. A losing thread drops its own
         * entry and returns the stored one, so racing threads all end up using the same call site
         * or error.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Parameters arrive as lookup, name, site type, then any extra bootstrap arguments, so
         * parameters[2] is the requested type. A non-CallSite result or a target of another type
         * raises a RuntimeException, which the Throwable catch wraps in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... parameters) {
            try {
                Object result = bootstrap.invokeWithArguments(parameters);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(parameters[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... parameters) {
            try {
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) parameters[2])
                                    .invoke(bootstrap.invokeWithArguments(parameters));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException becomes
         * IllegalAccessError, NoSuchMethodException NoSuchMethodError, NoSuchFieldException
         * NoSuchFieldError, and anything else IncompatibleClassChangeError, with the message kept.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError out = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                out = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(e.getMessage());
            }
            // Each error here is freshly made without a cause, so initCause can still be called
            // once. It links the underlying cause, or the exception itself if there is none.
            out.initCause((e.getCause() == null) ? e : e.getCause());
            return out;
        }

        /**
         * The cast to T is erased, so any throwable is rethrown without being wrapped or declared.
         * The RuntimeException return type lets callers write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }
}
