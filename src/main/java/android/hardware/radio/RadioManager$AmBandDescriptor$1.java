/*
 * Provides the Parcelable.Creator for RadioManager.AmBandDescriptor: createFromParcel reads a
 * descriptor from a Parcel, and newArray allocates a typed array. Neither public method runs its
 * body directly; each forwards to a static call* helper that invokes the target of a CallSite
 * obtained once from InvokeDynamicSupport.bootstrap, given a findSpecial handle to the private
 * $$robo$$ body. The constructor runs $$robo$init, backed by bootstrapInit, before invoking its
 * own call site. Resolved handles, sites and link failures are all stored per class in
 * Linkage.cells, so resolution happens once and a failure is rethrown unchanged on each later
 * call.
 */
package android.hardware.radio;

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

@DoNotMock("This class is final. Consider either:\n" +
        "1. Using the real class.\n" +
        "2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
        "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class RadioManager$AmBandDescriptor$1 implements Parcelable.Creator<RadioManager.AmBandDescriptor>, ShadowedObject {
  /**
   * Empty body, invoked only via constructorHandle and the cell 0 call site, or via
   * __constructor__.
   */
  private void $$robo$$android_hardware_radio_RadioManager_AmBandDescriptor_1$__constructor__() {}

  /**
   * The null check makes this a one-time fill as long as callInit returns non-null; a null result
   * would be fetched again on a later call.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = callInit(this);
    }
  }

  /**
   * Transient, so Java serialization skips it; it is filled during construction by $$robo$init.
   */
  public transient Object __robo_data__;

  public Object $$robo$getData() {
    return __robo_data__;
  }

  private final RadioManager.AmBandDescriptor $$robo$$android_hardware_radio_RadioManager_AmBandDescriptor_1$createFromParcel(
      Parcel in) {
    // Target of createFromParcelHandle; the parcel is handed to the AmBandDescriptor constructor
    // with null as its second argument.
    return new RadioManager.AmBandDescriptor(in, null);
  }

  /**
   * Goes through callCreateFromParcel, so the result is whatever the cell 3 site's target returns.
   */
  @Override
  public RadioManager.AmBandDescriptor createFromParcel(Parcel parcel) {
    return callCreateFromParcel(this, parcel);
  }

  private final RadioManager.AmBandDescriptor[] $$robo$$android_hardware_radio_RadioManager_AmBandDescriptor_1$newArray(
      int size) {
    // A negative size throws NegativeArraySizeException here, while size 0 yields an empty array.
    return new RadioManager.AmBandDescriptor[size];
  }

  /**
   * Example, newArray(2): callNewArray resolves cell 5 on first use, then invokes the target with
   * (this, 2), giving a length-2 array of nulls.
   */
  @Override
  public RadioManager.AmBandDescriptor[] newArray(int size) {
    return callNewArray(this, size);
  }

  private void __constructor__() {
    $$robo$$android_hardware_radio_RadioManager_AmBandDescriptor_1$__constructor__();
  }

  /**
   * The init call comes before callConstructor so that __robo_data__ is set before the constructor
   * site's target runs.
   */
  RadioManager$AmBandDescriptor$1() {
    $$robo$init();
    callConstructor(this);
  }


  /**
   * Per-class cache of nine lazily filled slots. Call sites live in slots 0, 3, 5 and 7, bootstrap
   * handles in 1 and 8, and private-body handles in 2, 4 and 6.
   */
  private static final class Linkage {

    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    final Object value;

    /**
     * Non-null means the slot's link failed; get rethrows this same object each time rather than
     * retrying.
     */
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only the first compareAndSet into an empty slot wins. Every caller then reads the slot back,
     * so threads that raced all use the stored entry, not their own.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }


    /**
     * The arguments mirror the bootstrap's parameters, so arguments[2] is the required MethodType.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // The call helpers use invokeExact, so a target of any other type would fail there; it is
        // rejected here instead.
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

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        // Requires at least two parameters with Lookup first, otherwise it fails before invoking
        // the bootstrap.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // arguments[2] is read as a Class, and the identity handle of that class converts or casts
        // the bootstrap result to it.
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * The unchecked cast to T is erased, so checked exceptions from invokeExact reach callers
     * undeclared; the return type just lets callers write throw.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }

    /**
     * Turns a reflective lookup failure into a LinkageError. Example: an IllegalAccessException
     * without a cause yields an IllegalAccessError with its message and with it as the cause.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      // A cause that is already a LinkageError is returned unwrapped.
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
      // The cause is the underlying cause when there is one, otherwise the reflective exception
      // itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }
  }

  /**
   * Cell 0 is built from the bootstrap handle, the name __constructor__, the site type
   * (RadioManager$AmBandDescriptor$1)void, the constructor handle and 0.
   */
  private static void callConstructor(RadioManager$AmBandDescriptor$1 target) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                0,
                Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), constructorHandle(), 0),
                null);
      } catch (LinkageError error) {
        // LinkageErrors from bootstrapHandle or constructorHandle also land here, so they are
        // cached in cell 0 as well.
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(target);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Shared by the site helpers for cells 0, 3 and 5, so it is looked up once.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                1,
                MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Five parameters, in the same order as the values passed to site.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorSiteType() {
    Class<?>[] parameters = new Class<?>[] {RadioManager$AmBandDescriptor$1.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * findSpecial with this class as the special caller targets the private body exactly, with no
   * override lookup.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                2,
                MethodHandles.lookup().findSpecial(RadioManager$AmBandDescriptor$1.class, "$$robo$$android_hardware_radio_RadioManager_AmBandDescriptor_1$__constructor__", constructorType(), RadioManager$AmBandDescriptor$1.class),
                null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorType() {
    Class<?>[] parameters = new Class<?>[] {};
    return MethodType.methodType(void.class, parameters);
  }


  /**
   * Same scheme as callConstructor, using cells 3 and 4.
   */
  private static RadioManager.AmBandDescriptor callCreateFromParcel(
      RadioManager$AmBandDescriptor$1 target, Parcel parcel) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                3,
                Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      // The static argument and return types must be exactly (RadioManager$AmBandDescriptor$1,
      // Parcel)AmBandDescriptor for invokeExact to succeed.
      return (RadioManager.AmBandDescriptor) ((CallSite) linked.get()).getTarget().invokeExact(target, parcel);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType createFromParcelSiteType() {
    Class<?>[] parameters = new Class<?>[] {RadioManager$AmBandDescriptor$1.class, Parcel.class};
    return MethodType.methodType(RadioManager.AmBandDescriptor.class, parameters);
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                4,
                MethodHandles.lookup().findSpecial(RadioManager$AmBandDescriptor$1.class, "$$robo$$android_hardware_radio_RadioManager_AmBandDescriptor_1$createFromParcel", createFromParcelType(), RadioManager$AmBandDescriptor$1.class),
                null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType createFromParcelType() {
    Class<?>[] parameters = new Class<?>[] {Parcel.class};
    return MethodType.methodType(RadioManager.AmBandDescriptor.class, parameters);
  }


  /**
   * Same scheme on cells 5 and 6; size reaches the target unchanged.
   */
  private static RadioManager.AmBandDescriptor[] callNewArray(RadioManager$AmBandDescriptor$1 target, int size) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                5,
                Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      // The cast fixes the invokeExact return type to AmBandDescriptor[], matching
      // newArraySiteType.
      return (RadioManager.AmBandDescriptor[]) ((CallSite) linked.get()).getTarget().invokeExact(target, size);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType newArraySiteType() {
    Class<?>[] parameters = new Class<?>[] {RadioManager$AmBandDescriptor$1.class, int.class};
    return MethodType.methodType(RadioManager.AmBandDescriptor[].class, parameters);
  }

  private static MethodHandle newArrayHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                6,
                MethodHandles.lookup().findSpecial(RadioManager$AmBandDescriptor$1.class, "$$robo$$android_hardware_radio_RadioManager_AmBandDescriptor_1$newArray", newArrayType(), RadioManager$AmBandDescriptor$1.class),
                null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType newArrayType() {
    Class<?>[] parameters = new Class<?>[] {int.class};
    return MethodType.methodType(RadioManager.AmBandDescriptor[].class, parameters);
  }



  /**
   * Cell 7 uses bootstrapInit with just lookup, name and type, so no target handle is passed.
   */
  private static Object callInit(RadioManager$AmBandDescriptor$1 target) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                7,
                Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try {
      // The (Object) cast keeps the exact type (RadioManager$AmBandDescriptor$1)Object that the
      // site was checked against.
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(target);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                8,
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

  /**
   * Three parameters, matching what callInit passes to site.
   */
  private static MethodType bootstrapInitType() {
    Class<?>[] parameters = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initSiteType() {
    Class<?>[] parameters = new Class<?>[] {RadioManager$AmBandDescriptor$1.class};
    return MethodType.methodType(Object.class, parameters);
  }
}
