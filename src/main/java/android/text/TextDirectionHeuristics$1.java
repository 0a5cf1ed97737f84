/*
 * Holds only per-instance data: the constructor calls $$robo$init, which fills __robo_data__ once
 * from an initializing call site linked through Robolectric's InvokeDynamicSupport.bootstrapInit.
 * The call site and the bootstrap handle sit in the two slots of a private Linkage table, together
 * with any LinkageError raised while linking. Only the first result stored in a slot is kept, and
 * later calls reuse or rethrow it.
 */
package android.text;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TextDirectionHeuristics$1 implements ShadowedObject {
    public TextDirectionHeuristics$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // Returns early once data exists, so a second call never replaces the first value.
        if (__robo_data__ != null) {
          return;
        }
        __robo_data__ = linkInitializing(this);
    }

    public transient Object __robo_data__;
    public Object $$robo$getData() {
          return __robo_data__;
      }
    private static Object linkInitializing(
        android.text.TextDirectionHeuristics$1 self
    ) {
        // Slot 0 holds the call site; on first use it is built from the bootstrap handle in slot 1
        // and the type (TextDirectionHeuristics$1)Object, and a LinkageError thrown while building
        // is cached in its place.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
        try {
        linked = Linkage.keep(0, Linkage.site(
        linkBootstrapInitialize(),
        java.lang.invoke.MethodHandles.lookup(),
        "initializing",
        linkInitializingType()), null);
        } catch (LinkageError e) {
        linked = Linkage.keep(0, null, e);
        }
        }
        try {
        // The Object cast fixes the return type of invokeExact so it matches the target type
        // exactly.
        return (Object) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
        throw Linkage.pass(t);
        }
    }
    private static java.lang.invoke.MethodHandle linkBootstrapInitialize() {
        // Finds bootstrapInit once; a ReflectiveOperationException is turned into a LinkageError
        // by Linkage.failure, so the cell stores either the handle or an error.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
    java.lang.invoke.MethodHandles.lookup().findStatic(
        InvokeDynamicSupport.class,
        "bootstrapInit",
        linkBootstrapInitializeType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }
    private static java.lang.invoke.MethodType linkBootstrapInitializeType() {
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class,
                java.lang.invoke.MethodHandles.Lookup.class,
                String.class,
                java.lang.invoke.MethodType.class);
    }
    private static java.lang.invoke.MethodType linkInitializingType() {
    return java.lang.invoke.MethodType.methodType(Object.class,
                TextDirectionHeuristics$1.class);
    }
        /** Caches each linked call site or method handle, or the error from linking it, in its own cell. */
        private static final class Linkage {
            /**
             * Two slots: 0 for the initializing call site, 1 for the bootstrap handle.
             */
            static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
                    new java.util.concurrent.atomic.AtomicReferenceArray<>(2);
            final Object value;
            final LinkageError error;
    
            Linkage(Object value, LinkageError error) {
                this.value = value;
                this.error = error;
            }
    
            static Linkage keep(int slot, Object value, LinkageError error) {
                // compareAndSet from null keeps the first stored entry, so racing threads all get
                // the same Linkage back.
                cells.compareAndSet(slot, null, new Linkage(value, error));
                return cells.get(slot);
            }
    
            Object get() {
                // Cached failures are rethrown on every call instead of linking again.
                if (error != null) {
                    throw error;
                }
                return value;
            }
    
            static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
                try {
                    // arguments[2] is the requested MethodType; the returned target must equal it
                    // because it is invoked with invokeExact.
                    Object result = bootstrap.invokeWithArguments(arguments);
                    if (!(result instanceof java.lang.invoke.CallSite)) {
                        throw new ClassCastException();
                    }
                    if (!((java.lang.invoke.CallSite) result)
                            .getTarget()
                            .type()
                            .equals(arguments[2])) {
                        throw new java.lang.invoke.WrongMethodTypeException();
                    }
                    return result;
                } catch (Error e) {
                    throw e;
                } catch (Throwable t) {
                    throw new BootstrapMethodError(t);
                }
            }
    
            static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
                try {
                    if (bootstrap.type().parameterCount() < 2
                            || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                        throw new BootstrapMethodError();
                    }
                    Object value = bootstrap.invokeWithArguments(arguments);
                    return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2]).invoke(value);
                } catch (Error e) {
                    throw e;
                } catch (Throwable t) {
                    throw new BootstrapMethodError(t);
                }
            }
    
            /**
             * Returns a LinkageError cause as is; otherwise it picks IllegalAccessError,
             * NoSuchMethodError or NoSuchFieldError by exception type, falls back to
             * IncompatibleClassChangeError, and attaches the original cause.
             */
            static LinkageError failure(ReflectiveOperationException e) {
                if (e.getCause() instanceof LinkageError) {
                    return (LinkageError) e.getCause();
                }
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
                error.initCause(e.getCause() == null ? e : e.getCause());
                return error;
            }
    
            /**
             * Rethrows the throwable unchanged; T is inferred as RuntimeException at the call
             * site, so no checked exception must be declared.
             */
            static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
                throw (T) throwable;
            }
        }
}
