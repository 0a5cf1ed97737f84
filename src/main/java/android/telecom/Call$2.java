/*
 * Wraps a callback's onParentChanged call as a Runnable, with construction, per-instance setup and
 * run each routed through a Robolectric invokedynamic call site. The four-argument constructor
 * stores the callback, call and new parent, runs $$robo$init to fill __robo_data__ from the init
 * site, then invokes the constructor site. run delegates to the run site, whose linked target is
 * the private method that notifies the callback. All sites and handles are linked on first use and
 * cached for every instance in the static cells of the nested Linkage class.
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
 * Satisfies ShadowedObject by exposing __robo_data__ through $$robo$getData.
 */
public class Call$2 implements Runnable, ShadowedObject {
    Call.Callback val$callback;

    public transient Object __robo_data__;

    Call this$0;

    Call val$call;

    /**
     * The parent passed as the second argument of onParentChanged.
     */
    Call val$newParent;

    /**
     * Only fills the per-instance data; callback, call and parent stay null, so run on such an
     * instance would dereference a null callback.
     */
    public Call$2() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // Skips the init site once data is present; a null result from the site leaves the field
        // empty, so the site is consulted again next time.
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    private void $$robo$$android_telecom_Call_2$__constructor__(Call outer, Call.Callback callback, Call call, Call newParent) {
    }

    /**
     * The body that run's call site targets: it tells the stored callback that the stored call now
     * has the stored parent.
     */
    private final void $$robo$$android_telecom_Call_2$run() {
        this.val$callback.onParentChanged(this.val$call, this.val$newParent);
        return;
    }

    private void __constructor__(Call outer, Call.Callback callback, Call call, Call newParent) {
        $$robo$$android_telecom_Call_2$__constructor__(outer, callback, call, newParent);
    }

    Call$2(Call outer, Call.Callback callback, Call call, Call newParent) {
        super();
        // Fields are assigned first, so both the init site and the constructor site see a fully
        // captured instance.
        this.this$0 = outer;
        this.val$callback = callback;
        this.val$call = call;
        this.val$newParent = newParent;
        $$robo$init();
        // The argument list must equal constructorType, (Call$2, Call, Callback, Call, Call)void,
        // because the site is called with invokeExact.
        constructorSite(this, outer, callback, call, newParent);
        return;
    }

    @Override
    public void run() {
        runSite(this);
        return;
    }

    // Each linked call site or handle is cached once in its own cell, failures included.
    private static void constructorSite(Call$2 self, Call outer, Call.Callback callback, Call call, Call newParent) {
        // Reads cell 0; when empty, links the constructor site, and keep makes concurrent linkers
        // agree on one stored result.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), roboConstructorHandle(), 0), null);
            }
            catch (LinkageError error) {
                // Failures from bootstrapHandle, roboConstructorHandle or site all arrive as
                // LinkageError and are cached, so each later construction rethrows the same error.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(self, outer, callback, call, newParent);
            return;
        }
        catch (Throwable t) {
            // Lets any throwable from the target escape unwrapped, checked ones included.
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Cell 1 caches the handle to InvokeDynamicSupport.bootstrap, reused by the run
                // site as well.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            }
            catch (ReflectiveOperationException e) {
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
        return MethodType.methodType(Void.TYPE, Call$2.class, Call.class, Call.Callback.class, Call.class, Call.class);
    }

    private static MethodHandle roboConstructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // Adding the Call$2 receiver to (Call, Callback, Call, Call)void yields the
                // five-parameter type the constructor site expects.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(Call$2.class, "$$robo$$android_telecom_Call_2$__constructor__", roboConstructorType(), Call$2.class), null);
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
        return MethodType.methodType(Void.TYPE, Call.class, Call.Callback.class, Call.class, Call.class);
    }

    private static void runSite(Call$2 self) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                // Same bootstrap as the constructor site, here with name "run", type (Call$2)void
                // and the handle of the private run body.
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
        return MethodType.methodType(Void.TYPE, Call$2.class);
    }

    private static MethodHandle roboRunHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                // With the receiver prepended, the empty type ()void becomes (Call$2)void, equal
                // to runSiteType.
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(Call$2.class, "$$robo$$android_telecom_Call_2$run", roboRunType(), Call$2.class), null);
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

    private static Object initSite(Call$2 self) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                // bootstrapInit receives only lookup, name and type, unlike bootstrap, which also
                // gets a target handle and an int.
                linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            // The explicit Object cast gives invokeExact the symbolic type (Call$2)Object that
            // initType declares.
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
        return MethodType.methodType(Object.class, Call$2.class);
    }

    private static final class Linkage {
        /**
         * Seven slots, indexed 0 to 6 by the methods above, each holding a linked value or the
         * error that linking raised.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null lets only the first result land; a later result for the same
            // cell is discarded in favour of the stored one.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return (Linkage)cells.get(cell);
        }

        Object get() {
            // Throws the cached error on every access rather than attempting to link again.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                // args[2] is the requested MethodType, so a site whose target type differs from it
                // is refused.
                if (!((CallSite)result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                // Wraps non-Error throwables, including the two rejections above, in
                // BootstrapMethodError while letting Errors propagate as they are.
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Accepts only a bootstrap whose first of at least two parameters is a Lookup,
                // then casts its result to the class in args[2].
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as is; otherwise the error type follows the
            // exception type, defaulting to IncompatibleClassChangeError. For example, an
            // IllegalAccessException with no cause becomes an IllegalAccessError whose cause is
            // that exception.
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
