/*
 * Gives each new instance a data object by invoking a call site that is built once through the
 * "bootstrapInit" method of InvokeDynamicSupport. The constructor calls $$robo$init, which calls
 * initialize; initialize gets the bootstrap handle from bootstrapHandle and passes it to
 * Linkage.site. Linkage keeps a two-slot atomic array shared by all instances: slot 1 holds the
 * bootstrap handle and slot 0 holds the checked call site. A linking error is stored in its slot
 * in the same way, so later calls rethrow it instead of trying to link again.
 */
package android.widget;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class ShareActionProvider$1
  implements ShadowedObject
{
  // Links the "initializing" call site once, then invokes it for the given instance.
  private static Object initialize(ShareActionProvider$1 instance)
  {
    // A null slot means linking has not been tried yet; two threads may both get here, and keep
    // decides which result is kept.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null)
    {
      try
      {
        // The requested type is (ShareActionProvider$1)Object; site rejects any call site whose
        // target has a different type.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "initializing", MethodType.methodType(Object.class, new Class[] { ShareActionProvider$1.class })), null);
      }
      catch (LinkageError error)
      {
        // Caching the error means every later construction fails with this same error through
        // get().
        linked = Linkage.keep(0, null, error);
      }
    }
    try
    {
      // The cast to Object makes the invokeExact call type match the target type exactly, which
      // invokeExact requires.
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    }
    catch (Throwable thrown)
    {
      // pass rethrows checked throwables from the target as they are, without wrapping them.
      throw Linkage.pass(thrown);
    }
  }
  
  private static MethodHandle bootstrapHandle()
  {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null)
    {
      try
      {
        MethodType bootstrapType = MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
        linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapType), null);
      }
      catch (ReflectiveOperationException exception)
      {
        // failure turns the reflective exception into the matching LinkageError, such as
        // NoSuchMethodError when bootstrapInit is not found.
        linked = Linkage.keep(1, null, Linkage.failure(exception));
      }
      catch (LinkageError error)
      {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }
  
  protected void $$robo$init()
  {
    // The null check stops a second call from replacing data that has already been set.
    if (this.__robo_data__ == null) {
      this.__robo_data__ = initialize(this);
    }
  }
  
  public ShareActionProvider$1()
  {
    $$robo$init();
  }
  
  public Object $$robo$getData()
  {
    return this.__robo_data__;
  }
  
  private static final class Linkage
  {
    /**
     * Index 0 holds the call site and index 1 the bootstrap handle; each slot is written at most
     * once.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(2);
    final Object value;
    
    Linkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }
    
    static Linkage keep(int cell, Object value, LinkageError error)
    {
      // If another thread filled the slot first, this new Linkage is dropped and the stored one is
      // returned, so every caller sees one result.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return (Linkage)cells.get(cell);
    }
    
    final LinkageError error;
    
    Object get()
    {
      // A stored error takes precedence, and value is null in that case.
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }
    
    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // arguments[2] is the requested MethodType, so the target must match it exactly.
        if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      }
      catch (Error error)
      {
        // Errors pass through unchanged, and any other throwable is wrapped as
        // BootstrapMethodError.
        throw error;
      }
      catch (Throwable thrown)
      {
        throw new BootstrapMethodError(thrown);
      }
    }
    
    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        // The bootstrap must take a Lookup first and have at least two parameters.
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        // Passing the result through identity of the class in arguments[2] converts it to that
        // type or fails.
        Object result = MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        return result;
      }
      catch (Error error)
      {
        throw error;
      }
      catch (Throwable thrown)
      {
        throw new BootstrapMethodError(thrown);
      }
    }
    
    static LinkageError failure(ReflectiveOperationException exception)
    {
      Object error;
      // For example, a NoSuchFieldException with no cause becomes a NoSuchFieldError with the same
      // message, and its cause is the exception itself.
      if ((exception.getCause() instanceof LinkageError))
      {
        error = (LinkageError)exception.getCause();
      }
      else
      {
        error = new IncompatibleClassChangeError(exception.getMessage());
        if ((exception instanceof IllegalAccessException)) {
          error = new IllegalAccessError(exception.getMessage());
        }
        if ((exception instanceof NoSuchMethodException)) {
          error = new NoSuchMethodError(exception.getMessage());
        }
        if ((exception instanceof NoSuchFieldException)) {
          error = new NoSuchFieldError(exception.getMessage());
        }
        ((LinkageError)error).initCause(exception.getCause() == null ? exception : exception.getCause());
      }
      return (LinkageError)error;
    }
    
    // Rethrows any throwable unchecked; the return type only lets callers write "throw pass(...)".
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException pass(Throwable thrown)
      throws T
    {
      throw (T) thrown;
    }
  }
  
  /**
   * Starts as null, is filled by $$robo$init, and is skipped by serialization.
   */
  public transient Object __robo_data__;
}
