/*
 * Reads a RadioManager.BandDescriptor from a Parcel and allocates BandDescriptor arrays by sending
 * each public call through a lazily bootstrapped CallSite from InvokeDynamicSupport. The CallSite
 * targets a private body. On construction, the "initializing" site supplies __robo_data__, and
 * after that the "__constructor__" site is invoked. The nested Linkage class caches, in nine
 * static slots, each bootstrap handle, target handle and call site, or the LinkageError raised
 * while resolving it. Instances therefore share one resolution per entry, and a failure is
 * rethrown unchanged on each later use.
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

/**
 * Parcelable creator for {@link RadioManager.BandDescriptor}, instrumented so that calls are
 * routed through Robolectric's invokedynamic support.
 */
@DoNotMock("This class is final. Consider either:\n" +
      "1. Using the real class.\n" +
      "2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
      "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class RadioManager$BandDescriptor$1 implements Parcelable.Creator<RadioManager.BandDescriptor>, ShadowedObject{

  /**
   * Holds the object produced by the init call site. It is transient, so it is left out of Java
   * serialization, and it remains null until $$robo$init stores a non-null result.
   */
  public transient java.lang.Object __robo_data__;

  private void $$robo$$android_hardware_radio_RadioManager_BandDescriptor_1$__constructor__() {
  }

  /**
   * Body reached through createFromParcelHandle. It builds the descriptor with null as the second
   * constructor argument.
   */
  private final android.hardware.radio.RadioManager.BandDescriptor $$robo$$android_hardware_radio_RadioManager_BandDescriptor_1$createFromParcel(android.os.Parcel in)  {
    return new RadioManager.BandDescriptor(in, null);
  }

  /**
   * Body behind newArray. A negative size fails with NegativeArraySizeException when the array is
   * allocated.
   */
  private final android.hardware.radio.RadioManager.BandDescriptor[] $$robo$$android_hardware_radio_RadioManager_BandDescriptor_1$newArray(int size)  {
    return new RadioManager.BandDescriptor[size];
  }

  private void __constructor__() {
    $$robo$$android_hardware_radio_RadioManager_BandDescriptor_1$__constructor__();
  }

  RadioManager$BandDescriptor$1() {
    // Init comes first, so __robo_data__ is already populated when the constructor call site is
    // dispatched.
    $$robo$init();
    invokeConstructor(this);
  }

  /**
   * Goes through invokeCreateFromParcel, which resolves slots 3 and 4 the first time. Whatever the
   * target throws propagates as is, because Linkage.pass does not wrap it.
   */
  public RadioManager.BandDescriptor createFromParcel(Parcel in) {
    return invokeCreateFromParcel(this, in);
  }

  public RadioManager.BandDescriptor[] newArray(int size) {
    return invokeNewArray(this, size);
  }

  protected void $$robo$init() {
    // Runs invokeInit only while the field is null. A null result therefore leaves it null, and
    // the next call tries again.
    if (__robo_data__ == null) {
      __robo_data__ = invokeInit(this);
    }
  }

  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Slot 0 caches the constructor CallSite. bootstrap gets the lookup, the name "__constructor__",
   * the site type (BandDescriptor$1)void, the handle to the empty private body, and 0 for its
   * trailing int parameter.
   */
  private static void invokeConstructor(final RadioManager$BandDescriptor$1 shadowedObject) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
          Linkage.site(bootstrapHandle(),
            MethodHandles.lookup(),
            "__constructor__",
            constructorSiteType(),
            constructorHandle(),
            0),
          /* LINK-TIME ERROR */ null);
      } catch (final LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    // Linkage.get rethrows a cached link error here. Otherwise the CallSite target has already
    // been checked to have exactly constructorSiteType, which this invokeExact call requires.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(shadowedObject);
    } catch (final Throwable t) {
      // The throw keyword tells the compiler control ends here; pass never returns normally.
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 1 stores the handle to InvokeDynamicSupport.bootstrap, reused by the constructor,
   * createFromParcel and newArray sites. A ReflectiveOperationException from findStatic is turned
   * into a LinkageError by Linkage.failure and cached.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
          MethodHandles.lookup().
              findStatic(InvokeDynamicSupport.class,
                "bootstrap",
                bootstrapType()),
          /* LINK-TIME ERROR */ null);
      } catch (final ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (final LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class,
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class,
        MethodHandle.class,
        int.class);
  }

  private static MethodType constructorSiteType() {
    return MethodType.methodType(void.class,
        RadioManager$BandDescriptor$1.class);
  }

  /**
   * With this class as the special caller, findSpecial adds the receiver as the first parameter,
   * so ()void becomes (BandDescriptor$1)void and matches the site type passed to bootstrap.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
          MethodHandles.lookup().
              findSpecial(RadioManager$BandDescriptor$1.class,
                "$$robo$$android_hardware_radio_RadioManager_BandDescriptor_1$__constructor__",
                constructorType(),
                RadioManager$BandDescriptor$1.class),
          /* LINK-TIME ERROR */ null);
      } catch (final ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (final LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorType() {
    return MethodType.methodType(void.class);
  }

  /**
   * Resolves slot 3, and slot 4 through createFromParcelHandle, on first call. Only LinkageError
   * needs catching, because Linkage.site rethrows Errors unchanged and wraps other throwables in
   * BootstrapMethodError, a LinkageError subtype.
   */
  private static RadioManager.BandDescriptor invokeCreateFromParcel(final RadioManager$BandDescriptor$1 shadowedObject, final Parcel in) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
          Linkage.site(bootstrapHandle(),
            MethodHandles.lookup(),
            "createFromParcel",
            createFromParcelSiteType(),
            createFromParcelHandle(),
            0),
          /* LINK-TIME ERROR */ null);
      } catch (final LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      // The cast sets the return type of the invokeExact descriptor to BandDescriptor. If it were
      // left out, the descriptor would return Object, the types would not match exactly, and the
      // call would throw WrongMethodTypeException.
      return (RadioManager.BandDescriptor) ((CallSite) linked.get()).getTarget().invokeExact(shadowedObject, in);
    } catch (final Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType createFromParcelSiteType() {
    return MethodType.methodType(RadioManager.BandDescriptor.class,
        RadioManager$BandDescriptor$1.class,
        Parcel.class);
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
          MethodHandles.lookup().
              findSpecial(RadioManager$BandDescriptor$1.class,
                "$$robo$$android_hardware_radio_RadioManager_BandDescriptor_1$createFromParcel",
                createFromParcelType(),
                RadioManager$BandDescriptor$1.class),
          /* LINK-TIME ERROR */ null);
      } catch (final ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (final LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType createFromParcelType() {
    return MethodType.methodType(RadioManager.BandDescriptor.class,
        Parcel.class);
  }

  /**
   * Resolves slots 5 and 6 on first use. size stays a primitive int, matching the int parameter of
   * newArraySiteType with no boxing.
   */
  private static RadioManager.BandDescriptor[] invokeNewArray(final RadioManager$BandDescriptor$1 shadowedObject, final int size) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5,
          Linkage.site(bootstrapHandle(),
            MethodHandles.lookup(),
            "newArray",
            newArraySiteType(),
            newArrayHandle(),
            0),
          /* LINK-TIME ERROR */ null);
      } catch (final LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      // The cast to BandDescriptor[] makes the invokeExact descriptor equal newArraySiteType,
      // (BandDescriptor$1,int)BandDescriptor[].
      return (RadioManager.BandDescriptor[]) ((CallSite) linked.get()).getTarget().invokeExact(shadowedObject, size);
    } catch (final Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType newArraySiteType() {
    return MethodType.methodType(RadioManager.BandDescriptor[].class,
        RadioManager$BandDescriptor$1.class,
        int.class);
  }

  private static MethodHandle newArrayHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
          MethodHandles.lookup().
              findSpecial(RadioManager$BandDescriptor$1.class,
                "$$robo$$android_hardware_radio_RadioManager_BandDescriptor_1$newArray",
                newArrayType(),
                RadioManager$BandDescriptor$1.class),
          /* LINK-TIME ERROR */ null);
      } catch (final ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (final LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType newArrayType() {
    return MethodType.methodType(RadioManager.BandDescriptor[].class,
        int.class);
  }

  /**
   * Slot 7 caches the init site. bootstrapInit is given only the lookup, the name "initializing"
   * and the type (BandDescriptor$1)Object, with no target handle or int argument.
   */
  private static java.lang.Object invokeInit(final RadioManager$BandDescriptor$1 shadowedObject) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7,
          Linkage.site(bootstrapInitHandle(),
            MethodHandles.lookup(),
            "initializing",
            initSiteType()),
          /* LINK-TIME ERROR */ null);
      } catch (final LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try {
      return (java.lang.Object) ((CallSite) linked.get()).getTarget().invokeExact(shadowedObject);
    } catch (final Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 8 stores the bootstrapInit handle. Its three parameters from bootstrapInitType must match
   * the three arguments supplied in invokeInit, or Linkage.site fails when it invokes it.
   */
  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8,
          MethodHandles.lookup().
              findStatic(InvokeDynamicSupport.class,
                "bootstrapInit",
                bootstrapInitType()),
          /* LINK-TIME ERROR */ null);
      } catch (final ReflectiveOperationException error) {
        linked = Linkage.keep(8, null, Linkage.failure(error));
      } catch (final LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    return MethodType.methodType(CallSite.class,
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class);
  }

  private static MethodType initSiteType() {
    return MethodType.methodType(java.lang.Object.class,
        RadioManager$BandDescriptor$1.class);
  }

  // Linker support: caches resolutions and defers link errors until usage.
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static final class Linkage {

    // Slots 0 to 8, one for each lazily resolved entry above. The array is static, so a resolution
    // or a failure is shared across all instances of the enclosing class.
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(9);

    final Object value;
    final LinkageError error;

    Linkage(final Object value, final LinkageError failure) {
      this.value = value;
      this.error = failure;
    }

    // Only an empty slot is filled, so under a race the first Linkage stored is the one every
    // thread gets back, even if this call computed a different value or error.
    static Linkage keep(final int slot, final Object value, final LinkageError failure) {
      cells.compareAndSet(slot, null, new Linkage(value, failure));
      return cells.get(slot);
    }

    // A cached error is rethrown on every access, so a link that failed once keeps failing without
    // re-resolving.
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    // Expects arguments[0] to be the lookup, [1] the name and [2] the expected MethodType. The
    // bootstrap result must be a CallSite whose target type equals arguments[2], for instance
    // (BandDescriptor$1,int)BandDescriptor[] for newArray. Any non-Error thrown on the way,
    // including the ClassCastException and WrongMethodTypeException raised here, is wrapped in
    // BootstrapMethodError.
    static Object site(final MethodHandle bootstrap, final Object... arguments) {
      try {
        final Object result = bootstrap.invokeWithArguments(arguments);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (final Error error) {
        throw error;
      } catch (final Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(final MethodHandle bootstrap, final Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (final Error error) {
        throw error;
      } catch (final Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    // Picks a LinkageError matching the reflective failure. It returns a LinkageError cause
    // directly, and otherwise maps IllegalAccessException, NoSuchMethodException and
    // NoSuchFieldException to IllegalAccessError, NoSuchMethodError and NoSuchFieldError, with
    // IncompatibleClassChangeError as the default. The new error's cause is the underlying cause
    // when present, else the exception itself. For example, an IllegalAccessException with no
    // cause becomes an IllegalAccessError caused by that exception.
    static LinkageError failure(final ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
      LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
      if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
      if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
      error.initCause(cause.getCause() == null ? cause : cause.getCause());
      return error;
    }

    // Rethrows t through an unchecked cast to T, so checked exceptions escape without being
    // declared. The RuntimeException return type only serves callers' throw statements and is
    // never actually returned.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
      throw (T) t;
    }
  }

}
