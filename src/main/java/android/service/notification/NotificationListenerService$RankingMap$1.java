/*
 * Acts as the Parcelable.Creator for RankingMap: createFromParcel reads a
 * NotificationRankingUpdate from the parcel and wraps it in a new RankingMap, and newArray
 * allocates an array of the requested size. Both methods, and the constructor, go through call
 * sites that Robolectric's InvokeDynamicSupport bootstrap links on first use; each site's target
 * type is checked, and then the target is called with the receiver and arguments. All instances
 * share nine Linkage cells holding the sites, the private body handles and any linking error, and
 * each cell is filled at most once. The constructor fills the data slot from the initializing site
 * before the constructor site runs.
 */
package android.service.notification;

import android.os.Parcel;

import org.robolectric.internal.bytecode.ShadowedObject;

@com.google.errorprone.annotations.DoNotMock("This class is final. Consider either:\n" +
              "1. Using the real class.\n" +
              "2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
              "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class NotificationListenerService$RankingMap$1 implements android.os.Parcelable.Creator<NotificationListenerService.RankingMap>, ShadowedObject {
  /**
   * The body is empty, so running a construction through the constructor site changes no state.
   */
  private void $$robo$$android_service_notification_NotificationListenerService_RankingMap_1$__constructor__() {
  }

  /**
   * Reads the update with readParcelable, passing null as the loader argument, and hands whatever
   * comes back straight to the RankingMap constructor without any check.
   */
  private final NotificationListenerService.RankingMap $$robo$$android_service_notification_NotificationListenerService_RankingMap_1$createFromParcel(Parcel source) {
    NotificationRankingUpdate rankingUpdate = source.readParcelable(null);
    return new NotificationListenerService.RankingMap(rankingUpdate);
  }

  /**
   * A size of 0 gives an empty array, a negative size throws NegativeArraySizeException, and every
   * element starts as null.
   */
  private final NotificationListenerService.RankingMap[] $$robo$$android_service_notification_NotificationListenerService_RankingMap_1$newArray(int size) {
    return new NotificationListenerService.RankingMap[size];
  }

  private void __constructor__() {
    $$robo$$android_service_notification_NotificationListenerService_RankingMap_1$__constructor__();
  }

  /**
   * Fills the data slot first, then runs the constructor site, so the slot is already set when the
   * routed constructor body is called.
   */
  NotificationListenerService$RankingMap$1() {
    $$robo$init();
    $$robo$$__constructor__site(this);
  }

  /**
   * The parcel named in here travels through the createFromParcel site unchanged and reaches the
   * private body as source.
   */
  @Override public NotificationListenerService.RankingMap createFromParcel(Parcel in) {
    return $$robo$$createFromParcel$site(this, in);
  }

  /**
   * Routed through the newArray site; size reaches the body unchanged, so its range rules apply to
   * this call too.
   */
  @Override public NotificationListenerService.RankingMap[] newArray(int size) {
    return $$robo$$newArray$site(this, size);
  }

  /**
   * Per-instance value produced by the initializing site; being transient, Java serialization
   * leaves it out.
   */
  public transient java.lang.Object __robo_data__;

  /**
   * The null check makes repeated calls harmless, because existing data is kept instead of being
   * asked for again.
   */
  protected void $$robo$init() {
    if (this.__robo_data__ == null) {
      this.__robo_data__ = $$robo$$initializing$(this);
    }
  }

  @Override
  public java.lang.Object $$robo$getData() {
    return this.__robo_data__;
  }

  // Caches each linked call site or method handle, or the error raised while linking it, by slot index.
  private static final class Linkage {
    /**
     * Nine slots: 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3
     * createFromParcel site, 4 its body handle, 5 newArray site, 6 its body handle, 7 initializing
     * site, 8 init bootstrap handle.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(9);
    final java.lang.Object value;
    final java.lang.LinkageError error;
    Linkage(java.lang.Object value, java.lang.LinkageError error) {
      this.value = value;
      this.error = error;
    }
    /**
     * Only the first compareAndSet into an empty slot succeeds. Racing threads then read back that
     * one stored entry, so they share a single site or error, and a failed slot stays failed.
     */
    static Linkage keep(int cell, java.lang.Object value, java.lang.LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }
    /**
     * When linking failed, every later use rethrows the same cached error object.
     */
    java.lang.Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }
    /**
     * The bootstrap receives lookup, name, site type, body handle and 0. arguments[2] is the site
     * type, for example (NotificationListenerService$RankingMap$1, int)RankingMap[] for newArray,
     * and a target of any other type is refused. Errors propagate unchanged, while other
     * throwables are wrapped in BootstrapMethodError.
     */
    static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
      try {
        java.lang.Object made = (java.lang.Object) bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof java.lang.invoke.CallSite)) {
          throw new ClassCastException();
        }
        if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new java.lang.invoke.WrongMethodTypeException();
        }
        return made;
      } catch (java.lang.Error error) {
        throw error;
      } catch (java.lang.Throwable thrown) {
        throw new java.lang.BootstrapMethodError(thrown);
      }
    }
    static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
          throw new java.lang.BootstrapMethodError();
        }
        return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (java.lang.Error error) {
        throw error;
      } catch (java.lang.Throwable thrown) {
        throw new java.lang.BootstrapMethodError(thrown);
      }
    }
    /**
     * Maps a failed lookup to a LinkageError with the same message: IllegalAccessException gives
     * IllegalAccessError, NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException
     * gives NoSuchFieldError, and anything else gives IncompatibleClassChangeError. A LinkageError
     * cause is returned directly; otherwise the cause, or the exception itself when there is none,
     * is attached.
     */
    static java.lang.LinkageError failure(java.lang.ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof java.lang.LinkageError) {
        return (java.lang.LinkageError) thrown.getCause();
      }
      java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof java.lang.IllegalAccessException) {
        error = new java.lang.IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof java.lang.NoSuchMethodException) {
        error = new java.lang.NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof java.lang.NoSuchFieldException) {
        error = new java.lang.NoSuchFieldError(thrown.getMessage());
      }
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }
    /**
     * Throws the given throwable as it is, checked or not; the unchecked inference of T at each
     * call lets it escape the site methods without a throws clause.
     */
    static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

  /**
   * Links slot 7 once from the init bootstrap with the name initializing, then calls its target
   * with self to produce this instance's data.
   */
  private static java.lang.Object $$robo$$initializing$(final NotificationListenerService$RankingMap$1 self) {
    Linkage linked;
    linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, Linkage.site($$robo$$bootstrapInit(), java.lang.invoke.MethodHandles.lookup(), "initializing", $$robo$$initializingType()), null);
      } catch (java.lang.LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try {
      // The exact invocation type is (NotificationListenerService$RankingMap$1)Object, so the cast must stay.
      return (java.lang.Object) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (java.lang.Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Finds the static bootstrapInit in InvokeDynamicSupport with type (Lookup, String,
   * MethodType)CallSite and caches the handle, or the mapped failure, in slot 8.
   */
  private static java.lang.invoke.MethodHandle $$robo$$bootstrapInit() {
    Linkage linked;
    linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit", $$robo$$bootstrapInitType()), null);
      } catch (java.lang.ReflectiveOperationException error) {
        linked = Linkage.keep(8, null, Linkage.failure(error));
      } catch (java.lang.LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType $$robo$$bootstrapInitType() {
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class);
  }

  private static java.lang.invoke.MethodType $$robo$$initializingType() {
    return java.lang.invoke.MethodType.methodType(java.lang.Object.class, NotificationListenerService$RankingMap$1.class);
  }

  /**
   * Finds the five-parameter bootstrap used by the constructor, createFromParcel and newArray
   * sites, and caches it in slot 1 so all three sites share one lookup.
   */
  private static java.lang.invoke.MethodHandle $$robo$$bootstrap() {
    Linkage linked;
    linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap", $$robo$$bootstrapType()), null);
      } catch (java.lang.ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (java.lang.LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType $$robo$$bootstrapType() {
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class);
  }

  private static java.lang.invoke.MethodHandle $$robo$$__constructor__() {
    Linkage linked;
    linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // The handle type ()void becomes (NotificationListenerService$RankingMap$1)void once the receiver is added,
        // matching the constructor site type.
        linked = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(NotificationListenerService$RankingMap$1.class, "$$robo$$android_service_notification_NotificationListenerService_RankingMap_1$__constructor__", $$robo$$__constructor__handleType(), NotificationListenerService$RankingMap$1.class), null);
      } catch (java.lang.ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (java.lang.LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType $$robo$$__constructor__type() {
    return java.lang.invoke.MethodType.methodType(void.class, NotificationListenerService$RankingMap$1.class);
  }

  /**
   * Links slot 0 from the bootstrap using the constructor body handle and 0, then calls the target
   * with the receiver; an error while linking is cached and thrown here on each later
   * construction.
   */
  private static void $$robo$$__constructor__site(NotificationListenerService$RankingMap$1 receiver) {
    Linkage linked;
    linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site($$robo$$bootstrap(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", $$robo$$__constructor__type(), $$robo$$__constructor__(), 0), null);
      } catch (java.lang.LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(receiver);
    } catch (java.lang.Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static java.lang.invoke.MethodType $$robo$$__constructor__handleType() {
    return java.lang.invoke.MethodType.methodType(void.class);
  }

  /**
   * Binds the private createFromParcel body into slot 4 without virtual dispatch, using this class
   * as the special caller.
   */
  private static java.lang.invoke.MethodHandle $$robo$$createFromParcel() {
    Linkage linked;
    linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        // The handle type (Parcel)RankingMap becomes (NotificationListenerService$RankingMap$1, Parcel)RankingMap, as the
        // site check at arguments[2] requires.
        linked = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findSpecial(NotificationListenerService$RankingMap$1.class, "$$robo$$android_service_notification_NotificationListenerService_RankingMap_1$createFromParcel", $$robo$$createFromParcel$handle$type(), NotificationListenerService$RankingMap$1.class), null);
      } catch (java.lang.ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (java.lang.LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType $$robo$$createFromParcel$handle$type() {
    return java.lang.invoke.MethodType.methodType(NotificationListenerService.RankingMap.class, Parcel.class);
  }

  /**
   * Links slot 3 on first call, then calls its target with receiver and in; the cast matches the
   * exact return type that invokeExact requires.
   */
  private static NotificationListenerService.RankingMap $$robo$$createFromParcel$site(NotificationListenerService$RankingMap$1 receiver, Parcel in) {
    Linkage linked;
    linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site($$robo$$bootstrap(), java.lang.invoke.MethodHandles.lookup(), "createFromParcel", $$robo$$createFromParcel$site$type(), $$robo$$createFromParcel(), 0), null);
      } catch (java.lang.LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      return (NotificationListenerService.RankingMap) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(receiver, in);
    } catch (java.lang.Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static java.lang.invoke.MethodType $$robo$$createFromParcel$site$type() {
    return java.lang.invoke.MethodType.methodType(NotificationListenerService.RankingMap.class, NotificationListenerService$RankingMap$1.class, Parcel.class);
  }

  /**
   * Binds the private newArray body into slot 6 in the same way as the createFromParcel body.
   */
  private static java.lang.invoke.MethodHandle $$robo$$newArray() {
    Linkage linked;
    linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        // The handle type (int)RankingMap[] becomes (NotificationListenerService$RankingMap$1, int)RankingMap[] with the
        // receiver, matching the newArray site.
        linked = Linkage.keep(6, java.lang.invoke.MethodHandles.lookup().findSpecial(NotificationListenerService$RankingMap$1.class, "$$robo$$android_service_notification_NotificationListenerService_RankingMap_1$newArray", $$robo$$newArray$handle$type(), NotificationListenerService$RankingMap$1.class), null);
      } catch (java.lang.ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (java.lang.LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType $$robo$$newArray$handle$type() {
    return java.lang.invoke.MethodType.methodType(NotificationListenerService.RankingMap[].class, int.class);
  }

  /**
   * Links slot 5 on first call, then calls its target with receiver and size; exceptions from the
   * body, such as a negative size, reach the caller unchanged through pass.
   */
  private static NotificationListenerService.RankingMap[] $$robo$$newArray$site(NotificationListenerService$RankingMap$1 receiver, int size) {
    Linkage linked;
    linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site($$robo$$bootstrap(), java.lang.invoke.MethodHandles.lookup(), "newArray", $$robo$$newArray$site$type(), $$robo$$newArray(), 0), null);
      } catch (java.lang.LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      return (NotificationListenerService.RankingMap[]) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(receiver, size);
    } catch (java.lang.Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static java.lang.invoke.MethodType $$robo$$newArray$site$type() {
    return java.lang.invoke.MethodType.methodType(NotificationListenerService.RankingMap[].class, NotificationListenerService$RankingMap$1.class, int.class);
  }
}
