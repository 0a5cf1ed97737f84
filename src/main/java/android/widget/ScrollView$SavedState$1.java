/*
 * Implements the Parcelable creator for ScrollView.SavedState so that each public call runs
 * through a lazily linked java.lang.invoke CallSite instead of going straight to its body. The
 * constructor, createFromParcel and newArray each pass the receiver and arguments to a static
 * helper. On first use that helper asks a Robolectric InvokeDynamicSupport bootstrap method for a
 * CallSite, stores it, and from then on invokes its target exactly. The private $$robo$$ methods
 * hold the real bodies and reach the bootstrap as method handles found with findSpecial. Every
 * linked value and every linkage failure sits in one nine-slot table shared by all instances, and
 * each slot is stored at most once.
 */
package android.widget;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
   value = "This class is final. Consider either:\n"
         + "1. Using the real class.\n"
         + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
         + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it"
)
public class ScrollView$SavedState$1 implements Parcelable.Creator<ScrollView.SavedState>, ShadowedObject {
   /**
    * Per-instance object produced by the init call site; $$robo$init fills it and $$robo$getData
    * returns it for ShadowedObject.
    */
   public transient Object __robo_data__;

   private void $$robo$$android_widget_ScrollView_SavedState_1$__constructor__() {}

   /**
    * Real body of createFromParcel, reached only through the call site in createFromParcelSite; it
    * hands the whole parcel to the SavedState parcel constructor.
    */
   private final ScrollView.SavedState $$robo$$android_widget_ScrollView_SavedState_1$createFromParcel(Parcel in) {
      return new ScrollView.SavedState(in);
   }

   /**
    * Real body of newArray: an array of the given length with every element null, so size 3 gives
    * three null slots; a negative size throws NegativeArraySizeException, which pass rethrows
    * unchanged.
    */
   private final ScrollView.SavedState[] $$robo$$android_widget_ScrollView_SavedState_1$newArray(int size) {
      return new ScrollView.SavedState[size];
   }

   private void __constructor__() {
      $$robo$$android_widget_ScrollView_SavedState_1$__constructor__();
   }

   ScrollView$SavedState$1() {
      // Init runs before constructSite so that __robo_data__ is already set when the constructor
      // body is dispatched.
      $$robo$init();
      constructSite(this);
   }

   @Override
   public ScrollView.SavedState createFromParcel(Parcel parcel) {
      // Dispatches through the call site cached in slot 3; the linked target, not this method,
      // decides the result.
      return createFromParcelSite(this, parcel);
   }

   @Override
   public ScrollView.SavedState[] newArray(int size) {
      // Same route through slot 5 for array allocation.
      return newArraySite(this, size);
   }

    protected void $$robo$init() {
      // The null check makes repeat calls keep the first result; a null result from the site
      // leaves the field to be filled by a later call.
      if (__robo_data__ == null) {
         __robo_data__ = initSite(this);
      }
    }

    public Object $$robo$getData() {
      return __robo_data__;
    }

    // Links the call site once per slot and dispatches through it afterwards.
    private static void constructSite(ScrollView$SavedState$1 target) {
      // Slot 0 holds the constructor's CallSite; a LinkageError from linking is cached there, so
      // this and every later construction rethrows that same error instead of retrying.
      if (Linkage.cells.get(0) == null) {
        try {
          // Arguments follow bootstrapType in order: lookup, name, site type (receiver)void,
          // handle of the real constructor body, and an int 0; site then checks that the returned
          // target has exactly that site type.
          Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
        } catch (java.lang.LinkageError link) {
          Linkage.keep(0, null, link);
        }
      }
      try {
        ((CallSite) Linkage.cells.get(0).get()).getTarget().invokeExact(target);
      } catch (Throwable thrown) {
        // pass rethrows any Throwable, checked ones included, without wrapping; its declared
        // RuntimeException return only lets the caller write throw.
        throw Linkage.<RuntimeException>pass(thrown);
      }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
      if (Linkage.cells.get(1) == null) {
        try {
          // Slot 1 is shared by the constructor, createFromParcel and newArray sites, so the
          // bootstrap method is looked up once.
          Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
        } catch (java.lang.ReflectiveOperationException reflective) {
          Linkage.keep(1, null, Linkage.failure(reflective));
        } catch (java.lang.LinkageError link) {
          Linkage.keep(1, null, link);
        }
      }
      return (java.lang.invoke.MethodHandle) Linkage.cells.get(1).get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
      // Must match, in order, the arguments that site passes to this bootstrap, ending with the
      // primitive int rather than Integer.
      final java.lang.Class<?>[] pars = new java.lang.Class<?>[] {
        java.lang.invoke.MethodHandles.Lookup.class,
        java.lang.String.class,
        java.lang.invoke.MethodType.class,
        java.lang.invoke.MethodHandle.class,
        java.lang.Integer.TYPE
      };
      return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, pars);
    }

    private static java.lang.invoke.MethodType constructorType() {
      final java.lang.Class<?>[] pars = new java.lang.Class<?>[] {
        android.widget.ScrollView$SavedState$1.class
      };
      return java.lang.invoke.MethodType.methodType(Void.TYPE, pars);
    }

    private static java.lang.invoke.MethodHandle constructorHandle() {
      if (Linkage.cells.get(2) == null) {
        try {
          // findSpecial with this class as special caller binds the private body directly, without
          // virtual dispatch; the handle gains the receiver as its first parameter, giving type
          // (ScrollView$SavedState$1)void.
          Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(android.widget.ScrollView$SavedState$1.class, "$$robo$$android_widget_ScrollView_SavedState_1$__constructor__", noArgVoidType(), android.widget.ScrollView$SavedState$1.class), null);
        } catch (java.lang.ReflectiveOperationException reflective) {
          Linkage.keep(2, null, Linkage.failure(reflective));
        } catch (java.lang.LinkageError link) {
          Linkage.keep(2, null, link);
        }
      }
      return (java.lang.invoke.MethodHandle) Linkage.cells.get(2).get();
    }

    private static java.lang.invoke.MethodType noArgVoidType() {
      final java.lang.Class<?>[] pars = new java.lang.Class<?>[] {
        
      };
      return java.lang.invoke.MethodType.methodType(Void.TYPE, pars);
    }

    private static android.widget.ScrollView.SavedState createFromParcelSite(ScrollView$SavedState$1 target, Parcel parcel) {
      if (Linkage.cells.get(3) == null) {
        try {
          Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
        } catch (java.lang.LinkageError link) {
          Linkage.keep(3, null, link);
        }
      }
      try {
        // invokeExact needs the call's static type to equal the site type
        // (ScrollView$SavedState$1, Parcel)SavedState exactly, which is why the result is cast
        // here and why site compares the target's type.
        return (android.widget.ScrollView.SavedState) ((java.lang.invoke.CallSite) Linkage.cells.get(3).get()).getTarget().invokeExact(target, parcel);
      } catch (Throwable thrown) {
        throw Linkage.<RuntimeException>pass(thrown);
      }
    }

    /**
     * Includes the receiver, whereas createFromParcelType omits it because findSpecial adds the
     * receiver itself.
     */
    private static java.lang.invoke.MethodType createFromParcelSiteType() {
      final java.lang.Class<?>[] pars = new java.lang.Class<?>[] {
        android.widget.ScrollView$SavedState$1.class,
        android.os.Parcel.class
      };
      return java.lang.invoke.MethodType.methodType(android.widget.ScrollView.SavedState.class, pars);
    }

    private static java.lang.invoke.MethodHandle createFromParcelHandle() {
      if (Linkage.cells.get(4) == null) {
        try {
          Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(android.widget.ScrollView$SavedState$1.class, "$$robo$$android_widget_ScrollView_SavedState_1$createFromParcel", createFromParcelType(), android.widget.ScrollView$SavedState$1.class), null);
        } catch (java.lang.ReflectiveOperationException reflective) {
          Linkage.keep(4, null, Linkage.failure(reflective));
        } catch (java.lang.LinkageError link) {
          Linkage.keep(4, null, link);
        }
      }
      return (java.lang.invoke.MethodHandle) Linkage.cells.get(4).get();
    }

    private static java.lang.invoke.MethodType createFromParcelType() {
      final java.lang.Class<?>[] pars = new java.lang.Class<?>[] {
        android.os.Parcel.class
      };
      return java.lang.invoke.MethodType.methodType(android.widget.ScrollView.SavedState.class, pars);
    }

    private static android.widget.ScrollView.SavedState[] newArraySite(ScrollView$SavedState$1 target, int size) {
      if (Linkage.cells.get(5) == null) {
        try {
          Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
        } catch (java.lang.LinkageError link) {
          Linkage.keep(5, null, link);
        }
      }
      try {
        // The primitive int argument and the array cast keep this call's type identical to
        // newArraySiteType.
        return (android.widget.ScrollView.SavedState[]) ((java.lang.invoke.CallSite) Linkage.cells.get(5).get()).getTarget().invokeExact(target, size);
      } catch (Throwable thrown) {
        throw Linkage.<RuntimeException>pass(thrown);
      }
    }

    private static java.lang.invoke.MethodType newArraySiteType() {
      final java.lang.Class<?>[] pars = new java.lang.Class<?>[] {
        android.widget.ScrollView$SavedState$1.class,
        java.lang.Integer.TYPE
      };
      return java.lang.invoke.MethodType.methodType(android.widget.ScrollView.SavedState[].class, pars);
    }

    private static java.lang.invoke.MethodHandle newArrayHandle() {
      if (Linkage.cells.get(6) == null) {
        try {
          Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findSpecial(android.widget.ScrollView$SavedState$1.class, "$$robo$$android_widget_ScrollView_SavedState_1$newArray", newArrayType(), android.widget.ScrollView$SavedState$1.class), null);
        } catch (java.lang.ReflectiveOperationException reflective) {
          Linkage.keep(6, null, Linkage.failure(reflective));
        } catch (java.lang.LinkageError link) {
          Linkage.keep(6, null, link);
        }
      }
      return (java.lang.invoke.MethodHandle) Linkage.cells.get(6).get();
    }

    private static java.lang.invoke.MethodType newArrayType() {
      final java.lang.Class<?>[] pars = new java.lang.Class<?>[] {
        java.lang.Integer.TYPE
      };
      return java.lang.invoke.MethodType.methodType(android.widget.ScrollView.SavedState[].class, pars);
    }

    private static java.lang.Object initSite(ScrollView$SavedState$1 target) {
      if (Linkage.cells.get(7) == null) {
        try {
          // The init site is linked with only lookup, name and type, matching bootstrapInitType,
          // so args[2] inside site is still the type to check.
          Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
        } catch (java.lang.LinkageError link) {
          Linkage.keep(7, null, link);
        }
      }
      try {
        // The returned object becomes __robo_data__ through $$robo$init.
        return (java.lang.Object) ((java.lang.invoke.CallSite) Linkage.cells.get(7).get()).getTarget().invokeExact(target);
      } catch (Throwable thrown) {
        throw Linkage.<RuntimeException>pass(thrown);
      }
    }

    private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
      if (Linkage.cells.get(8) == null) {
        try {
          Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
        } catch (java.lang.ReflectiveOperationException reflective) {
          Linkage.keep(8, null, Linkage.failure(reflective));
        } catch (java.lang.LinkageError link) {
          Linkage.keep(8, null, link);
        }
      }
      return (java.lang.invoke.MethodHandle) Linkage.cells.get(8).get();
    }

    private static java.lang.invoke.MethodType bootstrapInitType() {
      final java.lang.Class<?>[] pars = new java.lang.Class<?>[] {
        java.lang.invoke.MethodHandles.Lookup.class,
        java.lang.String.class,
        java.lang.invoke.MethodType.class
      };
      return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, pars);
    }

    private static java.lang.invoke.MethodType initSiteType() {
      final java.lang.Class<?>[] pars = new java.lang.Class<?>[] {
        android.widget.ScrollView$SavedState$1.class
      };
      return java.lang.invoke.MethodType.methodType(java.lang.Object.class, pars);
    }

    // Per-slot cache of a linked value or the linkage error raised while producing it.
    private static final class Linkage {
      /**
       * One slot per cached value: 0 constructor site, 1 bootstrap handle, 2 constructor body
       * handle, 3 and 4 createFromParcel site and body, 5 and 6 newArray site and body, 7 init
       * site, 8 init bootstrap handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

      final java.lang.Object value;
      final java.lang.LinkageError error;

      Linkage(java.lang.Object value, java.lang.LinkageError error) {
        this.value = value;
        this.error = error;
      }

      static Linkage keep(int cell, java.lang.Object value, java.lang.LinkageError error) {
        // compareAndSet from null lets the first store win; a racing thread's entry is dropped and
        // it gets back the stored one, so all callers share the same CallSite or error.
        cells.compareAndSet(cell, null, new Linkage(value, error));
        return cells.get(cell);
      }

      java.lang.Object get() {
        // A stored error is rethrown on every read, so a slot that failed to link stays failed.
        if (error != null)
          throw error;
        return value;
      }

      static java.lang.Object site(java.lang.invoke.MethodHandle mh, java.lang.Object... args) {
        try {
          final java.lang.Object callsite = mh.invokeWithArguments(args);
          // Rejects a bootstrap result that is not a CallSite, or whose target type differs from
          // the requested type in args[2].
          if (!(callsite instanceof java.lang.invoke.CallSite))
            throw new java.lang.ClassCastException();
          if (!((java.lang.invoke.CallSite) callsite).getTarget().type().equals(args[2]))
            throw new java.lang.invoke.WrongMethodTypeException();
          return callsite;
        } catch (java.lang.Error err) {
          throw err;
        } catch (java.lang.Throwable etc) {
          throw new java.lang.BootstrapMethodError(etc);
        }
      }

      static java.lang.Object constant(java.lang.invoke.MethodHandle mh, java.lang.Object... args) {
        try {
          if (mh.type().parameterCount() < 2 ||
              mh.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
            throw new java.lang.BootstrapMethodError();
          return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) args[2])
              .invoke(mh.invokeWithArguments(args));
        } catch (java.lang.Error err) {
          throw err;
        } catch (java.lang.Throwable etc) {
          throw new java.lang.BootstrapMethodError(etc);
        }
      }

      static java.lang.LinkageError failure(java.lang.ReflectiveOperationException reflective) {
        // A LinkageError cause is returned as it is; otherwise the exception maps by kind to
        // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
        // IncompatibleClassChangeError for any other kind.
        if (reflective.getCause() instanceof java.lang.LinkageError)
          return (java.lang.LinkageError) reflective.getCause();

        java.lang.LinkageError link = new java.lang.IncompatibleClassChangeError(reflective.getMessage());
        if (reflective instanceof java.lang.IllegalAccessException)
          link = new java.lang.IllegalAccessError(reflective.getMessage());
        if (reflective instanceof java.lang.NoSuchMethodException)
          link = new java.lang.NoSuchMethodError(reflective.getMessage());
        if (reflective instanceof java.lang.NoSuchFieldException)
          link = new java.lang.NoSuchFieldError(reflective.getMessage());
        // Uses the reflective exception's own cause when present, else the exception itself; a
        // NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
        // exception.
        link.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
        return link;
      }

      @SuppressWarnings("unchecked")
      static <T extends java.lang.Throwable> RuntimeException pass(Throwable t) throws T {
        throw (T) t;
      }
    }
}
