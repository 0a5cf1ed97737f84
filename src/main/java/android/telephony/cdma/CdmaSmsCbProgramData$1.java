/*
 * Serves as the Parcelable.Creator for CdmaSmsCbProgramData: createFromParcel builds an instance
 * from a Parcel, and newArray allocates a typed array. The constructor and both public methods do
 * not run their bodies directly. Each goes through a call site built by an InvokeDynamicSupport
 * bootstrap method on first use and cached in one of nine static Linkage slots shared by every
 * instance. The constructor must first fill __robo_data__ through the "initializing" call site,
 * then link its own body. A failure while linking is kept in its slot and thrown again on each
 * later call.
 */
package android.telephony.cdma;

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
 * The message is a hint to Error Prone's DoNotMock check; it has no effect on runtime behaviour.
 */
@DoNotMock(
  "This class is final. Consider either:\n"
      + "1. Using the real class.\n"
      + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
      + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it"
)
public class CdmaSmsCbProgramData$1
    implements Parcelable.Creator<CdmaSmsCbProgramData>, ShadowedObject {
  /**
   * Intentionally empty; the constructor reaches it through the handle cached in slot 2.
   */
  private void $$robo$$android_telephony_cdma_CdmaSmsCbProgramData_1$__constructor__() {
  }

  /**
   * Real createFromParcel body, reached only through the handle in slot 4; it hands the whole
   * parcel to CdmaSmsCbProgramData's Parcel constructor.
   */
  private final CdmaSmsCbProgramData $$robo$$android_telephony_cdma_CdmaSmsCbProgramData_1$createFromParcel(Parcel source) {
    return new CdmaSmsCbProgramData(source);
  }

  /**
   * Size 0 yields an empty array; a negative size throws NegativeArraySizeException.
   */
  private final CdmaSmsCbProgramData[] $$robo$$android_telephony_cdma_CdmaSmsCbProgramData_1$newArray(int size) {
    return new CdmaSmsCbProgramData[size];
  }

  private void __constructor__() {
    $$robo$$android_telephony_cdma_CdmaSmsCbProgramData_1$__constructor__();
  }

  /**
   * $$robo$init runs before linkConstructor so __robo_data__ is already set when the constructor
   * body executes.
   */
  CdmaSmsCbProgramData$1() {
    $$robo$init();
    linkConstructor(this);
  }

  @Override
  public CdmaSmsCbProgramData createFromParcel(Parcel source) {
      return linkCreateFromParcel(this, source);
  }

  @Override
  public CdmaSmsCbProgramData[] newArray(int size) {
      return linkNewArray(this, size);
  }

  /**
   * Assigns only while the field is null, so calling it again keeps the first data object.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = linkInitializing(this);
    }
  }

  /**
   * Returns null if $$robo$init has not run yet.
   */
  public Object $$robo$getData() {
    return __robo_data__;
  }

  // Each call is routed through a lazily bootstrapped call site cached in a Linkage slot.
  private static void linkConstructor(CdmaSmsCbProgramData$1 receiver) {
    Object constructorHandle;
    // Slot 0 holds the constructor call site; slot 1 the bootstrap handle and slot 2 the body
    // handle it links to.
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        // Here args[2] passed to site is constructorType(), the type the bootstrapped target must
        // match. A stored failure from getBootstrapHandle or getConstructorHandle is a
        // LinkageError, so it is caught below and cached in slot 0 as well.
        constructorHandle = Linkage.site(getBootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), getConstructorHandle(), 0);
        // If two threads race, compareAndSet keeps only the first Linkage and both continue with
        // it; the losing call site is discarded.
        linkage = Linkage.keep(0, constructorHandle, null);
      } catch (LinkageError ex) {
        linkage = Linkage.keep(0, null, ex);
      }
    }
    try {
      // The target is read from the CallSite on every call rather than stored, so a call site
      // whose target changes is followed; linkage.get() rethrows a cached link error.
      constructorHandle = (MethodHandle) ((CallSite) linkage.get()).getTarget();
      ((MethodHandle) constructorHandle).invokeExact(receiver);
    } catch (Throwable cause) {
      // pass never returns; it rethrows the original throwable unwrapped, checked or not.
      throw Linkage.pass(cause);
    }
  }

  /**
   * Slot 1 caches the static InvokeDynamicSupport.bootstrap handle, shared by all three method
   * call sites.
   */
  private static MethodHandle getBootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(
            1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
            null);
      } catch (ReflectiveOperationException ex) {
        linkage = Linkage.keep(1, null, Linkage.failure(ex));
      } catch (LinkageError ex) {
        linkage = Linkage.keep(1, null, ex);
      }
    }

    return (MethodHandle) linkage.get();
  }

  /**
   * Matches the Lookup, name, type, handle and int arguments passed to Linkage.site for the
   * constructor and both methods.
   */
  private static MethodType bootstrapType() {
    Class<?>[] args = new Class<?>[] {
      MethodHandles.Lookup.class,
      String.class,
      MethodType.class,
      MethodHandle.class,
      int.class
    };
    return MethodType.methodType(CallSite.class, args);
  }

  /**
   * Exactly (CdmaSmsCbProgramData$1)void, because invokeExact below demands an exact type match
   * with the receiver argument.
   */
  private static MethodType constructorType() {
    Class<?>[] args = new Class<?>[] {CdmaSmsCbProgramData$1.class};
    return MethodType.methodType(void.class, args);
  }

  /**
   * findSpecial with this class as caller binds nonvirtually and adds the receiver as the first
   * parameter, so the handle type becomes (CdmaSmsCbProgramData$1)void, equal to
   * constructorType().
   */
  private static MethodHandle getConstructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(
            2,
            MethodHandles.lookup()
                .findSpecial(
                    CdmaSmsCbProgramData$1.class,
                    "$$robo$$android_telephony_cdma_CdmaSmsCbProgramData_1$__constructor__",
                    emptyVoidType(),
                    CdmaSmsCbProgramData$1.class),
            null);
      } catch (ReflectiveOperationException ex) {
        linkage = Linkage.keep(2, null, Linkage.failure(ex));
      } catch (LinkageError ex) {
        linkage = Linkage.keep(2, null, ex);
      }
    }

    return (MethodHandle) linkage.get();
  }

  private static MethodType emptyVoidType() {
    Class<?>[] args = new Class<?>[0];
    return MethodType.methodType(void.class, args);
  }

  /**
   * Same pattern as linkConstructor, using slot 3 for the call site and slot 4 for the body
   * handle.
   */
  private static CdmaSmsCbProgramData linkCreateFromParcel(CdmaSmsCbProgramData$1 receiver, Parcel source) {
    Object createFromParcelHandle;
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        createFromParcelHandle = Linkage.site(getBootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), getCreateFromParcelHandle(), 0);
        linkage = Linkage.keep(3, createFromParcelHandle, null);
      } catch (LinkageError ex) {
        linkage = Linkage.keep(3, null, ex);
      }
    }
    try {
      createFromParcelHandle = (MethodHandle) ((CallSite) linkage.get()).getTarget();
      // The cast fixes invokeExact's expected return type to CdmaSmsCbProgramData; any other cast
      // would throw WrongMethodTypeException.
      return (CdmaSmsCbProgramData) ((MethodHandle) createFromParcelHandle).invokeExact(receiver, source);
    } catch (Throwable cause) {
      throw Linkage.pass(cause);
    }
  }

  /**
   * Includes the receiver, unlike createFromParcelType, because findSpecial prepends it to the
   * body's type.
   */
  private static MethodType createFromParcelSiteType() {
    Class<?>[] args = new Class<?>[] {CdmaSmsCbProgramData$1.class, Parcel.class};
    return MethodType.methodType(CdmaSmsCbProgramData.class, args);
  }

  private static MethodHandle getCreateFromParcelHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(
            4,
            MethodHandles.lookup()
                .findSpecial(
                    CdmaSmsCbProgramData$1.class,
                    "$$robo$$android_telephony_cdma_CdmaSmsCbProgramData_1$createFromParcel",
                    createFromParcelType(),
                    CdmaSmsCbProgramData$1.class),
            null);
      } catch (ReflectiveOperationException ex) {
        linkage = Linkage.keep(4, null, Linkage.failure(ex));
      } catch (LinkageError ex) {
        linkage = Linkage.keep(4, null, ex);
      }
    }

    return (MethodHandle) linkage.get();
  }

  private static MethodType createFromParcelType() {
    Class<?>[] args = new Class<?>[] {Parcel.class};
    return MethodType.methodType(CdmaSmsCbProgramData.class, args);
  }

  /**
   * Slot 5 holds the call site and slot 6 the handle to the private newArray body.
   */
  private static CdmaSmsCbProgramData[] linkNewArray(CdmaSmsCbProgramData$1 receiver, int size) {
    Object newArrayHandle;
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        newArrayHandle = Linkage.site(getBootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), getNewArrayHandle(), 0);
        linkage = Linkage.keep(5, newArrayHandle, null);
      } catch (LinkageError ex) {
        linkage = Linkage.keep(5, null, ex);
      }
    }
    try {
      newArrayHandle = (MethodHandle) ((CallSite) linkage.get()).getTarget();
      // size must stay an int and the result cast to CdmaSmsCbProgramData[] to match
      // newArraySiteType exactly.
      return (CdmaSmsCbProgramData[]) ((MethodHandle) newArrayHandle).invokeExact(receiver, size);
    } catch (Throwable cause) {
      throw Linkage.pass(cause);
    }
  }

  private static MethodType newArraySiteType() {
    Class<?>[] args = new Class<?>[] {CdmaSmsCbProgramData$1.class, int.class};
    return MethodType.methodType(CdmaSmsCbProgramData[].class, args);
  }

  private static MethodHandle getNewArrayHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(
            6,
            MethodHandles.lookup()
                .findSpecial(
                    CdmaSmsCbProgramData$1.class,
                    "$$robo$$android_telephony_cdma_CdmaSmsCbProgramData_1$newArray",
                    newArrayType(),
                    CdmaSmsCbProgramData$1.class),
            null);
      } catch (ReflectiveOperationException ex) {
        linkage = Linkage.keep(6, null, Linkage.failure(ex));
      } catch (LinkageError ex) {
        linkage = Linkage.keep(6, null, ex);
      }
    }

    return (MethodHandle) linkage.get();
  }

  private static MethodType newArrayType() {
    Class<?>[] args = new Class<?>[] {int.class};
    return MethodType.methodType(CdmaSmsCbProgramData[].class, args);
  }

  /**
   * Uses bootstrapInit with only Lookup, name and type, so args[2] is initializingType(); the
   * returned object becomes __robo_data__.
   */
  private static Object linkInitializing(CdmaSmsCbProgramData$1 receiver) {
    Object initializingHandle;
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null) {
      try {
        initializingHandle = Linkage.site(getBootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType());
        linkage = Linkage.keep(7, initializingHandle, null);
      } catch (LinkageError ex) {
        linkage = Linkage.keep(7, null, ex);
      }
    }
    try {
      initializingHandle = (MethodHandle) ((CallSite) linkage.get()).getTarget();
      return (Object) ((MethodHandle) initializingHandle).invokeExact(receiver);
    } catch (Throwable cause) {
      throw Linkage.pass(cause);
    }
  }

  /**
   * Slot 8 caches InvokeDynamicSupport.bootstrapInit, looked up with the three-argument
   * bootstrapInitType.
   */
  private static MethodHandle getBootstrapInitHandle() {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(
            8,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
            null);
      } catch (ReflectiveOperationException ex) {
        linkage = Linkage.keep(8, null, Linkage.failure(ex));
      } catch (LinkageError ex) {
        linkage = Linkage.keep(8, null, ex);
      }
    }

    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] args = new Class<?>[] {
      MethodHandles.Lookup.class,
      String.class,
      MethodType.class
    };
    return MethodType.methodType(CallSite.class, args);
  }

  private static MethodType initializingType() {
    Class<?>[] args = new Class<?>[] {CdmaSmsCbProgramData$1.class};
    return MethodType.methodType(Object.class, args);
  }

  /**
   * Transient, so Java serialization skips it; stays null until $$robo$init assigns it.
   */
  public transient Object __robo_data__;

  // Holds either a linked value or the error raised while linking it; the first result per slot wins.
  private static final class Linkage {
    /**
     * Nine static slots, 0 through 8, one per cached call site or handle; a null entry means that
     * slot has not been linked yet.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * First writer wins; the returned Linkage may be one another thread stored, not the one built
     * here.
     */
    static Linkage keep(int slot, Object value, LinkageError error) {
      cells.compareAndSet(slot, null, new Linkage(value, error));
      return cells.get(slot);
    }

    /**
     * A stored error is thrown on every call, so a failed link is never retried.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      } else {
        return this.value;
      }
    }

    /**
     * Both the ClassCastException for a non-CallSite result and the WrongMethodTypeException for a
     * target whose type differs from args[2] are non-Error throwables, so the catch below wraps
     * them in BootstrapMethodError; Errors pass through unchanged.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!(((CallSite)result).getTarget().type().equals(args[2]))) {
          throw new WrongMethodTypeException();
        } else {
          return result;
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
          return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
        } else {
          throw new BootstrapMethodError();
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Reuses a LinkageError cause as is; otherwise maps the exception to an error. For example, a
     * NoSuchMethodException from findSpecial becomes a NoSuchMethodError with the same message,
     * whose cause is the exception's cause or, if it has none, the exception itself.
     */
    static LinkageError failure(ReflectiveOperationException ex) {
      LinkageError result;
      if (ex.getCause() instanceof LinkageError) {
        result = (LinkageError) ex.getCause();
      } else {
        result = new IncompatibleClassChangeError(ex.getMessage());
        if (ex instanceof IllegalAccessException) {
          result = new IllegalAccessError(ex.getMessage());
        }

        if (ex instanceof NoSuchMethodException) {
          result = new NoSuchMethodError(ex.getMessage());
        }

        if (ex instanceof NoSuchFieldException) {
          result = new NoSuchFieldError(ex.getMessage());
        }

        result.initCause(ex.getCause() == null ? ex : ex.getCause());
      }

      return result;
    }

    /**
     * T is erased, so the cast does nothing at run time and a checked throwable leaves callers
     * that do not declare it.
     */
    static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
      throw (T) cause;
    }
  }
}
