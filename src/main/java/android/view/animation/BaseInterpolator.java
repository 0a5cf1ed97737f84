/*
 * Gives interpolators a base class whose constructor and changing-configuration accessors do not
 * run their bodies directly. Each entry point goes through a CallSite built by a Robolectric
 * bootstrap method, and most of these sites are handed a direct handle to the private method that
 * holds the real body. Construction first fills __robo_data__ through a separate initializing call
 * site, then runs the constructor site. Static helpers build the method types and handles, and the
 * nested Linkage$ class caches each linked site, handle or linking error in one of nine atomic
 * cells, so later calls reuse the first stored result.
 */
package android.view.animation;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

abstract public class BaseInterpolator implements Interpolator, ShadowedObject {

    /**
     * The result is whatever the target installed in cell 3's call site returns. That site is
     * given a handle to the private getter, which reads mChangingConfiguration, and that field
     * stays 0 until a setter call stores a value.
     */
    public int getChangingConfiguration() {
        return callGetChangingConfiguration(this);
    }

    /**
     * Routed through the call site in cell 5 rather than writing the field directly.
     */
    void setChangingConfiguration(int changingConfiguration) {
        callSetChangingConfiguration(this, changingConfiguration);
    }
    private int mChangingConfiguration;

    private final int $$robo$$android_view_animation_BaseInterpolator$getChangingConfiguration() {
        return mChangingConfiguration;
    }

    /**
     * Real setter body, reached only through the handle that setterHandle builds for cell 6.
     */
    private final void $$robo$$android_view_animation_BaseInterpolator$setChangingConfiguration(int changingConfiguration) {
        mChangingConfiguration = changingConfiguration;
    }

    public BaseInterpolator() {
        // Must run before callConstructor so the instance data exists before the constructor call
        // site runs.
        $$robo$init();
        callConstructor(this);
    }

    private void $$robo$$android_view_animation_BaseInterpolator$__constructor__() {
    }

    private void __constructor__() {
        $$robo$$android_view_animation_BaseInterpolator$__constructor__();
    }

    public transient Object __robo_data__;

    /**
     * The null check makes repeated calls keep the first data object instead of asking the
     * initializing site again.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null)
            __robo_data__ = callInitializing(this);
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    // Each call below is routed through a Robolectric call site that is linked once and cached in a cell.
    private static void callConstructor(BaseInterpolator target) {
        // Cell 0 holds the constructor call site. A null cell means nothing has been linked yet,
        // neither a site nor an error.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives lookup, name, type, implementation handle and an int, in
                // the order that bootstrapType declares.
                linked = Linkage$.keep(0,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(),
                        constructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                // A failure is cached like a success, so linking is never retried, and every later
                // call rethrows this same error from get().
                linked = Linkage$.keep(0, null, error);
            }
        }
        // invokeExact needs the target type to be exactly (BaseInterpolator)void. Linkage$.site
        // has already rejected any site whose target type differs from constructorType().
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds one bootstrap handle that the constructor, getter and setter sites all
        // share.
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into LinkageError subclasses so they can
                // be cached in the same error slot.
                linked = Linkage$.keep(1, null, Linkage$.err(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {BaseInterpolator.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with BaseInterpolator as the caller binds this exact private method, so the call
     * does not dispatch to an override.
     */
    private static MethodHandle constructorHandle() {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, MethodHandles.lookup().findSpecial(
                             BaseInterpolator.class,
                             "$$robo$$android_view_animation_BaseInterpolator$__constructor__",
                             constructorImplType(),
                             BaseInterpolator.class
                       ), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(2, null, Linkage$.err(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorImplType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(void.class, parameters);
    }

    private static int callGetChangingConfiguration(BaseInterpolator target) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "getChangingConfiguration",
                        getterType(), getterHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            // The (int) cast is part of the call signature that invokeExact checks, so it must
            // match getterType's int return.
            return (int) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType getterType() {
        Class<?>[] parameters = {BaseInterpolator.class};
        return MethodType.methodType(int.class, parameters);
    }

    private static MethodHandle getterHandle() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4, MethodHandles.lookup().findSpecial(
                             BaseInterpolator.class,
                             "$$robo$$android_view_animation_BaseInterpolator$getChangingConfiguration",
                             getterImplType(),
                             BaseInterpolator.class
                       ), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(4, null, Linkage$.err(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * findSpecial adds the receiver as a leading parameter, so this ()int becomes
     * (BaseInterpolator)int, which equals getterType().
     */
    private static MethodType getterImplType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(int.class, parameters);
    }

    private static void callSetChangingConfiguration(BaseInterpolator target, int value) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5,
                        Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "setChangingConfiguration",
                        setterType(), setterHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(target, value);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodType setterType() {
        Class<?>[] parameters = {BaseInterpolator.class, int.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle setterHandle() {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6, MethodHandles.lookup().findSpecial(
                             BaseInterpolator.class,
                             "$$robo$$android_view_animation_BaseInterpolator$setChangingConfiguration",
                             setterImplType(),
                             BaseInterpolator.class
                       ), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(6, null, Linkage$.err(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType setterImplType() {
        // With the receiver added, this (int)void handle becomes (BaseInterpolator,int)void, which
        // matches setterType().
        Class<?>[] parameters = {int.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static Object callInitializing(BaseInterpolator target) {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                // This site gets only lookup, name and type, with no implementation handle, so its
                // target comes entirely from bootstrapInit.
                linked = Linkage$.keep(7,
                        Linkage$.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing",
                        initializingType()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        try {
            // The bootstrap decides the returned object, and the constructor stores it as
            // __robo_data__.
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8, MethodHandles.lookup().findStatic(
                    InvokeDynamicSupport.class,
                    "bootstrapInit",
                    bootstrapInitType()
                ), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(8, null, Linkage$.err(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initializingType() {
        Class<?>[] parameters = {BaseInterpolator.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Holds either a linked value or the error raised while linking it; the first stored result wins.
    private static final class Linkage$ {
        /**
         * Index map: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3 getter site, 4
         * getter body, 5 setter site, 6 setter body, 7 initializing site, 8 init bootstrap handle.
         * The length 9 must cover the highest index.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(9);

        final Object $site;
        final LinkageError $error;

        Linkage$(Object site, LinkageError error) {
            this.$site = site;
            this.$error = error;
        }

        static Linkage$ keep(int index, Object site, LinkageError err) {
            // When threads race to link the same cell, only the first compareAndSet stores a
            // value. Reading the cell back makes every racer return that winner, not its own
            // attempt.
            cells.compareAndSet(index, null, new Linkage$(site, err));
            return cells.get(index);
        }

        Object get() {
            if ($error != null) {
                // The same LinkageError instance is thrown on each call, so its stack trace comes
                // from the first failed link.
                throw $error;
            } else {
                return $site;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // invokeWithArguments spreads the array, so the bootstrap sees each element as a
                // separate argument.
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                // arguments[2] is the MethodType passed after the lookup and the name. For
                // example, getChangingConfiguration's site must have a target of type
                // (BaseInterpolator)int.
                if (!((CallSite) site).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                // Checked and runtime exceptions, including the ClassCastException and
                // WrongMethodTypeException above, are wrapped. The callers' LinkageError catch
                // then caches them as a failed link.
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bsmHandle, Object... staticArgs) {
            try {
                if (bsmHandle.type().parameterCount() < 2
                    || bsmHandle.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) staticArgs[2]).invoke(bsmHandle.invokeWithArguments(staticArgs));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError err(ReflectiveOperationException cause) {
            // If a LinkageError is already the underlying cause, it is reused as it is instead of
            // being wrapped again.
            if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
            else {
                // IncompatibleClassChangeError is the fallback. The checks below replace it for
                // access, missing method and missing field failures, and the last matching check
                // decides the type.
                LinkageError err = new IncompatibleClassChangeError(cause.getMessage());
                if (cause instanceof IllegalAccessException) err = new IllegalAccessError(cause.getMessage());
                if (cause instanceof NoSuchMethodException) err = new NoSuchMethodError(cause.getMessage());
                if (cause instanceof NoSuchFieldException) err = new NoSuchFieldError(cause.getMessage());
                // The cause is the wrapped throwable when there is one, otherwise the reflective
                // exception itself, so the original failure stays in the chain.
                err.initCause(cause.getCause() == null ? cause : cause.getCause());
                return err;
            }
        }

        // Rethrows any throwable unchecked.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The unchecked cast lets a checked exception escape without being declared. The
            // RuntimeException return type only lets callers write throw pass(t), because the
            // method never returns.
            throw (T) thrown;
        }
    }
}
