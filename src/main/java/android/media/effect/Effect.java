/*
 * Routes Effect's constructor, its data setup and setUpdateListener through call sites built by
 * Robolectric's InvokeDynamicSupport bootstrap methods; what those calls do is up to the returned
 * call sites, and the private bodies handed to the bootstraps are empty. Each dispatch helper
 * links its site on first use. It fetches a static bootstrap handle, builds a direct handle to the
 * matching private body, asks the bootstrap for a CallSite and calls its target with invokeExact.
 * Every lookup result or linkage error is stored in one of seven Linkage cells shared by all
 * instances and threads, and only the first stored outcome per cell is ever used.
 */
package android.media.effect;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Implements ShadowedObject by exposing __robo_data__ through $$robo$getData.
 */
public abstract class Effect implements ShadowedObject {

    /**
     * Calls nothing directly; the linked setUpdateListener site decides what happens with the
     * listener.
     */
    public void setUpdateListener(EffectUpdateListener listener) {
        invokeSetUpdateListener(this, listener);
    }
    public abstract String getName();
    public abstract void apply(int inputTexId, int width, int height, int outputTexId);
    public abstract void setParameter(String parameterKey, Object value);
    /**
     * Empty body given to the setUpdateListener bootstrap as its direct handle; being private and
     * final, findSpecial resolves exactly this method with no virtual dispatch.
     */
    private final void $$robo$$android_media_effect_Effect$setUpdateListener(EffectUpdateListener listener) { }
    public abstract void release();
    /**
     * Empty body given to the constructor bootstrap as its direct handle.
     */
    private void $$robo$$android_media_effect_Effect$__constructor__() {}

    protected void $$robo$init() {
        // The null check means repeat calls keep the first object rather than asking the
        // initializing site again.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInitializing(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }


    /**
     * Null until $$robo$init stores the initializing site's result; transient keeps it out of Java
     * serialization.
     */
    public transient Object __robo_data__;

    private void __constructor__() {
        $$robo$$android_media_effect_Effect$__constructor__();
    }

    public Effect() {
        // Runs before the constructor site so that $$robo$getData already returns the data while
        // that site executes.
        $$robo$init();
        invokeConstructor(this);
    }

    /**
     * Links cell 0 on first use, then invokes the constructor site's target on the receiver.
     */
    private static void invokeConstructor(Effect receiver) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0,
                        Linkage.site(
                                bootstrapSiteHandle(),
                                MethodHandles.lookup(),
                                "__constructor__",
                                constructorType(),
                                constructorHandle(),
                                0),
                        null);
            } catch (LinkageError exception) {
                // A failed link is cached too, so every later construction rethrows the same
                // LinkageError instead of retrying the bootstrap.
                linked = Linkage.keep(0, null, exception);
            }
        }
        try {
            // get throws a cached error here; the catch below passes it on unchanged via pass.
            CallSite site = (CallSite) linked.get();
            MethodHandle target = site.getTarget();
            // invokeExact needs the static type (Effect)void exactly, which the declared Effect
            // receiver and void statement give.
            target.invokeExact(receiver);
        } catch (Throwable exception) {
            throw Linkage.pass(exception);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle shared by the constructor and setUpdateListener sites, so
     * it is looked up only once for both.
     */
    private static MethodHandle bootstrapSiteHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.
                                lookup().
                                findStatic(
                                        InvokeDynamicSupport.class,
                                        "bootstrap",
                                        siteBootstrapType()),
                        null);
            } catch (ReflectiveOperationException exception) {
                // Turns the checked lookup failure into a LinkageError so it can be cached and
                // thrown like the other linkage errors.
                linked = Linkage.keep(1, null, Linkage.failure(exception));
            } catch (LinkageError exception) {
                linked = Linkage.keep(1, null, exception);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Signature of the bootstrap: lookup, name, call type, direct handle and an int, which both
     * callers pass as 0.
     */
    private static MethodType siteBootstrapType() {
        return MethodType.
                methodType(
                        CallSite.class,
                        MethodHandles.Lookup.class,
                        String.class,
                        MethodType.class,
                        MethodHandle.class,
                        int.class);
    }

    private static MethodType constructorType() {
        return MethodType.
                methodType(
                        void.class,
                        Effect.class);
    }

    /**
     * findSpecial adds the receiver to noArgVoidType, so ()void becomes (Effect)void, the same as
     * constructorType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.
                                lookup().
                                findSpecial(
                                        Effect.class,
                                        "$$robo$$android_media_effect_Effect$__constructor__",
                                        noArgVoidType(),
                                        Effect.class),
                        null);
            } catch (ReflectiveOperationException exception) {
                linked = Linkage.keep(2, null, Linkage.failure(exception));
            } catch (LinkageError exception) {
                linked = Linkage.keep(2, null, exception);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType noArgVoidType() {
        return MethodType.
                methodType(
                        void.class);
    }

    /**
     * Same lazy pattern as invokeConstructor, using cells 3 and 4 and passing the listener as a
     * second argument.
     */
    private static void invokeSetUpdateListener(Effect receiver, EffectUpdateListener listener) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(
                                bootstrapSiteHandle(),
                                MethodHandles.lookup(),
                                "setUpdateListener",
                                setUpdateListenerType(),
                                setUpdateListenerHandle(),
                                0),
                        null);
            } catch (LinkageError exception) {
                linked = Linkage.keep(3, null, exception);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            MethodHandle target = site.getTarget();
            // The static types Effect, EffectUpdateListener and void match setUpdateListenerType
            // exactly, as invokeExact requires.
            target.invokeExact(receiver, listener);
        } catch (Throwable exception) {
            throw Linkage.pass(exception);
        }
    }

    private static MethodType setUpdateListenerType() {
        return MethodType.
                methodType(
                        void.class,
                        Effect.class,
                        EffectUpdateListener.class);
    }

    /**
     * With the receiver added, listenerVoidType (EffectUpdateListener)void becomes
     * (Effect,EffectUpdateListener)void, matching setUpdateListenerType.
     */
    private static MethodHandle setUpdateListenerHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.
                                lookup().
                                findSpecial(
                                        Effect.class,
                                        "$$robo$$android_media_effect_Effect$setUpdateListener",
                                        listenerVoidType(),
                                        Effect.class),
                        null);
            } catch (ReflectiveOperationException exception) {
                linked = Linkage.keep(4, null, Linkage.failure(exception));
            } catch (LinkageError exception) {
                linked = Linkage.keep(4, null, exception);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType listenerVoidType() {
        return MethodType.
                methodType(
                        void.class,
                        EffectUpdateListener.class);
    }

    /**
     * Uses the separate bootstrapInit method, which takes only lookup, name and type, so no direct
     * handle or int is passed.
     */
    private static Object invokeInitializing(Effect receiver) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(
                                bootstrapInitHandle(),
                                MethodHandles.lookup(),
                                "initializing",
                                initType()),
                        null);
            } catch (LinkageError exception) {
                linked = Linkage.keep(5, null, exception);
            }
        }
        try {
            CallSite site = (CallSite) linked.get();
            MethodHandle target = site.getTarget();
            // The (Object) cast makes the call's static return type Object, matching initType for
            // invokeExact.
            return (Object) target.invokeExact(receiver);
        } catch (Throwable exception) {
            throw Linkage.pass(exception);
        }
    }

    /**
     * Cell 6 caches the handle to InvokeDynamicSupport.bootstrapInit.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.
                                lookup().
                                findStatic(
                                        InvokeDynamicSupport.class,
                                        "bootstrapInit",
                                        initBootstrapType()),
                        null);
            } catch (ReflectiveOperationException exception) {
                linked = Linkage.keep(6, null, Linkage.failure(exception));
            } catch (LinkageError exception) {
                linked = Linkage.keep(6, null, exception);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.
                methodType(
                        CallSite.class,
                        MethodHandles.Lookup.class,
                        String.class,
                        MethodType.class);
    }

    private static MethodType initType() {
        return MethodType.
                methodType(
                        Object.class,
                        Effect.class);
    }

    // Holds the first linkage outcome (value or error) per cell, shared across threads.
    private static final class Linkage {

        /**
         * Cell slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3
         * setUpdateListener site, 4 setUpdateListener handle, 5 initializing site, 6 bootstrapInit
         * handle.
         */
        static final AtomicReferenceArray<Linkage> cells =
                new AtomicReferenceArray<Linkage>(7);
        private final Object value;
        private final LinkageError error;

        private Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null lets the first writer win; a thread that lost a race gets
            // the winner's entry back, so all threads use one outcome per cell.
            Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
            return Linkage.cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                // A stored error is rethrown on every call, never cleared.
                throw this.error;
            }
            return this.value;
        }

        /**
         * Arguments are passed to the bootstrap in order: lookup, name, call type, then any
         * extras.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the expected call type, e.g. constructorType (Effect)void; a
                // site whose target has any other type is rejected before it is cached.
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error exception) {
                throw exception;
            } catch (Throwable exception) {
                throw new BootstrapMethodError(exception);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error exception) {
                throw exception;
            } catch (Throwable exception) {
                throw new BootstrapMethodError(exception);
            }
        }

        /**
         * If the reflective exception already wraps a LinkageError, that error is returned
         * unchanged.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            // Starts from IncompatibleClassChangeError and replaces it with the more specific
            // error for access, missing-method or missing-field failures.
            LinkageError failure = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                failure = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(exception.getMessage());
            }
            // The new error's cause is the underlying cause when there is one, otherwise the
            // reflective exception itself.
            failure.initCause(
                    exception.getCause() == null
                            ? exception
                            : exception.getCause());
            return failure;
        }

        // Rethrows any throwable unchecked; the return type only lets callers write "throw".
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
            // The unchecked cast to T is erased, so checked and unchecked throwables alike
            // propagate without being wrapped.
            throw (T) exception;
        }
    }
}
