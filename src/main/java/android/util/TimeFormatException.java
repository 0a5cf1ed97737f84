/*
 * Defines an unchecked exception for time-format errors whose message goes straight to
 * RuntimeException. The message constructor then passes through a call site: invokeConstructor
 * links a CallSite once through InvokeDynamicSupport.bootstrap, targeting the private $$robo$$
 * constructor method, and invokes it for each instance. That target method does nothing, so the
 * call site is the only route for extra behaviour. Both constructors run $$robo$init first, which
 * sets __robo_data__ through an "initializing" site. Linkage keeps one cached record per slot,
 * either a value or a LinkageError, shared across all instances.
 */
package android.util;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * A time format exception has occurred.
 */
public class TimeFormatException extends RuntimeException implements ShadowedObject {
  /**
   * Filled once by $$robo$init from the init site; it is transient, so it is never part of the
   * serialized exception.
   */
  public transient Object __robo_data__;

  /**
   * Linked on the first construction that has a message; slot 0 then serves every later one.
   */
  private static void invokeConstructor(TimeFormatException self, String message) {
    Linkage linked = Linkage.cells.get(0); 

    if (linked == null) {
      try {
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), 
            MethodHandles.lookup(), 
            "__constructor__",  
            constructorType(), 
            constructorHandle(), 
            0 
            ), null); 
      } catch (LinkageError e) {
        // The failure is kept, so later calls rethrow the same LinkageError rather than
        // bootstrapping again.
        linked = Linkage.keep(0, null, e);
      }
    }

    try {
      // The target is read each time, so any retargeting of the site applies immediately.
      MethodHandle h = ((CallSite) linked.get()).getTarget();
      // The static argument types must equal (TimeFormatException, String)void, or invokeExact
      // rejects the call.
      h.invokeExact(self, message); 
    } catch (Throwable t) {
      // pass lets a checked throwable from the target escape without a throws clause.
      throw Linkage.pass(t); 
    }
  }

  /**
   * Slot 1: the bootstrap handle, resolved once and failing permanently if it cannot be found.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1); 

    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null); 
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(1, null, Linkage.failure(e)); 
      } catch (LinkageError err) {
        linked = Linkage.keep(1, null, err); 
      }
    }

    return (MethodHandle) linked.get();
  }

  private static MethodType bootstrapType() {
    Class<?>[] params = new Class<?>[]{MethodHandles.Lookup.class, // 0 caller
        String.class, // 1 invocation name
        MethodType.class, // 2 invocation type
        MethodHandle.class, // 3 implementation
        int.class // 4 call type id
    };

    return MethodType.methodType(CallSite.class, params);
  }

  private static MethodType constructorType() {
    Class<?>[] params = new Class<?>[]{TimeFormatException.class, // 0 receiver
        String.class
    };

    return MethodType.methodType(void.class, params);
  }

  /**
   * Slot 2: a special-invoke handle to this class's own private method, so subclasses cannot
   * redirect it.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2); 

    if (linked == null) {
      try {
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(TimeFormatException.class,"$$robo$$android_util_TimeFormatException$__constructor__", constructorImplType(), TimeFormatException.class), null); 
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(2, null, Linkage.failure(e)); 
      } catch (LinkageError err) {
        linked = Linkage.keep(2, null, err); 
      }
    }

    return (MethodHandle) linked.get();
  }

  /**
   * The receiver is left out because findSpecial prepends it; the resulting type must equal
   * constructorType for Linkage.site to accept the site.
   */
  private static MethodType constructorImplType() {
    Class<?>[] params = new Class<?>[]{String.class
    };

    return MethodType.methodType(void.class, params);
  }

  /**
   * Slot 3: the init site; bootstrapInit receives no implementation handle, only the name and the
   * type (TimeFormatException)Object.
   */
  private static Object invokeInit(TimeFormatException self) {
    Linkage linked = Linkage.cells.get(3); 

    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null); 
      } catch (LinkageError err) {
        linked = Linkage.keep(3, null, err); 
      }
    }

    try {
      MethodHandle h = ((CallSite) linked.get()).getTarget();
      return (Object)h.invokeExact(self); 
    } catch (Throwable t) {
      throw Linkage.pass(t); 
    }
  }

  /**
   * Slot 4: bootstrapInit, cached like the other handles.
   */
  private static MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get(4); 

    if (linked == null) {
      try {
        linked = Linkage.keep(4, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null); 
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(4, null, Linkage.failure(e)); 
      } catch (LinkageError err) {
        linked = Linkage.keep(4, null, err); 
      }
    }

    return (MethodHandle) linked.get();
  }

  private static MethodType initBootstrapType() {
    Class<?>[] params = new Class<?>[]{MethodHandles.Lookup.class, // 0 caller
        String.class, // 1 invocation name,
        MethodType.class // 2 invocation type
    };

    return MethodType.methodType(CallSite.class, params);
  }

  private static MethodType initType() {
    Class<?>[] params = new Class<?>[]{TimeFormatException.class
    };

    return MethodType.methodType(Object.class, params);
  }

public TimeFormatException(String message) {
        super(message);
  // Runs after the superclass has stored the message.
  $$robo$init();
  // A linking failure surfaces here as a LinkageError thrown from the constructor.
  invokeConstructor(this, message);
}

private void __constructor__(String message) {
  $$robo$$android_util_TimeFormatException$__constructor__(message);
}

  /**
   * Nothing to do: super(message) has already recorded the message.
   */
  private void $$robo$$android_util_TimeFormatException$__constructor__(String message) {}
public TimeFormatException() {
        super();

    // Without a message, the constructor call site is never linked or used.
    $$robo$init();
  }    
    
    private static final class Linkage {

      /**
       * Five slots: 0 and 3 are call sites, 1 and 4 bootstrap handles, 2 the constructor handle.
       */
      final static java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(5);
      
      final Object value;
      final LinkageError error;
      
      Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
      }
      
      /**
       * First writer wins; later writers get back the record already stored.
       */
      static Linkage keep(int i, Object value, LinkageError err) {
        cells.compareAndSet(i, null, new Linkage(value, err));
        return cells.get(i);
      }
      
      /**
       * Throws rather than returning null, so callers never see a half-linked slot.
       */
      Object get() {
        if (this.error != null) {
          throw this.error;
        }
        return value;
      }

      /**
       * args[2] carries the expected type; the call site's target must match it exactly, and
       * anything thrown that is not an Error is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrapMethod, Object... args) {
        try {
          Object rval = bootstrapMethod.invokeWithArguments(args);

          if (!(rval instanceof CallSite)) {
            throw new ClassCastException();
          }

          if (!((CallSite) rval).getTarget().type().equals(args[2])) {
            throw new WrongMethodTypeException();
          }

          return rval;
        } catch (Error ex) {
          throw ex;
        } catch (Throwable ex) {
          throw new BootstrapMethodError(ex);
        }
      }
      
      /**
       * Resolves a constant through the bootstrap method and converts it to
       * the type given in {@code args[2]}.
       */
      static Object constant(MethodHandle bootstrapMethod, Object... args) {
        try {
          // Requires a Lookup as the first of at least two bootstrap parameters; otherwise
          // BootstrapMethodError is thrown.
          if (bootstrapMethod.type().parameterCount() >= 2 && bootstrapMethod.type().parameterType(0) == MethodHandles.Lookup.class) {
            return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrapMethod.invokeWithArguments(args));
          }
          throw new BootstrapMethodError();
        } catch (Error ex) {
          throw ex;
        } catch (Throwable ex) {
          throw new BootstrapMethodError(ex);
        }
      }
      /** Transform exception */
      static LinkageError failure(ReflectiveOperationException e) {
        // If the cause is already a LinkageError, just use it.
        if (e.getCause() instanceof LinkageError) {
          return (LinkageError) e.getCause();
        }
        
        // The general error is the fallback for any reflective exception not matched below.
        LinkageError err = new IncompatibleClassChangeError(e.getMessage());

        if (e instanceof IllegalAccessException) {
          err = new IllegalAccessError(e.getMessage());
        }

        if (e instanceof NoSuchMethodException) {
          err = new NoSuchMethodError(e.getMessage());
        }

        if (e instanceof NoSuchFieldException) {
          err = new NoSuchFieldError(e.getMessage());
        }

        // Keeps the underlying cause if there is one, so the error chain points at the real
        // source.
        err.initCause(e.getCause() == null ? e : e.getCause());

        return err;
      }
     
      /**
       * This trick helps to avoid the need for wrapping code with exception
       * handlers, since checked exceptions should be passed along when they
       * otherwise would have been declared.
       */
      static @SuppressWarnings("unchecked") <T extends Throwable> RuntimeException pass(Throwable e) throws T {
        // Erasure turns this into a plain throw of e, whatever its checked status.
        throw (T) e;
      }
    }
    
  /**
   * The null guard makes this idempotent once data is set; a null result lets a later call try
   * again.
   */
  protected void $$robo$init()
  {
      if ( __robo_data__  ==  null )
      {
          __robo_data__  =  invokeInit( this );
      }
  }

  /**
   * Returns null until $$robo$init has stored a value.
   */
  public Object $$robo$getData()
  {
      return  __robo_data__;
  }

}
