/*
 * Supplies the Parcelable.Creator for TextView.SavedState: createFromParcel builds a SavedState
 * from the parcel with a null second argument, and newArray allocates a SavedState array of the
 * given size. The public methods and the constructor do not run these bodies directly. Each goes
 * through a static link helper that, on first use, has InvokeDynamicSupport build a CallSite from
 * the private $$robo$$ body handle. The helper caches that site, or the LinkageError met, in the
 * nine-slot Linkage.cells table. The constructor fills __robo_data__ from an init call site before
 * invoking its own constructor site.
 */
package android.widget;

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

@DoNotMock("This class is final. Consider either:\n" +
"1. Using the real class.\n" +
"2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
"3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class TextView$SavedState$1 implements Parcelable.Creator<TextView.SavedState>, ShadowedObject {
	/**
	 * Holds what the init call site returned for this instance; transient, so Java serialization
	 * skips it.
	 */
	@SuppressWarnings("unused") public transient Object __robo_data__;
    
    @Override
    public TextView.SavedState createFromParcel(Parcel in) {
        // Routes through linkCreateFromParcel, so the body below runs only if the target chosen by
        // the bootstrap calls it.
        return linkCreateFromParcel(this, in);
    }
    private final TextView.SavedState $$robo$$android_widget_TextView_SavedState_1$createFromParcel(Parcel in) {
        // Passes null as the second constructor argument; reading the parcel happens in
        // SavedState's constructor, not here.
        return new TextView.SavedState(in, null);
    }
    @Override
    public TextView.SavedState[] newArray(int size) {
        // Same routing as createFromParcel, through cell 5.
        return linkNewArray(this, size);
    }
    private final TextView.SavedState[] $$robo$$android_widget_TextView_SavedState_1$newArray(int size) {
        // size is used as given: 0 gives an empty array and a negative size throws
        // NegativeArraySizeException.
        return new TextView.SavedState[size];
    }
    /**
     * Empty body handed to the bootstrap as the constructor handle; the class has no fields of its
     * own to set.
     */
    private void $$robo$$android_widget_TextView_SavedState_1$__constructor__() {
    }

    private void __constructor__() {
        $$robo$$android_widget_TextView_SavedState_1$__constructor__();
    }

    /**
     * Data slot first, then the constructor call site; the first construction in the class links
     * cells 0, 1 and 2, and later ones reuse them.
     */
    TextView$SavedState$1() {
        $$robo$init();
        linkConstructor(this);
    }

    
    protected void $$robo$init() {
        // Keeps the first non-null value from linkInit; a null result leaves the slot empty, so
        // the next call tries again.
        if (__robo_data__ == null) {
            __robo_data__ = linkInit(this);
        }
    }

    public Object $$robo$getData() {
        return __robo_data__;
    }
    /**
     * On first call links cell 0 with the name "__constructor__" and type
     * void(TextView$SavedState$1); a LinkageError from any step, including bootstrapHandle or
     * constructorSpecialHandle, is kept there and rethrown by every later construction.
     */
    private static void linkConstructor(TextView$SavedState$1 instance) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(0, Linkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "__constructor__",
                constructorType(),
                constructorSpecialHandle(),
                0), null);
          } catch (LinkageError error) {
          	linkage = Linkage.keep(0, null, error);
          }
        }

        // invokeExact with just the instance matches the one-parameter constructorType that site
        // verified against the target.
        try {
          ((CallSite) linkage.get())
              .getTarget()
              .invokeExact(instance);
        } catch (Throwable throwable) {
          throw Linkage.pass(throwable);
        }
    }

    /**
     * InvokeDynamicSupport.bootstrap is looked up once into cell 1 and shared by the constructor,
     * createFromParcel and newArray links.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(1, MethodHandles.lookup()
            .findStatic(InvokeDynamicSupport.class,
                "bootstrap",
                bootstrapType()), null);
          } catch (ReflectiveOperationException reflectiveOperationException) {
            // Reflection failures are mapped to LinkageError so they can be cached like the errors
            // caught below.
            linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
          } catch (LinkageError error) {
          	linkage = Linkage.keep(1, null, error);
          }
        }
        
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] types = {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class,
            MethodHandle.class,
            int.class};
        // Parameter order mirrors site's arguments after the handle: lookup, name, expected type,
        // body handle, int.
        return MethodType.methodType(CallSite.class, types);
    }

    private static MethodType constructorType() {
        Class<?>[] types = {
            TextView$SavedState$1.class};
        return MethodType.methodType(void.class, types);
    }

    /**
     * findSpecial binds the private body without virtual dispatch; the handle's type gains the
     * receiver, giving void(TextView$SavedState$1) from the empty specialConstructorType.
     */
    private static MethodHandle constructorSpecialHandle() {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
            linkage = Linkage.keep(2, MethodHandles.lookup()
                .findSpecial(
                    TextView$SavedState$1.class,
                    "$$robo$$android_widget_TextView_SavedState_1$__constructor__",
                    specialConstructorType(),
                    TextView$SavedState$1.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
            linkage = Linkage.keep(2, null, Linkage.failure(reflectiveOperationException));
          } catch (LinkageError error) {
          	linkage = Linkage.keep(2, null, error);
          }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType specialConstructorType() {
        Class<?>[] types = {
            };
        return MethodType.methodType(void.class, types);
    }

    /**
     * Slot numbers are fixed in the link helpers, so adding a linked method means enlarging the
     * array and choosing an unused index.
     */
    private final static class Linkage {
      /**
       * Nine slots: 0 constructor site, 1 bootstrap, 2 constructor body, 3 createFromParcel site,
       * 4 its body, 5 newArray site, 6 its body, 7 init site, 8 init bootstrap.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
      }

      static Linkage keep(int index, Object value, LinkageError error) {
        // Racing callers may each build a Linkage, but only the one that finds the slot null is
        // stored; returning cells.get rather than the new object keeps every thread on the stored
        // result.
        cells.compareAndSet(index, null, new Linkage(value, error));
        return cells.get(index);
      }

      Object get() {
        // A failed link throws the same LinkageError each time instead of retrying.
        if (error != null) {
          throw error;
        }
        return value;
      }

      static Object site(MethodHandle bsm, Object... args) {
        Object made;
        try {
          // bsm receives args unchanged; index 2 is the expected call type, and a target of any
          // other type is refused here rather than failing later in invokeExact.
          made = bsm.invokeWithArguments(args);
          if (!(made instanceof CallSite)) {
            throw new ClassCastException();
          }
          if (!((CallSite) made).getTarget().type().equals(args[2])) {
            throw new WrongMethodTypeException();
          }
        } catch (Error e) {
          throw e;
        } catch (Throwable t) {
          throw new BootstrapMethodError(t);
        }
        return made;
      }

      static Object constant(MethodHandle bsm, Object... args) {
        try {
          if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
            throw new BootstrapMethodError();
          }
          return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
        } catch (Error e) {
          throw e;
        } catch (Throwable t) {
          throw new BootstrapMethodError(t);
        }
      }

      /**
       * Example: an IllegalAccessException with no cause maps to an IllegalAccessError caused by
       * the exception itself; an exception matching none of the three tests becomes an
       * IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException roe) {
          if (roe.getCause() instanceof LinkageError) {
              return (LinkageError) roe.getCause();
          }
          LinkageError result = new IncompatibleClassChangeError(roe.getMessage());
          if (roe instanceof IllegalAccessException) {
              result = new IllegalAccessError(roe.getMessage());
          }
          if (roe instanceof NoSuchMethodException) {
              result = new NoSuchMethodError(roe.getMessage());
          }
          if (roe instanceof NoSuchFieldException) {
              result = new NoSuchFieldError(roe.getMessage());
          }
          result.initCause(roe.getCause() == null ? roe : roe.getCause());
          return result;
      }

      /**
       * Lets checked exceptions leave methods that declare none; it always throws, and its return
       * type exists only so callers can write throw.
       */
      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
          throw (T) throwable;
      }
    }

    /**
     * Links cell 3 with the name "createFromParcel" and type SavedState(TextView$SavedState$1,
     * Parcel), giving the bootstrap the body handle from cell 4.
     */
    private static TextView.SavedState linkCreateFromParcel(TextView$SavedState$1 instance, Parcel in) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(3, Linkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "createFromParcel",
                createFromParcelType(),
                createFromParcelSpecialHandle(),
                0), null);
          } catch (LinkageError error) {
          	linkage = Linkage.keep(3, null, error);
          }
        }

        try {
          // The cast fixes invokeExact's return type to TextView.SavedState so it matches
          // createFromParcelType; without it the call's type would differ and invokeExact would
          // throw WrongMethodTypeException.
          return (TextView.SavedState) ((CallSite) linkage.get())
              .getTarget()
              .invokeExact(instance
                ,in);
        } catch (Throwable throwable) {
          // Exceptions from the target, such as ones raised while reading the parcel, propagate
          // unchanged.
          throw Linkage.pass(throwable);
        }
    }

    private static MethodType createFromParcelType() {
        Class<?>[] types = {
            TextView$SavedState$1.class,
            Parcel.class};
        return MethodType.methodType(TextView.SavedState.class, types);
    }

    /**
     * findSpecial turns the Parcel-only type into SavedState(TextView$SavedState$1, Parcel) by
     * adding the receiver.
     */
    private static MethodHandle createFromParcelSpecialHandle() {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
            linkage = Linkage.keep(4, MethodHandles.lookup()
                .findSpecial(
                    TextView$SavedState$1.class,
                    "$$robo$$android_widget_TextView_SavedState_1$createFromParcel",
                    specialCreateFromParcelType(),
                    TextView$SavedState$1.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
            linkage = Linkage.keep(4, null, Linkage.failure(reflectiveOperationException));
          } catch (LinkageError error) {
          	linkage = Linkage.keep(4, null, error);
          }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType specialCreateFromParcelType() {
        Class<?>[] types = {
            Parcel.class};
        return MethodType.methodType(TextView.SavedState.class, types);
    }

    /**
     * Uses cells 5 and 6, the name "newArray" and type SavedState[](TextView$SavedState$1, int);
     * invokeExact keeps size as a primitive int all the way to the body.
     */
    private static TextView.SavedState[] linkNewArray(TextView$SavedState$1 instance, int size) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(5, Linkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "newArray",
                newArrayType(),
                newArraySpecialHandle(),
                0), null);
          } catch (LinkageError error) {
          	linkage = Linkage.keep(5, null, error);
          }
        }

        try {
          return (TextView.SavedState[]) ((CallSite) linkage.get())
              .getTarget()
              .invokeExact(instance
                ,size);
        } catch (Throwable throwable) {
          throw Linkage.pass(throwable);
        }
    }

    private static MethodType newArrayType() {
        Class<?>[] types = {
            TextView$SavedState$1.class,
            int.class};
        return MethodType.methodType(TextView.SavedState[].class, types);
    }

    private static MethodHandle newArraySpecialHandle() {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
            linkage = Linkage.keep(6, MethodHandles.lookup()
                .findSpecial(
                    TextView$SavedState$1.class,
                    "$$robo$$android_widget_TextView_SavedState_1$newArray",
                    specialNewArrayType(),
                    TextView$SavedState$1.class), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
            linkage = Linkage.keep(6, null, Linkage.failure(reflectiveOperationException));
          } catch (LinkageError error) {
          	linkage = Linkage.keep(6, null, error);
          }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType specialNewArrayType() {
        Class<?>[] types = {
            int.class};
        return MethodType.methodType(TextView.SavedState[].class, types);
    }

    /**
     * Uses bootstrapInit from cell 8, which gets only the lookup, the name "initializing" and
     * Object(TextView$SavedState$1), with no body handle or trailing int.
     */
    private static Object linkInit(TextView$SavedState$1 instance) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(7, Linkage.site(
                bootstrapInitHandle(),
                MethodHandles.lookup(),
                "initializing",
                initType()), null);
          } catch (LinkageError error) {
          	linkage = Linkage.keep(7, null, error);
          }
        }

        try {
          return (Object) ((CallSite) linkage.get())
              .getTarget()
              .invokeExact(instance
                );
        } catch (Throwable throwable) {
          throw Linkage.pass(throwable);
        }
    }

    /**
     * Kept in its own cell because its three-parameter type differs from the five-parameter
     * bootstrap in cell 1.
     */
    private static MethodHandle bootstrapInitHandle() {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
          try {
            linkage = Linkage.keep(8, MethodHandles.lookup()
            .findStatic(InvokeDynamicSupport.class,
                "bootstrapInit",
                bootstrapInitType()), null);
          } catch (ReflectiveOperationException reflectiveOperationException) {
            linkage = Linkage.keep(8, null, Linkage.failure(reflectiveOperationException));
          } catch (LinkageError error) {
          	linkage = Linkage.keep(8, null, error);
          }
        }
        
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapInitType() {
        Class<?>[] types = {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class};
        return MethodType.methodType(CallSite.class, types);
    }

    private static MethodType initType() {
        Class<?>[] types = {
            TextView$SavedState$1.class};
        // Object return, matching the (Object) cast in linkInit and the type of __robo_data__.
        return MethodType.methodType(Object.class, types);
    }
}
