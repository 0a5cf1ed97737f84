/*
 * Runnable that, when run, asks its EnterTransitionCoordinator for the decor view and, if there is
 * one, builds a transition on it and passes that transition to startEnterTransition. The
 * constructor, run() and the per-instance data initializer do not run their bodies directly: each
 * looks up a lazily linked CallSite and calls its target with invokeExact. Method handles, call
 * sites and linking failures are kept in seven static cells that all instances share. Only one
 * result is kept per cell, and a cached failure is rethrown on every later use. The constructor
 * stores the coordinator before any call site runs, because the run body reads that field.
 */
package android.app;

import android.transition.Transition;
import android.view.ViewGroup;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class EnterTransitionCoordinator$11 implements Runnable, ShadowedObject {
   /**
    * Per-instance value that initSite returns and $$robo$init stores, then read back through
    * $$robo$getData. Being transient keeps it out of Java serialization.
    */
   public transient Object __robo_data__;
   /**
    * Outer coordinator whose decor view and transition methods the run body uses. It stays null
    * when the no-argument constructor is used.
    */
   EnterTransitionCoordinator coordinator;

   private void $$robo$$android_app_EnterTransitionCoordinator_11$__constructor__(EnterTransitionCoordinator outer) {
   }

   /**
    * Body that runHandle points at. If the coordinator has no decor view yet, it returns without
    * starting anything.
    */
   private final void $$robo$$android_app_EnterTransitionCoordinator_11$run() {
      ViewGroup decorView = this.coordinator.getDecor();
      if (decorView != null) {
         // The transition built on the decor view goes straight to startEnterTransition, so these
         // two calls must stay in this order.
         Transition transition = this.coordinator.beginTransition(decorView, true, false);
         this.coordinator.startEnterTransition(transition);
      }
   }

   private void __constructor__(EnterTransitionCoordinator outer) {
      this.$$robo$$android_app_EnterTransitionCoordinator_11$__constructor__(outer);
   }

   EnterTransitionCoordinator$11(EnterTransitionCoordinator outer) {
      // The field is set before $$robo$init and the constructor call site run, so any target
      // reached through them already sees the coordinator.
      this.coordinator = outer;
      $$robo$init();
      {
         // Passes this instance and the coordinator to the call site in cell 0. The bootstrap for
         // that site was given the handle to the $$robo$$ constructor method.
         constructorSite(this, outer);
      }
   }

   public void run() {
      // run only goes through the call site in cell 3, so the target that the bootstrap returned
      // decides what run does.
      runSite(this);
   }

   /**
    * Only the data field is set up here, and coordinator stays null.
    */
   public EnterTransitionCoordinator$11() {
      $$robo$init();
   }

   protected void $$robo$init() {
      // The null check makes the method idempotent, since initSite runs only while no data is
      // stored.
      if (this.__robo_data__ == null) {
         this.__robo_data__ = initSite(this);
      }
   }

    public Object $$robo$getData() {
        return this.__robo_data__;
    }

   /**
    * Links the constructor call site on first use and then invokes it. Cell 0 holds either the
    * CallSite or the LinkageError from linking, so a failed link is rethrown by get on each later
    * construction instead of being retried.
    */
   @SuppressWarnings("unchecked")
   private static void constructorSite(EnterTransitionCoordinator$11 self, EnterTransitionCoordinator outer) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            // The arguments follow bootstrapType: lookup, name, the site type
            // (EnterTransitionCoordinator$11, EnterTransitionCoordinator)void, the target handle
            // and the int 0. A LinkageError from bootstrapHandle or constructorHandle, including
            // one cached in their own cells, is caught below and cached in cell 0.
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      // invokeExact needs the call's static types to match the site type exactly, so the arguments
      // keep their declared types and no result is taken.
      try {
         ((CallSite) linked.get()).getTarget().invokeExact(self, outer);
      } catch (Throwable thrown) {
         // pass rethrows the throwable unchanged, checked or not, so the constructor's caller sees
         // exactly what the target threw.
         throw Linkage.pass(thrown);
      }
   }
   
   /**
    * Resolves InvokeDynamicSupport.bootstrap once and keeps it in cell 1. failure turns a
    * ReflectiveOperationException into a LinkageError so it can be cached and rethrown like any
    * other linking error.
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

      return (MethodHandle)linked.get();
   }
   
   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType constructorSiteType() {
      Class[] parameters = new Class[]{EnterTransitionCoordinator$11.class, EnterTransitionCoordinator.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }
   
   /**
    * Cell 2 holds a findSpecial handle to the private constructor body, bound to that exact method
    * with no virtual dispatch. findSpecial adds the receiver to constructorHandleType, which gives
    * (EnterTransitionCoordinator$11, EnterTransitionCoordinator)void, the same as
    * constructorSiteType.
    */
   private static MethodHandle constructorHandle() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(EnterTransitionCoordinator$11.class, "$$robo$$android_app_EnterTransitionCoordinator_11$__constructor__", constructorHandleType(), EnterTransitionCoordinator$11.class), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(2, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }
   
   private static MethodType constructorHandleType() {
      Class<?>[] parameters = new Class[]{EnterTransitionCoordinator.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * Follows the same pattern as constructorSite, for run, using cells 3 and 4. For example, site
    * receives (lookup, "run", runSiteType(), runHandle(), 0), and the returned target's type must
    * equal arguments[2], which is (EnterTransitionCoordinator$11)void.
    */
   @SuppressWarnings("unchecked")
   private static void runSite(EnterTransitionCoordinator$11 self) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runSiteType(), runHandle(), 0), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }

      try {
         ((CallSite)linked.get()).getTarget().invokeExact(self);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }
   
   private static MethodType runSiteType() {
     Class[] parameters = new Class[]{EnterTransitionCoordinator$11.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }
   
   /**
    * findSpecial adds the receiver to the empty runHandleType, so the handle's type is
    * (EnterTransitionCoordinator$11)void, the same as runSiteType.
    */
   private static MethodHandle runHandle() {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(EnterTransitionCoordinator$11.class, "$$robo$$android_app_EnterTransitionCoordinator_11$run", runHandleType(), EnterTransitionCoordinator$11.class), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(4, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }
   
   private static MethodType runHandleType() {
      Class<?>[] parameters = new Class[0];
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * Links the data initializer through a separate bootstrap, bootstrapInit, which takes only
    * lookup, name and type, so no target handle or int is passed. Cells 5 and 6 hold its site and
    * bootstrap.
    */
   @SuppressWarnings("unchecked")
   private static Object initSite(EnterTransitionCoordinator$11 self) {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }

      try {
         // The (Object) cast fixes the call's return type so invokeExact matches initSiteType,
         // which returns Object.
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
       Class[] parameters = new Class[]{EnterTransitionCoordinator$11.class};
       return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Holds one linking result: the value that was produced, or the LinkageError raised while
    * producing it.
    */
   private static final class Linkage {
      /**
       * Seven slots, indexed 0 to 6 by the methods above. Each slot stays null until its first
       * link attempt is stored.
       */
      static final AtomicReferenceArray<EnterTransitionCoordinator$11.Linkage> cells = new AtomicReferenceArray<>(7);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static EnterTransitionCoordinator$11.Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet writes only into an empty slot. When threads race, the first result
         // stored wins, and every caller returns what is stored rather than what it computed.
         cells.compareAndSet(cell, null, new EnterTransitionCoordinator$11.Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * Rethrows a cached linking failure on every call, so a site that failed to link keeps
       * failing the same way.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Calls the bootstrap and checks its result. A result that is not a CallSite gives
       * ClassCastException, and a target whose type differs from arguments[2], the requested site
       * type, gives WrongMethodTypeException. Neither is an Error, so both are wrapped in
       * BootstrapMethodError below, while Errors pass through as they are.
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
       * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as it is.
       * Otherwise the default IncompatibleClassChangeError is replaced according to the
       * exception's type. For example, a NoSuchMethodException with no cause becomes a
       * NoSuchMethodError with the same message whose cause is that exception.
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

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * T is inferred as RuntimeException at each call and the cast is erased, so any Throwable
       * leaves unchanged. Callers can still write throw pass(...) to end their block.
       */
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
