/*
 * Builds an image effect that runs a single StraightenFilter between "image" input and output
 * ports, with setup routed through Robolectric's invokedynamic support. Both constructors set a
 * per-instance data field once, through a call site from InvokeDynamicSupport.bootstrapInit. The
 * two-argument constructor also passes its context and name through a call site that
 * InvokeDynamicSupport.bootstrap builds around a private hook. The nested Linkage class resolves
 * each handle or call site lazily into a shared static array and keeps the error when resolution
 * fails.
 */
package android.media.effect.effects;

import android.filterpacks.imageproc.StraightenFilter;
import android.media.effect.EffectContext;
import android.media.effect.SingleFilterEffect;

import org.robolectric.internal.bytecode.ShadowedObject;

public class StraightenEffect extends SingleFilterEffect implements ShadowedObject {

    
    /**
     * Only forwards to the prefixed method; the constructor call site is built around the prefixed
     * method, not this one.
     */
    private void __constructor__(EffectContext context, String name) {
        $$robo$$android_media_effect_effects_StraightenEffect$__constructor__(context, name);
    }

    private void $$robo$$android_media_effect_effects_StraightenEffect$__constructor__(EffectContext context, String name) {
    }

  /**
   * Stays null until $$robo$init stores the init call site's result; transient keeps it out of
   * Java serialization.
   */
  public transient Object __robo_data__;

  /**
   * Both constructors call this, and the null check stops the init call site from running a second
   * time on the same object.
   */
  protected void $$robo$init() {
    if (__robo_data__ == null) {
      __robo_data__ = linkInit(this);
    }
  }

  public Object $$robo$getData() {
    return __robo_data__;
  }


  /**
   * super wires StraightenFilter to image in and out. The data field is set before linkConstructor
   * passes this object to the constructor call site.
   */
  public StraightenEffect(EffectContext context, String name) {
    super(context, name, StraightenFilter.class, "image", "image");
    $$robo$init();
 linkConstructor(this, context, name);

  }


  // Lazily resolved call sites and method handles, kept per slot once linked or failed.
  private static final class Linkage {
    /**
     * Shared by every instance, with five slots, each written at most once: 0 and 3 hold call
     * sites, while 1, 2 and 4 hold method handles.
     */
    private static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage>
        cells = new java.util.concurrent.atomic.AtomicReferenceArray<Linkage>(5);
    private final Object value;
    private final LinkageError error;

    private Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Losing threads drop their own result and return the winner's, so every caller of a slot sees
     * one Linkage.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * A cached error is thrown again on every call, so a broken link fails the same way each time.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Expects args[2] to be the call's MethodType. The result must be a CallSite whose target type
     * equals it, else a ClassCastException or WrongMethodTypeException is thrown. Those, like any
     * non-Error Throwable, leave wrapped in BootstrapMethodError.
     */
    static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
      try {
        Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof java.lang.invoke.CallSite)) {
          throw new ClassCastException();
        }
        if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2])) {
          throw new java.lang.invoke.WrongMethodTypeException();
        }
        return site;
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * Rejects a bootstrap that has fewer than two parameters or does not take a Lookup first. It
     * then casts the result to the class in args[2] through an identity handle.
     */
    static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return java.lang.invoke.MethodHandles.identity((Class<?>) args[2])
            .invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable e) {
        throw new BootstrapMethodError(e);
      }
    }

    /**
     * Maps a reflective failure to a LinkageError. For example, a NoSuchMethodException with no
     * cause becomes a NoSuchMethodError caused by that exception. A cause that is already a
     * LinkageError is returned unchanged.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        error = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(e.getMessage());
      }
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    /**
     * The generic cast is unchecked, so checked throwables from invokeExact escape unwrapped.
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }

  /**
   * Slot 0 is built from the Lookup, the name __constructor__, constructorType, the hook handle
   * and the int 0, the same order as bootstrapType. invokeExact then needs (StraightenEffect,
   * EffectContext, String)void exactly.
   */
  private static void linkConstructor(StraightenEffect self, EffectContext context, String name) {
    Linkage linkage = Linkage.cells.get(0);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(),
            java.lang.invoke.MethodHandles.lookup(), "__constructor__", constructorType(), constructorHandle(),
            0), null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(0, null, e);
      }
    }
    try {
      ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(self, context, name);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  /**
   * A failed lookup is turned into a LinkageError by failure and stored, so get throws it now and
   * on every later call.
   */
  private static java.lang.invoke.MethodHandle bootstrapHandle() {
    Linkage linkage = Linkage.cells.get(1);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(1, java.lang.invoke.MethodHandles.lookup()
            .findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class, "bootstrap",
                bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(1, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(1, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) linkage.get();
  }

  private static java.lang.invoke.MethodType bootstrapType() {
    Class<?>[] parameters = new Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, String.class,
        java.lang.invoke.MethodType.class, java.lang.invoke.MethodHandle.class, int.class};
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
  }

  /**
   * Puts the receiver first because the call site is invoked with self; specialType leaves it out.
   */
  private static java.lang.invoke.MethodType constructorType() {
    Class<?>[] parameters = new Class<?>[] {StraightenEffect.class, EffectContext.class, String.class};
    return java.lang.invoke.MethodType.methodType(void.class, parameters);
  }

  /**
   * findSpecial adds StraightenEffect as the first parameter and calls the private method without
   * virtual dispatch.
   */
  private static java.lang.invoke.MethodHandle constructorHandle() {
    Linkage linkage = Linkage.cells.get(2);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(2,
            java.lang.invoke.MethodHandles.lookup().findSpecial(StraightenEffect.class,
                "$$robo$$android_media_effect_effects_StraightenEffect$__constructor__", specialType(),
                StraightenEffect.class), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(2, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(2, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) linkage.get();
  }

  private static java.lang.invoke.MethodType specialType() {
    Class<?>[] parameters = new Class<?>[] {EffectContext.class, String.class};
    return java.lang.invoke.MethodType.methodType(void.class, parameters);
  }

  /**
   * Resolves slot 3 with the name initializing and initType, then calls the target with only the
   * object. The (Object) cast is needed for invokeExact to match the Object return type.
   */
  private static Object linkInit(StraightenEffect self) {
    Linkage linkage = Linkage.cells.get(3);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(3, Linkage.site(initHandle(),
            java.lang.invoke.MethodHandles.lookup(), "initializing", initType()), null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(3, null, e);
      }
    }
    try {
      return (Object) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(self);
    } catch (Throwable t) {
      throw Linkage.<RuntimeException>pass(t);
    }
  }

  private static java.lang.invoke.MethodHandle initHandle() {
    Linkage linkage = Linkage.cells.get(4);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(4, java.lang.invoke.MethodHandles.lookup()
            .findStatic(org.robolectric.internal.bytecode.InvokeDynamicSupport.class,
                "bootstrapInit", initBootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(4, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(4, null, e);
      }
    }
    return (java.lang.invoke.MethodHandle) linkage.get();
  }

  private static java.lang.invoke.MethodType initBootstrapType() {
    Class<?>[] parameters = new Class<?>[] {java.lang.invoke.MethodHandles.Lookup.class, String.class,
        java.lang.invoke.MethodType.class};
    return java.lang.invoke.MethodType.methodType(java.lang.invoke.CallSite.class, parameters);
  }

  private static java.lang.invoke.MethodType initType() {
    Class<?>[] parameters = new Class<?>[] {StraightenEffect.class};
    return java.lang.invoke.MethodType.methodType(Object.class, parameters);
  }

  /**
   * Sets only the data field, with no filter class and no constructor call site.
   */
  public StraightenEffect() {
    $$robo$init();
  }
    
}
