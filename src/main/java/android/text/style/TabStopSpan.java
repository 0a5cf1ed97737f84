/*
 * A tab-stop paragraph style whose Standard implementation stores one int position and returns it
 * from getTabStop, but sends both its int constructor body and getTabStop through Robolectric call
 * sites instead of running them directly. Each entry point calls a static invoke helper that, on
 * first use, finds a handle to the private $$robo$$ body, passes it with a bootstrap handle from
 * InvokeDynamicSupport to Linkage$.site, and caches the CallSite in a shared Linkage$ cell that
 * later calls reuse. Both constructors run $$robo$init first. A failed link is stored once and
 * rethrown on every later call.
 */
package android.text.style;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InstrumentedInterface;
import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public interface TabStopSpan extends ParagraphStyle, InstrumentedInterface {
   int getTabStop();

   public static class Standard implements TabStopSpan, ShadowedObject {
      /**
       * Filled once by $$robo$init from the "initializing" call site and returned by
       * $$robo$getData; transient, so Java serialization leaves it out.
       */
      public transient Object __robo_data__;
      /**
       * Written only by the dispatched constructor body; the no-argument constructor leaves it at
       * 0.
       */
      private int mTab;

      /**
       * Found by this exact name through findSpecial in constructorHandle, so renaming it makes
       * linking fail with a NoSuchMethodError kept in cell 2.
       */
      private void $$robo$$android_text_style_TabStopSpan_Standard$__constructor__(int where) {
         this.mTab = where;
      }

      private final int $$robo$$android_text_style_TabStopSpan_Standard$getTabStop() {
         return this.mTab;
      }

      private void __constructor__(int where) {
         this.$$robo$$android_text_style_TabStopSpan_Standard$__constructor__(where);
      }

      public Standard(int where) {
         // Runs before the constructor body is dispatched, so __robo_data__ is already set when
         // that body, or whatever target replaces it, runs.
         this.$$robo$init();
         invokeConstructor(this, where);
      }

      @Override
      public int getTabStop() {
         // The result comes from whatever target the bootstrap installed in cell 3; the handle it
         // is given reads mTab.
         return invokeGetTabStop(this);
      }

      public Standard() {
         this.$$robo$init();
      }

      protected void $$robo$init() {
         // The null check means a repeated call keeps the existing data instead of replacing it.
         if (this.__robo_data__ == null) {
            this.__robo_data__ = Standard.invokeInitializing(this);
         }

      }

      public Object $$robo$getData() {
         return this.__robo_data__;
      }

      // Dispatches the constructor body through a Robolectric call site, linked on first use.
      private static void invokeConstructor(Standard standard, int where) {
         // Cell use: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3
         // getTabStop site, 4 getTabStop body handle, 5 initializing site, 6 bootstrapInit handle.
         Linkage$ linked = Linkage$.cells.get(0);
         if (linked == null) {
            try {
               // The trailing 0 fills the int last parameter of bootstrapType; the site's target
               // must have exactly the type (Standard,int)void or site rejects it.
               linked = Linkage$.keep(0, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
            } catch (LinkageError error) {
               // Also catches errors rethrown by bootstrapHandle or constructorHandle from their
               // own cells, so cell 0 records the same failure.
               linked = Linkage$.keep(0, null, error);
            }
         }

         try {
            ((CallSite)linked.get()).getTarget().invokeExact(standard, where);
         } catch (Throwable thrown) {
            // pass never returns; the throw only satisfies the compiler's flow check.
            throw Linkage$.pass(thrown);
         }
      }

      private static MethodHandle bootstrapHandle() {
         Linkage$ linked = Linkage$.cells.get(1);
         if (linked == null) {
            try {
               // findStatic succeeds only if bootstrapType matches the bootstrap method's declared
               // signature exactly.
               linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
               // A cell can only hold a LinkageError, so reflective failures are converted first.
               linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
               linked = Linkage$.keep(1, null, error);
            }
         }

         return (MethodHandle)linked.get();
      }

      private static MethodType bootstrapType() {
         // The usual lookup, name and type arguments, followed by the body handle and an int.
         Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
         return MethodType.methodType(CallSite.class, parameters);
      }

      private static MethodType constructorType() {
         Class[] parameters = new Class[]{Standard.class, Integer.TYPE};
         // The receiver comes first because handles from findSpecial take the instance as their
         // leading parameter.
         return MethodType.methodType(Void.TYPE, parameters);
      }

      private static MethodHandle constructorHandle() {
         Linkage$ linked = Linkage$.cells.get(2);
         if (linked == null) {
            try {
               // With Standard as the special caller, the handle binds to this class's private
               // method without virtual dispatch; its type becomes (Standard,int)void, equal to
               // constructorType.
               linked = Linkage$.keep(2, MethodHandles.lookup().findSpecial(Standard.class, "$$robo$$android_text_style_TabStopSpan_Standard$__constructor__", constructorArgsType(), Standard.class), null);
            } catch (ReflectiveOperationException error) {
               linked = Linkage$.keep(2, null, Linkage$.failure(error));
            } catch (LinkageError error) {
               linked = Linkage$.keep(2, null, error);
            }
         }

         return (MethodHandle)linked.get();
      }

      private static MethodType constructorArgsType() {
         // Leaves out the receiver; findSpecial prepends it.
         Class[] parameters = new Class[]{Integer.TYPE};
         return MethodType.methodType(Void.TYPE, parameters);
      }

      private static int invokeGetTabStop(Standard standard) {
         Linkage$ linked = Linkage$.cells.get(3);
         if (linked == null) {
            try {
               linked = Linkage$.keep(3, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "getTabStop", getTabStopType(), getTabStopHandle(), 0), null);
            } catch (LinkageError error) {
               linked = Linkage$.keep(3, null, error);
            }
         }

         try {
            // invokeExact needs the (int) cast so the call's type matches the site type exactly.
            return (int)((CallSite)linked.get()).getTarget().invokeExact(standard);
         } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
         }
      }

      private static MethodType getTabStopType() {
         Class[] parameters = new Class[]{Standard.class};
         return MethodType.methodType(Integer.TYPE, parameters);
      }

      private static MethodHandle getTabStopHandle() {
         Linkage$ linked = Linkage$.cells.get(4);
         if (linked == null) {
            try {
               // Same pattern as constructorHandle; the resulting type (Standard)int matches
               // getTabStopType.
               linked = Linkage$.keep(4, MethodHandles.lookup().findSpecial(Standard.class, "$$robo$$android_text_style_TabStopSpan_Standard$getTabStop", noArgsIntType(), Standard.class), null);
            } catch (ReflectiveOperationException error) {
               linked = Linkage$.keep(4, null, Linkage$.failure(error));
            } catch (LinkageError error) {
               linked = Linkage$.keep(4, null, error);
            }
         }

         return (MethodHandle)linked.get();
      }

      private static MethodType noArgsIntType() {
         Class[] parameters = new Class[0];
         return MethodType.methodType(Integer.TYPE, parameters);
      }

      private static Object invokeInitializing(Standard standard) {
         Linkage$ linked = Linkage$.cells.get(5);
         if (linked == null) {
            try {
               // bootstrapInit takes only lookup, name and type, so no body handle is passed; site
               // still checks the target type against (Standard)Object.
               linked = Linkage$.keep(5, Linkage$.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
            } catch (LinkageError error) {
               linked = Linkage$.keep(5, null, error);
            }
         }

         try {
            // The (Object) cast keeps the return type exact for invokeExact.
            return (Object)((CallSite)linked.get()).getTarget().invokeExact(standard);
         } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
         }
      }

      private static MethodHandle bootstrapInitHandle() {
         Linkage$ linked = Linkage$.cells.get(6);
         if (linked == null) {
            try {
               linked = Linkage$.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
            } catch (ReflectiveOperationException error) {
               linked = Linkage$.keep(6, null, Linkage$.failure(error));
            } catch (LinkageError error) {
               linked = Linkage$.keep(6, null, error);
            }
         }

         return (MethodHandle)linked.get();
      }

      private static MethodType bootstrapInitType() {
         Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
         return MethodType.methodType(CallSite.class, parameters);
      }

      private static MethodType initializingType() {
         Class[] parameters = new Class[]{Standard.class};
         return MethodType.methodType(Object.class, parameters);
      }
   }

   // One cell per linked call site or handle; a failed link keeps its error and rethrows it on every use.
   final class Linkage$ {
      /**
       * Static and shared by every Standard instance, so each site or handle is linked at most
       * once per loaded class.
       */
      static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
      final Object value;
      final LinkageError error;

      Linkage$(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage$ keep(int cell, Object value, LinkageError error) {
         // When two threads link at once, only the first stored cell survives and both return it;
         // for example, if A stores site X and B built site Y, B discards Y and also uses X.
         cells.compareAndSet(cell, null, new Linkage$(value, error));
         return cells.get(cell);
      }

      Object get() {
         // The error takes precedence; value is null whenever an error was kept.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            // arguments holds lookup, name and type at indexes 0, 1 and 2, followed by any extra
            // bootstrap arguments.
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else {
               CallSite callSite = (CallSite)made;
               // A non-CallSite result or a type mismatch throws a RuntimeException, which the
               // last catch wraps in BootstrapMethodError.
               if (!callSite.getTarget().type().equals(arguments[2])) {
                  throw new WrongMethodTypeException();
               } else {
                  return made;
               }
            }
         } catch (Error error) {
            // Errors pass through unwrapped so callers, who catch LinkageError, store them with
            // their own type.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               Class type = (Class)arguments[2];
               MethodHandle identity = MethodHandles.identity(type);
               return identity.invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // Otherwise the exception type selects the error: IllegalAccessException to
         // IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         // NoSuchFieldError, anything else IncompatibleClassChangeError; at most one test matches
         // because these classes are unrelated.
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

            // The cause is the exception's own cause when present, else the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      // Rethrows any throwable without declaring it.
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // The cast to T is erased and callers infer T as RuntimeException, so checked throwables
         // escape without a throws clause.
         throw (T)thrown;
      }
   }
}
