/*
 * A Parcel creator for SeekBarPreference.SavedState whose public methods and constructor do not
 * run their bodies directly. Each one goes through a CallSite from Robolectric's
 * InvokeDynamicSupport, which gets a handle to the matching private body and decides the target.
 * Call sites and handles are built on first use and cached per slot in the nested Linkage table,
 * which all instances share. A failed link is cached too and rethrown on every later call.
 * Construction first fills __robo_data__ through the init site and then runs the constructor site.
 */
package android.preference;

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
 * Standard Parcelable creator, which just wraps the constructor to satisfy the
 * interface.
 */
@DoNotMock(
        "This class is final. Consider either:\n"
                + "1. Using the real class.\n"
                + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
                + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SeekBarPreference$SavedState$1
        implements
            Parcelable.Creator<SeekBarPreference.SavedState>,
            ShadowedObject {

  /**
   * Empty body that the constructor site is linked to through constructorHandle; the creator has
   * no fields of its own to set up.
   */
  private void $$robo$$android_preference_SeekBarPreference_SavedState_1$__constructor__() {}

  /**
   * Per-instance object returned by the init site. It is transient, so Java serialization leaves
   * it out, and $$robo$init fills it before the constructor site runs.
   */
  public transient Object __robo_data__;

  /**
   * Real body of createFromParcel, reached only through the handle in slot 4; it reads the state
   * with the SavedState parcel constructor.
   */
  private final SeekBarPreference.SavedState $$robo$$android_preference_SeekBarPreference_SavedState_1$createFromParcel(Parcel in) {
    return new SeekBarPreference.SavedState(in);
  }

  @Override()
  public SeekBarPreference.SavedState createFromParcel(Parcel in) {
    // Dispatches through the call site in slot 3, so the target the bootstrap installed decides
    // the result, which need not be the private body above.
    return createFromParcelSite(this, in);
  }

  private final SeekBarPreference.SavedState[] $$robo$$android_preference_SeekBarPreference_SavedState_1$newArray(int size) {
    // Allocates an array whose elements are all null. A negative size throws
    // NegativeArraySizeException, and Linkage.pass hands it to the caller unchanged.
    return new SeekBarPreference.SavedState[size];
  }

  @Override()
  public SeekBarPreference.SavedState[] newArray(int size) {
    // Goes through the call site in slot 5 rather than allocating directly.
    return newArraySite(this, size);
  }

  private void __constructor__() {
    $$robo$$android_preference_SeekBarPreference_SavedState_1$__constructor__();
  }

  SeekBarPreference$SavedState$1() {
    // Runs first, so __robo_data__ is already set when the constructor site's target runs.
    $$robo$init();
    // Links slot 0 on the first construction; later constructions reuse the same call site.
    constructorSite(this);
  }

  protected void $$robo$init() {
    // The null check makes the init site run at most once per instance, even if $$robo$init is
    // called again.
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static void constructorSite(SeekBarPreference$SavedState$1 shadowedObject_) {
    // Slot 0 caches the constructor call site; a null cell means no thread has linked it yet.
    Linkage link = Linkage.cells.get(0);
    if (link == null) {
      try {
        // The bootstrap receives the lookup, the name, the site type, the direct handle to the
        // private body and 0. Linkage.site checks that the returned target matches
        // constructorSiteType. If two threads race here, keep stores only the first result and
        // both use it.
        link = Linkage.keep(
            0,
            Linkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "__constructor__",
                constructorSiteType(),
                constructorHandle(),
                0),
            null);
      } catch (LinkageError error) {
        // Catches errors from the bootstrap itself and cached errors rethrown by bootstrapHandle
        // or constructorHandle. It stores them, so every later construction fails the same way
        // without retrying.
        link = Linkage.keep(0, null, error);
      }
    }
    // get rethrows a cached LinkageError here. invokeExact needs the exact
    // (SeekBarPreference$SavedState$1)void type, which the check in Linkage.site guarantees.
    try {
      ((CallSite) link.get()).getTarget().invokeExact(shadowedObject_);
    } catch (Throwable t) {
      // Rethrows any throwable from the target unwrapped, including checked ones, because pass is
      // declared to throw only an inferred unchecked type.
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Slot 1 holds the static bootstrap method of InvokeDynamicSupport, shared by the three call
    // sites in slots 0, 3 and 5.
    Linkage link = Linkage.cells.get(1);
    if (link == null) {
      try {
        link =
            Linkage.keep(
                1,
                MethodHandles
                    .lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                null);
      } catch (ReflectiveOperationException e) {
        // Reflective failures are turned into the matching LinkageError before caching, so callers
        // only ever see errors.
        link = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        link = Linkage.keep(1, null, e);
      }
    }
    // Throws the cached error on every call if the lookup failed.
    return (MethodHandle) link.get();
  }

  private static MethodType bootstrapType() {
    // Must match the bootstrap signature exactly: lookup, name, site type, target handle and an
    // int, returning a CallSite; any mismatch makes findStatic fail.
    return MethodType.methodType(
        CallSite.class,
        new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class,
            MethodHandle.class, int.class});
  }

  private static MethodType constructorSiteType() {
    // The receiver is an explicit first parameter because the site is invoked as a static function
    // that takes the instance.
    return MethodType.methodType(void.class, new Class<?>[] {SeekBarPreference$SavedState$1.class});
  }

  private static MethodHandle constructorHandle() {
    // Slot 2 uses findSpecial with this class as the special caller, which binds the private body
    // directly without virtual dispatch.
    Linkage link = Linkage.cells.get(2);
    if (link == null) {
      try {
        link =
            Linkage.keep(
                2,
                MethodHandles
                    .lookup()
                    .findSpecial(
                        SeekBarPreference$SavedState$1.class,
                        "$$robo$$android_preference_SeekBarPreference_SavedState_1$__constructor__",
                        constructorImplType(),
                        SeekBarPreference$SavedState$1.class),
                null);
      } catch (ReflectiveOperationException e) {
        link = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        link = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) link.get();
  }

  private static MethodType constructorImplType() {
    // The receiver is not listed because findSpecial prepends it, giving the
    // (SeekBarPreference$SavedState$1)void shape that the site type expects.
    return MethodType.methodType(void.class, new Class<?>[] {});
  }

  private static SeekBarPreference.SavedState createFromParcelSite(SeekBarPreference$SavedState$1 shadowedObject_, Parcel in) {
    // Same link-then-cache pattern as constructorSite, with slot 3 for the site and slot 4 for its
    // handle.
    Linkage link = Linkage.cells.get(3);
    if (link == null) {
      try {
        link = Linkage.keep(
            3,
            Linkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "createFromParcel",
                createFromParcelSiteType(),
                createFromParcelHandle(),
                0),
            null);
      } catch (LinkageError error) {
        link = Linkage.keep(3, null, error);
      }
    }
    try {
      // The cast is needed because invokeExact's result type must equal the site type's return,
      // SavedState.
      return ((SeekBarPreference.SavedState) ((CallSite) link.get()).getTarget().invokeExact(shadowedObject_, in));
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType createFromParcelSiteType() {
    return MethodType
        .methodType(
            SeekBarPreference.SavedState.class,
            new Class<?>[] {SeekBarPreference$SavedState$1.class, Parcel.class});
  }

  private static MethodHandle createFromParcelHandle() {
    // Slot 4 binds the private createFromParcel body. Its (Parcel)SavedState type gains the
    // receiver as first parameter, which matches createFromParcelSiteType.
    Linkage link = Linkage.cells.get(4);
    if (link == null) {
      try {
        link =
            Linkage.keep(
                4,
                MethodHandles
                    .lookup()
                    .findSpecial(
                        SeekBarPreference$SavedState$1.class,
                        "$$robo$$android_preference_SeekBarPreference_SavedState_1$createFromParcel",
                        createFromParcelImplType(),
                        SeekBarPreference$SavedState$1.class),
                null);
      } catch (ReflectiveOperationException e) {
        link = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        link = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) link.get();
  }

  private static MethodType createFromParcelImplType() {
    return MethodType.methodType(SeekBarPreference.SavedState.class, new Class<?>[] {Parcel.class});
  }

  private static SeekBarPreference.SavedState[] newArraySite(SeekBarPreference$SavedState$1 shadowedObject_, int size) {
    // Slots 5 and 6 hold the newArray site and its handle, linked the same way.
    Linkage link = Linkage.cells.get(5);
    if (link == null) {
      try {
        link = Linkage.keep(
            5,
            Linkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "newArray",
                newArraySiteType(),
                newArrayHandle(),
                0),
            null);
      } catch (LinkageError error) {
        link = Linkage.keep(5, null, error);
      }
    }
    try {
      // The int is passed unboxed, because invokeExact requires the argument type to be exactly
      // int.
      return ((SeekBarPreference.SavedState[]) ((CallSite) link.get()).getTarget().invokeExact(shadowedObject_, size));
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType newArraySiteType() {
    return MethodType
        .methodType(
            SeekBarPreference.SavedState[].class,
            new Class<?>[] {SeekBarPreference$SavedState$1.class, int.class});
  }

  private static MethodHandle newArrayHandle() {
    Linkage link = Linkage.cells.get(6);
    if (link == null) {
      try {
        link =
            Linkage.keep(
                6,
                MethodHandles
                    .lookup()
                    .findSpecial(
                        SeekBarPreference$SavedState$1.class,
                        "$$robo$$android_preference_SeekBarPreference_SavedState_1$newArray",
                        newArrayImplType(),
                        SeekBarPreference$SavedState$1.class),
                null);
      } catch (ReflectiveOperationException e) {
        link = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        link = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) link.get();
  }

  private static MethodType newArrayImplType() {
    return MethodType.methodType(SeekBarPreference.SavedState[].class, new Class<?>[] {int.class});
  }

  private static Object initSite(SeekBarPreference$SavedState$1 shadowedObject_) {
    // Slot 7 uses a different bootstrap, bootstrapInit, which takes only lookup, name and type and
    // no target handle.
    Linkage link = Linkage.cells.get(7);
    if (link == null) {
      try {
        link = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
      } catch (LinkageError error) {
        link = Linkage.keep(7, null, error);
      }
    }
    try {
      // Whatever the target returns becomes __robo_data__ for this instance.
      return (Object) ((CallSite) link.get()).getTarget().invokeExact(shadowedObject_);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    // Slot 8 is found with the three-argument type from initBootstrapType; if the signature does
    // not match, a NoSuchMethodError is cached.
    Linkage link = Linkage.cells.get(8);
    if (link == null) {
      try {
        link =
            Linkage.keep(
                8,
                MethodHandles
                    .lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
                null);
      } catch (ReflectiveOperationException e) {
        link = Linkage.keep(8, null, Linkage.failure(e));
      } catch (LinkageError e) {
        link = Linkage.keep(8, null, e);
      }
    }
    return (MethodHandle) link.get();
  }

  private static MethodType initBootstrapType() {
    return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  private static MethodType initSiteType() {
    return MethodType.methodType(Object.class, new Class<?>[] {SeekBarPreference$SavedState$1.class});
  }

  /**
   * Thread-safe cache of linked values, indexed by slot. Every caller stores either a value or the
   * LinkageError that stopped it from being linked.
   */
  private static final class Linkage {

    /**
     * Nine slots, indexes 0 to 8, one for each site or handle used above; any other index throws
     * IndexOutOfBoundsException.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int index, Object value, LinkageError error) {
      // compareAndSet keeps the first entry written; a later writer's entry is discarded and it
      // reads back the winner. All threads therefore agree on one value or one error per slot.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      if (error != null) {
        // Rethrows the same error object every time, so its stack trace points to the first
        // failure.
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle callback, Object... arguments) {
      try {
        // arguments[2] is the MethodType passed third, after the lookup and the name.
        Object site = callback.invokeWithArguments(arguments);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        // Catching a type mismatch here gives a clear error, instead of a failure later inside
        // invokeExact at the call points.
        if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error e) {
        throw e;
      } catch (Throwable throwable) {
        // Other throwables are wrapped in BootstrapMethodError, which is a LinkageError, so the
        // callers' LinkageError catch blocks can cache them.
        throw new BootstrapMethodError(throwable);
      }
    }

    static Object constant(MethodHandle callback, Object... arguments) {
      try {
        if (callback.type().parameterCount() < 2
            || callback.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles
            .identity((Class<?>) arguments[2])
            .invoke(callback.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static LinkageError failure(ReflectiveOperationException exception) {
      // A wrapped LinkageError is returned as it is rather than wrapped again.
      if (exception.getCause() instanceof LinkageError) {
        return (LinkageError) exception.getCause();
      }
      // Default for other reflective exceptions, which the three checks below may replace. For
      // example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is
      // that exception.
      LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof IllegalAccessException) {
        error = new IllegalAccessError(exception.getMessage());
      }
      if (exception instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(exception.getMessage());
      }
      if (exception instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(exception.getMessage());
      }
      error.initCause(exception.getCause() == null ? exception : exception.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      // The cast is erased, so the throwable is thrown as it is; the RuntimeException return type
      // only lets callers write throw pass(t).
      throw (T) throwable;
    }
  }
}
