/*
 * Supplies the Parcelable creator for CursorAnchorInfo, sending its constructor body,
 * createFromParcel and newArray through call sites bootstrapped by Robolectric's
 * InvokeDynamicSupport. Every public entry point calls a static link method that, the first time,
 * asks the bootstrap for a CallSite, verifies its target type, stores it in a shared Linkage cell
 * and invokes the target exactly. The private $$robo$$ methods serve as the default targets handed
 * to the bootstrap. The constructor runs $$robo$init ahead of the constructor body, so
 * __robo_data__ is ready first. Sites, handles and linking errors are cached per class and shared
 * by all instances.
 */
package android.view.inputmethod;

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

/**
 * Marks the creator as not to be mocked; the message steers test authors to real instances,
 * builders or shadows.
 */
@DoNotMock(
   value = "This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it"
)
public class CursorAnchorInfo$1 implements Parcelable.Creator<CursorAnchorInfo>, ShadowedObject {
   /**
    * Per-instance object produced by the init call site; transient excludes it from Java
    * serialization, and $$robo$init assigns it only while it is null.
    */
   public transient Object __robo_data__;

   /**
    * Empty constructor body, given to the bootstrap as the default target for cell 0.
    */
   private void $$robo$$android_view_inputmethod_CursorAnchorInfo_1$__constructor__() {
   }

   /**
    * Default createFromParcel body: reads the CursorAnchorInfo through its single-argument Parcel
    * constructor.
    */
   private final CursorAnchorInfo $$robo$$android_view_inputmethod_CursorAnchorInfo_1$createFromParcel(Parcel source) {
      return new CursorAnchorInfo(source);
   }

   /**
    * Default newArray body; size 0 yields an empty array and a negative size throws
    * NegativeArraySizeException.
    */
   private final CursorAnchorInfo[] $$robo$$android_view_inputmethod_CursorAnchorInfo_1$newArray(int size) {
      return new CursorAnchorInfo[size];
   }

   private void __constructor__() {
      this.$$robo$$android_view_inputmethod_CursorAnchorInfo_1$__constructor__();
   }

   /**
    * Calling $$robo$init before linkConstructor ensures __robo_data__ exists before the
    * constructor body runs through its call site.
    */
   CursorAnchorInfo$1() {
      this.$$robo$init();
      linkConstructor(this);
   }

   @Override
   public CursorAnchorInfo createFromParcel(Parcel parcel) {
      // Goes through cell 3; exceptions from the target are rethrown unchanged by Linkage.pass.
      return linkCreateFromParcel(this, parcel);
   }

   @Override
   public CursorAnchorInfo[] newArray(int size) {
      return linkNewArray(this, size);
   }

   protected void $$robo$init() {
      if (this.__robo_data__ == null) {
         this.__robo_data__ = linkInit(this);
      }

   }

   public Object $$robo$getData() {
      return this.__robo_data__;
   }

   /**
    * On first use links cell 0 by passing the bootstrap the lookup, the name, the type
    * (CursorAnchorInfo$1)void, the default handle and the int 0. A LinkageError during linking is
    * cached in the cell, so each later construction rethrows it rather than linking again.
    */
   private static void linkConstructor(final CursorAnchorInfo$1 creator) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      // invokeExact requires the exact shape (CursorAnchorInfo$1)void, which site() has already
      // confirmed for the target.
      try {
         ((CallSite)linked.get()).getTarget().invokeExact(creator);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Looks up the static InvokeDynamicSupport.bootstrap handle a single time and caches it in cell
    * 1; reflective failures are converted to the matching LinkageError and cached too.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      // If the lookup failed, get() throws the stored error each time.
      return (MethodHandle)linked.get();
   }

   /**
    * The type (Lookup, String, MethodType, MethodHandle, int)CallSite, matching the five arguments
    * given to site() for cells 0, 3 and 5.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType constructorType() {
      Class<?>[] parameters = new Class<?>[]{CursorAnchorInfo$1.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * findSpecial with this class as caller binds the private body without virtual dispatch and
    * puts the receiver first, giving (CursorAnchorInfo$1)void, equal to constructorType.
    */
   private static MethodHandle constructorHandle() {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(CursorAnchorInfo$1.class, "$$robo$$android_view_inputmethod_CursorAnchorInfo_1$__constructor__", noArgsVoidType(), CursorAnchorInfo$1.class), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(2, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType noArgsVoidType() {
      Class<?>[] parameters = new Class<?>[0];
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * Mirrors linkConstructor for cell 3, with site type (CursorAnchorInfo$1,
    * Parcel)CursorAnchorInfo and the private createFromParcel body as default target.
    */
   private static CursorAnchorInfo linkCreateFromParcel(final CursorAnchorInfo$1 creator, final Parcel parcel) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }

      try {
         // The cast belongs to the exact call shape; without it invokeExact would see an Object
         // return type that does not match the site.
         return (CursorAnchorInfo)((CallSite)linked.get()).getTarget().invokeExact(creator, parcel);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType createFromParcelType() {
      Class<?>[] parameters = new Class<?>[]{CursorAnchorInfo$1.class, Parcel.class};
      return MethodType.methodType(CursorAnchorInfo.class, parameters);
   }

   /**
    * Stores in cell 4 a handle typed (CursorAnchorInfo$1, Parcel)CursorAnchorInfo, as findSpecial
    * places the receiver before parcelType's parameters.
    */
   private static MethodHandle createFromParcelHandle() {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(CursorAnchorInfo$1.class, "$$robo$$android_view_inputmethod_CursorAnchorInfo_1$createFromParcel", parcelType(), CursorAnchorInfo$1.class), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(4, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Type without the receiver, which findSpecial adds.
    */
   private static MethodType parcelType() {
      Class<?>[] parameters = new Class<?>[]{Parcel.class};
      return MethodType.methodType(CursorAnchorInfo.class, parameters);
   }

   /**
    * Cell 5 links newArray, passing the int size straight to the target.
    */
   private static CursorAnchorInfo[] linkNewArray(final CursorAnchorInfo$1 creator, final int size) {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }

      try {
         return (CursorAnchorInfo[])((CallSite)linked.get()).getTarget().invokeExact(creator, size);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   private static MethodType newArrayType() {
      Class<?>[] parameters = new Class<?>[]{CursorAnchorInfo$1.class, Integer.TYPE};
      return MethodType.methodType(CursorAnchorInfo[].class, parameters);
   }

   /**
    * Cell 6 holds the private newArray body, typed (CursorAnchorInfo$1, int)CursorAnchorInfo[]
    * once findSpecial adds the receiver.
    */
   private static MethodHandle newArrayHandle() {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(CursorAnchorInfo$1.class, "$$robo$$android_view_inputmethod_CursorAnchorInfo_1$newArray", intType(), CursorAnchorInfo$1.class), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(6, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(6, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType intType() {
      Class<?>[] parameters = new Class<?>[]{Integer.TYPE};
      return MethodType.methodType(CursorAnchorInfo[].class, parameters);
   }

   /**
    * Cell 7 is linked through bootstrapInit with only the lookup, the name and the type, without a
    * default handle; its target takes the creator and returns the object stored in __robo_data__.
    */
   private static Object linkInit(final CursorAnchorInfo$1 creator) {
      Linkage linked = Linkage.cells.get(7);
      if (linked == null) {
         try {
            linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(7, null, error);
         }
      }

      try {
         return (Object)((CallSite)linked.get()).getTarget().invokeExact(creator);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Caches in cell 8 the static InvokeDynamicSupport.bootstrapInit handle that linkInit needs.
    */
   private static MethodHandle bootstrapInitHandle() {
      Linkage linked = Linkage.cells.get(8);
      if (linked == null) {
         try {
            linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(8, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(8, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * The three-argument bootstrap type (Lookup, String, MethodType)CallSite, matching linkInit's
    * arguments.
    */
   private static MethodType bootstrapInitType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType initType() {
      Class<?>[] parameters = new Class<?>[]{CursorAnchorInfo$1.class};
      return MethodType.methodType(Object.class, parameters);
   }

   // Caches each lazily linked call site or method handle, or the error raised while linking it.
   private static final class Linkage {
      /**
       * Nine cells, indexes 0 to 8, one for each link or lookup method above; null means not yet
       * linked.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet stores only the first result; a thread that loses the race gets the stored
       * entry back. Example: two threads link cell 5 together; each builds a site, yet both go on
       * to use the single stored one.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * arguments holds lookup, name, type and extras in that order, so arguments[2] is the
       * expected type. A result that is not a CallSite, or whose target type differs, is rejected;
       * these and other non-Error throwables are wrapped in BootstrapMethodError, which the link
       * methods catch as a LinkageError and cache.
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

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
       * Returns a LinkageError cause unchanged. Otherwise it starts from
       * IncompatibleClassChangeError and swaps in IllegalAccessError, NoSuchMethodError or
       * NoSuchFieldError for the corresponding reflective exception.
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

            // Chains the underlying cause if present, else the reflective exception itself,
            // keeping the failed lookup in the stack trace.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      // Rethrows any throwable without the caller having to declare it.
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // The RuntimeException return type lets callers write throw pass(...) as a statement; the
         // method always throws.
         throw (T)thrown;
      }
   }
}
