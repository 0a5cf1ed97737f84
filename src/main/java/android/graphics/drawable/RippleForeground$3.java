/*
 * Exposes a RippleForeground's tween position as an animatable float property. Setting a value
 * writes it to both mTweenX and mTweenY and requests a redraw; reading returns mTweenX. The public
 * setValue, get and name-taking constructor do not run their bodies inline. Each goes through a
 * lazily linked CallSite from Robolectric's InvokeDynamicSupport, whose target reaches the
 * matching private $$robo$$ method. Bootstrap handles, call sites and linkage errors are cached in
 * nine static Linkage cells shared by all instances, and only the first result stored in a cell is
 * kept. Each instance also holds one data object produced by a separate init call site.
 */
package android.graphics.drawable;

import android.util.FloatProperty;

import com.google.errorprone.annotations.DoNotMock;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import org.robolectric.internal.bytecode.InvokeDynamicSupport;
import org.robolectric.internal.bytecode.ShadowedObject;

@DoNotMock("This class is final. Consider either:\n" +
    "1. Using the real class.\n" +
    "2. If it's a pure data class, adding a Robolectric Builder for it.\n" +
    "3. If it cannot function on the JVM, adding or enhancing a Robolectric Shadow for it")
public class RippleForeground$3 extends FloatProperty<RippleForeground> implements ShadowedObject {
  /**
   * Empty body reached through the call site in cell 0. Its handle is resolved in cell 2, so
   * renaming it or changing its parameters breaks constructorHandle's lookup.
   */
  private void $$robo$$android_graphics_drawable_RippleForeground_3$__constructor__(final String name) {
  }

/**
 * Writes one value to both tween fields so X and Y advance together; for example, 0.5 leaves
 * mTweenX and mTweenY both at 0.5. invalidateSelf then asks the drawable to redraw with the new
 * position.
 */
private final void $$robo$$android_graphics_drawable_RippleForeground_3$setValue(final RippleForeground object, final float value) {
        object.mTweenX = value;
        object.mTweenY = value;
        object.invalidateSelf();
    }

/**
 * Reads mTweenX alone and autoboxes it into a Float; mTweenY is not consulted.
 */
private final Float $$robo$$android_graphics_drawable_RippleForeground_3$get(final RippleForeground object) {
        return object.mTweenX;
    }

private void __constructor__(final String name) { $$robo$$android_graphics_drawable_RippleForeground_3$__constructor__(name); }RippleForeground$3(final String name) {
        super(name);
// $$robo$init runs before invokeConstructor, so __robo_data__ is already set when the constructor
// body is reached through its call site.
$$robo$init();invokeConstructor(this, name);
    }

@Override
    public void setValue(final RippleForeground object, final float value) {
// Routes through the call site cached in cell 3, whose target is the private $$robo$$ setValue
// method.
invokeSetValue(this, object, value);}

@Override
    public Float get(final RippleForeground object) {
// Routes through the call site cached in cell 5. Any Throwable from the target reaches the caller
// unwrapped.
return invokeGet(this, object);}

/**
 * Takes no name and sets up only the per-instance data; the cell 0 constructor call site is not
 * used on this path.
 */
public RippleForeground$3() {
$$robo$init();}

        
	protected void $$robo$init() {
		// The null check makes repeated calls harmless: only the first call with an empty field
		// invokes the init call site.
		if(__robo_data__ == null) {
			__robo_data__ = (java.lang.Object) initSite(this);
		}
	}
    
      	/**
      	 * Holds whatever the cell 7 init call site returned for this instance. As a transient
      	 * field it is skipped by Java serialization.
      	 */
      	public transient java.lang.Object __robo_data__;
public java.lang.Object $$robo$getData() {
		return __robo_data__;
	}private static void invokeConstructor(
        RippleForeground$3 instance,
        String name) {    // linkage state
    // Each helper owns one fixed slot of Linkage.cells (0 to 8). The slots are static, so one link
    // serves every instance of this class.
    int cell = 0;

    // link
    Linkage linkage = Linkage.cells.get(cell);
    // Linking happens on first use. Two threads may both link here, but keep's compare-and-set
    // leaves a single winner that both then use.
    if (linkage == null) {
      try {
        linkage = Linkage.keep(
            cell,
            Linkage.site(
                // bootstrap method
                bootstrapHandle(),
                // base arguments
                MethodHandles.lookup(),
                "__constructor__",
                constructorSiteType(),
                constructorHandle(),
                // curried arguments
                    0
                ),
                null);
      } catch (LinkageError e) {
        // Caching the error makes the failure permanent: every later call rethrows this same error
        // without retrying the link.
        linkage = Linkage.keep(cell, null, e);
      }
    }

    // invoke
    try {
      ((CallSite) linkage.get()).getTarget()
          .invokeExact(instance, name);
    } catch (Throwable e) {
      // pass rethrows the Throwable itself, checked or not, so callers see the target's own
      // exception rather than a wrapper.
      throw Linkage.<RuntimeException>pass(e);
    }
  }

  /**
   * Resolves InvokeDynamicSupport.bootstrap once into cell 1 and shares it among the constructor,
   * setValue and get call sites.
   */
  private static MethodHandle bootstrapHandle() {    // linkage state
    int cell = 1;

    // link
    Linkage linkage = Linkage.cells.get(cell);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(cell,
            MethodHandles.lookup().findStatic(
                InvokeDynamicSupport.class,
                "bootstrap",
                bootstrapType()
            ), null);
      } catch (ReflectiveOperationException e) {
        // A reflective lookup failure becomes the matching LinkageError, so it can be cached and
        // rethrown the same way as other link errors.
        linkage = Linkage.keep(cell, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(cell, null, e);
      }
    }

    return (MethodHandle) linkage.get();
  }

  /**
   * Must match the bootstrap method's signature exactly. The trailing int receives the curried 0
   * that each Linkage.site call passes after the handle.
   */
  private static MethodType bootstrapType() {    // bootstrap method parameter types
    final Class<?>[] types = new Class<?>[]{
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class,
        MethodHandle.class,
        int.class,
    };

    return MethodType.methodType(CallSite.class, types);
  }

  /**
   * Receiver first, then the constructor argument. Linkage.site rejects a bootstrap result whose
   * target type differs from this.
   */
  private static MethodType constructorSiteType() {
    // call site parameter types
    final Class<?>[] types = new Class<?>[] {
      RippleForeground$3.class,
      String.class,
    };

    return MethodType.methodType(void.class, types);
  }

  /**
   * findSpecial with this class as the special caller reaches the private method without virtual
   * dispatch. The resulting handle's type starts with RippleForeground$3, so it lines up with
   * constructorSiteType.
   */
  private static MethodHandle constructorHandle() {    // linkage state
    int cell = 2;

    // link
    Linkage linkage = Linkage.cells.get(cell);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(cell,
            MethodHandles.lookup().findSpecial(
                RippleForeground$3.class,
                "$$robo$$android_graphics_drawable_RippleForeground_3$__constructor__",
                constructorHandleType(),
                RippleForeground$3.class
            ), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(cell, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(cell, null, e);
      }
    }

    return (MethodHandle) linkage.get();
  }

  private static MethodType constructorHandleType() {    // method parameter types
    final Class<?>[] types = new Class<?>[]{
        String.class,
    };

    return MethodType.methodType(void.class, types);
  }

  /**
   * invokeExact needs the static argument types to equal setValueSiteType exactly, which is why
   * the value stays a primitive float all the way through.
   */
  private static void invokeSetValue(
        RippleForeground$3 instance,
        RippleForeground object,
        float value) {    // linkage state
    int cell = 3;

    // link
    Linkage linkage = Linkage.cells.get(cell);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(
            cell,
            Linkage.site(
                // bootstrap method
                bootstrapHandle(),
                // base arguments
                MethodHandles.lookup(),
                "setValue",
                setValueSiteType(),
                setValueHandle(),
                // curried arguments
                    0
                ),
                null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(cell, null, e);
      }
    }

    // invoke
    try {
      ((CallSite) linkage.get()).getTarget()
          .invokeExact(instance, object, value);
    } catch (Throwable e) {
      throw Linkage.<RuntimeException>pass(e);
    }
  }

  private static MethodType setValueSiteType() {
    // call site parameter types
    final Class<?>[] types = new Class<?>[] {
      RippleForeground$3.class,
      RippleForeground.class,
      float.class,
    };

    return MethodType.methodType(void.class, types);
  }

  private static MethodHandle setValueHandle() {    // linkage state
    int cell = 4;

    // link
    Linkage linkage = Linkage.cells.get(cell);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(cell,
            MethodHandles.lookup().findSpecial(
                RippleForeground$3.class,
                "$$robo$$android_graphics_drawable_RippleForeground_3$setValue",
                setValueHandleType(),
                RippleForeground$3.class
            ), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(cell, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(cell, null, e);
      }
    }

    return (MethodHandle) linkage.get();
  }

  private static MethodType setValueHandleType() {    // method parameter types
    final Class<?>[] types = new Class<?>[]{
        RippleForeground.class,
        float.class,
    };

    return MethodType.methodType(void.class, types);
  }

  private static Float invokeGet(
        RippleForeground$3 instance,
        RippleForeground object) {    // linkage state
    int cell = 5;

    // link
    Linkage linkage = Linkage.cells.get(cell);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(
            cell,
            Linkage.site(
                // bootstrap method
                bootstrapHandle(),
                // base arguments
                MethodHandles.lookup(),
                "get",
                getSiteType(),
                getHandle(),
                // curried arguments
                    0
                ),
                null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(cell, null, e);
      }
    }

    // invoke
    try {
      // The Float cast gives invokeExact a symbolic return type matching getSiteType; without it
      // the call would fail with WrongMethodTypeException.
      return (Float) ((CallSite) linkage.get()).getTarget()
          .invokeExact(instance, object);
    } catch (Throwable e) {
      throw Linkage.<RuntimeException>pass(e);
    }
  }

  private static MethodType getSiteType() {
    // call site parameter types
    final Class<?>[] types = new Class<?>[] {
      RippleForeground$3.class,
      RippleForeground.class,
    };

    return MethodType.methodType(Float.class, types);
  }

  private static MethodHandle getHandle() {    // linkage state
    int cell = 6;

    // link
    Linkage linkage = Linkage.cells.get(cell);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(cell,
            MethodHandles.lookup().findSpecial(
                RippleForeground$3.class,
                "$$robo$$android_graphics_drawable_RippleForeground_3$get",
                getHandleType(),
                RippleForeground$3.class
            ), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(cell, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(cell, null, e);
      }
    }

    return (MethodHandle) linkage.get();
  }

  private static MethodType getHandleType() {    // method parameter types
    final Class<?>[] types = new Class<?>[]{
        RippleForeground.class,
    };

    return MethodType.methodType(Float.class, types);
  }

  /**
   * Uses a separate bootstrap, bootstrapInit, which takes no target handle or curried argument.
   * Its site type is (RippleForeground$3)Object.
   */
  private static Object initSite(RippleForeground$3 instance) {
    // linkage state
    int cell = 7;

    // link
    Linkage linkage = Linkage.cells.get(cell);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(
            cell,
            Linkage.site(
                initBootstrapHandle(),
                MethodHandles.lookup(),
                "initializing",
                initSiteType()
            ), null);
      } catch (LinkageError e) {
        linkage = Linkage.keep(cell, null, e);
      }
    }

    // invoke
    try {
      return (Object) ((CallSite) linkage.get()).getTarget()
          .invokeExact(instance);
    } catch (Throwable e) {
      throw Linkage.<RuntimeException>pass(e);
    }
  }

  private static MethodHandle initBootstrapHandle() {    // linkage state
    int cell = 8;

    // link
    Linkage linkage = Linkage.cells.get(cell);
    if (linkage == null) {
      try {
        linkage = Linkage.keep(cell,
            MethodHandles.lookup().findStatic(
                InvokeDynamicSupport.class,
                "bootstrapInit",
                initBootstrapType()
            ), null);
      } catch (ReflectiveOperationException e) {
        linkage = Linkage.keep(cell, null, Linkage.failure(e));
      } catch (LinkageError e) {
        linkage = Linkage.keep(cell, null, e);
      }
    }

    return (MethodHandle) linkage.get();
  }

  private static MethodType initBootstrapType() {    // bootstrap method parameter types
    final Class<?>[] types = new Class<?>[]{
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class,
    };

    return MethodType.methodType(CallSite.class, types);
  }

  private static MethodType initSiteType() {
    // call site parameter types
    final Class<?>[] types = new Class<?>[] {
      RippleForeground$3.class,
    };

    return MethodType.methodType(Object.class, types);
  }

  /**
   * Immutable record of one link attempt: either a value (bootstrap handle, target handle or
   * CallSite) or the LinkageError that prevented it. The nine cells correspond to cell numbers 0
   * through 8 used above.
   */
  private static final class Linkage {
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);

    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static Linkage keep(int cell, Object value, LinkageError error) {
      // The new entry is installed only if the slot is still empty. Reading the slot back returns
      // the entry that won any race, so all callers agree.
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (this.error != null) {
        throw this.error;
      } else {
        return this.value;
      }
    }

    /**
     * args[0] is the Lookup, args[1] the site name and args[2] the expected MethodType; any
     * further arguments are forwarded to the bootstrap unchanged.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);

        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }

        // Rejects a CallSite whose target type differs from the requested site type, which catches
        // a mismatch here instead of at invokeExact.
        if (!((CallSite) result).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }

        return result;
      } catch (Error e) {
        // Errors, including LinkageError subclasses, pass through as they are; any other Throwable
        // is wrapped in BootstrapMethodError so the callers' LinkageError catch records it.
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }

        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Returns a cause that is already a LinkageError as is. Otherwise the result's type follows
     * the exception's type; for example, NoSuchMethodException becomes NoSuchMethodError with the
     * same message, and unlisted kinds become IncompatibleClassChangeError.
     */
    static LinkageError failure(ReflectiveOperationException e) {
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }

      LinkageError linkage = new IncompatibleClassChangeError(e.getMessage());

      if (e instanceof IllegalAccessException) {
        linkage = new IllegalAccessError(e.getMessage());
      }

      if (e instanceof NoSuchMethodException) {
        linkage = new NoSuchMethodError(e.getMessage());
      }

      if (e instanceof NoSuchFieldException) {
        linkage = new NoSuchFieldError(e.getMessage());
      }

      // Chains the underlying cause when there is one, otherwise the reflective exception itself,
      // so the stack trace keeps the original lookup failure.
      linkage.initCause(e.getCause() == null ? e : e.getCause());

      return linkage;
    }

    /**
     * T is inferred as RuntimeException at each call, so no throws clause is needed. The unchecked
     * cast is erased, and the original Throwable is thrown unchanged.
     */
    static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
      throw (T) e;
    }
  }
  }
