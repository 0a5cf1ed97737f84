/*
 * Supplies the Parcelable.Creator for BatteryStatsImpl, but createFromParcel, newArray and the
 * constructor body each go through a call site bootstrapped by InvokeDynamicSupport. Each site's
 * default target is a private $$robo$$ method that holds the plain behavior. Every site, bootstrap
 * handle and target handle is resolved on first use and cached in a fixed Linkage cell, so later
 * calls reuse it. Construction runs $$robo$init, which fills __robo_data__ through the
 * bootstrapInit site, before the constructor site is invoked. Exceptions thrown by any target
 * reach the caller unwrapped through Linkage.pass.
 */
package com.android.internal.os;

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
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it"
        + "")
public class BatteryStatsImpl$5 implements Parcelable.Creator<com.android.internal.os.BatteryStatsImpl>, ShadowedObject {
private void $$robo$$com_android_internal_os_BatteryStatsImpl_5$__constructor__() {}

/**
 * Builds the object straight from the parcel; this is the default target behind createFromParcel,
 * held as a handle in cell 4 and wired into the call site in cell 3.
 */
private final com.android.internal.os.BatteryStatsImpl $$robo$$com_android_internal_os_BatteryStatsImpl_5$createFromParcel(android.os.Parcel in) { return new com.android.internal.os.BatteryStatsImpl(in); }

/**
 * A negative size throws NegativeArraySizeException here, and that exception passes out of
 * newArray unchanged.
 */
private final com.android.internal.os.BatteryStatsImpl[] $$robo$$com_android_internal_os_BatteryStatsImpl_5$newArray(int size) { return new com.android.internal.os.BatteryStatsImpl[size]; }

private void __constructor__() {
$$robo$$com_android_internal_os_BatteryStatsImpl_5$__constructor__();
  }

  
/**
 * $$robo$init runs first, so __robo_data__ is already set when the __constructor__ call site in
 * cell 0 receives this instance.
 */
BatteryStatsImpl$5() { $$robo$init(); callConstructor(this); }

  @Override
  public BatteryStatsImpl createFromParcel(android.os.Parcel parcel) {
    return invokeCreateFromParcel(this, parcel);
}

  @Override
  public BatteryStatsImpl[] newArray(int size) {
    return invokeNewArray(this, size);
}
  public transient java.lang.Object __robo_data__;
protected void $$robo$init() {
// The null check means a second call keeps the first value; the initializing site is invoked only
// while the field is still null.
if (__robo_data__ == null) { __robo_data__ = invokeInitializing(this); };
}
/**
  * Returns the shadow's data field.  This is used by the Robolectric framework to implement
  * shadow support.
  *
  * @return Object the shadow's data field
  */
public java.lang.Object $$robo$getData() { return __robo_data__; }

/**
 * Two threads may race to link cell 0, but keep stores only the first outcome and both invoke that
 * one. invokeExact needs the target type to be exactly (BatteryStatsImpl$5)void, which
 * Linkage.site already checked against constructorType.
 */
private static void callConstructor(BatteryStatsImpl$5 instance) {
try {
  Linkage linked = Linkage.cells.get(0);
  // A LinkageError while linking is cached as well, so each later call rethrows that same error
  // from get() instead of linking again.
  if (linked == null) { try {
    // The trailing 0 fills the bootstrap's last int parameter, as declared in bootstrapType.
    linked = Linkage.keep(0, Linkage.site(BatteryStatsImpl$5.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
  } catch (LinkageError error) { linked = Linkage.keep(0, null, error); }; }
  ((CallSite) linked.get()).getTarget().invokeExact(instance);
} catch (Throwable throwable) { throw Linkage.<RuntimeException>pass(throwable); }
}private static MethodHandle bootstrapHandle() {
  // Resolves the static InvokeDynamicSupport.bootstrap once into cell 1; failure turns a
  // ReflectiveOperationException into a LinkageError so the cell can hold it.
  Linkage linked = Linkage.cells.get(1);
  if (linked == null) { try {
    linked = Linkage.keep(1, MethodHandles.lookup().findStatic(
      InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
  } catch (ReflectiveOperationException e) { linked = Linkage.keep(1, null, Linkage.failure(e)); }
  catch (LinkageError error) { linked = Linkage.keep(1, null, error); }; }
  return (MethodHandle) linked.get();
} private static MethodType bootstrapType() {
  Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class,
                            MethodHandle.class, int.class };
  return MethodType.methodType(CallSite.class, parameters);
}private static MethodType constructorType() {
  // The receiver is the first parameter because a findSpecial handle for an instance method takes
  // it explicitly; noArgsType leaves it out, since findSpecial adds it.
  Class<?>[] parameters = { BatteryStatsImpl$5.class };
  return MethodType.methodType(void.class, parameters);
}private static MethodHandle constructorHandle() {
  Linkage linked = Linkage.cells.get(2);
  if (linked == null) { try {
    // findSpecial with this class as caller binds the private method without virtual dispatch,
    // giving the handle type (BatteryStatsImpl$5)void, which equals constructorType.
    linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(
      BatteryStatsImpl$5.class, "$$robo$$com_android_internal_os_BatteryStatsImpl_5$__constructor__", noArgsType(),
      BatteryStatsImpl$5.class), null);
  } catch (ReflectiveOperationException e) { linked = Linkage.keep(2, null, Linkage.failure(e)); }
  catch (LinkageError error) { linked = Linkage.keep(2, null, error); }; }
  return (MethodHandle) linked.get();
} private static MethodType noArgsType() {
  Class<?>[] parameters = {};
  return MethodType.methodType(void.class, parameters);
}private static BatteryStatsImpl invokeCreateFromParcel(BatteryStatsImpl$5 instance, Parcel parcel) {
try {
  Linkage linked = Linkage.cells.get(3);
  if (linked == null) { try {
    linked = Linkage.keep(3, Linkage.site(BatteryStatsImpl$5.bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
  } catch (LinkageError error) { linked = Linkage.keep(3, null, error); }; }
  // The cast and invokeExact rely on the target type being (BatteryStatsImpl$5,
  // Parcel)BatteryStatsImpl, checked when the site was linked.
  return (BatteryStatsImpl) ((CallSite) linked.get()).getTarget().invokeExact(instance, parcel);
} catch (Throwable throwable) { throw Linkage.<RuntimeException>pass(throwable); }
}private static MethodType createFromParcelSiteType() {
  Class<?>[] parameters = { BatteryStatsImpl$5.class, Parcel.class };
  return MethodType.methodType(BatteryStatsImpl.class, parameters);
}private static MethodHandle createFromParcelHandle() {
  Linkage linked = Linkage.cells.get(4);
  if (linked == null) { try {
    linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(
      BatteryStatsImpl$5.class, "$$robo$$com_android_internal_os_BatteryStatsImpl_5$createFromParcel", createFromParcelType(),
      BatteryStatsImpl$5.class), null);
  } catch (ReflectiveOperationException e) { linked = Linkage.keep(4, null, Linkage.failure(e)); }
  catch (LinkageError error) { linked = Linkage.keep(4, null, error); }; }
  return (MethodHandle) linked.get();
} private static MethodType createFromParcelType() {
  Class<?>[] parameters = { Parcel.class };
  return MethodType.methodType(BatteryStatsImpl.class, parameters);
}private static BatteryStatsImpl[] invokeNewArray(BatteryStatsImpl$5 instance, int size) {
try {
  Linkage linked = Linkage.cells.get(5);
  if (linked == null) { try {
    linked = Linkage.keep(5, Linkage.site(BatteryStatsImpl$5.bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
  } catch (LinkageError error) { linked = Linkage.keep(5, null, error); }; }
  // size stays an unboxed int; invokeExact throws WrongMethodTypeException if the static types
  // here differ from newArraySiteType.
  return (BatteryStatsImpl[]) ((CallSite) linked.get()).getTarget().invokeExact(instance, size);
} catch (Throwable throwable) { throw Linkage.<RuntimeException>pass(throwable); }
}private static MethodType newArraySiteType() {
  Class<?>[] parameters = { BatteryStatsImpl$5.class, int.class };
  return MethodType.methodType(BatteryStatsImpl[].class, parameters);
}private static MethodHandle newArrayHandle() {
  Linkage linked = Linkage.cells.get(6);
  if (linked == null) { try {
    linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(
      BatteryStatsImpl$5.class, "$$robo$$com_android_internal_os_BatteryStatsImpl_5$newArray", newArrayType(),
      BatteryStatsImpl$5.class), null);
  } catch (ReflectiveOperationException e) { linked = Linkage.keep(6, null, Linkage.failure(e)); }
  catch (LinkageError error) { linked = Linkage.keep(6, null, error); }; }
  return (MethodHandle) linked.get();
} private static MethodType newArrayType() {
  Class<?>[] parameters = { int.class };
  return MethodType.methodType(BatteryStatsImpl[].class, parameters);
}private static Object invokeInitializing(BatteryStatsImpl$5 instance) {
try {
  Linkage linked = Linkage.cells.get(7);
  if (linked == null) { try {
    // The initializing site has no target handle, so bootstrapInit gets only lookup, name and
    // type, matching bootstrapInitType.
    linked = Linkage.keep(7, Linkage.site(BatteryStatsImpl$5.bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
  } catch (LinkageError error) { linked = Linkage.keep(7, null, error); }; }
  return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
} catch (Throwable throwable) { throw Linkage.<RuntimeException>pass(throwable); }
}private static MethodHandle bootstrapInitHandle() {
  Linkage linked = Linkage.cells.get(8);
  if (linked == null) { try {
    linked = Linkage.keep(8, MethodHandles.lookup().findStatic(
      InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
  } catch (ReflectiveOperationException e) { linked = Linkage.keep(8, null, Linkage.failure(e)); }
  catch (LinkageError error) { linked = Linkage.keep(8, null, error); }; }
  return (MethodHandle) linked.get();
} private static MethodType bootstrapInitType() {
  Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
  return MethodType.methodType(CallSite.class, parameters);
}private static MethodType initializingType() {
  Class<?>[] parameters = { BatteryStatsImpl$5.class };
  return MethodType.methodType(Object.class, parameters);
}
/**
 * Holds one linking outcome, either a value or the LinkageError that stopped it; every keep call
 * here passes exactly one of the two. cells has nine slots, indexed 0 to 8 by the methods above,
 * one per cached site or handle.
 */
private static final class Linkage {
  static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

  final Object value;
  final LinkageError error;

  Linkage(Object value, LinkageError error) {
    this.value = value;
    this.error = error; }

  static Linkage keep(int cell, Object value, LinkageError error) {
    // compareAndSet from null lets the first stored outcome win; a losing thread drops its own
    // Linkage and returns the winner read back from the cell.
    cells.compareAndSet(cell, null, new Linkage(value, error));
    return cells.get(cell);
  }

  Object get() {
    if (error != null) {
      throw error;
    } else {
      return value;
    } }

  static Object site(MethodHandle bootstrap, Object... arguments) {
    try {
      // arguments holds lookup, name, type and any extra values, so arguments[2] is the MethodType
      // that the new target must equal.
      Object made = bootstrap.invokeWithArguments(arguments);
      if (!(made instanceof CallSite)) {
        throw new ClassCastException();
      } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
        throw new WrongMethodTypeException();
      } else {
        return made;
      }
    } catch (Error error) {
      // Errors such as LinkageError pass through unchanged so the callers' LinkageError catch can
      // cache them; any other throwable is wrapped in BootstrapMethodError.
      throw error;
    } catch (Throwable throwable) {
      throw new BootstrapMethodError(throwable);
    }
  }

  @SuppressWarnings("unused")
  static Object constant(MethodHandle bootstrap, Object... arguments) {
    try {
      // Requires a bootstrap that takes at least a Lookup and a name. Its result then goes through
      // identity for the class in arguments[2], so a result of another type fails the cast and
      // ends as BootstrapMethodError.
      if (bootstrap.type().parameterCount() < 2
              || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
        throw new BootstrapMethodError();
      }
      return (Object)MethodHandles.identity((Class<?>)arguments[2]).invoke((Object)bootstrap.invokeWithArguments(arguments));
    } catch (Error error) {
      throw error;
    } catch (Throwable throwable) {
      throw new BootstrapMethodError(throwable);
    }
  }

  /**
   * Maps a reflective failure to a LinkageError. For example, a NoSuchMethodException with no
   * cause becomes a NoSuchMethodError whose cause is that exception. A cause that is already a
   * LinkageError is returned as is, and anything unmatched becomes an
   * IncompatibleClassChangeError.
   */
  static LinkageError failure(ReflectiveOperationException self) {
    if (self.getCause() instanceof LinkageError) {
      return (LinkageError)self.getCause();
    } else {
      LinkageError error = new IncompatibleClassChangeError(self.getMessage());
      if (self instanceof IllegalAccessException) {
        error = new IllegalAccessError(self.getMessage());
      }

      if (self instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(self.getMessage());
      }

      if (self instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(self.getMessage());
      }

      error.initCause(self.getCause() == null ? self : self.getCause());
      return (LinkageError)error;
    } }

  @SuppressWarnings("unchecked")
  static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
    throw (T) throwable;
  }
}
}
