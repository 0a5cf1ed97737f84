/*
 * Trie2Writable$1 keeps its own table from Trie2.ValueWidth ordinals to case numbers: BITS_16 maps
 * to 1, BITS_32 to 2, and any other constant to 0. The table is filled by __staticInitializer__,
 * and the static block reports initialization to RobolectricInternals. Construction fills
 * __robo_data__ through an "initializing" call site that bootstrapInit links lazily. Two shared
 * Linkage$ cells cache that site and its bootstrap handle, and a stored link error is thrown again
 * on every later construction.
 */
package android.icu.impl;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.RobolectricInternals;
import org.robolectric.internal.bytecode.ShadowedObject;

public class Trie2Writable$1 implements ShadowedObject {
   public transient Object __robo_data__;
   /**
    * Indexed by ValueWidth ordinal; null until __staticInitializer__ runs.
    */
   static int[] $SwitchMap$com$ibm$icu$impl$Trie2$ValueWidth;

   static {
      RobolectricInternals.classInitializing(Trie2Writable$1.class);
   }

   // Ordinal table for switches over Trie2.ValueWidth.
   static void __staticInitializer__() {
      // One slot per ValueWidth constant; a slot not assigned below keeps 0, so an unlisted width
      // maps to 0.
      $SwitchMap$com$ibm$icu$impl$Trie2$ValueWidth = new int[Trie2.ValueWidth.values().length];
      // Ignoring NoSuchFieldError lets the other entry be filled when a constant is missing.
      try {
         $SwitchMap$com$ibm$icu$impl$Trie2$ValueWidth[Trie2.ValueWidth.BITS_16.ordinal()] = 1;
      } catch (NoSuchFieldError e) {
      }
      try {
         $SwitchMap$com$ibm$icu$impl$Trie2$ValueWidth[Trie2.ValueWidth.BITS_32.ordinal()] = 2;
      } catch (NoSuchFieldError e) {
      }
   }

   /**
    * Data is in place before the constructor returns; a cached link failure is thrown from here.
    */
   public Trie2Writable$1() {
      this.$$robo$init();
   }

   /**
    * Does nothing when data is already set, so only the first call asks the call site.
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

   private static Object initializeData(Trie2Writable$1 instance) {
      // Cell 0 keeps either the linked "initializing" site or the LinkageError from linking it.
      Linkage$ linked = (Linkage$)Linkage$.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage$.keep(0, Linkage$.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = Linkage$.keep(0, (Object)null, error);
         }
      }

      // Whatever the target throws is rethrown as is through pass.
      try {
         return (Object)((CallSite)linked.get()).getTarget().invokeExact(instance);
      } catch (Throwable thrown) {
         throw Linkage$.pass(thrown);
      }

   }

   private static MethodHandle initBootstrapHandle() {
      // Cell 1: handle to bootstrapInit; failure turns reflective exceptions into cached
      // LinkageErrors.
      Linkage$ linked = (Linkage$)Linkage$.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage$.keep(1, (Object)null, Linkage$.failure(error));
         } catch (LinkageError error) {
            linked = Linkage$.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType initBootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

   /**
    * (Trie2Writable$1)Object, matched exactly against the target type by site.
    */
   private static MethodType initSiteType() {
      Class[] parameters = new Class[]{Trie2Writable$1.class};
      return MethodType.methodType(Object.class, parameters);
   }

   // Lazily linked call sites and handles, one cell each; a link failure is kept and rethrown on every use.
   private static final class Linkage$ {
      /**
       * Two slots, indices 0 and 1 above, shared by every instance.
       */
      static final AtomicReferenceArray cells = new AtomicReferenceArray(2);
      final Object value;
      final LinkageError error;

      Linkage$(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * Only the first store into an empty slot sticks; every caller returns that stored entry.
       */
      static Linkage$ keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, (Object)null, new Linkage$(value, error));
         return (Linkage$)cells.get(cell);
      }

      /**
       * A stored error is thrown on each read instead of relinking.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Errors propagate unchanged; everything else, including a non-CallSite result or a target
       * type other than arguments[2], is wrapped in BootstrapMethodError.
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
       * Needs a bootstrap taking at least two parameters with a Lookup first; its result is
       * converted to the class in arguments[2].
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
       * A LinkageError cause is returned directly; otherwise the exception maps to
       * IllegalAccessError, NoSuchMethodError or NoSuchFieldError by type, and to
       * IncompatibleClassChangeError for anything else.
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

            // Takes the exception's cause when present, else the exception, as the new error's
            // cause.
            error.initCause((Throwable)(thrown.getCause() == null ? thrown : thrown.getCause()));
            return error;
         }
      }

      // Rethrows any throwable without declaring it.
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // The cast erases, so the same throwable is thrown unchecked.
         throw (T) thrown;
      }
   }
}
