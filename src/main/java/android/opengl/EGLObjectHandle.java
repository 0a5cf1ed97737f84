/*
 * Holds a native EGL handle as a long and sends each public constructor and method through a call
 * site linked at run time by InvokeDynamicSupport. Each public member calls a static invoke
 * helper. On first use the helper looks up a bootstrap method and a special handle to the private
 * $$robo$$ body, asks the bootstrap for a CallSite, and caches it in a slot of Linkage.cells.
 * Later calls reuse the cached site, and a linking error is cached the same way, so it is rethrown
 * on every later call. Constructors run $$robo$init before the body, so the initializing site sees
 * each instance first.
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

public abstract class EGLObjectHandle implements ShadowedObject {
    /**
     * The raw handle, kept as a long so 64-bit handles fit; the int constructor body widens into
     * it.
     */
    private long mHandle;
    /**
     * Per-instance object returned by the initializing call site; it stays null until $$robo$init
     * runs, and transient keeps it out of serialized form.
     */
    public transient Object __robo_data__;

    /**
     * The int is sign-extended to long, so a handle of -1 is stored as 0xFFFFFFFFFFFFFFFF, and
     * getHandle will later throw for it because the upper 32 bits are set.
     */
    @Deprecated
    private void $$robo$$android_opengl_EGLObjectHandle$__constructor__(int handle) {
    {
        mHandle = handle;
    }
}
    private void $$robo$$android_opengl_EGLObjectHandle$__constructor__(long handle) {
    {
        mHandle = handle;
    }
}
    @Deprecated
    private final int $$robo$$android_opengl_EGLObjectHandle$getHandle() {
    {
        long handle = mHandle;
        // Only handles that fit in 32 bits can be returned as an int.
        if (((handle) & 0xffffffffL) != handle) {
            throw new UnsupportedOperationException();
        }
        // No bits are lost here, but values from 0x80000000 to 0xFFFFFFFF come back negative;
        // 0x80000000L returns Integer.MIN_VALUE.
        return (int) handle;
    }
}
    /**
     * Returns the full 64-bit value with no range check, unlike the int getter.
     */
    private final long $$robo$$android_opengl_EGLObjectHandle$getNativeHandle() {
        return mHandle;
    }
    private final int $$robo$$android_opengl_EGLObjectHandle$hashCode() {
    {
        int result = 17;
        // XORing the value with itself shifted right by 32 folds the high half into the low half
        // before the cast. A handle of 5 gives 31 * 17 + 5 = 532, and equal handles always give
        // equal results.
        result = 31 * result + (int) (mHandle ^ mHandle >>> 32);
        return result;
    }
}
    private void __constructor__(int handle) { $$robo$$android_opengl_EGLObjectHandle$__constructor__(handle); }
/**
 * $$robo$init runs first so __robo_data__ exists before the linked site runs the constructor body,
 * which is what sets mHandle here.
 */
protected EGLObjectHandle(int handle) {
    {
        $$robo$init();
        invokeConstructorInt(this, handle);
    }
}
    private void __constructor__(long handle) { $$robo$$android_opengl_EGLObjectHandle$__constructor__(handle); }
protected EGLObjectHandle(long handle) {
    {
        $$robo$init();
        invokeConstructorLong(this, handle);
    }
}
    /**
     * The result is whatever the target of the slot 5 call site returns; that site is linked with
     * a handle to the private getHandle body.
     */
    @Deprecated
    public int getHandle() { return invokeGetHandle(this); }
    public long getNativeHandle() { return invokeGetNativeHandle(this); }
    @Override
    public int hashCode() { return invokeHashCode(this); }

/**
 * Only sets up the per-instance data; mHandle keeps its default of 0.
 */
public EGLObjectHandle() {    {
        $$robo$init();
    }
}

    /**
     * Fetches the data only while the field is null, so repeated calls from constructor chains are
     * harmless. A subclass that overrides this method gets the override even when the call comes
     * from these constructors.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Uses slot 0 for its call site. Two threads may both link on first use, but keep installs
     * only the first result and both then use it.
     */
    private static void invokeConstructorInt(EGLObjectHandle instance, int handle) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // The site type puts the receiver first, matching the (instance, handle) shape used
                // by invokeExact below.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", MethodType.methodType(void.class, EGLObjectHandle.class, int.class), roboConstructorIntHandle(), 0), null);
            } catch (LinkageError error) {
                // The error is stored in the slot, so later calls throw it again instead of
                // retrying the link.
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            CallSite indy = (CallSite) linkage.get();
            // invokeExact needs the exact (EGLObjectHandle, int)void type, which Linkage.site has
            // already checked against the site's target.
            indy.getTarget().invokeExact(instance, handle);
        } catch (Throwable caught) {
            // pass rethrows any throwable unchanged, so checked exceptions from the target reach
            // the caller without being wrapped.
            throw Linkage.pass(caught);
        }
    }

    /**
     * Slot 1 holds the handle to InvokeDynamicSupport.bootstrap, which is shared by every site
     * except the initializing one. It takes the lookup, name, type, the handle to the body and an
     * int.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class)), null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are turned into LinkageErrors so that a slot only ever
                // caches errors of that type.
                linkage = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * findSpecial with this class as the caller yields a handle that calls the private body
     * directly, with no virtual dispatch. Its type takes the receiver first, then the int.
     */
    private static MethodHandle roboConstructorIntHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(EGLObjectHandle.class, "$$robo$$android_opengl_EGLObjectHandle$__constructor__", MethodType.methodType(void.class, int.class), EGLObjectHandle.class), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Same scheme as the int path, using slot 3 for the site and slot 4 for the body handle.
     */
    private static void invokeConstructorLong(EGLObjectHandle instance, long handle) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", MethodType.methodType(void.class, EGLObjectHandle.class, long.class), roboConstructorLongHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            CallSite indy = (CallSite) linkage.get();
            indy.getTarget().invokeExact(instance, handle);
        } catch (Throwable caught) {
            throw Linkage.pass(caught);
        }
    }

    private static MethodHandle roboConstructorLongHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(EGLObjectHandle.class, "$$robo$$android_opengl_EGLObjectHandle$__constructor__", MethodType.methodType(void.class, long.class), EGLObjectHandle.class), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Uses slots 5 and 6. An UnsupportedOperationException from the body for a handle too wide for
     * int passes through unchanged.
     */
    private static int invokeGetHandle(EGLObjectHandle instance) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getHandle", MethodType.methodType(int.class, EGLObjectHandle.class), roboGetHandleHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            CallSite indy = (CallSite) linkage.get();
            return (int) indy.getTarget().invokeExact(instance);
        } catch (Throwable caught) {
            throw Linkage.pass(caught);
        }
    }

    private static MethodHandle roboGetHandleHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(EGLObjectHandle.class, "$$robo$$android_opengl_EGLObjectHandle$getHandle", MethodType.methodType(int.class), EGLObjectHandle.class), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Uses slots 7 and 8, with a long return type the site must match exactly.
     */
    private static long invokeGetNativeHandle(EGLObjectHandle instance) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getNativeHandle", MethodType.methodType(long.class, EGLObjectHandle.class), roboGetNativeHandleHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(7, null, error);
            }
        }
        try {
            CallSite indy = (CallSite) linkage.get();
            return (long) indy.getTarget().invokeExact(instance);
        } catch (Throwable caught) {
            throw Linkage.pass(caught);
        }
    }

    private static MethodHandle roboGetNativeHandleHandle() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, MethodHandles.lookup().findSpecial(EGLObjectHandle.class, "$$robo$$android_opengl_EGLObjectHandle$getNativeHandle", MethodType.methodType(long.class), EGLObjectHandle.class), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Uses slots 9 and 10; the linked body is the hash that folds the handle into an int.
     */
    private static int invokeHashCode(EGLObjectHandle instance) {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "hashCode", MethodType.methodType(int.class, EGLObjectHandle.class), roboHashCodeHandle(), 0), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(9, null, error);
            }
        }
        try {
            CallSite indy = (CallSite) linkage.get();
            return (int) indy.getTarget().invokeExact(instance);
        } catch (Throwable caught) {
            throw Linkage.pass(caught);
        }
    }

    private static MethodHandle roboHashCodeHandle() {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(10, MethodHandles.lookup().findSpecial(EGLObjectHandle.class, "$$robo$$android_opengl_EGLObjectHandle$hashCode", MethodType.methodType(int.class), EGLObjectHandle.class), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(10, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(10, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Links through bootstrapInit in slot 12, which takes only a lookup, name and type and no body
     * handle. The returned object becomes this instance's __robo_data__.
     */
    private static Object invokeInitializing(EGLObjectHandle instance) {
        Linkage linkage = Linkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(11, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", MethodType.methodType(Object.class, EGLObjectHandle.class)), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(11, null, error);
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
        Linkage linkage = Linkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(12, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class)), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(12, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(12, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    // Caches, per slot, a linked call site or method handle, or the error met while linking it.
    private static final class Linkage {
        /**
         * Thirteen slots, one per link, at fixed indices 0 to 12 used by the helpers above. They
         * are static, so all instances share the linked sites.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(13);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty slot, and reading the slot back makes every
         * racing caller use the same winner.
         */
        static Linkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        /**
         * A cached error is thrown on every call, so one failed link fails every later use of that
         * slot.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the requested MethodType. Rejecting a target of any other type means a
         * later invokeExact cannot hit a mismatch. Errors pass through unchanged, and other
         * throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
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

        /**
         * Requires a bootstrap whose first of at least two parameters is a Lookup, then passes its
         * result through an identity handle for the class in arguments[2], which casts it to that
         * class.
         */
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

        /**
         * A cause that is already a LinkageError is returned as it is. Otherwise the exception
         * type picks the error: a NoSuchMethodException with no cause becomes a NoSuchMethodError
         * whose cause is that exception, and any other type falls back to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException caught) {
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
            // The cast to T is erased, so any throwable can be thrown without declaring it; the
            // RuntimeException return type lets callers write throw in front of the call.
            throw (T) caught;
        }
    }
}
