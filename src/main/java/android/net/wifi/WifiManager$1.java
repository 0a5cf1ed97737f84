/*
 * Gives WifiManager$1 the Robolectric ShadowedObject data hook. The constructor runs $$robo$init,
 * which on the first call fills __robo_data__ from an initializing call site built through
 * InvokeDynamicSupport.bootstrapInit. The site and its bootstrap handle are linked lazily into two
 * shared Linkage$ cells, and a linkage failure is cached and rethrown on each later use instead of
 * being retried.
 */
package android.net.wifi;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class WifiManager$1 implements ShadowedObject {
    /**
     * Null until $$robo$init stores the site's result; transient, and exposed through
     * $$robo$getData.
     */
    public transient Object __robo_data__;

    public WifiManager$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // Only the first call stores data, and later calls leave it unchanged.
        if (__robo_data__ == null) {
            __robo_data__ = site$0(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    // Lazily links the initializing call site once, caching either the site or the linkage error.
    private static Object site$0(WifiManager$1 instance) {
        // Cell 0 holds the site, with type (WifiManager$1) -> Object. If several threads link at
        // once, keep keeps the first result, so all callers share it.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "initializing", type$1()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            // get throws a cached LinkageError; anything the target throws passes through
            // unchanged via pass.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$0() {
        // Cell 1 caches the bootstrapInit handle; a reflective lookup failure becomes the matching
        // LinkageError and is cached too.
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = {WifiManager$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Holds one linked value or linkage error per cell; the first stored result wins.
    private static final class Linkage$ {
        /**
         * Two cells: 0 for the call site and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // A losing racer's result is dropped, and the stored winner is returned.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments[2] is the expected call type, so the bootstrap must return a CallSite
                // whose target has exactly that type. Errors propagate as they are; other
                // throwables become BootstrapMethodError.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // Converts a lookup exception to the LinkageError subtype for its kind, reusing a
            // LinkageError cause when there is one.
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

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
