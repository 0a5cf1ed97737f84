/*
 * Implements Parcelable.Creator for AbsListView.SavedState, with every public call routed through
 * a call site that is linked once and cached, rather than run directly. The constructor first
 * fills __robo_data__ through the "initializing" site and then runs the constructor site.
 * createFromParcel and newArray each use a site of their own. Each site comes from the Robolectric
 * InvokeDynamicSupport bootstrap, given a lookup, a name, a site type and a findSpecial handle to
 * the matching private $$robo$$ body. The site, or the LinkageError from building it, is stored in
 * a shared nine-cell Linkage table, so later calls reuse the site or rethrow the same error.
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

@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class AbsListView$SavedState$1 implements Parcelable.Creator<AbsListView.SavedState>, ShadowedObject {
  /**
   * Per-instance value returned by the "initializing" call site. $$robo$init sets it only while it
   * is null. Being transient, default Java serialization skips it.
   */
  public transient Object __robo_data__;

  // The original bodies below are only reached through the linked call sites.
  private void $$robo$$android_widget_AbsListView_SavedState_1$__constructor__() {
  }

  private  final AbsListView.SavedState $$robo$$android_widget_AbsListView_SavedState_1$createFromParcel(Parcel in) {
    // Builds the state through the SavedState constructor that takes the parcel plus a second
    // argument, passed here as null.
    return new AbsListView.SavedState(in, null);
  }

  private  final AbsListView.SavedState[] $$robo$$android_widget_AbsListView_SavedState_1$newArray(int size) {
    // Returns an array of size null slots; a negative size throws NegativeArraySizeException.
    return new AbsListView.SavedState[size];
  }

  private void __constructor__() {
    $$robo$$android_widget_AbsListView_SavedState_1$__constructor__();
  }AbsListView$SavedState$1() {
    // The order matters: __robo_data__ is already set when the constructor call site runs.
    $$robo$init();
    invokeConstructor(this);
  }@Override
  public AbsListView.SavedState createFromParcel(Parcel in) {
    // Goes through cell 3's call site; which target runs is decided by the bootstrap, not by this
    // method.
    return invokeCreateFromParcel(this, in);
  }@Override
  public AbsListView.SavedState[] newArray(int size) {
    return invokeNewArray(this, size);
  }protected void $$robo$init() {
    // The null guard keeps the first stored value on repeat calls; if the site returns null, the
    // next call runs the site again.
    if (__robo_data__ == null) {
      __robo_data__ = invokeInit(this);
    }
  }public Object $$robo$getData() {
    return __robo_data__;
  }private static void invokeConstructor(AbsListView$SavedState$1 receiver) {
    // Cell 0 caches the constructor call site. Racing threads may each build one, but keep
    // publishes only the first, and both threads use it.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // Bootstrap arguments are the lookup, the name, the site type (receiver) -> void, the
        // handle to the private constructor body, and 0.
        linked = Linkage.keep(0, callSite(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError linkage) {
        // A failed link is cached as well, so every later construction rethrows this same
        // LinkageError without retrying.
        linked = Linkage.keep(0, null, linkage);
      }
    }
    // invokeExact needs the call's static types to equal the site type exactly. Any throwable from
    // the target, checked or not, is rethrown unchanged through pass.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    } catch (Throwable invokeThrowable) {
      throw Linkage.pass(invokeThrowable);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 holds the handle to the static InvokeDynamicSupport.bootstrap, which the constructor,
    // createFromParcel and newArray sites share.
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException reflective) {
        // failure turns the reflective exception into a LinkageError so it can be cached and
        // thrown unchecked.
        linked = Linkage.keep(1, null, failure(reflective));
      } catch (LinkageError linkage) {
        linked = Linkage.keep(1, null, linkage);
      }
    }
    // Throws the cached error if the lookup failed.
    return (MethodHandle) linked.get();
  }

  /**
   * Spreads args as the bootstrap's parameters; args[2] must be the expected MethodType. A result
   * that is not a CallSite, or whose target has another type, is rejected. Errors pass through
   * unchanged. Other throwables, including the ClassCastException and WrongMethodTypeException
   * raised here, are wrapped in BootstrapMethodError, which the callers catch as a LinkageError.
   */
  private static Object callSite(MethodHandle bootstrapper, java.lang.Object... args) {
      try {
          Object result = bootstrapper.invokeWithArguments(args);
          if (!(result instanceof CallSite)) {
              throw new ClassCastException();
          }
          if (!((CallSite) result).getTarget().type().equals(args[2])) {
              throw new WrongMethodTypeException();
          }
          return result;
      } catch (Error t) {
          throw t;
      } catch (Throwable t) {
          throw new BootstrapMethodError(t);
      }
  }

  private static Object constant(MethodHandle bootstrapper, java.lang.Object... args) {
      try {
          if (bootstrapper.type().parameterCount() < 2 ||
                  bootstrapper.type().parameterType(0) != MethodHandles.Lookup.class) {
              throw new BootstrapMethodError();
          }
          MethodHandle conversion = MethodHandles.identity((Class<?>) args[2]);
          Object result = bootstrapper.invokeWithArguments(args);
          return conversion.invoke(result);
      } catch (Error t) {
          throw t;
      } catch (Throwable t) {
          throw new BootstrapMethodError(t);
      }
  }

  /**
   * A LinkageError cause is returned as it is. Otherwise each later check overrides the
   * IncompatibleClassChangeError default; for example, a NoSuchMethodException becomes a
   * NoSuchMethodError with the same message. The cause is set to the exception's own cause, or to
   * the exception itself when it has none.
   */
  private static LinkageError failure(ReflectiveOperationException reflective) {
    if (reflective.getCause() instanceof LinkageError) {
      return (LinkageError) reflective.getCause();
    }
    LinkageError result = new IncompatibleClassChangeError(reflective.getMessage());
    if (reflective instanceof IllegalAccessException) {
      result = new IllegalAccessError(reflective.getMessage());
    }
    if (reflective instanceof NoSuchMethodException) {
      result = new NoSuchMethodError(reflective.getMessage());
    }
    if (reflective instanceof NoSuchFieldException) {
      result = new NoSuchFieldError(reflective.getMessage());
    }
    result.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
    return result;
  }

  // Holds, per cell, the linked value or the linkage error seen first.
  private static final class Linkage {
    /**
     * Cells 0 to 8 hold, in order: the constructor site, the bootstrap handle, the constructor
     * handle, the createFromParcel site and handle, the newArray site and handle, the init site
     * and the init bootstrap handle. Adding a cell means enlarging this array.
     */
    private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(9);
    private final Object value;
    private final LinkageError error;

    private Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // compareAndSet fills only an empty cell, so the first entry wins and a racing thread's
      // entry is dropped; reading the cell back returns the winner.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      // An entry holds either a value or an error, and get throws that error on every call.
      if (error != null) {
        throw error;
      }
      return value;
    }

    // Rethrows any throwable unchecked.
    @SuppressWarnings("unchecked")
    public static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable t) throws T {
      // The cast to the type variable is unchecked, so checked exceptions leave without being
      // declared. Callers write throw pass(t) only so the method visibly ends.
      throw (T) t;
    }}

  private static MethodType bootstrapType() {
    // Must match the static bootstrap method exactly, or findStatic fails.
    Class<?>[] sig = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, sig);
  }

  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // findSpecial, with this class as the caller, binds the private body without virtual
        // dispatch. The handle takes the receiver first, which gives (receiver) -> void.
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(AbsListView$SavedState$1.class, "$$robo$$android_widget_AbsListView_SavedState_1$__constructor__", noArgsVoidType(), AbsListView$SavedState$1.class), null);
      } catch (ReflectiveOperationException reflective) {
        linked = Linkage.keep(2, null, failure(reflective));
      } catch (LinkageError linkage) {
        linked = Linkage.keep(2, null, linkage);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType constructorType() {
    Class<?>[] sig = { AbsListView$SavedState$1.class};
    return MethodType.methodType(void.class, sig);
  }

  private static MethodType noArgsVoidType() {
    Class<?>[] sig = { };
    return MethodType.methodType(void.class, sig);
  }

  private static AbsListView.SavedState invokeCreateFromParcel(AbsListView$SavedState$1 receiver, Parcel in) {
    // Cell 3 is built once from the bootstrap handle and the createFromParcel handle in cell 4.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, callSite(bootstrapHandle(), MethodHandles.lookup(), "createFromParcel", createFromParcelSiteType(), createFromParcelHandle(), 0), null);
      } catch (LinkageError linkage) {
        linked = Linkage.keep(3, null, linkage);
      }
    }
    try {
      // The cast sets the call's return type to exactly SavedState, which invokeExact requires.
      return (AbsListView.SavedState) ((CallSite) linked.get()).getTarget().invokeExact(receiver, in);
    } catch (Throwable invokeThrowable) {
      throw Linkage.pass(invokeThrowable);
    }
  }

  private static MethodHandle createFromParcelHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(AbsListView$SavedState$1.class, "$$robo$$android_widget_AbsListView_SavedState_1$createFromParcel", createFromParcelType(), AbsListView$SavedState$1.class), null);
      } catch (ReflectiveOperationException reflective) {
        linked = Linkage.keep(4, null, failure(reflective));
      } catch (LinkageError linkage) {
        linked = Linkage.keep(4, null, linkage);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType createFromParcelType() {
    Class<?>[] sig = { Parcel.class};
    return MethodType.methodType(AbsListView.SavedState.class, sig);
  }

  private static MethodType createFromParcelSiteType() {
    // The receiver comes first, so this equals the type of the findSpecial handle for the private
    // body.
    Class<?>[] sig = { AbsListView$SavedState$1.class, Parcel.class};
    return MethodType.methodType(AbsListView.SavedState.class, sig);
  }

  private static AbsListView.SavedState[] invokeNewArray(AbsListView$SavedState$1 receiver, int size) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, callSite(bootstrapHandle(), MethodHandles.lookup(), "newArray", newArraySiteType(), newArrayHandle(), 0), null);
      } catch (LinkageError linkage) {
        linked = Linkage.keep(5, null, linkage);
      }
    }
    try {
      // The array cast and the int argument keep the call's descriptor equal to newArraySiteType,
      // as invokeExact demands.
      return (AbsListView.SavedState[]) ((CallSite) linked.get()).getTarget().invokeExact(receiver, size);
    } catch (Throwable invokeThrowable) {
      throw Linkage.pass(invokeThrowable);
    }
  }

  private static MethodHandle newArrayHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(AbsListView$SavedState$1.class, "$$robo$$android_widget_AbsListView_SavedState_1$newArray", newArrayType(), AbsListView$SavedState$1.class), null);
      } catch (ReflectiveOperationException reflective) {
        linked = Linkage.keep(6, null, failure(reflective));
      } catch (LinkageError linkage) {
        linked = Linkage.keep(6, null, linkage);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType newArrayType() {
    Class<?>[] sig = { int.class};
    return MethodType.methodType(AbsListView.SavedState[].class, sig);
  }

  private static MethodType newArraySiteType() {
    Class<?>[] sig = { AbsListView$SavedState$1.class, int.class};
    return MethodType.methodType(AbsListView.SavedState[].class, sig);
  }

  private static java.lang.Object invokeInit(AbsListView$SavedState$1 receiver) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        // The init site passes no target handle: bootstrapInit receives only the lookup, the name
        // "initializing" and the type (receiver) -> Object.
        linked = Linkage.keep(7, callSite(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
      } catch (LinkageError linkage) {
        linked = Linkage.keep(7, null, linkage);
      }
    }
    try {
      return (java.lang.Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    } catch (Throwable invokeThrowable) {
      throw Linkage.pass(invokeThrowable);
    }
  }

  private static MethodHandle bootstrapInitHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException reflective) {
        linked = Linkage.keep(8, null, failure(reflective));
      } catch (LinkageError linkage) {
        linked = Linkage.keep(8, null, linkage);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    // This three-parameter signature matches the three arguments given to the init bootstrap.
    Class<?>[] sig = { MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, sig);
  }

  private static MethodType initSiteType() {
    Class<?>[] sig = { AbsListView$SavedState$1.class};
    return MethodType.methodType(java.lang.Object.class, sig);
  }
}
