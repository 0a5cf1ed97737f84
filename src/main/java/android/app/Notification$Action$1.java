/*
 * Acts as the Parcelable creator for Notification.Action. The constructor, createFromParcel and
 * newArray each invoke a call site from Robolectric's InvokeDynamicSupport, passing it a handle to
 * their private $$robo$$ body, rather than running that body themselves. A static helper per entry
 * point links lazily: it fetches the shared bootstrap handle, builds a findSpecial handle to the
 * body, obtains a type-checked CallSite through Linkage.site and parks the site or its
 * LinkageError in a fixed slot of Linkage.cells. Because a slot never changes once set, every
 * later call on any instance or thread reuses that outcome.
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
public class Notification$Action$1 implements Parcelable.Creator<Notification.Action>, ShadowedObject {

  /**
   * Per-instance result of the init call site, left null until $$robo$init runs; the transient
   * modifier keeps it out of Java serialization.
   */
  public transient Object __robo_data__;

  /**
   * Calls the init site only while the field is null, so a second call does nothing unless the
   * first one stored null.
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
     * Indexes 0 to 8 belong to fixed entries: 0 constructor site, 1 bootstrap, 2 constructor body,
     * 3 and 4 createFromParcel, 5 and 6 newArray, 7 init site, 8 init bootstrap.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet against null means the first stored entry wins. A thread that loses the race
     * discards its own result and returns the winner's, so two threads both linking slot 3 end up
     * invoking the same CallSite.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * Every entry is built with either a value or an error, the other being null; an error is
     * thrown again on each read.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Expects arguments[2] to be the site's MethodType, since every caller passes lookup, name and
     * type first. The call site's target must have exactly that type, so a mismatch surfaces as
     * WrongMethodTypeException wrapped into BootstrapMethodError.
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
        // Keeping Errors unwrapped lets a LinkageError from the bootstrap reach the caller's catch
        // unchanged; any other throwable is wrapped so it becomes a LinkageError the callers can
        // cache.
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
     * Converts a failed reflective lookup into an error that get can rethrow.
     * IllegalAccessException maps to IllegalAccessError, NoSuchFieldException to NoSuchFieldError,
     * NoSuchMethodException to NoSuchMethodError and other cases to IncompatibleClassChangeError,
     * unless the cause is already a LinkageError.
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
      // The cause is set to the underlying cause when present, else to the reflective exception,
      // so the original failure stays in the trace.
      error.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
      return error;
    }

    /**
     * Never returns normally. The cast to T is unchecked, so any throwable, checked or not, is
     * rethrown unchanged, and declaring RuntimeException as the return type allows throw
     * pass(thrown) in callers.
     */
    static <T extends Throwable>
        RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

  private void $$robo$$android_app_Notification_Action_1$__constructor__() {}

  private final Notification.Action
      $$robo$$android_app_Notification_Action_1$createFromParcel(Parcel in) {
    // Reads the Action from the Parcel, passing null as the second constructor argument.
    return new Notification.Action(in, null);
  }

  private final Notification.Action[]
      $$robo$$android_app_Notification_Action_1$newArray(int size) {
    return new Notification.Action[size];
  }

  private void __constructor__() {
    $$robo$$android_app_Notification_Action_1$__constructor__();
  }

  /**
   * The instance data must exist before callConstructor hands this to the constructor call site,
   * hence $$robo$init first.
   */
  Notification$Action$1() {
    $$robo$init();
    callConstructor(this);
  }

  @Override
  public Notification.Action createFromParcel(Parcel parcel) {
    return callCreateFromParcel(this, parcel);
  }

  @Override
  public Notification.Action[] newArray(int i) {
    return callNewArray(this, i);
  }

  /**
   * First use links slot 0: Linkage.site gets the slot 1 bootstrap, this class's lookup, the name
   * __constructor__, the type (Notification$Action$1)void, the slot 2 handle and the int 0,
   * matching the five bootstrap parameters.
   */
  private static void callConstructor(Notification$Action$1 __robo_this__) {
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
        // The error is stored too, so later constructions fail the same way without calling the
        // bootstrap.
        linked = Linkage.keep(0, null, error);
      }
    }
    // The call site type was checked at link time, so invokeExact with just the instance matches;
    // any throwable from the target leaves through pass.
    try {
      ((CallSite) linked.get())
          .getTarget()
          .invokeExact(__robo_this__);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * All three five-argument sites share this handle. A failed lookup is cached here and then again
   * in each site slot that asked for it.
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
        // ReflectiveOperationException is checked, so it is converted to a LinkageError before
        // caching.
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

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
        Notification$Action$1.class);
  }

  /**
   * Passing Notification$Action$1 as the special caller lets findSpecial reach the private body
   * non-virtually; the receiver is prepended, so the handle type is (Notification$Action$1)void.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            MethodHandles
                .lookup()
                .findSpecial(
                    Notification$Action$1.class, "$$robo$$android_app_Notification_Action_1$__constructor__", constructorImplType(), Notification$Action$1.class),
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
   * Slot 3 is linked exactly as slot 0, with name createFromParcel, site type
   * (Notification$Action$1, Parcel)Notification.Action and the slot 4 handle.
   */
  private static Notification.Action callCreateFromParcel(Notification$Action$1 __robo_this__, Parcel parcel) {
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
      // invokeExact compares the cast and argument types to the site type, so both must stay
      // exactly as declared in createFromParcelSiteType.
      return (Notification.Action) ((CallSite) linked.get())
          .getTarget().invokeExact(__robo_this__, parcel);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType createFromParcelSiteType() {
    return MethodType.methodType(
        android.app.Notification.Action.class,
        Notification$Action$1.class,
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
                    Notification$Action$1.class, "$$robo$$android_app_Notification_Action_1$createFromParcel", createFromParcelImplType(), Notification$Action$1.class),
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
        android.app.Notification.Action.class,
        Parcel.class);
  }

  /**
   * Slot 5 follows the same steps; for newArray(4) the target gets (this, 4) with 4 as a primitive
   * int, matching newArraySiteType exactly.
   */
  private static Notification.Action[] callNewArray(Notification$Action$1 __robo_this__, int size) {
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
      return (Notification.Action[]) ((CallSite) linked.get())
          .getTarget().invokeExact(__robo_this__, size);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType newArraySiteType() {
    return MethodType.methodType(
        android.app.Notification.Action[].class,
        Notification$Action$1.class,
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
                    Notification$Action$1.class, "$$robo$$android_app_Notification_Action_1$newArray", newArrayImplType(), Notification$Action$1.class),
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
        android.app.Notification.Action[].class,
        int.class);
  }

  /**
   * Links slot 7 with the three-argument bootstrapInit from slot 8 and no body handle. The site
   * takes the instance and returns an Object, which $$robo$init stores as __robo_data__.
   */
  private static Object callInit(Notification$Action$1 __robo_this__) {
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
   * Kept in its own slot because bootstrapInit's signature, initBootstrapType, has no MethodHandle
   * or int parameter.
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
        Notification$Action$1.class);
  }

}
