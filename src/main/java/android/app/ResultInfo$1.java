/*
 * Implements a Parcelable.Creator for ResultInfo whose constructor, createFromParcel and newArray
 * do not run their bodies directly but go through call sites that are linked lazily. Each of these
 * hands off to a static invoke helper, which, the first time, asks InvokeDynamicSupport.bootstrap
 * to build a CallSite around a method handle to the matching private $$robo$$ body, then calls
 * that site's target with the instance and arguments. Linked sites, looked-up handles and linkage
 * errors are cached in the nine slots of Linkage.cells, so each is resolved at most once per slot
 * and a failure repeats on later calls. The constructor fills __robo_data__ through the init call
 * site before it dispatches the constructor body.
 */
package android.app;

import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
      value =
          "This class is final. Consider either:\n"
              + "1. Using the real class.\n"
              + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
              + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for"
              + " it")
public class ResultInfo$1 implements Parcelable.Creator<ResultInfo>, ShadowedObject {
  /**
   * Per-instance data produced by the init call site, written only in $$robo$init and read back
   * through $$robo$getData; it is transient, so Java serialization skips it.
   */
  public transient java.lang.Object __robo_data__;

  /**
   * The actual constructor body, which is empty; it is reached only through the handle that
   * constructorHandle finds with findSpecial.
   */
  private void $$robo$$android_app_ResultInfo_1$__constructor__() {
  }

  private void __constructor__() {
    $$robo$$android_app_ResultInfo_1$__constructor__();
  }

  ResultInfo$1() {
    // Runs initialization before the constructor site is invoked, so __robo_data__ is already set
    // when the constructor body is dispatched.
    $$robo$init();
    invokeConstructor(this);
  }

  @Override
  public android.app.ResultInfo createFromParcel(android.os.Parcel in) {
    return invokeCreateFromParcel(this, in);
  }

  @Override
  public android.app.ResultInfo[] newArray(int size) {
    return invokeNewArray(this, size);
  }

  protected void $$robo$init() {
    // The null check keeps data that is already present, so a repeated call does not replace it.
    if (this.__robo_data__ == null) {
      this.__robo_data__ = invokeInitializing(this);
    }
  }

  public java.lang.Object $$robo$getData() {
    return this.__robo_data__;
  }

  /**
   * Actual body behind createFromParcel; the invoke helper reaches it through the handle cached in
   * slot 4.
   */
  private android.app.ResultInfo $$robo$$android_app_ResultInfo_1$createFromParcel(
      android.os.Parcel in) {
    return new android.app.ResultInfo(in);
  }

  private android.app.ResultInfo[] $$robo$$android_app_ResultInfo_1$newArray(int size) {
    // Actual body behind newArray: every element starts as null, and a negative size throws
    // NegativeArraySizeException.
    return new android.app.ResultInfo[size];
  }

  /* === invokedynamic support === */

  private static final class Linkage {
    /**
     * Slot layout: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3
     * createFromParcel site, 4 its handle, 5 newArray site, 6 its handle, 7 init site, 8
     * bootstrapInit handle.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
        new java.util.concurrent.atomic.AtomicReferenceArray<>(9);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet publishes only the first Linkage stored in a slot; a thread that loses a race
     * discards its own and returns the winner, so all callers share one site or one error.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      Linkage linkage = new Linkage(value, error);
      cells.compareAndSet(cell, null, linkage);
      return cells.get(cell);
    }

    /**
     * Throws the same stored error object on every call rather than retrying the lookup.
     */
    Object get() {
      if (error != null) {
        throw error;
      } else {
        return value;
      }
    }

    /**
     * args is laid out as lookup, name, site type, then extra bootstrap arguments, so args[2] is
     * the MethodType the caller will use with invokeExact; a target of any other type is rejected
     * here rather than failing later at the call.
     */
    static Object createSite(MethodHandle bootstrap, Object... args) {
      Object result;
      try {
        result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error e) {
        // Errors such as LinkageError pass through unchanged; any other Throwable from the
        // bootstrap is wrapped in BootstrapMethodError.
        throw e;
      } catch (Throwable f) {
        throw new BootstrapMethodError(f);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        // Requires a bootstrap that takes at least two parameters with a Lookup first; the result
        // is then passed through identity of type args[2], which converts it to that type.
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable f) {
        throw new BootstrapMethodError(f);
      }
    }

    static LinkageError failure(ReflectiveOperationException cause) {
      // Reflective lookup failures are converted into the closest corresponding linkage error,
      // keeping the message of the cause and chaining its cause if available
      LinkageError error;
      // A LinkageError already sitting inside the reflective exception is returned as is, without
      // a new wrapper.
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError) cause.getCause();
      }
      // IncompatibleClassChangeError is the default; the checks below replace it for the three
      // specific exception types, so a NoSuchMethodException with message m becomes
      // NoSuchMethodError(m).
      error = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) {
        error = new IllegalAccessError(cause.getMessage());
      }
      if (cause instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(cause.getMessage());
      }
      if (cause instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(cause.getMessage());
      }
      // Chains the inner cause when there is one, and otherwise the reflective exception itself,
      // so the original failure is always reachable.
      error.initCause(cause.getCause() == null ? cause : cause.getCause());
      return error;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
      throw (T) cause;
    }
  }

  /**
   * Slot 0 holds the constructor site; the bootstrap receives lookup, name, site type, the target
   * handle and the int 0.
   */
  private static void invokeConstructor(ResultInfo$1 self) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(0,
            Linkage.createSite(
                bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError e) {
        // A failure from building the site, including a cached error rethrown by bootstrapHandle
        // or constructorHandle, is stored in slot 0, so later constructions fail the same way
        // without relinking.
        linkage = Linkage.keep(0, null, e);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * A single bootstrap handle in slot 1 is shared by the constructor, createFromParcel and
   * newArray sites.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(1,
            MethodHandles.lookup()
                .findStatic(
                    InvokeDynamicSupport.class,
                    "bootstrap",
                    bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorType() {
    Class<?>[] parameters = {ResultInfo$1.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * findSpecial with ResultInfo$1 as caller gives a handle to the private body whose first
   * parameter is the receiver, so its type (ResultInfo$1)void matches constructorType.
   */
  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(2,
            MethodHandles.lookup()
                .findSpecial(
                    ResultInfo$1.class,
                    "$$robo$$android_app_ResultInfo_1$__constructor__",
                    noArgsVoidType(),
                    ResultInfo$1.class), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType noArgsVoidType() {
    Class<?>[] parameters = {};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Same lazy pattern as invokeConstructor, using slot 3 for the site and slot 4 for the target
   * handle.
   */
  private static android.app.ResultInfo invokeCreateFromParcel(ResultInfo$1 self, android.os.Parcel in) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3,
            Linkage.createSite(
                bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(3, null, e);
      }
    }
    try {
      // The cast to ResultInfo makes the invokeExact call type (ResultInfo$1, Parcel)ResultInfo,
      // exactly the site type; without it, the call would throw WrongMethodTypeException.
      return (android.app.ResultInfo) ((CallSite) linkage.get()).getTarget().invokeExact(self, in);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType createFromParcelSiteType() {
    Class<?>[] parameters = {ResultInfo$1.class, android.os.Parcel.class};
    return MethodType.methodType(android.app.ResultInfo.class, parameters);
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4,
            MethodHandles.lookup()
                .findSpecial(
                    ResultInfo$1.class,
                    "$$robo$$android_app_ResultInfo_1$createFromParcel",
                    createFromParcelType(),
                    ResultInfo$1.class), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType createFromParcelType() {
    Class<?>[] parameters = {android.os.Parcel.class};
    return MethodType.methodType(android.app.ResultInfo.class, parameters);
  }

  /**
   * Slot 5 holds the site and slot 6 the handle; the int size stays primitive so that invokeExact
   * matches newArraySiteType.
   */
  private static android.app.ResultInfo[] invokeNewArray(ResultInfo$1 self, int size) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(5,
            Linkage.createSite(
                bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(5, null, e);
      }
    }
    try {
      return (android.app.ResultInfo[]) ((CallSite) linkage.get()).getTarget().invokeExact(self, size);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType newArraySiteType() {
    Class<?>[] parameters = {ResultInfo$1.class, int.class};
    return MethodType.methodType(android.app.ResultInfo[].class, parameters);
  }

  private static MethodHandle newArrayHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(6,
            MethodHandles.lookup()
                .findSpecial(
                    ResultInfo$1.class,
                    "$$robo$$android_app_ResultInfo_1$newArray",
                    newArrayType(),
                    ResultInfo$1.class), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType newArrayType() {
    Class<?>[] parameters = {int.class};
    return MethodType.methodType(android.app.ResultInfo[].class, parameters);
  }

  /**
   * The init site passes no target handle or int; bootstrapInit receives only lookup, name and
   * type, and the site returns the per-instance data as an Object.
   */
  private static java.lang.Object invokeInitializing(ResultInfo$1 self) {
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(7,
            Linkage.createSite(
                initHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(7, null, e);
      }
    }
    try {
      return (java.lang.Object) ((CallSite) linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Slot 8 caches the static bootstrapInit handle, whose three-parameter type comes from
   * bootstrapInitType.
   */
  private static MethodHandle initHandle() {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(8,
            MethodHandles.lookup()
                .findStatic(
                    InvokeDynamicSupport.class,
                    "bootstrapInit",
                    bootstrapInitType()), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(8, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(8, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initializingType() {
    Class<?>[] parameters = {ResultInfo$1.class};
    return MethodType.methodType(java.lang.Object.class, parameters);
  }
}
