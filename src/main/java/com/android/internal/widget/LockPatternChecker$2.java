/*
 * Runs a lock pattern check as an AsyncTask and reports the result, with any throttle timeout, to
 * a callback. doInBackground asks the stored LockPatternUtils to check the stored pattern for the
 * stored user. A throttling exception becomes a false result, and its timeout is kept in
 * mThrottleTimeout, which onPostExecute passes on with the result. The constructor and both task
 * callbacks do not run their bodies directly: each goes through a call site built by an
 * InvokeDynamicSupport bootstrap method, which is handed a handle to the matching private $$robo$$
 * method. Resolved call sites and handles, or the error met while resolving them, are cached in
 * the nine shared slots of Linkage.cells, filled on first use.
 */
package com.android.internal.widget;

import android.os.AsyncTask;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
   value = "This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it"
)
public class LockPatternChecker$2 extends AsyncTask<Void, Void, Boolean> implements ShadowedObject {
   /**
    * Per-instance data returned by $$robo$initializeData; $$robo$init sets it at most once.
    */
   public transient Object __robo_data__;
   /**
    * Stays at its default 0 unless the check is throttled, so an unthrottled result is always
    * reported with timeout 0.
    */
   private int mThrottleTimeout;
   LockPatternUtils val$utils;
   List val$pattern;
   int val$userId;
   LockPatternChecker.OnCheckCallback val$callback;

   private void $$robo$$com_android_internal_widget_LockPatternChecker_2$__constructor__(LockPatternUtils utils, List pattern, int userId, LockPatternChecker.OnCheckCallback callback) {
   }

   private final Boolean $$robo$$com_android_internal_widget_LockPatternChecker_2$doInBackground(Void... args) {
      try {
         // The result of checkPattern is returned as is; only the throttling exception is caught
         // here, so any other exception propagates out of the task.
         return this.val$utils.checkPattern(this.val$pattern, this.val$userId);
      } catch (LockPatternUtils.RequestThrottledException ex) {
         // For example, a throttle of 30000 ms makes the task return false and later report
         // (false, 30000) to the callback.
         this.mThrottleTimeout = ex.getTimeoutMs();
         return false;
      }
   }

   private final void $$robo$$com_android_internal_widget_LockPatternChecker_2$onPostExecute(Boolean result) {
      // Reads mThrottleTimeout, which is written only in doInBackground, so this relies on
      // AsyncTask running onPostExecute after doInBackground finishes.
      this.val$callback.onChecked(result, this.mThrottleTimeout);
   }

   private void __constructor__(LockPatternUtils utils, List pattern, int userId, LockPatternChecker.OnCheckCallback callback) {
      this.$$robo$$com_android_internal_widget_LockPatternChecker_2$__constructor__(utils, pattern, userId, callback);
   }

   LockPatternChecker$2(LockPatternUtils utils, List pattern, int userId, LockPatternChecker.OnCheckCallback callback) {
      // The captured values are stored before $$robo$init and the constructor call site run, so
      // any target reached through that call site already sees them.
      this.val$utils = utils;
      this.val$pattern = pattern;
      this.val$userId = userId;
      this.val$callback = callback;
      this.$$robo$init();
      $$robo$$__constructor__(this, utils, pattern, userId, callback);
   }

   @Override
   protected Boolean doInBackground(Void... args) {
      return $$robo$$doInBackground(this, args);
   }

   @Override
   protected void onPostExecute(Boolean result) {
      $$robo$$onPostExecute(this, result);
   }

   /**
    * Only sets up the per-instance data; the captured fields keep their defaults of null and 0.
    */
   public LockPatternChecker$2() {
      this.$$robo$init();
   }

   @Override
   protected void $$robo$init() {
      // Both constructors call this, and the null check keeps the data from being created twice
      // for one instance.
      if (this.__robo_data__ == null) {
         this.__robo_data__ = $$robo$initializeData(this);
      }

   }

   @Override
   public Object $$robo$getData() {
      return this.__robo_data__;
   }

   private static void $$robo$$__constructor__(LockPatternChecker$2 instance, LockPatternUtils utils, List pattern, int userId, LockPatternChecker.OnCheckCallback callback) {
      // Slot 0 is resolved lazily. A LinkageError is cached as well, so every later construction
      // rethrows the same error instead of retrying.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               0, Linkage.site(getMyBootstrapHandle(), MethodHandles.lookup(), "__constructor__", getShadowedInitType(), getShadowedInitHandle(), 0), null
            );
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      // invokeExact needs the call site's target type to equal getShadowedInitType exactly, which
      // Linkage.site checks when the site is built.
      try {
         ((CallSite)linked.get()).getTarget().invokeExact(instance, utils, pattern, userId, callback);
      } catch (Throwable thrown) {
         // pass rethrows whatever the target threw, checked or not, without wrapping it; the throw
         // keyword only satisfies the compiler, since pass never returns.
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle getMyBootstrapHandle() {
      // Slot 1 holds the one bootstrap handle shared by the constructor, doInBackground and
      // onPostExecute call sites.
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            MethodType methodType = getBootstrapType();
            String bootstrapMethodName = getBootstrapMethodName();
            // The static method must have exactly the getBootstrapType shape, (Lookup, String,
            // MethodType, MethodHandle, int) returning CallSite, or findStatic fails.
            MethodHandle handle = lookup.findStatic(InvokeDynamicSupport.class, bootstrapMethodName, methodType);
            linked = Linkage.keep(1, handle, null);
         } catch (ReflectiveOperationException error) {
            // Reflective failures are turned into a LinkageError by failure, so that every failure
            // is cached and rethrown the same way.
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static String getBootstrapMethodName() {
      return "bootstrap";
   }

   private static MethodType getBootstrapType() {
      return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE});
   }

   private static MethodType getShadowedInitType() {
      // Unlike getShadowedInitTargetType, this type takes the instance as its first parameter,
      // because the handle from findSpecial gains the receiver as a leading argument.
      return MethodType.methodType(void.class, new Class[]{LockPatternChecker$2.class, LockPatternUtils.class, List.class, Integer.TYPE, LockPatternChecker.OnCheckCallback.class});
   }

   private static MethodHandle getShadowedInitHandle() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            // findSpecial with this class as the caller binds the private method without virtual
            // dispatch; its type is the receiver followed by getShadowedInitTargetType's
            // parameters.
            linked = Linkage.keep(
               2,
               MethodHandles.lookup()
                  .findSpecial(
                     LockPatternChecker$2.class,
                     "$$robo$$com_android_internal_widget_LockPatternChecker_2$__constructor__",
                     getShadowedInitTargetType(),
                     LockPatternChecker$2.class
                  ),
               null
            );
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(2, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType getShadowedInitTargetType() {
      return MethodType.methodType(void.class, new Class[]{LockPatternUtils.class, List.class, Integer.TYPE, LockPatternChecker.OnCheckCallback.class});
   }

   private static Boolean $$robo$$doInBackground(LockPatternChecker$2 instance, Void... args) {
      // Same lazy resolve-and-cache pattern as the constructor path, using slot 3 for the call
      // site and slot 4 for its default handle.
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               3, Linkage.site(getMyBootstrapHandle(), MethodHandles.lookup(), "doInBackground", getMyInitType(), getMyInitHandle(), 0), null
            );
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }

      try {
         // The Boolean cast sets the return type invokeExact matches against, so the call type is
         // (LockPatternChecker$2, Void[]) returning Boolean, equal to getMyInitType.
         return (Boolean)((CallSite)linked.get()).getTarget().invokeExact(instance, args);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType getMyInitType() {
      return MethodType.methodType(Boolean.class, new Class[]{LockPatternChecker$2.class, Void[].class});
   }

   private static MethodHandle getMyInitHandle() {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               4,
               MethodHandles.lookup()
                  .findSpecial(
                     LockPatternChecker$2.class,
                     "$$robo$$com_android_internal_widget_LockPatternChecker_2$doInBackground",
                     getMyInitTargetType(),
                     LockPatternChecker$2.class
                  ),
               null
            );
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(4, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType getMyInitTargetType() {
      return MethodType.methodType(Boolean.class, new Class[]{Void[].class});
   }

   private static void $$robo$$onPostExecute(LockPatternChecker$2 instance, Boolean result) {
      // Slots 5 and 6 hold this call site and its handle; the call type is (LockPatternChecker$2,
      // Boolean) returning void, as in getMyInitType2.
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               5, Linkage.site(getMyBootstrapHandle(), MethodHandles.lookup(), "onPostExecute", getMyInitType2(), getMyInitHandle2(), 0), null
            );
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }

      try {
         ((CallSite)linked.get()).getTarget().invokeExact(instance, result);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType getMyInitType2() {
      return MethodType.methodType(void.class, new Class[]{LockPatternChecker$2.class, Boolean.class});
   }

   private static MethodHandle getMyInitHandle2() {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               6,
               MethodHandles.lookup()
                  .findSpecial(
                     LockPatternChecker$2.class,
                     "$$robo$$com_android_internal_widget_LockPatternChecker_2$onPostExecute",
                     getMyInitTargetType2(),
                     LockPatternChecker$2.class
                  ),
               null
            );
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(6, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType getMyInitTargetType2() {
      return MethodType.methodType(void.class, new Class[]{Boolean.class});
   }

   private static Object $$robo$initializeData(LockPatternChecker$2 instance) {
      // Slot 7 uses a second bootstrap, bootstrapInit, which is given only the lookup, name and
      // type, with no default handle.
      Linkage linked = Linkage.cells.get(7);
      if (linked == null) {
         try {
            linked = Linkage.keep(
               7, Linkage.site(getInitBootstrapHandle(), MethodHandles.lookup(), "initializing", getInitInitType()), null
            );
         } catch (LinkageError error) {
            linked = Linkage.keep(7, null, error);
         }
      }

      try {
         // The Object cast makes the invokeExact call type (LockPatternChecker$2) returning
         // Object, equal to getInitInitType.
         return (Object)((CallSite)linked.get()).getTarget().invokeExact(instance);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle getInitBootstrapHandle() {
      Linkage linked = Linkage.cells.get(8);
      if (linked == null) {
         try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            MethodType methodType = getInitBootstrapType();
            String bootstrapMethodName = getInitBootstrapMethodName();
            MethodHandle handle = lookup.findStatic(InvokeDynamicSupport.class, bootstrapMethodName, methodType);
            linked = Linkage.keep(8, handle, null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(8, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(8, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static String getInitBootstrapMethodName() {
      return "bootstrapInit";
   }

   private static MethodType getInitBootstrapType() {
      return MethodType.methodType(CallSite.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   private static MethodType getInitInitType() {
      return MethodType.methodType(Object.class, new Class[]{LockPatternChecker$2.class});
   }

   // Caches each resolved call site or method handle, or the linkage error met while resolving it.
   private static final class Linkage {
      /**
       * Nine slots, indexes 0 to 8, one for each lazily resolved call site or handle in the
       * enclosing class.
       */
      static final AtomicReferenceArray<Linkage> cells;
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int index, Object value, LinkageError error) {
         // Only the first writer to an empty slot wins. If two threads race, both get back the
         // same stored Linkage, and the loser's value is dropped.
         cells.compareAndSet(index, null, new Linkage(value, error));
         return cells.get(index);
      }

      Object get() {
         // A cached error is thrown again on every use, so a failed slot never retries resolution.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            // Callers pass the lookup, name and MethodType as the first three arguments, so
            // arguments[2] is the expected type checked below.
            Object upgraded = bootstrap.invokeWithArguments(arguments);
            if (!(upgraded instanceof CallSite)) {
               throw new ClassCastException();
            } else {
               MethodType targetType = ((CallSite)upgraded).getTarget().type();
               // An exact match is required because callers use invokeExact on the target.
               if (targetType.equals(arguments[2])) {
                  return upgraded;
               } else {
                  throw new WrongMethodTypeException();
               }
            }
         } catch (Error error) {
            // Errors pass through unchanged. Anything else, including the ClassCastException and
            // WrongMethodTypeException above, is wrapped in BootstrapMethodError, a LinkageError
            // that callers catch and cache.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               Object value = bootstrap.invokeWithArguments(arguments);
               Class<?> constantType = (Class<?>)arguments[2];
               return MethodHandles.identity(constantType).invoke(value);
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException e) {
         // A cause that is already a LinkageError is returned directly; otherwise the error type
         // is picked from the exception type, defaulting to IncompatibleClassChangeError.
         if (e.getCause() instanceof LinkageError) {
            return (LinkageError)e.getCause();
         }

         LinkageError error = new IncompatibleClassChangeError(e.getMessage());
         if (e instanceof IllegalAccessException) {
            error = new IllegalAccessError(e.getMessage());
         }

         // For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError carrying
         // the same message, with the exception itself as its cause.
         if (e instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(e.getMessage());
         }

         if (e instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(e.getMessage());
         }

         error.initCause(e.getCause() == null ? e : e.getCause());
         return error;
      }

      // Rethrows any throwable unchecked.
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
         // The unchecked cast lets a checked throwable leave a method that declares no checked
         // exceptions; T is inferred at each call site, so no exception type has to be declared
         // there.
         throw (T)throwable;
      }

      static {
         // The size must cover every slot index used by the enclosing class, 0 through 8.
         cells = new AtomicReferenceArray<>(9);
      }
   }
}
