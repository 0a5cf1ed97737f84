/*
 * Acts as the Parcelable.Creator for RunningAppProcessInfo, with each public entry point routed
 * through a cached CallSite instead of running its body directly. The constructor,
 * createFromParcel and newArray each get their site from InvokeDynamicSupport.bootstrap, which
 * receives a handle to the matching private $$robo$$ method that holds the plain body, and the
 * site's target is what runs. Construction first fills __robo_data__ through a separate
 * bootstrapInit site, then invokes the constructor site. Linkage keeps all resolved sites, handles
 * and linkage failures in nine shared slots, so each is resolved at most once per class and a
 * failure is rethrown on every later use.
 */
package android.app;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.os.Parcel;
import android.os.Parcelable.Creator;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Error Prone's DoNotMock flags any attempt to mock this type and shows the annotation's message
 * to the caller.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ActivityManager$RunningAppProcessInfo$1 implements Creator<RunningAppProcessInfo>, ShadowedObject {
   /**
    * Written once by $$robo$init with siteInit's result and returned by $$robo$getData; being
    * transient, it is skipped by Java serialization.
    */
   public transient Object __robo_data__;

   /**
    * Target of the slot 2 handle; its empty body means the constructor site's default path does
    * nothing beyond Object construction.
    */
   private void $$robo$$android_app_ActivityManager_RunningAppProcessInfo_1$__constructor__() {
   }

   /**
    * Reached only through the slot 4 handle; it passes null as the second argument of the
    * RunningAppProcessInfo constructor.
    */
   private final RunningAppProcessInfo $$robo$$android_app_ActivityManager_RunningAppProcessInfo_1$createFromParcel(Parcel source) {
      return new RunningAppProcessInfo(source, null);
   }

   /**
    * Reached through the slot 6 handle; a negative size throws NegativeArraySizeException, which
    * pass lets reach the caller unchanged.
    */
   private final RunningAppProcessInfo[] $$robo$$android_app_ActivityManager_RunningAppProcessInfo_1$newArray(int size) {
      return new RunningAppProcessInfo[size];
   }

   private void __constructor__() {
      this.$$robo$$android_app_ActivityManager_RunningAppProcessInfo_1$__constructor__();
   }

   /**
    * $$robo$init runs before siteConstructor, so __robo_data__ is already filled when the
    * constructor site's target receives the instance.
    */
   ActivityManager$RunningAppProcessInfo$1() {
      $$robo$init();
      siteConstructor(this);
   }

   /**
    * Dispatches through the slot 3 call site, and any exception from the target reaches the caller
    * unwrapped.
    */
   public RunningAppProcessInfo createFromParcel(Parcel parcel) {
      return siteCreateFromParcel(this, parcel);
   }

   /**
    * Dispatches through the slot 5 call site with the size as a primitive int.
    */
   public RunningAppProcessInfo[] newArray(int size) {
      return siteNewArray(this, size);
   }

   /**
    * The null check makes repeated calls keep the first data object rather than calling siteInit
    * again.
    */
   protected void $$robo$init() {
      if (this.__robo_data__ == null) {
         this.__robo_data__ = siteInit(this);
      }

   }

   public Object $$robo$getData() {
      return this.__robo_data__;
   }

   /**
    * Reads slot 0 and, if it is empty, builds the site from the shared bootstrap handle, the name
    * "__constructor__", the type (instance)void, the private constructor handle and 0. keep
    * returns whichever result won the slot, so threads that race here all use one site. A
    * LinkageError is cached as well, so later constructions rethrow it without retrying.
    */
   private static void siteConstructor(ActivityManager$RunningAppProcessInfo$1 instance) {
      ActivityManager$RunningAppProcessInfo$1.Linkage linked = ActivityManager$RunningAppProcessInfo$1.Linkage.cells.get(0);
      if (linked == null) {
         try {
            // bootstrapHandle and constructorHandle rethrow their own cached LinkageError through
            // get(); the catch below then stores that same error in slot 0.
            Object callSite = ActivityManager$RunningAppProcessInfo$1.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0);
            linked = ActivityManager$RunningAppProcessInfo$1.Linkage.keep(0, callSite, null);
         } catch (LinkageError error) {
            linked = ActivityManager$RunningAppProcessInfo$1.Linkage.keep(0, null, error);
         }
      }

      try {
         ((CallSite)linked.get()).getTarget().invokeExact(instance);
      } catch (Throwable thrown) {
         throw ActivityManager$RunningAppProcessInfo$1.Linkage.pass(thrown);
      }
   }

   /**
    * Slot 1 holds one handle shared by the constructor, createFromParcel and newArray sites; a
    * ReflectiveOperationException is turned into a LinkageError so it can be cached.
    */
   private static MethodHandle bootstrapHandle() {
      ActivityManager$RunningAppProcessInfo$1.Linkage linked = ActivityManager$RunningAppProcessInfo$1.Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = ActivityManager$RunningAppProcessInfo$1.Linkage
               .keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = ActivityManager$RunningAppProcessInfo$1.Linkage.keep(1, null, ActivityManager$RunningAppProcessInfo$1.Linkage.failure(error));
         } catch (LinkageError error) {
            linked = ActivityManager$RunningAppProcessInfo$1.Linkage.keep(1, null, error);
         }
      }

      // Returns the handle, or throws the cached LinkageError on this and every later call.
      return (MethodHandle)linked.get();
   }

   /**
    * Must match InvokeDynamicSupport.bootstrap exactly for findStatic to succeed: (Lookup, String,
    * MethodType, MethodHandle, int) returning CallSite.
    */
   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * The receiver is an explicit first parameter, because the site is called statically with the
    * instance as an argument.
    */
   private static MethodType constructorType() {
      Class[] parameters = new Class[]{ActivityManager$RunningAppProcessInfo$1.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * findSpecial with this class as the special caller binds the private method without virtual
    * dispatch and prepends the receiver, giving (instance)void to match constructorType.
    */
   private static MethodHandle constructorHandle() {
      ActivityManager$RunningAppProcessInfo$1.Linkage linked = ActivityManager$RunningAppProcessInfo$1.Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = ActivityManager$RunningAppProcessInfo$1.Linkage
               .keep(
                  2,
                  MethodHandles.lookup()
                     .findSpecial(
                        ActivityManager$RunningAppProcessInfo$1.class,
                        "$$robo$$android_app_ActivityManager_RunningAppProcessInfo_1$__constructor__",
                        roboConstructorType(),
                        ActivityManager$RunningAppProcessInfo$1.class
                     ),
                  null
               );
         } catch (ReflectiveOperationException error) {
            linked = ActivityManager$RunningAppProcessInfo$1.Linkage.keep(2, null, ActivityManager$RunningAppProcessInfo$1.Linkage.failure(error));
         } catch (LinkageError error) {
            linked = ActivityManager$RunningAppProcessInfo$1.Linkage.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Has no parameters, because findSpecial adds the receiver itself.
    */
   private static MethodType roboConstructorType() {
      Class[] parameters = new Class[0];
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * Uses the same resolve, cache and invoke steps as siteConstructor, with slot 3 for the site
    * and slot 4 for the private handle.
    */
   private static RunningAppProcessInfo siteCreateFromParcel(ActivityManager$RunningAppProcessInfo$1 instance, Parcel parcel) {
      ActivityManager$RunningAppProcessInfo$1.Linkage linked = ActivityManager$RunningAppProcessInfo$1.Linkage.cells.get(3);
      if (linked == null) {
         try {
            Object callSite = ActivityManager$RunningAppProcessInfo$1.Linkage
               .site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0);
            linked = ActivityManager$RunningAppProcessInfo$1.Linkage.keep(3, callSite, null);
         } catch (LinkageError error) {
            linked = ActivityManager$RunningAppProcessInfo$1.Linkage.keep(3, null, error);
         }
      }

      try {
         // The cast fixes the symbolic return type at RunningAppProcessInfo, which invokeExact
         // needs in order to match createFromParcelSiteType.
         return (RunningAppProcessInfo)((CallSite)linked.get()).getTarget().invokeExact(instance, parcel);
      } catch (Throwable thrown) {
         throw ActivityManager$RunningAppProcessInfo$1.Linkage.pass(thrown);
      }
   }

   private static MethodType createFromParcelSiteType() {
      Class[] parameters = new Class[]{ActivityManager$RunningAppProcessInfo$1.class, Parcel.class};
      return MethodType.methodType(RunningAppProcessInfo.class, parameters);
   }

   /**
    * Handle type after findSpecial is (instance, Parcel)RunningAppProcessInfo, the same as
    * createFromParcelSiteType, so site()'s type check passes.
    */
   private static MethodHandle createFromParcelHandle() {
      ActivityManager$RunningAppProcessInfo$1.Linkage linked = ActivityManager$RunningAppProcessInfo$1.Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = ActivityManager$RunningAppProcessInfo$1.Linkage
               .keep(
                  4,
                  MethodHandles.lookup()
                     .findSpecial(
                        ActivityManager$RunningAppProcessInfo$1.class,
                        "$$robo$$android_app_ActivityManager_RunningAppProcessInfo_1$createFromParcel",
                        roboCreateFromParcelType(),
                        ActivityManager$RunningAppProcessInfo$1.class
                     ),
                  null
               );
         } catch (ReflectiveOperationException error) {
            linked = ActivityManager$RunningAppProcessInfo$1.Linkage.keep(4, null, ActivityManager$RunningAppProcessInfo$1.Linkage.failure(error));
         } catch (LinkageError error) {
            linked = ActivityManager$RunningAppProcessInfo$1.Linkage.keep(4, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType roboCreateFromParcelType() {
      Class[] parameters = new Class[]{Parcel.class};
      return MethodType.methodType(RunningAppProcessInfo.class, parameters);
   }

   /**
    * Uses slot 5 for the site and slot 6 for the handle; size stays a primitive int, because
    * boxing it would break the exact type (instance, int)RunningAppProcessInfo[].
    */
   private static RunningAppProcessInfo[] siteNewArray(ActivityManager$RunningAppProcessInfo$1 instance, int size) {
      ActivityManager$RunningAppProcessInfo$1.Linkage linked = ActivityManager$RunningAppProcessInfo$1.Linkage.cells.get(5);
      if (linked == null) {
         try {
            Object callSite = ActivityManager$RunningAppProcessInfo$1.Linkage
               .site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0);
            linked = ActivityManager$RunningAppProcessInfo$1.Linkage.keep(5, callSite, null);
         } catch (LinkageError error) {
            linked = ActivityManager$RunningAppProcessInfo$1.Linkage.keep(5, null, error);
         }
      }

      try {
         return (RunningAppProcessInfo[])((CallSite)linked.get()).getTarget().invokeExact(instance, size);
      } catch (Throwable thrown) {
         throw ActivityManager$RunningAppProcessInfo$1.Linkage.pass(thrown);
      }
   }

   private static MethodType newArraySiteType() {
      Class[] parameters = new Class[]{ActivityManager$RunningAppProcessInfo$1.class, Integer.TYPE};
      return MethodType.methodType(RunningAppProcessInfo[].class, parameters);
   }

   /**
    * A failed lookup is cached in slot 6 as a LinkageError; slot 5 then caches it too when
    * siteNewArray catches it.
    */
   private static MethodHandle newArrayHandle() {
      ActivityManager$RunningAppProcessInfo$1.Linkage linked = ActivityManager$RunningAppProcessInfo$1.Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = ActivityManager$RunningAppProcessInfo$1.Linkage
               .keep(
                  6,
                  MethodHandles.lookup()
                     .findSpecial(
                        ActivityManager$RunningAppProcessInfo$1.class,
                        "$$robo$$android_app_ActivityManager_RunningAppProcessInfo_1$newArray",
                        roboNewArrayType(),
                        ActivityManager$RunningAppProcessInfo$1.class
                     ),
                  null
               );
         } catch (ReflectiveOperationException error) {
            linked = ActivityManager$RunningAppProcessInfo$1.Linkage.keep(6, null, ActivityManager$RunningAppProcessInfo$1.Linkage.failure(error));
         } catch (LinkageError error) {
            linked = ActivityManager$RunningAppProcessInfo$1.Linkage.keep(6, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType roboNewArrayType() {
      Class[] parameters = new Class[]{Integer.TYPE};
      return MethodType.methodType(RunningAppProcessInfo[].class, parameters);
   }

   /**
    * Unlike the method sites, this one passes bootstrapInit only the lookup, the name
    * "initializing" and the type (instance)Object, with no private handle. It uses slot 7 for the
    * site and slot 8 for its bootstrap.
    */
   private static Object siteInit(ActivityManager$RunningAppProcessInfo$1 instance) {
      ActivityManager$RunningAppProcessInfo$1.Linkage linked = ActivityManager$RunningAppProcessInfo$1.Linkage.cells.get(7);
      if (linked == null) {
         try {
            Object callSite = ActivityManager$RunningAppProcessInfo$1.Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType());
            linked = ActivityManager$RunningAppProcessInfo$1.Linkage.keep(7, callSite, null);
         } catch (LinkageError error) {
            linked = ActivityManager$RunningAppProcessInfo$1.Linkage.keep(7, null, error);
         }
      }

      try {
         // The (Object) cast keeps the symbolic return type Object, which invokeExact needs to
         // match initSiteType.
         return (Object)((CallSite)linked.get()).getTarget().invokeExact(instance);
      } catch (Throwable thrown) {
         throw ActivityManager$RunningAppProcessInfo$1.Linkage.pass(thrown);
      }
   }

   private static MethodHandle initBootstrapHandle() {
      ActivityManager$RunningAppProcessInfo$1.Linkage linked = ActivityManager$RunningAppProcessInfo$1.Linkage.cells.get(8);
      if (linked == null) {
         try {
            linked = ActivityManager$RunningAppProcessInfo$1.Linkage
               .keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = ActivityManager$RunningAppProcessInfo$1.Linkage.keep(8, null, ActivityManager$RunningAppProcessInfo$1.Linkage.failure(error));
         } catch (LinkageError error) {
            linked = ActivityManager$RunningAppProcessInfo$1.Linkage.keep(8, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Must match InvokeDynamicSupport.bootstrapInit exactly: (Lookup, String, MethodType) returning
    * CallSite.
    */
   private static MethodType initBootstrapType() {
      Class[] parameters = new Class[]{Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType initSiteType() {
      Class[] parameters = new Class[]{ActivityManager$RunningAppProcessInfo$1.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /** Caches each resolved call site or handle, or the linkage error it failed with, by slot. */
   private static final class Linkage {
      /**
       * Slots 0 to 8 start as null; compareAndSet from null means a filled slot is never replaced.
       */
      static final AtomicReferenceArray<ActivityManager$RunningAppProcessInfo$1.Linkage> cells = new AtomicReferenceArray<>(9);
      /**
       * The shown callers store either a resolved value with a null error, or a null value with
       * the error.
       */
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      // The first result stored in a slot wins; later ones are dropped.
      static ActivityManager$RunningAppProcessInfo$1.Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new ActivityManager$RunningAppProcessInfo$1.Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * Throws the stored error on every call rather than once, so a failed slot keeps failing the
       * same way.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * arguments[2] is always the site's MethodType, so the returned site's target type must
       * equal it. An Error, including a LinkageError from the bootstrap, passes through as it is.
       * Any other throwable, including the ClassCastException and WrongMethodTypeException raised
       * here, is wrapped in BootstrapMethodError, which is itself a LinkageError that callers then
       * cache.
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

      /**
       * Accepts only a bootstrap with at least two parameters whose first is Lookup, then passes
       * the result through identity for the Class in arguments[2]. For example, with Integer.class
       * a String result fails the cast, and the resulting ClassCastException comes out as a
       * BootstrapMethodError.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == Lookup.class) {
               Object made = bootstrap.invokeWithArguments(arguments);
               return MethodHandles.identity((Class)arguments[2]).invoke(made);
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
       * If the cause is already a LinkageError, that cause is returned. Otherwise the exception
       * maps to the matching error type, defaulting to IncompatibleClassChangeError. For example,
       * a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
       * exception.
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

            // initCause is allowed here because every new error was built with a message only, so
            // its cause is still unset.
            error.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
            return error;
         }
      }

      // Rethrows any throwable unchecked; the return type only lets callers write "throw pass(...)".
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // The cast to T is erased, so it never fails at runtime, and the thrown object keeps its
         // own type, checked or not.
         throw (T)thrown;
      }
   }
}
