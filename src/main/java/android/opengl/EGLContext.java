/*
 * EGLContext holds a native EGL handle, and sends its long-handle constructor and its equals
 * through call sites built by Robolectric's InvokeDynamicSupport bootstraps rather than calling
 * their bodies. Each routed method reads a fixed slot in Linkage.cells. On first use it resolves
 * the bootstrap handle and a findSpecial handle to the private $$robo$$ body, asks the bootstrap
 * for a CallSite and stores it, or stores the LinkageError. Both constructors obtain __robo_data__
 * from the "initializing" site, and the long-handle constructor does so before its own site runs.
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

/**
 * Exposes __robo_data__ through $$robo$getData for ShadowedObject; equality by handle value sits
 * in the private $$robo$$ equals body.
 */
public class EGLContext extends EGLObjectHandle implements ShadowedObject {

    /**
     * Does nothing, so a constructor call that reaches this body adds no work after
     * super(nativeHandle).
     */
    private void $$robo$$android_opengl_EGLContext$__constructor__(long nativeHandle) {
    }

    private void __constructor__(long nativeHandle) {
        $$robo$$android_opengl_EGLContext$__constructor__(nativeHandle);
    }

    /**
     * super(nativeHandle) first, then __robo_data__ is filled, and only then is the slot 0 call
     * site invoked, so its target sees an object whose data is already set.
     */
    private EGLContext(long nativeHandle) {
        super(nativeHandle);
        $$robo$init();
        ____constructor__(this, nativeHandle);
    }

    /**
     * Same reference, or another EGLContext whose native handle is identical; null and foreign
     * types return false at the instanceof test. Example: contexts wrapping handle 7 and 7 are
     * equal, and handles 7 and 8 are not.
     */
    private final boolean $$robo$$android_opengl_EGLContext$equals(java.lang.Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof EGLContext)) return false;
        EGLContext other = (EGLContext) obj;
        return getNativeHandle() == other.getNativeHandle();
    }

    /**
     * Only initialises __robo_data__; the constructor call site is not used on this path.
     */
    public EGLContext() {
        $$robo$init();
    }

    /**
     * Once the field is non-null, further calls keep it; a null result from the init site leaves
     * the next call to ask again.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = $$robo$init(this);
        }
    }

    /**
     * Dispatches through the call site in slot 3 instead of invoking the private body directly.
     */
    @Override public boolean equals(java.lang.Object other) {
        return equals(this, other);
    }

    /**
     * Data object returned by the "initializing" site; transient excludes it from Java
     * serialization.
     */
    public transient java.lang.Object __robo_data__;
    public java.lang.Object $$robo$getData() { return __robo_data__; }

    /**
     * Slot 0 is built once from the shared bootstrap, given a lookup, "__constructor__",
     * (EGLContext, long)void, the empty body's handle and 0. A LinkageError during that is cached,
     * so every later call fails the same way.
     */
    private static void ____constructor__(EGLContext instance, long nativeHandle) {
        Object result;
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.register(0, Linkage.create(
                        bootstrap(),
                        MethodHandles.lookup(),
                        "__constructor__",
                        ____constructor____InvokeType(),
                        ____constructor____bsmh(), 0), null);
            } catch(LinkageError t) {
                linked = Linkage.register(0, null, t);
            }
        }
        // get() throws any stored failure; move rethrows it without requiring a throws clause.
        try { result = (CallSite)linked.get(); } catch(Throwable t) { throw Linkage.move(t); }
        final MethodHandle mh = ((CallSite)result).getTarget();
        try {
            // Exact invocation: the call type (EGLContext, long)void must match the target, which
            // create verified at resolution.
            mh.invokeExact(instance, nativeHandle);
        } catch(Throwable t) { throw Linkage.move(t); }
    }

    /**
     * Slot 1: handle to InvokeDynamicSupport.bootstrap used by both the constructor and equals
     * sites; reflective failures are converted and cached.
     */
    private static MethodHandle bootstrap() {
        Object result;
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.register(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrap____InvokeType()), null);
            } catch(ReflectiveOperationException t) {
                linked = Linkage.register(1, null, Linkage.fromLinkageError(t));
            } catch(LinkageError t) {
                linked = Linkage.register(1, null, t);
            }
        }
        try { result = linked.get(); } catch(Throwable t) { throw Linkage.move(t); }
        return (MethodHandle)result;
    }

    private static MethodType bootstrap____InvokeType() {
        // Lookup, name and call type, followed by the MethodHandle and int extras supplied by the
        // constructor and equals sites.
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
    }

    private static MethodType ____constructor____InvokeType() {
        return MethodType.methodType(void.class, EGLContext.class, long.class);
    }

    /**
     * Slot 2: findSpecial with EGLContext as caller targets this class's private body with no
     * overriding, and prepends the receiver to give (EGLContext, long)void.
     */
    private static MethodHandle ____constructor____bsmh() {
        Object result;
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.register(2, MethodHandles.lookup().findSpecial(EGLContext.class, "$$robo$$android_opengl_EGLContext$__constructor__", ____constructor____bsmhType(), EGLContext.class), null);
            } catch(ReflectiveOperationException t) {
                linked = Linkage.register(2, null, Linkage.fromLinkageError(t));
            } catch(LinkageError t) {
                linked = Linkage.register(2, null, t);
            }
        }
        try { result = linked.get(); } catch(Throwable t) { throw Linkage.move(t); }
        return (MethodHandle)result;
    }

    private static MethodType ____constructor____bsmhType() {
        return MethodType.methodType(void.class, long.class);
    }

    /**
     * Slot 3 site built from the bootstrap and the slot 4 body handle; the (boolean) cast keeps
     * invokeExact's type at (EGLContext, Object)boolean.
     */
    private static boolean equals(EGLContext instance, Object obj) {
        Object result;
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.register(3, Linkage.create(
                        bootstrap(),
                        MethodHandles.lookup(),
                        "equals",
                        equals____InvokeType(),
                        equals____bsmh(), 0), null);
            } catch(LinkageError t) {
                linked = Linkage.register(3, null, t);
            }
        }
        try { result = (CallSite)linked.get(); } catch(Throwable t) { throw Linkage.move(t); }
        final MethodHandle mh = ((CallSite)result).getTarget();
        try {
            return (boolean) mh.invokeExact(instance, obj);
        } catch(Throwable t) { throw Linkage.move(t); }
    }

    private static MethodType equals____InvokeType() {
        return MethodType.methodType(boolean.class, EGLContext.class, Object.class);
    }

    /**
     * Slot 4: direct handle to the private equals body, receiver first, matching
     * equals____InvokeType.
     */
    private static MethodHandle equals____bsmh() {
        Object result;
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.register(4, MethodHandles.lookup().findSpecial(EGLContext.class, "$$robo$$android_opengl_EGLContext$equals", equals____bsmhType(), EGLContext.class), null);
            } catch(ReflectiveOperationException t) {
                linked = Linkage.register(4, null, Linkage.fromLinkageError(t));
            } catch(LinkageError t) {
                linked = Linkage.register(4, null, t);
            }
        }
        try { result = linked.get(); } catch(Throwable t) { throw Linkage.move(t); }
        return (MethodHandle)result;
    }

    private static MethodType equals____bsmhType() {
        return MethodType.methodType(boolean.class, Object.class);
    }

    /**
     * Slot 5 calls bootstrapInit with only lookup, "initializing" and (EGLContext)Object; the
     * target's return value is what $$robo$init stores.
     */
    private static java.lang.Object $$robo$init(EGLContext instance) {
        Object result;
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.register(5, Linkage.create(
                        $$robo$init$bootstrap(),
                        MethodHandles.lookup(),
                        "initializing",
                        $$robo$init____InvokeType()), null);
            } catch(LinkageError t) {
                linked = Linkage.register(5, null, t);
            }
        }
        try { result = (CallSite)linked.get(); } catch(Throwable t) { throw Linkage.move(t); }
        final MethodHandle mh = ((CallSite)result).getTarget();
        try {
            result = mh.invokeExact(instance);
        } catch(Throwable t) { throw Linkage.move(t); }
        return result;
    }

    /**
     * Slot 6: handle to InvokeDynamicSupport.bootstrapInit, cached the same way as slot 1.
     */
    private static MethodHandle $$robo$init$bootstrap() {
        Object result;
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.register(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", $$robo$init$bootstrap____InvokeType()), null);
            } catch(ReflectiveOperationException t) {
                linked = Linkage.register(6, null, Linkage.fromLinkageError(t));
            } catch(LinkageError t) {
                linked = Linkage.register(6, null, t);
            }
        }
        try { result = linked.get(); } catch(Throwable t) { throw Linkage.move(t); }
        return (MethodHandle)result;
    }

    private static MethodType $$robo$init$bootstrap____InvokeType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType $$robo$init____InvokeType() {
        return MethodType.methodType(Object.class, EGLContext.class);
    }

    // Lazily resolved call sites and method handles, cached per slot together with any linkage failure.
    private static final class Linkage {

        /**
         * One slot per resolved item, indices 0 to 6 as used by the methods above; the array
         * length must match the highest index plus one.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);

        /**
         * Resolved object when linking succeeded, otherwise null with error set.
         */
        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value; this.error = error;
        }

        /**
         * Only the first compareAndSet into an empty slot wins; concurrent resolvers discard their
         * own result and return the stored one.
         */
        static Linkage register(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        /**
         * Throws the cached LinkageError, the same instance each time, or returns the resolved
         * value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap on args and checks that the result is a CallSite whose target type
         * equals args[2], the expected call type. Errors propagate as they are; other throwables,
         * including these two checks, are wrapped in BootstrapMethodError so callers cache them as
         * a LinkageError.
         */
        static Object create(MethodHandle mh, Object... args) {
            try {
                Object made = mh.invokeWithArguments(args);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)made).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return made;
            } catch(Error e) {
                throw e;
            } catch(Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle mh, Object... args) {
            try {
                if (mh.type().parameterCount() < 2
                    || mh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object constant = mh.invokeWithArguments(args);
                MethodHandle mhc = MethodHandles.identity((Class<?>)args[2]);
                return mhc.invoke(constant);
            } catch(Error e) {
                throw e;
            } catch(Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Returns a LinkageError cause directly; otherwise picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by exception type, falling back to
         * IncompatibleClassChangeError. Example: an IllegalAccessException without cause becomes
         * an IllegalAccessError caused by that exception.
         */
        static LinkageError fromLinkageError(ReflectiveOperationException t) {
            if (t.getCause() instanceof LinkageError) return (LinkageError)t.getCause();
            Error e = new IncompatibleClassChangeError(t.getMessage());
            if (t instanceof IllegalAccessException) e = new IllegalAccessError(t.getMessage());
            if (t instanceof NoSuchMethodException) e = new NoSuchMethodError(t.getMessage());
            if (t instanceof NoSuchFieldException) e = new NoSuchFieldError(t.getMessage());
            e.initCause(t.getCause() == null ? t : t.getCause());
            return (LinkageError)e;
        }

        /**
         * Unchecked rethrow: erasure removes the cast to T, so any Throwable leaves undeclared,
         * and the declared return type allows "throw move(t)".
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException move(Throwable t) throws T { throw (T)t; }
    }
}
