/*
 * Implements the Parcelable.Creator for DeviceAdminInfo, but the constructor and both public
 * methods reach their real bodies only through a CallSite built on first use by
 * InvokeDynamicSupport's bootstrap methods. Each call site and method handle is resolved once and
 * stored in a slot of the shared Linkage.cells array, along with any LinkageError from resolving
 * it, so later calls reuse the slot. Construction first fills __robo_data__ through the
 * "initializing" site and then runs the "__constructor__" site. createFromParcel and newArray
 * follow the same path, with the private $$robo$$ methods as their default targets.
 */
package android.app.admin;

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
      + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow"
      + " for it")
public class DeviceAdminInfo$1
    implements Parcelable.Creator<DeviceAdminInfo>, ShadowedObject {

  /**
   * Order matters here: $$robo$init runs first, so __robo_data__ is already set when the
   * __constructor__ call site receives this instance.
   */
  DeviceAdminInfo$1() {
    $$robo$init();
    linkConstructor(this);
  }

  private void $$robo$$android_app_admin_DeviceAdminInfo_1$__constructor__() {}

  private void __constructor__() {
    $$robo$$android_app_admin_DeviceAdminInfo_1$__constructor__();
  }

  /**
   * Default target of the createFromParcel call site; it builds the result with DeviceAdminInfo's
   * Parcel constructor.
   */
  private final DeviceAdminInfo $$robo$$android_app_admin_DeviceAdminInfo_1$createFromParcel(Parcel in) {
    return new DeviceAdminInfo(in);
  }

  @Override
  public DeviceAdminInfo createFromParcel(Parcel in) {
      // Delegates to the call site in slot 3; anything the target throws reaches the caller
      // unwrapped through Linkage.pass.
      return (DeviceAdminInfo) linkCreateFromParcel(this, in);
  }

  /**
   * Default newArray target: size 0 gives an empty array, and a negative size throws
   * NegativeArraySizeException.
   */
  private final DeviceAdminInfo[] $$robo$$android_app_admin_DeviceAdminInfo_1$newArray(int size) {
    return new DeviceAdminInfo[size];
  }

  @Override
  public DeviceAdminInfo[] newArray(int size) {
      return (DeviceAdminInfo[]) linkNewArray(this, size);
  }

  /**
   * The null check means repeated calls keep the first non-null value returned by the initializing
   * call site.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = linkInitializing(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Per-instance data returned by the initializing call site; being transient, it is skipped by
   * Java serialization.
   */
  public transient Object __robo_data__;

  /**
   * Slot 0 holds the __constructor__ call site. If two threads race to build it, keep lets only
   * the first stored Linkage win. A LinkageError from bootstrapping is cached in the slot, so
   * every later construction rethrows it from cell.get().
   */
  private static void linkConstructor(DeviceAdminInfo$1 $instance) {
    final AtomicReferenceArray<Linkage> linkageHolder = Linkage.cells;
    Linkage cell = linkageHolder.get(0);
    if (cell == null) {
      try {
        // The bootstrap receives lookup, name, the expected type (DeviceAdminInfo$1)void, the
        // default target handle and 0. Linkage.site then checks the site's target type against
        // arguments[2], the expected type.
        cell = Linkage.keep(0, (CallSite) Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch(LinkageError e) {
        cell = Linkage.keep(0, null, e);
      }
    }
    try {
      ((CallSite) cell.get()).getTarget().invokeExact((DeviceAdminInfo$1) $instance);
    } catch (Throwable t) {
      // pass rethrows t as it is, whether or not it is checked, so callers see the target's own
      // exception.
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 1 resolves InvokeDynamicSupport.bootstrap with the five-parameter type from
   * bootstrapType. A failed lookup is turned into a LinkageError by failure, cached, and rethrown
   * by each later get().
   */
  private static MethodHandle bootstrapHandle() {
    final AtomicReferenceArray<Linkage> linkageHolder = Linkage.cells;
    Linkage cell = linkageHolder.get(1);
    if (cell == null) {
      try {
        cell = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch(ReflectiveOperationException e) {
        cell = Linkage.keep(1, null, Linkage.failure(e));
      } catch(LinkageError e) {
        cell = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) cell.get();
  }

  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class);
  }

  private static MethodType constructorType() {
    return MethodType.methodType(void.class, DeviceAdminInfo$1.class);
  }

  private static MethodHandle constructorHandle() {
    final AtomicReferenceArray<Linkage> linkageHolder = Linkage.cells;
    Linkage cell = linkageHolder.get(2);
    if (cell == null) {
      try {
        // findSpecial, with this class as the special caller, binds the private empty body
        // directly with no virtual dispatch. Its handle type, (DeviceAdminInfo$1)void, matches
        // constructorType.
        cell = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(DeviceAdminInfo$1.class, "$$robo$$android_app_admin_DeviceAdminInfo_1$__constructor__", voidType(), DeviceAdminInfo$1.class), null);
      } catch(ReflectiveOperationException e) {
        cell = Linkage.keep(2, null, Linkage.failure(e));
      } catch(LinkageError e) {
        cell = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) cell.get();
  }

  private static MethodType voidType() {
    return MethodType.methodType(void.class);
  }

  private static DeviceAdminInfo linkCreateFromParcel(DeviceAdminInfo$1 $instance, Parcel in) {
    final AtomicReferenceArray<Linkage> linkageHolder = Linkage.cells;
    Linkage cell = linkageHolder.get(3);
    if (cell == null) {
      try {
        // Slot 3: the site type (DeviceAdminInfo$1, Parcel)DeviceAdminInfo puts the receiver
        // first, matching the findSpecial handle from slot 4.
        cell = Linkage.keep(3, (CallSite) Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0), null);
      } catch(LinkageError e) {
        cell = Linkage.keep(3, null, e);
      }
    }
    try {
      // invokeExact demands that the static argument and return types equal the site type exactly,
      // and the casts make them match.
      return (DeviceAdminInfo) ((CallSite) cell.get()).getTarget().invokeExact((DeviceAdminInfo$1) $instance, (Parcel) in);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType createFromParcelType() {
    return MethodType.methodType(DeviceAdminInfo.class, DeviceAdminInfo$1.class, Parcel.class);
  }

  private static MethodHandle createFromParcelHandle() {
    final AtomicReferenceArray<Linkage> linkageHolder = Linkage.cells;
    Linkage cell = linkageHolder.get(4);
    if (cell == null) {
      try {
        cell = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(DeviceAdminInfo$1.class, "$$robo$$android_app_admin_DeviceAdminInfo_1$createFromParcel", parcelType(), DeviceAdminInfo$1.class), null);
      } catch(ReflectiveOperationException e) {
        cell = Linkage.keep(4, null, Linkage.failure(e));
      } catch(LinkageError e) {
        cell = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) cell.get();
  }

  private static MethodType parcelType() {
    return MethodType.methodType(DeviceAdminInfo.class, Parcel.class);
  }

  private static DeviceAdminInfo[] linkNewArray(DeviceAdminInfo$1 $instance, int size) {
    final AtomicReferenceArray<Linkage> linkageHolder = Linkage.cells;
    Linkage cell = linkageHolder.get(5);
    if (cell == null) {
      try {
        // Slot 5 works like slot 3 but for newArray, with site type (DeviceAdminInfo$1,
        // int)DeviceAdminInfo[] and its default target from slot 6.
        cell = Linkage.keep(5, (CallSite) Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
      } catch(LinkageError e) {
        cell = Linkage.keep(5, null, e);
      }
    }
    try {
      return (DeviceAdminInfo[]) ((CallSite) cell.get()).getTarget().invokeExact((DeviceAdminInfo$1) $instance, size);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType newArraySiteType() {
    return MethodType.methodType(DeviceAdminInfo[].class, DeviceAdminInfo$1.class, int.class);
  }

  private static MethodHandle newArrayHandle() {
    final AtomicReferenceArray<Linkage> linkageHolder = Linkage.cells;
    Linkage cell = linkageHolder.get(6);
    if (cell == null) {
      try {
        cell = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findSpecial(DeviceAdminInfo$1.class, "$$robo$$android_app_admin_DeviceAdminInfo_1$newArray", newArrayMethodType(), DeviceAdminInfo$1.class), null);
      } catch(ReflectiveOperationException e) {
        cell = Linkage.keep(6, null, Linkage.failure(e));
      } catch(LinkageError e) {
        cell = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) cell.get();
  }

  private static MethodType newArrayMethodType() {
    return MethodType.methodType(DeviceAdminInfo[].class, int.class);
  }

  /**
   * Slot 7 is built by bootstrapInit from slot 8 using only lookup, name and type, so no default
   * target handle is passed.
   */
  private static Object linkInitializing(DeviceAdminInfo$1 $instance) {
    final AtomicReferenceArray<Linkage> linkageHolder = Linkage.cells;
    Linkage cell = linkageHolder.get(7);
    if (cell == null) {
      try {
        cell = Linkage.keep(7, (CallSite) Linkage.site(bootstrapInitHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initializingType()), null);
      } catch(LinkageError e) {
        cell = Linkage.keep(7, null, e);
      }
    }
    try {
      return (Object) ((CallSite) cell.get()).getTarget().invokeExact((DeviceAdminInfo$1) $instance);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    final AtomicReferenceArray<Linkage> linkageHolder = Linkage.cells;
    Linkage cell = linkageHolder.get(8);
    if (cell == null) {
      try {
        cell = Linkage.keep(8, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch(ReflectiveOperationException e) {
        cell = Linkage.keep(8, null, Linkage.failure(e));
      } catch(LinkageError e) {
        cell = Linkage.keep(8, null, e);
      }
    }
    return (MethodHandle) cell.get();
  }

  private static MethodType bootstrapInitType() {
    return MethodType.methodType(CallSite.class, MethodHandles.Lookup.class, String.class, MethodType.class);
  }

  private static MethodType initializingType() {
    return MethodType.methodType(Object.class, DeviceAdminInfo$1.class);
  }

  /**
   * Caches in nine fixed slots either a resolved value or the LinkageError from resolving it.
   * Slots 0, 3, 5 and 7 hold call sites, and 1, 2, 4, 6 and 8 hold method handles.
   */
  private static final class Linkage {
    final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;

    private Linkage(Object value, LinkageError error) {
      this.value = value; this.error = error;
    }

    /**
     * compareAndSet writes only into an empty slot, and the slot is read again afterwards. When
     * two threads resolve the same slot, both therefore return the first Linkage stored.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // A cached failure is rethrown on every access; the lookup is never retried.
      if (error != null) throw error;
      return value;
    }

    /**
     * arguments[2] must be the expected MethodType. An Error passes through unchanged, while any
     * other throwable, including the ClassCastException and WrongMethodTypeException raised here,
     * becomes a BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object result = bootstrap.invokeWithArguments(arguments);
        if (!(result instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // The bootstrap's result goes through an identity handle for the class in arguments[2],
        // which converts it to that type or fails.
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Converts a reflective lookup failure into a LinkageError. A cause that already is a
     * LinkageError is returned as it is. Otherwise IllegalAccessException maps to
     * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
     * NoSuchFieldError, and anything else to IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError failure = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        failure = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        failure = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        failure = new NoSuchFieldError(e.getMessage());
      }
      // For example, a NoSuchMethodException with no cause yields a NoSuchMethodError whose cause
      // is that exception.
      failure.initCause(e.getCause() == null ? e : e.getCause());
      return failure;
    }

    /**
     * T is inferred as RuntimeException at each call site, so a checked Throwable escapes without
     * being declared. The return type exists only so callers can write throw.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
