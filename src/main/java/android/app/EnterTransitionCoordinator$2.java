/*
 * Pre-draw listener that, on the next pre-draw pass, removes itself from the decor view's
 * ViewTreeObserver and hands the shared-element map to its EnterTransitionCoordinator through
 * viewsReady. The constructor stores the coordinator, decor view and map before it runs the data
 * initializer and the constructor call site. The constructor, onPreDraw and the data initializer
 * each do their work through a lazily linked CallSite from InvokeDynamicSupport. Handles, sites
 * and linking failures are cached in seven static cells that all instances share. Only the first
 * result stored in a cell is kept, and a cached failure is rethrown on every later use.
 */
package android.app;

import android.util.ArrayMap;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class EnterTransitionCoordinator$2 implements ViewTreeObserver.OnPreDrawListener, ShadowedObject {
   /**
    * Filled once per instance by $$robo$init from initSite and returned by $$robo$getData. Being
    * transient keeps it out of Java serialization.
    */
   public transient Object __robo_data__;
   /**
    * View whose observer this listener removes itself from. It is null after the no-argument
    * constructor, and then getViewTreeObserver cannot be reached on it.
    */
   ViewGroup decor;
   /**
    * Passed to viewsReady as it is; nothing here reads or changes it.
    */
   ArrayMap sharedElements;
   EnterTransitionCoordinator coordinator;

   private void $$robo$$android_app_EnterTransitionCoordinator_2$__constructor__(EnterTransitionCoordinator outer, ViewGroup decorView, ArrayMap elements) {
   }

   /**
    * Body that onPreDrawHandle points at, reached only through the call site in cell 3.
    */
   private final boolean $$robo$$android_app_EnterTransitionCoordinator_2$onPreDraw() {
      // Removing itself first makes the callback one-shot, so later frames do not call it and
      // viewsReady runs once for each time the listener is registered.
      this.decor.getViewTreeObserver().removeOnPreDrawListener(this);
      this.coordinator.viewsReady(this.sharedElements);
      // Returning true lets the current draw pass go ahead.
      return true;
   }

   private void __constructor__(EnterTransitionCoordinator outer, ViewGroup decorView, ArrayMap elements) {
      this.$$robo$$android_app_EnterTransitionCoordinator_2$__constructor__(outer, decorView, elements);
   }

   EnterTransitionCoordinator$2(EnterTransitionCoordinator outer, ViewGroup decorView, ArrayMap elements) {
      // All three fields are assigned before $$robo$init and the constructor call site, so any
      // target reached through them sees complete state.
      this.coordinator = outer;
      this.decor = decorView;
      this.sharedElements = elements;
      $$robo$init();
      {
         // Hands this instance and the three arguments to the call site in cell 0, in the order
         // that constructorSiteType lists them.
         constructorSite(this, outer, decorView, elements);
      }
   }

   public boolean onPreDraw() {
      // What onPreDraw returns is whatever the target linked in cell 3 returns.
      return onPreDrawSite(this);
   }

   /**
    * No fields are set here, so decor, sharedElements and coordinator remain null.
    */
   public EnterTransitionCoordinator$2() {
      $$robo$init();
   }

   protected void $$robo$init() {
      // This check stores the data only once, even if $$robo$init is called again.
      if (this.__robo_data__ == null) {
         this.__robo_data__ = initSite(this);
      }
   }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

   /**
    * Links the constructor call site on first use. Cell 0 then holds either the CallSite or the
    * LinkageError raised while linking it, so a failure is rethrown by get each time rather than
    * linked again.
    */
   @SuppressWarnings("unchecked")
   private static void constructorSite(EnterTransitionCoordinator$2 self, EnterTransitionCoordinator outer, ViewGroup decorView, ArrayMap elements) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            // The site type is (EnterTransitionCoordinator$2, EnterTransitionCoordinator,
            // ViewGroup, ArrayMap)void, which is the receiver followed by the constructor's three
            // parameters. The 0 is the int that bootstrapType's last parameter expects.
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      // invokeExact fails unless the static argument and result types match the site type, so the
      // arguments keep their declared types and nothing is returned.
      try {
         ((CallSite) linked.get()).getTarget().invokeExact(self, outer, decorView, elements);
      } catch (Throwable thrown) {
         // The throwable leaves unchanged, so a checked exception from the target reaches the
         // caller even though this method declares none.
         throw Linkage.pass(thrown);
      }
   }
   
   /**
    * Finds InvokeDynamicSupport.bootstrap once and caches it in cell 1. The onPreDraw and
    * constructor sites both link through it.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // The reflective exception is turned into a LinkageError so that it can be cached in
            // the cell.
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }
   
   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType constructorSiteType() {
      Class[] parameters = new Class[]{EnterTransitionCoordinator$2.class, EnterTransitionCoordinator.class, ViewGroup.class, ArrayMap.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }
   
   /**
    * Cell 2 holds a findSpecial handle to the private constructor body. findSpecial adds the
    * receiver in front of constructorHandleType, which makes its type equal constructorSiteType.
    */
   private static MethodHandle constructorHandle() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(EnterTransitionCoordinator$2.class, "$$robo$$android_app_EnterTransitionCoordinator_2$__constructor__", constructorHandleType(), EnterTransitionCoordinator$2.class), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(2, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }
   
   private static MethodType constructorHandleType() {
      Class<?>[] parameters = new Class[]{EnterTransitionCoordinator.class, ViewGroup.class, ArrayMap.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * Same linking pattern, using cells 3 and 4. For example, site gets (lookup, "onPreDraw",
    * onPreDrawSiteType(), onPreDrawHandle(), 0), and the target it returns must have
    * arguments[2]'s type, (EnterTransitionCoordinator$2)boolean.
    */
   @SuppressWarnings("unchecked")
   private static boolean onPreDrawSite(EnterTransitionCoordinator$2 self) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onPreDraw", onPreDrawSiteType(), onPreDrawHandle(), 0), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }

      try {
         // The (boolean) cast sets the call's return type to boolean so invokeExact matches
         // onPreDrawSiteType.
         return (boolean)((CallSite)linked.get()).getTarget().invokeExact(self);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }
   
   private static MethodType onPreDrawSiteType() {
     Class[] parameters = new Class[]{EnterTransitionCoordinator$2.class};
      return MethodType.methodType(Boolean.TYPE, parameters);
   }
   
   /**
    * With the receiver added by findSpecial, this handle has type
    * (EnterTransitionCoordinator$2)boolean, the same as onPreDrawSiteType.
    */
   private static MethodHandle onPreDrawHandle() {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(EnterTransitionCoordinator$2.class, "$$robo$$android_app_EnterTransitionCoordinator_2$onPreDraw", onPreDrawHandleType(), EnterTransitionCoordinator$2.class), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(4, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }
   
   private static MethodType onPreDrawHandleType() {
      Class<?>[] parameters = new Class[0];
      return MethodType.methodType(Boolean.TYPE, parameters);
   }

   /**
    * Uses the three-argument bootstrapInit, so only lookup, name and type are passed. Cells 5 and
    * 6 cache its site and bootstrap.
    */
   @SuppressWarnings("unchecked")
   private static Object initSite(EnterTransitionCoordinator$2 self) {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }

      try {
         // The (Object) cast matches the Object return type of initSiteType, which invokeExact
         // requires.
         return (Object) ((CallSite)linked.get()).getTarget().invokeExact(self);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }
   
   private static MethodHandle bootstrapInitHandle() {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(6, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }
   
   private static MethodType bootstrapInitType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }
   
   private static MethodType initSiteType() {
       Class[] parameters = new Class[]{EnterTransitionCoordinator$2.class};
       return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Pairs a linked value with the LinkageError from linking it. get decides which one callers
    * see.
    */
   private static final class Linkage {
      /**
       * Slots 0 to 6 are used by the methods above and stay null until their first link attempt.
       */
      static final AtomicReferenceArray<EnterTransitionCoordinator$2.Linkage> cells = new AtomicReferenceArray<>(7);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static EnterTransitionCoordinator$2.Linkage keep(int cell, Object value, LinkageError error) {
         // Only an empty slot is written, so when linking races, every thread gets back the first
         // result stored.
         cells.compareAndSet(cell, null, new EnterTransitionCoordinator$2.Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * A cached failure always wins over the value, so a failed cell throws the same error every
       * time.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs the bootstrap and checks that it returned a CallSite whose target type equals the
       * requested type in arguments[2]. Other Errors pass through unchanged, while the
       * ClassCastException, the WrongMethodTypeException and any other non-Error are wrapped in
       * BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Returns the cause as it is when it is already a LinkageError. Otherwise it picks
       * IllegalAccessError, NoSuchMethodError or NoSuchFieldError by exception type, falling back
       * to IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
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

            // The cause is the exception's own cause when there is one, and otherwise the
            // exception itself, so the reflective detail is kept.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * The unchecked cast to T is erased and T is inferred as RuntimeException, so the throwable
       * leaves as it is. The RuntimeException return type lets callers write throw pass(...).
       */
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
