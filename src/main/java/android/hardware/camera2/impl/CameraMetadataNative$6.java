/*
 * Supplies a GetCommand whose getValue returns getMaxRegions of the given CameraMetadataNative for
 * the given key. Neither the constructor nor getValue runs its body in place. A static site method
 * links a CallSite once through Robolectric's InvokeDynamicSupport bootstrap, wrapping a
 * findSpecial handle to the private body, and invokes its target with invokeExact. Construction
 * sets __robo_data__ through a bootstrapInit site before the constructor site runs. The seven
 * static Linkage cells keep every handle, call site and linkage error, so an error stored once is
 * thrown again on each later call.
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
 * getValue meets GetCommand, and $$robo$getData meets ShadowedObject by returning __robo_data__.
 */
@DoNotMock( "This class is final. Consider either:\n1. Using the real class.\n2. If it's a pure data class, adding a Robolectric Builder for it.\n3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class CameraMetadataNative$6 implements GetCommand, ShadowedObject {

          /**
           * Filled by $$robo$init, and stays null until that runs.
           */
          public transient Object __robo_data__;

          private void $$robo$$android_hardware_camera2_impl_CameraMetadataNative_6$__constructor__() {
            return;
          }

          /**
           * Reached only through getValueSite. The key is forwarded to getMaxRegions, and the
           * unchecked cast to T types the result by the caller's key.
           */
          private final <T> T $$robo$$android_hardware_camera2_impl_CameraMetadataNative_6$getValue(CameraMetadataNative metadata, CameraMetadataNative.Key<T> key) {
            return (T)(metadata).getMaxRegions(key);
          }

          private void __constructor__() {
            
            $$robo$$android_hardware_camera2_impl_CameraMetadataNative_6$__constructor__();
          }

          /**
           * The init step must come first, so that __robo_data__ exists when the constructor site
           * runs.
           */
          CameraMetadataNative$6 () {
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
           * Only a null field triggers initSite, so the first non-null data is kept.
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
   * Cell 0: on first use, bootstrap is called with the lookup, "__constructor__",
   * (CameraMetadataNative$6)void, the body handle and 0. If linking throws a LinkageError, such as
   * one cached in cell 1 or 2, that error is cached here and each later construction throws it.
   */
  private static void constructorSite(CameraMetadataNative$6 $$instance) {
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
    // invokeExact demands an exact static type, here (CameraMetadataNative$6)void. Any Throwable
    // from the target leaves through pass unchanged.
    try {
      ((CallSite) $$linkage.get()).getTarget().invokeExact($$instance);
    } catch (Throwable $$cause) {
      throw Linkage.<RuntimeException>pass($$cause);
    }
  }

  /**
   * Cell 1 holds the bootstrap handle shared by the constructor and getValue sites. A failed
   * findStatic is mapped by failure and cached.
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

  /**
   * Matches the order of the arguments site passes: lookup, name, site type, target handle and
   * int.
   */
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
      CameraMetadataNative$6.class
    };
    return MethodType.methodType(void.class, $$ptypes);
  }

  /**
   * findSpecial adds the receiver as the first parameter, so ()void becomes
   * (CameraMetadataNative$6)void, matching constructorType as site requires.
   */
  private static MethodHandle constructorHandle() {
    Linkage $$linkage = Linkage.cells.get(2);
    if ($$linkage == null) {
      try {
        $$linkage = Linkage.keep(2,
            MethodHandles.lookup().findSpecial(
                CameraMetadataNative$6.class,
                "$$robo$$android_hardware_camera2_impl_CameraMetadataNative_6$__constructor__",
                constructorHandleType(),
                CameraMetadataNative$6.class),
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

  /**
   * Cell 3 is linked like cell 0, but named "getValue" and given the getValue handle; the three
   * arguments go to the target unchanged.
   */
  private static Object getValueSite(CameraMetadataNative$6 $$instance, CameraMetadataNative metadata, CameraMetadataNative.Key key) {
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
      // Casting to Object fixes the return type that invokeExact checks against the site type.
      return (Object) ((CallSite) $$linkage.get()).getTarget().invokeExact($$instance, metadata, key);
    } catch (Throwable $$cause) {
      throw Linkage.<RuntimeException>pass($$cause);
    }
  }

  private static MethodType getValueSiteType() {
    Class<?>[] $$ptypes = {
      CameraMetadataNative$6.class,
      CameraMetadataNative.class,
      CameraMetadataNative.Key.class
    };
    return MethodType.methodType(Object.class, $$ptypes);
  }

  /**
   * Erasure turns Key<T> and T into Key and Object, so the type of the findSpecial handle,
   * (CameraMetadataNative$6, CameraMetadataNative, Key)Object, equals getValueSiteType.
   */
  private static MethodHandle getValueHandle() {
    Linkage $$linkage = Linkage.cells.get(4);
    if ($$linkage == null) {
      try {
        $$linkage = Linkage.keep(4,
            MethodHandles.lookup().findSpecial(
                CameraMetadataNative$6.class,
                "$$robo$$android_hardware_camera2_impl_CameraMetadataNative_6$getValue",
                getValueHandleType(),
                CameraMetadataNative$6.class),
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
   * Cell 5: bootstrapInit takes only the lookup, "initializing" and
   * (CameraMetadataNative$6)Object, with no target handle. The result of the target is stored in
   * __robo_data__.
   */
  private static Object initSite(CameraMetadataNative$6 $$instance) {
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

  /**
   * Cell 6 holds the bootstrapInit handle, resolved and mapped like cell 1.
   */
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
      CameraMetadataNative$6.class
    };
    return MethodType.methodType(Object.class, $$ptypes);
  }
  
  
  /**
   * Static cells shared by every instance, one per linked item: 0 constructor site, 1 bootstrap, 2
   * constructor handle, 3 getValue site, 4 getValue handle, 5 init site, 6 init bootstrap.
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
     * Only a null cell is filled, so among racing threads the first Linkage stored is the one all
     * of them return.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
      Linkage.cells.compareAndSet(index, null, new Linkage(value, error));
      return Linkage.cells.get(index);
    }
  
    /**
     * A stored error takes precedence and is thrown as the same instance every time.
     */
    Object get() {
      if (this.error != null) {
        throw this.error;
      }
  
      return this.value;
    }
  
    /**
     * args[2] holds the expected site type, so a non-CallSite result or a target of another type
     * is refused. Such non-Error exceptions are wrapped in BootstrapMethodError, so callers
     * catching LinkageError cache them. Errors are rethrown as they are.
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
     * Reuses a LinkageError cause. Otherwise it picks IllegalAccessError, NoSuchMethodError or
     * NoSuchFieldError by exception type, or else IncompatibleClassChangeError. For example, an
     * IllegalAccessException with no cause gives an IllegalAccessError caused by that exception.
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
     * Erasure makes the cast to T a no-op, so checked throwables escape undeclared. The return
     * type exists only so callers can write throw.
     */
    static <T extends Throwable> RuntimeException pass(Throwable $$cause) throws T {
      throw (T) $$cause;
    }
  }
}
