/*
 * Supplies the WindowManager fetcher, which builds a WindowManagerImpl on the context's display,
 * but runs its constructor body and createService through call sites linked at run time instead of
 * calling them directly. The public constructor first fills __robo_data__ through the
 * "initializing" site, then invokes the "__constructor__" site. createService sends the fetcher
 * and context through the "createService" site. Both sites are bootstrapped by
 * InvokeDynamicSupport with a handle to the matching private body. Every site and handle is built
 * once, on first use, and cached in Linkage.cells, which all instances share. A linkage failure is
 * cached as well and rethrown on each later use.
 */
package android.app;

import android.view.WindowManager;
import android.view.WindowManagerImpl;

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
 * Implements ShadowedObject by exposing __robo_data__ through $$robo$getData; the annotation only
 * carries advice text for tools that flag mocks.
 */
@DoNotMock(
   value = "This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it"
)
public class SystemServiceRegistry$48 extends SystemServiceRegistry.CachedServiceFetcher<WindowManager> implements ShadowedObject {
   /**
    * Holds whatever the "initializing" site returned; it is null until $$robo$init runs and is
    * left out of Java serialization.
    */
   public transient Object __robo_data__;

   /**
    * Empty body that constructorHandle finds by this exact name, so renaming it makes every
    * construction fail with a cached NoSuchMethodError.
    */
   private void $$robo$$android_app_SystemServiceRegistry_48$__constructor__() {
   }

   /**
    * Body of createService, reached through the createService call site, whose bootstrap receives
    * a handle to this method.
    */
   private final WindowManager $$robo$$android_app_SystemServiceRegistry_48$createService(ContextImpl context) {
      return new WindowManagerImpl(context.getDisplay());
   }

   private void __constructor__() {
      this.$$robo$$android_app_SystemServiceRegistry_48$__constructor__();
   }

   /**
    * The data is set before the constructor site runs, so it is already in place when that site's
    * target is invoked.
    */
   SystemServiceRegistry$48() {
      this.$$robo$init();
      constructorSite(this);
   }

   /**
    * Passes this fetcher as the leading argument, matching the (SystemServiceRegistry$48,
    * ContextImpl)WindowManager site type.
    */
   public WindowManager createService(ContextImpl context) {
      return createServiceSite(this, context);
   }

   /**
    * The null check keeps the first value on repeated calls; if the site returned null, the next
    * call asks it again.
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
    * On first use, links cell 0 from the five-argument bootstrap with the name "__constructor__",
    * the type (SystemServiceRegistry$48)void, the handle to the empty body and the int 0. A
    * LinkageError stored here makes every later construction fail with that same error, without
    * retrying.
    */
   private static void constructorSite(SystemServiceRegistry$48 fetcher) {
      Linkage cell = Linkage.cells.get(0);
      if (cell == null) {
         try {
            cell = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
         } catch (LinkageError linkageError) {
            cell = Linkage.keep(0, null, linkageError);
         }
      }

      // invokeExact needs the target type to be exactly (SystemServiceRegistry$48)void, which
      // Linkage.site has already checked; anything the target throws is rethrown unchanged by
      // pass.
      try {
         ((CallSite)cell.get()).getTarget().invokeExact(fetcher);
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   /**
    * Cell 1 caches the static bootstrap method; a reflective failure is turned into the matching
    * LinkageError by failure, and get() rethrows it.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage cell = Linkage.cells.get(1);
      if (cell == null) {
         try {
            cell = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
         } catch (ReflectiveOperationException bootstrapHandle) {
            cell = Linkage.keep(1, null, Linkage.failure(bootstrapHandle));
         } catch (LinkageError bootstrapHandle) {
            cell = Linkage.keep(1, null, bootstrapHandle);
         }
      }

      return (MethodHandle)cell.get();
   }

   private static MethodType bootstrapType() {
      // This parameter order must match the bootstrap's declared signature exactly, or findStatic
      // fails and cell 1 keeps a NoSuchMethodError.
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType constructorType() {
      Class[] parameters = new Class[]{SystemServiceRegistry$48.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * findSpecial, with this class as the caller, runs this class's own body without virtual
    * dispatch. The receiver is prepended, so the handle's type becomes
    * (SystemServiceRegistry$48)void, the same as constructorType.
    */
   private static MethodHandle constructorHandle() {
      Linkage cell = Linkage.cells.get(2);
      if (cell == null) {
         try {
            cell = Linkage.keep(2, MethodHandles.lookup().findSpecial(SystemServiceRegistry$48.class, "$$robo$$android_app_SystemServiceRegistry_48$__constructor__", noArgsType(), SystemServiceRegistry$48.class), null);
         } catch (ReflectiveOperationException constructorHandle) {
            cell = Linkage.keep(2, null, Linkage.failure(constructorHandle));
         } catch (LinkageError constructorHandle) {
            cell = Linkage.keep(2, null, constructorHandle);
         }
      }

      return (MethodHandle)cell.get();
   }

   private static MethodType noArgsType() {
      return MethodType.methodType(Void.TYPE, new Class[0]);
   }

   /**
    * Same scheme as constructorSite, on cell 3, with the name "createService" and the handle from
    * createServiceHandle.
    */
   private static WindowManager createServiceSite(SystemServiceRegistry$48 fetcher, ContextImpl context) {
      Linkage cell = Linkage.cells.get(3);
      if (cell == null) {
         try {
            cell = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createService", createServiceSiteType(), createServiceHandle(), 0), null);
         } catch (LinkageError linkageError) {
            cell = Linkage.keep(3, null, linkageError);
         }
      }

      try {
         return (WindowManager)((CallSite)cell.get()).getTarget().invokeExact(fetcher, context);
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   private static MethodType createServiceSiteType() {
      Class[] parameters = new Class[]{SystemServiceRegistry$48.class, ContextImpl.class};
      return MethodType.methodType(WindowManager.class, parameters);
   }

   /**
    * Once the receiver is prepended, this handle has the type (SystemServiceRegistry$48,
    * ContextImpl)WindowManager, which equals createServiceSiteType, as Linkage.site requires.
    */
   private static MethodHandle createServiceHandle() {
      Linkage cell = Linkage.cells.get(4);
      if (cell == null) {
         try {
            cell = Linkage.keep(4, MethodHandles.lookup().findSpecial(SystemServiceRegistry$48.class, "$$robo$$android_app_SystemServiceRegistry_48$createService", createServiceType(), SystemServiceRegistry$48.class), null);
         } catch (ReflectiveOperationException createServiceHandle) {
            cell = Linkage.keep(4, null, Linkage.failure(createServiceHandle));
         } catch (LinkageError createServiceHandle) {
            cell = Linkage.keep(4, null, createServiceHandle);
         }
      }

      return (MethodHandle)cell.get();
   }

   private static MethodType createServiceType() {
      Class[] parameters = new Class[]{ContextImpl.class};
      return MethodType.methodType(WindowManager.class, parameters);
   }

   /**
    * Uses the three-argument bootstrapInit, which gets no target handle; the resulting site must
    * have the type (SystemServiceRegistry$48)Object.
    */
   private static Object initSite(SystemServiceRegistry$48 fetcher) {
      Linkage cell = Linkage.cells.get(5);
      if (cell == null) {
         try {
            cell = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
         } catch (LinkageError linkageError) {
            cell = Linkage.keep(5, null, linkageError);
         }
      }

      try {
         return (Object)((CallSite)cell.get()).getTarget().invokeExact(fetcher);
      } catch (Throwable throwable) {
         throw Linkage.pass(throwable);
      }
   }

   private static MethodHandle initBootstrapHandle() {
      Linkage cell = Linkage.cells.get(6);
      if (cell == null) {
         try {
            cell = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
         } catch (ReflectiveOperationException initBootstrapHandle) {
            cell = Linkage.keep(6, null, Linkage.failure(initBootstrapHandle));
         } catch (LinkageError initBootstrapHandle) {
            cell = Linkage.keep(6, null, initBootstrapHandle);
         }
      }

      return (MethodHandle)cell.get();
   }

   private static MethodType initBootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType initSiteType() {
      Class[] parameters = new Class[]{SystemServiceRegistry$48.class};
      return MethodType.methodType(Object.class, parameters);
   }

   // Lazily linked call sites and handles, each kept once per cell together with any linkage error.
   private static final class Linkage {
      /**
       * Seven cells: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 createService site,
       * 4 createService handle, 5 init site, 6 init bootstrap.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet stores only into an empty cell, so when threads race every caller gets the
       * winner's entry, even if its own value or error is dropped.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return (Linkage)cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * arguments[0] is the Lookup, [1] the name and [2] the expected type. Errors pass through as
       * they are. A non-CallSite result or a target of the wrong type throws an exception, which
       * is wrapped in a BootstrapMethodError.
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
       * Requires a bootstrap with at least two parameters and Lookup first, then adapts its result
       * to the class in arguments[2] through identity's invoke.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Reuses a LinkageError cause if there is one; otherwise a missing method, for example,
       * becomes a NoSuchMethodError with the same message, and its cause is the exception itself
       * when that has no cause.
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

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * The cast to T is erased, so the original throwable, checked or not, propagates unchanged;
       * the RuntimeException return type lets callers write throw pass(...).
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
