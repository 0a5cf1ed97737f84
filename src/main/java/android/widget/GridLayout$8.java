/*
 * An alignment object whose three hooks always give a zero gravity offset, an alignment value of
 * Integer.MIN_VALUE, and a size equal to the whole cell. Each hook is routed through a private
 * static helper. The helper links a CallSite once through InvokeDynamicSupport and stores it in a
 * shared slot of Linkage.cells. It then invokes the site's target, which is built from the handle
 * of the matching private body. Construction runs the same way: per-instance data is created first
 * through the init site, then the constructor body runs through its own site.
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

/**
 * The annotation only carries its advisory message; the class's behavior lives in the routed
 * methods below.
 */
@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class GridLayout$8 extends GridLayout.Alignment implements ShadowedObject {
  /**
   * Bridges the instance constructor path to the private body, so both go through the same named
   * entry that the static __constructor__ site targets.
   */
  private void __constructor__() {
    $$robo$$android_widget_GridLayout_8$__constructor__();
  }


  /**
   * The empty body is the handle target for cell 2, so constructing adds no state beyond
   * __robo_data__.
   */
  private void $$robo$$android_widget_GridLayout_8$__constructor__() {

  }

  /**
   * Delegates to the static router rather than to the private body, so whatever target the linked
   * CallSite holds decides the result.
   */
  @Override
  int getGravityOffset(View view, int cellDelta) {
    return getGravityOffset(
        this,
        view,
        cellDelta
    );
  }

  /**
   * The offset is zero whatever the view or cellDelta; for example, cellDelta 30 still yields 0.
   */
  private final int $$robo$$android_widget_GridLayout_8$getGravityOffset(View view, int cellDelta) {
    return 0;
  }

  /**
   * Routed the same way as getGravityOffset, through cell 5.
   */
  @Override
  public int getAlignmentValue(View view, int viewSize, int mode) {
    return getAlignmentValue(
        this,
        view,
        viewSize,
        mode
    );
  }

  /**
   * Integer.MIN_VALUE is returned for every view, viewSize and mode.
   */
  private final int $$robo$$android_widget_GridLayout_8$getAlignmentValue(View view, int viewSize, int mode) {
    return Integer.MIN_VALUE;
  }

  /**
   * Routed through cell 7, whose site shares the four-argument method type of getAlignmentValue.
   */
  @Override
  public int getSizeInCell(View view, int viewSize, int cellSize) {
    return getSizeInCell(
        this,
        view,
        viewSize,
        cellSize
    );
  }

  /**
   * viewSize is ignored; for example, a 40-pixel view in a 100-pixel cell gets 100, so the view
   * takes the full cell.
   */
  private final int $$robo$$android_widget_GridLayout_8$getSizeInCell(View view, int viewSize, int cellSize) {
    return cellSize;
  }

  /**
   * Per-instance data is created at most once; a second call leaves the existing object in place.
   */
  @Override
  protected void $$robo$init() {
      if(__robo_data__ == null) {
    __robo_data__ = init(
        this
    );      }
  }

  /**
   * Transient, so the data is left out of Java serialization of the object.
   */
  public transient Object __robo_data__;
  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  GridLayout$8() {
    // The data must exist before the constructor body runs, because the routed constructor path
    // may read it through $$robo$getData.
    $$robo$init();
    __constructor__(
        this
    );
  }

  // Each call below is dispatched through Robolectric's invokedynamic bootstrap, linked once per cell.
  private static void __constructor__(
      GridLayout$8 robo$instance
  ) {
    // Each cell is filled once per class and shared by all instances and threads; a null slot
    // means no link has been attempted yet.
    Linkage robo$handle = Linkage.cells.get(0);
    if (robo$handle == null) {
      try {
        // The key passed to site is lookup, name, expected type, target handle and a flag of 0;
        // site checks the returned target against the type at index 2.
        robo$handle = Linkage.keep(0, Linkage.site(bootstrap(), MethodHandles.lookup(), "__constructor__", __constructorType(), __constructorHandle(), 0), null);
      } catch (LinkageError e) {
        // A link failure is stored, not retried, so every later call rethrows the same
        // LinkageError from get().
        robo$handle = Linkage.keep(0, null, e);
      }
    }
    // invokeExact needs the call types to match the site type exactly, which the type checked in
    // site makes certain.
    try {
      ((CallSite) robo$handle.get()).getTarget().invokeExact(robo$instance);
    } catch (Throwable robo$t) {
      // pass rethrows the original throwable unchanged, checked or not; the throw keyword only
      // satisfies the language's rule that the method must not complete normally.
      throw Linkage.pass((Throwable) robo$t);
    }
  }

  /**
   * The bootstrap handle is looked up once in cell 1 and reused by every site in this class.
   */
  private static MethodHandle bootstrap() {
    Linkage robo$handle = Linkage.cells.get(1);
    if (robo$handle == null) {
      try {
        robo$handle = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException robo$e) {
        // Reflective lookup failures become LinkageError subclasses so they can be cached like any
        // other link error.
        robo$handle = Linkage.keep(1, null, Linkage.failure(robo$e));
      } catch (LinkageError robo$e) {
        robo$handle = Linkage.keep(1, null, robo$e);
      }
    }
    return (MethodHandle) robo$handle.get();
  }

  /**
   * The order of these parameter types must match the key arrays passed to site: lookup, name,
   * method type, handle, int.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
  }

  private static MethodType __constructorType() {
    return MethodType.methodType(void.class, GridLayout$8.class);
  }

  /**
   * findSpecial binds to this class's own private body, so the handle is not dispatched virtually
   * to a subclass override.
   */
  private static MethodHandle __constructorHandle() {
    Linkage robo$handle = Linkage.cells.get(2);
    if (robo$handle == null) {
      try {
        robo$handle = Linkage.keep(2, MethodHandles.lookup().findSpecial(GridLayout$8.class, "$$robo$$android_widget_GridLayout_8$__constructor__", MethodType.methodType(void.class), GridLayout$8.class), null);
      } catch (ReflectiveOperationException robo$e) {
        robo$handle = Linkage.keep(2, null, Linkage.failure(robo$e));
      } catch (LinkageError robo$e) {
        robo$handle = Linkage.keep(2, null, robo$e);
      }
    }
    return (MethodHandle) robo$handle.get();
  }

  /**
   * The explicit instance argument becomes the receiver of the target, which is typed with
   * GridLayout$8 first.
   */
  private static int getGravityOffset(GridLayout$8 robo$instance, final View view, final int cellDelta) {
    Linkage robo$handle = Linkage.cells.get(3);
    if (robo$handle == null) {
      try {
        robo$handle = Linkage.keep(3, Linkage.site(bootstrap(), MethodHandles.lookup(), "getGravityOffset", getGravityOffsetType(), getGravityOffsetHandle(), 0), null);
      } catch (LinkageError e) {
        robo$handle = Linkage.keep(3, null, e);
      }
    }
    try {
      return (int) ((CallSite) robo$handle.get()).getTarget().invokeExact(robo$instance, view, cellDelta);
    } catch (Throwable robo$t) {
      throw Linkage.pass((Throwable) robo$t);
    }
  }

  /**
   * The receiver type is prepended to the private body's (View, int) signature, so the site type
   * matches invokeExact at the call.
   */
  private static MethodType getGravityOffsetType() {
    return MethodType.methodType(int.class, GridLayout$8.class, View.class, int.class);
  }

  private static MethodHandle getGravityOffsetHandle() {
    Linkage robo$handle = Linkage.cells.get(4);
    if (robo$handle == null) {
      try {
        robo$handle = Linkage.keep(4, MethodHandles.lookup().findSpecial(GridLayout$8.class, "$$robo$$android_widget_GridLayout_8$getGravityOffset", MethodType.methodType(int.class, View.class, int.class), GridLayout$8.class), null);
      } catch (ReflectiveOperationException robo$e) {
        robo$handle = Linkage.keep(4, null, Linkage.failure(robo$e));
      } catch (LinkageError robo$e) {
        robo$handle = Linkage.keep(4, null, robo$e);
      }
    }
    return (MethodHandle) robo$handle.get();
  }

  private static int getAlignmentValue(GridLayout$8 robo$instance, final View view, final int viewSize, final int mode) {
    Linkage robo$handle = Linkage.cells.get(5);
    if (robo$handle == null) {
      try {
        robo$handle = Linkage.keep(5, Linkage.site(bootstrap(), MethodHandles.lookup(), "getAlignmentValue", getAlignmentValueType(), getAlignmentValueHandle(), 0), null);
      } catch (LinkageError e) {
        robo$handle = Linkage.keep(5, null, e);
      }
    }
    try {
      return (int) ((CallSite) robo$handle.get()).getTarget().invokeExact(robo$instance, view, viewSize, mode);
    } catch (Throwable robo$t) {
      throw Linkage.pass((Throwable) robo$t);
    }
  }

  private static MethodType getAlignmentValueType() {
    return MethodType.methodType(int.class, GridLayout$8.class, View.class, int.class, int.class);
  }

  private static MethodHandle getAlignmentValueHandle() {
    Linkage robo$handle = Linkage.cells.get(6);
    if (robo$handle == null) {
      try {
        robo$handle = Linkage.keep(6, MethodHandles.lookup().findSpecial(GridLayout$8.class, "$$robo$$android_widget_GridLayout_8$getAlignmentValue", MethodType.methodType(int.class, View.class, int.class, int.class), GridLayout$8.class), null);
      } catch (ReflectiveOperationException robo$e) {
        robo$handle = Linkage.keep(6, null, Linkage.failure(robo$e));
      } catch (LinkageError robo$e) {
        robo$handle = Linkage.keep(6, null, robo$e);
      }
    }
    return (MethodHandle) robo$handle.get();
  }

  /**
   * Same flow as getAlignmentValue, with the result cached in cells 7 and 8.
   */
  private static int getSizeInCell(GridLayout$8 robo$instance, final View view, final int viewSize, final int cellSize) {
    Linkage robo$handle = Linkage.cells.get(7);
    if (robo$handle == null) {
      try {
        // Reusing getAlignmentValueType works because both methods take (View, int, int) and
        // return int.
        robo$handle = Linkage.keep(7, Linkage.site(bootstrap(), MethodHandles.lookup(), "getSizeInCell", getAlignmentValueType(), getSizeInCellHandle(), 0), null);
      } catch (LinkageError e) {
        robo$handle = Linkage.keep(7, null, e);
      }
    }
    try {
      return (int) ((CallSite) robo$handle.get()).getTarget().invokeExact(robo$instance, view, viewSize, cellSize);
    } catch (Throwable robo$t) {
      throw Linkage.pass((Throwable) robo$t);
    }
  }

  private static MethodHandle getSizeInCellHandle() {
    Linkage robo$handle = Linkage.cells.get(8);
    if (robo$handle == null) {
      try {
        robo$handle = Linkage.keep(8, MethodHandles.lookup().findSpecial(GridLayout$8.class, "$$robo$$android_widget_GridLayout_8$getSizeInCell", MethodType.methodType(int.class, View.class, int.class, int.class), GridLayout$8.class), null);
      } catch (ReflectiveOperationException robo$e) {
        robo$handle = Linkage.keep(8, null, Linkage.failure(robo$e));
      } catch (LinkageError robo$e) {
        robo$handle = Linkage.keep(8, null, robo$e);
      }
    }
    return (MethodHandle) robo$handle.get();
  }

  /**
   * The init site takes no target handle; bootstrapInit alone decides what object becomes
   * __robo_data__.
   */
  private static Object init(GridLayout$8 robo$instance) {
    Linkage robo$handle = Linkage.cells.get(9);
    if (robo$handle == null) {
      try {
        // This key has only three entries, matching the three-parameter bootstrapInitType, and
        // site still checks the type at index 2.
        robo$handle = Linkage.keep(9, Linkage.site(bootstrapInit(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError e) {
        robo$handle = Linkage.keep(9, null, e);
      }
    }
    try {
      return (Object) ((CallSite) robo$handle.get()).getTarget().invokeExact(robo$instance);
    } catch (Throwable robo$t) {
      throw Linkage.pass((Throwable) robo$t);
    }
  }

  private static MethodHandle bootstrapInit() {
    Linkage robo$handle = Linkage.cells.get(10);
    if (robo$handle == null) {
      try {
        robo$handle = Linkage.keep(10, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException robo$e) {
        robo$handle = Linkage.keep(10, null, Linkage.failure(robo$e));
      } catch (LinkageError robo$e) {
        robo$handle = Linkage.keep(10, null, robo$e);
      }
    }
    return (MethodHandle) robo$handle.get();
  }

  /**
   * Lookup, name and type only, with no handle or flag, unlike bootstrapType.
   */
  private static MethodType bootstrapInitType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }

  private static MethodType initType() {
    return MethodType.methodType(Object.class, GridLayout$8.class);
  }

  /**
   * Holds either a linked value or the error from linking it, never replacing either once stored.
   */
  private final static class Linkage {
    /**
     * Eleven slots, indexed 0 to 10, one for each cached handle or site used above.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet lets only the first racing thread store its result; the loser discards its
      // own and returns the winner's stored value.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * Rethrows the cached error on every call, so a failed link never yields a null value.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... key) {
      try {
        final Object callSite = bootstrap.invokeWithArguments(key);
        if (callSite instanceof CallSite) {
          // Rejects a site whose target type differs from the requested type, so a bad bootstrap
          // fails here rather than at invokeExact.
          if (!(((CallSite) callSite).getTarget().type().equals(key[2]))) throw new WrongMethodTypeException();
          return callSite;
        } else {
          throw new ClassCastException();
        }
      } catch (Error robo$e) {
        throw robo$e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... key) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) key[2]).invoke(bootstrap.invokeWithArguments(key));
      } catch (Error robo$e) {
        throw robo$e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * A LinkageError cause is returned as is; otherwise the exception type picks the error, e.g.
     * NoSuchMethodException gives NoSuchMethodError and any unlisted type stays
     * IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
      if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
      if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
      // Keeps the deepest available cause, using e itself when it has none, so the stack trace
      // points at the lookup failure.
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    /**
     * The unchecked cast to T erases at run time, so any throwable leaves this method as itself
     * without being wrapped or declared.
     */
    static <T extends Throwable> RuntimeException pass(final Throwable e) throws T {
      throw (T) e;
    }
  }
}
