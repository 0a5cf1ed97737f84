/*
 * Supplies the Parcelable.Creator for VolumePreference.SavedState, whose constructor,
 * createFromParcel and newArray each run through a call site that Robolectric's
 * InvokeDynamicSupport bootstraps. The real work sits in private $$robo$$ bodies: one reads a
 * SavedState through its Parcel constructor, one allocates an array of the requested length. On
 * first use a *Site method links its CallSite with a findSpecial handle to the matching body as
 * default target and stores it in a shared static cell; later uses reuse the cell and call the
 * target with invokeExact. Construction first runs $$robo$init, which fills per-instance data from
 * a separate init call site, and only then runs the constructor site.
 */
package android.preference;

import com.google.errorprone.annotations.DoNotMock;

import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Each instance is both the creator and a ShadowedObject exposing its per-instance data through
 * $$robo$getData.
 */
@DoNotMock(
   value =
      "This class is final. Consider either:\n"
         + "1. Using the real class.\n"
         + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
         + "3. If it cannot function on the JVM,"
         + " adding or enhancing a Robolectric Shadow for it")
public class VolumePreference$SavedState$1
   implements
   android.os.Parcelable.Creator<VolumePreference.SavedState>,
   ShadowedObject {
   /**
    * Set once by $$robo$init from the init call site; transient, so Java serialization leaves it
    * out.
    */
   public transient java.lang.Object __robo_data__;

   /**
    * Empty constructor body; constructorTargetHandle resolves it by name, so renaming it breaks
    * linking of cell 2 with a NoSuchMethodError.
    */
   private void $$robo$$android_preference_VolumePreference_SavedState_1$__constructor__() {
   }

   /**
    * Default target of the createFromParcel call site; the SavedState(Parcel) constructor does all
    * reading.
    */
   private final VolumePreference.SavedState $$robo$$android_preference_VolumePreference_SavedState_1$createFromParcel(
      android.os.Parcel in
   ) {
      return new VolumePreference.SavedState(in);
   }

   /**
    * Default target of the newArray call site; elements start as null and a negative size throws
    * NegativeArraySizeException.
    */
   private final VolumePreference.SavedState[] $$robo$$android_preference_VolumePreference_SavedState_1$newArray(
      int size
   ) {
      return new VolumePreference.SavedState[size];
   }

   /**
    * Runs the empty body directly, without the call site in cell 0.
    */
   private void __constructor__() {
      $$robo$$android_preference_VolumePreference_SavedState_1$__constructor__();
   }

   /**
    * The init call comes first so __robo_data__ exists before the constructor call site and its
    * target run.
    */
   VolumePreference$SavedState$1() {
      this.$$robo$init();
      VolumePreference$SavedState$1.constructorSite(this);
   }

   @java.lang.Override
   public VolumePreference.SavedState createFromParcel(android.os.Parcel parcel) {
      // Delegates to the call site in cell 3, whose default target reads a SavedState from the
      // parcel.
      return VolumePreference$SavedState$1.createFromParcelSite(this, parcel);
   }

   @java.lang.Override
   public VolumePreference.SavedState[] newArray(int i) {
      // Delegates to the call site in cell 5, whose default target allocates an array of length i.
      return VolumePreference$SavedState$1.newArraySite(this, i);
   }

   protected void $$robo$init() {
      // Null check keeps existing data: $$robo$init bootstraps the init site for an instance only
      // while the field is still empty.
      if (this.__robo_data__ == null) {
         this.__robo_data__ =
            VolumePreference$SavedState$1.initSite(this);
      }
   }

   public Object $$robo$getData() {
      return this.__robo_data__;
   }

   /**
    * Fetch or link cell 0, then run its target; the trailing 0 passed to the bootstrap fills the
    * int slot of bootstrapType.
    */
   private static void constructorSite(
      VolumePreference$SavedState$1 self
   ) {
      Linkage linked =
         Linkage
            .cells.get(0);
      if (linked == null) {
         try {
            linked =
               Linkage.keep(
                  0,
                  Linkage
                     .site(
                        VolumePreference$SavedState$1.bootstrapHandle(),
                        java.lang.invoke.MethodHandles.lookup(),
                        "__constructor__",
                        VolumePreference$SavedState$1.constructorSiteType(),
                        VolumePreference$SavedState$1.constructorTargetHandle(),
                        0),
                  null
               );
         } catch (LinkageError error) {
            // Caching the error means a failed link of the constructor site fails every later
            // construction the same way, with no retry.
            linked =
               Linkage.keep(
                  0,
                  null,
                  error
               );
         }
      }
      // invokeExact checks the call's static type, (VolumePreference$SavedState$1)void, against
      // the site type, so self must keep its declared type and nothing may be returned.
      try {
         ((java.lang.invoke.CallSite) linked.get())
            .getTarget()
            .invokeExact(self);
      } catch (java.lang.Throwable thrown) {
         // Any throwable from the target, checked ones included, is rethrown as it is.
         throw Linkage.pass(
            thrown
         );
      }
   }

   /**
    * Cell 1 holds the bootstrap shared by the constructor, createFromParcel and newArray sites; it
    * is looked up once and reused.
    */
   private static java.lang.invoke.MethodHandle bootstrapHandle() {
      Linkage linked =
         Linkage
            .cells.get(1);
      if (linked == null) {
         try {
            linked =
               Linkage.keep(
                  1,
                  java.lang.invoke.MethodHandles.lookup()
                     .findStatic(
                        org.robolectric.internal.bytecode.InvokeDynamicSupport.class,
                        "bootstrap",
                        VolumePreference$SavedState$1.bootstrapType()
                     ),
                  null
               );
         } catch (java.lang.ReflectiveOperationException error) {
            // Reflective failures become the matching LinkageError, so they can be cached and
            // rethrown by get.
            linked =
               Linkage.keep(
                  1,
                  null,
                  Linkage
                     .failure(error)
               );
         } catch (LinkageError error) {
            // A LinkageError from the lookup itself is cached directly.
            linked =
               Linkage.keep(
                  1,
                  null,
                  error
               );
         }
      }
      return (java.lang.invoke.MethodHandle) linked.get();
   }

   private static java.lang.invoke.MethodType bootstrapType() {
      // Lookup, name and site type come first, followed by the target handle and an int, the same
      // order site passes its arguments in.
      java.lang.Class<?>[] parameters =
         new java.lang.Class<?>[] {
            java.lang.invoke.MethodHandles.Lookup.class,
            java.lang.String.class,
            java.lang.invoke.MethodType.class,
            java.lang.invoke.MethodHandle.class,
            int.class };
      return java.lang.invoke.MethodType.methodType(
         java.lang.invoke.CallSite.class,
         parameters
      );
   }

   /**
    * One parameter, the creator, and a void result: the exact type the constructor call site must
    * have.
    */
   private static java.lang.invoke.MethodType constructorSiteType() {
      java.lang.Class<?>[] parameters =
         new java.lang.Class<?>[] { VolumePreference$SavedState$1.class };
      return java.lang.invoke.MethodType.methodType(
         java.lang.Void.TYPE,
         parameters
      );
   }

   /**
    * findSpecial with this class as special caller binds the private body without virtual
    * dispatch; the in-class lookup grants private access.
    */
   private static java.lang.invoke.MethodHandle constructorTargetHandle() {
      Linkage linked =
         Linkage
            .cells.get(2);
      if (linked == null) {
         try {
            linked =
               Linkage.keep(
                  2,
                  java.lang.invoke.MethodHandles.lookup()
                     .findSpecial(VolumePreference$SavedState$1.class,
                        "$$robo$$android_preference_VolumePreference_SavedState_1$__constructor__",
                        VolumePreference$SavedState$1.constructorTargetType(),
                        VolumePreference$SavedState$1.class),
                  null
               );
         } catch (java.lang.ReflectiveOperationException error) {
            // A NoSuchMethodException here, for example after renaming the body, is stored as a
            // NoSuchMethodError.
            linked =
               Linkage.keep(
                  2,
                  null,
                  Linkage
                     .failure(error)
               );
         } catch (LinkageError error) {
            linked =
               Linkage.keep(
                  2,
                  null,
                  error
               );
         }
      }
      return (java.lang.invoke.MethodHandle) linked.get();
   }

   /**
    * The body takes no parameters besides the receiver, which findSpecial adds, so its handle type
    * matches constructorSiteType.
    */
   private static java.lang.invoke.MethodType constructorTargetType() {
      java.lang.Class<?>[] parameters = new java.lang.Class<?>[] {};
      return java.lang.invoke.MethodType.methodType(
         java.lang.Void.TYPE,
         parameters
      );
   }

   /**
    * Example: the first call finds cell 3 empty, links it with the name "createFromParcel" and
    * type (VolumePreference$SavedState$1, Parcel)SavedState and stores it; every later call skips
    * straight to the try block.
    */
   private static VolumePreference.SavedState createFromParcelSite(
      VolumePreference$SavedState$1 self,
      android.os.Parcel parcel
   ) {
      Linkage linked =
         Linkage
            .cells.get(3);
      if (linked == null) {
         try {
            linked =
               Linkage.keep(
                  3,
                  Linkage
                     .site(
                        VolumePreference$SavedState$1.bootstrapHandle(),
                        java.lang.invoke.MethodHandles.lookup(),
                        "createFromParcel",
                        VolumePreference$SavedState$1.createFromParcelSiteType(),
                        VolumePreference$SavedState$1.createFromParcelTargetHandle(),
                        0),
                  null
               );
         } catch (LinkageError error) {
            // A failed link, including a BootstrapMethodError from site, is cached in cell 3 and
            // rethrown on each later call.
            linked =
               Linkage.keep(
                  3,
                  null,
                  error
               );
         }
      }
      try {
         // The SavedState cast is part of the invokeExact call type; without it the call would be
         // typed to return Object and fail the exact match.
         return (VolumePreference.SavedState) ((java.lang.invoke.CallSite) linked.get())
            .getTarget()
            .invokeExact(self, parcel);
      } catch (java.lang.Throwable thrown) {
         throw Linkage.pass(
            thrown
         );
      }
   }

   /**
    * Receiver plus parcel, returning SavedState; site compares the linked target's type with this.
    */
   private static java.lang.invoke.MethodType createFromParcelSiteType() {
      java.lang.Class<?>[] parameters =
         new java.lang.Class<?>[] {
            VolumePreference$SavedState$1.class,
            android.os.Parcel.class };
      return java.lang.invoke.MethodType.methodType(
         VolumePreference.SavedState.class,
         parameters
      );
   }

   /**
    * Cell 4 caches the handle to the private createFromParcel body, handed to the bootstrap as the
    * default target.
    */
   private static java.lang.invoke.MethodHandle createFromParcelTargetHandle() {
      Linkage linked =
         Linkage
            .cells.get(4);
      if (linked == null) {
         try {
            linked =
               Linkage.keep(
                  4,
                  java.lang.invoke.MethodHandles.lookup()
                     .findSpecial(VolumePreference$SavedState$1.class,
                        "$$robo$$android_preference_VolumePreference_SavedState_1$createFromParcel",
                        VolumePreference$SavedState$1.createFromParcelTargetType(),
                        VolumePreference$SavedState$1.class),
                  null
               );
         } catch (java.lang.ReflectiveOperationException error) {
            linked =
               Linkage.keep(
                  4,
                  null,
                  Linkage
                     .failure(error)
               );
         } catch (LinkageError error) {
            linked =
               Linkage.keep(
                  4,
                  null,
                  error
               );
         }
      }
      return (java.lang.invoke.MethodHandle) linked.get();
   }

   /**
    * Only the parcel is listed; findSpecial prepends the receiver, giving
    * (VolumePreference$SavedState$1, Parcel)SavedState.
    */
   private static java.lang.invoke.MethodType createFromParcelTargetType() {
      java.lang.Class<?>[] parameters =
         new java.lang.Class<?>[] { android.os.Parcel.class };
      return java.lang.invoke.MethodType.methodType(
         VolumePreference.SavedState.class,
         parameters
      );
   }

   /**
    * Same fetch-or-link pattern on cell 5, with name "newArray" and type
    * (VolumePreference$SavedState$1, int)SavedState[].
    */
   private static VolumePreference.SavedState[] newArraySite(
      VolumePreference$SavedState$1 self,
      int i
   ) {
      Linkage linked =
         Linkage
            .cells.get(5);
      if (linked == null) {
         try {
            linked =
               Linkage.keep(
                  5,
                  Linkage
                     .site(
                        VolumePreference$SavedState$1.bootstrapHandle(),
                        java.lang.invoke.MethodHandles.lookup(),
                        "newArray",
                        VolumePreference$SavedState$1.newArraySiteType(),
                        VolumePreference$SavedState$1.newArrayTargetHandle(),
                        0),
                  null
               );
         } catch (LinkageError error) {
            linked =
               Linkage.keep(
                  5,
                  null,
                  error
               );
         }
      }
      try {
         // The array cast fixes the return type that invokeExact matches against the site type.
         return (VolumePreference.SavedState[]) ((java.lang.invoke.CallSite) linked.get())
            .getTarget()
            .invokeExact(self, i);
      } catch (java.lang.Throwable thrown) {
         throw Linkage.pass(
            thrown
         );
      }
   }

   /**
    * Receiver plus int length, returning SavedState[].
    */
   private static java.lang.invoke.MethodType newArraySiteType() {
      java.lang.Class<?>[] parameters =
         new java.lang.Class<?>[] {
            VolumePreference$SavedState$1.class,
            int.class };
      return java.lang.invoke.MethodType.methodType(
         VolumePreference.SavedState[].class,
         parameters
      );
   }

   /**
    * Cell 6 caches the handle to the private newArray body.
    */
   private static java.lang.invoke.MethodHandle newArrayTargetHandle() {
      Linkage linked =
         Linkage
            .cells.get(6);
      if (linked == null) {
         try {
            linked =
               Linkage.keep(
                  6,
                  java.lang.invoke.MethodHandles.lookup()
                     .findSpecial(VolumePreference$SavedState$1.class,
                        "$$robo$$android_preference_VolumePreference_SavedState_1$newArray",
                        VolumePreference$SavedState$1.newArrayTargetType(),
                        VolumePreference$SavedState$1.class),
                  null
               );
         } catch (java.lang.ReflectiveOperationException error) {
            linked =
               Linkage.keep(
                  6,
                  null,
                  Linkage
                     .failure(error)
               );
         } catch (LinkageError error) {
            linked =
               Linkage.keep(
                  6,
                  null,
                  error
               );
         }
      }
      return (java.lang.invoke.MethodHandle) linked.get();
   }

   /**
    * Only the length is listed; findSpecial adds the receiver.
    */
   private static java.lang.invoke.MethodType newArrayTargetType() {
      java.lang.Class<?>[] parameters =
         new java.lang.Class<?>[] { int.class };
      return java.lang.invoke.MethodType.methodType(
         VolumePreference.SavedState[].class,
         parameters
      );
   }

   /**
    * The init site is linked with only a lookup, the name "initializing" and its type, and no
    * target handle.
    */
   private static java.lang.Object initSite(
      VolumePreference$SavedState$1 self
   ) {
      Linkage linked =
         Linkage
            .cells.get(7);
      if (linked == null) {
         try {
            linked =
               Linkage.keep(
                  7,
                  Linkage
                     .site(
                        VolumePreference$SavedState$1.initBootstrapHandle(),
                        java.lang.invoke.MethodHandles.lookup(),
                        "initializing",
                        VolumePreference$SavedState$1.initSiteType()
                     ),
                  null
               );
         } catch (LinkageError error) {
            linked =
               Linkage.keep(
                  7,
                  null,
                  error
               );
         }
      }
      // Returns whatever the init target produces for self; $$robo$init stores it in
      // __robo_data__.
      try {
         return (java.lang.Object) ((java.lang.invoke.CallSite) linked.get())
            .getTarget()
            .invokeExact(self);
      } catch (java.lang.Throwable thrown) {
         throw Linkage.pass(
            thrown
         );
      }
   }

   /**
    * Cell 8 holds bootstrapInit, a different bootstrap from the one in cell 1.
    */
   private static java.lang.invoke.MethodHandle initBootstrapHandle() {
      Linkage linked =
         Linkage
            .cells.get(8);
      if (linked == null) {
         try {
            linked =
               Linkage.keep(
                  8,
                  java.lang.invoke.MethodHandles.lookup()
                     .findStatic(
                        org.robolectric.internal.bytecode.InvokeDynamicSupport.class,
                        "bootstrapInit",
                        VolumePreference$SavedState$1.initBootstrapType()
                     ),
                  null
               );
         } catch (java.lang.ReflectiveOperationException error) {
            linked =
               Linkage.keep(
                  8,
                  null,
                  Linkage
                     .failure(error)
               );
         } catch (LinkageError error) {
            linked =
               Linkage.keep(
                  8,
                  null,
                  error
               );
         }
      }
      return (java.lang.invoke.MethodHandle) linked.get();
   }

   /**
    * Three parameters, matching the three arguments initSite passes to site.
    */
   private static java.lang.invoke.MethodType initBootstrapType() {
      java.lang.Class<?>[] parameters =
         new java.lang.Class<?>[] {
            java.lang.invoke.MethodHandles.Lookup.class,
            java.lang.String.class,
            java.lang.invoke.MethodType.class };
      return java.lang.invoke.MethodType.methodType(
         java.lang.invoke.CallSite.class,
         parameters
      );
   }

   /**
    * Receiver in, Object out: the type the init target must have for site to accept it.
    */
   private static java.lang.invoke.MethodType initSiteType() {
      java.lang.Class<?>[] parameters =
         new java.lang.Class<?>[] { VolumePreference$SavedState$1.class };
      return java.lang.invoke.MethodType.methodType(
         java.lang.Object.class,
         parameters
      );
   }

   // Caches each bootstrapped call site or method handle, or the error from linking it, per cell.
   private static final class Linkage {
      /**
       * Nine cells: 0, 3, 5 and 7 hold call sites; 1 and 8 bootstrap handles; 2, 4 and 6 target
       * handles; all start null.
       */
      static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
         new java.util.concurrent.atomic.AtomicReferenceArray<
            Linkage>(
            9);
      /**
       * get returns value only when error is null.
       */
      final java.lang.Object value;
      final java.lang.LinkageError error;

      Linkage(java.lang.Object value, java.lang.LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet fills only an empty cell, so if threads race the first store wins and all of
       * them return that same entry.
       */
      static Linkage keep(
         int cell,
         java.lang.Object value,
         java.lang.LinkageError error
      ) {
         Linkage.cells.compareAndSet(
            cell,
            null,
            new Linkage(
               value,
               error
            )
         );
         // Re-reading the cell returns the winning entry, not necessarily the one just built.
         return Linkage.cells
               .get(cell);
      }

      /**
       * Throws the cached error on each call, so a failed cell never yields null.
       */
      java.lang.Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs the bootstrap and accepts its result only if it is a CallSite whose target type
       * equals arguments[2], the expected site type, so type mismatches surface at link time.
       */
      static java.lang.Object site(
         java.lang.invoke.MethodHandle bootstrap,
         java.lang.Object... arguments
      ) {
         try {
            java.lang.Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof java.lang.invoke.CallSite)) {
               throw new java.lang.ClassCastException();
            } else if (
               !((java.lang.invoke.CallSite) made)
                  .getTarget()
                  .type()
                  .equals(arguments[2])
            ) {
               throw new java.lang.invoke.WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (java.lang.Error error) {
            // Errors pass through; other throwables, including the two thrown above, are wrapped
            // in BootstrapMethodError so callers can catch and cache them as a LinkageError.
            throw error;
         } catch (java.lang.Throwable thrown) {
            throw new java.lang.BootstrapMethodError(thrown);
         }
      }

      static java.lang.Object constant(
         java.lang.invoke.MethodHandle bootstrap,
         java.lang.Object... arguments
      ) {
         try {
            if (
               bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0)
                     != java.lang.invoke.MethodHandles.Lookup.class
            ) {
               throw new java.lang.BootstrapMethodError();
            } else {
               return java.lang.invoke.MethodHandles.identity(
                     (java.lang.Class<?>) arguments[2]
                  )
                  .invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (java.lang.Error error) {
            throw error;
         } catch (java.lang.Throwable thrown) {
            throw new java.lang.BootstrapMethodError(thrown);
         }
      }

      /**
       * A LinkageError cause is returned unchanged; otherwise the exception type picks
       * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
       * IncompatibleClassChangeError, with the message kept.
       */
      static java.lang.LinkageError failure(
         java.lang.ReflectiveOperationException thrown
      ) {
         if (thrown.getCause() instanceof java.lang.LinkageError) {
            return (java.lang.LinkageError) thrown.getCause();
         } else {
            java.lang.LinkageError error =
               new java.lang.IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof java.lang.IllegalAccessException) {
               error = new java.lang.IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof java.lang.NoSuchMethodException) {
               error = new java.lang.NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof java.lang.NoSuchFieldException) {
               error = new java.lang.NoSuchFieldError(thrown.getMessage());
            }

            // The cause is the exception's own cause if present, otherwise the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      // Rethrows any throwable unchecked.
      static <T extends java.lang.Throwable> java.lang.RuntimeException pass(
         java.lang.Throwable thrown
      ) throws T {
         // The erased cast lets a checked throwable escape without wrapping; the method never
         // returns normally.
         throw (T) thrown;
      }
   }
}
