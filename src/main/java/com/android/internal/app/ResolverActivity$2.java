/*
 * Closes a ResolverActivity when its drawer layout reports a dismissal, by calling finish on the
 * activity. The constructor and onDismissed each call a static site$ helper rather than their
 * bodies. That helper links a CallSite once through Robolectric's InvokeDynamicSupport bootstrap,
 * passing a special handle to the private $$robo$$ body, then invokes the site's target. Handles,
 * call sites and linkage failures sit in Linkage$.cells, one slot each, so a slot is resolved at
 * most once for the class. The object from the "initializing" site is kept per instance in
 * __robo_data__.
 */
package com.android.internal.app;

import com.android.internal.widget.ResolverDrawerLayout;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ResolverActivity$2 implements ResolverDrawerLayout.OnDismissedListener, ShadowedObject {
    /**
     * Per-instance object from the "initializing" site; filled by $$robo$init and returned by
     * $$robo$getData. Transient, so Java serialization skips it.
     */
    public transient Object __robo_data__;
    /**
     * Activity finished on dismissal; set by the one-argument constructor before the constructor
     * site runs.
     */
    ResolverActivity resolverActivity;

    /**
     * Target of the constructor site; it does nothing because the constructor stores the activity
     * itself.
     */
    private void $$robo$$com_android_internal_app_ResolverActivity_2$__constructor__(ResolverActivity activity) {}

    /**
     * Runs only through the handle from handle$2; finishes the activity stored at construction.
     */
    private final void $$robo$$com_android_internal_app_ResolverActivity_2$onDismissed() {
        resolverActivity.finish();
    }

    private void __constructor__(ResolverActivity activity) {
        $$robo$$com_android_internal_app_ResolverActivity_2$__constructor__(activity);
    }

    /**
     * The field and per-instance data are set before site$0, so the constructor site sees a fully
     * prepared object.
     */
    ResolverActivity$2(ResolverActivity activity) {
        resolverActivity = activity;
        $$robo$init();
        site$0(this, activity);
    }

    /**
     * Dispatches through site$1 to whatever target the bootstrap method linked for the private
     * dismissal body.
     */
    @Override
    public void onDismissed() {
        site$1(this);
    }

    /**
     * No activity is stored here; only $$robo$init runs.
     */
    public ResolverActivity$2() {
        $$robo$init();
    }

    protected void $$robo$init() {
        // Runs the initializing site only while no data is held, so a second call leaves the first
        // object in place.
        if (__robo_data__ == null) {
            __robo_data__ = site$2(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Slot 0: on first use, bootstrap receives the lookup, "__constructor__", the type
     * (ResolverActivity$2, ResolverActivity)void, the body handle and 0. A LinkageError is stored
     * instead, so later calls rethrow it. The invokeExact argument types must equal type$1, which
     * site has checked.
     */
    private static void site$0(ResolverActivity$2 target, ResolverActivity activity) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, activity);
        } catch (Throwable thrown) {
            // Whatever the target throws reaches the caller as is.
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slot 1: static handle to InvokeDynamicSupport.bootstrap, used by the constructor and
     * dismissal sites. A failed lookup is stored as the LinkageError from failure and thrown on
     * each use.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        // These five types match the argument list passed after the bootstrap handle: lookup,
        // name, type, target handle and an int.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = {ResolverActivity$2.class, ResolverActivity.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 2: findSpecial binds the private constructor body non-virtually, adding the receiver so
     * its type becomes (ResolverActivity$2, ResolverActivity)void, equal to type$1.
     */
    private static MethodHandle handle$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, MethodHandles.lookup().findSpecial(ResolverActivity$2.class, "$$robo$$com_android_internal_app_ResolverActivity_2$__constructor__", type$2(), ResolverActivity$2.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$2() {
        Class<?>[] parameters = {ResolverActivity.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 3: mirrors site$0 for onDismissed, with type (ResolverActivity$2)void and handle$2 as
     * the body.
     */
    private static void site$1(ResolverActivity$2 target) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "onDismissed", type$3(), handle$2(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType type$3() {
        Class<?>[] parameters = {ResolverActivity$2.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 4: handle to the private dismissal body; the empty type$4 becomes
     * (ResolverActivity$2)void once findSpecial prepends the receiver.
     */
    private static MethodHandle handle$2() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4, MethodHandles.lookup().findSpecial(ResolverActivity$2.class, "$$robo$$com_android_internal_app_ResolverActivity_2$onDismissed", type$4(), ResolverActivity$2.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$4() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 5: bootstrapInit gets only the lookup, "initializing" and the type
     * (ResolverActivity$2)Object; the target's return value is the per-instance data.
     */
    private static Object site$2(ResolverActivity$2 target) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5, Linkage$.site(handle$3(), MethodHandles.lookup(), "initializing", type$6()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slot 6: handle to InvokeDynamicSupport.bootstrapInit, typed by type$5 without the handle and
     * int that bootstrap takes.
     */
    private static MethodHandle handle$3() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$5()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(6, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$5() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$6() {
        Class<?>[] parameters = {ResolverActivity$2.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Cached result of resolving one slot: a handle or call site, or the LinkageError met on the
     * way.
     */
    private static final class Linkage$ {

        /**
         * Seven slots, 0 to 6, one per helper; null means the slot has not been resolved yet.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);

        final Object value;

        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only an empty slot is written, so with concurrent callers the first entry stored wins
         * and every caller returns it.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * A stored failure is thrown again each time rather than resolution being retried.
         */
        Object get() {
            if (this.error != null) { throw this.error; } else { return value; }
        }

        /**
         * Checks the bootstrap result against arguments[2], the expected type: it must be a
         * CallSite whose target has that exact type. Errors propagate unchanged; other throwables
         * become BootstrapMethodError, which callers store in the slot.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) { throw new ClassCastException(); }
                if (!((CallSite) made).getTarget().type().equals (arguments[2])) { throw new WrongMethodTypeException(); }
                return made;
            } catch (Error error) { throw error;
            } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) { throw new BootstrapMethodError(); }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) { throw error;
            } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); }
        }

        /**
         * Returns a LinkageError cause directly; otherwise picks the closest Error
         * (IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or
         * IncompatibleClassChangeError by default) carrying the message. Its cause is the original
         * cause, or the exception itself when there is none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) { return (LinkageError) thrown.getCause(); }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) { error = new IllegalAccessError(thrown.getMessage()); }
            if (thrown instanceof NoSuchMethodException) { error = new NoSuchMethodError(thrown.getMessage()); }
            if (thrown instanceof NoSuchFieldException) { error = new NoSuchFieldError(thrown.getMessage()); }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchecked, without wrapping it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }

    }

}
