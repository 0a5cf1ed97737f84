/*
 * Rebuilds Gesture objects, and arrays of them, for Android's Parcelable mechanism. The
 * constructor, createFromParcel and newArray each run through a call site linked with
 * Robolectric's InvokeDynamicSupport. Each public entry point passes its arguments to a static
 * site method. On first use, that method links a CallSite from a bootstrap handle, a method type
 * and a findSpecial handle to the matching private body, then invokes its target. Linked sites,
 * handles and linking errors are each stored once in the nine-cell Linkage.cells array and reused.
 * $$robo$init runs in the constructor so __robo_data__ is filled on creation.
 */
package android.gesture;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.errorprone.annotations.DoNotMock;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class Gesture$1  implements Parcelable.Creator<Gesture>, ShadowedObject  {

  /**
   * Per-object data returned by the initializing call site; transient, so Java serialization
   * leaves it out, and null until $$robo$init fills it.
   */
  public transient java.lang.Object __robo_data__;
/**
 * Empty body for the constructor call site; the object keeps no state beyond __robo_data__.
 */
private void $$robo$$android_gesture_Gesture_1$__constructor__() {
}

  /**
   * Reads a long ID first and then a byte array holding the serialized gesture, so the parcel must
   * have been written in that order. On IOException the error is logged and null is returned, and
   * the stream is closed in both the success and the failure case.
   */
  private final Gesture $$robo$$android_gesture_Gesture_1$createFromParcel(Parcel parcel) {
        Gesture gesture = null;
        long gestureID = parcel.readLong();
        DataInputStream inStream = new DataInputStream(new ByteArrayInputStream(parcel.createByteArray()));
        try {
            gesture = Gesture.deserialize(inStream);
        } catch (IOException e) {
            Log.e("Gestures", "Error reading Gesture from parcel:", e);
        } finally {
            GestureUtils.closeStream(inStream);
        }
        // The ID is copied only on success, since gesture stays null when deserialize throws.
        if (gesture != null) {
            gesture.mGestureID = gestureID;
        }
        return gesture;
    }

  /**
   * Returns an array of nulls with the given length; a negative size throws
   * NegativeArraySizeException.
   */
  private final Gesture[] $$robo$$android_gesture_Gesture_1$newArray(int size) {
    return new Gesture[size];
  }

  private void __constructor__() {
    $$robo$$android_gesture_Gesture_1$__constructor__();
  }

  Gesture$1() {
      // Data initialization comes first, before the constructor site is linked and run.
      $$robo$init();
      constructorSite(this);
  }

  @Override
    public  Gesture createFromParcel(
              Parcel parcel) {
        // Goes through the call site in cell 3; if linking failed, the cached error is thrown here
        // on every call.
        return createFromParcelSite(this, parcel);
    }

  @Override
    public  Gesture[] newArray(
                int size) {
        // Same routing through cells 5 and 6; size stays a primitive int because invokeExact needs
        // the exact type (Gesture$1, int)Gesture[].
        return newArraySite(this, size);
    }

  /** Fills {@link #__robo_data__} on first call. */
  protected void $$robo$init() {
    // The null check makes initialization run once per object.
    if (this.__robo_data__ == null) {
      this.__robo_data__ = initializingSite(this);
    }
  }

  /** Returns the data set by {@link #$$robo$init}. */
  public java.lang.Object $$robo$getData() {
    return this.__robo_data__;
  }

  /**
   * Links cell 0 on first use, then invokes the target with call type (Gesture$1)void. If threads
   * race, keep stores only the first result, and each thread then reads that cell.
   */
  private static void constructorSite(Gesture$1 thisObject) {
    if (Linkage.cells.get(0) == null) {
      try {
        Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0),
            null);
      } catch (LinkageError e) {
        // The failure is cached, so later constructions rethrow the same error instead of linking
        // again.
        Linkage.keep(0, null, e);
      }
    }
    try {
      ((java.lang.invoke.CallSite) Linkage.cells.get(0).get()).getTarget().invokeExact(thisObject);
    } catch (Throwable t) {
      // pass rethrows t unchanged, checked or not; the throw keyword only satisfies Java's rule
      // that this path must end.
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Resolves InvokeDynamicSupport.bootstrap into cell 1; reflective exceptions are turned into
   * LinkageErrors by failure before they are cached.
   */
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    if (Linkage.cells.get(1) == null) {
      try {
        Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
            null);
      } catch (ReflectiveOperationException e) {
        Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        Linkage.keep(1, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) Linkage.cells.get(1).get();
  }

  private static MethodType bootstrapType() {
    // Matches the five arguments site hands the bootstrap: the Lookup, the name, the MethodType,
    // the target handle and the int 0.
    return MethodType.methodType(java.lang.invoke.CallSite.class, MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class);
  }

  private static MethodType constructorType() {
    // Only the receiver appears, since this constructor takes no arguments.
    return MethodType.methodType(void.class, Gesture$1.class);
  }

  /**
   * findSpecial with Gesture$1 as caller binds the private body directly. Its type void() gains
   * the receiver and becomes (Gesture$1)void, which matches constructorType.
   */
  private static java.lang.invoke.MethodHandle constructorHandle() {
    if (Linkage.cells.get(2) == null) {
      try {
        Linkage.keep(2,
            MethodHandles.lookup()
            .findSpecial(Gesture$1.class, "$$robo$$android_gesture_Gesture_1$__constructor__", superConstructorType(),
                Gesture$1.class),
            null);
      } catch (ReflectiveOperationException e) {
        Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        Linkage.keep(2, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) Linkage.cells.get(2).get();
  }

  private static MethodType superConstructorType() {
    return MethodType.methodType(void.class);
  }

  /**
   * Links cell 3 once and reuses it afterwards. The (Gesture) cast sets the return type
   * invokeExact is called with, and that type must match createFromParcelType exactly.
   */
  private static Gesture createFromParcelSite(Gesture$1 thisObject, Parcel parcel) {
    if (Linkage.cells.get(3) == null) {
      try {
        Linkage.keep(3,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0),
            null);
      } catch (LinkageError e) {
        Linkage.keep(3, null, e);
      }
    }
    try {
      return (Gesture) ((java.lang.invoke.CallSite) Linkage.cells.get(3).get()).getTarget().invokeExact(thisObject, parcel);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static MethodType createFromParcelType() {
    return MethodType.methodType(Gesture.class, Gesture$1.class, Parcel.class);
  }

  /**
   * The private body's type Gesture(Parcel) becomes (Gesture$1, Parcel)Gesture once the receiver
   * is added, the same as createFromParcelType.
   */
  private static java.lang.invoke.MethodHandle createFromParcelHandle() {
    if (Linkage.cells.get(4) == null) {
      try {
        Linkage.keep(4,
            MethodHandles.lookup()
            .findSpecial(Gesture$1.class, "$$robo$$android_gesture_Gesture_1$createFromParcel", superCreateFromParcelType(),
                Gesture$1.class),
            null);
      } catch (ReflectiveOperationException e) {
        Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        Linkage.keep(4, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) Linkage.cells.get(4).get();
  }

  private static MethodType superCreateFromParcelType() {
    return MethodType.methodType(Gesture.class, Parcel.class);
  }

  /**
   * Same scheme as createFromParcelSite, with cell 5 for the site and cell 6 for the handle.
   */
  private static Gesture[] newArraySite(Gesture$1 thisObject, int size) {
    if (Linkage.cells.get(5) == null) {
      try {
        Linkage.keep(5,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0),
            null);
      } catch (LinkageError e) {
        Linkage.keep(5, null, e);
      }
    }
    try {
      return (Gesture[]) ((java.lang.invoke.CallSite) Linkage.cells.get(5).get()).getTarget().invokeExact(thisObject, size);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static MethodType newArrayType() {
    return MethodType.methodType(Gesture[].class, Gesture$1.class, int.class);
  }

  /**
   * The body's type Gesture[](int) gains the receiver and becomes (Gesture$1, int)Gesture[],
   * matching newArrayType.
   */
  private static java.lang.invoke.MethodHandle newArrayHandle() {
    if (Linkage.cells.get(6) == null) {
      try {
        Linkage.keep(6,
            MethodHandles.lookup()
            .findSpecial(Gesture$1.class, "$$robo$$android_gesture_Gesture_1$newArray", superNewArrayType(),
                Gesture$1.class),
            null);
      } catch (ReflectiveOperationException e) {
        Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        Linkage.keep(6, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) Linkage.cells.get(6).get();
  }

  private static MethodType superNewArrayType() {
    return MethodType.methodType(Gesture[].class, int.class);
  }

  /**
   * Links through bootstrapInit with only the lookup, name and type, so no target handle is
   * passed. The (Object) cast keeps the call type at (Gesture$1)Object.
   */
  private static java.lang.Object initializingSite(Gesture$1 thisObject) {
    if (Linkage.cells.get(7) == null) {
      try {
        Linkage.keep(7, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
      } catch (LinkageError e) {
        Linkage.keep(7, null, e);
      }
    }
    try {
      return (java.lang.Object) ((java.lang.invoke.CallSite) Linkage.cells.get(7).get()).getTarget().invokeExact(thisObject);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * Resolves InvokeDynamicSupport.bootstrapInit into cell 8, whose three-parameter type matches
   * the arguments initializingSite passes.
   */
  private static java.lang.invoke.MethodHandle initBootstrapHandle() {
    if (Linkage.cells.get(8) == null) {
      try {
        Linkage.keep(8,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
            null);
      } catch (ReflectiveOperationException e) {
        Linkage.keep(8, null, Linkage.failure(e));
      } catch (LinkageError e) {
        Linkage.keep(8, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) Linkage.cells.get(8).get();
  }

  private static MethodType initBootstrapType() {
    return MethodType.methodType(java.lang.invoke.CallSite.class, MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class);
  }

  private static MethodType initializingType() {
    return MethodType.methodType(java.lang.Object.class, Gesture$1.class);
  }

  /** Caches each linked call site or handle, or the error from linking it, in its own cell. */
  private static final class Linkage {
    /**
     * Nine cells: 0 constructor site, 1 bootstrap handle, 2 constructor handle, 3 and 4
     * createFromParcel site and handle, 5 and 6 newArray site and handle, 7 initializing site, 8
     * init bootstrap handle.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
          new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(9);

    final java.lang.Object value;
    final LinkageError error;

    Linkage(java.lang.Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet fills only an empty cell, so the first value or error stored wins, and racing
     * callers all read that same cell.
     */
    static Linkage keep(int index, java.lang.Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * Throws the cached error on each read, so one failed link makes every later call fail the
     * same way.
     */
    java.lang.Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * In every call here args[2] is the expected MethodType, so a site whose target has another
     * type is rejected. Errors pass through unchanged; other throwables, including the
     * ClassCastException for a non-CallSite result, are wrapped in BootstrapMethodError.
     */
    static java.lang.Object site(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
      try {
        java.lang.Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof java.lang.invoke.CallSite)) {
          throw new ClassCastException();
        }
        if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (java.lang.Error e) {
        throw e;
      } catch (Throwable t) {
        throw new java.lang.BootstrapMethodError(t);
      }
    }

    static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (java.lang.Error e) {
        throw e;
      } catch (Throwable t) {
        throw new java.lang.BootstrapMethodError(t);
      }
    }

    /**
     * A LinkageError cause is returned as is. Otherwise IllegalAccessException,
     * NoSuchMethodException and NoSuchFieldException map to their matching errors, and anything
     * else becomes IncompatibleClassChangeError. The cause is set to the original cause, or to the
     * exception itself when it has none.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError result;
      result = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        result = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(e.getMessage());
      }
      result.initCause(e.getCause() == null ? e : e.getCause());
      return result;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T)t;
    }
  }
}
