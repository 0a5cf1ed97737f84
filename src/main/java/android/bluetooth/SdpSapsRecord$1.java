/*
 * Builds SdpSapsRecord objects from a Parcel and sizes SdpRecord arrays, but runs neither body
 * directly: each call goes through a CallSite linked by Robolectric's invokedynamic support. A
 * public entry point calls a static site method. On first use that method links a CallSite through
 * InvokeDynamicSupport.bootstrap, passing a direct handle to the private method that holds the
 * real body, and then invokes the site's target. Linked sites, bootstrap handles and link failures
 * are kept in one nine-cell table in Linkage$, where the first stored entry per cell is reused and
 * failures are replayed. The constructor fills __robo_data__ before it dispatches its own
 * __constructor__ site.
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
 * Parcelable.Creator is implemented raw, so createFromParcel and newArray can narrow their return
 * types to SdpSapsRecord and SdpRecord[]. ShadowedObject is satisfied through __robo_data__ and
 * $$robo$getData.
 */
@DoNotMock(
        "This class is final. Consider either:\n"
                + "1. Using the real class.\n"
                + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
                + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow"
                + " for it")
public class SdpSapsRecord$1 implements Parcelable.Creator, ShadowedObject {
  /**
   * Only forwards to the empty body below. The __constructor__ site reaches that body through
   * handle$1, not through this method.
   */
  private void __constructor__() {
    $$robo$$android_bluetooth_SdpSapsRecord_1$__constructor__();
  }

  @Override
  public SdpSapsRecord createFromParcel(Parcel in) {
    // site$1's target is the private body that builds new SdpSapsRecord(in). Whatever that
    // constructor throws comes back unchanged through Linkage$.pass.
    return site$1(this, in);
  }

  @Override
  public SdpRecord[] newArray(int size) {
    // A negative size makes the private body's array creation throw NegativeArraySizeException,
    // which site$2 rethrows as is.
    return site$2(this, size);
  }

  /**
   * Per-instance slot, skipped by Java serialization because it is transient. $$robo$init fills it
   * only while it is null.
   */
  public transient java.lang.Object __robo_data__;


  protected void $$robo$init() {
    // The null test keeps a second call from replacing data that is already set.
    if (__robo_data__ == null) {
      __robo_data__ = site$3(this);
    }
  }

  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * The __constructor__ call site targets this body, so any construction logic belongs here.
   */
  private void $$robo$$android_bluetooth_SdpSapsRecord_1$__constructor__() {
  }

  /**
   * handle$2 finds this body with findSpecial, which adds the receiver. Its type
   * (Parcel)SdpSapsRecord becomes (SdpSapsRecord$1, Parcel)SdpSapsRecord, which equals type$3 as
   * Linkage$.site requires.
   */
  private final SdpSapsRecord $$robo$$android_bluetooth_SdpSapsRecord_1$createFromParcel(Parcel in) {
    return new SdpSapsRecord(in);
  }

  /**
   * For size 3 this yields a length-3 array whose elements are all null. Its type (int)SdpRecord[]
   * gains the receiver to match type$5.
   */
  private final SdpRecord[] $$robo$$android_bluetooth_SdpSapsRecord_1$newArray(int size) {
    return new SdpRecord[size];
  }

  /**
   * The order is fixed: $$robo$init sets the data first, then the __constructor__ site receives
   * this instance.
   */
  SdpSapsRecord$1() {
    // Initialize the robo data
    $$robo$init();
    site$0(this);
  }

  // Call sites below are linked lazily through Robolectric's invokedynamic bootstrap methods.
  private static void site$0(SdpSapsRecord$1 self) {
    // Cell 0 holds the constructor site, and null means it is not linked yet. Linking passes the
    // bootstrap handle, a lookup on this class, the name, the site type, the target handle and the
    // int 0. A LinkageError from linking, including one replayed by handle$0 or handle$1, is
    // stored so every later call fails the same way.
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
    // invokeExact needs the exact type (SdpSapsRecord$1)void, which Linkage$.site has already
    // checked against type$1. Anything thrown, checked or not, leaves through pass without
    // wrapping.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static MethodHandle handle$0() {
    // Cell 1 caches the bootstrap handle shared by site$0, site$1 and site$2, so the static lookup
    // runs once. A reflective failure is stored as a LinkageError; for example, a
    // NoSuchMethodException becomes a NoSuchMethodError.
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
   * The bootstrap takes lookup, name, call-site type, target handle and an int, and returns a
   * CallSite. The last two are the extra handle and the 0 that each site passes.
   */
  private static MethodType type$0() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
        int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType type$1() {
    Class<?>[] parameters = {SdpSapsRecord$1.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle handle$1() {
    // Cell 2 holds the handle to the empty constructor body. findSpecial with this class as caller
    // reaches the private method and takes the receiver as its first argument.
    Linkage$ linked = Linkage$.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage$.keep(2,
            MethodHandles.lookup()
                .findSpecial(SdpSapsRecord$1.class, "$$robo$$android_bluetooth_SdpSapsRecord_1$__constructor__",
                    type$2(), SdpSapsRecord$1.class), null);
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

  private static SdpSapsRecord site$1(SdpSapsRecord$1 self, Parcel in) {
    // Cell 3 holds the createFromParcel site, linked as in site$0 but with type$3 and handle$2.
    Linkage$ linked = Linkage$.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage$.keep(3,
            Linkage$.site(handle$0(), MethodHandles.lookup(), "createFromParcel", type$3(), handle$2(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(3, null, error);
      }
    }
    try {
      // The cast and the argument types must match (SdpSapsRecord$1, Parcel)SdpSapsRecord exactly,
      // or invokeExact throws.
      return (SdpSapsRecord) ((CallSite) linked.get()).getTarget().invokeExact(self, in);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static MethodType type$3() {
    Class<?>[] parameters = {SdpSapsRecord$1.class, Parcel.class};
    return MethodType.methodType(SdpSapsRecord.class, parameters);
  }

  private static MethodHandle handle$2() {
    Linkage$ linked = Linkage$.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage$.keep(4,
            MethodHandles.lookup()
                .findSpecial(SdpSapsRecord$1.class,
                    "$$robo$$android_bluetooth_SdpSapsRecord_1$createFromParcel", type$4(), SdpSapsRecord$1.class),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage$.keep(4, null, Linkage$.failure(error));
      } catch (LinkageError error) {
        linked = Linkage$.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType type$4() {
    Class<?>[] parameters = {Parcel.class};
    return MethodType.methodType(SdpSapsRecord.class, parameters);
  }

  private static SdpRecord[] site$2(SdpSapsRecord$1 self, int size) {
    // Cell 5 holds the newArray site, built from type$5 and handle$3. Cell 6 holds that handle.
    Linkage$ linked = Linkage$.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage$.keep(5,
            Linkage$.site(handle$0(), MethodHandles.lookup(), "newArray", type$5(), handle$3(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage$.keep(5, null, error);
      }
    }
    try {
      // The (SdpRecord[]) cast keeps the invokeExact return type equal to the one in type$5.
      return (SdpRecord[]) ((CallSite) linked.get()).getTarget().invokeExact(self, size);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

  private static MethodType type$5() {
    Class<?>[] parameters = {SdpSapsRecord$1.class, int.class};
    return MethodType.methodType(SdpRecord[].class, parameters);
  }

  private static MethodHandle handle$3() {
    Linkage$ linked = Linkage$.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage$.keep(6,
            MethodHandles.lookup()
                .findSpecial(SdpSapsRecord$1.class, "$$robo$$android_bluetooth_SdpSapsRecord_1$newArray",
                    type$6(), SdpSapsRecord$1.class), null);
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
    return MethodType.methodType(SdpRecord[].class, parameters);
  }

  private static Object site$3(SdpSapsRecord$1 self) {
    // Cell 7 links the initializing site through bootstrapInit, which takes only lookup, name and
    // type, so no target handle or int is passed. The site's target maps this instance to the
    // value kept in __robo_data__.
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
    // Cell 8 is kept apart from cell 1 because bootstrapInit has the three-argument signature
    // type$7.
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

  private static MethodType type$7() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType type$8() {
    Class<?>[] parameters = {SdpSapsRecord$1.class};
    return MethodType.methodType(Object.class, parameters);
  }

  // Caches each linked call site or handle, or the linkage error it failed with.
  private static final class Linkage$ {
    /**
     * One slot for each site or handle, indices 0 to 8 as used above. A slot is written only while
     * it is null, so once set it never changes.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage$ keep(int cell, Object value, LinkageError error) {
      // When threads race, compareAndSet from null lets the first result win. The other threads
      // drop their own result and return the winner's, so every caller sees the same site or
      // error.
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return cells.get(cell);
    }

    /**
     * A stored error is thrown again on every call, so a failed link is never retried.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * arguments[2] is the call-site MethodType, since the arguments begin with lookup, name, type.
     * A result that is not a CallSite, or whose target type differs, is rejected. Those
     * exceptions, like any non-Error thrown by the bootstrap, are wrapped in BootstrapMethodError,
     * a LinkageError that the calling site caches; Errors pass through unchanged.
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
     * A LinkageError cause is returned as is. Otherwise IllegalAccessException maps to
     * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
     * NoSuchFieldError, and any other exception to IncompatibleClassChangeError. The new error's
     * cause is the exception's own cause when present, else the exception itself.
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
      // The cast to T is erased, so the throwable leaves unchanged while nothing checked is
      // declared. The RuntimeException return type lets callers write throw pass(...).
      throw (T) thrown;
    }
  }
}
