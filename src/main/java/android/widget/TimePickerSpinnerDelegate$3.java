/*
 * Handles a click on the AM/PM button by flipping the owning TimePickerSpinnerDelegate's mIsAm
 * flag and then calling its updateAmPmControl and onTimeChanged. Neither the public onClick nor
 * the owner-taking constructor runs that logic directly. Each goes through a static helper that
 * links a call site via Robolectric's InvokeDynamicSupport bootstrap, passing a handle to the
 * matching private $$robo$$ method, and then invokes whatever target that site returns. The nested
 * Linkage class keeps linked sites, handles and linking errors in seven shared cells. Each cell is
 * filled on first use and reused by every instance, while per-instance data from the init
 * bootstrap lives in __robo_data__.
 */
package android.widget;

import android.view.View;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class TimePickerSpinnerDelegate$3 implements View.OnClickListener, ShadowedObject {
  /**
   * Holds the object returned by the initializing call site. Being transient keeps it out of Java
   * serialization, and $$robo$init fills it only while it is null.
   */
  public transient Object __robo_data__;
  /**
   * The delegate whose mIsAm flag the click toggles. The constructor sets it before any call-site
   * target runs.
   */
  TimePickerSpinnerDelegate delegate;

  private void $$robo$$android_widget_TimePickerSpinnerDelegate_3$__constructor__(TimePickerSpinnerDelegate owner) { }

  /**
   * Flips mIsAm on the owner, so true becomes false and false becomes true. It then asks the owner
   * to refresh the AM/PM control before calling onTimeChanged, so the time report sees the updated
   * flag. Focus is requested on the clicked view before anything changes.
   */
  private final void $$robo$$android_widget_TimePickerSpinnerDelegate_3$onClick(View button) {
    button.requestFocus();
    TimePickerSpinnerDelegate owner = this.delegate;
    boolean isAm;
    if (!owner.mIsAm) {
      isAm = true;
    } else {
      isAm = false;
    }

    owner.mIsAm = isAm;
    this.delegate.updateAmPmControl();
    this.delegate.onTimeChanged();
  }

  private void __constructor__(TimePickerSpinnerDelegate owner) { $$robo$$android_widget_TimePickerSpinnerDelegate_3$__constructor__(owner); }

  /**
   * Assigns delegate first, then sets up __robo_data__, then runs the constructor call site.
   * Because of this order, the delegate field is already set whatever target that site runs.
   */
  TimePickerSpinnerDelegate$3(TimePickerSpinnerDelegate owner) {
    this.delegate = owner;
    this.$$robo$init();
    callConstructor(this, owner);
  }

  @Override
  public void onClick(View view) {
    // Routes the click through the call site in cell 3 instead of calling the private body
    // directly, so the target chosen by the bootstrap decides what runs.
    callOnClick(this, view);
  }

  /**
   * Leaves delegate null; only the per-instance data is set up.
   */
  public TimePickerSpinnerDelegate$3() {
    this.$$robo$init();
  }

  protected void $$robo$init() {
    // The guard builds data only on the first call, or again if the field was reset to null.
    if (this.__robo_data__ == null) {
      this.__robo_data__ = callInit(this);
    }

  }

  public Object $$robo$getData() {
    return this.__robo_data__;
  }

  private static void callConstructor(TimePickerSpinnerDelegate$3 self, TimePickerSpinnerDelegate owner) {
    // Cell 0 caches the constructor call site. On a miss, the site is linked and stored through
    // keep, which keeps the first stored value if two threads race.
    var cached = Linkage.cells.get(0);
    Object linked = cached;
    if (cached == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError error) {
        // A linkage failure is cached too, so every later construction rethrows the same error
        // instead of relinking.
        linked = Linkage.keep(0, null, error);
      }
    }

    // invokeExact needs the static argument types to match constructorType exactly,
    // (TimePickerSpinnerDelegate$3, TimePickerSpinnerDelegate)void, and site has already checked
    // that type against the target.
    try {
      ((CallSite)((Linkage)linked).get()).getTarget().invokeExact(self, owner);
    } catch (Throwable thrown) {
      // Any throwable from the target, checked or not, reaches the caller unchanged rather than
      // wrapped.
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Looks up InvokeDynamicSupport.bootstrap as a static handle of type (Lookup, String,
   * MethodType, MethodHandle, int)CallSite. It is cached in cell 1 and shared by the constructor
   * and onClick sites.
   */
  private static MethodHandle bootstrapHandle() {
    var cached = Linkage.cells.get(1);
    Object linked = cached;
    if (cached == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // The failure method turns reflective lookup exceptions into the matching LinkageError
        // before caching.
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
    Class[] parameters = new Class[]{TimePickerSpinnerDelegate$3.class, TimePickerSpinnerDelegate.class};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  /**
   * findSpecial with this class as caller binds the private body without virtual dispatch. The
   * handle gains the receiver as its first parameter, giving (TimePickerSpinnerDelegate$3,
   * TimePickerSpinnerDelegate)void, the same as constructorType.
   */
  private static MethodHandle constructorHandle() {
    var cached = Linkage.cells.get(2);
    Object linked = cached;
    if (cached == null) {
      try {
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(TimePickerSpinnerDelegate$3.class, "$$robo$$android_widget_TimePickerSpinnerDelegate_3$__constructor__", constructorTargetType(), TimePickerSpinnerDelegate$3.class), null);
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

  private static void callOnClick(TimePickerSpinnerDelegate$3 self, View view) {
    // Cells 3 and 4 hold the onClick site and its target handle. The trailing 0 fills the
    // bootstrap's int parameter.
    var cached = Linkage.cells.get(3);
    Object linked = cached;
    if (cached == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onClick", onClickType(), onClickHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }

    try {
      ((CallSite)((Linkage)linked).get()).getTarget().invokeExact(self, view);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType onClickType() {
    Class[] parameters = new Class[]{TimePickerSpinnerDelegate$3.class, View.class};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  private static MethodHandle onClickHandle() {
    var cached = Linkage.cells.get(4);
    Object linked = cached;
    if (cached == null) {
      try {
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(TimePickerSpinnerDelegate$3.class, "$$robo$$android_widget_TimePickerSpinnerDelegate_3$onClick", onClickTargetType(), TimePickerSpinnerDelegate$3.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }

    return (MethodHandle)((Linkage)linked).get();
  }

  private static MethodType onClickTargetType() {
    Class[] parameters = new Class[]{View.class};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  /**
   * Links a separate site named initializing through bootstrapInit, which takes no handle or int.
   * It returns whatever the target produces for this instance, and $$robo$init stores that result
   * as __robo_data__.
   */
  private static Object callInit(TimePickerSpinnerDelegate$3 self) {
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
    Class[] parameters = new Class[]{TimePickerSpinnerDelegate$3.class};
    return MethodType.methodType(Object.class, parameters);
  }

  // Caches each linked call site or handle (or its linkage error) in its own cell.
  private static final class Linkage {
    /**
     * Provides seven cells, one for each index 0 to 6 used by the helpers above.
     */
    static final AtomicReferenceArray cells = new AtomicReferenceArray(7);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet only writes into an empty cell, and the re-read returns whichever Linkage
      // won. As a result, all threads end up using the same one.
      cells.compareAndSet(cell, (Object)null, new Linkage(value, error));
      return (Linkage)cells.get(cell);
    }

    Object get() {
      if (this.error != null) {
        // Rethrows the cached error on every call, so one failed link makes every later use fail
        // the same way.
        throw this.error;
      } else {
        return this.value;
      }
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (made instanceof CallSite) {
          // arguments[2] is the requested MethodType. A site whose target type differs would fail
          // at invokeExact, so it is rejected here instead.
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
     * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as is.
     * Otherwise IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
     * NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else gives
     * IncompatibleClassChangeError. For example, a NoSuchMethodException with no cause becomes a
     * NoSuchMethodError with the same message, caused by that exception.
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
      // The cast to T is unchecked and erased, so the original throwable is thrown as is. The
      // RuntimeException return type lets callers write throw pass(...).
      throw (T) thrown;
    }
  }
}
