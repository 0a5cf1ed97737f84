/*
 * Checks whether a setting value is a string of at most 45 characters, with a null value causing a
 * NullPointerException. Construction and validate() do not run their bodies directly: each goes
 * through a java.lang.invoke call site linked on first use by Robolectric's InvokeDynamicSupport
 * bootstrap methods. The $$robo$$-prefixed private methods hold the actual bodies and are bound as
 * the call-site implementations. The nested Linkage class caches every lookup, call site or
 * linkage failure in a seven-slot atomic array shared by all instances, so each link is attempted
 * once per class and later calls reuse the same outcome.
 */
package android.provider;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.MethodHandles;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;

/**
 * Validator for values no longer than the maximum IPv6 address length.
 */
@DoNotMock(
    "This class is final. Consider either:\n"
        + "1. Using the real class.\n"
        + "2. If it's a pure data class, adding a Robolectric Builder for it.\n"
        + "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it"
)
public class Settings$System$3 implements android.provider.Settings.System.Validator, org.robolectric.internal.bytecode.ShadowedObject {

  /**
   * The limit is inclusive in the check below: a 45-character string passes and a 46-character
   * string fails.
   */
  private static int MAX_IPV6_LENGTH = 45;

  Settings$System$3() {
    // Per-instance data is set up before the constructor call site is dispatched, so any handler
    // reached through the constructor can already read it from __robo_data__.
    $$robo$init();
    constructorSite(this);
  }

  private void $$robo$$android_provider_Settings_System_3$__constructor__() {}

  /**
   * Valid if the value is a String that has length <= MAX_IPV6_LENGTH
   */
  private final boolean $$robo$$android_provider_Settings_System_3$validate(java.lang.String value) {
    // Worked cases: "::1" has length 3, so it passes; a 46-character string fails. A null value is
    // not guarded, so length() throws a NullPointerException here.
    return (value.length() <= MAX_IPV6_LENGTH);
  }

  private void __constructor__() {
    $$robo$$android_provider_Settings_System_3$__constructor__();
  }

  /**
   * Holds whatever initSite returned for this instance; being transient, it is skipped by Java
   * serialization.
   */
  public transient java.lang.Object __robo_data__;

  /**
   * Valid if the value is a String that has length <= MAX_IPV6_LENGTH
   */
  public boolean validate(java.lang.String value) {
    // The result comes from whatever target the linked call site holds, which by default is the
    // private $$robo$$ validate body bound in validateImplHandle.
    return validateSite(this, value);
  }

  protected void $$robo$init() {
    // The null test limits initialization to the first call; if initSite returns null, a later
    // call tries again.
    if (__robo_data__ == null) {
      __robo_data__ = initSite(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }

  /*
   Bootstrap code for implementing Settings$System$3.__constructor__
   */
  
  /*
   Dispatcher engaged for Settings$System$3.__constructor__
   */
  
  private static void constructorSite(Settings$System$3 caller) {
    
    // Slot 0 caches the constructor call site or its linkage error; null means no thread has
    // linked it yet.
    Linkage linked = Linkage.cells.get(0);
    
    if (linked == null) {
      
      try {
        
        // Bootstrap arguments follow bootstrapType: lookup, member name, the call-site type, the
        // implementation handle and an int, which is 0 here. Linkage.site rejects a result whose
        // target type differs from constructorType.
        linked = Linkage.keep(
            0,
            Linkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "__constructor__",
                constructorType(),
                constructorImplHandle(),
                0
            ),
            null
        );
        
      } catch (LinkageError e) {
        
        // Caching the error means every later construction rethrows the same LinkageError from
        // linked.get() instead of retrying the bootstrap.
        linked = Linkage.keep(0, null, e);
      }
    }
    
    try {
      
      (
          (java.lang.invoke.CallSite) linked.get()
      ).getTarget().invokeExact(
          caller
      );
    } catch (java.lang.Throwable e) {
      
      // pass rethrows the caught throwable unchanged, checked or not, so callers see the target's
      // own exception rather than a wrapper.
      throw Linkage.<RuntimeException>pass(e);
    }
  }
  
  /**
   * @return `{@link InvokeDynamicSupport}.bootstrap` method handle
   */
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    
    // Slot 1 holds the bootstrap handle that both constructorSite and validateSite use, so it is
    // looked up at most once per class.
    Linkage linked = Linkage.cells.get(1);
    
    if (linked == null) {
      
      try {
        
        linked = Linkage.keep(
            1,
            MethodHandles.lookup().findStatic(
                org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap",
                bootstrapType()
            ),
            null
        );
        
      } catch (ReflectiveOperationException e) {
        
        // A failed reflective lookup is turned into the matching LinkageError, for example
        // NoSuchMethodException into NoSuchMethodError, so that it can be cached and rethrown.
        linked = Linkage.keep(1, null, Linkage.failure(e));
        
      } catch (LinkageError e) {
        
        linked = Linkage.keep(1, null, e);
      }
    }
    
    return ((java.lang.invoke.MethodHandle) linked.get());
  }
  
  /**
   * @return Type `(Lookup,String,MethodType,MethodHandle,int)CallSite`
   */
  private static java.lang.invoke.MethodType bootstrapType() {
    
    // These parameter types must match InvokeDynamicSupport.bootstrap exactly; otherwise
    // findStatic fails and slot 1 stores the resulting error.
    java.lang.Class<?>[] types = {
        java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class,
        java.lang.invoke.MethodHandle.class, java.lang.Integer.TYPE
    };
    
    return java.lang.invoke.MethodType.methodType(
        java.lang.invoke.CallSite.class,
        types
    );
  }
  
  /**
   * The static type for creating a
   * `Settings$System$3.__constructor__`
   * call site.
   *
   * @return Type `(Settings$System$3)void`
   */
  private static java.lang.invoke.MethodType constructorType() {
    
    java.lang.Class<?>[] types = {
        Settings$System$3.class
    };
    
    return java.lang.invoke.MethodType.methodType(
        java.lang.Void.TYPE,
        types
    );
  }
  
  /**
   * @return `{@link Settings$System$3#$$robo$$android_provider_Settings_System_3$__constructor__}` method handle
   */
  private static java.lang.invoke.MethodHandle constructorImplHandle() {
    
    // findSpecial with this class as the special caller binds the private body without virtual
    // dispatch and prepends the receiver, giving type (Settings$System$3)void, which equals
    // constructorType.
    Linkage linked = Linkage.cells.get(2);
    
    if (linked == null) {
      
      try {
        
        linked = Linkage.keep(
            2,
            java.lang.invoke.MethodHandles.lookup().findSpecial(
                Settings$System$3.class, "$$robo$$android_provider_Settings_System_3$__constructor__",
                constructorImplType(), Settings$System$3.class
            ),
            null
        );
        
      } catch (ReflectiveOperationException e) {
        
        linked = Linkage.keep(2, null, Linkage.failure(e));
        
      } catch (LinkageError e) {
        
        linked = Linkage.keep(2, null, e);
      }
    }
    
    return ((java.lang.invoke.MethodHandle) linked.get());
  }
  
  /**
   * @return Type `()void`
   */
  private static java.lang.invoke.MethodType constructorImplType() {
    
    java.lang.Class<?>[] types = {
        
    };
    
    return java.lang.invoke.MethodType.methodType(
        java.lang.Void.TYPE,
        types
    );
  }
  
  /*
   Bootstrap code and dispatcher for Settings$System$3.validate
   */
  
  /*
   Dispatcher engaged for Settings$System$3.validate
   */
  
  private static boolean validateSite(Settings$System$3 caller, String value) {
    
    // Slot 3 caches the validate call site; a racing thread that links it second gets the first
    // thread's site back from keep.
    Linkage linked = Linkage.cells.get(3);
    
    if (linked == null) {
      
      try {
        
        linked = Linkage.keep(
            3,
            Linkage.site(
                bootstrapHandle(),
                MethodHandles.lookup(),
                "validate",
                validateType(),
                validateImplHandle(),
                0
            ),
            null
        );
        
      } catch (LinkageError e) {
        
        linked = Linkage.keep(3, null, e);
      }
    }
    
    try {
      
      // invokeExact demands the exact static type (Settings$System$3,String)boolean, so the
      // boolean cast and the argument types must stay in step with validateType or a
      // WrongMethodTypeException is thrown.
      return (boolean) (
          (java.lang.invoke.CallSite) linked.get()
      ).getTarget().invokeExact(
          caller,
          value
      );
    } catch (java.lang.Throwable e) {
      
      throw Linkage.<RuntimeException>pass(e);
    }
  }
  
  /**
   * @return Type `(Settings$System$3,String)boolean`
   */
  private static java.lang.invoke.MethodType validateType() {
    
    java.lang.Class<?>[] types = {
        Settings$System$3.class, java.lang.String.class
    };
    
    return java.lang.invoke.MethodType.methodType(
        java.lang.Boolean.TYPE,
        types
    );
  }
  
  /**
   * @return `{@link Settings$System$3#$$robo$$android_provider_Settings_System_3$validate}` method handle
   */
  private static java.lang.invoke.MethodHandle validateImplHandle() {
    
    // Slot 4 caches the handle to the private validate body; with the prepended receiver its type
    // matches validateType.
    Linkage linked = Linkage.cells.get(4);
    
    if (linked == null) {
      
      try {
        
        linked = Linkage.keep(
            4,
            java.lang.invoke.MethodHandles.lookup().findSpecial(
                Settings$System$3.class, "$$robo$$android_provider_Settings_System_3$validate",
                validateImplType(), Settings$System$3.class
            ),
            null
        );
        
      } catch (ReflectiveOperationException e) {
        
        linked = Linkage.keep(4, null, Linkage.failure(e));
        
      } catch (LinkageError e) {
        
        linked = Linkage.keep(4, null, e);
      }
    }
    
    return ((java.lang.invoke.MethodHandle) linked.get());
  }
  
  /**
   * @return Type `(String)boolean`
   */
  private static java.lang.invoke.MethodType validateImplType() {
    
    java.lang.Class<?>[] types = {
        java.lang.String.class
    };
    
    return java.lang.invoke.MethodType.methodType(
        java.lang.Boolean.TYPE,
        types
    );
  }
  
  /*
   Bootstrap code for implementing Settings$System$3.init
   */
  
  /*
   Dispatcher engaged for Settings$System$3.init
   */
  
  private static java.lang.Object initSite(Settings$System$3 caller) {
    
    // Only three bootstrap arguments are passed here, matching initBootstrapType; parameters[2] is
    // still the call-site type that Linkage.site compares against.
    Linkage linked = Linkage.cells.get(5);
    
    if (linked == null) {
      
      try {
        
        linked = Linkage.keep(
            5,
            Linkage.site(
                initBootstrapHandle(),
                MethodHandles.lookup(),
                "initializing",
                initType()
            ),
            null
        );
        
      } catch (LinkageError e) {
        
        linked = Linkage.keep(5, null, e);
      }
    }
    
    try {
      
      return (java.lang.Object) (
          (java.lang.invoke.CallSite) linked.get()
      ).getTarget().invokeExact(
          caller
      );
    } catch (java.lang.Throwable e) {
      
      throw Linkage.<RuntimeException>pass(e);
    }
  }
  
  /**
   * @return `{@link InvokeDynamicSupport}.bootstrapInit` method handle
   */
  private static java.lang.invoke.MethodHandle initBootstrapHandle() {
    
    // Slot 6 holds the bootstrapInit handle, which only initSite uses.
    Linkage linked = Linkage.cells.get(6);
    
    if (linked == null) {
      
      try {
        
        linked = Linkage.keep(
            6,
            MethodHandles.lookup().findStatic(
                org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrapInit",
                initBootstrapType()
            ),
            null
        );
        
      } catch (ReflectiveOperationException e) {
        
        linked = Linkage.keep(6, null, Linkage.failure(e));
        
      } catch (LinkageError e) {
        
        linked = Linkage.keep(6, null, e);
      }
    }
    
    return ((java.lang.invoke.MethodHandle) linked.get());
  }
  
  /**
   * @return Type `(Lookup,String,MethodType)CallSite`
   */
  private static java.lang.invoke.MethodType initBootstrapType() {
    
    java.lang.Class<?>[] types = {
        java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class
    };
    
    return java.lang.invoke.MethodType.methodType(
        java.lang.invoke.CallSite.class,
        types
    );
  }
  
  /**
   * The static type for creating a
   * `Settings$System$3.init`
   * call site.
   *
   * @return Type `(Settings$System$3)Object`
   */
  private static java.lang.invoke.MethodType initType() {
    
    java.lang.Class<?>[] types = {
        Settings$System$3.class
    };
    
    return java.lang.invoke.MethodType.methodType(
        java.lang.Object.class,
        types
    );
  }
  
  /**
   * Each Linkage holds either a linked value or the LinkageError that stopped it, and cells gives
   * slots 0 to 6 to the seven cached links of this class.
   */
  private static final class Linkage {
    
    final java.lang.Object value;
    
    final java.lang.LinkageError error;
    
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(7);
    
    Linkage(java.lang.Object value, java.lang.LinkageError error) {
      
      this.value = value;
      this.error = error;
    }
    
    static Linkage keep(int index, java.lang.Object value, java.lang.LinkageError error) {
      
      // compareAndSet lets only the first writer fill a slot; a losing thread drops its own
      // Linkage and returns the winner's, so all threads see one outcome.
      cells.compareAndSet(index, null, new Linkage(value, error));
      
      return (Linkage) cells.get(index);
    }
    
    Object get() {
      
      // A stored error is thrown on every access, so a failed link fails the same way each time.
      if (error != null) {
        
        throw error;
      }
      
      return value;
    }
    
    /**
     * Produces a linked call site.
     *
     * @param bootstrap bootstrap method handle
     * @param parameters bootstrap method parameters
     * @return linked call site
     */
    static Object site(java.lang.invoke.MethodHandle bootstrap, Object... parameters) {
      
      try {
        
        Object result;
        
        // invokeWithArguments spreads the array, so for validate the bootstrap receives (lookup,
        // "validate", validateType, handle, 0).
        result = bootstrap.invokeWithArguments(parameters);
        
        if (!(result instanceof java.lang.invoke.CallSite)) {
          
          throw new java.lang.ClassCastException();
        }
        
        // Every caller puts its call-site MethodType at index 2, so the target's type is compared
        // against what that caller will invokeExact with.
        if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(
            parameters[2]
        )) {
          
          throw new java.lang.invoke.WrongMethodTypeException();
        }
        
        return result;
      } catch (java.lang.Error e) {
        
        // Errors, including LinkageError, pass through untouched so the callers' catch blocks can
        // cache them.
        throw e;
      } catch (java.lang.Throwable e) {
        
        // Any other throwable is wrapped in BootstrapMethodError, itself a LinkageError, so
        // callers cache it as well.
        throw new java.lang.BootstrapMethodError(e);
      }
    }
    
    /**
     * Produces a linked constant.
     *
     * @param bootstrap bootstrap method handle
     * @param parameters bootstrap method parameters
     * @return linked constant
     */
    static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... parameters) {
      
      try {
        
        // A bootstrap whose first parameter is not a Lookup, or that takes fewer than two
        // parameters, is rejected before it is invoked.
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
          
          throw new java.lang.BootstrapMethodError();
        }
        
        // Here parameters[2] must be a Class; the identity handle of that class casts the
        // bootstrap result to it, throwing ClassCastException if it does not fit.
        return java.lang.invoke.MethodHandles.identity(
            (Class<?>) parameters[2]
        ).invoke(
            bootstrap.invokeWithArguments(parameters)
        );
      } catch (java.lang.Error e) {
        
        throw e;
      } catch (java.lang.Throwable e) {
        
        throw new java.lang.BootstrapMethodError(e);
      }
    }
    
    static java.lang.LinkageError failure(ReflectiveOperationException e) {
      
      // If the reflective exception already wraps a LinkageError, that error is reused; otherwise
      // the mapped error takes the original cause, or the exception itself when it has none.
      return e.getCause() instanceof LinkageError ? ((LinkageError) e.getCause()) : ((java.lang.LinkageError) ((java.lang.LinkageError) ((e instanceof java.lang.IllegalAccessException) ? new java.lang.IllegalAccessError(
          e.getMessage()
      ) : (e instanceof java.lang.NoSuchMethodException) ? new java.lang.NoSuchMethodError(
          e.getMessage()
      ) : (e instanceof java.lang.NoSuchFieldException) ? new java.lang.NoSuchFieldError(
          e.getMessage()
      ) : new java.lang.IncompatibleClassChangeError(
          e.getMessage()
      ))).initCause(
          e.getCause() == null ? e : e.getCause()
      ));
    }
    
    /**
     * @param e maybe checked exception
     * @return type parametrized `RuntimeException`
     * @throws T by verifier coercion
     */
    static <T extends Throwable> java.lang.RuntimeException pass(java.lang.Throwable e) throws T {
      
      // The cast to T is erased, so the throwable is rethrown as is and the declared
      // RuntimeException return only lets callers write throw.
      throw ((T) e);
    }
  }
}
