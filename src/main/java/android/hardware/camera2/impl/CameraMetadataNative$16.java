/*
 * Stores a Rect[] value as a CameraMetadataNative's face rectangles, one SetCommand whose calls go
 * through invokedynamic-style call sites built with Robolectric's InvokeDynamicSupport.
 * Construction obtains shadow data through an init site and then invokes the empty constructor
 * body through a second site. setValue forwards to a third site whose handle points at the private
 * cast-and-store body. Linkage keeps the static cache of sites, bootstrap handles and target
 * handles, filled on first use. A failure while linking any of them is stored and rethrown on
 * every later use.
 */
package android.hardware.camera2.impl;

import android.graphics.Rect;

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
public class CameraMetadataNative$16 implements SetCommand, ShadowedObject {

  /**
   * All arguments pass to setValueSite unchanged; T is erased to Object, so no type check happens
   * before the private body's cast.
   */
  @Override
  public <T> void setValue(CameraMetadataNative metadata, T value) {
    setValueSite(this,metadata,value);
  }

/**
 * Filled by $$robo$init and returned by $$robo$getData; transient excludes it from Java
 * serialization.
 */
public transient Object __robo_data__;

  private void $$robo$$android_hardware_camera2_impl_CameraMetadataNative_16$__constructor__() {
  }

  private final <T> void $$robo$$android_hardware_camera2_impl_CameraMetadataNative_16$setValue(CameraMetadataNative metadata, T value) {
    // A value that is not a Rect[] fails this cast with ClassCastException.
    metadata.setFaceRectangles((Rect[]) value);
  }

  private void __constructor__() {
    $$robo$$android_hardware_camera2_impl_CameraMetadataNative_16$__constructor__();
  }



  /**
   * $$robo$init runs before constructorSite, so the shadow data exists before the constructor body
   * is invoked through its call site.
   */
  CameraMetadataNative$16() {
    $$robo$init();
    constructorSite(this);
  }

  protected void $$robo$init() {
    // The null check means initSite is consulted only while no data has been stored yet.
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
  private static void constructorSite(final CameraMetadataNative$16 _instance_) {
    // Cell 0 holds the linked constructor site or the error from linking it. In either case the
    // cached entry is reused without relinking.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(_instance_);
    } catch (Throwable t) {
      // Because pass rethrows t as is, a failure in the constructor target surfaces unwrapped from
      // the constructor.
      throw Linkage.pass(t);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Cell 1 caches the handle to InvokeDynamicSupport.bootstrap. Reflective failures become
    // LinkageErrors through failure and are cached like direct LinkageErrors.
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

  /**
   * The parameter list mirrors the five arguments passed to Linkage.site after the bootstrap
   * handle: lookup, name, MethodType, target handle and int.
   */
  private static MethodType bootstrapType() {
    Class<?>[] types = { MethodHandles.Lookup.class, String.class,
          MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, types);
  }

  private static MethodType constructorType() {
    Class<?>[] types = {CameraMetadataNative$16.class};
    return MethodType.methodType(void.class, types);
  }

  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        // The private method is looked up with this class as special caller. The resulting handle
        // takes the instance as its first argument, giving (CameraMetadataNative$16)void.
        linked = Linkage.keep(2,  MethodHandles.lookup().findSpecial(
              CameraMetadataNative$16.class,
                 "$$robo$$android_hardware_camera2_impl_CameraMetadataNative_16$__constructor__",
                  noArgsType(),  CameraMetadataNative$16.class), null);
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
  private static void setValueSite(final CameraMetadataNative$16 _instance_,final CameraMetadataNative metadata, final Object value) {
    // Cell 3 caches the setValue site. invokeExact needs the call's static types,
    // (CameraMetadataNative$16, CameraMetadataNative, Object) returning void, to equal
    // setValueSiteType.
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
    Class<?>[] types = {CameraMetadataNative$16.class,CameraMetadataNative.class,Object.class};
    return MethodType.methodType(void.class, types);
  }

  private static MethodHandle setValueHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        // setValueType lists (CameraMetadataNative, Object), the erased parameters of the private
        // body. findSpecial adds the receiver, so the handle's type equals setValueSiteType.
        linked = Linkage.keep(4,  MethodHandles.lookup().findSpecial(
              CameraMetadataNative$16.class,
                 "$$robo$$android_hardware_camera2_impl_CameraMetadataNative_16$setValue",
                  setValueType(),  CameraMetadataNative$16.class), null);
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
  private static Object initSite(CameraMetadataNative$16 instance) {
    // Cell 5 caches the init call site. Only three bootstrap arguments are passed here, matching
    // initBootstrapType.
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
      // The cast to Object keeps the call's static return type equal to the Object result in
      // initSiteType, as invokeExact requires.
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
    return MethodType.methodType(Object.class, new Class<?>[]{CameraMetadataNative$16.class});
  }

  //---------------------------------------------
  // Infrastructure
  //---------------------------------------------
  private static final class Linkage {

    /**
     * Seven cells, indexed 0 to 6, one per cached site, bootstrap handle or target handle in this
     * class. They are shared by every instance.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    final Object value;
    final LinkageError error;

    Linkage(final Object value, final LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(final int cell, final Object value, final LinkageError error) {
      // Only an empty cell is written, so the first Linkage stored stays for good, and each caller
      // returns what the cell holds after the attempt.
      Linkage.cells.compareAndSet(cell, null, new Linkage(value, error));
      return Linkage.cells.get(cell);
    }

    Object get() {
      if (this.error != null) {
        throw this.error;
      } else {
        return this.value;
      }
    }

    /**
     * Errors thrown by the bootstrap pass through unchanged. Any other Throwable, including the
     * ClassCastException and WrongMethodTypeException raised by the two checks, is wrapped in
     * BootstrapMethodError.
     */
    static Object site(final MethodHandle bootstrap, final Object... args) {
      try {
        final Object linked = bootstrap.invokeWithArguments(args);
        if (!(linked instanceof CallSite)) {
          throw new ClassCastException();
        }
        // args[2] is the MethodType each caller passes, so a target of any other type is rejected
        // at link time rather than failing later in invokeExact.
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
     * Mapping order: an existing LinkageError cause wins; otherwise IncompatibleClassChangeError
     * is the default, replaced by IllegalAccessError, NoSuchMethodError or NoSuchFieldError for
     * the matching reflective exception.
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
      // The new error's cause is the original cause when there is one, otherwise the reflective
      // exception itself.
      error.initCause(roe.getCause() == null ? roe : roe.getCause());
      return error;
    }

    /**
     * Never returns normally; the declared RuntimeException lets call sites use throw so their
     * control flow ends there.
     */
    static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
      throw (T) t;
    }

  }
}
