/*
 * A transition listener that, when a transition ends, removes a captured overlay view from a
 * captured scene root's overlay. The constructor stores the owning Visibility, the scene root and
 * the overlay view, then runs its body through a call site from InvokeDynamicSupport.bootstrap;
 * onTransitionEnd is routed the same way, and each bootstrap receives a direct handle to the
 * matching private $$robo$$ method. __robo_data__ is filled once per instance from a separate call
 * site built by bootstrapInit. Linkage.constructors caches each call site, handle or linking error
 * per class, and the first stored result serves every later call.
 */
package android.transition;

import android.view.View;
import android.view.ViewGroup;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class Visibility$1 extends Transition.TransitionListenerAdapter implements ShadowedObject {
   /**
    * Per-instance data from the initializing call site; transient, and assigned by $$robo$init
    * only while it is null.
    */
   public transient Object __robo_data__;
   /**
    * Scene root whose overlay holds the view; read in onTransitionEnd and null under the
    * no-argument constructor.
    */
   ViewGroup val$finalSceneRoot;
   /**
    * View removed from the scene root's overlay when the transition ends.
    */
   View val$finalOverlayView;
   Visibility this$0;

   /**
    * Direct target handed to the constructor call site; its body is empty, so the three fields
    * assigned before the call site runs are the only construction state set here.
    */
   private void $$robo$$android_transition_Visibility_1$__constructor__(Visibility visibility, ViewGroup sceneRoot, View overlayView) {
   }

   private final void $$robo$$android_transition_Visibility_1$onTransitionEnd(Transition transition) {
      // Uses only the captured fields; the transition argument is ignored.
      this.val$finalSceneRoot.getOverlay().remove(this.val$finalOverlayView);
   }

   private void __constructor__(Visibility visibility, ViewGroup sceneRoot, View overlayView) {
        $$robo$$android_transition_Visibility_1$__constructor__(visibility, sceneRoot, overlayView);
   }

   /**
    * The three fields are assigned and $$robo$init runs before the constructor call site, so its
    * target sees them and __robo_data__ already set.
    */
   Visibility$1(Visibility visibility, ViewGroup sceneRoot, View overlayView) {
      super();
      this.this$0 = visibility;
      this.val$finalSceneRoot = sceneRoot;
      this.val$finalOverlayView = overlayView;
      $$robo$init();
      invokeConstructor(this, visibility, sceneRoot, overlayView);
   }

   @Override
   public void onTransitionEnd(Transition transition) {
      // Goes through the cached call site in cell 3, so the target chosen by the bootstrap runs
      // rather than the private method directly.
      invokeOnTransitionEnd(this, transition);
   }

   /**
    * Only initializes the data; all three captured fields stay null.
    */
   public Visibility$1() {
      $$robo$init();
   }

   @Override
   protected void $$robo$init() {
      // The null check makes repeated calls no-ops, so the data is built once per instance.
      if (this.__robo_data__ == null) {
         this.__robo_data__ = initializeData(this);
      }
   }

   @Override
   public Object $$robo$getData() {
      return this.__robo_data__;
   }

   /**
    * On first use, links cell 0 by passing the bootstrap the lookup, "__constructor__", the site
    * type (Visibility$1, Visibility, ViewGroup, View)void, the handle to the private constructor
    * body and 0. invokeExact then needs arguments whose static types match those four exactly.
    */
   private static void invokeConstructor(Visibility$1 instance, Visibility visibility, ViewGroup sceneRoot,
         View overlayView) {
      Linkage linked = Linkage.constructors.get(0);
      if (linked == null) {
         try {
            linked = Linkage.init(0,
                  Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(),
                        constructorHandle(), 0),
                  null);
         } catch (LinkageError error) {
            // The error is cached in cell 0, so every later construction rethrows it without
            // linking again.
            linked = Linkage.init(0, null, error);
         }
      }
      try {
         ((CallSite) linked.get()).getTarget().invokeExact(instance, visibility, sceneRoot, overlayView);
      } catch (Throwable thrown) {
         // pass rethrows whatever the target threw, checked exceptions included, without wrapping.
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Handle to InvokeDynamicSupport.bootstrap, cached in cell 1 and shared by the constructor and
    * onTransitionEnd call sites.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.constructors.get(1);
      if (linked == null) {
         try {
            linked = Linkage.init(1,
                  MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // Reflective lookup failures become the matching LinkageError before caching, so get()
            // can throw them unchecked.
            linked = Linkage.init(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.init(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   /**
    * (Lookup, String, MethodType, MethodHandle, int)CallSite, matching the five arguments
    * forwarded by site().
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
            int.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType constructorSiteType() {
      Class<?>[] parameters = {Visibility$1.class, Visibility.class, ViewGroup.class, View.class};
      return MethodType.methodType(void.class, parameters);
   }

   /**
    * findSpecial with Visibility$1 as caller binds to this class's private method without virtual
    * dispatch; prepending the receiver gives (Visibility$1, Visibility, ViewGroup, View)void,
    * equal to the constructor site type.
    */
   private static MethodHandle constructorHandle() {
      Linkage linked = Linkage.constructors.get(2);
      if (linked == null) {
         try {
            linked = Linkage.init(2,
                  MethodHandles.lookup()
                        .findSpecial(Visibility$1.class, "$$robo$$android_transition_Visibility_1$__constructor__",
                              constructorType(), Visibility$1.class), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.init(2, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.init(2, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType constructorType() {
      Class<?>[] parameters = {Visibility.class, ViewGroup.class, View.class};
      return MethodType.methodType(void.class, parameters);
   }

   /**
    * Links like invokeConstructor, with cell 3 for the call site and cell 4 for the handle; the
    * site type is (Visibility$1, Transition)void.
    */
   private static void invokeOnTransitionEnd(Visibility$1 instance, Transition transition) {
      Linkage linked = Linkage.constructors.get(3);
      if (linked == null) {
         try {
            linked = Linkage.init(3,
                  Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onTransitionEnd", onTransitionEndSiteType(),
                        onTransitionEndHandle(), 0),
                  null);
         } catch (LinkageError error) {
            linked = Linkage.init(3, null, error);
         }
      }
      try {
         ((CallSite) linked.get()).getTarget().invokeExact(instance, transition);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType onTransitionEndSiteType() {
      Class<?>[] parameters = {Visibility$1.class, Transition.class};
      return MethodType.methodType(void.class, parameters);
   }

   private static MethodHandle onTransitionEndHandle() {
      Linkage linked = Linkage.constructors.get(4);
      if (linked == null) {
         try {
            linked = Linkage.init(4,
                  MethodHandles.lookup()
                        .findSpecial(Visibility$1.class, "$$robo$$android_transition_Visibility_1$onTransitionEnd",
                              onTransitionEndType(), Visibility$1.class), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.init(4, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.init(4, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType onTransitionEndType() {
      Class<?>[] parameters = {Transition.class};
      return MethodType.methodType(void.class, parameters);
   }

   /**
    * Builds the "initializing" call site in cell 5 from bootstrapInit with only lookup, name and
    * type; no direct handle is passed.
    */
   private static Object initializeData(Visibility$1 instance) {
      Linkage linked = Linkage.constructors.get(5);
      if (linked == null) {
         try {
            linked = Linkage.init(5,
                  Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.init(5, null, error);
         }
      }
      try {
         // The (Object) cast makes the call's return type Object, as invokeExact needs to match
         // the site type (Visibility$1)Object.
         return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 6 holds the bootstrapInit handle, typed (Lookup, String, MethodType)CallSite for the
    * three arguments that initializeData passes.
    */
   private static MethodHandle initBootstrapHandle() {
      Linkage linked = Linkage.constructors.get(6);
      if (linked == null) {
         try {
            linked = Linkage.init(6,
                  MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
                  null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.init(6, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.init(6, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType initBootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType initSiteType() {
      Class<?>[] parameters = {Visibility$1.class};
      return MethodType.methodType(Object.class, parameters);
   }

   // Caches each linked call site or method handle, or the error raised while linking it.
   private static final class Linkage {
      /**
       * Seven cells: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3
       * onTransitionEnd site, 4 its handle, 5 initializing site, 6 bootstrapInit handle; null
       * means not yet linked.
       */
      static final AtomicReferenceArray<Linkage> constructors = new AtomicReferenceArray<>(7);
      final Object object;
      final LinkageError failure;

      Linkage(Object object, LinkageError failure) {
         this.object = object;
         this.failure = failure;
      }

      static Linkage init(int cell, Object object, LinkageError failure) {
         // compareAndSet keeps the first stored result; a thread that linked at the same time
         // discards its own and returns the stored one, so every caller uses one entry per cell.
         constructors.compareAndSet(cell, null, new Linkage(object, failure));
         return constructors.get(cell);
      }

      /**
       * Rethrows the cached error on every call, so a failed link is never retried.
       */
      Object get() {
         if (this.failure != null) {
            throw this.failure;
         }
         return this.object;
      }

      /**
       * arguments[0] is the lookup, [1] the name and [2] the site type; the bootstrap result must
       * be a CallSite whose target type equals that site type.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return made;
         } catch (Error error) {
            // Errors pass through unchanged, so a LinkageError from the bootstrap is cached as is.
            throw error;
         } catch (Throwable thrown) {
            // Other throwables, including the ClassCastException and WrongMethodTypeException
            // above, become BootstrapMethodError, a LinkageError that callers catch and cache.
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap with at least two parameters, the first a Lookup; its result passes
       * through an identity handle for the Class in arguments[2], which converts it to that type.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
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

      /**
       * T is inferred as RuntimeException at each call, so checked throwables leave without a
       * throws clause or wrapping; the return type only lets callers write throw pass(...).
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }

      /**
       * For example, an IllegalAccessException without a cause becomes an IllegalAccessError whose
       * cause is that exception, while one whose cause is already a LinkageError returns that
       * cause; unmatched types fall back to IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         }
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
         // Keeps the underlying cause if present, otherwise the reflective exception itself, so
         // its stack trace survives.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }
   }
}
