/*
 * Reacts to a value change on the AM/PM NumberPicker by having the owning
 * TimePickerSpinnerDelegate run updateInputState, flipping its mIsAm flag, and then calling
 * updateAmPmControl and onTimeChanged. Neither the public onValueChange nor the owner-taking
 * constructor holds that logic. Each hands off to a static helper that links a call site through
 * Robolectric's InvokeDynamicSupport bootstrap, giving it a handle to the matching private
 * $$robo$$ method, and invokes the target that site reports. The nested Linkage class keeps linked
 * sites, handles and any linking error in seven shared cells, filled on first use and reused by
 * every instance afterwards.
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

public class TimePickerSpinnerDelegate$4 implements NumberPicker.OnValueChangeListener, ShadowedObject {
  /**
   * Per-instance object produced by the initializing call site. Being transient, it is skipped by
   * Java serialization.
   */
  public transient Object __robo_data__;
  /**
   * Owner whose state this listener changes. It is assigned before $$robo$init or the constructor
   * site runs.
   */
  TimePickerSpinnerDelegate delegate;

  private void $$robo$$android_widget_TimePickerSpinnerDelegate_4$__constructor__(TimePickerSpinnerDelegate owner) { }

  /**
   * oldVal and newVal are not read, so every change flips mIsAm, for example false becomes true.
   * updateInputState runs before the focus request and the flip. updateAmPmControl runs before
   * onTimeChanged, so both the refreshed control and the time report see the new flag.
   */
  private final void $$robo$$android_widget_TimePickerSpinnerDelegate_4$onValueChange(NumberPicker picker, int oldVal, int newVal) {
    this.delegate.updateInputState();
    picker.requestFocus();
    this.delegate.mIsAm = !this.delegate.mIsAm;
    this.delegate.updateAmPmControl();
    this.delegate.onTimeChanged();
  }

  private void __constructor__(TimePickerSpinnerDelegate owner) { $$robo$$android_widget_TimePickerSpinnerDelegate_4$__constructor__(owner); }

  /**
   * Order matters here: delegate is set first, then the data object is created, then the
   * constructor site runs with the same owner.
   */
  TimePickerSpinnerDelegate$4(TimePickerSpinnerDelegate owner) {
    this.delegate = owner;
    this.$$robo$init();
    callConstructor(this, owner);
  }

  @Override
  public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
    // Dispatches through the cell 3 call site. oldVal and newVal travel as ints, matching the int
    // slots in onValueChangeType.
    callOnValueChange(this, picker, oldVal, newVal);
  }

  /**
   * No owner is set here; the instance only gets its per-instance data.
   */
  public TimePickerSpinnerDelegate$4() {
    this.$$robo$init();
  }

  protected void $$robo$init() {
    // Only a null field triggers creation, so a second call keeps the existing object.
    if (this.__robo_data__ == null) {
      this.__robo_data__ = callInit(this);
    }

  }

  public Object $$robo$getData() {
    return this.__robo_data__;
  }

  private static void callConstructor(TimePickerSpinnerDelegate$4 self, TimePickerSpinnerDelegate owner) {
    // On first use the bootstrap runs and its site is stored in cell 0. Later constructions read
    // the cached Linkage without relinking.
    var cached = Linkage.cells.get(0);
    Object linked = cached;
    if (cached == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError error) {
        // Caching the error means a failed link is never retried; each later call rethrows it from
        // get.
        linked = Linkage.keep(0, null, error);
      }
    }

    try {
      ((CallSite)((Linkage)linked).get()).getTarget().invokeExact(self, owner);
    } catch (Throwable thrown) {
      // Whatever the target throws reaches the caller unchanged rather than wrapped.
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 1 holds the static handle for InvokeDynamicSupport.bootstrap. The constructor and
   * onValueChange sites both share it, so the lookup result is stored once per class.
   */
  private static MethodHandle bootstrapHandle() {
    var cached = Linkage.cells.get(1);
    Object linked = cached;
    if (cached == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }

    return (MethodHandle)((Linkage)linked).get();
  }

  private static MethodType bootstrapType() {
    Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorType() {
    Class[] parameters = new Class[]{TimePickerSpinnerDelegate$4.class, TimePickerSpinnerDelegate.class};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  /**
   * Binds the private constructor body with findSpecial, so no override can be selected. The
   * receiver becomes the first parameter, turning (TimePickerSpinnerDelegate)void into
   * (TimePickerSpinnerDelegate$4, TimePickerSpinnerDelegate)void.
   */
  private static MethodHandle constructorHandle() {
    var cached = Linkage.cells.get(2);
    Object linked = cached;
    if (cached == null) {
      try {
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(TimePickerSpinnerDelegate$4.class, "$$robo$$android_widget_TimePickerSpinnerDelegate_4$__constructor__", constructorTargetType(), TimePickerSpinnerDelegate$4.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }

    return (MethodHandle)((Linkage)linked).get();
  }

  private static MethodType constructorTargetType() {
    Class[] parameters = new Class[]{TimePickerSpinnerDelegate.class};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  private static void callOnValueChange(TimePickerSpinnerDelegate$4 self, NumberPicker picker, int oldVal, int newVal) {
    var cached = Linkage.cells.get(3);
    Object linked = cached;
    if (cached == null) {
      try {
        // The trailing 0 fills the bootstrap's int parameter, after the name, the expected type
        // and the handle from cell 4.
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onValueChange", onValueChangeType(), onValueChangeHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }

    // invokeExact needs the call's static types to be exactly (TimePickerSpinnerDelegate$4,
    // NumberPicker, int, int)void, and site has already checked the target against that type.
    try {
      ((CallSite)((Linkage)linked).get()).getTarget().invokeExact(self, picker, oldVal, newVal);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType onValueChangeType() {
    Class[] parameters = new Class[]{TimePickerSpinnerDelegate$4.class, NumberPicker.class, Integer.TYPE, Integer.TYPE};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  private static MethodHandle onValueChangeHandle() {
    var cached = Linkage.cells.get(4);
    Object linked = cached;
    if (cached == null) {
      try {
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(TimePickerSpinnerDelegate$4.class, "$$robo$$android_widget_TimePickerSpinnerDelegate_4$onValueChange", onValueChangeTargetType(), TimePickerSpinnerDelegate$4.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }

    return (MethodHandle)((Linkage)linked).get();
  }

  private static MethodType onValueChangeTargetType() {
    Class[] parameters = new Class[]{NumberPicker.class, Integer.TYPE, Integer.TYPE};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  /**
   * The initializing site uses bootstrapInit, whose type has only Lookup, String and MethodType,
   * so no handle or int is passed. Its (TimePickerSpinnerDelegate$4)Object target supplies the
   * data object.
   */
  private static Object callInit(TimePickerSpinnerDelegate$4 self) {
    var cached = Linkage.cells.get(5);
    Object linked = cached;
    if (cached == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }

    try {
      Object result = ((CallSite)((Linkage)linked).get()).getTarget().invokeExact(self);
      return result;
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    var cached = Linkage.cells.get(6);
    Object linked = cached;
    if (cached == null) {
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }

    return (MethodHandle)((Linkage)linked).get();
  }

  private static MethodType initBootstrapType() {
    Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initType() {
    Class[] parameters = new Class[]{TimePickerSpinnerDelegate$4.class};
    return MethodType.methodType(Object.class, parameters);
  }

  // Caches each linked call site or handle (or its linkage error) in its own cell.
  private static final class Linkage {
    /**
     * Indices 0 to 6 hold, in order, the constructor site, the bootstrap handle, the constructor
     * handle, the onValueChange site, its handle, the init site and the init bootstrap handle.
     */
    static final AtomicReferenceArray cells = new AtomicReferenceArray(7);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // Only an empty cell is written. If another thread filled it first, the re-read hands back
      // that thread's Linkage and the new one is dropped.
      cells.compareAndSet(cell, (Object)null, new Linkage(value, error));
      return (Linkage)cells.get(cell);
    }

    Object get() {
      // A cached error takes precedence over value, so a failed link fails every use.
      if (this.error != null) {
        throw this.error;
      } else {
        return this.value;
      }
    }

    /**
     * Runs the bootstrap with its arguments in order: lookup, name, type, then any extras. A
     * result that is not a CallSite throws ClassCastException, and a target whose type differs
     * from arguments[2] throws WrongMethodTypeException. Neither is an Error, so the catch below
     * wraps both in BootstrapMethodError, while Errors from the bootstrap pass through unchanged.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (made instanceof CallSite) {
          if (((CallSite)made).getTarget().type().equals(arguments[2])) {
            return made;
          } else {
            throw new WrongMethodTypeException();
          }
        } else {
          throw new ClassCastException();
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
          return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
     * Chooses the LinkageError subtype by the exception's class, falling back to
     * IncompatibleClassChangeError. The cause is the exception's own cause when present, else the
     * exception itself. For example, an IllegalAccessException with no cause yields an
     * IllegalAccessError caused by it. A cause that is already a LinkageError is returned
     * directly.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError)thrown.getCause();
      }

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

      Throwable cause;
      if (thrown.getCause() == null) {
        cause = thrown;
      } else {
        cause = thrown.getCause();
      }

      error.initCause(cause);
      return error;
    }

    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // Because T is erased, this cast is not checked and the original throwable is thrown. The
      // RuntimeException return type exists only so callers can write throw pass(...).
      throw (T) thrown;
    }
  }
}
