/*
 * Builds an Android-style checked exception whose four constructors, after the superclass has run,
 * hand control to Robolectric so that a test environment can intercept them. Each constructor
 * first fills the per-instance data slot through $$robo$init and then calls a static dispatcher.
 * The dispatcher links a call site once through InvokeDynamicSupport and invokes it with the same
 * arguments. Linked handles, call sites and linking errors are cached in the shared Linkage cells,
 * so every instance of the class reuses them and a failed link fails the same way on every later
 * call.
 */
package android.util;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class AndroidException extends Exception implements ShadowedObject {
/**
 * Per-instance object returned by $$robo$getData; transient, so Java serialization of the
 * exception skips it and it is null again after deserialization.
 */
public transient java.lang.Object __robo_data__;

  /**
   * Empty target methods reached through findSpecial; because their bodies are empty, the
   * exception's state comes only from the superclass constructor.
   */
  private void $$robo$$android_util_AndroidException$__constructor__() {
  }

  private void $$robo$$android_util_AndroidException$__constructor__(String name) {
  }

  private void $$robo$$android_util_AndroidException$__constructor__(String name, Throwable cause) {
  }

  private void $$robo$$android_util_AndroidException$__constructor__(Exception cause) {
  }

  /**
   * Forwards to the matching empty target method with the same arguments.
   */
  private void __constructor__() {
    $$robo$$android_util_AndroidException$__constructor__();
  }
  
  
    public AndroidException() {
  
      // The data slot is filled before the call site runs, so the instance already carries its
      // data when it is dispatched.
      this.$$robo$init();
  
      siteNoArgs(this);
    }

  private void __constructor__(String name) {
    $$robo$$android_util_AndroidException$__constructor__(name);
  }
  
  
    public AndroidException(String name) {
    super(name);
  
      this.$$robo$init();
  
      siteName(this, name);
    }

  private void __constructor__(String name, Throwable cause) {
    $$robo$$android_util_AndroidException$__constructor__(name, cause);
  }
  
  
    public AndroidException(String name, Throwable cause) {
    super(name, cause);
  
      this.$$robo$init();
  
      siteNameCause(this, name, cause);
    }

  private void __constructor__(Exception cause) {
    $$robo$$android_util_AndroidException$__constructor__(cause);
  }
  
  
    public AndroidException(Exception cause) {
    super(cause);
  
      this.$$robo$init();
  
      siteCause(this, cause);
    }
  
  /**
   * Asks the init call site only while the field is null, so repeated calls keep the first
   * non-null result; if that call site returns null, the next call asks again.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = siteInit(this);
    }
  }
  
  @Override
  public java.lang.Object $$robo$getData() {
    return this.__robo_data__;
  }

  // Dispatches the constructor through Robolectric's invokedynamic bootstrap, linked once per cell.
  private static void siteNoArgs(AndroidException receiver) {
    // Cell use across the class: 0/3/5/7 hold constructor call sites, 2/4/6/8 their target
    // handles, 1 and 10 the bootstrap handles and 9 the init call site, which makes eleven cells
    // in all.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", noArgsSiteType(),
                noArgsConstructorHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    // invokeExact needs the target type to be exactly (AndroidException)void, which Linkage.site
    // has already checked against noArgsSiteType.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * If the lookup fails, the error is cached in cell 1 and rethrown by get(); each site that calls
   * this then stores that same error in its own cell.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Matches the bootstrap signature (Lookup, name, type, target handle, int) and returns a
   * CallSite.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class,
        int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  /**
   * The site type puts the receiver first, while the target type below leaves it out because
   * findSpecial adds the receiver itself.
   */
  private static MethodType noArgsSiteType() {
    Class<?>[] parameters = {AndroidException.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * findSpecial with AndroidException as the special caller binds the private method without
   * virtual dispatch, giving a handle of type (AndroidException)void.
   */
  private static MethodHandle noArgsConstructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,
            MethodHandles.lookup()
                .findSpecial(AndroidException.class, "$$robo$$android_util_AndroidException$__constructor__",
                    noArgsConstructorType(), AndroidException.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(2, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType noArgsConstructorType() {
    Class<?>[] parameters = {};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Same pattern as siteNoArgs, using cells 3 and 4 and the one-String signature.
   */
  private static void siteName(AndroidException receiver, String name) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", nameSiteType(),
                nameConstructorHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(receiver, name);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType nameSiteType() {
    Class<?>[] parameters = {AndroidException.class, String.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle nameConstructorHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,
            MethodHandles.lookup()
                .findSpecial(AndroidException.class, "$$robo$$android_util_AndroidException$__constructor__",
                    nameConstructorType(), AndroidException.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(4, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType nameConstructorType() {
    Class<?>[] parameters = {String.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Same pattern using cells 5 and 6; the cause argument is typed Throwable here.
   */
  private static void siteNameCause(AndroidException receiver, String name, Throwable cause) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", nameCauseSiteType(),
                nameCauseConstructorHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(receiver, name, cause);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType nameCauseSiteType() {
    Class<?>[] parameters = {AndroidException.class, String.class, Throwable.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle nameCauseConstructorHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6,
            MethodHandles.lookup()
                .findSpecial(AndroidException.class, "$$robo$$android_util_AndroidException$__constructor__",
                    nameCauseConstructorType(), AndroidException.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(6, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType nameCauseConstructorType() {
    Class<?>[] parameters = {String.class, Throwable.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Uses cells 7 and 8; the cause is typed Exception, so this site's type differs from the one
   * used by siteNameCause.
   */
  private static void siteCause(AndroidException receiver, Exception cause) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", causeSiteType(),
                causeConstructorHandle(), 0),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(7, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(receiver, cause);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodType causeSiteType() {
    Class<?>[] parameters = {AndroidException.class, Exception.class};
    return MethodType.methodType(void.class, parameters);
  }

  private static MethodHandle causeConstructorHandle() {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8,
            MethodHandles.lookup()
                .findSpecial(AndroidException.class, "$$robo$$android_util_AndroidException$__constructor__",
                    causeConstructorType(), AndroidException.class), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(8, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType causeConstructorType() {
    Class<?>[] parameters = {Exception.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Links the init site through the separate bootstrapInit method, with the name "initializing"
   * and no target handle or int argument.
   */
  private static java.lang.Object siteInit(AndroidException receiver) {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        linked = Linkage.keep(9,
            Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
            null);
      } catch (LinkageError error) {
        linked = Linkage.keep(9, null, error);
      }
    }
    try {
      // The cast to Object with invokeExact keeps the call's type as (AndroidException)Object,
      // matching initSiteType.
      return (java.lang.Object) ((CallSite) linked.get()).getTarget().invokeExact(receiver);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try {
        linked = Linkage.keep(10,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
            null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(10, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(10, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * bootstrapInit takes only the three standard bootstrap arguments.
   */
  private static MethodType initBootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initSiteType() {
    Class<?>[] parameters = {AndroidException.class};
    return MethodType.methodType(java.lang.Object.class, parameters);
  }

// Holds each lazily linked call site or method handle, or the error from linking it.
private static final class Linkage {
  /**
   * One slot per site or handle; a null slot means that slot has not been linked yet.
   */
  static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(11);
  final Object value;
  final LinkageError error;

  /**
   * Exactly one of value and error is meant to be used: get() returns the value only when error is
   * null.
   */
  Linkage(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
  }

  static Linkage keep(int index, Object value, LinkageError error) {
    // compareAndSet lets the first thread to finish linking win; a thread that loses the race
    // drops its own result and returns the stored one, so every caller sees the same object.
    cells.compareAndSet(index, null, new Linkage(value, error));
    return cells.get(index);
  }

  /**
   * Throws a cached linking error each time it is read, so a failed link does not retry.
   */
  Object get() {
    if (error != null) throw error;
    return value;
  }

  /**
   * arguments are (lookup, name, site type, extra bootstrap arguments...), and the bootstrap
   * handle receives them as its parameters.
   */
  static Object site(MethodHandle bootstrap, Object... arguments) {
    try {
      Object value = bootstrap.invokeWithArguments(arguments);

      if (!(value instanceof CallSite)) {
        throw new ClassCastException();
      }
      // arguments[2] is the expected site type; for siteName the target must be exactly
      // (AndroidException,String)void or linking fails.
      if (!((CallSite)value).getTarget().type().equals(arguments[2])) {
        throw new WrongMethodTypeException();
      }

      return value;
    } catch (Error ex) {
      throw ex;
    } catch (Throwable ex) {
      // Non-Error failures, including the ClassCastException and WrongMethodTypeException above,
      // become BootstrapMethodError, which is a LinkageError and so is cached by the caller's
      // catch.
      throw new BootstrapMethodError(ex);
    }
  }

  /**
   * Requires a bootstrap taking at least two parameters with Lookup first, then passes its result
   * through an identity handle of the class in arguments[2], which casts it to that class.
   */
  static Object constant(MethodHandle bootstrap, Object... arguments) {
    try {
      if (bootstrap.type().parameterCount() < 2 ||
          bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
        throw new BootstrapMethodError();
      }

      return MethodHandles.identity((Class<?>) arguments[2])
          .invoke(bootstrap.invokeWithArguments(arguments));
    } catch (Error ex) {
      throw ex;
    } catch (Throwable ex) {
      throw new BootstrapMethodError(ex);
    }
  }

  /**
   * Converts a reflective lookup failure into the LinkageError that normal linking would raise, so
   * it can be cached like any other link error.
   */
  static LinkageError failure(ReflectiveOperationException ex) {
    // A LinkageError cause is returned unchanged instead of being wrapped.
    if (ex.getCause() instanceof LinkageError) {
      return (LinkageError)ex.getCause();
    }
    // Starts from the general case and narrows it; for example, a NoSuchMethodException with no
    // cause becomes a NoSuchMethodError with the same message, and that exception becomes its
    // cause.
    LinkageError error = new IncompatibleClassChangeError(ex.getMessage());

    if (ex instanceof IllegalAccessException) {
      error = new IllegalAccessError(ex.getMessage());
    }

    if (ex instanceof NoSuchMethodException) {
      error = new NoSuchMethodError(ex.getMessage());
    }

    if (ex instanceof NoSuchFieldException) {
      error = new NoSuchFieldError(ex.getMessage());
    }

    // Keeps the underlying cause when there is one, otherwise the reflective exception itself.
    error.initCause(ex.getCause() == null ? ex : ex.getCause());

    return error;
  }

  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
    // The unchecked cast is erased at runtime, so the original throwable escapes without being
    // wrapped; the RuntimeException return type only lets callers write throw pass(...), and the
    // method never returns.
    throw (T)ex;
  }
}
}
