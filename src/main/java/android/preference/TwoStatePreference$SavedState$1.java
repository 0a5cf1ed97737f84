/*
 * Implements the Parcelable.Creator for TwoStatePreference.SavedState, with every entry point, the
 * constructor included, routed through a call site that Robolectric's InvokeDynamicSupport
 * bootstraps, not through a direct call to its body. The private $$robo$$ methods hold the bodies:
 * createFromParcel builds a SavedState from the parcel and newArray allocates an empty array. Each
 * *Site method fetches or links its CallSite, giving the bootstrap a handle to the matching body
 * as the default target, then calls the site's current target with invokeExact. The nested Linkage
 * class keeps one static cell per linked item, so only the first stored link or linking error is
 * kept and reused by every later call.
 */
package android.preference;

import com.google.errorprone.annotations.DoNotMock;

import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Instances carry per-object data in __robo_data__, which $$robo$init fills from the init call
 * site; the field is transient, so Java serialization skips it.
 */
@DoNotMock(
   value = "This class is final. Consider either:\n"
         + "1. Using the real class.\n"
         + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
         + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class TwoStatePreference$SavedState$1 implements android.os.Parcelable.Creator<TwoStatePreference.SavedState>, ShadowedObject { public transient java.lang.Object __robo_data__;

    /**
     * Empty constructor body; constructorTargetHandle resolves it and constructorSite hands that
     * handle to the bootstrap as the constructor's default target.
     */
    private void $$robo$$android_preference_TwoStatePreference_SavedState_1$__constructor__() {
    }

    /**
     * Body behind createFromParcel; all reading is left to the SavedState(Parcel) constructor.
     */
    private final TwoStatePreference.SavedState $$robo$$android_preference_TwoStatePreference_SavedState_1$createFromParcel(android.os.Parcel in) {
        return new TwoStatePreference.SavedState(in);
    }

    /**
     * Body behind newArray; the array holds only nulls, and a negative size throws
     * NegativeArraySizeException.
     */
    private final TwoStatePreference.SavedState[] $$robo$$android_preference_TwoStatePreference_SavedState_1$newArray(int size) {
        return new TwoStatePreference.SavedState[size];
    }

    /**
     * Calls the empty body directly, bypassing the call site in cell 0.
     */
    private void __constructor__(){ $$robo$$android_preference_TwoStatePreference_SavedState_1$__constructor__();}



    /**
     * $$robo$init runs before the constructor call site, so __robo_data__ is already set when the
     * routed constructor body runs.
     */
    TwoStatePreference$SavedState$1() {
        this.$$robo$init();
      TwoStatePreference$SavedState$1.constructorSite(this);
    }

    @java.lang.Override
    public TwoStatePreference.SavedState createFromParcel(android.os.Parcel parcel) {
        // Result is whatever the current target of the call site in cell 3 returns; by default
        // that is a new SavedState read from the parcel.
        return TwoStatePreference$SavedState$1.createFromParcelSite(this, parcel);
    }

    @java.lang.Override
    public TwoStatePreference.SavedState[] newArray(int i) {
        // Goes through the call site in cell 5; by default this yields a fresh array of length i.
        return TwoStatePreference$SavedState$1.newArraySite(this, i);
    }

  protected void $$robo$init() {
    // The null check means a second call leaves existing data in place instead of bootstrapping
    // again.
    if (this.__robo_data__ == null) {
      this.__robo_data__ = TwoStatePreference$SavedState$1.initSite(this);
    }
  }

  public Object $$robo$getData() {
    return this.__robo_data__;
  }

  /**
   * Links only when cell 0 is empty; the bootstrap receives the lookup, the name
   * "__constructor__", the site type (TwoStatePreference$SavedState$1)void, the target handle and
   * the int 0.
   */
  private static void constructorSite(TwoStatePreference$SavedState$1 self) {
    Linkage linked =
      Linkage.cells
            .get(0);
    if (linked == null) {
      try {
        linked =
          Linkage.keep(0,
            Linkage
              .site(TwoStatePreference$SavedState$1.bootstrapHandle(),
                java.lang.invoke.MethodHandles.lookup(),
                "__constructor__",
                TwoStatePreference$SavedState$1.constructorSiteType(),
                TwoStatePreference$SavedState$1.constructorTargetHandle(),
                0),
            null);
      } catch (LinkageError error) {
        // The LinkageError, such as a BootstrapMethodError from site, is stored in the cell, so
        // every later construction rethrows it without trying to link again.
        linked =
          Linkage.keep(0,
            null, error);
      }
    }
    // invokeExact needs the call's static type to match the site type exactly, which is why self
    // keeps its declared type and the call returns nothing.
    try {
      (
        (java.lang.invoke.CallSite) linked.get())
          .getTarget()
          .invokeExact(self);
    } catch (java.lang.Throwable thrown) {
      // Whatever the target threw, checked or not, leaves unchanged and unwrapped.
      throw Linkage
        .pass(thrown);
    }
  }

  /**
   * Resolves InvokeDynamicSupport.bootstrap once; cell 1 shares it among the constructor,
   * createFromParcel and newArray sites.
   */
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    Linkage linked =
      Linkage.cells
            .get(1);
    if (linked == null) {
      try {
        linked =
          Linkage.keep(1,
            java.lang.invoke.MethodHandles
              .lookup()
              .findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", TwoStatePreference$SavedState$1.bootstrapType()),
            null);
      } catch (java.lang.ReflectiveOperationException error) {
        // Reflective failures become the matching LinkageError so the cell can hold them and get
        // can rethrow them.
        linked =
          Linkage.keep(1,
            null,
            Linkage
              .failure(error));
      } catch (LinkageError error) {
        linked =
          Linkage.keep(1,
            null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType bootstrapType() {
    // The order matches the arguments site passes after the handle itself: lookup, name, site
    // type, target handle, then the int.
    java.lang.Class<?>[] parameters = new java.lang.Class<?>[] {
      java.lang.invoke.MethodHandles.Lookup.class,
      java.lang.String.class,
      java.lang.invoke.MethodType.class,
      java.lang.invoke.MethodHandle.class,
      int.class};
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
  }

  private static java.lang.invoke.MethodType constructorSiteType() {
    java.lang.Class<?>[] parameters = new java.lang.Class<?>[] {TwoStatePreference$SavedState$1.class};
    return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE, parameters);
  }

  private static java.lang.invoke.MethodHandle constructorTargetHandle() {
    Linkage linked =
      Linkage.cells
            .get(2);
    if (linked == null) {
      try {
        // findSpecial with this class as the caller reaches the private body without virtual
        // dispatch; the lookup, made inside this class, has private access.
        linked =
          Linkage.keep(2,
            java.lang.invoke.MethodHandles
              .lookup()
              .findSpecial(TwoStatePreference$SavedState$1.class, "$$robo$$android_preference_TwoStatePreference_SavedState_1$__constructor__", TwoStatePreference$SavedState$1.constructorTargetType(), TwoStatePreference$SavedState$1.class),
            null);
      } catch (java.lang.ReflectiveOperationException error) {
        linked =
          Linkage.keep(2,
            null,
            Linkage
              .failure(error));
      } catch (LinkageError error) {
        linked =
          Linkage.keep(2,
            null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType constructorTargetType() {
    java.lang.Class<?>[] parameters = new java.lang.Class<?>[] {};
    return java.lang.invoke.MethodType.methodType(java.lang.Void.TYPE, parameters);
  }

  /**
   * Example: the first call finds cell 3 empty, links it under the name "createFromParcel" with
   * type (TwoStatePreference$SavedState$1, Parcel)SavedState and stores it; later calls go
   * straight to invokeExact.
   */
  private static TwoStatePreference.SavedState createFromParcelSite(TwoStatePreference$SavedState$1 self, android.os.Parcel parcel) {
    Linkage linked =
      Linkage.cells
            .get(3);
    if (linked == null) {
      try {
        linked =
          Linkage.keep(3,
            Linkage
              .site(TwoStatePreference$SavedState$1.bootstrapHandle(),
                java.lang.invoke.MethodHandles.lookup(),
                "createFromParcel",
                TwoStatePreference$SavedState$1.createFromParcelSiteType(),
                TwoStatePreference$SavedState$1.createFromParcelTargetHandle(),
                0),
            null);
      } catch (LinkageError error) {
        linked =
          Linkage.keep(3,
            null, error);
      }
    }
    try {
      // The SavedState cast is part of the invokeExact call type; without it the call would be
      // typed to return Object and would not match the site type.
      return (TwoStatePreference.SavedState)
        (
          (java.lang.invoke.CallSite) linked.get())
            .getTarget()
            .invokeExact(
              self, parcel);
    } catch (java.lang.Throwable thrown) {
      throw Linkage
        .pass(thrown);
    }
  }

  private static java.lang.invoke.MethodType createFromParcelSiteType() {
    java.lang.Class<?>[] parameters =
      new java.lang.Class<?>[] {
        TwoStatePreference$SavedState$1.class,
        android.os.Parcel.class};
    return java.lang.invoke.MethodType.methodType(TwoStatePreference.SavedState.class,
      parameters);
  }

  /**
   * Cell 4 caches the handle to the private createFromParcel body, which becomes the default
   * target of the site in cell 3.
   */
  private static java.lang.invoke.MethodHandle createFromParcelTargetHandle() {
    Linkage linked =
      Linkage.cells
            .get(4);
    if (linked == null) {
      try {
        linked =
          Linkage.keep(4,
            java.lang.invoke.MethodHandles
              .lookup()
              .findSpecial(TwoStatePreference$SavedState$1.class,
                "$$robo$$android_preference_TwoStatePreference_SavedState_1$createFromParcel",
                TwoStatePreference$SavedState$1.createFromParcelTargetType(),
                TwoStatePreference$SavedState$1.class),
            null);
      } catch (java.lang.ReflectiveOperationException error) {
        linked =
          Linkage.keep(4,
            null,
            Linkage
              .failure(error));
      } catch (LinkageError error) {
        linked =
          Linkage.keep(4,
            null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType createFromParcelTargetType() {
    java.lang.Class<?>[] parameters =
      new java.lang.Class<?>[] {android.os.Parcel.class};
    return java.lang.invoke.MethodType.methodType(TwoStatePreference.SavedState.class,
      parameters);
  }

  /**
   * Same fetch-or-link pattern on cell 5, with name "newArray" and site type
   * (TwoStatePreference$SavedState$1, int)SavedState[].
   */
  private static TwoStatePreference.SavedState[] newArraySite(TwoStatePreference$SavedState$1 self, int i) {
    Linkage linked =
      Linkage.cells
            .get(5);
    if (linked == null) {
      try {
        linked =
          Linkage.keep(5,
            Linkage
              .site(TwoStatePreference$SavedState$1.bootstrapHandle(),
                java.lang.invoke.MethodHandles.lookup(),
                "newArray",
                TwoStatePreference$SavedState$1.newArraySiteType(),
                TwoStatePreference$SavedState$1.newArrayTargetHandle(),
                0),
            null);
      } catch (LinkageError error) {
        linked =
          Linkage.keep(5,
            null, error);
      }
    }
    try {
      // As with createFromParcel, the array cast fixes the return type that invokeExact checks.
      return (TwoStatePreference.SavedState[])
        (
          (java.lang.invoke.CallSite) linked.get())
            .getTarget()
            .invokeExact(self, i);
    } catch (java.lang.Throwable thrown) {
      throw Linkage
        .pass(thrown);
    }
  }

  private static java.lang.invoke.MethodType newArraySiteType() {
    java.lang.Class<?>[] parameters =
      new java.lang.Class<?>[] {
        TwoStatePreference$SavedState$1.class,
        int.class};
    return java.lang.invoke.MethodType.methodType(TwoStatePreference.SavedState[].class,
      parameters);
  }

  private static java.lang.invoke.MethodHandle newArrayTargetHandle() {
    Linkage linked =
      Linkage.cells
            .get(6);
    if (linked == null) {
      try {
        linked =
          Linkage.keep(6,
            java.lang.invoke.MethodHandles
              .lookup()
              .findSpecial(TwoStatePreference$SavedState$1.class,
                "$$robo$$android_preference_TwoStatePreference_SavedState_1$newArray",
                TwoStatePreference$SavedState$1.newArrayTargetType(),
                TwoStatePreference$SavedState$1.class),
            null);
      } catch (java.lang.ReflectiveOperationException error) {
        linked =
          Linkage.keep(6,
            null,
            Linkage
              .failure(error));
      } catch (LinkageError error) {
        linked =
          Linkage.keep(6,
            null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType newArrayTargetType() {
    java.lang.Class<?>[] parameters =
      new java.lang.Class<?>[] {int.class};
    return java.lang.invoke.MethodType.methodType(TwoStatePreference.SavedState[].class,
      parameters);
  }

  /**
   * Unlike the other sites, the init site is bootstrapped with only a lookup, the name
   * "initializing" and the type (TwoStatePreference$SavedState$1)Object, and with no target
   * handle.
   */
  private static java.lang.Object initSite(TwoStatePreference$SavedState$1 self) {
    Linkage linked =
      Linkage.cells
            .get(7);
    if (linked == null) {
      try {
        linked =
          Linkage.keep(7,
            Linkage
              .site(TwoStatePreference$SavedState$1.initBootstrapHandle(),
                java.lang.invoke.MethodHandles.lookup(),
                "initializing",
                TwoStatePreference$SavedState$1.initSiteType()),
            null);
      } catch (LinkageError error) {
        linked =
          Linkage.keep(7,
            null, error);
      }
    }
    try {
      return (java.lang.Object)
        (
          (java.lang.invoke.CallSite) linked.get())
            .getTarget()
            .invokeExact(self);
    } catch (java.lang.Throwable thrown) {
      throw Linkage
        .pass(thrown);
    }
  }

  /**
   * Cell 8 holds InvokeDynamicSupport.bootstrapInit, whose three-parameter type differs from the
   * shared bootstrap in cell 1.
   */
  private static java.lang.invoke.MethodHandle initBootstrapHandle() {
    Linkage linked =
      Linkage.cells
            .get(8);
    if (linked == null) {
      try {
        linked =
          Linkage.keep(8,
            java.lang.invoke.MethodHandles
              .lookup()
              .findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", TwoStatePreference$SavedState$1.initBootstrapType()),
            null);
      } catch (java.lang.ReflectiveOperationException error) {
        linked =
          Linkage.keep(8,
            null,
            Linkage
              .failure(error));
      } catch (LinkageError error) {
        linked =
          Linkage.keep(8,
            null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType initBootstrapType() {
    java.lang.Class<?>[] parameters = new java.lang.Class<?>[] {
      java.lang.invoke.MethodHandles.Lookup.class,
      java.lang.String.class,
      java.lang.invoke.MethodType.class};
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
  }

  private static java.lang.invoke.MethodType initSiteType() {
    java.lang.Class<?>[] parameters = new java.lang.Class<?>[] {TwoStatePreference$SavedState$1.class};
    return java.lang.invoke.MethodType.methodType(java.lang.Object.class, parameters);
  }

  // Caches each bootstrapped call site or method handle, or the error from linking it, per cell.
  private static final class Linkage {
    /**
     * Cells 0, 3, 5 and 7 hold the constructor, createFromParcel, newArray and init call sites; 1
     * and 8 hold the two bootstrap handles; 2, 4 and 6 hold the target handles.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
      new java.util.concurrent.atomic.AtomicReferenceArray<
        Linkage>(9);
    /**
     * get returns value only when error is null; a stored error always wins.
     */
    final java.lang.Object value;
    final java.lang.LinkageError error;

    Linkage(java.lang.Object value, java.lang.LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet writes only into an empty cell, so when two threads link at once the first
     * store wins and both return that entry, even if the other thread computed a different result
     * or an error.
     */
    static Linkage keep(
      int cell,
      java.lang.Object value,
      java.lang.LinkageError error) {
      Linkage.cells
        .compareAndSet(cell,
          null,
          new Linkage(value,
            error));
      return Linkage.cells
            .get(cell);
    }

    /**
     * Throws the cached error on every call, so a failed cell is never retried and never yields
     * null.
     */
    java.lang.Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    /**
     * Calls the bootstrap with the given arguments and accepts only a CallSite whose target type
     * equals arguments[2], the expected site type; a mismatch fails here at link time and not at
     * the first invokeExact.
     */
    static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap,
      java.lang.Object... arguments) {
      try {
        java.lang.Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof java.lang.invoke.CallSite)) {
          throw new java.lang.ClassCastException();
        }
        if (
          !(
            (java.lang.invoke.CallSite) made)
              .getTarget()
              .type()
              .equals(arguments[2])) {
          throw new java.lang.invoke.WrongMethodTypeException();
        }
        return made;
      } catch (java.lang.Error error) {
        throw error;
      } catch (java.lang.Throwable thrown) {
        throw new java.lang.BootstrapMethodError(thrown);
      }
    }

    static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap,
      java.lang.Object... arguments) {
      try {
        if (
          bootstrap.type().parameterCount() < 2
            || bootstrap.type()
              .parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
          throw new java.lang.BootstrapMethodError();
        }
        return java.lang.invoke.MethodHandles
          .identity((java.lang.Class<?>) arguments[2])
          .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (java.lang.Error error) {
        throw error;
      } catch (java.lang.Throwable thrown) {
        throw new java.lang.BootstrapMethodError(thrown);
      }
    }

    /**
     * A LinkageError cause is returned as is; otherwise IllegalAccessException maps to
     * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
     * NoSuchFieldError, and anything else to IncompatibleClassChangeError, each keeping the
     * message.
     */
    static java.lang.LinkageError failure(
      java.lang.ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof java.lang.LinkageError) {
        return (java.lang.LinkageError) thrown.getCause();
      }
      java.lang.LinkageError error =
        new java.lang.IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof java.lang.IllegalAccessException) {
        error = new java.lang.IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof java.lang.NoSuchMethodException) {
        error = new java.lang.NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof java.lang.NoSuchFieldException) {
        error = new java.lang.NoSuchFieldError(thrown.getMessage());
      }
      // The new error's cause is the exception's own cause when it has one, else the exception
      // itself.
      error.initCause(
        thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    // Rethrows any throwable unchecked.
    static <T extends java.lang.Throwable> java.lang.RuntimeException pass(
      java.lang.Throwable thrown) throws T {
      // The cast to T is erased, so the throwable leaves as it is; the RuntimeException return
      // type only lets callers write throw Linkage.pass(...).
      throw (T) thrown;
    }
  }
}
