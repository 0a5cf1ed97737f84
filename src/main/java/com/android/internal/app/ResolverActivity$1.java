/*
 * Listens for package changes on behalf of a ResolverActivity: on a change it has the activity's
 * adapter reload and, if a profile view exists, rebinds it. The constructor and
 * onSomePackagesChanged do not run their bodies directly. Each calls a static site$ helper that,
 * on first use, builds a CallSite through Robolectric's InvokeDynamicSupport bootstrap methods,
 * handing it a special handle to the matching private $$robo$$ method, and then invokes the site's
 * target. Handles, call sites and linkage failures are cached per slot in Linkage$.cells, so each
 * slot is resolved at most once per class.
 */
package com.android.internal.app;

import com.android.internal.content.PackageMonitor;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ResolverActivity$1 extends PackageMonitor implements ShadowedObject {
    /**
     * Holds the object returned by the "initializing" call site; set once by $$robo$init and
     * handed out by $$robo$getData. Being transient, it is skipped by Java serialization.
     */
    public transient Object __robo_data__;
    /**
     * Owning activity; assigned directly in the one-argument constructor before any call site
     * runs, and read by the package-change body.
     */
    ResolverActivity resolverActivity;

    /**
     * Body reached through the constructor call site; it is empty because the constructor assigns
     * resolverActivity itself before routing here.
     */
    private void $$robo$$com_android_internal_app_ResolverActivity_1$__constructor__(ResolverActivity activity) {}

    /**
     * Reached only through the handle built in handle$2. The adapter is refreshed first; the
     * profile view is rebound only when the activity has one, so a null mProfileView skips that
     * step.
     */
    private final void $$robo$$com_android_internal_app_ResolverActivity_1$onSomePackagesChanged() {
        resolverActivity.mAdapter.handlePackagesChanged();
        if (resolverActivity.mProfileView != null) {
            resolverActivity.bindProfileView();
        }
    }

    private void __constructor__(ResolverActivity activity) {
        $$robo$$com_android_internal_app_ResolverActivity_1$__constructor__(activity);
    }

    /**
     * Order matters: the field is set and $$robo$init runs before site$0, so the object the
     * constructor site receives already has its activity and its per-instance data.
     */
    ResolverActivity$1(ResolverActivity activity) {
        super();
        resolverActivity = activity;
        $$robo$init();
        site$0(this, activity);
    }

    /**
     * Routes through site$1, so the call reaches the private package-change body by way of
     * whatever target the bootstrap method returned.
     */
    @Override
    public void onSomePackagesChanged() {
        site$1(this);
    }

    /**
     * Builds an instance with no activity; only the per-instance data is set up.
     */
    public ResolverActivity$1() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check keeps a repeated call from asking the initializing site again; the first
        // object stays.
        if (__robo_data__ == null) {
            __robo_data__ = site$2(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Slot 0: on first use calls the bootstrap handle with the lookup, the name "__constructor__",
     * the type (ResolverActivity$1, ResolverActivity)void, the constructor-body handle and 0. A
     * LinkageError is cached instead, so every later call rethrows it. invokeExact needs exactly
     * that (ResolverActivity$1, ResolverActivity)void shape, which site has already checked
     * against type$1.
     */
    private static void site$0(ResolverActivity$1 target, ResolverActivity activity) {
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
            // The target's own exception reaches the caller unchanged rather than wrapped.
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Slot 1: static handle to InvokeDynamicSupport.bootstrap, shared by both method sites.
     * failure turns a ReflectiveOperationException from the lookup into the matching LinkageError,
     * so a missing or inaccessible method is cached and rethrown as an Error on each later call.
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
        // Lookup, name, call-site type, target handle and an int: the arguments that site$0 and
        // site$1 pass after the bootstrap handle.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = {ResolverActivity$1.class, ResolverActivity.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 2: findSpecial binds the private constructor body without virtual dispatch. The
     * receiver is added as first parameter, so (ResolverActivity)void becomes (ResolverActivity$1,
     * ResolverActivity)void, matching type$1.
     */
    private static MethodHandle handle$1() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, MethodHandles.lookup().findSpecial(ResolverActivity$1.class, "$$robo$$com_android_internal_app_ResolverActivity_1$__constructor__", type$2(), ResolverActivity$1.class), null);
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
     * Slot 3: the same pattern as site$0 for onSomePackagesChanged, with type
     * (ResolverActivity$1)void and handle$2 as the body.
     */
    private static void site$1(ResolverActivity$1 target) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "onSomePackagesChanged", type$3(), handle$2(), 0), null);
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
        Class<?>[] parameters = {ResolverActivity$1.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Slot 4: handle to the private package-change body. type$4 is empty because findSpecial
     * prepends the receiver, giving (ResolverActivity$1)void.
     */
    private static MethodHandle handle$2() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4, MethodHandles.lookup().findSpecial(ResolverActivity$1.class, "$$robo$$com_android_internal_app_ResolverActivity_1$onSomePackagesChanged", type$4(), ResolverActivity$1.class), null);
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
     * Slot 5: links through bootstrapInit with only the lookup, the name "initializing" and the
     * type (ResolverActivity$1)Object; the target's result becomes the per-instance data.
     */
    private static Object site$2(ResolverActivity$1 target) {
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
     * Slot 6: handle to InvokeDynamicSupport.bootstrapInit, whose type$5 shape has no handle or
     * int argument, unlike bootstrap.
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
        Class<?>[] parameters = {ResolverActivity$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * One cached outcome per slot: either a value (a method handle or a call site) or the
     * LinkageError met while resolving it.
     */
    private static final class Linkage$ {

        /**
         * Seven slots, indexes 0 to 6, one per site$ or handle$ helper; a null slot means not yet
         * resolved.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);

        final Object value;

        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot. When two threads race, the first result
         * wins and both return that same stored entry, whether it holds a value or an error.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows a cached failure on every call, so a slot that failed once keeps failing the
         * same way instead of retrying.
         */
        Object get() {
            if (this.error != null) { throw this.error; } else { return value; }
        }

        /**
         * arguments[0] is the Lookup and arguments[2] the expected MethodType. A result that is
         * not a CallSite, or whose target type differs, is rejected. Errors pass through as they
         * are; any other throwable is wrapped in BootstrapMethodError, which the callers then
         * cache.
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
         * A LinkageError cause is returned as it is. Otherwise the exception maps to the nearest
         * Error: NoSuchMethodException to NoSuchMethodError, IllegalAccessException to
         * IllegalAccessError, NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError. The cause is the original cause when present, else the
         * exception itself.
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
