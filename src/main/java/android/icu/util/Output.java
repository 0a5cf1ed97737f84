/*
 * Holds one mutable value of type T so a method can hand a result back through an argument. The
 * constructors and toString do not run their bodies inline. Each goes through a call site that
 * Robolectric's InvokeDynamicSupport bootstraps, and the site's target reaches the private
 * $$robo$$ methods that hold the real bodies. Each constructor first calls $$robo$init, so
 * per-instance data from the "initializing" site exists before the constructor site runs. The
 * Linkage class caches every resolved handle, call site or linkage error in a nine-slot array, and
 * later calls reuse whatever entry was stored first.
 */
package android.icu.util;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Utility class for implementing output arguments.
 * Use of this class is always optional;
 * {@code android.icu.util.Output} parameters
 * can be used simply to avoid creating a one-off class.
 */
public class Output<T> extends java.lang.Object implements ShadowedObject {
  /**
   * Public field for the output value.
   */
public T value;


  /**
   * Creates new, empty Output Object.
   */

private void $$robo$$android_icu_util_Output$__constructor__() {}private void $$robo$$android_icu_util_Output$__constructor__(T value) { this.value = value; }
   /**
    * Body reached through the toString call site; a null value yields the text "null" instead of
    * throwing, otherwise the value's own toString result.
    */
   private final String $$robo$$android_icu_util_Output$toString() { 
        return value == null ? "null" : value.toString();
    } 
/**
 * The returned text is whatever the linked call site's target produces for this instance.
 */
@Override
public String toString() {
    return invokeToString(this);
}

private void __constructor__() {
    $$robo$$android_icu_util_Output$__constructor__();
}
/**
 * $$robo$init must run before the constructor site so that __robo_data__ is already set when the
 * body is dispatched.
 */
public Output() {
    $$robo$init();invokeConstructor(this);}
private void __constructor__(T value) {
    $$robo$$android_icu_util_Output$__constructor__(value);
}
/**
 * The value is passed as Object because T erases to Object, which matches the (Output, Object)
 * site type.
 */
public Output(T value) {
    $$robo$init();invokeConstructorWithArg(this, value);}

/**
 * Per-instance data returned by the initializing call site; transient, so default Java
 * serialization skips it.
 */
public transient Object __robo_data__;

/**
 * Fills the data only while it is still null, so a second call on the same instance keeps the
 * first result.
 */
protected void $$robo$init() {
  if (__robo_data__ == null) {
    __robo_data__ = invokeInitializing(this);
  }
}

public Object $$robo$getData() { return __robo_data__; }
/**
 * Slot 0 caches the toString call site. On first use this resolves the bootstrap and target
 * handles and asks the bootstrap for a site. It then stores either the site or the LinkageError
 * raised, so a failed link rethrows that same error on every later call.
 */
private static String invokeToString(Output self) {
  Linkage found = Linkage.cells.get(0);
  if (found == null) {
    try {
      // The trailing 0 fills the int parameter of the bootstrap type; element 2 of this argument
      // list is the site type that Linkage.site checks the target against.
      found = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "toString", toStringSiteType(), implToStringHandle(), 0), null);
    } catch (LinkageError e) {
      found = Linkage.keep(0, null, e);
    }
  }
  try {
    // invokeExact needs the exact static shape (Output) -> String, hence the Output-typed
    // parameter and the String cast; anything the target throws is rethrown unchanged.
    return (String) ((CallSite) found.get()).getTarget().invokeExact(self);
  } catch (Throwable t) {
    throw Linkage.pass(t);
  }
}

/**
 * Slot 1 holds a static handle to InvokeDynamicSupport.bootstrap, which the three call sites with
 * target handles share; a failed lookup is converted to a LinkageError and cached.
 */
private static MethodHandle bootstrapHandle() {
  Linkage found = Linkage.cells.get(1);
  if (found == null) {
    try {
      found = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
    } catch (ReflectiveOperationException e) {
      found = Linkage.keep(1, null, Linkage.failure(e));
    } catch (LinkageError e) {
      found = Linkage.keep(1, null, e);
    }
  }
  return (MethodHandle) found.get();
}

private static MethodType bootstrapType() {
  Class<?>[] params = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };
  return MethodType.methodType(CallSite.class, params);
}

private static MethodType toStringSiteType() {
  Class<?>[] params = new Class<?>[] { Output.class };
  return MethodType.methodType(String.class, params);
}

/**
 * findSpecial with Output as the special caller binds the private body without virtual dispatch
 * and prepends the receiver, so () -> String becomes (Output) -> String, equal to
 * toStringSiteType.
 */
private static MethodHandle implToStringHandle() {
  Linkage found = Linkage.cells.get(2);
  if (found == null) {
    try {
      found = Linkage.keep(2, MethodHandles.lookup().findSpecial(Output.class, "$$robo$$android_icu_util_Output$toString", implToStringType(), Output.class), null);
    } catch (ReflectiveOperationException e) {
      found = Linkage.keep(2, null, Linkage.failure(e));
    } catch (LinkageError e) {
      found = Linkage.keep(2, null, e);
    }
  }
  return (MethodHandle) found.get();
}

private static MethodType implToStringType() {
  Class<?>[] params = new Class<?>[] {  };
  return MethodType.methodType(String.class, params);
}

/**
 * Slot 3 holds the no-argument constructor site and uses the same lazy link-and-cache steps as
 * invokeToString, with a void target.
 */
private static void invokeConstructor(Output self) {
  Linkage found = Linkage.cells.get(3);
  if (found == null) {
    try {
      found = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), implConstructorHandle(), 0), null);
    } catch (LinkageError e) {
      found = Linkage.keep(3, null, e);
    }
  }
  try {
    ((CallSite) found.get()).getTarget().invokeExact(self);
  } catch (Throwable t) {
    throw Linkage.pass(t);
  }
}

private static MethodType constructorSiteType() {
  Class<?>[] params = new Class<?>[] { Output.class };
  return MethodType.methodType(void.class, params);
}

/**
 * The empty parameter list selects the no-argument body out of the two overloads with this name.
 */
private static MethodHandle implConstructorHandle() {
  Linkage found = Linkage.cells.get(4);
  if (found == null) {
    try {
      found = Linkage.keep(4, MethodHandles.lookup().findSpecial(Output.class, "$$robo$$android_icu_util_Output$__constructor__", implConstructorType(), Output.class), null);
    } catch (ReflectiveOperationException e) {
      found = Linkage.keep(4, null, Linkage.failure(e));
    } catch (LinkageError e) {
      found = Linkage.keep(4, null, e);
    }
  }
  return (MethodHandle) found.get();
}

private static MethodType implConstructorType() {
  Class<?>[] params = new Class<?>[] {  };
  return MethodType.methodType(void.class, params);
}

/**
 * Slot 5; value is typed Object so invokeExact sees (Output, Object) -> void, matching
 * constructorWithArgSiteType.
 */
private static void invokeConstructorWithArg(Output self, Object value) {
  Linkage found = Linkage.cells.get(5);
  if (found == null) {
    try {
      found = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorWithArgSiteType(), implConstructorWithArgHandle(), 0), null);
    } catch (LinkageError e) {
      found = Linkage.keep(5, null, e);
    }
  }
  try {
    ((CallSite) found.get()).getTarget().invokeExact(self, value);
  } catch (Throwable t) {
    throw Linkage.pass(t);
  }
}

private static MethodType constructorWithArgSiteType() {
  Class<?>[] params = new Class<?>[] { Output.class, Object.class };
  return MethodType.methodType(void.class, params);
}

private static MethodHandle implConstructorWithArgHandle() {
  Linkage found = Linkage.cells.get(6);
  if (found == null) {
    try {
      found = Linkage.keep(6, MethodHandles.lookup().findSpecial(Output.class, "$$robo$$android_icu_util_Output$__constructor__", implConstructorWithArgType(), Output.class), null);
    } catch (ReflectiveOperationException e) {
      found = Linkage.keep(6, null, Linkage.failure(e));
    } catch (LinkageError e) {
      found = Linkage.keep(6, null, e);
    }
  }
  return (MethodHandle) found.get();
}

/**
 * Object rather than T, because the overload that findSpecial must find takes the erased type.
 */
private static MethodType implConstructorWithArgType() {
  Class<?>[] params = new Class<?>[] { Object.class };
  return MethodType.methodType(void.class, params);
}

/**
 * Slot 7 is built by bootstrapInit from only lookup, name and type, with no target handle, so the
 * returned call site alone decides what data comes back.
 */
private static Object invokeInitializing(Output self) {
  Linkage found = Linkage.cells.get(7);
  if (found == null) {
    try {
      found = Linkage.keep(7, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingSiteType()), null);
    } catch (LinkageError e) {
      found = Linkage.keep(7, null, e);
    }
  }
  try {
    return (Object) ((CallSite) found.get()).getTarget().invokeExact(self);
  } catch (Throwable t) {
    throw Linkage.pass(t);
  }
}

private static MethodHandle bootstrapInitHandle() {
  Linkage found = Linkage.cells.get(8);
  if (found == null) {
    try {
      found = Linkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
    } catch (ReflectiveOperationException e) {
      found = Linkage.keep(8, null, Linkage.failure(e));
    } catch (LinkageError e) {
      found = Linkage.keep(8, null, e);
    }
  }
  return (MethodHandle) found.get();
}

private static MethodType bootstrapInitType() {
  Class<?>[] params = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
  return MethodType.methodType(CallSite.class, params);
}

private static MethodType initializingSiteType() {
  Class<?>[] params = new Class<?>[] { Output.class };
  return MethodType.methodType(Object.class, params);
}

/**
 * Each entry holds either a value or an error. Slots 0 to 8 of cells are assigned to the helpers
 * above and start null, which means not yet linked.
 */
private static final class Linkage {
  static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

  final Object value;
  final LinkageError error;

  Linkage(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
  }

  /**
   * compareAndSet only fills an empty slot, so when threads race, every caller returns the first
   * stored entry rather than its own.
   */
  static Linkage keep(int index, Object value, LinkageError error) {
    cells.compareAndSet(index, null, new Linkage(value, error));
    return cells.get(index);
  }

  Object get() {
    if (error != null) {
      throw error;
    }
    return value;
  }

  /**
   * Checks that the bootstrap returned a CallSite whose target type equals arguments[2], the
   * expected site type. Errors pass through as they are. Any other throwable, including the two
   * exceptions thrown here, is wrapped in BootstrapMethodError, a LinkageError that the callers
   * then cache.
   */
  static Object site(MethodHandle bootstrap, Object... arguments) {
    try {
      Object result = bootstrap.invokeWithArguments(arguments);
      if (!(result instanceof CallSite)) {
        throw new ClassCastException();
      }
      if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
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
   * Requires a bootstrap taking at least two parameters with a Lookup first, then passes its
   * result through an identity handle for the class in arguments[2], which converts it to that
   * type.
   */
  static Object constant(MethodHandle bootstrap, Object... arguments) {
    try {
      if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
   * A LinkageError cause is returned as it is; otherwise, for example, NoSuchMethodException
   * becomes NoSuchMethodError with the same message, and unmatched subtypes fall back to
   * IncompatibleClassChangeError.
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

  // Rethrows any throwable unchanged without declaring it as checked.
  @SuppressWarnings({"unchecked", "TypeParameterUnusedInFormals"})
  static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
    // The cast to T is erased, so checked throwables escape too; the RuntimeException return type
    // lets callers write throw pass(t) and end the path.
    throw (T) t;
  }
}
}
