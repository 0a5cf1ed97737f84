/*
 * Supplies the Parcelable.Creator for WifiPasspointDmTree.TrustRoot: createFromParcel builds a
 * TrustRoot from a Parcel and newArray allocates a TrustRoot array of the requested size. The
 * constructor and both public methods do not run their bodies directly; each passes its receiver
 * and arguments to a call site built by InvokeDynamicSupport, which is handed a direct handle to
 * the matching private $$robo$$ method. Every call site and handle is resolved lazily on first use
 * and cached in a shared nine-slot Linkage table, so concurrent callers settle on one result. The
 * constructor fills __robo_data__ through $$robo$init before running its own call site.
 */
package android.net.wifi.passpoint;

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

/**
 * Creator for TrustRoot parcels; __robo_data__ holds the object returned by the "initializing"
 * call site and is exposed through $$robo$getData.
 */
@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric"
    + " Builder for it.\n"
    + "3. If it cannot function on the JVM,"
    + " adding or enhancing a Robolectric Shadow for it")
public class WifiPasspointDmTree$TrustRoot$1 implements Parcelable.Creator<WifiPasspointDmTree.TrustRoot>,ShadowedObject {public transient Object __robo_data__;
private void $$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_TrustRoot_1$__constructor__() {
}

private final WifiPasspointDmTree.TrustRoot $$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_TrustRoot_1$createFromParcel(Parcel parcel) {
   // Reading the parcel is left entirely to the TrustRoot(Parcel) constructor.
   return new WifiPasspointDmTree.TrustRoot(parcel);
}

private final WifiPasspointDmTree.TrustRoot[] $$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_TrustRoot_1$newArray(int size) {
   // A negative size makes the array creation throw NegativeArraySizeException; zero yields an
   // empty array.
   return new WifiPasspointDmTree.TrustRoot[size];
}

private void __constructor__() {
  $$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_TrustRoot_1$__constructor__();
}

WifiPasspointDmTree$TrustRoot$1()  {
  // Init must come first so __robo_data__ is already set when the constructor call site runs.
  $$robo$init();
  invokeConstructor(this);}

@Override
public WifiPasspointDmTree.TrustRoot createFromParcel(Parcel parcel) {
  return invokeCreateFromParcel(this, parcel);
}

@Override
public WifiPasspointDmTree.TrustRoot[] newArray(int size) {
  return invokeNewArray(this, size);
}

protected void $$robo$init() {
  // The null check makes repeated calls keep the first data object instead of asking for a new
  // one.
  if (__robo_data__ == null) {
    __robo_data__ = invokeInit(this);
  }
}

@Override
public Object $$robo$getData() {
  return __robo_data__;
}

private static void invokeConstructor(WifiPasspointDmTree$TrustRoot$1 instance) {
  // Slot 0 caches the constructor call site; the bootstrap arguments are lookup, name, site type,
  // body handle and the int 0, matching bootstrapType.
  Linkage resolvedSite = Linkage.cells.get(0);
  if (resolvedSite == null) {
    try {
      resolvedSite = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
    } catch (LinkageError failure) {
      resolvedSite = Linkage.keep(0, null, failure);
    }
  }
  try {
    CallSite site = (CallSite) resolvedSite.get();
    // invokeExact needs the site type (TrustRoot$1)void exactly; the plain statement form gives a
    // void return, so it matches.
    site.getTarget().invokeExact(instance);
  } catch (Throwable $deliberateThrow) {
    // pass rethrows unchanged, so a cached LinkageError or anything the body throws reaches the
    // caller as is.
    throw Linkage.pass($deliberateThrow);
  }
}

private static MethodHandle bootstrapHandle() {
  Linkage resolvedSite = Linkage.cells.get(1);
  if (resolvedSite == null) {
    try {
      // Slot 1 holds the handle to the static bootstrap method; a lookup failure is cached as a
      // LinkageError and rethrown by get on every later call.
      resolvedSite = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
    } catch (ReflectiveOperationException failure) {
      resolvedSite = Linkage.keep(1, null, Linkage.failure(failure));
    } catch (LinkageError failure) {
      resolvedSite = Linkage.keep(1, null, failure);
    }
  }
  return (MethodHandle) resolvedSite.get();
}

private static MethodType bootstrapType() {
  Class<?>[] parameterTypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class, java.lang.invoke.MethodHandle.class, int.class};
  return MethodType.methodType(CallSite.class, parameterTypes);
}

private static MethodType constructorType() {
  Class<?>[] parameterTypes = new Class<?>[]{WifiPasspointDmTree$TrustRoot$1.class};
  return MethodType.methodType(void.class, parameterTypes);
}

private static MethodHandle constructorHandle() {
  Linkage resolvedSite = Linkage.cells.get(2);
  if (resolvedSite == null) {
    try {
      // findSpecial with this class as caller binds the private body without virtual dispatch and
      // prepends the receiver, so ()void becomes (TrustRoot$1)void, equal to constructorType as
      // Linkage.site requires.
      resolvedSite = Linkage.keep(2, MethodHandles.lookup().findSpecial(WifiPasspointDmTree$TrustRoot$1.class, "$$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_TrustRoot_1$__constructor__", noArgsVoidType(), WifiPasspointDmTree$TrustRoot$1.class), null);
    } catch (ReflectiveOperationException failure) {
      resolvedSite = Linkage.keep(2, null, Linkage.failure(failure));
    } catch (LinkageError failure) {
      resolvedSite = Linkage.keep(2, null, failure);
    }
  }
  return (MethodHandle) resolvedSite.get();
}

private static MethodType noArgsVoidType() {
  Class<?>[] parameterTypes = new Class<?>[]{};
  return MethodType.methodType(void.class, parameterTypes);
}

private static WifiPasspointDmTree.TrustRoot invokeCreateFromParcel(WifiPasspointDmTree$TrustRoot$1 instance, Parcel parcel) {
  Linkage resolvedSite = Linkage.cells.get(3);
  if (resolvedSite == null) {
    try {
      resolvedSite = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
    } catch (LinkageError failure) {
      resolvedSite = Linkage.keep(3, null, failure);
    }
  }
  try {
    CallSite site = (CallSite) resolvedSite.get();
    // The cast makes the call's type (TrustRoot$1,Parcel)TrustRoot; without it invokeExact would
    // see an Object return and throw WrongMethodTypeException.
    return (WifiPasspointDmTree.TrustRoot) site.getTarget().invokeExact(instance, parcel);
  } catch (Throwable $deliberateThrow) {
    throw Linkage.pass($deliberateThrow);
  }
}

private static MethodType createFromParcelSiteType() {
  Class<?>[] parameterTypes = new Class<?>[]{WifiPasspointDmTree$TrustRoot$1.class, Parcel.class};
  return MethodType.methodType(WifiPasspointDmTree.TrustRoot.class, parameterTypes);
}

private static MethodHandle createFromParcelHandle() {
  Linkage resolvedSite = Linkage.cells.get(4);
  if (resolvedSite == null) {
    try {
      // Example: createFromParcelType (Parcel)TrustRoot gains the receiver and becomes
      // (TrustRoot$1,Parcel)TrustRoot, which is createFromParcelSiteType.
      resolvedSite = Linkage.keep(4, MethodHandles.lookup().findSpecial(WifiPasspointDmTree$TrustRoot$1.class, "$$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_TrustRoot_1$createFromParcel", createFromParcelType(), WifiPasspointDmTree$TrustRoot$1.class), null);
    } catch (ReflectiveOperationException failure) {
      resolvedSite = Linkage.keep(4, null, Linkage.failure(failure));
    } catch (LinkageError failure) {
      resolvedSite = Linkage.keep(4, null, failure);
    }
  }
  return (MethodHandle) resolvedSite.get();
}

private static MethodType createFromParcelType() {
  Class<?>[] parameterTypes = new Class<?>[]{Parcel.class};
  return MethodType.methodType(WifiPasspointDmTree.TrustRoot.class, parameterTypes);
}

private static WifiPasspointDmTree.TrustRoot[] invokeNewArray(WifiPasspointDmTree$TrustRoot$1 instance, int size) {
  Linkage resolvedSite = Linkage.cells.get(5);
  if (resolvedSite == null) {
    try {
      resolvedSite = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
    } catch (LinkageError failure) {
      resolvedSite = Linkage.keep(5, null, failure);
    }
  }
  try {
    CallSite site = (CallSite) resolvedSite.get();
    // As with createFromParcel, the array cast keeps the invokeExact type equal to
    // newArraySiteType.
    return (WifiPasspointDmTree.TrustRoot[]) site.getTarget().invokeExact(instance, size);
  } catch (Throwable $deliberateThrow) {
    throw Linkage.pass($deliberateThrow);
  }
}

private static MethodType newArraySiteType() {
  Class<?>[] parameterTypes = new Class<?>[]{WifiPasspointDmTree$TrustRoot$1.class, int.class};
  return MethodType.methodType(WifiPasspointDmTree.TrustRoot[].class, parameterTypes);
}

private static MethodHandle newArrayHandle() {
  Linkage resolvedSite = Linkage.cells.get(6);
  if (resolvedSite == null) {
    try {
      resolvedSite = Linkage.keep(6, MethodHandles.lookup().findSpecial(WifiPasspointDmTree$TrustRoot$1.class, "$$robo$$android_net_wifi_passpoint_WifiPasspointDmTree_TrustRoot_1$newArray", newArrayType(), WifiPasspointDmTree$TrustRoot$1.class), null);
    } catch (ReflectiveOperationException failure) {
      resolvedSite = Linkage.keep(6, null, Linkage.failure(failure));
    } catch (LinkageError failure) {
      resolvedSite = Linkage.keep(6, null, failure);
    }
  }
  return (MethodHandle) resolvedSite.get();
}

private static MethodType newArrayType() {
  Class<?>[] parameterTypes = new Class<?>[]{int.class};
  return MethodType.methodType(WifiPasspointDmTree.TrustRoot[].class, parameterTypes);
}

private static Object invokeInit(WifiPasspointDmTree$TrustRoot$1 instance) {
  Linkage resolvedSite = Linkage.cells.get(7);
  if (resolvedSite == null) {
    try {
      // This site is bootstrapped with only lookup, name and type, matching initBootstrapType, and
      // has no body handle.
      resolvedSite = Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
    } catch (LinkageError failure) {
      resolvedSite = Linkage.keep(7, null, failure);
    }
  }
  try {
    CallSite site = (CallSite) resolvedSite.get();
    // The cast to Object fixes the return type at Object so it matches initSiteType exactly.
    return (Object) site.getTarget().invokeExact(instance);
  } catch (Throwable $deliberateThrow) {
    throw Linkage.pass($deliberateThrow);
  }
}

private static MethodHandle initBootstrapHandle() {
  Linkage resolvedSite = Linkage.cells.get(8);
  if (resolvedSite == null) {
    try {
      resolvedSite = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
    } catch (ReflectiveOperationException failure) {
      resolvedSite = Linkage.keep(8, null, Linkage.failure(failure));
    } catch (LinkageError failure) {
      resolvedSite = Linkage.keep(8, null, failure);
    }
  }
  return (MethodHandle) resolvedSite.get();
}

private static MethodType initBootstrapType() {
  Class<?>[] parameterTypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
  return MethodType.methodType(CallSite.class, parameterTypes);
}

private static MethodType initSiteType() {
  Class<?>[] parameterTypes = new Class<?>[]{WifiPasspointDmTree$TrustRoot$1.class};
  return MethodType.methodType(Object.class, parameterTypes);
}

/** Caches each resolved call site or handle, or the linkage error it failed with, by slot index. */
private static final class Linkage {
  /**
   * Slots 0 to 8 each hold one call site or handle; a null cell means not yet resolved.
   */
  static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

  final Object callSite;

  final LinkageError failure;

  Linkage(Object callSite, LinkageError failure) {
    this.callSite = callSite;
    this.failure = failure;
  }

  // The first stored result for a slot wins; later callers get that one.
  static Linkage keep(int index, Object callSite, LinkageError failure) {
    // If another thread filled the slot first, compareAndSet fails and the returned cell is the
    // winner's, so all threads use one site or one failure.
    cells.compareAndSet(index, null, new Linkage(callSite, failure));
    return cells.get(index);
  }

  Object get() {
    if (failure != null) {
      // A cached failure is thrown again on each use, so a link that failed once never retries.
      throw failure;
    }
    return callSite;
  }

  static Object site(MethodHandle bootstrap, Object... arguments) {
    try {
      Object result = bootstrap.invokeWithArguments(arguments);
      // arguments[2] is the requested MethodType; the bootstrap must return a CallSite whose
      // target has exactly that type, or linking fails.
      if (!(result instanceof CallSite)) {
        throw new ClassCastException();
      }
      if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
        throw new WrongMethodTypeException();
      }
      return result;
    } catch (Error exception) {
      // Errors pass through unchanged, while checked and runtime exceptions from the bootstrap are
      // wrapped in BootstrapMethodError.
      throw exception;
    } catch (Throwable exception) {
      throw new BootstrapMethodError(exception);
    }
  }

  static Object constant(MethodHandle bootstrap, Object... arguments) {
    try {
      if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
        throw new BootstrapMethodError();
      }
      Object value = bootstrap.invokeWithArguments(arguments);
      return MethodHandles.identity((Class<?>) arguments[2]).invoke(value);
    } catch (Error exception) {
      throw exception;
    } catch (Throwable exception) {
      throw new BootstrapMethodError(exception);
    }
  }

  static LinkageError failure(ReflectiveOperationException exception) {
    // A LinkageError cause is returned itself rather than wrapped again.
    if (exception.getCause() != null && exception.getCause() instanceof LinkageError) {
      return (LinkageError) exception.getCause();
    }
    // Example: a NoSuchMethodException without a cause becomes a NoSuchMethodError with the same
    // message and that exception as its cause; a subtype not matched below stays an
    // IncompatibleClassChangeError.
    LinkageError result = new IncompatibleClassChangeError(exception.getMessage());
    if (exception instanceof IllegalAccessException) {
      result = new IllegalAccessError(exception.getMessage());
    }
    if (exception instanceof NoSuchMethodException) {
      result = new NoSuchMethodError(exception.getMessage());
    }
    if (exception instanceof NoSuchFieldException) {
      result = new NoSuchFieldError(exception.getMessage());
    }
    result.initCause(exception.getCause() != null ? exception.getCause() : exception);
    return result;
  }

  // Rethrows any throwable unchanged without declaring it as checked.
  static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
    // The unchecked cast lets any throwable leave without a throws clause; callers write throw
    // pass(t) so Java sees that path end.
    throw (T) t;
  }
}
}
