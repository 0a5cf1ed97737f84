/*
 * An animator listener that, when an animation ends, calls end() on its owning Transition and then
 * removes itself from that animator. Both the constructor body and onAnimationEnd run through call
 * sites built by InvokeDynamicSupport.bootstrap, which is handed a direct handle to the matching
 * private $$robo$$ method; whatever target the returned call site holds is what actually runs.
 * Per-instance data in __robo_data__ comes from a second call site built by bootstrapInit. Every
 * call site, handle or linking error is cached per class in Linkage.constructors, and the first
 * stored result is reused by every later call.
 */
package android.transition;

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

public class Transition$3 extends AnimatorListenerAdapter implements ShadowedObject {
   /**
    * Per-instance data returned by the initializing call site; transient, so Java serialization
    * skips it, and set by $$robo$init only while it is null.
    */
   public transient Object __robo_data__;
   /**
    * Owning transition whose end() the listener calls; stays null when the no-argument constructor
    * is used.
    */
   Transition this$0;

   /**
    * Direct target handed to the constructor call site; its body is empty, so construction state
    * comes from the field assignment done before the call site runs.
    */
   private void $$robo$$android_transition_Transition_3$__constructor__(Transition transition) {
   }

   /**
    * Ends the owner first, then removes this listener so that animator does not notify it again.
    */
   private final void $$robo$$android_transition_Transition_3$onAnimationEnd(Animator animation) {
      this.this$0.end();
      animation.removeListener(this);
   }

   private void __constructor__(Transition transition) {
        $$robo$$android_transition_Transition_3$__constructor__(transition);
   }

   /**
    * this$0 is assigned and $$robo$init runs before the constructor call site, so __robo_data__
    * and the owner are both set by the time the call site's target runs.
    */
   Transition$3(Transition transition) {
      super();
      this.this$0 = transition;
      $$robo$init();
      invokeConstructor(this, transition);
   }

   @Override
   public void onAnimationEnd(Animator animation) {
      // Goes through the cached call site in cell 3 rather than calling the private method, so the
      // target chosen by the bootstrap is what runs.
      invokeOnAnimationEnd(this, animation);
   }

   /**
    * Only initializes the data; this$0 stays null.
    */
   public Transition$3() {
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
    * On first use, links cell 0 by passing the bootstrap the lookup, the name "__constructor__",
    * the site type (Transition$3, Transition)void, the handle to the private constructor body and
    * 0. invokeExact needs static argument types that match that site type exactly, which is why
    * site() checks the target type.
    */
   private static void invokeConstructor(Transition$3 instance, Transition transition) {
      Linkage linked = Linkage.constructors.get(0);
      if (linked == null) {
         try {
            linked = Linkage.init(0,
                  Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(),
                        constructorHandle(), 0),
                  null);
         } catch (LinkageError error) {
            // The error is stored in cell 0, so every later construction rethrows it without
            // linking again.
            linked = Linkage.init(0, null, error);
         }
      }
      try {
         ((CallSite) linked.get()).getTarget().invokeExact(instance, transition);
      } catch (Throwable thrown) {
         // pass rethrows whatever the target threw unchanged, checked exceptions included, instead
         // of wrapping it.
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Handle to InvokeDynamicSupport.bootstrap, cached in cell 1 and shared by the constructor and
    * onAnimationEnd call sites.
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
    * (Lookup, String, MethodType, MethodHandle, int)CallSite, matching the five arguments that
    * site() forwards.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
            int.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType constructorSiteType() {
      Class<?>[] parameters = {Transition$3.class, Transition.class};
      return MethodType.methodType(void.class, parameters);
   }

   /**
    * findSpecial with Transition$3 as caller binds to this class's private method without virtual
    * dispatch; the receiver is prepended, so the handle type is (Transition$3, Transition)void,
    * the same as the constructor site type.
    */
   private static MethodHandle constructorHandle() {
      Linkage linked = Linkage.constructors.get(2);
      if (linked == null) {
         try {
            linked = Linkage.init(2,
                  MethodHandles.lookup()
                        .findSpecial(Transition$3.class, "$$robo$$android_transition_Transition_3$__constructor__",
                              constructorType(), Transition$3.class), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.init(2, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.init(2, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType constructorType() {
      Class<?>[] parameters = {Transition.class};
      return MethodType.methodType(void.class, parameters);
   }

   /**
    * Links the same way as invokeConstructor, with cell 3 for the call site and cell 4 for the
    * handle; here the site type is (Transition$3, Animator)void.
    */
   private static void invokeOnAnimationEnd(Transition$3 instance, Animator animation) {
      Linkage linked = Linkage.constructors.get(3);
      if (linked == null) {
         try {
            linked = Linkage.init(3,
                  Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onAnimationEnd", onAnimationEndSiteType(),
                        onAnimationEndHandle(), 0),
                  null);
         } catch (LinkageError error) {
            linked = Linkage.init(3, null, error);
         }
      }
      try {
         ((CallSite) linked.get()).getTarget().invokeExact(instance, animation);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType onAnimationEndSiteType() {
      Class<?>[] parameters = {Transition$3.class, Animator.class};
      return MethodType.methodType(void.class, parameters);
   }

   private static MethodHandle onAnimationEndHandle() {
      Linkage linked = Linkage.constructors.get(4);
      if (linked == null) {
         try {
            linked = Linkage.init(4,
                  MethodHandles.lookup()
                        .findSpecial(Transition$3.class, "$$robo$$android_transition_Transition_3$onAnimationEnd",
                              onAnimationEndType(), Transition$3.class), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.init(4, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.init(4, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType onAnimationEndType() {
      Class<?>[] parameters = {Animator.class};
      return MethodType.methodType(void.class, parameters);
   }

   /**
    * Builds the "initializing" call site in cell 5 from bootstrapInit, passing only lookup, name
    * and type, so no direct handle is involved.
    */
   private static Object initializeData(Transition$3 instance) {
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
         // The (Object) cast gives the call the return type Object, which invokeExact needs to
         // match the site type (Transition$3)Object.
         return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 6 holds the bootstrapInit handle, whose type (Lookup, String, MethodType)CallSite takes
    * the three arguments that initializeData passes.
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
      Class<?>[] parameters = {Transition$3.class};
      return MethodType.methodType(Object.class, parameters);
   }

   // Caches each linked call site or method handle, or the error raised while linking it.
   private static final class Linkage {
      /**
       * Seven cells: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3
       * onAnimationEnd site, 4 its handle, 5 initializing site, 6 bootstrapInit handle; a null
       * cell means not yet linked.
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
         // discards its own and returns the stored one, so all callers share one entry per cell.
         constructors.compareAndSet(cell, null, new Linkage(object, failure));
         return constructors.get(cell);
      }

      /**
       * Throws the cached error on every call, so a failed link is never retried.
       */
      Object get() {
         if (this.failure != null) {
            throw this.failure;
         }
         return this.object;
      }

      /**
       * arguments[0] is the lookup, [1] the name and [2] the site type; the bootstrap must return
       * a CallSite whose target type equals that site type.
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
            // Errors pass through unchanged, so a LinkageError raised by the bootstrap is cached
            // as is.
            throw error;
         } catch (Throwable thrown) {
            // Other throwables, including the ClassCastException and WrongMethodTypeException
            // above, become BootstrapMethodError, a LinkageError that callers catch and cache.
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap with at least two parameters, the first a Lookup; its result goes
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
       * T is inferred as RuntimeException at each call, so checked throwables leave with no throws
       * clause and no wrapping; the return type only lets callers write throw pass(...).
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }

      /**
       * For example, a NoSuchMethodException without a cause becomes a NoSuchMethodError whose
       * cause is that exception, and one whose cause is already a LinkageError returns that cause;
       * unmatched types fall back to IncompatibleClassChangeError.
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
         // Keeps the underlying cause if there is one, otherwise the reflective exception itself,
         // so its stack trace is kept.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }
   }
}
