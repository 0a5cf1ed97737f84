/*
 * Routes a content observer's construction and change notifications through call sites that
 * Robolectric's InvokeDynamicSupport links at run time. The constructor stores the ReceiverInfo,
 * fills __robo_data__ through the "initializing" site, then invokes the "__constructor__" site,
 * which is handed the empty private constructor method as its target handle. onChange goes through
 * the "onChange" site, which is handed the private method that calls receiverInfo.updateAll().
 * Each site, bootstrap handle and target handle is resolved lazily and cached in a slot of the
 * static Linkage.cells array. A failure is cached as well, so later calls rethrow the same error.
 */
package android.widget;

import android.database.ContentObserver;
import android.os.Handler;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class DateTimeView$ReceiverInfo$2 extends ContentObserver implements ShadowedObject {
   /**
    * Per-instance data returned by the initializing site; it stays null until $$robo$init runs.
    */
   public transient Object __robo_data__;
   /**
    * Set by the two-argument constructor before any site is invoked, so the onChange target finds
    * it already assigned.
    */
   DateTimeView.ReceiverInfo receiverInfo;

   private void $$robo$$android_widget_DateTimeView_ReceiverInfo_2$__constructor__(DateTimeView.ReceiverInfo receiverInfo, Handler handler) {
   }

   /**
    * Target handle for the onChange site; selfChange is not used, and every notification triggers
    * a full updateAll().
    */
   private final void $$robo$$android_widget_DateTimeView_ReceiverInfo_2$onChange(boolean selfChange) {
      this.receiverInfo.updateAll();
   }

   private void __constructor__(DateTimeView.ReceiverInfo receiverInfo, Handler handler) {
      $$robo$$android_widget_DateTimeView_ReceiverInfo_2$__constructor__(receiverInfo, handler);
   }

   DateTimeView$ReceiverInfo$2(DateTimeView.ReceiverInfo receiverInfo, Handler handler) {
      // ContentObserver needs the handler up front, so super(handler) comes before anything else.
      super(handler);
      this.receiverInfo = receiverInfo;
      // Data is filled before the constructor site runs, so __robo_data__ is already set when that
      // site's target is invoked.
      $$robo$init();
      constructorSite(this, receiverInfo, handler);
   }

   @Override
   public void onChange(boolean selfChange) {
      // selfChange is forwarded unchanged through the linked site rather than handled here.
      onChangeSite(this, selfChange);
   }

   /**
    * Leaves receiverInfo null, so if the onChange site reaches the private target, updateAll() is
    * called on null and throws NullPointerException.
    */
   public DateTimeView$ReceiverInfo$2() {
      $$robo$init();
   }

   @Override
   protected void $$robo$init() {
      // The null check makes repeated calls keep the first value; the site runs again only if it
      // returned null.
      if (__robo_data__ == null) {
         __robo_data__ = initializingSite(this);
      }
   }

   @Override
   public Object $$robo$getData() {
      return __robo_data__;
   }

   // Each linked call site and handle is cached in its own cell of Linkage.cells.
   private static void constructorSite(DateTimeView$ReceiverInfo$2 observer, DateTimeView.ReceiverInfo receiverInfo, Handler handler) {
      // Slot 0 caches the linked constructor site, so bootstrapping happens on the first
      // construction only.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            // The varargs become (lookup, "__constructor__", constructorType, handle, 0), which
            // matches the five parameters of bootstrapType. Linkage.site then requires the site's
            // target type to equal constructorType.
            linked = Linkage.keep(0, Linkage.site(bootstrap(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
         } catch (LinkageError e) {
            // The error is cached, so every later construction rethrows it without retrying the
            // link.
            linked = Linkage.keep(0, null, e);
         }
      }
      // invokeExact needs the exact static types (observer, ReceiverInfo, Handler) with a void
      // return; pass rethrows any throwable as is, without wrapping it.
      try {
         ((CallSite) linked.get()).getTarget().invokeExact(observer, receiverInfo, handler);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrap() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            // If the lookup fails, slot 1 keeps the error, and both bootstrap users rethrow it
            // through get().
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
      // Has one more leading parameter than constructorHandleType, because a findSpecial handle
      // takes the receiver first.
      return MethodType.methodType(void.class, DateTimeView$ReceiverInfo$2.class, DateTimeView.ReceiverInfo.class, Handler.class);
   }

   private static MethodHandle constructorHandle() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            // findSpecial with this class as the special caller binds the private method directly,
            // with no virtual dispatch.
            linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(DateTimeView$ReceiverInfo$2.class, "$$robo$$android_widget_DateTimeView_ReceiverInfo_2$__constructor__", constructorHandleType(), DateTimeView$ReceiverInfo$2.class), null);
         } catch (ReflectiveOperationException e) {
            linked = Linkage.keep(2, null, Linkage.failure(e));
         } catch (LinkageError e) {
            linked = Linkage.keep(2, null, e);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType constructorHandleType() {
      return MethodType.methodType(void.class, DateTimeView.ReceiverInfo.class, Handler.class);
   }

   private static void onChangeSite(DateTimeView$ReceiverInfo$2 observer, boolean selfChange) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrap(), MethodHandles.lookup(), "onChange", onChangeType(), onChangeHandle(), 0), null);
         } catch (LinkageError e) {
            linked = Linkage.keep(3, null, e);
         }
      }
      try {
         ((CallSite) linked.get()).getTarget().invokeExact(observer, selfChange);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType onChangeType() {
      return MethodType.methodType(void.class, DateTimeView$ReceiverInfo$2.class, boolean.class);
   }

   private static MethodHandle onChangeHandle() {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            // Same pattern as the constructor handle, but for the method that calls updateAll(),
            // cached in slot 4.
            linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(DateTimeView$ReceiverInfo$2.class, "$$robo$$android_widget_DateTimeView_ReceiverInfo_2$onChange", onChangeHandleType(), DateTimeView$ReceiverInfo$2.class), null);
         } catch (ReflectiveOperationException e) {
            linked = Linkage.keep(4, null, Linkage.failure(e));
         } catch (LinkageError e) {
            linked = Linkage.keep(4, null, e);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType onChangeHandleType() {
      return MethodType.methodType(void.class, boolean.class);
   }

   private static Object initializingSite(DateTimeView$ReceiverInfo$2 observer) {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            // The init bootstrap takes only (lookup, name, type), so no target handle or int is
            // passed here.
            linked = Linkage.keep(5, Linkage.site(initBootstrap(), MethodHandles.lookup(), "initializing", initializingType()), null);
         } catch (LinkageError e) {
            linked = Linkage.keep(5, null, e);
         }
      }
      try {
         return (Object) ((CallSite) linked.get()).getTarget().invokeExact(observer);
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
      return MethodType.methodType(Object.class, DateTimeView$ReceiverInfo$2.class);
   }

   /**
    * Holds either a resolved value or the LinkageError from trying to resolve it; get() returns
    * the first or throws the second.
    */
   private static final class Linkage
   {
      /**
       * Seven slots: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 onChange site, 4
       * onChange handle, 5 initializing site, 6 init bootstrap.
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
         // If two threads race, the first stored entry wins, and both return that entry even when
         // this thread built a different one.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get()
      {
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
            // The bootstrap must return a CallSite whose target type equals args[2]. For example,
            // the onChange site must have type (observer, boolean)void, or a
            // WrongMethodTypeException is thrown.
            Object site = bootstrapMethod.invokeWithArguments(args);
            if (!(site instanceof CallSite))
            {
               throw new ClassCastException();
            }
            if (!((CallSite) site).getTarget().type().equals(args[2]))
            {
               throw new WrongMethodTypeException();
            }
            return site;
         }
         catch (Error err)
         {
            // Errors such as ClassCastException's neighbours BootstrapMethodError or LinkageError
            // pass through unchanged; any other throwable is wrapped in BootstrapMethodError.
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
            // The bootstrap must take at least two parameters, with a Lookup first. Its result
            // goes through identity(args[2]), which casts it to that class, or unboxes it for a
            // primitive.
            if (bootstrapMethod.type().parameterCount() < 2 ||
                bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class)
            {
               throw new BootstrapMethodError();
            }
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
         // An existing LinkageError cause is returned as it is. Otherwise, for example, a
         // NoSuchMethodException with message m becomes a NoSuchMethodError with message m and
         // that exception as its cause. Other types fall back to IncompatibleClassChangeError.
         if (e.getCause() instanceof LinkageError)
         {
            return (LinkageError) e.getCause();
         }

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
         err.initCause(e.getCause() == null ? e : e.getCause());
         return err;
      }

      /**
       * T is inferred as RuntimeException, so a checked throwable escapes undeclared; the method
       * never returns, and callers write "throw pass(t)" only to end the block.
       */
      static <T extends Throwable> RuntimeException pass(Throwable exception) throws T
      {
         throw (T) exception;
      }
   }
}
