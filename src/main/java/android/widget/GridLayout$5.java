/*
 * Chooses between two alignments by the view's layout direction: each query asks the view whether
 * it lays out right-to-left and forwards the same arguments to rtl if so, otherwise to ltr. The
 * public methods do not run that logic directly; each goes through a call site that Robolectric's
 * InvokeDynamicSupport.bootstrap builds on first use, aimed at the matching private $$robo$$
 * method. The nested Linkage caches every call site, method handle or linkage error in nine shared
 * static cells. Each instance also carries a data object, obtained once from a bootstrapInit call
 * site and returned by $$robo$getData.
 */
package android.widget;

import android.view.View;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class GridLayout$5 extends GridLayout.Alignment implements ShadowedObject {
  /**
   * Filled by $$robo$init from the initializing call site and read back by $$robo$getData;
   * transient, so Java serialization leaves it out.
   */
  public transient Object __robo_data__;
  /**
   * Used when the view reports left-to-right layout; only the two-argument constructor sets it, so
   * it stays null after the no-argument constructor.
   */
  GridLayout.Alignment ltr;
  /**
   * Used when view.isLayoutRtl() is true; it follows the same null rule as ltr.
   */
  GridLayout.Alignment rtl;

  /**
   * Reached only through the constructor call site; it has nothing to do because the constructor
   * has already stored ltr and rtl.
   */
  private void $$robo$$android_widget_GridLayout_5$__constructor__(GridLayout.Alignment ltr, GridLayout.Alignment rtl)
  {
  }

  private final int $$robo$$android_widget_GridLayout_5$getGravityOffset(View view, int cellDelta) {
    // Example: for a right-to-left view with cellDelta 10, the result is whatever
    // rtl.getGravityOffset(view, 10) returns; if the chosen field is null, this throws
    // NullPointerException.
    return (!view.isLayoutRtl() ? this.ltr : this.rtl).getGravityOffset(view, cellDelta);
  }

  private final int $$robo$$android_widget_GridLayout_5$getAlignmentValue(View view, int viewSize, int mode) {
    // Uses the same direction test as getGravityOffset, so for a view in a given direction both
    // queries use the same delegate; viewSize and mode pass through untouched.
    return (!view.isLayoutRtl() ? this.ltr : this.rtl).getAlignmentValue(view, viewSize, mode);
  }

  private void __constructor__(GridLayout.Alignment ltr, GridLayout.Alignment rtl)
  {
    $$robo$$android_widget_GridLayout_5$__constructor__(ltr, rtl);
  }

  /**
   * Order matters: the fields are stored first, then the data object is fetched, then the
   * constructor call site runs, so anything that call site reaches already sees ltr, rtl and
   * __robo_data__ set.
   */
  GridLayout$5(GridLayout.Alignment ltr, GridLayout.Alignment rtl)
  {
    this.ltr = ltr;
    this.rtl = rtl;
    $$robo$init();
    callConstructor(this, ltr, rtl);
  }

  @Override
  int getGravityOffset(View view, int cellDelta)
  {
    // Dispatches through the call site in cell 3, so whatever target the bootstrap returned
    // decides what runs.
    return callGetGravityOffset(this, view, cellDelta);
  }

  @Override
  public int getAlignmentValue(View view, int viewSize, int mode)
  {
    // Dispatches through the call site in cell 5 rather than calling the private body directly.
    return callGetAlignmentValue(this, view, viewSize, mode);
  }

  /**
   * Leaves ltr and rtl null; only the data object is set up.
   */
  public GridLayout$5()
  {
    $$robo$init();
  }

  @Override
  protected void $$robo$init()
  {
    // The null check makes repeated calls keep the first data object instead of fetching a new
    // one.
    if (this.__robo_data__ == null)
      this.__robo_data__ = callInit(this);
  }

  @Override
  public Object $$robo$getData()
  {
    return this.__robo_data__;
  }

  private static void callConstructor(GridLayout$5 target, GridLayout.Alignment ltr, GridLayout.Alignment rtl)
  {
    // Cell 0 holds the constructor call site; the first caller builds it, and a LinkageError from
    // building it is cached so later calls rethrow that error instead of retrying.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // After the bootstrap handle, the arguments follow bootstrapType: the lookup, a name, the
        // call site type that site() checks the target against, the handle of the private body,
        // and the int 0.
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    // invokeExact needs the static argument types to match constructorType exactly: GridLayout$5,
    // Alignment, Alignment, returning void.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(target, ltr, rtl);
    } catch (Throwable thrown) {
      // pass rethrows the throwable unchanged, so a checked exception from the target reaches the
      // caller unwrapped.
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle()
  {
    // Cell 1 caches InvokeDynamicSupport's static bootstrap method, which all three call-site
    // builders in this class share.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // Reflective lookup failures are turned into the matching LinkageError, so they are cached
        // and rethrown like any other linkage failure.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    // If linking failed, get() throws the cached error again on every call.
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType()
  {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE });
  }

  private static MethodType constructorType()
  {
    return MethodType.methodType(Void.TYPE, new Class[] { GridLayout$5.class, GridLayout.Alignment.class, GridLayout.Alignment.class });
  }

  private static MethodHandle constructorHandle()
  {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial with GridLayout$5 as the caller gives a non-virtual handle to the private
        // body; its type is constructorTargetType with GridLayout$5 prepended, which equals
        // constructorType.
        linked = Linkage.keep(2,
            MethodHandles.lookup()
                .findSpecial(GridLayout$5.class, "$$robo$$android_widget_GridLayout_5$__constructor__",
                    constructorTargetType(), GridLayout$5.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorTargetType()
  {
    return MethodType.methodType(Void.TYPE, new Class[] { GridLayout.Alignment.class, GridLayout.Alignment.class });
  }

  private static int callGetGravityOffset(GridLayout$5 target, View view, int cellDelta)
  {
    // Cell 3 holds the getGravityOffset call site, built and cached the same way as the
    // constructor site.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getGravityOffset", getGravityOffsetType(), getGravityOffsetHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      // The (int) cast sets the return type that invokeExact checks, matching
      // getGravityOffsetType.
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(target, view, cellDelta);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType getGravityOffsetType()
  {
    return MethodType.methodType(Integer.TYPE, new Class[] { GridLayout$5.class, View.class, Integer.TYPE });
  }

  private static MethodHandle getGravityOffsetHandle()
  {
    // Cell 4 caches the non-virtual handle to the private getGravityOffset body, typed
    // (GridLayout$5, View, int)int once the receiver is prepended.
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            MethodHandles.lookup()
                .findSpecial(GridLayout$5.class, "$$robo$$android_widget_GridLayout_5$getGravityOffset",
                    getGravityOffsetTargetType(), GridLayout$5.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType getGravityOffsetTargetType()
  {
    return MethodType.methodType(Integer.TYPE, new Class[] { View.class, Integer.TYPE });
  }

  private static int callGetAlignmentValue(GridLayout$5 target, View view, int viewSize, int mode)
  {
    // Cell 5 holds the getAlignmentValue call site.
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getAlignmentValue", getAlignmentValueType(), getAlignmentValueHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(target, view, viewSize, mode);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType getAlignmentValueType()
  {
    return MethodType.methodType(Integer.TYPE, new Class[] { GridLayout$5.class, View.class, Integer.TYPE, Integer.TYPE });
  }

  private static MethodHandle getAlignmentValueHandle()
  {
    // Cell 6 caches the handle to the private getAlignmentValue body.
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            MethodHandles.lookup()
                .findSpecial(GridLayout$5.class, "$$robo$$android_widget_GridLayout_5$getAlignmentValue",
                    getAlignmentValueTargetType(), GridLayout$5.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType getAlignmentValueTargetType()
  {
    return MethodType.methodType(Integer.TYPE, new Class[] { View.class, Integer.TYPE, Integer.TYPE });
  }

  private static Object callInit(GridLayout$5 target)
  {
    // Cell 7 holds the initializing call site; unlike the others, it comes from bootstrapInit with
    // only a lookup, a name and a type, and no target handle.
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try {
      // The (Object) cast matches initType's return; $$robo$init stores the result in
      // __robo_data__.
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle initBootstrapHandle()
  {
    // Cell 8 caches InvokeDynamicSupport's bootstrapInit method.
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(8, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType initBootstrapType()
  {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }

  private static MethodType initType()
  {
    return MethodType.methodType(Object.class, new Class[] { GridLayout$5.class });
  }

  // Lazily linked call sites and handles; a cell holds either the linked value or the linkage error.
  private static final class Linkage
  {
    /**
     * Nine slots, indexes 0 to 8, one for each lazily linked value above; null means that slot is
     * not linked yet.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet stores only into an empty slot, so if two threads link the same cell at once,
     * the first Linkage stored wins and both get it back; the losing value or error is dropped.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (this.error != null)
        throw this.error;
      return this.value;
    }

    /**
     * arguments[2] is the call site type each caller passes; the site is rejected unless its
     * target has exactly that type, which lets the invokeExact calls rely on it. Errors from the
     * bootstrap pass through unchanged, and any other throwable becomes a BootstrapMethodError
     * that callers cache like any LinkageError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite))
          throw new ClassCastException();
        if (!((CallSite) made).getTarget().type().equals(arguments[2]))
          throw new WrongMethodTypeException();
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * A LinkageError cause is returned as is. Otherwise the error starts as
     * IncompatibleClassChangeError and is replaced for the three matching exception types. For
     * example, a NoSuchMethodException with no cause yields a NoSuchMethodError whose cause is
     * that exception.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if ((thrown.getCause() instanceof LinkageError))
        return (LinkageError) thrown.getCause();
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
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // The cast to T is erased, so the original throwable leaves unchanged; the RuntimeException
      // return type only lets callers write throw pass(...) so the compiler sees the branch end.
      throw (T) thrown;
    }
  }
}
