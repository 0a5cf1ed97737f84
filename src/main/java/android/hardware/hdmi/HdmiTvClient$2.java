/*
 * Adapts an InputChangeListener to the IHdmiInputChangeListener.Stub binder interface, passing
 * each HdmiDeviceInfo from onChanged to the wrapped listener. The constructor body and onChanged
 * are dispatched through CallSites produced by Robolectric's InvokeDynamicSupport bootstrap, which
 * targets the private $$robo$$ methods that hold the real logic. The static Linkage.cells array
 * keeps one cached handle, call site or linking error per slot, and the first stored value in a
 * slot serves all later calls. $$robo$init fills __robo_data__ via the "initializing" bootstrap
 * before the constructor body is dispatched.
 */
package android.hardware.hdmi;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Forwards HDMI input changes to a {@link HdmiTvClient.InputChangeListener}.
 */@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric "
    + "Shadow for it")public class HdmiTvClient$2 extends IHdmiInputChangeListener.Stub implements ShadowedObject{HdmiTvClient.InputChangeListener listener;
/**
 * The body is empty because the listener field is already assigned in the constructor; slot 2
 * holds a handle to this method.
 */
private void $$robo$$android_hardware_hdmi_HdmiTvClient_2$__constructor__(HdmiTvClient.InputChangeListener listener) {}

/**
 * Holds the real onChanged body, reached only through the handle in slot 4 and the call site in
 * slot 3.
 */
private final void $$robo$$android_hardware_hdmi_HdmiTvClient_2$onChanged(final HdmiDeviceInfo info) {
            listener.onChanged(info);
	}

private void __constructor__(HdmiTvClient.InputChangeListener listener) {
  $$robo$$android_hardware_hdmi_HdmiTvClient_2$__constructor__(listener);
}

/**
 * Per-instance data exposed by $$robo$getData and filled on demand by $$robo$init; transient, so
 * it is left out of Java serialization.
 */
public transient java.lang.Object __robo_data__;

    HdmiTvClient$2(HdmiTvClient.InputChangeListener listener) {
        super();
        this.listener = listener;
// The listener is set and __robo_data__ is initialized before the constructor body is dispatched
// through call site slot 0.
$$robo$init();invokeConstructor(this, listener);
    }

    /**
     * Leaves listener null and only sets up the instance data.
     */
    public HdmiTvClient$2() {
        $$robo$init();
    }


/**
 * On first use, links slot 0 by passing the bootstrap the lookup, "__constructor__",
 * (HdmiTvClient$2, InputChangeListener)void, the implementation handle and the int 0. invokeExact
 * then requires exactly these argument types.
 */
private static void invokeConstructor(HdmiTvClient$2 target, HdmiTvClient.InputChangeListener listener) {
  Linkage linkage =  Linkage.cells.get(0);
  if (linkage == null) {
    try {
      linkage =
          Linkage.keep(
              0,
              Linkage.site(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "__constructor__",
                  constructorType(),
                  constructorHandle(),
                  0),
              null);
    } catch (LinkageError e) {
      // The error is cached, so every later call fails the same way from get() without linking
      // again.
      linkage = Linkage.keep(0, null, e);
    }
  }
  try {
    ((CallSite) linkage.get()).getTarget().invokeExact(target, listener);
  } catch (Throwable _t) {
    // Propagates the target's throwable as is, even a checked one.
    throw Linkage.pass(_t);
  }
}

/**
 * Immutable holder of a linked value or the LinkageError in its place. The slots are 0 constructor
 * call site, 1 bootstrap handle, 2 constructor handle, 3 onChanged call site, 4 onChanged handle,
 * 5 init call site and 6 init bootstrap handle.
 */
private static final class Linkage {
  static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);

  final Object value;

  final LinkageError error;

  Linkage(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
  }

  static Linkage keep(int index, Object value, LinkageError error) {
    // The slot is set only if still null, so racing threads all end up with the first stored
    // Linkage, and a cached failure stays in place.
    cells.compareAndSet(index, null, new Linkage(value, error));
    return cells.get(index);
  }

  Object get() {
    if (error != null) {
      throw error;
    }
    return value;
  }

  /** Runs the bootstrap method and checks that the call site has the requested type. */
  static Object site(MethodHandle bootstrap, Object... arguments) {
    try {
      Object site = bootstrap.invokeWithArguments(arguments);
      if (!(site instanceof CallSite)) {
        throw new ClassCastException();
      }
      // arguments[2] is the requested MethodType. An exact match is needed because the target is
      // later called with invokeExact.
      if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
        throw new WrongMethodTypeException();
      }
      return site;
    } catch (Error t) {
      // Errors are rethrown as they are; other throwables are wrapped in BootstrapMethodError, a
      // LinkageError that callers cache.
      throw t;
    } catch (Throwable t) {
      throw new BootstrapMethodError(t);
    }
  }

  /**
   * Checks that the bootstrap has at least two parameters with a Lookup first, then casts its
   * result through an identity handle of the class in arguments[2].
   */
  static Object constant(MethodHandle bootstrap, Object... arguments) {
    try {
      if (bootstrap.type().parameterCount() < 2
          || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
        throw new BootstrapMethodError();
      }
      return MethodHandles.identity((Class<?>) arguments[2])
          .invoke(bootstrap.invokeWithArguments(arguments));
    } catch (Error t) {
      throw t;
    } catch (Throwable t) {
      throw new BootstrapMethodError(t);
    }
  }

  /**
   * A LinkageError cause is returned directly. Otherwise the exception type selects the error; for
   * example, IllegalAccessException("f") becomes IllegalAccessError("f") caused by that exception,
   * and unmatched types fall back to IncompatibleClassChangeError.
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
   * Because of erasure the cast does no check and t is thrown unchanged. The return type only lets
   * callers write "throw pass(t)".
   */
  static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
    throw (T) t;
  }
}

/**
 * findSpecial binds the private constructor body with no virtual dispatch. The resulting handle
 * type (HdmiTvClient$2, InputChangeListener)void equals constructorType.
 */
private static MethodHandle constructorHandle() {
  Linkage linkage = Linkage.cells.get(2);
  if (linkage == null) {
    try {
      linkage =
          Linkage.keep(
              2,
              java.lang.invoke.MethodHandles.lookup()
                  .findSpecial(
                      HdmiTvClient$2.class,
                      "$$robo$$android_hardware_hdmi_HdmiTvClient_2$__constructor__",
                      constructorImplType(),
                      HdmiTvClient$2.class),
              null);
    } catch (ReflectiveOperationException _re) {
      linkage = Linkage.keep(2, null, Linkage.failure(_re));
    } catch (LinkageError _le) {
      linkage = Linkage.keep(2, null, _le);
    }
  }
  return (MethodHandle) linkage.get();
}

/**
 * Mirrors the signature of InvokeDynamicSupport.bootstrap; the arguments given to Linkage.site
 * follow this order.
 */
private static java.lang.invoke.MethodType bootstrapType() {
  Class<?>[] parameters = {
    java.lang.invoke.MethodHandles.Lookup.class,
    java.lang.String.class,
    java.lang.invoke.MethodType.class,
    java.lang.invoke.MethodHandle.class,
    int.class
  };
  return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
}

private static MethodType constructorImplType() {
  Class<?>[] parameters = {HdmiTvClient.InputChangeListener.class};
  return MethodType.methodType(void.class, parameters);
}

private static java.lang.invoke.MethodType constructorType() {
  Class<?>[] parameters = {HdmiTvClient$2.class, HdmiTvClient.InputChangeListener.class};
  return java.lang.invoke.MethodType.methodType(void.class, parameters);
}

/**
 * Slot 1 serves both the constructor and onChanged call sites.
 */
private static java.lang.invoke.MethodHandle bootstrapHandle() {
  Linkage linkage = Linkage.cells.get(1);
  if (linkage == null) {
    try {
      linkage =
          Linkage.keep(
              1,
              java.lang.invoke.MethodHandles.lookup()
                  .findStatic(
                      org.robolectric.internal.bytecode.InvokeDynamicSupport.class,
                      "bootstrap",
                      bootstrapType()),
              null);
    } catch (ReflectiveOperationException _re) {
      linkage = Linkage.keep(1, null, Linkage.failure(_re));
    } catch (LinkageError _le) {
      linkage = Linkage.keep(1, null, _le);
    }
  }
  return (MethodHandle) linkage.get();
}

/**
 * Follows the invokeConstructor pattern with slot 3, passing the device info through unchanged, so
 * a null info reaches the listener as null.
 */
private static void invokeOnChanged(HdmiTvClient$2 target, HdmiDeviceInfo info) {
  Linkage linkage =  Linkage.cells.get(3);
  if (linkage == null) {
    try {
      linkage =
          Linkage.keep(
              3,
              Linkage.site(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "onChanged",
                  onChangedType(),
                  onChangedHandle(),
                  0),
              null);
    } catch (LinkageError e) {
      linkage = Linkage.keep(3, null, e);
    }
  }
  try {
    ((CallSite) linkage.get()).getTarget().invokeExact(target, info);
  } catch (Throwable _t) {
    throw Linkage.pass(_t);
  }
}

/**
 * With the receiver prepended, the handle type is (HdmiTvClient$2, HdmiDeviceInfo)void, matching
 * onChangedType.
 */
private static MethodHandle onChangedHandle() {
  Linkage linkage = Linkage.cells.get(4);
  if (linkage == null) {
    try {
      linkage =
          Linkage.keep(
              4,
              java.lang.invoke.MethodHandles.lookup()
                  .findSpecial(
                      HdmiTvClient$2.class,
                      "$$robo$$android_hardware_hdmi_HdmiTvClient_2$onChanged",
                      onChangedImplType(),
                      HdmiTvClient$2.class),
              null);
    } catch (ReflectiveOperationException _re) {
      linkage = Linkage.keep(4, null, Linkage.failure(_re));
    } catch (LinkageError _le) {
      linkage = Linkage.keep(4, null, _le);
    }
  }
  return (MethodHandle) linkage.get();
}

private static java.lang.invoke.MethodType onChangedType() {
  Class<?>[] parameters = {HdmiTvClient$2.class, HdmiDeviceInfo.class};
  return java.lang.invoke.MethodType.methodType(void.class, parameters);
}

private static MethodType onChangedImplType() {
  Class<?>[] parameters = {HdmiDeviceInfo.class};
  return MethodType.methodType(void.class, parameters);
}

/**
 * Binder entry point; the info reaches the listener only through the cached call site.
 */
@Override public void onChanged(HdmiDeviceInfo info) {
invokeOnChanged(this, info);
    }

@Override public Object $$robo$getData() {
        return __robo_data__;
    }

/**
 * Uses bootstrapInit, which takes no implementation handle. The call site returns the Object
 * stored in __robo_data__.
 */
private static Object invokeInit(HdmiTvClient$2 target) {
  Linkage linkage =  Linkage.cells.get(5);
  if (linkage == null) {
    try {
      linkage =
          Linkage.keep(
              5,
              Linkage.site(
                  initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()),
              null);
    } catch (LinkageError e) {
      linkage = Linkage.keep(5, null, e);
    }
  }
  try {
    return (Object) ((CallSite) linkage.get()).getTarget().invokeExact(target);
  } catch (Throwable _t) {
    throw Linkage.pass(_t);
  }
}

/**
 * Cached in its own slot 6 because bootstrapInit has a different signature from bootstrap.
 */
private static MethodHandle initBootstrapHandle() {
  Linkage linkage = Linkage.cells.get(6);
  if (linkage == null) {
    try {
      linkage =
          Linkage.keep(
              6,
              java.lang.invoke.MethodHandles.lookup()
                  .findStatic(
                      org.robolectric.internal.bytecode.InvokeDynamicSupport.class,
                      "bootstrapInit",
                      initBootstrapType()),
              null);
    } catch (ReflectiveOperationException _re) {
      linkage = Linkage.keep(6, null, Linkage.failure(_re));
    } catch (LinkageError _le) {
      linkage = Linkage.keep(6, null, _le);
    }
  }
  return (MethodHandle) linkage.get();
}

private static MethodType initBootstrapType() {
  Class<?>[] parameters = {
    MethodHandles.Lookup.class, String.class, MethodType.class
  };
  return MethodType.methodType(CallSite.class, parameters);
}

private static MethodType initType() {
  Class<?>[] parameters = {HdmiTvClient$2.class};
  return MethodType.methodType(Object.class, parameters);
}

/**
 * Runs the init call site only while __robo_data__ is still null, so repeated calls keep the first
 * value.
 */
@Override protected void $$robo$init() {
        if (__robo_data__ == null) {
            __robo_data__ = invokeInit(this);
        }
    }
}
