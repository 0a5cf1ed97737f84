/*
 * Handles value changes on a time picker's minute spinner: when the spinner wraps from its maximum
 * to its minimum, or back, it moves the delegate's hour spinner one step in the same direction,
 * flipping AM/PM in 12-hour view when the hour lands on 12 or 11, and it always reports the time
 * change afterwards. Construction and onValueChange are routed through call sites linked once per
 * class via Robolectric's InvokeDynamicSupport. Each call site targets the matching private
 * $$robo$$ method. The nested Linkage class caches each linked handle, or the LinkageError from
 * linking it, in a shared array of seven cells.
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

public class TimePickerSpinnerDelegate$2
  implements NumberPicker.OnValueChangeListener, ShadowedObject
{
  /**
   * Per-instance data returned by $$robo$getData; $$robo$init fills it only while it is null, and
   * as a transient field it is left out of Java serialization.
   */
  public transient Object __robo_data__;
  /**
   * The delegate that owns the minute and hour spinners and the AM/PM flag; onValueChange
   * dereferences it at every step.
   */
  TimePickerSpinnerDelegate this$0;

  /**
   * Empty body that the constructor call site reaches through handle$1.
   */
  private void $$robo$$android_widget_TimePickerSpinnerDelegate_2$__constructor__(TimePickerSpinnerDelegate delegate)
  {
  }

  /**
   * Reached only through the onValueChange call site; the bounds come from mMinuteSpinner rather
   * than from the spinner argument, and any change that is not an exact wrap leaves the hour
   * untouched.
   */
  private final void $$robo$$android_widget_TimePickerSpinnerDelegate_2$onValueChange(NumberPicker spinner, int oldVal, int newVal)
  {
    this.this$0.updateInputState();
    int minValue = this.this$0.mMinuteSpinner.getMinValue();
    int maxValue = this.this$0.mMinuteSpinner.getMaxValue();
    // Wrapping the minute spinner carries over into the hour spinner.
    if ((oldVal == maxValue) && (newVal == minValue))
    {
      // Example with minutes 0 to 59: going 59 to 0 at hour 11 gives newHour 12, and in 12-hour
      // view mIsAm flips, so 11 AM becomes 12 PM.
      int newHour = 1 + this.this$0.mHourSpinner.getValue();
      if ((!this.this$0.is24HourView()) && (newHour == 12))
      {
        // The flag and control change before the hour is set, so the new hour is shown together
        // with the updated AM/PM state.
        this.this$0.mIsAm = !this.this$0.mIsAm;
        this.this$0.updateAmPmControl();
      }
      this.this$0.mHourSpinner.setValue(newHour);
    }
    else if ((oldVal == minValue) && (newVal == maxValue))
    {
      // Example with minutes 0 to 59: going 0 to 59 at hour 12 gives newHour 11, and in 12-hour
      // view mIsAm flips back, so 12 PM becomes 11 AM.
      int newHour = -1 + this.this$0.mHourSpinner.getValue();
      if ((!this.this$0.is24HourView()) && (newHour == 11))
      {
        this.this$0.mIsAm = !this.this$0.mIsAm;
        this.this$0.updateAmPmControl();
      }
      this.this$0.mHourSpinner.setValue(newHour);
    }
    // Runs after any hour change so the reported time already includes the carried hour.
    this.this$0.onTimeChanged();
  }

  private void __constructor__(TimePickerSpinnerDelegate delegate)
  {
    $$robo$$android_widget_TimePickerSpinnerDelegate_2$__constructor__(delegate);
  }

  /**
   * this$0 is assigned before $$robo$init and the constructor site, so the delegate is set by the
   * time either runs.
   */
  TimePickerSpinnerDelegate$2(TimePickerSpinnerDelegate delegate)
  {
    this.this$0 = delegate;
    $$robo$init();
    site$0(this, delegate);
  }

  @Override
  public void onValueChange(NumberPicker picker, int oldVal, int newVal)
  {
    // All arguments go to site$1, so the handling runs through the linked call site; its
    // throwables surface unchanged through Linkage.pass.
    site$1(this, picker, oldVal, newVal);
  }

  /**
   * this$0 stays null and the constructor call site is not run; only the per-instance data is
   * prepared.
   */
  public TimePickerSpinnerDelegate$2()
  {
    $$robo$init();
  }

  protected void $$robo$init()
  {
    // Repeated calls do nothing once data exists; if site$2 returns null, the next call retries.
    if (this.__robo_data__ == null)
      this.__robo_data__ = site$2(this);
  }

  public Object $$robo$getData()
  {
    return this.__robo_data__;
  }

  /**
   * Cell 0; the first call links the "__constructor__" site with type (listener, delegate)void,
   * handle$1 and 0. A LinkageError is cached in the cell and rethrown on every later call without
   * a new link attempt.
   */
  private static void site$0(TimePickerSpinnerDelegate$2 listener, TimePickerSpinnerDelegate delegate)
  {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null)
    {
      try
      {
        linked = Linkage.keep(0, Linkage.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(0, null, error);
      }
    }
    try
    {
      ((CallSite)linked.get()).getTarget().invokeExact(listener, delegate);
    }
    catch (Throwable thrown)
    {
      // pass throws the throwable unchanged; the RuntimeException return type exists only so this
      // throw statement compiles.
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 1 holds the InvokeDynamicSupport.bootstrap handle used by both site$0 and site$1;
   * reflective exceptions are turned into LinkageErrors so the cell's error is always a
   * LinkageError.
   */
  private static MethodHandle handle$0()
  {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null)
    {
      try
      {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType type$0()
  {
    // Parameter order mirrors what site passes to bootstrap: lookup, name, MethodType, target
    // handle, int.
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType type$1()
  {
    Class<?>[] parameters = { TimePickerSpinnerDelegate$2.class, TimePickerSpinnerDelegate.class };
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle handle$1()
  {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null)
    {
      try
      {
        // findSpecial binds the private constructor body without virtual dispatch; prepending the
        // receiver to type$2 gives (listener, delegate)void, matching type$1.
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(TimePickerSpinnerDelegate$2.class, "$$robo$$android_widget_TimePickerSpinnerDelegate_2$__constructor__", type$2(), TimePickerSpinnerDelegate$2.class), null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType type$2()
  {
    Class<?>[] parameters = { TimePickerSpinnerDelegate.class };
    return MethodType.methodType(void.class, parameters);
  }

  private static void site$1(TimePickerSpinnerDelegate$2 listener, NumberPicker picker, int oldVal, int newVal)
  {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null)
    {
      try
      {
        // Cell 3 follows the same pattern for "onValueChange"; type$3 equals type$4 with the
        // receiver prepended, so the check in site passes when the target wraps handle$2.
        linked = Linkage.keep(3, Linkage.site(handle$0(), MethodHandles.lookup(), "onValueChange", type$3(), handle$2(), 0), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(3, null, error);
      }
    }
    try
    {
      ((CallSite)linked.get()).getTarget().invokeExact(listener, picker, oldVal, newVal);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType type$3()
  {
    Class<?>[] parameters = { TimePickerSpinnerDelegate$2.class, NumberPicker.class, int.class, int.class };
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle handle$2()
  {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null)
    {
      try
      {
        // Cell 4 binds the private minute handling body, whose handle type is (listener,
        // NumberPicker, int, int)void after the receiver is prepended.
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(TimePickerSpinnerDelegate$2.class, "$$robo$$android_widget_TimePickerSpinnerDelegate_2$onValueChange", type$4(), TimePickerSpinnerDelegate$2.class), null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType type$4()
  {
    Class<?>[] parameters = { NumberPicker.class, int.class, int.class };
    return MethodType.methodType(void.class, parameters);
  }

  private static Object site$2(TimePickerSpinnerDelegate$2 listener)
  {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null)
    {
      try
      {
        // Cell 5 uses bootstrapInit with only lookup, name and type, and the Object it yields
        // becomes __robo_data__.
        linked = Linkage.keep(5, Linkage.site(handle$3(), MethodHandles.lookup(), "initializing", type$6()), null);
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(5, null, error);
      }
    }
    try
    {
      return (Object)((CallSite)linked.get()).getTarget().invokeExact(listener);
    }
    catch (Throwable thrown)
    {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle handle$3()
  {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null)
    {
      try
      {
        // Cell 6 holds the handle to the static InvokeDynamicSupport.bootstrapInit, typed as
        // type$5.
        linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$5()), null);
      }
      catch (ReflectiveOperationException error)
      {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle)linked.get();
  }

  private static MethodType type$5()
  {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType type$6()
  {
    Class<?>[] parameters = { TimePickerSpinnerDelegate$2.class };
    return MethodType.methodType(Object.class, parameters);
  }

  // Lazily linked call sites and method handles, cached once per cell index.
  private static final class Linkage
  {
    /**
     * Seven cells, indexes 0 to 6, each owned by one site or handle method.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError err;

    Linkage(Object value, LinkageError err)
    {
      this.value = value;
      this.err = err;
    }

    static Linkage keep(int cell, Object value, LinkageError err)
    {
      // Only the first compareAndSet for a cell succeeds; later or racing callers get the stored
      // Linkage back, so concurrent first calls all share one handle or one error.
      cells.compareAndSet(cell, null, new Linkage(value, err));
      return cells.get(cell);
    }

    Object get()
    {
      // A cached failure is rethrown on each access, so a cell that failed to link keeps failing
      // the same way.
      if (this.err != null)
        throw this.err;
      return this.value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite))
          throw new ClassCastException();
        // arguments[2] is the expected MethodType; a target of another type is rejected, and
        // because that exception is not an Error it leaves wrapped in BootstrapMethodError, while
        // Errors pass through as is.
        if (!((CallSite)made).getTarget().type().equals(arguments[2]))
          throw new WrongMethodTypeException();
        return made;
      }
      catch (Error error)
      {
        throw error;
      }
      catch (Throwable thrown)
      {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        // Requires at least two bootstrap parameters with a Lookup first; the bootstrap result
        // then goes through an identity handle for the Class in arguments[2], which checks it
        // against that type.
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      }
      catch (Error error)
      {
        throw error;
      }
      catch (Throwable thrown)
      {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown)
    {
      if ((thrown.getCause() instanceof LinkageError))
        return (LinkageError)thrown.getCause();
      // Default for reflective exceptions not matched below; each later check replaces it, and a
      // cause that is already a LinkageError was returned earlier unchanged.
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if ((thrown instanceof IllegalAccessException))
        error = new IllegalAccessError(thrown.getMessage());
      if ((thrown instanceof NoSuchMethodException))
        error = new NoSuchMethodError(thrown.getMessage());
      if ((thrown instanceof NoSuchFieldException))
        error = new NoSuchFieldError(thrown.getMessage());
      // The cause is the underlying exception when there is one; otherwise it is the reflective
      // exception itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
    {
      // The unchecked cast to T is erased, so nothing is checked at run time and the throwable
      // leaves exactly as it was passed in.
      throw (T)thrown;
    }
  }
}
