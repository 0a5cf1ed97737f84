/*
 * Calls showOverflowMenu on the enclosing Toolbar when run as a Runnable. The constructor body,
 * run and the shadow-data setup are each routed through a call site that Robolectric's
 * InvokeDynamicSupport bootstraps. Each routed entry point reads its cell in the static Linkage$
 * array, links the site on first use, and invokes the site's target with exact types. The $$robo$$
 * methods hold the real behaviour, and the bootstrap receives direct handles to them. A failure
 * while linking is cached per cell and rethrown on later calls.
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

public class Toolbar$2 implements Runnable, ShadowedObject {
    /**
     * Holds the Object from the "initializing" call site; $$robo$init sets it once and
     * $$robo$getData exposes it. It is transient, so Java serialization leaves it out.
     */
    public transient Object __robo_data__;
    /**
     * The enclosing Toolbar whose overflow menu is shown; the constructor assigns it before any
     * linked call runs.
     */
    Toolbar this$0;

    private void $$robo$$android_widget_Toolbar_2$__constructor__(Toolbar toolbar) {
    }

    private final void $$robo$$android_widget_Toolbar_2$run() {
        // The whole runnable body: one call on the enclosing Toolbar, with no null check on
        // this$0.
        this.this$0.showOverflowMenu();
    }

    private void __constructor__(Toolbar toolbar) {
        $$robo$$android_widget_Toolbar_2$__constructor__(toolbar);
    }

    Toolbar$2(Toolbar toolbar) {
        // Assigned before $$robo$init and the linked constructor call, so code reached through
        // either already sees the Toolbar.
        this.this$0 = toolbar;
        $$robo$init();
        linkConstructor(this, toolbar);
    }

    /**
     * Routed through the call site in cell 3 instead of calling the $$robo$$ method directly, so
     * the bootstrapped target decides what runs.
     */
    @Override
    public void run() { linkRun(this); }

    /**
     * Sets up only the shadow data: this$0 is not assigned and no linked constructor call is made.
     */
    public Toolbar$2() { $$robo$init(); }

    protected void $$robo$init() {
        // The null check keeps repeated calls from replacing data that is already set.
        if(this.__robo_data__ == null) {
            this.__robo_data__ = linkInit(this);
        }
    }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    // Each call site is bootstrapped once through Robolectric and cached in its Linkage$ cell.
    private static void linkConstructor(Toolbar$2 self, Toolbar toolbar) {
        // Cell 0 caches the constructor call site; keep settles any race, so every thread uses the
        // entry stored first.
        Linkage$ linked = Linkage$.cells.get(0);
        if(linked == null) {
            try {
                // Arguments follow bootstrapType: lookup, name, site type (Toolbar$2,
                // Toolbar)void, the direct handle, and 0. A LinkageError here is cached, so each
                // later construction rethrows it.
                linked = Linkage$.keep(0, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }

        // invokeExact requires the exact type, so the arguments stay typed as Toolbar$2 and
        // Toolbar and the result stays unused to match void.
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(self, toolbar);
        } catch (Throwable thrown) {
            // pass rethrows the throwable unwrapped, checked ones included.
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to InvokeDynamicSupport.bootstrap, which both the constructor
        // site and the run site use.
        Linkage$ linked = Linkage$.cells.get(1);
        if(linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A failed lookup becomes the matching LinkageError, such as NoSuchMethodError for
                // NoSuchMethodException, and is cached.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        // Must mirror what site passes after the bootstrap handle: Lookup, name, MethodType,
        // target handle and int.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorSiteType() {
        Class<?>[] parameters = {Toolbar$2.class, Toolbar.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle constructorHandle() {
        Linkage$ linked = Linkage$.cells.get(2);
        if(linked == null) {
            try {
                // findSpecial binds the private method without virtual dispatch; the receiver is
                // prepended, so the handle's type is (Toolbar$2, Toolbar)void, the same as
                // constructorSiteType.
                linked = Linkage$.keep(2, MethodHandles.lookup().findSpecial(Toolbar$2.class, "$$robo$$android_widget_Toolbar_2$__constructor__", constructorType(), Toolbar$2.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {Toolbar.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static void linkRun(Toolbar$2 self) {
        // Cell 3 caches the run call site; cell 4 holds the direct handle passed to its bootstrap.
        Linkage$ linked = Linkage$.cells.get(3);
        if(linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "run", runSiteType(), runHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }

        // The statement form with no result gives invokeExact the type (Toolbar$2)void, matching
        // runSiteType.
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType runSiteType() {
        Class<?>[] parameters = {Toolbar$2.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle runHandle() {
        Linkage$ linked = Linkage$.cells.get(4);
        if(linked == null) {
            try {
                // runType is ()void; with the receiver prepended, the handle's type becomes
                // (Toolbar$2)void, matching the site type.
                linked = Linkage$.keep(4, MethodHandles.lookup().findSpecial(Toolbar$2.class, "$$robo$$android_widget_Toolbar_2$run", runType(), Toolbar$2.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType runType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    private static Object linkInit(Toolbar$2 self) {
        // Cell 5 caches the init site, linked through the three-argument bootstrapInit with no
        // target handle; its target's Object result becomes __robo_data__.
        Linkage$ linked = Linkage$.cells.get(5);
        if(linked == null) {
            try {
                linked = Linkage$.keep(5, Linkage$.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }

        try {
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        // Cell 6 caches the handle to InvokeDynamicSupport.bootstrapInit, looked up with the type
        // from initBootstrapType.
        Linkage$ linked = Linkage$.cells.get(6);
        if(linked == null) {
            try {
                linked = Linkage$.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(6, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        Class<?>[] parameters = {Toolbar$2.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Caches linkage results for this class; each keep call here stores either a resolved value or
     * the LinkageError raised while resolving it.
     */
    private static final class Linkage$ {
        /**
         * Seven cells: constructor site, bootstrap handle, constructor handle, run site, run
         * handle, init site, init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage$> cells =
                new AtomicReferenceArray<Linkage$>(7);

        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int index, Object value, LinkageError error) {
            // compareAndSet fills only an empty cell, so the first result wins; a thread that lost
            // the race reads back and returns the winner's entry.
            cells.compareAndSet(index, null, new Linkage$(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached failure is thrown on every access, so linking is never retried.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle target, Object... args) {
            try {
                // args is laid out as lookup, name, site type, then extras, so args[2] is always
                // the requested site type.
                Object result = target.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                // A call site whose target type differs from the request is rejected here rather
                // than failing at each invokeExact.
                if (!((CallSite) result).getTarget().type()
                        .equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                // Non-Error throwables are wrapped in BootstrapMethodError, a LinkageError, so
                // linking code can cache them.
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle target, Object... args) {
            try {
                if (target.type().parameterCount() < 2
                        || target.type().parameterType(0)
                        != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(target.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError already wrapped by the reflective exception is returned as is.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            // Defaults to IncompatibleClassChangeError and is replaced by the matching type; for
            // example, NoSuchFieldException becomes NoSuchFieldError with the same message.
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // The cause is the exception's own cause when present, otherwise the exception itself.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * The erased cast to T lets any throwable leave unwrapped, and the RuntimeException return
         * type lets callers write throw pass(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
