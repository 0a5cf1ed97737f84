/*
 * Holds one mutable int so a method can return a number through an argument. The constructors and
 * toString dispatch through call sites from Robolectric's InvokeDynamicSupport, whose targets
 * reach the private $$robo$$ bodies. Each constructor runs $$robo$init first so the instance's
 * data from the "initializing" site is set before the constructor site runs. A nested Linkage
 * class keeps one lazily filled slot per handle or call site, including any LinkageError, and the
 * first stored entry is reused on every later call.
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
 * Utility class for implementing output arguments.  Use of this class
 * is always optional; <code>android.icu.util.OutputInt</code> parameters
 * can be used simply to avoid creating a one-off class.
 */
@Deprecated
public class OutputInt implements ShadowedObject {

    /**
     * Public field for the output value.
     */
    @Deprecated
 public int value;

    /**
     * Creates new, empty Object.
     */

@Deprecated
private void $$robo$$android_icu_util_OutputInt$__constructor__() {}@Deprecated
private void $$robo$$android_icu_util_OutputInt$__constructor__(int value) { this.value = value; }@Deprecated
   private final String $$robo$$android_icu_util_OutputInt$toString() { 
        // Decimal text with a leading minus for negatives: -42 gives "-42", and the default 0
        // gives "0".
        return Integer.toString(value);
    } 

private void __constructor__() {
    $$robo$$android_icu_util_OutputInt$__constructor__();
}
/**
 * $$robo$init runs before the constructor site, so __robo_data__ is in place when the body is
 * dispatched.
 */
public OutputInt() {
    $$robo$init();
    
    invokeConstructor(this);
}
private void __constructor__(int value) {
    $$robo$$android_icu_util_OutputInt$__constructor__(value);
}
/**
 * The int stays primitive up to the site, whose type (OutputInt, int) -> void needs no boxing
 * under invokeExact.
 */
public OutputInt(int value) {
    $$robo$init();
    
    invokeConstructorWithInt(this, value);
}
/**
 * The returned text comes from the target of the toString call site, not from an inline body.
 */
@Override
@Deprecated
public String toString() {
    return invokeToString(this);
}

/**
 * Per-instance data from the initializing site; transient, so default Java serialization leaves it
 * out.
 */
public transient Object __robo_data__;
/**
 * Fills the data only while it is null; a repeated call keeps the first result.
 */
protected void $$robo$init() {  if( __robo_data__ == null ) {  __robo_data__ = invokeInitializing(this);  } }
public Object $$robo$getData() { return __robo_data__; }
/**
 * Slot 0 holds the no-argument constructor site. The first call resolves the bootstrap and target
 * handles, builds the site, and stores the site or the LinkageError. Later calls reuse that entry,
 * so a link that failed once fails the same way every time.
 */
private static void invokeConstructor(OutputInt self) {
  Linkage found = Linkage.cells.get(0);
  if (found == null) {
    try {
      // The trailing 0 fills the int parameter of the bootstrap type; element 2 of the arguments
      // is the site type that Linkage.site compares the target against.
      found = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorSiteType(), implConstructorHandle(), 0), null);
    } catch (LinkageError e) {
      found = Linkage.keep(0, null, e);
    }
  }
  try {
    ((CallSite) found.get()).getTarget().invokeExact(self);
  } catch (Throwable t) {
    throw Linkage.pass(t);
  }
}

/**
 * Slot 1 caches the static handle to InvokeDynamicSupport.bootstrap, shared by the constructor and
 * toString sites; a failed lookup becomes a cached LinkageError.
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

private static MethodType constructorSiteType() {
  Class<?>[] params = new Class<?>[] { OutputInt.class };
  return MethodType.methodType(void.class, params);
}

/**
 * findSpecial with OutputInt as the special caller binds the private body directly and prepends
 * the receiver, turning () -> void into (OutputInt) -> void, equal to constructorSiteType.
 */
private static MethodHandle implConstructorHandle() {
  Linkage found = Linkage.cells.get(2);
  if (found == null) {
    try {
      found = Linkage.keep(2, MethodHandles.lookup().findSpecial(OutputInt.class, "$$robo$$android_icu_util_OutputInt$__constructor__", implConstructorType(), OutputInt.class), null);
    } catch (ReflectiveOperationException e) {
      found = Linkage.keep(2, null, Linkage.failure(e));
    } catch (LinkageError e) {
      found = Linkage.keep(2, null, e);
    }
  }
  return (MethodHandle) found.get();
}

private static MethodType implConstructorType() {
  Class<?>[] params = new Class<?>[] {  };
  return MethodType.methodType(void.class, params);
}

/**
 * Slot 3; the declared int parameter keeps the invokeExact shape (OutputInt, int) -> void.
 */
private static void invokeConstructorWithInt(OutputInt self, int value) {
  Linkage found = Linkage.cells.get(3);
  if (found == null) {
    try {
      found = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorWithIntSiteType(), implConstructorWithIntHandle(), 0), null);
    } catch (LinkageError e) {
      found = Linkage.keep(3, null, e);
    }
  }
  try {
    ((CallSite) found.get()).getTarget().invokeExact(self, value);
  } catch (Throwable t) {
    throw Linkage.pass(t);
  }
}

private static MethodType constructorWithIntSiteType() {
  Class<?>[] params = new Class<?>[] { OutputInt.class, int.class };
  return MethodType.methodType(void.class, params);
}

private static MethodHandle implConstructorWithIntHandle() {
  Linkage found = Linkage.cells.get(4);
  if (found == null) {
    try {
      found = Linkage.keep(4, MethodHandles.lookup().findSpecial(OutputInt.class, "$$robo$$android_icu_util_OutputInt$__constructor__", implConstructorWithIntType(), OutputInt.class), null);
    } catch (ReflectiveOperationException e) {
      found = Linkage.keep(4, null, Linkage.failure(e));
    } catch (LinkageError e) {
      found = Linkage.keep(4, null, e);
    }
  }
  return (MethodHandle) found.get();
}

/**
 * int.class selects the one-argument body out of the two overloads sharing this name.
 */
private static MethodType implConstructorWithIntType() {
  Class<?>[] params = new Class<?>[] { int.class };
  return MethodType.methodType(void.class, params);
}

/**
 * Slot 5 caches the toString site; the String cast and OutputInt-typed parameter give invokeExact
 * its exact shape (OutputInt) -> String.
 */
private static String invokeToString(OutputInt self) {
  Linkage found = Linkage.cells.get(5);
  if (found == null) {
    try {
      found = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "toString", toStringSiteType(), implToStringHandle(), 0), null);
    } catch (LinkageError e) {
      found = Linkage.keep(5, null, e);
    }
  }
  try {
    return (String) ((CallSite) found.get()).getTarget().invokeExact(self);
  } catch (Throwable t) {
    throw Linkage.pass(t);
  }
}

private static MethodType toStringSiteType() {
  Class<?>[] params = new Class<?>[] { OutputInt.class };
  return MethodType.methodType(String.class, params);
}

private static MethodHandle implToStringHandle() {
  Linkage found = Linkage.cells.get(6);
  if (found == null) {
    try {
      found = Linkage.keep(6, MethodHandles.lookup().findSpecial(OutputInt.class, "$$robo$$android_icu_util_OutputInt$toString", implToStringType(), OutputInt.class), null);
    } catch (ReflectiveOperationException e) {
      found = Linkage.keep(6, null, Linkage.failure(e));
    } catch (LinkageError e) {
      found = Linkage.keep(6, null, e);
    }
  }
  return (MethodHandle) found.get();
}

private static MethodType implToStringType() {
  Class<?>[] params = new Class<?>[] {  };
  return MethodType.methodType(String.class, params);
}

/**
 * Slot 7 is linked by bootstrapInit from lookup, name and type only, with no target handle, so the
 * site alone chooses the returned data.
 */
private static Object invokeInitializing(OutputInt self) {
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

/**
 * Slot 8 is separate from slot 1 because bootstrapInit has the three-parameter type rather than
 * five.
 */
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
  Class<?>[] params = new Class<?>[] { OutputInt.class };
  return MethodType.methodType(Object.class, params);
}

/**
 * An entry holds either a value or an error. The nine cells, indexed 0 to 8 by the helpers above,
 * start null, meaning not yet linked.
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
   * Only an empty slot is filled, so racing threads all return the entry stored first, not their
   * own.
   */
  static Linkage keep(int index, Object value, LinkageError error) {
    cells.compareAndSet(index, null, new Linkage(value, error));
    return cells.get(index);
  }

  /**
   * Throws the cached error rather than returning a null value for a failed link.
   */
  Object get() {
    if (error != null) {
      throw error;
    }
    return value;
  }

  /**
   * Rejects a result that is not a CallSite or whose target type differs from arguments[2]. Errors
   * propagate unchanged. Any other throwable, including the two exceptions thrown here, becomes a
   * BootstrapMethodError, which callers cache as a LinkageError.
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
   * Requires at least two bootstrap parameters with a Lookup first, then converts the bootstrap's
   * result through an identity handle for the class given in arguments[2].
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
   * A LinkageError cause is returned directly; otherwise an IllegalAccessException, for example,
   * becomes an IllegalAccessError with the same message, and unmatched subtypes become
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
    // The error's cause is the exception's own cause when present, otherwise the exception itself.
    error.initCause(e.getCause() == null ? e : e.getCause());
    return error;
  }

  // Rethrows any throwable unchanged without declaring it as checked.
  @SuppressWarnings({"unchecked", "TypeParameterUnusedInFormals"})
  static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
    // Erasure makes the cast unchecked, so checked throwables escape as well; returning
    // RuntimeException lets callers write throw pass(t).
    throw (T) t;
  }
}
}
