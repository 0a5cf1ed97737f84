/*
 * Wraps a callback's onStateChanged call as a Runnable whose construction, per-instance setup and
 * run all pass through Robolectric invokedynamic call sites. The four-argument constructor stores
 * the captured values, then $$robo$init fills __robo_data__ through the init site, and then the
 * constructor site is invoked. run goes through the run site, whose target is the private method
 * that makes the actual callback call. Call sites and method handles are linked lazily on first
 * use and shared by all instances through the static cells of the nested Linkage class.
 */
package android.telecom;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Runnable that reports a state change to a {@link Call.Callback}. Construction, {@code run()} and
 * instance initialization are routed through Robolectric's invokedynamic bootstrap methods.
 */
public class Call$1 implements Runnable, ShadowedObject {
    /**
     * The state passed as the second argument of onStateChanged when the run target executes.
     */
    int val$newState;

    /**
     * Holds whatever the init call site returned for this instance; transient, so Java
     * serialization leaves it out.
     */
    public transient Object __robo_data__;

    Call this$0;

    Call.Callback val$callback;

    Call val$call;

    /**
     * Sets up only the per-instance data; the captured fields keep their defaults of null and
     * zero.
     */
    public Call$1() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // The null check keeps existing data on a repeated call; if the init site returns null,
        // the next call runs it again.
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Target handed to the constructor bootstrap; its body is empty, so invoking it directly has
     * no effect.
     */
    private void $$robo$$android_telecom_Call_1$__constructor__(Call outer, Call.Callback callback, Call call, int newState) {
    }

    private final void $$robo$$android_telecom_Call_1$run() {
        // Real body of run, reached through the run call site: it reports the stored call and
        // state to the stored callback.
        this.val$callback.onStateChanged(this.val$call, this.val$newState);
        return;
    }

    private void __constructor__(Call outer, Call.Callback callback, Call call, int newState) {
        $$robo$$android_telecom_Call_1$__constructor__(outer, callback, call, newState);
    }

    Call$1(Call outer, Call.Callback callback, Call call, int newState) {
        super();
        // The captured values are stored before init and the constructor site run, so any target
        // linked there sees them already set.
        this.this$0 = outer;
        this.val$callback = callback;
        this.val$call = call;
        this.val$newState = newState;
        $$robo$init();
        // Passes the same arguments to the constructor site; its type, (Call$1, Call, Callback,
        // Call, int)void, must match this call exactly for invokeExact.
        constructorSite(this, outer, callback, call, newState);
        return;
    }

    @Override
    public void run() {
        runSite(this);
        return;
    }

    // Each linked call site or handle is cached once in its own cell, failures included.
    private static void constructorSite(Call$1 self, Call outer, Call.Callback callback, Call call, int newState) {
        // Cell 0 holds the constructor site; a thread that links second adopts the first stored
        // result through keep.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), roboConstructorHandle(), 0), null);
            }
            catch (LinkageError error) {
                // site turns bootstrap failures into BootstrapMethodError, a LinkageError, so they
                // are cached here and thrown again on every later construction; other Errors pass
                // through uncached.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(self, outer, callback, call, newState);
            return;
        }
        catch (Throwable t) {
            // pass rethrows checked throwables unchanged without declaring them; the throw keyword
            // is there for flow analysis, since pass never returns.
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Cell 1 caches the handle to InvokeDynamicSupport.bootstrap, shared by the
                // constructor and run sites.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            }
            catch (ReflectiveOperationException e) {
                // failure maps the reflective exception to a matching LinkageError, so a missing
                // bootstrap method is cached and rethrown like any other link error.
                linked = Linkage.keep(1, null, Linkage.failure(e));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE);
    }

    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, Call$1.class, Call.class, Call.Callback.class, Call.class, Integer.TYPE);
    }

    private static MethodHandle roboConstructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial prepends the receiver, turning (Call, Callback, Call, int)void into
                // (Call$1, Call, Callback, Call, int)void, which equals constructorType and so
                // passes the type check in site.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(Call$1.class, "$$robo$$android_telecom_Call_1$__constructor__", roboConstructorType(), Call$1.class), null);
            }
            catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType roboConstructorType() {
        return MethodType.methodType(Void.TYPE, Call.class, Call.Callback.class, Call.class, Integer.TYPE);
    }

    private static void runSite(Call$1 self) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runSiteType(), roboRunHandle(), 0), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(self);
            return;
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType runSiteType() {
        return MethodType.methodType(Void.TYPE, Call$1.class);
    }

    private static MethodHandle roboRunHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // The empty roboRunType becomes (Call$1)void once findSpecial adds the receiver,
                // matching runSiteType.
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(Call$1.class, "$$robo$$android_telecom_Call_1$run", roboRunType(), Call$1.class), null);
            }
            catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType roboRunType() {
        return MethodType.methodType(Void.TYPE);
    }

    private static Object initSite(Call$1 self) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                // The init site uses bootstrapInit, which takes only lookup, name and type, so no
                // target handle or trailing 0 is passed.
                linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            // The cast to Object fixes the call's symbolic type to (Call$1)Object; invokeExact
            // would reject any other return type.
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(self);
        }
        catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            }
            catch (ReflectiveOperationException e) {
                linked = Linkage.keep(6, null, Linkage.failure(e));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapInitType() {
        return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType initType() {
        return MethodType.methodType(Object.class, Call$1.class);
    }

    private static final class Linkage {
        /**
         * One cell per linked item: 0 constructor site, 1 bootstrap handle, 2 constructor target,
         * 3 run site, 4 run target, 5 init site, 6 init bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first store into an empty cell wins; reading the cell back gives every
            // caller that same Linkage, success or failure.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return (Linkage)cells.get(cell);
        }

        Object get() {
            // A cached failure is thrown anew on each access, so a link error recurs on every use
            // instead of being retried.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args arrive as lookup, name, type and any extra bootstrap arguments, so args[2] is the
         * expected MethodType; a result that is not a CallSite, or whose target type differs, is
         * rejected.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                // Non-Error throwables from the bootstrap, including the two rejections above, are
                // wrapped as BootstrapMethodError; Errors propagate unchanged.
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Invokes a bootstrap that must take at least two parameters with a Lookup first, and
         * converts its result to the class in args[2] through an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Returns the cause when it is already a LinkageError; otherwise picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by exception type, defaulting to
         * IncompatibleClassChangeError, each with the same message. For example, a cause-free
         * NoSuchMethodException becomes a NoSuchMethodError whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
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
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }

}
