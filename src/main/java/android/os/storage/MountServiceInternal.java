/*
 * Abstract base for a service that takes external storage policies and answers per-uid,
 * per-package mount questions; its constructor dispatches through Robolectric call sites.
 * Construction first fills per-instance data through an "initializing" call site, then dispatches
 * __constructor__ through a call site whose fallback is an empty private $$robo$$ method. A nested
 * Linkage keeps each resolved handle, call site or linkage error in five atomic slots, one per
 * static helper, so each slot is resolved once. The nested ExternalStorageMountPolicy interface
 * declares the queries that a policy answers.
 */
package android.os.storage;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InstrumentedInterface;
import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public abstract class MountServiceInternal implements ShadowedObject {
    /**
     * Empty fallback target bound by handle$1; code placed here runs when the __constructor__ call
     * site falls back.
     */
    private void $$robo$$android_os_storage_MountServiceInternal$__constructor__() {
    }

    /**
     * The three abstract methods have no body here, so each concrete subclass decides what adding
     * a policy, a change notice for a uid and package, and a mount-mode query do.
     */
    public abstract void addExternalStoragePolicy(MountServiceInternal.ExternalStorageMountPolicy policy);

    public abstract void onExternalStoragePolicyChanged(int uid, String packageName);

    public abstract int getExternalStorageMountMode(int uid, String packageName);

    private void __constructor__() {
        $$robo$$android_os_storage_MountServiceInternal$__constructor__();
    }

    /**
     * $$robo$init must run before site$0 so that __robo_data__ is set when the __constructor__
     * target runs; a subclass constructor body runs only after both steps.
     */
    public MountServiceInternal() {
        $$robo$init();
        site$0(this);
    }

    /**
     * Value built by the bootstrapInit call site for this instance; transient, so Java
     * serialization leaves it out.
     */
    public transient Object __robo_data__;

    /**
     * Guarded by null, so repeated calls keep the first value.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = site$1(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    // synthesized
    private static void site$0(MountServiceInternal service) {
        // Slot 0 caches the __constructor__ call site for all instances of every subclass, since
        // the slots are static.
        android.os.storage.MountServiceInternal.Linkage linked = android.os.storage.MountServiceInternal.Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The expected type (MountServiceInternal)void sits at arguments[2], which
                // Linkage.site compares with the target type of the returned site.
                Object callSite = android.os.storage.MountServiceInternal.Linkage.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0);
                linked = android.os.storage.MountServiceInternal.Linkage.keep(0, callSite, null);
            } catch (LinkageError error) {
                // The error is cached, so each later construction fails the same way without a new
                // bootstrap attempt.
                linked = android.os.storage.MountServiceInternal.Linkage.keep(0, null, error);
            }
        }

        // invokeExact with the service argument and no result used matches
        // (MountServiceInternal)void exactly; a mismatch would throw WrongMethodTypeException.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(service);
        } catch (Throwable thrown) {
            // Exceptions from the target reach the caller unwrapped through pass.
            throw android.os.storage.MountServiceInternal.Linkage.pass(thrown);
        }
    }

    // synthesized
    private static MethodHandle handle$0() {
        // Slot 1 caches the bootstrap handle used by site$0.
        android.os.storage.MountServiceInternal.Linkage linked = android.os.storage.MountServiceInternal.Linkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0());
                linked = android.os.storage.MountServiceInternal.Linkage.keep(1, handle, null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into LinkageError subclasses so they fit
                // the cache's error field.
                linked = android.os.storage.MountServiceInternal.Linkage.keep(1, null, android.os.storage.MountServiceInternal.Linkage.failure(error));
            } catch (LinkageError error) {
                linked = android.os.storage.MountServiceInternal.Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    // synthesized
    private static MethodType type$0() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
        return MethodType.methodType(CallSite.class, parameters);
    }

    // synthesized
    private static MethodType type$1() {
        Class<?>[] parameters = new Class[]{MountServiceInternal.class};
        return MethodType.methodType(Void.TYPE, parameters);
    }

    // synthesized
    private static MethodHandle handle$1() {
        android.os.storage.MountServiceInternal.Linkage linked = android.os.storage.MountServiceInternal.Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with this class as special caller reaches the private method
                // directly; the result type is (MountServiceInternal)void.
                MethodHandle handle = MethodHandles.lookup().findSpecial(MountServiceInternal.class, "$$robo$$android_os_storage_MountServiceInternal$__constructor__", type$2(), MountServiceInternal.class);
                linked = android.os.storage.MountServiceInternal.Linkage.keep(2, handle, null);
            } catch (ReflectiveOperationException error) {
                linked = android.os.storage.MountServiceInternal.Linkage.keep(2, null, android.os.storage.MountServiceInternal.Linkage.failure(error));
            } catch (LinkageError error) {
                linked = android.os.storage.MountServiceInternal.Linkage.keep(2, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    // synthesized
    private static MethodType type$2() {
        Class<?>[] parameters = new Class[0];
        return MethodType.methodType(Void.TYPE, parameters);
    }

    // synthesized
    private static Object site$1(MountServiceInternal service) {
        // Slot 3 caches the "initializing" site, whose type (MountServiceInternal)Object is taken
        // from type$4.
        android.os.storage.MountServiceInternal.Linkage linked = android.os.storage.MountServiceInternal.Linkage.cells.get(3);
        if (linked == null) {
            try {
                Object callSite = android.os.storage.MountServiceInternal.Linkage.site(handle$2(), MethodHandles.lookup(), "initializing", type$4());
                linked = android.os.storage.MountServiceInternal.Linkage.keep(3, callSite, null);
            } catch (LinkageError error) {
                linked = android.os.storage.MountServiceInternal.Linkage.keep(3, null, error);
            }
        }

        try {
            // invokeExact needs the call to read as (MountServiceInternal)Object, which assigning
            // the result to an Object variable provides.
            Object result = ((CallSite) linked.get()).getTarget().invokeExact(service);
            return result;
        } catch (Throwable thrown) {
            throw android.os.storage.MountServiceInternal.Linkage.pass(thrown);
        }
    }

    // synthesized
    private static MethodHandle handle$2() {
        android.os.storage.MountServiceInternal.Linkage linked = android.os.storage.MountServiceInternal.Linkage.cells.get(4);
        if (linked == null) {
            try {
                // bootstrapInit takes only lookup, name and type, as type$3 shows, so no fallback
                // handle or int is passed.
                MethodHandle handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$3());
                linked = android.os.storage.MountServiceInternal.Linkage.keep(4, handle, null);
            } catch (ReflectiveOperationException error) {
                linked = android.os.storage.MountServiceInternal.Linkage.keep(4, null, android.os.storage.MountServiceInternal.Linkage.failure(error));
            } catch (LinkageError error) {
                linked = android.os.storage.MountServiceInternal.Linkage.keep(4, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    // synthesized
    private static MethodType type$3() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    // synthesized
    private static MethodType type$4() {
        Class<?>[] parameters = new Class[]{MountServiceInternal.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Policy callbacks keyed by uid and package name; extending InstrumentedInterface marks it for
     * Robolectric handling.
     */
    public interface ExternalStorageMountPolicy extends InstrumentedInterface {
        int getMountMode(int uid, String packageName);

        boolean hasExternalStorage(int uid, String packageName);
    }

    private static final class Linkage {
        /**
         * Five slots, indices 0 to 4, one per static helper; every helper reads its slot before
         * resolving.
         */
        static final AtomicReferenceArray<android.os.storage.MountServiceInternal.Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first stored outcome is kept; later calls return that winner even if their own
         * value differs.
         */
        static android.os.storage.MountServiceInternal.Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new android.os.storage.MountServiceInternal.Linkage(value, error));
            return (android.os.storage.MountServiceInternal.Linkage) cells.get(cell);
        }

        /**
         * A stored error is thrown again on every read, which keeps a broken link failing the same
         * way.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * The returned object must be a CallSite whose target type equals arguments[2]; otherwise
         * the failure ends up as a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Throws BootstrapMethodError if the bootstrap lacks a leading Lookup parameter or has
         * fewer than two parameters; any non-Error failure is wrapped the same way.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Checks run in order: IncompatibleClassChangeError is the default, and IllegalAccess,
         * NoSuchMethod and NoSuchField exceptions each replace it with their own error type.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                // The cause is the original exception's own cause if there is one, otherwise the
                // exception itself.
                error.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
                return error;
            }
        }

        /**
         * The unchecked cast lets checked exceptions leave methods that do not declare them; the
         * RuntimeException return type is never produced.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
