/*
 * Parcelable.Creator for ProgressBar.SavedState: createFromParcel builds a new SavedState from the
 * parcel, and newArray allocates an empty SavedState array. The public constructor,
 * createFromParcel and newArray do not run their bodies directly. Each is routed through a
 * CallSite from InvokeDynamicSupport.bootstrap, which receives a special handle to the matching
 * private $$robo$$ body. The nested Linkage class caches each call site, handle or linking error
 * in one of nine array cells, so the first stored result, or failure, is reused on every later
 * call. The constructor runs $$robo$init before its own call site, so the per-instance data object
 * exists before any dispatch.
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
 * Error Prone's DoNotMock check reports attempts to mock this type, showing the given message with
 * its three alternatives.
 */
@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class ProgressBar$SavedState$1 implements Parcelable.Creator<ProgressBar.SavedState>, ShadowedObject {

  private void $$robo$$android_widget_ProgressBar_SavedState_1$__constructor__() {

  }

  /**
   * Reached only through the handle from createFromParcelHandle; it builds a new SavedState on
   * every call, passing null as the second constructor argument.
   */
  private final android.widget.ProgressBar.SavedState $$robo$$android_widget_ProgressBar_SavedState_1$createFromParcel(Parcel in) {
    return new ProgressBar.SavedState(in, null);
  }

  /**
   * For size 3 it returns an array of three null slots. A negative size makes the array creation
   * throw NegativeArraySizeException.
   */
  private final android.widget.ProgressBar.SavedState[] $$robo$$android_widget_ProgressBar_SavedState_1$newArray(int size) {
    return new ProgressBar.SavedState[size];
  }

  // GENERATED WRAPPER CODE

  public transient Object __robo_data__;

  private void __constructor__() {
    $$robo$$android_widget_ProgressBar_SavedState_1$__constructor__();
  }

  /**
   * Initializes __robo_data__ first, then runs the constructor call site; the constructor takes no
   * state of its own.
   */
  ProgressBar$SavedState$1() {
    $$robo$init();
    callConstructor(this);
  }

  @Override
  public android.widget.ProgressBar.SavedState createFromParcel(Parcel in) {
    // Dispatch goes through the cached call site for cell 3, so the bootstrapped target decides
    // how the parcel is read.
    return callCreateFromParcel(this, in);
  }

  @Override
  public android.widget.ProgressBar.SavedState[] newArray(int size) {
    // Dispatch goes through the cached call site for cell 5; the int size is passed unchanged.
    return callNewArray(this, size);
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Calls callInitializing only while __robo_data__ is null, so calling it again after a non-null
   * result has no effect.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = callInitializing(this);
    }
  }

  /**
   * Cell indices run from 0 to 8 over Linkage.cells, whose length of 9 must cover the highest
   * index. Adding a cell requires growing that array.
   */
  private static final int CELL_CONSTRUCTOR_CALL_SITE = 0;
  /**
   * First use bootstraps the call site with the name "__constructor__", constructorType, the
   * private body handle and 0, and caches it or the LinkageError in cell 0. invokeExact passes
   * only the receiver, matching the one-parameter type.
   */
  private static void callConstructor(ProgressBar$SavedState$1 instance) {
    Linkage handle = Linkage.cells.get(CELL_CONSTRUCTOR_CALL_SITE);
    if (handle == null) {
      try {
        handle = Linkage.keep(CELL_CONSTRUCTOR_CALL_SITE, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
            "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError e) {
        // Once a LinkageError is stored, each later construction rethrows that same error instead
        // of linking again.
        handle = Linkage.keep(CELL_CONSTRUCTOR_CALL_SITE, null, e);
      }
    }
    try {
      ((CallSite) handle.get()).getTarget().invokeExact(instance);
    } catch (Throwable e) {
      // Any Throwable from the target is rethrown as it is, without wrapping.
      throw Linkage.pass(e);
    }
  }

  private static final int CELL_CALL_CONSTRUCTOR_BOOTSTRAP_HANDLE = 1;
  /**
   * Looks up the static InvokeDynamicSupport.bootstrap once and keeps it in cell 1. All three
   * dispatch helpers in this class share this one cached handle.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage handle = Linkage.cells.get(CELL_CALL_CONSTRUCTOR_BOOTSTRAP_HANDLE);
    if (handle == null) {
      try {
        handle = Linkage.keep(CELL_CALL_CONSTRUCTOR_BOOTSTRAP_HANDLE, MethodHandles.lookup().findStatic(
            InvokeDynamicSupport.class,
            "bootstrap",
            bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        LinkageError failure = Linkage.failure(e);
        handle = Linkage.keep(CELL_CALL_CONSTRUCTOR_BOOTSTRAP_HANDLE, null, failure);
      } catch (LinkageError e) {
        handle = Linkage.keep(CELL_CALL_CONSTRUCTOR_BOOTSTRAP_HANDLE, null, e);
      }
    }
    return (MethodHandle) handle.get();
  }
  /**
   * The five parameter types line up with the arguments given to Linkage.site: lookup, name,
   * expected type, implementation handle and int.
   */
  private static MethodType bootstrapType() {
    return MethodType.methodType(CallSite.class,
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class,
        MethodHandle.class,
        int.class);
  }

  /**
   * The only parameter is the receiver; the private body takes no arguments, so
   * specialConstructorType is empty.
   */
  private static MethodType constructorType() {
    final java.lang.Class<?>[] parameterTypes = {
      ProgressBar$SavedState$1.class,
    };
    return MethodType.methodType(java.lang.Void.TYPE, parameterTypes);
  }

  private static final int CELL_CONSTRUCTOR_HANDLE = 2;
  /**
   * findSpecial with this class as the caller binds the private no-argument body; the receiver
   * becomes the handle's first parameter.
   */
  private static MethodHandle constructorHandle() {
    Linkage handle = Linkage.cells.get(CELL_CONSTRUCTOR_HANDLE);
    if (handle == null) {
      try {
        handle = Linkage.keep(CELL_CONSTRUCTOR_HANDLE, MethodHandles.lookup().findSpecial(
            ProgressBar$SavedState$1.class, "$$robo$$android_widget_ProgressBar_SavedState_1$__constructor__",
            specialConstructorType(), ProgressBar$SavedState$1.class), null);
      } catch (ReflectiveOperationException e) {
        LinkageError failure = Linkage.failure(e);
        handle = Linkage.keep(CELL_CONSTRUCTOR_HANDLE, null, failure);
      } catch (LinkageError e) {
        handle = Linkage.keep(CELL_CONSTRUCTOR_HANDLE, null, e);
      }
    }
    return (MethodHandle) handle.get();
  }

  private static MethodType specialConstructorType() {
    final java.lang.Class<?>[] parameterTypes = {
    };
    return MethodType.methodType(java.lang.Void.TYPE, parameterTypes);
  }

  private static final int CELL_CREATE_FROM_PARCEL_CALL_SITE = 3;
  /**
   * Links in cell 3 on first use. The cast on the invokeExact result is required, because
   * invokeExact matches the call's return type exactly and must see SavedState to agree with
   * createFromParcelType.
   */
  private static android.widget.ProgressBar.SavedState callCreateFromParcel(ProgressBar$SavedState$1 instance,
      android.os.Parcel in) {
    Linkage handle = Linkage.cells.get(CELL_CREATE_FROM_PARCEL_CALL_SITE);
    if (handle == null) {
      try {
        handle = Linkage.keep(CELL_CREATE_FROM_PARCEL_CALL_SITE, Linkage.site(bootstrapHandle(),
            MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0), null);
      } catch (LinkageError e) {
        handle = Linkage.keep(CELL_CREATE_FROM_PARCEL_CALL_SITE, null, e);
      }
    }
    try {
      return (android.widget.ProgressBar.SavedState) ((CallSite) handle.get()).getTarget().invokeExact(instance, in);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * The site's target must take (ProgressBar$SavedState$1, Parcel) and return SavedState, or
   * Linkage.site throws WrongMethodTypeException.
   */
  private static MethodType createFromParcelType() {
    final java.lang.Class<?>[] parameterTypes = {
      ProgressBar$SavedState$1.class,
      Parcel.class,
    };
    return MethodType.methodType(android.widget.ProgressBar.SavedState.class, parameterTypes);
  }

  private static final int CELL_CREATE_FROM_PARCEL_HANDLE = 4;
  /**
   * Cell 4 holds the special handle to the private createFromParcel body; a failed lookup is
   * converted by failure and cached instead.
   */
  private static MethodHandle createFromParcelHandle() {
    Linkage handle = Linkage.cells.get(CELL_CREATE_FROM_PARCEL_HANDLE);
    if (handle == null) {
      try {
        handle = Linkage.keep(CELL_CREATE_FROM_PARCEL_HANDLE, MethodHandles.lookup().findSpecial(
            ProgressBar$SavedState$1.class, "$$robo$$android_widget_ProgressBar_SavedState_1$createFromParcel",
            specialCreateFromParcelType(), ProgressBar$SavedState$1.class), null);
      } catch (ReflectiveOperationException e) {
        LinkageError failure = Linkage.failure(e);
        handle = Linkage.keep(CELL_CREATE_FROM_PARCEL_HANDLE, null, failure);
      } catch (LinkageError e) {
        handle = Linkage.keep(CELL_CREATE_FROM_PARCEL_HANDLE, null, e);
      }
    }
    return (MethodHandle) handle.get();
  }

  private static MethodType specialCreateFromParcelType() {
    final java.lang.Class<?>[] parameterTypes = {
      Parcel.class,
    };
    return MethodType.methodType(android.widget.ProgressBar.SavedState.class, parameterTypes);
  }

  private static final int CELL_NEW_ARRAY_CALL_SITE = 5;
  /**
   * Same scheme, using cell 5 and newArrayType. The cast to SavedState[] keeps the invokeExact
   * call's return type identical to the target's.
   */
  private static android.widget.ProgressBar.SavedState[] callNewArray(ProgressBar$SavedState$1 instance,
      int size) {
    Linkage handle = Linkage.cells.get(CELL_NEW_ARRAY_CALL_SITE);
    if (handle == null) {
      try {
        handle = Linkage.keep(CELL_NEW_ARRAY_CALL_SITE, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
            "newArray", newArrayType(), newArrayHandle(), 0), null);
      } catch (LinkageError e) {
        handle = Linkage.keep(CELL_NEW_ARRAY_CALL_SITE, null, e);
      }
    }
    try {
      return (android.widget.ProgressBar.SavedState[]) ((CallSite) handle.get()).getTarget().invokeExact(instance, size);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  /**
   * The receiver and the int size map to a SavedState array return, the type the bootstrapped
   * target must match exactly.
   */
  private static MethodType newArrayType() {
    final java.lang.Class<?>[] parameterTypes = {
      ProgressBar$SavedState$1.class,
      int.class,
    };
    return MethodType.methodType(android.widget.ProgressBar.SavedState[].class, parameterTypes);
  }

  private static final int CELL_NEW_ARRAY_HANDLE = 6;
  /**
   * Cell 6 caches the special handle to the private newArray body, or the LinkageError from
   * resolving it.
   */
  private static MethodHandle newArrayHandle() {
    Linkage handle = Linkage.cells.get(CELL_NEW_ARRAY_HANDLE);
    if (handle == null) {
      try {
        handle = Linkage.keep(CELL_NEW_ARRAY_HANDLE, MethodHandles.lookup().findSpecial(
            ProgressBar$SavedState$1.class, "$$robo$$android_widget_ProgressBar_SavedState_1$newArray",
            specialNewArrayType(), ProgressBar$SavedState$1.class), null);
      } catch (ReflectiveOperationException e) {
        LinkageError failure = Linkage.failure(e);
        handle = Linkage.keep(CELL_NEW_ARRAY_HANDLE, null, failure);
      } catch (LinkageError e) {
        handle = Linkage.keep(CELL_NEW_ARRAY_HANDLE, null, e);
      }
    }
    return (MethodHandle) handle.get();
  }

  private static MethodType specialNewArrayType() {
    final java.lang.Class<?>[] parameterTypes = {
      int.class,
    };
    return MethodType.methodType(android.widget.ProgressBar.SavedState[].class, parameterTypes);
  }

  private static final int CELL_INIT_CALL_SITE = 7;
  /**
   * Bootstraps through bootstrapInit with only the lookup, "initializing" and initType, with no
   * body handle, in cell 7. The returned Object is stored by $$robo$init as __robo_data__.
   */
  private static java.lang.Object callInitializing(ProgressBar$SavedState$1 instance) {
    Linkage handle = Linkage.cells.get(CELL_INIT_CALL_SITE);
    if (handle == null) {
      try {
        handle = Linkage.keep(CELL_INIT_CALL_SITE,
            Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError e) {
        handle = Linkage.keep(CELL_INIT_CALL_SITE, null, e);
      }
    }
    try {
      return (java.lang.Object) ((CallSite) handle.get()).getTarget().invokeExact(instance);
    } catch (Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static final int CELL_CALL_INIT_BOOTSTRAP_HANDLE = 8;
  /**
   * Resolves InvokeDynamicSupport.bootstrapInit once into cell 8, converting reflective failures
   * the same way as the other lookups.
   */
  private static MethodHandle initHandle() {
    Linkage handle = Linkage.cells.get(CELL_CALL_INIT_BOOTSTRAP_HANDLE);
    if (handle == null) {
      try {
        handle = Linkage.keep(CELL_CALL_INIT_BOOTSTRAP_HANDLE, MethodHandles.lookup().findStatic(
            InvokeDynamicSupport.class,
            "bootstrapInit",
            initBootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        LinkageError failure = Linkage.failure(e);
        handle = Linkage.keep(CELL_CALL_INIT_BOOTSTRAP_HANDLE, null, failure);
      } catch (LinkageError e) {
        handle = Linkage.keep(CELL_CALL_INIT_BOOTSTRAP_HANDLE, null, e);
      }
    }
    return (MethodHandle) handle.get();
  }
  private static MethodType initBootstrapType() {
    return MethodType.methodType(CallSite.class,
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class);
  }

  private static MethodType initType() {
    final java.lang.Class<?>[] parameterTypes = {
      ProgressBar$SavedState$1.class,
    };
    return MethodType.methodType(java.lang.Object.class, parameterTypes);
  }

  // Per-cell cache of a lazily linked call site or method handle, or the error raised while linking it.
  private static final class Linkage {
    /**
     * Nine slots, one per cell index; a slot stays null until keep stores the first result for it.
     */
    static final AtomicReferenceArray<Linkage> cells =
        new AtomicReferenceArray(9);

    /**
     * If the reflective exception's cause is already a LinkageError, that cause is returned.
     * Otherwise, for example, an IllegalAccessException without a cause becomes an
     * IllegalAccessError with the same message, caused by the exception itself. Types other than
     * the three checked here become an IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException error) {
      if (error.getCause() instanceof LinkageError) {
        return (LinkageError) error.getCause();
      }
      LinkageError result = new IncompatibleClassChangeError(error.getMessage());
      if (error instanceof IllegalAccessException) {
        result = new IllegalAccessError(error.getMessage());
      }
      if (error instanceof NoSuchMethodException) {
        result = new NoSuchMethodError(error.getMessage());
      }
      if (error instanceof NoSuchFieldException) {
        result = new NoSuchFieldError(error.getMessage());
      }
      result.initCause(error.getCause() == null ? error : error.getCause());
      return result;
    }

    /**
     * Invokes the bootstrap with the given arguments and checks that the result is a CallSite
     * whose target type equals params[2]. For newArray, that means exactly
     * (ProgressBar$SavedState$1, int) returning SavedState[]. Errors are rethrown unchanged; other
     * throwables are wrapped in a BootstrapMethodError.
     */
    static Object site(MethodHandle method, Object... params) {
      try {
        Object result = method.invokeWithArguments(params);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(params[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Rejects a method with fewer than two parameters or without a Lookup first. It then checks
     * the method's result against the class in params[2] through an identity handle.
     */
    static Object constant(MethodHandle method, Object... params) {
      try {
        if (method.type().parameterCount() < 2
            || method.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) params[2])
            .invoke(method.invokeWithArguments(params));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * The generic cast lets any Throwable, checked ones included, be thrown without a declaration.
     * The declared return value is never produced.
     */
    static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
      throw (T) e;
    }

    /**
     * compareAndSet writes only into an empty slot, so concurrent first calls all end up with the
     * single Linkage that was stored first.
     */
    static Linkage keep(int cell, Object value, LinkageError failure) {
      cells.compareAndSet(cell, null, new Linkage(value, failure));
      return cells.get(cell);
    }

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * A cell holding an error throws that same error instance on every access, so the failure
     * repeats rather than being retried.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }
  }

}
