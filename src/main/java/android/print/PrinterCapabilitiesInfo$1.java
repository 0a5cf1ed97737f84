/*
 * Serves as the Parcelable.Creator for PrinterCapabilitiesInfo: it reads an instance from a Parcel
 * or allocates an array of them. The constructor and both creator methods do not run their bodies
 * directly; they go through invokedynamic-style CallSites obtained from InvokeDynamicSupport's
 * bootstrap methods. The constructor sets __robo_data__ through the separate bootstrapInit site
 * before the constructor site fires. All lookups and CallSites are resolved on first use into one
 * nine-slot Linkage.cells array shared by every instance. A failure is stored like a success and
 * replayed on each later call.
 */
package android.print;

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
    value =
        "This class is final. Consider either:\n"
            + "1. Using the real class.\n"
            + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
            + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
@SuppressWarnings("unchecked")
public class PrinterCapabilitiesInfo$1 implements
Parcelable.Creator<PrinterCapabilitiesInfo>, ShadowedObject{
/**
 * Set once per instance from the initializing site's result. $$robo$getData hands it out, and it
 * is skipped by Java serialization because it is transient.
 */
public transient Object __robo_data__;

// Original bodies, reached by name through the invokedynamic call sites below.
private void $$robo$$android_print_PrinterCapabilitiesInfo_1$__constructor__() {
}

/**
 * Found by name and by the type (Parcel)PrinterCapabilitiesInfo in createFromParcelHandle, so its
 * name and parameter list must stay in step with that lookup.
 */
private final PrinterCapabilitiesInfo $$robo$$android_print_PrinterCapabilitiesInfo_1$createFromParcel(Parcel parcel) {
    return new PrinterCapabilitiesInfo(parcel, null);
}

/**
 * Allocation happens here, so a negative size surfaces as NegativeArraySizeException from the
 * target and propagates unchanged.
 */
private final PrinterCapabilitiesInfo[] $$robo$$android_print_PrinterCapabilitiesInfo_1$newArray(int size) {
    return new PrinterCapabilitiesInfo[size];
}

private void __constructor__() {
    $$robo$$android_print_PrinterCapabilitiesInfo_1$__constructor__();
}

/**
 * __robo_data__ must be filled first, since the constructor site is dispatched only after
 * $$robo$init returns.
 */
PrinterCapabilitiesInfo$1() {
    $$robo$init();
    callConstructor(this);
}

@Override
public PrinterCapabilitiesInfo createFromParcel(Parcel parcel) {
    // Delegates to the cached CallSite, so the bootstrap's chosen target, not this class, decides
    // what is returned.
    return createFromParcelSite(this, parcel);
}

@Override
public PrinterCapabilitiesInfo[] newArray(int size) {
    return newArraySite(this, size);
}

/**
 * The null check makes this idempotent: once the field holds a value, the initializing site is not
 * called again.
 */
protected void $$robo$init() {
    if (this.__robo_data__ == null) {
        this.__robo_data__ = initializingSite(this);
    }
}

public java.lang.Object $$robo$getData() {
    return __robo_data__;
}

/**
 * Slot 0 caches the constructor CallSite. On first call it asks the bootstrap for a site of type
 * (PrinterCapabilitiesInfo$1)void, backed by the empty private constructor body, with the trailing
 * int argument 0 passed as given.
 */
private static void callConstructor(PrinterCapabilitiesInfo$1 instance) {
  try {
  Linkage linkage = Linkage.cells.get(0);
  if (linkage == null) {
    try {
      linkage = Linkage.keep(0, Linkage.site(
        bootstrapHandle(),
        MethodHandles.lookup(),
        "__constructor__",
        constructorType(),
        constructorHandle(),
        0
      ), null);
    } catch (LinkageError e) {
      // Also catches a LinkageError raised while resolving the bootstrap or target handles, so
      // slot 0 records it and later constructions fail the same way.
      linkage = Linkage.keep(0, null, e);
    }
  }
  ((CallSite) linkage.get()).getTarget().invokeExact(instance);
  } catch (Throwable t) {
    // Passes target exceptions and linkage errors to the caller without wrapping.
    throw Linkage.pass(t);
  }
}
/**
 * Shared by the constructor, createFromParcel and newArray sites. Slot 1 means the static lookup
 * of bootstrap runs only once across the three of them.
 */
private static MethodHandle bootstrapHandle() {
  Linkage linkage = Linkage.cells.get(1);
  if (linkage == null) {
    try {
      linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(
        InvokeDynamicSupport.class,
        "bootstrap",
        bootstrapType()
      ), null);
    } catch (ReflectiveOperationException e) {
      // The reflective exception is mapped to a LinkageError by Linkage.failure before it is
      // cached.
      linkage = Linkage.keep(1, null, Linkage.failure(e));
    } catch (LinkageError e) {
      linkage = Linkage.keep(1, null, e);
    }
  }
  return (MethodHandle) linkage.get();
}
private static MethodType bootstrapType() {
  // The bootstrap is looked up with exactly this signature: (Lookup, String, MethodType,
  // MethodHandle, int)CallSite. A different declared signature makes findStatic fail.
  Class<?>[] parameters = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
  return MethodType.methodType(CallSite.class, parameters);
}
private static MethodType constructorType() {
  Class<?>[] parameters = new Class<?>[] {PrinterCapabilitiesInfo$1.class};
  return MethodType.methodType(void.class, parameters);
}
/**
 * Slot 2 holds a findSpecial handle to the private constructor body, so the call binds to this
 * class's method without virtual dispatch.
 */
private static MethodHandle constructorHandle() {
  Linkage linkage = Linkage.cells.get(2);
  if (linkage == null) {
    try {
      linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(
        PrinterCapabilitiesInfo$1.class,
        "$$robo$$android_print_PrinterCapabilitiesInfo_1$__constructor__",
        noArgVoidType(),
        PrinterCapabilitiesInfo$1.class
      ), null);
    } catch (ReflectiveOperationException e) {
      linkage = Linkage.keep(2, null, Linkage.failure(e));
    } catch (LinkageError e) {
      linkage = Linkage.keep(2, null, e);
    }
  }
  return (MethodHandle) linkage.get();
}
private static MethodType noArgVoidType() {
  Class<?>[] parameters = new Class<?>[] {};
  return MethodType.methodType(void.class, parameters);
}
/**
 * Slots 3 and 4 back this site. Because invokeExact checks the static call type exactly, the
 * arguments stay typed as PrinterCapabilitiesInfo$1 and Parcel and the result is cast to
 * PrinterCapabilitiesInfo; otherwise WrongMethodTypeException is thrown.
 */
private static PrinterCapabilitiesInfo createFromParcelSite(PrinterCapabilitiesInfo$1 instance, Parcel parcel) {
  try {
  Linkage linkage = Linkage.cells.get(3);
  if (linkage == null) {
    try {
      linkage = Linkage.keep(3, Linkage.site(
        bootstrapHandle(),
        MethodHandles.lookup(),
        "createFromParcel",
        createFromParcelSiteType(),
        createFromParcelHandle(),
        0
      ), null);
    } catch (LinkageError e) {
      linkage = Linkage.keep(3, null, e);
    }
  }
  return (PrinterCapabilitiesInfo) ((CallSite) linkage.get()).getTarget().invokeExact(instance, parcel);
  } catch (Throwable t) {
    throw Linkage.pass(t);
  }
}
/**
 * Linkage.site rejects the bootstrap's CallSite unless its target type equals this value, receiver
 * first, then Parcel.
 */
private static MethodType createFromParcelSiteType() {
  Class<?>[] parameters = new Class<?>[] {PrinterCapabilitiesInfo$1.class, Parcel.class};
  return MethodType.methodType(PrinterCapabilitiesInfo.class, parameters);
}
/**
 * Slot 4 caches the handle of the private createFromParcel body. Lookup errors are cached in the
 * same slot.
 */
private static MethodHandle createFromParcelHandle() {
  Linkage linkage = Linkage.cells.get(4);
  if (linkage == null) {
    try {
      linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(
        PrinterCapabilitiesInfo$1.class,
        "$$robo$$android_print_PrinterCapabilitiesInfo_1$createFromParcel",
        createFromParcelType(),
        PrinterCapabilitiesInfo$1.class
      ), null);
    } catch (ReflectiveOperationException e) {
      linkage = Linkage.keep(4, null, Linkage.failure(e));
    } catch (LinkageError e) {
      linkage = Linkage.keep(4, null, e);
    }
  }
  return (MethodHandle) linkage.get();
}
private static MethodType createFromParcelType() {
  Class<?>[] parameters = new Class<?>[] {Parcel.class};
  return MethodType.methodType(PrinterCapabilitiesInfo.class, parameters);
}
/**
 * Same lazy resolution as createFromParcelSite, on slots 5 and 6. The size reaches the target
 * unchecked.
 */
private static PrinterCapabilitiesInfo[] newArraySite(PrinterCapabilitiesInfo$1 instance, int size) {
  try {
  Linkage linkage = Linkage.cells.get(5);
  if (linkage == null) {
    try {
      linkage = Linkage.keep(5, Linkage.site(
        bootstrapHandle(),
        MethodHandles.lookup(),
        "newArray",
        newArraySiteType(),
        newArrayHandle(),
        0
      ), null);
    } catch (LinkageError e) {
      linkage = Linkage.keep(5, null, e);
    }
  }
  return (PrinterCapabilitiesInfo[]) ((CallSite) linkage.get()).getTarget().invokeExact(instance, size);
  } catch (Throwable t) {
    throw Linkage.pass(t);
  }
}
private static MethodType newArraySiteType() {
  Class<?>[] parameters = new Class<?>[] {PrinterCapabilitiesInfo$1.class, int.class};
  return MethodType.methodType(PrinterCapabilitiesInfo[].class, parameters);
}
/**
 * Slot 6 holds the private newArray body handle, resolved with findSpecial on this class.
 */
private static MethodHandle newArrayHandle() {
  Linkage linkage = Linkage.cells.get(6);
  if (linkage == null) {
    try {
      linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(
        PrinterCapabilitiesInfo$1.class,
        "$$robo$$android_print_PrinterCapabilitiesInfo_1$newArray",
        newArrayType(),
        PrinterCapabilitiesInfo$1.class
      ), null);
    } catch (ReflectiveOperationException e) {
      linkage = Linkage.keep(6, null, Linkage.failure(e));
    } catch (LinkageError e) {
      linkage = Linkage.keep(6, null, e);
    }
  }
  return (MethodHandle) linkage.get();
}
private static MethodType newArrayType() {
  Class<?>[] parameters = new Class<?>[] {int.class};
  return MethodType.methodType(PrinterCapabilitiesInfo[].class, parameters);
}
/**
 * Slot 7 is built with bootstrapInit, taking only a lookup, a name and a type. The site returns
 * the per-instance data object assigned to __robo_data__.
 */
private static java.lang.Object initializingSite(PrinterCapabilitiesInfo$1 instance) {
  try {
  Linkage linkage = Linkage.cells.get(7);
  if (linkage == null) {
    try {
      linkage = Linkage.keep(7, Linkage.site(
        bootstrapInitHandle(),
        MethodHandles.lookup(),
        "initializing",
        initializingType()
      ), null);
    } catch (LinkageError e) {
      linkage = Linkage.keep(7, null, e);
    }
  }
  return (java.lang.Object) ((CallSite) linkage.get()).getTarget().invokeExact(instance);
  } catch (Throwable t) {
    throw Linkage.pass(t);
  }
}
/**
 * bootstrapInit has its own slot 8 because its three-parameter type differs from the bootstrap
 * cached in slot 1.
 */
private static MethodHandle bootstrapInitHandle() {
  Linkage linkage = Linkage.cells.get(8);
  if (linkage == null) {
    try {
      linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(
        InvokeDynamicSupport.class,
        "bootstrapInit",
        bootstrapInitType()
      ), null);
    } catch (ReflectiveOperationException e) {
      linkage = Linkage.keep(8, null, Linkage.failure(e));
    } catch (LinkageError e) {
      linkage = Linkage.keep(8, null, e);
    }
  }
  return (MethodHandle) linkage.get();
}
private static MethodType bootstrapInitType() {
  Class<?>[] parameters = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
  return MethodType.methodType(CallSite.class, parameters);
}
private static MethodType initializingType() {
  Class<?>[] parameters = new Class<?>[] {PrinterCapabilitiesInfo$1.class};
  return MethodType.methodType(Object.class, parameters);
}

/**
 * Slots map as follows: 0, 3, 5 and 7 hold CallSites, 1 and 8 hold bootstrap handles, and 2, 4 and
 * 6 hold target handles. The array length of 9 matches the highest index used, 8, plus one.
 */
private static final class Linkage {
  static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

  final Object value;
  final LinkageError error;

  Linkage(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
  }
  static Linkage keep(int i, Object value, LinkageError error) {
    // Writes only into an empty cell. A thread that loses the race discards its own Linkage and
    // returns the winner's, so all callers see a single result per slot.
    cells.compareAndSet(i, null, new Linkage(value, error));
    return cells.get(i);
  }
  /**
   * A stored error wins over the value and is thrown again on every access, keeping a failed slot
   * failed.
   */
  Object get() {
    if (error != null) {
      throw error;
    }
    return value;
  }
  /**
   * args[2] is the expected call-site type. A result that is not a CallSite, or whose target type
   * differs, triggers an exception that is wrapped in BootstrapMethodError. Errors thrown by the
   * bootstrap are rethrown unwrapped.
   */
  static Object site(MethodHandle bootstrap, Object... args) {
    try {
      Object value = bootstrap.invokeWithArguments(args);
      if (!(value instanceof CallSite)) {
        throw new ClassCastException();
      }
      if (!((CallSite) value).getTarget().type().equals(args[2])) {
        throw new WrongMethodTypeException();
      }
      return value;
    } catch (Error e) {
      throw e;
    } catch (Throwable t) {
      throw new BootstrapMethodError(t);
    }
  }
  static Object constant(MethodHandle bootstrap, Object... args) {
    try {
      if (bootstrap.type().parameterCount() < 2
      || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
        throw new BootstrapMethodError();
      }
      return MethodHandles.identity((Class<?>) args[2])
        .invoke(bootstrap.invokeWithArguments(args));
    } catch (Error e) {
      throw e;
    } catch (Throwable t) {
      throw new BootstrapMethodError(t);
    }
  }
  /**
   * A cause that is already a LinkageError is returned directly. Otherwise the error class follows
   * the exception: IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
   * NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else gives
   * IncompatibleClassChangeError, with the original cause chained.
   */
  static LinkageError failure(ReflectiveOperationException e) {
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
  /**
   * The unchecked cast to T lets checked throwables escape without a throws clause. It always
   * throws and never actually returns.
   */
  static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
    throw (T) t;
  }
}
}
