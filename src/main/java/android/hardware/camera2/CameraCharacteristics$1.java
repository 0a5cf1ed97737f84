/*
 * Creates a TypeReference for an array of Range<Integer> whose construction is routed through
 * Robolectric's InvokeDynamicSupport bootstrap methods, linked by hand with MethodHandles. The
 * constructor first fills __robo_data__ from the "initializing" call site, then passes the new
 * instance to the "__constructor__" call site. Each call site and handle is resolved once and kept
 * in a numbered slot of Linkage.cells, which all instances share. A failed resolution is kept as
 * well and rethrown on each later use.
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

@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for"
    + " it")
public class CameraCharacteristics$1 extends TypeReference<Range<Integer>[]>
    implements org.robolectric.internal.bytecode.ShadowedObject {

  private void $$robo$$android_hardware_camera2_CameraCharacteristics_1$__constructor__() {}

  private void __constructor__() {
    $$robo$$android_hardware_camera2_CameraCharacteristics_1$__constructor__();
  }

  /**
   * $$robo$init runs before constructorSite, so __robo_data__ is already set when the
   * "__constructor__" target receives this instance.
   */
  CameraCharacteristics$1() {
    $$robo$init();
    constructorSite(this);
  }

  public transient Object __robo_data__;

  @java.lang.Override
  protected void $$robo$init() {
    // The null check keeps initialization to one run per instance. A null result from initSite
    // would let a later call try again.
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  @java.lang.Override
  public java.lang.Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * On first use this links slot 0: bootstrap gets the lookup, the name "__constructor__", the
   * type (CameraCharacteristics$1)void, the slot-2 handle and the int 0. The call site's current
   * target is then called with self.
   */
  private static void constructorSite(CameraCharacteristics$1 self) {
    Linkage linked
        = Linkage.cells.get(0);
    // The cell is read without locking. Threads that race here may each build a call site, but
    // keep stores only one and all of them use it.
    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(0, null, e);
      }
    }
    try {
      ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (java.lang.Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException ex) {
        linked = Linkage.keep(1, null, Linkage.failure(ex));
      } catch (LinkageError e) {
        linked = Linkage.keep(1, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType bootstrapType() {
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class});
  }

  private static java.lang.invoke.MethodType constructorType() {
    return java.lang.invoke.MethodType.methodType(void.class, new Class<?>[] {CameraCharacteristics$1.class});
  }

  /**
   * With this class as the special caller, findSpecial gives a handle that calls the private
   * method directly, without virtual dispatch. The lookup must come from this class for private
   * access.
   */
  private static java.lang.invoke.MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, java.lang.invoke.MethodHandles.lookup().findSpecial(CameraCharacteristics$1.class, "$$robo$$android_hardware_camera2_CameraCharacteristics_1$__constructor__", noArgsType(), CameraCharacteristics$1.class), null);
      } catch (ReflectiveOperationException ex) {
        linked = Linkage.keep(2, null, Linkage.failure(ex));
      } catch (LinkageError e) {
        linked = Linkage.keep(2, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType noArgsType() {
    return java.lang.invoke.MethodType.methodType(void.class, new Class<?>[] {});
  }

  private static java.lang.Object initSite(CameraCharacteristics$1 self) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(initBootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError e) {
        linked = Linkage.keep(3, null, e);
      }
    }
    try {
      // The symbolic type here is (CameraCharacteristics$1)Object, which must equal initType for
      // invokeExact to accept the call.
      return (java.lang.Object) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(self);
    } catch (java.lang.Throwable e) {
      throw Linkage.pass(e);
    }
  }

  private static java.lang.invoke.MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException ex) {
        linked = Linkage.keep(4, null, Linkage.failure(ex));
      } catch (LinkageError e) {
        linked = Linkage.keep(4, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType initBootstrapType() {
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, new Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class});
  }

  private static java.lang.invoke.MethodType initType() {
    return java.lang.invoke.MethodType.methodType(java.lang.Object.class, new Class<?>[] {CameraCharacteristics$1.class});
  }

  /** Lazily linked call sites and handles, cached per slot together with any linkage failure. */
  private static final class Linkage {
    /**
     * Slot 0 holds the constructor call site, 1 its bootstrap, 2 its target handle, 3 the init
     * call site and 4 its bootstrap. Each slot goes from null to one Linkage and stays there.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet succeeds only on an empty slot, so the first value or error stored wins.
     * Returning cells.get makes a thread that lost the race use the winner's entry. For example,
     * two threads that both build a call site for slot 0 will both invoke the one that was stored.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * arguments[2] is the expected MethodType, and the bootstrap must return a CallSite whose
     * target has exactly that type. Errors pass through unchanged. Any other Throwable, including
     * the two exceptions thrown here, is wrapped in BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * A LinkageError cause is returned as it is. Otherwise IncompatibleClassChangeError is the
     * default, replaced by the error that matches the exception type. For example, a
     * NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is that
     * exception.
     */
    static LinkageError failure(ReflectiveOperationException ex) {
      if (ex.getCause() instanceof LinkageError) {
        return (LinkageError) ex.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
      if (ex instanceof IllegalAccessException) {
        error = new IllegalAccessError(ex.getMessage());
      }
      if (ex instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(ex.getMessage());
      }
      if (ex instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(ex.getMessage());
      }
      error.initCause(ex.getCause() == null ? ex : ex.getCause());
      return error;
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
      throw (T) e;
    }
  }

}
