/*
 * Turns a Parcel into a RadioManager.BandConfig and allocates BandConfig arrays, but the public
 * methods never call their private bodies directly. Each call goes through a CallSite that
 * InvokeDynamicSupport supplies the first time it is needed. Construction first fills
 * __robo_data__ through the "initializing" site and then runs the "__constructor__" site. Every
 * resolved handle, call site or link failure is stored once in the static Linkage.cells array, so
 * all instances share the same nine entries. A failed link then fails again with the same error on
 * every later call.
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
 * Parcelable creator for {@link RadioManager.BandConfig}, instrumented so that calls are routed
 * through Robolectric's invokedynamic support.
 */
@DoNotMock("This class is final. Consider either:\n" +
      "1. Using the real class.\n" +
      "2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
      "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class RadioManager$BandConfig$1 implements Parcelable.Creator<RadioManager.BandConfig>, ShadowedObject{

  /**
   * Per-instance value returned by the init call site. It is transient, so Java serialization
   * skips it, and it stays null until $$robo$init stores a non-null result.
   */
  public transient java.lang.Object __robo_data__;

  private void $$robo$$android_hardware_radio_RadioManager_BandConfig_1$__constructor__() {
  }

  /**
   * Body reached through createFromParcelHandle. It passes null as the second BandConfig
   * constructor argument.
   */
  private final android.hardware.radio.RadioManager.BandConfig $$robo$$android_hardware_radio_RadioManager_BandConfig_1$createFromParcel(android.os.Parcel in)  {
    return new RadioManager.BandConfig(in, null);
  }

  /**
   * Body reached through newArrayHandle. A negative size makes the allocation throw
   * NegativeArraySizeException.
   */
  private final android.hardware.radio.RadioManager.BandConfig[] $$robo$$android_hardware_radio_RadioManager_BandConfig_1$newArray(int size)  {
    return new RadioManager.BandConfig[size];
  }

  private void __constructor__() {
    $$robo$$android_hardware_radio_RadioManager_BandConfig_1$__constructor__();
  }

  RadioManager$BandConfig$1() {
    // __robo_data__ is filled before the constructor call site runs, so it is already set when
    // that site is dispatched.
    $$robo$init();
    invokeConstructor(this);
  }

  /**
   * Delegates to invokeCreateFromParcel, which links slots 3 and 4 on first use. Exceptions from
   * the target come out unchanged, checked ones included, because Linkage.pass rethrows without
   * wrapping.
   */
  public RadioManager.BandConfig createFromParcel(Parcel in) {
    return invokeCreateFromParcel(this, in);
  }

  public RadioManager.BandConfig[] newArray(int size) {
    return invokeNewArray(this, size);
  }

  protected void $$robo$init() {
    // The guard makes repeated init calls harmless. If invokeInit returns null, the field stays
    // null and the next call invokes it again.
    if (__robo_data__ == null) {
      __robo_data__ = invokeInit(this);
    }
  }

  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Slot 0 holds the constructor CallSite. The bootstrap receives the lookup, the name
   * "__constructor__", the site type (BandConfig$1)void, the handle to the private empty body, and
   * 0 for its final int parameter.
   */
  private static void invokeConstructor(final RadioManager$BandConfig$1 shadowedObject) {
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
    // invokeExact needs the call's static type to equal the target type exactly. Linkage.site has
    // already checked the target against constructorSiteType, so this one-argument void call
    // matches.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(shadowedObject);
    } catch (final Throwable t) {
      // Written as a throw so the compiler sees the method end here; pass itself always throws.
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 1 caches the static InvokeDynamicSupport.bootstrap handle that the three member sites
   * share. A lookup failure is converted by Linkage.failure and cached, so every later caller
   * rethrows it.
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
        RadioManager$BandConfig$1.class);
  }

  /**
   * findSpecial with this class as the special caller gives a handle whose first parameter is the
   * receiver. This turns the ()void method type into (BandConfig$1)void, which lines up with
   * constructorSiteType.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
          MethodHandles.lookup().
              findSpecial(RadioManager$BandConfig$1.class,
                "$$robo$$android_hardware_radio_RadioManager_BandConfig_1$__constructor__",
                constructorType(),
                RadioManager$BandConfig$1.class),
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
   * Follows the invokeConstructor pattern on slots 3 and 4, with the receiver placed before the
   * Parcel in the site type. Only LinkageError is caught because Linkage.site rethrows Errors as
   * they are and wraps every other throwable in BootstrapMethodError, itself a LinkageError.
   */
  private static RadioManager.BandConfig invokeCreateFromParcel(final RadioManager$BandConfig$1 shadowedObject, final Parcel in) {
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
      // The cast fixes invokeExact's call descriptor to return BandConfig. Without it the
      // descriptor would return Object and the exact type check would throw.
      return (RadioManager.BandConfig) ((CallSite) linked.get()).getTarget().invokeExact(shadowedObject, in);
    } catch (final Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType createFromParcelSiteType() {
    return MethodType.methodType(RadioManager.BandConfig.class,
        RadioManager$BandConfig$1.class,
        Parcel.class);
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
          MethodHandles.lookup().
              findSpecial(RadioManager$BandConfig$1.class,
                "$$robo$$android_hardware_radio_RadioManager_BandConfig_1$createFromParcel",
                createFromParcelType(),
                RadioManager$BandConfig$1.class),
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
    return MethodType.methodType(RadioManager.BandConfig.class,
        Parcel.class);
  }

  /**
   * Links slots 5 and 6 the same way. The int size is passed as a primitive, matching the int in
   * newArraySiteType exactly with no boxing.
   */
  private static RadioManager.BandConfig[] invokeNewArray(final RadioManager$BandConfig$1 shadowedObject, final int size) {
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
      return (RadioManager.BandConfig[]) ((CallSite) linked.get()).getTarget().invokeExact(shadowedObject, size);
    } catch (final Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType newArraySiteType() {
    return MethodType.methodType(RadioManager.BandConfig[].class,
        RadioManager$BandConfig$1.class,
        int.class);
  }

  private static MethodHandle newArrayHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
          MethodHandles.lookup().
              findSpecial(RadioManager$BandConfig$1.class,
                "$$robo$$android_hardware_radio_RadioManager_BandConfig_1$newArray",
                newArrayType(),
                RadioManager$BandConfig$1.class),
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
    return MethodType.methodType(RadioManager.BandConfig[].class,
        int.class);
  }

  /**
   * Slot 7 holds the init site, bootstrapped through bootstrapInit with only the lookup, the name
   * "initializing" and the type (BandConfig$1)Object; no target handle is passed.
   */
  private static java.lang.Object invokeInit(final RadioManager$BandConfig$1 shadowedObject) {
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
   * Slot 8. Its three-parameter type from bootstrapInitType must agree with the three arguments
   * invokeInit passes, or invokeWithArguments inside Linkage.site fails.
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
        RadioManager$BandConfig$1.class);
  }

  // Linker support: caches resolutions and defers link errors until usage.
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static final class Linkage {

    // Nine slots, 0 to 8, one for each entry linked above. The array is static in this nested
    // class, so every instance of the enclosing creator shares it.
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(9);

    final Object value;
    final LinkageError error;

    Linkage(final Object value, final LinkageError failure) {
      this.value = value;
      this.error = failure;
    }

    // compareAndSet only fills an empty slot. When two threads link the same entry at once, the
    // first stored Linkage wins and both return it; the other thread's freshly computed value or
    // error is dropped.
    static Linkage keep(final int slot, final Object value, final LinkageError failure) {
      cells.compareAndSet(slot, null, new Linkage(value, failure));
      return cells.get(slot);
    }

    // A Linkage holds either a value or an error. A cached error is thrown on every access, so a
    // failed link is never retried.
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    // arguments[0] is the lookup, [1] the name and [2] the expected MethodType. The result must be
    // a CallSite whose target type equals that MethodType, for example
    // (BandConfig$1,Parcel)BandConfig for createFromParcel. Otherwise the ClassCastException or
    // WrongMethodTypeException, not being an Error, is rewrapped as BootstrapMethodError.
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

    // Maps a reflective lookup failure onto the matching LinkageError. A LinkageError cause is
    // returned as is; otherwise IllegalAccessException becomes IllegalAccessError,
    // NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
    // NoSuchFieldError, and anything else becomes IncompatibleClassChangeError. For example, a
    // NoSuchMethodException with no cause yields a NoSuchMethodError whose cause is that
    // exception.
    static LinkageError failure(final ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
      LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
      if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
      if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
      error.initCause(cause.getCause() == null ? cause : cause.getCause());
      return error;
    }

    // The unchecked cast to T lets any Throwable, checked or not, leave a method that declares no
    // checked exceptions. The RuntimeException return type exists only for callers' throw
    // statements and is never produced.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
      throw (T) t;
    }
  }

}
