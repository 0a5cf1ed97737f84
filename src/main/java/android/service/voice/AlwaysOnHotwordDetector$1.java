/*
 * Gives each instance a per-object data slot that InvokeDynamicSupport fills through a call site
 * linked on first use. The constructor calls $$robo$init, which calls initializeData at most once
 * per object. initializeData takes from the shared Linkage cells a call site built by the
 * bootstrapInit handle and invokes its target with this object. Both the call site and the
 * bootstrap handle are linked once and then reused by every later instance, and a linkage failure
 * is reused in the same way.
 */
package android.service.voice;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class AlwaysOnHotwordDetector$1 implements ShadowedObject {
    /**
     * Holds whatever the initializing call site returned; transient, so Java serialization skips
     * it, and null until $$robo$init runs.
     */
    public transient Object __robo_data__;
    public AlwaysOnHotwordDetector$1() {
        $$robo$init();
    }
    protected void $$robo$init() {
        // The null check keeps an existing slot, so a second call to $$robo$init leaves the first
        // result in place.
        if (__robo_data__ == null) {
            __robo_data__ = initializeData(this);
        }
    }
    public Object $$robo$getData() {
        return __robo_data__;
    }
    private static Object initializeData(AlwaysOnHotwordDetector$1 self) {
        // Cell 0 caches the call site. Several threads may bootstrap at once, but keep stores only
        // the first result and every caller uses that one.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError error) {
                // A failed link is stored too, so later instances rethrow the same error from get
                // instead of bootstrapping again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types to match the site type exactly: a self argument
            // of this class and an Object result, as initializingType builds. Any other shape
            // throws WrongMethodTypeException.
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
            // pass rethrows the Throwable unchanged, checked or not; the throw keyword only tells
            // the compiler the method ends here.
            throw Linkage.pass(t);
        }
    }
    private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(1, null, Linkage.failure(ex));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    private static java.lang.invoke.MethodType bootstrapType() {
        // The bootstrap method must accept (Lookup, String, MethodType) and return a CallSite,
        // matching the three arguments site passes in that order.
        java.lang.Class<?>[] parameters = { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class };
        return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
    }
    private static java.lang.invoke.MethodType initializingType() {
        java.lang.Class<?>[] parameters = { AlwaysOnHotwordDetector$1.class };
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
    }
    // Lazily linked call sites and method handles, one cell each; a linkage failure is kept and rethrown.
    private static final class Linkage {
        /**
         * Two cells: index 0 holds the initializing call site and index 1 the bootstrapInit
         * handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(2);
        final java.lang.Object value;
        final java.lang.LinkageError error;
        Linkage(java.lang.Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static Linkage keep(int cell, java.lang.Object value, java.lang.LinkageError error) {
            // compareAndSet from null lets only the first writer win. Re-reading the cell returns
            // the winner, so racing callers all end with the same Linkage even when their own
            // attempt lost.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }
        java.lang.Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * Runs bootstrap b with args and checks that the result is a CallSite whose target type
         * equals args[2], the requested MethodType. Errors pass through as they are; any other
         * Throwable is wrapped in BootstrapMethodError.
         */
        static java.lang.Object site(java.lang.invoke.MethodHandle b, java.lang.Object... args) {
            try {
                java.lang.Object site = b.invokeWithArguments(args);
                if (!(site instanceof java.lang.invoke.CallSite)) throw new java.lang.ClassCastException();
                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return site;
            } catch (java.lang.Error ex) {
                throw ex;
            } catch (java.lang.Throwable ex) {
                throw new java.lang.BootstrapMethodError(ex);
            }
        }
        static java.lang.Object constant(java.lang.invoke.MethodHandle b, java.lang.Object... args) {
            try {
                if (b.type().parameterCount() < 2 || b.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new java.lang.BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity(((java.lang.Class<?>) args[2])).invoke(b.invokeWithArguments(args));
            } catch (java.lang.Error ex) {
                throw ex;
            } catch (java.lang.Throwable ex) {
                throw new java.lang.BootstrapMethodError(ex);
            }
        }
        /**
         * Turns a reflective lookup failure into the matching LinkageError. For example,
         * NoSuchMethodException becomes NoSuchMethodError with the same message,
         * IllegalAccessException becomes IllegalAccessError, and anything else becomes
         * IncompatibleClassChangeError. A cause that is already a LinkageError is returned as is.
         */
        static java.lang.LinkageError failure(java.lang.ReflectiveOperationException ex) {
            if (ex.getCause() instanceof java.lang.LinkageError) return (java.lang.LinkageError) ex.getCause();
            java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof java.lang.IllegalAccessException) error = new java.lang.IllegalAccessError(ex.getMessage());
            if (ex instanceof java.lang.NoSuchMethodException) error = new java.lang.NoSuchMethodError(ex.getMessage());
            if (ex instanceof java.lang.NoSuchFieldException) error = new java.lang.NoSuchFieldError(ex.getMessage());
            // The new error's cause is the exception's own cause when it has one, otherwise the
            // exception itself.
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }
        /**
         * T is inferred as RuntimeException at each call, so checked exceptions escape without a
         * throws clause; no value is ever returned.
         */
        static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
