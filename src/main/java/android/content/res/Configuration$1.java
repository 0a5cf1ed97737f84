/*
 * Implements Parcelable.Creator for Configuration by routing each call through a lazily linked
 * call site instead of calling the private bodies directly. The constructor first fills
 * __robo_data__ through the "initializing" site (slots 7 and 8), then runs the "__constructor__"
 * site (slot 0). createFromParcel and newArray go through the sites in slots 3 and 5.
 * InvokeDynamicSupport.bootstrap links those three sites from the lookup, name, site type, a
 * handle to the matching private $$robo$$ method and 0. CallSiteLinkage.cells caches each linked
 * object or its linking error.
 */
package android.content.res;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n" +
  "1. Using the real class.\n" +
  "2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
  "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it"
)
@SuppressWarnings({"UnusedDeclaration", "unchecked"})
public class Configuration$1 implements Parcelable.Creator<Configuration>, ShadowedObject {
  // Holds the object returned by the "initializing" call site; transient, so Java serialization
  // leaves it out.
  public transient java.lang.Object __robo_data__;

  private void __constructor__() {
    $$robo$$android_content_res_Configuration_1$__constructor__();
  }

  private void $$robo$$android_content_res_Configuration_1$__constructor__() {
  }

  // Target that createFromParcelHandle binds in slot 4; builds a Configuration from source with
  // null as the second constructor argument.
  private final Configuration $$robo$$android_content_res_Configuration_1$createFromParcel(final android.os.Parcel source) {
    return new Configuration(source, null);
  }

  // A negative size throws NegativeArraySizeException, which newArraySite passes on unchanged.
  private final Configuration[] $$robo$$android_content_res_Configuration_1$newArray(final int size) {
    return new Configuration[size];
  }

  // $$robo$init runs first so __robo_data__ is set before the constructor call site runs.
  Configuration$1() {
    $$robo$init();
    runConstructor(this);
  }

  // Routes through the call site in slot 3 rather than calling the private body.
  @Override
  public Configuration createFromParcel(Parcel source) {
    return createFromParcelSite(this, source);
  }

  @Override
  public Configuration[] newArray(int size) {
    return newArraySite(this, size);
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
  // The site type is (Configuration$1)void. invokeExact is written as a bare statement with no
  // result cast, because that is how it matches a void return exactly.
  private static void runConstructor(Configuration$1 instance) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.<Object>remember(0, CallSiteLinkage.<Object>link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError e) {
        linked = CallSiteLinkage.remember(0, null, e);
      }
    }

    try {
      ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable e) {
      throw CallSiteLinkage.<RuntimeException>rethrow(e);
    }
  }

  // Shared by slots 0, 3 and 5. Its type (Lookup, String, MethodType, MethodHandle, int)CallSite
  // matches the five values each link call passes after the handle. A failed lookup is cached as a
  // LinkageError, so later calls rethrow it instead of retrying.
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.<Object>remember(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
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
        java.lang.invoke.MethodType.class,
        java.lang.invoke.MethodHandle.class,
        int.class
    };

    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, params);
  }

  private static java.lang.invoke.MethodType constructorType() {
    Class<?>[] params = {android.content.res.Configuration$1.class};

    return java.lang.invoke.MethodType.methodType(void.class, params);
  }

  // findSpecial with Configuration$1 as both owner and caller binds the private no-argument method
  // directly. Adding the receiver gives it type (Configuration$1)void, matching constructorType.
  private static java.lang.invoke.MethodHandle constructorHandle() {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.<Object>remember(2, MethodHandles.lookup().findSpecial(android.content.res.Configuration$1.class, "$$robo$$android_content_res_Configuration_1$__constructor__", noArgsType(), android.content.res.Configuration$1.class), null);
      } catch (ReflectiveOperationException e) {
        linked = CallSiteLinkage.remember(2, null, CallSiteLinkage.toError(e));
      } catch (LinkageError e) {
        linked = CallSiteLinkage.remember(2, null, e);
      }
    }

    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType noArgsType() {
    Class<?>[] params = {};

    return java.lang.invoke.MethodType.methodType(void.class, params);
  }

  // Slot 3 caches the "createFromParcel" site built from the bootstrap and the slot 4 handle.
  // Later calls invoke it with the exact (Configuration$1, Parcel)Configuration type, so the
  // Configuration cast and argument types must not change.
  private static Configuration createFromParcelSite(android.content.res.Configuration$1 instance, android.os.Parcel source) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.<Object>remember(3, CallSiteLinkage.<Object>link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "createFromParcel", createFromParcelType(), createFromParcelHandle(), 0), null);
      } catch (LinkageError e) {
        linked = CallSiteLinkage.remember(3, null, e);
      }
    }

    try {
      return (Configuration) ((CallSite) linked.get()).getTarget().invokeExact(instance, source);
    } catch (Throwable e) {
      throw CallSiteLinkage.<RuntimeException>rethrow(e);
    }
  }

  // Receiver first, then the parcel. This must equal the target type of the site the bootstrap
  // returns, since link rejects any other type with BootstrapMethodError.
  private static java.lang.invoke.MethodType createFromParcelType() {
    Class<?>[] params = {
        android.content.res.Configuration$1.class,
        android.os.Parcel.class
    };

    return java.lang.invoke.MethodType.methodType(Configuration.class, params);
  }

  private static java.lang.invoke.MethodHandle createFromParcelHandle() {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.<Object>remember(4, MethodHandles.lookup().findSpecial(android.content.res.Configuration$1.class, "$$robo$$android_content_res_Configuration_1$createFromParcel", createFromParcelImplType(), android.content.res.Configuration$1.class), null);
      } catch (ReflectiveOperationException e) {
        linked = CallSiteLinkage.remember(4, null, CallSiteLinkage.toError(e));
      } catch (LinkageError e) {
        linked = CallSiteLinkage.remember(4, null, e);
      }
    }

    return (java.lang.invoke.MethodHandle) linked.get();
  }

  // Leaves out the receiver, because findSpecial adds Configuration$1 itself, giving
  // (Configuration$1, Parcel)Configuration.
  private static java.lang.invoke.MethodType createFromParcelImplType() {
    Class<?>[] params = {android.os.Parcel.class};

    return java.lang.invoke.MethodType.methodType(Configuration.class, params);
  }

  // Slot 5 caches the "newArray" site built from the bootstrap and the slot 6 handle. invokeExact
  // needs (Configuration$1, int)Configuration[] exactly, hence the cast and the int argument.
  private static Configuration[] newArraySite(android.content.res.Configuration$1 instance, int size) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.<Object>remember(5, CallSiteLinkage.<Object>link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "newArray", newArrayType(), newArrayHandle(), 0), null);
      } catch (LinkageError e) {
        linked = CallSiteLinkage.remember(5, null, e);
      }
    }

    try {
      return (Configuration[]) ((CallSite) linked.get()).getTarget().invokeExact(instance, size);
    } catch (Throwable e) {
      throw CallSiteLinkage.<RuntimeException>rethrow(e);
    }
  }

  private static java.lang.invoke.MethodType newArrayType() {
    Class<?>[] params = {
        android.content.res.Configuration$1.class,
        int.class
    };

    return java.lang.invoke.MethodType.methodType(Configuration[].class, params);
  }

  private static java.lang.invoke.MethodHandle newArrayHandle() {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.<Object>remember(6, MethodHandles.lookup().findSpecial(android.content.res.Configuration$1.class, "$$robo$$android_content_res_Configuration_1$newArray", newArrayImplType(), android.content.res.Configuration$1.class), null);
      } catch (ReflectiveOperationException e) {
        linked = CallSiteLinkage.remember(6, null, CallSiteLinkage.toError(e));
      } catch (LinkageError e) {
        linked = CallSiteLinkage.remember(6, null, e);
      }
    }

    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType newArrayImplType() {
    Class<?>[] params = {int.class};

    return java.lang.invoke.MethodType.methodType(Configuration[].class, params);
  }

  // Uses slots 7 and 8, not 0 and 1, which this class gives to the constructor site and the other
  // bootstrap. The exact type (Configuration$1)Object is checked by link against initializerType.
  private static java.lang.Object initializeData(android.content.res.Configuration$1 instance) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.<Object>remember(7, CallSiteLinkage.<Object>link(initHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initializerType()), null);
      } catch (LinkageError e) {
        linked = CallSiteLinkage.remember(7, null, e);
      }
    }

    try {
      return (java.lang.Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable e) {
      throw CallSiteLinkage.<RuntimeException>rethrow(e);
    }
  }

  // Looks up InvokeDynamicSupport.bootstrapInit with the three-argument type from
  // bootstrapInitType, unlike bootstrapHandle's five.
  private static java.lang.invoke.MethodHandle initHandle() {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.<Object>remember(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      } catch (ReflectiveOperationException e) {
        linked = CallSiteLinkage.remember(8, null, CallSiteLinkage.toError(e));
      } catch (LinkageError e) {
        linked = CallSiteLinkage.remember(8, null, e);
      }
    }

    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType bootstrapInitType() {
    Class<?>[] params = {
        java.lang.invoke.MethodHandles.Lookup.class,
        String.class,
        java.lang.invoke.MethodType.class
    };

    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, params);
  }

  private static java.lang.invoke.MethodType initializerType() {
    Class<?>[] params = {android.content.res.Configuration$1.class};

    return java.lang.invoke.MethodType.methodType(java.lang.Object.class, params);
  }

  // Caches each linked call site or method handle, or the error raised while linking it.
  final private static class CallSiteLinkage {
    /**
     * Nine slots: 0, 3 and 5 hold call sites, 1 and 8 the two bootstrap handles, 2, 4 and 6 the
     * target handles, and 7 the initializing call site.
     */
    static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(9);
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
    static <T> CallSiteLinkage remember(int bootstrapIndex, Object value, LinkageError error) {
      cells.compareAndSet(bootstrapIndex, null, new CallSiteLinkage(value, error));
      return cells.get(bootstrapIndex);
    }

    /**
     * A cached error is thrown again on every call, so a slot that failed once never retries
     * linking.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Calls the bootstrap and requires a CallSite whose target type equals arguments[2], the
     * requested type. Errors pass through; a ClassCastException, WrongMethodTypeException or other
     * non-Error becomes BootstrapMethodError.
     */
    static <T> Object link(java.lang.invoke.MethodHandle handle, Object... arguments) {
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

    static <T> Object linkConstant(java.lang.invoke.MethodHandle handle, Object... arguments) {
      Object callSite;
      try {
        if (!(handle.type().parameterCount() >= 2) || !(handle.type().parameterType(0) == java.lang.invoke.MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        callSite = java.lang.invoke.MethodHandles.identity((Class<T>) arguments[2]).invoke(handle.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
      return callSite;
    }

    /**
     * A LinkageError cause is returned as is. Otherwise, for example, an IllegalAccessException
     * with no cause becomes an IllegalAccessError caused by that exception, and an unmatched type
     * becomes IncompatibleClassChangeError.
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
