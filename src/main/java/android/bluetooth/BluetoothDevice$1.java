/*
 * Receives Bluetooth manager callbacks and keeps the static BluetoothDevice.sService binder in
 * step with the service. An up event stores the given IBluetooth only if none is held, a down
 * event clears it, and a BR/EDR down event does nothing. The constructor and each public callback
 * do not run their bodies directly. Each goes through a call site built by InvokeDynamicSupport's
 * bootstrap, which is handed a handle to the matching private $$robo$$ body. Linkage caches every
 * site, handle or linking error in a slot table on first use, so each is linked at most once and
 * all threads share the result.
 */
package android.bluetooth;

import android.os.RemoteException;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/** Callback stub that keeps {@link BluetoothDevice#sService} in step with the Bluetooth service. */
@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it"
)
public class BluetoothDevice$1 extends IBluetoothManagerCallback.Stub implements ShadowedObject {

  /**
   * Fills the per-instance data before the __constructor__ site is linked and invoked, so
   * __robo_data__ already exists when that target runs.
   */
  BluetoothDevice$1() {
    $$robo$init();
    siteConstructor(this);
  }

  /**
   * Like the other callbacks, this forwards to a static site method with this instance as the
   * leading argument. A RemoteException thrown by the target reaches the caller unwrapped through
   * Linkage.pass.
   */
  @Override
  public void onBluetoothServiceUp(IBluetooth bluetoothService) throws RemoteException {
    siteOnBluetoothServiceUp(this, bluetoothService);
  }

  @Override
  public void onBluetoothServiceDown() throws RemoteException {
    siteOnBluetoothServiceDown(this);
  }

  @Override
  public void onBrEdrDown() {
    siteOnBrEdrDown(this);
  }

  private void $$robo$$android_bluetooth_BluetoothDevice_1$__constructor__() {}

  /**
   * Locks on BluetoothDevice.class, the same monitor the down callback takes, so a store and a
   * clear cannot interleave. The null check keeps the first binder: after up(A) then up(B) with no
   * down between, sService stays A.
   */
  private final void $$robo$$android_bluetooth_BluetoothDevice_1$onBluetoothServiceUp(
      IBluetooth bluetoothService) throws RemoteException {
    synchronized (BluetoothDevice.class) {
      if (BluetoothDevice.sService == null) {
        BluetoothDevice.sService = bluetoothService;
      }
    }
  }

  private final void $$robo$$android_bluetooth_BluetoothDevice_1$onBluetoothServiceDown() throws
      RemoteException {
    // Clears the binder unconditionally, so the next up callback stores its argument again.
    synchronized (BluetoothDevice.class) {
      BluetoothDevice.sService = null;
    }
  }

  /**
   * A BR/EDR down event leaves sService untouched.
   */
  private final void $$robo$$android_bluetooth_BluetoothDevice_1$onBrEdrDown() {}

  private void __constructor__() {
    $$robo$$android_bluetooth_BluetoothDevice_1$__constructor__();
  }

  @Override
  protected void $$robo$init() {
    // The initializing site runs only while the field is null, so a second call keeps the first
    // value.
    if (__robo_data__ == null) {
      __robo_data__ = siteInitializing(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Per-instance data returned by $$robo$getData; transient, so default Java serialization skips
   * it.
   */
  public transient Object __robo_data__;

  /**
   * Links slot 0 on first use by asking the bootstrap for a site named __constructor__ of type
   * (BluetoothDevice$1)void, with the handle to the empty private constructor body. A LinkageError
   * during linking is cached as well, so every later construction rethrows that same error instead
   * of retrying.
   */
  private static void siteConstructor(BluetoothDevice$1 instance) {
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
    // invokeExact needs the call's symbolic type to equal the site type (BluetoothDevice$1)void
    // exactly, which Linkage.site has already verified.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance);
    }
    catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Handle to InvokeDynamicSupport.bootstrap, cached in slot 1 and shared by the three sites that
   * pass a target handle. A failed lookup is turned into a LinkageError and cached.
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
   * The five parameters are lookup, name, type, target handle and an int, in the order each site
   * method passes them to Linkage.site.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
  }

  private static MethodType constructorType() {
    return MethodType.methodType(void.class, BluetoothDevice$1.class);
  }

  /**
   * findSpecial with this class as caller gives a handle to the private body that takes the
   * receiver first. The no-arg void type therefore becomes (BluetoothDevice$1)void, the same as
   * constructorType.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(BluetoothDevice$1.class, "$$robo$$android_bluetooth_BluetoothDevice_1$__constructor__", noArgVoidType(), BluetoothDevice$1.class), null);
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
   * Same pattern as siteConstructor, using slot 3 for the site and slot 4 for the target handle.
   * The site type carries IBluetooth after the receiver.
   */
  private static void siteOnBluetoothServiceUp(BluetoothDevice$1 instance,
      IBluetooth bluetoothService) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onBluetoothServiceUp",
              onBluetoothServiceUpType(), onBluetoothServiceUpHandle(), 0), null);
      }
      catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance, bluetoothService);
    }
    catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType onBluetoothServiceUpType() {
    return MethodType.methodType(void.class, BluetoothDevice$1.class, IBluetooth.class);
  }

  private static MethodHandle onBluetoothServiceUpHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(BluetoothDevice$1.class, "$$robo$$android_bluetooth_BluetoothDevice_1$onBluetoothServiceUp", onBluetoothServiceUpTargetType(), BluetoothDevice$1.class), null);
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

  private static MethodType onBluetoothServiceUpTargetType() {
    return MethodType.methodType(void.class, IBluetooth.class);
  }

  /**
   * Reuses constructorType because this callback has the same shape: one receiver, no arguments
   * and no result. The site is in slot 5 and the handle in slot 6.
   */
  private static void siteOnBluetoothServiceDown(BluetoothDevice$1 instance) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onBluetoothServiceDown",
              constructorType(), onBluetoothServiceDownHandle(), 0), null);
      }
      catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance);
    }
    catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodHandle onBluetoothServiceDownHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(BluetoothDevice$1.class, "$$robo$$android_bluetooth_BluetoothDevice_1$onBluetoothServiceDown", noArgVoidType(), BluetoothDevice$1.class), null);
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

  /**
   * The site is in slot 7 and the handle in slot 8; the target body is empty.
   */
  private static void siteOnBrEdrDown(BluetoothDevice$1 instance) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onBrEdrDown",
              constructorType(), onBrEdrDownHandle(), 0), null);
      }
      catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance);
    }
    catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodHandle onBrEdrDownHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, MethodHandles.lookup().findSpecial(BluetoothDevice$1.class, "$$robo$$android_bluetooth_BluetoothDevice_1$onBrEdrDown", noArgVoidType(), BluetoothDevice$1.class), null);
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

  /**
   * Links through bootstrapInit, which takes only lookup, name and type, with no target handle.
   * The (Object) cast makes invokeExact's type (BluetoothDevice$1)Object, matching the site
   * exactly.
   */
  private static Object siteInitializing(BluetoothDevice$1 instance) {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        linked = Linkage.keep(9, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing",
              initializingType()), null);
      }
      catch (LinkageError error) {
        linked = Linkage.keep(9, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    }
    catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try {
        linked = Linkage.keep(10, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit",
              bootstrapInitType()), null);
      }
      catch (ReflectiveOperationException error) {
        linked = Linkage.keep(10, null, Linkage.failure(error));
      }
      catch (LinkageError error) {
        linked = Linkage.keep(10, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }

  private static MethodType initializingType() {
    return MethodType.methodType(Object.class, BluetoothDevice$1.class);
  }

  /** Caches call sites and method handles, or the error from linking them, on first use. */
  private static final class Linkage {
    /**
     * Eleven slots, 0 to 10, one per cached site or handle; keep writes each slot at most once.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);

    /**
     * Every caller passes either a value with a null error, or a null value with an error.
     */
    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet installs the entry only while the slot is still empty. If two threads link at
     * once, the first write wins and both return the stored entry rather than their own copy.
     */
    static Linkage keep(int slot, Object value, LinkageError error) {
      cells.compareAndSet(slot, null, new Linkage(value, error));
      return cells.get(slot);
    }

    /**
     * Rethrows the cached error on every call, so a failed link fails the same way each time.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * arguments[2] is the expected MethodType, since callers pass lookup, name and type in that
     * order. A result that is not a CallSite, or whose target type differs, is rejected. Errors
     * such as LinkageError pass through unwrapped so the site methods can cache them; any other
     * throwable is wrapped in BootstrapMethodError.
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
     * Maps a reflective failure onto a LinkageError, returning a cause that already is one as is.
     * Otherwise IllegalAccessException becomes IllegalAccessError, NoSuchMethodException becomes
     * NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
     * IncompatibleClassChangeError. For example, a missing bootstrap method yields a
     * NoSuchMethodError with the same message.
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
      // The cause is the original exception's cause, or the exception itself when it has none.
      completed.initCause(error.getCause() == null ? error : error.getCause());
      return completed;
    }

    /**
     * Rethrows any throwable, checked or not, without wrapping, because the cast to T is
     * unchecked; a RemoteException from a target therefore leaves the site method unchanged. The
     * RuntimeException return type only lets callers write throw pass(t); the method never
     * returns.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
