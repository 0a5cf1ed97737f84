/*
 * Gives each new instance a data object by invoking a call site that is built once through the
 * "bootstrapInit" method of InvokeDynamicSupport. Construction runs $$robo$init, then initialize,
 * then bootstrapHandle, and then Linkage.site, which checks the call site before it is stored. A
 * two-slot atomic array shared by all instances keeps the bootstrap handle at index 1 and the call
 * site at index 0. Failures are kept in the same slots, so they are rethrown later rather than
 * retried.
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

public class SlidingDrawer$1
  implements ShadowedObject
{
  // Links the "initializing" call site once, then invokes it for the given instance.
  private static Object initialize(SlidingDrawer$1 instance)
  {
    // An empty slot means no link attempt has finished yet; concurrent first callers can all reach
    // the linking code.
    Linkage linked = Linkage.cells.get(0);
    if (linked == null)
    {
      try
      {
        // The requested type is (SlidingDrawer$1)Object, and site verifies the target against it.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "initializing", MethodType.methodType(Object.class, new Class[] { SlidingDrawer$1.class })), null);
      }
      catch (LinkageError error)
      {
        // After a failure, each later construction rethrows this stored error from get().
        linked = Linkage.keep(0, null, error);
      }
    }
    try
    {
      // invokeExact needs the exact type, so the result is cast to Object to match
      // (SlidingDrawer$1)Object.
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(instance);
    }
    catch (Throwable thrown)
    {
      // Any throwable from the target, checked or not, reaches the caller unwrapped.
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
        // A reflective exception here is turned into a LinkageError subtype before it is stored.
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
    // Data is computed only while the field is still null.
    if (this.__robo_data__ == null) {
      this.__robo_data__ = initialize(this);
    }
  }
  
  public SlidingDrawer$1()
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
     * Two slots: 0 for the call site and 1 for the bootstrap handle.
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
      // compareAndSet only succeeds on an empty slot, so the first stored result wins any race and
      // the value is read back.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return (Linkage)cells.get(cell);
    }
    
    final LinkageError error;
    
    Object get()
    {
      // Throwing the stored error ahead of returning the value keeps a failed link failing every
      // time.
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
        // For example, a target typed (Object)Object would fail here because the request is
        // (SlidingDrawer$1)Object.
        if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      }
      catch (Error error)
      {
        // Errors are rethrown as they are, and other throwables become BootstrapMethodError.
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
        // The bootstrap needs at least two parameters, and the first must be a Lookup.
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        // identity of the class in arguments[2] casts the bootstrap result to that class.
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
      // A LinkageError cause is returned directly; otherwise a new error is picked by exception
      // type, with IncompatibleClassChangeError as the fallback.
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
   * Null until $$robo$init sets it, and transient so it is left out of serialization.
   */
  public transient Object __robo_data__;
}
