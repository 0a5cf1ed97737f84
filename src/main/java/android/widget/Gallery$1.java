/*
 * A Runnable bound to a Gallery: its run body clears gallery.mSuppressSelectionChanged and then
 * calls gallery.selectionChanged(). Both the constructor body and run go through call sites built
 * by Robolectric's InvokeDynamicSupport.bootstrap, and each site is handed a direct handle to the
 * matching private body, so that runtime decides what actually runs. Per-instance data comes from
 * a separate initializing site, built by bootstrapInit. All call sites and handles are resolved
 * lazily and cached in seven Linkage cells. A failed resolution is cached as its error and thrown
 * again on later calls.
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

public class Gallery$1 implements Runnable, ShadowedObject {
   public transient Object __robo_data__;
   /**
    * Assigned directly in the one-argument constructor before any call site runs; the no-argument
    * constructor leaves it null, so the run body would then throw NullPointerException if the site
    * dispatches to it.
    */
   Gallery gallery;

   /**
    * The constructor body is empty; the gallery field is already set by the constructor itself.
    */
   private void $$robo$$android_widget_Gallery_1$__constructor__(Gallery gallery) {
   }

   private final void $$robo$$android_widget_Gallery_1$run() {
      // The flag is cleared before selectionChanged is called.
      this.gallery.mSuppressSelectionChanged = false;
      this.gallery.selectionChanged();
   }

   private void __constructor__(Gallery gallery) {
      $$robo$$android_widget_Gallery_1$__constructor__(gallery);
   }

   Gallery$1(Gallery gallery) {
      // The order matters: gallery is set first, then the per-instance data, and only then does
      // the constructor site run, so a target that reads either of them sees them set.
      this.gallery = gallery;
      this.$$robo$init();
      constructorSite(this, gallery);
   }

   public void run() {
      // run does nothing itself; the call site in cell 3 decides what runs.
      runSite(this);
   }

   /**
    * This constructor neither sets gallery nor goes through the constructor site.
    */
   public Gallery$1() {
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

   private static void constructorSite(Gallery$1 instance, Gallery gallery) {
      Linkage linked = Linkage.cells.get(0);
      if(linked == null) {
         try {
            // The arguments reach the bootstrap as (lookup, "__constructor__",
            // (Gallery$1,Gallery)void, the private body's handle, 0); site compares args[2] with
            // the target type it returns.
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      // invokeExact is called with the static type (Gallery$1, Gallery)void, which matches
      // constructorType exactly.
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
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // Reflective lookup errors are converted into the matching LinkageError before they
            // are cached.
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      // The trailing MethodHandle and int slots match the extra values that the constructor and
      // run sites pass after the MethodType.
      Class<?>[] ptypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
      return MethodType.methodType(CallSite.class, ptypes);
   }

   private static MethodType constructorType() {
      Class<?>[] ptypes = new Class<?>[]{Gallery$1.class, Gallery.class};
      return MethodType.methodType(void.class, ptypes);
   }

   private static MethodHandle constructorHandle() {
      Linkage linked = Linkage.cells.get(2);
      if(linked == null) {
         try {
            // findSpecial with Gallery$1 as caller binds this exact private method with no virtual
            // dispatch; the receiver is added first, so ()(Gallery)void becomes
            // (Gallery$1,Gallery)void, equal to constructorType.
            linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(Gallery$1.class, "$$robo$$android_widget_Gallery_1$__constructor__", constructorImplType(), Gallery$1.class), null);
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
      // The receiver is left out here because findSpecial adds it.
      return MethodType.methodType(void.class, ptypes);
   }

   private static void runSite(Gallery$1 instance) {
      Linkage linked = Linkage.cells.get(3);
      if(linked == null) {
         try {
            // The run site gets the same bootstrap as the constructor site and its own type and
            // handle, cached in cell 3.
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
      Class<?>[] ptypes = new Class<?>[]{Gallery$1.class};
      return MethodType.methodType(void.class, ptypes);
   }

   private static MethodHandle runHandle() {
      Linkage linked = Linkage.cells.get(4);
      if(linked == null) {
         try {
            // The handle's type becomes (Gallery$1)void once the receiver is added, the same as
            // runType.
            linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(Gallery$1.class, "$$robo$$android_widget_Gallery_1$run", runImplType(), Gallery$1.class), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(4, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType runImplType() {
      Class<?>[] ptypes = new Class<?>[0];
      return MethodType.methodType(void.class, ptypes);
   }

   private static Object initSite(Gallery$1 instance) {
      // Cell 5 holds the initializing call site, which is kept apart from the constructor and run
      // sites.
      Linkage linked = Linkage.cells.get(5);
      if(linked == null) {
         try {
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
            // bootstrapInit takes only lookup, name and type, so it uses the shorter
            // three-parameter type.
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
      Class<?>[] ptypes = new Class<?>[]{Gallery$1.class};
      return MethodType.methodType(Object.class, ptypes);
   }

   // Lazily resolved call sites and method handles, cached per cell index.
   private static final class Linkage {
      final Object value;
      final LinkageError error;
      /**
       * Cells: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3 run site, 4
       * run body handle, 5 initializing site, 6 bootstrapInit handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // Only a null cell is replaced, so a cached success or failure stays fixed for good; the
         // value read back is the one every caller shares.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if(this.error != null) {
            // A cached failure is thrown again on every use rather than retried.
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object site = bootstrap.invokeWithArguments(args);
            // A ClassCastException or WrongMethodTypeException thrown here is not an Error, so the
            // Throwable branch wraps it in BootstrapMethodError.
            if(!(site instanceof CallSite)) {
               throw new ClassCastException();
            } else if(!((CallSite)site).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return site;
            }
         } catch (Error error) {
            // Errors, including LinkageErrors raised by the bootstrap, pass through unwrapped.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            // The bootstrap must take at least two parameters with a Lookup first; otherwise it
            // fails with BootstrapMethodError.
            if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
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
         if(cause.getCause() instanceof LinkageError) {
            return (LinkageError)cause.getCause();
         } else {
            // IncompatibleClassChangeError is the default; an IllegalAccessException,
            // NoSuchMethodException or NoSuchFieldException gets its own error subtype with the
            // same message.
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

            err.initCause(cause.getCause() == null?cause:cause.getCause());
            return err;
         }
      }

      // Rethrows any throwable without the caller having to declare it.
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
         // The unchecked cast to T has no effect at run time, so a checked exception leaves
         // without being declared.
         throw (T)cause;
      }
   }
}
