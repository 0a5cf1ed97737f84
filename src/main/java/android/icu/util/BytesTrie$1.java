/*
 * Gives each instance a data slot that is filled once, at construction, by calling a lazily linked
 * method handle. $$robo$init asks $$robo$initSite for the value only while __robo_data__ is null.
 * On first use, $$robo$initSite links a CallSite: it gets the static bootstrapInit of
 * InvokeDynamicSupport through bootstrapHandle and calls it with the name "initializing" and the
 * type (BytesTrie$1)Object. Linkage has two cells that cache the bootstrap handle and the call
 * site, so a link failure is cached as well and rethrown rather than retried.
 */
package android.icu.util;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class BytesTrie$1
implements ShadowedObject {
    /**
     * Holds what the linked "initializing" target returned for this instance. It is transient, so
     * Java serialization leaves it out, and $$robo$getData returns it as is.
     */
    public transient Object __robo_data__;

    public BytesTrie$1() {
        this.$$robo$init();
    }

    /**
     * Cell 0 holds the call site. If threads race to link it, keep lets the first stored Linkage
     * win. invokeExact needs the target type to be exactly (BytesTrie$1)Object, and site has
     * already checked this against initType.
     */
    private static Object $$robo$initSite(BytesTrie$1 instance) {
        Linkage site = Linkage.cells.get(0);
        if (site == null) {
            try {
                site = Linkage.keep(0, Linkage.site(BytesTrie$1.bootstrapHandle(), MethodHandles.lookup(), "initializing", BytesTrie$1.initType()), null);
            }
            catch (LinkageError error) {
                site = Linkage.keep(0, null, error);
            }
        }
        try {
            return (Object) ((CallSite)site.get()).getTarget().invokeExact(instance);
        }
        catch (Throwable throwable) {
            // pass always throws, so this throw never runs and exists only so the method compiles.
            throw Linkage.pass(throwable);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * A null result leaves the slot empty, so a later call would run the init target again.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = BytesTrie$1.$$robo$initSite(this);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle. If the lookup fails, failure turns the error into a
     * LinkageError, which is cached and thrown on every call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage site = Linkage.cells.get(1);
        if (site == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                site = Linkage.keep(1, lookup.findStatic(InvokeDynamicSupport.class, "bootstrapInit", BytesTrie$1.bootstrapType()), null);
            }
            catch (ReflectiveOperationException cause) {
                site = Linkage.keep(1, null, Linkage.failure(cause));
            }
            catch (LinkageError error) {
                site = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) site.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initType() {
        Class<?>[] parameters = new Class<?>[1];
        parameters[0] = BytesTrie$1.class;
        return MethodType.methodType(Object.class, parameters);
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final LinkageError error;
        final Object value;

        Linkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
                throw new BootstrapMethodError();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        Object get() {
            LinkageError linkageError = this.error;
            if (linkageError != null) {
                throw linkageError;
            }
            return this.value;
        }

        // Only the first value stored in a cell is kept; later callers get that one.
        static Linkage keep(int cell, Object object, LinkageError linkageError) {
            cells.compareAndSet(cell, null, new Linkage(object, linkageError));
            return cells.get(cell);
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the access, method and field
         * exceptions map to their matching errors, and any other kind becomes
         * IncompatibleClassChangeError. The attached cause is the exception's own cause, or the
         * exception itself if it has none.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError)exception.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(exception.getMessage());
            }
            linkageError.initCause(exception.getCause() == null ? exception : exception.getCause());
            return linkageError;
        }

        /**
         * Errors pass through unchanged. Any other throwable is wrapped in BootstrapMethodError,
         * including the two thrown here for a result that is not a CallSite or whose target type
         * differs from arguments[2].
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (made instanceof CallSite) {
                    if (((CallSite)made).getTarget().type().equals(arguments[2])) {
                        return made;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        // Rethrows any throwable without wrapping it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }

}
