/*
 * An unchecked exception whose two constructors each run the superclass constructor, then a
 * per-instance data step, then a dynamically linked "__constructor__" call site. Each site is
 * linked by passing the shared InvokeDynamicSupport.bootstrap handle a lookup, the name, the site
 * type, a findSpecial handle to a private method with an empty body, and 0. Linkage keeps one
 * result per cell in a seven-slot array shared by all instances: cells 0 and 2 serve the
 * no-argument constructor, 3 and 4 the message constructor, 1 the bootstrap handle, and 5 and 6
 * the data step. A linkage error is stored and rethrown on every later use.
 */
package android.content;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ActivityNotFoundException extends RuntimeException implements ShadowedObject{

    /**
     * This forwards to an empty body, so the constructor step does no work of its own;
     * superDefaultConstructorHandle targets the empty method.
     */
    private void __constructor__() { $$robo$$android_content_ActivityNotFoundException$__constructor__(); }
private void $$robo$$android_content_ActivityNotFoundException$__constructor__() { }
/**
 * Constructor that takes a message.
 */
public ActivityNotFoundException(String message) { super(message); $$robo$init(); messageConstructorSite(this, message); }

private void __constructor__(String message) { $$robo$$android_content_ActivityNotFoundException$__constructor__(message); }
private void $$robo$$android_content_ActivityNotFoundException$__constructor__(String message) { }
/**
 * super() runs first, then $$robo$init, so the data field is already set when the call site runs.
 */
public ActivityNotFoundException() { $$robo$init(); defaultConstructorSite(this); }

    /**
     * Only the first object is kept; repeated calls leave the field unchanged.
     */
    public transient java.lang.Object __robo_data__; protected void $$robo$init() { if (__robo_data__ == null) { __robo_data__ = initializingSite(this); } }
    public java.lang.Object $$robo$getData() { return __robo_data__; }
/**
 * Cell 0 is linked on the first no-argument construction; later constructions reuse the cached
 * site or rethrow its stored LinkageError.
 */
private static void defaultConstructorSite(ActivityNotFoundException self) {
  Linkage linkage = Linkage.cells.get(0);
  if (linkage == null) {
    try {
      // The extra bootstrap arguments are the handle to the empty private body and the int 0.
      // Linkage.site requires the returned target's type to equal (ActivityNotFoundException)void.
      linkage =
          Linkage.keep(
              0,
              Linkage.site(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "__constructor__",
                  defaultConstructorType(),
                  superDefaultConstructorHandle(),
                  0),
              null);
    } catch (LinkageError e) {
      linkage = Linkage.keep(0, null, e);
    }
  }
  // invokeExact needs the argument and return types to match that site type exactly: one
  // ActivityNotFoundException and a void result.
  try {
    ((CallSite) linkage.get()).getTarget().invokeExact(self);
  } catch (Throwable e) {
    throw Linkage.pass(e);
  }
}

/**
 * Both constructor sites use this handle; whichever links first stores it in cell 1 for the other.
 */
private static java.lang.invoke.MethodHandle bootstrapHandle() {
      Linkage linkage =
          Linkage.cells.get(1);
      if (linkage == null) {
    try {
      linkage =
          Linkage.keep(
                  1,
                  MethodHandles.lookup()
                      .findStatic(
                          InvokeDynamicSupport.class,
                          "bootstrap",
                          bootstrapType()),
                  null);
    } catch (ReflectiveOperationException e) {
      // Turning the reflective failure into a LinkageError lets get rethrow it as an unchecked
      // error to every caller.
      linkage =
          Linkage.keep(
              1,
              null,
              Linkage.failure(e));
    } catch (LinkageError e) {
      linkage = Linkage.keep(1, null, e);
    }
  }
  return (java.lang.invoke.MethodHandle) linkage.get();
}

/**
 * The five parameters are the lookup, name, site type, a method handle and an int, in the order
 * the sites pass them to Linkage.site.
 */
private static java.lang.invoke.MethodType bootstrapType() {
  return java.lang.invoke.MethodType.methodType(
      java.lang.invoke.CallSite.class,
      java.lang.invoke.MethodHandles.Lookup.class,
      java.lang.String.class,
      MethodType.class,
      java.lang.invoke.MethodHandle.class,
      int.class);
}

private static java.lang.invoke.MethodType defaultConstructorType() {
  return java.lang.invoke.MethodType.methodType(void.class, ActivityNotFoundException.class);
}

  /**
   * With this class as special caller, findSpecial binds exactly the private method with no
   * virtual dispatch and prepends the receiver. So noArgsVoidType, which is ()void, becomes
   * (ActivityNotFoundException)void, the same as defaultConstructorType.
   */
  private static java.lang.invoke.MethodHandle superDefaultConstructorHandle() {
      Linkage linkage =
          Linkage.cells.get(2);
      if (linkage == null) {
    try {
      linkage =
          Linkage.keep(
                  2,
                  MethodHandles.lookup()
                      .findSpecial(
                          ActivityNotFoundException.class,
                          "$$robo$$android_content_ActivityNotFoundException$__constructor__",
                          noArgsVoidType(),
                          ActivityNotFoundException.class),
                  null);
    } catch (ReflectiveOperationException e) {
      linkage =
          Linkage.keep(
              2,
              null,
              Linkage.failure(e));
    } catch (LinkageError e) {
      linkage = Linkage.keep(2, null, e);
    }
  }
  return (java.lang.invoke.MethodHandle) linkage.get();
}

private static java.lang.invoke.MethodType noArgsVoidType() {
  return java.lang.invoke.MethodType.methodType(void.class);
}

  /**
   * This follows the same steps as defaultConstructorSite but uses cells 3 and 4; message reaches
   * the target unchanged, null included.
   */
  private static void messageConstructorSite(ActivityNotFoundException self, String message) {
      Linkage linkage =
          Linkage.cells.get(3);
      if (linkage == null) {
    try {
      linkage =
          Linkage.keep(
              3,
              Linkage.site(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "__constructor__",
                  messageConstructorType(),
                  superMessageConstructorHandle(),
                  0),
              null);
    } catch (LinkageError e) {
      linkage = Linkage.keep(3, null, e);
    }
  }
  try {
    ((CallSite) linkage.get()).getTarget().invokeExact(self, message);
  } catch (Throwable e) {
    throw Linkage.pass(e);
  }
}

private static java.lang.invoke.MethodType messageConstructorType() {
  return java.lang.invoke.MethodType.methodType(
      void.class,
      ActivityNotFoundException.class,
      String.class);
}

  /**
   * The lookup type (String)void with the receiver prepended gives
   * (ActivityNotFoundException,String)void, which matches messageConstructorType.
   */
  private static java.lang.invoke.MethodHandle superMessageConstructorHandle() {
      Linkage linkage =
          Linkage.cells.get(4);
      if (linkage == null) {
    try {
      linkage =
          Linkage.keep(
                  4,
                  MethodHandles.lookup()
                      .findSpecial(
                          ActivityNotFoundException.class,
                          "$$robo$$android_content_ActivityNotFoundException$__constructor__",
                          stringVoidType(),
                          ActivityNotFoundException.class),
                  null);
    } catch (ReflectiveOperationException e) {
      linkage =
          Linkage.keep(
              4,
              null,
              Linkage.failure(e));
    } catch (LinkageError e) {
      linkage = Linkage.keep(4, null, e);
    }
  }
  return (java.lang.invoke.MethodHandle) linkage.get();
}

private static java.lang.invoke.MethodType stringVoidType() {
  return java.lang.invoke.MethodType.methodType(void.class, String.class);
}


    /**
     * The site links through bootstrapInit, which takes no extra handle or int, and returns
     * whatever object its target produces for the instance.
     */
    private static java.lang.Object initializingSite(ActivityNotFoundException self) { Linkage linkage = Linkage.cells.get(5); if (linkage == null) { try { linkage = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initializingType()), null); } catch (LinkageError e) { linkage = Linkage.keep(5, null, e); } } try { return (java.lang.Object) ((CallSite) linkage.get()).getTarget().invokeExact(self); } catch (Throwable e) { throw Linkage.pass(e);
}
}

private static java.lang.invoke.MethodHandle initBootstrapHandle() {
      Linkage linkage =
          Linkage.cells.get(6);
      if (linkage == null) {
    try {
      linkage =
          Linkage.keep(
                  6,
                  MethodHandles.lookup()
                      .findStatic(
                          InvokeDynamicSupport.class,
                          "bootstrapInit",
                          initBootstrapType()),
                  null);
    } catch (ReflectiveOperationException e) {
      linkage =
          Linkage.keep(
              6,
              null,
              Linkage.failure(e));
    } catch (LinkageError e) {
      linkage = Linkage.keep(6, null, e);
    }
  }
  return (java.lang.invoke.MethodHandle) linkage.get();
}

private static java.lang.invoke.MethodType initBootstrapType() {
  return java.lang.invoke.MethodType.methodType(
      java.lang.invoke.CallSite.class,
      java.lang.invoke.MethodHandles.Lookup.class,
      java.lang.String.class,
      MethodType.class);
}

private static java.lang.invoke.MethodType initializingType() { return java.lang.invoke.MethodType.methodType(java.lang.Object.class, ActivityNotFoundException.class); }

  // Lazily links call sites and method handles once per cell, remembering linkage failures.
  private static final class Linkage {
    /**
     * There are seven cells, indexed 0 through 6, one for each site or handle linked above.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * A thread that loses the compareAndSet throws away its own Linkage. It may therefore get the
     * winner's error even though its own attempt succeeded, or the reverse.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * A stored error is thrown again on each call, and it is the same instance every time.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Any Error from the bootstrap passes through unchanged; every other Throwable, including the
     * ClassCastException and WrongMethodTypeException thrown here, is wrapped in
     * BootstrapMethodError.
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
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * The bootstrap's result goes through MethodHandles.identity for the class in arguments[2],
     * which converts the value to that type or rejects it.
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
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * The subclass checks run in order, so the last one that matches decides the error type; when
     * there is no cause, the exception itself becomes the cause.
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
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
