/*
 * Focus listener for a NumberPicker's text field: on gaining focus it selects all of mInputText,
 * and on losing focus it collapses the selection to the start and asks the owner to validate the
 * view. The public constructor and onFocusChange never run that logic directly. Each goes through
 * a CallSite built by InvokeDynamicSupport.bootstrap, which is handed a handle to the matching
 * private $$robo$$ body. The nested Linkage class caches every call site, method handle or linking
 * error in a fixed array cell, so later calls reuse the first stored result. Construction must run
 * $$robo$init before the constructor call site, so __robo_data__ is set before dispatch.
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

/**
 * Besides the focus listener, the class implements ShadowedObject, whose $$robo$getData exposes
 * the per-instance __robo_data__ object.
 */
public class NumberPicker$3 implements View.OnFocusChangeListener, ShadowedObject {

  /**
   * The picker whose mInputText and validateInputTextView the focus logic uses; the one-argument
   * constructor assigns it before any call site runs.
   */
  NumberPicker owner;

  private void $$robo$$android_widget_NumberPicker_3$__constructor__(NumberPicker owner) {

  }

  /**
   * Reached only through the handle built by onFocusChangeHandle, so a change here takes effect
   * only if the bootstrapped call site targets this handle.
   */
  private final void $$robo$$android_widget_NumberPicker_3$onFocusChange(View v, boolean hasFocus) {
    if (hasFocus) {
      // Selecting the whole text on focus lets the next keystrokes replace the current value.
      owner.mInputText.selectAll();
    } else {
      // The selection is collapsed before validation, and validation gets v, the view that lost
      // focus, rather than mInputText itself.
      owner.mInputText.setSelection(0, 0);
      owner.validateInputTextView(v);
    }
  }

  // GENERATED WRAPPER CODE

  public transient Object __robo_data__;

  private void __constructor__(NumberPicker owner) {
    $$robo$$android_widget_NumberPicker_3$__constructor__(owner);
  }

  /**
   * Order matters: owner is assigned first, then the data object is initialized, and only then is
   * the constructor call site invoked with owner.
   */
  NumberPicker$3(NumberPicker owner) {
    this.owner = owner;
    $$robo$init();
    callConstructor(this, owner);
  }

  @Override
  public void onFocusChange(android.view.View v, boolean hasFocus) {
    // Goes through the linked call site, so whatever target the bootstrap returned decides what
    // runs for each focus change.
    callOnFocusChange(this, v, hasFocus);
  }

  /**
   * Only initializes the data object; owner stays null on instances made this way.
   */
  public NumberPicker$3() {
    $$robo$init();
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Runs callInitializing only while __robo_data__ is null; if that call returns null, the next
   * call tries again.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = callInitializing(this);
    }
  }

  /**
   * Cell indices 0 to 6 index Linkage.cells, which has length 7; each helper owns exactly one
   * index.
   */
  private static final int CELL_CONSTRUCTOR_CALL_SITE = 0;
  /**
   * On first use it passes the lookup, the name "__constructor__", the expected type, the private
   * body handle and 0 to the bootstrap, then caches the call site or the LinkageError in cell 0.
   * invokeExact needs the static argument types (NumberPicker$3, NumberPicker) to match
   * constructorType exactly.
   */
  private static void callConstructor(NumberPicker$3 instance, NumberPicker owner) {
    Linkage handle = Linkage.cells.get(CELL_CONSTRUCTOR_CALL_SITE);
    if (handle == null) {
      try {
        handle = Linkage.keep(CELL_CONSTRUCTOR_CALL_SITE, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
            "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError e) {
        // Caching the error means every later construction rethrows the same LinkageError without
        // linking again.
        handle = Linkage.keep(CELL_CONSTRUCTOR_CALL_SITE, null, e);
      }
    }
    try {
      ((CallSite) handle.get()).getTarget().invokeExact(instance, owner);
    } catch (Throwable e) {
      // pass rethrows any Throwable as it is, checked or not, so exceptions from the target are
      // not wrapped.
      throw Linkage.pass(e);
    }
  }

  private static final int CELL_CALL_CONSTRUCTOR_BOOTSTRAP_HANDLE = 1;
  /**
   * Resolves the static InvokeDynamicSupport.bootstrap with bootstrapType; a reflective failure is
   * turned into a LinkageError by failure and cached in cell 1, so it is rethrown on every later
   * call.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage handle = Linkage.cells.get(CELL_CALL_CONSTRUCTOR_BOOTSTRAP_HANDLE);
    if (handle == null) {
      try {
        handle = Linkage.keep(CELL_CALL_CONSTRUCTOR_BOOTSTRAP_HANDLE, MethodHandles.lookup().findStatic(
            InvokeDynamicSupport.class,
            "bootstrap",
            bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        LinkageError failure = Linkage.failure(e);
        handle = Linkage.keep(CELL_CALL_CONSTRUCTOR_BOOTSTRAP_HANDLE, null, failure);
      } catch (LinkageError e) {
        handle = Linkage.keep(CELL_CALL_CONSTRUCTOR_BOOTSTRAP_HANDLE, null, e);
      }
    }
    return (MethodHandle) handle.get();
  }
  /**
   * Five parameters (Lookup, String, MethodType, MethodHandle, int) returning CallSite, matching
   * the five arguments passed to Linkage.site.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class,
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class,
        MethodHandle.class,
        int.class);
  }

  /**
   * The receiver comes first, then owner; Linkage.site rejects a call site whose target type
   * differs from this.
   */
  private static MethodType constructorType() {
    final java.lang.Class<?>[] parameterTypes = {
      NumberPicker$3.class,
      NumberPicker.class,
    };
    return MethodType.methodType(java.lang.Void.TYPE, parameterTypes);
  }

  private static final int CELL_CONSTRUCTOR_HANDLE = 2;
  /**
   * findSpecial with this class as the special caller binds the private body exactly, without
   * virtual dispatch. The handle's type is specialConstructorType with the receiver prepended.
   */
  private static MethodHandle constructorHandle() {
    Linkage handle = Linkage.cells.get(CELL_CONSTRUCTOR_HANDLE);
    if (handle == null) {
      try {
        handle = Linkage.keep(CELL_CONSTRUCTOR_HANDLE, MethodHandles.lookup().findSpecial(
            NumberPicker$3.class, "$$robo$$android_widget_NumberPicker_3$__constructor__",
            specialConstructorType(), NumberPicker$3.class), null);
      } catch (ReflectiveOperationException e) {
        LinkageError failure = Linkage.failure(e);
        handle = Linkage.keep(CELL_CONSTRUCTOR_HANDLE, null, failure);
      } catch (LinkageError e) {
        handle = Linkage.keep(CELL_CONSTRUCTOR_HANDLE, null, e);
      }
    }
    return (MethodHandle) handle.get();
  }

  private static MethodType specialConstructorType() {
    final java.lang.Class<?>[] parameterTypes = {
      NumberPicker.class,
    };
    return MethodType.methodType(java.lang.Void.TYPE, parameterTypes);
  }

  private static final int CELL_ON_FOCUS_CHANGE_CALL_SITE = 3;
  /**
   * Same scheme as callConstructor, using cell 3 and the onFocusChange type and handle.
   */
  private static void callOnFocusChange(NumberPicker$3 instance, View v, boolean hasFocus) {
    Linkage handle = Linkage.cells.get(CELL_ON_FOCUS_CHANGE_CALL_SITE);
    if (handle == null) {
      try {
        handle = Linkage.keep(CELL_ON_FOCUS_CHANGE_CALL_SITE, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
            "onFocusChange", onFocusChangeType(), onFocusChangeHandle(), 0), null);
      } catch (LinkageError e) {
        handle = Linkage.keep(CELL_ON_FOCUS_CHANGE_CALL_SITE, null, e);
      }
    }
    try {
      ((CallSite) handle.get()).getTarget().invokeExact(instance, v, hasFocus);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * The target type is (NumberPicker$3, View, boolean) returning void; the invokeExact in
   * callOnFocusChange must use exactly these static types.
   */
  private static MethodType onFocusChangeType() {
    final java.lang.Class<?>[] parameterTypes = {
      NumberPicker$3.class,
      View.class,
      boolean.class,
    };
    return MethodType.methodType(java.lang.Void.TYPE, parameterTypes);
  }

  private static final int CELL_ON_FOCUS_CHANGE_HANDLE = 4;
  /**
   * Cell 4 holds the special handle to the private onFocusChange body, or the error from looking
   * it up.
   */
  private static MethodHandle onFocusChangeHandle() {
    Linkage handle = Linkage.cells.get(CELL_ON_FOCUS_CHANGE_HANDLE);
    if (handle == null) {
      try {
        handle = Linkage.keep(CELL_ON_FOCUS_CHANGE_HANDLE, MethodHandles.lookup().findSpecial(
            NumberPicker$3.class, "$$robo$$android_widget_NumberPicker_3$onFocusChange",
            specialOnFocusChangeType(), NumberPicker$3.class), null);
      } catch (ReflectiveOperationException e) {
        LinkageError failure = Linkage.failure(e);
        handle = Linkage.keep(CELL_ON_FOCUS_CHANGE_HANDLE, null, failure);
      } catch (LinkageError e) {
        handle = Linkage.keep(CELL_ON_FOCUS_CHANGE_HANDLE, null, e);
      }
    }
    return (MethodHandle) handle.get();
  }

  private static MethodType specialOnFocusChangeType() {
    final java.lang.Class<?>[] parameterTypes = {
      View.class,
      boolean.class,
    };
    return MethodType.methodType(java.lang.Void.TYPE, parameterTypes);
  }

  private static final int CELL_INIT_CALL_SITE = 5;
  /**
   * Links through bootstrapInit with only the lookup, the name "initializing" and initType, with
   * no body handle. The Object it returns becomes __robo_data__.
   */
  private static java.lang.Object callInitializing(NumberPicker$3 instance) {
    Linkage handle = Linkage.cells.get(CELL_INIT_CALL_SITE);
    if (handle == null) {
      try {
        handle = Linkage.keep(CELL_INIT_CALL_SITE,
            Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError e) {
        handle = Linkage.keep(CELL_INIT_CALL_SITE, null, e);
      }
    }
    try {
      return (java.lang.Object) ((CallSite) handle.get()).getTarget().invokeExact(instance);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static final int CELL_CALL_INIT_BOOTSTRAP_HANDLE = 6;
  /**
   * Resolves InvokeDynamicSupport.bootstrapInit into cell 6, with the same error conversion as
   * bootstrapHandle.
   */
  private static MethodHandle initHandle() {
    Linkage handle = Linkage.cells.get(CELL_CALL_INIT_BOOTSTRAP_HANDLE);
    if (handle == null) {
      try {
        handle = Linkage.keep(CELL_CALL_INIT_BOOTSTRAP_HANDLE, MethodHandles.lookup().findStatic(
            InvokeDynamicSupport.class,
            "bootstrapInit",
            initBootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        LinkageError failure = Linkage.failure(e);
        handle = Linkage.keep(CELL_CALL_INIT_BOOTSTRAP_HANDLE, null, failure);
      } catch (LinkageError e) {
        handle = Linkage.keep(CELL_CALL_INIT_BOOTSTRAP_HANDLE, null, e);
      }
    }
    return (MethodHandle) handle.get();
  }
  private static MethodType initBootstrapType() {
    return MethodType.methodType(CallSite.class,
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class);
  }

  private static MethodType initType() {
    final java.lang.Class<?>[] parameterTypes = {
      NumberPicker$3.class,
    };
    return MethodType.methodType(java.lang.Object.class, parameterTypes);
  }

  // Per-cell cache of a lazily linked call site or method handle, or the error raised while linking it.
  private static final class Linkage {
    /**
     * Each slot stays null until keep stores the first result for that index.
     */
    static final AtomicReferenceArray<Linkage> cells =
        new AtomicReferenceArray(7);

    /**
     * Turns a reflective lookup failure into a LinkageError. If the cause is already a
     * LinkageError, that cause is returned. Otherwise a NoSuchMethodException with no cause
     * becomes a NoSuchMethodError with the same message, caused by the exception itself. An
     * IllegalAccessException becomes an IllegalAccessError, and any other type becomes an
     * IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException error) {
      if (error.getCause() instanceof LinkageError) {
        return (LinkageError) error.getCause();
      }
      LinkageError result = new IncompatibleClassChangeError(error.getMessage());
      if (error instanceof IllegalAccessException) {
        result = new IllegalAccessError(error.getMessage());
      }
      if (error instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(error.getMessage());
      }
      if (error instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(error.getMessage());
      }
      result.initCause(error.getCause() == null ? error : error.getCause());
      return result;
    }

    /**
     * params[2] is the expected MethodType. For onFocusChange the params are (lookup,
     * "onFocusChange", type, handle, 0), so the returned target must be exactly (NumberPicker$3,
     * View, boolean) returning void. Errors pass through unchanged; any other Throwable is wrapped
     * in a BootstrapMethodError.
     */
    static Object site(MethodHandle method, Object... params) {
      try {
        Object result = method.invokeWithArguments(params);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(params[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Requires the method to take at least two parameters with a Lookup first. It then passes the
     * method's result through an identity handle for the class in params[2], which checks it
     * against that class.
     */
    static Object constant(MethodHandle method, Object... params) {
      try {
        if (method.type().parameterCount() < 2
            || method.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) params[2])
            .invoke(method.invokeWithArguments(params));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * The unchecked cast to T lets a checked Throwable escape without being declared. It never
     * returns; the RuntimeException return type lets callers write throw.
     */
    static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
      throw (T) e;
    }

    /**
     * compareAndSet stores a value only into an empty slot. If two threads link the same cell at
     * once, the first store wins and both get back that same Linkage.
     */
    static Linkage keep(int cell, Object value, LinkageError failure) {
      cells.compareAndSet(cell, null, new Linkage(value, failure));
      return cells.get(cell);
    }

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * A cell that holds an error rethrows that same error object on each call.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }
  }

}
