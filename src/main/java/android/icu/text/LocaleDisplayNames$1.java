/*
 * Gives each new object a data value produced by a dynamically linked "initializing" call site,
 * and links that site only once. The constructor runs $$robo$init, which calls linkInit while
 * __robo_data__ is null. linkInit bootstraps the site through InvokeDynamicSupport.bootstrapInit
 * and invokes its target with the new object. The bootstrap handle (cell 1) and the call site
 * (cell 0) live in the static Linkage cells shared by every instance, so later objects reuse them.
 * A linking failure is stored in the same cell and thrown again on each later construction.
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

public class LocaleDisplayNames$1 implements ShadowedObject {

    public LocaleDisplayNames$1() {
          // If linking or the target throws, the constructor throws too and no object is produced.
          $$robo$init();
    }
    // Links the "initializing" call site once, then invokes its target.
    private static Object linkInit(LocaleDisplayNames$1 realObject) {
        // Cell 0 holds either the linked call site or the error from linking it; null means no
        // caller has linked it yet.
        Linkage linked = Linkage.get(0);
        if (linked == null) {
            try {
                // Linkage.site rejects a site whose target type is not exactly initType, which
                // keeps the invokeExact call below from failing on a type mismatch.
                linked = Linkage.site(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "initializing", initType()));
            } catch (LinkageError ex) {
                // Storing the error means later constructions rethrow it rather than trying to
                // bootstrap again.
                linked = Linkage.site(0, ex);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(realObject);
        } catch (Throwable e) {
            // pass rethrows whatever invokeExact throws, checked or not, without wrapping it.
            throw Linkage.pass(e);
        }
    }
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.get(1);
        if (linked != null) return (MethodHandle) linked.get();
        try {
            // Racing threads may each look up the handle, but compareAndSet keeps only the first
            // stored cell, and every caller returns that one.
            linked = Linkage.site(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapType()));
        } catch (ReflectiveOperationException ex) {
            linked = Linkage.site(1, Linkage.failure(ex));
        } catch (LinkageError ex) {
            linked = Linkage.site(1, ex);
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }
    private static MethodType initType() {
        return MethodType.methodType(Object.class, LocaleDisplayNames$1.class);
    }

    private static final class Linkage {
        /**
         * Write-once cells: index 0 for the call site, index 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static Linkage get(final int index) {
            return cells.get(index);
        }
        static Linkage site(final int index, final Object value) {
            cells.compareAndSet(index, null, new Linkage(value, null));
            return cells.get(index);
        }
        static Linkage site(final int index, final LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(null, error));
            return cells.get(index);
        }
        Object get() {
            if (error != null) throw error;
            return value;
        }
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                // arguments[2] is the expected MethodType passed in by linkInit.
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }
        static LinkageError failure(final ReflectiveOperationException e) {
            // A LinkageError cause is returned as it is; otherwise the exception type picks the
            // error, so NoSuchMethodException gives NoSuchMethodError, and unlisted types get
            // IncompatibleClassChangeError.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError f = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) f = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) f = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) f = new NoSuchFieldError(e.getMessage());
            f.initCause(e.getCause() != null ? e.getCause() : e);
            return f;
        }
        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T { throw (T) t; }
    }
    public transient Object __robo_data__;

    protected void $$robo$init() {
      if (__robo_data__ == null) {
        __robo_data__ = linkInit(this);
      }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }
}
