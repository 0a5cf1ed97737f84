/*
 * Defines the abstract base for computing a Path between a start point and an end point, leaving
 * getPath to subclasses. Both public constructors first fill __robo_data__ through an
 * "initializing" call site. They then invoke a constructor call site that
 * InvokeDynamicSupport.bootstrap builds around a handle to the matching private $$robo$$ body. The
 * no-argument and (Context, AttributeSet) forms use separate cells in the shared Linkage$.cells
 * array. Each call site, handle or linkage error is created on first use, cached, and reused or
 * rethrown on later calls.
 */
package android.transition;

import android.content.Context;
import android.graphics.Path;
import android.util.AttributeSet;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public abstract class PathMotion implements ShadowedObject {
  /**
   * Per-instance object from the initializing call site; transient excludes it from Java
   * serialization.
   */
  public transient Object __robo_data__;

  /**
   * Two overloads share this name. The handles in cells 2 and 4 tell them apart only by the
   * MethodType passed to findSpecial.
   */
  private void $$robo$$android_transition_PathMotion$__constructor__() {}

  private void $$robo$$android_transition_PathMotion$__constructor__(Context context, AttributeSet attrs) {}

  private void __constructor__() {
    $$robo$$android_transition_PathMotion$__constructor__();
  }
  
  /**
   * Initialization comes before the constructor call site, so __robo_data__ is already set when
   * the routed body runs.
   */
  public PathMotion() {
    $$robo$init();
    invokeConstructor(this);
  }
  
  /**
   * Same order as the no-argument constructor, but it goes through cell 3 and passes context and
   * attrs on unchanged.
   */
  public PathMotion(Context context, AttributeSet attrs) {
    $$robo$init();
    invokeConstructor(this, context, attrs);
  }
  
  /**
   * Runs the initializing site only while __robo_data__ is null; calling it again keeps the first
   * result.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = invokeInitializing(this);
    }
  }
  
  public Object $$robo$getData() {
    return __robo_data__;
  }
  
  /**
   * Links the no-argument constructor site into cell 0 on first use. If a race occurs, only the
   * first stored entry is kept and all callers invoke it.
   */
  private static void invokeConstructor(PathMotion motion) {
    Linkage$ linkage = Linkage$.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(0, 
            Linkage$.site(__robo_getBootstrapMethod(), MethodHandles.lookup(), "__constructor__", constructorType(), 
            constructorHandle(), 
            0), null);
      } catch (LinkageError linkageError) {
        // Caches the failure so that every later construction rethrows this error instead of
        // linking again.
        linkage = Linkage$.keep(0, null, linkageError);
      } 
    }
    // The target must have type (PathMotion)void exactly for invokeExact; site has already checked
    // this.
    try {
      ((CallSite)linkage.get()).getTarget().invokeExact(motion);
    } catch (Throwable throwable) {
      // Rethrows the target's throwable unchanged, including checked exceptions.
      throw Linkage$.pass(throwable);
    } 
  }
  
  /**
   * Resolves InvokeDynamicSupport.bootstrap into cell 1; both constructor sites share it.
   */
  private static MethodHandle __robo_getBootstrapMethod() {
    Linkage$ linkage = Linkage$.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(1, MethodHandles.lookup().findStatic(
              InvokeDynamicSupport.class, "bootstrap", 
              bootstrapType()), null);
      }
      catch (ReflectiveOperationException exception) {
        linkage = Linkage$.keep(1, null, 
            Linkage$.failure(exception));
      }
      catch (LinkageError linkageError) {
        linkage = Linkage$.keep(1, null, linkageError);
      } 
    }
    return (MethodHandle)linkage.get();
  }

  private static MethodType bootstrapType() {
    // The parameter order matches the five arguments given to Linkage$.site: lookup, name, type,
    // handle, 0.
    Class<?>[] parameterTypes = { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, int.class };

    return MethodType.methodType(CallSite.class, parameterTypes);
  }

  private static MethodType constructorType() {
    Class<?>[] parameterTypes = { PathMotion.class };

    return MethodType.methodType(void.class, parameterTypes);
  }

  private static MethodHandle constructorHandle() {
    Linkage$ linkage = Linkage$.cells.get(2);
    if (linkage == null) {
      try {
        // findSpecial adds the receiver to the handle's type, so ()void becomes (PathMotion)void,
        // matching constructorType.
        linkage = Linkage$.keep(2, MethodHandles.lookup().findSpecial(
              PathMotion.class, "$$robo$$android_transition_PathMotion$__constructor__", 
              constructorNoArgType(), 
              PathMotion.class), null);
      }
      catch (ReflectiveOperationException exception) {
        linkage = Linkage$.keep(2, null, 
            Linkage$.failure(exception));
      }
      catch (LinkageError linkageError) {
        linkage = Linkage$.keep(2, null, linkageError);
      } 
    }
    return (MethodHandle)linkage.get();
  }

  private static MethodType constructorNoArgType() {
    // An empty parameter array selects the no-argument overload of the private body.
    Class<?>[] parameterTypes = new Class[0];

    return MethodType.methodType(void.class, parameterTypes);
  }
  
  private void __constructor__(Context context, AttributeSet attrs) {
    $$robo$$android_transition_PathMotion$__constructor__(context, attrs);
  }
  
  /**
   * Same linking pattern as the no-argument form, but it uses cell 3 for the site and cell 4 for
   * the handle of the (Context, AttributeSet) body.
   */
  private static void invokeConstructor(PathMotion motion, Context context, AttributeSet attrs) {
    Linkage$ linkage = Linkage$.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(3, 
            Linkage$.site(__robo_getBootstrapMethod(), MethodHandles.lookup(), "__constructor__", constructorWithArgsType(), 
            constructorWithArgsHandle(), 
            0), null);
      } catch (LinkageError linkageError) {
        linkage = Linkage$.keep(3, null, linkageError);
      } 
    }
    try {
      ((CallSite)linkage.get()).getTarget().invokeExact(motion, context, attrs);
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    } 
  }

  private static MethodType constructorWithArgsType() {
    Class<?>[] parameterTypes = { PathMotion.class, Context.class, AttributeSet.class };

    return MethodType.methodType(void.class, parameterTypes);
  }

  private static MethodHandle constructorWithArgsHandle() {
    Linkage$ linkage = Linkage$.cells.get(4);
    if (linkage == null) {
      try {
        // The type (Context, AttributeSet)void picks the second overload. With the receiver added
        // it becomes (PathMotion, Context, AttributeSet)void, as constructorWithArgsType expects.
        linkage = Linkage$.keep(4, MethodHandles.lookup().findSpecial(
              PathMotion.class, "$$robo$$android_transition_PathMotion$__constructor__", 
              constructorWithArgsSpecialType(), 
              PathMotion.class), null);
      }
      catch (ReflectiveOperationException exception) {
        linkage = Linkage$.keep(4, null, 
            Linkage$.failure(exception));
      }
      catch (LinkageError linkageError) {
        linkage = Linkage$.keep(4, null, linkageError);
      } 
    }
    return (MethodHandle)linkage.get();
  }

  private static MethodType constructorWithArgsSpecialType() {
    Class<?>[] parameterTypes = { Context.class, AttributeSet.class };

    return MethodType.methodType(void.class, parameterTypes);
  }
  
  /**
   * Links the initializing site in cell 5 with no target handle; its target must return Object for
   * a single PathMotion argument.
   */
  private static Object invokeInitializing(PathMotion motion) {
    Linkage$ linkage = Linkage$.cells.get(5);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(5, 
            Linkage$.site(__robo_getBootstrapMethodInit(), MethodHandles.lookup(), 
              "initializing", android_transition_PathMotion__robo_data_FIELD_initType()), null);
      } catch (LinkageError linkageError) {
        linkage = Linkage$.keep(5, null, linkageError);
      } 
    }
    try {
      return ((CallSite)linkage.get()).getTarget().invokeExact(motion);
    } catch (Throwable throwable) {
      throw Linkage$.pass(throwable);
    } 
  }

  /**
   * Resolves InvokeDynamicSupport.bootstrapInit into cell 6; the lookup fails if its type differs
   * from the three-parameter type given here.
   */
  private static MethodHandle __robo_getBootstrapMethodInit() {
    Linkage$ linkage = Linkage$.cells.get(6);
    if (linkage == null) {
      try {
        linkage = Linkage$.keep(6, MethodHandles.lookup().findStatic(
              InvokeDynamicSupport.class, "bootstrapInit", 
              android_transition_PathMotion__robo_data_FIELD_initBootstrapType()), null);
      }
      catch (ReflectiveOperationException exception) {
        linkage = Linkage$.keep(6, null, 
            Linkage$.failure(exception));
      }
      catch (LinkageError linkageError) {
        linkage = Linkage$.keep(6, null, linkageError);
      } 
    }
    return (MethodHandle)linkage.get();
  }

  private static MethodType android_transition_PathMotion__robo_data_FIELD_initBootstrapType() {
    Class<?>[] parameterTypes = { MethodHandles.Lookup.class, String.class, MethodType.class };

    return MethodType.methodType(CallSite.class, parameterTypes);
  }

  private static MethodType android_transition_PathMotion__robo_data_FIELD_initType() {
    Class<?>[] parameterTypes = { PathMotion.class };

    return MethodType.methodType(Object.class, parameterTypes);
  }
  
  /**
   * Subclasses supply the path from (startX, startY) to (endX, endY).
   */
  public abstract Path getPath(float startX, float startY, float endX, float endY);

  // Lazily linked call sites and method handles, cached per cell together with any linkage failure.
  private static final class Linkage$ {
    /**
     * Indices 0 and 3 hold the two constructor sites, 1 the bootstrap, 2 and 4 the body handles, 5
     * the initializing site and 6 bootstrapInit.
     */
    static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(7);
    
    final Object value;
    
    final LinkageError error;
    
    Linkage$(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    /**
     * Only the first entry stored into a cell sticks. Every caller reads back that entry, so all
     * threads end up with the same call site, handle or error.
     */
    static Linkage$ keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage$(value, error));
      return cells.get(cell);
    }
    
    /**
     * A stored error is thrown on each access, so a link failure repeats identically instead of
     * being retried.
     */
    Object get() {
      if (error != null)
        throw error; 
      return value;
    }
    
    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; }

    @SuppressWarnings("unchecked")
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        // The result must be a CallSite whose target type equals args[2]; otherwise
        // ClassCastException or WrongMethodTypeException is wrapped into BootstrapMethodError,
        // while Errors propagate as is.
        Object object = bootstrap.invokeWithArguments(args);
        if (!(object instanceof CallSite))
          throw new ClassCastException(); 
        if (!((CallSite)object).getTarget().type().equals(args[2]))
          throw new WrongMethodTypeException(); 
        return object;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      } 
    }
    
    @SuppressWarnings("unchecked")
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap
          .type().parameterType(0) != MethodHandles.Lookup.class)
          throw new BootstrapMethodError(); 
        return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      } 
    }
    
    /**
     * Maps the exception to the matching LinkageError: for example, IllegalAccessException becomes
     * IllegalAccessError and NoSuchFieldException becomes NoSuchFieldError, and any other kind
     * becomes IncompatibleClassChangeError. The cause is the exception's own cause when it has
     * one, and otherwise the exception itself.
     */
    static LinkageError failure(ReflectiveOperationException exception) {
      if (exception.getCause() instanceof LinkageError)
        return (LinkageError)exception.getCause(); 
      LinkageError linkageError = new IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof IllegalAccessException)
        linkageError = new IllegalAccessError(exception.getMessage()); 
      if (exception instanceof NoSuchMethodException)
        linkageError = new NoSuchMethodError(exception.getMessage()); 
      if (exception instanceof NoSuchFieldException)
        linkageError = new NoSuchFieldError(exception.getMessage()); 
      linkageError.initCause((exception.getCause() == null) ? exception : exception
          .getCause());
      return linkageError;
    }
  }
}
