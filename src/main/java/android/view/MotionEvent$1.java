/*
 * Serves as the Parcelable.Creator for MotionEvent, but every public entry point (constructor,
 * createFromParcel, newArray) goes through a call site linked at runtime instead of calling its
 * private implementation directly. On first use, each link helper gets a bootstrap handle from
 * InvokeDynamicSupport and passes it a lookup, an operation name, the exact method type and,
 * except for init, a handle to the matching private method. It caches the resulting CallSite, or
 * the LinkageError met, in a slot of the static Linkage.cells shared by all instances. Later calls
 * reuse that slot and invoke the call site's current target.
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

@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class MotionEvent$1 implements Parcelable.Creator<MotionEvent>, ShadowedObject {
  /**
   * Empty construction body; constructorHandle passes a handle to it as the constructor call
   * site's bootstrap argument.
   */
  private void $$robo$$android_view_MotionEvent_1$__constructor__() {
  }

  private final MotionEvent $$robo$$android_view_MotionEvent_1$createFromParcel(Parcel in) {
    // Reads and discards one leading int, so createFromParcelBody starts reading at the next value
    // in the parcel.
    in.readInt();
    return MotionEvent.createFromParcelBody(in);
  }

  private final MotionEvent[] $$robo$$android_view_MotionEvent_1$newArray(int size) {
    // Elements start as null; a negative size throws NegativeArraySizeException.
    return new MotionEvent[size];
  }

  /**
   * Per-instance object returned by the "initializing" call site; transient, so Java serialization
   * skips it.
   */
  public transient Object __robo_data__;

  private void __constructor__() {
    $$robo$$android_view_MotionEvent_1$__constructor__();
  }

  /**
   * Init runs before the constructor is linked, so __robo_data__ is already set when the
   * constructor call site's target runs.
   */
  MotionEvent$1() { $$robo$init(); linkConstructor(this); }

  @java.lang.Override
  public MotionEvent createFromParcel(Parcel parcel) {
    return linkCreateFromParcel(this, parcel);
  }

  @java.lang.Override
  public MotionEvent[] newArray(int i) {
    return linkNewArray(this, i);
  }

  protected void $$robo$init() {
    // Only the first call invokes the init call site; later calls keep the stored object.
    if (__robo_data__ == null) {
      __robo_data__ = linkInit(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Slot 0 holds the constructor call site; a LinkageError is cached too, so later calls rethrow
   * it instead of linking again.
   */
  private static void linkConstructor(MotionEvent$1 self) {
    Linkage link = Linkage.cells.get(0);
    if (link == null) {
      try {
        // The five arguments match bootstrapType: lookup, name, type, target handle and a trailing
        // 0.
        link = Linkage.keep(0, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError error) {
        link = Linkage.keep(0, null, error);
      }
    }
    try {
      CallSite callSite = (CallSite) link.get();
      // invokeExact needs the exact type (MotionEvent$1)void, which constructorType supplies and
      // Linkage.link checks against the target.
      callSite.getTarget().invokeExact(self);
    } catch (Throwable throwable) {
      // Any throwable, checked or not, leaves unwrapped; the throw only satisfies the compiler,
      // since pass never returns.
      throw Linkage.pass(throwable);
    }
  }
  private static MethodHandle bootstrapHandle() {
    // Slot 1 caches the bootstrap handle used by the three forwarding call sites.
    Linkage link = Linkage.cells.get(1);
    if (link == null) {
      try {
        link = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // A reflective lookup failure is turned into the matching LinkageError and cached, so
        // every later call fails the same way.
        link = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        link = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) link.get();
  }

  private static MethodType bootstrapType() {
    // Bootstrap shape: (Lookup, String, MethodType, MethodHandle, int) returning CallSite.
    Class<?>[] params = { java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class };
    return MethodType.methodType(CallSite.class, params);
  }

  private static MethodType constructorType() {
    Class<?>[] params = { MotionEvent$1.class };
    return MethodType.methodType(void.class, params);
  }

  private static MethodHandle constructorHandle() {
    Linkage link = Linkage.cells.get(2);
    if (link == null) {
      try {
        // findSpecial with MotionEvent$1 as caller gives non-virtual access to the private method;
        // the receiver becomes the first parameter, giving type (MotionEvent$1)void.
        link = Linkage.keep(2, MethodHandles.lookup().findSpecial(MotionEvent$1.class, "$$robo$$android_view_MotionEvent_1$__constructor__", noArgsVoidType(), MotionEvent$1.class), null);
      } catch (ReflectiveOperationException error) {
        link = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        link = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) link.get();
  }

  private static MethodType noArgsVoidType() {
    Class<?>[] params = { };
    return MethodType.methodType(void.class, params);
  }

  private static MotionEvent linkCreateFromParcel(MotionEvent$1 self, Parcel parcel) {
    // Slot 3 holds the createFromParcel call site, linked from slot 1's bootstrap and slot 4's
    // handle.
    Linkage link = Linkage.cells.get(3);
    if (link == null) {
      try {
        link = Linkage.keep(3, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0), null);
      } catch (LinkageError error) {
        link = Linkage.keep(3, null, error);
      }
    }
    try {
      CallSite callSite = (CallSite) link.get();
      // The cast to MotionEvent is needed because invokeExact matches the call's declared return
      // type exactly.
      return (MotionEvent) callSite.getTarget().invokeExact(self, parcel);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType createFromParcelType() {
    Class<?>[] params = { MotionEvent$1.class, Parcel.class };
    return MethodType.methodType(MotionEvent.class, params);
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage link = Linkage.cells.get(4);
    if (link == null) {
      try {
        // Resulting handle type is (MotionEvent$1, Parcel)MotionEvent, equal to
        // createFromParcelType.
        link = Linkage.keep(4, MethodHandles.lookup().findSpecial(MotionEvent$1.class, "$$robo$$android_view_MotionEvent_1$createFromParcel", parcelToEventType(), MotionEvent$1.class), null);
      } catch (ReflectiveOperationException error) {
        link = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        link = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) link.get();
  }

  private static MethodType parcelToEventType() {
    Class<?>[] params = { Parcel.class };
    return MethodType.methodType(MotionEvent.class, params);
  }

  private static MotionEvent[] linkNewArray(MotionEvent$1 self, int size) {
    // Slot 5 holds the newArray call site, built from slot 6's handle.
    Linkage link = Linkage.cells.get(5);
    if (link == null) {
      try {
        link = Linkage.keep(5, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0), null);
      } catch (LinkageError error) {
        link = Linkage.keep(5, null, error);
      }
    }
    try {
      CallSite callSite = (CallSite) link.get();
      return (MotionEvent[]) callSite.getTarget().invokeExact(self, size);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodType newArrayType() {
    Class<?>[] params = { MotionEvent$1.class, int.class };
    return MethodType.methodType(MotionEvent[].class, params);
  }

  private static MethodHandle newArrayHandle() {
    Linkage link = Linkage.cells.get(6);
    if (link == null) {
      try {
        // Resulting handle type is (MotionEvent$1, int)MotionEvent[], equal to newArrayType.
        link = Linkage.keep(6, MethodHandles.lookup().findSpecial(MotionEvent$1.class, "$$robo$$android_view_MotionEvent_1$newArray", sizeToArrayType(), MotionEvent$1.class), null);
      } catch (ReflectiveOperationException error) {
        link = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        link = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) link.get();
  }

  private static MethodType sizeToArrayType() {
    Class<?>[] params = { int.class };
    return MethodType.methodType(MotionEvent[].class, params);
  }

  private static Object linkInit(MotionEvent$1 self) {
    // Slot 7 holds the init call site; its bootstrap takes only lookup, name and type, with no
    // target handle.
    Linkage link = Linkage.cells.get(7);
    if (link == null) {
      try {
        link = Linkage.keep(7, Linkage.link(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError error) {
        link = Linkage.keep(7, null, error);
      }
    }
    try {
      CallSite callSite = (CallSite) link.get();
      return (Object) callSite.getTarget().invokeExact(self);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage link = Linkage.cells.get(8);
    if (link == null) {
      try {
        // Slot 8 caches bootstrapInit, which takes the three-parameter shape from
        // initBootstrapType.
        link = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        link = Linkage.keep(8, null, Linkage.failure(error));
      } catch (LinkageError error) {
        link = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle) link.get();
  }

  private static MethodType initBootstrapType() {
    Class<?>[] params = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(CallSite.class, params);
  }

  private static MethodType initType() {
    Class<?>[] params = { MotionEvent$1.class };
    return MethodType.methodType(Object.class, params);
  }

  // Caches, per slot, either the resolved call site or handle or the error met while resolving it.
  private static final class Linkage {
    /**
     * Nine slots, indexes 0 to 8, each set at most once and shared by every instance.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int index, Object value, LinkageError error) {
      // compareAndSet stores only into an empty slot; if two threads link slot 3 at once, both get
      // back whichever entry was stored first, and the other value is dropped.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return (Linkage) cells.get(index);
    }

    Object get() {
      if (this.error != null) {
        // The cached error is thrown on every get, not just the first.
        throw this.error;
      }
      return this.value;
    }

    static Object link(MethodHandle bootstrap, Object... parameters) {
      try {
        // parameters[0] is the lookup, [1] the name and [2] the expected MethodType.
        Object value = bootstrap.invokeWithArguments(parameters);
        if (!(value instanceof CallSite)) {
          throw new ClassCastException();
        }
        // A target whose type differs from parameters[2] is rejected; that exception, like the
        // ClassCastException above, is not an Error, so it leaves wrapped in BootstrapMethodError.
        if (!((CallSite) value).getTarget().type().equals(parameters[2])) {
          throw new WrongMethodTypeException();
        }
        return value;
      } catch (Error error) {
        // Errors, including LinkageErrors from the bootstrap itself, pass through unchanged.
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... parameters) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) parameters[2]).invoke(bootstrap.invokeWithArguments(parameters));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static LinkageError failure(ReflectiveOperationException cause) {
      // A cause that is already a LinkageError is returned as is, without wrapping.
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError) cause.getCause();
      }

      // Any reflective failure not matched below becomes an IncompatibleClassChangeError; for
      // example, a NoSuchMethodException with no cause becomes a NoSuchMethodError carrying the
      // same message.
      LinkageError inner = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) {
        inner = new IllegalAccessError(cause.getMessage());
      }
      if (cause instanceof NoSuchMethodException) {
        inner = new NoSuchMethodError(cause.getMessage());
      }
      if (cause instanceof NoSuchFieldException) {
        inner = new NoSuchFieldError(cause.getMessage());
      }

      // The new error's cause is the exception's own cause if present, otherwise the exception
      // itself.
      inner.initCause(cause.getCause() == null ? cause : cause.getCause());
      return inner;
    }

    // Rethrows any throwable unchecked.
    static <T extends Throwable> RuntimeException pass(Throwable target) throws T {
      // The cast to T is unchecked, so any throwable leaves without being declared; the
      // RuntimeException return type lets callers write throw pass(...).
      throw (T) target;
    }
  }
}
