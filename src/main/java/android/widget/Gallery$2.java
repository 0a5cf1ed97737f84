/*
 * A Runnable bound to a Gallery whose run body calls gallery.dispatchUnpress(). The constructor
 * body and run are both dispatched through call sites built by Robolectric's
 * InvokeDynamicSupport.bootstrap, and each site receives a direct handle to its private body.
 * Per-instance data comes from an initializing site built by bootstrapInit and is stored in
 * __robo_data__. All these sites and handles are resolved on first use and cached in seven Linkage
 * cells, failures included, so a broken link throws the same error on each later call.
 */
package android.widget;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class Gallery$2 implements Runnable, ShadowedObject {
   public transient Object __robo_data__;
   /**
    * The one-argument constructor sets this before running the per-instance setup and the
    * constructor site; it stays null under the no-argument constructor, so the run body would
    * throw NullPointerException for such an instance.
    */
   Gallery gallery;

   /**
    * The constructor body has no statements; its handle still goes to the constructor site, which
    * chooses what runs.
    */
   private void $$robo$$android_widget_Gallery_2$__constructor__(Gallery gallery) {
   }

   private final void $$robo$$android_widget_Gallery_2$run() {
      // The whole behaviour of this Runnable is this single delegation to the gallery.
      this.gallery.dispatchUnpress();
   }

   private void __constructor__(Gallery gallery) {
      $$robo$$android_widget_Gallery_2$__constructor__(gallery);
   }

   Gallery$2(Gallery gallery) {
      this.gallery = gallery;
      // The per-instance data is set up after gallery is assigned but before the constructor site,
      // so the site's target can rely on both.
      this.$$robo$init();
      constructorSite(this, gallery);
   }

   public void run() {
      // run does nothing itself; dispatch goes through the call site cached in cell 3.
      runSite(this);
   }

   public Gallery$2() {
      // This constructor skips both the gallery assignment and the constructor site.
      this.$$robo$init();
   }

   protected void $$robo$init() {
      if(this.__robo_data__ == null) {
         this.__robo_data__ = initSite(this);
      }

   }

   public Object $$robo$getData() {
      return this.__robo_data__;
   }

   private static void constructorSite(Gallery$2 instance, Gallery gallery) {
      Linkage linked = Linkage.cells.get(0);
      if(linked == null) {
         try {
            // args[2] is constructorType, (Gallery$2,Gallery)void; site throws
            // WrongMethodTypeException, wrapped as BootstrapMethodError, if the returned target
            // differs.
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      // The exact static type (Gallery$2, Gallery)void must equal the target type, or invokeExact
      // throws WrongMethodTypeException.
      try {
         ((CallSite)linked.get()).getTarget().invokeExact(instance, gallery);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if(linked == null) {
         try {
            // A lookup failure is cached in cell 1, and the error is thrown from get on each later
            // call.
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
      // The five parameters are the lookup, the name, the type, the body's handle and an int; the
      // sites in this class pass 0 for the int.
      Class<?>[] ptypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
      return MethodType.methodType(CallSite.class, ptypes);
   }

   private static MethodType constructorType() {
      Class<?>[] ptypes = new Class<?>[]{Gallery$2.class, Gallery.class};
      return MethodType.methodType(void.class, ptypes);
   }

   private static MethodHandle constructorHandle() {
      Linkage linked = Linkage.cells.get(2);
      if(linked == null) {
         try {
            // findSpecial with Gallery$2 as caller gives a non-virtual handle to the private body;
            // the leading receiver turns (Gallery)void into (Gallery$2,Gallery)void.
            linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(Gallery$2.class, "$$robo$$android_widget_Gallery_2$__constructor__", constructorImplType(), Gallery$2.class), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(2, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType constructorImplType() {
      Class<?>[] ptypes = new Class<?>[]{Gallery.class};
      return MethodType.methodType(void.class, ptypes);
   }

   private static void runSite(Gallery$2 instance) {
      Linkage linked = Linkage.cells.get(3);
      if(linked == null) {
         try {
            // Built lazily on the first run call and shared by every instance afterwards through
            // cell 3.
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runType(), runHandle(), 0), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }

      try {
         ((CallSite)linked.get()).getTarget().invokeExact(instance);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType runType() {
      Class<?>[] ptypes = new Class<?>[]{Gallery$2.class};
      return MethodType.methodType(void.class, ptypes);
   }

   private static MethodHandle runHandle() {
      Linkage linked = Linkage.cells.get(4);
      if(linked == null) {
         try {
            // With the receiver added, the handle's type is (Gallery$2)void, matching runType.
            linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(Gallery$2.class, "$$robo$$android_widget_Gallery_2$run", runImplType(), Gallery$2.class), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(4, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType runImplType() {
      // The run body takes no arguments besides the receiver, which findSpecial adds.
      Class<?>[] ptypes = new Class<?>[0];
      return MethodType.methodType(void.class, ptypes);
   }

   private static Object initSite(Gallery$2 instance) {
      Linkage linked = Linkage.cells.get(5);
      if(linked == null) {
         try {
            // The initializing site's type is (Gallery$2)Object; its result becomes __robo_data__.
            linked = Linkage.keep(5, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }

      try {
         return (Object)((CallSite)linked.get()).getTarget().invokeExact(instance);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapInitHandle() {
      Linkage linked = Linkage.cells.get(6);
      if(linked == null) {
         try {
            // bootstrapInit is looked up with the three-parameter type, not the five-parameter one
            // that bootstrap uses.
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
      Class<?>[] ptypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, ptypes);
   }

   private static MethodType initType() {
      Class<?>[] ptypes = new Class<?>[]{Gallery$2.class};
      return MethodType.methodType(Object.class, ptypes);
   }

   // Lazily resolved call sites and method handles, cached per cell index.
   private static final class Linkage {
      final Object value;
      final LinkageError error;
      /**
       * Indices: 0 and 2 for the constructor site and body, 1 for bootstrap, 3 and 4 for the run
       * site and body, 5 and 6 for initialization.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // If two threads race, the loser's Linkage is dropped and both return the first one
         // stored.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object site = bootstrap.invokeWithArguments(args);
            // A result that is not a CallSite ends as BootstrapMethodError, because
            // ClassCastException is caught by the Throwable branch.
            if(!(site instanceof CallSite)) {
               throw new ClassCastException();
            } else if(!((CallSite)site).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return site;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               // The identity handle for the class in args[2] checks and converts the bootstrap
               // result to that class before it is returned.
               return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException cause) {
         // A LinkageError wrapped inside the reflective exception is reused directly.
         if(cause.getCause() instanceof LinkageError) {
            return (LinkageError)cause.getCause();
         } else {
            IncompatibleClassChangeError err = new IncompatibleClassChangeError(cause.getMessage());
            if(cause instanceof IllegalAccessException) {
               err = new IllegalAccessError(cause.getMessage());
            }

            if(cause instanceof NoSuchMethodException) {
               err = new NoSuchMethodError(cause.getMessage());
            }

            if(cause instanceof NoSuchFieldException) {
               err = new NoSuchFieldError(cause.getMessage());
            }

            // The original cause is preserved: the inner cause if there is one, else the
            // reflective exception.
            err.initCause(cause.getCause() == null?cause:cause.getCause());
            return err;
         }
      }

      // Rethrows any throwable without the caller having to declare it.
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
         // Erasure makes this cast a no-op, so any throwable, checked ones included, escapes
         // unchanged.
         throw (T)cause;
      }
   }
}
