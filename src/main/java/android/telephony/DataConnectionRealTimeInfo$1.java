/*
 * Acts as the Parcelable.Creator for DataConnectionRealTimeInfo, but sends every call through
 * method-handle call sites that are linked lazily rather than running the method bodies directly.
 * The public createFromParcel and newArray, and the constructor, each call a static link method.
 * That method builds a CallSite by invoking a bootstrap method from Robolectric's
 * InvokeDynamicSupport, caches it in a slot of Linkage.cells, and invokes its target with
 * invokeExact. The handles passed to the bootstrap point at the private $$robo$$-prefixed methods,
 * which read a DataConnectionRealTimeInfo from a Parcel or allocate an array. Construction first
 * fills __robo_data__ through a separate "initializing" site and only then runs the constructor
 * site.
 */
package android.telephony;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.MethodHandles;

import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Error Prone reports any attempt to mock this type and shows the three listed alternatives as the
 * message.
 */
@DoNotMock("This class is final. Consider either:\n" +
    "1. Using the real class.\n" +
    "2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
    "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class DataConnectionRealTimeInfo$1 implements Parcelable.Creator<DataConnectionRealTimeInfo>, ShadowedObject {
  /**
   * Holds the object returned by the "initializing" call site, set at most once per instance by
   * $$robo$init. Being transient, it is skipped by Java serialization.
   */
  public transient java.lang.Object __robo_data__;

  @Override  public DataConnectionRealTimeInfo[] newArray(int size) {
// Delegates to the call site in slot 5, whose handle ends up in the private newArray body.
return linkNewArray(this, size);
}


  protected void $$robo$init() {
  // The null guard keeps the first value, so a repeated call to $$robo$init does not re-run the
  // initializing site.
  if (__robo_data__ == null) {
__robo_data__ = linkInit(this);
}
}


  
  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  private static void linkConstructor(final DataConnectionRealTimeInfo$1 instance) {
    // Slot 0 holds the constructor's CallSite; slots 0 to 8 each cache one site or handle, which
    // is why cells has length 9.
    Linkage value = Linkage.cells.get(0);
    if (value == null) {
      try {
        // The arguments must line up with bootstrapType: Lookup, name, site type, target handle,
        // then the trailing int 0.
        value = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch(java.lang.LinkageError ex) {
        // A linking error is cached instead of retried, so every later construction rethrows the
        // same error from value.get().
        value = Linkage.keep(0, (java.lang.invoke.CallSite) null, ex);
      }
    }
    try {
      final java.lang.invoke.CallSite self = (java.lang.invoke.CallSite) value.get();
      final java.lang.invoke.MethodHandle handle = (java.lang.invoke.MethodHandle) self.getTarget();
      // invokeExact needs the call's symbolic type to match constructorType exactly,
      // (DataConnectionRealTimeInfo$1)void; a mismatch throws WrongMethodTypeException.
      handle.invokeExact(instance);
    } catch (java.lang.Throwable thrown) {
      // pass never returns normally; the throw keyword only satisfies the compiler, and the caught
      // Throwable, checked or not, propagates unchanged.
      throw Linkage.<java.lang.RuntimeException>pass(thrown);
    }
  }

  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    Linkage value = Linkage.cells.get(1);
    if (value == null) {
      try {
        // Resolves the static InvokeDynamicSupport.bootstrap whose signature is given by
        // bootstrapType; the result is cached in slot 1 and shared by the three non-init sites.
        value = Linkage.keep(1, (java.lang.invoke.MethodHandle) java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch(java.lang.ReflectiveOperationException ex) {
        // Reflection failures are turned into LinkageErrors by failure so that get() can throw
        // them without a checked-exception declaration.
        value = Linkage.keep(1, (java.lang.invoke.CallSite) null, Linkage.<java.lang.invoke.CallSite>failure(ex));
      } catch(java.lang.LinkageError ex) {
        value = Linkage.keep(1, (java.lang.invoke.CallSite) null, ex);
      }
    }
    return (java.lang.invoke.MethodHandle) value.get();
  }

  private static java.lang.invoke.MethodType bootstrapType() {
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new java.lang.Class[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class});
  }

  private static java.lang.invoke.MethodType constructorType() {
    return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class[] {DataConnectionRealTimeInfo$1.class});
  }

  private static java.lang.invoke.MethodHandle constructorHandle() {
    Linkage value = Linkage.cells.get(2);
    if (value == null) {
      try {
        // findSpecial with this class as caller binds the private body without virtual dispatch,
        // and the resulting handle gains the receiver as its first parameter: noArgType ()void
        // becomes (DataConnectionRealTimeInfo$1)void, matching constructorType.
        value = Linkage.keep(2, (java.lang.invoke.MethodHandle) java.lang.invoke.MethodHandles.lookup().findSpecial(DataConnectionRealTimeInfo$1.class, "$$robo$$android_telephony_DataConnectionRealTimeInfo_1$__constructor__", noArgType(), DataConnectionRealTimeInfo$1.class), null);
      } catch(java.lang.ReflectiveOperationException ex) {
        value = Linkage.keep(2, (java.lang.invoke.MethodHandle) null, Linkage.<java.lang.invoke.MethodHandle>failure(ex));
      } catch(java.lang.LinkageError ex) {
        value = Linkage.keep(2, (java.lang.invoke.MethodHandle) null, ex);
      }
    }
    return (java.lang.invoke.MethodHandle) value.get();
  }

  private static java.lang.invoke.MethodType noArgType() {
    return java.lang.invoke.MethodType.methodType(void.class, new java.lang.Class[] {});
  }

  private static DataConnectionRealTimeInfo linkCreateFromParcel(final DataConnectionRealTimeInfo$1 instance, final android.os.Parcel in) {
    Linkage value = Linkage.cells.get(3);
    if (value == null) {
      try {
        // Slot 3 caches the createFromParcel site; its target type must equal
        // createFromParcelSiteType or Linkage.site rejects it.
        value = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
      } catch(java.lang.LinkageError ex) {
        value = Linkage.keep(3, (java.lang.invoke.CallSite) null, ex);
      }
    }
    try {
      final java.lang.invoke.CallSite self = (java.lang.invoke.CallSite) value.get();
      final java.lang.invoke.MethodHandle handle = (java.lang.invoke.MethodHandle) self.getTarget();
      // The cast is part of invokeExact's symbolic type; without it the return type would be
      // Object and the call would fail with WrongMethodTypeException.
      final DataConnectionRealTimeInfo result = (DataConnectionRealTimeInfo) handle.invokeExact(instance, in);
      return result;
    } catch (java.lang.Throwable thrown) {
      throw Linkage.<java.lang.RuntimeException>pass(thrown);
    }
  }

  private static java.lang.invoke.MethodType createFromParcelSiteType() {
    return java.lang.invoke.MethodType.methodType(DataConnectionRealTimeInfo.class, new java.lang.Class[] {DataConnectionRealTimeInfo$1.class, android.os.Parcel.class});
  }

  private static java.lang.invoke.MethodHandle createFromParcelHandle() {
    Linkage value = Linkage.cells.get(4);
    if (value == null) {
      try {
        // The handle type (Parcel)DataConnectionRealTimeInfo becomes
        // (DataConnectionRealTimeInfo$1, Parcel)DataConnectionRealTimeInfo once the receiver is
        // added, which equals createFromParcelSiteType.
        value = Linkage.keep(4, (java.lang.invoke.MethodHandle) java.lang.invoke.MethodHandles.lookup().findSpecial(DataConnectionRealTimeInfo$1.class, "$$robo$$android_telephony_DataConnectionRealTimeInfo_1$createFromParcel", createFromParcelHandleType(), DataConnectionRealTimeInfo$1.class), null);
      } catch(java.lang.ReflectiveOperationException ex) {
        value = Linkage.keep(4, (java.lang.invoke.MethodHandle) null, Linkage.<java.lang.invoke.MethodHandle>failure(ex));
      } catch(java.lang.LinkageError ex) {
        value = Linkage.keep(4, (java.lang.invoke.MethodHandle) null, ex);
      }
    }
    return (java.lang.invoke.MethodHandle) value.get();
  }

  private static java.lang.invoke.MethodType createFromParcelHandleType() {
    return java.lang.invoke.MethodType.methodType(DataConnectionRealTimeInfo.class, new java.lang.Class[] {android.os.Parcel.class});
  }

  private static DataConnectionRealTimeInfo[] linkNewArray(final DataConnectionRealTimeInfo$1 instance, final int size) {
    Linkage value = Linkage.cells.get(5);
    if (value == null) {
      try {
        // Same linking pattern as the other sites, stored in slot 5 for newArray.
        value = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
      } catch(java.lang.LinkageError ex) {
        value = Linkage.keep(5, (java.lang.invoke.CallSite) null, ex);
      }
    }
    try {
      final java.lang.invoke.CallSite self = (java.lang.invoke.CallSite) value.get();
      final java.lang.invoke.MethodHandle handle = (java.lang.invoke.MethodHandle) self.getTarget();
      // The int size is passed unboxed because invokeExact requires the exact
      // (DataConnectionRealTimeInfo$1, int) parameter types.
      final DataConnectionRealTimeInfo[] result = (DataConnectionRealTimeInfo[]) handle.invokeExact(instance, size);
      return result;
    } catch (java.lang.Throwable thrown) {
      throw Linkage.<java.lang.RuntimeException>pass(thrown);
    }
  }

  private static java.lang.invoke.MethodType newArraySiteType() {
    return java.lang.invoke.MethodType.methodType(DataConnectionRealTimeInfo[].class, new java.lang.Class[] {DataConnectionRealTimeInfo$1.class, int.class});
  }

  private static java.lang.invoke.MethodHandle newArrayHandle() {
    Linkage value = Linkage.cells.get(6);
    if (value == null) {
      try {
        value = Linkage.keep(6, (java.lang.invoke.MethodHandle) java.lang.invoke.MethodHandles.lookup().findSpecial(DataConnectionRealTimeInfo$1.class, "$$robo$$android_telephony_DataConnectionRealTimeInfo_1$newArray", newArrayHandleType(), DataConnectionRealTimeInfo$1.class), null);
      } catch(java.lang.ReflectiveOperationException ex) {
        value = Linkage.keep(6, (java.lang.invoke.MethodHandle) null, Linkage.<java.lang.invoke.MethodHandle>failure(ex));
      } catch(java.lang.LinkageError ex) {
        value = Linkage.keep(6, (java.lang.invoke.MethodHandle) null, ex);
      }
    }
    return (java.lang.invoke.MethodHandle) value.get();
  }

  private static java.lang.invoke.MethodType newArrayHandleType() {
    return java.lang.invoke.MethodType.methodType(DataConnectionRealTimeInfo[].class, new java.lang.Class[] {int.class});
  }

  private static java.lang.Object linkInit(final DataConnectionRealTimeInfo$1 instance) {
    Linkage value = Linkage.cells.get(7);
    if (value == null) {
      try {
        // The init site uses the three-argument bootstrapInit and passes no target handle, so
        // arguments[2] seen by Linkage.site is initSiteType.
        value = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
      } catch(java.lang.LinkageError ex) {
        value = Linkage.keep(7, (java.lang.invoke.CallSite) null, ex);
      }
    }
    try {
      final java.lang.invoke.CallSite self = (java.lang.invoke.CallSite) value.get();
      final java.lang.invoke.MethodHandle handle = (java.lang.invoke.MethodHandle) self.getTarget();
      final java.lang.Object result = (java.lang.Object) handle.invokeExact(instance);
      return result;
    } catch (java.lang.Throwable thrown) {
      throw Linkage.<java.lang.RuntimeException>pass(thrown);
    }
  }

  private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
    Linkage value = Linkage.cells.get(8);
    if (value == null) {
      try {
        // Cached in slot 8, separately from the bootstrap handle in slot 1, because bootstrapInit
        // has a shorter signature.
        value = Linkage.keep(8, (java.lang.invoke.MethodHandle) java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch(java.lang.ReflectiveOperationException ex) {
        value = Linkage.keep(8, (java.lang.invoke.CallSite) null, Linkage.<java.lang.invoke.CallSite>failure(ex));
      } catch(java.lang.LinkageError ex) {
        value = Linkage.keep(8, (java.lang.invoke.CallSite) null, ex);
      }
    }
    return (java.lang.invoke.MethodHandle) value.get();
  }

  private static java.lang.invoke.MethodType bootstrapInitType() {
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new java.lang.Class[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class});
  }

  private static java.lang.invoke.MethodType initSiteType() {
    return java.lang.invoke.MethodType.methodType(java.lang.Object.class, new java.lang.Class[] {DataConnectionRealTimeInfo$1.class});
  }

  // Caches each linked call site or method handle, or the error raised while linking it, once per slot.
  private static final class Linkage {
    /**
     * Shared by all instances and threads; each slot goes from null to a Linkage once and is never
     * cleared.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(9);

    final java.lang.Object value;
    final java.lang.LinkageError error;

    Linkage(final java.lang.Object value, final java.lang.LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet only installs into an empty slot, so when two threads race, both return the
     * first stored Linkage and the loser's freshly built value is discarded.
     */
    static Linkage keep(int pos, final java.lang.Object value, final java.lang.LinkageError error) {
      cells.compareAndSet(pos, null, new Linkage(value, error));
      return cells.get(pos);
    }

    /**
     * Returns the cached site or handle, or rethrows the cached linking error on every call.
     */
    java.lang.Object get() {
      if (error != null) {
        throw error;
      } else {
        return value;
      }
    }

    /**
     * Runs the bootstrap with the given Lookup, name, type and extras. It rejects a non-CallSite
     * result with ClassCastException, and a target type different from arguments[2] with
     * WrongMethodTypeException.
     */
    static java.lang.Object site(final java.lang.invoke.MethodHandle bootstrap, final java.lang.Object... arguments) {
      try {
        final java.lang.Object value = bootstrap.invokeWithArguments(arguments);
        if (!(value instanceof java.lang.invoke.CallSite)) {
          throw new java.lang.ClassCastException();
        } else if (!((java.lang.invoke.CallSite) value).getTarget().type().equals(arguments[2])) {
          throw new java.lang.invoke.WrongMethodTypeException();
        } else {
          return value;
        }
      } catch(java.lang.Error ex) {
        throw ex;
      } catch(java.lang.Throwable ex) {
        throw new java.lang.BootstrapMethodError(ex);
      }
    }

    static java.lang.Object constant(final java.lang.invoke.MethodHandle bootstrap, final java.lang.Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
          throw new java.lang.BootstrapMethodError();
        } else {
          return java.lang.invoke.MethodHandles.identity((java.lang.Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        }
      } catch(java.lang.Error ex) {
        throw ex;
      } catch(java.lang.Throwable ex) {
        throw new java.lang.BootstrapMethodError(ex);
      }
    }

    /**
     * Maps a reflective failure to the matching LinkageError. For example, a NoSuchMethodException
     * with no cause becomes a NoSuchMethodError whose cause is that exception, and a LinkageError
     * cause is returned as it is.
     */
    static java.lang.LinkageError failure(final java.lang.ReflectiveOperationException ex) {
      if (ex.getCause() instanceof java.lang.LinkageError) {
        return (java.lang.LinkageError) ex.getCause();
      } else {
        // Serves as the fallback for any ReflectiveOperationException that matches none of the
        // three checks below.
        java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(ex.getMessage());
        if (ex instanceof java.lang.IllegalAccessException) {
          error = new java.lang.IllegalAccessError(ex.getMessage());
        }
        if (ex instanceof java.lang.NoSuchMethodException) {
          error = new java.lang.NoSuchMethodError(ex.getMessage());
        }
        if (ex instanceof java.lang.NoSuchFieldException) {
          error = new java.lang.NoSuchFieldError(ex.getMessage());
        }
        // Keeps the deepest available cause for the stack trace: the exception's own cause if
        // there is one, otherwise the exception itself.
        error.initCause(ex.getCause() == null ? ex : ex.getCause());
        return error;
      }
    }

    // Rethrows any throwable unchanged, bypassing checked-exception rules.
    static <T extends java.lang.Throwable> java.lang.RuntimeException pass(final java.lang.Throwable ex) throws T {
      throw (T) ex;
    }
  }

  @Override  public DataConnectionRealTimeInfo createFromParcel(Parcel in) {
// Delegates to the site in slot 3; a null Parcel is handed on unchanged to the
// DataConnectionRealTimeInfo constructor.
return linkCreateFromParcel(this, in);
}


  /**
   * Target of the constructor site; it has no work of its own.
   */
  private void $$robo$$android_telephony_DataConnectionRealTimeInfo_1$__constructor__() {

  }

  private final DataConnectionRealTimeInfo $$robo$$android_telephony_DataConnectionRealTimeInfo_1$createFromParcel(Parcel in) {
    // Passes null as the second constructor argument.
    return new DataConnectionRealTimeInfo(in, null);
  }

  private final DataConnectionRealTimeInfo[] $$robo$$android_telephony_DataConnectionRealTimeInfo_1$newArray(int size) {
    // A size of 0 yields an empty array, and a negative size throws NegativeArraySizeException.
    return new DataConnectionRealTimeInfo[size];
  }

  private void __constructor__(
      ) {
    $$robo$$android_telephony_DataConnectionRealTimeInfo_1$__constructor__(
        );
  }

  DataConnectionRealTimeInfo$1() {
    // Runs before linkConstructor so that __robo_data__ is already set when the constructor site's
    // target runs.
    $$robo$init();
    linkConstructor(this);
  }
}
