/*
 * Supplies the Parcelable.Creator for ActivityChangedEvent. The constructor, createFromParcel and
 * newArray do not run their bodies directly: each calls a static dispatcher, which links a
 * CallSite through Robolectric's InvokeDynamicSupport bootstrap and invokes its target with the
 * instance and arguments. The real bodies are the private methods with prefixed names, and they
 * reach the bootstrap as findSpecial handles, so the returned CallSite decides what runs. Call
 * sites, handles and link errors are cached per numbered cell in the shared Linkage array, and a
 * failed link is rethrown on every later call.
 */
package android.hardware.location;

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

@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ActivityChangedEvent$1 implements Parcelable.Creator<ActivityChangedEvent>, ShadowedObject {
  /**
   * $$robo$init runs before dispatchConstructor, so __robo_data__ is already set when any
   * dispatched constructor code sees the instance.
   */
  ActivityChangedEvent$1() {
    $$robo$init();
    dispatchConstructor(this);
  }

  @Override()
  public ActivityChangedEvent[] newArray(int size) {
    return dispatchNewArray(this, size);
  }

  @Override()
  public ActivityChangedEvent createFromParcel(Parcel source) {
    return dispatchCreateFromParcel(this, source);
  }

  /**
   * Holds the per-instance data returned by the init call site and stays null until $$robo$init
   * fills it. Being transient, it is left out of Java serialization.
   */
  public transient Object __robo_data__;

  protected void $$robo$init() {
    // The null check lets a repeated call keep the data from the first call.
    if (__robo_data__ == null) {
      __robo_data__ = dispatchInit(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  private void $$robo$$android_hardware_location_ActivityChangedEvent_1$__constructor__() {
  }

  private void __constructor__() {
    $$robo$$android_hardware_location_ActivityChangedEvent_1$__constructor__();
  }

  /**
   * Cell 0 holds the constructor call site. On first use it is linked with the name
   * "__constructor__", the type (ActivityChangedEvent$1)void and a handle to the empty real
   * constructor. A LinkageError raised while linking is stored in the cell instead, so
   * linkage.get() rethrows it now and on each later call.
   */
  private static void dispatchConstructor(ActivityChangedEvent$1 instance) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(0, Linkage.site($$robo$bootstrap(), MethodHandles.lookup(), "__constructor__", $$robo$constructorType(), $$robo$constructor(), 0), null);
      }

      catch (LinkageError e) {
        linkage = Linkage.keep(0, null, e);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(instance);
    }

    catch (Throwable t) {
      // pass rethrows any Throwable unchanged, checked ones included, and never returns, so this
      // throw statement is never reached.
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle $$robo$bootstrap() {
    // Cell 1 caches the handle to InvokeDynamicSupport.bootstrap, which the constructor,
    // createFromParcel and newArray dispatchers share.
    return Linkage.get(1, () -> MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", $$robo$bootstrapType()));
  }

  private static MethodType $$robo$bootstrapType() {
    // This matches the five arguments Linkage.site passes: lookup, name, call type, real-method
    // handle, and an int that is 0 at every call here.
    return MethodType.methodType(CallSite.class, new Class<?>[] {
        MethodHandles.Lookup.class, 
        String.class, 
        MethodType.class, 
        MethodHandle.class, 
        int.class, 
      });
  }

  private static MethodType $$robo$constructorType() {
    return MethodType.methodType(void.class, new Class<?>[] {ActivityChangedEvent$1.class});
  }

  private static MethodHandle $$robo$constructor() {
    // Because findSpecial uses this class as the caller, it binds the private body without virtual
    // dispatch and adds a leading receiver, so the handle type is (ActivityChangedEvent$1)void.
    return Linkage.get(2, () -> MethodHandles.lookup().findSpecial(ActivityChangedEvent$1.class, "$$robo$$android_hardware_location_ActivityChangedEvent_1$__constructor__", $$robo$noArgsType(), ActivityChangedEvent$1.class));
  }

  private static MethodType $$robo$noArgsType() {
    return MethodType.methodType(void.class, new Class<?>[] {});
  }

  /**
   * This follows the same pattern with cells 3 and 4. The cast and the argument types must match
   * $$robo$createFromParcelType exactly, or invokeExact throws WrongMethodTypeException.
   */
  private static ActivityChangedEvent dispatchCreateFromParcel(ActivityChangedEvent$1 instance, Parcel source) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, Linkage.site($$robo$bootstrap(), MethodHandles.lookup(), "createFromParcel", $$robo$createFromParcelType(), $$robo$createFromParcel(), 0), null);
      }

      catch (LinkageError e) {
        linkage = Linkage.keep(3, null, e);
      }
    }
    try {
      return (ActivityChangedEvent) ((CallSite) linkage.get()).getTarget().invokeExact(instance, source);
    }

    catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType $$robo$createFromParcelType() {
    return MethodType.methodType(ActivityChangedEvent.class, new Class<?>[] {ActivityChangedEvent$1.class, Parcel.class});
  }

  private static MethodHandle $$robo$createFromParcel() {
    return Linkage.get(4, () -> MethodHandles.lookup().findSpecial(ActivityChangedEvent$1.class, "$$robo$$android_hardware_location_ActivityChangedEvent_1$createFromParcel", $$robo$createFromParcelHandleType(), ActivityChangedEvent$1.class));
  }

  private static MethodType $$robo$createFromParcelHandleType() {
    // The receiver is left out here because findSpecial adds it, which yields exactly
    // $$robo$createFromParcelType.
    return MethodType.methodType(ActivityChangedEvent.class, new Class<?>[] {Parcel.class});
  }

  private final ActivityChangedEvent $$robo$$android_hardware_location_ActivityChangedEvent_1$createFromParcel(Parcel in) {
    // The parcel must hold a count followed by that many typed ActivityRecognitionEvent entries.
    // For example, a count of 2 followed by two events gives a length-2 array that readTypedArray
    // fills. A negative count throws NegativeArraySizeException.
    int length = in.readInt();
    ActivityRecognitionEvent[] events = new ActivityRecognitionEvent[length];
    in.readTypedArray(events, ActivityRecognitionEvent.CREATOR);
    return new ActivityChangedEvent(events);
  }

  private static ActivityChangedEvent[] dispatchNewArray(ActivityChangedEvent$1 instance, int size) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5, Linkage.site($$robo$bootstrap(), MethodHandles.lookup(), "newArray", $$robo$newArrayType(), $$robo$newArray(), 0), null);
      }

      catch (LinkageError e) {
        linkage = Linkage.keep(5, null, e);
      }
    }
    try {
      return (ActivityChangedEvent[]) ((CallSite) linkage.get()).getTarget().invokeExact(instance, size);
    }

    catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType $$robo$newArrayType() {
    return MethodType.methodType(ActivityChangedEvent[].class, new Class<?>[] {ActivityChangedEvent$1.class, int.class});
  }

  private static MethodHandle $$robo$newArray() {
    return Linkage.get(6, () -> MethodHandles.lookup().findSpecial(ActivityChangedEvent$1.class, "$$robo$$android_hardware_location_ActivityChangedEvent_1$newArray", $$robo$newArrayHandleType(), ActivityChangedEvent$1.class));
  }

  private static MethodType $$robo$newArrayHandleType() {
    return MethodType.methodType(ActivityChangedEvent[].class, new Class<?>[] {int.class});
  }

  private final ActivityChangedEvent[] $$robo$$android_hardware_location_ActivityChangedEvent_1$newArray(int size) {
    // A size of 0 gives an empty array, and a negative size throws NegativeArraySizeException.
    return new ActivityChangedEvent[size];
  }

  /**
   * Uses cells 7 and 8. Unlike the other dispatchers, this one links through bootstrapInit with
   * only a lookup, the name "initializing" and a type, with no handle or int. The target's result
   * becomes __robo_data__.
   */
  private static Object dispatchInit(ActivityChangedEvent$1 instance) {
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(7, Linkage.site($$robo$initBootstrap(), MethodHandles.lookup(), "initializing", $$robo$initType()), null);
      }

      catch (LinkageError e) {
        linkage = Linkage.keep(7, null, e);
      }
    }
    try {
      return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
    }

    catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle $$robo$initBootstrap() {
    return Linkage.get(8, () -> MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", $$robo$initBootstrapType()));
  }

  private static MethodType $$robo$initBootstrapType() {
    return MethodType.methodType(CallSite.class, new Class<?>[] {
        MethodHandles.Lookup.class, 
        String.class, 
        MethodType.class, 
      });
  }

  private static MethodType $$robo$initType() {
    return MethodType.methodType(Object.class, new Class<?>[] {ActivityChangedEvent$1.class});
  }

  // Holds each linked call site or method handle, or the error linking it failed with, once per cell.
  private static final class Linkage {
    /**
     * Nine cells, indices 0 to 8, one for each site or handle cached above. A null slot means that
     * cell is not linked yet.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet keeps whichever Linkage was stored first, so threads racing to link one cell
      // all get back the same result, including those whose attempt lost.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Runs the lookup only while the cell is empty. A failed lookup is turned into a LinkageError
     * and cached, so later calls throw that same error.
     */
    static MethodHandle get(int cell, LookupAction action) {
      Linkage linkage = cells.get(cell);
      if (linkage == null) {
        try {
          linkage = keep(cell, action.lookup(), null);
        }

        catch (ReflectiveOperationException e) {
          linkage = keep(cell, null, Linkage.failure(e));
        }

        catch (LinkageError e) {
          linkage = keep(cell, null, e);
        }
      }
      return (MethodHandle) linkage.get();
    }

    @FunctionalInterface()
    interface LookupAction {
      MethodHandle lookup() throws ReflectiveOperationException;
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        // The bootstrap result must be a CallSite whose target type equals args[2], the requested
        // call type. Any failure that is not an Error is wrapped in BootstrapMethodError.
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }

        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      }

      catch (Error e) {
        throw e;
      }

      catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        // Requires a bootstrap with at least two parameters whose first is Lookup. Its result is
        // then passed through an identity handle of the class in args[2], which checks or converts
        // it to that type.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }

        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      }

      catch (Error e) {
        throw e;
      }

      catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException e) {
      // A LinkageError already present as the cause is returned as is. Otherwise an access, method
      // or field failure maps to the matching Error, anything else maps to
      // IncompatibleClassChangeError, and the cause is set to the original cause or to the
      // exception itself.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError result = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        result = new IllegalAccessError(e.getMessage());
      }

      if (e instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(e.getMessage());
      }

      if (e instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(e.getMessage());
      }

      result.initCause(e.getCause() == null ? e : e.getCause());
      return result;
    }

    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // The unchecked cast to T lets a checked Throwable leave callers that declare none. Callers
      // write throw Linkage.pass(t) so that no normal-return path remains.
      throw (T) t;
    }
  }
}
