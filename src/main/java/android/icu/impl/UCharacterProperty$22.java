/*
 * Provides a combining-class integer property whose value for a code point is the low byte of the
 * NFC implementation's FCD16 value. The constructor body and getValue body are not run directly:
 * each goes through a static *Site method that, on first use, links a CallSite by invoking
 * Robolectric's InvokeDynamicSupport bootstrap with a lookup, a name, the expected type and a
 * findSpecial handle to the private body, then calls the site's target exactly. Handles, sites and
 * link failures are cached in Linkage's static seven-slot array. Per-instance data from a separate
 * init site is stored in __robo_data__ before the constructor site runs.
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

@SuppressWarnings({"UnusedDeclaration"})
public class UCharacterProperty$22 extends UCharacterProperty.CombiningClassIntProperty implements ShadowedObject {
    // Per-instance data returned by the init call site; null until $$robo$init runs, and transient
    // so default Java serialization skips it.
    public transient java.lang.Object __robo_data__;
    // Outer instance given to the two-argument constructor; the public no-argument constructor
    // does not set it, so there it stays null.
    UCharacterProperty owner;

    // Order matters: the superclass constructor binds to owner with the given column, init data is
    // created next, and only then is the constructor body dispatched through slot 0 with the same
    // arguments.
    UCharacterProperty$22(UCharacterProperty owner, int column) {
        owner.super(column);
        this.owner = owner;
        $$robo$init();
        constructorSite(this, owner, column);
    }

    private void __constructor__(UCharacterProperty owner, int column) {
        $$robo$$android_icu_impl_UCharacterProperty_22$__constructor__(owner, column);
    }

    // Constructor body, empty here; it is the implementation handle bound for the constructor
    // site, so anything added here runs after $$robo$init.
    private void $$robo$$android_icu_impl_UCharacterProperty_22$__constructor__(UCharacterProperty owner, int column) {
    }

    @Override
    int getValue(int c) {
        // Dispatches through slot 3; the implementation handle given to the bootstrap is the
        // private body below.
        return getValueSite(this, c);
    }

    private final int $$robo$$android_icu_impl_UCharacterProperty_22$getValue(int c) {
        // Takes the FCD16 value for c from the shared NFC normalizer implementation and keeps only
        // its low 8 bits, so the result lies in 0..255; for example 0x1234 yields 0x34.
        return Norm2AllModes.getNFCInstance().impl.getFCD16(c) & 0xff;
    }

    // Uses UCharacterProperty.INSTANCE as outer instance and SRC_NONE as column; it runs
    // $$robo$init but neither sets owner nor goes through the constructor call site.
    public UCharacterProperty$22() {
        UCharacterProperty.INSTANCE.super(UCharacterProperty.SRC_NONE);
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check keeps the first data object, so a repeated call does not replace it.
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    @Override
    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    private static void constructorSite(UCharacterProperty$22 instance, UCharacterProperty owner, int column) {
        // A null slot means no thread has stored a linked site or a failure yet.
        final Linkage linkage = Linkage.cells.get(0);
        Linkage linked = linkage;
        if (linkage == null) {
            try {
                // Bootstrap arguments in order: lookup, method name, expected site type,
                // implementation handle and a trailing int 0; site() checks that the returned
                // target's type equals constructorType().
                linked = Linkage.keep(0, Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "__constructor__",
                        constructorType(),
                        constructorHandle(),
                        0
                ), null);
            } catch (LinkageError linkageError) {
                // A failed link is cached as well, so every later call rethrows this same error
                // instead of retrying.
                linked = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            final MethodHandle target = (MethodHandle) ((CallSite) linked.get()).getTarget();
            // invokeExact needs the static argument types to match the target type
            // (UCharacterProperty$22, UCharacterProperty, int)void exactly.
            target.invokeExact(instance, owner, column);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        final Linkage linkage = Linkage.cells.get(1);
        Linkage linked = linkage;
        if (linkage == null) {
            try {
                // Resolves InvokeDynamicSupport.bootstrap as (Lookup, String, MethodType,
                // MethodHandle, int)CallSite; a reflective failure is turned into a LinkageError
                // by Linkage.failure before caching.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linked = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(1, null, linkageError);
            }
        }
        // A cached failure is thrown here while the argument list for site() is being built, so
        // the caller's LinkageError handler stores that error in its own slot too.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        final Class<?>[] ptypes = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, ptypes);
    }

    private static MethodType constructorType() {
        final Class<?>[] ptypes = {UCharacterProperty$22.class, UCharacterProperty.class, int.class};
        return MethodType.methodType(void.class, ptypes);
    }

    private static MethodHandle constructorHandle() {
        final Linkage linkage = Linkage.cells.get(2);
        Linkage linked = linkage;
        if (linkage == null) {
            try {
                // findSpecial binds the private method without virtual dispatch and prepends the
                // receiver, giving (UCharacterProperty$22, UCharacterProperty, int)void, which
                // equals constructorType().
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(UCharacterProperty$22.class, "$$robo$$android_icu_impl_UCharacterProperty_22$__constructor__", constructorHandleType(), UCharacterProperty$22.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linked = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(2, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorHandleType() {
        // Declared parameters only; the receiver is added by findSpecial.
        final Class<?>[] ptypes = {UCharacterProperty.class, int.class};
        return MethodType.methodType(void.class, ptypes);
    }

    private static int getValueSite(UCharacterProperty$22 instance, int c) {
        final Linkage linkage = Linkage.cells.get(3);
        Linkage linked = linkage;
        if (linkage == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "getValue",
                        getValueSiteType(),
                        getValueHandle(),
                        0
                ), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            final MethodHandle target = (MethodHandle) ((CallSite) linked.get()).getTarget();
            // The int cast keeps the call's type as (UCharacterProperty$22, int)int, which
            // invokeExact requires.
            return (int) target.invokeExact(instance, c);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType getValueSiteType() {
        final Class<?>[] ptypes = {UCharacterProperty$22.class, int.class};
        return MethodType.methodType(int.class, ptypes);
    }

    private static MethodHandle getValueHandle() {
        final Linkage linkage = Linkage.cells.get(4);
        Linkage linked = linkage;
        if (linkage == null) {
            try {
                // Resulting handle type is (UCharacterProperty$22, int)int, matching
                // getValueSiteType().
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(UCharacterProperty$22.class, "$$robo$$android_icu_impl_UCharacterProperty_22$getValue", getValueHandleType(), UCharacterProperty$22.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linked = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(4, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType getValueHandleType() {
        final Class<?>[] ptypes = {int.class};
        return MethodType.methodType(int.class, ptypes);
    }

    private static java.lang.Object initSite(UCharacterProperty$22 instance) {
        final Linkage linkage = Linkage.cells.get(5);
        Linkage linked = linkage;
        if (linkage == null) {
            try {
                // Only lookup, name and type are passed, so inside site() parameters[2] is
                // initSiteType() and the target must be (UCharacterProperty$22)Object.
                linked = Linkage.keep(5, Linkage.site(
                        initBootstrapHandle(),
                        MethodHandles.lookup(),
                        "initializing",
                        initSiteType()
                ), null);
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            final MethodHandle target = (MethodHandle) ((CallSite) linked.get()).getTarget();
            return (java.lang.Object) target.invokeExact(instance);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        final Linkage linkage = Linkage.cells.get(6);
        Linkage linked = linkage;
        if (linkage == null) {
            try {
                // bootstrapInit takes just the three standard bootstrap arguments, with no
                // implementation handle.
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linked = Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = Linkage.keep(6, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        final Class<?>[] ptypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, ptypes);
    }

    private static MethodType initSiteType() {
        final Class<?>[] ptypes = {UCharacterProperty$22.class};
        return MethodType.methodType(java.lang.Object.class, ptypes);
    }

    // One slot per call site or handle; holds the first resolved value or the error it failed with.
    private static final class Linkage {
        /**
         * Slots 0 to 6: constructor site, bootstrap handle, constructor handle, getValue site,
         * getValue handle, init site, init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);

        final java.lang.Object value;
        final LinkageError error;

        Linkage(java.lang.Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(final int index, java.lang.Object value, LinkageError error) {
            // compareAndSet lets only the first writer fill a slot; a thread that loses a race
            // drops its own result and returns the winner's, so all callers share one value or one
            // error.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        java.lang.Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static java.lang.Object site(final MethodHandle handle, final java.lang.Object... parameters) {
            try {
                final java.lang.Object value = handle.invokeWithArguments(parameters);
                // Non-CallSite results and a target type unequal to parameters[2] are rejected;
                // neither exception is an Error, so both leave wrapped in BootstrapMethodError.
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(parameters[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static java.lang.Object constant(final MethodHandle handle, final java.lang.Object... parameters) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                final Class<?> type = (Class<?>) parameters[2];
                // Passing the bootstrap result through an identity handle for the Class in
                // parameters[2] makes invoke cast or convert it to that type, throwing if it does
                // not fit.
                return MethodHandles.identity(type).invoke(handle.invokeWithArguments(parameters));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException reflectiveOperationException) {
            // A cause that is already a LinkageError is returned as is.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            // Default mapping is IncompatibleClassChangeError; the checks below replace it for
            // IllegalAccessException, NoSuchMethodException and NoSuchFieldException, keeping the
            // message.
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
            // For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
            // cause is that exception.
            linkageError.initCause((reflectiveOperationException.getCause() == null) ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        // Rethrows any throwable unchanged without declaring it.
        static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
            // The RuntimeException return type lets callers write throw Linkage.pass(t) so the
            // compiler sees the path end, though it never returns.
            throw (T) throwable;
        }
    }
}
