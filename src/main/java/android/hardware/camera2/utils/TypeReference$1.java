/*
 * Gives each new TypeReference$1 a per-object data slot, filled once by a call site that
 * Robolectric's InvokeDynamicSupport.bootstrapInit links. The constructor calls $$robo$init, which
 * calls initData; initData gets the bootstrap handle from bootstrapInitHandle, links the call
 * site, then invokes its target with the new object. Each resolved handle or call site is cached
 * in a fixed cell of the shared Linkage.cells array, and so is the LinkageError if resolving it
 * failed. Later instances reuse that cell, so a failure is rethrown each time and never retried.
 */
package android.hardware.camera2.utils;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TypeReference$1 implements ShadowedObject {
    /**
     * Holds whatever the init call site returned for this object; being transient, default Java
     * serialization skips it.
     */
    public transient Object __robo_data__;

    public TypeReference$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check stops a second call from replacing the value, but if the call site
        // returns null, the next call runs initData again.
        if (__robo_data__ == null) {
            __robo_data__ = initData(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static Object initData(TypeReference$1 caller) {
        // Cell 0 caches the linked init call site and cell 1 caches the bootstrap handle, so
        // bootstrapping happens at most once per class.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // site() checks that the bootstrap returned a CallSite whose target type equals
                // initType(), which is (TypeReference$1)Object; otherwise it throws.
                Object site = Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType());
                linkage = Linkage.keep(0, site, null);
            } catch (LinkageError e) {
                // Caching the error means every later construction rethrows this same
                // LinkageError.
                linkage = Linkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact static signature (TypeReference$1)Object, hence the cast
            // to Object; linkage.get() throws the cached error if linking failed.
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(caller);
        } catch (Throwable e2) {
            // pass rethrows the throwable unchanged, checked or not, without wrapping it.
            throw Linkage.pass(e2);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandle findStatic = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType());
                linkage = Linkage.keep(1, findStatic, null);
            } catch (ReflectiveOperationException e) {
                // failure turns the reflective exception into the matching LinkageError so that it
                // can be cached like any other link failure.
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e2) {
                linkage = Linkage.keep(1, null, e2);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapInitType() {
        // Lookup, name and type are the three leading arguments of a standard invokedynamic
        // bootstrap method.
        return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, new Class[]{TypeReference$1.class});
    }

    /* Lazily links each call site and caches the result, or the linkage failure, per cell. */
    private static final class Linkage {
        final Object value;
        /**
         * Two cells, at the fixed indexes 0 and 1 used above.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet stores only into an empty cell, so if two threads link at once,
            // reading the cell back gives both of them the first stored Linkage.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // invokeWithArguments spreads args, so args must start with the lookup, the name
                // and the expected MethodType.
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                MethodHandle target = ((CallSite) site).getTarget();
                // args[2] is the expected MethodType; a mismatch here would otherwise fail later
                // at invokeExact.
                if (!target.type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable e2) {
                throw new BootstrapMethodError(e2);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e2) {
                throw new BootstrapMethodError(e2);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError already carried as the cause is returned as is.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            // IncompatibleClassChangeError is the fallback; for example, a NoSuchMethodException
            // from findStatic becomes a NoSuchMethodError with the same message.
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
            // The cause is the original cause when there is one, and otherwise the reflective
            // exception itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            // The cast to T is erased, so any Throwable is thrown as is; the RuntimeException
            // return type lets callers write throw pass(e).
            throw (T) e;
        }
    }
}
