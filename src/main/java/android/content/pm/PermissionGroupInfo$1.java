/*
 * Provides the Parcelable.Creator for PermissionGroupInfo under Robolectric. Each public entry
 * point (the constructor, createFromParcel and newArray) hands off to a static call* helper
 * instead of running its own body. On first use, that helper passes the member name, its expected
 * method type and a findSpecial handle on the matching private $$robo$$ body to
 * InvokeDynamicSupport.bootstrap, then invokes whatever target the returned call site holds.
 * Resolved sites, handles and linkage errors live in the nine static slots of Linkage.cells, which
 * all instances share. Construction runs $$robo$init before callConstructor, so __robo_data__ is
 * set before the constructor site is linked or invoked.
 */
package android.content.pm;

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
public class PermissionGroupInfo$1 implements Parcelable.Creator<PermissionGroupInfo>, ShadowedObject {
/**
 * Per-instance data produced by the initializing call site and read back through $$robo$getData;
 * being transient, Java serialization skips it.
 */
public transient java.lang.Object __robo_data__;

private void $$robo$$android_content_pm_PermissionGroupInfo_1$__constructor__() {
}

/**
   * Creates a new array of the Creator's type.
   *
   * @param size the size of the array
   * @return an array of the Creator's type of the specified size.
   */
private final PermissionGroupInfo[] $$robo$$android_content_pm_PermissionGroupInfo_1$newArray(int size) {
    // A size of 0 yields an empty array and a negative size throws NegativeArraySizeException;
    // every element starts as null.
    return new PermissionGroupInfo[size];
}

/**
   * Creates a new instance of the Creator's type.
   * @param {@link Parcel} the Parcelable data stream for creating the instance.
   * @return A new instance of the Creator's type deserialized from the
   *         supplied {@link Parcel}.
   */
private final PermissionGroupInfo $$robo$$android_content_pm_PermissionGroupInfo_1$createFromParcel(Parcel source) {
    // PermissionGroupInfo's constructor reads from wherever the parcel currently points, so the
    // caller decides the read position; the second constructor argument is always null here.
    return new PermissionGroupInfo(source, null);
}

private void __constructor__() {
// Its body is the empty $$robo$$ constructor, but the linked constructor site reaches that body
// through constructorHandle, not through this method.
$$robo$$android_content_pm_PermissionGroupInfo_1$__constructor__();
}

PermissionGroupInfo$1() {
  // $$robo$init must come first: it fills __robo_data__ through its own call site, so the instance
  // data is in place before the constructor site is linked and run.
  $$robo$init();
  PermissionGroupInfo$1.callConstructor(this);
}

@Override
public PermissionGroupInfo createFromParcel(Parcel parcel) {
    // Goes through the call site cached in cell 3 rather than calling the private body, so the
    // target installed by the bootstrap decides what runs.
    return PermissionGroupInfo$1.callCreateFromParcel(this, parcel);
}

@Override
public PermissionGroupInfo[] newArray(int size) {
    // Dispatches through the site in cell 5, passing size through unchanged.
    return PermissionGroupInfo$1.callNewArray(this, size);
}

protected void $$robo$init() {
  // Only the first call fills the field; once it is non-null, later calls keep the existing data
  // instead of fetching new data.
  if (__robo_data__ == null) {
    __robo_data__ = PermissionGroupInfo$1.callInitializing(   (this));
  }
}

public java.lang.Object $$robo$getData() {
  return __robo_data__;
}

private static void callConstructor(PermissionGroupInfo$1 receiver) {
  // Cell 0 holds the linked constructor site: the first caller links it and later callers reuse
  // it.
  Linkage linkage = Linkage.cells.get(0);
  if (linkage == null) {
    try {
      // site receives, in order, the bootstrap handle, a lookup on this class, the name, the
      // expected type (PermissionGroupInfo$1)void, the handle on the private body and a trailing
      // int 0. It rejects a site whose target type differs from constructorType.
      linkage = Linkage.keep(0, Linkage.site(PermissionGroupInfo$1.bootstrapHandle(), MethodHandles.lookup(), "__constructor__", PermissionGroupInfo$1.constructorType(), PermissionGroupInfo$1.constructorHandle(), 0), null);
    } catch (LinkageError error) {
      // A linking failure is cached too, so every later construction rethrows the same error from
      // get without retrying the bootstrap.
      linkage = Linkage.keep(0, null, error);
    }
  }
  // invokeExact requires the exact type promised by constructorType: one PermissionGroupInfo$1
  // argument and a void result. Any throwable from the target is rethrown unchanged through pass.
  try          { ((CallSite)linkage.get()).getTarget().invokeExact(receiver); }
  catch (Throwable thrown) { throw Linkage.<RuntimeException>pass(thrown); }
}

private static MethodHandle bootstrapHandle() {
  // Cell 1 caches the handle on InvokeDynamicSupport.bootstrap, which the constructor,
  // createFromParcel and newArray sites all use.
  Linkage linkage = Linkage.cells.get(1);
  if (linkage == null) {
    try {
      linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", PermissionGroupInfo$1.bootstrapType()), null);
    } catch (ReflectiveOperationException error) {
      // failure turns a lookup problem into the matching LinkageError before it is cached; for
      // example, NoSuchMethodException becomes NoSuchMethodError.
      linkage = Linkage.keep(1, null, Linkage.failure(error));
    } catch (LinkageError error) {
      linkage = Linkage.keep(1, null, error);
    }
  }

  // If the lookup failed, get throws the cached error; otherwise it returns the handle.
  return (MethodHandle)linkage.get();
}

private static final MethodType bootstrapType() {
  final Class<?>[] ptypes = new Class<?>[] {
      MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class
  };
  // (Lookup, String, MethodType, MethodHandle, int) returning CallSite, matching the five
  // arguments that follow the bootstrap handle in each site call.
  return MethodType.methodType(CallSite.class, ptypes);
}

private static final MethodType constructorType() {
  final Class<?>[] ptypes = new Class<?>[] {
      PermissionGroupInfo$1.class
  };
  // The receiver is an explicit first parameter because the call helpers pass the instance as
  // their first argument.
  return MethodType.methodType(void.class, ptypes);
}

private static final MethodHandle constructorHandle() {
  Linkage linkage = Linkage.cells.get(2);
  if (linkage == null) {
    try {
      // findSpecial with this class as the special caller gives access to the private body. The
      // handle takes the receiver first, so (void) becomes (PermissionGroupInfo$1)void, equal to
      // constructorType.
      linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(PermissionGroupInfo$1.class, "$$robo$$android_content_pm_PermissionGroupInfo_1$__constructor__", PermissionGroupInfo$1.voidNoArgsType(), PermissionGroupInfo$1.class), null);
    } catch (ReflectiveOperationException error) {
      linkage = Linkage.keep(2, null, Linkage.failure(error));
    } catch (LinkageError error) {
      linkage = Linkage.keep(2, null, error);
    }
  }

  return (MethodHandle)linkage.get();
}

private static final MethodType voidNoArgsType() {
  final Class<?>[] ptypes = new Class<?>[] {
  };
  // The private body's type without the receiver, which findSpecial adds.
  return MethodType.methodType(void.class, ptypes);
}

private static PermissionGroupInfo callCreateFromParcel(PermissionGroupInfo$1 receiver, Parcel parcel) {
  // Cell 3 caches the createFromParcel site.
  Linkage linkage = Linkage.cells.get(3);
  if (linkage == null) {
    try {
      linkage = Linkage.keep(3, Linkage.site(PermissionGroupInfo$1.bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", PermissionGroupInfo$1.createFromParcelType(), PermissionGroupInfo$1.createFromParcelHandle(), 0), null);
    } catch (LinkageError error) {
      linkage = Linkage.keep(3, null, error);
    }
  }
  // The cast to PermissionGroupInfo makes the call's symbolic type (PermissionGroupInfo$1,
  // Parcel)PermissionGroupInfo. Without it, the return would be Object, and invokeExact would
  // throw WrongMethodTypeException.
  try          { return (PermissionGroupInfo)((CallSite)linkage.get()).getTarget().invokeExact(receiver, parcel); }
  catch (Throwable thrown) { throw Linkage.<RuntimeException>pass(thrown); }
}

private static final MethodType createFromParcelType() {
  final Class<?>[] ptypes = new Class<?>[] {
      PermissionGroupInfo$1.class, Parcel.class
  };
  // The site target takes the receiver and the parcel and returns a PermissionGroupInfo.
  return MethodType.methodType(PermissionGroupInfo.class, ptypes);
}

private static final MethodHandle createFromParcelHandle() {
  Linkage linkage = Linkage.cells.get(4);
  if (linkage == null) {
    try {
      // Example: findSpecial on the private body, of type (Parcel)PermissionGroupInfo, yields
      // (PermissionGroupInfo$1, Parcel)PermissionGroupInfo. That equals createFromParcelType, so
      // the type check in site passes when the bootstrap keeps that type.
      linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(PermissionGroupInfo$1.class, "$$robo$$android_content_pm_PermissionGroupInfo_1$createFromParcel", PermissionGroupInfo$1.createFromParcelImplType(), PermissionGroupInfo$1.class), null);
    } catch (ReflectiveOperationException error) {
      linkage = Linkage.keep(4, null, Linkage.failure(error));
    } catch (LinkageError error) {
      linkage = Linkage.keep(4, null, error);
    }
  }

  return (MethodHandle)linkage.get();
}

private static final MethodType createFromParcelImplType() {
  final Class<?>[] ptypes = new Class<?>[] {
      Parcel.class
  };
  return MethodType.methodType(PermissionGroupInfo.class, ptypes);
}

private static PermissionGroupInfo[] callNewArray(PermissionGroupInfo$1 receiver, int size) {
  // Cell 5 caches the newArray site.
  Linkage linkage = Linkage.cells.get(5);
  if (linkage == null) {
    try {
      linkage = Linkage.keep(5, Linkage.site(PermissionGroupInfo$1.bootstrapHandle(), MethodHandles.lookup(), "newArray", PermissionGroupInfo$1.newArrayType(), PermissionGroupInfo$1.newArrayHandle(), 0), null);
    } catch (LinkageError error) {
      linkage = Linkage.keep(5, null, error);
    }
  }
  // The size stays an unboxed int, and the array cast keeps the exact type (PermissionGroupInfo$1,
  // int)PermissionGroupInfo[] that invokeExact demands.
  try          { return (PermissionGroupInfo[])((CallSite)linkage.get()).getTarget().invokeExact(receiver, size); }
  catch (Throwable thrown) { throw Linkage.<RuntimeException>pass(thrown); }
}

private static final MethodType newArrayType() {
  final Class<?>[] ptypes = new Class<?>[] {
      PermissionGroupInfo$1.class, int.class
  };
  return MethodType.methodType(PermissionGroupInfo[].class, ptypes);
}

private static final MethodHandle newArrayHandle() {
  Linkage linkage = Linkage.cells.get(6);
  if (linkage == null) {
    try {
      // Cell 6 holds the handle on the private newArray body; its type (int)PermissionGroupInfo[]
      // gains the receiver through findSpecial.
      linkage = Linkage.keep(6, MethodHandles.lookup().findSpecial(PermissionGroupInfo$1.class, "$$robo$$android_content_pm_PermissionGroupInfo_1$newArray", PermissionGroupInfo$1.newArrayImplType(), PermissionGroupInfo$1.class), null);
    } catch (ReflectiveOperationException error) {
      linkage = Linkage.keep(6, null, Linkage.failure(error));
    } catch (LinkageError error) {
      linkage = Linkage.keep(6, null, error);
    }
  }

  return (MethodHandle)linkage.get();
}

private static final MethodType newArrayImplType() {
  final Class<?>[] ptypes = new Class<?>[] {
      int.class
  };
  return MethodType.methodType(PermissionGroupInfo[].class, ptypes);
}

private static java.lang.Object callInitializing(PermissionGroupInfo$1 receiver) {
  // Cell 7 caches the initializing site, whose result $$robo$init stores in __robo_data__.
  Linkage linkage = Linkage.cells.get(7);
  if (linkage == null) {
    try {
      // This site is built from bootstrapInit with only a lookup, the name and the expected type,
      // with no body handle or int. site still checks that its target is
      // (PermissionGroupInfo$1)Object.
      linkage = Linkage.keep(7, Linkage.site(PermissionGroupInfo$1.initializingHandle(), MethodHandles.lookup(), "initializing", PermissionGroupInfo$1.initializingType()), null);
    } catch (LinkageError error) {
      linkage = Linkage.keep(7, null, error);
    }
  }
  try          { return (java.lang.Object)((CallSite)linkage.get()).getTarget().invokeExact(receiver); }
  catch (Throwable thrown) { throw Linkage.<RuntimeException>pass(thrown); }
}

private static MethodHandle initializingHandle() {
  Linkage linkage = Linkage.cells.get(8);
  if (linkage == null) {
    try {
      // Cell 8 caches the bootstrapInit handle, found with the three-parameter shape from
      // bootstrapInitType.
      linkage = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", PermissionGroupInfo$1.bootstrapInitType()), null);
    } catch (ReflectiveOperationException error) {
      linkage = Linkage.keep(8, null, Linkage.failure(error));
    } catch (LinkageError error) {
      linkage = Linkage.keep(8, null, error);
    }
  }

  return (MethodHandle)linkage.get();
}

private static final MethodType bootstrapInitType() {
  final Class<?>[] ptypes = new Class<?>[] {
      MethodHandles.Lookup.class, String.class, MethodType.class
  };
  return MethodType.methodType(CallSite.class, ptypes);
}

private static final MethodType initializingType() {
  final Class<?>[] ptypes = new Class<?>[] {
      PermissionGroupInfo$1.class
  };
  return MethodType.methodType(java.lang.Object.class, ptypes);
}

/** Caches each linked call site or method handle, or the error raised while linking it. */
private static final class Linkage {
  /**
   * Slots: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3 and 4 the
   * createFromParcel site and handle, 5 and 6 the newArray pair, 7 the initializing site, 8 the
   * bootstrapInit handle. A null slot means not linked yet.
   */
  static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);

  /**
   * On success, value holds the site or handle and error is null; on failure, value is null and
   * error holds the cause.
   */
  final Object         value;
  final LinkageError   error;

  Linkage(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
  }

  static Linkage keep(int i, Object value, LinkageError error) {
    // compareAndSet from null means the first thread to finish linking wins. A thread that loses
    // the race drops its own result and returns the winner's entry, so every caller shares one
    // site or one error.
    cells.compareAndSet(i, null, new Linkage(value, error));
    return cells.get(i);
  }

  Object get() {
    // A cached failure is rethrown on every access, as the same error instance each time.
    if (this.error != null) throw error;
    return this.value;
  }

  static Object site(MethodHandle bootstrap, Object... indy_args) {
    try {
      // indy_args hold the lookup, the name and the expected MethodType at indexes 0 to 2,
      // followed by any extra bootstrap arguments.
      final Object callSite = bootstrap.invokeWithArguments(indy_args);
      if (!(callSite instanceof CallSite)) {
        throw new ClassCastException();
      }
      // Compares the target's type with indy_args[2]; catching a mismatch here keeps it from
      // surfacing later at invokeExact.
      if (!((CallSite)callSite).getTarget().type().equals(indy_args[2])) {
        throw new WrongMethodTypeException();
      }
      return callSite;
    } catch (Error err) {
      // Errors pass through unchanged. Anything else, including the ClassCastException and
      // WrongMethodTypeException thrown above, is wrapped in BootstrapMethodError, a LinkageError
      // that the callers' catch then caches.
      throw err;
    } catch (Throwable t) {
      throw new BootstrapMethodError(t);
    }
  }

  /**
   * Runs a bootstrap method for a dynamic constant and checks the result against the
   * expected type.
   */
  static Object constant(MethodHandle bootstrap, Object... indy_args) {
    try {
      // The bootstrap must take at least two parameters with Lookup first; otherwise
      // BootstrapMethodError is thrown before anything is invoked.
      if (bootstrap.type().parameterCount() < 2
          || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
        throw new BootstrapMethodError();
      }

      final Object result = bootstrap.invokeWithArguments(indy_args);
      // identity on the class at indy_args[2] casts or unboxes the result to that type. A result
      // of the wrong type raises ClassCastException, which the catch below wraps in
      // BootstrapMethodError.
      return MethodHandles.identity((Class<?>)(indy_args[2]))
          .invoke(result);
    } catch (Error e) {
      throw (e);
    } catch (Throwable t) {
      throw new BootstrapMethodError(t);
    }
  }

  static LinkageError failure(final ReflectiveOperationException ex) {
    // A LinkageError cause is returned as is, keeping its own message and cause.
    if (ex.getCause() instanceof LinkageError) {
      return (LinkageError)ex.getCause();
    }
    // This is the fallback for other reflective failures; the checks below replace it, so
    // IllegalAccessException becomes IllegalAccessError with the same message.
    LinkageError result = new IncompatibleClassChangeError(ex.getMessage());

    if (ex instanceof IllegalAccessException)  { result = new IllegalAccessError(ex.getMessage()); }
    if (ex instanceof NoSuchMethodException)   { result = new NoSuchMethodError(ex.getMessage());  }
    if (ex instanceof NoSuchFieldException)    { result = new NoSuchFieldError(ex.getMessage());   }

    // The new error's cause is the exception's own cause when it has one, otherwise the exception
    // itself.
    result.initCause((ex.getCause() != null) ? ex.getCause() : ex);
    return result;
  }

  /** Rethrows any throwable without declaring it. */
  @SuppressWarnings("unchecked")
  static <T extends Throwable> RuntimeException pass(Throwable ex) throws T { throw (T)ex; }
}

}
