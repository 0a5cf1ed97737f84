/*
 * Handles value changes on a time picker's hour spinner: it refreshes input state, flips the
 * delegate's AM/PM flag when a 12-hour spinner steps between 11 and 12, and then reports the time
 * change. The constructor and onValueChange do not run that logic directly. Each calls a static
 * site method that, once per class, links a CallSite through Robolectric's InvokeDynamicSupport
 * and invokes its target, which wraps the matching $$robo$$ method. The nested Linkage class keeps
 * each linked handle, or the error from linking it, in one of seven shared cells, so the first
 * outcome is reused by every later call.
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

public class TimePickerSpinnerDelegate$1
  implements NumberPicker.OnValueChangeListener, ShadowedObject
{
  /**
   * Per-instance data handed out by $$robo$getData; $$robo$init fills it once and leaves it alone
   * while it is non-null, and being transient it is skipped by Java serialization.
   */
  public transient Object __robo_data__;
  /**
   * The delegate whose spinners and AM/PM state this listener reads and changes; every step of
   * onValueChange dereferences it.
   */
  TimePickerSpinnerDelegate this$0;

  /**
   * Body that the constructor call site reaches through handle$1; it is empty, so all construction
   * work happens in the constructor itself.
   */
  private void $$robo$$android_widget_TimePickerSpinnerDelegate_1$__constructor__(TimePickerSpinnerDelegate delegate)
  {
  }

  /**
   * Reached only through the onValueChange call site; updateInputState runs before the 11/12 check
   * and onTimeChanged runs after it on every change, whether or not AM/PM flipped.
   */
  private final void $$robo$$android_widget_TimePickerSpinnerDelegate_1$onValueChange(NumberPicker spinner, int oldVal, int newVal)
  {
    this.this$0.updateInputState();
    // Moving between 11 and 12 on the 12-hour spinner flips AM/PM.
    if ((!this.this$0.is24HourView()) && (((oldVal == 11) && (newVal == 12)) || ((oldVal == 12) && (newVal == 11))))
    {
      // Example: at 11 with mIsAm true, stepping to 12 sets mIsAm false, and stepping back from 12
      // to 11 sets it true again; the flag changes before updateAmPmControl so the control shows
      // the new value.
      this.this$0.mIsAm = !this.this$0.mIsAm;
      this.this$0.updateAmPmControl();
    }
    this.this$0.onTimeChanged();
  }

  private void __constructor__(TimePickerSpinnerDelegate delegate)
  {
    $$robo$$android_widget_TimePickerSpinnerDelegate_1$__constructor__(delegate);
  }

  /**
   * this$0 is set before $$robo$init and the constructor site run, so the delegate is already in
   * place when they execute.
   */
  TimePickerSpinnerDelegate$1(TimePickerSpinnerDelegate delegate)
  {
    this.this$0 = delegate;
    $$robo$init();
    site$0(this, delegate);
  }

  @Override
  public void onValueChange(NumberPicker picker, int oldVal, int newVal)
  {
    // Forwards all four arguments to site$1, so the handling runs through the linked call site;
    // whatever it throws comes back unchanged via Linkage.pass.
    site$1(this, picker, oldVal, newVal);
  }

  /**
   * Leaves this$0 null and skips the constructor call site; only the per-instance data is set up.
   */
  public TimePickerSpinnerDelegate$1()
  {
    $$robo$init();
  }

  protected void $$robo$init()
  {
    // Guard makes repeated calls no-ops once data exists; a null result from site$2 lets the next
    // call try again.
    if (this.__robo_data__ == null)
      this.__robo_data__ = site$2(this);
  }

  public Object $$robo$getData()
  {
    return this.__robo_data__;
  }

  /**
   * Cell 0; on first use builds the call site from the bootstrap handle, a lookup, the name
   * "__constructor__", the type (listener, delegate)void, handle$1 and 0. A LinkageError while
   * linking is stored in the cell, so later calls rethrow it instead of retrying.
   */
  private static void site$0(TimePickerSpinnerDelegate$1 listener, TimePickerSpinnerDelegate delegate)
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
      // pass rethrows the throwable as is, checked or not; its RuntimeException return type only
      // lets this throw statement compile.
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 1 holds the handle to InvokeDynamicSupport.bootstrap, shared by site$0 and site$1;
   * reflective failures are turned into LinkageErrors by failure so the cell only ever stores a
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
    // Order matches the arguments site passes: lookup, name, MethodType, target handle, int.
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType type$1()
  {
    Class<?>[] parameters = { TimePickerSpinnerDelegate$1.class, TimePickerSpinnerDelegate.class };
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle handle$1()
  {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null)
    {
      try
      {
        // findSpecial binds this class's private constructor body without virtual dispatch; the
        // receiver is prepended to type$2, giving (listener, delegate)void, the same as type$1.
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(TimePickerSpinnerDelegate$1.class, "$$robo$$android_widget_TimePickerSpinnerDelegate_1$__constructor__", type$2(), TimePickerSpinnerDelegate$1.class), null);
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

  private static void site$1(TimePickerSpinnerDelegate$1 listener, NumberPicker picker, int oldVal, int newVal)
  {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null)
    {
      try
      {
        // Cell 3 follows the site$0 pattern for "onValueChange"; type$3 is type$4 with the
        // receiver added in front.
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
    Class<?>[] parameters = { TimePickerSpinnerDelegate$1.class, NumberPicker.class, int.class, int.class };
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle handle$2()
  {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null)
    {
      try
      {
        // Cell 4 holds the handle on the private onValueChange body, typed (listener,
        // NumberPicker, int, int)void once the receiver is prepended.
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(TimePickerSpinnerDelegate$1.class, "$$robo$$android_widget_TimePickerSpinnerDelegate_1$onValueChange", type$4(), TimePickerSpinnerDelegate$1.class), null);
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

  private static Object site$2(TimePickerSpinnerDelegate$1 listener)
  {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null)
    {
      try
      {
        // Cell 5 uses bootstrapInit, which takes only lookup, name and type, so no target handle
        // or int is passed; the result becomes __robo_data__.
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
    Class<?>[] parameters = { TimePickerSpinnerDelegate$1.class };
    return MethodType.methodType(Object.class, parameters);
  }

  // Lazily linked call sites and method handles, cached once per cell index.
  private static final class Linkage
  {
    /**
     * One cell per index 0 to 6; each index is used by exactly one site or handle method.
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
      // compareAndSet keeps only the first Linkage for a cell; a thread that loses the race gets
      // the winner's back, so two threads linking cell 3 at once both end up invoking the same
      // call site.
      cells.compareAndSet(cell, null, new Linkage(value, err));
      return cells.get(cell);
    }

    Object get()
    {
      // A stored error is thrown again on every access, so a failed link fails the same way each
      // time.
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
        // arguments[2] is the MethodType the caller expects; a target of any other type is
        // rejected, and since that exception is not an Error it reaches callers wrapped in
        // BootstrapMethodError.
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
        // Requires a bootstrap of at least two parameters whose first is a Lookup; its result then
        // passes through an identity handle for the Class in arguments[2], which checks it against
        // that type.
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
      // Example: a NoSuchMethodException with no cause becomes a NoSuchMethodError with the same
      // message and the exception as its cause; a cause that is already a LinkageError is returned
      // as is, and other reflective exceptions become IncompatibleClassChangeError.
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if ((thrown instanceof IllegalAccessException))
        error = new IllegalAccessError(thrown.getMessage());
      if ((thrown instanceof NoSuchMethodException))
        error = new NoSuchMethodError(thrown.getMessage());
      if ((thrown instanceof NoSuchFieldException))
        error = new NoSuchFieldError(thrown.getMessage());
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T
    {
      // The cast to T is unchecked and erased, so nothing is checked at run time and the original
      // throwable propagates.
      throw (T)thrown;
    }
  }
}
