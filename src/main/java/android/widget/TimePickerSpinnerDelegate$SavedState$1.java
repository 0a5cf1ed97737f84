/*
 * Implements the Parcelable creator for TimePickerSpinnerDelegate.SavedState, but routes its
 * constructor, createFromParcel and newArray, plus a per-instance init step, through call sites
 * linked on first use by Robolectric's InvokeDynamicSupport bootstrap methods. Each public entry
 * calls a static invoke helper. That helper fetches or links a CallSite in the shared Linkage cell
 * array and invokes its target exactly with the receiver and arguments. The private $$robo$$
 * methods hold the actual bodies and are handed to the bootstrap as special method handles.
 * Linking happens once per cell across all instances, and a linking error is cached and rethrown
 * on every later call.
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

@DoNotMock(value =
          "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it"
)
public class TimePickerSpinnerDelegate$SavedState$1 implements Parcelable.Creator<TimePickerSpinnerDelegate.SavedState>, ShadowedObject {
    /**
     * Holds whatever the init call site returns for this instance; $$robo$init fills it once and
     * $$robo$getData exposes it. Being transient, it is skipped by Java serialization.
     */
    public transient java.lang.Object __robo_data__;

    /**
     * Empty body: the creator has no fields to set, so the constructor call site ends in a call
     * that does nothing here.
     */
    private void $$robo$$android_widget_TimePickerSpinnerDelegate_SavedState_1$__constructor__() {
    }

    /**
     * Real body of createFromParcel, bound by findSpecial in createFromParcelHandle; it builds the
     * state through the two-argument SavedState constructor, passing null as the second argument.
     */
    private final TimePickerSpinnerDelegate.SavedState $$robo$$android_widget_TimePickerSpinnerDelegate_SavedState_1$createFromParcel(Parcel in) {
  TimePickerSpinnerDelegate.SavedState result = new TimePickerSpinnerDelegate.SavedState(in, null);
  return result;
    }

    /**
     * Real body of newArray; a size of 0 gives an empty array, and a negative size throws
     * NegativeArraySizeException, which reaches the caller unchanged through Linkage.pass.
     */
    private final TimePickerSpinnerDelegate.SavedState[] $$robo$$android_widget_TimePickerSpinnerDelegate_SavedState_1$newArray(int size) {
  TimePickerSpinnerDelegate.SavedState[] result = new TimePickerSpinnerDelegate.SavedState[size];
  return result;
    }

    /**
     * Forwards to the private constructor body.
     */
    private void __constructor__() {
      $$robo$$android_widget_TimePickerSpinnerDelegate_SavedState_1$__constructor__();
    }

    /**
     * Order matters: the data slot is filled before the constructor site runs, so anything reached
     * through that site can already read $$robo$getData.
     */
    TimePickerSpinnerDelegate$SavedState$1() {
      $$robo$init();
      invokeConstructor(this);
    }

    /**
     * Dispatches through the call site in cell 3 rather than calling the private body directly.
     */
    @Override
    public TimePickerSpinnerDelegate.SavedState createFromParcel(Parcel parcel) {
      return invokeCreateFromParcel(this,parcel);
    }

    /**
     * Dispatches through the call site in cell 5.
     */
    @Override
    public TimePickerSpinnerDelegate.SavedState[] newArray(int size) {
      return invokeNewArray(this,size);
    }

    /**
     * The null check means init runs at most once per instance, however often this is called.
     */
    protected void $$robo$init() {
        if (__robo_data__ == null) {
          __robo_data__ = invokeInit(this);
        }
    }

    public java.lang.Object $$robo$getData() {
        return __robo_data__;
    }

    /**
     * Cell 0 holds the constructor call site. On first use it is bootstrapped with the name
     * "__constructor__", the type (SavedState$1)void and the handle to the private constructor
     * body, and later calls reuse the stored Linkage. If linking threw, that error is stored and
     * get() rethrows it each time.
     */
    private static void invokeConstructor(TimePickerSpinnerDelegate$SavedState$1 self) {
        Linkage result;

        Linkage linked = Linkage.cells.get(0);
        if (linked == null)
          try {
            result = Linkage.keep(0, Linkage.site(bootstrapHandle(),
                  MethodHandles.lookup(), "__constructor__", constructorType(),
                  constructorHandle(), 0), null);
          } catch (LinkageError clue) {
            result = Linkage.keep(0, null, clue);
          }
        else
          result = linked;

        // invokeExact needs the call's types to match the target exactly; a void statement with
        // one receiver argument gives (SavedState$1)void, which Linkage.site already checked
        // against the target.
        try {
          ((CallSite) result.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
          // Rethrows whatever the target threw, checked or not, without wrapping.
          throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the static InvokeDynamicSupport.bootstrap handle shared by the three method
     * sites; failure converts a reflection exception into a LinkageError before it is cached.
     */
    private static MethodHandle bootstrapHandle() {
      Linkage result;

      Linkage linked = Linkage.cells.get(1);
      if (linked == null)
        try {
          result = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap",
                  bootstrapType()), null);
        } catch (ReflectiveOperationException wrapped) {
          result = Linkage.keep(1, null, Linkage.failure(wrapped));
        } catch (LinkageError clue) {
          result = Linkage.keep(1, null, clue);
        }
      else
        result = linked;

      return (MethodHandle) result.get();
    }

    /**
     * Matches bootstrap's parameters: a lookup, a name, a type, the implementation handle and an
     * int, returning a CallSite. Every site here passes 0 for the int.
     */
    private static MethodType bootstrapType() {
        Class<?>[] arguments = new Class<?>[] {
          MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class
        };

        return MethodType.methodType(CallSite.class, arguments);
    }

    private static MethodType constructorType() {
      Class<?>[] arguments = new Class<?>[] {
        TimePickerSpinnerDelegate$SavedState$1.class
      };

      return MethodType.methodType(void.class, arguments);
    }

    /**
     * Cell 2: findSpecial with this class as caller binds the private body without virtual
     * dispatch and prepends the receiver, so the ()void type from noArgsType becomes
     * (SavedState$1)void, the same as constructorType.
     */
    private static MethodHandle constructorHandle() {
      Linkage result;

      Linkage linked = Linkage.cells.get(2);
      if (linked == null)
        try {
          result = Linkage.keep(2, MethodHandles.lookup().findSpecial(TimePickerSpinnerDelegate$SavedState$1.class,
                  "$$robo$$android_widget_TimePickerSpinnerDelegate_SavedState_1$__constructor__", noArgsType(),
                  TimePickerSpinnerDelegate$SavedState$1.class), null);
        } catch (ReflectiveOperationException wrapped) {
          result = Linkage.keep(2, null, Linkage.failure(wrapped));
        } catch (LinkageError clue) {
          result = Linkage.keep(2, null, clue);
        }
      else
        result = linked;

      return (MethodHandle) result.get();
    }

    private static MethodType noArgsType() {
      Class<?>[] arguments = new Class<?>[] {};

      return MethodType.methodType(void.class, arguments);
    }

    /**
     * Cell 3, same pattern as invokeConstructor; the cast on the result makes invokeExact's call
     * type (SavedState$1, Parcel)SavedState, matching the target.
     */
    private static TimePickerSpinnerDelegate.SavedState invokeCreateFromParcel(TimePickerSpinnerDelegate$SavedState$1 self, Parcel parcel) {
      Linkage result;

      Linkage linked = Linkage.cells.get(3);
      if (linked == null)
        try {
          result = Linkage.keep(3, Linkage.site(bootstrapHandle(),
                  MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0), null);
        } catch (LinkageError clue) {
          result = Linkage.keep(3, null, clue);
        }
      else
        result = linked;

      try {
        return (TimePickerSpinnerDelegate.SavedState) ((CallSite) result.get()).getTarget().invokeExact(self, parcel);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }

    private static MethodType createFromParcelType() {
      Class<?>[] arguments = new Class<?>[] {
        TimePickerSpinnerDelegate$SavedState$1.class, Parcel.class
      };

      return MethodType.methodType(TimePickerSpinnerDelegate.SavedState.class, arguments);
    }

    /**
     * Cell 4. parcelType gives (Parcel)SavedState, and findSpecial adds the receiver to yield
     * (SavedState$1, Parcel)SavedState, which equals createFromParcelType, so the type check in
     * Linkage.site passes.
     */
    private static MethodHandle createFromParcelHandle() {
      Linkage result;

      Linkage linked = Linkage.cells.get(4);
      if (linked == null)
        try {
          result = Linkage.keep(4, MethodHandles.lookup().findSpecial(TimePickerSpinnerDelegate$SavedState$1.class,
                  "$$robo$$android_widget_TimePickerSpinnerDelegate_SavedState_1$createFromParcel", parcelType(),
                  TimePickerSpinnerDelegate$SavedState$1.class), null);
        } catch (ReflectiveOperationException wrapped) {
          result = Linkage.keep(4, null, Linkage.failure(wrapped));
        } catch (LinkageError clue) {
          result = Linkage.keep(4, null, clue);
        }
      else
        result = linked;

      return (MethodHandle) result.get();
    }

    /**
     * Leaves out the receiver because findSpecial supplies it.
     */
    private static MethodType parcelType() {
      Class<?>[] arguments = new Class<?>[] {
        Parcel.class
      };

      return MethodType.methodType(TimePickerSpinnerDelegate.SavedState.class, arguments);
    }

    /**
     * Cell 5, same pattern; the array cast fixes the call type at (SavedState$1, int)SavedState[].
     */
    private static TimePickerSpinnerDelegate.SavedState[] invokeNewArray(TimePickerSpinnerDelegate$SavedState$1 self, int size) {
      Linkage result;

      Linkage linked = Linkage.cells.get(5);
      if (linked == null)
        try {
          result = Linkage.keep(5, Linkage.site(bootstrapHandle(),
                  MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0), null);
        } catch (LinkageError clue) {
          result = Linkage.keep(5, null, clue);
        }
      else
        result = linked;

      try {
        return (TimePickerSpinnerDelegate.SavedState[]) ((CallSite) result.get()).getTarget().invokeExact(self, size);
      } catch (Throwable thrown) {
        throw Linkage.pass(thrown);
      }
    }

    private static MethodType newArrayType() {
      Class<?>[] arguments = new Class<?>[] {
        TimePickerSpinnerDelegate$SavedState$1.class, int.class
      };

      return MethodType.methodType(TimePickerSpinnerDelegate.SavedState[].class, arguments);
    }

    /**
     * Cell 6; sizeType plus the prepended receiver matches newArrayType.
     */
    private static MethodHandle newArrayHandle() {
      Linkage result;

      Linkage linked = Linkage.cells.get(6);
      if (linked == null)
        try {
          result = Linkage.keep(6, MethodHandles.lookup().findSpecial(TimePickerSpinnerDelegate$SavedState$1.class,
                  "$$robo$$android_widget_TimePickerSpinnerDelegate_SavedState_1$newArray", sizeType(),
                  TimePickerSpinnerDelegate$SavedState$1.class), null);
        } catch (ReflectiveOperationException wrapped) {
          result = Linkage.keep(6, null, Linkage.failure(wrapped));
        } catch (LinkageError clue) {
          result = Linkage.keep(6, null, clue);
        }
      else
        result = linked;

      return (MethodHandle) result.get();
    }

    private static MethodType sizeType() {
      Class<?>[] arguments = new Class<?>[] {
        int.class
      };

      return MethodType.methodType(TimePickerSpinnerDelegate.SavedState[].class, arguments);
    }

    /**
     * Cell 7. Unlike the method sites, this one is bootstrapped by bootstrapInit with only a
     * lookup, the name "initializing" and the type (SavedState$1)Object, and no implementation
     * handle; its result becomes __robo_data__.
     */
    private static java.lang.Object invokeInit(TimePickerSpinnerDelegate$SavedState$1 self) {
        Linkage result;

        Linkage linked = Linkage.cells.get(7);
        if (linked == null)
          try {
            result = Linkage.keep(7, Linkage.site(initBootstrapHandle(),
                    MethodHandles.lookup(), "initializing", initType()), null);
          } catch (LinkageError clue) {
            result = Linkage.keep(7, null, clue);
          }
        else
          result = linked;

        try {
          return (java.lang.Object) ((CallSite) result.get()).getTarget().invokeExact(self);
        } catch (Throwable thrown) {
          throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 8 caches InvokeDynamicSupport.bootstrapInit, whose three-parameter type comes from
     * bootstrapInitType.
     */
    private static MethodHandle initBootstrapHandle() {
      Linkage result;

      Linkage linked = Linkage.cells.get(8);
      if (linked == null)
        try {
          result = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
                  bootstrapInitType()), null);
        } catch (ReflectiveOperationException wrapped) {
          result = Linkage.keep(8, null, Linkage.failure(wrapped));
        } catch (LinkageError clue) {
          result = Linkage.keep(8, null, clue);
        }
      else
        result = linked;

      return (MethodHandle) result.get();
    }

    private static MethodType bootstrapInitType() {
      Class<?>[] arguments = new Class<?>[] {
        MethodHandles.Lookup.class, String.class, MethodType.class
      };

      return MethodType.methodType(CallSite.class, arguments);
    }

    private static MethodType initType() {
      Class<?>[] arguments = new Class<?>[] {
        TimePickerSpinnerDelegate$SavedState$1.class
      };

      return MethodType.methodType(Object.class, arguments);
    }

    /* Caches each linked call site or method handle, or the error met while linking it, in a fixed cell. */
    private static final class Linkage {
      /**
       * Nine cells, one for each index 0 to 8 used above; a null cell means not yet linked.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
      }

      /**
       * Only the first Linkage stored in a cell wins. If two threads link at once, the loser's
       * result is dropped and both return the stored one, so every caller sees the same site or
       * error.
       */
      static Linkage keep(int idx, Object value, LinkageError error) {
        cells.compareAndSet(idx, null, new Linkage(value, error));
        return cells.get(idx);
      }

      /**
       * A cached error is rethrown on each use instead of linking again.
       */
      Object get() {
        if (error != null) throw error;
        else return value;
      }

      /**
       * spec holds the lookup, the name, the type and any extra arguments, so spec[2] is the
       * expected MethodType. A result that is not a CallSite, or a CallSite whose target has
       * another type, is rejected. Errors pass through as thrown, and any other throwable is
       * wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... spec) {
        Object result;

        try {
          result = bootstrap.invokeWithArguments(spec);
          if (!(result instanceof CallSite)) throw new ClassCastException();
          if (!((CallSite) result).getTarget().type().equals(spec[2]))
            throw new WrongMethodTypeException();
        } catch (Error thrown) {
          throw thrown; // LinkageError, BootstrapMethodError
        } catch (Throwable thrown) {
          throw new BootstrapMethodError(thrown);
        }

        return result;
      }

      /**
       * Requires a bootstrap with at least two parameters and a Lookup first, then passes its
       * result through an identity handle for the class in spec[2], converting it to that type; a
       * conversion failure ends up wrapped in BootstrapMethodError.
       */
      static Object constant(MethodHandle bootstrap, Object... spec) {
        Object result;

        try {
          if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
            throw new BootstrapMethodError();
          result = MethodHandles.identity((Class<?>) spec[2])
                  .invoke(bootstrap.invokeWithArguments(spec));
        } catch (Error thrown) {
          throw thrown; // LinkageError, BootstrapMethodError
        } catch (Throwable thrown) {
          throw new BootstrapMethodError(thrown);
        }

        return result;
      }

      /**
       * Worked example: a NoSuchMethodException with no cause becomes a NoSuchMethodError with the
       * same message and the exception itself as cause, while a cause that is already a
       * LinkageError is returned as is.
       */
      static LinkageError failure(ReflectiveOperationException wrapped) {
        if (wrapped.getCause() instanceof LinkageError)
          return (LinkageError) wrapped.getCause();
        else
        {
          // Match the type of linkage error to the type of reflection error,
          // falling back to an IncompatibleClassChangeError.
          LinkageError replaced = new IncompatibleClassChangeError(wrapped.getMessage());
          if (wrapped instanceof IllegalAccessException)
            replaced = new IllegalAccessError(wrapped.getMessage());
          if (wrapped instanceof NoSuchMethodException)
            replaced = new NoSuchMethodError(wrapped.getMessage());
          if (wrapped instanceof NoSuchFieldException)
            replaced = new NoSuchFieldError(wrapped.getMessage());

          // Keep the reflection exception's cause, or the exception itself, as the cause.
          replaced.initCause(wrapped.getCause() == null ? wrapped : wrapped.getCause());

          return replaced;
        }
      }

      /**
       * The unchecked cast lets any throwable escape without a throws clause; in throw
       * Linkage.pass(thrown), T is inferred as RuntimeException. The return type only lets callers
       * write throw, since the method never returns normally.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
        throw (T) thrown;
      }
    }
}
