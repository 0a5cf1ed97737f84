/*
 * Makes a GridLayout.Alignment whose getGravityOffset and getAlignmentValue calls, and whose
 * construction, go through CallSites built by Robolectric's InvokeDynamicSupport. Each CallSite
 * targets a private $$robo$$ body, and both alignment bodies return Integer.MIN_VALUE. A nested
 * Linkage class stores each resolved MethodHandle, CallSite or linking error in one of nine slots
 * of a shared atomic array. Each slot is resolved on first use and then reused by every instance
 * and thread. Construction runs the "initializing" site to fill __robo_data__ before the
 * "__constructor__" site runs the constructor body.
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
public class GridLayout$2 extends GridLayout.Alignment implements ShadowedObject {

  /**
   * Overrides a package-private method of the supertype; the result comes from the target of the
   * cell-3 call site, not from this class's body directly.
   */
  @Override
  int getGravityOffset(View view, int cellDelta) {
    return callGravityOffset(this, view, cellDelta);
  }

  /**
   * Reached only through the handle in cell 4; as a handle its type is (GridLayout$2, View,
   * int)int, with the receiver first.
   */
  private final int $$robo$$android_widget_GridLayout_2$getGravityOffset(View view, int cellDelta) {
    return Integer.MIN_VALUE;
  }

  /**
   * Goes through the cell-5 call site; view, viewSize and mode are passed through unchanged in
   * that order.
   */
  @Override
  public int getAlignmentValue(View view, int viewSize, int mode) {
    return callAlignmentValue(this, view, viewSize, mode);
  }

  /**
   * Reached through the handle in cell 6, typed (GridLayout$2, View, int, int)int once the
   * receiver is added.
   */
  private final int $$robo$$android_widget_GridLayout_2$getAlignmentValue(View view, int viewSize, int mode) {
    return Integer.MIN_VALUE;
  }

  /**
   * Target of constructorHandle; callConstructor reaches it only through the cell-0 call site.
   */
  private void $$robo$$android_widget_GridLayout_2$__constructor__() {
    // No op
  }

  /**
   * One cached link per slot: a value, or the LinkageError thrown while making it. A stored error
   * is rethrown on each later use and never retried.
   */
  private static final class Linkage {
      /**
       * Slots: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 gravity-offset site, 4 its
       * handle, 5 alignment-value site, 6 its handle, 7 initializing site, 8 bootstrapInit.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error)  {
          this.value = value;
          this.error = error;
      }
      /**
       * Only an empty slot is filled, so the first Linkage stored when threads race is the one
       * everyone uses; a losing thread's result is dropped.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
          cells.compareAndSet(cell, null, new Linkage(value, error));
          return cells.get(cell);
      }
      Object get() {
          if (error != null) throw error;
          return value;
      }
      /**
       * arguments[2] is the MethodType passed by the caller; the site is refused unless its target
       * has exactly that type, so the invokeExact calls below cannot see a different signature.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
          try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) throw new ClassCastException();
            if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                throw new WrongMethodTypeException();
            }
            return made;
          } catch (Error error) {
            throw error;
          } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
          }
      }
      /**
       * Accepts only a bootstrap whose first of at least two parameters is a Lookup; its result is
       * converted through an identity handle for the class in arguments[2], and a failed
       * conversion is wrapped.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
          try {
            if (bootstrap.type().parameterCount() < 2 ||
                bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
          } catch (Error error) {
            throw error;
          } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
          }
      }
      /**
       * Turns a reflective failure into a LinkageError. For example, a NoSuchMethodException from
       * findSpecial becomes a NoSuchMethodError with the same message; a cause that already is a
       * LinkageError is returned instead.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
          if (
              thrown.getCause() instanceof LinkageError
          ) return (LinkageError)thrown.getCause();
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
          // Chains the underlying cause when one exists, otherwise the reflective exception.
          error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
          return error;
      }
      /**
       * The unchecked cast lets a checked throwable escape as if unchecked; returning
       * RuntimeException lets callers write throw pass(...).
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
          throw (T)thrown;
      }
  }
  /**
   * Builds the cell-0 site on first use from the bootstrap, "__constructor__", (GridLayout$2)void,
   * the private body's handle and 0. A failure from cell 1 or 2 is also cached here.
   */
  private static void callConstructor(GridLayout$2 instance) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
                constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      CallSite site = (CallSite) linked.get();
      // invokeExact requires the static type (GridLayout$2)void, matching constructorType.
      site.getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }
  /**
   * Cell 1 holds the static InvokeDynamicSupport.bootstrap, found by the exact five-parameter
   * type; its lookup failure, once cached, also fails every site that needs it.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }
  /**
   * Parameter order must match the argument order callers pass to Linkage.site: lookup, name,
   * type, target handle, int.
   */
  private static MethodType bootstrapType() {
    Class<?>[] args = new Class<?>[] {
        MethodHandles.Lookup.class, String.class,
        MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, args);
  }
  /**
   * Receiver-first type the cell-0 site's target must have exactly.
   */
  private static MethodType constructorType() {
    Class<?>[] params = new Class<?>[] {
        GridLayout$2.class};
    return MethodType.methodType(void.class, params);
  }
  /**
   * findSpecial with this class as the special caller links the private method directly, with no
   * virtual lookup.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            MethodHandles.lookup().findSpecial(GridLayout$2.class,
                "$$robo$$android_widget_GridLayout_2$__constructor__", noArgsVoidType(), GridLayout$2.class),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }
  private static MethodType noArgsVoidType() {
    Class<?>[] params = new Class<?>[] { };
    return MethodType.methodType(void.class, params);
  }

  /**
   * Same pattern as callConstructor on cell 3, with name "getGravityOffset", gravityOffsetType and
   * gravityOffsetHandle.
   */
  private static int callGravityOffset(GridLayout$2 instance, View view, int cellDelta) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getGravityOffset",
                gravityOffsetType(), gravityOffsetHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      CallSite site = (CallSite) linked.get();
      // The (int) cast gives the call the exact return type (GridLayout$2, View, int)int that
      // invokeExact checks.
      return (int) site.getTarget().invokeExact(instance, view, cellDelta);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }
  /**
   * Receiver plus the method's two parameters; must equal gravityOffsetHandle's type.
   */
  private static MethodType gravityOffsetType() {
    Class<?>[] params = new Class<?>[] {
        GridLayout$2.class, View.class,
        int.class};
    return MethodType.methodType(int.class, params);
  }
  /**
   * Cell 4 caches the handle to the private gravity-offset body, or the LinkageError made by
   * failure when the lookup throws.
   */
  private static MethodHandle gravityOffsetHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            MethodHandles.lookup().findSpecial(GridLayout$2.class,
                "$$robo$$android_widget_GridLayout_2$getGravityOffset", gravityOffsetSignatureType(),
                GridLayout$2.class),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }
  /**
   * Without the receiver; findSpecial adds it, giving gravityOffsetType.
   */
  private static MethodType gravityOffsetSignatureType() {
    Class<?>[] params = new Class<?>[] {View.class,int.class};
    return MethodType.methodType(int.class, params);
  }

  /**
   * Cell 5 site for "getAlignmentValue", built like the others with the 0 argument and
   * alignmentValueHandle as target.
   */
  private static int callAlignmentValue(GridLayout$2 instance, View view, int viewSize, int mode) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getAlignmentValue",
                alignmentValueType(), alignmentValueHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      CallSite site = (CallSite) linked.get();
      // Argument order and the (int) cast must match alignmentValueType exactly, or invokeExact
      // throws WrongMethodTypeException.
      return (int) site.getTarget().invokeExact(instance, view, viewSize, mode);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }
  /**
   * Must equal the type of alignmentValueHandle after the receiver is added.
   */
  private static MethodType alignmentValueType() {
    Class<?>[] params = new Class<?>[] {
        GridLayout$2.class, View.class,
        int.class, int.class};
    return MethodType.methodType(int.class, params);
  }
  /**
   * Cell 6 caches the private alignment-value body's handle or its failure.
   */
  private static MethodHandle alignmentValueHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            MethodHandles.lookup().findSpecial(GridLayout$2.class,
                "$$robo$$android_widget_GridLayout_2$getAlignmentValue", alignmentValueSignatureType(),
                GridLayout$2.class),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }
  /**
   * The method's own parameters only, View then two ints.
   */
  private static MethodType alignmentValueSignatureType() {
    Class<?>[] params = new Class<?>[] {View.class,int.class,int.class};
    return MethodType.methodType(int.class, params);
  }

  /**
   * Cell 7 uses bootstrapInit with just lookup, name and type, so no target handle is passed; the
   * result is the object stored as instance data.
   */
  private static Object initializing(GridLayout$2 instance) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7,
            Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing",
                initType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try {
      CallSite site = (CallSite) linked.get();
      return (Object) site.getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }
  /**
   * Cell 8 caches InvokeDynamicSupport.bootstrapInit, found by the three-parameter
   * bootstrapInitType.
   */
  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(8, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }
  private static MethodType bootstrapInitType() {
    Class<?>[] args = new Class<?>[] {
        MethodHandles.Lookup.class, String.class,
        MethodType.class};
    return MethodType.methodType(CallSite.class, args);
  }
  /**
   * The "initializing" site must have exactly this type, (GridLayout$2)Object.
   */
  private static MethodType initType() {
    Class<?>[] params = new Class<?>[] {
        GridLayout$2.class};
    return MethodType.methodType(Object.class, params);
  }

  /**
   * Calls the private body directly, not through the cell-0 call site.
   */
  private void __constructor__() {
    $$robo$$android_widget_GridLayout_2$__constructor__();
  }

  /**
   * transient excludes it from Java serialization; it has no initializer, so nothing resets it
   * after the implicit super() call.
   */
  public transient Object __robo_data__;

  /**
   * Overrides the supertype's method and fills the field only while it is null, so a value already
   * set is kept.
   */
  @Override
  protected void $$robo$init() {
    if (this.__robo_data__ == null) {
      this.__robo_data__ = initializing(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return this.__robo_data__;
  }

  /**
   * The implicit super() runs first; then the data is set before the cell-0 site runs the
   * constructor body.
   */
  GridLayout$2() {
    $$robo$init();
    callConstructor(this);
  }
}
