/*
 * Defines a runtime exception carrying an optional detail message that is handed straight to
 * AndroidRuntimeException. The message constructor also routes through a linked call site:
 * invokeConstructor bootstraps a CallSite over the private $$robo$$ constructor method once via
 * InvokeDynamicSupport and then invokes its target. That method's body is empty, so the call site
 * is the only place where extra constructor behaviour could come from. Both constructors call
 * $$robo$init, which fills __robo_data__ through a separate "initializing" site. Linkage caches
 * each resolved handle, site or LinkageError in one of five slots shared by all instances.
 */
package android.util;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

/**
 * Exception thrown when a super class method was not called inside a
 * method override.
 */
@DoNotMock("This class is final. Consider either:\n"
    + "1. Using the real class.\n"
    + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
    + "3. If it cannot function on the JVM, adding or enhancing a "
    + "Robolectric Shadow for it")
public class SuperNotCalledException extends AndroidRuntimeException implements ShadowedObject {
  /**
   * Per-instance value from the "initializing" call site; it stays null until $$robo$init assigns
   * it.
   */
  public transient Object __robo_data__;

  /**
   * Slot 0 holds the constructor call site; it is linked on the first construction and reused by
   * all later ones.
   */
  private static void invokeConstructor(SuperNotCalledException self, String msg) {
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
        // Once an error is recorded here, every later construction with a message rethrows it
        // without trying to bootstrap again.
        linked = Linkage.keep(0, null, e);
      }
    }

    try {
      // get() throws the stored LinkageError if linking failed; otherwise the site's current
      // target is used.
      MethodHandle h = ((CallSite) linked.get()).getTarget();
      // Types must match (SuperNotCalledException, String)void exactly for invokeExact to accept
      // the call.
      h.invokeExact(self, msg); 
    } catch (Throwable t) {
      // The target's throwable escapes unwrapped, even a checked one.
      throw Linkage.pass(t); 
    }
  }

  /**
   * The bootstrap handle in slot 1 is resolved once and used only by the constructor site.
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

  /**
   * The receiver comes first because the site is invoked statically with the instance as its first
   * argument.
   */
  private static MethodType constructorType() {
    Class<?>[] params = new Class<?>[]{SuperNotCalledException.class, // 0 receiver
        String.class
    };

    return MethodType.methodType(void.class, params);
  }

  /**
   * Slot 2 stores a handle bound to this class's private constructor method without virtual
   * dispatch.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2); 

    if (linked == null) {
      try {
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(SuperNotCalledException.class,"$$robo$$android_util_SuperNotCalledException$__constructor__", constructorImplType(), SuperNotCalledException.class), null); 
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(2, null, Linkage.failure(e)); 
      } catch (LinkageError err) {
        linked = Linkage.keep(2, null, err); 
      }
    }

    return (MethodHandle) linked.get();
  }

  /**
   * The receiver is absent here because findSpecial adds it, making the handle type equal
   * constructorType as Linkage.site requires.
   */
  private static MethodType constructorImplType() {
    Class<?>[] params = new Class<?>[]{String.class
    };

    return MethodType.methodType(void.class, params);
  }

  /**
   * Slot 3 holds the "initializing" site, built by bootstrapInit from only a lookup, a name and
   * the type (SuperNotCalledException)Object.
   */
  private static Object invokeInit(SuperNotCalledException self) {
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
   * Slot 4 caches bootstrapInit; this class has no println-style sites, so five slots cover every
   * use.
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
    Class<?>[] params = new Class<?>[]{SuperNotCalledException.class
    };

    return MethodType.methodType(Object.class, params);
  }


/**
 * Constructs a new {@code SuperNotCalledException} instance with the
 * given detail message.
 * 
 * @param msg the detail message
 */
public SuperNotCalledException(String msg) {super(msg);
  // Runs after super(msg), so the message is already set when the init site sees this instance.
  $$robo$init();
  // If linking fails, the LinkageError propagates out of the constructor instead of yielding an
  // exception object.
  invokeConstructor(this, msg);
}

private void __constructor__(String msg) {
  $$robo$$android_util_SuperNotCalledException$__constructor__(msg);
}

  /**
   * Empty body: the message is already stored by the superclass constructor.
   */
  private void $$robo$$android_util_SuperNotCalledException$__constructor__(String msg) {
 }
/**
 * Constructs a new {@code SuperNotCalledException} instance with no
 * detail message.
 */
public SuperNotCalledException() {super();

    // The no-message path skips the constructor call site entirely; only init runs.
    $$robo$init();
  }    
    
    private static final class Linkage {

      /**
       * Five slots: 0 constructor site, 1 bootstrap, 2 constructor handle, 3 init site, 4 init
       * bootstrap.
       */
      final static java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(5);
      
      final Object value;
      final LinkageError error;
      
      Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
      }
      
      /**
       * compareAndSet installs only into an empty slot, so concurrent first calls all end up with
       * the same record.
       */
      static Linkage keep(int i, Object value, LinkageError err) {
        cells.compareAndSet(i, null, new Linkage(value, err));
        return cells.get(i);
      }
      
      /**
       * A record that holds an error never yields a value.
       */
      Object get() {
        if (this.error != null) {
          throw this.error;
        }
        return value;
      }

      /**
       * The result must be a CallSite whose target type equals args[2]; anything else becomes
       * ClassCastException or WrongMethodTypeException, and non-Error throwables are wrapped in
       * BootstrapMethodError.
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
          // The first parameter must be a Lookup and there must be at least two parameters;
          // otherwise BootstrapMethodError is thrown.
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
        
        // Starts from the general error; each instanceof test below replaces it with the matching
        // specific error.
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

        // The new error's cause is e's own cause when there is one, otherwise e itself.
        err.initCause(e.getCause() == null ? e : e.getCause());

        return err;
      }
     
      /**
       * This trick helps to avoid the need for wrapping code with exception
       * handlers, since checked exceptions should be passed along when they
       * otherwise would have been declared.
       */
      static @SuppressWarnings("unchecked") <T extends Throwable> RuntimeException pass(Throwable e) throws T {
        // T is erased, so this throws e unchanged while callers still write throw pass(t) as if it
        // returned.
        throw (T) e;
      }
    }
    
  /**
   * Being an override, this version runs for this class wherever $$robo$init is called on an
   * instance; the null check stops a second call from replacing data already set.
   */
  @Override
  protected void $$robo$init()
  {
      if ( __robo_data__  ==  null )
      {
          __robo_data__  =  invokeInit( this );
      }
  }

  /**
   * Returns null until the init site has run for this instance.
   */
  @Override
  public Object $$robo$getData()
  {
      return  __robo_data__;
  }

}
