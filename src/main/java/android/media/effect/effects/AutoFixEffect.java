/*
 * Builds an effect from a single AutoFixFilter that reads and writes a port named "image". Its
 * constructor and per-instance data set-up go through Robolectric call sites. The constructor
 * passes its arguments to site$0, which links once through the handle$0 bootstrap to a call site
 * targeting the private $$robo$$ constructor body found by handle$1. $$robo$init gets the data
 * object from site$1. Linkage$.cells stores each linked handle, call site or linking error in a
 * fixed slot so that later calls reuse it.
 */
package android.media.effect.effects;

import android.filterpacks.imageproc.AutoFixFilter;
import android.media.effect.EffectContext;
import android.media.effect.SingleFilterEffect;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Holds no apply override of its own, so applying the effect uses SingleFilterEffect's inherited
 * behaviour.
 */
public class AutoFixEffect extends SingleFilterEffect implements ShadowedObject {
    /**
     * Holds the data object from site$1, returned by $$robo$getData. It is transient and so left
     * out of Java serialization.
     */
    public transient Object __robo_data__;

    private void $$robo$$android_media_effect_effects_AutoFixEffect$__constructor__(EffectContext context, String name) {
    }

    private void __constructor__(EffectContext context, String name) {
        $$robo$$android_media_effect_effects_AutoFixEffect$__constructor__(context, name);
    }

    public AutoFixEffect(EffectContext context, String name) {
        // The filter class and the input and output port names are fixed here. Callers choose only
        // the context and the effect name.
        super(context, name, AutoFixFilter.class, "image", "image");
        $$robo$init();
        // The dispatched call gets only the context and the name, matching the two-parameter body
        // method and type$1 with the receiver added first.
        site$0(this, context, name);
    }

    /**
     * Creates the data object only, with no filter and no constructor dispatch.
     */
    public AutoFixEffect() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // A data object that already exists is kept, so repeated calls do not replace it.
        if (__robo_data__ == null) {
            __robo_data__ = site$1(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    // Dispatches the constructor call through the Robolectric bootstrap.
    private static void site$0(AutoFixEffect self, EffectContext context, String name) {
        // Slot 0 caches the constructor call site. A null here means it is still unlinked.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0,
                        Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        // invokeExact succeeds only because the argument types here match type$1, which the
        // linking step confirmed.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, context, name);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = {AutoFixEffect.class, EffectContext.class, String.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle handle$1() {
        // Slot 2 caches a findSpecial handle on the private body, so it is bound without virtual
        // dispatch and takes the receiver as its first parameter.
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(AutoFixEffect.class,
                        "$$robo$$android_media_effect_effects_AutoFixEffect$__constructor__", type$2(),
                        AutoFixEffect.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$2() {
        Class<?>[] parameters = {EffectContext.class, String.class};
        return MethodType.methodType(void.class, parameters);
    }

    // Obtains the shadow data object for a new instance.
    private static Object site$1(AutoFixEffect self) {
        // Slot 3 caches the initializing site. It is linked through bootstrapInit from slot 4 with
        // just the lookup, the name and type$4.
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                // If linking throws a LinkageError, that error is cached and is raised again by
                // each later call to $$robo$init.
                linked = Linkage$.keep(3, Linkage$.site(handle$2(), MethodHandles.lookup(), "initializing", type$4()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$2() {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$3()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$3() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType type$4() {
        Class<?>[] parameters = {AutoFixEffect.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or handle, or the error raised while linking it.
    private static final class Linkage$ {
        /**
         * Five slots: two call sites and three handles. This file uses indices 0 through 4.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // Only the first value stored in a slot is kept. Concurrent callers all end up with
            // that same entry.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Compares the target type with arguments[2], the type the caller expects, so a
                // mismatched call site is rejected before any invokeExact.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // Any existing LinkageError cause is returned directly. Otherwise the reflective
            // exception type picks IllegalAccessError, NoSuchMethodError, NoSuchFieldError or,
            // failing those, IncompatibleClassChangeError.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // T is inferred as RuntimeException at each call, so checked exceptions from the
            // target pass through undeclared.
            throw (T) thrown;
        }
    }
}
