/*
 * Gives each TabWidget$1 object a data slot that Robolectric fills once, during construction, from
 * a CallSite built by InvokeDynamicSupport.bootstrapInit. The constructor calls $$robo$init, which
 * calls $$robo$initSite. That method resolves the bootstrap handle, links the call site and
 * invokes its target with the new object. The handle and the call site are cached in the static
 * Linkage cells 1 and 0. A linkage failure is cached the same way, so later constructions rethrow
 * that error rather than retry.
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

public class TabWidget$1
implements ShadowedObject {
    public transient Object __robo_data__;

    public TabWidget$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // Skips an already-filled slot, so calling $$robo$init again does not invoke the call site
        // a second time.
        if (this.__robo_data__ != null) return;
        this.__robo_data__ = TabWidget$1.$$robo$initSite(this);
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    private static Object $$robo$initSite(TabWidget$1 instance) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // Links under the name "initializing" with type (TabWidget$1)Object; site rejects
                // a call site whose target has any other type.
                linkage = Linkage.keep(0, Linkage.site(TabWidget$1.bootstrapHandle(), MethodHandles.lookup(), "initializing", TabWidget$1.initType()), null);
            }
            catch (LinkageError error) {
                // Caching the error means linkage is never retried: every later get on cell 0
                // rethrows this same error.
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static call type to match the target exactly, one TabWidget$1
            // argument and an Object result, so this cast and the parameter type must stay as they
            // are.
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
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", TabWidget$1.bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                // failure maps the reflective exception to a LinkageError before it is cached, for
                // instance NoSuchMethodException to NoSuchMethodError.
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
        Class<?>[] classArray = new Class<?>[]{TabWidget$1.class};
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

        /**
         * compareAndSet writes only into an empty cell. If two threads link at once, the first
         * store wins and both get that winner back; the other result is discarded.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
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
                // Neither exception here is an Error, so the catch below wraps each in a
                // BootstrapMethodError; arguments[2] is the requested MethodType.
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
                // The identity handle for the class in arguments[2], called with invoke, converts
                // the bootstrap result to that class, so a result of the wrong type fails and is
                // wrapped below.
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
            // Example: a NoSuchMethodException with no cause yields a NoSuchMethodError whose
            // cause is that exception; one with a cause gets that cause instead.
            if ((cause = reflectiveOperationException.getCause()) == null) {
                cause = reflectiveOperationException;
            }
            linkageError.initCause(cause);
            return linkageError;
        }

        // Rethrows any throwable without declaring it.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // The cast is unchecked and erased at run time, so any throwable escapes as is; the
            // return type only lets callers write throw Linkage.pass(x).
            throw (T)throwable;
        }
    }
}
