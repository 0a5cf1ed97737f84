/*
 * Adds equality by native handle to EGLObjectHandle. Its constructor and equals go through call
 * sites linked by InvokeDynamicSupport, and this class caches them in its own seven-slot Linkage
 * table. That table is separate from the superclass's because each class has its own nested
 * Linkage. Construction runs the superclass constructor first, which also sets up this class's
 * per-instance data.
 */
package android.opengl;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class EGLSurface extends EGLObjectHandle implements ShadowedObject {
    /**
     * Hides the superclass field of the same name; the $$robo$init and $$robo$getData overrides
     * here read and write this one, so the superclass field stays null for instances of this
     * class.
     */
    public transient Object __robo_data__;

    /**
     * The body adds nothing, because the handle was already stored by the superclass constructor.
     */
    private void $$robo$$android_opengl_EGLSurface$__constructor__(long handle) {

}
    /**
     * The identity check returns early, and instanceof rejects null and other types. Only handle
     * values are compared, so two distinct surfaces that both hold handle 7 are equal.
     */
    private final boolean $$robo$$android_opengl_EGLSurface$equals(Object o) {
    {
        if (this == o) return true;
        if (!(o instanceof EGLSurface)) return false;

        EGLSurface that = (EGLSurface) o;

        return getNativeHandle() == that.getNativeHandle();
    }
}
    private void __constructor__(long handle) { $$robo$$android_opengl_EGLSurface$__constructor__(handle); }
/**
 * super(handle) already calls $$robo$init, which dispatches to the override here and sets this
 * class's field. The call that follows finds the field set and does nothing, and then the slot 0
 * site runs the empty body.
 */
private EGLSurface(long handle) {
    super(handle);
    $$robo$init();
    invokeConstructorLong(this, handle);
}
    @Override
    public boolean equals(Object other) { return invokeEquals(this, other); }

    /**
     * The implicit super() call already runs the overridden $$robo$init, so this call does
     * nothing; the handle stays 0.
     */
    public EGLSurface() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }
    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Slot 0 here belongs to this class's table and does not clash with slot 0 of the superclass
     * table.
     */
    private static void invokeConstructorLong(EGLSurface instance, long handle) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", MethodType.methodType(void.class, EGLSurface.class, long.class), roboConstructorLongHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            CallSite indy = (CallSite) linkage.get();
            indy.getTarget().invokeExact(instance, handle);
        } catch (Throwable caught) {
            throw Linkage.pass(caught);
        }
    }

    /**
     * Slot 1 holds the bootstrap handle shared by the constructor and equals sites in this class.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class)), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * The special lookup with this class as the caller reaches the private constructor body; its
     * type takes the receiver first, then the long.
     */
    private static MethodHandle roboConstructorLongHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(EGLSurface.class, "$$robo$$android_opengl_EGLSurface$__constructor__", MethodType.methodType(void.class, long.class), EGLSurface.class), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Uses slots 3 and 4, and the site must have the exact type (EGLSurface, Object)boolean.
     */
    private static boolean invokeEquals(EGLSurface instance, Object other) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "equals", MethodType.methodType(boolean.class, EGLSurface.class, Object.class), roboEqualsHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            CallSite indy = (CallSite) linkage.get();
            // The boolean cast fixes the call's return type so it matches the site's type exactly,
            // as invokeExact requires.
            return (boolean) indy.getTarget().invokeExact(instance, other);
        } catch (Throwable caught) {
            throw Linkage.pass(caught);
        }
    }

    private static MethodHandle roboEqualsHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(EGLSurface.class, "$$robo$$android_opengl_EGLSurface$equals", MethodType.methodType(boolean.class, Object.class), EGLSurface.class), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Uses slots 5 and 6 and runs during the superclass constructor, through the overridden
     * $$robo$init.
     */
    private static Object invokeInitializing(EGLSurface instance) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", MethodType.methodType(Object.class, EGLSurface.class)), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            CallSite indy = (CallSite) linkage.get();
            return (Object) indy.getTarget().invokeExact(instance);
        } catch (Throwable caught) {
            throw Linkage.pass(caught);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class)), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    // Caches, per slot, a linked call site or method handle, or the error met while linking it.
    private static final class Linkage {
        /**
         * Seven slots, 0 to 6, shared by all instances of this class.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, Object value, LinkageError error) {
            // Only an empty slot is filled, so racing callers all read back the first stored link.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            // A cached linking error is rethrown on every call instead of retrying the link.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Compares the target's type with the requested MethodType in arguments[2] before
                // the site is cached.
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable ex) {
                throw new java.lang.BootstrapMethodError(ex);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable ex) {
                throw new java.lang.BootstrapMethodError(ex);
            }
        }

        static LinkageError failure(ReflectiveOperationException caught) {
            // A LinkageError cause is reused as it is; otherwise the exception type chooses the
            // error, and the cause is kept when present.
            if (!(caught.getCause() instanceof LinkageError)) {
                LinkageError error = new java.lang.IncompatibleClassChangeError(caught.getMessage());
                if (caught instanceof IllegalAccessException) {
                error = new java.lang.IllegalAccessError(caught.getMessage());
                }
                if (caught instanceof NoSuchMethodException) {
                error = new java.lang.NoSuchMethodError(caught.getMessage());
                }
                if (caught instanceof NoSuchFieldException) {
                error = new java.lang.NoSuchFieldError(caught.getMessage());
                }
                error.initCause(caught.getCause() == null ? caught : caught.getCause());
                return error;
            }
            return (LinkageError) caught.getCause();
        }

        // Rethrows any throwable without having to declare it.
        static <T extends Throwable> RuntimeException pass(Throwable caught) throws T {
            // The erased cast lets checked throwables escape undeclared, and callers write throw
            // in front of this call.
            throw (T) caught;
        }
    }
}
