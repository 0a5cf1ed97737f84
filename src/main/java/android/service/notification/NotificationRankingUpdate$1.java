/*
 * Creates NotificationRankingUpdate objects from a Parcel, and arrays of them, but sends every
 * call, including the constructor body, through call sites built by InvokeDynamicSupport's
 * bootstrap methods. Each public method calls a static helper. The helper links its CallSite once,
 * keeps it in the shared Linkage.cells array, and invokes the site's target with the instance as
 * first argument. Each site is built from a handle to one of the private $$robo$$ methods, which
 * hold the plain bodies. The constructor must run $$robo$init before linkConstructor, so
 * __robo_data__ is filled before the dispatched constructor body runs.
 */
package android.service.notification;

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
      + "1. Using the real class."
      + "\n"
      + "2. If it's a pure data class, adding a Robolectric Builder for it."
      + "\n"
      + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class NotificationRankingUpdate$1
    implements Parcelable.Creator<NotificationRankingUpdate>, ShadowedObject {
  /**
   * Per-instance data returned by the init call site in cell 7. It is set in $$robo$init and read
   * through $$robo$getData. Being transient, Java serialization skips it.
   */
  public transient Object __robo_data__;

  /**
   * Plain constructor body, empty here; constructorHandle binds this method as the target handle
   * for the cell-0 call site.
   */
  private void $$robo$$android_service_notification_NotificationRankingUpdate_1$__constructor__() {}

  /**
   * Plain body of createFromParcel: builds the update from the Parcel's contents through the
   * Parcel constructor. Any exception it throws reaches the caller unchanged through pass.
   */
  private final NotificationRankingUpdate $$robo$$android_service_notification_NotificationRankingUpdate_1$createFromParcel(
      Parcel parcel) {
    return new NotificationRankingUpdate(parcel);
  }

  /**
   * Plain body of newArray, with every element null. A size of 0 gives an empty array. A negative
   * size throws NegativeArraySizeException, which pass rethrows as is.
   */
  private final NotificationRankingUpdate[] $$robo$$android_service_notification_NotificationRankingUpdate_1$newArray(
      int size) {
    return new NotificationRankingUpdate[size];
  }

  private void __constructor__() {
    $$robo$$android_service_notification_NotificationRankingUpdate_1$__constructor__();
  }

  /**
   * $$robo$init comes first so the instance data exists before linkConstructor runs the
   * constructor body through its call site.
   */
  NotificationRankingUpdate$1() {
    $$robo$init();
    linkConstructor(this);
  }

  @Override
  public NotificationRankingUpdate createFromParcel(Parcel parcel) {
    // Dispatches through the cell-3 call site instead of calling the private body directly.
    return createFromParcel(this, parcel);
  }

  @Override
  public NotificationRankingUpdate[] newArray(int size) {
    // Dispatches through the cell-5 call site.
    return newArray(this, size);
  }

  /**
   * Fills __robo_data__ only while it is null, so a repeat call keeps the first value.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = initializeData(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /** Caches each linked call site or method handle, or the error raised while linking it. */
  private static final class Linkage {
    /**
     * One slot per link: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3
     * createFromParcel site, 4 its body handle, 5 newArray site, 6 its body handle, 7 init site, 8
     * init bootstrap handle. Static, so all instances share it.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
    /**
     * Each Linkage built here holds either a value with a null error, or a null value with an
     * error.
     */
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet writes only into an empty slot. If two threads link at once, the first store
     * wins and both get that same entry back. Failures are stored too, so a link that failed once
     * rethrows the same error on every later call instead of retrying.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // Rethrows a cached linkage error on each use.
      if (error != null) throw error;
      return value;
    }

    /**
     * Calls the bootstrap with (lookup, name, type, handle, 0). It accepts the result only if it
     * is a CallSite whose target type equals arguments[2], the MethodType the caller will use with
     * invokeExact. Errors pass through as they are; any other throwable is wrapped in
     * BootstrapMethodError, which callers catch as a LinkageError and cache.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) throw new ClassCastException();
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
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Maps a reflective lookup failure onto a LinkageError. NoSuchMethodException gives
     * NoSuchMethodError, IllegalAccessException gives IllegalAccessError, NoSuchFieldException
     * gives NoSuchFieldError, and anything else gives IncompatibleClassChangeError. A cause that
     * is already a LinkageError is returned unchanged.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError)
        return (LinkageError) thrown.getCause();
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException)
        error = new IllegalAccessError(thrown.getMessage());
      if (thrown instanceof NoSuchMethodException)
        error = new NoSuchMethodError(thrown.getMessage());
      if (thrown instanceof NoSuchFieldException)
        error = new NoSuchFieldError(thrown.getMessage());
      // The new error's cause is the exception's own cause when it has one, otherwise the
      // exception itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * Rethrows any throwable, checked or not, without declaring it: the unchecked cast to T lets a
     * checked exception from invokeExact escape. The RuntimeException return type only lets
     * callers write throw pass(...), so the compiler sees that branch end.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

  /**
   * Runs the constructor body through the cell-0 call site, linking it on first use. The bootstrap
   * receives the body handle from constructorHandle plus a trailing 0.
   */
  private static void linkConstructor(NotificationRankingUpdate$1 instance) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                0,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "__constructor__",
                    constructorType(),
                    constructorHandle(),
                    0),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    // invokeExact needs exactly (NotificationRankingUpdate$1)void, the constructorType that site
    // already checked against the target.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Looks up InvokeDynamicSupport.bootstrap once and caches it in cell 1. A missing or
   * inaccessible method is converted by failure and cached as that error.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(
                        InvokeDynamicSupport.class,
                        "bootstrap",
                        bootstrapType()),
                null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Five parameters, matching the five arguments passed to site: lookup, name, MethodType, body
   * handle and the int 0.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = {
      MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class
    };
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorType() {
    Class<?>[] parameters = {NotificationRankingUpdate$1.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * findSpecial, with this class as caller, binds the private body without virtual dispatch. The
   * handle takes the receiver as an extra first parameter, so noArgsType ()void becomes
   * (NotificationRankingUpdate$1)void, equal to constructorType.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                2,
                MethodHandles.lookup()
                    .findSpecial(
                        NotificationRankingUpdate$1.class,
                        "$$robo$$android_service_notification_NotificationRankingUpdate_1$__constructor__",
                        noArgsType(),
                        NotificationRankingUpdate$1.class),
                null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType noArgsType() {
    Class<?>[] parameters = {};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Same link-then-invoke pattern in cell 3. The cell-4 body handle has type
   * (NotificationRankingUpdate$1, Parcel)NotificationRankingUpdate, which must equal
   * createFromParcelType, or site throws WrongMethodTypeException.
   */
  private static NotificationRankingUpdate createFromParcel(
      NotificationRankingUpdate$1 instance, Parcel parcel) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                3,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "createFromParcel",
                    createFromParcelType(),
                    createFromParcelHandle(),
                    0),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      // The argument and result casts are part of the exact type that invokeExact checks. Without
      // the return cast, the expected return would be Object and the call would fail with
      // WrongMethodTypeException.
      return (NotificationRankingUpdate) ((CallSite) linked.get()).getTarget().invokeExact(instance, (
          Parcel)
          parcel);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType createFromParcelType() {
    Class<?>[] parameters = {NotificationRankingUpdate$1.class, Parcel.class};
    return MethodType.methodType(NotificationRankingUpdate.class, parameters);
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                4,
                MethodHandles.lookup()
                    .findSpecial(
                        NotificationRankingUpdate$1.class,
                        "$$robo$$android_service_notification_NotificationRankingUpdate_1$createFromParcel",
                        parcelType(),
                        NotificationRankingUpdate$1.class),
                null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType parcelType() {
    Class<?>[] parameters = {Parcel.class};
    return MethodType.methodType(NotificationRankingUpdate.class, parameters);
  }

  /**
   * Links the cell-5 site over the cell-6 body handle once, then invokes it for each call.
   */
  private static NotificationRankingUpdate[] newArray(
      NotificationRankingUpdate$1 instance, int size) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                5,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "newArray",
                    newArrayType(),
                    newArrayHandle(),
                    0),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      // (int) keeps the argument primitive, so the call type is (NotificationRankingUpdate$1,
      // int)NotificationRankingUpdate[], as newArrayType requires.
      return (NotificationRankingUpdate[]) ((CallSite) linked.get()).getTarget().invokeExact(instance, (
          int)
          size);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType newArrayType() {
    Class<?>[] parameters = {NotificationRankingUpdate$1.class, int.class};
    return MethodType.methodType(NotificationRankingUpdate[].class, parameters);
  }

  private static MethodHandle newArrayHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                6,
                MethodHandles.lookup()
                    .findSpecial(
                        NotificationRankingUpdate$1.class,
                        "$$robo$$android_service_notification_NotificationRankingUpdate_1$newArray",
                        sizeType(),
                        NotificationRankingUpdate$1.class),
                null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType sizeType() {
    Class<?>[] parameters = {int.class};
    return MethodType.methodType(NotificationRankingUpdate[].class, parameters);
  }

  /**
   * Links the cell-7 init site through bootstrapInit. That bootstrap takes only lookup, name and
   * type, so no body handle or trailing 0 is passed.
   */
  private static Object initializeData(NotificationRankingUpdate$1 instance) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                7,
                Linkage.site(
                    initBootstrapHandle(),
                    MethodHandles.lookup(),
                    "initializing",
                    initType()),
                null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try {
      // The (Object) cast fixes the return type at Object, so the exact call type matches
      // initType.
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Caches the InvokeDynamicSupport.bootstrapInit handle, or its lookup failure, in cell 8.
   */
  private static MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked =
            Linkage.keep(
                8,
                MethodHandles.lookup()
                    .findStatic(
                        InvokeDynamicSupport.class,
                        "bootstrapInit",
                        initBootstrapType()),
                null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(8, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType initBootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initType() {
    Class<?>[] parameters = {NotificationRankingUpdate$1.class};
    return MethodType.methodType(Object.class, parameters);
  }
}
