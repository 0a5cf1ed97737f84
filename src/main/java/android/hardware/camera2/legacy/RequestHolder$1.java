/*
 * Carries no behaviour beyond per-instance data: the constructor calls $$robo$init, which fetches
 * an object from an "initializing" call site and keeps it in __robo_data__. The nested Linkage
 * class caches the call site in slot 0 and the bootstrapInit handle in slot 1, so each is looked
 * up at most once and a linking failure is rethrown on every later use.
 */
package android.hardware.camera2.legacy;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class RequestHolder$1 implements ShadowedObject {
    /**
     * Null until $$robo$init runs; after that the first value stays, and transient keeps it out of
     * serialization.
     */
    public transient java.lang.Object __robo_data__;
    public RequestHolder$1() {
        $$robo$init();
    }
    protected void $$robo$init() {
        // Guards against relinking; a second call keeps the stored data.
        if (__robo_data__ == null) {
            __robo_data__ = linkInitializing(this);
        }
    }
    public java.lang.Object $$robo$getData() {
        return this.__robo_data__;
    }
    private static java.lang.Object linkInitializing(android.hardware.camera2.legacy.RequestHolder$1 self) {
        // Slot 0 caches the site, or the LinkageError from building it, so failures are not
        // retried.
        Linkage result = Linkage.cells.get(0);
        if (result == null) {
            try {
                result = Linkage.keep(0, Linkage.site(bootstrapHandle(),java.lang.invoke.MethodHandles.lookup(),"initializing",initializingType()), null);
            } catch (LinkageError e) {
                result = Linkage.keep(0, null, e);
            }
        }
        try {
            return (java.lang.Object) ((java.lang.invoke.CallSite) result.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
            // Rethrows the target's Throwable unwrapped, checked ones included.
            throw Linkage.<RuntimeException>pass(t);
        }
    }
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        // Slot 1 holds the bootstrapInit handle; reflective failures are turned into the matching
        // LinkageError before being cached.
        Linkage result = Linkage.cells.get(1);
        if (result == null) {
            try {
                result = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
                        "bootstrapInit", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                result = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                result = Linkage.keep(1, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) result.get();
    }
    private static java.lang.invoke.MethodType bootstrapType() {
        // Matches the three arguments passed to site: lookup, name and call type.
        java.lang.Class[] types = new java.lang.Class[] { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class };
        return MethodType.methodType(java.lang.invoke.CallSite.class, types);
    }
    private static java.lang.invoke.MethodType initializingType() {
        // The receiver is the only parameter, which fits invokeExact(self) with its Object cast.
        java.lang.Class[] types = new java.lang.Class[] { RequestHolder$1.class };
        return MethodType.methodType(java.lang.Object.class, types);
    }

    private static final class Linkage {
        /**
         * Two slots: 0 for the call site, 1 for the bootstrap handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<android.hardware.camera2.legacy.RequestHolder$1.Linkage> cells = new AtomicReferenceArray<>(2);
        final java.lang.Object value;
        final LinkageError error;
        Linkage(final java.lang.Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static android.hardware.camera2.legacy.RequestHolder$1.Linkage keep(final int index, final java.lang.Object value, final LinkageError error) {
            // Only the first writer fills a slot; a thread that loses the race returns the stored
            // entry.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }
        
        java.lang.Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        
        static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object ... args) {
            // args[2] is the expected type; the target must match it exactly. Errors pass through
            // and any other Throwable is wrapped in BootstrapMethodError.
            try {
                java.lang.Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new java.lang.ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }
        
        static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object ... args) {
            try {
                // Needs a bootstrap whose first parameter is a Lookup and that takes two or more
                // parameters; the result is checked against the class in args[2].
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((java.lang.Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }
        
        static LinkageError failure(ReflectiveOperationException cause) {
            // Reuses a LinkageError already inside the exception; otherwise maps IllegalAccess,
            // NoSuchMethod and NoSuchField exceptions to their errors, defaulting to
            // IncompatibleClassChangeError.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new java.lang.IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new java.lang.IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new java.lang.NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new java.lang.NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }
        
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The erased cast lets any Throwable escape without a throws clause.
            throw (T) t;
        }
    }
}
