/*
 * Builds a single-filter image effect around FillLightFilter with an "image" input and output,
 * then runs per-object setup through method-handle call sites. Each constructor fills
 * __robo_data__ from a call site bootstrapped by InvokeDynamicSupport.bootstrapInit. The
 * two-argument constructor also sends its body through a call site from
 * InvokeDynamicSupport.bootstrap, which is given the empty private method as its default target.
 * The nested Linkage class keeps five static slots (two call sites, two bootstrap handles and the
 * body handle), each resolved once and shared by all instances.
 */
package android.media.effect.effects;

import android.filterpacks.imageproc.FillLightFilter;
import android.media.effect.EffectContext;
import android.media.effect.SingleFilterEffect;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class FillLightEffect extends SingleFilterEffect implements ShadowedObject {

  /**
   * Transient, so Java serialization skips it; it is set at most once by $$robo$init and read back
   * by $$robo$getData.
   */
  public transient Object __robo_data__;

  /**
   * Slot 2 holds a handle to this empty body, which is passed to the bootstrap as the default
   * target of the constructor call site.
   */
  private void $$robo$$android_media_effect_effects_FillLightEffect$__constructor__(
      EffectContext context, String name) {

  }

  private void __constructor__(
      EffectContext context, String name) {

    $$robo$$android_media_effect_effects_FillLightEffect$__constructor__(context, name);
  }

  public FillLightEffect(EffectContext context, String name) {
    // Data is set before the routed body runs, and super(...) has already finished before either
    // step.
    super(context, name, FillLightFilter.class, "image", "image");
    $$robo$init();
    invokeConstructor(this, context, name);
  }

  /**
   * Skips invokeConstructor, so only the data slot is filled; SingleFilterEffect's no-argument
   * constructor runs implicitly first.
   */
  public FillLightEffect() {
    $$robo$init();
  }

  @Override
  protected void $$robo$init() {
    // Repeated calls keep the first value instead of fetching new data.
    if (__robo_data__ == null) {

      __robo_data__ = initializeData(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Resolves slot 0 on first use, then calls its target with the receiver and both arguments. A
   * LinkageError raised while resolving is cached as well, so later calls rethrow that same error
   * instead of retrying.
   */
  private static void invokeConstructor(
      FillLightEffect realObject, EffectContext context, String name) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
    try {
      // Bootstrap arguments are lookup, name, call-site type, default target and the int 0,
      // matching the five parameters of bootstrapType.
      linked = Linkage.keep(0,
          Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0),
          null);
    } catch (LinkageError e) {
      linked = Linkage.keep(0, null, e);
    }
    }
    // invokeExact needs the static types (FillLightEffect, EffectContext, String)void to equal the
    // target type exactly, which the type check in site ensures.
    try {
      ((CallSite) linked.get()).getTarget().invokeExact(realObject, context, name);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
    try {
      linked = Linkage.keep(1, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrap", bootstrapType()), null);
    } catch (ReflectiveOperationException e) {
      linked = Linkage.keep(1, null, Linkage.failure(e));
    } catch (LinkageError e) {
      linked = Linkage.keep(1, null, e);
    }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class, MethodHandle.class, Integer.TYPE};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static java.lang.invoke.MethodType constructorType() {
    Class<?>[] parameters = {FillLightEffect.class, EffectContext.class, String.class};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  /**
   * findSpecial with this class as caller binds the private method without virtual dispatch. The
   * handle takes the receiver first, so its type equals constructorType even though
   * constructorImplType lists only the two declared parameters.
   */
  private static java.lang.invoke.MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
    try {
      linked = Linkage.keep(2,
      MethodHandles.lookup().findSpecial(FillLightEffect.class, "$$robo$$android_media_effect_effects_FillLightEffect$__constructor__", constructorImplType(), FillLightEffect.class), null);
    } catch (ReflectiveOperationException e) {
      linked = Linkage.keep(2, null, Linkage.failure(e));
    } catch (LinkageError e) {
      linked = Linkage.keep(2, null, e);
    }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType constructorImplType() {
    Class<?>[] parameters = {EffectContext.class, String.class};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  /**
   * Same pattern on slot 3 with call-site type (FillLightEffect)Object; the target's return value
   * becomes __robo_data__.
   */
  private static Object initializeData(FillLightEffect realObject) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
    try {
      linked = Linkage.keep(3,
          Linkage.site(initBootstrapHandle(), MethodHandles.lookup(), "initializing", initType()),
          null);
    } catch (LinkageError e) {
      linked = Linkage.keep(3, null, e);
    }
    }
    try {
      return (Object) ((CallSite) linked.get()).getTarget().invokeExact(realObject);
    } catch (Throwable throwable) {
      throw Linkage.pass(throwable);
    }
  }

  private static java.lang.invoke.MethodHandle initBootstrapHandle() {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
    try {
      linked = Linkage.keep(4, MethodHandles.lookup().findStatic(InvokeDynamicSupport.class, "bootstrapInit", initBootstrapType()), null);
    } catch (ReflectiveOperationException e) {
      linked = Linkage.keep(4, null, Linkage.failure(e));
    } catch (LinkageError e) {
      linked = Linkage.keep(4, null, e);
    }
    }
    return (java.lang.invoke.MethodHandle) linked.get();
  }

  private static java.lang.invoke.MethodType initBootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(CallSite.class, parameters);
  }

  private static java.lang.invoke.MethodType initType() {
    Class<?>[] parameters = {FillLightEffect.class};
    return MethodType.methodType(Object.class, parameters);
  }

  // Caches each resolved call site or handle, or the error raised while resolving it.
  private static final class Linkage {
    static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(5);
    final Object value;
    final LinkageError error;
    
    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }
    
    static Linkage keep(int index, Object value, LinkageError error) {
      // compareAndSet succeeds only while the slot is null, so the first stored Linkage wins and a
      // racing thread reads back that winner.
      cells.compareAndSet(index, null, new Linkage(value, error));
      return cells.get(index);
    }
    
    Object get() {
      if (this.error != null) {
        throw this.error;
      }
      return this.value;
    }
    
    /**
     * specifier[2] is the requested MethodType. A non-CallSite result or a mismatched target type
     * is wrapped in BootstrapMethodError, while Errors pass through unchanged.
     */
    static Object site(java.lang.invoke.MethodHandle bootstrap, Object... specifier) {
      try {
        Object result = bootstrap.invokeWithArguments(specifier);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        if (!((CallSite) result).getTarget().type().equals(specifier[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }
    
    static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... specifier) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) specifier[2]).invoke(bootstrap.invokeWithArguments(specifier));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }
    
    /**
     * For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError with the same
     * message and the exception as cause. A LinkageError cause is returned as it is.
     */
    static LinkageError failure(ReflectiveOperationException exception) {
      if (exception.getCause() instanceof LinkageError) {
        return (LinkageError) exception.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
      if (exception instanceof IllegalAccessException) {
        error = new IllegalAccessError(exception.getMessage());
      }
      if (exception instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(exception.getMessage());
      }
      if (exception instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(exception.getMessage());
      }
      error.initCause(exception.getCause() == null ? exception : exception.getCause());
      return error;
    }
    
    /**
     * The unchecked cast lets checked throwables escape unwrapped; the return type only lets
     * callers write throw pass(e).
     */
    static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
      throw (T) e;
    }
  }
}
