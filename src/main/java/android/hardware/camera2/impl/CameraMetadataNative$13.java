/*
 * Implements GetCommand so that getValue returns the metadata's GPS location; the key argument is
 * not consulted. Neither the constructor nor getValue runs its body directly. Each goes through a
 * CallSite that InvokeDynamicSupport.bootstrap builds from a handle to a private body method, and
 * the body runs as that site's target. The nested Linkage class caches every looked-up handle and
 * built site, or the LinkageError from building it, in a seven-slot static array, so each slot
 * keeps one result and a failure is rethrown on later calls. Construction fills __robo_data__
 * through the initializing site before the constructor site runs.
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
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class CameraMetadataNative$13 implements GetCommand,ShadowedObject {
  private void $$robo$$android_hardware_camera2_impl_CameraMetadataNative_13$__constructor__() {
  }

  /**
   * Returns metadata.getGpsLocation() whatever key is given; the cast to T is unchecked, so a
   * caller expecting another type gets a ClassCastException where it uses the result, not here.
   */
  private final <T> T $$robo$$android_hardware_camera2_impl_CameraMetadataNative_13$getValue( final CameraMetadataNative metadata, 
    CameraMetadataNative.Key<T> key) {
    return (T) metadata.getGpsLocation();
  }

  private void __constructor__() {
    $$robo$$android_hardware_camera2_impl_CameraMetadataNative_13$__constructor__();
  }

  /**
   * $$robo$init runs first so __robo_data__ is already set when the constructor body executes as
   * the site target.
   */
  CameraMetadataNative$13() {
    $$robo$init();
linkConstructor(this); }

  @Override
  public <T> T getValue(CameraMetadataNative cmn, CameraMetadataNative.Key<T> key) {
return (T) linkGetValue(this, cmn, key); }

  /**
   * Assigns only while __robo_data__ is null, so a repeated call keeps the first value.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
        __robo_data__ = linkInitializing(this);
    }
  }

  public transient Object __robo_data__;

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Cell 0 holds the constructor site, built from bootstrap with the name __constructor__, the
   * type (CameraMetadataNative$13)void, the body handle and 0. Any LinkageError, including the
   * BootstrapMethodError that site raises, is kept in the cell so later constructions rethrow it
   * instead of relinking.
   */
  private static void linkConstructor(CameraMetadataNative$13 __robo_this__) {
    Linkage __robo_cell__ = Linkage.cells.get(0);
    if (__robo_cell__ == null) {
      try {
        __robo_cell__ = Linkage.keep(0, Linkage.site(bootstrapHandle(),
            MethodHandles.lookup(), "__constructor__", constructorType(),
            constructorHandle(), 0), null);
      } catch (LinkageError e) {
        __robo_cell__ = Linkage.keep(0, null, e);
      }
    }
    // invokeExact needs the exact site shape, one CameraMetadataNative$13 argument and a void
    // result, so no value is taken.
    try {
       ((CallSite)__robo_cell__.get()).getTarget().invokeExact(__robo_this__);
    } catch (Throwable __robo_e__) {
      throw Linkage.pass(__robo_e__);
    }
  }

  /**
   * Cell 1 caches the static bootstrap handle that the constructor and getValue sites share.
   * failure turns findStatic's ReflectiveOperationException into a LinkageError so it is cached
   * like the others.
   */
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    Linkage __robo_cell__ = Linkage.cells.get(1);
    if (__robo_cell__ == null) {
      try {
        __robo_cell__ = Linkage.keep(1, MethodHandles.lookup().findStatic(
            InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        __robo_cell__ = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        __robo_cell__ = Linkage.keep(1, null, e);
      }
    }
    return (MethodHandle)__robo_cell__.get();
  }

  private static MethodType bootstrapType() {
    final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorType() {
    final Class<?>[] parameters = {CameraMetadataNative$13.class};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Cell 2: findSpecial with this class as special caller binds the private body without virtual
   * dispatch. The receiver it prepends turns noArgsType's ()void into
   * (CameraMetadataNative$13)void, exactly constructorType.
   */
  private static MethodHandle constructorHandle() {
    Linkage __robo_cell__ = Linkage.cells.get(2);
    if (__robo_cell__ == null) {
      try {
        __robo_cell__ = Linkage.keep(2, MethodHandles.lookup().findSpecial(
            CameraMetadataNative$13.class, "$$robo$$android_hardware_camera2_impl_CameraMetadataNative_13$__constructor__", noArgsType(),
            CameraMetadataNative$13.class), null);
      } catch (ReflectiveOperationException e) {
        __robo_cell__ = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        __robo_cell__ = Linkage.keep(2, null, e);
      }
    }
    return (MethodHandle)__robo_cell__.get();
  }

  private static MethodType noArgsType() {
    final Class<?>[] parameters = {};
    return MethodType.methodType(void.class, parameters);
  }

  /**
   * Cell 3 holds the getValue site, linked and cached as in cell 0, with type
   * (CameraMetadataNative$13, CameraMetadataNative, Key)Object.
   */
  private static Object linkGetValue(CameraMetadataNative$13 __robo_this__, CameraMetadataNative cmn, final CameraMetadataNative.Key key) {
    Linkage __robo_cell__ = Linkage.cells.get(3);
    if (__robo_cell__ == null) {
      try {
        __robo_cell__ = Linkage.keep(3, Linkage.site(bootstrapHandle(),
            MethodHandles.lookup(), "getValue", getValueSiteType(),
            getValueHandle(), 0), null);
      } catch (LinkageError e) {
        __robo_cell__ = Linkage.keep(3, null, e);
      }
    }
    try {
      return (Object)((CallSite)__robo_cell__.get()).getTarget().invokeExact(__robo_this__,cmn,key);
    } catch (Throwable __robo_e__) {
      throw Linkage.pass(__robo_e__);
    }
  }

  private static MethodType getValueSiteType() {
    final Class<?>[] parameters = {CameraMetadataNative$13.class,CameraMetadataNative.class,CameraMetadataNative.Key.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Cell 4: the prepended receiver turns getValueHandleType into getValueSiteType, the shape that
   * site checks.
   */
  private static MethodHandle getValueHandle() {
    Linkage __robo_cell__ = Linkage.cells.get(4);
    if (__robo_cell__ == null) {
      try {
        __robo_cell__ = Linkage.keep(4, MethodHandles.lookup().findSpecial(
            CameraMetadataNative$13.class, "$$robo$$android_hardware_camera2_impl_CameraMetadataNative_13$getValue", getValueHandleType(),
            CameraMetadataNative$13.class), null);
      } catch (ReflectiveOperationException e) {
        __robo_cell__ = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        __robo_cell__ = Linkage.keep(4, null, e);
      }
    }
    return (MethodHandle)__robo_cell__.get();
  }

  private static MethodType getValueHandleType() {
    final Class<?>[] parameters = {CameraMetadataNative.class, CameraMetadataNative.Key.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Cell 5 holds the initializing site. bootstrapInit builds it from only a lookup, a name and a
   * type, with no body handle, and its result becomes __robo_data__.
   */
  private static Object linkInitializing(CameraMetadataNative$13 __robo_this__) {
    Linkage __robo_cell__ = Linkage.cells.get(5);
    if (__robo_cell__ == null) {
      try {
        __robo_cell__ = Linkage.keep(5, Linkage.site(initBootstrapHandle(),
            MethodHandles.lookup(), "initializing", initSiteType()), null);
      } catch (LinkageError e) {
        __robo_cell__ = Linkage.keep(5, null, e);
      }
    }
    try {
       return (Object)((CallSite)__robo_cell__.get()).getTarget().invokeExact(__robo_this__);
    } catch (Throwable __robo_e__) {
      throw Linkage.pass(__robo_e__);
    }
  }

  private static java.lang.invoke.MethodHandle initBootstrapHandle() {
    Linkage __robo_cell__ = Linkage.cells.get(6);
    if (__robo_cell__ == null) {
      try {
        __robo_cell__ = Linkage.keep(6, MethodHandles.lookup().findStatic(
            InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        __robo_cell__ = Linkage.keep(6, null, Linkage.failure(e));
      } catch (LinkageError e) {
        __robo_cell__ = Linkage.keep(6, null, e);
      }
    }
    return (MethodHandle)__robo_cell__.get();
  }

  private static MethodType initBootstrapType() {
    final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initSiteType() {
    final Class<?>[] parameters = {CameraMetadataNative$13.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError e) {
      this.value = value;
      this.error = e;
    }

    /**
     * compareAndSet stores only the first Linkage for a slot; a thread that loses a race gets the
     * winner's entry back, so all callers of a slot see one handle, site or error.
     */
    static Linkage keep(int index, Object value, LinkageError e) {
      cells.compareAndSet(index, null, new Linkage(value, e));
      return cells.get(index);
    }

    /**
     * Throws a kept error on every call, so a failed link is never retried.
     */
    Object get() {
      if(this.error != null) {
        throw this.error;
      }
      return this.value;
    }

    /**
     * args[2] is the MethodType handed to the bootstrap, and the returned site's target must have
     * exactly that type. Errors pass through unchanged. Any other throwable, including the
     * ClassCastException and WrongMethodTypeException raised here, becomes a BootstrapMethodError,
     * which the callers' LinkageError catch caches. An Error that is not a LinkageError is not
     * cached, so its slot stays null and the next call tries again.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object value = bootstrap.invokeWithArguments(args);
        if (!(value instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite)value).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return value;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
      try {
        if(bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * A LinkageError cause is returned as is. Otherwise IllegalAccessException,
     * NoSuchMethodException and NoSuchFieldException map to their matching Error, and anything
     * else maps to IncompatibleClassChangeError. For example, a NoSuchMethodException with no
     * cause becomes a NoSuchMethodError with its message and the exception itself as cause.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError)e.getCause();
      }
      LinkageError failure = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        failure = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        failure = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        failure = new NoSuchFieldError(e.getMessage());
      }
      return (LinkageError)failure.initCause((e.getCause() != null) ? e.getCause() : e);
    }

    /**
     * Throws t unchanged; T is inferred as RuntimeException, so checked throwables escape
     * unwrapped and undeclared, and the return type only lets callers write throw.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T)t;
    }
  }

}
