/*
 * Wraps FisheyeFilter as a single-filter effect with an "image" input and output and runs
 * per-object setup through method-handle call sites. Both constructors store the result of a call
 * site from InvokeDynamicSupport.bootstrapInit in __robo_data__. The two-argument constructor then
 * invokes a call site from InvokeDynamicSupport.bootstrap, seeded with a handle to the empty
 * private body. Linkage keeps five static slots, each filled once per class and then shared by
 * every instance, whether resolution succeeded or failed.
 */
package android.media.effect.effects;

import android.filterpacks.imageproc.FisheyeFilter;
import android.media.effect.EffectContext;
import android.media.effect.SingleFilterEffect;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class FisheyeEffect extends SingleFilterEffect implements ShadowedObject {

  /**
   * Transient, so serialization skips it; it holds the value from initializeData and is returned
   * by $$robo$getData.
   */
  public transient Object __robo_data__;

  /**
   * Empty body; the handle in slot 2 points here and is handed to the bootstrap as the default
   * target.
   */
  private void $$robo$$android_media_effect_effects_FisheyeEffect$__constructor__(
      EffectContext context, String name) {

  }

  private void __constructor__(
      EffectContext context, String name) {

    $$robo$$android_media_effect_effects_FisheyeEffect$__constructor__(context, name);
  }

  public FisheyeEffect(EffectContext context, String name) {
    // Order matters: super(...) first, then data, then the routed body through invokeConstructor.
    super(context, name, FisheyeFilter.class, "image", "image");
    $$robo$init();
    invokeConstructor(this, context, name);
  }

  /**
   * Fills only the data slot and never reaches the constructor call site.
   */
  public FisheyeEffect() {
    $$robo$init();
  }

  @Override
  protected void $$robo$init() {
    // The null check keeps the first value if this is called again.
    if (__robo_data__ == null) {

      __robo_data__ = initializeData(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Resolves slot 0 once, then invokes its target. When two threads race, keep returns the first
   * stored result, so both use one call site. A cached LinkageError is rethrown on every later
   * call.
   */
  private static void invokeConstructor(
      FisheyeEffect realObject, EffectContext context, String name) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
    try {
      // The five bootstrap arguments follow bootstrapType: lookup, name, type, default target
      // handle and the int 0.
      linked = Linkage.keep(0,
          Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0),
          null);
    } catch (LinkageError e) {
      linked = Linkage.keep(0, null, e);
    }
    }
    // invokeExact requires (FisheyeEffect, EffectContext, String)void to match the target exactly;
    // pass rethrows any throwable unwrapped.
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
    Class<?>[] parameters = {FisheyeEffect.class, EffectContext.class, String.class};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  /**
   * Binds the private body through findSpecial, so no virtual dispatch occurs. The receiver
   * becomes the first parameter, giving the same type as constructorType.
   */
  private static java.lang.invoke.MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
    try {
      linked = Linkage.keep(2,
      MethodHandles.lookup().findSpecial(FisheyeEffect.class, "$$robo$$android_media_effect_effects_FisheyeEffect$__constructor__", constructorImplType(), FisheyeEffect.class), null);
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
   * Resolves slot 3 the same way; the call site takes the object and returns the value stored in
   * __robo_data__.
   */
  private static Object initializeData(FisheyeEffect realObject) {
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

  /**
   * Slot 4 caches the bootstrapInit handle; a failed lookup is turned into a LinkageError by
   * failure and cached.
   */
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
    Class<?>[] parameters = {FisheyeEffect.class};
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
    
    /**
     * The slot is written only while it is null, so later results are discarded and the value read
     * back is always the first one stored.
     */
    static Linkage keep(int index, Object value, LinkageError error) {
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
     * Compares the target type with specifier[2], the requested MethodType. A wrong result class
     * or type is wrapped in BootstrapMethodError; Errors are rethrown as they are.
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
     * Later checks override earlier ones, so each reflective exception maps to its matching error,
     * for example IllegalAccessException to IllegalAccessError. Anything else becomes
     * IncompatibleClassChangeError.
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
     * Casting to the type variable lets a checked throwable leave without wrapping.
     */
    static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
      throw (T) e;
    }
  }
}
