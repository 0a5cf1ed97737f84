/*
 * Acts as the Parcelable creator for ContentProviderOperation, but its constructor,
 * createFromParcel and newArray do not run their bodies directly. Each one calls a static site$N
 * helper. On first use that helper asks InvokeDynamicSupport.bootstrap for a CallSite, built from
 * the method name, its exact type and a handle to the private $$robo$$ method that holds the real
 * body. It then invokes the site's target. Linkage results and failures are stored in one shared
 * nine-cell array, and the first result stored in a cell is reused by every later call. The
 * constructor fills __robo_data__ through the bootstrapInit site before it runs the constructor
 * site.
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

/**
 * Error Prone reports any attempt to mock this type and shows the value text as guidance.
 */
@DoNotMock(
   value = "This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it"
)
public class ContentProviderOperation$1 implements Parcelable.Creator<ContentProviderOperation>, ShadowedObject {
   /**
    * Per-instance object returned by the bootstrapInit call site, set at most once by $$robo$init
    * and read by $$robo$getData; being transient, it is skipped by Java serialization.
    */
   public transient Object __robo_data__;

   /**
    * Real constructor body, which is empty; site$0 reaches it through the handle built in
    * handle$1.
    */
   private void $$robo$$android_content_ContentProviderOperation_1$__constructor__() {
   }

   /**
    * Real body of createFromParcel: builds the operation from the parcel through the two-argument
    * constructor, with null as the second argument.
    */
   private final ContentProviderOperation $$robo$$android_content_ContentProviderOperation_1$createFromParcel(Parcel source) {
      return new ContentProviderOperation(source, null);
   }

   /**
    * Real body of newArray; a negative size makes the array creation throw
    * NegativeArraySizeException.
    */
   private final ContentProviderOperation[] $$robo$$android_content_ContentProviderOperation_1$newArray(int size) {
      return new ContentProviderOperation[size];
   }

   private void __constructor__() {
      this.$$robo$$android_content_ContentProviderOperation_1$__constructor__();
   }

   /**
    * $$robo$init runs before site$0, so __robo_data__ is already set when the constructor call
    * site is invoked.
    */
   ContentProviderOperation$1() {
      this.$$robo$init();
      site$0(this);
   }

   @Override
   public ContentProviderOperation createFromParcel(Parcel parcel) {
      // Whatever the call site's target does decides the result; the private createFromParcel body
      // is only the handle given to the bootstrap.
      return site$1(this, parcel);
   }

   @Override
   public ContentProviderOperation[] newArray(int i) {
      // Delegates to site$2; the size travels as a primitive int so it matches the site type
      // exactly.
      return site$2(this, i);
   }

   /**
    * Only the first call fetches data from the site$3 call site; later calls keep the existing
    * value.
    */
   protected void $$robo$init() {
      if (this.__robo_data__ == null) {
         this.__robo_data__ = site$3(this);
      }

   }

   public Object $$robo$getData() {
      return this.__robo_data__;
   }

   /**
    * Cell 0 caches the constructor CallSite. On first use, Linkage.site receives the bootstrap
    * handle, a lookup on this class, the name __constructor__, the type (receiver)void, the
    * private body handle and the int 0. If linking throws a LinkageError, that error is cached
    * instead, so every later call rethrows it.
    */
   private static void site$0(ContentProviderOperation$1 receiver) {
      ContentProviderOperation$1.Linkage linked = ContentProviderOperation$1.Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = ContentProviderOperation$1.Linkage.keep(0, ContentProviderOperation$1.Linkage.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0), null);
         } catch (LinkageError error) {
            linked = ContentProviderOperation$1.Linkage.keep(0, null, error);
         }
      }

      // invokeExact requires the call's static type to match type$1 exactly, one receiver argument
      // and no result; anything the target throws is rethrown unchanged through pass.
      try {
         ((CallSite)linked.get()).getTarget().invokeExact(receiver);
      } catch (Throwable thrown) {
         throw ContentProviderOperation$1.Linkage.pass(thrown);
      }
   }

   /**
    * Cell 1 holds the handle to InvokeDynamicSupport.bootstrap, which all three method sites
    * share; a failed reflective lookup becomes the matching LinkageError through failure and is
    * cached.
    */
   private static MethodHandle handle$0() {
      ContentProviderOperation$1.Linkage linked = ContentProviderOperation$1.Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = ContentProviderOperation$1.Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
         } catch (ReflectiveOperationException error) {
            linked = ContentProviderOperation$1.Linkage.keep(1, null, ContentProviderOperation$1.Linkage.failure(error));
         } catch (LinkageError error) {
            linked = ContentProviderOperation$1.Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * The bootstrap signature (Lookup, String, MethodType, MethodHandle, int) returning CallSite
    * matches the five values each method site passes after the bootstrap handle.
    */
   private static MethodType type$0() {
      Class[] parameters = new Class[5];
      parameters[0] = MethodHandles.Lookup.class;
      parameters[1] = String.class;
      parameters[2] = MethodType.class;
      parameters[3] = MethodHandle.class;
      parameters[4] = Integer.TYPE;
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType type$1() {
      Class[] parameters = new Class[]{ContentProviderOperation$1.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * findSpecial with this class as the special caller calls the private body without virtual
    * dispatch, and the receiver is prepended to type$2, giving (ContentProviderOperation$1)void.
    */
   private static MethodHandle handle$1() {
      ContentProviderOperation$1.Linkage linked = ContentProviderOperation$1.Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = ContentProviderOperation$1.Linkage.keep(2, MethodHandles.lookup().findSpecial(ContentProviderOperation$1.class, "$$robo$$android_content_ContentProviderOperation_1$__constructor__", type$2(), ContentProviderOperation$1.class), null);
         } catch (ReflectiveOperationException error) {
            linked = ContentProviderOperation$1.Linkage.keep(2, null, ContentProviderOperation$1.Linkage.failure(error));
         } catch (LinkageError error) {
            linked = ContentProviderOperation$1.Linkage.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType type$2() {
      Class[] parameters = new Class[0];
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * Cell 3 uses the same scheme for createFromParcel, with type (receiver, Parcel) returning
    * ContentProviderOperation; the cast on the invokeExact result must name exactly that return
    * type.
    */
   private static ContentProviderOperation site$1(ContentProviderOperation$1 receiver, Parcel parcel) {
      ContentProviderOperation$1.Linkage linked = ContentProviderOperation$1.Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = ContentProviderOperation$1.Linkage.keep(3, ContentProviderOperation$1.Linkage.site(handle$0(), MethodHandles.lookup(), "createFromParcel", type$3(), handle$2(), 0), null);
         } catch (LinkageError error) {
            linked = ContentProviderOperation$1.Linkage.keep(3, null, error);
         }
      }

      try {
         return (ContentProviderOperation)((CallSite)linked.get()).getTarget().invokeExact(receiver, parcel);
      } catch (Throwable thrown) {
         throw ContentProviderOperation$1.Linkage.pass(thrown);
      }
   }

   private static MethodType type$3() {
      Class[] parameters = new Class[]{ContentProviderOperation$1.class, Parcel.class};
      return MethodType.methodType(ContentProviderOperation.class, parameters);
   }

   /**
    * Cell 4 holds the special handle to the private createFromParcel body, typed (receiver,
    * Parcel) returning ContentProviderOperation once the receiver is prepended.
    */
   private static MethodHandle handle$2() {
      ContentProviderOperation$1.Linkage linked = ContentProviderOperation$1.Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = ContentProviderOperation$1.Linkage.keep(4, MethodHandles.lookup().findSpecial(ContentProviderOperation$1.class, "$$robo$$android_content_ContentProviderOperation_1$createFromParcel", type$4(), ContentProviderOperation$1.class), null);
         } catch (ReflectiveOperationException error) {
            linked = ContentProviderOperation$1.Linkage.keep(4, null, ContentProviderOperation$1.Linkage.failure(error));
         } catch (LinkageError error) {
            linked = ContentProviderOperation$1.Linkage.keep(4, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType type$4() {
      Class[] parameters = new Class[]{Parcel.class};
      return MethodType.methodType(ContentProviderOperation.class, parameters);
   }

   /**
    * Cell 5 links newArray with type (receiver, int) returning ContentProviderOperation[]; the
    * private body handle comes from handle$3.
    */
   private static ContentProviderOperation[] site$2(ContentProviderOperation$1 receiver, int size) {
      ContentProviderOperation$1.Linkage linked = ContentProviderOperation$1.Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = ContentProviderOperation$1.Linkage.keep(5, ContentProviderOperation$1.Linkage.site(handle$0(), MethodHandles.lookup(), "newArray", type$5(), handle$3(), 0), null);
         } catch (LinkageError error) {
            linked = ContentProviderOperation$1.Linkage.keep(5, null, error);
         }
      }

      try {
         return (ContentProviderOperation[])((CallSite)linked.get()).getTarget().invokeExact(receiver, size);
      } catch (Throwable thrown) {
         throw ContentProviderOperation$1.Linkage.pass(thrown);
      }
   }

   private static MethodType type$5() {
      Class[] parameters = new Class[]{ContentProviderOperation$1.class, Integer.TYPE};
      return MethodType.methodType(ContentProviderOperation[].class, parameters);
   }

   /**
    * Cell 6 holds the special handle to the private newArray body.
    */
   private static MethodHandle handle$3() {
      ContentProviderOperation$1.Linkage linked = ContentProviderOperation$1.Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = ContentProviderOperation$1.Linkage.keep(6, MethodHandles.lookup().findSpecial(ContentProviderOperation$1.class, "$$robo$$android_content_ContentProviderOperation_1$newArray", type$6(), ContentProviderOperation$1.class), null);
         } catch (ReflectiveOperationException error) {
            linked = ContentProviderOperation$1.Linkage.keep(6, null, ContentProviderOperation$1.Linkage.failure(error));
         } catch (LinkageError error) {
            linked = ContentProviderOperation$1.Linkage.keep(6, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType type$6() {
      Class[] parameters = new Class[]{Integer.TYPE};
      return MethodType.methodType(ContentProviderOperation[].class, parameters);
   }

   /**
    * Cell 7 links through bootstrapInit with only three caller values, a lookup, the name
    * initializing and the type (receiver)Object, so no body handle or int is passed; the target's
    * result is stored into __robo_data__.
    */
   private static Object site$3(ContentProviderOperation$1 receiver) {
      ContentProviderOperation$1.Linkage linked = ContentProviderOperation$1.Linkage.cells.get(7);
      if (linked == null) {
         try {
            linked = ContentProviderOperation$1.Linkage.keep(7, ContentProviderOperation$1.Linkage.site(handle$4(), MethodHandles.lookup(), "initializing", type$8()), null);
         } catch (LinkageError error) {
            linked = ContentProviderOperation$1.Linkage.keep(7, null, error);
         }
      }

      try {
         return (Object)((CallSite)linked.get()).getTarget().invokeExact(receiver);
      } catch (Throwable thrown) {
         throw ContentProviderOperation$1.Linkage.pass(thrown);
      }
   }

   /**
    * Cell 8 holds the handle to InvokeDynamicSupport.bootstrapInit, looked up with the
    * three-parameter type$7.
    */
   private static MethodHandle handle$4() {
      ContentProviderOperation$1.Linkage linked = ContentProviderOperation$1.Linkage.cells.get(8);
      if (linked == null) {
         try {
            linked = ContentProviderOperation$1.Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$7()), null);
         } catch (ReflectiveOperationException error) {
            linked = ContentProviderOperation$1.Linkage.keep(8, null, ContentProviderOperation$1.Linkage.failure(error));
         } catch (LinkageError error) {
            linked = ContentProviderOperation$1.Linkage.keep(8, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType type$7() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType type$8() {
      Class[] parameters = new Class[]{ContentProviderOperation$1.class};
      return MethodType.methodType(Object.class, parameters);
   }

   // Lazily linked call sites and method handles, one cell per site; a linkage failure is cached and rethrown.
   private static final class Linkage {
      /**
       * Nine cells, indexes 0 to 8, one for each site$N or handle$N helper; a null cell means the
       * helper has not linked yet, so a new helper needs a new index and a larger array.
       */
      static final AtomicReferenceArray<ContentProviderOperation$1.Linkage> cells = new AtomicReferenceArray<>(9);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet stores only into a still-null cell, so when two threads link at once the
       * first stored result wins, and both return that stored cell rather than their own.
       */
      static ContentProviderOperation$1.Linkage keep(int site, Object value, LinkageError error) {
         cells.compareAndSet(site, null, new ContentProviderOperation$1.Linkage(value, error));
         return cells.get(site);
      }

      /**
       * A stored error is thrown on every call, so a failed link is never retried.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Invokes the bootstrap with callerData as arguments. A result that is not a CallSite gives
       * ClassCastException, and a target whose type differs from callerData[2], the requested
       * MethodType, gives WrongMethodTypeException. Non-Error throwables are wrapped in
       * BootstrapMethodError, while Errors pass through as they are.
       */
      static Object site(MethodHandle bound, Object... callerData) {
         try {
            Object site = bound.invokeWithArguments(callerData);
            if (!(site instanceof CallSite)) {
               throw new ClassCastException();
            }
            MethodHandle handle = ((CallSite)site).getTarget();
            if (!handle.type().equals(callerData[2])) {
               throw new WrongMethodTypeException();
            } else {
               return site;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Accepts a bootstrap only if it has two or more parameters and the first is Lookup; the
       * result then passes through an identity handle of the Class at callerData[2], which casts
       * it to that type.
       */
      static Object constant(MethodHandle bound, Object... callerData) {
         try {
            if (bound.type().parameterCount() >= 2 && bound.type().parameterType(0) == MethodHandles.Lookup.class) {
               Class<?> type = (Class)callerData[2];
               MethodHandle handle = MethodHandles.identity(type);
               Object constant = bound.invokeWithArguments(callerData);
               return handle.invoke(constant);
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
       * A reflective exception that already wraps a LinkageError yields that error. Otherwise the
       * error starts as IncompatibleClassChangeError and is narrowed by exception type; for
       * example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is
       * that exception.
       */
      static LinkageError failure(ReflectiveOperationException cause) {
         LinkageError error;
         if (cause.getCause() instanceof LinkageError) {
            return (LinkageError)cause.getCause();
         } else {
            error = new IncompatibleClassChangeError(cause.getMessage());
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

      // Rethrows any throwable without declaring it as checked.
      static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
         // The cast to T erases to Throwable, so the original exception is thrown unchanged; the
         // RuntimeException return type only lets callers write throw pass(...).
         throw (T)exception;
      }
   }
}
