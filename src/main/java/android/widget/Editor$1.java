/*
 * Runnable whose body hides the enclosing Editor's text action mode when there is one. It reaches
 * both its empty constructor body and its run body only through call sites built by
 * InvokeDynamicSupport bootstrap methods. The constructor stores the editor and fills per-instance
 * data through the "initializing" call site. It then dispatches the constructor body through a
 * second site, and run dispatches the private run body through a third. The nested Linkage class
 * keeps each looked-up handle, built site or linkage error in a seven-slot static array. The first
 * result stored for a slot is reused by every later call, and a stored error is rethrown rather
 * than retried.
 */
package android.widget;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Runnable that hides the editor's floating text action mode, if one is showing.
 */
    public class Editor$1 implements Runnable, ShadowedObject {
    /**
     * Holds whatever the "initializing" call site returned for this instance; it is transient, so
     * Java serialization skips it, and $$robo$getData exposes it through ShadowedObject.
     */
    public transient java.lang.Object __robo_data__; public java.lang.Object $$robo$getData() { return __robo_data__; }

    /**
     * Both constructors call this; the null check means initialize runs only while no data has
     * been stored yet.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initialize(this);
        }
    }

    /**
     * The real run body, reached only through the call site in invokeRun; the null check makes it
     * a no-op when the editor has no text action mode, and it passes 0 to hide unchanged.
     */
    final private void $$robo$$android_widget_Editor_1$run() {
            if (this$0.mTextActionMode != null) {
                this$0.mTextActionMode.hide(0);
            }
        }

    /**
     * Empty constructor body that constructorHandle binds as the target handed to the bootstrap
     * method.
     */
    private void $$robo$$android_widget_Editor_1$__constructor__(android.widget.Editor editor) {}

    /**
     * Enclosing editor read by the run body; the one-argument constructor sets it before anything
     * else, so it is in place before either call site is invoked.
     */
    Editor this$0;
    /**
     * Calls the constructor body directly, with no call site in between.
     */
    private void __constructor__(android.widget.Editor editor) {
    $$robo$$android_widget_Editor_1$__constructor__(editor);
}

    /**
     * Order matters: the editor is stored first, per-instance data is set up second, and only then
     * does the constructor call site run, so each step sees the state the earlier ones left.
     */
    Editor$1(android.widget.Editor editor){
    this$0 = editor;
    $$robo$init();
    invokeConstructor(this, editor);
}

    /**
     * Does not run the body itself; invokeRun passes this instance through the call site held in
     * slot 3.
     */
    public void run() {
            invokeRun(this);
        }
/**
 * Only sets up per-instance data; this$0 stays null and the constructor call site is skipped.
 */
public Editor$1() { $$robo$init(); }

    /**
     * Slot 0 holds the constructor call site; on first use it is built from the shared bootstrap
     * handle, the name, the (Editor$1, Editor) void site type, the handle to the private body and
     * the int 0.
     */
    private static void invokeConstructor(Editor$1 receiver, android.widget.Editor editor) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                                constructorSiteType(), constructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the exact (Editor$1, Editor) void type, which Linkage.site has already
        // checked against the target; anything the target throws is rethrown unchanged.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, editor);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 1 caches the static InvokeDynamicSupport.bootstrap handle that invokeConstructor and
     * invokeRun share; a reflective failure is turned into a LinkageError and stored, so get()
     * throws it on every call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the argument list that Linkage.site passes: lookup, name, site type, target handle
     * and an int.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * The receiver comes first because the call site takes the instance as an explicit argument.
     */
    private static MethodType constructorSiteType() {
        Class<?>[] parameters = {Editor$1.class, Editor.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 2 caches a findSpecial handle to the private constructor body; findSpecial with
     * Editor$1 as caller binds that exact method, and it prepends the receiver, which gives
     * (Editor$1, Editor) void.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(Editor$1.class, "$$robo$$android_widget_Editor_1$__constructor__",
                        constructorType(), Editor$1.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Leaves out the receiver, because findSpecial adds it.
     */
    private static MethodType constructorType() {
        Class<?>[] parameters = {Editor.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Same pattern as invokeConstructor, using slot 3 for the site and slot 4 for the target
     * handle, with the site type (Editor$1) void.
     */
    private static void invokeRun(Editor$1 receiver) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runSiteType(), runHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodType runSiteType() {
        Class<?>[] parameters = {Editor$1.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 4 caches the special handle to the private run body; with the receiver prepended its
     * type becomes (Editor$1) void, the same as runSiteType.
     */
    private static MethodHandle runHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(Editor$1.class, "$$robo$$android_widget_Editor_1$run", runType(), Editor$1.class),
                        null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType runType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 5 holds a site from the three-argument init bootstrap, with no target handle or int;
     * its (Editor$1) Object result becomes __robo_data__.
     */
    private static java.lang.Object initialize(Editor$1 instance) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 6 caches the static bootstrapInit handle that only initialize uses.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                                initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initSiteType() {
        Class<?>[] parameters = {Editor$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /** Caches the outcome of resolving each linkage slot, whether a value or an error. */
    private static final class Linkage {
        
        /**
         * Slots 0 to 6 are shared by every Editor$1 instance; an empty slot means it has not been
         * resolved yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);
        
        /**
         * Only one of the two fields is meant to be non-null: a resolved value, or the error to
         * rethrow.
         */
        final Object value;
        final LinkageError error;
        
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet installs only into an empty slot, so when two threads race, the second
         * thread's result is dropped and both go on with whichever entry is stored.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }
        
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the requested site type; a result that is not a CallSite, or whose
         * target type differs, throws inside the try and is therefore wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Rejects a bootstrap method with fewer than two parameters or without a Lookup first,
         * then passes its result through the identity of the Class in arguments[2], which converts
         * it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /** Maps a reflective lookup failure to the matching linkage error. */
        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as it is; otherwise the later
            // instanceof checks replace the IncompatibleClassChangeError default, so a
            // NoSuchMethodException becomes a NoSuchMethodError.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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
            // The new error's cause is the original cause, or the exception itself when it has
            // none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /** Rethrows any throwable without requiring it to be declared. */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The unchecked cast is erased, so the original throwable is rethrown as it is; the
            // RuntimeException return type lets callers write throw pass(t).
            throw (T) thrown;
        }
    }
}
