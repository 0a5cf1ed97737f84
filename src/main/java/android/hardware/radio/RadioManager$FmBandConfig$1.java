/*
 * Supplies the Parcelable.Creator for RadioManager.FmBandConfig, but every public entry point goes
 * through a call site linked by Robolectric's InvokeDynamicSupport instead of running its body
 * directly. The constructor first fills __robo_data__ through callInitializing and then runs
 * callConstructor. createFromParcel and newArray hand off to callCreateFromParcel and
 * callNewArray, whose call sites are given handles to the private $$robo$$ bodies that hold the
 * work. Each call site and method handle is built on first use and cached in its own slot of
 * Linkage.cells, which all instances share, so a failed lookup or bootstrap is stored and rethrown
 * on every later use of that slot.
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

@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for"
        + " it")
public class RadioManager$FmBandConfig$1
    implements Parcelable.Creator<RadioManager.FmBandConfig>, ShadowedObject {
  /**
   * Holds the per-instance object returned by callInitializing; it is set by $$robo$init and read
   * back through $$robo$getData. Being transient, it is left out of Java serialization.
   */
  public transient Object __robo_data__;

  /**
   * Target of the constructor call site; its body is empty, so constructing this creator does
   * nothing beyond filling __robo_data__.
   */
  private void $$robo$$android_hardware_radio_RadioManager_FmBandConfig_1$__constructor__() {}

  /**
   * Body that the createFromParcel call site is bound to: it builds an FmBandConfig from the
   * parcel and passes null as the second constructor argument.
   */
  private final RadioManager.FmBandConfig $$robo$$android_hardware_radio_RadioManager_FmBandConfig_1$createFromParcel(
      Parcel in) {

    return new RadioManager.FmBandConfig(in, null);
  }

  /**
   * Returns an array of the given length with every element null; a negative size throws
   * NegativeArraySizeException.
   */
  private final RadioManager.FmBandConfig[] $$robo$$android_hardware_radio_RadioManager_FmBandConfig_1$newArray(
      int size) {

    return new RadioManager.FmBandConfig[size];
  }

  private void __constructor__() {
    $$robo$$android_hardware_radio_RadioManager_FmBandConfig_1$__constructor__();
  }

  /**
   * __robo_data__ is filled before the constructor call site is dispatched, so it is already set
   * when that site's target runs.
   */
  RadioManager$FmBandConfig$1() {
    $$robo$init();

    RadioManager$FmBandConfig$1.callConstructor(this);
  }

  /**
   * Dispatches through the call site in slot 3; the result is whatever the target bound by the
   * bootstrap returns.
   */
  @Override
  public RadioManager.FmBandConfig createFromParcel(Parcel parcel) {
    return RadioManager$FmBandConfig$1.callCreateFromParcel(this, parcel);
  }

  @Override
  public RadioManager.FmBandConfig[] newArray(int size) {
    return RadioManager$FmBandConfig$1.callNewArray(this, size);
  }

  /**
   * The null check stops the data from being created twice; if callInitializing returns null, the
   * next call tries again.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = RadioManager$FmBandConfig$1.callInitializing(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * On first use, links slot 0: asks the bootstrap for a call site named __constructor__ of type
   * (RadioManager$FmBandConfig$1)void, passing the handle to the empty body and 0 as the extra
   * arguments. A LinkageError raised while linking is cached in the slot, so later constructions
   * fail with the same error and no retry.
   */
  private static void callConstructor(RadioManager$FmBandConfig$1 inst) {
    Linkage _linkage = Linkage.cells.get(0);
    if (_linkage == null) {
      try {
        _linkage =
            Linkage.keep(
                0,
                Linkage.link(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "__constructor__",
                    RadioManager$FmBandConfig$1.constructorSiteType(),
                    RadioManager$FmBandConfig$1.constructorHandle(),
                    0),
                null);
      } catch (LinkageError _e) {
        _linkage = Linkage.keep(0, null, _e);
      }
    }
    try {
      final CallSite callSite = (CallSite) _linkage.get();
      final MethodHandle target = callSite.getTarget();
      target.invokeExact(inst);
    } catch (Throwable _t) {
      // Linkage.pass rethrows whatever the target threw, unchanged, so checked throwables leave
      // without being wrapped.
      throw Linkage.pass(_t);
    }
  }

  /**
   * Resolves InvokeDynamicSupport.bootstrap once and caches it in slot 1; Linkage.failure turns a
   * reflective lookup failure into the matching LinkageError, which is cached too.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage _linkage = Linkage.cells.get(1);
    if (_linkage == null) {
      try {
        _linkage =
            Linkage.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(
                        InvokeDynamicSupport.class,
                        "bootstrap",
                        RadioManager$FmBandConfig$1.bootstrapType()),
                null);
      } catch (ReflectiveOperationException _e) {
        _linkage = Linkage.keep(1, null, Linkage.failure(_e));
      } catch (LinkageError _e) {
        _linkage = Linkage.keep(1, null, _e);
      }
    }
    return (MethodHandle) _linkage.get();
  }

  /**
   * Builds (Lookup, String, MethodType, MethodHandle, int)CallSite, which matches the five
   * arguments Linkage.link passes for slots 0, 3 and 5.
   */
  private static MethodType bootstrapType() {
    Class<?>[] types =
        new Class<?>[] {
          MethodHandles.Lookup.class,
          java.lang.String.class,
          java.lang.invoke.MethodType.class,
          java.lang.invoke.MethodHandle.class,
          int.class
        };
    return MethodType.methodType(CallSite.class, types);
  }

  private static MethodType constructorSiteType() {
    Class<?>[] types = new Class<?>[] {RadioManager$FmBandConfig$1.class};
    return MethodType.methodType(void.class, types);
  }

  /**
   * findSpecial, with this class as the caller, gives a handle that calls the private body without
   * virtual dispatch; the handle is cached in slot 2.
   */
  private static MethodHandle constructorHandle() {
    Linkage _linkage = Linkage.cells.get(2);
    if (_linkage == null) {
      try {
        _linkage =
            Linkage.keep(
                2,
                MethodHandles.lookup()
                    .findSpecial(
                        RadioManager$FmBandConfig$1.class,
                        "$$robo$$android_hardware_radio_RadioManager_FmBandConfig_1$__constructor__",
                        RadioManager$FmBandConfig$1.constructorImplType(),
                        RadioManager$FmBandConfig$1.class),
                null);
      } catch (ReflectiveOperationException _e) {
        _linkage = Linkage.keep(2, null, Linkage.failure(_e));
      } catch (LinkageError _e) {
        _linkage = Linkage.keep(2, null, _e);
      }
    }
    return (MethodHandle) _linkage.get();
  }

  private static MethodType constructorImplType() {
    Class<?>[] types = new Class<?>[] {};
    return MethodType.methodType(void.class, types);
  }

  /**
   * Follows the same pattern as callConstructor, using slot 3. The site type (creator,
   * Parcel)FmBandConfig must equal the target's type, or Linkage.link throws
   * WrongMethodTypeException, wrapped in BootstrapMethodError and then cached.
   */
  private static RadioManager.FmBandConfig callCreateFromParcel(
      RadioManager$FmBandConfig$1 inst, Parcel parcel) {
    Linkage _linkage = Linkage.cells.get(3);
    if (_linkage == null) {
      try {
        _linkage =
            Linkage.keep(
                3,
                Linkage.link(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "createFromParcel",
                    RadioManager$FmBandConfig$1.createFromParcelSiteType(),
                    RadioManager$FmBandConfig$1.createFromParcelHandle(),
                    0),
                null);
      } catch (LinkageError _e) {
        _linkage = Linkage.keep(3, null, _e);
      }
    }
    try {
      final CallSite callSite = (CallSite) _linkage.get();
      final MethodHandle target = callSite.getTarget();
      // invokeExact needs the static argument and return types to match the site type exactly,
      // which is why the result is cast.
      return (RadioManager.FmBandConfig) target.invokeExact(inst, parcel);
    } catch (Throwable _t) {
      throw Linkage.pass(_t);
    }
  }

  private static MethodType createFromParcelSiteType() {
    Class<?>[] types =
        new Class<?>[] {RadioManager$FmBandConfig$1.class, android.os.Parcel.class};
    return MethodType.methodType(RadioManager.FmBandConfig.class, types);
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage _linkage = Linkage.cells.get(4);
    if (_linkage == null) {
      try {
        _linkage =
            Linkage.keep(
                4,
                MethodHandles.lookup()
                    .findSpecial(
                        RadioManager$FmBandConfig$1.class,
                        "$$robo$$android_hardware_radio_RadioManager_FmBandConfig_1$createFromParcel",
                        RadioManager$FmBandConfig$1.createFromParcelImplType(),
                        RadioManager$FmBandConfig$1.class),
                null);
      } catch (ReflectiveOperationException _e) {
        _linkage = Linkage.keep(4, null, Linkage.failure(_e));
      } catch (LinkageError _e) {
        _linkage = Linkage.keep(4, null, _e);
      }
    }
    return (MethodHandle) _linkage.get();
  }

  /**
   * Lists only Parcel because findSpecial adds the receiver. That gives (creator,
   * Parcel)FmBandConfig, the same as createFromParcelSiteType.
   */
  private static MethodType createFromParcelImplType() {
    Class<?>[] types = new Class<?>[] {Parcel.class};
    return MethodType.methodType(RadioManager.FmBandConfig.class, types);
  }

  /**
   * Lazy linking for newArray, using slot 5. When the site targets the private body, newArray(4)
   * yields an array of four nulls.
   */
  private static RadioManager.FmBandConfig[] callNewArray(
      RadioManager$FmBandConfig$1 inst, int size) {
    Linkage _linkage = Linkage.cells.get(5);
    if (_linkage == null) {
      try {
        _linkage =
            Linkage.keep(
                5,
                Linkage.link(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "newArray",
                    RadioManager$FmBandConfig$1.newArraySiteType(),
                    RadioManager$FmBandConfig$1.newArrayHandle(),
                    0),
                null);
      } catch (LinkageError _e) {
        _linkage = Linkage.keep(5, null, _e);
      }
    }
    try {
      final CallSite callSite = (CallSite) _linkage.get();
      final MethodHandle target = callSite.getTarget();
      return (RadioManager.FmBandConfig[]) target.invokeExact(inst, size);
    } catch (Throwable _t) {
      throw Linkage.pass(_t);
    }
  }

  private static MethodType newArraySiteType() {
    Class<?>[] types =
        new Class<?>[] {
          RadioManager$FmBandConfig$1.class,
          int.class
        };
    return MethodType.methodType(RadioManager.FmBandConfig[].class, types);
  }

  private static MethodHandle newArrayHandle() {
    Linkage _linkage = Linkage.cells.get(6);
    if (_linkage == null) {
      try {
        _linkage =
            Linkage.keep(
                6,
                MethodHandles.lookup()
                    .findSpecial(
                        RadioManager$FmBandConfig$1.class,
                        "$$robo$$android_hardware_radio_RadioManager_FmBandConfig_1$newArray",
                        RadioManager$FmBandConfig$1.newArrayImplType(),
                        RadioManager$FmBandConfig$1.class),
                null);
      } catch (ReflectiveOperationException _e) {
        _linkage = Linkage.keep(6, null, Linkage.failure(_e));
      } catch (LinkageError _e) {
        _linkage = Linkage.keep(6, null, _e);
      }
    }
    return (MethodHandle) _linkage.get();
  }

  private static MethodType newArrayImplType() {
    Class<?>[] types = new Class<?>[] {int.class};
    return MethodType.methodType(RadioManager.FmBandConfig[].class, types);
  }

  /**
   * Slot 7 uses the three-argument bootstrapInit and passes no implementation handle, so
   * InvokeDynamicSupport alone decides the target; its Object result becomes __robo_data__.
   */
  private static Object callInitializing(RadioManager$FmBandConfig$1 inst) {
    Linkage _linkage = Linkage.cells.get(7);
    if (_linkage == null) {
      try {
        _linkage =
            Linkage.keep(
                7,
                Linkage.link(
                    RadioManager$FmBandConfig$1.bootstrapInitHandle(),
                    MethodHandles.lookup(),
                    "initializing",
                    RadioManager$FmBandConfig$1.initializingType()),
                null);
      } catch (LinkageError _e) {
        _linkage = Linkage.keep(7, null, _e);
      }
    }
    try {
      final CallSite callSite = (CallSite) _linkage.get();
      final MethodHandle target = callSite.getTarget();
      return (Object) target.invokeExact(inst);
    } catch (Throwable _t) {
      throw Linkage.pass(_t);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage _linkage = Linkage.cells.get(8);
    if (_linkage == null) {
      try {
        _linkage =
            Linkage.keep(
                8,
                MethodHandles.lookup()
                    .findStatic(
                        InvokeDynamicSupport.class,
                        "bootstrapInit",
                        RadioManager$FmBandConfig$1.bootstrapInitType()),
                null);
      } catch (ReflectiveOperationException _e) {
        _linkage = Linkage.keep(8, null, Linkage.failure(_e));
      } catch (LinkageError _e) {
        _linkage = Linkage.keep(8, null, _e);
      }
    }
    return (MethodHandle) _linkage.get();
  }

  /**
   * Builds (Lookup, String, MethodType)CallSite, which matches the three arguments passed for slot
   * 7.
   */
  private static MethodType bootstrapInitType() {
    Class<?>[] types =
        new Class<?>[] {
          MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class
        };
    return MethodType.methodType(CallSite.class, types);
  }

  private static MethodType initializingType() {
    Class<?>[] types = new Class<?>[] {RadioManager$FmBandConfig$1.class};
    return MethodType.methodType(Object.class, types);
  }

  // Lazily linked call sites and method handles; a linkage failure is cached and rethrown.
  private static final class Linkage {
    /**
     * Nine slots, indexes 0 to 8, one for each cached call site or handle in the enclosing class;
     * all instances share them.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * The first writer wins. If two threads link the same slot at once, compareAndSet keeps the
     * earlier entry and both callers return it, so everyone sees the same call site or the same
     * error.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * Throws the cached error on every call instead of retrying the lookup.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * args[2] is the requested site type, and a result that is not a CallSite, or whose target
     * type differs from it, is rejected. Errors pass through unchanged; any other throwable is
     * wrapped in BootstrapMethodError, a LinkageError that callers cache.
     */
    static Object link(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2])
            .invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Maps a reflective failure to a LinkageError. For example, NoSuchMethodException becomes
     * NoSuchMethodError with the same message, and unlisted types fall back to
     * IncompatibleClassChangeError. A cause that is already a LinkageError is returned directly.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError result = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        result = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(e.getMessage());
      }
      // Attaches the underlying cause when there is one, otherwise the reflective exception
      // itself.
      result.initCause(e.getCause() == null ? e : e.getCause());
      return result;
    }

    // Rethrows any throwable unchanged, checked or not.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // The cast to T is erased at run time, so t is thrown as is. The RuntimeException return
      // type lets callers write throw Linkage.pass(t), even though this method never returns
      // normally.
      throw (T) t;
    }
  }
}
