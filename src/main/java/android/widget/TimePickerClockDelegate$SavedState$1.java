/*
 * Creates SavedState objects from a Parcel and allocates SavedState arrays, acting as a
 * Parcelable.Creator for the time-picker delegate's state. The constructor, createFromParcel and
 * newArray each invoke a CallSite from Robolectric's InvokeDynamicSupport bootstrap, and that
 * site's target is the private $$robo$$ method holding the body. Sites and handles are resolved
 * lazily into the static Linkage.cells array shared by every instance. Once a slot is filled, with
 * a success or a failure, later calls reuse it, and a cached failure is thrown again.
 */
package android.widget;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.MethodHandles;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n" + 
"1. Using the real class.\n" + 
"2. If it's a pure data class, adding a Robolectric Builder for it.\n" + 
"3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class TimePickerClockDelegate$SavedState$1 implements Parcelable.Creator<TimePickerClockDelegate.SavedState>, ShadowedObject {
  private void $$robo$$android_widget_TimePickerClockDelegate_SavedState_1$__constructor__() {
  }
  private final TimePickerClockDelegate.SavedState $$robo$$android_widget_TimePickerClockDelegate_SavedState_1$createFromParcel(Parcel parcel) {
    return new TimePickerClockDelegate.SavedState(parcel, null);
  }
  /**
   * A size of 0 yields an empty array, a negative size throws NegativeArraySizeException, and the
   * elements start as null.
   */
  private final TimePickerClockDelegate.SavedState[] $$robo$$android_widget_TimePickerClockDelegate_SavedState_1$newArray(int size) {
    return new TimePickerClockDelegate.SavedState[size];
  }
  private void __constructor__() {
    $$robo$$android_widget_TimePickerClockDelegate_SavedState_1$__constructor__();
  }
  /**
   * Runs $$robo$init before linkConstructor, so __robo_data__ is already set when the constructor
   * call site runs.
   */
  TimePickerClockDelegate$SavedState$1() {
    super();
    $$robo$init();
    linkConstructor(this);
  }

  @Override()
  public TimePickerClockDelegate.SavedState createFromParcel(Parcel parcel) {
    // Returns whatever the target of the createFromParcel call site in cell 3 returns.
    return linkCreateFromParcel(this, parcel);
  }

  @Override()
  public TimePickerClockDelegate.SavedState[] newArray(int i) {
    // Goes through cell 5; a link failure or any throwable from the target reaches the caller
    // unchanged.
    return linkNewArray(this, i);
  }

  /** Caches call sites and method handles, each linked once on first use. */
  private static final class Linkage {
    /**
     * Slots are 0 constructor site, 1 shared bootstrap handle, 2 constructor body handle, 3 and 4
     * the createFromParcel site and body handle, 5 and 6 the same for newArray, 7 init site and 8
     * init bootstrap handle.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
        new java.util.concurrent.atomic.AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    /**
     * Only an empty slot is filled, so concurrent linkers agree on a single Linkage. Whoever
     * stores first wins, and the returned value is that winner, not necessarily the one just
     * built.
     */
    static Linkage keep(int i, Object value, LinkageError error) {
      cells.compareAndSet(i, null, new Linkage(value, error));
      return cells.get(i);
    }
    /**
     * Throws the cached error each time instead of retrying the lookup, so one link failure
     * repeats identically.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }
    /**
     * Expects info as (lookup, name, MethodType, handle, flag) or (lookup, name, MethodType), so
     * info[2] is the type the site must have, and a non-CallSite result or a target of another
     * type is refused. Non-Error throwables become BootstrapMethodError, so callers that catch
     * LinkageError cache them.
     */
    static Object site(java.lang.invoke.MethodHandle bootstrap, Object... info) {
      try {
        Object r = bootstrap.invokeWithArguments(info);
        if (!(r instanceof java.lang.invoke.CallSite)) {
          throw new ClassCastException();
        }
        if (!((java.lang.invoke.CallSite) r).getTarget().type().equals(info[2])) {
          throw new java.lang.invoke.WrongMethodTypeException();
        }
        return r;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... info) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return java.lang.invoke.MethodHandles.identity((Class<?>) info[2]).invoke(bootstrap.invokeWithArguments(info));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }
    /**
     * If the exception already wraps a LinkageError, that is returned. Otherwise
     * IllegalAccessException, NoSuchMethodException and NoSuchFieldException become the like-named
     * Error and any other type becomes IncompatibleClassChangeError. The new error's cause is the
     * exception's cause, or the exception itself when there is none.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        error = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(e.getMessage());
      }
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }
    /**
     * Relies on erasure: the cast to T checks nothing, so even a checked throwable leaves the
     * invokeExact callers without being declared. The RuntimeException return type exists only for
     * the throw expression at each call.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
  public Object $$robo$getData() {
    return __robo_data__;
  }
  /**
   * Runs the init site only while __robo_data__ is null, so a second call after a non-null result
   * does nothing.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = linkInit(this);
    }
  }
  /**
   * Marked transient, so Java serialization skips it.
   */
  public transient Object __robo_data__;
  /**
   * On first use, links cell 0 with the name "__constructor__", constructorType and the body
   * handle; the site target then takes just the instance, matching the static type of the
   * invokeExact call.
   */
  private static void linkConstructor(TimePickerClockDelegate$SavedState$1 self) {
    if (Linkage.cells.get(0) == null) {
      try {
        Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0),
            null);
      } catch (LinkageError e) {
        Linkage.keep(0, null, e);
      }
    }
    try {
      ((java.lang.invoke.CallSite) Linkage.cells.get(0)
          .get()).getTarget().invokeExact(self);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    if (Linkage.cells.get(1) == null) {
      java.lang.invoke.MethodHandle found = null;
      try {
        found =
            MethodHandles.lookup()
                .findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
        Linkage.keep(1, found, null);
      } catch (ReflectiveOperationException e) {
        Linkage.keep(1, found, Linkage.failure(e));
      } catch (LinkageError e) {
        Linkage.keep(1, found, e);
      }
    }
    return (java.lang.invoke.MethodHandle) Linkage.cells.get(1)
        .get();
  }
  private static java.lang.invoke.MethodType bootstrapType() {
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, 
    new Class[]{java.lang.invoke.MethodHandles.Lookup.class, 
    String.class, 
    java.lang.invoke.MethodType.class, 
    java.lang.invoke.MethodHandle.class, 
    int.class});
  }
  /**
   * Holds only the receiver: findSpecial on the no-argument body gives a handle typed
   * (TimePickerClockDelegate$SavedState$1)void, which must equal this type for site to accept the
   * call site.
   */
  private static java.lang.invoke.MethodType constructorType() {
    return java.lang.invoke.MethodType.methodType(void.class, 
    new Class[]{TimePickerClockDelegate$SavedState$1.class});
  }
  /**
   * findSpecial with this class as the special caller reaches the private body directly; cell 2
   * holds the handle or the translated lookup failure.
   */
  private static java.lang.invoke.MethodHandle constructorHandle() {
    if (Linkage.cells.get(2) == null) {
      java.lang.invoke.MethodHandle found = null;
      try {
        found =
            MethodHandles.lookup()
                .findSpecial(TimePickerClockDelegate$SavedState$1.class, 
                "$$robo$$android_widget_TimePickerClockDelegate_SavedState_1$__constructor__", 
                implConstructorType(), TimePickerClockDelegate$SavedState$1.class);
        Linkage.keep(2, found, null);
      } catch (ReflectiveOperationException e) {
        Linkage.keep(2, found, Linkage.failure(e));
      } catch (LinkageError e) {
        Linkage.keep(2, found, e);
      }
    }
    return (java.lang.invoke.MethodHandle) Linkage.cells.get(2)
        .get();
  }
  private static java.lang.invoke.MethodType implConstructorType() {
    return java.lang.invoke.MethodType.methodType(void.class, 
    new Class[]{});
  }
  /**
   * Links cells 3 and 4 on first use; the casts on parcel and on the result keep invokeExact's
   * call type equal to createFromParcelType, (receiver, Parcel)SavedState.
   */
  private static TimePickerClockDelegate.SavedState linkCreateFromParcel(TimePickerClockDelegate$SavedState$1 self, android.os.Parcel parcel) {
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
      return (TimePickerClockDelegate.SavedState) ((java.lang.invoke.CallSite) Linkage.cells.get(3)
          .get()).getTarget()
              .invokeExact(self, (android.os.Parcel) parcel);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }
  private static java.lang.invoke.MethodType createFromParcelType() {
    return java.lang.invoke.MethodType.methodType(TimePickerClockDelegate.SavedState.class, 
    new Class[]{TimePickerClockDelegate$SavedState$1.class, 
    android.os.Parcel.class});
  }
  private static java.lang.invoke.MethodHandle createFromParcelHandle() {
    if (Linkage.cells.get(4) == null) {
      java.lang.invoke.MethodHandle found = null;
      try {
        found =
            MethodHandles.lookup()
                .findSpecial(TimePickerClockDelegate$SavedState$1.class, 
                "$$robo$$android_widget_TimePickerClockDelegate_SavedState_1$createFromParcel", 
                implCreateFromParcelType(), TimePickerClockDelegate$SavedState$1.class);
        Linkage.keep(4, found, null);
      } catch (ReflectiveOperationException e) {
        Linkage.keep(4, found, Linkage.failure(e));
      } catch (LinkageError e) {
        Linkage.keep(4, found, e);
      }
    }
    return (java.lang.invoke.MethodHandle) Linkage.cells.get(4)
        .get();
  }
  private static java.lang.invoke.MethodType implCreateFromParcelType() {
    return java.lang.invoke.MethodType.methodType(TimePickerClockDelegate.SavedState.class, 
    new Class[]{android.os.Parcel.class});
  }
  /**
   * Same scheme, on cells 5 and 6; the (int) cast keeps the primitive int in the call type, as
   * newArrayType requires.
   */
  private static TimePickerClockDelegate.SavedState[] linkNewArray(TimePickerClockDelegate$SavedState$1 self, int size) {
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
      return (TimePickerClockDelegate.SavedState[]) ((java.lang.invoke.CallSite) Linkage.cells.get(5)
          .get()).getTarget()
              .invokeExact(self, (int) size);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }
  private static java.lang.invoke.MethodType newArrayType() {
    return java.lang.invoke.MethodType.methodType(TimePickerClockDelegate.SavedState[].class, 
    new Class[]{TimePickerClockDelegate$SavedState$1.class, 
    int.class});
  }
  /**
   * Body handle for newArray, resolved once into cell 6; it takes the receiver plus an int.
   */
  private static java.lang.invoke.MethodHandle newArrayHandle() {
    if (Linkage.cells.get(6) == null) {
      java.lang.invoke.MethodHandle found = null;
      try {
        found =
            MethodHandles.lookup()
                .findSpecial(TimePickerClockDelegate$SavedState$1.class, 
                "$$robo$$android_widget_TimePickerClockDelegate_SavedState_1$newArray", 
                implNewArrayType(), TimePickerClockDelegate$SavedState$1.class);
        Linkage.keep(6, found, null);
      } catch (ReflectiveOperationException e) {
        Linkage.keep(6, found, Linkage.failure(e));
      } catch (LinkageError e) {
        Linkage.keep(6, found, e);
      }
    }
    return (java.lang.invoke.MethodHandle) Linkage.cells.get(6)
        .get();
  }
  private static java.lang.invoke.MethodType implNewArrayType() {
    return java.lang.invoke.MethodType.methodType(TimePickerClockDelegate.SavedState[].class, 
    new Class[]{int.class});
  }
  /**
   * The init site in cell 7 comes from bootstrapInit, which takes no body handle; its target maps
   * the instance to the Object kept in __robo_data__.
   */
  private static Object linkInit(TimePickerClockDelegate$SavedState$1 self) {
    if (Linkage.cells.get(7) == null) {
      try {
        Linkage.keep(7,
            Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()),
            null);
      } catch (LinkageError e) {
        Linkage.keep(7, null, e);
      }
    }
    try {
      return (Object) ((java.lang.invoke.CallSite) Linkage.cells.get(7)
          .get()).getTarget().invokeExact(self);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }
  /**
   * Looks up InvokeDynamicSupport.bootstrapInit against the three-parameter initBootstrapType and
   * caches it in cell 8.
   */
  private static java.lang.invoke.MethodHandle initBootstrapHandle() {
    if (Linkage.cells.get(8) == null) {
      java.lang.invoke.MethodHandle found = null;
      try {
        found =
            MethodHandles.lookup()
                .findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType());
        Linkage.keep(8, found, null);
      } catch (ReflectiveOperationException e) {
        Linkage.keep(8, found, Linkage.failure(e));
      } catch (LinkageError e) {
        Linkage.keep(8, found, e);
      }
    }
    return (java.lang.invoke.MethodHandle) Linkage.cells.get(8)
        .get();
  }
  private static java.lang.invoke.MethodType initBootstrapType() {
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, 
    new Class[]{java.lang.invoke.MethodHandles.Lookup.class, 
    String.class, 
    java.lang.invoke.MethodType.class});
  }
  /**
   * The init site takes the instance and returns Object, matching the invokeExact call in
   * linkInit.
   */
  private static java.lang.invoke.MethodType initType() {
    return java.lang.invoke.MethodType.methodType(Object.class, 
    new Class[]{TimePickerClockDelegate$SavedState$1.class});
  }
}
