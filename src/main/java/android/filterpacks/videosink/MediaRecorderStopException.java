/*
 * Defines a runtime exception whose four constructors, after the superclass constructor, set
 * per-object data and then pass their arguments through call sites linked at run time by
 * Robolectric's InvokeDynamicSupport. Each constructor first calls $$robo$init, which fills
 * __robo_data__ through a site made by bootstrapInit. It then calls an invokeCtor helper, which
 * links a site from bootstrap using a handle to the matching private empty $$robo$$ method and
 * invokes that site's target with the same arguments. The nested Linkage class holds eleven lazily
 * filled cells shared by every instance, keeps only the first result or linkage error stored per
 * cell, and rethrows a stored error on each later use.
 */
package android.filterpacks.videosink;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class MediaRecorderStopException extends RuntimeException implements ShadowedObject {

    /**
     * The bodies are empty. The invokeCtor helpers look up these four methods with findSpecial, so
     * calls through the handle are not dispatched virtually, and pass the handles to the bootstrap
     * as its fourth argument.
     */
    private void $$robo$$android_filterpacks_videosink_MediaRecorderStopException$__constructor__(final String msg) {}

    private void $$robo$$android_filterpacks_videosink_MediaRecorderStopException$__constructor__() {}

    private void $$robo$$android_filterpacks_videosink_MediaRecorderStopException$__constructor__(final String msg, final Throwable ex) {}

    private void $$robo$$android_filterpacks_videosink_MediaRecorderStopException$__constructor__(final Throwable ex) {}

private void __constructor__(final String msg) {
$$robo$$android_filterpacks_videosink_MediaRecorderStopException$__constructor__(msg);
}

/**
 * super must come first, so $$robo$init runs after Throwable's fields are set. It runs before the
 * hook, so __robo_data__ is already filled when the linked target receives this object and msg.
 */
public MediaRecorderStopException(final String msg) {
super(msg);
$$robo$init();
invokeCtorString(this, msg);
}

private void __constructor__() {
$$robo$$android_filterpacks_videosink_MediaRecorderStopException$__constructor__();
}

/**
 * Throwable's no-arg constructor runs implicitly before $$robo$init here.
 */
public MediaRecorderStopException() {
$$robo$init();
invokeCtorNoArgs(this);
}

private void __constructor__(final String msg, final Throwable ex) {
$$robo$$android_filterpacks_videosink_MediaRecorderStopException$__constructor__(msg, ex);
}

/**
 * Same order as the String constructor: message and cause are set first, then the data, then the
 * hook.
 */
public MediaRecorderStopException(final String msg, final Throwable ex) {
super(msg, ex);
$$robo$init();
invokeCtorStringThrowable(this, msg, ex);
}

private void __constructor__(final Throwable ex) {
$$robo$$android_filterpacks_videosink_MediaRecorderStopException$__constructor__(ex);
}

/**
 * Same order again. Throwable(Throwable) derives the message from ex, and that runs before the
 * hook sees ex.
 */
public MediaRecorderStopException(final Throwable ex) {
super(ex);
$$robo$init();
invokeCtorThrowable(this, ex);
}

private static String TAG = "MediaRecorderStopException";

    /**
     * The null check keeps this idempotent: a repeated call on the same object keeps the first
     * data and does not call initData again.
     */
    protected void $$robo$init() {
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initData(this);
        }
    }

    
    /**
     * It is transient, so Java serialization of the exception skips it and a deserialized copy
     * holds null.
     */
    public transient Object __robo_data__;

    /**
     * Returns null if called before $$robo$init has run on this object.
     */
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    // Lazily linked call sites and method handles. Each cell keeps the
    // first linkage result (or linkage error) stored for its index.
    private static final class Linkage {
        /**
         * Index map: 0, 3, 5 and 7 hold the four constructor call sites; 2, 4, 6 and 8 hold their
         * target handles; 1 holds the bootstrap handle; 9 holds the init call site; 10 holds its
         * bootstrap handle. All 11 slots are used.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(11);
        /**
         * Each keep call below passes either value or error as null, never both filled.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet from null lets the first thread to finish linking win. A racing
            // thread's result is dropped, and the following get hands it the stored one, so every
            // caller sees the same handle or error. For example, two threads linking index 0 may
            // both run the bootstrap, but only one CallSite is kept.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored failure is rethrown on every later use rather than retried, so a linkage
            // error stays for the life of the class.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args is laid out as lookup, name, type, then any extra bootstrap arguments, in
                // the order bootstrapType or initBootstrapType declares.
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                // args[2] is the requested MethodType. For invokeCtorString it is
                // (MediaRecorderStopException,String)void, and a target of any other type is
                // rejected here, because the later invokeExact needs an exact match.
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2
                        && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
                throw new BootstrapMethodError();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as is, without a new wrapper.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            // Starts from IncompatibleClassChangeError and narrows by exception type:
            // IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
            // NoSuchMethodError, and NoSuchFieldException gives NoSuchFieldError. Others, such as
            // ClassNotFoundException, keep the default.
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }
            // Chains the underlying cause, or the exception itself when it has none.
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    
    private static void invokeCtorString(MediaRecorderStopException self, String msg) {
        // Fast path: once cell 0 is filled, no lookup or bootstrap runs again.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Bootstrap arguments, in order: this class's lookup, the name __constructor__,
                // the site type, the handle to the matching $$robo$$ method and the int 0. A
                // LinkageError from bootstrapHandle or ctorStringHandle, which rethrow their own
                // cached failures, is also cached in cell 0.
                linked = Linkage.keep(0, Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "__constructor__",
                        ctorStringType(),
                        ctorStringHandle(),
                        0),
                    null);
            } catch (LinkageError le) {
                linked = Linkage.keep(0, null, le);
            }
        }
        CallSite cs = (CallSite) linked.get();
        try {
            // invokeExact needs the call's static types to equal the site type exactly: void
            // return, with MediaRecorderStopException and String arguments.
            cs.getTarget().invokeExact(self, msg);
        } catch (Throwable t) {
            // Anything the target throws, checked or not, reaches the constructor's caller
            // unchanged.
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                    MethodHandles.lookup().findStatic(
                        InvokeDynamicSupport.class,
                        "bootstrap",
                        bootstrapType()),
                    null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError le) {
                linked = Linkage.keep(1, null, le);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Five parameters: lookup, name and type, then a MethodHandle and an int, matching the
        // last two arguments the invokeCtor helpers pass.
        Class<?>[] params = new Class<?>[5];
        params[0] = MethodHandles.Lookup.class;
        params[1] = String.class;
        params[2] = MethodType.class;
        params[3] = MethodHandle.class;
        params[4] = int.class;
        return MethodType.methodType(CallSite.class, params);
    }

    private static MethodType ctorStringType() {
        Class<?>[] params = new Class<?>[2];
        params[0] = MediaRecorderStopException.class;
        params[1] = String.class;
        return MethodType.methodType(void.class, params);
    }

    private static MethodHandle ctorStringHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                    MethodHandles.lookup().findSpecial(
                        MediaRecorderStopException.class,
                        "$$robo$$android_filterpacks_videosink_MediaRecorderStopException$__constructor__",
                        stringType(),
                        MediaRecorderStopException.class),
                    null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError le) {
                linked = Linkage.keep(2, null, le);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType stringType() {
        Class<?>[] params = new Class<?>[1];
        params[0] = String.class;
        return MethodType.methodType(void.class, params);
    }

    private static void invokeCtorNoArgs(MediaRecorderStopException self) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                // Same scheme as invokeCtorString, using cells 3 and 4. The site type has only the
                // receiver parameter.
                linked = Linkage.keep(3, Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "__constructor__",
                        selfType(),
                        ctorNoArgsHandle(),
                        0),
                    null);
            } catch (LinkageError le) {
                linked = Linkage.keep(3, null, le);
            }
        }
        CallSite cs = (CallSite) linked.get();
        try {
            cs.getTarget().invokeExact(self);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType selfType() {
        Class<?>[] params = new Class<?>[1];
        params[0] = MediaRecorderStopException.class;
        return MethodType.methodType(void.class, params);
    }

    private static MethodHandle ctorNoArgsHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                    MethodHandles.lookup().findSpecial(
                        MediaRecorderStopException.class,
                        "$$robo$$android_filterpacks_videosink_MediaRecorderStopException$__constructor__",
                        voidType(),
                        MediaRecorderStopException.class),
                    null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError le) {
                linked = Linkage.keep(4, null, le);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType voidType() {
        // With no parameters, findSpecial yields (MediaRecorderStopException)void, matching
        // selfType.
        Class<?>[] params = new Class<?>[0];
        return MethodType.methodType(void.class, params);
    }

    private static void invokeCtorStringThrowable(MediaRecorderStopException self, String msg, Throwable ex) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                // Cells 5 and 6; the site type is
                // (MediaRecorderStopException,String,Throwable)void.
                linked = Linkage.keep(5, Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "__constructor__",
                        stringThrowableType(),
                        ctorStringThrowableHandle(),
                        0),
                    null);
            } catch (LinkageError le) {
                linked = Linkage.keep(5, null, le);
            }
        }
        CallSite cs = (CallSite) linked.get();
        try {
            cs.getTarget().invokeExact(self, msg, ex);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType stringThrowableType() {
        Class<?>[] params = new Class<?>[3];
        params[0] = MediaRecorderStopException.class;
        params[1] = String.class;
        params[2] = Throwable.class;
        return MethodType.methodType(void.class, params);
    }

    private static MethodHandle ctorStringThrowableHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                    MethodHandles.lookup().findSpecial(
                        MediaRecorderStopException.class,
                        "$$robo$$android_filterpacks_videosink_MediaRecorderStopException$__constructor__",
                        stringThrowableParamsType(),
                        MediaRecorderStopException.class),
                    null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError le) {
                linked = Linkage.keep(6, null, le);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Receiver-free form of stringThrowableType, since findSpecial adds the receiver itself.
     */
    private static MethodType stringThrowableParamsType() {
        Class<?>[] params = new Class<?>[2];
        params[0] = String.class;
        params[1] = Throwable.class;
        return MethodType.methodType(void.class, params);
    }

    private static void invokeCtorThrowable(MediaRecorderStopException self, Throwable ex) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                // Cells 7 and 8; the site type is (MediaRecorderStopException,Throwable)void.
                linked = Linkage.keep(7, Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "__constructor__",
                        selfThrowableType(),
                        ctorThrowableHandle(),
                        0),
                    null);
            } catch (LinkageError le) {
                linked = Linkage.keep(7, null, le);
            }
        }
        CallSite cs = (CallSite) linked.get();
        try {
            cs.getTarget().invokeExact(self, ex);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType selfThrowableType() {
        Class<?>[] params = new Class<?>[2];
        params[0] = MediaRecorderStopException.class;
        params[1] = Throwable.class;
        return MethodType.methodType(void.class, params);
    }

    private static MethodHandle ctorThrowableHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                    MethodHandles.lookup().findSpecial(
                        MediaRecorderStopException.class,
                        "$$robo$$android_filterpacks_videosink_MediaRecorderStopException$__constructor__",
                        throwableType(),
                        MediaRecorderStopException.class),
                    null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError le) {
                linked = Linkage.keep(8, null, le);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType throwableType() {
        // findSpecial turns this (Throwable)void into (MediaRecorderStopException,Throwable)void,
        // matching selfThrowableType.
        Class<?>[] params = new Class<?>[1];
        params[0] = Throwable.class;
        return MethodType.methodType(void.class, params);
    }

    private static Object initData(MediaRecorderStopException self) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                // Unlike the constructor sites, bootstrapInit takes only lookup, name and type, so
                // site gets three arguments and args[2] is initType.
                linked = Linkage.keep(9,
                    Linkage.site(
                        initBootstrapHandle(),
                        MethodHandles.lookup(),
                        "initializing",
                        initType()),
                    null);
            } catch (LinkageError le) {
                linked = Linkage.keep(9, null, le);
            }
        }
        CallSite cs = (CallSite) linked.get();
        try {
            // The (Object) cast makes the call's static return type Object, which invokeExact
            // requires to match initType.
            return (Object) cs.getTarget().invokeExact(self);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        // Cell 10 caches the bootstrapInit handle the same way cell 1 caches bootstrap.
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10,
                    MethodHandles.lookup().findStatic(
                        InvokeDynamicSupport.class,
                        "bootstrapInit",
                        initBootstrapType()),
                    null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(10, null, Linkage.failure(e));
            } catch (LinkageError le) {
                linked = Linkage.keep(10, null, le);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        // Three parameters, lookup, name and type, with no extra bootstrap arguments.
        Class<?>[] params = new Class<?>[3];
        params[0] = MethodHandles.Lookup.class;
        params[1] = String.class;
        params[2] = MethodType.class;
        return MethodType.methodType(CallSite.class, params);
    }

    private static MethodType initType() {
        // One receiver parameter and an Object result, the value stored into __robo_data__.
        Class<?>[] params = new Class<?>[1];
        params[0] = MediaRecorderStopException.class;
        return MethodType.methodType(Object.class, params);
    }
}
