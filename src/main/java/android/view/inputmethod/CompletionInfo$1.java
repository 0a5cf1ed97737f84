/*
 * Supplies the Parcelable.Creator for CompletionInfo as a Robolectric ShadowedObject. Each public
 * method does its work through a CallSite built by InvokeDynamicSupport.bootstrap, which receives
 * a handle to the private method that holds the plain body. Call sites and handles are resolved on
 * first use and cached in the nested Linkage$ table, which all instances share. A linkage failure
 * is cached too. Construction first fills __robo_data__ through the bootstrapInit "initializing"
 * site and then calls the constructor site.
 */
package android.view.inputmethod;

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

@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class CompletionInfo$1 implements Parcelable.Creator<CompletionInfo>, ShadowedObject {
  /**
   * Holds the object returned by the "initializing" call site. It is transient, so Java
   * serialization skips it, and $$robo$getData returns it.
   */
  public transient Object __robo_data__;

  private void __constructor__() {
    $$robo$$android_view_inputmethod_CompletionInfo_1$__constructor__();
  }

  /**
   * $$robo$init must run before the constructor site so that __robo_data__ is already set when the
   * constructor path runs.
   */
  CompletionInfo$1() {
    $$robo$init();
    __constructor__(this);
  }

  protected void $$robo$init() {
    // Only the first call assigns the field. A later call keeps the existing value.
    if (__robo_data__ == null) {
      __robo_data__ = __init__(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * The receiver class is the only parameter because the static __constructor__ passes the
   * instance explicitly. Linkage$.site compares this type with the target's type.
   */
  private static MethodType __constructorTypeRefl() {
    return MethodType.methodType(
        void.class,
        new Class<?>[] { CompletionInfo$1.class });
  }

  /**
   * Cell 1 is shared by the constructor, createFromParcel and newArray sites. Its five parameter
   * types match the arguments that Linkage$.site receives: lookup, name, type, implementation
   * handle and the int 0.
   */
  private static MethodHandle __bootstrapRefl() {
    Linkage$ linked = Linkage$.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(
            InvokeDynamicSupport.class,
            "bootstrap",
            MethodType.methodType(
                CallSite.class,
                new Class<?>[] {
                    MethodHandles.Lookup.class,
                    String.class,
                    MethodType.class,
                    MethodHandle.class,
                    int.class })), null);
      } catch (ReflectiveOperationException e) {
        // A ReflectiveOperationException is converted to a LinkageError so that a cell only ever
        // holds Errors. The cached error is rethrown on every later call, and linking is never
        // retried.
        linked = Linkage$.keep(1, null, Linkage$.failure(e));
      } catch (LinkageError e) {
        linked = Linkage$.keep(1, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * bootstrapInit takes only lookup, name and type, so the "initializing" site receives no
   * implementation handle. It is cached in cell 8.
   */
  private static MethodHandle __bootstrapInitRefl() {
    Linkage$ linked = Linkage$.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage$.keep(8, MethodHandles.lookup().findStatic(
            InvokeDynamicSupport.class,
            "bootstrapInit",
            MethodType.methodType(
                CallSite.class,
                new Class<?>[] {
                    MethodHandles.Lookup.class,
                    String.class,
                    MethodType.class })), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage$.keep(8, null, Linkage$.failure(e));
      } catch (LinkageError e) {
        linked = Linkage$.keep(8, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodHandle __constructorRefl() {
    Linkage$ linked = Linkage$.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial with this class as the caller binds the private method without virtual
        // dispatch. The handle takes the receiver first, giving the type (CompletionInfo$1)void,
        // which matches __constructorTypeRefl.
        linked = Linkage$.keep(2, MethodHandles.lookup().findSpecial(
            CompletionInfo$1.class,
            "$$robo$$android_view_inputmethod_CompletionInfo_1$__constructor__",
            MethodType.methodType(void.class),
            CompletionInfo$1.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage$.keep(2, null, Linkage$.failure(e));
      } catch (LinkageError e) {
        linked = Linkage$.keep(2, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private void $$robo$$android_view_inputmethod_CompletionInfo_1$__constructor__() {}

  private static void __constructor__(final CompletionInfo$1 __self__) {
    Linkage$ linked = Linkage$.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage$.keep(0, Linkage$.site(__bootstrapRefl(), MethodHandles.lookup(), "__constructor__", __constructorTypeRefl(), __constructorRefl(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(0, null, error);
      }
    }
    // invokeExact needs the call's static type to equal the target's type exactly. Linkage$.site
    // has already checked that the target is (CompletionInfo$1)void.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(__self__);
    } catch (Throwable throwable) {
      // pass rethrows any Throwable, checked ones included, without wrapping it.
      throw Linkage$.pass(throwable);
    }
  }

  @Override
  public CompletionInfo createFromParcel(final Parcel source) {
    // Cell 3 holds the site and cell 4 holds the handle. The site type lists CompletionInfo$1
    // before Parcel because the receiver travels as an explicit argument.
    Linkage$ linked = Linkage$.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage$.keep(3, Linkage$.site(__bootstrapRefl(), MethodHandles.lookup(), "createFromParcel", MethodType.methodType(CompletionInfo.class, new Class<?>[] { CompletionInfo$1.class, Parcel.class }), $createFromParcelRefl(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(3, null, error);
      }
    }
    try {
      return (CompletionInfo) ((CallSite) linked.get()).getTarget().invokeExact(this, source);
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    }
  }

  private static MethodHandle $createFromParcelRefl() {
    Linkage$ linked = Linkage$.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage$.keep(4, MethodHandles.lookup().findSpecial(
            CompletionInfo$1.class,
            "$$robo$$android_view_inputmethod_CompletionInfo_1$createFromParcel",
            MethodType.methodType(CompletionInfo.class, new Class<?>[] { Parcel.class }),
            CompletionInfo$1.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage$.keep(4, null, Linkage$.failure(e));
      } catch (LinkageError e) {
        linked = Linkage$.keep(4, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Holds the plain body and is reached only through the handle in cell 4. It builds the result
   * with CompletionInfo's two-argument constructor.
   */
  private final CompletionInfo $$robo$$android_view_inputmethod_CompletionInfo_1$createFromParcel(final Parcel source) {
    return new CompletionInfo(source, null);
  }

  @Override
  public CompletionInfo[] newArray(final int size) {
    // Cell 5 holds the site and cell 6 holds the handle. The site type is (CompletionInfo$1,
    // int)CompletionInfo[].
    Linkage$ linked = Linkage$.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage$.keep(5, Linkage$.site(__bootstrapRefl(), MethodHandles.lookup(), "newArray", MethodType.methodType(CompletionInfo[].class, new Class<?>[] { CompletionInfo$1.class, int.class }), $newArrayRefl(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(5, null, error);
      }
    }
    try {
      return (CompletionInfo[]) ((CallSite) linked.get()).getTarget().invokeExact(this, size);
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    }
  }

  private static MethodHandle $newArrayRefl() {
    Linkage$ linked = Linkage$.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage$.keep(6, MethodHandles.lookup().findSpecial(
            CompletionInfo$1.class,
            "$$robo$$android_view_inputmethod_CompletionInfo_1$newArray",
            MethodType.methodType(CompletionInfo[].class, new Class<?>[] { int.class }),
            CompletionInfo$1.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage$.keep(6, null, Linkage$.failure(e));
      } catch (LinkageError e) {
        linked = Linkage$.keep(6, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * A size of 0 gives an empty array. A negative size throws NegativeArraySizeException, which
   * reaches the caller unchanged through invokeExact and pass.
   */
  private final CompletionInfo[] $$robo$$android_view_inputmethod_CompletionInfo_1$newArray(final int size) {
    return new CompletionInfo[size];
  }

  /**
   * Cell 7 caches the "initializing" site with the type (CompletionInfo$1)Object. The result
   * becomes __robo_data__.
   */
  private static Object __init__(final CompletionInfo$1 __self__) {
    Linkage$ linked = Linkage$.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage$.keep(7, Linkage$.site(__bootstrapInitRefl(), MethodHandles.lookup(), "initializing", MethodType.methodType(Object.class, new Class<?>[] { CompletionInfo$1.class })), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(7, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(__self__);
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    }
  }

  // Lazily linked cells; each keeps either the linked value or the linkage failure.
  private static final class Linkage$ {
    /**
     * Slot map: 0 is the constructor site, 1 bootstrap, 2 the constructor handle, 3 and 4
     * createFromParcel, 5 and 6 newArray, 7 the init site and 8 bootstrapInit. A new linked member
     * needs a free index and a larger size.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage$ keep(int cell, Object value, LinkageError error) {
      // compareAndSet writes only into an empty slot. Racing threads all get whichever cell was
      // stored first, and a stored failure is never replaced.
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        // arguments[2] is the MethodType, because the arguments start with lookup and name. A
        // result that is not a CallSite, or a target of another type, throws a RuntimeException
        // that the last catch wraps in BootstrapMethodError. Errors pass through unchanged.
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
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      // If the cause is already a LinkageError, it is reused as is. Otherwise, for example, a
      // NoSuchMethodException with a null cause becomes a NoSuchMethodError whose cause is that
      // exception. Any other subtype becomes IncompatibleClassChangeError.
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
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * The cast to T is erased, so any Throwable leaves without being declared. The
     * RuntimeException return type lets callers write throw, and the method never actually
     * returns.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
