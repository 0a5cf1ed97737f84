/*
 * Fills a per-object data field for TableRow$1 exactly once, when the object is built, by invoking
 * a CallSite obtained from InvokeDynamicSupport.bootstrapInit. Linking is lazy and shared: the
 * first construction resolves the bootstrap handle into Linkage cell 1 and the call site into cell
 * 0, and later constructions reuse both. A failure at either step is stored in place of the value,
 * so it is rethrown on every later construction.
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

public class TableRow$1
implements ShadowedObject {
    public transient Object __robo_data__;

    public TableRow$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // A non-null slot means the data is already set, so the call site is not invoked again for
        // this object.
        if (this.__robo_data__ != null) return;
        this.__robo_data__ = TableRow$1.$$robo$initSite(this);
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    private static Object $$robo$initSite(TableRow$1 instance) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // bootstrapHandle runs first and may throw its cached LinkageError, which the
                // catch below then caches for cell 0 too.
                linkage = Linkage.keep(0, Linkage.site(TableRow$1.bootstrapHandle(), MethodHandles.lookup(), "initializing", TableRow$1.initType()), null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            // Example: for a new TableRow$1 t, the cached target is called as (TableRow$1)Object
            // with t, and its return value becomes t's data.
            return (Object)((CallSite)linkage.get()).getTarget().invokeExact(instance);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", TableRow$1.bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                // A NoSuchMethodException or IllegalAccessException here is converted by failure
                // into the matching LinkageError and cached.
                linkage = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] classArray = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, classArray);
    }

    private static MethodType initType() {
        Class<?>[] classArray = new Class<?>[]{TableRow$1.class};
        return MethodType.methodType(Object.class, classArray);
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first store into an empty cell sticks; a thread that loses the race
            // discards its own Linkage and returns the stored one.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // A result that is not a CallSite, or whose target type differs from arguments[2],
                // is rejected; these runtime exceptions are wrapped below.
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2) throw new BootstrapMethodError();
                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                // The bootstrap result is passed through an identity handle typed by the class in
                // arguments[2], which converts it to that class or fails.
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
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            // Starts from IncompatibleClassChangeError and replaces it when the exception is an
            // IllegalAccessException, NoSuchMethodException or NoSuchFieldException.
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
            // The new error's cause is the exception's own cause when it has one, otherwise the
            // exception itself.
            if ((cause = reflectiveOperationException.getCause()) == null) {
                cause = reflectiveOperationException;
            }
            linkageError.initCause(cause);
            return linkageError;
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Callers write throw Linkage.pass(x); the declared return value is never produced,
            // since this line always throws.
            throw (T)throwable;
        }
    }
}
