/*
 * Acts as a Parcelable.Creator for BluetoothActivityEnergyInfo, but its public createFromParcel
 * and newArray never run their bodies directly. Each one goes through a static site method that
 * lazily links a CallSite through Robolectric's InvokeDynamicSupport bootstrap, with the matching
 * private $$robo$$ method as the default target, and then invokes that site's target. The
 * constructor first fills __robo_data__ through a separate init call site, then runs the
 * constructor body the same way. Linked handles, call sites and linking failures are cached in
 * nine Linkage cells, each set at most once, so later calls reuse the first outcome, including a
 * stored error.
 */
package android.bluetooth;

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
public class BluetoothActivityEnergyInfo$1 implements android.os.Parcelable.Creator<BluetoothActivityEnergyInfo>, ShadowedObject {
 
  /**
   * Holds the per-instance object returned by the init call site; it is set in $$robo$init and
   * read through $$robo$getData, and being transient it is skipped by Java serialization.
   */
  public transient Object __robo_data__;

  /**
   * Empty constructor body, reached through the constructor call site built in invokeConstructor,
   * whose default handle points here.
   */
  private void $$robo$$android_bluetooth_BluetoothActivityEnergyInfo_1$__constructor__() {
    }

  /**
   * Reads fields in a fixed order: a long timestamp, an int stack state, then four longs for tx,
   * rx, idle and energy. The writer must use the same order, since swapping any read shifts every
   * later value.
   */
  private final BluetoothActivityEnergyInfo $$robo$$android_bluetooth_BluetoothActivityEnergyInfo_1$createFromParcel(android.os.Parcel in) {
              final long timestamp = in.readLong();
              final int bluetoothStackState = in.readInt();
              final long txTime = in.readLong();
              final long rxTime = in.readLong();
              final long idleTime = in.readLong();
              final long energyUsed = in.readLong();
              return new BluetoothActivityEnergyInfo(timestamp, bluetoothStackState, txTime,
                  rxTime, idleTime, energyUsed);
          }

  /**
   * Returns an array of nulls of the given length; a negative size throws
   * NegativeArraySizeException.
   */
  private final BluetoothActivityEnergyInfo[] $$robo$$android_bluetooth_BluetoothActivityEnergyInfo_1$newArray(int size) {
              return new BluetoothActivityEnergyInfo[size];
          }

  private void __constructor__() {
    $$robo$$android_bluetooth_BluetoothActivityEnergyInfo_1$__constructor__();
  }


      /**
       * $$robo$init must come first so __robo_data__ is already in place before the constructor
       * body runs through its call site.
       */
      BluetoothActivityEnergyInfo$1() {
    $$robo$init();
    invokeConstructor(this);
  }


 @Override
 public android.bluetooth.BluetoothActivityEnergyInfo createFromParcel(android.os.Parcel parcel) {
  // Routed through the call site in cell 3 rather than calling the body directly, so whatever
  // target the bootstrap installed produces the result.
  return createFromParcelSite(this, parcel);
}
 @Override
 public android.bluetooth.BluetoothActivityEnergyInfo[] newArray(int size) {
  return newArraySite(this, size);
}

  /**
   * The null check keeps the first data object across repeated calls; if initSite returns null,
   * the next call tries again.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
    this.__robo_data__ = initSite(this);
    }
  }

  public Object $$robo$getData() {
        return __robo_data__;
      }

  private static void invokeConstructor(android.bluetooth.BluetoothActivityEnergyInfo$1 receiver) {
    // Cell 0 caches the constructor call site, built on first use from the shared bootstrap, the
    // name "__constructor__", type (BluetoothActivityEnergyInfo$1)void, the default handle and a
    // trailing 0. A LinkageError is stored in its place, so every later construction rethrows that
    // same error without retrying.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError thrown) {
        linked = Linkage.keep(0, null, thrown);
      }
    }
    // invokeExact requires the exact static type (receiver)void, which constructorType matches;
    // Linkage.pass rethrows any Throwable unchanged, checked ones included.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 1 caches the static InvokeDynamicSupport.bootstrap handle shared by the three method
   * sites; a ReflectiveOperationException is turned into the matching LinkageError by
   * Linkage.failure.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException thrown) {
        linked = Linkage.keep(1, null, Linkage.failure(thrown));
      } catch (LinkageError thrown) {
        linked = Linkage.keep(1, null, thrown);
      }
    }
    return ((MethodHandle) linked.get());
  }

  /**
   * Mirrors bootstrap's parameters: lookup, name, requested type, a default MethodHandle and an
   * int.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class,String.class,MethodType.class,MethodHandle.class,int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorType() {
    Class<?>[] parameters = {android.bluetooth.BluetoothActivityEnergyInfo$1.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * findSpecial with this class as caller yields a non-virtual handle to the private body, taking
   * the receiver as its first argument, so its type (BluetoothActivityEnergyInfo$1)void equals
   * constructorType.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(android.bluetooth.BluetoothActivityEnergyInfo$1.class,"$$robo$$android_bluetooth_BluetoothActivityEnergyInfo_1$__constructor__",noArgsVoidType(),android.bluetooth.BluetoothActivityEnergyInfo$1.class), null);
      } catch (ReflectiveOperationException thrown) {
        linked = Linkage.keep(2, null, Linkage.failure(thrown));
      } catch (LinkageError thrown) {
        linked = Linkage.keep(2, null, thrown);
      }
    }
    return ((MethodHandle) linked.get());
  }

  private static MethodType noArgsVoidType() {
    Class<?>[] parameters = {};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Follows the invokeConstructor pattern with cell 3, using the handle in cell 4 to the private
   * createFromParcel body as default. The cast right after invokeExact is needed so the call's
   * symbolic return type matches the site type exactly.
   */
  private static android.bluetooth.BluetoothActivityEnergyInfo createFromParcelSite(android.bluetooth.BluetoothActivityEnergyInfo$1 receiver, android.os.Parcel parcel) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
      } catch (LinkageError thrown) {
        linked = Linkage.keep(3, null, thrown);
      }
    }
    try {
      return ((android.bluetooth.BluetoothActivityEnergyInfo) ((CallSite) linked.get()).getTarget().invokeExact(receiver, parcel));
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType createFromParcelSiteType() {
    Class<?>[] parameters = {android.bluetooth.BluetoothActivityEnergyInfo$1.class,android.os.Parcel.class};
    return MethodType.methodType(android.bluetooth.BluetoothActivityEnergyInfo.class, parameters);
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(android.bluetooth.BluetoothActivityEnergyInfo$1.class,"$$robo$$android_bluetooth_BluetoothActivityEnergyInfo_1$createFromParcel",createFromParcelHandleType(),android.bluetooth.BluetoothActivityEnergyInfo$1.class), null);
      } catch (ReflectiveOperationException thrown) {
        linked = Linkage.keep(4, null, Linkage.failure(thrown));
      } catch (LinkageError thrown) {
        linked = Linkage.keep(4, null, thrown);
      }
    }
    return ((MethodHandle) linked.get());
  }

  /**
   * Omits the receiver because findSpecial prepends it, giving (BluetoothActivityEnergyInfo$1,
   * Parcel)BluetoothActivityEnergyInfo, the same as createFromParcelSiteType, which Linkage.site
   * checks.
   */
  private static MethodType createFromParcelHandleType() {
    Class<?>[] parameters = {android.os.Parcel.class};
    return MethodType.methodType(android.bluetooth.BluetoothActivityEnergyInfo.class, parameters);
  }

  /**
   * Cells 5 and 6 repeat the createFromParcel scheme for newArray; size stays a primitive int to
   * keep the exact type (receiver, int)array.
   */
  private static android.bluetooth.BluetoothActivityEnergyInfo[] newArraySite(android.bluetooth.BluetoothActivityEnergyInfo$1 receiver, int size) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
      } catch (LinkageError thrown) {
        linked = Linkage.keep(5, null, thrown);
      }
    }
    try {
      return ((android.bluetooth.BluetoothActivityEnergyInfo[]) ((CallSite) linked.get()).getTarget().invokeExact(receiver, size));
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType newArraySiteType() {
    Class<?>[] parameters = {android.bluetooth.BluetoothActivityEnergyInfo$1.class,int.class};
    return MethodType.methodType(android.bluetooth.BluetoothActivityEnergyInfo[].class, parameters);
  }

  private static MethodHandle newArrayHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(android.bluetooth.BluetoothActivityEnergyInfo$1.class,"$$robo$$android_bluetooth_BluetoothActivityEnergyInfo_1$newArray",newArrayHandleType(),android.bluetooth.BluetoothActivityEnergyInfo$1.class), null);
      } catch (ReflectiveOperationException thrown) {
        linked = Linkage.keep(6, null, Linkage.failure(thrown));
      } catch (LinkageError thrown) {
        linked = Linkage.keep(6, null, thrown);
      }
    }
    return ((MethodHandle) linked.get());
  }

  private static MethodType newArrayHandleType() {
    Class<?>[] parameters = {int.class};
    return MethodType.methodType(android.bluetooth.BluetoothActivityEnergyInfo[].class, parameters);
  }

  /**
   * Cell 7 uses a different bootstrap, bootstrapInit from cell 8, given only the lookup, the name
   * "initializing" and the type, with no default handle. Its target maps the receiver to the
   * Object stored in __robo_data__.
   */
  private static Object initSite(android.bluetooth.BluetoothActivityEnergyInfo$1 receiver) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
      } catch (LinkageError thrown) {
        linked = Linkage.keep(7, null, thrown);
      }
    }
    try {
      return ((Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver));
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException thrown) {
        linked = Linkage.keep(8, null, Linkage.failure(thrown));
      } catch (LinkageError thrown) {
        linked = Linkage.keep(8, null, thrown);
      }
    }
    return ((MethodHandle) linked.get());
  }

  private static MethodType initBootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class,String.class,MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initSiteType() {
    Class<?>[] parameters = {android.bluetooth.BluetoothActivityEnergyInfo$1.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static final class Linkage {
    /**
     * Nine cells, indices 0 to 8, one per cached site, handle or failure; a null entry means that
     * slot is not linked yet.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet keeps only the first Linkage stored when threads race. The loser's value is
     * dropped and the winner's is returned, so every caller sees one outcome per cell.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * Throws the stored error on every access, so a failed link fails each later call the same
     * way.
     */
    Object get() {
      if (error != null) {
        throw error;
      } else {
        return value;
      }
    }

    /**
     * arguments[2] is the requested MethodType, coming after the lookup and the name, and the new
     * site's target must have exactly that type. Errors pass through as they are, and other
     * throwables are wrapped in BootstrapMethodError.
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
      } catch (Error thrown) {
        throw thrown;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Requires at least two bootstrap parameters with a Lookup first; arguments[2] is taken as a
     * Class, and the identity handle casts the bootstrap's result to it.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if ((!(bootstrap.type().parameterCount() >= 2))
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity(((Class<?>) arguments[2])).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error thrown) {
        throw thrown;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Returns a LinkageError cause as it is. Otherwise it maps IllegalAccessException,
     * NoSuchMethodException and NoSuchFieldException to their Error counterparts, defaulting to
     * IncompatibleClassChangeError, and attaches the cause or the exception itself. For example, a
     * missing method yields a NoSuchMethodError caused by the NoSuchMethodException.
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
      error.initCause((thrown.getCause() == null) ? thrown : thrown.getCause());
      return error;
    }

    /**
     * The unchecked cast to T lets a checked Throwable escape methods that don't declare it. The
     * RuntimeException return type lets callers write throw pass(...), though it never returns.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
