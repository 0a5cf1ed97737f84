/*
 * Supplies a GetCommand whose getValue returns the stream configuration map of the given
 * CameraMetadataNative. Neither the constructor nor getValue runs its body directly. Each goes
 * through a static site method that links a CallSite on first use through Robolectric's
 * InvokeDynamicSupport bootstrap, wrapping a findSpecial handle to the private body, and then
 * calls the site's target with invokeExact. The constructor first fills __robo_data__ through a
 * separate bootstrapInit site and then runs the constructor site. Handles, call sites and linkage
 * errors all live in the seven static cells of Linkage, so an error stored once is rethrown on
 * every later call.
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

/**
 * getValue satisfies GetCommand, and $$robo$getData satisfies ShadowedObject by returning
 * __robo_data__.
 */
@DoNotMock( "This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class CameraMetadataNative$5 implements GetCommand, ShadowedObject {

          /**
           * Set by $$robo$init from the init site, and null until that runs.
           */
          public transient Object __robo_data__;

          private void $$robo$$android_hardware_camera2_impl_CameraMetadataNative_5$__constructor__() {
            return;
          }

          /**
           * Reached only through getValueSite. The key is ignored, and the cast to T is unchecked,
           * so the result is typed only by the caller's key.
           */
          private final <T> T $$robo$$android_hardware_camera2_impl_CameraMetadataNative_5$getValue(CameraMetadataNative metadata, CameraMetadataNative.Key<T> key) {
            return (T)(metadata).getStreamConfigurationMap();
          }

          private void __constructor__() {
            
            $$robo$$android_hardware_camera2_impl_CameraMetadataNative_5$__constructor__();
          }

          /**
           * $$robo$init runs first, so __robo_data__ is already set when the constructor site runs
           * its body.
           */
          CameraMetadataNative$5 () {
            {
              $$robo$init();
              constructorSite(this);;
            }
          }

          @Override 
          public <T> T getValue(CameraMetadataNative cmn, CameraMetadataNative.Key<T> key) {
            return (T) getValueSite(this, cmn, key);
          }

          /**
           * The null check keeps the first data; initSite is asked again only if it returned null.
           */
          protected void $$robo$init() {
            if (__robo_data__ == null) {
              __robo_data__ = initSite(this);
            }
          }
          
          public Object $$robo$getData() {
            return __robo_data__;
          }

  /**
   * Cell 0 holds the constructor CallSite. On first use it is linked by calling bootstrap with the
   * lookup, "__constructor__", (CameraMetadataNative$5)void, the body handle and 0. If linking
   * throws a LinkageError, including one already cached in cell 1 or 2, that error is stored here
   * instead, so every later construction throws it.
   */
  private static void constructorSite(CameraMetadataNative$5 $$instance) {
    Linkage $$linkage = Linkage.cells.get(0);
    if ($$linkage == null) {
      try {
        $$linkage = Linkage.keep(0,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0),
            null);
      } catch (LinkageError $$cause) {
        $$linkage = Linkage.keep(0,
            null,
            $$cause);
      }
    }
    // invokeExact needs the call's static type to equal the target's type exactly; pass rethrows
    // any Throwable unchanged, whether checked or not.
    try {
      ((CallSite) $$linkage.get()).getTarget().invokeExact($$instance);
    } catch (Throwable $$cause) {
      throw Linkage.<RuntimeException>pass($$cause);
    }
  }

  /**
   * Cell 1 caches the bootstrap handle shared by the constructor and getValue sites. Reflective
   * failures are turned into LinkageErrors by failure and are cached too.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage $$linkage = Linkage.cells.get(1);
    if ($$linkage == null) {
      try {
        $$linkage = Linkage.keep(1,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()),
            null);
      } catch (ReflectiveOperationException $$cause) {
        $$linkage = Linkage.keep(1,
            null,
            Linkage.failure($$cause));
      } catch (LinkageError $$cause) {
        $$linkage = Linkage.keep(1,
            null,
            $$cause);
      }
    }
    return (MethodHandle) ($$linkage.get());
  }

  private static MethodType bootstrapType() {
    Class<?>[] $$ptypes = {
      MethodHandles.Lookup.class,
      String.class,
      MethodType.class,
      MethodHandle.class,
      int.class
    };
    return MethodType.methodType(CallSite.class, $$ptypes);
  }

  private static MethodType constructorType() {
    Class<?>[] $$ptypes = {
      CameraMetadataNative$5.class
    };
    return MethodType.methodType(void.class, $$ptypes);
  }

  /**
   * findSpecial prepends the receiver, so the ()void lookup type becomes
   * (CameraMetadataNative$5)void. That equals constructorType, the type site demands of the linked
   * target.
   */
  private static MethodHandle constructorHandle() {
    Linkage $$linkage = Linkage.cells.get(2);
    if ($$linkage == null) {
      try {
        $$linkage = Linkage.keep(2,
            MethodHandles.lookup().findSpecial(
                CameraMetadataNative$5.class,
                "$$robo$$android_hardware_camera2_impl_CameraMetadataNative_5$__constructor__",
                constructorHandleType(),
                CameraMetadataNative$5.class),
            null);
      } catch (ReflectiveOperationException $$cause) {
        $$linkage = Linkage.keep(2,
            null,
            Linkage.failure($$cause));
      } catch (LinkageError $$cause) {
        $$linkage = Linkage.keep(2,
            null,
            $$cause);
      }
    }
    return (MethodHandle) ($$linkage.get());
  }

  private static MethodType constructorHandleType() {
    Class<?>[] $$ptypes = {
    };
    return MethodType.methodType(void.class, $$ptypes);
  }

  private static Object getValueSite(CameraMetadataNative$5 $$instance, CameraMetadataNative metadata, CameraMetadataNative.Key key) {
    Linkage $$linkage = Linkage.cells.get(3);
    if ($$linkage == null) {
      try {
        $$linkage = Linkage.keep(3,
            Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getValue", getValueSiteType(), getValueHandle(), 0),
            null);
      } catch (LinkageError $$cause) {
        $$linkage = Linkage.keep(3,
            null,
            $$cause);
      }
    }
    try {
      // The (Object) cast gives the call the static type (CameraMetadataNative$5,
      // CameraMetadataNative, Key)Object, which invokeExact must match.
      return (Object) ((CallSite) $$linkage.get()).getTarget().invokeExact($$instance, metadata, key);
    } catch (Throwable $$cause) {
      throw Linkage.<RuntimeException>pass($$cause);
    }
  }

  private static MethodType getValueSiteType() {
    Class<?>[] $$ptypes = {
      CameraMetadataNative$5.class,
      CameraMetadataNative.class,
      CameraMetadataNative.Key.class
    };
    return MethodType.methodType(Object.class, $$ptypes);
  }

  /**
   * Key<T> and T erase to Key and Object, so the body is found as (CameraMetadataNative,
   * Key)Object. With the receiver prepended, that equals getValueSiteType.
   */
  private static MethodHandle getValueHandle() {
    Linkage $$linkage = Linkage.cells.get(4);
    if ($$linkage == null) {
      try {
        $$linkage = Linkage.keep(4,
            MethodHandles.lookup().findSpecial(
                CameraMetadataNative$5.class,
                "$$robo$$android_hardware_camera2_impl_CameraMetadataNative_5$getValue",
                getValueHandleType(),
                CameraMetadataNative$5.class),
            null);
      } catch (ReflectiveOperationException $$cause) {
        $$linkage = Linkage.keep(4,
            null,
            Linkage.failure($$cause));
      } catch (LinkageError $$cause) {
        $$linkage = Linkage.keep(4,
            null,
            $$cause);
      }
    }
    return (MethodHandle) ($$linkage.get());
  }

  private static MethodType getValueHandleType() {
    Class<?>[] $$ptypes = {
      CameraMetadataNative.class,
      CameraMetadataNative.Key.class
    };
    return MethodType.methodType(Object.class, $$ptypes);
  }

  /**
   * Cell 5 holds the init CallSite from bootstrapInit, which is called with only the lookup,
   * "initializing" and (CameraMetadataNative$5)Object. The result of its target becomes
   * __robo_data__.
   */
  private static Object initSite(CameraMetadataNative$5 $$instance) {
    Linkage $$linkage = Linkage.cells.get(5);
    if ($$linkage == null) {
      try {
        $$linkage = Linkage.keep(5,
            Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initSiteType()),
            null);
      } catch (LinkageError $$cause) {
        $$linkage = Linkage.keep(5,
            null,
            $$cause);
      }
    }
    try {
      return (Object) ((CallSite) $$linkage.get()).getTarget().invokeExact($$instance);
    } catch (Throwable $$cause) {
      throw Linkage.<RuntimeException>pass($$cause);
    }
  }

  private static MethodHandle initBootstrapHandle() {
    Linkage $$linkage = Linkage.cells.get(6);
    if ($$linkage == null) {
      try {
        $$linkage = Linkage.keep(6,
            MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()),
            null);
      } catch (ReflectiveOperationException $$cause) {
        $$linkage = Linkage.keep(6,
            null,
            Linkage.failure($$cause));
      } catch (LinkageError $$cause) {
        $$linkage = Linkage.keep(6,
            null,
            $$cause);
      }
    }
    return (MethodHandle) ($$linkage.get());
  }

  private static MethodType initBootstrapType() {
    Class<?>[] $$ptypes = {
      MethodHandles.Lookup.class,
      String.class,
      MethodType.class
    };
    return MethodType.methodType(CallSite.class, $$ptypes);
  }

  private static MethodType initSiteType() {
    Class<?>[] $$ptypes = {
      CameraMetadataNative$5.class
    };
    return MethodType.methodType(Object.class, $$ptypes);
  }
  
  
  /**
   * Cell indices are 0 constructor site, 1 bootstrap, 2 constructor handle, 3 getValue site, 4
   * getValue handle, 5 init site and 6 init bootstrap. The cells are static, so all instances
   * share them.
   */
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(7);
  
    final Object value;
    final LinkageError error;
  
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
  
    /**
     * compareAndSet fills only an empty cell. If threads race, the first Linkage stored wins and
     * every caller gets it back; the other results are dropped.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      Linkage.cells.compareAndSet(index, null, new Linkage(value, error));
      return Linkage.cells.get(index);
    }
  
    /**
     * Each Linkage holds either a value or an error, and a cached error is rethrown as the same
     * object on each call.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      }
  
      return this.value;
    }
  
    /**
     * args[2] is the site MethodType, so a bootstrap result that is not a CallSite, or whose
     * target has another type, is refused. Those non-Error exceptions end up wrapped in
     * BootstrapMethodError, a LinkageError that callers cache. Errors from the bootstrap pass
     * through as they are.
     */
    static Object site(MethodHandle handle, Object... args) {
      try {
        Object result = handle.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error $$e) {
        throw $$e;
      } catch (Throwable $$cause) {
        throw new BootstrapMethodError($$cause);
      }
    }

    static Object constant(MethodHandle handle, Object... args)
        throws Error {
      try {
        if (handle.type().parameterCount() < 2 ||
              handle.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        Object result = handle.invokeWithArguments(args);
        return MethodHandles.identity((Class<?>) args[2]).invoke(result);
      } catch (Error $$e) {
        throw $$e;
      } catch (Throwable $$cause) {
        throw new BootstrapMethodError($$cause);
      }
    }
  
    /**
     * A LinkageError cause is reused as is. Otherwise the default IncompatibleClassChangeError is
     * replaced by the matching kind. For example, a NoSuchMethodException without a cause becomes
     * a NoSuchMethodError whose cause is that exception.
     */
    @SuppressWarnings("cast")
    static LinkageError failure(ReflectiveOperationException cause) {
      LinkageError error;
      
      if (cause.getCause() instanceof LinkageError) {
        error = (LinkageError) cause.getCause();
      } else {
        error = new IncompatibleClassChangeError(cause.getMessage());
        if (cause instanceof IllegalAccessException) {
          error = new IllegalAccessError(cause.getMessage());
        }
        if (cause instanceof NoSuchMethodException) {
          error = new NoSuchMethodError(cause.getMessage());
        }
        if (cause instanceof NoSuchFieldException) {
          error = new NoSuchFieldError(cause.getMessage());
        }
        error.initCause(((( cause.getCause() ) == ( null )) ? ( cause ) : ( cause.getCause() )));
      }
  
      return error;
    }
  
    /**
     * The cast to T is erased, so the argument is thrown unchanged even if it is checked. The
     * RuntimeException return type only lets callers write throw.
     */
    static <T extends Throwable> RuntimeException pass(Throwable $$cause) throws T {
      throw (T) $$cause;
    }
  }
}
