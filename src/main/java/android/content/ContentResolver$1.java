/*
 * Adapts a SyncStatusObserver to the ISyncStatusObserver binder stub, so each
 * onStatusChanged(which) reaches the stored callback. The constructor and onStatusChanged do not
 * run their bodies directly. Each calls a static site$N helper that lazily links a CallSite
 * through InvokeDynamicSupport.bootstrap, using a handle to the private $$robo$$ method holding
 * the real body, and invokes its target. A seven-cell array caches each call site, handle or
 * linkage failure. Both constructors fill __robo_data__ through the bootstrapInit site, but only
 * the one-argument constructor stores a callback and runs the constructor site.
 */
package android.content;

import android.os.RemoteException;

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
public class ContentResolver$1 extends ISyncStatusObserver.Stub implements ShadowedObject {
   /**
    * Assigned only by the one-argument constructor, before any call site runs; the no-argument
    * constructor never sets it.
    */
   SyncStatusObserver callback;
   public transient Object __robo_data__;

   /**
    * Real constructor body, which is empty and ignores the observer; site$0 reaches it through
    * handle$1.
    */
   private void $$robo$$android_content_ContentResolver_1$__constructor__(SyncStatusObserver syncStatusObserver) {
   }

   /**
    * Real body of onStatusChanged: forwards which unchanged to the callback, and any
    * RemoteException it throws propagates.
    */
   private final void $$robo$$android_content_ContentResolver_1$onStatusChanged(int which) throws RemoteException {
      this.callback.onStatusChanged(which);
   }

   private void __constructor__(SyncStatusObserver syncStatusObserver) {
      this.$$robo$$android_content_ContentResolver_1$__constructor__(syncStatusObserver);
   }

   /**
    * The callback is stored before $$robo$init and the constructor site run, so both already see
    * it.
    */
   ContentResolver$1(SyncStatusObserver callback) {
      this.callback = callback;
      this.$$robo$init();
      site$0(this, callback);
   }

   @Override
   public void onStatusChanged(int i) throws RemoteException {
      // A RemoteException from the target is rethrown unchanged by pass, even though site$1
      // declares no checked exception.
      site$1(this, i);
   }

   /**
    * Runs only $$robo$init, skipping the constructor call site, and leaves callback null.
    */
   public ContentResolver$1() {
      this.$$robo$init();
   }

   @Override
   protected void $$robo$init() {
      // Only the first call fetches data from the site$2 call site; later calls keep the existing
      // value.
      if (this.__robo_data__ == null) {
         this.__robo_data__ = site$2(this);
      }

   }

   @Override
   public Object $$robo$getData() {
      return this.__robo_data__;
   }

   /**
    * Cell 0 caches the constructor CallSite, linked with the name __constructor__, the type
    * (receiver, SyncStatusObserver)void, the private body handle and the int 0; a LinkageError is
    * cached and rethrown on each later call.
    */
   private static void site$0(ContentResolver$1 receiver, SyncStatusObserver observer) {
      ContentResolver$1.Linkage linked = ContentResolver$1.Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = ContentResolver$1.Linkage.keep(0, ContentResolver$1.Linkage.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0), null);
         } catch (LinkageError error) {
            linked = ContentResolver$1.Linkage.keep(0, null, error);
         }
      }

      // The static argument types must match type$1 exactly for invokeExact to succeed.
      try {
         ((CallSite)linked.get()).getTarget().invokeExact(receiver, observer);
      } catch (Throwable thrown) {
         throw ContentResolver$1.Linkage.pass(thrown);
      }
   }

   /**
    * Cell 1 holds the handle to InvokeDynamicSupport.bootstrap, which both method sites share.
    */
   private static MethodHandle handle$0() {
      ContentResolver$1.Linkage linked = ContentResolver$1.Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = ContentResolver$1.Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
         } catch (ReflectiveOperationException error) {
            linked = ContentResolver$1.Linkage.keep(1, null, ContentResolver$1.Linkage.failure(error));
         } catch (LinkageError error) {
            linked = ContentResolver$1.Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * The five bootstrap parameters match the values passed after the bootstrap handle: lookup,
    * name, MethodType, body handle and int.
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
      Class[] parameters = new Class[]{ContentResolver$1.class, SyncStatusObserver.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * findSpecial prepends the receiver to type$2, so the handle's type becomes (ContentResolver$1,
    * SyncStatusObserver)void, matching type$1.
    */
   private static MethodHandle handle$1() {
      ContentResolver$1.Linkage linked = ContentResolver$1.Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = ContentResolver$1.Linkage.keep(
               2, MethodHandles.lookup().findSpecial(ContentResolver$1.class, "$$robo$$android_content_ContentResolver_1$__constructor__", type$2(), ContentResolver$1.class), null
            );
         } catch (ReflectiveOperationException error) {
            linked = ContentResolver$1.Linkage.keep(2, null, ContentResolver$1.Linkage.failure(error));
         } catch (LinkageError error) {
            linked = ContentResolver$1.Linkage.keep(2, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType type$2() {
      Class[] parameters = new Class[]{SyncStatusObserver.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * Cell 3 links onStatusChanged with type (receiver, int)void, using the private body handle
    * from handle$2.
    */
   private static void site$1(ContentResolver$1 receiver, int which) {
      ContentResolver$1.Linkage linked = ContentResolver$1.Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = ContentResolver$1.Linkage.keep(3, ContentResolver$1.Linkage.site(handle$0(), MethodHandles.lookup(), "onStatusChanged", type$3(), handle$2(), 0), null);
         } catch (LinkageError error) {
            linked = ContentResolver$1.Linkage.keep(3, null, error);
         }
      }

      try {
         ((CallSite)linked.get()).getTarget().invokeExact(receiver, which);
      } catch (Throwable thrown) {
         throw ContentResolver$1.Linkage.pass(thrown);
      }
   }

   private static MethodType type$3() {
      Class[] parameters = new Class[]{ContentResolver$1.class, Integer.TYPE};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * Cell 4 holds the special handle to the private onStatusChanged body.
    */
   private static MethodHandle handle$2() {
      ContentResolver$1.Linkage linked = ContentResolver$1.Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = ContentResolver$1.Linkage.keep(
               4, MethodHandles.lookup().findSpecial(ContentResolver$1.class, "$$robo$$android_content_ContentResolver_1$onStatusChanged", type$4(), ContentResolver$1.class), null
            );
         } catch (ReflectiveOperationException error) {
            linked = ContentResolver$1.Linkage.keep(4, null, ContentResolver$1.Linkage.failure(error));
         } catch (LinkageError error) {
            linked = ContentResolver$1.Linkage.keep(4, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType type$4() {
      Class[] parameters = new Class[]{Integer.TYPE};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * Cell 5 links through bootstrapInit with only a lookup, the name initializing and the type
    * (receiver)Object; the result becomes __robo_data__.
    */
   private static Object site$2(ContentResolver$1 receiver) {
      ContentResolver$1.Linkage linked = ContentResolver$1.Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = ContentResolver$1.Linkage.keep(5, ContentResolver$1.Linkage.site(handle$3(), MethodHandles.lookup(), "initializing", type$6()), null);
         } catch (LinkageError error) {
            linked = ContentResolver$1.Linkage.keep(5, null, error);
         }
      }

      try {
         return (Object)((CallSite)linked.get()).getTarget().invokeExact(receiver);
      } catch (Throwable thrown) {
         throw ContentResolver$1.Linkage.pass(thrown);
      }
   }

   /**
    * Cell 6 holds the handle to InvokeDynamicSupport.bootstrapInit, found with the three-parameter
    * type$5.
    */
   private static MethodHandle handle$3() {
      ContentResolver$1.Linkage linked = ContentResolver$1.Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = ContentResolver$1.Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$5()), null);
         } catch (ReflectiveOperationException error) {
            linked = ContentResolver$1.Linkage.keep(6, null, ContentResolver$1.Linkage.failure(error));
         } catch (LinkageError error) {
            linked = ContentResolver$1.Linkage.keep(6, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType type$5() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType type$6() {
      Class[] parameters = new Class[]{ContentResolver$1.class};
      return MethodType.methodType(Object.class, parameters);
   }

   // Lazily linked call sites and method handles, one cell per site; a linkage failure is cached and rethrown.
   private static final class Linkage {
      /**
       * Seven cells, indexes 0 to 6, one for each site$N or handle$N helper; null means not yet
       * linked.
       */
      static final AtomicReferenceArray<ContentResolver$1.Linkage> cells = new AtomicReferenceArray<>(7);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * The first value stored in a cell wins; a losing thread returns the winner's cell.
       */
      static ContentResolver$1.Linkage keep(int site, Object value, LinkageError error) {
         cells.compareAndSet(site, null, new ContentResolver$1.Linkage(value, error));
         return cells.get(site);
      }

      /**
       * Failed links rethrow the same cached error on every call.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Checks that the bootstrap returned a CallSite whose target type equals the requested type
       * in callerData[2]; other failures except Errors become BootstrapMethodError.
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
       * Requires a bootstrap whose first of two or more parameters is Lookup, then casts its
       * result to the Class at callerData[2] through an identity handle.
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
       * A wrapped LinkageError is returned as is; otherwise a matching error subclass is built,
       * with IncompatibleClassChangeError as the default.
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
         // Throws the original throwable unchanged; the return type only allows throw pass(...) at
         // call sites.
         throw (T)exception;
      }
   }
}
