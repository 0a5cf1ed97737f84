/*
 * Supplies the y coordinate of the PointF that a PathKeyframes yields at a fraction, as a float
 * keyframe source. getFloatValue and the keyframes constructor reach their private $$robo$$ bodies
 * only through CallSites made by InvokeDynamicSupport's bootstrap methods. Sites and method
 * handles are linked on first use into seven static Linkage cells shared by all instances of this
 * class. Only the first stored result per cell is kept, and a stored linking error is thrown again
 * on every use. Both constructors run $$robo$init, which sets __robo_data__ at most once per
 * instance.
 */
package android.animation;

import android.graphics.PointF;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public  class PathKeyframes$2 extends PathKeyframes.FloatKeyframesBase implements ShadowedObject
{
  /**
   * Null until $$robo$init stores the init site's result, which $$robo$getData then returns.
   * Because it is transient, Java serialization leaves it out.
   */
  public transient Object __robo_data__;

  private void $$robo$$android_animation_PathKeyframes_2$__constructor__(PathKeyframes keyframes) {
  }
  
  private final float $$robo$$android_animation_PathKeyframes_2$getFloatValue(float fraction) {
    // Reads the keyframes' value at this fraction as a PointF and returns y, so a point (3, 7)
    // gives 7. A non-PointF value fails the cast with ClassCastException, and null throws
    // NullPointerException.
    return ((PointF)this.keyframes.getValue(fraction)).y;
  }
  
 PathKeyframes keyframes;
  /**
   * Does not touch keyframes itself. It hands the call to the site in cell 3, whose bootstrap was
   * given the private y-reading method as its handle.
   */
  @Override
  public float getFloatValue(float fraction)
  {
    return callGetFloatValue(this, fraction);
  }
  
  private static void callConstructor(PathKeyframes$2 target, PathKeyframes keyframes)
  {
    // An empty cell 0 means the constructor site has not been linked. Concurrent first callers may
    // each build one, but keep hands all of them the single stored Linkage.
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try
      {
        linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0), null);
      }
      catch (LinkageError error)
      {
        // Keeping the error means every later construction fails the same way through get()
        // instead of linking again.
        linkage = Linkage.keep(0, null, error);
      }
    }
    // The arguments' declared types must equal the site's (PathKeyframes$2, PathKeyframes)void for
    // invokeExact to accept the call, and no result is taken.
    try
    {
      ((CallSite)linkage.get()).getTarget().invokeExact(target, keyframes);
    }
    catch (Throwable thrown)
    {
      // Passes the throwable on as it is, checked or not.
      throw Linkage.rethrow(thrown);
    }
  }
  
  private static MethodHandle bootstrapHandle()
  {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try
      {
        // The type from bootstrapType has five parameters, matching the lookup, name, type, handle
        // and 0 that the site calls pass.
        linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
      }
      catch (ReflectiveOperationException exception)
      {
        linkage = Linkage.keep(1, null, Linkage.toLinkageError(exception));
      }
      catch (LinkageError error)
      {
        linkage = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle)linkage.get();
  }
  
  private static MethodType bootstrapType()
  {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE });
  }
  
  private static MethodType constructorType()
  {
    return MethodType.methodType(Void.TYPE, new Class[] { PathKeyframes$2.class, PathKeyframes.class });
  }
  
  private static MethodHandle constructorHandle()
  {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try
      {
        // With this class as special caller, the handle skips virtual dispatch and gains a leading
        // receiver. (PathKeyframes)void turns into (PathKeyframes$2, PathKeyframes)void, which is
        // the type constructorType declares.
        linkage = Linkage.keep(2, MethodHandles.lookup().findSpecial(PathKeyframes$2.class, "$$robo$$android_animation_PathKeyframes_2$__constructor__", constructorImplType(), PathKeyframes$2.class), null);
      }
      catch (ReflectiveOperationException exception)
      {
        linkage = Linkage.keep(2, null, Linkage.toLinkageError(exception));
      }
      catch (LinkageError error)
      {
        linkage = Linkage.keep(2, null, error);
      }
    }
    return (MethodHandle)linkage.get();
  }
  
  private static MethodType constructorImplType()
  {
    return MethodType.methodType(Void.TYPE, new Class[] { PathKeyframes.class });
  }
  
  private static float callGetFloatValue(PathKeyframes$2 target, float fraction)
  {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try
      {
        linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "getFloatValue", getFloatValueType(), getFloatValueHandle(), 0), null);
      }
      catch (LinkageError error)
      {
        linkage = Linkage.keep(3, null, error);
      }
    }
    try
    {
      // Without the (float) cast the call's type would not be (PathKeyframes$2, float)float, and
      // invokeExact would refuse it.
      return (float)((CallSite)linkage.get()).getTarget().invokeExact(target, fraction);
    }
    catch (Throwable thrown)
    {
      throw Linkage.rethrow(thrown);
    }
  }
  
  private static MethodType getFloatValueType()
  {
    return MethodType.methodType(Float.TYPE, new Class[] { PathKeyframes$2.class, Float.TYPE });
  }
  
  private static MethodHandle getFloatValueHandle()
  {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try
      {
        linkage = Linkage.keep(4, MethodHandles.lookup().findSpecial(PathKeyframes$2.class, "$$robo$$android_animation_PathKeyframes_2$getFloatValue", floatValueImplType(), PathKeyframes$2.class), null);
      }
      catch (ReflectiveOperationException exception)
      {
        linkage = Linkage.keep(4, null, Linkage.toLinkageError(exception));
      }
      catch (LinkageError error)
      {
        linkage = Linkage.keep(4, null, error);
      }
    }
    return (MethodHandle)linkage.get();
  }
  
  private static MethodType floatValueImplType()
  {
    return MethodType.methodType(Float.TYPE, new Class[] { Float.TYPE });
  }
  
  private static Object callInit(PathKeyframes$2 target)
  {
    Linkage linkage = Linkage.cells.get(5);
    if (linkage == null) {
      try
      {
        // The init site comes from bootstrapInit, called with just lookup, name and type, which is
        // why initBootstrapType lists three parameters.
        linkage = Linkage.keep(5, Linkage.site(initHandle(), MethodHandles.lookup(), "initializing", initType()), null);
      }
      catch (LinkageError error)
      {
        linkage = Linkage.keep(5, null, error);
      }
    }
    try
    {
      return (Object)((CallSite)linkage.get()).getTarget().invokeExact(target);
    }
    catch (Throwable thrown)
    {
      throw Linkage.rethrow(thrown);
    }
  }
  
  private static MethodHandle initHandle()
  {
    Linkage linkage = Linkage.cells.get(6);
    if (linkage == null) {
      try
      {
        linkage = Linkage.keep(6, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
      }
      catch (ReflectiveOperationException exception)
      {
        linkage = Linkage.keep(6, null, Linkage.toLinkageError(exception));
      }
      catch (LinkageError error)
      {
        linkage = Linkage.keep(6, null, error);
      }
    }
    return (MethodHandle)linkage.get();
  }
  
  private static MethodType initBootstrapType()
  {
    return MethodType.methodType(CallSite.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
  }
  
  private static MethodType initType()
  {
    return MethodType.methodType(Object.class, new Class[] { PathKeyframes$2.class });
  }
  
  // Lazily linked call sites and method handles, one slot each; a linking failure is kept and rethrown on every use.
  private static final class Linkage
  {
    /**
     * Seven slots: 0 and 3 are the constructor and getFloatValue sites, 2 and 4 their body
     * handles, 1 and 6 the two bootstrap handles, and 5 the init site.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
    final Object value;
    final LinkageError error;
    
    Linkage(Object value, LinkageError error)
    {
      this.value = value;
      this.error = error;
    }
    
    static Linkage keep(int cell, Object value, LinkageError error)
    {
      // compareAndSet only writes into an empty slot, so the first Linkage stays and the value
      // read back is always that stored one.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }
    
    Object get()
    {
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
        // The third argument is the MethodType requested after lookup and name. A target whose
        // type differs, such as (PathKeyframes$2)float against (PathKeyframes$2, float)float,
        // throws here and is wrapped below as BootstrapMethodError.
        if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      }
      catch (Error error)
      {
        // Errors, including every LinkageError, go out unchanged. Any other throwable is wrapped
        // as BootstrapMethodError, so callers only ever see LinkageErrors to store.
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
        if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        Object made = bootstrap.invokeWithArguments(arguments);
        return MethodHandles.identity((Class<?>)arguments[2]).invoke(made);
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
    
    static LinkageError toLinkageError(ReflectiveOperationException exception)
    {
      // A LinkageError cause is returned directly.
      if ((exception.getCause() instanceof LinkageError)) {
        return (LinkageError)exception.getCause();
      }
      // Starts as IncompatibleClassChangeError. The following tests match disjoint types, so at
      // most one overrides it. For example, an IllegalAccessException without a cause becomes an
      // IllegalAccessError caused by that exception.
      LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
      if ((exception instanceof IllegalAccessException)) {
        error = new IllegalAccessError(exception.getMessage());
      }
      if ((exception instanceof NoSuchMethodException)) {
        error = new NoSuchMethodError(exception.getMessage());
      }
      if ((exception instanceof NoSuchFieldException)) {
        error = new NoSuchFieldError(exception.getMessage());
      }
      error.initCause(exception.getCause() == null ? exception : exception.getCause());
      return error;
    }
    
    // Rethrows any throwable unchecked.
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException rethrow(Throwable thrown)
      throws T
    {
      // Callers infer T as RuntimeException, so checked exceptions leave without being declared.
      // The return type lets callers write throw, so each path visibly ends.
      throw (T) thrown;
    }
  }
  
  @Override
  protected void $$robo$init()
  {
    // Skips init when data already exists, so repeated calls keep the first result.
    if (this.__robo_data__ == null) {
      this.__robo_data__ = callInit(this);
    }
  }
  
  @Override
  public Object $$robo$getData()
  {
    return this.__robo_data__;
  }

  public PathKeyframes$2 (){
$$robo$init();
    }

  private void __constructor__(PathKeyframes keyframes)
  {
$$robo$$android_animation_PathKeyframes_2$__constructor__(keyframes);
  }
  
  PathKeyframes$2(PathKeyframes keyframes) {
    super(null);
    // Set before init and the constructor site, so it is in place when they run.
    this.keyframes = keyframes;
$$robo$init();
// Called after init via cell 0. The handle supplied to the bootstrap is the empty private
// constructor body.
callConstructor(this,keyframes);
      }
  
}
