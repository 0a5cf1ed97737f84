/*
 * Acts as a Parcelable.Creator that builds PrintJobInfo objects from a Parcel and allocates
 * PrintJobInfo arrays, but each public entry point runs through a CallSite that Robolectric's
 * InvokeDynamicSupport bootstraps rather than calling the body directly. Construction first fills
 * __robo_data__ through the bootstrapInit path and only then dispatches to the empty constructor
 * body. Each static site method lazily resolves its bootstrap handle, the handle of its private
 * target body and its CallSite. It stores each result or LinkageError in one slot of the shared
 * Linkage.cells array, so later calls reuse the cached value or rethrow the cached error.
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
public class PrintJobInfo$1 implements Parcelable.Creator<PrintJobInfo>, ShadowedObject{
/**
 * Holds the object returned by the initializing call site. It is transient, so Java serialization
 * skips it, and $$robo$init assigns it only while it is still null.
 */
public transient Object __robo_data__;

// Original bodies, reached by name through the invokedynamic call sites below.
private void $$robo$$android_print_PrintJobInfo_1$__constructor__() {
}

/**
 * createFromParcelHandle finds this body by its exact name and the type (Parcel)PrintJobInfo.
 * Renaming it or changing its signature makes that lookup fail with NoSuchMethodError, which is
 * then cached.
 */
private final PrintJobInfo $$robo$$android_print_PrintJobInfo_1$createFromParcel(Parcel parcel) {
    return new PrintJobInfo(parcel, null);
}

/**
 * Size 0 yields an empty array. A negative size throws NegativeArraySizeException, which reaches
 * the caller unchanged through Linkage.pass.
 */
private final PrintJobInfo[] $$robo$$android_print_PrintJobInfo_1$newArray(int size) {
    return new PrintJobInfo[size];
}

private void __constructor__() {
    $$robo$$android_print_PrintJobInfo_1$__constructor__();
}

/**
 * The order matters: $$robo$init runs before the constructor call site, so __robo_data__ is
 * already set when the constructor body is dispatched.
 */
PrintJobInfo$1() {
    $$robo$init();
    callConstructor(this);
}

@Override
public PrintJobInfo createFromParcel(Parcel parcel) {
    // The result comes from whatever target the bootstrap installed in the cached CallSite, not
    // from a direct call of the body.
    return createFromParcelSite(this, parcel);
}

@Override
public PrintJobInfo[] newArray(int size) {
    return newArraySite(this, size);
}

/**
 * A second call leaves an existing value in place and does not invoke the initializing site again.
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
 * Uses slot 0. On first use it builds the CallSite from the bootstrap handle, the call-site type
 * (PrintJobInfo$1)void and the handle of the empty constructor body, with the int argument 0
 * passed as given.
 */
private static void callConstructor(PrintJobInfo$1 instance) {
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
      // A LinkageError thrown by bootstrapHandle or constructorHandle also lands here. Slot 0 then
      // caches that error, and every later construction rethrows it without retrying.
      linkage = Linkage.keep(0, null, e);
    }
  }
  ((CallSite) linkage.get()).getTarget().invokeExact(instance);
  } catch (Throwable t) {
    // Rethrows anything unchanged, including checked throwables from the target. The throw keyword
    // only ends control flow, because pass never returns.
    throw Linkage.pass(t);
  }
}
/**
 * Slot 1 caches the static bootstrap handle that all three bootstrap-based sites share, so only
 * the first caller pays for the lookup.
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
      // Converts the reflective failure into the matching LinkageError, because the callers' catch
      // blocks and the cells cache only LinkageError.
      linkage = Linkage.keep(1, null, Linkage.failure(e));
    } catch (LinkageError e) {
      linkage = Linkage.keep(1, null, e);
    }
  }
  return (MethodHandle) linkage.get();
}
private static MethodType bootstrapType() {
  Class<?>[] parameters = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
  return MethodType.methodType(CallSite.class, parameters);
}
private static MethodType constructorType() {
  Class<?>[] parameters = new Class<?>[] {PrintJobInfo$1.class};
  return MethodType.methodType(void.class, parameters);
}
/**
 * findSpecial, with this class as the special caller, gives a handle that invokes the private body
 * with no virtual dispatch. Slot 2 caches it.
 */
private static MethodHandle constructorHandle() {
  Linkage linkage = Linkage.cells.get(2);
  if (linkage == null) {
    try {
      linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(
        PrintJobInfo$1.class,
        "$$robo$$android_print_PrintJobInfo_1$__constructor__",
        noArgVoidType(),
        PrintJobInfo$1.class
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
 * Slots 3 and 4 hold this site and its target handle. invokeExact needs the exact static types,
 * which is why the result is cast to PrintJobInfo and the arguments are passed as PrintJobInfo$1
 * and Parcel. Any mismatch throws WrongMethodTypeException.
 */
private static PrintJobInfo createFromParcelSite(PrintJobInfo$1 instance, Parcel parcel) {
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
  return (PrintJobInfo) ((CallSite) linkage.get()).getTarget().invokeExact(instance, parcel);
  } catch (Throwable t) {
    throw Linkage.pass(t);
  }
}
/**
 * Must equal the type of the target installed by the bootstrap, because Linkage.site compares the
 * two. The receiver comes first, so this type has one more parameter than createFromParcelType.
 */
private static MethodType createFromParcelSiteType() {
  Class<?>[] parameters = new Class<?>[] {PrintJobInfo$1.class, Parcel.class};
  return MethodType.methodType(PrintJobInfo.class, parameters);
}
private static MethodHandle createFromParcelHandle() {
  Linkage linkage = Linkage.cells.get(4);
  if (linkage == null) {
    try {
      linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(
        PrintJobInfo$1.class,
        "$$robo$$android_print_PrintJobInfo_1$createFromParcel",
        createFromParcelType(),
        PrintJobInfo$1.class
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
  return MethodType.methodType(PrintJobInfo.class, parameters);
}
/**
 * Follows the same lazy pattern on slots 5 and 6. The size is passed through to the target without
 * checks.
 */
private static PrintJobInfo[] newArraySite(PrintJobInfo$1 instance, int size) {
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
  return (PrintJobInfo[]) ((CallSite) linkage.get()).getTarget().invokeExact(instance, size);
  } catch (Throwable t) {
    throw Linkage.pass(t);
  }
}
private static MethodType newArraySiteType() {
  Class<?>[] parameters = new Class<?>[] {PrintJobInfo$1.class, int.class};
  return MethodType.methodType(PrintJobInfo[].class, parameters);
}
private static MethodHandle newArrayHandle() {
  Linkage linkage = Linkage.cells.get(6);
  if (linkage == null) {
    try {
      linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(
        PrintJobInfo$1.class,
        "$$robo$$android_print_PrintJobInfo_1$newArray",
        newArrayType(),
        PrintJobInfo$1.class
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
  return MethodType.methodType(PrintJobInfo[].class, parameters);
}
/**
 * Slot 7 is built with the three-argument bootstrapInit, which takes no target handle or int, and
 * its target returns the Object stored in __robo_data__.
 */
private static java.lang.Object initializingSite(PrintJobInfo$1 instance) {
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
 * Kept in its own slot 8, apart from slot 1, because its type takes only Lookup, String and
 * MethodType.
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
  Class<?>[] parameters = new Class<?>[] {PrintJobInfo$1.class};
  return MethodType.methodType(Object.class, parameters);
}

/**
 * Each of the nine cells backs one cached lookup: 0, 3, 5 and 7 hold CallSites, 1 and 8 hold
 * bootstrap handles, and 2, 4 and 6 hold target handles. Each call to keep stores either a value
 * or an error.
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
    // compareAndSet succeeds only on an empty cell. When threads race, a bootstrap or lookup may
    // run more than once, but every thread gets back the first Linkage stored.
    cells.compareAndSet(i, null, new Linkage(value, error));
    return cells.get(i);
  }
  /**
   * A cached error is rethrown as the same instance on every call, so a failed link is never
   * retried.
   */
  Object get() {
    if (error != null) {
      throw error;
    }
    return value;
  }
  /**
   * args[2] is the call-site MethodType each caller passes. A non-CallSite result or a target type
   * mismatch raises a runtime exception that the final catch wraps in BootstrapMethodError. Errors
   * from the bootstrap itself pass through as they are.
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
   * For example, a NoSuchMethodException with no cause yields a NoSuchMethodError whose cause is
   * that exception. A cause that is already a LinkageError is returned as is, and other exception
   * kinds fall back to IncompatibleClassChangeError.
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
   * Throws t as it is, checked or not, through an unchecked cast to T. The RuntimeException return
   * type lets callers write throw Linkage.pass(t).
   */
  static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
    throw (T) t;
  }
}
}
