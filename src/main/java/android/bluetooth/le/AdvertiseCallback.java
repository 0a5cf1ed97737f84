/*
 * Gives a callback base whose onStartSuccess and onStartFailure do nothing by default. Both
 * callbacks and the constructor are dispatched through Robolectric's invokedynamic support. Each
 * public method passes its arguments to a static site method. On first use that method links a
 * CallSite through InvokeDynamicSupport.bootstrap with a direct handle to the private method
 * holding the empty body, then calls the site's target. Links, bootstrap handles and link failures
 * share a nine-cell table in Linkage$, where each cell keeps its first stored entry. Construction
 * sets __robo_data__ before the __constructor__ site runs.
 */
package android.bluetooth.le;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Being abstract, it is only instantiated through subclasses. They override the two callbacks, and
 * a super call still reaches the empty bodies through the sites.
 */
public abstract class AdvertiseCallback implements ShadowedObject {
  private void __constructor__() {
    $$robo$$android_bluetooth_le_AdvertiseCallback$__constructor__();
  }

  /**
   * settingsInEffect is handed to site$1 without a null check and reaches an empty body.
   */
  public void onStartSuccess(AdvertiseSettings settingsInEffect) {
    site$1(this, settingsInEffect);
  }

  /**
   * errorCode is not checked, so values outside the codes below pass through the same way.
   */
  public void onStartFailure(int errorCode) {
    site$2(this, errorCode);
  }

  public transient java.lang.Object __robo_data__;

  /**
   * Six distinct codes, 0 through 5. onStartFailure takes its code as a plain int and does not
   * compare it with these.
   */
  public static int ADVERTISE_SUCCESS = 0;
  public static int ADVERTISE_FAILED_DATA_TOO_LARGE = 1;
  public static int ADVERTISE_FAILED_TOO_MANY_ADVERTISERS = 2;
  public static int ADVERTISE_FAILED_ALREADY_STARTED = 3;
  public static int ADVERTISE_FAILED_INTERNAL_ERROR = 4;
  public static int ADVERTISE_FAILED_FEATURE_UNSUPPORTED = 5;

  protected void $$robo$init() {
    // Called first in the constructor. The null test means a value that is already set is kept.
    if (__robo_data__ == null) {
      __robo_data__ = site$3(this);
    }
  }

  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  private void $$robo$$android_bluetooth_le_AdvertiseCallback$__constructor__() {
  }

  /**
   * Target of handle$2. findSpecial adds the receiver, turning (AdvertiseSettings)void into
   * (AdvertiseCallback, AdvertiseSettings)void, which equals type$3 as Linkage$.site demands.
   */
  private final void $$robo$$android_bluetooth_le_AdvertiseCallback$onStartSuccess(AdvertiseSettings settingsInEffect) {
  }

  /**
   * Target of handle$3: (int)void becomes (AdvertiseCallback, int)void, equal to type$5.
   */
  private final void $$robo$$android_bluetooth_le_AdvertiseCallback$onStartFailure(int errorCode) {
  }

  /**
   * Runs for every subclass instance through super(). Data is set by $$robo$init before the
   * __constructor__ site receives this.
   */
  public AdvertiseCallback() {
    // Initialize the robo data
    $$robo$init();
    site$0(this);
  }

  // Call sites below are linked lazily through Robolectric's invokedynamic bootstrap methods.
  private static void site$0(AdvertiseCallback self) {
    // Cell 0 caches the constructor site, or the LinkageError from linking it. Errors replayed by
    // handle$0 or handle$1 during linking are caught here as well and stored in this cell.
    Linkage$ linked = Linkage$.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage$.keep(0,
            Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(0, null, error);
      }
    }
    // The target is invoked with exactly (AdvertiseCallback)void. Checked exceptions it throws are
    // rethrown through pass without wrapping.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static MethodHandle handle$0() {
    // Cell 1 caches the bootstrap handle used by site$0, site$1 and site$2, so the lookup runs
    // once. failure turns a reflective exception into the matching LinkageError before it is
    // stored.
    Linkage$ linked = Linkage$.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage$.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(1, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * A five-parameter bootstrap signature. Its last two slots receive the target handle and the int
   * 0 passed by each site.
   */
  private static MethodType type$0() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
        int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType type$1() {
    Class<?>[] parameters = {AdvertiseCallback.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle handle$1() {
    // Cell 2 holds the handle to the private empty constructor body. findSpecial with this class
    // as caller reaches the private method and puts the receiver first.
    Linkage$ linked = Linkage$.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage$.keep(2,
            MethodHandles.lookup()
                .findSpecial(AdvertiseCallback.class,
                    "$$robo$$android_bluetooth_le_AdvertiseCallback$__constructor__", type$2(),
                    AdvertiseCallback.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(2, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType type$2() {
    Class<?>[] parameters = {};
    return MethodType.methodType(void.class, parameters);
  }

  private static void site$1(AdvertiseCallback self, AdvertiseSettings settingsInEffect) {
    // Cell 3 holds the onStartSuccess site, built from type$3 and handle$2. Cell 4 holds that
    // handle.
    Linkage$ linked = Linkage$.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage$.keep(3,
            Linkage$.site(handle$0(), MethodHandles.lookup(), "onStartSuccess", type$3(), handle$2(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(3, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, settingsInEffect);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static MethodType type$3() {
    Class<?>[] parameters = {AdvertiseCallback.class, AdvertiseSettings.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle handle$2() {
    Linkage$ linked = Linkage$.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage$.keep(4,
            MethodHandles.lookup()
                .findSpecial(AdvertiseCallback.class,
                    "$$robo$$android_bluetooth_le_AdvertiseCallback$onStartSuccess", type$4(),
                    AdvertiseCallback.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(4, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType type$4() {
    Class<?>[] parameters = {AdvertiseSettings.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static void site$2(AdvertiseCallback self, int errorCode) {
    // Cell 5 holds the onStartFailure site, built from type$5 and handle$3. Cell 6 holds that
    // handle.
    Linkage$ linked = Linkage$.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage$.keep(5,
            Linkage$.site(handle$0(), MethodHandles.lookup(), "onStartFailure", type$5(), handle$3(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(5, null, error);
      }
    }
    // Because the call type is exact, the int stays unboxed all the way to the target.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self, errorCode);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static MethodType type$5() {
    Class<?>[] parameters = {AdvertiseCallback.class, int.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle handle$3() {
    Linkage$ linked = Linkage$.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage$.keep(6,
            MethodHandles.lookup()
                .findSpecial(AdvertiseCallback.class,
                    "$$robo$$android_bluetooth_le_AdvertiseCallback$onStartFailure", type$6(),
                    AdvertiseCallback.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(6, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType type$6() {
    Class<?>[] parameters = {int.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static Object site$3(AdvertiseCallback self) {
    // Cell 7 links the initializing site through bootstrapInit with only lookup, name and type$8.
    // Its target returns the object stored in __robo_data__.
    Linkage$ linked = Linkage$.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage$.keep(7, Linkage$.site(handle$4(), MethodHandles.lookup(), "initializing", type$8()),
            null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(7, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static MethodHandle handle$4() {
    // Cell 8 caches bootstrapInit apart from cell 1 because the two signatures differ.
    Linkage$ linked = Linkage$.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage$.keep(8,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$7()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(8, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(8, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * The bootstrapInit signature takes three arguments and returns a CallSite.
   */
  private static MethodType type$7() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType type$8() {
    Class<?>[] parameters = {AdvertiseCallback.class};
    return MethodType.methodType(Object.class, parameters);
  }

  // Caches each linked call site or handle, or the linkage error it failed with.
  private static final class Linkage$ {
    /**
     * Nine slots, 0 to 8, one for each site or handle above. A slot is written only from null and
     * never changes afterwards.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage$ keep(int cell, Object value, LinkageError error) {
      // compareAndSet keeps the first result when threads race, and every thread returns the kept
      // one, so all callers share one site or one error.
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return cells.get(cell);
    }

    /**
     * A cached error is thrown again on every call, so linking is not retried after a failure.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * arguments[2] is the expected MethodType. A result that is not a CallSite, or whose target
     * type differs, is rejected. Any non-Error thrown here or by the bootstrap becomes a
     * BootstrapMethodError, which the site caches as a LinkageError.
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
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * A LinkageError cause is returned directly. Otherwise access, method and field lookups map to
     * their matching errors, and any other exception maps to IncompatibleClassChangeError. The
     * cause is set to the exception's own cause when present, else to the exception itself.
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
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable without declaring it.
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // The erased cast lets any throwable escape unchanged without a throws clause. The
      // RuntimeException return type allows throw pass(...).
      throw (T) thrown;
    }
  }
}
