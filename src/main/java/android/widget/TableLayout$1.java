/*
 * Attaches to every TableLayout$1 object a value produced once at construction by the target of a
 * CallSite that InvokeDynamicSupport.bootstrapInit supplies. Control runs from the constructor to
 * $$robo$init, then to $$robo$initSite. That method fetches the bootstrap handle through
 * bootstrapHandle, links the call site via Linkage.site and calls the target with the new object.
 * Linkage holds the shared state: two static cells, common to all instances, each caching either a
 * value or the error from linking it.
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

public class TableLayout$1
implements ShadowedObject {
    /**
     * Holds the call site target's result for this object; $$robo$getData returns it, and
     * transient keeps it out of default Java serialization.
     */
    public transient Object __robo_data__;

    public TableLayout$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        if (this.__robo_data__ != null) return;
        this.__robo_data__ = TableLayout$1.$$robo$initSite(this);
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    private static Object $$robo$initSite(TableLayout$1 instance) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(TableLayout$1.bootstrapHandle(), MethodHandles.lookup(), "initializing", TableLayout$1.initType()), null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(instance);
        }
        catch (Throwable thrown) {
            // pass rethrows the target's throwable as is, so checked exceptions reach the caller
            // without being declared or wrapped.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // The lookup must find a static bootstrapInit with exactly the bootstrapType
                // signature; a mismatch throws NoSuchMethodException, which the next catch caches
                // as an error.
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", TableLayout$1.bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        // The bootstrap receives the caller's Lookup, the requested name and the requested
        // MethodType, and must return a CallSite.
        Class<?>[] classArray = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, classArray);
    }

    private static MethodType initType() {
        Class<?>[] classArray = new Class<?>[]{TableLayout$1.class};
        return MethodType.methodType(Object.class, classArray);
    }

    private static final class Linkage {
        /**
         * Slot 0 caches the call site and slot 1 the bootstrap handle; both are shared by all
         * instances and each is written at most once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                // A cached failure wins over value, so a failed cell rethrows the same error
                // object on each later call.
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                // Errors, including LinkageErrors from the bootstrap, propagate unwrapped; only
                // other throwables become BootstrapMethodError.
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                // A usable bootstrap takes at least two parameters, the first a Lookup; anything
                // else fails with BootstrapMethodError before it is invoked.
                if (bootstrap.type().parameterCount() < 2) throw new BootstrapMethodError();
                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            Throwable cause;
            // If the reflective exception already carries a LinkageError as its cause, that cause
            // is returned directly.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            // IncompatibleClassChangeError is the fallback; the checks below swap in
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError by exception type, keeping
            // the message.
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            if ((cause = reflectiveOperationException.getCause()) == null) {
                cause = reflectiveOperationException;
            }
            linkageError.initCause(cause);
            return linkageError;
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Because T is erased, the cast never fails, and the method never returns normally
            // despite its RuntimeException return type.
            throw (T)throwable;
        }
    }
}
