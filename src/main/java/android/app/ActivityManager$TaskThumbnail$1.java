/*
 * Acts as the Parcelable.Creator that reads an ActivityManager.TaskThumbnail from a Parcel and
 * makes arrays of them, with the constructor, createFromParcel and newArray each routed through a
 * Robolectric call site rather than running their bodies directly. Each public entry point hands
 * off to a static invokeX helper. On first use, that helper asks InvokeDynamicSupport to bootstrap
 * a CallSite around a private method holding the real body, then calls the site's target with
 * invokeExact. Method handles, call sites and resolution failures are cached in the static
 * Linkage.cells array, one slot each, so all instances share them after the first call.
 * Construction runs $$robo$init before the constructor call site, so __robo_data__ is set before
 * any routed body runs.
 */
package android.app;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n" +
  "1. Using the real class.\n" +
  "2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
  "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ActivityManager$TaskThumbnail$1 implements Parcelable.Creator<ActivityManager.TaskThumbnail>, ShadowedObject {
  /**
   * Holds the per-instance value returned by the init call site. It is transient, so Java
   * serialization skips it, and $$robo$init only assigns it while it is still null.
   */
  public transient java.lang.Object __robo_data__;

  /**
   * Calls the body method directly with no call site in between; the real constructor goes through
   * invokeConstructor instead.
   */
  private void __constructor__() {
    $$robo$$android_app_ActivityManager_TaskThumbnail_1$__constructor__();
  }

  private void $$robo$$android_app_ActivityManager_TaskThumbnail_1$__constructor__() {
    // does not invoke super constructor
  }

  /**
   * Fetches the per-instance data first, then runs the constructor call site with this as its only
   * argument, matching constructorType().
   */
  ActivityManager$TaskThumbnail$1() {
    $$robo$init();
    invokeConstructor(this);
  }

  @Override
  public ActivityManager.TaskThumbnail createFromParcel(Parcel source) {
    // Uses the call site cached in cell 3; any exception thrown by the target reaches the caller
    // unchanged through Linkage.rethrow.
    return invokeCreateFromParcel(this, source);
  }

  private final ActivityManager.TaskThumbnail $$robo$$android_app_ActivityManager_TaskThumbnail_1$createFromParcel(Parcel source) {
    // Real body reached through createFromParcelHandle: builds the thumbnail with the two-argument
    // constructor, reading from source and passing null as the second argument.
    return new ActivityManager.TaskThumbnail(source, null);
  }

  @Override
  public ActivityManager.TaskThumbnail[] newArray(int size) {
    return invokeNewArray(this, size);
  }

  private final ActivityManager.TaskThumbnail[] $$robo$$android_app_ActivityManager_TaskThumbnail_1$newArray(int size) {
    // Real body of newArray, returning an array of null slots, for example {null, null, null} for
    // size 3. A negative size throws NegativeArraySizeException, which invokeNewArray passes on as
    // is.
    return new ActivityManager.TaskThumbnail[size];
  }

  /**
   * Because of the null check, a repeat call keeps the first value, so invokeInit runs once per
   * instance unless it returned null.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = invokeInit(this);
    }
  }

  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Memoized outcome of resolving one handle or call site: either the value or the LinkageError
   * met while resolving it, which is never retried.
   */
  private static final class Linkage {
    /**
     * Slot map: 0 constructor site, 1 bootstrap handle, 2 constructor target, 3 and 4
     * createFromParcel site and target, 5 and 6 newArray site and target, 7 init site, 8 init
     * bootstrap handle.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage>
        cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(9);

    final java.lang.Object value;
    final java.lang.LinkageError error;

    Linkage(java.lang.Object value, java.lang.LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet lets the first result stored win. A thread that lost the race drops its own
     * Linkage and returns the stored one, so every caller sees one Linkage per slot, a stored
     * failure included.
     */
    static Linkage remember(int index, java.lang.Object value, java.lang.LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * A cached failure is thrown again on every call, the same error object each time.
     */
    java.lang.Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * The args follow the bootstrap layout (lookup, name, type, ...), so args[2] is the expected
     * MethodType. The site is rejected unless its target has exactly that type, which the
     * invokeExact calls in the helpers rely on. Errors pass through unchanged, and any other
     * Throwable is wrapped in BootstrapMethodError.
     */
    static java.lang.Object makeCallSite(java.lang.invoke.MethodHandle bootstrapMethod, java.lang.Object... args) {
      try {
        java.lang.Object maybeCallSite = bootstrapMethod.invokeWithArguments(args);
        if (!(maybeCallSite instanceof java.lang.invoke.CallSite)) {
          throw new java.lang.ClassCastException();
        }
        if (!((java.lang.invoke.CallSite) maybeCallSite).getTarget().type().equals(args[2])) {
          throw new java.lang.invoke.WrongMethodTypeException();
        }
        return maybeCallSite;
      } catch (java.lang.Error err) {
        throw err;
      } catch (java.lang.Throwable thr) {
        throw new java.lang.BootstrapMethodError(thr);
      }
    }

    /**
     * The bootstrap must take at least two parameters with a Lookup first, or BootstrapMethodError
     * is thrown. Its result is then passed through an identity handle of class args[2], which
     * converts it to that type or fails.
     */
    static java.lang.Object makeConstant(java.lang.invoke.MethodHandle bootstrapMethod, java.lang.Object... args) {
      try {
        if (bootstrapMethod.type().parameterCount() < 2 ||
            bootstrapMethod.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
          throw new java.lang.BootstrapMethodError();
        }
        java.lang.Object result = bootstrapMethod.invokeWithArguments(args);
        return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) args[2]).invoke(result);
      } catch (java.lang.Error err) {
        throw err;
      } catch (java.lang.Throwable thr) {
        throw new java.lang.BootstrapMethodError(thr);
      }
    }

    /**
     * Maps a reflective lookup failure to a LinkageError: IllegalAccessException to
     * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
     * NoSuchFieldError, and anything else to IncompatibleClassChangeError. A cause that is already
     * a LinkageError is returned as is.
     */
    static java.lang.LinkageError failure(java.lang.ReflectiveOperationException e) {
      if (e.getCause() instanceof java.lang.LinkageError) {
        return (java.lang.LinkageError) e.getCause();
      }
      java.lang.LinkageError result
          = new java.lang.IncompatibleClassChangeError(e.getMessage());
      if (e instanceof java.lang.IllegalAccessException) {
        result = new java.lang.IllegalAccessError(e.getMessage());
      }
      if (e instanceof java.lang.NoSuchMethodException) {
        result = new java.lang.NoSuchMethodError(e.getMessage());
      }
      if (e instanceof java.lang.NoSuchFieldException) {
        result = new java.lang.NoSuchFieldError(e.getMessage());
      }
      // Uses the wrapped cause when there is one, otherwise the reflective exception itself.
      result.initCause(e.getCause() == null ? e : e.getCause());
      return result;
    }

    /**
     * Throws t unchecked by casting it to an inferred type parameter, and never returns. The
     * RuntimeException return type only lets callers write throw Linkage.rethrow(t), so each catch
     * block ends in a throw statement.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static <T extends java.lang.Throwable> java.lang.RuntimeException rethrow(java.lang.Throwable t)
        throws T {
      throw (T) t;
    }
  }

  /**
   * Cell 0: on first use, builds the constructor site from the bootstrap arguments lookup, name,
   * expected type, target handle and the int 0. bootstrapHandle() and constructorHandle() are
   * resolved, and cached, while this argument list is built. A LinkageError raised here is stored,
   * so later calls fail the same way.
   */
  private static void invokeConstructor(ActivityManager$TaskThumbnail$1 self) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(0, Linkage.makeCallSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (java.lang.LinkageError err) {
        linkage = Linkage.remember(0, null, err);
      }
    }
    try {
      ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(self);
    } catch (java.lang.Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  /**
   * Cell 1: resolves InvokeDynamicSupport.bootstrap with the signature from bootstrapType(); the
   * constructor, createFromParcel and newArray sites all use it. Reflective failures are converted
   * by Linkage.failure before being stored.
   */
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(1, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (java.lang.ReflectiveOperationException e) {
        linkage = Linkage.remember(1, null,  Linkage.failure(e));
      } catch (java.lang.LinkageError err) {
        linkage = Linkage.remember(1, null, err);
      }
    }
    return (java.lang.invoke.MethodHandle) linkage.get();
  }

  private static java.lang.invoke.MethodType bootstrapType() {
    java.lang.Class<?>[] params = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class};
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, params);
  }

  private static java.lang.invoke.MethodType constructorType() {
    java.lang.Class<?>[] params = {ActivityManager$TaskThumbnail$1.class};
    return java.lang.invoke.MethodType.methodType(void.class, params);
  }

  /**
   * Cell 2: findSpecial with this class as caller binds the private body without virtual dispatch.
   * The handle takes the receiver as a leading argument, so (void)() becomes
   * (ActivityManager$TaskThumbnail$1)void, matching constructorType().
   */
  private static java.lang.invoke.MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(2, java.lang.invoke.MethodHandles.lookup().findSpecial(ActivityManager$TaskThumbnail$1.class, "$$robo$$android_app_ActivityManager_TaskThumbnail_1$__constructor__", noArgVoidType(), ActivityManager$TaskThumbnail$1.class), null);
      } catch (java.lang.ReflectiveOperationException e) {
        linkage = Linkage.remember(2, null,  Linkage.failure(e));
      } catch (java.lang.LinkageError err) {
        linkage = Linkage.remember(2, null, err);
      }
    }
    return (java.lang.invoke.MethodHandle) linkage.get();
  }

  private static java.lang.invoke.MethodType noArgVoidType() {
    java.lang.Class<?>[] params = {};
    return java.lang.invoke.MethodType.methodType(void.class, params);
  }

  /**
   * Cells 3 and 4: same pattern as invokeConstructor. The target must have the exact type (self,
   * Parcel)TaskThumbnail, and its result is cast back from the invokeExact call.
   */
  private static ActivityManager.TaskThumbnail invokeCreateFromParcel(ActivityManager$TaskThumbnail$1 self, Parcel source) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(3, Linkage.makeCallSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0), null);
      } catch (java.lang.LinkageError err) {
        linkage = Linkage.remember(3, null, err);
      }
    }
    try {
      return (ActivityManager.TaskThumbnail) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(self, source);
    } catch (java.lang.Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static java.lang.invoke.MethodType createFromParcelType() {
    java.lang.Class<?>[] params = {ActivityManager$TaskThumbnail$1.class, Parcel.class};
    return java.lang.invoke.MethodType.methodType(ActivityManager.TaskThumbnail.class, params);
  }

  /**
   * With the receiver added, the handle turns parcelType()'s (Parcel)TaskThumbnail into the shape
   * of createFromParcelType().
   */
  private static java.lang.invoke.MethodHandle createFromParcelHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(4, java.lang.invoke.MethodHandles.lookup().findSpecial(ActivityManager$TaskThumbnail$1.class, "$$robo$$android_app_ActivityManager_TaskThumbnail_1$createFromParcel", parcelType(), ActivityManager$TaskThumbnail$1.class), null);
      } catch (java.lang.ReflectiveOperationException e) {
        linkage = Linkage.remember(4, null,  Linkage.failure(e));
      } catch (java.lang.LinkageError err) {
        linkage = Linkage.remember(4, null, err);
      }
    }
    return (java.lang.invoke.MethodHandle) linkage.get();
  }

  private static java.lang.invoke.MethodType parcelType() {
    java.lang.Class<?>[] params = {Parcel.class};
    return java.lang.invoke.MethodType.methodType(ActivityManager.TaskThumbnail.class, params);
  }

  /**
   * Cells 5 and 6: size is passed as a primitive int because invokeExact needs the exact (self,
   * int) signature given by newArrayType().
   */
  private static ActivityManager.TaskThumbnail[] invokeNewArray(ActivityManager$TaskThumbnail$1 self, int size) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(5, Linkage.makeCallSite(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0), null);
      } catch (java.lang.LinkageError err) {
        linkage = Linkage.remember(5, null, err);
      }
    }
    try {
      return (ActivityManager.TaskThumbnail[]) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(self, size);
    } catch (java.lang.Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  private static java.lang.invoke.MethodType newArrayType() {
    java.lang.Class<?>[] params = {ActivityManager$TaskThumbnail$1.class, int.class};
    return java.lang.invoke.MethodType.methodType(ActivityManager.TaskThumbnail[].class, params);
  }

  private static java.lang.invoke.MethodHandle newArrayHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(6, java.lang.invoke.MethodHandles.lookup().findSpecial(ActivityManager$TaskThumbnail$1.class, "$$robo$$android_app_ActivityManager_TaskThumbnail_1$newArray", newArrayTargetType(), ActivityManager$TaskThumbnail$1.class), null);
      } catch (java.lang.ReflectiveOperationException e) {
        linkage = Linkage.remember(6, null,  Linkage.failure(e));
      } catch (java.lang.LinkageError err) {
        linkage = Linkage.remember(6, null, err);
      }
    }
    return (java.lang.invoke.MethodHandle) linkage.get();
  }

  private static java.lang.invoke.MethodType newArrayTargetType() {
    java.lang.Class<?>[] params = {int.class};
    return java.lang.invoke.MethodType.methodType(ActivityManager.TaskThumbnail[].class, params);
  }

  /**
   * Cell 7: the init site uses bootstrapInit with only lookup, the name "initializing" and the
   * type, with no target handle or int. Its target maps an instance to the Object stored in
   * __robo_data__.
   */
  private static java.lang.Object invokeInit(ActivityManager$TaskThumbnail$1 self) {
    Linkage linkage = Linkage.cells.get(7);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(7, Linkage.makeCallSite(bootstrapInitHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initType()), null);
      } catch (java.lang.LinkageError err) {
        linkage = Linkage.remember(7, null, err);
      }
    }
    try {
      return (java.lang.Object) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(self);
    } catch (java.lang.Throwable t) {
      throw Linkage.rethrow(t);
    }
  }

  /**
   * Cell 8: resolves InvokeDynamicSupport.bootstrapInit, whose three-parameter signature comes
   * from bootstrapInitType(); failures are cached like the other handles.
   */
  private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
    Linkage linkage = Linkage.cells.get(8);
    if (linkage == null) {
      try {
        linkage = Linkage.remember(8, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (java.lang.ReflectiveOperationException e) {
        linkage = Linkage.remember(8, null,  Linkage.failure(e));
      } catch (java.lang.LinkageError err) {
        linkage = Linkage.remember(8, null, err);
      }
    }
    return (java.lang.invoke.MethodHandle) linkage.get();
  }

  private static java.lang.invoke.MethodType bootstrapInitType() {
    java.lang.Class<?>[] params = {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, params);
  }

  private static java.lang.invoke.MethodType initType() {
    java.lang.Class<?>[] params = {ActivityManager$TaskThumbnail$1.class};
    return java.lang.invoke.MethodType.methodType(java.lang.Object.class, params);
  }
}
