/*
 * Rebuilds RssiCurve objects from a Parcel and allocates RssiCurve arrays, as a Parcelable.Creator
 * prepared to run under Robolectric. The constructor, createFromParcel and newArray each go
 * through a static helper that links a CallSite via InvokeDynamicSupport on first use and calls
 * its target with invokeExact. The targets are the private $$robo$$ methods, located with
 * findSpecial. The nested Linkage class keeps every linked site, handle or linking error in one
 * static nine-slot array, so later calls reuse the stored outcome. The constructor runs
 * $$robo$init before its constructor call site so __robo_data__ is set first.
 */
package android.net;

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
 * Parcelable.Creator for RssiCurve that also implements ShadowedObject, exposing its per-instance
 * data through $$robo$getData.
 */
@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class RssiCurve$1
    implements Parcelable.Creator<RssiCurve>,
        ShadowedObject {
  /**
   * Filled from the init call site by $$robo$init while still null; being transient, it is left
   * out of Java serialization.
   */
  public transient Object __robo_data__;

  private void $$robo$$android_net_RssiCurve_1$__constructor__() {

  }

  /**
   * All field reading is left to the RssiCurve constructor that takes the parcel, so how far the
   * parcel advances depends on that constructor.
   */
  private final RssiCurve $$robo$$android_net_RssiCurve_1$createFromParcel(Parcel in) {
    return new RssiCurve(in, null);
  }

  /**
   * Allocation only: size 2 gives {null, null}, size 0 an empty array, and a negative size throws
   * NegativeArraySizeException.
   */
  private final RssiCurve[] $$robo$$android_net_RssiCurve_1$newArray(int size) {
    return new RssiCurve[size];
  }

  private void __constructor__() {
    $$robo$$android_net_RssiCurve_1$__constructor__();
  }

  /**
   * Running $$robo$init before callConstructor guarantees __robo_data__ is set before the
   * constructor body executes.
   */
  RssiCurve$1() {
    $$robo$init();
    callConstructor(this);
  }

  @Override
  public RssiCurve createFromParcel(Parcel in) {
    // Routed through callCreateFromParcel, so the linked target, not the private body directly,
    // produces the result.
    return callCreateFromParcel(this, in);
  }

  @Override
  public RssiCurve[] newArray(int size) {
    return callNewArray(this, size);
  }

  /**
   * Only the first call that gets a non-null value from the init site stores it; later calls skip
   * the site.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = callInit(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * First use links cell 0 with (lookup, "__constructor__", (RssiCurve$1)void, target from cell 2,
   * 0). A LinkageError is cached too, so every later construction rethrows it rather than
   * relinking.
   */
  private static void callConstructor(RssiCurve$1 instance) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0),
            null);
      } catch (LinkageError failure) {
        linked = Linkage.keep(0, null, failure);
      }
    }
    // get() rethrows a cached error; the exact call shape (RssiCurve$1)void must equal the target
    // type that site() verified.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable failure) {
      // Rethrows whatever the target threw without wrapping it.
      throw Linkage.pass(failure);
    }
  }

  /**
   * Cell 1: one bootstrap handle reused by the constructor, createFromParcel and newArray sites.
   * Reflective failures become the matching LinkageError before being stored.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
            null);
      } catch (ReflectiveOperationException failure) {
        linked = Linkage.keep(1, null, Linkage.failure(failure));
      } catch (LinkageError failure) {
        linked = Linkage.keep(1, null, failure);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Has to equal InvokeDynamicSupport.bootstrap's signature; otherwise findStatic throws
   * NoSuchMethodException, cached as NoSuchMethodError.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorType() {
    Class<?>[] parameters = {RssiCurve$1.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * findSpecial binds the private body directly, with RssiCurve$1 as the added first parameter:
   * ()void turns into (RssiCurve$1)void, matching constructorType.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            MethodHandles.lookup().findSpecial(RssiCurve$1.class, "$$robo$$android_net_RssiCurve_1$__constructor__", noArgVoidType(), RssiCurve$1.class),
            null);
      } catch (ReflectiveOperationException failure) {
        linked = Linkage.keep(2, null, Linkage.failure(failure));
      } catch (LinkageError failure) {
        linked = Linkage.keep(2, null, failure);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType noArgVoidType() {
    Class<?>[] parameters = {};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Uses cells 3 and 4; site() refuses a call site whose target type is not (RssiCurve$1,
   * Parcel)RssiCurve.
   */
  private static RssiCurve callCreateFromParcel(RssiCurve$1 instance, Parcel in) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0),
            null);
      } catch (LinkageError failure) {
        linked = Linkage.keep(3, null, failure);
      }
    }
    try {
      // The (RssiCurve) cast fixes the return type of the invokeExact call; leaving it out would
      // make the type mismatch and throw WrongMethodTypeException.
      return (RssiCurve) ((CallSite) linked.get()).getTarget().invokeExact(instance, in);
    } catch (Throwable failure) {
      throw Linkage.<RuntimeException>pass(failure);
    }
  }

  private static MethodType createFromParcelType() {
    Class<?>[] parameters = {RssiCurve$1.class, Parcel.class};
    return MethodType.methodType(RssiCurve.class, parameters);
  }

  /**
   * Receiver plus (Parcel)RssiCurve yields (RssiCurve$1, Parcel)RssiCurve, the type the
   * createFromParcel site expects.
   */
  private static MethodHandle createFromParcelHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            MethodHandles.lookup().findSpecial(RssiCurve$1.class, "$$robo$$android_net_RssiCurve_1$createFromParcel", parcelToRssiCurveType(), RssiCurve$1.class),
            null);
      } catch (ReflectiveOperationException failure) {
        linked = Linkage.keep(4, null, Linkage.failure(failure));
      } catch (LinkageError failure) {
        linked = Linkage.keep(4, null, failure);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType parcelToRssiCurveType() {
    Class<?>[] parameters = {Parcel.class};
    return MethodType.methodType(RssiCurve.class, parameters);
  }

  /**
   * Cells 5 and 6 hold the newArray site and its target; the primitive int keeps the call type
   * (RssiCurve$1, int)RssiCurve[].
   */
  private static RssiCurve[] callNewArray(RssiCurve$1 instance, int size) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0),
            null);
      } catch (LinkageError failure) {
        linked = Linkage.keep(5, null, failure);
      }
    }
    try {
      return (RssiCurve[]) ((CallSite) linked.get()).getTarget().invokeExact(instance, size);
    } catch (Throwable failure) {
      throw Linkage.<RuntimeException>pass(failure);
    }
  }

  private static MethodType newArrayType() {
    Class<?>[] parameters = {RssiCurve$1.class, int.class};
    return MethodType.methodType(RssiCurve[].class, parameters);
  }

  private static MethodHandle newArrayHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            MethodHandles.lookup().findSpecial(RssiCurve$1.class, "$$robo$$android_net_RssiCurve_1$newArray", intToArrayType(), RssiCurve$1.class),
            null);
      } catch (ReflectiveOperationException failure) {
        linked = Linkage.keep(6, null, Linkage.failure(failure));
      } catch (LinkageError failure) {
        linked = Linkage.keep(6, null, failure);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType intToArrayType() {
    Class<?>[] parameters = {int.class};
    return MethodType.methodType(RssiCurve[].class, parameters);
  }

  /**
   * Cell 7 is linked through bootstrapInit with only lookup, name and type, with no target handle
   * or trailing int; the value it returns is what $$robo$init stores.
   */
  private static Object callInit(RssiCurve$1 instance) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7,
            Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()),
            null);
      } catch (LinkageError failure) {
        linked = Linkage.keep(7, null, failure);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable failure) {
      throw Linkage.pass(failure);
    }
  }

  /**
   * Cell 8 holds bootstrapInit separately from cell 1, since its type (Lookup, String,
   * MethodType)CallSite differs.
   */
  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
            null);
      } catch (ReflectiveOperationException failure) {
        linked = Linkage.keep(8, null, Linkage.failure(failure));
      } catch (LinkageError failure) {
        linked = Linkage.keep(8, null, failure);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initType() {
    Class<?>[] parameters = {RssiCurve$1.class};
    return MethodType.methodType(Object.class, parameters);
  }

  // Lazily links call sites and method handles once and caches the result or the linkage failure per cell.
  private static final class Linkage {
    /**
     * Slots: 0 constructor site, 1 bootstrap, 2 constructor target, 3 and 4 createFromParcel site
     * and target, 5 and 6 newArray site and target, 7 init site, 8 bootstrapInit. Being static,
     * the array is shared across all instances.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * An occupied slot is never overwritten: with two threads racing on one cell, the first stored
     * result is returned to both.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * Returns the value or throws the stored error, so a failed link fails the same way on every
     * use.
     */
    Object get() {
      if (error != null) throw error;
      return value;
    }

    /**
     * meta[2] is the expected MethodType; a non-CallSite result or a target of another type is
     * rejected. Errors propagate, and other throwables become BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... meta) {
      try {
        Object made = bootstrap.invokeWithArguments(meta);
        if (!(made instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) made).getTarget().type().equals(meta[2])) throw new WrongMethodTypeException();
        return made;
      } catch (Error failure) {
        throw failure;
      } catch (Throwable failure) {
        throw new BootstrapMethodError(failure);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... meta) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>) meta[2]).invoke(bootstrap.invokeWithArguments(meta));
      } catch (Error failure) {
        throw failure;
      } catch (Throwable failure) {
        throw new BootstrapMethodError(failure);
      }
    }

    /**
     * Turns a reflective exception into the matching LinkageError with its message, e.g.
     * NoSuchFieldException to NoSuchFieldError, defaulting to IncompatibleClassChangeError. A
     * LinkageError cause is returned directly.
     */
    static LinkageError failure(ReflectiveOperationException failure) {
      if (failure.getCause() instanceof LinkageError) return (LinkageError) failure.getCause();
      LinkageError turned = new IncompatibleClassChangeError(failure.getMessage());
      if (failure instanceof IllegalAccessException) turned = new IllegalAccessError(failure.getMessage());
      if (failure instanceof NoSuchMethodException) turned = new NoSuchMethodError(failure.getMessage());
      if (failure instanceof NoSuchFieldException) turned = new NoSuchFieldError(failure.getMessage());
      turned.initCause(failure.getCause() == null ? (Throwable) failure : failure.getCause());
      return turned;
    }

    /**
     * Casting to the unchecked T lets checked throwables escape undeclared; the method always
     * throws, and its return type only lets callers write throw.
     */
    static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
      throw (T) failure;
    }
  }
}
