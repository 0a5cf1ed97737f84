/*
 * Sets a CameraMetadataNative's available formats from an int[] value as one SetCommand, with each
 * call routed through Robolectric's invokedynamic support instead of running directly. The
 * constructor first fetches per-instance shadow data into __robo_data__, then runs its empty body
 * through a linked call site. setValue reaches its cast-and-store body the same way. Each call
 * site, bootstrap method and target handle is resolved lazily on first use and cached in a static
 * seven-slot table in Linkage, together with any linkage failure, so later calls reuse that first
 * outcome.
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

@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class CameraMetadataNative$15 implements SetCommand, ShadowedObject {

  /**
   * Because T is erased, any value reaches setValueSite as an Object, and only the cast in the
   * private body checks its type.
   */
  @Override
  public <T> void setValue(CameraMetadataNative metadata, T value) {
    setValueSite(this,metadata,value);
  }

/**
 * Holds whatever initSite returns for this instance. The transient modifier keeps it out of Java
 * serialization.
 */
public transient Object __robo_data__;

  private void $$robo$$android_hardware_camera2_impl_CameraMetadataNative_15$__constructor__() {
  }

  /**
   * Body whose handle is given to the setValue bootstrap; a value that is not an int[] fails the
   * cast here with ClassCastException.
   */
  private final <T> void $$robo$$android_hardware_camera2_impl_CameraMetadataNative_15$setValue(CameraMetadataNative metadata, T value) {
    metadata.setAvailableFormats((int[]) value);
  }

  private void __constructor__() {
    $$robo$$android_hardware_camera2_impl_CameraMetadataNative_15$__constructor__();
  }



  /**
   * Shadow data is fetched before the constructor call site runs, so __robo_data__ is already set
   * when the linked target receives this instance.
   */
  CameraMetadataNative$15() {
    $$robo$init();
    constructorSite(this);
  }

  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  //---------------------------------------------
  // Constructor Site
  //---------------------------------------------
  private static void constructorSite(final CameraMetadataNative$15 _instance_) {
    // Slot 0 caches the constructor call site. A LinkageError raised while linking is cached as
    // well, so every later construction rethrows that same error from get() instead of retrying.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // The bootstrap receives lookup, name, type, target handle and a trailing 0, matching the
        // five parameters declared in bootstrapType.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(_instance_);
    } catch (Throwable t) {
      // pass rethrows t unchanged, so exceptions from the target reach the caller unwrapped.
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException roe) {
        linked = Linkage.keep(1, null, Linkage.failure(roe));
      } catch (LinkageError le) {
        linked = Linkage.keep(1, null, le);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] types = { MethodHandles.Lookup.class, String.class,
          MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, types);
  }

  private static MethodType constructorType() {
    Class<?>[] types = {CameraMetadataNative$15.class};
    return MethodType.methodType(void.class, types);
  }

  /**
   * findSpecial prepends the receiver to noArgsType, giving (CameraMetadataNative$15)void, the
   * same type as constructorType.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2,  MethodHandles.lookup().findSpecial(
              CameraMetadataNative$15.class,
                 "$$robo$$android_hardware_camera2_impl_CameraMetadataNative_15$__constructor__",
                  noArgsType(),  CameraMetadataNative$15.class), null);
      } catch (ReflectiveOperationException roe) {
        linked = Linkage.keep(2, null, Linkage.failure(roe));
      } catch (LinkageError le) {
        linked = Linkage.keep(2, null, le);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType noArgsType() {
    Class<?>[] types = {};
    return MethodType.methodType(void.class, types);
  }

  //---------------------------------------------
  // Method Site
  //---------------------------------------------
  private static void setValueSite(final CameraMetadataNative$15 _instance_,final CameraMetadataNative metadata, final Object value) {
    // invokeExact below needs the static argument types (this class, CameraMetadataNative, Object)
    // and the void result to equal setValueSiteType exactly, which is why value is declared as
    // Object.
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "setValue", setValueSiteType(), setValueHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(3, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(_instance_, metadata,value);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodType setValueSiteType() {
    Class<?>[] types = {CameraMetadataNative$15.class,CameraMetadataNative.class,Object.class};
    return MethodType.methodType(void.class, types);
  }

  /**
   * With the receiver added by findSpecial, setValueType becomes (CameraMetadataNative$15,
   * CameraMetadataNative, Object)void, matching setValueSiteType.
   */
  private static MethodHandle setValueHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4,  MethodHandles.lookup().findSpecial(
              CameraMetadataNative$15.class,
                 "$$robo$$android_hardware_camera2_impl_CameraMetadataNative_15$setValue",
                  setValueType(),  CameraMetadataNative$15.class), null);
      } catch (ReflectiveOperationException roe) {
        linked = Linkage.keep(4, null, Linkage.failure(roe));
      } catch (LinkageError le) {
        linked = Linkage.keep(4, null, le);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType setValueType() {
    Class<?>[] types = {CameraMetadataNative.class, Object.class};
    return MethodType.methodType(void.class, types);
  }

  //---------------------------------------------
  // Obtain shadow data site
  //---------------------------------------------
  private static Object initSite(CameraMetadataNative$15 instance) {
    // The init site is bootstrapped with the name "initializing" and no target handle. Its target
    // takes the instance and returns the object stored in __robo_data__.
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(),
          MethodHandles.lookup(), "initializing", initSiteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(5, null, error);
      }
    }
    try {
      return  (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    } catch (Throwable t) {
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findStatic(
          InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException roe) {
        linked = Linkage.keep(6, null, Linkage.failure(roe));
      } catch (LinkageError le)  {
        linked = Linkage.keep(6, null, le);
      }
    }
    return (MethodHandle) linked.get();
  }

  private static MethodType initBootstrapType() {
    return MethodType.methodType(CallSite.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
  }

  private static MethodType initSiteType() {
    return MethodType.methodType(Object.class, new Class<?>[]{CameraMetadataNative$15.class});
  }

  //---------------------------------------------
  // Infrastructure
  //---------------------------------------------
  private static final class Linkage {

    /**
     * Slots hold, in order: constructor site, bootstrap method, constructor handle, setValue site,
     * setValue handle, init site and init bootstrap. Being static, they are shared by all
     * instances.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    final Object value;
    final LinkageError error;

    Linkage(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet fills only an empty slot, so when two threads link at once the first store
     * wins, and both return the Linkage read back from the slot.
     */
    static Linkage keep(final int cell, final Object value, final LinkageError error) {
      Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
      return Linkage.cells.get(cell);
    }

    /**
     * Every shown keep call leaves one of value or error null; a non-null error is thrown on each
     * call.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      } else {
        return this.value;
      }
    }

    /**
     * A result that is not a CallSite, or a target whose type differs from args[2], is turned into
     * a BootstrapMethodError by the Throwable catch. That error is a LinkageError, so callers
     * cache it in the slot.
     */
    static Object site(final MethodHandle bootstrap, final Object... args) {
      try {
        final Object linked = bootstrap.invokeWithArguments(args);
        if (!(linked instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) linked).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return linked;
      } catch (final Error e) {
        throw e;
      } catch (final Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(final MethodHandle bootstrap, final Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
              || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (final Error e) {
        throw e;
      } catch (final Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * A cause that is already a LinkageError is returned as is; otherwise the reflective type
     * picks the error. For example, a NoSuchMethodException with no cause yields a
     * NoSuchMethodError carrying its message, with the exception itself as cause.
     */
    static LinkageError failure(final ReflectiveOperationException roe) {
      if (roe.getCause() instanceof LinkageError) {
        return (LinkageError) roe.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(roe.getMessage());
      if (roe instanceof IllegalAccessException) {
        error = new IllegalAccessError(roe.getMessage());
      }
      if (roe instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(roe.getMessage());
      }
      if (roe instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(roe.getMessage());
      }
      error.initCause(roe.getCause() == null ? roe : roe.getCause());
      return error;
    }

    /**
     * The unchecked cast to T lets a checked Throwable escape without a throws clause. The
     * RuntimeException return type lets callers write throw pass(t), although the method always
     * throws.
     */
    static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
      throw (T) t;
    }

  }
}
