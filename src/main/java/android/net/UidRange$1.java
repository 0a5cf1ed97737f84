/*
 * Builds UidRange objects from a Parcel and sizes UidRange arrays, implementing Parcelable.Creator
 * so that each public entry point (constructor, createFromParcel, newArray) is routed through a
 * call site from Robolectric's InvokeDynamicSupport instead of calling its private body directly.
 * Each call site, and each method handle it needs, is linked lazily on first use and stored in a
 * shared static Linkage cell, so later calls reuse it. The constructor must run $$robo$init before
 * invokeConstructor, and $$robo$init fills __robo_data__ through a separate initializing call
 * site.
 */
package android.net;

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
public class UidRange$1 implements Parcelable.Creator<UidRange>, ShadowedObject {
  private void $$robo$$android_net_UidRange_1$__constructor__() {
  }

  /**
   * Reads two ints in order: the first becomes start and the second stop. A parcel holding 100
   * then 199 yields new UidRange(100, 199), and swapping the reads would swap the bounds.
   */
  private final UidRange $$robo$$android_net_UidRange_1$createFromParcel(Parcel in) {
    int start = in.readInt();
    int stop = in.readInt();
    return new UidRange(start, stop);
  }

  /**
   * Elements start out null, and a negative size throws NegativeArraySizeException.
   */
  private final UidRange[] $$robo$$android_net_UidRange_1$newArray(int size) {
    return new UidRange[size];
  }

  /**
   * Runs the initializing call site only while __robo_data__ is null, so a non-null result is
   * fetched at most once per instance; a null result means the next call asks again.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = invokeInit(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Holds whatever the initializing call site returned and stays null until $$robo$init runs;
   * transient keeps it out of Java serialization.
   */
  public transient Object __robo_data__;

  @Override
  public UidRange createFromParcel(Parcel parcel) {
    // Does not read the parcel itself: the call site in cell 3 decides what runs, and the private
    // reading method is the target handed to its bootstrap.
    return invokeCreateFromParcel(this, parcel);
  }

  @Override
  public UidRange[] newArray(int i) {
    return invokeNewArray(this, i);
  }

  private void __constructor__() {
    $$robo$$android_net_UidRange_1$__constructor__();
  }

  /**
   * $$robo$init must come first so that __robo_data__ is already set when invokeConstructor
   * dispatches the constructor body through cell 0.
   */
  UidRange$1() {
    $$robo$init();
    invokeConstructor(this);
  }

  // Caches the outcome of linking each call site, one cell per site.
  private static final class Linkage {
    /**
     * Nine slots, one per lazily linked item: 0 the constructor site, 1 the bootstrap handle, 2
     * the constructor handle, 3 and 4 the createFromParcel site and handle, 5 and 6 the newArray
     * site and handle, 7 the initializing site, and 8 its bootstrap handle. Adding a site means
     * growing this array and picking a free index.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);

    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet keeps only the first outcome stored in a cell. When two threads link at once,
     * both return the same winner, and a later success never replaces a cached failure.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * A cached failure is rethrown as the same error object on every call, so linking is not
     * retried.
     */
    Object get() {
      if (error != null) throw error;
      return value;
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      final Object result;
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
        result = MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable cause) {
        throw new BootstrapMethodError(cause);
      }
      return result;
    }

    /**
     * Calls the bootstrap and accepts its result only if it is a CallSite whose target type equals
     * arguments[2], the expected site type. Errors pass through unchanged, and any other Throwable
     * is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      final Object result;
      try {
        result = bootstrap.invokeWithArguments(arguments);
        if (!(result instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
      } catch (Error error) {
        throw error;
      } catch (Throwable cause) {
        throw new BootstrapMethodError(cause);
      }
      return result;
    }

    /**
     * Turns a reflective lookup failure into a LinkageError. An inner LinkageError is returned as
     * is; otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to
     * the Error of the matching name, and anything else maps to IncompatibleClassChangeError. For
     * example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is
     * that exception.
     */
    static LinkageError failure(ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
      LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
      if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
      if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
      error.initCause(cause.getCause() == null ? cause : cause.getCause());
      return error;
    }

    /**
     * Throws the given Throwable unchanged, checked or not, because the cast to T is erased; the
     * RuntimeException return type only lets callers write throw Linkage.pass(...) to end the
     * branch.
     */
    static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
      throw (T) failure;
    }
  }

  private static void invokeConstructor(UidRange$1 receiver) {
    // Only LinkageError is caught while linking, because site wraps every other failure. A cached
    // error from bootstrapHandle or constructorHandle also lands here and is then cached in cell
    // 0.
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(0, null, error);
      }
    }
    // invokeExact needs the argument's static type to match constructorType exactly, and any
    // exception from the constructor body is rethrown as is through pass.
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
    } catch (Throwable failure) {
      throw Linkage.pass(failure);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException cause) {
        linkage = Linkage.keep(1, null, Linkage.failure(cause));
      } catch (LinkageError error) {
        linkage = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapType() {
    // Must match the parameters of InvokeDynamicSupport.bootstrap: lookup, name, site type, target
    // handle and an int. A mismatch makes findStatic fail, and the resulting NoSuchMethodError is
    // cached in cell 1.
    return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class});
  }

  /**
   * Includes the receiver as first parameter because findSpecial on a no-argument instance method
   * yields a handle of type (UidRange$1)void. site compares the call site's target against this
   * type.
   */
  private static MethodType constructorType() {
    return MethodType.methodType(void.class, new Class<?>[] {UidRange$1.class});
  }

  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        // findSpecial with UidRange$1 as the calling class binds the private body directly,
        // without virtual dispatch.
        linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(UidRange$1.class, "$$robo$$android_net_UidRange_1$__constructor__", noArgsType(), UidRange$1.class), null);
      } catch (ReflectiveOperationException cause) {
        linkage = Linkage.keep(2, null, Linkage.failure(cause));
      } catch (LinkageError error) {
        linkage = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType noArgsType() {
    return MethodType.methodType(void.class, new Class<?>[] {});
  }

  private static UidRange invokeCreateFromParcel(UidRange$1 receiver, Parcel parcel) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        // The trailing 0 fills the bootstrap's int parameter. The target handle from cell 4 is
        // resolved first, so a lookup failure there is cached in cell 3 as well.
        linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(3, null, error);
      }
    }
    try {
      // The cast to UidRange and the (receiver, parcel) argument types must match
      // createFromParcelSiteType exactly, or invokeExact throws WrongMethodTypeException.
      return (UidRange) ((CallSite) linkage.get()).getTarget().invokeExact(receiver, parcel);
    } catch (Throwable failure) {
      throw Linkage.pass(failure);
    }
  }

  private static MethodType createFromParcelSiteType() {
    return MethodType.methodType(UidRange.class, new Class<?>[] {UidRange$1.class, Parcel.class});
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(UidRange$1.class, "$$robo$$android_net_UidRange_1$createFromParcel", createFromParcelType(), UidRange$1.class), null);
      } catch (ReflectiveOperationException cause) {
        linkage = Linkage.keep(4, null, Linkage.failure(cause));
      } catch (LinkageError error) {
        linkage = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType createFromParcelType() {
    return MethodType.methodType(UidRange.class, new Class<?>[] {Parcel.class});
  }

  private static UidRange[] invokeNewArray(UidRange$1 receiver, int size) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(5, null, error);
      }
    }
    try {
      // As with createFromParcel, the UidRange[] cast and the (receiver, int) arguments must match
      // newArraySiteType exactly for invokeExact.
      return (UidRange[]) ((CallSite) linkage.get()).getTarget().invokeExact(receiver, size);
    } catch (Throwable failure) {
      throw Linkage.pass(failure);
    }
  }

  private static MethodType newArraySiteType() {
    return MethodType.methodType(UidRange[].class, new Class<?>[] {UidRange$1.class, int.class});
  }

  private static MethodHandle newArrayHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(UidRange$1.class, "$$robo$$android_net_UidRange_1$newArray", newArrayType(), UidRange$1.class), null);
      } catch (ReflectiveOperationException cause) {
        linkage = Linkage.keep(6, null, Linkage.failure(cause));
      } catch (LinkageError error) {
        linkage = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType newArrayType() {
    return MethodType.methodType(UidRange[].class, new Class<?>[] {int.class});
  }

  private static Object invokeInit(UidRange$1 receiver) {
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null) {
      try {
        // The initializing site uses the three-argument bootstrapInit, with no target handle or
        // int. Its type takes the receiver and returns Object, the value stored in __robo_data__.
        linkage = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(7, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(receiver);
    } catch (Throwable failure) {
      throw Linkage.pass(failure);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException cause) {
        linkage = Linkage.keep(8, null, Linkage.failure(cause));
      } catch (LinkageError error) {
        linkage = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapInitType() {
    // Must match InvokeDynamicSupport.bootstrapInit's parameters (lookup, name, type), or the
    // lookup failure is cached in cell 8.
    return MethodType.methodType(CallSite.class, new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  private static MethodType initType() {
    return MethodType.methodType(Object.class, new Class<?>[] {UidRange$1.class});
  }
}
