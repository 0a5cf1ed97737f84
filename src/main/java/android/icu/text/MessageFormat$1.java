/*
 * Fills a per-object data slot for MessageFormat$1 once, during construction, from a call site
 * that Robolectric's InvokeDynamicSupport.bootstrapInit links on first use. The constructor calls
 * $$robo$init, which calls initSite. initSite gets the bootstrap handle through
 * initBootstrapHandle, has Linkage.site build and check the site, then invokes the site's target
 * with the new object. The handle (cell 1) and the site (cell 0) are cached in the static
 * Linkage.cells, so later objects reuse them. A link failure is cached the same way and rethrown
 * on every later construction.
 */
package android.icu.text;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class MessageFormat$1 implements ShadowedObject {
    /**
     * Holds whatever the init call site returned for this object; transient, so Java serialization
     * skips it, and $$robo$init assigns it only while it is still null.
     */
    public transient Object __robo_data__;

    public MessageFormat$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    private static Object initSite(MessageFormat$1 receiver) {
        AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linkage = cells.get(0);
        if (linkage == null) {
            try {
                String invocation = "initializing";
                // The bootstrap receives (lookup, "initializing", (MessageFormat$1)Object). A site
                // with any other target type is rejected as BootstrapMethodError, a LinkageError,
                // so the catch below caches it and every later construction rethrows that same
                // error.
                Object site = Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), invocation, MethodType.methodType(Object.class, new Class[]{MessageFormat$1.class}));
                linkage = Linkage.keep(0, site, null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call shape to match the site type exactly, a MessageFormat$1
            // argument and an Object result; changing either here makes the call throw
            // WrongMethodTypeException.
            return ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        AtomicReferenceArray<Linkage> cells = Linkage.cells;
        Linkage linkage = cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class)), null);
            } catch (ReflectiveOperationException e) {
                // A failed reflective lookup is turned into the matching LinkageError before
                // caching, so a caller's LinkageError catch sees it when get() throws.
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    // Lazily linked call sites and handles, one cell each; a failed link keeps its error.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final LinkageError error;
        final Object value;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError already nested in the reflective exception is reused. Otherwise the
            // exception type picks the error: a NoSuchMethodException with no cause becomes a
            // NoSuchMethodError whose cause is that exception, and an unlisted type becomes
            // IncompatibleClassChangeError.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError compatibility = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                compatibility = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                compatibility = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                compatibility = new NoSuchFieldError(cause.getMessage());
            }
            compatibility.initCause(cause.getCause() == null ? cause : cause.getCause());
            return compatibility;
        }

        // Rethrows any throwable without having to declare it.
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            // Declaring RuntimeException as the return type lets callers write throw
            // Linkage.pass(x), which ends the path without a return value.
            throw (T) cause;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first entry for a cell sticks. If two threads link at once, both may run
            // the bootstrap, but each returns whichever Linkage won the compareAndSet, so all
            // callers share one result.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            LinkageError error = this.error;
            if (error == null) {
                return this.value;
            }
            throw error;
        }

        static Object site(MethodHandle bootstrap, Object lookup, String name, MethodType invocation, Object... staticArgs) {
            try {
                Object[] args = new Object[(staticArgs.length + 3)];
                args[0] = lookup;
                args[1] = name;
                args[2] = invocation;
                System.arraycopy(staticArgs, 0, args, 3, staticArgs.length);
                Object call = bootstrap.invokeWithArguments(args);
                if (!(call instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) call).getTarget().type().equals(invocation)) {
                    throw new WrongMethodTypeException();
                }
                return call;
            } catch (Error fatal) {
                // Errors pass through unchanged; any other throwable, including the
                // ClassCastException and WrongMethodTypeException above, is wrapped in
                // BootstrapMethodError.
                throw fatal;
            } catch (Throwable other) {
                throw new BootstrapMethodError(other);
            }
        }

        static Object constant(MethodHandle bootstrap, Object lookup, String name, Object invoked, Object... staticArgs) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object[] args = new Object[(staticArgs.length + 3)];
                args[0] = lookup;
                args[1] = name;
                args[2] = invoked;
                System.arraycopy(staticArgs, 0, args, 3, staticArgs.length);
                // The bootstrap result goes through the identity handle of the invoked class,
                // which casts it to that class; a mismatch raises ClassCastException, wrapped
                // below as BootstrapMethodError.
                return MethodHandles.identity((Class<?>) invoked).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error fatal) {
                throw fatal;
            } catch (Throwable other) {
                throw new BootstrapMethodError(other);
            }
        }
    }
}
