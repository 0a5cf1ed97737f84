/*
 * Acts as the Parcelable.Creator for CaptureRequest: it rebuilds a request from a Parcel or
 * allocates an empty CaptureRequest array, but each public entry point reaches its real body only
 * through a CallSite. The constructor and the public methods hand off to static helpers, which
 * build a call site by passing a lookup, a name, an exact MethodType and a findSpecial handle to a
 * private $$robo$$ body into InvokeDynamicSupport.bootstrap, then call invokeExact on its target.
 * Each resolved handle, call site or linkage error goes into its own slot of the shared
 * Linkage.cells array, and later calls reuse the first stored result, even a stored error.
 * Construction runs $$robo$init before the constructor call site, so __robo_data__ is already set
 * when the constructor body is dispatched.
 */
package android.hardware.camera2;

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

@DoNotMock("This class is final. Consider either:\n" +
    "1. Using the real class.\n" +
    "2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
    "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class CaptureRequest$1
    implements Parcelable.Creator<CaptureRequest>, ShadowedObject {
  /**
   * Per-instance value from the "initializing" call site; it is written once by $$robo$init and
   * read back by $$robo$getData, and being transient it is skipped by Java serialization.
   */
  public transient Object __robo_data__;

  private void $$robo$$android_hardware_camera2_CaptureRequest_1$__constructor__() {
  }

  /**
   * Real body of createFromParcel, reached only through the handle from createFromParcelHandle; it
   * creates a CaptureRequest through the constructor that takes a CaptureRequest$1 argument,
   * passing null, then fills it from the parcel.
   */
  private final CaptureRequest $$robo$$android_hardware_camera2_CaptureRequest_1$createFromParcel(Parcel in) {
    CaptureRequest request = new CaptureRequest((CaptureRequest$1) null);
    request.readFromParcel(in);
    return request;
  }

  /**
   * Real body of newArray; every element starts as null, so newArray(3) yields three null slots,
   * and a negative size throws NegativeArraySizeException.
   */
  private final CaptureRequest[] $$robo$$android_hardware_camera2_CaptureRequest_1$newArray(int size) {
    return new CaptureRequest[size];
  }

  private void __constructor__() {
    $$robo$$android_hardware_camera2_CaptureRequest_1$__constructor__();
  }

  /**
   * The order matters: $$robo$init must fill __robo_data__ before callConstructor dispatches the
   * constructor body through its call site.
   */
  CaptureRequest$1() {
    $$robo$init();
    callConstructor(this);
  }

  /**
   * Delegates to the call site instead of calling the private body directly, so whatever target
   * InvokeDynamicSupport.bootstrap links decides what runs.
   */
  @Override
  public CaptureRequest createFromParcel(Parcel parcel) {
    return createFromParcelSite(this, parcel);
  }

  @Override
  public CaptureRequest[] newArray(int size) {
    return newArraySite(this, size);
  }

  protected void $$robo$init() {
    // The null check keeps one value per instance, even if this is called again.
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Slot 0 holds the constructor call site; on a miss it is bootstrapped with the name
   * "__constructor__", the type (CaptureRequest$1)void and the handle to the empty private
   * constructor body.
   */
  private static void callConstructor(CaptureRequest$1 target) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (java.lang.LinkageError e) {
        // A failed bootstrap is stored too, so every later construction rethrows the same
        // LinkageError from linkage.get() instead of retrying.
        linkage = Linkage.keep(0, null, e);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(target);
    } catch (java.lang.Throwable throwable) {
      // Rethrows whatever the target threw, checked or not, unchanged and without wrapping.
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Slot 1 caches the handle to the static InvokeDynamicSupport.bootstrap method, which is shared
   * by the constructor, createFromParcel and newArray call sites.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (java.lang.ReflectiveOperationException e) {
        // Turns the reflective exception into the matching LinkageError, so callers only ever see
        // errors.
        linkage = Linkage.keep(1, null, Linkage.failure(e));
      } catch (java.lang.LinkageError e) {
        linkage = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * Parameter order matches what Linkage.site passes: lookup, name, type, target handle, then the
   * int 0 that each caller supplies last.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, java.lang.String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorType() {
    Class<?>[] parameters = {CaptureRequest$1.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * findSpecial with this class as caller binds the private body without virtual dispatch and adds
   * the receiver as the first parameter, so ()void becomes (CaptureRequest$1)void, the same shape
   * as constructorType.
   */
  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(CaptureRequest$1.class, "$$robo$$android_hardware_camera2_CaptureRequest_1$__constructor__", noArgsType(), CaptureRequest$1.class), null);
      } catch (java.lang.ReflectiveOperationException e) {
        linkage = Linkage.keep(2, null, Linkage.failure(e));
      } catch (java.lang.LinkageError e) {
        linkage = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType noArgsType() {
    Class<?>[] parameters = {};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Slot 3 holds the createFromParcel call site; slot 4 holds the handle to its private body.
   */
  private static CaptureRequest createFromParcelSite(CaptureRequest$1 target,
      Parcel parcel) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0), null);
      } catch (java.lang.LinkageError e) {
        linkage = Linkage.keep(3, null, e);
      }
    }
    try {
      // invokeExact requires the call-site type to be exactly (CaptureRequest$1,
      // Parcel)CaptureRequest, which is why the result is cast to CaptureRequest right at the
      // call.
      return (CaptureRequest) ((CallSite) linkage.get()).getTarget().invokeExact(target, parcel);
    } catch (java.lang.Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType createFromParcelType() {
    Class<?>[] parameters = {CaptureRequest$1.class, Parcel.class};
    return MethodType.methodType(CaptureRequest.class, parameters);
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(CaptureRequest$1.class, "$$robo$$android_hardware_camera2_CaptureRequest_1$createFromParcel", parcelType(), CaptureRequest$1.class), null);
      } catch (java.lang.ReflectiveOperationException e) {
        linkage = Linkage.keep(4, null, Linkage.failure(e));
      } catch (java.lang.LinkageError e) {
        linkage = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * Receiver-less type of the private body; findSpecial prepends CaptureRequest$1, giving the
   * createFromParcelType shape.
   */
  private static MethodType parcelType() {
    Class<?>[] parameters = {Parcel.class};
    return MethodType.methodType(CaptureRequest.class, parameters);
  }

  /**
   * Slot 5 holds the newArray call site and slot 6 holds its handle, following the same pattern as
   * createFromParcelSite.
   */
  private static CaptureRequest[] newArraySite(CaptureRequest$1 target,
      int size) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0), null);
      } catch (java.lang.LinkageError e) {
        linkage = Linkage.keep(5, null, e);
      }
    }
    try {
      return (CaptureRequest[]) ((CallSite) linkage.get()).getTarget().invokeExact(target, size);
    } catch (java.lang.Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType newArrayType() {
    Class<?>[] parameters = {CaptureRequest$1.class, int.class};
    return MethodType.methodType(CaptureRequest[].class, parameters);
  }

  private static MethodHandle newArrayHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(CaptureRequest$1.class, "$$robo$$android_hardware_camera2_CaptureRequest_1$newArray", sizeType(), CaptureRequest$1.class), null);
      } catch (java.lang.ReflectiveOperationException e) {
        linkage = Linkage.keep(6, null, Linkage.failure(e));
      } catch (java.lang.LinkageError e) {
        linkage = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType sizeType() {
    Class<?>[] parameters = {int.class};
    return MethodType.methodType(CaptureRequest[].class, parameters);
  }

  /**
   * Slot 7 holds the call site that produces __robo_data__; unlike the others, it is bootstrapped
   * through bootstrapInit with only a lookup, a name and a type, and no target handle.
   */
  private static Object initSite(CaptureRequest$1 target) {
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (java.lang.LinkageError e) {
        linkage = Linkage.keep(7, null, e);
      }
    }
    try {
      return (java.lang.Object) ((CallSite) linkage.get()).getTarget().invokeExact(target);
    } catch (java.lang.Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (java.lang.ReflectiveOperationException e) {
        linkage = Linkage.keep(8, null, Linkage.failure(e));
      } catch (java.lang.LinkageError e) {
        linkage = Linkage.keep(8, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * Three parameters, matching the three arguments passed to Linkage.site from initSite.
   */
  private static MethodType initBootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, java.lang.String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initType() {
    Class<?>[] parameters = {CaptureRequest$1.class};
    return MethodType.methodType(java.lang.Object.class, parameters);
  }

  /**
   * One cached entry per slot: either a resolved value or the LinkageError hit while resolving it.
   */
  private static final class Linkage {
    /**
     * Size 9 matches the slot indices 0 through 8 that the static helpers above use.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet only installs into an empty slot, so when threads race, every one of them
     * returns the first entry stored and discards its own.
     */
    static Linkage keep(int i, Object value, LinkageError error) {
      cells.compareAndSet(i, null, new Linkage(value, error));
      return cells.get(i);
    }

    /**
     * A stored error is thrown again on every read, so a slot that failed once keeps failing the
     * same way.
     */
    Object get() {
      if (error != null) throw error;
      else return value;
    }

    /**
     * args[2] is always the requested MethodType, so a call site whose target has any other type
     * is rejected here rather than failing later in invokeExact.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object object = bootstrap.invokeWithArguments(args);
        if (!(object instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) object).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return object;
      } catch (java.lang.Error error) {
        throw error;
      } catch (java.lang.Throwable throwable) {
        // Errors pass through unchanged; any other throwable from the bootstrap is wrapped in
        // BootstrapMethodError.
        throw new BootstrapMethodError(throwable);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((java.lang.Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (java.lang.Error error) {
        throw error;
      } catch (java.lang.Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * A LinkageError cause is returned as it is; otherwise IncompatibleClassChangeError is the
     * default, and it is replaced by the Error matching the exception's type, so a
     * NoSuchMethodException becomes NoSuchMethodError.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      } else {
        LinkageError error = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException)
          error = new IllegalAccessError(e.getMessage());
        if (e instanceof NoSuchMethodException)
          error = new NoSuchMethodError(e.getMessage());
        if (e instanceof NoSuchFieldException)
          error = new NoSuchFieldError(e.getMessage());
        // The cause is the exception's own cause when there is one, and otherwise the exception
        // itself.
        error.initCause(e.getCause() == null ? e : e.getCause());
        return error;
      }
    }

    /**
     * T is inferred as an unchecked type at the call site, so the cast lets a checked Throwable
     * escape without being declared; the return type only lets callers write "throw pass(...)".
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
