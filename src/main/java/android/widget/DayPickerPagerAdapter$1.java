/*
 * Wraps a day-click listener whose work is handed to Robolectric-linked call sites. The
 * constructor stores the adapter, fills __robo_data__ through the "initializing" site, then
 * invokes the "__constructor__" site. onDayClick forwards to the "onDayClick" site, which is
 * handed the private method that selects the day on the adapter and then notifies its optional
 * listener. Sites, bootstrap handles and target handles are linked once, the first time each is
 * needed, and kept in the shared Linkage.cells slots together with any linkage error.
 */
package android.widget;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class DayPickerPagerAdapter$1 implements SimpleMonthView.OnDayClickListener, ShadowedObject {
   /**
    * Starts null and is written only by $$robo$init, with the value the initializing site returns.
    */
   public transient Object __robo_data__;
   /**
    * Assigned before any site runs; the no-argument constructor leaves it null.
    */
   DayPickerPagerAdapter adapter;

   private void $$robo$$android_widget_DayPickerPagerAdapter_1$__constructor__(DayPickerPagerAdapter dayPickerPagerAdapter) {
   }

   private final void $$robo$$android_widget_DayPickerPagerAdapter_1$onDayClick(SimpleMonthView view, Calendar day) {
      // A null day is ignored, with no selection change and no callback.
      if (day != null) {
         // The selection is set before the listener is called, so the callback runs after the
         // adapter's setSelectedDay.
         this.adapter.setSelectedDay(day);
         // The day-selected listener is optional; without it, only the selection changes.
         if (this.adapter.mOnDaySelectedListener != null) {
            this.adapter.mOnDaySelectedListener.onDaySelected(this.adapter, day);
         }
      }
   }

   private void __constructor__(DayPickerPagerAdapter dayPickerPagerAdapter) {
      $$robo$$android_widget_DayPickerPagerAdapter_1$__constructor__(dayPickerPagerAdapter);
   }

   DayPickerPagerAdapter$1(DayPickerPagerAdapter dayPickerPagerAdapter) {
      this.adapter = dayPickerPagerAdapter;
      // Runs before the constructor site, so instance data exists when that site's target is
      // invoked.
      $$robo$init();
      constructorSite(this, dayPickerPagerAdapter);
   }

   @Override
   public void onDayClick(SimpleMonthView view, Calendar day) {
      // view and day are passed through unchanged; any null check happens only in the private
      // target.
      onDayClickSite(this, view, day);
   }

   public DayPickerPagerAdapter$1() {
      $$robo$init();
   }

   protected void $$robo$init() {
      // Guards against filling the data twice when both a constructor and another caller run
      // $$robo$init.
      if (__robo_data__ == null) {
         __robo_data__ = initializingSite(this);
      }
   }

   public Object $$robo$getData() {
      return __robo_data__;
   }

   // Each linked call site and handle is cached in its own cell of Linkage.cells.
   private static void constructorSite(DayPickerPagerAdapter$1 listener, DayPickerPagerAdapter dayPickerPagerAdapter) {
      // Slot 0; after the first construction, later constructions reuse the cached site or its
      // cached error.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            // The arguments (lookup, name, type, handle, 0) line up with the five parameters of
            // bootstrapType, in that order.
            linked = Linkage.keep(0, Linkage.site(bootstrap(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
         } catch (LinkageError e) {
            linked = Linkage.keep(0, null, e);
         }
      }
      // invokeExact fails unless the static types are exactly (listener, adapter) returning void,
      // which the parameter types here ensure.
      try {
         ((CallSite) linked.get()).getTarget().invokeExact(listener, dayPickerPagerAdapter);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrap() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
         } catch (ReflectiveOperationException e) {
            linked = Linkage.keep(1, null, Linkage.failure(e));
         } catch (LinkageError e) {
            linked = Linkage.keep(1, null, e);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class,
                                   String.class, MethodType.class,
                                   MethodHandle.class, int.class);
   }

   private static MethodType constructorType() {
      // The receiver type is prepended to constructorHandleType's single parameter, giving
      // (listener, adapter)void, the type Linkage.site checks against.
      return MethodType.methodType(void.class, DayPickerPagerAdapter$1.class, DayPickerPagerAdapter.class);
   }

   private static MethodHandle constructorHandle() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            // findSpecial resolves the private method for this exact class; a lookup failure is
            // stored in slot 2 as a LinkageError.
            linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(DayPickerPagerAdapter$1.class, "$$robo$$android_widget_DayPickerPagerAdapter_1$__constructor__", constructorHandleType(), DayPickerPagerAdapter$1.class), null);
         } catch (ReflectiveOperationException e) {
            linked = Linkage.keep(2, null, Linkage.failure(e));
         } catch (LinkageError e) {
            linked = Linkage.keep(2, null, e);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType constructorHandleType() {
      return MethodType.methodType(void.class, DayPickerPagerAdapter.class);
   }

   private static void onDayClickSite(DayPickerPagerAdapter$1 listener, SimpleMonthView view, Calendar day) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            // Slot 3 is checked against onDayClickType, (listener, SimpleMonthView, Calendar)void,
            // once the bootstrap returns.
            linked = Linkage.keep(3, Linkage.site(bootstrap(), MethodHandles.lookup(), "onDayClick", onDayClickType(), onDayClickHandle(), 0), null);
         } catch (LinkageError e) {
            linked = Linkage.keep(3, null, e);
         }
      }
      try {
         ((CallSite) linked.get()).getTarget().invokeExact(listener, view, day);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType onDayClickType() {
      return MethodType.methodType(void.class, DayPickerPagerAdapter$1.class, SimpleMonthView.class, Calendar.class);
   }

   private static MethodHandle onDayClickHandle() {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(DayPickerPagerAdapter$1.class, "$$robo$$android_widget_DayPickerPagerAdapter_1$onDayClick", onDayClickHandleType(), DayPickerPagerAdapter$1.class), null);
         } catch (ReflectiveOperationException e) {
            linked = Linkage.keep(4, null, Linkage.failure(e));
         } catch (LinkageError e) {
            linked = Linkage.keep(4, null, e);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType onDayClickHandleType() {
      return MethodType.methodType(void.class, SimpleMonthView.class, Calendar.class);
   }

   private static Object initializingSite(DayPickerPagerAdapter$1 listener) {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            // No target handle is supplied, so whatever the initializing site does is decided
            // entirely by bootstrapInit.
            linked = Linkage.keep(5, Linkage.site(initBootstrap(), MethodHandles.lookup(), "initializing", initializingType()), null);
         } catch (LinkageError e) {
            linked = Linkage.keep(5, null, e);
         }
      }
      try {
         return (Object) ((CallSite) linked.get()).getTarget().invokeExact(listener);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle initBootstrap() {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
         } catch (ReflectiveOperationException e) {
            linked = Linkage.keep(6, null, Linkage.failure(e));
         } catch (LinkageError e) {
            linked = Linkage.keep(6, null, e);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType initBootstrapType() {
      return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class,
                                   String.class, MethodType.class);
   }

   private static MethodType initializingType() {
      return MethodType.methodType(Object.class, DayPickerPagerAdapter$1.class);
   }

   /**
    * A cache entry that carries either a linked value or the error from linking it.
    */
   private static final class Linkage
   {
      /**
       * One slot for each of the seven lazily resolved items, indexed 0 to 6 by the callers above.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error)
      {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error)
      {
         // The compare-and-set keeps only the first entry written; the re-read makes a losing
         // thread use the winner's entry.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get()
      {
         // A cached failure is rethrown on every access, so the first linkage failure is never
         // retried.
         if (error != null)
         {
            throw error;
         }
         return value;
      }

      static Object site(MethodHandle bootstrapMethod, Object... args)
      {
         try
         {
            Object site = bootstrapMethod.invokeWithArguments(args);
            if (!(site instanceof CallSite))
            {
               throw new ClassCastException();
            }
            // args[2] is the expected MethodType passed by the caller; a site with any other
            // target type is rejected.
            if (!((CallSite) site).getTarget().type().equals(args[2]))
            {
               throw new WrongMethodTypeException();
            }
            return site;
         }
         catch (Error err)
         {
            throw err;
         }
         catch (Throwable throwable)
         {
            throw new BootstrapMethodError(throwable);
         }
      }

      static Object constant(MethodHandle bootstrapMethod, Object... args)
      {
         try
         {
            if (bootstrapMethod.type().parameterCount() < 2 ||
                bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class)
            {
               throw new BootstrapMethodError();
            }
            // identity((Class) args[2]).invoke(result) converts the bootstrap result to the
            // requested class, and throws if it does not fit.
            return MethodHandles.identity((Class<?>) args[2])
                                .invoke(bootstrapMethod.invokeWithArguments(args));
         }
         catch (Error err)
         {
            throw err;
         }
         catch (Throwable throwable)
         {
            throw new BootstrapMethodError(throwable);
         }
      }

      static LinkageError failure(ReflectiveOperationException e)
      {
         if (e.getCause() instanceof LinkageError)
         {
            return (LinkageError) e.getCause();
         }

         // The checks that follow each overwrite err, so the exception's own type picks the
         // matching error, and IncompatibleClassChangeError is the default.
         LinkageError err = new IncompatibleClassChangeError(e.getMessage());
         if (e instanceof IllegalAccessException)
         {
            err = new IllegalAccessError(e.getMessage());
         }
         if (e instanceof NoSuchMethodException)
         {
            err = new NoSuchMethodError(e.getMessage());
         }
         if (e instanceof NoSuchFieldException)
         {
            err = new NoSuchFieldError(e.getMessage());
         }
         // The cause is the original cause if there is one, otherwise the reflective exception
         // itself.
         err.initCause(e.getCause() == null ? e : e.getCause());
         return err;
      }

      /**
       * Throws its argument without wrapping it or declaring it; the RuntimeException return type
       * exists only so callers can write it after throw.
       */
      static <T extends Throwable> RuntimeException pass(Throwable exception) throws T
      {
         throw (T) exception;
      }
   }
}
