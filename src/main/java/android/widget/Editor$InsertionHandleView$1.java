/*
 * Implements a Runnable whose body calls startInsertionActionMode on the this$0 of its
 * InsertionHandleView, with the constructor and run routed through lazily linked call sites. run
 * hands control to linkRun, which on first use asks InvokeDynamicSupport for a CallSite built
 * around the private $$robo$$ run body and caches it in cell 3 of the static Linkage.cells array;
 * later runs reuse it. The constructor stores view, sets up per-instance data through
 * linkInitializing, then links and invokes the constructor site with the same view. Link failures
 * are cached per slot and rethrown on every later use.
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

public class Editor$InsertionHandleView$1 implements Runnable, ShadowedObject {
  /**
   * Per-instance data from linkInitializing, set once by $$robo$init; transient, so default Java
   * serialization skips it.
   */
  public transient Object __robo_data__;
  /**
   * The handle view that the private run body reads, so it has to be set before run is called.
   */
  Editor.InsertionHandleView view;
  private void $$robo$$android_widget_Editor_InsertionHandleView_1$__constructor__(Editor.InsertionHandleView view) {}

   /**
    * Body behind the run site; it reaches startInsertionActionMode through view.this$0 at the time
    * run executes, not when the object is built.
    */
   private final void $$robo$$android_widget_Editor_InsertionHandleView_1$run() {
      view.this$0.startInsertionActionMode();
   }

   private void __constructor__(Editor.InsertionHandleView view) {
      $$robo$$android_widget_Editor_InsertionHandleView_1$__constructor__(view);
   }

   /**
    * view is assigned before $$robo$init and the constructor site, so both already see it.
    */
   Editor$InsertionHandleView$1(Editor.InsertionHandleView view) {
      this.view = view;
      this.$$robo$init();
      linkConstructor(this, view);
   }

   @Override
   public void run() {
      linkRun(this);
   }

  /**
   * Sets up only the per-instance data; it links no constructor site and leaves view unset.
   */
  public Editor$InsertionHandleView$1() {
      this.$$robo$init();
   }

   /**
    * Stores only while the field is still null, so the first non-null result is kept.
    */
   protected void $$robo$init() {
      if (this.__robo_data__ == null) {
         this.__robo_data__ = linkInitializing(this);
      }

   }

   public Object $$robo$getData() {
      return this.__robo_data__;
   }

   /**
    * Links cell 0 on first use and invokes its target with the receiver and view; errors from
    * building the site, including ones rethrown from cells 1 and 2, end up cached in cell 0.
    */
   private static void linkConstructor(Editor$InsertionHandleView$1 self, Editor.InsertionHandleView view) {
      Editor$InsertionHandleView$1.Linkage linked = Editor$InsertionHandleView$1.Linkage.cells.get(0);
      if (linked == null) {
         try {
            // The expected site type is constructorType, (Editor$InsertionHandleView$1,
            // Editor.InsertionHandleView)void; site rejects a CallSite whose target has any other
            // type.
            linked = Editor$InsertionHandleView$1.Linkage.keep(0, Editor$InsertionHandleView$1.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
         } catch (LinkageError error) {
            linked = Editor$InsertionHandleView$1.Linkage.keep(0, null, error);
         }
      }

      try {
         ((CallSite)linked.get()).getTarget().invokeExact(self, view);
      } catch (Throwable thrown) {
         throw Editor$InsertionHandleView$1.Linkage.<RuntimeException>pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      Editor$InsertionHandleView$1.Linkage linked = Editor$InsertionHandleView$1.Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Editor$InsertionHandleView$1.Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Editor$InsertionHandleView$1.Linkage.keep(1, null, Editor$InsertionHandleView$1.Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Editor$InsertionHandleView$1.Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType constructorType() {
      Class<?>[] parameters = new Class<?>[]{Editor$InsertionHandleView$1.class, Editor.InsertionHandleView.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   private static MethodHandle constructorHandle() {
      Editor$InsertionHandleView$1.Linkage linked = Editor$InsertionHandleView$1.Linkage.cells.get(2);
      if (linked == null) {
         try {
            // findSpecial adds the receiver as first parameter: constructorArgType
            // (Editor.InsertionHandleView)void becomes (Editor$InsertionHandleView$1,
            // Editor.InsertionHandleView)void, equal to the site type.
            linked = Editor$InsertionHandleView$1.Linkage.keep(2, MethodHandles.lookup().findSpecial(Editor$InsertionHandleView$1.class, "$$robo$$android_widget_Editor_InsertionHandleView_1$__constructor__", constructorArgType(), Editor$InsertionHandleView$1.class), null);
         } catch (ReflectiveOperationException error) {
            linked = Editor$InsertionHandleView$1.Linkage.keep(2, null, Editor$InsertionHandleView$1.Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Editor$InsertionHandleView$1.Linkage.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType constructorArgType() {
      Class<?>[] parameters = new Class<?>[]{Editor.InsertionHandleView.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * Cell 3 holds the run site, built from the shared bootstrap handle in cell 1 and the run body
    * handle in cell 4.
    */
   private static void linkRun(Editor$InsertionHandleView$1 self) {
      Editor$InsertionHandleView$1.Linkage linked = Editor$InsertionHandleView$1.Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Editor$InsertionHandleView$1.Linkage.keep(3, Editor$InsertionHandleView$1.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "run", runSiteType(), runHandle(), 0), null);
         } catch (LinkageError error) {
            linked = Editor$InsertionHandleView$1.Linkage.keep(3, null, error);
         }
      }

      // invokeExact must see exactly (Editor$InsertionHandleView$1)void, matching runSiteType.
      try {
         ((CallSite)linked.get()).getTarget().invokeExact(self);
      } catch (Throwable thrown) {
         // Throwables from the run target, checked ones too, leave unchanged through pass.
         throw Editor$InsertionHandleView$1.Linkage.<RuntimeException>pass(thrown);
      }
   }

   private static MethodType runSiteType() {
      Class<?>[] parameters = new Class<?>[]{Editor$InsertionHandleView$1.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   private static MethodHandle runHandle() {
      Editor$InsertionHandleView$1.Linkage linked = Editor$InsertionHandleView$1.Linkage.cells.get(4);
      if (linked == null) {
         try {
            // runType ()void plus the receiver that findSpecial adds gives
            // (Editor$InsertionHandleView$1)void, equal to runSiteType.
            linked = Editor$InsertionHandleView$1.Linkage.keep(4, MethodHandles.lookup().findSpecial(Editor$InsertionHandleView$1.class, "$$robo$$android_widget_Editor_InsertionHandleView_1$run", runType(), Editor$InsertionHandleView$1.class), null);
         } catch (ReflectiveOperationException error) {
            linked = Editor$InsertionHandleView$1.Linkage.keep(4, null, Editor$InsertionHandleView$1.Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Editor$InsertionHandleView$1.Linkage.keep(4, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType runType() {
      Class<?>[] parameters = new Class<?>[0];
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * Uses its own bootstrapInit handle in cell 6 and passes no target handle; the (Object) cast
    * below keeps the invokeExact type equal to initializingType.
    */
   private static Object linkInitializing(Editor$InsertionHandleView$1 self) {
      Editor$InsertionHandleView$1.Linkage linked = Editor$InsertionHandleView$1.Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Editor$InsertionHandleView$1.Linkage.keep(5, Editor$InsertionHandleView$1.Linkage.site(initializingBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
         } catch (LinkageError error) {
            linked = Editor$InsertionHandleView$1.Linkage.keep(5, null, error);
         }
      }

      try {
         return (Object)((CallSite)linked.get()).getTarget().invokeExact(self);
      } catch (Throwable thrown) {
         throw Editor$InsertionHandleView$1.Linkage.<RuntimeException>pass(thrown);
      }
   }

   private static MethodHandle initializingBootstrapHandle() {
      Editor$InsertionHandleView$1.Linkage linked = Editor$InsertionHandleView$1.Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Editor$InsertionHandleView$1.Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Editor$InsertionHandleView$1.Linkage.keep(6, null, Editor$InsertionHandleView$1.Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Editor$InsertionHandleView$1.Linkage.keep(6, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapInitType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType initializingType() {
      Class<?>[] parameters = new Class<?>[]{Editor$InsertionHandleView$1.class};
      return MethodType.methodType(Object.class, parameters);
   }

   // Caches each linked call site or handle, or the error hit while linking it, once per cell.
   private static final class Linkage {
      /**
       * Seven slots, indices 0 to 6, each empty until its first link attempt.
       */
      static final AtomicReferenceArray<Editor$InsertionHandleView$1.Linkage> cells = new AtomicReferenceArray<>(7);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Editor$InsertionHandleView$1.Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps the first entry stored in a slot; a thread that loses the race
         // returns the winner's entry.
         cells.compareAndSet(cell, null, new Editor$InsertionHandleView$1.Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * A stored error is rethrown on every call, so a failed slot never relinks.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * args[2] is the expected MethodType; a result that is not a CallSite, or whose target type
       * differs, fails and is wrapped in BootstrapMethodError, while Errors from the bootstrap
       * pass straight through.
       */
      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object made = bootstrap.invokeWithArguments(args);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(args[2])) {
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

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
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

      /**
       * Returns a LinkageError already wrapped by the exception if there is one; otherwise maps
       * IllegalAccessException, NoSuchMethodException and NoSuchFieldException to their Error
       * counterparts, falls back to IncompatibleClassChangeError, and keeps the underlying cause.
       */
      static LinkageError failure(ReflectiveOperationException cause) {
         if (cause.getCause() instanceof LinkageError) {
            return (LinkageError)cause.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
               error = new IllegalAccessError(cause.getMessage());
            }

            if (cause instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(cause.getMessage());
            }

            if (cause instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(cause.getMessage());
            }

            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
         }
      }

      // Rethrows any throwable without the compiler requiring it to be declared.
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
         // The cast to T is unchecked, so the throwable passes through as is, whatever its type.
         throw (T) t;
      }
   }
}
