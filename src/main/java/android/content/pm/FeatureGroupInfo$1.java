/*
 * Implements the Parcelable.Creator for FeatureGroupInfo, but each public entry point reaches its
 * private body only through a CallSite obtained from Robolectric's InvokeDynamicSupport bootstrap
 * methods, not by a direct call. Each call site and each method handle is resolved once and stored
 * in one slot of the shared Linkage.cells array. A failed lookup is stored in the same slot. Later
 * calls reuse the stored target or rethrow the stored error. The constructor first fills
 * __robo_data__ through the "initializing" site and then runs the "__constructor__" site, and
 * createFromParcel and newArray route to their private bodies the same way.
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

@DoNotMock(
    "This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class,"
        + " adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or"
        + " enhancing a Robolectric Shadow for it")
public class FeatureGroupInfo$1 implements Parcelable.Creator<FeatureGroupInfo>, ShadowedObject {
  /**
   * $$robo$init runs first, so __robo_data__ is already set when the "__constructor__" call site
   * is invoked with this creator.
   */
  FeatureGroupInfo$1() {
    $$robo$init();
    linkConstructor(this);
  }

  /**
   * Real body behind createFromParcel. It builds an empty FeatureGroupInfo and fills its features
   * array with entries read from the parcel using FeatureInfo.CREATOR.
   */
  private final FeatureGroupInfo $$robo$$android_content_pm_FeatureGroupInfo_1$createFromParcel(
      Parcel source) {
    FeatureGroupInfo featureGroup = new FeatureGroupInfo();
    featureGroup.features = source.createTypedArray(FeatureInfo.CREATOR);
    return featureGroup;
  }

  /**
   * Real body behind newArray. A negative size makes the array creation throw
   * NegativeArraySizeException.
   */
  private final FeatureGroupInfo[] $$robo$$android_content_pm_FeatureGroupInfo_1$newArray(
      int size) {
    return new FeatureGroupInfo[size];
  }

  private void $$robo$$android_content_pm_FeatureGroupInfo_1$__constructor__() {}

  private void __constructor__() {
    $$robo$$android_content_pm_FeatureGroupInfo_1$__constructor__();
  }

  /**
   * Per-instance data returned by linkInit. It is transient, so Java serialization does not carry
   * it.
   */
  public transient Object __robo_data__;

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Only the first call stores a value, so later calls keep the existing data and never run the
   * "initializing" site again.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = linkInit(this);
    }
  }

  /**
   * Uses cell 0. The bootstrap receives the lookup, the name "__constructor__", the site type
   * (FeatureGroupInfo$1)void, the handle of the private constructor body and the int 0.
   */
  private static void linkConstructor(FeatureGroupInfo$1 creator) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(0, Linkage.site(BootstrapHandle.bootstrapHandle(),
                MethodHandles.lookup(), "__constructor__",
                ConstructorType.constructorType(),
                constructorHandle(),
                0), null);
      } catch (LinkageError error) {
        // A linkage failure is kept in the cell, so every later construction rethrows the same
        // error instead of retrying the lookup.
        linkage = Linkage.keep(0, null, error);
      }
    }
    // invokeExact needs the symbolic type (FeatureGroupInfo$1)void to match the site type exactly.
    // That holds because the call passes a FeatureGroupInfo$1 and uses no result.
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(creator);
    } catch (Throwable thrown) {
      // pass rethrows the original throwable unchanged, so errors from the target reach the caller
      // without being wrapped.
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  /** Caches a resolved call site or method handle, or the linkage error raised resolving it. */
  private static final class Linkage {
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only the first value stored in a cell is kept. A thread that loses the compareAndSet race
     * gets the winner's Linkage back from cells.get, so every caller ends up with the same object.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * Rethrows the error stored for this cell on every call, and returns the stored value only
     * when no error was recorded.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * arguments[2] is the requested MethodType, because the arguments follow the bootstrap
     * parameter order of lookup, name, type and then any extras. A result that is not a CallSite,
     * or whose target type differs, throws inside the try. It is therefore wrapped by the
     * Throwable catch and reaches the caller as a BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrapHandle, Object... arguments) {
      try {
        Object result = bootstrapHandle.invokeWithArguments(arguments);
        if (result instanceof CallSite) {
          if (((CallSite) result).getTarget().type().equals((MethodType) arguments[2])) {
            return result;
          } else {
            throw new WrongMethodTypeException();
          }
        }
        throw new ClassCastException();
      } catch (Error error) {
        throw error;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrapHandle, Object... arguments) {
      try {
        if (bootstrapHandle.type().parameterCount() < 2
            || bootstrapHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(
            bootstrapHandle.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Maps a reflective lookup failure onto the matching linkage error. For example, a
     * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
     * exception. A cause that is already a LinkageError is returned as is. Any other exception
     * type falls back to IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
      if (reflectiveOperationException.getCause() instanceof LinkageError) {
        return (LinkageError) reflectiveOperationException.getCause();
      }
      LinkageError result =
          new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
      if (reflectiveOperationException instanceof IllegalAccessException) {
        result = new IllegalAccessError(reflectiveOperationException.getMessage());
      }
      if (reflectiveOperationException instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(reflectiveOperationException.getMessage());
      }
      if (reflectiveOperationException instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(reflectiveOperationException.getMessage());
      }
      result.initCause(reflectiveOperationException.getCause() == null
          ? reflectiveOperationException : reflectiveOperationException.getCause());
      return result;
    }

    /**
     * The cast to T is erased at runtime, so the throwable is thrown as it is, and checked
     * exceptions escape without a throws clause. The RuntimeException return type exists only so
     * that callers can write "throw pass(...)".
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T) throwable;
    }

    final Object value;

    final LinkageError error;

    /**
     * Nine slots, and each is used by exactly one lookup: 0 constructor site, 1 bootstrap handle,
     * 2 constructor body handle, 3 createFromParcel site, 4 its body handle, 5 newArray site, 6
     * its body handle, 7 init site, 8 bootstrapInit handle.
     */
    static final AtomicReferenceArray<Linkage> cells =
        new AtomicReferenceArray<>(9);
  }

  /**
   * Uses cell 1, which is shared by the constructor, createFromParcel and newArray sites, so
   * InvokeDynamicSupport.bootstrap is looked up once for all three.
   */
  private static final class BootstrapHandle {
    static MethodHandle bootstrapHandle() {
      Linkage linkage = Linkage.cells.get(1);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(1,
              MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
                  "bootstrap", BootstrapType.bootstrapType()),
              null);
        } catch (ReflectiveOperationException exception) {
          linkage = Linkage.keep(1, null, Linkage.failure(exception));
        } catch (LinkageError error) {
          linkage = Linkage.keep(1, null, error);
        }
      }
      return (MethodHandle) linkage.get();
    }
  }

  private static final class BootstrapType {
    static MethodType bootstrapType() {
      // Matches the argument list that Linkage.site passes: lookup, name, site type, target handle
      // and an int.
      return MethodType.methodType(CallSite.class, BootstrapType.parameters());
    }

    private static Class<?>[] parameters() {
      return new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class,
          MethodHandle.class, int.class};
    }
  }

  private static final class ConstructorType {
    static MethodType constructorType() {
      // The receiver is an explicit first parameter because the call site is invoked with the
      // creator as its first argument.
      return MethodType.methodType(void.class, ConstructorType.parameters());
    }

    private static Class<?>[] parameters() {
      return new Class<?>[] {FeatureGroupInfo$1.class};
    }
  }

  /**
   * Uses cell 2. findSpecial with this class as the special caller binds directly to this class's
   * private body without virtual dispatch. The handle's own type is ()void plus the leading
   * receiver.
   */
  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(2,
            MethodHandles.lookup().findSpecial(
                FeatureGroupInfo$1.class,
                "$$robo$$android_content_pm_FeatureGroupInfo_1$__constructor__",
                NoArgsVoidType.noArgsVoidType(),
                FeatureGroupInfo$1.class), null);
      } catch (ReflectiveOperationException exception) {
        linkage = Linkage.keep(2, null, Linkage.failure(exception));
      } catch (LinkageError error) {
        linkage = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static final class NoArgsVoidType {
    static MethodType noArgsVoidType() {
      return MethodType.methodType(void.class, NoArgsVoidType.parameters());
    }

    private static Class<?>[] parameters() {
      return new Class<?>[] {};
    }
  }

  @Override
  public FeatureGroupInfo createFromParcel(Parcel parcel) {
    return linkCreateFromParcel(this, parcel);
  }

  /**
   * Same pattern as linkConstructor, using cells 3 and 4. The site type is (FeatureGroupInfo$1,
   * Parcel)FeatureGroupInfo.
   */
  private static FeatureGroupInfo linkCreateFromParcel(
      FeatureGroupInfo$1 creator, Parcel parcel) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, Linkage.site(BootstrapHandle.bootstrapHandle(),
                MethodHandles.lookup(), "createFromParcel",
                CreateFromParcelSiteType.createFromParcelSiteType(),
                createFromParcelHandle(),
                0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(3, null, error);
      }
    }
    try {
      // The cast gives invokeExact the symbolic return type FeatureGroupInfo. Without it the exact
      // type would not match the site type and the call would throw WrongMethodTypeException.
      return (FeatureGroupInfo)
          ((CallSite) linkage.get()).getTarget().invokeExact(creator, parcel);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  private static final class CreateFromParcelSiteType {
    static MethodType createFromParcelSiteType() {
      return MethodType.methodType(
          FeatureGroupInfo.class, CreateFromParcelSiteType.parameters());
    }

    private static Class<?>[] parameters() {
      return new Class<?>[] {FeatureGroupInfo$1.class, Parcel.class};
    }
  }

  /**
   * Uses cell 4. It looks up the private createFromParcel body, whose type
   * (Parcel)FeatureGroupInfo gains the receiver as its first parameter through findSpecial.
   */
  private static MethodHandle createFromParcelHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4,
            MethodHandles.lookup().findSpecial(
                FeatureGroupInfo$1.class,
                "$$robo$$android_content_pm_FeatureGroupInfo_1$createFromParcel",
                CreateFromParcelType.createFromParcelType(),
                FeatureGroupInfo$1.class), null);
      } catch (ReflectiveOperationException exception) {
        linkage = Linkage.keep(4, null, Linkage.failure(exception));
      } catch (LinkageError error) {
        linkage = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static final class CreateFromParcelType {
    static MethodType createFromParcelType() {
      return MethodType.methodType(FeatureGroupInfo.class,
          CreateFromParcelType.parameters());
    }

    private static Class<?>[] parameters() {
      return new Class<?>[] {Parcel.class};
    }
  }

  @Override
  public FeatureGroupInfo[] newArray(int size) {
    return linkNewArray(this, size);
  }

  /**
   * Uses cells 5 and 6. The cast to FeatureGroupInfo[] matches the site's return type, which
   * invokeExact requires.
   */
  private static FeatureGroupInfo[] linkNewArray(
      FeatureGroupInfo$1 creator, int size) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5, Linkage.site(BootstrapHandle.bootstrapHandle(),
                MethodHandles.lookup(), "newArray",
                NewArraySiteType.newArraySiteType(),
                newArrayHandle(),
                0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(5, null, error);
      }
    }
    try {
      return (FeatureGroupInfo[]) ((CallSite) linkage.get())
          .getTarget().invokeExact(creator, size);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  private static final class NewArraySiteType {
    static MethodType newArraySiteType() {
      return MethodType.methodType(
          FeatureGroupInfo[].class, NewArraySiteType.parameters());
    }

    private static Class<?>[] parameters() {
      return new Class<?>[] {FeatureGroupInfo$1.class, int.class};
    }
  }

  /**
   * Uses cell 6 for the private newArray body of type (int)FeatureGroupInfo[], with the receiver
   * added in front by findSpecial.
   */
  private static MethodHandle newArrayHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(6,
            MethodHandles.lookup().findSpecial(
                FeatureGroupInfo$1.class,
                "$$robo$$android_content_pm_FeatureGroupInfo_1$newArray",
                NewArrayType.newArrayType(),
                FeatureGroupInfo$1.class), null);
      } catch (ReflectiveOperationException exception) {
        linkage = Linkage.keep(6, null, Linkage.failure(exception));
      } catch (LinkageError error) {
        linkage = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static final class NewArrayType {
    static MethodType newArrayType() {
      return MethodType.methodType(FeatureGroupInfo[].class,
          NewArrayType.parameters());
    }

    private static Class<?>[] parameters() {
      return new Class<?>[] {int.class};
    }
  }

  /**
   * Uses cell 7. Unlike the other sites, it passes only the lookup, the name "initializing" and
   * the type (FeatureGroupInfo$1)Object, with no target handle or int. The (Object) cast keeps
   * invokeExact's return type equal to the site's Object return type.
   */
  private static Object linkInit(FeatureGroupInfo$1 creator) {
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(7, Linkage.site(InitHandle.initHandle(),
                MethodHandles.lookup(), "initializing",
                InitSiteType.initSiteType()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(7, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(creator);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  /**
   * Uses cell 8 and looks up InvokeDynamicSupport.bootstrapInit, whose three parameters match the
   * arguments that linkInit passes to Linkage.site.
   */
  private static final class InitHandle {
    static MethodHandle initHandle() {
      Linkage linkage = Linkage.cells.get(8);
      if (linkage == null) {
        try {
          linkage = Linkage.keep(8,
              MethodHandles.lookup().findStatic(InvokeDynamicSupport.class,
                  "bootstrapInit", BootstrapInitType.bootstrapInitType()),
              null);
        } catch (ReflectiveOperationException exception) {
          linkage = Linkage.keep(8, null, Linkage.failure(exception));
        } catch (LinkageError error) {
          linkage = Linkage.keep(8, null, error);
        }
      }
      return (MethodHandle) linkage.get();
    }
  }

  private static final class BootstrapInitType {
    static MethodType bootstrapInitType() {
      return MethodType.methodType(CallSite.class, BootstrapInitType.parameters());
    }

    private static Class<?>[] parameters() {
      return new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
    }
  }

  private static final class InitSiteType {
    static MethodType initSiteType() {
      return MethodType.methodType(Object.class,
          InitSiteType.parameters());
    }

    private static Class<?>[] parameters() {
      return new Class<?>[] {FeatureGroupInfo$1.class};
    }
  }
}
