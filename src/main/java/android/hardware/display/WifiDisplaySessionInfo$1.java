/*
 * Implements a Parcelable.Creator that rebuilds WifiDisplaySessionInfo objects from a Parcel, with
 * each public entry point routed through a lazily linked CallSite rather than calling its body
 * directly. The constructor, createFromParcel and newArray each pass the receiver to a link
 * method. On first use, that method asks InvokeDynamicSupport.bootstrap for a CallSite, handing it
 * a handle to the matching private body, and then invokes the site's target. Per-instance data is
 * created from the instance initializer through a second bootstrap, bootstrapInit, and is exposed
 * by $$robo$getData. Resolved handles, sites and link failures are cached in a shared nine-slot
 * Linkage array, so all instances reuse one resolution per slot.
 */
package android.hardware.display;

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
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class WifiDisplaySessionInfo$1
    implements Parcelable.Creator<WifiDisplaySessionInfo>, ShadowedObject {
  {
    // Runs before the constructor body, so __robo_data__ is already set when linkConstructor
    // dispatches; $$robo$init itself skips the work when the field is non-null.
    $$robo$init();
  }

  @SuppressWarnings("UnusedDeclaration")
  private void $$robo$$android_hardware_display_WifiDisplaySessionInfo_1$__constructor__() {
  }

  private void __constructor__() {
    $$robo$$android_hardware_display_WifiDisplaySessionInfo_1$__constructor__();
  }

  /**
   * The body only dispatches through the constructor call site; what actually runs is the target
   * of the CallSite that the bootstrap returned, which was given the empty private body as its
   * handle argument.
   */
  WifiDisplaySessionInfo$1() {
    linkConstructor(this);
  }

  /**
   * Holds the object returned by the initializing call site; transient, so default Java
   * serialization skips it, and $$robo$init only assigns it while it is null.
   */
  public transient Object __robo_data__;

  @Override
  public WifiDisplaySessionInfo createFromParcel(Parcel parcel) {
    return linkCreateFromParcel(this, parcel);
  }

  @SuppressWarnings({"unused", "UnusedDeclaration"})
  private final WifiDisplaySessionInfo $$robo$$android_hardware_display_WifiDisplaySessionInfo_1$createFromParcel(
      Parcel source) {
    // Fields are read by position: an int flag (any non-zero value, e.g. 1 or 2, gives client
    // true), an int session, then the group id, passphrase and ip strings. A Parcel carries no
    // field tags, so this order has to match how the data was laid out.
    boolean client = source.readInt() != 0;
    int session = source.readInt();
    String groupId = source.readString();
    String passphrase = source.readString();
    String ip = source.readString();
    return new WifiDisplaySessionInfo(client, session, groupId, passphrase, ip);
  }

  @SuppressWarnings({"unused", "UnusedDeclaration"})
  private final WifiDisplaySessionInfo[] $$robo$$android_hardware_display_WifiDisplaySessionInfo_1$newArray(
      int size) {
    // A negative size throws NegativeArraySizeException, which linkNewArray rethrows unchanged
    // through Linkage.pass.
    return new WifiDisplaySessionInfo[size];
  }

  @Override
  public WifiDisplaySessionInfo[] newArray(int size) {
    return linkNewArray(this, size);
  }

  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = linkInit(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static void linkConstructor(WifiDisplaySessionInfo$1 caller) {
    // The outer read skips resolution once slot 0 is filled; if two threads both find it empty,
    // keep's compare-and-set keeps only the first cell, so every thread ends up invoking the same
    // CallSite.
    if (Linkage.cells.get(0) == null) {
      Linkage cell = Linkage.cells.get(0);
      if (cell == null) {
        try {
          cell =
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
        } catch (LinkageError thrown) {
          // A failed link is cached as well, so each later construction rethrows the same
          // LinkageError from Linkage.get instead of retrying.
          cell = Linkage.keep(0, null, thrown);
        }
      }
    }
    // invokeExact needs the call's static type to equal the target's type, here
    // (WifiDisplaySessionInfo$1)void, which Linkage.site has already checked against
    // constructorType; any throwable, checked or not, leaves unchanged through pass.
    try {
      ((CallSite) Linkage.cells.get(0).get()).getTarget().invokeExact(caller);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  /**
   * Slot 1 holds the bootstrap handle shared by the constructor, createFromParcel and newArray
   * sites.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage cell = Linkage.cells.get(1);
    if (cell == null) {
      try {
        cell =
            Linkage.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
                null);
      } catch (ReflectiveOperationException thrown) {
        // Reflective lookup failures are turned into LinkageErrors so they can be cached and
        // rethrown like link errors.
        cell = Linkage.keep(1, null, Linkage.failure(thrown));
      } catch (LinkageError thrown) {
        cell = Linkage.keep(1, null, thrown);
      }
    }
    return (MethodHandle) cell.get();
  }

  /**
   * Matches the bootstrap's parameters in order: lookup, name, requested type, private body
   * handle, and a trailing int that every site here passes as 0.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(
        CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
  }

  private static MethodType constructorType() {
    return MethodType.methodType(void.class, WifiDisplaySessionInfo$1.class);
  }

  /**
   * findSpecial with this class as special caller gives non-virtual access to the private body;
   * the handle gains the receiver as first parameter, so noArgsType ()void becomes
   * (WifiDisplaySessionInfo$1)void, the same as constructorType.
   */
  private static MethodHandle constructorHandle() {
    Linkage cell = Linkage.cells.get(2);
    if (cell == null) {
      try {
        cell =
            Linkage.keep(
                2,
                MethodHandles.lookup()
                    .findSpecial(
                        WifiDisplaySessionInfo$1.class,
                        "$$robo$$android_hardware_display_WifiDisplaySessionInfo_1$__constructor__",
                        noArgsType(),
                        WifiDisplaySessionInfo$1.class),
                null);
      } catch (ReflectiveOperationException thrown) {
        cell = Linkage.keep(2, null, Linkage.failure(thrown));
      } catch (LinkageError thrown) {
        cell = Linkage.keep(2, null, thrown);
      }
    }
    return (MethodHandle) cell.get();
  }

  private static MethodType noArgsType() {
    return MethodType.methodType(void.class);
  }

  private static WifiDisplaySessionInfo linkCreateFromParcel(
      WifiDisplaySessionInfo$1 caller, Parcel parcel) {
    // Same lazy pattern as linkConstructor, using slot 3 for the site and slot 4 for the body
    // handle.
    if (Linkage.cells.get(3) == null) {
      Linkage cell = Linkage.cells.get(3);
      if (cell == null) {
        try {
          cell =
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
        } catch (LinkageError thrown) {
          cell = Linkage.keep(3, null, thrown);
        }
      }
    }
    try {
      // The cast is part of the exact call type: without it invokeExact would be typed to return
      // Object and fail against the (WifiDisplaySessionInfo$1, Parcel)WifiDisplaySessionInfo
      // target.
      return (WifiDisplaySessionInfo)
          ((CallSite) Linkage.cells.get(3).get()).getTarget().invokeExact(caller, parcel);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  private static MethodType createFromParcelType() {
    return MethodType.methodType(
        WifiDisplaySessionInfo.class,
        WifiDisplaySessionInfo$1.class,
        Parcel.class);
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage cell = Linkage.cells.get(4);
    if (cell == null) {
      try {
        cell =
            Linkage.keep(
                4,
                MethodHandles.lookup()
                    .findSpecial(
                        WifiDisplaySessionInfo$1.class,
                        "$$robo$$android_hardware_display_WifiDisplaySessionInfo_1$createFromParcel",
                        parcelType(),
                        WifiDisplaySessionInfo$1.class),
                null);
      } catch (ReflectiveOperationException thrown) {
        cell = Linkage.keep(4, null, Linkage.failure(thrown));
      } catch (LinkageError thrown) {
        cell = Linkage.keep(4, null, thrown);
      }
    }
    return (MethodHandle) cell.get();
  }

  /**
   * Receiver-less type of the private createFromParcel body; findSpecial prepends the receiver so
   * the handle matches createFromParcelType.
   */
  private static MethodType parcelType() {
    return MethodType.methodType(WifiDisplaySessionInfo.class, Parcel.class);
  }

  private static WifiDisplaySessionInfo[] linkNewArray(
      WifiDisplaySessionInfo$1 caller, int size) {
    // Same lazy pattern, using slot 5 for the site and slot 6 for the body handle.
    if (Linkage.cells.get(5) == null) {
      Linkage cell = Linkage.cells.get(5);
      if (cell == null) {
        try {
          cell =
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
        } catch (LinkageError thrown) {
          cell = Linkage.keep(5, null, thrown);
        }
      }
    }
    try {
      return (WifiDisplaySessionInfo[])
          ((CallSite) Linkage.cells.get(5).get()).getTarget().invokeExact(caller, size);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  private static MethodType newArrayType() {
    return MethodType.methodType(
        WifiDisplaySessionInfo[].class, WifiDisplaySessionInfo$1.class, int.class);
  }

  private static MethodHandle newArrayHandle() {
    Linkage cell = Linkage.cells.get(6);
    if (cell == null) {
      try {
        cell =
            Linkage.keep(
                6,
                MethodHandles.lookup()
                    .findSpecial(
                        WifiDisplaySessionInfo$1.class,
                        "$$robo$$android_hardware_display_WifiDisplaySessionInfo_1$newArray",
                        sizeType(),
                        WifiDisplaySessionInfo$1.class),
                null);
      } catch (ReflectiveOperationException thrown) {
        cell = Linkage.keep(6, null, Linkage.failure(thrown));
      } catch (LinkageError thrown) {
        cell = Linkage.keep(6, null, thrown);
      }
    }
    return (MethodHandle) cell.get();
  }

  private static MethodType sizeType() {
    return MethodType.methodType(WifiDisplaySessionInfo[].class, int.class);
  }

  /**
   * Unlike the other link methods, this one checks slot 7 only once and builds its site with
   * bootstrapInit, which takes only lookup, name and type, with no body handle; the object the
   * target returns becomes the instance's __robo_data__.
   */
  private static Object linkInit(WifiDisplaySessionInfo$1 caller) {
    Linkage cell = Linkage.cells.get(7);
    if (cell == null) {
      try {
        cell =
            Linkage.keep(
                7,
                Linkage.site(
                    bootstrapInitHandle(),
                    MethodHandles.lookup(),
                    "initializing",
                    initType()),
                null);
      } catch (LinkageError thrown) {
        cell = Linkage.keep(7, null, thrown);
      }
    }
    try {
      return (Object) ((CallSite) Linkage.cells.get(7).get()).getTarget().invokeExact(caller);
    } catch (Throwable thrown) {
      throw Linkage.<RuntimeException>pass(thrown);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage cell = Linkage.cells.get(8);
    if (cell == null) {
      try {
        cell =
            Linkage.keep(
                8,
                MethodHandles.lookup()
                    .findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
                null);
      } catch (ReflectiveOperationException thrown) {
        cell = Linkage.keep(8, null, Linkage.failure(thrown));
      } catch (LinkageError thrown) {
        cell = Linkage.keep(8, null, thrown);
      }
    }
    return (MethodHandle) cell.get();
  }

  private static MethodType bootstrapInitType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }

  private static MethodType initType() {
    return MethodType.methodType(Object.class, WifiDisplaySessionInfo$1.class);
  }

  /**
   * A slot holds either a resolved value or the LinkageError from resolving it, and is never
   * replaced once set.
   */
  private static final class Linkage {
    /**
     * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor body, 3 createFromParcel site,
     * 4 its body, 5 newArray site, 6 its body, 7 initializing site, 8 bootstrapInit handle.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet only fills an empty slot, so when two threads resolve at once, the losing cell
     * is dropped and both get the winning cell back from the second read.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Object get() {
      // A cached failure is thrown again on every access rather than being re-resolved.
      if (error != null) throw error;
      return value;
    }

    /**
     * arguments[0] is the lookup, [1] the name and [2] the requested MethodType. The bootstrap
     * must return a CallSite whose target has exactly that type; otherwise a ClassCastException or
     * WrongMethodTypeException is raised and, not being an Error, is wrapped in
     * BootstrapMethodError. Errors from the bootstrap pass through as they are.
     */
    static Object site(MethodHandle bsm, Object... arguments) {
      try {
        Object value = bsm.invokeWithArguments(arguments);
        if (!(value instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) value).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
        return value;
      } catch (Error thrown) {
        throw thrown;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bsm, Object... arguments) {
      try {
        if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bsm.invokeWithArguments(arguments));
      } catch (Error thrown) {
        throw thrown;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Maps a reflective failure to the matching LinkageError. For example, a NoSuchMethodException
     * becomes a NoSuchMethodError with the same message and the exception as cause. An exception
     * wrapping a LinkageError yields that error itself, and any other type falls back to
     * IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
      if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
      if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * The unchecked cast to T is erased, so this throws the given Throwable unchanged without
     * declaring it; it never returns, and the RuntimeException return type only lets callers write
     * throw pass(...).
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
