/*
 * Rebuilds GeocoderParams objects from a Parcel and makes arrays of them, acting as the
 * Parcelable.Creator for that class. The constructor and both public methods do no work
 * themselves: each calls a static site$ helper that links a CallSite once through Robolectric's
 * InvokeDynamicSupport and invokes its target, giving the bootstrap a handle to the private
 * $$robo$$ method of the same name. Linked call sites, looked-up handles and any linkage failure
 * are cached in the nine slots of Linkage$.cells, which all instances share. The constructor fills
 * __robo_data__ through a separate bootstrapInit call site before it links its own constructor
 * site.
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
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
 "This class is final. Consider either:\n"
 + "1. Using the real class.\n"
 + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
 + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it"
)
public class GeocoderParams$1 extends Object implements Parcelable.Creator<GeocoderParams>, ShadowedObject {

	/**
	 * Empty body; a findSpecial handle to it (cell 2) is what the constructor's call site is
	 * bootstrapped with.
	 */
	private void $$robo$$android_location_GeocoderParams_1$__constructor__() {}

	private void __constructor__() {$$robo$$android_location_GeocoderParams_1$__constructor__();}

	/**
	 * Runs no parcel code directly: site$1 invokes whatever target its call site holds, and the
	 * private method below is only the handle offered to the bootstrap.
	 */
	public GeocoderParams createFromParcel(Parcel in) {return (GeocoderParams)site$1(this, in);}

	public GeocoderParams[] newArray(int size) {return (GeocoderParams[])site$2(this, size);}

	/**
	 * Reads four strings in a fixed order (language, country, variant, then package name), so the
	 * parcel must have been written in that same order; java.util.Locale's constructor throws
	 * NullPointerException if any of the first three reads is null.
	 */
	private final GeocoderParams $$robo$$android_location_GeocoderParams_1$createFromParcel(Parcel in) {GeocoderParams gp = new GeocoderParams(null);
        final String language = in.readString();
        final String country = in.readString();
        final String variant = in.readString();
        gp.mLocale = new Locale(language, country, variant);
        gp.mPackageName = in.readString();
        return gp;
    }

	/**
	 * Every slot starts as null, as Parcelable.Creator expects; a negative size throws
	 * NegativeArraySizeException.
	 */
	private final GeocoderParams[] $$robo$$android_location_GeocoderParams_1$newArray(int size) {return new GeocoderParams[size];
    }

	GeocoderParams$1() {
        // $$robo$init runs before site$0, so __robo_data__ is already set when the constructor
        // call site's target receives the instance.
        $$robo$init();
        site$0(this);
    }

	protected void $$robo$init() {
    // Assigns only while the field is null, so a second call keeps the first object and does not
    // go through site$3 again.
    if (this.__robo_data__ == null) {
        this.__robo_data__ = site$3(this);
        }
    }

	public Object $$robo$getData() {
    return this.__robo_data__;
    }

	/**
	 * On first use this fills cell 0 with a call site named __constructor__ of type
	 * (GeocoderParams$1)void, bootstrapped with handle$1 and the int 0. A LinkageError, including
	 * one replayed from a failed cell 1, is cached so every later construction rethrows it; other
	 * Errors are not cached, so the next construction tries again.
	 */
	private static void site$0(GeocoderParams$1 instance) {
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
      // pass rethrows whatever the target throws, checked or not, without wrapping it.
      throw Linkage$.pass(thrown);
    }
  }

	/**
	 * Cell 1 is shared by site$0, site$1 and site$2; a reflective failure becomes the matching
	 * LinkageError through failure and is cached like a success.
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

	private static MethodType type$0() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

	private static MethodType type$1() {
    Class<?>[] parameters = {GeocoderParams$1.class};
    return MethodType.methodType(void.class, parameters);
  }

	private static MethodHandle handle$1() {
    Linkage$ linked = Linkage$.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial with GeocoderParams$1 as the special caller binds the private method without
        // virtual dispatch and prepends the receiver, so type$2's ()void becomes
        // (GeocoderParams$1)void, equal to type$1.
        linked = Linkage$.keep(2, MethodHandles.lookup().findSpecial(GeocoderParams$1.class, "$$robo$$android_location_GeocoderParams_1$__constructor__", type$2(), GeocoderParams$1.class), null);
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

	private static GeocoderParams site$1(GeocoderParams$1 instance, Parcel in) {
    Linkage$ linked = Linkage$.cells.get(3);
    if (linked == null) {
      try {
        // Arguments follow type$0's order: lookup, name, expected type, direct handle, then 0.
        linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "createFromParcel", type$3(), handle$2(), 0), null);
      } catch (LinkageError caught) {
        linked = Linkage$.keep(3, null, caught);
      }
    }
    try {
      // The (GeocoderParams) cast makes invokeExact's symbolic type (GeocoderParams$1,
      // Parcel)GeocoderParams, matching type$3; typed as returning Object, the call would throw
      // WrongMethodTypeException.
      return (GeocoderParams) ((CallSite) linked.get()).getTarget().invokeExact(instance, in);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

	private static MethodType type$3() {
    Class<?>[] parameters = {GeocoderParams$1.class, Parcel.class};
    return MethodType.methodType(GeocoderParams.class, parameters);
  }

	private static MethodHandle handle$2() {
    Linkage$ linked = Linkage$.cells.get(4);
    if (linked == null) {
      try {
        // Example: type$4, (Parcel)GeocoderParams, plus the prepended receiver gives
        // (GeocoderParams$1, Parcel)GeocoderParams, the type Linkage$.site demands of the target
        // bootstrapped in cell 3.
        linked = Linkage$.keep(4, MethodHandles.lookup().findSpecial(GeocoderParams$1.class, "$$robo$$android_location_GeocoderParams_1$createFromParcel", type$4(), GeocoderParams$1.class), null);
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
    return MethodType.methodType(GeocoderParams.class, parameters);
  }

	private static GeocoderParams[] site$2(GeocoderParams$1 instance, int size) {
    Linkage$ linked = Linkage$.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "newArray", type$5(), handle$3(), 0), null);
      } catch (LinkageError caught) {
        linked = Linkage$.keep(5, null, caught);
      }
    }
    try {
      // The int is passed unboxed and the array cast keeps the call typed exactly as type$5.
      return (GeocoderParams[]) ((CallSite) linked.get()).getTarget().invokeExact(instance, size);
    } catch (Throwable thrown) {
      throw Linkage$.pass(thrown);
    }
  }

	private static MethodType type$5() {
    Class<?>[] parameters = {GeocoderParams$1.class, int.class};
    return MethodType.methodType(GeocoderParams[].class, parameters);
  }

	private static MethodHandle handle$3() {
    Linkage$ linked = Linkage$.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage$.keep(6, MethodHandles.lookup().findSpecial(GeocoderParams$1.class, "$$robo$$android_location_GeocoderParams_1$newArray", type$6(), GeocoderParams$1.class), null);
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
    return MethodType.methodType(GeocoderParams[].class, parameters);
  }

	private static Object site$3(GeocoderParams$1 instance) {
    Linkage$ linked = Linkage$.cells.get(7);
    if (linked == null) {
      try {
        // Unlike the other sites this one gets no direct handle: bootstrapInit receives only
        // lookup, the name "initializing" and type$8, and the target maps the instance to the
        // object kept in __robo_data__.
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
        // Cached in cell 8; type$7 is the three-parameter bootstrap signature, two fewer than
        // type$0.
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
    Class<?>[] parameters = {GeocoderParams$1.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Written once by $$robo$init and returned by $$robo$getData; transient, so Java serialization
   * skips it.
   */
  public transient Object __robo_data__;
  /**
   * Each slot holds one outcome, either a linked value or the LinkageError linking raised, and is
   * never replaced once stored.
   */
  private static final class Linkage$ {
    /**
     * Slots 0 to 8, one per site$ or handle$ helper, with each index fixed in its helper.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;
    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    static Linkage$ keep(int cell, Object value, LinkageError error) {
      // compareAndSet fills only an empty slot, so when two threads link one cell together both go
      // on with whichever result was stored first.
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return cells.get(cell);
    }
    Object get() {
      if (error != null) {
        // The same error object is thrown on every call, so a failed link fails identically each
        // time instead of retrying.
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
        // arguments[2] is the expected MethodType because callers pass lookup, name, type first;
        // the ClassCastException and WrongMethodTypeException thrown here are wrapped in
        // BootstrapMethodError below, while Errors pass through unchanged.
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
      // A LinkageError cause is returned as is; otherwise the exception type picks the error, with
      // IncompatibleClassChangeError for any type not tested below.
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
      // The error's cause is the reflective exception's own cause when it has one, otherwise the
      // reflective exception itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      // The unchecked cast to T lets a checked Throwable escape undeclared; it never returns, and
      // the RuntimeException return type lets callers write throw pass(...) so the branch ends for
      // the compiler.
      throw (T) thrown;
  }
}
}
