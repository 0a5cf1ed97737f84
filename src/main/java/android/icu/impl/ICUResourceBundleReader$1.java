/*
 * Gives each instance a per-object data value that comes from a call site built by Robolectric's
 * InvokeDynamicSupport.bootstrapInit, linked lazily at first use. The constructor calls
 * $$robo$init, which asks initializeSite for the value. initializeSite takes its CallSite from
 * slot 0 of Linkage.cells, and the bootstrap handle behind it comes from slot 1 via
 * bootstrapInitHandle. Each slot is written once, with either the linked object or the
 * LinkageError met while linking, so later calls reuse that result or rethrow that same error.
 */
package android.icu.impl;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ICUResourceBundleReader$1 implements ShadowedObject {
    /**
     * Holds whatever the linked "initializing" target returned for this instance; transient keeps
     * it out of Java serialization.
     */
    public transient Object __robo_data__;

    public ICUResourceBundleReader$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check lets $$robo$init be called more than once: after the first call sets the
        // value, later calls leave it as is.
        if (__robo_data__ == null) {
            __robo_data__ = initializeSite(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static Object initializeSite(ICUResourceBundleReader$1 shadowedInstance) {
        // If two threads both see null here, both may bootstrap, but keep stores only the first
        // result and hands that same Linkage back to each caller.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // site requires the bootstrap result to be a CallSite whose target type equals
                // initializingType, (ICUResourceBundleReader$1)Object, which is the exact type
                // invokeExact below needs.
                linkage = Linkage.keep(0, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), /* error */ null);
            } catch (LinkageError e) {
                // A failed link is cached as well, so every later construction rethrows the same
                // LinkageError instead of trying to link again.
                linkage = Linkage.keep(0, null, e);
            }
        }
        try {
            MethodHandle target = ((CallSite) linkage.get()).getTarget();
            return (Object) target.invokeExact(shadowedInstance);
        } catch (Throwable e) {
            // pass always throws, so the throw keyword is never reached; it rethrows any
            // Throwable, checked ones included, unchanged and unwrapped.
            throw Linkage.pass(e);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        // Slot 1 caches a handle to InvokeDynamicSupport.bootstrapInit of type (Lookup, String,
        // MethodType)CallSite; a reflective failure is turned into a LinkageError and cached like
        // a success.
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup()
                        .findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), /* error */ null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, new Class<?>[] {
                MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType initializingType() {
        return MethodType.methodType(Object.class, new Class<?>[] {
                ICUResourceBundleReader$1.class });
    }


    /**
     * One cached link result, either a value or an error. The two cells are index 0 for the
     * CallSite and index 1 for the bootstrap handle.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, final Object value, final LinkageError error) {
            // compareAndSet from null lets the first writer win; reading the slot back returns
            // that winner even when this caller's new Linkage was dropped.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored error is thrown on every get, so a failed link keeps failing the same way.
            if (error != null)
                throw error;
            return value;
        }

        static Object site(final MethodHandle bootstrapMethod, final Object... args) {
            try {
                final Object object = bootstrapMethod.invokeWithArguments(args);
                if (!(object instanceof CallSite))
                    throw new ClassCastException();
                // args[2] is the MethodType the caller passed after the lookup and the name; a
                // CallSite of any other type is rejected here.
                if (!((CallSite) object).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return object;
            } catch (final Error e) {
                throw e;
            } catch (final Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(final MethodHandle bootstrapMethod, final Object... args) {
            try {
                if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                final Class<?> valueType = (Class<?>) args[2];
                return MethodHandles.identity(valueType).invoke(bootstrapMethod.invokeWithArguments(args));
            } catch (final Error e) {
                throw e;
            } catch (final Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(final ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();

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

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable e) throws T {
            throw (T) e;
        }
    }
}
