/*
 * Builds a crop effect by passing CropRectFilter to SizeChangeEffect. As a ShadowedObject, it
 * channels construction and per-instance setup through call sites from Robolectric's
 * InvokeDynamicSupport. The two-argument constructor calls the superclass, then $$robo$init to
 * fill __robo_data__ through the "initializing" site, then constructorSite to run the
 * "__constructor__" site with the instance and both arguments. Call sites and bootstrap handles
 * are resolved on first use into five static Linkage cells shared by all instances. A resolution
 * failure is stored in its cell and rethrown on every later use instead of being retried.
 */
package android.media.effect.effects;

import android.filterpacks.imageproc.CropRectFilter;
import android.media.effect.EffectContext;
import android.media.effect.SizeChangeEffect;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class CropEffect extends SizeChangeEffect implements ShadowedObject{
private void __constructor__(EffectContext context, String name) { $$robo$$android_media_effect_effects_CropEffect$__constructor__(context, name); }
/**
 * A no-op body; constructorHandle binds it and the __constructor__ bootstrap receives that handle.
 */
private void $$robo$$android_media_effect_effects_CropEffect$__constructor__(EffectContext context, String name) {}
/**
 * Read back by $$robo$getData; being transient, Java serialization skips it.
 */
public transient java.lang.Object __robo_data__;
    public CropEffect(android.media.effect.EffectContext context, java.lang.String name) {
        super(context,name,CropRectFilter.class,"image","image");
        // Comes before constructorSite, so the instance's data is in place when the
        // __constructor__ site runs.
        $$robo$init();
        constructorSite(this, context, name);
    }

    /**
     * Only __robo_data__ is set on this path; constructorSite is never called.
     */
    public CropEffect() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // A non-null value is kept on later calls; only a null field triggers initSite.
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
     * Links cell 0 on first call, passing the bootstrap lookup, "__constructor__", (CropEffect,
     * EffectContext, String)void, the body handle and 0; site() then checks the target type.
     */
    private static void constructorSite(android.media.effect.effects.CropEffect effect, android.media.effect.EffectContext context, java.lang.String name) {
        Linkage linked = Linkage.cells.get(0);
        if(linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(CropEffect.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", CropEffect.constructorType(), CropEffect.constructorHandle(), 0), null);
            }
            catch(LinkageError error) {
                // Also catches an error rethrown by bootstrapHandle or constructorHandle from
                // their own cells, storing it here too.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(effect, context, name);
        }
        catch(Throwable thrown) {
            // pass never returns; it rethrows the target's throwable as is, checked or not.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if(linked == null) {
            try {
                // Resolved once into cell 1; on failure the mapped error is cached and thrown by
                // every call.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", CropEffect.bootstrapType()), null);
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
        // Order mirrors the values site() receives from constructorSite: Lookup, String,
        // MethodType, MethodHandle, int 0.
        MethodType type = MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE);
        return type;
    }

    private static MethodType constructorType() {
        MethodType type = MethodType.methodType(Void.TYPE, android.media.effect.effects.CropEffect.class, android.media.effect.EffectContext.class, String.class);
        return type;
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if(linked == null) {
            try {
                // findSpecial with CropEffect as caller gives a direct call to the private body
                // with the receiver prepended: (CropEffect, EffectContext, String)void.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(CropEffect.class, "$$robo$$android_media_effect_effects_CropEffect$__constructor__", CropEffect.constructorBodyType(), android.media.effect.effects.CropEffect.class), null);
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
        // Parameters only; the receiver is added by findSpecial.
        MethodType type = MethodType.methodType(Void.TYPE, android.media.effect.EffectContext.class, String.class);
        return type;
    }

    /**
     * Cell 3 holds the "initializing" site, linked with lookup, name and (CropEffect)Object only,
     * as bootstrapInitType expects.
     */
    private static java.lang.Object initSite(android.media.effect.effects.CropEffect effect) {
        Linkage linked = Linkage.cells.get(3);
        if(linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(CropEffect.bootstrapInitHandle(), MethodHandles.lookup(), "initializing", CropEffect.initType()), null);
            }
            catch(LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            // The Object cast makes the call's type (CropEffect)Object, exactly initType, as
            // invokeExact demands.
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
                // Caches InvokeDynamicSupport.bootstrapInit in cell 4, or the error from finding
                // it.
                linked = Linkage.keep(4, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", CropEffect.bootstrapInitType()), null);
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
        MethodType type = MethodType.methodType(Object.class, android.media.effect.effects.CropEffect.class);
        return type;
    }

    // Lazily linked call sites and method handles, one cell per link; a failed link is kept and rethrown.
    private static final class Linkage {
        /**
         * Length 5 matches the cell indexes 0 to 4 used above; the static array is shared by every
         * CropEffect instance.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // If another thread filled the cell first, compareAndSet leaves it and the existing
            // entry is returned, so all callers share one link.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // Each get rethrows the same stored error instance.
            if(error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // Callers pass lookup, name and type first, so arguments[2] below is the expected
                // MethodType.
                Object site = bootstrap.invokeWithArguments(arguments);
                if(!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if(!((CallSite)site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            }
            catch(Error error) {
                // Errors are rethrown as they are; only other throwables are wrapped.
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

        /**
         * Maps a failed findStatic or findSpecial to a LinkageError; e.g. an
         * IllegalAccessException without a cause yields an IllegalAccessError with its message,
         * caused by that exception.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if(thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchecked.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Erased unchecked cast: the compiler sees no checked exception, yet the original
            // throwable is thrown.
            throw (T)thrown;
        }
    }
}
