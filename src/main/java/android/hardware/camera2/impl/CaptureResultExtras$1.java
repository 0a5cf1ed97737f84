/*
 * Serves as the Parcelable.Creator for CaptureResultExtras. It rebuilds an instance from a Parcel
 * and creates arrays of a requested size. The constructor, createFromParcel, newArray and the
 * per-instance data setup each dispatch through a call site that Robolectric's
 * InvokeDynamicSupport bootstraps on first use. These call sites are cached in a shared static
 * array of nine cells and target the private $$robo$$ bodies through findSpecial handles. The
 * constructor sets the per-instance data before its own call site runs. Link failures are cached
 * and rethrown on later calls.
 */
package android.hardware.camera2.impl;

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
 * The annotation advises against mocking this creator in tests and suggests the real class, a
 * builder or a shadow instead.
 */
@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric "
    + "Builder for it.\n"
    + "3. If it cannot function on the JVM, "
    + "adding or enhancing a Robolectric Shadow for it")
public class CaptureResultExtras$1 implements Parcelable.Creator<CaptureResultExtras>, ShadowedObject {
  /**
   * Per-instance data from the "initializing" call site, assigned once by $$robo$init.
   */
  public transient Object __robo_data__;

  private void $$robo$$android_hardware_camera2_impl_CaptureResultExtras_1$__constructor__()      { }
  /**
   * Reads a CaptureResultExtras from the parcel through its two-argument constructor, passing null
   * as the second argument.
   */
  private final CaptureResultExtras $$robo$$android_hardware_camera2_impl_CaptureResultExtras_1$createFromParcel(Parcel in)      { return new CaptureResultExtras(in, null); }
  /**
   * Every slot of the new array is null. A negative size throws NegativeArraySizeException.
   */
  private final CaptureResultExtras[] $$robo$$android_hardware_camera2_impl_CaptureResultExtras_1$newArray(int size)      { return new CaptureResultExtras[size]; }
  private void __constructor__()      {
            $$robo$$android_hardware_camera2_impl_CaptureResultExtras_1$__constructor__();
        }
  /**
   * $$robo$init runs before site$0, so the data exists before the constructor call site is linked
   * and invoked.
   */
  CaptureResultExtras$1() {
        $$robo$init();
        site$0(this);
    }
  public CaptureResultExtras createFromParcel(final Parcel in) {
        // Dispatches through slot 3, whose target is the private createFromParcel body.
        return site$1(this, in);
    }
  public CaptureResultExtras[] newArray(final int size) {
        // Dispatches through slot 5, whose target is the private newArray body.
        return site$2(this, size);
    }
  protected void $$robo$init() {
        // The null check keeps the first data object if this method is called again.
        if (__robo_data__ == null) {
            __robo_data__ = site$3(this);
        }
  }
  public Object $$robo$getData() {
        return __robo_data__;
    }

  // Linkage and init support:

  private static final class Linkage$ {

    /**
     * Each cell holds either the linked value or the error that linking raised.
     */
    final Object value;
    final LinkageError error;

    Linkage$(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Nine slots: 0, 3, 5 and 7 hold call sites, and 1, 2, 4, 6 and 8 hold the handles used to
     * build them.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(9);

    static Linkage$ keep(final int cell,
        final Object value, final LinkageError error) {
      // Only the first stored entry survives a race, and every caller gets that stored entry back.
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A failed link stays failed, because each later get() throws the same error.
      if (error != null) throw error;
      return this.value;
    }

    /**
     * The result must be a CallSite whose target type equals args[2]. Errors pass through, and
     * other throwables become BootstrapMethodError.
     */
    static Object site(final MethodHandle bootstrap, final Object... args) {
      try {
        final Object made = bootstrap.invokeWithArguments(args);
        if (!(made instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) made).getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException();
        return made;
      } catch (final Error error) {
        throw error;
      } catch (final Throwable cause) {
        throw new BootstrapMethodError(cause);
      }
    }

    static Object constant(final MethodHandle bootstrap, final Object... args) {
      try {
        // Rejects a bootstrap whose first parameter is not a Lookup, then casts its result through
        // an identity handle for the class in args[2].
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0)
            != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (final Error error) {
        throw error;
      } catch (final Throwable cause) {
        throw new BootstrapMethodError(cause);
      }
    }

    /**
     * Maps a reflective exception to the matching LinkageError subtype, falling back to
     * IncompatibleClassChangeError. A cause that is already a LinkageError is returned as it is.
     */
    static LinkageError failure(final ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError)
        return (LinkageError) cause.getCause();
      LinkageError error =
          new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException)
        error = new IllegalAccessError(cause.getMessage());
      if (cause instanceof NoSuchMethodException)
        error = new NoSuchMethodError(cause.getMessage());
      if (cause instanceof NoSuchFieldException)
        error = new NoSuchFieldError(cause.getMessage());
      error.initCause(cause.getCause() == null
          ? cause : cause.getCause());
      return error;
    }

    /**
     * Rethrows any throwable without wrapping by casting it to an erased type variable.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable>
    RuntimeException pass(final Throwable e) throws T {
      throw (T) e;
    }

  }

  /**
   * Links slot 0 as "__constructor__" with the receiver-only type$1 and the handle$1 target, then
   * invokes it on the new instance.
   */
  private static void site$0(final CaptureResultExtras$1 self) {
    Linkage$ linkage = Linkage$.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(0, Linkage$.site(handle$0(),
            MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0), null);
      } catch (final LinkageError error) {
        linkage = Linkage$.keep(0, null, error);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(self);
    } catch (final Throwable t) { throw Linkage$.pass(t); }
  }

  /**
   * Looks up InvokeDynamicSupport.bootstrap once and shares it across the constructor,
   * createFromParcel and newArray call sites.
   */
  private static MethodHandle handle$0() {
    Linkage$ linkage = Linkage$.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(1, MethodHandles.lookup()
          .findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
      } catch (final ReflectiveOperationException cause) {
        linkage = Linkage$.keep(1, null, Linkage$.failure(cause));
      } catch (final LinkageError error) {
        linkage = Linkage$.keep(1, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType type$0() {
    return MethodType.methodType(
        CallSite.class, new Class<?>[]{MethodHandles.Lookup.class,
        String.class, MethodType.class, MethodHandle.class, int.class});
  }

  private static MethodType type$1() {
    return MethodType.methodType(void.class, new Class<?>[]{
        CaptureResultExtras$1.class});
  }

  /**
   * Binds the private empty constructor body. The receiver that findSpecial adds makes the type
   * (CaptureResultExtras$1)void.
   */
  private static MethodHandle handle$1() {
    Linkage$ linkage = Linkage$.cells.get(2);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(2, MethodHandles.lookup()
          .findSpecial(CaptureResultExtras$1.class, "$$robo$$android_hardware_camera2_impl_CaptureResultExtras_1$__constructor__", type$2(),
          CaptureResultExtras$1.class), null);
      } catch (final ReflectiveOperationException cause) {
        linkage = Linkage$.keep(2, null, Linkage$.failure(cause));
      } catch (final LinkageError error) {
        linkage = Linkage$.keep(2, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType type$2() {
    return MethodType.methodType(void.class, new Class<?>[]{
    });
  }

  private static CaptureResultExtras site$1(final CaptureResultExtras$1 self, final Parcel in) {
    Linkage$ linkage = Linkage$.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(3, Linkage$.site(handle$0(),
            MethodHandles.lookup(), "createFromParcel", type$3(), handle$2(), 0), null);
      } catch (final LinkageError error) {
        linkage = Linkage$.keep(3, null, error);
      }
    }
    try {
      // The cast fixes the invokeExact return type to CaptureResultExtras, as type$3 requires.
      return (CaptureResultExtras) ((CallSite) linkage.get()).getTarget().invokeExact(self, in);
    } catch (final Throwable t) { throw Linkage$.pass(t); }
  }

  private static MethodType type$3() {
    return MethodType.methodType(CaptureResultExtras.class, new Class<?>[]{
        CaptureResultExtras$1.class, Parcel.class});
  }

  /**
   * Binds the private createFromParcel body into slot 4; adding the receiver to type$4 yields
   * type$3.
   */
  private static MethodHandle handle$2() {
    Linkage$ linkage = Linkage$.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(4, MethodHandles.lookup()
          .findSpecial(CaptureResultExtras$1.class, "$$robo$$android_hardware_camera2_impl_CaptureResultExtras_1$createFromParcel", type$4(),
          CaptureResultExtras$1.class), null);
      } catch (final ReflectiveOperationException cause) {
        linkage = Linkage$.keep(4, null, Linkage$.failure(cause));
      } catch (final LinkageError error) {
        linkage = Linkage$.keep(4, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType type$4() {
    return MethodType.methodType(CaptureResultExtras.class, new Class<?>[]{
        Parcel.class});
  }

  private static CaptureResultExtras[] site$2(final CaptureResultExtras$1 self, final int size) {
    Linkage$ linkage = Linkage$.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(5, Linkage$.site(handle$0(),
            MethodHandles.lookup(), "newArray", type$5(), handle$3(), 0), null);
      } catch (final LinkageError error) {
        linkage = Linkage$.keep(5, null, error);
      }
    }
    try {
      // size stays a primitive int, because invokeExact would reject a boxed Integer against
      // type$5.
      return (CaptureResultExtras[]) ((CallSite) linkage.get()).getTarget().invokeExact(self, size);
    } catch (final Throwable t) { throw Linkage$.pass(t); }
  }

  private static MethodType type$5() {
    return MethodType.methodType(CaptureResultExtras[].class, new Class<?>[]{
        CaptureResultExtras$1.class, int.class});
  }

  /**
   * Binds the private newArray body into slot 6; adding the receiver to type$6 yields type$5.
   */
  private static MethodHandle handle$3() {
    Linkage$ linkage = Linkage$.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(6, MethodHandles.lookup()
          .findSpecial(CaptureResultExtras$1.class, "$$robo$$android_hardware_camera2_impl_CaptureResultExtras_1$newArray", type$6(),
          CaptureResultExtras$1.class), null);
      } catch (final ReflectiveOperationException cause) {
        linkage = Linkage$.keep(6, null, Linkage$.failure(cause));
      } catch (final LinkageError error) {
        linkage = Linkage$.keep(6, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType type$6() {
    return MethodType.methodType(CaptureResultExtras[].class, new Class<?>[]{
        int.class});
  }

  /**
   * Links slot 7 through bootstrapInit with lookup, name and type only. The returned object
   * becomes __robo_data__.
   */
  private static Object site$3(final CaptureResultExtras$1 self) {
    Linkage$ linkage = Linkage$.cells.get(7);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(7, Linkage$.site(handle$4(),
            MethodHandles.lookup(), "initializing", type$8()), null);
      } catch (final LinkageError error) {
        linkage = Linkage$.keep(7, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(self);
    } catch (final Throwable t) { throw Linkage$.pass(t); }
  }

  /**
   * Resolves InvokeDynamicSupport.bootstrapInit once into slot 8.
   */
  private static MethodHandle handle$4() {
    Linkage$ linkage = Linkage$.cells.get(8);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(8, MethodHandles.lookup()
          .findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$7()), null);
      } catch (final ReflectiveOperationException cause) {
        linkage = Linkage$.keep(8, null, Linkage$.failure(cause));
      } catch (final LinkageError error) {
        linkage = Linkage$.keep(8, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * Three-parameter shape matching the arguments passed in site$3.
   */
  private static MethodType type$7() {
    return MethodType.methodType(
        CallSite.class, new Class<?>[]{MethodHandles.Lookup.class,
        String.class, MethodType.class});
  }

  private static MethodType type$8() {
    return MethodType.methodType(Object.class, new Class<?>[]{
        CaptureResultExtras$1.class});
  }

}
