/*
 * Acts as the Parcelable creator for Notification, but sends its constructor and both creator
 * methods through call sites from Robolectric's InvokeDynamicSupport instead of running their
 * bodies directly. Each public entry calls a static helper. On first use, that helper asks a
 * bootstrap for a CallSite, handing it a findSpecial handle on the matching private $$robo$$ body,
 * and caches the site or its LinkageError in a slot of Linkage.cells. Later calls reuse the slot,
 * so linking, and any failure, happens once per slot for the whole class.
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

@DoNotMock(
    value =
        "This class is final. Consider either:\n"
            + "1. Using the real class.\n"
            + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
            + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for"
            + " it")
public class Notification$1 implements Parcelable.Creator<Notification>, ShadowedObject {

  /**
   * Value the init call site returned for this instance; null until $$robo$init stores it, and
   * skipped by Java serialization.
   */
  public transient Object __robo_data__;

  /**
   * Keeps the first non-null init result; if the init site returns null, the next call asks it
   * again.
   */
  protected void $$robo$init() {
    if (this.__robo_data__ == null) {
      this.__robo_data__ = callInit(this);
    }
  }

  public Object $$robo$getData() {
    return this.__robo_data__;
  }

  // Lazily linked call sites and method handles, cached once per slot.
  private static final class Linkage {
    /**
     * Slots 0, 3, 5 and 7 hold call sites and the rest hold method handles; an empty slot means
     * that entry has not been linked yet.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only the first Linkage stored in a slot survives. If two threads link at once, the loser's
     * compareAndSet fails and it reads back the winner's entry, so all callers share one result.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * A slot that failed to link rethrows the same cached error on every use instead of retrying.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Arguments run lookup, name, site type, then extras, so arguments[2] is the MethodType the
     * new site's target must equal exactly. A non-CallSite result, or a target of another type,
     * ends as a BootstrapMethodError through the catch below.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals((MethodType) arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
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
            .invoke((Object) bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    /**
     * A cause that already is a LinkageError is returned unchanged. Otherwise each reflective
     * exception gets its matching error, such as NoSuchMethodException becoming NoSuchMethodError,
     * with IncompatibleClassChangeError for anything unmatched.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
      if (thrown instanceof IllegalAccessException) {
        error = new IllegalAccessError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(thrown.getMessage());
      }
      if (thrown instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(thrown.getMessage());
      }
      error.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
      return error;
    }

    /**
     * Throws its argument unchanged. The unchecked cast to an inferred T lets checked throwables
     * escape without being declared, and the RuntimeException return type lets callers write throw
     * pass(...) so each catch block ends in a throw.
     */
    static <T extends Throwable>
        RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

  private void $$robo$$android_app_Notification_1$__constructor__() {}

  private final Notification
      $$robo$$android_app_Notification_1$createFromParcel(Parcel parcel) {
    return new Notification(parcel);
  }

  /**
   * A negative size throws NegativeArraySizeException; otherwise every element starts null.
   */
  private final Notification[]
      $$robo$$android_app_Notification_1$newArray(int size) {
    return new Notification[size];
  }

  private void __constructor__() {
    $$robo$$android_app_Notification_1$__constructor__();
  }

  /**
   * $$robo$init runs first so __robo_data__ is already set when the constructor call site receives
   * this.
   */
  Notification$1() {
    $$robo$init();
    callConstructor(this);
  }

  @Override
  public Notification createFromParcel(Parcel parcel) {
    return callCreateFromParcel(this, parcel);
  }

  @Override
  public Notification[] newArray(int size) {
    return callNewArray(this, size);
  }

  /**
   * On first use, links slot 0 by handing Linkage.site the shared bootstrap, a lookup on this
   * class, the name __constructor__, the type (Notification$1)void, the empty-body handle and the
   * int 0.
   */
  private static void callConstructor(Notification$1 __robo_this__) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "__constructor__",
                constructorType(),
                constructorHandle(),
                0),
            null);
      } catch (LinkageError error) {
        // Caching the failure makes every later construction rethrow it without running the
        // bootstrap again.
        linked = Linkage.keep(0, null, error);
      }
    }
    // invokeExact needs the exact (Notification$1)void shape that site already checked; whatever
    // the target throws is rethrown unchanged through pass.
    try {
      ((CallSite) linked.get())
          .getTarget()
          .invokeExact(__robo_this__);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Resolved once into slot 1 and shared as the bootstrap for slots 0, 3 and 5.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles
                .lookup()
                .findStatic(
                    InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Must match the bootstrap's declared parameters exactly, ending with the MethodHandle and int
   * passed last to site.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(
        java.lang.invoke.CallSite.class,
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class,
        MethodHandle.class,
        int.class);
  }

  private static MethodType constructorType() {
    return MethodType.methodType(
        void.class,
        Notification$1.class);
  }

  /**
   * findSpecial with this class as caller binds the private body without virtual dispatch and
   * prepends the receiver, giving type (Notification$1)void, the same as constructorType.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            MethodHandles
                .lookup()
                .findSpecial(
                    Notification$1.class, "$$robo$$android_app_Notification_1$__constructor__", constructorImplType(), Notification$1.class),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }

return (MethodHandle) linked.get();
  }

  private static MethodType constructorImplType() {
    return MethodType.methodType(
        void.class);
  }

  /**
   * Same link-once pattern in slot 3, with site type (Notification$1, Parcel)Notification and the
   * body handle from slot 4.
   */
  private static Notification callCreateFromParcel(Notification$1 __robo_this__, Parcel parcel) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "createFromParcel",
                createFromParcelSiteType(),
                createFromParcelHandle(),
                0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      // The cast and argument types must match the site type exactly, or invokeExact throws
      // WrongMethodTypeException.
      return (Notification) ((CallSite) linked.get())
          .getTarget().invokeExact(__robo_this__, parcel);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType createFromParcelSiteType() {
    return MethodType.methodType(
        android.app.Notification.class,
        Notification$1.class,
        Parcel.class);
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            MethodHandles
                .lookup()
                .findSpecial(
                    Notification$1.class, "$$robo$$android_app_Notification_1$createFromParcel", createFromParcelImplType(), Notification$1.class),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }

return (MethodHandle) linked.get();
  }

  private static MethodType createFromParcelImplType() {
    return MethodType.methodType(
        android.app.Notification.class,
        Parcel.class);
  }

  /**
   * Slot 5 follows the same steps; size stays a primitive int because invokeExact rejects boxing
   * against the declared int parameter.
   */
  private static Notification[] callNewArray(Notification$1 __robo_this__, int size) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5,
            Linkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "newArray",
                newArraySiteType(),
                newArrayHandle(),
                0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      return (Notification[]) ((CallSite) linked.get())
          .getTarget().invokeExact(__robo_this__, size);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType newArraySiteType() {
    return MethodType.methodType(
        android.app.Notification[].class,
        Notification$1.class,
        int.class);
  }

  private static MethodHandle newArrayHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            MethodHandles
                .lookup()
                .findSpecial(
                    Notification$1.class, "$$robo$$android_app_Notification_1$newArray", newArrayImplType(), Notification$1.class),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }

return (MethodHandle) linked.get();
  }

  private static MethodType newArrayImplType() {
    return MethodType.methodType(
        android.app.Notification[].class,
        int.class);
  }

  /**
   * Uses the separate bootstrapInit from slot 8 with only lookup, name and type, so arguments[2]
   * is still the type that site checks. The slot 7 target takes the instance and returns the
   * Object stored in __robo_data__.
   */
  private static Object callInit(Notification$1 __robo_this__) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7,
            Linkage.site(
                initBootstrapHandle(),
                MethodHandles.lookup(),
                "initializing",
                initSiteType()),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try {
      return (Object) ((CallSite) linked.get())
          .getTarget().invokeExact(__robo_this__);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Kept apart from slot 1 because bootstrapInit takes the three parameters in initBootstrapType
   * rather than five.
   */
  private static MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8,
            MethodHandles
                .lookup()
                .findStatic(
                    InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(8, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType initBootstrapType() {
    return MethodType.methodType(
        java.lang.invoke.CallSite.class,
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class);
  }

  private static MethodType initSiteType() {
    return MethodType.methodType(
        Object.class,
        Notification$1.class);
  }

}
