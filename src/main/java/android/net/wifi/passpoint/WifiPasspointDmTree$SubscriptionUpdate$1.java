/*
 * Supplies the Parcelable.Creator that rebuilds WifiPasspointDmTree.SubscriptionUpdate objects
 * from a Parcel and allocates arrays of them, routing each call through a CallSite from
 * Robolectric's InvokeDynamicSupport instead of running the body directly. The constructor,
 * createFromParcel and newArray each forward to a static site method, which links a CallSite on
 * first use and invokes its target with the receiver. Each bootstrap call is handed a method
 * handle for the matching private $$robo$$ method that holds the real body. Per-instance
 * Robolectric data is made once through a separate initializing site and returned by
 * $$robo$getData. Link results, failures included, are cached per slot in one static array shared
 * by all instances and threads.
 */
package android.net.wifi.passpoint;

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
 * Implements ShadowedObject so Robolectric can read the per-instance data object through
 * $$robo$getData.
 */
@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class WifiPasspointDmTree$SubscriptionUpdate$1
    implements Parcelable.Creator<WifiPasspointDmTree.SubscriptionUpdate>, ShadowedObject {

  /**
   * Delegates to siteCreateFromParcel, whose linked target is given the private body that calls
   * the SubscriptionUpdate(Parcel) constructor.
   */
  @Override
  public WifiPasspointDmTree.SubscriptionUpdate createFromParcel(Parcel in) {
    return siteCreateFromParcel(this, in);
  }

  /**
   * Delegates to siteNewArray; a negative size surfaces as NegativeArraySizeException from the
   * private body if that body is the target run.
   */
  @Override
  public WifiPasspointDmTree.SubscriptionUpdate[] newArray(int size) {
    return siteNewArray(this, size);
  }

  // Robolectric instrumentation: calls are dispatched through invokedynamic-style call sites

  public transient Object __robo_data__;

  /**
   * Initialization must come before siteConstructor so __robo_data__ is already set when the
   * dispatched constructor body runs.
   */
  WifiPasspointDmTree$SubscriptionUpdate$1() {
    $$robo$init();
    siteConstructor(this);
  }

  private void __constructor__() {
    $$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_SubscriptionUpdate_1$__constructor__();
  }

  @SuppressWarnings("MethodCanBeStatic")
  private void $$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_SubscriptionUpdate_1$__constructor__() {}

  /**
   * Real createFromParcel body; how many values it reads from the Parcel, and in what order, is up
   * to the SubscriptionUpdate constructor it calls.
   */
  @SuppressWarnings("MethodCanBeStatic")
  private final WifiPasspointDmTree.SubscriptionUpdate $$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_SubscriptionUpdate_1$createFromParcel(Parcel in) {
    return new WifiPasspointDmTree.SubscriptionUpdate(in);
  }

  /**
   * Real newArray body; the new array holds size null entries for the caller to fill.
   */
  @SuppressWarnings("MethodCanBeStatic")
  private final WifiPasspointDmTree.SubscriptionUpdate[] $$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_SubscriptionUpdate_1$newArray(int size) {
    return new WifiPasspointDmTree.SubscriptionUpdate[size];
  }

  /**
   * The null check makes initialization run at most once per instance, even if this method is
   * reached again after construction.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = siteInit(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Slot 0 caches the constructor CallSite; the first call builds it and later calls reuse the
   * stored one.
   */
  private static void siteConstructor(WifiPasspointDmTree$SubscriptionUpdate$1 $receiver) {
    Linkage $linkage = Linkage.cells.get(0);
    if ($linkage == null) {
      try {
        // The varargs become (lookup, "__constructor__", typeConstructor(), handleConstructor(),
        // 0), matching the five parameters in typeBootstrap, and the site's target must have type
        // typeConstructor().
        $linkage = Linkage.keep(0, Linkage.site(handleBootstrap(), MethodHandles.lookup(), "__constructor__", typeConstructor(), handleConstructor(), 0), null);
      } catch (LinkageError $error) {
        // A failed link is stored too, so every later construction rethrows the same error instead
        // of linking again.
        $linkage = Linkage.keep(0, null, $error);
      }
    }
    try {
      CallSite $site = (CallSite) ($linkage.get()) ;
      // invokeExact needs the exact type (WifiPasspointDmTree$SubscriptionUpdate$1)void; passing
      // the receiver as its declared class keeps that match.
      $site.getTarget().invokeExact($receiver);
    } catch (Throwable $throwable) {
      // Rethrows whatever the target threw, checked or not, without wrapping it.
      throw Linkage.pass($throwable);
    }
  }

  /**
   * Slot 1 caches a handle to InvokeDynamicSupport.bootstrap, shared by the constructor,
   * createFromParcel and newArray sites.
   */
  private static MethodHandle handleBootstrap() {
    Linkage $linkage = Linkage.cells.get(1);
    if ($linkage == null) {
      try {
        $linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", typeBootstrap()), null);
      } catch (ReflectiveOperationException $error) {
        // Turns a lookup failure such as a missing bootstrap method into the matching LinkageError
        // so the slot's get() can rethrow it.
        $linkage = Linkage.keep(1, null, Linkage.failure($error));
      } catch (LinkageError $error) {
        $linkage = Linkage.keep(1, null, $error);
      }
    }
    return (MethodHandle) ($linkage.get()) ;
  }

  private static MethodType typeBootstrap() {
    Class<?>[] $parameterTypes = {  MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, $parameterTypes);
  }

  private static MethodType typeConstructor() {
    Class<?>[] $parameterTypes = {WifiPasspointDmTree$SubscriptionUpdate$1.class};
    return MethodType.methodType(void.class, $parameterTypes);
  }

  /**
   * findSpecial prepends the receiver to typeVoid(), so the handle's type is
   * (WifiPasspointDmTree$SubscriptionUpdate$1)void, exactly typeConstructor().
   */
  private static MethodHandle handleConstructor() {
    Linkage $linkage = Linkage.cells.get(2);
    if ($linkage == null) {
      try {
        $linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(WifiPasspointDmTree$SubscriptionUpdate$1.class, "$$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_SubscriptionUpdate_1$__constructor__", typeVoid(), WifiPasspointDmTree$SubscriptionUpdate$1.class), null);
      } catch (ReflectiveOperationException $error) {
        $linkage = Linkage.keep(2, null, Linkage.failure($error));
      } catch (LinkageError $error) {
        $linkage = Linkage.keep(2, null, $error);
      }
    }
    return (MethodHandle) ($linkage.get()) ;
  }

  private static MethodType typeVoid() {
    Class<?>[] $parameterTypes = {};
    return MethodType.methodType(void.class, $parameterTypes);
  }

  /**
   * Slots 3 and 4 hold the createFromParcel site and its handle; linking follows the same steps as
   * siteConstructor.
   */
  private static WifiPasspointDmTree.SubscriptionUpdate siteCreateFromParcel(WifiPasspointDmTree$SubscriptionUpdate$1 $receiver, Parcel in) {
    Linkage $linkage = Linkage.cells.get(3);
    if ($linkage == null) {
      try {
        $linkage = Linkage.keep(3, Linkage.site(handleBootstrap(), MethodHandles.lookup(), "createFromParcel", typeCreateFromParcel(), handleCreateFromParcel(), 0), null);
      } catch (LinkageError $error) {
        $linkage = Linkage.keep(3, null, $error);
      }
    }
    try {
      CallSite $site = (CallSite) ($linkage.get()) ;
      // The cast fixes the symbolic return type to SubscriptionUpdate; without it invokeExact
      // would expect a return type of Object and fail with WrongMethodTypeException.
      return (WifiPasspointDmTree.SubscriptionUpdate) $site.getTarget().invokeExact($receiver, in);
    } catch (Throwable $throwable) {
      throw Linkage.pass($throwable);
    }
  }

  private static MethodType typeCreateFromParcel() {
    Class<?>[] $parameterTypes = {  WifiPasspointDmTree$SubscriptionUpdate$1.class, Parcel.class};
    return MethodType.methodType(WifiPasspointDmTree.SubscriptionUpdate.class, $parameterTypes);
  }

  /**
   * With the receiver prepended, the handle type (receiver, Parcel)SubscriptionUpdate equals
   * typeCreateFromParcel(), which the check in Linkage.site requires.
   */
  private static MethodHandle handleCreateFromParcel() {
    Linkage $linkage = Linkage.cells.get(4);
    if ($linkage == null) {
      try {
        $linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(WifiPasspointDmTree$SubscriptionUpdate$1.class, "$$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_SubscriptionUpdate_1$createFromParcel", typeCreateFromParcelHandle(), WifiPasspointDmTree$SubscriptionUpdate$1.class), null);
      } catch (ReflectiveOperationException $error) {
        $linkage = Linkage.keep(4, null, Linkage.failure($error));
      } catch (LinkageError $error) {
        $linkage = Linkage.keep(4, null, $error);
      }
    }
    return (MethodHandle) ($linkage.get()) ;
  }

  private static MethodType typeCreateFromParcelHandle() {
    Class<?>[] $parameterTypes = {Parcel.class};
    return MethodType.methodType(WifiPasspointDmTree.SubscriptionUpdate.class, $parameterTypes);
  }

  /**
   * Slots 5 and 6 hold the newArray site and handle, linked the same way as the other sites.
   */
  private static WifiPasspointDmTree.SubscriptionUpdate[] siteNewArray(WifiPasspointDmTree$SubscriptionUpdate$1 $receiver, int size) {
    Linkage $linkage = Linkage.cells.get(5);
    if ($linkage == null) {
      try {
        $linkage = Linkage.keep(5, Linkage.site(handleBootstrap(), MethodHandles.lookup(), "newArray", typeNewArray(), handleNewArray(), 0), null);
      } catch (LinkageError $error) {
        $linkage = Linkage.keep(5, null, $error);
      }
    }
    try {
      CallSite $site = (CallSite) ($linkage.get()) ;
      // size stays an int so the call type matches (receiver, int)SubscriptionUpdate[]; an Integer
      // would not satisfy invokeExact.
      return (WifiPasspointDmTree.SubscriptionUpdate[]) $site.getTarget().invokeExact($receiver, size);
    } catch (Throwable $throwable) {
      throw Linkage.pass($throwable);
    }
  }

  private static MethodType typeNewArray() {
    Class<?>[] $parameterTypes = {  WifiPasspointDmTree$SubscriptionUpdate$1.class, int.class};
    return MethodType.methodType(WifiPasspointDmTree.SubscriptionUpdate[].class, $parameterTypes);
  }

  private static MethodHandle handleNewArray() {
    Linkage $linkage = Linkage.cells.get(6);
    if ($linkage == null) {
      try {
        $linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(WifiPasspointDmTree$SubscriptionUpdate$1.class, "$$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_SubscriptionUpdate_1$newArray", typeNewArrayHandle(), WifiPasspointDmTree$SubscriptionUpdate$1.class), null);
      } catch (ReflectiveOperationException $error) {
        $linkage = Linkage.keep(6, null, Linkage.failure($error));
      } catch (LinkageError $error) {
        $linkage = Linkage.keep(6, null, $error);
      }
    }
    return (MethodHandle) ($linkage.get()) ;
  }

  private static MethodType typeNewArrayHandle() {
    Class<?>[] $parameterTypes = {int.class};
    return MethodType.methodType(WifiPasspointDmTree.SubscriptionUpdate[].class, $parameterTypes);
  }

  /**
   * Slot 7 holds the initializing site whose target yields the object stored in __robo_data__.
   */
  private static Object siteInit(WifiPasspointDmTree$SubscriptionUpdate$1 $receiver) {
    Linkage $linkage = Linkage.cells.get(7);
    if ($linkage == null) {
      try {
        // Unlike the other sites, this bootstrap gets only lookup, name and type, matching the
        // three parameters of typeBootstrapInit, with arguments[2] being typeInit().
        $linkage = Linkage.keep(7, Linkage.site(handleInit(), MethodHandles.lookup(), "initializing", typeInit()), null);
      } catch (LinkageError $error) {
        $linkage = Linkage.keep(7, null, $error);
      }
    }
    try {
      CallSite $site = (CallSite) ($linkage.get()) ;
      return (Object) $site.getTarget().invokeExact($receiver);
    } catch (Throwable $throwable) {
      throw Linkage.pass($throwable);
    }
  }

  /**
   * Slot 8 caches the handle to InvokeDynamicSupport.bootstrapInit used by siteInit.
   */
  private static MethodHandle handleInit() {
    Linkage $linkage = Linkage.cells.get(8);
    if ($linkage == null) {
      try {
        $linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", typeBootstrapInit()), null);
      } catch (ReflectiveOperationException $error) {
        $linkage = Linkage.keep(8, null, Linkage.failure($error));
      } catch (LinkageError $error) {
        $linkage = Linkage.keep(8, null, $error);
      }
    }
    return (MethodHandle) ($linkage.get()) ;
  }

  private static MethodType typeBootstrapInit() {
    Class<?>[] $parameterTypes = {  MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, $parameterTypes);
  }

  private static MethodType typeInit() {
    Class<?>[] $parameterTypes = {WifiPasspointDmTree$SubscriptionUpdate$1.class};
    return MethodType.methodType(Object.class, $parameterTypes);
  }

  /**
   * Holds one link result, either a value or the LinkageError raised while producing it, for one
   * slot of cells.
   */
  private static final class Linkage {

    final Object value;

    final LinkageError error;

    Linkage(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Nine slots, indices 0 through 8, one per site or handle used above.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);

    /**
     * compareAndSet from null means only the first value stored in a slot survives; a thread that
     * loses the race gets the winner's value back, so all callers share one CallSite or handle.
     */
    static Linkage keep(final int cell, final Object value, final LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * A stored error is thrown again on every call, so a slot that failed to link keeps failing.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * arguments[0] is the Lookup, [1] the name and [2] the expected MethodType; the bootstrap's
     * result must be a CallSite whose target has exactly that type.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        final Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Maps a reflective failure to the LinkageError a direct link would raise; for example, a
     * NoSuchMethodException becomes a NoSuchMethodError with the same message and that exception
     * as cause.
     */
    static LinkageError failure(ReflectiveOperationException cause) {
      // An existing LinkageError cause is returned as-is instead of being wrapped again.
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError) cause.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) {
        error = new IllegalAccessError(cause.getMessage());
      }
      if (cause instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(cause.getMessage());
      }
      if (cause instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(cause.getMessage());
      }
      // The new error was built from the message alone, so its cause is still unset and can be set
      // here once.
      error.initCause(cause.getCause() == null ? cause : cause.getCause());
      return error;
    }

    /**
     * T is erased, so the cast does nothing at runtime and the original throwable leaves
     * unchanged; the RuntimeException return type lets callers write throw pass(...) so the
     * compiler sees that path end.
     */
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }
}
