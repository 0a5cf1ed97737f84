/*
 * Implements a Parcelable.Creator for ActionMenuPresenter.SavedState whose public methods do not
 * run their bodies directly. Each public entry calls a static helper, which links a CallSite once
 * from a bootstrap method in InvokeDynamicSupport and then invokes that site's target with the
 * receiver and arguments. The private $$robo$$ methods hold the actual bodies and are handed to
 * the bootstrap as method handles. Linked results and linkage errors are cached per slot in the
 * nested Linkage table, which every helper shares. Construction calls $$robo$init before
 * callConstructor, so the per-instance data exists before the constructor body runs.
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
 * Instrumented creator for {@link ActionMenuPresenter.SavedState}; its calls are routed through
 * Robolectric's invokedynamic bootstrap methods.
 */
@DoNotMock("This class is final. Consider either:\n"
+ "1. Using the real class.\n"
+ "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
+ "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ActionMenuPresenter$SavedState$1 implements Parcelable.Creator<ActionMenuPresenter.SavedState>, ShadowedObject  {
  /**
   * Per-instance object returned by the initializing call site; it is transient, so Java
   * serialization leaves it out, and it stays null until $$robo$init fills it.
   */
  @SuppressWarnings("unused")
  public transient Object __robo_data__;
  private void __constructor__() {
    $$robo$$android_widget_ActionMenuPresenter_SavedState_1$__constructor__();
  }

  /**
   * Body of createFromParcel, which builds a new SavedState from the parcel; it is reached through
   * the handle that createFromParcelHandle builds.
   */
  private final ActionMenuPresenter.SavedState $$robo$$android_widget_ActionMenuPresenter_SavedState_1$createFromParcel(Parcel in) {
    return new ActionMenuPresenter.SavedState(in);
  }

  /**
   * Body of newArray: a negative size throws NegativeArraySizeException, and every element starts
   * as null.
   */
  private final ActionMenuPresenter.SavedState[] $$robo$$android_widget_ActionMenuPresenter_SavedState_1$newArray(int size) {
    return new ActionMenuPresenter.SavedState[size];
  }

  /**
   * Empty constructor body; callConstructor links it through constructorHandle, so construction
   * still passes through a call site.
   */
  private void $$robo$$android_widget_ActionMenuPresenter_SavedState_1$__constructor__() {
  }

  /**
   * $$robo$init runs first so that __robo_data__ is already set when the constructor body runs
   * through the linked call site.
   */
  ActionMenuPresenter$SavedState$1() {
    this.$$robo$init();
    callConstructor(this);
  }

  @Override
  public ActionMenuPresenter.SavedState createFromParcel(Parcel parcel) {
    // Goes through the cached call site in slot 3 rather than calling the body directly.
    return callCreateFromParcel(this, parcel);
  }

  @Override
  public ActionMenuPresenter.SavedState[] newArray(int i) {
    return callNewArray(this, i);
  }

  /**
   * The null check means the initializing call site runs once per instance; if it returns null,
   * the next call runs it again.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = callInitializing(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * On first use, links slot 0 by passing the lookup, the name, the (instance)void type, the
   * handle of the private body and 0 to the bootstrap. Any LinkageError is stored in the slot,
   * including a cached one rethrown by bootstrapMethod or constructorHandle. Later calls then fail
   * the same way without retrying.
   */
  private static void callConstructor(ActionMenuPresenter$SavedState$1 instance) {
    String name = "__constructor__";
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), name, constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(0, null, e);
      }
    }

    // invokeExact needs the call's static type to match the target exactly, here
    // (ActionMenuPresenter$SavedState$1)void. Exceptions from the body propagate unwrapped through
    // Linkage.pass.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Resolves the static five-argument bootstrap once and caches it in slot 1. Linkage.failure
   * converts a ReflectiveOperationException, so a missing method is remembered as a
   * NoSuchMethodError.
   */
  private static MethodHandle bootstrapMethod() {
    Class<?> klass = InvokeDynamicSupport.class;
    String name = "bootstrap";
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(klass, name, bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Parameters are the lookup, the call name and the call type, followed by the target handle and
   * an int, in the same order the helpers pass them to Linkage.site.
   */
  private static MethodType bootstrapType() {
    Class<?> returnType = CallSite.class;
    Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class,
    MethodHandle.class, int.class,
    };
    MethodType methodType = MethodType.methodType(returnType, parameterTypes);
    return methodType;
  }

  private static MethodType constructorType() {
    Class<?> returnType = void.class;
    Class<?>[] parameterTypes = {ActionMenuPresenter$SavedState$1.class,};
    MethodType methodType = MethodType.methodType(returnType, parameterTypes);
    return methodType;
  }

  /**
   * findSpecial binds the private body without virtual dispatch and prepends the receiver. This
   * turns ()void into (ActionMenuPresenter$SavedState$1)void, the same shape constructorType gives
   * the call site.
   */
  private static MethodHandle constructorHandle() {
    Class<?> klass = ActionMenuPresenter$SavedState$1.class;
    String name = "$$robo$$android_widget_ActionMenuPresenter_SavedState_1$__constructor__";
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(klass, name, noArgVoidType(), klass), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType noArgVoidType() {
    Class<?> returnType = void.class;
    Class<?>[] parameterTypes = {};
    MethodType methodType = MethodType.methodType(returnType, parameterTypes);
    return methodType;
  }

  /**
   * Uses the same linking scheme as callConstructor, with slots 3 and 4. The cast on the result is
   * part of the exact invocation type (ActionMenuPresenter$SavedState$1, Parcel)SavedState, and
   * removing it breaks the invokeExact match.
   */
  private static ActionMenuPresenter.SavedState callCreateFromParcel(ActionMenuPresenter$SavedState$1 instance, Parcel parcel) {
    String name = "createFromParcel";
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), name, createFromParcelType(), createFromParcelHandle(), 0), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(3, null, e);
      }
    }

    try {
      return (ActionMenuPresenter.SavedState) ((CallSite) linked.get()).getTarget().invokeExact(instance, parcel);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType createFromParcelType() {
    Class<?> returnType = ActionMenuPresenter.SavedState.class;
    Class<?>[] parameterTypes = {ActionMenuPresenter$SavedState$1.class,Parcel.class,};
    MethodType methodType = MethodType.methodType(returnType, parameterTypes);
    return methodType;
  }

  /**
   * Example: parcelType (Parcel)SavedState becomes (ActionMenuPresenter$SavedState$1,
   * Parcel)SavedState once findSpecial adds the receiver, which matches createFromParcelType.
   */
  private static MethodHandle createFromParcelHandle() {
    Class<?> klass = ActionMenuPresenter$SavedState$1.class;
    String name = "$$robo$$android_widget_ActionMenuPresenter_SavedState_1$createFromParcel";
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(klass, name, parcelType(), klass), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType parcelType() {
    Class<?> returnType = ActionMenuPresenter.SavedState.class;
    Class<?>[] parameterTypes = {Parcel.class,};
    MethodType methodType = MethodType.methodType(returnType, parameterTypes);
    return methodType;
  }

  /**
   * Links slot 5 from newArrayCallType and the handle in slot 6, then invokes exactly as
   * (ActionMenuPresenter$SavedState$1, int)SavedState[]. The size must stay a primitive int for
   * the exact match to hold.
   */
  private static ActionMenuPresenter.SavedState[] callNewArray(ActionMenuPresenter$SavedState$1 instance, int size) {
    String name = "newArray";
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapMethod(), MethodHandles.lookup(), name, newArrayCallType(), newArrayHandle(), 0), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(5, null, e);
      }
    }

    try {
      return (ActionMenuPresenter.SavedState[]) ((CallSite) linked.get()).getTarget().invokeExact(instance, size);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType newArrayCallType() {
    Class<?> returnType = ActionMenuPresenter.SavedState[].class;
    Class<?>[] parameterTypes = {ActionMenuPresenter$SavedState$1.class,int.class,};
    MethodType methodType = MethodType.methodType(returnType, parameterTypes);
    return methodType;
  }

  private static MethodHandle newArrayHandle() {
    Class<?> klass = ActionMenuPresenter$SavedState$1.class;
    String name = "$$robo$$android_widget_ActionMenuPresenter_SavedState_1$newArray";
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findSpecial(klass, name, newArrayType(), klass), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType newArrayType() {
    Class<?> returnType = ActionMenuPresenter.SavedState[].class;
    Class<?>[] parameterTypes = {int.class,};
    MethodType methodType = MethodType.methodType(returnType, parameterTypes);
    return methodType;
  }

  /**
   * Unlike the other helpers, this one links through the three-argument bootstrapInit and passes
   * no target handle. The call site receives the instance, and its Object result becomes
   * __robo_data__.
   */
  private static Object callInitializing(ActionMenuPresenter$SavedState$1 instance) {
    String name = "initializing";
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), name, initializingType()), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(7, null, e);
      }
    }

    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  /**
   * Resolved once into slot 8, with failures cached the same way as in bootstrapMethod.
   */
  private static MethodHandle bootstrapInitHandle() {
    Class<?> klass = InvokeDynamicSupport.class;
    String name = "bootstrapInit";
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, MethodHandles.lookup().findStatic(klass, name, bootstrapInitType()), null);
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(8, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linked = Linkage.keep(8, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapInitType() {
    Class<?> returnType = CallSite.class;
    Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class,};
    MethodType methodType = MethodType.methodType(returnType, parameterTypes);
    return methodType;
  }

  private static MethodType initializingType() {
    Class<?> returnType = Object.class;
    Class<?>[] parameterTypes = {ActionMenuPresenter$SavedState$1.class,};
    MethodType methodType = MethodType.methodType(returnType, parameterTypes);
    return methodType;
  }

  /**
   * Each slot is filled lazily with either a value or the LinkageError its link step failed with.
   * The slots are static, so all instances share them, and they are never cleared.
   */
  private static final class Linkage {

    /**
     * Nine slots, indexes 0 to 8, one for each link step in this class.
     */
    static final AtomicReferenceArray<Linkage> cells =
        new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet keeps the first result stored. A thread that loses a race discards its own
     * result and returns the winner's, so every caller sees a single linkage per slot.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * Rethrows the stored error on each call, so a failed link fails the same way every time.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    /**
     * arguments[2] is the expected call type. A result that is not a CallSite, or a target of
     * another type, is wrapped in BootstrapMethodError, which callers cache because it is a
     * LinkageError. Errors thrown by the bootstrap pass through unchanged.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object site = bootstrap.invokeWithArguments(arguments);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return site;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        MethodType type = bootstrap.type();
        if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * Maps a reflective exception to a matching LinkageError. For example, NoSuchMethodException
     * "m" becomes NoSuchMethodError "m" with the exception as its cause, and other kinds become
     * IncompatibleClassChangeError. A cause that is already a LinkageError is returned as is.
     */
    static LinkageError failure(ReflectiveOperationException error) {
      if (error.getCause() instanceof LinkageError) {
        return (LinkageError) error.getCause();
      }
      LinkageError re = new IncompatibleClassChangeError(error.getMessage());
      if (error instanceof IllegalAccessException) {
        re = new IllegalAccessError(error.getMessage());
      }
      if (error instanceof NoSuchMethodException) {
        re = new NoSuchMethodError(error.getMessage());
      }
      if (error instanceof NoSuchFieldException) {
        re = new NoSuchFieldError(error.getMessage());
      }
      re.initCause(error.getCause() == null ? error : error.getCause());
      return re;
    }

    /**
     * Rethrows any Throwable without wrapping it: T is inferred as RuntimeException at each call
     * site, and the erased cast does nothing at run time. The method never returns; its return
     * type only lets callers write throw.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      @SuppressWarnings("unchecked")
      T re = (T) t;
      throw re;
    }
  }

}
