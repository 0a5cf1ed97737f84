/*
 * Builds a color temperature effect by handing ColorTemperatureFilter to SingleFilterEffect. As a
 * ShadowedObject, it routes construction and per-instance setup through call sites made by
 * Robolectric's InvokeDynamicSupport. The two-argument constructor runs the superclass
 * constructor, fills __robo_data__ through $$robo$init and initSite, then calls constructorSite,
 * whose bootstrap receives a handle to the empty private constructor body. Each call site or
 * bootstrap handle is linked on first use and cached in one of five static Linkage cells shared by
 * all instances. A failed link is cached as well, and every later use rethrows that error.
 */
package android.media.effect.effects;

import android.filterpacks.imageproc.ColorTemperatureFilter;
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

public class ColorTemperatureEffect extends SingleFilterEffect implements ShadowedObject{
private void __constructor__(EffectContext context, String name) { $$robo$$android_media_effect_effects_ColorTemperatureEffect$__constructor__(context, name); }
/**
 * Does nothing itself; constructorHandle binds it with findSpecial and passes the handle to the
 * __constructor__ bootstrap.
 */
private void $$robo$$android_media_effect_effects_ColorTemperatureEffect$__constructor__(EffectContext context, String name) {}
/**
 * Returned by $$robo$getData; being transient, Java serialization leaves it out.
 */
public transient java.lang.Object __robo_data__;
    public ColorTemperatureEffect(android.media.effect.EffectContext context, java.lang.String name) {
        super(context,name,ColorTemperatureFilter.class,"image","image");
        // Runs before constructorSite, so __robo_data__ is already set when the __constructor__
        // call site is invoked.
        $$robo$init();
        constructorSite(this, context, name);
    }

    /**
     * Sets __robo_data__ only; this path never reaches the __constructor__ call site.
     */
    public ColorTemperatureEffect() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // Once a non-null value is stored, later calls keep it; a null result from initSite means
        // the next call asks again.
        if (__robo_data__ == null) {
            // The per-instance data is supplied by Robolectric's "initializing" call site.
            __robo_data__ = initSite(this);
        }
    }

    @Override
    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * On first use links cell 0: site() calls the bootstrap with the lookup, "__constructor__",
     * the type (ColorTemperatureEffect, EffectContext, String)void, the body handle and 0, and
     * checks that the target has exactly that type.
     */
    private static void constructorSite(android.media.effect.effects.ColorTemperatureEffect effect, android.media.effect.EffectContext context, java.lang.String name) {
        Linkage linked = Linkage.cells.get(0);
        if(linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(ColorTemperatureEffect.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", ColorTemperatureEffect.constructorType(), ColorTemperatureEffect.constructorHandle(), 0), null);
            }
            catch(LinkageError error) {
                // The error is cached, so every later construction rethrows it without retrying
                // the link.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(effect, context, name);
        }
        catch(Throwable thrown) {
            // pass rethrows the target's throwable unchanged, checked ones included; it never
            // returns, and the throw only satisfies the compiler.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if(linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", ColorTemperatureEffect.bootstrapType()), null);
            }
            catch(ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch(LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the argument order constructorSite gives site(): Lookup, String, MethodType,
        // MethodHandle, int, returning CallSite.
        MethodType type = MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE);
        return type;
    }

    private static MethodType constructorType() {
        MethodType type = MethodType.methodType(Void.TYPE, android.media.effect.effects.ColorTemperatureEffect.class, android.media.effect.EffectContext.class, String.class);
        return type;
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if(linked == null) {
            try {
                // findSpecial with this class as caller binds the private body without virtual
                // dispatch and prepends the receiver, turning (EffectContext, String)void into
                // (ColorTemperatureEffect, EffectContext, String)void, the same as
                // constructorType.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ColorTemperatureEffect.class, "$$robo$$android_media_effect_effects_ColorTemperatureEffect$__constructor__", ColorTemperatureEffect.constructorBodyType(), android.media.effect.effects.ColorTemperatureEffect.class), null);
            }
            catch(ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            }
            catch(LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType constructorBodyType() {
        MethodType type = MethodType.methodType(Void.TYPE, android.media.effect.EffectContext.class, String.class);
        return type;
    }

    private static java.lang.Object initSite(android.media.effect.effects.ColorTemperatureEffect effect) {
        Linkage linked = Linkage.cells.get(3);
        if(linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(ColorTemperatureEffect.bootstrapInitHandle(), MethodHandles.lookup(), "initializing", ColorTemperatureEffect.initType()), null);
            }
            catch(LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            // The Object cast keeps the call's symbolic type equal to initType,
            // (ColorTemperatureEffect)Object, as invokeExact requires.
            return (java.lang.Object)((CallSite)linked.get()).getTarget().invokeExact(effect);
        }
        catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(4);
        if(linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", ColorTemperatureEffect.bootstrapInitType()), null);
            }
            catch(ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            }
            catch(LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapInitType() {
        MethodType type = MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
        return type;
    }

    private static MethodType initType() {
        MethodType type = MethodType.methodType(Object.class, android.media.effect.effects.ColorTemperatureEffect.class);
        return type;
    }

    // Lazily linked call sites and method handles, one cell per link; a failed link is kept and rethrown.
    private static final class Linkage {
        /**
         * Cells by index: 0 constructor call site, 1 bootstrap handle, 2 constructor-body handle,
         * 3 init call site, 4 bootstrapInit handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only into an empty cell, so when threads race the first entry
            // wins and each caller gets that winner back.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is thrown again on every get, so a broken link fails the same way
            // each time.
            if(error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                // arguments[2] is the expected MethodType, since callers pass lookup, name and
                // type first; a non-CallSite result or a mismatched target is rejected here and
                // wrapped below as BootstrapMethodError.
                if(!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if(!((CallSite)site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            }
            catch(Error error) {
                // Errors, including LinkageErrors from the bootstrap itself, pass through
                // unwrapped.
                throw error;
            }
            catch(Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if(bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch(Error error) {
                throw error;
            }
            catch(Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if(thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
            // Fallback for other reflective failures; the three checks below test disjoint types,
            // so at most one replaces it, e.g. NoSuchMethodException becomes NoSuchMethodError
            // with the same message.
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if(thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if(thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // Chains the underlying cause if present, otherwise the reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchecked.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The unchecked cast to T lets checked exceptions escape without a throws clause; the
            // RuntimeException return type lets callers write throw pass(...).
            throw (T)thrown;
        }
    }
}
