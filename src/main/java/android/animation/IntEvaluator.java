/*
 * Interpolates between two Integer values, with the constructor and evaluate each running through
 * a call site linked at run time by Robolectric's InvokeDynamicSupport bootstraps. The constructor
 * first sets __robo_data__ through the "initializing" site and then invokes the linked constructor
 * site. evaluate passes the receiver and its arguments to its own site. CallLinkage keeps the
 * seven bootstrap handles, body handles and sites, or the LinkageError from making one, in
 * numbered cells shared by every instance, so each slot is stored once and reused.
 */
package android.animation;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class IntEvaluator implements TypeEvaluator<Integer>, ShadowedObject
{
  /**
   * Null until $$robo$init stores the init site's result; transient, so Java serialization skips
   * it.
   */
  public transient Object __robo_data__;
  private void $$robo$$android_animation_IntEvaluator$__constructor__() {}
  
  /**
   * Unboxes both values, so a null start or end throws NullPointerException. The blend runs in
   * float and the cast truncates toward zero: fraction 0.25 from 100 to 200 gives 125.0, so 125,
   * and 0.5 from 0 to 5 gives 2.5, so 2. Floats hold integers exactly only up to 2^24 in
   * magnitude, so larger values can come back rounded; the result is autoboxed.
   */
  private final Integer $$robo$$android_animation_IntEvaluator$evaluate(float fraction, Integer startValue, Integer endValue) { int startInt = startValue.intValue();
    return (int)(startInt + fraction * (endValue.intValue() - startInt)); }
  
  private void __constructor__()
  {
    $$robo$$android_animation_IntEvaluator$__constructor__();
  }

  /**
   * $$robo$init comes first so the instance data is set before the constructor site is invoked.
   */
  public IntEvaluator()
  {
    $$robo$init();
    linkNoArgConstructor(this);
  }

  /**
   * Any throwable from the linked target, or a LinkageError cached in cell 3 or 4, reaches the
   * caller unwrapped.
   */
  public Integer evaluate(float fraction, Integer startValue, Integer endValue)
  {
    return linkEvaluate(this, fraction, startValue, endValue);
  }

  protected void $$robo$init()
  {
    if (this.__robo_data__ == null)
      this.__robo_data__ = linkInit(this);
  }

  public Object $$robo$getData()
  {
    return this.__robo_data__;
  }

  /**
   * Cell 0: on first use, asks the bootstrap from cell 1 for a "__constructor__" site of type
   * (IntEvaluator)void, passing the body handle from cell 2 and the int 0, then invokes it on the
   * new instance. A LinkageError raised while building is cached, so every later construction
   * fails the same way.
   */
  private static void linkNoArgConstructor(IntEvaluator evaluator)
  {
    IntEvaluator.CallLinkage linkage = (IntEvaluator.CallLinkage)IntEvaluator.CallLinkage.cells.get(0);
    if (linkage == null)
    {
      try
      {
        linkage = IntEvaluator.CallLinkage.keep(0, IntEvaluator.CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), Integer.valueOf(0)), null);
      }
      catch (LinkageError error)
      {
        linkage = IntEvaluator.CallLinkage.keep(0, null, error);
      }
    }
    try
    {
      ((CallSite)linkage.get()).getTarget().invokeExact(evaluator);
    }
    catch (Throwable thrown)
    {
      throw IntEvaluator.CallLinkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle()
  {
    IntEvaluator.CallLinkage linkage = (IntEvaluator.CallLinkage)IntEvaluator.CallLinkage.cells.get(1);
    if (linkage == null)
    {
      try
      {
        linkage = IntEvaluator.CallLinkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      }
      catch (ReflectiveOperationException exception)
      {
        linkage = IntEvaluator.CallLinkage.keep(1, null, IntEvaluator.CallLinkage.failure(exception));
      }
      catch (LinkageError error)
      {
        linkage = IntEvaluator.CallLinkage.keep(1, null, error);
      }
    }
    return (MethodHandle)linkage.get();
  }

  /**
   * Five parameters, matching the five arguments the link methods pass to site(), the last being
   * Integer.valueOf(0) unboxed to int.
   */
  private static MethodType bootstrapType()
  {
    Class[] parameters = new Class[5];
    parameters[0] = MethodHandles.Lookup.class;
    parameters[1] = String.class;
    parameters[2] = MethodType.class;
    parameters[3] = MethodHandle.class;
    parameters[4] = Integer.TYPE;
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType constructorType()
  {
    Class[] parameters = new Class[1];
    parameters[0] = IntEvaluator.class;
    return MethodType.methodType(Void.TYPE, parameters);
  }

  /**
   * Cell 2: findSpecial adds the receiver in front of ()void, giving (IntEvaluator)void, the exact
   * constructorType that site() compares with the target.
   */
  private static MethodHandle constructorHandle()
  {
    IntEvaluator.CallLinkage linkage = (IntEvaluator.CallLinkage)IntEvaluator.CallLinkage.cells.get(2);
    if (linkage == null)
    {
      try
      {
        linkage = IntEvaluator.CallLinkage.keep(2, MethodHandles.lookup().findSpecial(IntEvaluator.class, "$$robo$$android_animation_IntEvaluator$__constructor__", defaultConstructorType(), IntEvaluator.class), null);
      }
      catch (ReflectiveOperationException exception)
      {
        linkage = IntEvaluator.CallLinkage.keep(2, null, IntEvaluator.CallLinkage.failure(exception));
      }
      catch (LinkageError error)
      {
        linkage = IntEvaluator.CallLinkage.keep(2, null, error);
      }
    }
    return (MethodHandle)linkage.get();
  }

  private static MethodType defaultConstructorType()
  {
    return MethodType.methodType(Void.TYPE, new Class[0]);
  }

  /**
   * Cell 3: the Integer cast makes the invokeExact call type equal evaluateSiteType, the type
   * site() already required of the target.
   */
  private static Integer linkEvaluate(IntEvaluator evaluator, float fraction, Integer startValue, Integer endValue)
  {
    IntEvaluator.CallLinkage linkage = (IntEvaluator.CallLinkage)IntEvaluator.CallLinkage.cells.get(3);
    if (linkage == null)
    {
      try
      {
        linkage = IntEvaluator.CallLinkage.keep(3, IntEvaluator.CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "evaluate", evaluateSiteType(), evaluateHandle(), Integer.valueOf(0)), null);
      }
      catch (LinkageError error)
      {
        linkage = IntEvaluator.CallLinkage.keep(3, null, error);
      }
    }
    try
    {
      Integer result = (Integer)((CallSite)linkage.get()).getTarget().invokeExact(evaluator, fraction, startValue, endValue);
      return result;
    }
    catch (Throwable thrown)
    {
      throw IntEvaluator.CallLinkage.pass(thrown);
    }
  }

  private static MethodType evaluateSiteType()
  {
    Class[] parameters = new Class[4];
    parameters[0] = IntEvaluator.class;
    parameters[1] = Float.TYPE;
    parameters[2] = Integer.class;
    parameters[3] = Integer.class;
    return MethodType.methodType(Integer.class, parameters);
  }

  /**
   * Cell 4: (float, Integer, Integer)Integer plus the receiver equals the four-parameter site
   * type.
   */
  private static MethodHandle evaluateHandle()
  {
    IntEvaluator.CallLinkage linkage = (IntEvaluator.CallLinkage)IntEvaluator.CallLinkage.cells.get(4);
    if (linkage == null)
    {
      try
      {
        linkage = IntEvaluator.CallLinkage.keep(4, MethodHandles.lookup().findSpecial(IntEvaluator.class, "$$robo$$android_animation_IntEvaluator$evaluate", evaluateImplType(), IntEvaluator.class), null);
      }
      catch (ReflectiveOperationException exception)
      {
        linkage = IntEvaluator.CallLinkage.keep(4, null, IntEvaluator.CallLinkage.failure(exception));
      }
      catch (LinkageError error)
      {
        linkage = IntEvaluator.CallLinkage.keep(4, null, error);
      }
    }
    return (MethodHandle)linkage.get();
  }

  private static MethodType evaluateImplType()
  {
    Class[] parameters = new Class[3];
    parameters[0] = Float.TYPE;
    parameters[1] = Integer.class;
    parameters[2] = Integer.class;
    return MethodType.methodType(Integer.class, parameters);
  }

  /**
   * Cell 5: the init site needs only lookup, name and (IntEvaluator)Object, matching the
   * three-parameter bootstrapInit from cell 6; its target's result becomes __robo_data__.
   */
  private static Object linkInit(IntEvaluator evaluator)
  {
    IntEvaluator.CallLinkage linkage = (IntEvaluator.CallLinkage)IntEvaluator.CallLinkage.cells.get(5);
    if (linkage == null)
    {
      try
      {
        linkage = IntEvaluator.CallLinkage.keep(5, IntEvaluator.CallLinkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
      }
      catch (LinkageError error)
      {
        linkage = IntEvaluator.CallLinkage.keep(5, null, error);
      }
    }
    try
    {
      Object result = (Object)((CallSite)linkage.get()).getTarget().invokeExact(evaluator);
      return result;
    }
    catch (Throwable thrown)
    {
      throw IntEvaluator.CallLinkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapInitHandle()
  {
    IntEvaluator.CallLinkage linkage = (IntEvaluator.CallLinkage)IntEvaluator.CallLinkage.cells.get(6);
    if (linkage == null)
    {
      try
      {
        linkage = IntEvaluator.CallLinkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      }
      catch (ReflectiveOperationException exception)
      {
        linkage = IntEvaluator.CallLinkage.keep(6, null, IntEvaluator.CallLinkage.failure(exception));
      }
      catch (LinkageError error)
      {
        linkage = IntEvaluator.CallLinkage.keep(6, null, error);
      }
    }
    return (MethodHandle)linkage.get();
  }

  private static MethodType bootstrapInitType()
  {
    Class[] parameters = new Class[3];
    parameters[0] = MethodHandles.Lookup.class;
    parameters[1] = String.class;
    parameters[2] = MethodType.class;
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static MethodType initSiteType()
  {
    Class[] parameters = new Class[1];
    parameters[0] = IntEvaluator.class;
    return MethodType.methodType(Object.class, parameters);
  }

  // Caches each linked call site or handle, or the error from linking it, in a numbered cell.
  private static final class CallLinkage
  {
    /**
     * Slots 0 to 6, each set at most once by keep().
     */
    static final AtomicReferenceArray<IntEvaluator.CallLinkage> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;

    CallLinkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    static IntEvaluator.CallLinkage keep(int cell, Object value, LinkageError error)
    {
      cells.compareAndSet(cell, null, new IntEvaluator.CallLinkage(value, error));
      return (IntEvaluator.CallLinkage)cells.get(cell);
    }

    Object get()
    {
      if (this.error != null)
        throw this.error;
      return this.value;
    }

    /**
     * Rejects a non-CallSite result or a target whose type differs from arguments[2]; those
     * rejections, like any throwable that is not an Error, surface as BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite))
          throw new ClassCastException();
        if (!((CallSite)made).getTarget().type().equals(arguments[2]))
          throw new WrongMethodTypeException();
        return made;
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

    static Object constant(MethodHandle bootstrap, Object... arguments)
    {
      try
      {
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
          throw new BootstrapMethodError();
        return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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

    /**
     * A LinkageError cause is returned unchanged. Otherwise IllegalAccessException,
     * NoSuchMethodException and NoSuchFieldException map to their Error counterparts, and anything
     * else maps to IncompatibleClassChangeError. A causeless NoSuchMethodException, for example,
     * becomes a NoSuchMethodError whose cause is that exception.
     */
    static LinkageError failure(ReflectiveOperationException exception)
    {
      if ((exception.getCause() instanceof LinkageError))
        return (LinkageError)exception.getCause();
      LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
      if ((exception instanceof IllegalAccessException))
        error = new IllegalAccessError(exception.getMessage());
      if ((exception instanceof NoSuchMethodException))
        error = new NoSuchMethodError(exception.getMessage());
      if ((exception instanceof NoSuchFieldException))
        error = new NoSuchFieldError(exception.getMessage());
      error.initCause(exception.getCause() == null ? exception : exception.getCause());
      return error;
    }

    // Rethrows any throwable without it having to be declared.
    static <T extends Throwable> RuntimeException pass(Throwable thrown)
      throws T
    {
      // The unchecked cast erases to Throwable, so the original throwable, checked or not, is
      // thrown as is and nothing is ever returned.
      throw (T)thrown;
    }
  }
}
