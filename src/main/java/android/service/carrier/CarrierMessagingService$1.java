/*
 * Gives each instance a data object obtained through a Robolectric call site. The constructor
 * calls $$robo$init, which calls $$robo$$initialize only while __robo_data__ is still null.
 * $$robo$$initialize gets a handle to InvokeDynamicSupport.bootstrapInit, asks it for a call site
 * of type (CarrierMessagingService$1)Object, and invokes that call site on this. The nested
 * Linkage class caches each resolved handle or call site in a shared static array, or the
 * LinkageError raised while resolving it. Slot 0 holds the call site and slot 1 the bootstrap
 * handle, so later instances reuse them.
 */
package android.service.carrier;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class CarrierMessagingService$1 implements ShadowedObject {
    /**
     * Stays null until $$robo$init stores the call site's result, and transient keeps it out of
     * Java serialization.
     */
    public transient Object __robo_data__;
    public CarrierMessagingService$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check means a repeated $$robo$init call keeps the first value and does not run
        // the call site again.
        if (__robo_data__ == null) {
            __robo_data__ = $$robo$$initialize();
        }    }

    public Object $$robo$getData() {
        return __robo_data__;
    }
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet stores only the first result for a slot; a thread that loses the race
            // gets the stored Linkage back, so all callers share one call site or one error.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the MethodType passed after the lookup and the name, so the call
                // site's target must have exactly that type, as invokeExact requires.
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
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
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // Rethrows t without wrapping it, because callers infer T as an unchecked type; the
            // RuntimeException return type only lets callers write throw Linkage.pass(t).
            throw (T) t;
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // For example, a NoSuchMethodException becomes a NoSuchMethodError whose cause is that
            // exception, and any other reflective failure becomes an IncompatibleClassChangeError.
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
            error.initCause((e.getCause() == null) ? e : e.getCause());
            return error;
        }
    }
    private Object $$robo$$initialize() {
        Object data;
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site($$robo$$bootstrapInit(),
                        MethodHandles.lookup(), "initializing", $$robo$initlizeType()), null);
            } catch (LinkageError e) {
                // A failed link is cached as well, so each later call rethrows the same error
                // without retrying the bootstrap.
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the static type (CarrierMessagingService$1)Object, which matches
            // the this argument and the Object result.
            data = ((CallSite) linked.get()).getTarget().invokeExact(this);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
        return data;
    }

    private static MethodHandle $$robo$$bootstrapInit() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                MethodType type = MethodType.methodType(
                        CallSite.class,
                        MethodHandles.Lookup.class, String.class, MethodType.class);
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType $$robo$initlizeType() {
        Class<?>[] p = {CarrierMessagingService$1.class};
        return MethodType.methodType(Object.class, p);
    }

}
