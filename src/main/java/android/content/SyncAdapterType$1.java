/*
 * Acts as the Parcelable.Creator for SyncAdapterType, but its public methods do not run their
 * bodies directly. Each one calls through a call site built by Robolectric's InvokeDynamicSupport
 * bootstrap, which is handed a handle to a private $$robo$$-prefixed method holding the real body.
 * Linked call sites and handles are cached in a static nine-slot array under fixed cell numbers,
 * and an error raised while linking is cached and rethrown on later calls. The constructor first
 * fills __robo_data__ through the "initializing" site and only then runs the linked constructor
 * site.
 */
package android.content;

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
 * Error Prone's DoNotMock check flags attempts to mock this creator and shows the message below
 * with the alternatives.
 */
@DoNotMock(
    value =
        "This class is final. Consider either:\n"
            + "1. Using the real class.\n"
            + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
            + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class SyncAdapterType$1
    implements Parcelable.Creator<SyncAdapterType>, ShadowedObject {

  /**
   * Holds whatever the "initializing" call site returns. It is null until $$robo$init runs and is
   * exposed through $$robo$getData for ShadowedObject; transient keeps it out of Java
   * serialization.
   */
  public transient Object __robo_data__;

  /**
   * The handle cached in cell 2 points at this empty body, and that handle is what the bootstrap
   * receives for the constructor site.
   */
  private void $$robo$$android_content_SyncAdapterType_1$__constructor__() {}

  /**
   * Real body of createFromParcel, reached through the handle in cell 4 rather than called by the
   * public method.
   */
  private final SyncAdapterType $$robo$$android_content_SyncAdapterType_1$createFromParcel(
      Parcel in) {
    return new SyncAdapterType(in);
  }

  /**
   * A negative size makes the array creation throw NegativeArraySizeException, and a size of 0
   * yields an empty array.
   */
  private final SyncAdapterType[] $$robo$$android_content_SyncAdapterType_1$newArray(int size) {
    return new SyncAdapterType[size];
  }

  private void __constructor__() {
    $$robo$$android_content_SyncAdapterType_1$__constructor__();
  }

  /**
   * The order matters: $$robo$init sets __robo_data__ before the constructor call site's target
   * runs.
   */
  SyncAdapterType$1() {
    $$robo$init();
    SyncAdapterType$1.linkConstructor(this);
  }

  @Override
  public SyncAdapterType createFromParcel(Parcel in) {
    return SyncAdapterType$1.linkCreateFromParcel(this, in);
  }

  @Override
  public SyncAdapterType[] newArray(int size) {
    return SyncAdapterType$1.linkNewArray(this, size);
  }

  /**
   * The null check means only the first call invokes the cell 7 site, so an existing data object
   * is never replaced.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = SyncAdapterType$1.linkInitializing(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * On first use this builds a call site from the shared bootstrap, passing the name, the type
   * (SyncAdapterType$1)void, the handle from cell 2 and the flag 0. It then invokes the site's
   * target with exactly that type.
   */
  private static void linkConstructor(SyncAdapterType$1 self) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage =
            CallSiteLinkage.keep(
                0,
                CallSiteLinkage.site(
                    SyncAdapterType$1.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "__constructor__",
                    SyncAdapterType$1.constructorType(),
                    SyncAdapterType$1.constructorHandle(),
                    0),
                null);
      } catch (LinkageError err) {
        // The error is cached, so later constructions rethrow it from get() instead of trying to
        // link again.
        linkage = CallSiteLinkage.keep(0, null, err);
      }
    }
    // invokeExact needs the call's static type to equal the target's type exactly, and site() has
    // already checked that the target has constructorType().
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable problem) {
      // pass never returns; the throw is only there so the method ends on a throw for the
      // compiler.
      throw CallSiteLinkage.pass(problem);
    }
  }

  /**
   * Cells 0, 3 and 5 share this resolved handle to InvokeDynamicSupport.bootstrap. failure() turns
   * reflective lookup exceptions into a LinkageError, so every caller sees an Error.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage =
            CallSiteLinkage.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(
                        InvokeDynamicSupport.class, "bootstrap", SyncAdapterType$1.bootstrapType()),
                null);
      } catch (ReflectiveOperationException problem) {
        linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(problem));
      } catch (LinkageError err) {
        linkage = CallSiteLinkage.keep(1, null, err);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * The five parameters match the arguments site() passes to the bootstrap: lookup, name, type,
   * target handle and the int flag.
   */
  private static MethodType bootstrapType() {
    Class<?>[] arguments =
        new Class<?>[] {
          MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class
        };
    return MethodType.methodType(CallSite.class, arguments);
  }

  private static MethodType constructorType() {
    Class<?>[] arguments = new Class<?>[] {SyncAdapterType$1.class};
    return MethodType.methodType(void.class, arguments);
  }

  /**
   * findSpecial with SyncAdapterType$1 as the caller binds the private method without virtual
   * dispatch and adds the receiver as the first parameter. The (SyncAdapterType$1)void handle it
   * returns therefore matches constructorType().
   */
  private static MethodHandle constructorHandle() {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage =
            CallSiteLinkage.keep(
                2,
                MethodHandles.lookup()
                    .findSpecial(
                        SyncAdapterType$1.class,
                        "$$robo$$android_content_SyncAdapterType_1$__constructor__",
                        SyncAdapterType$1.noArgsVoidType(),
                        SyncAdapterType$1.class),
                null);
      } catch (ReflectiveOperationException problem) {
        linkage = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(problem));
      } catch (LinkageError err) {
        linkage = CallSiteLinkage.keep(2, null, err);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * There is no receiver here because findSpecial adds it to the handle it returns.
   */
  private static MethodType noArgsVoidType() {
    Class<?>[] arguments = new Class<?>[] {};
    return MethodType.methodType(void.class, arguments);
  }

  /**
   * Follows the same pattern as linkConstructor, using cell 3 for the site and cell 4 for the
   * handle.
   */
  private static SyncAdapterType linkCreateFromParcel(SyncAdapterType$1 self, Parcel in) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage =
            CallSiteLinkage.keep(
                3,
                CallSiteLinkage.site(
                    SyncAdapterType$1.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "createFromParcel",
                    SyncAdapterType$1.createFromParcelType(),
                    SyncAdapterType$1.createFromParcelHandle(),
                    0),
                null);
      } catch (LinkageError err) {
        linkage = CallSiteLinkage.keep(3, null, err);
      }
    }
    try {
      return (SyncAdapterType) ((CallSite) linkage.get()).getTarget().invokeExact(self, in);
    } catch (Throwable problem) {
      throw CallSiteLinkage.pass(problem);
    }
  }

  /**
   * The receiver comes first, which makes this the type of the cell 4 handle once findSpecial has
   * added its receiver.
   */
  private static MethodType createFromParcelType() {
    Class<?>[] arguments = new Class<?>[] {SyncAdapterType$1.class, Parcel.class};
    return MethodType.methodType(SyncAdapterType.class, arguments);
  }

  private static MethodHandle createFromParcelHandle() {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage =
            CallSiteLinkage.keep(
                4,
                MethodHandles.lookup()
                    .findSpecial(
                        SyncAdapterType$1.class,
                        "$$robo$$android_content_SyncAdapterType_1$createFromParcel",
                        SyncAdapterType$1.createFromParcelHandleType(),
                        SyncAdapterType$1.class),
                null);
      } catch (ReflectiveOperationException problem) {
        linkage = CallSiteLinkage.keep(4, null, CallSiteLinkage.failure(problem));
      } catch (LinkageError err) {
        linkage = CallSiteLinkage.keep(4, null, err);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * Leaving out the receiver is deliberate; after findSpecial the handle becomes
   * (SyncAdapterType$1,Parcel)SyncAdapterType, the same as createFromParcelType().
   */
  private static MethodType createFromParcelHandleType() {
    Class<?>[] arguments = new Class<?>[] {Parcel.class};
    return MethodType.methodType(SyncAdapterType.class, arguments);
  }

  /**
   * Uses cell 5 for the site and cell 6 for the handle; the int size reaches the target unchanged.
   */
  private static SyncAdapterType[] linkNewArray(SyncAdapterType$1 self, int size) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
    if (linkage == null) {
      try {
        linkage =
            CallSiteLinkage.keep(
                5,
                CallSiteLinkage.site(
                    SyncAdapterType$1.bootstrapHandle(),
                    MethodHandles.lookup(),
                    "newArray",
                    SyncAdapterType$1.newArrayType(),
                    SyncAdapterType$1.newArrayHandle(),
                    0),
                null);
      } catch (LinkageError err) {
        linkage = CallSiteLinkage.keep(5, null, err);
      }
    }
    try {
      return (SyncAdapterType[]) ((CallSite) linkage.get()).getTarget().invokeExact(self, size);
    } catch (Throwable problem) {
      throw CallSiteLinkage.pass(problem);
    }
  }

  private static MethodType newArrayType() {
    Class<?>[] arguments = new Class<?>[] {SyncAdapterType$1.class, int.class};
    return MethodType.methodType(SyncAdapterType[].class, arguments);
  }

  private static MethodHandle newArrayHandle() {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage =
            CallSiteLinkage.keep(
                6,
                MethodHandles.lookup()
                    .findSpecial(
                        SyncAdapterType$1.class,
                        "$$robo$$android_content_SyncAdapterType_1$newArray",
                        SyncAdapterType$1.newArrayHandleType(),
                        SyncAdapterType$1.class),
                null);
      } catch (ReflectiveOperationException problem) {
        linkage = CallSiteLinkage.keep(6, null, CallSiteLinkage.failure(problem));
      } catch (LinkageError err) {
        linkage = CallSiteLinkage.keep(6, null, err);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * With the receiver added, this becomes (SyncAdapterType$1,int)SyncAdapterType[], the same as
   * newArrayType().
   */
  private static MethodType newArrayHandleType() {
    Class<?>[] arguments = new Class<?>[] {int.class};
    return MethodType.methodType(SyncAdapterType[].class, arguments);
  }

  /**
   * Unlike the other sites, this one uses bootstrapInit from cell 8 and passes only lookup, name
   * and type, with no target handle.
   */
  private static Object linkInitializing(SyncAdapterType$1 self) {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
    if (linkage == null) {
      try {
        linkage =
            CallSiteLinkage.keep(
                7,
                CallSiteLinkage.site(
                    SyncAdapterType$1.bootstrapInitHandle(),
                    MethodHandles.lookup(),
                    "initializing",
                    SyncAdapterType$1.initializingType()),
                null);
      } catch (LinkageError err) {
        linkage = CallSiteLinkage.keep(7, null, err);
      }
    }
    try {
      return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable problem) {
      throw CallSiteLinkage.pass(problem);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
    if (linkage == null) {
      try {
        linkage =
            CallSiteLinkage.keep(
                8,
                MethodHandles.lookup()
                    .findStatic(
                        InvokeDynamicSupport.class,
                        "bootstrapInit",
                        SyncAdapterType$1.bootstrapInitType()),
                null);
      } catch (ReflectiveOperationException problem) {
        linkage = CallSiteLinkage.keep(8, null, CallSiteLinkage.failure(problem));
      } catch (LinkageError err) {
        linkage = CallSiteLinkage.keep(8, null, err);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * These three parameters match the three arguments linkInitializing passes to site().
   */
  private static MethodType bootstrapInitType() {
    Class<?>[] arguments =
        new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, arguments);
  }

  private static MethodType initializingType() {
    Class<?>[] arguments = new Class<?>[] {SyncAdapterType$1.class};
    return MethodType.methodType(Object.class, arguments);
  }

  /** Caches, per cell, a linked call site or handle, or the error raised while linking it. */
  private static final class CallSiteLinkage {
    /**
     * Static, so every instance shares it. Cells: 0 constructor site, 1 bootstrap, 2 constructor
     * handle, 3 and 4 createFromParcel site and handle, 5 and 6 newArray site and handle, 7
     * initializing site, 8 bootstrapInit.
     */
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(9);

    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet only writes into an empty cell, and reading the cell back makes racing threads
     * all use the first stored entry. If another thread stored an error first, this call returns
     * that error entry even when its own link succeeded.
     */
    static CallSiteLinkage keep(int cell, Object site, LinkageError error) {
      cells.compareAndSet(cell, null, new CallSiteLinkage(site, error));
      return cells.get(cell);
    }

    /**
     * A cached error is thrown on every call, so a cell that failed to link stays failed.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * arguments[2] is the expected MethodType. For cell 3 the target must have type
     * (SyncAdapterType$1,Parcel)SyncAdapterType. A null or non-CallSite result raises
     * ClassCastException, which is not an Error, so the last catch wraps it in
     * BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object site = bootstrap.invokeWithArguments(arguments);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error err) {
        throw err;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error err) {
        throw err;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * Converts a reflective exception into the matching LinkageError. A NoSuchMethodException from
     * findSpecial becomes a NoSuchMethodError whose cause is that exception. The three instanceof
     * checks cover disjoint types, so at most one replaces the IncompatibleClassChangeError
     * default.
     */
    static LinkageError failure(ReflectiveOperationException problem) {
      if (problem.getCause() instanceof LinkageError) {
        return (LinkageError) problem.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(problem.getMessage());
      if (problem instanceof IllegalAccessException) {
        error = new IllegalAccessError(problem.getMessage());
      }
      if (problem instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(problem.getMessage());
      }
      if (problem instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(problem.getMessage());
      }
      // The cause is the original exception's own cause when it has one, and otherwise the
      // exception itself.
      error.initCause(problem.getCause() != null ? problem.getCause() : problem);
      return error;
    }

    // Rethrows any throwable unchecked.
    static <T extends Throwable> RuntimeException pass(Throwable problem) throws T {
      // The cast to T is erased and T is inferred as RuntimeException at call sites, so checked
      // exceptions get through without wrapping or a throws clause.
      throw (T) problem;
    }
  }
}
