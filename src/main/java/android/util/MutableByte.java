/*
 * Holds one public byte that callers read and write directly, but sets it from the value
 * constructor through Robolectric's invokedynamic linking instead of a plain assignment. Each
 * constructor first calls $$robo$init, which links an "initializing" call site and stores its
 * result per instance in __robo_data__. The byte constructor then links a "__constructor__" call
 * site whose target is the private method that assigns value. Call sites, bootstrap handles and
 * linkage errors are cached in the five static slots of CallSiteLinkage.cells, so the first
 * result, success or failure, is reused by every later construction.
 */
package android.util;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.MethodHandles;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;

/**
 * Mutable byte container.
 */
@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric"
        + " Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a"
        + " Robolectric Shadow for it")
public class MutableByte
    implements
        org.robolectric.internal.bytecode.ShadowedObject
{
/**
 * constructorHandle finds this method by its exact name and (byte)void type, so renaming it makes
 * linkage fail with a NoSuchMethodError cached in slot 2.
 */
private void $$robo$$android_util_MutableByte$__constructor__(byte value) {
    this.value = value;
}

private void __constructor__(byte value) {
  $$robo$$android_util_MutableByte$__constructor__(value);
}

/**
 * Initialization runs before the body, so __robo_data__ is already set when the linked target
 * assigns value; new MutableByte((byte) 5) ends with value == 5.
 */
public MutableByte(byte value) {
    $$robo$init();
    constructorSite(this, value);
}

/**
 * Sets up only the per-instance data; value keeps the default 0.
 */
public MutableByte() { $$robo$init(); }



  public byte value;

  /**
   * Null until $$robo$init runs; transient, so Java serialization skips it.
   */
  public transient java.lang.Object __robo_data__;

  /**
   * initSite runs only while __robo_data__ is null, so repeated calls keep the first non-null
   * result.
   */
  protected void $$robo$init() {
                    if (__robo_data__ == null) {
                        __robo_data__ = initSite(this);
                    }
                }public java.lang.Object $$robo$getData() {
    return __robo_data__;
    }

/**
 * Routes the value constructor through Robolectric's invokedynamic bootstrap.
 */
    private static void constructorSite(MutableByte instance, byte value){
        // Slot 0 caches the linked constructor call site, or its LinkageError, for all instances.
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(0);
        // Two threads may both link here; keep stores only the first result and returns it, so
        // both use the same call site or error.
        if (callSite == null) {
            try {
              // Arguments are lookup, name, expected type, target handle and 0, matching the five
              // parameters of bootstrapType; site rejects a target whose type differs from
              // constructorType().
              java.lang.Object callSiteObj =
                  CallSiteLinkage.site(
                      bootstrapHandle(),
                      java.lang.invoke.MethodHandles.lookup(),
                      "__constructor__",
                      constructorType(),
                      constructorHandle(),
                      0);
              callSite = CallSiteLinkage.keep(0, callSiteObj, null);
            } catch (LinkageError e) {
              // Also catches errors rethrown from slots 1 and 2 by bootstrapHandle and
              // constructorHandle, so their failure is cached again in slot 0.
              callSite = CallSiteLinkage.keep(0, null, e);
            }
          }
          // invokeExact needs the static types to match (MutableByte, byte)void exactly; a cached
          // error thrown by get() reaches the catch below and is rethrown unchanged.
          try {
            ((java.lang.invoke.CallSite) callSite.get()).getTarget().invokeExact(instance, value);
            return;
          } catch (Throwable t) {
            // pass rethrows any Throwable unwrapped, checked ones included; the throw keyword only
            // tells the compiler that control ends here.
            throw CallSiteLinkage.<RuntimeException>pass(t);
          }
} private static java.lang.invoke.MethodHandle bootstrapHandle() {
                    CallSiteLinkage bootstrapCallSite = CallSiteLinkage.cells.get(1);
                    if (bootstrapCallSite == null) {
                        try {
                            // findStatic needs the exact bootstrapType signature; a mismatch
                            // raises NoSuchMethodException, which failure turns into
                            // NoSuchMethodError.
                            java.lang.invoke.MethodHandle callSite = java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType());
                            bootstrapCallSite = CallSiteLinkage.keep(1, callSite, null);
                        } catch (ReflectiveOperationException e) {
                            bootstrapCallSite = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
                        } catch (LinkageError e) {
                            bootstrapCallSite = CallSiteLinkage.keep(1, null, e);
                        }
                    }
                    return (java.lang.invoke.MethodHandle) bootstrapCallSite.get();
                } private static java.lang.invoke.MethodType bootstrapType() {
                    java.lang.Class<?>[] bootstrapParameterTypes =
                        new java.lang.Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class };
                    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, bootstrapParameterTypes);
                } private static java.lang.invoke.MethodType constructorType() {
    java.lang.Class<?>[] constructorParameterTypes =
        new java.lang.Class<?>[] { android.util.MutableByte.class, byte.class };
    return java.lang.invoke.MethodType.methodType(void.class, constructorParameterTypes);
  }private static java.lang.invoke.MethodHandle constructorHandle() {
    CallSiteLinkage shadowConstructorCallSite = CallSiteLinkage.cells.get(2);
    if (shadowConstructorCallSite == null) {
      try {
        // findSpecial with this class as caller gives a non-virtual handle to the private method
        // with the receiver prepended, so (byte)void becomes (MutableByte, byte)void, matching
        // constructorType().
        java.lang.invoke.MethodHandle callSite =
            java.lang.invoke.MethodHandles.lookup().findSpecial(
                android.util.MutableByte.class,
                "$$robo$$android_util_MutableByte$__constructor__",
                constructorImplType(),
                android.util.MutableByte.class);
        shadowConstructorCallSite = CallSiteLinkage.keep(2, callSite, null);
      } catch (ReflectiveOperationException e) {
        shadowConstructorCallSite = CallSiteLinkage.keep(2, null, CallSiteLinkage.failure(e));
      } catch (LinkageError e) {
        shadowConstructorCallSite = CallSiteLinkage.keep(2, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) shadowConstructorCallSite.get();
  }private static java.lang.invoke.MethodType constructorImplType() {
    java.lang.Class<?>[] constructorParameterTypes =
        new java.lang.Class<?>[] { byte.class };
    return java.lang.invoke.MethodType.methodType(void.class, constructorParameterTypes);
  }

    private static java.lang.Object initSite(MutableByte shadowedObject){
        CallSiteLinkage callSite = CallSiteLinkage.cells.get(3);
        if (callSite == null) {
            try {
              // Only lookup, name and type are passed, matching initBootstrapType; the target must
              // have type (MutableByte)Object.
              java.lang.Object callSiteObj =
                  CallSiteLinkage.site(
                      initBootstrapHandle(),
                      java.lang.invoke.MethodHandles.lookup(),
                      "initializing",
                      initType());
              callSite = CallSiteLinkage.keep(3, callSiteObj, null);
            } catch (LinkageError e) {
              callSite = CallSiteLinkage.keep(3, null, e);
            }
          }
          try {
            // The Object cast keeps the invokeExact return type equal to the target's; another
            // cast would raise WrongMethodTypeException.
            return (java.lang.Object) ((java.lang.invoke.CallSite) callSite.get())
                .getTarget()
                .invokeExact(shadowedObject);
          } catch (Throwable t) {
            throw CallSiteLinkage.<RuntimeException>pass(t);
          }
} private static java.lang.invoke.MethodHandle initBootstrapHandle() {
                    CallSiteLinkage bootstrapCallSite = CallSiteLinkage.cells.get(4);
                    if (bootstrapCallSite == null) {
                        try {
                            java.lang.invoke.MethodHandle callSite = java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType());
                            bootstrapCallSite = CallSiteLinkage.keep(4, callSite, null);
                        } catch (ReflectiveOperationException e) {
                            bootstrapCallSite = CallSiteLinkage.keep(4, null, CallSiteLinkage.failure(e));
                        } catch (LinkageError e) {
                            bootstrapCallSite = CallSiteLinkage.keep(4, null, e);
                        }
                    }
                    return (java.lang.invoke.MethodHandle) bootstrapCallSite.get();
                } private static java.lang.invoke.MethodType initBootstrapType() {
                    java.lang.Class<?>[] bootstrapParameterTypes =
                        new java.lang.Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class };
                    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, bootstrapParameterTypes);
                } private static java.lang.invoke.MethodType initType() {
                    java.lang.Class<?>[] initParameterTypes =
                        new java.lang.Class<?>[] {
                          android.util.MutableByte.class
                        };
                    return java.lang.invoke.MethodType.methodType(java.lang.Object.class, initParameterTypes);
                }

  private static final class CallSiteLinkage {
    /**
     * Slots: 0 constructor call site, 1 its bootstrap handle, 2 constructor body handle, 3
     * initializing call site, 4 its bootstrap handle; null means not yet linked.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells =
        new java.util.concurrent.atomic.AtomicReferenceArray<>(5);

    final java.lang.Object value;
    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet fills only an empty slot, so the first stored result is never replaced and the
     * returned entry may not hold the arguments given.
     */
    static CallSiteLinkage keep(int method, java.lang.Object value, LinkageError error) {
      cells.compareAndSet(method, null, new CallSiteLinkage(value, error));
      return cells.get(method);
    }

    /**
     * A stored error is thrown on every call; value is returned only when there is none.
     */
    java.lang.Object get() {
      if (error != null) {
        throw error;
      } else {
        return value;
      }
    }

    /**
     * args[2] must be the expected MethodType; a non-CallSite result or a target of another type
     * is rejected.
     */
    static java.lang.Object site(
        java.lang.invoke.MethodHandle bootstrap, java.lang.Object... args) {
      try {
        java.lang.Object callSite = bootstrap.invokeWithArguments(args);
        if (!(callSite instanceof java.lang.invoke.CallSite)) {
          throw new ClassCastException();
        }
        if (!((java.lang.invoke.CallSite) callSite).getTarget().type().equals(args[2])) {
          throw new java.lang.invoke.WrongMethodTypeException();
        }
        return callSite;
      } catch (Error e) {
        // Errors pass through as they are; anything else, including the two exceptions above,
        // becomes BootstrapMethodError, a LinkageError, so callers cache it.
        throw e;
      } catch (java.lang.Throwable t) {
        throw new java.lang.BootstrapMethodError(t);
      }
    }

    static java.lang.Object constant(java.lang.invoke.MethodHandle bootstrap, java.lang.Object...
        args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2])
            .invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (java.lang.Throwable t) {
        throw new java.lang.BootstrapMethodError(t);
      }
    }

    static <T extends java.lang.Throwable> java.lang.RuntimeException pass(java.lang.Throwable t)
        throws T {
      throw (T) t;
    }

    /**
     * Converts a reflective lookup failure into a LinkageError so it can be cached in a slot and
     * rethrown by get().
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      // The default; the checks below replace it by type, e.g. an IllegalAccessException becomes
      // IllegalAccessError with the same message.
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
      // Keeps the original cause, or the exception itself when it has none.
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }
  }
}
