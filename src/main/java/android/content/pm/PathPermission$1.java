/*
 * Implements a Parcelable.Creator for PathPermission whose constructor, createFromParcel and
 * newArray each forward through a CallSite built by InvokeDynamicSupport.bootstrap, while the real
 * bodies live in private $$robo$$-prefixed methods handed to that bootstrap as method handles.
 * Each call site, handle or LinkageError raised while making one is stored once in a slot of a
 * shared static array of nine cells, so the first caller links and later callers reuse the result.
 * The constructor must run $$robo$init before linkConstructor. Any Throwable from a dispatched
 * call is rethrown unwrapped through pass.
 */
package android.content.pm;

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
 * Instrumented Parcelable.Creator for PathPermission. Every call is dispatched through a lazily
 * bootstrapped call site so that Robolectric can redirect it to a shadow.
 */
@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. "
        + "If it's a pure data class, adding a Robolectric Builder for it.\n3. "
        + "If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class PathPermission$1
    implements Parcelable.Creator<PathPermission>, ShadowedObject {
  /**
   * Holds the object returned by the "initializing" call site; null until $$robo$init runs, after
   * which that method never replaces it.
   */
  public transient Object __robo_data__;

  /**
   * Empty body that the constructor call site receives as its target handle through
   * constructorHandle.
   */
  private void $$robo$$android_content_pm_PathPermission_1$__constructor__() {}

  /**
   * Real body of createFromParcel, handed to the bootstrap as the slot 4 handle; the public method
   * runs it only through the call site's target.
   */
  private final PathPermission $$robo$$android_content_pm_PathPermission_1$createFromParcel(
      Parcel in) {
    return new PathPermission(in);
  }

  /**
   * A size of 0 yields an empty array; a negative size throws NegativeArraySizeException.
   */
  private final PathPermission[] $$robo$$android_content_pm_PathPermission_1$newArray(int size) {
    return new PathPermission[size];
  }

  private void __constructor__() {
    $$robo$$android_content_pm_PathPermission_1$__constructor__();
  }

  PathPermission$1() {
    // Runs first so __robo_data__ is filled before the constructor call site is invoked on this
    // instance.
    $$robo$init();
    linkConstructor(this);
  }

  @Override
  public PathPermission createFromParcel(Parcel in) {
    // Passes this explicitly because the call site's type takes the creator as its first
    // parameter.
    return linkCreateFromParcel(this, in);
  }

  @Override
  public PathPermission[] newArray(int size) {
    return linkNewArray(this, size);
  }

  /**
   * The null check makes repeated calls keep the first data object instead of linking it again.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = linkInit(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static void linkConstructor(PathPermission$1 instance) {
    // Slot 0 holds the constructor call site; if two threads race, both may bootstrap, but keep
    // stores only the first result and both then use it.
    Linkage$ LINK_ = Linkage$.cells.get(0);
    if (LINK_ == null) {
      try {
        LINK_ =
            Linkage$.keep(
                0,
                Linkage$.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "__constructor__",
                    constructorType(),
                    constructorHandle(),
                    0),
                null);
      } catch (LinkageError e) {
        // Caching the error means every later construction rethrows this same LinkageError from
        // get() without retrying the bootstrap.
        LINK_ = Linkage$.keep(0, null, e);
      }
    }
    // invokeExact needs the exact type (PathPermission$1)void, which constructorType supplies and
    // site has already checked against the target.
    try {
      ((CallSite) LINK_.get()).getTarget().invokeExact(instance);
    } catch (Throwable $_Throwable_) {
      // pass rethrows any Throwable, checked ones included, without wrapping it.
      throw Linkage$.pass($_Throwable_);
    }
  }

  /**
   * Slot 1 is shared by the three dispatch linkers; if bootstrapType does not match the
   * bootstrap's real signature, findStatic fails and a NoSuchMethodError is cached for all of
   * them.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage$ LINK_ = Linkage$.cells.get(1);
    if (LINK_ == null) {
      try {
        LINK_ =
            Linkage$.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                null);
      } catch (ReflectiveOperationException e) {
        // failure turns the reflective exception into the matching LinkageError subtype so it can
        // be cached and thrown unchecked.
        LINK_ = Linkage$.keep(1, null, Linkage$.failure(e));
      } catch (LinkageError e) {
        LINK_ = Linkage$.keep(1, null, e);
      }
    }
    return (MethodHandle) LINK_.get();
  }

  private static MethodType bootstrapType() {

    // The bootstrap takes a lookup, a name, the call type, the target handle and an int, which
    // every caller here passes as 0.
    Class<?>[] parameters = {
      MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class
    };
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorType() {

    // The receiver is the only parameter because the constructor body itself takes no arguments.
    Class<?>[] parameters = new Class[] {PathPermission$1.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * findSpecial with PathPermission$1 as caller gives a non-virtual handle to the private method
   * and prepends the receiver, so ()void becomes (PathPermission$1)void, which equals
   * constructorType.
   */
  private static MethodHandle constructorHandle() {
    Linkage$ LINK_ = Linkage$.cells.get(2);
    if (LINK_ == null) {
      try {
        LINK_ =
            Linkage$.keep(
                2,
                MethodHandles.lookup()
                    .findSpecial(
                        PathPermission$1.class,
                        "$$robo$$android_content_pm_PathPermission_1$__constructor__",
                        noArgsType(),
                        PathPermission$1.class),
                null);
      } catch (ReflectiveOperationException e) {
        LINK_ = Linkage$.keep(2, null, Linkage$.failure(e));
      } catch (LinkageError e) {
        LINK_ = Linkage$.keep(2, null, e);
      }
    }
    return (MethodHandle) LINK_.get();
  }

  private static MethodType noArgsType() {

    // The method's own type without the receiver; findSpecial adds the receiver.
    Class<?>[] parameters = new Class[] {};
    return MethodType.methodType(void.class, parameters);
  }

  private static PathPermission linkCreateFromParcel(PathPermission$1 instance, Parcel parcel) {
    Linkage$ LINK_ = Linkage$.cells.get(3);
    if (LINK_ == null) {
      try {
        LINK_ =
            Linkage$.keep(
                3,
                Linkage$.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "createFromParcel",
                    createFromParcelType(),
                    createFromParcelHandle(),
                    0),
                null);
      } catch (LinkageError e) {
        LINK_ = Linkage$.keep(3, null, e);
      }
    }
    try {
      // The cast is required because invokeExact's return type must be PathPermission, exactly
      // matching createFromParcelType.
      return (PathPermission) ((CallSite) LINK_.get()).getTarget().invokeExact(instance, parcel);
    } catch (Throwable $_Throwable_) {
      throw Linkage$.pass($_Throwable_);
    }
  }

  private static MethodType createFromParcelType() {

    // Equals parcelType, (Parcel)PathPermission, with the receiver prepended as findSpecial does
    // for slot 4.
    Class<?>[] parameters = new Class[] {PathPermission$1.class, Parcel.class};
    return MethodType.methodType(PathPermission.class, parameters);
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage$ LINK_ = Linkage$.cells.get(4);
    if (LINK_ == null) {
      try {
        LINK_ =
            Linkage$.keep(
                4,
                MethodHandles.lookup()
                    .findSpecial(
                        PathPermission$1.class,
                        "$$robo$$android_content_pm_PathPermission_1$createFromParcel",
                        parcelType(),
                        PathPermission$1.class),
                null);
      } catch (ReflectiveOperationException e) {
        LINK_ = Linkage$.keep(4, null, Linkage$.failure(e));
      } catch (LinkageError e) {
        LINK_ = Linkage$.keep(4, null, e);
      }
    }
    return (MethodHandle) LINK_.get();
  }

  private static MethodType parcelType() {

    Class<?>[] parameters = new Class[] {Parcel.class};
    return MethodType.methodType(PathPermission.class, parameters);
  }

  private static PathPermission[] linkNewArray(PathPermission$1 instance, int size) {
    Linkage$ LINK_ = Linkage$.cells.get(5);
    if (LINK_ == null) {
      try {
        LINK_ =
            Linkage$.keep(
                5,
                Linkage$.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "newArray",
                    newArrayType(),
                    newArrayHandle(),
                    0),
                null);
      } catch (LinkageError e) {
        LINK_ = Linkage$.keep(5, null, e);
      }
    }
    try {
      // size stays a primitive int; boxing it would change the call type and make invokeExact
      // throw WrongMethodTypeException.
      return (PathPermission[]) ((CallSite) LINK_.get()).getTarget().invokeExact(instance, size);
    } catch (Throwable $_Throwable_) {
      throw Linkage$.pass($_Throwable_);
    }
  }

  private static MethodType newArrayType() {

    Class<?>[] parameters = new Class[] {PathPermission$1.class, int.class};
    return MethodType.methodType(PathPermission[].class, parameters);
  }

  private static MethodHandle newArrayHandle() {
    Linkage$ LINK_ = Linkage$.cells.get(6);
    if (LINK_ == null) {
      try {
        LINK_ =
            Linkage$.keep(
                6,
                MethodHandles.lookup()
                    .findSpecial(
                        PathPermission$1.class,
                        "$$robo$$android_content_pm_PathPermission_1$newArray",
                        intType(),
                        PathPermission$1.class),
                null);
      } catch (ReflectiveOperationException e) {
        LINK_ = Linkage$.keep(6, null, Linkage$.failure(e));
      } catch (LinkageError e) {
        LINK_ = Linkage$.keep(6, null, e);
      }
    }
    return (MethodHandle) LINK_.get();
  }

  private static MethodType intType() {

    Class<?>[] parameters = new Class[] {int.class};
    return MethodType.methodType(PathPermission[].class, parameters);
  }

  /**
   * Uses the separate bootstrapInit with only a lookup, a name and a type, and no target handle;
   * its site goes in slot 7.
   */
  private static Object linkInit(PathPermission$1 instance) {
    Linkage$ LINK_ = Linkage$.cells.get(7);
    if (LINK_ == null) {
      try {
        LINK_ =
            Linkage$.keep(
                7,
                Linkage$.site(
                    bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()),
                null);
      } catch (LinkageError e) {
        LINK_ = Linkage$.keep(7, null, e);
      }
    }
    try {
      // The (Object) cast keeps the call type at (PathPermission$1)Object so it matches initType.
      return (Object) ((CallSite) LINK_.get()).getTarget().invokeExact(instance);
    } catch (Throwable $_Throwable_) {
      throw Linkage$.pass($_Throwable_);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage$ LINK_ = Linkage$.cells.get(8);
    if (LINK_ == null) {
      try {
        LINK_ =
            Linkage$.keep(
                8,
                MethodHandles.lookup()
                    .findStatic(
                        InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
                null);
      } catch (ReflectiveOperationException e) {
        LINK_ = Linkage$.keep(8, null, Linkage$.failure(e));
      } catch (LinkageError e) {
        LINK_ = Linkage$.keep(8, null, e);
      }
    }
    return (MethodHandle) LINK_.get();
  }

  private static MethodType bootstrapInitType() {

    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initType() {

    Class<?>[] parameters = new Class[] {PathPermission$1.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Immutable holder for one slot: either the linked value or the LinkageError raised while
   * linking it.
   */
  private static final class Linkage$ {

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Slots 0, 3 and 5 hold the constructor, createFromParcel and newArray call sites, 2, 4 and 6
     * their target handles, 1 the shared bootstrap, 7 the init call site and 8 the init bootstrap.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(9);

    static Linkage$ keep(int $_index_, Object $_value_, LinkageError $_error_) {
      // compareAndSet succeeds only while the slot is null, so the first holder stored wins;
      // reading the slot back returns that winner even when this thread lost the race.
      cells.compareAndSet($_index_, null, new Linkage$($_value_, $_error_));
      return cells.get($_index_);
    }

    final Object value;
    final LinkageError error;

    Object get() {
      // A cached error is thrown on every get, so a failed link keeps failing in the same way.
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * $_arguments_[2] is the MethodType; the result is rejected if it is not a CallSite or if its
     * target's type differs. Errors pass through unchanged, and other throwables are wrapped in
     * BootstrapMethodError.
     */
    static Object site(MethodHandle $_bootstrap_, Object... $_arguments_) {
      try {
        Object $_cs_ = $_bootstrap_.invokeWithArguments($_arguments_);
        if (!($_cs_ instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) $_cs_).getTarget().type().equals($_arguments_[2])) {
          throw new WrongMethodTypeException();
        }
        return $_cs_;
      } catch (Error $_Error_) {
        throw $_Error_;
      } catch (Throwable $_Throwable_) {
        throw new BootstrapMethodError($_Throwable_);
      }
    }

    static Object constant(MethodHandle $_bootstrap_, Object... $_arguments_) {
      try {
        if ($_bootstrap_.type().parameterCount() < 2
            || $_bootstrap_.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) $_arguments_[2])
            .invoke($_bootstrap_.invokeWithArguments($_arguments_));
      } catch (Error $_Error_) {
        throw $_Error_;
      } catch (Throwable $_Throwable_) {
        throw new BootstrapMethodError($_Throwable_);
      }
    }

    /**
     * A LinkageError cause is returned as is; otherwise, for example, a NoSuchMethodException
     * becomes a NoSuchMethodError with the same message, and other types default to
     * IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError) cause.getCause();
      }
      LinkageError $_conversion_ = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) {
        $_conversion_ = new IllegalAccessError(cause.getMessage());
      }
      if (cause instanceof NoSuchMethodException) {
        $_conversion_ = new NoSuchMethodError(cause.getMessage());
      }
      if (cause instanceof NoSuchFieldException) {
        $_conversion_ = new NoSuchFieldError(cause.getMessage());
      }
      // The cause is the inner cause when there is one, else the reflective exception itself.
      $_conversion_.initCause(cause.getCause() == null ? cause : cause.getCause());
      return $_conversion_;
    }

    /**
     * The unchecked generic cast is erased, so the original throwable is thrown as it is; the
     * RuntimeException return type only lets callers write "throw pass(t)", and no value is ever
     * returned.
     */
    static <$_Instance_ extends Throwable> RuntimeException pass(Throwable $_param_) throws $_Instance_ {
      throw ($_Instance_) $_param_;
    }
  }
}
