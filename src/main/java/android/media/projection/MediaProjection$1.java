/*
 * Gives each MediaProjection$1 object a per-object data slot, filled through a call site that
 * Robolectric's InvokeDynamicSupport.bootstrapInit builds and that is linked by hand with method
 * handles. The constructor calls $$robo$init, which asks initSite for the value. initSite gets the
 * bootstrap handle from bootstrapHandle, builds an "initializing" call site from it and invokes
 * the site's target with the instance. The handle and the site, or any error met while linking
 * them, are kept in static Linkage cells shared by all instances, so linking succeeds at most once
 * and a cached failure is rethrown on every later call.
 */
package android.media.projection;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class MediaProjection$1 implements ShadowedObject {
    /**
     * Holds whatever the initializing call site returned for this object; being transient, it is
     * skipped by Java serialization.
     */
    public transient Object __robo_data__;

    public MediaProjection$1() {
        $$robo$init();
    }

    /**
     * Fills the slot only while it is null, so repeated calls keep the first non-null value, and a
     * null result from initSite makes the next call try again.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    private static Object initSite(MediaProjection$1 instance) {
        Object data;
        // Cell 0 holds the initializing call site and cell 1 the bootstrap handle.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                Object site = Linkage.callSite(bootstrapHandle(), MethodHandles.lookup(), "initializing", initType());
                linked = Linkage.keep(0, site, null);
            } catch (LinkageError error) {
                // A BootstrapMethodError from callSite is a LinkageError, so a failed bootstrap is
                // stored here too and get rethrows it on each later call.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs this call's types, (MediaProjection$1)Object, to equal the
            // target's type exactly; callSite has already checked the target against initType, so
            // the two must change together.
            data = ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable thrown) {
            throw Linkage.rethrow(thrown);
        }
        return data;
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                MethodType type = bootstrapType();
                Object handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type);
                linked = Linkage.keep(1, handle, null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failureOf(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, new Class[]{MediaProjection$1.class});
    }

    // Caches each linked call site or method handle, or the error met while linking it.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(2);
        final Object value;

        static Object callSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // ClassCastException and WrongMethodTypeException are not Errors, so the last
                // catch wraps them in BootstrapMethodError; arguments[2] is the MethodType the
                // caller asked for.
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

        static Object constantValue(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    // Passing the result through identity of the Class in arguments[2] throws if
                    // the value does not fit that type, and the catch below wraps that in a
                    // BootstrapMethodError.
                    return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first Linkage stored in a cell is kept; rereading the cell returns it even
            // when another thread stored one first, so racing callers all end up with the same
            // result.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static LinkageError failureOf(ReflectiveOperationException thrown) {
            // A NoSuchMethodException with no cause, for example, becomes a NoSuchMethodError with
            // the same message whose cause is the exception itself; a cause that is already a
            // LinkageError is returned unchanged.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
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

        final LinkageError error;

        // Rethrows any throwable without the compiler requiring it to be declared.
        static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            // At each call T is inferred as RuntimeException, so checked throwables from
            // invokeExact pass through, and the declared return type lets callers write throw so
            // the branch visibly ends.
            throw (T) thrown;
        }
    }
}
