/*
 * Halves its inputs: the gravity offset is half the cell delta and the alignment value is half the
 * view size, both by arithmetic right shift, and neither looks at the view or mode. Each public
 * query reaches its private body through a call site that InvokeDynamicSupport.bootstrap builds on
 * first use. The nested Linkage caches each call site, handle or linkage error in nine static
 * cells. The constructor first fetches the instance's data object, then runs the empty constructor
 * body through its own call site.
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
public class GridLayout$6 extends GridLayout.Alignment implements ShadowedObject {
  /**
   * Set once by $$robo$init and returned by $$robo$getData; transient, so it is skipped by Java
   * serialization.
   */
  public transient Object __robo_data__;

  /**
   * Reached through the constructor call site; the class has no fields, so there is nothing to
   * store.
   */
  private void $$robo$$android_widget_GridLayout_6$__constructor__() {
  }

  private final int $$robo$$android_widget_GridLayout_6$getGravityOffset(View view, int cellDelta) {
    // The arithmetic shift halves and rounds toward negative infinity: cellDelta 7 gives 3, -7
    // gives -4, and 0 gives 0.
    return cellDelta >> 1;
  }

  private final int $$robo$$android_widget_GridLayout_6$getAlignmentValue(View view, int viewSize, int mode) {
    // viewSize 10 gives 5 and 11 also gives 5; view and mode have no effect on the result.
    return viewSize >> 1;
  }

  private void __constructor__()
  {
    $$robo$$android_widget_GridLayout_6$__constructor__();
  }

  /**
   * The data object is fetched before the constructor call site runs, so any code that site
   * reaches already sees __robo_data__.
   */
  GridLayout$6()
  {
    $$robo$init();
    callConstructor(this);
  }

  @Override
  int getGravityOffset(View view, int cellDelta)
  {
    // Goes through the cell 3 call site rather than the private body, so the bootstrap's chosen
    // target decides the result.
    return callGetGravityOffset(this, view, cellDelta);
  }

  @Override
  public int getAlignmentValue(View view, int viewSize, int mode)
  {
    // Goes through the cell 5 call site in the same way.
    return callGetAlignmentValue(this, view, viewSize, mode);
  }

  @Override
  protected void $$robo$init()
  {
    // Only an empty field is filled, so a second call keeps the existing data object.
    if (this.__robo_data__ == null)
      this.__robo_data__ = callInit(this);
  }

  @Override
  public Object $$robo$getData()
  {
    return this.__robo_data__;
  }

  private static void callConstructor(GridLayout$6 target)
  {
    // The first caller links cell 0; a LinkageError raised while building is cached, so later
    // calls rethrow it without retrying.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // The trailing arguments match bootstrapType in order: lookup, name, expected call site
        // type, the private body's handle, and the int 0.
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    // invokeExact is checked against constructorType, which here is just the receiver returning
    // void.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(target);
    } catch (Throwable thrown) {
      // Any throwable, checked or not, reaches the caller as thrown.
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle()
  {
    // Cell 1 holds the shared bootstrap handle used by the constructor, getGravityOffset and
    // getAlignmentValue sites.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // failure maps the reflective exception to a LinkageError so that it is cached and
        // rethrown like the other linkage errors.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType()
  {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE });
  }

  private static MethodType constructorType()
  {
    // Only the receiver, because the private constructor body takes no arguments.
    return MethodType.methodType(Void.TYPE, new Class[] { GridLayout$6.class });
  }

  private static MethodHandle constructorHandle()
  {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial returns a handle that calls the private body without virtual dispatch, with
        // GridLayout$6 prepended as the receiver parameter.
        linked = Linkage.keep(2,
            MethodHandles.lookup()
                .findSpecial(GridLayout$6.class, "$$robo$$android_widget_GridLayout_6$__constructor__",
                    constructorTargetType(), GridLayout$6.class), null);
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
    // An empty parameter list; adding the receiver turns it into constructorType.
    return MethodType.methodType(Void.TYPE, new Class[0]);
  }

  private static int callGetGravityOffset(GridLayout$6 target, View view, int cellDelta)
  {
    // Cell 3 is linked on first use and then reused.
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
      // The (int) cast gives invokeExact the int return type that getGravityOffsetType declares.
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(target, view, cellDelta);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType getGravityOffsetType()
  {
    return MethodType.methodType(Integer.TYPE, new Class[] { GridLayout$6.class, View.class, Integer.TYPE });
  }

  private static MethodHandle getGravityOffsetHandle()
  {
    // Cell 4 caches the handle to the shifting getGravityOffset body.
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            MethodHandles.lookup()
                .findSpecial(GridLayout$6.class, "$$robo$$android_widget_GridLayout_6$getGravityOffset",
                    getGravityOffsetTargetType(), GridLayout$6.class), null);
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

  private static int callGetAlignmentValue(GridLayout$6 target, View view, int viewSize, int mode)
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
      // Four exact arguments: the receiver, the view, viewSize and mode.
      return (int) ((CallSite) linked.get()).getTarget().invokeExact(target, view, viewSize, mode);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType getAlignmentValueType()
  {
    return MethodType.methodType(Integer.TYPE, new Class[] { GridLayout$6.class, View.class, Integer.TYPE, Integer.TYPE });
  }

  private static MethodHandle getAlignmentValueHandle()
  {
    // Cell 6 caches the handle to the shifting getAlignmentValue body.
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            MethodHandles.lookup()
                .findSpecial(GridLayout$6.class, "$$robo$$android_widget_GridLayout_6$getAlignmentValue",
                    getAlignmentValueTargetType(), GridLayout$6.class), null);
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

  private static Object callInit(GridLayout$6 target)
  {
    // Cell 7 uses bootstrapInit with no target handle; the site's target takes only the instance
    // and returns the data object.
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
      // The (Object) cast matches initType, so invokeExact accepts the call.
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle initBootstrapHandle()
  {
    // Cell 8 caches the bootstrapInit method handle.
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
    return MethodType.methodType(Object.class, new Class[] { GridLayout$6.class });
  }

  // Lazily linked call sites and handles; a cell holds either the linked value or the linkage error.
  private static final class Linkage
  {
    /**
     * A null slot means not yet linked; once filled, a slot never changes, because keep only
     * writes into null slots.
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
     * When two threads race, the loser's Linkage is discarded and both callers get the stored one,
     * so every caller of a cell sees the same outcome.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * A cell that recorded an error throws that same error object on every call.
     */
    Object get() {
      if (this.error != null)
        throw this.error;
      return this.value;
    }

    /**
     * Rejects a bootstrap result that is not a CallSite, or whose target type differs from
     * arguments[2]; non-Error throwables are wrapped in BootstrapMethodError.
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
     * A LinkageError cause is returned directly; otherwise the error type follows the exception
     * class, and the cause is the original cause or, if there is none, the exception itself.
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
      // Erasure makes this cast unchecked, so any throwable escapes without being declared or
      // wrapped.
      throw (T) thrown;
    }
  }
}
