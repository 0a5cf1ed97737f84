/*
 * Implements the Parcelable.Creator for MediaProjectionInfo: createFromParcel builds one from a
 * Parcel and newArray allocates a typed array. The public entry points do not run their bodies
 * directly. Each calls a static helper that lazily links a CallSite through Robolectric's
 * InvokeDynamicSupport bootstrap, passing a direct handle to the matching private $$robo$$ method,
 * then invokes whatever target that call site holds. The constructor first fills __robo_data__
 * through a separate bootstrapInit call site, then dispatches the empty constructor body the same
 * way. Linked handles, call sites and linkage errors are cached for the whole class in the nested
 * Linkage table, one slot per index.
 */
package android.media.projection;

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

@DoNotMock(
   value = "This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it"
)
public class MediaProjectionInfo$1 implements Parcelable.Creator<MediaProjectionInfo>, ShadowedObject {
   /**
    * Per-instance data produced by the init call site, set once in $$robo$init and returned by
    * $$robo$getData. Being transient, it is skipped by Java serialization.
    */
   public transient Object __robo_data__;

   /**
    * Empty constructor body, reached through the call site linked in invokeConstructor.
    */
   private void $$robo$$android_media_projection_MediaProjectionInfo_1$__constructor__() {
   }

   /**
    * Reached through a findSpecial handle, which lets the call site target this private method.
    */
   private final MediaProjectionInfo $$robo$$android_media_projection_MediaProjectionInfo_1$createFromParcel(Parcel in) {
      return new MediaProjectionInfo(in);
   }

   /**
    * Returns an array of size null slots, e.g. size 3 gives [null, null, null]. A negative size
    * throws NegativeArraySizeException.
    */
   private final MediaProjectionInfo[] $$robo$$android_media_projection_MediaProjectionInfo_1$newArray(int size) {
      return new MediaProjectionInfo[size];
   }

   private void __constructor__() {
      this.$$robo$$android_media_projection_MediaProjectionInfo_1$__constructor__();
   }

   /**
    * Order matters: $$robo$init stores __robo_data__ before the constructor call site is invoked,
    * so the data is already present when the body is dispatched.
    */
   MediaProjectionInfo$1() {
      this.$$robo$init();
      invokeConstructor(this);
   }

   /**
    * Delegates to the call site cached in slot 3. The result is whatever that site's current
    * target returns.
    */
   public MediaProjectionInfo createFromParcel(Parcel in) {
      return createFromParcelSite(this, in);
   }

   public MediaProjectionInfo[] newArray(int size) {
      return newArraySite(this, size);
   }

   /**
    * The null guard keeps the first value, so a repeated call does not run the init call site
    * again.
    */
   protected void $$robo$init() {
      if (this.__robo_data__ == null) {
         this.__robo_data__ = initSite(this);
      }

   }

   public Object $$robo$getData() {
      return this.__robo_data__;
   }

   /**
    * Links slot 0 once. The bootstrap receives the lookup, the name __constructor__, the site type
    * (MediaProjectionInfo$1)void, the handle to the body and the flag 0. A LinkageError from
    * linking is cached, so every later construction rethrows it instead of retrying.
    */
   private static void invokeConstructor(MediaProjectionInfo$1 instance) {
      Linkage cell = Linkage.cells.get(0);
      if (cell == null) {
         try {
            Object site = MediaProjectionInfo$1.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0);
            cell = MediaProjectionInfo$1.Linkage.keep(0, site, (LinkageError)null);
         } catch (LinkageError error) {
            cell = MediaProjectionInfo$1.Linkage.keep(0, (Object)null, error);
         }
      }

      try {
         ((CallSite)cell.get()).getTarget().invokeExact(instance);
      } catch (Throwable thrown) {
         // Any throwable from the target, checked or not, escapes unchanged. pass never returns
         // normally, so the throw keyword only marks this path as ending.
         throw MediaProjectionInfo$1.Linkage.pass(thrown);
      }
   }

   /**
    * Slot 1 caches the static InvokeDynamicSupport.bootstrap handle shared by the three member
    * call sites. A lookup failure is converted to a LinkageError by failure and cached.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage cell = Linkage.cells.get(1);
      if (cell == null) {
         try {
            Object handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
            cell = MediaProjectionInfo$1.Linkage.keep(1, handle, (LinkageError)null);
         } catch (ReflectiveOperationException exception) {
            cell = MediaProjectionInfo$1.Linkage.keep(1, (Object)null, MediaProjectionInfo$1.Linkage.failure(exception));
         } catch (LinkageError error) {
            cell = MediaProjectionInfo$1.Linkage.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   /**
    * The signature (Lookup, String, MethodType, MethodHandle, int) returning CallSite must match
    * the five arguments passed after the handle in each site call.
    */
   private static MethodType bootstrapType() {
      Class[] ptypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
      return MethodType.methodType(CallSite.class, ptypes);
   }

   private static MethodType constructorSiteType() {
      Class[] ptypes = new Class[]{MediaProjectionInfo$1.class};
      return MethodType.methodType(Void.TYPE, ptypes);
   }

   /**
    * findSpecial with this class as caller binds exactly this class's private method, with no
    * virtual dispatch. Its type, with the receiver prepended, becomes (MediaProjectionInfo$1)void,
    * which equals constructorSiteType.
    */
   private static MethodHandle constructorHandle() {
      Linkage cell = Linkage.cells.get(2);
      if (cell == null) {
         try {
            Object handle = MethodHandles.lookup().findSpecial(MediaProjectionInfo$1.class, "$$robo$$android_media_projection_MediaProjectionInfo_1$__constructor__", noArgVoidType(), MediaProjectionInfo$1.class);
            cell = MediaProjectionInfo$1.Linkage.keep(2, handle, (LinkageError)null);
         } catch (ReflectiveOperationException exception) {
            cell = MediaProjectionInfo$1.Linkage.keep(2, (Object)null, MediaProjectionInfo$1.Linkage.failure(exception));
         } catch (LinkageError error) {
            cell = MediaProjectionInfo$1.Linkage.keep(2, (Object)null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   private static MethodType noArgVoidType() {
      Class[] ptypes = new Class[0];
      return MethodType.methodType(Void.TYPE, ptypes);
   }

   private static MediaProjectionInfo createFromParcelSite(MediaProjectionInfo$1 instance, Parcel in) {
      Linkage cell = Linkage.cells.get(3);
      if (cell == null) {
         try {
            // The site type takes the receiver explicitly, (MediaProjectionInfo$1,
            // Parcel)MediaProjectionInfo. Linkage.site rejects any call site whose target type
            // differs from it.
            Object site = MediaProjectionInfo$1.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0);
            cell = MediaProjectionInfo$1.Linkage.keep(3, site, (LinkageError)null);
         } catch (LinkageError error) {
            cell = MediaProjectionInfo$1.Linkage.keep(3, (Object)null, error);
         }
      }

      try {
         // invokeExact requires the cast and argument types to match the site type exactly. A
         // mismatch throws WrongMethodTypeException, which pass rethrows.
         return (MediaProjectionInfo)((CallSite)cell.get()).getTarget().invokeExact(instance, in);
      } catch (Throwable thrown) {
         throw MediaProjectionInfo$1.Linkage.pass(thrown);
      }
   }

   private static MethodType createFromParcelSiteType() {
      Class[] ptypes = new Class[]{MediaProjectionInfo$1.class, Parcel.class};
      return MethodType.methodType(MediaProjectionInfo.class, ptypes);
   }

   private static MethodHandle createFromParcelHandle() {
      Linkage cell = Linkage.cells.get(4);
      if (cell == null) {
         try {
            Object handle = MethodHandles.lookup().findSpecial(MediaProjectionInfo$1.class, "$$robo$$android_media_projection_MediaProjectionInfo_1$createFromParcel", createFromParcelType(), MediaProjectionInfo$1.class);
            cell = MediaProjectionInfo$1.Linkage.keep(4, handle, (LinkageError)null);
         } catch (ReflectiveOperationException exception) {
            cell = MediaProjectionInfo$1.Linkage.keep(4, (Object)null, MediaProjectionInfo$1.Linkage.failure(exception));
         } catch (LinkageError error) {
            cell = MediaProjectionInfo$1.Linkage.keep(4, (Object)null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   private static MethodType createFromParcelType() {
      Class[] ptypes = new Class[]{Parcel.class};
      return MethodType.methodType(MediaProjectionInfo.class, ptypes);
   }

   private static MediaProjectionInfo[] newArraySite(MediaProjectionInfo$1 instance, int size) {
      Linkage cell = Linkage.cells.get(5);
      if (cell == null) {
         try {
            Object site = MediaProjectionInfo$1.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0);
            cell = MediaProjectionInfo$1.Linkage.keep(5, site, (LinkageError)null);
         } catch (LinkageError error) {
            cell = MediaProjectionInfo$1.Linkage.keep(5, (Object)null, error);
         }
      }

      try {
         // size stays a primitive int to match Integer.TYPE in newArraySiteType. A boxed Integer
         // would not match under invokeExact.
         return (MediaProjectionInfo[])((CallSite)cell.get()).getTarget().invokeExact(instance, size);
      } catch (Throwable thrown) {
         throw MediaProjectionInfo$1.Linkage.pass(thrown);
      }
   }

   private static MethodType newArraySiteType() {
      Class[] ptypes = new Class[]{MediaProjectionInfo$1.class, Integer.TYPE};
      return MethodType.methodType(MediaProjectionInfo[].class, ptypes);
   }

   private static MethodHandle newArrayHandle() {
      Linkage cell = Linkage.cells.get(6);
      if (cell == null) {
         try {
            Object handle = MethodHandles.lookup().findSpecial(MediaProjectionInfo$1.class, "$$robo$$android_media_projection_MediaProjectionInfo_1$newArray", newArrayType(), MediaProjectionInfo$1.class);
            cell = MediaProjectionInfo$1.Linkage.keep(6, handle, (LinkageError)null);
         } catch (ReflectiveOperationException exception) {
            cell = MediaProjectionInfo$1.Linkage.keep(6, (Object)null, MediaProjectionInfo$1.Linkage.failure(exception));
         } catch (LinkageError error) {
            cell = MediaProjectionInfo$1.Linkage.keep(6, (Object)null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   private static MethodType newArrayType() {
      Class[] ptypes = new Class[]{Integer.TYPE};
      return MethodType.methodType(MediaProjectionInfo[].class, ptypes);
   }

   /**
    * Uses a different bootstrap, bootstrapInit, with only the lookup, the name initializing and
    * the type (MediaProjectionInfo$1)Object. No target handle is supplied, so the value stored in
    * __robo_data__ comes from whatever that call site returns.
    */
   private static Object initSite(MediaProjectionInfo$1 instance) {
      Linkage cell = Linkage.cells.get(7);
      if (cell == null) {
         try {
            Object site = MediaProjectionInfo$1.Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType());
            cell = MediaProjectionInfo$1.Linkage.keep(7, site, (LinkageError)null);
         } catch (LinkageError error) {
            cell = MediaProjectionInfo$1.Linkage.keep(7, (Object)null, error);
         }
      }

      try {
         return (Object)((CallSite)cell.get()).getTarget().invokeExact(instance);
      } catch (Throwable thrown) {
         throw MediaProjectionInfo$1.Linkage.pass(thrown);
      }
   }

   /**
    * Slot 8 caches the bootstrapInit handle, with the same failure mapping and caching as slot 1.
    */
   private static MethodHandle bootstrapInitHandle() {
      Linkage cell = Linkage.cells.get(8);
      if (cell == null) {
         try {
            Object handle = MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType());
            cell = MediaProjectionInfo$1.Linkage.keep(8, handle, (LinkageError)null);
         } catch (ReflectiveOperationException exception) {
            cell = MediaProjectionInfo$1.Linkage.keep(8, (Object)null, MediaProjectionInfo$1.Linkage.failure(exception));
         } catch (LinkageError error) {
            cell = MediaProjectionInfo$1.Linkage.keep(8, (Object)null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   private static MethodType bootstrapInitType() {
      Class[] ptypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, ptypes);
   }

   private static MethodType initSiteType() {
      Class[] ptypes = new Class[]{MediaProjectionInfo$1.class};
      return MethodType.methodType(Object.class, ptypes);
   }

   /**
    * Each immutable cell holds either a linked value or the LinkageError from linking it. Slots: 0
    * constructor site, 1 bootstrap handle, 2 constructor body handle, 3 and 4 createFromParcel
    * site and handle, 5 and 6 newArray site and handle, 7 init site, 8 bootstrapInit handle.
    */
   private static final class Linkage {
      static final AtomicReferenceArray<MediaProjectionInfo$1.Linkage> cells = new AtomicReferenceArray<>(9);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet keeps the first cell stored. If two threads link the same slot at once, the
       * loser drops its own result and returns the winner's, so all callers share one call site or
       * one error.
       */
      static MediaProjectionInfo$1.Linkage keep(int index, Object value, LinkageError error) {
         cells.compareAndSet(index, null, new MediaProjectionInfo$1.Linkage(value, error));
         return (MediaProjectionInfo$1.Linkage)cells.get(index);
      }

      /**
       * Rethrows the cached error on each access, so a failed link fails the same way every time.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * args[2] is the requested MethodType, because every caller passes lookup, name and type
       * first. The bootstrap result must be a CallSite whose target type equals it exactly.
       * Non-Error throwables, including the ClassCastException and WrongMethodTypeException thrown
       * here, are wrapped in BootstrapMethodError, a LinkageError that the callers then cache.
       */
      static Object site(MethodHandle handle, Object... args) {
         try {
            Object callSite = handle.invokeWithArguments(args);
            if (!(callSite instanceof CallSite)) {
               throw new ClassCastException();
            } else if (((CallSite)callSite).getTarget().type().equals(args[2])) {
               return callSite;
            } else {
               throw new WrongMethodTypeException();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Accepts only a handle with at least two parameters whose first is Lookup. It invokes the
       * handle and passes the result through an identity handle for the class in args[2]. A handle
       * of any other shape gives a bare BootstrapMethodError.
       */
      static Object constant(MethodHandle handle, Object... args) {
         try {
            if (handle.type().parameterCount() >= 2 && handle.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class)args[2]).invoke(handle.invokeWithArguments(args));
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
       * Maps a reflective failure to the matching LinkageError. For example, NoSuchMethodException
       * becomes NoSuchMethodError and IllegalAccessException becomes IllegalAccessError, while
       * other kinds fall back to IncompatibleClassChangeError. If the exception already wraps a
       * LinkageError, that error is returned as it is.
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

            ((LinkageError)error).initCause(cause.getCause() != null ? cause.getCause() : cause);
            return (LinkageError)error;
         }
      }

      // Rethrows any throwable unchecked by erasing its type.
      static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
         // Callers infer T as RuntimeException, so checked throwables, such as those declared by
         // invokeExact, leave without wrapping or a throws clause.
         throw (T)exception;
      }
   }
}
