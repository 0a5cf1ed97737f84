/*
 * Runs an optional completion callback when an animation ends. The constructor stores the view and
 * callback, fills __robo_data__ once, and then passes through a constructor call site.
 * onAnimationEnd dispatches through a second call site, which binds the private end handler on
 * first use. The nested Linkage keeps each call site, method handle or linkage failure in one of
 * seven static cells. Each is therefore resolved at most once per class, and a failure is rethrown
 * on every later attempt.
 */
package com.android.internal.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class LockPatternView$2 extends AnimatorListenerAdapter implements ShadowedObject {
   /**
    * Filled once by $$robo$init from the init call site and returned unchanged by $$robo$getData.
    */
   public transient Object __robo_data__;
   /**
    * May be null, in which case the end handler does nothing.
    */
   Runnable finishRunnable;
   LockPatternView lockPatternView;

   private void $$robo$$com_android_internal_widget_LockPatternView_2$__constructor__(LockPatternView view, Runnable runnable) {
   }

   /**
    * Reached only through the end call site; runs the callback synchronously, once per end
    * notification.
    */
   private final void $$robo$$com_android_internal_widget_LockPatternView_2$onAnimationEnd(Animator animation) {
      if (this.finishRunnable != null) {
         this.finishRunnable.run();
      }

   }

   private void __constructor__(LockPatternView view, Runnable runnable) {
      this.$$robo$$com_android_internal_widget_LockPatternView_2$__constructor__(view, runnable);
   }

   /**
    * Fields are assigned before the init and constructor call sites run, so both see the stored
    * view and callback.
    */
   LockPatternView$2(LockPatternView view, Runnable runnable) {
      this.lockPatternView = view;
      this.finishRunnable = runnable;
      this.$$robo$init();
      invokeConstructorSite(this, view, runnable);
   }

   @Override
   public void onAnimationEnd(Animator animator) {
      // Every end notification goes through cell 3; after the first call, only the cached site's
      // target is invoked.
      invokeEndSite(this, animator);
   }

   /**
    * Leaves both fields null, so an end event runs nothing.
    */
   public LockPatternView$2() {
      this.$$robo$init();
   }

   @Override
   protected void $$robo$init() {
      // The guard keeps the init call site to one run per instance, though both constructors call
      // this method.
      if (this.__robo_data__ == null) {
         this.__robo_data__ = invokeInitSite(this);
      }
   }

   @Override
   public Object $$robo$getData() {
      return this.__robo_data__;
   }

   /**
    * On first use, builds cell 0 from the shared bootstrap handle, the site name, the expected
    * type and the handle to the empty private constructor body. A LinkageError is cached in place
    * of the site.
    */
   private static void invokeConstructorSite(LockPatternView$2 target, LockPatternView view, Runnable runnable) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            // The final 0 fills the trailing int parameter declared in bootstrapType.
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         ((CallSite) linked.get()).getTarget().invokeExact(target, view, runnable);
      } catch (Throwable thrown) {
         // Rethrows the target's throwable unchanged, checked or not.
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 1 handle, shared by the constructor site and the end site.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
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
      // The leading receiver matches the extra first parameter that findSpecial adds for the
      // instance method in constructorHandle.
      Class<?>[] parameters = {LockPatternView$2.class, LockPatternView.class, Runnable.class};
      return MethodType.methodType(void.class, parameters);
   }

   private static MethodHandle constructorHandle() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            // Passing this class as the special caller binds the private method directly, with no
            // virtual lookup.
            linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(LockPatternView$2.class, "$$robo$$com_android_internal_widget_LockPatternView_2$__constructor__", constructorType(), LockPatternView$2.class), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(2, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType constructorType() {
      Class<?>[] parameters = {LockPatternView.class, Runnable.class};
      return MethodType.methodType(void.class, parameters);
   }

   private static void invokeEndSite(LockPatternView$2 target, Animator animator) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            // Linkage.site checks that the bootstrap returned a CallSite whose target type equals
            // endSiteType.
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationEnd", endSiteType(), endHandle(), 0), null);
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

   private static MethodType endSiteType() {
      Class<?>[] parameters = {LockPatternView$2.class, Animator.class};
      return MethodType.methodType(void.class, parameters);
   }

   private static MethodHandle endHandle() {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(LockPatternView$2.class, "$$robo$$com_android_internal_widget_LockPatternView_2$onAnimationEnd", endType(), LockPatternView$2.class), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(4, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType endType() {
      Class<?>[] parameters = {Animator.class};
      return MethodType.methodType(void.class, parameters);
   }

   /**
    * Cell 5 holds the init call site, which bootstrapInit builds from the lookup, name and type
    * alone. Its target returns the Object kept in __robo_data__.
    */
   private static Object invokeInitSite(LockPatternView$2 target) {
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
      Class<?>[] parameters = {LockPatternView$2.class};
      return MethodType.methodType(Object.class, parameters);
   }

   // Lazily resolved call sites and method handles, each cached once in its own cell.
   private static final class Linkage {
      /**
       * Cells 0 to 6 hold, in order: constructor site, bootstrap handle, constructor handle, end
       * site, end handle, init site and init bootstrap handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet lets only the first entry stick, and losers read back the winner.
         // Concurrent first calls therefore share one result, even when it is a failure.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            // A cached failure is thrown again on each call; resolution is never retried.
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
            // Index 2 is the expected site type, coming after the lookup and the name.
            if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            // Errors from the bootstrap pass through; anything else becomes a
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
         // An existing LinkageError cause is reused rather than wrapped.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         }
         // Default for reflective failures not matched below; for example, an
         // IllegalAccessException becomes an IllegalAccessError instead.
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
         // The cause is the underlying error when one exists, otherwise the reflective exception.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      // Rethrows any throwable without declaring it.
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // Erasure makes the cast unchecked, so the given throwable is thrown as is. Callers put
         // throw in front of the call only to end their method.
         throw (T) thrown;
      }
   }
}
