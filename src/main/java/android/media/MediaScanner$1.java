/*
 * Does nothing of its own beyond Robolectric shadow setup: the constructor calls $$robo$init,
 * which fills __robo_data__ once through a call site built by InvokeDynamicSupport.bootstrapInit.
 * The site and its bootstrap handle are cached in Linkage.cells at indices 0 and 1. linkInit fills
 * cell 1 via initBootstrapHandle before cell 0, and a failure at either step is cached and
 * rethrown on every later construction.
 */
package android.media;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class MediaScanner$1 implements ShadowedObject {
   public MediaScanner$1() {
      this.$$robo$init();
   }

   /**
    * Transient per-instance shadow data, set once by $$robo$init.
    */
   public transient Object __robo_data__;

   protected void $$robo$init() {
      // The null guard keeps data already stored if init runs again.
      if (this.__robo_data__ == null) {
         this.__robo_data__ = linkInit(this);
      }

   }

   public Object $$robo$getData() {
      return this.__robo_data__;
   }

   private static Object linkInit(MediaScanner$1 $this) {
      Linkage linked = (Linkage)Linkage.cells.get(0);
      if (linked == null) {
         try {
            // Evaluating initBootstrapHandle as an argument fills cell 1 before the site goes into
            // cell 0.
            linked = Linkage.keep(0, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         // The cast to Object keeps the call type equal to initType, which invokeExact requires.
         return (Object)((CallSite)linked.get()).getTarget().invokeExact($this);
      } catch (Throwable thrown) {
         // Checked throwables from the target leave unchanged through pass.
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle initBootstrapHandle() {
      Linkage linked = (Linkage)Linkage.cells.get(1);
      if (linked == null) {
         try {
            // Resolves a static bootstrap of type (Lookup, String, MethodType) returning CallSite.
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType initBootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType initType() {
      Class[] parameters = new Class[]{MediaScanner$1.class};
      return MethodType.methodType(Object.class, parameters);
   }

   // One lazily filled cell per linked value: either the value or the error met while linking it.
   private static final class Linkage {
      /**
       * Two cells: 0 holds the init call site, 1 the bootstrap handle.
       */
      static final AtomicReferenceArray cells = new AtomicReferenceArray(2);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError e) {
         this.value = value;
         this.error = e;
      }

      static Linkage keep(int i, Object value, LinkageError e) {
         // Only a null cell is replaced, so concurrent linkers all end up returning the first
         // stored entry.
         cells.compareAndSet(i, (Object)null, new Linkage(value, e));
         return (Linkage)cells.get(i);
      }

      Object get() {
         if (this.error != null) {
            // A cached failure is thrown to every caller, with no retry.
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object site = bootstrap.invokeWithArguments(args);
            if (!(site instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)site).getTarget().type().equals(args[2])) {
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

      static Object constant(MethodHandle bootstrap, Object... args) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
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
       * Keeps a LinkageError cause as is, otherwise maps the reflective exception to the matching
       * error, with IncompatibleClassChangeError as the fallback.
       */
      static LinkageError failure(ReflectiveOperationException e) {
         if (e.getCause() instanceof LinkageError) {
            return (LinkageError)e.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
               error = new IllegalAccessError(e.getMessage());
            }

            if (e instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(e.getMessage());
            }

            if (e instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(e.getMessage());
            }

            // Chains the original cause, or the exception itself when it has none.
            error.initCause(e.getCause() != null ? e.getCause() : e);
            return error;
         }
      }

      // Rethrows any throwable without declaring it.
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
         // Erased cast lets any throwable escape undeclared; callers write throw pass(e) so the
         // compiler sees the path end.
         throw (T)e;
      }
   }
}
