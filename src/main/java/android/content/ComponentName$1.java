/*
 * Supplies ComponentName objects and arrays as a Parcelable.Creator, but routes each entry point
 * through a call site instead of running its body directly. The constructor, createFromParcel and
 * newArray each pass the receiver and arguments to a static helper. On first use, that helper asks
 * InvokeDynamicSupport.bootstrap for a CallSite, handing it a handle to the matching private
 * $$robo$$ method that holds the real body, and then invokes the site's target. Construction first
 * fills __robo_data__ through a second bootstrap, bootstrapInit, and only then runs the
 * constructor site. The nested Linkage class caches every handle, site and linking error in nine
 * fixed cells, so one result per cell is kept and reused, and a failure is rethrown on every later
 * call.
 */
package android.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ComponentName$1 implements Parcelable.Creator<ComponentName>, ShadowedObject {
   /**
    * Empty constructor body, reached through the constructor call site when that site targets the
    * handle from constructorHandle.
    */
   private void $$robo$$android_content_ComponentName_1$__constructor__() {
   }

   /**
    * Real createFromParcel body, reached through the handle in cell 4; the reading itself is left
    * to ComponentName's Parcel constructor.
    */
   private final ComponentName $$robo$$android_content_ComponentName_1$createFromParcel(Parcel in) {
      return new ComponentName(in);
   }

   /**
    * Real newArray body: returns an array of size null slots, and a negative size throws
    * NegativeArraySizeException.
    */
   private final ComponentName[] $$robo$$android_content_ComponentName_1$newArray(int size) {
      return new ComponentName[size];
   }

   /**
    * Per-instance data set by $$robo$init from the initializing call site and returned by
    * $$robo$getData; transient keeps it out of Java serialization.
    */
   public transient Object __robo_data__;

   private void __constructor__() {
      this.$$robo$$android_content_ComponentName_1$__constructor__();
   }

   /**
    * $$robo$init runs before the constructor site, so __robo_data__ is already set when that
    * site's target runs; being package-private, only code in android.content can create instances.
    */
   ComponentName$1() {
      this.$$robo$init();
      __constructor__(this);
   }

   @Override
   public ComponentName createFromParcel(Parcel parcel) {
      // Does not read the parcel here; the static overload invokes the linked site with this and
      // the parcel, and whatever its target returns is the result.
      return createFromParcel(this, parcel);
   }

   @Override
   public ComponentName[] newArray(int size) {
      // Same routing as createFromParcel, through cells 5 and 6 instead of 3 and 4.
      return newArray(this, size);
   }

   protected void $$robo$init() {
      // Only the first call links and invokes the initializing site; later calls keep the stored
      // value, unless the site returned null, in which case the next call asks again.
      if (this.__robo_data__ == null) {
         this.__robo_data__ = initializing(this);
      }

   }

   public Object $$robo$getData() {
      return this.__robo_data__;
   }

   // Calls into the instrumented constructor through a lazily linked call site.
   private static void __constructor__(ComponentName$1 target) {
      // Cell 0 holds the constructor call site. The unsynchronized null check is followed by keep,
      // whose compareAndSet lets only the first stored entry win, so racing threads may both link
      // but all continue with the same cached entry.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            // The bootstrap receives the lookup, the name, the site type (ComponentName$1)void,
            // the handle to the empty body and the int 0; a LinkageError here is cached, so later
            // constructions rethrow it without relinking.
            linked = Linkage.keep(0, Linkage.site(bootstrap(), MethodHandles.lookup(), "__constructor__", constructor(), constructorHandle(), 0), null);
         } catch (LinkageError e) {
            linked = Linkage.keep(0, null, e);
         }
      }

      // invokeExact requires the call's static type to equal the target type exactly, here
      // (ComponentName$1)void; a cached link error thrown by get lands in the same catch.
      try {
         ((CallSite)linked.get()).getTarget().invokeExact(target);
      } catch (Throwable e) {
         // pass always throws, carrying the original Throwable out unchanged even when it is
         // checked; the cast and throw only give the block an ending the language accepts.
         throw (RuntimeException)Linkage.pass(e);
      }
   }

   /**
    * Handle to InvokeDynamicSupport.bootstrap, cached in cell 1 and shared by the constructor,
    * createFromParcel and newArray site helpers. A missing or inaccessible method is turned into
    * the matching LinkageError by failure, and that error is cached too.
    */
   private static java.lang.invoke.MethodHandle bootstrap() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
            "bootstrap",
            bootstrapType()),
            null);
         } catch (ReflectiveOperationException e) {
            linked = Linkage.keep(1, null, Linkage.failure(e));
         } catch (LinkageError e) {
            linked = Linkage.keep(1, null, e);
         }
      }

      return (java.lang.invoke.MethodHandle)linked.get();
   }

   private static java.lang.invoke.MethodType bootstrapType() {
      // Parameter order matches the order in which the helpers pass arguments to Linkage.site:
      // lookup, name, site type, target handle, int.
      Class<?>[] args = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
      return MethodType.methodType(CallSite.class, args);
   }

   private static java.lang.invoke.MethodType constructor() {
      // Site type for the constructor call: the receiver alone, returning void; the bootstrap's
      // target must have exactly this type.
      Class<?>[] args = new Class[]{ComponentName$1.class};
      return MethodType.methodType(Void.TYPE, args);
   }

   /**
    * findSpecial with ComponentName$1 as special caller binds the private body without virtual
    * dispatch and prepends the receiver, so the ()void type from voidMethodType yields a handle of
    * type (ComponentName$1)void, matching constructor(). Cached in cell 2.
    */
   private static java.lang.invoke.MethodHandle constructorHandle() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2,
            MethodHandles.lookup().findSpecial(ComponentName$1.class,
            "$$robo$$android_content_ComponentName_1$__constructor__",
            voidMethodType(),
            ComponentName$1.class),
            null);
         } catch (ReflectiveOperationException e) {
            linked = Linkage.keep(2, null, Linkage.failure(e));
         } catch (LinkageError e) {
            linked = Linkage.keep(2, null, e);
         }
      }

      return (java.lang.invoke.MethodHandle)linked.get();
   }

   private static java.lang.invoke.MethodType voidMethodType() {
      Class<?>[] args = new Class[0];
      return MethodType.methodType(Void.TYPE, args);
   }

   private static ComponentName createFromParcel(ComponentName$1 target, Parcel parcel) {
      // Cell 3 holds this site and cell 4 its target handle.
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrap(), MethodHandles.lookup(), "createFromParcel", createFromParcel(), createFromParcelHandle(), 0), null);
         } catch (LinkageError e) {
            linked = Linkage.keep(3, null, e);
         }
      }

      try {
         // The cast fixes the call's return type as ComponentName; without it invokeExact would be
         // typed as returning Object, and the mismatch with (ComponentName$1, Parcel)ComponentName
         // would throw WrongMethodTypeException.
         return (ComponentName) ((CallSite)linked.get()).getTarget().invokeExact(target, parcel);
      } catch (Throwable e) {
         throw (RuntimeException)Linkage.pass(e);
      }
   }

   /**
    * Same name as the static helper, but with no parameters; it gives the site type, with the
    * receiver as first parameter.
    */
   private static java.lang.invoke.MethodType createFromParcel() {
      Class<?>[] args = new Class[]{ComponentName$1.class, Parcel.class};
      return MethodType.methodType(ComponentName.class, args);
   }

   /**
    * The (Parcel)ComponentName type from parcelMethodType plus the receiver that findSpecial
    * prepends gives (ComponentName$1, Parcel)ComponentName.
    */
   private static java.lang.invoke.MethodHandle createFromParcelHandle() {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4,
            MethodHandles.lookup().findSpecial(ComponentName$1.class,
            "$$robo$$android_content_ComponentName_1$createFromParcel",
            parcelMethodType(),
            ComponentName$1.class),
            null);
         } catch (ReflectiveOperationException e) {
            linked = Linkage.keep(4, null, Linkage.failure(e));
         } catch (LinkageError e) {
            linked = Linkage.keep(4, null, e);
         }
      }

      return (java.lang.invoke.MethodHandle)linked.get();
   }

   private static java.lang.invoke.MethodType parcelMethodType() {
      Class<?>[] args = new Class[]{Parcel.class};
      return MethodType.methodType(ComponentName.class, args);
   }

   private static ComponentName[] newArray(ComponentName$1 target, int size) {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(bootstrap(), MethodHandles.lookup(), "newArray", newArray(), newArrayHandle(), 0), null);
         } catch (LinkageError e) {
            linked = Linkage.keep(5, null, e);
         }
      }

      try {
         // size is passed as a primitive int because the site type is (ComponentName$1,
         // int)ComponentName[]; a boxed Integer would not match under invokeExact.
         return (ComponentName[]) ((CallSite)linked.get()).getTarget().invokeExact(target, size);
      } catch (Throwable e) {
         throw (RuntimeException)Linkage.pass(e);
      }
   }

   private static java.lang.invoke.MethodType newArray() {
      Class<?>[] args = new Class[]{ComponentName$1.class, int.class};
      return MethodType.methodType(ComponentName[].class, args);
   }

   private static java.lang.invoke.MethodHandle newArrayHandle() {
      // Cell 6; with the prepended receiver, intMethodType's (int)ComponentName[] becomes the
      // newArray site type.
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6,
            MethodHandles.lookup().findSpecial(ComponentName$1.class,
            "$$robo$$android_content_ComponentName_1$newArray",
            intMethodType(),
            ComponentName$1.class),
            null);
         } catch (ReflectiveOperationException e) {
            linked = Linkage.keep(6, null, Linkage.failure(e));
         } catch (LinkageError e) {
            linked = Linkage.keep(6, null, e);
         }
      }

      return (java.lang.invoke.MethodHandle)linked.get();
   }

   private static java.lang.invoke.MethodType intMethodType() {
      Class<?>[] args = new Class[]{int.class};
      return MethodType.methodType(ComponentName[].class, args);
   }

   private static Object initializing(ComponentName$1 target) {
      // Uses bootstrapInit and passes only lookup, name and site type, with no target handle, so
      // the bootstrap alone decides what the target does; the result becomes __robo_data__. Cached
      // in cell 7.
      Linkage linked = Linkage.cells.get(7);
      if (linked == null) {
         try {
            linked = Linkage.keep(7, Linkage.site(bootstrapInit(), MethodHandles.lookup(), "initializing", initializing()), null);
         } catch (LinkageError e) {
            linked = Linkage.keep(7, null, e);
         }
      }

      try {
         return ((CallSite)linked.get()).getTarget().invokeExact(target);
      } catch (Throwable e) {
         throw (RuntimeException)Linkage.pass(e);
      }
   }

   private static java.lang.invoke.MethodHandle bootstrapInit() {
      // Cell 8; the lookup uses the three-argument signature from initializingType.
      Linkage linked = Linkage.cells.get(8);
      if (linked == null) {
         try {
            linked = Linkage.keep(8,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
            "bootstrapInit",
            initializingType()),
            null);
         } catch (ReflectiveOperationException e) {
            linked = Linkage.keep(8, null, Linkage.failure(e));
         } catch (LinkageError e) {
            linked = Linkage.keep(8, null, e);
         }
      }

      return (java.lang.invoke.MethodHandle)linked.get();
   }

   private static java.lang.invoke.MethodType initializingType() {
      Class<?>[] args = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, args);
   }

   private static java.lang.invoke.MethodType initializing() {
      // Site type (ComponentName$1)Object, so the data value can be of any reference type.
      Class<?>[] args = new Class[]{ComponentName$1.class};
      return MethodType.methodType(Object.class, args);
   }

   // Caches each linked call site or method handle, or the error raised while linking it.
   private static final class Linkage {
      /**
       * Nine cells: 0, 3, 5 and 7 hold call sites, 1 and 8 hold bootstrap handles, and 2, 4 and 6
       * hold target handles; an empty cell means not yet linked.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError throwable) {
         this.value = value;
         this.error = throwable;
      }

      static Linkage keep(int cell, Object value, LinkageError throwable) {
         // The store succeeds only into an empty cell, and the cell is read back afterwards, so a
         // thread that lost a race returns the winner's entry; once set, a cell never changes.
         cells.compareAndSet(cell, null, new Linkage(value, throwable));
         return cells.get(cell);
      }

      public Object get() {
         // A cached error is thrown on every access, so a failed link is never retried.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Spreads arguments as the bootstrap's parameters, then checks the result. A non-CallSite
       * gives ClassCastException, and a target whose type differs from arguments[2], the expected
       * site type, gives WrongMethodTypeException. Both, like any other non-Error, are wrapped in
       * BootstrapMethodError, a LinkageError that callers cache; other Errors pass through
       * uncached.
       */
      static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
         try {
            Object site = bootstrap.invokeWithArguments(arguments);
            if (!(site instanceof CallSite)) {
               throw new ClassCastException();
            }

            if (!((CallSite)site).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }

            return site;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Returns the bootstrap's result as a value converted by MethodHandles.identity to the class
       * in arguments[2]; the bootstrap must take at least two parameters with Lookup first, or
       * BootstrapMethodError is thrown.
       */
      static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
       * Maps a reflective lookup failure to a LinkageError. A cause that is already a LinkageError
       * is returned as is. Otherwise, a NoSuchMethodException with no cause becomes a
       * NoSuchMethodError with the same message and the exception itself as cause;
       * IllegalAccessException and NoSuchFieldException map to their Error counterparts, and any
       * other kind becomes IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException exception) {
         LinkageError error;
         if (exception.getCause() instanceof LinkageError) {
            error = (LinkageError)exception.getCause();
         } else {
            error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
               error = new IllegalAccessError(exception.getMessage());
            }

            if (exception instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(exception.getMessage());
            }

            if (exception instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(exception.getMessage());
            }

            error.initCause(exception.getCause() == null ? exception : exception.getCause());
         }

         return error;
      }

      /**
       * T is inferred as RuntimeException at each call and the cast to T is unchecked, so any
       * Throwable, checked or not, leaves the caller as itself without being declared or wrapped.
       */
      static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
         throw (T) exception;
      }
   }
}
