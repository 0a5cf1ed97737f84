/*
 * Implements a binary character property whose contains test accepts tab, space and code points in
 * the space-separator general category, with each call routed through Robolectric's
 * InvokeDynamicSupport. Construction, contains and per-instance data setup each go through a
 * static helper. That helper links a CallSite once, caches it in the nested Linkage table and
 * invokes its target. The bootstrap receives a direct handle to the matching private prefixed
 * method as the implementation to call. Both constructors run $$robo$init first, so __robo_data__
 * is already set before anything else is dispatched. Link results and link errors live in static
 * cells shared by every instance.
 */
package android.icu.impl;

import android.icu.lang.UCharacter;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class UCharacterProperty$7 extends UCharacterProperty.BinaryProperty implements ShadowedObject {
/**
 * Per-instance data produced by the initializing call site and returned by $$robo$getData;
 * $$robo$init sets it only while it is still null, and transient keeps it out of serialized form.
 */
public transient Object __robo_data__;
   /**
    * Outer property passed to the two-argument constructor; the no-argument constructor leaves
    * this null.
    */
   UCharacterProperty owner;

    /**
     * Implementation handed to the constructor bootstrap through constructorHandle; its
     * (UCharacterProperty, int) parameters plus the receiver match constructorType.
     */
    private void $$robo$$android_icu_impl_UCharacterProperty_7$__constructor__(android.icu.impl.UCharacterProperty property, int which) {
   }

    // Tab, space and other space separators (general category 12).
    private final boolean $$robo$$android_icu_impl_UCharacterProperty_7$contains(int c) {
      // Code points up to 159 are decided here without a category lookup: only tab (9) and space
      // (32) count, so line feed, carriage return and 133 are excluded; 160 is a space separator.
      boolean result;
      // Example: c = 32 takes this branch and matches the space test, giving true; c = 13 also
      // takes it but matches neither value, giving false.
      if(c <= 159) {
         if(c != 9 && c != 32) {
            result = false;
         } else {
            result = true;
         }
      } else {
         // Above 159 the answer rests only on UCharacter.getType, with no special cases, so only
         // SPACE_SEPARATOR code points return true.
         if(UCharacter.getType(c) == android.icu.lang.UCharacterCategory.SPACE_SEPARATOR) {
            result = true;
         } else {
            result = false;
         }
      }

      return result;
   }

    private void __constructor__(android.icu.impl.UCharacterProperty property, int which) {
      this.$$robo$$android_icu_impl_UCharacterProperty_7$__constructor__(property, which);
   }

    /**
     * Runs the outer class's BinaryProperty constructor with which, records the owner and fills
     * __robo_data__ before the constructor call site is invoked, so the site never sees an
     * instance without its data.
     */
    UCharacterProperty$7(UCharacterProperty property, int which) {
      property.super(which);
      this.owner = property;
      $$robo$init();
      constructorSite(this, property, which);
   }

    /**
     * Every contains query goes through the linked call site rather than straight to the private
     * implementation, so the target the bootstrap installed decides the answer.
     */
    @Override
    boolean contains(int c) {
      return containsSite(this, c);
   }

    /**
     * Binds to the shared UCharacterProperty.INSTANCE with source SRC_NONE; unlike the other
     * constructor, it neither sets owner nor invokes the constructor call site.
     */
    public UCharacterProperty$7() {
      UCharacterProperty.INSTANCE.super(UCharacterProperty.SRC_NONE);
      $$robo$init();
   }

    @Override
    protected void $$robo$init() {
      // If initSite returns null the field stays null, and the next call runs the site again.
      if(this.__robo_data__ == null) {
         this.__robo_data__ = initSite(this);
      }
   }

    @Override
    public Object $$robo$getData() {
      return this.__robo_data__;
   }

    /**
     * Links cell 0 on first use, giving the bootstrap the lookup, the name "__constructor__",
     * constructorType, the private constructor handle and a trailing 0. A link failure is cached
     * too, so every later construction rethrows that same error.
     */
    private static void constructorSite(UCharacterProperty$7 self, UCharacterProperty property, int which) {
      UCharacterProperty$7.Linkage linked = (UCharacterProperty$7.Linkage)UCharacterProperty$7.Linkage.cells.get(0);
      if(linked == null) {
         try {
            linked = UCharacterProperty$7.Linkage.keep(0, UCharacterProperty$7.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), (LinkageError)null);
         } catch (LinkageError error) {
            linked = UCharacterProperty$7.Linkage.keep(0, (Object)null, error);
         }
      }

      // invokeExact requires the static argument types here to match constructorType exactly; any
      // throwable from the target, checked or not, is rethrown unchanged through pass.
      try {
         ((CallSite)linked.get()).getTarget().invokeExact(self, property, which);
      } catch (Throwable thrown) {
         throw UCharacterProperty$7.Linkage.pass(thrown);
      }

   }

    /**
     * Resolves InvokeDynamicSupport.bootstrap into cell 1 once, for use by both the constructor
     * and contains sites; a reflective failure is stored as its LinkageError counterpart and
     * thrown by get on each call.
     */
    private static MethodHandle bootstrapHandle() {
      UCharacterProperty$7.Linkage linked = (UCharacterProperty$7.Linkage)UCharacterProperty$7.Linkage.cells.get(1);
      if(linked == null) {
         try {
            linked = UCharacterProperty$7.Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = UCharacterProperty$7.Linkage.keep(1, (Object)null, UCharacterProperty$7.Linkage.failure(error));
         } catch (LinkageError error) {
            linked = UCharacterProperty$7.Linkage.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

    private static MethodType bootstrapType() {
      // The order matches what site passes: lookup, name, MethodType, implementation handle, then
      // an int.
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
      return MethodType.methodType(CallSite.class, parameters);
   }

    private static MethodType constructorType() {
      Class[] parameters = new Class[]{UCharacterProperty$7.class, UCharacterProperty.class, Integer.TYPE};
      return MethodType.methodType(Void.TYPE, parameters);
   }

    /**
     * findSpecial with this class as both owner and caller gives a non-virtual handle to the
     * private prefixed constructor body; the result or error is cached in cell 2.
     */
    private static MethodHandle constructorHandle() {
      UCharacterProperty$7.Linkage linked = (UCharacterProperty$7.Linkage)UCharacterProperty$7.Linkage.cells.get(2);
      if(linked == null) {
         try {
            linked = UCharacterProperty$7.Linkage.keep(2, MethodHandles.lookup().findSpecial(UCharacterProperty$7.class, "$$robo$$android_icu_impl_UCharacterProperty_7$__constructor__", superConstructorType(), UCharacterProperty$7.class), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = UCharacterProperty$7.Linkage.keep(2, (Object)null, UCharacterProperty$7.Linkage.failure(error));
         } catch (LinkageError error) {
            linked = UCharacterProperty$7.Linkage.keep(2, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

    /**
     * Has no receiver because findSpecial prepends UCharacterProperty$7, which yields exactly
     * constructorType's (UCharacterProperty$7, UCharacterProperty, int)void.
     */
    private static MethodType superConstructorType() {
      Class[] parameters = new Class[]{UCharacterProperty.class, Integer.TYPE};
      return MethodType.methodType(Void.TYPE, parameters);
   }

    /**
     * Uses the same link-once pattern on cell 3, handing containsHandle to the bootstrap as the
     * implementation.
     */
    private static boolean containsSite(UCharacterProperty$7 self, int c) {
      UCharacterProperty$7.Linkage linked = (UCharacterProperty$7.Linkage)UCharacterProperty$7.Linkage.cells.get(3);
      if(linked == null) {
         try {
            linked = UCharacterProperty$7.Linkage.keep(3, UCharacterProperty$7.Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "contains", containsType(), containsHandle(), 0), (LinkageError)null);
         } catch (LinkageError error) {
            linked = UCharacterProperty$7.Linkage.keep(3, (Object)null, error);
         }
      }

      try {
         // The boolean cast fixes the call's return type, which invokeExact needs to equal
         // containsType's return type.
         return (boolean)((CallSite)linked.get()).getTarget().invokeExact(self, c);
      } catch (Throwable thrown) {
         throw UCharacterProperty$7.Linkage.pass(thrown);
      }
   }

    private static MethodType containsType() {
      Class[] parameters = new Class[]{UCharacterProperty$7.class, Integer.TYPE};
      return MethodType.methodType(Boolean.TYPE, parameters);
   }

    private static MethodHandle containsHandle() {
      UCharacterProperty$7.Linkage linked = (UCharacterProperty$7.Linkage)UCharacterProperty$7.Linkage.cells.get(4);
      if(linked == null) {
         try {
            linked = UCharacterProperty$7.Linkage.keep(4, MethodHandles.lookup().findSpecial(UCharacterProperty$7.class, "$$robo$$android_icu_impl_UCharacterProperty_7$contains", containsImplType(), UCharacterProperty$7.class), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = UCharacterProperty$7.Linkage.keep(4, (Object)null, UCharacterProperty$7.Linkage.failure(error));
         } catch (LinkageError error) {
            linked = UCharacterProperty$7.Linkage.keep(4, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

    /**
     * (int)boolean becomes (UCharacterProperty$7, int)boolean once findSpecial adds the receiver,
     * which matches containsType.
     */
    private static MethodType containsImplType() {
      Class[] parameters = new Class[]{Integer.TYPE};
      return MethodType.methodType(Boolean.TYPE, parameters);
   }

    /**
     * Cell 5 holds the initializing site, linked through bootstrapInit with only lookup, name and
     * type; its target maps the instance to the object stored in __robo_data__.
     */
    private static Object initSite(UCharacterProperty$7 self) {
      UCharacterProperty$7.Linkage linked = (UCharacterProperty$7.Linkage)UCharacterProperty$7.Linkage.cells.get(5);
      if(linked == null) {
         try {
            linked = UCharacterProperty$7.Linkage.keep(5, UCharacterProperty$7.Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), (LinkageError)null);
         } catch (LinkageError error) {
            linked = UCharacterProperty$7.Linkage.keep(5, (Object)null, error);
         }
      }

      try {
         return (Object)((CallSite)linked.get()).getTarget().invokeExact(self);
      } catch (Throwable thrown) {
         throw UCharacterProperty$7.Linkage.pass(thrown);
      }
   }

    /**
     * Resolves InvokeDynamicSupport.bootstrapInit into cell 6, caching errors the same way as the
     * other handle lookups.
     */
    private static MethodHandle initBootstrapHandle() {
      UCharacterProperty$7.Linkage linked = (UCharacterProperty$7.Linkage)UCharacterProperty$7.Linkage.cells.get(6);
      if(linked == null) {
         try {
            linked = UCharacterProperty$7.Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = UCharacterProperty$7.Linkage.keep(6, (Object)null, UCharacterProperty$7.Linkage.failure(error));
         } catch (LinkageError error) {
            linked = UCharacterProperty$7.Linkage.keep(6, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

    private static MethodType initBootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(CallSite.class, parameters);
   }

    private static MethodType initType() {
      Class[] parameters = new Class[]{UCharacterProperty$7.class};
      return MethodType.methodType(Object.class, parameters);
   }

   // Caches each linked call site or handle, or the error from linking it, once per cell.
   private static final class Linkage {
        /**
         * Holds one cell per cached link: 0 constructor site, 1 bootstrap, 2 constructor handle, 3
         * contains site, 4 contains handle, 5 init site, 6 init bootstrap.
         */
        static final AtomicReferenceArray cells = new AtomicReferenceArray(7);
        final Object value;
        /**
         * Non-null when linking failed; get then throws it instead of returning value.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

        /**
         * compareAndSet only fills an empty cell, so a thread that loses a race drops its own
         * result and returns the winner's, and all callers share one outcome.
         */
        static UCharacterProperty$7.Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, (Object)null, new UCharacterProperty$7.Linkage(value, error));
         return (UCharacterProperty$7.Linkage)cells.get(cell);
      }

        Object get() {
         if(this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

        /**
         * Calls the bootstrap and requires a CallSite whose target type equals arguments[2], the
         * requested MethodType. A wrong result type or a type mismatch is caught below and wrapped
         * in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if(!((CallSite)made).getTarget().type().equals(arguments[2])) {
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
         * Rejects a bootstrap with fewer than two parameters or without a leading Lookup, then
         * invokes it and passes the result through an identity handle for the class in
         * arguments[2], which casts the value to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
         * Turns a reflective failure into a LinkageError. A LinkageError cause is returned as is;
         * otherwise a NoSuchMethodException, for example, becomes a NoSuchMethodError with the
         * same message, and types not matched below stay IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
         if(thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
            if(thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if(thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            // The cause becomes the exception's own cause when it has one, otherwise the exception
            // itself, so the root failure stays in the trace.
            error.initCause(thrown.getCause() == null?thrown:thrown.getCause());
            return error;
         }
      }

        // Rethrows any throwable unchecked.
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // Never returns: callers write throw pass(...) to satisfy the compiler, and the cast to T
         // is erased, so the same throwable object propagates.
         throw (T)thrown;
      }
   }
}
