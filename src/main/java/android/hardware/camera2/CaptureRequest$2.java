/*
 * Gives the TypeReference<Range<Integer>> subclass a constructor that runs through a CallSite
 * instead of executing its body directly. The constructor first fills __robo_data__ through the
 * "initializing" call site, then dispatches its empty private body through a call site built by
 * InvokeDynamicSupport.bootstrap. Resolved handles, call sites and linkage errors are cached in
 * the five slots of Linkage.cells, and the first result stored in a slot, including an error, is
 * reused by every later call.
 */
package android.hardware.camera2;

import android.hardware.camera2.utils.TypeReference;
import android.util.Range;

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
public class CaptureRequest$2 extends TypeReference<Range<Integer>>
    implements ShadowedObject {
  /**
   * Set once per instance by $$robo$init from the initializing call site, and returned by
   * $$robo$getData.
   */
  public transient Object __robo_data__;

  private void $$robo$$android_hardware_camera2_CaptureRequest_2$__constructor__() {
  }

  private void __constructor__() {
    $$robo$$android_hardware_camera2_CaptureRequest_2$__constructor__();
  }

  /**
   * $$robo$init must run first so that __robo_data__ exists before the constructor body is
   * dispatched through callConstructor.
   */
  CaptureRequest$2() {
    $$robo$init();
    callConstructor(this);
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

  /**
   * Slot 0 caches the constructor call site, or the LinkageError from building it, and a cached
   * error is rethrown on every later construction.
   */
  private static void callConstructor(CaptureRequest$2 target) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (java.lang.LinkageError e) {
        linkage = Linkage.keep(0, null, e);
      }
    }
    try {
      ((CallSite) linkage.get()).getTarget().invokeExact(target);
    } catch (java.lang.Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Slot 1 caches the handle to InvokeDynamicSupport.bootstrap, which receives a lookup, a name, a
   * type, a target handle and an int.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (java.lang.ReflectiveOperationException e) {
        linkage = Linkage.keep(1, null, Linkage.failure(e));
      } catch (java.lang.LinkageError e) {
        linkage = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, java.lang.String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorType() {
    Class<?>[] parameters = {CaptureRequest$2.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Slot 2 caches the findSpecial handle to the empty private body; the added receiver turns
   * ()void into (CaptureRequest$2)void, matching constructorType.
   */
  private static MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(CaptureRequest$2.class, "$$robo$$android_hardware_camera2_CaptureRequest_2$__constructor__", noArgsType(), CaptureRequest$2.class), null);
      } catch (java.lang.ReflectiveOperationException e) {
        linkage = Linkage.keep(2, null, Linkage.failure(e));
      } catch (java.lang.LinkageError e) {
        linkage = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType noArgsType() {
    Class<?>[] parameters = {};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Slot 3 caches the call site that yields the per-instance value; its target must have exactly
   * the type (CaptureRequest$2)Object, or Linkage.site rejects it.
   */
  private static java.lang.Object initSite(CaptureRequest$2 target) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      } catch (java.lang.LinkageError e) {
        linkage = Linkage.keep(3, null, e);
      }
    }
    try {
      return (java.lang.Object) ((CallSite) linkage.get()).getTarget().invokeExact(target);
    } catch (java.lang.Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  /**
   * Slot 4 caches the handle to InvokeDynamicSupport.bootstrapInit, which receives only a lookup,
   * a name and a type.
   */
  private static MethodHandle initBootstrapHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (java.lang.ReflectiveOperationException e) {
        linkage = Linkage.keep(4, null, Linkage.failure(e));
      } catch (java.lang.LinkageError e) {
        linkage = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle) linkage.get();
  }

  private static MethodType initBootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, java.lang.String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initType() {
    Class<?>[] parameters = {CaptureRequest$2.class};
    return MethodType.methodType(java.lang.Object.class, parameters);
  }

  private static final class Linkage {
    /**
     * Size 5 covers slot indices 0 through 4, one for each of the caching helpers above.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(5);

    final Object value;

    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only the first entry stored in a slot survives, so concurrent resolvers all end up with the
     * same handle, call site or error.
     */
    static Linkage keep(int i, Object value, LinkageError error) {
      cells.compareAndSet(i, null, new Linkage(value, error));
      return cells.get(i);
    }

    Object get() {
      if (error != null) throw error;
      else return value;
    }

    /**
     * Checks that the bootstrap returned a CallSite whose target type equals args[2], the
     * requested type, so the invokeExact calls above cannot hit a type mismatch.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object object = bootstrap.invokeWithArguments(args);
        if (!(object instanceof CallSite)) throw new ClassCastException();
        if (!((CallSite) object).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return object;
      } catch (java.lang.Error error) {
        throw error;
      } catch (java.lang.Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((java.lang.Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (java.lang.Error error) {
        throw error;
      } catch (java.lang.Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Maps reflective lookup failures to LinkageError subtypes: an IllegalAccessException becomes
     * IllegalAccessError, a NoSuchFieldException becomes NoSuchFieldError, and any other type
     * becomes IncompatibleClassChangeError unless its cause is already a LinkageError.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      } else {
        LinkageError error = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException)
          error = new IllegalAccessError(e.getMessage());
        if (e instanceof NoSuchMethodException)
          error = new NoSuchMethodError(e.getMessage());
        if (e instanceof NoSuchFieldException)
          error = new NoSuchFieldError(e.getMessage());
        error.initCause(e.getCause() == null ? e : e.getCause());
        return error;
      }
    }

    /**
     * Rethrows any Throwable as it is, letting checked exceptions from a target escape the
     * call-site helpers without being wrapped or declared.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }
}
