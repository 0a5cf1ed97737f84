/*
 * Parcelable creator that rebuilds BluetoothDevice objects. createFromParcel reads one string from
 * the parcel and passes it to the BluetoothDevice constructor, and newArray allocates an empty
 * array of the requested length. The constructor and both public methods go through call sites
 * built by InvokeDynamicSupport's bootstrap, each handed a handle to the matching private $$robo$$
 * body. Linkage caches each site, handle or linking error in a nine-slot table on first use. The
 * constructor fills __robo_data__ before its own site is invoked.
 */
package android.bluetooth;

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
 * A {@link Parcelable.Creator} that creates {@link BluetoothDevice} instances from a {@link
 * Parcel}.
 */
@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it"
)
public class BluetoothDevice$2 implements Parcelable.Creator<BluetoothDevice>, ShadowedObject {

  /**
   * Initializes the per-instance data first, then dispatches through the __constructor__ site.
   */
  BluetoothDevice$2() {
    $$robo$init();
    siteConstructor(this);
  }

  @Override
  public BluetoothDevice createFromParcel(Parcel source) {
    // Any exception from the target propagates unwrapped through Linkage.pass.
    return siteCreateFromParcel(this, source);
  }

  @Override
  public BluetoothDevice[] newArray(int size) {
    return siteNewArray(this, size);
  }

  private void $$robo$$android_bluetooth_BluetoothDevice_2$__constructor__() {}

  /**
   * Reads exactly one string, so the parcel must hold that string at its current read position.
   * The value read goes to the constructor with no check.
   */
  private final BluetoothDevice $$robo$$android_bluetooth_BluetoothDevice_2$createFromParcel(
      Parcel source) {
    return new BluetoothDevice(source.readString());
  }

  /**
   * Returns an array of null references: newArray(3) gives three null slots. A negative size
   * throws NegativeArraySizeException.
   */
  private final BluetoothDevice[] $$robo$$android_bluetooth_BluetoothDevice_2$newArray(int size) {
    return new BluetoothDevice[size];
  }

  private void __constructor__() {
    $$robo$$android_bluetooth_BluetoothDevice_2$__constructor__();
  }

  protected void $$robo$init() {
    // The initializing site runs only while the field is null, so a repeated call keeps the first
    // value.
    if (__robo_data__ == null) {
      __robo_data__ = siteInitializing(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Instance data returned by $$robo$getData; transient, so default Java serialization leaves it
   * out.
   */
  public transient Object __robo_data__;

  /**
   * Links slot 0 once, caching either the call site or the LinkageError from linking. A cached
   * error is rethrown on every later construction.
   */
  private static void siteConstructor(BluetoothDevice$2 instance) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__",
              constructorType(), constructorHandle(), 0), null);
      }
      catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance);
    }
    catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Slot 1 holds the shared handle to InvokeDynamicSupport.bootstrap, or the LinkageError mapped
   * from a failed lookup.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap",
              bootstrapType()), null);
      }
      catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      }
      catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Lookup, name, type, target handle and an int, in the order the site methods pass them to
   * Linkage.site.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
  }

  private static MethodType constructorType() {
    return MethodType.methodType(void.class, BluetoothDevice$2.class);
  }

  /**
   * findSpecial with this class as caller prepends the receiver, so the handle type is
   * (BluetoothDevice$2)void, equal to constructorType.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(BluetoothDevice$2.class, "$$robo$$android_bluetooth_BluetoothDevice_2$__constructor__", noArgVoidType(), BluetoothDevice$2.class), null);
      }
      catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      }
      catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType noArgVoidType() {
    return MethodType.methodType(void.class);
  }

  /**
   * Site in slot 3, handle in slot 4. The (BluetoothDevice) cast makes invokeExact's type
   * (BluetoothDevice$2, Parcel)BluetoothDevice, exactly the site type; without it the call fails
   * with WrongMethodTypeException.
   */
  private static BluetoothDevice siteCreateFromParcel(BluetoothDevice$2 instance, Parcel source) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel",
              createFromParcelType(), createFromParcelHandle(), 0), null);
      }
      catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      return (BluetoothDevice) ((CallSite) linked.get()).getTarget().invokeExact(instance, source);
    }
    catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType createFromParcelType() {
    return MethodType.methodType(BluetoothDevice.class, BluetoothDevice$2.class, Parcel.class);
  }

  /**
   * The private body's type (Parcel)BluetoothDevice gains the receiver, becoming
   * (BluetoothDevice$2, Parcel)BluetoothDevice.
   */
  private static MethodHandle createFromParcelHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(BluetoothDevice$2.class, "$$robo$$android_bluetooth_BluetoothDevice_2$createFromParcel", createFromParcelTargetType(), BluetoothDevice$2.class), null);
      }
      catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      }
      catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType createFromParcelTargetType() {
    return MethodType.methodType(BluetoothDevice.class, Parcel.class);
  }

  /**
   * Site in slot 5, handle in slot 6. size is passed as a primitive int so the call type is
   * (BluetoothDevice$2, int)BluetoothDevice[]; a boxed Integer would not match exactly.
   */
  private static BluetoothDevice[] siteNewArray(BluetoothDevice$2 instance, int size) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray",
              newArrayType(), newArrayHandle(), 0), null);
      }
      catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      return (BluetoothDevice[]) ((CallSite) linked.get()).getTarget().invokeExact(instance, size);
    }
    catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType newArrayType() {
    return MethodType.methodType(BluetoothDevice[].class, BluetoothDevice$2.class, int.class);
  }

  private static MethodHandle newArrayHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(BluetoothDevice$2.class, "$$robo$$android_bluetooth_BluetoothDevice_2$newArray", newArrayTargetType(), BluetoothDevice$2.class), null);
      }
      catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      }
      catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType newArrayTargetType() {
    return MethodType.methodType(BluetoothDevice[].class, int.class);
  }

  /**
   * Site in slot 7, linked through bootstrapInit with lookup, name and type only. The (Object)
   * cast keeps the exact type (BluetoothDevice$2)Object.
   */
  private static Object siteInitializing(BluetoothDevice$2 instance) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing",
              initializingType()), null);
      }
      catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    }
    catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Slot 8 holds the bootstrapInit handle or its mapped lookup error.
   */
  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
              bootstrapInitType()), null);
      }
      catch (ReflectiveOperationException error) {
        linked = Linkage.keep(8, null, Linkage.failure(error));
      }
      catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }

  private static MethodType initializingType() {
    return MethodType.methodType(Object.class, BluetoothDevice$2.class);
  }

  /** Caches call sites and method handles, or the error from linking them, on first use. */
  private static final class Linkage {
    /**
     * Nine slots, 0 to 8, one per cached site or handle, each written at most once.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    /**
     * Callers set either value with a null error, or error with a null value.
     */
    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only the first entry stored in a slot survives a race; every caller gets that stored entry
     * back.
     */
    static Linkage keep(int slot, Object value, LinkageError error) {
      cells.compareAndSet(slot, null, new Linkage(value, error));
      return cells.get(slot);
    }

    /**
     * A stored error is thrown on each call, never cleared.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * arguments[2] is the expected MethodType. The bootstrap result must be a CallSite whose
     * target has exactly that type. Errors pass through as they are; other throwables become
     * BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object result = bootstrap.invokeWithArguments(arguments);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      }
      catch (Error e) {
        throw e;
      }
      catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      }
      catch (Error e) {
        throw e;
      }
      catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * A cause that is already a LinkageError is returned directly. Otherwise the exception type
     * picks IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
     * IncompatibleClassChangeError as the fallback, and the cause is kept for diagnosis.
     */
    static LinkageError failure(ReflectiveOperationException error) {
      if (error.getCause() instanceof LinkageError) {
        return (LinkageError) error.getCause();
      }
      LinkageError completed = new IncompatibleClassChangeError(error.getMessage());
      if (error instanceof IllegalAccessException) {
        completed = new IllegalAccessError(error.getMessage());
      }
      if (error instanceof NoSuchMethodException) {
        completed = new NoSuchMethodError(error.getMessage());
      }
      if (error instanceof NoSuchFieldException) {
        completed = new NoSuchFieldError(error.getMessage());
      }
      completed.initCause(error.getCause() == null ? error : error.getCause());
      return completed;
    }

    /**
     * Throws the given throwable unchanged, checked ones included, since the cast to T is
     * unchecked. The RuntimeException return type only allows throw pass(t) at call sites.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
