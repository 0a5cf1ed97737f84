/*
 * Sets up FlipFilter as a single-filter effect whose input and output are both named "image", then
 * completes construction through cached method-handle call sites. Each constructor first obtains
 * __robo_data__ from a call site bootstrapped by InvokeDynamicSupport.bootstrapInit. The
 * two-argument constructor then runs its body through a call site from
 * InvokeDynamicSupport.bootstrap, whose default target is the empty private method. All call sites
 * and handles sit in Linkage's five static slots, resolved on first use and shared across
 * instances.
 */
package android.media.effect.effects;

import android.filterpacks.imageproc.FlipFilter;
import android.media.effect.EffectContext;
import android.media.effect.SingleFilterEffect;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

public class FlipEffect extends SingleFilterEffect implements ShadowedObject {

  /**
   * Transient, so not serialized; it is written at most once by $$robo$init and exposed by
   * $$robo$getData.
   */
  public transient Object __robo_data__;

  /**
   * Empty body reached through the slot 2 handle, which is given to the bootstrap as the default
   * target.
   */
  private void $$robo$$android_media_effect_effects_FlipEffect$__constructor__(
      EffectContext context, String name) {

  }

  private void __constructor__(
      EffectContext context, String name) {

    $$robo$$android_media_effect_effects_FlipEffect$__constructor__(context, name);
  }

  public FlipEffect(EffectContext context, String name) {
    // The routed body runs only after super(...) and after __robo_data__ has been set.
    super(context, name, FlipFilter.class, "image", "image");
    $$robo$init();
    invokeConstructor(this, context, name);
  }

  /**
   * Only initializes data; the constructor call site is not used.
   */
  public FlipEffect() {
    $$robo$init();
  }

  @Override
  protected void $$robo$init() {
    // Calling this again keeps the existing value.
    if (__robo_data__ == null) {

      __robo_data__ = initializeData(this);
    }
  }

  @Override
  public Object $$robo$getData() {
    return __robo_data__;
  }

  /**
   * Looks up slot 0 and resolves it on first use. A concurrent resolver may lose the
   * compareAndSet, and keep then returns the stored winner. Resolution errors are cached and
   * rethrown by get().
   */
  private static void invokeConstructor(
      FlipEffect realObject, EffectContext context, String name) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
    try {
      // Arguments match bootstrapType in order; the trailing 0 fills its int parameter.
      linked = Linkage.keep(0,
          Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(), 0),
          null);
    } catch (LinkageError e) {
      linked = Linkage.keep(0, null, e);
    }
    }
    // The exact static signature (FlipEffect, EffectContext, String)void must match the target, as
    // checked in site.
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
    Class<?>[] parameters = {FlipEffect.class, EffectContext.class, String.class};
    return MethodType.methodType(Void.TYPE, parameters);
  }

  /**
   * findSpecial with FlipEffect as caller reaches the private body directly; the receiver is
   * prepended, so the type equals constructorType.
   */
  private static java.lang.invoke.MethodHandle constructorHandle() {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
    try {
      linked = Linkage.keep(2,
      MethodHandles.lookup().findSpecial(FlipEffect.class, "$$robo$$android_media_effect_effects_FlipEffect$__constructor__", constructorImplType(), FlipEffect.class), null);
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
   * Slot 3 call site of type (FlipEffect)Object; its result is stored in __robo_data__.
   */
  private static Object initializeData(FlipEffect realObject) {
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
   * Caches the bootstrapInit handle in slot 4, converting lookup failures into cached
   * LinkageErrors.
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
    Class<?>[] parameters = {FlipEffect.class};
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
     * The first Linkage stored in a slot is permanent, and every caller gets that one back.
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
     * A non-CallSite result, or a target whose type is not specifier[2], ends in
     * BootstrapMethodError; Errors pass through unchanged.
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
     * For example, a NoSuchFieldException becomes a NoSuchFieldError, with its cause, or itself
     * when it has none, as the cause.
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
     * Rethrows e as it is; the return type exists only so callers can write throw.
     */
    static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
      throw (T) e;
    }
  }
}
