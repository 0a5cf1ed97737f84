/*
 * Supplies the Parcelable.ClassLoaderCreator that rebuilds Fragment.SavedState objects from a
 * Parcel, routing the constructor and every public method through a call site built by
 * Robolectric's InvokeDynamicSupport rather than running the private bodies directly. Each public
 * method hands off to a static *Site helper. On first use, that helper asks a bootstrap method for
 * a CallSite, giving it the method name, the exact call type and a findSpecial handle to the
 * matching private $$robo$$ method. The site, handle or linking failure is then cached in the
 * shared Linkage.cells array, one slot per site or handle, so later calls reuse it. Construction
 * must run $$robo$init before callConstructor, so __robo_data__ exists before any dispatched
 * constructor body runs.
 */
package android.app;

import android.app.Fragment.SavedState;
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
    value =
        "This class is final. Consider either:\n"
            + "1. Using the real class.\n"
            + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
            + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class Fragment$SavedState$1
    implements Parcelable.ClassLoaderCreator<Fragment.SavedState>, ShadowedObject {

  /**
   * Has an empty body. The __constructor__ call site receives a handle to this method, so the
   * creator keeps no state of its own besides __robo_data__.
   */
  private void $$robo$$android_app_Fragment_SavedState_1$__constructor__() {}

  /**
   * Passes a null ClassLoader to SavedState, so this overload behaves like the loader overload
   * with no loader supplied.
   */
  private final Fragment.SavedState $$robo$$android_app_Fragment_SavedState_1$createFromParcel(
      Parcel in) {
    return new SavedState(in, null);
  }

  private final Fragment.SavedState $$robo$$android_app_Fragment_SavedState_1$createFromParcel(
      Parcel in, ClassLoader loader) {
    return new SavedState(in, loader);
  }

  /**
   * A negative size makes the array creation throw NegativeArraySizeException, which reaches the
   * caller through newArraySite without being wrapped.
   */
  private final Fragment.SavedState[] $$robo$$android_app_Fragment_SavedState_1$newArray(int size) {
    return new SavedState[size];
  }

  private void __constructor__() {
    $$robo$$android_app_Fragment_SavedState_1$__constructor__();
  }

  /**
   * The order matters: $$robo$init fills __robo_data__ through the initializing site (cell 9)
   * before callConstructor dispatches the __constructor__ site (cell 0).
   */
  Fragment$SavedState$1() {
    $$robo$init();
    callConstructor(this);
  }

  /**
   * Dispatches through cell 3, whose target must have type (Fragment$SavedState$1,
   * Parcel)SavedState, with this creator as the receiver.
   */
  @Override
  public SavedState createFromParcel(Parcel parcel) {
    return createFromParcelSite(this, parcel);
  }

  /**
   * Dispatches through cell 5, the three-argument site. Cell 3 is separate, so the two overloads
   * never share a call site.
   */
  @Override
  public SavedState createFromParcel(Parcel parcel, ClassLoader loader) {
    return createFromParcelWithLoaderSite(this, parcel, loader);
  }

  /**
   * Dispatches through cell 7. A failure while linking or running the site is rethrown here as it
   * is, not wrapped.
   */
  @Override
  public SavedState[] newArray(int i) {
    return newArraySite(this, i);
  }

  /**
   * Assigns only while the field is null, so calling this again keeps the value from the first
   * call.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = initializingSite(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Marked transient, so Java serialization leaves it out.
   */
  public transient Object __robo_data__;

  /**
   * Links the __constructor__ site once and caches it in cell 0, then calls its target with the
   * instance as the only argument.
   */
  private static void callConstructor(Fragment$SavedState$1 instance) {
    Linkage value;
    Throwable throwable;
    Linkage link = Linkage.cells.get(0);
    value = link;
    // A null cell means this site has not been linked yet. Two threads may both link it, but
    // Linkage.keep publishes only the first result, so both get the same site.
    if (link == null) {
      try {
        value =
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
        // A failed link is stored in the cell as well. Every later construction then rethrows the
        // same error from value.get() instead of trying to link again.
        value = Linkage.keep(0, null, error);
      }
    }
    // Catches every Throwable, including the cached LinkageError and checked exceptions thrown by
    // the target, and rethrows it unchanged through Linkage.pass.
    try {
      ((CallSite) value.get()).getTarget().invokeExact(instance);
      return;
    } catch (Throwable e) {
      throwable = e;
    }
    throw Linkage.<RuntimeException>pass(throwable);
  }

  /**
   * Looks up InvokeDynamicSupport.bootstrap once and caches it in cell 1. The createFromParcel,
   * loader and newArray sites (cells 3, 5 and 7) also use this same handle, as does the
   * constructor site.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage value;
    Throwable error;
    Linkage link = Linkage.cells.get(1);
    value = link;
    if (link == null) {
      try {
        value =
            Linkage.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                null);
      } catch (ReflectiveOperationException e) {
        error = e;
        value = Linkage.keep(1, null, Linkage.failure((ReflectiveOperationException) error));
      } catch (LinkageError e) {
        value = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) value.get();
  }

  /**
   * Lookup, String and MethodType come first, then MethodHandle and int. This order matches the
   * argument list each *Site helper passes to Linkage.site: the lookup, the name, the type, the
   * impl handle and 0.
   */
  private static MethodType bootstrapType() {
    Class<?>[] classes = {
      MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class
    };
    return MethodType.methodType(CallSite.class, classes);
  }

  /**
   * The receiver is the only parameter, because the constructor site takes the new instance and
   * returns nothing.
   */
  private static MethodType constructorType() {
    Class<?>[] classes = {Fragment$SavedState$1.class};
    return MethodType.methodType(void.class, classes);
  }

  /**
   * findSpecial with this class as the special caller binds to this exact private method, with no
   * virtual dispatch. The returned handle takes the receiver as an added first parameter.
   */
  private static MethodHandle constructorHandle() {
    Linkage value;
    Throwable error;
    Linkage link = Linkage.cells.get(2);
    value = link;
    if (link == null) {
      try {
        value =
            Linkage.keep(
                2,
                MethodHandles.lookup()
                    .findSpecial(
                        Fragment$SavedState$1.class,
                        "$$robo$$android_app_Fragment_SavedState_1$__constructor__",
                        constructorImplType(),
                        Fragment$SavedState$1.class),
                null);
      } catch (ReflectiveOperationException e) {
        error = e;
        value = Linkage.keep(2, null, Linkage.failure((ReflectiveOperationException) error));
      } catch (LinkageError e) {
        value = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) value.get();
  }

  /**
   * Has no parameters. findSpecial adds the receiver, giving (Fragment$SavedState$1)void, which
   * matches constructorType.
   */
  private static MethodType constructorImplType() {
    Class<?>[] classes = {};
    return MethodType.methodType(void.class, classes);
  }

  /**
   * Follows the same lazy pattern as callConstructor, using cell 3 for the site and cell 4 for its
   * target handle.
   */
  private static SavedState createFromParcelSite(
      Fragment$SavedState$1 instance, Parcel parcel) {
    Linkage value;
    Throwable throwable;
    Linkage link = Linkage.cells.get(3);
    value = link;
    if (link == null) {
      try {
        value =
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
        value = Linkage.keep(3, null, error);
      }
    }
    try {
      // The (SavedState) cast fixes the return type in the invokeExact call. Without it the call
      // type would not match the site's type exactly, and invokeExact would throw
      // WrongMethodTypeException.
      return (SavedState) ((CallSite) value.get()).getTarget().invokeExact(instance, parcel);
    } catch (Throwable e) {
      throwable = e;
    }
    throw Linkage.<RuntimeException>pass(throwable);
  }

  private static MethodType createFromParcelType() {
    Class<?>[] classes = {Fragment$SavedState$1.class, Parcel.class};
    return MethodType.methodType(SavedState.class, classes);
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage value;
    Throwable error;
    Linkage link = Linkage.cells.get(4);
    value = link;
    if (link == null) {
      try {
        value =
            Linkage.keep(
                4,
                MethodHandles.lookup()
                    .findSpecial(
                        Fragment$SavedState$1.class,
                        "$$robo$$android_app_Fragment_SavedState_1$createFromParcel",
                        createFromParcelImplType(),
                        Fragment$SavedState$1.class),
                null);
      } catch (ReflectiveOperationException e) {
        error = e;
        value = Linkage.keep(4, null, Linkage.failure((ReflectiveOperationException) error));
      } catch (LinkageError e) {
        value = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) value.get();
  }

  /**
   * Example: this type is (Parcel)SavedState. findSpecial adds the receiver, giving
   * (Fragment$SavedState$1, Parcel)SavedState, which is exactly createFromParcelType.
   */
  private static MethodType createFromParcelImplType() {
    Class<?>[] classes = {Parcel.class};
    return MethodType.methodType(SavedState.class, classes);
  }

  /**
   * Uses cells 5 and 6. The name "createFromParcel" is the same as cell 3's, and only the
   * MethodType tells the two overloads apart.
   */
  private static SavedState createFromParcelWithLoaderSite(
      Fragment$SavedState$1 instance, Parcel parcel, ClassLoader classLoader) {
    Linkage value;
    Throwable throwable;
    Linkage link = Linkage.cells.get(5);
    value = link;
    if (link == null) {
      try {
        value =
            Linkage.keep(
                5,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "createFromParcel",
                    createFromParcelWithLoaderType(),
                    createFromParcelWithLoaderHandle(),
                    0),
                null);
      } catch (LinkageError error) {
        value = Linkage.keep(5, null, error);
      }
    }
    try {
      return (SavedState)
          ((CallSite) value.get()).getTarget().invokeExact(instance, parcel, classLoader);
    } catch (Throwable e) {
      throwable = e;
    }
    throw Linkage.<RuntimeException>pass(throwable);
  }

  private static MethodType createFromParcelWithLoaderType() {
    Class<?>[] classes = {Fragment$SavedState$1.class, Parcel.class, ClassLoader.class};
    return MethodType.methodType(SavedState.class, classes);
  }

  /**
   * The name passed here is the same as in createFromParcelHandle. findSpecial picks the loader
   * overload by createFromParcelWithLoaderImplType.
   */
  private static MethodHandle createFromParcelWithLoaderHandle() {
    Linkage value;
    Throwable error;
    Linkage link = Linkage.cells.get(6);
    value = link;
    if (link == null) {
      try {
        value =
            Linkage.keep(
                6,
                MethodHandles.lookup()
                    .findSpecial(
                        Fragment$SavedState$1.class,
                        "$$robo$$android_app_Fragment_SavedState_1$createFromParcel",
                        createFromParcelWithLoaderImplType(),
                        Fragment$SavedState$1.class),
                null);
      } catch (ReflectiveOperationException e) {
        error = e;
        value = Linkage.keep(6, null, Linkage.failure((ReflectiveOperationException) error));
      } catch (LinkageError e) {
        value = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) value.get();
  }

  private static MethodType createFromParcelWithLoaderImplType() {
    Class<?>[] classes = {Parcel.class, ClassLoader.class};
    return MethodType.methodType(SavedState.class, classes);
  }

  /**
   * Uses cell 7 for the site and cell 8 for its handle. The int is passed through to the target
   * unchanged.
   */
  private static SavedState[] newArraySite(Fragment$SavedState$1 instance, int i) {
    Linkage value;
    Throwable throwable;
    Linkage link = Linkage.cells.get(7);
    value = link;
    if (link == null) {
      try {
        value =
            Linkage.keep(
                7,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "newArray",
                    newArrayType(),
                    newArrayHandle(),
                    0),
                null);
      } catch (LinkageError error) {
        value = Linkage.keep(7, null, error);
      }
    }
    try {
      return (SavedState[]) ((CallSite) value.get()).getTarget().invokeExact(instance, i);
    } catch (Throwable e) {
      throwable = e;
    }
    throw Linkage.<RuntimeException>pass(throwable);
  }

  private static MethodType newArrayType() {
    Class<?>[] classes = {Fragment$SavedState$1.class, int.class};
    return MethodType.methodType(SavedState[].class, classes);
  }

  private static MethodHandle newArrayHandle() {
    Linkage value;
    Throwable error;
    Linkage link = Linkage.cells.get(8);
    value = link;
    if (link == null) {
      try {
        value =
            Linkage.keep(
                8,
                MethodHandles.lookup()
                    .findSpecial(
                        Fragment$SavedState$1.class,
                        "$$robo$$android_app_Fragment_SavedState_1$newArray",
                        newArrayImplType(),
                        Fragment$SavedState$1.class),
                null);
      } catch (ReflectiveOperationException e) {
        error = e;
        value = Linkage.keep(8, null, Linkage.failure((ReflectiveOperationException) error));
      } catch (LinkageError e) {
        value = Linkage.keep(8, null, e);
      }
    }
    return (MethodHandle) value.get();
  }

  private static MethodType newArrayImplType() {
    Class<?>[] classes = {int.class};
    return MethodType.methodType(SavedState[].class, classes);
  }

  /**
   * Unlike the other sites, this one is linked through bootstrapInit with only a lookup, a name
   * and a type, so no target handle is passed.
   */
  private static Object initializingSite(Fragment$SavedState$1 instance) {
    Linkage value;
    Throwable throwable;
    Linkage link = Linkage.cells.get(9);
    value = link;
    if (link == null) {
      try {
        value =
            Linkage.keep(
                9,
                Linkage.site(
                    bootstrapInitHandle(),
                    MethodHandles.lookup(),
                    "initializing",
                    initializingType()),
                null);
      } catch (LinkageError error) {
        value = Linkage.keep(9, null, error);
      }
    }
    try {
      // The (Object) cast keeps the invokeExact type at (Fragment$SavedState$1)Object, which
      // matches initializingType.
      return (Object) ((CallSite) value.get()).getTarget().invokeExact(instance);
    } catch (Throwable e) {
      throwable = e;
    }
    throw Linkage.<RuntimeException>pass(throwable);
  }

  /**
   * Caches InvokeDynamicSupport.bootstrapInit in cell 10. Its three-parameter type in
   * bootstrapInitType must match what findStatic finds, or the lookup fails and the failure is
   * cached.
   */
  private static MethodHandle bootstrapInitHandle() {
    Linkage value;
    Throwable error;
    Linkage link = Linkage.cells.get(10);
    value = link;
    if (link == null) {
      try {
        value =
            Linkage.keep(
                10,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
                null);
      } catch (ReflectiveOperationException e) {
        error = e;
        value = Linkage.keep(10, null, Linkage.failure((ReflectiveOperationException) error));
      } catch (LinkageError e) {
        value = Linkage.keep(10, null, e);
      }
    }
    return (MethodHandle) value.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] classes = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, classes);
  }

  private static MethodType initializingType() {
    Class<?>[] classes = {Fragment$SavedState$1.class};
    return MethodType.methodType(Object.class, classes);
  }

  /**
   * Holds one cached linking outcome: either a value (a CallSite or MethodHandle) or the
   * LinkageError to rethrow for that slot.
   */
  private static final class Linkage {
    /**
     * There are 11 slots. Slots 0, 3, 5, 7 and 9 hold call sites, slots 1 and 10 hold bootstrap
     * handles, and slots 2, 4, 6 and 8 hold target handles.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet only fills an empty slot, so the first result stored wins. Returning cells.get
     * instead of the new object hands a losing thread the winner's outcome.
     */
    static Linkage keep(int site, Object value, LinkageError error) {
      cells.compareAndSet(site, null, new Linkage(value, error));
      return cells.get(site);
    }

    /**
     * Throws the stored error every time it is read, so a failed slot stays failed for the life of
     * the class.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Calls the bootstrap, then checks that it returned a CallSite whose target type equals
     * arguments[2], the MethodType the caller will use with invokeExact.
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
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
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
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Turns a reflective lookup failure into a LinkageError. A LinkageError cause is returned
     * itself. Otherwise IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
     * becomes NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything else
     * becomes IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException reflective) {
      if (reflective.getCause() instanceof LinkageError) {
        return (LinkageError) reflective.getCause();
      }
      LinkageError result = new IncompatibleClassChangeError(reflective.getMessage());
      if (reflective instanceof IllegalAccessException) {
        result = new IllegalAccessError(reflective.getMessage());
      }
      if (reflective instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(reflective.getMessage());
      }
      if (reflective instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(reflective.getMessage());
      }
      // The cause is the reflective exception's own cause when it has one, otherwise the
      // reflective exception itself.
      result.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
      return result;
    }

    /**
     * The unchecked cast lets any Throwable, checked or not, leave callers that declare nothing.
     * The RuntimeException return type lets them write throw pass(...), though the method never
     * returns normally.
     */
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }
  }
}
