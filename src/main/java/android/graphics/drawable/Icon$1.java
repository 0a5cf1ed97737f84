/*
 * A Parcelable.Creator for Icon: createFromParcel builds an Icon from the parcel, and newArray
 * allocates an Icon array of the requested length. The constructor, both creator methods and the
 * per-instance setup in $$robo$init each go through a static site$N helper. That helper links a
 * CallSite once, through an InvokeDynamicSupport bootstrap method, and passes the matching private
 * $$robo$$ body as a handle where there is one. Linked sites, handles and linkage failures are
 * cached in the shared Linkage$.cells slots. Every later call then only invokes the cached target
 * with exact types.
 */
package android.graphics.drawable;

import android.os.Parcel;
import android.os.Parcelable;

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
 * Error Prone's DoNotMock marks this creator as one that mocking tools should not replace; the
 * message names the alternatives.
 */
@DoNotMock(
        "This class is final. Consider either:\n"
                + "1. Using the real class.\n"
                + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
                + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class Icon$1 implements Parcelable.Creator<Icon>, ShadowedObject {
  /**
   * Holds the object returned by the "initializing" site in $$robo$init and handed out by
   * $$robo$getData; transient, so Java serialization skips it.
   */
  public transient Object __robo_data__;

  private void $$robo$$android_graphics_drawable_Icon_1$__constructor__() {
  }

  /**
   * Real unmarshalling body, passing null as the Icon constructor's second argument; in this class
   * it is reached only through the handle built in handle$2.
   */
  private final Icon $$robo$$android_graphics_drawable_Icon_1$createFromParcel(Parcel in) {
    return new Icon(in, null);
  }

  /**
   * Real array body; a negative size throws NegativeArraySizeException and zero gives an empty
   * array.
   */
  private final Icon[] $$robo$$android_graphics_drawable_Icon_1$newArray(int size) {
    return new Icon[size];
  }

  /**
   * The constructor link in site$0 uses the name "__constructor__", but binds the $$robo$$ body
   * directly through handle$1 rather than this method.
   */
  private void __constructor__() {
    $$robo$$android_graphics_drawable_Icon_1$__constructor__();
  }

  Icon$1() {
    // Runs first so __robo_data__ is already set when the constructor call site is invoked.
    $$robo$init();
    site$0(this);
  }

  @Override
  public Icon createFromParcel(Parcel parcel) {
    return site$1(this, parcel);
  }

  @Override
  public Icon[] newArray(int i) {
    return site$2(this, i);
  }

  protected void $$robo$init() {
    // The null check makes repeated calls keep the first stored object instead of linking and
    // calling the site again.
    if (__robo_data__ == null) {
      __robo_data__ = site$3(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Uses cell 0 for the site and passes the bootstrap handle, this class's lookup, the name, the
   * type (Icon$1)void, the constructor-body handle and 0; a LinkageError is stored so later
   * constructions rethrow it without relinking.
   */
  private static void site$0(Icon$1 creator) {
    Linkage$ linked = Linkage$.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage$.keep(0,
            Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(0, null, error);
      }
    }
    // invokeExact needs the call's static types to equal the target type exactly; as a statement
    // its return is void, matching type$1.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(creator);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  /**
   * Finds InvokeDynamicSupport.bootstrap once in cell 1; site$0, site$1 and site$2 all share this
   * handle.
   */
  private static MethodHandle handle$0() {
    Linkage$ linked = Linkage$.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage$.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(1, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Signature findStatic must match for bootstrap: (Lookup, String, MethodType, MethodHandle, int)
   * returning CallSite.
   */
  private static MethodType type$0() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
        int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType type$1() {
    Class<?>[] parameters = {Icon$1.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * findSpecial with Icon$1 as caller binds the private body without virtual dispatch and prepends
   * the receiver, so the handle's type is (Icon$1)void even though type$2 is ()void.
   */
  private static MethodHandle handle$1() {
    Linkage$ linked = Linkage$.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage$.keep(2,
            MethodHandles.lookup()
                .findSpecial(Icon$1.class, "$$robo$$android_graphics_drawable_Icon_1$__constructor__", type$2(),
                    Icon$1.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(2, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType type$2() {
    Class<?>[] parameters = {};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Same scheme in cells 3 and 4. The (Icon) cast fixes invokeExact's symbolic return type to
   * Icon, which must equal type$3's return or the call throws WrongMethodTypeException.
   */
  private static Icon site$1(Icon$1 creator, Parcel parcel) {
    Linkage$ linked = Linkage$.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage$.keep(3,
            Linkage$.site(handle$0(), MethodHandles.lookup(), "createFromParcel", type$3(), handle$2(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(3, null, error);
      }
    }
    try {
      return (Icon) ((CallSite) linked.get()).getTarget().invokeExact(creator, parcel);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static MethodType type$3() {
    Class<?>[] parameters = {Icon$1.class, Parcel.class};
    return MethodType.methodType(Icon.class, parameters);
  }

  private static MethodHandle handle$2() {
    Linkage$ linked = Linkage$.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage$.keep(4,
            MethodHandles.lookup()
                .findSpecial(Icon$1.class, "$$robo$$android_graphics_drawable_Icon_1$createFromParcel",
                    type$4(), Icon$1.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(4, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType type$4() {
    Class<?>[] parameters = {Parcel.class};
    return MethodType.methodType(Icon.class, parameters);
  }

  /**
   * Cells 5 and 6. The size stays a primitive int and the result is cast to Icon[], so the call
   * matches type$5 exactly.
   */
  private static Icon[] site$2(Icon$1 creator, int size) {
    Linkage$ linked = Linkage$.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage$.keep(5,
            Linkage$.site(handle$0(), MethodHandles.lookup(), "newArray", type$5(), handle$3(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(5, null, error);
      }
    }
    try {
      return (Icon[]) ((CallSite) linked.get()).getTarget().invokeExact(creator, size);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static MethodType type$5() {
    Class<?>[] parameters = {Icon$1.class, int.class};
    return MethodType.methodType(Icon[].class, parameters);
  }

  private static MethodHandle handle$3() {
    Linkage$ linked = Linkage$.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage$.keep(6,
            MethodHandles.lookup()
                .findSpecial(Icon$1.class, "$$robo$$android_graphics_drawable_Icon_1$newArray", type$6(),
                    Icon$1.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(6, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType type$6() {
    Class<?>[] parameters = {int.class};
    return MethodType.methodType(Icon[].class, parameters);
  }

  /**
   * Uses bootstrapInit from cell 8 with only lookup, the name "initializing" and type
   * (Icon$1)Object, with no body handle; cell 7 caches the site, and the target's result becomes
   * __robo_data__.
   */
  private static Object site$3(Icon$1 creator) {
    Linkage$ linked = Linkage$.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage$.keep(7, Linkage$.site(handle$4(), MethodHandles.lookup(), "initializing", type$8()),
            null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(7, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(creator);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static MethodHandle handle$4() {
    Linkage$ linked = Linkage$.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage$.keep(8,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$7()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(8, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(8, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType type$7() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType type$8() {
    Class<?>[] parameters = {Icon$1.class};
    return MethodType.methodType(Object.class, parameters);
  }

  // Lazily linked call sites and method handles, one cell per slot; a linkage failure is kept and rethrown.
  private static final class Linkage$ {
    /**
     * Nine slots: 0 and 1 are the constructor site and bootstrap, 2 is the constructor body, 3 and
     * 4 are createFromParcel, 5 and 6 are newArray, 7 and 8 are init and bootstrapInit.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet fills only an empty slot, so when threads race the first entry stored wins and
     * every caller gets that one; a stored failure is never replaced by a later success.
     */
    static Linkage$ keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        // A cached failure is rethrown on every use, so one failed link makes all later calls
        // through that slot fail the same way.
        throw error;
      }
      return value;
    }

    /**
     * arguments[2] is the requested MethodType at every call here, after the lookup and name; the
     * site must be a CallSite whose target has exactly that type.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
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
     * Requires a bootstrap taking at least two parameters with Lookup first. The result passes
     * through identity for the class in arguments[2], whose invoke casts or unboxes it, and a
     * mismatch ends up as BootstrapMethodError.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Maps a reflective failure to the linkage error a failed link would raise; a cause that is
     * already a LinkageError is returned as is.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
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
      // Example: a NoSuchMethodException without a cause becomes a NoSuchMethodError whose cause
      // is that exception.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable unchecked.
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // T is erased, so the cast checks nothing and the throwable leaves unchanged; the
      // RuntimeException return type lets callers write throw pass(...).
      throw (T) thrown;
    }
  }
}
