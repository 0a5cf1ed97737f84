/*
 * Builds a contrast effect by giving ContrastFilter to SingleFilterEffect. As a ShadowedObject, it
 * sends construction and per-instance setup through Robolectric InvokeDynamicSupport call sites.
 * The two-argument constructor runs the superclass constructor, then $$robo$init, which stores
 * initSite's result in __robo_data__, then constructorSite, which invokes the linked
 * __constructor__ site with the instance and its arguments. Call sites and bootstrap handles are
 * resolved lazily and kept in five static Linkage cells shared across instances, so each is
 * resolved once. Failures are kept in the cell too and rethrown on every later use.
 */
package android.media.effect.effects;

import android.filterpacks.imageproc.ContrastFilter;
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

public class ContrastEffect extends SingleFilterEffect implements ShadowedObject{
private void __constructor__(EffectContext context, String name) { $$robo$$android_media_effect_effects_ContrastEffect$__constructor__(context, name); }
/**
 * Empty; its findSpecial handle from constructorHandle is what the __constructor__ bootstrap
 * receives.
 */
private void $$robo$$android_media_effect_effects_ContrastEffect$__constructor__(EffectContext context, String name) {}
public transient java.lang.Object __robo_data__;
    public ContrastEffect(android.media.effect.EffectContext context, java.lang.String name) {
        super(context,name,ContrastFilter.class,"image","image");
        // Placed ahead of constructorSite so __robo_data__ exists before the __constructor__ call
        // site runs.
        $$robo$init();
        // Linking errors and anything the target throws propagate out of this constructor
        // unchanged.
        constructorSite(this, context, name);
    }

    /**
     * Only fills __robo_data__; the __constructor__ call site is not invoked here.
     */
    public ContrastEffect() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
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
     * Cell 0 caches the linked site; the bootstrap gets lookup, "__constructor__",
     * (ContrastEffect, EffectContext, String)void, the body handle and 0, and site() requires the
     * returned target to have exactly that type.
     */
    private static void constructorSite(android.media.effect.effects.ContrastEffect effect, android.media.effect.EffectContext context, java.lang.String name) {
        Linkage linked = Linkage.cells.get(0);
        if(linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(ContrastEffect.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", ContrastEffect.constructorType(), ContrastEffect.constructorHandle(), 0), null);
            }
            catch(LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact needs the static call type to equal the target's; this void call on
        // (ContrastEffect, EffectContext, String) matches what site() checked.
        try {
            ((CallSite)linked.get()).getTarget().invokeExact(effect, context, name);
        }
        catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves InvokeDynamicSupport.bootstrap into cell 1 once; lookup failures are mapped by
     * failure and cached like the handle.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if(linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", ContrastEffect.bootstrapType()), null);
            }
            catch(ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch(LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        // Throws the cached error when resolution failed, else returns the handle.
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        MethodType type = MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE);
        return type;
    }

    private static MethodType constructorType() {
        // The receiver leads because the call site is invoked with the instance as an explicit
        // argument.
        MethodType type = MethodType.methodType(Void.TYPE, android.media.effect.effects.ContrastEffect.class, android.media.effect.EffectContext.class, String.class);
        return type;
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if(linked == null) {
            try {
                // Finding the private body through findSpecial adds the receiver, so the handle's
                // type is (ContrastEffect, EffectContext, String)void, equal to constructorType.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ContrastEffect.class, "$$robo$$android_media_effect_effects_ContrastEffect$__constructor__", ContrastEffect.constructorBodyType(), android.media.effect.effects.ContrastEffect.class), null);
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

    /**
     * Links cell 3 with bootstrapInit from just the lookup, "initializing" and
     * (ContrastEffect)Object, then calls it with the instance to get the per-instance data.
     */
    private static java.lang.Object initSite(android.media.effect.effects.ContrastEffect effect) {
        Linkage linked = Linkage.cells.get(3);
        if(linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(ContrastEffect.bootstrapInitHandle(), MethodHandles.lookup(), "initializing", ContrastEffect.initType()), null);
            }
            catch(LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (java.lang.Object)((CallSite)linked.get()).getTarget().invokeExact(effect);
        }
        catch(Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same resolve-and-cache pattern as bootstrapHandle, for InvokeDynamicSupport.bootstrapInit in
     * cell 4.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(4);
        if(linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", ContrastEffect.bootstrapInitType()), null);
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
        // Three bootstrap arguments, matching the three values initSite hands to site().
        MethodType type = MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
        return type;
    }

    private static MethodType initType() {
        MethodType type = MethodType.methodType(Object.class, android.media.effect.effects.ContrastEffect.class);
        return type;
    }

    // Lazily linked call sites and method handles, one cell per link; a failed link is kept and rethrown.
    private static final class Linkage {
        /**
         * One cell per link; indexes 0 and 3 hold call sites, while 1, 2 and 4 hold method
         * handles.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only an empty cell is written; a thread that loses the race returns the winning
            // entry and its own value is dropped.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if(error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if(!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType, since callers order them lookup, name, type;
                // e.g. initSite puts (ContrastEffect)Object there.
                if(!((CallSite)site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            }
            catch(Error error) {
                throw error;
            }
            catch(Throwable thrown) {
                // Non-Error throwables, including the two thrown above and checked exceptions from
                // the bootstrap, become BootstrapMethodError.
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
            // A LinkageError cause is returned as it is, not wrapped again.
            if(thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
            // IncompatibleClassChangeError covers any other reflective failure;
            // IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their
            // matching errors, with at most one applying since the types are disjoint.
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
            // Uses the cause when one exists, else the exception, e.g. a causeless
            // NoSuchMethodException becomes the cause of the NoSuchMethodError.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable unchecked.
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is unchecked and erased, so any throwable, checked or not, leaves here
            // without being declared.
            throw (T)thrown;
        }
    }
}
