/*
 * Gives each new instance its per-object data, held in __robo_data__ and returned by
 * $$robo$getData, by invoking a call site that Robolectric's InvokeDynamicSupport.bootstrapInit
 * produces. The call site and the bootstrap handle are resolved on the first construction and
 * cached in the two cells of Linkage. If resolution fails, the LinkageError is cached instead and
 * thrown again on every later construction. The class holds no other state.
 */
package android.widget;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class Filter$1 implements ShadowedObject {
   /**
    * Holds whatever the initializing call site returned for this instance; transient keeps it out
    * of Java serialization.
    */
   public transient Object __robo_data__;

   public Filter$1() {
      this.$$robo$init();
   }

   protected void $$robo$init() {
      // The null check means an instance whose data is already set keeps it if this runs again.
      if(this.__robo_data__ == null) {
         this.__robo_data__ = initSite(this);
      }

   }

   public Object $$robo$getData() {
      return this.__robo_data__;
   }

   private static Object initSite(Filter$1 instance) {
      // Read without a lock: two threads may both resolve the site, but keep lets only the first
      // result land in cell 0, and both then use that one.
      Linkage linked = Linkage.cells.get(0);
      if(linked == null) {
         try {
            // The arguments reach the bootstrap as (lookup, "initializing", (Filter$1)Object);
            // site later compares the target's type with args[2], the MethodType.
            linked = Linkage.keep(0, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
         } catch (LinkageError error) {
            // Caching the failure stops later constructions from retrying; they rethrow this same
            // error through get.
            linked = Linkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the call's static type to match the target exactly: one Filter$1
         // argument and an Object result, the same as initType.
         return (Object)((CallSite)linked.get()).getTarget().invokeExact(instance);
      } catch (Throwable thrown) {
         // pass throws the throwable unchanged, checked or not; the throw here only lets the
         // method end without a return value.
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapInitHandle() {
      Linkage linked = Linkage.cells.get(1);
      if(linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // failure turns a reflective exception into the matching LinkageError, so both catch
            // branches cache the same kind of error.
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] ptypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, ptypes);
   }

   private static MethodType initType() {
      Class<?>[] ptypes = new Class<?>[]{Filter$1.class};
      return MethodType.methodType(Object.class, ptypes);
   }

   // Lazily resolved call sites and method handles, cached per cell index.
   private static final class Linkage {
      final Object value;
      final LinkageError error;
      /**
       * Cell 0 holds the initializing call site and cell 1 the bootstrapInit handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet from null means the first writer wins; reading the cell back gives racing
         // callers that same winner, not their own copy.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... args) {
         try {
            Object site = bootstrap.invokeWithArguments(args);
            // Neither a wrong result type nor a target type that differs from args[2] is an Error,
            // so the Throwable branch wraps both in BootstrapMethodError.
            if(!(site instanceof CallSite)) {
               throw new ClassCastException();
            } else if(!((CallSite)site).getTarget().type().equals(args[2])) {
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
            if(bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               // Passing the result through identity for the class in args[2] converts it to that
               // type; a mismatch throws, and the throw is wrapped as BootstrapMethodError.
               return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException cause) {
         // A LinkageError already wrapped inside the exception is returned as it is rather than
         // wrapped again.
         if(cause.getCause() instanceof LinkageError) {
            return (LinkageError)cause.getCause();
         } else {
            IncompatibleClassChangeError err = new IncompatibleClassChangeError(cause.getMessage());
            if(cause instanceof IllegalAccessException) {
               err = new IllegalAccessError(cause.getMessage());
            }

            if(cause instanceof NoSuchMethodException) {
               err = new NoSuchMethodError(cause.getMessage());
            }

            if(cause instanceof NoSuchFieldException) {
               err = new NoSuchFieldError(cause.getMessage());
            }

            // The cause is the inner cause when there is one, otherwise the reflective exception
            // itself.
            err.initCause(cause.getCause() == null?cause:cause.getCause());
            return err;
         }
      }

      // Rethrows any throwable without the caller having to declare it.
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
         throw (T)cause;
      }
   }
}
