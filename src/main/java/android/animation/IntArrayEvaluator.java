/*
 * Interpolates an int array element by element, with both constructors and evaluate running
 * through call sites linked at run time by Robolectric's InvokeDynamicSupport bootstraps. Each
 * constructor first sets __robo_data__ through the "initializing" site. A static link method then
 * fetches or builds the matching site and invokes it with the receiver as first argument. The
 * handles given to the bootstraps point at the private $$robo$$ methods, which hold the field
 * setup and arithmetic. Sites, handles and any LinkageError from making them live in the nine
 * numbered cells of CallLinkage, shared by all instances.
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

public class IntArrayEvaluator implements TypeEvaluator<int[]>, ShadowedObject
{
  /**
   * Stays null until $$robo$init stores the init site's result; the null check there keeps a
   * second call from replacing it.
   */
  public transient Object __robo_data__;
  /**
   * Reuse buffer from the one-argument constructor, possibly null. When set, evaluate fills and
   * returns this same array, so each call overwrites the last result.
   */
  private int[] mArray;
  private void $$robo$$android_animation_IntArrayEvaluator$__constructor__() {}
  
  private void $$robo$$android_animation_IntArrayEvaluator$__constructor__(int[] reuseArray) { this.mArray = reuseArray; }
  
  /**
   * For each index, computes start + fraction * (end - start) in float and truncates toward zero:
   * fraction 0.5 from 10 to 21 gives 15.5, so 15, and from 0 to -3 gives -1.5, so -1. The fraction
   * is not clamped, so 2.0 from 10 to 20 yields 30.
   */
  private final int[] $$robo$$android_animation_IntArrayEvaluator$evaluate(float fraction, int[] startValue, int[] endValue)
  {
    int[] array = this.mArray;
    if (array == null)
      array = new int[startValue.length];
    // Bounded by the result array's length, so with a reuse array both inputs need at least that
    // many elements or ArrayIndexOutOfBoundsException is thrown. Extra input elements are ignored,
    // and a zero-length result returns at once.
    for (int i = 0; ; i++)
    {
      if (i >= array.length)
        return array;
      int start = startValue[i];
      int end = endValue[i];
      // end - start is int subtraction, so a span beyond the int range wraps before the multiply.
      array[i] = ((int)(start + fraction * (end - start)));
    }
  }

  private void __constructor__()
  {
    $$robo$$android_animation_IntArrayEvaluator$__constructor__();
  }

  /**
   * $$robo$init runs before the linked constructor site, so __robo_data__ is set by the time that
   * site is invoked.
   */
  public IntArrayEvaluator()
  {
    $$robo$init();
    linkNoArgConstructor(this);
  }

  private void __constructor__(int[] reuseArray)
  {
    $$robo$$android_animation_IntArrayEvaluator$__constructor__(reuseArray);
  }

  public IntArrayEvaluator(int[] reuseArray)
  {
    $$robo$init();
    linkArrayConstructor(this, reuseArray);
  }

  public int[] evaluate(float fraction, int[] startValue, int[] endValue)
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
   * Cell 0: on first use, asks the bootstrap for a site named "__constructor__" of type
   * (IntArrayEvaluator)void, passing the body handle from cell 2 and the int 0. A LinkageError
   * from any step, including one cached in cell 1 or 2, is cached here too, so later constructions
   * rethrow it without relinking.
   */
  private static void linkNoArgConstructor(IntArrayEvaluator evaluator)
  {
    IntArrayEvaluator.CallLinkage linkage = (IntArrayEvaluator.CallLinkage)IntArrayEvaluator.CallLinkage.cells.get(0);
    if (linkage == null)
    {
      try
      {
        linkage = IntArrayEvaluator.CallLinkage.keep(0, IntArrayEvaluator.CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), Integer.valueOf(0)), null);
      }
      catch (LinkageError error)
      {
        linkage = IntArrayEvaluator.CallLinkage.keep(0, null, error);
      }
    }
    try
    {
      ((CallSite)linkage.get()).getTarget().invokeExact(evaluator);
    }
    catch (Throwable thrown)
    {
      throw IntArrayEvaluator.CallLinkage.pass(thrown);
    }
  }

  /**
   * Cell 1: the static bootstrap shared by the three body sites; a reflective failure becomes a
   * LinkageError through failure() and is cached.
   */
  private static MethodHandle bootstrapHandle()
  {
    IntArrayEvaluator.CallLinkage linkage = (IntArrayEvaluator.CallLinkage)IntArrayEvaluator.CallLinkage.cells.get(1);
    if (linkage == null)
    {
      try
      {
        linkage = IntArrayEvaluator.CallLinkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      }
      catch (ReflectiveOperationException exception)
      {
        linkage = IntArrayEvaluator.CallLinkage.keep(1, null, IntArrayEvaluator.CallLinkage.failure(exception));
      }
      catch (LinkageError error)
      {
        linkage = IntArrayEvaluator.CallLinkage.keep(1, null, error);
      }
    }
    return (MethodHandle)linkage.get();
  }

  /**
   * Parameters follow the arguments given to CallLinkage.site: lookup, name, site type, body
   * handle and an int, which invokeWithArguments unboxes from Integer.valueOf(0).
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
    parameters[0] = IntArrayEvaluator.class;
    return MethodType.methodType(Void.TYPE, parameters);
  }

  /**
   * Cell 2: findSpecial with this class as caller binds the private method without virtual
   * dispatch and prepends the receiver. The ()void lookup type thus becomes
   * (IntArrayEvaluator)void, the same as constructorType.
   */
  private static MethodHandle constructorHandle()
  {
    IntArrayEvaluator.CallLinkage linkage = (IntArrayEvaluator.CallLinkage)IntArrayEvaluator.CallLinkage.cells.get(2);
    if (linkage == null)
    {
      try
      {
        linkage = IntArrayEvaluator.CallLinkage.keep(2, MethodHandles.lookup().findSpecial(IntArrayEvaluator.class, "$$robo$$android_animation_IntArrayEvaluator$__constructor__", defaultConstructorType(), IntArrayEvaluator.class), null);
      }
      catch (ReflectiveOperationException exception)
      {
        linkage = IntArrayEvaluator.CallLinkage.keep(2, null, IntArrayEvaluator.CallLinkage.failure(exception));
      }
      catch (LinkageError error)
      {
        linkage = IntArrayEvaluator.CallLinkage.keep(2, null, error);
      }
    }
    return (MethodHandle)linkage.get();
  }

  private static MethodType defaultConstructorType()
  {
    return MethodType.methodType(Void.TYPE, new Class[0]);
  }

  /**
   * Cell 3: same steps as linkNoArgConstructor, with site type (IntArrayEvaluator, int[])void and
   * the body handle from cell 4; reuseArray is passed on as given, null included.
   */
  private static void linkArrayConstructor(IntArrayEvaluator evaluator, int[] reuseArray)
  {
    IntArrayEvaluator.CallLinkage linkage = (IntArrayEvaluator.CallLinkage)IntArrayEvaluator.CallLinkage.cells.get(3);
    if (linkage == null)
    {
      try
      {
        linkage = IntArrayEvaluator.CallLinkage.keep(3, IntArrayEvaluator.CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", arrayConstructorType(), arrayConstructorHandle(), Integer.valueOf(0)), null);
      }
      catch (LinkageError error)
      {
        linkage = IntArrayEvaluator.CallLinkage.keep(3, null, error);
      }
    }
    try
    {
      ((CallSite)linkage.get()).getTarget().invokeExact(evaluator, reuseArray);
    }
    catch (Throwable thrown)
    {
      throw IntArrayEvaluator.CallLinkage.pass(thrown);
    }
  }

  private static MethodType arrayConstructorType()
  {
    Class[] parameters = new Class[2];
    parameters[0] = IntArrayEvaluator.class;
    parameters[1] = int[].class;
    return MethodType.methodType(Void.TYPE, parameters);
  }

  /**
   * Cell 4: the (int[])void type selects the one-argument private overload.
   */
  private static MethodHandle arrayConstructorHandle()
  {
    IntArrayEvaluator.CallLinkage linkage = (IntArrayEvaluator.CallLinkage)IntArrayEvaluator.CallLinkage.cells.get(4);
    if (linkage == null)
    {
      try
      {
        linkage = IntArrayEvaluator.CallLinkage.keep(4, MethodHandles.lookup().findSpecial(IntArrayEvaluator.class, "$$robo$$android_animation_IntArrayEvaluator$__constructor__", arrayConstructorImplType(), IntArrayEvaluator.class), null);
      }
      catch (ReflectiveOperationException exception)
      {
        linkage = IntArrayEvaluator.CallLinkage.keep(4, null, IntArrayEvaluator.CallLinkage.failure(exception));
      }
      catch (LinkageError error)
      {
        linkage = IntArrayEvaluator.CallLinkage.keep(4, null, error);
      }
    }
    return (MethodHandle)linkage.get();
  }

  private static MethodType arrayConstructorImplType()
  {
    Class[] parameters = new Class[1];
    parameters[0] = int[].class;
    return MethodType.methodType(Void.TYPE, parameters);
  }

  /**
   * Cell 5: links evaluate with the handle from cell 6. The int[] cast gives the invokeExact call
   * the type (IntArrayEvaluator, float, int[], int[])int[], equal to evaluateSiteType, which
   * site() has already matched against the target.
   */
  private static int[] linkEvaluate(IntArrayEvaluator evaluator, float fraction, int[] startValue, int[] endValue)
  {
    IntArrayEvaluator.CallLinkage linkage = (IntArrayEvaluator.CallLinkage)IntArrayEvaluator.CallLinkage.cells.get(5);
    if (linkage == null)
    {
      try
      {
        linkage = IntArrayEvaluator.CallLinkage.keep(5, IntArrayEvaluator.CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "evaluate", evaluateSiteType(), evaluateHandle(), Integer.valueOf(0)), null);
      }
      catch (LinkageError error)
      {
        linkage = IntArrayEvaluator.CallLinkage.keep(5, null, error);
      }
    }
    try
    {
      int[] result = (int[])((CallSite)linkage.get()).getTarget().invokeExact(evaluator, fraction, startValue, endValue);
      return result;
    }
    catch (Throwable thrown)
    {
      throw IntArrayEvaluator.CallLinkage.pass(thrown);
    }
  }

  private static MethodType evaluateSiteType()
  {
    Class[] parameters = new Class[4];
    parameters[0] = IntArrayEvaluator.class;
    parameters[1] = Float.TYPE;
    parameters[2] = int[].class;
    parameters[3] = int[].class;
    return MethodType.methodType(int[].class, parameters);
  }

  private static MethodHandle evaluateHandle()
  {
    IntArrayEvaluator.CallLinkage linkage = (IntArrayEvaluator.CallLinkage)IntArrayEvaluator.CallLinkage.cells.get(6);
    if (linkage == null)
    {
      try
      {
        linkage = IntArrayEvaluator.CallLinkage.keep(6, MethodHandles.lookup().findSpecial(IntArrayEvaluator.class, "$$robo$$android_animation_IntArrayEvaluator$evaluate", evaluateImplType(), IntArrayEvaluator.class), null);
      }
      catch (ReflectiveOperationException exception)
      {
        linkage = IntArrayEvaluator.CallLinkage.keep(6, null, IntArrayEvaluator.CallLinkage.failure(exception));
      }
      catch (LinkageError error)
      {
        linkage = IntArrayEvaluator.CallLinkage.keep(6, null, error);
      }
    }
    return (MethodHandle)linkage.get();
  }

  private static MethodType evaluateImplType()
  {
    Class[] parameters = new Class[3];
    parameters[0] = Float.TYPE;
    parameters[1] = int[].class;
    parameters[2] = int[].class;
    return MethodType.methodType(int[].class, parameters);
  }

  /**
   * Cell 7: the init site is built from the bootstrapInit handle in cell 8 with only lookup, name
   * and type (IntArrayEvaluator)Object; the object its target returns becomes __robo_data__.
   */
  private static Object linkInit(IntArrayEvaluator evaluator)
  {
    IntArrayEvaluator.CallLinkage linkage = (IntArrayEvaluator.CallLinkage)IntArrayEvaluator.CallLinkage.cells.get(7);
    if (linkage == null)
    {
      try
      {
        linkage = IntArrayEvaluator.CallLinkage.keep(7, IntArrayEvaluator.CallLinkage.site(bootstrapInitHandle(), MethodHandles.lookup(), "initializing", initSiteType()), null);
      }
      catch (LinkageError error)
      {
        linkage = IntArrayEvaluator.CallLinkage.keep(7, null, error);
      }
    }
    try
    {
      Object result = (Object)((CallSite)linkage.get()).getTarget().invokeExact(evaluator);
      return result;
    }
    catch (Throwable thrown)
    {
      throw IntArrayEvaluator.CallLinkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapInitHandle()
  {
    IntArrayEvaluator.CallLinkage linkage = (IntArrayEvaluator.CallLinkage)IntArrayEvaluator.CallLinkage.cells.get(8);
    if (linkage == null)
    {
      try
      {
        linkage = IntArrayEvaluator.CallLinkage.keep(8, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", bootstrapInitType()), null);
      }
      catch (ReflectiveOperationException exception)
      {
        linkage = IntArrayEvaluator.CallLinkage.keep(8, null, IntArrayEvaluator.CallLinkage.failure(exception));
      }
      catch (LinkageError error)
      {
        linkage = IntArrayEvaluator.CallLinkage.keep(8, null, error);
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
    parameters[0] = IntArrayEvaluator.class;
    return MethodType.methodType(Object.class, parameters);
  }

  // Caches each linked call site or handle, or the error from linking it, in a numbered cell.
  private static final class CallLinkage
  {
    /**
     * Empty until first use; keep() fills each slot at most once.
     */
    static final AtomicReferenceArray<IntArrayEvaluator.CallLinkage> cells = new AtomicReferenceArray<>(9);
    final Object value;
    final LinkageError error;

    CallLinkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet fills only an empty cell and the re-read returns what is stored, so threads
     * racing to link all get the same entry and a losing thread's result is dropped.
     */
    static IntArrayEvaluator.CallLinkage keep(int cell, Object value, LinkageError error)
    {
      cells.compareAndSet(cell, null, new IntArrayEvaluator.CallLinkage(value, error));
      return (IntArrayEvaluator.CallLinkage)cells.get(cell);
    }

    /**
     * A cached error is thrown on every call, so a failed link is never retried.
     */
    Object get()
    {
      if (this.error != null)
        throw this.error;
      return this.value;
    }

    /**
     * arguments[2] must be the expected MethodType. A result that is not a CallSite, or whose
     * target type differs, is rejected. Errors pass through as is, and every other throwable,
     * these two rejections included, is wrapped in BootstrapMethodError, a LinkageError that the
     * link methods catch and cache.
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
     * Returns a LinkageError cause unchanged; otherwise picks the Error matching the reflective
     * exception, defaulting to IncompatibleClassChangeError.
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
      // T erases to Throwable, so the cast does nothing at run time and the throwable leaves
      // unchanged; callers write throw pass(...) only so the compiler sees that branch end.
      throw (T)thrown;
    }
  }
}
