/*
 * Implements a Parcelable.Creator for ExpandableListView.SavedState whose public methods do not
 * run their bodies directly. Each one calls a static helper that links a CallSite once through
 * Robolectric's InvokeDynamicSupport and then invokes the site's target with this instance. The
 * actual bodies are the private $$robo$$ methods, which are handed to the bootstrap as findSpecial
 * handles. Every handle, call site or linkage failure is cached in Linkage$.cells under a fixed
 * index, and the constructor must set __robo_data__ before its own call site runs.
 */
package android.widget;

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

/**
 * Creates {@link ExpandableListView.SavedState} instances from a {@link Parcel}.
 */
@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ExpandableListView$SavedState$1 implements Parcelable.Creator<ExpandableListView.SavedState>,
    ShadowedObject {
  /**
   * Reads a new SavedState from the given Parcel.
   *
   * @param in The Parcel to read the object's data from.
   * @return Returns a new SavedState.
   */
  private final ExpandableListView.SavedState $$robo$$android_widget_ExpandableListView_SavedState_1$createFromParcel(
      final Parcel in) {
    return new ExpandableListView.SavedState(in, null);
  }

  /**
   * Create a new array of SavedState.
   *
   * @param size Size of the array.
   * @return Returns an array of SavedState, with every entry
   *         initialized to null.
   */
  private final ExpandableListView.SavedState[] $$robo$$android_widget_ExpandableListView_SavedState_1$newArray(
      final int size) {
    // A negative size throws NegativeArraySizeException, and a size of 0 yields an empty array.
    return new ExpandableListView.SavedState[size];
  }

  private void $$robo$$android_widget_ExpandableListView_SavedState_1$__constructor__() {
  }

  private void __constructor__() {
    $$robo$$android_widget_ExpandableListView_SavedState_1$__constructor__();
  }

  /**
   * Holds the per-instance value returned by initSite and exposed through $$robo$getData; being
   * transient, it is left out of Java serialization of this object.
   */
  public transient Object __robo_data__;

  /**
   * The order matters: __robo_data__ is already set by the time the constructor call site's target
   * is invoked.
   */
  ExpandableListView$SavedState$1() {
    $$robo$init();
    constructorSite(this);
  }

  @Override
  public ExpandableListView.SavedState createFromParcel(Parcel parcel) {
    // The call goes through a call site instead of the private body, so the target chosen by
    // InvokeDynamicSupport.bootstrap decides what runs; the private createFromParcel handle is
    // only offered to it as the candidate target.
    return createFromParcelSite(this, parcel);
  }

  @Override
  public ExpandableListView.SavedState[] newArray(int size) {
    return newArraySite(this, size);
  }

  protected void $$robo$init() {
    // The null check keeps the first value on repeated calls, so initSite runs only while the
    // field is still null.
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Cell 0 caches the constructor call site: the first caller links it and later callers reuse the
   * entry, including a cached LinkageError, which get() rethrows every time.
   */
  private static void constructorSite(ExpandableListView$SavedState$1 instance) {
    Linkage$ linked;
    linked = Linkage$.cells.get(0);
    if (linked == null) {
      try {
        // The bootstrap arguments are lookup, name, expected type, private target handle and 0,
        // matching the five parameters declared in bootstrapType.
        linked = Linkage$.keep(0, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError e) {
        linked = Linkage$.keep(0, null, e);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable t) {
      // pass rethrows the original Throwable unchanged, whether checked or not, instead of
      // wrapping it.
      throw Linkage$.pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage$ linked;
    linked = Linkage$.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage$.keep(1, null, Linkage$.failure(e));
      } catch (LinkageError e) {
        linked = Linkage$.keep(1, null, e);
      }
    }
    // If the lookup failed, get() throws the cached LinkageError, so a missing bootstrap method
    // fails the same way on every call.
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] typeArray$;
    typeArray$ = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(java.lang.invoke.CallSite.class, typeArray$);
  }

  private static MethodType constructorType() {
    Class<?>[] typeArray$;
    typeArray$ = new Class<?>[] {ExpandableListView$SavedState$1.class};
    return MethodType.methodType(void.class, typeArray$);
  }

  private static MethodHandle constructorHandle() {
    Linkage$ linked;
    linked = Linkage$.cells.get(2);
    if (linked == null) {
      try {
        // With this class as the special caller, findSpecial binds exactly the private body, and
        // the resulting handle takes the receiver as an extra first parameter, giving the type
        // (ExpandableListView$SavedState$1)void.
        linked = Linkage$.keep(2, MethodHandles.lookup().findSpecial(ExpandableListView$SavedState$1.class, "$$robo$$android_widget_ExpandableListView_SavedState_1$__constructor__", voidAnyType_0(), ExpandableListView$SavedState$1.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage$.keep(2, null, Linkage$.failure(e));
      } catch (LinkageError e) {
        linked = Linkage$.keep(2, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType voidAnyType_0() {
    Class<?>[] typeArray$;
    typeArray$ = new Class<?>[] {};
    return MethodType.methodType(void.class, typeArray$);
  }

  private static ExpandableListView.SavedState createFromParcelSite(
      ExpandableListView$SavedState$1 instance, Parcel parcel) {
    Linkage$ linked;
    linked = Linkage$.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage$.keep(3, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0), null);
      } catch (LinkageError e) {
        linked = Linkage$.keep(3, null, e);
      }
    }
    try {
     // invokeExact needs the call's static type to equal the target type exactly. The (instance,
     // parcel) arguments plus the SavedState cast give (ExpandableListView$SavedState$1,
     // Parcel)SavedState, which is the type createFromParcelType supplies and Linkage$.site has
     // already checked.
     return (ExpandableListView.SavedState) ((CallSite) linked.get()).getTarget().invokeExact(instance, parcel);
    } catch (Throwable t) {
      throw Linkage$.<RuntimeException> pass(t);
    }
  }

  private static MethodType createFromParcelType() {
    Class<?>[] typeArray$;
    typeArray$ = new Class<?>[] {ExpandableListView$SavedState$1.class, Parcel.class};
    return MethodType.methodType(ExpandableListView.SavedState.class, typeArray$);
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage$ linked;
    linked = Linkage$.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage$.keep(4, MethodHandles.lookup().findSpecial(ExpandableListView$SavedState$1.class, "$$robo$$android_widget_ExpandableListView_SavedState_1$createFromParcel", parcelReturnsSavedState(), ExpandableListView$SavedState$1.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage$.keep(4, null, Linkage$.failure(e));
      } catch (LinkageError e) {
        linked = Linkage$.keep(4, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType parcelReturnsSavedState() {
    Class<?>[] typeArray$;
    typeArray$ = new Class<?>[] {Parcel.class};
    return MethodType.methodType(ExpandableListView.SavedState.class, typeArray$);
  }

  private static ExpandableListView.SavedState[] newArraySite(
      ExpandableListView$SavedState$1 instance, int size) {
    Linkage$ linked;
    linked = Linkage$.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage$.keep(5, Linkage$.site(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0), null);
      } catch (LinkageError e) {
        linked = Linkage$.keep(5, null, e);
      }
    }
    try {
     // The int stays unboxed and the array cast matches newArrayType, so invokeExact's exact type
     // check passes.
     return (ExpandableListView.SavedState[]) ((CallSite) linked.get()).getTarget().invokeExact(instance, size);
    } catch (Throwable t) {
      throw Linkage$.<RuntimeException> pass(t);
    }
  }

  private static MethodType newArrayType() {
    Class<?>[] typeArray$;
    typeArray$ = new Class<?>[] {ExpandableListView$SavedState$1.class, int.class};
    return MethodType.methodType(ExpandableListView.SavedState[].class, typeArray$);
  }

  private static MethodHandle newArrayHandle() {
    Linkage$ linked;
    linked = Linkage$.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage$.keep(6, MethodHandles.lookup().findSpecial(ExpandableListView$SavedState$1.class, "$$robo$$android_widget_ExpandableListView_SavedState_1$newArray", arrayReturnsInt(), ExpandableListView$SavedState$1.class), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage$.keep(6, null, Linkage$.failure(e));
      } catch (LinkageError e) {
        linked = Linkage$.keep(6, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType arrayReturnsInt() {
    Class<?>[] typeArray$;
    typeArray$ = new Class<?>[] {int.class};
    return MethodType.methodType(ExpandableListView.SavedState[].class, typeArray$);
  }

  private static Object initSite(ExpandableListView$SavedState$1 instance) {
    Linkage$ linked;
    linked = Linkage$.cells.get(7);
    if (linked == null) {
      try {
        // This init site uses bootstrapInit with only lookup, name and type, so unlike the other
        // three sites it passes no private target handle.
        linked = Linkage$.keep(7, Linkage$.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", InitType()), null);
      } catch (LinkageError e) {
        linked = Linkage$.keep(7, null, e);
      }
    }
    try {
     return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable t) {
      throw Linkage$.<RuntimeException> pass(t);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage$ linked;
    linked = Linkage$.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage$.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage$.keep(8, null, Linkage$.failure(e));
      } catch (LinkageError e) {
        linked = Linkage$.keep(8, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?>[] typeArray$;
    typeArray$ = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(java.lang.invoke.CallSite.class, typeArray$);
  }

  private static MethodType InitType() {
    Class<?>[] typeArray$;
    typeArray$ = new Class<?>[] {ExpandableListView$SavedState$1.class};
    return MethodType.methodType(java.lang.Object.class, typeArray$);
  }

  /**
   * Stores one resolved value or one LinkageError per linkage slot; the nine cells cover indices 0
   * to 8 used by the helpers above.
   */
  private static final class Linkage$ {
    static final AtomicReferenceArray<Linkage$> cells;

    final Object value;

    final LinkageError error;

    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static {
      cells = new AtomicReferenceArray<>(9);
    }

    static Linkage$ keep(int i, Object value, LinkageError error) {
      // compareAndSet keeps only the first entry stored in a slot. If two threads link at once,
      // the losing thread's result is dropped and both return the winning entry read back from the
      // cell.
      cells.compareAndSet(i, null, new Linkage$(value, error));
      return cells.get(i);
    }

    /**
     * Rethrowing the stored error makes a failed link fail the same way on each later use instead
     * of retrying.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * returnsCallSite holds the bootstrap arguments, and index 2 is the expected MethodType, so a
     * site whose target type differs is rejected before it is cached.
     */
    static Object site(MethodHandle bootstrapHandle, Object... returnsCallSite) {
      try {
        Object value = bootstrapHandle.invokeWithArguments(returnsCallSite);
        if (!(value instanceof CallSite)) {
          throw new java.lang.ClassCastException();
        }
        if (!((CallSite) value).getTarget().type().equals(returnsCallSite[2])) {
          throw new WrongMethodTypeException();
        }
        return value;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrapHandle, Object... returnsCallSite) {
      try {
        if (bootstrapHandle.type().parameterCount() < 2 || bootstrapHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) returnsCallSite[2]).invoke(bootstrapHandle.invokeWithArguments(returnsCallSite));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Turns a reflective lookup failure into the matching LinkageError so it can be cached like
     * any linkage failure: IllegalAccessException becomes IllegalAccessError,
     * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
     * NoSuchFieldError, and anything else becomes IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException cause) {
      if (cause.getCause() instanceof LinkageError) {
        return (LinkageError) cause.getCause();
      }
      LinkageError boundary = new IncompatibleClassChangeError(cause.getMessage());
      if (cause instanceof IllegalAccessException) {
        boundary = new IllegalAccessError(cause.getMessage());
      }
      if (cause instanceof NoSuchMethodException) {
        boundary = new NoSuchMethodError(cause.getMessage());
      }
      if (cause instanceof NoSuchFieldException) {
        boundary = new NoSuchFieldError(cause.getMessage());
      }
      // The new error's cause is the inner cause when one exists, otherwise the reflective
      // exception itself.
      boundary.initCause(cause.getCause()==null?cause:cause.getCause());
      return boundary;
    }

    /**
     * The unchecked cast to T lets a checked Throwable escape a method that declares no checked
     * exceptions. The RuntimeException return type exists only so callers can write throw pass(t),
     * and the method never returns normally.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
