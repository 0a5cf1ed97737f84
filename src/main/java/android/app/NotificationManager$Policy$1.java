/*
 * Supplies a Parcelable.Creator for NotificationManager.Policy whose public methods do not run
 * their bodies directly. Each one links a call site on first use, built by Robolectric's
 * InvokeDynamicSupport bootstrap and handed a handle to the matching private $$robo$$ method, then
 * invokes that site's target. Construction first fills __robo_data__ through a separate
 * initializing site, then links and runs the constructor site. Sites, handles and linking errors
 * are cached in the shared static Linkage.cells array, slots 0 to 8, so each is linked once per
 * class and a failure is rethrown on every later call.
 */
package android.app;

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

@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class NotificationManager$Policy$1
    implements
        Parcelable.Creator<NotificationManager.Policy>,
        ShadowedObject
{
  /**
   * Per-instance value returned by the initializing call site; it stays null until $$robo$init
   * runs and is exposed by $$robo$getData.
   */
  public transient java.lang.Object __robo_data__;

  /**
   * Real constructor body, empty here; constructorHandle resolves a handle to it for the slot 0
   * call site.
   */
  private void $$robo$$android_app_NotificationManager_Policy_1$__constructor__() {

  }

  /**
   * The public override does not call this directly; the call site in slot 3 is bootstrapped with
   * a handle to this method.
   */
  private final NotificationManager.Policy $$robo$$android_app_NotificationManager_Policy_1$createFromParcel(Parcel in) {
    return new NotificationManager.Policy(in);
  }

  /**
   * A negative size makes the array creation throw NegativeArraySizeException, and all elements
   * start null.
   */
  private final NotificationManager.Policy[] $$robo$$android_app_NotificationManager_Policy_1$newArray(int size) {
    return new NotificationManager.Policy[size];
  }

  private void __constructor__() {
    this.$$robo$$android_app_NotificationManager_Policy_1$__constructor__();
  }

  /**
   * Order matters: $$robo$init fills __robo_data__ before the constructor call site runs, so that
   * site's target already finds the per-instance data set.
   */
  NotificationManager$Policy$1() {
    $$robo$init();
    linkConstructor(this);
  }

  @Override
  public NotificationManager.Policy createFromParcel(Parcel parcel) {
    // Goes through the call site in slot 3; the site's target decides whether the private body
    // runs.
    return linkCreateFromParcel(this, parcel);
  }

  @Override
  public NotificationManager.Policy[] newArray(int i) {
    // Goes through the call site in slot 5 rather than allocating here.
    return linkNewArray(this, i);
  }

  protected void $$robo$init() {
    // The guard keeps a second call from replacing existing data; the initializing site is called
    // again only while the field is still null, for example after it returned null.
    if (__robo_data__ == null) {
      __robo_data__ = linkInitializing(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Lazily links slot 0, then invokes its target on self. A LinkageError from bootstrapping is
   * cached too, so later constructions rethrow the same error instead of retrying. invokeExact
   * needs the target type to be exactly (NotificationManager$Policy$1)void, which Linkage.site
   * checks against constructorType.
   */
  private static void linkConstructor(NotificationManager$Policy$1 self) {
    Linkage link = Linkage.cells.get(0);
    if (link == null) {
      try {
        link = Linkage.keep(
            0,
            Linkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "__constructor__",
                constructorType(),
                constructorHandle(),
                0),
            null);
      } catch (LinkageError e) {
        link = Linkage.keep(0, null, e);
      }
    }
    try {
      ((CallSite) link.get()).getTarget().invokeExact(self);
    } catch (Throwable e) {
      // Linkage.pass rethrows e unchanged, checked exceptions included; the throw keyword only
      // satisfies Java's flow rules, because pass never returns.
      throw Linkage.pass(e);
    }
  }

  /**
   * Looks up InvokeDynamicSupport.bootstrap once and caches it in slot 1. A
   * ReflectiveOperationException becomes the matching LinkageError via Linkage.failure, and
   * link.get() rethrows that error on this and every later call.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage link = Linkage.cells.get(1);
    if (link == null) {
      try {
        link =
            Linkage.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(
                        InvokeDynamicSupport.class,
                        "bootstrap",
                        bootstrapType()),
                null);
      } catch (ReflectiveOperationException e) {
        link = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        link = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) link.get();
  }

  /**
   * Bootstrap signature (Lookup, String, MethodType, MethodHandle, int) returning CallSite; it
   * must match the argument order each link method passes to Linkage.site.
   */
  private static MethodType bootstrapType() {
    Class<?>[] types = {
      MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class
    };
    return MethodType.methodType(CallSite.class, types);
  }

  /**
   * Call-site type for the constructor: it takes the instance and returns void, and must equal the
   * site target's type checked in Linkage.site.
   */
  private static MethodType constructorType() {
    Class<?>[] types = {NotificationManager$Policy$1.class};
    return MethodType.methodType(void.class, types);
  }

  /**
   * findSpecial with this class as the caller gives a direct handle to the private body. Its type
   * is (NotificationManager$Policy$1)void, with the receiver prepended to constructorImplType.
   */
  private static MethodHandle constructorHandle() {
    Linkage link = Linkage.cells.get(2);
    if (link == null) {
      try {
        link =
            Linkage.keep(
                2,
                MethodHandles.lookup()
                    .findSpecial(
                        NotificationManager$Policy$1.class,
                        "$$robo$$android_app_NotificationManager_Policy_1$__constructor__",
                        constructorImplType(),
                        NotificationManager$Policy$1.class),
                null);
      } catch (ReflectiveOperationException e) {
        link = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        link = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) link.get();
  }

  private static MethodType constructorImplType() {
    // The parameter list is empty because findSpecial adds the receiver itself.
    Class<?>[] types = {};
    return MethodType.methodType(void.class, types);
  }

  /**
   * Same lazy pattern as linkConstructor, on slot 3. The cast on invokeExact's result is required:
   * invokeExact matches the written return type exactly, here NotificationManager.Policy.
   */
  private static NotificationManager.Policy linkCreateFromParcel(NotificationManager$Policy$1 self, Parcel parcel) {
    Linkage link = Linkage.cells.get(3);
    if (link == null) {
      try {
        link =
            Linkage.keep(
                3,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "createFromParcel",
                    createFromParcelType(),
                    createFromParcelHandle(),
                    0),
                null);
      } catch (LinkageError e) {
        link = Linkage.keep(3, null, e);
      }
    }
    try {
      return (NotificationManager.Policy) ((CallSite) link.get()).getTarget().invokeExact(self, parcel);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static MethodType createFromParcelType() {
    // The receiver plus the Parcel, matching the handle from createFromParcelHandle once its
    // receiver is prepended.
    Class<?>[] types = {NotificationManager$Policy$1.class, Parcel.class};
    return MethodType.methodType(NotificationManager.Policy.class, types);
  }

  /**
   * Slot 4 caches the handle to the private createFromParcel body, resolved and error-mapped like
   * constructorHandle.
   */
  private static MethodHandle createFromParcelHandle() {
    Linkage link = Linkage.cells.get(4);
    if (link == null) {
      try {
        link =
            Linkage.keep(
                4,
                MethodHandles.lookup()
                    .findSpecial(
                        NotificationManager$Policy$1.class,
                        "$$robo$$android_app_NotificationManager_Policy_1$createFromParcel",
                        createFromParcelImplType(),
                        NotificationManager$Policy$1.class),
                null);
      } catch (ReflectiveOperationException e) {
        link = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        link = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) link.get();
  }

  private static MethodType createFromParcelImplType() {
    Class<?>[] types = {Parcel.class};
    return MethodType.methodType(NotificationManager.Policy.class, types);
  }

  /**
   * Slot 5. invokeExact(self, size) passes a primitive int, so the site type must keep int rather
   * than Integer, as newArrayType declares.
   */
  private static NotificationManager.Policy[] linkNewArray(NotificationManager$Policy$1 self, int size) {
    Linkage link = Linkage.cells.get(5);
    if (link == null) {
      try {
        link =
            Linkage.keep(
                5,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "newArray",
                    newArrayType(),
                    newArrayHandle(),
                    0),
                null);
      } catch (LinkageError e) {
        link = Linkage.keep(5, null, e);
      }
    }
    try {
      return (NotificationManager.Policy[]) ((CallSite) link.get()).getTarget().invokeExact(self, size);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static MethodType newArrayType() {
    Class<?>[] types = {NotificationManager$Policy$1.class, int.class};
    return MethodType.methodType(NotificationManager.Policy[].class, types);
  }

  /**
   * Slot 6 caches the handle to the private newArray body.
   */
  private static MethodHandle newArrayHandle() {
    Linkage link = Linkage.cells.get(6);
    if (link == null) {
      try {
        link =
            Linkage.keep(
                6,
                MethodHandles.lookup()
                    .findSpecial(
                        NotificationManager$Policy$1.class,
                        "$$robo$$android_app_NotificationManager_Policy_1$newArray",
                        newArrayImplType(),
                        NotificationManager$Policy$1.class),
                null);
      } catch (ReflectiveOperationException e) {
        link = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        link = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) link.get();
  }

  private static MethodType newArrayImplType() {
    Class<?>[] types = {int.class};
    return MethodType.methodType(NotificationManager.Policy[].class, types);
  }

  /**
   * Slot 7 uses the other bootstrap, bootstrapInit, passing only the name and type with no body
   * handle or int. args[2] is still the MethodType, so Linkage.site's check works the same way.
   */
  private static java.lang.Object linkInitializing(NotificationManager$Policy$1 self) {
    Linkage link = Linkage.cells.get(7);
    if (link == null) {
      try {
        link =
            Linkage.keep(
                7,
                Linkage.site(
                        bootstrapInitHandle(),
                        MethodHandles.lookup(),
                        "initializing",
                        initializingType()),
                    null);
      } catch (LinkageError e) {
        link = Linkage.keep(7, null, e);
      }
    }
    try {
      return (java.lang.Object) ((CallSite) link.get()).getTarget().invokeExact(self);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * Slot 8 caches InvokeDynamicSupport.bootstrapInit, looked up and error-mapped like
   * bootstrapHandle.
   */
  private static MethodHandle bootstrapInitHandle() {
    Linkage link = Linkage.cells.get(8);
    if (link == null) {
      try {
        link =
            Linkage.keep(
                8,
                MethodHandles.lookup()
                    .findStatic(
                        InvokeDynamicSupport.class,
                        "bootstrapInit",
                        bootstrapInitType()),
                null);
      } catch (ReflectiveOperationException e) {
        link = Linkage.keep(8, null, Linkage.failure(e));
      } catch (LinkageError e) {
        link = Linkage.keep(8, null, e);
      }
    }
    return (MethodHandle) link.get();
  }

  /**
   * (Lookup, String, MethodType) returning CallSite, matching the three leading arguments given to
   * Linkage.site in linkInitializing.
   */
  private static MethodType bootstrapInitType() {
    Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, types);
  }

  private static MethodType initializingType() {
    // The initializing site takes the instance and returns the object stored in __robo_data__.
    Class<?>[] types = {NotificationManager$Policy$1.class};
    return MethodType.methodType(java.lang.Object.class, types);
  }

  // Caches each lazily linked call site or handle, or the error raised while linking it.
  private static final class Linkage {
    /**
     * Nine slots, 0 to 8, one per cached item; every method above uses its own index, and a shared
     * index would hand back the wrong object.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);

    /**
     * Each keep call in this class passes either a value or an error, with the other left null.
     */
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int slot, Object value, LinkageError error) {
      // compareAndSet stores only into an empty slot. When two threads link at once, the first
      // stored Linkage wins and both return it, and the loser's result is dropped.
      cells.compareAndSet(slot, null, new Linkage(value, error));
      return cells.get(slot);
    }

    Object get() {
      // A cached error is thrown each time, so a failed link is never retried.
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * args are (Lookup, name, MethodType, extras...), so args[2] is the expected site type. A
     * non-CallSite result raises ClassCastException and a type mismatch raises
     * WrongMethodTypeException. Both, like any non-Error throwable, are wrapped in
     * BootstrapMethodError, while Errors pass through unchanged.
     */
    static Object site(MethodHandle m, Object ... args) {
      try {
        Object callSite = m.invokeWithArguments(args);
        if (!(callSite instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return callSite;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static Object constant(MethodHandle m, Object ... args) {
      try {
        if (m.type().parameterCount() < 2
            || m.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles
            .identity((Class<?>) args[2])
            .invoke(m.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * A LinkageError cause is returned as it is. Otherwise IllegalAccessException maps to
     * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
     * NoSuchFieldError, and anything else to IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException x) {
      if (x.getCause() instanceof LinkageError) {
        return (LinkageError) x.getCause();
      }

      LinkageError e = new IncompatibleClassChangeError(x.getMessage());

      if (x instanceof IllegalAccessException) {
        e = new IllegalAccessError(x.getMessage());
      }

      if (x instanceof NoSuchMethodException) {
        e = new NoSuchMethodError(x.getMessage());
      }

      if (x instanceof NoSuchFieldException) {
        e = new NoSuchFieldError(x.getMessage());
      }

      // The new error's cause is x's own cause when it has one, else x itself, so the reflective
      // failure stays in the chain.
      e.initCause(x.getCause() == null ? x : x.getCause());
      return e;
    }

    /**
     * The unchecked cast to an inferred T lets any Throwable, checked ones included, be thrown
     * without being declared or wrapped.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
