/*
 * Gives each instance a per-object data value obtained once through a call site that Robolectric's
 * InvokeDynamicSupport.bootstrapInit builds. The constructor runs $$robo$init, which calls
 * callInitialize only while __robo_data__ is null. callInitialize links the "initializing" site
 * into Linkage cell 0, using the bootstrap handle cached in cell 1, and invokes the site's target
 * with the instance. A failure to resolve either cell is stored as a LinkageError and rethrown on
 * every later call.
 */
package android.location;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;

/** anonymous inner class */
public class GpsNavigationMessageListenerTransport$1 implements org.robolectric.internal.bytecode.ShadowedObject {
    /**
     * Holds whatever the initializing call site returned; transient, so default Java serialization
     * leaves it out.
     */
    public transient Object __robo_data__;

    public GpsNavigationMessageListenerTransport$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check keeps a value that is already set; a null result from callInitialize
        // leaves the field null, so the next call links nothing new but invokes the site again.
        if (__robo_data__ == null) {
            __robo_data__ = callInitialize(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static Object callInitialize(GpsNavigationMessageListenerTransport$1 self) {
        // Only a thread that finds cell 0 empty builds a site, and keep() makes racing threads all
        // use whichever Linkage was stored first.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()),
                        null);
            } catch (LinkageError error) {
                // The failure is cached too, so later calls rethrow the same error instead of
                // linking again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (GpsNavigationMessageListenerTransport$1)Object,
            // hence the cast to Object; site() has already checked that the target has this type.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            // Any throwable from the target, checked or not, reaches the caller unchanged.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                                initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure becomes the matching LinkageError, e.g.
                // NoSuchMethodException becomes NoSuchMethodError.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        Class<?>[] parameters = {GpsNavigationMessageListenerTransport$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /** Caches a resolved call site or method handle, or the error from resolving it, per slot. */
    private static final class Linkage {
        /**
         * Slot 0 holds the initializing call site and slot 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet succeeds only while the slot is still null, so a losing thread's
            // Linkage is dropped and the winner's is returned.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType. Both checks throw inside the try, so
                // their exceptions reach the Throwable handler and come out wrapped in
                // BootstrapMethodError.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take a Lookup first and at least one more parameter;
                // otherwise the call fails with a plain BootstrapMethodError.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // invoke adapts the identity handle for the class in arguments[2], so the
                // bootstrap's result is cast to that type, and a ClassCastException is wrapped
                // below.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // The later checks replace this default, so an IllegalAccessException without a cause
            // becomes an IllegalAccessError whose cause is that exception.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /** Rethrows any throwable without declaring it. */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // T is erased to Throwable, so this cast checks nothing and the given throwable is
            // thrown as is. The RuntimeException return type lets callers write throw pass(...).
            throw (T) thrown;
        }
    }
}
