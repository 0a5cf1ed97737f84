/*
 * Makes a Drawable's position animatable as a PointF property. Setting it moves the drawable's
 * bounds so the top-left corner lands on the rounded point while keeping width and height, and
 * reading it returns that corner. Each public entry point (constructor, set, get and the init
 * hook) calls a static invoke method. That method links a CallSite through InvokeDynamicSupport on
 * first use, then calls the site's target with exact types. The private $$robo$$ methods hold the
 * actual bodies and are passed to the bootstrap as method handles. The nested Linkage keeps the
 * first site, handle or linking error stored in each of its nine cells, so a failed link keeps
 * failing with the same error.
 */
package android.transition;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Property;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ChangeBounds$1 extends Property<Drawable, PointF> implements ShadowedObject {
    /**
     * Holds the object returned by the init call site. $$robo$init fills it only while it is null,
     * and $$robo$getData returns it; being transient, it is skipped by Java serialization.
     */
    public transient Object __robo_data__;
    /**
     * Scratch rectangle reused by every set and get on this instance. Its contents only mean
     * something inside a single call.
     */
    private Rect mBounds;

    private void $$robo$$android_transition_ChangeBounds_1$__constructor__(Class type, String name) {
        // The rectangle is created in the body reached through the constructor call site, not in a
        // field initializer. set and get dereference it, so this body must run before either is
        // used.
        mBounds = new Rect();
    }

    private final void $$robo$$android_transition_ChangeBounds_1$set(Drawable object, PointF value) {
        // Copying the current bounds first keeps width and height, because offsetTo moves left/top
        // and shifts right/bottom by the same amount. Example: bounds (10,20,110,70) and point
        // (3.6,-1.4) become offsetTo(4,-1), giving (4,-1,104,49).
        object.copyBounds(mBounds);
        mBounds.offsetTo(Math.round(value.x), Math.round(value.y));
        object.setBounds(mBounds);
    }

    private final PointF $$robo$$android_transition_ChangeBounds_1$get(Drawable object) {
        // Reads the bounds into the same scratch rectangle and returns a new PointF of left and
        // top. The caller can keep the result, and its coordinates are always whole numbers
        // because Rect holds ints.
        object.copyBounds(mBounds);
        return new PointF(mBounds.left, mBounds.top);
    }

    private void __constructor__(Class type, String name) {
        $$robo$$android_transition_ChangeBounds_1$__constructor__(type, name);
    }

    /**
     * super runs first, then $$robo$init, so __robo_data__ is set before the constructor call site
     * runs the body that creates mBounds.
     */
    ChangeBounds$1(Class type, String name) {
        super(type, name);
        $$robo$init();
        invokeConstructor(this, type, name);
    }

    @Override
    public void set(Drawable drawable, PointF point) {
        invokeSet(this, drawable, point);
    }

    @Override
    public PointF get(Drawable drawable) {
        return invokeGet(this, drawable);
    }

    /**
     * This path never invokes the constructor body, so mBounds stays null here.
     */
    public ChangeBounds$1() {
        $$robo$init();
    }

    @Override
    protected void $$robo$init() {
        // The null check lets both constructors call this hook while the init site is invoked only
        // once per instance.
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
    }

    @Override
    public Object $$robo$getData() {
        return __robo_data__;
    }

    private static void invokeConstructor(ChangeBounds$1 self, Class type, String name) {
        // Cell 0 caches the constructor call site; the first caller links it and later callers
        // reuse it.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives five arguments matching bootstrapType: the lookup, the
                // name, the site type, a handle to the private constructor body, and the int 0.
                linked = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                        constructorSiteType(), constructorHandle(), 0),
                        null);
            } catch (LinkageError error) {
                // The LinkageError is cached, so every later call rethrows it through get instead
                // of linking again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, type, name);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw unchanged, checked exceptions included.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle that the constructor, set and get sites all share.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Converts the reflective exception into the matching LinkageError so it can be
                // cached and thrown unchecked.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
                int.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType constructorSiteType() {
        Class<?>[] parameters = {ChangeBounds$1.class, Class.class, String.class};
        return MethodType.methodType(void.class, parameters);
    }

    /**
     * findSpecial with this class as the special caller gives a non-virtual handle to this exact
     * private method. Its type gains a leading receiver, (ChangeBounds$1,Class,String)void, which
     * equals constructorSiteType.
     */
    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2,
                        MethodHandles.lookup()
                        .findSpecial(ChangeBounds$1.class, "$$robo$$android_transition_ChangeBounds_1$__constructor__",
                        constructorType(), ChangeBounds$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(2, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorType() {
        Class<?>[] parameters = {Class.class, String.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static void invokeSet(ChangeBounds$1 self, Drawable drawable, PointF point) {
        // Cells 3 and 4 hold the set site and its implementation handle, in the same pattern as
        // cells 0 and 2 for the constructor.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "set", setSiteType(), setHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            ((CallSite) linked.get()).getTarget().invokeExact(self, drawable, point);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType setSiteType() {
        Class<?>[] parameters = {ChangeBounds$1.class, Drawable.class, PointF.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static MethodHandle setHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4,
                        MethodHandles.lookup()
                        .findSpecial(ChangeBounds$1.class, "$$robo$$android_transition_ChangeBounds_1$set", setterType(),
                        ChangeBounds$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(4, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType setterType() {
        Class<?>[] parameters = {Drawable.class, PointF.class};
        return MethodType.methodType(void.class, parameters);
    }

    private static PointF invokeGet(ChangeBounds$1 self, Drawable drawable) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "get", getSiteType(), getHandle(), 0),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            // The cast to PointF makes invokeExact see the return type PointF, matching
            // getSiteType; without it the exact type check would fail.
            return (PointF) ((CallSite) linked.get()).getTarget().invokeExact(self, drawable);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodType getSiteType() {
        Class<?>[] parameters = {ChangeBounds$1.class, Drawable.class};
        return MethodType.methodType(PointF.class, parameters);
    }

    private static MethodHandle getHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6,
                        MethodHandles.lookup()
                        .findSpecial(ChangeBounds$1.class, "$$robo$$android_transition_ChangeBounds_1$get", getterType(),
                        ChangeBounds$1.class), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(6, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType getterType() {
        Class<?>[] parameters = {Drawable.class};
        return MethodType.methodType(PointF.class, parameters);
    }

    /**
     * Unlike the other sites, init is linked through bootstrapInit with only the lookup, the name
     * and the site type, and no implementation handle.
     */
    private static Object invokeInit(ChangeBounds$1 self) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7,
                        Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
                        null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapInitHandle() {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8,
                        MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                        bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(8, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, parameters);
    }

    private static MethodType initSiteType() {
        Class<?>[] parameters = {ChangeBounds$1.class};
        return MethodType.methodType(Object.class, parameters);
    }

    // Caches each linked call site or handle, or the error raised while linking it, once per cell.
    private static final class Linkage {
        /**
         * Nine cells: constructor site, bootstrap, constructor handle, set site, set handle, get
         * site, get handle, init site, init bootstrap.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs only into an empty cell, and the re-read returns whichever
            // Linkage won. Threads racing to link therefore all end up using one result.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A cached linking failure surfaces here as the same error object on every call.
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
                // arguments[2] is the requested MethodType. Checking the target against it
                // guarantees that the invokeExact calls in the invoke methods see the exact type
                // they pass.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                // Errors pass through untouched; any other throwable from the bootstrap is wrapped
                // in BootstrapMethodError.
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a bootstrap taking at least two parameters whose first is a Lookup. It
                // then runs the bootstrap and passes the result through an identity handle for the
                // Class in arguments[2], which casts or converts it to that type.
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
            // A LinkageError already present as the cause is returned as is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Picks the error by exception type: IllegalAccessException becomes
            // IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
            // NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
            // IncompatibleClassChangeError.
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
            // The cause is the exception's own cause when it has one, otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        // Rethrows any throwable without declaring it.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is unchecked and erased, so checked exceptions escape. The
            // RuntimeException return type lets callers write throw Linkage.pass(...), which
            // satisfies flow analysis.
            throw (T) thrown;
        }
    }
}
