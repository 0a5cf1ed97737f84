/*
 * LinkSpec holds a url string and an int start/end pair, and its constructor runs through call
 * sites obtained from Robolectric's InvokeDynamicSupport bootstrap methods. Construction first
 * fills __robo_data__ through an "initializing" call site, then invokes a "__constructor__" call
 * site built around the private empty body. Every call site and handle is linked lazily on first
 * use and cached in one of five CallSiteLinkage.cells slots. A linking failure is cached as well,
 * so each later use rethrows that same error.
 */
package android.text.util;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class LinkSpec implements ShadowedObject {
  /**
   * Holds whatever the init call site returned for this instance; $$robo$init sets it only while
   * it is null.
   */
  public transient Object __robo_data__;
  String url;
  int start;
  int end;

  /**
   * The empty body is looked up by constructorHandle and handed to the bootstrap method as its
   * MethodHandle argument.
   */
  private void $$robo$$android_text_util_LinkSpec$__constructor__() {}

  private void __constructor__() {
    $$robo$$android_text_util_LinkSpec$__constructor__();
  }

  LinkSpec() {
    // Init runs before the constructor call site, so __robo_data__ is already set when that call
    // site is invoked.
    $$robo$init();
    runConstructor(this);
  }

  protected void $$robo$init() {
    if (this.__robo_data__ == null) {
      this.__robo_data__ = runInit(this);
    }
  }

  public Object $$robo$getData() {
    return this.__robo_data__;
  }

  /**
   * Slot 0 caches the call site, linked with the name "__constructor__", type (LinkSpec)void, the
   * constructor handle and the int 0. Because createCallSite checked the target type, invokeExact
   * with one LinkSpec argument and no result matches it.
   */
  private static void runConstructor(LinkSpec linkSpec) {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
    if (callSiteLinkage == null) {
      try {
        callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError le) {
        callSiteLinkage = CallSiteLinkage.keep(0, null, le);
      }
    }
    try {
      ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(linkSpec);
    } catch (Throwable th) {
      // pass rethrows th unchanged, so checked exceptions from the target escape without being
      // wrapped.
      throw CallSiteLinkage.pass(th);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Slot 1 caches the bootstrap handle; a reflective lookup failure is turned into a
    // LinkageError by failure() and stored.
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
    if (callSiteLinkage == null) {
      try {
        callSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException re) {
        callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(re));
      } catch (LinkageError le) {
        callSiteLinkage = CallSiteLinkage.keep(1, null, le);
      }
    }
    return (MethodHandle) callSiteLinkage.get();
  }

  private static MethodType bootstrapType() {
    // Matches bootstrap(Lookup, String, MethodType, MethodHandle, int) returning CallSite.
    Class[] parameters = new Class[5];
    parameters[0] = MethodHandles.Lookup.class;
    parameters[1] = String.class;
    parameters[2] = MethodType.class;
    parameters[3] = MethodHandle.class;
    parameters[4] = Integer.TYPE;
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorType() {
    Class[] parameters = new Class[1];
    parameters[0] = LinkSpec.class;
    return MethodType.methodType(Void.TYPE, parameters);
  }

  private static MethodHandle constructorHandle() {
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
    if (callSiteLinkage == null) {
      try {
        // findSpecial with LinkSpec as the caller binds the private method directly; the handle's
        // type is (LinkSpec)void, the same as constructorType.
        callSiteLinkage = CallSiteLinkage.keep(2, MethodHandles.lookup().findSpecial(LinkSpec.class, "$$robo$$android_text_util_LinkSpec$__constructor__", noArgVoidType(), LinkSpec.class), null);
      } catch (ReflectiveOperationException re) {
        callSiteLinkage = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(re));
      } catch (LinkageError le) {
        callSiteLinkage = CallSiteLinkage.keep(2, null, le);
      }
    }
    return (MethodHandle) callSiteLinkage.get();
  }

  private static MethodType noArgVoidType() {
    return MethodType.methodType(Void.TYPE, new Class[0]);
  }

  private static Object runInit(LinkSpec linkSpec) {
    // Slot 3 caches a call site from bootstrapInit, named "initializing", with type
    // (LinkSpec)Object; its result becomes __robo_data__.
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(3);
    if (callSiteLinkage == null) {
      try {
        callSiteLinkage = CallSiteLinkage.keep(3, CallSiteLinkage.createCallSite(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError le) {
        callSiteLinkage = CallSiteLinkage.keep(3, null, le);
      }
    }
    try {
      return (Object) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(linkSpec);
    } catch (Throwable th) {
      throw CallSiteLinkage.pass(th);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    // Slot 4 caches the bootstrapInit handle, resolved like bootstrapHandle.
    CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(4);
    if (callSiteLinkage == null) {
      try {
        callSiteLinkage = CallSiteLinkage.keep(4, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException re) {
        callSiteLinkage = CallSiteLinkage.keep(4, null, CallSiteLinkage.failure(re));
      } catch (LinkageError le) {
        callSiteLinkage = CallSiteLinkage.keep(4, null, le);
      }
    }
    return (MethodHandle) callSiteLinkage.get();
  }

  private static MethodType initBootstrapType() {
    Class[] parameters = new Class[3];
    parameters[0] = MethodHandles.Lookup.class;
    parameters[1] = String.class;
    parameters[2] = MethodType.class;
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initType() {
    Class[] parameters = new Class[1];
    parameters[0] = LinkSpec.class;
    return MethodType.methodType(Object.class, parameters);
  }

  private static final class CallSiteLinkage {
    /**
     * Slot indices: 0 constructor call site, 1 bootstrap handle, 2 constructor handle, 3 init call
     * site, 4 init bootstrap handle.
     */
    static final AtomicReferenceArray<CallSiteLinkage> cells;
    final LinkageError error;
    final Object value;

    static {
      cells = new AtomicReferenceArray<CallSiteLinkage>(5);
    }

    CallSiteLinkage(Object value, LinkageError linkageError) {
      this.value = value;
      this.error = linkageError;
    }

    static CallSiteLinkage keep(int i, Object value, LinkageError linkageError) {
      // Racing threads may each build an entry, but compareAndSet from null keeps only the first.
      // Reading the slot back hands every caller that winner, even a failed one when this caller
      // succeeded.
      cells.compareAndSet(i, null, new CallSiteLinkage(value, linkageError));
      return cells.get(i);
    }

    Object get() {
      if (this.error != null) {
        // A cached linking failure is thrown again on every use, not retried.
        throw this.error;
      }
      return this.value;
    }
    static Object createCallSite(MethodHandle methodHandle, Object... args) {
      try {
        Object value = methodHandle.invokeWithArguments(args);
        if (value instanceof CallSite) {
          // args[2] is the requested MethodType, since args is (lookup, name, type, ...); a
          // call site whose target type differs would break invokeExact, so it is rejected.
          if (((CallSite) value).getTarget().type().equals(args[2])) {
            return value;
          }
        } else {
          // Both this exception and the WrongMethodTypeException below are not Errors, so the last
          // catch wraps them in BootstrapMethodError.
          throw new ClassCastException();
        }

        throw new WrongMethodTypeException();
      } catch (Error e) {
        throw e;
      } catch (Throwable th) {
        throw new BootstrapMethodError(th);
      }
    }


    static Object constant(MethodHandle methodHandle, Object... args) {
      try {
        // The handle must take at least two parameters, and the first must be a Lookup. Otherwise
        // it fails before being invoked.
        if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        // args[2] is the Class used to check the produced constant's type.
        return MethodHandles.identity((Class) args[2]).invoke(methodHandle.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable th) {
        throw new BootstrapMethodError(th);
      }
    }

    /**
     * Example: a NoSuchMethodException without a cause becomes a NoSuchMethodError whose cause is
     * that exception. A cause that is already a LinkageError is returned unchanged, and unmatched
     * types fall back to IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      LinkageError error;
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        error = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(e.getMessage());
      }
      Throwable cause;
      if (e.getCause() == null) {
        cause = e;
      } else {
        cause = e.getCause();
      }
      error.initCause(cause);
      return error;
    }

    /**
     * The cast to T is erased, so any throwable is rethrown without checked-exception handling.
     * The RuntimeException return type lets callers write "throw pass(th)", though the method
     * never returns.
     */
    static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
      throw (T) th;
    }
  }
}
