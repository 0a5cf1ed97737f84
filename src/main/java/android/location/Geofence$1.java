/*
 * Rebuilds circular Geofence objects from a Parcel and makes arrays of them, serving as the
 * Parcelable.Creator for Geofence. Construction and both interface methods reach their real bodies
 * only through call sites that Robolectric's InvokeDynamicSupport bootstraps, each site$ helper
 * linking its site once and then invoking its target. The helpers share the static Linkage$.cells
 * array, which holds every linked call site, every method handle the bootstraps need and any
 * LinkageError raised while linking. __robo_data__ is obtained from a bootstrapInit call site
 * before the constructor's own site is linked and invoked.
 */
package android.location;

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
 + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it"
)
public class Geofence$1 extends Object implements Parcelable.Creator<Geofence>, ShadowedObject {

	/**
	 * Empty body; handle$1 wraps it so the constructor's call site has a direct target to offer.
	 */
	private void $$robo$$android_location_Geofence_1$__constructor__() {}

	private void __constructor__() {$$robo$$android_location_Geofence_1$__constructor__();}

	/**
	 * Goes through site$1; the private body at the parcel-reading method is only the handle passed
	 * to the bootstrap, not called here.
	 */
	public Geofence createFromParcel(Parcel in) {return (Geofence)site$1(this, in);}

	public Geofence[] newArray(int size) {return (Geofence[])site$2(this, size);}

	/**
	 * Consumes an int, two doubles and a float in that order, and Geofence.checkType sees the type
	 * only after all four are read, so the parcel position has already moved past the whole
	 * record. The type is not passed on: a record holding 37.4, -122.1 and 100f always becomes
	 * createCircle(37.4, -122.1, 100f).
	 */
	private final Geofence $$robo$$android_location_Geofence_1$createFromParcel(Parcel in) {final int type = in.readInt();
        final double latitude = in.readDouble();
        final double longitude = in.readDouble();
        final float radius = in.readFloat();
        Geofence.checkType(type);

        return Geofence.createCircle(latitude, longitude, radius);
    }

	/**
	 * Slots start null; a negative size raises NegativeArraySizeException.
	 */
	private final Geofence[] $$robo$$android_location_Geofence_1$newArray(int size) {return new Geofence[size];
    }

	Geofence$1() {
        $$robo$init();
        // Runs after $$robo$init, so the constructor call site's target sees __robo_data__ already
        // filled.
        site$0(this);
    }

	protected void $$robo$init() {
    // The null check means repeated calls keep the first data object and never reach site$3 again.
    if (this.__robo_data__ == null) {
        this.__robo_data__ = site$3(this);
        }
    }

	public Object $$robo$getData() {
    return this.__robo_data__;
    }

	/**
	 * Cell 0 holds either the linked __constructor__ call site, typed (Geofence$1)void and
	 * bootstrapped with handle$1 and 0, or the LinkageError that linking raised, which every later
	 * construction rethrows. Errors outside LinkageError are not stored, so linking is retried
	 * next time.
	 */
	private static void site$0(Geofence$1 instance) {
    Linkage$ linked = Linkage$.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "__constructor__", type$1(), handle$1(), 0), null);
      } catch (LinkageError caught) {
        linked = Linkage$.keep(0, null, caught);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      // Exceptions from the target leave unchanged, checked ones included, through pass.
      throw Linkage$.pass(thrown);
    }
  }

	/**
	 * Shared by site$0, site$1 and site$2 through cell 1; reflective failures are mapped by
	 * failure and cached just like the found handle.
	 */
	private static MethodHandle handle$0() {
    Linkage$ linked = Linkage$.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", type$0()), null);
      } catch (ReflectiveOperationException thrown) {
        linked = Linkage$.keep(1, null, Linkage$.failure(thrown));
      } catch (LinkageError caught) {
        linked = Linkage$.keep(1, null, caught);
      }
    }
    return (MethodHandle) linked.get();
  }

	/**
	 * Matches the argument order the site$ helpers use: lookup, name, expected type, direct
	 * handle, int.
	 */
	private static MethodType type$0() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

	private static MethodType type$1() {
    Class<?>[] parameters = {Geofence$1.class};
    return MethodType.methodType(void.class, parameters);
  }

	private static MethodHandle handle$1() {
    Linkage$ linked = Linkage$.cells.get(2);
    if (linked == null) {
      try {
        // Because findSpecial prepends the Geofence$1 receiver, ()void from type$2 becomes
        // (Geofence$1)void, the same type the call site is checked against.
        linked = Linkage$.keep(2, MethodHandles.lookup().findSpecial(Geofence$1.class, "$$robo$$android_location_Geofence_1$__constructor__", type$2(), Geofence$1.class), null);
      } catch (ReflectiveOperationException thrown) {
        linked = Linkage$.keep(2, null, Linkage$.failure(thrown));
      } catch (LinkageError caught) {
        linked = Linkage$.keep(2, null, caught);
      }
    }
    return (MethodHandle) linked.get();
  }

	private static MethodType type$2() {
    Class<?>[] parameters = {};
    return MethodType.methodType(void.class, parameters);
  }

	private static Geofence site$1(Geofence$1 instance, Parcel in) {
    Linkage$ linked = Linkage$.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "createFromParcel", type$3(), handle$2(), 0), null);
      } catch (LinkageError caught) {
        linked = Linkage$.keep(3, null, caught);
      }
    }
    try {
      // Casting the result to Geofence gives invokeExact the symbolic type (Geofence$1,
      // Parcel)Geofence; any other static type would fail with WrongMethodTypeException.
      return (Geofence) ((CallSite) linked.get()).getTarget().invokeExact(instance, in);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

	private static MethodType type$3() {
    Class<?>[] parameters = {Geofence$1.class, Parcel.class};
    return MethodType.methodType(Geofence.class, parameters);
  }

	private static MethodHandle handle$2() {
    Linkage$ linked = Linkage$.cells.get(4);
    if (linked == null) {
      try {
        // Example: (Parcel)Geofence from type$4 plus the receiver becomes (Geofence$1,
        // Parcel)Geofence, equal to type$3.
        linked = Linkage$.keep(4, MethodHandles.lookup().findSpecial(Geofence$1.class, "$$robo$$android_location_Geofence_1$createFromParcel", type$4(), Geofence$1.class), null);
      } catch (ReflectiveOperationException thrown) {
        linked = Linkage$.keep(4, null, Linkage$.failure(thrown));
      } catch (LinkageError caught) {
        linked = Linkage$.keep(4, null, caught);
      }
    }
    return (MethodHandle) linked.get();
  }

	private static MethodType type$4() {
    Class<?>[] parameters = {Parcel.class};
    return MethodType.methodType(Geofence.class, parameters);
  }

	private static Geofence[] site$2(Geofence$1 instance, int size) {
    Linkage$ linked = Linkage$.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "newArray", type$5(), handle$3(), 0), null);
      } catch (LinkageError caught) {
        linked = Linkage$.keep(5, null, caught);
      }
    }
    try {
      // The size stays a primitive int and the Geofence[] cast keeps the call typed exactly as
      // type$5.
      return (Geofence[]) ((CallSite) linked.get()).getTarget().invokeExact(instance, size);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

	private static MethodType type$5() {
    Class<?>[] parameters = {Geofence$1.class, int.class};
    return MethodType.methodType(Geofence[].class, parameters);
  }

	private static MethodHandle handle$3() {
    Linkage$ linked = Linkage$.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage$.keep(6, MethodHandles.lookup().findSpecial(Geofence$1.class, "$$robo$$android_location_Geofence_1$newArray", type$6(), Geofence$1.class), null);
      } catch (ReflectiveOperationException thrown) {
        linked = Linkage$.keep(6, null, Linkage$.failure(thrown));
      } catch (LinkageError caught) {
        linked = Linkage$.keep(6, null, caught);
      }
    }
    return (MethodHandle) linked.get();
  }

	private static MethodType type$6() {
    Class<?>[] parameters = {int.class};
    return MethodType.methodType(Geofence[].class, parameters);
  }

	private static Object site$3(Geofence$1 instance) {
    Linkage$ linked = Linkage$.cells.get(7);
    if (linked == null) {
      try {
        // bootstrapInit gets no direct handle, just the lookup, the name "initializing" and
        // type$8; the target turns the instance into the object stored in __robo_data__.
        linked = Linkage$.keep(7, Linkage$.site(handle$4(), MethodHandles.lookup(), "initializing", type$8()), null);
      } catch (LinkageError caught) {
        linked = Linkage$.keep(7, null, caught);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

	private static MethodHandle handle$4() {
    Linkage$ linked = Linkage$.cells.get(8);
    if (linked == null) {
      try {
        // Lives in cell 8; type$7 takes three bootstrap parameters where type$0 takes five.
        linked = Linkage$.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", type$7()), null);
      } catch (ReflectiveOperationException thrown) {
        linked = Linkage$.keep(8, null, Linkage$.failure(thrown));
      } catch (LinkageError caught) {
        linked = Linkage$.keep(8, null, caught);
      }
    }
    return (MethodHandle) linked.get();
  }

	private static MethodType type$7() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

	private static MethodType type$8() {
    Class<?>[] parameters = {Geofence$1.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Filled once by $$robo$init, read through $$robo$getData, and skipped by Java serialization
   * since it is transient.
   */
  public transient Object __robo_data__;
  /**
   * Caches one outcome per slot, a value or a LinkageError, and keeps the first outcome stored.
   */
  private static final class Linkage$ {
    /**
     * Indices 0 to 8 are hard-coded in the helpers, one slot per site$ or handle$ method.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;
    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    static Linkage$ keep(int cell, Object value, LinkageError error) {
      // Only an empty slot is filled, so threads racing on one cell all return the single stored
      // result.
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return cells.get(cell);
    }
    Object get() {
      if (error != null) {
        // A stored error is thrown again on each call, so a failed cell never relinks.
        throw error;
      }
      return value;
    }
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // arguments[2] is the expected MethodType since callers pass lookup, name, type first;
        // both checks throw exceptions that the Throwable catch wraps in BootstrapMethodError.
        if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error caught) {
        throw caught;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error caught) {
        throw caught;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }
    static LinkageError failure(ReflectiveOperationException thrown) {
      // A LinkageError cause is reused directly; otherwise IllegalAccessException,
      // NoSuchMethodException and NoSuchFieldException map to their matching errors, and any other
      // exception to IncompatibleClassChangeError.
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
      // Keeps the deeper cause when one exists, otherwise chains the reflective exception itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // The cast to T hides checked exceptions from the compiler; nothing is returned, and the
      // RuntimeException type only lets callers write throw pass(...).
      throw (T) thrown;
  }
}
}
