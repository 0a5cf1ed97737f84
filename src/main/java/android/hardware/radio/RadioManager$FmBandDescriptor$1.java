/*
 * Supplies the Parcelable.Creator for RadioManager.FmBandDescriptor and routes construction,
 * createFromParcel and newArray through call sites bootstrapped by Robolectric's
 * InvokeDynamicSupport. Building an instance first stores the result of callInitializing in
 * __robo_data__ and then dispatches callConstructor. The two creator methods go through
 * callCreateFromParcel and callNewArray, whose sites are given findSpecial handles to the private
 * $$robo$$ bodies. Every site and handle is linked lazily into a fixed slot of the shared
 * Linkage.cells array, and a failure is cached there and rethrown each time that slot is used
 * again.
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
public class RadioManager$FmBandDescriptor$1
    implements Parcelable.Creator<RadioManager.FmBandDescriptor>, ShadowedObject {
  /**
   * Per-instance object produced by callInitializing and exposed through $$robo$getData;
   * transient, so Java serialization skips it.
   */
  public transient Object __robo_data__;

  /**
   * Empty target of the constructor call site; constructing the creator therefore sets no state of
   * its own apart from __robo_data__.
   */
  private void $$robo$$android_hardware_radio_RadioManager_FmBandDescriptor_1$__constructor__() {}

  /**
   * Body the createFromParcel site is given: it reads a new FmBandDescriptor from the parcel, with
   * null as the second constructor argument.
   */
  private final RadioManager.FmBandDescriptor $$robo$$android_hardware_radio_RadioManager_FmBandDescriptor_1$createFromParcel(
      Parcel in) {

    return new RadioManager.FmBandDescriptor(in, null);
  }

  /**
   * Gives an array of size null elements; size 0 gives an empty array and a negative size throws
   * NegativeArraySizeException.
   */
  private final RadioManager.FmBandDescriptor[] $$robo$$android_hardware_radio_RadioManager_FmBandDescriptor_1$newArray(
      int size) {

    return new RadioManager.FmBandDescriptor[size];
  }

  private void __constructor__() {
    $$robo$$android_hardware_radio_RadioManager_FmBandDescriptor_1$__constructor__();
  }

  /**
   * Initialization runs before constructor dispatch, so __robo_data__ already holds its value when
   * the slot 0 call site's target executes.
   */
  RadioManager$FmBandDescriptor$1() {
    $$robo$init();

    RadioManager$FmBandDescriptor$1.callConstructor(this);
  }

  /**
   * Result comes from the target bound to slot 3, not from calling the private body directly.
   */
  @Override
  public RadioManager.FmBandDescriptor createFromParcel(Parcel parcel) {
    return RadioManager$FmBandDescriptor$1.callCreateFromParcel(this, parcel);
  }

  @Override
  public RadioManager.FmBandDescriptor[] newArray(int size) {
    return RadioManager$FmBandDescriptor$1.callNewArray(this, size);
  }

  /**
   * Runs callInitializing only while the field is null; a null result leaves the field unset, so a
   * later call repeats the initialization.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = RadioManager$FmBandDescriptor$1.callInitializing(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Slot 0 is linked on first use by asking the bootstrap for a __constructor__ site typed
   * (RadioManager$FmBandDescriptor$1)void, with the empty body's handle and 0 as extra arguments.
   * Any LinkageError is stored in the slot, so every later construction throws that same error
   * instead of relinking.
   */
  private static void callConstructor(RadioManager$FmBandDescriptor$1 inst) {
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
                    RadioManager$FmBandDescriptor$1.constructorSiteType(),
                    RadioManager$FmBandDescriptor$1.constructorHandle(),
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
      // Rethrows the target's throwable without wrapping, checked exceptions included.
      throw Linkage.pass(_t);
    }
  }

  /**
   * Looks up InvokeDynamicSupport.bootstrap once and keeps it in slot 1. Reflective failures are
   * converted by Linkage.failure and cached like any other LinkageError.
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
                        RadioManager$FmBandDescriptor$1.bootstrapType()),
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
   * Builds the type (Lookup, String, MethodType, MethodHandle, int)CallSite, which fits the five
   * arguments handed to Linkage.link for slots 0, 3 and 5.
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
    Class<?>[] types = new Class<?>[] {RadioManager$FmBandDescriptor$1.class};
    return MethodType.methodType(void.class, types);
  }

  /**
   * findSpecial, with this class as the special caller, binds the private body without virtual
   * dispatch; the handle is kept in slot 2.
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
                        RadioManager$FmBandDescriptor$1.class,
                        "$$robo$$android_hardware_radio_RadioManager_FmBandDescriptor_1$__constructor__",
                        RadioManager$FmBandDescriptor$1.constructorImplType(),
                        RadioManager$FmBandDescriptor$1.class),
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
   * Slot 3 is linked like slot 0. If the bootstrap's target type differs from (creator,
   * Parcel)FmBandDescriptor, Linkage.link's WrongMethodTypeException is wrapped in
   * BootstrapMethodError and cached.
   */
  private static RadioManager.FmBandDescriptor callCreateFromParcel(
      RadioManager$FmBandDescriptor$1 inst, Parcel parcel) {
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
                    RadioManager$FmBandDescriptor$1.createFromParcelSiteType(),
                    RadioManager$FmBandDescriptor$1.createFromParcelHandle(),
                    0),
                null);
      } catch (LinkageError _e) {
        _linkage = Linkage.keep(3, null, _e);
      }
    }
    try {
      final CallSite callSite = (CallSite) _linkage.get();
      final MethodHandle target = callSite.getTarget();
      // invokeExact demands exact static types, hence the cast to FmBandDescriptor on the returned
      // value.
      return (RadioManager.FmBandDescriptor) target.invokeExact(inst, parcel);
    } catch (Throwable _t) {
      throw Linkage.pass(_t);
    }
  }

  private static MethodType createFromParcelSiteType() {
    Class<?>[] types =
        new Class<?>[] {RadioManager$FmBandDescriptor$1.class, android.os.Parcel.class};
    return MethodType.methodType(RadioManager.FmBandDescriptor.class, types);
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
                        RadioManager$FmBandDescriptor$1.class,
                        "$$robo$$android_hardware_radio_RadioManager_FmBandDescriptor_1$createFromParcel",
                        RadioManager$FmBandDescriptor$1.createFromParcelImplType(),
                        RadioManager$FmBandDescriptor$1.class),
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
   * Only Parcel is listed: findSpecial prepends the receiver, making (creator,
   * Parcel)FmBandDescriptor, equal to createFromParcelSiteType.
   */
  private static MethodType createFromParcelImplType() {
    Class<?>[] types = new Class<?>[] {Parcel.class};
    return MethodType.methodType(RadioManager.FmBandDescriptor.class, types);
  }

  /**
   * Slot 5, linked lazily the same way. When the site targets the private body, newArray(3)
   * returns three null elements.
   */
  private static RadioManager.FmBandDescriptor[] callNewArray(
      RadioManager$FmBandDescriptor$1 inst, int size) {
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
                    RadioManager$FmBandDescriptor$1.newArraySiteType(),
                    RadioManager$FmBandDescriptor$1.newArrayHandle(),
                    0),
                null);
      } catch (LinkageError _e) {
        _linkage = Linkage.keep(5, null, _e);
      }
    }
    try {
      final CallSite callSite = (CallSite) _linkage.get();
      final MethodHandle target = callSite.getTarget();
      return (RadioManager.FmBandDescriptor[]) target.invokeExact(inst, size);
    } catch (Throwable _t) {
      throw Linkage.pass(_t);
    }
  }

  /**
   * Site type (creator, int)FmBandDescriptor[], which matches newArrayImplType once findSpecial
   * adds the receiver.
   */
  private static MethodType newArraySiteType() {
    Class<?>[] types =
        new Class<?>[] {
          RadioManager$FmBandDescriptor$1.class,
          int.class
        };
    return MethodType.methodType(RadioManager.FmBandDescriptor[].class, types);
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
                        RadioManager$FmBandDescriptor$1.class,
                        "$$robo$$android_hardware_radio_RadioManager_FmBandDescriptor_1$newArray",
                        RadioManager$FmBandDescriptor$1.newArrayImplType(),
                        RadioManager$FmBandDescriptor$1.class),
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
    return MethodType.methodType(RadioManager.FmBandDescriptor[].class, types);
  }

  /**
   * Slot 7 is linked through bootstrapInit with only name and type and no implementation handle,
   * so InvokeDynamicSupport alone chooses the target; its Object result is stored in
   * __robo_data__.
   */
  private static Object callInitializing(RadioManager$FmBandDescriptor$1 inst) {
    Linkage _linkage = Linkage.cells.get(7);
    if (_linkage == null) {
      try {
        _linkage =
            Linkage.keep(
                7,
                Linkage.link(
                    RadioManager$FmBandDescriptor$1.bootstrapInitHandle(),
                    MethodHandles.lookup(),
                    "initializing",
                    RadioManager$FmBandDescriptor$1.initializingType()),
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
                        RadioManager$FmBandDescriptor$1.bootstrapInitType()),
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
   * Builds (Lookup, String, MethodType)CallSite, which fits the three arguments passed for slot 7.
   */
  private static MethodType bootstrapInitType() {
    Class<?>[] types =
        new Class<?>[] {
          MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class
        };
    return MethodType.methodType(CallSite.class, types);
  }

  private static MethodType initializingType() {
    Class<?>[] types = new Class<?>[] {RadioManager$FmBandDescriptor$1.class};
    return MethodType.methodType(Object.class, types);
  }

  // Lazily linked call sites and method handles; a linkage failure is cached and rethrown.
  private static final class Linkage {
    /**
     * One slot for each of the nine cached entries, indexes 0 to 8, shared by all instances of the
     * enclosing class.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet only writes into an empty slot, so when threads race, the earliest entry is
     * kept and returned to each of them, whether it holds a value or an error.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * A cached error is thrown again on each call; the lookup is never retried.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * args[2] carries the requested site type. The bootstrap result must be a CallSite whose
     * target type equals it. Errors are rethrown as is, and other throwables are wrapped in
     * BootstrapMethodError so callers can cache them as a LinkageError.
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
     * Converts a reflective failure into a LinkageError. For example, IllegalAccessException
     * becomes IllegalAccessError with the same message, and unmatched types become
     * IncompatibleClassChangeError. A cause that is already a LinkageError is returned unchanged.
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
      // Sets the cause to the reflective exception's own cause if present, otherwise to the
      // exception itself.
      result.initCause(e.getCause() == null ? e : e.getCause());
      return result;
    }

    // Rethrows any throwable unchanged, checked or not.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // T is erased, so this throws t unchanged. Returning RuntimeException lets callers write
      // throw Linkage.pass(t), although nothing is ever returned.
      throw (T) t;
    }
  }
}
