/*
 * Implements SetCommand so that setValue(metadata, value) casts value to TonemapCurve and stores
 * it with metadata.setTonemapCurve. The call is routed through a call site from Robolectric's
 * InvokeDynamicSupport.bootstrap, whose target must have type (CameraMetadataNative$18,
 * CameraMetadataNative, Object)void. The constructor first runs $$robo$init, which fills
 * __robo_data__ through a site from bootstrapInit, and then runs the empty body through its own
 * site. All sites and method handles are linked lazily into the static seven-cell Linkage.cells
 * array, where a success or a LinkageError, once stored, is reused by every later call.
 */
package android.hardware.camera2.impl;

import android.hardware.camera2.params.TonemapCurve;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n" +
"1. Using the real class.\n" +
"2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
"3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public
class CameraMetadataNative$18 implements SetCommand, ShadowedObject {
/**
 * Set from the init call site's result and returned by $$robo$getData; transient keeps it out of
 * Java serialization.
 */
public transient java.lang.Object __robo_data__;
/**
 * The erased T means value arrives as Object; a non-TonemapCurve value fails this cast with
 * ClassCastException, rethrown unchanged to the setValue caller, while null goes through to
 * setTonemapCurve.
 */
private final <T> void $$robo$$android_hardware_camera2_impl_CameraMetadataNative_18$setValue(CameraMetadataNative metadata, T value) {
        metadata.setTonemapCurve((TonemapCurve) value);
    }
/**
 * Nothing to run; constructorSite invokes it through the handle in cell 2.
 */
private void $$robo$$android_hardware_camera2_impl_CameraMetadataNative_18$__constructor__() {
    }
@Override
public <T> void setValue(CameraMetadataNative cmn, T value) {
        // Delegates to the call site in cell 3, linking it on the first call.
        setValueSite(this, cmn, value);
    }
private void __constructor__() {
        $$robo$$android_hardware_camera2_impl_CameraMetadataNative_18$__constructor__();
    }
  /**
   * $$robo$init runs before constructorSite, so __robo_data__ is already set when the body handle
   * runs.
   */
  CameraMetadataNative$18() {
    $$robo$init();
    constructorSite(this);
  }
  /**
   * Links cell 0 on first use from the bootstrap handle, the name "__constructor__", the type
   * (CameraMetadataNative$18)void, the handle from cell 2 and the int 0. A LinkageError raised
   * while linking is cached in cell 0, so later constructions fail with that same error without
   * linking again.
   */
  private static void constructorSite(CameraMetadataNative$18 instance) {
    Object $ro$site = CameraMetadataNative$18.Linkage.cells.get(0);
    if($ro$site == null) {
      LinkageError $ro$failure = null;
      try {
        final MethodHandle $ro$bootstrap = bootstrapHandle();
        $ro$site = CameraMetadataNative$18.Linkage.keep(0, CameraMetadataNative$18.Linkage.site($ro$bootstrap, MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), $ro$failure);
      } catch(LinkageError e) {
        $ro$site = CameraMetadataNative$18.Linkage.keep(0, null, e);
      }
    };
    // invokeExact needs the exact type (CameraMetadataNative$18)void, which Linkage.site verified
    // when linking; whatever the target throws is rethrown as is by pass.
    try {
      ((CallSite)((Linkage)$ro$site).get()).getTarget().invokeExact(instance);
    } catch(Throwable $ro$exception) {
      throw CameraMetadataNative$18.Linkage.<RuntimeException>pass($ro$exception);
    }
  }
  /**
   * Cell 1 caches the static bootstrap method, used by both the constructor and setValue sites. A
   * lookup failure is converted by failure and stored, so get() throws it here and on each later
   * call.
   */
  private static MethodHandle bootstrapHandle() {
    Object $ro$handle = CameraMetadataNative$18.Linkage.cells.get(1);
    if($ro$handle == null) {
      LinkageError $ro$failure = null;
      try {
        $ro$handle = CameraMetadataNative$18.Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), $ro$failure);
      } catch(ReflectiveOperationException $ro$e) {
        $ro$failure = CameraMetadataNative$18.Linkage.failure($ro$e);
        $ro$handle = CameraMetadataNative$18.Linkage.keep(1, null, $ro$failure);
      } catch(LinkageError $ro$e) {
        $ro$handle = CameraMetadataNative$18.Linkage.keep(1, null, $ro$e);
      }
    };
    return (MethodHandle)((Linkage)$ro$handle).get();
  }
  private static MethodType bootstrapType() {
    // Describes a five-argument bootstrap (Lookup, String, MethodType, MethodHandle, int)
    // returning CallSite, matching the values passed after the handle in Linkage.site.
    return MethodType.fromMethodDescriptorString("(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodHandle;I)Ljava/lang/invoke/CallSite;", null);
  }
  private static MethodType constructorType() {
    Class<?> $$robo$type = CameraMetadataNative$18.class;
    return MethodType.methodType(void.class, $$robo$type);
  }
  /**
   * findSpecial with this class as owner and special caller binds the private body directly; the
   * receiver becomes the only parameter, so the handle's type is (CameraMetadataNative$18)void,
   * equal to constructorType.
   */
  private static MethodHandle constructorHandle() {
    Object $ro$handle = CameraMetadataNative$18.Linkage.cells.get(2);
    if($ro$handle == null) {
      LinkageError $ro$failure = null;
      try {
        $ro$handle = CameraMetadataNative$18.Linkage.keep(2, MethodHandles.lookup().findSpecial(
              CameraMetadataNative$18.class,
              "$$robo$$android_hardware_camera2_impl_CameraMetadataNative_18$__constructor__",
              noArgsVoidType(),
              CameraMetadataNative$18.class), $ro$failure);
      } catch(ReflectiveOperationException $ro$e) {
        $ro$failure = CameraMetadataNative$18.Linkage.failure($ro$e);
        $ro$handle = CameraMetadataNative$18.Linkage.keep(2, null, $ro$failure);
      } catch(LinkageError $ro$e) {
        $ro$handle = CameraMetadataNative$18.Linkage.keep(2, null, $ro$e);
      }
    };
    return (MethodHandle)((Linkage)$ro$handle).get();
  }
  private static MethodType noArgsVoidType() {
    Class<?> $$robo$type = void.class;
    return MethodType.methodType($$robo$type);
  }
  /**
   * Mirrors constructorSite on cell 3, with name "setValue", the type from setValueSiteType and
   * the setter handle from cell 4. Declaring value as Object keeps the static type exactly equal
   * to the linked site type.
   */
  private static void setValueSite(CameraMetadataNative$18 instance, CameraMetadataNative metadata, Object value) {
    Object $ro$site = CameraMetadataNative$18.Linkage.cells.get(3);
    if($ro$site == null) {
      LinkageError $ro$failure = null;
      try {
        final MethodHandle $ro$bootstrap = bootstrapHandle();
        $ro$site = CameraMetadataNative$18.Linkage.keep(3, CameraMetadataNative$18.Linkage.site($ro$bootstrap, MethodHandles.lookup(), "setValue", setValueSiteType(), setValueHandle(), 0), $ro$failure);
      } catch(LinkageError e) {
        $ro$site = CameraMetadataNative$18.Linkage.keep(3, null, e);
      }
    };
    try {
      ((CallSite)((Linkage)$ro$site).get()).getTarget().invokeExact(instance, metadata, value);
    } catch(Throwable $ro$exception) {
      throw CameraMetadataNative$18.Linkage.<RuntimeException>pass($ro$exception);
    }
  }
  /**
   * Parameter order receiver, metadata, value matches the cell 4 handle, where findSpecial
   * prepends the receiver to (CameraMetadataNative, Object)void.
   */
  private static MethodType setValueSiteType() {
    Class<?> $$robo$type = CameraMetadataNative$18.class;
    Class<?> metadata$type;
    metadata$type = CameraMetadataNative.class;
    Class<?> value$type;
    value$type = Object.class;
    Class<?> $$robo$type$0 = void.class;
    return MethodType.methodType($$robo$type$0, $$robo$type, metadata$type, value$type);
  }
  private static MethodHandle setValueHandle() {
    Object $ro$handle = CameraMetadataNative$18.Linkage.cells.get(4);
    if($ro$handle == null) {
      LinkageError $ro$failure = null;
      try {
        $ro$handle = CameraMetadataNative$18.Linkage.keep(4, MethodHandles.lookup().findSpecial(
              CameraMetadataNative$18.class,
              "$$robo$$android_hardware_camera2_impl_CameraMetadataNative_18$setValue",
              setValueType(),
              CameraMetadataNative$18.class), $ro$failure);
      } catch(ReflectiveOperationException $ro$e) {
        $ro$failure = CameraMetadataNative$18.Linkage.failure($ro$e);
        $ro$handle = CameraMetadataNative$18.Linkage.keep(4, null, $ro$failure);
      } catch(LinkageError $ro$e) {
        $ro$handle = CameraMetadataNative$18.Linkage.keep(4, null, $ro$e);
      }
    };
    return (MethodHandle)((Linkage)$ro$handle).get();
  }
  private static MethodType setValueType() {
    Class<?> $$robo$type = CameraMetadataNative.class;
    Class<?> $$robo$type$1 = Object.class;
    Class<?> $$robo$type$0 = void.class;
    return MethodType.methodType($$robo$type$0, $$robo$type, $$robo$type$1);
  }
  /**
   * Cell 5 is linked with bootstrapInit from cell 6, passing only the lookup, the name
   * "initializing" and (CameraMetadataNative$18)Object, with no target handle or int. The returned
   * object is stored as __robo_data__.
   */
  private static Object initSite(CameraMetadataNative$18 instance) {
    Object $ro$site = CameraMetadataNative$18.Linkage.cells.get(5);
    if($ro$site == null) {
      LinkageError $ro$failure = null;
      try {
        final MethodHandle $ro$bootstrap = initBootstrapHandle();
        $ro$site = CameraMetadataNative$18.Linkage.keep(5, CameraMetadataNative$18.Linkage.site($ro$bootstrap, MethodHandles.lookup(), "initializing", initType()), $ro$failure);
      } catch(LinkageError e) {
        $ro$site = CameraMetadataNative$18.Linkage.keep(5, null, e);
      }
    };
    try {
      return (Object)((CallSite)((Linkage)$ro$site).get()).getTarget().invokeExact(instance);
    } catch(Throwable $ro$exception) {
      throw CameraMetadataNative$18.Linkage.<RuntimeException>pass($ro$exception);
    }
  }
  private static MethodHandle initBootstrapHandle() {
    Object $ro$handle = CameraMetadataNative$18.Linkage.cells.get(6);
    if($ro$handle == null) {
      LinkageError $ro$failure = null;
      try {
        $ro$handle = CameraMetadataNative$18.Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), $ro$failure);
      } catch(ReflectiveOperationException $ro$e) {
        $ro$failure = CameraMetadataNative$18.Linkage.failure($ro$e);
        $ro$handle = CameraMetadataNative$18.Linkage.keep(6, null, $ro$failure);
      } catch(LinkageError $ro$e) {
        $ro$handle = CameraMetadataNative$18.Linkage.keep(6, null, $ro$e);
      }
    };
    return (MethodHandle)((Linkage)$ro$handle).get();
  }
  private static MethodType initBootstrapType() {
    // Three-parameter descriptor (Lookup, String, MethodType), matching the three values initSite
    // passes to Linkage.site.
    return MethodType.fromMethodDescriptorString("(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/CallSite;", null);
  }
  private static MethodType initType() {
    Class<?> $$robo$type = CameraMetadataNative$18.class;
    Class<?> $$robo$type$0 = Object.class;
    return MethodType.methodType($$robo$type$0, $$robo$type);
  }
  protected void $$robo$init() {
    // Skips initialization once the field is non-null; a null result from initSite leaves it null,
    // so the next call runs initSite again.
    if (__robo_data__ != null) return;
    __robo_data__ = initSite(this);
  }
  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }
  // Lazily linked call sites and method handles, one cell per index.
  private static final class Linkage {
    /**
     * Cell layout: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 setValue site, 4
     * setter handle, 5 init site, 6 init bootstrap. The array is static and shared across all
     * instances and threads.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    final Object value;

    final LinkageError error;

    /**
     * Only the first Linkage stored at an index survives; because the method returns cells.get
     * instead of its own new object, a thread that loses a race uses the winner's value or error.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Throws the stored LinkageError on each call when linking failed; otherwise returns the
     * linked value.
     */
    Object get() {
      if(error != null) {
        throw error;
      }
      return value;
    }

    /**
     * details[2] is the expected MethodType, since details start with lookup, name and type. A
     * non-CallSite result or a target of a different type is rejected. Errors propagate unchanged,
     * and other throwables become BootstrapMethodError, a LinkageError the callers store.
     */
    static Object site(MethodHandle boot, Object... details) {
      try {
        Object cs = boot.invokeWithArguments(details);
        if(!(cs instanceof CallSite)) {
          throw new ClassCastException();
        }
        if(!((CallSite)cs).getTarget().type().equals(details[2])) {
          throw new WrongMethodTypeException();
        }
        return cs;
      } catch(Error e) {
        throw e;
      } catch(Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Rejects a bootstrap with fewer than two parameters or without Lookup first. The bootstrap
     * result is converted by identity for the class in details[2], and an incompatible result
     * fails with a throwable that is wrapped in BootstrapMethodError.
     */
    static Object constant(MethodHandle boot, Object... details) {
      try {
        if(boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>)details[2]).invoke(boot.invokeWithArguments(details));
      } catch(Error e) {
        throw e;
      } catch(Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * A cause that is already a LinkageError is returned as is. Otherwise the exception type picks
     * the error; for example, IllegalAccessException with no cause becomes IllegalAccessError
     * caused by that exception, and an unlisted type such as ClassNotFoundException falls back to
     * IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if(e.getCause() instanceof LinkageError) {
        return (LinkageError)e.getCause();
      }
      LinkageError ret = new IncompatibleClassChangeError(e.getMessage());
      if(e instanceof IllegalAccessException) {
        ret = new IllegalAccessError(e.getMessage());
      }
      if(e instanceof NoSuchMethodException) {
        ret = new NoSuchMethodError(e.getMessage());
      }
      if(e instanceof NoSuchFieldException) {
        ret = new NoSuchFieldError(e.getMessage());
      }
      ret.initCause(e.getCause() == null ? e : e.getCause());
      return ret;
    }

    /**
     * Erasure turns the cast to T into a no-op, so checked throwables escape unwrapped; the
     * RuntimeException return type exists only so callers can write throw pass(...).
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T)t;
    }
  }
}
