/*
 * An abstract provider that writes a view's outline into an Outline, plus three shared static
 * instances. The static block only reports class initialization, so BACKGROUND, BOUNDS and
 * PADDED_BOUNDS stay null until __staticInitializer__ runs and builds them. The constructor first
 * fills __robo_data__ through an init call site, then runs the empty constructor body through a
 * second call site. Both sites are linked lazily by a nested Linkage with five cells, which is
 * separate from any subclass's own Linkage.
 */
package android.view;

import android.graphics.Outline;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

public
abstract class ViewOutlineProvider implements ShadowedObject {

    /**
     * Subclasses that declare their own __robo_data__ and override $$robo$init, as
     * ViewOutlineProvider$1 does, leave this copy null for their instances.
     */
    public transient Object __robo_data__;

    /**
     * Outline provider that takes its shape from the view's background drawable.
     */
    public static ViewOutlineProvider BACKGROUND;

    /**
     * Holds the single shared ViewOutlineProvider$2 instance once __staticInitializer__ has run,
     * and is null before.
     */
    public static ViewOutlineProvider BOUNDS;

    /**
     * Holds the single shared ViewOutlineProvider$3 instance once __staticInitializer__ has run,
     * and is null before.
     */
    public static ViewOutlineProvider PADDED_BOUNDS;

    static {
        RobolectricInternals.classInitializing(ViewOutlineProvider.class);
    }

    private void $$robo$$android_view_ViewOutlineProvider$__constructor__() {}

    /**
     * Implementations write the shape into the given outline rather than returning one.
     */
    public abstract void getOutline(View view, Outline outline);

    /**
     * Each construction runs this class's constructor, so the first one, BACKGROUND, links this
     * class's constructor and init cells.
     */
    static void __staticInitializer__() {
        BACKGROUND = new ViewOutlineProvider$1();
        BOUNDS = new ViewOutlineProvider$2();
        PADDED_BOUNDS = new ViewOutlineProvider$3();
    }

    private void __constructor__() {
        $$robo$$android_view_ViewOutlineProvider$__constructor__();
    }

    /**
     * $$robo$init is virtual, so an overriding subclass's version runs here, before that
     * subclass's own constructor body.
     */
    public ViewOutlineProvider() {
        $$robo$init();
        constructorSite(this);
    }

    protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Uses cell 0, and a linking error stored there is rethrown on every later construction.
     */
    private static void constructorSite(ViewOutlineProvider recv) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "__constructor__",
                        constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError th) {
                linked = Linkage.keep(0, null, th);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(recv);
        } catch (Throwable thr) {
            throw Linkage.<RuntimeException>pass(thr);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle that constructorSite uses.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError th) {
                linked = Linkage.keep(1, null, th);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class[] arr = new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, arr);
    }

    private static MethodType constructorType() {
        Class[] arr = new Class[] {ViewOutlineProvider.class};
        return MethodType.methodType(void.class, arr);
    }

    /**
     * Cell 2 holds the handle to the empty private constructor body, which takes the receiver
     * first as findSpecial requires.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(
                        ViewOutlineProvider.class, "$$robo$$android_view_ViewOutlineProvider$__constructor__",
                        noArgType(), ViewOutlineProvider.class), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(2, null, Linkage.failure(e));
            } catch (LinkageError th) {
                linked = Linkage.keep(2, null, th);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType noArgType() {
        Class[] arr = new Class[] {};
        return MethodType.methodType(void.class, arr);
    }

    /**
     * Uses cell 3. Because this Linkage is separate from a subclass's, a subclass links its own
     * init site independently.
     */
    private static Object initSite(ViewOutlineProvider recv) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(initBootstrapHandle(),
                        MethodHandles.lookup(), "initializing",
                        initType()), null);
            } catch (LinkageError th) {
                linked = Linkage.keep(3, null, th);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(recv);
        } catch (Throwable thr) {
            throw Linkage.<RuntimeException>pass(thr);
        }
    }

    /**
     * Cell 4 holds the bootstrapInit handle, with the three-parameter type from
     * initBootstrapType().
     */
    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = Linkage.keep(4, null, Linkage.failure(e));
            } catch (LinkageError th) {
                linked = Linkage.keep(4, null, th);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        Class[] arr = new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, arr);
    }

    private static MethodType initType() {
        Class[] arr = new Class[] {ViewOutlineProvider.class};
        return MethodType.methodType(Object.class, arr);
    }

    /**
     * Links call sites and method handles lazily, caching each result or failure in its own cell.
     */
    private static final class Linkage {
        /**
         * Five cells instead of seven, since the abstract getOutline has no call site or body
         * handle here.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first stored result wins any race, and all callers read back the cell's contents.
         */
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        /**
         * A type mismatch or a non-CallSite result ends up as BootstrapMethodError, which callers
         * cache as a LinkageError.
         */
        static Object site(MethodHandle boot, Object... args) {
            try {
                Object result = boot.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (!(boot.type().parameterCount() >= 2) || !(boot.type().parameterType(0) == MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity(((Class) args[2])).invoke(boot.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Maps each reflective exception to the matching linkage error, keeping the underlying
         * cause.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                err = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(cause.getMessage());
            }
            err.initCause((cause.getCause() == null) ? cause : cause.getCause());
            return err;
        }

        /**
         * Rethrows the throwable unchanged without wrapping it. It never returns.
         */
        static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable error) throws T {
            throw (T) error;
        }
    }
}
