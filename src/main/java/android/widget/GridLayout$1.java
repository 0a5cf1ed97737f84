/*
 * Makes an android.util.Printer whose println, and whose construction, run through a CallSite
 * built by Robolectric's InvokeDynamicSupport rather than calling the private $$robo$$ bodies
 * directly. The nested Linkage class stores each looked-up MethodHandle or built CallSite in a
 * fixed slot of one shared atomic array. If linking fails, it stores the LinkageError in that slot
 * instead. Each slot is resolved on first use and then kept. The constructor first fills
 * __robo_data__ through the "initializing" site and then runs the constructor body through the
 * "__constructor__" site.
 */
package android.widget;

import android.util.Printer;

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
public class GridLayout$1 implements Printer, ShadowedObject {

  /**
   * Forwards to callPrintln, so the call goes through the CallSite in cell 3; whatever the site's
   * target throws, checked or not, propagates unchanged.
   */
  @Override
  public void println(String lit) {
    callPrintln(this, lit);
  }

  /**
   * Target of the handle built in constructorHandle; callConstructor reaches it only through the
   * cell-0 call site.
   */
  private void $$robo$$android_widget_GridLayout_1$__constructor__() {
    // No op
  }

  /**
   * Target of printlnHandle; as a handle it takes the receiver first, giving (GridLayout$1,
   * String)void, which must equal printlnType.
   */
  private final void $$robo$$android_widget_GridLayout_1$println(String lit) {
    // No op
  }

  /**
   * Holds one resolved link: a value or the LinkageError that resolving it threw. A failure is
   * cached like a success, so later uses rethrow it instead of retrying.
   */
  private static final class Linkage {
      /**
       * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 println site, 4
       * println handle, 5 initializing site, 6 bootstrapInit handle; the size must cover the
       * highest index used.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error)  {
          this.value = value;
          this.error = error;
      }
      /**
       * compareAndSet fills only an empty slot, so when threads race the first stored Linkage wins
       * and every caller gets that one back.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
          cells.compareAndSet(cell, null, new Linkage(value, error));
          return cells.get(cell);
      }
      /**
       * Rethrows the stored error on each call, so a failed link fails the same way every time.
       */
      Object get() {
          if (error != null) throw error;
          return value;
      }
      /**
       * Arguments are laid out as (lookup, name, MethodType, ...), so arguments[2] is the type the
       * target must have; a non-CallSite or mismatched type is thrown inside the try and so comes
       * out wrapped in BootstrapMethodError.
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
       * Needs a bootstrap with at least two parameters and a Lookup first; the result goes through
       * an identity handle for the class in arguments[2], so invoke converts it to that type or
       * throws, and that throw is wrapped too.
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
       * A LinkageError cause is returned as it is; IllegalAccessException, NoSuchMethodException
       * and NoSuchFieldException become their Error counterparts, and anything else an
       * IncompatibleClassChangeError.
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
          // Chains the original cause when there is one, otherwise the exception itself, so the
          // lookup detail is not lost.
          error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
          return error;
      }
      /**
       * T is inferred as RuntimeException at each call, so checked throwables leave unwrapped
       * without a throws clause; the return type lets callers write throw pass(...) so the
       * compiler sees the path end.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
          throw (T)thrown;
      }
  }
  /**
   * On first use, the bootstrap gets the lookup, "__constructor__", the (GridLayout$1)void type,
   * the private body's handle and 0. A LinkageError, including one already cached in cell 1 or 2,
   * is stored in cell 0 as well.
   */
  private static void callConstructor(GridLayout$1 instance) {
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
      // invokeExact needs the static call type to be exactly (GridLayout$1)void, the type
      // Linkage.site already checked the target against.
      site.getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }
  /**
   * Looks up the static InvokeDynamicSupport.bootstrap by the exact type from bootstrapType;
   * reflective failures are converted by failure and cached in cell 1.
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
   * These five parameter types must line up with the five arguments the call-site methods pass to
   * Linkage.site.
   */
  private static MethodType bootstrapType() {
    Class<?>[] args = new Class<?>[] {
        MethodHandles.Lookup.class, String.class,
        MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, args);
  }
  private static MethodType constructorType() {
    Class<?>[] params = new Class<?>[] {
        GridLayout$1.class};
    return MethodType.methodType(void.class, params);
  }
  /**
   * findSpecial with GridLayout$1 as the special caller binds the private method without virtual
   * dispatch; the handle takes the receiver as its first parameter.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            MethodHandles.lookup().findSpecial(GridLayout$1.class,
                "$$robo$$android_widget_GridLayout_1$__constructor__", noArgsVoidType(), GridLayout$1.class),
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
   * Same scheme as callConstructor, using cell 3, the (GridLayout$1, String)void type and
   * printlnHandle as the target.
   */
  private static void callPrintln(GridLayout$1 instance, String lit) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "println",
                printlnType(), printlnHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      CallSite site = (CallSite) linked.get();
      site.getTarget().invokeExact(instance, lit);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }
  private static MethodType printlnType() {
    Class<?>[] params = new Class<?>[] {
        GridLayout$1.class, String.class};
    return MethodType.methodType(void.class, params);
  }
  private static MethodHandle printlnHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            MethodHandles.lookup().findSpecial(GridLayout$1.class,
                "$$robo$$android_widget_GridLayout_1$println", stringVoidType(), GridLayout$1.class),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }
  private static MethodType stringVoidType() {
    Class<?>[] params = new Class<?>[] {String.class};
    return MethodType.methodType(void.class, params);
  }

  /**
   * Cell 5 uses bootstrapInit, which takes only lookup, name and type, so no target handle or int
   * is passed; the site's target returns the Object kept as instance data.
   */
  private static Object initializing(GridLayout$1 instance) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5,
            Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing",
                initType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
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
   * Looks up the static InvokeDynamicSupport.bootstrapInit by the three-parameter
   * bootstrapInitType and caches it, or its failure, in cell 6.
   */
  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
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
  private static MethodType initType() {
    Class<?>[] params = new Class<?>[] {
        GridLayout$1.class};
    return MethodType.methodType(Object.class, params);
  }

  /**
   * Calls the private body directly, not through the cell-0 call site.
   */
  private void __constructor__() {
    $$robo$$android_widget_GridLayout_1$__constructor__();
  }

  /**
   * transient keeps it out of Java serialization; set by $$robo$init and returned by
   * $$robo$getData.
   */
  public transient Object __robo_data__;

  /**
   * Fills the field only while it is null, so repeated calls keep the first object.
   */
  protected void $$robo$init() {
    if (this.__robo_data__ == null) {
      this.__robo_data__ = initializing(this);
    }
  }

  public Object $$robo$getData() {
    return this.__robo_data__;
  }

  /**
   * Sets the data first, so __robo_data__ is already in place when the cell-0 site runs the
   * constructor body.
   */
  GridLayout$1() {
    $$robo$init();
    callConstructor(this);
  }
}
