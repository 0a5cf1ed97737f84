/*
 * Implements GetCommand: getValue returns the available formats of a CameraMetadataNative and
 * ignores the key, with every call routed through java.lang.invoke call sites linked by
 * Robolectric's InvokeDynamicSupport bootstraps. The constructor first stores the result of an
 * "initializing" call site in __robo_data__, then invokes a "__constructor__" site whose bootstrap
 * receives a handle to an empty private body. getValue does the same, giving the bootstrap a
 * handle to the private body that does the real read. The nested Linkage class links each site and
 * handle on first use into a static seven-slot array shared by all instances, and later calls
 * replay any stored linkage error.
 */
package android.hardware.camera2.impl;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock(
        "This class is final. Consider either:\n"
                + "1. Using the real class.\n"
                + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
                + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow"
                + " for it")
public class CameraMetadataNative$2 implements GetCommand, ShadowedObject {
  /**
   * Set once by $$robo$init from the init call site and returned as is by $$robo$getData;
   * transient excludes it from Java serialization.
   */
  public transient Object __robo_data__;

  private void $$robo$$android_hardware_camera2_impl_CameraMetadataNative_2$__constructor__() {
  }

  /**
   * Reached only through the getValue call site, which is handed a findSpecial handle to this body
   * by getValueHandle.
   */
  private final <T> T $$robo$$android_hardware_camera2_impl_CameraMetadataNative_2$getValue(
      CameraMetadataNative source, CameraMetadataNative.Key<T> key) {
    // The key is not used, and the cast to T is unchecked and erased, so a caller expecting
    // another type only fails where it uses the result.
    return (T) source.getAvailableFormats();
  }

  private void __constructor__() {
    $$robo$$android_hardware_camera2_impl_CameraMetadataNative_2$__constructor__();
  }

  /**
   * __robo_data__ is filled before the constructor call site runs, so $$robo$getData already
   * answers while that site's target executes.
   */
  CameraMetadataNative$2() {
    $$robo$init();
    invokeConstructor(this);
  }

  @Override
  public <T> T getValue(CameraMetadataNative source, CameraMetadataNative.Key<T> key) {
    // invokeGetValue returns Object, and the unchecked cast to T is erased, so no runtime check
    // happens here.
    return (T) invokeGetValue(this, source, key);
  }

  /**
   * The null check keeps the first result; a null result from the init target means the next call
   * asks again.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = invokeInit(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * invokeExact needs the symbolic type (CameraMetadataNative$2)void to equal constructorSiteType
   * exactly; failures from linking or from the target are rethrown unwrapped via Linkage.pass.
   */
  private static void invokeConstructor(CameraMetadataNative$2 instance) {
    Object callSite = constructorCallSite();
    try {
      ((CallSite) callSite).getTarget().invokeExact(instance);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Slot 0 holds the constructor site; slots 1 to 6 hold the bootstrap handle, constructor handle,
   * getValue site, getValue handle, init site and init bootstrap handle.
   */
  private static Object constructorCallSite() {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage =
            Linkage.keep(
                0,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "__constructor__",
                    constructorSiteType(),
                    constructorHandle(),
                    0),
                null);
      } catch (LinkageError error) {
        // A LinkageError from bootstrapHandle, constructorHandle or Linkage.site is stored here,
        // so every later construction rethrows it; other Errors escape and leave the slot empty.
        linkage = Linkage.keep(0, null, error);
      }
    }
    return linkage.get();
  }

  /**
   * The handle's parameters (Lookup, String, MethodType, MethodHandle, int) line up with the five
   * arguments passed to Linkage.site by the constructor and getValue sites.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage =
            Linkage.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(
                        InvokeDynamicSupport.class,
                        "bootstrap",
                        MethodType.methodType(
                            CallSite.class,
                            MethodHandles.Lookup.class,
                            String.class,
                            MethodType.class,
                            MethodHandle.class,
                            Integer.TYPE)),
                null);
      } catch (ReflectiveOperationException exception) {
        // findStatic throws checked exceptions, so they are mapped to a LinkageError that
        // Linkage.get can throw without a throws clause.
        linkage = Linkage.keep(1, null, Linkage.failure(exception));
      } catch (LinkageError error) {
        linkage = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType constructorSiteType() {
    Class<?>[] parameterTypes = {CameraMetadataNative$2.class};
    return MethodType.methodType(void.class, parameterTypes);
  }

  /**
   * The lookup made in this class has private access, which lets findSpecial, with the class as
   * its own caller, resolve the empty private constructor body.
   */
  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage =
            Linkage.keep(
                2,
                MethodHandles.lookup()
                    .findSpecial(
                        CameraMetadataNative$2.class,
                        "$$robo$$android_hardware_camera2_impl_CameraMetadataNative_2$__constructor__",
                        MethodType.methodType(void.class, new Class<?>[] {}),
                        CameraMetadataNative$2.class),
                null);
      } catch (ReflectiveOperationException exception) {
        linkage = Linkage.keep(2, null, Linkage.failure(exception));
      } catch (LinkageError error) {
        linkage = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  /**
   * The raw Key parameter keeps the symbolic type (CameraMetadataNative$2, CameraMetadataNative,
   * Key)Object equal to getValueSiteType, as invokeExact requires.
   */
  private static Object invokeGetValue(CameraMetadataNative$2 instance, CameraMetadataNative source, CameraMetadataNative.Key key) {
    Object callSite = getValueCallSite();
    try {
      return (Object) ((CallSite) callSite).getTarget().invokeExact(instance, source, key);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Same pattern as constructorCallSite, using slot 3; the bootstrap gets lookup, "getValue", the
   * site type, the private body's handle and 0.
   */
  private static Object getValueCallSite() {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage =
            Linkage.keep(
                3,
                Linkage.site(
                    bootstrapHandle(),
                    MethodHandles.lookup(),
                    "getValue",
                    getValueSiteType(),
                    getValueHandle(),
                    0),
                null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(3, null, error);
      }
    }
    return linkage.get();
  }

  private static MethodType getValueSiteType() {
    Class<?>[] parameterTypes = {
      CameraMetadataNative$2.class, CameraMetadataNative.class, CameraMetadataNative.Key.class
    };
    return MethodType.methodType(Object.class, parameterTypes);
  }

  /**
   * The handle type (CameraMetadataNative, Key)Object, with the receiver prepended, matches
   * getValueSiteType, which Linkage.site checks against the returned site.
   */
  private static MethodHandle getValueHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage =
            Linkage.keep(
                4,
                MethodHandles.lookup()
                    .findSpecial(
                        CameraMetadataNative$2.class,
                        "$$robo$$android_hardware_camera2_impl_CameraMetadataNative_2$getValue",
                        MethodType.methodType(Object.class, new Class<?>[] {CameraMetadataNative.class, CameraMetadataNative.Key.class}),
                        CameraMetadataNative$2.class),
                null);
      } catch (ReflectiveOperationException exception) {
        linkage = Linkage.keep(4, null, Linkage.failure(exception));
      } catch (LinkageError error) {
        linkage = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static Object invokeInit(CameraMetadataNative$2 instance) {
    Object callSite = initCallSite();
    try {
      // The (Object) cast sets invokeExact's symbolic return type to Object, matching
      // initSiteType.
      return (Object) ((CallSite) callSite).getTarget().invokeExact(instance);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static Object initCallSite() {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try {
        // Only lookup, name and type are passed, matching bootstrapInit's three parameters; no
        // target handle goes in.
        linkage =
            Linkage.keep(
                5,
                Linkage.site(
                    initBootstrapHandle(),
                    MethodHandles.lookup(),
                    "initializing",
                    initSiteType()),
                null);
      } catch (LinkageError error) {
        linkage = Linkage.keep(5, null, error);
      }
    }
    return linkage.get();
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try {
        linkage =
            Linkage.keep(
                6,
                MethodHandles.lookup()
                    .findStatic(
                        InvokeDynamicSupport.class,
                        "bootstrapInit",
                        MethodType.methodType(
                            CallSite.class,
                            MethodHandles.Lookup.class,
                            String.class,
                            MethodType.class)),
                null);
      } catch (ReflectiveOperationException exception) {
        linkage = Linkage.keep(6, null, Linkage.failure(exception));
      } catch (LinkageError error) {
        linkage = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType initSiteType() {
    Class<?>[] parameterTypes = {CameraMetadataNative$2.class};
    return MethodType.methodType(Object.class, parameterTypes);
  }

  // Lazily linked call sites and method handles, one cell each; a linkage failure is kept and rethrown on every use.
  private static final class Linkage {
    /**
     * Shared by all instances; size 7 covers slot indices 0 to 6.
     */
    static final AtomicReferenceArray<Linkage> cells =
        new AtomicReferenceArray<Linkage>(7);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int index, Object value, LinkageError error) {
      // Only the first compareAndSet fills a slot; a losing thread reads back the winner's
      // Linkage, so each slot settles on one object.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    /**
     * Each cell carries either a value or an error; a stored error is rethrown as the same
     * instance on every call.
     */
    Object get() {
      if (error != null) {
        throw error;
      }

      return value;
    }

    /**
     * The first three arguments are always lookup, name and method type; any extra entries are
     * passed to the bootstrap in order.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object site = bootstrap.invokeWithArguments(arguments);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        }

        // Example: for getValue, arguments[2] is (CameraMetadataNative$2, CameraMetadataNative,
        // Key)Object, and a target of any other type fails here instead of inside invokeExact.
        if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }

        return site;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        // The ClassCastException and WrongMethodTypeException raised above are not Errors, so they
        // surface as BootstrapMethodError, a LinkageError that callers keep.
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Requires a bootstrap with at least two parameters and a Lookup first; arguments[2] is the
     * expected Class, and identity(type).invoke checks or converts the result against it.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() >= 2
            && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
          Object constant = bootstrap.invokeWithArguments(arguments);
          Class<?> type = (Class<?>) arguments[2];
          return MethodHandles.identity(type).invoke(constant);
        } else {
          throw new BootstrapMethodError();
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static LinkageError failure(ReflectiveOperationException exception) {
      // When the reflective exception wraps a LinkageError, that error is returned directly.
      if (exception.getCause() instanceof LinkageError) {
        return (LinkageError) exception.getCause();
      } else {
        // Example: an IllegalAccessException without a cause becomes an IllegalAccessError with
        // its message and itself as cause; other exception types keep this
        // IncompatibleClassChangeError.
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

    // Rethrows any throwable unchanged, checked ones included.
    static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
      // The erased cast throws the original throwable unchanged; the declared RuntimeException
      // return only lets callers write throw Linkage.pass(t).
      throw (T) throwable;
    }
  }
}
