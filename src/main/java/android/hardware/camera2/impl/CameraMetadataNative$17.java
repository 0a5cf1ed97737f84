/*
 * Implements SetCommand so that setValue(metadata, value) casts value to Face[] and passes it to
 * metadata.setFaces. The call does not go straight there: it runs through a call site built by
 * Robolectric's InvokeDynamicSupport.bootstrap, and that site's target is checked to have type
 * (CameraMetadataNative$17, CameraMetadataNative, Object)void. Construction takes the same route.
 * $$robo$init first fills __robo_data__ through a second site from bootstrapInit, and then
 * constructorSite runs the empty body. Sites and handles are linked on first use and cached in the
 * static seven-cell Linkage.cells array, so each index is linked once, failures included.
 */
package android.hardware.camera2.impl;

import android.hardware.camera2.params.Face;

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
class CameraMetadataNative$17 implements SetCommand, ShadowedObject {
/**
 * Holds whatever the init call site returned and is exposed through $$robo$getData; being
 * transient, it is skipped by Java serialization.
 */
public transient java.lang.Object __robo_data__;
/**
 * T erases to Object, so this cast is the only type check: a value of another type throws
 * ClassCastException here, which reaches the setValue caller unchanged through Linkage.pass, while
 * null passes the cast and goes to setFaces as null.
 */
private final <T> void $$robo$$android_hardware_camera2_impl_CameraMetadataNative_17$setValue(CameraMetadataNative metadata, T value) {
        metadata.setFaces((Face[]) value);
    }
/**
 * Empty body; constructorSite reaches it through the handle in cell 2, so construction does
 * nothing beyond $$robo$init.
 */
private void $$robo$$android_hardware_camera2_impl_CameraMetadataNative_17$__constructor__() {
    }
@Override
public <T> void setValue(CameraMetadataNative cmn, T value) {
        // Goes through the cached call site in cell 3 rather than calling the private setter
        // directly; the first call links that site.
        setValueSite(this, cmn, value);
    }
private void __constructor__() {
        $$robo$$android_hardware_camera2_impl_CameraMetadataNative_17$__constructor__();
    }
  /**
   * Order matters: $$robo$init sets __robo_data__ before constructorSite invokes the body, so the
   * data already exists while the body runs.
   */
  CameraMetadataNative$17() {
    $$robo$init();
    constructorSite(this);
  }
  /**
   * Cell 0 holds the constructor site. When the cell is empty, the site is linked from the
   * bootstrap handle, the name "__constructor__", the type (CameraMetadataNative$17)void, the
   * handle from cell 2 and the int 0. A LinkageError from any of these steps is stored in the
   * cell, so every later construction rethrows it instead of retrying.
   */
  private static void constructorSite(CameraMetadataNative$17 instance) {
    Object $ro$site = CameraMetadataNative$17.Linkage.cells.get(0);
    if($ro$site == null) {
      LinkageError $ro$failure = null;
      try {
        final MethodHandle $ro$bootstrap = bootstrapHandle();
        $ro$site = CameraMetadataNative$17.Linkage.keep(0, CameraMetadataNative$17.Linkage.site($ro$bootstrap, MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), $ro$failure);
      } catch(LinkageError e) {
        $ro$site = CameraMetadataNative$17.Linkage.keep(0, null, e);
      }
    };
    // The casts give invokeExact the exact type (CameraMetadataNative$17)void that Linkage.site
    // already matched against the target, so the types cannot mismatch here; anything the target
    // throws is rethrown unchanged by pass.
    try {
      ((CallSite)((Linkage)$ro$site).get()).getTarget().invokeExact(instance);
    } catch(Throwable $ro$exception) {
      throw CameraMetadataNative$17.Linkage.<RuntimeException>pass($ro$exception);
    }
  }
  /**
   * Looks up InvokeDynamicSupport.bootstrap once and caches it in cell 1, shared by the
   * constructor and setValue sites. A ReflectiveOperationException is first turned into a
   * LinkageError by failure, so the error surfaces from get() now and on every later call.
   */
  private static MethodHandle bootstrapHandle() {
    Object $ro$handle = CameraMetadataNative$17.Linkage.cells.get(1);
    if($ro$handle == null) {
      LinkageError $ro$failure = null;
      try {
        $ro$handle = CameraMetadataNative$17.Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), $ro$failure);
      } catch(ReflectiveOperationException $ro$e) {
        $ro$failure = CameraMetadataNative$17.Linkage.failure($ro$e);
        $ro$handle = CameraMetadataNative$17.Linkage.keep(1, null, $ro$failure);
      } catch(LinkageError $ro$e) {
        $ro$handle = CameraMetadataNative$17.Linkage.keep(1, null, $ro$e);
      }
    };
    return (MethodHandle)((Linkage)$ro$handle).get();
  }
  private static MethodType bootstrapType() {
    // Five parameters (Lookup, String, MethodType, MethodHandle, int) returning CallSite, matching
    // the five values that follow the handle in the Linkage.site calls.
    return MethodType.fromMethodDescriptorString("(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodHandle;I)Ljava/lang/invoke/CallSite;", null);
  }
  private static MethodType constructorType() {
    Class<?> $$robo$type = CameraMetadataNative$17.class;
    return MethodType.methodType(void.class, $$robo$type);
  }
  /**
   * findSpecial with this class as both owner and special caller binds the private empty body
   * without virtual dispatch; the receiver becomes the first parameter, giving
   * (CameraMetadataNative$17)void to match constructorType.
   */
  private static MethodHandle constructorHandle() {
    Object $ro$handle = CameraMetadataNative$17.Linkage.cells.get(2);
    if($ro$handle == null) {
      LinkageError $ro$failure = null;
      try {
        $ro$handle = CameraMetadataNative$17.Linkage.keep(2, MethodHandles.lookup().findSpecial(
              CameraMetadataNative$17.class,
              "$$robo$$android_hardware_camera2_impl_CameraMetadataNative_17$__constructor__",
              noArgsVoidType(),
              CameraMetadataNative$17.class), $ro$failure);
      } catch(ReflectiveOperationException $ro$e) {
        $ro$failure = CameraMetadataNative$17.Linkage.failure($ro$e);
        $ro$handle = CameraMetadataNative$17.Linkage.keep(2, null, $ro$failure);
      } catch(LinkageError $ro$e) {
        $ro$handle = CameraMetadataNative$17.Linkage.keep(2, null, $ro$e);
      }
    };
    return (MethodHandle)((Linkage)$ro$handle).get();
  }
  private static MethodType noArgsVoidType() {
    Class<?> $$robo$type = void.class;
    return MethodType.methodType($$robo$type);
  }
  /**
   * Same pattern as constructorSite, but on cell 3, with name "setValue", the type from
   * setValueSiteType and the setter handle from cell 4. value is typed Object because T erases to
   * Object, which lets invokeExact match the three-argument type exactly.
   */
  private static void setValueSite(CameraMetadataNative$17 instance, CameraMetadataNative metadata, Object value) {
    Object $ro$site = CameraMetadataNative$17.Linkage.cells.get(3);
    if($ro$site == null) {
      LinkageError $ro$failure = null;
      try {
        final MethodHandle $ro$bootstrap = bootstrapHandle();
        $ro$site = CameraMetadataNative$17.Linkage.keep(3, CameraMetadataNative$17.Linkage.site($ro$bootstrap, MethodHandles.lookup(), "setValue", setValueSiteType(), setValueHandle(), 0), $ro$failure);
      } catch(LinkageError e) {
        $ro$site = CameraMetadataNative$17.Linkage.keep(3, null, e);
      }
    };
    try {
      ((CallSite)((Linkage)$ro$site).get()).getTarget().invokeExact(instance, metadata, value);
    } catch(Throwable $ro$exception) {
      throw CameraMetadataNative$17.Linkage.<RuntimeException>pass($ro$exception);
    }
  }
  /**
   * Receiver, metadata, value: this is the shape of the cell 4 handle once findSpecial prepends
   * the receiver to setValueType's (CameraMetadataNative, Object)void.
   */
  private static MethodType setValueSiteType() {
    Class<?> $$robo$type = CameraMetadataNative$17.class;
    Class<?> metadata$type;
    metadata$type = CameraMetadataNative.class;
    Class<?> value$type;
    value$type = Object.class;
    Class<?> $$robo$type$0 = void.class;
    return MethodType.methodType($$robo$type$0, $$robo$type, metadata$type, value$type);
  }
  private static MethodHandle setValueHandle() {
    Object $ro$handle = CameraMetadataNative$17.Linkage.cells.get(4);
    if($ro$handle == null) {
      LinkageError $ro$failure = null;
      try {
        $ro$handle = CameraMetadataNative$17.Linkage.keep(4, MethodHandles.lookup().findSpecial(
              CameraMetadataNative$17.class,
              "$$robo$$android_hardware_camera2_impl_CameraMetadataNative_17$setValue",
              setValueType(),
              CameraMetadataNative$17.class), $ro$failure);
      } catch(ReflectiveOperationException $ro$e) {
        $ro$failure = CameraMetadataNative$17.Linkage.failure($ro$e);
        $ro$handle = CameraMetadataNative$17.Linkage.keep(4, null, $ro$failure);
      } catch(LinkageError $ro$e) {
        $ro$handle = CameraMetadataNative$17.Linkage.keep(4, null, $ro$e);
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
   * Unlike the other sites, this one uses bootstrapInit from cell 6 and passes only the lookup,
   * the name "initializing" and the type (CameraMetadataNative$17)Object, with no target handle or
   * int. Its result becomes __robo_data__.
   */
  private static Object initSite(CameraMetadataNative$17 instance) {
    Object $ro$site = CameraMetadataNative$17.Linkage.cells.get(5);
    if($ro$site == null) {
      LinkageError $ro$failure = null;
      try {
        final MethodHandle $ro$bootstrap = initBootstrapHandle();
        $ro$site = CameraMetadataNative$17.Linkage.keep(5, CameraMetadataNative$17.Linkage.site($ro$bootstrap, MethodHandles.lookup(), "initializing", initType()), $ro$failure);
      } catch(LinkageError e) {
        $ro$site = CameraMetadataNative$17.Linkage.keep(5, null, e);
      }
    };
    try {
      return (Object)((CallSite)((Linkage)$ro$site).get()).getTarget().invokeExact(instance);
    } catch(Throwable $ro$exception) {
      throw CameraMetadataNative$17.Linkage.<RuntimeException>pass($ro$exception);
    }
  }
  private static MethodHandle initBootstrapHandle() {
    Object $ro$handle = CameraMetadataNative$17.Linkage.cells.get(6);
    if($ro$handle == null) {
      LinkageError $ro$failure = null;
      try {
        $ro$handle = CameraMetadataNative$17.Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), $ro$failure);
      } catch(ReflectiveOperationException $ro$e) {
        $ro$failure = CameraMetadataNative$17.Linkage.failure($ro$e);
        $ro$handle = CameraMetadataNative$17.Linkage.keep(6, null, $ro$failure);
      } catch(LinkageError $ro$e) {
        $ro$handle = CameraMetadataNative$17.Linkage.keep(6, null, $ro$e);
      }
    };
    return (MethodHandle)((Linkage)$ro$handle).get();
  }
  private static MethodType initBootstrapType() {
    // Three parameters (Lookup, String, MethodType), matching the three values initSite passes.
    return MethodType.fromMethodDescriptorString("(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/CallSite;", null);
  }
  private static MethodType initType() {
    Class<?> $$robo$type = CameraMetadataNative$17.class;
    Class<?> $$robo$type$0 = Object.class;
    return MethodType.methodType($$robo$type$0, $$robo$type);
  }
  protected void $$robo$init() {
    // The null check stops repeated runs; if initSite returns null, the field stays null and the
    // next call runs initSite again.
    if (__robo_data__ != null) return;
    __robo_data__ = initSite(this);
  }
  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }
  // Lazily linked call sites and method handles, one cell per index.
  private static final class Linkage {
    /**
     * Cells: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 setValue site, 4 setter
     * handle, 5 init site, 6 init bootstrap. The array is static, so every instance and thread
     * shares it.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);

    final Object value;

    final LinkageError error;

    /**
     * compareAndSet fills only an empty cell, and the method returns cells.get rather than the new
     * object, so threads racing on one index all use whichever Linkage was stored first.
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
     * A stored failure is rethrown on every access, always as the same LinkageError instance.
     */
    Object get() {
      if(error != null) {
        throw error;
      }
      return value;
    }

    /**
     * details start with lookup, name and type, so details[2] is the expected MethodType. A result
     * that is not a CallSite, or whose target type differs, is rejected. Errors pass through as
     * they are, and any other throwable is wrapped in BootstrapMethodError, which is a
     * LinkageError the callers cache.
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
     * Requires a bootstrap with at least two parameters and a Lookup first. Its result is passed
     * through identity for the class in details[2], which converts it to that type; an
     * incompatible reference fails, and the failure is wrapped in BootstrapMethodError.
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
     * Maps a lookup failure to a LinkageError. For example, a NoSuchMethodException with no cause
     * becomes a NoSuchMethodError whose cause is that exception, while a cause that is already a
     * LinkageError is returned directly. Unlisted types such as ClassNotFoundException become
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
     * The cast to T is erased, so t is thrown unchanged even when it is checked; the
     * RuntimeException return type only lets callers write throw pass(...) so the compiler sees
     * the branch end.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T)t;
    }
  }
}
