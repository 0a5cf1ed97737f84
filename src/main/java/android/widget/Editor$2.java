/*
 * Runnable whose body asks the enclosing Editor to show suggestions. Construction and run go
 * through call sites produced by InvokeDynamicSupport bootstrap methods, not straight into the
 * bodies. The editor is stored first, per-instance data comes from an "initializing" site, and
 * then the empty constructor body is dispatched. run dispatches the private run body through its
 * own site. A nested Linkage class fills seven static slots lazily with handles, sites or errors,
 * and every later call reuses the stored entry.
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

/** Runnable that asks the editor to show its suggestions. */
    public class Editor$2 implements Runnable, ShadowedObject {
    /**
     * Per-instance result of the "initializing" call site; it is excluded from Java serialization
     * and returned by $$robo$getData.
     */
    public transient Object __robo_data__; public Object $$robo$getData() { return __robo_data__; }

    /**
     * Calls initialize only while no data is stored, so the first non-null result is kept.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initialize(this);
        }
    }

    /**
     * Private run body; it is reached only through the slot 3 call site, never by calling run
     * directly.
     */
    final private void $$robo$$android_widget_Editor_2$run() {
            this$0.showSuggestions();
        }

    /**
     * Empty body that serves as the target handle for the constructor call site.
     */
    private void $$robo$$android_widget_Editor_2$__constructor__(android.widget.Editor editor) {}

    /**
     * Enclosing editor; it must be set before the run site fires, because the body calls
     * showSuggestions on it.
     */
    Editor this$0;
    /**
     * Reaches the constructor body directly, skipping the call site.
     */
    private void __constructor__(android.widget.Editor editor) {
    $$robo$$android_widget_Editor_2$__constructor__(editor);
}

    /**
     * The editor is stored before per-instance data and before the constructor site, so both of
     * those steps see it.
     */
    Editor$2(android.widget.Editor editor){
    this$0 = editor;
    $$robo$init();
    invokeConstructor(this, editor);
}

    /**
     * Hands the instance to invokeRun, which calls the site's target with it.
     */
    public void run() {
            invokeRun(this);
        }
/**
 * Sets up per-instance data only; this$0 stays null and the constructor site is not invoked.
 */
public Editor$2() { $$robo$init(); }

    /**
     * Slot 0 holds the constructor site, built from the slot 1 bootstrap, the name, site type
     * (Editor$2, Editor) void, the slot 2 handle and the int 0.
     */
    private static void invokeConstructor(Editor$2 receiver, android.widget.Editor editor) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                                constructorSiteType(), constructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                // Stores the failure, so later constructions rethrow it without bootstrapping
                // again.
                linked = Linkage.keep(0, null, error);
            }
        }
        // The target's exceptions, checked ones included, are rethrown unchanged through pass.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(receiver, editor);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Slot 1 caches InvokeDynamicSupport.bootstrap for the constructor and run sites; lookup
     * failures are converted to LinkageErrors and kept.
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
     * Parameter order follows the argument list given to Linkage.site: lookup, name, type, handle,
     * int.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    /**
     * Includes the receiver, which the site takes as its first argument.
     */
    private static MethodType constructorSiteType() {
        Class<?>[] parameters = {Editor$2.class, Editor.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 2 caches a special handle to the private constructor body; findSpecial adds the
     * Editor$2 receiver, so the handle type is (Editor$2, Editor) void, the same as the site type.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(Editor$2.class, "$$robo$$android_widget_Editor_2$__constructor__",
                        constructorType(), Editor$2.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {Editor.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Mirrors invokeConstructor, with slot 3 for the site and slot 4 for its target.
     */
    private static void invokeRun(Editor$2 receiver) {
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
        Class<?>[] parameters = {Editor$2.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 4 caches the special handle to the private run body, of type (Editor$2) void once the
     * receiver is added.
     */
    private static MethodHandle runHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(Editor$2.class, "$$robo$$android_widget_Editor_2$run", runType(), Editor$2.class),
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
     * Slot 5 holds the site from the three-argument init bootstrap; its Object result is stored in
     * __robo_data__ by $$robo$init.
     */
    private static Object initialize(Editor$2 instance) {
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
     * Slot 6 caches the bootstrapInit handle, which only initialize needs.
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
        Class<?>[] parameters = {Editor$2.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /** Caches the outcome of resolving each linkage slot, whether a value or an error. */
    private static final class Linkage {
        
        /**
         * Static, so every Editor$2 instance shares the seven resolved slots.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);
        
        final Object value;
        final LinkageError error;
        
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * Only the first entry stored in a slot survives; a thread that loses the race gets the
         * winner's value or error back.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }
        
        /**
         * Rethrows a stored error on every call, so a failed slot never resolves to a value later.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Checks that the bootstrap result is a CallSite whose target type equals arguments[2];
         * for run that is (Editor$2) void.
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
         * Requires at least two bootstrap parameters with Lookup first, then converts the
         * bootstrap result to the Class in arguments[2] through an identity handle.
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
            // Returns an existing LinkageError cause directly; otherwise the last matching
            // instanceof check chooses the error type, and IncompatibleClassChangeError is the
            // default.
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
            // Keeps the underlying cause, or the exception itself when it has none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /** Rethrows any throwable without requiring it to be declared. */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased, so the throwable is rethrown unwrapped; callers write throw
            // pass(t) to end the method.
            throw (T) thrown;
        }
    }
}
