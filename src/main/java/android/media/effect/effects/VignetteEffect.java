/*
 * Sets up a vignette image effect by passing VignetteFilter.class and two "image" strings to
 * SingleFilterEffect, and routes the object's own setup through Robolectric call sites. The
 * two-argument constructor runs the superclass constructor, then $$robo$init, which fills
 * __robo_data__ from a call site built by InvokeDynamicSupport.bootstrapInit. It then runs
 * invokeConstructor, which calls through a site built by InvokeDynamicSupport.bootstrap around a
 * handle to a private empty method. Each site and handle is resolved on first use and cached with
 * any linkage failure in a static five-slot Linkage array, so later instances reuse it.
 */
package android.media.effect.effects;

import android.filterpacks.imageproc.VignetteFilter;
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

public class VignetteEffect extends SingleFilterEffect implements ShadowedObject {
    /**
     * Per-instance data produced by the init call site and returned by $$robo$getData; being
     * transient, Java serialization leaves it out.
     */
    public transient Object __robo_data__;

    /**
     * Empty body that constructorHandle binds and that invokeConstructor hands to the bootstrap
     * method.
     */
    private void $$robo$$android_media_effect_effects_VignetteEffect$__constructor__(EffectContext context, String name) {
    }

    private void __constructor__(EffectContext context, String name) {
        $$robo$$android_media_effect_effects_VignetteEffect$__constructor__(context, name);
    }

    public VignetteEffect(EffectContext context, String name) {
        super(context, name, VignetteFilter.class, "image", "image");
        // Runs before invokeConstructor, so __robo_data__ is already set when the routed
        // constructor body is called.
        $$robo$init();
        invokeConstructor(this, context, name);
    }

    /**
     * Only sets __robo_data__: it skips invokeConstructor, and the superclass gets its implicit
     * no-argument constructor call.
     */
    public VignetteEffect() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // Only fills an empty field, so repeated calls keep the first value; if the site returns
        // null, the next call tries again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = initSite(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    private static void invokeConstructor(VignetteEffect self, EffectContext context, String name) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives the lookup, the name "__constructor__", the expected type
                // (VignetteEffect, EffectContext, String)void, the handle and 0, matching
                // bootstrapType's five parameters.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                // Failures are cached too, so every later construction rethrows the same error
                // instead of relinking.
                linked = Linkage.keep(0, null, error);
            }
        }
        // Written as a statement, invokeExact is typed (VignetteEffect, EffectContext,
        // String)void, so it only runs if the linked target has exactly the type that site
        // checked.
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, context, name);
        } catch (Throwable thrown) {
            // pass rethrows the throwable unchanged, checked or not; the throw keyword only
            // satisfies flow analysis.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures become the matching LinkageError before caching, so
                // get() only throws Errors.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(CallSite.class, (Class<?>[]) new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE});
    }

    private static MethodType constructorType() {
        return MethodType.methodType(Void.TYPE, (Class<?>[]) new Class[]{VignetteEffect.class, EffectContext.class, String.class});
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // findSpecial with VignetteEffect as caller binds the private method without
                // virtual dispatch and prepends the receiver: (EffectContext, String)void becomes
                // (VignetteEffect, EffectContext, String)void, equal to constructorType.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(VignetteEffect.class, "$$robo$$android_media_effect_effects_VignetteEffect$__constructor__", specialConstructorType(), VignetteEffect.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType specialConstructorType() {
        return MethodType.methodType(Void.TYPE, (Class<?>[]) new Class[]{EffectContext.class, String.class});
    }

    private static Object initSite(VignetteEffect self) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                // This bootstrap takes only the lookup, the name "initializing" and the type
                // (VignetteEffect)Object, matching initBootstrapType's three parameters.
                linked = Linkage.keep(3, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        return MethodType.methodType(CallSite.class, (Class<?>[]) new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType initSiteType() {
        return MethodType.methodType(Object.class, (Class<?>[]) new Class[]{VignetteEffect.class});
    }

    // Lazily resolved call sites and method handles, one cell per slot.
    private static final class Linkage {
        /**
         * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 init site, 4 init
         * bootstrap handle; adding a slot needs a larger length.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError e) {
            // compareAndSet writes only into an empty slot, so when threads race the first stored
            // result wins and every caller returns that same cell, even if its own attempt
            // differed.
            cells.compareAndSet(index, null, new Linkage(value, e));
            return cells.get(index);
        }

        Object get() {
            if (this.error == null) {
                return this.value;
            }
            // A cached failure is replayed: the same Error object is thrown on every call.
            throw this.error;
        }

        static Object site(MethodHandle bootstrap, Object... arg) {
            try {
                Object result = bootstrap.invokeWithArguments(arg);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arg[2] is the expected MethodType, after the lookup and the name; checking it
                // here turns a mismatched target into a link error rather than a failure at each
                // invokeExact.
                if (!((CallSite) result).getTarget().type().equals(arg[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arg) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for the class in arg[2] converts the bootstrap's result to
                // that type; a mismatch throws inside the try and is wrapped like any other
                // non-Error.
                return MethodHandles.identity((Class) arg[2]).invoke(bootstrap.invokeWithArguments(arg));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A reflective exception caused by a LinkageError yields that error directly; otherwise
         * the exception kind picks the error, defaulting to IncompatibleClassChangeError. For
         * example, a NoSuchMethodException with no cause becomes a NoSuchMethodError with the same
         * message and that exception as its cause.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                error = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(failure.getMessage());
            }
            return (LinkageError) error.initCause(failure.getCause() == null ? failure : failure.getCause());
        }

        // Rethrows any throwable without the caller having to declare it.
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            // T is erased, so the cast does nothing and the throwable is thrown as is; the
            // RuntimeException return type is never produced.
            throw (T) cause;
        }
    }
}
