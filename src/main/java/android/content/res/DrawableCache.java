/*
 * Caches drawable constant states keyed by a long and a theme, and turns a hit into a Drawable
 * built against the stored Resources. The public constructor, getInstance and
 * shouldInvalidateEntry do not run their bodies directly. Each forwards to a static site method.
 * That method lazily gets a CallSite from InvokeDynamicSupport.bootstrap, passing a
 * special-invocation handle to the matching private $$robo$$ method as the target, and then
 * invokes the site's target. Handles, call sites and linkage errors live in the shared
 * Linkage.cells array, one slot per index from 0 to 8, and the first value stored in a slot is
 * reused by every instance.
 */
package android.content.res;

import android.graphics.drawable.Drawable;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/** Drawable cache. */
public class DrawableCache extends ThemedResourceCache<Drawable.ConstantState> implements ShadowedObject {
    /**
     * Passed to each ConstantState.newDrawable call. Only the Resources constructor path sets it,
     * so after the no-argument constructor it stays null.
     */
    private Resources mResources;

    private void $$robo$$android_content_res_DrawableCache$__constructor__(Resources resources) {
        mResources = resources;
    }

    /**
     * Looks the entry up through the inherited get(key, theme). A miss returns null; a hit asks
     * the cached constant state for a new Drawable rather than returning a stored Drawable.
     */
    private final Drawable $$robo$$android_content_res_DrawableCache$getInstance(long key, Resources.Theme theme) {
        final Drawable.ConstantState entry = get(key, theme);
        if (entry != null) {
            return entry.newDrawable(mResources, theme);
        }
        return null;
    }

    /**
     * entry must be non-null because it is dereferenced here. The decision is left to
     * Configuration.needNewResources, which compares the changed-configuration mask with the mask
     * the entry reports.
     */
    private final boolean $$robo$$android_content_res_DrawableCache$shouldInvalidateEntry(Drawable.ConstantState entry, int configChanges) {
        return Configuration.needNewResources(configChanges, entry.getChangingConfigurations());
    }


    // --- start ShadowInfo stuff ---

    public transient Object __robo_data__;

    private void __constructor__(Resources resources) {
        $$robo$$android_content_res_DrawableCache$__constructor__(resources);
    }

    /**
     * $$robo$init runs first so __robo_data__ is set before the constructor site runs the body
     * that stores resources.
     */
    public DrawableCache(Resources resources) {
        $$robo$init();
        constructorSite(this, resources);
    }

    public Drawable getInstance(long key, Resources.Theme theme) {
        return getInstanceSite(this, key, theme);
    }

    @Override
    public boolean shouldInvalidateEntry(Drawable.ConstantState entry, int configChanges) {
        return shouldInvalidateSite(this, entry, configChanges);
    }

    /**
     * Only initializes the data field, so mResources remains null here.
     */
    public DrawableCache() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check keeps a later call from replacing data that is already set.
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }


    private static void constructorSite(DrawableCache instance, Resources resources) {
        // Slot 0 holds this constructor's CallSite, or the LinkageError raised while building it.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // The arguments follow bootstrapType's order: Lookup, name, site type, target
                // handle and an int flag, which is 0 here.
                linkage = Linkage.keep(0, Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "__constructor__",
                        constructorType(),
                        constructorHandle(),
                        0), null);
            } catch (LinkageError e) {
                // The error is stored so later calls rethrow the same error instead of retrying
                // linkage.
                linkage = Linkage.keep(0, null, e);
            }
        }
        // invokeExact needs the exact static types (DrawableCache, Resources)void; any other shape
        // throws WrongMethodTypeException.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(instance, resources);
        } catch (Throwable t) {
            // pass rethrows t unchanged, checked exceptions included. The throw statement only
            // satisfies the compiler.
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 1 is shared by the constructor, getInstance and shouldInvalidateEntry sites, so the
     * bootstrap method is looked up once for all three.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(
                        InvokeDynamicSupport.class,
                        "bootstrap",
                        bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective lookup failures are converted into LinkageError subclasses so they
                // can be cached like other linkage errors.
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        // Five parameters, matching the five arguments each site passes to Linkage.site.
        return MethodType.methodType(CallSite.class, new Class<?>[]{ java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class });
    }

    private static MethodType constructorType() {
        return MethodType.methodType(void.class, new Class<?>[]{ DrawableCache.class, android.content.res.Resources.class });
    }

    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                // findSpecial with DrawableCache as caller binds the private method without
                // virtual dispatch and prepends the receiver. The handle type is therefore
                // (DrawableCache, Resources)void, which equals constructorType, as Linkage.site
                // requires.
                linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(
                        DrawableCache.class,
                        "$$robo$$android_content_res_DrawableCache$__constructor__",
                        constructorHandleType(),
                            DrawableCache.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType constructorHandleType() {
        // Excludes the receiver because findSpecial adds it.
        return MethodType.methodType(void.class, new Class<?>[]{ android.content.res.Resources.class });
    }

    /**
     * Same pattern as constructorSite, using slot 3 for the site and slot 4 for the target handle.
     */
    private static android.graphics.drawable.Drawable getInstanceSite(DrawableCache instance, long key, Resources.Theme theme) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "getInstance",
                        getInstanceSiteType(),
                        getInstanceHandle(),
                        0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            // The cast to Drawable is required so that the return type seen by invokeExact matches
            // the site type exactly.
            return (android.graphics.drawable.Drawable) ((CallSite) linkage.get()).getTarget().invokeExact(instance, key, theme);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType getInstanceSiteType() {
        return MethodType.methodType(android.graphics.drawable.Drawable.class, new Class<?>[]{ DrawableCache.class, long.class, android.content.res.Resources.Theme.class });
    }

    private static MethodHandle getInstanceHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(
                        DrawableCache.class,
                        "$$robo$$android_content_res_DrawableCache$getInstance",
                        getInstanceHandleType(),
                            DrawableCache.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType getInstanceHandleType() {
        // Receiver omitted. After findSpecial it becomes (DrawableCache, long, Theme)Drawable,
        // matching getInstanceSiteType.
        return MethodType.methodType(android.graphics.drawable.Drawable.class, new Class<?>[]{ long.class, android.content.res.Resources.Theme.class });
    }

    /**
     * Same pattern, using slot 5 for the site and slot 6 for the target handle.
     */
    private static boolean shouldInvalidateSite(DrawableCache instance, android.graphics.drawable.Drawable.ConstantState entry, int configChanges) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "shouldInvalidateEntry",
                        shouldInvalidateSiteType(),
                        shouldInvalidateHandle(),
                        0), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        try {
            // The (boolean) cast makes the exact call's return type match
            // shouldInvalidateSiteType.
            return (boolean) ((CallSite) linkage.get()).getTarget().invokeExact(instance, entry, configChanges);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType shouldInvalidateSiteType() {
        return MethodType.methodType(boolean.class, new Class<?>[]{ DrawableCache.class, android.graphics.drawable.Drawable.ConstantState.class, int.class });
    }

    private static MethodHandle shouldInvalidateHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(
                        DrawableCache.class,
                        "$$robo$$android_content_res_DrawableCache$shouldInvalidateEntry",
                        shouldInvalidateHandleType(),
                            DrawableCache.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType shouldInvalidateHandleType() {
        return MethodType.methodType(boolean.class, new Class<?>[]{ android.graphics.drawable.Drawable.ConstantState.class, int.class });
    }

    /**
     * Uses a separate bootstrap that takes only three arguments and no target handle. The site is
     * kept in slot 7 and that bootstrap in slot 8.
     */
    private static Object initSite(DrawableCache instance) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(
                        initBootstrapHandle(),
                        MethodHandles.lookup(),
                        "initializing",
                        initSiteType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(7, null, e);
            }
        }
        try {
            // The returned object becomes __robo_data__ in $$robo$init.
            return (java.lang.Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(
                        InvokeDynamicSupport.class,
                        "bootstrapInit",
                        initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(8, null, e);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType initBootstrapType() {
        // Lookup, name and type only, matching the three arguments initSite passes.
        return MethodType.methodType(CallSite.class, new Class<?>[]{ java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class });
    }

    private static MethodType initSiteType() {
        return MethodType.methodType(Object.class, new Class<?>[]{ DrawableCache.class });
    }

    private static final class Linkage {
        /**
         * Slot map: 0/3/5/7 hold call sites for constructor, getInstance, shouldInvalidateEntry
         * and init; 1/8 hold the two bootstraps; 2/4/6 hold target handles.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        /**
         * When error is non-null, value is null and get throws instead of returning it.
         */
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet fills only an empty slot. A thread that loses a race discards its own
            // result and returns the winner's entry, so all callers share one handle or one error
            // per slot.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }
        Object get() {
            // The stored error is rethrown on every call, so a failed link keeps failing the same
            // way.
            if (error != null) {
                throw error;
            }
            return value;
        }
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap is called with the given arguments, and the result must be a
                // CallSite.
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the site's MethodType. For getInstance, the target must have exactly
                // the type (DrawableCache, long, Theme)Drawable, or the link fails.
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static LinkageError failure(ReflectiveOperationException error) {
            // A LinkageError cause is returned as is, without wrapping.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            }
            // IncompatibleClassChangeError is the default, replaced for the three more specific
            // reflective exceptions. For example, NoSuchMethodException becomes NoSuchMethodError.
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                result = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(error.getMessage());
            }
            // The cause is the original exception's cause, or the exception itself when it has
            // none. A NoSuchMethodException with a null cause therefore becomes the cause of the
            // NoSuchMethodError.
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }
        /**
         * Through the unchecked generic cast, t is thrown without wrapping or a throws clause. It
         * never returns; the RuntimeException return type lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
