/*
 * Animates only the vertical edges of a clip rectangle. Top and bottom move from their start
 * values to their end values, while left and right are copied from the clip rect already in the
 * Transformation. The public constructor and applyTransformation forward to static helpers that
 * link a CallSite through InvokeDynamicSupport on first use, giving it a findSpecial handle to the
 * matching private $$robo$$ method, and then invoke the site's target. Sites, handles and link
 * errors are cached one per slot in the class-wide Linkage.cells array, where the first stored
 * value wins.
 */
package android.view.animation;

import android.graphics.Rect;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ClipRectTBAnimation extends ClipRectAnimation implements ShadowedObject {
  /**
   * Private body of the four-int constructor, reached through the handle from constructorHandle
   * and through __constructor__; it is empty because the edges already went to the superclass
   * constructor.
   */
  private void $$robo$$android_view_animation_ClipRectTBAnimation$__constructor__(int fromT, int fromB, int toT, int toB) {
  }

  /**
   * Interpolates each vertical edge linearly from mFromRect to mToRect. Example: from top 0,
   * bottom 400 to top 100, bottom 300 at interpolatedTime 0.5 gives top 0 + (int)(100 * 0.5) = 50
   * and bottom 400 + (int)(-100 * 0.5) = 350.
   */
  private final void $$robo$$android_view_animation_ClipRectTBAnimation$applyTransformation(float interpolatedTime, Transformation t) {
    final Rect oldClipRect = t.getClipRect();
    // Truncation by the (int) cast is toward zero, so a partial step stays nearer the start edge
    // either way: a difference of 5 at 0.3 moves the edge by 1, and -5 by -1.
    t.setClipRect(oldClipRect.left,
        mFromRect.top + (int)((mToRect.top - mFromRect.top) * interpolatedTime),
        oldClipRect.right,
        mFromRect.bottom + (int)((mToRect.bottom - mFromRect.bottom) * interpolatedTime));
  }

        public transient Object __robo_data__;

        /**
         * The superclass constructor runs first; $$robo$init then stores __robo_data__ before
         * constructorSite dispatches, so the data is present when that site's target receives this
         * instance.
         */
        public ClipRectTBAnimation(int fromT, int fromB, int toT, int toB) {
            // Zeros fill the horizontal slots of ClipRectAnimation's (fromL, fromT, fromR, fromB,
            // toL, toT, toR, toB) order; this class's applyTransformation takes left and right
            // from the Transformation instead.
            super(0, fromT, 0, fromB, 0, toT, 0, toB);
            $$robo$init();
            constructorSite(this, fromT, fromB, toT, toB);
        }

private void __constructor__(int fromT, int fromB, int toT, int toB) {
        $$robo$$android_view_animation_ClipRectTBAnimation$__constructor__(fromT, fromB, toT, toB);
    }

@Override
protected void applyTransformation(float interpolatedTime, Transformation t) {
        // This override never touches the clip rect; the interpolation body runs only if the
        // linked site's target calls it.
        applyTransformationSite(this, interpolatedTime, t);
    }

public ClipRectTBAnimation() {
            $$robo$init();
        }
@Override
protected void $$robo$init() {
        // Both constructors call this; the null check keeps the first stored value, though a null
        // from initSite would make the next call run it again.
        if (__robo_data__ == null) {
            __robo_data__ = initSite(this);
        }
    }
@Override
public Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Slot 0 of Linkage.cells holds this site; after the first link each call reuses it, and a
     * cached link error is rethrown by linked.get() on every call.
     */
    private static void constructorSite(ClipRectTBAnimation target, int fromT, int fromB, int toT, int toB) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Arguments match bootstrapType: lookup, site name, call type, target handle and
                // the int 0. A LinkageError from bootstrapHandle or constructorHandle is caught
                // here as well, leaving that failure cached in slot 0.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        // invokeExact fails unless the static argument types and the void result match
        // constructorType exactly; any Throwable is rethrown unchanged through Linkage.pass.
        try { ((CallSite) linked.get()).getTarget().invokeExact(target, fromT, fromB, toT, toB); } catch (Throwable t) { throw Linkage.pass(t); }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(1, null, Linkage.failure(ex));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] p = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
        return MethodType.methodType(CallSite.class, p);
    }

    private static MethodType constructorType() {
        Class<?>[] p = {ClipRectTBAnimation.class, int.class, int.class, int.class, int.class};
        return MethodType.methodType(void.class, p);
    }

    private static MethodHandle constructorHandle() {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                // With this class as special caller the handle targets the private method
                // directly, skipping virtual dispatch; the lookup created inside the class grants
                // the private access.
                linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(ClipRectTBAnimation.class, "$$robo$$android_view_animation_ClipRectTBAnimation$__constructor__", constructorSpecialType(), ClipRectTBAnimation.class), null);
            } catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(2, null, Linkage.failure(ex));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType constructorSpecialType() {
        Class<?>[] p = {int.class, int.class, int.class, int.class};
        return MethodType.methodType(void.class, p);
    }

    private static void applyTransformationSite(ClipRectTBAnimation target, float interpolatedTime, Transformation transformation) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "applyTransformation", applyTransformationType(), applyTransformationHandle(), 0), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try { ((CallSite) linked.get()).getTarget().invokeExact(target, interpolatedTime, transformation); } catch (Throwable t) { throw Linkage.pass(t); }
    }

    private static MethodType applyTransformationType() {
        Class<?>[] p = {ClipRectTBAnimation.class, float.class, Transformation.class};
        return MethodType.methodType(void.class, p);
    }

    private static MethodHandle applyTransformationHandle() {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(ClipRectTBAnimation.class, "$$robo$$android_view_animation_ClipRectTBAnimation$applyTransformation", applyTransformationSpecialType(), ClipRectTBAnimation.class), null);
            } catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(4, null, Linkage.failure(ex));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType applyTransformationSpecialType() {
        Class<?>[] p = {float.class, Transformation.class};
        return MethodType.methodType(void.class, p);
    }

    private static Object initSite(ClipRectTBAnimation target) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        // The (Object) cast gives invokeExact the static return type it checks against initType.
        try { return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target); } catch (Throwable t) { throw Linkage.pass(t); }
    }

    private static MethodHandle initBootstrapHandle() {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(6, null, Linkage.failure(ex));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType initBootstrapType() {
        Class<?>[] p = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, p);
    }

    private static MethodType initType() {
        Class<?>[] p = {ClipRectTBAnimation.class};
        return MethodType.methodType(Object.class, p);
    }

    // Caches each lazily linked call site or handle, or the error met while linking it.
    private static final class Linkage {
        /**
         * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3
         * applyTransformation site, 4 its handle, 5 init site, 6 init bootstrap handle; length 7
         * covers index 6.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet fills only an empty slot, so every racing thread returns the single
            // Linkage that was stored, and a cached failure is never overwritten by a later
            // success.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }
        Object get() {
            if (error != null) throw error;
            return value;
        }
        /**
         * The bootstrap result is accepted only when it is a CallSite whose target type equals
         * arguments[2], the requested MethodType.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                Object result = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(result);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause comes back as is. Otherwise IllegalAccessException maps to
            // IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException
            // to NoSuchFieldError, and any other kind to IncompatibleClassChangeError, keeping the
            // original cause, or the exception itself, as cause.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }
        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // Never returns; the unchecked cast lets T be inferred as RuntimeException where it is
            // called, so checked throwables pass without a throws clause and the callers' throw
            // statements never execute.
            throw (T) t;
        }
    }
}
