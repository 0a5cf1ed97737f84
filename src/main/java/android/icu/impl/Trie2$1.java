/*
 * Trie2$1 is a Trie2.ValueMapper whose own mapping body returns each int unchanged, but the
 * constructor and map never run their bodies directly. Each goes through a call site that is
 * linked lazily by a Robolectric InvokeDynamicSupport bootstrap, which receives a handle to the
 * private body. At construction, $$robo$init first fills __robo_data__ from an "initializing" call
 * site. Every call site and handle is cached in one Linkage$ cell that all instances share. Once a
 * cell holds a link error, every later use rethrows that error instead of linking again.
 */
package android.icu.impl;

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
public class Trie2$1 implements Trie2.ValueMapper, ShadowedObject {
   /**
    * Set once by $$robo$init from the "initializing" call site and returned as is by
    * $$robo$getData.
    */
   public transient Object __robo_data__;

   /**
    * Empty body, reached only through the handle cached in cell 2.
    */
   private void $$robo$$android_icu_impl_Trie2_1$__constructor__() {
   }

   /**
    * Mapping body: returns its argument unchanged, so 7 maps to 7. It is reached through the
    * handle in cell 4.
    */
   private final int $$robo$$android_icu_impl_Trie2_1$map(int in) {
      return in;
   }

   /**
    * Calls the empty body directly, without going through any call site.
    */
   private void __constructor__() {
      this.$$robo$$android_icu_impl_Trie2_1$__constructor__();
   }

   /**
    * $$robo$init runs first so that __robo_data__ exists before the constructor call site is
    * invoked; a link failure in either step propagates out of the constructor.
    */
   Trie2$1() {
      this.$$robo$init();
      $$robo$$android_icu_impl_Trie2_1$__constructor__(this);
   }

   /**
    * Returns whatever the target of the "map" call site yields for in; that target is made by the
    * bootstrap, not by this class.
    */
   @Override
   public int map(int in) {
      return $$robo$$android_icu_impl_Trie2_1$map(this, in);
   }

   /**
    * Computes data only while the field is still null, so a repeated call keeps the existing data.
    */
   protected void $$robo$init() {
      Object data = this.__robo_data__;
      if (data == null) {
         data = initializeData(this);
         this.__robo_data__ = data;
      }

   }

   public Object $$robo$getData() {
      return this.__robo_data__;
   }

   private static void $$robo$$android_icu_impl_Trie2_1$__constructor__(Trie2$1 instance) {
      // Cell 0 caches the constructor call site; if linking throws a LinkageError, that error is
      // stored instead, so later constructions rethrow it without retrying.
      Linkage$ linked = (Linkage$)Linkage$.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage$.keep(0, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(0, (Object)null, error);
         }
      }

      // Anything the target throws leaves through pass unchanged, not wrapped.
      try {
         ((CallSite)linked.get()).getTarget().invokeExact(instance);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }

   }

   /**
    * Cell 1: static handle to InvokeDynamicSupport.bootstrap of type (Lookup, String, MethodType,
    * MethodHandle, int)CallSite; reflective failures are turned into LinkageErrors by failure and
    * cached.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage$ linked = (Linkage$)Linkage$.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage$.keep(1, (Object)null, Linkage$.failure(error));
         } catch (LinkageError error) {
            linked = Linkage$.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * The receiver is an explicit first parameter, giving (Trie2$1)void, which site requires the
    * target type to equal.
    */
   private static MethodType constructorType() {
      Class[] parameters = new Class[]{Trie2$1.class};
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * Cell 2: findSpecial with Trie2$1 as owner and caller binds the private body without virtual
    * dispatch, and adds the receiver so the handle type is (Trie2$1)void.
    */
   private static MethodHandle constructorHandle() {
      Linkage$ linked = (Linkage$)Linkage$.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage$.keep(2, MethodHandles.lookup().findSpecial(Trie2$1.class, "$$robo$$android_icu_impl_Trie2_1$__constructor__", noArgVoidType(), Trie2$1.class), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage$.keep(2, (Object)null, Linkage$.failure(error));
         } catch (LinkageError error) {
            linked = Linkage$.keep(2, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType noArgVoidType() {
      Class[] parameters = new Class[0];
      return MethodType.methodType(Void.TYPE, parameters);
   }

   /**
    * Cell 3: built like the constructor site but named "map" with type (Trie2$1, int)int; the
    * trailing 0 is passed to the bootstrap as its int argument.
    */
   private static int $$robo$$android_icu_impl_Trie2_1$map(Trie2$1 instance, int in) {
      Linkage$ linked = (Linkage$)Linkage$.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage$.keep(3, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "map", mapType(), mapHandle(), 0), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(3, (Object)null, error);
         }
      }

      try {
         return (int)((CallSite)linked.get()).getTarget().invokeExact(instance, in);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }

   }

   private static MethodType mapType() {
      Class[] parameters = new Class[]{Trie2$1.class, Integer.TYPE};
      return MethodType.methodType(Integer.TYPE, parameters);
   }

   /**
    * Cell 4: findSpecial adds the receiver, so the (int)int lookup type yields a (Trie2$1, int)int
    * handle that matches mapType.
    */
   private static MethodHandle mapHandle() {
      Linkage$ linked = (Linkage$)Linkage$.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage$.keep(4, MethodHandles.lookup().findSpecial(Trie2$1.class, "$$robo$$android_icu_impl_Trie2_1$map", intToIntType(), Trie2$1.class), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage$.keep(4, (Object)null, Linkage$.failure(error));
         } catch (LinkageError error) {
            linked = Linkage$.keep(4, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType intToIntType() {
      Class[] parameters = new Class[]{Integer.TYPE};
      return MethodType.methodType(Integer.TYPE, parameters);
   }

   /**
    * Cell 5: the "initializing" site comes from bootstrapInit with only lookup, name and type,
    * with no body handle; its target takes the instance and returns the data object.
    */
   private static Object initializeData(Trie2$1 instance) {
      Linkage$ linked = (Linkage$)Linkage$.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage$.keep(5, Linkage$.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(5, (Object)null, error);
         }
      }

      try {
         return (Object)((CallSite)linked.get()).getTarget().invokeExact(instance);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }

   }

   /**
    * Cell 6: handle to InvokeDynamicSupport.bootstrapInit of type (Lookup, String,
    * MethodType)CallSite.
    */
   private static MethodHandle initBootstrapHandle() {
      Linkage$ linked = (Linkage$)Linkage$.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage$.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage$.keep(6, (Object)null, Linkage$.failure(error));
         } catch (LinkageError error) {
            linked = Linkage$.keep(6, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType initBootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   private static MethodType initSiteType() {
      Class[] parameters = new Class[]{Trie2$1.class};
      return MethodType.methodType(Object.class, parameters);
   }

   // Lazily linked call sites and handles, one cell each; a link failure is kept and rethrown on every use.
   private static final class Linkage$ {
      /**
       * One slot per index used above, 0 through 6, shared by all instances and threads and never
       * cleared once set.
       */
      static final AtomicReferenceArray cells = new AtomicReferenceArray(7);
      final Object value;
      final LinkageError error;

      Linkage$(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * Only the first compareAndSet into an empty slot wins; a racing caller drops its own result
       * and returns the stored one, so each cell settles once.
       */
      static Linkage$ keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, (Object)null, new Linkage$(value, error));
         return (Linkage$)cells.get(cell);
      }

      /**
       * Throws the stored LinkageError on every read, so a failed link is never retried.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * arguments[2] must be the expected MethodType. Errors pass through unchanged; any other
       * throwable, including the ClassCastException for a non-CallSite result or the
       * WrongMethodTypeException for a mismatched target type, is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         Object made;
         try {
            made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }

            if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }

         return made;
      }

      /**
       * Requires a bootstrap with at least two parameters, the first a Lookup. It then converts
       * the bootstrap's result to the class in arguments[2] through an identity handle.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         Object made;
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }

            made = MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }

         return made;
      }

      /**
       * A LinkageError cause is returned as is; otherwise the exception maps to an error:
       * IllegalAccessException to IllegalAccessError, NoSuchMethodException to NoSuchMethodError,
       * NoSuchFieldException to NoSuchFieldError, and anything else to
       * IncompatibleClassChangeError.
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

            // The cause is the exception's own cause if it has one, else the exception itself; for
            // example, a cause-free NoSuchMethodException from findSpecial becomes a
            // NoSuchMethodError caused by it.
            error.initCause((Throwable)(thrown.getCause() == null ? thrown : thrown.getCause()));
            return error;
         }
      }

      // Rethrows any throwable without declaring it.
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // The cast erases to Throwable, so the same object is thrown; the RuntimeException return
         // type only lets callers write throw.
         throw (T) thrown;
      }
   }
}
