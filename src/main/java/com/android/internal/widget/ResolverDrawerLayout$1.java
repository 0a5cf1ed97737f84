/*
 * Listens for touch-mode changes on a ResolverDrawerLayout: when the view tree leaves touch mode
 * while the layout has focus and its focused child is clipped, the layout is scrolled with
 * smoothScrollTo(0, 0.0F). The constructor and onTouchModeChanged do not run their logic directly.
 * Each goes through a static link method that builds a CallSite once, from a Robolectric
 * InvokeDynamicSupport bootstrap and a handle to the private $$robo$$ body, and then invokes that
 * site's target. Every handle, site or LinkageError is cached in one slot of the shared
 * Linkage$.cells array, so a failed lookup is rethrown on each later call. $$robo$init fills
 * __robo_data__ through a separate bootstrapInit site.
 */
package com.android.internal.widget;

import android.view.ViewTreeObserver;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ResolverDrawerLayout$1 implements ViewTreeObserver.OnTouchModeChangeListener, ShadowedObject {
      /**
       * Empty body: the only state, this$0, is already set by the constructor before this is
       * linked.
       */
      private void $$robo$$com_android_internal_widget_ResolverDrawerLayout_1$__constructor__(ResolverDrawerLayout layout) {

      }

      private final void $$robo$$com_android_internal_widget_ResolverDrawerLayout_1$onTouchModeChanged(boolean isInTouchMode) {
         // The checks short-circuit left to right, so getFocusedChild is only asked for after
         // hasFocus returns true; all three must hold for the scroll.
         if(!isInTouchMode && this.this$0.hasFocus() && this.this$0.isDescendantClipped(this.this$0.getFocusedChild())) {
            this.this$0.smoothScrollTo(0, 0.0F);
         }

      }

   /**
    * Passes the same layout straight to the $$robo$$ constructor body.
    */
   private void __constructor__(ResolverDrawerLayout layout) {
      $$robo$$com_android_internal_widget_ResolverDrawerLayout_1$__constructor__(layout);
   }

   /**
    * The layout this listener acts on; only the one-argument constructor assigns it.
    */
   ResolverDrawerLayout this$0;

   /**
    * this$0 is assigned before init and linking, so the linked body already sees the layout.
    */
   ResolverDrawerLayout$1(ResolverDrawerLayout layout) {
      this.this$0 = layout;
      $$robo$init();
      linkConstructor(this, layout);
   }

   /**
    * Dispatches through cached slot 3 rather than calling the private body itself.
    */
   public void onTouchModeChanged(boolean isInTouchMode) {
      linkTouchModeChanged(this, isInTouchMode);
   }

   public transient Object __robo_data__;

   /**
    * Leaves this$0 null; only the per-instance data is set up.
    */
   public ResolverDrawerLayout$1() {
      $$robo$init();
   }

   protected void $$robo$init() {
   // The null check makes repeated calls keep the first data object.
   if (__robo_data__ == null) {
        __robo_data__ = linkInit(this);
    }
   }

   public Object $$robo$getData() {
    return __robo_data__;
   }

   /**
    * Slot 0 holds the constructor CallSite; a LinkageError hit while building it is stored instead
    * and thrown by get() on this and every later call.
    */
   private static void linkConstructor(ResolverDrawerLayout$1 listener, ResolverDrawerLayout layout) {
      Linkage$ linkage = Linkage$.cells.get(0);
      if (linkage == null)
         try {
            // The five arguments match bootstrapType; site() checks the target type against the
            // third, constructorType().
            linkage = Linkage$.keep(0, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), Integer.valueOf(0)), null);
         } catch (LinkageError error) {
            linkage = Linkage$.keep(0, null, error);
         }
      try {
         ((CallSite) linkage.get()).getTarget().invokeExact(listener, layout);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   /**
    * Slot 1 caches the bootstrap handle shared by both link methods.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage$ linkage = Linkage$.cells.get(1);
      if (linkage == null)
         try {
            linkage = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
         } catch (ReflectiveOperationException exception) {
            // Reflection failures are turned into the matching LinkageError before caching.
            linkage = Linkage$.keep(1, null, Linkage$.failure(exception));
         } catch (LinkageError error) {
            linkage = Linkage$.keep(1, null, error);
         }
      return (MethodHandle) linkage.get();
   }

   private static MethodType bootstrapType() {
      Class parameters[] = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType constructorType() {
      Class parameters[] = new Class[]{ResolverDrawerLayout$1.class, ResolverDrawerLayout.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * findSpecial puts the receiver first, so a handle found with type (ResolverDrawerLayout)void
    * has type (ResolverDrawerLayout$1, ResolverDrawerLayout)void, equal to constructorType().
    */
   private static MethodHandle constructorHandle() {
      Linkage$ linkage = Linkage$.cells.get(2);
      if (linkage == null)
         try {
            linkage = Linkage$.keep(2, MethodHandles.lookup().findSpecial(ResolverDrawerLayout$1.class, "$$robo$$com_android_internal_widget_ResolverDrawerLayout_1$__constructor__", constructorHandleType(), ResolverDrawerLayout$1.class), null);
         } catch (ReflectiveOperationException exception) {
            linkage = Linkage$.keep(2, null, Linkage$.failure(exception));
         } catch (LinkageError error) {
            linkage = Linkage$.keep(2, null, error);
         }
      return (MethodHandle) linkage.get();
   }

   private static MethodType constructorHandleType() {
      Class parameters[] = new Class[]{ResolverDrawerLayout.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * Same pattern as linkConstructor, using slots 3 and 4 and the boolean signature.
    */
   private static void linkTouchModeChanged(ResolverDrawerLayout$1 listener, boolean isInTouchMode) {
      Linkage$ linkage = Linkage$.cells.get(3);
      if (linkage == null)
         try {
            linkage = Linkage$.keep(3, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "onTouchModeChanged", touchModeChangedType(), touchModeChangedHandle(), Integer.valueOf(0)), null);
         } catch (LinkageError error) {
            linkage = Linkage$.keep(3, null, error);
         }
      try {
         ((CallSite) linkage.get()).getTarget().invokeExact(listener, isInTouchMode);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   private static MethodType touchModeChangedType() {
      Class parameters[] = new Class[]{ResolverDrawerLayout$1.class, Boolean.TYPE};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   private static MethodHandle touchModeChangedHandle() {
      Linkage$ linkage = Linkage$.cells.get(4);
      if (linkage == null)
         try {
            linkage = Linkage$.keep(4, MethodHandles.lookup().findSpecial(ResolverDrawerLayout$1.class, "$$robo$$com_android_internal_widget_ResolverDrawerLayout_1$onTouchModeChanged", touchModeType(), ResolverDrawerLayout$1.class), null);
         } catch (ReflectiveOperationException exception) {
            linkage = Linkage$.keep(4, null, Linkage$.failure(exception));
         } catch (LinkageError error) {
            linkage = Linkage$.keep(4, null, error);
         }
      return (MethodHandle) linkage.get();
   }

   private static MethodType touchModeType() {
      Class parameters[] = new Class[]{Boolean.TYPE};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * Slot 5 holds the init site; bootstrapInit takes only lookup, name and type, with no target
    * handle.
    */
   private static Object linkInit(ResolverDrawerLayout$1 listener) {
      Linkage$ linkage = Linkage$.cells.get(5);
      if (linkage == null)
         try {
            linkage = Linkage$.keep(5, Linkage$.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
         } catch (LinkageError error) {
            linkage = Linkage$.keep(5, null, error);
         }
      try {
         // The (Object) cast keeps the call's type at (ResolverDrawerLayout$1)Object, which
         // invokeExact requires to match initType().
         return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(listener);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }
   }

   private static MethodHandle initBootstrapHandle() {
      Linkage$ linkage = Linkage$.cells.get(6);
      if (linkage == null)
         try {
            linkage = Linkage$.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
         } catch (ReflectiveOperationException exception) {
            linkage = Linkage$.keep(6, null, Linkage$.failure(exception));
         } catch (LinkageError error) {
            linkage = Linkage$.keep(6, null, error);
         }
      return (MethodHandle) linkage.get();
   }

   private static MethodType initBootstrapType() {
      Class parameters[] = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType initType() {
      Class parameters[] = new Class[]{ResolverDrawerLayout$1.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Holds either a linked value or the LinkageError raised while producing it, in one of seven
    * slots indexed 0 to 6.
    */
   private static final class Linkage$ {

      static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
      final Object value;
      final LinkageError error;

      Linkage$(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage$ keep(int cell, Object value, LinkageError error) {
         // Only the first entry stored in a slot is kept; if two threads race, both get back the
         // winner's entry, not necessarily their own.
         cells.compareAndSet(cell, null, new Linkage$(value, error));
         return cells.get(cell);
      }

      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * arguments[2] is the requested MethodType, so a site whose target differs is rejected with
       * WrongMethodTypeException.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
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
            // The bootstrap must take at least two parameters with a Lookup first; otherwise
            // BootstrapMethodError is thrown.
            if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               // Here arguments[2] is a Class; passing the bootstrap result through identity of
               // that class checks and converts it to that type.
               MethodHandle identity = MethodHandles.identity((Class)arguments[2]);
               return identity.invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is reused as it is. Otherwise the default is
         // IncompatibleClassChangeError, replaced for the three specific exception kinds; a
         // NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
         // exception.
         if(thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         }
         LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
         if(thrown instanceof IllegalAccessException) {
            error = new IllegalAccessError(thrown.getMessage());
         }

         if(thrown instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(thrown.getMessage());
         }

         if(thrown instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(thrown.getMessage());
         }

         error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
         return error;
      }

      // Rethrows any throwable without declaring it.
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // It never returns; the RuntimeException return type lets callers write throw pass(x), so
         // the compiler treats the path as ended.
         throw (T) thrown;
      }
   }
}
