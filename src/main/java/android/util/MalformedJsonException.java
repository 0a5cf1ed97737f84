/*
 * Exception type, an IOException, for input that failed JSON parsing; its message-taking
 * constructor is routed through a call site. That constructor hands the message to IOException,
 * runs $$robo$init to fill __robo_data__ through the initializing site, then dispatches an empty
 * $$robo$$ body through invokeConstructor. Linkage.cells holds five entries shared by all
 * instances: the constructor site with its bootstrap and target handles, and the initializing site
 * with its own bootstrap handle.
 */
package android.util;

import com.google.errorprone.annotations.DoNotMock;

import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Thrown when input could not be parsed as valid JSON due to syntax errors.
 */
@DoNotMock("This class is final. Consider either:\n"
  + "1. Using the real class.\n"
  + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
  + "3. If it cannot function on the JVM, adding or enhancing a Robolectric"
  + " Shadow for it")
public class MalformedJsonException extends IOException implements ShadowedObject {

  /**
   * Constructs a new exception with the given message.
   *
   * @param msg the detail message for this exception.
   */
  public MalformedJsonException(String msg) {
    // super(msg) must be the first statement, so the message is set on IOException before the hook
    // and the dispatched body run; the dispatched body never touches it.
    super(msg);
    $$robo$init();
    invokeConstructor(this, msg);
  }
  
  private static long serialVersionUID = 1L;
  
  // Caches linked call sites and method handles, one cell per index.
  private static final class Linkage {
    /**
     * Slots 0 to 4, each owned by exactly one helper below; a new helper needs a free index and a
     * larger array.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
  
    final Object value;
    final LinkageError error;
  
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
  
    static Linkage keep(int cell, Object value, LinkageError error) {
      // The first stored entry wins; losers of a race read the winner's entry, so a cached failure
      // is also shared and never retried.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }
  
    Object get() throws LinkageError {
      if (error != null) {
        throw error;
      }
      return value;
    }
  
    /**
     * Returns the site only when it is a CallSite whose target type equals arguments[2], here
     * (MalformedJsonException, String)void. Errors propagate unchanged and other throwables become
     * BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) throws Error {
      try {
        Object site = (Object) bootstrap.invokeWithArguments(arguments);
        if (site instanceof CallSite) {
          if (((CallSite) site).getTarget().type().equals(arguments[2])) {
            return site;
          }
          throw new WrongMethodTypeException();
        }
        throw new ClassCastException();
      } catch (Error throwable) {
        throw throwable;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }
  
    static Object constant(MethodHandle bootstrap, Object... arguments) throws Error {
      try {
        if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
          return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        }
        throw new BootstrapMethodError();
      } catch (Error throwable) {
        throw throwable;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }
  
    /**
     * A LinkageError cause is returned directly; otherwise a reflective lookup failure becomes the
     * matching LinkageError, with IncompatibleClassChangeError as the fallback.
     */
    static LinkageError failure(ReflectiveOperationException exception) {
      if (exception.getCause() instanceof LinkageError) {
        return (LinkageError) exception.getCause();
      } else {
        LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
        if (exception instanceof IllegalAccessException) {
          error = new IllegalAccessError(exception.getMessage());
        }
        if (exception instanceof NoSuchMethodException) {
          error = new NoSuchMethodError(exception.getMessage());
        }
        if (exception instanceof NoSuchFieldException) {
          error = new NoSuchFieldError(exception.getMessage());
        }
        error.initCause((exception.getCause() == null) ? exception : exception.getCause());
        return error;
      }
    }
  
    /**
     * Declared to return RuntimeException only so callers can write throw Linkage.pass(...); it
     * always throws.
     */
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      // Throw the exception by tricking the compiler's type checking.
      // The only instances of Throwable at this point should be an
      // Error or RuntimeException, since the method body for the
      // original method did not declare any Exception than
      // RuntimeException.
      throw ((T) throwable);
    }
  }

  /**
   * Constructs a new instance.
   */
  public MalformedJsonException() {
    // The implicit super() leaves the message null, and only the initialization hook runs; no
    // __constructor__ body is dispatched.
    $$robo$init();
  }

  /**
   * The null check makes the initializing site run at most once per instance.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = invokeInitializing(this);
    }
  }
  transient public Object __robo_data__;
  public Object $$robo$getData() {
    return __robo_data__;
  }
  
  private void __constructor__(final java.lang.String message) {
    $$robo$$android_util_MalformedJsonException$__constructor__(message);
  }
  /**
   * Empty because IOException already holds the message, so the dispatched body has nothing to
   * store.
   */
  private void $$robo$$android_util_MalformedJsonException$__constructor__(final java.lang.String message) {
  }
  /**
   * Links slot 0 once from the bootstrap handle, the site type, the target handle and a trailing
   * 0; a LinkageError raised while linking is cached and rethrown on every later construction.
   */
  private static void invokeConstructor(final MalformedJsonException exception, final java.lang.String message) {
  	Linkage linked = Linkage.cells.get(0);
  	if (linked == null) {
  	  try {
  	    linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", invokeConstructorType(), constructorTargetHandle(), 0), null);
  	  } catch (LinkageError throwable) {
  	    linked = Linkage.keep(0, null, throwable);
  	  }
  	}
  	// invokeExact requires the static types (MalformedJsonException, String) to match
  	// invokeConstructorType exactly.
  	try {
  	  ((CallSite) linked.get()).getTarget().invokeExact(exception, message);
  	} catch (Throwable throwable) {
  	  throw Linkage.pass(throwable);
  	}
  }
  private static MethodHandle bootstrapHandle() {
  	Linkage linked = Linkage.cells.get(1);
  	if (linked == null) {
  	  try {
  	    linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
  	  } catch (ReflectiveOperationException exception) {
  	    linked = Linkage.keep(1, null, Linkage.failure(exception));
  	  } catch (LinkageError throwable) {
  	    linked = Linkage.keep(1, null, throwable);
  	  }
  	}
  	return ((MethodHandle) linked.get());
  }
  private static MethodType bootstrapType() {
  	java.lang.Class<?>[] parameters = new java.lang.Class<?>[]{
  	  MethodHandles.Lookup.class,
  	  String.class,
  	  MethodType.class,
  	  MethodHandle.class,
  	  int.class
  	};
  	return MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
  }
  private static MethodType invokeConstructorType() {
  	java.lang.Class<?>[] parameters = new java.lang.Class<?>[]{
  	  android.util.MalformedJsonException.class,
  	  java.lang.String.class
  	};
  	return MethodType.methodType(void.class, parameters);
  }
  /**
   * findSpecial prepends a MalformedJsonException parameter, so this handle's type matches the
   * site type even though constructorTargetType lists only the String.
   */
  private static MethodHandle constructorTargetHandle() {
  	Linkage linked = Linkage.cells.get(2);
  	if (linked == null) {
  	  try {
  	    linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(android.util.MalformedJsonException.class, "$$robo$$android_util_MalformedJsonException$__constructor__", constructorTargetType(), android.util.MalformedJsonException.class), null);
  	  } catch (ReflectiveOperationException exception) {
  	    linked = Linkage.keep(2, null, Linkage.failure(exception));
  	  } catch (LinkageError throwable) {
  	    linked = Linkage.keep(2, null, throwable);
  	  }
  	}
  	return ((MethodHandle) linked.get());
  }
  private static MethodType constructorTargetType() {
  	java.lang.Class<?>[] parameters = new java.lang.Class<?>[]{
  	  java.lang.String.class
  	};
  	return MethodType.methodType(void.class, parameters);
  }
  /**
   * Uses bootstrapInit with no target handle; the linked site takes the exception and returns the
   * Object stored in __robo_data__.
   */
  private static Object invokeInitializing(final MalformedJsonException exception) {
  	Linkage linked = Linkage.cells.get(3);
  	if (linked == null) {
  	  try {
  	    linked = Linkage.keep(3, Linkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initializingType()), null);
  	  } catch (LinkageError throwable) {
  	    linked = Linkage.keep(3, null, throwable);
  	  }
  	}
  	try {
  	  return (Object) ((CallSite) linked.get()).getTarget().invokeExact(exception);
  	} catch (Throwable throwable) {
  	  throw Linkage.pass(throwable);
  	}
  }
  private static MethodHandle bootstrapInitHandle() {
  	Linkage linked = Linkage.cells.get(4);
  	if (linked == null) {
  	  try {
  	    linked = Linkage.keep(4, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
  	  } catch (ReflectiveOperationException exception) {
  	    linked = Linkage.keep(4, null, Linkage.failure(exception));
  	  } catch (LinkageError throwable) {
  	    linked = Linkage.keep(4, null, throwable);
  	  }
  	}
  	return ((MethodHandle) linked.get());
  }
  private static MethodType bootstrapInitType() {
  	java.lang.Class<?>[] parameters = new java.lang.Class<?>[]{
  	  MethodHandles.Lookup.class,
  	  String.class,
  	  MethodType.class
  	};
  	return MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
  }
  /**
   * Returns Object so the site's result can be assigned straight to __robo_data__.
   */
  private static MethodType initializingType() {
  	java.lang.Class<?>[] parameters = new java.lang.Class<?>[]{
  	  android.util.MalformedJsonException.class
  	};
  	return MethodType.methodType(java.lang.Object.class, parameters);
  }
}
