/*
 * Builds a Connection subclass whose only constructor first initializes per-instance data, then
 * runs its empty body through a linked call site. constructorSite and initSite each link a
 * CallSite once through an InvokeDynamicSupport bootstrap. The handles come from bootstrapHandle,
 * constructorHandle and initBootstrapHandle, and each result or linking error is stored in the
 * shared five-cell Linkage table. Later instances reuse those cached entries, so linking work and
 * any failure happen once per class.
 */
package android.telecom;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n" + "1. Using the real class.\n" + "2. If it's a pure data class, adding a Robolectric Builder for it.\n" + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ConnectionService$6 extends Connection implements ShadowedObject {
    private void __constructor__()
    {
        $$robo$$android_telecom_ConnectionService_6$__constructor__();
    }

    ConnectionService$6() {
        // $$robo$init runs before constructorSite, so __robo_data__ is already set when the routed
        // constructor body runs.
        $$robo$init();
        constructorSite(this);
    }

    private void $$robo$$android_telecom_ConnectionService_6$__constructor__() {
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    @Override
    protected void $$robo$init() {
        // Guarded by null so repeated calls keep the first data; initSite is only invoked when the
        // field is empty.
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    public transient Object __robo_data__;

    private static void constructorSite(ConnectionService$6 target) {
        // Cell 0 holds the constructor site. Its type (ConnectionService$6)void takes only the
        // receiver, since the target body has no parameters.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                // A LinkageError from linking is cached in the same cell, so every later
                // construction rethrows it through get() without relinking.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            // Whatever the constructor body or site throws is rethrown unchanged, with checked
            // exceptions left unwrapped.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the static bootstrap lookup. A missing or inaccessible method is converted
        // by failure and cached like any other error.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, params);
    }

    private static MethodType constructorSiteType() {
        Class<?>[] params = {ConnectionService$6.class};
        return MethodType.methodType(void.class, params);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial adds the receiver as the first parameter, turning the empty ()void
                // body into (ConnectionService$6)void to match constructorSiteType.
                linked = Linkage.keep(2,
                        MethodHandles.lookup().findSpecial(ConnectionService$6.class, "$$robo$$android_telecom_ConnectionService_6$__constructor__", constructorTargetType(), ConnectionService$6.class),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorTargetType() {
        Class<?>[] params = {};
        return MethodType.methodType(void.class, params);
    }

    private static Object initSite(ConnectionService$6 target) {
        // Cell 3 caches the init site; its target returns the Object kept in __robo_data__.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, params);
    }

    private static MethodType initSiteType() {
        Class<?>[] params = {ConnectionService$6.class};
        return MethodType.methodType(Object.class, params);
    }

    // Caches each linked call site or handle, or the error that linking it raised, in its own cell.
    private static final class Linkage {
        /**
         * Five cells, slots 0 to 4, one per helper above; another helper would need its own index
         * and a larger array.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first Linkage stored into an empty cell survives; racing callers all return
            // that winner.
            cells.compareAndSet(cell, null, new Linkage(value, error));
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
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Index 2 is the MethodType argument. The init site, for example, must have target
                // type (ConnectionService$6)Object, or this throws WrongMethodTypeException,
                // wrapped as BootstrapMethodError.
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
            // An existing LinkageError cause is reused. Otherwise IllegalAccessException maps to
            // IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException
            // to NoSuchFieldError, and anything else to IncompatibleClassChangeError.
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
            // The cause is the original exception's cause when it has one, else the exception
            // itself, so the trace of the failed lookup is kept.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
