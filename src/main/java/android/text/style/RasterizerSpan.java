/*
 * Gives text a character style whose updateDrawState puts a Rasterizer on the TextPaint, but each
 * public member sends its work through a CallSite rather than running its body in place. The
 * bodies live in private $$robo$$ methods; for each one, a handle found with findSpecial is
 * passed, with the member name and call type, to InvokeDynamicSupport.bootstrap, and the target of
 * the returned site is invoked. Linkage keeps every bootstrap handle, body handle and call site in
 * one nine-slot shared array, linked lazily on first use, and keeps failures too, so later calls
 * rethrow the same error. Construction runs $$robo$init first, which fills per-instance data from
 * a separate bootstrapInit site, before the constructor site runs.
 */
package android.text.style;

import android.graphics.Rasterizer;
import android.text.TextPaint;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class RasterizerSpan extends CharacterStyle implements UpdateAppearance, ShadowedObject
{
    /**
     * Per-instance data taken from the init call site; set at most once by $$robo$init and handed
     * out by $$robo$getData.
     */
    public transient Object __robo_data__;

    private Rasterizer mRasterizer;

    /**
     * Real constructor body, reached only through the handle in cache slot 2, not called directly.
     */
    private void $$robo$$android_text_style_RasterizerSpan$__constructor__(Rasterizer r) {
        mRasterizer = r;
    }

    /**
     * Real getter body, reached through the handle in cache slot 4.
     */
    private final Rasterizer $$robo$$android_text_style_RasterizerSpan$getRasterizer() {
        return mRasterizer;
    }

    /**
     * Real body of updateDrawState, reached through the handle in cache slot 6.
     */
    private final void $$robo$$android_text_style_RasterizerSpan$updateDrawState(TextPaint tp) {
        tp.setRasterizer(mRasterizer);
    }

    private void __constructor__(Rasterizer r) {
        $$robo$$android_text_style_RasterizerSpan$__constructor__(r);
    }

    /**
     * Init must come first so the instance data exists before the constructor site runs the body
     * that stores the rasterizer.
     */
    public RasterizerSpan(Rasterizer r) {
        $$robo$init();
        invokeConstructor(this, r);
    }

    public Rasterizer getRasterizer() {
        return invokeGetRasterizer(this);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        invokeUpdateDrawState(this, tp);
    }

    /**
     * Runs only init, so mRasterizer keeps its default of null.
     */
    public RasterizerSpan() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check makes repeat calls keep the first value instead of running the init site
        // again.
        if (this.__robo_data__ == null) {
            this.__robo_data__ = invokeInit(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return this.__robo_data__;
    }

    /**
     * Slot 0 holds the constructor call site; the first caller links it, and later callers reuse
     * it without calling the bootstrap again.
     */
    private static void invokeConstructor(RasterizerSpan self, Rasterizer r) {
        Linkage linkage = Linkage.cache.get(0);
        if (linkage == null) {
            try {
                // Arguments follow the bootstrap signature in bootstrapType: lookup, member name,
                // site type, body handle, then an int flag of 0.
                linkage = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                                constructorSiteType(), constructorHandle(), 0),
                        null);
            } catch (LinkageError e) {
                // A failed bootstrap surfaces as a LinkageError such as BootstrapMethodError;
                // keeping it means every later call throws the same error.
                linkage = Linkage.keep(0, null, e);
            }
        }
        // invokeExact needs the call's static types to match the site type exactly:
        // (RasterizerSpan, Rasterizer) returning void.
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(self, r);
        } catch (Throwable t) {
            // Rethrows the exact Throwable, checked ones included, without wrapping it.
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 1 caches the handle to InvokeDynamicSupport.bootstrap, shared by the constructor,
     * getter and updateDrawState sites.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cache.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                // Reflective lookup failures become the matching LinkageError before they are
                // cached.
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        // Throws the cached error if the lookup failed, so a caller linking a site gets it as a
        // LinkageError.
        return (MethodHandle) linkage.get();
    }

    /**
     * Must match the static bootstrap method exactly, or findStatic fails with
     * NoSuchMethodException.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorSiteType() {
        Class<?>[] parameters = {RasterizerSpan.class, Rasterizer.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with RasterizerSpan as caller gives a handle to the private body whose first
     * parameter is the receiver, so its type is (RasterizerSpan, Rasterizer)void, the same as the
     * constructor site type.
     */
    private static MethodHandle constructorHandle() {
        Linkage linkage = Linkage.cache.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(RasterizerSpan.class, "$$robo$$android_text_style_RasterizerSpan$__constructor__",
                        constructorType(), RasterizerSpan.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Method type without the receiver; findSpecial adds RasterizerSpan as the leading parameter.
     */
    private static MethodType constructorType() {
        Class<?>[] parameters = {Rasterizer.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * Same pattern as invokeConstructor, with slot 3 for the site and slot 4 for its body handle.
     */
    private static Rasterizer invokeGetRasterizer(RasterizerSpan self) {
        Linkage linkage = Linkage.cache.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getRasterizer",
                                getRasterizerSiteType(), getRasterizerHandle(), 0),
                        null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            // The cast to Rasterizer fixes the return type that invokeExact checks against the
            // site type (RasterizerSpan)Rasterizer.
            return (Rasterizer) ((CallSite) linkage.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType getRasterizerSiteType() {
        Class<?>[] parameters = {RasterizerSpan.class};
        return MethodType.methodType(Rasterizer.class, parameters);
    }

    private static MethodHandle getRasterizerHandle() {
        Linkage linkage = Linkage.cache.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(RasterizerSpan.class, "$$robo$$android_text_style_RasterizerSpan$getRasterizer",
                        getRasterizerType(), RasterizerSpan.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType getRasterizerType() {
        Class<?>[] parameters = {};
        return MethodType.methodType(Rasterizer.class, parameters);
    }

    /**
     * Same pattern, with slot 5 for the site and slot 6 for its body handle.
     */
    private static void invokeUpdateDrawState(RasterizerSpan self, TextPaint tp) {
        Linkage linkage = Linkage.cache.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "updateDrawState",
                                updateDrawStateSiteType(), updateDrawStateHandle(), 0),
                        null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        try {
            ((CallSite) linkage.get()).getTarget().invokeExact(self, tp);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodType updateDrawStateSiteType() {
        Class<?>[] parameters = {RasterizerSpan.class, TextPaint.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle updateDrawStateHandle() {
        Linkage linkage = Linkage.cache.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(RasterizerSpan.class, "$$robo$$android_text_style_RasterizerSpan$updateDrawState",
                        updateDrawStateType(), RasterizerSpan.class), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(6, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(6, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType updateDrawStateType() {
        Class<?>[] parameters = {TextPaint.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * The init site uses bootstrapInit and passes no body handle or flag, only lookup, name and
     * type.
     */
    private static Object invokeInit(RasterizerSpan self) {
        Linkage linkage = Linkage.cache.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7,
                        Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
                        null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(7, null, e);
            }
        }
        try {
            // The cast to Object must match the Object return type in initSiteType for invokeExact
            // to accept the call.
            return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(self);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Slot 8 caches the init bootstrap, whose signature differs from the one in slot 1.
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linkage = Linkage.cache.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                                initBootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(8, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(8, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initSiteType() {
        Class<?>[] parameters = {RasterizerSpan.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Caches the outcome of each lazily linked call site or handle, either the linked value or the error.
     */
    private static final class Linkage
    {
        /**
         * Slot use: 0 constructor site, 1 bootstrap, 2 constructor body, 3 getter site, 4 getter
         * body, 5 draw-state site, 6 draw-state body, 7 init site, 8 init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cache = new AtomicReferenceArray<>(9);

        final Object value;

        /**
         * Null when linking worked; otherwise the error that get rethrows.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * If threads race, only the first compareAndSet stores its entry, and each caller gets
         * back that same entry, so all threads share one outcome.
         */
        static Linkage keep(int n, Object value, LinkageError error) {
            cache.compareAndSet(n, null, new Linkage(value, error));
            return cache.get(n);
        }

        /**
         * Throws the stored error, which gives a failed link the same result on every call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the site MethodType, because the bootstrap takes the lookup and name
         * first.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // Thrown inside the try, so it reaches the caller as a BootstrapMethodError.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // A target whose type differs from the requested one would make the later
                // invokeExact fail, so the mismatch is turned into a link failure here.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                // Errors, LinkageErrors among them, pass through unchanged; anything else is
                // wrapped so callers only need to catch LinkageError.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError with that
         * exception as its cause; a cause that is already a LinkageError is returned unchanged.
         */
        static LinkageError failure(ReflectiveOperationException t) {
            if (t.getCause() instanceof LinkageError) {
                return (LinkageError) t.getCause();
            }
            // The default when the exception is none of the three specific kinds; these kinds
            // never overlap, so at most one of the checks below replaces it.
            LinkageError error = new IncompatibleClassChangeError(t.getMessage());
            if (t instanceof IllegalAccessException) {
                error = new IllegalAccessError(t.getMessage());
            }
            if (t instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(t.getMessage());
            }
            if (t instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(t.getMessage());
            }
            // Keeps the deepest known cause for diagnosis.
            error.initCause(t.getCause() == null ? t : t.getCause());
            return error;
        }

        /**
         * E is inferred as RuntimeException at each call, so checked throwables escape undeclared;
         * the return type only lets callers write throw.
         */
        static <E extends Throwable> RuntimeException pass(Throwable t) throws E {
            throw (E) t;
        }
    }
}
