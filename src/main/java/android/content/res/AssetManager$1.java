/*
 * Gives each instance a data slot filled by a call site that is linked once and shared by all
 * instances. The constructor calls $$robo$init, which fills __robo_data__ through initializeData.
 * initializeData links an "initializing" call site through the InvokeDynamicSupport.bootstrapInit
 * handle from bootstrapInitHandle. The call site goes in CallSiteLinkage.cells slot 0 and the
 * handle in slot 1, each with any error raised while getting it, so every later call reuses the
 * first stored result.
 */
package android.content.res;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@SuppressWarnings({"UnusedDeclaration", "unchecked"})
public class AssetManager$1 implements ShadowedObject {
  // Holds the object returned by the "initializing" call site; transient, so Java serialization
  // leaves it out.
  public transient java.lang.Object __robo_data__;

  public AssetManager$1() {
    $$robo$init();
  }

  protected void $$robo$init() {
    // The null check keeps the first value, so repeat calls neither link nor invoke again.
    if (__robo_data__ == null) {
      __robo_data__ = initializeData(this);
    }

  }

  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }
  // invokeExact needs an exact type match with (AssetManager$1)Object, which link has already
  // checked against initializerType, so the Object cast and the AssetManager$1-typed argument must
  // stay as written.
  private static java.lang.Object initializeData(android.content.res.AssetManager$1 instance) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.remember(0, CallSiteLinkage.link(bootstrapInitHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initializerType()), null);
      } catch (LinkageError e) {
        linked = CallSiteLinkage.remember(0, null, e);
      }
    }

    try {
      return (java.lang.Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable e) {
      throw CallSiteLinkage.<RuntimeException>rethrow(e);
    }
  }

  // A failed lookup is turned into a LinkageError and cached, so every later call throws that same
  // error instead of retrying.
  private static java.lang.invoke.MethodHandle bootstrapInitHandle() {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.remember(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linked = CallSiteLinkage.remember(1, null, CallSiteLinkage.toError(e));
      } catch (LinkageError e) {
        linked = CallSiteLinkage.remember(1, null, e);
      }
    }

    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType bootstrapType() {
    Class<?>[] params = {
        java.lang.invoke.MethodHandles.Lookup.class,
        String.class,
        java.lang.invoke.MethodType.class
    };

    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, params);
  }

  private static java.lang.invoke.MethodType initializerType() {
    Class<?>[] params = {android.content.res.AssetManager$1.class};

    return java.lang.invoke.MethodType.methodType(java.lang.Object.class, params);
  }

  // Caches each linked call site or method handle, or the error raised while linking it.
  final private static class CallSiteLinkage {
    /**
     * Slot 0 holds the call site and slot 1 the bootstrap handle; an empty slot means not linked
     * yet.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(2);
    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet keeps only the first entry per slot, so threads that race all return the same
     * stored entry, which may not be the one they built.
     */
    static CallSiteLinkage remember(int bootstrapIndex, Object value, LinkageError error) {
      cells.compareAndSet(bootstrapIndex, null, new CallSiteLinkage(value, error));
      return cells.get(bootstrapIndex);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Calls the bootstrap with (lookup, name, type) and requires a CallSite whose target type
     * equals arguments[2]. Errors pass through; a ClassCastException, WrongMethodTypeException or
     * other non-Error becomes BootstrapMethodError.
     */
    static Object link(java.lang.invoke.MethodHandle handle, Object... arguments) {
      Object callSite;
      try {
        callSite = handle.invokeWithArguments(arguments);
        if (!(callSite instanceof java.lang.invoke.CallSite)) {
          throw new ClassCastException();
        }
        if (!((java.lang.invoke.CallSite) callSite).getTarget().type().equals(arguments[2])){
          throw new WrongMethodTypeException();
        }
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
      return callSite;
    }

    static Object linkConstant(java.lang.invoke.MethodHandle handle, Object... arguments) {
      Object callSite;
      try {
        if (!(handle.type().parameterCount() >= 2) || !(handle.type().parameterType(0) == java.lang.invoke.MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        callSite = java.lang.invoke.MethodHandles.<Object>identity((Class<Object>) arguments[2]).invoke(handle.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
      return callSite;
    }

    /**
     * A LinkageError cause is returned as is. Otherwise, for example, a NoSuchMethodException with
     * no cause becomes a NoSuchMethodError caused by that exception, and an unmatched type becomes
     * IncompatibleClassChangeError.
     */
    static LinkageError toError(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError error;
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
      error.initCause((e.getCause() == null) ? e : e.getCause());
      return error;
    }

    /**
     * Throws e unchecked through the inferred type parameter and never returns; the
     * RuntimeException return type lets callers write throw rethrow(e).
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
      throw (T) e;
    }
  }

}
