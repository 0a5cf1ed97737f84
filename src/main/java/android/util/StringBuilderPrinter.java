/*
 * Collects printed lines into a caller-supplied StringBuilder and adds a newline after any line
 * that does not already end with one. The public constructor and println do not run their bodies
 * directly. Each one calls a static invoke helper. On first use, that helper asks
 * InvokeDynamicSupport's bootstrap method for a CallSite bound to the matching private $$robo$$
 * method, then calls the site's current target. Resolved handles, call sites and any LinkageError
 * are cached once per slot in the shared Linkage.cells array, so later calls reuse them and a
 * failed link fails the same way every time. Both constructors first run $$robo$init, which fills
 * __robo_data__ through a separate "initializing" call site.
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
 * Implementation of a {@link Printer} that collects printed text into
 * a {@link StringBuilder}.  Every printed line is terminated with '\n'.
 */
public class StringBuilderPrinter implements Printer, ShadowedObject {
  /**
   * Holds whatever the "initializing" call site returned for this instance; it stays null until
   * $$robo$init runs, and being transient it is skipped by Java serialization.
   */
  public transient Object __robo_data__;

  /**
   * Runs the constructor body through the call site cached in slot 0, so every instance shares one
   * linked site.
   */
  private static void invokeConstructor(StringBuilderPrinter self, StringBuilder builder) {
    Linkage linked = Linkage.cells.get(0); 

    // Two threads may both see an empty slot and both bootstrap; keep's compare-and-set stores
    // only the first result, and the loser adopts it.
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
        // Storing the error instead of leaving the slot empty means later constructions rethrow
        // this same LinkageError from get() and never bootstrap again.
        linked = Linkage.keep(0, null, e);
      }
    }

    try {
      // The target is fetched on every call rather than cached, so a retargeted CallSite takes
      // effect on the next construction.
      MethodHandle h = ((CallSite) linked.get()).getTarget();
      // invokeExact needs the static argument types to match constructorType exactly,
      // (StringBuilderPrinter, StringBuilder)void, or it throws WrongMethodTypeException.
      h.invokeExact(self, builder); 
    } catch (Throwable t) {
      // pass rethrows t unchanged, checked or not, so callers see the target's own exception
      // rather than a wrapper.
      throw Linkage.pass(t); 
    }
  }

  /**
   * Looks up InvokeDynamicSupport.bootstrap once and caches it in slot 1; the constructor and
   * println sites both use it.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1); 

    if (linked == null) {
      try {
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null); 
      } catch (ReflectiveOperationException e) {
        // failure turns the reflective exception into a LinkageError, because a slot can only
        // record errors of that type.
        linked = Linkage.keep(1, null, Linkage.failure(e)); 
      } catch (LinkageError err) {
        linked = Linkage.keep(1, null, err); 
      }
    }

    return (MethodHandle) linked.get();
  }

  /**
   * The bootstrap takes a lookup, a name, the invocation type, the implementation handle and an
   * int id, and returns a CallSite; the trailing 0 passed by the invoke helpers fills the int.
   */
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
   * The receiver is parameter 0 because the site is called like a static method with the instance
   * passed as its first argument.
   */
  private static MethodType constructorType() {
    Class<?>[] params = new Class<?>[]{StringBuilderPrinter.class, // 0 receiver
        StringBuilder.class
    };

    return MethodType.methodType(void.class, params);
  }

  /**
   * findSpecial with this class as the special caller binds exactly this class's private method
   * with no virtual dispatch; the result is cached in slot 2.
   */
  private static MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2); 

    if (linked == null) {
      try {
        linked = Linkage.keep(2, MethodHandles.lookup().findSpecial(StringBuilderPrinter.class,"$$robo$$android_util_StringBuilderPrinter$__constructor__", constructorImplType(), StringBuilderPrinter.class), null); 
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(2, null, Linkage.failure(e)); 
      } catch (LinkageError err) {
        linked = Linkage.keep(2, null, err); 
      }
    }

    return (MethodHandle) linked.get();
  }

  /**
   * The receiver is left out here because findSpecial prepends it, so the handle's type becomes
   * (StringBuilderPrinter, StringBuilder)void and passes the type check in Linkage.site.
   */
  private static MethodType constructorImplType() {
    Class<?>[] params = new Class<?>[]{StringBuilder.class
    };

    return MethodType.methodType(void.class, params);
  }

  /**
   * Same link-once-then-invoke pattern as invokeConstructor, using slot 3 for the println site and
   * slot 4 for its direct handle.
   */
  private static void invokePrintln(StringBuilderPrinter self, String x) {
    Linkage linked = Linkage.cells.get(3); 

    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), 
            MethodHandles.lookup(), 
            "println",  
            printlnType(), 
            printlnHandle(), 
            0 
            ), null); 
      } catch (LinkageError e) {
        linked = Linkage.keep(3, null, e);
      }
    }

    try {
      MethodHandle h = ((CallSite) linked.get()).getTarget();
      h.invokeExact(self, x); 
    } catch (Throwable t) {
      throw Linkage.pass(t); 
    }
  }

  private static MethodType printlnType() {
    Class<?>[] params = new Class<?>[]{StringBuilderPrinter.class, // 0 receiver
        String.class
    };

    return MethodType.methodType(void.class, params);
  }

  /**
   * Cached in slot 4 and handed to the bootstrap as the implementation for the println site.
   */
  private static MethodHandle printlnHandle() {
    Linkage linked = Linkage.cells.get(4); 

    if (linked == null) {
      try {
        linked = Linkage.keep(4, MethodHandles.lookup().findSpecial(StringBuilderPrinter.class,"$$robo$$android_util_StringBuilderPrinter$println", printlnImplType(), StringBuilderPrinter.class), null); 
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(4, null, Linkage.failure(e)); 
      } catch (LinkageError err) {
        linked = Linkage.keep(4, null, err); 
      }
    }

    return (MethodHandle) linked.get();
  }

  private static MethodType printlnImplType() {
    Class<?>[] params = new Class<?>[]{String.class
    };

    return MethodType.methodType(void.class, params);
  }

  /**
   * Uses slot 5 and the three-argument bootstrapInit, which gets no implementation handle or id;
   * it returns whatever the site's target produces for self.
   */
  private static Object invokeInit(StringBuilderPrinter self) {
    Linkage linked = Linkage.cells.get(5); 

    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()), null); 
      } catch (LinkageError err) {
        linked = Linkage.keep(5, null, err); 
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
   * Cached in slot 6 and used only by the "initializing" site.
   */
  private static MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get(6); 

    if (linked == null) {
      try {
        linked = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null); 
      } catch (ReflectiveOperationException e) {
        linked = Linkage.keep(6, null, Linkage.failure(e)); 
      } catch (LinkageError err) {
        linked = Linkage.keep(6, null, err); 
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
    Class<?>[] params = new Class<?>[]{StringBuilderPrinter.class
    };

    return MethodType.methodType(Object.class, params);
  }

/**
 * Create a new Printer that sends to a StringBuilder object.
 * 
 * @param builder The StringBuilder where print output will go.  This is
 * filled as you print into the Printer.
 */
public StringBuilderPrinter(StringBuilder builder) {
  // Init runs first, so __robo_data__ is set before mBuilder is assigned.
  $$robo$init();
  // mBuilder is assigned only through this call; if linking fails, the constructor throws before
  // anything is stored.
  invokeConstructor(this, builder);
}

private void __constructor__(StringBuilder builder) {
  $$robo$$android_util_StringBuilderPrinter$__constructor__(builder);
}

  private void $$robo$$android_util_StringBuilderPrinter$__constructor__(StringBuilder builder) {
 // Keeps a reference to the caller's builder, so text printed later shows up in that builder.
 mBuilder = builder; 
  }

@Override
public void println(String x) {
    invokePrintln(this, x);
  }

  /**
   * For example, "ab" appends "ab\n", "ab\n" appends only "ab\n", and "" appends "\n". With a null
   * x, append writes "null" first and then x.length() throws NullPointerException.
   */
  private final void $$robo$$android_util_StringBuilderPrinter$println(String x ) { 
  mBuilder.append(x);
  int len = x.length();
  // len <= 0 is tested first so that charAt(len - 1) is never reached with index -1 on an empty
  // string.
  if (len <= 0 || x.charAt(len - 1) != '\n') {
    mBuilder.append('\n');
  }
 }

    private StringBuilder mBuilder;


    /**
     * Runs only the init step, so mBuilder stays null and println on such an instance throws
     * NullPointerException at append.
     */
    public StringBuilderPrinter()
    {
        $$robo$init();
    }

    /**
     * Checking for null makes repeated calls a no-op once data is set; if the site returned null,
     * the next call runs it again.
     */
    protected void $$robo$init()
    {
        if ( __robo_data__  ==  null )
        {
            __robo_data__  =  invokeInit( this );
        }
    }

    public Object $$robo$getData()
    {
        return  __robo_data__;
    }
    
    /**
     * Each record holds either a resolved value or the LinkageError raised while resolving it;
     * cells has seven slots, indexed 0 to 6 as the helpers above use them.
     */
    private static final class Linkage {

      final static java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(7);
      
      final Object value;
      final LinkageError error;
      
      Linkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
      }
      
      /**
       * The first writer wins: a record is installed only into an empty slot, and the slot's
       * current content is returned either way.
       */
      static Linkage keep(int i, Object value, LinkageError err) {
        cells.compareAndSet(i, null, new Linkage(value, err));
        return cells.get(i);
      }
      
      /**
       * Rethrows the stored error on every access, so a failed link keeps failing in the same way.
       */
      Object get() {
        if (this.error != null) {
          throw this.error;
        }
        return value;
      }

      /**
       * args[2] is the invocation type; the returned CallSite's target must have exactly that
       * type. Errors propagate as they are, and any other throwable is wrapped in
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
          // Only a bootstrap with at least two parameters and a Lookup first is accepted; anything
          // else ends in BootstrapMethodError.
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
        
        // IncompatibleClassChangeError is the default; the checks below swap in a more specific
        // error, and since the three exception types are unrelated at most one of them applies.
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

        // For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose
        // cause is that exception.
        err.initCause(e.getCause() == null ? e : e.getCause());

        return err;
      }
     
      /**
       * This trick helps to avoid the need for wrapping code with exception
       * handlers, since checked exceptions should be passed along when they
       * otherwise would have been declared.
       */
      static @SuppressWarnings("unchecked") <T extends Throwable> RuntimeException pass(Throwable e) throws T {
        // The cast to T is erased and never checked, so e is thrown as it is; the RuntimeException
        // return type lets callers write throw pass(t).
        throw (T) e;
      }
    }
}
