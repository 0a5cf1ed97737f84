/*
 * Animates one lock-pattern cell. On each frame, the animated fraction t blends the stored start
 * and end alpha, vertical translation and scale into the cell's state. The radius comes from the
 * view's dot size, and the view is then invalidated so it redraws. Both the constructor and
 * onAnimationUpdate run their work through Robolectric call sites, which the nested Linkage
 * resolves on first use. Linkage keeps each call site, method handle or linkage failure in a fixed
 * cell of a static array shared by all instances.
 */
package com.android.internal.widget;

import android.animation.ValueAnimator;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class LockPatternView$1 implements ValueAnimator.AnimatorUpdateListener, ShadowedObject {
   /**
    * Per-instance data returned by the init call site. $$robo$init fills it at most once, and
    * $$robo$getData exposes it.
    */
   public transient Object __robo_data__;
   /**
    * Each frame overwrites this cell's alpha, translationY and radius without reading them first,
    * so any other writer is overridden on the next frame.
    */
   LockPatternView.CellState cellState;
   /**
    * Start and end values for the three blended properties: t = 0 gives the start values and t = 1
    * gives the end values.
    */
   float startAlpha;
   float endAlpha;
   float startTranslationY;
   float endTranslationY;
   float startScale;
   float endScale;
   /**
    * Supplies mDotSize for the radius and is the view invalidated after every frame.
    */
   LockPatternView lockPatternView;

   /**
    * Empty body that constructorHandle binds, so the constructor call site runs it only after the
    * fields have been assigned.
    */
   private void $$robo$$com_android_internal_widget_LockPatternView_1$__constructor__(LockPatternView view, LockPatternView.CellState state, float fromAlpha, float toAlpha, float fromTranslationY, float toTranslationY, float fromScale, float toScale) {
   }

   /**
    * Reached only through the update call site. The animated value is cast to Float, so the
    * animator must produce floats or the cast fails.
    */
   private final void $$robo$$com_android_internal_widget_LockPatternView_1$onAnimationUpdate(ValueAnimator animation) {
      float t = ((Float)animation.getAnimatedValue()).floatValue();
      // Linear blend: with t = 0.25, startAlpha 0 and endAlpha 1, alpha becomes 0.75 * 0 + 0.25 *
      // 1 = 0.25.
      this.cellState.alpha = (1.0F - t) * this.startAlpha + t * this.endAlpha;
      this.cellState.translationY = (1.0F - t) * this.startTranslationY + t * this.endTranslationY;
      float scale = (1.0F - t) * this.startScale + t * this.endScale;
      // Radius is half the dot size times the blended scale; for example, mDotSize 24 and scale
      // 0.5 give 12 * 0.5 = 6.
      this.cellState.radius = this.lockPatternView.mDotSize / 2 * scale;
      // Requests a redraw so the new cell values appear on screen.
      this.lockPatternView.invalidate();
   }

   private void __constructor__(LockPatternView view, LockPatternView.CellState state, float fromAlpha, float toAlpha, float fromTranslationY, float toTranslationY, float fromScale, float toScale) {
      this.$$robo$$com_android_internal_widget_LockPatternView_1$__constructor__(view, state, fromAlpha, toAlpha, fromTranslationY, toTranslationY, fromScale, toScale);
   }

   /**
    * Assigns all fields first, then fills __robo_data__, then dispatches through the constructor
    * call site, so whatever that site runs sees a fully populated listener.
    */
   LockPatternView$1(LockPatternView view, LockPatternView.CellState state, float fromAlpha, float toAlpha, float fromTranslationY, float toTranslationY, float fromScale, float toScale) {
      this.lockPatternView = view;
      this.cellState = state;
      this.startAlpha = fromAlpha;
      this.endAlpha = toAlpha;
      this.startTranslationY = fromTranslationY;
      this.endTranslationY = toTranslationY;
      this.startScale = fromScale;
      this.endScale = toScale;
      this.$$robo$init();
      invokeConstructorSite(this, view, state, fromAlpha, toAlpha, fromTranslationY, toTranslationY, fromScale, toScale);
   }

   @Override
   public void onAnimationUpdate(ValueAnimator animator) {
      // Sends every frame through the update call site, which binds the private interpolation
      // method the first time it is used.
      invokeUpdateSite(this, animator);
   }

   /**
    * Leaves every field at its default (null and 0) and only sets up __robo_data__.
    */
   public LockPatternView$1() {
      this.$$robo$init();
   }

   protected void $$robo$init() {
      // The null check limits the init call site to one run per instance, even though both
      // constructors call this method.
      if (this.__robo_data__ == null) {
         this.__robo_data__ = invokeInitSite(this);
      }
   }

   public Object $$robo$getData() {
      return this.__robo_data__;
   }

   /**
    * Resolves cell 0 on first use. The bootstrap receives the lookup, the name, the expected site
    * type and the handle to the private body, and Linkage.site rejects a site whose target type
    * differs. A failure is cached, so later calls rethrow the same error.
    */
   private static void invokeConstructorSite(LockPatternView$1 target, LockPatternView view, LockPatternView.CellState state, float fromAlpha, float toAlpha, float fromTranslationY, float toTranslationY, float fromScale, float toScale) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            // The trailing 0 fills the int parameter that ends bootstrapType.
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         ((CallSite) linked.get()).getTarget().invokeExact(target, view, state, fromAlpha, toAlpha, fromTranslationY, toTranslationY, fromScale, toScale);
      } catch (Throwable thrown) {
         // Any throwable from the target, checked or not, propagates unchanged.
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 1 holds the static InvokeDynamicSupport.bootstrap handle, or the LinkageError from
    * looking it up, and both call sites share it.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // Reflective lookup failures are converted to the matching LinkageError, so every
            // cached failure has that one type.
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType constructorSiteType() {
      // The receiver comes first because findSpecial adds it as a leading parameter of an instance
      // method, which makes constructorHandle's type match this one.
      Class<?>[] parameters = {LockPatternView$1.class, LockPatternView.class, LockPatternView.CellState.class, float.class, float.class, float.class, float.class, float.class, float.class};
      return MethodType.methodType(void.class, parameters);
   }

   private static MethodHandle constructorHandle() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            // Passing this class as the special caller binds the private method directly, with no
            // virtual dispatch.
            linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(LockPatternView$1.class, "$$robo$$com_android_internal_widget_LockPatternView_1$__constructor__", constructorType(), LockPatternView$1.class), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(2, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType constructorType() {
      Class<?>[] parameters = {LockPatternView.class, LockPatternView.CellState.class, float.class, float.class, float.class, float.class, float.class, float.class};
      return MethodType.methodType(void.class, parameters);
   }

   /**
    * Follows the same scheme as invokeConstructorSite, using cells 3 and 4. After the first
    * successful call, only the cached site's target is invoked.
    */
   private static void invokeUpdateSite(LockPatternView$1 target, ValueAnimator animator) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationUpdate", updateSiteType(), updateHandle(), 0), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }
      try {
         ((CallSite) linked.get()).getTarget().invokeExact(target, animator);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType updateSiteType() {
      Class<?>[] parameters = {LockPatternView$1.class, ValueAnimator.class};
      return MethodType.methodType(void.class, parameters);
   }

   private static MethodHandle updateHandle() {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(LockPatternView$1.class, "$$robo$$com_android_internal_widget_LockPatternView_1$onAnimationUpdate", updateType(), LockPatternView$1.class), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(4, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType updateType() {
      Class<?>[] parameters = {ValueAnimator.class};
      return MethodType.methodType(void.class, parameters);
   }

   /**
    * Cell 5 holds the init call site, which bootstrapInit builds from the lookup, name and type
    * alone. Its target maps the listener to the Object stored in __robo_data__.
    */
   private static Object invokeInitSite(LockPatternView$1 target) {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }
      try {
         return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle initBootstrapHandle() {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(6, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType initBootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType initSiteType() {
      Class<?>[] parameters = {LockPatternView$1.class};
      return MethodType.methodType(Object.class, parameters);
   }

   // Lazily resolved call sites and method handles, each cached once in its own cell.
   private static final class Linkage {
      /**
       * Seven cells, one per lazily resolved item: 0 constructor site, 1 bootstrap handle, 2
       * constructor handle, 3 update site, 4 update handle, 5 init site, 6 init bootstrap handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
      final Object value;
      /**
       * Non-null when resolution failed; value is then null and get rethrows this error.
       */
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // Only the first Linkage stored in a cell is kept. A thread that loses the race gets the
         // winner's entry, so all callers share one resolution per cell.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            // The same cached error instance is thrown on every call, so a failed link is never
            // retried.
            throw this.error;
         }
         return this.value;
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            // arguments[2] is the expected MethodType, since the arguments run lookup, name, type
            // and then any extra bootstrap arguments.
            if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            // Errors from the bootstrap pass through, while any other throwable is wrapped in a
            // BootstrapMethodError.
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
         // If a LinkageError already underlies the reflective failure, it is returned as is.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         }
         // Later matches replace this default, so a NoSuchMethodException ends as
         // NoSuchMethodError, while an unmatched subtype keeps IncompatibleClassChangeError.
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
         // Sets the cause to the underlying cause when there is one, otherwise to the reflective
         // exception itself.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      // Rethrows any throwable without declaring it.
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // The cast to T is unchecked and erased, so the throwable leaves unchanged. The
         // RuntimeException return type lets callers write throw Linkage.pass(...).
         throw (T) thrown;
      }
   }
}
