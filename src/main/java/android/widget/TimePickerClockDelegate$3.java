/*
 * Handles focus loss on a time-picker view. When the owning delegate is in keyboard entry mode and
 * its typed time is fully legal, it leaves that mode and reports the radial picker's current hour
 * and minute to the time-changed listener, if one is set. The one-argument constructor and
 * onFocusChange reach their bodies through a CallSite built by Robolectric's InvokeDynamicSupport
 * bootstrap, whose target is the matching private $$robo$$ method. Sites and method handles are
 * resolved on first use and cached in the static Linkage.cells array shared by all instances, and
 * a failed lookup is cached as an error and rethrown on later calls.
 */
package android.widget;

import android.view.View;

import java.lang.invoke.MethodHandles;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Focus listener that leaves keyboard mode once the typed time is complete.
 */
public class TimePickerClockDelegate$3 implements View.OnFocusChangeListener, ShadowedObject {
  /**
   * Owning delegate whose keyboard-mode flag, listener, delegator view and radial picker are read
   * on focus loss; the one-argument constructor assigns it before any linking runs.
   */
  TimePickerClockDelegate delegate;
  private void $$robo$$android_widget_TimePickerClockDelegate_3$__constructor__(TimePickerClockDelegate delegate) {
  }
  /**
   * Focus gain, keyboard mode being off, or a typed time that is not fully legal each leave state
   * untouched. The listener is told only after finishKbMode returns, so it reads the radial
   * picker's hour and minute as they stand once keyboard mode has ended.
   */
  private final void $$robo$$android_widget_TimePickerClockDelegate_3$onFocusChange(View v, boolean hasFocus) {
    if (!hasFocus) {
      if (delegate.mInKbMode && delegate.isTypedTimeFullyLegal()) {
        delegate.finishKbMode();
        // With no listener, keyboard mode is still finished but nobody is notified.
        if (delegate.mOnTimeChangedListener != null) {
          delegate.mOnTimeChangedListener.onTimeChanged(delegate.mDelegator, 
          delegate.mRadialTimePickerView.getCurrentHour(), 
          delegate.mRadialTimePickerView.getCurrentMinute());
        }
      }
    }
  }
  private void __constructor__(TimePickerClockDelegate delegate) {
    $$robo$$android_widget_TimePickerClockDelegate_3$__constructor__(delegate);
  }
  /**
   * The field is set first, then $$robo$init fills __robo_data__, and only then is the constructor
   * call site linked and invoked with this and the delegate.
   */
  TimePickerClockDelegate$3(TimePickerClockDelegate delegate) {
    this.delegate = delegate;
    $$robo$init();
    linkConstructor(this, delegate);
  }

  @Override()
  public void onFocusChange(View v, boolean hasFocus) {
    // Goes through the call site in cell 3; anything its target throws reaches the caller
    // unchanged through Linkage.pass.
    linkOnFocusChange(this, v, hasFocus);
  }

  public TimePickerClockDelegate$3() {
    $$robo$init();
  }

  /** Caches call sites and method handles, each linked once on first use. */
  private static final class Linkage {
    /**
     * Slots are 0 constructor site, 1 bootstrap handle, 2 constructor body handle, 3 onFocusChange
     * site, 4 its body handle, 5 init site and 6 init bootstrap handle; a null slot means not yet
     * linked.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
        new java.util.concurrent.atomic.AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    /**
     * compareAndSet only fills an empty slot, so if two threads link the same slot at once, the
     * first stored Linkage wins and both callers get that one back.
     */
    static Linkage keep(int i, Object value, LinkageError error) {
      cells.compareAndSet(i, null, new Linkage(value, error));
      return cells.get(i);
    }
    /**
     * A cached failure is rethrown on every call, so a slot that failed to link never retries.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }
    /**
     * info holds the bootstrap arguments in order, so info[2] is the expected MethodType, and the
     * result is refused unless it is a CallSite whose target type equals it exactly. Errors pass
     * through as they are, and any other throwable is wrapped in BootstrapMethodError, a
     * LinkageError, so the callers' catch blocks can cache it.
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
     * Maps a reflective lookup exception to the matching LinkageError; for example,
     * NoSuchMethodException becomes NoSuchMethodError, and an unlisted type becomes
     * IncompatibleClassChangeError. A cause that already is a LinkageError is returned as it is.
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
     * The cast to T is erased, so t, checked or not, is thrown unchanged from callers that do not
     * declare it; the return type only lets callers write throw, since this never returns.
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
   * Skips the init call site once __robo_data__ is non-null.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = linkInit(this);
    }
  }
  public transient Object __robo_data__;
  /**
   * On first use, builds the site in cell 0 from the bootstrap handle, the name "__constructor__",
   * constructorType, the body handle and flag 0, and a link failure is cached there too.
   * invokeExact needs the static argument types to equal constructorType exactly.
   */
  private static void linkConstructor(TimePickerClockDelegate$3 self, TimePickerClockDelegate delegate) {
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
          .get()).getTarget().invokeExact(self, delegate);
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
   * Includes the receiver as first parameter: findSpecial on the one-argument body method gives a
   * handle typed (TimePickerClockDelegate$3, TimePickerClockDelegate)void, which must equal this
   * type for site to accept the call site.
   */
  private static java.lang.invoke.MethodType constructorType() {
    return java.lang.invoke.MethodType.methodType(void.class, 
    new Class[]{TimePickerClockDelegate$3.class, 
    TimePickerClockDelegate.class});
  }
  /**
   * findSpecial with this class as the special caller binds to the private body method without
   * virtual dispatch; the handle or the translated failure is cached in cell 2.
   */
  private static java.lang.invoke.MethodHandle constructorHandle() {
    if (Linkage.cells.get(2) == null) {
      java.lang.invoke.MethodHandle found = null;
      try {
        found =
            MethodHandles.lookup()
                .findSpecial(TimePickerClockDelegate$3.class, 
                "$$robo$$android_widget_TimePickerClockDelegate_3$__constructor__", 
                implConstructorType(), TimePickerClockDelegate$3.class);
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
    new Class[]{TimePickerClockDelegate.class});
  }
  /**
   * Same pattern as linkConstructor, on cells 3 and 4; the casts keep the invocation type at
   * (TimePickerClockDelegate$3, View, boolean)void, as invokeExact requires.
   */
  private static void linkOnFocusChange(TimePickerClockDelegate$3 self, android.view.View view, boolean hasFocus) {
    if (Linkage.cells.get(3) == null) {
      try {
        Linkage.keep(3,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "onFocusChange", onFocusChangeType(), onFocusChangeHandle(), 0),
            null);
      } catch (LinkageError e) {
        Linkage.keep(3, null, e);
      }
    }
    try {
      ((java.lang.invoke.CallSite) Linkage.cells.get(3)
          .get()).getTarget().invokeExact(self, (android.view.View) view, (boolean) hasFocus);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }
  private static java.lang.invoke.MethodType onFocusChangeType() {
    return java.lang.invoke.MethodType.methodType(void.class, 
    new Class[]{TimePickerClockDelegate$3.class, 
    android.view.View.class, 
    boolean.class});
  }
  private static java.lang.invoke.MethodHandle onFocusChangeHandle() {
    if (Linkage.cells.get(4) == null) {
      java.lang.invoke.MethodHandle found = null;
      try {
        found =
            MethodHandles.lookup()
                .findSpecial(TimePickerClockDelegate$3.class, 
                "$$robo$$android_widget_TimePickerClockDelegate_3$onFocusChange", 
                implOnFocusChangeType(), TimePickerClockDelegate$3.class);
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
  private static java.lang.invoke.MethodType implOnFocusChangeType() {
    return java.lang.invoke.MethodType.methodType(void.class, 
    new Class[]{android.view.View.class, 
    boolean.class});
  }
  /**
   * Uses the separate bootstrapInit, given only lookup, name and type with no body handle; the
   * site in cell 5 takes the instance and returns the object stored in __robo_data__.
   */
  private static Object linkInit(TimePickerClockDelegate$3 self) {
    if (Linkage.cells.get(5) == null) {
      try {
        Linkage.keep(5,
            Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()),
            null);
      } catch (LinkageError e) {
        Linkage.keep(5, null, e);
      }
    }
    try {
      return (Object) ((java.lang.invoke.CallSite) Linkage.cells.get(5)
          .get()).getTarget().invokeExact(self);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }
  private static java.lang.invoke.MethodHandle initBootstrapHandle() {
    if (Linkage.cells.get(6) == null) {
      java.lang.invoke.MethodHandle found = null;
      try {
        found =
            MethodHandles.lookup()
                .findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType());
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
  private static java.lang.invoke.MethodType initBootstrapType() {
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, 
    new Class[]{java.lang.invoke.MethodHandles.Lookup.class, 
    String.class, 
    java.lang.invoke.MethodType.class});
  }
  private static java.lang.invoke.MethodType initType() {
    return java.lang.invoke.MethodType.methodType(Object.class, 
    new Class[]{TimePickerClockDelegate$3.class});
  }
}
