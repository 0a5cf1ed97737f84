/*
 * Serves as the parcel creator for input events: createFromParcel reads a type token and hands the
 * rest of the parcel to the key or motion event reader, and newArray allocates a typed array. The
 * public entry points and the constructor do not run their bodies directly. Each goes through a
 * call site built on first use by an InvokeDynamicSupport bootstrap method, with the matching
 * private body as its target. Built sites, method handles and linking errors are stored once per
 * slot in the shared Linkage.cells array, and later calls reuse them.
 */
package android.view;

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

/** Reads input events from a parcel according to their type token. */
@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class InputEvent$1 implements Parcelable.Creator<InputEvent>, ShadowedObject {
  @Override
  public InputEvent createFromParcel(Parcel in) {
    // Routes through the cached createFromParcel call site instead of calling the private body
    // directly; the site's target is whatever the bootstrap method returned for it.
    return linkCreateFromParcel(this, in);
  }

  @Override
  public InputEvent[] newArray(int size) {
    return linkNewArray(this, size);
  }

  private final InputEvent $$robo$$android_view_InputEvent_1$createFromParcel(Parcel in) {
    // The token has to be read first because it consumes the leading int, which leaves the
    // KeyEvent or MotionEvent reader positioned at the body that follows.
    int token = in.readInt();
    if (token == InputEvent.PARCEL_TOKEN_KEY_EVENT) {
      return KeyEvent.createFromParcelBody(in);
    } else if (token == InputEvent.PARCEL_TOKEN_MOTION_EVENT) {
      return MotionEvent.createFromParcelBody(in);
    } else {
      // Any token other than the two known ones fails here instead of returning null, so a caller
      // never receives a partly read event.
      throw new IllegalStateException("Unexpected input event type token in parcel.");
    }
  }

  private final InputEvent[] $$robo$$android_view_InputEvent_1$newArray(int size) {
    // Elements start as null; a negative size makes the array creation throw
    // NegativeArraySizeException.
    return new InputEvent[size];
  }
  private void $$robo$$android_view_InputEvent_1$__constructor__() {
    /* No-Op */
  }

  private void __constructor__() {
    $$robo$$android_view_InputEvent_1$__constructor__();
  }
  /**
   * Holds the object returned by the initializing call site; being transient, it is left out of
   * Java serialization.
   */
  public transient Object __robo_data__;

  InputEvent$1() {
    // Fills __robo_data__ before the constructor body runs through its call site, so the body and
    // anything it calls already see it.
    $$robo$init();
    linkConstructor(this);
  }

  protected void $$robo$init() {
    // The null check makes initialization happen once per instance; a repeated call keeps the
    // existing value.
    if (__robo_data__ == null) {
      __robo_data__ = linkInit(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  private static void linkConstructor(InputEvent$1 self) {
    // Slot 0 caches the constructor call site. If two threads link at once, both may run the
    // bootstrap, but keep stores only the first result and both continue with that one.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(),
                constructorTarget(), 0),
            null);
      } catch (LinkageError e) {
        // A linking failure is stored too, so every later construction rethrows the same error
        // from linked.get() instead of linking again.
        linked = Linkage.keep(0, null, e);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable t) {
      // pass rethrows whatever the target threw, checked or not, without wrapping it.
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Slot 1 holds the handle to InvokeDynamicSupport.bootstrap, which is shared by the
    // constructor, createFromParcel and newArray sites.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        // A reflective lookup failure is turned into the matching LinkageError so it can be cached
        // and rethrown like any other linking error.
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    // The parameter list matches the arguments that follow the handle in each Linkage.site call:
    // lookup, name, site type, target handle and an int.
    Class<?>[] args =
        new Class<?>[] {
          MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class
        };
    return MethodType.methodType(CallSite.class, args);
  }

  private static MethodType constructorType() {
    Class<?>[] args = new Class<?>[] {InputEvent$1.class};
    return MethodType.methodType(void.class, args);
  }

  private static MethodHandle constructorTarget() {
    // Slot 2; findSpecial binds the private no-op body exactly, with no virtual dispatch, using
    // this class as the special caller.
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            MethodHandles.lookup()
                .findSpecial(InputEvent$1.class, "$$robo$$android_view_InputEvent_1$__constructor__", voidType(),
                    InputEvent$1.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType voidType() {
    Class<?>[] args = new Class<?>[] {};
    return MethodType.methodType(void.class, args);
  }

  private static InputEvent linkCreateFromParcel(InputEvent$1 self, Parcel parcel) {
    // Slot 3; the site type is (InputEvent$1, Parcel)InputEvent, so the receiver travels as the
    // first argument.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(),
                createFromParcelTarget(), 0),
            null);
      } catch (LinkageError e) {
        linked = Linkage.keep(3, null, e);
      }
    }
    try {
      // The InputEvent cast and the argument types form the exact type (InputEvent$1,
      // Parcel)InputEvent that invokeExact checks against the target.
      return (InputEvent) ((CallSite) linked.get()).getTarget().invokeExact(self, parcel);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType createFromParcelSiteType() {
    Class<?>[] args = new Class<?>[] {InputEvent$1.class, Parcel.class};
    return MethodType.methodType(InputEvent.class, args);
  }

  private static MethodHandle createFromParcelTarget() {
    // Slot 4 points at the private createFromParcel body; findSpecial prepends the receiver to
    // (Parcel)InputEvent, which yields the site type above.
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            MethodHandles.lookup()
                .findSpecial(InputEvent$1.class, "$$robo$$android_view_InputEvent_1$createFromParcel",
                    createFromParcelType(), InputEvent$1.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType createFromParcelType() {
    Class<?>[] args = new Class<?>[] {Parcel.class};
    return MethodType.methodType(InputEvent.class, args);
  }

  private static InputEvent[] linkNewArray(InputEvent$1 self, int size) {
    // Slot 5 caches the newArray site; the size is passed as a primitive int to match
    // (InputEvent$1, int)InputEvent[].
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayTarget(),
                0),
            null);
      } catch (LinkageError e) {
        linked = Linkage.keep(5, null, e);
      }
    }
    try {
      return (InputEvent[]) ((CallSite) linked.get()).getTarget().invokeExact(self, size);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType newArraySiteType() {
    Class<?>[] args = new Class<?>[] {InputEvent$1.class, int.class};
    return MethodType.methodType(InputEvent[].class, args);
  }

  private static MethodHandle newArrayTarget() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            MethodHandles.lookup()
                .findSpecial(InputEvent$1.class, "$$robo$$android_view_InputEvent_1$newArray", newArrayType(),
                    InputEvent$1.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType newArrayType() {
    Class<?>[] args = new Class<?>[] {int.class};
    return MethodType.methodType(InputEvent[].class, args);
  }

  private static Object linkInit(InputEvent$1 self) {
    // Slot 7 is linked with bootstrapInit, which takes only lookup, name and type, so no target
    // handle or int is passed for this site.
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7,
            Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(7, null, e);
      }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    // Slot 8 is a separate bootstrap handle for the init site, looked up with the three-parameter
    // type below.
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()),
            null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(8, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(8, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] args =
        new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, args);
  }

  private static MethodType initType() {
    Class<?>[] args = new Class<?>[] {InputEvent$1.class};
    return MethodType.methodType(Object.class, args);
  }

  /** Caches each linked call site or method handle, or the error raised while linking it. */
  private static final class Linkage {
    /**
     * Nine slots, one for each index from 0 to 8 used above; an index outside this range would
     * throw IndexOutOfBoundsException on first use.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int kind, Object value, LinkageError error) {
      // compareAndSet fills only an empty slot, so the first stored value or error wins; the
      // returned entry is whatever the slot holds, even when this call lost the race.
      cells.compareAndSet(kind, null, new Linkage(value, error));
      return cells.get(kind);
    }

    Object get() {
      // A cached error is rethrown as the same instance on every call.
      if (error != null) {
        throw error;
      }
      return value;
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object cs = bootstrap.invokeWithArguments(args);
        // args[2] is the site type, since the arguments start with lookup and name; checking it at
        // link time keeps a later invokeExact against that type from failing on a mismatch.
        if (!(cs instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) cs).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return cs;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError failure(ReflectiveOperationException cause) {
      // If the reflective exception already carries a LinkageError, that error is reused.
      // Otherwise a NoSuchMethodException, for example, becomes a NoSuchMethodError with the same
      // message, and anything not matched below stays an IncompatibleClassChangeError.
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError) cause.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) {
        error = new IllegalAccessError(cause.getMessage());
      }
      if (cause instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(cause.getMessage());
      }
      if (cause instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(cause.getMessage());
      }
      // The new error's cause is the inner cause when there is one, else the reflective exception
      // itself.
      error.initCause(cause.getCause() == null ? cause : cause.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      // The cast to T is erased, so the original throwable, checked or not, is thrown as is; the
      // RuntimeException return type only lets callers write throw Linkage.pass(t).
      throw (T) t;
    }
  }
}
