/*
 * Supplies the Parcelable.Creator that rebuilds PreferenceScreen.SavedState objects from a Parcel
 * and makes arrays of them, routing each call through Robolectric's InvokeDynamicSupport bootstrap
 * methods rather than running the bodies directly. Each public entry point calls a static link
 * helper. On first use, that helper asks a bootstrap method for a CallSite bound to the matching
 * private $$robo$$ body and stores it in one of nine slots of Linkage.cells, and later calls reuse
 * the stored site. The constructor fills __robo_data__ through $$robo$init before it dispatches
 * the constructor call site. A failure found while linking is stored in its slot too, so later
 * calls rethrow that same LinkageError instead of linking again.
 */
package android.preference;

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
public class PreferenceScreen$SavedState$1 implements Parcelable.Creator<PreferenceScreen.SavedState>, ShadowedObject {
/**
 * Holds whatever the "initializing" call site returns for this instance and is exposed through
 * $$robo$getData; transient keeps it out of Java serialization.
 */
public transient Object __robo_data__;
/**
 * Empty body that the constructor call site is bound to through constructorHandle, so this is what
 * runs when linkConstructor fires.
 */
private void $$robo$$android_preference_PreferenceScreen_SavedState_1$__constructor__() {}
private void __constructor__() {
  $$robo$$android_preference_PreferenceScreen_SavedState_1$__constructor__();
}
PreferenceScreen$SavedState$1() {
  $$robo$init();
  linkConstructor(this);
}
/**
 * The real createFromParcel body, reached only through the call site cached in slot 3; it reads
 * the state with the SavedState(Parcel) constructor.
 */
private final PreferenceScreen.SavedState $$robo$$android_preference_PreferenceScreen_SavedState_1$createFromParcel(Parcel in) { return new PreferenceScreen.SavedState(in); }
@Override
public PreferenceScreen.SavedState createFromParcel(Parcel parcel) {
  return linkCreateFromParcel(this, parcel);
}
/**
 * The real newArray body, reached through slot 5; it returns an array of nulls, so size 3 gives
 * three empty entries, and a negative size throws NegativeArraySizeException.
 */
private final PreferenceScreen.SavedState[] $$robo$$android_preference_PreferenceScreen_SavedState_1$newArray(int size) { return new PreferenceScreen.SavedState[size]; }
@Override
public PreferenceScreen.SavedState[] newArray(int size) {
  return linkNewArray(this, size);
}
/**
 * The null check means the init call site runs at most once per instance, even if this method is
 * called again.
 */
protected void $$robo$init() {
  if (__robo_data__ == null) {
    __robo_data__ = linkInit(this);
  }
}
@Override public Object $$robo$getData() { return __robo_data__; }


// Call sites and method handles are resolved lazily and cached in Linkage.cells.
private static void linkConstructor(PreferenceScreen$SavedState$1 instance) {
  // Slot 0 caches the constructor call site. Two threads may both see null here and both build a
  // site, but keep stores only the first one, so both end up invoking the same site.
  Linkage site = Linkage.cells.get(0);
  if (site == null) {
    try {
      site =
          Linkage.keep(
              0,
              Linkage.site(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "__constructor__",
                  constructorType(),
                  constructorHandle(),
                  0),
              null);
    } catch (LinkageError t) {
      // Storing the error makes every later call fail the same way through get instead of retrying
      // the bootstrap.
      site = Linkage.keep(0, null, t);
    }
  }
  // invokeExact needs the call's exact type, (PreferenceScreen$SavedState$1)void, which is the
  // type site checked against constructorType, so the call links without any conversion.
  try {
    ((CallSite) site.get())
        .getTarget()
        .invokeExact(instance);
  } catch (Throwable t) {
    // pass never returns normally; the throw keyword is there only so the compiler sees the method
    // end here.
    throw Linkage.pass(t);
  }
}

/**
 * Slot 1 caches the handle to InvokeDynamicSupport.bootstrap, which the constructor,
 * createFromParcel and newArray sites all share.
 */
private static MethodHandle bootstrapHandle() {
  Linkage site = Linkage.cells.get(1);
  if (site == null) {
    try {
      site =
          Linkage.keep(
              1,
              MethodHandles.lookup()
                  .findStatic(
                      InvokeDynamicSupport.class,
                      "bootstrap",
                      bootstrapType()),
              null);
    } catch (ReflectiveOperationException e) {
      // failure turns the reflective exception into the LinkageError that get will later throw.
      site = Linkage.keep(1, null, Linkage.failure(e));
    } catch (LinkageError t) {
      site = Linkage.keep(1, null, t);
    }
  }
  return (MethodHandle) site.get();
}

/**
 * The parameter list matches the arguments that the link helpers pass to Linkage.site after the
 * bootstrap handle: lookup, name, call type, target handle and the int 0.
 */
private static MethodType bootstrapType() {
  return MethodType.methodType(
      CallSite.class,
      MethodHandles.Lookup.class,
      String.class,
      MethodType.class,
      MethodHandle.class,
      int.class);
}

private static MethodType constructorType() {
  return MethodType.methodType(
      void.class,
      PreferenceScreen$SavedState$1.class);
}

/**
 * Slot 2. Using findSpecial with this class as caller binds the private body without virtual
 * dispatch and prepends the receiver, giving (PreferenceScreen$SavedState$1)void, the same type as
 * constructorType.
 */
private static MethodHandle constructorHandle() {
  Linkage site = Linkage.cells.get(2);
  if (site == null) {
    try {
      site =
          Linkage.keep(
              2,
              MethodHandles.lookup()
                  .findSpecial(
                      PreferenceScreen$SavedState$1.class,
                      "$$robo$$android_preference_PreferenceScreen_SavedState_1$__constructor__",
                      noArgsType(),
                      PreferenceScreen$SavedState$1.class),
              null);
    } catch (ReflectiveOperationException e) {
      site = Linkage.keep(2, null, Linkage.failure(e));
    } catch (LinkageError t) {
      site = Linkage.keep(2, null, t);
    }
  }
  return (MethodHandle) site.get();
}

/**
 * Holds no receiver, because findSpecial adds it.
 */
private static MethodType noArgsType() {
  return MethodType.methodType(void.class);
}

private static PreferenceScreen.SavedState linkCreateFromParcel(PreferenceScreen$SavedState$1 instance, Parcel parcel) {
  Linkage site = Linkage.cells.get(3);
  if (site == null) {
    try {
      site =
          Linkage.keep(
              3,
              Linkage.site(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "createFromParcel",
                  createFromParcelType(),
                  createFromParcelHandle(),
                  0),
              null);
    } catch (LinkageError t) {
      site = Linkage.keep(3, null, t);
    }
  }
  try {
    // The cast is part of the exact call type, so the handle's SavedState return must match it as
    // written.
    return (PreferenceScreen.SavedState)
        ((CallSite) site.get())
            .getTarget()
            .invokeExact(instance, parcel);
  } catch (Throwable t) {
    throw Linkage.pass(t);
  }
}

// MH for $$robo$$android_preference_PreferenceScreen_SavedState_1$createFromParcel
private static MethodType createFromParcelType() {
  return MethodType.methodType(
      PreferenceScreen.SavedState.class,
      PreferenceScreen$SavedState$1.class,
      Parcel.class);
}

/**
 * Slot 4. After the receiver is prepended, parcelType becomes (PreferenceScreen$SavedState$1,
 * Parcel)SavedState, which equals createFromParcelType.
 */
private static MethodHandle createFromParcelHandle() {
  Linkage site = Linkage.cells.get(4);
  if (site == null) {
    try {
      site =
          Linkage.keep(
              4,
              MethodHandles.lookup()
                  .findSpecial(
                      PreferenceScreen$SavedState$1.class,
                      "$$robo$$android_preference_PreferenceScreen_SavedState_1$createFromParcel",
                      parcelType(),
                      PreferenceScreen$SavedState$1.class),
              null);
    } catch (ReflectiveOperationException e) {
      site = Linkage.keep(4, null, Linkage.failure(e));
    } catch (LinkageError t) {
      site = Linkage.keep(4, null, t);
    }
  }
  return (MethodHandle) site.get();
}

private static MethodType parcelType() {
  return MethodType.methodType(
      PreferenceScreen.SavedState.class,
      Parcel.class);
}

/**
 * Slot 5 caches the newArray call site; this follows the same steps as linkCreateFromParcel but
 * with the int size argument.
 */
private static PreferenceScreen.SavedState[] linkNewArray(PreferenceScreen$SavedState$1 instance, int size) {
  Linkage site = Linkage.cells.get(5);
  if (site == null) {
    try {
      site =
          Linkage.keep(
              5,
              Linkage.site(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "newArray",
                  newArrayType(),
                  newArrayHandle(),
                  0),
              null);
    } catch (LinkageError t) {
      site = Linkage.keep(5, null, t);
    }
  }
  try {
    return (PreferenceScreen.SavedState[])
        ((CallSite) site.get())
            .getTarget()
            .invokeExact(instance, size);
  } catch (Throwable t) {
    throw Linkage.pass(t);
  }
}

// MH for $$robo$$android_preference_PreferenceScreen_SavedState_1$newArray
private static MethodType newArrayType() {
  return MethodType.methodType(
      PreferenceScreen.SavedState[].class,
      PreferenceScreen$SavedState$1.class,
      int.class);
}

/**
 * Slot 6; the prepended receiver turns intType into newArrayType.
 */
private static MethodHandle newArrayHandle() {
  Linkage site = Linkage.cells.get(6);
  if (site == null) {
    try {
      site =
          Linkage.keep(
              6,
              MethodHandles.lookup()
                  .findSpecial(
                      PreferenceScreen$SavedState$1.class,
                      "$$robo$$android_preference_PreferenceScreen_SavedState_1$newArray",
                      intType(),
                      PreferenceScreen$SavedState$1.class),
              null);
    } catch (ReflectiveOperationException e) {
      site = Linkage.keep(6, null, Linkage.failure(e));
    } catch (LinkageError t) {
      site = Linkage.keep(6, null, t);
    }
  }
  return (MethodHandle) site.get();
}

private static MethodType intType() {
  return MethodType.methodType(
      PreferenceScreen.SavedState[].class,
      int.class);
}

/**
 * Slot 7 uses the bootstrapInit method, which takes only lookup, name and type, with no target
 * handle or flag.
 */
private static Object linkInit(PreferenceScreen$SavedState$1 instance) {
  Linkage site = Linkage.cells.get(7);
  if (site == null) {
    try {
      site =
          Linkage.keep(
              7,
              Linkage.site(
                  initBootstrapHandle(),
                  MethodHandles.lookup(),
                  "initializing",
                  initType()),
              null);
    } catch (LinkageError t) {
      site = Linkage.keep(7, null, t);
    }
  }
  try {
    return (Object)
        ((CallSite) site.get())
            .getTarget()
            .invokeExact(instance);
  } catch (Throwable t) {
    throw Linkage.pass(t);
  }
}

/**
 * Slot 8 caches the handle to InvokeDynamicSupport.bootstrapInit.
 */
private static MethodHandle initBootstrapHandle() {
  Linkage site = Linkage.cells.get(8);
  if (site == null) {
    try {
      site =
          Linkage.keep(
              8,
              MethodHandles.lookup()
                  .findStatic(
                      InvokeDynamicSupport.class,
                      "bootstrapInit",
                      initBootstrapType()),
              null);
    } catch (ReflectiveOperationException e) {
      site = Linkage.keep(8, null, Linkage.failure(e));
    } catch (LinkageError t) {
      site = Linkage.keep(8, null, t);
    }
  }
  return (MethodHandle) site.get();
}

private static MethodType initBootstrapType() {
  return MethodType.methodType(
      CallSite.class,
      MethodHandles.Lookup.class,
      String.class,
      MethodType.class);
}

private static MethodType initType() {
  return MethodType.methodType(
      Object.class,
      PreferenceScreen$SavedState$1.class);
}

private static final class Linkage {
  /**
   * Nine slots, indices 0 to 8, each fixed to one cached site or handle by the helpers above.
   */
  static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
  final Object value;
  final LinkageError error;

  /**
   * The link helpers store either a value with a null error or a null value with an error.
   */
  Linkage(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
  }

  // The first result stored in a cell wins; later callers get that same result.
  static Linkage keep(int cell, Object value, LinkageError error) {
    // compareAndSet writes only into an empty slot, so reading the slot back returns whichever
    // entry was stored first.
    cells.compareAndSet(cell, null, new Linkage(value, error));
    return cells.get(cell);
  }

  Object get() {
    if (error != null) {
      throw error;
    }
    return value;
  }

  /**
   * arguments[2] is the requested MethodType. A result that is not a CallSite, or whose target
   * type differs, raises a runtime exception that the Throwable catch wraps in
   * BootstrapMethodError, while Errors pass through unwrapped.
   */
  static Object site(MethodHandle bootstrap, Object... arguments) {
    try {
      Object made = bootstrap.invokeWithArguments(arguments);
      if (!(made instanceof CallSite)) {
        throw new ClassCastException();
      }
      if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
        throw new WrongMethodTypeException();
      }
      return made;
    } catch (Error e) {
      throw e;
    } catch (Throwable t) {
      throw new BootstrapMethodError(t);
    }
  }

  /**
   * Rejects a bootstrap with fewer than two parameters or without Lookup first. It then passes the
   * bootstrap's result through an identity handle for the Class in arguments[2], which casts it to
   * that class.
   */
  static Object constant(MethodHandle bootstrap, Object... arguments) {
    try {
      if (bootstrap.type().parameterCount() < 2
          || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
        throw new BootstrapMethodError();
      }
      return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
    } catch (Error e) {
      throw e;
    } catch (Throwable t) {
      throw new BootstrapMethodError(t);
    }
  }

  /**
   * If the cause is already a LinkageError, it is returned as is. Otherwise the exception's type
   * picks the error, so NoSuchMethodException "m" becomes NoSuchMethodError "m", and any other
   * kind, such as ClassNotFoundException, becomes IncompatibleClassChangeError.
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
    // The cause is the exception's own cause when it has one, and otherwise the exception itself.
    error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
    return error;
  }

  // Rethrows any throwable unchanged without declaring it.
  @SuppressWarnings("unchecked")
  static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
    // At each throw Linkage.pass(t) call, T is inferred as RuntimeException, so checked throwables
    // leave without being declared; the erased cast performs no runtime check.
    throw (T) thrown;
  }
}

}
