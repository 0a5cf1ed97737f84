/*
 * Implements a Parcelable.Creator for LongParcelable whose public methods do not run their bodies
 * directly. Each call goes through a lazily linked CallSite from Robolectric's
 * InvokeDynamicSupport bootstrap, and the site's target is a private $$robo$$ method holding the
 * real body. The constructor first fills __robo_data__ through a separate init call site, then
 * dispatches the constructor body the same way. Call sites and handles live in Linkage's nine
 * static cells, shared by all instances, so each cell is filled once and a linking failure is
 * cached and rethrown on later calls.
 */
package android.hardware.camera2.utils;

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

@DoNotMock(value = "This class is final. Consider either:\n" +
"1. Using the real class.\n" +
"2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
"3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class LongParcelable$1 implements Parcelable.Creator<LongParcelable>, ShadowedObject {
  private void $$robo$$android_hardware_camera2_utils_LongParcelable_1$__constructor__() {}

  /**
   * Holds the actual creation logic and is reached only through the call site built in
   * linkCreateFromParcel, using the handle stored in cell 4.
   */
  private final LongParcelable $$robo$$android_hardware_camera2_utils_LongParcelable_1$createFromParcel(Parcel in) {
    return new LongParcelable(in, null);
  }

  /**
   * Returns an array of size null entries; a negative size throws NegativeArraySizeException.
   */
  private final LongParcelable[] $$robo$$android_hardware_camera2_utils_LongParcelable_1$newArray(int size) {
    return new LongParcelable[size];
  }

  private void __constructor__() {
    $$robo$$android_hardware_camera2_utils_LongParcelable_1$__constructor__();
  }

  /**
   * $$robo$init runs first so that __robo_data__ is set before the constructor body is dispatched
   * through cell 0.
   */
  LongParcelable$1() {
    $$robo$init();
    linkConstructor(this);
  }

  @Override
  public LongParcelable createFromParcel(Parcel parcel) {
    return linkCreateFromParcel(this, parcel);
  }

  @Override
  public LongParcelable[] newArray(int size) {
    return linkNewArray(this, size);
  }

  /**
   * Per-instance data returned by the init call site. $$robo$init writes it only while it is still
   * null, so a null result means init runs again on the next $$robo$init call.
   */
  public transient Object __robo_data__;

  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = linkInit(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Links cell 0 on first use, passing the bootstrap the lookup, the name __constructor__, the
   * site type (LongParcelable$1)void and the handle to the private body. A LinkageError, including
   * one rethrown from a failed cell 1 or 2, is stored in cell 0, so later constructions fail with
   * that error instead of retrying.
   */
  private static void linkConstructor(LongParcelable$1 receiver) {
    Linkage heldLinkage = Linkage.cells.get(0);
    if (heldLinkage == null) {
      try {
        heldLinkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);

      } catch (LinkageError e) {
        heldLinkage = Linkage.keep(0, null, e);
      }
    }
    try {
      // invokeExact needs an exact type match: a LinkageError$1 receiver with the result discarded
      // as void matches constructorType.
      CallSite callSite = (CallSite)heldLinkage.get();
      (callSite.getTarget()).invokeExact(receiver);

    } catch (Throwable throwable) {
      // pass rethrows the throwable unchanged, checked or not, so this throw never receives a
      // returned value.
      throw Linkage.<RuntimeException>pass(throwable);

    }
  }

  /**
   * Finds the static InvokeDynamicSupport.bootstrap once and shares it through cell 1 with the
   * three member call sites.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage heldLinkage = Linkage.cells.get(1);
    if (heldLinkage == null) {
      try {
        heldLinkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);

      } catch (ReflectiveOperationException roe) {
        heldLinkage = Linkage.keep(1, null, Linkage.failure(roe));
      } catch (LinkageError e) {
        heldLinkage = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle)heldLinkage.get();
  }

  private static MethodType bootstrapType() {
    // Parameter order must match how Linkage.site forwards its varargs: lookup, name, site type,
    // target handle, then the int.
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);

  }

  private static MethodType constructorType() {
    return MethodType.methodType(void.class, LongParcelable$1.class);

  }

  private static MethodHandle constructorHandle() {
    Linkage heldLinkage = Linkage.cells.get(2);
    if (heldLinkage == null) {
      try {
        // findSpecial with this class as caller reaches the private method and prepends the
        // receiver, so ()void becomes (LongParcelable$1)void, the type the constructor site
        // checks.
        heldLinkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(LongParcelable$1.class, "$$robo$$android_hardware_camera2_utils_LongParcelable_1$__constructor__", noArgsType(), LongParcelable$1.class), null);

      } catch (ReflectiveOperationException roe) {
        heldLinkage = Linkage.keep(2, null, Linkage.failure(roe));
      } catch (LinkageError e) {
        heldLinkage = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle)heldLinkage.get();
  }

  private static MethodType noArgsType() {
    return MethodType.methodType(void.class);

  }

  private static LongParcelable linkCreateFromParcel(LongParcelable$1 receiver, Parcel parcel) {
    Linkage heldLinkage = Linkage.cells.get(3);
    if (heldLinkage == null) {
      try {
        heldLinkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);

      } catch (LinkageError e) {
        heldLinkage = Linkage.keep(3, null, e);
      }
    }
    try {
      CallSite callSite = (CallSite)heldLinkage.get();
      // The cast is part of the exact call type; without it invokeExact throws
      // WrongMethodTypeException.
      return (LongParcelable)(callSite.getTarget()).invokeExact(receiver, parcel);

    } catch (Throwable throwable) {
      throw Linkage.<RuntimeException>pass(throwable);

    }
  }

  private static MethodType createFromParcelSiteType() {
    return MethodType.methodType(LongParcelable.class, LongParcelable$1.class, Parcel.class);

  }

  private static MethodHandle createFromParcelHandle() {
    Linkage heldLinkage = Linkage.cells.get(4);
    if (heldLinkage == null) {
      try {
        // With the receiver prepended, this handle's type is (LongParcelable$1,
        // Parcel)LongParcelable, equal to createFromParcelSiteType.
        heldLinkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(LongParcelable$1.class, "$$robo$$android_hardware_camera2_utils_LongParcelable_1$createFromParcel", createFromParcelType(), LongParcelable$1.class), null);

      } catch (ReflectiveOperationException roe) {
        heldLinkage = Linkage.keep(4, null, Linkage.failure(roe));
      } catch (LinkageError e) {
        heldLinkage = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle)heldLinkage.get();
  }

  private static MethodType createFromParcelType() {
    return MethodType.methodType(LongParcelable.class, Parcel.class);

  }

  private static LongParcelable[] linkNewArray(LongParcelable$1 receiver, int size) {
    Linkage heldLinkage = Linkage.cells.get(5);
    if (heldLinkage == null) {
      try {
        heldLinkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);

      } catch (LinkageError e) {
        heldLinkage = Linkage.keep(5, null, e);
      }
    }
    try {
      CallSite callSite = (CallSite)heldLinkage.get();
      // The int argument and the array cast keep the call type equal to (LongParcelable$1,
      // int)LongParcelable[].
      return (LongParcelable[])(callSite.getTarget()).invokeExact(receiver, size);

    } catch (Throwable throwable) {
      throw Linkage.<RuntimeException>pass(throwable);

    }
  }

  private static MethodType newArraySiteType() {
    return MethodType.methodType(LongParcelable[].class, LongParcelable$1.class, int.class);

  }

  private static MethodHandle newArrayHandle() {
    Linkage heldLinkage = Linkage.cells.get(6);
    if (heldLinkage == null) {
      try {
        heldLinkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(LongParcelable$1.class, "$$robo$$android_hardware_camera2_utils_LongParcelable_1$newArray", newArrayType(), LongParcelable$1.class), null);

      } catch (ReflectiveOperationException roe) {
        heldLinkage = Linkage.keep(6, null, Linkage.failure(roe));
      } catch (LinkageError e) {
        heldLinkage = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle)heldLinkage.get();
  }

  private static MethodType newArrayType() {
    return MethodType.methodType(LongParcelable[].class, int.class);

  }

  private static Object linkInit(LongParcelable$1 receiver) {
    Linkage heldLinkage = Linkage.cells.get(7);
    if (heldLinkage == null) {
      try {
        // bootstrapInit takes three parameters, so only lookup, name and site type are passed;
        // args[2] is still the type Linkage.site checks.
        heldLinkage = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);

      } catch (LinkageError e) {
        heldLinkage = Linkage.keep(7, null, e);
      }
    }
    try {
      CallSite callSite = (CallSite)heldLinkage.get();
      return (Object)(callSite.getTarget()).invokeExact(receiver);

    } catch (Throwable throwable) {
      throw Linkage.<RuntimeException>pass(throwable);

    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage heldLinkage = Linkage.cells.get(8);
    if (heldLinkage == null) {
      try {
        heldLinkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);

      } catch (ReflectiveOperationException roe) {
        heldLinkage = Linkage.keep(8, null, Linkage.failure(roe));
      } catch (LinkageError e) {
        heldLinkage = Linkage.keep(8, null, e);
      }
    }
    return (MethodHandle)heldLinkage.get();
  }

  private static MethodType initBootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);

  }

  private static MethodType initSiteType() {
    return MethodType.methodType(Object.class, LongParcelable$1.class);

  }

  // Lazily linked call sites and handles; the first stored value or error per cell wins.
  private static final class Linkage {
    /**
     * Cells 0, 3, 5 and 7 hold call sites, 1 and 8 bootstrap handles, and 2, 4 and 6 target
     * handles; a new cell needs a larger capacity.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet stores only into an empty cell, and the cell's content is returned either way,
     * so a thread that lost the race drops its own result and uses the winner's.
     */
    static Linkage keep(int cellIndex, Object value, LinkageError error) {
      cells.compareAndSet(cellIndex, null, new Linkage(value, error));
      return cells.get(cellIndex);
    }

    Object get() {
      // A cached failure is rethrown as the same error instance on every call.
      if (error != null) throw error;
      return value;
    }

    /**
     * args[2] is the expected site type, and a result that is not a CallSite or whose target type
     * differs is rejected. Errors pass through unchanged, and other throwables become
     * BootstrapMethodError, a LinkageError that the link methods catch and cache.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)site).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Requires a bootstrap with at least two parameters, the first a Lookup. Its result then
     * passes through an identity handle for the class in args[2], so a value of the wrong class
     * raises ClassCastException, wrapped in BootstrapMethodError.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * A LinkageError cause is returned as is. Otherwise, for example, a NoSuchMethodException with
     * no cause becomes a NoSuchMethodError with its message and itself as cause, and unlisted
     * kinds become IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException roe) {
      if (roe.getCause() instanceof LinkageError) return (LinkageError)roe.getCause();
      LinkageError error = new IncompatibleClassChangeError(roe.getMessage());
      if (roe instanceof IllegalAccessException) error = new IllegalAccessError(roe.getMessage());
      if (roe instanceof NoSuchMethodException) error = new NoSuchMethodError(roe.getMessage());
      if (roe instanceof NoSuchFieldException) error = new NoSuchFieldError(roe.getMessage());
      error.initCause((roe.getCause() == null) ? roe : roe.getCause());
      return error;
    }

    /**
     * The unchecked cast lets any throwable leave a method without being declared. T is inferred
     * as RuntimeException at each call, and the return type only lets callers write throw.
     */
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      throw (T)throwable;
    }
  }
}
