/*
 * An unchecked exception built on AndroidRuntimeException that carries either a message or a
 * wrapped Exception. Each of the two argument constructors runs its super constructor, then sets
 * up instance data, then sends its argument through its own call site linked lazily through
 * InvokeDynamicSupport.bootstrap; the no-argument constructor only sets up data. Handles, call
 * sites and linking errors live in a seven-slot static Linkage table, where the first entry stored
 * in a slot is kept and reused.
 */
package android.os;

import android.util.AndroidRuntimeException;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Runtime exception for problems with parcelable data.
 */
public class BadParcelableException extends AndroidRuntimeException implements
    ShadowedObject {
  /**
   * Set by $$robo$init and kept once non-null; transient, so Java serialization skips it.
   */
  public transient Object __robo_data__;

  private void $$robo$$android_os_BadParcelableException$__constructor__(String msg) {}
  private void $$robo$$android_os_BadParcelableException$__constructor__(Exception e) {}
  private void __constructor__(String msg) {
    $$robo$$android_os_BadParcelableException$__constructor__(msg);
  }
  /**
   * The message reaches the superclass first; the call site runs last, after instance data exists.
   */
  public BadParcelableException(String msg) {
    super(msg);
                $$robo$init();
                
    stringConstructorSite(this, msg);
  }

  private void __constructor__(Exception e) {
    $$robo$$android_os_BadParcelableException$__constructor__(e);
  }
  /**
   * The exception becomes the superclass cause before data setup and the call site.
   */
  public BadParcelableException(Exception e) {
    super(e);
                $$robo$init();
                
    exceptionConstructorSite(this, e);
  }

  /**
   * No message or cause, and no constructor call site runs.
   */
  public BadParcelableException() {
                $$robo$init();
                
  }

  /**
   * Runs the init call site only while __robo_data__ is null; a null result makes the next call
   * run it again.
   */
  protected void $$robo$init() {
    if (BadParcelableException.this.__robo_data__ == null) {
        BadParcelableException.this.__robo_data__ = initSite(this);
    }
  }

  public Object $$robo$getData() {
      return __robo_data__;
  }


  /**
   * Links on first use with slot 0 for the site and slot 2 for the String body handle, passing the
   * name __constructor__, the site type, the handle and the int 0; a LinkageError is cached and
   * rethrown by every later call.
   */
  private static void stringConstructorSite(BadParcelableException instance, String msg) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                    "__constructor__", stringConstructorType(), stringConstructorHandle(), 0), null);
        } catch (LinkageError e) {
            linkage = Linkage.keep(0, null, e);
        }
    }

        // invokeExact needs (BadParcelableException, String) with a void result to equal the
        // target type checked in site().
        try {
        ((CallSite) linkage.get()).getTarget().invokeExact(instance, msg);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
  }

  /**
   * Slot 1 holds InvokeDynamicSupport.bootstrap, shared by both constructor sites.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
        try {
            linkage =
                    Linkage.keep(1,
                            MethodHandles.lookup()
                                    .findStatic(
                                            InvokeDynamicSupport.class,
                                            "bootstrap",
                                            bootstrapType()), null);
        } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(1, null, Linkage.failure(e));
        } catch (LinkageError e) {
            linkage = Linkage.keep(1, null, e);
        }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * Matches the five values Linkage.site passes: lookup, name, type, handle and an int.
   */
  private static MethodType bootstrapType() {
    Class<?>[] args =
            new Class<?>[] {MethodHandles.Lookup.class, String.class,
                MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, args);
        }

  /**
   * Receiver first, so it equals the findSpecial handle type for the String body.
   */
  private static MethodType stringConstructorType() {
   Class<?>[] args =
            new Class<?>[] {BadParcelableException.class, String.class};
    return MethodType.methodType(void.class, args);
  }
  /**
   * Both private bodies share one name; stringImplType selects the String overload, and
   * findSpecial prepends the receiver, giving (BadParcelableException, String)void.
   */
  private static MethodHandle stringConstructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
            try {
            MethodHandle handle;
            handle =
                    MethodHandles.lookup()
                            .findSpecial(
                                    BadParcelableException.class,
                                    "$$robo$$android_os_BadParcelableException$__constructor__",
                                    stringImplType(),
                                    BadParcelableException.class);
            linkage = Linkage.keep(2, handle, null);
        } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(2, null, Linkage.failure(e));
        } catch (LinkageError e) {
            linkage = Linkage.keep(2, null, e);
        }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType stringImplType() {
    Class<?>[] args =
            new Class<?>[] {String.class};
    return MethodType.methodType(void.class, args);
  }

  /**
   * Same pattern using slots 3 and 4; the catch variable is named error because e is already the
   * Exception parameter.
   */
  private static void exceptionConstructorSite(BadParcelableException instance, Exception e) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
        try {
            linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                    "__constructor__", exceptionConstructorType(), exceptionConstructorHandle(), 0), null);
        } catch (LinkageError error) {
            linkage = Linkage.keep(3, null, error);
        }
    }

        // The static types (BadParcelableException, Exception) must equal exceptionConstructorType
        // for invokeExact to accept the call.
        try {
    ((CallSite) linkage.get()).getTarget().invokeExact(instance, e);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
  }

  private static MethodType exceptionConstructorType() {
    Class<?>[] args =
            new Class<?>[] {BadParcelableException.class, Exception.class};
    return MethodType.methodType(void.class, args);
  }

  /**
   * exceptionImplType selects the Exception overload of the shared body name; the handle becomes
   * (BadParcelableException, Exception)void.
   */
  private static MethodHandle exceptionConstructorHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
        try {
            MethodHandle handle;
            handle =
                    MethodHandles.lookup()
                            .findSpecial(
                                    BadParcelableException.class,
                                    "$$robo$$android_os_BadParcelableException$__constructor__",
                                    exceptionImplType(),
                                    BadParcelableException.class);
            linkage = Linkage.keep(4, handle, null);
        } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(4, null, Linkage.failure(e));
        } catch (LinkageError e) {
            linkage = Linkage.keep(4, null, e);
        }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType exceptionImplType() {
    Class<?>[] args = new Class<?>[] {Exception.class};
    return MethodType.methodType(void.class, args);
  }


  /**
   * Links through bootstrapInit with lookup, the name "initializing" and the type, with no target
   * handle, caching the site in slot 5.
   */
  private static Object initSite(BadParcelableException instance) {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
        try {
           MethodHandle handle = initHandle();
           linkage = Linkage.keep(5, Linkage.site(handle, MethodHandles.lookup(), "initializing", initType()), null);
        } catch (LinkageError e) {
            linkage = Linkage.keep(5, null, e);
    }
    }

        try {
            // The (Object) cast keeps the invokeExact descriptor equal to initType,
            // (BadParcelableException)Object.
            return (Object) (((CallSite) linkage.get()).getTarget().invokeExact(instance));
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
  }

  /**
   * Slot 6 caches the bootstrapInit handle or its lookup failure.
   */
  private static MethodHandle initHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
        try {
            linkage =
                    Linkage.keep(6,
                            MethodHandles.lookup()
                                    .findStatic(
                                            InvokeDynamicSupport.class,
                                            "bootstrapInit",
                                            initBootstrapType()), null);
        } catch (ReflectiveOperationException e) {
            linkage = Linkage.keep(6, null, Linkage.failure(e));
        } catch (LinkageError e) {
            linkage = Linkage.keep(6, null, e);
        }
    }
    return (MethodHandle) linkage.get();
    }

  private static MethodType initBootstrapType() {
        Class<?>[] args =
                new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(CallSite.class, args);
    }

  private static MethodType initType() {
    Class<?>[] args =
            new Class<?>[] {BadParcelableException.class};
    return MethodType.methodType(Object.class, args);
        }
  private static final class Linkage {
    /**
     * Slots: 0 String site, 1 bootstrap, 2 String body, 3 Exception site, 4 Exception body, 5 init
     * site, 6 bootstrapInit.
     */
    static final AtomicReferenceArray<Linkage> cells =
            new AtomicReferenceArray<Linkage>(7);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }

    /**
     * compareAndSet stores only into an empty slot, so every caller gets the first entry stored
     * there.
     */
    static Linkage keep(int number, Object value, LinkageError error) {
        cells.compareAndSet(number, null, new Linkage(value, error));
        return cells.get(number);
    }

    /**
     * A cached error is rethrown on each call, so a failed link keeps failing the same way.
     */
    Object get() {
        if (error != null) {
            throw error;
    }
        return value;
    }

    /**
     * The result must be a CallSite whose target type equals args[2]; Errors pass through and
     * other throwables become BootstrapMethodError, a LinkageError the callers cache.
     */
    static Object site(MethodHandle handle, Object... args) {
        try {
            Object result = handle.invokeWithArguments(args);
            if (!(result instanceof CallSite)) {
                throw new ClassCastException();
            }
            if (!((CallSite) result).getTarget().type().equals(args[2])) {
                throw new WrongMethodTypeException();
            }
            return result;
        } catch (Error e) {
            throw e;
        } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
        }
    }

    /**
     * Requires a handle of at least two parameters starting with Lookup; the result is passed
     * through an identity handle for the Class in args[2].
     */
    static Object constant(MethodHandle handle, Object... args) {
        try {
            if (handle.type().parameterCount() < 2
                    || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            Class<?> type = (Class<?>) args[2];
            Object result = handle.invokeWithArguments(args);
            return MethodHandles.identity(type).invoke(result);
        } catch (Error e) {
            throw e;
        } catch (Throwable e) {
            throw new BootstrapMethodError(e);
        }
    }

    /**
     * A LinkageError cause is returned directly; otherwise the reflective exception type picks the
     * Error subclass, defaulting to IncompatibleClassChangeError, with the original cause, or the
     * exception itself, attached.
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

   /**
    * Rethrows any throwable undeclared through an erased cast; the return type only lets callers
    * write throw pass(t).
    */
   static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
     throw (T) throwable;
    }
  }
}
